/*
 * Drives a headless game.CMIDlet session and checks level objects and map rules. Each test moves
 * the hero with setPosition, feeds key presses and steps frames, then reads actor fields, hero
 * stats and screen pixels by reflection. newGame gives each test a fresh game already in play on
 * level 0, and the town tests then switch to level 1 with startLevelOne. Most tests call quiet
 * first so that monsters 8-10 cannot interfere. The helpers share the hero and canvas from
 * HeadlessCase: place teleports the hero and lets the view settle, strike and fight turn FIRE
 * presses into hits, and kill marks a monster done whether or not its actor is live.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/**
 * Level objects and map rules, played through game.CMIDlet's
 * GameCanvas. Level 0 past the block (src/main/data/make_levels.py): monsters 8-10 at x 540, 620,
 * 700 (10 drops the axe), the zone flag 11 (x 576-591, its event plays the director 12's scene),
 * a slope (tile 12, x 608-623) up to a plateau of tile 11 (x 624-671, top 112, an object-layer
 * cell at column 41 row 6), the bird 13 (x 648), the kind-54 ledge 14 (x 744-776, top 103),
 * the crumbling block 15 (x 800-815), the pit x 832-927 with the kill floor (tile 14) and the moving
 * platform 16 (x 848, carried 64 px right), the marks 17 (kind 50, x 952) and 18 (kind 53, x 968),
 * the exit at x 1000. Level 1 (town): the monster 3 and the box 5 keep their state (flag 0x10).
 */
public class LevelObjectsTest extends HeadlessCase {
   /**
    * PLATEAU is one above the plateau's top at 112, the same offset GROUND keeps to its floor 16
    * px lower, since the hero's y sits just above the surface it stands on.
    */
   private static final int GROUND = 127, PLATEAU = 111;
   /**
    * Actor ids in the level's template table; MONSTERS lists the five level-0 monsters in the
    * order fight visits them, so the axe-dropping 10 dies last, while TOWN_MONSTER and BOX are
    * level-1 ids.
    */
   private static final int MONSTERS[] = {2, 3, 8, 9, 10}, ZONE = 11, BIRD = 13, LEDGE = 14, CRUMBLING = 15,
         PLATFORM = 16, MARK_50 = 17, MARK_53 = 18, TOWN_MONSTER = 3, BOX = 5;
   /**
    * Item ids; the inventory Hashtable is looked up by their decimal string, e.g. "1" for the axe.
    */
   private static final short AXE = 1, KEEPSAKE = 6;
   /**
    * Key code of the 3 key, which the game reads as a jump up and to the right.
    */
   private static final int NUM3 = 51;

   @Before
   public void newGame() {
      start("game.CMIDlet");
      toMainMenu();
      toPlay();
      step(2);
   }

   @Test
   public void theSlopeIsWalkedUpOntoAPlateauWithAnObjectLayerCell() {
      // The pixel check at the end needs the object layer to exist as the second layer.
      Object map = field(canvasStatic("mapRenderer"), "map");
      assertEquals("two map layers", 2, field(map, "layerCount"));
      quiet();
      place(596, GROUND);
      int y = GROUND;
      keyPressed(RIGHT);
      // Walks until past x 640, well onto the plateau that starts at 624, with a 30-frame cap so a
      // stuck hero fails the later checks instead of looping.
      for (int i = 0; i < 30 && x(hero()) < 640; i++) {
         step();
         // On the slope y may only fall or stay put; a larger y would mean the hero dropped or
         // bounced.
         assertTrue("never down while going up: " + y(hero()), y(hero()) <= y);
         y = y(hero());
      }
      keyReleased(RIGHT);
      step(3);
      assertTrue("on the plateau", x(hero()) >= 628);
      assertEquals("stands on tile 11", PLATEAU, y(hero()));
      // the object layer's cell (column 41, row 6) is drawn over the sky in the platform colour
      int cx = 41 * 16 + 8 - (Integer) get(loadedClass("unnamed.Camera"), "x");
      int cy = 6 * 16 + 8 - (Integer) get(loadedClass("unnamed.Camera"), "y");
      assertEquals(0xD08020, rgb(cx, cy));
   }

   @Test
   public void theKillFloorKills() {
      // The hero drops from y 100 into the pit, and the loop stops once health (stat 0) reaches 0,
      // capped at 60 frames.
      place(900, 100); // over the pit, away from the platform
      for (int i = 0; i < 60 && heroStats()[0] > 0; i++) {
         step();
      }
      assertEquals("killed", 0, heroStats()[0]);
      // Row 9 spans y 144-159, so a body resting on the kill floor stays below 152; falling off
      // the map would leave a larger y.
      assertTrue("on the kill floor (row 9), not off the map's bottom: " + y(hero()), y(hero()) < 152);
      stepUntil(23, 300);
   }

