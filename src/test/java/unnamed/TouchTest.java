/*
 * Sends pointer events to the canvas and checks that zones of the 240x320 screen act as keys. The
 * bottom left and right zones move the main menu cursor, and the bottom centre selects. The bottom
 * right corner opens and closes the pause menu. Touching beside the hero walks it, and touching
 * the hero attacks. The revive question and the SMS panel answer their Ok and back zones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Touch zones of the 240x320 touch screen act as the keys they stand for. */
public class TouchTest extends HeadlessCase {

   @Before
   public void launch() {
      start("game.CMIDlet");
      toMainMenu();
   }

   /**
    * Calls pointerPressed or pointerReleased by name, so that, unlike tap, a touch can be held
    * over several frames.
    */
   private void pointer(String method, int x, int y) {
      invoke(canvas.getClass(), canvas, method, new Class[] {int.class, int.class}, x, y);
   }

   @Test
   public void mainMenuAndPlayZonesActAsTheirKeys() {
      tap(40, 300);
      // From entry 0 the left zone wraps to 6, and the right zone wraps back to 0.
      assertEquals("left zone: previous entry (wraps, skips hidden ones)", 6, menuIndex());
      tap(200, 300);
      assertEquals("right zone: next entry", 0, menuIndex());
      tap(120, 290);
      // Selecting entry 0 starts a new game in state 3, which stays paused until a touch.
      assertEquals("select zone: New game", 3, state());
      assertTrue(paused());
      tap(120, 160);
      assertFalse("a touch dismisses the pause screen", paused());
      waitForPlay(0);
      step(5);

      tap(225, 305);
      assertEquals("right soft zone: pause menu", 7, state());
      tap(225, 305);
      assertEquals("pause menu's right soft zone: back to play", 4, state());

      Object hero = hero();
      Class<?> camera = loadedClass("unnamed.Camera");
      short[] box = new short[4];
      invoke(hero.getClass(), hero, "loadBounds", new Class[] {int.class, short[].class}, 1, box);
      // box is used as left, top, right, bottom in world coordinates; subtracting the camera's x
      // and y gives screen coordinates, and the touch goes 30 pixels right of the hero's right
      // edge at its vertical middle.
      int screenY = (box[1] + box[3]) / 2 - (Integer) get(camera, "y");
      int right = box[2] - (Integer) get(camera, "x") + 30;
      int startX = (Integer) field(hero, "posX");
      pointer("pointerPressed", right, screenY);
      step(8);
      pointer("pointerReleased", right, screenY);
      step();
      assertTrue("touch right of the hero walks right", (Integer) field(hero, "posX") > startX);

      step(10);
      invoke(hero.getClass(), hero, "loadBounds", new Class[] {int.class, short[].class}, 1, box);
      // The attack is detected as a change of actionId after a tap at the centre of the hero's
      // box.
      int idle = (Integer) field(hero, "actionId");
      tap((box[0] + box[2]) / 2 - (Integer) get(camera, "x"), (box[1] + box[3]) / 2 - (Integer) get(camera, "y"));
      assertNotEquals("touching the hero attacks", idle, field(hero, "actionId"));
   }

   @Test
   public void theDeathQuestionAndTheSmsPanelAnswerTouches() {
      toPlay();
      step(5);
      startLevelOne();
      waitForPlay(1);
      step(5);
      die(21);
      assertEquals("revive?", 21, state());
      // (20, 300) is the bottom left Ok zone, and (200, 265) is the panel's back zone.
      tap(20, 300);
      assertEquals("Ok zone: the revive offer", 24, state());
      tap(200, 265);
      assertEquals("the panel's back zone declines: game over", 23, state());
      tap(120, 160);
      assertEquals(2, state());
   }
}
