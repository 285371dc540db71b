package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int frameRate = 62;
    private static byte pendingState;
    private boolean dragging = false;
    private boolean active2 = true;
    private boolean animating = false;
    private boolean actionActive = false;
    private static byte currentTab = 1;
    private static int selectedIndex = 0;
    private static int detailIndex = 0;
    private static boolean altLayout = true;
    static boolean active = false;
    private Image panelImage;
    private Image iconSheet;
    private Image statIcon;
    private Image portraitImage;
    private Character activeShop;
    public static int frameCount;
    private Vector equipList;
    public static Vector eventQueue = new Vector();

    private void drawEquipMenu(Graphics graphics, Image image, int x, int y) {
        int slot = 0;
        int rowY = 70;
        int[] widths = new int[]{7, 6, 7, 8, 8, 8, 8, 8, 8, 8};
        // offsets[i] is the running sum of widths[0..i-1], so each entry starts where the previous
        // one ends. For example, offsets[3] = 7 + 6 + 7 = 20. Both arrays go to drawDigitString
        // together, so a change to one needs the matching change to the other.
        int[] offsets = new int[10];
        offsets[1] = 7;
        offsets[2] = 13;
        offsets[3] = 20;
        offsets[4] = 28;
        offsets[5] = 36;
        offsets[6] = 44;
        offsets[7] = 52;
        offsets[8] = 60;
        offsets[9] = 68;
        int i = 0;
        while (i < 3) {
            // Parts of the sheet are drawn by clipping to the target cell and offsetting the whole
            // image. For example, the clip at x 36 with the image at x -47 shows the sheet from x
            // 83, and y rowY - 35 shows the sheet from y 35. Anchor 20 is TOP | LEFT.
            graphics.setClip(62 - 26, rowY, 25, 25);
            graphics.drawImage(image, 62 - 109, rowY - 35, 20);
            graphics.setClip(62 - 26, rowY, 25, 25);
            graphics.drawImage(image, 62 - 109, rowY - 35, 20);
            graphics.setClip(62 - 26, rowY, 25, 25);
            graphics.drawImage(image, 62 - 109, rowY - 35, 20);
            rowY += 28;
            ++i;
        }
        if (currentTab == 1) {
            // Icons are 13 pixels square and sit 6 pixels into the 25-pixel tiles at y 70, 98 and
            // 126, which gives y 76, 104 and 132. Tab 1 fills only the first and third tiles.
            graphics.setClip(62 - 20, 76, 13, 13);
            graphics.drawImage(this.iconSheet, 58 - 62, 11, 20);
            graphics.setClip(62 - 20, 132, 13, 13);
            graphics.drawImage(this.iconSheet, 58 - 76, 67, 20);
        } else if (currentTab == 2) {
            if (altLayout) {
                graphics.setClip(62 - 20, 76, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 62, -2, 20);
                graphics.setClip(62 - 20, 104, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 76, 26, 20);
                graphics.setClip(62 - 20, 132, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 90, 54, 20);
            } else {
                graphics.setClip(62 - 20, 76, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 62, -15, 20);
                graphics.setClip(62 - 20, 104, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 76, 13, 20);
                graphics.setClip(62 - 20, 132, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 90, 41, 20);
            }
        } else if (currentTab == 3) {
            graphics.setClip(62 - 20, 76, 13, 13);
            graphics.drawImage(this.iconSheet, 58 - 62, -2, 20);
            graphics.setClip(62 - 20, 104, 13, 13);
            graphics.drawImage(this.iconSheet, 58 - 76, 26, 20);
            graphics.setClip(62 - 20, 132, 13, 13);
            graphics.drawImage(this.iconSheet, 58 - 90, 54, 20);
        }
        int rowTop = 68;
        // This condition chooses between the equipment list (equipList, detailIndex) and the
        // shop's slot lines (activeShop, selectedIndex). The same test at the bottom picks which
        // item is described, so the two must stay in step.
        if (this.animating || this.actionActive) {
            int cx = 62;
            graphics.setClip(62, 68, 8, 16);
            graphics.drawImage(image, 62 - 110, 68 - 74, 20);
            cx += 8;
            int j = 0;
            while (j < 2) {
                graphics.setClip(cx, 68, 16, 16);
                graphics.drawImage(image, cx - 117, 68 - 74, 20);
                cx += 16;
                ++j;
            }
            graphics.setClip(62 + 40, 68, 6, 16);
            graphics.drawImage(image, -30, 68 - 74, 20);
            graphics.setClip(75, 70, 23, 11);
            // The icon sheet holds 11-pixel rows, so the sheet row shown is 11 * (selectedIndex -
            // 1). For example, selectedIndex 3 puts sheet y 22 inside the 11-pixel clip at y 70.
            // selectedIndex 0 would shift to the row above the sheet's top.
            graphics.drawImage(this.iconSheet, 94 - 42, 70 - 11 * (selectedIndex - 1), 20);
            int k = 0;
            while (k < 5) {
                int cx2 = 62 + 45;
                // The right-hand cell sits 3 pixels above the nominal row, and rows advance by 23,
                // so the net step is 20. Cells land at y 65, 85, ... 145, lining up with the text
                // rows that start at 67 and step by 20.
                rowTop -= 3;
                graphics.setClip(cx2, rowTop, 16, 21);
                graphics.drawImage(image, cx2 - 112, rowTop - 22, 20);
                cx2 += 16;
                int w = 0;
                while (w < 4) {
                    graphics.setClip(cx2, rowTop, 16, 21);
                    graphics.drawImage(image, cx2 - 128, rowTop - 22, 20);
                    cx2 += 16;
                    ++w;
                }
                graphics.setClip(cx2, rowTop, 16, 21);
                graphics.drawImage(image, cx2 - 144, rowTop - 22, 20);
                rowTop += 23;
                ++k;
            }
            // Keep the selected entry inside a five-row visible window.
            int first = 0;
            int last = 0;
            // With more than five entries the window is centred on detailIndex and clamped at both
            // ends. For example, with 8 entries, index 1 shows 0..4, index 4 shows 2..6 and index
            // 6 or 7 shows 3..7. The last bound is exclusive.
            if (this.equipList.size() > 5) {
                if (detailIndex <= 2) {
                    first = 0;
                    last = 5;
                } else if (detailIndex > 2 && detailIndex < this.equipList.size() - 2) {
                    first = detailIndex - 2;
                    last = detailIndex + 3;
                } else if (detailIndex >= this.equipList.size() - 2) {
                    first = this.equipList.size() - 5;
                    last = this.equipList.size();
                }
            } else {
                first = 0;
                last = this.equipList.size();
            }
            int textY = 67;
            int idx = first;
            while (idx < last) {
                Item item = (Item)this.equipList.elementAt(idx);
                graphics.setClip(114 - 5, textY, 200, 21);
                graphics.drawString(item.getName(), 114 - 5, textY, 20);
                int c = item.getCount();
                if (c != 0) {
                    // The count badge starts 1 pixel past the end of the name. The badge image
                    // comes from x 82 of statIcon, and the digits start 8 pixels further right.
                    graphics.setClip(114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, 8, 8);
                    graphics.drawImage(this.statIcon, 114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1 - 82, textY + 8, 20);
                    drawDigitString(graphics, this.statIcon, c, 114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1 + 8, textY + 8, widths, 8, offsets, 0, 0);
                }
                textY += 20;
                ++idx;
            }
        } else {
            int lineIndex = 0;
            while (lineIndex < 5) {
                int cx = 62;
                graphics.setClip(62, rowTop, 8, 16);
                graphics.drawImage(image, 62 - 110, rowTop - 74, 20);
                cx += 8;
                for (int seg = 0; seg < 2; ++seg) {
                    graphics.setClip(cx, rowTop, 16, 16);
                    graphics.drawImage(image, cx - 117, rowTop - 74, 20);
                    cx += 16;
                }
                graphics.setClip(cx, rowTop, 6, 16);
                graphics.drawImage(image, cx - 132, rowTop - 74, 20);
                graphics.setClip(75, rowTop + 2, 23, 11);
                graphics.drawImage(this.iconSheet, 94 - 42, rowTop + 2 - lineIndex * 11, 20);
                cx += 5;
                int nameX = cx + 2;
                // The left strip is drawn at rowTop, and the right cell 3 pixels higher. With the
                // += 23 below, lines step by 20: strips at 68, 88, ..., and names at rowTop + 2,
                // which is 67, 87, ....
                rowTop -= 3;
                graphics.setClip(cx, rowTop, 16, 21);
                graphics.drawImage(image, cx - 112, rowTop - 22, 20);
                cx += 16;
                int j = 0;
                while (j < 4) {
                    graphics.setClip(cx, rowTop, 16, 21);
                    graphics.drawImage(image, cx - 128, rowTop - 22, 20);
                    cx += 16;
                    ++j;
                }
                graphics.setClip(cx, rowTop, 16, 21);
                graphics.drawImage(image, cx - 144, rowTop - 22, 20);
                int invIdx = 0;
                // Every shop item is scanned for every line. An item appears on line lineIndex
                // only when its slot is lineIndex + 1, so only slots 1..5 are ever drawn. Two
                // items with the same slot draw over each other.
                while (invIdx < this.activeShop.getItems().size()) {
                    Item invItem = (Item)this.activeShop.getItems().elementAt(invIdx);
                    if (invItem.getSlot() == lineIndex + 1) {
                        // The clip is widened to the whole screen so the name is not cut to the
                        // 16-pixel cell left by the frame drawing. The height of 320 is fixed here
                        // and at the end of both methods.
                        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        graphics.drawString(invItem.getName(), nameX, rowTop + 2, 20);
                        int c = invItem.getCount();
                        if (c != 0) {
                            graphics.setClip(nameX + graphics.getFont().stringWidth(invItem.getName()) + 1, rowTop + 8, 8, 8);
                            graphics.drawImage(this.statIcon, nameX + graphics.getFont().stringWidth(invItem.getName()) + 1 - 82, rowTop + 8, 20);
                            drawDigitString(graphics, this.statIcon, c, nameX + graphics.getFont().stringWidth(invItem.getName()) + 1 + 8, rowTop + 8, widths, 8, offsets, 0, 0);
                        }
                    }
                    ++invIdx;
                }
                rowTop += 23;
                ++lineIndex;
            }
        }
        // The bottom frame is built from 18-pixel corners and seven 16-pixel middles, so it is 148
        // wide (x 45..193). It is 18 + 16 + 16 + 18 = 68 tall (y 175..243). The text clip 47, 180,
        // 145, 61 lies inside it.
        int slotX = 45;
        int slotY = 175;
        graphics.setClip(slotX, slotY, 18, 18);
        graphics.drawImage(image, slotX - 32, slotY - 64, 20);
        slotX += 18;
        int s = 0;
        while (s < 7) {
            graphics.setClip(slotX, slotY, 16, 18);
            graphics.drawImage(image, slotX - 35, slotY - 64, 20);
            slotX += 16;
            ++s;
        }
        graphics.setClip(slotX, slotY, 18, 18);
        graphics.drawImage(image, slotX - 35, slotY - 64, 20);
        slotY += 18;
        int s2 = 0;
        while (s2 < 2) {
            int cellX = 45;
            graphics.setClip(cellX, slotY, 18, 16);
            graphics.drawImage(image, cellX - 32, slotY - 80, 20);
            cellX += 18;
            int c = 0;
            while (c < 7) {
                graphics.setClip(cellX, slotY, 16, 16);
                graphics.drawImage(image, cellX - 35, slotY - 80, 20);
                cellX += 16;
                ++c;
            }
            graphics.setClip(cellX, slotY, 18, 16);
            graphics.drawImage(image, cellX - 35, slotY - 80, 20);
            slotY += 16;
            ++s2;
        }
        int lastX = 45;
        graphics.setClip(lastX, slotY, 18, 18);
        graphics.drawImage(image, lastX - 32, slotY - 90, 20);
        lastX += 18;
        int l = 0;
        while (l < 7) {
            graphics.setClip(lastX, slotY, 16, 18);
            graphics.drawImage(image, lastX - 35, slotY - 90, 20);
            lastX += 16;
            ++l;
        }
        graphics.setClip(lastX, slotY, 18, 18);
        graphics.drawImage(image, lastX - 35, slotY - 90, 20);
        if (this.animating || this.actionActive) {
            Item item;
            // elementAt requires 0 <= detailIndex < size. The size check only rules out the empty
            // list, so detailIndex must be kept inside the list by whoever changes it.
            if (this.equipList.size() != 0 && (item = (Item)this.equipList.elementAt(detailIndex)) != null) {
                graphics.setClip(47, 180, 145, 61);
                int c = item.getCount();
                int hp = item.getHpBonus();
                int mp = item.getMpBonus();
                int atk = item.getAttackBonus();
                int def = item.getDefenseBonus();
                int agi = item.getAgilityBonus();
                int cri = item.getCritBonus();
                int dod = item.getDodgeBonus();
                int j = 0;
                // getCount() is used as the number of sub-items, so getSubItems() must hold at
                // least that many entries or elementAt throws. Each sub-item's bonuses add onto
                // the item's own. For example, base attack 5 plus sub-items with 2 and 3 shows
                // +10.
                while (j < c) {
                    Item sub = (Item)item.getSubItems().elementAt(j);
                    hp += sub.getHpBonus();
                    mp += sub.getMpBonus();
                    atk += sub.getAttackBonus();
                    def += sub.getDefenseBonus();
                    agi += sub.getAgilityBonus();
                    cri += sub.getCritBonus();
                    dod += sub.getDodgeBonus();
                    ++j;
                }
                StringBuffer sb = new StringBuffer(item.getBaseName());
                // Only non-zero totals are appended. The last two carry a "%" suffix.
                if (hp != 0) {
                    sb.append(" HP+").append(hp);
                }
                if (mp != 0) {
                    sb.append(" MP+").append(mp);
                }
                if (atk != 0) {
                    sb.append(" \u653b\u51fb+").append(atk);
                }
                if (def != 0) {
                    sb.append(" \u9632\u5fa1+").append(def);
                }
                if (agi != 0) {
                    sb.append(" \u654f\u6377+").append(agi);
                }
                if (cri != 0) {
                    sb.append(" \u66b4\u51fb+").append(cri).append("%");
                }
                if (dod != 0) {
                    sb.append(" \u95ea\u907f+").append(dod).append("%");
                }
                // Restriction values 1..3 append a name after the prefix. Any other non-zero value
                // appends only the prefix. The level requirement follows in both branches.
                if (item.getRestriction() != 0) {
                    sb.append(" \u9650");
                    if (item.getRestriction() == 1) {
                        sb.append("\u90d1\u5b87");
                    } else if (item.getRestriction() == 2) {
                        sb.append("\u6770\u514b");
                    } else if (item.getRestriction() == 3) {
                        sb.append("\u60e0\u5b50");
                    }
                    sb.append(item.getLevelReq());
                    sb.append("\u7ea7\u4f7f\u7528");
                } else {
                    sb.append(item.getLevelReq());
                    sb.append("\u7ea7\u4f7f\u7528");
                }
                TextRenderer.drawWrapped(graphics, sb.toString(), 47, 225, 145, 0, 0, 8, 8);
            }
        } else {
            Item item;
            if (this.activeShop.getItems().size() != 0 && (item = this.activeShop.getItem(selectedIndex)) != null) {
                graphics.setClip(47, 180, 145, 61);
                int c = item.getCount();
                int hp = item.getHpBonus();
                int mp = item.getMpBonus();
                int atk = item.getAttackBonus();
                int def = item.getDefenseBonus();
                int agi = item.getAgilityBonus();
                int cri = item.getCritBonus();
                int dod = item.getDodgeBonus();
                int k = 0;
                while (k < c) {
                    Item sub = (Item)item.getSubItems().elementAt(k);
                    hp += sub.getHpBonus();
                    mp += sub.getMpBonus();
                    atk += sub.getAttackBonus();
                    def += sub.getDefenseBonus();
                    agi += sub.getAgilityBonus();
                    cri += sub.getCritBonus();
                    dod += sub.getDodgeBonus();
                    ++k;
                }
                StringBuffer sb = new StringBuffer(item.getBaseName());
                if (hp != 0) {
                    sb.append(" HP+").append(hp);
                }
                if (mp != 0) {
                    sb.append(" MP+").append(mp);
                }
                if (atk != 0) {
                    sb.append(" \u653b\u51fb+").append(atk);
                }
                if (def != 0) {
                    sb.append(" \u9632\u5fa1+").append(def);
                }
                if (agi != 0) {
                    sb.append(" \u654f\u6377+").append(agi);
                }
                if (cri != 0) {
                    sb.append(" \u66b4\u51fb+").append(cri).append("%");
                }
                if (dod != 0) {
                    sb.append(" \u95ea\u907f+").append(dod).append("%");
                }
                if (item.getRestriction() != 0) {
                    sb.append(" \u9650");
                    if (item.getRestriction() == 1) {
                        sb.append("\u90d1\u5b87");
                    } else if (item.getRestriction() == 2) {
                        sb.append("\u6770\u514b");
                    } else if (item.getRestriction() == 3) {
                        sb.append("\u60e0\u5b50");
                    }
                    sb.append(item.getLevelReq());
                    sb.append("\u7ea7\u4f7f\u7528");
                } else {
                    sb.append(item.getLevelReq());
                    sb.append("\u7ea7\u4f7f\u7528");
                }
                TextRenderer.drawWrapped(graphics, sb.toString(), 47, 225, 145, 0, 0, 8, 8);
            }
        }
        // This is drawn after the list and detail panel so the confirmation box sits on top of
        // them. Anchor 17 is TOP | HCENTER. The second line goes one line height plus 2 pixels
        // below the first.
        if (this.actionActive) {
            int[] box = drawTopFrame(graphics, this.panelImage, 6, 2);
            graphics.drawString(((Item)this.equipList.elementAt(detailIndex)).getName(), GameConfig.screenWidth >> 1, box[1] + 7, 17);
            graphics.drawString("\u786e\u5b9a\u88c5\u5907\uff1f", GameConfig.screenWidth >> 1, box[1] + 7 + TextRenderer.lineHeight() + 2, 17);
        }
        // The clip is reset so later drawing in the same frame is not limited to the last cell
        // clipped above.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    private void drawItemMenu2(Graphics graphics, Image image, int x, int y) {
        int cursorX = 36;
        cursorX -= 10;
        int rowY = 58;
        // The left panel spans x 26..114, made of a 12-pixel end, four 16-pixel middles and a
        // 12-pixel end. The right end is drawn at 26 + 12 + 64 = 102.
        graphics.setClip(36 - 10, 58, 12, 16);
        graphics.drawImage(image, 62 - 90, 58 - 64, 20);
        cursorX += 12;
        int i = 0;
        while (i < 4) {
            graphics.setClip(cursorX, 58, 16, 16);
            graphics.drawImage(image, cursorX - 66, 58 - 64, 20);
            cursorX += 16;
            ++i;
        }
        graphics.setClip(102, 58, 12, 16);
        graphics.drawImage(image, 20, 58 - 64, 20);
        int j = 0;
        // Four 16-pixel body rows follow the header at 58, at y 74, 90, 106 and 122. The 21-pixel
        // footer reuses the final rowY of 122.
        while (j < 4) {
            int colX = 26;
            rowY += 16;
            graphics.setClip(36 - 10, rowY, 12, 16);
            graphics.drawImage(image, -28, rowY - 80, 20);
            colX += 12;
            int k = 0;
            while (k < 4) {
                graphics.setClip(colX, rowY, 16, 16);
                graphics.drawImage(image, colX - 66, rowY - 80, 20);
                colX += 16;
                ++k;
            }
            graphics.setClip(colX, rowY, 12, 16);
            graphics.drawImage(image, colX - 82, rowY - 80, 20);
            ++j;
        }
        int rowX = 26;
        graphics.setClip(26, rowY, 12, 21);
        graphics.drawImage(image, -28, rowY - 96, 20);
        rowX += 12;
        int l = 0;
        while (l < 4) {
            graphics.setClip(rowX, rowY, 16, 21);
            graphics.drawImage(image, rowX - 66, rowY - 96, 20);
            rowX += 16;
            ++l;
        }
        graphics.setClip(102, rowY, 12, 21);
        graphics.drawImage(image, 20, rowY - 96, 20);
        int portraitX = 31;
        // The tiles start 23 pixels below the footer's top. Tile x goes 31, 58, 85 (27 apart), and
        // the icons sit 5 pixels in at 36, 63 and 90.
        rowY += 23;
        int m = 0;
        while (m < 3) {
            graphics.setClip(portraitX, rowY, 25, 25);
            graphics.drawImage(image, portraitX - 83, rowY - 35, 20);
            graphics.setClip(portraitX, rowY, 25, 25);
            graphics.drawImage(image, portraitX - 83, rowY - 35, 20);
            graphics.setClip(portraitX, rowY, 25, 25);
            graphics.drawImage(image, portraitX - 83, rowY - 35, 20);
            portraitX += 27;
            ++m;
        }
        if (currentTab == 1) {
            graphics.setClip(36, rowY + 6, 13, 13);
            graphics.drawImage(this.iconSheet, 58 - 68, rowY - 59, 20);
            graphics.setClip(90, rowY + 6, 13, 13);
            graphics.drawImage(this.iconSheet, 118 - 88, rowY - 59, 20);
        } else if (currentTab == 2) {
            if (altLayout) {
                graphics.setClip(36, rowY + 6, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 68, rowY - 72, 20);
                graphics.setClip(63, rowY + 6, 13, 13);
                graphics.drawImage(this.iconSheet, 61 - 58, rowY - 72, 20);
                graphics.setClip(90, rowY + 6, 13, 13);
                graphics.drawImage(this.iconSheet, 16, rowY - 72, 20);
            } else {
                graphics.setClip(36, rowY + 6, 13, 13);
                graphics.drawImage(this.iconSheet, 58 - 68, rowY - 85, 20);
                graphics.setClip(63, rowY + 6, 13, 13);
                graphics.drawImage(this.iconSheet, 61 - 58, rowY - 85, 20);
                graphics.setClip(90, rowY + 6, 13, 13);
                graphics.drawImage(this.iconSheet, 16, rowY - 85, 20);
            }
        } else if (currentTab == 3) {
            graphics.setClip(36, rowY + 6, 13, 13);
            graphics.drawImage(this.iconSheet, 58 - 68, rowY - 72, 20);
            graphics.setClip(63, rowY + 6, 13, 13);
            graphics.drawImage(this.iconSheet, 61 - 58, rowY - 72, 20);
            graphics.setClip(90, rowY + 6, 13, 13);
            graphics.drawImage(this.iconSheet, 16, rowY - 72, 20);
        }
        int listY = 58;
        int n = 0;
        while (n < 5) {
            int cx = 112;
            graphics.setClip(cx, listY, 16, 21);
            graphics.drawImage(image, cx - 112, listY - 22, 20);
            cx += 16;
            int o = 0;
            while (o < 4) {
                graphics.setClip(cx, listY, 16, 21);
                graphics.drawImage(image, cx - 128, listY - 22, 20);
                cx += 16;
                ++o;
            }
            graphics.setClip(cx, listY, 16, 21);
            graphics.drawImage(image, cx - 144, listY - 22, 20);
            listY += 23;
            ++n;
        }
        int nameY = 60;
        int p = 0;
        // Names start 2 pixels below each 23-pixel list cell (cells at 58, names at 60). More than
        // five options draw past the fifth cell.
        int size = this.activeShop.options.size();
        while (p < size) {
            Option option = (Option)this.activeShop.options.elementAt(p);
            graphics.setClip(114, nameY, 100, 21);
            graphics.drawString(option.getName(), 114, nameY, 20);
            nameY += 23;
            ++p;
        }
        if (currentTab == 1) {
            graphics.setClip(33, 60, 76, 81);
            graphics.drawImage(this.portraitImage, 33 - 14, 60, 20);
        } else if (currentTab == 2) {
            if (altLayout) {
                graphics.setClip(33, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 33 - 12, 60 - 240, 20);
            } else {
                graphics.setClip(33, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 33 - 10, 60 - 128, 20);
            }
        } else if (currentTab == 3) {
            graphics.setClip(33, 60, 76, 81);
            graphics.drawImage(this.portraitImage, 33 - 12, 60 - 240, 20);
        }
        int slotX = 45;
        int slotY = 175;
        graphics.setClip(slotX, slotY, 18, 18);
        graphics.drawImage(image, slotX - 32, slotY - 64, 20);
        slotX += 18;
        int s = 0;
        while (s < 7) {
            graphics.setClip(slotX, slotY, 16, 18);
            graphics.drawImage(image, slotX - 35, slotY - 64, 20);
            slotX += 16;
            ++s;
        }
        graphics.setClip(slotX, slotY, 18, 18);
        graphics.drawImage(image, slotX - 35, slotY - 64, 20);
        slotY += 18;
        int q = 0;
        while (q < 2) {
            int cellX = 45;
            graphics.setClip(cellX, slotY, 18, 16);
            graphics.drawImage(image, cellX - 32, slotY - 80, 20);
            cellX += 18;
            int c = 0;
            while (c < 7) {
                graphics.setClip(cellX, slotY, 16, 16);
                graphics.drawImage(image, cellX - 35, slotY - 80, 20);
                cellX += 16;
                ++c;
            }
            graphics.setClip(cellX, slotY, 18, 16);
            graphics.drawImage(image, cellX - 35, slotY - 80, 20);
            slotY += 16;
            ++q;
        }
        int lastX = 45;
        graphics.setClip(lastX, slotY, 18, 18);
        graphics.drawImage(image, lastX - 32, slotY - 90, 20);
        lastX += 18;
        int r = 0;
        while (r < 7) {
            graphics.setClip(lastX, slotY, 16, 18);
            graphics.drawImage(image, lastX - 35, slotY - 90, 20);
            lastX += 16;
            ++r;
        }
        graphics.setClip(lastX, slotY, 18, 18);
        graphics.drawImage(image, lastX - 35, slotY - 90, 20);
        // The description is shown only when active2 is false. selectedIndex must be a valid index
        // into options, because only emptiness is checked.
        if (!this.active2 && this.activeShop.options.size() != 0) {
            Option option = (Option)this.activeShop.options.elementAt(selectedIndex);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrapped(graphics, option.getDescription(), 47, 225, 145, 0, 0, 8, 5);
        }
        // This restores the full-screen clip for any drawing that follows.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

}
