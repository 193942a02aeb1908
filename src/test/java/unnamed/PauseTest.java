/*
 * Runs game.CMIDlet headless to the main menu before each test, then drives the pause, help,
 * confirm and main menu states with key presses while checking state numbers, menu items and
 * pixels. Focus loss is produced by calling hideNotify and then showNotify on the canvas. The link
 * test swaps the MicroEmulator behind MIDletBridge for a proxy that records platformRequest calls
 * and forwards every other call. restoreEmulator puts the saved emulator back after each test, so
 * later tests run against the real one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The pause menu, focus loss, back to the main menu, and the main menu's link entries. */
public class PauseTest extends HeadlessCase {
   /**
    * Colour of the pause screen's background, read at pixel (2, 2).
    */
   private static final int PAUSE_BACKGROUND = 0x262325;
   /**
    * Set only by the test that replaces the emulator; restoreEmulator acts only when it is
    * non-null.
    */
   private MicroEmulator emulator;

   @Before
   public void launch() {
      start("game.CMIDlet");
      toMainMenu();
   }

   @After
   public void restoreEmulator() {
      if (emulator != null) {
         MIDletBridge.setMicroEmulator(emulator);
      }
   }

   /**
    * Checks that each of the three colour channels of after equals before blended toward grey 0x40
    * with weight 0x60/255, within 2; e.g. a channel of 0x80 gives (128*159 + 64*96)/255 = 103.
    */
   private static boolean dimmed(int before, int after) {
      for (int shift = 0; shift <= 16; shift += 8) {
         int c = before >> shift & 0xFF;
         int expected = (c * (255 - 0x60) + 0x40 * 0x60) / 255;
         if (Math.abs((after >> shift & 0xFF) - expected) > 2) {
            return false;
         }
      }
      return true;
   }

   @Test
   public void pauseMenuOverTheDimmedGameResumes() {
      toPlay();
      step(3);
      int game = rgb(2, 2);
      press(SOFT_RIGHT);
      assertEquals("right soft key: pause menu", 7, state());
      assertEquals("Ti\u1ebfp t\u1ee5c ch\u01a1i", ((String[]) canvasStatic("pauseMenuItems"))[menuIndex()]);
      assertTrue("the game is drawn dimmed behind the menu", dimmed(game, rgb(2, 2)));
      press(FIRE);
      assertEquals("resume", 4, state());
      // Resuming removes the dim, so the pixel must match exactly.
      assertEquals(game, rgb(2, 2));
   }

   @Test
   public void pauseHelpShowsHelpAndComesBackToThePauseMenu() {
      toPlay();
      step(3);
      press(SOFT_RIGHT);
      press(DOWN);
      assertEquals("Tr\u1ee3 gi\u00fap", ((String[]) canvasStatic("pauseMenuItems"))[menuIndex()]);
      press(FIRE);
      assertEquals(9, state());
      press(SOFT_RIGHT);
      assertEquals("back to the pause menu", 7, state());
      press(SOFT_RIGHT);
      assertEquals("back key resumes", 4, state());
   }

   @Test
   public void backToMainMenuAsksAndOkReleasesTheLevel() {
      toPlay();
      step(3);
      press(SOFT_RIGHT);
      // UP from the first entry lands on the back-to-menu entry.
      press(UP);
      assertEquals("V\u1ec1 menu ch\u00ednh", ((String[]) canvasStatic("pauseMenuItems"))[menuIndex()]);
      press(FIRE);
      assertEquals("confirm", 29, state());
      press(SOFT_RIGHT);
      assertEquals("back returns to the pause menu", 7, state());
      press(FIRE);
      assertEquals(29, state());
      press(SOFT_LEFT);
      assertEquals("main menu", 2, state());
      // Leaving play drops the level's actors, so actorSlots reads null.
      assertNull("level released", canvasStatic("actorSlots"));
      // DOWN then FIRE picks the main menu's second entry, which must load level 0 again.
      press(DOWN);
      press(FIRE);
      waitForPlay(0);
      step(3);
      assertEquals("Continue plays the saved level again", 0, canvasStatic("level"));
      step(10);
      assertEquals(4, state());
   }

   @Test
   public void focusLossPausesUntilTheBackKey() {
      toPlay();
      step(3);
      invoke(canvas.getClass(), canvas, "hideNotify", new Class[0]);
      invoke(canvas.getClass(), canvas, "showNotify", new Class[0]);
      step();
      assertTrue(paused());
      assertEquals("pause screen", PAUSE_BACKGROUND, rgb(2, 2));
      assertNotNull("pause image", canvasStatic("pauseImage"));
      // Neither FIRE nor the left soft key may leave the pause.
      press(FIRE);
      press(SOFT_LEFT);
      assertTrue("only back resumes", paused());
      press(SOFT_RIGHT);
      assertFalse(paused());
      assertEquals(4, state());
      step();
      assertNotEquals(PAUSE_BACKGROUND, rgb(2, 2));
   }

   @Test
   public void activationPanelStaysVisibleWhilePausedAndItsBackLeavesAUsableMenu() {
      // Selecting pack 5 opens the SMS panel (state 24) and pauses the game.
      invoke(loadedClass("unnamed.SmsPackManager"), null, "selectPack", new Class[] {byte.class, boolean.class}, (byte) 5, true);
      assertEquals("SMS panel", 24, state());
      assertTrue(paused());
      step();
      // Pixel (64, 80) lies within the panel.
      assertNotEquals("the panel, not the pause screen", PAUSE_BACKGROUND, rgb(64, 80));
      press(SOFT_RIGHT);
      assertEquals(2, state());
      step();
      assertNotEquals("the main menu, not the pause screen", PAUSE_BACKGROUND, rgb(2, 2));
      press(DOWN);
      // One DOWN reaching index 1 shows the menu takes keys again once the panel has closed.
      assertEquals("the menu takes keys", 1, menuIndex());
   }

   @Test
   public void shownLinkEntriesAreReachedAndEntryThreeOpensItsLink() throws Exception {
      final List<String> requests = new ArrayList<String>();
      emulator = MIDletBridge.getMicroEmulator();
      final MicroEmulator real = emulator;
      // The proxy records platformRequest and answers false; every other call goes to the saved
      // real emulator.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  if (method.getName().equals("platformRequest")) {
                     requests.add((String) args[0]);
                     return Boolean.FALSE;
                  }
                  return method.invoke(real, args);
               }
            }));
      String[] items = (String[]) canvasStatic("mainMenuItems");
      // Giving entries 2 and 3 text makes them shown, so DOWN no longer skips them.
      items[2] = "Game hay";
      items[3] = "QQ";
      // extraNumber supplies the link that entry 3 hands to platformRequest.
      setStatic("unnamed.SmsPackManager", "extraNumber", "http://example.com/qq");
      press(DOWN);
      press(DOWN);
      assertEquals("entry 2 is no longer skipped", 2, menuIndex());
      press(FIRE);
      assertEquals("entry 2 opens nothing", 0, requests.size());
      press(DOWN);
      assertEquals(3, menuIndex());
      press(FIRE);
      assertEquals("platformRequest with the link", "http://example.com/qq", requests.isEmpty() ? null : requests.get(0));
      assertTrue("the QQ prompt", (Boolean) canvasStatic("qqPromptVisible"));
   }
}
