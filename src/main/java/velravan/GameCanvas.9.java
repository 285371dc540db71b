package velravan;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that runs the craft, save/load and sound menus and draws their boxes. Most menu
 * indices and mode flags are static, so they are shared by all instances.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Image backBuffer = null;
    private static boolean soundOn = false;
    private static boolean autoScroll = true;
    private static boolean actionPending2 = false;
    private static byte phase;
    private static boolean busy3 = false;
    private boolean running = true;
    private boolean active2 = true;
    private boolean hintShown = false;
    private boolean animating = false;
    private boolean actionActive = false;
    private static byte currentChapter = 1;
    private static byte currentTab = 1;
    private static int selectedIndex = 0;
    private static int detailIndex = 0;
    private static int enhanceIndex = 0;
    private static boolean busy2 = false;
    private static boolean dirty = true;
    private static boolean skipUnits = true;
    private static boolean skipAllies = true;
    static boolean active = false;

    private byte loadSpriteFlag = 0;
    public static int difficulty = 4;

    private Image iconSheet;
    private MessageBox dialog;
    private Character hero;
    public static Character ally;
    public static Character allyRole;
    private Sprite firstMenuItem;
    private Sprite detailCursor;
    public static int frameCount;
    public static Sprite[] sprites;
    private int bufferIndex = 0;
    private Vector itemList = new Vector();
    private String[] itemNames = null;
    private int[][] recipeRequirements = null;
    private int firstIndex;
    private int lastIndex;
    private boolean recordSaved;
    public static Vector eventQueue = new Vector();
    private Vector accessoryList;

    private void updateCraftMenu() {
      if (this.hintShown) {
        if (isFlagSet(1)) {
          TextRenderer.keyTimer = 0;
          // The cursor sprite moves only near either end of the list. In between only
          // selectedIndex changes, so the list scrolls under a still cursor. With 10 entries
          // (lastIndex - firstIndex + 1), going up from 5 to 4 leaves the cursor still, while
          // going from 8 to 7 moves it 20 px.
          if (selectedIndex <= 2) {
            selectedIndex--;
            firstMenuItem.moveBy(0, -20);
            // Undo the move at the top so the index and the cursor stay in step.
            if (selectedIndex < 0) {
              selectedIndex = 0;
              firstMenuItem.moveBy(0, 20);
            }
          } else if ((selectedIndex > 2) && (selectedIndex < lastIndex - firstIndex + 1 - 2)) {
            selectedIndex--;
          } else if (selectedIndex >= lastIndex - firstIndex + 1 - 2) {
            selectedIndex--;
            firstMenuItem.moveBy(0, -20);
          }
        }
        if (isFlagSet(2)) {
          TextRenderer.keyTimer = 0;
          // Down mirrors up but uses count - 3 as the threshold. With 10 entries, going from 7 to
          // 8 moves the cursor and going from 4 to 5 does not.
          if (selectedIndex < 2) {
            selectedIndex++;
            firstMenuItem.moveBy(0, 20);
          } else if ((selectedIndex >= 2) && (selectedIndex < lastIndex - firstIndex + 1 - 3)) {
            selectedIndex++;
          } else if (selectedIndex >= lastIndex - firstIndex + 1 - 3) {
            selectedIndex++;
            firstMenuItem.moveBy(0, 20);
            // Past the last entry the index is clamped to count - 1 and the 20 px move is undone.
            if (selectedIndex > lastIndex - firstIndex + 1 - 1) {
              selectedIndex = (lastIndex - firstIndex + 1 - 1);
              firstMenuItem.moveBy(0, -20);
            }
          }
        }
        if (isFlagSet(20480)) {
          this.hintShown = false;
          this.animating = true;

          this.firstMenuItem.setVisible(false);

          // Entry 0 is the product, the others are ingredient index/count pairs
          String[] useStrings = TextRenderer.splitText(itemNames[selectedIndex], 124);
          // Parsed only on this confirm. The check and craft states below index into it, and back
          // from the list sets it to null.
          recipeRequirements = new int[useStrings.length][2];

          for (int i = 0; i < useStrings.length; i++) {
            recipeRequirements[i] = TextRenderer.parseInts(TextRenderer.splitText(useStrings[i], 44));
          }
        }

        if (isFlagSet(8192)) {
          this.active2 = true;
          this.hintShown = false;
          this.firstMenuItem.setFrame(17);
          this.firstMenuItem.setPosition(65, 67);
          selectedIndex = 0;
          recipeRequirements = null;
          return;
        }

      } else if (this.animating) {
        if (this.dialog == null) {
          if (isFlagSet(20480)) {
            // i becomes 1 at the first ingredient whose available count is below the required
            // count. Later ingredients are not checked.
            int i = 0;
            for (int j = 1; j < recipeRequirements.length; j++) {
              Item item = (Item) itemList.elementAt(recipeRequirements[j][0]);
              int itemCount = 0;

              // Bag items are looked up first in eventQueue by id. A missing or zero-count entry
              // falls back to hero, then ally unless skipUnits, then allyRole unless skipAllies,
              // and only the first holder found is counted.
              if (item.getType() == Item.TYPE_BAG) {
                int k;
                for (k = 0; k < eventQueue.size(); k++) {
                  Item item1 = (Item) eventQueue.elementAt(k);
                  if (item1.getId() == item.getId()) {
                    itemCount = item1.getCount();
                    break;
                  }
                }

                if (itemCount == 0) {
                  Item item2 = this.hero.findItem(item.getKey());
                  if ((item2 == null) && (!skipUnits)) {
                    item2 = ally.findItem(item.getKey());
                  }
                  if ((item2 == null) && (!skipAllies)) {
                    item2 = allyRole.findItem(item.getKey());
                  }
                  // The key lookup must also match on id, otherwise the count stays 0.
                  if ((item2 != null) && (item2.getId() == item.getId())) {
                    itemCount = item2.getCount();
                  }
                }
              } else if (item.getType() == Item.TYPE_ACCESSORY) {
                for (int k = 0; k < this.accessoryList.size(); k++) {
                  Item item1 = (Item) this.accessoryList.elementAt(k);
                  if (item1.getId() == item.getId()) {
                    itemCount = item1.getCount();
                    break;
                  }
                }

              }

              if (itemCount < recipeRequirements[j][1]) {
                i = 1;
                break;
              }
            }

            if (i != 0) {
              this.dialog = new MessageBox(false, "材料不足!");
            } else {
              this.animating = false;
              this.actionActive = true;
              this.detailCursor.setFrame(13);
              this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 37, 165);
            }
          }

          if (isFlagSet(8192)) {
            this.hintShown = true;
            this.animating = false;
            this.firstMenuItem.setVisible(true);
            return;
          }
        } else if (isFlagSet(20480)) {
          this.dialog = null;
          return;
        }
      } else if (this.dialog == null) {
        // Left and right wrap detailIndex between 0 and 1, moving the cursor 40 px per step and 80
        // px back on a wrap.
        if (isFlagSet(4)) {
          detailIndex -= 1;
          this.detailCursor.moveBy(-40, 0);
          if (detailIndex < 0) {
            detailIndex = 1;
            this.detailCursor.moveBy(80, 0);
          }
        }

        if (isFlagSet(8)) {
          detailIndex += 1;
          this.detailCursor.moveBy(40, 0);
          if (detailIndex > 1) {
            detailIndex = 0;
            this.detailCursor.moveBy(-80, 0);
          }
        }

        if (isFlagSet(20480)) {
          // detailIndex 0 crafts. Any other value only closes the yes/no row below.
          if (detailIndex == 0) {
            for (int j = 1; j < recipeRequirements.length; j++) {
              Item item = (Item) itemList.elementAt(recipeRequirements[j][0]);
              int k = 0;

              Item item1 = null;
              int l;
              if (item.getType() == Item.TYPE_BAG) {
                // For a queue entry, k is count - required. Above 0 it is passed to reduceCount,
                // otherwise the entry is removed. k is then set to 1 to mark the ingredient as
                // taken from the queue.
                for (l = 0; l < eventQueue.size(); l++) {
                  item1 = (Item) eventQueue.elementAt(l);
                  if (item1.getId() == item.getId()) {
                    k = item1.getCount();
                    k -= recipeRequirements[j][1];
                    if (k > 0)
                      item1.reduceCount(k);
                    else {
                      eventQueue.removeElementAt(l);
                    }
                    k = 1;
                    break;
                  }
                }

                // Not in the queue: removeItem is called on the first of hero, ally (unless
                // skipUnits) or allyRole (unless skipAllies) that holds the key, without using the
                // required count.
                if (k == 0) {
                  item1 = this.hero.findItem(item.getKey());
                  if (item1 != null) {
                    this.hero.removeItem(item1);
                  }
                  if ((item1 == null) && (!skipUnits)) {
                    item1 = ally.findItem(item.getKey());
                    if (item1 != null) {
                      ally.removeItem(item1);
                    }
                  }
                  if ((item1 == null) && (!skipAllies)) {
                    item1 = allyRole.findItem(item.getKey());
                    if (item1 != null) {
                      allyRole.removeItem(item1);
                    }
                  }
                }
              } else if (item.getType() == Item.TYPE_ACCESSORY) {
                for (l = 0; l < this.accessoryList.size(); l++) {
                  item1 = (Item) this.accessoryList.elementAt(l);
                  if (item1.getId() == item.getId()) {
                    k = item1.getCount();
                    k -= recipeRequirements[j][1];
                    if (k > 0) {
                      item1.reduceCount(k);
                      break;
                    }
                    this.accessoryList.removeElementAt(l);
                    break;
                  }

                }

              }

            }

            // Entry 0 of recipeRequirements names the product. A clone of that itemList entry is
            // added, not the entry itself.
            Item item = (Item) itemList.elementAt(recipeRequirements[0][0]);
            addItem(Item.cloneItem(item));
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("获得");
            stringbuffer.append(item.getDisplayName());
            this.dialog = new MessageBox(true, stringbuffer.toString());
          }

          // Both answers return to the check state, where the next confirm closes the result
          // dialog.
          this.animating = true;
          this.actionActive = false;
          this.detailCursor.setVisible(false);
          detailIndex = 0;
        }
        if (isFlagSet(8192)) {
          this.animating = true;
          this.actionActive = false;
          this.detailCursor.setVisible(false);
          detailIndex = 0;
          return;
        }
      } else if (isFlagSet(20480)) {
        this.dialog = null;
        return;
      }
    }

    private void updateSaveMenu() {
        if (this.hintShown) {
            // The two slots are 84 px apart, and a wrap moves the cursor the full 168 px back.
            if (isFlagSet(1)) {
                selectedIndex -= 1;
                this.firstMenuItem.moveBy(0, -84);

                if (selectedIndex < 0) {
                    selectedIndex = 1;
                    this.firstMenuItem.moveBy(0, 168);
                }
            }
            if (isFlagSet(2)) {
                selectedIndex += 1;
                this.firstMenuItem.moveBy(0, 84);
                if (selectedIndex > 1) {
                    selectedIndex = 0;
                    this.firstMenuItem.moveBy(0, -168);
                }
            }
            if (isFlagSet(20480)) {
                // Store names are savePrefix plus "jilu1" or "jilu2". The same names are built
                // again for the save and load steps below.
                StringBuffer stringbuffer = new StringBuffer(GameConfig.savePrefix);
                String s;
                if (selectedIndex == 0) {
                    s = stringbuffer.append("jilu1").toString();
                } else {
                    s = stringbuffer.append("jilu2").toString();
                }
                busy2 = recordStoreExists(s);
                // When dirty, confirm on an empty slot does nothing and the cursor starts on
                // detailIndex 1 at y 163. Otherwise the cursor starts at y 136 and detailIndex
                // keeps its value.
                if (dirty) {
                    if (busy2) {
                        this.hintShown = false;
                        this.animating = true;
                        this.firstMenuItem.setFrame(this.firstMenuItem.getFrame() + 1);

                        this.detailCursor.setFrame(4);
                        this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                        detailIndex = 1;
                    }
                } else {
                    this.hintShown = false;
                    this.animating = true;
                    this.firstMenuItem.setFrame(this.firstMenuItem.getFrame() + 1);

                    this.detailCursor.setFrame(4);
                    this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                }
            }
            if (isFlagSet(8192)) {
                this.active2 = true;
                this.firstMenuItem.setFrame(17);
                this.firstMenuItem.setPosition(65, 123);
                selectedIndex = 0;
                return;
            }
        } else if (this.animating) {
            // Up and down between the two choices, 27 px apart, are offered only when not dirty
            // and the slot exists.
            if ((!dirty) && (busy2)) {
                if (isFlagSet(1)) {
                    detailIndex -= 1;
                    this.detailCursor.moveBy(0, -27);
                    if (detailIndex < 0) {
                        detailIndex = 1;
                        this.detailCursor.moveBy(0, 54);
                    }
                }

                if (isFlagSet(2)) {
                    detailIndex += 1;
                    this.detailCursor.moveBy(0, 27);
                    if (detailIndex > 1) {
                        detailIndex = 0;
                        this.detailCursor.moveBy(0, -54);
                    }
                }
            }
            // Confirm opens the yes/no row, whose answer is held in enhanceIndex.
            if (isFlagSet(20480)) {
                this.animating = false;
                this.detailCursor.setFrame(13);
                this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 37, 165);
            }
            if (isFlagSet(8192)) {
                this.hintShown = true;
                this.animating = false;
                this.firstMenuItem.setFrame(this.firstMenuItem.getFrame() - 1);

                this.detailCursor.setVisible(false);
                detailIndex = 0;
                return;
            }
        } else {
            StringBuffer stringbuffer;

            String s1;
            if (isFlagSet(20480)) {
                // detailIndex 0 writes the slot and 1 loads it. enhanceIndex 0 means yes, while 1
                // returns to the choice step with the same cursor placement that back uses.
                if (detailIndex == 0) {
                    if (enhanceIndex == 0) {
                        stringbuffer = new StringBuffer(GameConfig.savePrefix);
                        if (selectedIndex == 0)
                            s1 = stringbuffer.append("jilu1").toString();
                        else {
                            s1 = stringbuffer.append("jilu2").toString();
                        }

                        // openRecordStore with true creates the store if it is missing. An
                        // existing store has its records 1 and 2 overwritten, and a new one gets
                        // them added.
                        if ((busy2 = recordStoreExists(s1))) {
                            try {

                                 RecordStore recstore= RecordStore.openRecordStore(s1, true);
                                byte[] data1 = buildSaveHeader();
                                byte[] data2 = buildSaveData();
                                recstore.setRecord(1, data1, 0, data1.length);
                                recstore.setRecord(2, data2, 0, data2.length);

                                recstore.closeRecordStore();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                 RecordStore recstore= RecordStore.openRecordStore(s1, true);
                                byte[] data1 = buildSaveHeader();
                                byte[] data2 = buildSaveData();
                                // Record IDs in a new store start at 1, so adding the header first
                                // gives it ID 1 and the data ID 2. The overwrite branch above
                                // relies on that order, so swapping these two calls would swap
                                // what it overwrites.
                                recstore.addRecord(data1, 0, data1.length);
                                recstore.addRecord(data2, 0, data2.length);

                                 recstore.closeRecordStore();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Set even when the write threw, since both catch blocks only print the
                        // trace.
                        recordSaved = true;
                        this.hintShown = true;
                        this.animating = false;
                        this.firstMenuItem.setFrame(this.firstMenuItem.getFrame() - 1);

                        this.detailCursor.setVisible(false);
                        detailIndex = 0;
                        enhanceIndex = 0;
                    }else if (enhanceIndex == 1) {
                        this.animating = true;
                        this.detailCursor.setFrame(4);
                        if (dirty) {
                            this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                            detailIndex = 1;
                        } else {
                            this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                            detailIndex = 0;
                        }
                        enhanceIndex = 0;
                    }

                }
                if (detailIndex == 1) {
                    if (enhanceIndex == 0) {
                        stringbuffer = new StringBuffer(GameConfig.savePrefix);
                        if (selectedIndex == 0)
                            s1 = stringbuffer.append("jilu1").toString();
                        else {
                            s1 = stringbuffer.append("jilu2").toString();
                        }

                        // Loading resets every menu index and hides both cursors. phase and busy3
                        // are set only after loadGame returns.
                        loadGame(s1);
                        busy3 = true;
                        phase = 4;

                        this.running = true;

                        actionPending2 = false;
                        this.active2 = true;

                        this.hintShown = false;
                        this.animating = false;

                        this.firstMenuItem.setVisible(false);

                        this.detailCursor.setVisible(false);
                        currentTab = 1;
                        selectedIndex = 0;
                        detailIndex = 0;
                        enhanceIndex = 0;
                    } else if (enhanceIndex == 1) {
                        this.animating = true;
                        this.detailCursor.setFrame(4);
                        if (dirty) {
                            this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                            detailIndex = 1;
                        } else {
                            this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                            detailIndex = 0;
                        }
                        enhanceIndex = 0;
                    }

                }

            }

            // enhanceIndex wraps between 0 and 1 in 40 px steps, like detailIndex in the craft
            // menu.
            if (isFlagSet(4)) {
                enhanceIndex -= 1;
                this.detailCursor.moveBy(-40, 0);
                if (enhanceIndex < 0) {
                    enhanceIndex = 1;
                    this.detailCursor.moveBy(80, 0);
                }
            }
            if (isFlagSet(8)) {
                enhanceIndex += 1;
                this.detailCursor.moveBy(40, 0);
                if (enhanceIndex > 1) {
                    enhanceIndex = 0;
                    this.detailCursor.moveBy(-80, 0);
                }
            }

            // Back returns to the choice step. When dirty only loading is offered, so detailIndex
            // is forced to 1.
            if (isFlagSet(8192)) {
                this.animating = true;
                this.detailCursor.setFrame(4);
                if (dirty) {
                    this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                    detailIndex = 1;
                } else {
                    this.detailCursor.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                    detailIndex = 0;
                }
                enhanceIndex = 0;
            }
        }
    }

    /**
     * Draws the sound question box from tiles of image, each drawn through its own clip window.
     * The image is offset by the tile's sheet position so only that tile shows, and anchor 20 is
     * TOP|LEFT. The body is 18 + 7×16 + 18 = 148 px wide and 18 + 3×16 + 18 = 84 px tall.
     */
    private void drawSoundDialog(Graphics g, Image image, int posX, int posY) {
        int x = posX + 60;
        int y = posY - 3 - 12;
        g.setClip(x, y, 16, 21);
        g.drawImage(image, x - 112, y - 22, 20);
        x += 16;
        // Runs once, so the title bar is a left, one middle and a right tile taken from sheet x
        // 112, 128 and 144.
        for (int j = 0; j <= 0; j++) {
            g.setClip(x, y, 16, 21);
            g.drawImage(image, x - (8 * 16), y - 22, 20);
            x += 16;
        }
        g.setClip(x, y, 16, 21);
        g.drawImage(image, x - (9 * 16), y - 22, 20);
        g.setClip(posX + 70, y + 5, 27, 13);
        g.drawImage(iconSheet, posX + 70 - 85, y + 5 - 13, 20);

        x = posX + 3 + 6;
        y = posY - 7 - 1 + 18;
        g.setClip(x, y, 18, 18);
        g.drawImage(image, x - (2 * 16), y - (4 * 16), 20);
        x += 18;
        // Every middle tile samples the same sheet columns 35–50, because the offset moves along
        // with x.
        for (int j = 0; j < 7; j++) {
            g.setClip(x, y, 16, 18);
            g.drawImage(image, x - (2 * 16) - 3, y - (4 * 16), 20);
            x += 16;
        }
        g.setClip(x, y, 18, 18);
        g.drawImage(image, x - (2 * 16) - 3, y - (4 * 16), 20);
        y += 18;
        for (int i = 0; i < 3; i++) {
            x = posX + 3 + 6;
            g.setClip(x, y, 18, 16);
            g.drawImage(image, x - (2 * 16), y - (5 * 16), 20);
            x += 18;
            for (int j = 0; j < 7; j++) {
                g.setClip(x, y, 16, 16);
                g.drawImage(image, x - (2 * 16) - 3, y - (5 * 16), 20);
                x += 16;
            }
            g.setClip(x, y, 18, 16);
            g.drawImage(image, x - (2 * 16) - 3, y - (5 * 16), 20);
            y += 16;
        }
        x = posX + 3 + 6;
        g.setClip(x, y, 18, 18);
        g.drawImage(image, x - (2 * 16), y - 90, 20);
        x += 18;
        for (int j = 0; j < 7; j++) {
            g.setClip(x, y, 16, 18);
            g.drawImage(image, x - (2 * 16) - 3, y - 90, 20);
            x += 16;
        }
        g.setClip(x, y, 18, 18);
        g.drawImage(image, x - (2 * 16) - 3, y - 90, 20);
        // The clip is reset before drawing text, otherwise the string would be cut to the last
        // tile's window. Anchor 17 centres the text horizontally at its top.
        g.setClip(0, 0, GameConfig.screenWidth, 320);
        g.drawString("音乐是否开启？", GameConfig.screenWidth >> 1, y - 18 - 16 - 6, 17);
        y += 20;
        x = posX + 3 + 12;
        for (int i = 0; i < 2; i++) {
            g.setClip(x, y, 16, 21);
            g.drawImage(image, x - 112, y - 22, 20);
            x += 16;
            for (int j = 0; j <= 0; j++) {
                g.setClip(x, y, 16, 21);
                g.drawImage(image, x - (8 * 16), y - 22, 20);
                x += 16;
            }
            g.setClip(x, y, 16, 21);
            g.drawImage(image, x - (9 * 16), y - 22, 20);
            // Each button is 48 px wide and is followed by a 12 px gap. This puts the icons at
            // posX+31 and posX+123, 92 px apart, matching the two cursor positions in
            // updateSoundOption.
            x += 48 + 12;
        }
        y += 5;
        // Both icons come from sheet column 73 through an 11×11 window, and the second one reads
        // 11 px lower in the sheet.
        g.setClip(posX + 31, y, 15 - 3 - 1, 13 - 2);
        g.drawImage(iconSheet, posX + 31 - 73, y, 20);
        g.setClip(posX + 123, y, 15 - 3 - 1, 13 - 2);
        g.drawImage(iconSheet, posX + 123 - 73, y - 11, 20);
    }

    /**
     * Left and right toggle selectedIndex between 0 (on) and 1 (off), placing the cursor at x 47
     * or 139. Confirm applies the choice at once and stays on this screen, and only back leaves
     * it.
     */
    private void updateSoundOption() {
        if (isFlagSet(4)) {
            selectedIndex -= 1;
            if (selectedIndex < 0)
                selectedIndex = 1;
            if (selectedIndex == 0)
                this.firstMenuItem.setPosition(32 + 15, 164);
            else {
                this.firstMenuItem.setPosition(32 + 15 + 92, 164);
            }
        }
        if (isFlagSet(8)) {
            selectedIndex += 1;
            if (selectedIndex > 1) {
                selectedIndex = 0;
            }
            if (selectedIndex == 0)
                this.firstMenuItem.setPosition(32 + 15, 164);
            else {
                this.firstMenuItem.setPosition(32 + 15 + 92, 164);
            }

        }

        if (isFlagSet(20480)) {
            if (selectedIndex == 0) {
                GameConfig.soundEnabled = true;
                GameFlow.playMusic(0, 0, -1, 0);
            } else {
                GameConfig.soundEnabled = false;

                // If stopping the music fails, the trace is printed and soundEnabled stays false.
                try {
                  GameFlow.stopMusic(0);
                } catch (Exception e) {
                  e.printStackTrace();
                }
            }

        }

        if (isFlagSet(8192)) {
            this.active2 = true;
            this.firstMenuItem.setFrame(17);
            this.firstMenuItem.setPosition(65, 151);
            selectedIndex = 0;
        }
    }

    /**
     * Uses the same title tile strip as drawSoundDialog, 20 px higher. Text rows are spaced
     * lineHeight() + 1 apart from the title top and drawn in black with a top-left anchor.
     */
    private void drawAboutScreen(Graphics g, Image image, int posX, int posY) {
        int x = posX + 60;
        int y = posY - 12 - 23;
        g.setClip(x, y, 16, 21);
        g.drawImage(image, x - 112, y - 22, 20);
        x += 16;
        for (int j = 0; j <= 0; j++) {
            g.setClip(x, y, 16, 21);
            g.drawImage(image, x - (8 * 16), y - 22, 20);
            x += 16;
        }
        g.setClip(x, y, 16, 21);
        g.drawImage(image, x - (9 * 16), y - 22, 20);

        g.setClip(posX + 70, y + 5, 27, 13);
        g.drawImage(iconSheet, posX + 70 - 46, y + 5, 20);

        g.setColor(0);
        g.setClip(0, 0, GameConfig.screenWidth, 320);
        g.drawString("- 游戏名称 -", posX + 3, y + TextRenderer.lineHeight() + 1, 20);
        g.drawString("极炫瑰魅之夺宝奇踪 ", posX + 3, y + 2 * (TextRenderer.lineHeight() + 1), 20);
        g.drawString("- 开发公司 -", posX + 3, y + 3 * (TextRenderer.lineHeight() + 1), 20);
        g.drawString("示例游戏 ", posX + 3, y + 4 * (TextRenderer.lineHeight() + 1), 20);
        g.drawString("工作室 ", posX + 3, y + 5 * (TextRenderer.lineHeight() + 1), 20);
        g.drawString("- 客服电话 -", posX + 3, y + 6 * (TextRenderer.lineHeight() + 1), 20);
        g.drawString("000-00000000", posX + 3, y + 7 * (TextRenderer.lineHeight() + 1), 20);
        g.drawString("- 客服邮箱 -", posX + 3, y + 8 * (TextRenderer.lineHeight() + 1), 20);
        g.drawString("support@studio.example", posX + 3, y + 9 * (TextRenderer.lineHeight() + 1), 20);
    }
}
