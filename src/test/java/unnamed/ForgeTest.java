/*
 * Opens the forge menu through the level-0 smith's event and checks each screen the tests name
 * (status, equipment, bag, upgrade, skills, quest log, guide, shop) by pressing keys. Results are
 * read from hero stats and item attributes by reflection, and from the text one frame draws
 * through the Spy Graphics. screen() reads ForgeMenu.currentScreen: 0 is the hub, hub entry n
 * opens screen n + 1, the guide is 7 and the shop 11. Items come from Item.create and reach the
 * hero through its own addItem, addConsumable and addCoins before a screen is entered. Upgrade
 * rolls are made repeatable by seeding Collision.random.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The forge and equipment menu on every one of its screens, opened through the level-0 smith. */
public class ForgeTest extends HeadlessCase {
   /**
    * Key code 35, the MIDP pound key, which opens the shop from the equipment screen.
    */
   private static final int HASH = 35;
   /**
    * Item indices for Item.create: the first three are used with type 0 and go to the inventory
    * keyed by index; the last three with type 1 go to the consumables, keyed by 4096 + index.
    */
   private static final short ARMOUR = 3, HIGH_ARMOUR = 4, AXE = 1, KEEPSAKE = 6, STONE = 0, POTION = 3, TOWN_SCROLL = 5;
   /**
    * Set by openForge, and read again after the town scroll changes the level.
    */
   private Object hero;

   @Before
   public void launch() {
      start("game.CMIDlet");
   }

   private int screen() {
      return (Integer) get(loadedClass("unnamed.ForgeMenu"), "currentScreen");
   }

   private short stat(int i) {
      return stats(hero)[i];
   }

   private void give(String method, Object what) {
      // addCoins takes an int; every other method named here takes an Item of the running game.
      invoke(hero.getClass(), hero, method, new Class[] {method.equals("addCoins") ? int.class : loadedClass("unnamed.Item")}, what);
   }

   private Object owned(String table, int key) {
      // The hero's tables are Hashtables keyed by the decimal string of the key; null means none
      // is owned.
      return ((java.util.Hashtable<?, ?>) field(hero, table)).get(String.valueOf(key));
   }

   private short attr(Object item, int i) {
      // The tests read attribute 2 as a quantity and attribute 4 as an upgrade or skill level.
      return ((short[]) field(item, "attributes"))[i];
   }

   /** New game, back out of the pause overlay, walk left onto the smith, read his dialog and answer "Rèn đồ". */
   private void openForge() {
      toMainMenu();
      toPlay();
      hero = hero();
      // The walk stops early when the smith's event starts; fire then pages through dialogs (15)
      // and takes the choice (18), whose cursor starts on the first answer, in at most 60 rounds.
      walk(LEFT, 200);
      for (int i = 0; i < 60 && state() != 20; i++) {
         if (state() == 15 || state() == 18) {
            press(FIRE);
         } else {
            step();
         }
      }
      assertEquals("forge menu", 20, state());
      assertEquals("hub", 0, screen());
   }

   /** Opens hub entry n (down moves the cursor). */
   private void enter(int entry) {
      // Down moves the hub cursor from 0 to entry, and the opened screen is entry + 1.
      for (int i = 0; i < entry; i++) {
         press(DOWN);
      }
      press(FIRE);
      assertEquals(entry + 1, screen());
   }

   /** Everything the next frame writes on the screen. */
   private String drawn() {
      return drawn(Integer.MIN_VALUE, Integer.MAX_VALUE);
   }

   /** What the next frame writes from line top to line bottom (outlines left out). */
   private String drawn(int top, int bottom) {
      // Runs one frame like step(), but paints through a Spy around the screen's Graphics, so the
      // screen is still painted and the coloured text within [top, bottom) is collected.
      invoke(loadedClass("unnamed.Input"), null, "update", new Class[0]);
      StringBuilder text = new StringBuilder();
      invoke(canvas.getClass(), canvas, "paint", new Class[] {Graphics.class}, new Spy(screen.getGraphics(), text, top, bottom));
      return text.toString();
   }

