package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int frameDelay = 62;
    private Image bufferImage = null;
    private Graphics screenGraphics;
    private static boolean paused = false;
    private static boolean soundEnabled;
    private static boolean loading = false;
    private static boolean vibrationEnabled = true;
    private static boolean exiting = false;
    private static byte gameState;
    private int frameCount;
    private boolean keyLocked = false;
    private boolean active2 = true;
    private boolean hintShown = false;
    private boolean actionActive = false;
    private static byte currentTab = 1;
    private static int selectedIndex = 0;
    private static boolean skipAllyLookup = true;
    private static boolean skipAllyRoleLookup = true;
    static boolean active = false;
    private String currentTitle = "";
    public static int difficulty = 4;
    /**
     * Image resources
     */
    private Image panelImage;
    private Image iconSheet;
    private Character hero;
    public static Character ally;
    public static Character allyRole;
    public static int gold;
    private Vector itemList = new Vector();
    private int[][] recipeRequirements = null;
    private int firstIndex;
    private int lastIndex;
    public static Vector eventQueue = new Vector();
    private Vector accessoryList;

    /**
     * Draws the quest-hint popup at fixed screen positions. The x and y arguments are reassigned
     * before use, so the caller's values have no effect.
     */
    private void drawQuestHint(Graphics graphics, Image image, int x, int y) {
        int x1 = 0;
        x = 65;
        // Each piece sets a clip and then draws the whole sheet shifted, so only one sheet region
        // shows. At x=65, drawing at x-120 puts sheet column 120 at screen 65, and the 26-wide
        // clip shows columns 120..145.
        graphics.setClip(x, 90, 26, 26);
        graphics.drawImage(image, x - 120, 45, 20);
        x += 26;
        // The title bar is 26 + 4*16 + 18 = 108 pixels wide, spanning screen x 65..173. The fill
        // pieces all show sheet column 128 because the offset moves with x.
        for (int i = 0; i < 4; i++) {
            graphics.setClip(x, 90, 16, 26);
            graphics.drawImage(image, x - 128, 45, 20);
            x += 16;
        }
        graphics.setClip(x, 90, 18, 26);
        graphics.drawImage(image, x - 138, 45, 20);
        // Reset the clip before text, otherwise the string would be cut to the last 18-pixel
        // piece.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        graphics.drawString("\u4efb\u52a1\u63d0\u793a", GameConfig.screenWidth >> 1, 95, 1 | 16);
        x1 = 45;
        // The body box is 18+7*16+18 = 148 wide (x 45..193) and 18+3*16+18 = 84 tall (y 159..243).
        // Its top, middle and bottom rows come from sheet rows 64, 80 and 90.
        y = 159;
        graphics.setClip(x1, y, 18, 18);
        graphics.drawImage(image, x1 - 32, y - 64, 20);
        x1 += 18;
        for (int i = 0; i < 7; i++) {
            graphics.setClip(x1, y, 16, 18);
            graphics.drawImage(image, x1 - 35, y - 64, 20);
            x1 += 16;
        }
        graphics.setClip(x1, y, 18, 18);
        graphics.drawImage(image, x1 - 35, y - 64, 20);
        y += 18;
        for (int i = 0; i < 3; i++) {
            x1 = 45;
            graphics.setClip(x1, y, 18, 16);
            graphics.drawImage(image, x1 - 32, y - 80, 20);
            x1 += 18;
            for (int j = 0; j < 7; j++) {
                graphics.setClip(x1, y, 16, 16);
                graphics.drawImage(image, x1 - 35, y - 80, 20);
                x1 += 16;
            }
            graphics.setClip(x1, y, 18, 16);
            graphics.drawImage(image, x1 - 35, y - 80, 20);
            y += 16;
        }
        x1 = 45;
        graphics.setClip(x1, y, 18, 18);
        graphics.drawImage(image, x1 - 32, y - 90, 20);
        x1 += 18;
        for (int i = 0; i < 7; i++) {
            graphics.setClip(x1, y, 16, 18);
            graphics.drawImage(image, x1 - 35, y - 90, 20);
            x1 += 16;
        }
        graphics.setClip(x1, y, 18, 18);
        graphics.drawImage(image, x1 - 35, y - 90, 20);
        // Clip the wrapped text to the box interior so long titles cannot spill past its border.
        graphics.setClip(47, 165, 145, 76);
        TextRenderer.drawWrapped(graphics, currentTitle, 47, 225, 145, 0, 0, 8, 5);
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    /* panel */
    private void drawMainPanel(Graphics graphics, Image image, int x, int y) {
        int x1 = 0;
        int y1 = 70;
        String[] str = new String[]{"\u7269\u54c1\u5408\u6210", 
            "\u5e2e\u52a9", "\u4fdd\u5b58\u6e38\u620f", 
            "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e", 
            "\u9000\u51fa\u6e38\u620f"};
        // When active2 is set, only the six-entry top menu is drawn. Otherwise currentTab picks
        // which sub-panel to draw.
        if (active2) {
            // Menu buttons are 28 pixels apart, at y = 70, 98, ..., 210, with each label 5 pixels
            // below its button's top.
            for (int i = 0; i < 6; i++) {
                x1 = 65;
                graphics.setClip(x1, y1, 26, 26);
                graphics.drawImage(image, x1 - 120, y1 - 45, 20);
                x1 += 26;
                for (int j = 0; j < 4; j++) {
                    graphics.setClip(x1, y1, 16, 26);
                    graphics.drawImage(image, x1 - 128, y1 - 45, 20);
                    x1 += 16;
                }
                graphics.setClip(x1, y1, 18, 26);
                graphics.drawImage(image, x1 - 138, y1 - 45, 20);
                graphics.setClip(0, 0, GameConfig.screenWidth, 320);
                // Anchor 1|16 is HCENTER|TOP, so labels are centred on the screen. Anchor 20 used
                // for the images is TOP|LEFT.
                graphics.drawString(str[i], GameConfig.screenWidth >> 1, y1 + 5, 1 | 16);
                y1 += 28;
            }
        } else if (currentTab == 1) {
            x1 = 36;
            y1 = 70;
            int titleX = x1 + 60;
            int titleY = y1 - 25;
            graphics.setClip(titleX, titleY, 16, 21);
            graphics.drawImage(image, titleX - 112, titleY - 22, 20);
            titleX += 16;
            // This loop runs exactly once, giving a three-piece title bar 48 pixels wide.
            for (int i = 0; i <= 0; i++) {
                graphics.setClip(titleX, titleY, 16, 21);
                graphics.drawImage(image, titleX - 128, titleY - 22, 20);
                titleX += 16;
            }
            graphics.setClip(titleX, titleY, 16, 21);
            graphics.drawImage(image, titleX - 144, titleY - 22, 20);
            graphics.setClip(x1 + 70, titleY + 5, 27, 13);
            graphics.drawImage(iconSheet, x1 + 70 - 138, titleY + 5, 20);
            // hintShown selects the scrolling item list. When it is clear, the recipe detail for
            // recipeRequirements is shown instead.
            if (hintShown) {
                int rowY = y1 - 4;
                for (int row = 0; row < 5; row++) {
                    int rowX = x1 + 36;
                    graphics.setClip(rowX, rowY, 16, 21);
                    graphics.drawImage(image, rowX - 112, rowY - 22, 20);
                    rowX += 16;
                    for (int i = 0; i < 4; i++) {
                        graphics.setClip(rowX, rowY, 16, 21);
                        graphics.drawImage(image, rowX - 128, rowY - 22, 20);
                        rowX += 16;
                    }
                    graphics.setClip(rowX, rowY, 16, 21);
                    graphics.drawImage(image, rowX - 144, rowY - 22, 20);
                    rowY += 20;
                }
                // Five visible rows, scrolled so the selection stays near the middle
                int from = 0;
                int to = 0;
                // selectedIndex is relative to firstIndex. With firstIndex=0 and lastIndex=9,
                // selections 0..2 show entries 0..4, 3..6 show selected-2..selected+2, and 7 or
                // more show 4..8. elementAt throws if itemList holds fewer entries than the window
                // reaches.
                if (selectedIndex <= 2) {
                    from = firstIndex;
                    to = firstIndex + 5;
                } else if (selectedIndex > 2 && selectedIndex < lastIndex - firstIndex + 1 - 2) {
                    from = selectedIndex - 2 + firstIndex;
                    to = selectedIndex + 3 + firstIndex;
                } else if (selectedIndex >= lastIndex - firstIndex + 1 - 2) {
                    from = lastIndex - 5;
                    to = lastIndex;
                }
                int textX = x1 + 38;
                int textY = y1 - 2;
                for (int index = from; index < to; index++) {
                    Item listed = (Item) itemList.elementAt(index);
                    graphics.setClip(textX, textY, 200, 21);
                    graphics.drawString(listed.getName(), textX, textY, 20);
                    textY += 20;
                }
                // The description box is 68 pixels tall (18+16+16+18), from y 175 to 243, below
                // the five 20-pixel list rows.
                int boxX = x1 + 9;
                int boxY = y1 + 105;
                graphics.setClip(boxX, boxY, 18, 18);
                graphics.drawImage(image, boxX - 32, boxY - 64, 20);
                boxX += 18;
                for (int i = 0; i < 7; i++) {
                    graphics.setClip(boxX, boxY, 16, 18);
                    graphics.drawImage(image, boxX - 35, boxY - 64, 20);
                    boxX += 16;
                }
                graphics.setClip(boxX, boxY, 18, 18);
                graphics.drawImage(image, boxX - 35, boxY - 64, 20);
                boxY += 18;
                for (int i = 0; i < 2; i++) {
                    boxX = x1 + 9;
                    graphics.setClip(boxX, boxY, 18, 16);
                    graphics.drawImage(image, boxX - 32, boxY - 80, 20);
                    boxX += 18;
                    for (int j = 0; j < 7; j++) {
                        graphics.setClip(boxX, boxY, 16, 16);
                        graphics.drawImage(image, boxX - 35, boxY - 80, 20);
                        boxX += 16;
                    }
                    graphics.setClip(boxX, boxY, 18, 16);
                    graphics.drawImage(image, boxX - 35, boxY - 80, 20);
                    boxY += 16;
                }
                boxX = x1 + 9;
                graphics.setClip(boxX, boxY, 18, 18);
                graphics.drawImage(image, boxX - 32, boxY - 90, 20);
                boxX += 18;
                for (int i = 0; i < 7; i++) {
                    graphics.setClip(boxX, boxY, 16, 18);
                    graphics.drawImage(image, boxX - 35, boxY - 90, 20);
                    boxX += 16;
                }
                graphics.setClip(boxX, boxY, 18, 18);
                graphics.drawImage(image, boxX - 35, boxY - 90, 20);
                Item item;
                // This null test only catches null entries. An index past the end of itemList
                // throws instead.
                if ((item = (Item) itemList.elementAt(selectedIndex + (firstIndex))) != null) {
                    graphics.setClip(x1 + 11, y1 + 110, 145, 61);
                    int gemCount = item.getGemCount();
                    int hp = item.getHp();
                    int mp = item.getMp();
                    int attack = item.getAttack();
                    int defense = item.getDefense();
                    int agility = item.getAgility();
                    int critRate = item.getCritRate();
                    int dodgeRate = item.getDodgeRate();
                    // Add the bonuses of the socketed gems
                    for (int i = 0; i < gemCount; i++) {
                        Item gem = (Item) item.getGems().elementAt(i);
                        hp += gem.getHp();
                        mp += gem.getMp();
                        attack += gem.getAttack();
                        defense += gem.getDefense();
                        agility += gem.getAgility();
                        critRate += gem.getCritRate();
                        dodgeRate += gem.getDodgeRate();
                    }
                    StringBuffer buffer = new StringBuffer(item.getDescription());
                    // Stats that total zero are left out of the text entirely.
                    if (hp != 0) {
                        buffer.append(" HP+").append(hp);
                    }
                    if (mp != 0) {
                        buffer.append(" MP+").append(mp);
                    }
                    if (attack != 0) {
                        buffer.append(" \u653b\u51fb+").append(attack);
                    }
                    if (defense != 0) {
                        buffer.append(" \u9632\u5fa1+").append(defense);
                    }
                    if (agility != 0) {
                        buffer.append(" \u654f\u6377+").append(agility);
                    }
                    if (critRate != 0) {
                        buffer.append(" \u66b4\u51fb+").append(critRate).append("%");
                    }
                    if (dodgeRate != 0) {
                        buffer.append(" \u95ea\u907f+").append(dodgeRate).append("%");
                    }
                    // An owner of 0 means any character may use the item. Owners 1 to 3 add a
                    // character name. Any other nonzero owner adds only the restriction prefix and
                    // the level.
                    if (item.getOwner() != 0) {
                        buffer.append(" \u9650");
                        if (item.getOwner() == 1) {
                            buffer.append("\u90d1\u5b87");
                        } else if (item.getOwner() == 2) {
                            buffer.append("\u6770\u514b");
                        } else if (item.getOwner() == 3) {
                            buffer.append("\u60e0\u5b50");
                        }
                        buffer.append(item.getLevel());
                        buffer.append("\u7ea7\u4f7f\u7528");
                    } else {
                        buffer.append(item.getLevel());
                        buffer.append("\u7ea7\u4f7f\u7528");
                    }
                    TextRenderer.drawWrapped(graphics, buffer.toString(), x1 + 11, 225, 145, 0, 0, 8, 8);
                }
            } else {
                // The recipe box is 18+9*16+18 = 180 wide and 18+9*16+18 = 180 tall, starting at
                // (29, 70).
                int boxX = x1 - 7;
                int boxY = y1;
                graphics.setClip(boxX, y1, 18, 18);
                graphics.drawImage(image, boxX - 32, y1 - 64, 20);
                boxX += 18;
                for (int i = 0; i < 9; i++) {
                    graphics.setClip(boxX, y1, 16, 18);
                    graphics.drawImage(image, boxX - 35, y1 - 64, 20);
                    boxX += 16;
                }
                graphics.setClip(boxX, y1, 18, 18);
                graphics.drawImage(image, boxX - 35, y1 - 64, 20);
                boxY += 18;
                for (int i = 0; i < 9; i++) {
                    int rowX = x1 - 7;
                    graphics.setClip(rowX, boxY, 18, 16);
                    graphics.drawImage(image, rowX - 32, boxY - 80, 20);
                    rowX += 18;
                    for (int j = 0; j < 9; j++) {
                        graphics.setClip(rowX, boxY, 16, 16);
                        graphics.drawImage(image, rowX - 35, boxY - 80, 20);
                        rowX += 16;
                    }
                    graphics.setClip(rowX, boxY, 18, 16);
                    graphics.drawImage(image, rowX - 35, boxY - 80, 20);
                    boxY += 16;
                }
                boxX = x1 - 7;
                graphics.setClip(boxX, boxY, 18, 18);
                graphics.drawImage(image, boxX - 32, boxY - 90, 20);
                boxX += 18;
                for (int i = 0; i < 9; i++) {
                    graphics.setClip(boxX, boxY, 16, 18);
                    graphics.drawImage(image, boxX - 35, boxY - 90, 20);
                    boxX += 16;
                }
                graphics.setClip(boxX, boxY, 18, 18);
                graphics.drawImage(image, boxX - 35, boxY - 90, 20);
                graphics.setClip(0, 0, GameConfig.screenWidth, 320);
                int textX = x1 - 2;
                int textY = y1 + 5;
                // Row 0 of recipeRequirements names the product by its itemList index. Each later
                // row is {itemList index, required count}.
                Item product = (Item) itemList.elementAt(recipeRequirements[0][0]);
                graphics.setColor(0);
                graphics.drawString(product.getName(), textX, textY, 20);
                textY += 28;
                for (int row = 1; row < recipeRequirements.length; row++) {
                    int nameX = x1 - 2;
                    Item material = (Item) itemList.elementAt(recipeRequirements[row][0]);
                    graphics.setColor(0);
                    graphics.drawString(material.getName(), nameX, textY, 20);
                    // Counts start in a fixed column six glyph-widths right of the name's start,
                    // so every row lines up whatever the name length.
                    int countX = nameX + TextRenderer.stringWidth("\u662f") * 6;
                    int owned = 0;
                    // For equipment, the first bag entry in eventQueue with a matching id gives
                    // the owned count. Later duplicates are ignored.
                    if (material.getType() == Item.TYPE_EQUIPMENT) {
                        for (int i = 0; i < eventQueue.size(); i++) {
                            Item stored;
                            if ((stored = (Item) eventQueue.elementAt(i)).getId() == material.getId()) {
                                owned = stored.getCount();
                                break;
                            }
                        }
                        // The equipped slot is checked only when the bag has none. A character's
                        // item counts only when its id matches.
                        if (owned == 0) {
                            // Not in the bag: check what the party members have equipped
                            Item equipped;
                            // The ally is consulted only if the hero's slot is empty and
                            // skipAllyLookup is clear. A hero holding a different item in that
                            // slot stops the search.
                            if ((equipped = hero.getEquippedItem(material.getSlot())) == null && !skipAllyLookup) {
                                equipped = ally.getEquippedItem(material.getSlot());
                            }
                            if (equipped == null && !skipAllyRoleLookup) {
                                equipped = allyRole.getEquippedItem(material.getSlot());
                            }
                            if (equipped != null && equipped.getId() == material.getId()) {
                                owned = equipped.getCount();
                            }
                        }
                    } else if (material.getType() == Item.TYPE_ACCESSORY) {
                        for (int i = 0; i < accessoryList.size(); i++) {
                            Item stored;
                            if ((stored = (Item) accessoryList.elementAt(i)).getId() == material.getId()) {
                                owned = stored.getCount();
                                break;
                            }
                        }
                    }
                    // The owned count turns red when it is below the requirement and yellow
                    // otherwise. The required count is always yellow.
                    if (owned >= recipeRequirements[row][1]) {
                        graphics.setColor(250, 251, 88);
                    } else {
                        graphics.setColor(206, 24, 0);
                    }
                    graphics.drawString(String.valueOf(owned), countX, textY, 20);
                    // The 3-pixel gaps on each side keep "/" from touching the numbers.
                    int slashX = countX + TextRenderer.stringWidth(String.valueOf(owned)) + 3;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("/", slashX, textY, 20);
                    int neededX = slashX + TextRenderer.stringWidth("/") + 3;
                    graphics.setColor(250, 251, 88);
                    graphics.drawString(String.valueOf(recipeRequirements[row][1]), neededX, textY, 20);
                    textY += 25;
                }
                // The confirm dialog is drawn through screenGraphics rather than the graphics
                // argument. Index 0 and 1 of its returned array are used as the frame origin for
                // the label and icons.
                if (actionActive) {
                    int[] framePos;
                    int labelY = (framePos = drawDialogFrame(screenGraphics, panelImage, (GameConfig.screenWidth >> 1) - 40, 132, 3, 2))[1] + 6;
                    graphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    graphics.drawString("\u786e\u5b9a\u5408\u6210", GameConfig.screenWidth >> 1, labelY, 1 | 16);
                    int iconX = framePos[0] + 15;
                    int iconY = framePos[1] + 39;
                    graphics.setClip(iconX, iconY, 11, 11);
                    // Both icons use sheet column 73. The second one, 40 pixels further right,
                    // shows the sheet region 11 pixels lower.
                    graphics.drawImage(iconSheet, iconX - 73, iconY, 20);
                    iconX += 40;
                    graphics.setClip(iconX, iconY, 11, 11);
                    graphics.drawImage(iconSheet, iconX - 73, iconY - 11, 20);
                }
            }
            graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        } else if (currentTab == 2) {
            drawControlHelp(graphics, image, 36, 70);
        } else if (currentTab == 3) {
            drawSaveLoadPanel(graphics, image, 36, 70);
        } else if (currentTab == 4) {
            drawSoundDialog(graphics, image, 36, 70);
        } else if (currentTab == 5) {
            drawAboutScreen(graphics, image, 36, 70);
        }
        // The full-screen clip is restored so drawing that follows this panel is not cut to the
        // last piece's clip.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

}
