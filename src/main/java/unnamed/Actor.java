/*
 * Runs one game object: it loads its fields from a record in the shared SpriteTypes.actorData
 * table, steps its motion against the tile map, handles attacks, runs scripted scenes and draws
 * itself. A frame's motion goes through updateAi, updatePhysics and checkTileCollision.
 * updatePhysics sweeps the body box through the tiles, snaps it onto slopes, and then refreshes
 * the contact booleans. An attack crosses between two actors: the attacker's pushActor copies its
 * current frame data into the hero's cache and sets a flag, and the hero's next updateAi applies
 * it through applyHit. selectActor and playScript drive scripted scenes through GameCanvas
 * globals. All instances share the static scratch boxes, so each bounds query overwrites the boxes
 * the previous query left there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This is a real game object
 */
public class Actor {

    /**
     * Sprite holding the bounds array. Entries 0 to 3 are the body box and entries 4 to 7 the
     * attack box, both relative to the anchor. reset creates the sprite when it is missing and
     * dataIndex is not -1, and unlink releases it.
     */
    public PositionedSprite animation;

    /**
     * -1 means the object is free. load refuses an occupied object and release frees one.
     */
    public int slot;

    /**
     * Record index into SpriteTypes.actorOffsets. A negative id has no record of its own: writes
     * are dropped and getSlotValue reads the record at slotIndex instead.
     */
    public int actorId;

    /**
     * Indexes the per-type tables SpriteTypes.drawLayers, dataIndexes, aiFlags and actorTypes.
     */
    public int aiId;//type

    /**
     * A negative level keeps updateAi from passing the object to ItemTable.handleActor. spawnActor
     * sets it to -1.
     */
    public int level;

    /**
     * Type index whose record a spawned object (actorId < 0) reads. reset sets it back to -1, so
     * spawnActor assigns it after reset.
     */
    private int slotIndex = -1;

    /**
     * Fixed point with 8 fractional bits: the pixel position is posX >> 8, and setPosition stores
     * px << 8.
     */
    public int posX;

    public int posY;

    /**
     * reset copies the position into drawX and drawY.
     */
    public int drawX;

    public int drawY;

    /**
     * Uses the same fixed-point units as posX. updatePhysics adds velX to posX and then adds
     * accelX to velX.
     */
    public int velX;//X direction speed

    public int velY;//Y movement speed

    public int accelX;//X direction acceleration

    public int accelY;//Y direction acceleration

    /**
     * Taken from SpriteTypes.drawLayers for aiId on every reset.
     */
    public int drawLayer;

    /**
     * setState mirrors this into record offset 3 and into stats[25].
     */
    public int state;

    /**
     * Index into SpriteTypes.animations. -1 means no sprite is created.
     */
    private int dataIndex;

    public int actionId;

    /**
     * While delay is positive, applyHit rejects every hit. decayPause counts it down by one per
     * call.
     */
    public int delay;

    public boolean flipped;

    /**
     * Shared by every instance as a work box for bounds tests. The contents are valid only until
     * the next call that loads bounds.
     */
    public static short[] scratchA = new short[4];

    public static short[] scratchB = new short[4];

    public static short[] tmpBox = new short[4], tmpBox2 = new short[4], boundsBuffer = new short[4];

    /**
     * Object state bits.
     * Bit0: facing left
     */
    public int flags;

    /**
     * Set to zero by reset and by every setState.
     */
    public int counter;

    /**
     * updateMotion clears it when the slide distance runs out and stops moving the object once it
     * is false.
     */
    public boolean active;

    /**
     * Remaining slide distance in fixed-point units. updateMotion subtracts |velX| from it on each
     * call.
     */
    public int slideX;

    public int slideY;

    /**
     * Set while a delayed action from updateTimers is still running. Ending it decrements
     * ItemTable.actionCount.
     */
    public boolean pendingAction;

    public int resumeAction;

    public int nextAction;

    public int waitTimer;

    public int repeatCount;

    public boolean resumeOnEnd;

    public boolean movingDown;

    /**
     * Stat block. stats[0] and [2] are clamped to [1] and [3]. stats[4] is added to outgoing
     * damage, stats[5] reduces incoming damage, stats[15] is the experience threshold, stats[19]
     * the level and stats[35] the experience. stats[25] and [26] mirror state and prevState.
     */
    public short[] stats = new short[41];

    /**
     * reset clears all entries. A spawned drop gets values[0], and on some picks values[1], from
     * its spawner.
     */
    public int[] values = new int[23];

    public int prevState;

    /**
     * Index into SpriteTypes.scriptData[GameCanvas.scriptIndex], or -1 when the object takes no
     * part in a script. release refuses while a script runs and this is a member.
     */
    public int scriptMember;

    /**
     * Current row in the member's script, kept between playScript calls so the search starts near
     * the last match.
     */
    public int scriptRow = 0;

    public boolean hidden;

    /**
     * Shared camera override. Its top byte supplies mode bits, and its low two bytes, where
     * non-zero, replace defaultFlags. updateCamera clears it after any call in which none of the
     * hold bits are set.
     */
    public static int tempFlags;

    public int defaultFlags;

    /**
     * Stored camera x and y that updateCamera uses in place of the computed values while a hold
     * bit is set.
     */
    public static int savedX, savedY;

    /**
     * Last camera y. It is left unchanged across a call when a mode bit skips the y computation.
     */
    private int screenY;

    /**
     * Motion resolved for one updatePhysics call, in fixed-point units. It is zeroed at the end of
     * every call.
     */
    public int moveDx;

    public int moveDy;

    /**
     * Body box in world pixels before the move, filled at the start of each sweep.
     */
    private short[] boundsA;

    /**
     * Clip window that updatePhysics applies to the swept leading edges when clipped is set.
     * resetClip widens it to the short range and clears clipped.
     */
    private short[] clipBounds;

    private boolean clipped;

    /**
     * Movement options that updatePhysics reads. 0x1000000 turns on the tile sweep, 0x1 probes for
     * ground, 0x8 cancels a probe that finds no ground, 0x10 scales one axis to the other when
     * blocked, and 0x20 computes collisions without moving.
     */
    public int moveFlags;

    /**
     * Extra horizontal displacement for one tick, added to velX in the sweep and cleared at the
     * end of updatePhysics.
     */
    public int pushX;

    /**
     * Results of the last sweep. 4 means x was stopped and 8 means y was stopped or landed. 1 and
     * 2 come from the ground probe. 0x40 or 0x80 mark which way a slope was read, and 0x100 marks
     * a two-tile slope.
     */
    private int collisionFlags;

    /**
     * Swept box after clipping, copied from tmpBounds.
     */
    private int[] endBounds;

    /**
     * Box before the move, copied from boundsA, so leading-edge travel is endBounds minus
     * startBounds.
     */
    private int[] startBounds;

    private short[] tmpBounds;

    /**
     * The booleans below are written only by checkTileCollision, after clearBlocked has set all of
     * them false.
     */
    public boolean blockedByWall;

    public boolean blockedFront;

    public boolean blockedBack;

    public boolean blockedAbove;

    public boolean touchingSolid;

    public boolean touchingFront;

    public boolean touchingBack;

    public boolean touchingAbove;

    private boolean slopeBlocked;

    /**
     * Tile id n maps to bit 1 << n: platformMask is tile 17, floorMask tiles 7, 10, 11, 15 and 16,
     * and wallMask the same without 7.
     */
    private static int platformMask = 131072;

    private static int floorMask = 101504;

    private static int wallMask = 101376;

    /**
     * Edge snap per axis index. For index i, a blocked leading edge becomes ((tile + stepDirA[i])
     * << 4) + stepDirB[i]. Moving right into column 5 gives 5*16 - 1 = 79, the last pixel before
     * that column. Moving left into column 5 gives 6*16 = 96, the first pixel after it.
     */
    private static final short[] stepDirA = {1,1,0,0};

    private static final short[] stepDirB = {0,0,-1,-1};

    /**
     * Hit data copied by cacheFrom and applied by updateAi. It is filled with 255 before each
     * copy.
     */
    private int[] cache;

    /**
     * Facing for frame-driven motion after a hit. updateAi sets it from cache[4] and setAction
     * clears it.
     */
    private int hitDirection;

    /**
     * Set by updateAi when a cached hit is applied, and cleared by reset.
     */
    public boolean dirty;

    public byte contactRight;

    public byte contactBelow;

    public byte contactLeft;

    public byte contactAbove;

    /**
     * unlink clears this link and also the hero's link when the hero points here.
     */
    public Actor linkedActor;

    public int linkMask;

    /**
     * Returned by getSlotTypes, paired with an empty list.
     */
    public static final byte[] slotTypeIds= new byte[]{2,3,8,9,7};

    /**
     * Each entry is a String[3] of text, age and kind, all stored as strings. drawMessages ages
     * the entries and removes them.
     */
    private Vector messages=new Vector();

    /**
     * -1 means no bubble is requested. setBubble acts only when the type changes.
     */
    private int bubbleType;

    private PositionedSprite bubble;

    /**
     * Set by the first drop roll in setState so it runs once per life; reset clears it.
     */
    private boolean dropRolled;

    /**
     * Allocates the per-instance work arrays. They are reused on every tick and never reallocated.
     */
    public Actor() {
        boundsA=new short[4];
        clipBounds=new short[4];
        endBounds=new int[4];
        startBounds=new int[4];
        tmpBounds=new short[4];
        cache=new int[5];
        bubbleType=-1;

    }

    /**
     * Reset object slot
     */
    public void reset() {
        // Runs in a fixed order: motion is zeroed, the sprite is made, then setAction reads the
        // sprite, and ItemTable.register and updateAi run last on the finished object.
        velX = 0;
        velY = 0;
        accelY = 0;
        accelX = 0;
        delay = 0;
        drawLayer = SpriteTypes.drawLayers[aiId];
        counter = 0;
        // Sets the bit that setAction tests before copying frame motion, so the setAction below
        // loads the first frame's starting velocity and acceleration.
        setFlags(1077936128);
        drawX = posX;
        drawY = posY;
        flipped = false;
        slotIndex = -1;
        active = false;
        pendingAction = false;
        movingDown = false;
        dropRolled = false;
        dirty = false;
        if (animation == null) {
            // The sprite is made only once. A reset object keeps its existing sprite, which the
            // new object is placed on the current pixel position of.
            if(dataIndex!=-1){
                animation=new PositionedSprite(SpriteTypes.animations[dataIndex],posX>>8,posY>>8);
            }
        }

        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        scriptMember = -1;
        linkedActor = null;
        messages.removeAllElements();
        // actionId came from the record in load, or from the template in spawnActor.
        setAction(actionId);
        ItemTable.register(this);
        setFlags(1074266112);
        // A fresh object has no pending hit and no push.
        resetAttackState();
        updateAi();
    }

