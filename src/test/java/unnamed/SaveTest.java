/*
 * Checks that a save outlives a quit and restart. The first test changes the hero's coins and bag,
 * an ItemTable flag and a saved level-0 tile state, then loads level 1, which saves, and snapshots
 * all of it. It then destroys the MIDlet, starts it again, chooses Continue and compares. The bag,
 * item and equipped helpers turn items into strings of their shorts, so snapshots taken before and
 * after the restart compare by value. Two more tests cover Continue with no save, which shows a
 * message, and New game over a save, which asks first and then overwrites the save.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Save and continue: every level load saves to the record store "lianyu_GAME", and "Tiếp tục
 * chơi" (main menu entry 1) restores it, also after the program has quit and started again.
 */
public class SaveTest extends HeadlessCase {
   /**
    * The expected no-save message text, used both as the value checked and as the assert message.
    */
   private static final String NO_SAVE = "Kh\u00f4ng c\u00f3 d\u1eef li\u1ec7u l\u01b0u tr\u1eef";

   /** An item's shorts, by bag key, sorted: comparable across class loaders. */
   private static Map<String, String> bag(Object items) {
      // A TreeMap holds the keys in sorted order, so a failing comparison prints both bags in the
      // same order whatever order the Hashtable keeps.
      Map<String, String> out = new TreeMap<String, String>();
      for (Map.Entry<?, ?> entry : ((Hashtable<?, ?>) items).entrySet()) {
         out.put((String) entry.getKey(), item(entry.getValue()));
      }
      return out;
   }

   private static String item(Object item) {
      // An empty slot reads "none", so null equipment slots still compare equal across the
      // restart.
      if (item == null) {
         return "none";
      }
      return java.util.Arrays.toString((short[]) field(item, "attributes"))
            + java.util.Arrays.toString((short[]) field(item, "bonuses"));
   }

   private static String equipped(Object hero) {
      StringBuilder out = new StringBuilder();
      // Each slot is followed by ';', so slot order is part of the comparison.
      for (Object item : (Object[]) field(hero, "equipped")) {
         out.append(item(item)).append(';');
      }
      return out.toString();
   }

   @Test
   public void continueAfterQuittingPutsTheHeroBackOnTheSavedLevel() {
      start("game.CMIDlet");
      toMainMenu();
      toPlay();
      assertEquals(0, canvasStatic("level"));
      Object hero = hero();
      // addCoins lands in stats[14], which is checked as 1234 after level 1 loads and again after
      // the restart.
      invoke(hero.getClass(), hero, "addCoins", new Class[] {int.class}, 1234);
      invoke(hero.getClass(), hero, "addItem", new Class[] {loadedClass("unnamed.Item")}, newItem(1, 0));
      int[] flags = (int[]) get(loadedClass("unnamed.ItemTable"), "flags");
      byte[] flagTypes = (byte[]) get(loadedClass("unnamed.ItemTable"), "flagTypes");
      // Picks the first ItemTable flag whose type is not 2 and sets it to 7, to be checked after
      // the restart; if every flag has type 2, none is changed and that later check is skipped.
      int kept = -1;
      for (int i = 0; i < flags.length && kept < 0; i++) {
         if (flagTypes[i] != 2) {
            kept = i;
         }
      }
      if (kept >= 0) {
         flags[kept] = 7;
      }
      // a changed tile of level 0, as the level's events keep them
      invoke(loadedClass("unnamed.GameCanvas"), null, "putSavedState", new Class[] {int.class, int.class, int.class, short[].class},
            1, 0, 3 << 12 | 4, new short[] {2, 5});
      // the exit of level 0 does this; loading level 1 saves
      startLevelOne();
      waitForPlay(1);
      assertEquals(1, canvasStatic("level"));
      // The stats are cloned, because the hero's own array would keep changing with play and must
      // not serve as the reference.
      short[] stats = stats(hero).clone();
      assertEquals(1234, stats[14]);
      Map<String, String> inventory = bag(field(hero, "inventory"));
      // A new game's bag holds the first weapon, and addItem made it two.
      assertEquals("the first weapon and the new item", 2, inventory.size());
      String gear = equipped(hero);
      Map<String, String> consumables = bag(field(hero, "consumables"));
      int x = (Integer) field(hero, "posX"), y = (Integer) field(hero, "posY");
      // Copying the Hashtable into a TreeMap detaches the snapshot from the game's table and sorts
      // its keys.
      TreeMap<Object, Object> states = new TreeMap<Object, Object>(((Hashtable<?, ?>) canvasStatic("savedStates")));
      assertFalse("level 0's tile is kept", states.isEmpty());

      // destroyApp(true) ends the MIDlet, and restart starts it anew, so only what the record
      // store kept can bring the state back.
      invoke(midlet.getClass(), midlet, "destroyApp", new Class[] {boolean.class}, true);
      assertTrue("quit", destroyed());
      restart("game.CMIDlet");
      toMainMenu();
      press(DOWN);
      assertEquals(1, canvasStatic("menuIndex"));
      press(FIRE);
      waitForPlay(1);

      assertEquals("the saved level", 1, canvasStatic("level"));
      hero = hero();
      assertArrayEquals("stats, coins in [14]", stats, stats(hero));
      assertEquals(inventory, bag(field(hero, "inventory")));
      assertEquals(consumables, bag(field(hero, "consumables")));
      assertEquals(gear, equipped(hero));
      assertEquals(x, field(hero, "posX"));
      assertEquals(y, field(hero, "posY"));
      if (kept >= 0) {
         assertEquals("ItemTable flag " + kept, 7, ((int[]) get(loadedClass("unnamed.ItemTable"), "flags"))[kept]);
      }
      TreeMap<Object, Object> restored = new TreeMap<Object, Object>(((Hashtable<?, ?>) canvasStatic("savedStates")));
      // The key sets must match, then each short[] is compared by content, because arrays do not
      // compare by value through equals.
      assertEquals(states.keySet(), restored.keySet());
      for (Object key : states.keySet()) {
         assertArrayEquals((short[]) states.get(key), (short[]) restored.get(key));
      }
   }

