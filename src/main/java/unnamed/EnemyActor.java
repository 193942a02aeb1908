/*
 * Runs the per-update behaviour of enemy actors. updateAi stops and returns false when
 * Actor.updateAi returns false; otherwise it picks a routine by SpriteTypes.actorTypes[aiId]:
 * three boss routines or two cases handled inline. The boss routines and case 11 share a pattern:
 * flag mask 1074266112 triggers one-time setup from getSlotValue slots, flag mask 1074790400 sends
 * the actor to state 4 or a reaction state, contact with GameCanvas.heroActor calls applyHit, and
 * a switch on state advances mostly when animation flag 4 is set. Positions hold 8 fractional
 * bits, so >>8 gives whole units, and map tiles are 16 units wide. isPlayerInRange and
 * isBlockedAhead overwrite the shared scratchA/scratchB buffers that the routines also use.
 */
package unnamed;

/**
 * AI routines for enemy actors.
 */
public final class EnemyActor extends Actor
{
    /**
     * The outer array is new on each call, but its first entry is the slotTypeIds array itself, so
     * writes through it reach this actor; the second entry is always empty.
     */
    public final byte[][] getSlotTypes()
    {
        return new byte[][] {slotTypeIds, new byte[0]};
    }

    /**
     * Only actors with AI flag 8 get motion and blocked state cleared and moveFlags bits 0x1 and
     * 0x1000000 set before Actor.reset runs; others go straight to Actor.reset.
     */
    public final void reset()
    {
        if (hasAiFlag(8))
        {
            resetMotion();
            clearBlocked();
            moveFlags |= 0x1000001;
        }
        super.reset();
    }

    /**
     * Forwards to Actor.setState and always returns false whatever the parent reports; the
     * routines below call super.setState directly, which has the same effect here.
     */
    public final boolean setState(int state) {
        super.setState(state);
        return false;
    }

