package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet. instance is set in the constructor, before any canvas exists, because the canvas
 * constructor builds the SMS manager, which reads it. The canvas is made once, on the first
 * startApp, and runs its own frame thread.
 */
public class CMIDlet extends MIDlet {

   public static CMIDlet instance;
   public static GameCanvas canvas;
   private boolean destroyed;

   public CMIDlet() {
      instance = this;
   }

   protected void startApp() {
      if(canvas == null) {
         canvas = new GameCanvas();
      }

      // This runs on every startApp, including a resume after pauseApp, so the one canvas is shown
      // again.
      Display.getDisplay(this).setCurrent(canvas);
   }

   // Focus loss is handled by the canvas (hideNotify sets its pause screen).
   protected void pauseApp() {
   }

   // Called from the game without a try, so it declares no exception. It stops the frame loop
   // and tells the device that the MIDlet is gone; a second call does nothing.
   public void destroyApp(boolean unconditional) {
      if(destroyed) {
         return;
      }

      destroyed = true;
      GameCanvas.running = false;
      this.notifyDestroyed();
   }
}