   /** Seeds the game's dice so that the next upgrade roll (1..1000) is above rate. */
   private void nextRollAbove(int rate) {
      // Tries seeds 0, 1, 2 and so on, keeping the first whose first nextInt gives a roll 1 + |n %
      // 1000| (1 to 1000) above rate. This relies on the game's next roll being computed that way
      // from Collision.random.
      for (long seed = 0;; seed++) {
         if (1 + Math.abs(new Random(seed).nextInt() % 1000) > rate) {
            ((Random) get(loadedClass("unnamed.Collision"), "random")).setSeed(seed);
            return;
         }
      }
   }

   private void backIntoPlay() {
      press(SOFT_RIGHT);
      // Two frames after soft right, the game is back in play.
      step(2);
      assertEquals("back into play", 4, state());
   }

   @Test
   public void statusShowsTheHerosCoinsAttackDefenceHpExperienceAndLevel() {
      openForge();
      // Coins go in before the status screen opens, so its first frame already shows them.
      give("addCoins", 250);
      enter(0);
      String text = drawn();
      assertTrue(text, text.contains("250"));
      // Spy puts a space on each side of every string, so " n " matches a whole number only: stats
      // 4, 5, 0/1, 35/15 and 19 as the messages label them.
      assertTrue("attack " + text, text.contains(" " + stat(4) + " "));
      assertTrue("defence " + text, text.contains(" " + stat(5) + " "));
      assertTrue("HP " + text, text.contains(stat(0) + "/" + stat(1)));
      assertTrue("experience " + text, text.contains(stat(35) + "/" + stat(15)));
      assertTrue("level " + text, text.contains(" " + stat(19) + " "));
      press(SOFT_RIGHT);
      assertEquals("back to the hub", 0, screen());
   }

   @Test
   public void backFromTheGuideAndFromTheHubLeavesTheMenuIntoPlay() {
      openForge();
      // Up from the hub's first entry wraps to its last, screen 7.
      press(UP);
      press(FIRE);
      assertEquals("up wraps to the guide", 7, screen());
      press(SOFT_RIGHT);
      assertEquals(0, screen());
      backIntoPlay();
      // posX is compared raw; any growth, even a fraction of a pixel, passes.
      int x = (Integer) field(hero, "posX");
      keyPressed(RIGHT);
      step(10);
      keyReleased(RIGHT);
      assertTrue("the hero walks again", (Integer) field(hero, "posX") > x);
   }

   @Test
   public void equipListsBySlotPreviewsTheStatsAndEquippingChangesThem() {
      openForge();
      give("addItem", newItem(0, ARMOUR));
      enter(1);
      // Hub entry 1: the list drawn first is the weapon slot's.
      assertTrue("the weapon slot holds the first weapon", drawn().contains("Ki\u1ebfm S\u1eaft"));
      short defence = stat(5), maxHp = stat(1);
      // Down then fire opens the next slot's list; down moves onto the armour just given, whose
      // preview shows defence + 8.
      press(DOWN);
      press(FIRE);
      press(DOWN);
      String text = drawn();
      assertTrue("armour listed " + text, text.contains("Trang b\u1ecb Gi\u00e1p Da"));
      assertTrue("defence preview " + text, text.contains(" " + (defence + 8) + " ") && text.contains("T\u0103ng"));
      press(FIRE);
      // stat 21 holds the index of the item in the armour slot: 3 once equipped, −1 when empty.
      assertEquals("armour slot", 3, stat(21));
      assertEquals(defence + 8, stat(5));
      // Equipping adds 8 defence and 20 maximum HP.
      assertEquals(maxHp + 20, stat(1));
      backIntoPlay();
   }