   @Test
   public void theMovingPlatformCarriesTheHeroOverThePit() {
      quiet();
      place(820, GROUND);
      Object platform = actor(PLATFORM);
      // Waits, up to 300 frames, until the platform is back at its near end (x 848) in state 0, so
      // that the hero boards it before it sets off.
      for (int i = 0; i < 300 && !(x(platform) == 848 && (Integer) field(platform, "state") == 0); i++) {
         step();
      }
      hold(RIGHT, 16); // onto the platform while it waits at the near end
      assertEquals("standing on it", platform, field(hero(), "linkedActor"));
      int hx = x(hero());
      for (int i = 0; i < 200 && x(platform) < 912; i++) {
         step();
      }
      // The platform goes from 848 to 912, 64 px, and a carried hero must move by exactly that,
      // with no drift of its own.
      assertEquals("carried as far as the platform went", hx + 64, x(hero()));
      step(20);
      assertEquals("it waits at the far end", 912, x(platform));
      hold(RIGHT, 15); // off onto the far bank
      step(30);
      assertTrue("across the pit: " + x(hero()), x(hero()) > 928);
      assertEquals(GROUND, y(hero()));
      assertTrue(heroStats()[0] > 0);
   }

   @Test
   public void theCrumblingBlockStopsTheHeroUntilAnAxeStrikeBreaksIt() {
      quiet();
      place(780, GROUND);
      hold(RIGHT, 20);
      // The block's left side is at 800, so the hero must stop short of it.
      assertTrue("stopped at its side: " + x(hero()), x(hero()) < 800);
      strike(4);
      assertNotNull("a sword does not break it", actor(CRUMBLING));
      // Stat 19 is the hero level, the one the five-kill test sees rise from 1 to 2.
      heroStats()[19] = 2; // the axe needs level 2
      give(newItem(0, AXE));
      invoke(hero().getClass(), hero(), "equipItem", new Class[] {int.class}, (int) AXE);
      assertEquals(2, heroStats()[34]);
      // Up to 10 single strikes, stopping as soon as the block is gone.
      for (int i = 0; i < 10 && actor(CRUMBLING) != null; i++) {
         strike(1);
      }
      assertNull("broken", actor(CRUMBLING));
      hold(RIGHT, 20);
      assertTrue("walks on", x(hero()) > 820);
   }

   @Test
   public void theHeroStandsOnAKind54LedgeAndStrikesMarkKinds50And53() {
      quiet();
      place(720, GROUND);
      // From x 720 the jump up-right lands on the ledge at 744-776, whose top gives y 103.
      press(NUM3); // jump up-right
      step(30);
      assertEquals("on the ledge", 103, y(hero()));
      assertEquals(actor(LEDGE), field(hero(), "linkedActor"));
      // x 930 is left of both marks (952 and 968); the two strikes, before and after eight frames
      // of walking right, must between them reach each mark.
      place(930, GROUND);
      step(3);
      Object m50 = actor(MARK_50), m53 = actor(MARK_53);
      strike(1);
      hold(RIGHT, 8);
      strike(1);
      assertTrue("kind 50 struck", (Boolean) invoke(m50.getClass(), m50, "hasFlag", new Class[] {int.class}, 1074790400));
      assertTrue("kind 53 struck", (Boolean) invoke(m53.getClass(), m53, "hasFlag", new Class[] {int.class}, 1074790400));
   }

   @Test
   public void theZoneFlagMarksTheHeroInItAndItsEventPlaysTheDirectorsScene() {
      quiet();
      place(560, GROUND);
      Class<?> effects = loadedClass("unnamed.ScreenEffects");
      keyPressed(RIGHT);
      // State 4 is play; walking right from 560 into the zone at 576 starts its event, which
      // leaves state 4 and ends the loop.
      for (int i = 0; i < 20 && state() == 4; i++) {
         step();
      }
      keyReleased(RIGHT);
      Object zone = actor(ZONE);
      assertTrue("the hero is in the zone", (Boolean) invoke(zone.getClass(), zone, "hasFlag", new Class[] {int.class}, -2147483640));
      boolean bars = false, scene1 = false, scene2 = false;
      // Records over the whole scene whether the bars ever showed and whether modes 1 and 2 each
      // ran, since each holds for only some frames; the loop ends when play resumes.
      for (int i = 0; i < 200 && state() != 4; i++) {
         step();
         bars |= (Boolean) get(effects, "visible");
         scene1 |= (Integer) get(effects, "mode") == 1;
         scene2 |= (Integer) get(effects, "mode") == 2;
      }
      assertTrue("bars shown", bars);
      assertTrue("scene 1 and 2", scene1 && scene2);
      assertEquals("back to play", 4, state());
      assertFalse("bars hidden", (Boolean) get(effects, "visible"));
      // x 520 is left of the zone's 576, so after place's 30 frames and two more the flag must be
      // clear.
      place(520, GROUND);
      step(2);
      assertFalse("out of the zone", (Boolean) invoke(zone.getClass(), zone, "hasFlag", new Class[] {int.class}, -2147483640));
   }

