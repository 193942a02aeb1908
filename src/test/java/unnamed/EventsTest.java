/*
 * Plays game.CMIDlet frame by frame through HeadlessCase and checks the level events by reading
 * and setting statics of the running GameCanvas, ItemTable, ScreenEffects, Camera and SpriteTypes
 * by reflection. Each test starts from a fresh New game in play on level 0. Helpers such as
 * toChoice, toLevelOne, toTownSmith and toTheExit step until given state numbers, so each must be
 * called from the state the one before leaves. States are compared as bare numbers, labelled by
 * the assertions: 4 play, 15 a dialog window, 16 an event starting, 18 the choice, 20 the forge
 * and 30 the upgrade screen. Screen effects are checked by reading pixels of the offscreen screen
 * image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Level events: from New game, the NPC's event (dialog, choice and its three answers, camera
 * pan, scene), the upgrade screen, the exits of levels 0, 1 and 2, and the ops that start the
 * timer, actor actions, slides and screen effects (one test each), through game.CMIDlet's
 * GameCanvas.
 */
public class EventsTest extends HeadlessCase {

   /**
    * Runs before each test: a fresh start, the 30 logo frames into the main menu, then New game
    * until play on level 0, so every test begins with the hero on level 0.
    */
   @Before
   public void newGame() {
      start("game.CMIDlet");
      toMainMenu();
      toPlay();
   }

   /**
    * Reads ItemTable.dialogTexts of the running game, so the checks compare against the game's own
    * strings; an id past the array's end throws.
    */
   private String dialogText(int id) {
      return ((String[]) get(loadedClass("unnamed.ItemTable"), "dialogTexts"))[id];
   }

   /** Until the dialog or choice window has opened and takes keys. */
   private void windowOpen() {
      // One frame first so the window starts opening, then at most 30 more until
      // ScreenEffects.windowsSettled is true; the helper never fails by itself and leaves an
      // unsettled window to the next assertion.
      step();
      for (int i = 0; i < 30 && !(Boolean) get(loadedClass("unnamed.ScreenEffects"), "windowsSettled"); i++) {
         step();
      }
   }

   /** Fire until the dialog's last page is closed. */
   private void readToTheEnd() {
      // At most 6 fire presses of two frames each, stopping as soon as the state leaves 15; a
      // dialog with more pages than that stays open.
      for (int page = 0; page < 6 && state() == 15; page++) {
         press(FIRE);
      }
   }

   /**
    * The level-0 route to the NPC's three-answer choice: walk left into the NPC, turn the first
    * dialog's two pages, read the quest dialog to its end, then wait for state 18 with the cursor
    * on the first answer.
    */
   private void toChoice() {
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
      assertEquals(0, canvasStatic("choiceIndex"));
   }

   /**
    * A loader thread builds the next level while frames run, so this steps up to 500 frames with a
    * 2 ms sleep each, stopping once play resumes on level 1.
    */
   private void toLevelOne() throws InterruptedException {
      toTheExit();
      for (int i = 0; i < 500 && !(state() == 4 && (Integer) canvasStatic("level") == 1); i++) {
         step();
         Thread.sleep(2);
      }
      assertEquals(4, state());
      assertEquals(1, canvasStatic("level"));
   }

   @Test
   public void walkingToTheNpcShowsItsDialogPageByPage() {
      // The hero has to start right of x 60 so that walking left, for at most 100 frames, runs
      // into the NPC.
      assertTrue("spawn right of the NPC", x(hero()) > 60);
      walk(LEFT, 100);
      assertEquals("the NPC starts its event", 16, state());
      step();
      assertEquals(15, state());
      windowOpen();
      String text = dialogText(0);
      assertEquals(text, canvasStatic("dialogText"));
      assertNotNull("with a portrait", canvasStatic("portrait"));
      int end = (Integer) canvasStatic("textEnd");
      // A textEnd inside the text means the first page stops short of the end and a second page is
      // needed.
      assertTrue("two lines a page: the first page ends early", end > 0 && end < text.length());
      press(FIRE);
      assertEquals("fire turns the page", 15, state());
      // Turning the page moves the start to the old end, and the second page reaches the end of
      // the text, so this dialog has exactly two pages.
      assertEquals(end, canvasStatic("textStart"));
      assertEquals(text.length(), canvasStatic("textEnd"));
      press(FIRE);
      // Dialog 1 is skipped on a first meeting; actPlaysTheSmithsActionWhileTheWorldWaits reaches
      // it after setting counters[0] to 1.
      assertEquals("the next dialog: the quest", dialogText(2), canvasStatic("dialogText"));
      assertEquals("quest 0 not given yet", 0, ((int[]) get(loadedClass("unnamed.ItemTable"), "flags"))[0]);
      windowOpen();
      readToTheEnd();
      stepUntil(18, 5);
      // ItemTable.flags[0] turns from 0 to 1 between the quest dialog closing and the choice
      // opening.
      assertEquals("quest 0 under way", 1, ((int[]) get(loadedClass("unnamed.ItemTable"), "flags"))[0]);
   }

