/*
 * Runs the player actor, which is stepped once per frame through updateAi. That call lets the base
 * class update first, turns pending hit flags into flinch or defeat actions, and runs the
 * updateState state machine, which reads Input and picks actions from ActionTable. It then applies
 * physics and clamps the player inside the camera limits. A combo system keeps its progress in
 * static fields that updateCombo, playComboStep and tryStartCombo all share. onTick and checkLink
 * attach the player to other actors and settle contact with them. Bag and consumable tables are
 * keyed by item id strings, and equipItem stores equipped keys in stats slots 20 to 24 and applies
 * bonus tables.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The static fields below hold the combo progress, the air-move lock and the steering offsets.
 * They belong to the class, so every Player instance sees and changes the same values.
 */
public final class Player extends Actor implements ActionTable
{
    /**
     * Taken from CMIDlet.canvas when the object is built, so that field must already be set before
     * any Player is created. handleTouch sends its key codes to this canvas.
     */
    private GameCanvas game;

    /**
     * Set to false when the class loads. Nothing else in this class reads or writes it.
     */
    public static boolean isPaused;
    /**
     * Set when an air move starts in state 6 and cleared only when state 6 lands. Because it is
     * static, a second Player would share the same lock.
     */
    private static boolean actionLocked;
    /**
     * Steering offset for state 11. It moves in steps of 256 and stays within plus or minus 2304.
     * Nothing in this class resets it, so it carries over from one visit to state 11 to the next.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * The number of frames left to enter the next combo key. tryStartCombo and playComboStep open
     * it at 12, and updateCombo counts it down. It becomes -1 once a key matches. At 0 or below,
     * no input is polled.
     */
    private int comboWindow;
    public boolean airborne;

    /**
     * One row per combo chain and one key per stage. Every entry is 16384, the same attack key
     * that tryStartCombo and state 6 test.
     */
    private static int[][] comboKeys = new int[][] {
            {16384, 16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}
    };
    /**
     * The action played for each chain and stage. playComboStep indexes it as
     * [pendingIndex][stage], so each row needs at least as many columns as the matching row in
     * comboKeys.
     */
    private static int[][] comboActions = new int[][] {
            {18, 19, 20}, {21, 22, 23}, {24, 25, 26}
    };
    /**
     * The number of chains. Row i is enabled by bit i of activeMask, which limits the table to 32
     * rows.
     */
    private static int comboCount;
    private static int activeMask;
    /**
     * The index of the next combo step within the chosen row. It is 0 when a combo starts and
     * reaches the row length after the last step.
     */
    private static byte stage;
    /**
     * The row that updateCombo matched and playComboStep has not yet played. The value is -1 when
     * no row is waiting.
     */
    private static int pendingIndex;
    public static boolean jumpRequested;

    /**
     * Holds the items in the bag, keyed by String.valueOf(attributes[3]), with the stack count in
     * attributes[2]. stats slots 20 to 24 store these same keys as numbers.
     */
    public Hashtable inventory;
    /**
     * Uses the same key and count scheme as inventory. addConsumable caps a stack at 999 when it
     * adds to an existing entry.
     */
    public Hashtable consumables;

    /**
     * In this class the array is only allocated, replaced in resetState and shared by copyFrom.
     */
    public Item[] equipped;

    static {
        comboCount = comboKeys.length;
        isPaused = false;
    }

    public Player()
    {
        // Each new Player starts with empty tables. resetState fills them again for a new game.
        this.inventory = new Hashtable();
        this.consumables = new Hashtable();
        this.equipped = new Item[3];
        this.game = CMIDlet.canvas;
    }

    /**
     * Sets the base moveFlags bits, clears the blocked state and enters idle with its default
     * action.
     */
    public final void reset()
    {
        super.reset();
        // The low bit set here is recomputed by setState inside the transition call below, from
        // whether an actor is linked. The 0x1000000 bit stays set.
        this.moveFlags |= 0x1000001;
        this.clearBlocked();
        this.transition(0, -1, true);
    }

    /**
     * The order of steps matters. All stats are zeroed first, then the empty-slot markers and
     * level are written, so nothing written afterwards is wiped. Equipping comes last, once slot
     * 20 is empty.
     */
    public final void resetState()
    {
        short i = 0;
        while (i < this.stats.length) { this.stats[i] = 0; ++i; }

        // A value of -1 marks an empty equipment slot. equipItem only removes bonuses from a slot
        // that does not hold -1.
        this.stats[21] = -1;
        this.stats[22] = -1;
        this.stats[23] = -1;
        this.stats[24] = -1;
        // setLevel runs after the zeroing loop, so whatever it writes into stats is kept.
        this.setLevel(1);
        this.stats[33] = 1;
        // stats[34] selects the attack variant, from 0 to 2. States 6 and 9 use it to pick an
        // attack action, and equipping a weapon sets it.
        this.stats[34] = 0;
        // A new game starts with the first weapon in the bag and in hand.
        this.inventory.clear();
        this.consumables.clear();
        this.equipped = new Item[3];
        // Slot 20 must hold -1 before equipItem runs. Otherwise equipItem would look up whatever
        // key the slot held before and subtract that item's bonuses.
        this.stats[20] = -1;
        // equipItem(0) looks the weapon up under the key "0", so the key addItem stores,
        // String.valueOf(attributes[3]), must be "0" for this item.
        this.addItem(Item.create((short) 0, (short) 0));
        this.equipItem(0);
    }

    /**
     * A null source leaves this player unchanged. Position and stats are copied value by value.
     * The two tables and the equipped array are assigned by reference, so afterwards both players
     * change the same bag.
     */
    public final void copyFrom(Player player)
    {
        if (player == null) return;

        this.posX = player.posX;
        this.posY = player.posY;
        // The copy length comes from this player's array, so the source stats array must be at
        // least as long.
        System.arraycopy(player.stats, 0, this.stats, 0, this.stats.length);
        this.inventory = player.inventory;
        this.consumables = player.consumables;
        this.equipped = player.equipped;
    }

    /**
     * Always returns true. Bit 0 of moveFlags stays set only in states 0, 1 and 2 while no actor
     * is linked. In every other case it is cleared, because -2 is every bit except bit 0.
     */
    public final boolean setState(int state)
    {
        super.setState(state);
        if (state == 1 || state == 0 || state == 2) {
            if (this.linkedActor == null) {
                this.moveFlags |= 1;
            } else {
                this.moveFlags &= -2;
            }
        } else {
            this.moveFlags &= -2;
        }
        // The default camera offsets are reset on every state change, whatever the state.
        this.defaultFlags = 1548;
        return true;
    }