   @Test
   public void theBirdFliesOffWhenTheHeroComes() {
      quiet();
      // x 630 on the plateau is 18 px short of the bird at 648.
      place(630, PLATEAU);
      step(2);
      Object bird = actor(BIRD);
      int bx = x(bird), by = y(bird);
      hold(RIGHT, 4);
      // Within 4 frames of the hero approaching, the bird must be in action 1.
      assertEquals("flying", 1, field(bird, "actionId"));
      step(5);
      // Screen y grows downward, so a smaller y means it rose.
      assertTrue("off up and away", x(bird) > bx && y(bird) < by);
      step(30);
      assertNull("gone", actor(BIRD));
   }

   @Test
   public void fiveKillsOfLevelZeroGiveLevelTwoAndTheLastMonsterDropsTheAxe() {
      assertEquals(1, heroStats()[19]);
      for (int id : MONSTERS) {
         Object monster = actor(id);
         // A monster not spawned yet is brought in by placing the hero at its template's start x,
         // slot 8.
         if (monster == null) {
            place(slot(id, 8), GROUND);
            step(2);
            monster = actor(id);
         }
         fight(monster);
      }
      assertEquals("level 2", 2, heroStats()[19]);
      step(20);
      Hashtable<?, ?> bag = (Hashtable<?, ?>) field(hero(), "inventory");
      Object loot = null;
      for (Object actor : activeActors()) {
         // Dropped items are actors with a negative actorId, and values[1] holds their item id.
         if ((Integer) field(actor, "actorId") < 0 && ((int[]) field(actor, "values"))[1] == AXE) {
            loot = actor;
         }
      }
      assertNotNull("the axe dropped", loot);
      for (int i = 0; i < 200 && bag.get(String.valueOf(AXE)) == null; i++) {
         // One frame at a time, with the direction chosen again each frame, so overshooting turns
         // the hero back.
         hold(x(loot) > x(hero()) ? RIGHT : LEFT, 1);
      }
      assertNotNull("the axe dropped and was picked up", bag.get(String.valueOf(AXE)));
   }

   @Test
   public void theLiveFrameOfAStrikeKnocksTheMonsterBack() {
      place(200, GROUND);
      Object hero = hero(), monster = actor(MONSTERS[0]);
      int hp = stats(monster)[0], moved = 0;
      for (int i = 0; i < 20 && stats(monster)[0] == hp; i++) {
         // Each try resets the hero 15 px left of the monster and forces the strike, so the
         // monster's own movement cannot spoil the setup.
         invoke(loadedClass("unnamed.Actor"), hero, "setPosition", new Class[] {int.class, int.class}, x(monster) - 15, GROUND);
         // the third strike of the combo: 20 damage, push 4
         invoke(hero.getClass(), hero, "setState", new Class[] {int.class}, 3);
         invoke(loadedClass("unnamed.Actor"), hero, "setAction", new Class[] {int.class}, 20);
         // Watches up to 6 frames for the hit; moved keeps the posX change of the last frame
         // stepped, which is the frame where health dropped.
         for (int k = 0; k < 6 && stats(monster)[0] == hp; k++) {
            int x = (Integer) field(monster, "posX");
            step();
            moved = (Integer) field(monster, "posX") - x;
         }
      }
      assertTrue("hit", stats(monster)[0] < hp);
      // posX has 8 fraction bits, so 3 << 8 = 768 is 3 px, leaving a pixel of slack under the push
      // of 4.
      assertTrue("pushed away from the hero: " + moved, moved >= 3 << 8);
   }