    public final boolean release(){
        // Returns true only when the object was occupied and no hold applies. The first refusal is
        // for a free object.
        if (slot < 0) {
            return false;
        }
        // Members of the running script stay loaded until the script stops.
        if (GameCanvas.scriptIndex >= 0 && scriptMember >= 0) {
            return false;
        }
        if (hasFlag(-2147483392)) {
            return false;
        }
        slot=-1;
        return true;
    }

    public final boolean load(int newSlot,int id,boolean force){
        // Loading needs a free object. Callers must release or deactivate the previous occupant
        // first.
        if(this.slot>=0){
            return false;
        }
        this.actorId=id;
        // Reads offsets 2, 0, 8, 9, 5, 3 and 7 of the record. Positions are stored in pixels and
        // shifted here into fixed point, so an offset 8 value of 40 gives posX 10240.
        if(this.actorId>=0){
            this.flags=getSlotValue(2);
            // The bit tested here is the one deactivate and selectActor set and persist, so a
            // record marked that way loads only when force is true.
            if(!force&&hasFlag(-2147483646)){
                return false;
            }
            this.aiId=getSlotValue(0);
            this.posX=getSlotValue(8)<<8;
            this.posY=getSlotValue(9)<<8;
            this.level=getSlotValue(5);
            this.dataIndex=SpriteTypes.dataIndexes[this.aiId];
            this.state=getSlotValue(3);
            this.actionId=getSlotValue(7);
        }else {
            // An object with no record gets a fixed set of flags and keeps its other fields from
            // the last occupant.
            this.flags=-2147483636;
        }
        this.slot = newSlot;
        return true;
    }

