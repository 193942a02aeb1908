package unnamed;

import java.io.DataInputStream;

/**
 * The level's event system (the name is historical: it holds no item data). An actor whose
 * template offset 5 holds an event id starts that event when the hero steps onto the actor's
 * template rectangle (offsets 10-13). update() then runs the event's commands in state 16, one
 * after another, until one of them switches to another state; states 15, 17, 18, 19 and 30 come
 * back to 16 and the next command runs.
 *
 * A running event is an ItemTable instance (currentEvent). A command is 6 shorts: op, a, b, c, d,
 * e. Jump targets are command indices. The IF ops jump to their target when the test fails, so
 * "IF x; ...; target:" reads as "if x then ...".
 */
public final class ItemTable {

   // ops
   static final int END = 0;      // end the event, back to state 4
   static final int DIALOG = 1;   // type, actor template, portrait side, portrait frame (-1 none), text
   static final int CHOICE = 2;   // choice id -> state 18
   static final int IFCHOICE = 3; // choice id, value, target: jump unless the answer was value
   static final int GOTO = 4;     // target
   static final int SETFLAG = 5;  // flag, value
   static final int IFFLAG = 6;   // flag, value, target: jump unless flags[flag] == value
   static final int ADDCOUNT = 7; // counter, delta
   static final int IFCOUNT = 8;  // counter, min, target: jump unless counters[counter] >= min
   static final int PAN = 9;      // actor template (-1 = hero), dx, dy, speed (px/frame) -> state 17
   static final int SCRIPT = 10;  // actor template, in play (0: scene in state 19; else end the event, play it in state 4)
   static final int SHOW = 11;    // actor template: clear its "done" bit so it can come back
   static final int GIVE = 12;    // item type (0 item, 1 consumable), index
   static final int COINS = 13;   // amount
   static final int FORGE = 14;   // end the event and open the forge menu (state 20)
   static final int UPGRADE = 15; // upgrade screen (state 30), returns to 16
   static final int TIMER = 16;   // seconds (0 stops the level timer)
   static final int LEVEL = 17;   // level, x, y, direction: end the event and change level
   static final int WIN = 18;     // end the event and show the game-cleared screen (state 6)
   static final int ACT = 19;     // actor template, action, repeats, wait: pending action (freeze timer)
   static final int SLIDE = 20;   // actor template, velX, velY, slideX, slideY (8.8): waits in play (effect timer)
   static final int SHAKE = 21;   // distance, time (ms): ScreenEffects.setShake
   static final int WIPE = 22;    // type (0 opens, else closes): ScreenEffects.setTransitionType
   static final int FADE = 23;    // direction (1 to black, stays; 0 from black), duration (ms): ScreenEffects.startFade
   static final int EFFECT = 24;  // state, index (5 snow, 6 leaves, 10 fade, 14 progress bar): ScreenEffects.setEffect
   static final int BARS = 25;    // scene (4 bars in, 5 bars out, ...): ScreenEffects.setScene
   static final int PROGRESS = 26; // max, progress (each ignored when <= 0): ScreenEffects.startProgress, setProgress
   static final int SLOW = 27;    // 1: scripts run at a third of the speed, 0: normal
   static final int FOCUS = 28;   // actor template the camera follows (-1: the hero)
   static final int HIDE = 29;    // actor template, value: Actor.hidden (its event no longer starts)

   private static final String PATH = "/bin/event.bin";

   /** true while update() holds the frame in state 16; GameCanvas clears it when 16 is left. */
   public static boolean active;
   /** per level, by template id: 1 while the hero still stands on a trigger that already fired. */
   public static byte[] triggerStates;
   /** per level: the commands of each event, 6 shorts per command. */
   public static short[][] eventTable;
   public static String[] dialogTexts;
   public static short[][] dialogSigns;
   /** Flag i < questKinds.length is the state of quest i: 0 not given, 1 running, 2 done. */
   public static int[] flags;
   /** 2 = reset on every level load (GameCanvas.updateLoading); other types last the whole game. */
   public static byte[] flagTypes;
   public static int[] counters;
   public static ItemTable currentEvent;
   public static int slideTimer;
   public static int actionTimer;
   /** pending actions (Actor.pendingAction) and slides (Actor.active) still running */
   public static int actionCount;
   public static int slideCount;
   /** true while an event is under way: no trigger starts another one */
   public static boolean locked;
   /** two strings per quest: name and detail */
   public static String[] questTexts;
   /** per quest; 99 = nothing to hand in */
   public static short[] questKinds;