   @Test
   public void choiceMovesWithUpDownWrapsAndTheFirstAnswerOpensTheForge() {
      toChoice();
      assertEquals("Rèn đồ", ((String[]) canvasStatic("choiceOptions"))[0]);
      // Three answers, indices 0 to 2: up from 0 wraps to 2 and down from 2 wraps back to 0.
      press(DOWN);
      assertEquals(1, canvasStatic("choiceIndex"));
      press(UP);
      assertEquals(0, canvasStatic("choiceIndex"));
      press(UP);
      assertEquals("wraps to the last", 2, canvasStatic("choiceIndex"));
      press(DOWN);
      assertEquals("wraps to the first", 0, canvasStatic("choiceIndex"));
      press(FIRE);
      stepUntil(20, 3);
      // SpriteTypes.choiceResults[0] holds the answer picked, 0 for the first.
      assertEquals(0, ((int[]) get(loadedClass("unnamed.SpriteTypes"), "choiceResults"))[0]);
      assertNull("the forge ends the event", get(loadedClass("unnamed.ItemTable"), "currentEvent"));
   }

   @Test
   public void upgradeScreenFillsTheChosenBarWithCoinsAndGoesBack() {
      toChoice();
      // Down then fire picks the second answer, which leads to state 30.
      press(DOWN);
      press(FIRE);
      stepUntil(30, 3);
      short[] stats = heroStats();
      // stats is the hero's live array, so writing coins (index 14) here changes the game with no
      // setter.
      stats[14] = 100;
      short defence = stats[3];
      // The game's own progress array, read again after each step without fetching it anew.
      int[] progress = (int[]) canvasStatic("upgradeProgress");
      press(DOWN);
      assertEquals("second bar chosen", 1, canvasStatic("upgradeIndex"));
      // keyPressed without a release keeps fire held through the following frames, which drives
      // the fill; press would let go after one frame.
      keyPressed(FIRE);
      step(10);
      // After 10 held frames: progress 10 × 5 = 50 and coins 100 − 10 × 4 = 60.
      assertEquals("5 a frame", 50, progress[1]);
      assertEquals("4 coins a frame", 60, stats[14]);
      step(10);
      // Ten more frames bring progress to 100: the full bar adds 20 to stats[3] and resets to 0,
      // and coins fall to 60 − 40 = 20.
      assertEquals("a full bar raises the stat", defence + 20, stats[3]);
      assertEquals(0, progress[1]);
      assertEquals(0, progress[0]);
      assertEquals(20, stats[14]);
      step(10);
      // The last 20 coins pay for only 5 frames, so progress stops at 5 × 5 = 25 and coins at 0.
      assertEquals("no coins, no progress", 25, progress[1]);
      assertEquals(0, stats[14]);
      keyReleased(FIRE);
      step();
      // Soft right, pressed after fire is released, leaves the upgrade screen for state 16;
      // releasing it lets the event end into play.
      keyPressed(SOFT_RIGHT);
      step();
      assertEquals("back to the event", 16, state());
      keyReleased(SOFT_RIGHT);
      step();
      assertEquals("which ends", 4, state());
      assertNull(get(loadedClass("unnamed.ItemTable"), "currentEvent"));
   }

