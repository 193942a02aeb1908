package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyAi extends Actor {
	private boolean triggered;
	private static short[] ownBounds = new short[4], heroBounds = new short[4];

	public final void reset() {
		if (this.hasAiFlag(8)) {
			this.resetMotion();
			// With ai flag 8, the motion flags are reset to just bits 0 and 24, dropping anything
			// else set this frame.
			this.moveFlags = this.moveFlags | 0x1000001;
		}
		super.reset();
	}

	public final boolean updateAi() {
		if (!super.updateAi()) {
			return false;
		}

		// The behaviour is chosen by the type code of this actor's ai id; codes not listed
		// do nothing beyond the base update.
		switch (SpriteTypes.actorTypes[this.aiId]) {
		case 3:
			this.updateCameraZone();
			break;
		case 4:
			// This event marks first setup: parameters are read once and the actor returns to
			// state 0.
			if (this.hasFlag(1074266112)) {
				this.clearFlags(1074266112);
				this.values[0] = this.getSlotValue(16399);
				this.values[1] = this.getSlotValue(16400);
				this.values[2] = this.getSlotValue(16401);
				this.values[3] = this.getSlotValue(16402);
				this.values[4] = this.getSlotValue(16403);
				// values[3] picks the axis and direction: 0 and 1 move along one axis from drawY,
				// 2 and 3 along the other from drawX. values[5] is the upper end and values[6]
				// the lower, in whole units. For example drawY 2560 (10 after >> 8), length 4 and
				// direction -1 give values[5] = 10 and values[6] = 6.
				if (this.values[3] == 0) {
					this.values[7] = -1;
					this.values[5] = this.drawY >> 8;
					this.values[6] = (this.drawY >> 8) + this.values[2] * this.values[7];
				} else if (this.values[3] == 1) {
					this.values[7] = 1;
					this.values[6] = this.drawY >> 8;
					this.values[5] = (this.drawY >> 8) + this.values[2] * this.values[7];
				} else if (this.values[3] == 2) {
					this.values[7] = -1;
					this.values[5] = this.drawX >> 8;
					this.values[6] = (this.drawX >> 8) + this.values[2] * this.values[7];
				} else if (this.values[3] == 3) {
					this.values[7] = 1;
					this.values[6] = this.drawX >> 8;
					this.values[5] = (this.drawX >> 8) + this.values[2] * this.values[7];
				}

				this.setState(0);
			} else {
				GameCanvas.heroActor.checkLink(this);
				this.counter += this.getSpeedScale();
				switch (this.state) {
				case 0:
					if (this.values[0] == 1) {
						// In mode 1 the platform waits values[4] frame times before it moves.
						if (this.counter > this.values[4] * this.getSpeedScale()) {
							this.setState(1);
							if (this.values[3] == 1 || this.values[3] == 0) {
								// The speed is the absolute value of values[1], signed by
								// values[7] and shifted into the same fixed point (<< 8) as the
								// position.
								this.velY = Math.abs(this.values[1]) * this.values[7] << 8;
							} else {
								this.velX = Math.abs(this.values[1]) * this.values[7] << 8;
							}
						}
					} else if (this.values[0] == 0) {
						// In mode 0 the platform starts when the hero is focused on it or it has
						// been moved off its start point.
						if (GameCanvas.heroActor.linkedActor == this || this.drawY != this.posY || this.drawX != this.posX) {
							this.setState(1);
							if (this.values[3] == 1 || this.values[3] == 0) {
								this.velY = Math.abs(this.values[1]) * this.values[7] << 8;
							} else {
								this.velX = Math.abs(this.values[1]) * this.values[7] << 8;
							}
						}
					}
					break;
				case 1:
					this.posX += this.velX;
					this.posY += this.velY;
					this.velX += this.accelX;
					this.velY += this.accelY;
					// values[7] is the travel direction; reverse it at either end of the path
					if (this.values[7] == 1) {
						if (this.values[3] != 1 && this.values[3] != 0) {
							// On reaching an end the position is clamped to it, the direction
							// flips and the phase returns to 0 to wait again. The velocity is not
							// reset, so the next start overwrites it.
							if (this.posX >= this.values[5] << 8) {
								this.posX = this.values[5] << 8;
								this.values[7] = -this.values[7];
								this.setState(0);
							}
						} else if (this.posY >= this.values[5] << 8) {
							this.posY = this.values[5] << 8;
							this.values[7] = -this.values[7];
							this.setState(0);
						}
					} else if (this.values[3] != 1 && this.values[3] != 0) {
						if (this.posX <= this.values[6] << 8) {
							this.posX = this.values[6] << 8;
							this.values[7] = -this.values[7];
							this.setState(0);
						}
					} else if (this.posY <= this.values[6] << 8) {
						this.posY = this.values[6] << 8;
						this.values[7] = -this.values[7];
						this.setState(0);
					}
				}

				// A hero standing on this platform is carried along: it takes the platform's
				// vertical position plus the sprite offset, and on the horizontal path also its
				// velocity.
				if (GameCanvas.heroActor.linkedActor != null && GameCanvas.heroActor.linkedActor == this) {
					Player hero = GameCanvas.heroActor;
					hero.posY = this.posY + (this.animation.bounds[1] << 8);
					if (this.values[3] == 2 || this.values[3] == 3) {
						hero.pushX = this.velX;
					}

					// While the platform waits, the hero's carried horizontal velocity is zeroed
					// so the hero does not drift.
					if (this.state == 0) {
						hero.pushX = 0;
					}
				}
			}
			break;
		case 18:
			if (this.hasFlag(1074266112)) {
				this.clearFlags(1074266112);
				this.values[0] = this.getSlotValue(16399);
				this.values[1] = this.getSlotValue(16400);
				if (this.values[2] == 1) {
					this.setState(2);
				} else {
					this.setState(0);
				}
				break;
			}

			this.updatePhysics();
			switch (this.state) {
			case 0:
				break;
			case 1:
				// Phase 1 waits for frame flag 4 in the animation before the actor is removed, and
				// skips the pickup check.
				if (this.animation.hasFlag(4)) {
					this.deactivate(false);
				}
				return true;
			case 2:
				if (this.touchingSolid) {
					this.velX = 0;
					this.setState(0);
					this.setAction(this.actionId + 1);
				}
				break;
			default:
				return true;
			}

			if (this.collidesWith(GameCanvas.heroActor)) {
				Item item;
				// values[0] selects where the item goes: 0 adds it to the items, 1 to the
				// consumables, and other values give no reward.
				if (this.values[0] == 0) {
					item = Item.create((short) this.values[0], (short) this.values[1]);
					GameCanvas.heroActor.addItem(item);
					GameCanvas.heroActor.addMessage(0, item.getName() + " X " + item.attributes[2], (byte) 0);
				} else if (this.values[0] == 1) {
					item = Item.create((short) this.values[0], (short) this.values[1]);
					GameCanvas.heroActor.addConsumable(item);
					GameCanvas.heroActor.addMessage(0, item.getName() + " X " + item.attributes[2], (byte) 0);
				}

				// With values[3] equal to 1 the pickup plays its next step before it goes;
				// otherwise it disappears at once.
				if (this.values[3] == 1) {
					this.setState(1);
					this.setAction(this.actionId + 1);
				} else {
					this.deactivate(false);
				}
			}
			break;
		case 19:
			if (this.hasFlag(1074266112)) {
				this.clearFlags(1074266112);
				this.setState(0);
				this.values[0] = this.getSlotValue(16399);
				break;
			}

			Player hero = GameCanvas.heroActor;
			this.updatePhysics();
			// When the motion step ends, all movement stops so the coin rests in place.
			if (this.touchingSolid) {
				this.accelX = this.accelY = 0;
				this.velX = this.velY = 0;
			}

			if (this.collidesWith(hero)) {
				GameCanvas.heroActor.addMessage(this.values[0], " Tỷ lệ +" + this.values[0], (byte) 1);
				GameCanvas.heroActor.addCoins(this.values[0]);
				this.deactivate(false);
				// The event is raised after deactivation so that others can react to the
				// collection.
				this.setFlags(-2147483520);
			}
			break;
		case 23:
			if (this.isOverlapping(GameCanvas.heroActor)) {
				this.setFlags(-2147483640);
			} else {
				this.clearFlags(-2147483640);
			}
			break;
		case 36:
			// Even steps wait for the event; odd steps play out and remove the actor on frame flag
			// 4.
			if (this.actionId == 0 || this.actionId == 2 || this.actionId == 4 || this.actionId == 6 || this.actionId == 8) {
				if (this.hasFlag(1074790400)) {
					this.setState(4);
					this.setAction(this.actionId + 1);
				}
			} else if (this.animation.hasFlag(4)) {
				this.deactivate(false);
			}
			break;
		case 39:
			GameCanvas.heroActor.checkLink(this);
			break;
		case 40:
			GameCanvas.heroActor.checkLink(this);
			switch (this.actionId) {
			case 0:
			case 2:
				if (this.hasFlag(1074790400)) {
					this.setAction(this.actionId + 1);
				}
				break;
			case 1:
			case 3:
				if (this.animation.hasFlag(4)) {
					this.deactivate(false);
				}
			}
			break;
		case 200:
			this.updateAutoMove();
		}

		return true;
	}

	private void updateAutoMove() {
		if (this.hasFlag(1074266112)) {
			this.clearFlags(1074266112);
			this.triggered = false;
		} else {
			copySlot(this.actorId, ownBounds);
			GameCanvas.heroActor.loadBounds(1, heroBounds);
			// The triggered flag makes the contact fire only once until the setup event resets it.
			if (Collision.overlaps(ownBounds, heroBounds) && !this.triggered) {
				this.setAction(1);
				this.triggered = true;
			}

			if (this.triggered) {
				this.posX += this.velX;
				this.posY += this.velY;
				this.velX += this.accelX;
				this.velY += this.accelY;
			}

			if (this.triggered && this.animation.hasFlag(4)) {
				this.deactivate(false);
			}

		}
	}

	private void updateCameraZone() {
		if (this.hasFlag(1074266112)) {
			this.values[0] = this.getSlotValue(16399);
			this.values[1] = this.getSlotValue(16400);
			this.values[2] = this.getSlotValue(16401);
			this.values[3] = this.getSlotValue(16402);
			this.values[4] = this.getSlotValue(16403);
			this.values[5] = this.getSlotValue(16404);

			for (int index = 0; index < 4; ++index) {
				this.values[6 + index] = this.getSlotValue(16405 + index);
			}

			this.clearFlags(1074266112);
		}

		// release the area once none of the linked actors is alive any more
		if (this.values[5] != 0) {
			boolean allDefeated = true;

			for (int index = 0; index < 4; ++index) {
				Actor linked;
				if (this.values[6 + index] >= 0 && (linked = getActor(this.values[6 + index], false)) != null && linked.stats[0] > 0) {
					allDefeated = false;
					break;
				}
			}

			if (allDefeated) {
				Camera.active = false;
				this.deactivate(false);
				// When every linked actor is gone, the camera lock and the map flags are cleared
				// and the actor removes itself.
				Actor.tempFlags = 0;
				this.values[0] = 0;
				this.values[1] = 0;
				return;
			}
		}

		if (this.values[4] != 0) {
			if (Collision.overlaps(Camera.bounds, copySlot(this.actorId, ownBounds))) {
				if (!Camera.active) {
					// The view is set to this actor's bounds, widened by 128 on each side, only at
					// the moment of locking.
					System.arraycopy(ownBounds, 0, Camera.limits, 0, 4);
					Camera.limits[0] -= 128;
					Camera.limits[2] += 128;
				}

				Camera.active = true;
				return;
			}
		} else {
			copySlot(this.actorId, ownBounds);
			GameCanvas.heroActor.loadBounds(1, heroBounds);
			if (!Collision.overlaps(ownBounds, heroBounds)) {
				// When the hero leaves a scroll-limit zone, the map flags are cleared again.
				if (this.values[5] == 0 && (this.values[0] != 0 || this.values[1] != 0)) {
					Actor.tempFlags = 0;
				}
				return;
			} else {
				if (this.values[0] == 0 && this.values[1] == 0) {
					// If both are 0, values[2] and values[3] are packed as 4-bit fields into bits
					// 8..11 and 0..3.
					Actor.tempFlags |= (this.values[2] & 15) << 8;
					Actor.tempFlags |= this.values[3] & 15;
				} else if (this.values[0] != 0 && this.values[1] != 0) {
					// Non-zero values[0] or values[1] pins the map on X, on Y or on both at this
					// actor's tile.
					Actor.savedX = this.posX >> 8;
					Actor.savedY = this.posY >> 8;
					Actor.tempFlags |= 134217728;
				} else if (this.values[0] != 0) {
					Actor.tempFlags |= 33554432;
					Actor.savedX = this.posX >> 8;
				} else if (this.values[1] != 0) {
					Actor.tempFlags |= 67108864;
					Actor.savedY = this.posY >> 8;
				}

			}
		}

		// The current step is stored from bit 24 upwards on every path that reaches here.
		Actor.tempFlags |= this.actionId << 24;
	}

	public final void draw(Graphics graphics) {
		super.draw(graphics);
	}

	public final byte[][] getSlotTypes() {
		return new byte[][]{slotTypeIds, new byte[0]};
	}
}
