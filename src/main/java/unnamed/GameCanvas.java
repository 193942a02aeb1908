/*
 * Runs the whole game on one full-screen 128x160 canvas as a state machine keyed by the integer
 * state. run() ticks at most once per 80 ms, refreshes Input and forces a synchronous repaint.
 * paint() calls the current state's update routine and then, if the state did not change, its
 * paint routine. setState is the only place state is assigned; it frees what the old state held,
 * loads what the new one needs and zeroes the shared frame counter tick. Actors live in a fixed
 * pool of 80 slots, threaded by parallel index arrays into an active list and a free list, and
 * updateActorActivation moves them between the lists as the camera view covers their map cells.
 * Level changes pass through loading state 3, where loadStep advances loadProgress and
 * updateLoading builds the world for a new game, a loaded save or a level transition whose actor
 * and tile states were packed into savedStates.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   /**
    * Player actor. resetWorld creates it once, reuses it on later resets and puts it in slot 0 of
    * actors.
    */
   public static Player heroActor;
   /**
    * Current screen, read by paint on every frame. Change it only through setState so the release
    * and setup passes run.
    */
   public static int state;
   /**
    * The state that was current before the last setState call. Help, about, exit-confirm, upgrade
    * and the return-to-menu prompt go back to it when left. Because setState overwrites it, going
    * back sets it to the screen just left.
    */
   public static int previousState;
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   /**
    * Frame counter zeroed by setState. The logo timer, the about-screen scroll and the marquee
    * offset in paintMoreGames each reuse it while their own state is current.
    */
   private static int tick;
   public static RegionRenderer regionRenderer = RegionRenderer.getInstance();
   private static SpriteTypes spriteTypes = SpriteTypes.getInstance();
   public static MapRenderer mapRenderer;
   /**
    * True when the first byte of switch.bin is anything but 57. Only then do the new-game and
    * continue entries consult isEmulator. It stays false if the resource cannot be read.
    */
   private static boolean protectionEnabled = false;
   private static String[] helps;
   private static String[] aboutLines;
   private static String helpAboutPath = "/bin/help_about.bin";
   private static Image coverImage;
   private static Image logo1;
   private static Image logo2;
   private static Image logo3;
   private static boolean qqPromptVisible;
   public static String[] mainMenuItems;
   private static String[] pauseMenuItems;
   /**
    * Cursor shared by the main menu, the pause menu and state 26. setState zeroes it only on
    * entering states 2 and 26, so the pause menu opens on whatever index was left over.
    */
   private static int menuIndex;
   /**
    * While this or newGameConfirm is set, moveMenuCursor ignores the arrows on the main menu, and
    * only the confirm and cancel masks are read.
    */
   private static boolean noSaveMessage;
   private static String noSaveText;
   private static boolean newGameConfirm;
   private static String overwriteWarningText;
   /**
    * When true, the new-game entry does nothing beyond its selectPack call.
    */
   public static boolean newGameLocked;
   /**
    * Real loading progress, advanced by loadStep and zeroed by setState(3).
    */
   private static int loadProgress;
   /**
    * Progress shown on screen. It rises by one per frame and caps at 100, so the loading screen
    * lasts at least 100 frames even when loadStep finishes sooner.
    */
   private static int displayedProgress;
   /**
    * Camera-move speed in 8.8 fixed point, where the low 8 bits are fractions of a pixel, so 1280
    * means 5 pixels per frame. Set it, along with targetX and targetY, before entering state 17,
    * because setup reads it there.
    */
   public static int moveSpeed;
   /**
    * stepX and stepY are the per-frame move, and cameraX and cameraY the moving screen centre. All
    * are in 8.8 fixed point, like targetX and targetY. stepsLeft counts the frames still to move.
    */
   private static int stepX;
   private static int stepY;
   public static int targetX;
   public static int targetY;
   private static int cameraX;
   private static int cameraY;
   private static int stepsLeft;
   /**
    * Selects what updateLoading builds once loading ends: 0 is a fresh game, 1 the stored save,
    * and 2 a transition from enterLevel that restores savedStates.
    */
   private static byte loadMode;
   /**
    * Wrapped lines of the help or about text. The help screen shows four per page, and pageIndex
    * chooses the page.
    */
   private static String[] textLines;
   private static int pageCount;
   private static int pageIndex;
   private static int visibleSelection;
   private static String[] visibleItems;
   /**
    * Dialog inputs that callers set before setState(15). dialogType picks the window layout and
    * behaviour (type 2 advances by itself). dialogActorId is the speaker, portraitSide and
    * portraitFrame place the portrait (a frame of -1 means none), and dialogTextId selects the
    * text and its signs.
    */
   public static short dialogType;
   public static short dialogActorId;
   public static short portraitSide;
   public static short portraitFrame;
   public static short dialogTextId;
   private static Actor dialogActor;
   private static String dialogText;
   private static short[] dialogSigns;
   /**
    * textColor is the colour a page starts with. lastColor records the colour in force after the
    * last drawn character, so the next page can continue in it.
    */
   private static int textColor;
   private static int lastColor;
   /**
    * Character range of the page on screen. Setup sets the whole text, the drawing routine cuts
    * textEnd where the page overflows, and confirm moves textStart to that cut.
    */
   private static int textStart;
   private static int textEnd;
   /**
    * Window rectangles holding x, y, width and height at indexes 1 to 4, mirroring the windows
    * opened through ScreenEffects.
    */
   private static int[] dialogBox;
   private static int[] choiceBox;
   private static int autoAdvanceTimer;
   private static int choiceIndex;
   private static String[] choiceOptions;
   private static String choiceText;
   /**
    * Index into the SpriteTypes choice tables. Callers set it before setState(18), and
    * updateChoice stores the chosen option in SpriteTypes.choiceResults at this index.
    */
   public static byte choiceId;
   private static short[] choiceSigns;
   /**
    * visibleChoices rows are shown at once, starting at option choiceScroll, out of choiceCount
    * options.
    */
   private static byte visibleChoices;
   private static byte choiceCount;
   private static byte choiceScroll;
   private static PositionedSprite portrait;
   private static Image pauseImage;
   private static short smsPanelX;
   private static short smsPanelY;
   /**
    * Raw code of the key last pressed, cleared on release. State 24 passes it to SmsPackManager
    * each frame.
    */
   public static int lastKeyCode;
   /**
    * Loop flag for run(). Once it is false, the thread leaves its loop and destroys the MIDlet.
    */
   public static boolean running;
   private static int[] animationIds;
   /**
    * Level loaded before the current one, or -1 when there is none. loadStep frees that level's
    * animations.
    */
   private static int previousLevel;
   public static int level;
   /**
    * Doubly linked lists over the 80 actor slots. nextActor and prevActor hold slot indexes or -1,
    * firstActive heads the active list and firstFree the free list. resetWorld, activateActor and
    * deactivateActor keep each slot on exactly one of the two lists.
    */
   public static int[] nextActor;
   private static int[] prevActor;
   public static int firstActive;
   private static int firstFree;
   /**
    * Per-frame draw order built by paintActors; it links visible slots by ascending drawLayer.
    */
   private static int[] drawOrderNext;
   /**
    * Slot to visit next in walks that may unlink the current actor. updateActors,
    * updateActorActivation and paintActors share it, so starting one of these walks from inside
    * another overwrites the cursor.
    */
   public static int currentActor;
   /**
    * Indexed by actor id: the slot holding the active actor, or -1 when the actor is inactive.
    * releaseLevel sets the array to null.
    */
   public static short[] actorSlots;
   /**
    * Indexed by actor id: the map-cell bitmask of the actor's stored bounds, cached by resetWorld
    * through cellMask.
    */
   public static long[] actorCellMasks;
   public static Actor[] actors;
   /**
    * Type used by the next activateActor call with a negative id. activateActor resets it to -1
    * after using a non-negative pending type.
    */
   private static int pendingActorType;
   /**
    * Makes mapRenderer.updateView redraw the whole view. resetWorld sets it, and it is cleared
    * after the next view update.
    */
   private static boolean fullMapRefresh;
   /**
    * Running script index, or -1. scriptStep stays -1 until updateScript attaches the script's
    * actors on its first call, and then counts steps. scriptTick is scaled so that one step is
    * three ticks, which is what slow motion relies on.
    */
   public static int scriptIndex;
   public static int scriptStep;
   public static int scriptTick;
   public static int scriptActor;
   /**
    * Actor whose slot 16399 value picks how updateScript moves the camera and whether updateGame
    * allows the script to be skipped.
    */
   public static Actor scriptTarget;
   /**
    * Spawn data saved by enterLevel and applied by updateLoading in load mode 2. spawnToScript
    * sends play to state 16 instead of state 4 after loading.
    */
   private static int spawnX;
   private static int spawnY;
   private static int spawnDirection;
   private static boolean spawnToScript;
   /**
    * Per-level snapshots of actor fields and tiles, keyed by the decimal string of an int built in
    * putSavedState. resetGameWorld clears it.
    */
   public static Hashtable savedStates;
   private static Image[] hudIcons;
   public static Image[] borderImages;
   public static Image[] digitImages;
   /**
    * Remaining countdown in milliseconds, shown while timerActive is set. paintHud subtracts 70
    * per drawn frame unless timerPaused is set, and dropping below zero leads to state 23.
    */
   public static long timeLimit;
   public static boolean timerActive;
   public static boolean timerPaused;
   private static Image upgradeImage;
   private static int upgradeIndex;
   /**
    * Progress toward the next gain for each of the four upgradeable stats; it is back below 100
    * after each update.
    */
   public static int[] upgradeProgress;
   private static int blinkTick;
   public static boolean paused;
   private static boolean exiting;
   /**
    * Hold value stored in most introScript rows.
    */
   private static int frameDelay;
   private static int[] columnX;
   private static int[] poseOffsets;
   private static int[] jumpOffsets;
   /**
    * Intro frames, one per row: three (code, offset) pairs for the three columns of columnX, then
    * a hold time, and some rows carry an eighth value. Code -1 hides the column, 3 and 4 place it
    * at the first or last column's x, and 5 selects one of the jumpOffsets poses.
    */
   private static int[][] introScript;
   private static int splashTicks;

   static {
      // Runs at class initialisation, before the first instance exists. Besides setting defaults,
      // it allocates the 80-slot actor tables and calls MapRenderer.createBuffer.
      qqPromptVisible = false;
      // Entries 2 and 3 are empty strings. moveMenuCursor skips them in state 2, so the cursor
      // does not rest there.
      mainMenuItems = new String[]{"Ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c ch\u01a1i", "", "", "Tr\u1ee3 gi\u00fap",
            "Gi\u1edbi thi\u1ec7u", "Quay l\u1ea1i"};
      pauseMenuItems = new String[]{"Ti\u1ebfp t\u1ee5c ch\u01a1i", "Tr\u1ee3 gi\u00fap", "V\u1ec1 menu ch\u00ednh"};
      noSaveText = "Kh\u00f4ng c\u00f3 d\u1eef li\u1ec7u l\u01b0u tr\u1eef";
      overwriteWarningText = "Ch\u01a1i m\u1edbi s\u1ebd x\u00f3a d\u1eef li\u1ec7u ch\u01a1i l\u1ea7n tr\u01b0\u1edbc!";
      newGameLocked = false;
      moveSpeed = 1280;
      pageIndex = 0;
      visibleSelection = 0;
      pauseImage = null;
      smsPanelX = 110;
      smsPanelY = 130;
      running = true;
      previousLevel = -1;
      level = 0;
      // The pool size of 80 must match resetWorld, which links slots 0 to 79 and ends the chain
      // with nextActor[79] = -1.
      actors = new Actor[80];
      nextActor = new int[80];
      prevActor = new int[80];
      drawOrderNext = new int[80];
      MapRenderer.createBuffer();
      pendingActorType = -1;
      fullMapRefresh = true;
      savedStates = new Hashtable();
      timeLimit = 0L;
      timerActive = false;
      timerPaused = false;
      upgradeProgress = new int[4];
      paused = false;
      frameDelay = 40;
      // x centres of the three intro columns.
      columnX = new int[]{35, 88, 140};
      poseOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
      jumpOffsets = new int[]{18, 15, -2, 0};
      introScript = new int[][]{{2, poseOffsets[6], 0, poseOffsets[6], 1, poseOffsets[6], 500}, {2, poseOffsets[2], 0, poseOffsets[2], 1, poseOffsets[2], frameDelay},
            {2, poseOffsets[1], 0, poseOffsets[1], 1, poseOffsets[1], frameDelay}, {2, poseOffsets[0], 0, poseOffsets[0], 1, poseOffsets[0], frameDelay, 2},
            {-1, jumpOffsets[0], -1, jumpOffsets[0], -1, jumpOffsets[0], frameDelay}, {-1, jumpOffsets[0], 5, jumpOffsets[0], -1, jumpOffsets[0], frameDelay},
            {-1, jumpOffsets[0], 5, jumpOffsets[1], -1, jumpOffsets[0], frameDelay}, {-1, jumpOffsets[0], 5, jumpOffsets[2], -1, jumpOffsets[0], frameDelay},
            {-1, jumpOffsets[0], 5, jumpOffsets[3], -1, jumpOffsets[0], frameDelay}, {-1, jumpOffsets[0], 5, jumpOffsets[0], -1, jumpOffsets[0], frameDelay},
            {-1, jumpOffsets[0], 5, jumpOffsets[1], 5, jumpOffsets[0], frameDelay, 1}, {-1, jumpOffsets[0], 5, jumpOffsets[2], 5, jumpOffsets[1], frameDelay},
            {5, jumpOffsets[0], 5, jumpOffsets[3], 5, jumpOffsets[2], frameDelay}, {5, jumpOffsets[1], 5, jumpOffsets[0], 5, jumpOffsets[3], frameDelay},
            {5, jumpOffsets[2], 5, jumpOffsets[1], 5, jumpOffsets[0], frameDelay}, {5, jumpOffsets[3], 5, jumpOffsets[2], 5, jumpOffsets[1], frameDelay},
            {5, jumpOffsets[0], 5, jumpOffsets[3], 5, jumpOffsets[2], frameDelay}, {5, jumpOffsets[1], 5, jumpOffsets[0], 5, jumpOffsets[3], frameDelay},
            {5, jumpOffsets[2], 2, poseOffsets[0], 5, jumpOffsets[0], frameDelay}, {5, jumpOffsets[3], 2, poseOffsets[1], 5, jumpOffsets[1], frameDelay},
            {5, jumpOffsets[0], 2, poseOffsets[2], 5, jumpOffsets[2], frameDelay}, {5, jumpOffsets[1], 2, poseOffsets[3], 5, jumpOffsets[3], frameDelay},
            {5, jumpOffsets[2], 2, poseOffsets[4], 5, jumpOffsets[0], frameDelay}, {5, jumpOffsets[3], 2, poseOffsets[5], 5, jumpOffsets[1], frameDelay},
            {3, poseOffsets[0], 2, poseOffsets[6], 5, jumpOffsets[2], frameDelay}, {3, poseOffsets[1], 2, poseOffsets[6], 5, jumpOffsets[3], frameDelay},
            {3, poseOffsets[2], 2, poseOffsets[6], 5, jumpOffsets[0], frameDelay}, {3, poseOffsets[3], 2, poseOffsets[6], 5, jumpOffsets[1], frameDelay},
            {3, poseOffsets[4], 2, poseOffsets[6], 5, jumpOffsets[2], frameDelay}, {3, poseOffsets[5], 2, poseOffsets[6], 5, jumpOffsets[3], frameDelay},
            {4, poseOffsets[0], 2, poseOffsets[6], 3, poseOffsets[6], frameDelay}, {4, poseOffsets[1], 2, poseOffsets[6], 3, poseOffsets[6], frameDelay},
            {4, poseOffsets[2], 2, poseOffsets[6], 3, poseOffsets[6], frameDelay}, {4, poseOffsets[6], 2, poseOffsets[6], 3, poseOffsets[6], 1000}};
      splashTicks = 0;
   }

   // Detects desktop applet viewers and emulators
   private static boolean isEmulator() {
      // Returns true if either of two classes can be loaded, or if the runtime reports one exact
      // total-memory figure. Both class names are built from byte arrays. Class.forName either
      // returns a class or throws, so reaching detected = true means the class exists. Each later
      // check runs only while nothing has matched yet.
      boolean detected = false;

      try {
         if(Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112,
               108, 101, 116})) != null) {
            detected = true;
         }
      } catch (ClassNotFoundException e) {
      }

      try {
         if(!detected && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
               97, 116, 111, 114})) != null) {
            detected = true;
         }
      } catch (ClassNotFoundException e) {
      }

      if(!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
         detected = true;
      }

      return detected;
   }

   private void loadHelpAbout() {
      // The resource holds an int count followed by that many UTF strings for help, then the same
      // layout for the about text. A read error is printed and swallowed, leaving the arrays
      // filled as far as they got. States 9 and 10 wrap only element 0 of each array.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(helpAboutPath));

      try {
         int helpCount;
         helps = new String[helpCount = stream.readInt()];
         System.out.println(new StringBuffer("helps len =").append(helpCount).toString());

         for(int index = 0; index < helpCount; ++index) {
            helps[index] = stream.readUTF();
            System.out.println(new StringBuffer("helps[").append(index).append("]=").append(helps[index]).toString());
         }

         int aboutCount;
         aboutLines = new String[aboutCount = stream.readInt()];
         System.out.println(new StringBuffer("strAbout len =").append(aboutCount).toString());

         for(int index = 0; index < aboutCount; ++index) {
            aboutLines[index] = stream.readUTF();
            System.out.println(new StringBuffer("strAbout[").append(index).append("]=").append(aboutLines[index]).toString());
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public GameCanvas() {
      // Startup order matters here. Actor data loads before setState(0), which loads the logos,
      // and the item, script and text tables follow. The render thread starts before the HUD
      // images load; the logo state, the first one painted, uses none of them.
      this.setFullScreenMode(true);
      SpriteTypes.loadActorData();
      setState(0);
      ItemTable.init();
      SpriteTypes.loadScriptData();
      SpriteTypes.loadTextData();

      try {
         // Any first byte other than 57 enables the emulator check. A missing or unreadable file
         // leaves the check off.
         protectionEnabled = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin")).readByte() != 57;
      } catch (Exception e) {
      }

      // Constructed for its side effects; the instance is not kept.
      new SmsPackManager();
      this.loadHelpAbout();
      (new Thread(this)).start();
      if(hudIcons == null) {
         hudIcons = new Image[6];
      }

      // Only slots 1 and 2 of hudIcons are loaded here.
      if(hudIcons[1] == null) {
         hudIcons[1] = Collision.loadImage("money");
      }

      if(hudIcons[2] == null) {
         hudIcons[2] = Collision.loadImage("hp");
      }

      if(borderImages == null) {
         borderImages = new Image[4];
      }

      if(borderImages[0] == null) {
         borderImages[0] = Collision.loadImage("border");
         int width = borderImages[0].getWidth();
         int height = borderImages[0].getHeight();
         // The other three corners are transformed copies of the top-left piece: Sprite transform
         // 6 rotates it 270 degrees for bottom-left, 5 rotates it 90 degrees for top-right, and 7
         // mirrors it and rotates it 90 degrees for bottom-right, matching the order
         // paintMoreGames draws them in.
         borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
         borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
         borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
      }

      if(digitImages == null) {
         digitImages = new Image[2];
      }

      if(digitImages[0] == null) {
         digitImages[0] = Collision.loadImage("num1");
      }

      if(digitImages[1] == null) {
         digitImages[1] = Collision.loadImage("num2");
      }

   }

   /**
    * Switches screens in two passes: it first releases what the departing state held, then
    * prepares newState, with tick zeroed before either pass. Calling it with the current state
    * still runs both passes, which reloads images and reopens windows.
    */
   public static final void setState(int newState) {
      previousState = state;
      tick = 0;
      // release what the state being left used
      switch(previousState) {
      case 0:
         coverImage = null;
         logo1 = null;
         logo2 = null;
         logo3 = null;
         break;
      case 2:
         coverImage = null;
         newGameConfirm = false;
         break;
      case 3:
         ScreenEffects.clear();
         break;
      case 10:
         textLines = null;
         break;
      case 15:
         if(dialogActor != null) {
            dialogActor = null;
         }

         dialogText = null;
         dialogSigns = null;
         dialogBox = null;
         if(portrait != null) {
            // The portrait is released on leaving a dialog, because dialog setup creates a sprite
            // only when portrait is null.
            portrait.release();
            portrait = null;
         }
         break;
      case 16:
         ItemTable.active = false;
         Input.clear();
         break;
      case 18:
         Input.clear();
         ScreenEffects.closeWindow(ScreenEffects.activeWindow);
         ScreenEffects.closeWindow(ScreenEffects.focusWindow);
         break;
      case 20:
         System.gc();
         break;
      case 24:
         coverImage = null;
         SmsPackManager.scrollPos = 0;
         break;
      case 30:
         upgradeImage = null;
         break;
      default:
         break;
      }

      state = newState;
      // prepare the state being entered
      switch(newState) {
      case 0:
         logo1 = Collision.loadImage("logo_1");
         logo2 = Collision.loadImage("logo_2");
         logo3 = Collision.loadImage("logo_3");
         return;
      case 2:
         menuIndex = 0;
         coverImage = Collision.loadImage("fengmian");
         newGameConfirm = false;
         return;
      case 3:
         // Entering loading clears the player's pause flag and zeroes both progress counters
         // before the worker thread starts, so updateLoading never sees values left from the
         // previous load.
         Player.isPaused = false;
         loadProgress = 0;
         displayedProgress = 0;
         (new LoadingThread()).start();
         return;
      case 4:
         // Points Animation at the shared module table before the game screen draws.
         Animation.modules = SpriteTypes.modules;
         return;
      case 7:
         return;
      case 8:
         return;
      case 9:
         // Help text wraps at 98 px, shown four lines per page; the about text wraps at 118 px.
         textLines = Collision.wrapText(helps[0], Fonts.normal, 98);
         pageIndex = 0;
         return;
      case 10:
         textLines = Collision.wrapText(aboutLines[0], Fonts.normal, 118);
         return;
      case 15: {
         dialogActor = ItemTable.dialogActor(dialogActorId);
         dialogText = ItemTable.dialogTexts[dialogTextId];
         dialogSigns = ItemTable.dialogSigns[dialogTextId];
         short frame;
         // A portraitFrame of -1 means no portrait. Side 1 moves the portrait from x 30 to x 88.
         if((frame = portraitFrame) != -1) {
            short animation = SpriteTypes.portraitAnimation;
            int portraitX = 30;
            if(portraitSide == 1) {
               portraitX = 88;
            }

            if(portrait == null) {
               portrait = new PositionedSprite(SpriteTypes.animations[animation], portraitX, 114, frame);
            }
         }

         textStart = 0;
         textEnd = dialogText.length();
         // Each dialog starts in white (0xFFFFFF) on its first page.
         textColor = 16777215;
         // Types 0, 2 and 3 use a bottom window at y 106, and type 1 a narrower window higher up
         // at y 60. dialogBox mirrors the chosen rectangle for drawDialogText.
         switch(dialogType) {
         case 0:
         case 2:
         case 3:
            ScreenEffects.activeWindow = ScreenEffects.openWindow(10, 106, 108, 40, 6, ScreenEffects.windowStyle, 3);
            dialogBox = new int[]{0, 10, 106, 108, 40};
            return;
         case 1:
            ScreenEffects.activeWindow = ScreenEffects.openWindow(20, 60, 88, 40, 6, ScreenEffects.windowStyle, 3);
            dialogBox = new int[]{0, 20, 60, 88, 40};
            return;
         default:
            return;
         }
      }
      case 17: {
         // Camera.x and Camera.y are the top-left corner. Adding half of the 128x160 screen gives
         // the centre, which is then shifted into 8.8 fixed point to match targetX and targetY.
         cameraX = Camera.x + 64 << 8;
         cameraY = Camera.y + 80 << 8;
         // stepX and stepY split moveSpeed along the angle to the target. Example: a target 100 px
         // away at speed 1280 takes 100 / 5 = 20 frames, after which updateCameraMove hands
         // control to state 16.
         int angle = Collision.angle(targetX - cameraX, targetY - cameraY);
         stepX = Collision.cosScale(moveSpeed, angle);
         stepY = Collision.sinScale(moveSpeed, angle);
         // A non-positive moveSpeed is replaced by 1280 before it divides the distance. The step
         // vector above has already been computed from the old value.
         if(moveSpeed <= 0) {
            moveSpeed = 1280;
         }

         stepsLeft = Collision.distance(Math.abs(cameraX - targetX) >> 8, Math.abs(cameraY - targetY) >> 8) / (moveSpeed >> 8);
         return;
      }
      case 18: {
         choiceText = SpriteTypes.choiceTexts[choiceId];
         choiceSigns = SpriteTypes.choiceSigns[choiceId];
         choiceOptions = SpriteTypes.choiceOptions[choiceId];
         textStart = 0;
         textEnd = choiceText.length();
         // Three or more options show three rows at once; fewer show two.
         if(choiceOptions.length >= 3) {
            setChoiceWindow((byte)3, (byte)choiceOptions.length);
         } else {
            setChoiceWindow((byte)2, (byte)choiceOptions.length);
         }

         ScreenEffects.activeWindow = ScreenEffects.openWindow(10, 110, 108, 40, 6, ScreenEffects.windowStyle, 3);
         dialogBox = new int[]{0, 10, 110, 108, 40};
         // The option box is sized for three lines plus 8 px of padding, at least 32 px, and
         // centred on y 80; with a 12 px font it is 44 px tall at y 58. It reads the static
         // graphics field, so at least one frame must already have been painted.
         int boxHeight = Math.max(graphics.getFont().getHeight() * 3 + 8, 32);
         int boxY = 80 - boxHeight / 2;
         ScreenEffects.focusWindow = ScreenEffects.openWindow(50, boxY, 28, boxHeight, 6, ScreenEffects.windowStyle, 3);
         choiceBox = new int[]{0, 50, boxY, 28, boxHeight};
         Input.clear();
         return;
      }
      case 20:
         return;
      case 21:
         return;
      case 26:
         // State 26 needs the corner images. They are rebuilt here if missing, using the same
         // transforms as the constructor.
         if(borderImages == null) {
            borderImages = new Image[4];
         }

         if(borderImages[0] == null) {
            borderImages[0] = Collision.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
         }

         menuIndex = 0;
         return;
      case 30:
         if(upgradeImage == null) {
            upgradeImage = Collision.loadImage("pro");
         }

         upgradeIndex = 0;
         return;
      default:
         break;
      }
   }

   private static void updateLogo() {
      // The logo state lasts 30 frames; paintLogo may add to tick to shorten it.
      if(++tick >= 30) {
         setState(2);
      }
   }

   private static void paintLogo(Graphics g) {
      fillScreen(g, 16777215);
      // Logos show in 10-frame slots: logo1 from tick 0, logo2 from 10 and logo3 from 20.
      if(tick >= 20 && logo3 != null) {
         g.drawImage(logo3, 64, 80, 3);
      } else if(tick >= 10 && logo2 != null) {
         g.drawImage(logo2, 64, 80, 3);
      } else if(tick >= 0 && logo1 != null) {
         g.drawImage(logo1, 64, 80, 3);
      }

      // skip the time of a logo that failed to load
      if(logo1 == null && tick >= 0) {
         tick += 10;
      }

      // Example: with logo2 missing, tick reaches 10 while logo1 is still drawn, 10 is added, and
      // logo3 shows on the next frame.
      if(logo2 == null && tick >= 10) {
         tick += 10;
      }

      if(logo3 == null && tick >= 20) {
         tick += 10;
      }
   }

   private static void updateMainMenu() {
      // While the prompt flag is set, only it reads keys. Mask 4096 closes the prompt and opens
      // SmsPackManager.supportNumber; mask 8192 just closes it.
      if(qqPromptVisible) {
         if(Input.isPressed(4096)) {
            qqPromptVisible = false;
            SmsPackManager.openUrl(SmsPackManager.supportNumber, false);
            return;
         }

         if(Input.isPressed(8192)) {
            qqPromptVisible = false;
         }
         return;
      }

      // The masks 20480 (16384 | 4096) and 40960 (32768 | 8192) are the confirm and cancel masks
      // used throughout this class. The cursor moves before the message checks, but moveMenuCursor
      // ignores the arrows while a message box is open.
      moveMenuCursor(mainMenuItems.length);
      int selected = menuIndex;
      if(noSaveMessage) {
         if(Input.isPressed(20480)) {
            noSaveMessage = false;
         }
         return;
      }

      if(newGameConfirm) {
         if(Input.isPressed(20480)) {
            // Confirming the overwrite zeroes tick, wipes flags, counters and saved level states,
            // and loads level 0 as a new game.
            tick = 0;
            resetGameWorld();
            newGameConfirm = false;
            loadMode = 0;
            changeLevel(0);
            return;
         }

         if(Input.isPressed(40960)) {
            newGameConfirm = false;
         }
         return;
      }

      if(Input.isPressed(20480)) {
         switch(selected) {
         case -1:
            setState(21);
            return;
         case 0:
            // selectPack runs on every new-game press, locked or not. The rest runs only while
            // newGameLocked is false, and an existing save first asks for confirmation.
            SmsPackManager.selectPack((byte)5, true);
            if(!newGameLocked) {
               if(protectionEnabled && isEmulator()) {
                  System.out.println("");
                  return;
               }

               if(SaveStore.hasSave()) {
                  newGameConfirm = true;
                  return;
               }

               resetGameWorld();
               tick = 0;
               loadMode = 0;
               changeLevel(0);
               return;
            }
            break;
         case 1:
            if(protectionEnabled && isEmulator()) {
               System.out.println("");
               return;
            }

            // A successful load reloads level, as it stands after SaveStore.load, with any
            // countdown cancelled. Otherwise the no-save message is shown.
            if(SaveStore.load("lianyu_GAME", 1)) {
               timeLimit = 0L;
               timerActive = false;
               loadMode = 1;
               changeLevel(level);
               return;
            }

            noSaveMessage = true;
            return;
         case 2:
            return;
         case 3:
            qqPromptVisible = true;
            SmsPackManager.openUrl(SmsPackManager.extraNumber, false);
            break;
         case 4:
            setState(9);
            return;
         case 5:
            setState(10);
            return;
         case 6:
            setState(8);
            return;
         default:
            break;
         }
      }
   }

   private static void paintMainMenu(Graphics g) {
      if(qqPromptVisible) {
         fillScreen(g, 0);
         Collision.drawOutlinedString(g, "B\u1ea1n x\u00e1c \u0111\u1ecbnh ph\u1ecfng v\u1ea5n?", 64, 80 - 2 * (Fonts.lineHeight + 2), 17,
               16777215, 10441728);
         Collision.drawOutlinedString(g, "QQ trong tr\u00f2 ch\u01a1i t\u00e2m ", 64, 80 - Fonts.lineHeight, 17, 16777215, 10441728);
         Collision.drawOutlinedString(g, "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i", 64, 82, 17, 16777215, 10441728);
         g.setColor(16777215);
         g.drawString("Ok", 3, 145, 36);
         g.drawString("Tr\u1edf v\u1ec1", 125, 145, 40);
         return;
      }

      g.drawImage(coverImage, 0, 0, 0);
      Collision.drawOutlinedString(g, mainMenuItems[menuIndex], 64, 125, 17, 15073327, 16776960);
      if(noSaveMessage) {
         Collision.drawMessageBox(g, noSaveText, "Ok", null, 16764023, 0);
      }

      if(newGameConfirm) {
         Collision.drawMessageBox(g, overwriteWarningText, "Ok", "H\u1ee7y", 16764023, 0);
      }
   }

   private static boolean moveMenuCursor(int count) {
      // Wrapping cursor: mask 5 moves up and mask 10 moves down, and on the main menu the loops
      // skip empty labels. Example: moving up from index 4 passes the empty entries 3 and 2 and
      // lands on 1. It returns true only for an upward move.
      if(!newGameConfirm && !noSaveMessage || state != 2) {
         if(Input.isPressed(5)) {
            menuIndex = menuIndex == 0 ? count - 1 : --menuIndex;
            if(state == 2) {
               // skip empty main menu entries
               while(mainMenuItems[menuIndex].equals("")) {
                  menuIndex = menuIndex == 0 ? count - 1 : --menuIndex;
               }
            }
            return true;
         }

         if(Input.isPressed(10)) {
            menuIndex = menuIndex == count - 1 ? 0 : ++menuIndex;
            if(state == 2) {
               while(mainMenuItems[menuIndex].equals("")) {
                  menuIndex = menuIndex == count - 1 ? 0 : ++menuIndex;
               }
            }
         }
         return false;
      }
      return false;
   }

   private static void updateExitConfirm() {
      // Leaving from the pause menu frees the level first. Setting exiting makes the next paint
      // destroy the MIDlet instead of drawing.
      if(Input.isPressed(20480)) {
         if(previousState == 7) {
            releaseLevel(true);
         }

         exiting = true;
         return;
      }

      if(Input.isPressed(40960)) {
         setState(previousState);
      }
   }

   private static void paintExitConfirm(Graphics g) {
      fillScreen(g, 0);
      Collision.drawOutlinedString(g, "B\u1ea1n c\u00f3 mu\u1ed1n tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i kh\u00f4ng?", 64, 80, 33,
            16764023, -1);
      drawTwoButtons(g, "Ok", "Tr\u1edf v\u1ec1");
   }

   private static void drawTwoButtons(Graphics g, String left, String right) {
      // The left label is anchored BOTTOM | LEFT at x 0 and the right one BOTTOM | RIGHT at x 128,
      // both at y 154.
      Collision.drawOutlinedString(g, left, 0, 154, 36, 16764023, 0);
      Collision.drawOutlinedString(g, right, 128, 154, 40, 16764023, 0);
   }

   private static void updateCameraMove() {
      // Moves the camera one step per frame for stepsLeft frames, then enters state 16, where
      // ItemTable.update runs. The fixed-point position drops to whole pixels only when it is
      // passed to Camera.moveTo.
      if(stepsLeft == 0) {
         setState(16);
         return;
      }

      stepsLeft--;
      cameraX += stepX;
      cameraY += stepY;
      Camera.moveTo(cameraX >> 8, cameraY >> 8);
      updateCamera();
   }

   private static void resetWorld() {
      // Rebuilds the pool with fresh shells in all 80 slots, the reused player in slot 0, and
      // every slot chained into the free list.
      for(int index = 0; index < actors.length; index++) {
         actors[index] = new Actor();
         if(actors[index].animation != null) {
            actors[index].animation.release();
            actors[index].animation = null;
         }
      }

      if(heroActor == null) {
         heroActor = new Player();
      }

      heroActor.animation = null;
      actors[0] = heroActor;
      // link all shells into the free list
      for(int index = 0; index < 80; index++) {
         nextActor[index] = (short)(index + 1);
         prevActor[index] = (short)(index - 1);
         actors[index].slot = -1;
      }

      // Closes both ends of the chain: slot 0 has no predecessor and slot 79 no successor. Nothing
      // is active yet.
      prevActor[0] = -1;
      nextActor[79] = -1;
      firstActive = -1;
      firstFree = 0;
      // actorSlots and actorCellMasks must already be sized for the loaded level, because this
      // loop only fills them. Every actor starts inactive, with its cell mask cached for
      // updateActorActivation.
      for(int actorId = 0; actorId < SpriteTypes.actorCount; actorId++) {
         actorSlots[actorId] = -1;
         readActorBounds(actorId, Actor.boundsBuffer);
         actorCellMasks[actorId] = cellMask(Actor.boundsBuffer);
      }

      ScreenEffects.clear();
      // Slot 0, which holds heroActor, heads the free list, so activating actor id 0 by force
      // places it in slot 0.
      activateActor(0, true);
      heroActor.reset();
      Actor.tempFlags = 0;
      // a boss fight left by death or the menu keeps neither its camera lock nor its bar
      Camera.active = false;
      Hud.setElement(0, 14);
      ItemTable.active = false;
      heroActor.updateCamera();
      Camera.update(false);
      ItemTable.actionTimer = 0;
      ItemTable.slideTimer = 0;
      fullMapRefresh = true;
      ScreenEffects.shakeStep = 0;
      ScreenEffects.shakeTicks = 0;
      Input.clear();
      // Draws the map around the new camera position in full, since fullMapRefresh was just set.
      // ForgeMenu receives the player reference last.
      mapRenderer.updateView(Camera.x, Camera.y, fullMapRefresh);
      System.gc();
      ForgeMenu.hero = heroActor;
   }

   private static void updateCongrats() {
      if(Input.isPressed(20480)) {
         setState(2);
      }
   }

   private static void paintCongrats(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      g.setColor(16777215);
      g.drawString("Ch\u00fac m\u1eebng th\u00f4ng quan", 64, 80, 33);
      g.drawString("Ok", 0, 150, 36);
   }

   private static void updateLoading() {
      // Finishes only when both counters reach 100, then builds the world according to loadMode.
      // Example: if loadStep reaches 100 within 40 frames, the screen still counts up for 100
      // frames.
      if(++displayedProgress > 100) {
         displayedProgress = 100;
      }

      if(displayedProgress >= 100 && loadProgress >= 100) {
         displayedProgress = 0;
         switch(loadMode) {
         case 0:
            // New game: fresh world and player stats, then an immediate save so that continue
            // finds this starting point.
            resetWorld();
            heroActor.resetState();
            setState(4);
            SaveStore.save("lianyu_GAME", 1);
            break;
         case 1:
            // Continue: the player is filled from SaveStore.data and the camera is moved onto it.
            resetWorld();
            heroActor.copyFrom(SaveStore.data);
            heroActor.updateCamera();
            Camera.update(false);
            setState(4);
            break;
         case 2: {
            // Level transition: the player is placed at the spawn point, and actors in view are
            // activated first. Only actors active after that pass get their saved values back
            // below.
            resetWorld();
            heroActor.setPosition(spawnX, spawnY);
            heroActor.setDirection(Actor.toDirection(spawnDirection));
            heroActor.transition(0, -1, true);
            updateActorActivation();
            int currentLevel = level;
            Enumeration keys = savedStates.keys();
            // restore the states saved for this level
            while(keys.hasMoreElements()) {
               String key;
               int packed;
               // Key layout from putSavedState: bits 24 to 29 hold the level, bits 30 and 31 the
               // kind, and the low 24 bits the id. Entries for other levels stay in the table.
               if(currentLevel != ((packed = Integer.parseInt(key = (String)keys.nextElement())) >> 24
                     & 0x3f)) {
                  continue;
               }

               int kind = packed >> 30 & 3;
               int id = packed & 0xffffff;
               short[] values = (short[])savedStates.get(key);
               switch(kind) {
               case 0:
                  if(actorSlots[id] >= 0) {
                     Actor actor;
                     byte[][] fields;
                     // Only actors that pass the same flag test enterLevel uses, and that have a
                     // field list, are restored.
                     if((actor = actors[actorSlots[id]]) != null && actor.hasFlag(-2147483628)
                           && (fields = actor.getSlotTypes()) != null) {
                        // Values are read in the same order that enterLevel wrote them: all
                        // property fields first, then the stat fields. Changing the field lists
                        // between save and restore shifts every later value.
                        int valueIndex = 0;
                        if(fields[0] != null) {
                           int length = fields[0].length;
                           for(int field = 0; field < length; field++) {
                              short value = values[valueIndex++];
                              Actor.writeSlotAt(actor.actorId, fields[0][field], value);
                              // Besides writing each value into the actor's slot, fields 2, 8, 9,
                              // 7 and 3 update the live actor: its flags, its position (shifted
                              // back into 8.8), its action and its state.
                              if(fields[0][field] == 2) {
                                 actor.flags = value;
                              } else if(fields[0][field] == 8) {
                                 actor.posX = value << 8;
                              } else if(fields[0][field] == 9) {
                                 actor.posY = value << 8;
                              } else if(fields[0][field] == 7) {
                                 actor.actionId = value;
                                 actor.setAction(actor.actionId);
                              } else if(fields[0][field] == 3) {
                                 actor.state = value;
                                 actor.setState(actor.state);
                              }
                           }
                        }

                        // Stats are skipped when the actor has the -2147483520 flag mask. Their
                        // values still sit in the array after the properties.
                        if(!actor.hasFlag(-2147483520) && fields[1] != null) {
                           int length = fields[1].length;
                           for(int field = 0; field < length; field++) {
                              actor.stats[fields[1][field]] = values[valueIndex++];
                           }
                        }
                     }
                     continue;
                  }
                  break;
               case 1:
                  // Tile entries: the upper and lower 12 bits of the id locate the cell, and
                  // values supply the first and last setTile arguments.
                  mapRenderer.map.setTile(values[0], id >> 12 & 0xfff, id & 0xfff, values[1]);
                  continue;
               default:
                  continue;
               }
            }

            heroActor.updateCamera();
            Camera.update(false);
            if(spawnToScript) {
               setState(16);
               break;
            }

            setState(4);
            break;
         }
         default:
            break;
         }

         // After every load, flags of type 2 are cleared and the game is saved. stats[0] is then
         // filled to stats[1], the pair paintActors draws as the red bar.
         for(int index = 0; index < ItemTable.flags.length; index++) {
            if(ItemTable.flagTypes[index] == 2) {
               ItemTable.flags[index] = 0;
            }
         }

         Input.clear();
         Camera.update(false);
         SaveStore.save("lianyu_GAME", 1);
         heroActor.stats[0] = heroActor.stats[1];
      }
   }

   private static void paintLoading(Graphics g) {
      fillScreen(g, 0);
      g.setColor(16777215);
      g.drawString(new StringBuffer().append(displayedProgress).append("%").toString(), 64, 130, 0);
   }

   private static void paintHelp(Graphics g) {
      fillScreen(g, 0);
      pageCount = (textLines.length - 1) / 4 + 1;
      if(pageIndex >= pageCount || pageIndex < 0) {
         pageIndex = (pageIndex + pageCount) % pageCount;
      }

      int firstLine = pageIndex << 2;
      for(int line = 0; line < 4 && firstLine + line < textLines.length; line++) {
         Collision.drawOutlinedString(g, textLines[firstLine + line], 64, 20 + (Fonts.lineHeight + 3) * line, 33, 16764023, -1);
      }

      if(pageIndex != 0) {
         Collision.drawOutlinedString(g, "<<", 49, 127, 17, 8421504, 16777215);
      }

      if(pageIndex != pageCount - 1) {
         Collision.drawOutlinedString(g, ">>", 79, 127, 17, 8421504, 16777215);
      }

      drawTwoButtons(g, "", Fonts.softKeyLabels[1]);
   }

   private static void paintAbout(Graphics g) {
      fillScreen(g, 0);
      if(textLines != null) {
         // The text starts at the bottom edge and rises 2 px per tick; state 10 adds 2 to tick
         // each frame, so it moves 4 px per frame. Example with 5 lines: tick resets at 130, once
         // the text is 100 px past the top.
         Collision.drawLines(textLines, 64, 160 - (tick << 1), 16764023, -1, 33);
      }

      if((tick << 1) - 160 >= textLines.length * 20) {
         tick = 0;
      }

      drawTwoButtons(g, "", Fonts.softKeyLabels[1]);
   }

   private static void paintPauseMenu(Graphics g) {
      paintActors(g);
      // Dims the world behind the menu.
      Collision.fillAlphaRect(g, 0, 0, 128, 160, 1614823488);
      for(int index = 0; index < pauseMenuItems.length; index++) {
         // Rows are spaced lineHeight + 5 apart and centred on the 160 px screen, and the selected
         // row is drawn again on top in green. Example: with lineHeight 12, three rows take 51 px
         // and start at y 54.
         Collision.drawOutlinedString(g, pauseMenuItems[index], 64, (160 - pauseMenuItems.length * (Fonts.lineHeight + 5)) / 2 + (Fonts.lineHeight + 5) * index, 17, 8421504, 16777215);
      }

      Collision.drawOutlinedString(g, pauseMenuItems[menuIndex], 64, (160 - pauseMenuItems.length * (Fonts.lineHeight + 5)) / 2 + (Fonts.lineHeight + 5) * menuIndex, 17, 65280, 16777215);
   }

   private static void paintMoreGames(Graphics g) {
      if(exiting) {
         return;
      }

      fillScreen(g, 0);
      int[] frameRect = {6, 15, 122, 83};
      Collision.fillAlphaRect(g, 4, 13, 120, 134, 1614823488);
      ScreenEffects.drawWindowBorder(g, 4, 13, 120, 134, 1614823488);
      // Each corner piece is centred on a frame corner and nudged 2 px outward.
      if(borderImages[0] != null) {
         int halfWidth = borderImages[0].getWidth() >> 1;
         int halfHeight = borderImages[0].getHeight() >> 1;
         g.drawImage(borderImages[0], 4 - halfWidth - 2, 13 - halfHeight - 2, 20);
         g.drawImage(borderImages[1], 4 - halfWidth - 2, 147 - halfHeight + 2, 20);
         g.drawImage(borderImages[2], 124 - halfWidth + 2, 13 - halfHeight - 2, 20);
         g.drawImage(borderImages[3], 124 - halfWidth + 2, 147 - halfHeight + 2, 20);
      }

      Collision.drawOutlinedString(g, "Ti\u1ebfp", 4, 150, 36, -1, 1044480);
      if(previousState == 8) {
         Collision.drawOutlinedString(g, "Quay l\u1ea1i", 124, 150, 40, -1, 1044480);
      } else {
         Collision.drawOutlinedString(g, "Tr\u1edf v\u1ec1", 124, 150, 40, -1, 1044480);
      }

      g.setColor(16777215);
      g.drawLine(frameRect[0], frameRect[1], frameRect[2], frameRect[1]);
      g.drawLine(frameRect[0], frameRect[1], frameRect[0], frameRect[3]);
      g.drawLine(frameRect[0], frameRect[3], frameRect[2], frameRect[3]);
      g.drawLine(frameRect[2], frameRect[1], frameRect[2], frameRect[3]);
      int[] listArea = {9, 13, 110, 70, 48};
      Object[] entries = null;
      g.setClip(listArea[0], listArea[1], listArea[2], listArea[3]);
      g.setFont(Fonts.normal);
      // entries hold title and link pairs
      String[] titles = new String[entries.length / 2];
      for(int index = 0; index < titles.length; index++) {
         ((Object[])titles)[index] = entries[index << 1];
      }

      int firstIndex = menuIndex / 2;
      String[] shown;
      if(titles.length < 3) {
         shown = titles;
      } else {
         int remaining;
         if((remaining = titles.length - firstIndex) < 3) {
            if(remaining == 2) {
               visibleSelection = 1;
            } else {
               visibleSelection = 2;
            }

            shown = new String[3];
            for(int row = 0; row < 3; row++) {
               shown[row] = titles[titles.length - 3 + row];
            }
         } else {
            visibleSelection = 0;
            shown = new String[3];
            for(int row = 0; row < 3; row++) {
               shown[row] = titles[firstIndex + row];
            }
         }
      }

      visibleItems = shown;
      if(shown.length < 3) {
         for(int row = 0; row < visibleItems.length; row++) {
            if(row == menuIndex / 2) {
               Rect rect = new Rect(listArea[0] + 15, listArea[1] + row * 20 + 10, listArea[2] - 30, 20);
               WidgetRenderer.drawMarquee(g, visibleItems[row], rect, 65280, -1, row);
            } else {
               Rect rect = new Rect(listArea[0] + 15, listArea[1] + row * 20 + 10, listArea[2] - 30, 20);
               WidgetRenderer.drawMarquee(g, visibleItems[row], rect, 16776960, -1, row);
            }
         }

         WidgetRenderer.setMarqueeKey(menuIndex / 2);
      } else {
         for(int row = 0; row < visibleItems.length; row++) {
            if(row == visibleSelection) {
               Rect rect = new Rect(listArea[0] + 15, listArea[1] + row * 20 + 10, listArea[2] - 30, 20);
               WidgetRenderer.drawMarquee(g, visibleItems[row], rect, 65280, -1, row);
            } else {
               Rect rect = new Rect(listArea[0] + 15, listArea[1] + row * 20 + 10, listArea[2] - 30, 20);
               WidgetRenderer.drawMarquee(g, visibleItems[row], rect, 16776960, -1, row);
            }
         }

         WidgetRenderer.setMarqueeKey(visibleSelection);
      }

      g.setClip(0, 0, 128, 160);
      int[] marqueeArea = {47, 9, 85, 120, 50, 70};
      Object[] descriptions = null;
      StringBuffer buffer = new StringBuffer();
      for(int index = 0; index < descriptions.length; index++) {
         buffer.append((String)descriptions[index]);
      }

      g.setColor(16776960);
      if(--tick < -marqueeArea[5]) {
         tick = marqueeArea[0];
      }

      drawWrappedText(g, buffer.toString(), tick, marqueeArea, 20);
   }

   // Draws text wrapped inside area[1..4]; '|' forces a line break. Returns the y below the last line.
   private static int drawWrappedText(Graphics g, String text, int offset, int[] area, int anchor) {
      // Accumulates character widths from lineStart. A line is emitted at '|', at the last
      // character, or when the width passes maxWidth; a space past spaceLimit (maxWidth minus the
      // width of a sample word) also breaks, so that no word starts too close to the edge. On an
      // overflow, index steps back so the overflowing character begins the next line. offset
      // shifts every line vertically, and the clip is set to the area before each line.
      String line = null;
      int width = 0;
      int x = area[1];
      int y = area[2];
      int maxWidth = area[3];
      int lastY = 0;
      int lineStart = 0;
      int spaceLimit = maxWidth - g.getFont().stringWidth("nhung");
      for(int index = 0; index < text.length(); index++) {
         char ch = text.charAt(index);
         width += g.getFont().charWidth(ch);
         if(text.charAt(index) == '|') {
            line = text.substring(lineStart, index - 1 + 1);
            lineStart = index + 1;
            width = 0;
         } else if(width <= maxWidth && (ch != ' ' || width <= spaceLimit)) {
            if(index == text.length() - 1) {
               line = text.substring(lineStart, index + 1);
               width = 0;
            }
         } else {
            index--;
            line = text.substring(lineStart, index + 1);
            width = 0;
            lineStart = index + 1;
         }

         if(line != null) {
            g.setClip(area[1], area[2], area[3], area[4]);
            g.drawString(line, x, y + offset, 20);
            lastY = y += g.getFont().getHeight() + 2;
            line = null;
         }
      }

      return lastY;
   }

   private static void updateGame() {
      // Mask 8192 opens the pause menu, but the rest of this frame's update still runs.
      if(Input.isPressed(8192)) {
         setState(7);
      }

      boolean scriptRunning = scriptIndex >= 0;
      updateCamera();
      // skip the running script to its end
      if(scriptTarget != null && scriptTarget.getSlotValue(16399) == 0 && scriptRunning && Input.isPressed(4096)) {
         // Skipping drives updateCamera, and through it updateScript, until the script ends within
         // this one frame. It is allowed only when the target's slot 16399 reads 0.
         while(scriptIndex >= 0 && scriptStep >= 0) {
            updateCamera();
         }
      }

      // When Player.jumpRequested is set, level 0 frees the level and shows state 23, while later
      // levels go to state 21 instead.
      if(Player.jumpRequested) {
         if(level > 0) {
            setState(21);
            return;
         }

         releaseLevel(true);
         setState(23);
         Input.clear();
      }
   }

   private static void paintGame(Graphics g) {
      // Game screen: the HUD, plus a menu label and the player's stats[19] in the bottom corners.
      paintHud(g);
      g.setColor(16711680);
      g.drawString("Menu", 126, 158, 40);
      g.drawString(new StringBuffer("C\u1ea5p ").append(heroActor.stats[19]).toString(), 2, 158, 36);
   }

   private static void paintHud(Graphics g) {
      fillScreen(g, 0);
      // Draw order is map and actors, then effects, then the countdown, with windows on top.
      ScreenEffects.updateShake();
      paintActors(g);
      ScreenEffects.render(g);
      if(timerActive) {
         g.setClip(0, 0, 128, 160);
         g.setColor(16711680);
         // Example: 3,725,000 ms is 3725 s, shown as 1 hour, 2 minutes and 5 seconds; the hour and
         // minute parts are left out when they are zero. The countdown drops 70 ms per painted
         // frame rather than following the clock, so its real speed depends on the frame rate.
         long remaining = timeLimit;
         String text = "";
         long seconds;
         if((seconds = remaining / 1000L) / 3600L > 0L) {
            text = new StringBuffer().append(text).append(seconds / 3600L).append(" gi\u1edd").toString();
            seconds %= 3600L;
         }

         if(seconds / 60L > 0L) {
            text = new StringBuffer().append(text).append(seconds / 60L).append(" ph\u00fat").toString();
            seconds %= 60L;
         }

         g.drawString(new StringBuffer().append(text).append(seconds).append(" gi\u00e2y").toString(), 50, 50, 0);
         if(!timerPaused) {
            timeLimit -= 70L;
         }

         if(timeLimit < 0L) {
            timerActive = false;
            setState(23);
         }
      }

      ScreenEffects.renderWindows(g);
   }

   private static void updateWorld() {
      // State 19's frame step: actor activation and updates, one script step, then the map view.
      updateActorActivation();
      updateScript();
      mapRenderer.updateView(Camera.x, Camera.y, fullMapRefresh);
      fullMapRefresh = false;
   }

   private static void setChoiceWindow(byte visible, byte count) {
      // Puts the selection and scroll back at the top for a new choice.
      visibleChoices = visible;
      choiceCount = count;
      choiceIndex = 0;
      choiceScroll = 0;
   }

   private static void updateChoice() {
      // Reads no keys until the windows have finished opening. Mask 1 moves up and mask 2 down, on
      // press or hold, and each move clears Input.
      updateActors();
      if(!ScreenEffects.windowsSettled) {
         return;
      }

      if(!Input.isPressed(1) && !Input.isHeld(1)) {
         if(Input.isPressed(2) || Input.isHeld(2)) {
            // Moving down scrolls once the index passes the window. Example with 5 options and 3
            // rows: indexes 0 to 2 keep scroll 0, 3 and 4 give scroll 1 and 2, and one more press
            // wraps to 0 with scroll 0.
            if(++choiceIndex >= visibleChoices && choiceIndex <= choiceCount && choiceScroll + visibleChoices < choiceCount) {
               choiceScroll++;
            }

            if(choiceIndex == choiceOptions.length) {
               choiceIndex = 0;
               choiceScroll = 0;
            }

            Input.clear();
         }
      } else {
         // Scrolling up starts once the index moves above the window.
         if(--choiceIndex < choiceScroll) {
            choiceScroll--;
         }

         // Moving up from 0 wraps to the last option and scrolls so it sits in the bottom row; 5
         // options and 3 rows give scroll 2.
         if(choiceIndex == -1) {
            choiceIndex = choiceOptions.length - 1;
            choiceScroll = (byte)(choiceCount - visibleChoices);
         }

         Input.clear();
      }

      // Mask 8 pages through the question text; after the last page it starts again from the
      // beginning.
      if(Input.isPressed(8)) {
         if(textEnd == choiceText.length()) {
            textStart = 0;
            textEnd = choiceText.length();
         } else {
            textStart = textEnd;
            textEnd = choiceText.length();
         }

         Input.clear();
      }

      // Mask 16384 confirms: the choice is stored under choiceId and control goes to state 16.
      if(Input.isPressed(16384)) {
         SpriteTypes.choiceResults[choiceId] = choiceIndex;
         setState(16);
         Input.clear();
      }
   }

   private static void paintChoice(Graphics g) {
      paintHud(g);
      if(ScreenEffects.windowsSettled) {
         String text = choiceText;
         short[] signs = choiceSigns;
         int[] box = dialogBox;
         int x = box[1];
         int y = box[2] + 3;
         int lines = 0;
         g.setColor(textColor);
         g.setFont(Fonts.normal);
         // Characters are drawn one at a time from textStart, applying sign codes at their
         // positions: 0 breaks the line, 2 switches colour and font by style, and 3 returns to
         // style 0. Only the first sign whose position matches is applied to each character.
         for(int index = textStart; index < textEnd; index++) {
            boolean newLine = false;
            int signOffset = 0;
            int sign = 0;
            // signs are (position, kind, argument) triples
            while(sign < signs.length / 3) {
               if(index != signs[signOffset]) {
                  signOffset += 3;
                  sign++;
                  continue;
               }

               switch(signs[signOffset + 1]) {
               case 0:
                  newLine = true;
                  break;
               case 1:
                  break;
               case 2: {
                  short style = signs[signOffset + 2];
                  g.setColor(colorForSign(style));
                  g.setFont(fontForSign(style));
                  break;
               }
               case 3:
                  g.setColor(colorForSign(0));
                  g.setFont(fontForSign(0));
                  break;
               default:
                  System.out.println(new StringBuffer("matchDialogSign():no match the dialog text sign = ")
                        .append(signs[sign + 1]).toString());
                  break;
               }
               break;
            }

            char ch = text.charAt(index);
            // A fourth line break ends the page. textEnd is cut at this character, which also ends
            // the loop, and the next page begins here.
            if(newLine || x + g.getFont().charWidth(ch) > box[1] + box[3]) {
               lines++;
               x = box[1];
               y += Fonts.lineHeight;
               if(lines >= 4) {
                  textEnd = index;
                  continue;
               }
            }

            // Four copies offset by 1 px in cyan (0x00FFFF) form an outline, then the character is
            // drawn in its own colour.
            lastColor = g.getColor();
            g.setColor(65535);
            g.drawChar(ch, x + 1, y, 20);
            g.drawChar(ch, x - 1, y, 20);
            g.drawChar(ch, x, y + 1, 20);
            g.drawChar(ch, x, y - 1, 20);
            g.setColor(lastColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            // Reaching the last character marks the text as fully shown, which is what the paging
            // key tests.
            if(index == text.length() - 1) {
               textEnd = text.length();
            }
         }

         drawChoiceOptions(g, choiceBox, 65535, 11010048);
      }
   }

   private static void drawChoiceOptions(Graphics g, int[] box, int color, int outlineColor) {
      // Draws options choiceScroll to choiceScroll + visibleChoices - 1, one line apart, with the
      // selected option in colour 126.
      int x = box[1];
      int y = box[2] + 3;
      int width = box[3];
      int lineHeight = Fonts.lineHeight;
      for(int option = choiceScroll; option < visibleChoices + choiceScroll; option++) {
         if(choiceIndex == option) {
            Collision.drawOutlinedStringIn(g, choiceOptions[option], x, y + lineHeight * (option - choiceScroll), width, Fonts.lineHeight, 126, 11010048);
         } else {
            Collision.drawOutlinedStringIn(g, choiceOptions[option], x, y + lineHeight * (option - choiceScroll), width, Fonts.lineHeight, 65535, 11010048);
         }
      }
   }

   public static final void updateActors() {
      // The successor is read into currentActor before updating, so a current actor that unlinks
      // itself during updateAnim does not break the walk.
      for(int index = firstActive; index >= 0; index = currentActor) {
         currentActor = nextActor[index];
         actors[index].updateAnim();
      }
   }

   private static void updateDialog() {
      updateActors();
      if(!ScreenEffects.windowsSettled) {
         return;
      }

      switch(dialogType) {
      case 2:
         // auto-advancing dialog
         if(Input.isPressed(16384)) {
            autoAdvanceTimer = 0;
            break;
         }

         // A type 2 dialog advances by itself: after 18 frames without a press it sets bit 16384
         // in Input.keys, the bit the confirm check below reads. At 80 ms per frame that is about
         // 1.4 s per page, and a real press restarts the count.
         if(++autoAdvanceTimer > 18) {
            autoAdvanceTimer = 0;
            Input.keys |= 0x4000;
         }
         break;
      default:
         break;
      }

      // Confirm closes the dialog once the page reaches the end of the text, restoring the window
      // and returning to state 16. Otherwise the next page starts where this one was cut, in the
      // colour the last page ended with.
      if(Input.isPressed(16384)) {
         if(textEnd == dialogText.length()) {
            ScreenEffects.restoreWindow(ScreenEffects.activeWindow);
            setState(16);
         } else {
            textStart = textEnd;
            textEnd = dialogText.length();
            textColor = lastColor;
         }

         Input.clear();
      }
   }

   private static void paintDialog(Graphics g) {
      paintHud(g);
      // The portrait and text wait until the windows are settled. Types 0 and 3 draw the portrait,
      // with direction -1 when it sits on side 1; type 1 draws text only, and type 2 draws nothing
      // beyond the HUD.
      switch(dialogType) {
      case 0:
      case 3:
         if(portraitSide == 0) {
            if(ScreenEffects.windowsSettled) {
               paintPortrait(g, portrait);
               drawDialogText(g, 2, -1, dialogBox, 8421504);
               return;
            }
            break;
         }

         if(ScreenEffects.windowsSettled) {
            if(portrait != null) {
               portrait.direction = -1;
            }
            paintPortrait(g, portrait);
            drawDialogText(g, 2, -1, dialogBox, 8421504);
            return;
         }
         break;
      case 1:
         if(ScreenEffects.windowsSettled) {
            drawDialogText(g, 2, -1, dialogBox, 8421504);
         }
         break;
      case 2:
         return;
      default:
         break;
      }
   }

   private static void drawDialogText(Graphics g, int maxLines, int background, int[] box, int outlineColor) {
      // Works like the choice text drawer, but with a two-line page and a 4 px inset. Every sign
      // matching a position is applied, and sign 1 sets the speaker's bubble to its argument minus
      // 1. A space whose end would pass spaceLimit (the right edge minus a sample word) wraps
      // early, and a wrapped space takes no room.
      int x = box[1] + 4;
      int y = box[2] + 4;
      int lines = 0;
      int right;
      int spaceLimit = (right = box[1] + box[3]) - g.getFont().stringWidth("nhung");
      g.setColor(textColor);
      g.setFont(Fonts.normal);
      for(int index = textStart; index < textEnd; index++) {
         boolean newLine = false;
         int signOffset = 0;
         for(int sign = 0; sign < dialogSigns.length / 3; sign++) {
            if(index == dialogSigns[signOffset]) {
               switch(dialogSigns[signOffset + 1]) {
               case 0:
                  newLine = true;
                  break;
               case 1:
                  if(dialogActor != null) {
                     dialogActor.setBubble(dialogSigns[signOffset + 2] - 1);
                  }
                  break;
               case 2: {
                  short style = dialogSigns[signOffset + 2];
                  g.setColor(colorForSign(style));
                  g.setFont(fontForSign(style));
                  break;
               }
               case 3:
                  g.setColor(colorForSign(0));
                  g.setFont(fontForSign(0));
                  break;
               default:
                  System.out.println(new StringBuffer("matchDialogSign():no match the dialog text sign = ")
                        .append(dialogSigns[sign + 1]).toString());
                  break;
               }
            }

            signOffset += 3;
         }

         char ch = dialogText.charAt(index);
         int charWidth = g.getFont().charWidth(ch);
         int nextX = x + charWidth;
         if(newLine || nextX > right || ch == ' ' && nextX > spaceLimit) {
            lines++;
            x = box[1] + 4;
            nextX = x + charWidth;
            // a space that wraps takes no room on the new line
            if(ch == ' ') {
               nextX -= charWidth;
            }

            y += Fonts.lineHeight;
            // The first line of a page counts as 0, so the second break cuts the page after two
            // lines.
            if(lines >= 2) {
               textEnd = index;
               continue;
            }
         }

         lastColor = g.getColor();
         g.setColor(8421504);
         g.drawChar(ch, x + 1, y, 20);
         g.drawChar(ch, x - 1, y, 20);
         g.drawChar(ch, x, y + 1, 20);
         g.drawChar(ch, x, y - 1, 20);
         g.setColor(lastColor);
         g.drawChar(ch, x, y, 20);
         x = nextX;
         if(index == dialogText.length() - 1) {
            textEnd = dialogText.length();
         }
      }

      // Saved so updateDialog can start the next page in this colour.
      lastColor = g.getColor();
   }

   public static final Font fontForSign(int style) {
      // textStyles rows are {colour index, font kind}: kind 1 is bold, 2 is large, and anything
      // else is normal.
      switch(SpriteTypes.textStyles[style][1]) {
      case 0:
         return Fonts.normal;
      case 1:
         return Fonts.bold;
      case 2:
         return Fonts.large;
      default:
         return Fonts.normal;
      }
   }

   public static final int colorForSign(int style) {
      short colorIndex;
      // Colour index 0 means white (0xFFFFFF); other indexes look up Fonts.colors.
      switch(colorIndex = SpriteTypes.textStyles[style][0]) {
      case 0:
         return 16777215;
      default:
         return Fonts.colors[colorIndex];
      }
   }

   public static final int anchorForSign(int index) {
      // Index 0 gives 20, which is Graphics.TOP | Graphics.LEFT; other indexes come from
      // Fonts.anchors.
      switch(index) {
      case 0:
         return 20;
      default:
         return Fonts.anchors[index];
      }
   }

   public static final boolean paintPortraitAnimated(Graphics g, PositionedSprite sprite) {
      // Advances the sprite one frame, draws it, and returns whether flag 4 is set afterwards; a
      // null sprite returns false.
      if(sprite == null) {
         return false;
      }

      sprite.update();
      sprite.drawWithOffset(g, null);
      if(sprite.hasFlag(4)) {
         return true;
      }
      return false;
   }

   public static final void paintPortrait(Graphics g, PositionedSprite sprite) {
      // Sets the module table before the null check, so it is current even without a portrait. The
      // sprite is drawn before it advances, the reverse of paintPortraitAnimated.
      Animation.modules = SpriteTypes.modules;
      if(sprite == null) {
         return;
      }

      sprite.draw(g);
      sprite.update();
   }

   public final void paint(Graphics g) {
      // exiting cuts all drawing short, and the MIDlet is destroyed from inside paint.
      if(exiting) {
         CMIDlet.instance.destroyApp(true);
         return;
      }

      // SmsPackManager sets paused while its slot-5 panel (state 24) is up. Keys there go to the
      // panel, not Input, so the overlay waits until the panel has left state 24.
      if(paused && state != 24) {
         if(pauseImage == null) {
            pauseImage = Collision.loadImage("pause");
         }

         g.setColor(38, 35, 37);
         g.fillRect(0, 0, 128, 160);
         g.drawImage(pauseImage, 64, 80, 3);
         g.setColor(16777215);
         g.drawString("Tr\u1edf v\u1ec1", 128, 160, 40);
         if(Input.isPressed(40960)) {
            paused = false;
         }
         return;
      }

      // graphics and directGraphics are refreshed every frame, so static helpers and setState(18)
      // use the current context.
      g.setFont(Fonts.normal);
      graphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      // Each case runs its update, then paints only if the state is unchanged. After a switch
      // nothing is painted this frame, and the new state starts on the next one.
      switch(state) {
      case 0:
         updateLogo();
         if(state == 0) {
            paintLogo(g);
            return;
         }
         break;
      case 2:
         updateMainMenu();
         if(state == 2) {
            paintMainMenu(g);
            return;
         }
         break;
      case 3:
         updateLoading();
         if(state == 3) {
            paintLoading(g);
            return;
         }
         break;
      case 4:
         updateGame();
         if(state == 4) {
            paintGame(g);
            return;
         }
         break;
      case 6:
         updateCongrats();
         if(state == 6) {
            paintCongrats(g);
            return;
         }
         break;
      case 7: {
         // Pause menu: entry 0 resumes, 1 opens help, which returns here, and 2 asks before going
         // to the main menu; cancel also resumes.
         moveMenuCursor(pauseMenuItems.length);
         if(Input.isPressed(20480)) {
            switch(menuIndex) {
            case -1:
               setState(21);
               break;
            case 0:
               setState(4);
               break;
            case 1:
               setState(9);
               break;
            case 2:
               setState(29);
               break;
            default:
               break;
            }
         } else if(Input.isPressed(40960)) {
            setState(4);
         }

         if(state == 7) {
            paintPauseMenu(g);
            return;
         }
         break;
      }
      case 8:
         updateExitConfirm();
         if(state == 8) {
            paintExitConfirm(g);
            return;
         }
         break;
      case 9:
         if(Input.isPressed(40960) || Input.isPressed(20480)) {
            setState(previousState);
         }

         // Mask 8 turns the help page forward and mask 4 back, within the page count paintHelp
         // computed on the previous frame.
         if(Input.isPressed(8)) {
            if(pageIndex < pageCount - 1) {
               pageIndex++;
            }
         } else if(Input.isPressed(4) && pageIndex > 0) {
            pageIndex--;
         }

         if(state == 9) {
            paintHelp(g);
            return;
         }
         break;
      case 10:
         tick += 2;
         if(Input.isPressed(40960) || Input.isPressed(20480)) {
            setState(previousState);
         }

         if(state == 10) {
            paintAbout(g);
            return;
         }
         break;
      case 11: {
         g.setColor(0);
         g.fillRect(0, 0, 128, 160);
         g.drawImage(null, 128 - ((Image)null).getWidth() >> 1, 80 - ((Image)null).getHeight() >> 1,
               20);
         if(++splashTicks >= 20) {
            setState(12);
         }
         return;
      }
      case 12:
         setState(13);
         return;
      case 13: {
         g.setColor(0);
         g.fillRect(0, 0, 128, 160);
         g.drawImage(null, 0, 0, 0);
         for(int column = 0; column < 3; column++) {
            if(introScript[pageIndex][column << 1] != -1) {
               int columnPos = columnX[column];
               if(introScript[pageIndex][column << 1] == 3) {
                  columnPos = columnX[0];
               } else if(introScript[pageIndex][column << 1] == 4) {
                  columnPos = columnX[2];
               }

               if(introScript[pageIndex][column << 1] == 5) {
                  int[] shift = {0, -1, -1};
                  if(introScript[pageIndex][(column << 1) + 1] == jumpOffsets[0]) {
                     g.drawImage(null, columnPos + shift[column], 73, 17);
                  } else if(introScript[pageIndex][(column << 1) + 1] == jumpOffsets[1]) {
                     g.drawImage(null, columnPos, 100, 3);
                  } else if(introScript[pageIndex][(column << 1) + 1] == jumpOffsets[2]) {
                     g.drawImage(null, columnPos + shift[column], 72, 17);
                  }
               } else {
                  g.drawImage(null, columnPos, introScript[pageIndex][(column << 1) + 1] + 100, 3);
               }
            }
         }

         if(++pageIndex >= introScript.length) {
            for(int index = 0; index < ((Object[])null).length; index++) {
               ((Object[])null)[index] = null;
            }

            setState(2);
         }
         return;
      }
      case 15:
         updateDialog();
         if(state == 15) {
            paintDialog(g);
            return;
         }
         break;
      case 16:
         ItemTable.update();
         if(state == 16) {
            paintHud(g);
            return;
         }
         break;
      case 17:
         updateCameraMove();
         if(state == 17) {
            paintHud(g);
            return;
         }
         break;
      case 18:
         updateChoice();
         if(state == 18) {
            paintChoice(g);
            return;
         }
         break;
      case 19:
         updateWorld();
         if(state == 19) {
            paintHud(g);
         }
         break;
      case 20:
         ForgeMenu.update();
         if(state == 20) {
            ForgeMenu.paint(g);
            return;
         }
         break;
      case 21:
         if(Input.isPressed(20480)) {
            SmsPackManager.selectPack((byte)1, false);
         } else if(Input.isPressed(40960)) {
            setState(2);
         }

         if(state == 21) {
            fillScreen(g, 0);
            Collision.drawOutlinedString(g, "B\u1ea1n \u0111\u00e3 t\u1eed vong", 64, 77, 33, 16764023, -1);
            Collision.drawOutlinedString(g, "B\u1ea1n c\u00f3 mu\u1ed1n h\u1ed3i sinh kh\u00f4ng?", 64, 83 + Fonts.lineHeight, 33, 16764023,
                  -1);
            drawTwoButtons(g, "Ok", "Tr\u1edf v\u1ec1");
            return;
         }
         break;
      case 22:
         setState(2);
         return;
      case 23:
         Camera.shaking = false;
         // Any key returns to the main menu; camera shaking is switched off first.
         if(Input.anyKeyPressed()) {
            setState(2);
         }

         if(state == 23) {
            fillScreen(g, 0);
            Collision.drawOutlinedString(g, "B\u1ea1n \u0111\u00e3 t\u1eed vong", 64, 80, 33, 16777215, 8421504);
            Collision.drawOutlinedString(g, "Nh\u1ea5n n\u00fat b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 64, 130, 33,
                  16777215, 8421504);
            return;
         }
         break;
      case 24:
         // The SMS panel receives the raw key code each frame, and keyPressed routes keys straight
         // to it in this state as well. The world is drawn behind the panel unless
         // SmsPackManager.currentSlot is 5.
         SmsPackManager.onKey(lastKeyCode);
         if(state == 24) {
            if(state != 2 && 5 != SmsPackManager.currentSlot) {
               paintActors(g);
            }

            SmsPackManager.paint(g, smsPanelX, smsPanelY);
            return;
         }
         break;
      case 26:
         if(Input.isPressed(20480)) {
            exiting = true;

            try {
               if(menuIndex % 2 == 0) {
                  CMIDlet.instance.platformRequest(null);
               }
            } catch (ConnectionNotFoundException e) {
            }
         }

         if(Input.isPressed(40960)) {
            if(previousState == 8) {
               CMIDlet.instance.destroyApp(true);
            } else {
               setState(2);
            }
         }

         if(Input.isPressed(1)) {
            menuIndex = menuIndex - 2 <= 0 ? 0 : menuIndex - 2;
         }

         if(Input.isPressed(2)) {
            menuIndex = menuIndex + 2 >= ((Object[])null).length ? ((Object[])null).length - 2 : menuIndex + 2;
         }

         if(state == 26) {
            paintMoreGames(g);
            return;
         }
         break;
      case 29:
         // Confirm frees the level and goes to the main menu; cancel returns to the state this
         // prompt came from.
         if(Input.isPressed(20480)) {
            releaseLevel(true);
            setState(2);
         } else if(Input.isPressed(40960)) {
            setState(previousState);
         }

         if(state == 29) {
            fillScreen(g, 0);
            Collision.drawOutlinedString(g, "B\u1ea1n c\u00f3 mu\u1ed1n v\u1ec1 menu ch\u00ednh kh\u00f4ng?", 64, 80, 33,
                  16764023, -1);
            drawTwoButtons(g, "Ok", "Tr\u1edf v\u1ec1");
            return;
         }
         break;
      case 30:
         // Mask 4096 or 8192 leaves the screen, and masks 1 and 2 move between the four bars.
         if(Input.isPressed(4096) || Input.isPressed(8192)) {
            setState(previousState);
         }

         if(Input.isPressed(1) && upgradeIndex > 0) {
            upgradeIndex--;
         } else if(Input.isPressed(2) && upgradeIndex < 3) {
            upgradeIndex++;
         }

         // each step costs 4 points; 100 progress raises the stat
         if(heroActor.stats[14] >= 4 && (Input.isHeld(16384) || Input.isHeld(128))) {
            // Each held frame adds 5 progress, so a gain takes 20 frames and 80 points. Bars 0 and
            // 1 add 20 to stats[1] and stats[3]; bars 2 and 3 add 1 to stats[4] and stats[5].
            // Example: progress 95 with 10 points becomes 0 progress with 6 points, and the stat
            // rises.
            switch(upgradeIndex) {
            case 0:
               upgradeProgress[0] += 5;
               heroActor.stats[14] -= 4;
               if(upgradeProgress[0] >= 100) {
                  upgradeProgress[0] -= 100;
                  heroActor.stats[1] += 20;
               }
               break;
            case 1:
               upgradeProgress[1] += 5;
               heroActor.stats[14] -= 4;
               if(upgradeProgress[1] >= 100) {
                  upgradeProgress[1] -= 100;
                  heroActor.stats[3] += 20;
               }
               break;
            case 2:
               upgradeProgress[2] += 5;
               heroActor.stats[14] -= 4;
               if(upgradeProgress[2] >= 100) {
                  upgradeProgress[2] -= 100;
                  heroActor.stats[4]++;
               }
               break;
            case 3:
               upgradeProgress[3] += 5;
               heroActor.stats[14] -= 4;
               if(upgradeProgress[3] >= 100) {
                  upgradeProgress[3] -= 100;
                  heroActor.stats[5]++;
               }
               break;
            default:
               break;
            }
         }

         if(state == 30) {
            paintUpgrade(g);
            return;
         }
         break;
      default:
         break;
      }
   }

   public final void keyPressed(int keyCode) {
      // In state 24 keys bypass Input and lastKeyCode. Otherwise the mapped mask is ORed into
      // Input.keys and the result is passed to Input.setKeys.
      if(state == 24) {
         SmsPackManager.onKey(keyCode);
         return;
      }

      int mask = Input.mapKey(keyCode);
      lastKeyCode = keyCode;
      Input.setKeys(Input.keys |= mask);
   }

   public final void keyReleased(int keyCode) {
      // Clears only the released key's bits, so other held keys stay down.
      int mask = Input.mapKey(keyCode);
      lastKeyCode = 0;
      Input.setKeys(Input.keys &= ~mask);
   }

   public final void run() {
      // Each frame lasts at least 80 ms: Input is sampled, then repaint and serviceRepaints run
      // paint to completion before this thread yields away the rest of the frame. A frame that
      // takes longer than 80 ms delays the next one rather than skipping it.
      while(running) {
         long frameEnd = System.currentTimeMillis() + 80L;
         System.currentTimeMillis();
         Input.update();
         this.repaint();
         this.serviceRepaints();

         while(frameEnd > System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      if(!running) {
         CMIDlet.instance.destroyApp(true);
      }

   }

   public static final void fillScreen(Graphics g, int color) {
      // Also resets the clip to the full 128x160 screen, undoing clips left by earlier drawing.
      g.setColor(color);
      g.setClip(0, 0, 128, 160);
      g.fillRect(0, 0, 128, 160);
   }

   /**
    * Drops level data, the script tables and the forge panel. With releaseAnimations false,
    * animations and modules stay for loadStep, which frees only the old level's animations.
    */
   public static final void releaseLevel(boolean releaseAnimations) {
      // actorSlots and actorCellMasks become null, so resetWorld and actor activation need a level
      // loaded before they run again. Any running script is cleared as well.
      SpriteTypes.actorData = null;
      SpriteTypes.actorOffsets = null;
      actorSlots = null;
      actorCellMasks = null;
      if(mapRenderer != null) {
         mapRenderer.map.release(releaseAnimations);
      }

      if(releaseAnimations) {
         for(int index = 0; index < SpriteTypes.animationCount; ++index) {
            if(SpriteTypes.animations[index] != null) {
               SpriteTypes.animations[index].release();
               SpriteTypes.animations[index] = null;
               System.out.println(new StringBuffer("DEBUG >>\u3000realse animation[").append(index).append("].")
                     .toString());
            }
         }

         for(int index = 0; index < SpriteTypes.modules.length; ++index) {
            if(SpriteTypes.modules[index] != null) {
               SpriteTypes.modules[index].release();
               SpriteTypes.modules[index] = null;
            }
         }

         TileMap.tileSets = null;
      }

      SpriteTypes.scriptLengths = null;
      SpriteTypes.scriptActorCounts = null;
      SpriteTypes.scriptActors = null;
      SpriteTypes.scriptData = null;
      scriptIndex = -1;
      scriptStep = -1;
      scriptActor = -1;
      ItemTable.triggerStates = null;
      ItemTable.eventTable = null;
      ItemTable.dialogTexts = null;
      if(ForgeMenu.iconSprite != null) {
         ForgeMenu.iconSprite.release();
         ForgeMenu.iconSprite = null;
      }

      System.gc();
   }

   public static final void setPendingActorType(int actorId) {
      // Reads the template id at offset 0 of the actor's data record and stores that template's
      // type.
      pendingActorType = SpriteTypes.actorTypes[actorId < 0 ? -1 : SpriteTypes.actorData[0 + SpriteTypes.actorOffsets[actorId]]];
   }

   /**
    * Takes the head of the free list and may replace the shell with a subclass chosen from the
    * actor's type. If init accepts it, the slot moves to the head of the active list. Negative
    * actorId means a free actor with no template; its type comes from pendingActorType, which
    * setPendingActorType sets.
    */
   public static final Actor activateActor(int actorId, boolean force) {
      Log.check(firstFree >= 0, "No available actor shells!");
      Log.check(actorId < 0 || actorSlots[actorId] < 0,
            new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString());
      short slot = (short)firstFree;
      createShell: {
         if(actorId >= 0 || force) {
            int type;
            if(actorId >= 0) {
               // Offset 2 of the record holds flags. Bit value 2 skips choosing a new shell unless
               // the call is forced; load still decides whether activation succeeds.
               if((SpriteTypes.actorData[2 + SpriteTypes.actorOffsets[actorId]] & 2) != 0 && !force) {
                  break createShell;
               }

               short templateId = SpriteTypes.actorData[0 + SpriteTypes.actorOffsets[actorId]];
               type = SpriteTypes.actorTypes[templateId];
            } else {
               type = pendingActorType;
            }

            // Types 3, 4, 18, 19, 23, 36, 40, 48 and 50 to 55, and 200, get an EnemyAi shell;
            // types 7 to 11 get an EnemyActor; type 2 gets a plain Actor. Any other type gets a
            // new Actor unless the slot holds heroActor.
            if(type >= 0) {
               switch(type) {
               case 2:
                  actors[slot] = new Actor();
                  break;
               case 3:
               case 4:
               case 18:
               case 19:
               case 23:
               case 36:
               case 40:
               case 48:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
               case 200:
                  actors[slot] = new EnemyAi();
                  break;
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
                  actors[slot] = new EnemyActor();
                  break;
               default:
                  if(actors[slot] != heroActor) {
                     actors[slot] = new Actor();
                  }
                  break;
               }

               actors[slot].slot = -1;
               if(pendingActorType >= 0) {
                  pendingActorType = -1;
               }
            }
         }
      }

      if(slot < 0) {
         return null;
      }

      // If load refuses, the slot stays at the head of the free list, although its shell may
      // already have been replaced.
      if(actors[slot].load(slot, actorId, force)) {
         if(actorId >= 0) {
            actorSlots[actorId] = slot;
         }

         // move the shell from the free list to the head of the active list
         if((firstFree = nextActor[slot]) >= 0) {
            prevActor[firstFree] = -1;
         }

         // Example: with free list 3 -> 4 and active list 7, activating into slot 3 leaves free
         // list 4 and active list 3 -> 7.
         nextActor[slot] = firstActive;
         if(firstActive >= 0) {
            prevActor[firstActive] = slot;
         }

         firstActive = slot;
         Log.onActorActivated();
         return actors[slot];
      }
      return null;
   }

   public static final Actor deactivateActor(int slot) {
      // If release() returns false, the actor stays active and null is returned. Otherwise the
      // slot is unlinked in constant time using prevActor and pushed onto the head of the free
      // list, so the next activation reuses it first.
      int actorId;
      Log.check((actorId = actors[slot].actorId) < 0 || actorSlots[actorId] >= 0,
            new StringBuffer("actor ").append(actorId).append(" has not been activated yet.").toString());
      if(actors[slot].release()) {
         if(actorId >= 0) {
            actorSlots[actorId] = -1;
         }

         // unlink from the active list and push onto the free list
         if(prevActor[slot] >= 0) {
            nextActor[prevActor[slot]] = nextActor[slot];
         } else {
            firstActive = nextActor[slot];
         }

         if(nextActor[slot] >= 0) {
            prevActor[nextActor[slot]] = prevActor[slot];
         }

         prevActor[slot] = -1;
         nextActor[slot] = firstFree;
         if(firstFree >= 0) {
            prevActor[firstFree] = (short)slot;
         }

         firstFree = (short)slot;
         Log.activeActors--;
         return actors[slot];
      }
      return null;
   }

   public static final Actor getActor(int actorId) {
      // An inactive actor is first activated by force and reset.
      if(actorSlots[actorId] < 0) {
         activateActor(actorId, true).reset();
      }

      return actors[actorSlots[actorId]];
   }

   private static void paintActors(Graphics g) {
      mapRenderer.paint(g, Camera.x, Camera.y);
      // Insertion sort into drawOrderNext: each visible actor with a non-negative drawLayer and
      // the flag mask goes in front of the first entry with an equal or higher layer. Lower layers
      // therefore draw first, and within one layer, actors nearer the head of the active list draw
      // later.
      int head = -1;
      // build a list of visible actors sorted by layer
      for(int index = firstActive; index >= 0; index = nextActor[index]) {
         int layer;
         if((layer = actors[index].drawLayer) >= 0 && actors[index].hasFlag(-2147483640)) {
            int next = head;
            int previous = -1;
            for(; next >= 0 && actors[next].drawLayer < layer; next = drawOrderNext[next]) {
               previous = next;
            }

            if(previous < 0) {
               head = index;
            } else {
               drawOrderNext[previous] = index;
            }

            drawOrderNext[index] = next;
         }
      }

      currentActor = head;
      while(currentActor >= 0) {
         actors[currentActor].draw(g);
         currentActor = drawOrderNext[currentActor];
      }

      // The HP bar is 75 px wide at y 8 and filled by stats[0] / stats[1]. Example: 50 of 200
      // gives 75 * 50 / 200 = 18 px. The thin green bar below it uses stats[35] / stats[15].
      g.setColor(255, 72, 0);
      g.fillRect(38, 8, 75 * heroActor.stats[0] / heroActor.stats[1], 6);
      g.setColor(0, 252, 255);
      g.drawRect(38, 8, 75, 6);
      g.setColor(23, 206, 88);
      g.fillRect(38, 22, 75 * heroActor.stats[35] / heroActor.stats[15], 3);
      Hud.paint(g);
   }

   private static void updateCamera() {
      // Updates actors first, then either runs a script step or updates the camera, then refreshes
      // the map view. State 17 passes false, after updateCameraMove has just set the position.
      updateActorActivation();
      if(scriptIndex >= 0) {
         updateScript();
      } else if(state == 17) {
         Camera.update(false);
      } else {
         Camera.update(true);
      }

      mapRenderer.updateView(Camera.x, Camera.y, fullMapRefresh);
      fullMapRefresh = false;
   }

   private static void updateActorActivation() {
      // Walks actor ids from last to first. An actor should be active if its record has flag bit
      // 4, or if its cached cell mask meets the camera's and its bounds overlap the camera. The
      // cell test is a cheap filter and the overlap test decides. Activation here is not forced.
      long visibleMask = cellMask(Camera.bounds);
      for(int actorId = SpriteTypes.actorCount - 1; actorId >= 0; actorId--) {
         short flags;
         boolean alwaysActive = ((flags = SpriteTypes.actorData[2 + SpriteTypes.actorOffsets[actorId]]) & 4) == 4;
         boolean inVisibleCells = (actorCellMasks[actorId] & visibleMask) != 0L;
         boolean overlaps = Collision.overlaps(Camera.bounds, readActorBounds(actorId, Actor.boundsBuffer));
         boolean shouldBeActive;
         boolean shouldBeInactive = !(shouldBeActive = alwaysActive || inVisibleCells && overlaps);
         short slot = actorSlots[actorId];
         if(shouldBeActive) {
            Actor actor;
            if(slot < 0 && (actor = activateActor(actorId, false)) != null) {
               try {
                  actor.reset();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } else if(shouldBeInactive) {
            Actor actor;
            if(slot >= 0 && (actor = deactivateActor(slot)) != null) {
               actor.unlink();
            }

            // On leaving the view, a record whose flags contain both 0x40 and 0x02 gets slot 2
            // rewritten without 0x02, the value activateActor checks before a non-forced
            // activation.
            if((flags & 0x42) == 66) {
               Actor.writeSlotAt(actorId, (short)2, flags & ~2);
            }
         }
      }

      // Second pass over active actors. Script members play their script; otherwise the slide
      // timer, the action timer, or the normal animation and AI update is applied, in that order
      // of preference. Some branches return early, leaving the rest of the list un-updated this
      // frame, and in state 17 the player skips AI.
      boolean scripting = scriptStep >= 0 && scriptIndex >= 0;
      for(int index = firstActive; index >= 0; index = currentActor) {
         currentActor = nextActor[index];
         Actor actor = actors[index];
         if(scripting && actor.scriptMember >= 0) {
            actor.updateAnim();
            actor.playScript();
         } else if(ItemTable.slideTimer > 0 && actor.active && state != 19) {
            actor.updateAnim();
            actor.updateMotion();
            if(!ItemTable.updateSlideTimer() && ItemTable.currentEvent != null && ItemTable.currentEvent.blocking) {
               setState(16);
               return;
            }
         } else if(ItemTable.actionTimer > 0 && actor.pendingAction && state != 19) {
            actor.updateTimers();
            if(!ItemTable.updateActionTimer() && ItemTable.currentEvent != null && ItemTable.currentEvent.blocking) {
               setState(16);
               return;
            }
         } else {
            actor.updateAnim();
            if(state == 17) {
               if(actor != heroActor) {
                  actor.updateAi();
                  actor.decayPause();
               }
            } else {
               if((ItemTable.actionTimer > 0 || ItemTable.slideTimer > 0) && actor == heroActor) {
                  return;
               }

               actor.updateAi();
               actor.decayPause();
               if(state == 16) {
                  return;
               }

               // Camera.focus, when set, takes camera tracking over from the player. This branch
               // runs per actor visited, so it can run several times in one frame.
               if(Camera.focus != null) {
                  Camera.focus.updateCamera();
               } else if(heroActor == actor) {
                  heroActor.updateCamera();
               }
            }
         }
      }
   }

   // One bit per map cell (256 px) that the bounds touch
   private static long cellMask(short[] bounds) {
      // Bounds are {left, top, right, bottom}, clamped to the map, and the bit for a cell is row *
      // columns + column. Example: a 1024x512 map has 4x2 cells, and bounds at x 300-600, y
      // 100-200 cover columns 1 and 2 of row 0, giving mask 6. Java wraps shift counts past 63, so
      // cells beyond the 64th share bits with earlier ones, and only the overlap test tells them
      // apart.
      long mask = 0L;
      int maxColumn = mapRenderer.map.pixelWidth - 1 >> 8;
      int maxRow = mapRenderer.map.pixelHeight - 1 >> 8;
      int right;
      if((right = bounds[2] >> 8) > maxColumn) {
         right = maxColumn;
      }

      int bottom;
      if((bottom = bounds[3] >> 8) > maxRow) {
         bottom = maxRow;
      }

      int top;
      if((top = bounds[1] >> 8) < 0) {
         top = 0;
      }

      int left;
      if((left = bounds[0] >> 8) < 0) {
         left = 0;
      }

      int columns = maxColumn + 1;
      long rowBit = 1L << top * columns;
      for(; top <= bottom; top++) {
         for(int column = left; column <= right; column++) {
            mask |= rowBit << column;
         }

         rowBit <<= columns;
      }

      return mask;
   }

   private static short[] readActorBounds(int actorId, short[] buffer) {
      // The four shorts at offset 10 of the actor's record are its bounds. The caller's buffer is
      // filled and returned, so Actor.boundsBuffer is overwritten by every call.
      System.arraycopy(SpriteTypes.actorData, SpriteTypes.actorOffsets[actorId] + 10, buffer, 0, 4);
      return buffer;
   }

   public static final int findScriptForActor(int actorId) {
      // Scans scripts in index order and returns the first one that lists the actor, or -1.
      for(int script = 0; script < SpriteTypes.scriptCount; script++) {
         for(int member = 0; member < SpriteTypes.scriptActorCounts[script]; member++) {
            if(SpriteTypes.scriptActors[script][member] == actorId) {
               return script;
            }
         }
      }

      return -1;
   }

   public static final void endScript() {
      // Needs scriptActor to be a valid actor id. That actor, if active, is deactivated and scene
      // 3 is set. A player still in the script is stopped, put through transition(0, -1, true) and
      // left with only the flag bits in 0x300000ff before setFlags adds its set.
      scriptIndex = -1;
      scriptStep = -1;
      scriptTick = -1;
      short slot;
      if((slot = actorSlots[scriptActor]) >= 0) {
         actors[slot].deactivate(false);
      }

      scriptActor = -1;
      scriptTarget = null;
      ScreenEffects.setScene(3);
      if(heroActor.scriptMember >= 0) {
         heroActor.stopScript();
         heroActor.transition(0, -1, true);
         heroActor.flags &= 0x300000ff;
         heroActor.setFlags(1077936128);
      }
   }

   private static void updateScript() {
      // The first call attaches the script's actors. Later calls advance one step per frame, or
      // one step per three ticks in slow motion, where scriptTick climbs by 1 instead of 3.
      // Example: six slow-motion frames give two steps.
      if(scriptStep < 0) {
         // first step: attach the script's actors
         for(int index = firstActive; index >= 0; index = nextActor[index]) {
            actors[index].scriptMember = -1;
         }

         scriptStep = 0;
         scriptTick = 0;
         for(int member = 0; member < SpriteTypes.scriptActorCounts[scriptIndex]; member++) {
            Actor actor;
            (actor = getActor(SpriteTypes.scriptActors[scriptIndex][member])).scriptMember = member;
            // Each member starts at row 0 and plays that row immediately. A target slot 16399
            // value of 0 or 1 also switches to scene 0.
            actor.scriptRow = 0;
            actor.playScript();
         }

         if(scriptTarget.getSlotValue(16399) == 0 || scriptTarget.getSlotValue(16399) == 1) {
            ScreenEffects.setScene(0);
         }
         return;
      }

      if(ScreenEffects.slowMotion) {
         if(++scriptTick % 3 == 0) {
            scriptStep++;
         }
      } else {
         scriptTick += 3;
         scriptStep++;
      }

      // At the end the script is torn down, and state 19 returns to the state it came from. While
      // running, a target value other than 1 or 2 aims the camera at the target, calling
      // Camera.update(true) on the target's row 0 and false afterwards. Values 1 and 2 let the
      // camera update freely, and 1 also recentres on the player.
      if(scriptStep >= SpriteTypes.scriptLengths[scriptIndex]) {
         endScript();
         if(state == 19) {
            setState(previousState);
            return;
         }
      } else if(scriptTarget.getSlotValue(16399) != 2 && scriptTarget.getSlotValue(16399) != 1) {
         Camera.targetX = scriptTarget.posX >> 8;
         Camera.targetY = scriptTarget.posY >> 8;
         if(scriptTarget.scriptRow == 0) {
            Camera.update(true);
            return;
         }

         Camera.update(false);
      } else {
         Camera.update(true);
         if(scriptTarget.getSlotValue(16399) == 1) {
            heroActor.updateCamera();
            return;
         }
      }
   }

   public static final void enterLevel(int newLevel, int x, int y, int direction, boolean toScript) {
      // Stores the spawn, then snapshots the current level before loading the next. The first pass
      // writes each qualifying actor's live flags, whole-pixel position, action and state into its
      // slots, so the getSlotValue reads in the second pass see current values. Each snapshot
      // lists property fields, then stat fields, under the level being left; updateLoading reads
      // them back in that order.
      spawnX = x;
      spawnY = y;
      spawnDirection = direction;
      spawnToScript = toScript;
      for(int index = firstActive; index >= 0; index = nextActor[index]) {
         Actor actor;
         if((actor = actors[index]) != null && actor.hasFlag(-2147483628)) {
            Actor.writeSlotAt(actor.actorId, (short)2, actor.flags);
            Actor.writeSlotAt(actor.actorId, (short)8, actor.posX >> 8);
            Actor.writeSlotAt(actor.actorId, (short)9, actor.posY >> 8);
            Actor.writeSlotAt(actor.actorId, (short)7, actor.actionId);
            Actor.writeSlotAt(actor.actorId, (short)3, actor.state);
         }
      }

      int currentLevel = level;
      for(int index = firstActive; index >= 0; index = nextActor[index]) {
         Actor actor;
         byte[][] fields;
         if((actor = actors[index]) != null && actor.hasFlag(-2147483628) && (fields = actor.getSlotTypes()) != null) {
            int propertyCount = fields[0] == null ? 0 : fields[0].length;
            int statCount = fields[1] == null ? 0 : fields[1].length;
            short[] values = new short[propertyCount + statCount];
            int valueIndex = 0;
            if(fields[0] != null) {
               for(int field = 0; field < propertyCount; field++) {
                  values[valueIndex++] = actor.getSlotValue(fields[0][field]);
               }
            }

            if(fields[1] != null) {
               for(int field = 0; field < statCount; field++) {
                  values[valueIndex++] = actor.stats[fields[1][field]];
               }
            }

            putSavedState(0, currentLevel, actor.actorId, values);
         }
      }

      loadMode = 2;
      changeLevel(newLevel);
   }

   private static void changeLevel(int newLevel) {
      // previousLevel is recorded so loadStep can free the old level's animations; loading starts
      // immediately.
      previousLevel = level;
      level = newLevel;
      setState(3);
   }

   // Key packs kind (2 bits), level (6 bits) and id (24 bits)
   public static final void putSavedState(int kind, int levelId, int id, short[] values) {
      // Example: kind 0, level 3 and id 17 give 3 << 24 | 17 = 50331665, stored under the key
      // "50331665". Kind 2 or 3 sets the sign bit, which Integer.parseInt reads back as a negative
      // number that the masks still decode. Levels above 63 and ids above 0xFFFFFF are cut by the
      // masks, and a second put under the same key replaces the first.
      savedStates.put(String.valueOf((kind & 3) << 30 | (levelId & 0x3f) << 24 | id & 0xffffff), values);
   }

   private static void resetGameWorld() {
      // Clears every flag, every counter and all saved level states before a new game.
      for(int index = 0; index < ItemTable.flags.length; index++) {
         ItemTable.flags[index] = 0;
      }

      for(int index = 0; index < ItemTable.counters.length; index++) {
         ItemTable.counters[index] = 0;
      }

      savedStates.clear();
   }

   public final void showNotify() {
      // When the game or event state comes back on screen, the player is put through transition(0,
      // -1, true).
      if(state == 4 || state == 16) {
         heroActor.transition(0, -1, true);
      }

   }

   private static void paintUpgrade(Graphics g) {
      // blinkTick cycles the selection outline through three sizes, one per frame. Bar width is
      // progress scaled to 64 px, so 55 gives 55 * 64 / 100 = 35 px. setColor(int) ignores the top
      // byte, so the negative colour values act as plain RGB.
      if(++blinkTick == 100) {
         blinkTick = 0;
      }

      if(upgradeImage != null) {
         g.drawImage(upgradeImage, 64, 80, 3);
      }

      g.setColor(-2132401064);
      g.fillRect(60, 49, (upgradeProgress[0] << 6) / 100, 13);
      g.setColor(-2139500050);
      g.fillRect(60, 73, (upgradeProgress[1] << 6) / 100, 13);
      g.setColor(33, 71, 102);
      g.fillRect(60, 96, (upgradeProgress[2] << 6) / 100, 13);
      g.setColor(145, 227, 157);
      g.fillRect(60, 120, (upgradeProgress[3] << 6) / 100, 13);
      switch(upgradeIndex) {
      case 0:
         g.setColor(-2132401064);
         if(blinkTick % 3 == 0) {
            g.drawRect(60, 49, 64, 12);
            break;
         }

         if(blinkTick % 3 == 1) {
            g.drawRect(59, 48, 66, 14);
            break;
         }

         if(blinkTick % 3 == 2) {
            g.drawRect(58, 47, 68, 16);
         }
         break;
      case 1:
         g.setColor(-2139500050);
         if(blinkTick % 3 == 0) {
            g.drawRect(60, 73, 64, 12);
            break;
         }

         if(blinkTick % 3 == 1) {
            g.drawRect(59, 72, 66, 14);
            break;
         }

         if(blinkTick % 3 == 2) {
            g.drawRect(58, 71, 68, 16);
         }
         break;
      case 2:
         g.setColor(40, 116, 115);
         if(blinkTick % 3 == 0) {
            g.drawRect(60, 96, 64, 12);
            break;
         }

         if(blinkTick % 3 == 1) {
            g.drawRect(59, 95, 66, 14);
            break;
         }

         if(blinkTick % 3 == 2) {
            g.drawRect(58, 94, 68, 16);
         }
         break;
      case 3:
         g.setColor(145, 227, 157);
         if(blinkTick % 3 == 0) {
            g.drawRect(60, 120, 64, 12);
            break;
         }

         if(blinkTick % 3 == 1) {
            g.drawRect(59, 119, 66, 14);
            break;
         }

         if(blinkTick % 3 == 2) {
            g.drawRect(58, 118, 68, 16);
         }
         break;
      default:
         break;
      }

      g.setColor(16777215);
      if(digitImages[0] == null) {
         digitImages[0] = Collision.loadImage("num1");
      }

      // Shows stats 19 and 35, the pairs 0/1 and 2/3, stats 4 and 5, and stats[14], the points the
      // upgrade screen spends.
      drawNumber(g, heroActor.stats[19], 94, 2, 0);
      drawNumber(g, heroActor.stats[35], 94, 25, 0);
      drawNumber(g, heroActor.stats[0], 63, 48, 0);
      g.drawString("/", 91, 46, 0);
      drawNumber(g, heroActor.stats[1], 96, 48, 0);
      drawNumber(g, heroActor.stats[2], 63, 71, 0);
      g.drawString("/", 91, 70, 0);
      drawNumber(g, heroActor.stats[3], 96, 71, 0);
      drawNumber(g, heroActor.stats[4], 79, 95, 0);
      drawNumber(g, heroActor.stats[5], 79, 119, 0);
      drawNumber(g, heroActor.stats[14], 67, 143, 0);
   }

   // Draws a number with the 9x14 digit strip
   private static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
      // Digits are collected lowest first and drawn highest first, 9 px apart, each cut from
      // digitImages[0] at 9 px per digit value. Example: 305 collects 5, 0, 3 and draws 3, 0, 5 at
      // x, x+9 and x+18. Zero draws a single 0, and a negative value draws nothing. Ten slots are
      // enough for any int.
      int[] digits = new int[10];
      int count = 0;
      if(value == 0) {
         digits[0] = 0;
         count = 1;
      } else {
         for(; value > 0; value /= 10) {
            digits[count++] = value % 10;
         }
      }

      int index = count - 1;
      int position = 0;
      while(index >= 0) {
         g.drawRegion(digitImages[0], 9 * digits[index], 0, 9, 14, 0, x + position * 9, y, 0);
         index--;
         position++;
      }
   }

   public final void pointerPressed(int pointerX, int pointerY) {
      // the pause screen takes any touch as its back key
      if(paused && state != 24) {
         keyPressed(7);
         return;
      }

      switch(state) {
      case 2:
         if(noSaveMessage) {
            keyPressed(5);
            return;
         }

         if(newGameConfirm) {
            if(pointerX > 0 && pointerX < 45 && pointerY > 190 && pointerY < 215) {
               keyPressed(6);
               return;
            }

            if(pointerX > 195 && pointerX < 230 && pointerY > 190 && pointerY < 215) {
               keyPressed(7);
            }
            return;
         }

         if(pointerX > 80 && pointerX < 160 && pointerY > 270 && pointerY < 310) {
            keyPressed(5);
         }

         if(pointerX < 80 && pointerY > 250) {
            keyPressed(3);
         }

         if(pointerX > 160 && pointerY > 250) {
            keyPressed(4);
            return;
         }
         break;
      case 4:
      case 15:
      case 16:
      case 18:
         heroActor.handleTouch(pointerX, pointerY);
         return;
      case 5:
         return;
      case 6:
         if(pointerX < 230 && pointerY < 320) {
            keyPressed(6);
            return;
         }
         break;
      case 7:
         // Pause menu: tapping a row selects it, and tapping the selected row again sends key code
         // 6, the same code as the bottom-left area.
         if(pointerX < 40 && pointerY > 280) {
            keyPressed(6);
         }

         if(pointerX > 200 && pointerY > 280) {
            keyPressed(7);
         }

         if(pointerX > 84 && pointerX < 154 && pointerY > 120 && pointerY < 140) {
            if(menuIndex != 0) {
               menuIndex = 0;
            } else {
               keyPressed(6);
            }
         }

         if(pointerX > 84 && pointerX < 154 && pointerY > 140 && pointerY < 155) {
            if(menuIndex != 1) {
               menuIndex = 1;
            } else {
               keyPressed(6);
            }
         }

         if(pointerX > 84 && pointerX < 154 && pointerY > 155 && pointerY < 177) {
            if(menuIndex != 2) {
               menuIndex = 2;
            } else {
               keyPressed(6);
            }
         }

         if(pointerX > 84 && pointerX < 154 && pointerY > 177 && pointerY < 196) {
            return;
         }
         break;
      case 8:
      case 10:
      case 21:
      case 29:
         if(pointerX < 40 && pointerY > 280) {
            keyPressed(6);
         }

         if(pointerX > 200 && pointerY > 280) {
            keyPressed(7);
            return;
         }
         break;
      case 9:
         if(pointerX < 40 && pointerY > 280) {
            keyPressed(6);
         }

         if(pointerX > 200 && pointerY > 280) {
            keyPressed(7);
         }

         if(pointerX > 123 && pointerX < 150 && pointerY > 295) {
            keyPressed(4);
         }

         if(pointerX > 90 && pointerX < 116 && pointerY > 295) {
            keyPressed(3);
            return;
         }
         break;
      case 23:
         if(pointerX < 240 && pointerY < 320) {
            keyPressed(6);
            return;
         }
         break;
      case 24:
         if(pointerX > 15 && pointerX < 56 && pointerY > 253 && pointerY < 285) {
            keyPressed(6);
         }

         if(pointerX > 180 && pointerX < 224 && pointerY > 250 && pointerY < 282) {
            keyPressed(7);
            return;
         }
         break;
      case 30:
         if(pointerX > 19 && pointerX < 63 && pointerY > 275 && pointerY < 300) {
            keyPressed(6);
         }

         if(pointerX > 171 && pointerX < 210 && pointerY > 275 && pointerY < 300) {
            keyPressed(7);
         }

         // Upgrade bars: the first tap selects a bar, and a second tap on it sends key code 5.
         if(pointerX > 111 && pointerX < 207 && pointerY > 111 && pointerY < 136) {
            if(upgradeIndex != 0) {
               upgradeIndex = 0;
            } else {
               keyPressed(5);
            }
         }

         if(pointerX > 111 && pointerX < 207 && pointerY > 140 && pointerY < 170) {
            if(upgradeIndex != 1) {
               upgradeIndex = 1;
            } else {
               keyPressed(5);
            }
         }

         if(pointerX > 111 && pointerX < 207 && pointerY > 170 && pointerY < 202) {
            if(upgradeIndex != 2) {
               upgradeIndex = 2;
            } else {
               keyPressed(5);
            }
         }

         if(pointerX > 111 && pointerX < 207 && pointerY > 203 && pointerY < 234) {
            if(upgradeIndex != 3) {
               upgradeIndex = 3;
               return;
            }

            keyPressed(5);
         }
         break;
      default:
         break;
      }

   }

   public final void pointerReleased(int pointerX, int pointerY) {
      Input.clear();
   }

   public final void hideNotify() {
      // Leaving the screen sets paused, except on the logo and the SMS panel, so paint shows the
      // pause overlay until a cancel key arrives. The player's transition is reset and held keys
      // are cleared.
      if(state == 4 || state == 16) {
         heroActor.transition(0, -1, true);
      }

      if(state != 0 && state != 24) {
         paused = true;
      }

      Input.clear();
   }

   // Runs one loading step; steps 1, 15, 25, 59 and 80 do the work
   public static final int loadStep() {
      // Does the work tied to the current loadProgress, then increments it. updateLoading waits
      // for 100, so at least 100 calls must follow setState(3).
      if(loadProgress == 1) {
         // Step 1 keeps animations and modules through releaseLevel(false), then frees those the
         // previous level listed. Their ids go into a bitset and back out as an ascending list,
         // every module those animations use is marked, and the animations and then the marked
         // modules are released. Step 59 later loads the new level's animations into the same
         // tables.
         releaseLevel(false);
         if(previousLevel != -1) {
            int oldLevel;
            int[] ids;
            if((oldLevel = previousLevel) == -1) {
               ids = null;
            } else {
               long[] used = new long[SpriteTypes.animationCount / 64 + 1];
               for(int index = SpriteTypes.levelAnimations[oldLevel].length - 1; index >= 0; index--) {
                  short id = SpriteTypes.levelAnimations[oldLevel][index];
                  used[id / 64] |= 1L << id % 64;
               }

               int[] all = new int[SpriteTypes.animationCount];
               int count = 0;
               for(int id = 0; id < SpriteTypes.animationCount; id++) {
                  int word = id / 64;
                  int bit = id % 64;
                  if((used[word] & 1L << bit) != 0L) {
                     all[count] = id;
                     count++;
                  }
               }

               int[] result = new int[count];
               System.arraycopy(all, 0, result, 0, count);
               ids = result;
            }

            Animation[] animations = SpriteTypes.animations;
            ImageModule[] modules = SpriteTypes.modules;
            long[] usedModules = new long[modules.length / 64 + 1];
            for(int index = 0; index < ids.length; index++) {
               if(animations[ids[index]] != null) {
                  animations[ids[index]].collectModules(usedModules);
                  animations[ids[index]].release();
               }
            }

            for(int index = 0; index < modules.length; index++) {
               if((usedModules[index / 64] & 1L << index % 64) != 0L) {
                  modules[index].release();
               }
            }
         }
      } else if(loadProgress == 15) {
         // Step 15 loads this level's map and a new renderer, and prints the memory used in
         // approximate kilobytes (the delta is divided by 1023).
         long freeMemory = Runtime.getRuntime().freeMemory();
         TileMap tileMap;
         (tileMap = TileMap.getInstance()).load(level, "/bin/map.bin");
         mapRenderer = new MapRenderer(tileMap);
         System.out.println(new StringBuffer("Map Mem  :")
               .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
      } else if(loadProgress == 25) {
         // Step 25 lists the animations the new level needs, and step 59 loads them.
         animationIds = Animation.animationsForLevel(level);
      } else if(loadProgress == 59) {
         long freeMemory = Runtime.getRuntime().freeMemory();
         Animation.load("/bin/animation.bin", animationIds, SpriteTypes.animations, SpriteTypes.modules);
         Animation.modules = SpriteTypes.modules;
         loadProgress = 59;
         System.out.println(new StringBuffer("Animation Mem  :")
               .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
      } else if(loadProgress == 80) {
         long freeMemory = Runtime.getRuntime().freeMemory();
         ItemTable.loadLevel(level);
         // Step 80 loads the ItemTable and SpriteTypes data for the level. keepTemplates is true
         // only for a level transition, where savedStates is restored afterwards.
         SpriteTypes.keepTemplates = loadMode == 2;
         spriteTypes.loadLevel(level);
         System.out.println(new StringBuffer("Scenes+Script Mem  :")
               .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
      }

      return ++loadProgress;
   }
}
