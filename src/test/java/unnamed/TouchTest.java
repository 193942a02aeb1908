package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Issue #9: touch zones of the 240x320 touch screen act as the keys they stand for. */
public class TouchTest extends HeadlessCase {

   @Before
   public void launch() {
      start("game.CMIDlet");
      step(30);
      assertEquals("main menu", 2, state());
   }

   private Class<?> load(String name) {
      try {
         return loaded(name);
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   private Object canvasStatic(String name) {
      return get(load("unnamed.GameCanvas"), name);
   }

   private int state() {
      return (Integer) canvasStatic("state");
   }

   private int menuIndex() {
      return (Integer) canvasStatic("menuIndex");
   }

   private static Object field(Object o, String name) {
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
         try {
            java.lang.reflect.Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(o);
         } catch (NoSuchFieldException e) {
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }
      throw new AssertionError("no field " + name);
   }

   private void pointer(String method, int x, int y) {
      invoke(canvas.getClass(), canvas, method, new Class[] {int.class, int.class}, x, y);
   }

   private void waitForPlay(int level) {
      long deadline = System.currentTimeMillis() + 10000;
      while (state() != 4 && System.currentTimeMillis() < deadline) {
         step();
         Thread.yield();
      }
      assertEquals(4, state());
      assertEquals(level, canvasStatic("level"));
      step(5);
   }

   @Test
   public void mainMenuAndPlayZonesActAsTheirKeys() {
      tap(40, 300);
      assertEquals("left zone: previous entry (wraps, skips hidden ones)", 6, menuIndex());
      tap(200, 300);
      assertEquals("right zone: next entry", 0, menuIndex());
      tap(120, 290);
      assertEquals("select zone: New game", 3, state());
      assertTrue((Boolean) canvasStatic("paused"));
      tap(120, 160);
      assertFalse("a touch dismisses the pause screen", (Boolean) canvasStatic("paused"));
      waitForPlay(0);

      tap(225, 305);
      assertEquals("right soft zone: pause menu", 7, state());
      tap(225, 305);
      assertEquals("pause menu's right soft zone: back to play", 4, state());

      Object hero = canvasStatic("heroActor");
      Class<?> camera = load("unnamed.Camera");
      short[] box = new short[4];
      invoke(hero.getClass(), hero, "loadBounds", new Class[] {int.class, short[].class}, 1, box);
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
      int idle = (Integer) field(hero, "actionId");
      tap((box[0] + box[2]) / 2 - (Integer) get(camera, "x"), (box[1] + box[3]) / 2 - (Integer) get(camera, "y"));
      assertNotEquals("touching the hero attacks", idle, field(hero, "actionId"));
   }

   @Test
   public void theDeathQuestionAndTheSmsPanelAnswerTouches() {
      press(FIRE);
      press(SOFT_RIGHT);
      waitForPlay(0);
      invoke(load("unnamed.GameCanvas"), null, "startBattle",
            new Class[] {int.class, int.class, int.class, int.class, boolean.class}, 1, 80, 704, 1, false);
      waitForPlay(1);
      Object hero = canvasStatic("heroActor");
      short[] stats = (short[]) field(hero, "stats");
      for (int i = 0; i < 100 && stats[0] > 0; i++) {
         invoke(hero.getClass(), hero, "applyHit", new Class[] {int.class}, 30000);
         step();
      }
      for (int i = 0; i < 300 && state() != 21; i++) {
         step();
      }
      assertEquals("revive?", 21, state());
      tap(20, 300);
      assertEquals("Ok zone: the revive offer", 24, state());
      tap(200, 265);
      assertEquals("the panel's back zone declines: game over", 23, state());
      tap(120, 160);
      assertEquals(2, state());
   }
}