   @Test
   public void thirdAnswerPansTheCameraPlaysTheSceneAndSaysFarewell() {
      toChoice();
      // Up from the first answer wraps to the third.
      press(UP);
      press(FIRE);
      stepUntil(17, 3);
      int cameraX = (Integer) get(loadedClass("unnamed.Camera"), "x");
      step(3);
      // Three frames after state 17 begins, Camera.x has grown.
      assertTrue("the camera pans right", (Integer) get(loadedClass("unnamed.Camera"), "x") > cameraX);
      stepUntil(19, 60);
      assertEquals("script 0", 0, canvasStatic("scriptIndex"));
      // actor(1) is the actor of level template 1, the NPC on this level.
      Object npc = actor(1);
      int npcX = x(npc);
      step(12);
      assertTrue("the NPC walks in the scene", x(npc) > npcX);
      // Up to 120 frames for the scene to end and the farewell dialog to open; scriptIndex −1
      // means no script runs.
      stepUntil(15, 120);
      assertEquals("scene over", -1, canvasStatic("scriptIndex"));
      windowOpen();
      assertEquals("farewell", dialogText(3), canvasStatic("dialogText"));
      press(FIRE);
      stepUntil(4, 3);
      assertNull(get(loadedClass("unnamed.ItemTable"), "currentEvent"));
      step(2);
      // Two frames after the event ends, script 0 runs again, this time during play.
      assertEquals("the NPC walks off in play", 0, canvasStatic("scriptIndex"));
      short[] templates = (short[]) get(loadedClass("unnamed.SpriteTypes"), "actorData");
      // actorOffsets[1] is where template 1 begins in SpriteTypes.actorData; the value 15 entries
      // further on is read.
      assertEquals("camera mode (template offset 15)", 0, templates[((int[]) get(loadedClass("unnamed.SpriteTypes"), "actorOffsets"))[1] + 15]);
      press(SOFT_LEFT);
      // The skip takes effect within the press's two frames and leaves the game in play.
      assertEquals("the left soft key skips it to its end", -1, canvasStatic("scriptIndex"));
      assertEquals(4, state());
   }

   @Test
   public void level0ExitChangesToLevel1AtItsSpawn() throws InterruptedException {
      toLevelOne();
      // Level 1's spawn is (80, 704); y may be up to 15 px lower when the hero has fallen during
      // the frames stepped before the check.
      assertEquals(80, x(hero()));
      assertTrue("at 704, falling to the ground at most", y(hero()) >= 704 && y(hero()) <= 719);
      assertNull(get(loadedClass("unnamed.ItemTable"), "currentEvent"));
   }

   @Test
   public void level1ExitChangesToTheBossLevelAtItsSpawn() throws InterruptedException {
      toLevelOne();
      // Puts the hero at x 400 of level 1, from where a walk right of at most 30 frames reaches
      // that level's exit.
      invoke(loadedClass("unnamed.Actor"), hero(), "setPosition", new Class[] {int.class, int.class}, 400, y(hero()));
      step(10);
      // A running 60 s countdown is set by hand so the test can see the exit stop it.
      setStatic("unnamed.GameCanvas", "timeLimit", 60000L);
      setStatic("unnamed.GameCanvas", "timerActive", true);
      walk(RIGHT, 30);
      assertEquals("the exit starts its event", 16, state());
      for (int i = 0; i < 500 && !(state() == 4 && (Integer) canvasStatic("level") == 2); i++) {
         step();
         Thread.sleep(2);
      }
      assertEquals(4, state());
      assertEquals(2, canvasStatic("level"));
      assertEquals(40, x(hero()));
      assertEquals("the exit stops the countdown", false, canvasStatic("timerActive"));
   }

