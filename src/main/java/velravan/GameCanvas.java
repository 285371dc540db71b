package velravan;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Target frame length in ms for run(). 62 ms is about 16 frames per second.
     */
    private static int frameInterval = 62;
    private static int frameTime;
    private Image bufferImage = null;
    private Graphics bufferGraphics;
    private static boolean largeHeap = false;
    private static boolean paused;
    private static boolean redrawAll = false;
    private static boolean firstRun = true;
    private static boolean menuOpen = false;
    private static byte gameMode;
    private static byte subMode;
    private static boolean dialogActive = false;
    private static boolean dialogDone = false;
    private int tick;
    private boolean keyLocked = false;
    private boolean showHud = true;
    private boolean mapDirty = true;
    private boolean inBattle = false;
    private boolean inShop = false;
    private boolean inMenu = false;
    private boolean inDialog = false;
    private boolean inEvent = false;
    private static byte chapter = 1;
    private static byte stage = 1;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollStep = 0;
    private static boolean eventRunning = false;
    private static boolean eventReady = true;
    private static int playerHp = 34;
    private static int playerLevel = 1;
    private byte playerMp = 34;
    /**
     * Takes 34 from playerHp because that field is declared above. Declaring it below would be an
     * illegal forward reference and would not compile.
     */
    private static int playerMaxHp = playerHp;
    private boolean canMove = true;
    private static byte direction = 1;
    private static boolean upperLayerVisible = true;
    private static boolean lowerLayerVisible = true;
    static boolean bossDefeated = false;
    static boolean gameCleared = false;
    private byte taskProgress = 0;
    private int[][] mapData;
    private int mapWidth;
    private int mapHeight;
    private byte[] flagBuffer = new byte[1];
    private boolean mapLoaded = false;
    private int mapId;
    private String mapName = "";
    private boolean firstEnter = true;
    private mapView mapView;
    public static int moveSpeed = 4;
    private static DataInputStream input;
    private static int inputLength;
    private int[] specialTiles = {37, 61, 63, 81, 82, 83};
    private int[] blockTiles = {28};
    private ImageLoader imageLoader;
    private int cameraX;
    private int cameraY;
    private int playerX;
    private int playerY;
    private int targetX;
    private int targetY;
    private String message;
    private int messageIndex;
    private byte musicId = 7;
    private Image panelImage;
    private Image arrowImage;
    private Image titleImage;
    private Image menuImage;
    private Image menuSelectImage;
    private Image frameImage;
    private Image iconImage;
    private Image faceImage;
    private Image numberImage;
    private Image fontImage;
    private Image cursorImage;
    private Image borderImage;
    private Image dialogImage;
    private Image windowImage;
    private Image itemIconImage;
    private Image skillIconImage;
    private Image statusImage;
    private Image hpBarImage;
    private Image mpBarImage;
    private Image expBarImage;
    private Image shadowImage;
    private Image effectImage;
    private Image mapTileImage;
    private Sprite effectSprite;
    private Equip currentEquip;
    private Character hero;
    public static Character ally1;
    public static Character ally2;
    private Character npcCharacter;
    private Sprite npcSprite;
    private Sprite chestSprite;
    private Sprite doorSprite;
    private boolean doorOpen = false;
    private Sprite bossSprite;
    private Sprite guardSprite;
    private Sprite trapSprite;
    private Sprite pointerSprite;
    private Sprite markerSprite;
    private Sprite hitSprite;
    private Sprite healSprite;
    private Sprite magicSprite;
    private Sprite levelUpSprite;
    private Sprite deathSprite;
    private Unit targetUnit;
    private Unit attackerUnit;
    private Unit defenderUnit;
    private boolean battleWon;
    private int battleTurn;
    private int battleRound;
    public static int money;
    private int storyStep;
    public static Sprite[] enemySprites;
    private int[] enemyIds;
    private int[] enemyHp;
    private int[] enemyMaxHp;
    private static int enemyCount;
    private static int enemyIndex = 0;
    private int itemCount = 0;
    private Vector items = new Vector();
    private String[] categoryNames = null;
    private int[][] shopItems = null;
    private int menuIndex;
    private int menuTop;
    private int menuCount;
    private int subMenuIndex;
    private int subMenuTop;
    private int subMenuCount;
    private int listIndex;
    private int listTop;
    private int listCount;
    private int pageIndex;
    private int pageCount;
    private boolean menuVisible = false;
    private boolean subMenuVisible = false;
    private boolean listVisible = true;
    private boolean confirmVisible = false;
    private boolean tradeMode = false;
    private boolean sellMode = false;
    private byte shopType;
    private byte shopPage;
    private Vector shopList;
    private int priceRate = 100;
    private String[] shopNames;
    private boolean saveExists = false;
    private boolean loadFailed = false;
    private int saveSlot = 0;
    private byte[][] saveData = null;
    private int tileWidth;
    private int tileHeight;
    private int tileColumns;
    private int tileRows;
    private byte[][] eventFlags = null;
    private int[][] npcData;
    private int[][] eventData;
    private int[][] doorData;
    private int[] npcX;
    private int[] npcY;
    private int[] npcDirection;
    private int[] npcState;
    private int npcCount = 0;
    private int[][] chestData;
    private int[][] trapData;
    private String[] dialogLines;
    private byte[] storyFlags;
    private int[][] skillData;
    private int[][] magicData;
    private int[] skillCosts;
    private int[][] enemyStats;
    private int[][] dropTable;
    private short dialogId = 0;
    private short dialogPage;
    private boolean dialogOpen = false;
    private boolean choiceOpen = false;
    private boolean waitKey = false;
    private boolean textDone = false;
    private boolean autoText = false;
    private byte choiceIndex;
    private int textX;
    private int textY;
    private int textOffset = 0;
    private boolean showLogo = true;
    private boolean showTitle = true;
    private boolean canSkip = true;
    private boolean firstFrame = true;
    private int frameCounter = 0;
    private int blinkRate = 20;
    private boolean blinkOn = false;
    private int shakeX;
    private int shakeY;
    private int shakeTime = 0;
    private int flashTime;
    private byte walkSpeed = 1;
    private byte runSpeed = 5;
    private byte encounterRate = 7;
    private Vector battleLog;
    private Vector effects;
    private Vector damageTexts;
    private Vector actionQueue;
    private Vector rewards;
    private Unit selectedUnit;
    private Unit focusUnit;
    private Character activeCharacter;
    private Sprite activeSprite;
    private int selectedIndex = -1;
    private boolean attacking;
    private boolean defending;
    private int damage;
    private int healAmount;
    private int expGained;
    private int goldGained;
    private int animFrame = 0;
    private int animX;
    private int animY;
    private boolean playerTurn = true;
    private boolean enemyTurn = false;
    private boolean battleOver = false;
    private boolean escaped = false;
    private short enemyAttack;
    private short enemyDefense;
    private short enemySpeed;
    private int enemyHealth;
    private int enemyMana;
    private byte enemyType;
    private byte enemyLevel;
    private int enemyExp;
    private byte commandIndex;
    private byte commandCount;
    private boolean commandChosen;
    private boolean skillMenuOpen = false;
    private byte difficulty = 1;
    private byte volume = 0;
    private boolean soundOn = true;
    private boolean vibrationOn;
    private int playTime = 0;
    private boolean helpOpen = false;
    private byte helpPage = 1;
    private String[] helpText;
    private MyMidlet midlet;
    private long frameStart;
    private long frameEnd;
    private Image logoImage;
    private Image splashImage;
    private Image[] logoFrames;
    private Image titleBackground = null;
    private Image titleForeground = null;
    private Image titleLogo;
    private long logoEndTime;
    private boolean playingLogo;
    private boolean logoFirst = true;
    private static int logoFrameDelay = 40;
    private long lastLogoFrame = 0L;
    private static int logoFrame = 0;
    private int[] titleMenuY = {66, 119, 171};
    private int[] logoOffsets = {16, 14, 5, 1, -3, -2, 2};
    private int[] logoWave;
    // each row: three layer/offset pairs and the delay in ms, with an optional trailing flag
    private int[][] logoAnimation;
    private Image loadingImage;
    private int loadingX;
    private int loadingY;
    private boolean loadingVisible;
    private String[] tipLines;
    private boolean tipShown;
    private boolean tipDone;
    private int tipIndex;
    private int fadeAlpha;
    private int fadeStep;
    private int fadeColor;
    private int fadeX;
    private int fadeY;
    private static byte[] scriptData;
    private static Vector scriptStack = new Vector();
    private static short[][][] scriptEvents;
    private static short[] scriptPointers;
    private static short[][] scriptCommands;
    private static byte scriptState;
    private static short scriptIndex;
    private static short scriptLine;
    private static String scriptText;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private String popupText;
    private int popupTimer;
    private int popupColor;
    private int popupState;
    private String noticeText;
    private byte noticeType;
    private boolean noticeVisible;
    private int noticeTimer;
    private int noticeY;
    private boolean keyReleased;
    private boolean canInput;
    private boolean fastForward;
    private boolean skipEvent;
    private int stepCount;
    private int encounterSteps;
    private int battleBgX;
    private int battleBgY;
    private int attackFrame;
    private int hurtFrame;
    private Sprite attackSprite;
    private int attackStep;
    private boolean showDamage;
    private int damageTimer;
    private boolean critical;
    private static int keyState;
    private static int keyPressedCode;
    private static int keyReleasedCode;
    /**
     * Six-slot key buffer with head and tail indexes. resume() zeroes the slots and both indexes.
     */
    private static int[] keyBuffer = new int[6];
    private static int keyBufferHead;
    private static int keyBufferTail;
    private int missionId;
    private int missionStep;
    private int missionCount;
    private int missionTarget;
    private Vector missionList;
    public static Vector messages = new Vector();
    private Vector questList;
    private Vector doneList;

    public GameCanvas(MyMidlet midlet) {
        int[] waveOffsets = {16, 12, 2, -8, -12};
        // Only three slots are filled, so wave[3] stays 0 and every row citing logoWave[3] uses
        // offset 0.
        int[] wave = new int[4];
        wave[0] = 18;
        wave[1] = 15;
        wave[2] = -2;
        logoWave = wave;
        // The delay column gives a nominal logo length of 500 + 32 × 40 + 1000 = 2780 ms, before
        // the hold added in run(). Rows 3 and 10 are the only ones carrying the eighth flag value.
        int[][] frames = new int[34][];
        frames[0] = new int[]{2, logoOffsets[6], 0, logoOffsets[6], 1, logoOffsets[6], 500};
        // These delays are copied from logoFrameDelay when the table is built. Changing that field
        // later alters only the minimum gap enforced in run(), not these rows.
        frames[1] = new int[]{2, logoOffsets[2], 0, logoOffsets[2], 1, logoOffsets[2], logoFrameDelay};
        frames[2] = new int[]{2, logoOffsets[1], 0, logoOffsets[1], 1, logoOffsets[1], logoFrameDelay};
        frames[3] = new int[]{2, logoOffsets[0], 0, logoOffsets[0], 1, logoOffsets[0], logoFrameDelay, 2};
        frames[4] = new int[]{-1, logoWave[0], -1, logoWave[0], -1, logoWave[0], logoFrameDelay};
        frames[5] = new int[]{-1, logoWave[0], 5, logoWave[0], -1, logoWave[0], logoFrameDelay};
        frames[6] = new int[]{-1, logoWave[0], 5, logoWave[1], -1, logoWave[0], logoFrameDelay};
        frames[7] = new int[]{-1, logoWave[0], 5, logoWave[2], -1, logoWave[0], logoFrameDelay};
        frames[8] = new int[]{-1, logoWave[0], 5, logoWave[3], -1, logoWave[0], logoFrameDelay};
        frames[9] = new int[]{-1, logoWave[0], 5, logoWave[0], -1, logoWave[0], logoFrameDelay};
        frames[10] = new int[]{-1, logoWave[0], 5, logoWave[1], 5, logoWave[0], logoFrameDelay, 1};
        frames[11] = new int[]{-1, logoWave[0], 5, logoWave[2], 5, logoWave[1], logoFrameDelay};
        frames[12] = new int[]{5, logoWave[0], 5, logoWave[3], 5, logoWave[2], logoFrameDelay};
        frames[13] = new int[]{5, logoWave[1], 5, logoWave[0], 5, logoWave[3], logoFrameDelay};
        frames[14] = new int[]{5, logoWave[2], 5, logoWave[1], 5, logoWave[0], logoFrameDelay};
        frames[15] = new int[]{5, logoWave[3], 5, logoWave[2], 5, logoWave[1], logoFrameDelay};
        frames[16] = new int[]{5, logoWave[0], 5, logoWave[3], 5, logoWave[2], logoFrameDelay};
        frames[17] = new int[]{5, logoWave[1], 5, logoWave[0], 5, logoWave[3], logoFrameDelay};
        frames[18] = new int[]{5, logoWave[2], 2, logoOffsets[0], 5, logoWave[0], logoFrameDelay};
        frames[19] = new int[]{5, logoWave[3], 2, logoOffsets[1], 5, logoWave[1], logoFrameDelay};
        frames[20] = new int[]{5, logoWave[0], 2, logoOffsets[2], 5, logoWave[2], logoFrameDelay};
        frames[21] = new int[]{5, logoWave[1], 2, logoOffsets[3], 5, logoWave[3], logoFrameDelay};
        frames[22] = new int[]{5, logoWave[2], 2, logoOffsets[4], 5, logoWave[0], logoFrameDelay};
        frames[23] = new int[]{5, logoWave[3], 2, logoOffsets[5], 5, logoWave[1], logoFrameDelay};
        frames[24] = new int[]{3, logoOffsets[0], 2, logoOffsets[6], 5, logoWave[2], logoFrameDelay};
        frames[25] = new int[]{3, logoOffsets[1], 2, logoOffsets[6], 5, logoWave[3], logoFrameDelay};
        frames[26] = new int[]{3, logoOffsets[2], 2, logoOffsets[6], 5, logoWave[0], logoFrameDelay};
        frames[27] = new int[]{3, logoOffsets[3], 2, logoOffsets[6], 5, logoWave[1], logoFrameDelay};
        frames[28] = new int[]{3, logoOffsets[4], 2, logoOffsets[6], 5, logoWave[2], logoFrameDelay};
        frames[29] = new int[]{3, logoOffsets[5], 2, logoOffsets[6], 5, logoWave[3], logoFrameDelay};
        frames[30] = new int[]{4, logoOffsets[0], 2, logoOffsets[6], 3, logoOffsets[6], logoFrameDelay};
        frames[31] = new int[]{4, logoOffsets[1], 2, logoOffsets[6], 3, logoOffsets[6], logoFrameDelay};
        frames[32] = new int[]{4, logoOffsets[2], 2, logoOffsets[6], 3, logoOffsets[6], logoFrameDelay};
        frames[33] = new int[]{4, logoOffsets[6], 2, logoOffsets[6], 3, logoOffsets[6], 1000};
        logoAnimation = frames;
        loadingX = 17;
        loadingY = 40;
        loadingVisible = true;
        tipLines = new String[4];
        tipShown = false;
        tipDone = false;
        fadeAlpha = 0;
        fadeStep = 0;
        fadeColor = 0;
        fadeX = 0;
        fadeY = 0;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupText = "";
        popupState = 0;
        noticeText = null;
        noticeType = 0;
        noticeVisible = false;
        noticeTimer = 0;
        noticeY = 0;
        keyReleased = true;
        canInput = true;
        fastForward = false;
        skipEvent = false;
        stepCount = 0;
        encounterSteps = 0;
        battleBgX = 0;
        battleBgY = 0;
        attackFrame = 0;
        hurtFrame = 0;
        attackSprite = null;
        attackStep = 0;
        showDamage = true;
        damageTimer = 0;
        critical = false;
        missionList = new Vector();
        questList = new Vector();
        this.midlet = midlet;
        setFullScreenMode(true);
        // The buffer width follows GameConfig.screenWidth, but its height is fixed at 320 whatever
        // the canvas height is.
        bufferImage = Image.createImage(GameConfig.screenWidth, 320);
        bufferGraphics = bufferImage.getGraphics();
        // The font is set once on the buffer's Graphics, so text drawn through bufferGraphics uses
        // it unless something sets another.
        bufferGraphics.setFont(TextRenderer.font);
    }

    public final void init() {
        boolean loadAll;
        // on a heap above 100 MB the resources are not loaded here
        if (Runtime.getRuntime().totalMemory() >> 20 > 100L) {
            // This branch only sets the two flags. The render thread is still started below, with
            // none of the images loaded.
            redrawAll = true;
            largeHeap = true;
            loadAll = false;
        } else {
            loadAll = true;
        }
        if (loadAll) {
            // imageLoader has to exist before loadGameData runs, because that method builds the
            // party images with it.
            imageLoader = new ImageLoader();
            SoundManager.init(1);
            // musicId 7 gives the file name "7.m"; the byte is written as its decimal text.
            SoundManager.load(0, new StringBuffer(String.valueOf(String.valueOf(musicId))).append(".m").toString(), "audio/midi", false);
            paused = false;
            gameMode = 1;
            playerX = 92;
            playerY = 304;
            loadGameData();
            // Any exception here skips every later load in this block and leaves those fields
            // null. The render thread starts regardless.
            try {
                loadResources();
                openInput(new DataInputStream("".getClass().getResourceAsStream("/photo/4.p")));
                fontImage = imageLoader.createImage(1);
                openInput((DataInputStream) null);
                openInput(new DataInputStream("".getClass().getResourceAsStream("/photo/6.p")));
                borderImage = imageLoader.createImage(1);
                openInput((DataInputStream) null);
                frameImage = Image.createImage("/photo/15.p");
                arrowImage = Image.createImage("/photo/16.p");
                // The pointer and marker sprites share one image and the same .s file but are two
                // Sprite objects, and both start inactive.
                openInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/99.p")));
                Image image = imageLoader.createImage(1);
                pointerSprite = new Sprite("/sprite/99.s", image);
                pointerSprite.setActive(false);
                markerSprite = new Sprite("/sprite/99.s", image);
                markerSprite.setActive(false);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        new Thread(this).start();
    }

    /**
     * Restores the same starting values as the field initializers and init: 34 HP and MP, level 1,
     * position 92,304. Keep them in step. Needs hero, ally1 and ally2 to exist, which happens only
     * when loadGameData got through the party setup.
     */
    private void resetGame() {
        playerLevel = 1;
        playerMp = 34;
        playerHp = 34;
        playerMaxHp = 34;
        storyStep = 0;
        taskProgress = 0;
        canMove = true;
        playerX = 92;
        playerY = 304;
        hero.setState((byte) 10);
        ally1.setState((byte) 10);
        ally2.setState((byte) 10);
        mapDirty = true;
        mapDirty = true;
        targetUnit = null;
        attackerUnit = null;
        defenderUnit = null;
        bossSprite = null;
        guardSprite = null;
        trapSprite = null;
        direction = 1;
        upperLayerVisible = true;
        lowerLayerVisible = true;
        bossDefeated = false;
        gameCleared = false;
        mapDirty = true;
    }

    /**
     * Reads the item catalogue and category names from /1.mat, gives the starting items and builds
     * the three party members from /role.txt. Everything after the first failure in the try block
     * is skipped, but loadStage(5) still runs.
     */
    private void loadGameData() {
        storyFlags = new byte[49];
        for (int i1 = 0; i1 < storyFlags.length; i1++) {
            storyFlags[i1] = 0;
        }
        try {
            openInput(new DataInputStream("".getClass().getResourceAsStream("/1.mat")));
            // The reads below must match /1.mat field for field in order and width: a short item
            // count, then each item's fields in this sequence, then a byte count of category
            // names.
            short itemTotal = input.readShort();
            for (int i1 = 0; i1 < itemTotal; i1++) {
                Item item;
                (item = new Item()).setId(input.readShort());
                item.setCategory(input.readByte());
                item.setSubtype(input.readByte());
                item.setName(input.readUTF());
                item.setLevel(input.readByte());
                item.setRarity(input.readByte());
                item.setPrice(input.readShort());
                item.setAttack(input.readShort());
                item.setDefense(input.readShort());
                item.setMagic(input.readShort());
                item.setSpeed(input.readShort());
                item.setHp(input.readShort());
                item.setMp(input.readShort());
                item.setLuck(input.readShort());
                item.setElement(input.readByte());
                item.setTarget(input.readByte());
                item.setRange(input.readByte());
                item.setEffect(input.readByte());
                item.setDescription(input.readUTF());
                item.setCount(1);
                items.addElement(item);
            }
            // This count is a signed byte. A value above 127 reads as negative, so the array
            // allocation throws and control lands in the catch below.
            byte categoryTotal = input.readByte();
            categoryNames = new String[categoryTotal];
            for (int i1 = 0; i1 < categoryTotal; i1++) {
                categoryNames[i1] = input.readUTF();
            }
            // starting inventory
            for (int i1 = 132; i1 < 147; i1++) {
                Item item;
                (item = (Item) items.elementAt(i1)).setCount(1);
                addItem(item);
            }
            menuImage = Image.createImage("/photo/2.p");
            menuSelectImage = Image.createImage("/photo/3.p");
            panelImage = Image.createImage("/photo/11.p");
            windowImage = Image.createImage("/photo/20.p");
            // Fields are taken seven per party member, starting at 0, 7 and 14. The sprite name
            // sits one past each start (1, 8 and 15), so the text must split into at least 16
            // fields.
            String[] roleInfo = TextRenderer.split(TextRenderer.readText("/role.txt").trim(), 124);
            StringBuffer buffer;
            (buffer = new StringBuffer("/role/")).append(roleInfo[1]);
            buffer.append(".p");
            openInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
            Image image = imageLoader.createImage(1);
            openInput((DataInputStream) null);
            StringBuffer spritePath;
            (spritePath = new StringBuffer("/role/")).append(roleInfo[1]);
            spritePath.append(".s");
            hero = new Character(spritePath.toString(), image);
            hero.partyIndex = 0;
            setupCharacter(hero, 1, roleInfo, 0);
            StringBuffer buffer2;
            (buffer2 = new StringBuffer("/role/")).append(roleInfo[8]);
            buffer2.append(".p");
            openInput(new DataInputStream("".getClass().getResourceAsStream(buffer2.toString())));
            Image image1 = imageLoader.createImage(1);
            openInput((DataInputStream) null);
            StringBuffer spritePath2;
            (spritePath2 = new StringBuffer("/role/")).append(roleInfo[8]);
            spritePath2.append(".s");
            Character second = new Character(spritePath2.toString(), image1);
            ally1 = second;
            second.partyIndex = 1;
            setupCharacter(ally1, 1, roleInfo, 7);
            StringBuffer buffer3;
            (buffer3 = new StringBuffer("/role/")).append(roleInfo[15]);
            buffer3.append(".p");
            openInput(new DataInputStream("".getClass().getResourceAsStream(buffer3.toString())));
            Image image2 = imageLoader.createImage(1);
            openInput((DataInputStream) null);
            StringBuffer spritePath3;
            (spritePath3 = new StringBuffer("/role/")).append(roleInfo[15]);
            spritePath3.append(".s");
            Character third = new Character(spritePath3.toString(), image2);
            ally2 = third;
            third.partyIndex = 2;
            setupCharacter(ally2, 8, roleInfo, 14);
            hero.setState((byte) 10);
            ally1.setState((byte) 10);
            ally2.setState((byte) 10);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // This sits outside the try, so it runs even when loading above failed.
        loadStage(5);
    }

    /**
     * Drops these references so the images can be garbage-collected. This includes menuImage,
     * menuSelectImage and windowImage from loadGameData, which must be loaded again before
     * anything draws them.
     */
    private void releaseTitleImages() {
        titleImage = null;
        menuImage = null;
        menuSelectImage = null;
        windowImage = null;
        logoImage = null;
        titleLogo = null;
        splashImage = null;
        logoFrames = null;
        titleBackground = null;
        titleForeground = null;
    }

    public final void run() {
        // The loop ends at its next check once pause() sets the static paused flag. resume()
        // starts a fresh thread instead of waking this one.
        while (!paused) {
            frameStart = System.currentTimeMillis();
            if (playingLogo) {
                try {
                    // The delay is read from the current row before logoFrame advances, so each
                    // row's delay is spent before the following row is painted by the repaint
                    // below.
                    Thread.sleep(logoAnimation[logoFrame][6]);
                    logoFrame++;
                    if (lastLogoFrame == 0L) {
                        lastLogoFrame = System.currentTimeMillis();
                    } else {
                        long elapsed;
                        // Keeps at least logoFrameDelay (40 ms) between frame advances, measured
                        // from lastLogoFrame. Rows whose own delay already covers that add nothing
                        // here, and the first advance only records the time.
                        if ((elapsed = System.currentTimeMillis() - lastLogoFrame) < logoFrameDelay) {
                            try {
                                Thread.sleep(logoFrameDelay - elapsed);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        lastLogoFrame = System.currentTimeMillis();
                    }
                    // Once logoFrame passes the last of the 34 rows it is clamped back to index
                    // 33. Every further pass then sleeps that row's 1000 ms again, so the hold
                    // check runs about once a second, and the title comes only on a pass that
                    // finds more than 2000 ms since logoEndTime.
                    if (logoFrame >= logoAnimation.length) {
                        logoFrame = logoAnimation.length - 1;
                        // hold the last logo frame for two seconds, then go on to the title
                        if (logoEndTime == 0L) {
                            logoEndTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - logoEndTime > 2000L) {
                            // Switches to state 3 and swaps the logo music on channel 0 for "1.m",
                            // playing it only when sound is enabled.
                            playingLogo = false;
                            showLogo = false;
                            changeState((byte) 3);
                            try {
                                SoundManager.stop(0);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            musicId = 1;
                            SoundManager.load(0, new StringBuffer(String.valueOf(String.valueOf(musicId))).append(".m").toString(),
                                    "audio/midi", false);
                            if (GameConfig.soundEnabled) {
                                SoundManager.play(0, 0, -1, 0);
                            }
                        }
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            frameEnd = System.currentTimeMillis();
            // Sleeps only what remains of frameInterval; a 20 ms frame sleeps 42 ms, and a frame
            // of 62 ms or more gets no sleep.
            frameTime = (int) (frameEnd - frameStart);
            if (frameInterval > frameTime) {
                try {
                    Thread.sleep(frameInterval - frameTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    protected final void hideNotify() {
        pause();
    }

    /**
     * Setting paused stops the run loop, and all sound is stopped. A second call while already
     * paused does nothing.
     */
    protected static void pause() {
        if (!paused) {
            paused = true;
            try {
                SoundManager.stopAll();
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
    }

    protected final void showNotify() {
        resume();
    }

    /**
     * Acts only when paused, so a showNotify without an earlier hide starts no extra thread.
     */
    protected final void resume() {
        if (paused) {
            long currentTimeMillis = System.currentTimeMillis();
            // Both frame timestamps are reset to now, so the first frame after resuming does not
            // count the paused span.
            frameEnd = currentTimeMillis;
            frameStart = currentTimeMillis;
            // Key state is cleared so presses from before the pause are not acted on.
            keyState = 0;
            keyPressedCode = 0;
            keyReleasedCode = 0;
            for (int i1 = 0; i1 < 6; i1++) {
                keyBuffer[i1] = 0;
            }
            keyBufferTail = 0;
            keyBufferHead = 0;
            paused = false;
            // Forces a full redraw of the screen after returning.
            redrawAll = true;
            new Thread(this).start();
            return;
        }
    }
}
