/*
 * Draws full-screen overlay effects and animated window frames for a 128 by 160 screen, all kept
 * as static state that advances one step per call. Callers switch effects on with setEffect, or
 * with setScene, setTransitionType and startFade, which prepare their own state first. Each render
 * call then steps and draws every enabled effect in a fixed order (wipe, snow, streaks, bars,
 * fade, progress bar), and some effects switch their own flag off when finished. Snow and the
 * streaks in drawLeaves write the same particle arrays. Windows live in six slots that openWindow
 * fills, renderWindows animates through opening, settled and closing states, and closeWindow,
 * closeAllWindows and restoreWindow change directly; updateShake separately nudges the camera each
 * tick.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {
    /**
     * Slots in each particle array: snow uses all 120, drawLeaves only the first leafCount, and
     * both write the same arrays.
     */
    private static int capacity = 120;
    private static int[] xPositions = new int[capacity];
    private static int[] yPositions = new int[capacity];
    private static int[] speeds = new int[capacity];
    private static int[] sizes = new int[capacity];
    private static byte[] types = new byte[capacity];
    /**
     * Wind state: windTimer counts down once per snow frame, and after it reaches 1 the next frame
     * refills it and picks a new windDirection.
     */
    private static int windDirection;
    private static int windTimer;
    private static boolean snowInitialized = false;
    private static boolean leavesInitialized = false;
    private static boolean windEnabled = true;
    private static int baseFallSpeed = 10;
    private static int minFallSpeed = 3;
    /**
     * Base for each new wind duration; snow adds -7..7 to it and drawLeaves adds -79..79.
     */
    private static int windMinTime = 20;
    private static int leafCount = 30;
    /**
     * Bar animation frame from 0 to 18, set by setScene and moved one step per render call while
     * flag 8 is on.
     */
    public static int animFrame;
    /**
     * Current bar scene chosen by setScene; render itself hands one scene on to the next when its
     * frames run out.
     */
    public static int mode;
    /**
     * Bar heights in pixels at frame 0 for scenes 0, 1 and 2; scenes 0 and 5 set 32 and 16, scenes
     * 3 and 4 set 0.
     */
    private static int topBarStart;
    private static int bottomBarStart;
    /**
     * Offset added to or taken from both camera axes on each tick, together with the number of
     * ticks left.
     */
    public static int shakeStep;
    public static int shakeTicks;
    /**
     * Wipe frame counter; -1 means the next render call draws frame 0.
     */
    private static int transitionFrame = -1;
    private static byte transitionType;
    /**
     * Fade state: direction 1 raises fadeAlpha toward 255, any other direction lowers it toward 0,
     * by fadeStep per render call.
     */
    private static byte fadeDirection;
    private static int fadeStep;
    private static int fadeAlpha;
    /**
     * Corners of a polygon covering the whole 128 by 160 screen, filled by the fade overlay.
     */
    private static final int[] polyX = new int[]{0, 128, 128, 0};
    private static final int[] polyY = new int[]{0, 0, 160, 160};
    /**
     * One flag per effect index, written by setEffect and read by render; the slot indices used
     * here are 2 wipe, 5 snow, 6 leaves, 8 bars, 10 fade and 14 progress bar.
     */
    private static int[] effectFlags = new int[19];
    public static boolean visible;
    public static int hashKey = 1064807167;
    /**
     * Animation steps each window takes per renderWindows call, of which only the last is drawn;
     * it starts at 1, becomes 3 once a pulsing window is seen, and nothing in this class sets it
     * back.
     */
    private static int repeatCount = 1;
    public static int activeWindow = -1;
    public static int focusWindow = -1;
    public static boolean windowsSettled = false;
    /** Style given to new windows, passed on to Collision.fillPanel. */
    public static int windowStyle;
    /** While set, a running script advances one step every third frame. */
    public static boolean slowMotion;
    /**
     * Six window slots of ten ints: [0] state (0 free, 1 settled, 2, 5 and 6 opening, 3, 7 and 8
     * closing, 4 pulsing), [1] to [4] x, y, width, height, [5] style, [6] and [7] horizontal and
     * vertical inset steps, [8] pulse direction, [9] the opening state recorded when the window
     * settled.
     */
    private static int[][] windows = new int[6][10];
    /**
     * Settled-window draws counted since any window last animated; renderWindows resets it.
     */
    private static int settledFrames;
    private static boolean progressVisible;
    private static int progressHeight;
    private static int progressWidth;
    private static int progressMaxWidth;
    /**
     * Converts progress units to bar pixels; it stays 0 until startProgress accepts a maximum, and
     * setProgress does nothing while it is 0.
     */
    private static int progressDivisor;


    /**
     * Draws grey streaks falling down and to the left, wrapped inside a 128 by 160 area whose
     * top-left corner is (xStart, yStart) in world coordinates and drawn relative to that corner.
     */
    private static void drawLeaves(Graphics g, int xStart, int yStart, int width, int height) {
        //Set initial position
        Random r = new Random();
        // The first call only seeds the particles and draws nothing; leavesInitialized is never
        // cleared in this class, so seeding happens once.
        if (!leavesInitialized) {
            for (int i = 0; i < leafCount; i++) {
                // Leaves start 8 px apart, so 30 leaves span 0 to 232 before the first wrap.
                xPositions[i] = (i << 3) + 0;
                // nextInt() % 100 lies in -99..99 because Java's % keeps the dividend's sign, so a
                // leaf starts up to 158 px above or below yStart, e.g. -50 gives -80.
                yPositions[i] = (r.nextInt() % 100) * 160 / 100 + yStart;
                //Calculate movement speed
                speeds[i] = baseFallSpeed + r.nextInt() % 6;
                sizes[i] = Math.abs(minFallSpeed + r.nextInt() % 5);

                // types fall in -5..5; only 0 selects the short, slower streak and every other
                // value the long one.
                types[i] = (byte) (r.nextInt() % 6);
            }
            leavesInitialized = true;
        } else {
            g.setColor(167, 167, 167);
            if (windEnabled) {
                //Calculate time to next wind event
                if (windTimer <= 1) {
                    // nextInt() % 80 lies in -79..79, so the new windTimer can be negative;
                    // windTimer is counted down only in the snow branch of render.
                    windTimer = windMinTime + r.nextInt() % 80;
                    windDirection = Math.abs(r.nextInt() % 5);
                }

            }
            for (int i = 0; i < leafCount; i++) {
                if (windEnabled) {
                    if (types[i] == 0) {
                        // Type 0 moves 5 down and 3 left per frame and the others 7 down and 5
                        // left, matching the slant of the strokes drawn below.
                        yPositions[i] += 5;
                        xPositions[i] -= 3;
                    } else {
                        yPositions[i] += 7;
                        xPositions[i] -= 5;
                    }


                    //Wrap to top
                    yPositions[i] = (yPositions[i] - yStart + 160) % 160 + yStart;
                    // Adding the band size keeps the dividend non-negative while a leaf sits less
                    // than one band left of or above the origin, e.g. 2 px left of xStart becomes
                    // xStart + 126.
                    xPositions[i] = (xPositions[i] - xStart + 128) % 128 + xStart;
                    //Random size change
                    int randnum;
                    if ((randnum = r.nextInt() % 10) > 8) {
                        sizes[i]++;
                    }
                    if (randnum < 2) {
                        sizes[i]--;
                    }
                    if (sizes[i] < 0) {
                        sizes[i] = 0;
                    }
                    if (sizes[i] > 5) {
                        sizes[i] = 4;
                    }
                }


                if (types[i] == 0) {
                    // Type 0 is a 2 px dash; the others are lines reaching 7 px left and 13 px
                    // down.
                    g.drawLine(xPositions[i] - xStart, yPositions[i] - yStart, xPositions[i] - xStart - 1, yPositions[i] - yStart + 1);
                } else {
                    g.drawLine(xPositions[i] - xStart, yPositions[i] - yStart, xPositions[i] - xStart - 7, yPositions[i] - yStart + 13);
                }
            }
        }
    }

    /**
     * @param type type of scene
     */
    public static final void setScene(int type) {
        // Scenes chain through render: 4 grows the bars to 32 and 16 px and passes to 0, which
        // holds them; 5 shrinks them from there and 1 opens them from meeting back to the start
        // heights, both ending in 3, which turns flag 8 off; 2 closes the bars over the whole
        // screen and ends in 6. Other values do nothing.
        if (type == 1) {

            mode = 1;
            animFrame = 18;
            setEffect(1, 8);
            return;
        }
        if (type == 2) {

            mode = 2;
            animFrame = 0;
            setEffect(1, 8);
            return;
        }
        if (type == 4) {
            topBarStart = bottomBarStart = 0;
            mode = 4;
            animFrame = 0;
            setEffect(1, 8);
            return;
        }
        if (type == 5) {
            topBarStart = 32;
            bottomBarStart = 16;
            mode = 5;
            animFrame = 18;
            setEffect(1, 8);
            return;
        }
        if (type == 0) {
            animFrame = 0;
            topBarStart = 32;
            bottomBarStart = 16;
            mode = 0;
            setEffect(1, 8);
            return;

        }
        if (type == 3) {
            mode = 3;
            topBarStart = bottomBarStart = 0;
            animFrame = 0;
            setEffect(0, 8);
            return;
        }
        if (type == 6) {
            // Scene 6 paints the screen once through Collision.fillPanel and leaves flag 8 as it
            // is; render has no step for mode 6 and gives it zero bar heights.
            Collision.fillPanel(GameCanvas.graphics, 0, 0, 128, 160, 0);
            mode = 6;
            return;
        }
    }

    public static final void setShake(int distance, int time) {
        // A zero argument keeps the current value; time is divided by 70, so 700 gives 10 ticks
        // and anything under 70 gives none.
        if (distance != 0) {
            shakeStep = distance;
        }
        if (time != 0) {
            shakeTicks = time / 70;
        }
    }

    public static final void updateShake() {
        if (shakeTicks > 0) {
            // Even ticks push the camera and odd ticks pull it back, so it returns to its start
            // only when shakeTicks began even; 3 ticks go minus, plus, minus and leave it one
            // shakeStep up and left.
            if ((shakeTicks & 1) == 0) {
                Camera.x += shakeStep;
                Camera.y += shakeStep;
            } else {
                Camera.x -= shakeStep;
                Camera.y -= shakeStep;
            }
            shakeTicks--;
        }
    }

    public static final void setTransitionType(byte type) {
        transitionType = type;
        transitionFrame = -1;
        setEffect(1, 2);
    }

    public static final void startFade(byte direction, int duration) {
        // Direction 1 starts clear and darkens to opaque black, then keeps drawing it with flag 10
        // still on; any other direction starts opaque and clears, switching flag 10 off at 0.
        if (direction == 1) {
            fadeAlpha = 0;
        } else {
            fadeAlpha = 255;
        }
        fadeDirection = direction;

        // duration must not be zero; e.g. 700 gives fadeStep 25, so fadeAlpha reaches 255 on the
        // eleventh frame.
        fadeStep = 70 * 255 / duration;

        setEffect(1, 10);
    }

    /**
     * State 1 turns an effect on and 0 off, since render tests for a value above 0; indices
     * outside 0..18 are ignored.
     */
    public static final void setEffect(int state, int index) {
        if (index >= 0 && index < effectFlags.length) {
            effectFlags[index] = state;
        }
    }

    /** Turns every effect off, drops all windows and stops the shake. */
    public static final void clear() {
        clearEffects();
        closeAllWindows();
        shakeStep = 0;
        shakeTicks = 0;
    }

    /**
     * Only the flags are reset; mode, fadeAlpha, transitionFrame and the particle positions stay,
     * so turning a flag back on without its setter resumes from the old state.
     */
    public static final void clearEffects() {
        for (int i = 0; i < effectFlags.length; i++) {
            effectFlags[i] = 0;
        }
    }

    public static final void render(Graphics g) {
        // effectFlags holds 19 flags, so every index read here exists.
        if (effectFlags[2] > 0) {
            // transitionFrame starts at -1 for each wipe (setTransitionType); after frame 10 the
            // wipe turns off its own flag.
            if (++transitionFrame >= 0 && transitionFrame < 11) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                // Type 0 narrows each stripe from 22 px to 2 px, uncovering the screen; any other
                // type widens them from 0 to 20 px, so at frame 10 seven stripes 20 px apart cover
                // all 128 px.
                int step = transitionType == 0 ? 11 - transitionFrame : transitionFrame;

                for (int column = 0; column < 7; ++column) {
                    g.fillRect(column * 20, 0, step << 1, 160);
                }
            } else {
                setEffect(0, 2);
                transitionType = -1;
            }
        }

        if (effectFlags[5] > 0) {
            int height = 160;
            int top = Camera.y;
            int left = Camera.x;
            Random random = new Random();
            // Seeding happens on the first enabled frame only, which draws nothing;
            // snowInitialized is never cleared in this class.
            if (!snowInitialized) {
                for (int i = 0; i < capacity; ++i) {
                    // (nextInt() % 100 << 7) / 100 spreads x over -126..126 around the camera and
                    // the wrap below folds it into 0..127, e.g. -50 gives -64, which wraps to 64.
                    xPositions[i] = (random.nextInt() % 100 << 7) / 100 + left;
                    yPositions[i] = (random.nextInt() % 100) * height / 100 + top;
                    // sizes holds each flake's horizontal drift per frame, here -1, 0 or 1; type 0
                    // draws a 2 by 2 outline and other types a single pixel.
                    sizes[i] = random.nextInt() % 2;
                    types[i] = (byte) (random.nextInt() % 2);
                }

                snowInitialized = true;
            } else {
                g.setColor(255, 255, 255);
                if (windEnabled) {
                    // windTimer sits at 1 for one frame, when the loop below rewrites every drift,
                    // and is refilled on the next frame.
                    if (windTimer > 1) {
                        --windTimer;
                    } else {
                        windTimer = windMinTime + random.nextInt() % 8;
                        windDirection = random.nextInt() % 2;

                        // % 2 can yield -1, 0 or 1, so drawing repeats until the direction is -1
                        // or +1.
                        while (windDirection == 0) {
                            windDirection = random.nextInt() % 2;
                        }
                    }
                }

                for (int i = 0; i < capacity; ++i) {
                    if (windEnabled) {
                        xPositions[i] += sizes[i];
                        // Each flake moves one pixel down plus its drift per frame and wraps
                        // within the 128 by 160 window that follows the camera, by the same rule
                        // as the streaks.
                        ++yPositions[i];
                        xPositions[i] = (xPositions[i] - left + 128) % 128 + left;
                        yPositions[i] = (yPositions[i] - top + 160) % 160 + top;
                        if (windTimer <= 1) {
                            // Values -9 to -7 out of -9..9, about 3 in 19, give a flake its own
                            // random direction; the rest follow windDirection.
                            if (random.nextInt() % 10 < -6) {
                                sizes[i] = random.nextInt() % 2;
                                // Retry until the drift is non-zero
                                while (sizes[i] == 0) {
                                    sizes[i] = random.nextInt() % 2;
                                }
                            } else {
                                sizes[i] = windDirection;
                            }
                        }
                    }

                    if (types[i] != 0) {
                        g.drawLine(xPositions[i] - left, yPositions[i] - top, xPositions[i] - left, yPositions[i] - top);
                    } else {
                        g.drawRect(xPositions[i] - left, yPositions[i] - top, 1, 1);
                    }
                }
            }
        }

        if (effectFlags[6] > 0) {
            drawLeaves(g, Camera.x, Camera.y, 128, 160);
        }

        if (effectFlags[8] > 0) {
            // Scenes 1 and 5 count animFrame down and scenes 2 and 4 count it up, each handing
            // over to its next scene at the end; scene 0 pins frame 0 so its bars hold at the
            // start heights.
            if (mode == 1) {
                if (--animFrame < 0) {
                    animFrame = 0;
                    setScene(3);
                }
            } else if (mode == 2) {
                ++animFrame;
                if (animFrame > 18) {
                    animFrame = 18;
                    setScene(6);
                }
            } else if (mode == 4) {
                ++animFrame;
                if (animFrame > 18) {
                    animFrame = 18;
                    setScene(0);
                }
            } else if (mode == 5) {
                if (--animFrame < 0) {
                    animFrame = 0;
                    setScene(3);
                }
            } else if (mode == 0) {
                animFrame = 0;
            }

            int frame = 0;
            int topHeight;
            int bottomHeight;
            // Modes 0-2 grow the bars from topBarStart/bottomBarStart to 81 px each, so at frame 18
            // they meet over the 160 px screen; modes 4 and 5 scale to 32 px top and 16 px bottom.
            if (mode != 2 && mode != 1 && mode != 0) {
                if (mode == 4 || mode == 5) {
                    frame = animFrame;
                    // Shifting by 5 and 4 then dividing by 18 scales frame 18 to 32 and 16 px,
                    // e.g. frame 9 gives 16 and 8.
                    topHeight = (frame << 5) / 18;
                    bottomHeight = (frame << 4) / 18;
                } else {
                    bottomHeight = 0;
                    topHeight = 0;
                }
            } else {
                frame = animFrame > 18 ? 18 : animFrame;
                // Example: topBarStart 32 and frame 9 give 32 + 9*49/18 = 56.
                topHeight = topBarStart + frame * (80 - topBarStart + 1) / 18;
                bottomHeight = bottomBarStart + frame * (80 - bottomBarStart + 1) / 18;
            }

            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, topHeight);
            g.fillRect(0, 160 - bottomHeight, 128, bottomHeight);
            // The edge lines are skipped on frame 18, when the bars have met or reached full size.
            if (frame != 18) {
                g.setColor(4276545);
                g.drawLine(0, topHeight, 128, topHeight);
                g.drawLine(0, 160 - bottomHeight - 1, 128, 160 - bottomHeight - 1);
                g.setColor(6974058);
                g.drawLine(0, topHeight + 1, 128, topHeight + 1);
                g.drawLine(0, 160 - bottomHeight - 2, 128, 160 - bottomHeight - 2);
            }
        }

        if (effectFlags[10] > 0) {
            if (fadeDirection == 1) {
                fadeAlpha += fadeStep;
                if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                }
            } else {
                fadeAlpha -= fadeStep;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    setEffect(0, 10);
                }
            }

            // The colour is black with fadeAlpha as its alpha byte, in the ARGB form that
            // directGraphics.fillPolygon takes.
            int color = fadeAlpha << 24;

            g.setClip(0, 0, 128, 160);
            GameCanvas.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, color);

        }


        if (effectFlags[14] > 0) {
            // Both flag 14 and startProgress are needed, since startProgress does not set the
            // flag; progressVisible is never cleared in this class.
            if (progressVisible) {
                g.setColor(16777215);
                // The outline is progressMaxWidth + 1 wide at (40, 144) and the fill starts one
                // pixel inside, so a full bar exactly fills its interior.
                g.drawRoundRect(40, 144, progressMaxWidth + 1, progressHeight, 2, 2);
                g.setColor(16711680);
                g.fillRect(41, 145, progressWidth, progressHeight - 1);
            }
        }
    }

    public static final void setVisible(boolean flag) {
        if (visible == flag) {
            return;
        }

        visible = flag;

    }

    /**
     * Takes the first free slot (state 0) and returns its index, or -1 when all six slots are in
     * use.
     */
    public static final int openWindow(int x, int y, int width, int height, int border, int style, int anchor) {
        int windowID = -1;

        for (int slot = 0; slot < 6; ++slot) {
            if (windows[slot][0] == 0) {
                // Every new window starts in state 6, opening vertically, which sets only the
                // vertical inset to height/8 - 1; e.g. height 80 gives 9 steps of 4 px, a frame
                // first drawn 36 px in from top and bottom.
                windows[slot][0] = 6;
                // A new window is not open yet: keys wait until it has settled.
                windowsSettled = false;
                windows[slot][1] = x;
                windows[slot][2] = y;
                windows[slot][3] = width;
                windows[slot][4] = height;
                windows[slot][5] = style;
                if (windows[slot][0] == 4) {
                    windows[slot][6] = width / 4 - 1;
                    windows[slot][7] = height / 4 - 1;
                } else if (windows[slot][0] == 2) {
                    windows[slot][6] = width / 2 / 6 - 1;
                    windows[slot][7] = height / 2 / 6 - 1;
                } else if (windows[slot][0] == 6) {
                    windows[slot][7] = height / 2 / 4 - 1;
                } else if (windows[slot][0] == 5) {
                    windows[slot][6] = width / 2 / 4 - 1;
                }

                // [8] starts non-zero, so a window in state 4 first shrinks its insets toward 0.
                windows[slot][8] = 3;
                windowID = slot;
                // Setting slot to 6 ends the loop after the first free slot.
                slot = 6;
            }
        }

        return windowID;
    }

    public static final void closeAllWindows() {
        if (windows == null) {

            return;
        }

        for (int i = 0; i < 6; ++i) {
            windows[i][0] = 0;
        }

        windowsSettled = false;
    }

    /**
     * Frees the slot at once with no closing animation; a negative id is ignored, and windowID
     * must be below 6.
     */
    public static final void closeWindow(int windowID) {
        if (windows == null || windowID < 0) {

            return;
        }

        windows[windowID][0] = 0;
    }

    /**
     * Starts the closing animation that matches the recorded state in [9]: 1 closes with 3, 5 with
     * 7 and 6 with 8, and any other value leaves the window as it is; windowID must be 0 to 5.
     */
    public static final void restoreWindow(int windowID) {
        if (windows == null) {

            return;
        }

        if (windows[windowID][9] == 1) {
            windows[windowID][0] = 3;
            return;
        }

        if (windows[windowID][9] == 5) {
            windows[windowID][0] = 7;
            return;
        }

        if (windows[windowID][9] == 6) {
            windows[windowID][0] = 8;
        }

    }
    /**
     * Must run once per frame for windows to move: opening states count their insets down to 0 and
     * settle at state 1, closing states count them up to the maximum and free the slot, and state
     * 4 pulses.
     */
    public static final void renderWindows(Graphics g) {
        g.setClip(0, 0, 128, 160);
        if (windows == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (i < 0) {
                Log.check(false, "windowID bất chánh xác ");
            } else {
                byte defaultType = 0;
                switch (windows[i][0]) {
                    case 1:
                        drawWindowFrame(g, windows[i][1], windows[i][2], windows[i][3], windows[i][4], windows[i][5], defaultType);
                        // windowsSettled turns true only after a window has stayed settled for more
                        // than three frames; any active animation resets the counter.
                        if (++settledFrames > 3) {
                            windowsSettled = true;
                        }
                        break;
                    case 2:
                    case 5:
                    case 6:
                        settledFrames = 0;
                        windowsSettled = false;

                        for (int j = 0; j < repeatCount; ++j) {
                            int xOffset;
                            int yOffset;
                            // State 2 moves 6 px per inset step and states 5 and 6 move 4 px, and
                            // the frame shrinks on both sides, e.g. [7] of 9 in state 6 draws at y
                            // + 36 with height - 72.
                            if (windows[i][0] == 2) {
                                xOffset = (windows[i][6] * 6);
                                yOffset = (windows[i][7] * 6);
                            } else {
                                xOffset = (windows[i][6] << 2);
                                yOffset = (windows[i][7] << 2);
                            }
                            // Earlier steps only advance the insets; just the last of repeatCount
                            // steps is drawn.
                            if (j == repeatCount - 1) {
                                drawWindowFrame(g, windows[i][1] + xOffset, windows[i][2] + yOffset, windows[i][3] - 2 * xOffset, windows[i][4] - 2 * yOffset, windows[i][5], defaultType);
                            }
                            if (windows[i][0] == 2) {
                                if (windows[i][6] > 0) {
                                    --windows[i][6];
                                }
                                if (windows[i][7] > 0) {
                                    --windows[i][7];
                                }
                            } else if (windows[i][0] == 5) {
                                if (windows[i][6] > 0) {
                                    --windows[i][6];
                                }
                            } else if (windows[i][0] == 6) {
                                if (windows[i][7] > 0) {
                                    --windows[i][7];
                                }
                            }
                            // Once both insets are 0 the opening state is kept in [9] for
                            // restoreWindow and the window becomes settled.
                            if (windows[i][6] == 0 && windows[i][7] == 0) {
                                windows[i][9] = windows[i][0];
                                windows[i][0] = 1;
                            }
                        }
                        break;
                    case 3:
                    case 7:
                    case 8:
                        settledFrames = 0;
                        windowsSettled = false;
                        for (int l = 0; l < repeatCount; l++) {
                            int xOffset;
                            int yOffset;
                            int maxXDelta;
                            int maxYDelta;
                            if (windows[i][0] == 2) {
                                xOffset = (windows[i][6] * 6);
                                yOffset = (windows[i][7] * 6);
                                // These maxima equal openWindow's starting insets: height/8 - 1
                                // and width/8 - 1 at 4 px per step, or /12 at 6 px for state 2;
                                // e.g. width 120 gives 14, a 56 px inset leaving an 8 px wide
                                // frame.
                                maxXDelta = (windows[i][3] / 2 / 6 - 1);
                                maxYDelta = (windows[i][4] / 2 / 6 - 1);
                            } else {
                                xOffset = (windows[i][6] << 2);
                                yOffset = (windows[i][7] << 2);
                                maxXDelta = windows[i][3] / 2 / 4 - 1;
                                maxYDelta = windows[i][4] / 2 / 4 - 1;
                            }

                            if (l == repeatCount - 1) {

                                drawWindowFrame(g, windows[i][1] + xOffset, windows[i][2] + yOffset, windows[i][3] - 2 * xOffset, windows[i][4] - 2 * yOffset, windows[i][5], defaultType);

                            }

                            if (windows[i][0] == 3) {

                                if (windows[i][6] < maxXDelta) {
                                    windows[i][6]++;
                                }


                                if (windows[i][7] < maxYDelta) {
                                    windows[i][7]++;
                                }


                            } else if (windows[i][0] == 7) {
                                if (windows[i][6] < maxXDelta) {
                                    windows[i][6]++;
                                }

                            } else if (windows[i][0] == 8) {

                                if (windows[i][7] < maxYDelta) {
                                    windows[i][7]++;
                                }
                            }


                            // Reaching the maximum frees the slot; state 3 waits for both axes, 7
                            // for horizontal and 8 for vertical.
                            if (windows[i][0] == 3) {

                                if (windows[i][6] == maxXDelta && windows[i][7] == maxYDelta) {

                                    windows[i][0] = 0;

                                }
                            } else if (windows[i][0] == 7) {

                                if (windows[i][6] == maxXDelta) {
                                    windows[i][0] = 0;

                                }
                            } else if (windows[i][0] == 8) {
                                if (windows[i][7] == maxYDelta) {

                                    windows[i][0] = 0;
                                }
                            }
                        }
                        break;
                    case 4:
                        settledFrames = 0;
                        // repeatCount is shared, so from here on every other animating window also
                        // advances three steps per call.
                        repeatCount = 3;
                        // With [8] at 0 the insets grow toward width/4 - 1 and height/4 - 1 and
                        // then [8] becomes 1; otherwise they shrink to 0 and [8] returns to 0, so
                        // the frame pulses in and out.
                        if (windows[i][8] == 0) {
                            for (int step = 0; step < repeatCount; step++) {
                                // State 4 insets are raw pixels, not steps.
                                int insetX = windows[i][6];
                                int insetY = windows[i][7];
                                if (step == repeatCount - 1) {
                                    drawWindowFrame(g, windows[i][1] + insetX, windows[i][2] + insetY, windows[i][3] - 2 * insetX, windows[i][4] - 2 * insetY, windows[i][5], windows[i][0]);
                                }
                                if (windows[i][6] < windows[i][3] / 4 - 1) {
                                    windows[i][6]++;
                                }
                                if (windows[i][7] < windows[i][4] / 4 - 1) {
                                    windows[i][7]++;
                                }
                                if (windows[i][6] == windows[i][3] / 4 - 1 && windows[i][7] == windows[i][4] / 4 - 1) {
                                    windows[i][8] = 1;
                                }
                            }
                        } else {
                            for (int step = 0; step < repeatCount; step++) {
                                int insetX = windows[i][6];
                                int insetY = windows[i][7];
                                if (step == repeatCount - 1) {
                                    drawWindowFrame(g, windows[i][1] + insetX, windows[i][2] + insetY, windows[i][3] - 2 * insetX, windows[i][4] - 2 * insetY, windows[i][5], windows[i][0]);
                                }
                                if (windows[i][6] > 0) {
                                    windows[i][6]--;
                                }
                                if (windows[i][7] > 0) {
                                    windows[i][7]--;
                                }
                                if (windows[i][6] == 0 && windows[i][7] == 0) {
                                    windows[i][8] = 0;
                                }
                            }
                        }
                        break;
                }

            }
        }
    }

    /**
     * Fills the panel through Collision.fillPanel, rings it with two one-pixel outlines 4 and 3 px
     * outside its edges, then draws four corner images.
     */
    private static void drawWindowFrame(Graphics g, int x, int y, int width, int height, int style, int state) {

        // State 4 (pulsing) draws only the corner images, with no fill and no border lines.
        if (state != 4) {

            Collision.fillPanel(g, x, y, width, height, style);
            g.setColor(0);
            g.drawLine(x, y - 4, x + width, y - 4);
            g.drawLine(x, y + height + 3, x + width, y + height + 3);
            g.drawLine(x - 4, y, x - 4, y + height);
            g.drawLine(x + width + 3, y, x + width + 3, y + height);
            g.setColor(4299956);
            g.drawLine(x, y - 3, x + width, y - 3);
            g.drawLine(x, y + height + 2, x + width, y + height + 2);
            g.drawLine(x - 3, y, x - 3, y + height);
            g.drawLine(x + width + 2, y, x + width + 2, y + height);
        }

        // Only borderImages[0] is checked; entries 1 to 3 must be non-null whenever entry 0 is.
        if (GameCanvas.borderImages[0] != null) {
            // Halving the corner size centres each image on a point 2 px inside its corner, using
            // anchor 20, which is Graphics.TOP | Graphics.LEFT; e.g. an 8 px image at x 10 is
            // drawn at 8 and centred on 12.
            int cornerHalfWidth = GameCanvas.borderImages[0].getWidth() >> 1;
            int cornerHalfHeight = GameCanvas.borderImages[0].getHeight() >> 1;
            g.drawImage(GameCanvas.borderImages[0], x - cornerHalfWidth + 2, y - cornerHalfHeight + 2, 20);
            g.drawImage(GameCanvas.borderImages[1], x - cornerHalfWidth + 2, y + height - cornerHalfHeight - 2, 20);
            g.drawImage(GameCanvas.borderImages[2], x + width - cornerHalfWidth - 2, y - cornerHalfHeight + 2, 20);
            g.drawImage(GameCanvas.borderImages[3], x + width - cornerHalfWidth - 2, y + height - cornerHalfHeight - 2, 20);
        }

    }

    // Draws a fixed full-screen border; the position and size arguments are ignored
    public static final void drawWindowBorder(Graphics g, int x, int y, int width, int height, int style) {
        g.setColor(8421504);
        g.drawLine(4, 9, 124, 9);
        g.drawLine(4, 150, 124, 150);
        g.drawLine(0, 13, 0, 147);
        g.drawLine(127, 13, 127, 147);
        g.setColor(1614823488);
        g.drawLine(4, 10, 124, 10);
        g.drawLine(4, 149, 124, 149);
        g.drawLine(1, 13, 1, 147);
        g.drawLine(126, 13, 126, 147);
    }

    /**
     * Picks progressDivisor so the bar is at most 48 px wide: 12 while maximum/12 is 48 or less
     * (maximum up to 587), otherwise maximum/48 + 1; e.g. 1000 gives divisor 21 and a 47 px bar. A
     * non-positive maximum is ignored.
     */
    public static final void startProgress(int maximum) {
        if (maximum <= 0) {

            return;
        }

        if (maximum / 12 <= 48) {
            progressDivisor = 12;
        } else {
            progressDivisor = maximum / 48 + 1;
        }

        progressMaxWidth = maximum / progressDivisor;
        // The bar starts full.
        progressWidth = progressMaxWidth;
        progressHeight = 10;
        progressVisible = true;

    }

    /**
     * progress is in the same units as the maximum, e.g. 500 with divisor 21 gives 23 px; values
     * of 0 or less, or calls before any startProgress, change nothing.
     */
    public static final void setProgress(int progress) {
        if (progress <= 0 || progressDivisor <= 0) {

            return;
        }

        progressWidth = progress / progressDivisor;

    }

}