    public final void unlink() {
        if (this.linkedActor != null) {
            this.linkedActor = null;
        }
        // The hero is checked separately because its link to this object would otherwise survive
        // this object being freed.
        if (GameCanvas.heroActor.linkedActor == this) {
            GameCanvas.heroActor.linkedActor = null;
        }
        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }

    }
    public final void stopScript() {
        scriptMember = -1;
        scriptRow = 0;
    }

    public final void deactivate(boolean ignored) {
        if (slot < 0) {
            return;
        }
        // The two setFlags calls and the clearFlags call are order-dependent: the later calls
        // change the bits the earlier ones set.
        setFlags(-2147483520);
        clearFlags(-2147483392);
        setFlags(-2147483646);
        velX = 0;
        if (actorId >= 0) {
            // Only the bits in 0x300000FF are saved back to record offset 2, so a later load sees
            // the bit and refuses unless forced.
            writeSlot((short) 2, this.flags & 0X300000FF);
        }
        int nextSlot;
        int oldSlot = slot;
        // The next slot is read before GameCanvas.deactivateActor, and the current slot's
        // successor is taken from it. A caller walking the actor list at this slot then continues
        // with the right successor.
        nextSlot = GameCanvas.nextActor[oldSlot];
        if (GameCanvas.deactivateActor(oldSlot) != null) {
            unlink();
            if (GameCanvas.currentActor == oldSlot) {
                GameCanvas.currentActor = nextSlot;
            }
        }
        writeSlot((short)2, this.flags & 0X300000FF);
    }

    /**
     * Write ActorSlot offset
     * @param offset
     * @param value
     */
    public final void writeSlot(short offset, int value) {
        // Objects without a record ignore writes. The value is truncated to a short, and only the
        // low 8 bits of offset are used.
        if (actorId < 0) {
            return;
        }
        if (actorId >= 0) {
            SpriteTypes.actorData[(offset & 0XFF) + SpriteTypes.actorOffsets[actorId]] = (short) value;
        }
    }

    /**
     * Write data to the ActorSlot offset according to the Index of the Object
     * @param index
     * @param offset
     * @param value
     */
    public static final void writeSlotAt(int index, short offset, int value) {
        // Same storage as writeSlot, but addressed by record index, so records of objects that are
        // not loaded can be changed.
        if (index < 0) {
            return;
        }
        SpriteTypes.actorData[(offset & 0XFF) + SpriteTypes.actorOffsets[index]] = (short) value;
    }

    /**
     * Check whether the current object contains flag flag bits
     * @param mask
     * @return Returns true if the current object flags include flag
     */
    public final boolean hasFlag(int mask) {
        // Bits 30 and 31 of mask are dropped, so the negative constants used across the class test
        // only their low bits. The method returns true only when every remaining bit is set, and a
        // mask of 0 always gives true.
        int bits = mask & 0X3FFFFFFF;
        if ((this.flags & bits) == bits) {
            return true;
        }
        return false;
    }

    /**
     * Set object direction
     * A negative dir faces left, a positive one faces right
     * @param dir
     */
    public final void setDirection(int dir) {
        // A dir of 0 changes nothing. The early return only skips the following branch.
        if (dir < 0) {
            setFlags(-2147483647);
            if (this.animation != null) {
                this.animation.direction = -1;
                return;
            }
        } else if (dir > 0) {
            clearFlags(-2147483647);
            if (this.animation != null) {
                this.animation.direction = 1;
            }
        }
    }

    /**
     * Get object direction, returns -1 when facing left otherwise returns 1
     * @return Returns 1 if the direction is forward and -1 otherwise
     */
    public final int getDirection() {
        // -2147483647 reduces to bit 0 under the mask in hasFlag.
        return hasFlag(-2147483647) ? -1 : 1;
    }

    /**
     * Convert the direction of the given parameters to 1 or -1
     * @param v
     * @return Returns 1 if v equals 1 otherwise returns -1
     */
    public static int toDirection(int v) {
        return v == 1 ? 1 : -1;
    }

    /**
     * Sets the position of the Actor slot.
     * @param px
     * @param py
     */
    public final void setPosition(int px, int py) {
        posX = px << 8;
        posY = py << 8;
    }

    /**
     * Check whether the specified object lies in the direction the current object faces
     * @param other
     * @return if it lies ahead returns true otherwise returns false
     */
    public final boolean isFacing(Actor other) {
        // True when the sign of posX - other.posX differs from the facing. When facing right,
        // other.posX 300 against posX 200 gives -100 ^ 1 < 0, so true. When facing left, -1 ^ x is
        // ~x, which is negative for x >= 0, so equal positions count as facing.
        if (((posX - other.posX) ^ getDirection()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Set current object flags
     * @param mask
     */
    public final void setFlags(int mask) {
        // Bits 30 and 31 are never stored, whatever mask is passed.
        this.flags |= mask & 0X3FFFFFFF;
    }

    /**
     * Clear the specified flag bits
     * @param mask
     */
    public final void clearFlags(int mask) {
        this.flags &= ~(mask & 0X3FFFFFFF);
    }

    /**
     * Check the AI type's flags for the given bits
     * @param mask
     * @return Returns true if any of the mask bits is set for this AI type
     */
    public final boolean hasAiFlag(int mask) {
        // True when any bit of mask is set, unlike hasFlag, which needs all of them.
        if ((SpriteTypes.aiFlags[this.aiId] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Detect whether the current behavior slot exists or overlaps with the specified object behavior slot
     * @param other
     * @return If there is a collision return true without returning false
     */
    public final boolean collidesWith(Actor other) {
        // Both are body boxes, shifted to world pixels.
        loadBounds(1, scratchA);
        other.loadBounds(1, scratchB);
        return Collision.overlaps(scratchA, scratchB);
    }

    /**
     * Get an abbreviated list in the specified Actor's ActorSlot offset list
     * @param index
     * @param out
     * @return Returns an abbreviated list in a specified length of Actor's ActorSlot offset list
     */
    public static final short[] copySlot(int index, short[] out) {
        // Copies the four shorts at record offset 10, which isOverlapping uses as a world box.
        System.arraycopy(SpriteTypes.actorData, SpriteTypes.actorOffsets[index] + 10, out, 0, 4);
        return out;
    }

    /**
     * Get the value of the Actor's ActorSlot offset list at the specified offset position
     * @param offset
     * @return Returns the value of the Actor's ActorSlot offset list at the specified offset position
     */
    public final short getSlotValue(int offset) {
        // Only the low 8 bits of offset count, so 16399 reads offset 15 and 16412 reads offset 28.
        // Without its own record, the object reads its type's record, or gets 0 if it has none.
        if (this.actorId < 0) {
            if (this.slotIndex < 0) {
                return 0;
            }
            return SpriteTypes.actorData[(offset & 0XFF) + SpriteTypes.actorOffsets[this.slotIndex]];
        }
        return SpriteTypes.actorData[(offset & 0XFF) + SpriteTypes.actorOffsets[this.actorId]];
    }

    public final void loadBounds(int which, short[] out) {

        // which == 1 selects the body box and any other value selects the attack box in entries 4
        // to 7.
        int offset = (which == 1 ? 0 : 4);

        System.arraycopy(this.animation.bounds, offset, out, 0, 4);

        // Shifts the box by the pixel anchor to turn it into world pixels.
        Collision.offsetBounds(out, posX >> 8, posY >> 8);

    }

    public final void loadBase(int which, short[] out) {
        // Copies the body box unshifted, whatever which is.
        System.arraycopy(this.animation.bounds, 0, out, 0, 4);
    }

    public boolean setState(int newState) {
        // -1 is rejected before anything changes, and false is returned.
        if (newState == -1) {
            return false;
        }
        writeSlot((short) 3, newState);
        this.prevState = this.state;
        this.state = newState;
        // Restarts the animation on every state change, even when the state is unchanged.
        animation.playAnimation(15);
        this.stats[25] = (short) this.state;
        this.stats[26] = (short) this.prevState;
        this.counter = 0;
        if (newState == 4) {
            // The drop roll happens once per actor life; reset clears dropRolled.
            if (this.hasAiFlag(128) && !this.dropRolled) {
                // Offsets 26, 15, 17, 20, 23, 27, 16, 28 and 18 to 25 are read as 16410 and up,
                // because getSlotValue masks them.
                if (this.getSlotValue(16410) > 0) {
                    GameCanvas.heroActor.addExp(2);
                }
                this.dropRolled = true;
                int[] counts = new int[4];
                int total = 0;
                counts[0] = this.getSlotValue(16399);
                counts[1] = this.getSlotValue(16401);
                counts[2] = this.getSlotValue(16404);
                counts[3] = this.getSlotValue(16407);
                // The four weights are out of the range of Collision.random(0, 1000). If their
                // total is below the roll, nothing drops.
                for (int k = 0; k < counts.length; k++) {
                    total += counts[k];
                }
                int roll = Collision.random(0, 1000);
                if (roll <= total) {
                    int acc = 0;
                    int pick = 0;
                    // Picks the bucket with acc < roll <= acc + weight. With weights 100, 50, 0
                    // and 0, a roll of 120 misses bucket 0 (120 > 100) and falls in bucket 1 (100
                    // < 120 <= 150). A roll of 0 matches no bucket, and pick stays 0.
                    for (int k = 0; k < counts.length; k++) {
                        if (roll > acc && roll <= acc + counts[k]) {
                            pick = k;
                            break;
                        }
                        acc += counts[k];
                    }
                    short bonusA = 0;
                    short bonusB = 0;
                    if (pick == 0) {
                        short typeId = this.getSlotValue(16411);
                        short count = this.getSlotValue(16400);


                        Actor first;
                        // getActor activates the drop type first, and its record's offset 15 value
                        // is copied to every spawned drop.
                        if (typeId >= 0 && count > 0 && (first = getActor(typeId, true)) != null) {
                            first.values[0] = first.getSlotValue(16399);
                            for (int k = 0; k < count; k++) {
                                Actor spawned;
                                // Spawn positions are the spawner's fixed-point coordinates,
                                // passed through unchanged.
                                if ((spawned = spawnActor(typeId, this.posX, this.posY, (this.getDirection() == -1))) != null) {
                                    spawned.values[0] = first.values[0];
                                    // Random horizontal speed of -5 to 5 pixels and upward speed
                                    // of 7 to 14 pixels, with 2 pixels of downward acceleration
                                    // added per tick.
                                    spawned.velX = Collision.random(-5, 5) << 8;
                                    spawned.velY = Collision.random(-14, -7) << 8;
                                    spawned.accelY = 512;
                                }
                            }
                        }
                    } else {
                        // Picks 1 to 3 spawn one actor of the type at slot offset 28, each with
                        // its own pair of slot values; getActor activates the type first.
                        int typeId = this.getSlotValue(16412);
                        if (pick == 1) {
                            bonusA = this.getSlotValue(16403);
                            bonusB = this.getSlotValue(16402);
                        } else if (pick == 2) {
                            bonusA = this.getSlotValue(16406);
                            bonusB = this.getSlotValue(16405);
                        } else if (pick == 3) {
                            bonusA = this.getSlotValue(16409);
                            bonusB = this.getSlotValue(16408);
                        }
                        Actor spawned = null;
                        if (typeId >= 0 && getActor(typeId, true) != null) {
                            spawned = spawnActor(typeId, this.posX, this.posY, this.getDirection() == -1);
                        }
                        if (spawned != null) {
                            spawned.values[0] = bonusB;
                            spawned.values[1] = bonusA;
                        }
                    }
                }
            }
            // The state 4 flag is set even when the drop roll was skipped.
            this.setFlags(1075838976);
        }
        return true;
    }

    /**
     * Switch to the given action and load its animation frames
     * @param action
     */
    public final void setAction(int action) {
        // actionId is stored before the checks, so it changes even when the method returns early.
        this.actionId = action;

        if (animation == null) {
            // Prints a diagnostic and leaves the object without a new animation when it has no
            // sprite.
            System.out.println("actorID>>>" + this.actorId + " , aiID>>>"
                    + SpriteTypes.actorTypes[aiId]
                    + ">>>> \u0111\u00edch ho\u1ea1t h\u1ecda (animation) s\u1ed1 li\u1ec7u v\u00ec null");
            return;
        }
        
        // This is the same flag that makes updateAnim and updateAi return early.
        if (hasFlag(1090519040)) {
            return;
        }

        // Direction and position are set before setAnimation so the new action starts from the
        // current facing and place.
        animation.direction = getDirection();

        this.animation.setPosition(posX >> 8,posY >> 8);

        this.animation.setAnimation(action);


        // Frame bytes 0 to 3 are pixel values for starting velocity and acceleration. A frame {3,
        // 0, 0, 2} gives velX 768 and accelY 512. When facing left, the x values are negated,
        // giving velX -768.
        if (hasFlag(1077936128) ) {
            byte[] frameData = animation.getFrameData();
            this.velX = frameData[0] << 8;
            this.velY = frameData[1] << 8;
            this.accelX = frameData[2] << 8;
            this.accelY = frameData[3] << 8;
            if (this.hasFlag(-2147483647)) {
                this.velX = -this.velX;
                this.accelX = -this.accelX;
            }
        }
        // The flag stays set afterwards, so later actions also load frame motion unless some other
        // code clears it.
        setFlags(1077936128);
        
        // hitDirection overrides the direction of frame-driven movement in updateAi; every new
        // action clears it.
        this.hitDirection = 0;
    }

    /**
     * Advance the animation
     */
    public final void updateAnim() {
        if (this.animation == null) {
            return;
        }
        if (hasFlag(1090519040)) {
            return;
        }
        this.animation.update();
    }

    public final void selectActor() {
        // Only works while the hero's stats[0] is above zero.
        if (GameCanvas.heroActor.stats[0] > 0) {

            // A different earlier target is taken out of its script and deactivated, so only one
            // script target exists at a time.
            if (GameCanvas.scriptTarget != null && GameCanvas.scriptTarget != this) {
                GameCanvas.scriptTarget.scriptMember = -1;
                GameCanvas.scriptTarget.deactivate(false);
            }

            // The same bit deactivate persists, written to the record so a later load skips this
            // record unless forced.
            setFlags(-2147483646);
            if (actorId >= 0) {
                writeSlot((short) 2, flags & 0X300000FF);
            }

            GameCanvas.scriptIndex = GameCanvas.findScriptForActor(actorId); // find event
            GameCanvas.scriptActor = actorId;
            GameCanvas.scriptTarget = this;
            // Step -1 puts the script before its first row.
            GameCanvas.scriptStep = -1;
        }
    }

    public final void playScript() {
        byte[] script;
        // Each row is 9 bytes: step (bytes 0 to 1), action (byte 2), x (bytes 4 to 5), y (bytes 6
        // to 7) and a flag byte (8).
        int rowCount = (script = SpriteTypes.scriptData[GameCanvas.scriptIndex][scriptMember]).length / 9;
        int base;
        // scriptRow moves one row forward or back per pass until it matches scriptStep, lies between
        // two rows, or scriptStep is past the last row.
        while (true) {
            base = scriptRow * 9;
            byte flagsB = script[base + 8];

            if (GameCanvas.scriptStep == Collision.readShort(script[base], script[base + 1])) {
                // Row effects apply only when scriptTick is a multiple of 3, matching the three
                // timer ticks per step used by the interpolation.
                if (GameCanvas.scriptTick % 3 == 0) {
                    if ((flagsB & 2) == 2) {
                        // Bit 2 of the row flags clears this flag and its absence sets it. Bit 1
                        // makes the object face left.
                        clearFlags(-2147483640);
                    } else {
                        setFlags(-2147483640);
                    }

                    if ((flagsB & 1) == 1) {
                        setFlags(-2147483647);
                    } else {
                        clearFlags(-2147483647);
                    }

                    // Bit 8 ends this object's part in the script but leaves it loaded.
                    if ((flagsB & 8) == 8) {
                        scriptMember = -1;
                        return;
                    }

                    // Bit 4 removes every member except the script's own actor.
                    if ((flagsB & 4) == 4 && this.actorId != GameCanvas.scriptActor) {
                        scriptMember = -1;
                        deactivate(false);
                        return;
                    }


                    int action = script[(base + 2)] & 0xff;


                    // Row coordinates are in pixels, so they are shifted into fixed point.
                    posX = (Collision.readShort(script[(base + 4)], script[(base + 4) + 1])) << 8;

                    posY = (Collision.readShort(script[(base + 6)], script[(base + 6) + 1])) << 8;

                    // For objects of type 2, actions 1 and 2 toggle ScreenEffects visibility and
                    // actions 9 to 11 pick scenes 1, 2 and 0. Any other action ends the script
                    // only when dataIndex is 3 and the action is not 12 or 13.
                    if (SpriteTypes.actorTypes[aiId] == 2) {
                        if (action == 1) {
                            ScreenEffects.setVisible(true);
                        } else if (action == 2) {
                            ScreenEffects.setVisible(false);
                        }
                        if (action == 9) {
                            ScreenEffects.setScene(1);
                        } else if (action == 10) {
                            ScreenEffects.setScene(2);
                        } else if (action == 11) {
                            ScreenEffects.setScene(0);
                        } else if (!(action == 12 || action == 13 || dataIndex != 3)) {
                            GameCanvas.endScript();
                        }
                    }
                    setAction(action); //SetAction
                }
                break;
            }

            // The last row's step is read as unsigned. Past it, the search stops and the row stays
            // where it is.
            if (GameCanvas.scriptStep > (Collision.readShort(script[script.length - 9], script[script.length - 9 + 1]) & 65535)) {
                break;
            }

            if (GameCanvas.scriptStep > Collision.readShort(script[(base)], script[base + 1]) && GameCanvas.scriptStep < Collision.readShort(script[(base) + 9], script[(base) + 1 + 9])) {
                break;
            }

            if (GameCanvas.scriptStep < Collision.readShort(script[base], script[base + 1])) {

                // Stepping back past row 0 clears the flag, puts the row back at 0, and skips all
                // motion.
                if (--scriptRow < 0) {
                    clearFlags(-2147483640);
                    scriptRow = 0;
                    return;
                }

            } else if (GameCanvas.scriptStep >= Collision.readShort(script[base + 9], script[base + 1 + 9])) {
                scriptRow++;
            }
        }

        // Interpolation needs a following row, so nothing moves on the last row.
        if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
            if (scriptRow < rowCount - 1) {

                short startX = Collision.readShort(script[(base + 4)], script[(base + 4) + 1]);

                short startY = Collision.readShort(script[(base + 6)], script[(base + 6) + 1]);
                short endX = Collision.readShort(script[(base + 4 + 9)], script[(base + 4 + 9) + 1]);
                short endY = Collision.readShort(script[(base + 6 + 9)], script[(base + 6 + 9) + 1]);
                // Without velocity, position is interpolated between this row and the next. Rows
                // at step 10, x 100 and step 14, x 140 with scriptTick 36 give span 12, progress 6
                // and x 120.
                int span = (Collision.readShort(script[(base + 9)], script[(base) + 1 + 9]) - Collision.readShort(script[(base)], script[(base) + 1])) * 3;
                int progress = GameCanvas.scriptTick - Collision.readShort(script[(base)], script[(base) + 1]) * 3;
                posX = (startX + ((endX - startX) * progress) / span) << 8;
                posY = (startY + ((endY - startY) * progress) / span) << 8;
            }
            return;
        }

        // With any velocity or acceleration, motion is integrated instead of interpolated, like
        // updatePhysics but without tile collision.
        velX += accelX;
        velY += accelY;
        posX += velX;
        posY += velY;

    }

    /**
     * Camera related matters.
     * Set position Set to follow
     */
    public final void updateCamera() {
        // The top byte comes only from tempFlags. The low byte and second byte each come from
        // tempFlags when its byte is non-zero, else from defaultFlags.
        int camFlags = (tempFlags & -16777216) | ((tempFlags & 255) != 0 ? tempFlags : defaultFlags) & 255 | ((tempFlags & 65280) != 0 ? tempFlags : defaultFlags) & 65280;
        if ((camFlags & 268435456) != 0 || (camFlags & 1073741824) != 0) {
            if ((camFlags & 536870912) != 0) {
                screenY = Camera.targetY;
            }
        } else {
            // The low byte sets the vertical offset in steps of 10 pixels around 8. A byte of 10
            // puts the camera 20 pixels above the object, and 8 puts it level with it.
            screenY = (posY >> 8) - (((camFlags & 255) - 8) * 10);
        }

        // The second byte sets the horizontal offset, (byte - 8) * 8 pixels. A byte of 12 gives
        // 32. The offset follows the facing only when it came from defaultFlags.
        int offset = ((((camFlags & 65280) - 2048) >> 8) << 3);
        if (getDirection() == -1 && (tempFlags & 65280) == 0) {
            offset = -offset;
        }
        int camX = (posX >> 8) - offset;
        // Hold modes: 0x02000000 keeps savedX, 0x04000000 keeps savedY and 0x08000000 keeps both.
        // Holding x also keeps the object inside the camera window.
        if ((camFlags & 33554432) != 0) {
            camX = savedX;
            clampToCamera();
        } else if ((camFlags & 67108864) != 0) {
            screenY = savedY;
        } else if ((camFlags & 134217728) != 0) {
            camX = savedX;
            screenY = savedY;
            clampToCamera();
        }

        // 0x40000000 overrides both axes with the camera's target, after the hold modes are
        // applied.
        if ((camFlags & 1073741824) != 0) {
            camX = Camera.targetX;
            screenY = Camera.targetY;
        }

        Camera.setCamera(camX, screenY);
        // An override with no hold bit lasts one call. Hold bits keep tempFlags, so the hold lasts
        // until some other code clears them.
        if ((camFlags & 33554432) == 0 && (camFlags & 67108864) == 0 && (camFlags & 134217728) == 0 && (camFlags & 268435456) == 0 && (camFlags & 1073741824) == 0 && (camFlags & 536870912) == 0) {
            tempFlags = 0;
        }
    }

    /**
     * Keep the object within the camera's horizontal range
     */
    private void clampToCamera() {
        // Uses the body edge on the facing side: the left edge when facing right, the right edge
        // when facing left.
        short edge = this.getDirection() == 1 ? this.animation.bounds[0] : this.animation.bounds[2];
        // Keeps the facing-side body edge within 64 pixels of Camera.targetX. The object is stopped
        // only while moving toward the limit, so moving back inward is not blocked.
        if (this.posX <= (Camera.targetX - 64 + Math.abs(edge)) << 8 && this.velX <= 0) {
            // With Camera.targetX 100 and an edge of -8, the limit is 100 - 64 + 8 = 44 pixels,
            // stored in fixed point.
            this.posX = (Camera.targetX - 64 + Math.abs(edge)) << 8;
            this.accelX = 0;
            this.velX = 0;
            return;
        }

        if (this.posX >= (Camera.targetX + 64 - Math.abs(edge)) << 8 && this.velX >= 0) {
            this.posX = (Camera.targetX + 64 - Math.abs(edge)) << 8;
            this.accelX = 0;
            this.velX = 0;
        }
    }

    /**
     * Delay count
     */
    public final void decayPause() {
        // delay counts down to 0; applyHit has no effect while it is positive.
        delay--;
        if (delay <= 0) {
            delay = 0;
        }
    }

    /**
     * Reset behavior parameters
     */
    public final void resetMotion() {
        // Clears per-tick push, collision results and the clip window. The flags read by
        // updatePhysics are cleared with them, so they must be set again before the next call.
        this.moveFlags = 0;
        this.pushX = 0;
        this.collisionFlags = 0;
        resetClip();
    }
    private void resetClip() {
        clipBounds[0] = -32767;
        clipBounds[1] = -32767;
        clipBounds[2] = 32767;
        clipBounds[3] = 32767;
        clipped = false;
    }

    public final void updatePhysics() {
        // Without 0x1000000, the object moves by its raw velocity and no tile checks run.
        if ((this.moveFlags & 0X1000000) != 0) {
            this.collisionFlags = 0;
            this.loadBounds(1, this.boundsA);
            // A body with zero width or height skips the sweep, and its move stays at the zero
            // left by the last call.
            if (this.boundsA[0] != this.boundsA[2] && this.boundsA[1] != this.boundsA[3]) {
                int dx = this.velX + this.pushX;
                int dy = this.velY;
                // With no vertical speed, 0x1 probes 5120, or 20 pixels, downward so the object
                // can snap onto ground below.
                if (this.velY == 0 && (this.moveFlags & 0X1) != 0) {
                    this.collisionFlags |= 1;
                    dy = 5120;
                }
                // Indexes of the leading edges. x uses 2 (right) when dx >= 0 and 0 (left)
                // otherwise, and y uses 3 (bottom) when dy >= 0 and 1 (top) otherwise.
                int axisX = dx >= 0 ? 2 : 0;
                int axisY = dy >= 0 ? 3 : 1;
                // Only the leading edges are moved, so tmpBounds covers the whole path from start
                // to end.
                System.arraycopy(this.boundsA, 0, this.tmpBounds, 0, 4);
                this.tmpBounds[axisX] += dx >> 8;
                this.tmpBounds[axisY] += dy >> 8;
                short[] before = this.boundsA;
                short[] after = this.tmpBounds;
                int flagsOut = 0;
                int resultFlags;
                if (!(after[axisX] == before[axisX] && after[axisY] == before[axisY])) {
                    // A leading edge outside the clip window is set to the window's value for that
                    // edge, and the window is reset after one use.
                    if (this.clipped) {
                        if (after[axisX] < this.clipBounds[0] || after[axisX] > this.clipBounds[2]) {
                            after[axisX] = this.clipBounds[axisX];
                            flagsOut = 4;
                        }
                        if (after[axisY] < this.clipBounds[1] || after[axisY] > this.clipBounds[3]) {
                            after[axisY] = this.clipBounds[axisY];
                            flagsOut |= 8;
                        }
                        this.resetClip();
                    }

                    // halfY is 1 when moving down, so the scan begins one pixel below the bottom
                    // edge. Moving up, it begins at the top edge itself.
                    int halfY = axisY >> 1;
                    short oldLeadX = before[axisX];
                    int scanStartY = before[axisY] + halfY;
                    short oldTrailX = before[2 - axisX];
                    short oldTrailY = before[4 - axisY];
                    short newLeadX = after[axisX];
                    short newLeadY = after[axisY];
                    int oldLeadCol = oldLeadX >> 4;
                    int oldTrailCol = oldTrailX >> 4;
                    int newLeadCol = newLeadX >> 4;
                    int scanStartRow = scanStartY >> 4;
                    int oldTrailRow = oldTrailY >> 4;
                    int newLeadRow = newLeadY >> 4;
                    // Each step is +1 or -1: axisX 2 gives +1 and 0 gives -1, and axisY 3 gives +1
                    // and 1 gives -1.
                    int stepX = axisX - 1;
                    int stepY = axisY - 2;
                    // When the vertical travel stays in one row, only the leading column can
                    // block. Otherwise the column scan starts at the trailing column, so floors
                    // under the whole width are found.
                    int horizontal = (scanStartRow == newLeadRow ? 1 : 0);
                    int cur = horizontal != 0 ? oldLeadCol : oldTrailCol;
                    // Both end values are exclusive: they lie one step past the new leading column
                    // and row.
                    int endX = newLeadCol + stepX;
                    int endY = newLeadRow + stepY;
                    this.movingDown = stepY == 1;

                    // scan x
                    outer:
                    for (; cur != endX; cur += stepX) {
                        if (horizontal == 0) {
                            horizontal = (cur == oldLeadCol ? 1 : 0);
                        }
                        int corner = (horizontal == 0 ? 1 : 0);
                        int row = horizontal != 0 ? oldTrailRow : scanStartRow;

                        // scan y
                        int pos = row;
                        
                        for (;;) {
                            if (pos == endY) {
                                break;
                            }
                            if (corner == 0) {
                                corner = (pos == scanStartRow ? 1 : 0);
                            }
                            // The tile id is turned into bit 1 << id and tested against the three
                            // masks, giving local bits 4 (wall), 8 (floor) and 0x200 (platform).
                            int tileBits = 1 << GameCanvas.mapRenderer.map.getTile(cur, pos);
                            int bits = 0;
                            if ((tileBits & wallMask) != 0) {
                                bits = 4;
                            }
                            if ((tileBits & floorMask) != 0) {
                                bits |= 8;
                            }
                            if ((tileBits & platformMask) != 0) {
                                bits |= 0X200;
                            }
                            // A vertical stop needs corner, set once the scan reaches the row of
                            // the old leading y edge. There, floorMask tiles always stop it, and
                            // tile 17 stops it only while moving down. A horizontal stop needs
                            // horizontal, set once the scan reaches the old leading column, and a
                            // wallMask tile.
                            if (!(corner != 0 && ((bits & 8) != 0 || ((bits & 0X200) != 0 && stepY == 1)))) {
                                if (horizontal != 0 && (bits & 4) != 0) {
                                    flagsOut |= 4;
                                    // Snaps the leading x edge to the pixel just before the
                                    // blocking column, using stepDirA and stepDirB, and ends the
                                    // scan of all columns.
                                    after[axisX] = (short)((((cur + stepDirA[axisX]) << 4) + stepDirB[axisX]));
                                    break outer;
                                }
                                pos += stepY;
                            } else {
                                flagsOut |= 8;
                                // Snaps the leading y edge next to the blocking row. Setting endY
                                // to that row shortens the scans of later columns so they cannot
                                // stop at a farther row.
                                after[axisY] = (short)((((pos + stepDirA[axisY]) << 4) + stepDirB[axisY]));
                                endY = pos + stepY;
                                break;
                            }
                        }
                    }
                    resultFlags = flagsOut;
                } else {
                    resultFlags = 0;
                }
                this.collisionFlags |= resultFlags;
                // endBounds is copied again below together with startBounds, so the deltas use the
                // clipped box.
                this.endBounds[0] = this.tmpBounds[0];
                this.endBounds[1] = this.tmpBounds[1];
                this.endBounds[2] = this.tmpBounds[2];
                this.endBounds[3] = this.tmpBounds[3];
                if ((this.moveFlags & 0X4) != 0) {
                    this.collisionFlags |= resultFlags;
                }
                this.startBounds[0] = this.boundsA[0];
                this.startBounds[1] = this.boundsA[1];
                this.startBounds[2] = this.boundsA[2];
                this.startBounds[3] = this.boundsA[3];
                this.endBounds[0] = this.tmpBounds[0];
                this.endBounds[1] = this.tmpBounds[1];
                this.endBounds[2] = this.tmpBounds[2];
                this.endBounds[3] = this.tmpBounds[3];
                // Travel of the leading edges in whole pixels after blocking and clipping.
                int deltaX = this.endBounds[axisX] - this.startBounds[axisX];
                int deltaY = this.endBounds[axisY] - this.startBounds[axisY];
                // With 0x10 set and either axis blocked, both axes are cut to the smaller share.
                // dx 2560 with deltaX 5 gives ratio 512, and dy 2560 with deltaY 2 gives ratio
                // 1280. The larger ratio wins, so deltaX becomes 2560 / 1280 = 2. A ratio at or
                // below 256 stops both axes.
                if ((this.moveFlags & 0X10) != 0 && (this.collisionFlags & 0XC) != 0) {
                    if (deltaX == 0) {
                        deltaY = 0;
                    } else if (deltaY == 0) {
                        deltaX = 0;
                    } else {
                        int ratioX = dx / deltaX;
                        int ratioY = dy / deltaY;
                        if (ratioX <= 256 || ratioY <= 256) {
                            deltaX = 0;
                            deltaY = 0;
                        } else if (ratioX < ratioY) {
                            deltaX = dx / ratioY;
                        } else if (ratioX > ratioY) {
                            deltaY = dy / ratioX;
                        }
                    }
                }
                if ((this.collisionFlags & 0X1) != 0) {
                    // A probe that travelled its full 20 pixels found no ground. With 0x8 the move
                    // is cancelled and bit 1 becomes bit 2. Without 0x8 the object falls the full
                    // 20 pixels. When ground was found, bit 1 is cleared and the object lands.
                    if (deltaY == dy >> 8) {
                        if ((this.moveFlags & 0X8) != 0) {
                            deltaX = 0;
                            deltaY = 0;
                            this.collisionFlags &= -2;
                            this.collisionFlags |= 0X2;
                        }
                    } else {
                        this.collisionFlags &= -2;
                    }
                }
                // Landing on slopes is checked only when not rising, at the anchor point shifted
                // by the resolved move. 0x13F0 covers tiles 4 to 9 and 12.
                if (this.velY >= 0) {
                    int probeX = (this.posX >> 8) + deltaX;
                    int probeY = (this.posY >> 8) + deltaY;
                    int tx = probeX >> 4;
                    int ty = probeY >> 4;
                    int tile = GameCanvas.mapRenderer.map.getTile(tx, ty);
                    int foundY;
                    landing: {
                        int bitsY;
                        if (((bitsY = 1 << tile) & 0X13F0) == 0) {
                            // No slope tile at the probe: the pixel below is tried. If that also
                            // misses, foundY stays -1 and nothing snaps.
                            ty = probeY + 1 >> 4;
                            tile = GameCanvas.mapRenderer.map.getTile(tx, ty);
                            if (((bitsY = 1 << tile) & 0X13F0) == 0) {
                                foundY = -1;
                                break landing;
                            }
                        } else if ((bitsY & 0X80) != 0) {
                            // On tile 7, the tile above is used when it is one of the slope tiles,
                            // otherwise tile 7 is kept.
                            tile = GameCanvas.mapRenderer.map.getTile(tx, --ty);
                            if (((bitsY = 1 << tile) & 0X13F0) == 0) {
                                ty++;
                                tile = GameCanvas.mapRenderer.map.getTile(tx, ty);
                                bitsY = 1 << tile;
                            }
                        }

                        int resultY;
                        if ((bitsY & 0X1370) != 0) {
                            // sub is the x inside the tile. It is mirrored to 16 - sub unless
                            // TileMap.mapFlags has 0x80, and 0x40 or 0x80 in collisionFlags
                            // records which way it was read.
                            int sub = probeX & 0XF;
                            if ((TileMap.mapFlags & 0X80) == 0) {
                                sub = 16 - sub;
                                this.collisionFlags |= 0X40;
                            } else {
                                this.collisionFlags |= 0X80;
                            }
                            if ((bitsY & 0X70) != 0) {
                                // Tiles 4 to 6 form one slope 48 pixels wide that rises 16 pixels.
                                // For tile 5 at row 3 with sub 10, the surface is 64 - (16 + 10) /
                                // 3 = 56.
                                resultY = (ty + 1 << 4) - ((6 - tile << 4) + sub) / 3;
                            } else if ((bitsY & 0X300) != 0) {
                                // Tiles 8 and 9 form a slope 32 pixels wide that rises 16, so tile
                                // 8 with sub 0 is 16 pixels above the bottom of its row.
                                resultY = (ty + 1 << 4) - ((9 - tile << 4) + sub) / 2;
                                this.collisionFlags |= 0X100;
                            } else {
                                // Tile 12 rises one pixel per pixel. Tile 7, the only remaining
                                // case, lands on the top of its row.
                                resultY = (ty + 1 << 4) - sub;
                            }
                        } else {
                            resultY = ty << 4;
                        }
                        foundY = resultY;
                    }
                    if (foundY >= 0) {
                        // Moves the probe point to one pixel above the surface.
                        deltaY += foundY - probeY - 1;
                        this.collisionFlags |= 0X8;
                    }
                }
                // An axis that was not shortened keeps its full sub-pixel motion. A shortened axis
                // moves by whole pixels.
                if (dx >> 8 == deltaX) {
                    this.moveDx = dx;
                } else {
                    this.moveDx = deltaX << 8;
                }
                if (dy >> 8 == deltaY) {
                    this.moveDy = dy;
                } else {
                    this.moveDy = deltaY << 8;
                }
            }
            // Runs the contact tests on the box at its new place, with the facing as the front.
            loadBounds(1, scratchA);
            if (this.moveDx != 0) {
                scratchA[0] += this.moveDx >> 8;
                scratchA[2] += this.moveDx >> 8;
            }
            if (this.moveDy != 0) {
                scratchA[1] += this.moveDy >> 8;
                scratchA[3] += this.moveDy >> 8;
            }
            checkTileCollision(scratchA, getDirection());
        } else {
            this.collisionFlags = 0;
            this.moveDx = this.velX;
            this.moveDy = this.velY;
        }
        // With 0x20 set, collisions are computed but the position and velocity stay unchanged.
        if ((this.moveFlags & 0X20) == 0) {
            this.posX += this.moveDx;
            this.posY += this.moveDy;
            this.velX += this.accelX;
            this.velY += this.accelY;
        }
        this.moveDy = 0;
        this.moveDx = 0;
        // onTick runs after the move and before pushX is cleared, so an override can still read
        // this tick's push.
        onTick();
        this.pushX = 0;
    }

    /**
     * Empty hook called once per updatePhysics.
     */
    public void onTick() {
    }

    /**
     * 重力作用
     */
    public final void applyGravity() {
        // Sweeps 25600, or 100 pixels, down in one call, so the object snaps to the ground within
        // that distance when the tile sweep is on. velY ends at 0, not at its old value.
        velY = 25600;
        updatePhysics();
        velY = 0;
    }

    public final void bounce() {
        short bodyLeft = this.animation.bounds[0];
        short bodyRight = this.animation.bounds[2];
        // Mirrors the body box around the anchor and moves the anchor so the box keeps its world
        // place. With left -6 and right 10, posX moves 4 pixels and the box becomes -10 to 6,
        // still covering the same pixels.
        posX += bodyLeft + bodyRight << 8;
        this.animation.setBound(0, -bodyRight);
        this.animation.setBound(2, -bodyLeft);
        // Entries 8 and 9 and attack entries 4 and 6 are each negated where they are, not swapped.
        short extraA = this.animation.bounds[8];
        short extraB = this.animation.bounds[9];
        this.animation.setBound(8, -extraA);
        this.animation.setBound(9, -extraB);
        short attackLeft = this.animation.bounds[4];
        short attackRight = this.animation.bounds[6];
        this.animation.setBound(4, -attackLeft);
        this.animation.setBound(6, -attackRight);
        setDirection(-getDirection());
        // setDirection already set the sprite direction, so this line sets it to the same value.
        this.animation.direction=getDirection();
        velX = -velX;
        accelX = -accelX;
    }

    /**
     * 清除阻碍碰撞事件
     */
    public final void clearBlocked() {
        blockedByWall = false;
        blockedAbove = false;
        touchingSolid = false;
        touchingFront = false;
        touchingBack = false;
        slopeBlocked = false;
        touchingAbove = false;
        blockedBack = false;
        blockedFront = false;
    }

    /**
     * 检测碰撞
     * @param box
     * @param dir
     */
    public final void checkTileCollision(short[] box, int dir) {
        // box is in pixels and dir picks the front. The Front flags refer to the column ahead (dir
        // side) and the Back flags to the column behind, so at the left map edge blockedBack is
        // set when dir > 0.
        clearBlocked();
        // If the bottom edge is outside the map's height, blockedByWall is set and no other test
        // runs. The top is clamped to pixel 1.
        if (box[3] < GameCanvas.mapRenderer.map.pixelHeight - 1 && box[3] > 0) {
            if (box[1] <= 0) {
                box[1] = 1;
            }
            if (box[0] <= 1) {
                if (dir > 0) {
                    blockedBack = true;
                } else {
                    blockedFront = true;
                }
            }
            if (box[2] >= GameCanvas.mapRenderer.map.pixelWidth - 1) {
                if (dir < 0) {
                    blockedBack = true;
                } else {
                    blockedFront = true;
                }
            }
            // The Edge values are the tiles one pixel outside each side of the box, and mid is the
            // center tile.
            int tileLeft = box[0] / 16;
            int tileRight = box[2] / 16;
            int tileTop = box[1] / 16;
            int tileBottom = box[3] / 16;
            int midX = (box[0] + box[2]) / 32;
            int midY = (box[1] + box[3]) / 32;
            int leftEdge = (box[0] - 1) / 16;
            int rightEdge = (box[2] + 1) / 16;
            int topEdge = (box[1] - 1) / 16;
            int bottomEdge = (box[3] + 1) / 16;
            int frontX;
            int backX;
            int frontEdge;
            int backEdge;
            if (dir > 0) {
                frontX = tileRight;
                backX = tileLeft;
                frontEdge = rightEdge;
                backEdge = leftEdge;
            } else {
                frontX = tileLeft;
                backX = tileRight;
                frontEdge = leftEdge;
                backEdge = rightEdge;
            }
            // tileData is row-major with map.columns entries per row, and the low 6 or 7 bits of
            // each byte hold the tile id.
            int rowTop = tileTop * GameCanvas.mapRenderer.map.columns;
            int rowBottom = tileBottom * GameCanvas.mapRenderer.map.columns;
            int midIdx = rowBottom + midX;
            byte midTile = GameCanvas.mapRenderer.map.tileData[midIdx];
            // Tile 14 under the bottom center ends the check early, leaving every other flag
            // false.
            if ((midTile & 0X3F) == 14) {
                blockedByWall = true;
                return;
            }
            // Walks the column one pixel beyond the front, from the top row to the bottom row, and
            // tile 10 there blocks the front.
            int scanA = rowTop + frontEdge;
            int frontRow = tileTop - 1;
            while (frontRow != tileBottom) {
                ++frontRow;
                byte tile;
                if (((tile = GameCanvas.mapRenderer.map.tileData[scanA]) & 0X7F) >= 10 && (tile & 0X7F) == 10) {
                    blockedFront = true;
                }
                scanA += GameCanvas.mapRenderer.map.columns;
            }
            // Tile 11 in the front column, from the top down to the middle row, counts only when
            // the tile above it is below id 10.
            int scanB = rowTop + frontEdge;
            int slopeRow = tileTop - 1;
            while (slopeRow != midY) {
                ++slopeRow;
                if ((GameCanvas.mapRenderer.map.tileData[scanB] & 0X3F) == 11 && (GameCanvas.mapRenderer.map.tileData[scanB - GameCanvas.mapRenderer.map.columns] & 0X7F) < 10) {
                    slopeBlocked = true;
                }
                scanB += GameCanvas.mapRenderer.map.columns;
            }
            // Uses the bottom row, or the row below it when the pixel under the box falls in the
            // next row.
            int scanC = rowBottom + frontX;
            if (bottomEdge > tileBottom) {
                scanC += GameCanvas.mapRenderer.map.columns;
            }
            // Visits every column from front to back inclusive. With dir 1, frontX 5 and backX 3,
            // it checks 5, 4 and 3.
            int stepPos = frontX + dir;
            while (stepPos != backX) {
                stepPos -= dir;
                byte tile = GameCanvas.mapRenderer.map.tileData[scanC];
                // Ground counts as ids 10 and up other than 17, ids 4 to 9, or tile 17 while the
                // last sweep was moving down. touchingFront marks the front column and
                // touchingBack the back one.
                if ((tile & 0X7F) >= 10 && (tile & 0X7F) != 17 || (tile & 0X3F) >= 4 && (tile & 0X3F) <= 9 || this.movingDown && (tile & 0X7F) == 17) {
                    touchingSolid = true;
                    if (stepPos == frontX) {
                        touchingFront = true;
                    }
                    if (stepPos == backX) {
                        touchingBack = true;
                    }
                    if ((tile & 0X3F) == 14) {
                        blockedByWall = true;
                    }
                }
                scanC -= dir;
            }
            // Tile 10 anywhere in the column beyond the back blocks the back.
            int scanD = rowTop + backEdge;
            int backRow = tileTop - 1;
            while (backRow != tileBottom) {
                ++backRow;
                if ((GameCanvas.mapRenderer.map.tileData[scanD] & 0X7F) == 10) {
                    blockedBack = true;
                }
                scanD += GameCanvas.mapRenderer.map.columns;
            }
            int scanE = rowTop + frontX;
            // Same for the row one pixel above the box top; blockedAbove is set from that row.
            if (topEdge < tileTop) {
                scanE -= GameCanvas.mapRenderer.map.columns;
            }
            int stepPos2 = frontX + dir;
            while (stepPos2 != backX) {
                stepPos2 -= dir;
                byte tile;
                // A tile 11 in the overhead row followed by a solid tile one column toward the
                // front sets slopeBlocked, except in the back column.
                if (((tile = GameCanvas.mapRenderer.map.tileData[scanE]) & 0X3F) == 11 && (GameCanvas.mapRenderer.map.tileData[scanE + dir] & 0X3F) >= 10 && stepPos2 != backX) {
                    slopeBlocked = true;
                }
                if ((tile & 0X7F) >= 10 && (tile & 0X7F) != 17) {
                    blockedAbove = true;
                }
                scanE -= dir;
            }
            // After the loop, scanE + dir points at the back column of the overhead row, so a
            // solid tile there cancels slopeBlocked when blockedAbove is set.
            if (blockedAbove && slopeBlocked && (GameCanvas.mapRenderer.map.tileData[scanE + dir] & 0X7F) >= 10) {
                slopeBlocked = false;
            }
            return;
        }
        blockedByWall = true;
    }

    /**
     * Attack scene
     *
     * @param other
     * @return Determines whether the specified object is in attack range
     * If it is within range, return true, otherwise return false.
     */
    public final boolean isInRange(Actor other) {
        if (other != null) {
            // Tests this object's attack box against the other's body box.
            loadBounds(2, scratchA);
            other.loadBounds(1, scratchB);
            return Collision.overlaps(scratchA, scratchB);
        }
        return false;
    }

    /**
     * Cache the other object's current attack frame data
     * @param other
     */
    public final void cacheFrom(Actor other) {
        for (int idx = 0; idx < this.cache.length; idx++) {
            // All five entries are overwritten below.
            this.cache[idx] = 255;
        }
        // cache[0] is the action to switch to and [1] the sync value. [2] is the push distance
        // signed by the attacker's facing, [3] the damage passed to applyHit including the
        // attacker's stats[4], and [4] the attacker's facing.
        this.cache[0] = other.animation.getHitAction(other.actionId, other.animation.currentFrame);
        this.cache[1] = other.getFrameSync();
        this.cache[2] = other.getFramePush() * other.getDirection();
        this.cache[3] = other.getFrameDamage() + other.stats[4];
        this.cache[4] = other.getDirection();
    }

    private int getFrameSync() {
        // The next three helpers read the attack data of the current action and frame from the
        // sprite.
        return this.animation.attackSync(actionId, animation.currentFrame);
    }

    private int getFramePush() {
        return this.animation.attackPush(actionId, animation.currentFrame);
    }

    private int getFrameDamage() {
        return this.animation.attackDamage(actionId, animation.currentFrame);
    }

    public final void syncToAnimation() {
        this.animation.syncValue = getFrameSync();
    }

    public final boolean isAnimActive() {
        if (this.animation == null) {
            return false;
        }
        // True only when the frame is marked attack-active and the sprite's animState is 0.
        if (this.animation.isAttackActive(actionId, animation.currentFrame) && this.animation.animState == 0) {
            return true;
        }
        return false;
    }

    /**
     * Determines if it overlaps with the specified object
     * @param other
     * @return If true is returned then the two objects overlapped not false otherwise.
     */
    public final boolean isOverlapping(Actor other) {
        // Tests the other's body against the world box stored at offsets 10 to 13 of this object's
        // record.
        other.loadBounds(1, scratchA);
        copySlot(actorId, scratchB);
        return Collision.overlaps(scratchA, scratchB);
    }

    /**
     * Collision detection
     * @param other
     * @param mask
     * @return
     */
    public final int getCollisionFlags(Actor other, int mask) {
        int hits = 0;
        // Returns 0 unless the mask has bit 1, 2 or 4, so bit 8 is tested only alongside one of
        // them. Bit 0x10 forces each test even when the two are not closing.
        if ((mask & 0X7) == 0) {
            return 0;
        }
        other.loadBounds(1, scratchA);
        loadBounds(1, scratchB);
        int forced = ((mask & 0X10) != 0 ? 1 : 0);
        // Bit 4 is the facing side. A test counts when the other is ahead and the two are closing.
        // The near edges are then extended by one tick of velocity, tested, and restored so the
        // scratch boxes hold plain body boxes again.
        if ((mask & 0X4) == 4) {
            int ok;
            int idxA;
            int idxB;
            if (!hasFlag(-2147483647)) {
                ok = !(other.velX >= 0 && velX <= 0 || other.posX < posX) ? 1 : 0;
                idxA = 0;
                idxB = 2;
            } else {
                ok = !(other.velX <= 0 && velX >= 0 || other.posX > posX) ? 1 : 0;
                idxA = 2;
                idxB = 0;
            }
            if (forced != 0 || ok != 0) {
                if (ok != 0) {
                    scratchA[idxA] += other.velX >> 8;
                    scratchB[idxB] += velX >> 8;
                }
                if (Collision.overlaps(scratchA, scratchB)) {
                    hits = 4;
                }
                if (ok != 0) {
                    scratchA[idxA] -= other.velX >> 8;
                    scratchB[idxB] -= velX >> 8;
                }
            }
        }
        // Bit 8 is the side behind, set up as the mirror of bit 4.
        if ((mask & 0X8) == 8) {
            int ok;
            int idxA;
            int idxB;
            if (!hasFlag(-2147483647)) {
                ok = !(other.velX <= 0 && velX >= 0 || other.posX > posX) ? 1 : 0;
                idxA = 2;
                idxB = 0;
            } else {
                ok = !(other.velX >= 0 && velX <= 0 || other.posX < posX) ? 1 : 0;
                idxA = 0;
                idxB = 2;
            }
            if (forced != 0 || ok != 0) {
                if (ok != 0) {
                    scratchA[idxA] += other.velX >> 8;
                    scratchB[idxB] += velX >> 8;
                }
                if (Collision.overlaps(scratchA, scratchB)) {
                    hits |= 8;
                }
                if (ok != 0) {
                    scratchA[idxA] -= other.velX >> 8;
                    scratchB[idxB] -= velX >> 8;
                }
            }
        }
        if ((mask & 0X1) == 1) {
            // Bit 1 is for the other landing on top. It needs the other's bottom at or above this
            // object's middle and the two closing vertically. The other's bottom and this object's
            // top are then extended by one tick of velocity.
            int ok = !(other.velY <= 0 && velY >= 0 || (posY >> 8) + (this.animation.bounds[1] + this.animation.bounds[3]) / 2 < (other.posY >> 8) + other.animation.bounds[3]) ? 1 : 0;
            if (forced != 0 || ok != 0) {
                if (ok != 0) {
                    scratchA[3] += other.velY >> 8;
                    scratchB[1] += velY >> 8;
                }
                if (Collision.overlaps(scratchA, scratchB)) {
                    hits |= 0X1;
                }
                if (ok != 0) {
                    scratchA[3] -= other.velY >> 8;
                    scratchB[1] -= velY >> 8;
                }
            }
        }
        if ((mask & 0X2) == 2) {
            // Bit 2 is the mirror of bit 1: the other is below, and the other's top and this
            // object's bottom are extended.
            int ok = !(other.velY >= 0 && velY <= 0 || (posY >> 8) + (this.animation.bounds[3] + this.animation.bounds[1]) / 2 > (other.posY >> 8) + other.animation.bounds[1]) ? 1 : 0;
            if (forced != 0 || ok != 0) {
                if (ok != 0) {
                    scratchA[1] += other.velY >> 8;
                    scratchB[3] += velY >> 8;
                }
                if (Collision.overlaps(scratchA, scratchB)) {
                    hits |= 0X2;
                }
                if (ok != 0) {
                    scratchA[1] -= other.velY >> 8;
                    scratchB[3] -= velY >> 8;
                }
            }
        }
        return hits;
    }

    /**
     * Get the Actor instance object of the specified Type
     *
     * @param typeIdx
     * @param create passed on when the actor has to be activated
     * @return The actor of the type, activated and reset if needed; null if it cannot be activated
     */
    public static Actor getActor(int typeIdx, boolean create) {
        // A type with no active object is activated and reset first. If activation fails, the
        // method returns null.
        if (GameCanvas.actorSlots[typeIdx] < 0) {
            Actor found;
            if ((found = GameCanvas.activateActor(typeIdx, create)) == null) {
                return null;
            }
            found.reset();
        }
        return GameCanvas.actors[GameCanvas.actorSlots[typeIdx]];
    }

    public boolean updateAi() {
        boolean back = false;
        // In screen state 2 nothing runs. ItemTable.handleActor runs only outside screen states 15
        // to 19, with no busy or pending items.
        if (GameCanvas.state == 2) {
            return false;
        }

        if (GameCanvas.state != 16 &&
                GameCanvas.state != 19 &&
                GameCanvas.state != 15 &&
                GameCanvas.state != 17 &&
                GameCanvas.state != 18 &&
                ItemTable.actionCount == 0 &&
                ItemTable.slideCount == 0) {
            boolean blockFlag = false;
            if (!(this.level < 0 || this.hidden || ItemTable.locked)) {
                ItemTable.handleActor(this);
                this.stats[25] = -1;
                this.stats[26] = -1;
                // handleActor can set hidden, and then the frame ends here with false.
                if (this.hidden) {
                    blockFlag = true;
                }
            }
            if (blockFlag) {
                return false;
            }
        }
        // This flag skips all remaining AI for the frame.
        if (this.hasFlag(-2147483616)) {
            return false;
        }

        // This is the flag pushActor sets on the hero. It is cleared first so the hit is applied
        // once, whether applyHit accepts it or not.
        if (this.hasFlag(1082130432)) {
            this.clearFlags(1082130432);
            if (this.applyHit(this.cache[3]) && !this.hasFlag(1090519040)) {
                this.setAction(this.cache[0]);
                this.hitDirection = this.cache[4];
                this.animation.syncValue = this.cache[1];
                // aiFlag 8 sends the knockback through pushX, which updatePhysics adds to the tile
                // sweep, so walls stop it. Other types move posX directly.
                if (this.hasAiFlag(8)) {
                    this.pushX = this.cache[2] << 8;
                } else {
                    this.posX += this.cache[2] << 8;
                }
                this.dirty = true;
            }
        }

        if (!hasFlag(1090519040)) {
            back=true;
        } else {
            return false;
        }

        // Frame damage 11 moves against the facing. Other moving frames use hitDirection when
        // non-zero, else the facing.
        if (this.isAnimActive() && this.getFramePush() != 0 && this.getFrameDamage() == 11) {
            if (this.hasAiFlag(8)){
                this.pushX = (this.getFramePush() << 8) * -this.getDirection();
            }else {
                this.posX += (this.getFramePush() << 8) * -this.getDirection();
            }
        } else if (this.isAnimActive() && this.getFramePush() != 0) {
            int dirStep = this.hitDirection == 0 ? this.getDirection() : this.hitDirection;
            if (this.hasAiFlag(8)) {
                this.pushX = (this.getFramePush() << 8) * dirStep;
            } else {
                this.posX += (this.getFramePush() << 8) * dirStep;
            }
        }
        return back;
    }

    /**
     * Apply this object's active attack frame to the hero when it is in range
     */
    public final void pushActor() {
        loadBounds(2, scratchA);
        // An empty attack box means the frame cannot hit.
        if (scratchA[0] == scratchA[2] || scratchA[1] == scratchA[3]) {
            return;
        }

        if (!this.isAnimActive()) {
            return;
        }

        if (this.isInRange(GameCanvas.heroActor)) {
            this.syncToAnimation();
            // Queues the hit on the hero. The hero's next updateAi applies cache[3] through
            // applyHit.
            GameCanvas.heroActor.setFlags(1082130432);
            GameCanvas.heroActor.cacheFrom(this);
            // A hero not facing the attacker is turned around by bounce, so it ends up facing the
            // attacker.
            if (!GameCanvas.heroActor.isFacing(this)) {
                GameCanvas.heroActor.bounce();
            }
        }
    }

    public void draw(Graphics graphics) {
        if(this.animation==null){
            return;
        }
        // The sprite is placed at the current pixel position before each draw. Messages and the
        // bubble are placed relative to the camera.
        this.animation.setPosition(posX>>8,posY>>8);
        this.animation.drawWithOffset(graphics, null);
        drawMessages(graphics,(posX>>8)-Camera.x,(posY>>8)-Camera.y);
        drawBubble(graphics);
    }

    public byte[][] getSlotTypes() {
        return new byte[][]{slotTypeIds, new byte[0]};
    }

    /**
     * Auxiliary message drawing
     * @param value
     * @param text
     * @param kind
     */
    public final void addMessage(int value,String text,byte kind){
        if(text==null){
            // A null text becomes the number's string. A damage of -30 gives "-30", which
            // drawMessages draws with the digit strip.
            text=String.valueOf(value);
        }
        messages.addElement(new String[]{text,String.valueOf(0),String.valueOf(kind)});
    }

    /**
     * 绘制自动消失的信息提示
     * @param graphics
     * @param x
     * @param y
     */
    public final void drawMessages(Graphics graphics, int x, int y) {
        if (this.messages.size() == 0) {
            return;
        }

        int w=0,h=0;
        // Without a digit image, w and h stay 0, so digit messages get zero width and height.
        if (GameCanvas.digitImages[0] != null) {
            w =GameCanvas.digitImages[0].getWidth() / 10;
            h=GameCanvas.digitImages[0].getHeight() / 10;
        }


        String[] row = null;
        int age;
        for(int idx=0;idx<messages.size();idx++){
            age = Integer.parseInt(((String[]) messages.elementAt(idx))[1]);
            int kind = Integer.parseInt(((String[]) this.messages.elementAt(idx))[2]);
            row = (String[]) messages.elementAt(idx);
            // Text starting with "-" is drawn with the digitImages[0] digit strip, rising 2
            // pixels per frame; other text rises 3.
            if (row[0].startsWith("-")) {
                age++;
                int[] param = new int[5];
                param[0] = 0;
                int half = String.valueOf(row[0]).length()*w>>1;
                param[1] = x - half;
                param[2] = (y - 55 - 2 * age - h);
                param[3] = (half << 1);
                param[4] = h;
                Collision.drawTextBox(graphics, GameCanvas.digitImages[0],
                        String.valueOf(row[0]), param);
            } else {
                // Text with that fixed ending is drawn at screen point 64, 80. x and y stay
                // changed for the later messages drawn in the same call.
                if (row[0].endsWith("Thu\u1ed1c")) {
                    x = 64;
                    y = 80;
                }
                if (++age > 0) {
                    Collision.drawOutlinedString(graphics, row[0], x, y - 55 - age * 3, 33,
                            15979870, 0);
                }
            }
            // Each entry is removed and, while younger than 20 frames, put back at the same index
            // with its new age. Expired entries step idx back so the next entry is not skipped.
            messages.removeElementAt(idx);
            if (age < 20) {
                row[1] = String.valueOf(age);
                row[2] = String.valueOf(kind);
                messages.insertElementAt(row,idx);
            } else {
                idx--;
            }
        }
    }

    /**
     * Clamp stats[0] and stats[2] to the range 0 to their maximums
     */
    public final void clampStats() {
        // stats[0] goes back to 0 and skips the upper-bound check when it is negative.
        if (this.stats[2] < 0) {
            this.stats[2] = 0;
        } else if (this.stats[2] > this.stats[3]) {
            this.stats[2] = this.stats[3];
        }
        if (this.stats[0] < 0) {
            this.stats[0] = 0;
            return;
        }
        if (this.stats[0] > this.stats[1]) {
            this.stats[0] = this.stats[1];
        }
    }

    public final void setBubble(int type){
        // Acts only on a change of type. While a bubble is showing, a new type only updates
        // bubbleType, and -1 leaves the sprite in place.
        if (this.bubbleType != type) {
            this.bubbleType  = type;
            if (this.bubbleType != -1) {
                short bubbleId;
                // Prints a diagnostic and skips the bubble when SpriteTypes.publicAnimId is
                // outside the animation list, after bubbleType has already changed.
                if ((bubbleId = SpriteTypes.publicAnimId) < 0 || bubbleId >= SpriteTypes.animations.length) {
                    
                    System.out.println(new StringBuffer().append(
                            ">> c\u00f4ng c\u1ed9ng ho\u1ea1t h\u1ecda (animation) h\u1ed9i ch\u1ebf (): Public AnimationID=")
                            .append(bubbleId).append(", xin/m\u1eddi ki\u1ec3m tr\u1eafc c\u00f4ng c\u1ed9ng ho\u1ea1t h\u1ecda (animation) \u0111\u00edch thi\u1ebft tr\u00ed c\u00f3 hay kh\u00f4ng ch\u00ednh x\u00e1c!!!!!").toString());
                    return;
                }
                if (this.bubble == null) {
                    // Centered over the body, 20 pixels above its top.
                    int bx = (this.posX >> 8)
                            + (this.animation.bounds[0] + this.animation.bounds[2]) / 2;
                    int by = (this.posY >> 8) + this.animation.bounds[1] - 20;
                    this.bubble = new PositionedSprite(SpriteTypes.animations[bubbleId], bx, by, this.bubbleType);
                }
            }

        }
    }

    public final void  drawBubble(Graphics graphics){
        if (this.bubble == null) {
            return;
        }
        // paintPortraitAnimated returning true drops the bubble, so setBubble can make a new one.
        if (GameCanvas.paintPortraitAnimated(graphics,this.bubble)) {
            this.bubble = null;
            this.bubbleType = -1;
        }

    }

    public final void updateMotion() {
        // slideX 2560 with velX 512 reaches 0 on the fifth call. That call clears active and
        // returns, so the object slides for four physics steps. Zero velocity on an axis ends that
        // axis at once.
        if (this.velX == 0) {
            this.slideX = 0;
        } else {
            this.slideX -= Math.abs(this.velX);
        }
        if (this.slideX <= 0) {
            this.slideX = 0;
        }
        if (this.velY == 0) {
            this.slideY = 0;
        } else {
            this.slideY -= Math.abs(this.velY);
        }
        if (this.slideY <= 0) {
            this.slideY = 0;
        }

        // Callers must stop once active is false: every call with both distances at 0 decrements
        // ItemTable.slideCount again.
        if (this.slideX <= 0 && this.slideY <= 0) {
            this.active = false;
            ItemTable.slideCount--;
        }
        if (!this.active) {
            return;
        }

        // The camera follows Camera.focus, or the hero when no focus is set, before the move.
        if (Camera.focus != null) {
            Camera.focus.updateCamera();
        } else {
            GameCanvas.heroActor.updateCamera();
        }

        updatePhysics();
    }

    /**
     * Run a pending delayed action and its repeats
     */
    public final void updateTimers() {
        if (!this.pendingAction) {
            return;
        }
        // waitTimer counts down to 0 before the action starts. Setting it to -1 makes nextAction
        // play only once.
        if (this.waitTimer > 0) {
            this.waitTimer--;
            return;
        }
        if (this.nextAction >= 0 && this.waitTimer == 0) {
            this.waitTimer = -1;
            this.animation.playAnimation(15);
            setAction(this.nextAction);
        }
        updateAnim();
        // Each update where the sprite reports flag 4 uses up one repeat, and the animation is
        // replayed while repeats remain. A repeatCount of 0 ends the action after its first
        // update.
        if (this.repeatCount > 0 && this.animation.hasFlag(4)) {
            this.repeatCount--;
            if (this.repeatCount > 0) {
                this.animation.playAnimation(4);
            }
        }
        if (this.repeatCount == 0) {
            this.pendingAction = false;
            ItemTable.actionCount--;
            // The object either switches to resumeAction or returns to the first frame of its
            // current action.
            if (resumeOnEnd) {
                setAction(this.resumeAction);
            } else {
                this.animation.setAnimation(actionId);
                this.animation.setFrame(actionId, 1);
            }
        }
        if (Camera.focus != null) {
            Camera.focus.updateCamera();
        } else {
            GameCanvas.heroActor.updateCamera();
        }
    }

    /**
     * Multiple speed control
     */
    public final int getSpeedScale() {
        // aiId 0, or visible screen effects, runs at 1. Every other case gives 3.
        if (this.aiId == 0) {
            return 1;
        }
        if (ScreenEffects.visible) {
            return 1;
        }
        return 3;
    }

    /**
     * Spawn a new actor that copies the given type's template
     * @param typeIdx
     * @param posX
     * @param posY
     * @param facingLeft
     * @return The spawned actor, or null if no free slot was available
     */
    public static final Actor spawnActor(int typeIdx, int posX, int posY, boolean facingLeft) {
        // The type is set before GameCanvas.activateActor(-1, true) takes a free object.
        GameCanvas.setPendingActorType(typeIdx);
        Actor actor;
        if ((actor = GameCanvas.activateActor(-1, true)) == null) {
            return null;
        }

        // The type must already have an active object, which getActor ensures in setState, because
        // aiId and actionId are copied from it.
        Actor template = null;
        if (GameCanvas.actorSlots[typeIdx] != -1) {
            template = GameCanvas.actors[GameCanvas.actorSlots[typeIdx]];
        }


        // Positions are fixed-point values, stored without shifting.
        actor.posX = posX;
        actor.posY = posY;
        actor.aiId = template.aiId;
        actor.actionId = template.actionId;
        // level -1 keeps spawned objects out of ItemTable.handleActor.
        actor.level = -1;
        actor.dataIndex = actor.aiId < 0 ? -1 : (int) SpriteTypes.dataIndexes[actor.aiId];
        // Direction is set before reset so reset's setAction starts the action facing the right
        // way.
        actor.setDirection(facingLeft ? -1 : 1);
        actor.reset();
        // Set after reset, which clears it, so getSlotValue reads the type's record from here on.
        actor.slotIndex = typeIdx;
        if (actor.actionId != -1) {
            actor.setAction(actor.actionId);
        }
        actor.setFlags(-2147483640);
        actor.setFlags(-2147483644);
        return actor;
    }

    public boolean applyHit(int amount) {
        // Returns true whenever delay is not positive and stats[0] is above zero on entry, even
        // for an amount of 0. updateAi switches to the hit action only on true.
        if (delay <= 0 && stats[0] > 0) {
            int neg = -amount;
            // A negative amount heals, and the heal message starts with a space, so it is drawn as
            // outlined text.
            if (neg >= 0) {
                if (neg > 0) {
                    this.addMessage(neg,new StringBuffer(" Sinh m\u1ea1ng +").append(neg).toString(),(byte) 1);
                    this.stats[0] += neg;
                    this.clampHp();
                }
            } else {
                int dmg, blocked = 0;
                if (this.stats[0] > 0 && this.delay <= 0) {
                    if (this.stats[5] > 0) {
                        // With defense, 10% of the damage always lands, plus whatever of the other
                        // 90% exceeds stats[5]. Damage 50 against stats[5] 20 gives -5 - (45 - 20)
                        // = -30. Against 60 it gives -5.
                        if ((blocked = Math.abs(neg) * 90 / 100 - this.stats[5]) < 0) {
                            blocked = 0;
                        }
                        dmg = neg * 10 / 100 - blocked;
                    } else {
                        dmg = neg;
                    }
                    // Hits of 12 or more are tagged with message kind 1, and smaller non-zero hits
                    // with kind 0.
                    if (Math.abs(dmg) >= 12) {
                        this.addMessage(dmg,null,(byte) 1);
                    } else if (dmg != 0) {
                        this.addMessage(dmg,null,(byte) 0);
                    }

                    this.stats[0] += dmg;
                    if (this.stats[0] <= 0) {
                        // On reaching 0, the attack state is cleared before the flag is set,
                        // because resetAttackState keeps that flag only while stats[0] is 0 or
                        // less.
                        this.resetAttackState();
                        this.setFlags(1074790400);
                    }
                    this.clampHp();
                }
            }
            setFlags(1074790400);
            return true;
        }
        return false;
    }
    private void clampHp() {
        if (this.stats[0] < 0) {
            this.stats[0] = 0;
            return;
        }
        if (this.stats[0] > this.stats[1]) {
            this.stats[0] = this.stats[1];
        }
    }

    public final void addExp(int amount) {
        // Experience goes into stats[35], and at most one level is gained per call.
        this.stats[35] += amount;
        tryLevelUp();
    }

    public final void setLevel(int lv) {
        // Level 1 sets base values. Any other level adds the difference from the level before,
        // then fills stats[0] and stats[2] to their new maximums.
        if (lv == 1) {
            this.stats[0] = getLevelStat(0, lv);
            this.stats[1] = getLevelStat(0, lv);
            this.stats[2] = getLevelStat(1, lv);
            this.stats[3] = getLevelStat(1, lv);
            this.stats[4] = getLevelStat(2, lv);
            this.stats[5] = getLevelStat(3, lv);
            this.stats[19] = (short) lv;
            this.stats[15] = getLevelStat(4, lv);
            return;
        }
        // For level 2, stats[1] gains 620 - 600 = 20, and stats[0] becomes that new maximum.
        this.stats[0] = this.stats[1] += getLevelStat(0, lv) - getLevelStat(0, lv - 1);
        this.stats[2] = this.stats[3] += getLevelStat(1, lv) - getLevelStat(1, lv - 1);
        this.stats[4] += getLevelStat(2, lv) - getLevelStat(2, lv - 1);
        this.stats[5] += getLevelStat(3, lv) - getLevelStat(3, lv - 1);
        this.stats[19] = (short) lv;
        this.stats[15] = getLevelStat(4, lv);
    }

    private static short getLevelStat(int stat, int lv) {
        switch (stat) {
            case 0:
                // Linear per level. Stat 0 starts at 600 and grows by 20, stat 1 by 10, stat 2 by
                // 6 and stat 3 by 4. Stat 4, the next experience threshold, is 10 + (lv - 1) * 30,
                // so 40 at level 2. Any other stat gives -1.
                return (short)(600 + (lv - 1) * 20);
            case 1:
                return (short)(100 + (lv - 1) * 10);
            case 2:
                return (short)(50 + (lv - 1) * 6);
            case 3:
                return (short)(30 + (lv - 1 << 2));
            case 4:
                return (short)(10 + (lv - 1) * 30);
        }
        return -1;
    }

    public final boolean tryLevelUp() {
        // Experience over the threshold is dropped, and the level is capped at 99. At threshold
        // 40, 45 experience gives the next level and 0 experience.
        if (this.stats[35] >= this.stats[15] && this.stats[35] > 0) {
            this.stats[35] = 0;
            this.stats[19]++;
            if (this.stats[19] >= 99) {
                this.stats[19] = 99;
            }
            setLevel(this.stats[19]);
            return true;
        }
        return false;
    }

    /**
     * Reset the attack event parameters
     */
    private void resetAttackState() {
        // Phase 0 does nothing. Phases 1 and 2 run the same clears, so the result is the same as
        // running them once.
        for (int phase = 0; phase < 3; phase++) {
            switch (phase) {
                default:
                    break;
                case 1:
                case 2:
                    this.clearFlags(1090519040);
                    this.pushX = 0;
                    // Clears the frozen flag, the pending-hit flag and pushX. The flag applyHit
                    // sets is cleared only while stats[0] is above zero.
                    this.clearFlags(1082130432);
                    if (this.stats[0] > 0) {
                        this.clearFlags(1074790400);
                    }
                    break;
            }
        }
    }

}
