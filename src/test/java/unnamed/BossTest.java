package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The boss level (level 2 of src/main/data/make_levels.py), through game.CMIDlet's
 * GameCanvas. Ground top at y 128; three arenas (EnemyAi type 3, templates 2, 4 and 6) hold the
 * camera and the hero within x 160-480, 560-880 and 960-1280 until their boss is beaten: template
 * 3 (EnemyActor type 8) at x 400, 5 (type 9, which shoots type 10 shots) at 800 and 7 (type 7) at
 * 1200. The boss bar (Hud element 14) is drawn red over x 24-103 of row 148.
 */
public class BossTest extends HeadlessCase {
   /**
    * Template ids of the three bosses, as in the class comment.
    */
   private static final int BOSS8 = 3, BOSS9 = 5, BOSS7 = 7;

   /** Every "state/action" the boss went through while fought, and the bar's widths seen. */
   private final Set<String> seen = new HashSet<String>();
   private final Set<Integer> barWidths = new HashSet<Integer>();
   /**
    * Each shot is counted once across the many frames it stays active.
    */
   private final Set<Object> shotsSeen = new HashSet<Object>();
   private int shots;
   /** The boss being fought. */
   private Object boss;

   @Before
   public void newGame() {
      start("game.CMIDlet");
      toMainMenu();
      toPlay();
      step(3);
   }

   /** Level 2 with the hero at x, as the town's exit (at x 40) or a later spawn. */
   private void toLevelTwo(int x) {
      enterLevel(2, x, 127);
      waitForPlay(2);
   }

   private int type(Object actor) {
      return ((short[]) get(loadedClass("unnamed.SpriteTypes"), "actorTypes"))[(Integer) field(actor, "aiId")];
   }

   private int direction(Object actor) {
      return (Integer) invoke(actor.getClass(), actor, "getDirection", new Class[0]);
   }

   private boolean locked() {
      return (Boolean) get(loadedClass("unnamed.Camera"), "active");
   }

   private boolean barShown() {
      // The bar's frame colour just left of x 24 shows that the bar is drawn.
      return rgb(23, 148) == 0xFFCC77;
   }

   private int redBar() {
      int red = 0;
      // x 24..103 is 80 pixels, so a full bar counts 80.
      for (int x = 24; x < 104; x++) {
         red += rgb(x, 148) == 0xFF0000 ? 1 : 0;
      }
      return red;
   }

   /**
    * Walks to the boss of template id and strikes it until its health is gone (the hero's own
    * health kept up), noting every frame what the boss, the hero and the bar did; then lets its
    * death play out.
    */
   private Object fight(int id) {
      short[] stats = heroStats();
      // Index 0 is the health the assertions check. Setting both to 30000 lets the hero outlast
      // any fight, so a fall in health still shows the boss hit.
      stats[0] = stats[1] = 30000;
      boss = null;
      // Capped at 3000 frames. The loop ends once the boss has spawned and its health is 0 or
      // less.
      for (int frame = 0; frame < 3000 && (boss == null || stats(boss)[0] > 0); frame++) {
         boss = actor(id);
         // Before the boss exists, a distance of 100 keeps the hero walking right.
         int dx = boss == null ? 100 : x(boss) - x(hero());
         // The hero walks toward the boss when more than 30 px away or facing away from it, and
         // strikes otherwise. For example, dx 50 gives RIGHT, and dx 10 while facing right gives
         // FIRE.
         int key = dx < -30 || dx > 30 || (dx >= 0) != (direction(hero()) > 0) ? (dx >= 0 ? RIGHT : LEFT) : FIRE;
         keyPressed(key);
         // Fire is held 1 frame and a step 2. The release frame after it makes each press a new
         // key press.
         frame(key == FIRE ? 1 : 2);
         keyReleased(key);
         frame(1);
      }
      assertTrue("beaten", stats(boss)[0] <= 0);
      // 40 frames let the death play out and the arena let go.
      step(40);
      assertFalse("the lock is released", locked());
      return boss;
   }

   private void frame(int frames) {
      for (int i = 0; i < frames; i++) {
         step();
         if (boss != null) {
            seen.add(field(boss, "state") + "/" + field(boss, "actionId"));
         }
         seen.add("hero " + field(hero(), "state") + "/" + field(hero(), "actionId"));
         // Companion templates 9..12 are looked up only while still on level 2.
         for (int id = 9; id <= 12 && (Integer) canvasStatic("level") == 2; id++) {
            if (actor(id) != null) {
               seen.add("companion " + field(actor(id), "actionId"));
            }
         }
         barWidths.add(redBar());
         countShots();
      }
   }

