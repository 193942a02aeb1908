package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * "Level events": from New game, the NPC's event (dialog, choice and its three answers, camera
 * pan, scene), the upgrade screen, the exits of level 0 and level 1, through game.CMIDlet's
 * GameCanvas.
 */
public class EventsTest extends HeadlessCase {

   @Before
   public void launch() {
      start("game.CMIDlet");
   }

   private Class<?> game(String name) {
      try {
         return loaded("unnamed." + name);
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   private Object gc(String name) {
      return get(game("GameCanvas"), name);
   }

   private int state() {
      return (Integer) gc("state");
   }

   private Object hero() {
      return gc("heroActor");
   }

   /** An instance field of the game object, inherited ones included. */
   private static Object field(Object target, String name) {
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
         } catch (NoSuchFieldException e) {
            // look in the superclass
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }
      throw new AssertionError("no field " + name);
   }

   private short[] heroStats() {
      return (short[]) field(hero(), "stats");
   }

   private int px(Object actor) {
      return (Integer) field(actor, "posX") >> 8;
   }

   private int py(Object actor) {
      return (Integer) field(actor, "posY") >> 8;
   }

   /** The active actor of a level template, or null. */
   private Object templateActor(int template) {
      short slot = ((short[]) gc("actorSlots"))[template];
      return slot < 0 ? null : ((Object[]) gc("actors"))[slot];
   }

   private String dialogText(int id) {
      return ((String[]) get(game("ItemTable"), "dialogTexts"))[id];
   }

   private void stepUntil(int wanted, int frames) {
      for (int i = 0; i < frames && state() != wanted; i++) {
         step();
      }
      assertEquals("state after up to " + frames + " frames", wanted, state());
   }

   /** Until the dialog or choice window has opened and takes keys. */
   private void windowOpen() {
      step();
      for (int i = 0; i < 30 && !(Boolean) get(game("ScreenEffects"), "windowsDirty"); i++) {
         step();
      }
   }

   /** New game, past the SMS panel's pause overlay and the loading screen, into play. */
   private void newGame() throws InterruptedException {
      step(30);
      assertEquals("main menu", 2, state());
      press(FIRE);
      assertEquals(true, gc("paused"));
      press(SOFT_RIGHT);
      for (int i = 0; i < 500 && state() != 4; i++) {
         step();
         Thread.sleep(2);
      }
      assertEquals("play", 4, state());
      assertEquals(0, gc("level"));
   }

   /** Holds a direction until the hero starts an event (or the frames run out). */
   private void walk(int key, int frames) {
      keyPressed(key);
      for (int i = 0; i < frames && state() == 4; i++) {
         step();
      }
      keyReleased(key);
   }

   /** Fire until the dialog's last page is closed. */
   private void readToTheEnd() {
      for (int page = 0; page < 6 && state() == 15; page++) {
         press(FIRE);
      }
   }

   private void toChoice() throws InterruptedException {
      newGame();
      walk(LEFT, 100);
      stepUntil(15, 5);
      windowOpen();
      press(FIRE);
      press(FIRE);
      stepUntil(15, 5);
      windowOpen();
      readToTheEnd();
      stepUntil(18, 5);
      windowOpen();
      assertEquals(0, gc("choiceIndex"));
   }

   private void toLevelOne() throws InterruptedException {
      newGame();
      invoke(game("Actor"), hero(), "setPosition", new Class[] {int.class, int.class}, 560, py(hero()));
      step(10);
      walk(RIGHT, 30);
      assertEquals("the exit starts its event", 16, state());
      for (int i = 0; i < 500 && !(state() == 4 && (Integer) gc("level") == 1); i++) {
         step();
         Thread.sleep(2);
      }
      assertEquals(4, state());
      assertEquals(1, gc("level"));
   }

   @Test
   public void walkingToTheNpcShowsItsDialogPageByPage() throws InterruptedException {
      newGame();
      assertTrue("spawn right of the NPC", px(hero()) > 60);
      walk(LEFT, 100);
      assertEquals("the NPC starts its event", 16, state());
      step();
      assertEquals(15, state());
      windowOpen();
      String text = dialogText(0);
      assertEquals(text, gc("dialogText"));
      assertNotNull("with a portrait", gc("portrait"));
      int end = (Integer) gc("textEnd");
      assertTrue("two lines a page: the first page ends early", end > 0 && end < text.length());
      press(FIRE);
      assertEquals("fire turns the page", 15, state());
      assertEquals(end, gc("textStart"));
      assertEquals(text.length(), gc("textEnd"));
      press(FIRE);
      assertEquals("the next dialog: the quest", dialogText(2), gc("dialogText"));
      assertEquals("quest 0 not given yet", 0, ((int[]) get(game("ItemTable"), "flags"))[0]);
      windowOpen();
      readToTheEnd();
      stepUntil(18, 5);
      assertEquals("quest 0 under way", 1, ((int[]) get(game("ItemTable"), "flags"))[0]);
   }

   @Test
   public void choiceMovesWithUpDownWrapsAndTheFirstAnswerOpensTheForge() throws InterruptedException {
      toChoice();
      assertEquals("Rèn đồ", ((String[]) gc("choiceOptions"))[0]);
      press(DOWN);
      assertEquals(1, gc("choiceIndex"));
      press(UP);
      assertEquals(0, gc("choiceIndex"));
      press(UP);
      assertEquals("wraps to the last", 2, gc("choiceIndex"));
      press(DOWN);
      assertEquals("wraps to the first", 0, gc("choiceIndex"));
      press(FIRE);
      stepUntil(20, 3);
      assertEquals(0, ((int[]) get(game("SpriteTypes"), "choiceResults"))[0]);
      assertNull("the forge ends the event", get(game("ItemTable"), "currentEvent"));
   }

   @Test
   public void upgradeScreenFillsTheChosenBarWithCoinsAndGoesBack() throws InterruptedException {
      toChoice();
      press(DOWN);
      press(FIRE);
      stepUntil(30, 3);
      short[] stats = heroStats();
      stats[14] = 100;
      short defence = stats[3];
      int[] progress = (int[]) gc("upgradeProgress");
      press(DOWN);
      assertEquals("second bar chosen", 1, gc("upgradeIndex"));
      keyPressed(FIRE);
      step(10);
      assertEquals("5 a frame", 50, progress[1]);
      assertEquals("4 coins a frame", 60, stats[14]);
      step(10);
      assertEquals("a full bar raises the stat", defence + 20, stats[3]);
      assertEquals(0, progress[1]);
      assertEquals(0, progress[0]);
      assertEquals(20, stats[14]);
      step(10);
      assertEquals("no coins, no progress", 25, progress[1]);
      assertEquals(0, stats[14]);
      keyReleased(FIRE);
      step();
      keyPressed(SOFT_RIGHT);
      step();
      assertEquals("back to the event", 16, state());
      keyReleased(SOFT_RIGHT);
      step();
      assertEquals("which ends", 4, state());
      assertNull(get(game("ItemTable"), "currentEvent"));
   }

   @Test
   public void thirdAnswerPansTheCameraPlaysTheSceneAndSaysFarewell() throws InterruptedException {
      toChoice();
      press(UP);
      press(FIRE);
      stepUntil(17, 3);
      int cameraX = (Integer) get(game("Camera"), "x");
      step(3);
      assertTrue("the camera pans right", (Integer) get(game("Camera"), "x") > cameraX);
      stepUntil(19, 60);
      assertEquals("script 0", 0, gc("scriptIndex"));
      Object npc = templateActor(1);
      int npcX = px(npc);
      step(12);
      assertTrue("the NPC walks in the scene", px(npc) > npcX);
      stepUntil(15, 60);
      assertEquals("scene over", -1, gc("scriptIndex"));
      windowOpen();
      assertEquals("farewell", dialogText(3), gc("dialogText"));
      press(FIRE);
      stepUntil(4, 3);
      assertNull(get(game("ItemTable"), "currentEvent"));
      step(2);
      assertEquals("the NPC walks off in play", 0, gc("scriptIndex"));
      short[] templates = (short[]) get(game("SpriteTypes"), "actorData");
      assertEquals("camera mode (template offset 15)", 0, templates[((int[]) get(game("SpriteTypes"), "actorOffsets"))[1] + 15]);
      press(SOFT_LEFT);
      assertEquals("the left soft key skips it to its end", -1, gc("scriptIndex"));
      assertEquals(4, state());
   }

   @Test
   public void level0ExitChangesToLevel1AtItsSpawn() throws InterruptedException {
      toLevelOne();
      assertEquals(80, px(hero()));
      assertTrue("at 704, falling to the ground at most", py(hero()) >= 704 && py(hero()) <= 719);
      assertNull(get(game("ItemTable"), "currentEvent"));
   }

   @Test
   public void level1ExitCongratulatesAndOkReturnsToTheMainMenu() throws InterruptedException {
      toLevelOne();
      invoke(game("Actor"), hero(), "setPosition", new Class[] {int.class, int.class}, 400, py(hero()));
      step(10);
      walk(RIGHT, 30);
      stepUntil(15, 3);
      windowOpen();
      assertEquals(dialogText(2), gc("dialogText"));
      readToTheEnd();
      stepUntil(6, 3);
      step();
      int white = 0;
      for (int y = 60; y < 80; y++) {
         for (int x = 0; x < 128; x++) {
            white += rgb(x, y) == 0xFFFFFF ? 1 : 0;
         }
      }
      assertTrue("\"Ch\u00fac m\u1eebng th\u00f4ng quan\" drawn in white above y 80", white > 20);
      assertEquals(6, state());
      press(SOFT_LEFT);
      assertEquals("Ok: main menu", 2, state());
   }
}