   @Test
   public void equipRefusesAnItemAboveTheHerosLevel() {
      openForge();
      give("addItem", newItem(0, HIGH_ARMOUR));
      enter(1);
      short defence = stat(5);
      press(DOWN);
      press(FIRE);
      press(DOWN);
      // The second fire picks the armour, whose level is too high; a warning opens instead.
      press(FIRE);
      assertTrue(drawn().contains("C\u1ea5p b\u1eadc kh\u00f4ng \u0111\u1ee7"));
      assertEquals("not equipped", -1, stat(21));
      assertEquals(defence, stat(5));
      press(FIRE);
      assertFalse("any key closes the warning", drawn().contains("C\u1ea5p b\u1eadc"));
   }

   @Test
   public void aPotionFromTheBagHeals() {
      openForge();
      give("addConsumable", newItem(1, POTION));
      // applyHit lowers HP by a 60-point hit, so the potion has room to heal.
      invoke(hero.getClass(), hero, "applyHit", new Class[] {int.class}, 60);
      short hp = stat(0);
      assertTrue(hp < stat(1));
      enter(2);
      // Only rows 14 to 28 are collected. The labels come out joined because drawChar records
      // characters without spaces, so they are drawn one character at a time.
      assertTrue("the tabs are labelled in the tab row", drawn(14, 29).contains("D\u00f9ng\u0110\u1ed3\u0110\u00e1Kh\u00e1c"));
      press(FIRE);
      press(FIRE);
      // The potion heals 50, capped at maximum HP.
      assertEquals("heals 50", Math.min(hp + 50, stat(1)), stat(0));
      assertNull("used up", owned("consumables", 4096 + POTION));
      press(SOFT_RIGHT);
      assertEquals(0, screen());
   }

   @Test
   public void theTownScrollTakesTheHeroToTown() {
      openForge();
      give("addConsumable", newItem(1, TOWN_SCROLL));
      enter(2);
      // Fire selects the first consumable, the scroll, and fire again uses it.
      press(FIRE);
      press(FIRE);
      waitForPlay(1);
      assertEquals(4, state());
      assertEquals("town", 1, canvasStatic("level"));
      hero = hero();
      assertEquals(80, x(hero));
      // The scroll lands the hero on level 1 at exactly (80, 704).
      assertEquals(704, y(hero));
   }

   @Test
   public void sellingPaysHalfTheValue() {
      openForge();
      give("addItem", newItem(0, AXE));
      enter(2);
      // Right moves to the next tab, which lists the axe; fire opens the quantity box.
      press(RIGHT);
      press(FIRE);
      assertTrue("quantity box", drawn().contains("B\u00e1n ra"));
      press(FIRE);
      // Coins start at 0, so 300 / 2 = 150.
      assertEquals("300 / 2", 150, stat(14));
      assertNull("sold", owned("inventory", AXE));
   }

   @Test
   public void aZeroValueItemCannotBeSold() {
      openForge();
      give("addItem", newItem(0, KEEPSAKE));
      enter(2);
      press(RIGHT);
      press(FIRE);
      assertTrue(drawn().contains("Kh\u00f4ng b\u00e1n \u0111\u01b0\u1ee3c"));
      // Fire closes the refusal; coins stay 0 and the keepsake count stays 1.
      press(FIRE);
      assertFalse(drawn().contains("Kh\u00f4ng b\u00e1n"));
      assertEquals(0, stat(14));
      assertEquals(1, attr(owned("inventory", KEEPSAKE), 2));
   }

   @Test
   public void anUpgradeWithAForgeStoneRaisesTheWeapon() {
      openForge();
      Object stone = newItem(1, STONE);
      // The same Item object is given three times.
      for (int i = 0; i < 3; i++) {
         give("addConsumable", stone);
      }
      short attack = stat(4);
      enter(3);
      // Going from level 1 to 2 takes 3 stones.
      assertTrue("level 2 takes 3 stones", drawn().contains("(hi\u1ec7n c\u00f3 3 c\u00e1i)"));
      press(FIRE);
      assertTrue(drawn().contains("Ch\u00fac m\u1eebng"));
      assertEquals("level 2", 2, attr(owned("inventory", 0), 4));
      // Level 2 adds 12 to attack, and all 3 stones are used.
      assertEquals(attack + 12, stat(4));
      assertNull("the stones are spent", owned("consumables", 4096 + STONE));
      press(FIRE);
      backIntoPlay();
   }

