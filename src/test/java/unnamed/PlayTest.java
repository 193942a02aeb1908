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
 * New game: the loading screen loads level 0 and the hero can be played, through game.CMIDlet's
 * GameCanvas. Level 0 (src/main/data/make_levels.py): ground top at y 128 (feet at 127), a one-way
 * platform over x 128-207 (feet at 95), a solid block over x 480-511; the hero starts at x 100,
 * monsters (ids 2, 3) fly at y 115 around x 260 and 400, a coin (id 4) lies at x 180 and an item
 * (id 6) on the platform at x 168.
 */
public class PlayTest extends HeadlessCase {
   private static final int GROUND = 127, PLATFORM = 95, MONSTER = 2;

   @Before
   public void newGame() {
      start("game.CMIDlet");
      toMainMenu();
      assertEquals("New game is entry 0", 0, canvasStatic("menuIndex"));
      toPlay();
      assertFalse(paused());
      // Every test starts from the hero standing idle at x 100 on the ground.
      idle();
      assertEquals(100, x(hero()));
      assertEquals(GROUND, y(hero()));
   }

   @Test
   public void arrowKeysWalkAndJumpTheHeroOnTheGround() {
      hold(RIGHT, 10);
      int x = x(hero());
      // At least 15 px in 10 frames, starting from x 100.
      assertTrue("walked right: " + x, x >= 115);
      assertEquals(GROUND, y(hero()));
      idle();
      hold(LEFT, 8);
      assertTrue("walked left", x(hero()) < x);
      assertEquals(GROUND, y(hero()));
      idle();
      x = x(hero());
      press(UP);
      step(2);
      assertTrue("in the air", y(hero()) < GROUND - 8);
      idle();
      assertEquals("landed on the ground", GROUND, y(hero()));
      // UP alone jumps without any sideways move.
      assertEquals("straight up", x, x(hero()));
   }

   @Test
   public void attacksKillAMonsterWhichDropsItsLootAndGivesExperienceUpToANewLevel() {
      short[] stats = stats(hero());
      stats[35] = (short) (stats[15] - 2); // a kill short of level 2
      int maxHp = stats[1];
      Object monster = fight(MONSTER);
      assertTrue("it lost health", stats(monster)[0] <= 0);
      assertEquals("dying", 4, field(monster, "state"));
      assertEquals("level 2", 2, stats[19]);
      assertTrue("more health", stats[1] > maxHp);
      Object loot = null;
      for (Object actor : activeActors()) {
         // Loot actors have negative ids.
         if ((Integer) field(actor, "actorId") < 0) {
            loot = actor;
         }
      }
      assertNotNull("its coin dropped", loot);
      int coins = stats(hero())[14];
      boolean resting = false;
      // Ends when the coin lies still on the ground or the platform, or once the hero has picked
      // it up, within 60 frames.
      for (int frame = 0; frame < 60 && !resting && stats(hero())[14] == coins; frame++) {
         int y = y(loot);
         step();
         resting = y(loot) == y && (y == GROUND || y == PLATFORM);
      }
      assertTrue("the coin fell to rest, or the hero took it", resting || stats(hero())[14] > coins);
      step(20);
      assertNull("the monster is gone", actor(MONSTER));
   }

   @Test
   public void aCoinRaisesTheCoinsAndAnItemGoesIntoTheBag() {
      Hashtable<?, ?> bag = (Hashtable<?, ?>) field(hero(), "inventory");
      int items = bag.size();
      walkTo(190); // over the coin at x 180
      // A new game starts with no coins, so all 10 come from the coin at x 180.
      assertEquals("coins", 10, stats(hero())[14]);
      assertNull("taken", actor(4));
      idle();
      press(UP); // onto the platform, where the item lies
      idle();
      assertEquals(PLATFORM, y(hero()));
      // Eight frames left along the platform reach the item at x 168.
      hold(LEFT, 8);
      assertEquals("the item is in the bag", items + 1, bag.size());
      assertNull("taken", actor(6));
   }

   @Test
   public void lettingTheMonstersWinEndsOnTheDeathScreen() {
      keyPressed(RIGHT); // into the monster, never striking
      // Bounded at 5000 frames. The monsters must bring HP to 0 well within that.
      for (int frame = 0; frame < 5000 && state() == 4; frame++) {
         step();
      }
      assertEquals(0, stats(hero())[0]);
      assertEquals("death screen of level 0", 23, state());
   }

   @Test
   public void theHeroLandsOnAOneWayPlatformFromBelowAndDropsThroughWithDown() {
      hold(RIGHT, 20); // under the platform
      idle();
      press(UP);
      idle();
      assertEquals("jumped up through it and stands on it", PLATFORM, y(hero()));
      press(DOWN);
      idle();
      assertEquals("dropped through", GROUND, y(hero()));
   }

   @Test
   public void theHeroCannotWalkThroughASolidBlock() {
      // set down past the monsters, out of their reach
      invoke(hero().getClass(), hero(), "setPosition", new Class[] {int.class, int.class}, 456, GROUND);
      hold(RIGHT, 30);
      // 7 px short of the block's left edge at x 480.
      assertEquals("stopped at the block", 473, x(hero()));
      assertEquals(GROUND, y(hero()));
   }

   // ---- helpers

   /** Fights the monster until it dies: walks up to it, faces it and strikes. */
   private Object fight(int id) {
      walkTo(200);
      Object monster = actor(id);
      assertNotNull("in view", monster);
      for (int frame = 0; frame < 1500 && stats(monster)[0] > 0; frame++) {
         int dx = x(monster) - x(hero());
         int facing = (Integer) invoke(hero().getClass(), hero(), "getDirection", new Class[0]);
         // Strikes only when the monster is 0-30 px to the right and getDirection is not negative.
         // Otherwise walks 3 frames towards it.
         if (dx > 30 || dx < 0 || facing < 0) {
            hold(dx >= 0 ? RIGHT : LEFT, 3);
         } else {
            press(FIRE);
         }
      }
      return monster;
   }

   /** Holds the right arrow until the hero reaches x. */
   private void walkTo(int x) {
      keyPressed(RIGHT);
      // At most 300 frames, so a blocked hero fails the callers' checks instead of looping.
      for (int frame = 0; frame < 300 && x(hero()) < x; frame++) {
         step();
      }
      keyReleased(RIGHT);
      // One frame after release before positions are read.
      step();
   }

   /** Steps until the hero stands idle (state 0). */
   private void idle() {
      // One step first, so the last input is taken before state 0 is checked.
      step();
      for (int frame = 0; frame < 100 && (Integer) field(hero(), "state") != 0; frame++) {
         step();
      }
      assertEquals("idle", 0, field(hero(), "state"));
   }
}
