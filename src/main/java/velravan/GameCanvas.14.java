package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the HUD, target markers and the option and item menus. All layout assumes a 320-pixel-tall
 * screen, with Screen.width supplying the width.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int frameRate = 62;
    private static byte phase;
    private static boolean busy3 = false;
    private static boolean battleEnded = false;
    private boolean pendingAction = false;
    private boolean hintShown = false;
    private boolean animating = false;
    private boolean actionActive = false;
    static boolean active = false;
    public static int difficulty = 4;
    private Image iconSheet;
    private Image barImage;
    private Image frameImage;
    private Image portraitImage;
    /**
     * The three markers belong to slots 0, 1 and 2. The show methods pick one by the unit's slot
     * field.
     */
    private Sprite bossSprite;
    private Sprite bossSpriteTwo;
    private Sprite bossSpriteThree;
    public static Character ally;
    private Unit leftCharacter;
    private Unit centerCharacter;
    private Unit monsterC;
    public static int frameCount;
    private int selectedIndex2;
    private int cursorIndex = 0;
    private int selectMode;
    private Vector enemyGroup;
    private Unit activeMonster;
    private Character currentHero;
    private Vector weaponList;
    public static Vector eventQueue = new Vector();

    /**
     * Each tile is drawn by clipping to the target rectangle and placing the whole sheet so the
     * wanted source region lands inside it. The source corner is (clipX - drawX, clipY - drawY).
     * Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawHud(Graphics graphics) {
        // bottom HUD: frame, portrait, HP/MP bars and values
        graphics.setClip(0, 272, 64, 48);
        // The left tile copies sheet columns 0-63 and the right tile columns 32-95. The four tiles
        // between them repeat columns 32-63. The tiles meet edge to edge only when Screen.width is
        // 240.
        graphics.drawImage(this.frameImage, 0, 272, 20);
        graphics.setClip(64, 272, 32, 48);
        graphics.drawImage(this.frameImage, 32, 272, 20);
        graphics.setClip(96, 272, 32, 48);
        graphics.drawImage(this.frameImage, 64, 272, 20);
        graphics.setClip(128, 272, 32, 48);
        graphics.drawImage(this.frameImage, 96, 272, 20);
        graphics.setClip(Screen.width - 80, 272, 32, 48);
        graphics.drawImage(this.frameImage, Screen.width - 112, 272, 20);
        graphics.setClip(Screen.width - 64, 272, 64, 48);
        graphics.drawImage(this.frameImage, Screen.width - 96, 272, 20);
        // Each slot selects a band of the portrait sheet: slot 0 uses rows 0-127, slot 1 rows
        // 128-239 and slot 2 rows 240-351. Any other slot draws no portrait.
        if(this.currentHero.slot == 0) {
            graphics.setClip(0, 197, 96, 128);
            graphics.drawImage(this.portraitImage, 0, 197, 20);
        } else if(this.currentHero.slot == 1) {
            graphics.setClip(0, 213, 96, 112);
            graphics.drawImage(this.portraitImage, 0, 85, 20);
        } else if(this.currentHero.slot == 2) {
            graphics.setClip(0, 213, 96, 112);
            graphics.drawImage(this.portraitImage, 0, -27, 20);
        }

        // The bar frame is a 1-pixel cap at x 120, five 16-pixel segments, then a 1-pixel cap at x
        // 201, so the 80-pixel fill starts at x 121.
        int x = 120;
        graphics.setClip(120, 290, 1, 6);
        graphics.drawImage(this.barImage, 120, 285, 20);
        ++x;

        int i;
        for(i = 0; i < 5; ++i) {
            graphics.setClip(x, 290, 16, 6);
            graphics.drawImage(this.barImage, x - 1, 285, 20);
            graphics.setClip(x, 291, 16, 4);
            // The frame segment from sheet column 1 is drawn first. The empty trough, taken from
            // column 34, row 6, then covers its middle four rows.
            graphics.drawImage(this.barImage, x - 34, 285, 20);
            x += 16;
        }

        graphics.setClip(x, 290, 1, 6);
        graphics.drawImage(this.barImage, x - 17, 285, 20);
        int y = 120;
        graphics.setClip(120, 306, 1, 6);
        graphics.drawImage(this.barImage, 120, 301, 20);
        ++y;

        for(i = 0; i < 5; ++i) {
            graphics.setClip(y, 306, 16, 6);
            graphics.drawImage(this.barImage, y - 1, 301, 20);
            graphics.setClip(y, 307, 16, 4);
            // The MP trough and fill use sheet row 10 (307 - 297) instead of row 6.
            graphics.drawImage(this.barImage, y - 34, 297, 20);
            y += 16;
        }

        graphics.setClip(y, 306, 1, 6);
        graphics.drawImage(this.barImage, y - 17, 301, 20);
        // Bars are 80 pixels wide, so the fill is 80*hp/maxHp, truncated, then split into 16-pixel
        // blocks, 4-pixel runs and single pixels. For example, hp 37 of 50 gives 59 = 3 blocks
        // (48) + 2 runs (8) + 3 pixels. A max of zero throws ArithmeticException. A negative hp
        // draws no fill, and hp above the max draws fill past the 80-pixel trough.
        int hpWidth = 80 * this.currentHero.hp / this.currentHero.getMaxHp();
        int fillBlocks = hpWidth >> 4;
        int mod16 = hpWidth % 16;
        int fillRun = mod16 >> 2;
        int lastPixel = mod16 % 4;
        int px = 121;

        for(int j = 0; j < fillBlocks; ++j) {
            graphics.setClip(px, 291, 16, 4);
            // Every fill piece samples the sheet from column 18, row 6, whatever its width, so
            // blocks, runs and pixels look alike.
            graphics.drawImage(this.barImage, px - 18, 285, 20);
            px += 16;
        }

        if(mod16 != 0) {
            for(int r = 0; r < fillRun; ++r) {
                graphics.setClip(px, 291, 4, 4);
                graphics.drawImage(this.barImage, px - 18, 285, 20);
                px += 4;
            }
        }

        if(lastPixel != 0) {
            for(int r = 0; r < lastPixel; ++r) {
                graphics.setClip(px, 291, 1, 4);
                graphics.drawImage(this.barImage, px - 18, 285, 20);
                ++px;
            }
        }

        // Same split as the HP bar. A max of zero throws ArithmeticException here too.
        int mpWidth = 80 * this.currentHero.mp / this.currentHero.getMaxMp();
        int mpFillBlocks = mpWidth >> 4;
        int mpMod16 = mpWidth % 16;
        int mpFillRun = mpMod16 >> 2;
        int mpLastPixel = mpMod16 % 4;
        int mpPx = 121;

        for(int j = 0; j < mpFillBlocks; ++j) {
            graphics.setClip(mpPx, 307, 16, 4);
            graphics.drawImage(this.barImage, mpPx - 18, 297, 20);
            mpPx += 16;
        }

        if(mpMod16 != 0) {
            for(int r = 0; r < mpFillRun; ++r) {
                graphics.setClip(mpPx, 307, 4, 4);
                graphics.drawImage(this.barImage, mpPx - 18, 297, 20);
                mpPx += 4;
            }
        }

        if(mpLastPixel != 0) {
            for(int r = 0; r < mpLastPixel; ++r) {
                graphics.setClip(mpPx, 307, 1, 4);
                graphics.drawImage(this.barImage, mpPx - 18, 297, 20);
                ++mpPx;
            }
        }

        drawStatNumber(graphics, this.currentHero.hp, this.currentHero.getMaxHp(), 130, 281, true);
        drawStatNumber(graphics, this.currentHero.mp, this.currentHero.getMaxMp(), 130, 298, false);
        // Restores a full-screen clip so later drawing is not cut to the last one-pixel MP piece.
        graphics.setClip(0, 0, Screen.width, 320);
    }

    private void paintPanels(Graphics graphics) {
        this.bossSprite.paint(graphics);
        // Painting before advancing means each call shows the current frame and leaves the next
        // one ready for the following call.
        this.bossSprite.advanceFrame();
        this.bossSpriteTwo.paint(graphics);
        this.bossSpriteTwo.advanceFrame();
        this.bossSpriteThree.paint(graphics);
        this.bossSpriteThree.advanceFrame();
    }

    private void hidePanels() {
        this.bossSprite.setVisible(false);
        this.bossSpriteTwo.setVisible(false);
        this.bossSpriteThree.setVisible(false);
    }

    private void showUnitPanel() {
        // Sets activeMonster as a side effect. selectedIndex2 must be a valid index into
        // enemyGroup, or elementAt throws. A slot outside 0-2 leaves every marker unchanged.
        this.activeMonster = (Unit)this.enemyGroup.elementAt(this.selectedIndex2);
        if(this.activeMonster.slot == 0) {
            this.bossSprite.setMode(1);
            this.bossSprite.setPosition(this.activeMonster.getScreenX(), this.activeMonster.getScreenY());
            this.bossSpriteTwo.setVisible(false);
            this.bossSpriteThree.setVisible(false);
        } else if(this.activeMonster.slot == 1) {
            this.bossSpriteTwo.setMode(1);
            this.bossSpriteTwo.setPosition(this.activeMonster.getScreenX(), this.activeMonster.getScreenY());
            this.bossSprite.setVisible(false);
            this.bossSpriteThree.setVisible(false);
        } else if(this.activeMonster.slot == 2) {
            this.bossSpriteThree.setMode(1);
            this.bossSpriteThree.setPosition(this.activeMonster.getScreenX(), this.activeMonster.getScreenY());
            this.bossSprite.setVisible(false);
            this.bossSpriteTwo.setVisible(false);
        }
    }

    private void showSelection() {
        // Mode 1 marks the single selected enemy and mode 2 marks a group. Any other mode, or a
        // group of zero or more than three, leaves the markers as they were.
        if(this.selectMode == 1) {
            this.showUnitPanel();
        } else {
            int i;
            if(this.selectMode == 2) {
                i = this.enemyGroup.size();
                if(i == 1) {
                    this.showUnitPanel();
                } else if(i == 2) {
                    // With two enemies, each is marked by its own slot and the unused marker is
                    // not hidden. activeMonster ends on the last enemy.
                    for(int j = 0; j < i; ++j) {
                        this.activeMonster = (Unit)this.enemyGroup.elementAt(j);
                        if(this.activeMonster.slot == 0) {
                            this.bossSprite.setMode(1);
                            this.bossSprite.setPosition(this.activeMonster.getScreenX(), this.activeMonster.getScreenY());
                        } else if(this.activeMonster.slot == 1) {
                            this.bossSpriteTwo.setMode(1);
                            this.bossSpriteTwo.setPosition(this.activeMonster.getScreenX(), this.activeMonster.getScreenY());
                        } else if(this.activeMonster.slot == 2) {
                            this.bossSpriteThree.setMode(1);
                            this.bossSpriteThree.setPosition(this.activeMonster.getScreenX(), this.activeMonster.getScreenY());
                        }
                    }
                } else if(i == 3) {
                    // With three enemies, the cursor picks a pair from the fixed units: 0 marks
                    // leftCharacter and centerCharacter, 1 marks centerCharacter and monsterC, 2
                    // marks leftCharacter and monsterC.
                    if(this.selectedIndex2 == 0) {
                        this.bossSprite.setMode(1);
                        this.bossSprite.setPosition(this.leftCharacter.getScreenX(), this.leftCharacter.getScreenY());
                        this.bossSpriteTwo.setMode(1);
                        this.bossSpriteTwo.setPosition(this.centerCharacter.getScreenX(), this.centerCharacter.getScreenY());
                        this.bossSpriteThree.setVisible(false);
                    } else if(this.selectedIndex2 == 1) {
                        this.bossSpriteTwo.setMode(1);
                        this.bossSpriteTwo.setPosition(this.centerCharacter.getScreenX(), this.centerCharacter.getScreenY());
                        this.bossSpriteThree.setMode(1);
                        this.bossSpriteThree.setPosition(this.monsterC.getScreenX(), this.monsterC.getScreenY());
                        this.bossSprite.setVisible(false);
                    } else if(this.selectedIndex2 == 2) {
                        this.bossSprite.setMode(1);
                        this.bossSprite.setPosition(this.leftCharacter.getScreenX(), this.leftCharacter.getScreenY());
                        this.bossSpriteThree.setMode(1);
                        this.bossSpriteThree.setPosition(this.monsterC.getScreenX(), this.monsterC.getScreenY());
                        this.bossSpriteTwo.setVisible(false);
                    }
                }
            }
        }
    }

    private void showPartyPanel() {
        // Same slot-to-marker rule as showPanel, but with mode 0 instead of 1.
        if(this.currentHero.slot == 0) {
            this.bossSprite.setMode(0);
            this.bossSprite.setPosition(this.currentHero.getScreenX(), this.currentHero.getScreenY());
            this.bossSpriteTwo.setVisible(false);
            this.bossSpriteThree.setVisible(false);
        } else if(this.currentHero.slot == 1) {
            this.bossSpriteTwo.setMode(0);
            this.bossSpriteTwo.setPosition(this.currentHero.getScreenX(), this.currentHero.getScreenY());
            this.bossSprite.setVisible(false);
            this.bossSpriteThree.setVisible(false);
        } else if(this.currentHero.slot == 2) {
            this.bossSpriteThree.setMode(0);
            this.bossSpriteThree.setPosition(this.currentHero.getScreenX(), this.currentHero.getScreenY());
            this.bossSprite.setVisible(false);
            this.bossSpriteTwo.setVisible(false);
        }
    }

    private void showPanel(Character hero) {
        if(hero.slot == 0) {
            this.bossSprite.setMode(1);
            this.bossSprite.setPosition(hero.getScreenX(), hero.getScreenY());
            this.bossSpriteTwo.setVisible(false);
            this.bossSpriteThree.setVisible(false);
        } else if(hero.slot == 1) {
            this.bossSpriteTwo.setMode(1);
            this.bossSpriteTwo.setPosition(hero.getScreenX(), hero.getScreenY());
            this.bossSprite.setVisible(false);
            this.bossSpriteThree.setVisible(false);
        } else if(hero.slot == 2) {
            this.bossSpriteThree.setMode(1);
            this.bossSpriteThree.setPosition(hero.getScreenX(), hero.getScreenY());
            this.bossSprite.setVisible(false);
            this.bossSpriteTwo.setVisible(false);
        }

    }

    /**
     * The frame spans x 24-216 (32 + 4*32 + 32) and y 12-230 (a 32-pixel top, 11 rows of 14, a
     * 32-pixel bottom). The top takes sheet row 80, the middle rows row 105 and the bottom row
     * 112.
     */
    private static void drawBackdrop(Graphics graphics, Image image, int x, int y) { // draws top, middle, bottom background panels for panel frames
        int cx = 24;
        int cy = 12;
        graphics.setClip(24, 12, 32, 32);                  // top left corner
        graphics.drawImage(image, 24, -68, 20);
        cx += 32;

        for(int j = 0; j < 4; ++j) {
            graphics.setClip(cx, 12, 32, 32);              // top edge
            graphics.drawImage(image, cx - 32, -68, 20);
            cx += 32;
        }

        graphics.setClip(184, 12, 32, 32);                  // top right corner
        graphics.drawImage(image, 120, -68, 20);
        cy += 32;

        int px;
        int j;
        for(j = 0; j < 11; ++j) {
            px = 24;
            graphics.setClip(24, cy, 16, 14);              // left edge of middle row
            graphics.drawImage(image, 24, cy - 105, 20);
            px += 16;

            // 16 + 10*16 + 16 = 192, so middle rows are as wide as the top and bottom edges.
            for(int m = 0; m < 10; ++m) {
                graphics.setClip(px, cy, 16, 14);          // inside of middle row
                graphics.drawImage(image, px - 32, cy - 105, 20);
                px += 16;
            }

            graphics.setClip(px, cy, 16, 14);              // right edge of middle row
            // px is 200 here, so drawing at px - 80 takes sheet column 80.
            graphics.drawImage(image, px - 80, cy - 105, 20);
            cy += 14;
        }

        px = 24;
        graphics.setClip(24, cy, 32, 32);                  // bottom left corner
        graphics.drawImage(image, 24, cy - 112, 20);
        px += 32;

        for(j = 0; j < 4; ++j) {
            graphics.setClip(px, cy, 32, 32);              // bottom edge
            graphics.drawImage(image, px - 32, cy - 112, 20);
            px += 32;
        }

        graphics.setClip(184, cy, 32, 32);                 // bottom right corner
        graphics.drawImage(image, 120, cy - 112, 20);
    }

    private void drawMemberList(Graphics graphics, Image image, int x, int y) {
        graphics.setClip(68, 21, 16, 7);                  // top left of title frame
        graphics.drawImage(image, 68, -123, 20);
        graphics.setClip(84, 21, 16, 7);                  // top of title frame
        graphics.drawImage(image, 83, -123, 20);
        graphics.setClip(100, 21, 8, 7);                  // top right of title frame
        graphics.drawImage(image, 90, -123, 20);
        graphics.setClip(68, 28, 16, 7);                  // bottom left of title frame
        graphics.drawImage(image, 68, -120, 20);
        graphics.setClip(84, 28, 16, 7);                  // bottom of title frame
        graphics.drawImage(image, 83, -120, 20);
        graphics.setClip(100, 28, 8, 7);                  // bottom right of title frame
        graphics.drawImage(image, 90, -120, 20);
        graphics.setClip(76, 23, 23, 11);                 // title icon
        graphics.drawImage(this.iconSheet, -11, -36, 20);

        int px;
        int cy;
        int j;
        px = 40;
        // The list panel spans x 40-136 (16 + 4*16 + 16) and y 46-196: a 10-pixel top, 13 rows of
        // 10, a 10-pixel bottom.
        graphics.setClip(40, 46, 16, 10);                 // top left corner
        graphics.drawImage(image, 40, -98, 20);
        px += 16;
        for(j = 0; j < 4; ++j) {
            graphics.setClip(px, 46, 16, 10);             // top edge of panel frame
            graphics.drawImage(image, px - 1, -98, 20);
            px += 16;
        }
        graphics.setClip(120, 46, 16, 10);                 // top right corner of panel frame
        graphics.drawImage(image, 118, -98, 20);
        px = 40;
        cy = 56;
        for(j = 0; j < 13; ++j) {
            for(int m = 0; m < 6; ++m) {
                graphics.setClip(px, cy, 16, 10);          // rest of panel frame
                graphics.drawImage(image, px - 1, cy - 144, 20);
                px += 16;
            }
            px = 40;
            cy += 10;
        }

        px = 40;
        graphics.setClip(40, cy, 16, 10);                 // bottom left corner of panel frame
        graphics.drawImage(image, 40, cy - 145, 20);
        px += 16;
        for(j = 0; j < 4; ++j) {
            graphics.setClip(px, cy, 16, 10);             // bottom edge of panel frame
            graphics.drawImage(image, px - 1, cy - 144, 20);
            px += 16;
        }
        graphics.setClip(120, cy, 16, 10);                 // bottom right corner of panel frame
        graphics.drawImage(image, 118, cy - 145, 20);
        cy = 55;

        int m;
        // There are five entry slots, each two 10-pixel rows followed by an 8-pixel gap. Slots
        // therefore start every 28 pixels from y 55, the same step the option names use from y 56.
        for(j = 0; j < 5; ++j) {
            px = 43;
            graphics.setClip(43, cy, 16, 10);               // left end of an entry slot
            graphics.drawImage(image, 43, cy - 155, 20);
            px += 16;

            for(m = 0; m < 4; ++m) {
                graphics.setClip(px, cy, 16, 10);           // rest of the slot
                graphics.drawImage(image, px - 1, cy - 155, 20);
                px += 16;
            }

            graphics.setClip(px, cy, 10, 10);               // right end of the slot
            graphics.drawImage(image, px - 8, cy - 155, 20);
            cy += 10;
            px = 43;
            graphics.setClip(43, cy, 16, 10);
            graphics.drawImage(image, 43, cy - 156, 20);
            px += 16;

            for(m = 0; m < 4; ++m) {
                graphics.setClip(px, cy, 16, 10);
                graphics.drawImage(image, px - 1, cy - 156, 20);
                px += 16;
            }

            graphics.setClip(px, cy, 10, 10);
            graphics.drawImage(image, px - 8, cy - 156, 20);
            cy += 18;
        }

        // Names are drawn without scrolling, so only the first five land in the slots.
        int optionCount = this.currentHero.options.size();  // draws option names
        // The clip is reset first so names are not cut by the last frame tile's clip.
        graphics.setClip(0, 0, Screen.width, 320);
        graphics.setColor(0);
        graphics.setFont(TextRenderer.font);
        cy = 56;
        for(j = 0; j < optionCount; ++j) {
            Character hero = this.currentHero;
            graphics.drawString(((Option)hero.options.elementAt(j)).getName(), 43, cy, 20);
            cy += 28;
        }


        px = 138;
        cy = 39;
        // The description frame spans x 138-200 (17 + 32 + 13) and y 39-205 (19 + 8*16 + 19).
        graphics.setClip(138, 39, 17, 19);                // top left corner of description frame
        graphics.drawImage(image, 138, -127, 20);
        px += 17;
        for(j = 0; j < 2; ++j) {
            graphics.setClip(px, 39, 16, 19);             // top edge of description frame
            graphics.drawImage(image, px - 3, -127, 20);
            px += 16;
        }
        graphics.setClip(187, 39, 13, 19);                // top right corner of description frame
        graphics.drawImage(image, 178, -127, 20);
        cy += 19;
        for(j = 0; j < 8; ++j) {
            px = 138;
            graphics.setClip(138, cy, 17, 16);            // left side of description frame
            graphics.drawImage(image, 138, cy - 169, 20);
            px += 17;

            for(m = 0; m < 2; ++m) {
                graphics.setClip(px, cy, 16, 16);
                graphics.drawImage(image, px - 3, cy - 169, 20);
                px += 16;
            }

            graphics.setClip(px, cy, 13, 16);             // right side of description frame
            graphics.drawImage(image, px - 9, cy - 169, 20);
            cy += 16;
        }

        px = 138;
        graphics.setClip(138, cy, 17, 19);                // bottom left corner of description frame
        graphics.drawImage(image, 138, cy - 169, 20);
        px += 17;
        for(j = 0; j < 2; ++j) {
            graphics.setClip(px, cy, 16, 19);             // bottom edge of description frame
            graphics.drawImage(image, px - 3, cy - 169, 20);
            px += 16;
        }
        graphics.setClip(187, cy, 13, 19);                // bottom right corner of description frame
        graphics.drawImage(image, 178, cy - 169, 20);
        // The clip keeps the wrapped text inside the description frame.
        graphics.setClip(141, 42, 55, 160);
        // cursorIndex must be below the option count. The size check only covers the empty list.
        if(this.currentHero.options.size() != 0) {
            TextRenderer.drawWrapped(graphics, ((Option)this.currentHero.options.elementAt(this.cursorIndex)).getDescription(), 141, 202, 55, 0, 0, 15, 15); // draws the selected option's description
        }

    }

    private void drawItemList(Graphics graphics, Image image, int x, int y) {
        graphics.setClip(78, 21, 16, 7);                  // top left corner of title frame
        graphics.drawImage(image, 78, -123, 20);
        graphics.setClip(94, 21, 16, 7);                  // top edge of title frame
        graphics.drawImage(image, 93, -123, 20);
        graphics.setClip(110, 21, 8, 7);                  // top right corner of title frame
        graphics.drawImage(image, 100, -123, 20);
        graphics.setClip(78, 28, 16, 7);
        graphics.drawImage(image, 78, -120, 20);
        graphics.setClip(94, 28, 16, 7);
        graphics.drawImage(image, 93, -120, 20);
        graphics.setClip(110, 28, 8, 7);
        graphics.drawImage(image, 100, -120, 20);
        graphics.setClip(86, 23, 23, 11);                 // title icon
        graphics.drawImage(this.iconSheet, -26, -12, 20);
        int px;
        int cy = 40;

        int m;
        int qx;
        // Each row frame is 24 pixels tall (10 + 14) from y 40. The name segment spans x 53-148
        // and, after a 3-pixel gap, the price segment spans x 151-186. This matches the text at x
        // 55 and 158, stepping 24 from y 41.
        for(int j = 0; j < 5; ++j) {                      // draws the five list row frames
            px = 53;
            graphics.setClip(53, cy, 12, 10);
            graphics.drawImage(image, 53, cy - 144, 20);
            px += 12;

            for(m = 0; m < 5; ++m) {
                graphics.setClip(px, cy, 16, 10);
                graphics.drawImage(image, px - 1, cy - 144, 20);
                px += 16;
            }

            graphics.setClip(px, cy, 3, 10);
            graphics.drawImage(image, px - 15, cy - 144, 20);
            // px is 145 here. The 3-pixel piece ends at 148, and the jump of 6 leaves x 148-151
            // undrawn.
            px += 6;
            graphics.setClip(px, cy, 5, 10);
            graphics.drawImage(image, px, cy - 155, 20);
            px += 5;

            for(m = 0; m < 1; ++m) {
                graphics.setClip(px, cy, 16, 10);
                graphics.drawImage(image, px - 1, cy - 155, 20);
                px += 16;
            }

            graphics.setClip(px, cy, 14, 10);
            graphics.drawImage(image, px - 4, cy - 155, 20);
            cy += 10;
            qx = 53;
            graphics.setClip(53, cy, 12, 10);
            graphics.drawImage(image, 53, cy - 145, 20);
            qx += 12;

            for(m = 0; m < 5; ++m) {
                graphics.setClip(qx, cy, 16, 10);
                graphics.drawImage(image, qx - 1, cy - 145, 20);
                qx += 16;
            }

            graphics.setClip(qx, cy, 3, 10);
            graphics.drawImage(image, qx - 15, cy - 145, 20);
            qx += 6;
            graphics.setClip(qx, cy, 5, 10);
            graphics.drawImage(image, qx, cy - 156, 20);
            qx += 5;

            for(m = 0; m < 1; ++m) {
                graphics.setClip(qx, cy, 16, 10);
                graphics.drawImage(image, qx - 1, cy - 156, 20);
                qx += 16;
            }

            graphics.setClip(qx, cy, 14, 10);
            graphics.drawImage(image, qx - 4, cy - 156, 20);
            cy += 14;
        }

        px = 44;
        // The description frame spans x 44-196 (10 + 8*16 + 14). With five rows of 24, its top
        // starts at y 160.
        graphics.setClip(44, cy, 10, 11);               // top left corner of description frame
        graphics.drawImage(image, 44, cy - 166, 20);
        px += 10;
        for(qx = 0; qx < 8; ++qx) {
            graphics.setClip(px, cy, 16, 11);          // top edge of description frame
            graphics.drawImage(image, px - 3, cy - 166, 20);
            px += 16;
        }
        graphics.setClip(px, cy, 14, 11);               // top right corner of description frame
        graphics.drawImage(image, px - 8, cy - 166, 20);
        cy += 11;

        // Middle rows advance 12 while each tile is 16 tall, so each row overlaps the next by 4
        // pixels. The bottom edge lands at y 195-209.
        for(qx = 0; qx < 2; ++qx) {
            px = 44;
            graphics.setClip(44, cy, 10, 16);          // left edge of description frame
            graphics.drawImage(image, 44, cy - 169, 20);
            px += 10;

            for(m = 0; m < 8; ++m) {
                graphics.setClip(px, cy, 16, 16);      // inside of description frame
                graphics.drawImage(image, px - 3, cy - 169, 20);
                px += 16;
            }

            graphics.setClip(px, cy, 14, 16);          // right edge of description frame
            graphics.drawImage(image, px - 8, cy - 169, 20);
            cy += 12;
        }

        px = 44;
        graphics.setClip(44, cy, 10, 14);               // bottom left corner of description frame
        graphics.drawImage(image, 44, cy - 174, 20);
        px += 10;
        for(qx = 0; qx < 8; ++qx) {
            graphics.setClip(px, cy, 16, 14);          // bottom edge of description frame
            graphics.drawImage(image, px - 3, cy - 174, 20);
            px += 16;
        }

        graphics.setClip(px, cy, 14, 14);               // bottom right corner of description frame
        graphics.drawImage(image, px - 8, cy - 174, 20);
        qx = 0;
        int endIndex = 0;
        cy = 41;
        int j;
        // show at most five entries, scrolled so the cursor stays in view
        if(this.weaponList.size() > 5) {
            if(this.cursorIndex <= 2) {
                qx = 0;
                endIndex = 5;
            } else if(this.cursorIndex > 2 && this.cursorIndex < this.weaponList.size() - 2) {
                qx = this.cursorIndex - 2;
                endIndex = this.cursorIndex + 3;
            } else if(this.cursorIndex >= this.weaponList.size() - 2) {
                qx = this.weaponList.size() - 5;
                endIndex = this.weaponList.size();
            }
        } else {
            qx = 0;
            endIndex = this.weaponList.size();
        }

        for(j = qx; j < endIndex; ++j) {         // draws item names and prices
            Item item = (Item)this.weaponList.elementAt(j);
            graphics.setClip(55, cy, 200, 21);
            graphics.setColor(0);
            graphics.drawString(item.getName(), 55, cy, 20);
            graphics.setColor(0);
            graphics.drawString(String.valueOf(item.getPrice()), 158, cy, 20);
            cy += 24;
        }

        // cursorIndex must be below the list size; only an empty list is guarded. The clip
        // confines the wrapped text to x 47-192, y 163-207.
        if(this.weaponList.size() != 0) {
            Item item = (Item)this.weaponList.elementAt(this.cursorIndex);
            graphics.setClip(47, 163, 145, 44);
            TextRenderer.drawWrapped(graphics, item.getDescription(), 46, 207, 145, 0, 0, 8, 5); // draws item description
        }

    }
}