   // the running event
   public boolean blocking;
   private short[] code;
   private int pc;

   private ItemTable(short[] code) {
      this.code = code;
   }

   /*
    * /bin/event.bin (big-endian):
    *   s2 levelCount, levelCount x s4 offset of the level record from the file start
    *   u1 flagCount, flagCount x u1 flagType;  u1 counterCount
    *   u1 questCount, questCount x (UTF name, UTF detail, s2 kind)
    * level record:
    *   u1 dialogCount x (UTF text, u1 signCount, signCount x 3 x s2 (charIndex, kind, arg))
    *   u1 eventCount x (u1 commandCount, commandCount x 6 x s2)
    */
   public static final void init() {
      // Empty arrays come first, so a missing or short file leaves zero-length tables instead of
      // null ones.
      flags = new int[0];
      flagTypes = new byte[0];
      counters = new int[0];
      questTexts = new String[0];
      questKinds = new short[0];
      try {
         DataInputStream in = new DataInputStream(ItemTable.class.getResourceAsStream(PATH));
         // This skips the level offset table, 4 bytes per level, to reach the flag types.
         in.readFully(new byte[in.readShort() * 4]);
         int count = in.readUnsignedByte();
         flags = new int[count];
         flagTypes = new byte[count];
         in.readFully(flagTypes);
         counters = new int[in.readUnsignedByte()];
         count = in.readUnsignedByte();
         // There are two strings per quest: the name at 2 * i and the detail at 2 * i + 1.
         questTexts = new String[count * 2];
         questKinds = new short[count];
         for(int index = 0; index < count; index++) {
            questTexts[index * 2] = in.readUTF();
            questTexts[index * 2 + 1] = in.readUTF();
            questKinds[index] = in.readShort();
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final void loadLevel(int level) {
      // Everything is reset before reading, so a failed read leaves no event, trigger or running
      // count from the previous level.
      dialogTexts = new String[0];
      dialogSigns = new short[0][];
      eventTable = new short[0][];
      triggerStates = null;
      currentEvent = null;
      locked = false;
      actionCount = 0;
      slideCount = 0;
      try {
         DataInputStream in = new DataInputStream(ItemTable.class.getResourceAsStream(PATH));
         int levels = in.readShort();
         int offset = 0;
         // Every offset is read, not just the one wanted, so the stream ends up right after the
         // table. offset stays 0 for a level past the table.
         for(int index = 0; index < levels; index++) {
            int value = in.readInt();
            if(index == level) {
               offset = value;
            }
         }

         // A level number past the table loads nothing and keeps the empty tables.
         if(level < levels) {
            // Offsets count from the file start, and 2 + levels * 4 bytes are read so far. For
            // example, 3 levels at offset 40 skip 26 bytes, including the flag and quest header.
            in.readFully(new byte[offset - 2 - levels * 4]);
            int count = in.readUnsignedByte();
            dialogTexts = new String[count];
            dialogSigns = new short[count][];
            for(int index = 0; index < count; index++) {
               dialogTexts[index] = in.readUTF();
               // Each sign is 3 shorts: charIndex, kind and arg.
               dialogSigns[index] = readShorts(in, in.readUnsignedByte() * 3);
            }

            count = in.readUnsignedByte();
            eventTable = new short[count][];
            for(int index = 0; index < count; index++) {
               // The command count is one unsigned byte, so an event holds at most 255 commands of
               // 6 shorts each.
               eventTable[index] = readShorts(in, in.readUnsignedByte() * 6);
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static short[] readShorts(DataInputStream in, int count) throws java.io.IOException {
      short[] values = new short[count];
      for(int index = 0; index < count; index++) {
         values[index] = in.readShort();
      }

      return values;
   }

   /** The active actor of a template, or null. */
   public static final Actor dialogActor(short actorId) {
      // actorSlots is null until a level has set it up; ids outside it give null.
      if(actorId < 0 || GameCanvas.actorSlots == null || actorId >= GameCanvas.actorSlots.length) {
         return null;
      }

      short slot = GameCanvas.actorSlots[actorId];
      // A negative slot means the template has no active actor.
      return slot < 0 ? null : GameCanvas.actors[slot];
   }

   private static boolean heroOn(Actor actor) {
      Player hero = GameCanvas.heroActor;
      // The hero never counts as standing on itself, and a hero with no animation stands on
      // nothing.
      return hero != null && hero != actor && hero.animation != null && actor.isOverlapping(hero);
   }

   private static boolean isTrigger(Actor actor) {
      // actor.level is the event index into eventTable; a negative value or one past the table
      // means no event.
      if(actor.actorId < 0 || actor.level < 0 || eventTable == null || actor.level >= eventTable.length) {
         return false;
      }

      // The array is created on first use and replaced if it is shorter than the template count;
      // the replacement starts with every trigger at 0.
      if(triggerStates == null || triggerStates.length < SpriteTypes.actorCount) {
         triggerStates = new byte[SpriteTypes.actorCount];
      }

      return actor.actorId < triggerStates.length;
   }

   /**
    * Called from Actor.reset when an actor is (re)activated: a trigger the hero already stands on
    * (for instance at the spawn point) waits until the hero has stepped off it.
    */
   public static final void register(Actor actor) {
      if(isTrigger(actor)) {
         // A trigger is marked 1 when the hero already stands on it, so it only fires after the
         // hero steps off and on again.
         triggerStates[actor.actorId] = (byte)(heroOn(actor) ? 1 : 0);
      }
   }

   /**
    * Called every frame for each actor with an event (template offset 5 >= 0) while no event
    * runs. The event starts on the frame the living hero steps onto the actor's rectangle; it
    * does not start again until the hero has left it.
    */
   public static final void handleActor(Actor actor) {
      if(!isTrigger(actor)) {
         return;
      }

      if(!heroOn(actor)) {
         // Stepping off re-arms the trigger.
         triggerStates[actor.actorId] = 0;
         return;
      }

      // Nothing starts if the trigger already fired, the game is not in play (state 4), an event
      // is running, or the hero has no health left.
      if(triggerStates[actor.actorId] != 0 || GameCanvas.state != 4 || active || currentEvent != null
            || GameCanvas.heroActor.stats[0] <= 0) {
         return;
      }

      // The trigger is marked before the event starts, so the same trigger does not start it again
      // while the hero stays on it.
      triggerStates[actor.actorId] = 1;
      currentEvent = new ItemTable(eventTable[actor.level]);
      locked = true;
      GameCanvas.heroActor.transition(0, -1, true);
      GameCanvas.setState(16);
   }

   private static void endEvent() {
      currentEvent = null;
      locked = false;
   }

   /** Runs the current event in state 16 until a command leaves the state or the event ends. */
   public static final void update() {
      // handleActor checks this flag, so no trigger fires while state 16 is running commands.
      active = true;
      ItemTable event = currentEvent;
      // at most 64 commands a frame, so a bad jump loop cannot hang the game
      for(int steps = 0; steps < 64 && GameCanvas.state == 16 && currentEvent == event; steps++) {
         // Running past the last command ends the event just as END does.
         if(event == null || event.pc * 6 >= event.code.length) {
            endEvent();
            GameCanvas.setState(4);
            return;
         }

         // blocking is reset for each command; only ACT with a wait and SLIDE set it.
         event.blocking = false;
         int at = event.pc * 6;
         short[] code = event.code;
         int a = code[at + 1];
         int b = code[at + 2];
         int c = code[at + 3];
         int d = code[at + 4];
         // pc is advanced before the command runs. Jumps overwrite it, and a command that leaves
         // state 16 resumes at the next command when 16 returns.
         event.pc++;
         switch(code[at]) {
         case DIALOG:
            // With frame -1 (no portrait), the side is forced to 0.
            if(d == -1) {
               c = 0; // the right-hand portrait is drawn only with a frame
            }

            GameCanvas.dialogType = (short)a;
            GameCanvas.dialogActorId = (short)b;
            GameCanvas.portraitSide = (short)c;
            GameCanvas.portraitFrame = (short)d;
            GameCanvas.dialogTextId = code[at + 5];
            GameCanvas.setState(15);
            break;
         case CHOICE:
            GameCanvas.choiceId = (byte)a;
            GameCanvas.setState(18);
            break;
         case IFCHOICE:
            if(SpriteTypes.choiceResults[a] != b) {
               event.pc = c;
            }
            break;
         case GOTO:
            event.pc = a;
            break;
         case SETFLAG:
            flags[a] = b;
            break;
         case IFFLAG:
            if(flags[a] != b) {
               event.pc = c;
            }
            break;
         case ADDCOUNT:
            counters[a] += b;
            break;
         case IFCOUNT:
            if(counters[a] < b) {
               event.pc = c;
            }
            break;
         case PAN: {
            // Actor positions are 8.8 fixed point; template offsets 8 and 9 hold whole pixels.
            int x = GameCanvas.heroActor.posX >> 8;
            int y = GameCanvas.heroActor.posY >> 8;
            if(a >= 0) {
               x = SpriteTypes.actorData[SpriteTypes.actorOffsets[a] + 8];
               y = SpriteTypes.actorData[SpriteTypes.actorOffsets[a] + 9];
            }

            // Addition binds tighter than <<, so this is (x + b) << 8. For example, x 100 and b 20
            // give 120 << 8 = 30720.
            GameCanvas.targetX = x + b << 8;
            GameCanvas.targetY = y + c << 8;
            // The speed is in pixels per frame, turned into 8.8; for example, 2 becomes 512.
            GameCanvas.moveSpeed = d << 8;
            GameCanvas.setState(17);
            break;
         }
         case SCRIPT: {
            // Actor.selectActor binds the actor's script; endScript deactivates that actor and
            // marks it done (SHOW undoes that). A scene played in play (b != 0) ends the event
            // and can be skipped with the left soft key (GameCanvas.updateGame).
            Actor target;
            if((target = Actor.getActor(a, true)) != null) {
               target.selectActor();
               if(b != 0) {
                  endEvent();
                  GameCanvas.setState(4);
                  return;
               }
               // If the template has no actor, the command is skipped and the next one runs in the
               // same frame.
               GameCanvas.setState(19);
            }
            break;
         }
         case SHOW:
            // This clears bit 2 of template field 2 and leaves the other bits.
            Actor.writeSlotAt(a, (short)2, SpriteTypes.actorData[SpriteTypes.actorOffsets[a] + 2] & ~2);
            break;
         case GIVE: {
            Item item = Item.create((short)a, (short)b);
            // Type 1 goes to the consumables; every other type goes to the items.
            if(a == 1) {
               GameCanvas.heroActor.addConsumable(item);
            } else {
               GameCanvas.heroActor.addItem(item);
            }

            GameCanvas.heroActor.addMessage(0, new StringBuffer().append(item.getName()).append(" X ").append(item.attributes[2]).toString(), (byte)0);
            break;
         }
         case COINS:
            GameCanvas.heroActor.addCoins(a);
            GameCanvas.heroActor.addMessage(0, new StringBuffer("Kim ti\u1ec1n +").append(a).toString(), (byte)0);
            break;
         case FORGE:
            endEvent();
            ForgeMenu.pushScreen(0);
            GameCanvas.setState(20);
            return;
         case UPGRADE:
            GameCanvas.setState(30);
            break;
         case TIMER:
            // The limit is in milliseconds; for example, 30 s becomes 30000.
            GameCanvas.timeLimit = a * 1000L;
            // Zero or a negative number of seconds leaves the timer off.
            GameCanvas.timerActive = a > 0;
            GameCanvas.timerPaused = false;
            break;
         case LEVEL:
            endEvent();
            GameCanvas.enterLevel(a, b, c, d, false);
            return;
         case WIN:
            endEvent();
            GameCanvas.timerActive = false;
            GameCanvas.setState(6);
            return;
         case ACT: {
            Actor actor = dialogActor((short)a);
            // An actor that already has an action pending is left alone, so actionCount counts
            // each actor once.
            if(actor != null && actor.animation != null && !actor.pendingAction) {
               actor.nextAction = b;
               actor.waitTimer = 0;
               // Repeat counts below 1 run once.
               actor.repeatCount = c < 1 ? 1 : c;
               // The actor returns to its current action when the pending one is done.
               actor.resumeAction = actor.actionId;
               actor.resumeOnEnd = true;
               actor.pendingAction = true;
               actionCount++;
               // frames the world waits at most
               actionTimer = 200;
               if(d != 0) {
                  // wait in play; updateActionTimer's end brings the game back to 16
                  event.blocking = true;
                  GameCanvas.setState(4);
               }
            }
            break;
         }
         case SLIDE: {
            Actor actor = dialogActor((short)a);
            // An actor that is already sliding is not restarted, so slideCount counts each actor
            // once.
            if(actor != null && !actor.active) {
               actor.velX = b;
               actor.velY = c;
               actor.slideX = d;
               actor.slideY = code[at + 5];
               actor.active = true;
               slideCount++;
               // frames the slide may take at most; updateSlideTimer's end goes back to 16
               slideTimer = 200;
               // SLIDE always waits in play, unlike ACT, which waits only when d != 0.
               event.blocking = true;
               GameCanvas.setState(4);
            }
            break;
         }
         case SHAKE:
            ScreenEffects.setShake(a, b);
            break;
         case WIPE:
            ScreenEffects.setTransitionType((byte)a);
            break;
         case FADE:
            ScreenEffects.startFade((byte)a, b);
            break;
         case EFFECT:
            ScreenEffects.setEffect(a, b);
            break;
         case BARS:
            ScreenEffects.setScene(a);
            break;
         case PROGRESS:
            ScreenEffects.startProgress(a);
            ScreenEffects.setProgress(b);
            break;
         case SLOW:
            ScreenEffects.slowMotion = a != 0;
            break;
         case FOCUS:
            Camera.focus = dialogActor((short)a);
            break;
         case HIDE: {
            Actor actor = dialogActor((short)a);
            if(actor != null) {
               actor.hidden = b != 0;
            }
            break;
         }
         // END (op 0) has no case of its own and ends here, along with any unknown op.
         default:
            endEvent();
            GameCanvas.setState(4);
            return;
         }
      }
   }

   /**
    * One frame of the slide timer, called per sliding actor (Actor.active). false when it ran out
    * or no slide is left; the slides still running are then stopped.
    */
   public static final boolean updateSlideTimer() {
      // The timer is decremented before the test, so from 200 it returns true 199 times.
      if(--slideTimer > 0 && slideCount > 0) {
         return true;
      }

      // The timer is set back to 0 so later calls keep returning false. Every actor's slide is
      // stopped, not only the ones this event started.
      slideTimer = 0;
      if(slideCount != 0) {
         for(int index = 0; index < GameCanvas.actors.length; index++) {
            if(GameCanvas.actors[index] != null) {
               GameCanvas.actors[index].active = false;
            }
         }

         slideCount = 0;
      }

      return false;
   }

   /**
    * One frame of the pending-action timer, called per actor with a pending action. false when it
    * ran out or no action is left; the actions still pending are then dropped.
    */
   public static final boolean updateActionTimer() {
      if(--actionTimer > 0 && actionCount > 0) {
         return true;
      }

      actionTimer = 0;
      if(actionCount != 0) {
         for(int index = 0; index < GameCanvas.actors.length; index++) {
            if(GameCanvas.actors[index] != null) {
               GameCanvas.actors[index].pendingAction = false;
            }
         }

         actionCount = 0;
      }

      return false;
   }

   /** Indices of the quests under way (flag 1), for ForgeMenu's quest log. */
   public static final int[] runningQuests() {
      // Two passes: the first counts the quests under way so the array is sized exactly, the
      // second fills it.
      int count = 0;
      // Both array lengths bound the loop; only the first questKinds.length flags are quest
      // states.
      for(int index = 0; index < questKinds.length && index < flags.length; index++) {
         if(flags[index] == 1) {
            count++;
         }
      }

      int[] indices = new int[count];
      count = 0;
      for(int index = 0; index < questKinds.length && index < flags.length; index++) {
         if(flags[index] == 1) {
            indices[count++] = index;
         }
      }

      return indices;
   }
}
