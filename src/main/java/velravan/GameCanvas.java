package velravan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
    // The thread that runs the loop now; a loop whose thread is no longer this one ends.
    private Thread renderThread;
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
    private MapView mapView;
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
    private MessageBox currentEquip;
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
                loadImages();
                setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/4.p")));
                fontImage = imageLoader.createImage(1);
                setInput(null);
                setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/6.p")));
                borderImage = imageLoader.createImage(1);
                setInput(null);
                frameImage = Image.createImage("/photo/15.p");
                arrowImage = Image.createImage("/photo/16.p");
                // The pointer and marker sprites share one image and the same .s file but are two
                // Sprite objects, and both start inactive.
                setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/99.p")));
                Image spriteImage = imageLoader.createImage(1);
                pointerSprite = new Sprite("/sprite/99.s", spriteImage);
                pointerSprite.setVisible(false);
                markerSprite = new Sprite("/sprite/99.s", spriteImage);
                markerSprite.setVisible(false);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        (renderThread = new Thread(this)).start();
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
        hero.setAction((byte) 10);
        ally1.setAction((byte) 10);
        ally2.setAction((byte) 10);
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
     * is skipped, but beginWipe(5) still runs.
     */
    private void loadGameData() {
        storyFlags = new byte[49];
        for (int i = 0; i < storyFlags.length; i++) {
            storyFlags[i] = 0;
        }
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/1.mat")));
            // The reads below must match /1.mat field for field in order and width: a short item
            // count, then each item's fields in this sequence, then a byte count of category
            // names.
            short itemTotal = input.readShort();
            for (int i = 0; i < itemTotal; i++) {
                Item item;
                (item = new Item()).setId(input.readShort());
                item.setType(input.readByte());
                item.setSlot(input.readByte());
                item.setName(input.readUTF());
                item.setLevel(input.readByte());
                item.setOwner(input.readByte());
                item.setPrice(input.readShort());
                item.setAttack(input.readShort());
                item.setDefense(input.readShort());
                item.setDodge(input.readShort());
                item.setAgility(input.readShort());
                item.setHp(input.readShort());
                item.setMp(input.readShort());
                item.setCritical(input.readShort());
                item.setElement(input.readByte());
                item.setReviveType(input.readByte());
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
            for (int i = 0; i < categoryTotal; i++) {
                categoryNames[i] = input.readUTF();
            }
            // starting inventory
            for (int i = 132; i < 147; i++) {
                Item item;
                (item = (Item) items.elementAt(i)).setCount(1);
                addItem(Item.copy(item));
            }
            menuImage = Image.createImage("/photo/2.p");
            menuSelectImage = Image.createImage("/photo/3.p");
            panelImage = Image.createImage("/photo/11.p");
            windowImage = Image.createImage("/photo/20.p");
            // Fields are taken seven per party member, starting at 0, 7 and 14. The sprite name
            // sits one past each start (1, 8 and 15), so the text must split into at least 16
            // fields.
            String[] roleInfo = TextRenderer.split(TextRenderer.readText("/role.txt").trim(), 124);
            StringBuffer imagePath;
            (imagePath = new StringBuffer("/role/")).append(roleInfo[1]);
            imagePath.append(".p");
            setInput(new DataInputStream("".getClass().getResourceAsStream(imagePath.toString())));
            Image heroImage = imageLoader.createImage(1);
            setInput(null);
            StringBuffer spritePath;
            (spritePath = new StringBuffer("/role/")).append(roleInfo[1]);
            spritePath.append(".s");
            hero = new Character(spritePath.toString(), heroImage);
            hero.partyIndex = 0;
            loadHero(hero, 1, roleInfo, 0);
            StringBuffer imagePath2;
            (imagePath2 = new StringBuffer("/role/")).append(roleInfo[8]);
            imagePath2.append(".p");
            setInput(new DataInputStream("".getClass().getResourceAsStream(imagePath2.toString())));
            Image ally1Image = imageLoader.createImage(1);
            setInput(null);
            StringBuffer spritePath2;
            (spritePath2 = new StringBuffer("/role/")).append(roleInfo[8]);
            spritePath2.append(".s");
            ally1 = new Character(spritePath2.toString(), ally1Image);
            ally1.partyIndex = 1;
            loadHero(ally1, 1, roleInfo, 7);
            StringBuffer imagePath3;
            (imagePath3 = new StringBuffer("/role/")).append(roleInfo[15]);
            imagePath3.append(".p");
            setInput(new DataInputStream("".getClass().getResourceAsStream(imagePath3.toString())));
            Image ally2Image = imageLoader.createImage(1);
            setInput(null);
            StringBuffer spritePath3;
            (spritePath3 = new StringBuffer("/role/")).append(roleInfo[15]);
            spritePath3.append(".s");
            ally2 = new Character(spritePath3.toString(), ally2Image);
            ally2.partyIndex = 2;
            loadHero(ally2, 8, roleInfo, 14);
            hero.setAction((byte) 10);
            ally1.setAction((byte) 10);
            ally2.setAction((byte) 10);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // This sits outside the try, so it runs even when loading above failed.
        beginWipe(5);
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
        // starts a fresh thread instead of waking this one, and an old thread still sleeping when
        // that happens ends at its next check too, so only one loop runs.
        while (!paused && renderThread == Thread.currentThread()) {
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
                        // logoEndTime is stamped in loadImages, so the 2 s have passed by now:
                        // the last row shows only for its own 1000 ms before the title
                        if (logoEndTime == 0L) {
                            logoEndTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - logoEndTime > 2000L) {
                            // Switches to state 3 and swaps the logo music on channel 0 for "1.m",
                            // playing it only when sound is enabled.
                            playingLogo = false;
                            showLogo = false;
                            setState((byte) 3);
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
            long now = System.currentTimeMillis();
            // Both frame timestamps are reset to now, so the first frame after resuming does not
            // count the paused span.
            frameEnd = now;
            frameStart = now;
            // Key state is cleared so presses from before the pause are not acted on.
            keyState = 0;
            keyPressedCode = 0;
            keyReleasedCode = 0;
            for (int i = 0; i < 6; i++) {
                keyBuffer[i] = 0;
            }
            keyBufferTail = 0;
            keyBufferHead = 0;
            paused = false;
            // Forces a full redraw of the screen after returning.
            redrawAll = true;
            (renderThread = new Thread(this)).start();
            return;
        }
    }

    // Lets readBytes and readInt rethrow a checked exception unchecked; CLDC's RuntimeException
    // takes no cause, so the cause travels in the message.
    private static RuntimeException rethrow(final Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }
/**
 * Main canvas of the game.
 * Each frame is drawn into a back buffer, which is then copied to the screen.
 */

    protected final void paint(Graphics g) {
        SoundManager.tick();
        // take the next queued key state, or the held keys when the queue is empty
        int nextKeys;
        // The key queue is a ring of 6 slots read at keyBufferTail. When the two indexes are equal
        // nothing is queued, so the currently held keys are used instead.
        if (keyBufferHead == keyBufferTail) {
            nextKeys = keyReleasedCode;
        } else {
            int key = keyBuffer[keyBufferTail];
            // Wraps the read index, so slot 5 is followed by slot 0.
            keyBufferTail = (keyBufferTail + 1) % 6;
            nextKeys = key;
        }
        // Bits that are set in this frame's keys but were not set last frame, so a held key counts
        // as pressed only on the frame it went down. For example, old 0b0100 and new 0b0110 give
        // 0b0010.
        keyPressedCode = ~keyState & nextKeys;
        keyState = nextKeys;
        // Each frame the back buffer is cleared to black over a fixed 320-pixel height before any
        // state draws.
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
        bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
        // While redrawAll is set, this overlay replaces every game state. Only key 8192 on the
        // non-paused screen clears it and resumes.
        if (redrawAll) {
            bufferGraphics.setFont(TextRenderer.font);
            bufferGraphics.setColor(255, 255, 255);
            if (largeHeap) {
                // Anchor 17 is TOP|HCENTER. Anchor 40, used below, is BOTTOM|RIGHT and puts text
                // in the bottom-right corner.
                bufferGraphics.drawString("请在手机上运行", GameConfig.screenWidth >> 1, 160, 17);
            } else {
                bufferGraphics.drawString("按下右软键返回游戏", GameConfig.screenWidth >> 1, 160, 17);
                bufferGraphics.drawString("返回游戏", GameConfig.screenWidth, 320, 40);
                if (isKeyPressed(8192)) {
                    redrawAll = false;
                    SoundManager.resume();
                }
            }
        } else {
            switch (gameMode) {
                //opening animation
                case 1: {
                    // blinkRate starts at 20, so the logo is shown alone for 20 frames before the
                    // sound prompt appears at 40.
                    blinkRate++;
                    if (blinkRate < 2 * 10 * 2) {
                        bufferGraphics.setColor(0x000000);
                        bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                        bufferGraphics.setClip(0, 30, GameConfig.screenWidth, 94);
                        bufferGraphics.drawImage(menuImage, 0, -150, Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        bufferGraphics.drawImage(logoImage, (GameConfig.screenWidth - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, 0);
                    } else if (blinkRate >= 2 * 10 * 2) {
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        if (logoFirst) {
                            // Either answer to the sound prompt starts the intro. Key 4096 turns
                            // sound on and starts playback; key 8192 turns it off and stops
                            // channel 0.
                            if (isKeyPressed(4096)) {
                                playingLogo = true;
                                GameConfig.soundEnabled = true;
                                SoundManager.play(0, 0, -1, 0);
                            }

                            if (isKeyPressed(8192)) {
                                playingLogo = true;
                                GameConfig.soundEnabled = false;
                                try {
                                    SoundManager.stop(0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            bufferGraphics.setColor(0x000000);
                            bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                            bufferGraphics.setClip(0, 30, GameConfig.screenWidth, 94);
                            bufferGraphics.drawImage(menuImage, 0, -150, Graphics.TOP | Graphics.LEFT);

                            bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                            bufferGraphics.drawImage(logoImage, (GameConfig.screenWidth - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, 0);

                            bufferGraphics.drawImage(titleLogo, 0, 320 - titleLogo.getHeight(), 0);
                        }
                        // The intro clears the whole screen, so it covers the logo and prompt
                        // drawn above it in the same frame.
                        if (playingLogo) {
                            int width = GameConfig.screenWidth;
                            int height = 320;

                            bufferGraphics.setClip(0, 0, width, height);
                            bufferGraphics.setColor(0, 0, 0);
                            bufferGraphics.fillRect(0, 0, width, height);


                            int boxX = 32;
                            int boxY = 0;
                            int boxWidth = GameConfig.screenWidth - 64;
                            int boxHeight = 320;

                            // Clipping to a box 32 pixels in from each side hides the edges of the
                            // background image.
                            bufferGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
                            bufferGraphics.drawImage(splashImage,
                                    (width - splashImage.getWidth()) >> 1,
                                    (height - splashImage.getHeight()) >> 1,
                                    0
                            );

                            bufferGraphics.setClip(0, 0, width, height);
                            // Each logoAnimation row holds three pairs, one per column: a type at 2r and
                            // a value at 2r+1. Type -1 skips the column, and types 3 and 4 are
                            // moved to the first and last column. Type 5 picks an image by
                            // matching the value against logoWave. Any other type uses the value
                            // as a vertical offset from y 153. The type also indexes logoFrames,
                            // which has 6 entries.
                            for (int r = 0; r < 3; r++) {
                                if (logoAnimation[logoFrame][(r << 1)] != -1) {
                                    int columnX = titleMenuY[r];
                                    if (logoAnimation[logoFrame][(r << 1)] == 3) {
                                        columnX = titleMenuY[0];
                                    } else if (logoAnimation[logoFrame][(r << 1)] == 4) {
                                        columnX = titleMenuY[2];
                                    }

                                    int finalX;
                                    int finalY;

                                    if (logoAnimation[logoFrame][(r << 1)] == 5) {
                                        // Horizontal nudge for the two-logo images, one entry per
                                        // column.
                                        int[] offsets = {0, -1, -1};
                                        if (logoAnimation[logoFrame][(r << 1) + 1] == logoWave[0]) {
                                            finalX = columnX + offsets[r];
                                            finalY = 126;
                                            bufferGraphics.drawImage(titleBackground, finalX, finalY, Graphics.TOP | Graphics.HCENTER);
                                        } else if (logoAnimation[logoFrame][(r << 1) + 1] == logoWave[1]) {
                                            finalX = columnX;
                                            finalY = 153;
                                            bufferGraphics.drawImage(logoFrames[logoAnimation[logoFrame][(r << 1)]], finalX, finalY, Graphics.HCENTER | Graphics.VCENTER);
                                        } else if (logoAnimation[logoFrame][(r << 1) + 1] == logoWave[2]) {
                                            finalX = columnX + offsets[r];
                                            finalY = 125;
                                            bufferGraphics.drawImage(titleForeground, finalX, finalY, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    } else {
                                        finalX = columnX;
                                        finalY = logoAnimation[logoFrame][(r << 1) + 1] + 153;
                                        bufferGraphics.drawImage(logoFrames[logoAnimation[logoFrame][(r << 1)]], finalX, finalY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Loading ends at 100 or more, and subMode picks the target state. Any subMode
                    // other than 3, 4 or 5 leaves the state at 2. The loading image and bar are
                    // dropped so they can be collected.
                    if (advanceLoad(playerHp) >= 100) {
                        inputLength = 0;
                        if (subMode == 4) {
                            setState((byte) 4);
                        } else if (subMode == 5) {
                            setState((byte) 5);
                        } else if (subMode == 3) {
                            setState((byte) 3);
                        }
                        mapTileImage = null;
                        effectSprite = null;
                    } else {
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        // Anchor 3 centers the image on the point both horizontally and
                        // vertically.
                        bufferGraphics.drawImage(mapTileImage, GameConfig.screenWidth >> 1, 125, 3);
                        // The bar moves screenWidth/100 pixels per stage, starting at x 20. A
                        // 240-pixel screen gives 2, so stage 50 puts it at 120. Screens narrower
                        // than 100 pixels give 0, and the bar stays still.
                        int barStep = GameConfig.screenWidth / 100;
                        int barY = 300;
                        effectSprite.setPosition(20 + inputLength * barStep, barY);
                        effectSprite.draw(bufferGraphics);
                        effectSprite.nextFrame();

                        bufferGraphics.setColor(0x000000);
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    }
                    break;
                }
                case 4: {
                    processFrame();
                    break;
                }
                case 5: {
                    updateBattle();
                    break;
                }
                case 3: {
                    //displaying menu;
                    // When false the main menu is shown. When true, the panel for the selected
                    // item is shown until it is closed.
                    if (!menuOpen) {
                        bufferGraphics.drawImage(menuImage, 0, 0, 0x14);
                        bufferGraphics.drawImage(menuImage, 0, menuImage.getHeight(), 0x14);
                        bufferGraphics.drawImage(menuImage, 0, menuImage.getHeight() * 2, 0x14);
                        bufferGraphics.drawImage(menuImage, 0, menuImage.getHeight() * 3, 0x14);
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        // Scrolls 2 pixels left each frame and restarts 40 pixels past the right
                        // edge once the frame image has fully left the screen.
                        textOffset = textOffset - 2;
                        if (textOffset + windowImage.getWidth() < 0) {
                            textOffset = GameConfig.screenWidth + 40;
                        }

                        //draw the highlighted menu item
                        if (frameCounter == 0) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 287, 0x14);
                        } else if (frameCounter == 1) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 270, 0x14);
                        } else if (frameCounter == 2) {
                            bufferGraphics.setClip(102, 287, 36, 17);
                            bufferGraphics.drawImage(menuSelectImage, 102, 253, 0x14);
                        } else if (frameCounter == 3) {
                            bufferGraphics.setClip(102, 287, 36, 17);
                            bufferGraphics.drawImage(menuSelectImage, 102, 236, 0x14);
                        } else if (frameCounter == 4) {
                            bufferGraphics.setClip(102, 287, 36, 17);
                            bufferGraphics.drawImage(menuSelectImage, 102, 219, 0x14);
                        } else if (frameCounter == 5) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 202, 0x14);
                        } else if (frameCounter == 6) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 185, 0x14);
                        }
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);


                        //process the keys to move focus
                        if (GameCanvas.isKeyPressed(4)) {
                            if (frameCounter == 2) {
                                frameCounter = 6;
                            } else if (frameCounter == 6) {
                                frameCounter = 1;
                            } else {
                                frameCounter--;
                                if (frameCounter < 0) {
                                    frameCounter = 5;
                                }
                            }
                        }
                        if (GameCanvas.isKeyPressed(8)) {
                            if (frameCounter == 1) {
                                frameCounter = 6;
                            } else if (frameCounter == 6) {
                                frameCounter = 2;
                            } else {
                                frameCounter++;
                                if (frameCounter > 5) {
                                    frameCounter = 0;
                                }
                            }
                        }

                        // Once dialogActive is set by starting a new game, further select presses in the
                        // main menu are ignored. updateWipe runs on every menu frame from then
                        // on.
                        if (GameCanvas.isKeyPressed(16384) && !dialogActive) {
                            if (frameCounter == 0) {
                                //start new game
                                playerHp = 0x10;
                                subMode = 4;
                                dialogActive = true;
                            }
                            if (frameCounter == 1) {
                                menuOpen = true;
                                inBattle = true;
                                pointerSprite.setAction(2 * 9);
                                pointerSprite.setPosition(33 + 10, 68 + 10);
                                mapDirty = false;
                            }
                            if (frameCounter == 2) {
                                menuOpen = true;
                                pointerSprite.setAction(4);
                                pointerSprite.setPosition(47 + 0, 150 + 14);
                                mapDirty = false;
                            }
                            if (frameCounter == 3) {
                                menuOpen = true;
                            }
                            if (frameCounter == 4) {
                                menuOpen = true;
                            }
                            if (frameCounter == 5) {
                                menuOpen = true;
                                mapDirty = false;
                                inBattle = true;
                            }
                            // This exit path calls notifyDestroyed even when the platform request
                            // fails.
                            if (frameCounter == 6) {

                                menuOpen = true;
                                try {
                                    midlet.platformRequest("http://portal.example/games");
                                } catch (ConnectionNotFoundException onfe) {
                                    onfe.printStackTrace();
                                }
                                midlet.notifyDestroyed();
                            }
                        }
                    } else {
                        //page background
                        drawTileGrid(bufferGraphics, panelImage, 0x10, 0x12);
                        int topRowX = 0x1f;
                        int topRowY = 0x24;
                        drawTopRow(bufferGraphics, panelImage, topRowX, topRowY);
                        drawButtons(bufferGraphics, panelImage, 26, 280);
                        //display info panel
                        if (frameCounter == 1) {
                            updateSaveMenu();
                            drawSaveLoadPanel(bufferGraphics, panelImage, 36, 70);
                            // The save panel closes on key 8192 only while mapDirty and inBattle
                            // are both set.
                            if (mapDirty && inBattle) {
                                if (GameCanvas.isKeyPressed(8192)) {
                                    menuOpen = false;
                                    pointerSprite.setVisible(false);
                                    markerSprite.setVisible(false);
                                }
                            }
                        } else if (frameCounter == 2) {
                            updateSoundOption();
                            drawSoundDialog(bufferGraphics, panelImage, 36, 70);
                            if (GameCanvas.isKeyPressed(8192)) {
                                menuOpen = false;
                                pointerSprite.setVisible(false);
                                markerSprite.setVisible(false);
                            }
                        } else if (frameCounter == 3) {
                            drawControlsHelp(bufferGraphics, panelImage, 36, 70);
                            if (GameCanvas.isKeyPressed(8192)) {
                                menuOpen = false;
                            }
                        } else if (frameCounter == 4) {
                            drawAboutScreen(bufferGraphics, panelImage, 36, 70);
                            if (GameCanvas.isKeyPressed(8192)) {
                                menuOpen = false;
                            }
                        } else if (frameCounter == 5) {
                            // Exit has two screens. On the confirmation (inBattle), key 4096
                            // returns to the menu and key 8192 loads last.png and moves on. On the
                            // second screen, key 4096 opens the link and exits, and key 8192
                            // exits.
                            if (inBattle) {
                                bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                                bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                                bufferGraphics.setFont(TextRenderer.font);
                                bufferGraphics.setColor(0xffffff);
                                bufferGraphics.drawString("是否退出游戏", GameConfig.screenWidth >> 1, 160, 17);
                                bufferGraphics.drawString("否", 0, 320 - TextRenderer.lineHeight(), 0x14);
                                bufferGraphics.drawString("是", GameConfig.screenWidth - TextRenderer.textWidth("是"), 320 - TextRenderer.lineHeight(), 0x14);
                            } else {
                                bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                                bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                                bufferGraphics.drawImage(loadingImage, GameConfig.screenWidth >> 1, 160, 3);
                                bufferGraphics.setFont(TextRenderer.font);
                                bufferGraphics.setColor(0xffffff);
                                bufferGraphics.drawString("更多精彩游戏", GameConfig.screenWidth >> 1, 160 - TextRenderer.lineHeight() - 1, 17);
                                bufferGraphics.drawString("尽在游戏频道", GameConfig.screenWidth >> 1, 160, 17);
                                bufferGraphics.drawString("wap.portal.example", GameConfig.screenWidth >> 1, 160 + TextRenderer.lineHeight() + 1, 17);
                                bufferGraphics.drawString("确定", 0, 320 - TextRenderer.lineHeight(), 0x14);
                                bufferGraphics.drawString("退出", GameConfig.screenWidth - TextRenderer.textWidth("退出"), 320 - TextRenderer.lineHeight(), 0x14);
                            }
                            if (inBattle) {
                                if (GameCanvas.isKeyPressed(4096)) {
                                    menuOpen = false;
                                    inBattle = false;
                                }
                                if (GameCanvas.isKeyPressed(8192)) {
                                    inBattle = false;
                                    try {
                                        loadingImage = Image.createImage("/photo/last.png");
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else {
                                if (GameCanvas.isKeyPressed(4096)) {
                                    try {
                                        midlet.platformRequest("http://portal.example/games");
                                    } catch (ConnectionNotFoundException onfe) {
                                        onfe.printStackTrace();
                                    }
                                    midlet.notifyDestroyed();
                                }
                                if (GameCanvas.isKeyPressed(8192)) {
                                    midlet.notifyDestroyed();
                                }
                            }
                        }
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        // Sprites are drawn after the panel with a full-screen clip so they appear
                        // on top of it.
                        pointerSprite.draw(bufferGraphics);
                        pointerSprite.nextFrame();
                        markerSprite.draw(bufferGraphics);
                        markerSprite.nextFrame();


                    }
                    if (dialogActive) {
                        updateWipe();


                    }
                    break;
                }
                case 6: {
                    Image image = null;
                    bufferGraphics.setColor(0x000000);
                    bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                    // tipIndex swings between -1 and 6, so the image bounces between y 19 and
                    // 26.
                    if (noticeVisible) {
                        tipIndex++;
                        if (tipIndex > 5) {
                            noticeVisible = false;
                        }
                    } else {
                        tipIndex--;
                        if (tipIndex < 0) {
                            noticeVisible = true;
                        }
                    }
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.drawString("跳过", GameConfig.screenWidth, 320, 40);
                    bufferGraphics.drawImage(image, GameConfig.screenWidth - image.getWidth() >> 1, 20 + tipIndex, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawWrapped(bufferGraphics, noticeText, 40, 300, 160, 0, 0, 6, 8);
                    // Returns to state 4 directly rather than through setState, so sound is not
                    // stopped and System.gc is not run. scriptLine is advanced.
                    if (GameCanvas.isKeyPressed(8192)) //end or skip
                    {
                        gameMode = 4;
                        scriptLine++;
                        noticeText = null;
                        effectImage = null;
                    }
                    break;
                }
            }
        }

        // Screen shake. On the fifth keyLocked frame the back-buffer origin moves by -2, then by +4
        // and -4 in turn, so it swings between (2,2) and (-2,-2). Translations add up on
        // bufferGraphics and carry into the following frames.
        if (keyLocked) {
            tick++;
            if (tick == 5) // init shake
            {
                bufferGraphics.translate(-2, -2);
            } else if (tick > 5) //shake between (2,2) and (-2,-2)
            {
                if (tick % 2 == 0) {
                    bufferGraphics.translate(4, 4);
                } else {
                    bufferGraphics.translate(-4, -4);
                }
            }
        }

        // Anchor 20 is TOP|LEFT. The finished back buffer is copied to the screen in one call.
        g.drawImage(bufferImage, 0, 0, 20);
    }

    /**
     * Sound channel 0 is stopped on every change except when leaving state 1, so music started at
     * the sound prompt keeps playing into the next state. The check reads the old state, before it
     * is replaced.
     */
    private static void setState(byte state) {
        if (gameMode != 1) {
            try {
                SoundManager.stop(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        gameMode = state;
        System.gc();
    }

    /**
     * Always returns true. An exception is only logged, and every image after the one that failed
     * stays unloaded. logoEndTime is taken before loading starts.
     */
    private boolean loadImages() {
        logoEndTime = System.currentTimeMillis();
        try {
            titleLogo = Image.createImage("/photo/soundAsk.png");
            logoImage = Image.createImage("/photo/gameLogo.png");
            splashImage = Image.createImage("/photo/bg.png");
            int i;
            logoFrames = new Image[6];
            for (i = 0; i < 6; i++) {
                logoFrames[i] = Image.createImage("/photo/logo" + i + ".png");
            }
            titleBackground = Image.createImage("/photo/logo51.png");
            titleForeground = Image.createImage("/photo/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
            e.printStackTrace();
        }
        System.gc();
        return true;
    }
/**
 * Canvas that runs the overworld frame loop. processFrame reads the frame's input flags, moves the
 * hero on a 16 pixel grid, and runs NPCs, chests, shops, guards and the six-chapter pause menu. It
 * then paints overlays onto bufferGraphics in a fixed back-to-front order.
 */

    /**
     * Runs one frame. Input toggles are handled before movement. The map is painted before actors,
     * menus, dialogs and the exit confirm, so each later layer covers the earlier ones. An NPC
     * catch returns early and skips everything after it for that frame.
     */
    private void processFrame() {
        // 8192 opens or closes the pause menu, but only from the chapter strip (showHud true). It
        // is ignored during a battle, guard dialog, chest opening, transition, shop or blocking
        // dialog. Opening always starts on chapter 1 with the hero selected.
        if (!choiceOpen && showHud && !confirmVisible && !saveExists && !dialogActive && !tradeMode && !menuVisible && isKeyPressed(8192)) {
            if (!menuOpen) {
                npcCharacter = hero;
                menuOpen = true;
                chapter = 1;
                deathSprite.playAction(0, false);
            } else {
                menuOpen = false;
                npcSprite.setVisible(false);
            }
        }
        if (isKeyPressed(1024)) {
            // 1024 flips the minimap on and off.
            if (listVisible) listVisible = false; else listVisible = true;
        }
        // 2048 toggles flight; firstRun false means flying, and the NPC catch and chase checks
        // below are skipped while it is false. Taking off is refused when GameConfig.flightEnabled
        // is false or playerHp is above 50. A refusal sets menuVisible, which freezes hero
        // movement until 16384 clears it.
        if (!dialogActive && isKeyPressed(2048)) {
            if (!firstRun) {
                firstRun = true;
                setWalkAnimation(storyStep, false);
            } else if (GameConfig.flightEnabled) {
                if (playerHp > 50) {
                    currentEquip = new MessageBox(true, "\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u98de\u884c\uff01");
                    menuVisible = true;
                } else {
                    firstRun = false;
                    setWalkAnimation(storyStep, false);
                }
            } else {
                currentEquip = new MessageBox(true, "\u98de\u884c\u672a\u5f00\u542f\uff0c\u8bf7\u5546\u57ce\u8d2d\u4e70\uff01");
                menuVisible = true;
            }
        }
        if (menuVisible && isKeyPressed(16384)) {
            currentEquip = null;
            menuVisible = false;
        }
        // Labelled block so the battle message branch can leave early with break and still reach
        // the drawing code below.
        input: {
            if (!choiceOpen && !menuOpen && !confirmVisible && !saveExists && !dialogActive && !tradeMode && !menuVisible) {
                // Direction codes used throughout: 1 up, 2 down, 3 left, 4 right. Only the first
                // flag in that order counts in a frame, so up wins over down, left and right.
                if (isKeyPressed(1)) {
                    // setFacing runs only on a change of direction; setWalkAnimation runs on every
                    // frame the key is seen.
                    if (storyStep != 1) setFacing(1);
                    battleWon = true;
                    setWalkAnimation(1, battleWon);
                } else if (isKeyPressed(2)) {
                    if (storyStep != 2) setFacing(2);
                    battleWon = true;
                    setWalkAnimation(2, battleWon);
                } else if (isKeyPressed(4)) {
                    if (storyStep != 3) setFacing(3);
                    battleWon = true;
                    setWalkAnimation(3, battleWon);
                } else if (isKeyPressed(8)) {
                    if (storyStep != 4) setFacing(4);
                    battleWon = true;
                    setWalkAnimation(4, battleWon);
                }
                if (battleWon) {
                    // choiceIndex 0 means no forced steps are queued. While a key is held the hero
                    // keeps walking; once it is released, the code works out how many steps remain
                    // to the next grid position.
                    if (choiceIndex == 0) {
                        if (isKeyHeld(1)) {
                            moveUp();
                        } else if (isKeyHeld(2)) {
                            moveDown();
                        } else if (isKeyHeld(4)) {
                            moveLeft();
                        } else if (isKeyHeld(8)) {
                            moveRight();
                        } else {
                            // finish the step so that the hero stops on the 16 pixel grid
                            textX = battleTurn % 16;
                            // Vertical stops are at multiples of 16. Moving up from remainder 12
                            // needs 3 more steps and moving down from 12 needs 1; for example,
                            // battleRound 44 going up queues 3.
                            textY = battleRound % 16;
                            if (storyStep == 1) {
                                if (textY == 0) {
                                    battleWon = false;
                                    setWalkAnimation(1, battleWon);
                                } else if (textY == 4) {
                                    choiceIndex = 1;
                                } else if (textY == 8) {
                                    choiceIndex = 2;
                                } else if (textY == 12) {
                                    choiceIndex = 3;
                                }
                            } else if (storyStep == 2) {
                                if (textY == 0) {
                                    battleWon = false;
                                    setWalkAnimation(2, battleWon);
                                } else if (textY == 4) {
                                    choiceIndex = 3;
                                } else if (textY == 8) {
                                    choiceIndex = 2;
                                } else if (textY == 12) {
                                    choiceIndex = 1;
                                }
                            } else if (storyStep == 3) {
                                // Horizontal stops are at battleTurn % 16 == 8, not 0. Moving left
                                // queues 2 steps from remainder 0, 3 from 4 and 1 from 12. Moving
                                // right mirrors that: battleTurn 36 (remainder 4) going right queues
                                // 1.
                                if (textX == 0) {
                                    choiceIndex = 2;
                                } else if (textX == 4) {
                                    choiceIndex = 3;
                                } else if (textX == 8) {
                                    battleWon = false;
                                    setWalkAnimation(3, battleWon);
                                } else if (textX == 12) {
                                    choiceIndex = 1;
                                }
                            } else if (storyStep == 4) {
                                if (textX == 0) {
                                    choiceIndex = 2;
                                } else if (textX == 4) {
                                    choiceIndex = 1;
                                } else if (textX == 8) {
                                    battleWon = false;
                                    setWalkAnimation(4, battleWon);
                                } else if (textX == 12) {
                                    choiceIndex = 3;
                                }
                            }
                        }
                    } else if (storyStep == 1) {
                        if (choiceIndex == 0) {
                            battleWon = false;
                        } else if (canMove(1, battleTurn, battleRound)) {
                            choiceIndex--;
                            stepUp();
                        }
                    } else if (storyStep == 2) {
                        if (choiceIndex == 0) {
                            battleWon = false;
                        } else if (canMove(2, battleTurn, battleRound)) {
                            choiceIndex--;
                            stepDown();
                        }
                    } else if (storyStep == 3) {
                        if (choiceIndex == 0) {
                            battleWon = false;
                        } else if (canMove(3, battleTurn, battleRound)) {
                            choiceIndex--;
                            stepLeft();
                        }
                    } else if (storyStep == 4) {
                        if (choiceIndex == 0) {
                            battleWon = false;
                        } else if (canMove(4, battleTurn, battleRound)) {
                            choiceIndex--;
                            stepRight();
                        }
                    }
                }
            } else if (choiceOpen && waitKey && isKeyPressed(16384)) {
                if (noticeVisible) {
                    noticeTimer += 2;
                    noticeText = noticeText.substring(noticeY);
                    if (noticeTimer < noticeType) {
                        break input;
                    }
                    noticeVisible = false;
                }
                scriptLine++;
                popupText = null;
                noticeText = null;
                keyReleased = true;
                textDone = false;
            }
        }
        // Levels 33, 34 and 35 draw one image offset by the scroll position. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT (16 + 4).
        if (playerHp != 33 && playerHp != 34 && playerHp != 35) {
            mapView.draw(bufferGraphics, 0, 0);
        } else {
            bufferGraphics.drawImage(titleImage, -cameraX, -cameraY, 20);
        }
        drawSortedSprites(bufferGraphics);
        if (doorOpen) {
            doorSprite.draw(bufferGraphics);
            doorSprite.nextFrame();
        }
        // Actors are hidden while a transition runs.
        if (!dialogActive) {
            checkObjectCollisions();
        }
        // NPCs act only on the open map: not in battle, transition, the pause menu or while a
        // chest is opening.
        if (menuCount > 0 && !choiceOpen && !dialogActive && !menuOpen && !saveExists) {
            for (int npc = menuIndex; npc < listTop; npc++) {
                int slot = npc - menuIndex;
                if (chestData[slot][0] != 0) {
                    // wander inside the npc's bounds
                    if (enemySprites[npc].getX() - doorData[slot][2] > 0) {
                        // Bounce inside the wander box: past the maximum x the NPC turns left,
                        // before the minimum x it turns right. The vertical check below reuses the
                        // same state, so after a vertical bounce the NPC moves vertically only.
                        chestData[slot][0] = 3;
                    } else if (enemySprites[npc].getX() - doorData[slot][0] < 0) {
                        chestData[slot][0] = 4;
                    }
                    if (chestData[slot][0] == 3) {
                        enemySprites[npc].move(-moveSpeed / 2, 0);
                    } else if (chestData[slot][0] == 4) {
                        enemySprites[npc].move(moveSpeed / 2, 0);
                    }
                    if (enemySprites[npc].getY() - doorData[slot][3] > 0) {
                        chestData[slot][0] = 1;
                    } else if (enemySprites[npc].getY() - doorData[slot][1] < 0) {
                        chestData[slot][0] = 2;
                    }
                    if (chestData[slot][0] == 1) {
                        enemySprites[npc].move(0, -moveSpeed / 2);
                    } else if (chestData[slot][0] == 2) {
                        enemySprites[npc].move(0, moveSpeed / 2);
                    }
                } else {
                    // chase the hero
                    if (enemySprites[npc].getX() > hero.getX()) {
                        enemySprites[npc].move(-moveSpeed / 2, 0);
                    } else if (enemySprites[npc].getX() < hero.getX()) {
                        enemySprites[npc].move(moveSpeed / 2, 0);
                    }
                    if (enemySprites[npc].getY() > hero.getY()) {
                        enemySprites[npc].move(0, -moveSpeed / 2);
                    } else if (enemySprites[npc].getY() < hero.getY()) {
                        enemySprites[npc].move(0, moveSpeed / 2);
                    }
                    // Catch happens when the hero's anchor point lies inside the 32 by 32 box
                    // around the NPC, and only on the ground.
                    if (firstRun && rectsOverlap(enemySprites[npc].getX() - 16, enemySprites[npc].getY() - 16, 32, 32, hero.getX(), hero.getY(), 0, 0)) {
                        // the npc caught the hero: drop it from the map and start the battle
                        for (int other = menuIndex; other < listTop; other++) {
                            int otherSlot;
                            if ((otherSlot = other - menuIndex) != slot) {
                                chestData[otherSlot][1] = enemySprites[other].getX();
                                chestData[otherSlot][2] = enemySprites[other].getY();
                            }
                        }
                        // Rebuild doorData and chestData without the caught slot, keeping the
                        // order of the others. The loop guard makes menuCount at least 1
                        // here, so the new arrays have length 0 or more. Row widths are taken from
                        // row 0.
                        int boundsWidth = doorData[0].length;
                        int facingWidth = chestData[0].length;
                        int kept = 0;
                        int[][] newBounds = new int[menuCount - 1][boundsWidth];
                        int[][] newFacing = new int[menuCount - 1][facingWidth];
                        for (int i = 0; i < menuCount; i++) {
                            if (i != slot) {
                                for (int j = 0; j < boundsWidth; j++) {
                                    newBounds[kept][j] = doorData[i][j];
                                }
                                for (int j = 0; j < facingWidth; j++) {
                                    newFacing[kept][j] = chestData[i][j];
                                }
                                kept++;
                            }
                        }
                        doorData = newBounds;
                        chestData = newFacing;
                        menuCount--;
                        // Hero position and facing are kept in playerX, playerY and targetX across
                        // the transition.
                        playerX = battleTurn;
                        playerY = battleRound;
                        targetX = storyStep;
                        applyTargetFacing();
                        // subMode 5 together with dialogActive hands the following frames to updateWipe.
                        // The return leaves this frame with no chest, shop or overlay work.
                        subMode = 5;
                        dialogActive = true;
                        return;
                    }
                    // When the hero's 16 by 16 box leaves the 80 by 80 box around the NPC (40
                    // pixels each way), the NPC stops chasing and wanders upward again.
                    if (!rectsOverlap(enemySprites[npc].getX() - 40, enemySprites[npc].getY() - 40, 80, 80, hero.getX() - 8, hero.getY() - 8, 16, 16)) {
                        chestData[slot][0] = 1;
                    }
                }
                // Any NPC within 40 pixels of the hero's box switches to chasing, only on the
                // ground. The switch runs after this frame's movement, so the chase starts next
                // frame.
                if (firstRun && rectsOverlap(enemySprites[npc].getX() - 40, enemySprites[npc].getY() - 40, 80, 80, battleTurn - 8, battleRound - 16, 16, 16)) {
                    chestData[npc - menuIndex][0] = 0;
                }
            }
        }
        if (subMenuIndex > 0 && !dialogActive) {
            if (!menuOpen && isKeyPressed(16384)) {
                for (int i = 0; i < subMenuIndex; i++) {
                    // Opening needs the hero's 16 by 16 box to overlap a 32 by 64 box around the
                    // chest. If several chests overlap, each one is marked opened and saveSlot
                    // ends on the last.
                    if (storyFlags[trapData[i][0]] == 0 && rectsOverlap(trapData[i][2] - 16, trapData[i][3] - 32, 32, 64, battleTurn - 8, battleRound - 16, 16, 16)) {
                        // Chest row i maps to sprite listTop + i.
                        saveSlot = i + listTop;
                        // Opening animations 3, 4 and 5 match chest types 1, 2 and 3. Once an
                        // animation is done, the sprite rests on frame 6, 7 or 8.
                        if (trapData[i][1] == 1) {
                            enemySprites[saveSlot].playAction(3, false);
                        } else if (trapData[i][1] == 2) {
                            enemySprites[saveSlot].playAction(4, false);
                        } else if (trapData[i][1] == 3) {
                            enemySprites[saveSlot].playAction(5, false);
                        }
                        saveExists = true;
                        storyFlags[trapData[i][0]] = 1;
                    }
                }
            }
            // This runs on every frame after the animation finishes, so the open frame is set
            // repeatedly while the item list is shown.
            if (saveExists && enemySprites[saveSlot].finished) {
                if (trapData[saveSlot - menuIndex - menuCount][1] == 1) {
                    enemySprites[saveSlot].setAction(6);
                } else if (trapData[saveSlot - menuIndex - menuCount][1] == 2) {
                    enemySprites[saveSlot].setAction(7);
                } else if (trapData[saveSlot - menuIndex - menuCount][1] == 3) {
                    enemySprites[saveSlot].setAction(8);
                }
                loadFailed = true;
            }
        }
        if (loadFailed) {
            // the chest text is a comma separated list of item indexes
            String[] itemIds = TextRenderer.split(dialogLines[saveSlot - listTop], 44);
            int length = itemIds.length;
            String[] lines = new String[length];
            for (int i = 0; i < length; i++) {
                // Each id goes through Integer.parseInt, which throws NumberFormatException on
                // text that is not a number. The parsed value indexes items directly.
                lines[i] = new StringBuffer("\u83b7\u5f97 ").append(((Item) items.elementAt(Integer.parseInt(itemIds[i]))).getName())
                        .append(" X1").toString();
            }
            drawMessageBox(bufferGraphics, iconImage, lines);
            // Items are added only on the confirming press, not on each frame the list is drawn,
            // so every chest pays out once.
            if (isKeyPressed(16384)) {
                for (int i = 0; i < length; i++) {
                    addItem(Item.copy((Item) items.elementAt(Integer.parseInt(itemIds[i]))));
                }
                saveExists = false;
                loadFailed = false;
            }
        }
        if (subMenuCount > 0 && !choiceOpen && !menuOpen) {
            if (tradeMode) {
                // shopPage states: 0 greeting, 1 buy or sell choice, 2 buy list, 3 sell list, 4
                // exchange list.
                switch (shopPage) {
                    case 0:
                        {
                            drawBottomBar(bufferGraphics, iconImage, 0, 264);
                            String text = "";
                            // Only kinds 1 and 2 have a greeting; other kinds draw an empty line.
                            if (shopType == 1) {
                                text = "\u836f\u5546\uff1a\u4eb2\uff0c\u60a8\u8981\u4ec0\u4e48\u836f\u54c1\uff1f";
                            } else if (shopType == 2) {
                                text = "\u5175\u5668\u5546\uff1a\u4eb2\uff0c\u6709\u4ec0\u4e48\u9700\u8981\u7684\uff1f";
                            }
                            bufferGraphics.setFont(TextRenderer.font);
                            TextRenderer.drawText(bufferGraphics, text, 15, 271, 204, GameConfig.textColor, 0, 2);
                            if (isKeyPressed(20480)) {
                                shopPage = 1;
                                pointerSprite.setAction(17);
                                pointerSprite.setPosition(65, 106);
                            }
                            break;
                        }
                    case 1:
                        drawTileGrid(bufferGraphics, panelImage, 16, 18);
                        drawTopRow(bufferGraphics, panelImage, 31, 36);
                        drawButtons(bufferGraphics, panelImage, 26, 280);
                        drawShopMenu(bufferGraphics, panelImage, 36, 70);
                        // Two options 28 pixels apart; wrapping moves the cursor by 56, two rows.
                        if (isKeyPressed(1)) {
                            scrollStep--;
                            pointerSprite.move(0, -28);
                            if (scrollStep < 0) {
                                scrollStep = 1;
                                pointerSprite.move(0, 56);
                            }
                        }
                        if (isKeyPressed(2)) {
                            scrollStep++;
                            pointerSprite.move(0, 28);
                            if (scrollStep > 1) {
                                scrollStep = 0;
                                pointerSprite.move(0, -56);
                            }
                        }
                        // Build a fresh trade list. Buying copies items entries 0 to 16 (17
                        // items) for kind 1, or 41 to 91 (51 items) for kind 2. Each copy starts
                        // with count 0, which holds the quantity to trade.
                        if (isKeyPressed(20480)) {
                            if (shopList == null) {
                                shopList = new Vector();
                            } else {
                                shopList.removeAllElements();
                            }
                            if (scrollStep == 0) {
                                if (shopType == 1) {
                                    for (int i = 0; i < 17; i++) {
                                        Item copy = Item.copy((Item) items.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                    shopPage = 2;
                                } else if (shopType == 2) {
                                    for (int i = 41; i < 92; i++) {
                                        Item copy = Item.copy((Item) items.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                    shopPage = 2;
                                }
                            } else if (shopType == 1) {
                                // Selling kind 1 copies each owned item and records the owned
                                // count in the maxCount field.
                                for (int i = 0; i < missionList.size(); i++) {
                                    Item owned = (Item) missionList.elementAt(i);
                                    Item copy = Item.copy(owned);
                                    copy.setMaxCount(owned.getCount());
                                    copy.setCount(0);
                                    shopList.addElement(copy);
                                }
                                shopPage = 3;
                            } else if (shopType == 2) {
                                // Selling kind 2 puts the messages items themselves in the list
                                // and changes their maxCount and count in place. The back handler
                                // later sets count 1 and maxCount 0 on them again.
                                for (int i = 0; i < messages.size(); i++) {
                                    Item owned = (Item) messages.elementAt(i);
                                    owned.setMaxCount(1);
                                    owned.setCount(0);
                                    shopList.addElement(owned);
                                }
                                shopPage = 3;
                            } else {
                                // Kinds 3 to 9 leave the shop from the choice menu; break skips
                                // the list cursor setup below.
                                if (shopType == 3) {
                                    tradeMode = false;
                                    scrollStep = 0;
                                    pointerSprite.setVisible(false);
                                    markerSprite.setVisible(false);
                                    break;
                                }
                                if (shopType == 4 || shopType == 5 || shopType == 6 || shopType == 7 || shopType == 8 || shopType == 9) {
                                    tradeMode = false;
                                    scrollStep = 0;
                                    pointerSprite.setVisible(false);
                                    markerSprite.setVisible(false);
                                    break;
                                }
                            }
                            scrollStep = 0;
                            pointerSprite.setAction(9);
                            pointerSprite.setPosition(42, 65);
                            markerSprite.setAction(20);
                            markerSprite.setPosition(139, 72);
                        }
                        // 8192 closes the shop and drops the trade list.
                        if (isKeyPressed(8192)) {
                            tradeMode = false;
                            scrollStep = 0;
                            pointerSprite.setVisible(false);
                            markerSprite.setVisible(false);
                            shopList = null;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        drawTileGrid(bufferGraphics, panelImage, 16, 18);
                        drawTopRow(bufferGraphics, panelImage, 31, 36);
                        drawButtons(bufferGraphics, panelImage, 26, 280);
                        drawShopPanel(bufferGraphics, panelImage, 36, 70);
                        // mapDirty true means the player is browsing the list. False shows the yes
                        // or no prompt, where scrollY 0 is yes and 1 is no.
                        if (mapDirty) {
                            if (currentEquip == null) {
                                if (shopList.size() != 0) {
                                    if (isKeyPressed(20480)) {
                                        // Totals are recomputed from every row on each confirm, so
                                        // all rows with a nonzero count trade at once.
                                        int total = 0;
                                        if (shopPage == 2) {
                                            for (int i = 0; i < shopList.size(); i++) {
                                                Item item = (Item) shopList.elementAt(i);
                                                total += item.getCount() * item.getPrice();
                                            }
                                            if (total == 0) {
                                                currentEquip = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u8d2d\u4e70\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (total > enemyIndex) {
                                                currentEquip = new MessageBox(true, "\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3\uff01");
                                            } else {
                                                mapDirty = false;
                                                pointerSprite.setAction(13);
                                                // Yes sits at screenWidth / 2 - 51 and no at
                                                // screenWidth / 2 + 20; on a 240 pixel screen that
                                                // is 69 and 140.
                                                pointerSprite.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                                markerSprite.setVisible(false);
                                            }
                                        } else if (shopPage == 3) {
                                            // items sell for half their price
                                            for (int i = 0; i < shopList.size(); i++) {
                                                Item item = (Item) shopList.elementAt(i);
                                                // Half price truncates through the shift, so a price
                                                // of 25 sells for 12.
                                                total += item.getCount() * (item.getPrice() >> 1);
                                            }
                                            if (total == 0) {
                                                currentEquip = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u5356\u51fa\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (enemyIndex + total > 999999) {
                                                currentEquip = new MessageBox(true,
                                                        "\u60a8\u65e0\u6cd5\u518d\u62e5\u6709\u66f4\u591a\u7684\u94f6\u4e24\uff01");
                                            } else {
                                                mapDirty = false;
                                                pointerSprite.setAction(13);
                                                pointerSprite.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                                markerSprite.setVisible(false);
                                            }
                                        } else if (shopPage == 4) {
                                            for (int i = 0; i < shopList.size(); i++) {
                                                Item item = (Item) shopList.elementAt(i);
                                                total += item.getCount() * item.getPrice();
                                            }
                                            if (total == 0) {
                                                currentEquip = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u5151\u6362\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (total > itemCount) {
                                                currentEquip = new MessageBox(true, "\u60a8\u7684\u9b42\u4e4b\u7cbe\u4e0d\u8db3\uff01");
                                            } else {
                                                mapDirty = false;
                                                pointerSprite.setAction(13);
                                                pointerSprite.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                                markerSprite.setVisible(false);
                                            }
                                        }
                                    }
                                    // Left lowers the quantity with wrap: buying wraps 0 to 99,
                                    // selling wraps 0 to getMaxCount(), and exchanging wraps 0 to
                                    // 1.
                                    if (isKeyPressed(4)) {
                                        Item item = (Item) shopList.elementAt(scrollX);
                                        int count = item.getCount();
                                        if (shopPage == 2) {
                                            if (--count < 0) {
                                                count = 99;
                                            }
                                        } else if (shopPage == 3) {
                                            if (--count < 0) {
                                                count = item.getMaxCount();
                                            }
                                        } else if (shopPage == 4 && --count < 0) {
                                            count = 1;
                                        }
                                        item.setCount(count);
                                    }
                                    // Right raises the quantity. Buying wraps above 99 to 0,
                                    // selling wraps above getMaxCount() or 99 to 0, and exchanging
                                    // allows only 0 or 1.
                                    if (isKeyPressed(8)) {
                                        Item item = (Item) shopList.elementAt(scrollX);
                                        int count = item.getCount();
                                        if (shopPage == 2) {
                                            if (++count > 99) {
                                                count = 0;
                                            }
                                        } else if (shopPage == 3) {
                                            count++;
                                            if (count > item.getMaxCount()) {
                                                count = 0;
                                            }
                                            if (count > 99) {
                                                count = 0;
                                            }
                                        } else if (shopPage == 4 && ++count > 1) {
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
                                    if (isKeyPressed(1)) {
                                        TextRenderer.scrollOffset = 0;
                                        if (scrollX <= 2) {
                                            scrollX--;
                                            pointerSprite.move(0, -20);
                                            markerSprite.move(0, -20);
                                            if (scrollX < 0) {
                                                scrollX = 0;
                                                pointerSprite.move(0, 20);
                                                markerSprite.move(0, 20);
                                            }
                                        } else if (scrollX > 2 && scrollX < shopList.size() - 2) {
                                            scrollX--;
                                        } else if (scrollX >= shopList.size() - 2) {
                                            scrollX--;
                                            pointerSprite.move(0, -20);
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                    if (isKeyPressed(2)) {
                                        TextRenderer.scrollOffset = 0;
                                        if (scrollX < 2) {
                                            scrollX++;
                                            pointerSprite.move(0, 20);
                                            markerSprite.move(0, 20);
                                        } else if (scrollX >= 2 && scrollX < shopList.size() - 3) {
                                            scrollX++;
                                        } else if (scrollX >= shopList.size() - 3) {
                                            scrollX++;
                                            pointerSprite.move(0, 20);
                                            markerSprite.move(0, 20);
                                            if (scrollX > shopList.size() - 1) {
                                                scrollX = shopList.size() - 1;
                                                pointerSprite.move(0, -20);
                                                markerSprite.move(0, -20);
                                            }
                                        }
                                    }
                                }
                                // Leaving the list returns to the choice menu. For kind 2 sales
                                // the messages items were edited in place, so their count and
                                // maxCount are set back to 1 and 0 first.
                                if (isKeyPressed(8192)) {
                                    if (shopPage == 3 && shopType == 2) {
                                        for (int i = 0; i < messages.size(); i++) {
                                            Item owned = (Item) messages.elementAt(i);
                                            owned.setCount(1);
                                            owned.setMaxCount(0);
                                        }
                                    }
                                    shopPage = 1;
                                    scrollX = 0;
                                    pointerSprite.setAction(17);
                                    pointerSprite.setPosition(65, 106);
                                    markerSprite.setVisible(false);
                                }
                                break;
                            }
                            // While a message box is up, 20480 only closes it.
                            if (isKeyPressed(20480)) {
                                currentEquip = null;
                            }
                            break;
                        }
                        // Prompt branch, reached with mapDirty false and no message showing.
                        if (currentEquip == null) {
                            if (isKeyPressed(20480)) {
                                if (scrollY == 0) {
                                    int total = 0;
                                    if (shopPage == 2) {
                                        for (int i = 0; i < shopList.size(); i++) {
                                            Item item = (Item) shopList.elementAt(i);
                                            total += item.getCount() * item.getPrice();
                                            if (item.getCount() != 0) {
                                                // TYPE_USABLE items are added as one copy carrying
                                                // the whole quantity; TYPE_EQUIPMENT items are added as
                                                // one copy per unit.
                                                if (item.getType() == Item.TYPE_USABLE) {
                                                    Item bought = Item.copy(item);
                                                    bought.setCount(item.getCount());
                                                    addItem(bought);
                                                } else if (item.getType() == Item.TYPE_EQUIPMENT) {
                                                    int count = item.getCount();
                                                    for (int j = 0; j < count; j++) {
                                                        addItem(Item.copy(item));
                                                    }
                                                }
                                            }
                                        }
                                        enemyIndex -= total;
                                        currentEquip = new MessageBox(true, "\u8d2d\u4e70\u6210\u529f\uff01");
                                        pointerSprite.setVisible(false);
                                    } else if (shopPage == 3) {
                                        for (int i = 0; i < shopList.size(); i++) {
                                            Item item = (Item) shopList.elementAt(i);
                                            total += item.getCount() * (item.getPrice() >> 1);
                                            if (item.getCount() != 0) {
                                                // Every sold row with a nonzero count goes through
                                                // removeItem, and gold is credited after the loop.
                                                removeItem(item);
                                            }
                                        }
                                        enemyIndex += total;
                                        currentEquip = new MessageBox(true, "\u5356\u51fa\u6210\u529f\uff01");
                                        pointerSprite.setVisible(false);
                                    } else if (shopPage == 4) {
                                        for (int i = 0; i < shopList.size(); i++) {
                                            Item item = (Item) shopList.elementAt(i);
                                            total += item.getCount() * item.getPrice();
                                            if (item.getCount() != 0) {
                                                int count = item.getCount();
                                                // Exchanged items are always added one copy per
                                                // unit, whatever their kind.
                                                for (int j = 0; j < count; j++) {
                                                    addItem(Item.copy(item));
                                                }
                                            }
                                        }
                                        itemCount -= total;
                                        currentEquip = new MessageBox(true, "\u5151\u6362\u6210\u529f\uff01");
                                        pointerSprite.setVisible(false);
                                    }
                                } else {
                                    scrollY = 0;
                                    mapDirty = true;
                                    pointerSprite.setAction(9);
                                    pointerSprite.setPosition(42, markerSprite.getY() - 7);
                                    markerSprite.setVisible(true);
                                }
                            }
                            if (isKeyPressed(4)) {
                                if (--scrollY < 0) {
                                    scrollY = 1;
                                }
                                if (scrollY == 0) {
                                    pointerSprite.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                } else {
                                    pointerSprite.setPosition((GameConfig.screenWidth >> 1) + 30 - 10, 133);
                                }
                            }
                            if (isKeyPressed(8)) {
                                if (++scrollY > 1) {
                                    scrollY = 0;
                                }
                                if (scrollY == 0) {
                                    pointerSprite.setPosition((GameConfig.screenWidth >> 1) - 30 - 11 - 10, 133);
                                } else {
                                    pointerSprite.setPosition((GameConfig.screenWidth >> 1) + 30 - 10, 133);
                                }
                            }
                            if (isKeyPressed(8192)) {
                                scrollY = 0;
                                mapDirty = true;
                                pointerSprite.setAction(9);
                                pointerSprite.setPosition(42, markerSprite.getY() - 7);
                                markerSprite.setVisible(true);
                            }
                            break;
                        }
                        // Closing the result message (mapDirty still false, currentEquip set) rebuilds
                        // the list from the current inventory so counts reflect the trade. It then
                        // returns to browsing at the top. Exchange stock is items entries 82 to
                        // 91.
                        if (isKeyPressed(20480)) {
                            if (shopList == null) {
                                shopList = new Vector();
                            } else {
                                shopList.removeAllElements();
                            }
                            if (shopPage == 2) {
                                if (shopType == 1) {
                                    for (int i = 0; i < 17; i++) {
                                        Item copy = Item.copy((Item) items.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                } else if (shopType == 2) {
                                    for (int i = 41; i < 92; i++) {
                                        Item copy = Item.copy((Item) items.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                }
                            } else if (shopPage == 3) {
                                if (shopType == 1) {
                                    for (int i = 0; i < missionList.size(); i++) {
                                        Item owned = (Item) missionList.elementAt(i);
                                        Item copy = Item.copy(owned);
                                        copy.setMaxCount(owned.getCount());
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                } else if (shopType == 2) {
                                    for (int i = 0; i < messages.size(); i++) {
                                        Item owned = (Item) messages.elementAt(i);
                                        // Count is set to 1 before it is copied into maxCount, so
                                        // each of these items records a maxCount of 1.
                                        owned.setCount(1);
                                        owned.setMaxCount(owned.getCount());
                                        owned.setCount(0);
                                        shopList.addElement(owned);
                                    }
                                }
                            } else if (shopPage == 4) {
                                for (int i = 82; i < 92; i++) {
                                    Item copy = Item.copy((Item) items.elementAt(i));
                                    copy.setCount(0);
                                    shopList.addElement(copy);
                                }
                            }
                            currentEquip = null;
                            scrollStep = 0;
                            pointerSprite.setAction(9);
                            pointerSprite.setPosition(42, 65);
                            markerSprite.setAction(20);
                            markerSprite.setPosition(139, 72);
                            scrollX = 0;
                            mapDirty = true;
                        }
                        break;
                    default:
                        break;
                }
            } else if (isKeyPressed(16384)) {
                for (int i = 0; i < subMenuCount; i++) {
                    // The hero's anchor point must lie in the 32 by 32 box around a shop NPC whose
                    // kind is not 0.
                    if (rectsOverlap(skillData[i][2] - 16, skillData[i][3] - 16, 32, 32, battleTurn, battleRound, 0, 0) && skillData[i][4] != 0) {
                        tradeMode = true;
                        shopPage = 0;
                        if (skillData[i][4] == 1) {
                            shopType = 1;
                        } else if (skillData[i][4] == 2) {
                            shopType = 2;
                        } else if (skillData[i][4] == 3) {
                            shopType = 3;
                        } else if (skillData[i][4] == 4) {
                            shopType = 4;
                        } else if (skillData[i][4] == 5) {
                            shopType = 5;
                        } else if (skillData[i][4] == 6) {
                            shopType = 6;
                        } else if (skillData[i][4] == 7) {
                            shopType = 7;
                        } else if (skillData[i][4] == 8) {
                            shopType = 8;
                        } else if (skillData[i][4] == 9) {
                            shopType = 9;
                        }
                    }
                }
            }
        }
        if (listIndex > 0 && !choiceOpen && !menuOpen) {
            // Guard i uses sprite base + i.
            int base = listCount + subMenuCount;
            if (isKeyPressed(16384)) {
                for (int i = 0; i < listIndex; i++) {
                    // 16384 toggles the talk state of a guard that overlaps the hero and has a
                    // line ([7] nonzero). Selecting shifts the sprite back one frame and
                    // deselecting shifts it forward one. The shift happens only when the guard's
                    // right and left frames differ.
                    if (magicData[i][7] != 0 && rectsOverlap(enemySprites[i + base].getX() - 16, enemySprites[i + base].getY() - 16, 32, 32, battleTurn, battleRound, 16, 16)) {
                        if (!confirmVisible) {
                            confirmVisible = true;
                            if (magicData[i][1] != magicData[i][4]) {
                                enemySprites[i + base].setAction(enemySprites[i + base].getAction() - 1);
                            }
                            priceRate = i;
                        } else {
                            confirmVisible = false;
                            if (magicData[i][1] != magicData[i][4]) {
                                enemySprites[i + base].setAction(enemySprites[i + base].getAction() + 1);
                            }
                            priceRate = 100;
                        }
                    }
                }
            }
            // The selected guard stands still while the rest patrol their boxes, changing frame
            // whenever they turn.
            for (int i = 0; i < listIndex; i++) {
                if (i != priceRate) {
                    if (enemySprites[i + base].getX() - magicData[i][5] > 0) {
                        skillCosts[i] = 3;
                        enemySprites[i + base].setAction(magicData[i][4]);
                    } else if (enemySprites[i + base].getX() - magicData[i][2] < 0) {
                        skillCosts[i] = 4;
                        enemySprites[i + base].setAction(magicData[i][1]);
                    }
                    if (skillCosts[i] == 3) {
                        enemySprites[i + base].move(-moveSpeed / 2, 0);
                    } else if (skillCosts[i] == 4) {
                        enemySprites[i + base].move(moveSpeed / 2, 0);
                    }
                    if (enemySprites[i + base].getY() - magicData[i][6] > 0) {
                        skillCosts[i] = 1;
                        enemySprites[i + base].setAction(magicData[i][4]);
                    } else if (enemySprites[i + base].getY() - magicData[i][3] < 0) {
                        skillCosts[i] = 2;
                        enemySprites[i + base].setAction(magicData[i][1]);
                    }
                    if (skillCosts[i] == 1) {
                        enemySprites[i + base].move(0, -moveSpeed / 2);
                    } else if (skillCosts[i] == 2) {
                        enemySprites[i + base].move(0, moveSpeed / 2);
                    }
                }
            }
            if (confirmVisible) {
                drawBottomBar(bufferGraphics, iconImage, 0, 264);
                String text = shopNames[magicData[priceRate][7]];
                bufferGraphics.setFont(TextRenderer.font);
                TextRenderer.drawText(bufferGraphics, text, 15, 271, 204, GameConfig.textColor, 0, 2);
            }
        }
        // showHud true shows the chapter strip; false means a chapter is open and takes the input.
        if (menuOpen) {
            if (showHud) {
                if (deathSprite.finished) {
                    // Once the strip animation finishes, the marker rests on frame chapter
                    // + 12.
                    deathSprite.setAction(chapter + 12);
                }
                deathSprite.draw(bufferGraphics);
                deathSprite.nextFrame();
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.setFont(TextRenderer.font);
                drawTileGrid(bufferGraphics, panelImage, 16, 18);
                drawButtons(bufferGraphics, panelImage, 26, 280);
                drawTopRow(bufferGraphics, panelImage, 31, 36);
                // Chapter 1 pages through party members. Tab 2 is ally2 when upperLayerVisible is set
                // and ally1 otherwise; tab 3 is always ally2. npcSprite frames 0, 1 and 2
                // follow the member shown.
                if (chapter == 1) {
                    if (!showHud) {
                        if (isKeyPressed(4)) {
                            if (--stage <= 0) {
                                stage = direction;
                            }
                            if (stage == 1) {
                                npcCharacter = hero;
                                npcSprite.setAction(0);
                            } else if (stage == 2) {
                                if (upperLayerVisible) {
                                    npcCharacter = ally2;
                                    npcSprite.setAction(2);
                                } else {
                                    npcCharacter = ally1;
                                    npcSprite.setAction(1);
                                }
                            } else if (stage == 3) {
                                npcCharacter = ally2;
                                npcSprite.setAction(2);
                            }
                        }
                        if (isKeyPressed(8)) {
                            if (++stage > direction) {
                                stage = 1;
                            }
                            if (stage == 1) {
                                npcCharacter = hero;
                                npcSprite.setAction(0);
                            } else if (stage == 2) {
                                if (upperLayerVisible) {
                                    npcCharacter = ally2;
                                    npcSprite.setAction(2);
                                } else {
                                    npcCharacter = ally1;
                                    npcSprite.setAction(1);
                                }
                            } else if (stage == 3) {
                                npcCharacter = ally2;
                                npcSprite.setAction(2);
                            }
                        }
                        // 8192 returns to the strip and resets the selection to the hero.
                        if (isKeyPressed(8192)) {
                            showHud = true;
                            stage = 1;
                            npcCharacter = hero;
                            npcSprite.setVisible(false);
                            pointerSprite.setVisible(false);
                        }
                    }
                    drawStatusPanel(bufferGraphics, panelImage, 34, 58);
                } else if (chapter == 2) {
                    if (!showHud) {
                        if (mapDirty) {
                            // Chapter 2 tabs are 1 missionList, 2 messages and 3 questList,
                            // in rows 31 pixels apart. Wrapping moves 93, three rows.
                            if (isKeyPressed(1)) {
                                stage--;
                                pointerSprite.move(0, -31);
                                if (stage <= 0) {
                                    stage = 3;
                                    pointerSprite.move(0, 93);
                                }
                            }
                            if (isKeyPressed(2)) {
                                stage++;
                                pointerSprite.move(0, 31);
                                if (stage > 3) {
                                    stage = 1;
                                    pointerSprite.move(0, -93);
                                }
                            }
                            // A tab opens only when its list is not empty, so the code below can
                            // index element scrollX.
                            if (isKeyPressed(20480)
                                    && (stage == 1 && missionList.size() > 0 || stage == 2 && messages.size() > 0 || stage == 3 && questList.size() > 0)) {
                                mapDirty = false;
                                inBattle = true;
                                pointerSprite.setAction(pointerSprite.getAction() + 1);
                                markerSprite.setAction(2);
                                markerSprite.setPosition(80, 62);
                            }
                            if (isKeyPressed(8192)) {
                                stage = 1;
                                showHud = true;
                                npcCharacter = hero;
                                pointerSprite.setVisible(false);
                            }
                        } else if (inBattle) {
                            if (isKeyPressed(1)) {
                                TextRenderer.scrollOffset = 0;
                                if (stage == 1) {
                                    // Lists of five or fewer never scroll, so the cursor just
                                    // moves and clamps at the ends. Longer lists follow the same
                                    // five row window rule as the shop list.
                                    if (missionList.size() <= 5) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (scrollX <= 2) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (scrollX > 2 && scrollX < missionList.size() - 2) {
                                        scrollX--;
                                    } else if (scrollX >= missionList.size() - 2) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                    }
                                } else if (stage == 2) {
                                    if (messages.size() <= 5) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (scrollX <= 2) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (scrollX > 2 && scrollX < messages.size() - 2) {
                                        scrollX--;
                                    } else if (scrollX >= messages.size() - 2) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                    }
                                } else if (stage == 3) {
                                    if (questList.size() <= 5) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (scrollX <= 2) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (scrollX > 2 && scrollX < questList.size() - 2) {
                                        scrollX--;
                                    } else if (scrollX >= questList.size() - 2) {
                                        scrollX--;
                                        markerSprite.move(0, -20);
                                    }
                                }
                            }
                            if (isKeyPressed(2)) {
                                TextRenderer.scrollOffset = 0;
                                if (stage == 1) {
                                    if (missionList.size() <= 5) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                        if (scrollX > missionList.size() - 1) {
                                            scrollX = missionList.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    } else if (scrollX < 2) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                    } else if (scrollX >= 2 && scrollX < missionList.size() - 3) {
                                        scrollX++;
                                    } else if (scrollX >= missionList.size() - 3) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                        if (scrollX > missionList.size() - 1) {
                                            scrollX = missionList.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                } else if (stage == 2) {
                                    if (messages.size() <= 5) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                        if (scrollX > messages.size() - 1) {
                                            scrollX = messages.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    } else if (scrollX < 2) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                    } else if (scrollX >= 2 && scrollX < messages.size() - 3) {
                                        scrollX++;
                                    } else if (scrollX >= messages.size() - 3) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                        if (scrollX > messages.size() - 1) {
                                            scrollX = messages.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                } else if (stage == 3) {
                                    if (questList.size() <= 5) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                        if (scrollX > questList.size() - 1) {
                                            scrollX = questList.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    } else if (scrollX < 2) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                    } else if (scrollX >= 2 && scrollX < questList.size() - 3) {
                                        scrollX++;
                                    } else if (scrollX >= questList.size() - 3) {
                                        scrollX++;
                                        markerSprite.move(0, 20);
                                        if (scrollX > questList.size() - 1) {
                                            scrollX = questList.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                }
                            }
                            // Opening the action menu for the chosen entry also requires a
                            // non-empty list.
                            if (isKeyPressed(20480)
                                    && (stage == 1 && missionList.size() > 0 || stage == 2 && messages.size() > 0 || stage == 3 && questList.size() > 0)) {
                                inBattle = false;
                                inShop = true;
                                pointerSprite.setAction(4);
                                markerSprite.setAction(markerSprite.getAction() + 1);
                                if (stage == 1) {
                                    pointerSprite.setPosition(112, 100);
                                } else if (stage == 2) {
                                    pointerSprite.setPosition(112, 84);
                                } else if (stage == 3) {
                                    pointerSprite.setPosition(112, 100);
                                }
                            }
                            if (isKeyPressed(8192)) {
                                TextRenderer.scrollOffset = 0;
                                mapDirty = true;
                                inBattle = false;
                                pointerSprite.setAction(pointerSprite.getAction() - 1);
                                markerSprite.setVisible(false);
                                scrollX = 0;
                            }
                        } else if (inShop) {
                            if (isKeyPressed(1)) {
                                // Action rows are 27 pixels apart: two for tab 1 (wrap 54), three
                                // for tab 2 (wrap 81) and one for tab 3.
                                scrollY--;
                                pointerSprite.move(0, -27);
                                if (stage == 1) {
                                    if (scrollY < 0) {
                                        scrollY = 1;
                                        pointerSprite.move(0, 54);
                                    }
                                } else if (stage == 2) {
                                    if (scrollY < 0) {
                                        scrollY = 2;
                                        pointerSprite.move(0, 81);
                                    }
                                } else if (stage == 3 && scrollY < 0) {
                                    scrollY = 0;
                                    pointerSprite.move(0, 27);
                                }
                            }
                            if (isKeyPressed(2)) {
                                scrollY++;
                                pointerSprite.move(0, 27);
                                if (stage == 1) {
                                    if (scrollY > 1) {
                                        scrollY = 0;
                                        pointerSprite.move(0, -54);
                                    }
                                } else if (stage == 2) {
                                    if (scrollY > 2) {
                                        scrollY = 0;
                                        pointerSprite.move(0, -81);
                                    }
                                } else if (stage == 3 && scrollY > 0) {
                                    scrollY = 0;
                                    pointerSprite.move(0, -27);
                                }
                            }
                            if (isKeyPressed(20480)) {
                                inShop = false;
                                inMenu = true;
                                if (stage == 1) {
                                    if (scrollY == 0) {
                                        pointerSprite.setPosition(112, 84);
                                    } else {
                                        pointerSprite.setPosition(112, 100);
                                    }
                                } else if (stage == 2) {
                                    if (scrollY == 0) {
                                        pointerSprite.setPosition(112, 84);
                                    } else if (scrollY == 1) {
                                        // Tab 2 option 1 starts enhancement. doneList collects
                                        // the accessories whose slot is 0 as materials, and
                                        // inDialog marks this mode.
                                        inDialog = true;
                                        pointerSprite.setAction(2);
                                        pointerSprite.setPosition(80, 62);
                                        markerSprite.setVisible(false);
                                        doneList = new Vector();
                                        for (int i = 0; i < questList.size(); i++) {
                                            Item item;
                                            if ((item = (Item) questList.elementAt(i)).getSlot() == 0) {
                                                doneList.addElement(item);
                                            }
                                        }
                                    } else if (scrollY == 2) {
                                        pointerSprite.setPosition(112, 100);
                                    }
                                } else if (stage == 3 && scrollY == 0) {
                                    pointerSprite.setPosition(112, 100);
                                }
                            }
                            if (isKeyPressed(8192)) {
                                inBattle = true;
                                inShop = false;
                                scrollY = 0;
                                // Back to the list at y = 35 + stage * 31; tab 1 gives 66,
                                // the same place the chapter first opens.
                                pointerSprite.setPosition(36, 35 + stage * 31);
                                pointerSprite.setAction(1);
                                markerSprite.setAction(markerSprite.getAction() - 1);
                            }
                        } else if (inMenu) {
                            // inMenu picks a target. With scrollY 0 there is one row per
                            // party member, 27 pixels apart, so wrapping moves 27 * direction,
                            // which is 81 for three members.
                            if (isKeyPressed(1)) {
                                if (stage == 1) {
                                    scrollStep--;
                                    pointerSprite.move(0, -27);
                                    if (scrollY == 0) {
                                        if (scrollStep < 0) {
                                            scrollStep = direction - 1;
                                            pointerSprite.move(0, 27 * direction);
                                        }
                                    } else if (scrollStep < 0) {
                                        scrollStep = 1;
                                        pointerSprite.move(0, 54);
                                    }
                                } else if (stage == 2) {
                                    if (scrollY == 0) {
                                        scrollStep--;
                                        pointerSprite.move(0, -27);
                                        if (scrollStep < 0) {
                                            scrollStep = direction - 1;
                                            pointerSprite.move(0, 27 * direction);
                                        }
                                    } else if (scrollY == 1) {
                                        // The enhancement material list scrolls with the five row
                                        // window rule, 20 pixels per row.
                                        TextRenderer.scrollOffset = 0;
                                        if (doneList.size() <= 5) {
                                            scrollStep--;
                                            pointerSprite.move(0, -20);
                                            if (scrollStep < 0) {
                                                scrollStep = 0;
                                                pointerSprite.move(0, 20);
                                            }
                                        } else if (scrollStep <= 2) {
                                            scrollStep--;
                                            pointerSprite.move(0, -20);
                                            if (scrollStep < 0) {
                                                scrollStep = 0;
                                                pointerSprite.move(0, 20);
                                            }
                                        } else if (scrollStep > 2 && scrollStep < doneList.size() - 2) {
                                            scrollStep--;
                                        } else if (scrollStep >= doneList.size() - 2) {
                                            scrollStep--;
                                            pointerSprite.move(0, -20);
                                        }
                                    } else if (scrollY == 2) {
                                        scrollStep--;
                                        pointerSprite.move(0, -27);
                                        if (scrollStep < 0) {
                                            scrollStep = 1;
                                            pointerSprite.move(0, 54);
                                        }
                                    }
                                } else if (stage == 3) {
                                    scrollStep--;
                                    pointerSprite.move(0, -27);
                                    if (scrollStep < 0) {
                                        scrollStep = 1;
                                        pointerSprite.move(0, 54);
                                    }
                                }
                            }
                            if (isKeyPressed(2)) {
                                if (stage == 1) {
                                    scrollStep++;
                                    pointerSprite.move(0, 27);
                                    if (scrollY == 0) {
                                        if (scrollStep > direction - 1) {
                                            scrollStep = 0;
                                            pointerSprite.move(0, -27 * direction);
                                        }
                                    } else if (scrollStep > 1) {
                                        scrollStep = 0;
                                        pointerSprite.move(0, -54);
                                    }
                                } else if (stage == 2) {
                                    if (scrollY == 0) {
                                        scrollStep++;
                                        pointerSprite.move(0, 27);
                                        if (scrollStep > direction - 1) {
                                            scrollStep = 0;
                                            pointerSprite.move(0, -27 * direction);
                                        }
                                    } else if (scrollY == 1) {
                                        TextRenderer.scrollOffset = 0;
                                        if (doneList.size() <= 5) {
                                            scrollStep++;
                                            pointerSprite.move(0, 20);
                                            if (scrollStep > doneList.size() - 1) {
                                                scrollStep = doneList.size() - 1;
                                                pointerSprite.move(0, -20);
                                            }
                                        } else if (scrollStep < 2) {
                                            scrollStep++;
                                            pointerSprite.move(0, 20);
                                        } else if (scrollStep >= 2 && scrollStep < doneList.size() - 3) {
                                            scrollStep++;
                                        } else if (scrollStep >= doneList.size() - 3) {
                                            scrollStep++;
                                            pointerSprite.move(0, 20);
                                            if (scrollStep > doneList.size() - 1) {
                                                scrollStep = doneList.size() - 1;
                                                pointerSprite.move(0, -20);
                                            }
                                        }
                                    } else if (scrollY == 2) {
                                        scrollStep++;
                                        pointerSprite.move(0, 27);
                                        if (scrollStep > 1) {
                                            scrollStep = 0;
                                            pointerSprite.move(0, -54);
                                        }
                                    }
                                } else if (stage == 3) {
                                    scrollStep++;
                                    pointerSprite.move(0, 27);
                                    if (scrollStep > 1) {
                                        scrollStep = 0;
                                        pointerSprite.move(0, -54);
                                    }
                                }
                            }
                            if (isKeyPressed(20480)) {
                                // scrollY 0 applies the entry to the chosen member. Here
                                // scrollStep 0, 1 and 2 map to hero, ally1 and ally2; row 1 is
                                // ally2 when upperLayerVisible is set, as in chapters 1 and 3.
                                if (scrollY == 0) {
                                    if (stage == 1) {
                                        if (scrollStep == 0) {
                                            npcCharacter = hero;
                                        } else if (scrollStep == 1) {
                                            npcCharacter = upperLayerVisible ? ally2 : ally1;
                                        } else if (scrollStep == 2) {
                                            npcCharacter = ally2;
                                        }
                                        if (missionList.size() != 0) {
                                            currentEquip = useItem((Item) missionList.elementAt(scrollX));
                                        }
                                        // The list may have shrunk, so the selection steps back to
                                        // keep the five row window filled and is then clamped to
                                        // the new last index. An emptied list leaves scrollX
                                        // 0.
                                        if (currentEquip.entryRemoved && missionList.size() >= 5 && scrollX != missionList.size() && scrollX > 2) {
                                            scrollX--;
                                        }
                                        if (scrollX >= missionList.size()) {
                                            if (missionList.size() < 5) {
                                                markerSprite.move(0, -20);
                                            }
                                            if (--scrollX < 0) {
                                                scrollX = 0;
                                                markerSprite.move(0, 20);
                                            }
                                        }
                                    } else if (stage == 2) {
                                        if (messages.size() != 0) {
                                            if (scrollStep == 0) {
                                                currentEquip = hero.equip((Item) messages.elementAt(scrollX));
                                            } else if (scrollStep == 1) {
                                                currentEquip = (upperLayerVisible ? ally2 : ally1).equip((Item) messages.elementAt(scrollX));
                                            } else if (scrollStep == 2) {
                                                currentEquip = ally2.equip((Item) messages.elementAt(scrollX));
                                            }
                                        }
                                        if (currentEquip.entryRemoved && messages.size() >= 5 && scrollX != messages.size() && scrollX > 2) {
                                            scrollX--;
                                        }
                                        if (scrollX >= messages.size()) {
                                            if (messages.size() < 5) {
                                                markerSprite.move(0, -20);
                                            }
                                            if (--scrollX < 0) {
                                                scrollX = 0;
                                                markerSprite.move(0, 20);
                                            }
                                        }
                                    } else if (stage == 3) {
                                        if (scrollStep == 0) {
                                            // Tab 3 option 0 passes the entry to removeItem, then
                                            // re-clamps the selection the same way.
                                            removeItem((Item) questList.elementAt(scrollX));
                                            if (questList.size() >= 5 && scrollX != questList.size() && scrollX > 2) {
                                                scrollX--;
                                            }
                                            if (scrollX >= questList.size()) {
                                                if (questList.size() < 5) {
                                                    markerSprite.move(0, -20);
                                                }
                                                if (--scrollX < 0) {
                                                    scrollX = 0;
                                                    markerSprite.move(0, 20);
                                                }
                                            }
                                            currentEquip = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                        } else if (scrollStep == 1) {
                                            inShop = true;
                                            inMenu = false;
                                            pointerSprite.setPosition(112, 100);
                                            scrollY = 0;
                                            scrollStep = 0;
                                        }
                                    }
                                    // Unless inShop was set just above, this leaves only the
                                    // branch that waits for 20480 to close the message and return
                                    // to the list.
                                    inMenu = false;
                                } else if (scrollY == 1) {
                                    if (stage == 1) {
                                        if (scrollStep == 0) {
                                            removeItem((Item) missionList.elementAt(scrollX));
                                            if (missionList.size() >= 5 && scrollX != missionList.size() && scrollX > 2) {
                                                scrollX--;
                                            }
                                            if (scrollX >= missionList.size()) {
                                                if (missionList.size() < 5) {
                                                    markerSprite.move(0, -20);
                                                }
                                                if (--scrollX < 0) {
                                                    scrollX = 0;
                                                    markerSprite.move(0, 20);
                                                }
                                            }
                                            currentEquip = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                        } else if (scrollStep == 1) {
                                            inShop = true;
                                            inMenu = false;
                                            pointerSprite.setPosition(112, 100);
                                            scrollY = 0;
                                            scrollStep = 0;
                                        }
                                        inMenu = false;
                                    } else if (stage == 2 && doneList.size() != 0) {
                                        pointerSprite.setVisible(false);
                                        inMenu = false;
                                        inEvent = true;
                                    }
                                } else if (scrollY == 2 && stage == 2) {
                                    if (scrollStep == 0) {
                                        removeItem((Item) messages.elementAt(scrollX));
                                        if (messages.size() >= 5 && scrollX != messages.size() && scrollX > 2) {
                                            scrollX--;
                                        }
                                        if (scrollX >= messages.size()) {
                                            if (messages.size() < 5) {
                                                markerSprite.move(0, -20);
                                            }
                                            if (--scrollX < 0) {
                                                scrollX = 0;
                                                markerSprite.move(0, 20);
                                            }
                                        }
                                        inMenu = false;
                                        currentEquip = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                    } else if (scrollStep == 1) {
                                        inShop = true;
                                        inMenu = false;
                                        pointerSprite.setPosition(112, 86);
                                        scrollY = 0;
                                        scrollStep = 0;
                                    }
                                }
                            }
                            if (isKeyPressed(8192)) {
                                inShop = true;
                                inMenu = false;
                                scrollY = 0;
                                scrollStep = 0;
                                if (stage == 1) {
                                    pointerSprite.setPosition(112, 100);
                                } else if (stage == 2) {
                                    pointerSprite.setAction(4);
                                    pointerSprite.setPosition(112, 86);
                                    inDialog = false;
                                    doneList = null;
                                    markerSprite.setVisible(true);
                                } else if (stage == 3) {
                                    pointerSprite.setPosition(112, 100);
                                }
                            }
                        } else if (!inDialog) {
                            if (isKeyPressed(20480)) {
                                currentEquip = null;
                                inBattle = true;
                                inShop = false;
                                scrollY = 0;
                                scrollStep = 0;
                                pointerSprite.setPosition(36, 35 + stage * 31);
                                pointerSprite.setAction(1);
                                markerSprite.setAction(markerSprite.getAction() - 1);
                                inMenu = false;
                            }
                        } else if (currentEquip == null) {
                            if (isKeyPressed(20480)) {
                                inEvent = false;
                                Item material = (Item) doneList.elementAt(scrollStep);
                                Item equipment;
                                int failChance;
                                // the failure chance grows with the upgrade level
                                if ((failChance = (equipment = (Item) messages.elementAt(scrollX)).getGemCount()) == 0) {
                                    failChance = 0;
                                } else if (failChance == 1) {
                                    failChance = 20;
                                } else if (failChance == 2) {
                                    failChance = 40;
                                }
                                // Level 3 is not mapped above, so failChance keeps the value 3 and
                                // the attempt is refused as already at the top level.
                                if (failChance == 3) {
                                    currentEquip = new MessageBox(true,
                                            "\u8be5\u88c5\u5907\u5df2\u5f3a\u5316\u5230\u6700\u9ad8\u7ea7\u522b\uff01");
                                } else {
                                    int goldLeft;
                                    // every attempt costs 300 gold
                                    if ((goldLeft = enemyIndex - 300) < 0) {
                                        currentEquip = new MessageBox(true, "\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5f3a\u5316\uff01");
                                    } else {
                                        // Success needs the roll to exceed failChance, so a roll
                                        // equal to it fails; at level 1, rolls up to 20 fail.
                                        if (TextRenderer.random(100) > failChance) {
                                            equipment.addGem(Item.copy(material));
                                            currentEquip = new MessageBox(true, "\u5f3a\u5316\u6210\u529f!");
                                        } else {
                                            currentEquip = new MessageBox(true, "\u5f3a\u5316\u5931\u8d25!");
                                        }
                                        // Gold and one unit of the material are spent whether the
                                        // attempt succeeds or fails.
                                        enemyIndex = goldLeft;
                                        consumeMiscItem(material);
                                    }
                                }
                            }
                            // 8192 leaves the confirm and returns to material selection.
                            if (isKeyPressed(8192)) {
                                pointerSprite.setVisible(true);
                                inMenu = true;
                                inEvent = false;
                            }
                        } else if (isKeyPressed(20480)) {
                            currentEquip = null;
                            inBattle = true;
                            inShop = false;
                            scrollY = 0;
                            scrollStep = 0;
                            pointerSprite.setPosition(36, 35 + stage * 31);
                            pointerSprite.setAction(1);
                            markerSprite.setAction(markerSprite.getAction() - 1);
                            inMenu = false;
                            inDialog = false;
                            inEvent = false;
                            doneList = null;
                        }
                    }
                    drawBag(bufferGraphics, panelImage, 36, 70);
                } else if (chapter == 3) {
                    if (!showHud) {
                        if (mapDirty) {
                            // Chapter 3 accepts all four directions for switching member.
                            if (isKeyPressed(4) || isKeyPressed(1)) {
                                if (--stage <= 0) {
                                    stage = direction;
                                }
                                if (stage == 1) {
                                    npcCharacter = hero;
                                } else if (stage == 2) {
                                    if (upperLayerVisible) {
                                        npcCharacter = ally2;
                                    } else {
                                        npcCharacter = ally1;
                                    }
                                } else if (stage == 3) {
                                    npcCharacter = ally2;
                                }
                            }
                            if (isKeyPressed(8) || isKeyPressed(2)) {
                                if (++stage > direction) {
                                    stage = 1;
                                }
                                if (stage == 1) {
                                    npcCharacter = hero;
                                } else if (stage == 2) {
                                    if (upperLayerVisible) {
                                        npcCharacter = ally2;
                                    } else {
                                        npcCharacter = ally1;
                                    }
                                } else if (stage == 3) {
                                    npcCharacter = ally2;
                                }
                            }
                            if (isKeyPressed(20480)) {
                                pointerSprite.setAction(pointerSprite.getAction() + 1);
                                markerSprite.setAction(9);
                                markerSprite.setPosition(103, 63);
                                mapDirty = false;
                                inBattle = true;
                                // Command rows run 1 to 5, 20 pixels apart; wrapping moves 100,
                                // five rows.
                                scrollX = 1;
                            }
                            if (isKeyPressed(8192)) {
                                showHud = true;
                                stage = 1;
                                npcCharacter = hero;
                                pointerSprite.setVisible(false);
                            }
                        } else if (inBattle) {
                            if (isKeyPressed(1)) {
                                TextRenderer.scrollOffset = 0;
                                scrollX--;
                                markerSprite.move(0, -20);
                                if (scrollX <= 0) {
                                    scrollX = 5;
                                    markerSprite.move(0, 100);
                                }
                            }
                            if (isKeyPressed(2)) {
                                TextRenderer.scrollOffset = 0;
                                scrollX++;
                                markerSprite.move(0, 20);
                                if (scrollX > 5) {
                                    scrollX = 1;
                                    markerSprite.move(0, -100);
                                }
                            }
                            if (isKeyPressed(20480)) {
                                inBattle = false;
                                inShop = true;
                                markerSprite.setPosition(103, 63);
                                TextRenderer.scrollOffset = 0;
                                // The state entered here browses shopList with scrollY, using
                                // the five row window rule.
                                filterItemsByType(scrollX);
                            }
                            if (isKeyPressed(8192)) {
                                mapDirty = true;
                                pointerSprite.setAction(5);
                                pointerSprite.setPosition(34, 68);
                                markerSprite.setVisible(false);
                                scrollX = 0;
                            }
                        } else if (inShop) {
                            if (isKeyPressed(1)) {
                                TextRenderer.scrollOffset = 0;
                                if (shopList.size() <= 5) {
                                    scrollY--;
                                    markerSprite.move(0, -20);
                                    if (scrollY < 0) {
                                        scrollY = 0;
                                        markerSprite.move(0, 20);
                                    }
                                } else if (scrollY <= 2) {
                                    scrollY--;
                                    markerSprite.move(0, -20);
                                    if (scrollY < 0) {
                                        scrollY = 0;
                                        markerSprite.move(0, 20);
                                    }
                                } else if (scrollY > 2 && scrollY < shopList.size() - 2) {
                                    scrollY--;
                                } else if (scrollY >= shopList.size() - 2) {
                                    scrollY--;
                                    markerSprite.move(0, -20);
                                }
                            }
                            if (isKeyPressed(2)) {
                                TextRenderer.scrollOffset = 0;
                                if (shopList.size() <= 5) {
                                    scrollY++;
                                    markerSprite.move(0, 20);
                                    if (scrollY > shopList.size() - 1) {
                                        scrollY = shopList.size() - 1;
                                        markerSprite.move(0, -20);
                                    }
                                } else if (scrollY < 2) {
                                    scrollY++;
                                    markerSprite.move(0, 20);
                                } else if (scrollY >= 2 && scrollY < shopList.size() - 3) {
                                    scrollY++;
                                } else if (scrollY >= shopList.size() - 3) {
                                    scrollY++;
                                    markerSprite.move(0, 20);
                                    if (scrollY > shopList.size() - 1) {
                                        scrollY = shopList.size() - 1;
                                        markerSprite.move(0, -20);
                                    }
                                }
                            }
                            if (isKeyPressed(20480) && shopList.size() != 0) {
                                inShop = false;
                                inMenu = true;
                                markerSprite.setVisible(false);
                            }
                            if (isKeyPressed(8192)) {
                                inBattle = true;
                                inShop = false;
                                // Restores the command cursor at y = 63 + (scrollX - 1) *
                                // 20; command 3 gives 103.
                                int listY = 63 + (scrollX - 1) * 20;
                                markerSprite.setY(listY);
                                scrollY = 0;
                            }
                        } else if (inMenu) {
                            if (isKeyPressed(20480)) {
                                Item item = (Item) shopList.elementAt(scrollY);
                                currentEquip = npcCharacter.equip(item);
                                inMenu = false;
                            }
                            if (isKeyPressed(8192)) {
                                inShop = true;
                                inMenu = false;
                                markerSprite.setVisible(true);
                            }
                        } else if (isKeyPressed(20480)) {
                            currentEquip = null;
                            inBattle = true;
                            inShop = false;
                            int listY = 63 + (scrollX - 1) * 20;
                            markerSprite.setY(listY);
                            markerSprite.setVisible(true);
                            scrollY = 0;
                        }
                    }
                    drawEquipPage(bufferGraphics, panelImage, 36, 70);
                } else if (chapter == 4) {
                    if (!showHud) {
                        if (mapDirty) {
                            if (isKeyPressed(4)) {
                                if (--stage <= 0) {
                                    stage = direction;
                                }
                                if (stage == 1) {
                                    npcCharacter = hero;
                                } else if (stage == 2) {
                                    if (upperLayerVisible) {
                                        npcCharacter = ally2;
                                    } else {
                                        npcCharacter = ally1;
                                    }
                                } else if (stage == 3) {
                                    npcCharacter = ally2;
                                }
                            }
                            if (isKeyPressed(8)) {
                                if (++stage > direction) {
                                    stage = 1;
                                }
                                if (stage == 1) {
                                    npcCharacter = hero;
                                } else if (stage == 2) {
                                    if (upperLayerVisible) {
                                        npcCharacter = ally2;
                                    } else {
                                        npcCharacter = ally1;
                                    }
                                } else if (stage == 3) {
                                    npcCharacter = ally2;
                                }
                            }
                            // Chapter 4 opens only when the member shown has items.
                            if (isKeyPressed(20480) && npcCharacter.getSkills().size() != 0) {
                                pointerSprite.setAction(pointerSprite.getAction() + 1);
                                markerSprite.setAction(9);
                                markerSprite.setPosition(108, 56);
                                mapDirty = false;
                            }
                            if (isKeyPressed(8192)) {
                                showHud = true;
                                stage = 1;
                                npcCharacter = hero;
                                pointerSprite.setVisible(false);
                            }
                        } else {
                            if (isKeyPressed(1)) {
                                TextRenderer.scrollOffset = 0;
                                scrollX--;
                                // Rows are 23 pixels apart and the list wraps both ways; with 4
                                // items, wrapping moves 92.
                                markerSprite.move(0, -23);
                                int size = npcCharacter.getSkills().size();
                                if (scrollX < 0) {
                                    scrollX = size - 1;
                                    markerSprite.move(0, size * 23);
                                }
                            }
                            if (isKeyPressed(2)) {
                                TextRenderer.scrollOffset = 0;
                                scrollX++;
                                markerSprite.move(0, 23);
                                int size = npcCharacter.getSkills().size();
                                if (scrollX > size - 1) {
                                    scrollX = 0;
                                    markerSprite.move(0, -size * 23);
                                }
                            }
                            if (isKeyPressed(8192)) {
                                scrollX = 0;
                                pointerSprite.setAction(11);
                                markerSprite.setVisible(false);
                                mapDirty = true;
                            }
                        }
                    }
                    drawSkillPage(bufferGraphics, panelImage, 36, 70);
                } else if (chapter == 5) {
                    // Chapter 5 only listens for 8192.
                    if (isKeyPressed(8192)) {
                        showHud = true;
                        stage = 1;
                        npcCharacter = hero;
                        pointerSprite.setVisible(false);
                    }
                    drawQuestHint(bufferGraphics, panelImage, 36, 70);
                } else if (chapter == 6) {
                    if (!showHud) {
                        if (mapDirty) {
                            // Six options 28 pixels apart; wrapping moves 168.
                            if (isKeyPressed(1)) {
                                stage--;
                                pointerSprite.move(0, -28);
                                if (stage <= 0) {
                                    stage = 6;
                                    pointerSprite.move(0, 168);
                                }
                            }
                            if (isKeyPressed(2)) {
                                stage++;
                                pointerSprite.move(0, 28);
                                if (stage > 6) {
                                    stage = 1;
                                    pointerSprite.move(0, -168);
                                }
                            }
                            if (isKeyPressed(20480)) {
                                if (stage == 1) {
                                    mapDirty = false;
                                    inBattle = true;
                                    pointerSprite.setAction(9);
                                    pointerSprite.setPosition(68, 64);
                                } else if (stage == 2) {
                                    mapDirty = false;
                                    pointerSprite.setVisible(false);
                                } else if (stage == 3) {
                                    mapDirty = false;
                                    inBattle = true;
                                    pointerSprite.setAction(18);
                                    pointerSprite.setPosition(43, 78);
                                } else if (stage == 4) {
                                    mapDirty = false;
                                    pointerSprite.setAction(4);
                                    pointerSprite.setPosition(47, 164);
                                } else if (stage == 5) {
                                    mapDirty = false;
                                    pointerSprite.setVisible(false);
                                } else if (stage == 6) {
                                    mapDirty = false;
                                    dialogDone = true;
                                }
                            }
                            if (isKeyPressed(8192)) {
                                stage = 1;
                                showHud = true;
                                pointerSprite.setVisible(false);
                            }
                        } else if (stage == 1) {
                            updateCraftMenu();
                        } else if (stage == 2) {
                            if (isKeyPressed(8192)) {
                                mapDirty = true;
                                pointerSprite.setVisible(true);
                            }
                        } else if (stage == 3) {
                            updateSaveMenu();
                        } else if (stage == 4) {
                            updateSoundOption();
                        } else if (stage == 5) {
                            if (isKeyPressed(8192)) {
                                mapDirty = true;
                                pointerSprite.setVisible(true);
                            }
                        } else if (stage == 6) {
                            // 4096 confirms the exit. The pause menu closes, subMode 3 starts a
                            // transition through dialogActive, and textOffset starts at the screen width.
                            // 20480 is 16384 + 4096, so it shares the bit tested here.
                            if (isKeyPressed(4096)) {
                                chapter = 1;
                                stage = 1;
                                menuOpen = false;
                                showHud = true;
                                pointerSprite.setVisible(false);
                                subMode = 3;
                                dialogActive = true;
                                showLogo = true;
                                textOffset = GameConfig.screenWidth;
                                dialogDone = false;
                            }
                            if (isKeyPressed(8192)) {
                                mapDirty = true;
                                dialogDone = false;
                            }
                        }
                    }
                    // Once the transition starts, the panel is no longer drawn.
                    if (!dialogActive) {
                        drawSystemMenu(bufferGraphics, panelImage, 36, 70);
                    }
                }
            }
            if (showHud && menuOpen) {
                // Strip navigation cycles chapters 1 to 6. Up plays animation chapter + 6
                // and down plays chapter, both after the index has changed.
                if (isKeyPressed(1)) {
                    if (--chapter <= 0) {
                        chapter = 6;
                    }
                    deathSprite.playAction(chapter + 6, false);
                }
                if (isKeyPressed(2)) {
                    if (++chapter > 6) {
                        chapter = 1;
                    }
                    deathSprite.playAction(chapter, false);
                }
                // Opening a chapter places the cursor for it; chapter 5 leaves the cursor where it
                // is.
                if (isKeyPressed(20480)) {
                    showHud = false;
                    if (chapter == 1) {
                        npcSprite.setAction(0);
                        pointerSprite.setAction(11);
                        pointerSprite.setPosition(123, 112);
                    } else if (chapter == 2) {
                        pointerSprite.setAction(0);
                        pointerSprite.setPosition(36, 66);
                    } else if (chapter == 3) {
                        pointerSprite.setAction(5);
                        pointerSprite.setPosition(34, 68);
                    } else if (chapter == 4) {
                        pointerSprite.setAction(11);
                        pointerSprite.setPosition(28, 144);
                    } else if (chapter == 6) {
                        pointerSprite.setAction(17);
                        pointerSprite.setPosition(65, 67);
                    }
                }
            }
        }
        if (autoText) {
            drawFixedLetterbox(bufferGraphics, 32);
        }
        // dialogOpen arms a trigger at the spawn point. When the hero's anchor point enters the 16
        // by 16 box above it, the hero lands, stops mid-step and choiceOpen starts.
        if (dialogOpen && rectsOverlap(mapWidth - 8, mapHeight - 16, 16, 16, battleTurn, battleRound, 0, 0)) {
            if (!firstRun) {
                firstRun = true;
            }
            if (storyStep == 1) {
                setWalkAnimation(1, false);
            } else if (storyStep == 2) {
                setWalkAnimation(2, false);
            } else if (storyStep == 3) {
                setWalkAnimation(3, false);
            } else if (storyStep == 4) {
                setWalkAnimation(4, false);
            }
            if (!canMove) {
                hero.setVisible(false);
            }
            choiceIndex = 0;
            battleWon = false;
            choiceOpen = true;
            enemySprites[pageCount - 1].setVisible(false);
        }
        if (choiceOpen) {
            // Clearing dialogOpen on every battle frame makes the trigger fire once.
            dialogOpen = false;
            stepScript();
        }
        if (textDone) {
            drawBottomBar(bufferGraphics, iconImage, 0, 264);
            bufferGraphics.setFont(TextRenderer.font);
            // The count drawText returns is kept as noticeY for paging on the next press.
            noticeY = TextRenderer.drawText(bufferGraphics, noticeText, 15, 271, 204, GameConfig.textColor, 0, 2);
        }
        // Menu sprites are drawn after the map and panels so they stay on top; the message box is
        // drawn after them.
        pointerSprite.draw(bufferGraphics);
        pointerSprite.nextFrame();
        markerSprite.draw(bufferGraphics);
        markerSprite.nextFrame();
        npcSprite.draw(bufferGraphics);
        npcSprite.nextFrame();
        if (mapLoaded) {
            drawMessageBox("\u524d\u65b9\u5730\u56fe\u4e0d\u80fd\u524d\u8fdb\u8bf7\u67e5\u770b\u4efb\u52a1\uff01");
            if (isKeyPressed(20480)) {
                mapLoaded = false;
                mapId = 39;
            }
        }
        if (currentEquip != null) {
            drawMessageBox(bufferGraphics, panelImage, currentEquip.message);
        }
        if (!choiceOpen && !menuOpen && !tradeMode) {
            // outlined text
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.drawString(message, 8, 9, 20);
            bufferGraphics.drawString(message, 10, 9, 20);
            bufferGraphics.drawString(message, 9, 8, 20);
            bufferGraphics.drawString(message, 9, 10, 20);
            bufferGraphics.setColor(255, 255, 255);
            bufferGraphics.drawString(message, 9, 9, 20);
        }
        if (listVisible && !choiceOpen && !menuOpen && !tradeMode && playerHp < 33) {
            // minimap in the top right corner, one pixel per 16 pixel tile
            int mapLeft = GameConfig.screenWidth - shadowImage.getWidth();
            int height = shadowImage.getHeight();
            bufferGraphics.setClip(mapLeft, 0, shadowImage.getWidth(), height);
            bufferGraphics.drawImage(shadowImage, GameConfig.screenWidth, 0, 24);
            // One minimap pixel stands for 16 world pixels, so battleTurn 320 puts the hero marker 20
            // pixels right of mapLeft.
            int heroX = mapLeft + battleTurn / 16;
            int heroY = battleRound / 16;
            bufferGraphics.setColor(255, 0, 0);
            bufferGraphics.fillRect(heroX, heroY, 2, 2);
            for (int i = 0; i < menuTop; i++) {
                int markerX = mapLeft + eventData[i][1] / 16;
                int markerY = eventData[i][2] / 16;
                bufferGraphics.setColor(0, 255, 255);
                bufferGraphics.fillRect(markerX, markerY, 2, 2);
            }
        }
        // While dialogActive is set, updateWipe takes over at the end of each frame.
        if (dialogActive) {
            if (playerLevel == 1) {
                missionId = 7;
            }
            updateWipe();
        }
        if (dialogDone) {
            // Drawn last so the exit confirm covers everything else.
            drawReturnToMenuPrompt(bufferGraphics);
        }
    }
/**
 * Canvas that builds its panels from image sheets by clip-and-offset blits. The static fields hold
 * state shared by every instance.
 */

    private static void drawBottomBar(final Graphics graphics, final Image image, final int x, final int y) {
        int topX = 0;
        graphics.setClip(0, 264, 32, 40);
        // Each blit sets the clip to the target cell and draws the whole sheet shifted so the
        // wanted part lands inside it. The source point is clip position minus draw position, here
        // (0, 0). Anchor 20 is TOP | LEFT.
        graphics.drawImage(image, 0, 264, 20);
        topX += 32;
        // Fills the gap between the 32-pixel end pieces. With a width of 240 this is 240/16 - 4 =
        // 11 tiles, covering x 32 to 208. That meets the right piece at 240 - 32 exactly only when
        // the width is a multiple of 16.
        for (int i = 0; i < GameConfig.screenWidth / 16 - 4; ++i) {
            graphics.setClip(topX, 264, 16, 40);
            graphics.drawImage(image, topX - 16, 264, 20);
            topX += 16;
        }
        graphics.setClip(GameConfig.screenWidth - 32, 264, 32, 32);
        graphics.drawImage(image, GameConfig.screenWidth - 48, 264, 20);
        graphics.setClip(GameConfig.screenWidth - 32, 296, 32, 8);
        graphics.drawImage(image, GameConfig.screenWidth - 48, 272, 20);
        int offsetX = 0;
        for (int j = 0; j < GameConfig.screenWidth / 16 - 6; ++j) {
            graphics.setClip(offsetX + 48, 304, 16, 16);
            graphics.drawImage(image, offsetX + 32, 288, 20);
            offsetX += 16;
        }
        graphics.setClip(0, 304, 32, 16);
        graphics.drawImage(image, 0, 272, 20);
        int bottomX = 32;
        for (int k = 0; k < GameConfig.screenWidth / 16 - 4; ++k) {
            graphics.setClip(bottomX, 304, 16, 16);
            graphics.drawImage(image, bottomX - 16, 256, 20);
            bottomX += 16;
        }
        graphics.setClip(GameConfig.screenWidth - 48, 304, 16, 16);
        graphics.drawImage(image, GameConfig.screenWidth - 64, 256, 20);
        graphics.setClip(GameConfig.screenWidth - 32, 304, 16, 16);
        graphics.drawImage(image, GameConfig.screenWidth - 48, 272, 20);
        graphics.setClip(GameConfig.screenWidth - 16, 304, 16, 16);
        graphics.drawImage(image, GameConfig.screenWidth - 48, 256, 20);
        // Restore the full-screen clip so later drawing is not cut to the last tile. Every draw
        // method here ends this way and assumes a 320-pixel height.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    private static void drawTileGrid(final Graphics graphics, final Image image, final int x, final int y) {
        int cellX = 32;
        int cellY = 34;
        for (int i = 0; i < 15; ++i) {
            // 15 rows of 12 cells, 16 pixels each, starting at (32, 34). Every cell shows the
            // sheet from source point (64, 32).
            for (int j = 0; j < 12; ++j) {
                graphics.setClip(cellX, cellY, 16, 16);
                graphics.drawImage(image, cellX - 64, cellY - 32, 20);
                cellX = 32 + (j << 4);
            }
            cellX = 32;
            cellY = 34 + (i << 4);
        }
        // The frame is drawn after the grid so it covers the grid's outer tiles, for example the
        // right column at x 208 to 224.
        int topX = 16;
        graphics.setClip(16, 18, 32, 32);
        graphics.drawImage(image, 16, 18, 20);
        topX += 32;
        // Three 48-pixel pieces run from x 48 to 192, where the 32-pixel right corner begins.
        for (int k = 0; k < 3; ++k) {
            graphics.setClip(topX, 18, 48, 16);
            graphics.drawImage(image, topX - 64, 18, 20);
            topX += 48;
        }
        graphics.setClip(192, 18, 32, 32);
        graphics.drawImage(image, 160, 18, 20);
        int leftY = 50;
        for (int l = 0; l < 4; ++l) {
            graphics.setClip(16, leftY, 16, 48);
            graphics.drawImage(image, 16, leftY - 64, 20);
            leftY += 48;
        }
        int rightY = 50;
        for (int segment = 0; segment < 4; ++segment) {
            graphics.setClip(208, rightY, 16, 48);
            graphics.drawImage(image, 192, rightY - 64, 20);
            rightY += 48;
        }
        int bottomX = 16;
        graphics.setClip(16, 242, 32, 32);
        graphics.drawImage(image, 16, 210, 20);
        bottomX += 32;
        for (int segment = 0; segment < 3; ++segment) {
            graphics.setClip(bottomX, 258, 48, 16);
            graphics.drawImage(image, bottomX - 64, 242, 20);
            bottomX += 48;
        }
        graphics.setClip(192, 242, 32, 32);
        graphics.drawImage(image, 160, 210, 20);
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    private void drawButtons(final Graphics graphics, final Image image, final int x, final int y) {
        graphics.setClip(26, 280, 50, 22);
        graphics.drawImage(image, -86, 280, 20);
        graphics.setClip(37, 284, 27, 13);
        graphics.drawImage(this.arrowImage, -73, 236, 20);
        // Mirrors the left button, keeping the same 26-pixel margin measured from the right edge.
        final int rightX = GameConfig.screenWidth - 26 - 50;
        graphics.setClip(rightX, 280, 50, 22);
        graphics.drawImage(image, rightX - 112, 280, 20);
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        graphics.setClip(rightX + 12, 284, 26, 13);
        graphics.drawImage(this.arrowImage, rightX + 12 - 110, 223, 20);
    }

    private static void drawTopRow(final Graphics graphics, final Image image, final int x, final int y) {
        int tileX = 48;
        // Nine 16-pixel tiles from x 48 to 192. The loop counts from 1 to 9.
        for (int i = 1; i < 10; ++i) {
            graphics.setClip(tileX, 33, 16, 16);
            graphics.drawImage(image, tileX - 144, -63, 20);
            tileX += 16;
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    private void drawStatusPanel(final Graphics graphics, final Image image, final int x, final int y) {
        int headerX = 34;
        int rowY = 58;
        final int[] digitOffsets = new int[10];
        digitOffsets[1] = 7;
        digitOffsets[2] = 13;
        digitOffsets[3] = 20;
        digitOffsets[4] = 28;
        digitOffsets[5] = 36;
        digitOffsets[6] = 44;
        digitOffsets[7] = 52;
        digitOffsets[8] = 60;
        digitOffsets[9] = 68;
        // digitOffsets holds running sums of digitWidths: 0, 0+7=7, 7+6=13, 13+7=20, 20+8=28 and so on up to
        // 68. Entry i therefore starts where entry i-1 ends, so changing one width means moving
        // every later start.
        final int[] digitWidths = { 7, 6, 7, 8, 8, 8, 8, 8, 8, 8 };
        final int digitRow = 0;
        graphics.setClip(34, 58, 12, 16);
        graphics.drawImage(image, -20, -6, 20);
        headerX += 12;
        for (int i = 0; i < 4; ++i) {
            graphics.setClip(headerX, 58, 16, 16);
            graphics.drawImage(image, headerX - 66, -6, 20);
            headerX += 16;
        }
        graphics.setClip(110, 58, 12, 16);
        graphics.drawImage(image, 28, -6, 20);
        for (int j = 0; j < 4; ++j) {
            int cellX = 34;
            // The offset is added before drawing, so the first body row sits at y 74, directly
            // under the 16-pixel header at 58.
            rowY += 16;
            graphics.setClip(34, rowY, 12, 16);
            graphics.drawImage(image, -20, rowY - 80, 20);
            cellX += 12;
            for (int k = 0; k < 4; ++k) {
                graphics.setClip(cellX, rowY, 16, 16);
                graphics.drawImage(image, cellX - 66, rowY - 80, 20);
                cellX += 16;
            }
            graphics.setClip(cellX, rowY, 12, 16);
            graphics.drawImage(image, cellX - 82, rowY - 80, 20);
        }
        int footerX = 34;
        graphics.setClip(34, rowY, 12, 21);
        graphics.drawImage(image, -20, rowY - 96, 20);
        footerX += 12;
        for (int l = 0; l < 4; ++l) {
            graphics.setClip(footerX, rowY, 16, 21);
            graphics.drawImage(image, footerX - 66, rowY - 96, 20);
            footerX += 16;
        }
        graphics.setClip(110, rowY, 12, 21);
        graphics.drawImage(image, 28, rowY - 96, 20);
        // Skips the 21-pixel bottom piece plus a 4-pixel gap to reach the first stat row.
        rowY += 25;
        for (int stat = 0; stat < 5; ++stat) {
            int statX = 39;
            graphics.setClip(39, rowY, 8, 16);
            graphics.drawImage(image, -71, rowY - 74, 20);
            statX += 8;
            for (int segment = 0; segment < 4; ++segment) {
                graphics.setClip(statX, rowY, 16, 16);
                graphics.drawImage(image, statX - 117, rowY - 74, 20);
                statX += 16;
            }
            graphics.setClip(statX, rowY, 6, 16);
            graphics.drawImage(image, statX - 132, rowY - 74, 20);
            graphics.setClip(50, rowY + 2, 23, 11);
            // Labels in iconSheet are 11 pixels tall, so shifting the sheet up by stat * 11 shows
            // row stat. Strength uses source y 0 and luck uses source y 44.
            graphics.drawImage(this.arrowImage, 50, rowY + 2 - stat * 11, 20);
            if (stat == 0) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.getAttack(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 1) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.getDefense(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 2) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.getAgility(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 3) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.getCritical(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 4) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.getDodge(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            // Stat rows are 16 pixels tall and spaced 20 apart.
            rowY += 20;
        }
        int barY = 69;
        for (int bar = 0; bar < 3; ++bar) {
            int barX = 129;
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, GameConfig.screenWidth, 320);
            graphics.fillRect(129, barY + 1, 1, 4);
            graphics.fillRect(130, barY + 0, 54, 6);
            graphics.fillRect(184, barY + 1, 1, 4);
            final int barDigitRow = 0;
            if (bar == 0) {
                // Bar length in pixels, from 0 to 55 while hp stays within maxHp. A maxHp of 0
                // throws ArithmeticException. Example: hp 30 of 40 gives 55*30/40 = 41.
                final int hpLength = 55 * this.npcCharacter.hp / this.npcCharacter.getMaxHp();
                // The length is drawn as whole 16-pixel pieces, then 4-pixel pieces, then single
                // pixels. For 41 that is two 16s (32), then the remainder 9 gives two 4s (8), then
                // 9 % 4 = 1 single pixel, 41 in total.
                for (int longPieces = hpLength >> 4, piece = 0; piece < longPieces; ++piece) {
                    graphics.setClip(barX + 1, 70, 16, 4);
                    graphics.drawImage(this.borderImage, barX - 17, 64, 20);
                    barX += 16;
                }
                final int rest = hpLength % 16;
                if (rest != 0) {
                    for (int shortPieces = rest >> 2, piece = 0; piece < shortPieces; ++piece) {
                        graphics.setClip(barX, 70, 4, 4);
                        graphics.drawImage(this.borderImage, barX - 18, 64, 20);
                        barX += 4;
                    }
                }
                final int pixels = rest % 4;
                if (pixels != 0) {
                    for (int pixel = 0; pixel < pixels; ++pixel) {
                        graphics.setClip(barX, 70, 1, 4);
                        graphics.drawImage(this.borderImage, barX - 18, 64, 20);
                        ++barX;
                    }
                }
                graphics.setClip(133, 63, 30, 8);
                // x just past the drawn number
                final int valueEnd = drawDigitString(graphics, this.frameImage, this.npcCharacter.hp, 133, 63, digitWidths, 8, digitOffsets, barDigitRow, 1);
                graphics.setClip(valueEnd, 63, 6, 8);
                // The 6-pixel separator is taken from x 76 of statIcon, which is clip x minus draw
                // x. It sits right after the last table entry, which ends at 68 + 8 = 76.
                graphics.drawImage(this.frameImage, valueEnd - 76, 63, 20);
                graphics.setClip(valueEnd + 7, 63, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.getMaxHp(), valueEnd + 7, 63, digitWidths, 8, digitOffsets, barDigitRow, 1);
            }
            else if (bar == 1) {
                // Same 0 to 55 scaling and piece split as the hp bar. A maxMp of 0 throws
                // ArithmeticException.
                final int mpLength = 55 * this.npcCharacter.mp / this.npcCharacter.getMaxMp();
                for (int longPieces = mpLength >> 4, piece = 0; piece < longPieces; ++piece) {
                    graphics.setClip(barX + 1, 85, 16, 4);
                    graphics.drawImage(this.borderImage, barX - 17, 75, 20);
                    barX += 16;
                }
                final int rest = mpLength % 16;
                if (rest != 0) {
                    for (int shortPieces = rest >> 2, piece = 0; piece < shortPieces; ++piece) {
                        graphics.setClip(barX, 85, 4, 4);
                        graphics.drawImage(this.borderImage, barX - 18, 75, 20);
                        barX += 4;
                    }
                }
                final int pixels = rest % 4;
                if (pixels != 0) {
                    for (int pixel = 0; pixel < pixels; ++pixel) {
                        graphics.setClip(barX, 85, 1, 4);
                        graphics.drawImage(this.borderImage, barX - 18, 75, 20);
                        ++barX;
                    }
                }
                graphics.setClip(133, 78, 30, 8);
                final int valueEnd = drawDigitString(graphics, this.frameImage, this.npcCharacter.mp, 133, 78, digitWidths, 8, digitOffsets, barDigitRow, 1);
                graphics.setClip(valueEnd, 78, 6, 8);
                graphics.drawImage(this.frameImage, valueEnd - 76, 78, 20);
                graphics.setClip(valueEnd + 7, 78, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.getMaxMp(), valueEnd + 7, 78, digitWidths, 8, digitOffsets, barDigitRow, 1);
            }
            else {
                // Same 0 to 55 scaling as the hp bar. An expNext of 0 throws ArithmeticException.
                final int expLength = 55 * this.npcCharacter.exp / this.npcCharacter.nextExp;
                for (int longPieces = expLength >> 4, piece = 0; piece < longPieces; ++piece) {
                    graphics.setClip(barX + 1, 100, 16, 4);
                    graphics.drawImage(this.borderImage, barX - 33, 94, 20);
                    barX += 16;
                }
                final int rest = expLength % 16;
                if (rest != 0) {
                    for (int shortPieces = rest >> 2, piece = 0; piece < shortPieces; ++piece) {
                        graphics.setClip(barX, 100, 4, 4);
                        graphics.drawImage(this.borderImage, barX - 34, 94, 20);
                        barX += 4;
                    }
                }
                final int pixels = rest % 4;
                if (pixels != 0) {
                    for (int pixel = 0; pixel < pixels; ++pixel) {
                        graphics.setClip(barX, 100, 1, 4);
                        graphics.drawImage(this.borderImage, barX - 34, 94, 20);
                        ++barX;
                    }
                }
                graphics.setClip(133, 93, 30, 8);
                final int valueEnd = drawDigitString(graphics, this.frameImage, this.npcCharacter.exp, 133, 93, digitWidths, 8, digitOffsets, barDigitRow, 1);
                graphics.setClip(valueEnd, 93, 6, 8);
                graphics.drawImage(this.frameImage, valueEnd - 76, 93, 20);
                graphics.setClip(valueEnd + 7, 93, 30, 8);
                drawDigitString(graphics, this.frameImage, this.npcCharacter.nextExp, valueEnd + 7, 93, digitWidths, 8, digitOffsets, barDigitRow, 1);
            }
            // The three bars sit 15 pixels apart, starting at y 69.
            barY += 15;
        }
        int tileX = 125;
        for (int tile = 0; tile < 3; ++tile) {
            graphics.setClip(tileX, 114, 25, 25);
            graphics.drawImage(image, tileX - 83, 79, 20);
            graphics.setClip(tileX, 114, 25, 25);
            graphics.drawImage(image, tileX - 83, 79, 20);
            graphics.setClip(tileX, 114, 25, 25);
            graphics.drawImage(image, tileX - 83, 79, 20);
            tileX += 27;
        }
        // Only tabs 1, 2 and 3 draw icons here; any other value leaves the slots empty. For tab 2,
        // flipped chooses between two icon rows. Tab 3 shows the same icons as tab 2 with flipped
        // set.
        if (GameCanvas.stage == 1) {
            graphics.setClip(131, 120, 13, 13);
            graphics.drawImage(this.arrowImage, 85, 55, 20);
            graphics.setClip(185, 120, 13, 13);
            graphics.drawImage(this.arrowImage, 125, 55, 20);
        }
        else if (GameCanvas.stage == 2) {
            if (GameCanvas.upperLayerVisible) {
                graphics.setClip(131, 120, 13, 13);
                graphics.drawImage(this.arrowImage, 85, 42, 20);
                graphics.setClip(158, 120, 13, 13);
                graphics.drawImage(this.arrowImage, 98, 42, 20);
                graphics.setClip(185, 120, 13, 13);
                graphics.drawImage(this.arrowImage, 111, 42, 20);
            }
            else {
                graphics.setClip(131, 120, 13, 13);
                graphics.drawImage(this.arrowImage, 85, 29, 20);
                graphics.setClip(158, 120, 13, 13);
                graphics.drawImage(this.arrowImage, 98, 29, 20);
                graphics.setClip(185, 120, 13, 13);
                graphics.drawImage(this.arrowImage, 111, 29, 20);
            }
        }
        else if (GameCanvas.stage == 3) {
            graphics.setClip(131, 120, 13, 13);
            graphics.drawImage(this.arrowImage, 85, 42, 20);
            graphics.setClip(158, 120, 13, 13);
            graphics.drawImage(this.arrowImage, 98, 42, 20);
            graphics.setClip(185, 120, 13, 13);
            graphics.drawImage(this.arrowImage, 111, 42, 20);
        }
        int boxX = 127;
        graphics.setClip(127, 141, 18, 18);
        graphics.drawImage(image, 95, 77, 20);
        boxX += 18;
        for (int segment = 0; segment < 2; ++segment) {
            graphics.setClip(boxX, 141, 16, 18);
            graphics.drawImage(image, boxX - 35, 77, 20);
            boxX += 16;
        }
        graphics.setClip(177, 141, 18, 18);
        graphics.drawImage(image, 142, 77, 20);
        int boxY = 141 + 18;
        for (int row = 0; row < 2; ++row) {
            int rowX = 127;
            graphics.setClip(127, boxY, 18, 16);
            graphics.drawImage(image, 95, boxY - 80, 20);
            rowX += 18;
            for (int segment = 0; segment < 2; ++segment) {
                graphics.setClip(rowX, boxY, 16, 16);
                graphics.drawImage(image, rowX - 35, boxY - 80, 20);
                rowX += 16;
            }
            graphics.setClip(rowX, boxY, 18, 16);
            graphics.drawImage(image, rowX - 35, boxY - 80, 20);
            boxY += 16;
        }
        int bottomX = 127;
        graphics.setClip(127, boxY, 18, 18);
        graphics.drawImage(image, 95, boxY - 90, 20);
        bottomX += 18;
        for (int segment = 0; segment < 2; ++segment) {
            graphics.setClip(bottomX, boxY, 16, 18);
            graphics.drawImage(image, bottomX - 35, boxY - 90, 20);
            bottomX += 16;
        }
        graphics.setClip(177, boxY, 18, 18);
        graphics.drawImage(image, 142, boxY - 90, 20);
        int levelX = 122;
        boxY += 18 + 3;
        graphics.setClip(122, boxY, 8, 16);
        graphics.drawImage(image, 12, boxY - 74, 20);
        levelX += 8;
        for (int segment = 0; segment < 4; ++segment) {
            graphics.setClip(levelX, boxY, 16, 16);
            graphics.drawImage(image, levelX - 117, boxY - 74, 20);
            levelX += 16;
        }
        graphics.setClip(194, boxY, 6, 16);
        graphics.drawImage(image, 62, boxY - 74, 20);
        graphics.setClip(133, boxY + 2, 23, 11);
        graphics.drawImage(this.arrowImage, 133, boxY - 53, 20);
        graphics.setClip(166, boxY + 4, 30, 8);
        drawDigitString(graphics, this.frameImage, this.npcCharacter.level, 166, boxY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
        int countX = 114;
        boxY += 21;
        graphics.setClip(114, boxY, 8, 16);
        graphics.drawImage(image, 4, boxY - 74, 20);
        countX += 8;
        for (int segment = 0; segment < 5; ++segment) {
            graphics.setClip(countX, boxY, 16, 16);
            graphics.drawImage(image, countX - 117, boxY - 74, 20);
            countX += 16;
        }
        graphics.setClip(countX, boxY, 6, 16);
        graphics.drawImage(image, countX - 132, boxY - 74, 20);
        graphics.setClip(125, boxY + 2, 23, 11);
        graphics.drawImage(this.arrowImage, 125, boxY - 64, 20);
        // The count gets a 53-pixel clip instead of the 30 used for the stats, which leaves room
        // for more digits.
        graphics.setClip(155, boxY + 4, 53, 8);
        drawDigitString(graphics, this.frameImage, GameCanvas.enemyIndex, 155, boxY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
        // The portrait follows the same tab and flipped choice as the icons above, with tab 3
        // matching tab 2 with flipped set. Any other tab draws no portrait.
        if (GameCanvas.stage == 1) {
            graphics.setClip(43, 60, 76, 81);
            graphics.drawImage(this.fontImage, 29, 60, 20);
        }
        else if (GameCanvas.stage == 2) {
            if (GameCanvas.upperLayerVisible) {
                graphics.setClip(43, 60, 76, 81);
                graphics.drawImage(this.fontImage, 31, -180, 20);
            }
            else {
                graphics.setClip(43, 60, 76, 81);
                graphics.drawImage(this.fontImage, 33, -68, 20);
            }
        }
        else if (GameCanvas.stage == 3) {
            graphics.setClip(43, 60, 76, 81);
            graphics.drawImage(this.fontImage, 31, -180, 20);
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

   /**
    * Draws the bag screen: the category tabs, a five-row list window, the detail box and any open
    * popup. Every piece is cut from a sprite sheet by clipping to the cell and drawing the sheet
    * at (cellX - sheetX, cellY - sheetY). The x and y arguments are not read.
    */
   private void drawBag(Graphics graphics, Image image, int x, int y) {
      int tabY = 63 + 7;
      // width of each digit glyph and its horizontal offset in the digit strip
      int[] digitWidths = new int[]{7, 6, 7, 8, 8, 8, 8, 8, 8, 8};
      // Each offset is the sum of the widths before it in digitWidths, so offset[3] = 7 + 6 + 7 =
      // 20. If a width changes, every later offset must change with it.
      int[] digitOffsets = new int[10];
      digitOffsets[1] = 7;
      digitOffsets[2] = 13;
      digitOffsets[3] = 20;
      digitOffsets[4] = 28;
      digitOffsets[5] = 36;
      digitOffsets[6] = 44;
      digitOffsets[7] = 52;
      digitOffsets[8] = 60;
      digitOffsets[9] = 68;
      if (!inDialog) {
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
      if (stage == 1) {
         // show at most five rows, keeping the selection near the middle
         if (missionList.size() > 5) {
            if (scrollX <= 2) {
               first = 0;
               last = 5;
            } else if (scrollX > 2 && scrollX < missionList.size() - 2) {
               first = scrollX - 2;
               last = scrollX + 3;
            } else if (scrollX >= missionList.size() - 2) {
               first = missionList.size() - 5;
               last = missionList.size();
            }
         } else {
            first = 0;
            last = missionList.size();
         }

         for(int index = first; index < last; ++index) {
            item = (Item)missionList.elementAt(index);
            graphics.setClip(85, textY, 200, 21);
            graphics.drawString(item.getName(), 85, textY, 20);
            // The quantity is drawn in the digit strip one pixel after the name's pixel width, 8
            // px lower so it sits near the text baseline.
            drawDigitString(graphics, frameImage, item.getCount(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
            textY += 20;
         }

         if (!mapDirty && missionList.size() != 0) {
            item = (Item)missionList.elementAt(scrollX);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrapped(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
         }
      } else if (stage == 2) {
         if (!inDialog) {
            if (messages.size() > 5) {
               if (scrollX <= 2) {
                  first = 0;
                  last = 5;
               } else if (scrollX > 2 && scrollX < messages.size() - 2) {
                  first = scrollX - 2;
                  last = scrollX + 3;
               } else if (scrollX >= messages.size() - 2) {
                  first = messages.size() - 5;
                  last = messages.size();
               }
            } else {
               first = 0;
               last = messages.size();
            }

            for(int index = first; index < last; ++index) {
               item = (Item)messages.elementAt(index);
               graphics.setClip(85, textY, 200, 21);
               graphics.drawString(item.getName(), 85, textY, 20);
               int gems;
               // Only equipment with gems shows a count. An 8x8 glyph is cut from the digit strip
               // just after the name, and the count is shifted 8 px right to clear it.
               if ((gems = item.getGemCount()) != 0) {
                  graphics.setClip(85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, 8, 8);
                  graphics.drawImage(frameImage, 85 + graphics.getFont().stringWidth(item.getName()) + 1 - 82, textY + 8, 20);
                  drawDigitString(graphics, frameImage, gems, 85 + graphics.getFont().stringWidth(item.getName()) + 1 + 8, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
               }

               textY += 20;
            }

            if (!mapDirty && messages.size() != 0) {
               item = (Item)messages.elementAt(scrollX);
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
                  buffer.append(" ").append(item.getLevel());
                  buffer.append("级使用");
               }

               TextRenderer.drawWrapped(graphics, buffer.toString(), 47, 225, 145, 0, 0, 8, 8);
            }
         } else {
            if (doneList.size() > 5) {
               if (scrollStep <= 2) {
                  first = 0;
                  last = 5;
               } else if (scrollStep > 2 && scrollStep < doneList.size() - 2) {
                  first = scrollStep - 2;
                  last = scrollStep + 3;
               } else if (scrollStep >= doneList.size() - 2) {
                  first = doneList.size() - 5;
                  last = doneList.size();
               }
            } else {
               first = 0;
               last = doneList.size();
            }

            for(int index = first; index < last; ++index) {
               item = (Item)doneList.elementAt(index);
               graphics.setClip(85, textY, 200, 21);
               graphics.drawString(item.getName(), 85, textY, 20);
               drawDigitString(graphics, frameImage, item.getCount(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
               textY += 20;
            }

            if (!mapDirty && doneList.size() != 0) {
               item = (Item)doneList.elementAt(scrollStep);
               graphics.setClip(47, 180, 145, 61);
               TextRenderer.drawWrapped(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
            }
         }
      } else if (stage == 3) {
         if (questList.size() > 5) {
            if (scrollX <= 2) {
               first = 0;
               last = 5;
            } else if (scrollX > 2 && scrollX < questList.size() - 2) {
               first = scrollX - 2;
               last = scrollX + 3;
            } else if (scrollX >= questList.size() - 2) {
               first = questList.size() - 5;
               last = questList.size();
            }
         } else {
            first = 0;
            last = questList.size();
         }

         for(int index = first; index < last; ++index) {
            item = (Item)questList.elementAt(index);
            graphics.setClip(85, textY, 200, 21);
            graphics.drawString(item.getName(), 85, textY, 20);
            drawDigitString(graphics, frameImage, item.getCount(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
            textY += 20;
         }

         if (!mapDirty && questList.size() != 0) {
            item = (Item)questList.elementAt(scrollX);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrapped(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
         }
      }

      if (inShop) {
         // Stays {0, 0} when category is outside 1..3. In that case rows is 0 and nothing is drawn
         // into the frame.
         int[] frame = new int[2];
         int rows = 0;
         if (stage == 1) {
            frame = drawFrame(bufferGraphics, panelImage, 100, 96, 3, 2);
            rows = 2;
         } else if (stage == 2) {
            frame = drawFrame(bufferGraphics, panelImage, 100, 80, 3, 4);
            rows = 3;
         } else if (stage == 3) {
            frame = drawFrame(bufferGraphics, panelImage, 100, 96, 3, 0);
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
         if (stage == 1) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 55, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 66, 20);
         } else if (stage == 2) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 87, labelY - 48, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 135, labelY - 13, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 66, 20);
         } else if (stage == 3) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 66, 20);
         }
      } else if (!mapDirty && !inBattle && !inShop) {
         if (stage == 1) {
            if (scrollY == 0) {
               drawEquipMenu(bufferGraphics, panelImage, 100, 80);
            } else {
               drawItemMenu(bufferGraphics, panelImage, 100, 96);
            }
         } else if (stage == 2) {
            if (scrollY == 0) {
               drawEquipMenu(bufferGraphics, panelImage, 100, 80);
            } else if (scrollY == 1) {
               ;
            } else if (scrollY == 2) {
               drawItemMenu(bufferGraphics, panelImage, 100, 96);
            }
         } else if (stage == 3) {
            drawItemMenu(bufferGraphics, panelImage, 100, 96);
         }
      }

      // The confirmation names the entry at itemIndex in the equipment list, so itemIndex must be
      // valid there while this dialog is open.
      if (inEvent) {
         int[] dialog = drawMenuFrame(graphics, panelImage, 6, 2);
         // Anchor 17 is TOP | HCENTER, so both lines are centred on half the screen width. The
         // second line sits one line height plus 2 px below the first.
         graphics.drawString(((Item)messages.elementAt(scrollX)).getName(), GameConfig.screenWidth >> 1, dialog[1] + 7, 17);
         graphics.drawString("确定强化？", GameConfig.screenWidth >> 1, dialog[1] + 7 + TextRenderer.lineHeight() + 2, 17);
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
      int rowTop = (frame = drawFrame(graphics, image, 100, 80, 3, 4))[1] + 6;

      for(int row = 0; row < direction; ++row) {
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
      graphics.drawImage(arrowImage, labelX - 46, labelY - 65, 20);
      graphics.setClip(labelX + 27, labelY, 13, 13);
      graphics.drawImage(arrowImage, labelX - 46 + 27 - 14, labelY - 65, 20);
      // Each visible optional label goes one row (27 px) below the previous one. If the third is
      // hidden, the fourth takes the second row.
      if (!upperLayerVisible) {
         labelY += 27;
         graphics.setClip(labelX, labelY, 40, 13);
         graphics.drawImage(arrowImage, labelX - 46, labelY - 91, 20);
      }

      if (!lowerLayerVisible) {
         labelY += 27;
         graphics.setClip(labelX, labelY, 41, 13);
         graphics.drawImage(arrowImage, labelX - 46, labelY - 78, 20);
      }

   }

   /**
    * Two-option popup used for medicine, materials and the last equipment entry. Its labels are
    * 11x11 cuts from labelImage at sheet (73, 0) and (73, 11).
    */
   private void drawItemMenu(Graphics graphics, Image image, int x, int y) {
      int[] frame;
      int rowTop = (frame = drawFrame(graphics, image, 100, 96, 3, 2))[1] + 6;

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
      graphics.drawImage(arrowImage, labelX - 73, labelY, 20);
      labelY += 27;
      graphics.setClip(labelX, labelY, 11, 11);
      graphics.drawImage(arrowImage, labelX - 73, labelY - 11, 20);
   }

    private void drawEquipPage(Graphics graphics, Image image, int x, int y) {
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
        if (stage == 1) {
            // Icons are 13 pixels square and sit 6 pixels into the 25-pixel tiles at y 70, 98 and
            // 126, which gives y 76, 104 and 132. Tab 1 fills only the first and third tiles.
            graphics.setClip(62 - 20, 76, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 62, 11, 20);
            graphics.setClip(62 - 20, 132, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 76, 67, 20);
        } else if (stage == 2) {
            if (upperLayerVisible) {
                graphics.setClip(62 - 20, 76, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 62, -2, 20);
                graphics.setClip(62 - 20, 104, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 76, 26, 20);
                graphics.setClip(62 - 20, 132, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 90, 54, 20);
            } else {
                graphics.setClip(62 - 20, 76, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 62, -15, 20);
                graphics.setClip(62 - 20, 104, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 76, 13, 20);
                graphics.setClip(62 - 20, 132, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 90, 41, 20);
            }
        } else if (stage == 3) {
            graphics.setClip(62 - 20, 76, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 62, -2, 20);
            graphics.setClip(62 - 20, 104, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 76, 26, 20);
            graphics.setClip(62 - 20, 132, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 90, 54, 20);
        }
        int rowTop = 68;
        // This condition chooses between the equipment list (equipList, detailIndex) and the
        // shop's slot lines (activeShop, selectedIndex). The same test at the bottom picks which
        // item is described, so the two must stay in step.
        if (this.inShop || this.inMenu) {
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
            graphics.drawImage(this.arrowImage, 94 - 42, 70 - 11 * (scrollX - 1), 20);
            int k = 0;
            while (k < 5) {
                int listX = 62 + 45;
                // The right-hand cell sits 3 pixels above the nominal row, and rows advance by 23,
                // so the net step is 20. Cells land at y 65, 85, ... 145, lining up with the text
                // rows that start at 67 and step by 20.
                rowTop -= 3;
                graphics.setClip(listX, rowTop, 16, 21);
                graphics.drawImage(image, listX - 112, rowTop - 22, 20);
                listX += 16;
                int w = 0;
                while (w < 4) {
                    graphics.setClip(listX, rowTop, 16, 21);
                    graphics.drawImage(image, listX - 128, rowTop - 22, 20);
                    listX += 16;
                    ++w;
                }
                graphics.setClip(listX, rowTop, 16, 21);
                graphics.drawImage(image, listX - 144, rowTop - 22, 20);
                rowTop += 23;
                ++k;
            }
            // Keep the selected entry inside a five-row visible window.
            int first = 0;
            int last = 0;
            // With more than five entries the window is centred on detailIndex and clamped at both
            // ends. For example, with 8 entries, index 1 shows 0..4, index 4 shows 2..6 and index
            // 6 or 7 shows 3..7. The last bound is exclusive.
            if (this.shopList.size() > 5) {
                if (scrollY <= 2) {
                    first = 0;
                    last = 5;
                } else if (scrollY > 2 && scrollY < this.shopList.size() - 2) {
                    first = scrollY - 2;
                    last = scrollY + 3;
                } else if (scrollY >= this.shopList.size() - 2) {
                    first = this.shopList.size() - 5;
                    last = this.shopList.size();
                }
            } else {
                first = 0;
                last = this.shopList.size();
            }
            int textY = 67;
            int idx = first;
            while (idx < last) {
                Item item = (Item)this.shopList.elementAt(idx);
                graphics.setClip(114 - 5, textY, 200, 21);
                graphics.drawString(item.getName(), 114 - 5, textY, 20);
                int gemCount = item.getGemCount();
                if (gemCount != 0) {
                    // The count badge starts 1 pixel past the end of the name. The badge image
                    // comes from x 82 of statIcon, and the digits start 8 pixels further right.
                    graphics.setClip(114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, 8, 8);
                    graphics.drawImage(this.frameImage, 114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1 - 82, textY + 8, 20);
                    drawDigitString(graphics, this.frameImage, gemCount, 114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1 + 8, textY + 8, widths, 8, offsets, 0, 0);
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
                graphics.drawImage(this.arrowImage, 94 - 42, rowTop + 2 - lineIndex * 11, 20);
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
                while (invIdx < this.npcCharacter.getEquipment().size()) {
                    Item invItem = (Item)this.npcCharacter.getEquipment().elementAt(invIdx);
                    if (invItem.getSlot() == lineIndex + 1) {
                        // The clip is widened to the whole screen so the name is not cut to the
                        // 16-pixel cell left by the frame drawing. The height of 320 is fixed here
                        // and at the end of both methods.
                        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        graphics.drawString(invItem.getName(), nameX, rowTop + 2, 20);
                        int gemCount = invItem.getGemCount();
                        if (gemCount != 0) {
                            graphics.setClip(nameX + graphics.getFont().stringWidth(invItem.getName()) + 1, rowTop + 8, 8, 8);
                            graphics.drawImage(this.frameImage, nameX + graphics.getFont().stringWidth(invItem.getName()) + 1 - 82, rowTop + 8, 20);
                            drawDigitString(graphics, this.frameImage, gemCount, nameX + graphics.getFont().stringWidth(invItem.getName()) + 1 + 8, rowTop + 8, widths, 8, offsets, 0, 0);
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
        if (this.inShop || this.inMenu) {
            Item item;
            // elementAt requires 0 <= detailIndex < size. The size check only rules out the empty
            // list, so detailIndex must be kept inside the list by whoever changes it.
            if (this.shopList.size() != 0 && (item = (Item)this.shopList.elementAt(scrollY)) != null) {
                graphics.setClip(47, 180, 145, 61);
                int gemCount = item.getGemCount();
                int hp = item.getHp();
                int mp = item.getMp();
                int atk = item.getAttack();
                int def = item.getDefense();
                int agi = item.getAgility();
                int cri = item.getCritical();
                int dod = item.getDodge();
                int j = 0;
                // getCount() is used as the number of sub-items, so getSubItems() must hold at
                // least that many entries or elementAt throws. Each sub-item's bonuses add onto
                // the item's own. For example, base attack 5 plus sub-items with 2 and 3 shows
                // +10.
                while (j < gemCount) {
                    Item sub = (Item)item.getGems().elementAt(j);
                    hp += sub.getHp();
                    mp += sub.getMp();
                    atk += sub.getAttack();
                    def += sub.getDefense();
                    agi += sub.getAgility();
                    cri += sub.getCritical();
                    dod += sub.getDodge();
                    ++j;
                }
                StringBuffer sb = new StringBuffer(item.getDescription());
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
                if (item.getOwner() != 0) {
                    sb.append(" \u9650");
                    if (item.getOwner() == 1) {
                        sb.append("\u90d1\u5b87");
                    } else if (item.getOwner() == 2) {
                        sb.append("\u6770\u514b");
                    } else if (item.getOwner() == 3) {
                        sb.append("\u60e0\u5b50");
                    }
                    sb.append(item.getLevel());
                    sb.append("\u7ea7\u4f7f\u7528");
                } else {
                    sb.append(" ").append(item.getLevel());
                    sb.append("\u7ea7\u4f7f\u7528");
                }
                TextRenderer.drawWrapped(graphics, sb.toString(), 47, 225, 145, 0, 0, 8, 8);
            }
        } else {
            Item item;
            if (this.npcCharacter.getEquipment().size() != 0 && (item = this.npcCharacter.getItem(scrollX)) != null) {
                graphics.setClip(47, 180, 145, 61);
                int gemCount = item.getGemCount();
                int hp = item.getHp();
                int mp = item.getMp();
                int atk = item.getAttack();
                int def = item.getDefense();
                int agi = item.getAgility();
                int cri = item.getCritical();
                int dod = item.getDodge();
                int k = 0;
                while (k < gemCount) {
                    Item sub = (Item)item.getGems().elementAt(k);
                    hp += sub.getHp();
                    mp += sub.getMp();
                    atk += sub.getAttack();
                    def += sub.getDefense();
                    agi += sub.getAgility();
                    cri += sub.getCritical();
                    dod += sub.getDodge();
                    ++k;
                }
                StringBuffer sb = new StringBuffer(item.getDescription());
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
                if (item.getOwner() != 0) {
                    sb.append(" \u9650");
                    if (item.getOwner() == 1) {
                        sb.append("\u90d1\u5b87");
                    } else if (item.getOwner() == 2) {
                        sb.append("\u6770\u514b");
                    } else if (item.getOwner() == 3) {
                        sb.append("\u60e0\u5b50");
                    }
                    sb.append(item.getLevel());
                    sb.append("\u7ea7\u4f7f\u7528");
                } else {
                    sb.append(" ").append(item.getLevel());
                    sb.append("\u7ea7\u4f7f\u7528");
                }
                TextRenderer.drawWrapped(graphics, sb.toString(), 47, 225, 145, 0, 0, 8, 8);
            }
        }
        // This is drawn after the list and detail panel so the confirmation box sits on top of
        // them. Anchor 17 is TOP | HCENTER. The second line goes one line height plus 2 pixels
        // below the first.
        if (this.inMenu) {
            int[] box = drawMenuFrame(graphics, this.panelImage, 6, 2);
            graphics.drawString(((Item)this.shopList.elementAt(scrollY)).getName(), GameConfig.screenWidth >> 1, box[1] + 7, 17);
            graphics.drawString("\u786e\u5b9a\u88c5\u5907\uff1f", GameConfig.screenWidth >> 1, box[1] + 7 + TextRenderer.lineHeight() + 2, 17);
        }
        // The clip is reset so later drawing in the same frame is not limited to the last cell
        // clipped above.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    private void drawSkillPage(Graphics graphics, Image image, int x, int y) {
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
        if (stage == 1) {
            graphics.setClip(36, rowY + 6, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 68, rowY - 59, 20);
            graphics.setClip(90, rowY + 6, 13, 13);
            graphics.drawImage(this.arrowImage, 118 - 88, rowY - 59, 20);
        } else if (stage == 2) {
            if (upperLayerVisible) {
                graphics.setClip(36, rowY + 6, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 68, rowY - 72, 20);
                graphics.setClip(63, rowY + 6, 13, 13);
                graphics.drawImage(this.arrowImage, 61 - 58, rowY - 72, 20);
                graphics.setClip(90, rowY + 6, 13, 13);
                graphics.drawImage(this.arrowImage, 16, rowY - 72, 20);
            } else {
                graphics.setClip(36, rowY + 6, 13, 13);
                graphics.drawImage(this.arrowImage, 58 - 68, rowY - 85, 20);
                graphics.setClip(63, rowY + 6, 13, 13);
                graphics.drawImage(this.arrowImage, 61 - 58, rowY - 85, 20);
                graphics.setClip(90, rowY + 6, 13, 13);
                graphics.drawImage(this.arrowImage, 16, rowY - 85, 20);
            }
        } else if (stage == 3) {
            graphics.setClip(36, rowY + 6, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 68, rowY - 72, 20);
            graphics.setClip(63, rowY + 6, 13, 13);
            graphics.drawImage(this.arrowImage, 61 - 58, rowY - 72, 20);
            graphics.setClip(90, rowY + 6, 13, 13);
            graphics.drawImage(this.arrowImage, 16, rowY - 72, 20);
        }
        int listY = 58;
        int cell = 0;
        while (cell < 5) {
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
            ++cell;
        }
        int nameY = 60;
        int optionIndex = 0;
        // Names start 2 pixels below each 23-pixel list cell (cells at 58, names at 60). More than
        // five options draw past the fifth cell.
        int size = this.npcCharacter.skills.size();
        while (optionIndex < size) {
            Option option = (Option)this.npcCharacter.skills.elementAt(optionIndex);
            graphics.setClip(114, nameY, 100, 21);
            graphics.drawString(option.getName(), 114, nameY, 20);
            nameY += 23;
            ++optionIndex;
        }
        if (stage == 1) {
            graphics.setClip(33, 60, 76, 81);
            graphics.drawImage(this.fontImage, 33 - 14, 60, 20);
        } else if (stage == 2) {
            if (upperLayerVisible) {
                graphics.setClip(33, 60, 76, 81);
                graphics.drawImage(this.fontImage, 33 - 12, 60 - 240, 20);
            } else {
                graphics.setClip(33, 60, 76, 81);
                graphics.drawImage(this.fontImage, 33 - 10, 60 - 128, 20);
            }
        } else if (stage == 3) {
            graphics.setClip(33, 60, 76, 81);
            graphics.drawImage(this.fontImage, 33 - 12, 60 - 240, 20);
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
        if (!this.mapDirty && this.npcCharacter.skills.size() != 0) {
            Option option = (Option)this.npcCharacter.skills.elementAt(scrollX);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrapped(graphics, option.getDescription(), 47, 225, 145, 0, 0, 8, 5);
        }
        // This restores the full-screen clip for any drawing that follows.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    /**
     * Draws the quest-hint popup at fixed screen positions. The x and y arguments are reassigned
     * before use, so the caller's values have no effect.
     */
    private void drawQuestHint(Graphics graphics, Image image, int x, int y) {
        int boxX = 0;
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
        boxX = 45;
        // The body box is 18+7*16+18 = 148 wide (x 45..193) and 18+3*16+18 = 84 tall (y 159..243).
        // Its top, middle and bottom rows come from sheet rows 64, 80 and 90.
        y = 159;
        graphics.setClip(boxX, y, 18, 18);
        graphics.drawImage(image, boxX - 32, y - 64, 20);
        boxX += 18;
        for (int i = 0; i < 7; i++) {
            graphics.setClip(boxX, y, 16, 18);
            graphics.drawImage(image, boxX - 35, y - 64, 20);
            boxX += 16;
        }
        graphics.setClip(boxX, y, 18, 18);
        graphics.drawImage(image, boxX - 35, y - 64, 20);
        y += 18;
        for (int i = 0; i < 3; i++) {
            boxX = 45;
            graphics.setClip(boxX, y, 18, 16);
            graphics.drawImage(image, boxX - 32, y - 80, 20);
            boxX += 18;
            for (int j = 0; j < 7; j++) {
                graphics.setClip(boxX, y, 16, 16);
                graphics.drawImage(image, boxX - 35, y - 80, 20);
                boxX += 16;
            }
            graphics.setClip(boxX, y, 18, 16);
            graphics.drawImage(image, boxX - 35, y - 80, 20);
            y += 16;
        }
        boxX = 45;
        graphics.setClip(boxX, y, 18, 18);
        graphics.drawImage(image, boxX - 32, y - 90, 20);
        boxX += 18;
        for (int i = 0; i < 7; i++) {
            graphics.setClip(boxX, y, 16, 18);
            graphics.drawImage(image, boxX - 35, y - 90, 20);
            boxX += 16;
        }
        graphics.setClip(boxX, y, 18, 18);
        graphics.drawImage(image, boxX - 35, y - 90, 20);
        // Clip the wrapped text to the box interior so long titles cannot spill past its border.
        graphics.setClip(47, 165, 145, 76);
        TextRenderer.drawWrapped(graphics, mapName, 47, 225, 145, 0, 0, 8, 5);
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    /* panel */
    private void drawSystemMenu(Graphics graphics, Image image, int x, int y) {
        int x1 = 0;
        int y1 = 70;
        String[] menuLabels = new String[]{"\u7269\u54c1\u5408\u6210", 
            "\u5e2e\u52a9", "\u4fdd\u5b58\u6e38\u620f", 
            "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e", 
            "\u9000\u51fa\u6e38\u620f"};
        // When active2 is set, only the six-entry top menu is drawn. Otherwise currentTab picks
        // which sub-panel to draw.
        if (mapDirty) {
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
                graphics.drawString(menuLabels[i], GameConfig.screenWidth >> 1, y1 + 5, 1 | 16);
                y1 += 28;
            }
        } else if (stage == 1) {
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
            graphics.drawImage(arrowImage, x1 + 70 - 138, titleY + 5, 20);
            // hintShown selects the scrolling item list. When it is clear, the recipe detail for
            // recipeRequirements is shown instead.
            if (inBattle) {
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
                // selections 0..2 show entries 0..4, 3..7 show selected-2..selected+2, and 8 or
                // more show 5..9. elementAt throws if itemList holds fewer entries than the window
                // reaches.
                if (scrollX <= 2) {
                    from = loadingX;
                    to = loadingX + 5;
                } else if (scrollX > 2 && scrollX < loadingY - loadingX + 1 - 2) {
                    from = scrollX - 2 + loadingX;
                    to = scrollX + 3 + loadingX;
                } else if (scrollX >= loadingY - loadingX + 1 - 2) {
                    from = loadingY - 4;
                    to = loadingY + 1;
                }
                int textX = x1 + 38;
                int textY = y1 - 2;
                for (int index = from; index < to; index++) {
                    Item listed = (Item) items.elementAt(index);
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
                if ((item = (Item) items.elementAt(scrollX + (loadingX))) != null) {
                    graphics.setClip(x1 + 11, y1 + 110, 145, 61);
                    int gemCount = item.getGemCount();
                    int hp = item.getHp();
                    int mp = item.getMp();
                    int attack = item.getAttack();
                    int defense = item.getDefense();
                    int agility = item.getAgility();
                    int critRate = item.getCritical();
                    int dodgeRate = item.getDodge();
                    // Add the bonuses of the socketed gems
                    for (int i = 0; i < gemCount; i++) {
                        Item gem = (Item) item.getGems().elementAt(i);
                        hp += gem.getHp();
                        mp += gem.getMp();
                        attack += gem.getAttack();
                        defense += gem.getDefense();
                        agility += gem.getAgility();
                        critRate += gem.getCritical();
                        dodgeRate += gem.getDodge();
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
                        buffer.append(" ").append(item.getLevel());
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
                Item product = (Item) items.elementAt(shopItems[0][0]);
                graphics.setColor(0);
                graphics.drawString(product.getName(), textX, textY, 20);
                textY += 28;
                for (int row = 1; row < shopItems.length; row++) {
                    int nameX = x1 - 2;
                    Item material = (Item) items.elementAt(shopItems[row][0]);
                    graphics.setColor(0);
                    graphics.drawString(material.getName(), nameX, textY, 20);
                    // Counts start in a fixed column six glyph-widths right of the name's start,
                    // so every row lines up whatever the name length.
                    int countX = nameX + TextRenderer.textWidth("\u662f") * 6;
                    int owned = 0;
                    // For equipment, the first bag entry in eventQueue with a matching id gives
                    // the owned count. Later duplicates are ignored.
                    if (material.getType() == Item.TYPE_EQUIPMENT) {
                        for (int i = 0; i < messages.size(); i++) {
                            Item stored;
                            if ((stored = (Item) messages.elementAt(i)).getId() == material.getId()) {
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
                            if ((equipped = hero.getItem(material.getSlot())) == null && !upperLayerVisible) {
                                equipped = ally1.getItem(material.getSlot());
                            }
                            if (equipped == null && !lowerLayerVisible) {
                                equipped = ally2.getItem(material.getSlot());
                            }
                            if (equipped != null && equipped.getId() == material.getId()) {
                                owned = equipped.getCount();
                            }
                        }
                    } else if (material.getType() == Item.TYPE_MISC) {
                        for (int i = 0; i < questList.size(); i++) {
                            Item stored;
                            if ((stored = (Item) questList.elementAt(i)).getId() == material.getId()) {
                                owned = stored.getCount();
                                break;
                            }
                        }
                    }
                    // The owned count turns red when it is below the requirement and yellow
                    // otherwise. The required count is always yellow.
                    if (owned >= shopItems[row][1]) {
                        graphics.setColor(250, 251, 88);
                    } else {
                        graphics.setColor(206, 24, 0);
                    }
                    graphics.drawString(String.valueOf(owned), countX, textY, 20);
                    // The 3-pixel gaps on each side keep "/" from touching the numbers.
                    int slashX = countX + TextRenderer.textWidth(String.valueOf(owned)) + 3;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("/", slashX, textY, 20);
                    int neededX = slashX + TextRenderer.textWidth("/") + 3;
                    graphics.setColor(250, 251, 88);
                    graphics.drawString(String.valueOf(shopItems[row][1]), neededX, textY, 20);
                    textY += 25;
                }
                // The confirm dialog's frame is drawn through the panel's own graphics. Index 0
                // and 1 of its returned array are used as the frame origin for the label and icons.
                if (inMenu) {
                    int[] framePos;
                    int labelY = (framePos = drawFrame(graphics, panelImage, (GameConfig.screenWidth >> 1) - 40, 132, 3, 2))[1] + 6;
                    graphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    graphics.drawString("\u786e\u5b9a\u5408\u6210", GameConfig.screenWidth >> 1, labelY, 1 | 16);
                    int iconX = framePos[0] + 15;
                    int iconY = framePos[1] + 39;
                    graphics.setClip(iconX, iconY, 11, 11);
                    // Both icons use sheet column 73. The second one, 40 pixels further right,
                    // shows the sheet region 11 pixels lower.
                    graphics.drawImage(arrowImage, iconX - 73, iconY, 20);
                    iconX += 40;
                    graphics.setClip(iconX, iconY, 11, 11);
                    graphics.drawImage(arrowImage, iconX - 73, iconY - 11, 20);
                }
            }
            graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        } else if (stage == 2) {
            drawControlsHelp(graphics, image, 36, 70);
        } else if (stage == 3) {
            drawSaveLoadPanel(graphics, image, 36, 70);
        } else if (stage == 4) {
            drawSoundDialog(graphics, image, 36, 70);
        } else if (stage == 5) {
            drawAboutScreen(graphics, image, 36, 70);
        }
        // The full-screen clip is restored so drawing that follows this panel is not cut to the
        // last piece's clip.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    private void drawShopPanel(Graphics g, Image icons, int panelX, int panelY)
    {
        int startX = 96;
        int startY = 100 - 75;
        //绘制头部边框
        g.setClip(startX, startY, 16, 21);
        // Tiles are cut from a sprite sheet by clipping to one tile and drawing the whole sheet
        // shifted left and up. Here startX is 96, so the sheet is drawn at x = -16 and its column
        // at x = 112 shows inside the clip.
        g.drawImage(icons, startX - 16 * 7, startY - 22, Graphics.LEFT | Graphics.TOP);
        startX += 16;
        // Runs exactly once, so the header border is left cap, one middle tile, right cap, 48 px
        // wide in all.
        for (int i = 0; i <= 0; i++)
        {
            g.setClip(startX, startY, 16, 21);
            g.drawImage(icons, startX - 16 * 8, startY - 22, Graphics.LEFT | Graphics.TOP);
            startX += 16;
        }
        g.setClip(startX, startY, 16, 21);
        g.drawImage(icons, startX - 16 * 9, startY - 22, Graphics.LEFT | Graphics.TOP);

        //绘制商店标题
        g.setClip(106, 30, 27, 13);

        // The title graphic depends on goodsKind: 2, 3 or 4. Any other value leaves the title area
        // blank.
        if (shopPage == 2) {
            g.drawImage(arrowImage, -4, -44, Graphics.LEFT | Graphics.TOP);
        } else if (shopPage == 3) {
            g.drawImage(arrowImage, -4, -57, Graphics.LEFT | Graphics.TOP);
        } else if (shopPage == 4) {
            g.drawImage(arrowImage, -32, 30, Graphics.LEFT | Graphics.TOP);
        }
        //绘制右侧信息框
        int startX2 = 56;
        int startY2 = 50;

        // The right info box is an 8 px left cap, four 16 px middles and a 6 px right cap, ending
        // at x = 134 where the next clip starts.
        g.setClip(56, 50, 8, 16);
        g.drawImage(icons, -54, -24, Graphics.LEFT | Graphics.TOP);
        startX2 += 8;
        for (int i = 0; i < 4; i++)
        {
            g.setClip((startX2), 50, 16, 16);
            g.drawImage(icons, (startX2) - 117, -24, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(128, 50, 6, 16);
        g.drawImage(icons, -4, -24, Graphics.LEFT | Graphics.TOP);
        g.setClip(67, 52, 23, 11);
        g.drawImage(arrowImage, -20, 15, Graphics.LEFT | Graphics.TOP);
        g.setClip(91, 52, 23, 11);
        g.drawImage(arrowImage, 68, -36, Graphics.LEFT | Graphics.TOP);

        startX2 += 18;
        g.setClip(146, 50, 8, 16);
        g.drawImage(icons, 36, -24, Graphics.LEFT | Graphics.TOP);
        startX2 += 8;
        for (int i = 0; i < 2; i++)
        {
            g.setClip((startX2), 50, 16, 16);
            g.drawImage(icons, (startX2) - 117, -24, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(186, 50, 6, 16);
        g.drawImage(icons, 54, -24, Graphics.LEFT | Graphics.TOP);

        g.setClip(157, 52, 23, 11);
        g.drawImage(arrowImage, 134, -25, Graphics.LEFT | Graphics.TOP);
        //绘制左侧信息框
        startY2 = 50 + 20;
        // Each row first moves up 3 and then down 23, a net step of 20 px. The first row starts at
        // y = 67, which matches the list text starting at lineY 69, 2 px lower, and stepping 20
        // per item.
        for (int j = 0; j < 5; j++)
        {

            startX2 = 46;
            startY2 -= 3;
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 112, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
            for (int i = 0; i < 4; i++)
            {
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(icons, startX2 - 16 * 8, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 16 * 9, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 20;
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 16 * 7, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
            for (int i = 0; i <= 0; i++)
            {
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(icons, startX2 - 16 * 8, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 16 * 9, startY2 - 22, Graphics.LEFT | Graphics.TOP);

            startY2 += 23;
        }


        int lineY = 69;
        // An empty list draws no rows. The detail box below is also skipped for the same reason.
        if (shopList.size() != 0)
        {
            //最多显示5项，选中项尽量居中
            int beginIndex, endIndex;
            // At most five rows are shown, with the selection kept in the middle where possible.
            // With 10 items and selectedIndex 6 the rows are 4..8. With selectedIndex 8 or 9 they
            // are pinned to 5..9.
            if (shopList.size() < 5)
            {
                beginIndex = 0;
                endIndex = shopList.size();
            }
            else if (scrollX <= 2)
            {
                beginIndex = 0;
                endIndex = 5;
            }
            else if (scrollX > 2 && scrollX < shopList.size() - 2)
            {
                beginIndex = scrollX - 2;
                endIndex = scrollX + 3;
            }
            else if (scrollX >= shopList.size() - 2)
            {
                beginIndex = shopList.size() - 5;
                endIndex = shopList.size();
            }
            else
            {
                beginIndex = 0;
                endIndex = 0;
            }

            for (int i = beginIndex; i < endIndex; i++)
            {
                Item item = (Item) shopList.elementAt(i);
                g.setColor(0x0);
                // The clip is reset before text, because the last setClip still restricts drawing
                // to a single border tile.
                g.setClip(0, 0, GameConfig.screenWidth, 320);
                g.drawString(item.getName(), 48, lineY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, GameConfig.screenWidth, 320);
                g.drawString(String.valueOf(item.getCount()), 45 + 114, lineY, Graphics.LEFT | Graphics.TOP);
                lineY += 20;
            }
        }
        //绘制状态框
        startX2 = 45;
        startY2 = 170;
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 32, startY2 - 64, Graphics.LEFT | Graphics.TOP);
        startX2 += 18;
        for (int i = 0; i < 7; i++)
        {
            g.setClip(startX2, startY2, 16, 18);
            g.drawImage(icons, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);

        startY2 += 18;
        for (int j = 0; j < 2; j++)
        {
            startX2 = 45;
            g.setClip(startX2, startY2, 18, 16);
            g.drawImage(icons, startX2 - 32, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
            startX2 += 18;
            for (int i = 0; i < 7; i++)
            {
                g.setClip(startX2, startY2, 16, 16);
                g.drawImage(icons, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 18, 16);
            g.drawImage(icons, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
            startY2 += 16;
        }
        startX2 = 45;
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 32, startY2 - 90, Graphics.LEFT | Graphics.TOP);

        startX2 += 18;
        for (int i = 0; i < 7; i++)
        {
            g.setClip(startX2, startY2, 16, 18);
            g.drawImage(icons, startX2 - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);

        //绘制物品详命框
        if (shopList.size() != 0)
        {
            // selectedIndex must be below equipList.size(), or elementAt throws.
            Item item = (Item) shopList.elementAt(scrollX);
            g.setClip(47, 180, 145, 51);

            if (shopPage == 2 || shopPage == 3)
            {
                // goodItemSize 1 shows only the title. 2 adds summed bonuses and the level limit.
                // Other values draw no detail.
                if (shopType == 1)
                {
                    TextRenderer.drawWrapped(g,
                            item.getDescription(),
                        47, 180 + 35, 145, 0, 0, 8, 5);
                }
                else if (shopType == 2)
                {
                    // Shown bonuses are the item's own values plus those of every sub-item. Only
                    // non-zero totals are appended.
                    int gemCount = item.getGemCount();
                    int itemhpBonus = item.getHp();
                    int itemmpBonus = item.getMp();
                    int itematkBonus = item.getAttack();
                    int itemdefBonus = item.getDefense();
                    int itemagiBonus = item.getAgility();
                    int itemcritBonus = item.getCritical();
                    int itemdodgeBonus = item.getDodge();
                    for (int i = 0; i < gemCount; i++)
                    {
                        Item gem = (Item) item.getGems().elementAt(i);
                        itemhpBonus += gem.getHp();
                        itemmpBonus += gem.getMp();
                        itematkBonus += gem.getAttack();
                        itemdefBonus += gem.getDefense();
                        itemagiBonus += gem.getAgility();
                        itemcritBonus += gem.getCritical();
                        itemdodgeBonus += gem.getDodge();
                    }
                    StringBuffer detail = new StringBuffer(item.getDescription());
                    if (itemhpBonus != 0) detail.append(" HP+").append(itemhpBonus);
                    if (itemmpBonus != 0) detail.append(" MP+").append(itemmpBonus);
                    if (itematkBonus != 0) detail.append(" 攻击+").append(itematkBonus);
                    if (itemdefBonus != 0) detail.append(" 防御+").append(itemdefBonus);
                    if (itemagiBonus != 0) detail.append(" 敏捷+").append(itemagiBonus);
                    if (itemcritBonus != 0) detail.append(" 暴击+").append(itemcritBonus).append("%");
                    if (itemdodgeBonus != 0) detail.append(" 闪避+").append(itemdodgeBonus).append("%");

                    // A limitType of 1 to 3 appends that character's name before the level. Any
                    // other non-zero value appends no name, but still appends the level.
                    if (item.getOwner() != 0)
                    {
                        detail.append(" 限");
                        if (item.getOwner() == 1)
                        {
                            detail.append("郑宇");
                        }
                        else if (item.getOwner() == 2)
                        {
                            detail.append("杰克");
                        }
                        else if (item.getOwner() == 3)
                        {
                            detail.append("惠子");
                        }
                        detail.append(item.getLevel());
                        detail.append("级使用");
                    }
                    else
                    {
                        detail.append(" ").append(item.getLevel());
                        detail.append("级使用");
                    }
                    TextRenderer.drawWrapped(g,
                            detail.toString(),
                        47, 180 + 35, 145, 0, 0, 8, 8);
                }
            }
        }

        // Pixel widths of the digit glyphs 0..9 in valueIcons.
        int[] digitWidths
            = new int[]
        {
            7, 6, 7, 8, 8, 8, 8, 8, 8, 8
        };//各数字图块宽度
        //各数字图块起始位置
        int[] digitOffsets = new int[digitWidths.length];
        // digitOffsets[i] is the running sum of the earlier widths, giving each glyph's x in the
        // strip: 0, 7, 13, 20, 28, 36, 44, 52, 60, 68. digitOffsets[0] relies on Java's default 0.
        digitOffsets[1] = digitOffsets[0] + digitWidths[0];
        digitOffsets[2] = digitOffsets[1] + digitWidths[1];
        digitOffsets[3] = digitOffsets[2] + digitWidths[2];
        digitOffsets[4] = digitOffsets[3] + digitWidths[3];
        digitOffsets[5] = digitOffsets[4] + digitWidths[4];
        digitOffsets[6] = digitOffsets[5] + digitWidths[5];
        digitOffsets[7] = digitOffsets[6] + digitWidths[6];
        digitOffsets[8] = digitOffsets[7] + digitWidths[7];
        digitOffsets[9] = digitOffsets[8] + digitWidths[8];
        startX2 = 96;
        // startY2 here is 170 + 18 + 2×16 = 220 from the status box, so the gold box sits at y =
        // 241.
        startY2 += 21;
        //绘制黄金框
        g.setClip(startX2, startY2, 8, 16);
        g.drawImage(icons, startX2 - 110, startY2 - 64 - 10, Graphics.LEFT | Graphics.TOP);
        startX2 += 8;
        for (int i = 0; i < 5; i++)
        {
            g.setClip(startX2, startY2, 16, 16);
            g.drawImage(icons, startX2 - 117, startY2 - 64 - 10, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 6, 16);
        g.drawImage(icons, startX2 - 132, startY2 - 64 - 10, Graphics.LEFT | Graphics.TOP);

        if (shopPage == 2 || shopPage == 3)
        {
            g.setClip(107, startY2 + 2, 23, 11);
            g.drawImage(arrowImage, 107, startY2 - 64, Graphics.LEFT | Graphics.TOP);
            g.setClip(137, startY2 + 4, 53, 8);
            // Shops (kinds 2 and 3) show buyCount. Kind 4 shows bufferIndex at a wider offset,
            // because its label graphic is 35 px rather than 23.
            drawDigitString(g, frameImage, enemyIndex, 137, startY2 + 4, digitWidths, 8, digitOffsets, 0, 1);
        }
        else if (shopPage == 4)
        {
            g.setClip(107, startY2 + 2, 35, 11);
            g.drawImage(arrowImage, 61, startY2 + 2 - 16 * 2 - 7, Graphics.LEFT | Graphics.TOP);
            g.setClip(149, startY2 + 4, 53, 8);
            drawDigitString(g, frameImage, itemCount, 149, startY2 + 4, digitWidths, 8, digitOffsets, 0, 1);
        }

        // The confirmation overlay is drawn only while input is inactive and no MessageBox is up,
        // so it never stacks under a dialog.
        if (!mapDirty && currentEquip == null)
        {
            int[] frame = drawMenuFrame(g, panelImage, 6, 2);
            int y = frame[1];
            int sum = 0;
            for (int i = 0; i < shopList.size(); i++)
            {
                Item item = (Item) shopList.elementAt(i);
                if (shopPage == 2)
                {
                    // The total covers every listed item by its quantity, not just the selection.
                    sum += item.getCount() * item.getPrice();
                }
                else if (shopPage == 3)
                {
                    // Selling pays half price, rounded down by the shift. Price 15 with quantity 3
                    // gives 7 × 3 = 21.
                    sum += item.getCount() * (item.getPrice() >> 1);
                }
                else if (shopPage == 4)
                {
                    sum += item.getCount() * item.getPrice();
                }
            }
            StringBuffer total = new StringBuffer("共计：");
            if (shopPage == 2 || shopPage == 3)
            {
                total.append(sum).append(" ").append("两");
            }
            else if (shopPage == 4)
            {
                total.append(sum).append(" ").append("魂之精");
            }
            g.drawString(total.toString(), GameConfig.screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
            if (shopPage == 2)
            {
                g.drawString("确定购买？", GameConfig.screenWidth >> 1, y + 2 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
            else if (shopPage == 3)
            {
                g.drawString("确定卖出？", GameConfig.screenWidth >> 1, y + 2 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
            else if (shopPage == 4)
            {
                g.drawString("确定兑换？", GameConfig.screenWidth >> 1, y + 2 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
            // Two 11 px button icons sit 30 px either side of the screen centre, cut from
            // different rows of bankIcons.
            g.setClip((GameConfig.screenWidth >> 1) - 30 - 11, 140, 11, 11);
            g.drawImage(arrowImage, (GameConfig.screenWidth >> 1) - 30 - 11 - 73, 140, Graphics.LEFT | Graphics.TOP);
            g.setClip((GameConfig.screenWidth >> 1) + 30, 140, 11, 11);
            g.drawImage(arrowImage, (GameConfig.screenWidth >> 1) + 30 - 73, 129, Graphics.LEFT | Graphics.TOP);
        }
        // The full-screen clip is restored so callers drawing after this method are not confined
        // to the last tile.
        g.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    /**
     * All positions are offsets from the panelX and panelY arguments, so the caller
     * chooses where the panel lands.
     */
    private void drawSaveLoadPanel(Graphics g, Image image, int panelX, int panelY)
    {
        int startY2 = panelY - 15;
        int startX2 = panelX + 60;
        g.setClip(startX2, startY2, 16, 21);
        g.drawImage(image, startX2 - 112, startY2 - 22, Graphics.LEFT | Graphics.TOP);
        startX2 += 16;
        for (int i = 0; i <= 0; i++)
        {
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(image, startX2 - 128, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 16, 21);
        g.drawImage(image, startX2 - 144, startY2 - 22, Graphics.LEFT | Graphics.TOP);
        g.setClip(panelX + 70, startY2 + 5, 27, 13);
        g.drawImage(arrowImage, panelX + 70 - 46, startY2 + 5 - 13, Graphics.LEFT | Graphics.TOP);
        //绘制记录详细面板
        startY2 = panelY + 10;
        // Two stacked record panels, one per save slot. j == 0 is slot one, j == 1 is slot two.
        for (int j = 0; j < 2; j++)
        {
            startX2 = panelX + 9;
            g.setClip(startX2, startY2, 18, 18);
            g.drawImage(image, startX2 - 32, startY2 - 64, Graphics.LEFT | Graphics.TOP);
            startX2 += 18;
            for (int i = 0; i < 7; i++)
            {
                g.setClip(startX2, startY2, 16, 18);
                g.drawImage(image, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 18, 18);
            g.drawImage(image, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);

            startY2 += 18;
            for (int i = 0; i < 3; i++)
            {
                startX2 = panelX + 9;
                g.setClip(startX2, startY2, 18, 16);
                g.drawImage(image, startX2 - 32, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                startX2 += 18;
                for (int k = 0; k < 7; k++)
                {
                    g.setClip(startX2, startY2, 16, 16);
                    g.drawImage(image, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                    startX2 += 16;
                }
                g.setClip(startX2, startY2, 18, 16);
                g.drawImage(image, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                startY2 += 16;
            }

            int startX = panelX + 9;
            g.setClip(startX, startY2, 18, 18);
            // Remembers the bottom edge's y so the slot text can be placed 32 px above it, inside
            // the panel.
            int bottomEdgeY = startY2;
            g.drawImage(image, startX - 32, startY2 - 90, Graphics.LEFT | Graphics.TOP);
            startX += 18;
            for (int k = 0; k < 7; k++)
            {
                g.setClip(startX, startY2, 16, 18);
                g.drawImage(image, startX - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);
                startX += 16;
            }
            g.setClip(startX, startY2, 18, 18);
            g.drawImage(image, startX - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);
            String[] header = null;
            // The record stores are rescanned only after recordSaved is set. The flag is cleared
            // below, so later frames reuse the cached recordNames and hasRecord flags. Because the
            // scan runs inside the slot loop, it still happens at most once per call.
            if (loadingVisible)
            {
                // MIDP returns null when this MIDlet owns no record stores, which is treated as
                // both slots empty.
                String[] saved = RecordStore.listRecordStores();
                if (saved != null)
                {
                    for (int k = 0; k < saved.length; k++)
                    {
                        // Store names are GameConfig.recordPrefix plus a slot suffix. Saving must
                        // use the same names for slots to be found.
                        if (saved[k].equals(new StringBuffer(GameConfig.recordPrefix).append("jilu1").toString()))
                        {
                            tipShown = true;
                        }
                        if (saved[k].equals(new StringBuffer(GameConfig.recordPrefix).append("jilu2").toString()))
                        {
                            tipDone = true;
                        }
                    }
                }
                else
                {
                    tipShown = false;
                    tipDone = false;
                }
                if (tipShown)
                {
                    // The first two header strings fill two display lines. recordNames needs at
                    // least four entries, 0–1 for slot one and 2–3 for slot two.
                    header = readSaveHeader(new StringBuffer(GameConfig.recordPrefix).append("jilu1").toString());
                    tipLines[0] = header[0];
                    tipLines[1] = header[1];
                }
                if (tipDone)
                {
                    header = readSaveHeader(new StringBuffer(GameConfig.recordPrefix).append("jilu2").toString());
                    tipLines[2] = header[0];
                    tipLines[3] = header[1];
                }
                loadingVisible = false;
            }
            g.setClip(0, 0, GameConfig.screenWidth, 320);
            if (j == 0)
            {
                if (tipShown)
                {//第一条记录存在
                    g.drawString(tipLines[0], GameConfig.screenWidth >> 1, bottomEdgeY - 32, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(tipLines[1], GameConfig.screenWidth >> 1, bottomEdgeY - 32 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    // A slot without a store shows a single empty-record line instead of two
                    // header lines.
                    g.drawString("空记录", GameConfig.screenWidth >> 1, bottomEdgeY - 32, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else if (j == 1)
            {
                if (tipDone)
                {
                    g.drawString(tipLines[2], GameConfig.screenWidth >> 1, bottomEdgeY - 32, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(tipLines[3], GameConfig.screenWidth >> 1, bottomEdgeY - 32 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    g.drawString("空记录", GameConfig.screenWidth >> 1, bottomEdgeY - 32, Graphics.TOP | Graphics.HCENTER);
                }
            }
            startY2 += 18;
        }
        // While animating, a 3×2 frame holds two stacked buttons 27 px apart, each with its own
        // label cut from bankIcons.
        if (inShop)
        {
            int[] frame = drawFrame(g, panelImage, (GameConfig.screenWidth >> 1) - 40, 132, 3, 2);
            int x = frame[0], y = frame[1] + 6;
            for (int j = 0; j < 2; j++)
            {
                startX2 = x + 16;
                startY2 = y;
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(image, startX2 - 112, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
                for (int i = 0; i <= 0; i++)
                {
                    g.setClip(startX2, startY2, 16, 21);
                    g.drawImage(image, startX2 - 128, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                    startX2 += 16;
                }
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(image, startX2 - 144, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                y += 27;
            }
            startX2 = x + 28;
            startY2 = frame[1] + 12;
            g.setClip(startX2, startY2, 23, 11);
            g.drawImage(arrowImage, startX2 - 112, startY2 - 13, Graphics.LEFT | Graphics.TOP);
            startY2 += 32 - 5;
            g.setClip(startX2, startY2, 23, 11);
            g.drawImage(arrowImage, startX2 - 112, startY2 - 22 - 2, Graphics.LEFT | Graphics.TOP);
        }
        // The save/load prompt appears only when neither isIn nor animating is set. detailIndex 0
        // means save, and any other value means load.
        if (!inBattle && !inShop)
        {
            int[] frame = drawFrame(bufferGraphics, panelImage, (GameConfig.screenWidth >> 1) - 40, 132, 3, 2);
            int x = frame[0], y = frame[1] + 6;

            g.setClip(0, 0, GameConfig.screenWidth, 320);
            if (scrollY == 0)
            {
                g.drawString("保存记录", GameConfig.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.drawString("读取记录", GameConfig.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }

            // The two 11 px button icons are 40 px apart and 39 px below the frame top, taken from
            // adjacent 11 px rows of bankIcons.
            startX2 = x + 15;
            startY2 = frame[1] + 39;
            g.setClip(startX2, startY2, 11, 11);
            g.drawImage(arrowImage, startX2 - 73, startY2, Graphics.LEFT | Graphics.TOP);
            startX2 += 40;
            g.setClip(startX2, startY2, 11, 11);
            g.drawImage(arrowImage, startX2 - 73, startY2 - 11, Graphics.LEFT | Graphics.TOP);
        }
    }
/**
 * Game canvas that runs the craft, save/load and sound menus and draws their boxes. Most menu
 * indices and mode flags are static, so they are shared by all instances.
 */

    private void updateCraftMenu() {
      if (this.inBattle) {
        if (isKeyPressed(1)) {
          TextRenderer.scrollOffset = 0;
          // The cursor sprite moves only near either end of the list. In between only
          // selectedIndex changes, so the list scrolls under a still cursor. With 10 entries
          // (lastIndex - firstIndex + 1), going up from 5 to 4 leaves the cursor still, while
          // going from 8 to 7 moves it 20 px.
          if (scrollX <= 2) {
            scrollX--;
            pointerSprite.move(0, -20);
            // Undo the move at the top so the index and the cursor stay in step.
            if (scrollX < 0) {
              scrollX = 0;
              pointerSprite.move(0, 20);
            }
          } else if ((scrollX > 2) && (scrollX < loadingY - loadingX + 1 - 2)) {
            scrollX--;
          } else if (scrollX >= loadingY - loadingX + 1 - 2) {
            scrollX--;
            pointerSprite.move(0, -20);
          }
        }
        if (isKeyPressed(2)) {
          TextRenderer.scrollOffset = 0;
          // Down mirrors up but uses count - 3 as the threshold. With 10 entries, going from 7 to
          // 8 moves the cursor and going from 4 to 5 does not.
          if (scrollX < 2) {
            scrollX++;
            pointerSprite.move(0, 20);
          } else if ((scrollX >= 2) && (scrollX < loadingY - loadingX + 1 - 3)) {
            scrollX++;
          } else if (scrollX >= loadingY - loadingX + 1 - 3) {
            scrollX++;
            pointerSprite.move(0, 20);
            // Past the last entry the index is clamped to count - 1 and the 20 px move is undone.
            if (scrollX > loadingY - loadingX + 1 - 1) {
              scrollX = (loadingY - loadingX + 1 - 1);
              pointerSprite.move(0, -20);
            }
          }
        }
        if (isKeyPressed(20480)) {
          this.inBattle = false;
          this.inShop = true;

          this.pointerSprite.setVisible(false);

          // Entry 0 is the product, the others are ingredient index/count pairs
          String[] recipeParts = TextRenderer.split(categoryNames[scrollX], 124);
          // Parsed only on this confirm. The check and craft states below index into it, and back
          // from the list sets it to null.
          shopItems = new int[recipeParts.length][2];

          for (int i = 0; i < recipeParts.length; i++) {
            shopItems[i] = TextRenderer.toIntArray(TextRenderer.split(recipeParts[i], 44));
          }
        }

        if (isKeyPressed(8192)) {
          this.mapDirty = true;
          this.inBattle = false;
          this.pointerSprite.setAction(17);
          this.pointerSprite.setPosition(65, 67);
          scrollX = 0;
          shopItems = null;
          return;
        }

      } else if (this.inShop) {
        if (this.currentEquip == null) {
          if (isKeyPressed(20480)) {
            // missing becomes 1 at the first ingredient whose available count is below the required
            // count. Later ingredients are not checked.
            int missing = 0;
            for (int j = 1; j < shopItems.length; j++) {
              Item item = (Item) items.elementAt(shopItems[j][0]);
              int availableCount = 0;

              // Bag items are looked up first in eventQueue by id. A missing or zero-count entry
              // falls back to hero, then ally unless skipUnits, then allyRole unless skipAllies,
              // and only the first holder found is counted.
              if (item.getType() == Item.TYPE_EQUIPMENT) {
                int k;
                for (k = 0; k < messages.size(); k++) {
                  Item owned = (Item) messages.elementAt(k);
                  if (owned.getId() == item.getId()) {
                    availableCount = owned.getCount();
                    break;
                  }
                }

                if (availableCount == 0) {
                  Item equipped = this.hero.getItem(item.getSlot());
                  if ((equipped == null) && (!upperLayerVisible)) {
                    equipped = ally1.getItem(item.getSlot());
                  }
                  if ((equipped == null) && (!lowerLayerVisible)) {
                    equipped = ally2.getItem(item.getSlot());
                  }
                  // The key lookup must also match on id, otherwise the count stays 0.
                  if ((equipped != null) && (equipped.getId() == item.getId())) {
                    availableCount = equipped.getCount();
                  }
                }
              } else if (item.getType() == Item.TYPE_MISC) {
                for (int k = 0; k < this.questList.size(); k++) {
                  Item owned = (Item) this.questList.elementAt(k);
                  if (owned.getId() == item.getId()) {
                    availableCount = owned.getCount();
                    break;
                  }
                }

              }

              if (availableCount < shopItems[j][1]) {
                missing = 1;
                break;
              }
            }

            if (missing != 0) {
              this.currentEquip = new MessageBox(false, "材料不足!");
            } else {
              this.inShop = false;
              this.inMenu = true;
              this.markerSprite.setAction(13);
              this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 37, 165);
            }
          }

          if (isKeyPressed(8192)) {
            this.inBattle = true;
            this.inShop = false;
            this.pointerSprite.setVisible(true);
            return;
          }
        } else if (isKeyPressed(20480)) {
          this.currentEquip = null;
          return;
        }
      } else if (this.currentEquip == null) {
        // Left and right wrap detailIndex between 0 and 1, moving the cursor 40 px per step and 80
        // px back on a wrap.
        if (isKeyPressed(4)) {
          scrollY -= 1;
          this.markerSprite.move(-40, 0);
          if (scrollY < 0) {
            scrollY = 1;
            this.markerSprite.move(80, 0);
          }
        }

        if (isKeyPressed(8)) {
          scrollY += 1;
          this.markerSprite.move(40, 0);
          if (scrollY > 1) {
            scrollY = 0;
            this.markerSprite.move(-80, 0);
          }
        }

        if (isKeyPressed(20480)) {
          // detailIndex 0 crafts. Any other value only closes the yes/no row below.
          if (scrollY == 0) {
            for (int j = 1; j < shopItems.length; j++) {
              Item item = (Item) items.elementAt(shopItems[j][0]);
              int k = 0;

              Item owned = null;
              int l;
              if (item.getType() == Item.TYPE_EQUIPMENT) {
                // For a queue entry, k is count - required. Above 0 it is passed to reduceCount,
                // otherwise the entry is removed. k is then set to 1 to mark the ingredient as
                // taken from the queue.
                for (l = 0; l < messages.size(); l++) {
                  owned = (Item) messages.elementAt(l);
                  if (owned.getId() == item.getId()) {
                    k = owned.getCount();
                    k -= shopItems[j][1];
                    if (k > 0)
                      owned.setCount(k);
                    else {
                      messages.removeElementAt(l);
                    }
                    k = 1;
                    break;
                  }
                }

                // Not in the queue: removeItem is called on the first of hero, ally (unless
                // skipUnits) or allyRole (unless skipAllies) that holds the key, without using the
                // required count.
                if (k == 0) {
                  owned = this.hero.getItem(item.getSlot());
                  if (owned != null) {
                    this.hero.removeItem(owned);
                  }
                  if ((owned == null) && (!upperLayerVisible)) {
                    owned = ally1.getItem(item.getSlot());
                    if (owned != null) {
                      ally1.removeItem(owned);
                    }
                  }
                  if ((owned == null) && (!lowerLayerVisible)) {
                    owned = ally2.getItem(item.getSlot());
                    if (owned != null) {
                      ally2.removeItem(owned);
                    }
                  }
                }
              } else if (item.getType() == Item.TYPE_MISC) {
                for (l = 0; l < this.questList.size(); l++) {
                  owned = (Item) this.questList.elementAt(l);
                  if (owned.getId() == item.getId()) {
                    k = owned.getCount();
                    k -= shopItems[j][1];
                    if (k > 0) {
                      owned.setCount(k);
                      break;
                    }
                    this.questList.removeElementAt(l);
                    break;
                  }

                }

              }

            }

            // Entry 0 of recipeRequirements names the product. A clone of that itemList entry is
            // added, not the entry itself.
            Item item = (Item) items.elementAt(shopItems[0][0]);
            addItem(Item.copy(item));
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("获得");
            stringbuffer.append(item.getName());
            this.currentEquip = new MessageBox(true, stringbuffer.toString());
          }

          // Both answers return to the check state, where the next confirm closes the result
          // dialog.
          this.inShop = true;
          this.inMenu = false;
          this.markerSprite.setVisible(false);
          scrollY = 0;
        }
        if (isKeyPressed(8192)) {
          this.inShop = true;
          this.inMenu = false;
          this.markerSprite.setVisible(false);
          scrollY = 0;
          return;
        }
      } else if (isKeyPressed(20480)) {
        this.currentEquip = null;
        return;
      }
    }

    private void updateSaveMenu() {
        if (this.inBattle) {
            // The two slots are 84 px apart, and a wrap moves the cursor the full 168 px back.
            if (isKeyPressed(1)) {
                scrollX -= 1;
                this.pointerSprite.move(0, -84);

                if (scrollX < 0) {
                    scrollX = 1;
                    this.pointerSprite.move(0, 168);
                }
            }
            if (isKeyPressed(2)) {
                scrollX += 1;
                this.pointerSprite.move(0, 84);
                if (scrollX > 1) {
                    scrollX = 0;
                    this.pointerSprite.move(0, -168);
                }
            }
            if (isKeyPressed(20480)) {
                // Store names are savePrefix plus "jilu1" or "jilu2". The same names are built
                // again for the save and load steps below.
                StringBuffer stringbuffer = new StringBuffer(GameConfig.recordPrefix);
                String storeName;
                if (scrollX == 0) {
                    storeName = stringbuffer.append("jilu1").toString();
                } else {
                    storeName = stringbuffer.append("jilu2").toString();
                }
                eventRunning = recordStoreExists(storeName);
                // When dirty, confirm on an empty slot does nothing and the cursor starts on
                // detailIndex 1 at y 163. Otherwise the cursor starts at y 136 and detailIndex
                // keeps its value.
                if (eventReady) {
                    if (eventRunning) {
                        this.inBattle = false;
                        this.inShop = true;
                        this.pointerSprite.setAction(this.pointerSprite.getAction() + 1);

                        this.markerSprite.setAction(4);
                        this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                        scrollY = 1;
                    }
                } else {
                    this.inBattle = false;
                    this.inShop = true;
                    this.pointerSprite.setAction(this.pointerSprite.getAction() + 1);

                    this.markerSprite.setAction(4);
                    this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                }
            }
            if (isKeyPressed(8192)) {
                this.mapDirty = true;
                this.pointerSprite.setAction(17);
                this.pointerSprite.setPosition(65, 123);
                scrollX = 0;
                return;
            }
        } else if (this.inShop) {
            // Up and down between the two choices, 27 px apart, are offered only when not dirty
            // and the slot exists.
            if ((!eventReady) && (eventRunning)) {
                if (isKeyPressed(1)) {
                    scrollY -= 1;
                    this.markerSprite.move(0, -27);
                    if (scrollY < 0) {
                        scrollY = 1;
                        this.markerSprite.move(0, 54);
                    }
                }

                if (isKeyPressed(2)) {
                    scrollY += 1;
                    this.markerSprite.move(0, 27);
                    if (scrollY > 1) {
                        scrollY = 0;
                        this.markerSprite.move(0, -54);
                    }
                }
            }
            // Confirm opens the yes/no row, whose answer is held in enhanceIndex.
            if (isKeyPressed(20480)) {
                this.inShop = false;
                this.markerSprite.setAction(13);
                this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 37, 165);
            }
            if (isKeyPressed(8192)) {
                this.inBattle = true;
                this.inShop = false;
                this.pointerSprite.setAction(this.pointerSprite.getAction() - 1);

                this.markerSprite.setVisible(false);
                scrollY = 0;
                return;
            }
        } else {
            StringBuffer stringbuffer;

            String storeName;
            if (isKeyPressed(20480)) {
                // detailIndex 0 writes the slot and 1 loads it. enhanceIndex 0 means yes, while 1
                // returns to the choice step with the same cursor placement that back uses.
                if (scrollY == 0) {
                    if (scrollStep == 0) {
                        stringbuffer = new StringBuffer(GameConfig.recordPrefix);
                        if (scrollX == 0)
                            storeName = stringbuffer.append("jilu1").toString();
                        else {
                            storeName = stringbuffer.append("jilu2").toString();
                        }

                        // openRecordStore with true creates the store if it is missing. An
                        // existing store has its records 1 and 2 overwritten, and a new one gets
                        // them added.
                        if ((eventRunning = recordStoreExists(storeName))) {
                            try {

                                 RecordStore recstore= RecordStore.openRecordStore(storeName, true);
                                byte[] header = buildSaveHeader();
                                byte[] data = buildSaveData();
                                recstore.setRecord(1, header, 0, header.length);
                                recstore.setRecord(2, data, 0, data.length);

                                recstore.closeRecordStore();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            try {
                                 RecordStore recstore= RecordStore.openRecordStore(storeName, true);
                                byte[] header = buildSaveHeader();
                                byte[] data = buildSaveData();
                                // Record IDs in a new store start at 1, so adding the header first
                                // gives it ID 1 and the data ID 2. The overwrite branch above
                                // relies on that order, so swapping these two calls would swap
                                // what it overwrites.
                                recstore.addRecord(header, 0, header.length);
                                recstore.addRecord(data, 0, data.length);

                                 recstore.closeRecordStore();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Set even when the write threw, since both catch blocks only print the
                        // trace.
                        loadingVisible = true;
                        this.inBattle = true;
                        this.inShop = false;
                        this.pointerSprite.setAction(this.pointerSprite.getAction() - 1);

                        this.markerSprite.setVisible(false);
                        scrollY = 0;
                        scrollStep = 0;
                    }else if (scrollStep == 1) {
                        this.inShop = true;
                        this.markerSprite.setAction(4);
                        if (eventReady) {
                            this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                            scrollY = 1;
                        } else {
                            this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                            scrollY = 0;
                        }
                        scrollStep = 0;
                    }

                }
                if (scrollY == 1) {
                    if (scrollStep == 0) {
                        stringbuffer = new StringBuffer(GameConfig.recordPrefix);
                        if (scrollX == 0)
                            storeName = stringbuffer.append("jilu1").toString();
                        else {
                            storeName = stringbuffer.append("jilu2").toString();
                        }

                        // Loading resets every menu index and hides both cursors. phase and busy3
                        // are set only after loadGame returns.
                        loadGame(storeName);
                        dialogActive = true;
                        subMode = 4;

                        this.showHud = true;

                        menuOpen = false;
                        this.mapDirty = true;

                        this.inBattle = false;
                        this.inShop = false;

                        this.pointerSprite.setVisible(false);

                        this.markerSprite.setVisible(false);
                        stage = 1;
                        scrollX = 0;
                        scrollY = 0;
                        scrollStep = 0;
                    } else if (scrollStep == 1) {
                        this.inShop = true;
                        this.markerSprite.setAction(4);
                        if (eventReady) {
                            this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                            scrollY = 1;
                        } else {
                            this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                            scrollY = 0;
                        }
                        scrollStep = 0;
                    }

                }

            }

            // enhanceIndex wraps between 0 and 1 in 40 px steps, like detailIndex in the craft
            // menu.
            if (isKeyPressed(4)) {
                scrollStep -= 1;
                this.markerSprite.move(-40, 0);
                if (scrollStep < 0) {
                    scrollStep = 1;
                    this.markerSprite.move(80, 0);
                }
            }
            if (isKeyPressed(8)) {
                scrollStep += 1;
                this.markerSprite.move(40, 0);
                if (scrollStep > 1) {
                    scrollStep = 0;
                    this.markerSprite.move(-80, 0);
                }
            }

            // Back returns to the choice step. When dirty only loading is offered, so detailIndex
            // is forced to 1.
            if (isKeyPressed(8192)) {
                this.inShop = true;
                this.markerSprite.setAction(4);
                if (eventReady) {
                    this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                    scrollY = 1;
                } else {
                    this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                    scrollY = 0;
                }
                scrollStep = 0;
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
        g.drawImage(arrowImage, posX + 70 - 85, y + 5 - 13, 20);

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
        g.drawImage(arrowImage, posX + 31 - 73, y, 20);
        g.setClip(posX + 123, y, 15 - 3 - 1, 13 - 2);
        g.drawImage(arrowImage, posX + 123 - 73, y - 11, 20);
    }

    /**
     * Left and right toggle selectedIndex between 0 (on) and 1 (off), placing the cursor at x 47
     * or 139. Confirm applies the choice at once and stays on this screen, and only back leaves
     * it.
     */
    private void updateSoundOption() {
        if (isKeyPressed(4)) {
            scrollX -= 1;
            if (scrollX < 0)
                scrollX = 1;
            if (scrollX == 0)
                this.pointerSprite.setPosition(32 + 15, 164);
            else {
                this.pointerSprite.setPosition(32 + 15 + 92, 164);
            }
        }
        if (isKeyPressed(8)) {
            scrollX += 1;
            if (scrollX > 1) {
                scrollX = 0;
            }
            if (scrollX == 0)
                this.pointerSprite.setPosition(32 + 15, 164);
            else {
                this.pointerSprite.setPosition(32 + 15 + 92, 164);
            }

        }

        if (isKeyPressed(20480)) {
            if (scrollX == 0) {
                GameConfig.soundEnabled = true;
                SoundManager.play(0, 0, -1, 0);
            } else {
                GameConfig.soundEnabled = false;

                // If stopping the music fails, the trace is printed and soundEnabled stays false.
                try {
                  SoundManager.stop(0);
                } catch (Exception e) {
                  e.printStackTrace();
                }
            }

        }

        if (isKeyPressed(8192)) {
            this.mapDirty = true;
            this.pointerSprite.setAction(17);
            this.pointerSprite.setPosition(65, 151);
            scrollX = 0;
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
        g.drawImage(arrowImage, posX + 70 - 46, y + 5, 20);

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
// Game canvas. Implements the short control guide, drawing helpers, directional movement,
// camera scrolling, and walkability checks.

   /**
    * Draws a three-piece title and a label taken from arrowImage. It then draws a 9-column panel,
    * 18+7*16+18 = 148 pixels wide and 18+8*16+18 = 164 high, and the wrapped control guide.
    */
   private void drawControlsHelp(Graphics graphics, Image image, int x, int y) {
      int titleX = x + 60;
      int titleY = y - 15;
      graphics.setClip(titleX, titleY, 16, 21);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(image, titleX - 112, titleY - 22, 20);
      titleX += 16;

      // Runs exactly once and draws the middle title piece.
      for(int col = 0; col <= 0; ++col) {
         graphics.setClip(titleX, titleY, 16, 21);
         graphics.drawImage(image, titleX - 128, titleY - 22, 20);
         titleX += 16;
      }

      graphics.setClip(titleX, titleY, 16, 21);
      graphics.drawImage(image, titleX - 144, titleY - 22, 20);
      graphics.setClip(x + 70, titleY + 5, 26, 13);
      graphics.drawImage(this.arrowImage, x + 70 - 112, titleY + 5, 20);
      int cellX = x + 9;
      int cellY = y + 10;
      graphics.setClip(cellX, cellY, 18, 18);
      graphics.drawImage(image, cellX - 32, cellY - 64, 20);
      cellX += 18;

      for(int col = 0; col < 7; ++col) {
         graphics.setClip(cellX, cellY, 16, 18);
         graphics.drawImage(image, cellX - 35, cellY - 64, 20);
         cellX += 16;
      }

      graphics.setClip(cellX, cellY, 18, 18);
      graphics.drawImage(image, cellX - 35, cellY - 64, 20);
      cellY += 18;

      for(int row = 0; row < 8; ++row) {
         int rowX = x + 9;
         graphics.setClip(rowX, cellY, 18, 16);
         graphics.drawImage(image, rowX - 32, cellY - 80, 20);
         rowX += 18;

         for(int n = 0; n < 7; ++n) {
            graphics.setClip(rowX, cellY, 16, 16);
            graphics.drawImage(image, rowX - 35, cellY - 80, 20);
            rowX += 16;
         }

         graphics.setClip(rowX, cellY, 18, 16);
         graphics.drawImage(image, rowX - 35, cellY - 80, 20);
         cellY += 16;
      }

      int bottomX = x + 9;
      graphics.setClip(bottomX, cellY, 18, 18);
      graphics.drawImage(image, bottomX - 32, cellY - 90, 20);
      bottomX += 18;

      for(int col = 0; col < 7; ++col) {
         graphics.setClip(bottomX, cellY, 16, 18);
         graphics.drawImage(image, bottomX - 35, cellY - 90, 20);
         bottomX += 16;
      }

      graphics.setClip(bottomX, cellY, 18, 18);
      graphics.drawImage(image, bottomX - 35, cellY - 90, 20);
      // The guide text is clipped to the inside of the panel.
      graphics.setClip(x + 11, y + 20, 145, 150);
      graphics.setColor(0);
      TextRenderer.drawWrapped(graphics, "控制菜单指令或角色移动、方向键（上下左右）或数字键（2468）,确定/对话/开启宝箱、方向键（中）或数字键（5）键,左软件：确定,右软件：返回,#键：避怪,*键：小地图", x + 11, 225, 145, 0, 0, 13, 11);
   }

   /**
    * Same cell layout as drawMenuFrame: 6 cells (96 pixels) wide and rows+2 cells tall, placed at
    * the given corner, which is returned. Afterwards the clip is reset to the full width and 320
    * pixels of height.
    */
   private static int[] drawFrame(Graphics graphics, Image image, int startX, int startY, int width, int rows) {
      int[] coords = new int[]{startX, startY};
      int x = startX;
      int y = startY;
      graphics.setClip(startX, startY, 16, 16);
      graphics.drawImage(image, startX - 102, startY - 94, 20);
      x += 16;

      for(int col = 0; col < 3; ++col) {
         graphics.setClip(x, startY, 16, 16);
         graphics.drawImage(image, x - 104, startY - 94, 20);
         x += 16;
      }

      graphics.setClip(x, startY, 16, 16);
      graphics.drawImage(image, x - 106, startY - 94, 20);
      y += 16;

      for(int row = 0; row < rows; ++row) {
         int ix = startX;
         graphics.setClip(startX, y, 16, 16);
         graphics.drawImage(image, startX - 102, y - 96, 20);
         ix += 16;

         for(int col = 0; col < 3; ++col) {
            graphics.setClip(ix, y, 16, 16);
            graphics.drawImage(image, ix - 104, y - 96, 20);
            ix += 16;
         }

         graphics.setClip(ix, y, 16, 16);
         graphics.drawImage(image, ix - 106, y - 96, 20);
         y += 16;
      }

      int bottomX = startX;
      graphics.setClip(startX, y, 16, 16);
      graphics.drawImage(image, startX - 102, y - 98, 20);
      bottomX += 16;

      for(int col = 0; col < 3; ++col) {
         graphics.setClip(bottomX, y, 16, 16);
         graphics.drawImage(image, bottomX - 104, y - 98, 20);
         bottomX += 16;
      }

      graphics.setClip(bottomX, y, 16, 16);
      graphics.drawImage(image, bottomX - 106, y - 98, 20);
      graphics.setClip(0, 0, GameConfig.screenWidth, 320);
      return coords;
   }

   /**
    * Draws an 8x4-cell frame (128x64 pixels) centred horizontally at y 96. On a 240-pixel screen
    * it starts at x 56. Returns its top-left corner. Each cell shows the source image at x 102,
    * 104 or 106 (left, middle, right) and y 94, 96 or 98 (top, middle, bottom), so all middle
    * cells repeat one piece.
    */
   private static int[] drawMenuFrame(Graphics graphics, Image image, int dummyX, int width) {
      int startX = (GameConfig.screenWidth >> 1) - 16 - 48;
      int[] coords = new int[]{startX, 96};
      int x = startX;
      int y = 96;
      graphics.setClip(startX, 96, 16, 16);
      graphics.drawImage(image, startX - 102, 2, 20);
      x += 16;

      for(int col = 0; col < 6; ++col) {
         graphics.setClip(x, 96, 16, 16);
         graphics.drawImage(image, x - 104, 2, 20);
         x += 16;
      }

      graphics.setClip(x, 96, 16, 16);
      graphics.drawImage(image, x - 106, 2, 20);
      y += 16;

      for(int row = 0; row < 2; ++row) {
         int ix = startX;
         graphics.setClip(startX, y, 16, 16);
         graphics.drawImage(image, startX - 102, y - 96, 20);
         ix += 16;

         for(int col = 0; col < 6; ++col) {
            graphics.setClip(ix, y, 16, 16);
            graphics.drawImage(image, ix - 104, y - 96, 20);
            ix += 16;
         }

         graphics.setClip(ix, y, 16, 16);
         graphics.drawImage(image, ix - 106, y - 96, 20);
         y += 16;
      }

      int bottomX = startX;
      graphics.setClip(startX, y, 16, 16);
      graphics.drawImage(image, startX - 102, y - 98, 20);
      bottomX += 16;

      for(int col = 0; col < 6; ++col) {
         graphics.setClip(bottomX, y, 16, 16);
         graphics.drawImage(image, bottomX - 104, y - 98, 20);
         bottomX += 16;
      }

      graphics.setClip(bottomX, y, 16, 16);
      graphics.drawImage(image, bottomX - 106, y - 98, 20);
      graphics.setClip(0, 0, GameConfig.screenWidth, 320);
      return coords;
   }

   // ===== Movement handlers =====
   // Directions: 1 up, 2 down, 3 left, 4 right. When blocked, the player slides sideways
   // if a nearby offset is free.
   private void moveUp() {
      // If the way up is blocked, the player sidesteps one step left whenever moving up would be
      // free from 16, 12, 8 or 4 pixels to the left. This lets the player slide around corners.
      // The right-hand check below also runs, and it sees battleTurn after any left step.
      if (this.storyStep != 1) {
         this.storyStep = 1;
         this.setWalkAnimation(1, this.battleWon);
      }

      if (this.canMove(1, this.battleTurn, this.battleRound)) {
         this.stepUp();
         return;
      }

      if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn - 16, this.battleRound)) {
         this.stepLeft();
      } else if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn - 16 + 4, this.battleRound)) {
         this.stepLeft();
      } else if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn - 16 + 8, this.battleRound)) {
         this.stepLeft();
      } else if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn - 16 + 12, this.battleRound)) {
         this.stepLeft();
      }

      if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn + 16, this.battleRound)) {
         this.stepRight();
      } else if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn + 16 - 4, this.battleRound)) {
         this.stepRight();
      } else if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn + 16 - 8, this.battleRound)) {
         this.stepRight();
      } else if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(1, this.battleTurn + 16 - 12, this.battleRound)) {
         this.stepRight();
      }
   }

   /**
    * Same sidestep rules as moveUp, applied to moving down.
    */
   private void moveDown() {
      if (this.storyStep != 2) {
         this.storyStep = 2;
         this.setWalkAnimation(2, this.battleWon);
      }

      if (this.canMove(2, this.battleTurn, this.battleRound)) {
         this.stepDown();
         return;
      }

      if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn - 16, this.battleRound)) {
         this.stepLeft();
      } else if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn - 16 + 4, this.battleRound)) {
         this.stepLeft();
      } else if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn - 16 + 8, this.battleRound)) {
         this.stepLeft();
      } else if (this.canMove(3, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn - 16 + 12, this.battleRound)) {
         this.stepLeft();
      }

      if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn + 16, this.battleRound)) {
         this.stepRight();
      } else if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn + 16 - 4, this.battleRound)) {
         this.stepRight();
      } else if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn + 16 - 8, this.battleRound)) {
         this.stepRight();
      } else if (this.canMove(4, this.battleTurn, this.battleRound) && this.canMove(2, this.battleTurn + 16 - 12, this.battleRound)) {
         this.stepRight();
      }
   }

   /**
    * Same sidestep rules, turned sideways: a blocked move left tries stepping up, then down.
    */
   private void moveLeft() {
      if (this.storyStep != 3) {
         this.storyStep = 3;
         this.setWalkAnimation(3, this.battleWon);
      }

      if (this.canMove(3, this.battleTurn, this.battleRound)) {
         this.stepLeft();
         return;
      }

      if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound - 16)) {
         this.stepUp();
      } else if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound - 16 + 4)) {
         this.stepUp();
      } else if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound - 16 + 8)) {
         this.stepUp();
      } else if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound - 16 + 12)) {
         this.stepUp();
      }

      if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound + 16)) {
         this.stepDown();
      } else if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound + 16 - 4)) {
         this.stepDown();
      } else if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound + 16 - 8)) {
         this.stepDown();
      } else if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(3, this.battleTurn, this.battleRound + 16 - 12)) {
         this.stepDown();
      }
   }

   /**
    * Same sidestep rules as moveLeft, applied to moving right.
    */
   private void moveRight() {
      if (this.storyStep != 4) {
         this.storyStep = 4;
         this.setWalkAnimation(4, this.battleWon);
      }

      if (this.canMove(4, this.battleTurn, this.battleRound)) {
         this.stepRight();
         return;
      }

      if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound - 16)) {
         this.stepUp();
      } else if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound - 16 + 4)) {
         this.stepUp();
      } else if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound - 16 + 8)) {
         this.stepUp();
      } else if (this.canMove(1, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound - 16 + 12)) {
         this.stepUp();
      }

      if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound + 16)) {
         this.stepDown();
      } else if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound + 16 - 4)) {
         this.stepDown();
      } else if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound + 16 - 8)) {
         this.stepDown();
      } else if (this.canMove(2, this.battleTurn, this.battleRound) && this.canMove(4, this.battleTurn, this.battleRound + 16 - 12)) {
         this.stepDown();
      }
   }

   // ===== Collision helpers =====
   private void checkObjectCollisions() {
      // The player box is 16x16 and sits above the feet. The object box is 16x16, centred on
      // column 1 and starting 4 pixels below column 2.
      for(int i = 0; i < this.menuTop; ++i) {
         boolean isCollision;
         if (isCollision = rectsOverlap(this.battleTurn - 8, this.battleRound - 16, 16, 16, this.eventData[i][1] - 8, this.eventData[i][2] + 4, 16, 16)) {
            int objectId = this.eventData[i][3];

            // An id listed in flagBuffer cancels the transition. mapLoaded is raised only when
            // the countdown reads 40: on first contact, and then once every 41 checks while the
            // overlap lasts. This is because the countdown runs from 40 down to 0 and wraps from
            // -1 back to 40.
            for(int j = 0; j < this.flagBuffer.length; ++j) {
               if (objectId == this.flagBuffer[j]) {
                  isCollision = false;
                  if (!menuOpen && this.mapId == 40) {
                     this.mapLoaded = true;
                  }

                  --this.mapId;
                  if (this.mapId < 0) {
                     this.mapId = 40;
                  }
               }
            }

            // A hit queues a map change: state 4 is requested, using the destination stored with
            // the object. Ids above 50 switch back to the normal walking set before the new facing
            // is applied, so that facing's animation comes from that set.
            if (isCollision) {
               playerMaxHp = objectId;
               if (objectId > 50) {
                  firstRun = true;
               }

               this.playerX = this.eventData[i][4];
               this.playerY = this.eventData[i][5];
               this.targetX = this.eventData[i][6];
               this.applyTargetFacing();
               dialogActive = true;
               subMode = 4;
            }
         }
      }

   }

   /**
    * Resets the current direction to its non-alternate animation. It then turns targetX from
    * a direction (1-4) into an animation index and makes that direction the new facing. A
    * targetX outside 1-4 leaves both fields unchanged.
    */
   private void applyTargetFacing() {
      if (this.storyStep == 1) {
         this.setWalkAnimation(1, false);
      } else if (this.storyStep == 2) {
         this.setWalkAnimation(2, false);
      } else if (this.storyStep == 3) {
         this.setWalkAnimation(3, false);
      } else if (this.storyStep == 4) {
         this.setWalkAnimation(4, false);
      }

      if (this.targetX == 1) {
         this.targetX = animationFor(1);
         this.storyStep = 1;
      } else if (this.targetX == 2) {
         this.targetX = animationFor(2);
         this.storyStep = 2;
      } else if (this.targetX == 3) {
         this.targetX = animationFor(3);
         this.storyStep = 3;
      } else if (this.targetX == 4) {
         this.targetX = animationFor(4);
         this.storyStep = 4;
      }

   }

   /**
    * Reports overlap when a corner of either box lies inside the other. Edges are inclusive, so
    * boxes that only touch also count. With both boxes 16x16, as passed here, any overlap puts a
    * corner inside the other box.
    */
   private static boolean rectsOverlap(int colX, int colY, int colWidth, int colHeight, int objX, int objY, int objWidth, int objHeight) {
      if (colX >= objX && colX <= objX + objWidth && colY >= objY && colY <= objY + objHeight) {
         return true;
      } else if (colX + colWidth >= objX && colX + colWidth <= objX + objWidth && colY >= objY && colY <= objY + objHeight) {
         return true;
      } else if (colX >= objX && colX <= objX + objWidth && colY + colHeight >= objY && colY + colHeight <= objY + objHeight) {
         return true;
      } else if (colX + colWidth >= objX && colX + colWidth <= objX + objWidth && colY + colHeight >= objY && colY + colHeight <= objY + objHeight) {
         return true;
      } else if (objX >= colX && objX <= colX + colWidth && objY >= colY && objY <= colY + colHeight) {
         return true;
      } else if (objX + objWidth >= colX && objX + objWidth <= colX + colWidth && objY >= colY && objY <= colY + colHeight) {
         return true;
      } else if (objX >= colX && objX <= colX + colWidth && objY + objHeight >= colY && objY + objHeight <= colY + colHeight) {
         return true;
      } else {
         return objX + objWidth >= colX && objX + objWidth <= colX + colWidth && objY + objHeight >= colY && objY + objHeight <= colY + colHeight;
      }
   }

   private void setFacing(int direction) {
      this.storyStep = direction;
   }

   /**
    * In the normal set, down is 0, left 1, right 2 and up 3, and pose adds 4. The alternate set
    * (12-15) ignores pose. An unknown direction leaves the animation unchanged.
    */
   private void setWalkAnimation(int direction, boolean pose) {
      if (firstRun) {
         switch(direction) {
         case 1:
            if (pose) {
               this.hero.setAction(7);
            } else {
               this.hero.setAction(3);
            }
            break;
         case 2:
            if (pose) {
               this.hero.setAction(4);
            } else {
               this.hero.setAction(0);
            }
            break;
         case 3:
            if (pose) {
               this.hero.setAction(5);
            } else {
               this.hero.setAction(1);
            }
            break;
         case 4:
            if (pose) {
               this.hero.setAction(6);
            } else {
               this.hero.setAction(2);
            }
         }

      } else {
         switch(direction) {
         case 1:
            this.hero.setAction(15);
            break;
         case 2:
            this.hero.setAction(12);
            break;
         case 3:
            this.hero.setAction(13);
            break;
         case 4:
            this.hero.setAction(14);
         }

      }
   }

   /**
    * Same mapping as setWalkAnimation without the pose; any other direction gives 0.
    */
   private static int animationFor(int direction) {
      int animType = 0;
      if (firstRun) {
         switch(direction) {
         case 1:
            animType = 3;
            break;
         case 2:
            animType = 0;
            break;
         case 3:
            animType = 1;
            break;
         case 4:
            animType = 2;
         }
      } else {
         switch(direction) {
         case 1:
            animType = 15;
            break;
         case 2:
            animType = 12;
            break;
         case 3:
            animType = 13;
            break;
         case 4:
            animType = 14;
         }
      }

      return animType;
   }

   // ===== Player movement =====
   // Moves the sprite near the map edges and scrolls the map (or the background image on
   // maps 33-35) while the player is in the middle area.
   private void stepLeft() {
      // There are three zones. Up to GameConfig.halfScreenWidth only the sprite moves, and its left edge (x-8)
      // stays at 0 or more. Beyond tileHeight up to tileWidth only the sprite moves. In between, the
      // view scrolls and battleTurn still changes, so battleTurn stays a map coordinate.
      if (this.battleTurn >= 0 && this.battleTurn <= GameConfig.halfScreenWidth) {
         if (this.battleTurn - 8 - moveSpeed >= 0) {
            this.hero.move(-moveSpeed, 0);
            this.battleTurn -= moveSpeed;
         }
      } else if (this.battleTurn <= this.tileWidth && this.battleTurn > this.tileHeight) {
         this.hero.move(-moveSpeed, 0);
         this.battleTurn -= moveSpeed;
      } else if (this.battleTurn > GameConfig.halfScreenWidth && this.battleTurn <= this.tileHeight) {
         // Maps 33 to 35 scroll one background image instead of mapView, redrawn at the negated
         // offset.
         if (playerHp != 33 && playerHp != 34 && playerHp != 35) {
            this.mapView.scroll(-moveSpeed, 0);
         } else {
            this.cameraX -= moveSpeed;
            this.bufferGraphics.drawImage(this.titleImage, -this.cameraX, -this.cameraY, 20);
         }

         this.battleTurn -= moveSpeed;
         this.hero.move(-moveSpeed, 0);
         this.hero.shiftScreen(-moveSpeed, 0);
      }

   }

   private void stepRight() {
      // The zone bounds differ from stepLeft here (< halfScreenWidth and >= tileHeight). A player standing
      // exactly on halfScreenWidth or tileHeight therefore scrolls when stepping into the middle zone and
      // moves the sprite when stepping out of it.
      if (this.battleTurn >= 0 && this.battleTurn < GameConfig.halfScreenWidth) {
         this.hero.move(moveSpeed, 0);
         this.battleTurn += moveSpeed;
      } else if (this.battleTurn <= this.tileWidth && this.battleTurn >= this.tileHeight) {
         // Stops two steps short of tileWidth. With tileWidth 320 and moveSpeed 4, a move needs battleTurn
         // below 312.
         if (this.battleTurn + moveSpeed < this.tileWidth - moveSpeed) {
            this.hero.move(moveSpeed, 0);
            this.battleTurn += moveSpeed;
         }
      } else if (this.battleTurn >= GameConfig.halfScreenWidth && this.battleTurn < this.tileHeight) {
         if (playerHp != 33 && playerHp != 34 && playerHp != 35) {
            this.mapView.scroll(moveSpeed, 0);
         } else {
            this.cameraX += moveSpeed;
            this.bufferGraphics.drawImage(this.titleImage, -this.cameraX, -this.cameraY, 20);
         }

         this.battleTurn += moveSpeed;
         this.hero.move(moveSpeed, 0);
         this.hero.shiftScreen(moveSpeed, 0);
      }

   }

   private void stepUp() {
      // 160 plays the role of GameConfig.halfScreenWidth vertically. The head (y-16) is kept at 0 or more.
      if (this.battleRound >= 0 && this.battleRound <= 160) {
         if (this.battleRound - 16 - moveSpeed >= 0) {
            this.hero.move(0, -moveSpeed);
            this.battleRound -= moveSpeed;
         }
      } else if (this.battleRound <= this.tileColumns && this.battleRound > this.tileRows) {
         this.hero.move(0, -moveSpeed);
         this.battleRound -= moveSpeed;
      } else if (this.battleRound > 160 && this.battleRound <= this.tileRows) {
         if (playerHp != 33 && playerHp != 34 && playerHp != 35) {
            this.mapView.scroll(0, -moveSpeed);
         } else {
            this.cameraY -= moveSpeed;
            this.bufferGraphics.drawImage(this.titleImage, -this.cameraX, -this.cameraY, 20);
         }

         this.battleRound -= moveSpeed;
         this.hero.move(0, -moveSpeed);
         this.hero.shiftScreen(0, -moveSpeed);
      }

   }

   private void stepDown() {
      if (this.battleRound >= 0 && this.battleRound < 160) {
         this.hero.move(0, moveSpeed);
         this.battleRound += moveSpeed;
      } else if (this.battleRound <= this.tileColumns && this.battleRound >= this.tileRows) {
         // The sprite keeps moving until battleRound reaches tileColumns.
         if (this.battleRound < this.tileColumns) {
            this.hero.move(0, moveSpeed);
            this.battleRound += moveSpeed;
         }
      } else if (this.battleRound >= 160 && this.battleRound < this.tileRows) {
         if (playerHp != 33 && playerHp != 34 && playerHp != 35) {
            this.mapView.scroll(0, moveSpeed);
         } else {
            this.cameraY += moveSpeed;
            this.bufferGraphics.drawImage(this.titleImage, -this.cameraX, -this.cameraY, 20);
         }

         this.battleRound += moveSpeed;
         this.hero.move(0, moveSpeed);
         this.hero.shiftScreen(0, moveSpeed);
      }

   }

   // ===== Walkability checks =====
   // Returns false only when the tiles the player would enter are blocked; positions not
   // aligned to the tile grid are always treated as passable.
   private boolean canMove(int dir, int x, int y) {
      // The sprite is 16 pixels wide and centred on x, with its feet at y, so it covers x-8..x+8
      // and y-16..y. A cell in eventFlags with a value of 0 or less is passable. Tiles are
      // tested only when an edge sits exactly on a tile border, and every other position counts as
      // free.
      if (dir == 3) {
         this.textX = x % 16;
         this.textY = x / 16;
         // For left and right, the side edge is on a border when x % 16 == 8. For example, x=40
         // tests column 1 going left and column 3 going right.
         if (this.textX == 8) {
            --this.textY;
            // When y % 16 == 0 the sprite fills one row, and both indices name that row (y=64
            // gives row 3 twice). Otherwise it straddles fadeColor and the row above it (y=68 gives
            // rows 4 and 3).
            this.textX = y % 16;
            this.fadeColor = y / 16;
            if (this.textX == 0) {
               this.fadeX = this.fadeColor - 1;
               --this.fadeColor;
            } else if (this.textX > 0) {
               this.fadeX = this.fadeColor - 1;
            }

            this.clampTileIndices();
            if (this.eventFlags[this.fadeColor][this.textY] <= 0 && this.eventFlags[this.fadeX][this.textY] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 4) {
         this.textX = x % 16;
         this.textY = x / 16;
         if (this.textX == 8) {
            ++this.textY;
            this.textX = y % 16;
            this.fadeColor = y / 16;
            if (this.textX == 0) {
               this.fadeX = this.fadeColor - 1;
               --this.fadeColor;
            } else if (this.textX > 0) {
               this.fadeX = this.fadeColor - 1;
            }

            this.clampTileIndices();
            if (this.eventFlags[this.fadeColor][this.textY] <= 0 && this.eventFlags[this.fadeX][this.textY] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 1) {
         // Up and down test the one or two columns under the sprite: x=36 covers columns 1 and 2,
         // x=40 only column 2, and x=44 columns 2 and 3.
         this.textX = x % 16;
         this.textY = x / 16;
         if (this.textX < 8) {
            this.fadeStep = this.textY - 1;
         } else if (this.textX == 8) {
            this.fadeStep = this.textY;
         } else {
            this.fadeStep = this.textY + 1;
         }

         this.textX = (y - 16) % 16;
         this.fadeColor = (y - 16) / 16;
         // The row above is tested only when the head is on a row border. For example, y=64 puts
         // the head at 48 and tests row 2.
         if (this.textX == 0) {
            --this.fadeColor;
            this.clampTileIndices();
            if (this.eventFlags[this.fadeColor][this.textY] <= 0 && this.eventFlags[this.fadeColor][this.fadeStep] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 2) {
         this.textX = x % 16;
         this.textY = x / 16;
         if (this.textX < 8) {
            this.fadeStep = this.textY - 1;
         } else if (this.textX == 8) {
            this.fadeStep = this.textY;
         } else {
            this.fadeStep = this.textY + 1;
         }

         this.textX = y % 16;
         this.fadeColor = y / 16;
         // The row below is tested only when the feet are on a row border. For example, y=64 tests
         // row 4.
         if (this.textX == 0) {
            this.clampTileIndices();
            if (this.eventFlags[this.fadeColor][this.textY] <= 0 && this.eventFlags[this.fadeColor][this.fadeStep] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Keeps the indices inside the map before canMove reads eventFlags. The bounds come from
    * saveData, so both arrays need the same dimensions. If either index of a pair is out of range,
    * both are set to the same edge index.
    */
   private void clampTileIndices() {
      if (this.textY < 0 || this.fadeStep < 0) {
         this.textY = 0;
         this.fadeStep = 0;
      }

      if (this.textY > this.saveData[0].length - 1 || this.fadeStep > this.saveData[0].length - 1) {
         this.textY = this.saveData[0].length - 1;
         this.fadeStep = this.saveData[0].length - 1;
      }

      if (this.fadeColor < 0 || this.fadeX < 0) {
         this.fadeColor = 0;
         this.fadeX = 0;
      }

      if (this.fadeColor > this.saveData.length - 1 || this.fadeX > this.saveData.length - 1) {
         this.fadeColor = this.saveData.length - 1;
         this.fadeX = this.saveData.length - 1;
      }

   }
	/**
	 * This runs once per frame as a state machine on encounterRate. The states are: 0 waiting, 1
	 * command menu, 2 enemy target, 3 skill menu, 11 skill target, 4 item menu, 12 item use, 5
	 * rage skill, 6 escape, 8 attack setup, 10 skill setup, 9 playing the action, and 7 choosing
	 * the next turn or showing the result. The cursor and portrait are painted last so they sit on
	 * top.
	 */
	private void updateBattle() {
		bufferGraphics.drawImage(titleImage, 0, 0, 20);
		drawMarkers(bufferGraphics);
		// Fills with whatever colour is currently set. The flag is raised by the rage skill and
		// cleared when the action completes.
		if (blinkOn) {
			bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
			bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
		}
		drawUnitsByDepth();
		bossSprite.draw(bufferGraphics);
		bossSprite.nextFrame();
		guardSprite.draw(bufferGraphics);
		guardSprite.nextFrame();
		trapSprite.draw(bufferGraphics);
		trapSprite.nextFrame();
		if (encounterRate == 0) {
			if (isKeyPressed(16384)) {
				encounterRate = 1;
				levelUpSprite.setVisible(true);
				levelUpSprite.setPosition(GameConfig.screenWidth - 124, 269);
			}
			drawBottomBar(bufferGraphics);
		} else if (encounterRate == 1) {
			//选择战斗指令
			if (currentEquip == null) {
				if (isKeyPressed(16384)) {
					if (walkSpeed == 1) {
						encounterRate = 2;
						markSelectedEnemy();
					} else if (walkSpeed == 2) {
						encounterRate = 3;
						pointerSprite.setAction(15);
						pointerSprite.setPosition(39, 52);
					} else if (walkSpeed == 3) {
						encounterRate = 4;
						pointerSprite.setAction(9);
						pointerSprite.setPosition(49, 37);
					} else if (walkSpeed == 4) {
						// A rage skill needs at least 10 rage.
						if (activeCharacter.getRage() < 10) {
							currentEquip = new MessageBox(false, "\u6012\u6c14\u503c\u4e0d\u8db3!");
						} else {
							encounterRate = 5;
							hideMarkers();
						}
					} else if (walkSpeed == 5) {
						encounterRate = 6;
					}
				} else if (!isKeyPressed(4) && !isKeyPressed(1)) {
					if (!isKeyPressed(8) && !isKeyPressed(2)) {
						if (isKeyPressed(8192)) {
							encounterRate = 0;
							walkSpeed = 1;
							levelUpSprite.setVisible(false);
						}
					} else {
						// The command bar has runSpeed entries spaced 26 px apart. The 130 px
						// wrap equals 5 × 26, so changing runSpeed or the spacing requires
						// changing 130 to match.
						walkSpeed++;
						levelUpSprite.move(26, 0);
						if (walkSpeed > runSpeed) {
							levelUpSprite.move(-130, 0);
							walkSpeed = 1;
						}
					}
				} else {
					walkSpeed--;
					levelUpSprite.move(-26, 0);
					if (walkSpeed <= 0) {
						levelUpSprite.move(130, 0);
						walkSpeed = runSpeed;
					}
				}
			} else {
				drawTextBox(bufferGraphics, windowImage, currentEquip.message);
				if (isKeyPressed(16384)) {
					currentEquip = null;
				}
			}
			drawTopHud(bufferGraphics);
			drawHud(bufferGraphics);
		} else if (encounterRate == 2) {
			//选择攻击的怪物
			if (isKeyPressed(16384)) {
				encounterRate = 8;
				selectedUnit = (Unit) actionQueue.elementAt(shakeX);
				hideMarkers();
			} else if (isKeyPressed(8192)) {
				encounterRate = 1;
				walkSpeed = 1;
				shakeX = 0;
				markActiveMember();
			} else if (!isKeyPressed(8) && !isKeyPressed(2)) {
				if (isKeyPressed(4) || isKeyPressed(1)) {
					shakeX--;
					if (shakeX < 0) {
						shakeX = actionQueue.size() - 1;
					}
					markSelectedEnemy();
				}
			} else {
				shakeX++;
				if (shakeX > actionQueue.size() - 1) {
					shakeX = 0;
				}
				markSelectedEnemy();
			}
		} else if (encounterRate == 3) {
			//技能菜单
			drawBackdrop(bufferGraphics, windowImage, 24, 12);
			drawMemberList(bufferGraphics, windowImage, 40, 12);
			drawHud(bufferGraphics);
			if (currentEquip == null) {
				if (isKeyPressed(16384)) {
					if (focusUnit.getSkills().size() != 0) {
						Option skill = (Option) focusUnit.getSkills().elementAt(shakeTime);
						flashTime = skill.getTargetType();
						animX = skill.getEffectType();
						if (focusUnit.mp >= skill.getMpCost()) {
							if (animX == 1) {
								if (flashTime != 1 && flashTime != 2) {
									if (flashTime == 3) {
										encounterRate = 10;
										hideMarkers();
									}
								} else {
									encounterRate = 11;
									markTargets();
								}
								pointerSprite.setVisible(false);
								// MP is spent when the skill is chosen, before the target is
								// confirmed in state 11.
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (animX == 2) {
								if (flashTime == 1) {
									encounterRate = 11;
									Character partyHero = (Character) effects.elementAt(0);
									shakeX = 0;
									markMember(partyHero);
								} else if (flashTime == 3) {
									encounterRate = 10;
									hideMarkers();
								}
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (animX == 3) {
								encounterRate = 10;
								hideMarkers();
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (animX == 4) {
								encounterRate = 10;
								hideMarkers();
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (animX == 5) {
								encounterRate = 10;
								hideMarkers();
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (animX == 6) {
								if (damageTexts != null && damageTexts.size() != 0) {
									encounterRate = 11;
									Character partyHero = (Character) damageTexts.elementAt(0);
									shakeX = 0;
									pointerSprite.setVisible(false);
									markMember(partyHero);
									focusUnit.mp = focusUnit.mp - skill.getMpCost();
								} else {
									pointerSprite.setVisible(false);
									currentEquip = new MessageBox(false, "\u961f\u4f0d\u4e2d\u65e0\u4eba\u6218\u4ea1!");
								}
							} else if (animX == 7) {
								encounterRate = 11;
								shakeX = effects.indexOf(activeCharacter);
								markMember(activeCharacter);
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							}
						} else {
							pointerSprite.setVisible(false);
							currentEquip = new MessageBox(false, "MP\u4e0d\u8db3!");
						}
					}
				} else if (isKeyPressed(8192)) {
					TextRenderer.scrollOffset = 0;
					encounterRate = 1;
					walkSpeed = 2;
					shakeTime = 0;
					pointerSprite.setVisible(false);
				}
				int skillCount;
				// The skill list wraps at both ends, with rows 28 px apart. For example, with 4
				// skills, moving up from the top jumps the cursor 112 px down to row 3. An empty
				// skill list ignores the key.
				if (isKeyPressed(1) && (skillCount = focusUnit.getSkills().size()) != 0) {
					TextRenderer.scrollOffset = 0;
					shakeTime--;
					pointerSprite.move(0, -28);
					if (shakeTime < 0) {
						shakeTime = skillCount - 1;
						pointerSprite.move(0, skillCount * 28);
					}
				}
				int skillTotal;
				if (isKeyPressed(2) && (skillTotal = focusUnit.getSkills().size()) != 0) {
					TextRenderer.scrollOffset = 0;
					shakeTime++;
					pointerSprite.move(0, 28);
					if (shakeTime > skillTotal - 1) {
						shakeTime = 0;
						pointerSprite.move(0, -skillTotal * 28);
					}
				}
			} else {
				drawTextBox(bufferGraphics, windowImage, currentEquip.message);
				if (isKeyPressed(16384)) {
					currentEquip = null;
					pointerSprite.setVisible(true);
				}
			}
		} else if (encounterRate == 11) {
			//技能选择目标
			if (animX == 1) {
				if (isKeyPressed(16384)) {
					encounterRate = 10;
					selectedUnit = (Unit) actionQueue.elementAt(shakeX);
					hideMarkers();
				} else if (isKeyPressed(8192)) {
					encounterRate = 3;
					walkSpeed = 1;
					shakeX = 0;
					pointerSprite.setVisible(true);
					markActiveMember();
				} else if (!isKeyPressed(8) && !isKeyPressed(2)) {
					if (isKeyPressed(4) || isKeyPressed(1)) {
						shakeX--;
						if (shakeX < 0) {
							shakeX = actionQueue.size() - 1;
						}
						markTargets();
					}
				} else {
					shakeX++;
					if (shakeX > actionQueue.size() - 1) {
						shakeX = 0;
					}
					markTargets();
				}
			} else if (animX != 2 && animX != 7) {
				if (animX == 6) {
					if (isKeyPressed(16384)) {
						encounterRate = 10;
						pointerSprite.setVisible(false);
						hideMarkers();
					} else if (isKeyPressed(8192)) {
						encounterRate = 3;
						shakeX = 0;
						pointerSprite.setVisible(true);
						hideMarkers();
					}
					if (isKeyPressed(1) && damageTexts != null) {
						shakeX--;
						if (shakeX < 0) {
							shakeX = damageTexts.size() - 1;
						}
						markMember((Character) damageTexts.elementAt(shakeX));
					}
					if (isKeyPressed(2) && damageTexts != null) {
						shakeX++;
						if (shakeX > damageTexts.size() - 1) {
							shakeX = 0;
						}
						markMember((Character) damageTexts.elementAt(shakeX));
					}
				}
			} else {
				if (isKeyPressed(16384)) {
					encounterRate = 10;
					pointerSprite.setVisible(false);
					hideMarkers();
				} else if (isKeyPressed(8192)) {
					encounterRate = 3;
					shakeX = 0;
					pointerSprite.setVisible(true);
					hideMarkers();
				}
				if (isKeyPressed(1)) {
					shakeX--;
					if (shakeX < 0) {
						shakeX = effects.size() - 1;
					}
					markMember((Character) effects.elementAt(shakeX));
				}
				if (isKeyPressed(2)) {
					shakeX++;
					if (shakeX > effects.size() - 1) {
						shakeX = 0;
					}
					markMember((Character) effects.elementAt(shakeX));
				}
			}
		} else if (encounterRate == 4) {
			//道具菜单
			if (isKeyPressed(16384)) {
				if (missionList.size() != 0) {
					encounterRate = 12;
					markMember(activeCharacter);
					shakeX = activeCharacter.getSlot();
					pointerSprite.setVisible(false);
				}
			} else if (isKeyPressed(8192)) {
				encounterRate = 1;
				walkSpeed = 3;
				pointerSprite.setVisible(false);
				shakeTime = 0;
			}
			if (isKeyPressed(1)) {
				TextRenderer.scrollOffset = 0;
				// The item list shows 5 rows, 24 px apart. With 5 or fewer items, the cursor moves
				// and is clamped at both ends without wrapping. With more items, the cursor stays
				// on the middle row while the list scrolls. For example, with 8 items the cursor
				// sits on row 2 for indices 2 to 5, and moves only for indices 0 to 2 and 6 to 7.
				if (missionList.size() <= 5) {
					shakeTime--;
					pointerSprite.move(0, -24);
					if (shakeTime < 0) {
						shakeTime = 0;
						pointerSprite.move(0, 24);
					}
				} else if (shakeTime <= 2) {
					shakeTime--;
					pointerSprite.move(0, -24);
					if (shakeTime < 0) {
						shakeTime = 0;
						pointerSprite.move(0, 24);
					}
				} else if (shakeTime > 2 && shakeTime < missionList.size() - 2) {
					shakeTime--;
				} else if (shakeTime >= missionList.size() - 2) {
					shakeTime--;
					pointerSprite.move(0, -24);
				}
			}
			// This mirrors the upward branch. The cursor moves while the index is below 2 or
			// within the last three positions, and is clamped at the final item, so the cursor
			// never goes past row 4.
			if (isKeyPressed(2)) {
				TextRenderer.scrollOffset = 0;
				if (missionList.size() <= 5) {
					shakeTime++;
					pointerSprite.move(0, 24);
					if (shakeTime > missionList.size() - 1) {
						shakeTime = missionList.size() - 1;
						pointerSprite.move(0, -24);
					}
				} else if (shakeTime < 2) {
					shakeTime++;
					pointerSprite.move(0, 24);
				} else if (shakeTime >= 2 && shakeTime < missionList.size() - 3) {
					shakeTime++;
				} else if (shakeTime >= missionList.size() - 3) {
					shakeTime++;
					pointerSprite.move(0, 24);
					if (shakeTime > missionList.size() - 1) {
						shakeTime = missionList.size() - 1;
						pointerSprite.move(0, -24);
					}
				}
			}
			drawBackdrop(bufferGraphics, windowImage, 24, 12);
			drawItemList(bufferGraphics, windowImage, 50, 8);
			drawHud(bufferGraphics);
		} else if (encounterRate == 5) {
			//怒气技能
			activeCharacter.setRage((byte) 0);
			blinkOn = true;
			healAmount = activeCharacter.getAction();
			expGained = activeCharacter.getX();
			goldGained = activeCharacter.getY();
			Option skill = activeCharacter.getRageSkill();
			activeCharacter.playAction(skill.getCasterAnimation(), false);
			animFrame = 0;
			animX = skill.getEffectType();
			// Rage damage scales with attack, truncated by integer division. For example, attack
			// 40 and power 150 gives 60. Rage is emptied before the action plays, and every enemy
			// slot is marked as hit.
			animY = activeCharacter.getAttack() * skill.getPower() / 100;
			int enemyCount = actionQueue.size();
			for (int n = 0; n < enemyCount; n++) {
				int slot = ((Unit) actionQueue.elementAt(n)).getSlot();
				activeSprite = (Sprite) rewards.elementAt(slot);
				activeSprite.move(-skill.getEffectOffset(), 0);
				activeSprite.playAction(skill.getEffectAnimation(), false);
				activeSprite.setAnimating(false);
				activeSprite.setVisible(false);
				if (slot == 0) {
					enemyTurn = true;
				} else if (slot == 1) {
					battleOver = true;
				} else if (slot == 2) {
					escaped = true;
				}
			}
			damage = skill.getHitFrame();
			int approach;
			if ((approach = skill.getApproachDistance()) != 0) {
				activeCharacter.setPosition(selectedUnit.getX() + approach, selectedUnit.getY() + 1);
			}
			encounterRate = 9;
		} else if (encounterRate == 6) {
			//逃跑
			if (firstEnter) {
				if (critical) {
					int partyCount = effects.size();
					for (int n = 0; n < partyCount; n++) {
						Character partyHero = (Character) effects.elementAt(n);
						if (partyHero.getSlot() == 2) {
							partyHero.setAction(2);
						} else {
							partyHero.setAction(6);
						}
					}
					critical = false;
				} else {
					enemyHealth++;
					// The outcome is rolled on exactly frame 11; frames 12 to 19 show the result
					// and frame 20 resolves it. The chance depends on the highest enemy level
					// compared with activeCharacter's level: 50 when equal, 20 when an enemy is higher,
					// and 80 when all are lower. The escape succeeds when the roll is not above
					// the chance.
					if (enemyHealth > 10 && enemyHealth < 12) {
						int maxLevel = 0;
						for (int n = 0; n < actionQueue.size(); n++) {
							Unit enemy;
							if ((enemy = (Unit) actionQueue.elementAt(n)).getLevel() > maxLevel) {
								maxLevel = enemy.getLevel();
							}
						}
						int chance = 0;
						if (maxLevel == activeCharacter.getLevel()) {
							chance = 50;
						} else if (maxLevel > activeCharacter.getLevel()) {
							chance = 20;
						} else if (maxLevel < activeCharacter.getLevel()) {
							chance = 80;
						}
						if (TextRenderer.random(100) > chance) {
							int partyCount = effects.size();
							for (int n = 0; n < partyCount; n++) {
								((Character) effects.elementAt(n)).setAction(((Character) effects.elementAt(n)).getIdleState());
							}
							commandChosen = false;
						} else {
							commandChosen = true;
						}
					} else if (12 <= enemyHealth && enemyHealth < 20) {
						drawSmallIconRow(bufferGraphics, commandChosen);
					} else if (20 <= enemyHealth && enemyHealth < 21) {
						if (commandChosen) {
							enemyHealth = 0;
							// The fled battle's experience is not carried into the next one.
							playTime = 0;
							// Members at 0 HP are raised to 1 so nobody leaves the battle at zero
							// HP. The same is done after a victory.
							if (hero.hp == 0) {
								hero.hp = 1;
							}
							if (ally1.hp == 0) {
								ally1.hp = 1;
							}
							if (ally2.hp == 0) {
								ally2.hp = 1;
							}
							critical = true;
							skillMenuOpen = true;
							subMode = 4;
							setState((byte) 2);
							encounterRate = 7;
							selectedIndex = -1;
						} else {
							// A failed escape goes to state 7, which passes the turn to the next
							// unit.
							enemyHealth = 0;
							critical = true;
							encounterRate = 7;
						}
					}
				}
			} else {
				drawTextBox(bufferGraphics, windowImage, "\u6b64\u6218\u6597\u4e0d\u5141\u8bb8\u9003\u8dd1!");
				if (isKeyPressed(16384)) {
					encounterRate = 1;
					walkSpeed = 5;
					pointerSprite.setVisible(false);
				}
				drawTopHud(bufferGraphics);
				drawHud(bufferGraphics);
				levelUpSprite.draw(bufferGraphics);
				levelUpSprite.nextFrame();
			}
		} else if (encounterRate == 12) {
			//使用道具
			if (showLogo) {
				if (isKeyPressed(16384)) {
					showLogo = false;
					pointerSprite.setVisible(false);
					if (shakeX == 0) {
						// From here on, activeCharacter holds the item's target, not the hero who
						// opened the menu.
						activeCharacter = hero;
					} else if (shakeX == 1) {
						activeCharacter = ally1;
					} else if (shakeX == 2) {
						activeCharacter = ally2;
					}
					hideMarkers();
				} else if (isKeyPressed(8192)) {
					encounterRate = 4;
					shakeX = 0;
					pointerSprite.setVisible(true);
					hideMarkers();
				}
				if (isKeyPressed(1)) {
					if (shakeX == 0) {
						if (!lowerLayerVisible) {
							shakeX = 2;
						} else if (!upperLayerVisible) {
							shakeX = 1;
						}
					} else if (shakeX == 1) {
						shakeX = 0;
					} else if (shakeX == 2) {
						if (upperLayerVisible) {
							shakeX = 0;
						} else {
							shakeX = 1;
						}
					}
					if (shakeX == 0) {
						markMember(hero);
					} else if (shakeX == 1) {
						markMember(ally1);
					} else if (shakeX == 2) {
						markMember(ally2);
					}
				}
				if (isKeyPressed(2)) {
					if (shakeX == 0) {
						if (!upperLayerVisible) {
							shakeX = 1;
						} else if (!lowerLayerVisible) {
							shakeX = 2;
						}
					} else if (shakeX == 1) {
						if (lowerLayerVisible) {
							shakeX = 0;
						} else {
							shakeX = 2;
						}
					} else if (shakeX == 2) {
						shakeX = 0;
					}
					if (shakeX == 0) {
						markMember(hero);
					} else if (shakeX == 1) {
						markMember(ally1);
					} else if (shakeX == 2) {
						markMember(ally2);
					}
				}
			} else {
				enemyHealth++;
				Item item;
				int hpGain;
				// The gain is capped at the missing amount. For example, with max HP 100, HP 70
				// and a restore of 50, the gain is 30. The same rule applies to MP.
				if ((hpGain = (item = (Item) missionList.elementAt(shakeTime)).getHpRestore()) > activeCharacter.getMaxHp() - activeCharacter.hp) {
					hpGain = activeCharacter.getMaxHp() - activeCharacter.hp;
				}
				int mpGain;
				if ((mpGain = item.getMpRestore()) > activeCharacter.getMaxMp() - activeCharacter.mp) {
					mpGain = activeCharacter.getMaxMp() - activeCharacter.mp;
				}
				// The first four frames only animate the rising numbers, and the effect is applied
				// on the fifth. Kind 0 items work only on living targets and kind 1 items only on
				// fallen ones. Either way, one item is used up, and the entry is removed when its
				// count reaches 0.
				if (enemyHealth > 4) {
					if (item.getReviveType() == 0 && activeCharacter.getHp() > 0) {
						if (item.getHpRestore() > 0) {
							activeCharacter.hp += hpGain;
						}
						if (item.getMpRestore() > 0) {
							activeCharacter.mp += mpGain;
						}
					}
					//复活道具
					if (item.getReviveType() == 1 && activeCharacter.getHp() == 0) {
						if (item.getHpRestore() > 0) {
							activeCharacter.hp += hpGain;
						}
						if (item.getMpRestore() > 0) {
							activeCharacter.mp += mpGain;
						}
						activeCharacter.setAction(activeCharacter.getIdleState());
						// Reviving puts the hero back to its idle state before scheduleUnit re-adds
						// it.
						scheduleUnit(activeCharacter);
					}
					item.setCount(item.getCount() - 1);
					if (item.getCount() <= 0) {
						missionList.removeElement(item);
					}
					showLogo = true;
					encounterRate = 7;
					shakeX = 0;
					enemyHealth = 0;
					// enemyMana doubles as the rise timer for the item animation, so it must be
					// zeroed before the next effect uses it.
					enemyMana = 0;
				} else {
					enemyMana++;
					if (item.getReviveType() == 0 && activeCharacter.getHp() > 0) {
						if (hpGain > 0 && mpGain == 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY(), enemyMana);
						} else if (mpGain > 0 && hpGain == 0) {
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), enemyMana);
						} else if (mpGain > 0 && hpGain > 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY() - 13, enemyMana);
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), enemyMana);
						} else {
							drawPopup(bufferGraphics, mpBarImage, activeCharacter.getX(), activeCharacter.getY(), enemyMana, 2);
						}
					} else if (item.getReviveType() == 1 && activeCharacter.getHp() == 0) {
						if (hpGain > 0 && mpGain == 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY(), enemyMana);
						} else if (mpGain > 0 && hpGain == 0) {
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), enemyMana);
						} else if (mpGain > 0 && hpGain > 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY() - 13, enemyMana);
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), enemyMana);
						} else {
							drawPopup(bufferGraphics, mpBarImage, activeCharacter.getX(), activeCharacter.getY(), enemyMana, 2);
						}
					} else {
						drawPopup(bufferGraphics, mpBarImage, activeCharacter.getX(), activeCharacter.getY(), enemyMana, 2);
					}
				}
			}
		} else if (encounterRate == 8) {
			//普通攻击
			healAmount = activeCharacter.getAction();
			expGained = activeCharacter.getX();
			goldGained = activeCharacter.getY();
			Option skill = activeCharacter.getAttackSkill();
			activeCharacter.playAction(skill.getCasterAnimation(), false);
			animFrame = 0;
			animX = skill.getEffectType();
			// A hero's normal attack scales with attack and then adds the flat attackBonus.
			// Monster attacks below use the skill power directly, plus the bonus.
			animY = activeCharacter.getAttack() * skill.getPower() / 100 + activeCharacter.attackBonus;
			int slot = selectedUnit.getSlot();
			activeSprite = (Sprite) rewards.elementAt(slot);
			activeSprite.move(-skill.getEffectOffset(), 0);
			activeSprite.playAction(skill.getEffectAnimation(), false);
			activeSprite.setAnimating(false);
			activeSprite.setVisible(false);
			if (slot == 0) {
				enemyTurn = true;
			} else if (slot == 1) {
				battleOver = true;
			} else if (slot == 2) {
				escaped = true;
			}
			damage = skill.getHitFrame();
			// Heroes step to target X plus the approach distance, while monsters subtract it, so
			// each side strikes from its own side. The saved position and state are restored in
			// state 9 once the animation ends.
			activeCharacter.setPosition(selectedUnit.getX() + skill.getApproachDistance(), selectedUnit.getY() + 1);
			encounterRate = 9;
			shakeX = 0;
		} else if (encounterRate == 10) {
			//释放技能
			healAmount = activeCharacter.getAction();
			expGained = activeCharacter.getX();
			goldGained = activeCharacter.getY();
			Option skill = (Option) activeCharacter.getSkills().elementAt(shakeTime);
			activeCharacter.playAction(skill.getCasterAnimation(), false);
			animFrame = 0;
			animX = skill.getEffectType();
			if (animX == 1) {
				animY = activeCharacter.getAttack() * skill.getPower() / 100;
				if (flashTime == 1) {
					int slot = selectedUnit.getSlot();
					activeSprite = (Sprite) rewards.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						enemyTurn = true;
					} else if (slot == 1) {
						battleOver = true;
					} else if (slot == 2) {
						escaped = true;
					}
				} else if (flashTime == 2) {
					int enemyCount;
					if ((enemyCount = actionQueue.size()) == 1) {
						int slot = ((Unit) actionQueue.elementAt(0)).getSlot();
						activeSprite = (Sprite) rewards.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							enemyTurn = true;
						} else if (slot == 1) {
							battleOver = true;
						} else if (slot == 2) {
							escaped = true;
						}
					} else if (enemyCount == 2) {
						for (int n = 0; n < enemyCount; n++) {
							int slot = ((Unit) actionQueue.elementAt(n)).getSlot();
							activeSprite = (Sprite) rewards.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								enemyTurn = true;
							} else if (slot == 1) {
								battleOver = true;
							} else if (slot == 2) {
								escaped = true;
							}
						}
					} else if (enemyCount == 3) {
						//三个怪物时打相邻的两个
						if (shakeX == 0) {
							activeSprite = (Sprite) rewards.elementAt(0);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							activeSprite = (Sprite) rewards.elementAt(1);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							enemyTurn = true;
							battleOver = true;
						} else if (shakeX == 1) {
							activeSprite = (Sprite) rewards.elementAt(1);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							activeSprite = (Sprite) rewards.elementAt(2);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							battleOver = true;
							escaped = true;
						} else if (shakeX == 2) {
							activeSprite = (Sprite) rewards.elementAt(0);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							activeSprite = (Sprite) rewards.elementAt(2);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							enemyTurn = true;
							escaped = true;
						}
					}
				} else if (flashTime == 3) {
					int enemyCount = actionQueue.size();
					for (int n = 0; n < enemyCount; n++) {
						int slot = ((Unit) actionQueue.elementAt(n)).getSlot();
						activeSprite = (Sprite) rewards.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							enemyTurn = true;
						} else if (slot == 1) {
							battleOver = true;
						} else if (slot == 2) {
							escaped = true;
						}
					}
				}
			} else if (animX == 2) {
				animY = skill.getPower();
				if (flashTime == 1) {
					int slot = ((Unit) effects.elementAt(shakeX)).getSlot();
					activeSprite = (Sprite) rewards.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						enemyTurn = true;
					} else if (slot == 1) {
						battleOver = true;
					} else if (slot == 2) {
						escaped = true;
					}
				} else if (flashTime == 3) {
					int partyCount = effects.size();
					for (int n = 0; n < partyCount; n++) {
						int slot = ((Character) effects.elementAt(n)).getSlot();
						activeSprite = (Sprite) rewards.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							enemyTurn = true;
						} else if (slot == 1) {
							battleOver = true;
						} else if (slot == 2) {
							escaped = true;
						}
					}
				}
			} else if (animX == 3) {
				animY = skill.getPower();
				int enemyCount = actionQueue.size();
				for (int n = 0; n < enemyCount; n++) {
					int slot = ((Unit) actionQueue.elementAt(n)).getSlot();
					activeSprite = (Sprite) rewards.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						enemyTurn = true;
					} else if (slot == 1) {
						battleOver = true;
					} else if (slot == 2) {
						escaped = true;
					}
				}
			} else if (animX == 5) {
				int partyCount = effects.size();
				for (int n = 0; n < partyCount; n++) {
					int slot = ((Character) effects.elementAt(n)).getSlot();
					activeSprite = (Sprite) rewards.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						enemyTurn = true;
					} else if (slot == 1) {
						battleOver = true;
					} else if (slot == 2) {
						escaped = true;
					}
				}
			} else if (animX == 6) {
				animY = skill.getPower();
				int slot = ((Unit) damageTexts.elementAt(shakeX)).getSlot();
				activeSprite = (Sprite) rewards.elementAt(slot);
				activeSprite.move(-skill.getEffectOffset(), 0);
				activeSprite.playAction(skill.getEffectAnimation(), false);
				activeSprite.setAnimating(false);
				activeSprite.setVisible(false);
				if (slot == 0) {
					enemyTurn = true;
				} else if (slot == 1) {
					battleOver = true;
				} else if (slot == 2) {
					escaped = true;
				}
			} else if (animX == 7) {
				animY = skill.getPower();
				int slot = ((Unit) effects.elementAt(shakeX)).getSlot();
				activeSprite = (Sprite) rewards.elementAt(slot);
				activeSprite.move(-skill.getEffectOffset(), 0);
				activeSprite.playAction(skill.getEffectAnimation(), false);
				activeSprite.setAnimating(false);
				activeSprite.setVisible(false);
				if (slot == 0) {
					enemyTurn = true;
				} else if (slot == 1) {
					battleOver = true;
				} else if (slot == 2) {
					escaped = true;
				}
			}
			damage = skill.getHitFrame();
			int approach;
			if ((approach = skill.getApproachDistance()) != 0) {
				activeCharacter.setPosition(selectedUnit.getX() + approach, selectedUnit.getY() + 1);
			}
			encounterRate = 9;
			shakeX = 0;
		} else if (encounterRate == 9) {
			//播放攻击效果
			if (animFrame == 0) {
				if (enemyTurn) {
					// The showTitle, canSkip and firstFrame flags choose between the sprite stage and the timed
					// step stage. applyAction and updateUnitState return the step counter, and 0
					// means that slot is done. animFrame swaps which side is passed as source
					// and which as target.
					if (showTitle) {
						enemyAttack = applyAction(bossSprite, hero, targetUnit, enemyAttack, 1);
					} else {
						enemyMana++;
						enemyAttack = updateUnitState(hero, targetUnit, enemyAttack, enemyMana, 1);
					}
				}
				if (battleOver) {
					if (canSkip) {
						enemyDefense = applyAction(guardSprite, ally1, attackerUnit, enemyDefense, 2);
					} else {
						enemyType++;
						enemyDefense = updateUnitState(ally1, attackerUnit, enemyDefense, enemyType, 2);
					}
				}
				if (escaped) {
					if (firstFrame) {
						enemySpeed = applyAction(trapSprite, ally2, defenderUnit, enemySpeed, 3);
					} else {
						enemyLevel++;
						enemySpeed = updateUnitState(ally2, defenderUnit, enemySpeed, enemyLevel, 3);
					}
				}
			} else {
				if (enemyTurn) {
					if (showTitle) {
						enemyAttack = applyAction(bossSprite, targetUnit, hero, enemyAttack, 1);
					} else {
						enemyMana++;
						enemyAttack = updateUnitState(targetUnit, hero, enemyAttack, enemyMana, 1);
					}
				}
				if (battleOver) {
					if (canSkip) {
						enemyDefense = applyAction(guardSprite, attackerUnit, ally1, enemyDefense, 2);
					} else {
						enemyType++;
						enemyDefense = updateUnitState(attackerUnit, ally1, enemyDefense, enemyType, 2);
					}
				}
				if (escaped) {
					if (firstFrame) {
						enemySpeed = applyAction(trapSprite, defenderUnit, ally2, enemySpeed, 3);
					} else {
						enemyLevel++;
						enemySpeed = updateUnitState(defenderUnit, ally2, enemySpeed, enemyLevel, 3);
					}
				}
			}
			//出手动画到达击中帧时开始播放效果
			if (playerTurn && damage == focusUnit.getFrame()) {
				if (enemyTurn) {
					bossSprite.setAnimating(true);
					bossSprite.setVisible(true);
					bossSprite.frameTimer = 0;
					playerTurn = false;
				}
				if (battleOver) {
					guardSprite.setAnimating(true);
					guardSprite.setVisible(true);
					guardSprite.frameTimer = 0;
					playerTurn = false;
				}
				if (escaped) {
					trapSprite.setAnimating(true);
					trapSprite.setVisible(true);
					trapSprite.frameTimer = 0;
					playerTurn = false;
				}
			}
			// This completion check runs before attacking and defending are updated
			// further down. The switch back to state 7 therefore happens on the frame after both
			// conditions become true. All per-action flags, timers and step counters are reset
			// here so the next action starts clean.
			if (enemyAttack == 0 && enemyDefense == 0 && enemySpeed == 0 && attacking && defending) {
				encounterRate = 7;
				attacking = false;
				defending = false;
				showLogo = true;
				showTitle = true;
				canSkip = true;
				firstFrame = true;
				enemyHealth = 0;
				enemyMana = 0;
				enemyType = 0;
				enemyLevel = 0;
				enemyExp = 0;
				commandIndex = 0;
				commandCount = 0;
				playerTurn = true;
				enemyTurn = false;
				battleOver = false;
				escaped = false;
				// Every action shifts these sprites with move() by the skill's effect offset.
				// These coordinates put them back, so they must match the slots' starting
				// positions or effects drift a little further each action.
				bossSprite.setPosition(184, 160);
				guardSprite.setPosition(215, 190);
				trapSprite.setPosition(184, 240);
				blinkOn = false;
			}
			if (focusUnit.finished) {
				focusUnit.setPosition(expGained, goldGained);
				focusUnit.setAction(healAmount);
				attacking = true;
			}
			// defending becomes true as soon as any hit slot's effect ends.
			if (!playerTurn) {
				if (enemyTurn && bossSprite.finished) {
					bossSprite.setAnimating(false);
					bossSprite.setVisible(false);
					defending = true;
				}
				if (battleOver && guardSprite.finished) {
					guardSprite.setAnimating(false);
					guardSprite.setVisible(false);
					defending = true;
				}
				if (escaped && trapSprite.finished) {
					trapSprite.setAnimating(false);
					trapSprite.setVisible(false);
					defending = true;
				}
			}
		} else if (encounterRate == 7) {
			int enemyCount = actionQueue.size();
			int partyCount = effects.size();
			if (enemyCount == 0) {
				//战斗胜利，结算
				if (isKeyPressed(16384)) {
					if (soundOn) {
						difficulty++;
						if (helpOpen && helpPage == 1) {
							difficulty--;
						}
						if (difficulty == 2) {
							if (!helpOpen) {
								if (vibrationOn) {
									int dropCount = npcDirection.length;
									for (int n = 0; n < dropCount; n++) {
										addItem(Item.copy((Item) items.elementAt(npcDirection[n])));
									}
									int bonusCount = npcState.length;
									for (int n = 0; n < bonusCount; n++) {
										addItem(Item.copy((Item) items.elementAt(npcState[n])));
									}
								}
								enemyIndex += npcCount;
								itemCount += shakeY;
								// With the double bonus, the score gains shakeY twice and
								// shakeY is doubled for display. For example, 120 adds 240 to
								// the score and 240 is shown.
								if (GameConfig.doubleBonus) {
									itemCount += shakeY;
									shakeY <<= 1;
								}
							} else {
								helpPage++;
							}
						}
						if (difficulty == 3) {
							if (helpOpen) {
								helpOpen = false;
								helpPage = 1;
								helpText = null;
							}
							// Experience is split evenly among surviving members with integer
							// division. For example, 90 experience and 2 survivors gives 45 each,
							// and 100 over 3 gives 33. Page 3 is entered once per victory, so the
							// division runs once; the level-up branches below reuse the divided
							// value.
							playTime /= partyCount;
							for (int n = 0; n < partyCount; n++) {
								Unit member;
								if ((member = (Character) effects.elementAt(n)).getExp() + playTime >= member.getNextExp()) {
									soundOn = false;
								}
							}
							if (soundOn) {
								for (int n = 0; n < partyCount; n++) {
									Unit member;
									(member = (Character) effects.elementAt(n)).exp = member.getExp() + playTime;
								}
								difficulty++;
							} else {
								boolean searching = true;
								// soundOn is false only if some member crosses its threshold,
								// so this loop stops at that member. Members passed over get their
								// experience added directly.
								while (searching) {
									Character partyHero;
									if ((partyHero = (Character) effects.elementAt(volume)).getExp() + playTime >= partyHero.getNextExp()) {
										searching = false;
										npcSprite.setVisible(true);
										Character leveled;
										// The portrait state is chosen by the leveled hero's name
										// (0, 1 or 2). Other names leave the previous state in
										// place.
										if ((leveled = gainExp(partyHero, playTime)).getName().equals("\u90d1\u5b87")) {
											npcSprite.setAction(0);
										} else if (leveled.getName().equals("\u6770\u514b")) {
											npcSprite.setAction(1);
										} else if (leveled.getName().equals("\u60e0\u5b50")) {
											npcSprite.setAction(2);
										}
										npcCharacter = leveled;
									} else {
										partyHero.exp = partyHero.getExp() + playTime;
									}
									volume++;
								}
							}
						}
					} else if (volume < effects.size()) {
						boolean searching = true;
						while (searching) {
							Character partyHero;
							if ((partyHero = (Character) effects.elementAt(volume)).getExp() + playTime >= partyHero.getNextExp()) {
								searching = false;
								npcSprite.setVisible(true);
								Character leveled;
								if ((leveled = gainExp(partyHero, playTime)).getName().equals("\u90d1\u5b87")) {
									npcSprite.setAction(0);
								} else if (leveled.getName().equals("\u6770\u514b")) {
									npcSprite.setAction(1);
								} else if (leveled.getName().equals("\u60e0\u5b50")) {
									npcSprite.setAction(2);
								}
								npcCharacter = leveled;
							} else {
								partyHero.exp = partyHero.getExp() + playTime;
							}
							volume++;
							// When the scan reaches the end with no further level-up, the result
							// moves on to page 4 and the portrait is hidden.
							if (searching && volume == effects.size()) {
								soundOn = true;
								searching = false;
								difficulty++;
								npcSprite.setVisible(false);
								volume = 0;
							}
						}
					} else {
						soundOn = true;
						difficulty++;
						npcSprite.setVisible(false);
						volume = 0;
					}
				}
				if (difficulty == 1) {
					drawIconRow(bufferGraphics, true);
				} else if (difficulty == 2) {
					int lineCount = 0;
					Vector gained = new Vector();
					if (vibrationOn) {
						int dropCount = npcDirection.length;
						for (int n = 0; n < dropCount; n++) {
							gained = mergeItem(gained, (Item) items.elementAt(npcDirection[n]));
						}
						int bonusCount = npcState.length;
						for (int n = 0; n < bonusCount; n++) {
							gained = mergeItem(gained, (Item) items.elementAt(npcState[n]));
						}
						lineCount = gained.size();
					}
					if (npcCount != 0) {
						lineCount++;
					}
					if (playTime != 0) {
						lineCount++;
					}
					// Layout: item lines occupy 0 to g-1, where g is the merged item count. The
					// money line is at g, and the experience line follows at g+1, or at g when no
					// money was gained.
					String[] lines = new String[lineCount];
					if (vibrationOn) {
						for (int n = 0; n < gained.size(); n++) {
							Item item = (Item) gained.elementAt(n);
							StringBuffer buffer;
							(buffer = new StringBuffer("\u83b7\u5f97 ")).append(item.getName());
							buffer.append(" X");
							buffer.append(item.getCount());
							lines[n] = buffer.toString();
						}
					}
					if (npcCount != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(npcCount));
						buffer.append(" ");
						buffer.append("\u91d1\u94b1");
						lines[gained.size()] = buffer.toString();
					}
					if (npcCount != 0 && playTime != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(playTime));
						buffer.append(" ");
						buffer.append("\u7ecf\u9a8c");
						lines[gained.size() + 1] = buffer.toString();
					} else if (npcCount == 0 && playTime != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(playTime));
						buffer.append(" ");
						buffer.append("\u7ecf\u9a8c");
						lines[gained.size()] = buffer.toString();
					}
					//超过8行分两页显示
					if (lines.length > 8 && !helpOpen) {
						helpOpen = true;
					}
					if (helpOpen) {
						if (helpPage == 1) {
							// Paging state lives in helpOpen and helpPage. A confirm on
							// page one of a paged result undoes the difficulty increment and bumps
							// helpPage, so page 2 is shown twice before page 3. The
							// rewards above are granted only on the first arrival at page 2,
							// because helpOpen is still false then.
							helpText = new String[lines.length];
							helpText = lines;
							lines = new String[8];
							for (int n = 0; n < 8; n++) {
								lines[n] = helpText[n];
							}
						} else {
							lines = new String[helpText.length - 8];
							for (int n = 8; n < helpText.length; n++) {
								lines[n - 8] = helpText[n];
							}
						}
					}
					drawTextLines(bufferGraphics, windowImage, lines);
				} else if (difficulty == 3) {
					drawBackdrop(bufferGraphics, windowImage, 24, 12);
					drawStatusBar(bufferGraphics, windowImage, 40, 12);
				} else if (difficulty == 4) {
					playTime = 0;
					selectedIndex = -1;
					difficulty = 1;
					skillMenuOpen = true;
					firstEnter = true;
					if (hero.hp == 0) {
						hero.hp = 1;
					}
					if (ally1.hp == 0) {
						ally1.hp = 1;
					}
					if (ally2.hp == 0) {
						ally2.hp = 1;
					}
					// Ends every buff and status on all units so none carries into the next
					// battle.
					for (int n = 0; n < battleLog.size(); n++) {
						Unit member;
						if ((member = (Character) battleLog.elementAt(n)).getAttackBonus() > 0) {
							member.attackBonus = 0;
							member.attackBonusTurns = 0;
						}
						if (member.getDefenseBonus() > 0) {
							member.defenseBonus = 0;
							member.defenseBonusTurns = 0;
						}
						if (member.getDefenseLoss() > 0) {
							member.defenseLoss = 0;
							member.defenseLossTurns = 0;
						}
					}
					subMode = 4;
					setState((byte) 2);
				}
				drawBottomBar(bufferGraphics);
			} else if (partyCount == 0) {
				//全灭
				if (difficulty == 1) {
					if (isKeyPressed(16384)) {
						difficulty++;
					}
					drawIconRow(bufferGraphics, false);
					drawBottomBar(bufferGraphics);
				} else if (difficulty == 2) {
					bufferGraphics.setColor(0, 0, 0);
					bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
					bufferGraphics.setFont(TextRenderer.font);
					bufferGraphics.setColor(255, 255, 255);
					bufferGraphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", GameConfig.screenWidth >> 1, 160, 17);
					// Any key leaves the defeat screen and returns to the main menu, with escape
					// re-enabled.
					if (hasPendingKeys()) {
						firstEnter = true;
						// As after a win: the next battle starts on its first page and first turn,
						// with no experience carried over.
						difficulty = 1;
						selectedIndex = -1;
						playTime = 0;
						subMode = 3;
						setState((byte) 2);
						beginWipe(6);
						showLogo = true;
						textOffset = GameConfig.screenWidth;
					}
				}
			} else if (partyCount > 0 && enemyCount > 0) {
				//下一个行动者
				selectedIndex++;
				if (selectedIndex > battleLog.size() - 1) {
					selectedIndex = 0;
				}
				boolean searching = true;
				// Advances round-robin through battleLog, skipping units at 0 HP. This only
				// terminates because the enclosing check guarantees at least one living unit
				// remains.
				while (searching) {
					focusUnit = (Unit) battleLog.elementAt(selectedIndex);
					if (focusUnit.getHp() == 0) {
						selectedIndex++;
						if (selectedIndex > battleLog.size() - 1) {
							selectedIndex = 0;
						}
						continue;
					}
					searching = false;
				}
				// Buff and status counters tick down only on their owner's turn and are cleared
				// when they reach 0.
				if (focusUnit.getAttackBonus() > 0) {
					focusUnit.attackBonusTurns--;
					if (focusUnit.attackBonusTurns == 0) {
						focusUnit.attackBonus = 0;
						focusUnit.attackBonusTurns = 0;
					}
				}
				if (focusUnit.getDefenseBonus() > 0) {
					focusUnit.defenseBonusTurns--;
					if (focusUnit.defenseBonusTurns == 0) {
						focusUnit.defenseBonus = 0;
						focusUnit.defenseBonusTurns = 0;
					}
				}
				if (focusUnit.getDefenseLoss() > 0) {
					focusUnit.defenseLossTurns--;
					if (focusUnit.defenseLossTurns == 0) {
						focusUnit.defenseLoss = 0;
						focusUnit.defenseLossTurns = 0;
					}
				}
				String actorName = focusUnit.getName();
				//轮到我方
				if (hero.getName().equals(actorName) || ally1.getName().equals(actorName) || ally2.getName().equals(actorName)) {
					activeCharacter = (Character) battleLog.elementAt(selectedIndex);
					encounterRate = 0;
					shakeX = 0;
					shakeTime = 0;
					walkSpeed = 1;
					levelUpSprite.setPosition(GameConfig.screenWidth - 124, 269);
					markActiveMember();
					// Returning here ends the frame early, so the cursor and portrait at the end
					// of the method are not painted on the turn-start frame.
					return;
				}
				//怪物行动
				int skillCount = focusUnit.getSkills().size();
				int roll;
				// The roll ranges over one value more than the party size. That extra value means
				// "aim at the weakest": the living present member with the lowest HP, with ties
				// going to hero, then ally1, then ally2. If no clear choice exists, a
				// random member is picked. Any other roll indexes the party directly. The same
				// roll also chooses the pair for a two-target skill below.
				if ((roll = TextRenderer.random(effects.size() + 1)) == effects.size()) {
					if (upperLayerVisible && lowerLayerVisible) {
						selectedUnit = hero;
					} else if (!upperLayerVisible && !lowerLayerVisible) {
						if (hero.hp != 0 && hero.hp <= ally1.hp && hero.hp <= ally2.hp) {
							selectedUnit = hero;
						} else if (ally1.hp != 0 && ally1.hp <= hero.hp && ally1.hp <= ally2.hp) {
							selectedUnit = ally1;
						} else if (ally2.hp != 0 && ally2.hp <= hero.hp && ally2.hp <= ally1.hp) {
							selectedUnit = ally2;
						} else {
							roll = TextRenderer.random(effects.size());
							selectedUnit = (Unit) effects.elementAt(roll);
						}
					} else if (upperLayerVisible && !lowerLayerVisible) {
						if (hero.hp != 0 && hero.hp <= ally2.hp) {
							selectedUnit = hero;
						} else if (ally2.hp != 0 && ally2.hp <= hero.hp) {
							selectedUnit = ally2;
						} else {
							roll = TextRenderer.random(effects.size());
							selectedUnit = (Unit) effects.elementAt(roll);
						}
					} else if (!upperLayerVisible && lowerLayerVisible) {
						if (hero.hp != 0 && hero.hp <= ally1.hp) {
							selectedUnit = hero;
						} else if (ally1.hp != 0 && ally1.hp <= hero.hp) {
							selectedUnit = ally1;
						} else {
							roll = TextRenderer.random(effects.size());
							selectedUnit = (Unit) effects.elementAt(roll);
						}
					}
				} else {
					selectedUnit = (Unit) effects.elementAt(roll);
				}
				//30%的几率使用技能
				if (skillCount > 0 && TextRenderer.random(100) < 30) {
					int skillIndex = TextRenderer.random(skillCount);
					healAmount = focusUnit.getAction();
					expGained = focusUnit.getX();
					goldGained = focusUnit.getY();
					Option skill = (Option) focusUnit.getSkills().elementAt(skillIndex);
					focusUnit.playAction(skill.getCasterAnimation(), false);
					flashTime = skill.getTargetType();
					animFrame = 1;
					animX = skill.getEffectType();
					animY = skill.getPower();
					if (animX == 1) {
						if (flashTime == 1) {
							int slot = selectedUnit.getSlot();
							activeSprite = (Sprite) rewards.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								enemyTurn = true;
							} else if (slot == 1) {
								battleOver = true;
							} else if (slot == 2) {
								escaped = true;
							}
						} else if (flashTime == 2) {
							int memberCount;
							if ((memberCount = effects.size()) == 1) {
								int slot = ((Unit) effects.elementAt(0)).getSlot();
								activeSprite = (Sprite) rewards.elementAt(slot);
								activeSprite.move(-skill.getEffectOffset(), 0);
								activeSprite.playAction(skill.getEffectAnimation(), false);
								activeSprite.setAnimating(false);
								activeSprite.setVisible(false);
								if (slot == 0) {
									enemyTurn = true;
								} else if (slot == 1) {
									battleOver = true;
								} else if (slot == 2) {
									escaped = true;
								}
							} else if (memberCount == 2) {
								for (int n = 0; n < memberCount; n++) {
									int slot = ((Unit) effects.elementAt(n)).getSlot();
									activeSprite = (Sprite) rewards.elementAt(slot);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									if (slot == 0) {
										enemyTurn = true;
									} else if (slot == 1) {
										battleOver = true;
									} else if (slot == 2) {
										escaped = true;
									}
								}
							} else if (memberCount == 3) {
								// With three heroes, a two-target skill hits an adjacent pair
								// chosen by the earlier roll. Roll 0 hits slots 0 and 1, roll 1
								// hits slots 1 and 2, and anything else hits slots 0 and 2.
								if (roll == 0) {
									activeSprite = (Sprite) rewards.elementAt(0);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									activeSprite = (Sprite) rewards.elementAt(1);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									enemyTurn = true;
									battleOver = true;
								} else if (roll == 1) {
									activeSprite = (Sprite) rewards.elementAt(1);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									activeSprite = (Sprite) rewards.elementAt(2);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									battleOver = true;
									escaped = true;
								} else {
									activeSprite = (Sprite) rewards.elementAt(0);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									activeSprite = (Sprite) rewards.elementAt(2);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									enemyTurn = true;
									escaped = true;
								}
							}
						} else if (flashTime == 3) {
							int memberCount = effects.size();
							for (int n = 0; n < memberCount; n++) {
								int slot = ((Unit) effects.elementAt(n)).getSlot();
								activeSprite = (Sprite) rewards.elementAt(slot);
								activeSprite.move(-skill.getEffectOffset(), 0);
								activeSprite.playAction(skill.getEffectAnimation(), false);
								activeSprite.setAnimating(false);
								activeSprite.setVisible(false);
								if (slot == 0) {
									enemyTurn = true;
								} else if (slot == 1) {
									battleOver = true;
								} else if (slot == 2) {
									escaped = true;
								}
							}
						}
					} else if (animX == 2) {
						animY = skill.getPower();
						if (flashTime == 1) {
							int slot = ((Unit) actionQueue.elementAt(shakeX)).getSlot();
							activeSprite = (Sprite) rewards.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								enemyTurn = true;
							} else if (slot == 1) {
								battleOver = true;
							} else if (slot == 2) {
								escaped = true;
							}
						} else if (flashTime == 3) {
							int count = actionQueue.size();
							for (int n = 0; n < count; n++) {
								int slot = ((Character) actionQueue.elementAt(n)).getSlot();
								activeSprite = (Sprite) rewards.elementAt(slot);
								activeSprite.move(-skill.getEffectOffset(), 0);
								activeSprite.playAction(skill.getEffectAnimation(), false);
								activeSprite.setAnimating(false);
								activeSprite.setVisible(false);
								if (slot == 0) {
									enemyTurn = true;
								} else if (slot == 1) {
									battleOver = true;
								} else if (slot == 2) {
									escaped = true;
								}
							}
						}
					} else if (animX == 3) {
						animY = skill.getPower();
						int memberCount = effects.size();
						for (int n = 0; n < memberCount; n++) {
							int slot = ((Unit) effects.elementAt(n)).getSlot();
							activeSprite = (Sprite) rewards.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								enemyTurn = true;
							} else if (slot == 1) {
								battleOver = true;
							} else if (slot == 2) {
								escaped = true;
							}
						}
					} else if (animX == 4) {
						animY = skill.getPower();
						int count = actionQueue.size();
						for (int n = 0; n < count; n++) {
							int slot = ((Unit) actionQueue.elementAt(n)).getSlot();
							activeSprite = (Sprite) rewards.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								enemyTurn = true;
							} else if (slot == 1) {
								battleOver = true;
							} else if (slot == 2) {
								escaped = true;
							}
						}
					} else if (animX == 5) {
						int count = actionQueue.size();
						for (int n = 0; n < count; n++) {
							int slot = ((Character) actionQueue.elementAt(n)).getSlot();
							activeSprite = (Sprite) rewards.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								enemyTurn = true;
							} else if (slot == 1) {
								battleOver = true;
							} else if (slot == 2) {
								escaped = true;
							}
						}
					} else if (animX != 6 && animX == 7) {
						animY = skill.getPower();
						int slot = ((Unit) effects.elementAt(shakeX)).getSlot();
						activeSprite = (Sprite) rewards.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							enemyTurn = true;
						} else if (slot == 1) {
							battleOver = true;
						} else if (slot == 2) {
							escaped = true;
						}
					}
					damage = skill.getHitFrame();
					int approach;
					if ((approach = skill.getApproachDistance()) != 0) {
						focusUnit.setPosition(selectedUnit.getX() - approach, selectedUnit.getY() + 1);
					}
					encounterRate = 9;
				} else {
					//普通攻击
					healAmount = focusUnit.getAction();
					expGained = focusUnit.getX();
					goldGained = focusUnit.getY();
					Option skill = focusUnit.getAttackSkill();
					focusUnit.playAction(skill.getCasterAnimation(), false);
					int slot = selectedUnit.getSlot();
					activeSprite = (Sprite) rewards.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					animFrame = 1;
					animX = skill.getEffectType();
					animY = skill.getPower() + focusUnit.attackBonus;
					if (slot == 0) {
						enemyTurn = true;
					} else if (slot == 1) {
						battleOver = true;
					} else if (slot == 2) {
						escaped = true;
					}
					damage = skill.getHitFrame();
					focusUnit.setPosition(selectedUnit.getX() - skill.getApproachDistance(), selectedUnit.getY() + 1);
					encounterRate = 9;
				}
			}
		}
		pointerSprite.draw(bufferGraphics);
		pointerSprite.nextFrame();
		// Effects may narrow the clip, so it is reset to the full 320 px-high battle area before
		// the overlays are drawn.
		bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
		if (npcSprite != null && npcSprite.visible) {
			npcSprite.draw(bufferGraphics);
			npcSprite.nextFrame();
		}
	}
    /**
     * For hero, ally1 and ally2, adds amount to exp and levels up each time exp reaches
     * nextExp. An earnsExp of 0 skips that character. The remaining distance is reread after every
     * applyHeroLevel, because the level-up may change nextExp or exp. With nextExp 100,
     * exp 90 and amount 25, the first pass spends 10 on one level-up.
     */
    private void gainPartyExp(int amount) {
        if (this.hero.earnsExp != 0) {
            int remaining = this.hero.nextExp - this.hero.exp;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyHeroLevel(this.hero, this.hero.level + 1);
                remaining = this.hero.nextExp - this.hero.exp;
            }
            this.hero.exp += left;
        }
        if (ally1.earnsExp != 0) {
            int remaining = ally1.nextExp - ally1.exp;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyHeroLevel(ally1, ally1.level + 1);
                remaining = ally1.nextExp - ally1.exp;
            }
            ally1.exp += left;
        }
        if (ally2.earnsExp != 0) {
            int remaining = ally2.nextExp - ally2.exp;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyHeroLevel(ally2, ally2.level + 1);
                remaining = ally2.nextExp - ally2.exp;
            }
            ally2.exp += left;
        }
    }

    /**
     * Same level-up loop for one character, returning it so the call can be chained.
     */
    private Character gainExp(Character member, int amount) {
        if (member.earnsExp != 0 && member.exp + amount >= member.nextExp) {
            int remaining = member.nextExp - member.exp;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyHeroLevel(member, member.level + 1);
                remaining = member.nextExp - member.exp;
            }
            member.exp += left;
        }
        return member;
    }

    /**
     * Rows are 16 px frame rows, never fewer than 1. One is added when fontHeight*rows is not a
     * multiple of 16. Font height 12 with 3 wrapped lines gives 36/16 = 2, then 24 % 16 != 0 makes
     * it 3.
     */
    private void drawTextBox(Graphics graphics, Image image, String text) {
        int wrapped = TextRenderer.countLines(text, 144);
        int rows;
        if ((rows = TextRenderer.font.getHeight() * wrapped / 16) <= 0) {
            rows = 1;
        }
        if (TextRenderer.font.getHeight() * rows % 16 != 0) {
            ++rows;
        }
        int x = (GameConfig.screenWidth - 144 - 19) / 2;
        // Centres the box vertically around y 160, half the 320 px clip height. With 3 rows, y =
        // 160 - 24 - 19 = 117.
        int y = 160 - (rows << 3) - 19;
        drawFrame(graphics, x, y, image, rows);
        graphics.setColor(0);
        // drawFrame leaves the clip on its last corner tile. Without this reset, the text would be
        // cut to a 19x8 area.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        TextRenderer.drawText(graphics, text, x + 10, y + 6, 144, 0, 0, rows);
    }

    /**
     * Like drawTextBox but one row per given string with no wrapping. Lines step by fontHeight +
     * 2.
     */
    private void drawTextLines(Graphics graphics, Image image, String[] lines) {
        int length = lines.length;
        int rows;
        if ((rows = TextRenderer.font.getHeight() * length / 16) <= 0) {
            rows = 1;
        }
        if (TextRenderer.font.getHeight() * rows % 16 != 0) {
            ++rows;
        }
        int x = (GameConfig.screenWidth - 144 - 19) / 2;
        int y = 160 - (rows << 3) - 19;
        drawFrame(graphics, x, y, image, rows);
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        graphics.setFont(TextRenderer.font);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], x + 10, y + 6, 20);
            y = y + TextRenderer.font.getHeight() + 2;
        }
    }

    /**
     * Draws a framed box from one sheet, tile by tile. Each tile clips to its destination and
     * shifts the whole sheet so the wanted region lands there. The box has an 8 px top strip, rows
     * of 16 px middle strips and an 8 px bottom strip. Each strip is a 19 px edge, eight 16 px
     * pieces and a 19 px edge, 166 px wide in all. The clip is left on the last tile.
     */
    private static void drawFrame(Graphics graphics, int x, int y, Image image, int rows) {
        int cursorX = x;
        int cursorY = y;
        graphics.setClip(x, y, 19, 8);
        graphics.drawImage(image, x - 22, y - 168, 20);
        cursorX += 19;
        for (int i = 0; i < 8; ++i) {
            graphics.setClip(cursorX, y, 16, 8);
            graphics.drawImage(image, cursorX - 25, y - 168, 20);
            cursorX += 16;
        }
        graphics.setClip(cursorX, y, 19, 8);
        graphics.drawImage(image, cursorX - 25, y - 168, 20);
        cursorY += 8;
        for (int row = 0; row < rows; ++row) {
            int rowX = x;
            graphics.setClip(x, cursorY, 19, 16);
            graphics.drawImage(image, x - 22, cursorY - 171, 20);
            rowX += 19;
            for (int i = 0; i < 8; ++i) {
                graphics.setClip(rowX, cursorY, 16, 16);
                graphics.drawImage(image, rowX - 25, cursorY - 171, 20);
                rowX += 16;
            }
            graphics.setClip(rowX, cursorY, 19, 16);
            graphics.drawImage(image, rowX - 25, cursorY - 171, 20);
            cursorY += 16;
        }
        int endX = x;
        graphics.setClip(x, cursorY, 19, 8);
        graphics.drawImage(image, x - 22, cursorY - 182, 20);
        endX += 19;
        for (int i = 0; i < 8; ++i) {
            graphics.setClip(endX, cursorY, 16, 8);
            graphics.drawImage(image, endX - 25, cursorY - 182, 20);
            endX += 16;
        }
        graphics.setClip(endX, cursorY, 19, 8);
        graphics.drawImage(image, endX - 25, cursorY - 182, 20);
    }

    /**
     * Turns animX into the next state code. Modes 1 and 3 act on the target. Modes 2 and 4-7
     * act on the source, and only when the sprite reaches it. The slot is disabled only when the
     * action lands. Otherwise state comes back unchanged.
     */
    private short applyAction(Sprite sprite, Unit source, Unit target, short state, int slot) {
        if (animX == 1 || animX == 3) {
            if (focusUnit.canReach(target) || sprite.inRange(target)) {
                disableSlot(slot);
                // When dodgeChance beats the roll, state 1 shows only a popup and deals no damage.
                if (target.dodgeChance() > TextRenderer.random(100)) {
                    target.move(-8, -8);
                    state = 1;
                } else {
                    if (animX == 1) {
                        target.setAction(target.hitState);
                        target.move(-4, 0);
                        if (focusUnit.critChance() > TextRenderer.random(100)) {
                            state = 9;
                        } else {
                            state = 2;
                        }
                    } else {
                        target.setAction(target.hitState);
                        target.move(-4, 0);
                        state = 8;
                    }
                    byte rank;
                    // Rank rises by one per landed hit, capped at 10.
                    if ((rank = (byte)((rank = target.getRage()) + 1)) > 10) {
                        rank = 10;
                    }
                    target.setRage(rank);
                }
            }
        } else if (animX == 2) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 3;
            }
        } else if (animX == 4) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 4;
            }
        } else if (animX == 5) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 5;
            }
        } else if (animX == 6) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 6;
            }
        } else if (animX == 7 && sprite.inRange(source)) {
            disableSlot(slot);
            state = 7;
        }
        return state;
    }

    /**
     * Slots other than 1-3 are ignored.
     */
    private void disableSlot(int slot) {
        if (slot == 1) {
            showTitle = false;
        } else if (slot == 2) {
            canSkip = false;
        } else if (slot == 3) {
            firstFrame = false;
        }
    }

    /**
     * Per-slot frame counter used to lift popups. commandIndex and commandCount are bytes and wrap to
     * negative past 127. Other slots return 0.
     */
    private int nextSlotCount(int slot) {
        if (slot == 1) {
            ++enemyExp;
            return enemyExp;
        }
        if (slot == 2) {
            ++commandIndex;
            return commandIndex;
        }
        if (slot == 3) {
            ++commandCount;
            return commandCount;
        }
        return 0;
    }

    /**
     * Per-frame state machine for one action. While timer is 7 or less, animating states draw
     * their popup. Once timer passes 7 they apply the effect and switch to 99, which clears up and
     * returns 0 when the action is done.
     */
    private short updateUnitState(Unit source, Unit target, short state, int timer, int slot) {
        if (state == 99) {
            // Three named party members are not removed when they fall. Their hp and mp are
            // zeroed, and they move from effects to the pending list so state 6 can bring them
            // back. Any other unit fades out instead.
            if (target != null && target.hp <= 0) {
                if (target.name.equals("\u90d1\u5b87")) {
                    target.setAction(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    effects.removeElement(target);
                    addPending(target);
                } else if (target.name.equals("\u6770\u514b")) {
                    target.setAction(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    effects.removeElement(target);
                    addPending(target);
                } else if (target.name.equals("\u60e0\u5b50")) {
                    target.setAction(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    effects.removeElement(target);
                    addPending(target);
                } else {
                    target.setAction(target.hitState);
                    // The fade drops by timer*4 per call, so timer 8 takes off 32. The unit leaves
                    // actionQueue and battleLog only after fadeTimer falls below -48.
                    target.fadeTimer -= timer << 2;
                    if (target.fadeTimer + 48 < 0) {
                        state = 0;
                        actionQueue.removeElement(target);
                        battleLog.removeElement(target);
                    }
                }
            } else {
                state = 0;
            }
        } else if (state == 1) {
            if (timer > 7) {
                target.move(8, 8);
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                drawPopup(this.bufferGraphics, mpBarImage, target.getX(), target.getY(), count, 1);
            }
        } else if (state == 2) {
            target.setAction(target.idleState);
            int damage;
            // Damage is power minus target level, never below 1. Power 20 against level 25 still
            // deals 1.
            if ((damage = animY - target.getDefense()) <= 0) {
                damage = 1;
            }
            if (timer > 7) {
                target.move(4, 0);
                target.hp -= damage;
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                Graphics graphics = this.bufferGraphics;
                int baseX = target.getX();
                int baseY = target.getY();
                String digits = String.valueOf(damage);
                int drawX = baseX - 8;
                // Each frame nextSlotCount grows, so the number rises 4 px per frame.
                int drawY = baseY - 32 - (count << 2);
                int cursorX = drawX;
                // leading glyph, then one glyph per digit cut from the digit sheet
                graphics.setClip(drawX, drawY, 7, 14);
                graphics.drawImage(itemIconImage, drawX, drawY, 20);
                cursorX += 7;
                for (int i = 0; i < digits.length(); ++i) {
                    int digit;
                    // Glyphs differ in width, so each digit has its own clip width, sheet offset
                    // and cursor advance. The advance is usually one pixel wider than the clip to
                    // leave a gap.
                    if ((digit = Integer.parseInt(digits.substring(i, i + 1))) == 1) {
                        graphics.setClip(cursorX, drawY, 6, 14);
                        graphics.drawImage(itemIconImage, cursorX - 7, drawY, 20);
                        cursorX += 7;
                    } else if (digit == 2) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(itemIconImage, cursorX - 13, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 3) {
                        graphics.setClip(cursorX, drawY, 12, 14);
                        graphics.drawImage(itemIconImage, cursorX - 24, drawY, 20);
                        cursorX += 13;
                    } else if (digit == 4) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(itemIconImage, cursorX - 36, drawY, 20);
                        cursorX += 13;
                    } else if (digit == 5) {
                        graphics.setClip(cursorX, drawY, 12, 14);
                        graphics.drawImage(itemIconImage, cursorX - 47, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 6) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(itemIconImage, cursorX - 59, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 7) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(itemIconImage, cursorX - 69, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 8) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(itemIconImage, cursorX - 79, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 9) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(itemIconImage, cursorX - 90, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 0) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(itemIconImage, cursorX - 100, drawY, 20);
                        cursorX += 12;
                    }
                }
            }
        } else if (state == 3) {
            int heal;
            // Heal is animY percent of maxHp, capped at the missing hp. maxHp 200 and power
            // 30 give 60, but at hp 180 it becomes 20. A full-hp unit heals 0 and shows the type 2
            // popup instead of a number.
            if ((heal = source.getMaxHp() * animY / 100) > source.getMaxHp() - source.hp) {
                heal = source.getMaxHp() - source.hp;
            }
            if (timer > 7) {
                source.hp += heal;
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                if (heal == 0) {
                    drawPopup(this.bufferGraphics, mpBarImage, source.getX(), source.getY(), count, 2);
                } else {
                    drawNumber(this.bufferGraphics, heal, source.getX(), source.getY(), count);
                }
            }
        } else if (state == 4) {
            // The shield is set only when none is active, so a recast cannot stack or refresh it
            // early.
            if (source.attackBonus == 0) {
                int shield = source.getAttack() * animY / 100;
                source.attackBonus = shield;
                source.attackBonusTurns = 3;
            }
            state = 99;
        } else if (state == 5) {
            if (timer > 7) {
                source.defenseLoss = 0;
                source.defenseLossTurns = 0;
                state = 99;
            } else {
                nextSlotCount(slot);
            }
        } else if (state == 6) {
            int heal;
            if ((heal = source.getMaxHp() * animY / 100) > source.getMaxHp() - source.hp) {
                heal = source.getMaxHp() - source.hp;
            }
            int mpHeal;
            if ((mpHeal = source.getMaxMp() * animY / 100) > source.getMaxMp() - source.mp) {
                mpHeal = source.getMaxMp() - source.mp;
            }
            if (timer > 7) {
                // Only a unit at exactly 0 hp is revived and re-entered into turn order. A living
                // unit gets the type 2 popup and no change.
                if (source.hp == 0) {
                    source.hp += heal;
                    source.mp += mpHeal;
                    source.setAction(source.idleState);
                    scheduleUnit(source);
                }
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                if (source.hp == 0) {
                    drawNumber(this.bufferGraphics, heal, source.getX(), source.getY() - 13, count);
                    drawNumberRaised(this.bufferGraphics, mpHeal, source.getX(), source.getY(), count);
                } else {
                    drawPopup(this.bufferGraphics, mpBarImage, source.getX(), source.getY(), count, 2);
                }
            }
        } else if (state == 7) {
            int bonus = source.getDefense() + source.defenseLoss;
            // The new bonus is the gap between level plus buff and the old bonus, scaled by
            // animY percent. Level 10, buff 5, old bonus 3 and power 50 give (15 - 3) * 50 /
            // 100 = 6.
            source.defenseBonus = (bonus - source.defenseBonus) * animY / 100;
            source.defenseBonusTurns = 3;
            state = 99;
        } else if (state == 8) {
            if (timer > 7) {
                target.move(4, 0);
                target.setAction(target.idleState);
                target.defenseLoss = target.defense * animY / 100;
                target.defenseLossTurns = 3;
                state = 99;
            } else {
                nextSlotCount(slot);
            }
        } else if (state == 9) {
            // The shift binds looser than the minus, so this is (animY - level) * 2. Power
            // 20 against level 12 gives 16. The result is raised to 1 in both branches below.
            int damage = animY - target.getDefense() << 1;
            if (timer > 7) {
                target.move(4, 0);
                target.setAction(target.idleState);
                if (damage <= 0) {
                    damage = 1;
                }
                target.hp -= damage;
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                if (damage <= 0) {
                    damage = 1;
                }
                Graphics graphics = this.bufferGraphics;
                int baseX = target.getX();
                int baseY = target.getY();
                String digits = String.valueOf(damage);
                int bannerX = baseX - 20;
                int drawY = baseY - 48 - (count << 2);
                // critical banner, then the large digits below it
                graphics.setClip(bannerX, drawY, 89, 33);
                graphics.drawImage(mpBarImage, bannerX, drawY, 20);
                int cursorX = baseX;
                drawY += 30;
                graphics.setClip(baseX, drawY, 11, 21);
                graphics.drawImage(skillIconImage, baseX, drawY, 20);
                cursorX += 11;
                for (int i = 0; i < digits.length(); ++i) {
                    int digit;
                    if ((digit = Integer.parseInt(digits.substring(i, i + 1))) == 1) {
                        graphics.setClip(cursorX, drawY, 9, 21);
                        graphics.drawImage(skillIconImage, cursorX - 11, drawY, 20);
                        cursorX += 9;
                    } else if (digit == 2) {
                        graphics.setClip(cursorX, drawY, 16, 21);
                        graphics.drawImage(skillIconImage, cursorX - 20, drawY, 20);
                        cursorX += 16;
                    } else if (digit == 3) {
                        graphics.setClip(cursorX, drawY, 18, 21);
                        graphics.drawImage(skillIconImage, cursorX - 36, drawY, 20);
                        cursorX += 18;
                    } else if (digit == 4) {
                        graphics.setClip(cursorX, drawY, 17, 21);
                        graphics.drawImage(skillIconImage, cursorX - 54, drawY, 20);
                        cursorX += 17;
                    } else if (digit == 5) {
                        graphics.setClip(cursorX, drawY, 18, 21);
                        graphics.drawImage(skillIconImage, cursorX - 71, drawY, 20);
                        cursorX += 18;
                    } else if (digit == 6) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(skillIconImage, cursorX - 89, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 7) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(skillIconImage, cursorX - 104, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 8) {
                        graphics.setClip(cursorX, drawY, 16, 21);
                        graphics.drawImage(skillIconImage, cursorX - 119, drawY, 20);
                        cursorX += 16;
                    } else if (digit == 9) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(skillIconImage, cursorX - 135, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 0) {
                        graphics.setClip(cursorX, drawY, 17, 21);
                        graphics.drawImage(skillIconImage, cursorX - 150, drawY, 20);
                        cursorX += 17;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Creates the pending list on first use.
     */
    private void addPending(Unit unit) {
        if (damageTexts == null) {
            damageTexts = new Vector();
        }
        damageTexts.addElement(unit);
    }

    /**
     * Moves a unit from pending back into turn order. Side 0 goes first. Side 1 goes right after a
     * leading side-0 unit, or first if there is none. Side 2 goes last. Side 1 reads element 0, so
     * effects must already hold a unit.
     */
    private void scheduleUnit(Unit unit) {
        if (effects == null) {
            effects = new Vector();
        }
        if (damageTexts != null) {
            damageTexts.removeElement(unit);
        }
        if (unit.slot == 0) {
            effects.insertElementAt(unit, 0);
        } else if (unit.slot == 1) {
            if (((Unit)effects.elementAt(0)).slot == 0) {
                effects.insertElementAt(unit, 1);
            } else {
                effects.insertElementAt(unit, 0);
            }
        } else if (unit.slot == 2) {
            effects.addElement(unit);
        }
    }
/**
 * Draws the depth-sorted units and the HUD. Each glyph is drawn by clipping to its target
 * rectangle and offsetting the whole sheet so the wanted cell lands there; anchor 20 is TOP |
 * LEFT.
 */

    private void drawNumber(Graphics g, int value, int originX, int originY, int row) {
        String digits = String.valueOf(value);
        int x = originX - 8;
        // Each row lifts the number 4 pixels, so row 2 gives y = originY - 40. A 7-pixel cell from
        // sheet column 0 is drawn before the digits.
        int y = originY - 32 - (row << 2);
        int px = x;
        g.setClip(x, y, 7, 14);
        // This glyph set sits at sheet row 14; drawNumberRaised reads the same cells from row 28.
        g.drawImage(itemIconImage, x, y - 14, 20);
        px += 7;
        for (int i = 0; i < digits.length(); ++i) {
            // Each character is parsed as one digit, so value must not be negative: a '-' would
            // make parseInt throw NumberFormatException.
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            if (digit == 1) {
                g.setClip(px, y, 6, 14);
                // The clip width is the glyph width and the advance adds spacing. For 4, the
                // 11-pixel glyph from column 36 is followed by a 13-pixel step.
                g.drawImage(itemIconImage, px - 7, y - 14, 20);
                px += 7;
            } else if (digit == 2) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 13, y - 14, 20);
                px += 12;
            } else if (digit == 3) {
                g.setClip(px, y, 12, 14);
                g.drawImage(itemIconImage, px - 24, y - 14, 20);
                px += 13;
            } else if (digit == 4) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 36, y - 14, 20);
                px += 13;
            } else if (digit == 5) {
                g.setClip(px, y, 12, 14);
                g.drawImage(itemIconImage, px - 47, y - 14, 20);
                px += 12;
            } else if (digit == 6) {
                g.setClip(px, y, 10, 14);
                g.drawImage(itemIconImage, px - 59, y - 14, 20);
                px += 11;
            } else if (digit == 7) {
                g.setClip(px, y, 10, 14);
                g.drawImage(itemIconImage, px - 69, y - 14, 20);
                px += 11;
            } else if (digit == 8) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 79, y - 14, 20);
                px += 12;
            } else if (digit == 9) {
                g.setClip(px, y, 10, 14);
                g.drawImage(itemIconImage, px - 90, y - 14, 20);
                px += 11;
            } else if (digit == 0) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 100, y - 14, 20);
                px += 12;
            }
        }
    }

    private void drawNumberRaised(Graphics g, int value, int originX, int originY, int row) {
        String digits = String.valueOf(value);
        int x = originX - 8;
        int y = originY - 32 - (row << 2);
        int px = x;
        g.setClip(x, y, 7, 14);
        // Same layout as drawNumber, but the cells come from sheet row 28.
        g.drawImage(itemIconImage, x, y - 28, 20);
        px += 7;
        for (int i = 0; i < digits.length(); ++i) {
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            if (digit == 1) {
                g.setClip(px, y, 6, 14);
                g.drawImage(itemIconImage, px - 7, y - 28, 20);
                px += 7;
            } else if (digit == 2) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 13, y - 28, 20);
                px += 12;
            } else if (digit == 3) {
                g.setClip(px, y, 12, 14);
                g.drawImage(itemIconImage, px - 24, y - 28, 20);
                px += 13;
            } else if (digit == 4) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 36, y - 28, 20);
                px += 13;
            } else if (digit == 5) {
                g.setClip(px, y, 12, 14);
                g.drawImage(itemIconImage, px - 47, y - 28, 20);
                px += 12;
            } else if (digit == 6) {
                g.setClip(px, y, 10, 14);
                g.drawImage(itemIconImage, px - 59, y - 28, 20);
                px += 11;
            } else if (digit == 7) {
                g.setClip(px, y, 10, 14);
                g.drawImage(itemIconImage, px - 69, y - 28, 20);
                px += 11;
            } else if (digit == 8) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 79, y - 28, 20);
                px += 12;
            } else if (digit == 9) {
                g.setClip(px, y, 10, 14);
                g.drawImage(itemIconImage, px - 90, y - 28, 20);
                px += 11;
            } else if (digit == 0) {
                g.setClip(px, y, 11, 14);
                g.drawImage(itemIconImage, px - 100, y - 28, 20);
                px += 12;
            }
        }
    }

    private static void drawPopup(Graphics g, Image img, int originX, int originY, int row, int popupType) {
        int x = originX - 8;
        int y = originY - 32 - (row << 2);
        // Type 1 shows a 60 x 32 cell from sheet row 33 and type 2 an 89 x 30 cell from row 65;
        // any other type draws nothing. The clip is left set on return.
        switch (popupType) {
            case 1: {
                g.setClip(x, y, 60, 32);
                g.drawImage(img, x, y - 33, 20);
                break;
            }
            case 2: {
                g.setClip(x, y, 89, 30);
                g.drawImage(img, x, y - 65, 20);
                break;
            }
        }
    }

    private void drawStatRow(Graphics g, int current, int max, int color, int y, boolean bright) {
        int[] charWidths = new int[]{7, 5, 7, 7, 7, 7, 7, 7, 7, 7};
        // Both arrays are indexed by digit value. Digit 0 sits at sheet column 76, after 9, and 1
        // is the narrowest at 5 pixels.
        int[] charXOffsets = new int[]{76, 15, 20, 27, 34, 41, 48, 55, 62, 69};
        // Bright reads sheet row 0, otherwise row 10. The 15-pixel label comes first at x 130 and
        // the numbers start at 148.
        if (bright) {
            g.setClip(130, y, 15, 10);
            g.drawImage(dialogImage, 130, y, 20);
            int px = 148;
            px = GameCanvas.drawDigitString(bufferGraphics, dialogImage, current, px, y, charWidths, 10, charXOffsets, 0, 0);
            g.setClip(px, y, 5, 10);
            // The separator between current and max is a 5-pixel cell from sheet column 83,
            // followed by a 6-pixel step.
            g.drawImage(dialogImage, px - 83, y, 20);
            px += 6;
            GameCanvas.drawDigitString(bufferGraphics, dialogImage, max, px, y, charWidths, 10, charXOffsets, 0, 0);
        } else {
            g.setClip(130, y, 15, 10);
            g.drawImage(dialogImage, 130, y - 10, 20);
            int px = 148;
            px = GameCanvas.drawDigitString(bufferGraphics, dialogImage, current, px, y, charWidths, 10, charXOffsets, 10, 0);
            g.setClip(px, y, 5, 10);
            g.drawImage(dialogImage, px - 83, y - 10, 20);
            px += 6;
            GameCanvas.drawDigitString(bufferGraphics, dialogImage, max, px, y, charWidths, 10, charXOffsets, 10, 0);
        }
    }

    /**
     * Draws value with one clip per digit and returns the x just past the last digit plus gap, so
     * callers can append more. With value 10 at x 148, widths 5 and 7 and gap 0, it returns 160. A
     * negative value makes parseInt throw on the '-'.
     */
    private static int drawDigitString(Graphics g, Image img, int value, int x, int y, int[] charWidths, int charHeight, int[] charXOffsets, int sourceOffsetY, int gap) {
        String digits = String.valueOf(value);
        int px = x;
        // sourceOffsetY picks the sheet row, because the image is drawn that many pixels above y.
        int sy = y - sourceOffsetY;
        for (int i = 0; i < digits.length(); ++i) {
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            if (digit == 1) {
                g.setClip(px, y, charWidths[1], charHeight);
                g.drawImage(img, px - charXOffsets[1], sy, 20);
                px += charWidths[1] + gap;
                continue;
            }
            if (digit == 2) {
                g.setClip(px, y, charWidths[2], charHeight);
                g.drawImage(img, px - charXOffsets[2], sy, 20);
                px += charWidths[2] + gap;
                continue;
            }
            if (digit == 3) {
                g.setClip(px, y, charWidths[3], charHeight);
                g.drawImage(img, px - charXOffsets[3], sy, 20);
                px += charWidths[3] + gap;
                continue;
            }
            if (digit == 4) {
                g.setClip(px, y, charWidths[4], charHeight);
                g.drawImage(img, px - charXOffsets[4], sy, 20);
                px += charWidths[4] + gap;
                continue;
            }
            if (digit == 5) {
                g.setClip(px, y, charWidths[5], charHeight);
                g.drawImage(img, px - charXOffsets[5], sy, 20);
                px += charWidths[5] + gap;
                continue;
            }
            if (digit == 6) {
                g.setClip(px, y, charWidths[6], charHeight);
                g.drawImage(img, px - charXOffsets[6], sy, 20);
                px += charWidths[6] + gap;
                continue;
            }
            if (digit == 7) {
                g.setClip(px, y, charWidths[7], charHeight);
                g.drawImage(img, px - charXOffsets[7], sy, 20);
                px += charWidths[7] + gap;
                continue;
            }
            if (digit == 8) {
                g.setClip(px, y, charWidths[8], charHeight);
                g.drawImage(img, px - charXOffsets[8], sy, 20);
                px += charWidths[8] + gap;
                continue;
            }
            if (digit == 9) {
                g.setClip(px, y, charWidths[9], charHeight);
                g.drawImage(img, px - charXOffsets[9], sy, 20);
                px += charWidths[9] + gap;
                continue;
            }
            if (digit != 0) continue;
            g.setClip(px, y, charWidths[0], charHeight);
            g.drawImage(img, px - charXOffsets[0], sy, 20);
            px += charWidths[0] + gap;
        }
        return px;
    }

    private void drawIconRow(Graphics g, boolean useMana) {
        int x = (GameConfig.screenWidth - 115) / 2;
        g.setClip(x, 106, 32, 32);
        // Source columns run 0, 32, 59, 87 for the mana icons and 116, 146 for the other pair;
        // each is the sum of the widths before it.
        g.drawImage(statusImage, x, 106, 20);
        x += 4 + 32;
        g.setClip(x, 106, 27, 33);
        g.drawImage(statusImage, x - 32, 106, 20);
        x += 4 + 27;
        if (useMana) {
            g.setClip(x, 106, 28, 32);
            g.drawImage(statusImage, x - 59, 106, 20);
            x += 4 + 28;
            g.setClip(x, 106, 28, 32);
            g.drawImage(statusImage, x - 87, 106, 20);
        } else {
            g.setClip(x, 106, 30, 32);
            g.drawImage(statusImage, x - 116, 106, 20);
            x += 4 + 30;
            g.setClip(x, 106, 30, 32);
            g.drawImage(statusImage, x - 146, 106, 20);
        }
    }

    private void drawSmallIconRow(Graphics g, boolean useMana) {
        int x = (GameConfig.screenWidth - 75) / 2;
        g.setClip(x, 106, 17, 17);
        // The image is drawn 32 pixels above the clip, so these smaller icons come from sheet row
        // 32, at columns 0, 17, 33, 49 for mana and 65, 81 otherwise.
        g.drawImage(statusImage, x, 74, 20);
        x += 4 + 17;
        g.setClip(x, 106, 16, 18);
        g.drawImage(statusImage, x - 17, 74, 20);
        x += 4 + 16;
        if (useMana) {
            g.setClip(x, 106, 16, 18);
            g.drawImage(statusImage, x - 33, 74, 20);
            x += 4 + 16;
            g.setClip(x, 106, 16, 18);
            g.drawImage(statusImage, x - 49, 73, 20);
        } else {
            g.setClip(x, 106, 15, 18);
            g.drawImage(statusImage, x - 65, 74, 20);
            x += 4 + 15;
            g.setClip(x, 106, 16, 18);
            g.drawImage(statusImage, x - 81, 74, 20);
        }
    }

    // Sorts the units by depth, then draws them back to front.
    private final void drawUnitsByDepth() {
        try {
            int total = 0;
            for (int i = 0; i < battleLog.size(); ++i) {
                setDrawEntry(total++, i, 1, ((Unit)battleLog.elementAt(i)).getDepth());
            }
            enemyCount = total;
            // This bubble sort orders entries by rising depth and swaps only on a strictly smaller
            // depth, so units with equal depth keep their order in battleLog. The three arrays are
            // swapped together to stay aligned.
            for (int i = 0; i < total - 1; ++i) {
                for (int j = total - 1; j > i; --j) {
                    int tmp;
                    if (enemyMaxHp[j] - enemyMaxHp[j - 1] >= 0) continue;
                    tmp = enemyMaxHp[j];
                    enemyMaxHp[j] = enemyMaxHp[j - 1];
                    enemyMaxHp[j - 1] = tmp;
                    tmp = enemyIds[j];
                    enemyIds[j] = enemyIds[j - 1];
                    enemyIds[j - 1] = tmp;
                    tmp = enemyHp[j];
                    enemyHp[j] = enemyHp[j - 1];
                    enemyHp[j - 1] = tmp;
                }
            }
        }
        catch (Exception e) {
            // enemyCount is set before sorting, so a failure during the sort still draws the partly
            // sorted list. A failure while filling the list leaves enemyCount from the previous
            // paint.
            System.out.println(new StringBuffer("ObjectDispose: ").append(e).toString());
        }
        for (int i = 0; i < enemyCount; ++i) {
            switch (enemyIds[i]) {
                case 1: {
                    ((Unit)battleLog.elementAt(enemyHp[i])).draw(bufferGraphics);
                    ((Unit)battleLog.elementAt(enemyHp[i])).nextFrame();
                    break;
                }
            }
        }
    }

    private void drawBottomBar(Graphics g) {
        g.setClip(0, 256, 64, 64);
        g.drawImage(windowImage, 0, 176, 20);
        g.setClip(64, 256, 32, 64);
        g.drawImage(windowImage, 32, 176, 20);
        g.setClip(96, 256, 32, 64);
        g.drawImage(windowImage, 64, 176, 20);
        g.setClip(128, 256, 32, 64);
        g.drawImage(windowImage, 96, 176, 20);
        g.setClip(GameConfig.screenWidth - 80, 256, 32, 64);
        g.drawImage(windowImage, 128, 176, 20);
        g.setClip(GameConfig.screenWidth - 64, 256, 64, 64);
        g.drawImage(windowImage, GameConfig.screenWidth - 96, 176, 20);
        g.setClip(48, 266, 32, 32);
        g.drawImage(windowImage, -16, 122, 20);
        if (!upperLayerVisible) {
            g.setClip(104, 266, 32, 32);
            g.drawImage(windowImage, 40, 122, 20);
        }
        if (!lowerLayerVisible) {
            g.setClip(160, 266, 32, 32);
            g.drawImage(windowImage, 96, 122, 20);
        }
        // Portraits come from cursorImage columns 0, 28 and 56 for hero, ally1 and ally2.
        g.setClip(50, 268, 28, 28);
        g.drawImage(cursorImage, 50, 268, 20);
        // drawGauge reads hp, mp and their maxima, so hero must be set. ally1 and ally2 must be
        // set only while their slot is shown.
        drawGauge(bufferGraphics, 47, 298, hero, 2, 6);
        if (!upperLayerVisible) {
            g.setClip(106, 268, 28, 28);
            g.drawImage(cursorImage, 78, 268, 20);
            drawGauge(bufferGraphics, 103, 298, ally1, 2, 6);
        }
        if (!lowerLayerVisible) {
            g.setClip(162, 268, 28, 28);
            g.drawImage(cursorImage, 106, 268, 20);
            drawGauge(bufferGraphics, 159, 298, ally2, 2, 6);
        }
        // Resets the clip to the full 320-pixel-high screen so later drawing is not cut to the
        // last portrait.
        g.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    // Draws the frames of the HP and SP bars, then fills each 32 pixels wide bar in
    // proportion to current / max, in 16, 4 and 1 pixel steps.
    private void drawGauge(Graphics g, int x, int y, Character member, int rowBy, int fillBy) {
        int px = x;
        g.setClip(x, 298, 1, 5);
        g.drawImage(borderImage, x, 298, 20);
        px++;
        for (int i = 0; i < 2; ++i) {
            g.setClip(px, 298, 16, 5);
            g.drawImage(borderImage, px - 1, 298, 20);
            g.setClip(px, 299, 16, 3);
            g.drawImage(borderImage, px - 34, 299, 20);
            px += 16;
        }
        g.setClip(px, 298, 1, 5);
        g.drawImage(borderImage, px - 17, 298, 20);
        int sx = x;
        g.setClip(x, 304, 1, 5);
        g.drawImage(borderImage, x, 304, 20);
        sx++;
        for (int i = 0; i < 2; ++i) {
            g.setClip(sx, 304, 16, 5);
            g.drawImage(borderImage, sx - 1, 304, 20);
            g.setClip(sx, 305, 16, 3);
            g.drawImage(borderImage, sx - 34, 302, 20);
            sx += 16;
        }
        g.setClip(sx, 304, 1, 5);
        g.drawImage(borderImage, sx - 17, 304, 20);
        // HP fill
        int hp = 32 * member.hp / member.getMaxHp();
        int seg = hp >> 4;
        int fx = x + 1;
        for (int i = 0; i < seg; ++i) {
            g.setClip(fx, 299, 16, 3);
            // Every step size clips from the same sheet column 18, so the fill cell there must be
            // at least 16 pixels wide.
            g.drawImage(borderImage, fx - 18, 299, 20);
            fx += 16;
        }
        int rest = hp % 16;
        if (rest != 0) {
            int minor = rest >> 2;
            for (int i = 0; i < minor; ++i) {
                g.setClip(fx, 299, 4, 3);
                g.drawImage(borderImage, fx - 18, 299, 20);
                fx += 4;
            }
        }
        int single = rest % 4;
        if (single != 0) {
            for (int i = 0; i < single; ++i) {
                g.setClip(fx, 299, 1, 3);
                g.drawImage(borderImage, fx - 18, 299, 20);
                ++fx;
            }
        }
        // SP fill
        int sp = 32 * member.mp / member.getMaxMp();
        int spSeg = sp >> 4;
        int spx = x + 1;
        for (int i = 0; i < spSeg; ++i) {
            g.setClip(spx, 305, 16, 3);
            g.drawImage(borderImage, spx - 18, 302, 20);
            spx += 16;
        }
        int spRest = sp % 16;
        if (spRest != 0) {
            int minor = spRest >> 2;
            for (int i = 0; i < minor; ++i) {
                g.setClip(spx, 305, 4, 3);
                g.drawImage(borderImage, spx - 18, 302, 20);
                spx += 4;
            }
        }
        int spSingle = spRest % 4;
        if (spSingle != 0) {
            for (int i = 0; i < spSingle; ++i) {
                g.setClip(spx, 305, 1, 3);
                g.drawImage(borderImage, spx - 18, 302, 20);
                ++spx;
            }
        }
    }

    private void drawTopHud(Graphics g) {
        g.setClip(GameConfig.screenWidth - 144, 237, 64, 32);
        g.drawImage(windowImage, GameConfig.screenWidth - 144, 189, 20);
        g.setClip(GameConfig.screenWidth - 96, 237, 32, 32);
        g.drawImage(windowImage, GameConfig.screenWidth - 128, 189, 20);
        g.setClip(GameConfig.screenWidth - 64, 237, 64, 32);
        g.drawImage(windowImage, GameConfig.screenWidth - 96, 189, 20);
        g.setClip(GameConfig.screenWidth - 139, 242, 30, 24);
        // All five button frames are the same 30 x 24 cell at sheet column 34, row 145.
        g.drawImage(windowImage, GameConfig.screenWidth - 173, 97, 20);
        g.setClip(GameConfig.screenWidth - 113, 242, 30, 24);
        g.drawImage(windowImage, GameConfig.screenWidth - 147, 97, 20);
        g.setClip(GameConfig.screenWidth - 88, 242, 30, 24);
        g.drawImage(windowImage, GameConfig.screenWidth - 122, 97, 20);
        g.setClip(GameConfig.screenWidth - 62, 242, 30, 24);
        g.drawImage(windowImage, GameConfig.screenWidth - 96, 97, 20);
        g.setClip(GameConfig.screenWidth - 37, 242, 30, 24);
        g.drawImage(windowImage, GameConfig.screenWidth - 71, 97, 20);
        // The clip is reset before the sprite draws so that it is not cut to the last button
        // frame.
        g.setClip(0, 0, GameConfig.screenWidth, 320);
        levelUpSprite.draw(bufferGraphics);
        levelUpSprite.nextFrame();
        g.setClip(GameConfig.screenWidth - 131, 244, 16, 17);
        // Icons come from columns 0, 16, 32, 64 and 48 in button order, so the fourth and fifth
        // are not in sheet order.
        g.drawImage(hpBarImage, GameConfig.screenWidth - 131, 244, 20);
        g.setClip(GameConfig.screenWidth - 105, 244, 16, 17);
        g.drawImage(hpBarImage, GameConfig.screenWidth - 121, 244, 20);
        g.setClip(GameConfig.screenWidth - 80, 244, 16, 17);
        g.drawImage(hpBarImage, GameConfig.screenWidth - 112, 244, 20);
        g.setClip(GameConfig.screenWidth - 54, 244, 16, 17);
        g.drawImage(hpBarImage, GameConfig.screenWidth - 118, 244, 20);
        g.setClip(GameConfig.screenWidth - 29, 244, 16, 17);
        g.drawImage(hpBarImage, GameConfig.screenWidth - 77, 244, 20);
        byte rage = activeCharacter.getRage();
        // Blinks the alert over the fourth button while the level is 10 or more
        if (rage >= 10) {
            // The counter rises before the test, giving a 10-frame cycle: values 1 to 4 show the
            // 16 x 17 icon, 5 to 10 show the 20 x 21 icon from sheet column 16, and 10 resets the
            // count to 0. Below level 10 the counter is left untouched, so the next blink resumes
            // mid-cycle.
            ++tipIndex;
            if (tipIndex < 5) {
                g.setClip(GameConfig.screenWidth - 54, 244, 16, 17);
                g.drawImage(expBarImage, GameConfig.screenWidth - 54, 242, 20);
            } else {
                g.setClip(GameConfig.screenWidth - 56, 242, 20, 21);
                g.drawImage(expBarImage, GameConfig.screenWidth - 56 - 16, 242, 20);
                if (tipIndex >= 10) {
                    tipIndex = 0;
                }
            }
        }
    }
/**
 * Draws the HUD, target markers and the option and item menus. All layout assumes a 320-pixel-tall
 * screen, with GameConfig.screenWidth supplying the width.
 */

    /**
     * Each tile is drawn by clipping to the target rectangle and placing the whole sheet so the
     * wanted source region lands inside it. The source corner is (clipX - drawX, clipY - drawY).
     * Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawHud(Graphics graphics) {
        // bottom HUD: frame, portrait, HP/MP bars and values
        graphics.setClip(0, 272, 64, 48);
        // The left tile copies sheet columns 0-63 and the right tile columns 32-95. The four tiles
        // between them repeat columns 32-63. The tiles meet edge to edge only when GameConfig.screenWidth is
        // 240.
        graphics.drawImage(this.windowImage, 0, 272, 20);
        graphics.setClip(64, 272, 32, 48);
        graphics.drawImage(this.windowImage, 32, 272, 20);
        graphics.setClip(96, 272, 32, 48);
        graphics.drawImage(this.windowImage, 64, 272, 20);
        graphics.setClip(128, 272, 32, 48);
        graphics.drawImage(this.windowImage, 96, 272, 20);
        graphics.setClip(GameConfig.screenWidth - 80, 272, 32, 48);
        graphics.drawImage(this.windowImage, GameConfig.screenWidth - 112, 272, 20);
        graphics.setClip(GameConfig.screenWidth - 64, 272, 64, 48);
        graphics.drawImage(this.windowImage, GameConfig.screenWidth - 96, 272, 20);
        // Each slot selects a band of the portrait sheet: slot 0 uses rows 0-127, slot 1 rows
        // 128-239 and slot 2 rows 240-351. Any other slot draws no portrait.
        if(this.activeCharacter.slot == 0) {
            graphics.setClip(0, 197, 96, 128);
            graphics.drawImage(this.fontImage, 0, 197, 20);
        } else if(this.activeCharacter.slot == 1) {
            graphics.setClip(0, 213, 96, 112);
            graphics.drawImage(this.fontImage, 0, 85, 20);
        } else if(this.activeCharacter.slot == 2) {
            graphics.setClip(0, 213, 96, 112);
            graphics.drawImage(this.fontImage, 0, -27, 20);
        }

        // The bar frame is a 1-pixel cap at x 120, five 16-pixel segments, then a 1-pixel cap at x
        // 201, so the 80-pixel fill starts at x 121.
        int x = 120;
        graphics.setClip(120, 290, 1, 6);
        graphics.drawImage(this.borderImage, 120, 285, 20);
        ++x;

        int i;
        for(i = 0; i < 5; ++i) {
            graphics.setClip(x, 290, 16, 6);
            graphics.drawImage(this.borderImage, x - 1, 285, 20);
            graphics.setClip(x, 291, 16, 4);
            // The frame segment from sheet column 1 is drawn first. The empty trough, taken from
            // column 34, row 6, then covers its middle four rows.
            graphics.drawImage(this.borderImage, x - 34, 285, 20);
            x += 16;
        }

        graphics.setClip(x, 290, 1, 6);
        graphics.drawImage(this.borderImage, x - 17, 285, 20);
        int mpX = 120;
        graphics.setClip(120, 306, 1, 6);
        graphics.drawImage(this.borderImage, 120, 301, 20);
        ++mpX;

        for(i = 0; i < 5; ++i) {
            graphics.setClip(mpX, 306, 16, 6);
            graphics.drawImage(this.borderImage, mpX - 1, 301, 20);
            graphics.setClip(mpX, 307, 16, 4);
            // The MP trough and fill use sheet row 10 (307 - 297) instead of row 6.
            graphics.drawImage(this.borderImage, mpX - 34, 297, 20);
            mpX += 16;
        }

        graphics.setClip(mpX, 306, 1, 6);
        graphics.drawImage(this.borderImage, mpX - 17, 301, 20);
        // Bars are 80 pixels wide, so the fill is 80*hp/maxHp, truncated, then split into 16-pixel
        // blocks, 4-pixel runs and single pixels. For example, hp 37 of 50 gives 59 = 3 blocks
        // (48) + 2 runs (8) + 3 pixels. A max of zero throws ArithmeticException. A negative hp
        // draws no fill, and hp above the max draws fill past the 80-pixel trough.
        int hpWidth = 80 * this.activeCharacter.hp / this.activeCharacter.getMaxHp();
        int fillBlocks = hpWidth >> 4;
        int mod16 = hpWidth % 16;
        int fillRun = mod16 >> 2;
        int lastPixel = mod16 % 4;
        int px = 121;

        for(int j = 0; j < fillBlocks; ++j) {
            graphics.setClip(px, 291, 16, 4);
            // Every fill piece samples the sheet from column 18, row 6, whatever its width, so
            // blocks, runs and pixels look alike.
            graphics.drawImage(this.borderImage, px - 18, 285, 20);
            px += 16;
        }

        if(mod16 != 0) {
            for(int r = 0; r < fillRun; ++r) {
                graphics.setClip(px, 291, 4, 4);
                graphics.drawImage(this.borderImage, px - 18, 285, 20);
                px += 4;
            }
        }

        if(lastPixel != 0) {
            for(int r = 0; r < lastPixel; ++r) {
                graphics.setClip(px, 291, 1, 4);
                graphics.drawImage(this.borderImage, px - 18, 285, 20);
                ++px;
            }
        }

        // Same split as the HP bar. A max of zero throws ArithmeticException here too.
        int mpWidth = 80 * this.activeCharacter.mp / this.activeCharacter.getMaxMp();
        int mpFillBlocks = mpWidth >> 4;
        int mpMod16 = mpWidth % 16;
        int mpFillRun = mpMod16 >> 2;
        int mpLastPixel = mpMod16 % 4;
        int mpPx = 121;

        for(int j = 0; j < mpFillBlocks; ++j) {
            graphics.setClip(mpPx, 307, 16, 4);
            graphics.drawImage(this.borderImage, mpPx - 18, 297, 20);
            mpPx += 16;
        }

        if(mpMod16 != 0) {
            for(int r = 0; r < mpFillRun; ++r) {
                graphics.setClip(mpPx, 307, 4, 4);
                graphics.drawImage(this.borderImage, mpPx - 18, 297, 20);
                mpPx += 4;
            }
        }

        if(mpLastPixel != 0) {
            for(int r = 0; r < mpLastPixel; ++r) {
                graphics.setClip(mpPx, 307, 1, 4);
                graphics.drawImage(this.borderImage, mpPx - 18, 297, 20);
                ++mpPx;
            }
        }

        drawStatRow(graphics, this.activeCharacter.hp, this.activeCharacter.getMaxHp(), 130, 281, true);
        drawStatRow(graphics, this.activeCharacter.mp, this.activeCharacter.getMaxMp(), 130, 298, false);
        // Restores a full-screen clip so later drawing is not cut to the last one-pixel MP piece.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    private void drawMarkers(Graphics graphics) {
        this.hitSprite.draw(graphics);
        // Painting before advancing means each call shows the current frame and leaves the next
        // one ready for the following call.
        this.hitSprite.nextFrame();
        this.healSprite.draw(graphics);
        this.healSprite.nextFrame();
        this.magicSprite.draw(graphics);
        this.magicSprite.nextFrame();
    }

    private void hideMarkers() {
        this.hitSprite.setVisible(false);
        this.healSprite.setVisible(false);
        this.magicSprite.setVisible(false);
    }

    private void markSelectedEnemy() {
        // Sets selectedUnit as a side effect. shakeX must be a valid index into
        // actionQueue, or elementAt throws. A slot outside 0-2 leaves every marker unchanged.
        this.selectedUnit = (Unit)this.actionQueue.elementAt(this.shakeX);
        if(this.selectedUnit.slot == 0) {
            this.hitSprite.setAction(1);
            this.hitSprite.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
            this.healSprite.setVisible(false);
            this.magicSprite.setVisible(false);
        } else if(this.selectedUnit.slot == 1) {
            this.healSprite.setAction(1);
            this.healSprite.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
            this.hitSprite.setVisible(false);
            this.magicSprite.setVisible(false);
        } else if(this.selectedUnit.slot == 2) {
            this.magicSprite.setAction(1);
            this.magicSprite.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
            this.hitSprite.setVisible(false);
            this.healSprite.setVisible(false);
        }
    }

    private void markTargets() {
        // Mode 1 marks the single selected enemy and mode 2 marks a group. Any other mode, or a
        // group of zero or more than three, leaves the markers as they were.
        if(this.flashTime == 1) {
            this.markSelectedEnemy();
        } else {
            int targetCount;
            if(this.flashTime == 2) {
                targetCount = this.actionQueue.size();
                if(targetCount == 1) {
                    this.markSelectedEnemy();
                } else if(targetCount == 2) {
                    // With two enemies, each is marked by its own slot and the unused marker is
                    // not hidden. selectedUnit ends on the last enemy.
                    for(int j = 0; j < targetCount; ++j) {
                        this.selectedUnit = (Unit)this.actionQueue.elementAt(j);
                        if(this.selectedUnit.slot == 0) {
                            this.hitSprite.setAction(1);
                            this.hitSprite.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
                        } else if(this.selectedUnit.slot == 1) {
                            this.healSprite.setAction(1);
                            this.healSprite.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
                        } else if(this.selectedUnit.slot == 2) {
                            this.magicSprite.setAction(1);
                            this.magicSprite.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
                        }
                    }
                } else if(targetCount == 3) {
                    // With three enemies, the cursor picks a pair from the fixed units: 0 marks
                    // targetUnit and attackerUnit, 1 marks attackerUnit and defenderUnit, 2
                    // marks targetUnit and defenderUnit.
                    if(this.shakeX == 0) {
                        this.hitSprite.setAction(1);
                        this.hitSprite.setPosition(this.targetUnit.getScreenX(), this.targetUnit.getScreenY());
                        this.healSprite.setAction(1);
                        this.healSprite.setPosition(this.attackerUnit.getScreenX(), this.attackerUnit.getScreenY());
                        this.magicSprite.setVisible(false);
                    } else if(this.shakeX == 1) {
                        this.healSprite.setAction(1);
                        this.healSprite.setPosition(this.attackerUnit.getScreenX(), this.attackerUnit.getScreenY());
                        this.magicSprite.setAction(1);
                        this.magicSprite.setPosition(this.defenderUnit.getScreenX(), this.defenderUnit.getScreenY());
                        this.hitSprite.setVisible(false);
                    } else if(this.shakeX == 2) {
                        this.hitSprite.setAction(1);
                        this.hitSprite.setPosition(this.targetUnit.getScreenX(), this.targetUnit.getScreenY());
                        this.magicSprite.setAction(1);
                        this.magicSprite.setPosition(this.defenderUnit.getScreenX(), this.defenderUnit.getScreenY());
                        this.healSprite.setVisible(false);
                    }
                }
            }
        }
    }

    private void markActiveMember() {
        // Same slot-to-marker rule as markMember, but with mode 0 instead of 1.
        if(this.activeCharacter.slot == 0) {
            this.hitSprite.setAction(0);
            this.hitSprite.setPosition(this.activeCharacter.getScreenX(), this.activeCharacter.getScreenY());
            this.healSprite.setVisible(false);
            this.magicSprite.setVisible(false);
        } else if(this.activeCharacter.slot == 1) {
            this.healSprite.setAction(0);
            this.healSprite.setPosition(this.activeCharacter.getScreenX(), this.activeCharacter.getScreenY());
            this.hitSprite.setVisible(false);
            this.magicSprite.setVisible(false);
        } else if(this.activeCharacter.slot == 2) {
            this.magicSprite.setAction(0);
            this.magicSprite.setPosition(this.activeCharacter.getScreenX(), this.activeCharacter.getScreenY());
            this.hitSprite.setVisible(false);
            this.healSprite.setVisible(false);
        }
    }

    private void markMember(Character member) {
        if(member.slot == 0) {
            this.hitSprite.setAction(1);
            this.hitSprite.setPosition(member.getScreenX(), member.getScreenY());
            this.healSprite.setVisible(false);
            this.magicSprite.setVisible(false);
        } else if(member.slot == 1) {
            this.healSprite.setAction(1);
            this.healSprite.setPosition(member.getScreenX(), member.getScreenY());
            this.hitSprite.setVisible(false);
            this.magicSprite.setVisible(false);
        } else if(member.slot == 2) {
            this.magicSprite.setAction(1);
            this.magicSprite.setPosition(member.getScreenX(), member.getScreenY());
            this.hitSprite.setVisible(false);
            this.healSprite.setVisible(false);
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
        graphics.drawImage(this.arrowImage, -11, -36, 20);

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
        int optionCount = this.activeCharacter.skills.size();  // draws option names
        // The clip is reset first so names are not cut by the last frame tile's clip.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        graphics.setColor(0);
        graphics.setFont(TextRenderer.font);
        cy = 56;
        for(j = 0; j < optionCount; ++j) {
            graphics.drawString(((Option)this.activeCharacter.skills.elementAt(j)).getName(), 43, cy, 20);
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
        // shakeTime must be below the option count. The size check only covers the empty list.
        if(this.activeCharacter.skills.size() != 0) {
            TextRenderer.drawWrapped(graphics, ((Option)this.activeCharacter.skills.elementAt(this.shakeTime)).getDescription(), 141, 202, 55, 0, 0, 15, 15); // draws the selected option's description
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
        graphics.drawImage(this.arrowImage, -26, -12, 20);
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
        if(this.missionList.size() > 5) {
            if(this.shakeTime <= 2) {
                qx = 0;
                endIndex = 5;
            } else if(this.shakeTime > 2 && this.shakeTime < this.missionList.size() - 2) {
                qx = this.shakeTime - 2;
                endIndex = this.shakeTime + 3;
            } else if(this.shakeTime >= this.missionList.size() - 2) {
                qx = this.missionList.size() - 5;
                endIndex = this.missionList.size();
            }
        } else {
            qx = 0;
            endIndex = this.missionList.size();
        }

        for(j = qx; j < endIndex; ++j) {         // draws item names and prices
            Item item = (Item)this.missionList.elementAt(j);
            graphics.setClip(55, cy, 200, 21);
            graphics.setColor(0);
            graphics.drawString(item.getName(), 55, cy, 20);
            graphics.setColor(0);
            graphics.drawString(String.valueOf(item.getPrice()), 158, cy, 20);
            cy += 24;
        }

        // shakeTime must be below the list size; only an empty list is guarded. The clip
        // confines the wrapped text to x 47-192, y 163-207.
        if(this.missionList.size() != 0) {
            Item item = (Item)this.missionList.elementAt(this.shakeTime);
            graphics.setClip(47, 163, 145, 44);
            TextRenderer.drawWrapped(graphics, item.getDescription(), 46, 207, 145, 0, 0, 8, 5); // draws item description
        }

    }
  private void drawStatusBar(final Graphics g, final Image img, final int x, final int y) {
    final int[] charXOffsets;
    // Digit widths in the digit strip; charXOffsets holds each digit's x offset in that strip, the
    // running sum of the widths before it (7, 7+6=13, 13+7=20).
    final int[] charWidths = new int[] { 7, 6, 7, 8, 8, 8, 8, 8, 8, 8 };
    (charXOffsets = new int[10])[1] = 7;
    charXOffsets[2] = 13;
    charXOffsets[3] = 20;
    charXOffsets[4] = 28;
    charXOffsets[5] = 36;
    charXOffsets[6] = 44;
    charXOffsets[7] = 52;
    charXOffsets[8] = 60;
    charXOffsets[9] = 68;

    // frame: top row, eight middle rows and bottom row, each a left piece, six middle tiles and a right piece
    int cy = 39;
    // The frame spans 17+6*16+13 = 126 pixels from x 57 and 19+8*16+19 = 166 pixels from y 39;
    // each piece is clipped and the sheet shifted so its source sits under the clip.
    g.setClip(57, 39, 17, 19);
    g.drawImage(img, 57, -127, 20);
    int topX = 57 + 17;
    for (int j = 0; j < 6; ++j) {
      g.setClip(topX, 39, 16, 19);
      g.drawImage(img, topX - 3, -127, 20);
      topX += 16;
    }

    g.setClip(topX, 39, 13, 19);
    g.drawImage(img, topX - 9, -127, 20);
    cy += 19;
    for (int k = 0; k < 8; ++k) {
      g.setClip(57, cy, 17, 16);
      g.drawImage(img, 57, cy - 169, 20);
      int rowX = 57 + 17;
      for (int l = 0; l < 6; ++l) {
        g.setClip(rowX, cy, 16, 16);
        g.drawImage(img, rowX - 3, cy - 169, 20);
        rowX += 16;
      }

      g.setClip(rowX, cy, 13, 16);
      g.drawImage(img, rowX - 9, cy - 169, 20);
      cy += 16;
    }

    g.setClip(57, cy, 17, 19);
    g.drawImage(img, 57, cy - 169, 20);
    int bottomX = 57 + 17;
    for (int i = 0; i < 6; ++i) {
      g.setClip(bottomX, cy, 16, 19);
      g.drawImage(img, bottomX - 3, cy - 169, 20);
      bottomX += 16;
    }

    g.setClip(bottomX, cy, 13, 19);
    g.drawImage(img, bottomX - 9, cy - 169, 20);
    g.setClip(bottomX, cy, 13, 19);
    g.drawImage(this.arrowImage, bottomX - 9, cy - 169, 20);
    // Stat rows are 20 pixels apart: level at 44, HP at 64, MP at 84, then five rows from 104.
    int rowY = 42;
    g.setClip(70, 44, 23, 11);
    g.drawImage(this.arrowImage, 70, -11, 20);
    g.setClip(103, 46, 30, 8);
    // npcCharacter must be set before this is drawn.
    drawDigitString(g, this.frameImage, this.npcCharacter.level, 103, 46, charWidths, 8, charXOffsets, 0, 1);
    rowY += 20;
    g.setClip(70, 64, 23, 11);
    g.drawImage(this.arrowImage, 70, -13, 20);
    g.setClip(103, 66, 30, 8);
    drawDigitString(g, this.frameImage, this.npcCharacter.hp, 103, 66, charWidths, 8, charXOffsets, 0, 1);
    rowY += 20;
    g.setClip(130, 84, 60, 31);
    g.drawImage(this.mpBarImage, 130, -11, 20);
    g.setClip(70, 84, 23, 11);
    g.drawImage(this.arrowImage, 70, -4, 20);
    g.setClip(103, 86, 30, 8);
    drawDigitString(g, this.frameImage, this.npcCharacter.mp, 103, 86, charWidths, 8, charXOffsets, 0, 1);
    rowY += 20;
    for (int i = 0; i < 5; ++i) {
      g.setClip(70, rowY + 2, 23, 11);
      // The icon for row i comes from source row i*11 of arrowImage, an 11-pixel strip.
      g.drawImage(this.arrowImage, 70, rowY + 2 - i * 11, 20);
      if (i == 0) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.frameImage, this.npcCharacter.getAttack(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 1) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.frameImage, this.npcCharacter.getDefense(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 2) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.frameImage, this.npcCharacter.getAgility(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 3) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.frameImage, this.npcCharacter.getCritical(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 4) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.frameImage, this.npcCharacter.getDodge(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }

      rowY += 20;
    }
  }

  private void loadMap() {
    try {
      // The map record is a short length followed by width, height and width*height tile bytes in
      // row order.
      final byte[] mapBytes = new byte[input.readShort()];
      readBytes(mapBytes);
      final byte width = mapBytes[0];
      final byte height = mapBytes[1];
      // Width and height are signed bytes, so a map is at most 127 tiles on a side.
      this.saveData = new byte[height][width];
      this.eventFlags = new byte[height][width];
      for (int i = 0; i < height; ++i) {
        for (int j = 0; j < width; ++j) {
          byte stored = mapBytes[i * width + (j + 2)];
          // a negative tile value marks a flagged tile
          if (stored < 0) {
            // Stored values are one above the tile number: 5 gives tile 4 unflagged, -5 gives tile
            // 4 flagged, and 0 gives -1.
            this.saveData[i][j] = (byte)(-stored - 1);
            this.eventFlags[i][j] = 1;
          }
          else {
            this.saveData[i][j] = (byte)(stored - 1);
            this.eventFlags[i][j] = 0;
          }
        }
      }

      // Tiles are 16 pixels square, so a map 20 tiles wide is 320 pixels wide.
      this.tileWidth = this.saveData[0].length << 4;
      this.tileColumns = this.saveData.length << 4;
      this.tileHeight = this.tileWidth - GameConfig.halfScreenWidth;
      // 160 is half of the 320-pixel screen height used for clipping elsewhere, so the camera
      // stops one half screen before the edge.
      this.tileRows = this.tileColumns - 160;
      // A focus past the map edge matches none of these branches and leaves cameraX as it was.
      if (this.playerX <= GameConfig.halfScreenWidth) {
        this.cameraX = 0;
      }
      else if (GameConfig.halfScreenWidth < this.playerX && this.playerX < this.tileHeight) {
        this.cameraX = this.playerX - GameConfig.halfScreenWidth;
      }
      else if (this.tileHeight <= this.playerX && this.playerX <= this.tileWidth) {
        this.cameraX = this.tileHeight - GameConfig.halfScreenWidth;
      }

      // Example: tileColumns 480 gives tileRows 320; playerY 200 gives cameraY 40, and playerY 400
      // gives cameraY 160.
      if (this.playerY <= 160) {
        this.cameraY = 0;
      }
      else if (160 < this.playerY && this.playerY < this.tileRows) {
        this.cameraY = this.playerY - 160;
      }
      else if (this.tileRows <= this.playerY && this.playerY <= this.tileColumns) {
        this.cameraY = this.tileRows - 160;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private final void drawSortedSprites(final Graphics graphics) {
    int count;
    try {
      count = 0;
      // Entry types: 0 player, 1 sprite without shadow, 2 sprite with shadow, 3 and 4 the
      // companions; depth is the Y position.
      this.setDrawEntry(0, 0, 0, hero.getY());
      ++count;
      if (bossDefeated) {
        // Slot 1 is correct here because only the player entry precedes it.
        this.setDrawEntry(1, 0, 3, ally1.getY());
        ally1.setOffset(hero.getOffsetX(), hero.getOffsetY());
        ++count;
      }

      if (gameCleared) {
        this.setDrawEntry(count, 0, 4, ally2.getY());
        ally2.setOffset(hero.getOffsetX(), hero.getOffsetY());
        ++count;
      }

      // Sprite ranges alternate plain, shadowed, plain, shadowed, then a trailing group drawn
      // plain and left out on map 33. The draw arrays need room for money plus three
      // entries.
      for (int i = 0; i < money; ++i) {
        // The map's figures are drawn through the hero's view offset, the scroll of the map.
        enemySprites[i].setOffset(hero.getOffsetX(), hero.getOffsetY());
        if (i < this.menuIndex) {
          this.setDrawEntry(count, i, 1, enemySprites[i].getY());
          ++count;
        }
        else if (i < this.listTop) {
          this.setDrawEntry(count, i, 2, enemySprites[i].getY());
          ++count;
        }
        else if (i < this.listCount) {
          this.setDrawEntry(count, i, 1, enemySprites[i].getY());
          ++count;
        }
        else if (i >= this.listCount && i < this.pageCount - this.pageIndex) {
          this.setDrawEntry(count, i, 2, enemySprites[i].getY());
          ++count;
        }
        else if (i == this.pageCount - this.pageIndex) {
          if (playerHp != 33) {
            this.setDrawEntry(count, i, 1, enemySprites[i].getY());
            ++count;
          }

        }
        else if (i > this.pageCount - this.pageIndex && playerHp != 33) {
          this.setDrawEntry(count, i, 1, enemySprites[i].getY());
          ++count;
        }
      }

      // enemyCount is set only after the table is filled, so an exception above leaves the previous
      // frame's count.
      enemyCount = count;
      // sort entries by depth so that lower ones are drawn last
      for (int i = 0; i < count - 1; ++i) {
        for (int j = count - 1; j > i; --j) {
          // The strict comparison keeps equal depths in insertion order, so at the same Y the
          // player comes first and later entries overlap it.
          if (enemyMaxHp[j] - enemyMaxHp[j - 1] < 0) {
            int tmp;
            tmp = this.enemyMaxHp[j];

            enemyMaxHp[j] = enemyMaxHp[j - 1];
            enemyMaxHp[j - 1] = tmp;

            tmp = enemyIds[j];
            enemyIds[j] = enemyIds[j - 1];
            enemyIds[j - 1] = tmp;

            tmp = enemyHp[j];
            enemyHp[j] = enemyHp[j - 1];
            enemyHp[j - 1] = tmp;
          }
        }
      }
    }
    catch (final Exception ex) {
      System.out.println(new StringBuffer("ObjectDispose: ").append(ex).toString());
    }

    for (int j = 0; j < enemyCount; ++j) {
      switch (enemyIds[j]) {
      case 0: {
        if (canMove) {
          // The shadow is clipped to a 22x12 box at the feet and centered with anchor 3; the full
          // screen clip must be restored before the character is drawn.
          graphics.setClip(hero.getScreenX() - 11, hero.getScreenY() - 12, 22, 12);
          graphics.drawImage(numberImage, hero.getScreenX(), hero.getScreenY() - 6, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
          hero.draw(graphics);
          hero.nextFrame();
          // A hidden player neither draws nor advances its animation frame.
          continue;
        }
        continue;
      }
      case 1: {
        enemySprites[enemyHp[j]].draw(graphics);
        enemySprites[enemyHp[j]].nextFrame();
        continue;
      }
      case 2: {
        // The sprite still draws and animates when invisible; only its shadow is skipped.
        if (enemySprites[enemyHp[j]].visible) {
          graphics.setClip(enemySprites[enemyHp[j]].getScreenX() - 11, enemySprites[enemyHp[j]].getScreenY() - 8, 22, 12);
          graphics.drawImage(numberImage, enemySprites[enemyHp[j]].getScreenX(), enemySprites[enemyHp[j]].getScreenY() - 2, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        }

        enemySprites[enemyHp[j]].draw(graphics);
        enemySprites[enemyHp[j]].nextFrame();
        continue;
      }
      case 3: {
        if (ally1.visible) {
          graphics.setClip(ally1.getScreenX() - 11, ally1.getScreenY() - 12, 22, 12);
          graphics.drawImage(numberImage, ally1.getScreenX(), ally1.getScreenY() - 6, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
          ally1.draw(graphics);
          ally1.nextFrame();
          continue;
        }
        continue;
      }
      case 4: {
        if (ally2.visible) {
          graphics.setClip(ally2.getScreenX() - 11, ally2.getScreenY() - 12, 22, 12);
          graphics.drawImage(numberImage, ally2.getScreenX(), ally2.getScreenY() - 6, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
          ally2.draw(graphics);
          ally2.nextFrame();
          continue;
        }
        continue;
      }
      }
    }
  }

  private final void setDrawEntry(final int entry, final int index, final int type, final int depth) {
    enemyIds[entry] = type;
    enemyHp[entry] = index;
    enemyMaxHp[entry] = depth;
  }

  private static void drawReturnToMenuPrompt(final Graphics graphics) {
    graphics.setColor(0);
    graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    graphics.fillRect(0, 0, GameConfig.screenWidth, 320);
    graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    graphics.setFont(TextRenderer.font);
    graphics.setColor(16777215);
    // Anchor 17 centers the prompt horizontally; the two choices sit at the bottom left and,
    // offset by their own width, the bottom right.
    graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", GameConfig.screenWidth >> 1, 160, 17);
    graphics.drawString("\u662f", 0, 320 - TextRenderer.lineHeight(), 20);
    graphics.drawString("\u5426", GameConfig.screenWidth - TextRenderer.textWidth("\u5426"), 320 - TextRenderer.lineHeight(), 20);
  }

  private void initScript(final String path) {
    try {
      scriptText = path;
      scriptCommands = new short[8][2];
      scriptState = 0;
      scriptIndex = 0;
      scriptLine = 0;
      // Loading with false reads the variables and allocates the block table, so this must run
      // before any gotoScript.
      loadScriptBlock(scriptIndex, false);
      scriptPointers = new short[8];
    }
    catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void readScriptHeader(final DataInputStream dataInputStream, final boolean reload) {
    try {
      final short varCount;
      if (reload) {
        varCount = dataInputStream.readShort();
        // A reload skips the variable bytes plus the two-byte block count, keeping the current
        // variables and block table; 4 variables skip 6 bytes.
        dataInputStream.skip(varCount + 2);
      }
      else {
        scriptData = new byte[varCount = dataInputStream.readShort()];
        for (short i = 0; i < varCount; ++i) {
          scriptData[i] = dataInputStream.readByte();
        }

        scriptEvents = new short[dataInputStream.readShort()][][];
      }
    }
    catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Lines with header -1 are conditions: (operand, operator, operand) groups followed by a jump offset.
   * Other lines hold operands only.
   */
  private void loadScriptBlock(final int block, final boolean reload) {
    try {
      if (reload && scriptEvents[block] != null) {
        return;
      }
      // getResourceAsStream on String.class resolves relative names against java/lang, so
      // scriptText needs a leading slash.
      final DataInputStream dataInputStream = new DataInputStream(scriptText.getClass().getResourceAsStream(scriptText));
      readScriptHeader(dataInputStream, reload);
      // Skips block two-byte entries of the offset table; the entry read next is measured from just
      // after itself.
      dataInputStream.skip(block << 1);
      dataInputStream.skip(dataInputStream.readShort());
      final short lineCount = dataInputStream.readShort();
      scriptEvents[block] = new short[lineCount][];
      for (short line = 0; line < lineCount; ++line) {
        short pos = 0;
        final short header = dataInputStream.readShort();
        final byte operandCount = dataInputStream.readByte();
        if (header == -1) {
          // A condition line holds 2 header shorts, 5 per condition and 1 jump offset: two
          // conditions take 13 shorts. Other lines take 2 plus 2 per operand.
          scriptEvents[block][line] = new short[operandCount * 5 + 2 + 1];
        }
        else {
          scriptEvents[block][line] = new short[(operandCount << 1) + 2];
        }

        scriptEvents[block][line][pos++] = header;
        scriptEvents[block][line][pos++] = operandCount;
        for (short i = 0; i < operandCount; ++i) {
          if (header == -1) {
            readScriptOperand(dataInputStream, scriptEvents[block][line], pos);
            pos += 2;
            // The operator byte sits between the two operands of a condition.
            scriptEvents[block][line][pos++] = dataInputStream.readByte();
          }

          readScriptOperand(dataInputStream, scriptEvents[block][line], pos);
          pos += 2;
        }

        if (header == -1) {
          // The jump offset fills the last slot, where evalScriptCondition reads it.
          scriptEvents[block][line][pos] = dataInputStream.readShort();
        }
      }

      dataInputStream.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void unloadScript(final int block) {
    try {
      if (scriptEvents[block] == null) {
        return;
      }
      for (short i = 0; i < scriptEvents[block].length; ++i) {
        final short header;
        // Only operand-only lines have the two-short pair layout read below; condition lines use
        // five-short groups.
        if ((header = scriptEvents[block][i][0]) >= 0) {

          for (short nArgPairs = scriptEvents[block][i][1], pair = 0; pair < nArgPairs; ++pair) {
            final short opcode;
            if ((opcode = scriptEvents[block][i][2 + (pair << 1)]) == 13 || opcode == 14) {
              // free the string table slot used by this operand
              final short idx = scriptEvents[block][i][3 + (pair << 1)];
              scriptStack.setElementAt("", idx);
            }
          }
        }
      }

      scriptEvents[block] = null;
      choiceOpen = false;
      dialogOpen = false;
      // Clearing the block lets gotoScript load it again from the resource.
      playerLevel += 1;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads one typed operand and stores its type and value at the given offset.
   * String operands (types 13 and 14) are put into the string table and store their index.
   */
  private static void readScriptOperand(final DataInputStream dataInputStream, final short[] line, int offset) {
    try {
      short value;
      final byte type = dataInputStream.readByte();
      // Types 10, 11, 12 and 17 carry a short, 13 and 14 a char string, 15 and 16 a byte; any
      // other type reads nothing more and stores 0.
      switch (type) {
      case 10:
      case 11:
      case 12:
      case 17:
        value = dataInputStream.readShort();
        break;
      case 13:
      case 14: {
        String string = "";
        for (short length = dataInputStream.readShort(), i = 0; i < length; ++i) {
          string = new StringBuffer(String.valueOf(string)).append(dataInputStream.readChar()).toString();
        }

        // reuse a freed slot of the string table if there is one
        for (int slot = 0; slot < scriptStack.size(); ++slot) {
          final String entry;
          // Slots blanked by unloadScript are reused before the table grows.
          if ((entry = (String)scriptStack.elementAt(slot)) != null && entry.equals("")) {
            scriptStack.setElementAt(string, slot);
            value = (short)slot;
            line[offset++] = type;
            line[offset] = value;
            return;
          }
        }
        scriptStack.addElement(string);
        value = (short)(scriptStack.size() - 1);
        break;
      }
      case 15:
      case 16:
        value = (short)dataInputStream.readByte();
        break;
      default:
        value = 0;
        break;
      }
      line[offset++] = type;
      line[offset] = value;
    }
    catch (final Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Checks the conditions of the current line; at the first false one jumps by the offset stored at the line's end.
   */
  private void evalScriptCondition() {
    final short count = scriptEvents[scriptIndex][scriptLine][1];
    for (int i = 0; i < count; ++i) {
      // Each group is left type, left value, operator, right type, right value.
      final short leftType = scriptEvents[scriptIndex][scriptLine][2 + i * 5];
      final short leftValue = scriptEvents[scriptIndex][scriptLine][2 + i * 5 + 1];
      final short operator = scriptEvents[scriptIndex][scriptLine][2 + i * 5 + 2];
      final short rightType = scriptEvents[scriptIndex][scriptLine][2 + i * 5 + 3];
      final short rightValue = scriptEvents[scriptIndex][scriptLine][2 + i * 5 + 4];

      // operand type 10 refers to a script variable
      short left = leftValue;
      if (leftType == 10) {
        // The value is then an index into scriptData, and the byte is sign-extended.
        left = (short)scriptData[left];
      }

      short right = rightValue;
      if (rightType == 10) {
        right = (short)scriptData[right];
      }

      boolean holds = false;
      // Operators: 10 equal, 11 not equal, 12 less, 13 greater, 14 at most, 15 at least; any other
      // code counts as false.
      switch (operator) {
      case 10: {
        holds = (left == right);
        break;
      }
      case 12: {
        holds = (left < right);
        break;
      }
      case 11: {
        holds = (left != right);
        break;
      }
      case 13: {
        holds = (left > right);
        break;
      }
      case 14: {
        holds = (left <= right);
        break;
      }
      case 15: {
        holds = (left >= right);
        break;
      }
      }

      // Conditions are joined with and; when all hold, scriptLine is left unchanged.
      if (!holds) {
        final short offset = scriptEvents[scriptIndex][scriptLine][scriptEvents[scriptIndex][scriptLine].length - 1];
        scriptLine += offset;
        return;
      }
    }
  }

  private void gotoScript(final int block) {
    scriptIndex = (short)block;
    scriptLine = 0;
    // An already loaded block is kept, so revisiting it does not reread the resource.
    loadScriptBlock(scriptIndex, true);
  }

  private void stepScript() {
    try {
      // Exceptions from a command are printed and not passed to the caller.
      doAction();
    }
    catch (final Exception ex) {
      ex.printStackTrace();
    }
  }
/**
 * 游戏主画布类（Canvas）
 */

    // 执行当前脚本中的一条命令
    private void doAction() {
        try {
            // An out-of-range pointer makes the frame a no-op. advanceStep is not reached
            // either.
            if (scriptLine < 0 || scriptLine >= scriptEvents[scriptIndex].length) {
                return;
            }
            //解析script缓存数据
            if (scriptEvents[scriptIndex] == null) {
                loadScriptBlock(scriptIndex, true);
            }

            short cmd;
            // Command records are read as [command, parameter count, ..., p0, ..., p1, ...]. When
            // the command is -1 no parameters are copied, and scriptPointers still holds the previous
            // command's values.
            if ((cmd = scriptEvents[scriptIndex][scriptLine][0]) != -1) {
                short paramCount = scriptEvents[scriptIndex][scriptLine][1];
                int paramIndex = 3;
                // Parameters sit in every second slot starting at index 3. A count of 3 reads
                // slots 3, 5 and 7. scriptPointers must be at least paramCount long.
                for (int j = 0; j < paramCount; j++) {
                    // 把数据取出放到参数数组
                    scriptPointers[j] = scriptEvents[scriptIndex][scriptLine][paramIndex];
                    paramIndex += 2;
                }
            }
            // keyReleased 为 true 时表示命令首次执行，需要先初始化
            switch (cmd) {
                case -6:
                    unloadScript(scriptPointers[0]);
                    break;
                case -5:
                    loadScriptBlock(scriptPointers[0], true);
                    break;
                case -4:
                    resetScriptStack();
                    break;
                case -3:
                    // 跳回
                    if (scriptState > 0) {
                        popScriptNode();
                        break;
                    }
                    return;
                case -2:
                    // 跳转：使用调用返回
                    pushScriptNode();
                    loadScriptBlock(scriptIndex, true);
                    return;
                case -1:
                    evalScriptCondition();
                    break;
                case 1: {
                    String firstText = (String) scriptStack.elementAt(scriptPointers[0]);
                    String secondText = (String) scriptStack.elementAt(scriptPointers[1]);
                    printChoice(scriptPointers[4], firstText, secondText);
                    break;
                }
                case 2:
                    // The first frame only fetches the text. Later frames draw it.
                    if (keyReleased) {
                        popupText = (String) scriptStack.elementAt(scriptPointers[0]);
                        keyReleased = false;
                        break;
                    }
                    drawMessageBox(popupText);
                    break;
                case 3: {
                    short varIndex = scriptPointers[0];
                    short value = scriptPointers[1];
                    // The value is narrowed to a byte, so 300 becomes 44. Slots 0–2 are also
                    // mirrored into playerMp, taskProgress and canMove, and for slot 2 only 0 and
                    // 1 change canMove.
                    scriptData[varIndex] = (byte) value;
                    if (varIndex == 0) {
                        playerMp = scriptData[varIndex];
                    } else if (varIndex == 1) {
                        taskProgress = scriptData[varIndex];
                    } else if (varIndex == 2) {
                        byte flag;
                        if ((flag = scriptData[varIndex]) == 0) {
                            canMove = false;
                        } else if (flag == 1) {
                            canMove = true;
                        }
                    }
                    scriptLine++;
                    break;
                }
                case 4:
                    // 角色移动到指定坐标
                    if (keyReleased) {
                        short who = scriptPointers[0];
                        short action = scriptPointers[1];
                        short dir = scriptPointers[2];
                        short dest = scriptPointers[3];
                        // Direction codes are 1 up (Y decreases), 2 down, 3 left and 4 right, and
                        // popupY is the distance in pixels along that axis. Any other code
                        // leaves popupY at 0, so the command ends on the next frame.
                        popupWidth = dir;
                        if (who == 1) {
                            hero.setAction(action);
                            popupHeight = 1;
                            if (popupWidth == 1) {
                                popupY = hero.getY() - dest;
                                setWalkAnimation(1, true);
                            } else if (popupWidth == 2) {
                                popupY = dest - hero.getY();
                                setWalkAnimation(2, true);
                            } else if (popupWidth == 3) {
                                popupY = hero.getX() - dest;
                                setWalkAnimation(3, true);
                            } else if (popupWidth == 4) {
                                popupY = dest - hero.getX();
                                setWalkAnimation(4, true);
                            }
                        } else if (who == 2) {
                            ally1.setAction(action);
                            popupHeight = 2;
                            if (popupWidth == 1) {
                                popupY = ally1.getY() - dest;
                            } else if (popupWidth == 2) {
                                popupY = dest - ally1.getY();
                            } else if (popupWidth == 3) {
                                popupY = ally1.getX() - dest;
                            } else if (popupWidth == 4) {
                                popupY = dest - ally1.getX();
                            }
                        } else if (who == 3) {
                            ally2.setAction(action);
                            popupHeight = 3;
                            if (popupWidth == 1) {
                                popupY = ally2.getY() - dest;
                            } else if (popupWidth == 2) {
                                popupY = dest - ally2.getY();
                            } else if (popupWidth == 3) {
                                popupY = ally2.getX() - dest;
                            } else if (popupWidth == 4) {
                                popupY = dest - ally2.getX();
                            }
                        } else if (who > 3) {
                            // dropTable rows map a script id (column 0) to an enemySprites index
                            // (column 1). The loop does not stop at the first match, so the last
                            // matching row wins. With no match, popupHeight and popupY keep their
                            // earlier values.
                            for (int i = 0; i < subMenuTop; i++) {
                                if (dropTable[i][0] == who) {
                                    // From here popupHeight holds a sprite index rather than the
                                    // script id, and the stepping branch below uses it as that
                                    // index.
                                    popupHeight = dropTable[i][1];
                                    enemySprites[popupHeight].setAction(action);
                                    if (popupWidth == 1) {
                                        popupY = enemySprites[popupHeight].getY() - dest;
                                    } else if (popupWidth == 2) {
                                        popupY = dest - enemySprites[popupHeight].getY();
                                    } else if (popupWidth == 3) {
                                        popupY = enemySprites[popupHeight].getX() - dest;
                                    } else if (popupWidth == 4) {
                                        popupY = dest - enemySprites[popupHeight].getX();
                                    }
                                }
                            }
                        }
                        keyReleased = false;
                        break;
                    }
                    // The count is raised before the comparison. A distance of 40 at moveSpeed 4
                    // moves on 9 frames (popupX 4 to 36), and the frame where popupX reaches
                    // 40 ends the command. A negative distance (destination behind the mover) ends
                    // it on the first such frame without moving.
                    popupX += moveSpeed;
                    if (popupX < popupY) {
                        if (popupHeight == 1) {
                            if (popupWidth == 1) {
                                stepUp();
                                break;
                            }
                            if (popupWidth == 2) {
                                stepDown();
                                break;
                            }
                            if (popupWidth == 3) {
                                stepLeft();
                                break;
                            }
                            if (popupWidth == 4) {
                                stepRight();
                            }
                            break;
                        }
                        if (popupHeight == 2) {
                            if (popupWidth == 1) {
                                ally1.move(0, -moveSpeed);
                                break;
                            }
                            if (popupWidth == 2) {
                                ally1.move(0, moveSpeed);
                                break;
                            }
                            if (popupWidth == 3) {
                                ally1.move(-moveSpeed, 0);
                                break;
                            }
                            if (popupWidth == 4) {
                                ally1.move(moveSpeed, 0);
                            }
                            break;
                        }
                        if (popupHeight == 3) {
                            if (popupWidth == 1) {
                                ally2.move(0, -moveSpeed);
                                break;
                            }
                            if (popupWidth == 2) {
                                ally2.move(0, moveSpeed);
                                break;
                            }
                            if (popupWidth == 3) {
                                ally2.move(-moveSpeed, 0);
                                break;
                            }
                            if (popupWidth == 4) {
                                ally2.move(moveSpeed, 0);
                            }
                            break;
                        }
                        if (popupHeight > 3) {
                            if (popupWidth == 1) {
                                enemySprites[popupHeight].move(0, -moveSpeed);
                                break;
                            }
                            if (popupWidth == 2) {
                                enemySprites[popupHeight].move(0, moveSpeed);
                                break;
                            }
                            if (popupWidth == 3) {
                                enemySprites[popupHeight].move(-moveSpeed, 0);
                                break;
                            }
                            if (popupWidth == 4) {
                                enemySprites[popupHeight].move(moveSpeed, 0);
                            }
                        }
                        break;
                    }
                    // Reset every per-command field so the next command that moves a character
                    // starts from keyReleased = true and a zero count.
                    scriptLine++;
                    popupX = 0;
                    popupHeight = 0;
                    popupWidth = 0;
                    popupY = 0;
                    keyReleased = true;
                    break;
                case 5:
                    // 画面渐暗
                    if (!autoText) {
                        // Fades 2 units per frame up to 32. drawLetterbox gets 2, 4, ... 32 over 16
                        // frames, then the 17th frame fills fully, marks the screen faded and
                        // advances.
                        popupY = 32;
                        popupX += 2;
                        if (popupX <= popupY) {
                            drawLetterbox(bufferGraphics, popupX);
                            break;
                        }
                        drawFixedLetterbox(bufferGraphics, 32);
                        popupX = 0;
                        autoText = true;
                        scriptLine++;
                    }
                    break;
                case 6:
                    // 画面渐亮
                    if (autoText) {
                        autoText = false;
                        break;
                    }
                    popupY = 32;
                    popupX += 2;
                    if (popupY - popupX >= 0) {
                        drawLetterbox(bufferGraphics, popupY - popupX);
                        break;
                    }
                    scriptLine++;
                    popupX = 0;
                    break;
                case 7:
                    waitKey = true;
                    scriptLine++;
                    break;
                case 8: {
                    // 对话框：说话人、表情气泡和头像
                    if (keyReleased) {
                        popupText = (String) scriptStack.elementAt(scriptPointers[0]);
                        popupColor = scriptPointers[1];
                        short who = scriptPointers[2];
                        popupTimer = scriptPointers[3];
                        noticeText = (String) scriptStack.elementAt(scriptPointers[4]);
                        noticeType = (byte) TextRenderer.countLines(noticeText, 204);
                        if (popupColor != 0) {
                            if (who == 1) {
                                stepCount = hero.getScreenX();
                                encounterSteps = hero.getScreenY();
                            } else if (who == 2) {
                                stepCount = ally1.getScreenX();
                                encounterSteps = ally1.getScreenY();
                            } else if (who == 3) {
                                stepCount = ally2.getScreenX();
                                encounterSteps = ally2.getScreenY();
                            } else if (who > 3) {
                                for (int i = 0; i < subMenuTop; i++) {
                                    if (dropTable[i][0] == who) {
                                        stepCount = enemySprites[dropTable[i][1]].getScreenX();
                                        encounterSteps = enemySprites[dropTable[i][1]].getScreenY();
                                    }
                                }
                            }
                            // The bubble is placed 12 px left of and 68 px above the speaker's
                            // screen position. The same stepCount/encounterSteps fields are reused by case
                            // 10 as scroll distances.
                            stepCount -= 12;
                            encounterSteps -= 68;
                        }
                        // Text needing more than two lines at width 204 switches the box into
                        // scrolling mode, starting at line 0.
                        if (noticeType > 2) {
                            noticeVisible = true;
                            noticeY = 0;
                            noticeTimer = 0;
                        } else {
                            noticeVisible = false;
                        }
                        textDone = true;
                        keyReleased = false;
                        break;
                    }
                    int portraitX = 0;
                    int portraitY = 0;
                    // Expression overlays are 46 x 39 cells. Columns start at x 96, 142 and 188,
                    // with rows at y 0 (expressions 1–3) and y 39 (4–6). Expression 0 or an
                    // unlisted value keeps offset 0,0.
                    switch (popupTimer) {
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
                    if (popupColor != 0) {
                        // The bubble animation cycles over 7 ticks. Ticks 1–2 shift the sheet up
                        // 20 px to show its second row, and ticks 3–7 show the first row. Tick 7
                        // resets the counter.
                        popupState++;
                        int bounce = 0;
                        if (popupState < 3) {
                            bounce = 20;
                        } else if (popupState > 6) {
                            bounce = 0;
                            popupState = 0;
                        }
                        bufferGraphics.setClip(stepCount, encounterSteps, 24, 20);
                        // Bubble frames are 24 px wide in one strip, so emote n starts at x (n -
                        // 1) * 24 in faceImage.
                        bufferGraphics.drawImage(faceImage, stepCount - (popupColor - 1) * 24, encounterSteps - bounce, 20);
                    }
                    // The name plate is built from five clipped slices of iconImage, each clip
                    // drawn 64 px below the sheet origin (239 vs 175). The first slice is 22 px
                    // from sheet x 0. The next three repeat the 16 px slice at sheet x 4. The last
                    // takes sheet x 16. GameConfig.screenWidth must be at least 86 for the plate to stay on
                    // screen.
                    bufferGraphics.setClip(GameConfig.screenWidth - 86, 239, 22, 24);
                    bufferGraphics.drawImage(iconImage, GameConfig.screenWidth - 86, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 64, 239, 16, 24);
                    bufferGraphics.drawImage(iconImage, GameConfig.screenWidth - 64 - 4, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 48, 239, 16, 24);
                    bufferGraphics.drawImage(iconImage, GameConfig.screenWidth - 48 - 4, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 32, 239, 16, 24);
                    bufferGraphics.drawImage(iconImage, GameConfig.screenWidth - 32 - 4, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 16, 239, 16, 24);
                    bufferGraphics.drawImage(iconImage, GameConfig.screenWidth - 16 - 16, 175, 20);
                    // 16777215 is 0xFFFFFF, white. Anchor 20 throughout is Graphics.TOP |
                    // Graphics.LEFT.
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    bufferGraphics.drawString(popupText, GameConfig.screenWidth - 80, 242, 20);
                    // Each recognised speaker name selects its own region of fontImage. Any
                    // other name draws no portrait.
                    if (popupText.equals("\u90d1\u5b87")) {
                        // The clip and the draw point coincide, so this speaker's base portrait
                        // starts at sheet y 0. The second clip copies the 16 x 32 area at sheet x
                        // 96, y 96 beside it.
                        bufferGraphics.setClip(0, 136, 96, 128);
                        bufferGraphics.drawImage(fontImage, 0, 136, 20);
                        bufferGraphics.setClip(96, 232, 16, 32);
                        bufferGraphics.drawImage(fontImage, 0, 136, 20);
                        if (popupTimer != 0) {
                            bufferGraphics.setClip(25, 163, 46, 39);
                            bufferGraphics.drawImage(fontImage, 25 - portraitX, 163 - portraitY, 20);
                        }
                        break;
                    }
                    if (popupText.equals("\u6770\u514b")) {
                        bufferGraphics.setClip(0, 152, 96, 112);
                        // This speaker's portrait sits 128 px down the sheet (clip y 152, draw y
                        // 24). The overlay subtracts the same 128.
                        bufferGraphics.drawImage(fontImage, 0, 24, 20);
                        if (popupTimer != 0) {
                            bufferGraphics.setClip(18, 174, 46, 39);
                            bufferGraphics.drawImage(fontImage, 18 - portraitX, 174 - portraitY - 128, 20);
                        }
                        break;
                    }
                    if (popupText.equals("\u60e0\u5b50")) {
                        bufferGraphics.setClip(0, 152, 96, 112);
                        // This speaker's portrait sits 240 px down the sheet (clip y 152, draw y
                        // -88). The overlay subtracts the same 240.
                        bufferGraphics.drawImage(fontImage, 0, -88, 20);
                        if (popupTimer != 0) {
                            bufferGraphics.setClip(34, 176, 46, 39);
                            bufferGraphics.drawImage(fontImage, 34 - portraitX, 176 - portraitY - 240, 20);
                        }
                    }
                    break;
                }
                case 9:
                    waitKey = false;
                    scriptLine++;
                    break;
                case 10:
                    // 镜头移动到指定坐标，负值表示该方向不移动
                    if (keyReleased) {
                        attackFrame = scriptPointers[0];
                        hurtFrame = scriptPointers[1];
                        // A negative target means that axis is not scrolled. With both negative
                        // the command is skipped immediately via return.
                        if (attackFrame < 0 && hurtFrame < 0) {
                            scriptLine++;
                            return;
                        }
                        // Distances are measured from the current map view. mapView.scroll and
                        // hero.shiftScreen move together so the leader keeps its place on the
                        // map while the view moves.
                        stepCount = attackFrame - mapView.getViewX();
                        encounterSteps = hurtFrame - mapView.getViewY();
                        keyReleased = false;
                        break;
                    }
                    if (attackFrame < 0 && hurtFrame > 0) {
                        // Movement advances in whole steps of moveSpeed and is compared only
                        // afterwards. An offset of 10 at moveSpeed 4 scrolls 4, 4, 4 before the check
                        // succeeds.
                        if (encounterSteps > 0 && battleBgY < encounterSteps) {
                            mapView.scroll(0, moveSpeed);
                            hero.shiftScreen(0, moveSpeed);
                            battleBgY += moveSpeed;
                            break;
                        }
                        if (encounterSteps < 0 && battleBgY > encounterSteps) {
                            mapView.scroll(0, -moveSpeed);
                            hero.shiftScreen(0, -moveSpeed);
                            battleBgY -= moveSpeed;
                            break;
                        }
                        if (encounterSteps > 0 && battleBgY >= encounterSteps || encounterSteps < 0 && battleBgY <= encounterSteps) {
                            scriptLine++;
                            stepCount = 0;
                            encounterSteps = 0;
                            battleBgX = 0;
                            battleBgY = 0;
                            attackFrame = 0;
                            hurtFrame = 0;
                            keyReleased = true;
                        }
                        break;
                    }
                    if (attackFrame > 0 && hurtFrame < 0) {
                        if (stepCount > 0 && battleBgX < stepCount) {
                            mapView.scroll(moveSpeed, 0);
                            hero.shiftScreen(moveSpeed, 0);
                            battleBgX += moveSpeed;
                            break;
                        }
                        if (stepCount < 0 && battleBgX > stepCount) {
                            mapView.scroll(-moveSpeed, 0);
                            hero.shiftScreen(-moveSpeed, 0);
                            battleBgX -= moveSpeed;
                            break;
                        }
                        if (stepCount > 0 && battleBgX >= stepCount || stepCount < 0 && battleBgX <= stepCount) {
                            scriptLine++;
                            stepCount = 0;
                            encounterSteps = 0;
                            battleBgX = 0;
                            battleBgY = 0;
                            attackFrame = 0;
                            hurtFrame = 0;
                            keyReleased = true;
                        }
                        break;
                    }
                    // Both axes step in the same frame and finish independently. An axis with
                    // offset 0 counts as reached on its first frame. The command advances only
                    // when fastForward and skipEvent are both set, and both are cleared for the next
                    // use.
                    if (attackFrame >= 0 && hurtFrame >= 0) {
                        if (stepCount > 0 && battleBgX < stepCount) {
                            mapView.scroll(moveSpeed, 0);
                            hero.shiftScreen(moveSpeed, 0);
                            battleBgX += moveSpeed;
                        } else if (stepCount < 0 && battleBgX > stepCount) {
                            mapView.scroll(-moveSpeed, 0);
                            hero.shiftScreen(-moveSpeed, 0);
                            battleBgX -= moveSpeed;
                        } else if (stepCount >= 0 && battleBgX >= stepCount || stepCount < 0 && battleBgX <= stepCount) {
                            fastForward = true;
                        }
                        if (encounterSteps > 0 && battleBgY < encounterSteps) {
                            mapView.scroll(0, moveSpeed);
                            hero.shiftScreen(0, moveSpeed);
                            battleBgY += moveSpeed;
                        } else if (encounterSteps < 0 && battleBgY > encounterSteps) {
                            mapView.scroll(0, -moveSpeed);
                            hero.shiftScreen(0, -moveSpeed);
                            battleBgY -= moveSpeed;
                        } else if (encounterSteps >= 0 && battleBgY >= encounterSteps || encounterSteps < 0 && battleBgY <= encounterSteps) {
                            skipEvent = true;
                        }
                        if (fastForward && skipEvent) {
                            scriptLine++;
                            stepCount = 0;
                            encounterSteps = 0;
                            battleBgX = 0;
                            battleBgY = 0;
                            attackFrame = 0;
                            hurtFrame = 0;
                            keyReleased = true;
                            fastForward = false;
                            skipEvent = false;
                        }
                    }
                    break;
                case 11:
                    // 主角自动行走
                    if (keyReleased) {
                        short dir = scriptPointers[0];
                        short dest = scriptPointers[1];
                        popupWidth = dir;
                        battleWon = true;
                        if (popupWidth == 1) {
                            popupY = hero.getY() - dest;
                            setWalkAnimation(1, battleWon);
                        } else if (popupWidth == 2) {
                            popupY = dest - hero.getY();
                            setWalkAnimation(2, battleWon);
                        } else if (popupWidth == 3) {
                            popupY = hero.getX() - dest;
                            setWalkAnimation(3, battleWon);
                        } else if (popupWidth == 4) {
                            popupY = dest - hero.getX();
                            setWalkAnimation(4, battleWon);
                        }
                        keyReleased = false;
                        break;
                    }
                    popupX += moveSpeed;
                    if (popupX < popupY) {
                        if (popupWidth == 1) {
                            stepUp();
                            break;
                        }
                        if (popupWidth == 2) {
                            stepDown();
                            break;
                        }
                        if (popupWidth == 3) {
                            stepLeft();
                            break;
                        }
                        if (popupWidth == 4) {
                            stepRight();
                        }
                        break;
                    }
                    scriptLine++;
                    popupX = 0;
                    popupY = 0;
                    keyReleased = true;
                    battleWon = false;
                    break;
                case 12: {
                    short who = scriptPointers[0];
                    short action = scriptPointers[1];
                    if (who == 1) {
                        hero.setAction(action);
                    } else if (who == 2) {
                        ally1.setAction(action);
                    } else if (who == 3) {
                        ally2.setAction(action);
                    } else if (who > 3) {
                        for (int i = 0; i < subMenuTop; i++) {
                            if (dropTable[i][0] == who) {
                                enemySprites[dropTable[i][1]].setAction(action);
                            }
                        }
                    }
                    scriptLine++;
                    break;
                }
                case 13:
                    // 播放一次特效动画
                    if (keyReleased) {
                        short x = scriptPointers[0];
                        short y = scriptPointers[1];
                        short action = scriptPointers[2];
                        chestSprite.setPosition(x, y);
                        chestSprite.playAction(action, false);
                        keyReleased = false;
                        break;
                    }
                    chestSprite.draw(bufferGraphics);
                    chestSprite.nextFrame();
                    if (chestSprite.finished) {
                        scriptLine++;
                        keyReleased = true;
                    }
                    break;
                case 14: {
                    short who;
                    if ((who = scriptPointers[0]) == 2) {
                        ally1.setPosition(battleTurn, battleRound);
                        ally1.setVisible(false);
                        ally1.setOffset(hero.getOffsetX(), hero.getOffsetY());
                        // The follower starts hidden at the leader's map position and shares the
                        // leader's screen offset. The static flag makes the follow state visible
                        // across instances.
                        bossDefeated = true;
                    } else if (who == 3) {
                        ally2.setPosition(battleTurn, battleRound);
                        ally2.setVisible(false);
                        ally2.setOffset(hero.getOffsetX(), hero.getOffsetY());
                        gameCleared = true;
                    }
                    scriptLine++;
                    break;
                }
                case 15: {
                    short who;
                    if ((who = scriptPointers[0]) == 2) {
                        ally1.setVisible(false);
                        bossDefeated = false;
                        // Stopping a follower hides it and clears its screen offset.
                        ally1.setOffset(0, 0);
                    } else if (who == 3) {
                        ally2.setVisible(false);
                        gameCleared = false;
                        ally2.setOffset(0, 0);
                    }
                    scriptLine++;
                    break;
                }
                case 16:
                    // Saves the battle ids and the leader's current position and facing as the
                    // return point, then switches subMode to 5.
                    dialogId = scriptPointers[0];
                    dialogPage = scriptPointers[1];
                    firstEnter = false;
                    unloadScript(scriptIndex);
                    playerX = battleTurn;
                    playerY = battleRound;
                    targetX = storyStep;
                    // Script directions 1–4 become entry directions 3, 0, 1 and 2, while
                    // storyStep keeps the 1–4 code. Any other value leaves both unchanged.
                    // Case 18 uses the same table.
                    if (targetX == 1) {
                        targetX = 3;
                        storyStep = 1;
                    } else if (targetX == 2) {
                        targetX = 0;
                        storyStep = 2;
                    } else if (targetX == 3) {
                        targetX = 1;
                        storyStep = 3;
                    } else if (targetX == 4) {
                        targetX = 2;
                        storyStep = 4;
                    }
                    subMode = 5;
                    dialogActive = true;
                    break;
                case 17:
                    // 播放动作，结束后切换到指定动作
                    if (keyReleased) {
                        // popupHeight and popupWidth are reused here. popupWidth holds the
                        // action to set once the one-shot action finishes.
                        popupHeight = scriptPointers[0];
                        short action = scriptPointers[1];
                        popupWidth = scriptPointers[2];
                        if (popupHeight == 1) {
                            hero.playAction(action, false);
                        } else if (popupHeight == 2) {
                            ally1.playAction(action, false);
                        } else if (popupHeight == 3) {
                            ally2.playAction(action, false);
                        } else if (popupHeight > 3) {
                            for (int i = 0; i < subMenuTop; i++) {
                                if (dropTable[i][0] == popupHeight) {
                                    // For NPCs popupHeight is replaced by the sprite index, and the
                                    // finish check below reads enemySprites[popupHeight].
                                    popupHeight = dropTable[i][1];
                                    enemySprites[popupHeight].playAction(action, false);
                                }
                            }
                        }
                        keyReleased = false;
                        break;
                    }
                    if (popupHeight == 1) {
                        if (hero.finished) {
                            hero.setAction(popupWidth);
                            popupHeight = 0;
                            popupWidth = 0;
                            scriptLine++;
                            keyReleased = true;
                        }
                        break;
                    }
                    if (popupHeight == 2) {
                        if (ally1.finished) {
                            ally1.setAction(popupWidth);
                            popupHeight = 0;
                            popupWidth = 0;
                            scriptLine++;
                            keyReleased = true;
                        }
                        break;
                    }
                    if (popupHeight == 3) {
                        if (ally2.finished) {
                            ally2.setAction(popupWidth);
                            popupHeight = 0;
                            popupWidth = 0;
                            scriptLine++;
                            keyReleased = true;
                        }
                        break;
                    }
                    if (popupHeight > 3 && enemySprites[popupHeight].finished) {
                        enemySprites[popupHeight].setAction(popupWidth);
                        popupHeight = 0;
                        popupWidth = 0;
                        scriptLine++;
                        keyReleased = true;
                    }
                    break;
                case 18:
                    // 切换地图
                    playerMaxHp = scriptPointers[0];
                    playerX = scriptPointers[1];
                    playerY = scriptPointers[2];
                    targetX = scriptPointers[3];
                    if (targetX == 1) {
                        storyStep = 1;
                        targetX = 3;
                    } else if (targetX == 2) {
                        storyStep = 2;
                        targetX = 0;
                    } else if (targetX == 3) {
                        storyStep = 3;
                        targetX = 1;
                    } else if (targetX == 4) {
                        storyStep = 4;
                        targetX = 2;
                    }
                    unloadScript(scriptIndex);
                    // subMode 4 performs the map change to playerMaxHp at (playerX, playerY).
                    // scriptLine is advanced first so the script resumes after this command.
                    subMode = 4;
                    dialogActive = true;
                    scriptLine++;
                    break;
                case 19: {
                    short who = scriptPointers[0];
                    short visibleFlag;
                    boolean visible;
                    // Any nonzero flag means visible.
                    if ((visibleFlag = scriptPointers[1]) == 0) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                    if (who == 1) {
                        hero.setVisible(visible);
                    } else if (who == 2) {
                        ally1.setVisible(visible);
                    } else if (who == 3) {
                        ally2.setVisible(visible);
                    } else if (who > 3) {
                        for (int i = 0; i < subMenuTop; i++) {
                            if (dropTable[i][0] == who) {
                                enemySprites[dropTable[i][1]].setVisible(visible);
                            }
                        }
                    }
                    scriptLine++;
                    break;
                }
                case 20: {
                    popupText = (String) scriptStack.elementAt(scriptPointers[0]);
                    // 44 is ','. The text is a comma list of numbers, each of which must fit a
                    // byte (-128..127).
                    String[] parts = TextRenderer.split(popupText, 44);
                    int length = parts.length;
                    byte[] values = new byte[length];
                    for (int i = 0; i < length; i++) {
                        values[i] = Byte.parseByte(parts[i]);
                    }
                    flagBuffer = values;
                    scriptLine++;
                    break;
                }
                case 21:
                    mapName = (String) scriptStack.elementAt(scriptPointers[0]);
                    scriptLine++;
                    break;
                case 22: {
                    // 任务奖励：物品、金钱和经验
                    popupText = (String) scriptStack.elementAt(scriptPointers[0]);
                    int[] itemIndexes = TextRenderer.toIntArray(TextRenderer.split(popupText, 44));
                    short gold = scriptPointers[1];
                    short exp = scriptPointers[2];
                    int length = itemIndexes.length;
                    // Items, money and experience are granted only on the first frame. Later
                    // frames only draw the summary box.
                    if (keyReleased) {
                        // Each grant receives the result of Item.copy, not the template held in
                        // items.
                        for (int i = 0; i < length; i++) {
                            addItem(Item.copy((Item) items.elementAt(itemIndexes[i])));
                        }
                        enemyIndex += gold;
                        gainPartyExp(exp);
                        keyReleased = false;
                        break;
                    }
                    Vector rewards = new Vector();
                    for (int i = 0; i < length; i++) {
                        rewards = mergeItem(rewards, (Item) items.elementAt(itemIndexes[i]));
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
                    drawMessageBox(bufferGraphics, iconImage, lines);
                    break;
                }
                case 23:
                    // Item ids and prices are parallel comma lists, so index i of one matches
                    // index i of the other.
                    npcDirection = TextRenderer.toIntArray(TextRenderer.split((String) scriptStack.elementAt(scriptPointers[0]), 44));
                    npcState = TextRenderer.toIntArray(TextRenderer.split((String) scriptStack.elementAt(scriptPointers[1]), 44));
                    npcCount = scriptPointers[2];
                    scriptLine++;
                    break;
                case 24: {
                    // 开关画面震动
                    short shakeFlag;
                    if ((shakeFlag = scriptPointers[0]) == 0) {
                        keyLocked = false;
                        // Turning shake off moves the translation back to the origin by applying
                        // the negation of the current offset.
                        int translateX = bufferGraphics.getTranslateX();
                        int translateY = bufferGraphics.getTranslateY();
                        bufferGraphics.translate(0 - translateX, 0 - translateY);
                    } else {
                        keyLocked = true;
                        // Turning shake on restarts the timing counter.
                        tick = 0;
                    }
                    scriptLine++;
                    break;
                }
                case 25: {
                    short x = scriptPointers[0];
                    short y = scriptPointers[1];
                    short action = scriptPointers[2];
                    short show;
                    if ((show = scriptPointers[3]) == 0) {
                        doorSprite.setVisible(false);
                        doorOpen = false;
                    } else {
                        doorSprite.setPosition(x, y);
                        doorSprite.playAction(action, true);
                        doorOpen = true;
                    }
                    scriptLine++;
                    break;
                }
                case 26: {
                    short who;
                    if ((who = scriptPointers[0]) == 2) {
                        upperLayerVisible = true;
                        // direction is changed together with the away flag. Only ids 2 and 3 are
                        // handled, and other ids just advance the pointer.
                        direction--;
                    } else if (who == 3) {
                        lowerLayerVisible = true;
                        direction--;
                    }
                    scriptLine++;
                    break;
                }
                case 27: {
                    short who;
                    if ((who = scriptPointers[0]) == 2) {
                        upperLayerVisible = false;
                        direction++;
                    } else if (who == 3) {
                        lowerLayerVisible = false;
                        direction++;
                    }
                    scriptLine++;
                    break;
                }
                case 28:
                    // 传送：在原位置播放动画，再移到新位置播放动画
                    if (keyReleased) {
                        short who;
                        if ((who = scriptPointers[0]) == 2) {
                            attackSprite.setOffsetX(hero.getOffsetX());
                            attackSprite.setOffsetY(hero.getOffsetY());
                            attackSprite.setPosition(ally1.getX(), ally1.getY());
                        } else if (who == 3) {
                            attackSprite.setOffsetX(hero.getOffsetX());
                            attackSprite.setOffsetY(hero.getOffsetY());
                            attackSprite.setPosition(ally2.getX(), ally2.getY());
                        } else if (who > 3) {
                            for (int i = 0; i < subMenuTop; i++) {
                                if (dropTable[i][0] == who) {
                                    attackSprite.setPosition(enemySprites[dropTable[i][1]].getX(), enemySprites[dropTable[i][1]].getY());
                                    attackSprite.setOffsetX(hero.getOffsetX());
                                    attackSprite.setOffsetY(hero.getOffsetY());
                                }
                            }
                        }
                        attackSprite.playAction(0, false);
                        keyReleased = false;
                    } else if (canInput) {
                        if (attackSprite.finished) {
                            short who = scriptPointers[0];
                            short x = scriptPointers[1];
                            short y = scriptPointers[2];
                            if (who == 2) {
                                ally1.setVisible(false);
                                ally1.setX(x);
                                ally1.setY(y);
                            } else if (who == 3) {
                                ally2.setVisible(false);
                                ally2.setX(x);
                                ally2.setY(y);
                            } else if (who > 3) {
                                for (int i = 0; i < subMenuTop; i++) {
                                    if (dropTable[i][0] == who) {
                                        enemySprites[dropTable[i][1]].setVisible(false);
                                        enemySprites[dropTable[i][1]].setX(x);
                                        enemySprites[dropTable[i][1]].setY(y);
                                    }
                                }
                            }
                            attackSprite.setPosition(x, y);
                            attackSprite.playAction(1, false);
                            canInput = false;
                        }
                    } else if (attackSprite.finished) {
                        short who;
                        if ((who = scriptPointers[0]) == 2) {
                            ally1.setVisible(true);
                        } else if (who == 3) {
                            ally2.setVisible(true);
                        } else if (who > 3) {
                            for (int i = 0; i < subMenuTop; i++) {
                                if (dropTable[i][0] == who) {
                                    enemySprites[dropTable[i][1]].setVisible(true);
                                }
                            }
                        }
                        keyReleased = true;
                        canInput = true;
                        scriptLine++;
                    }
                    // The teleport animation is drawn and advanced on every frame of all three
                    // phases.
                    attackSprite.draw(bufferGraphics);
                    attackSprite.nextFrame();
                    break;
                case 29: {
                    short mode = scriptPointers[0];
                    short photoId = scriptPointers[1];
                    if (mode == 0) {
                        // Mode 0 loads the image "/photo/<id>.p" and the sprite data
                        // "/photo/<id>.s". Any other mode drops the sprite.
                        StringBuffer imagePath = new StringBuffer("/photo/");
                        imagePath.append(photoId).append(".p");
                        Image image = Image.createImage(imagePath.toString());
                        StringBuffer spritePath = new StringBuffer("/photo/");
                        spritePath.append(photoId).append(".s");
                        attackSprite = new Sprite(spritePath.toString(), image);
                    } else {
                        attackSprite = null;
                    }
                    scriptLine++;
                    break;
                }
                case 31: {
                    // 黑底文字淡入淡出
                    String text = (String) scriptStack.elementAt(scriptPointers[0]);
                    String[] lines = TextRenderer.split(text, 44);
                    // Lines are separated by a one-pixel gap, so n lines take n line heights plus
                    // n - 1 pixels.
                    int textHeight = lines.length * TextRenderer.lineHeight() + lines.length - 1;
                    // Blue rises 5 per frame to 255 (51 frames), then falls back to 0. The command
                    // advances only when the fade-out reaches 0, which leaves showDamage true for
                    // the next use.
                    if (showDamage) {
                        attackStep += 5;
                        if (attackStep >= 255) {
                            attackStep = 255;
                            showDamage = false;
                        }
                    } else {
                        attackStep -= 5;
                        if (attackStep <= 0) {
                            attackStep = 0;
                            showDamage = true;
                            scriptLine++;
                        }
                    }
                    bufferGraphics.setColor(0, 0, 0);
                    bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                    bufferGraphics.setColor(0, 0, attackStep);
                    // Shift binds looser than subtraction, so this is (320 - textHeight) / 2,
                    // which centres the block vertically. For example, 3 lines at a line height of
                    // 16 give textHeight 50 and y = 135.
                    int y = 320 - textHeight >> 1;
                    for (int i = 0; i < lines.length; i++) {
                        // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so y is the bottom of
                        // each line, centred horizontally.
                        bufferGraphics.drawString(lines[i], GameConfig.screenWidth >> 1, y, 33);
                        y += TextRenderer.lineHeight();
                    }
                    break;
                }
                default:
                    break;
            }
            // Reached after every case that ends with break. Paths that return (-3 with no caller,
            // -2, case 10 with both targets negative) skip it.
            advanceStep(cmd);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
	private void advanceStep(int command) {
		try {
			if (command < 0) {
				// Only a negative command also moves to the next child. damageTimer grows for
				// every call.
				scriptLine++;
			}
			damageTimer++;
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	// 保存当前位置并回到根节点
	private static void pushScriptNode() {
		try {
			// The slot at the current depth is written before the depth grows. scriptCommands needs
			// more rows than the deepest nesting, or the write throws before any state changes.
			scriptCommands[scriptState][0] = scriptIndex;
			scriptCommands[scriptState][1] = scriptLine;
			scriptState++;
			scriptIndex = scriptPointers[0];
			scriptLine = 0;
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	// 恢复上一层位置，并移到下一个子节点
	private static void popScriptNode() {
		try {
			// Depth is decremented before the read, so this must follow a matching pushScriptNode;
			// at depth 0 the read index is -1 and the exception is caught here.
			scriptState--;
			scriptIndex = scriptCommands[scriptState][0];
			// Adding 1 resumes the walk at the sibling after the child that was being visited when
			// the push happened.
			scriptLine = (short) (scriptCommands[scriptState][1] + 1);
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	private static void resetScriptStack() {
		try {
			scriptState = 0;
			// Setting the child index to the child count marks the current node as having no
			// children left to visit.
			scriptLine = (short) scriptEvents[scriptIndex].length;
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	// 绘制商店/副本等两项选择菜单
	private void drawShopMenu(Graphics graphics, Image image, int x, int y) {
		graphics.setClip(96, 25, 16, 21);
		graphics.drawImage(image, -16, 3, 20);
		for (int i = 0; i <= 0; i++) {
			graphics.setClip(112, 25, 16, 21);
			graphics.drawImage(image, -16, 3, 20);
		}
		graphics.setClip(128, 25, 16, 21);
		graphics.drawImage(image, -16, 3, 20);
		if (shopType != 1 && shopType != 2 && shopType != 3) {
			graphics.setClip(106, 30, 27, 13);
			graphics.drawImage(arrowImage, -29, 6, 20);
		} else {
			graphics.setClip(106, 30, 27, 13);
			graphics.drawImage(arrowImage, 21, 30, 20);
		}
		int rowY = 110;
		String[] medicineLabels = {"\u8d2d\u4e70\u836f\u54c1", "\u5356\u51fa\u836f\u54c1"};
		String[] equipLabels = {"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
		String[] guardLabels = {"\u5151\u6362\u5b88\u62a4", "\u9000\u51fa"};
		String[] dungeonLabels = {"\u8fdb\u5165\u526f\u672c", "\u9000\u51fa"};
		String[] challengeLabels = {"\u5f00\u59cb\u6311\u6218", "\u9000\u51fa"};
		// Each row is a 26-pixel left piece, four 16-pixel middles and an 18-pixel right piece
		// starting at x 65. The rows are 28 pixels apart from y 110.
		for (int row = 0; row < 2; row++) {
			int cellX = 65;
			graphics.setClip(65, rowY, 26, 26);
			graphics.drawImage(image, -55, rowY - 45, 20);
			cellX += 26;
			for (int col = 0; col < 4; col++) {
				graphics.setClip(cellX, rowY, 16, 26);
				graphics.drawImage(image, cellX - 128, rowY - 45, 20);
				cellX += 16;
			}
			graphics.setClip(cellX, rowY, 18, 26);
			graphics.drawImage(image, cellX - 138, rowY - 45, 20);
			graphics.setColor(0);
			graphics.setClip(0, 0, GameConfig.screenWidth, 320);
			if (shopType == 1) {
				// Anchor 17 is TOP|HCENTER, so the label is centred on the screen. A shopType
				// outside 1..9 draws the row with no label.
				graphics.drawString(medicineLabels[row], GameConfig.screenWidth >> 1, rowY + 5, 17);
			} else if (shopType == 2) {
				graphics.drawString(equipLabels[row], GameConfig.screenWidth >> 1, rowY + 5, 17);
			} else if (shopType == 3) {
				graphics.drawString(guardLabels[row], GameConfig.screenWidth >> 1, rowY + 5, 17);
			} else if (shopType == 4) {
				graphics.drawString(dungeonLabels[row], GameConfig.screenWidth >> 1, rowY + 5, 17);
			} else if (shopType == 5 || shopType == 6 || shopType == 7 || shopType == 8 || shopType == 9) {
				graphics.drawString(challengeLabels[row], GameConfig.screenWidth >> 1, rowY + 5, 17);
			}
			rowY += 28;
		}
	}

	private void drawMessageBox(Graphics graphics, Image image, String text) {
		int lineCount;
		if ((lineCount = TextRenderer.countLines(text, 208)) <= 0) {
			lineCount = 1;
		}
		int rows = TextRenderer.font.getHeight() * lineCount / 16;
		if (TextRenderer.font.getHeight() * lineCount % 16 != 0) {
			rows++;
		}
		int boxX = (GameConfig.screenWidth - 208 - 18) / 2;
		int boxY = 160 - (rows << 3) - 18;
		int x = boxX;
		int y = boxY;
		// 上边框
		graphics.setClip(boxX, boxY, 18, 8);
		graphics.drawImage(image, boxX - 102, boxY - 94, 20);
		x += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(x, boxY, 16, 8);
			graphics.drawImage(image, x - 104, boxY - 94, 20);
			x += 16;
		}
		graphics.setClip(x, boxY, 18, 8);
		graphics.drawImage(image, x - 104, boxY - 94, 20);
		y += 8;
		// 中间各行
		for (int i = 0; i < rows; i++) {
			int rowX = boxX;
			graphics.setClip(boxX, y, 18, 16);
			graphics.drawImage(image, boxX - 102, y - 96, 20);
			rowX += 18;
			for (int j = 0; j < 12; j++) {
				graphics.setClip(rowX, y, 16, 16);
				graphics.drawImage(image, rowX - 104, y - 96, 20);
				rowX += 16;
			}
			graphics.setClip(rowX, y, 18, 16);
			graphics.drawImage(image, rowX - 104, y - 96, 20);
			y += 16;
		}
		// 下边框
		int bottomX = boxX;
		graphics.setClip(boxX, y, 18, 8);
		graphics.drawImage(image, boxX - 102, y - 106, 20);
		bottomX += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(bottomX, y, 16, 8);
			graphics.drawImage(image, bottomX - 104, y - 106, 20);
			bottomX += 16;
		}
		graphics.setClip(bottomX, y, 18, 8);
		graphics.drawImage(image, bottomX - 104, y - 106, 20);
		graphics.setClip(0, 0, GameConfig.screenWidth, 320);
		TextRenderer.drawText(graphics, text, boxX + 10, boxY + 6, 208, 0, 0, rows);
	}

	private void drawMessageBox(String text) {
		Graphics graphics = this.bufferGraphics;
		Image image = this.iconImage;
		int lineCount;
		if ((lineCount = TextRenderer.countLines(text, 208)) <= 0) {
			lineCount = 1;
		}
		// Rows are counted in 16-pixel units. For example, font height 18 with 3 lines gives 54/16
		// = 3, and 18*3 % 16 = 6 is not 0, so rows becomes 4.
		int rows = TextRenderer.font.getHeight() * lineCount / 16;
		if (TextRenderer.font.getHeight() * lineCount % 16 != 0) {
			rows++;
		}
		// The frame is 18 + 12*16 + 18 = 228 pixels wide.
		int boxX = (GameConfig.screenWidth - 208 - 18) / 2;
		// The frame is 16*rows + 16 pixels tall, so this places it around y = 160 on the 320-pixel
		// screen. For example, rows 4 gives boxY 110.
		int boxY = 160 - (rows << 3) - 18;
		drawDialogFrame(graphics, boxX, boxY, image, rows);
		// The full clip is restored before drawing text, or the text would be cut to the last
		// tile's clip.
		graphics.setClip(0, 0, GameConfig.screenWidth, 320);
		TextRenderer.drawText(graphics, text, boxX + 10, boxY + 6, 208, 0, 0, rows);
	}

	private void drawMessageBox(Graphics graphics, Image image, String[] lines) {
		int length = lines.length;
		int rows;
		if ((rows = TextRenderer.font.getHeight() * length / 16) <= 0) {
			rows = 1;
		}
		if (TextRenderer.font.getHeight() * rows % 16 != 0) {
			rows++;
		}
		int boxX = (GameConfig.screenWidth - 208 - 18) / 2;
		int boxY = 160 - (rows << 3) - 18;
		drawDialogFrame(graphics, boxX, boxY, image, rows);
		graphics.setClip(0, 0, GameConfig.screenWidth, 320);
		graphics.setFont(TextRenderer.font);
		graphics.setColor(0);
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], boxX + 15, boxY + 6, 20);
			// Lines are spaced by the font height plus 2 pixels, not by the 16-pixel frame rows.
			boxY = boxY + TextRenderer.font.getHeight() + 2;
		}
	}

	// 用九宫格图片拼出对话框边框，rows为中间16像素行的数量
	private static void drawDialogFrame(Graphics graphics, int boxX, int boxY, Image image, int rows) {
		int x = boxX;
		int y = boxY;
		graphics.setClip(boxX, boxY, 18, 8);
		// Each clip-then-offset draw shows one tile of the sheet. Corners come from sheet x 0 and
		// x 14, edges from x 4. The top comes from y 64, the middle rows from y 68 and the bottom
		// from y 80.
		graphics.drawImage(image, boxX, boxY - 64, 20);
		x += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(x, boxY, 16, 8);
			graphics.drawImage(image, x - 4, boxY - 64, 20);
			x += 16;
		}
		graphics.setClip(x, boxY, 18, 8);
		graphics.drawImage(image, x - 14, boxY - 64, 20);
		y += 8;
		for (int i = 0; i < rows; i++) {
			int rowX = boxX;
			graphics.setClip(boxX, y, 18, 16);
			graphics.drawImage(image, boxX, y - 68, 20);
			rowX += 18;
			for (int j = 0; j < 12; j++) {
				graphics.setClip(rowX, y, 16, 16);
				graphics.drawImage(image, rowX - 4, y - 68, 20);
				rowX += 16;
			}
			graphics.setClip(rowX, y, 18, 16);
			graphics.drawImage(image, rowX - 14, y - 68, 20);
			y += 16;
		}
		int bottomX = boxX;
		graphics.setClip(boxX, y, 18, 8);
		graphics.drawImage(image, boxX, y - 80, 20);
		bottomX += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(bottomX, y, 16, 8);
			graphics.drawImage(image, bottomX - 4, y - 80, 20);
			bottomX += 16;
		}
		graphics.setClip(bottomX, y, 18, 8);
		graphics.drawImage(image, bottomX - 14, y - 80, 20);
	}

	private static void printChoice(int choice, String first, String second) {
		if (choice == 1) {
			System.out.println(first);
			return;
		}
		if (choice == 2) {
			System.out.println(second);
		}
	}

	// 屏幕上下的黑边
	private static void drawLetterbox(Graphics graphics, int height) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameConfig.screenWidth, height);
		graphics.fillRect(0, 320 - height, GameConfig.screenWidth, height);
	}

	private static void drawFixedLetterbox(Graphics graphics, int height) {
		graphics.setColor(0);
		// The bars are always 32 pixels at the top and bottom, whatever height is passed.
		graphics.fillRect(0, 0, GameConfig.screenWidth, 32);
		graphics.fillRect(0, 288, GameConfig.screenWidth, 32);
	}

	// 同名物品叠加数量，否则加入副本
	private static Vector mergeItem(Vector grouped, Item item) {
		for (int i = 0; i < grouped.size(); i++) {
			Item existing;
			if ((existing = (Item) grouped.elementAt(i)).getName().equals(item.getName())) {
				// Only the first item with the same name is merged, and the element already in the
				// vector is changed in place.
				existing.setCount(existing.getCount() + item.getCount());
				return grouped;
			}
		}
		// The vector stores the result of Item.copy, not the argument itself.
		grouped.addElement(Item.copy(item));
		return grouped;
	}

    // Runs one step of the loading for the current phase and returns the new step.
    private int advanceLoad(int sceneId) {
        // Each call runs exactly one step, and steps jump in tens so the caller can show progress.
        // Every phase finishes at 100. If a step throws, inputLength is returned unchanged from the
        // failed step.
        try {
            // A step of 0 or below starts a fresh load for any phase. inputLength is set to 1 so the
            // phase's first step also runs in this same call.
            if (inputLength <= 0) {
                this.resetScene();
                this.releaseTitleImages();
                inputLength = 1;
                this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/23.p")));
                this.mapTileImage = this.imageLoader.createImage(1);
                this.setInput(new DataInputStream("".getClass().getResourceAsStream("/role/42.p")));
                Image image = this.imageLoader.createImage(1);
                this.setInput(null);
                this.effectSprite = new Sprite("/role/42.s", image);
                this.effectSprite.setAction(0);
            }

            if (subMode == 4) {
                if (inputLength < 2) {
                    this.mapId = 40;
                    eventReady = false;
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/shadow/")).append(sceneId);
                    buffer.append(".d");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    inputLength = 10;
                } else if (inputLength < 11) {
                    // These reads must match the file order. targetY later names the .m map file,
                    // messageIndex the .p map image, and musicId the music file.
                    this.message = this.readUtf();
                    this.targetY = readByte();
                    this.messageIndex = readByte();
                    this.musicId = readByte();
                    short size;
                    // Each grid block is a short byte length, then rows and cols as single bytes,
                    // then two bytes per cell. Example: 3 rows by 4 cols needs 2 + 3*4*2 = 26
                    // bytes. rows and cols are signed Java bytes, so each must stay within 0..127.
                    if ((size = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[size]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.npcData = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.npcData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                    } else {
                        // An empty block leaves the layer null, and the counts at step 50 treat
                        // null as zero sprites.
                        this.npcData = null;
                    }
                    inputLength = 11;
                } else if (inputLength < 12) {
                    byte[] data;
                    // This block is read without a zero-length check. The file must always carry
                    // at least its two dimension bytes, and eventData is used at step 50
                    // without a null check.
                    this.readBytes(data = new byte[readShort()]);
                    byte rows = data[0];
                    byte cols = data[1];
                    this.eventData = new int[rows][cols];
                    int offset = 2;
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            this.eventData[row][col] = this.bytesToShort(data, offset);
                            offset += 2;
                        }
                    }
                    inputLength = 12;
                } else if (inputLength < 13) {
                    // skillMenuOpen being true means the map is being reloaded after a battle.
                    short npcSize = readShort();
                    if (!this.skillMenuOpen) {
                        if (npcSize > 0) {
                            byte[] data;
                            this.readBytes(data = new byte[npcSize]);
                            byte rows = data[0];
                            byte cols = data[1];
                            this.doorData = new int[rows][cols];
                            // chestData column 0 is filled here. Columns 1 and 2 are only read at
                            // step 50 after a battle and are not filled by this method.
                            this.chestData = new int[rows][3];
                            int offset = 2;
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    this.doorData[row][col] = this.bytesToShort(data, offset);
                                    offset += 2;
                                }
                            }
                            for (int row = 0; row < rows; row++) {
                                // Facing is derived from the start point (cols 0,1) to the end
                                // point (cols 2,3), with horizontal movement taking priority.
                                // Codes are right 4, left 3, down 2, up 1, and no movement leaves
                                // 0. Example: (10,5) to (10,2) gives dy -3, so code 1.
                                int dx = this.doorData[row][2] - this.doorData[row][0];
                                int dy = this.doorData[row][3] - this.doorData[row][1];
                                if (dx > 0) {
                                    this.chestData[row][0] = 4;
                                } else if (dx < 0) {
                                    this.chestData[row][0] = 3;
                                } else if (dy > 0) {
                                    this.chestData[row][0] = 2;
                                } else if (dy < 0) {
                                    this.chestData[row][0] = 1;
                                }
                            }
                            byte[] monsterData;
                            // The monster block is one length byte followed by: count, count
                            // monster ids, then the minimum and maximum spawn level. Example:
                            // bytes 2,5,9,3,6 give monsters 5 and 9 at levels 3 to 6. The length
                            // must be at least count + 3.
                            this.readBytes(monsterData = new byte[readByte()]);
                            byte monsterCount = monsterData[0];
                            this.npcX = new int[monsterCount];
                            for (int row = 0; row < monsterCount; row++) {
                                this.npcX[row] = monsterData[row + 1];
                            }
                            this.npcY = new int[2];
                            this.npcY[0] = monsterData[monsterCount + 1];
                            this.npcY[1] = monsterData[monsterCount + 2];
                            // Each drop list is a count byte followed by that many shorts.
                            byte countA = readByte();
                            this.npcDirection = new int[countA];
                            for (int row = 0; row < countA; row++) {
                                this.npcDirection[row] = readShort();
                            }
                            byte countB = readByte();
                            this.npcState = new int[countB];
                            for (int row = 0; row < countB; row++) {
                                this.npcState[row] = readShort();
                            }
                        } else {
                            this.doorData = null;
                        }
                    } else if (npcSize > 0) {
                        // When returning from a battle, the NPC block and the monster block are
                        // skipped by length, but the two drop lists are still read. This keeps the
                        // stream aligned with the normal layout and restores the drop pools that
                        // the battle overwrote. doorData, npcX and npcY keep their
                        // earlier values.
                        this.skipBytes((long) npcSize);
                        this.skipBytes((long) readByte());
                        byte countA = readByte();
                        this.npcDirection = new int[countA];
                        for (int row = 0; row < countA; row++) {
                            this.npcDirection[row] = readShort();
                        }
                        byte countB = readByte();
                        this.npcState = new int[countB];
                        for (int row = 0; row < countB; row++) {
                            this.npcState[row] = readShort();
                        }
                    }

                    short chestSize;
                    if ((chestSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[chestSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.trapData = new int[rows][cols];
                        this.dialogLines = new String[rows];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.trapData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                            // The messages are not inside the chest byte block. One UTF string per
                            // row follows the block in the stream, in row order, so the block is
                            // read in full before the first message.
                            this.dialogLines[row] = this.readUtf();
                        }
                    } else {
                        this.trapData = null;
                    }

                    short eventSize;
                    if ((eventSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[eventSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.mapData = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.mapData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                        // pageIndex becomes 1 when any event row matches playerLevel, which
                        // reserves one array slot for the spawn marker. Nothing in this method
                        // sets it back to 0.
                        for (int row = 0; row < this.mapData.length; row++) {
                            if (this.mapData[row][0] == playerLevel) {
                                this.pageIndex = 1;
                            }
                        }
                        // The extra block exists in the stream only when the event block is
                        // non-empty. Its rows read as [0] event id, [1] kind, [2] action, [3],[4]
                        // position.
                        short extraSize;
                        if ((extraSize = readShort()) > 0) {
                            byte[] extraData;
                            this.readBytes(extraData = new byte[extraSize]);
                            byte extraRows = extraData[0];
                            byte extraCols = extraData[1];
                            int[][] entries = new int[extraRows][extraCols];
                            int extraOffset = 2;
                            int extraCount = 0;
                            for (int row = 0; row < extraRows; row++) {
                                for (int col = 0; col < extraCols; col++) {
                                    entries[row][col] = this.bytesToShort(extraData, extraOffset);
                                    extraOffset += 2;
                                }
                                // Only rows for the current playerLevel matter. Kind 2 places the
                                // ally, kind 3 places ally2, and kinds above 3 become extra
                                // sprites. Kinds 0 and 1 are ignored.
                                if (entries[row][0] == playerLevel) {
                                    if (entries[row][1] == 2) {
                                        ally1.setAction(entries[row][2]);
                                        ally1.setPosition(entries[row][3], entries[row][4]);
                                        // ally1 and ally2 are static and must already exist
                                        // before a scene with these rows loads.
                                        ally1.setOffset(0, 0);
                                        bossDefeated = true;
                                    } else if (entries[row][1] == 3) {
                                        ally2.setAction(entries[row][2]);
                                        ally2.setPosition(entries[row][3], entries[row][4]);
                                        ally2.setOffset(0, 0);
                                        gameCleared = true;
                                    } else if (entries[row][1] > 3) {
                                        extraCount++;
                                    }
                                }
                            }
                            if (extraCount > 0) {
                                int target = 0;
                                this.enemyStats = new int[extraCount][extraCols];
                                this.dropTable = new int[extraCount][2];
                                for (int row = 0; row < extraRows; row++) {
                                    for (int col = 0; col < extraCols; col++) {
                                        // The inner loop acts only at col 0, so each matching row
                                        // is copied exactly once. target ends equal to extraCount.
                                        if (col == 0 && entries[row][0] == playerLevel && entries[row][1] > 3) {
                                            for (int copy = 0; copy < extraCols; copy++) {
                                                this.enemyStats[target][copy] = entries[row][copy];
                                            }
                                            target++;
                                        }
                                    }
                                }
                            } else {
                                this.enemyStats = null;
                            }
                        } else {
                            this.enemyStats = null;
                        }
                    } else {
                        this.mapData = null;
                    }

                    short roleSize;
                    if ((roleSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[roleSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.skillData = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.skillData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                    } else {
                        this.skillData = null;
                    }

                    short bossSize;
                    if ((bossSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[bossSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.magicData = new int[rows][cols];
                        this.skillCosts = new int[rows];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.magicData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                        for (int row = 0; row < rows; row++) {
                            // This uses the same facing codes as the NPCs, comparing the position
                            // in cols 2,3 against cols 5,6. Each boss row must have at least 7
                            // columns.
                            int dx = this.magicData[row][2] - this.magicData[row][5];
                            int dy = this.magicData[row][3] - this.magicData[row][6];
                            if (dx > 0) {
                                this.skillCosts[row] = 4;
                            } else if (dx < 0) {
                                this.skillCosts[row] = 3;
                            } else if (dy > 0) {
                                this.skillCosts[row] = 2;
                            } else if (dy < 0) {
                                this.skillCosts[row] = 1;
                            }
                        }
                    } else {
                        this.magicData = null;
                    }

                    String dialogText;
                    // The string "0" means the scene has no dialog.
                    if ((dialogText = this.readUtf()).equals("0")) {
                        this.shopNames = null;
                    } else {
                        this.shopNames = TextRenderer.split(dialogText, 124);
                    }
                    this.setInput(null);
                    inputLength = 20;
                } else if (inputLength < 21) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/map/")).append(this.targetY);
                    buffer.append(".m");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    inputLength = 30;
                } else if (inputLength < 31) {
                    // loadMap reads the /map/<targetY>.m stream opened in the previous step. That
                    // stream is released in the next step.
                    this.loadMap();
                    inputLength = 40;
                } else if (inputLength < 41) {
                    this.setInput(null);
                    inputLength = 41;
                } else if (inputLength < 42) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/map/")).append(this.messageIndex);
                    buffer.append(".p");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    inputLength = 42;
                } else if (inputLength < 43) {
                    this.titleImage = this.imageLoader.createImage(0);
                    inputLength = 43;
                    this.setInput(null);
                } else if (inputLength < 44) {
                    // These steps do no work and only advance the progress value.
                    inputLength = 45;
                } else if (inputLength < 46) {
                    inputLength = 50;
                } else if (inputLength < 51) {
                    // The sprite array is laid out in this order: map sprites, NPCs, chests,
                    // roles, bosses, extras, one optional spawn marker, then effects. Example: 5
                    // map, 2 NPC, 3 chest, 1 role, 1 boss, 2 extra, marker 1 and 4 effects give
                    // listTop 7, listCount 10, pageCount 15 and money 19.
                    this.menuIndex = this.npcData != null ? this.npcData.length : 0;
                    this.menuTop = this.eventData.length;
                    this.menuCount = this.doorData != null ? this.doorData.length : 0;
                    this.subMenuIndex = this.trapData != null ? this.trapData.length : 0;
                    this.subMenuTop = this.enemyStats != null ? this.enemyStats.length : 0;
                    this.subMenuCount = this.skillData != null ? this.skillData.length : 0;
                    this.listIndex = this.magicData != null ? this.magicData.length : 0;
                    this.listTop = this.menuIndex + this.menuCount;
                    this.listCount = this.listTop + this.subMenuIndex;
                    this.pageCount = this.listCount + this.subMenuCount + this.listIndex + this.subMenuTop + this.pageIndex;
                    // There are three spare draw entries beyond the sprite count.
                    enemySprites = new Sprite[money = this.pageCount + this.menuTop];
                    this.enemyIds = new int[money + 3];
                    this.enemyHp = new int[money + 3];
                    this.enemyMaxHp = new int[money + 3];

                    // Images already loaded for map sprites, reused by sprite id
                    Image[] loadedImages = new Image[this.menuIndex];
                    int[] loadedIds = new int[this.menuIndex];
                    int loadedCount = 0;
                    for (int layer = 0; layer < this.menuIndex; layer++) {
                        int spriteId = this.npcData[layer][0];
                        int found = 0;
                        Image layerImage = null;
                        for (int cached = 0; cached < loadedCount; cached++) {
                            if (spriteId == loadedIds[cached]) {
                                found = 1;
                                layerImage = loadedImages[cached];
                            }
                        }
                        if (found == 0) {
                            StringBuffer buffer;
                            (buffer = new StringBuffer("/sprite/")).append(spriteId);
                            buffer.append(".p");
                            int plainImage = 0;
                            // Listed ids are built straight from the resource path with
                            // Image.createImage instead of going through imageLoader.
                            for (int id = 0; id < this.specialTiles.length; id++) {
                                if (spriteId == this.specialTiles[id]) {
                                    plainImage = 1;
                                }
                            }
                            if (plainImage != 0) {
                                layerImage = Image.createImage(buffer.toString());
                            } else {
                                this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                                layerImage = this.imageLoader.createImage(1);
                                this.setInput(null);
                            }
                            loadedImages[loadedCount] = layerImage;
                            loadedIds[loadedCount] = spriteId;
                            loadedCount++;
                        }
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/sprite/")).append(spriteId);
                        buffer.append(".s");
                        Sprite sprite;
                        (sprite = new Sprite(buffer.toString(), layerImage)).setPosition(this.npcData[layer][1], this.npcData[layer][2]);
                        sprite.setAction(0);
                        enemySprites[layer] = sprite;
                    }

                    // index walks the array in the layout order computed above. Every loop below
                    // must advance it exactly once for each sprite it stores, or later groups land
                    // in the wrong slots.
                    int index = 0;
                    if (this.npcData != null) {
                        index = this.menuIndex;
                    }

                    // The NPC image is loaded even when the scene has no NPCs.
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/100.p")));
                    Image npcImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    if (!this.skillMenuOpen) {
                        for (int npc = 0; npc < this.menuCount; npc++) {
                            Sprite sprite;
                            (sprite = new Sprite("/sprite/100.s", npcImage)).setPosition(this.doorData[npc][0], this.doorData[npc][1]);
                            sprite.setAction(0);
                            enemySprites[index] = sprite;
                            index++;
                        }
                    } else {
                        for (int npc = 0; npc < this.menuCount; npc++) {
                            Sprite sprite;
                            (sprite = new Sprite("/sprite/100.s", npcImage)).setPosition(this.chestData[npc][1], this.chestData[npc][2]);
                            sprite.setAction(0);
                            enemySprites[index] = sprite;
                            index++;
                        }
                        this.skillMenuOpen = false;
                    }

                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/101.p")));
                    Image chestImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    for (int chest = 0; chest < this.subMenuIndex; chest++) {
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/101.s", chestImage)).setPosition(this.trapData[chest][2], this.trapData[chest][3]);
                        // trapData col 0 indexes storyFlags, which is created in phase 3 with 49
                        // entries. Phase 3 must therefore run before any map load, and chest ids
                        // must be 0..48. Types 1-3 map to actions 0-2 when closed and 6-8 when
                        // opened. Any other type leaves the action unset.
                        if (this.storyFlags[this.trapData[chest][0]] == 0) {
                            if (this.trapData[chest][1] == 1) {
                                sprite.setAction(0);
                            } else if (this.trapData[chest][1] == 2) {
                                sprite.setAction(1);
                            } else if (this.trapData[chest][1] == 3) {
                                sprite.setAction(2);
                            }
                        } else if (this.trapData[chest][1] == 1) {
                            sprite.setAction(6);
                        } else if (this.trapData[chest][1] == 2) {
                            sprite.setAction(7);
                        } else if (this.trapData[chest][1] == 3) {
                            sprite.setAction(8);
                        }
                        enemySprites[index] = sprite;
                        index++;
                    }

                    // subMenuCount is the role count. Each role loads its own image, with no sharing as
                    // there is for map sprites.
                    for (int role = 0; role < this.subMenuCount; role++) {
                        int roleId = this.skillData[role][0];
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(roleId);
                        buffer.append(".p");
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                        Image roleImage = this.imageLoader.createImage(1);
                        this.setInput(null);
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(roleId);
                        spriteBuffer.append(".s");
                        Sprite sprite;
                        (sprite = new Sprite(spriteBuffer.toString(), roleImage)).setPosition(this.skillData[role][2], this.skillData[role][3]);
                        sprite.setAction(this.skillData[role][1]);
                        enemySprites[index] = sprite;
                        index++;
                    }

                    // Boss ids listed in blockTiles are built directly with Image.createImage.
                    for (int boss = 0; boss < this.listIndex; boss++) {
                        int roleId = this.magicData[boss][0];
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(roleId);
                        buffer.append(".p");
                        int plainImage = 0;
                        for (int id = 0; id < this.blockTiles.length; id++) {
                            if (roleId == this.blockTiles[id]) {
                                plainImage = 1;
                            }
                        }
                        Image bossImage;
                        if (plainImage != 0) {
                            bossImage = Image.createImage(buffer.toString());
                        } else {
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            bossImage = this.imageLoader.createImage(1);
                            this.setInput(null);
                        }
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(roleId);
                        spriteBuffer.append(".s");
                        Sprite sprite;
                        (sprite = new Sprite(spriteBuffer.toString(), bossImage)).setPosition(this.magicData[boss][2], this.magicData[boss][3]);
                        sprite.setAction(this.magicData[boss][1]);
                        enemySprites[index] = sprite;
                        index++;
                    }

                    // The flag sprites are rebuilt only when an event matches and taskProgress
                    // is 1, and the flag is then cleared.
                    this.chestSprite = null;
                    // Events are applied only when playerHp equals playerMp. The matching row's
                    // cols 1,2 become the spawn point used by the marker at the end of the layout.
                    if (playerHp == this.playerMp && this.mapData != null) {
                        for (int event = 0; event < this.mapData.length; event++) {
                            if (playerLevel == this.mapData[event][0]) {
                                this.mapWidth = this.mapData[event][1];
                                this.mapHeight = this.mapData[event][2];
                                // The string pool is emptied before each script is started.
                                scriptStack.removeAllElements();
                                // Event ids below 29 index the first script file directly, and
                                // later ids continue in the second file. Example: playerLevel 30
                                // goes to entry 2 of the second file.
                                if (playerLevel < 29) {
                                    this.initScript("/script1.bin");
                                    this.gotoScript(playerLevel);
                                } else {
                                    this.initScript("/script2.bin");
                                    this.gotoScript(playerLevel - 28);
                                }
                                this.dialogOpen = true;
                                if (this.taskProgress == 1) {
                                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/104.p")));
                                    Image flagImage = this.imageLoader.createImage(1);
                                    this.setInput(null);
                                    this.chestSprite = new Sprite("/sprite/104.s", flagImage);
                                    this.doorSprite = new Sprite("/sprite/104.s", flagImage);
                                    this.taskProgress = 0;
                                }
                                if (this.subMenuTop > 0) {
                                    for (int extra = 0; extra < this.subMenuTop; extra++) {
                                        int roleId = this.enemyStats[extra][1];
                                        StringBuffer buffer;
                                        (buffer = new StringBuffer("/role/")).append(roleId);
                                        buffer.append(".p");
                                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                                        Image extraImage = this.imageLoader.createImage(1);
                                        this.setInput(null);
                                        StringBuffer spriteBuffer;
                                        (spriteBuffer = new StringBuffer("/role/")).append(roleId);
                                        spriteBuffer.append(".s");
                                        Sprite sprite = new Sprite(spriteBuffer.toString(), extraImage);
                                        // An action of 99 means the extra sprite starts hidden
                                        // with no action set.
                                        if (this.enemyStats[extra][2] != 99) {
                                            sprite.setAction(this.enemyStats[extra][2]);
                                        } else {
                                            sprite.setVisible(false);
                                        }
                                        sprite.setPosition(this.enemyStats[extra][3], this.enemyStats[extra][4]);
                                        enemySprites[index] = sprite;
                                        // This records the slot number so the extra sprite can be
                                        // found later by role id.
                                        this.dropTable[extra][0] = roleId;
                                        this.dropTable[extra][1] = index;
                                        index++;
                                    }
                                    // enemyStats is dropped once its sprites are built. dropTable
                                    // keeps each role id paired with its slot in enemySprites.
                                    this.enemyStats = null;
                                }
                            }
                        }
                        // The event table is dropped once applied, so it stays null until the next
                        // scene read.
                        this.mapData = null;
                    }

                    // The marker uses mapWidth and mapHeight. If the event branch above did not run,
                    // these still hold the values from an earlier load.
                    if (this.pageIndex != 0) {
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/98.p")));
                        Image spawnImage = this.imageLoader.createImage(1);
                        this.setInput(null);
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/98.s", spawnImage)).setPosition(this.mapWidth, this.mapHeight);
                        enemySprites[index] = sprite;
                        enemySprites[index].setAction(0);
                        index++;
                    }

                    Image layoutImage = Image.createImage("/sprite/0.p");
                    this.setInput(null);
                    for (int effect = 0; effect < this.menuTop; effect++) {
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/0.s", layoutImage)).setPosition(this.eventData[effect][1], this.eventData[effect][2]);
                        sprite.setAction(0);
                        enemySprites[index] = sprite;
                        index++;
                    }

                    // The hero starts at playerX and playerY, facing by targetX. battleTurn and
                    // battleRound remember that start point.
                    this.hero.setPosition(this.playerX, this.playerY);
                    this.hero.setAction(this.targetX);
                    this.battleTurn = this.playerX;
                    this.battleRound = this.playerY;
                    this.hero.setOffset(this.cameraX, this.cameraY);
                    if (!this.canMove) {
                        this.hero.setVisible(false);
                    }
                    inputLength = 60;
                } else if (inputLength < 61) {
                    // playerHp 33, 34 and 35 build no MapView. Since playerHp starts at 34, no
                    // view is built until it changes.
                    if (playerHp != 33 && playerHp != 34 && playerHp != 35) {
                        this.mapView = new MapView(GameConfig.screenWidth, 320, 16);
                        this.mapView.setTiles(this.titleImage, this.saveData);
                        // Scrolling uses whole steps of moveSpeed, and the remainder is dropped.
                        // Example: cameraX 50 with moveSpeed 4 gives 12 steps, or 48 pixels.
                        // moveSpeed must be above 0, or the division throws and this step
                        // repeats.
                        int stepsX = this.cameraX / moveSpeed;
                        int stepsY = this.cameraY / moveSpeed;
                        for (int step = 0; step < stepsX; step++) {
                            this.mapView.scroll(moveSpeed, 0);
                        }
                        for (int step = 0; step < stepsY; step++) {
                            this.mapView.scroll(0, moveSpeed);
                        }
                    }
                    inputLength = 70;
                } else if (inputLength < 71) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/role/0.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.npcSprite = new Sprite("/role/0.s", image);
                    this.npcSprite.setVisible(false);
                    this.npcSprite.setPosition(160, 202);
                    inputLength = 80;
                } else if (inputLength < 81) {
                    this.panelImage = Image.createImage("/photo/11.p");
                    this.faceImage = Image.createImage("/photo/13.p");
                    inputLength = 89;
                } else if (inputLength < 90) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/14.p")));
                    this.iconImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.numberImage = Image.createImage("/photo/21.p");
                    inputLength = 95;
                } else if (inputLength < 96) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/105.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.deathSprite = new Sprite("/sprite/105.s", image);
                    this.deathSprite.setVisible(false);
                    this.deathSprite.setPosition(5, 198);
                    // Only playerHp values below 33 have a glow image, /shadow/<playerHp>.p.
                    if (playerHp < 33) {
                        this.shadowImage = Image.createImage(new StringBuffer("/shadow/").append(playerHp).append(".p").toString());
                    }
                    inputLength = 98;
                } else if (inputLength < 100) {
                    // Example: musicId 7 loads 7.m. It plays only while sound is on.
                    SoundManager.load(0, new StringBuffer(String.valueOf(String.valueOf(this.musicId))).append(".m").toString(), "audio/midi", false);
                    if (GameConfig.soundEnabled) {
                        SoundManager.play(0, 0, -1, 0);
                    }
                    inputLength = 100;
                }
            } else if (subMode == 5) {
                if (inputLength < 2) {
                    menuOpen = false;
                    this.npcSprite.setVisible(false);
                    this.battleLog = new Vector();
                    this.effects = new Vector();
                    this.damageTexts = null;
                    this.actionQueue = new Vector();
                    this.rewards = new Vector();
                    int roll;
                    // The roll is drawn only for random encounters (dialogId 0). Rolls 0-9 give
                    // one enemy, 10-39 give two and 40 or more give three. Fixed battles always
                    // have one.
                    if (this.dialogId == 0 && (roll = TextRenderer.random(100)) >= 10) {
                        if (roll < 40) {
                            this.shakeY = 2;
                        } else if (roll <= 100) {
                            this.shakeY = 3;
                        }
                    } else {
                        this.shakeY = 1;
                    }
                    this.showLogo = true;
                    // The battle needs only 10 draw entries. These replace the map-sized arrays,
                    // and the next map load rebuilds them.
                    this.enemyIds = new int[10];
                    this.enemyHp = new int[10];
                    this.enemyMaxHp = new int[10];
                    int battleMapId;
                    // The battle backdrop depends on playerHp: 10, 12, 13 and 15 use map 121; the
                    // second list uses 122; every other value uses 120.
                    if (playerHp != 10 && playerHp != 12 && playerHp != 13 && playerHp != 15) {
                        if (playerHp != 3 && playerHp != 9 && playerHp != 11 && playerHp != 14 && playerHp != 16 && playerHp != 17 && playerHp != 24 && playerHp != 31
                                && playerHp != 32) {
                            battleMapId = 120;
                        } else {
                            battleMapId = 122;
                        }
                    } else {
                        battleMapId = 121;
                    }
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/map/")).append(battleMapId).append(".p");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    inputLength = 10;
                } else if (inputLength < 11) {
                    // Each battle creates a new ImageLoader, and the map load reuses whichever one
                    // is current.
                    this.imageLoader = new ImageLoader();
                    this.titleImage = this.imageLoader.createImage(0);
                    this.setInput(null);
                    inputLength = 11;
                } else if (inputLength < 12) {
                    this.hero.setPosition(184, 166);
                    this.hero.setOffset(0, 0);
                    this.hero.setSlot(0);
                    this.hero.setName("\u90d1\u5b87");
                    // A unit at 0 hp is still added as a battler but shown down and kept out of
                    // effects. effects holds only units that can act.
                    if (this.hero.hp == 0) {
                        this.hero.setAction(this.hero.getDeathState());
                    } else {
                        this.hero.setAction(this.hero.getIdleState());
                        this.effects.addElement(this.hero);
                    }
                    this.insertSorted(this.hero);
                    inputLength = 12;
                } else if (inputLength < 13) {
                    // The ally joins in slot 1 only while upperLayerVisible is false. ally2
                    // likewise joins in slot 2 only while lowerLayerVisible is false.
                    if (!upperLayerVisible) {
                        ally1.setPosition(215, 190);
                        ally1.setSlot(1);
                        ally1.setOffset(0, 0);
                        if (ally1.hp == 0) {
                            ally1.setAction(ally1.getDeathState());
                        } else {
                            ally1.setAction(ally1.getIdleState());
                            this.effects.addElement(ally1);
                        }
                        this.insertSorted(ally1);
                    }
                    inputLength = 20;
                } else if (inputLength < 21) {
                    if (!lowerLayerVisible) {
                        ally2.setPosition(184, 240);
                        ally2.setSlot(2);
                        ally2.setOffset(0, 0);
                        if (ally2.hp == 0) {
                            ally2.setAction(ally2.getDeathState());
                        } else {
                            ally2.setAction(ally2.getIdleState());
                            this.effects.addElement(ally2);
                        }
                        this.insertSorted(ally2);
                    }
                    inputLength = 30;
                } else if (inputLength < 31) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/104.p")));
                    Image image = this.imageLoader.createImage(1);
                    // The three slot sprites share one image and sit at the party's slot
                    // positions. They are hidden until needed.
                    this.bossSprite = new Sprite("/sprite/104.s", image);
                    this.bossSprite.setPosition(184, 160);
                    this.bossSprite.playAction(16, false);
                    this.bossSprite.setVisible(false);
                    this.guardSprite = new Sprite("/sprite/104.s", image);
                    this.guardSprite.setPosition(215, 190);
                    this.guardSprite.playAction(16, false);
                    this.guardSprite.setVisible(false);
                    this.trapSprite = new Sprite("/sprite/104.s", image);
                    this.trapSprite.setPosition(184, 240);
                    this.trapSprite.playAction(16, false);
                    this.trapSprite.setVisible(false);
                    inputLength = 40;
                } else if (inputLength < 41) {
                    // Seven fields per monster, separated by '|'
                    String[] entries = TextRenderer.split(TextRenderer.readText("/monster.txt").trim(), 124);
                    this.rewards.addElement(this.bossSprite);
                    this.rewards.addElement(this.guardSprite);
                    this.rewards.addElement(this.trapSprite);
                    if (this.shakeY == 1) {
                        if (this.dialogId == 0) {
                            int pick = TextRenderer.random(this.npcX.length);
                            // monster.txt has seven fields per monster, and ids are 1-based. Field
                            // base+1 is the role id used for the image path. Example: monster 3
                            // gives base 14 and reads field 15.
                            int base = (this.npcX[pick] - 1) * 7;
                            int level = TextRenderer.randomRange(this.npcY[0], this.npcY[1]);
                            StringBuffer buffer;
                            (buffer = new StringBuffer("/role/")).append(entries[base + 1]);
                            buffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            Image image = this.imageLoader.createImage(1);
                            this.setInput(null);
                            StringBuffer spriteBuffer;
                            (spriteBuffer = new StringBuffer("/role/")).append(entries[base + 1]);
                            spriteBuffer.append(".s");
                            this.attackerUnit = new Unit(spriteBuffer.toString(), image);
                            this.attackerUnit.setPosition(80, 190);
                            this.attackerUnit.setSlot(1);
                            // loadEnemy returns the unit to keep, so the field is reassigned from
                            // its result.
                            this.attackerUnit = this.loadEnemy(this.attackerUnit, level, entries, base);
                            // Gold is based on the level of the last enemy created and the enemy
                            // count.
                            this.npcCount = TextRenderer.calcGold(this.attackerUnit.getLevel(), 1);
                        } else {
                            // A non-zero dialogId names a 1-based monster row directly. Its
                            // level comes from dialogPage rather than the spawn range.
                            this.fadeAlpha = (this.dialogId - 1) * 7;
                            StringBuffer buffer;
                            (buffer = new StringBuffer("/role/")).append(entries[this.fadeAlpha + 1]);
                            buffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            Image image = this.imageLoader.createImage(1);
                            this.setInput(null);
                            StringBuffer spriteBuffer;
                            (spriteBuffer = new StringBuffer("/role/")).append(entries[this.fadeAlpha + 1]);
                            spriteBuffer.append(".s");
                            this.attackerUnit = new Unit(spriteBuffer.toString(), image);
                            this.attackerUnit.setPosition(80, 190);
                            this.attackerUnit.setSlot(1);
                            this.attackerUnit = this.loadEnemy(this.attackerUnit, this.dialogPage, entries, this.fadeAlpha);
                        }
                    } else if (this.shakeY == 2) {
                        Image[] images = new Image[2];
                        int[] ids = new int[2];
                        int firstPick = TextRenderer.random(this.npcX.length);
                        int firstBase = (this.npcX[firstPick] - 1) * 7;
                        int firstLevel = TextRenderer.randomRange(this.npcY[0], this.npcY[1]);
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        buffer.append(".p");
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                        Image image = this.imageLoader.createImage(1);
                        this.setInput(null);
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        spriteBuffer.append(".s");
                        ids[0] = Integer.parseInt(entries[firstBase + 1]);
                        images[0] = image;
                        this.targetUnit = new Unit(spriteBuffer.toString(), image);
                        // Enemy slots: slot 0 at (48,162), slot 1 at (80,190), slot 2 at (48,240).
                        // A single enemy takes slot 1, and two enemies take slots 0 and 2.
                        this.targetUnit.setPosition(48, 162);
                        this.targetUnit.setSlot(0);
                        this.targetUnit = this.loadEnemy(this.targetUnit, firstLevel, entries, firstBase);
                        int secondPick = TextRenderer.random(this.npcX.length);
                        int secondBase = (this.npcX[secondPick] - 1) * 7;
                        int secondLevel = TextRenderer.randomRange(this.npcY[0], this.npcY[1]);
                        Image secondImage;
                        // The second enemy reuses the first one's image when both have the same
                        // role id, saving a second load.
                        if (Integer.parseInt(entries[secondBase + 1]) == ids[0]) {
                            secondImage = images[0];
                        } else {
                            StringBuffer secondBuffer;
                            (secondBuffer = new StringBuffer("/role/")).append(entries[secondBase + 1]);
                            secondBuffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(secondBuffer.toString())));
                            secondImage = this.imageLoader.createImage(1);
                            this.setInput(null);
                        }
                        StringBuffer secondSprite;
                        (secondSprite = new StringBuffer("/role/")).append(entries[secondBase + 1]);
                        secondSprite.append(".s");
                        this.defenderUnit = new Unit(secondSprite.toString(), secondImage);
                        this.defenderUnit.setPosition(48, 240);
                        this.defenderUnit.setSlot(2);
                        this.defenderUnit = this.loadEnemy(this.defenderUnit, secondLevel, entries, secondBase);
                        this.npcCount = TextRenderer.calcGold(this.defenderUnit.getLevel(), 2);
                    } else if (this.shakeY == 3) {
                        Image[] images = new Image[3];
                        int[] ids = new int[3];
                        int firstPick = TextRenderer.random(this.npcX.length);
                        int firstBase = (this.npcX[firstPick] - 1) * 7;
                        int firstLevel = TextRenderer.randomRange(this.npcY[0], this.npcY[1]);
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        buffer.append(".p");
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                        Image image = this.imageLoader.createImage(1);
                        this.setInput(null);
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        spriteBuffer.append(".s");
                        ids[0] = Integer.parseInt(entries[firstBase + 1]);
                        images[0] = image;
                        this.targetUnit = new Unit(spriteBuffer.toString(), image);
                        this.targetUnit.setPosition(48, 162);
                        this.targetUnit.setSlot(0);
                        this.targetUnit = this.loadEnemy(this.targetUnit, firstLevel, entries, firstBase);
                        int secondPick = TextRenderer.random(this.npcX.length);
                        int secondBase = (this.npcX[secondPick] - 1) * 7;
                        int secondLevel = TextRenderer.randomRange(this.npcY[0], this.npcY[1]);
                        Image secondImage;
                        if (ids[0] == Integer.parseInt(entries[secondBase + 1])) {
                            secondImage = images[0];
                        } else {
                            StringBuffer secondBuffer;
                            (secondBuffer = new StringBuffer("/role/")).append(entries[secondBase + 1]);
                            secondBuffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(secondBuffer.toString())));
                            secondImage = this.imageLoader.createImage(1);
                            this.setInput(null);
                            ids[1] = Integer.parseInt(entries[secondBase + 1]);
                            images[1] = secondImage;
                        }
                        StringBuffer secondSprite;
                        (secondSprite = new StringBuffer("/role/")).append(entries[secondBase + 1]);
                        secondSprite.append(".s");
                        this.attackerUnit = new Unit(secondSprite.toString(), secondImage);
                        this.attackerUnit.setPosition(80, 190);
                        this.attackerUnit.setSlot(1);
                        this.attackerUnit = this.loadEnemy(this.attackerUnit, secondLevel, entries, secondBase);
                        int thirdPick = TextRenderer.random(this.npcX.length);
                        int thirdBase = (this.npcX[thirdPick] - 1) * 7;
                        int thirdLevel = TextRenderer.randomRange(this.npcY[0], this.npcY[1]);
                        Image thirdImage;
                        // The third enemy reuses an image already loaded for the first or second
                        // role id before loading a new one.
                        if (ids[0] == Integer.parseInt(entries[thirdBase + 1])) {
                            thirdImage = images[0];
                        } else if (ids[1] == Integer.parseInt(entries[thirdBase + 1])) {
                            thirdImage = images[1];
                        } else {
                            StringBuffer thirdBuffer;
                            (thirdBuffer = new StringBuffer("/role/")).append(entries[thirdBase + 1]);
                            thirdBuffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(thirdBuffer.toString())));
                            thirdImage = this.imageLoader.createImage(1);
                            this.setInput(null);
                        }
                        StringBuffer thirdSprite;
                        (thirdSprite = new StringBuffer("/role/")).append(entries[thirdBase + 1]);
                        thirdSprite.append(".s");
                        this.defenderUnit = new Unit(thirdSprite.toString(), thirdImage);
                        this.defenderUnit.setPosition(48, 240);
                        this.defenderUnit.setSlot(2);
                        this.defenderUnit = this.loadEnemy(this.defenderUnit, thirdLevel, entries, thirdBase);
                        this.npcCount = TextRenderer.calcGold(this.defenderUnit.getLevel(), 3);
                    }
                    this.setInput(null);
                    inputLength = 41;
                } else if (inputLength < 42) {
                    if (this.dialogId == 0) {
                        int rolled = 0;
                        if (TextRenderer.random(100) >= 30) {
                            this.vibrationOn = true;
                            rolled = 1;
                            // Each list holds at most two entries per enemy, one base pick plus
                            // one bonus. Three enemies therefore need at most 6 slots.
                            int[] itemsA = new int[6];
                            int countA = 0;
                            int[] itemsB = new int[6];
                            int countB = 0;
                            for (int unit = 0; unit < this.shakeY; unit++) {
                                // For each enemy there is a 30 percent chance the base pick comes
                                // from pool B, otherwise from pool A. Each of the two bonus rolls
                                // then adds at 20 percent.
                                if (TextRenderer.random(100) < 30) {
                                    itemsB[countB] = this.npcState[TextRenderer.random(this.npcState.length)];
                                    countB++;
                                } else {
                                    itemsA[countA] = this.npcDirection[TextRenderer.random(this.npcDirection.length)];
                                    countA++;
                                }
                                if (TextRenderer.random(100) < 20) {
                                    itemsA[countA] = TextRenderer.randomRange(92, 98);
                                    countA++;
                                }
                                if (TextRenderer.random(100) < 20) {
                                    itemsB[countB] = 119;
                                    countB++;
                                }
                            }
                            int[] trimmedA = new int[countA];
                            int[] trimmedB = new int[countB];
                            for (int i = 0; i < countA; i++) {
                                trimmedA[i] = itemsA[i];
                            }
                            for (int i = 0; i < countB; i++) {
                                trimmedB[i] = itemsB[i];
                            }
                            // The drop fields serve two purposes. Before this step they hold the
                            // map's drop pools read from the scene file; here they are replaced by
                            // the items actually rolled for this battle. That is why the map load
                            // reads both drop lists again even when it returns from a battle.
                            this.npcDirection = trimmedA;
                            this.npcState = trimmedB;
                        } else {
                            this.vibrationOn = false;
                        }
                        // At most one extra drop per enemy, so 3 slots cover the largest battle.
                        // This assumes actionQueue already holds shakeY units in order.
                        int[] extraDrops = new int[3];
                        int extraCount = 0;
                        for (int unit = 0; unit < this.shakeY; unit++) {
                            int[] drops;
                            if (TextRenderer.random(100) < 50 && (drops = ((Unit) this.actionQueue.elementAt(unit)).getDrops()) != null) {
                                extraDrops[extraCount] = drops[TextRenderer.random(drops.length)];
                                extraCount++;
                                this.vibrationOn = true;
                            }
                        }
                        if (extraCount > 0) {
                            int[] merged;
                            // Extra drops are appended to list B. When no base drop was rolled,
                            // list B is replaced by the extras alone.
                            if (rolled != 0) {
                                merged = new int[extraCount + this.npcState.length];
                                for (int i = 0; i < this.npcState.length; i++) {
                                    merged[i] = this.npcState[i];
                                }
                                for (int i = 0; i < extraCount; i++) {
                                    merged[this.npcState.length + i] = extraDrops[i];
                                }
                            } else {
                                merged = new int[extraCount];
                                for (int i = 0; i < extraCount; i++) {
                                    merged[i] = extraDrops[i];
                                }
                            }
                            this.npcState = merged;
                        }
                    } else {
                        // A fixed battle always grants drops and resets dialogId, so the next
                        // encounter is random again.
                        this.vibrationOn = true;
                        this.dialogId = 0;
                    }
                    inputLength = 42;
                } else if (inputLength < 43) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/5.p")));
                    this.windowImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/7.p")));
                    this.dialogImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    inputLength = 43;
                } else if (inputLength < 44) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/8.p")));
                    this.cursorImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.itemIconImage = Image.createImage("/photo/9.p");
                    this.statusImage = Image.createImage("/photo/10.p");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/17.p")));
                    this.hpBarImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.mpBarImage = Image.createImage("/photo/18.p");
                    this.skillIconImage = Image.createImage("/photo/19.p");
                    this.expBarImage = Image.createImage("/photo/22.p");
                    inputLength = 45;
                } else if (inputLength < 46) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/102.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.setInput(null);
                    // hitSprite is built as a Unit, while the other two copies are plain Sprites
                    // at the same slot positions.
                    this.hitSprite = new Unit("/sprite/102.s", image);
                    this.hitSprite.setPosition(184, 160);
                    this.hitSprite.setVisible(false);
                    this.healSprite = new Sprite("/sprite/102.s", image);
                    this.healSprite.setPosition(215, 190);
                    this.healSprite.setVisible(false);
                    this.magicSprite = new Sprite("/sprite/102.s", image);
                    this.magicSprite.setPosition(184, 240);
                    this.magicSprite.setVisible(false);
                    inputLength = 50;
                    this.setInput(null);
                } else if (inputLength < 51) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/103.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.levelUpSprite = new Sprite("/sprite/103.s", image);
                    // Example: a screen width of 240 places this at x 116.
                    this.levelUpSprite.setPosition(GameConfig.screenWidth - 124, 269);
                    this.levelUpSprite.setVisible(false);
                    this.levelUpSprite.setAction(0);
                    inputLength = 60;
                } else if (inputLength < 61) {
                    inputLength = 70;
                } else if (inputLength < 100) {
                    this.setInput(null);
                    // Battle music is always 5.m.
                    SoundManager.load(0, "5.m", "audio/midi", false);
                    if (GameConfig.soundEnabled) {
                        SoundManager.play(0, 0, -1, 0);
                    }
                    inputLength = 100;
                }
            } else if (subMode == 3) {
                if (inputLength < 2) {
                    this.resetGame();
                    eventReady = true;
                    // This gives one opened flag for each of 49 chest ids, all starting unopened.
                    this.storyFlags = new byte[49];
                    for (int i = 0; i < this.storyFlags.length; i++) {
                        this.storyFlags[i] = 0;
                    }
                    inputLength = 10;
                } else if (inputLength < 11) {
                    inputLength = 20;
                } else if (inputLength < 21) {
                    inputLength = 30;
                } else if (inputLength < 31) {
                    this.menuImage = Image.createImage("/photo/2.p");
                    inputLength = 40;
                } else if (inputLength < 41) {
                    this.menuSelectImage = Image.createImage("/photo/3.p");
                    inputLength = 50;
                } else if (inputLength < 51) {
                    inputLength = 60;
                } else if (inputLength < 61) {
                    this.panelImage = Image.createImage("/photo/11.p");
                    inputLength = 70;
                } else if (inputLength < 71) {
                    this.windowImage = Image.createImage("/photo/20.p");
                    inputLength = 80;
                } else if (inputLength < 81) {
                    String[] entries = TextRenderer.split(TextRenderer.readText("/role.txt").trim(), 124);
                    enemyIndex = 0;
                    this.itemCount = 0;
                    GameConfig.cleared = false;
                    GameConfig.resumed = false;
                    this.resetLists();
                    // Items 132 through 146, fifteen in all, are granted once each. items must
                    // hold at least 147 entries after resetLists.
                    for (int id = 132; id < 147; id++) {
                        Item item;
                        (item = (Item) this.items.elementAt(id)).setCount(1);
                        this.addItem(Item.copy(item));
                    }
                    this.hero.reset();
                    ally1.reset();
                    ally2.reset();
                    // role.txt also uses seven fields per row. The hero starts at row 0 level 1,
                    // the ally at row 7 level 1, and ally2 at row 14 level 8.
                    this.loadHero(this.hero, 1, entries, 0);
                    this.loadHero(ally1, 1, entries, 7);
                    this.loadHero(ally2, 8, entries, 14);
                    inputLength = 90;
                } else if (inputLength < 91) {
                    // A new game always starts with music 1.
                    this.musicId = 1;
                    SoundManager.load(0, new StringBuffer(String.valueOf(String.valueOf(this.musicId))).append(".m").toString(), "audio/midi", false);
                    if (GameConfig.soundEnabled) {
                        SoundManager.play(0, 0, -1, 0);
                    }
                    inputLength = 100;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputLength;
    }

    // Keeps the units ordered by speed, fastest first; the three named party members are read as heroes.
    private void insertSorted(Unit unit) {
        final int count = battleLog.size();
        for (int i = 0; i < count; i++) {
            Unit placed = (Unit)battleLog.elementAt(i);
            if (!placed.name.equals("\u90d1\u5b87") && !placed.name.equals("\u6770\u514b") && !placed.name.equals("\u60e0\u5b50")) {
                // A unit goes ahead only of a strictly slower one, so units of equal speed keep
                // the order they were added in.
                if (unit.getSpeed() <= placed.getSpeed()) continue;
                battleLog.insertElementAt(unit, i);
                return;
            }
            // Units carrying one of these names must be Characters, or this cast fails.
            Character member = (Character)battleLog.elementAt(i);
            if (unit.getSpeed() <= member.getSpeed()) continue;
            battleLog.insertElementAt(unit, i);
            return;
        }
        battleLog.addElement(unit);
    }

    private Character loadHero(final Character character, final int level, final String[] fields, final int base) {
        // Record layout from index base: name, then gridX at +2, gridY at +3, direction at +4,
        // attack fields at +5 and the skill list at +6; fields are split on character 96.
        final String[] attackFields = TextRenderer.split(fields[base + 5], 96);
        final Option attack = new Option();
        attack.setEffectType(Integer.parseInt(attackFields[0]));
        attack.setTargetType(Integer.parseInt(attackFields[1]));
        attack.setApproachDistance(Integer.parseInt(attackFields[2]));
        attack.setCasterAnimation(Integer.parseInt(attackFields[3]));
        attack.setEffectAnimation(Integer.parseInt(attackFields[4]));
        attack.setHitFrame(1);
        attack.setPower(100);
        // The plain attack always hits on frame 1 at power 100, the special attack on frame 1 at
        // power 400.
        character.normalAttack = attack;
        final Option special = new Option();
        special.setEffectType(Integer.parseInt(attackFields[5]));
        special.setTargetType(Integer.parseInt(attackFields[6]));
        special.setApproachDistance(Integer.parseInt(attackFields[7]));
        special.setCasterAnimation(Integer.parseInt(attackFields[8]));
        special.setEffectAnimation(Integer.parseInt(attackFields[9]));
        special.setHitFrame(1);
        special.setPower(400);
        // Cast in place: the effects move from the party slots onto the enemy slots, 136 px left.
        special.setEffectOffset(136);
        special.setName(attackFields[10]);
        character.setSpecialAttack(special);
        final String skillText;
        if ((skillText = fields[base + 6]) != null && !skillText.equals("")) {
            final String[] skillFields = TextRenderer.split(skillText, 96);
            final int skillCount = Integer.parseInt(skillFields[0]);
            for (int k = 0; k < skillCount; ++k) {
                final Option skill = new Option();
                // Each skill takes 12 fields after the leading count, so skill k = 1 reads fields
                // 13 to 24.
                final int offset = k * 12;
                skill.setEffectType(Integer.parseInt(skillFields[offset + 1]));
                skill.setTargetType(Integer.parseInt(skillFields[offset + 2]));
                skill.setApproachDistance(Integer.parseInt(skillFields[offset + 3]));
                skill.setCasterAnimation(Integer.parseInt(skillFields[offset + 4]));
                skill.setEffectAnimation(Integer.parseInt(skillFields[offset + 5]));
                skill.setMpCost(Integer.parseInt(skillFields[offset + 6]));
                skill.setHitFrame(Integer.parseInt(skillFields[offset + 7]));
                skill.setPower(Integer.parseInt(skillFields[offset + 8]));
                skill.setDescription(skillFields[offset + 9]);
                skill.setEffectOffset(Integer.parseInt(skillFields[offset + 10]));
                skill.setLearnLevel(Integer.parseInt(skillFields[offset + 11]));
                skill.setName(skillFields[offset + 12]);
                character.addPendingSkill(skill);
            }
        }
        character.gridY = Integer.parseInt(fields[base + 3]);
        character.gridX = Integer.parseInt(fields[base + 2]);
        character.direction = Integer.parseInt(fields[base + 4]);
        character.name = fields[base];
        // Pending skills whose learn level is at or below the start level are learned there.
        return applyHeroLevel(character, level);
    }

    private static Character applyHeroLevel(final Character character, final int level) {
        int baseHp = 0;
        int baseMp = 0;
        // The profile is the member's partyIndex (0 hero, 1 杰克, 2 惠子). Others get zero base HP
        // and MP and keep whatever attack and defense they had.
        if (character.partyIndex == 0) {
            baseHp = TextRenderer.heroHp(level) + 10;
            baseMp = TextRenderer.heroMp(level);
            character.attack = TextRenderer.heroAttack(level);
            character.defense = TextRenderer.heroDefense(level) + 2;
        }
        else if (character.partyIndex == 1) {
            baseHp = TextRenderer.heroHp(level);
            baseMp = TextRenderer.heroMp(level) + 10;
            character.attack = TextRenderer.heroAttack(level) + 5;
            character.defense = TextRenderer.heroDefense(level) - 1;
        }
        else if (character.partyIndex == 2) {
            baseHp = TextRenderer.heroHp(level) + 5;
            baseMp = TextRenderer.heroMp(level) + 6;
            character.attack = TextRenderer.heroAttack(level) + 3;
            character.defense = TextRenderer.heroDefense(level) + 1;
        }
        character.level = level;
        character.dodge = TextRenderer.heroDodge(level);
        character.baseMaxHp = baseHp;
        // The base maximum must be set before getMaxHp is read, so the unit starts at full HP; the
        // same order holds for MP.
        character.hp = character.getMaxHp();
        character.baseMaxMp = baseMp;
        character.mp = character.getMaxMp();
        character.exp = 0;
        character.nextExp = TextRenderer.heroNextExp(level);
        character.agility = TextRenderer.heroAgility(level);
        character.critical = TextRenderer.heroCritical(level);
        // Learn every pending skill whose level has been reached.
        int size = character.getPendingSkills().size();
        for (int i = 0; i < size; i++) {
            final Option option;
            if ((option = (Option)character.getPendingSkills().elementAt(i)).getLearnLevel() <= level) {
                character.addSkill(option);
                character.getPendingSkills().removeElement(option);
                // Removing an element shifts the later ones down a slot, so the index and the
                // bound both step back to read the element that moved into slot i.
                size--;
                i--;
            }
        }
        return character;
    }

    private Unit loadEnemy(final Unit enemy, final int level, final String[] fields, final int base) {
        enemy.setStartX(Integer.parseInt(fields[base + 2]));
        enemy.gridY = Integer.parseInt(fields[base + 3]);
        enemy.dodge = TextRenderer.enemyDodge(level);
        enemy.gridX = Integer.parseInt(fields[base + 2]);
        enemy.name = fields[base];
        enemy.level = level;
        final int maxHp;
        enemy.hp = (maxHp = TextRenderer.enemyHp(level));
        enemy.baseMaxHp = maxHp;
        final int maxMp;
        enemy.mp = (maxMp = TextRenderer.enemyMp(level));
        enemy.baseMaxMp = maxMp;
        enemy.exp = TextRenderer.enemyExp(level);
        enemy.attack = TextRenderer.enemyAttack(level);
        enemy.defense = TextRenderer.enemyDefense(level);
        enemy.agility = TextRenderer.enemyAgility(level);
        enemy.critical = TextRenderer.enemyCritical(level);
        final String[] attackFields = TextRenderer.split(fields[base + 4], 44);
        final Option attack = new Option();
        attack.setEffectType(Integer.parseInt(attackFields[0]));
        attack.setTargetType(Integer.parseInt(attackFields[1]));
        attack.setApproachDistance(Integer.parseInt(attackFields[2]));
        attack.setCasterAnimation(Integer.parseInt(attackFields[3]));
        attack.setEffectAnimation(Integer.parseInt(attackFields[4]));
        attack.setHitFrame(1);
        // An enemy's plain attack uses its own attack value as power, unlike heroes, whose plain
        // attack is fixed at 100.
        attack.setPower(enemy.attack);
        enemy.normalAttack = attack;
        final String skillText;
        if ((skillText = fields[base + 5]) != null && !skillText.equals("")) {
            final String[] skillFields = TextRenderer.split(skillText, 44);
            final int skillCount = Integer.parseInt(skillFields[0]);
            for (int k = 0; k < skillCount; ++k) {
                final Option skill = new Option();
                // Each enemy skill takes 8 fields after the leading count, so skill k = 2 reads
                // fields 17 to 24.
                final int offset = k << 3;
                skill.setEffectType(Integer.parseInt(skillFields[offset + 1]));
                skill.setTargetType(Integer.parseInt(skillFields[offset + 2]));
                skill.setApproachDistance(Integer.parseInt(skillFields[offset + 3]));
                skill.setCasterAnimation(Integer.parseInt(skillFields[offset + 4]));
                skill.setEffectAnimation(Integer.parseInt(skillFields[offset + 5]));
                skill.setMpCost(Integer.parseInt(skillFields[offset + 6]));
                skill.setHitFrame(Integer.parseInt(skillFields[offset + 7]));
                // Skill power is a percentage of the enemy's attack with integer division: attack
                // 40 and field 150 give 60.
                skill.setPower(enemy.attack * Integer.parseInt(skillFields[offset + 8]) / 100);
                enemy.addSkill(skill);
            }
        }
        int[] drops = null;
        // An empty drop field leaves the drop list null.
        if (!"".equals(fields[base + 6])) {
            drops = TextRenderer.toIntArray(TextRenderer.split(fields[base + 6], 44));
        }
        enemy.setDrops(drops);
        actionQueue.addElement(enemy);
        insertSorted(enemy);
        // Experience for the fight is summed as enemies load; with double experience each enemy
        // counts twice.
        this.playTime += enemy.exp;
        if (GameConfig.doubleExp) {
            this.playTime += enemy.exp;
        }
        return enemy;
    }

    private void resetScene() {
        // Drops the scene's maps, images, sprites and unit lists so they can be collected before
        // the next scene loads; enemySprites is static and cleared for all instances.
        this.targetY = 0;
        this.messageIndex = 0;
        this.npcData = null;
        this.eventData = null;
        this.saveData = null;
        this.eventFlags = null;
        this.trapData = null;
        this.skillData = null;
        this.magicData = null;
        this.skillCosts = null;
        this.enemyStats = null;
        this.dropTable = null;
        this.cameraX = 0;
        this.cameraY = 0;
        this.menuImage = null;
        this.menuSelectImage = null;
        money = 0;
        this.menuIndex = 0;
        this.menuTop = 0;
        this.menuCount = 0;
        this.subMenuIndex = 0;
        this.subMenuTop = 0;
        this.subMenuCount = 0;
        this.listIndex = 0;
        this.listTop = 0;
        this.listCount = 0;
        this.pageCount = 0;
        this.pageIndex = 0;
        enemySprites = null;
        this.mapView = null;
        this.cameraX = 0;
        this.cameraY = 0;
        this.choiceIndex = 0;
        this.textX = 0;
        this.textY = 0;
        this.battleWon = false;
        this.dialogOpen = false;
        this.choiceOpen = false;
        this.titleImage = null;
        this.faceImage = null;
        this.iconImage = null;
        this.numberImage = null;
        this.targetUnit = null;
        this.attackerUnit = null;
        this.defenderUnit = null;
        this.bossSprite = null;
        this.guardSprite = null;
        this.trapSprite = null;
        this.levelUpSprite = null;
        this.activeSprite = null;
        this.selectedUnit = null;
        this.battleLog = null;
        this.effects = null;
        this.actionQueue = null;
        this.rewards = null;
        this.itemIconImage = null;
        this.skillIconImage = null;
        this.dialogImage = null;
        this.statusImage = null;
        this.hpBarImage = null;
        this.mpBarImage = null;
        this.cursorImage = null;
        this.expBarImage = null;
        this.shadowImage = null;
        this.deathSprite = null;
    }

    // Closes the stream in use before switching to the new one.
    private static void setInput(final DataInputStream stream) throws IOException {
        if (input != null) {
            input.close();
        }
        input = stream;
    }

    private static void skipBytes(final long count) throws IOException {
        input.skip(count);
    }

    private static byte readByte() throws IOException {
        return input.readByte();
    }

    static void readBytes(final byte[] buffer) {
        try {
            input.read(buffer);
        }
        catch (Throwable t) {
            // Checked exceptions are rethrown unchecked so callers need not declare IOException.
            throw rethrow(t);
        }
    }

    private static String readUtf() throws IOException {
        return input.readUTF();
    }

    private static short readShort() throws IOException {
        return input.readShort();
    }

    static int readInt() {
        try {
            return input.readInt();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static short bytesToShort(final byte[] data, final int index) {
        // Big-endian: bytes 0x01, 0x2C give 300; masking with 0xFF stops sign extension, so 0xFF,
        // 0xFE give -2 only through the final cast.
        return (short)((data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF));
    }

    protected final void keyPressed(final int keyCode) {
        int mask = keyToMask(keyCode);
        // The whole held-key mask is queued, not the single key, so each entry is a snapshot of
        // every key down at that moment.
        enqueueKey(keyReleasedCode |= mask);
    }

    protected final void keyReleased(final int keyCode) {
        enqueueKey(keyReleasedCode &= ~keyToMask(keyCode));
    }

    // Ring buffer of key states; the event is dropped when the buffer is full.
    private static boolean enqueueKey(final int keys) {
        // One slot always stays empty so that head equal to tail means an empty queue; six slots
        // therefore hold at most five key states.
        if ((keyBufferHead + 1) % 6 == keyBufferTail) {
            return false;
        }
        keyBuffer[keyBufferHead] = keys;
        keyBufferHead = (keyBufferHead + 1) % 6;
        return true;
    }

    private static boolean isKeyHeld(final int mask) {
        // Reads keyState, while isKeyPressed and hasPendingKeys read keyPressedCode; the two masks are
        // separate.
        if ((keyState & mask) != 0x0) {
            return true;
        }
        return false;
    }

    private static boolean hasPendingKeys() {
        if (GameCanvas.keyPressedCode != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(final int mask) {
        if ((GameCanvas.keyPressedCode & mask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Codes 48 to 57 are the Canvas digit keys, 42 and 35 star and pound; codes 1, 6, 2 and 5
     * equal the Canvas game actions UP, DOWN, LEFT and RIGHT and share a bit with digits 2, 8, 4
     * and 6.
     */
    private static int keyToMask(final int keyCode) {
        switch (keyCode) {
            default: {
                // Unknown codes give 0, so pressing or releasing them leaves keyReleasedCode unchanged.
                return 0;
            }
            case 42: {
                return 1024;
            }
            case 35: {
                return 2048;
            }
            case -6:
            case 21: {
                return 4096;
            }
            case -7:
            case 22: {
                return 8192;
            }
            case -1:
            case 1:
            case 50: {
                return 1;
            }
            case -2:
            case 6:
            case 56: {
                return 2;
            }
            case -3:
            case 2:
            case 52: {
                return 4;
            }
            case -4:
            case 5:
            case 54: {
                return 8;
            }
            case 48: {
                return 16;
            }
            case 49: {
                return 32;
            }
            case -5:
            case 20:
            case 53: {
                return 16384;
            }
            case 51: {
                return 64;
            }
            case 55: {
                return 256;
            }
            case 57: {
                return 512;
            }
        }
    }

    private void beginWipe(final int mode) {
        this.missionId = mode;
        this.missionCount = 0;
        // The wipe always starts at position 0 with step 1 and runs across the full screen width.
        this.missionStep = GameConfig.screenWidth;
        this.missionTarget = 1;
    }

    private void clearScreen() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
    }

    // Horizontal wipe: mode 5 covers the screen from the left, mode 6 uncovers it again.
    private void updateWipe() {
        bufferGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
        switch (this.missionId) {
            case 5: {
                // The step grows by one each frame, so the edge accelerates: after ten frames the
                // position is 1+2+...+10 = 55 pixels.
                this.missionCount += this.missionTarget++;
                bufferGraphics.setClip ( 0, 0, this.missionCount, 320);
                this.clearScreen();
                // The color is still 0 from clearScreen, so the three stripes ahead of the edge
                // (4, 2 and 1 pixels wide at offsets 4, 12 and 18) are drawn black.
                bufferGraphics.setClip( this.missionCount + 4, 0, 4, 320);
                bufferGraphics.fillRect(this.missionCount + 4, 0, 4, 320);
                bufferGraphics.setClip( this.missionCount + 12, 0, 2, 320);
                bufferGraphics.fillRect(this.missionCount + 12, 0, 2, 320);
                bufferGraphics.setClip( this.missionCount + 18, 0, 1, 320);
                bufferGraphics.fillRect(this.missionCount + 18, 0, 1, 320);
                // The clip is restored to the full screen so later drawing this frame is not cut
                // to the stripe.
                bufferGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
                // The step was already advanced by the line above, so the cover phase runs one
                // extra step past the screen width before switching to uncovering.
                if (this.missionCount >= this.missionStep + this.missionTarget) {
                    this.beginWipe(6);
                    playerHp = playerMaxHp;
                    setState((byte)2);
                    break;
                }
                break;
            }
            case 6: {
                if (this.missionCount < this.missionStep) {
                    this.missionCount += this.missionTarget++;
                    // The black area now shrinks from the right: only the first screenWidth minus
                    // position pixels stay covered.
                    bufferGraphics.setClip( 0, 0, GameConfig.screenWidth - this.missionCount, 320);
                    this.clearScreen();
                    bufferGraphics.setClip( GameConfig.screenWidth - this.missionCount + 4, 0, 4, 320);
                    bufferGraphics.fillRect(GameConfig.screenWidth - this.missionCount + 4, 0, 4, 320);
                    bufferGraphics.setClip( GameConfig.screenWidth - this.missionCount + 12, 0, 2, 320);
                    bufferGraphics.fillRect(GameConfig.screenWidth - this.missionCount + 12, 0, 2, 320);
                    bufferGraphics.setClip( GameConfig.screenWidth - this.missionCount + 18, 0, 1, 320);
                    bufferGraphics.fillRect(GameConfig.screenWidth - this.missionCount + 18, 0, 1, 320);
                    bufferGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
                    break;
                }
                // Arms the next wipe so a new transition starts by covering again.
                this.beginWipe(5);
                GameCanvas.dialogActive = false;
                break;
            }
            case 7: {
                // Mode 7 skips the uncover animation and ends the transition at once.
                this.beginWipe(5);
                GameCanvas.dialogActive = false;
                break;
            }
        }
    }

    private void removeItem(final Item item) {
        if (item.getType() == Item.TYPE_USABLE) {
            if (item != null) {
                if (this.missionList == null) {
                    this.missionList = new Vector();
                }
                for (int i = 0; i < this.missionList.size(); ++i) {
                    final Item existing;
                    // Only the first entry with a matching name is reduced, and it is dropped once
                    // its count reaches zero or below.
                    if ((existing = (Item)this.missionList.elementAt(i)).getName().equals(item.getName())) {
                        existing.setCount(existing.getCount() - item.getCount());
                        if (existing.getCount() <= 0) {
                            this.missionList.removeElement(existing);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        if (item.getType() == Item.TYPE_EQUIPMENT) {
            removeEquipment(item);
        }
        if (item.getType() == Item.TYPE_MISC) {
            this.removeMiscItem(item);
        }
    }

    // Equipment is kept one entry per piece, so each piece is removed on its own.
    private static void removeEquipment(final Item item) {
        if (item == null) {
            return;
        }
        if (messages == null) {
            messages = new Vector();
        }
        // The count is read before the passed item is set to 1; up to that many entries are
        // removed, fewer if the list holds fewer, and the passed item keeps count 1 afterwards.
        final int count = item.getCount();
        item.setCount(1);
        for (int i = 0; i < count; ++i) {
            messages.removeElement(item);
        }
    }

    private void removeMiscItem(final Item item) {
        if (item == null) {
            return;
        }
        if (this.questList == null) {
            this.questList = new Vector();
        }
        for (int i = 0; i < this.questList.size(); ++i) {
            final Item existing;
            // Same rule as usable items: the first entry with a matching name loses the given
            // count and is removed at zero or below.
            if ((existing = (Item)this.questList.elementAt(i)).getName().equals(item.getName())) {
                existing.setCount(existing.getCount() - item.getCount());
                if (existing.getCount() <= 0) {
                    this.questList.removeElement(existing);
                    return;
                }
                return;
            }
        }
    }

    // Items with revive type 0 only work on a living hero, the others only on a fallen one.
    private MessageBox useItem(final Item item) {
        if (item == null) {
            return new MessageBox(false, "\u65e0\u9053\u5177");
        }
        if (item.getType() != Item.TYPE_USABLE) {
            return new MessageBox(false, "\u4e0d\u53ef\u4f7f\u7528");
        }
        int hpGain = 0;
        int mpGain = 0;
        final StringBuffer sb = new StringBuffer("");
        // A restore is clamped to what is missing: max HP 100, current 70 and a restore of 50 heal
        // 30.
        if (item.getReviveType() == 0 && this.npcCharacter.hp > 0) {
            if (item.getHpRestore() > 0) {
                if ((hpGain = item.getHpRestore()) > this.npcCharacter.getMaxHp() - this.npcCharacter.hp) {
                    hpGain = this.npcCharacter.getMaxHp() - this.npcCharacter.hp;
                }
                this.npcCharacter.hp += hpGain;
                sb.append(new StringBuffer("\u6062\u590dHP").append(hpGain).append("\u70b9 ").toString());
            }
            if (item.getMpRestore() > 0) {
                if ((mpGain = item.getMpRestore()) > this.npcCharacter.getMaxMp() - this.npcCharacter.mp) {
                    mpGain = this.npcCharacter.getMaxMp() - this.npcCharacter.mp;
                }
                this.npcCharacter.mp += mpGain;
                sb.append(new StringBuffer("\u6062\u590dMP").append(mpGain).append("\u70b9 ").toString());
            }
        }
        // Reviving items act only on a hero at exactly 0 HP.
        if (item.getReviveType() != 0 && this.npcCharacter.hp == 0) {
            if (item.getHpRestore() > 0) {
                if ((hpGain = item.getHpRestore()) > this.npcCharacter.getMaxHp() - this.npcCharacter.hp) {
                    hpGain = this.npcCharacter.getMaxHp() - this.npcCharacter.hp;
                }
                this.npcCharacter.hp += hpGain;
                sb.append(new StringBuffer("\u6062\u590dHP").append(hpGain).append("\u70b9 ").toString());
            }
            if (item.getMpRestore() > 0) {
                if ((mpGain = item.getMpRestore()) > this.npcCharacter.getMaxMp() - this.npcCharacter.mp) {
                    mpGain = this.npcCharacter.getMaxMp() - this.npcCharacter.mp;
                }
                this.npcCharacter.mp += mpGain;
                sb.append(new StringBuffer("\u6062\u590dMP").append(mpGain).append("\u70b9 ").toString());
            }
        }
        item.setCount(item.getCount() - 1);
        boolean usedUp = false;
        if (item.getCount() <= 0) {
            this.missionList.removeElement(item);
            // The flag tells the caller the stack ran out and the entry left the list.
            usedUp = true;
        }
        // The message carries the HP amount when any was restored, otherwise the MP amount.
        if (hpGain > 0) {
            return new MessageBox(usedUp, sb.toString(), hpGain);
        }
        if (mpGain > 0) {
            return new MessageBox(usedUp, sb.toString(), mpGain);
        }
        return new MessageBox(usedUp, "\u65e0\u6548\u679c", 0);
    }

    private void consumeMiscItem(final Item item) {
        item.setCount(item.getCount() - 1);
        if (item.getCount() <= 0) {
            this.questList.removeElement(item);
        }
    }

    /**
     * Lists that already exist are emptied rather than replaced; messages is static, so every
     * instance shares it.
     */
    private void resetLists() {
        if (this.missionList == null) {
            this.missionList = new Vector();
        }
        else {
            this.missionList.removeAllElements();
        }
        if (messages == null) {
            messages = new Vector();
        }
        else {
            messages.removeAllElements();
        }
        if (this.questList == null) {
            this.questList = new Vector();
            return;
        }
        this.questList.removeAllElements();
    }

    private void addItem(final Item item) {
        if (item.getType() == Item.TYPE_USABLE) {
            // Items with a count of zero or below are not added; a matching name adds its count to
            // the existing entry.
            if (item != null && item.getCount() > 0) {
                if (this.missionList == null) {
                    this.missionList = new Vector();
                }
                int i = 0;
                while (true) {
                    if (i >= this.missionList.size()) {
                        this.missionList.addElement(item);
                        break;
                    }
                    final Item existing;
                    if ((existing = (Item)this.missionList.elementAt(i)).getName().equals(item.getName())) {
                        existing.setCount(existing.getCount() + item.getCount());
                        break;
                    }
                    ++i;
                }
            }
        }
        if (item.getType() == Item.TYPE_EQUIPMENT) {
            addEquipment(item);
        }
        if (item.getType() == Item.TYPE_MISC) {
            this.addAccessory(item);
        }
    }

    public static void addEquipment(final Item item) {
        // Each piece of equipment is its own list entry and is never merged by name; null or an
        // empty count is ignored.
        if (item != null && item.getCount() > 0) {
            if (messages == null) {
                messages = new Vector();
            }
            messages.addElement(item);
            return;
        }
    }

   // Adds the item to the accessory list, merging its count into an entry with the same name.
   private void addAccessory(Item item) {
      // Null items and items with a count of zero or less are ignored. When an entry with the same
      // name exists, only its count grows and the passed item is not stored.
      if(item != null && item.getCount() > 0) {
         if(this.questList == null) {
            this.questList = new Vector();
         }

         for(int i = 0; i < this.questList.size(); ++i) {
            Item existing = (Item)this.questList.elementAt(i);
            if(existing.getName().equals(item.getName())) {
               // Counts add up, so an existing 3 plus an incoming 2 leaves one entry with 5.
               existing.setCount(existing.getCount() + item.getCount());
               return;
            }
         }

         this.questList.addElement(item);
      }
   }

   /**
    * Rebuilds shopList in place from the carried items in messages, keeping those of the given
    * type. npcCharacter must be set before this is called.
    */
   private void filterItemsByType(int type) {
      if(this.shopList == null) {
         this.shopList = new Vector();
      } else {
         this.shopList.removeAllElements();
      }

      for(int i = 0; i < messages.size(); ++i) {
         Item item = (Item)messages.elementAt(i);
         // An owner of 0 matches every member. Otherwise the owner holds partyIndex + 1, so owner
         // 2 matches only the member with partyIndex 1.
         if(item.getSlot() == type && (item.getOwner() == 0 || item.getOwner() == this.npcCharacter.partyIndex + 1)) {
            this.shopList.addElement(item);
         }
      }

   }

   /**
    * Checks the store list instead of opening the store, so a missing slot is not created.
    */
   private static boolean recordStoreExists(String storeName) {
      String[] names;
      if((names = RecordStore.listRecordStores()) != null) {
         for(int i = 0; i < names.length; ++i) {
            if(names[i].equals(storeName)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   // Record 1 of a save slot holds two strings shown in the slot list.
   private static String[] readSaveHeader(String storeName) {
      // If reading fails, both entries stay null.
      String[] header = new String[2];

      try {
         RecordStore store;
         // Opening with create set to true makes an empty store for a missing slot. getRecord(1)
         // then throws, and the header comes back as nulls.
         byte[] record = (store = RecordStore.openRecordStore(storeName, true)).getRecord(1);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream in;
         String first = (in = new DataInputStream(byteStream)).readUTF();
         String second = in.readUTF();
         header[0] = first;
         header[1] = second;
         in.close();
         byteStream.close();
         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return header;
   }

   // Record 2 of a save slot holds the game state written by buildSaveData.
   private byte[] loadGame(String storeName) {
      // Returns the raw record bytes even when parsing stopped partway. Returns null only if the
      // record itself could not be read.
      byte[] data = null;

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         data = store.getRecord(2);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);

         // Fields are read in exactly the order buildSaveData writes them, with the same widths.
         // Any change must be made on both sides.
         try {
            // The first byte is written from playerHp but read into playerMaxHp, so playerHp
            // keeps its built-in value after a load.
            playerMaxHp = in.readByte();
            playerLevel = in.readByte();
            this.playerMp = in.readByte();
            firstRun = in.readBoolean();
            this.canMove = in.readBoolean();
            this.taskProgress = in.readByte();
            byte idCount = in.readByte();
            byte[] ids = new byte[idCount];

            for(int i = 0; i < idCount; ++i) {
               ids[i] = in.readByte();
            }

            this.flagBuffer = ids;
            this.mapName = in.readUTF();
            // The position is written from battleTurn/battleRound and read back into playerX/playerY.
            this.playerX = in.readShort();
            this.playerY = in.readShort();
            this.storyStep = in.readByte();
            this.targetX = in.readByte();
            enemyIndex = in.readInt();
            this.itemCount = in.readInt();
            GameConfig.soundEnabled = in.readBoolean();
            GameConfig.effectsEnabled = in.readBoolean();
            GameConfig.vibrationEnabled = in.readBoolean();
            direction = in.readByte();
            upperLayerVisible = in.readBoolean();
            lowerLayerVisible = in.readBoolean();
            // Chest flags carry no length prefix. The array must have the same length when saving
            // and loading, or every later field shifts.
            int chestCount = this.storyFlags.length;

            for(int i = 0; i < chestCount; ++i) {
               this.storyFlags[i] = in.readByte();
            }

            this.resetLists();
            byte weaponCount = in.readByte();

            for(int i = 0; i < weaponCount; ++i) {
               // Ids index items. Weapon and accessory ids use one byte, while carried and
               // equipped item ids use a short.
               Item item = Item.copy((Item)this.items.elementAt(in.readByte()));
               item.setCount(in.readByte());
               this.addItem(item);
            }

            byte carriedCount = in.readByte();

            for(int i = 0; i < carriedCount; ++i) {
               Item item = Item.copy((Item)this.items.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.items.elementAt(in.readByte())));
               }

               this.addItem(item);
            }

            byte accessoryCount = in.readByte();

            for(int i = 0; i < accessoryCount; ++i) {
               Item item = Item.copy((Item)this.items.elementAt(in.readByte()));
               item.setCount(in.readByte());
               this.addItem(item);
            }

            String[] roles = TextRenderer.split(TextRenderer.readText("/role.txt").trim(), 124);
            this.hero.reset();
            this.hero.savedLevel = in.readByte();
            this.loadHero(this.hero, this.hero.savedLevel, roles, 0);
            this.hero.hp = in.readShort();
            this.hero.mp = in.readShort();
            this.hero.exp = in.readInt();
            this.hero.setLevel(in.readByte());
            // Party slots are fixed as hero 0, ally1 1, ally2 2. filterItemsByType compares
            // owners against these indices.
            this.hero.partyIndex = 0;
            byte equipCount = in.readByte();

            for(int i = 0; i < equipCount; ++i) {
               Item item = Item.copy((Item)this.items.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.items.elementAt(in.readByte())));
               }

               this.hero.equip(item);
            }

            ally1.reset();
            ally1.savedLevel = in.readByte();
            this.loadHero(ally1, ally1.savedLevel, roles, 7);
            ally1.hp = in.readShort();
            ally1.mp = in.readShort();
            ally1.exp = in.readInt();
            ally1.setLevel(in.readByte());
            ally1.partyIndex = 1;
            equipCount = in.readByte();

            for(int i = 0; i < equipCount; ++i) {
               Item item = Item.copy((Item)this.items.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.items.elementAt(in.readByte())));
               }

               ally1.equip(item);
            }

            ally2.reset();
            ally2.savedLevel = in.readByte();
            this.loadHero(ally2, ally2.savedLevel, roles, 14);
            ally2.hp = in.readShort();
            ally2.mp = in.readShort();
            ally2.exp = in.readInt();
            ally2.setLevel(in.readByte());
            ally2.partyIndex = 2;
            equipCount = in.readByte();

            for(int i = 0; i < equipCount; ++i) {
               Item item = Item.copy((Item)this.items.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.items.elementAt(in.readByte())));
               }

               ally2.equip(item);
            }

            in.close();
            byteStream.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return data;
   }

   /**
    * Builds record 1: two UTF strings in the order readSaveHeader reads them. Returns null on
    * failure.
    */
   private byte[] buildSaveHeader() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(byteStream)).writeUTF(this.message);
         out.writeUTF(TextRenderer.timeText());
         data = byteStream.toByteArray();
         out.close();
         byteStream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return data;
   }

   /**
    * Builds record 2 in the order loadGame reads it. Returns null if any step throws, for example
    * when missionList, questList, storyFlags or flagBuffer is null.
    */
   private byte[] buildSaveData() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(byteStream)).writeByte(playerHp);
         out.writeByte(playerLevel);
         out.writeByte(this.playerMp);
         out.writeBoolean(firstRun);
         out.writeBoolean(this.canMove);
         out.writeByte(this.taskProgress);
         int idCount = this.flagBuffer.length;
         // A count above 127 reads back negative. For flagBuffer the array allocation then throws,
         // and for the lists the loop reads nothing, which misaligns the rest.
         out.writeByte(idCount);

         for(int i = 0; i < idCount; ++i) {
            out.writeByte(this.flagBuffer[i]);
         }

         // writeUTF prefixes a two-byte length, so the encoded title must fit in 65535 bytes.
         out.writeUTF(this.mapName);
         out.writeShort(this.battleTurn);
         out.writeShort(this.battleRound);
         // As at a map change, the facing (storyStep) becomes the start animation (targetX) the
         // loaded map shows.
         this.targetX = this.storyStep;
         this.applyTargetFacing();
         out.writeByte(this.storyStep);
         out.writeByte(this.targetX);
         out.writeInt(enemyIndex);
         out.writeInt(this.itemCount);
         out.writeBoolean(GameConfig.soundEnabled);
         out.writeBoolean(GameConfig.effectsEnabled);
         out.writeBoolean(GameConfig.vibrationEnabled);
         out.writeByte(direction);
         out.writeBoolean(upperLayerVisible);
         out.writeBoolean(lowerLayerVisible);
         int chestCount = this.storyFlags.length;

         for(int i = 0; i < chestCount; ++i) {
            out.writeByte(this.storyFlags[i]);
         }

         int count = this.missionList.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.missionList.elementAt(i);
            out.writeByte(item.getId());
            out.writeByte(item.getCount());
         }

         count = messages.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)messages.elementAt(i);
            // Carried items use a two-byte id, while their children use one byte.
            out.writeShort(item.getId());
            int childCount = item.getGemCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getGems().elementAt(c)).getId());
            }
         }

         count = this.questList.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.questList.elementAt(i);
            out.writeByte(item.getId());
            out.writeByte(item.getCount());
         }

         out.writeByte(this.hero.getLevel());
         // hp and mp are stored as shorts, so values above 32767 come back negative.
         out.writeShort(this.hero.hp);
         out.writeShort(this.hero.mp);
         out.writeInt(this.hero.exp);
         out.writeByte(this.hero.getLevel());
         count = this.hero.getEquipment().size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.hero.getEquipment().elementAt(i);
            out.writeShort(item.getId());
            int childCount = item.getGemCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getGems().elementAt(c)).getId());
            }
         }

         out.writeByte(ally1.getLevel());
         out.writeShort(ally1.hp);
         out.writeShort(ally1.mp);
         out.writeInt(ally1.exp);
         out.writeByte(ally1.getLevel());
         count = ally1.getEquipment().size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)ally1.getEquipment().elementAt(i);
            out.writeShort(item.getId());
            int childCount = item.getGemCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getGems().elementAt(c)).getId());
            }
         }

         out.writeByte(ally2.getLevel());
         out.writeShort(ally2.hp);
         out.writeShort(ally2.mp);
         out.writeInt(ally2.exp);
         out.writeByte(ally2.getLevel());
         count = ally2.getEquipment().size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)ally2.getEquipment().elementAt(i);
            out.writeShort(item.getId());
            int childCount = item.getGemCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getGems().elementAt(c)).getId());
            }
         }

         data = byteStream.toByteArray();
         out.close();
         byteStream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return data;
   }
}
