/*
 * Drives the game to the hero's death and through the revive offer on the SMS panel (state 24),
 * reading SmsPackManager's static fields to check what a send counted, granted and saved. Each
 * test launches to the main menu. toReviveOffer plays into level 1, where death offers a revive,
 * and accepts the offer. send presses Ok and steps frames until the send thread ends. Connector
 * sends fail unless a test sets sendPasses, so the unpaid test sees nothing granted, while the
 * paid test needs two passing messages before play resumes with full HP.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Death, the revive offer and the SMS pack panel, with billing answering unpaid. */
public class RevivePackTest extends HeadlessCase {

   @Before
   public void launch() {
      start("game.CMIDlet");
      toMainMenu();
   }

   /**
    * Reads the named static field of SmsPackManager through loadedClass and get, so the value is
    * the one the running game sees.
    */
   private Object sms(String name) {
      return get(loadedClass("unnamed.SmsPackManager"), name);
   }

   private void toReviveOffer() {
      toPlay();
      step(3);
      // The revive offer needs level 1 first: death on level 0 goes straight to game over (23), as
      // the first test shows, while here die expects the revive question (21).
      startLevelOne();
      waitForPlay(1);
      step(3);
      die(21);
      // Ok on the revive question opens the SMS panel with the revive pack in slot 1.
      press(SOFT_LEFT);
      assertEquals("SMS panel", 24, state());
      assertEquals("revive slot", (byte) 1, sms("currentSlot"));
   }

   /** Ok on the panel starts the SendThread; waits for its answer. */
   private void send() {
      keyPressed(SOFT_LEFT);
      // The send runs on its own thread, so frames keep stepping and the thread yields until
      // isSending drops or five seconds pass; the assert below fails if the deadline came first.
      long deadline = System.currentTimeMillis() + 5000;
      while ((Boolean) sms("isSending") && System.currentTimeMillis() < deadline) {
         step();
         Thread.yield();
      }
      keyReleased(SOFT_LEFT);
      step();
      assertFalse("the send ended", (Boolean) sms("isSending"));
   }

   @Test
   public void deathOnLevelZeroIsGameOverAndAnyKeyLeadsToTheMainMenu() {
      toPlay();
      step(3);
      die(23);
      press(FIRE);
      assertEquals(2, state());
   }

   @Test
   public void unpaidReviveGrantsNothingAndBackEndsInGameOver() {
      toReviveOffer();
      send();
      assertTrue("Gửi tin không thành công!", (Boolean) sms("sendFailed"));
      // The connector records lastAddress before it fails the send, so it is set even when billing
      // answers unpaid.
      assertEquals("tried through the billing connector", "sms://0000", get(loadedClass("javay.microedition.io.Connector"), "lastAddress"));
      assertEquals("no HP granted", 0, heroStats()[0]);
      assertEquals("nothing counted", 0, ((int[]) sms("sentCounts"))[1]);
      assertFalse(((boolean[]) sms("paidSlots"))[1]);
      // The first back only clears the failure notice and returns to the offer; the second
      // declines the offer.
      press(SOFT_RIGHT);
      assertFalse("back to the offer", (Boolean) sms("sendFailed"));
      assertEquals(24, state());
      press(SOFT_RIGHT);
      assertEquals("game over", 23, state());
      press(FIRE);
      assertEquals("main menu", 2, state());
      // DOWN selects entry 1, Continue; the save taken when level 1 loaded comes from before the
      // death, so the hero comes back alive.
      press(DOWN);
      press(FIRE);
      waitForPlay(1);
      step(3);
      assertTrue("Continue: the saved hero lives", heroStats()[0] > 0);
      step(10);
      assertEquals(4, state());
   }

   @Test
   public void paidReviveRestoresFullHpAndResumesPlay() throws Exception {
      toReviveOffer();
      // fees[1] says the revive pack takes two messages; sentCounts[1] counts the ones that have
      // passed.
      assertEquals("the offer counts the two messages", 2, ((int[]) sms("fees"))[1]);
      setStatic("javay.microedition.io.Connector", "sendPasses", true);
      send();
      assertTrue("confirm screen", (Boolean) sms("isConfirming"));
      assertEquals("one message counted", 1, ((int[]) sms("sentCounts"))[1]);
      // After one of the two messages, Ok returns to the offer with the hero still dead.
      press(SOFT_LEFT);
      assertEquals("not complete: the offer again", 24, state());
      assertEquals("still dead", 0, heroStats()[0]);
      send();
      assertEquals("two messages counted", 2, ((int[]) sms("sentCounts"))[1]);
      press(SOFT_LEFT);
      assertEquals("play resumes", 4, state());
      short[] stats = heroStats();
      assertEquals("full HP", stats[1], stats[0]);
      step(30);
      assertEquals("still alive and playing", 4, state());
      // Once the pack completes, its count resets to 0 and the pack state is written to the record
      // store CL_GAME_FEE.
      assertEquals(0, ((int[]) sms("sentCounts"))[1]);
      assertTrue("pack state saved", Arrays.asList(RecordStore.listRecordStores()).contains("CL_GAME_FEE"));
   }
}