   @Test
   public void aFailedUpgradeSpendsTheStonesAndOkKeepsTheLevelWhileHuyDropsIt() {
      openForge();
      Object stone = newItem(1, STONE);
      // 3 + 5 + 7 + 7 = 22 stones: 3 and 5 for the two upgrades to level 3, then 7 for each of two
      // failed tries at level 4.
      for (int i = 0; i < 3 + 5 + 7 + 7; i++) {
         give("addConsumable", stone);
      }
      short attack = stat(4);
      enter(3);
      // Each round presses fire to upgrade and fire again to close the result.
      for (int i = 0; i < 2; i++) {
         press(FIRE);
         press(FIRE);
      }
      Object weapon = owned("inventory", 0);
      assertEquals(3, attr(weapon, 4));
      // A roll above 900 makes this try fail, as the next assertion checks.
      nextRollAbove(900);
      press(FIRE);
      assertTrue(drawn().contains("th\u1ea5t b\u1ea1i"));
      assertEquals("7 stones spent", 7, attr(stone, 2));
      // Soft left, Ok, keeps level 3 after the failure.
      press(SOFT_LEFT);
      assertEquals("Ok keeps the level", 3, attr(weapon, 4));
      nextRollAbove(900);
      press(FIRE);
      // The second failure uses the last 7 stones.
      assertNull(owned("consumables", 4096 + STONE));
      press(SOFT_RIGHT);
      // Soft right drops the weapon to level 1 and attack back to where it started.
      assertEquals("H\u1ee7y: level 1", 1, attr(weapon, 4));
      assertEquals(attack, stat(4));
      assertFalse(drawn().contains("th\u1ea5t b\u1ea1i"));
   }

   @Test
   public void learningASkillCosts1000Coins() {
      openForge();
      give("addCoins", 1500);
      enter(4);
      press(FIRE);
      assertTrue(drawn().contains("T\u1ed1n 1000"));
      press(FIRE);
      // 1500 − 1000 = 500.
      assertEquals(500, stat(14));
      press(FIRE);
      assertTrue(drawn().contains("(\u0111\u00e3 h\u1ecdc)"));
      // The learnt level is read at attribute 4 of equipped[0].
      assertEquals(1, attr(((Object[]) field(hero, "equipped"))[0], 4));
      backIntoPlay();
   }

   @Test
   public void learningWithoutEnoughCoinsSaysSo() {
      openForge();
      enter(4);
      press(FIRE);
      assertTrue(drawn().contains("Ch\u01b0a \u0111\u1ee7 kim ti\u1ec1n!"));
      press(FIRE);
      // With no coins, nothing is learnt.
      assertEquals(0, attr(((Object[]) field(hero, "equipped"))[0], 4));
   }

   @Test
   public void theQuestLogListsTheQuestUnderWay() {
      openForge();
      enter(5);
      String text = drawn();
      // The quest given by the smith's dialog is listed as under way.
      assertTrue(text, text.contains("\u0110\u1ebfn th\u1ecb tr\u1ea5n(ch\u01b0a ho\u00e0n th\u00e0nh)"));
      assertTrue(text, text.contains("Th\u1ee3 r\u00e8n"));
      press(DOWN);
      press(SOFT_RIGHT);
      assertEquals(0, screen());
   }

   @Test
   public void theShopSellsEquipmentByQuantityAndTotal() {
      openForge();
      give("addCoins", 500);
      enter(1);
      // The pound key on the equipment screen opens the shop, screen 11.
      press(HASH);
      assertEquals("shop", 11, screen());
      press(FIRE);
      // Fire picks the first item; right raises the quantity to 2, for a total of 2 × 100 = 200.
      press(RIGHT);
      String text = drawn();
      assertTrue("2 x 100 " + text, text.contains("Mua") && text.contains(" 2 ") && text.contains(" 200 "));
      press(FIRE);
      assertTrue(drawn().contains("Mua th\u00e0nh c\u00f4ng"));
      assertEquals(300, stat(14));
      // One sword owned before plus two bought makes 3.
      assertEquals("two more swords", 3, attr(owned("inventory", 0), 2));
      press(FIRE);
      backIntoPlay();
   }

