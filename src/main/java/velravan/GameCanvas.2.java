package velravan;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the game.
 * Each frame is drawn into a back buffer, which is then copied to the screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static private int frameRate = 62;
    /** Back-buffer image in the background. */
    private Image backBuffer = null;
    /** Graphic object rendered on the back-buffer image. */
    private Graphics screenGraphics;
    static private boolean paused = false;
    private static boolean finished;
    static private boolean soundOn = false;
    static private boolean autoScroll = true;
    static private boolean actionPending2 = false;
    /** Current state of the game. */
    static private byte state;
    /** New state to transition to. */
    static private byte phase;
    private static boolean busy3 = false;
    private int frameCounter;
    private boolean dragging = false;
    private boolean running = true;
    private boolean active2 = true;
    private boolean hintShown = false;
    private static int selectedIndex = 0;
    private static int levelCap = 34;
    private static byte menuPageCount = 1;
    static boolean active = false;
    public static int initialSetting = 4;
    /** Stage of the loading screen */
    private static int loadStage;
    private Image panelImage;
    private Image bottomStrip;
    private Image cursorImage2;
    private Image frameImage;
    private Image skipImage;
    private Image loadingImage;
    private Sprite loadingBar;
    public static Character ally;
    private Sprite firstMenuItem;
    private Sprite detailCursor;
    public static int frameCount;
    private int cameraTop = 0;
    /** Selected item in the main menu. */
    private int selectedItem = 0;
    private int animFrame = 2 * 10;
    /** Reference to the running midlet*/
    private MyMidlet myAppHandle;
    /** Logo image. */
    private Image logoImage;
    /** Opening animation image. */
    private Image backgroundImage2;
    /** Logo banner images. */
    private Image[] logoImages;
    /** Images containing two logos. */
    private Image logo51Image = null;
    private Image logo52Image = null;
    /** Sound question image. */
    private Image soundAskImage;
    /** starting timestamp of logo showing. */
    private long introHoldStart;
    /** Flag to dertermine if the intro animation is running. */
    private boolean introRunning;
    /** Flag for displaying the game logo. */
    private boolean showingLogo = true;
    /** Frame being displayed for the introduction. */
    private static int introFrame = 0;
    /** X positions of the columns. */
    private int[] columnX = {66, 119, 171};
    /** Type for the frames. */
    private int[] iconTypes;
    /** Layout for the introduction cartoons. */
    private int[][] layout;
    private Image lastImage;
    private int alertFrames;
    private static short commandIndex;
    private String effectName;
    private boolean bounceUp;

    /** Key state. */
    private static int keyState;
    private static int pendingKeys;
    private static int heldKeys;
    /**
     * Ring buffer of queued key states, read at the start of paint.
     */
    private static int[] keyQueue = new int[6];
    private static int keyCount;
    private static int keyRepeat;
    public static Vector entities = new Vector<>();

    protected final void paint(Graphics g) {
        GameFlow.tick();
        // take the next queued key state, or the held keys when the queue is empty
        int nextKeys;
        // The key queue is a ring of 6 slots read at keyRepeat. When the two indexes are equal
        // nothing is queued, so the currently held keys are used instead.
        if (keyCount == keyRepeat) {
            nextKeys = heldKeys;
        } else {
            int key = keyQueue[keyRepeat];
            // Wraps the read index, so slot 5 is followed by slot 0.
            keyRepeat = (keyRepeat + 1) % 6;
            nextKeys = key;
        }
        // Bits that are set in this frame's keys but were not set last frame, so a held key counts
        // as pressed only on the frame it went down. For example, old 0b0100 and new 0b0110 give
        // 0b0010.
        pendingKeys = ~keyState & nextKeys;
        keyState = nextKeys;
        // Each frame the back buffer is cleared to black over a fixed 320-pixel height before any
        // state draws.
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
        screenGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
        // While soundOn is set, this overlay replaces every game state. Only key 8192 on the
        // non-paused screen clears it and resumes.
        if (soundOn) {
            screenGraphics.setFont(TextRenderer.font);
            screenGraphics.setColor(255, 255, 255);
            if (paused) {
                // Anchor 17 is TOP|HCENTER. Anchor 40, used below, is BOTTOM|RIGHT and puts text
                // in the bottom-right corner.
                screenGraphics.drawString("请在手机上运行", GameConfig.screenWidth >> 1, 160, 17);
            } else {
                screenGraphics.drawString("按下右软键返回游戏", GameConfig.screenWidth >> 1, 160, 17);
                screenGraphics.drawString("返回游戏", GameConfig.screenWidth, 320, 40);
                if (isFlagSet(8192)) {
                    soundOn = false;
                    GameFlow.resume();
                }
            }
        } else {
            switch (state) {
                //opening animation
                case 1: {
                    // animFrame starts at 20, so the logo is shown alone for 20 frames before the
                    // sound prompt appears at 40.
                    animFrame++;
                    if (animFrame < 2 * 10 * 2) {
                        screenGraphics.setColor(0x000000);
                        screenGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                        screenGraphics.setClip(0, 30, GameConfig.screenWidth, 94);
                        screenGraphics.drawImage(bottomStrip, 0, -150, Graphics.TOP | Graphics.LEFT);
                        screenGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        screenGraphics.drawImage(logoImage, (GameConfig.screenWidth - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, 0);
                    } else if (animFrame >= 2 * 10 * 2) {
                        screenGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        if (showingLogo) {
                            // Either answer to the sound prompt starts the intro. Key 4096 turns
                            // sound on and starts playback; key 8192 turns it off and stops
                            // channel 0.
                            if (isFlagSet(4096)) {
                                introRunning = true;
                                GameConfig.soundEnabled = true;
                                GameFlow.play(0, 0, -1, 0);
                            }

                            if (isFlagSet(8192)) {
                                introRunning = true;
                                GameConfig.soundEnabled = false;
                                try {
                                    GameFlow.stop(0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            screenGraphics.setColor(0x000000);
                            screenGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                            screenGraphics.setClip(0, 30, GameConfig.screenWidth, 94);
                            screenGraphics.drawImage(bottomStrip, 0, -150, Graphics.TOP | Graphics.LEFT);

                            screenGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                            screenGraphics.drawImage(logoImage, (GameConfig.screenWidth - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, 0);

                            screenGraphics.drawImage(soundAskImage, 0, 320 - soundAskImage.getHeight(), 0);
                        }
                        // The intro clears the whole screen, so it covers the logo and prompt
                        // drawn above it in the same frame.
                        if (introRunning) {
                            Graphics g2 = screenGraphics;
                            int w = GameConfig.screenWidth;
                            int h = 320;

                            g2.setClip(0, 0, w, h);
                            g2.setColor(0, 0, 0);
                            g2.fillRect(0, 0, w, h);


                            int centerX = 32;
                            int centerY = 0;
                            int boxWidth = GameConfig.screenWidth - 64;
                            int boxHeight = 320;

                            // Clipping to a box 32 pixels in from each side hides the edges of the
                            // background image.
                            g2.setClip(centerX, centerY, boxWidth, boxHeight);
                            g2.drawImage(backgroundImage2,
                                    (w - backgroundImage2.getWidth()) >> 1,
                                    (h - backgroundImage2.getHeight()) >> 1,
                                    0
                            );

                            g2.setClip(0, 0, w, h);
                            // Each layout row holds three pairs, one per column: a type at 2r and
                            // a value at 2r+1. Type -1 skips the column, and types 3 and 4 are
                            // moved to the first and last column. Type 5 picks an image by
                            // matching the value against iconTypes. Any other type uses the value
                            // as a vertical offset from y 153. The type also indexes logoImages,
                            // which has 6 entries.
                            for (int r = 0; r < 3; r++) {
                                if (layout[introFrame][(r << 1)] != -1) {
                                    int offsetX = columnX[r];
                                    if (layout[introFrame][(r << 1)] == 3) {
                                        offsetX = columnX[0];
                                    } else if (layout[introFrame][(r << 1)] == 4) {
                                        offsetX = columnX[2];
                                    }

                                    int finalX;
                                    int finalY;

                                    if (layout[introFrame][(r << 1)] == 5) {
                                        // Horizontal nudge for the two-logo images, one entry per
                                        // column.
                                        int[] offsets = {0, -1, -1};
                                        if (layout[introFrame][(r << 1) + 1] == iconTypes[0]) {
                                            finalX = offsetX + offsets[r];
                                            finalY = 126;
                                            g2.drawImage(logo51Image, finalX, finalY, Graphics.TOP | Graphics.HCENTER);
                                        } else if (layout[introFrame][(r << 1) + 1] == iconTypes[1]) {
                                            finalX = offsetX;
                                            finalY = 153;
                                            g2.drawImage(logoImages[layout[introFrame][(r << 1)]], finalX, finalY, Graphics.HCENTER | Graphics.VCENTER);
                                        } else if (layout[introFrame][(r << 1) + 1] == iconTypes[2]) {
                                            finalX = offsetX + offsets[r];
                                            finalY = 125;
                                            g2.drawImage(logo52Image, finalX, finalY, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    } else {
                                        finalX = offsetX;
                                        finalY = layout[introFrame][(r << 1) + 1] + 153;
                                        g2.drawImage(logoImages[layout[introFrame][(r << 1)]], finalX, finalY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Loading ends at 100 or more, and phase picks the target state. Any phase
                    // other than 3, 4 or 5 leaves the state at 2. The loading image and bar are
                    // dropped so they can be collected.
                    if (advanceLoad(levelCap) >= 100) {
                        loadStage = 0;
                        if (phase == 4) {
                            setState((byte) 4);
                        } else if (phase == 5) {
                            setState((byte) 5);
                        } else if (phase == 3) {
                            setState((byte) 3);
                        }
                        loadingImage = null;
                        loadingBar = null;
                    } else {
                        screenGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        // Anchor 3 centers the image on the point both horizontally and
                        // vertically.
                        screenGraphics.drawImage(loadingImage, GameConfig.screenWidth >> 1, 125, 3);
                        // The bar moves screenWidth/100 pixels per stage, starting at x 20. A
                        // 240-pixel screen gives 2, so stage 50 puts it at 120. Screens narrower
                        // than 100 pixels give 0, and the bar stays still.
                        int l0 = GameConfig.screenWidth / 100;
                        int y0 = 300;
                        loadingBar.setPosition(20 + loadStage * l0, y0);
                        loadingBar.draw(screenGraphics);
                        loadingBar.nextFrame();

                        screenGraphics.setColor(0x000000);
                        screenGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    }
                    break;
                }
                case 4: {
                    processFrame();
                    break;
                }
                case 5: {
                    updateAndDraw();
                    break;
                }
                case 3: {
                    //displaying menu;
                    Graphics graph = screenGraphics;
                    // When false the main menu is shown. When true, the panel for the selected
                    // item is shown until it is closed.
                    if (!actionPending2) {
                        graph.drawImage(bottomStrip, 0, 0, 0x14);
                        graph.drawImage(bottomStrip, 0, bottomStrip.getHeight(), 0x14);
                        graph.drawImage(bottomStrip, 0, bottomStrip.getHeight() * 2, 0x14);
                        graph.drawImage(bottomStrip, 0, bottomStrip.getHeight() * 3, 0x14);
                        graph.setClip(0, 0, GameConfig.screenWidth, 320);
                        // Scrolls 2 pixels left each frame and restarts 40 pixels past the right
                        // edge once the frame image has fully left the screen.
                        cameraTop = cameraTop - 2;
                        if (cameraTop + frameImage.getWidth() < 0) {
                            cameraTop = GameConfig.screenWidth + 40;
                        }

                        //draw the highlighted menu item
                        if (selectedItem == 0) {
                            screenGraphics.setClip(85, 287, 72, 17);
                            screenGraphics.drawImage(cursorImage2, 85, 287, 0x14);
                        } else if (selectedItem == 1) {
                            screenGraphics.setClip(85, 287, 72, 17);
                            screenGraphics.drawImage(cursorImage2, 85, 270, 0x14);
                        } else if (selectedItem == 2) {
                            screenGraphics.setClip(102, 287, 36, 17);
                            screenGraphics.drawImage(cursorImage2, 102, 253, 0x14);
                        } else if (selectedItem == 3) {
                            screenGraphics.setClip(102, 287, 36, 17);
                            screenGraphics.drawImage(cursorImage2, 102, 236, 0x14);
                        } else if (selectedItem == 4) {
                            screenGraphics.setClip(102, 287, 36, 17);
                            screenGraphics.drawImage(cursorImage2, 102, 219, 0x14);
                        } else if (selectedItem == 5) {
                            screenGraphics.setClip(85, 287, 72, 17);
                            screenGraphics.drawImage(cursorImage2, 85, 202, 0x14);
                        } else if (selectedItem == 6) {
                            screenGraphics.setClip(85, 287, 72, 17);
                            screenGraphics.drawImage(cursorImage2, 85, 185, 0x14);
                        }
                        screenGraphics.setClip(0, 0, GameConfig.screenWidth, 320);


                        //process the keys to move focus
                        if (GameCanvas.isFlagSet(4)) {
                            if (selectedItem == 2) {
                                selectedItem = 6;
                            } else if (selectedItem == 6) {
                                selectedItem = 1;
                            } else {
                                selectedItem--;
                                if (selectedItem < 0) {
                                    selectedItem = 5;
                                }
                            }
                        }
                        if (GameCanvas.isFlagSet(8)) {
                            if (selectedItem == 1) {
                                selectedItem = 6;
                            } else if (selectedItem == 6) {
                                selectedItem = 2;
                            } else {
                                selectedItem++;
                                if (selectedItem > 5) {
                                    selectedItem = 0;
                                }
                            }
                        }

                        // Once busy3 is set by starting a new game, further select presses in the
                        // main menu are ignored. updateEffect runs on every menu frame from then
                        // on.
                        if (GameCanvas.isFlagSet(16384) && !busy3) {
                            if (selectedItem == 0) {
                                //start new game
                                levelCap = 0x10;
                                phase = 4;
                                busy3 = true;
                            }
                            if (selectedItem == 1) {
                                actionPending2 = true;
                                hintShown = true;
                                firstMenuItem.setAction(2 * 9);
                                firstMenuItem.setPosition(33 + 10, 68 + 10);
                                active2 = false;
                            }
                            if (selectedItem == 2) {
                                actionPending2 = true;
                                firstMenuItem.setAction(4);
                                firstMenuItem.setPosition(47 + 0, 150 + 14);
                                active2 = false;
                            }
                            if (selectedItem == 3) {
                                actionPending2 = true;
                            }
                            if (selectedItem == 4) {
                                actionPending2 = true;
                            }
                            if (selectedItem == 5) {
                                actionPending2 = true;
                                active2 = false;
                                hintShown = true;
                            }
                            // This exit path calls notifyDestroyed even when the platform request
                            // fails.
                            if (selectedItem == 6) {

                                actionPending2 = true;
                                try {
                                    myAppHandle.platformRequest("http://portal.example/games");
                                } catch (ConnectionNotFoundException onfe) {
                                    onfe.printStackTrace();
                                }
                                myAppHandle.notifyDestroyed();
                            }
                        }
                    } else {
                        //page background
                        drawTileGrid(graph, panelImage, 0x10, 0x12);
                        int j = 0x1f;
                        int k = 0x24;
                        drawTopRow(graph, panelImage, j, k);
                        drawButtons(graph, panelImage, 26, 280);
                        //display info panel
                        if (selectedItem == 1) {
                            updateSaveMenu();
                            drawSaveLoadPanel(graph, panelImage, 36, 70);
                            // The save panel closes on key 8192 only while active2 and hintShown
                            // are both set.
                            if (active2 && hintShown) {
                                if (GameCanvas.isFlagSet(8192)) {
                                    actionPending2 = false;
                                    firstMenuItem.setVisible(false);
                                    detailCursor.setVisible(false);
                                }
                            }
                        } else if (selectedItem == 2) {
                            updateSoundOption();
                            drawSoundDialog(graph, panelImage, 36, 70);
                            if (GameCanvas.isFlagSet(8192)) {
                                actionPending2 = false;
                                firstMenuItem.setVisible(false);
                                detailCursor.setVisible(false);
                            }
                        } else if (selectedItem == 3) {
                            drawControlHelp(graph, panelImage, 36, 70);
                            if (GameCanvas.isFlagSet(8192)) {
                                actionPending2 = false;
                            }
                        } else if (selectedItem == 4) {
                            drawAboutScreen(graph, panelImage, 36, 70);
                            if (GameCanvas.isFlagSet(8192)) {
                                actionPending2 = false;
                            }
                        } else if (selectedItem == 5) {
                            // Exit has two screens. On the confirmation (hintShown), key 4096
                            // returns to the menu and key 8192 loads last.png and moves on. On the
                            // second screen, key 4096 opens the link and exits, and key 8192
                            // exits.
                            if (hintShown) {
                                graph.setClip(0, 0, GameConfig.screenWidth, 320);
                                graph.fillRect(0, 0, GameConfig.screenWidth, 320);
                                graph.setFont(TextRenderer.font);
                                graph.setColor(0xffffff);
                                graph.drawString("是否退出游戏", GameConfig.screenWidth >> 1, 160, 17);
                                graph.drawString("否", 0, 320 - TextRenderer.lineHeight(), 0x14);
                                graph.drawString("是", GameConfig.screenWidth - TextRenderer.textWidth("是"), 320 - TextRenderer.lineHeight(), 0x14);
                            } else {
                                graph.setClip(0, 0, GameConfig.screenWidth, 320);
                                graph.fillRect(0, 0, GameConfig.screenWidth, 320);
                                graph.drawImage(lastImage, GameConfig.screenWidth >> 1, 160, 3);
                                graph.setFont(TextRenderer.font);
                                graph.setColor(0xffffff);
                                graph.drawString("更多精彩游戏", GameConfig.screenWidth >> 1, 160 - TextRenderer.lineHeight() - 1, 17);
                                graph.drawString("尽在游戏频道", GameConfig.screenWidth >> 1, 160, 17);
                                graph.drawString("wap.portal.example", GameConfig.screenWidth >> 1, 160 + TextRenderer.lineHeight() + 1, 17);
                                graph.drawString("确定", 0, 320 - TextRenderer.lineHeight(), 0x14);
                                graph.drawString("退出", GameConfig.screenWidth - TextRenderer.textWidth("退出"), 320 - TextRenderer.lineHeight(), 0x14);
                            }
                            if (hintShown) {
                                if (GameCanvas.isFlagSet(4096)) {
                                    actionPending2 = false;
                                    hintShown = false;
                                }
                                if (GameCanvas.isFlagSet(8192)) {
                                    hintShown = false;
                                    try {
                                        lastImage = Image.createImage("/photo/last.png");
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else {
                                if (GameCanvas.isFlagSet(4096)) {
                                    try {
                                        myAppHandle.platformRequest("http://portal.example/games");
                                    } catch (ConnectionNotFoundException onfe) {
                                        onfe.printStackTrace();
                                    }
                                    myAppHandle.notifyDestroyed();
                                }
                                if (GameCanvas.isFlagSet(8192)) {
                                    myAppHandle.notifyDestroyed();
                                }
                            }
                        }
                        graph.setClip(0, 0, GameConfig.screenWidth, 320);
                        // Sprites are drawn after the panel with a full-screen clip so they appear
                        // on top of it.
                        firstMenuItem.draw(graph);
                        firstMenuItem.nextFrame();
                        detailCursor.draw(graph);
                        detailCursor.nextFrame();


                    }
                    if (busy3) {
                        updateEffect();


                    }
                    break;
                }
                case 6: {
                    Graphics g2 = screenGraphics;
                    Image iamgeIn = null;
                    Graphics gfx = g2;
                    g2.setColor(0x000000);
                    gfx.setClip(0, 0, GameConfig.screenWidth, 320);
                    gfx.fillRect(0, 0, GameConfig.screenWidth, 320);
                    // alertFrames swings between -1 and 6, so the image bounces between y 19 and
                    // 26.
                    if (bounceUp) {
                        alertFrames++;
                        if (alertFrames > 5) {
                            bounceUp = false;
                        }
                    } else {
                        alertFrames--;
                        if (alertFrames < 0) {
                            bounceUp = true;
                        }
                    }
                    g2.setColor(0xffffff);
                    g2.drawString("跳过", GameConfig.screenWidth, 320, 40);
                    g2.drawImage(iamgeIn, GameConfig.screenWidth - iamgeIn.getWidth() >> 1, 20 + alertFrames, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g2, effectName, 40, 300, 160, 0, 0, 6, 8);
                    // Returns to state 4 directly rather than through setState, so sound is not
                    // stopped and System.gc is not run. commandIndex is advanced.
                    if (GameCanvas.isFlagSet(8192)) //end or skip
                    {
                        state = 4;
                        commandIndex++;
                        effectName = null;
                        skipImage = null;
                    }
                    break;
                }
            }
        }

        // Screen shake. On the fifth dragging frame the back-buffer origin moves by -2, then by +4
        // and -4 in turn, so it swings between (2,2) and (-2,-2). Translations add up on
        // screenGraphics and carry into the following frames.
        if (dragging) {
            frameCounter++;
            if (frameCounter == 5) // init shake
            {
                screenGraphics.translate(-2, -2);
            } else if (frameCounter > 5) //shake between (2,2) and (-2,-2)
            {
                if (frameCounter % 2 == 0) {
                    screenGraphics.translate(4, 4);
                } else {
                    screenGraphics.translate(-4, -4);
                }
            }
        }

        // Anchor 20 is TOP|LEFT. The finished back buffer is copied to the screen in one call.
        g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Sound channel 0 is stopped on every change except when leaving state 1, so music started at
     * the sound prompt keeps playing into the next state. The check reads the old state, before it
     * is replaced.
     */
    private static void setState(byte state_) {
        if (state != 1) {
            try {
                GameFlow.stop(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        state = state_;
        System.gc();
    }

    /**
     * Always returns true. An exception is only logged, and every image after the one that failed
     * stays unloaded. introHoldStart is taken before loading starts.
     */
    private boolean loadImages() {
        introHoldStart = System.currentTimeMillis();
        try {
            soundAskImage = Image.createImage("/photo/soundAsk.png");
            logoImage = Image.createImage("/photo/gameLogo.png");
            backgroundImage2 = Image.createImage("/photo/bg.png");
            int l;
            logoImages = new Image[6];
            for (l = 0; l < 6; l++) {
                logoImages[l] = Image.createImage("/photo/logo" + l + ".png");
            }
            logo51Image = Image.createImage("/photo/logo51.png");
            logo52Image = Image.createImage("/photo/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
            e.printStackTrace();
        }
        System.gc();
        return true;
    }

}
