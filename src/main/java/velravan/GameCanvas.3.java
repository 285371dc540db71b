package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the overworld frame loop. processFrame reads the frame's input flags, moves the
 * hero on a 16 pixel grid, and runs NPCs, chests, shops, guards and the six-chapter pause menu. It
 * then paints overlays onto screenGraphics in a fixed back-to-front order.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int frameRate = 62;
    private Image backBuffer = null; private Graphics screenGraphics;
    private static boolean paused = false;
    private static boolean finished;
    private static boolean soundOn = false;
    private static boolean autoScroll = true;
    private static boolean actionPending2 = false;
    private static byte lastKey;
    private static byte phase;
    private static boolean busy3 = false;
    private static boolean battleEnded = false;
    private int frameCounter;
    private boolean dragging = false;
    private boolean running = true;
    private boolean active2 = true;
    private boolean hintShown = false;
    private boolean animating = false;
    private boolean actionActive = false;
    private boolean dialogOpen = false;
    private boolean busy = false;
    private static byte currentChapter = 1;
    private static byte currentTab = 1;
    private static int selectedIndex = 0;
    private static int detailIndex = 0;
    private static int enhanceIndex = 0;
    /**
     * Selects the map mode. Values 33 to 35 draw the single background image instead of mapView.
     * Values below 33 also show the minimap, and values above 50 refuse flight.
     */
    private static int levelCap = 34;
    private static int cacheVersion = 1;
    private boolean cameraFollow = true;
    private static byte menuPageCount = 1;
    private static boolean preferAlly = true;
    static boolean active = false; private int spawnX; private int spawnY;
    private boolean alarmTriggered = false;
    private int blockedTimer;
    private MapView mapView;
    /**
     * NPCs and guards move difficulty / 2 pixels per axis per frame, using integer division. A
     * value of 4 gives 2, 5 also gives 2, and 1 gives 0, which stops them.
     */
    public static int difficulty = 4;
    private int scrollX; private int scrollY; private int cursorX; private int cursorY; private int chapter;
    private String fpsText;
    private Image panelImage;
    private Image background;
    private Image backgroundImage;
    private Image imageGlow;
    private MessageBox dialog;
    private Character hero;
    public static Character ally;
    public static Character allyRole;
    private Character activeShop;
    private Sprite cursorSprite;
    private Sprite effectSpriteTwo;
    private boolean hudVisible = false;
    private Sprite firstMenuItem;
    private Sprite listSprite;
    private Sprite marker;
    private boolean actionPending; private int anchorX; private int anchorY;
    public static int frameCount;
    private int actionMode;
    /**
     * Shared sprite table. NPCs occupy indexes firstLayerEnd up to lastNpcIndex - 1, and their
     * slot in npcBounds and npcFacing is index - firstLayerEnd. Chests start at lastNpcIndex, and
     * guard i sits at guardOffset + offsetY + i.
     */
    public static Sprite[] sprites;
    /**
     * A purchase is refused when its total exceeds this value, and each enhancement attempt costs
     * 300 of it.
     */
    private static int gold = 0;
    /**
     * Balance for shop mode 4 exchanges. A trade is refused when its total exceeds this value;
     * otherwise the total is subtracted from it.
     */
    private int bufferIndex = 0;
    private Vector itemList = new Vector();
    /**
     * activeNpcCount is the row count of npcBounds and npcFacing, and it drops by one each time an
     * NPC catches the hero. effectSpriteCount is the number of effectLayout rows drawn on the
     * minimap. chestCount is the row count of chestData.
     */
    private int firstLayerEnd; private int effectSpriteCount; private int activeNpcCount; private int chestCount;
    /**
     * Number of roleLayout rows (shop NPCs) that the talk check scans.
     */
    private int offsetY;
    private int bossSpriteCount;
    private int lastNpcIndex;
    private int guardOffset;
    private int bottomLimit;
    private boolean dialogBlocked = false;
    private boolean minimapVisible = true;
    private boolean guardSelected = false; private boolean shopOpen = false; private byte itemKind; private byte shopMode;
    private Vector equipList;
    // 100 means that no guard is selected
    private int selectedGuard = 100;
    private String[] dialogLines;
    private boolean chestPending = false;
    private boolean chestItemsPending = false; private int chestIndex = 0;
    /**
     * Each row gives a world position in [1] and [2]; the minimap divides both by 16.
     */
    private int[][] effectLayout;
    /**
     * Per NPC slot: [0] minimum x, [1] minimum y, [2] maximum x, [3] maximum y of the wander box.
     */
    private int[][] npcBounds;
    /**
     * Per NPC slot, [0] is the movement state: 0 chases the hero, 1 up, 2 down, 3 left, 4 right.
     * [1] and [2] receive the positions of the NPCs still on the map when a battle starts.
     */
    private int[][] npcFacing;
    /**
     * chestData rows: [0] index into chestOpened, [1] chest type 1 to 3, [2] and [3] chest centre.
     * chestOpened holds 1 once that chest has been opened, so each chest opens only once.
     */
    private int[][] chestData; private String[] chestMessages; private byte[] chestOpened;
    /**
     * Rows: [2] and [3] are the NPC centre and [4] is the shop kind. A kind of 0 means the NPC
     * opens no shop; 1 to 9 become itemKind.
     */
    private int[][] roleLayout;
    /**
     * Guard rows: [1] frame while moving right or down, [4] frame while moving left or up, [2] and
     * [3] minimum x and y, [5] and [6] maximum x and y. [7] is an index into dialogLines, where 0
     * means the guard cannot be talked to.
     */
    private int[][] bossLayout;
    /**
     * Per guard movement state, using the same codes as npcFacing [0].
     */
    private int[] bossFacing;
    private boolean cacheBusy = false;
    private boolean battleActive = false;
    private boolean battleStarted = false;
    private boolean messageActive = false;
    private boolean showStatus = false;
    /**
     * currentMood counts the move calls still needed to reach the grid. pageIndex and pageCount
     * hold anchorX % 16 and anchorY % 16 while that count is worked out.
     */
    private byte currentMood; private int pageIndex; private int pageCount;
    private int cameraTop = 0;
    private boolean battleFlag = true;
    /**
     * Advanced once each time a battle message is dismissed.
     */
    private static short commandIndex;
    private String dialogText; private String effectName; private byte effectType; private boolean effectActive; private int effectTick; private int effectStep;
    private boolean messageDone;
    private int bossIndex;
    private Vector weaponList;
    public static Vector eventQueue = new Vector();
    private Vector accessoryList; private Vector effectVector;

    /**
     * Runs one frame. Input toggles are handled before movement. The map is painted before actors,
     * menus, dialogs and the exit confirm, so each later layer covers the earlier ones. An NPC
     * catch returns early and skips everything after it for that frame.
     */
    private void processFrame() {
        // 8192 opens or closes the pause menu, but only from the chapter strip (running true). It
        // is ignored during a battle, guard dialog, chest opening, transition, shop or blocking
        // dialog. Opening always starts on chapter 1 with the hero selected.
        if (!battleActive && running && !guardSelected && !chestPending && !busy3 && !shopOpen && !dialogBlocked && isFlagSet(8192)) {
            if (!actionPending2) {
                activeShop = hero;
                actionPending2 = true;
                currentChapter = 1;
                marker.playAnim(0, false);
            } else {
                actionPending2 = false;
                cursorSprite.playAnim(false);
            }
        }
        if (isFlagSet(1024)) {
            // 1024 flips the minimap on and off.
            if (minimapVisible) minimapVisible = false; else minimapVisible = true;
        }
        // 2048 toggles flight; autoScroll false means flying, and the NPC catch and chase checks
        // below are skipped while it is false. Taking off is refused when GameConfig.flightEnabled
        // is false or levelCap is above 50. A refusal sets dialogBlocked, which freezes hero
        // movement until 16384 clears it.
        if (!busy3 && isFlagSet(2048)) {
            if (!autoScroll) {
                autoScroll = true;
                setAnimation(actionMode, false);
            } else if (GameConfig.flightEnabled) {
                if (levelCap > 50) {
                    dialog = new MessageBox(true, "\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u98de\u884c\uff01");
                    dialogBlocked = true;
                } else {
                    autoScroll = false;
                    setAnimation(actionMode, false);
                }
            } else {
                dialog = new MessageBox(true, "\u98de\u884c\u672a\u5f00\u542f\uff0c\u8bf7\u5546\u57ce\u8d2d\u4e70\uff01");
                dialogBlocked = true;
            }
        }
        if (dialogBlocked && isFlagSet(16384)) {
            dialog = null;
            dialogBlocked = false;
        }
        // Labelled block so the battle message branch can leave early with break and still reach
        // the drawing code below.
        input: {
            if (!battleActive && !actionPending2 && !guardSelected && !chestPending && !busy3 && !shopOpen && !dialogBlocked) {
                // Direction codes used throughout: 1 up, 2 down, 3 left, 4 right. Only the first
                // flag in that order counts in a frame, so up wins over down, left and right.
                if (isFlagSet(1)) {
                    // setDirection runs only on a change of direction; setAnimation runs on every
                    // frame the key is seen.
                    if (actionMode != 1) setDirection(1);
                    actionPending = true;
                    setAnimation(1, actionPending);
                } else if (isFlagSet(2)) {
                    if (actionMode != 2) setDirection(2);
                    actionPending = true;
                    setAnimation(2, actionPending);
                } else if (isFlagSet(4)) {
                    if (actionMode != 3) setDirection(3);
                    actionPending = true;
                    setAnimation(3, actionPending);
                } else if (isFlagSet(8)) {
                    if (actionMode != 4) setDirection(4);
                    actionPending = true;
                    setAnimation(4, actionPending);
                }
                if (actionPending) {
                    // currentMood 0 means no forced steps are queued. While a key is held the hero
                    // keeps walking; once it is released, the code works out how many steps remain
                    // to the next grid position.
                    if (currentMood == 0) {
                        if (isKeyHeld(1)) {
                            handleUp();
                        } else if (isKeyHeld(2)) {
                            handleDown();
                        } else if (isKeyHeld(4)) {
                            handleLeft();
                        } else if (isKeyHeld(8)) {
                            handleRight();
                        } else {
                            // finish the step so that the hero stops on the 16 pixel grid
                            pageIndex = anchorX % 16;
                            // Vertical stops are at multiples of 16. Moving up from remainder 12
                            // needs 3 more steps and moving down from 12 needs 1; for example,
                            // anchorY 44 going up queues 3.
                            pageCount = anchorY % 16;
                            if (actionMode == 1) {
                                if (pageCount == 0) {
                                    actionPending = false;
                                    setAnimation(1, actionPending);
                                } else if (pageCount == 4) {
                                    currentMood = 1;
                                } else if (pageCount == 8) {
                                    currentMood = 2;
                                } else if (pageCount == 12) {
                                    currentMood = 3;
                                }
                            } else if (actionMode == 2) {
                                if (pageCount == 0) {
                                    actionPending = false;
                                    setAnimation(2, actionPending);
                                } else if (pageCount == 4) {
                                    currentMood = 3;
                                } else if (pageCount == 8) {
                                    currentMood = 2;
                                } else if (pageCount == 12) {
                                    currentMood = 1;
                                }
                            } else if (actionMode == 3) {
                                // Horizontal stops are at anchorX % 16 == 8, not 0. Moving left
                                // queues 2 steps from remainder 0, 3 from 4 and 1 from 12. Moving
                                // right mirrors that: anchorX 36 (remainder 4) going right queues
                                // 1.
                                if (pageIndex == 0) {
                                    currentMood = 2;
                                } else if (pageIndex == 4) {
                                    currentMood = 3;
                                } else if (pageIndex == 8) {
                                    actionPending = false;
                                    setAnimation(3, actionPending);
                                } else if (pageIndex == 12) {
                                    currentMood = 1;
                                }
                            } else if (actionMode == 4) {
                                if (pageIndex == 0) {
                                    currentMood = 2;
                                } else if (pageIndex == 4) {
                                    currentMood = 1;
                                } else if (pageIndex == 8) {
                                    actionPending = false;
                                    setAnimation(4, actionPending);
                                } else if (pageIndex == 12) {
                                    currentMood = 3;
                                }
                            }
                        }
                    } else if (actionMode == 1) {
                        if (currentMood == 0) {
                            actionPending = false;
                        } else if (isWalkable(1, anchorX, anchorY)) {
                            currentMood--;
                            moveUp();
                        }
                    } else if (actionMode == 2) {
                        if (currentMood == 0) {
                            actionPending = false;
                        } else if (isWalkable(2, anchorX, anchorY)) {
                            currentMood--;
                            moveDown();
                        }
                    } else if (actionMode == 3) {
                        if (currentMood == 0) {
                            actionPending = false;
                        } else if (isWalkable(3, anchorX, anchorY)) {
                            currentMood--;
                            moveLeft();
                        }
                    } else if (actionMode == 4) {
                        if (currentMood == 0) {
                            actionPending = false;
                        } else if (isWalkable(4, anchorX, anchorY)) {
                            currentMood--;
                            moveRight();
                        }
                    }
                }
            } else if (battleActive && battleStarted && isFlagSet(16384)) {
                if (effectActive) {
                    effectTick += 2;
                    effectName = effectName.substring(effectStep);
                    if (effectTick < effectType) {
                        break input;
                    }
                    effectActive = false;
                }
                commandIndex++;
                dialogText = null;
                effectName = null;
                messageDone = true;
                messageActive = false;
            }
        }
        // Levels 33, 34 and 35 draw one image offset by the scroll position. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT (16 + 4).
        if (levelCap != 33 && levelCap != 34 && levelCap != 35) {
            mapView.draw(screenGraphics, 0, 0);
        } else {
            screenGraphics.drawImage(background, -scrollX, -scrollY, 20);
        }
        drawScene(screenGraphics);
        if (hudVisible) {
            effectSpriteTwo.draw(screenGraphics);
            effectSpriteTwo.update();
        }
        // Actors are hidden while a transition runs.
        if (!busy3) {
            drawActors();
        }
        // NPCs act only on the open map: not in battle, transition, the pause menu or while a
        // chest is opening.
        if (activeNpcCount > 0 && !battleActive && !busy3 && !actionPending2 && !chestPending) {
            for (int npc = firstLayerEnd; npc < lastNpcIndex; npc++) {
                int slot = npc - firstLayerEnd;
                if (npcFacing[slot][0] != 0) {
                    // wander inside the npc's bounds
                    if (sprites[npc].posX - npcBounds[slot][2] > 0) {
                        // Bounce inside the wander box: past the maximum x the NPC turns left,
                        // before the minimum x it turns right. The vertical check below reuses the
                        // same state, so after a vertical bounce the NPC moves vertically only.
                        npcFacing[slot][0] = 3;
                    } else if (sprites[npc].posX - npcBounds[slot][0] < 0) {
                        npcFacing[slot][0] = 4;
                    }
                    if (npcFacing[slot][0] == 3) {
                        sprites[npc].move(-difficulty / 2, 0);
                    } else if (npcFacing[slot][0] == 4) {
                        sprites[npc].move(difficulty / 2, 0);
                    }
                    if (sprites[npc].posY - npcBounds[slot][3] > 0) {
                        npcFacing[slot][0] = 1;
                    } else if (sprites[npc].posY - npcBounds[slot][1] < 0) {
                        npcFacing[slot][0] = 2;
                    }
                    if (npcFacing[slot][0] == 1) {
                        sprites[npc].move(0, -difficulty / 2);
                    } else if (npcFacing[slot][0] == 2) {
                        sprites[npc].move(0, difficulty / 2);
                    }
                } else {
                    // chase the hero
                    if (sprites[npc].posX > hero.posX) {
                        sprites[npc].move(-difficulty / 2, 0);
                    } else if (sprites[npc].posX < hero.posX) {
                        sprites[npc].move(difficulty / 2, 0);
                    }
                    if (sprites[npc].posY > hero.posY) {
                        sprites[npc].move(0, -difficulty / 2);
                    } else if (sprites[npc].posY < hero.posY) {
                        sprites[npc].move(0, difficulty / 2);
                    }
                    // Catch happens when the hero's anchor point lies inside the 32 by 32 box
                    // around the NPC, and only on the ground.
                    if (autoScroll && rectsOverlap(sprites[npc].posX - 16, sprites[npc].posY - 16, 32, 32, hero.posX, hero.posY, 0, 0)) {
                        // the npc caught the hero: drop it from the map and start the battle
                        for (int other = firstLayerEnd; other < lastNpcIndex; other++) {
                            int otherSlot;
                            if ((otherSlot = other - firstLayerEnd) != slot) {
                                npcFacing[otherSlot][1] = sprites[other].posX;
                                npcFacing[otherSlot][2] = sprites[other].posY;
                            }
                        }
                        // Rebuild npcBounds and npcFacing without the caught slot, keeping the
                        // order of the others. The loop guard makes activeNpcCount at least 1
                        // here, so the new arrays have length 0 or more. Row widths are taken from
                        // row 0.
                        int boundsWidth = npcBounds[0].length;
                        int facingWidth = npcFacing[0].length;
                        int kept = 0;
                        int[][] newBounds = new int[activeNpcCount - 1][boundsWidth];
                        int[][] newFacing = new int[activeNpcCount - 1][facingWidth];
                        for (int i3 = 0; i3 < activeNpcCount; i3++) {
                            if (i3 != slot) {
                                for (int i4 = 0; i4 < boundsWidth; i4++) {
                                    newBounds[kept][i4] = npcBounds[i3][i4];
                                }
                                for (int i4 = 0; i4 < facingWidth; i4++) {
                                    newFacing[kept][i4] = npcFacing[i3][i4];
                                }
                                kept++;
                            }
                        }
                        npcBounds = newBounds;
                        npcFacing = newFacing;
                        activeNpcCount--;
                        // Hero position and facing are kept in cursorX, cursorY and chapter across
                        // the transition.
                        cursorX = anchorX;
                        cursorY = anchorY;
                        chapter = actionMode;
                        applyNextDirection();
                        // Phase 5 together with busy3 hands the following frames to runTransition.
                        // The return leaves this frame with no chest, shop or overlay work.
                        phase = 5;
                        busy3 = true;
                        return;
                    }
                    // When the hero's 16 by 16 box leaves the 80 by 80 box around the NPC (40
                    // pixels each way), the NPC stops chasing and wanders upward again.
                    if (!rectsOverlap(sprites[npc].posX - 40, sprites[npc].posY - 40, 80, 80, hero.posX - 8, hero.posY - 8, 16, 16)) {
                        npcFacing[slot][0] = 1;
                    }
                }
                // Any NPC within 40 pixels of the hero's box switches to chasing, only on the
                // ground. The switch runs after this frame's movement, so the chase starts next
                // frame.
                if (autoScroll && rectsOverlap(sprites[npc].posX - 40, sprites[npc].posY - 40, 80, 80, anchorX - 8, anchorY - 16, 16, 16)) {
                    npcFacing[npc - firstLayerEnd][0] = 0;
                }
            }
        }
        if (chestCount > 0 && !busy3) {
            if (!actionPending2 && isFlagSet(16384)) {
                for (int i1 = 0; i1 < chestCount; i1++) {
                    // Opening needs the hero's 16 by 16 box to overlap a 32 by 64 box around the
                    // chest. If several chests overlap, each one is marked opened and chestIndex
                    // ends on the last.
                    if (chestOpened[chestData[i1][0]] == 0 && rectsOverlap(chestData[i1][2] - 16, chestData[i1][3] - 32, 32, 64, anchorX - 8, anchorY - 16, 16, 16)) {
                        // Chest row i maps to sprite lastNpcIndex + i.
                        chestIndex = i1 + lastNpcIndex;
                        // Opening animations 3, 4 and 5 match chest types 1, 2 and 3. Once an
                        // animation is done, the sprite rests on frame 6, 7 or 8.
                        if (chestData[i1][1] == 1) {
                            sprites[chestIndex].playAnim(3, false);
                        } else if (chestData[i1][1] == 2) {
                            sprites[chestIndex].playAnim(4, false);
                        } else if (chestData[i1][1] == 3) {
                            sprites[chestIndex].playAnim(5, false);
                        }
                        chestPending = true;
                        chestOpened[chestData[i1][0]] = 1;
                    }
                }
            }
            // This runs on every frame after the animation finishes, so the open frame is set
            // repeatedly while the item list is shown.
            if (chestPending && sprites[chestIndex].done) {
                if (chestData[chestIndex - firstLayerEnd - activeNpcCount][1] == 1) {
                    sprites[chestIndex].setFrame(6);
                } else if (chestData[chestIndex - firstLayerEnd - activeNpcCount][1] == 2) {
                    sprites[chestIndex].setFrame(7);
                } else if (chestData[chestIndex - firstLayerEnd - activeNpcCount][1] == 3) {
                    sprites[chestIndex].setFrame(8);
                }
                chestItemsPending = true;
            }
        }
        if (chestItemsPending) {
            // the chest text is a comma separated list of item indexes
            String[] itemIds = TextRenderer.split(chestMessages[chestIndex - lastNpcIndex], 44);
            int length = itemIds.length;
            String[] lines = new String[length];
            for (int i1 = 0; i1 < length; i1++) {
                // Each id goes through Integer.parseInt, which throws NumberFormatException on
                // text that is not a number. The parsed value indexes itemList directly.
                lines[i1] = new StringBuffer("\u83b7\u5f97 ").append(((Item) itemList.elementAt(Integer.parseInt(itemIds[i1]))).getName())
                        .append(" X1").toString();
            }
            drawMessageLines(screenGraphics, backgroundImage, lines);
            // Items are added only on the confirming press, not on each frame the list is drawn,
            // so every chest pays out once.
            if (isFlagSet(16384)) {
                for (int i1 = 0; i1 < length; i1++) {
                    addItem(Item.copyItem((Item) itemList.elementAt(Integer.parseInt(itemIds[i1]))));
                }
                chestPending = false;
                chestItemsPending = false;
            }
        }
        if (offsetY > 0 && !battleActive && !actionPending2) {
            if (shopOpen) {
                // shopMode states: 0 greeting, 1 buy or sell choice, 2 buy list, 3 sell list, 4
                // exchange list.
                switch (shopMode) {
                    case 0:
                        {
                            drawBottomBar(screenGraphics, backgroundImage, 0, 264);
                            String text = "";
                            // Only kinds 1 and 2 have a greeting; other kinds draw an empty line.
                            if (itemKind == 1) {
                                text = "\u836f\u5546\uff1a\u4eb2\uff0c\u60a8\u8981\u4ec0\u4e48\u836f\u54c1\uff1f";
                            } else if (itemKind == 2) {
                                text = "\u5175\u5668\u5546\uff1a\u4eb2\uff0c\u6709\u4ec0\u4e48\u9700\u8981\u7684\uff1f";
                            }
                            screenGraphics.setFont(TextRenderer.textFont);
                            TextRenderer.drawText(screenGraphics, text, 15, 271, 204, GameConfig.textColor, 0, 2);
                            if (isFlagSet(20480)) {
                                shopMode = 1;
                                firstMenuItem.setFrame(17);
                                firstMenuItem.setPosition(65, 106);
                            }
                            break;
                        }
                    case 1:
                        drawTileGrid(screenGraphics, panelImage, 16, 18);
                        drawTopRow(screenGraphics, panelImage, 31, 36);
                        drawButtons(screenGraphics, panelImage, 26, 280);
                        drawMenuButtons(screenGraphics, panelImage, 36, 70);
                        // Two options 28 pixels apart; wrapping moves the cursor by 56, two rows.
                        if (isFlagSet(1)) {
                            enhanceIndex--;
                            firstMenuItem.move(0, -28);
                            if (enhanceIndex < 0) {
                                enhanceIndex = 1;
                                firstMenuItem.move(0, 56);
                            }
                        }
                        if (isFlagSet(2)) {
                            enhanceIndex++;
                            firstMenuItem.move(0, 28);
                            if (enhanceIndex > 1) {
                                enhanceIndex = 0;
                                firstMenuItem.move(0, -56);
                            }
                        }
                        // Build a fresh trade list. Buying copies itemList entries 0 to 16 (17
                        // items) for kind 1, or 41 to 91 (51 items) for kind 2. Each copy starts
                        // with count 0, which holds the quantity to trade.
                        if (isFlagSet(20480)) {
                            if (equipList == null) {
                                equipList = new Vector();
                            } else {
                                equipList.removeAllElements();
                            }
                            if (enhanceIndex == 0) {
                                if (itemKind == 1) {
                                    for (int i1 = 0; i1 < 17; i1++) {
                                        Item copy = Item.copyItem((Item) itemList.elementAt(i1));
                                        copy.setCount(0);
                                        equipList.addElement(copy);
                                    }
                                    shopMode = 2;
                                } else if (itemKind == 2) {
                                    for (int i1 = 41; i1 < 92; i1++) {
                                        Item copy = Item.copyItem((Item) itemList.elementAt(i1));
                                        copy.setCount(0);
                                        equipList.addElement(copy);
                                    }
                                    shopMode = 2;
                                }
                            } else if (itemKind == 1) {
                                // Selling kind 1 copies each owned item and records the owned
                                // count in the stack field.
                                for (int i1 = 0; i1 < weaponList.size(); i1++) {
                                    Item owned = (Item) weaponList.elementAt(i1);
                                    Item copy = Item.copyItem(owned);
                                    copy.setStack(owned.getCount());
                                    copy.setCount(0);
                                    equipList.addElement(copy);
                                }
                                shopMode = 3;
                            } else if (itemKind == 2) {
                                // Selling kind 2 puts the eventQueue items themselves in the list
                                // and changes their stack and count in place. The back handler
                                // later sets count 1 and stack 0 on them again.
                                for (int i1 = 0; i1 < eventQueue.size(); i1++) {
                                    Item owned = (Item) eventQueue.elementAt(i1);
                                    owned.setStack(1);
                                    owned.setCount(0);
                                    equipList.addElement(owned);
                                }
                                shopMode = 3;
                            } else {
                                // Kinds 3 to 9 leave the shop from the choice menu; break skips
                                // the list cursor setup below.
                                if (itemKind == 3) {
                                    shopOpen = false;
                                    enhanceIndex = 0;
                                    firstMenuItem.playAnim(false);
                                    listSprite.playAnim(false);
                                    break;
                                }
                                if (itemKind == 4 || itemKind == 5 || itemKind == 6 || itemKind == 7 || itemKind == 8 || itemKind == 9) {
                                    shopOpen = false;
                                    enhanceIndex = 0;
                                    firstMenuItem.playAnim(false);
                                    listSprite.playAnim(false);
                                    break;
                                }
                            }
                            enhanceIndex = 0;
                            firstMenuItem.setFrame(9);
                            firstMenuItem.setPosition(42, 65);
                            listSprite.setFrame(20);
                            listSprite.setPosition(139, 72);
                        }
                        // 8192 closes the shop and drops the trade list.
                        if (isFlagSet(8192)) {
                            shopOpen = false;
                            enhanceIndex = 0;
                            firstMenuItem.playAnim(false);
                            listSprite.playAnim(false);
                            equipList = null;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        drawTileGrid(screenGraphics, panelImage, 16, 18);
                        drawTopRow(screenGraphics, panelImage, 31, 36);
                        drawButtons(screenGraphics, panelImage, 26, 280);
                        drawShopPanel(screenGraphics, panelImage, 36, 70);
                        // active2 true means the player is browsing the list. False shows the yes
                        // or no prompt, where detailIndex 0 is yes and 1 is no.
                        if (active2) {
                            if (dialog == null) {
                                if (equipList.size() != 0) {
                                    if (isFlagSet(20480)) {
                                        // Totals are recomputed from every row on each confirm, so
                                        // all rows with a nonzero count trade at once.
                                        int total = 0;
                                        if (shopMode == 2) {
                                            for (int i2 = 0; i2 < equipList.size(); i2++) {
                                                Item item = (Item) equipList.elementAt(i2);
                                                total += item.getCount() * item.getPrice();
                                            }
                                            if (total == 0) {
                                                dialog = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u8d2d\u4e70\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (total > gold) {
                                                dialog = new MessageBox(true, "\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3\uff01");
                                            } else {
                                                active2 = false;
                                                firstMenuItem.setFrame(13);
                                                // Yes sits at screenWidth / 2 - 51 and no at
                                                // screenWidth / 2 + 20; on a 240 pixel screen that
                                                // is 69 and 140.
                                                firstMenuItem.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                                listSprite.playAnim(false);
                                            }
                                        } else if (shopMode == 3) {
                                            // items sell for half their price
                                            for (int i2 = 0; i2 < equipList.size(); i2++) {
                                                Item item = (Item) equipList.elementAt(i2);
                                                // Half price truncates through the shift, so a price
                                                // of 25 sells for 12.
                                                total += item.getCount() * (item.getPrice() >> 1);
                                            }
                                            if (total == 0) {
                                                dialog = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u5356\u51fa\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (total > 999999) {
                                                dialog = new MessageBox(true,
                                                        "\u60a8\u65e0\u6cd5\u518d\u62e5\u6709\u66f4\u591a\u7684\u94f6\u4e24\uff01");
                                            } else {
                                                active2 = false;
                                                firstMenuItem.setFrame(13);
                                                firstMenuItem.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                                listSprite.playAnim(false);
                                            }
                                        } else if (shopMode == 4) {
                                            for (int i2 = 0; i2 < equipList.size(); i2++) {
                                                Item item = (Item) equipList.elementAt(i2);
                                                total += item.getCount() * item.getPrice();
                                            }
                                            if (total == 0) {
                                                dialog = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u5151\u6362\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (total > bufferIndex) {
                                                dialog = new MessageBox(true, "\u60a8\u7684\u9b42\u4e4b\u7cbe\u4e0d\u8db3\uff01");
                                            } else {
                                                active2 = false;
                                                firstMenuItem.setFrame(13);
                                                firstMenuItem.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                                listSprite.playAnim(false);
                                            }
                                        }
                                    }
                                    // Left lowers the quantity with wrap: buying wraps 0 to 99,
                                    // selling wraps 0 to getMaxCount(), and exchanging wraps 0 to
                                    // 1.
                                    if (isFlagSet(4)) {
                                        Item item = (Item) equipList.elementAt(selectedIndex);
                                        int count = item.getCount();
                                        if (shopMode == 2) {
                                            if (--count < 0) {
                                                count = 99;
                                            }
                                        } else if (shopMode == 3) {
                                            if (--count < 0) {
                                                count = item.getMaxCount();
                                            }
                                        } else if (shopMode == 4 && --count < 0) {
                                            count = 1;
                                        }
                                        item.setCount(count);
                                    }
                                    // Right raises the quantity. Buying wraps above 99 to 0,
                                    // selling wraps above getMaxCount() or 99 to 0, and exchanging
                                    // allows only 0 or 1.
                                    if (isFlagSet(8)) {
                                        Item item = (Item) equipList.elementAt(selectedIndex);
                                        int count = item.getCount();
                                        if (shopMode == 2) {
                                            if (++count > 99) {
                                                count = 0;
                                            }
                                        } else if (shopMode == 3) {
                                            count++;
                                            if (count > item.getMaxCount()) {
                                                count = 0;
                                            }
                                            if (count > 99) {
                                                count = 0;
                                            }
                                        } else if (shopMode == 4 && ++count > 1) {
                                            count = 0;
                                        }
                                        item.setCount(count);
                                    }
                                    // The list shows five rows 20 pixels apart. The cursor sprites
                                    // move only near the top and near the end; in between, the
                                    // list scrolls under a fixed cursor. With 10 items, pressing
                                    // down moves the cursor from indexes 0, 1, 7 and 8, holds it
                                    // for the five presses from 2 to 7, and ends on the bottom
                                    // row.
                                    if (isFlagSet(1)) {
                                        TextRenderer.scrollOffset = 0;
                                        if (selectedIndex <= 2) {
                                            selectedIndex--;
                                            firstMenuItem.move(0, -20);
                                            listSprite.move(0, -20);
                                            if (selectedIndex < 0) {
                                                selectedIndex = 0;
                                                firstMenuItem.move(0, 20);
                                                listSprite.move(0, 20);
                                            }
                                        } else if (selectedIndex > 2 && selectedIndex < equipList.size() - 2) {
                                            selectedIndex--;
                                        } else if (selectedIndex >= equipList.size() - 2) {
                                            selectedIndex--;
                                            firstMenuItem.move(0, -20);
                                            listSprite.move(0, -20);
                                        }
                                    }
                                    if (isFlagSet(2)) {
                                        TextRenderer.scrollOffset = 0;
                                        if (selectedIndex < 2) {
                                            selectedIndex++;
                                            firstMenuItem.move(0, 20);
                                            listSprite.move(0, 20);
                                        } else if (selectedIndex >= 2 && selectedIndex < equipList.size() - 3) {
                                            selectedIndex++;
                                        } else if (selectedIndex >= equipList.size() - 3) {
                                            selectedIndex++;
                                            firstMenuItem.move(0, 20);
                                            listSprite.move(0, 20);
                                            if (selectedIndex > equipList.size() - 1) {
                                                selectedIndex = equipList.size() - 1;
                                                firstMenuItem.move(0, -20);
                                                listSprite.move(0, -20);
                                            }
                                        }
                                    }
                                }
                                // Leaving the list returns to the choice menu. For kind 2 sales
                                // the eventQueue items were edited in place, so their count and
                                // stack are set back to 1 and 0 first.
                                if (isFlagSet(8192)) {
                                    if (shopMode == 3 && itemKind == 2) {
                                        for (int i1 = 0; i1 < eventQueue.size(); i1++) {
                                            Item owned = (Item) eventQueue.elementAt(i1);
                                            owned.setCount(1);
                                            owned.setStack(0);
                                        }
                                    }
                                    shopMode = 1;
                                    selectedIndex = 0;
                                    firstMenuItem.setFrame(17);
                                    firstMenuItem.setPosition(65, 106);
                                    listSprite.playAnim(false);
                                }
                                break;
                            }
                            // While a message box is up, 20480 only closes it.
                            if (isFlagSet(20480)) {
                                dialog = null;
                            }
                            break;
                        }
                        // Prompt branch, reached with active2 false and no message showing.
                        if (dialog == null) {
                            if (isFlagSet(20480)) {
                                if (detailIndex == 0) {
                                    int total = 0;
                                    if (shopMode == 2) {
                                        for (int i2 = 0; i2 < equipList.size(); i2++) {
                                            Item item = (Item) equipList.elementAt(i2);
                                            total += item.getCount() * item.getPrice();
                                            if (item.getCount() != 0) {
                                                // KIND_STACK items are added as one copy carrying
                                                // the whole quantity; KIND_BULK items are added as
                                                // one copy per unit.
                                                if (item.getKind() == Item.KIND_STACK) {
                                                    Item bought = Item.copyItem(item);
                                                    bought.setCount(item.getCount());
                                                    addItem(bought);
                                                } else if (item.getKind() == Item.KIND_BULK) {
                                                    int count = item.getCount();
                                                    for (int i3 = 0; i3 < count; i3++) {
                                                        addItem(Item.copyItem(item));
                                                    }
                                                }
                                            }
                                        }
                                        gold -= total;
                                        dialog = new MessageBox(true, "\u8d2d\u4e70\u6210\u529f\uff01");
                                        firstMenuItem.playAnim(false);
                                    } else if (shopMode == 3) {
                                        for (int i2 = 0; i2 < equipList.size(); i2++) {
                                            Item item = (Item) equipList.elementAt(i2);
                                            total += item.getCount() * (item.getPrice() >> 1);
                                            if (item.getCount() != 0) {
                                                // Every sold row with a nonzero count goes through
                                                // applyItem, and gold is credited after the loop.
                                                applyItem(item);
                                            }
                                        }
                                        gold += total;
                                        dialog = new MessageBox(true, "\u5356\u51fa\u6210\u529f\uff01");
                                        firstMenuItem.playAnim(false);
                                    } else if (shopMode == 4) {
                                        for (int i2 = 0; i2 < equipList.size(); i2++) {
                                            Item item = (Item) equipList.elementAt(i2);
                                            total += item.getCount() * item.getPrice();
                                            if (item.getCount() != 0) {
                                                int count = item.getCount();
                                                // Exchanged items are always added one copy per
                                                // unit, whatever their kind.
                                                for (int i3 = 0; i3 < count; i3++) {
                                                    addItem(Item.copyItem(item));
                                                }
                                            }
                                        }
                                        bufferIndex -= total;
                                        dialog = new MessageBox(true, "\u5151\u6362\u6210\u529f\uff01");
                                        firstMenuItem.playAnim(false);
                                    }
                                } else {
                                    detailIndex = 0;
                                    active2 = true;
                                    firstMenuItem.setFrame(9);
                                    firstMenuItem.setPosition(42, listSprite.getY() - 7);
                                    listSprite.playAnim(true);
                                }
                            }
                            if (isFlagSet(4)) {
                                if (--detailIndex < 0) {
                                    detailIndex = 1;
                                }
                                if (detailIndex == 0) {
                                    firstMenuItem.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                } else {
                                    firstMenuItem.setPosition((GameConfig.screenWidth >> 1) + 30 - 10, 133);
                                }
                            }
                            if (isFlagSet(8)) {
                                if (++detailIndex > 1) {
                                    detailIndex = 0;
                                }
                                if (detailIndex == 0) {
                                    firstMenuItem.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                } else {
                                    firstMenuItem.setPosition((GameConfig.screenWidth >> 1) + 30 - 10, 133);
                                }
                            }
                            if (isFlagSet(8192)) {
                                detailIndex = 0;
                                active2 = true;
                                firstMenuItem.setFrame(9);
                                firstMenuItem.setPosition(42, listSprite.getY() - 7);
                                listSprite.playAnim(true);
                            }
                            break;
                        }
                        // Closing the result message (active2 still false, dialog set) rebuilds
                        // the list from the current inventory so counts reflect the trade. It then
                        // returns to browsing at the top. Exchange stock is itemList entries 82 to
                        // 91.
                        if (isFlagSet(20480)) {
                            if (equipList == null) {
                                equipList = new Vector();
                            } else {
                                equipList.removeAllElements();
                            }
                            if (shopMode == 2) {
                                if (itemKind == 1) {
                                    for (int i1 = 0; i1 < 17; i1++) {
                                        Item copy = Item.copyItem((Item) itemList.elementAt(i1));
                                        copy.setCount(0);
                                        equipList.addElement(copy);
                                    }
                                } else if (itemKind == 2) {
                                    for (int i1 = 41; i1 < 92; i1++) {
                                        Item copy = Item.copyItem((Item) itemList.elementAt(i1));
                                        copy.setCount(0);
                                        equipList.addElement(copy);
                                    }
                                }
                            } else if (shopMode == 3) {
                                if (itemKind == 1) {
                                    for (int i1 = 0; i1 < weaponList.size(); i1++) {
                                        Item owned = (Item) weaponList.elementAt(i1);
                                        Item copy = Item.copyItem(owned);
                                        copy.setStack(owned.getCount());
                                        copy.setCount(0);
                                        equipList.addElement(copy);
                                    }
                                } else if (itemKind == 2) {
                                    for (int i1 = 0; i1 < eventQueue.size(); i1++) {
                                        Item owned = (Item) eventQueue.elementAt(i1);
                                        // Count is set to 1 before it is copied into stack, so
                                        // each of these items records a stack of 1.
                                        owned.setCount(1);
                                        owned.setStack(owned.getCount());
                                        owned.setCount(0);
                                        equipList.addElement(owned);
                                    }
                                }
                            } else if (shopMode == 4) {
                                for (int i1 = 82; i1 < 92; i1++) {
                                    Item copy = Item.copyItem((Item) itemList.elementAt(i1));
                                    copy.setCount(0);
                                    equipList.addElement(copy);
                                }
                            }
                            dialog = null;
                            enhanceIndex = 0;
                            firstMenuItem.setFrame(9);
                            firstMenuItem.setPosition(42, 65);
                            listSprite.setFrame(20);
                            listSprite.setPosition(139, 72);
                            selectedIndex = 0;
                            active2 = true;
                        }
                        break;
                    default:
                        break;
                }
            } else if (isFlagSet(16384)) {
                for (int i1 = 0; i1 < offsetY; i1++) {
                    // The hero's anchor point must lie in the 32 by 32 box around a shop NPC whose
                    // kind is not 0.
                    if (rectsOverlap(roleLayout[i1][2] - 16, roleLayout[i1][3] - 16, 32, 32, anchorX, anchorY, 0, 0) && roleLayout[i1][4] != 0) {
                        shopOpen = true;
                        shopMode = 0;
                        if (roleLayout[i1][4] == 1) {
                            itemKind = 1;
                        } else if (roleLayout[i1][4] == 2) {
                            itemKind = 2;
                        } else if (roleLayout[i1][4] == 3) {
                            itemKind = 3;
                        } else if (roleLayout[i1][4] == 4) {
                            itemKind = 4;
                        } else if (roleLayout[i1][4] == 5) {
                            itemKind = 5;
                        } else if (roleLayout[i1][4] == 6) {
                            itemKind = 6;
                        } else if (roleLayout[i1][4] == 7) {
                            itemKind = 7;
                        } else if (roleLayout[i1][4] == 8) {
                            itemKind = 8;
                        } else if (roleLayout[i1][4] == 9) {
                            itemKind = 9;
                        }
                    }
                }
            }
        }
        if (bossSpriteCount > 0 && !battleActive && !actionPending2) {
            // Guard i uses sprite base + i.
            int base = guardOffset + offsetY;
            if (isFlagSet(16384)) {
                for (int i2 = 0; i2 < bossSpriteCount; i2++) {
                    // 16384 toggles the talk state of a guard that overlaps the hero and has a
                    // line ([7] nonzero). Selecting shifts the sprite back one frame and
                    // deselecting shifts it forward one. The shift happens only when the guard's
                    // right and left frames differ.
                    if (bossLayout[i2][7] != 0 && rectsOverlap(sprites[i2 + base].posX - 16, sprites[i2 + base].posY - 16, 32, 32, anchorX, anchorY, 16, 16)) {
                        if (!guardSelected) {
                            guardSelected = true;
                            if (bossLayout[i2][1] != bossLayout[i2][4]) {
                                sprites[i2 + base].setFrame(sprites[i2 + base].getFrame() - 1);
                            }
                            selectedGuard = i2;
                        } else {
                            guardSelected = false;
                            if (bossLayout[i2][1] != bossLayout[i2][4]) {
                                sprites[i2 + base].setFrame(sprites[i2 + base].getFrame() + 1);
                            }
                            selectedGuard = 100;
                        }
                    }
                }
            }
            // The selected guard stands still while the rest patrol their boxes, changing frame
            // whenever they turn.
            for (int i2 = 0; i2 < bossSpriteCount; i2++) {
                if (i2 != selectedGuard) {
                    if (sprites[i2 + base].posX - bossLayout[i2][5] > 0) {
                        bossFacing[i2] = 3;
                        sprites[i2 + base].setFrame(bossLayout[i2][4]);
                    } else if (sprites[i2 + base].posX - bossLayout[i2][2] < 0) {
                        bossFacing[i2] = 4;
                        sprites[i2 + base].setFrame(bossLayout[i2][1]);
                    }
                    if (bossFacing[i2] == 3) {
                        sprites[i2 + base].move(-difficulty / 2, 0);
                    } else if (bossFacing[i2] == 4) {
                        sprites[i2 + base].move(difficulty / 2, 0);
                    }
                    if (sprites[i2 + base].posY - bossLayout[i2][6] > 0) {
                        bossFacing[i2] = 1;
                        sprites[i2 + base].setFrame(bossLayout[i2][4]);
                    } else if (sprites[i2 + base].posY - bossLayout[i2][3] < 0) {
                        bossFacing[i2] = 2;
                        sprites[i2 + base].setFrame(bossLayout[i2][1]);
                    }
                    if (bossFacing[i2] == 1) {
                        sprites[i2 + base].move(0, -difficulty / 2);
                    } else if (bossFacing[i2] == 2) {
                        sprites[i2 + base].move(0, difficulty / 2);
                    }
                }
            }
            if (guardSelected) {
                drawBottomBar(screenGraphics, backgroundImage, 0, 264);
                String text = dialogLines[bossLayout[selectedGuard][7]];
                screenGraphics.setFont(TextRenderer.textFont);
                TextRenderer.drawText(screenGraphics, text, 15, 271, 204, GameConfig.textColor, 0, 2);
            }
        }
        // running true shows the chapter strip; false means a chapter is open and takes the input.
        if (actionPending2) {
            if (running) {
                if (marker.done) {
                    // Once the strip animation finishes, the marker rests on frame currentChapter
                    // + 12.
                    marker.setFrame(currentChapter + 12);
                }
                marker.draw(screenGraphics);
                marker.update();
            } else {
                screenGraphics.setColor(0);
                screenGraphics.setFont(TextRenderer.textFont);
                drawTileGrid(screenGraphics, panelImage, 16, 18);
                drawButtons(screenGraphics, panelImage, 26, 280);
                drawTopRow(screenGraphics, panelImage, 31, 36);
                // Chapter 1 pages through party members. Tab 2 is allyRole when preferAlly is set
                // and ally otherwise; tab 3 is always allyRole. cursorSprite frames 0, 1 and 2
                // follow the member shown.
                if (currentChapter == 1) {
                    if (!running) {
                        if (isFlagSet(4)) {
                            if (--currentTab <= 0) {
                                currentTab = menuPageCount;
                            }
                            if (currentTab == 1) {
                                activeShop = hero;
                                cursorSprite.setFrame(0);
                            } else if (currentTab == 2) {
                                if (preferAlly) {
                                    activeShop = allyRole;
                                    cursorSprite.setFrame(2);
                                } else {
                                    activeShop = ally;
                                    cursorSprite.setFrame(1);
                                }
                            } else if (currentTab == 3) {
                                activeShop = allyRole;
                                cursorSprite.setFrame(2);
                            }
                        }
                        if (isFlagSet(8)) {
                            if (++currentTab > menuPageCount) {
                                currentTab = 1;
                            }
                            if (currentTab == 1) {
                                activeShop = hero;
                                cursorSprite.setFrame(0);
                            } else if (currentTab == 2) {
                                if (preferAlly) {
                                    activeShop = allyRole;
                                    cursorSprite.setFrame(2);
                                } else {
                                    activeShop = ally;
                                    cursorSprite.setFrame(1);
                                }
                            } else if (currentTab == 3) {
                                activeShop = allyRole;
                                cursorSprite.setFrame(2);
                            }
                        }
                        // 8192 returns to the strip and resets the selection to the hero.
                        if (isFlagSet(8192)) {
                            running = true;
                            currentTab = 1;
                            activeShop = hero;
                            cursorSprite.playAnim(false);
                            firstMenuItem.playAnim(false);
                        }
                    }
                    drawStatusPanel(screenGraphics, panelImage, 34, 58);
                } else if (currentChapter == 2) {
                    if (!running) {
                        if (active2) {
                            // Chapter 2 tabs are 1 weaponList, 2 eventQueue and 3 accessoryList,
                            // in rows 31 pixels apart. Wrapping moves 93, three rows.
                            if (isFlagSet(1)) {
                                currentTab--;
                                firstMenuItem.move(0, -31);
                                if (currentTab <= 0) {
                                    currentTab = 3;
                                    firstMenuItem.move(0, 93);
                                }
                            }
                            if (isFlagSet(2)) {
                                currentTab++;
                                firstMenuItem.move(0, 31);
                                if (currentTab > 3) {
                                    currentTab = 1;
                                    firstMenuItem.move(0, -93);
                                }
                            }
                            // A tab opens only when its list is not empty, so the code below can
                            // index element selectedIndex.
                            if (isFlagSet(20480)
                                    && (currentTab == 1 && weaponList.size() > 0 || currentTab == 2 && eventQueue.size() > 0 || currentTab == 3 && accessoryList.size() > 0)) {
                                active2 = false;
                                hintShown = true;
                                firstMenuItem.setFrame(firstMenuItem.getFrame() + 1);
                                listSprite.setFrame(2);
                                listSprite.setPosition(80, 62);
                            }
                            if (isFlagSet(8192)) {
                                currentTab = 1;
                                running = true;
                                firstMenuItem.playAnim(false);
                            }
                        } else if (hintShown) {
                            if (isFlagSet(1)) {
                                TextRenderer.scrollOffset = 0;
                                if (currentTab == 1) {
                                    // Lists of five or fewer never scroll, so the cursor just
                                    // moves and clamps at the ends. Longer lists follow the same
                                    // five row window rule as the shop list.
                                    if (weaponList.size() <= 5) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                        if (selectedIndex < 0) {
                                            selectedIndex = 0;
                                            listSprite.move(0, 20);
                                        }
                                    } else if (selectedIndex <= 2) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                        if (selectedIndex < 0) {
                                            selectedIndex = 0;
                                            listSprite.move(0, 20);
                                        }
                                    } else if (selectedIndex > 2 && selectedIndex < weaponList.size() - 2) {
                                        selectedIndex--;
                                    } else if (selectedIndex >= weaponList.size() - 2) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                    }
                                } else if (currentTab == 2) {
                                    if (eventQueue.size() <= 5) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                        if (selectedIndex < 0) {
                                            selectedIndex = 0;
                                            listSprite.move(0, 20);
                                        }
                                    } else if (selectedIndex <= 2) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                        if (selectedIndex < 0) {
                                            selectedIndex = 0;
                                            listSprite.move(0, 20);
                                        }
                                    } else if (selectedIndex > 2 && selectedIndex < eventQueue.size() - 2) {
                                        selectedIndex--;
                                    } else if (selectedIndex >= eventQueue.size() - 2) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                    }
                                } else if (currentTab == 3) {
                                    if (accessoryList.size() <= 5) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                        if (selectedIndex < 0) {
                                            selectedIndex = 0;
                                            listSprite.move(0, 20);
                                        }
                                    } else if (selectedIndex <= 2) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                        if (selectedIndex < 0) {
                                            selectedIndex = 0;
                                            listSprite.move(0, 20);
                                        }
                                    } else if (selectedIndex > 2 && selectedIndex < accessoryList.size() - 2) {
                                        selectedIndex--;
                                    } else if (selectedIndex >= accessoryList.size() - 2) {
                                        selectedIndex--;
                                        listSprite.move(0, -20);
                                    }
                                }
                            }
                            if (isFlagSet(2)) {
                                TextRenderer.scrollOffset = 0;
                                if (currentTab == 1) {
                                    if (weaponList.size() <= 5) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                        if (selectedIndex > weaponList.size() - 1) {
                                            selectedIndex = weaponList.size() - 1;
                                            listSprite.move(0, -20);
                                        }
                                    } else if (selectedIndex < 2) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                    } else if (selectedIndex >= 2 && selectedIndex < weaponList.size() - 3) {
                                        selectedIndex++;
                                    } else if (selectedIndex >= weaponList.size() - 3) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                        if (selectedIndex > weaponList.size() - 1) {
                                            selectedIndex = weaponList.size() - 1;
                                            listSprite.move(0, -20);
                                        }
                                    }
                                } else if (currentTab == 2) {
                                    if (eventQueue.size() <= 5) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                        if (selectedIndex > eventQueue.size() - 1) {
                                            selectedIndex = eventQueue.size() - 1;
                                            listSprite.move(0, -20);
                                        }
                                    } else if (selectedIndex < 2) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                    } else if (selectedIndex >= 2 && selectedIndex < eventQueue.size() - 3) {
                                        selectedIndex++;
                                    } else if (selectedIndex >= eventQueue.size() - 3) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                        if (selectedIndex > eventQueue.size() - 1) {
                                            selectedIndex = eventQueue.size() - 1;
                                            listSprite.move(0, -20);
                                        }
                                    }
                                } else if (currentTab == 3) {
                                    if (accessoryList.size() <= 5) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                        if (selectedIndex > accessoryList.size() - 1) {
                                            selectedIndex = accessoryList.size() - 1;
                                            listSprite.move(0, -20);
                                        }
                                    } else if (selectedIndex < 2) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                    } else if (selectedIndex >= 2 && selectedIndex < accessoryList.size() - 3) {
                                        selectedIndex++;
                                    } else if (selectedIndex >= accessoryList.size() - 3) {
                                        selectedIndex++;
                                        listSprite.move(0, 20);
                                        if (selectedIndex > accessoryList.size() - 1) {
                                            selectedIndex = accessoryList.size() - 1;
                                            listSprite.move(0, -20);
                                        }
                                    }
                                }
                            }
                            // Opening the action menu for the chosen entry also requires a
                            // non-empty list.
                            if (isFlagSet(20480)
                                    && (currentTab == 1 && weaponList.size() > 0 || currentTab == 2 && eventQueue.size() > 0 || currentTab == 3 && accessoryList.size() > 0)) {
                                hintShown = false;
                                animating = true;
                                firstMenuItem.setFrame(4);
                                listSprite.setFrame(listSprite.getFrame() + 1);
                                if (currentTab == 1) {
                                    firstMenuItem.setPosition(112, 100);
                                } else if (currentTab == 2) {
                                    firstMenuItem.setPosition(112, 84);
                                } else if (currentTab == 3) {
                                    firstMenuItem.setPosition(112, 100);
                                }
                            }
                            if (isFlagSet(8192)) {
                                TextRenderer.scrollOffset = 0;
                                active2 = true;
                                hintShown = false;
                                firstMenuItem.setFrame(firstMenuItem.getFrame() - 1);
                                listSprite.playAnim(false);
                                selectedIndex = 0;
                            }
                        } else if (animating) {
                            if (isFlagSet(1)) {
                                // Action rows are 27 pixels apart: two for tab 1 (wrap 54), three
                                // for tab 2 (wrap 81) and one for tab 3.
                                detailIndex--;
                                firstMenuItem.move(0, -27);
                                if (currentTab == 1) {
                                    if (detailIndex < 0) {
                                        detailIndex = 1;
                                        firstMenuItem.move(0, 54);
                                    }
                                } else if (currentTab == 2) {
                                    if (detailIndex < 0) {
                                        detailIndex = 2;
                                        firstMenuItem.move(0, 81);
                                    }
                                } else if (currentTab == 3 && detailIndex < 0) {
                                    detailIndex = 0;
                                    firstMenuItem.move(0, 27);
                                }
                            }
                            if (isFlagSet(2)) {
                                detailIndex++;
                                firstMenuItem.move(0, 27);
                                if (currentTab == 1) {
                                    if (detailIndex > 1) {
                                        detailIndex = 0;
                                        firstMenuItem.move(0, -54);
                                    }
                                } else if (currentTab == 2) {
                                    if (detailIndex > 2) {
                                        detailIndex = 0;
                                        firstMenuItem.move(0, -81);
                                    }
                                } else if (currentTab == 3 && detailIndex > 0) {
                                    detailIndex = 0;
                                    firstMenuItem.move(0, -27);
                                }
                            }
                            if (isFlagSet(20480)) {
                                animating = false;
                                actionActive = true;
                                if (currentTab == 1) {
                                    if (detailIndex == 0) {
                                        firstMenuItem.setPosition(112, 84);
                                    } else {
                                        firstMenuItem.setPosition(112, 100);
                                    }
                                } else if (currentTab == 2) {
                                    if (detailIndex == 0) {
                                        firstMenuItem.setPosition(112, 84);
                                    } else if (detailIndex == 1) {
                                        // Tab 2 option 1 starts enhancement. effectVector collects
                                        // the accessories whose slot is 0 as materials, and
                                        // dialogOpen marks this mode.
                                        dialogOpen = true;
                                        firstMenuItem.setFrame(2);
                                        firstMenuItem.setPosition(80, 62);
                                        listSprite.playAnim(false);
                                        effectVector = new Vector();
                                        for (int i1 = 0; i1 < accessoryList.size(); i1++) {
                                            Item item;
                                            if ((item = (Item) accessoryList.elementAt(i1)).getSlot() == 0) {
                                                effectVector.addElement(item);
                                            }
                                        }
                                    } else if (detailIndex == 2) {
                                        firstMenuItem.setPosition(112, 100);
                                    }
                                } else if (currentTab == 3 && detailIndex == 0) {
                                    firstMenuItem.setPosition(112, 100);
                                }
                            }
                            if (isFlagSet(8192)) {
                                hintShown = true;
                                animating = false;
                                detailIndex = 0;
                                // Back to the list at y = 35 + currentTab * 31; tab 1 gives 66,
                                // the same place the chapter first opens.
                                firstMenuItem.setPosition(36, 35 + currentTab * 31);
                                firstMenuItem.setFrame(1);
                                listSprite.setFrame(listSprite.getFrame() - 1);
                            }
                        } else if (actionActive) {
                            // actionActive picks a target. With detailIndex 0 there is one row per
                            // party member, 27 pixels apart, so wrapping moves 27 * menuPageCount,
                            // which is 81 for three members.
                            if (isFlagSet(1)) {
                                if (currentTab == 1) {
                                    enhanceIndex--;
                                    firstMenuItem.move(0, -27);
                                    if (detailIndex == 0) {
                                        if (enhanceIndex < 0) {
                                            enhanceIndex = menuPageCount - 1;
                                            firstMenuItem.move(0, 27 * menuPageCount);
                                        }
                                    } else if (enhanceIndex < 0) {
                                        enhanceIndex = 1;
                                        firstMenuItem.move(0, 54);
                                    }
                                } else if (currentTab == 2) {
                                    if (detailIndex == 0) {
                                        enhanceIndex--;
                                        firstMenuItem.move(0, -27);
                                        if (enhanceIndex < 0) {
                                            enhanceIndex = menuPageCount - 1;
                                            firstMenuItem.move(0, 27 * menuPageCount);
                                        }
                                    } else if (detailIndex == 1) {
                                        // The enhancement material list scrolls with the five row
                                        // window rule, 20 pixels per row.
                                        TextRenderer.scrollOffset = 0;
                                        if (effectVector.size() <= 5) {
                                            enhanceIndex--;
                                            firstMenuItem.move(0, -20);
                                            if (enhanceIndex < 0) {
                                                enhanceIndex = 0;
                                                firstMenuItem.move(0, 20);
                                            }
                                        } else if (enhanceIndex <= 2) {
                                            enhanceIndex--;
                                            firstMenuItem.move(0, -20);
                                            if (enhanceIndex < 0) {
                                                enhanceIndex = 0;
                                                firstMenuItem.move(0, 20);
                                            }
                                        } else if (enhanceIndex > 2 && enhanceIndex < effectVector.size() - 2) {
                                            enhanceIndex--;
                                        } else if (enhanceIndex >= effectVector.size() - 2) {
                                            enhanceIndex--;
                                            firstMenuItem.move(0, -20);
                                        }
                                    } else if (detailIndex == 2) {
                                        enhanceIndex--;
                                        firstMenuItem.move(0, -27);
                                        if (enhanceIndex < 0) {
                                            enhanceIndex = 1;
                                            firstMenuItem.move(0, 54);
                                        }
                                    }
                                } else if (currentTab == 3) {
                                    enhanceIndex--;
                                    firstMenuItem.move(0, -27);
                                    if (enhanceIndex < 0) {
                                        enhanceIndex = 1;
                                        firstMenuItem.move(0, 54);
                                    }
                                }
                            }
                            if (isFlagSet(2)) {
                                if (currentTab == 1) {
                                    enhanceIndex++;
                                    firstMenuItem.move(0, 27);
                                    if (detailIndex == 0) {
                                        if (enhanceIndex > menuPageCount - 1) {
                                            enhanceIndex = 0;
                                            firstMenuItem.move(0, -27 * menuPageCount);
                                        }
                                    } else if (enhanceIndex > 1) {
                                        enhanceIndex = 0;
                                        firstMenuItem.move(0, -54);
                                    }
                                } else if (currentTab == 2) {
                                    if (detailIndex == 0) {
                                        enhanceIndex++;
                                        firstMenuItem.move(0, 27);
                                        if (enhanceIndex > menuPageCount - 1) {
                                            enhanceIndex = 0;
                                            firstMenuItem.move(0, -27 * menuPageCount);
                                        }
                                    } else if (detailIndex == 1) {
                                        TextRenderer.scrollOffset = 0;
                                        if (effectVector.size() <= 5) {
                                            enhanceIndex++;
                                            firstMenuItem.move(0, 20);
                                            if (enhanceIndex > effectVector.size() - 1) {
                                                enhanceIndex = effectVector.size() - 1;
                                                firstMenuItem.move(0, -20);
                                            }
                                        } else if (enhanceIndex < 2) {
                                            enhanceIndex++;
                                            firstMenuItem.move(0, 20);
                                        } else if (enhanceIndex >= 2 && enhanceIndex < effectVector.size() - 3) {
                                            enhanceIndex++;
                                        } else if (enhanceIndex >= effectVector.size() - 3) {
                                            enhanceIndex++;
                                            firstMenuItem.move(0, 20);
                                            if (enhanceIndex > effectVector.size() - 1) {
                                                enhanceIndex = effectVector.size() - 1;
                                                firstMenuItem.move(0, -20);
                                            }
                                        }
                                    } else if (detailIndex == 2) {
                                        enhanceIndex++;
                                        firstMenuItem.move(0, 27);
                                        if (enhanceIndex > 1) {
                                            enhanceIndex = 0;
                                            firstMenuItem.move(0, -54);
                                        }
                                    }
                                } else if (currentTab == 3) {
                                    enhanceIndex++;
                                    firstMenuItem.move(0, 27);
                                    if (enhanceIndex > 1) {
                                        enhanceIndex = 0;
                                        firstMenuItem.move(0, -54);
                                    }
                                }
                            }
                            if (isFlagSet(20480)) {
                                // detailIndex 0 applies the entry to the chosen member. Here
                                // enhanceIndex 0, 1 and 2 map to hero, ally and allyRole without
                                // regard to preferAlly.
                                if (detailIndex == 0) {
                                    if (currentTab == 1) {
                                        if (enhanceIndex == 0) {
                                            activeShop = hero;
                                        } else if (enhanceIndex == 1) {
                                            activeShop = ally;
                                        } else if (enhanceIndex == 2) {
                                            activeShop = allyRole;
                                        }
                                        if (weaponList.size() != 0) {
                                            dialog = useItem((Item) weaponList.elementAt(selectedIndex));
                                        }
                                        // The list may have shrunk, so the selection steps back to
                                        // keep the five row window filled and is then clamped to
                                        // the new last index. An emptied list leaves selectedIndex
                                        // 0.
                                        if (dialog.closable && weaponList.size() >= 5 && selectedIndex != weaponList.size() && selectedIndex > 2) {
                                            selectedIndex--;
                                        }
                                        if (selectedIndex >= weaponList.size()) {
                                            if (weaponList.size() < 5) {
                                                listSprite.move(0, -20);
                                            }
                                            if (--selectedIndex < 0) {
                                                selectedIndex = 0;
                                                listSprite.move(0, 20);
                                            }
                                        }
                                    } else if (currentTab == 2) {
                                        if (eventQueue.size() != 0) {
                                            if (enhanceIndex == 0) {
                                                dialog = hero.showDetail((Item) eventQueue.elementAt(selectedIndex));
                                            } else if (enhanceIndex == 1) {
                                                dialog = ally.showDetail((Item) eventQueue.elementAt(selectedIndex));
                                            } else if (enhanceIndex == 2) {
                                                dialog = allyRole.showDetail((Item) eventQueue.elementAt(selectedIndex));
                                            }
                                        }
                                        if (dialog.closable && eventQueue.size() >= 5 && selectedIndex != eventQueue.size() && selectedIndex > 2) {
                                            selectedIndex--;
                                        }
                                        if (selectedIndex >= eventQueue.size()) {
                                            if (eventQueue.size() < 5) {
                                                listSprite.move(0, -20);
                                            }
                                            if (--selectedIndex < 0) {
                                                selectedIndex = 0;
                                                listSprite.move(0, 20);
                                            }
                                        }
                                    } else if (currentTab == 3) {
                                        if (enhanceIndex == 0) {
                                            // Tab 3 option 0 passes the entry to applyItem, then
                                            // re-clamps the selection the same way.
                                            applyItem((Item) accessoryList.elementAt(selectedIndex));
                                            if (accessoryList.size() >= 5 && selectedIndex != accessoryList.size() && selectedIndex > 2) {
                                                selectedIndex--;
                                            }
                                            if (selectedIndex >= accessoryList.size()) {
                                                if (accessoryList.size() < 5) {
                                                    listSprite.move(0, -20);
                                                }
                                                if (--selectedIndex < 0) {
                                                    selectedIndex = 0;
                                                    listSprite.move(0, 20);
                                                }
                                            }
                                            dialog = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                        } else if (enhanceIndex == 1) {
                                            animating = true;
                                            actionActive = false;
                                            firstMenuItem.setPosition(112, 100);
                                            detailIndex = 0;
                                            enhanceIndex = 0;
                                        }
                                    }
                                    // Unless animating was set just above, this leaves only the
                                    // branch that waits for 20480 to close the message and return
                                    // to the list.
                                    actionActive = false;
                                } else if (detailIndex == 1) {
                                    if (currentTab == 1) {
                                        if (enhanceIndex == 0) {
                                            applyItem((Item) weaponList.elementAt(selectedIndex));
                                            if (weaponList.size() >= 5 && selectedIndex != weaponList.size() && selectedIndex > 2) {
                                                selectedIndex--;
                                            }
                                            if (selectedIndex >= weaponList.size()) {
                                                if (weaponList.size() < 5) {
                                                    listSprite.move(0, -20);
                                                }
                                                if (--selectedIndex < 0) {
                                                    selectedIndex = 0;
                                                    listSprite.move(0, 20);
                                                }
                                            }
                                            dialog = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                        } else if (enhanceIndex == 1) {
                                            animating = true;
                                            actionActive = false;
                                            firstMenuItem.setPosition(112, 100);
                                            detailIndex = 0;
                                            enhanceIndex = 0;
                                        }
                                        actionActive = false;
                                    } else if (currentTab == 2 && accessoryList.size() != 0) {
                                        firstMenuItem.playAnim(false);
                                        actionActive = false;
                                        busy = true;
                                    }
                                } else if (detailIndex == 2 && currentTab == 2) {
                                    if (enhanceIndex == 0) {
                                        applyItem((Item) eventQueue.elementAt(selectedIndex));
                                        if (eventQueue.size() >= 5 && selectedIndex != eventQueue.size() && selectedIndex > 2) {
                                            selectedIndex--;
                                        }
                                        if (selectedIndex >= eventQueue.size()) {
                                            if (eventQueue.size() < 5) {
                                                listSprite.move(0, -20);
                                            }
                                            if (--selectedIndex < 0) {
                                                selectedIndex = 0;
                                                listSprite.move(0, 20);
                                            }
                                        }
                                        actionActive = false;
                                        dialog = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                    } else if (enhanceIndex == 1) {
                                        animating = true;
                                        actionActive = false;
                                        firstMenuItem.setPosition(112, 86);
                                        detailIndex = 0;
                                        enhanceIndex = 0;
                                    }
                                }
                            }
                            if (isFlagSet(8192)) {
                                animating = true;
                                actionActive = false;
                                detailIndex = 0;
                                enhanceIndex = 0;
                                if (currentTab == 1) {
                                    firstMenuItem.setPosition(112, 100);
                                } else if (currentTab == 2) {
                                    firstMenuItem.setFrame(4);
                                    firstMenuItem.setPosition(112, 86);
                                    dialogOpen = false;
                                    effectVector = null;
                                    listSprite.playAnim(true);
                                } else if (currentTab == 3) {
                                    firstMenuItem.setPosition(112, 100);
                                }
                            }
                        } else if (!dialogOpen) {
                            if (isFlagSet(20480)) {
                                dialog = null;
                                hintShown = true;
                                animating = false;
                                detailIndex = 0;
                                enhanceIndex = 0;
                                firstMenuItem.setPosition(36, 35 + currentTab * 31);
                                firstMenuItem.setFrame(1);
                                listSprite.setFrame(listSprite.getFrame() - 1);
                                actionActive = false;
                            }
                        } else if (dialog == null) {
                            if (isFlagSet(20480)) {
                                busy = false;
                                Item material = (Item) effectVector.elementAt(enhanceIndex);
                                Item equipment;
                                int failChance;
                                // the failure chance grows with the upgrade level
                                if ((failChance = (equipment = (Item) eventQueue.elementAt(selectedIndex)).getUpgradeLevel()) == 0) {
                                    failChance = 0;
                                } else if (failChance == 1) {
                                    failChance = 20;
                                } else if (failChance == 2) {
                                    failChance = 40;
                                }
                                // Level 3 is not mapped above, so failChance keeps the value 3 and
                                // the attempt is refused as already at the top level.
                                if (failChance == 3) {
                                    dialog = new MessageBox(true,
                                            "\u8be5\u88c5\u5907\u5df2\u5f3a\u5316\u5230\u6700\u9ad8\u7ea7\u522b\uff01");
                                } else {
                                    int goldLeft;
                                    // every attempt costs 300 gold
                                    if ((goldLeft = gold - 300) < 0) {
                                        dialog = new MessageBox(true, "\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5f3a\u5316\uff01");
                                    } else {
                                        // Success needs the roll to exceed failChance, so a roll
                                        // equal to it fails; at level 1, rolls up to 20 fail.
                                        if (TextRenderer.randomInt(100) > failChance) {
                                            equipment.mergeWith(Item.copyItem(material));
                                            dialog = new MessageBox(true, "\u5f3a\u5316\u6210\u529f!");
                                        } else {
                                            dialog = new MessageBox(true, "\u5f3a\u5316\u5931\u8d25!");
                                        }
                                        // Gold and one unit of the material are spent whether the
                                        // attempt succeeds or fails.
                                        gold = goldLeft;
                                        consumeOne(material);
                                    }
                                }
                            }
                            // 8192 leaves the confirm and returns to material selection.
                            if (isFlagSet(8192)) {
                                firstMenuItem.playAnim(true);
                                actionActive = true;
                                busy = false;
                            }
                        } else if (isFlagSet(20480)) {
                            dialog = null;
                            hintShown = true;
                            animating = false;
                            detailIndex = 0;
                            enhanceIndex = 0;
                            firstMenuItem.setPosition(36, 35 + currentTab * 31);
                            firstMenuItem.setFrame(1);
                            listSprite.setFrame(listSprite.getFrame() - 1);
                            actionActive = false;
                            dialogOpen = false;
                            busy = false;
                            effectVector = null;
                        }
                    }
                    drawInventoryPanel(screenGraphics, panelImage, 36, 70);
                } else if (currentChapter == 3) {
                    if (!running) {
                        if (active2) {
                            // Chapter 3 accepts all four directions for switching member.
                            if (isFlagSet(4) || isFlagSet(1)) {
                                if (--currentTab <= 0) {
                                    currentTab = menuPageCount;
                                }
                                if (currentTab == 1) {
                                    activeShop = hero;
                                } else if (currentTab == 2) {
                                    if (preferAlly) {
                                        activeShop = allyRole;
                                    } else {
                                        activeShop = ally;
                                    }
                                } else if (currentTab == 3) {
                                    activeShop = allyRole;
                                }
                            }
                            if (isFlagSet(8) || isFlagSet(2)) {
                                if (++currentTab > menuPageCount) {
                                    currentTab = 1;
                                }
                                if (currentTab == 1) {
                                    activeShop = hero;
                                } else if (currentTab == 2) {
                                    if (preferAlly) {
                                        activeShop = allyRole;
                                    } else {
                                        activeShop = ally;
                                    }
                                } else if (currentTab == 3) {
                                    activeShop = allyRole;
                                }
                            }
                            if (isFlagSet(20480)) {
                                firstMenuItem.setFrame(firstMenuItem.getFrame() + 1);
                                listSprite.setFrame(9);
                                listSprite.setPosition(103, 63);
                                active2 = false;
                                hintShown = true;
                                // Command rows run 1 to 5, 20 pixels apart; wrapping moves 100,
                                // five rows.
                                selectedIndex = 1;
                            }
                            if (isFlagSet(8192)) {
                                running = true;
                                currentTab = 1;
                                activeShop = hero;
                                firstMenuItem.playAnim(false);
                            }
                        } else if (hintShown) {
                            if (isFlagSet(1)) {
                                TextRenderer.scrollOffset = 0;
                                selectedIndex--;
                                listSprite.move(0, -20);
                                if (selectedIndex <= 0) {
                                    selectedIndex = 5;
                                    listSprite.move(0, 100);
                                }
                            }
                            if (isFlagSet(2)) {
                                TextRenderer.scrollOffset = 0;
                                selectedIndex++;
                                listSprite.move(0, 20);
                                if (selectedIndex > 5) {
                                    selectedIndex = 1;
                                    listSprite.move(0, -100);
                                }
                            }
                            if (isFlagSet(20480)) {
                                hintShown = false;
                                animating = true;
                                listSprite.setPosition(103, 63);
                                TextRenderer.scrollOffset = 0;
                                // The state entered here browses equipList with detailIndex, using
                                // the five row window rule.
                                executeCommand(selectedIndex);
                            }
                            if (isFlagSet(8192)) {
                                active2 = true;
                                firstMenuItem.setFrame(5);
                                firstMenuItem.setPosition(34, 68);
                                listSprite.playAnim(false);
                                selectedIndex = 0;
                            }
                        } else if (animating) {
                            if (isFlagSet(1)) {
                                TextRenderer.scrollOffset = 0;
                                if (equipList.size() <= 5) {
                                    detailIndex--;
                                    listSprite.move(0, -20);
                                    if (detailIndex < 0) {
                                        detailIndex = 0;
                                        listSprite.move(0, 20);
                                    }
                                } else if (detailIndex <= 2) {
                                    detailIndex--;
                                    listSprite.move(0, -20);
                                    if (detailIndex < 0) {
                                        detailIndex = 0;
                                        listSprite.move(0, 20);
                                    }
                                } else if (detailIndex > 2 && detailIndex < equipList.size() - 2) {
                                    detailIndex--;
                                } else if (detailIndex >= equipList.size() - 2) {
                                    detailIndex--;
                                    listSprite.move(0, -20);
                                }
                            }
                            if (isFlagSet(2)) {
                                TextRenderer.scrollOffset = 0;
                                if (equipList.size() <= 5) {
                                    detailIndex++;
                                    listSprite.move(0, 20);
                                    if (detailIndex > equipList.size() - 1) {
                                        detailIndex = equipList.size() - 1;
                                        listSprite.move(0, -20);
                                    }
                                } else if (detailIndex < 2) {
                                    detailIndex++;
                                    listSprite.move(0, 20);
                                } else if (detailIndex >= 2 && detailIndex < equipList.size() - 3) {
                                    detailIndex++;
                                } else if (detailIndex >= equipList.size() - 3) {
                                    detailIndex++;
                                    listSprite.move(0, 20);
                                    if (detailIndex > equipList.size() - 1) {
                                        detailIndex = equipList.size() - 1;
                                        listSprite.move(0, -20);
                                    }
                                }
                            }
                            if (isFlagSet(20480) && equipList.size() != 0) {
                                animating = false;
                                actionActive = true;
                                listSprite.playAnim(false);
                            }
                            if (isFlagSet(8192)) {
                                hintShown = true;
                                animating = false;
                                // Restores the command cursor at y = 63 + (selectedIndex - 1) *
                                // 20; command 3 gives 103.
                                int listY = 63 + (selectedIndex - 1) * 20;
                                listSprite.setScrollY(listY);
                                detailIndex = 0;
                            }
                        } else if (actionActive) {
                            if (isFlagSet(20480)) {
                                Item item = (Item) equipList.elementAt(detailIndex);
                                dialog = activeShop.showDetail(item);
                                actionActive = false;
                            }
                            if (isFlagSet(8192)) {
                                animating = true;
                                actionActive = false;
                                listSprite.playAnim(true);
                            }
                        } else if (isFlagSet(20480)) {
                            dialog = null;
                            hintShown = true;
                            animating = false;
                            int listY = 63 + (selectedIndex - 1) * 20;
                            listSprite.setScrollY(listY);
                            listSprite.playAnim(true);
                            detailIndex = 0;
                        }
                    }
                    drawItemList(screenGraphics, panelImage, 36, 70);
                } else if (currentChapter == 4) {
                    if (!running) {
                        if (active2) {
                            if (isFlagSet(4)) {
                                if (--currentTab <= 0) {
                                    currentTab = menuPageCount;
                                }
                                if (currentTab == 1) {
                                    activeShop = hero;
                                } else if (currentTab == 2) {
                                    if (preferAlly) {
                                        activeShop = allyRole;
                                    } else {
                                        activeShop = ally;
                                    }
                                } else if (currentTab == 3) {
                                    activeShop = allyRole;
                                }
                            }
                            if (isFlagSet(8)) {
                                if (++currentTab > menuPageCount) {
                                    currentTab = 1;
                                }
                                if (currentTab == 1) {
                                    activeShop = hero;
                                } else if (currentTab == 2) {
                                    if (preferAlly) {
                                        activeShop = allyRole;
                                    } else {
                                        activeShop = ally;
                                    }
                                } else if (currentTab == 3) {
                                    activeShop = allyRole;
                                }
                            }
                            // Chapter 4 opens only when the member shown has items.
                            if (isFlagSet(20480) && activeShop.getItems().size() != 0) {
                                firstMenuItem.setFrame(firstMenuItem.getFrame() + 1);
                                listSprite.setFrame(9);
                                listSprite.setPosition(108, 56);
                                active2 = false;
                            }
                            if (isFlagSet(8192)) {
                                running = true;
                                currentTab = 1;
                                activeShop = hero;
                                firstMenuItem.playAnim(false);
                            }
                        } else {
                            if (isFlagSet(1)) {
                                TextRenderer.scrollOffset = 0;
                                selectedIndex--;
                                // Rows are 23 pixels apart and the list wraps both ways; with 4
                                // items, wrapping moves 92.
                                listSprite.move(0, -23);
                                int size = activeShop.getItems().size();
                                if (selectedIndex < 0) {
                                    selectedIndex = size - 1;
                                    listSprite.move(0, size * 23);
                                }
                            }
                            if (isFlagSet(2)) {
                                TextRenderer.scrollOffset = 0;
                                selectedIndex++;
                                listSprite.move(0, 23);
                                int size = activeShop.getItems().size();
                                if (selectedIndex > size - 1) {
                                    selectedIndex = 0;
                                    listSprite.move(0, -size * 23);
                                }
                            }
                            if (isFlagSet(8192)) {
                                selectedIndex = 0;
                                firstMenuItem.setFrame(11);
                                listSprite.playAnim(false);
                                active2 = true;
                            }
                        }
                    }
                    drawStatusBar(screenGraphics, panelImage, 36, 70);
                } else if (currentChapter == 5) {
                    // Chapter 5 only listens for 8192.
                    if (isFlagSet(8192)) {
                        running = true;
                        currentTab = 1;
                        activeShop = hero;
                        firstMenuItem.playAnim(false);
                    }
                    drawHeaderFooter(screenGraphics, panelImage, 36, 70);
                } else if (currentChapter == 6) {
                    if (!running) {
                        if (active2) {
                            // Six options 28 pixels apart; wrapping moves 168.
                            if (isFlagSet(1)) {
                                currentTab--;
                                firstMenuItem.move(0, -28);
                                if (currentTab <= 0) {
                                    currentTab = 6;
                                    firstMenuItem.move(0, 168);
                                }
                            }
                            if (isFlagSet(2)) {
                                currentTab++;
                                firstMenuItem.move(0, 28);
                                if (currentTab > 6) {
                                    currentTab = 1;
                                    firstMenuItem.move(0, -168);
                                }
                            }
                            if (isFlagSet(20480)) {
                                if (currentTab == 1) {
                                    active2 = false;
                                    hintShown = true;
                                    firstMenuItem.setFrame(9);
                                    firstMenuItem.setPosition(68, 64);
                                } else if (currentTab == 2) {
                                    active2 = false;
                                    firstMenuItem.playAnim(false);
                                } else if (currentTab == 3) {
                                    active2 = false;
                                    hintShown = true;
                                    firstMenuItem.setFrame(18);
                                    firstMenuItem.setPosition(43, 78);
                                } else if (currentTab == 4) {
                                    active2 = false;
                                    firstMenuItem.setFrame(4);
                                    firstMenuItem.setPosition(47, 164);
                                } else if (currentTab == 5) {
                                    active2 = false;
                                    firstMenuItem.playAnim(false);
                                } else if (currentTab == 6) {
                                    active2 = false;
                                    battleEnded = true;
                                }
                            }
                            if (isFlagSet(8192)) {
                                currentTab = 1;
                                running = true;
                                firstMenuItem.playAnim(false);
                            }
                        } else if (currentTab == 1) {
                            updateCraftMenu();
                        } else if (currentTab == 2) {
                            if (isFlagSet(8192)) {
                                active2 = true;
                                firstMenuItem.playAnim(true);
                            }
                        } else if (currentTab == 3) {
                            updateSaveMenu();
                        } else if (currentTab == 4) {
                            updateSoundOption();
                        } else if (currentTab == 5) {
                            if (isFlagSet(8192)) {
                                active2 = true;
                                firstMenuItem.playAnim(true);
                            }
                        } else if (currentTab == 6) {
                            // 4096 confirms the exit. The pause menu closes, phase 3 starts a
                            // transition through busy3, and cameraTop starts at the screen width.
                            // 20480 is 16384 + 4096, so it shares the bit tested here.
                            if (isFlagSet(4096)) {
                                currentChapter = 1;
                                currentTab = 1;
                                actionPending2 = false;
                                running = true;
                                firstMenuItem.playAnim(false);
                                phase = 3;
                                busy3 = true;
                                battleFlag = true;
                                cameraTop = GameConfig.screenWidth;
                                battleEnded = false;
                            }
                            if (isFlagSet(8192)) {
                                active2 = true;
                                battleEnded = false;
                            }
                        }
                    }
                    // Once the transition starts, the panel is no longer drawn.
                    if (!busy3) {
                        drawMainPanel(screenGraphics, panelImage, 36, 70);
                    }
                }
            }
            if (running && actionPending2) {
                // Strip navigation cycles chapters 1 to 6. Up plays animation currentChapter + 6
                // and down plays currentChapter, both after the index has changed.
                if (isFlagSet(1)) {
                    if (--currentChapter <= 0) {
                        currentChapter = 6;
                    }
                    marker.playAnim(currentChapter + 6, false);
                }
                if (isFlagSet(2)) {
                    if (++currentChapter > 6) {
                        currentChapter = 1;
                    }
                    marker.playAnim(currentChapter, false);
                }
                // Opening a chapter places the cursor for it; chapter 5 leaves the cursor where it
                // is.
                if (isFlagSet(20480)) {
                    running = false;
                    if (currentChapter == 1) {
                        cursorSprite.setFrame(0);
                        firstMenuItem.setFrame(11);
                        firstMenuItem.setPosition(123, 112);
                    } else if (currentChapter == 2) {
                        firstMenuItem.setFrame(0);
                        firstMenuItem.setPosition(36, 66);
                    } else if (currentChapter == 3) {
                        firstMenuItem.setFrame(5);
                        firstMenuItem.setPosition(34, 68);
                    } else if (currentChapter == 4) {
                        firstMenuItem.setFrame(11);
                        firstMenuItem.setPosition(28, 144);
                    } else if (currentChapter == 6) {
                        firstMenuItem.setFrame(17);
                        firstMenuItem.setPosition(65, 67);
                    }
                }
            }
        }
        if (showStatus) {
            drawStatusOverlay(screenGraphics, 32);
        }
        // cacheBusy arms a trigger at the spawn point. When the hero's anchor point enters the 16
        // by 16 box above it, the hero lands, stops mid-step and battleActive starts.
        if (cacheBusy && rectsOverlap(spawnX - 8, spawnY - 16, 16, 16, anchorX, anchorY, 0, 0)) {
            if (!autoScroll) {
                autoScroll = true;
            }
            if (actionMode == 1) {
                setAnimation(1, false);
            } else if (actionMode == 2) {
                setAnimation(2, false);
            } else if (actionMode == 3) {
                setAnimation(3, false);
            } else if (actionMode == 4) {
                setAnimation(4, false);
            }
            if (!cameraFollow) {
                hero.playAnim(false);
            }
            currentMood = 0;
            actionPending = false;
            battleActive = true;
            sprites[bottomLimit - 1].playAnim(false);
        }
        if (battleActive) {
            // Clearing cacheBusy on every battle frame makes the trigger fire once.
            cacheBusy = false;
            redraw();
        }
        if (messageActive) {
            drawBottomBar(screenGraphics, backgroundImage, 0, 264);
            screenGraphics.setFont(TextRenderer.textFont);
            // The count drawText returns is kept as effectStep for paging on the next press.
            effectStep = TextRenderer.drawText(screenGraphics, effectName, 15, 271, 204, GameConfig.textColor, 0, 2);
        }
        // Menu sprites are drawn after the map and panels so they stay on top; the message box is
        // drawn after them.
        firstMenuItem.draw(screenGraphics);
        firstMenuItem.update();
        listSprite.draw(screenGraphics);
        listSprite.update();
        cursorSprite.draw(screenGraphics);
        cursorSprite.update();
        if (alarmTriggered) {
            showNotice("\u524d\u65b9\u5730\u56fe\u4e0d\u80fd\u524d\u8fdb\u8bf7\u67e5\u770b\u4efb\u52a1\uff01");
            if (isFlagSet(20480)) {
                alarmTriggered = false;
                blockedTimer = 39;
            }
        }
        if (dialog != null) {
            drawMessageBox(screenGraphics, panelImage, dialog.message);
        }
        if (!battleActive && !actionPending2 && !shopOpen) {
            // outlined text
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.drawString(fpsText, 8, 9, 20);
            screenGraphics.drawString(fpsText, 10, 9, 20);
            screenGraphics.drawString(fpsText, 9, 8, 20);
            screenGraphics.drawString(fpsText, 9, 10, 20);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawString(fpsText, 9, 9, 20);
        }
        if (minimapVisible && !battleActive && !actionPending2 && !shopOpen && levelCap < 33) {
            // minimap in the top right corner, one pixel per 16 pixel tile
            int mapLeft = GameConfig.screenWidth - imageGlow.getWidth();
            int height = imageGlow.getHeight();
            screenGraphics.setClip(mapLeft, 0, imageGlow.getWidth(), height);
            screenGraphics.drawImage(imageGlow, GameConfig.screenWidth, 0, 24);
            // One minimap pixel stands for 16 world pixels, so anchorX 320 puts the hero marker 20
            // pixels right of mapLeft.
            int heroX = mapLeft + anchorX / 16;
            int heroY = anchorY / 16;
            screenGraphics.setColor(255, 0, 0);
            screenGraphics.fillRect(heroX, heroY, 2, 2);
            for (int i4 = 0; i4 < effectSpriteCount; i4++) {
                int markerX = mapLeft + effectLayout[i4][1] / 16;
                int markerY = effectLayout[i4][2] / 16;
                screenGraphics.setColor(0, 255, 255);
                screenGraphics.fillRect(markerX, markerY, 2, 2);
            }
        }
        // While busy3 is set, runTransition takes over at the end of each frame.
        if (busy3) {
            if (cacheVersion == 1) {
                bossIndex = 7;
            }
            runTransition();
        }
        if (battleEnded) {
            // Drawn last so the exit confirm covers everything else.
            drawExitConfirm(screenGraphics);
        }
    }
}