   @Test
   public void level2ExitCongratulatesAndOkReturnsToTheMainMenu() {
      // past the boss arenas, right of the last one
      enterLevel(2, 1400, 127);
      // enterLevel starts the loading screen, which waitForPlay needs to see before play.
      waitForPlay(2);
      walk(RIGHT, 80);
      stepUntil(15, 3);
      windowOpen();
      assertEquals(dialogText(0), canvasStatic("dialogText"));
      readToTheEnd();
      // State 6 comes up within 3 frames of the dialog closing.
      stepUntil(6, 3);
      step();
      // Counts pure white pixels in columns 0 to 127 of rows 60 to 79; more than 20 means the text
      // was painted there.
      int white = 0;
      for (int y = 60; y < 80; y++) {
         for (int x = 0; x < 128; x++) {
            white += rgb(x, y) == 0xFFFFFF ? 1 : 0;
         }
      }
      assertTrue("\"Ch\u00fac m\u1eebng th\u00f4ng quan\" drawn in white above y 80", white > 20);
      assertEquals(6, state());
      press(SOFT_LEFT);
      // Soft left, the Ok key, leads to state 2.
      assertEquals("Ok: main menu", 2, state());
   }

   // ---- the ops that start the timer, actor actions, slides and screen effects

   private Object itemTable(String name) {
      return get(loadedClass("unnamed.ItemTable"), name);
   }

   private Object effects(String name) {
      return get(loadedClass("unnamed.ScreenEffects"), name);
   }

   private int cameraX() {
      return (Integer) get(loadedClass("unnamed.Camera"), "x");
   }

   /**
    * Counts pixels of exactly one 0xRRGGBB colour in columns 0 to 127 of rows top to bottom − 1.
    */
   private int pixels(int colour, int top, int bottom) {
      int count = 0;
      for (int y = top; y < bottom; y++) {
         for (int x = 0; x < 128; x++) {
            count += rgb(x, y) == colour ? 1 : 0;
         }
      }
      return count;
   }

   /** Level 1, quest 0 under way: the hero walks onto the town smith. */
   private void toTownSmith() throws InterruptedException {
      toLevelOne();
      ((int[]) itemTable("flags"))[0] = 1;
      // At most 60 frames right; the walk stops early when the smith's event starts.
      walk(RIGHT, 60);
   }

   /** The town smith's first dialog read; the event goes on. */
   private void townSmith() throws InterruptedException {
      toTownSmith();
      // Within 5 frames the smith's dialog opens.
      stepUntil(15, 5);
      windowOpen();
      assertEquals(dialogText(0), canvasStatic("dialogText"));
      readToTheEnd();
   }

   /** After the smith's slide: "hurry" (dialog 3) read, the event over. */
   private void townSmithToTheEnd() {
      // Up to 60 frames for the smith's slide to finish and the next dialog to open.
      stepUntil(15, 60);
      windowOpen();
      assertEquals(dialogText(2), canvasStatic("dialogText"));
      readToTheEnd();
      // Back in play within 3 frames of the last dialog.
      stepUntil(4, 3);
   }

   /** Level 0's exit starts its event. */
   private void toTheExit() {
      // x 960 on level 0 is where a walk right of at most 30 frames reaches the exit; 10 frames
      // pass before walking.
      invoke(loadedClass("unnamed.Actor"), hero(), "setPosition", new Class[] {int.class, int.class}, 960, y(hero()));
      step(10);
      walk(RIGHT, 30);
      assertEquals("the exit starts its event", 16, state());
   }

   @Test
   public void timerStartsInTheTownAndItsEndIsGameOver() throws InterruptedException {
      townSmith();
      townSmithToTheEnd();
      assertEquals(true, canvasStatic("timerActive"));
      long left = (Long) canvasStatic("timeLimit");
      // Between 59000 and 60000 ms allows for the frames stepped since the countdown started.
      assertTrue("60 seconds: " + left, left > 59000 && left <= 60000);
      step(10);
      // 10 frames × 70 ms = 700 ms.
      assertEquals("70 ms a frame", left - 700, canvasStatic("timeLimit"));
      // With 100 ms left, two frames of 70 ms drive the countdown below zero, so three frames are
      // enough to reach state 23.
      setStatic("unnamed.GameCanvas", "timeLimit", 100L);
      step(3);
      assertEquals("time is up: game over", 23, state());
   }