    /**
     * Always returns true, and the code argument is not read. With hard set, the listed states get
     * their default action. Other states, or hard set to false, keep the current action so the
     * caller can set its own. For example, transition(6, -1, true) plays actions[6][1], while
     * tryFall picks actions[6][2] itself.
     */
    public final boolean transition(int state, int code, boolean hard)
    {
        this.setState(state);
        // airborne is cleared on every transition. tryFall calls setState instead of transition,
        // so the true value it sets stays in place.
        this.airborne = false;
        if (hard) {
            switch (state) {
                case 0:
                    this.setAction(ActionTable.actions[0][0]);
                    break;
                case 2:
                    this.setAction(ActionTable.actions[2][0]);
                    break;
                case 5:
                    this.setAction(ActionTable.actions[5][0]);
                    break;
                case 6:
                    this.setAction(ActionTable.actions[6][1]);
                    break;
                case 9:
                    this.setAction(ActionTable.actions[9][2]);
                    break;
                case 10:
                    this.setAction(ActionTable.actions[10][0]);
                    break;
                case 11:
                    this.setAction(ActionTable.actions[11][0]);
                    break;
                case 12:
                    this.setAction(ActionTable.actions[12][0]);
                    break;
                case 13:
                    this.setAction(ActionTable.actions[13][0]);
            }
        }
        return true;
    }

