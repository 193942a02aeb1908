/*
 * Loads a UI layout and a text table from a binary resource once, when the class is first used,
 * and draws screen widgets from them: a fill rectangle, a border, a sprite action centred in the
 * bounds, and text whose inline signs break lines or switch colour and font. drawFocus puts a
 * widget's focus action on the same shared sprite. drawText picks, by the widget's text mode,
 * plain wrapped text, vertically scrolling text tied to one owner, or a single anchored string.
 * drawMarquee scrolls one line sideways for the key set by setMarqueeKey. The scroll state is
 * static, so only one scrolling text and one marquee advance at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class WidgetRenderer {
	// The UI layout from /bin/ui.bin. layout[screen][widget] is a record of 16 shorts: 2 sprite on
	// (>= 0), 3 sprite action, 4 fill and 5 border palette index (> 0 draws), 7 text id (-1 none),
	// 8-11 bounds x, y, w, h, 12 align sign, 13 text mode, 14 and 15 the sprite on and action that a
	// selected widget takes into 2 and 3 (15 is also the focus action); 0, 1 and 6 are unused.
	// texts[id] is a widget text and textSigns[id] its sign triples.
	public static short[][][] layout;
	public static String[] texts;
	public static short[][] textSigns;
	private static short spriteAction;
	private static int textColor = 16777215;
	private static int savedColor;
	private static int scrollOffset = 0;
	public static int scrollOwner = 0;
	private static int scrollDelayMs = 1500;
	private static long scrollStartTime;
	private static int scrollKey;
	private static int scrollStep;
	private static long lastScrollTime;
	private static long scrollIntervalMs = 1500L;

	// Layout: u1 screens, per screen u1 widgets x 16 s2; then u2 texts x (UTF, u1 n, 3n x s2).
	static {
		try {
			// The reads must follow the format above in order; any IOException is only printed, so
			// layout or texts may then be null or partly filled.
			DataInputStream in = new DataInputStream(WidgetRenderer.class.getResourceAsStream("/bin/ui.bin"));
			layout = new short[in.readUnsignedByte()][][];
			for (int screen = 0; screen < layout.length; screen++) {
				layout[screen] = new short[in.readUnsignedByte()][16];
				for (int widget = 0; widget < layout[screen].length; widget++)
					for (int i = 0; i < 16; i++)
						layout[screen][widget][i] = in.readShort();
			}
			texts = new String[in.readUnsignedShort()];
			textSigns = new short[texts.length][];
			for (int id = 0; id < texts.length; id++) {
				texts[id] = in.readUTF();
				// Each sign is three shorts, so a count byte of 2 reads 6 shorts.
				textSigns[id] = new short[in.readUnsignedByte() * 3];
				for (int i = 0; i < textSigns[id].length; i++)
					textSigns[id][i] = in.readShort();
			}
			in.close();
		} catch (IOException e) {
			System.out.println("ui.bin: " + e);
		}
	}

	// The UI sprite is the forge menu's iconSprite, an action (icon) of the public animation.
	private static PositionedSprite sprite() {
		// The sprite is created once and shared with ForgeMenu; every widget draw moves it and
		// changes its action, so those settings only last until the next draw.
		if (ForgeMenu.iconSprite == null)
			ForgeMenu.iconSprite = new PositionedSprite(SpriteTypes.animations[SpriteTypes.publicAnimId], 0, 0, 0);
		return ForgeMenu.iconSprite;
	}

	public static final void setSprite(int screenId, int widgetId, short sprite) {
		layout[screenId][widgetId][2] = sprite;
	}

	public static final void setSpriteAction(int screenId, int widgetId, short action) {
		layout[screenId][widgetId][3] = action;
	}

	private static int fillColorOf(int screenId, int widgetId) {
		// A palette index of 0 or below means no fill, signalled to drawWidget by -1.
		if (layout[screenId][widgetId][4] <= 0) {
			return -1;
		}
		return Fonts.palette[layout[screenId][widgetId][4]];
	}

	private static int borderColorOf(int screenId, int widgetId) {
		if (layout[screenId][widgetId][5] <= 0) {
			return -1;
		}
		return Fonts.palette[layout[screenId][widgetId][5]];
	}

	public static final short[] getBounds(int screenId, int widgetId) {
		short[] bounds = new short[4];
		// Returns a new array, so callers can change it without touching the layout.
		System.arraycopy(layout[screenId][widgetId], 8, bounds, 0, 4);
		return bounds;
	}

	public static final short getTextAlign(int screenId, int widgetId) {
		return (short) GameCanvas.anchorForSign(layout[screenId][widgetId][12]);
	}

	public static final short getSelectedSprite(int screenId, int widgetId) {
		return layout[screenId][widgetId][14];
	}

	public static final short getSelectedAction(int screenId, int widgetId) {
		return layout[screenId][widgetId][15];
	}

	public static final void drawWidget(Graphics graphics, int screenId, int widgetId) {
		if (widgetId == -1) {
			System.out.println("ui số liệu đã bị suy luận thủ tiêu ");
			return;
		}

		if (fillColorOf(screenId, widgetId) != -1) {
			short[] bounds = getBounds(screenId, widgetId);
			graphics.setColor(fillColorOf(screenId, widgetId));
			graphics.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
		}

		if (borderColorOf(screenId, widgetId) != -1) {
			short[] bounds = getBounds(screenId, widgetId);
			graphics.setColor(borderColorOf(screenId, widgetId));
			graphics.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
		}

		if (layout[screenId][widgetId][2] >= 0) {
			spriteAction = layout[screenId][widgetId][3];
			short[] bounds = getBounds(screenId, widgetId);
			// The sprite sits at the centre of the bounds; bounds 10, 20, 40, 30 give 30, 35.
			int centerX = bounds[0] + bounds[2] / 2;
			int centerY = bounds[1] + bounds[3] / 2;
			sprite().posX = centerX;
			sprite().posY = centerY;
			sprite().setAnimation(spriteAction);
			Animation.modules = SpriteTypes.modules;
			sprite().update();
			sprite().draw(graphics);
		}

		if (layout[screenId][widgetId][7] != -1) {
			short[] bounds = getBounds(screenId, widgetId);
			short textId = layout[screenId][widgetId][7];
			short align = getTextAlign(screenId, widgetId);
			if (textId < 0) {
				System.out.println("ID không tồn tại");
				return;
			}

			int outlineColor = 0;
			short[] signs = textSigns[textId];
			String text = texts[textId];
			System.out.println("h.a: " + text);
			int x = 0;
			int y = 0;
			int stringWidth = graphics.getFont().stringWidth(text);
			// With the Graphics anchors, 20 is top-left, 33 is bottom and horizontal centre (x
			// moves right by half the text width, y is the bottom edge) and 17 is top and
			// horizontal centre; any other anchor starts at 0, 0.
			if (align == 20) {
				x = bounds[0];
				y = bounds[1];
			} else if (align == 33) {
				x = bounds[0] + stringWidth / 2;
				y = bounds[1] + bounds[3];
			} else if (align == 17) {
				x = bounds[0] + stringWidth / 2;
				y = bounds[1];
			}

			graphics.setColor(textColor);
			int right = bounds[0] + bounds[2];
			// A space breaks the line once it would pass the right edge less the width of a sample
			// word, so wrapping happens at a word gap before the edge.
			int wrapLimit = right - graphics.getFont().stringWidth("nhung");

			for (int charIndex = 0; charIndex < text.length(); charIndex++) {
				boolean newLine = false;
				// signs are triples of character index, sign type and argument
				int offset = 0;
				// Every sign is checked for each character; if several share one index, the last
				// colour or font set wins, and type 1 changes nothing.
				for (int signIndex = 0; signIndex < signs.length / 3; signIndex++) {
					if (charIndex == signs[offset]) {
						switch (signs[offset + 1]) {
						case 0:
							newLine = true;
							break;
						case 1:
							break;
						case 2: {
							short style = signs[offset + 2];
							graphics.setColor(GameCanvas.colorForSign(style));
							graphics.setFont(GameCanvas.fontForSign(style));
							break;
						}
						case 3:
							graphics.setColor(GameCanvas.colorForSign(0));
							graphics.setFont(GameCanvas.fontForSign(0));
							break;
						default:
							System.out.println("matchDialogSign():no match the dialog text sign = " + signs[offset + 1]);
							break;
						}
					}

					offset += 3;
				}

				char ch = text.charAt(charIndex);
				int charWidth = graphics.getFont().charWidth(ch);
				int nextX = x + charWidth;
				// On a break, x goes back to the left edge; a breaking space adds no width, so the
				// new line does not start with a gap. y moves down two line heights, for example
				// 24 when lineHeight is 12.
				if (newLine || nextX > right || ch == ' ' && nextX > wrapLimit) {
					nextX = (x = bounds[0]) + charWidth;
					if (ch == ' ') {
						nextX -= charWidth;
					}

					y += Fonts.lineHeight << 1;
				}

				// The four offset copies use outlineColor, then the colour in force before the
				// outline is restored for the main character.
				savedColor = graphics.getColor();
				if (outlineColor >= 0) {
					graphics.setColor(outlineColor);
					graphics.drawChar(ch, x + 1, y, align);
					graphics.drawChar(ch, x - 1, y, align);
					graphics.drawChar(ch, x, y + 1, align);
					graphics.drawChar(ch, x, y - 1, align);
				}

				graphics.setColor(savedColor);
				graphics.drawChar(ch, x, y, align);
				x = nextX;
			}
		}
	}

	public static final void drawFocus(Graphics graphics, int screenId, int widgetId) {
		// A negative focus action in field 15 means the widget has no focus mark.
		if ((spriteAction = layout[screenId][widgetId][15]) < 0) {
			return;
		}
		short[] bounds = getBounds(screenId, widgetId);
		int centerX = bounds[0] + bounds[2] / 2;
		int centerY = bounds[1] + bounds[3] / 2;
		sprite().posX = centerX;
		sprite().posY = centerY;
		sprite().setAnimation(spriteAction);
		Animation.modules = SpriteTypes.modules;
		sprite().update();
		sprite().draw(graphics);
	}

	public static final void drawText(Graphics graphics, String text, int screenId, int widgetId,
									  int anchor, int color, int spare, int owner) {
		short[] bounds = getBounds(screenId, widgetId);
		// Mode 0 always wraps from the top-left and ignores the anchor, mode 1 scrolls, and any
		// other mode draws one string.
		switch (layout[screenId][widgetId][13]) {
		case 0:
			Collision.drawWrapped(graphics, text, 0, bounds[0], bounds[1], bounds[2], bounds[3], 20, color, -1);
			return;
		case 1: {
			// restart the scroll when another owner starts drawing here
			if (scrollOwner != owner) {
				scrollOffset = 0;
				scrollOwner = owner;
				scrollStartTime = System.currentTimeMillis();
			}

			int textHeight = Collision.drawWrapped(graphics, text, scrollOffset, bounds[0], bounds[1], bounds[2], bounds[3], anchor, color, -1);
			// Once scrollDelayMs has passed since the owner changed, the text rises one pixel per
			// call while it is taller than the box. After it has moved past its whole height it
			// restarts at the box bottom: with box height 30 and text height 50, the offset falls
			// to -51 and is then set to 30.
			if (System.currentTimeMillis() - scrollStartTime >= scrollDelayMs && textHeight > bounds[3]) {
				scrollOffset--;
			}

			if (-scrollOffset > textHeight) {
				scrollOffset = bounds[3];
				return;
			}
			break;
		}
		default: {
			int outlineColor = -1;
			int x;
			int y;
			// Anchor 17 centres the text at the top edge; every other anchor is drawn 2 pixels in
			// from the top-left corner.
			if (anchor == 17) {
				x = bounds[0] + bounds[2] / 2;
				y = bounds[1];
			} else {
				x = bounds[0] + 2;
				y = bounds[1] + 2;
			}

			if (outlineColor >= 0) {
				graphics.setColor(outlineColor);
				graphics.drawString(text, x + 1, y, anchor);
				graphics.drawString(text, x - 1, y, anchor);
				graphics.drawString(text, x, y + 1, anchor);
				graphics.drawString(text, x, y - 1, anchor);
			}

			graphics.setColor(color);
			graphics.drawString(text, x, y, anchor);
			break;
		}
		}
	}

	public static final void drawMarquee(Graphics graphics, String text, Rect area, int color, int outlineColor, int key) {
		if (text != null && text != "") {
			// only the current scroll key scrolls, after the start delay and if the text is too wide
			boolean scrolling = key == scrollKey && System.currentTimeMillis() - lastScrollTime >= scrollIntervalMs
					&& text.length() * graphics.getFont().stringWidth("W") > area.width;
			int shift = scrolling ? scrollStep : 0;
			// The clip is 3 pixels narrower than the area on the right.
			graphics.setClip(area.x, area.y, area.width - 3, area.height);
			if (outlineColor >= 0) {
				graphics.setColor(outlineColor);
				graphics.drawString(text, area.x - shift + 1, area.y, 20);
				graphics.drawString(text, area.x - shift - 1, area.y, 20);
				graphics.drawString(text, area.x - shift, area.y + 1, 20);
				graphics.drawString(text, area.x - shift, area.y - 1, 20);
			}

			graphics.setColor(color);
			graphics.drawString(text, area.x - shift, area.y, 20);
			// Each scrolling call moves the text 3 pixels left; once the step passes the full text
			// width it becomes minus the area width, so with width 60 the text comes back in
			// starting 60 pixels to the right.
			if (scrolling && (scrollStep += 3) > graphics.getFont().stringWidth(text)) {
				scrollStep = (short) -area.width;
			}
		}
	}

	public static final void setMarqueeKey(int key) {
		// Setting the same key keeps its progress; a new key restarts both the step and the wait
		// before scrolling.
		if (WidgetRenderer.scrollKey != key) {
			WidgetRenderer.scrollKey = key;
			scrollStep = 0;
			lastScrollTime = System.currentTimeMillis();
		}
	}
}