   @Test
   public void actPlaysTheSmithsActionWhileTheWorldWaits() {
      ((int[]) itemTable("counters"))[0] = 1; // talked once before
      walk(LEFT, 100);
      step(2);
      Object smith = actor(1);
      assertEquals("in play", 4, state());
      assertEquals(true, field(smith, "pendingAction"));
      // The smith is waiting to play action 2 while the game stays in state 4.
      assertEquals("action 2", 2, field(smith, "actionId"));
      int heroX = x(hero());
      // walk steps only while in state 4, which holds here, yet the hero's x does not change
      // during the action.
      walk(RIGHT, 5);
      assertEquals("the hero waits", heroX, x(hero()));
      stepUntil(15, 60);
      assertEquals(dialogText(1), canvasStatic("dialogText"));
      // Once dialog 1 opens, the pending action is cleared and actionId is back to 0.
      assertEquals(false, field(smith, "pendingAction"));
      assertEquals("back to its action", 0, field(smith, "actionId"));
   }

   @Test
   public void slideMovesTheTownSmith() throws InterruptedException {
      townSmith();
      // After the first dialog the event returns to play, state 4, while the smith slides.
      stepUntil(4, 3);
      Object smith = actor(1);
      assertEquals(true, field(smith, "active"));
      // slideCount is 1 while the slide runs and 0 once it ends.
      assertEquals(1, itemTable("slideCount"));
      step(5);
      assertTrue("it slides left", x(smith) < 160);
      stepUntil(15, 60);
      assertEquals("2 px a frame until 48 px are used up (the last frame only counts)", 114, x(smith));
      assertEquals(false, field(smith, "active"));
      assertEquals(0, itemTable("slideCount"));
   }

   @Test
   public void focusMakesTheCameraFollowTheSlidingSmith() throws InterruptedException {
      townSmith();
      stepUntil(4, 3);
      // Camera.focus is the smith's actor object itself, not a copy.
      assertSame(actor(1), get(loadedClass("unnamed.Camera"), "focus"));
      int cameraX = cameraX();
      step(5);
      // In 5 frames the view moves more than 20 px right.
      assertTrue("the view goes to the smith", cameraX() > cameraX + 20);
      stepUntil(15, 60);
      // When the next dialog opens the camera is within 8 px of the smith's x, and focus is null
      // again.
      assertTrue("and follows it", Math.abs(cameraX() - x(actor(1))) < 8);
      assertNull("back on the hero", get(loadedClass("unnamed.Camera"), "focus"));
   }

   @Test
   public void shakeJoltsTheView() throws InterruptedException {
      townSmith();
      stepUntil(15, 60);
      int cameraX = cameraX();
      // The frame after the dialog opens moves the camera 2 px; the frame after that puts it back
      // where it was.
      step();
      assertEquals("2 px one way", 2, Math.abs(cameraX() - cameraX));
      step();
      assertEquals("and back", cameraX, cameraX());
   }

   @Test
   public void effectLetsItSnowInTheTown() throws InterruptedException {
      toLevelOne();
      // No pure white in rows 0 to 99 on arrival, so any white found there later is the snow.
      assertEquals("no snow on arrival", 0, pixels(0xFFFFFF, 0, 100));
      ((int[]) itemTable("flags"))[0] = 1;
      walk(RIGHT, 60);
      stepUntil(15, 5);
      windowOpen();
      readToTheEnd();
      townSmithToTheEnd();
      // ScreenEffects.effectFlags[5] is 1 once the smith's event is over.
      assertEquals(1, ((int[]) effects("effectFlags"))[5]);
      step(2);
      assertTrue("snow flakes", pixels(0xFFFFFF, 0, 100) > 10);
   }

   @Test
   public void barsCloseInForTheTownSceneAndOpenAfterIt() throws InterruptedException {
      toTownSmith();
      stepUntil(15, 5);
      // 20 frames after the dialog opens, pixels at y 30 and y 158 are black while y 40 is not:
      // bars cover the top and bottom.
      step(20);
      assertEquals("top bar", 0, rgb(64, 30));
      assertEquals("bottom bar", 0, rgb(64, 158));
      assertTrue("the view between", rgb(64, 40) != 0);
      windowOpen();
      readToTheEnd();
      townSmithToTheEnd();
      step(20);
      // 20 frames after the event, effectFlags[8] is 0 and y 30 is no longer black.
      assertEquals("bars gone", 0, ((int[]) effects("effectFlags"))[8]);
      assertTrue(rgb(64, 30) != 0);
   }