   private void countShots() {
      for (Object actor : activeActors()) {
         // Only type-10 actors with a negative actorId count as shots.
         if (type(actor) == 10 && (Integer) field(actor, "actorId") < 0 && shotsSeen.add(actor)) {
            shots++;
         }
      }
   }

   @Test
   public void theArenaLocksTheCameraAndTheHeroUntilItsBossIsBeaten() {
      toLevelTwo(40);
      assertFalse(locked());
      // 120 frames of walking right from x 40 carry the view into the first arena.
      hold(RIGHT, 120);
      assertTrue("locked once the view reaches the arena", locked());
      short[] limits = (short[]) get(loadedClass("unnamed.Camera"), "limits");
      assertEquals(160, limits[0]);
      assertEquals(480, limits[2]);
      assertTrue("held at the right end: " + x(hero()), x(hero()) <= 480);
      hold(LEFT, 150);
      assertTrue("held at the left end: " + x(hero()), x(hero()) >= 160);
      assertEquals("the view stays in the arena", 160, get(loadedClass("unnamed.Camera"), "x"));
      Object boss = actor(BOSS8);
      // A single 30000-point hit beats the boss at once, so only the lock release is under test.
      invoke(boss.getClass(), boss, "applyHit", new Class[] {int.class}, 30000);
      step();
      assertFalse("released", locked());
      hold(RIGHT, 200);
      assertTrue("on past the arena: " + x(hero()), x(hero()) > 520);
   }

   @Test
   public void type8WalksVanishesReappearsBesideTheHeroAttacksAndFillsTheBossBar() {
      toLevelTwo(100);
      step();
      assertTrue(barShown());
      assertEquals("full bar", 80, redBar());
      fight(BOSS8);
      assertTrue("walked: " + seen, seen.contains("0/5"));
      assertTrue("vanished, waited, reappeared: " + seen,
            seen.contains("10/9") && seen.contains("10/16") && seen.contains("10/8"));
      assertTrue("attacked: " + seen, seen.contains("3/10") || seen.contains("3/11") || seen.contains("3/12"));
      assertTrue("the bar fell: " + barWidths, barWidths.size() > 2);
      assertTrue("its blows hurt the hero", heroStats()[0] < 30000);
      assertNull("gone after its death", actor(BOSS8));
      assertFalse("no bar", barShown());
   }

   @Test
   public void type9PatrolsShootsItsShotsAndLiesDeadOnceBeaten() {
      toLevelTwo(580);
      Object boss = fight(BOSS9);
      assertTrue("patrolled: " + seen, seen.contains("0/5"));
      assertTrue("shot: " + seen, seen.contains("3/8") || seen.contains("3/9"));
      assertTrue("shots flew: " + shots, shots > 0);
      assertTrue("the shots hurt the hero", heroStats()[0] < 30000);
      assertEquals("dead", 4, field(boss, "state"));
      assertEquals("death played", 1, ((int[]) field(boss, "values"))[7]);
      assertFalse("no bar for this kind", barShown());
   }

   @Test
   public void type7WalksAttacksHurtsTheHeroAndItsBarFalls() {
      toLevelTwo(980);
      fight(BOSS7);
      assertTrue("walked: " + seen, seen.contains("0/5"));
      assertTrue("attacked: " + seen, seen.contains("3/8") || seen.contains("3/9") || seen.contains("3/10"));
      assertTrue("its charge called the companions, which spouted: " + seen,
            seen.contains("3/11") && seen.contains("companion 1"));
      assertTrue("the hero was hurt (state 5): " + seen, seen.contains("hero 5/7") && heroStats()[0] < 30000);
      assertTrue("the bar fell: " + barWidths, barWidths.contains(80) && barWidths.size() > 2);
      assertNull("gone after its death", actor(BOSS7));
      assertFalse("no bar", barShown());
   }

   @Test
   public void aBossCanBeatTheHeroWhoIsThenOfferedTheRevive() {
      toLevelTwo(320);
      heroStats()[0] = 100;
      // The loop waits while in play (state 4), up to 1500 frames, for the hero to be beaten.
      for (int frame = 0; frame < 1500 && state() == 4; frame++) {
         step();
      }
      assertEquals("no HP left", 0, heroStats()[0]);
      stepUntil(21, 300);
   }
}