    /**
     * Picks key bit 8 or 4, mirrored by the facing flag. For example, forward with the flag clear
     * gives 8, forward with the flag set gives 4, and backward with the flag clear gives 4.
     */
    private int directionKey(boolean forward)
    {
        if (forward ^ this.hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    /**
     * Same mirroring as directionKey, but it picks between key bits 64 and 32.
     */
    private int diagonalKey(boolean forward)
    {
        // For example, forward with the flag clear gives 64, and forward with the flag set gives
        // 32.
        if (forward != this.hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    public final boolean applyHit(int damage)
    {
        // The 12-frame blink only starts when the base class accepted the hit. draw() skips
        // drawing on odd blink values, so the sprite flashes for 6 of those frames.
        if (super.applyHit(damage)) {
            // scanTargets reads the same delay field on other actors and skips any with delay
            // above 0. So while an actor blinks, it cannot take another hit from the player.
            super.delay = 12;
            return true;
        }
        return false;
    }

    /**
     * Runs once per frame from updateAi, before motion is applied. It advances the combo input
     * window first, so the state handlers below see this frame's combo result.
     */
    private void updateState()
    {
        this.updateCombo();
        switch (this.state) {
            case 0: {
                // State 0 is the idle state.
                int idleAction = ActionTable.actions[0][0];

                // The fall, combo and dodge checks are tried in this order and stop at the first
                // one that takes over. Movement input is only read when none of them fired and the
                // idle action is still playing.
                if(!(this.tryFall() || this.tryStartCombo() || this.tryDodge())
                        && this.actionId == idleAction) {
                    if (Input.isHeld(this.directionKey(false))
                            || Input.isPressed(this.directionKey(false))) {
                        // The backward key calls bounce, the same call selectJump makes before a
                        // backward jump.
                        this.bounce();
                    } else {
                        this.selectJump();
                        if (Input.isHeld(this.directionKey(true))
                                || Input.isPressed(this.directionKey(true))) {
                            this.transition(2, -1, true);
                        }
                    }
                }
                break;
            }
            case 1: {
                break;
            }
            // State 2 is walking. counter counts the frames spent here, and the walk length
            // decides how it stops.
            case 2: {
                ++this.counter;
                int walkAction = ActionTable.actions[2][0];
                int stopAction = ActionTable.actions[2][1];
                if(!(this.tryFall() || this.tryStartCombo() || this.tryDodge())) {
                    if (this.actionId == walkAction) {
                        if (!Input.isHeld(this.directionKey(true))) {
                            // Releasing forward after a long walk plays the stop action, while a
                            // short tap goes straight to idle. For example, a release at counter 9
                            // plays the stop action and resets counter, and a release at counter 5
                            // returns to idle.
                            if (this.counter > 8) {
                                this.counter = 0;
                                this.setAction(stopAction);
                            } else {
                                this.transition(0, -1, true);
                            }
                        } else {
                            this.selectJump();
                        }
                    } else if (this.actionId == stopAction) {
                        // Throughout this file, animation flag 4 is treated as the current
                        // animation having finished.
                        if(this.animation.hasFlag(4)) {
                            this.transition(0, -1, true);
                        }
                    }
                }
                break;
            }
            // State 3 runs the ground combo. When a step's animation ends, playComboStep plays the
            // next step if updateCombo matched a key and a hit landed. Otherwise the player
            // returns to idle.
            case 3: {
                if(!this.tryFall()) {
                    if(this.animation.hasFlag(4)) {
                        if(!this.playComboStep()) {
                            this.transition(0, -1, true);
                        }
                        // This clears the landed-hit flag that scanTargets set, so each later
                        // combo step needs a new hit of its own.
                        this.clearFlags(1073807360);
                    }
                    this.scanTargets();
                }
                break;
            }
            case 4: {
                if(super.animation.hasFlag(4)) {
                    // The flag is cleared at the start of every updateAi, so it stays true only
                    // for the frame in which the state 4 animation finished.
                    jumpRequested = true;
                }
                break;
            }
            // State 5 is where updateAi puts the player after a non-fatal hit. The backward key
            // breaks out early into the walk action and turns. Otherwise the state returns to idle
            // when the animation ends.
            case 5: {
                if(Input.isPressed(this.directionKey(false)) || Input.isHeld(this.directionKey(false))) {
                    this.setAction(ActionTable.actions[2][0]);
                    this.bounce();
                } else if(this.animation.hasFlag(4)) {
                    this.transition(0, -1, true);
                }
                break;
            }
            // State 6 covers jumping, falling and air moves. counter measures the time since the
            // state began, which limits how long holding a key can keep lifting the player.
            case 6: {
                ++this.counter;
                int jumpAction = ActionTable.actions[6][1];
                int fallAction = ActionTable.actions[6][2];
                int airAttackAction = ActionTable.actions[3][3];
                int forwardJumpAction = ActionTable.actions[6][3];
                int airJumpAction = ActionTable.actions[6][6];
                int airMoveFallAction = ActionTable.actions[6][4];
                int airSideMoveAction = ActionTable.actions[6][5];
                int airHurtAction = ActionTable.actions[6][9];
                // Set only on landing. It stops the action checks below from changing the action
                // of the state that was just entered.
                boolean handled = false;

                // In state 6, airborne means the player has left the ground. Back on the ground
                // the air state ends in state 10, and the air action lock is released.
                if (this.airborne) {
                    if (this.touchingSolid) {
                        actionLocked = false;
                        this.airborne = false;
                        this.transition(10, -1, true);
                        handled = true;
                    } else {
                        int airAttack0 = ActionTable.actions[3][3];
                        int airAttack1 = ActionTable.actions[3][7];
                        int airAttack2 = ActionTable.actions[3][11];
                        boolean used = false;

                        // The attack key picks the air attack for the current stats[34] variant:
                        // 0, 1 or 2 selects actions[3][3], [3][7] or [3][11]. A press during
                        // actions[3][3] is ignored.
                        if (this.actionId != airAttack0 && Input.isPressed(16384)) {
                            this.clearFlags(1077936128);
                            if (this.stats[34] == 0) {
                                this.setAction(airAttack0);
                            } else if (this.stats[34] == 1) {
                                this.setAction(airAttack1);
                            } else if (this.stats[34] == 2) {
                                this.setAction(airAttack2);
                            }
                            used = true;
                        }

                        if (!used) {
                            // actionLocked allows only one air move per airborne spell. It is
                            // cleared again only when state 6 reaches the ground.
                            if (Input.isPressed(1) && !actionLocked) {
                                actionLocked = true;
                                this.transition(6, -1, false);
                                this.setAction(ActionTable.actions[6][6]);
                            } else if (!actionLocked && this.airborne) {
                                if (Input.isPressed(this.diagonalKey(true))) {
                                    actionLocked = true;
                                    this.transition(6, -1, false);
                                    this.setAction(ActionTable.actions[6][5]);
                                } else if (Input.isPressed(this.diagonalKey(false))) {
                                    actionLocked = true;
                                    this.transition(6, -1, false);
                                    this.setAction(ActionTable.actions[6][5]);
                                    this.bounce();
                                }
                            }

                            // The backward key turns the player in the air, except during the
                            // first air attack.
                            if (Input.isPressed(this.directionKey(false))
                                    && this.actionId != ActionTable.actions[3][3]) {
                                this.bounce();
                            }
                            if (Input.isPressed(this.directionKey(true))
                                    || Input.isHeld(this.directionKey(true))) {
                                // Holding forward sets a fixed horizontal speed from the facing
                                // direction. For example, a direction of 1 shifted left by 11
                                // gives 2048.
                                this.velX = this.getDirection() << 11;
                            }

                            if (this.velY > 0) {
                                // While falling, accelY grows by 256 per frame up to 768. For
                                // example 0, 256, 512, 768, 768.
                                this.accelY = this.accelY == 768 ? 768 : this.accelY + 256;
                            }

                            // Holding a key in these two actions pushes the player up by 256 per
                            // frame. Otherwise half of accelY is added to velY. This only applies
                            // while still rising, within 4 ticks of the state start.
                            if (this.velY <= 0
                                    && this.counter < 4 * GameTimer.getTick()) {
                                if (this.actionId == ActionTable.actions[6][1]) {
                                    if (Input.isHeld(1)) {
                                        this.velY -= 256;
                                    } else {
                                        this.velY += this.accelY >> 1;
                                    }
                                } else if (this.actionId == ActionTable.actions[6][3]) {
                                    if (!Input.isHeld(this.diagonalKey(true))
                                            && (!Input.isHeld(this.directionKey(true)) || !Input.isHeld(1))) {
                                        this.velY += this.accelY >> 1;
                                    } else {
                                        this.velY -= 256;
                                    }
                                }
                            }
                        }
                        // Hitting a ceiling while rising stops the upward speed at once.
                        if (this.velY <= 0 && this.blockedAbove) {
                            this.velY = 0;
                        }
                    }
                }

                if (!handled) {
                    if (this.actionId == jumpAction) {
                        if (this.actionId != ActionTable.actions[6][0]) {
                            this.airborne = true;
                        }
                        // At the top of the arc (velY no longer negative), the player switches
                        // to the fall action.
                        if (this.velY >= 0) {
                            this.clearFlags(1077936128);
                            this.setAction(fallAction);
                        }
                    } else
                        if (this.actionId == forwardJumpAction
                            || this.actionId == airJumpAction
                            || this.actionId == airSideMoveAction) {
                        if (this.actionId != ActionTable.actions[6][0]) {
                            this.airborne = true;
                        }
                        if (this.velY >= 0) {
                            this.clearFlags(1077936128);
                            this.animation.setAnimation(8);
                            this.setAction(airMoveFallAction);
                        }
                    } else {
                        // During the three attack ids that follow airAttackAction, scanTargets
                        // runs each frame. On solid ground the vertical speeds are zeroed. In the
                        // air, the attack ends in the fall action.
                        if (this.actionId == airAttackAction
                            || this.actionId == airAttackAction + 1
                            || this.actionId == airAttackAction + 2) {
                            this.scanTargets();
                            if (this.touchingSolid) {
                                this.velY = 0;
                                this.accelY = 0;
                            } else {
                                if (this.animation.hasFlag(4)) {
                                    this.setAction(fallAction);
                                }
                            }
                        } else {
                            // After the air hurt action that updateAi set has finished, tryFall
                            // puts the player back into the fall action if nothing is underfoot.
                            if (this.actionId == airHurtAction
                                && this.animation.hasFlag(4)) {
                                this.tryFall();
                            }
                        }
                    }
                }
                break;
            }
            // State 9 has its own idle, walk, attack and hurt actions. transition(9) starts it
            // with actions[9][2]. A fall out of any of its actions takes priority through tryFall.
            case 9: {
                int idleAction = ActionTable.actions[9][0];
                int fallAction = ActionTable.actions[9][1];
                int jumpAction = ActionTable.actions[9][2];
                int walkAction = ActionTable.actions[9][3];
                int hurtAction = ActionTable.actions[9][4];
                int attackAction = ActionTable.actions[9][5];
                if(!this.tryFall()) {
                    if(this.actionId == jumpAction) {
                        if(this.animation.hasFlag(4)) {
                            this.setAction(idleAction);
                        }
                    } else if (this.actionId == fallAction) {
                        if (this.animation.hasFlag(4)) {
                            this.transition(0, -1, true);
                        }
                    } else if (this.actionId == idleAction) {
                        // Key 1 tries to leave state 9. Before choosing, it runs the body box
                        // against the tiles so that blockedAbove is current.
                        if (Input.isPressed(1)) {
                            this.setAction(ActionTable.actions[0][0]);
                            // The body box is checked against the tiles. A ceiling (blockedAbove)
                            // then decides whether state 9 is re-entered or the player drops to
                            // idle.
                            this.loadBounds(1, Actor.tmpBox);
                            this.checkTileCollision(Actor.tmpBox, this.getDirection());
                            if (this.blockedAbove) {
                                this.transition(9, -1, true);
                            } else {
                                this.transition(0, -1, true);
                            }
                            Input.clear();
                        } else if (Input.isPressed(16384)) {
                            // The three attack variants are consecutive ids. For example,
                            // stats[34] = 2 plays actions[9][5] + 2, which the attack branch below
                            // recognises.
                            this.setAction(attackAction + this.stats[34]);
                        } else if (Input.isPressed(this.directionKey(false))) {
                            this.bounce();
                        } else if (Input.isPressed(this.directionKey(true))
                                || Input.isHeld(this.directionKey(true))) {
                            this.setAction(walkAction);
                        }
                    } else if (this.actionId == walkAction) {
                        if (this.animation.hasFlag(4)) {
                            this.setAction(idleAction);
                        }
                        // scanTargets runs during the walk action as well, so the walk action can
                        // also land hits.
                        this.scanTargets();
                    } else if (this.actionId == hurtAction) {
                        if (this.animation.hasFlag(4)) {
                            this.setAction(idleAction);
                        }
                    } else if(this.actionId == attackAction || this.actionId == attackAction + 1
                            || this.actionId == attackAction + 2) {
                        if (this.animation.hasFlag(4)) {
                            this.setAction(idleAction);
                        }
                        this.scanTargets();
                    }
                }
                break;
            }
            // State 10 is entered when state 6 lands. It waits for its animation to end and then
            // returns to idle.
            case 10: {
                if (super.animation.hasFlag(4)) {
                    this.transition(0, -1, true);
                }
                break;
            }
            case 11: {
                this.steerInput();
                break;
            }
            // State 12 is entered by tryDodge on key 256. It returns to idle when its animation
            // ends.
            case 12: {
                if(super.animation.hasFlag(4)) {
                    this.transition(0, -1, true);
                }
                break;
            }
            // State 13 works like state 3 without the combo follow-up. It can fall, it hits
            // targets each frame, and it returns to idle when its animation ends.
            case 13: {
                if(!this.tryFall()) {
                    if(this.animation.hasFlag(4)) {
                        this.transition(0, -1, true);
                    }
                    this.scanTargets();
                }
            }
        }
    }

    /**
     * Key 1 starts the default air action. The diagonal keys start action 3 of state 6, the
     * forward jump; the one behind turns the player around first.
     */
    private void selectJump() {
        // The check accepts held as well as pressed. So keeping key 1 down starts a jump on any
        // frame that reaches this call from idle or walking.
        if (Input.isPressed(1) || Input.isHeld(1)) {
            this.transition(6, -1, true);
        } else if (Input.isPressed(this.diagonalKey(true)) || Input.isHeld(this.diagonalKey(true))) {
            this.transition(6, -1, false);
            this.setAction(ActionTable.actions[6][3]);
        } else if (Input.isPressed(this.diagonalKey(false)) || Input.isHeld(this.diagonalKey(false))) {
            this.bounce();
            this.transition(6, -1, false);
            this.setAction(ActionTable.actions[6][3]);
        }
    }

    /**
     * Returns true when it took over the state. Not touching solid ground means there is nothing
     * underfoot, so the player falls into state 6.
     */
    private boolean tryFall()
    {
        if (!this.touchingSolid) {
            this.airborne = true;
            this.setState(6);
            this.setAction(ActionTable.actions[6][2]);
            return true;
        } else {
            // posX and posY are 8.8 fixed point. Shifting right by 8 gives pixels, and dividing by
            // 16 gives a tile index. The extra pixel on Y tests the tile just below the feet. For
            // example, posX 20480 is pixel 80 and tile 5, and a foot pixel of 31 checks tile row
            // 2.
            int tileX = (super.posX >> 8) / 16;
            int tileY = ((this.posY >> 8) + 1) / 16;
            // tile 17 under the player can be dropped through with key 2
            if (GameCanvas.mapRenderer.map.getTile(tileX, tileY) == 17 && Input.isPressed(2)) {
                this.movingDown = false;
                // 4096 equals 16 pixels in 8.8 fixed point, one whole tile. It moves the player
                // past the tile that can be dropped through before falling begins.
                this.posY += 4096;
                this.airborne = true;
                this.setState(6);
                this.setAction(ActionTable.actions[6][2]);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true so the caller skips its remaining checks for this frame.
     */
    private boolean tryDodge()
    {
        if (Input.isPressed(256)) {
            this.transition(12, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Starts a combo when the attack key is pressed or held. Only row 0 is enabled. updateCombo
     * runs at once so that this frame's press counts, and playComboStep can play stage 0 without a
     * landed hit. If the key was only held, no row matches yet. The player stays in state 3, and
     * later frames can still match while the window lasts.
     */
    private boolean tryStartCombo()
    {
        if (!Input.isPressed(16384) && !Input.isHeld(16384)) {
            return false;
        } else {
            this.setState(3);

            int mask;
            this.comboWindow = 12;
            pendingIndex = -1;
            activeMask = 0;
            mask = 1;
            if (mask == -1) {
                activeMask = -1;
            } else {
                activeMask |= mask;
            }

            stage = 0;
            this.updateCombo();
            this.playComboStep();
            return true;
        }
    }

    /**
     * State 11 is steering. steerIdle plays until it finishes, and then steerMove reads four
     * direction keys. Each held key sets a base speed of plus or minus 512 and pushes the matching
     * offset.
     */
    private void steerInput() {
        int steerIdle = ActionTable.actions[11][0];
        int steerMove = ActionTable.actions[11][1];

        if (this.actionId == steerIdle) {
            if (this.animation.hasFlag(4)) {
                this.setAction(steerMove);
            }
        } else if (this.actionId == steerMove) {
            if (Input.isPressed(this.directionKey(false))) {
                this.bounce();
            }

            boolean leftHeld = Input.isHeld(4);
            boolean rightHeld = Input.isHeld(8);
            boolean upHeld = Input.isHeld(1);
            boolean downHeld = Input.isHeld(2);

            int dx = 0;
            int dy = 0;

            // Both horizontal or both vertical keys can be held at once. The later test then wins
            // the base speed, while both offsets step.
            if (leftHeld) {
                dx = -512;

                if (offsetX > -2304) offsetX -= 256;
            }
            if (rightHeld) {
                dx = 512;

                if (offsetX < 2304) offsetX += 256;
            }
            if (upHeld) {
                dy = -512;

                if (offsetY > -2304) offsetY -= 256;
            }
            if (downHeld) {
                dy = 512;

                if (offsetY < 2304) offsetY += 256;
            }

            // The offset keeps growing while a key is held, so speed builds up over several
            // frames. For example, after 3 frames of right the offset is 768, giving 512 + 768 =
            // 1280.
            this.velX = dx + offsetX;
            this.velY = dy + offsetY;
            // Speed is clamped to ±2048 on each axis. For example, with down held after 9 frames
            // the offset is 2304, and 512 + 2304 = 2816 is clamped to 2048.
            if (this.velY >= 2048) {
                this.velY = 2048;
            } else if (this.velY <= -2048) {
                this.velY = -2048;
            }
            if (this.velX >= 2048) {
                this.velX = 2048;
            } else if (this.velX <= -2048) {
                this.velX = -2048;
            }
            // Horizontal speed stays only while the key toward the facing side is used. Moving
            // backward first needs the bounce call above to turn the player.
            if (!Input.isHeld(this.directionKey(true))
                    && !Input.isPressed(this.directionKey(true))) {
                this.velX = 0;
            }
            if (!Input.isHeld(1) && !Input.isPressed(1) && !Input.isHeld(2) && !Input.isPressed(2)) {
                this.velY = 0;
            }
            // Key 16 leaves the state. If tryFall does not take over, the player returns to idle.
            if (Input.isPressed(16) && !this.tryFall()) {
                this.transition(0, -1, true);
            }
        }
    }

    /**
     * Advances the combo input window. While comboWindow is positive, each frame looks for an
     * enabled row whose key for the current stage was pressed. The first match becomes
     * pendingIndex, and other rows that did not match, or that have no further stage, are
     * disabled. Setting comboWindow to -1 closes the window until playComboStep reopens it.
     */
    private void updateCombo() {
        if (this.comboWindow <= 0) {
            return;
        }
        --this.comboWindow;
        for (int i = 0; i < comboCount; ++i) {
            // For example, at the start of a combo activeMask is 1 and stage is 0. A press of
            // 16384 makes pendingIndex 0, the inner loop finds no other enabled rows, and the
            // window closes.
            if ((activeMask & 1 << i) != 0 && Input.isPressed(comboKeys[i][stage])) {
                pendingIndex = i;
                for (int j = 0; j < comboCount; ++j) {
                    if (i == j) continue;
                    if ((activeMask & 1 << j) == 0) continue;
                    if (!Input.isPressed(comboKeys[j][stage]) || stage >= comboKeys[j].length - 1) {
                        activeMask &= ~(1 << j);
                    }
                }
                comboWindow = -1;
                break;
            }
        }
    }

    /**
     * Plays comboActions[pendingIndex][stage] and reopens the window at 12. Stage 0 always plays,
     * and later stages need the landed-hit flag. For example, row 0 plays 18 at stage 0, then 19,
     * then 20. After 20, stage reaches 3 and bit 0 is cleared, so the chain ends and state 3 drops
     * to idle.
     */
    private boolean playComboStep() {
        if (pendingIndex < 0) {
            return false;
        }
        if (this.hasFlag(1073807360) || stage == 0) {
            this.setAction(comboActions[pendingIndex][stage]);
            this.comboWindow = 12;
            if (++stage >= comboActions[pendingIndex].length) {
                // Clearing the bit also keeps updateCombo from reading comboKeys at a stage past
                // the end of the row.
                activeMask &= ~(1 << pendingIndex);
            }
            pendingIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * Finds what the attack box touches. Box 2 with zero width or height means the frame has no
     * active hit area, so nothing is scanned. The loop walks the active actor list from
     * firstActive through nextActor until it reaches -1.
     */
    private void scanTargets() {
        this.loadBounds(2, Actor.tmpBox);
        if (Actor.tmpBox[0] == Actor.tmpBox[2] || Actor.tmpBox[1] == Actor.tmpBox[3]) {
            return;
        }
        if (!this.isAnimActive()) {
            return;
        }
        for (int i = GameCanvas.firstActive; i != -1; i = GameCanvas.nextActor[i]) {
            Actor actor = GameCanvas.actors[i];
            // Actors of types 36, 50 and 53 get flag 1074790400 whenever they are in range, the
            // same value updateAi treats as a hit on the player. Type 40 also needs the actor's
            // action to be 0 or 2, attack variant 2, and the player not to be in action 34.
            if (SpriteTypes.actorTypes[actor.aiId] == 40) {
                if ((actor.actionId == 0 || actor.actionId == 2)
                        && this.isInRange(actor)
                        && this.stats[34] == 2
                        && this.actionId != 34) {
                    actor.setFlags(1074790400);
                }
            } else if(SpriteTypes.actorTypes[actor.aiId] == 36) {
                if (this.isInRange(actor)) {
                    actor.setFlags(1074790400);
                }
            } else if(SpriteTypes.actorTypes[actor.aiId] == 50) {
                if (this.isInRange(actor)) {
                    actor.setFlags(1074790400);
                }
            } else if(SpriteTypes.actorTypes[actor.aiId] == 53) {
                if (this.isInRange(actor)) {
                    actor.setFlags(1074790400);
                }
            }

            // Damage needs all of these: the type is marked hittable, health is above zero, it is
            // not blinking, and it has the required flag. A landed hit also sets the flag that
            // lets playComboStep go to the next combo stage.
            if ((SpriteTypes.aiFlags[actor.aiId] & 1) != 0
                    && actor.stats[0] > 0
                    && actor.delay <= 0
                    && actor.hasFlag(-2147483640)
                    && this.isInRange(actor)) {
                this.setFlags(1073807360);
                // The own-flag value 1073807360 set above is the one playComboStep reads before it
                // plays a later combo step. The target receives its own flag and a cached copy of
                // data from this player.
                this.syncToAnimation();
                actor.setFlags(1082130432);
                actor.cacheFrom(this);
            }
        }
    }

    /**
     * For each active actor with AI flag 32, checkLink decides whether the player is attached to
     * it. The linked actor then snaps the player's position and sets the contact flags that
     * tryFall and state 6 read.
     */
    public final void onTick() {
        for (int i = GameCanvas.firstActive; i != -1; i = GameCanvas.nextActor[i]) {
            Actor other = GameCanvas.actors[i];
            if (other.hasAiFlag(32)) {
                // the carried speed is added while resolving the link and taken off again afterwards
                if (this.pushX != 0) {
                    this.velX += this.pushX;
                }

                if (other != this && this.checkLink(other)) {
                    if (this.linkedActor != null) {
                        Actor actor = this.linkedActor;
                        boolean handled = false;

                        // All four contacts are reset to -1 on each pass, and 10 marks a side in
                        // contact. Only the results of this pass turn into flags below.
                        this.contactLeft = -1;
                        this.contactRight = -1;
                        this.contactAbove = -1;
                        this.contactBelow = -1;

                        // The vertical offset between the two actors in whole pixels (8.8 fixed
                        // point shifted right by 8). It is compared below against the link box
                        // edges to detect resting contact when velY is 0.
                        int dy = this.posY - actor.posY >> 8;
                        // tmpBox receives the linked actor's box 1. Its edges are pixel offsets
                        // from that actor's position and are added after shifting left by 8.
                        actor.loadBase(1, Actor.tmpBox);

                        if (this.velY > 0) {
                            if ((this.linkMask & 2) != 0) {
                                // Landing on the actor puts the player's origin on its top edge
                                // and stops all motion. For example, an actor at pixel 100 with a
                                // top edge of -8 gives posY = 92 pixels.
                                this.posY = actor.posY + (Actor.tmpBox[1] << 8);
                                this.contactBelow = 10;
                                this.moveDx = 0;
                                this.velX = 0;
                                this.moveDy = 0;
                                this.velY = 0;
                                this.accelY = 0;
                                handled = true;
                            }
                        } else if (this.velY < 0) {
                            if ((this.linkMask & 1) != 0) {
                                this.posY = actor.posY + (Actor.tmpBox[3] << 8);
                                // Rising into the actor's underside reflects the vertical speed.
                                // For example, -512 becomes 512, so the player starts moving down
                                // at once.
                                this.velY = this.moveDy = -this.velY;
                                this.contactAbove = 10;
                                handled = true;
                            }
                        } else if (dy + this.animation.bounds[3] == Actor.tmpBox[1]) {
                            this.contactBelow = 10;
                            handled = true;
                        } else if (dy + this.animation.bounds[1] == Actor.tmpBox[3]) {
                            this.contactAbove = 10;
                            handled = true;
                        }

                        // With no vertical contact, linkMask bits 4 and 8 choose the side from the
                        // facing flag. The player is then placed just outside the actor with one
                        // pixel, 256, to spare. For example, an actor right edge of 10 and an own
                        // left edge of -6 place the player 17 pixels right of the actor.
                        if (!handled) {
                            if ((this.linkMask & 4) != 0) {
                                if (this.hasFlag(-2147483647)) {
                                    this.contactLeft = 10;
                                } else {
                                    this.contactRight = 10;
                                }
                                if (this.contactLeft == 10) {
                                    this.posX = actor.posX + (actor.animation.bounds[2] - this.animation.bounds[0] << 8);
                                    this.posX += 256;
                                } else if (this.contactRight == 10) {
                                    this.posX = actor.posX + (actor.animation.bounds[0] - this.animation.bounds[2] << 8);
                                    this.posX -= 256;
                                }
                            } else if ((this.linkMask & 8) != 0) {
                                if (!this.hasFlag(-2147483647)) {
                                    this.contactLeft = 10;
                                } else {
                                    this.contactRight = 10;
                                }
                                if (this.contactLeft == 10) {
                                    this.posX = actor.posX + (actor.animation.bounds[2] - this.animation.bounds[0] << 8);
                                    this.posX += 256;
                                } else if (this.contactRight == 10) {
                                    this.posX = actor.posX + (actor.animation.bounds[0] - this.animation.bounds[2] << 8);
                                    this.posX -= 256;
                                }
                            }
                        }

                        // The contacts become the flags that the state machine reads. A ceiling
                        // sets blockedAbove, and standing on the actor counts as touching solid
                        // ground.
                        if (this.contactAbove == 10) {
                            this.blockedAbove = true;
                        }
                        if (this.contactBelow == 10) {
                            this.touchingSolid = true;
                            this.touchingAbove = true;
                        }
                    }
                }

                if (this.pushX != 0) {
                    this.velX -= this.pushX;
                }
            }
        }
    }

    /**
     * Types 4 and 54 link through collision bit 2, and types 7, 39 and 40 through bits 4 or 8. A
     * target that is already linked is released, returning false, once the two body boxes stop
     * overlapping. Every other path returns true, even when no link is made, and a new link
     * replaces the previous one.
     */
    public final boolean checkLink(Actor target)
    {
        switch (SpriteTypes.actorTypes[target.aiId]) {
            case 4:
            case 54: {
                int mask;
                if(this.linkedActor == target && this.linkedActor != null) {
                    this.linkedActor.loadBounds(1, Actor.tmpBox);
                    this.loadBounds(1, Actor.tmpBox2);
                    if(this.linkedActor == target
                            && !(Collision.overlaps(Actor.tmpBox, Actor.tmpBox2))) {
                        this.linkMask = 0;
                        this.linkedActor = null;
                        return false;
                    }
                } else {
                    mask = this.getCollisionFlags(target, 2);
                    if ((mask & 2) != 0) {
                        this.linkMask = mask;
                        this.linkedActor = target;
                        break;
                    }
                }
                break;
            }
            case 7:
            case 39:
            case 40: {
                if (this.linkedActor == target && this.linkedActor != null) {
                    this.linkedActor.loadBounds(1, Actor.tmpBox);
                    this.loadBounds(1, Actor.tmpBox2);
                    if (!(this.linkedActor == target && !Collision.overlaps(Actor.tmpBox, Actor.tmpBox2))) break;
                    this.linkMask = 0;
                    this.linkedActor = null;
                    return false;
                }
                int mask = this.getCollisionFlags(target, 12);
                if ((mask & 0xC) == 0) break;
                this.linkMask = mask;
                this.linkedActor = target;
                return true;
            }
        }
        return true;
    }

    /**
     * Returns true without doing anything more when the base update declines the frame.
     * jumpRequested is cleared before that check, so it can only be true for the frame in which
     * state 4 ended.
     */
    public final boolean updateAi()
    {
        jumpRequested = false;
        if(!super.updateAi()) {
            return true;
        }
        this.updateTimers();
        // A fatal hit zeroes health and enters state 4 at frame 8. Otherwise a hit flag picks a
        // flinch action that suits the current state. The flag and dirty are cleared
        // afterwards, so a hit is handled once.
        if (blockedByWall && this.stats[0] > 0) {
            this.stats[0] = 0;
            this.setState(4);
            this.animation.setAnimation(8);
            this.setAction(ActionTable.actions[4][0]);
        } else if (this.hasFlag(1074790400)) {
            if (this.stats[0] <= 0) {
                this.setState(4);
                this.setAction(ActionTable.actions[4][0]);
            } else if (this.state == 6) {
                this.setAction(ActionTable.actions[6][9]);
            } else if (this.state == 9) {
                this.setAction(ActionTable.actions[9][4]);
            } else {
                this.setState(5);
                // When dirty is already set, the state still changes to 5 but the current action
                // is kept.
                if (!this.dirty) {
                    this.setAction(ActionTable.actions[5][0]);
                }
            }
            this.clearFlags(1074790400);
            this.dirty = false;
        }
        this.updateState();
        // In canvas states 2 and 23 the state machine still runs, but no physics or camera clamp
        // is applied, and the method returns false.
        if(GameCanvas.state == 2 || GameCanvas.state == 23) {
            return false;
        }
        this.updatePhysics();
        if (Camera.active) {
            // The edge is the camera limit plus the sprite's half-width on the leading side,
            // converted to 8.8 as a whole. For example, a limit of 0 and a bound of 6 give 1536.
            // The clamp only applies while moving toward that edge.
            int left = Camera.limits[0] + Math.abs(this.getDirection() == 1 ? this.animation.bounds[0] : this.animation.bounds[2]) << 8;
            int right = Camera.limits[2] - Math.abs(this.getDirection() == 1 ? this.animation.bounds[0] : this.animation.bounds[2]) << 8;
            if (this.posX <= left && this.velX <= 0) {
                this.posX = left;
                this.accelX = 0;
                this.velX = 0;
            } else if (this.posX >= right && this.velX >= 0) {
                this.posX = right;

                this.accelX = 0;
                this.velX = 0;
            }
        }

        return true;
    }

    public final void draw(Graphics g)
    {
        if (super.animation == null) return;
        // Screen position is the pixel position minus the camera. Messages and the bubble are
        // drawn before the blink check, so they stay visible while the sprite flashes.
        int x = (super.posX >> 8) - Camera.x;
        int y = (this.posY >> 8) - Camera.y;
        this.drawMessages(g, x, y);
        this.drawBubble(g);
        if(super.delay > 0 && super.delay % 2 != 0) return;
        super.animation.setPosition(super.posX >> 8, this.posY >> 8);
        super.animation.drawWithOffset(g, null);
    }

    /**
     * Builds a new array on each call. The second entry is empty.
     */
    public final byte[][] getSlotTypes() { return new byte[][]{Actor.slotTypeIds, new byte[0]}; }

    /**
     * The count in stats[14] stays between 0 and 30000, which fits a short. For example, 29990 +
     * 20 becomes 30000, and 5 - 10 becomes 0. The method always returns true.
     */
    public final boolean addCoins(int amount) {
        short current = this.stats[14];
        if (amount + current > 30000) {
            this.stats[14] = 30000;
        } else if (amount + current < 0) {
            this.stats[14] = 0;
        } else {
            this.stats[14] = (short)(this.stats[14] + amount);
        }
        return true;
    }

    /**
     * Scans every entry for an item with the same name and increments its count. Otherwise the new
     * item's count goes up by one and it is stored under its own key. put replaces any entry
     * already under that key. The method always returns true.
     */
    public final boolean addItem(Item item) {
        Enumeration keyIter = this.inventory.keys();
        while (keyIter.hasMoreElements()) {
            String key = (String)keyIter.nextElement();
            Item existing = (Item)this.inventory.get(key);
            if (Item.sameName(existing, item)) {
                existing.attributes[2] = (short)(existing.attributes[2] + 1);
                return true;
            }
        }
        item.attributes[2] = (short)(item.attributes[2] + 1);
        this.inventory.put(String.valueOf(item.attributes[3]), item);
        System.out.println(new StringBuffer("Gia tăng trang bị: ").append(item.getName()).toString());
        return true;
    }

    /**
     * A linear scan that parses each key, so every key must be a numeric string or parseInt
     * throws. For keys built by String.valueOf, this finds the same entry as a direct get.
     */
    public final Item findItemById(int id) {
        Enumeration keyIter = this.inventory.keys();
        while (keyIter.hasMoreElements()) {
            String key = (String)keyIter.nextElement();
            if (Integer.parseInt(key) == id) {
                return (Item)this.inventory.get(key);
            }
        }
        return null;
    }

    /**
     * Negative keys are rejected. For example, removing 1 from a count of 3 leaves 2, while
     * removing 5 drops the entry. The stats slots 20 to 24 are not changed here.
     */
    public final boolean removeItem(int keyInt, int amount) {
        if (keyInt < 0) return false;
        Item item = (Item)this.inventory.get(String.valueOf(keyInt));
        if (item != null) {
            int newCount = item.attributes[2] - amount;
            if (newCount > 0) {
                item.attributes[2] = (short)newCount;
            } else {
                this.inventory.remove(String.valueOf(keyInt));
            }
            return true;
        }
        return false;
    }

    /**
     * Precondition: the key must be in the inventory, and getSlot must return 0..4, which maps
     * to stat slots 20..24. Those slots hold the equipped item key, or -1 when empty. stats[19]
     * must reach the item's requirement. A weapon (defense 0) also sets the attack variant in
     * stats[34].
     */
    public final boolean equipItem(int keyInt) {
        Item item = (Item)this.inventory.get(String.valueOf(keyInt));
        if (this.stats[19] < item.getStatValue(2)) return false;
        int targetSlot = -1;
        switch (item.getSlot()) {
            case 0:
                targetSlot = 20;
                // Weapon type 0 gives variant 0, type 1 gives variant 2, and type 2 gives variant
                // 1. Any other type leaves stats[34] as it was.
                if (item.attributes[1] == 0) {
                    this.stats[34] = 0;
                } else if (item.attributes[1] == 1) {
                    this.stats[34] = 2;
                } else if (item.attributes[1] == 2) {
                    this.stats[34] = 1;
                }
                break;
            case 1:
                targetSlot = 21;
                break;
            case 2:
                targetSlot = 22;
                break;
            case 3:
                targetSlot = 23;
                break;
            case 4:
                targetSlot = 24;
        }
        // The old item's bonuses are taken away before the new ones are added, so the stats never
        // count both. Equipping the same item again removes and re-adds its bonus, which leaves
        // the stats unchanged. For example, a stat of 20 with an old bonus of 5 and a new bonus of
        // 8 goes to 15 and then to 23.
        if (this.stats[targetSlot] != -1) {
            int oldId = this.stats[targetSlot];
            Item oldItem = (Item)this.inventory.get(String.valueOf(oldId));
            int oldSlot = -1;
            switch (oldItem.getSlot()) {
                case 0:
                    oldSlot = 20;
                    break;
                case 1:
                    oldSlot = 21;
                    break;
                case 2:
                    oldSlot = 22;
                    break;
                case 3:
                    oldSlot = 23;
                    break;
                case 4:
                    oldSlot = 24;
            }
            this.stats[oldSlot] = -1;
            short[] oldBonuses = oldItem.getBonusTable();
            for (int i = 0; i < oldBonuses.length; ++i) {
                if (oldBonuses[i] == 0) continue;
                this.stats[i] = (short)(this.stats[i] - oldBonuses[i]);
            }
            this.clampStats();
        }
        // The slot stores the item key as a short, which is what resetState and the swap above
        // test against -1.
        this.stats[targetSlot] = (short)keyInt;
        short[] newBonuses = item.getBonusTable();
        for (int i = 0; i < newBonuses.length; ++i) {
            if (newBonuses[i] == 0) continue;
            this.stats[i] = (short)(this.stats[i] + newBonuses[i]);
        }
        this.clampStats();
        return true;
    }

    /**
     * Collects the slot 0 items in the table's enumeration order. It returns null rather than an
     * empty array when there are none, so callers must check for null.
     */
    public final Item[] listWeapons() {
        Vector weapons = new Vector();
        Enumeration keyIter = this.inventory.keys();
        while (keyIter.hasMoreElements()) {
            Object key = keyIter.nextElement();
            Item item = (Item)this.inventory.get(key);
            if (item.getSlot() != 0) continue;
            weapons.addElement(item);
        }
        if (weapons.size() > 0) {
            Item[] result = new Item[weapons.size()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = (Item)weapons.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * Categories 0, 1 and 2 map to keys 4096, 4098 and 4097. Any other category looks up key 0. A
     * missing entry counts as 0.
     */
    public final int countConsumable(int category) {
        int key = 0;
        if (category == 0) key = 4096;
        else if (category == 1) key = 4098;
        else if (category == 2) key = 4097;
        Item item = (Item)this.consumables.get(new StringBuffer().append(key).toString());
        return item == null ? 0 : item.attributes[2];
    }

    /**
     * Same matching as addItem. The 999 cap applies only when an existing stack grows.
     */
    public final boolean addConsumable(Item item) {
        Enumeration keyIter = this.consumables.keys();
        while (keyIter.hasMoreElements()) {
            String key = (String)keyIter.nextElement();
            Item existing = (Item)this.consumables.get(key);
            if (Item.sameName(existing, item)) {
                existing.attributes[2] = (short)(existing.attributes[2] + 1);
                if (existing.attributes[2] > 999) {
                    existing.attributes[2] = 999;
                }
                return true;
            }
        }
        item.attributes[2] = (short)(item.attributes[2] + 1);
        this.consumables.put(String.valueOf(item.attributes[3]), item);
        return true;
    }

    /**
     * Only the argument's id is used. The entry stored in consumables is the one that gets
     * changed, so it must exist. Each use takes one from the count, adds the bonus table to the
     * stats and clamps them. The entry is removed when its count reaches 0.
     */
    public final boolean useConsumable(Item item) {
        short id = item.attributes[3];
        item = (Item)this.consumables.get(String.valueOf(item.attributes[3]));
        if (item.attributes[2] > 0) {
            item.attributes[2] = (short)(item.attributes[2] - 1);
            short[] bonuses = item.getBonusTable();
            for (int i = 0; i < bonuses.length; ++i) {
                if (bonuses[i] == 0) continue;
                this.stats[i] = (short)(this.stats[i] + bonuses[i]);
            }
            this.clampStats();
            if (item.attributes[2] <= 0) {
                this.consumables.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    public final boolean removeConsumable(int id, int amount) {
        Item item = (Item)this.consumables.get(String.valueOf(id));
        if (item == null) {
            // The message shows only the low 12 bits of the id. For example, 4097 prints as 1.
            System.out.println(new StringBuffer("Vật phẩm không tồn tại, id =  ").append(id & 0xFFF).toString());
            return false;
        }
        // The entry is removed once its count reaches 0 or below. For example, removing 3 from 2
        // drops it.
        int newCount = item.attributes[2] - amount;
        if (newCount > 0) {
            item.attributes[2] = (short)newCount;
        } else {
            item.attributes[2] = (short)newCount;
            this.consumables.remove(String.valueOf(id));
        }
        return true;
    }

    /**
     * In canvas state 4, corner regions send keys 6, 7 and 48. Any other touch is moved into world
     * coordinates and compared with the body box. Inside the box sends 5. The same vertical band
     * sends 4 or 3, and a column 10 pixels wider sends 50 or 56. Touches above and to the side
     * send 51 or 49. Touches below and to the side send nothing.
     */
    public final void handleTouch(int touchX, int touchY) {
        if (GameCanvas.state == 4) {
            if (touchX > 0 && touchX < 30 && touchY > 290 && touchY < 320) {
                this.game.keyPressed(6);
            } else if (touchX > 210 && touchX < 240 && touchY > 290 && touchY < 320) {
                this.game.keyPressed(7);
            } else if (touchX > 0 && touchX < 40 && touchY > 0 && touchY < 40) {
                this.game.keyPressed(48);
            } else {
                touchX += Camera.x;
                touchY += Camera.y;
                this.loadBounds(1, Actor.tmpBox);
                int centerX = (Actor.tmpBox[0] + Actor.tmpBox[2]) / 2;
                int centerY = (Actor.tmpBox[1] + Actor.tmpBox[3]) / 2;

                if (Collision.contains(Actor.tmpBox, touchX, touchY)) {
                    this.game.keyPressed(5);
                } else if (touchY > Actor.tmpBox[1] && touchY < Actor.tmpBox[3]
                        && touchX > 20) {
                    // For example, with a body box spanning 100 to 116 and a center of 108, a
                    // touch at world x 150 inside the band sends 4.
                    int direction = touchX > centerX ? 4 : 3;
                    this.game.keyPressed(direction);
                } else if (touchX > Actor.tmpBox[0] - 10 && touchX < Actor.tmpBox[2] + 10
                        && touchX > 20) {
                    int vertical = touchY < centerY ? 50 : 56;
                    this.game.keyPressed(vertical);
                } else if (touchX > centerX && touchX > 20 && touchY < centerY) {
                    this.game.keyPressed(51);
                } else if (touchX < centerX && touchX > 20 && touchY < centerY) {
                    this.game.keyPressed(49);
                }
            }
        } else if (GameCanvas.state == 18) {
            // touches are ignored on this screen
        } else {
            // Screens other than 4 and 18 treat any touch as key 5.
            this.game.keyPressed(5);
        }
    }
}
