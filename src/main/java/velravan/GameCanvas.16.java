package velravan;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类（Canvas）
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 缓存用后台画布 */
    private Image cacheImage = null;

    /** Graphics */
    private Graphics g;

    /** 游戏控制标志 */
    private static boolean isRunning = false;
    private static boolean paused;
    private static boolean soundOn = false;
    private static boolean isFocused = true;
    private static byte gameState;
    private static boolean alternateUpdate = false;

    private int timeCounter;
    private boolean shaking = false;
    private boolean isKeyPressed = false;
    private boolean newGame = false;
    private boolean controlFlag = false;
    private boolean mapMoving = false;
    private boolean pause = false;
    private static byte playerId = 1;
    private static int sound = 0;
    private static int selection = 0;
    private static int getselection = 0;
    private static boolean isPopup = false;
    private byte drawMode = 34;
    private static int targetMapId = ((GameCanvas) null).initialMapId;

    private boolean paintAll = true;
    private static byte partySize = 1;
    private static boolean secondMemberAway = true;
    private static boolean thirdMemberAway = true;
    static boolean secondMemberFollowing = false;
    static boolean thirdMemberFollowing = false;
    private byte buttonLayout = 0;
    private byte[] map_number = new byte[1];
    private String version = "";
    private boolean callSystem = true;
    private MapController map;

    /**
     * Pixel distance moved per frame by scripted walking and camera scrolling.
     */
    public static int levels = 4;
    private int entryX;
    private int entryY;
    private int entryDirection;
    private Image dialogImage;
    private Image emoteImage;
    private Image portraitImage;
    private Player leader;
    public static Player player;
    public static Player hero;
    private Sprite effectSprite;
    private Sprite loopSprite;
    private boolean loopSpriteShown = false;
    private boolean autoWalking;
    private int leaderX;
    private int leaderY;
    public static int thisTimes;
    private int leaderDirection;
    public static Sprite[] npcSprites;
    private static int money = 0;
    private int dialogueIndex = 0;
    private Vector items = new Vector();
    private int npcCount;
    private int[] shopItemIds;
    private int[] shopItemPrices;
    private int shopMode = 0;
    private int[][] npcTable;
    private short battleId = 0;
    private short battleScene;
    private boolean cutscene = false;
    private boolean dialogOpen = false;
    private boolean screenFaded = false;
    private static byte[] file;
    private static Vector strings = new Vector();
    /**
     * Indexed as [script][command][slot]. A script entry stays null until it is loaded.
     */
    private static short[][][] pointers;
    private static short[] ids;
    /**
     * Greater than 0 while a called script can be returned to with command -3.
     */
    private static byte sceneQty;
    private static short jumpPoint;
    private static short currentPointer;
    private int stepCount;
    private int stepTarget;
    /**
     * Direction 1–4 while moving. Case 17 reuses it as the action to set afterwards.
     */
    private int moveDirection;
    private int moverId;
    private String curDialog;
    private int expression;
    private int emoteId;
    private int emoteTick;
    private String dialogText;
    private byte dialogLines;
    private boolean dialogScrolls;
    private int dialogLine;
    private int dialogOffset;
    /**
     * True when the current command has not yet run its setup frame. Multi-frame commands clear it
     * on setup and set it again when they finish.
     */
    private boolean commandStart;
    private boolean teleportPending;
    private boolean xReached;
    private boolean yReached;
    private int offsetX;
    private int offsetY;
    private int movedX;
    private int movedY;
    private int cameraTargetX;
    private int cameraTargetY;
    private Sprite photoSprite;
    private int textBlue;
    private boolean fadingIn;
    public static Vector transactions = new Vector();

    // 执行当前脚本中的一条命令
    private void doAction() {
        try {
            // An out-of-range pointer makes the frame a no-op. advanceCounters is not reached
            // either.
            if (currentPointer < 0 || currentPointer >= pointers[jumpPoint].length) {
                return;
            }
            //解析script缓存数据
            if (pointers[jumpPoint] == null) {
                loadScript(jumpPoint, true);
            }

            short cmd;
            // Command records are read as [command, parameter count, ..., p0, ..., p1, ...]. When
            // the command is -1 no parameters are copied, and ids still holds the previous
            // command's values.
            if ((cmd = pointers[jumpPoint][currentPointer][0]) != -1) {
                short paramCount = pointers[jumpPoint][currentPointer][1];
                int paramIndex = 3;
                // Parameters sit in every second slot starting at index 3. A count of 3 reads
                // slots 3, 5 and 7. ids must be at least paramCount long.
                for (int j = 0; j < paramCount; j++) {
                    // 把数据取出放到参数数组
                    ids[j] = pointers[jumpPoint][currentPointer][paramIndex];
                    paramIndex += 2;
                }
            }
            // commandStart 为 true 时表示命令首次执行，需要先初始化
            switch (cmd) {
                case -6:
                    markScript(ids[0]);
                    break;
                case -5:
                    loadScript(ids[0], true);
                    break;
                case -4:
                    stopScript();
                    break;
                case -3:
                    // 跳回
                    if (sceneQty > 0) {
                        returnFromCall();
                        break;
                    }
                    return;
                case -2:
                    // 跳转：使用调用返回
                    pushCall();
                    loadScript(jumpPoint, true);
                    return;
                case -1:
                    finishScript();
                    break;
                case 1: {
                    String temp = (String) strings.elementAt(ids[0]);
                    String temp1 = (String) strings.elementAt(ids[1]);
                    logByLevel(ids[4], temp, temp1);
                    break;
                }
                case 2:
                    // The first frame only fetches the text. Later frames draw it.
                    if (commandStart) {
                        curDialog = (String) strings.elementAt(ids[0]);
                        commandStart = false;
                        break;
                    }
                    drawMessage(curDialog);
                    break;
                case 3: {
                    short varIndex = ids[0];
                    short value = ids[1];
                    // The value is narrowed to a byte, so 300 becomes 44. Slots 0–2 are also
                    // mirrored into drawMode, buttonLayout and paintAll, and for slot 2 only 0 and
                    // 1 change paintAll.
                    file[varIndex] = (byte) value;
                    if (varIndex == 0) {
                        drawMode = file[varIndex];
                    } else if (varIndex == 1) {
                        buttonLayout = file[varIndex];
                    } else if (varIndex == 2) {
                        byte flag;
                        if ((flag = file[varIndex]) == 0) {
                            paintAll = false;
                        } else if (flag == 1) {
                            paintAll = true;
                        }
                    }
                    currentPointer++;
                    break;
                }
                case 4:
                    // 角色移动到指定坐标
                    if (commandStart) {
                        short who = ids[0];
                        short action = ids[1];
                        short dir = ids[2];
                        short dest = ids[3];
                        // Direction codes are 1 up (Y decreases), 2 down, 3 left and 4 right, and
                        // stepTarget is the distance in pixels along that axis. Any other code
                        // leaves stepTarget at 0, so the command ends on the next frame.
                        moveDirection = dir;
                        if (who == 1) {
                            leader.setAction(action);
                            moverId = 1;
                            if (moveDirection == 1) {
                                stepTarget = leader.getY() - dest;
                                faceDirection(1, true);
                            } else if (moveDirection == 2) {
                                stepTarget = dest - leader.getY();
                                faceDirection(2, true);
                            } else if (moveDirection == 3) {
                                stepTarget = leader.getX() - dest;
                                faceDirection(3, true);
                            } else if (moveDirection == 4) {
                                stepTarget = dest - leader.getX();
                                faceDirection(4, true);
                            }
                        } else if (who == 2) {
                            player.setAction(action);
                            moverId = 2;
                            if (moveDirection == 1) {
                                stepTarget = player.getY() - dest;
                            } else if (moveDirection == 2) {
                                stepTarget = dest - player.getY();
                            } else if (moveDirection == 3) {
                                stepTarget = player.getX() - dest;
                            } else if (moveDirection == 4) {
                                stepTarget = dest - player.getX();
                            }
                        } else if (who == 3) {
                            hero.setAction(action);
                            moverId = 3;
                            if (moveDirection == 1) {
                                stepTarget = hero.getY() - dest;
                            } else if (moveDirection == 2) {
                                stepTarget = dest - hero.getY();
                            } else if (moveDirection == 3) {
                                stepTarget = hero.getX() - dest;
                            } else if (moveDirection == 4) {
                                stepTarget = dest - hero.getX();
                            }
                        } else if (who > 3) {
                            // npcTable rows map a script id (column 0) to an npcSprites index
                            // (column 1). The loop does not stop at the first match, so the last
                            // matching row wins. With no match, moverId and stepTarget keep their
                            // earlier values.
                            for (int i = 0; i < npcCount; i++) {
                                if (npcTable[i][0] == who) {
                                    // From here moverId holds a sprite index rather than the
                                    // script id, and the stepping branch below uses it as that
                                    // index.
                                    moverId = npcTable[i][1];
                                    npcSprites[moverId].setAction(action);
                                    if (moveDirection == 1) {
                                        stepTarget = npcSprites[moverId].getY() - dest;
                                    } else if (moveDirection == 2) {
                                        stepTarget = dest - npcSprites[moverId].getY();
                                    } else if (moveDirection == 3) {
                                        stepTarget = npcSprites[moverId].getX() - dest;
                                    } else if (moveDirection == 4) {
                                        stepTarget = dest - npcSprites[moverId].getX();
                                    }
                                }
                            }
                        }
                        commandStart = false;
                        break;
                    }
                    // The count is raised before the comparison. A distance of 40 at levels 4
                    // moves on 9 frames (stepCount 4 to 36), and the frame where stepCount reaches
                    // 40 ends the command. A negative distance (destination behind the mover) ends
                    // it on the first such frame without moving.
                    stepCount += levels;
                    if (stepCount < stepTarget) {
                        if (moverId == 1) {
                            if (moveDirection == 1) {
                                walkUp();
                                break;
                            }
                            if (moveDirection == 2) {
                                walkDown();
                                break;
                            }
                            if (moveDirection == 3) {
                                walkLeft();
                                break;
                            }
                            if (moveDirection == 4) {
                                walkRight();
                            }
                            break;
                        }
                        if (moverId == 2) {
                            if (moveDirection == 1) {
                                player.move(0, -levels);
                                break;
                            }
                            if (moveDirection == 2) {
                                player.move(0, levels);
                                break;
                            }
                            if (moveDirection == 3) {
                                player.move(-levels, 0);
                                break;
                            }
                            if (moveDirection == 4) {
                                player.move(levels, 0);
                            }
                            break;
                        }
                        if (moverId == 3) {
                            if (moveDirection == 1) {
                                hero.move(0, -levels);
                                break;
                            }
                            if (moveDirection == 2) {
                                hero.move(0, levels);
                                break;
                            }
                            if (moveDirection == 3) {
                                hero.move(-levels, 0);
                                break;
                            }
                            if (moveDirection == 4) {
                                hero.move(levels, 0);
                            }
                            break;
                        }
                        if (moverId > 3) {
                            if (moveDirection == 1) {
                                npcSprites[moverId].move(0, -levels);
                                break;
                            }
                            if (moveDirection == 2) {
                                npcSprites[moverId].move(0, levels);
                                break;
                            }
                            if (moveDirection == 3) {
                                npcSprites[moverId].move(-levels, 0);
                                break;
                            }
                            if (moveDirection == 4) {
                                npcSprites[moverId].move(levels, 0);
                            }
                        }
                        break;
                    }
                    // Reset every per-command field so the next command that moves a character
                    // starts from commandStart = true and a zero count.
                    currentPointer++;
                    stepCount = 0;
                    moverId = 0;
                    moveDirection = 0;
                    stepTarget = 0;
                    commandStart = true;
                    break;
                case 5:
                    // 画面渐暗
                    if (!screenFaded) {
                        // Fades 2 units per frame up to 32. drawFade gets 2, 4, ... 32 over 16
                        // frames, then the 17th frame fills fully, marks the screen faded and
                        // advances.
                        stepTarget = 32;
                        stepCount += 2;
                        if (stepCount <= stepTarget) {
                            drawFade(g, stepCount);
                            break;
                        }
                        fillFade(g, 32);
                        stepCount = 0;
                        screenFaded = true;
                        currentPointer++;
                    }
                    break;
                case 6:
                    // 画面渐亮
                    if (screenFaded) {
                        screenFaded = false;
                        break;
                    }
                    stepTarget = 32;
                    stepCount += 2;
                    if (stepTarget - stepCount >= 0) {
                        drawFade(g, stepTarget - stepCount);
                        break;
                    }
                    currentPointer++;
                    stepCount = 0;
                    break;
                case 7:
                    cutscene = true;
                    currentPointer++;
                    break;
                case 8: {
                    // 对话框：说话人、表情气泡和头像
                    if (commandStart) {
                        curDialog = (String) strings.elementAt(ids[0]);
                        emoteId = ids[1];
                        short who = ids[2];
                        expression = ids[3];
                        dialogText = (String) strings.elementAt(ids[4]);
                        dialogLines = (byte) TextUtil.countLines(dialogText, 204);
                        if (emoteId != 0) {
                            if (who == 1) {
                                offsetX = leader.getScreenX();
                                offsetY = leader.getScreenY();
                            } else if (who == 2) {
                                offsetX = player.getScreenX();
                                offsetY = player.getScreenY();
                            } else if (who == 3) {
                                offsetX = hero.getScreenX();
                                offsetY = hero.getScreenY();
                            } else if (who > 3) {
                                for (int i = 0; i < npcCount; i++) {
                                    if (npcTable[i][0] == who) {
                                        offsetX = npcSprites[npcTable[i][1]].getScreenX();
                                        offsetY = npcSprites[npcTable[i][1]].getScreenY();
                                    }
                                }
                            }
                            // The bubble is placed 12 px left of and 68 px above the speaker's
                            // screen position. The same offsetX/offsetY fields are reused by case
                            // 10 as scroll distances.
                            offsetX -= 12;
                            offsetY -= 68;
                        }
                        // Text needing more than two lines at width 204 switches the box into
                        // scrolling mode, starting at line 0.
                        if (dialogLines > 2) {
                            dialogScrolls = true;
                            dialogOffset = 0;
                            dialogLine = 0;
                        } else {
                            dialogScrolls = false;
                        }
                        dialogOpen = true;
                        commandStart = false;
                        break;
                    }
                    int portraitX = 0;
                    int portraitY = 0;
                    // Expression overlays are 46 x 39 cells. Columns start at x 96, 142 and 188,
                    // with rows at y 0 (expressions 1–3) and y 39 (4–6). Expression 0 or an
                    // unlisted value keeps offset 0,0.
                    switch (expression) {
                        case 0:
                            portraitX = 0;
                            portraitY = 0;
                            break;
                        case 1:
                            portraitX = 96;
                            portraitY = 0;
                            break;
                        case 2:
                            portraitX = 142;
                            portraitY = 0;
                            break;
                        case 3:
                            portraitX = 188;
                            portraitY = 0;
                            break;
                        case 4:
                            portraitX = 96;
                            portraitY = 39;
                            break;
                        case 5:
                            portraitX = 142;
                            portraitY = 39;
                            break;
                        case 6:
                            portraitX = 188;
                            portraitY = 39;
                            break;
                        default:
                            break;
                    }
                    if (emoteId != 0) {
                        // The bubble animation cycles over 7 ticks. Ticks 1–2 shift the sheet up
                        // 20 px to show its second row, and ticks 3–7 show the first row. Tick 7
                        // resets the counter.
                        emoteTick++;
                        int bounce = 0;
                        if (emoteTick < 3) {
                            bounce = 20;
                        } else if (emoteTick > 6) {
                            bounce = 0;
                            emoteTick = 0;
                        }
                        g.setClip(offsetX, offsetY, 24, 20);
                        // Bubble frames are 24 px wide in one strip, so emote n starts at x (n -
                        // 1) * 24 in emoteImage.
                        g.drawImage(emoteImage, offsetX - (emoteId - 1) * 24, offsetY - bounce, 20);
                    }
                    // The name plate is built from five clipped slices of dialogImage, each clip
                    // drawn 64 px below the sheet origin (239 vs 175). The first slice is 22 px
                    // from sheet x 0. The next three repeat the 16 px slice at sheet x 4. The last
                    // takes sheet x 16. Screen.width must be at least 86 for the plate to stay on
                    // screen.
                    g.setClip(Screen.width - 86, 239, 22, 24);
                    g.drawImage(dialogImage, Screen.width - 86, 175, 20);
                    g.setClip(Screen.width - 64, 239, 16, 24);
                    g.drawImage(dialogImage, Screen.width - 64 - 4, 175, 20);
                    g.setClip(Screen.width - 48, 239, 16, 24);
                    g.drawImage(dialogImage, Screen.width - 48 - 4, 175, 20);
                    g.setClip(Screen.width - 32, 239, 16, 24);
                    g.drawImage(dialogImage, Screen.width - 32 - 4, 175, 20);
                    g.setClip(Screen.width - 16, 239, 16, 24);
                    g.drawImage(dialogImage, Screen.width - 16 - 16, 175, 20);
                    // 16777215 is 0xFFFFFF, white. Anchor 20 throughout is Graphics.TOP |
                    // Graphics.LEFT.
                    g.setColor(16777215);
                    g.setClip(0, 0, Screen.width, 320);
                    g.drawString(curDialog, Screen.width - 80, 242, 20);
                    // Each recognised speaker name selects its own region of portraitImage. Any
                    // other name draws no portrait.
                    if (curDialog.equals("\u90d1\u5b87")) {
                        // The clip and the draw point coincide, so this speaker's base portrait
                        // starts at sheet y 0. The second clip copies the 16 x 32 area at sheet x
                        // 96, y 96 beside it.
                        g.setClip(0, 136, 96, 128);
                        g.drawImage(portraitImage, 0, 136, 20);
                        g.setClip(96, 232, 16, 32);
                        g.drawImage(portraitImage, 0, 136, 20);
                        if (expression != 0) {
                            g.setClip(25, 163, 46, 39);
                            g.drawImage(portraitImage, 25 - portraitX, 163 - portraitY, 20);
                        }
                        break;
                    }
                    if (curDialog.equals("\u6770\u514b")) {
                        g.setClip(0, 152, 96, 112);
                        // This speaker's portrait sits 128 px down the sheet (clip y 152, draw y
                        // 24). The overlay subtracts the same 128.
                        g.drawImage(portraitImage, 0, 24, 20);
                        if (expression != 0) {
                            g.setClip(18, 174, 46, 39);
                            g.drawImage(portraitImage, 18 - portraitX, 174 - portraitY - 128, 20);
                        }
                        break;
                    }
                    if (curDialog.equals("\u60e0\u5b50")) {
                        g.setClip(0, 152, 96, 112);
                        // This speaker's portrait sits 240 px down the sheet (clip y 152, draw y
                        // -88). The overlay subtracts the same 240.
                        g.drawImage(portraitImage, 0, -88, 20);
                        if (expression != 0) {
                            g.setClip(34, 176, 46, 39);
                            g.drawImage(portraitImage, 34 - portraitX, 176 - portraitY - 240, 20);
                        }
                    }
                    break;
                }
                case 9:
                    cutscene = false;
                    currentPointer++;
                    break;
                case 10:
                    // 镜头移动到指定坐标，负值表示该方向不移动
                    if (commandStart) {
                        cameraTargetX = ids[0];
                        cameraTargetY = ids[1];
                        // A negative target means that axis is not scrolled. With both negative
                        // the command is skipped immediately via return.
                        if (cameraTargetX < 0 && cameraTargetY < 0) {
                            currentPointer++;
                            return;
                        }
                        // Distances are measured from the current map view. map.scroll and
                        // leader.shiftScreen move together so the leader keeps its place on the
                        // map while the view moves.
                        offsetX = cameraTargetX - map.getViewX();
                        offsetY = cameraTargetY - map.getViewY();
                        commandStart = false;
                        break;
                    }
                    if (cameraTargetX < 0 && cameraTargetY > 0) {
                        // Movement advances in whole steps of levels and is compared only
                        // afterwards. An offset of 10 at levels 4 scrolls 4, 4, 4 before the check
                        // succeeds.
                        if (offsetY > 0 && movedY < offsetY) {
                            map.scroll(0, levels);
                            leader.shiftScreen(0, levels);
                            movedY += levels;
                            break;
                        }
                        if (offsetY < 0 && movedY > offsetY) {
                            map.scroll(0, -levels);
                            leader.shiftScreen(0, -levels);
                            movedY -= levels;
                            break;
                        }
                        if (offsetY > 0 && movedY >= offsetY || offsetY < 0 && movedY <= offsetY) {
                            currentPointer++;
                            offsetX = 0;
                            offsetY = 0;
                            movedX = 0;
                            movedY = 0;
                            cameraTargetX = 0;
                            cameraTargetY = 0;
                            commandStart = true;
                        }
                        break;
                    }
                    if (cameraTargetX > 0 && cameraTargetY < 0) {
                        if (offsetX > 0 && movedX < offsetX) {
                            map.scroll(levels, 0);
                            leader.shiftScreen(levels, 0);
                            movedX += levels;
                            break;
                        }
                        if (offsetX < 0 && movedX > offsetX) {
                            map.scroll(-levels, 0);
                            leader.shiftScreen(-levels, 0);
                            movedX -= levels;
                            break;
                        }
                        if (offsetX > 0 && movedX >= offsetX || offsetX < 0 && movedX <= offsetX) {
                            currentPointer++;
                            offsetX = 0;
                            offsetY = 0;
                            movedX = 0;
                            movedY = 0;
                            cameraTargetX = 0;
                            cameraTargetY = 0;
                            commandStart = true;
                        }
                        break;
                    }
                    // Both axes step in the same frame and finish independently. An axis with
                    // offset 0 counts as reached on its first frame. The command advances only
                    // when xReached and yReached are both set, and both are cleared for the next
                    // use.
                    if (cameraTargetX >= 0 && cameraTargetY >= 0) {
                        if (offsetX > 0 && movedX < offsetX) {
                            map.scroll(levels, 0);
                            leader.shiftScreen(levels, 0);
                            movedX += levels;
                        } else if (offsetX < 0 && movedX > offsetX) {
                            map.scroll(-levels, 0);
                            leader.shiftScreen(-levels, 0);
                            movedX -= levels;
                        } else if (offsetX >= 0 && movedX >= offsetX || offsetX < 0 && movedX <= offsetX) {
                            xReached = true;
                        }
                        if (offsetY > 0 && movedY < offsetY) {
                            map.scroll(0, levels);
                            leader.shiftScreen(0, levels);
                            movedY += levels;
                        } else if (offsetY < 0 && movedY > offsetY) {
                            map.scroll(0, -levels);
                            leader.shiftScreen(0, -levels);
                            movedY -= levels;
                        } else if (offsetY >= 0 && movedY >= offsetY || offsetY < 0 && movedY <= offsetY) {
                            yReached = true;
                        }
                        if (xReached && yReached) {
                            currentPointer++;
                            offsetX = 0;
                            offsetY = 0;
                            movedX = 0;
                            movedY = 0;
                            cameraTargetX = 0;
                            cameraTargetY = 0;
                            commandStart = true;
                            xReached = false;
                            yReached = false;
                        }
                    }
                    break;
                case 11:
                    // 主角自动行走
                    if (commandStart) {
                        short dir = ids[0];
                        short dest = ids[1];
                        moveDirection = dir;
                        autoWalking = true;
                        if (moveDirection == 1) {
                            stepTarget = leader.getY() - dest;
                            faceDirection(1, autoWalking);
                        } else if (moveDirection == 2) {
                            stepTarget = dest - leader.getY();
                            faceDirection(2, autoWalking);
                        } else if (moveDirection == 3) {
                            stepTarget = leader.getX() - dest;
                            faceDirection(3, autoWalking);
                        } else if (moveDirection == 4) {
                            stepTarget = dest - leader.getX();
                            faceDirection(4, autoWalking);
                        }
                        commandStart = false;
                        break;
                    }
                    stepCount += levels;
                    if (stepCount < stepTarget) {
                        if (moveDirection == 1) {
                            walkUp();
                            break;
                        }
                        if (moveDirection == 2) {
                            walkDown();
                            break;
                        }
                        if (moveDirection == 3) {
                            walkLeft();
                            break;
                        }
                        if (moveDirection == 4) {
                            walkRight();
                        }
                        break;
                    }
                    currentPointer++;
                    stepCount = 0;
                    stepTarget = 0;
                    commandStart = true;
                    autoWalking = false;
                    break;
                case 12: {
                    short who = ids[0];
                    short action = ids[1];
                    if (who == 1) {
                        leader.setAction(action);
                    } else if (who == 2) {
                        player.setAction(action);
                    } else if (who == 3) {
                        hero.setAction(action);
                    } else if (who > 3) {
                        for (int i = 0; i < npcCount; i++) {
                            if (npcTable[i][0] == who) {
                                npcSprites[npcTable[i][1]].setAction(action);
                            }
                        }
                    }
                    currentPointer++;
                    break;
                }
                case 13:
                    // 播放一次特效动画
                    if (commandStart) {
                        short x = ids[0];
                        short y = ids[1];
                        short action = ids[2];
                        effectSprite.setPosition(x, y);
                        effectSprite.playAction(action, false);
                        commandStart = false;
                        break;
                    }
                    effectSprite.draw(g);
                    effectSprite.update();
                    if (effectSprite.finished) {
                        currentPointer++;
                        commandStart = true;
                    }
                    break;
                case 14: {
                    short who;
                    if ((who = ids[0]) == 2) {
                        player.setPosition(leaderX, leaderY);
                        player.setVisible(false);
                        player.setOffset(leader.getOffsetX(), leader.getOffsetY());
                        // The follower starts hidden at the leader's map position and shares the
                        // leader's screen offset. The static flag makes the follow state visible
                        // across instances.
                        secondMemberFollowing = true;
                    } else if (who == 3) {
                        hero.setPosition(leaderX, leaderY);
                        hero.setVisible(false);
                        hero.setOffset(leader.getOffsetX(), leader.getOffsetY());
                        thirdMemberFollowing = true;
                    }
                    currentPointer++;
                    break;
                }
                case 15: {
                    short who;
                    if ((who = ids[0]) == 2) {
                        player.setVisible(false);
                        secondMemberFollowing = false;
                        // Stopping a follower hides it and clears its screen offset.
                        player.setOffset(0, 0);
                    } else if (who == 3) {
                        hero.setVisible(false);
                        thirdMemberFollowing = false;
                        hero.setOffset(0, 0);
                    }
                    currentPointer++;
                    break;
                }
                case 16:
                    // Saves the battle ids and the leader's current position and facing as the
                    // return point, then switches gameState to 5.
                    battleId = ids[0];
                    battleScene = ids[1];
                    callSystem = false;
                    markScript(jumpPoint);
                    entryX = leaderX;
                    entryY = leaderY;
                    entryDirection = leaderDirection;
                    // Script directions 1–4 become entry directions 3, 0, 1 and 2, while
                    // leaderDirection keeps the 1–4 code. Any other value leaves both unchanged.
                    // Case 18 uses the same table.
                    if (entryDirection == 1) {
                        entryDirection = 3;
                        leaderDirection = 1;
                    } else if (entryDirection == 2) {
                        entryDirection = 0;
                        leaderDirection = 2;
                    } else if (entryDirection == 3) {
                        entryDirection = 1;
                        leaderDirection = 3;
                    } else if (entryDirection == 4) {
                        entryDirection = 2;
                        leaderDirection = 4;
                    }
                    gameState = 5;
                    alternateUpdate = true;
                    break;
                case 17:
                    // 播放动作，结束后切换到指定动作
                    if (commandStart) {
                        // moverId and moveDirection are reused here. moveDirection holds the
                        // action to set once the one-shot action finishes.
                        moverId = ids[0];
                        short action = ids[1];
                        moveDirection = ids[2];
                        if (moverId == 1) {
                            leader.playAction(action, false);
                        } else if (moverId == 2) {
                            player.playAction(action, false);
                        } else if (moverId == 3) {
                            hero.playAction(action, false);
                        } else if (moverId > 3) {
                            for (int i = 0; i < npcCount; i++) {
                                if (npcTable[i][0] == moverId) {
                                    // For NPCs moverId is replaced by the sprite index, and the
                                    // finish check below reads npcSprites[moverId].
                                    moverId = npcTable[i][1];
                                    npcSprites[moverId].playAction(action, false);
                                }
                            }
                        }
                        commandStart = false;
                        break;
                    }
                    if (moverId == 1) {
                        if (leader.finished) {
                            leader.setAction(moveDirection);
                            moverId = 0;
                            moveDirection = 0;
                            currentPointer++;
                            commandStart = true;
                        }
                        break;
                    }
                    if (moverId == 2) {
                        if (player.finished) {
                            player.setAction(moveDirection);
                            moverId = 0;
                            moveDirection = 0;
                            currentPointer++;
                            commandStart = true;
                        }
                        break;
                    }
                    if (moverId == 3) {
                        if (hero.finished) {
                            hero.setAction(moveDirection);
                            moverId = 0;
                            moveDirection = 0;
                            currentPointer++;
                            commandStart = true;
                        }
                        break;
                    }
                    if (moverId > 3 && npcSprites[moverId].finished) {
                        npcSprites[moverId].setAction(moveDirection);
                        moverId = 0;
                        moveDirection = 0;
                        currentPointer++;
                        commandStart = true;
                    }
                    break;
                case 18:
                    // 切换地图
                    targetMapId = ids[0];
                    entryX = ids[1];
                    entryY = ids[2];
                    entryDirection = ids[3];
                    if (entryDirection == 1) {
                        leaderDirection = 1;
                        entryDirection = 3;
                    } else if (entryDirection == 2) {
                        leaderDirection = 2;
                        entryDirection = 0;
                    } else if (entryDirection == 3) {
                        leaderDirection = 3;
                        entryDirection = 1;
                    } else if (entryDirection == 4) {
                        leaderDirection = 4;
                        entryDirection = 2;
                    }
                    markScript(jumpPoint);
                    // gameState 4 performs the map change to targetMapId at (entryX, entryY).
                    // currentPointer is advanced first so the script resumes after this command.
                    gameState = 4;
                    alternateUpdate = true;
                    currentPointer++;
                    break;
                case 19: {
                    short who = ids[0];
                    short visibleFlag;
                    boolean visible;
                    // Any nonzero flag means visible.
                    if ((visibleFlag = ids[1]) == 0) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                    if (who == 1) {
                        leader.setVisible(visible);
                    } else if (who == 2) {
                        player.setVisible(visible);
                    } else if (who == 3) {
                        hero.setVisible(visible);
                    } else if (who > 3) {
                        for (int i = 0; i < npcCount; i++) {
                            if (npcTable[i][0] == who) {
                                npcSprites[npcTable[i][1]].setVisible(visible);
                            }
                        }
                    }
                    currentPointer++;
                    break;
                }
                case 20: {
                    curDialog = (String) strings.elementAt(ids[0]);
                    // 44 is ','. The text is a comma list of numbers, each of which must fit a
                    // byte (-128..127).
                    String[] parts = TextUtil.split(curDialog, 44);
                    int length = parts.length;
                    byte[] values = new byte[length];
                    for (int i = 0; i < length; i++) {
                        values[i] = Byte.parseByte(parts[i]);
                    }
                    map_number = values;
                    currentPointer++;
                    break;
                }
                case 21:
                    version = (String) strings.elementAt(ids[0]);
                    currentPointer++;
                    break;
                case 22: {
                    // 任务奖励：物品、金钱和经验
                    curDialog = (String) strings.elementAt(ids[0]);
                    int[] itemIndexes = TextUtil.toIntArray(TextUtil.split(curDialog, 44));
                    short gold = ids[1];
                    short exp = ids[2];
                    int length = itemIndexes.length;
                    // Items, money and experience are granted only on the first frame. Later
                    // frames only draw the summary box.
                    if (commandStart) {
                        // Each grant receives the result of Item.copy, not the template held in
                        // items.
                        for (int i = 0; i < length; i++) {
                            giveItem(Item.copy((Item) items.elementAt(itemIndexes[i])));
                        }
                        money += gold;
                        addExp(exp);
                        commandStart = false;
                        break;
                    }
                    Vector rewards = new Vector();
                    for (int i = 0; i < length; i++) {
                        rewards = addReward(rewards, (Item) items.elementAt(itemIndexes[i]));
                    }
                    // One header line, one per grouped reward, plus one each for nonzero gold and
                    // experience. For example, 2 grouped items with gold 50 and exp 0 give 4
                    // lines.
                    int lineCount = rewards.size() + 1;
                    if (gold != 0) {
                        lineCount++;
                    }
                    if (exp != 0) {
                        lineCount++;
                    }
                    String[] lines = new String[lineCount];
                    lines[0] = "  \u4efb\u52a1\u5956\u52b1";
                    for (int i = 0; i < rewards.size(); i++) {
                        Item item = (Item) rewards.elementAt(i);
                        StringBuffer buffer = new StringBuffer("\u83b7\u5f97 ");
                        buffer.append(item.getName());
                        buffer.append(" ");
                        buffer.append("X");
                        buffer.append(item.getCount());
                        lines[i + 1] = buffer.toString();
                    }
                    if (gold != 0) {
                        StringBuffer buffer = new StringBuffer("\u83b7\u5f97 ");
                        buffer.append(String.valueOf(gold));
                        buffer.append(" ");
                        buffer.append("\u91d1\u94b1");
                        lines[rewards.size() + 1] = buffer.toString();
                    }
                    // The experience line goes after the gold line when gold is nonzero and takes
                    // the gold slot otherwise.
                    if (gold != 0 && exp != 0) {
                        StringBuffer buffer = new StringBuffer("\u83b7\u5f97 ");
                        buffer.append(String.valueOf(exp));
                        buffer.append(" ");
                        buffer.append("\u7ecf\u9a8c");
                        lines[rewards.size() + 2] = buffer.toString();
                    } else if (gold == 0 && exp != 0) {
                        StringBuffer buffer = new StringBuffer("\u83b7\u5f97 ");
                        buffer.append(String.valueOf(exp));
                        buffer.append(" ");
                        buffer.append("\u7ecf\u9a8c");
                        lines[rewards.size() + 1] = buffer.toString();
                    }
                    drawRewardBox(g, dialogImage, lines);
                    break;
                }
                case 23:
                    // Item ids and prices are parallel comma lists, so index i of one matches
                    // index i of the other.
                    shopItemIds = TextUtil.toIntArray(TextUtil.split((String) strings.elementAt(ids[0]), 44));
                    shopItemPrices = TextUtil.toIntArray(TextUtil.split((String) strings.elementAt(ids[1]), 44));
                    shopMode = ids[2];
                    currentPointer++;
                    break;
                case 24: {
                    // 开关画面震动
                    short shakeFlag;
                    if ((shakeFlag = ids[0]) == 0) {
                        shaking = false;
                        // Turning shake off moves the translation back to the origin by applying
                        // the negation of the current offset.
                        int translateX = g.getTranslateX();
                        int translateY = g.getTranslateY();
                        g.translate(0 - translateX, 0 - translateY);
                    } else {
                        shaking = true;
                        // Turning shake on restarts the timing counter.
                        timeCounter = 0;
                    }
                    currentPointer++;
                    break;
                }
                case 25: {
                    short x = ids[0];
                    short y = ids[1];
                    short action = ids[2];
                    short show;
                    if ((show = ids[3]) == 0) {
                        loopSprite.setVisible(false);
                        loopSpriteShown = false;
                    } else {
                        loopSprite.setPosition(x, y);
                        loopSprite.playAction(action, true);
                        loopSpriteShown = true;
                    }
                    currentPointer++;
                    break;
                }
                case 26: {
                    short who;
                    if ((who = ids[0]) == 2) {
                        secondMemberAway = true;
                        // partySize is changed together with the away flag. Only ids 2 and 3 are
                        // handled, and other ids just advance the pointer.
                        partySize--;
                    } else if (who == 3) {
                        thirdMemberAway = true;
                        partySize--;
                    }
                    currentPointer++;
                    break;
                }
                case 27: {
                    short who;
                    if ((who = ids[0]) == 2) {
                        secondMemberAway = false;
                        partySize++;
                    } else if (who == 3) {
                        thirdMemberAway = false;
                        partySize++;
                    }
                    currentPointer++;
                    break;
                }
                case 28:
                    // 传送：在原位置播放动画，再移到新位置播放动画
                    if (commandStart) {
                        short who;
                        if ((who = ids[0]) == 2) {
                            photoSprite.setOffsetX(leader.getOffsetX());
                            photoSprite.setOffsetY(leader.getOffsetY());
                            photoSprite.setPosition(player.getX(), player.getY());
                        } else if (who == 3) {
                            photoSprite.setOffsetX(leader.getOffsetX());
                            photoSprite.setOffsetY(leader.getOffsetY());
                            photoSprite.setPosition(hero.getX(), hero.getY());
                        } else if (who > 3) {
                            for (int i = 0; i < npcCount; i++) {
                                if (npcTable[i][0] == who) {
                                    photoSprite.setPosition(npcSprites[npcTable[i][1]].getX(), npcSprites[npcTable[i][1]].getY());
                                    photoSprite.setOffsetX(leader.getOffsetX());
                                    photoSprite.setOffsetY(leader.getOffsetY());
                                }
                            }
                        }
                        photoSprite.playAction(0, false);
                        commandStart = false;
                    } else if (teleportPending) {
                        if (photoSprite.finished) {
                            short who = ids[0];
                            short x = ids[1];
                            short y = ids[2];
                            if (who == 2) {
                                player.setVisible(false);
                                player.setX(x);
                                player.setY(y);
                            } else if (who == 3) {
                                hero.setVisible(false);
                                hero.setX(x);
                                hero.setY(y);
                            } else if (who > 3) {
                                for (int i = 0; i < npcCount; i++) {
                                    if (npcTable[i][0] == who) {
                                        npcSprites[npcTable[i][1]].setVisible(false);
                                        npcSprites[npcTable[i][1]].setX(x);
                                        npcSprites[npcTable[i][1]].setY(y);
                                    }
                                }
                            }
                            photoSprite.setPosition(x, y);
                            photoSprite.playAction(1, false);
                            teleportPending = false;
                        }
                    } else if (photoSprite.finished) {
                        short who;
                        if ((who = ids[0]) == 2) {
                            player.setVisible(true);
                        } else if (who == 3) {
                            hero.setVisible(true);
                        } else if (who > 3) {
                            for (int i = 0; i < npcCount; i++) {
                                if (npcTable[i][0] == who) {
                                    npcSprites[npcTable[i][1]].setVisible(true);
                                }
                            }
                        }
                        commandStart = true;
                        teleportPending = true;
                        currentPointer++;
                    }
                    // The teleport animation is drawn and advanced on every frame of all three
                    // phases.
                    photoSprite.draw(g);
                    photoSprite.update();
                    break;
                case 29: {
                    short mode = ids[0];
                    short photoId = ids[1];
                    if (mode == 0) {
                        // Mode 0 loads the image "/photo/<id>.p" and the sprite data
                        // "/photo/<id>.s". Any other mode drops the sprite.
                        StringBuffer buffer = new StringBuffer("/photo/");
                        buffer.append(photoId).append(".p");
                        Image image = Image.createImage(buffer.toString());
                        StringBuffer buffer2 = new StringBuffer("/photo/");
                        buffer2.append(photoId).append(".s");
                        photoSprite = new Sprite(buffer2.toString(), image);
                    } else {
                        photoSprite = null;
                    }
                    currentPointer++;
                    break;
                }
                case 31: {
                    // 黑底文字淡入淡出
                    String text = (String) strings.elementAt(ids[0]);
                    String[] lines = TextUtil.split(text, 44);
                    // Lines are separated by a one-pixel gap, so n lines take n line heights plus
                    // n - 1 pixels.
                    int textHeight = lines.length * TextUtil.lineHeight() + lines.length - 1;
                    // Blue rises 5 per frame to 255 (51 frames), then falls back to 0. The command
                    // advances only when the fade-out reaches 0, which leaves fadingIn true for
                    // the next use.
                    if (fadingIn) {
                        textBlue += 5;
                        if (textBlue >= 255) {
                            textBlue = 255;
                            fadingIn = false;
                        }
                    } else {
                        textBlue -= 5;
                        if (textBlue <= 0) {
                            textBlue = 0;
                            fadingIn = true;
                            currentPointer++;
                        }
                    }
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, Screen.width, 320);
                    g.fillRect(0, 0, Screen.width, 320);
                    g.setColor(0, 0, textBlue);
                    // Shift binds looser than subtraction, so this is (320 - textHeight) / 2,
                    // which centres the block vertically. For example, 3 lines at a line height of
                    // 16 give textHeight 50 and y = 135.
                    int y = 320 - textHeight >> 1;
                    for (int i = 0; i < lines.length; i++) {
                        // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so y is the bottom of
                        // each line, centred horizontally.
                        g.drawString(lines[i], Screen.width >> 1, y, 33);
                        y += TextUtil.lineHeight();
                    }
                    break;
                }
                default:
                    break;
            }
            // Reached after every case that ends with break. Paths that return (-3 with no caller,
            // -2, case 10 with both targets negative) skip it.
            advanceCounters(cmd);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