   @Test
   public void theShopRefusesConsumablesWithoutEnoughCoins() {
      openForge();
      enter(1);
      press(HASH);
      // Right goes to the consumables tab; three downs reach the fourth item, and fire twice tries
      // to buy it with 0 coins.
      press(RIGHT);
      press(DOWN);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      press(FIRE);
      assertTrue(drawn().contains("Ch\u01b0a \u0111\u1ee7 kim ti\u1ec1n"));
      assertNull("no potion", owned("consumables", 4096 + POTION));
   }

   /** Draws through to the screen and writes down the strings (space-separated) and characters drawn in colour. */
   private static final class Spy extends Graphics {
      /**
       * Every call is passed on to g, so the frame paints exactly as step() would; only the text
       * calls also record.
       */
      private final Graphics g;
      private final StringBuilder text;
      private final int top, bottom;

      Spy(Graphics g, StringBuilder text, int top, int bottom) {
         this.g = g;
         this.text = text;
         this.top = top;
         this.bottom = bottom;
      }

      private boolean kept(int y) {
         // Text drawn in colour 0, black, is not kept, which drops the black outlines under
         // coloured text.
         return y >= top && y < bottom && g.getColor() != 0;
      }

      public void drawString(String s, int x, int y, int anchor) {
         if (kept(y)) {
            // The spaces on each side let tests match whole numbers, such as " 200 ".
            text.append(' ').append(s).append(' ');
         }
         g.drawString(s, x, y, anchor);
      }
      /**
       * Substrings and char arrays are routed through drawString, so they are recorded the same
       * way.
       */
      public void drawSubstring(String s, int o, int n, int x, int y, int anchor) { drawString(s.substring(o, o + n), x, y, anchor); }
      public void drawChars(char[] c, int o, int n, int x, int y, int anchor) { drawString(new String(c, o, n), x, y, anchor); }
      public void drawChar(char c, int x, int y, int anchor) {
         if (kept(y)) {
            // Single characters are recorded without spaces, so text drawn one character at a time
            // reads as one run.
            text.append(c);
         }
         g.drawChar(c, x, y, anchor);
      }
      public void setColor(int rgb) { g.setColor(rgb); }
      public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
      /**
       * kept reads the colour through g, so setColor must keep passing straight to it.
       */
      public int getColor() { return g.getColor(); }
      public void setFont(Font f) { g.setFont(f); }
      public Font getFont() { return g.getFont(); }
      public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
      public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
      public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
      public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
      public void fillRoundRect(int x, int y, int w, int h, int a, int b) { g.fillRoundRect(x, y, w, h, a, b); }
      public void drawRoundRect(int x, int y, int w, int h, int a, int b) { g.drawRoundRect(x, y, w, h, a, b); }
      public void fillArc(int x, int y, int w, int h, int a, int b) { g.fillArc(x, y, w, h, a, b); }
      public void drawArc(int x, int y, int w, int h, int a, int b) { g.drawArc(x, y, w, h, a, b); }
      public void drawImage(Image i, int x, int y, int anchor) { g.drawImage(i, x, y, anchor); }
      public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { g.drawRegion(i, sx, sy, w, h, t, x, y, anchor); }
      public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(d, o, s, x, y, w, h, a); }
      public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
      public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
      public int getClipX() { return g.getClipX(); }
      public int getClipY() { return g.getClipY(); }
      public int getClipWidth() { return g.getClipWidth(); }
      public int getClipHeight() { return g.getClipHeight(); }
      public void translate(int x, int y) { g.translate(x, y); }
      public int getTranslateX() { return g.getTranslateX(); }
      public int getTranslateY() { return g.getTranslateY(); }
      public int getDisplayColor(int c) { return g.getDisplayColor(c); }
   }
}
