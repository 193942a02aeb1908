/*
 * Draws a tile map for a 128×160 pixel view of 16-pixel tiles, normally through a shared 144×192
 * off-screen buffer whose coordinates wrap in both directions. updateView keeps that buffer filled
 * around the camera, redrawing everything on request or else only the tile columns and rows newly
 * exposed since the last call. paint then copies the visible window out of the buffer in one, two
 * or four clipped pieces. The buffer, its graphics and the last drawn tile bounds are static, so
 * createBuffer must run before either method and all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

	public MapRenderer(TileMap map) {
		this.map = map;
	}

	/**
	 * Needs 9 columns and 11 rows so a view offset by part of a tile stays covered: offsetX 40
	 * gives columns 2 to 10.
	 */
	public final void updateView(int offsetX, int offsetY, boolean redraw) {
		int tileStartX;
		int tileEndX = (tileStartX = offsetX / 16) + 8;
		int tileStartY;
		int tileEndY = (tileStartY = offsetY / 16) + 10 + 1;
		// A full redraw records the new bounds first, so the two change checks below find nothing
		// to do.
		if (redraw) {
			drawTiles(tileStartX, tileStartY, tileEndX, tileEndY);
			lastTileX = tileStartX;
			lastTileY = tileStartY;
			lastTileXEnd = tileEndX;
			lastTileYEnd = tileEndY;
		}

		if (lastTileX != tileStartX || lastTileXEnd != tileEndX) {
			int startTile;
			int endTile;
			// Moving right draws only columns past the old end, and moving left only those before
			// the old start. Bounds 2–10 becoming 3–11 draw column 11 alone, which lands in the
			// wrapped buffer where column 2 was.
			if (lastTileX < tileStartX) {
				startTile = lastTileXEnd + 1;
				endTile = tileEndX;
			} else {
				startTile = tileStartX;
				endTile = lastTileX - 1;
			}

			drawTiles(startTile, tileStartY, endTile, tileEndY);
			lastTileX = tileStartX;
			lastTileXEnd = tileEndX;
		}

		if (lastTileY != tileStartY || lastTileYEnd != tileEndY) {
			int startTile;
			int endTile;
			// The same rule for rows; the 12-row buffer holds the 11 needed rows plus one spare.
			if (lastTileY < tileStartY) {
				startTile = lastTileYEnd + 1;
				endTile = tileEndY;
			} else {
				startTile = tileStartY;
				endTile = lastTileY - 1;
			}

			drawTiles(tileStartX, startTile, tileEndX, endTile);
			lastTileY = tileStartY;
			lastTileYEnd = tileEndY;
		}
	}

	// Draws the given tile range into the off-screen buffer, whose coordinates wrap around.
	private void drawTiles(int startX, int startY, int endX, int endY) {
		// Clamps the range to the map; a range that ends up empty draws nothing.
		int tile = 0;
		if (startX < 0) {
			startX = 0;
		}

		if (startY < 0) {
			startY = 0;
		}

		if (endX >= map.columns) {
			endX = map.columns - 1;
		}

		if (endY >= map.height) {
			endY = map.height - 1;
		}

		// Buffer row where this tile row lands: startY 13 gives 208 % 192 = 16.
		int lineY = (startY << 4) % viewHeight;

		for (int y = startY; y <= endY; ++y) {
			int lineX = (startX << 4) % viewWidth;

			for (int x = startX; x <= endX; ++x) {
				for (int layer = 0; layer < map.layerCount; ++layer) {
					int tileIndex = map.columns * y + x;
					if (layer == LAYER_GROUND) {
						tile = map.groundTiles[tileIndex];
						// Negative values below −1 are masked to their low 8 bits, while −1 stays
						// negative and marks an empty cell.
						if (tile < -1) {
							tile &= 255;
						}
					} else if (layer == LAYER_OBJECT) {
						tile = map.objectTiles[tileIndex];
						if (tile < -1) {
							tile &= 255;
						}
					} else if (layer == LAYER_OVERLAY) {
						tile = map.getOverlayTile(x, y);
					}

					if (tile >= 0) {
						if (layer == LAYER_GROUND) {
							try {
								// Each tile has two data bytes, tileset entry and orientation; the
								// entry in turn picks a sprite-sheet index and frame pair. Tile 3
								// reads data[6] and data[7]; entry 5 reads sprites[10] and
								// sprites[11].
								int tileset = map.groundTileData[tile << 1] & 255;
								byte orientation = map.groundTileData[(tile << 1) + 1];
								tile = tileset << 1;
								byte sprite = map.groundSprites[tile++];
								int frame = map.groundSprites[tile] & 255;
								// Anchor 20 is TOP | LEFT in MIDP Graphics.
								TileMap.tileSets[sprite].drawFrame(bufferGraphics, frame, lineX, lineY, 20, orientation);
							} catch (Exception e) {
								// A ground tile that fails to draw is only printed, and the loop
								// goes on; object tiles have no such guard.
								e.printStackTrace();
							}
						} else if (layer == LAYER_OBJECT) {
							int tileset = map.objectTileData[tile << 1] & 255;
							byte orientation = map.objectTileData[(tile << 1) + 1];
							tile = tileset << 1;
							byte sprite = map.objectSprites[tile++];
							int frame = map.objectSprites[tile] & 255;
							TileMap.tileSets[sprite].drawFrame(bufferGraphics, frame, lineX, lineY, 20, orientation);
						}
					}
				}

				lineX += 16;
				// Wraps the x position inside the buffer; rows wrap the same way below.
				if (lineX >= viewWidth) {
					lineX -= viewWidth;
				}
			}

			lineY += 16;
			if (lineY >= viewHeight) {
				lineY -= viewHeight;
			}
		}

	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		// Buffer coordinates of the window edges. offsetX 100 gives startX 100 and endX 228 % 144
		// = 84, so endX below startX means the window wraps horizontally.
		int startX = offsetX % viewWidth;
		int endX = (offsetX + 128) % viewWidth;
		int startY = offsetY % viewHeight;
		int endY = (offsetY + 160) % viewHeight;

		// Direct mode draws straight to g, shifted by the offset within a tile. Here any value
		// other than −1 is masked, and passing the map's last row ends painting.
		if (!useSplitDraw) {
			short startTileY = (short) (offsetY / 16);
			short startTileX = (short) (offsetX / 16);
			byte pixelOffsetY = (byte) (offsetY % 16);
			byte pixelOffsetX = (byte) (offsetX % 16);
			int endTileY = startTileY + 10;
			int endTileX = startTileX + 8;

			for (int i = startTileY; i <= endTileY; ++i) {
				if (i >= 0) {
					if (i >= map.height) {
						return;
					}

					for (int j = startTileX; j <= endTileX; ++j) {
						if (j >= 0) {
							if (j >= map.columns) {
								break;
							}

							int drawPosX = (j - startTileX) * TileMap.tileWidth - pixelOffsetX;
							int drawPosY = (i - startTileY) * TileMap.tileHeight - pixelOffsetY;
							int tile;
							if ((tile = map.groundTiles[i * map.columns + j]) != -1) {
								tile &= 255;
							}

							if (tile >= 0) {
								byte tileSet = map.groundTileData[tile << 1];
								byte orientation = map.groundTileData[(tile << 1) + 1];
								int spriteIndex = tileSet << 1;
								byte sprite = map.groundSprites[spriteIndex++];
								byte frame = map.groundSprites[spriteIndex];
								TileMap.tileSets[sprite].drawFrame(g, frame, drawPosX, drawPosY, 20, orientation);
							}

							if ((tile = map.objectTiles[i * map.columns + j]) != -1) {
								tile &= 255;
							}

							if (tile >= 0) {
								byte tileSet = map.objectTileData[tile << 1];
								byte orientation = map.objectTileData[(tile << 1) + 1];
								int spriteIndex = tileSet << 1;
								byte sprite = map.objectSprites[spriteIndex++];
								byte frame = map.objectSprites[spriteIndex];
								TileMap.tileSets[sprite].drawFrame(g, frame, drawPosX, drawPosY, 20, orientation);
							}
						}
					}
				}
			}
		} else if (endX > startX) {
			// The buffer wraps, so the visible area is copied in up to four pieces.
			if (endY > startY) {
				drawRegion(g, startX, startY, 128, 160, 0, 0);
			} else {
				// Vertical wrap: rows from startY to the buffer bottom, then the rest from the
				// top. offsetY 100 gives a 92-row piece at screen 0 and a 68-row piece at screen
				// 92.
				drawRegion(g, startX, startY, 128, 160 - endY, 0, 0);
				drawRegion(g, startX, 0, 128, endY, 0, 160 - endY);
			}
		} else if (endY > startY) {
			// Horizontal wrap, split the same way into left and right pieces.
			drawRegion(g, startX, startY, 128 - endX, 160, 0, 0);
			drawRegion(g, 0, startY, endX, 160, 128 - endX, 0);
		} else {
			// Both axes wrap, so the four corners of the buffer are copied separately.
			drawRegion(g, startX, startY, 128 - endX, 160 - endY, 0, 0);
			drawRegion(g, startX, 0, 128 - endX, endY, 0, 160 - endY);
			drawRegion(g, 0, startY, endX, 160 - endY, 128 - endX, 0);
			drawRegion(g, 0, 0, endX, endY, 128 - endX, 160 - endY);
		}

	}

	private static void drawRegion(Graphics g, int x, int y, int width, int height, int destX, int destY) {
		// The clip keeps the whole-buffer draw inside the target rectangle, placing buffer point
		// (x, y) at (destX, destY); the clip stays set after return.
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - x, destY - y, 20);
	}

	public static final void createBuffer() {
		// One tile column and two rows wider than the 128×160 view, so tiles can be drawn just
		// outside it.
		viewWidth = 144;
		viewHeight = 192;
		buffer = Image.createImage(viewWidth, viewHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public TileMap map;
	public static int viewWidth;
	public static int viewHeight;
	private static Image buffer;
	private static Graphics bufferGraphics;
	/**
	 * Tile bounds last drawn into the buffer, compared by updateView to find newly exposed tiles.
	 */
	private static int lastTileX;
	private static int lastTileXEnd;
	private static int lastTileY;
	private static int lastTileYEnd;
	private static byte LAYER_GROUND = 0;
	private static byte LAYER_OBJECT = 1;
	private static byte LAYER_OVERLAY = 2;
	/**
	 * True selects the buffered path in paint; false draws tiles directly each frame.
	 */
	private static boolean useSplitDraw = true;
}
