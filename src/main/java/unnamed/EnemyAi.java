package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyAi extends Actor {
	private boolean triggered;

	public final void updateFlags() {
		if (this.hasFlag(8)) {
			this.resetFlags();
			// Once flag 8 is set, all flags are reset to just bits 0 and 24, dropping anything
			// else set this frame.
			this.flags = this.flags | 0x1000001;
		}
		super.updateFlags();
	}

	public final boolean updateAction() {
		if (!super.updateAction()) {
			return false;
		}

		Actor actor;
		Actor mover;
		// The behaviour is chosen by the action code of this actor's action id; codes not listed
		// do nothing beyond the base update.
		switch (SpriteTypes.actionCodes[this.actionId]) {
		case 3:
			this.updatePatrol();
			break;
		case 4:
			actor = this;
			// This event marks first setup: parameters are read once and the actor returns to
			// state 0.
			if (actor.testEvent(1074266112)) {
				actor.clearEvent(1074266112);
				actor.params[0] = actor.readParam(16399);
				actor.params[1] = actor.readParam(16400);
				actor.params[2] = actor.readParam(16401);
				actor.params[3] = actor.readParam(16402);
				actor.params[4] = actor.readParam(16403);
				// params[3] picks the axis and direction: 0 and 1 move along one axis from startX,
				// 2 and 3 along the other from startY. params[5] is the upper end and params[6]
				// the lower, in whole units. For example startX 2560 (10 after >> 8), length 4 and
				// direction -1 give params[5] = 10 and params[6] = 6.
				if (actor.params[3] == 0) {
					actor.params[7] = -1;
					actor.params[5] = actor.startX >> 8;
					actor.params[6] = (actor.startX >> 8) + actor.params[2] * actor.params[7];
				} else if (actor.params[3] == 1) {
					actor.params[7] = 1;
					actor.params[6] = actor.startX >> 8;
					actor.params[5] = (actor.startX >> 8) + actor.params[2] * actor.params[7];
				} else if (actor.params[3] == 2) {
					actor.params[7] = -1;
					actor.params[5] = actor.startY >> 8;
					actor.params[6] = (actor.startY >> 8) + actor.params[2] * actor.params[7];
				} else if (actor.params[3] == 3) {
					actor.params[7] = 1;
					actor.params[6] = actor.startY >> 8;
					actor.params[5] = (actor.startY >> 8) + actor.params[2] * actor.params[7];
				}

				actor.setState(0);
			} else {
				GameCanvas.heroActor.checkLink(actor);
				actor.timer += actor.getFrameTime();
				switch (actor.phase) {
				case 0:
					if (actor.params[0] == 1) {
						// In mode 1 the platform waits params[4] frame times before it moves.
						if (actor.timer > actor.params[4] * actor.getFrameTime()) {
							actor.setState(1);
							if (actor.params[3] == 1 || actor.params[3] == 0) {
								// The speed is the absolute value of params[1], signed by
								// params[7] and shifted into the same fixed point (<< 8) as the
								// position.
								actor.velY = Math.abs(actor.params[1]) * actor.params[7] << 8;
							} else {
								actor.velX = Math.abs(actor.params[1]) * actor.params[7] << 8;
							}
						}
					} else if (actor.params[0] == 0) {
						// In mode 0 the platform starts when the hero is focused on it or it has
						// been moved off its start point.
						if (GameCanvas.heroActor.focusedActor == actor || actor.startX != actor.posY || actor.startY != actor.posX) {
							actor.setState(1);
							if (actor.params[3] == 1 || actor.params[3] == 0) {
								actor.velY = Math.abs(actor.params[1]) * actor.params[7] << 8;
							} else {
								actor.velX = Math.abs(actor.params[1]) * actor.params[7] << 8;
							}
						}
					}
					break;
				case 1:
					mover = actor;
					actor.posX += mover.velX;
					actor.posY += mover.velY;
					actor.velX += mover.accX;
					actor.velY += mover.accY;
					// params[7] is the travel direction; reverse it at either end of the path
					if (actor.params[7] == 1) {
						if (actor.params[3] != 1 && actor.params[3] != 0) {
							// On reaching an end the position is clamped to it, the direction
							// flips and the phase returns to 0 to wait again. The velocity is not
							// reset, so the next start overwrites it.
							if (actor.posX >= actor.params[5] << 8) {
								actor.posX = actor.params[5] << 8;
								int[] path = actor.params;
								path[7] = -path[7];
								actor.setState(0);
							}
						} else if (actor.posY >= actor.params[5] << 8) {
							actor.posY = actor.params[5] << 8;
							int[] path = actor.params;
							path[7] = -path[7];
							actor.setState(0);
						}
					} else if (actor.params[3] != 1 && actor.params[3] != 0) {
						if (actor.posX <= actor.params[6] << 8) {
							actor.posX = actor.params[6] << 8;
							int[] path = actor.params;
							path[7] = -path[7];
							actor.setState(0);
						}
					} else if (actor.posY <= actor.params[6] << 8) {
						actor.posY = actor.params[6] << 8;
						int[] path = actor.params;
						path[7] = -path[7];
						actor.setState(0);
					}
				}

				// A hero standing on this platform is carried along: it takes the platform's
				// vertical position plus the sprite offset, and on the horizontal path also its
				// velocity.
				if (GameCanvas.heroActor.focusedActor != null && GameCanvas.heroActor.focusedActor == actor) {
					HeroActor hero = GameCanvas.heroActor;
					hero.heroPosY = actor.posY + (actor.sprite.offsets[1] << 8);
					if (actor.params[3] == 2 || actor.params[3] == 3) {
						hero = GameCanvas.heroActor;
						hero.heroVelX = actor.velX;
					}

					// While the platform waits, the hero's carried horizontal velocity is zeroed
					// so the hero does not drift.
					if (actor.phase == 0) {
						hero = GameCanvas.heroActor;
						hero.heroVelX = 0;
					}
				}
			}
			break;
		case 18:
			actor = this;
			if (actor.testEvent(1074266112)) {
				actor.clearEvent(1074266112);
				actor.params[0] = actor.readParam(16399);
				actor.params[1] = actor.readParam(16400);
				if (actor.params[2] == 1) {
					actor.setState(2);
				} else {
					actor.setState(0);
				}
				break;
			}

			actor.updateMotion();
			switch (actor.phase) {
			case 0:
				break;
			case 1:
				// Phase 1 waits for frame flag 4 in the animation before the actor is removed, and
				// skips the pickup check.
				if (actor.sprite.isFrameFlagSet(4)) {
					actor.deactivate(false);
				}
				return true;
			case 2:
				if (actor.stepReady) {
					actor.velX = 0;
					actor.setState(0);
					actor.setStep(actor.step + 1);
				}
				break;
			default:
				return true;
			}

			if (actor.isActivatedBy(GameCanvas.heroActor)) {
				Object reward = null;
				Item item;
				// params[0] selects where the item goes: 0 adds it to the items, 1 to the
				// consumables, and other values give no reward.
				if (actor.params[0] == 0) {
					item = Item.fromIds((short) actor.params[0], (short) actor.params[1]);
					GameCanvas.heroActor.addItem(item);
					GameCanvas.heroActor.showMessage(0, item.getName() + " X " + item.attributes[2], (byte) 0);
				} else if (actor.params[0] == 1) {
					item = Item.fromIds((short) actor.params[0], (short) actor.params[1]);
					GameCanvas.heroActor.addConsumable(item);
					GameCanvas.heroActor.showMessage(0, item.getName() + " X " + item.attributes[2], (byte) 0);
				}

				// With params[3] equal to 1 the pickup plays its next step before it goes;
				// otherwise it disappears at once.
				if (actor.params[3] == 1) {
					actor.setState(1);
					actor.setStep(actor.step + 1);
				} else {
					actor.deactivate(false);
				}
			}
			break;
		case 19:
			actor = this;
			if (actor.testEvent(1074266112)) {
				actor.clearEvent(1074266112);
				actor.setState(0);
				actor.params[0] = actor.readParam(16399);
				break;
			}

			HeroActor hero = GameCanvas.heroActor;
			actor.updateMotion();
			// When the motion step ends, all movement stops so the coin rests in place.
			if (actor.stepReady) {
				actor.accX = actor.accY = 0;
				actor.velX = actor.velY = 0;
			}

			if (actor.isActivatedBy(hero)) {
				GameCanvas.heroActor.showMessage(actor.params[0], " Tỷ lệ +" + actor.params[0], (byte) 1);
				GameCanvas.heroActor.addCoins(actor.params[0]);
				actor.deactivate(false);
				// The event is raised after deactivation so that others can react to the
				// collection.
				actor.setEvent(-2147483520);
			}
			break;
		case 23:
			actor = this;
			if (actor.canTrigger(GameCanvas.heroActor)) {
				actor.setEvent(-2147483640);
			} else {
				actor.clearEvent(-2147483640);
			}
			break;
		case 36:
			actor = this;
			// Even steps wait for the event; odd steps play out and remove the actor on frame flag
			// 4.
			if (this.step == 0 || actor.step == 2 || actor.step == 4 || actor.step == 6 || actor.step == 8) {
				if (actor.testEvent(1074790400)) {
					actor.setState(4);
					actor.setStep(actor.step + 1);
				}
			} else if (actor.sprite.isFrameFlagSet(4)) {
				actor.deactivate(false);
			}
			break;
		case 39:
			GameCanvas.heroActor.checkLink(this);
			break;
		case 40:
			actor = this;
			GameCanvas.heroActor.checkLink(actor);
			switch (actor.step) {
			case 0:
			case 2:
				if (actor.testEvent(1074790400)) {
					actor.setStep(actor.step + 1);
				}
				break;
			case 1:
			case 3:
				if (actor.sprite.isFrameFlagSet(4)) {
					actor.deactivate(false);
				}
			}
			break;
		case 200:
			this.updateAutoMove();
		}

		return true;
	}

	private void updateAutoMove() {
		if (this.testEvent(1074266112)) {
			this.clearEvent(1074266112);
			this.triggered = false;
		} else {
			computeBounds(this.id, boundsA);
			GameCanvas.heroActor.updateBounds(1, boundsB);
			// The triggered flag makes the contact fire only once until the setup event resets it.
			if (Collision.intersects(boundsA, boundsB) && !this.triggered) {
				this.setStep(1);
				this.triggered = true;
			}

			if (this.triggered) {
				this.posX += this.velX;
				this.posY += this.velY;
				this.velX += this.accX;
				this.velY += this.accY;
			}

			if (this.triggered && this.sprite.isFrameFlagSet(4)) {
				this.deactivate(false);
			}

		}
	}

	private void updatePatrol() {
		if (this.testEvent(1074266112)) {
			this.params[0] = this.readParam(16399);
			this.params[1] = this.readParam(16400);
			this.params[2] = this.readParam(16401);
			this.params[3] = this.readParam(16402);
			this.params[4] = this.readParam(16403);
			this.params[5] = this.readParam(16404);

			for (int index = 0; index < 4; ++index) {
				this.params[6 + index] = this.readParam(16405 + index);
			}

			this.clearEvent(1074266112);
		}

		// release the area once none of the linked actors is alive any more
		if (this.params[5] != 0) {
			boolean allDefeated = true;

			for (int index = 0; index < 4; ++index) {
				Actor linked;
				if (this.params[6 + index] >= 0 && (linked = find(this.params[6 + index], false)) != null && linked.vitals[0] > 0) {
					allDefeated = false;
					break;
				}
			}

			if (allDefeated) {
				Camera.locked = false;
				this.deactivate(false);
				// When every linked actor is gone, the camera lock and the map flags are cleared
				// and the actor removes itself.
				Actor.mapFlags = 0;
				this.params[0] = 0;
				this.params[1] = 0;
				return;
			}
		}

		if (this.params[4] != 0) {
			if (Collision.intersects(Camera.targetRect, computeBounds(this.id, boundsA))) {
				if (!Camera.locked) {
					// The view is set to this actor's bounds, widened by 128 on each side, only at
					// the moment of locking.
					System.arraycopy(boundsA, 0, Camera.viewRect, 0, 4);
					Camera.viewRect[0] -= 128;
					Camera.viewRect[2] += 128;
				}

				Camera.locked = true;
				return;
			}
		} else {
			computeBounds(this.id, boundsA);
			GameCanvas.heroActor.updateBounds(1, boundsB);
			if (!Collision.intersects(boundsA, boundsB)) {
				// When the hero leaves a scroll-limit zone, the map flags are cleared again.
				if (this.params[5] == 0 && (this.params[0] != 0 || this.params[1] != 0)) {
					Actor.mapFlags = 0;
				}
				return;
			} else {
				if (this.params[0] == 0 && this.params[1] == 0) {
					// If both are 0, params[2] and params[3] are packed as 4-bit fields into bits
					// 8..11 and 0..3.
					Actor.mapFlags |= (this.params[2] & 15) << 8;
					Actor.mapFlags |= this.params[3] & 15;
				} else if (this.params[0] != 0 && this.params[1] != 0) {
					// Non-zero params[0] or params[1] pins the map on X, on Y or on both at this
					// actor's tile.
					Actor.mapTileX = this.posX >> 8;
					Actor.mapTileY = this.posY >> 8;
					Actor.mapFlags |= 134217728;
				} else if (this.params[0] != 0) {
					Actor.mapFlags |= 33554432;
					Actor.mapTileX = this.posX >> 8;
				} else if (this.params[1] != 0) {
					Actor.mapFlags |= 67108864;
					Actor.mapTileY = this.posY >> 8;
				}

			}
		}

		// The current step is stored from bit 24 upwards on every path that reaches here.
		Actor.mapFlags |= this.step << 24;
	}

	public final void paintSprite(Graphics graphics) {
		super.paintSprite(graphics);
	}

	public final byte[][] getResourceData() {
		return new byte[][]{resourceData, new byte[0]};
	}
}
