package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the depth-sorted units and the HUD. Each glyph is drawn by clipping to its target
 * rectangle and offsetting the whole sheet so the wanted cell lands there; anchor 20 is TOP |
 * LEFT.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Graphics screenGraphics;
    private boolean active2 = true;
    private boolean actionActive = false;
    private static int selectedIndex = 0;
    /**
     * While false, drawBottomBar shows a second slot with ally's portrait and gauges.
     */
    private static boolean slot1Enabled = true;
    /**
     * While false, drawBottomBar shows a third slot with allyRole's portrait and gauges.
     */
    private static boolean fullScreen = true;
    static boolean startActive = false;
    private Image cursorImage;
    private Image barImage;
    private Image bubbleImage;
    private Image frameImage;
    private Image bigDigitSheet;
    private Image arrowImage;
    private Image buttonIcons;
    private Image alertSheet;
    private Character hero;
    public static Character ally;
    public static Character allyRole;
    private Sprite cursorSprite2;
    public static int frameCount;
    /**
     * These parallel arrays are filled by addDrawEntry with the entry type (1 = unit), the index
     * into allUnits and the depth. paintItems reorders all three together.
     */
    private int[] drawTypes;
    private int[] drawIndexes;
    private int[] drawDepths;
    private static int drawCount;
    private Vector allUnits;
    private Character currentHero;
    private int alertFrames;
    public static Vector eventQueue = new Vector<>();

    private void drawNumber(Graphics g, int value, int originX, int originY, int row) {
        String s = String.valueOf(value);
        int x = originX - 8;
        // Each row lifts the number 4 pixels, so row 2 gives y = originY - 40. A 7-pixel cell from
        // sheet column 0 is drawn before the digits.
        int y = originY - 32 - (row << 2);
        int px = x;
        g.setClip(x, y, 7, 14);
        // This glyph set sits at sheet row 14; drawNumberRaised reads the same cells from row 28.
        g.drawImage(bigDigitSheet, x, y - 14, 20);
        px += 7;
        for (int i = 0; i < s.length(); ++i) {
            // Each character is parsed as one digit, so value must not be negative: a '-' would
            // make parseInt throw NumberFormatException.
            int v = Integer.parseInt(s.substring(i, i + 1));
            if (v == 1) {
                g.setClip(px, y, 6, 14);
                // The clip width is the glyph width and the advance adds spacing. For 4, the
                // 11-pixel glyph from column 36 is followed by a 13-pixel step.
                g.drawImage(bigDigitSheet, px - 7, y - 14, 20);
                px += 7;
            } else if (v == 2) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 13, y - 14, 20);
                px += 12;
            } else if (v == 3) {
                g.setClip(px, y, 12, 14);
                g.drawImage(bigDigitSheet, px - 24, y - 14, 20);
                px += 13;
            } else if (v == 4) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 36, y - 14, 20);
                px += 13;
            } else if (v == 5) {
                g.setClip(px, y, 12, 14);
                g.drawImage(bigDigitSheet, px - 47, y - 14, 20);
                px += 12;
            } else if (v == 6) {
                g.setClip(px, y, 10, 14);
                g.drawImage(bigDigitSheet, px - 59, y - 14, 20);
                px += 11;
            } else if (v == 7) {
                g.setClip(px, y, 10, 14);
                g.drawImage(bigDigitSheet, px - 69, y - 14, 20);
                px += 11;
            } else if (v == 8) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 79, y - 14, 20);
                px += 12;
            } else if (v == 9) {
                g.setClip(px, y, 10, 14);
                g.drawImage(bigDigitSheet, px - 90, y - 14, 20);
                px += 11;
            } else if (v == 0) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 100, y - 14, 20);
                px += 12;
            }
        }
    }

    private void drawNumberRaised(Graphics g, int value, int originX, int originY, int row) {
        String s = String.valueOf(value);
        int x = originX - 8;
        int y = originY - 32 - (row << 2);
        int px = x;
        g.setClip(x, y, 7, 14);
        // Same layout as drawNumber, but the cells come from sheet row 28.
        g.drawImage(bigDigitSheet, x, y - 28, 20);
        px += 7;
        for (int i = 0; i < s.length(); ++i) {
            int v = Integer.parseInt(s.substring(i, i + 1));
            if (v == 1) {
                g.setClip(px, y, 6, 14);
                g.drawImage(bigDigitSheet, px - 7, y - 28, 20);
                px += 7;
            } else if (v == 2) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 13, y - 28, 20);
                px += 12;
            } else if (v == 3) {
                g.setClip(px, y, 12, 14);
                g.drawImage(bigDigitSheet, px - 24, y - 28, 20);
                px += 13;
            } else if (v == 4) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 36, y - 28, 20);
                px += 13;
            } else if (v == 5) {
                g.setClip(px, y, 12, 14);
                g.drawImage(bigDigitSheet, px - 47, y - 28, 20);
                px += 12;
            } else if (v == 6) {
                g.setClip(px, y, 10, 14);
                g.drawImage(bigDigitSheet, px - 59, y - 28, 20);
                px += 11;
            } else if (v == 7) {
                g.setClip(px, y, 10, 14);
                g.drawImage(bigDigitSheet, px - 69, y - 28, 20);
                px += 11;
            } else if (v == 8) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 79, y - 28, 20);
                px += 12;
            } else if (v == 9) {
                g.setClip(px, y, 10, 14);
                g.drawImage(bigDigitSheet, px - 90, y - 28, 20);
                px += 11;
            } else if (v == 0) {
                g.setClip(px, y, 11, 14);
                g.drawImage(bigDigitSheet, px - 100, y - 28, 20);
                px += 12;
            }
        }
    }

    private static void drawPopup(Graphics g, Image img, int originX, int originY, int row, int popupType) {
        int x = originX - 8;
        int y = originY - 32 - (row << 2);
        // Type 1 shows a 60 x 32 cell from sheet row 33 and type 2 an 89 x 30 cell from row 65;
        // any other type draws nothing. The clip is left set on return.
        switch (popupType) {
            case 1: {
                g.setClip(x, y, 60, 32);
                g.drawImage(img, x, y - 33, 20);
                break;
            }
            case 2: {
                g.setClip(x, y, 89, 30);
                g.drawImage(img, x, y - 65, 20);
                break;
            }
        }
    }

    private void drawStatRow(Graphics g, int current, int max, int color, int y, boolean bright) {
        int[] charWidths = new int[]{7, 5, 7, 7, 7, 7, 7, 7, 7, 7};
        // Both arrays are indexed by digit value. Digit 0 sits at sheet column 76, after 9, and 1
        // is the narrowest at 5 pixels.
        int[] charXOffsets = new int[]{76, 15, 20, 27, 34, 41, 48, 55, 62, 69};
        // Bright reads sheet row 0, otherwise row 10. The 15-pixel label comes first at x 130 and
        // the numbers start at 148.
        if (bright) {
            g.setClip(130, y, 15, 10);
            g.drawImage(bubbleImage, 130, y, 20);
            int px = 148;
            px = GameCanvas.drawDigitString(screenGraphics, bubbleImage, current, px, y, charWidths, 10, charXOffsets, 0, 0);
            g.setClip(px, y, 5, 10);
            // The separator between current and max is a 5-pixel cell from sheet column 83,
            // followed by a 6-pixel step.
            g.drawImage(bubbleImage, px - 83, y, 20);
            px += 6;
            GameCanvas.drawDigitString(screenGraphics, bubbleImage, max, px, y, charWidths, 10, charXOffsets, 0, 0);
        } else {
            g.setClip(130, y, 15, 10);
            g.drawImage(bubbleImage, 130, y - 10, 20);
            int px = 148;
            px = GameCanvas.drawDigitString(screenGraphics, bubbleImage, current, px, y, charWidths, 10, charXOffsets, 10, 0);
            g.setClip(px, y, 5, 10);
            g.drawImage(bubbleImage, px - 83, y - 10, 20);
            px += 6;
            GameCanvas.drawDigitString(screenGraphics, bubbleImage, max, px, y, charWidths, 10, charXOffsets, 10, 0);
        }
    }

    /**
     * Draws value with one clip per digit and returns the x just past the last digit plus gap, so
     * callers can append more. With value 10 at x 148, widths 5 and 7 and gap 0, it returns 160. A
     * negative value makes parseInt throw on the '-'.
     */
    private static int drawDigitString(Graphics g, Image img, int value, int x, int y, int[] charWidths, int charHeight, int[] charXOffsets, int sourceOffsetY, int gap) {
        String s = String.valueOf(value);
        int px = x;
        // sourceOffsetY picks the sheet row, because the image is drawn that many pixels above y.
        int sy = y - sourceOffsetY;
        for (int i = 0; i < s.length(); ++i) {
            int v = Integer.parseInt(s.substring(i, i + 1));
            if (v == 1) {
                g.setClip(px, y, charWidths[1], charHeight);
                g.drawImage(img, px - charXOffsets[1], sy, 20);
                px += charWidths[1] + gap;
                continue;
            }
            if (v == 2) {
                g.setClip(px, y, charWidths[2], charHeight);
                g.drawImage(img, px - charXOffsets[2], sy, 20);
                px += charWidths[2] + gap;
                continue;
            }
            if (v == 3) {
                g.setClip(px, y, charWidths[3], charHeight);
                g.drawImage(img, px - charXOffsets[3], sy, 20);
                px += charWidths[3] + gap;
                continue;
            }
            if (v == 4) {
                g.setClip(px, y, charWidths[4], charHeight);
                g.drawImage(img, px - charXOffsets[4], sy, 20);
                px += charWidths[4] + gap;
                continue;
            }
            if (v == 5) {
                g.setClip(px, y, charWidths[5], charHeight);
                g.drawImage(img, px - charXOffsets[5], sy, 20);
                px += charWidths[5] + gap;
                continue;
            }
            if (v == 6) {
                g.setClip(px, y, charWidths[6], charHeight);
                g.drawImage(img, px - charXOffsets[6], sy, 20);
                px += charWidths[6] + gap;
                continue;
            }
            if (v == 7) {
                g.setClip(px, y, charWidths[7], charHeight);
                g.drawImage(img, px - charXOffsets[7], sy, 20);
                px += charWidths[7] + gap;
                continue;
            }
            if (v == 8) {
                g.setClip(px, y, charWidths[8], charHeight);
                g.drawImage(img, px - charXOffsets[8], sy, 20);
                px += charWidths[8] + gap;
                continue;
            }
            if (v == 9) {
                g.setClip(px, y, charWidths[9], charHeight);
                g.drawImage(img, px - charXOffsets[9], sy, 20);
                px += charWidths[9] + gap;
                continue;
            }
            if (v != 0) continue;
            g.setClip(px, y, charWidths[0], charHeight);
            g.drawImage(img, px - charXOffsets[0], sy, 20);
            px += charWidths[0] + gap;
        }
        return px;
    }

    private void drawIconRow(Graphics g, boolean useMana) {
        int x = (GameConfig.screenWidth - 115) / 2;
        g.setClip(x, 106, 32, 32);
        // Source columns run 0, 32, 59, 87 for the mana icons and 116, 146 for the other pair;
        // each is the sum of the widths before it.
        g.drawImage(arrowImage, x, 106, 20);
        x += 4 + 32;
        g.setClip(x, 106, 27, 33);
        g.drawImage(arrowImage, x - 32, 106, 20);
        x += 4 + 27;
        if (useMana) {
            g.setClip(x, 106, 28, 32);
            g.drawImage(arrowImage, x - 59, 106, 20);
            x += 4 + 28;
            g.setClip(x, 106, 28, 32);
            g.drawImage(arrowImage, x - 87, 106, 20);
        } else {
            g.setClip(x, 106, 30, 32);
            g.drawImage(arrowImage, x - 116, 106, 20);
            x += 4 + 30;
            g.setClip(x, 106, 30, 32);
            g.drawImage(arrowImage, x - 146, 106, 20);
        }
    }

    private void drawSmallIconRow(Graphics g, boolean useMana) {
        int x = (GameConfig.screenWidth - 75) / 2;
        g.setClip(x, 106, 17, 17);
        // The image is drawn 32 pixels above the clip, so these smaller icons come from sheet row
        // 32, at columns 0, 17, 33, 49 for mana and 65, 81 otherwise.
        g.drawImage(arrowImage, x, 74, 20);
        x += 4 + 17;
        g.setClip(x, 106, 16, 18);
        g.drawImage(arrowImage, x - 17, 74, 20);
        x += 4 + 16;
        if (useMana) {
            g.setClip(x, 106, 16, 18);
            g.drawImage(arrowImage, x - 33, 74, 20);
            x += 4 + 16;
            g.setClip(x, 106, 16, 18);
            g.drawImage(arrowImage, x - 49, 73, 20);
        } else {
            g.setClip(x, 106, 15, 18);
            g.drawImage(arrowImage, x - 65, 74, 20);
            x += 4 + 15;
            g.setClip(x, 106, 16, 18);
            g.drawImage(arrowImage, x - 81, 74, 20);
        }
    }

    // Sorts the units by depth, then draws them back to front.
    private final void paintItems() {
        try {
            int total = 0;
            for (int n = 0; n < allUnits.size(); ++n) {
                addDrawEntry(total++, n, 1, ((Unit)allUnits.elementAt(n)).getDepth());
            }
            drawCount = total;
            // This bubble sort orders entries by rising depth and swaps only on a strictly smaller
            // depth, so units with equal depth keep their order in allUnits. The three arrays are
            // swapped together to stay aligned.
            for (int i = 0; i < total - 1; ++i) {
                for (int j = total - 1; j > i; --j) {
                    int tmp;
                    if (drawDepths[j] - drawDepths[j - 1] >= 0) continue;
                    tmp = drawDepths[j];
                    drawDepths[j] = drawDepths[j - 1];
                    drawDepths[j - 1] = tmp;
                    tmp = drawTypes[j];
                    drawTypes[j] = drawTypes[j - 1];
                    drawTypes[j - 1] = tmp;
                    tmp = drawIndexes[j];
                    drawIndexes[j] = drawIndexes[j - 1];
                    drawIndexes[j - 1] = tmp;
                }
            }
        }
        catch (Exception e) {
            // drawCount is set before sorting, so a failure during the sort still draws the partly
            // sorted list. A failure while filling the list leaves drawCount from the previous
            // paint.
            System.out.println(new StringBuffer("ObjectDispose: ").append(e).toString());
        }
        for (int i = 0; i < drawCount; ++i) {
            switch (drawTypes[i]) {
                case 1: {
                    ((Unit)allUnits.elementAt(drawIndexes[i])).draw(screenGraphics);
                    ((Unit)allUnits.elementAt(drawIndexes[i])).nextFrame();
                    break;
                }
            }
        }
    }

    private void drawBottomBar(Graphics g) {
        g.setClip(0, 256, 64, 64);
        g.drawImage(frameImage, 0, 176, 20);
        g.setClip(64, 256, 32, 64);
        g.drawImage(frameImage, 32, 176, 20);
        g.setClip(96, 256, 32, 64);
        g.drawImage(frameImage, 64, 176, 20);
        g.setClip(128, 256, 32, 64);
        g.drawImage(frameImage, 96, 176, 20);
        g.setClip(GameConfig.screenWidth - 80, 256, 32, 64);
        g.drawImage(frameImage, 128, 176, 20);
        g.setClip(GameConfig.screenWidth - 64, 256, 64, 64);
        g.drawImage(frameImage, GameConfig.screenWidth - 96, 176, 20);
        g.setClip(48, 266, 32, 32);
        g.drawImage(frameImage, -16, 122, 20);
        if (!slot1Enabled) {
            g.setClip(104, 266, 32, 32);
            g.drawImage(frameImage, 40, 122, 20);
        }
        if (!fullScreen) {
            g.setClip(160, 266, 32, 32);
            g.drawImage(frameImage, 96, 122, 20);
        }
        // Portraits come from cursorImage columns 0, 28 and 56 for hero, ally and allyRole.
        g.setClip(50, 268, 28, 28);
        g.drawImage(cursorImage, 50, 268, 20);
        // drawGauge reads hp, sp and their maxima, so hero must be set. ally and allyRole must be
        // set only while their slot is shown.
        drawGauge(screenGraphics, 47, 298, hero, 2, 6);
        if (!slot1Enabled) {
            g.setClip(106, 268, 28, 28);
            g.drawImage(cursorImage, 78, 268, 20);
            drawGauge(screenGraphics, 103, 298, ally, 2, 6);
        }
        if (!fullScreen) {
            g.setClip(162, 268, 28, 28);
            g.drawImage(cursorImage, 106, 268, 20);
            drawGauge(screenGraphics, 159, 298, allyRole, 2, 6);
        }
        // Resets the clip to the full 320-pixel-high screen so later drawing is not cut to the
        // last portrait.
        g.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    // Draws the frames of the HP and SP bars, then fills each 32 pixels wide bar in
    // proportion to current / max, in 16, 4 and 1 pixel steps.
    private void drawGauge(Graphics g, int x, int y, Character c, int rowBy, int fillBy) {
        int px = x;
        g.setClip(x, 298, 1, 5);
        g.drawImage(barImage, x, 298, 20);
        px++;
        for (int i = 0; i < 2; ++i) {
            g.setClip(px, 298, 16, 5);
            g.drawImage(barImage, px - 1, 298, 20);
            g.setClip(px, 299, 16, 3);
            g.drawImage(barImage, px - 34, 299, 20);
            px += 16;
        }
        g.setClip(px, 298, 1, 5);
        g.drawImage(barImage, px - 17, 298, 20);
        int sx = x;
        g.setClip(x, 304, 1, 5);
        g.drawImage(barImage, x, 304, 20);
        sx++;
        for (int i = 0; i < 2; ++i) {
            g.setClip(sx, 304, 16, 5);
            g.drawImage(barImage, sx - 1, 304, 20);
            g.setClip(sx, 305, 16, 3);
            g.drawImage(barImage, sx - 34, 302, 20);
            sx += 16;
        }
        g.setClip(sx, 304, 1, 5);
        g.drawImage(barImage, sx - 17, 304, 20);
        // HP fill
        int hp = 32 * c.hp / c.getMaxHp();
        int seg = hp >> 4;
        int fx = x + 1;
        for (int i = 0; i < seg; ++i) {
            g.setClip(fx, 299, 16, 3);
            // Every step size clips from the same sheet column 18, so the fill cell there must be
            // at least 16 pixels wide.
            g.drawImage(barImage, fx - 18, 299, 20);
            fx += 16;
        }
        int rest = hp % 16;
        if (rest != 0) {
            int minor = rest >> 2;
            for (int i = 0; i < minor; ++i) {
                g.setClip(fx, 299, 4, 3);
                g.drawImage(barImage, fx - 18, 299, 20);
                fx += 4;
            }
        }
        int single = rest % 4;
        if (single != 0) {
            for (int i = 0; i < single; ++i) {
                g.setClip(fx, 299, 1, 3);
                g.drawImage(barImage, fx - 18, 299, 20);
                ++fx;
            }
        }
        // SP fill
        int sp = 32 * c.sp / c.getMaxSp();
        int spSeg = sp >> 4;
        int spx = x + 1;
        for (int i = 0; i < spSeg; ++i) {
            g.setClip(spx, 305, 16, 3);
            g.drawImage(barImage, spx - 18, 302, 20);
            spx += 16;
        }
        int spRest = sp % 16;
        if (spRest != 0) {
            int minor = spRest >> 2;
            for (int i = 0; i < minor; ++i) {
                g.setClip(spx, 305, 4, 3);
                g.drawImage(barImage, spx - 18, 302, 20);
                spx += 4;
            }
        }
        int spSingle = spRest % 4;
        if (spSingle != 0) {
            for (int i = 0; i < spSingle; ++i) {
                g.setClip(spx, 305, 1, 3);
                g.drawImage(barImage, spx - 18, 302, 20);
                ++spx;
            }
        }
    }

    private void drawTopHud(Graphics g) {
        g.setClip(GameConfig.screenWidth - 144, 237, 64, 32);
        g.drawImage(frameImage, GameConfig.screenWidth - 144, 189, 20);
        g.setClip(GameConfig.screenWidth - 96, 237, 32, 32);
        g.drawImage(frameImage, GameConfig.screenWidth - 128, 189, 20);
        g.setClip(GameConfig.screenWidth - 64, 237, 64, 32);
        g.drawImage(frameImage, GameConfig.screenWidth - 96, 189, 20);
        g.setClip(GameConfig.screenWidth - 139, 242, 30, 24);
        // All five button frames are the same 30 x 24 cell at sheet column 34, row 145.
        g.drawImage(frameImage, GameConfig.screenWidth - 173, 97, 20);
        g.setClip(GameConfig.screenWidth - 113, 242, 30, 24);
        g.drawImage(frameImage, GameConfig.screenWidth - 147, 97, 20);
        g.setClip(GameConfig.screenWidth - 88, 242, 30, 24);
        g.drawImage(frameImage, GameConfig.screenWidth - 122, 97, 20);
        g.setClip(GameConfig.screenWidth - 62, 242, 30, 24);
        g.drawImage(frameImage, GameConfig.screenWidth - 96, 97, 20);
        g.setClip(GameConfig.screenWidth - 37, 242, 30, 24);
        g.drawImage(frameImage, GameConfig.screenWidth - 71, 97, 20);
        // The clip is reset before the sprite draws so that it is not cut to the last button
        // frame.
        g.setClip(0, 0, GameConfig.screenWidth, 320);
        cursorSprite2.draw(screenGraphics);
        cursorSprite2.nextFrame();
        g.setClip(GameConfig.screenWidth - 131, 244, 16, 17);
        // Icons come from columns 0, 16, 32, 64 and 48 in button order, so the fourth and fifth
        // are not in sheet order.
        g.drawImage(buttonIcons, GameConfig.screenWidth - 131, 244, 20);
        g.setClip(GameConfig.screenWidth - 105, 244, 16, 17);
        g.drawImage(buttonIcons, GameConfig.screenWidth - 121, 244, 20);
        g.setClip(GameConfig.screenWidth - 80, 244, 16, 17);
        g.drawImage(buttonIcons, GameConfig.screenWidth - 112, 244, 20);
        g.setClip(GameConfig.screenWidth - 54, 244, 16, 17);
        g.drawImage(buttonIcons, GameConfig.screenWidth - 118, 244, 20);
        g.setClip(GameConfig.screenWidth - 29, 244, 16, 17);
        g.drawImage(buttonIcons, GameConfig.screenWidth - 77, 244, 20);
        byte value = currentHero.getAlertLevel();
        // Blinks the alert over the fourth button while the level is 10 or more
        if (value >= 10) {
            // The counter rises before the test, giving a 10-frame cycle: values 1 to 4 show the
            // 16 x 17 icon, 5 to 10 show the 20 x 21 icon from sheet column 16, and 10 resets the
            // count to 0. Below level 10 the counter is left untouched, so the next blink resumes
            // mid-cycle.
            ++alertFrames;
            if (alertFrames < 5) {
                g.setClip(GameConfig.screenWidth - 54, 244, 16, 17);
                g.drawImage(alertSheet, GameConfig.screenWidth - 54, 242, 20);
            } else {
                g.setClip(GameConfig.screenWidth - 56, 242, 20, 21);
                g.drawImage(alertSheet, GameConfig.screenWidth - 56 - 16, 242, 20);
                if (alertFrames >= 10) {
                    alertFrames = 0;
                }
            }
        }
    }
}
