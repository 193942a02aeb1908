/*
 * Walks the screens from launch to quit through the canvas's state number and static fields. The
 * logos (state 0) give way to the main menu (state 2) after 30 frames. The menu cursor moves with
 * the arrows and skips empty entries, help (9) pages through its text, about (10) shows its text,
 * and quit (8) asks before ending the MIDlet. Pixel checks read colours with rgb at fixed points
 * and compare them with the constants. Each test starts the MIDlet fresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The jobs from start-up to quit, through game.CMIDlet's GameCanvas. */
public class StartAndQuitTest extends HeadlessCase {
   /**
    * Expected 24-bit RGB colours: the logo colours are sampled at (64, 80), WHITE and COVER at (2,
    * 2).
    */
   private static final int WHITE = 0xFFFFFF, LOGO_1 = 0x2850C8, LOGO_2 = 0x28A03C, LOGO_3 = 0xDC781E, COVER = 0x1E1E46;

   @Before
   public void launch() {
      start("game.CMIDlet");
   }

   private String[] textLines() {
      return (String[]) canvasStatic("textLines");
   }

   @Test
   public void logosLeadToTheMainMenu() throws InterruptedException {
      assertEquals(0, state());
      Thread.sleep(300);
      // tick is still 0 after 300 ms of sleep, so frames advance only through step, which makes
      // the frame counts below exact.
      assertEquals("nothing but the test plays frames", 0, canvasStatic("tick"));
      step();
      // After 1, 11 and 21 frames the sample point shows the first, second and third logo; frame
      // 29 is still the logo state and frame 30 enters the menu.
      assertEquals(LOGO_1, rgb(64, 80));
      assertEquals(WHITE, rgb(2, 2));
      step(10);
      assertEquals(LOGO_2, rgb(64, 80));
      step(10);
      assertEquals(LOGO_3, rgb(64, 80));
      step(8);
      assertEquals("29 ticks", 0, state());
      step();
      assertEquals("30 ticks", 2, state());
      step();
      // The cover is drawn on the frame after the switch, so one more step comes before the pixel
      // check.
      assertEquals("cover image", COVER, rgb(2, 2));
   }

   @Test
   public void upDownLeftRightMoveThroughTheMainMenuSkippingEmptyEntries() {
      toMainMenu();
      String[] items = (String[]) canvasStatic("mainMenuItems");
      // Entries 2 and 3 are empty strings, which the cursor skips; the seven entries, 0 to 6, wrap
      // at both ends.
      assertEquals("", items[2]);
      assertEquals("", items[3]);
      assertEquals(0, menuIndex());
      press(DOWN);
      assertEquals(1, menuIndex());
      press(DOWN);
      assertEquals("skips 2 and 3", 4, menuIndex());
      // RIGHT moves forward like DOWN, here from 4 to 5.
      press(RIGHT);
      assertEquals(5, menuIndex());
      press(DOWN);
      assertEquals(6, menuIndex());
      press(DOWN);
      assertEquals("wraps", 0, menuIndex());
      press(UP);
      assertEquals("wraps back", 6, menuIndex());
      // LEFT takes 6 to 5, then UP takes 5 to 4.
      press(LEFT);
      press(UP);
      assertEquals(4, menuIndex());
      press(UP);
      assertEquals("skips 3 and 2", 1, menuIndex());
      assertEquals(2, state());
   }

   @Test
   public void helpShowsItsPagesAndGoesBack() {
      toMainMenu();
      // Two DOWNs take the cursor from 0 to 1, then to 4 past the empty entries.
      press(DOWN);
      press(DOWN);
      assertEquals("Tr\u1ee3 gi\u00fap", ((String[]) canvasStatic("mainMenuItems"))[menuIndex()]);
      press(FIRE);
      assertEquals(9, state());
      step();
      assertTrue("help text from /bin/help_about.bin", textLines()[0].startsWith("\u0110i\u1ec1u khi\u1ec3n"));
      int pages = (Integer) canvasStatic("pageCount");
      assertTrue("several pages", pages >= 2);
      assertEquals(0, canvasStatic("pageIndex"));
      // Each RIGHT turns one page, the RIGHT past the last page leaves pageIndex at pages - 1, and
      // LEFT goes back one page.
      for (int page = 1; page < pages; page++) {
         press(RIGHT);
         assertEquals(page, canvasStatic("pageIndex"));
      }
      press(RIGHT);
      assertEquals("stops at the last page", pages - 1, canvasStatic("pageIndex"));
      press(LEFT);
      assertEquals(pages - 2, canvasStatic("pageIndex"));
      press(SOFT_RIGHT);
      assertEquals("back", 2, state());
   }

   @Test
   public void aboutShowsTheTextAndGoesBack() {
      toMainMenu();
      press(DOWN);
      press(DOWN);
      press(DOWN);
      assertEquals("Gi\u1edbi thi\u1ec7u", ((String[]) canvasStatic("mainMenuItems"))[menuIndex()]);
      press(FIRE);
      assertEquals(10, state());
      // About is still in state 10 after 20 frames, so it does not time out; its lines are joined
      // with spaces so that a phrase wrapped across two lines is still found.
      step(20);
      assertEquals(10, state());
      assertTrue("about text from /bin/help_about.bin", String.join(" ", textLines()).contains("Phi\u00ean b\u1ea3n"));
      press(SOFT_RIGHT);
      assertEquals("back", 2, state());
      step();
      assertEquals(COVER, rgb(2, 2));
   }

   @Test
   public void quitAsksToConfirmAndOkEndsTheMidlet() {
      toMainMenu();
      // UP from entry 0 wraps to entry 6, the quit entry.
      press(UP);
      assertEquals("Quay l\u1ea1i", ((String[]) canvasStatic("mainMenuItems"))[menuIndex()]);
      press(FIRE);
      assertEquals(8, state());
      press(SOFT_RIGHT);
      assertEquals("back keeps the game", 2, state());
      press(UP);
      press(FIRE);
      assertEquals(8, state());
      // A frame in state 8 does not end the MIDlet by itself; only SOFT_LEFT followed by a frame
      // does.
      step();
      assertFalse(destroyed());
      press(SOFT_LEFT);
      step();
      assertTrue("Ok: notifyDestroyed", destroyed());
   }
}