   @Test
   public void continueWithoutASaveSaysSoAndOkDismissesIt() {
      start("game.CMIDlet");
      toMainMenu();
      press(DOWN);
      press(FIRE);
      // With no save, Continue stays in state 2 and raises the message flag instead of loading.
      assertEquals("still the main menu", 2, state());
      assertTrue(NO_SAVE, (Boolean) canvasStatic("noSaveMessage"));
      assertEquals(NO_SAVE, canvasStatic("noSaveText"));
      // While the message shows, DOWN leaves menuIndex at 1; after Ok the same key moves the
      // cursor to 4, because entries 2 and 3 are empty and skipped.
      press(DOWN);
      assertEquals("the message holds the cursor", 1, canvasStatic("menuIndex"));
      press(SOFT_LEFT);
      assertFalse("Ok", (Boolean) canvasStatic("noSaveMessage"));
      assertEquals(2, state());
      press(DOWN);
      assertEquals("the menu moves again", 4, canvasStatic("menuIndex"));
   }

   @Test
   public void newGameOverASaveAsksFirstAndOkStartsAfresh() {
      start("game.CMIDlet");
      toMainMenu();
      toPlay();
      Object hero = hero();
      invoke(hero.getClass(), hero, "addCoins", new Class[] {int.class}, 500);
      startLevelOne();
      waitForPlay(1);

      restart("game.CMIDlet");
      toMainMenu();
      // the activation (SMS slot 5) paid: unpaid, New game shows its panel instead (SmsPackManager)
      ((boolean[]) get(loadedClass("unnamed.SmsPackManager"), "paidSlots"))[5] = true;
      press(FIRE);
      assertTrue("asks before overwriting", (Boolean) canvasStatic("newGameConfirm"));
      assertEquals(2, state());
      // SOFT_RIGHT cancels the question, FIRE asks again, and SOFT_LEFT confirms it.
      press(SOFT_RIGHT);
      assertFalse("H\u1ee7y", (Boolean) canvasStatic("newGameConfirm"));
      assertEquals(2, state());
      press(FIRE);
      assertTrue((Boolean) canvasStatic("newGameConfirm"));
      press(SOFT_LEFT);
      assertFalse("Ok", (Boolean) canvasStatic("newGameConfirm"));
      waitForPlay(0);
      assertEquals("a new game", 0, canvasStatic("level"));
      assertEquals("no coins", (short) 0, heroStats()[14]);

      // After the next restart, Continue loads level 0 with 0 coins instead of level 1 with 500,
      // so the new game's save replaced the old one.
      restart("game.CMIDlet");
      toMainMenu();
      press(DOWN);
      press(FIRE);
      waitForPlay(0);
      assertEquals("the new game's save replaced the old", 0, canvasStatic("level"));
      assertEquals((short) 0, heroStats()[14]);
   }
}