   @Test
   public void hiddenTownSmithStartsNoEventAgain() throws InterruptedException {
      townSmith();
      townSmithToTheEnd();
      // The smith's actor is marked hidden once its event is over.
      assertEquals(true, field(actor(1), "hidden"));
      walk(LEFT, 20);
      walk(RIGHT, 30);
      // Walking away and back over the smith leaves the game in play.
      assertEquals("no event", 4, state());
   }

   @Test
   public void smithsFirstGreetingShowsASpeechBubble() {
      walk(LEFT, 100);
      stepUntil(15, 5);
      windowOpen();
      // One frame after the window settles, the smith carries bubble type 0, and pixel (48, 70)
      // shows 0xF0D020.
      step();
      Object smith = actor(1);
      assertNotNull(field(smith, "bubble"));
      assertEquals("bubble 0", 0, field(smith, "bubbleType"));
      assertEquals("drawn over the smith", 0xF0D020, rgb(48, 70));
   }

   @Test
   public void progressBarShowsTheQuestHalfWay() {
      // toChoice's route without its assertion, then the first answer into the forge, state 20,
      // and soft right back into play.
      walk(LEFT, 100);
      stepUntil(15, 5);
      windowOpen();
      readToTheEnd();
      stepUntil(15, 5);
      windowOpen();
      readToTheEnd();
      stepUntil(18, 5);
      windowOpen();
      press(FIRE);
      stepUntil(20, 3);
      press(SOFT_RIGHT);
      stepUntil(4, 3);
      // effectFlags[14] turns the bar on; a width of 20 out of 40 is half.
      assertEquals(1, ((int[]) effects("effectFlags"))[14]);
      assertEquals(40, effects("progressMaxWidth"));
      assertEquals("half", 20, effects("progressWidth"));
      // At y 148, x 50 is red and x 70 is not, so the red fill ends between them.
      assertEquals(0xFF0000, rgb(50, 148));
      assertTrue(rgb(70, 148) != 0xFF0000);
   }

   @Test
   public void slowMotionRunsTheFarewellSceneAtAThird() {
      toChoice();
      press(UP);
      press(FIRE);
      stepUntil(19, 60);
      assertEquals(true, effects("slowMotion"));
      step(3);
      // Read after 3 frames of the scene, then 9 more frames must add exactly 3 script steps: one
      // step every third frame.
      int scriptStep = (Integer) canvasStatic("scriptStep");
      step(9);
      assertEquals("a step every third frame", scriptStep + 3, canvasStatic("scriptStep"));
      stepUntil(15, 120);
      // slowMotion is off again by the time the farewell dialog opens.
      assertEquals(false, effects("slowMotion"));
   }

   @Test
   public void wipeClosesOverTheScreenAtTheExit() {
      toTheExit();
      step(4);
      // 4 frames into the exit, column 0 of row 60 is black and column 19 is not.
      assertEquals(0, rgb(0, 60));
      assertTrue("bars less than 20 px wide", rgb(19, 60) != 0);
      // The first exit is left to finish on level 1; enterLevel then returns to level 0 at x 80
      // for a second exit, to show the wipe runs again.
      waitForPlay(1);
      enterLevel(0, 80, 127);
      waitForPlay(0);
      toTheExit();
      step(4);
      assertEquals("and again at the next exit", 0, rgb(0, 60));
   }

   @Test
   public void fadeDarkensTheScreenAtTheExit() {
      toTheExit();
      step(15);
      // 15 frames into the exit, effectFlags[10] is 1 and points at y 20 and y 100 are black.
      assertEquals(1, ((int[]) effects("effectFlags"))[10]);
      assertEquals(0, rgb(64, 20));
      assertEquals(0, rgb(64, 100));
   }

   @Test
   public void exitDialogTurnsItsOwnPage() {
      toTheExit();
      step();
      assertEquals(15, state());
      // The exit's dialog has type 2 and shows dialog 4.
      assertEquals((short) 2, canvasStatic("dialogType"));
      assertEquals(dialogText(4), canvasStatic("dialogText"));
      // Up to 60 frames with no key pressed; the window has to close by itself.
      for (int i = 0; i < 60 && state() == 15; i++) {
         step();
      }
      assertTrue("closed without a key", state() != 15);
   }
}
