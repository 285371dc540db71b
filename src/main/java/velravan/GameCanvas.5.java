package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private Graphics bufferGraphics;
   private static boolean sceneFlag = false;
   private static boolean menuFlag;
   private static boolean eventFlag = false;
   private static boolean redrawFlag = true;
   private static boolean inputFlag = false;
   private static byte sceneState;
   private int frameCounter;
   private boolean busy = false;
   private boolean categoryFocused = true;
   private boolean dialogOpen = false;
   private boolean actionMenuOpen = false;
   private boolean enhanceMode = false;
   private boolean enhanceConfirmOpen = false;
   /**
    * Selects which list the bag shows: 1 is medicine, 2 is equipment, 3 is materials. No other
    * value draws a list or a menu.
    */
   private static byte category = 1;
   /**
    * A single cursor shared by the medicine, equipment and material lists. It must be below the
    * size of the list being shown, because the detail box reads elementAt(itemIndex) after
    * checking only that the list is non-empty.
    */
   private static int itemIndex = 0;
   private static int menuIndex = 0;
   private static int enhanceIndex = 0;
   private static byte equipMenuRows = 1;
   private static boolean thirdOptionHidden = true;
   private static boolean fourthOptionHidden = true;
   static boolean initialized = false;
   public static int stepSize = 4;
   private Image frameImage;
   private Image labelImage;
   private Image digitImage;
   public static Character player;
   public static int money;
   public static Sprite[] sprites;
   private Vector medicineItems;
   public static Vector equipmentItems = new Vector();
   private Vector materialItems;
   private Vector enhanceItems;

   /**
    * Draws the bag screen: the category tabs, a five-row list window, the detail box and any open
    * popup. Every piece is cut from a sprite sheet by clipping to the cell and drawing the sheet
    * at (cellX - sheetX, cellY - sheetY). The x and y arguments are not read.
    */
   private void drawBag(Graphics graphics, Image image, int x, int y) {
      int startX = 0;
      int tabY = 63 + 7;
      // width of each digit glyph and its horizontal offset in the digit strip
      int[] digitWidths = new int[]{7, 6, 7, 8, 8, 8, 8, 8, 8, 8};
      // Each offset is the sum of the widths before it in digitWidths, so offset[3] = 7 + 6 + 7 =
      // 20. If a width changes, every later offset must change with it.
      int[] offsetTable = new int[10];
      offsetTable[1] = 7;
      offsetTable[2] = 13;
      offsetTable[3] = 20;
      offsetTable[4] = 28;
      offsetTable[5] = 36;
      offsetTable[6] = 44;
      offsetTable[7] = 52;
      offsetTable[8] = 60;
      offsetTable[9] = 68;
      int[] digitOffsets = offsetTable;
      if (!enhanceMode) {
         // Three tabs stacked 31 px apart, at y 70, 101 and 132. Each is 16 + 6 + 6 + 18 = 46 px
         // wide, starting at x 36.
         for(int tab = 0; tab < 3; ++tab) {
            int tabX = 36;
            graphics.setClip(36, tabY, 16, 26);
            // With the clip at x 36 and the sheet drawn at -84, the left tab cap comes from sheet
            // column 120. It comes from sheet row 45, because the image y is tabY - 45.
            graphics.drawImage(image, -84, tabY - 45, 20);
            tabX += 16;

            for(int col = 0; col < 2; ++col) {
               graphics.setClip(tabX, tabY, 6, 26);
               graphics.drawImage(image, tabX - 128, tabY - 45, 20);
               tabX += 6;
            }

            graphics.setClip(tabX, tabY, 18, 26);
            graphics.drawImage(image, tabX - 138, tabY - 45, 20);
            if (tab == 0) {
               graphics.setClip(42, tabY + 3, 200, 21);
               graphics.drawString("药品", 42, tabY + 3, 20);
            } else if (tab == 1) {
               graphics.setClip(42, tabY + 3, 200, 21);
               graphics.drawString("装备", 42, tabY + 3, 20);
            } else if (tab == 2) {
               graphics.setClip(42, tabY + 3, 200, 21);
               graphics.drawString("材料", 42, tabY + 3, 20);
            }

            tabY += 31;
         }
      } else {
         // Enhance mode draws a single tab in the first tab slot. Its fixed clip x of 64 equals 36
         // + 16 + 6 + 6, the spot where the loop's right cap would land.
         int tabX = 36;
         graphics.setClip(36, 70, 16, 26);
         graphics.drawImage(image, -84, 25, 20);
         tabX += 16;

         for(int col = 0; col < 2; ++col) {
            graphics.setClip(tabX, 70, 6, 26);
            graphics.drawImage(image, tabX - 128, 25, 20);
            tabX += 6;
         }

         graphics.setClip(64, 70, 18, 26);
         graphics.drawImage(image, -74, 25, 20);
         graphics.setClip(42, 73, 200, 21);
         graphics.drawString("强化", 42, 73, 20);
      }

      int rowY = 64;

      // Five list rows, each 16 + 5*16 + 16 = 112 px wide, from x 84. The rows step 20 px but clip
      // 21 px, so neighbouring rows overlap by one pixel.
      for(int row = 0; row < 5; ++row) {
         int rowX = 84;
         graphics.setClip(84, rowY, 16, 21);
         graphics.drawImage(image, -28, rowY - 22, 20);
         rowX += 16;

         for(int col = 0; col < 5; ++col) {
            graphics.setClip(rowX, rowY, 16, 21);
            graphics.drawImage(image, rowX - 128, rowY - 22, 20);
            rowX += 16;
         }

         graphics.setClip(rowX, rowY, 16, 21);
         graphics.drawImage(image, rowX - 144, rowY - 22, 20);
         rowY += 20;
      }

      // Detail box frame: an 18 px top edge at y 175, two 16 px middle rows and an 18 px bottom
      // edge, 68 px tall in all. It is 18 + 7*16 + 18 = 148 px wide.
      int boxX = 45;
      int boxY = 143 + 32;
      graphics.setClip(45, boxY, 18, 18);
      graphics.drawImage(image, 13, 111, 20);
      boxX += 18;

      for(int col = 0; col < 7; ++col) {
         graphics.setClip(boxX, boxY, 16, 18);
         graphics.drawImage(image, boxX - 35, 111, 20);
         boxX += 16;
      }

      graphics.setClip(boxX, boxY, 18, 18);
      graphics.drawImage(image, boxX - 35, 111, 20);
      boxY += 18;

      for(int row = 0; row < 2; ++row) {
         int middleX = 45;
         graphics.setClip(45, boxY, 18, 16);
         graphics.drawImage(image, 13, boxY - 80, 20);
         middleX += 18;

         for(int col = 0; col < 7; ++col) {
            graphics.setClip(middleX, boxY, 16, 16);
            graphics.drawImage(image, middleX - 35, boxY - 80, 20);
            middleX += 16;
         }

         graphics.setClip(middleX, boxY, 18, 16);
         graphics.drawImage(image, middleX - 35, boxY - 80, 20);
         boxY += 16;
      }

      int bottomX = 45;
      graphics.setClip(45, boxY, 18, 18);
      graphics.drawImage(image, 13, boxY - 90, 20);
      bottomX += 18;

      for(int col = 0; col < 7; ++col) {
         graphics.setClip(bottomX, boxY, 16, 18);
         graphics.drawImage(image, bottomX - 35, boxY - 90, 20);
         bottomX += 16;
      }

      graphics.setClip(bottomX, boxY, 18, 18);
      graphics.drawImage(image, bottomX - 35, boxY - 90, 20);
      int textY = 66;
      int first = 0;
      int last = 0;
      Item item;
      if (category == 1) {
         // show at most five rows, keeping the selection near the middle
         if (medicineItems.size() > 5) {
            if (itemIndex <= 2) {
               first = 0;
               last = 5;
            } else if (itemIndex > 2 && itemIndex < medicineItems.size() - 2) {
               first = itemIndex - 2;
               last = itemIndex + 3;
            } else if (itemIndex >= medicineItems.size() - 2) {
               first = medicineItems.size() - 5;
               last = medicineItems.size();
            }
         } else {
            first = 0;
            last = medicineItems.size();
         }

         for(int index = first; index < last; ++index) {
            item = (Item)medicineItems.elementAt(index);
            graphics.setClip(85, textY, 200, 21);
            graphics.drawString(item.getName(), 85, textY, 20);
            // The quantity is drawn in the digit strip one pixel after the name's pixel width, 8
            // px lower so it sits near the text baseline.
            drawNumber(graphics, digitImage, item.getQuantity(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
            textY += 20;
         }

         if (!categoryFocused && medicineItems.size() != 0) {
            item = (Item)medicineItems.elementAt(itemIndex);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrappedText(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
         }
      } else if (category == 2) {
         if (!enhanceMode) {
            if (equipmentItems.size() > 5) {
               if (itemIndex <= 2) {
                  first = 0;
                  last = 5;
               } else if (itemIndex > 2 && itemIndex < equipmentItems.size() - 2) {
                  first = itemIndex - 2;
                  last = itemIndex + 3;
               } else if (itemIndex >= equipmentItems.size() - 2) {
                  first = equipmentItems.size() - 5;
                  last = equipmentItems.size();
               }
            } else {
               first = 0;
               last = equipmentItems.size();
            }

            for(int index = first; index < last; ++index) {
               item = (Item)equipmentItems.elementAt(index);
               graphics.setClip(85, textY, 200, 21);
               graphics.drawString(item.getName(), 85, textY, 20);
               int gems;
               // Only equipment with gems shows a count. An 8x8 glyph is cut from the digit strip
               // just after the name, and the count is shifted 8 px right to clear it.
               if ((gems = item.getGemCount()) != 0) {
                  graphics.setClip(85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, 8, 8);
                  graphics.drawImage(digitImage, 85 + graphics.getFont().stringWidth(item.getName()) + 1 - 82, textY + 8, 20);
                  drawNumber(graphics, digitImage, gems, 85 + graphics.getFont().stringWidth(item.getName()) + 1 + 8, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
               }

               textY += 20;
            }

            if (!categoryFocused && equipmentItems.size() != 0) {
               item = (Item)equipmentItems.elementAt(itemIndex);
               graphics.setClip(47, 180, 145, 61);
               int gemCount = item.getGemCount();
               int hp = item.getHp();
               int mp = item.getMp();
               int attack = item.getAttack();
               int defense = item.getDefense();
               int agility = item.getAgility();
               int critical = item.getCritical();
               int dodge = item.getDodge();

               // add the bonuses of the gems set into the equipment
               for(int gemIndex = 0; gemIndex < gemCount; ++gemIndex) {
                  Item gem = (Item)item.getGems().elementAt(gemIndex);
                  hp += gem.getHp();
                  mp += gem.getMp();
                  attack += gem.getAttack();
                  defense += gem.getDefense();
                  agility += gem.getAgility();
                  critical += gem.getCritical();
                  dodge += gem.getDodge();
               }

               StringBuffer buffer = new StringBuffer(item.getDescription());
               if (hp != 0) {
                  buffer.append(" HP+").append(hp);
               }

               if (mp != 0) {
                  buffer.append(" MP+").append(mp);
               }

               if (attack != 0) {
                  buffer.append(" 攻击+").append(attack);
               }

               if (defense != 0) {
                  buffer.append(" 防御+").append(defense);
               }

               if (agility != 0) {
                  buffer.append(" 敏捷+").append(agility);
               }

               if (critical != 0) {
                  buffer.append(" 暴击+").append(critical).append("%");
               }

               if (dodge != 0) {
                  buffer.append(" 闪避+").append(dodge).append("%");
               }

               // Owner 0 means no restriction. Codes 1 to 3 add a character name after the
               // restriction marker. Any other non-zero code adds only the level.
               if (item.getOwner() != 0) {
                  buffer.append(" 限");
                  if (item.getOwner() == 1) {
                     buffer.append("郑宇");
                  } else if (item.getOwner() == 2) {
                     buffer.append("杰克");
                  } else if (item.getOwner() == 3) {
                     buffer.append("惠子");
                  }

                  buffer.append(item.getLevel());
                  buffer.append("级使用");
               } else {
                  buffer.append(item.getLevel());
                  buffer.append("级使用");
               }

               TextRenderer.drawWrappedText(graphics, buffer.toString(), 47, 225, 145, 0, 0, 8, 8);
            }
         } else {
            if (enhanceItems.size() > 5) {
               if (enhanceIndex <= 2) {
                  first = 0;
                  last = 5;
               } else if (enhanceIndex > 2 && enhanceIndex < enhanceItems.size() - 2) {
                  first = enhanceIndex - 2;
                  last = enhanceIndex + 3;
               } else if (enhanceIndex >= enhanceItems.size() - 2) {
                  first = enhanceItems.size() - 5;
                  last = enhanceItems.size();
               }
            } else {
               first = 0;
               last = enhanceItems.size();
            }

            for(int index = first; index < last; ++index) {
               item = (Item)enhanceItems.elementAt(index);
               graphics.setClip(85, textY, 200, 21);
               graphics.drawString(item.getName(), 85, textY, 20);
               drawNumber(graphics, digitImage, item.getQuantity(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
               textY += 20;
            }

            if (!categoryFocused && enhanceItems.size() != 0) {
               item = (Item)enhanceItems.elementAt(enhanceIndex);
               graphics.setClip(47, 180, 145, 61);
               TextRenderer.drawWrappedText(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
            }
         }
      } else if (category == 3) {
         if (materialItems.size() > 5) {
            if (itemIndex <= 2) {
               first = 0;
               last = 5;
            } else if (itemIndex > 2 && itemIndex < materialItems.size() - 2) {
               first = itemIndex - 2;
               last = itemIndex + 3;
            } else if (itemIndex >= materialItems.size() - 2) {
               first = materialItems.size() - 5;
               last = materialItems.size();
            }
         } else {
            first = 0;
            last = materialItems.size();
         }

         for(int index = first; index < last; ++index) {
            item = (Item)materialItems.elementAt(index);
            graphics.setClip(85, textY, 200, 21);
            graphics.drawString(item.getName(), 85, textY, 20);
            drawNumber(graphics, digitImage, item.getQuantity(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
            textY += 20;
         }

         if (!categoryFocused && materialItems.size() != 0) {
            item = (Item)materialItems.elementAt(itemIndex);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrappedText(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
         }
      }

      if (actionMenuOpen) {
         // Stays {0, 0} when category is outside 1..3. In that case rows is 0 and nothing is drawn
         // into the frame.
         int[] frame = new int[2];
         int rows = 0;
         if (category == 1) {
            frame = drawPopupFrame(bufferGraphics, frameImage, 100, 96, 3, 2);
            rows = 2;
         } else if (category == 2) {
            frame = drawPopupFrame(bufferGraphics, frameImage, 100, 80, 3, 4);
            rows = 3;
         } else if (category == 3) {
            frame = drawPopupFrame(bufferGraphics, frameImage, 100, 96, 3, 0);
            rows = 1;
         }

         // Option rows start 6 px inside the frame and are 27 px apart. Each row is a 16 px left
         // cap, one 16 px middle cell and a 16 px right cap.
         int rowTop = frame[1] + 6;

         for(int row = 0; row < rows; ++row) {
            int cellX = frame[0] + 16;
            graphics.setClip(cellX, rowTop, 16, 21);
            graphics.drawImage(image, cellX - 112, rowTop - 22, 20);
            cellX += 16;

            for(int col = 0; col <= 0; ++col) {
               graphics.setClip(cellX, rowTop, 16, 21);
               graphics.drawImage(image, cellX - 128, rowTop - 22, 20);
               cellX += 16;
            }

            graphics.setClip(cellX, rowTop, 16, 21);
            graphics.drawImage(image, cellX - 144, rowTop - 22, 20);
            rowTop += 27;
         }

         // Labels are 23x11 cuts from labelImage, placed 12 px down in each option row. Their
         // vertical order must match the option order used by the input handling.
         int labelX = frame[0] + 28;
         int labelY = frame[1] + 12;
         if (category == 1) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(labelImage, labelX - 23, labelY - 55, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(labelImage, labelX - 23, labelY - 66, 20);
         } else if (category == 2) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(labelImage, labelX - 87, labelY - 48, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(labelImage, labelX - 135, labelY - 13, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(labelImage, labelX - 23, labelY - 66, 20);
         } else if (category == 3) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(labelImage, labelX - 23, labelY - 66, 20);
         }
      } else if (!categoryFocused && !dialogOpen && !actionMenuOpen) {
         if (category == 1) {
            if (menuIndex == 0) {
               drawEquipMenu(bufferGraphics, frameImage, 100, 80);
            } else {
               drawItemMenu(bufferGraphics, frameImage, 100, 96);
            }
         } else if (category == 2) {
            if (menuIndex == 0) {
               drawEquipMenu(bufferGraphics, frameImage, 100, 80);
            } else if (menuIndex == 1) {
               ;
            } else if (menuIndex == 2) {
               drawItemMenu(bufferGraphics, frameImage, 100, 96);
            }
         } else if (category == 3) {
            drawItemMenu(bufferGraphics, frameImage, 100, 96);
         }
      }

      // The confirmation names the entry at itemIndex in the equipment list, so itemIndex must be
      // valid there while this dialog is open.
      if (enhanceConfirmOpen) {
         int[] dialog = drawDialogFrame(graphics, frameImage, 6, 2);
         // Anchor 17 is TOP | HCENTER, so both lines are centred on half the screen width. The
         // second line sits one line height plus 2 px below the first.
         graphics.drawString(((Item)equipmentItems.elementAt(itemIndex)).getName(), GameConfig.screenWidth >> 1, dialog[1] + 7, 17);
         graphics.drawString("确定强化？", GameConfig.screenWidth >> 1, dialog[1] + 7 + TextRenderer.getLineHeight() + 2, 17);
      }

      // The clip is reset to the full width and a height of 320, so drawing after this call is not
      // confined to the last cell clipped above.
      graphics.setClip(0, 0, GameConfig.screenWidth, 320);
   }

   /**
    * Draws the equipment option popup with equipMenuRows rows. The x and y arguments are not read;
    * the frame is always requested at 100, 80.
    */
   private void drawEquipMenu(Graphics graphics, Image image, int x, int y) {
      int[] frame;
      int rowTop = (frame = drawPopupFrame(graphics, image, 100, 80, 3, 4))[1] + 6;

      for(int row = 0; row < equipMenuRows; ++row) {
         int cellX = frame[0] + 16;
         graphics.setClip(cellX, rowTop, 16, 21);
         graphics.drawImage(image, cellX - 112, rowTop - 22, 20);
         cellX += 16;

         for(int col = 0; col <= 0; ++col) {
            graphics.setClip(cellX, rowTop, 16, 21);
            graphics.drawImage(image, cellX - 128, rowTop - 22, 20);
            cellX += 16;
         }

         graphics.setClip(cellX, rowTop, 16, 21);
         graphics.drawImage(image, cellX - 144, rowTop - 22, 20);
         rowTop += 27;
      }

      int labelX = frame[0] + 26;
      int labelY = frame[1] + 11;
      labelX -= 7;
      graphics.setClip(labelX, labelY, 13, 13);
      // The first label is cut from sheet column 46. The second is drawn 27 px to the right, and
      // its image offset of +13 moves its source to column 60, 14 px past the first.
      graphics.drawImage(labelImage, labelX - 46, labelY - 65, 20);
      graphics.setClip(labelX + 27, labelY, 13, 13);
      graphics.drawImage(labelImage, labelX - 46 + 27 - 14, labelY - 65, 20);
      // Each visible optional label goes one row (27 px) below the previous one. If the third is
      // hidden, the fourth takes the second row.
      if (!thirdOptionHidden) {
         labelY += 27;
         graphics.setClip(labelX, labelY, 40, 13);
         graphics.drawImage(labelImage, labelX - 46, labelY - 91, 20);
      }

      if (!fourthOptionHidden) {
         labelY += 27;
         graphics.setClip(labelX, labelY, 41, 13);
         graphics.drawImage(labelImage, labelX - 46, labelY - 78, 20);
      }

   }

   /**
    * Two-option popup used for medicine, materials and the last equipment entry. Its labels are
    * 11x11 cuts from labelImage at sheet (73, 0) and (73, 11).
    */
   private void drawItemMenu(Graphics graphics, Image image, int x, int y) {
      int[] frame;
      int rowTop = (frame = drawPopupFrame(graphics, image, 100, 96, 3, 2))[1] + 6;

      for(int row = 0; row < 2; ++row) {
         int cellX = frame[0] + 16;
         graphics.setClip(cellX, rowTop, 16, 21);
         graphics.drawImage(image, cellX - 112, rowTop - 22, 20);
         cellX += 16;

         for(int col = 0; col <= 0; ++col) {
            graphics.setClip(cellX, rowTop, 16, 21);
            graphics.drawImage(image, cellX - 128, rowTop - 22, 20);
            cellX += 16;
         }

         graphics.setClip(cellX, rowTop, 16, 21);
         graphics.drawImage(image, cellX - 144, rowTop - 22, 20);
         rowTop += 27;
      }

      int labelX = frame[0] + 32;
      int labelY = frame[1] + 12;
      graphics.setClip(labelX, labelY, 11, 11);
      graphics.drawImage(labelImage, labelX - 73, labelY, 20);
      labelY += 27;
      graphics.setClip(labelX, labelY, 11, 11);
      graphics.drawImage(labelImage, labelX - 73, labelY - 11, 20);
   }
}
