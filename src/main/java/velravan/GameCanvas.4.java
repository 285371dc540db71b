package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that builds its panels from image sheets by clip-and-offset blits. The static fields hold
 * state shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Image iconSheet;
    private Image statIcon;
    private Image portraitImage;
    private Image barImage;
    private Sprite activeShop;
    private static byte currentTab = 1;
    private static boolean flipped = true;
    public static Sprite ally;
    public static int difficulty = 4;
    static boolean active = false;
    public static int frameCount;
    private static int buyCount = 0;
    public static Vector eventQueue = new Vector();

    private static void drawBottomBar(final Graphics graphics, final Image image, final int n, final int n2) {
        int width = 0;
        graphics.setClip(0, 264, 32, 40);
        // Each blit sets the clip to the target cell and draws the whole sheet shifted so the
        // wanted part lands inside it. The source point is clip position minus draw position, here
        // (0, 0). Anchor 20 is TOP | LEFT.
        graphics.drawImage(image, 0, 264, 20);
        width += 32;
        // Fills the gap between the 32-pixel end pieces. With a width of 240 this is 240/16 - 4 =
        // 11 tiles, covering x 32 to 208. That meets the right piece at 240 - 32 exactly only when
        // the width is a multiple of 16.
        for (int i = 0; i < Scaling.width / 16 - 4; ++i) {
            graphics.setClip(width, 264, 16, 40);
            graphics.drawImage(image, width - 16, 264, 20);
            width += 16;
        }
        graphics.setClip(Scaling.width - 32, 264, 32, 32);
        graphics.drawImage(image, Scaling.width - 48, 264, 20);
        graphics.setClip(Scaling.width - 32, 296, 32, 8);
        graphics.drawImage(image, Scaling.width - 48, 272, 20);
        int n3 = 0;
        for (int j = 0; j < Scaling.width / 16 - 6; ++j) {
            graphics.setClip(n3 + 48, 304, 16, 16);
            graphics.drawImage(image, n3 + 32, 288, 20);
            n3 += 16;
        }
        graphics.setClip(0, 304, 32, 16);
        graphics.drawImage(image, 0, 272, 20);
        int n4 = 32;
        for (int k = 0; k < Scaling.width / 16 - 4; ++k) {
            graphics.setClip(n4, 304, 16, 16);
            graphics.drawImage(image, n4 - 16, 256, 20);
            n4 += 16;
        }
        graphics.setClip(Scaling.width - 48, 304, 16, 16);
        graphics.drawImage(image, Scaling.width - 64, 256, 20);
        graphics.setClip(Scaling.width - 32, 304, 16, 16);
        graphics.drawImage(image, Scaling.width - 48, 272, 20);
        graphics.setClip(Scaling.width - 16, 304, 16, 16);
        graphics.drawImage(image, Scaling.width - 48, 256, 20);
        // Restore the full-screen clip so later drawing is not cut to the last tile. Every draw
        // method here ends this way and assumes a 320-pixel height.
        graphics.setClip(0, 0, Scaling.width, 320);
    }

    private static void drawTileGrid(final Graphics graphics, final Image image, final int n, final int n2) {
        int n3 = 32;
        int n4 = 34;
        for (int i = 0; i < 15; ++i) {
            // 15 rows of 12 cells, 16 pixels each, starting at (32, 34). Every cell shows the
            // sheet from source point (64, 32).
            for (int j = 0; j < 12; ++j) {
                graphics.setClip(n3, n4, 16, 16);
                graphics.drawImage(image, n3 - 64, n4 - 32, 20);
                n3 = 32 + (j << 4);
            }
            n3 = 32;
            n4 = 34 + (i << 4);
        }
        // The frame is drawn after the grid so it covers the grid's outer tiles, for example the
        // right column at x 208 to 224.
        int width = 16;
        graphics.setClip(16, 18, 32, 32);
        graphics.drawImage(image, 16, 18, 20);
        width += 32;
        // Three 48-pixel pieces run from x 48 to 192, where the 32-pixel right corner begins.
        for (int k = 0; k < 3; ++k) {
            graphics.setClip(width, 18, 48, 16);
            graphics.drawImage(image, width - 64, 18, 20);
            width += 48;
        }
        graphics.setClip(192, 18, 32, 32);
        graphics.drawImage(image, 160, 18, 20);
        int n5 = 50;
        for (int l = 0; l < 4; ++l) {
            graphics.setClip(16, n5, 16, 48);
            graphics.drawImage(image, 16, n5 - 64, 20);
            n5 += 48;
        }
        int n6 = 50;
        for (int n7 = 0; n7 < 4; ++n7) {
            graphics.setClip(208, n6, 16, 48);
            graphics.drawImage(image, 192, n6 - 64, 20);
            n6 += 48;
        }
        int n8 = 16;
        graphics.setClip(16, 242, 32, 32);
        graphics.drawImage(image, 16, 210, 20);
        n8 += 32;
        for (int n9 = 0; n9 < 3; ++n9) {
            graphics.setClip(n8, 258, 48, 16);
            graphics.drawImage(image, n8 - 64, 242, 20);
            n8 += 48;
        }
        graphics.setClip(192, 242, 32, 32);
        graphics.drawImage(image, 160, 210, 20);
        graphics.setClip(0, 0, Scaling.width, 320);
    }

    private void drawButtons(final Graphics graphics, final Image image, final int n, final int n2) {
        graphics.setClip(26, 280, 50, 22);
        graphics.drawImage(image, -86, 280, 20);
        graphics.setClip(37, 284, 27, 13);
        graphics.drawImage(this.iconSheet, -73, 236, 20);
        // Mirrors the left button, keeping the same 26-pixel margin measured from the right edge.
        final int n3 = Scaling.width - 26 - 50;
        graphics.setClip(n3, 280, 50, 22);
        graphics.drawImage(image, n3 - 112, 280, 20);
        graphics.setClip(0, 0, Scaling.width, 320);
        graphics.setClip(n3 + 12, 284, 26, 13);
        graphics.drawImage(this.iconSheet, n3 + 12 - 110, 223, 20);
    }

    private static void drawTopRow(final Graphics graphics, final Image image, final int n, final int n2) {
        int width = 48;
        // Nine 16-pixel tiles from x 48 to 192. The loop counts from 1 to 9.
        for (int i = 1; i < 10; ++i) {
            graphics.setClip(width, 33, 16, 16);
            graphics.drawImage(image, width - 144, -63, 20);
            width += 16;
        }
        graphics.setClip(0, 0, Scaling.width, 320);
    }

    private void drawStatusPanel(final Graphics graphics, final Image image, final int n, final int n2) {
        int width = 34;
        int n3 = 58;
        final int[] array2 = new int[10];
        array2[1] = 7;
        array2[2] = 13;
        array2[3] = 20;
        array2[4] = 28;
        array2[5] = 36;
        array2[6] = 44;
        array2[7] = 52;
        array2[8] = 60;
        array2[9] = 68;
        // array3 holds running sums of array4: 0, 0+7=7, 7+6=13, 13+7=20, 20+8=28 and so on up to
        // 68. Entry i therefore starts where entry i-1 ends, so changing one width means moving
        // every later start.
        final int[] array3 = array2;
        final int[] array4 = { 7, 6, 7, 8, 8, 8, 8, 8, 8, 8 };
        final int n4 = 0;
        graphics.setClip(34, 58, 12, 16);
        graphics.drawImage(image, -20, -6, 20);
        width += 12;
        for (int i = 0; i < 4; ++i) {
            graphics.setClip(width, 58, 16, 16);
            graphics.drawImage(image, width - 66, -6, 20);
            width += 16;
        }
        graphics.setClip(110, 58, 12, 16);
        graphics.drawImage(image, 28, -6, 20);
        for (int j = 0; j < 4; ++j) {
            int n5 = 34;
            // The offset is added before drawing, so the first body row sits at y 74, directly
            // under the 16-pixel header at 58.
            n3 += 16;
            graphics.setClip(34, n3, 12, 16);
            graphics.drawImage(image, -20, n3 - 80, 20);
            n5 += 12;
            for (int k = 0; k < 4; ++k) {
                graphics.setClip(n5, n3, 16, 16);
                graphics.drawImage(image, n5 - 66, n3 - 80, 20);
                n5 += 16;
            }
            graphics.setClip(n5, n3, 12, 16);
            graphics.drawImage(image, n5 - 82, n3 - 80, 20);
        }
        int n6 = 34;
        graphics.setClip(34, n3, 12, 21);
        graphics.drawImage(image, -20, n3 - 96, 20);
        n6 += 12;
        for (int l = 0; l < 4; ++l) {
            graphics.setClip(n6, n3, 16, 21);
            graphics.drawImage(image, n6 - 66, n3 - 96, 20);
            n6 += 16;
        }
        graphics.setClip(110, n3, 12, 21);
        graphics.drawImage(image, 28, n3 - 96, 20);
        // Skips the 21-pixel bottom piece plus a 4-pixel gap to reach the first stat row.
        n3 += 25;
        for (int n7 = 0; n7 < 5; ++n7) {
            int n8 = 39;
            graphics.setClip(39, n3, 8, 16);
            graphics.drawImage(image, -71, n3 - 74, 20);
            n8 += 8;
            for (int n9 = 0; n9 < 4; ++n9) {
                graphics.setClip(n8, n3, 16, 16);
                graphics.drawImage(image, n8 - 117, n3 - 74, 20);
                n8 += 16;
            }
            graphics.setClip(n8, n3, 6, 16);
            graphics.drawImage(image, n8 - 132, n3 - 74, 20);
            graphics.setClip(50, n3 + 2, 23, 11);
            // Labels in iconSheet are 11 pixels tall, so shifting the sheet up by n7 * 11 shows
            // row n7. Strength uses source y 0 and luck uses source y 44.
            graphics.drawImage(this.iconSheet, 50, n3 + 2 - n7 * 11, 20);
            if (n7 == 0) {
                graphics.setClip(83, n3 + 4, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.strength(), 83, n3 + 4, array4, 8, array3, n4, 1);
            }
            else if (n7 == 1) {
                graphics.setClip(83, n3 + 4, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.agility(), 83, n3 + 4, array4, 8, array3, n4, 1);
            }
            else if (n7 == 2) {
                graphics.setClip(83, n3 + 4, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.intellect(), 83, n3 + 4, array4, 8, array3, n4, 1);
            }
            else if (n7 == 3) {
                graphics.setClip(83, n3 + 4, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.vitality(), 83, n3 + 4, array4, 8, array3, n4, 1);
            }
            else if (n7 == 4) {
                graphics.setClip(83, n3 + 4, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.luck(), 83, n3 + 4, array4, 8, array3, n4, 1);
            }
            // Stat rows are 16 pixels tall and spaced 20 apart.
            n3 += 20;
        }
        int n10 = 69;
        for (int n11 = 0; n11 < 3; ++n11) {
            int n12 = 129;
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, Scaling.width, 320);
            graphics.fillRect(129, n10 + 1, 1, 4);
            graphics.fillRect(130, n10 + 0, 54, 6);
            graphics.fillRect(184, n10 + 1, 1, 4);
            final int n13 = 0;
            if (n11 == 0) {
                // Bar length in pixels, from 0 to 55 while hp stays within maxHp. A maxHp of 0
                // throws ArithmeticException. Example: hp 30 of 40 gives 55*30/40 = 41.
                final int n14 = 55 * this.activeShop.hp / this.activeShop.maxHp();
                // The length is drawn as whole 16-pixel pieces, then 4-pixel pieces, then single
                // pixels. For 41 that is two 16s (32), then the remainder 9 gives two 4s (8), then
                // 9 % 4 = 1 single pixel, 41 in total.
                for (int n15 = n14 >> 4, n16 = 0; n16 < n15; ++n16) {
                    graphics.setClip(n12 + 1, 70, 16, 4);
                    graphics.drawImage(this.barImage, n12 - 17, 64, 20);
                    n12 += 16;
                }
                final int n17 = n14 % 16;
                if (n17 != 0) {
                    for (int n18 = n17 >> 2, n19 = 0; n19 < n18; ++n19) {
                        graphics.setClip(n12, 70, 4, 4);
                        graphics.drawImage(this.barImage, n12 - 18, 64, 20);
                        n12 += 4;
                    }
                }
                final int n20 = n17 % 4;
                if (n20 != 0) {
                    for (int n21 = 0; n21 < n20; ++n21) {
                        graphics.setClip(n12, 70, 1, 4);
                        graphics.drawImage(this.barImage, n12 - 18, 64, 20);
                        ++n12;
                    }
                }
                graphics.setClip(133, 63, 30, 8);
                // x just past the drawn number
                final int valueEnd = drawDigitString(graphics, this.statIcon, this.activeShop.hp, 133, 63, array4, 8, array3, n13, 1);
                graphics.setClip(valueEnd, 63, 6, 8);
                // The 6-pixel separator is taken from x 76 of statIcon, which is clip x minus draw
                // x. It sits right after the last table entry, which ends at 68 + 8 = 76.
                graphics.drawImage(this.statIcon, valueEnd - 76, 63, 20);
                graphics.setClip(valueEnd + 7, 63, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.maxHp(), valueEnd + 7, 63, array4, 8, array3, n13, 1);
            }
            else if (n11 == 1) {
                // Same 0 to 55 scaling and piece split as the hp bar. A maxMp of 0 throws
                // ArithmeticException.
                final int n22 = 55 * this.activeShop.mp / this.activeShop.maxMp();
                for (int n23 = n22 >> 4, n24 = 0; n24 < n23; ++n24) {
                    graphics.setClip(n12 + 1, 85, 16, 4);
                    graphics.drawImage(this.barImage, n12 - 17, 75, 20);
                    n12 += 16;
                }
                final int n25 = n22 % 16;
                if (n25 != 0) {
                    for (int n26 = n25 >> 2, n27 = 0; n27 < n26; ++n27) {
                        graphics.setClip(n12, 85, 4, 4);
                        graphics.drawImage(this.barImage, n12 - 18, 75, 20);
                        n12 += 4;
                    }
                }
                final int n28 = n25 % 4;
                if (n28 != 0) {
                    for (int n29 = 0; n29 < n28; ++n29) {
                        graphics.setClip(n12, 85, 1, 4);
                        graphics.drawImage(this.barImage, n12 - 18, 75, 20);
                        ++n12;
                    }
                }
                graphics.setClip(133, 78, 30, 8);
                final int valueEnd = drawDigitString(graphics, this.statIcon, this.activeShop.mp, 133, 78, array4, 8, array3, n13, 1);
                graphics.setClip(valueEnd, 78, 6, 8);
                graphics.drawImage(this.statIcon, valueEnd - 76, 78, 20);
                graphics.setClip(valueEnd + 7, 78, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.maxMp(), valueEnd + 7, 78, array4, 8, array3, n13, 1);
            }
            else {
                // Same 0 to 55 scaling as the hp bar. An expNext of 0 throws ArithmeticException.
                final int n30 = 55 * this.activeShop.exp / this.activeShop.expNext;
                for (int n31 = n30 >> 4, n32 = 0; n32 < n31; ++n32) {
                    graphics.setClip(n12 + 1, 100, 16, 4);
                    graphics.drawImage(this.barImage, n12 - 33, 94, 20);
                    n12 += 16;
                }
                final int n33 = n30 % 16;
                if (n33 != 0) {
                    for (int n34 = n33 >> 2, n35 = 0; n35 < n34; ++n35) {
                        graphics.setClip(n12, 100, 4, 4);
                        graphics.drawImage(this.barImage, n12 - 34, 94, 20);
                        n12 += 4;
                    }
                }
                final int n36 = n33 % 4;
                if (n36 != 0) {
                    for (int n37 = 0; n37 < n36; ++n37) {
                        graphics.setClip(n12, 100, 1, 4);
                        graphics.drawImage(this.barImage, n12 - 34, 94, 20);
                        ++n12;
                    }
                }
                graphics.setClip(133, 93, 30, 8);
                final int valueEnd = drawDigitString(graphics, this.statIcon, this.activeShop.exp, 133, 93, array4, 8, array3, n13, 1);
                graphics.setClip(valueEnd, 93, 6, 8);
                graphics.drawImage(this.statIcon, valueEnd - 76, 93, 20);
                graphics.setClip(valueEnd + 7, 93, 30, 8);
                drawDigitString(graphics, this.statIcon, this.activeShop.expNext, valueEnd + 7, 93, array4, 8, array3, n13, 1);
            }
            // The three bars sit 15 pixels apart, starting at y 69.
            n10 += 15;
        }
        int n38 = 125;
        for (int n39 = 0; n39 < 3; ++n39) {
            graphics.setClip(n38, 114, 25, 25);
            graphics.drawImage(image, n38 - 83, 79, 20);
            graphics.setClip(n38, 114, 25, 25);
            graphics.drawImage(image, n38 - 83, 79, 20);
            graphics.setClip(n38, 114, 25, 25);
            graphics.drawImage(image, n38 - 83, 79, 20);
            n38 += 27;
        }
        // Only tabs 1, 2 and 3 draw icons here; any other value leaves the slots empty. For tab 2,
        // flipped chooses between two icon rows. Tab 3 shows the same icons as tab 2 with flipped
        // set.
        if (GameCanvas.currentTab == 1) {
            graphics.setClip(131, 120, 13, 13);
            graphics.drawImage(this.iconSheet, 85, 55, 20);
            graphics.setClip(185, 120, 13, 13);
            graphics.drawImage(this.iconSheet, 125, 55, 20);
        }
        else if (GameCanvas.currentTab == 2) {
            if (GameCanvas.flipped) {
                graphics.setClip(131, 120, 13, 13);
                graphics.drawImage(this.iconSheet, 85, 42, 20);
                graphics.setClip(158, 120, 13, 13);
                graphics.drawImage(this.iconSheet, 98, 42, 20);
                graphics.setClip(185, 120, 13, 13);
                graphics.drawImage(this.iconSheet, 111, 42, 20);
            }
            else {
                graphics.setClip(131, 120, 13, 13);
                graphics.drawImage(this.iconSheet, 85, 29, 20);
                graphics.setClip(158, 120, 13, 13);
                graphics.drawImage(this.iconSheet, 98, 29, 20);
                graphics.setClip(185, 120, 13, 13);
                graphics.drawImage(this.iconSheet, 111, 29, 20);
            }
        }
        else if (GameCanvas.currentTab == 3) {
            graphics.setClip(131, 120, 13, 13);
            graphics.drawImage(this.iconSheet, 85, 42, 20);
            graphics.setClip(158, 120, 13, 13);
            graphics.drawImage(this.iconSheet, 98, 42, 20);
            graphics.setClip(185, 120, 13, 13);
            graphics.drawImage(this.iconSheet, 111, 42, 20);
        }
        int n40 = 127;
        graphics.setClip(127, 141, 18, 18);
        graphics.drawImage(image, 95, 77, 20);
        n40 += 18;
        for (int n41 = 0; n41 < 2; ++n41) {
            graphics.setClip(n40, 141, 16, 18);
            graphics.drawImage(image, n40 - 35, 77, 20);
            n40 += 16;
        }
        graphics.setClip(177, 141, 18, 18);
        graphics.drawImage(image, 142, 77, 20);
        int n43 = 141 + 18;
        for (int n44 = 0; n44 < 2; ++n44) {
            int n45 = 127;
            graphics.setClip(127, n43, 18, 16);
            graphics.drawImage(image, 95, n43 - 80, 20);
            n45 += 18;
            for (int n46 = 0; n46 < 2; ++n46) {
                graphics.setClip(n45, n43, 16, 16);
                graphics.drawImage(image, n45 - 35, n43 - 80, 20);
                n45 += 16;
            }
            graphics.setClip(n45, n43, 18, 16);
            graphics.drawImage(image, n45 - 35, n43 - 80, 20);
            n43 += 16;
        }
        int n47 = 127;
        graphics.setClip(127, n43, 18, 18);
        graphics.drawImage(image, 95, n43 - 90, 20);
        n47 += 18;
        for (int n48 = 0; n48 < 2; ++n48) {
            graphics.setClip(n47, n43, 16, 18);
            graphics.drawImage(image, n47 - 35, n43 - 90, 20);
            n47 += 16;
        }
        graphics.setClip(177, n43, 18, 18);
        graphics.drawImage(image, 142, n43 - 90, 20);
        int n50 = 122;
        n43 += 18 + 3;
        graphics.setClip(122, n43, 8, 16);
        graphics.drawImage(image, 12, n43 - 74, 20);
        n50 += 8;
        for (int n51 = 0; n51 < 4; ++n51) {
            graphics.setClip(n50, n43, 16, 16);
            graphics.drawImage(image, n50 - 117, n43 - 74, 20);
            n50 += 16;
        }
        graphics.setClip(194, n43, 6, 16);
        graphics.drawImage(image, 62, n43 - 74, 20);
        graphics.setClip(133, n43 + 2, 23, 11);
        graphics.drawImage(this.iconSheet, 133, n43 - 53, 20);
        graphics.setClip(166, n43 + 4, 30, 8);
        drawDigitString(graphics, this.statIcon, this.activeShop.level, 166, n43 + 4, array4, 8, array3, n4, 1);
        int n52 = 114;
        n43 += 21;
        graphics.setClip(114, n43, 8, 16);
        graphics.drawImage(image, 4, n43 - 74, 20);
        n52 += 8;
        for (int n53 = 0; n53 < 5; ++n53) {
            graphics.setClip(n52, n43, 16, 16);
            graphics.drawImage(image, n52 - 117, n43 - 74, 20);
            n52 += 16;
        }
        graphics.setClip(n52, n43, 6, 16);
        graphics.drawImage(image, n52 - 132, n43 - 74, 20);
        graphics.setClip(125, n43 + 2, 23, 11);
        graphics.drawImage(this.iconSheet, 125, n43 - 64, 20);
        // The count gets a 53-pixel clip instead of the 30 used for the stats, which leaves room
        // for more digits.
        graphics.setClip(155, n43 + 4, 53, 8);
        drawDigitString(graphics, this.statIcon, GameCanvas.buyCount, 155, n43 + 4, array4, 8, array3, n4, 1);
        // The portrait follows the same tab and flipped choice as the icons above, with tab 3
        // matching tab 2 with flipped set. Any other tab draws no portrait.
        if (GameCanvas.currentTab == 1) {
            graphics.setClip(43, 60, 76, 81);
            graphics.drawImage(this.portraitImage, 29, 60, 20);
        }
        else if (GameCanvas.currentTab == 2) {
            if (GameCanvas.flipped) {
                graphics.setClip(43, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 31, -180, 20);
            }
            else {
                graphics.setClip(43, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 33, -68, 20);
            }
        }
        else if (GameCanvas.currentTab == 3) {
            graphics.setClip(43, 60, 76, 81);
            graphics.drawImage(this.portraitImage, 31, -180, 20);
        }
        graphics.setClip(0, 0, Scaling.width, 320);
    }

}