    /**
     * Returns false with no further work when Actor.updateAi returns false; otherwise runs the
     * routine for the type and returns true. Types other than 7 to 11 get only the parent update.
     */
    public final boolean updateAi()
    {
        if (!super.updateAi())
        {
            return false;
        }
        switch (SpriteTypes.actorTypes[aiId])
        {
            case 7:
            {
                updateCompanionBoss();
                break;
            }
            case 8:
            {
                updateVanishingBoss();
                break;
            }
            case 9:
            {
                updateShootingBoss();
                break;
            }
            case 10:
            {
                // Case 10 moves under updatePhysics and deactivates itself on hero contact or when
                // blocked above or in front.
                Actor self = this;
                // On the setup update it only clears moveFlags bit 0 and the setup flag, so
                // movement starts on the next update.
                if (self.hasFlag(1074266112))
                {
                    self.moveFlags &= ~1;
                    self.clearFlags(1074266112);
                    break;
                }
                self.updatePhysics();
                // The hit amount is stats[4]; the actor deactivates on contact whether or not
                // applyHit reports success.
                if (self.collidesWith(GameCanvas.heroActor))
                {
                    GameCanvas.heroActor.applyHit(self.stats[4]);
                    self.deactivate(false);
                }
                // Without hero contact it also ends when blocked above or in front.
                if (!self.blockedAbove && !self.blockedFront)
                {
                    break;
                }
                self.deactivate(false);
                break;
            }
            case 11:
            {
                // Case 11 is anchored at (drawX, drawY): it patrols sideways, moves toward a hero
                // with greater posY, then climbs back to drawY.
                EnemyActor self = this;
                if (self.hasFlag(1074266112))
                {
                    self.clearFlags(1074266112);
                    // One-time setup: stats[0] and stats[1] both take slot 16413, values[0] is the
                    // contact hit amount and values[1] the patrol half-width in units; it then
                    // patrols in state 9 with action 3.
                    self.stats[0] = self.stats[1] =
                        self.getSlotValue(16413);
                    self.stats[4] = self.getSlotValue(16414);
                    self.stats[5] = self.getSlotValue(16416);
                    self.stats[36] = self.getSlotValue(16422);
                    self.stats[37] = self.getSlotValue(16423);
                    self.stats[38] = self.getSlotValue(16421);
                    self.stats[39] = self.getSlotValue(16419);
                    self.stats[40] = self.getSlotValue(16420);
                    self.values[0] = self.getSlotValue(16415);
                    self.values[1] = self.getSlotValue(16417);
                    super.setState(9);
                    self.setAction(3);
                    self.clearBlocked();
                }
                else
                {
                    // Reaction: stats[0] at zero or below leads to state 4 with action 8,
                    // otherwise state 13; animation flag 4 is raised for the state cases, and the
                    // actor turns when the hero is behind.
                    if (self.hasFlag(1074790400))
                    {
                        if (self.stats[0] <= 0)
                        {
                            super.setState(4);
                            self.setAction(8);
                        }
                        else
                        {
                            super.setState(13);
                        }
                        self.animation.setFlag(4);
                        if (!self.isFacing(GameCanvas.heroActor))
                        {
                            self.bounce();
                        }
                        self.clearFlags(1074790400);
                    }
                    self.pushActor();
                    Player hero = GameCanvas.heroActor;
                    // Contact hits need values[0] and stats[0] above zero, so an actor already at
                    // zero no longer hits; hero.delay is set only when applyHit returns true.
                    if (self.collidesWith(hero) && self.values[0] > 0 &&
                        self.stats[0] > 0)
                    {
                        if (hero.applyHit(self.values[0]))
                        {
                            hero.delay = 10;
                        }
                    }
                    switch (self.state)
                    {
                        case 4:
                        {
                            // State 4 keeps moving by its current velY, with no acceleration,
                            // until animation flag 4 deactivates it.
                            self.posY = self.posY + self.velY;
                            if(self.animation.hasFlag(4)) { self.deactivate(false); }

                            break;
                        }
                        case 6:
                        {
                            if(self.animation.hasFlag(4))
                            {
                                // values[2] records which band started the attack in state 9: 0
                                // leads to state 10 with action 5, 1 to state 11 with action 6.
                                if(self.values[2] == 0) {
                                    super.setState(10);
                                    self.setAction(5);

                                } else {
                                    super.setState(11);
                                    self.setAction(6);
                                }
                            }
                            break;
                        }
                        case 9:
                        {
                            // Patrol moves by velX and turns when isBlockedAhead reports the actor
                            // more than values[1] units from drawX and facing away, or, with AI
                            // flag 8, a block or gap ahead.
                            self.posX = self.posX + self.velX;
                            if(self.isBlockedAhead(self.values[1])) {
                                self.bounce();
                            }
                            // Only a hero within values[1] units of drawX horizontally can start
                            // an attack.
                            if ((hero.posX >= (self.drawX -
                                (self.values[1] << 8)))
                                &&
                                (hero.posX <= (self.drawX +
                                    (self.values[1] << 8))))
                            {
                                // Near band: hero in front, hero.posY greater by up to 50 units
                                // (12800 = 50 << 8), horizontal gap 30 to 45 units (7680 and
                                // 11520). Example: hero 40 units ahead with posY 20 units greater
                                // gives 5120 and 10240, so state 6 starts with values[2] = 0.
                                if (self.isFacing(hero) &&
                                    ((hero.posY - self.posY) <= 12800) &&
                                    ((hero.posY - self.posY) > 0) &&
                                    (Math.abs (hero.posX - self.posX) <=
                                        11520) &&
                                    (Math.abs (hero.posX - self.posX) >=
                                        7680))
                                {
                                    super.setState(6);
                                    self.values[2] = 0;
                                    // Raises animation flag 4, which state 6 waits for before
                                    // picking state 10 or 11.
                                    self.animation.setFlag(4);
                                } else if (self.isFacing(hero) &&
                                           ((hero.posY - self.posY) <=
                                               30720) &&
                                           ((hero.posY - self.posY) >
                                               12800) &&
                                           ((hero.posY - self.posY) > 0) &&
                                           (Math.abs (hero.posX -
                                               self.posX) <= 17920) &&
                                           (Math.abs (hero.posX -
                                               self.posX) >= 12800))
                                {
                                    // Far band: posY gap above 50 and up to 120 units (30720),
                                    // horizontal gap 50 to 70 units (12800 and 17920); values[2] =
                                    // 1 later picks state 11.
                                    super.setState(6);
                                    self.values[2] = 1;
                                    self.animation.setFlag(4);
                                }
                            }
                            break;
                        }
                        case 10:
                        case 11:
                        {
                            // States 10 and 11 share one motion: velocities grow by accelX/accelY
                            // each update, then posX is clamped to drawX ± values[1] units.
                            // Example: drawX of 200 units and values[1] of 40 keep posX within 160
                            // to 240 units (40960 to 61440 raw).
                            self.velX = self.velX + self.accelX;
                            self.posX = self.posX + self.velX;
                            self.velY = self.velY + self.accelY;
                            self.posY = self.posY + self.velY;
                            if (self.posX <=
                                (self.drawX - (self.values[1] << 8)))
                            {
                                self.posX =
                                    (self.drawX - (self.values[1] << 8));
                            }
                            if (self.posX >=
                                (self.drawX + (self.values[1] << 8)))
                            {
                                self.posX =
                                    (self.drawX + (self.values[1] << 8));
                            }
                            // posY stops 10 raw steps, 10/256 of a unit, short of the hero's posY.
                            if (self.posY >= (hero.posY - 10))
                            {
                                self.posY = (hero.posY - 10);
                            }
                            if(self.animation.hasFlag(4)) {
                                super.setState(12);
                                self.setAction(7);
                            }
                            break;
                        }
                        case 12:
                        {
                            // State 12 climbs: velY still grows by accelY but is subtracted from
                            // posY, with the same horizontal clamp, until posY reaches drawY; it
                            // then snaps to drawY and patrols again in state 9.
                            self.posX = self.posX + self.velX;
                            self.velY = self.velY + self.accelY;
                            self.posY = self.posY - self.velY;
                            if (self.posX <=
                                (self.drawX - (self.values[1] << 8)))
                            {
                                self.posX =
                                    (self.drawX - (self.values[1] << 8));
                            }
                            if (self.posX >=
                                (self.drawX + (self.values[1] << 8)))
                            {
                                self.posX =
                                    (self.drawX + (self.values[1] << 8));
                            }
                            if (self.posY <= self.drawY)
                            {
                                self.posY = self.drawY;
                                super.setState(9);
                                self.setAction(3);
                            }
                            break;
                        }
                        case 13:
                        {
                            // State 13 waits for animation flag 4, then climbs via state 12; the
                            // stats[0] check comes after, so an actor at zero ends in state 4 even
                            // if it just switched to 12.
                            if(self.animation.hasFlag(4)) {
                                super.setState(12);
                                self.setAction(7);
                            }
                            if(self.stats[0] <= 0) {super.setState(4);self.setAction(8);}
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
        return true;
    }

    /**
     * Boss routine for type 8: walks, attacks up close and, through state 10, relocates beside or
     * onto the hero. Setup reads contact hit values[2], far threshold values[0], near threshold
     * values[1] and wait count values[3]; later updates refresh the HUD bar, move, apply contact
     * hits and run the state switch.
     */
    private void updateVanishingBoss () {
        EnemyActor self;
        Player hero;
        boolean heroClose;
        int dice;
        int distance;

        self = this;
        // Setup runs when flag mask 1074266112 is set and clears it, so it repeats only if that
        // flag is raised again; nothing else runs on that update.
        if (self.hasFlag(1074266112)) {
            self.stats[0] = self.stats[1] =
                self.getSlotValue(16413);
            self.stats[5] = self.getSlotValue(16416);
            self.stats[4] = self.getSlotValue(16414);
            self.stats[36] = self.getSlotValue(16428);
            self.stats[37] = self.getSlotValue(16429);
            self.stats[38] = self.getSlotValue(16427);
            self.stats[39] = self.getSlotValue(16425);
            self.stats[40] = self.getSlotValue(16426);
            self.values[2] = self.getSlotValue(16415);
            self.values[0] = self.getSlotValue(16418);
            self.values[1] = self.getSlotValue(16417);
            self.values[3] = self.getSlotValue(16420);
            self.clearFlags(1074266112);
            // Gravity and HUD setup happen only here; Hud.setElement(1, 14) shows the element that
            // state 4 hides again with setElement(0, 14).
            self.applyGravity();
            super.setState(0);
            Hud.setBossMaxHealth(self.stats[1]);
            Hud.setElement(1, 14);
        }
        else {
            hero = GameCanvas.heroActor;
            // Reaction: stats[0] at zero or below picks state 4 with action 15; otherwise state 5,
            // which returns to state 0 once animation flag 4 is seen. The actor also turns to face
            // the hero.
            if (((self.hasFlag(1074790400)) != false)) {
                if ((self.stats[0] <= 0)) {
                    super.setState(4);
                    self.setAction(15);
                } else {
                    super.setState(5);
                }
                self.clearFlags(1074790400);
                self.animation.setFlag(4);
                if (!self.isFacing(hero)) {
                    self.bounce();
                }
            }
            // The HUD bar is refreshed each update with stats[0] as it stands after the reaction
            // step.
            Hud.setBossHealth(self.stats[0]);
            self.updatePhysics();
            // Bounds slot 1 is loaded into the shared scratchA buffer and tested against the map
            // in the facing direction.
            self.loadBounds(1, scratchA);
            self.checkTileCollision(scratchA, self.getDirection());
            // With no ground below and no vertical motion at all, vertical speed and acceleration
            // both start at 768 (3 units per update).
            if ((!self.touchingSolid) && (self.velY == 0) && (self.accelY ==
                0))

            {
                self.velY = 768;
                self.accelY = 768;
            }

            // distance is the horizontal gap in whole units, compared below with values[0] and
            // values[1].
            distance = Math.abs(hero.posX - self.posX) >> 8;
            self.counter = self.counter + 1;
            // Contact hit is values[2] less the hero's stats[5], never below 1. Example: values[2]
            // of 5 against stats[5] of 7 gives 1.
            if (((self.collidesWith(hero)) != false)) {
                if ((self.values[2] > 0)) {
                    if ((self.stats[0] > 0)) {
                        if (((
                            hero.applyHit(Math.max(1, self.values[2] - hero.stats[5]))) !=
                            false))

                        {
                            hero.delay = 8;
                        }
                    }
                }
            }

            // The hero counts as close when ahead within 128 units, within 70 units vertically and
            // in line of sight; isPlayerInRange overwrites scratchA, so the bounds loaded above
            // are not kept.
            heroClose = isPlayerInRange(self.getDirection(), 128, 70);
            switch (self.state) {
                case 0:
                case 1:
                case 2: {
                    // Turning waits until counter reaches 10; in this routine counter is reset
                    // only when action 16 starts, so after that wait the turn happens on any
                    // update the hero is behind.
                    if (!self.isFacing(hero) && self.counter >= 10) {
                        self.bounce();
                    }
                    if (((!heroClose) != false)) {
                        break;
                    } else {
                        // One roll serves the middle and near bands; the far band rolls again once
                        // action 5 ends.
                        dice = Collision.random(0, 100);
                        // Far from the hero (more than values[0] units), a walk switches to action
                        // 5. When action 5 ends, a roll above 85 with the hero in front starts a
                        // reposition.
                        if ((distance > self.values[0])) {
                            if ((self.actionId == 3)) {
                                self.setAction(5);
                                break;
                            } else {
                                if (((self.actionId == 5) != false) && ((self.animation
                                    .hasFlag(4) != false))) {
                                    if ((((dice = Collision
                                        .random(0, 100)) > 85) != false) && ((self
                                        .isFacing(hero) != false))) {
                                        super.setState(10);
                                        self.setAction(9);
                                        // values[4] = 0 marks a relocation to one side of the hero
                                        // rather than onto it.
                                        self.values[4] = 0;
                                    } else {
                                        self.animation.setFlag(4);
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // Middle band, more than values[1] but at most values[0] units, acts
                            // only when animation flag 4 is set. Below half of stats[1] it has
                            // three outcomes, otherwise two. Example: stats[1] of 100 and stats[0]
                            // of 40 use the three-way split, so a roll of 50 starts state 10 with
                            // values[4] = 2.
                            if ((distance > self.values[1])) {
                                if (((self.animation.hasFlag(4)) != true)) {
                                    break;
                                } else {
                                    if ((self.stats[0] < (self.stats[1] / 2))) {
                                        if ((dice < 33)) {
                                            super.setState(10);
                                            self.setAction(9);
                                            self.values[4] = 1;
                                            break;
                                        } else {
                                            if ((dice < 66)) {
                                                super.setState(10);
                                                self.setAction(9);
                                                self.values[4] = 2;
                                                break;
                                            } else {
                                                if ((self.actionId == 3)) {
                                                    self.setAction(5);
                                                    break;
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        if ((dice < 50)) {
                                            super.setState(10);
                                            self.setAction(9);
                                            self.values[4] = 1;
                                            break;
                                        } else {
                                            if ((self.actionId == 3)) {
                                                self.setAction(5);
                                                break;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Near band, at most values[1] units: rolls below 33 give state 3
                                // with action 10, below 66 state 3 with action 11, the rest state
                                // 9 with action 6; no animation check gates this.
                                if ((dice < 33)) {
                                    super.setState(3);
                                    self.setAction(10);
                                    break;
                                } else {
                                    if ((dice < 66)) {
                                        super.setState(3);
                                        self.setAction(11);
                                        break;
                                    } else {
                                        super.setState(9);
                                        self.setAction(6);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                case 3: {
                    // State 3 calls pushActor each update; when its animation ends it always
                    // relocates with values[4] = 0.
                    self.pushActor();
                    if (self.animation.hasFlag(4)) {
                        super.setState(10);
                        self.setAction(9);
                        self.values[4] = 0;
                    }
                    break;
                }
                case 4: {
                    // The death state deactivates the actor and hides HUD element 14 once
                    // animation flag 4 is set.
                    if ((self.animation.hasFlag(4) == true)) {
                        self.deactivate(false);
                        Hud.setElement(0, 14);
                    }
                    break;
                }
                case 5: {
                    if ((self.animation.hasFlag(4) == true)) {
                        super.setState(0);
                        self.setAction(3);
                        break;
                    } else {
                        break;
                    }
                }
                case 9: {
                    if ((self.animation.hasFlag(4) == true)) {
                        super.setState(0);
                        self.setAction(3);
                    }
                    break;
                }
                // State 10 has three steps, each gated by animation flag 4: action 9 ends and
                // starts action 16 with counter at 0; action 16 waits until counter passes
                // values[3] and then relocates; the next action ending returns to state 0 or
                // attacks from state 3.
                case 10: {
                    if ((self.animation.hasFlag(4) == true)) {
                        if ((self.actionId == 9)) {
                            self.setAction(16);
                            self.counter = 0;
                            break;
                        } else {
                            if ((self.actionId == 16)) {
                                if (self.counter > self.values[3]) {
                                    if (self.values[4] == 0) {
                                        // jump to one side of the hero, or the other side if that tile is solid
                                        int offset = Collision.random(0, 100) > 50 ? 16384 : -16384;
                                        // 16384 is 64 units in raw steps. The tile under the new
                                        // position, in 16-unit tiles, is read; tile 10 or 15 moves
                                        // it by -2 × offset to the mirror side. Example: hero at
                                        // 100 units and offset +64 gives 164; tile 10 there moves
                                        // it to 36.
                                        self.posX = hero.posX + offset;
                                        int py = (self.posY >> 8) / 16;
                                        int px = (self.posX >> 8) / 16;
                                        int tile = GameCanvas.mapRenderer.map.getTile(px, py);

                                        if(tile == 10 || tile == 15) {
                                            self.posX += offset * -2;
                                        }
                                        self.setAction(8);
                                        if (!self.isFacing(hero)) {
                                            self.bounce();
                                        }
                                    } else {
                                        // For values[4] of 1 or 2 it lands on the hero's x only
                                        // when the hero has no vertical speed or acceleration;
                                        // otherwise action 16 stays set and the check repeats on a
                                        // later update where the gates pass.
                                        if ((hero.velY == 0) && (hero.accelY ==
                                            0))

                                        {
                                            self.posX = hero.posX;
                                            self.setAction(8);
                                        }
                                    }
                                }
                            } else {
                                // Any other action ending here: values[4] = 0 returns to walking
                                // in state 0, while 1 or 2 attacks in state 3 with action 12 or
                                // 13.
                                if (self.values[4] == 0) {
                                    super.setState(0);
                                    self.setAction(3);
                                    if (!self.isFacing(hero)) {
                                        self.bounce();
                                    }
                                } else {
                                    super.setState(3);
                                    self.setAction(12 + (self.values[4] - 1));
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Boss routine for type 9: patrols between turn points, closes to attack range once the hero
     * is seen, attacks from state 3 by contact or by spawning actors, and hops back. Setup reads
     * contact hit values[3], attack range values[0], sight range values[1], patrol distance
     * values[2] and spawn mode values[4]. After its death state ends, values[7] = 1 makes later
     * updates only clear flag mask -2147483392 and return.
     */
    private void updateShootingBoss() {
        EnemyActor self = this;
        if(self.hasFlag(1074266112)) {
            // Flag mask -2147483392 is set at setup and cleared again once the actor is finished.
            self.setFlags(-2147483392);
            self.clearFlags(1074266112);
            super.setState(0);
            self.applyGravity();
            self.stats[0] = self.stats[1] = self.getSlotValue(16413);
            self.stats[4] = self.getSlotValue(16414);
            self.stats[5] = self.getSlotValue(16416);
            self.stats[36] = self.getSlotValue(16426);
            self.stats[37] = self.getSlotValue(16427);
            self.stats[38] = self.getSlotValue(16425);
            self.stats[39] = self.getSlotValue(16423);
            self.stats[40] = self.getSlotValue(16424);
            self.values[3] = self.getSlotValue(16415);
            self.values[0] = self.getSlotValue(16419);
            self.values[1] = self.getSlotValue(16418);
            self.values[2] = self.getSlotValue(16417);
            self.values[4] = self.getSlotValue(16421);
            return;
        }

        if(self.values[7] == 1) {
            self.clearFlags(-2147483392);
            return;
        }

        Player hero = GameCanvas.heroActor;
        if ((self.hasFlag(1074790400)))
        {
            if (self.stats[0] <= 0)
            {
                super.setState(4);
                self.setAction(11);
            } else
            {
                super.setState(5);
            }
            self.clearFlags(1074790400);
            self.animation.setFlag(4);
            self.animation.clearFlag(8);
            if (!self.isFacing(hero))
            {
                self.bounce();
            }

        }

        self.loadBounds(1, scratchA);
        self.checkTileCollision(scratchA, self.getDirection());
        // The tile test here comes before updatePhysics, unlike the other bosses. A falling start
        // uses velY 7680 (30 units) with accelY 768, a faster first drop than the 768 used by the
        // other bosses.
        if ((!self.touchingSolid) && (self.velY == 0) && (self.accelY ==
            0))

        {
            self.velY = 7680;
            self.accelY = 768;
        }
        self.updatePhysics();
        // Sight range is values[1] units ahead with a 50-unit vertical tolerance.
        boolean heroClose = isPlayerInRange(self.getDirection(), self.values[1], 50);
        boolean touchingHero = self.collidesWith(hero);
        self.counter++;
        // Contact hit is values[3] less the hero's stats[5], at least 1; a successful hit sets
        // hero.delay to 15.
        if ((touchingHero) && (self.values[3] > 0))
        {
            if ((self.stats[0] > 0) && hero.applyHit(Math.max(1, self.values[3] -
                hero.stats[5])))
            {
                hero.delay = 15;
            }
        }
        switch (self.state)
        {
            case 1:
            case 0:
            case 2:
            {
                // Patrol cycle: walking (action 5) until isBlockedAhead(values[2]) switches to
                // action 3 and sets values[5]; when action 3 ends with values[5] set, action 7
                // plays, and when action 7 ends the actor turns and walks again.
                if(self.actionId == 5) {
                    if(self.isBlockedAhead(self.values[2])) {
                        self.setAction(3);
                        self.values[5] = 1;
                    }
                } else if(self.actionId == 7) {
                    if(self.animation.hasFlag(4)) {
                        self.bounce();
                        self.setAction(5);
                    }
                } else if (self.actionId == 3) {
                    if(self.animation.hasFlag(4) && self.values[5] == 1) {
                        self.setAction(7);
                        self.values[5] = 0;
                    }
                }
                // Touching or seeing the hero ends the patrol: the actor turns toward the hero
                // only after more than 15 counts, resets counter, and moves to state 9.
                if ((!touchingHero) && (!heroClose))
                {
                    break;
                }
                if(!self.isFacing(hero) && self.counter > 15) {
                    self.bounce();
                    self.counter = 0;
                }
                super.setState(9);
                break;
            }
            case 3:
            {
                // Spawn mode (values[4] == 1): an actor from slot 16422 is created at
                // (scratchA[0], scratchA[1]) of bounds slot 2 in raw steps, with the last argument
                // true when facing -1, and given this boss's stats[4]. A negative slot or a box of
                // zero width or height spawns nothing.
                if(self.values[4] == 1) {
                    short slot = self.getSlotValue(16422);
                    if (slot >= 0)
                    {
                        self.loadBounds(2, Actor.scratchA);
                        spawn:
                        {
                            if ((Actor.scratchA[0] == Actor.scratchA[2]) ||
                                (Actor.scratchA[1] == Actor.scratchA[3]))
                            {
                                break spawn;
                            }
                            Actor actor = Actor.spawnActor(slot, scratchA[0] << 8,
                                Actor.scratchA[1] << 8, self.getDirection() == -1);
                            if (actor == null)
                            {
                                break spawn;
                            }
                            actor.stats[4] = self.stats[4];
                        }
                    }
                } else {
                    // Other modes call pushActor instead.
                    self.pushActor();
                }
                if(self.animation.hasFlag(4)) {
                    // When the attack animation ends it hops back (state 10) on a roll above 40
                    // when touchingBack is set and blockedBack is not; otherwise it returns to
                    // state 9.
                    if(self.touchingBack && !self.blockedBack && Collision.random(0,100) > 40) {
                        super.setState(10);
                        self.setAction(6);
                        self.values[6] = 0;
                    } else {
                        super.setState(9);
                        self.setAction(3);
                    }
                }
                break;
            }
            case 4:
            {
                if ((self.animation.hasFlag(4)))
                {
                    // values[7] = 1 makes the check at the top of this routine end later updates
                    // early.
                    self.values[7] = 1;
                    self.clearFlags(-2147483640);
                }
                break;
            }
            case 5:
            {
                if ((self.animation.hasFlag(4)))
                {
                    // State 5 plays a chain of reaction actions: 0 or 1 end at once, 2 goes on to
                    // 10 and then 4; the chain ends in state 9 with action 3 and animation flag 8
                    // set, the flag the reaction step clears.
                    switch (self.actionId)
                    {
                        case 0:
                        case 1:
                        {
                            super.setState(9);
                            self.setAction(3);
                            self.animation.setFlag(8);
                            break;
                        }
                        case 2:
                        {
                            self.setAction(10);
                            break;
                        }
                        case 10:
                        {
                            self.setAction(4);
                            break;
                        }
                        case 4:
                        {
                            super.setState(9);
                            self.setAction(3);
                            self.animation.setFlag(8);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                break;
            }
            case 9:
            {
                // Turning needs animation flag 4 and more than 30 counts since the last reset of
                // counter.
                if ((!self.isFacing(hero)) && (self.animation.hasFlag(4)) && (self.counter > 30))
                {
                    self.bounce();
                    self.counter = 0;
                }
                if (!heroClose)
                {
                    super.setState(0);
                    self.setAction(5);
                    break;
                }
                // Farther than values[0] units: walk toward the hero unless the front is blocked;
                // nothing else happens this update.
                if (Math.abs(hero.posX - self.posX) > (self.values[0] << 8))
                {
                    if ((self.actionId != 5) && (!self.blockedFront) &&
                        (self.animation.hasFlag(4)))
                    {
                        self.setAction(5);
                    }
                    break;
                }
                // An attack starts only when animation flag 4 is set or the previous state was 5,
                // so it can follow a reaction directly.
                if ((!self.animation.hasFlag(4)) && (self.prevState != 5))
                {
                    break;
                }
                super.setState(3);
                // Slot 16420 is a chance per thousand for action 9; for example a value of 250
                // picks action 9 for rolls below 250 and action 8 otherwise.
                if (Collision.random(0, 1000) < self.getSlotValue(16420))
                {
                    self.setAction(9);
                } else
                {
                    self.setAction(8);
                }
                break;
            }
            case 10:
            {
                if (self.animation.hasFlag(4))
                {
                    // values[6] counts hops since state 10 began. After the first hop it is 1, so
                    // another hop follows only if Collision.random(1, 2) returns 2 and the back is
                    // clear, dropping to state 0 if the hero is out of range; otherwise it ends in
                    // state 9 with action 5 (roll above 40) or 3.
                    self.values[6] = self.values[6] + 1;
                    self.setAction(6);
                    if (self.values[6] < Collision.random(1, 2) &&
                        self.touchingBack && !self.blockedBack)
                    {
                        if (!heroClose)
                        {
                            super.setState(0);
                            self.setAction(5);
                        }
                        break;
                    }
                    super.setState(9);
                    if (Collision.random(0, 100) > 40)
                    {
                        self.setAction(5);
                        break;
                    }
                    self.setAction(3);
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Like updateVanishingBoss, but ranges and companion ids come from other slots, and a wall
     * contact kills it outright.
     */
    private void updateCompanionBoss() {
        EnemyActor self = this;
        if(self.hasFlag(1074266112)) {
            // Setup reads contact hit values[3], far threshold values[0], near threshold values[1]
            // and mode values[4]; values[7] to values[10] hold the four companion ids passed to
            // getActor.
            self.stats[0] = self.stats[1] = self.getSlotValue(16413);
            self.stats[5] = self.getSlotValue(16416);
            self.stats[4] = self.getSlotValue(16414);
            self.stats[36] = self.getSlotValue(16427);
            self.stats[37] = self.getSlotValue(16428);
            self.stats[38] = self.getSlotValue(16426);
            self.stats[39] = self.getSlotValue(16424);
            self.stats[40] = self.getSlotValue(16425);
            self.values[3] = self.getSlotValue(16415);
            self.values[0] = self.getSlotValue(16418);
            self.values[1] = self.getSlotValue(16417);
            self.values[4] = self.getSlotValue(16419);
            self.values[7] = self.getSlotValue(16420);
            self.values[8] = self.getSlotValue(16421);
            self.values[9] = self.getSlotValue(16422);
            self.values[10] = self.getSlotValue(16423);
            self.clearFlags(1074266112);
            self.applyGravity();
            super.setState(0);
            Hud.setBossMaxHealth(self.stats[1]);
            Hud.setElement(1,14);
            return;
        }

        Player hero = GameCanvas.heroActor;
        Hud.setBossHealth(self.stats[0]);

        // Reaction: state 4 with action 13 when stats[0] is zero or below, otherwise state 5;
        // animation flag 8 is cleared and the actor turns to face the hero.
        if ((self.hasFlag(1074790400)))
        {
            if (self.stats[0] <= 0)
            {
                super.setState(4);
                self.setAction(13);
            } else
            {
                super.setState(5);
            }
            self.clearFlags(1074790400);
            self.animation.setFlag(4);
            self.animation.clearFlag(8);
            if (!self.isFacing(hero))
            {
                self.bounce();
            }

        }

        // Physics runs before the tile test here, as in updateVanishingBoss.
        self.updatePhysics();

        self.loadBounds(1, scratchA);
        self.checkTileCollision(scratchA, self.getDirection());
        if ((!self.touchingSolid) && (self.velY == 0) && (self.accelY ==
            0))

        {
            self.velY = 768;
            self.accelY = 768;
        }

        // Touching a wall kills this actor outright: death state and action are set, then it is
        // deactivated in the same update and its bar hidden.
        if ((self.blockedByWall))
        {
            super.setState(4);
            self.setAction(13);
            self.deactivate(false);
            Hud.setElement(0, 14);
            return;
        }

        // distance is the horizontal gap in whole units.
        int distance = Math.abs(hero.posX - self.posX) >> 8;
        self.counter = self.counter + 1;
        if ((self.collidesWith(hero)))
        {
            // Contact hits are skipped while values[4] is non-zero and action 10 plays; a hit sets
            // hero.delay to 8 and forces the hero into state 5 with action 1.
            if ((self.values[4] == 0) || (self.actionId != 10))
            {
                if ((self.values[3] > 0))
                {
                    if ((self.stats[0] > 0))
                    {
                        if (hero.applyHit(self.values[3]))
                        {
                            hero.delay = 8;
                            hero.setState(5);
                            hero.setAction(1);
                        }
                    }
                }
            }
        }

        // values[6] lasts one update: state 3 raises it while action 11 is active, and the next
        // update clears it here before the switch.
        if (self.values[6] == 1)
        {
            self.values[6] = 0;
        }

        switch (self.state)
        {
            case 1:
            case 0:
            case 2:
            {
                // Beyond values[0] units it walks toward a hero in front, or turns once animation
                // flag 4 is set.
                if (distance > self.values[0])
                {
                    if (self.isFacing(hero))
                    {
                        if (self.actionId != 5)
                        {
                            self.setAction(5);
                        }
                    } else if (self.animation.hasFlag(4))
                    {
                        self.bounce();
                    }
                    break;
                }
                // A hero behind is not turned to during the first 10 counts while touchingFront is
                // set and blockedFront is not; this routine never resets counter, so after that
                // the turn is immediate.
                if (!self.isFacing(hero))
                {
                    if ((self.counter < 10) && (!self.blockedFront) && (self.touchingFront))
                    {
                        break;
                    }
                    self.bounce();
                }
                // Under values[1] units: state 3 with action 8 on a roll above 50, else action 10.
                if (distance < self.values[1])
                {
                    int dice = Collision.random(0, 100);
                    if(dice > 50)
                    {
                        super.setState(3);
                        self.setAction(8);
                        break;
                    }
                    super.setState(3);
                    self.setAction(10);
                    break;
                }
                // Between the thresholds it acts once animation flag 4 is set: rolls under 30 pick
                // action 9, under 60 action 10, and the rest raise animation flag 4 again while
                // walking.
                if (!self.animation.hasFlag(4))
                {
                    break;
                }
                if (self.actionId != 5)
                {
                    self.setAction(5);
                }

                int dice = Collision.random(0, 100);
                if(dice < 30) {
                    super.setState(3);
                    self.setAction(9);
                    break;
                }
                if(dice < 60) {
                    super.setState(3);
                    self.setAction(10);
                    break;
                }
                self.animation.setFlag(0x4);
                break;
            }
            case 3:
            {
                // In a non-zero mode, action 10 sets this actor's delay to 2 on each update it
                // runs.
                if(self.values[4] != 0) {
                    if (self.actionId == 10)
                    {
                        self.delay = 2;
                    }
                }
                self.pushActor();
                Actor[] companions;
                // companions is filled only while action 11 is active or in the readiness check
                // below.
                companions = new Actor[4];
                // While action 11 is active, each of the four companion ids is looked up and its
                // actor set to action 1; ids with no actor are skipped.
                if ((self.actionId == 11) && (self.isAnimActive()))
                {
                    self.values[6] = 1;
                    for (int i=0; i<companions.length; i++) {
                        companions[i] = getActor(self.values[i+7], true);
                        if ((companions[i] != null)) {
                            companions[i].setAction(1);
                        }
                    }
                }

                if (!self.animation.hasFlag(4))
                {
                    break;
                }
                // Mode 1 after action 10: every companion id must be non-negative, name an
                // existing actor, and that actor must be in action 0 for readyCount to reach 4 and
                // action 11 to start. Example: ids 3, 5, -1, -1 stop the scan at the third id with
                // readyCount at most 2, so the boss hops instead. A missing actor makes it hop and
                // return at once.
                if ((self.values[4] == 1) && (self.actionId == 10))
                {
                    int readyCount = 0;

                    for (int i=0; i<companions.length; i++) {
                        if (self.values[i+7] >= 0) {
                            companions[i] = getActor(self.values[i+7], true);
                            if ((companions[i] != null)) {
                                if (companions[i].actionId == 0) {
                                    readyCount++;
                                }
                            } else {
                                super.setState(9);
                                self.setAction(6);
                                self.values[5] = 0;
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                    if (readyCount != 4) {
                        super.setState(9);
                        self.setAction(6);
                        self.values[5] = 0;
                        break;
                    } else {
                        self.setAction(11);
                    }
                } else if (self.touchingBack && !self.blockedBack && (Collision.random(0, 100) > 50))
                {
                    // Otherwise it hops (state 9) on a roll above 50 with the back touching and
                    // not blocked, or walks again in state 0.
                    super.setState(9);
                    self.setAction(6);
                    self.values[5] = 0;
                }
                else
                {
                    super.setState(0);
                    self.setAction(3);
                }
                break;
            }
            case 5:
            {
                // Reaction chain as in updateShootingBoss, with action 12 between 2 and 4, ending
                // in state 0 instead of 9.
                if(self.animation.hasFlag(4)) {
                    switch (self.actionId)
                    {
                        case 0x0:
                        case 0x1:
                        {
                            super.setState(0);
                            self.setAction(3);
                            self.animation.setFlag(0x8);
                            break;
                        }
                        case 0x2:
                        {
                            self.setAction(12);
                            break;
                        }
                        case 12:
                        {
                            self.setAction(0x4);
                            break;
                        }
                        case 0x4:
                        {
                            super.setState(0);
                            self.setAction(3);
                            self.animation.setFlag(0x8);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                break;
            }
            case 4:
            {
                // The death state deactivates the actor and hides HUD element 14 once animation
                // flag 4 is set.
                if(self.animation.hasFlag(4)) {
                    self.deactivate(false);
                    Hud.setElement(0, 14);
                }
                break;
            }
            case 9:
            {
                if ((self.animation.hasFlag (4) == true))
                {
                    // values[5] counts hops as values[6] does in updateShootingBoss; the range is
                    // rechecked at 150 across and 70 vertically.
                    self.values[5] = self.values[5] + 1;
                    self.setAction(6);
                    if ((self.values[5] < Collision.random(1,
                        2)) && self.touchingBack && !self.blockedBack)

                    {
                        if ((!self.isPlayerInRange(self.getDirection(), 150, 70)))
                        {
                            super.setState(0);
                            self.setAction(3);
                        }
                        break;
                    }
                    super.setState(0);
                    if (Collision.random(0, 100) > 40)
                    {
                        self.setAction(5);
                        break;
                    }
                    self.setAction(3);
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Reports whether the hero is level with or ahead of facing, within range units horizontally,
     * with bounds-slot-1 vertical midpoints less than loose units apart, and visible by
     * Collision.hasLineOfSight. A facing of 0 passes the direction test. Example: facing 1 with
     * the hero 20 units to the left gives facing * dist = -20, so it fails at once. scratchA and
     * scratchB are overwritten.
     */
    private boolean isPlayerInRange(int facing, int range, int loose)
    {
        int myX = (posX >> 8);
        int myY = (posY >> 8);
        loadBounds(1, scratchA);
        Actor player = GameCanvas.heroActor;
        int playerX = player.posX >> 8;
        int playerY = player.posY >> 8;
        player.loadBounds(1, scratchB);

        int dist = playerX - myX;
        facing *= dist;
        if (facing >= 0)
        {
            // Vertical midpoints of bounds slot 1, in whole units.
            int py = (scratchB[1] + scratchB[3]) / 2;
            int ey = (scratchA[1] + scratchA[3]) / 2;

            if (Math.abs(py - ey) < loose) {
                if (Math.abs(dist) < range) {
                    // Base slot 1 replaces the bounds in both buffers; its entries are added to
                    // the whole-unit positions as offsets.
                    loadBase(1, scratchA);
                    player.loadBase(1, scratchB);
                    // The line to the hero's base bottom is tried first, then to its top; either
                    // clear line is enough.
                    if (Collision.hasLineOfSight(myX,
                        myY + scratchA[1], playerX, playerY + scratchB[3]))
                    {
                        return true;
                    } else if (Collision.hasLineOfSight(myX,
                        myY + scratchA[1], playerX,
                        playerY + scratchB[1]))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Used by patrols to decide when to turn; a distance of zero or less always gives false. rx
     * and tx are the whole-unit x of the actor and of its drawX anchor.
     */
    private boolean isBlockedAhead(int distance) {
        if(distance <= 0) {
            return false;
        }
        int rx = posX >> 8;
        int tx = drawX >> 8;

        loadBounds(1,scratchA);
        // The tile read is one row below the row holding the bottom of bounds slot 1, at the
        // front-edge column. Example: bottom 95 and front edge 40 read tile (2, 6).
        int y = scratchA[3] / 16 + 1;
        int x = getDirection() == -1 ? scratchA[0] : scratchA[2];
        x /= 16;
        int tile = GameCanvas.mapRenderer.map.getTile(x,y);
        // groundAhead is true for tile 2 and any tile of 10 or more; every other tile counts as a
        // gap ahead.
        boolean groundAhead = !(tile < 10 && tile != 2);

        // && binds tighter than ||. This is true either when the actor is more than distance units
        // from drawX and drawX lies behind its facing, or when ai flag 8 is set and it is blocked
        // left or the tile below its front edge is not ground.
        if(Math.abs(rx - tx) > distance && ((tx-rx) * getDirection()) < 0 ||
            (hasAiFlag(8) && (blockedFront || groundAhead == false))) {
            // Example of the first test: tx 100, rx 140, facing 1 and distance 30 give |-40| > 30
            // and (100 - 140) × 1 < 0, so it returns true and the caller turns back toward drawX.
            return true;
        }
        return false;
    }

}