   @Test
   public void theTownBoxBreaksIntoAKeepsakeThatCannotBeSold() {
      startLevelOne();
      waitForPlay(1);
      // Puts the hero by the town box.
      place(210, 719);
      for (int i = 0; i < 10 && actor(BOX) != null; i++) {
         strike(1);
      }
      assertNull("the box broke", actor(BOX));
      hold(RIGHT, 6);
      Hashtable<?, ?> bag = (Hashtable<?, ?>) field(hero(), "inventory");
      assertNotNull("its keepsake is in the bag", bag.get(String.valueOf(KEEPSAKE)));
      keyPressed(LEFT); // to the town's smith, whose event opens the forge
      // Whenever the walk stops in state 15, the key is released and FIRE pressed to go on, until
      // the forge menu (state 20) opens.
      for (int i = 0; i < 200 && state() != 20; i++) {
         if (state() == 15) {
            keyReleased(LEFT);
            press(FIRE);
         } else {
            step();
         }
      }
      assertEquals("forge menu", 20, state());
      // DOWN, DOWN, FIRE picks selling; RIGHT then FIRE tries to sell the chosen item, which must
      // raise showCannotSell.
      press(DOWN);
      press(DOWN);
      press(FIRE); // sell
      press(RIGHT);
      press(FIRE);
      assertTrue("Không bán được", (Boolean) get(loadedClass("unnamed.ForgeMenu"), "showCannotSell"));
   }

   @Test
   public void theTownsMonsterAndBoxKeepTheirStateWhenTheHeroComesBack() {
      startLevelOne();
      waitForPlay(1);
      step(20);
      int x = x(actor(TOWN_MONSTER));
      // Slot 8 is the template's start x; the monster must be more than 5 px off it, or the next
      // check could not tell kept state from a reset.
      assertTrue("it patrols off its start", Math.abs(x - slot(TOWN_MONSTER, 8)) > 5);
      startLevelOne(); // as the town scroll does
      waitForPlay(1);
      // Within 2 px of where it was, so re-entering must restore the saved position.
      assertEquals("where it was (GameCanvas.enterLevel)", x, x(actor(TOWN_MONSTER)), 2);
      place(210, 719);
      for (int i = 0; i < 10 && actor(BOX) != null; i++) {
         strike(1);
      }
      fight(actor(TOWN_MONSTER));
      step(40);
      assertNull(actor(TOWN_MONSTER));
      startLevelOne();
      waitForPlay(1);
      step(5);
      assertNull("the monster stays dead", actor(TOWN_MONSTER));
      assertNull("the box stays broken", actor(BOX));
   }

   // ---- helpers

   /** Template value k of the level's template id. */
   private short slot(int id, int k) {
      Class<?> types = loadedClass("unnamed.SpriteTypes");
      // actorOffsets gives where id's template begins in the flat actorData array, so slot k is
      // found at that start plus k.
      return ((short[]) get(types, "actorData"))[((int[]) get(types, "actorOffsets"))[id] + k];
   }

   private void place(int x, int y) {
      invoke(loadedClass("unnamed.Actor"), hero(), "setPosition", new Class[] {int.class, int.class}, x, y);
      step(30); // the view catches up
   }

   private void give(Object item) {
      invoke(hero().getClass(), hero(), "addItem", new Class[] {loadedClass("unnamed.Item")}, item);
   }

   /** Takes the new monsters of level 0 out of the way. */
   private void quiet() {
      kill(8);
      kill(9);
      kill(10);
   }

   /** Takes a monster out of the way: marked done in its template, as its death does. */
   private void kill(int id) {
      Object actor = actor(id);
      if (actor != null) {
         invoke(actor.getClass(), actor, "deactivate", new Class[] {boolean.class}, false);
      } else {
         // ORs 2 into slot 2, so the other bits of that slot stay as they were.
         invoke(loadedClass("unnamed.Actor"), null, "writeSlotAt", new Class[] {int.class, short.class, int.class},
               id, (short) 2, slot(id, 2) | 2);
      }
   }

   /** Strikes n times (fire, then the strike's frames). */
   private void strike(int n) {
      for (int i = 0; i < n; i++) {
         press(FIRE);
         step(8);
      }
   }

   /** Walks up to the monster, faces it and strikes until it dies. */
   private void fight(Object monster) {
      // Capped at 1500 frames.
      for (int frame = 0; frame < 1500 && stats(monster)[0] > 0; frame++) {
         int dx = x(monster) - x(hero());
         int facing = (Integer) invoke(hero().getClass(), hero(), "getDirection", new Class[0]);
         // Walks 3 frames toward the monster when it is more than 30 px away or behind the hero,
         // else strikes; e.g. dx -20 with facing 1 gives -20 < 0, so the hero turns left first.
         if (dx > 30 || dx < -30 || dx * facing < 0) {
            hold(dx >= 0 ? RIGHT : LEFT, 3);
         } else {
            press(FIRE);
         }
         // Health (stat 0) is refilled from stat 1 on each pass, so the monster's hits cannot end
         // the fight.
         heroStats()[0] = heroStats()[1];
      }
      assertTrue("killed", stats(monster)[0] <= 0);
   }
}
