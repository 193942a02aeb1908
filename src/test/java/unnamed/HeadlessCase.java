package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Base class of the headless tests. {@link #start} runs a MIDlet the way MicroEmulator's
 * org.microemu.app.Headless does (Common + a Java SE device, no window), with in-memory record
 * stores: a fresh set for each {@link #start}; {@link #restart} keeps the set of the start before,
 * as a phone keeps its record stores when the program quits and starts again. Each start loads the
 * program afresh in MicroEmulator's MIDlet class loader, as a phone launch would, so tests share no
 * game state. The test's own copies of the game classes are NOT
 * the running ones: read the game through {@link #loaded} and {@link #get}, never GameCanvas.x.
 *
 * Determinism: the emulator's event thread is parked at the first repaint it serves, so nothing
 * but the test ever calls paint; a canvas frame thread (run(): Input.update, repaint,
 * serviceRepaints) then stops for ever in serviceRepaints, and start() returns only once it does.
 * The test plays the frames itself: {@link #step} = the game's Input.update() + paint on an
 * offscreen Image, as one turn of run() would do.
 */
public abstract class HeadlessCase {
   /**
    * Key codes passed to the canvas unchanged. SOFT_RIGHT is back in the menus.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /** The class whose static update() begins each frame (null or missing: none). */
   protected String inputClass = "unnamed.Input";
   protected MIDlet midlet;
   protected Canvas canvas;
   /** The device screen as the last step painted it. */
   protected Image screen;
   /**
    * Written from the emulator's notifyDestroyed and read by the test thread, hence a concurrent
    * list.
    */
   private final List<MIDlet> destroyedMidlets = new CopyOnWriteArrayList<MIDlet>();
   /**
    * New for each launch. The event thread's first repaint counts it down.
    */
   private CountDownLatch parked;
   private RecordStoreManager recordStores;

   static {
      // Set in the static initializer, before any test runs, so AWT code the emulator uses finds
      // no display.
      System.setProperty("java.awt.headless", "true");
   }

   /** Starts the MIDlet on a 240x320 touch device. */
   protected void start(String midletClass) {
      start(midletClass, 240, 320);
   }

   protected void start(String midletClass, int width, int height) {
      // Forgets the previous stores, so launch makes a fresh set.
      recordStores = null;
      launch(midletClass, width, height);
   }

   /**
    * Starts the MIDlet again (240x320) on the record stores of the start before: what it saved
    * is there, as after quitting and starting again on a phone. The MIDlet before stays as it is.
    */
   protected void restart(String midletClass) {
      // recordStores is kept, so launch reuses the set of the start before.
      launch(midletClass, 240, 320);
   }

   private void launch(String midletClass, int width, int height) {
      if (recordStores == null) {
         recordStores = new MemoryRecordStoreManager();
      }
      // Made before initMIDlet, since the MIDlet's first repaint can reach ParkingDisplay at any
      // point after it starts.
      parked = new CountDownLatch(1);
      EmulatorContext context = new EmulatorContext() {
         private final DisplayComponent display = new ParkingDisplay();
         private final InputMethod inputMethod = new J2SEInputMethod();
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() { return display; }
         public InputMethod getDeviceInputMethod() { return inputMethod; }
         public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
         public FontManager getDeviceFontManager() { return fontManager; }
         public InputStream getResourceAsStream(String name) {
            // Resources are read through the MIDlet's class, that is, through the MIDlet's class
            // loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }
         public boolean platformRequest(String url) { return false; }
      };
      Common emulator = new Common(context) {
         // a start also destroys the MIDlet of the test before: keep which one went
         public void notifyDestroyed(MIDletContext midletContext) {
            // Only records the MIDlet. The override does not call the emulator's own handling.
            if (midletContext != null) {
               destroyedMidlets.add(midletContext.getMIDlet());
            }
         }
      };
      // "--rms memory" keeps record stores in memory, "--resizableDevice" takes width then height,
      // and the MIDlet class comes last.
      List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory",
            "--resizableDevice", String.valueOf(width), String.valueOf(height), midletClass));
      DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
      emulator.initParams(args, device, J2SEDevice.class);
      // The same manager object across restart is what carries saved data from one start to the
      // next.
      emulator.setRecordStoreManager(recordStores);
      emulator.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
      // Fails unless the running MIDlet is of the class asked for.
      if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
         throw new AssertionError("MIDlet " + midletClass + " did not start (see the log above)");
      }
      try {
         // Waits at most 5 s for the first repaint; without it no Canvas can be expected to be
         // current.
         if (!parked.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the MIDlet asked for no repaint");
         }
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
      // setCurrent is done on the event thread, before the repaint that parked it
      Displayable current = Display.getDisplay(midlet).getCurrent();
      if (!(current instanceof Canvas)) {
         throw new AssertionError("startApp showed no Canvas but " + current);
      }
      canvas = (Canvas) current;
      // Offscreen image the size of the canvas; every step paints on it.
      screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
      // Only once the frame thread waits is the test the sole caller of update and paint.
      awaitFrameThreadParked();
   }

   /** True once the MIDlet has called notifyDestroyed (the program quits). */
   protected boolean destroyed() {
      // Compared with this start's MIDlet, so destroying the MIDlet of the test before does not
      // count.
      return destroyedMidlets.contains(midlet);
   }

   /** One frame: Input.update() then paint on a fresh Graphics of {@link #screen}. */
   protected void step() {
      // A null inputClass or a missing class means the frame is paint only.
      if (inputClass != null) {
         try {
            invoke(loaded(inputClass), null, "update", new Class[0]);
         } catch (ClassNotFoundException e) {
         }
      }
      // Image.getGraphics returns a new Graphics each call, so clip and translation never carry
      // over between frames.
      invoke(canvas.getClass(), canvas, "paint", new Class[] {Graphics.class}, screen.getGraphics());
   }

   protected void step(int frames) {
      for (int i = 0; i < frames; i++) {
         step();
      }
   }

   /** Taps a key: down for one frame, up for the next. */
   protected void press(int keyCode) {
      // The pressed state is seen by one frame and the release by the next, so each press costs
      // two frames.
      keyPressed(keyCode);
      step();
      keyReleased(keyCode);
      step();
   }

   protected void keyPressed(int keyCode) {
      invoke(canvas.getClass(), canvas, "keyPressed", new Class[] {int.class}, keyCode);
   }

   protected void keyReleased(int keyCode) {
      invoke(canvas.getClass(), canvas, "keyReleased", new Class[] {int.class}, keyCode);
   }

   /** Touch: pointerPressed, one frame, pointerReleased, one frame. */
   protected void tap(int x, int y) {
      invoke(canvas.getClass(), canvas, "pointerPressed", new Class[] {int.class, int.class}, x, y);
      step();
      invoke(canvas.getClass(), canvas, "pointerReleased", new Class[] {int.class, int.class}, x, y);
      step();
   }

   /** 0xRRGGBB of the screen at (x, y). */
   protected int rgb(int x, int y) {
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, x, y, 1, 1);
      // Drops the alpha byte.
      return pixel[0] & 0xFFFFFF;
   }

   /** The MIDlet's own copy of a class (each start loads the program afresh, as a phone would). */
   protected Class<?> loaded(String name) throws ClassNotFoundException {
      // Loads and initializes the class in the MIDlet's loader. The test's copy of the same name
      // is a different class.
      return Class.forName(name, true, midlet.getClass().getClassLoader());
   }

   /** A static field's value, private ones included. */
   protected static Object get(Class<?> owner, String name) {
      try {
         // Looks in the class itself only, not its superclasses.
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Calls a method (static when target is null), private or inherited ones included. Through a
    * MethodHandle: JDK 17's Method.invoke would, after some calls, define an accessor class in the
    * MIDlet class loader, which that loader refuses.
    */
   protected static Object invoke(Class<?> owner, Object target, String name, Class<?>[] types, Object... args) {
      // The first match walking up from owner wins, so an override is found before what it
      // overrides.
      for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
         Method method;
         try {
            method = c.getDeclaredMethod(name, types);
         } catch (NoSuchMethodException e) {
            continue;
         }
         method.setAccessible(true);
         List<Object> arguments = new ArrayList<Object>(Arrays.asList(args));
         // A handle to an instance method takes the receiver as its first argument.
         if (target != null) {
            arguments.add(0, target);
         }
         try {
            return MethodHandles.lookup().unreflect(method).invokeWithArguments(arguments);
         } catch (RuntimeException e) {
            throw e;
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new AssertionError(e);
         }
      }
      // Reached when no class in the chain declares the name with exactly these parameter types.
      throw new AssertionError("no method " + name + " in " + owner.getName());
   }

   // ---- the game (package unnamed, started as game.CMIDlet), read through GameCanvas

   /** The MIDlet's own copy of a class, by full name; a missing one fails the test. */
   protected Class<?> loadedClass(String name) {
      try {
         return loaded(name);
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   /** A static field of GameCanvas. */
   protected Object canvasStatic(String name) {
      return get(loadedClass("unnamed.GameCanvas"), name);
   }

   /** Sets a static field of a game class, private ones included. */
   protected void setStatic(String className, String name, Object value) {
      try {
         Field field = loadedClass(className).getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   protected int state() {
      return (Integer) canvasStatic("state");
   }

   protected boolean paused() {
      return (Boolean) canvasStatic("paused");
   }

   protected int menuIndex() {
      return (Integer) canvasStatic("menuIndex");
   }

   protected Object hero() {
      return canvasStatic("heroActor");
   }

   protected short[] heroStats() {
      return stats(hero());
   }

   /** The active actor of a level template, or null. */
   protected Object actor(int template) {
      short slot = ((short[]) canvasStatic("actorSlots"))[template];
      // A negative slot means the template has no active actor.
      return slot < 0 ? null : ((Object[]) canvasStatic("actors"))[slot];
   }

   /** A new item of the game (Item.create). */
   protected Object newItem(int type, int index) {
      return invoke(loadedClass("unnamed.Item"), null, "create", new Class[] {short.class, short.class},
            (short) type, (short) index);
   }

   /** An instance field's value, private and inherited ones included. */
   protected static Object field(Object target, String name) {
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
         } catch (NoSuchFieldException e) {
            // look in the superclass
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }
      throw new AssertionError("no field " + name + " in " + target.getClass());
   }

   protected static short[] stats(Object actor) {
      return (short[]) field(actor, "stats");
   }

   /** An actor's x in pixels (posX is fixed point, 8 bits of fraction). */
   protected static int x(Object actor) {
      // The arithmetic shift drops the 8 fraction bits: posX 20480 gives x 80, and negative values
      // round down.
      return (Integer) field(actor, "posX") >> 8;
   }

   protected static int y(Object actor) {
      return (Integer) field(actor, "posY") >> 8;
   }

   // ---- driving the game

   /** The logos' 30 frames, into the main menu. */
   protected void toMainMenu() {
      // Exactly 30 frames, after which the state must be 2.
      step(30);
      assertEquals("main menu", 2, state());
   }

   /**
    * From the main menu: New game, whose activation offer (SMS slot 5, unpaid) leaves the pause
    * overlay up; back dismisses it, then the loading screen runs until play on level 0.
    */
   protected void toPlay() {
      // FIRE on the first main-menu entry, New game.
      press(FIRE);
      assertTrue("the slot-5 offer pauses the game", paused());
      press(SOFT_RIGHT);
      assertFalse(paused());
      waitForPlay(0);
   }

   /**
    * Frames through the loading screen (state 3) until play (state 4) on the level; a loader
    * thread builds the level, so this also waits.
    */
   protected void waitForPlay(int level) {
      boolean loading = false;
      // At most 20 s, since the loader works on its own thread.
      long deadline = System.currentTimeMillis() + 20000;
      while (state() != 4 && System.currentTimeMillis() < deadline) {
         // State 3 must be seen at least once, so a call made while already in play fails.
         loading |= state() == 3;
         step();
         // Lets the loader thread run between frames.
         Thread.yield();
      }
      assertTrue("the loading screen", loading);
      assertEquals("play", 4, state());
      assertEquals(level, canvasStatic("level"));
      assertFalse(paused());
   }

   /** GameCanvas.enterLevel, as an exit does: level with the hero at (x, y), facing right. */
   protected void enterLevel(int level, int x, int y) {
      invoke(loadedClass("unnamed.GameCanvas"), null, "enterLevel",
            new Class[] {int.class, int.class, int.class, int.class, boolean.class}, level, x, y, 1, false);
   }

   /** Level 0's exit: GameCanvas.enterLevel to level 1 (the town), the hero at (80, 704). */
   protected void startLevelOne() {
      enterLevel(1, 80, 704);
   }

   /** Steps until the game is in state wanted, at most frames. */
   protected void stepUntil(int wanted, int frames) {
      for (int i = 0; i < frames && state() != wanted; i++) {
         step();
         Thread.yield();
      }
      assertEquals("state after up to " + frames + " frames", wanted, state());
   }

   /** Holds a direction while in play, at most frames (an event stops it), then lets it go. */
   protected void walk(int key, int frames) {
      keyPressed(key);
      // Stops at the first frame out of play (state 4), so the key is not held into whatever came
      // up.
      for (int i = 0; i < frames && state() == 4; i++) {
         step();
      }
      // No frame follows the release, unlike hold.
      keyReleased(key);
   }

   /** Holds a key for some frames, then lets it go. */
   protected void hold(int key, int frames) {
      keyPressed(key);
      step(frames);
      keyReleased(key);
      step();
   }

   /** The hero takes deadly hits through its own applyHit; the death animation then leads to state wanted. */
   protected void die(int wanted) {
      Object hero = hero();
      // At most 100 hits of 30000, one frame each. HP must end at exactly 0, not below.
      for (int i = 0; i < 100 && heroStats()[0] > 0; i++) {
         invoke(hero.getClass(), hero, "applyHit", new Class[] {int.class}, 30000);
         step();
      }
      assertEquals("no HP left", 0, heroStats()[0]);
      stepUntil(wanted, 300);
   }

   private void awaitFrameThreadParked() {
      String canvasClass = canvas.getClass().getName();
      long deadline = System.currentTimeMillis() + 5000;
      while (true) {
         boolean busy = false;
         for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            boolean frameThread = false, inServiceRepaints = false;
            for (StackTraceElement frame : entry.getValue()) {
               // A frame thread is any thread with the canvas class's run on its stack.
               frameThread |= frame.getClassName().equals(canvasClass) && frame.getMethodName().equals("run");
               inServiceRepaints |= frame.getMethodName().equals("serviceRepaints");
            }
            // Such a thread counts as parked only inside serviceRepaints and not RUNNABLE. With no
            // frame thread at all, this returns at once.
            if (frameThread && entry.getKey() != Thread.currentThread()
                  && !(inServiceRepaints && entry.getKey().getState() != Thread.State.RUNNABLE)) {
               busy = true;
            }
         }
         if (!busy) {
            return;
         }
         if (System.currentTimeMillis() > deadline) {
            throw new AssertionError("the canvas frame thread never waited in serviceRepaints");
         }
         Thread.yield();
      }
   }

   /** The emulator's display: its first repaint parks the event thread for good. */
   private class ParkingDisplay implements DisplayComponent {
      public void addDisplayRepaintListener(DisplayRepaintListener listener) {}
      public void removeDisplayRepaintListener(DisplayRepaintListener listener) {}
      /**
       * No display image; nothing reads one.
       */
      public MutableImage getDisplayImage() { return null; }
      public void repaintRequest(int x, int y, int width, int height) {
         // Counts down before waiting, so launch can go on while this thread stays here.
         parked.countDown();
         // A local lock that nothing else can notify, and interrupts are swallowed, so the event
         // thread never serves another repaint.
         Object never = new Object();
         synchronized (never) {
            while (true) {
               try {
                  never.wait();
               } catch (InterruptedException e) {
                  // stay parked
               }
            }
         }
      }
   }

   /** The actors in play, in GameCanvas's active list order. */
   protected java.util.List<Object> activeActors() {
      java.util.List<Object> list = new java.util.ArrayList<Object>();
      int[] next = (int[]) canvasStatic("nextActor");
      Object[] actors = (Object[]) canvasStatic("actors");
      // Follows nextActor from firstActive until a negative slot.
      for (int slot = (Integer) canvasStatic("firstActive"); slot >= 0; slot = next[slot]) {
         list.add(actors[slot]);
      }
      return list;
   }
}
