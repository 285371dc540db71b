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

/**
 * Main canvas of the game.
 * Each frame is drawn into a back buffer, which is then copied to the screen.
 */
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
    private static boolean resumePromptShown = false;
    private static boolean grounded = true;
    private static boolean menuOpen = false;
    private static byte gameMode;
    private static byte loadTarget;
    private static boolean wipeActive = false;
    private static boolean exitPromptShown = false;
    private int shakeFrame;
    private boolean screenShaking = false;
    private boolean onPauseStrip = true;
    private boolean atTopLevel = true;
    private boolean listFocused = false;
    private boolean actionMenuOpen = false;
    private boolean targetMenuOpen = false;
    private boolean enhancing = false;
    private boolean enhanceConfirmOpen = false;
    private static byte pausePage = 1;
    private static byte pageRow = 1;
    private static int listCursor = 0;
    private static int scrollY = 0;
    private static int scrollStep = 0;
    private static boolean slotHasSave = false;
    private static boolean fromTitle = true;
    private static int currentMapId = 34;
    private static int storyEventId = 1;
    private byte eventMapId = 34;
    /**
     * Takes 34 from currentMapId because that field is declared above. Declaring it below would be an
     * illegal forward reference and would not compile.
     */
    private static int nextMapId = currentMapId;
    private boolean heroShown = true;
    private static byte partySize = 1;
    private static boolean ally1Absent = true;
    private static boolean ally2Absent = true;
    static boolean ally1Following = false;
    static boolean ally2Following = false;
    private byte buildEffectSprites = 0;
    private int[][] eventTable;
    private int eventX;
    private int eventY;
    private byte[] blockedExits = new byte[1];
    private boolean blockedExitNotice = false;
    private int blockedExitTimer;
    private String questHint = "";
    private boolean escapeAllowed = true;
    private MapView mapView;
    public static int moveSpeed = 4;
    private static DataInputStream input;
    private static int loadProgress;
    private int[] plainImageSpriteIds = {37, 61, 63, 81, 82, 83};
    private int[] plainImageGuardIds = {28};
    private ImageLoader imageLoader;
    private int cameraX;
    private int cameraY;
    private int entryX;
    private int entryY;
    private int entryFacing;
    private int mapFileId;
    private String placeName;
    private int mapImageId;
    private byte musicId = 7;
    private Image panelImage;
    private Image arrowImage;
    private Image backgroundImage;
    private Image menuImage;
    private Image menuSelectImage;
    private Image smallDigitsImage;
    private Image textBoxImage;
    private Image emoteImage;
    private Image footShadowImage;
    private Image portraitImage;
    private Image hudFaceImage;
    private Image borderImage;
    private Image statDigitsImage;
    private Image windowImage;
    private Image damageDigitsImage;
    private Image bigDigitsImage;
    private Image statusImage;
    private Image commandIconsImage;
    private Image popupImage;
    private Image rageAlertImage;
    private Image minimapImage;
    private Image effectImage;
    private Image loadingScreenImage;
    private Sprite loadingBarSprite;
    private MessageBox messageBox;
    private Character hero;
    public static Character ally1;
    public static Character ally2;
    private Character shownMember;
    private Sprite memberFaceSprite;
    private Sprite oneShotEffectSprite;
    private Sprite loopEffectSprite;
    private boolean loopEffectShown = false;
    private Sprite slot1EffectSprite;
    private Sprite slot2EffectSprite;
    private Sprite slot3EffectSprite;
    private Sprite pointerSprite;
    private Sprite markerSprite;
    private Sprite firstEnemyMarker;
    private Sprite secondEnemyMarker;
    private Sprite thirdEnemyMarker;
    private Sprite commandCursor;
    private Sprite pauseStripSprite;
    private Unit firstEnemy;
    private Unit secondEnemy;
    private Unit thirdEnemy;
    private boolean walkPose;
    private int heroMapX;
    private int heroMapY;
    public static int spriteTotal;
    private int heroFacing;
    public static Sprite[] mapSprites;
    private int[] drawKinds;
    private int[] drawIndexes;
    private int[] drawDepths;
    private static int drawCount;
    private static int silver = 0;
    private int soulEssence = 0;
    private Vector itemCatalogue = new Vector();
    private String[] recipes = null;
    private int[][] currentRecipe = null;
    private int mapSpriteCount;
    private int exitCount;
    private int mapNpcCount;
    private int chestTotal;
    private int actorCount;
    private int shopNpcCount;
    private int guardCount;
    private int firstChestSprite;
    private int firstShopNpcSprite;
    private int markerCount;
    private int objectSpriteCount;
    private boolean flightRefused = false;
    private boolean subMenuVisible = false;
    private boolean minimapShown = true;
    private boolean guardTalking = false;
    private boolean shopOpen = false;
    private boolean sellMode = false;
    private byte shopType;
    private byte shopPage;
    private Vector shopList;
    private int talkingGuard = 100;
    private String[] guardLines;
    private boolean chestOpening = false;
    private boolean chestMessageShown = false;
    private int openingChest = 0;
    private byte[][] tileMap = null;
    private int mapPixelWidth;
    private int scrollLimitX;
    private int mapPixelHeight;
    private int scrollLimitY;
    private byte[][] solidTiles = null;
    private int[][] mapSpriteData;
    private int[][] exitData;
    private int[][] npcBounds;
    private int[] monsterIds;
    private int[] monsterLevels;
    private int[] commonDrops;
    private int[] rareDrops;
    private int battleGold = 0;
    private int[][] npcMotion;
    private int[][] chestTable;
    private String[] chestItemLists;
    private byte[] chestOpened;
    private int[][] shopNpcData;
    private int[][] guardData;
    private int[] guardFacing;
    private int[][] actorData;
    private int[][] actorSprites;
    private short fixedEnemyId = 0;
    private short fixedEnemyLevel;
    private boolean eventArmed = false;
    private boolean scriptRunning = false;
    private boolean waitKey = false;
    private boolean dialogBoxShown = false;
    private boolean letterboxShown = false;
    private byte snapSteps;
    private int tileOffset;
    private int tileColumn;
    private int textOffset = 0;
    private boolean showLogo = true;
    private boolean slot1SpritePhase = true;
    private boolean slot2SpritePhase = true;
    private boolean slot3SpritePhase = true;
    private int titleMenuIndex = 0;
    private int introFrame = 20;
    private boolean rageFlash = false;
    private int targetCursor;
    private int battleEnemyCount;
    private int battleListCursor = 0;
    private int targetType;
    private byte battleCommand = 1;
    private byte battleCommandCount = 5;
    private byte battleState = 7;
    private Vector turnOrder;
    private Vector partyUnits;
    private Vector fallenParty;
    private Vector enemyUnits;
    private Vector slotEffectSprites;
    private Unit selectedUnit;
    private Unit focusUnit;
    private Character activeCharacter;
    private Sprite activeSprite;
    private int turnIndex = -1;
    private boolean actorDone;
    private boolean effectDone;
    private int hitFrame;
    private int returnAction;
    private int returnX;
    private int returnY;
    private int targetsReversed = 0;
    private int effectType;
    private int actionPower;
    private boolean awaitingHitFrame = true;
    private boolean slot1Hit = false;
    private boolean slot2Hit = false;
    private boolean slot3Hit = false;
    private short slot1State;
    private short slot2State;
    private short slot3State;
    private int commandFrame;
    private int slot1Timer;
    private byte slot2Timer;
    private byte slot3Timer;
    private int slot1PopupFrame;
    private byte slot2PopupFrame;
    private byte slot3PopupFrame;
    private boolean escapeSucceeded;
    private boolean returningFromBattle = false;
    private byte resultPage = 1;
    private byte levelUpIndex = 0;
    private boolean noLevelUp = true;
    private boolean hasDrops;
    private int battleExp = 0;
    private boolean resultPaged = false;
    private byte resultSubPage = 1;
    private String[] resultLines;
    private MyMidlet midlet;
    private long frameStart;
    private long frameEnd;
    private Image logoImage;
    private Image splashImage;
    private Image[] logoFrames;
    private Image titleBackground = null;
    private Image titleForeground = null;
    private Image soundPromptImage;
    private long logoEndTime;
    private boolean playingLogo;
    private boolean logoFirst = true;
    private static int logoFrameDelay = 40;
    private long lastLogoFrame = 0L;
    private static int logoFrame = 0;
    private int[] logoColumnX = {66, 119, 171};
    private int[] logoOffsets = {16, 14, 5, 1, -3, -2, 2};
    private int[] logoWave;
    // each row: three layer/offset pairs and the delay in ms, with an optional trailing flag
    private int[][] logoAnimation;
    private Image exitScreenImage;
    private int firstRecipe;
    private int lastRecipe;
    private boolean rescanSaves;
    private String[] saveSummaries;
    private boolean slot1Saved;
    private boolean slot2Saved;
    private int tipIndex;
    private int enemyRowOffset;
    private int sideColumn;
    private int tileRow;
    private int rowAbove;
    private int fadeY;
    private static byte[] scriptVars;
    private static Vector scriptStrings = new Vector();
    private static short[][][] scriptEvents;
    private static short[] commandArgs;
    private static short[][] callStack;
    private static byte callDepth;
    private static short scriptIndex;
    private static short scriptLine;
    private static String scriptPath;
    private int moveProgress;
    private int moveDistance;
    private int moveDirection;
    private int scriptActor;
    private String popupText;
    private int expressionId;
    private int emoteId;
    private int emoteTick;
    private String noticeText;
    private byte dialogLineCount;
    private boolean noticeVisible;
    private int dialogLinesShown;
    private int dialogCharsShown;
    private boolean commandStarting;
    private boolean teleportVanishing;
    private boolean panXDone;
    private boolean panYDone;
    private int stepCount;
    private int encounterSteps;
    private int panX;
    private int panY;
    private int panTargetX;
    private int panTargetY;
    private Sprite teleportSprite;
    private int fadeLevel;
    private boolean fadingIn;
    private int damageTimer;
    private boolean escapeTurnPending;
    private static int keyState;
    private static int keyPressedCode;
    private static int heldKeys;
    /**
     * Six-slot key buffer with head and tail indexes. resume() zeroes the slots and both indexes.
     */
    private static int[] keyBuffer = new int[6];
    private static int keyBufferHead;
    private static int keyBufferTail;
    private int wipeMode;
    private int wipeEnd;
    private int wipePosition;
    private int wipeStep;
    private Vector usableItems;
    public static Vector equipmentItems = new Vector();
    private Vector miscItems;
    private Vector enhanceMaterials;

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
        firstRecipe = 17;
        lastRecipe = 40;
        rescanSaves = true;
        saveSummaries = new String[4];
        slot1Saved = false;
        slot2Saved = false;
        enemyRowOffset = 0;
        sideColumn = 0;
        tileRow = 0;
        rowAbove = 0;
        fadeY = 0;
        moveProgress = 0;
        moveDistance = 0;
        moveDirection = 0;
        scriptActor = 0;
        popupText = "";
        emoteTick = 0;
        noticeText = null;
        dialogLineCount = 0;
        noticeVisible = false;
        dialogLinesShown = 0;
        dialogCharsShown = 0;
        commandStarting = true;
        teleportVanishing = true;
        panXDone = false;
        panYDone = false;
        stepCount = 0;
        encounterSteps = 0;
        panX = 0;
        panY = 0;
        panTargetX = 0;
        panTargetY = 0;
        teleportSprite = null;
        fadeLevel = 0;
        fadingIn = true;
        damageTimer = 0;
        escapeTurnPending = false;
        usableItems = new Vector();
        miscItems = new Vector();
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
            resumePromptShown = true;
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
            entryX = 92;
            entryY = 304;
            loadGameData();
            // Any exception here skips every later load in this block and leaves those fields
            // null. The render thread starts regardless.
            try {
                loadImages();
                setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/4.p")));
                portraitImage = imageLoader.createImage(1);
                setInput(null);
                setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/6.p")));
                borderImage = imageLoader.createImage(1);
                setInput(null);
                smallDigitsImage = Image.createImage("/photo/15.p");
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
        storyEventId = 1;
        eventMapId = 34;
        currentMapId = 34;
        nextMapId = 34;
        heroFacing = 0;
        buildEffectSprites = 0;
        heroShown = true;
        entryX = 92;
        entryY = 304;
        hero.setAction((byte) 10);
        ally1.setAction((byte) 10);
        ally2.setAction((byte) 10);
        atTopLevel = true;
        atTopLevel = true;
        firstEnemy = null;
        secondEnemy = null;
        thirdEnemy = null;
        slot1EffectSprite = null;
        slot2EffectSprite = null;
        slot3EffectSprite = null;
        partySize = 1;
        ally1Absent = true;
        ally2Absent = true;
        ally1Following = false;
        ally2Following = false;
        atTopLevel = true;
    }

    /**
     * Reads the item catalogue and the recipes from /1.mat, gives the starting items and builds
     * the three party members from /role.txt. Everything after the first failure in the try block
     * is skipped, but beginWipe(5) still runs.
     */
    private void loadGameData() {
        chestOpened = new byte[49];
        for (int i = 0; i < chestOpened.length; i++) {
            chestOpened[i] = 0;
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
                itemCatalogue.addElement(item);
            }
            // This count is a signed byte. A value above 127 reads as negative, so the array
            // allocation throws and control lands in the catch below.
            byte categoryTotal = input.readByte();
            recipes = new String[categoryTotal];
            for (int i = 0; i < categoryTotal; i++) {
                recipes[i] = input.readUTF();
            }
            // starting inventory
            for (int i = 132; i < 147; i++) {
                Item item;
                (item = (Item) itemCatalogue.elementAt(i)).setCount(1);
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
        backgroundImage = null;
        menuImage = null;
        menuSelectImage = null;
        windowImage = null;
        logoImage = null;
        soundPromptImage = null;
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
            heldKeys = 0;
            for (int i = 0; i < 6; i++) {
                keyBuffer[i] = 0;
            }
            keyBufferTail = 0;
            keyBufferHead = 0;
            paused = false;
            // Forces a full redraw of the screen after returning.
            resumePromptShown = true;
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
    protected final void paint(Graphics g) {
        SoundManager.tick();
        // take the next queued key state, or the held keys when the queue is empty
        int nextKeys;
        // The key queue is a ring of 6 slots read at keyBufferTail. When the two indexes are equal
        // nothing is queued, so the currently held keys are used instead.
        if (keyBufferHead == keyBufferTail) {
            nextKeys = heldKeys;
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
        // While resumePromptShown is set, this overlay replaces every game state. Only key 8192 on the
        // non-paused screen clears it and resumes.
        if (resumePromptShown) {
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
                    resumePromptShown = false;
                    SoundManager.resume();
                }
            }
        } else {
            switch (gameMode) {
                //opening animation
                case 1: {
                    // introFrame starts at 20, so the logo is shown alone for 20 frames before the
                    // sound prompt appears at 40.
                    introFrame++;
                    if (introFrame < 2 * 10 * 2) {
                        bufferGraphics.setColor(0x000000);
                        bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                        bufferGraphics.setClip(0, 30, GameConfig.screenWidth, 94);
                        bufferGraphics.drawImage(menuImage, 0, -150, Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        bufferGraphics.drawImage(logoImage, (GameConfig.screenWidth - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, 0);
                    } else if (introFrame >= 2 * 10 * 2) {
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

                            bufferGraphics.drawImage(soundPromptImage, 0, 320 - soundPromptImage.getHeight(), 0);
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
                                    int columnX = logoColumnX[r];
                                    if (logoAnimation[logoFrame][(r << 1)] == 3) {
                                        columnX = logoColumnX[0];
                                    } else if (logoAnimation[logoFrame][(r << 1)] == 4) {
                                        columnX = logoColumnX[2];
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
                    // Loading ends at 100 or more, and loadTarget picks the target state. Any loadTarget
                    // other than 3, 4 or 5 leaves the state at 2. The loading image and bar are
                    // dropped so they can be collected.
                    if (advanceLoad(currentMapId) >= 100) {
                        loadProgress = 0;
                        if (loadTarget == 4) {
                            setState((byte) 4);
                        } else if (loadTarget == 5) {
                            setState((byte) 5);
                        } else if (loadTarget == 3) {
                            setState((byte) 3);
                        }
                        loadingScreenImage = null;
                        loadingBarSprite = null;
                    } else {
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        // Anchor 3 centers the image on the point both horizontally and
                        // vertically.
                        bufferGraphics.drawImage(loadingScreenImage, GameConfig.screenWidth >> 1, 125, 3);
                        // The bar moves screenWidth/100 pixels per stage, starting at x 20. A
                        // 240-pixel screen gives 2, so stage 50 puts it at 120. Screens narrower
                        // than 100 pixels give 0, and the bar stays still.
                        int barStep = GameConfig.screenWidth / 100;
                        int barY = 300;
                        loadingBarSprite.setPosition(20 + loadProgress * barStep, barY);
                        loadingBarSprite.draw(bufferGraphics);
                        loadingBarSprite.nextFrame();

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
                        if (titleMenuIndex == 0) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 287, 0x14);
                        } else if (titleMenuIndex == 1) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 270, 0x14);
                        } else if (titleMenuIndex == 2) {
                            bufferGraphics.setClip(102, 287, 36, 17);
                            bufferGraphics.drawImage(menuSelectImage, 102, 253, 0x14);
                        } else if (titleMenuIndex == 3) {
                            bufferGraphics.setClip(102, 287, 36, 17);
                            bufferGraphics.drawImage(menuSelectImage, 102, 236, 0x14);
                        } else if (titleMenuIndex == 4) {
                            bufferGraphics.setClip(102, 287, 36, 17);
                            bufferGraphics.drawImage(menuSelectImage, 102, 219, 0x14);
                        } else if (titleMenuIndex == 5) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 202, 0x14);
                        } else if (titleMenuIndex == 6) {
                            bufferGraphics.setClip(85, 287, 72, 17);
                            bufferGraphics.drawImage(menuSelectImage, 85, 185, 0x14);
                        }
                        bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);


                        //process the keys to move focus
                        if (GameCanvas.isKeyPressed(4)) {
                            if (titleMenuIndex == 2) {
                                titleMenuIndex = 6;
                            } else if (titleMenuIndex == 6) {
                                titleMenuIndex = 1;
                            } else {
                                titleMenuIndex--;
                                if (titleMenuIndex < 0) {
                                    titleMenuIndex = 5;
                                }
                            }
                        }
                        if (GameCanvas.isKeyPressed(8)) {
                            if (titleMenuIndex == 1) {
                                titleMenuIndex = 6;
                            } else if (titleMenuIndex == 6) {
                                titleMenuIndex = 2;
                            } else {
                                titleMenuIndex++;
                                if (titleMenuIndex > 5) {
                                    titleMenuIndex = 0;
                                }
                            }
                        }

                        // Once wipeActive is set by starting a new game, further select presses in the
                        // main menu are ignored. updateWipe runs on every menu frame from then
                        // on.
                        if (GameCanvas.isKeyPressed(16384) && !wipeActive) {
                            if (titleMenuIndex == 0) {
                                //start new game
                                currentMapId = 0x10;
                                loadTarget = 4;
                                wipeActive = true;
                            }
                            if (titleMenuIndex == 1) {
                                menuOpen = true;
                                listFocused = true;
                                pointerSprite.setAction(2 * 9);
                                pointerSprite.setPosition(33 + 10, 68 + 10);
                                atTopLevel = false;
                            }
                            if (titleMenuIndex == 2) {
                                menuOpen = true;
                                pointerSprite.setAction(4);
                                pointerSprite.setPosition(47 + 0, 150 + 14);
                                atTopLevel = false;
                            }
                            if (titleMenuIndex == 3) {
                                menuOpen = true;
                            }
                            if (titleMenuIndex == 4) {
                                menuOpen = true;
                            }
                            if (titleMenuIndex == 5) {
                                menuOpen = true;
                                atTopLevel = false;
                                listFocused = true;
                            }
                            // This exit path calls notifyDestroyed even when the platform request
                            // fails.
                            if (titleMenuIndex == 6) {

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
                        if (titleMenuIndex == 1) {
                            updateSaveMenu();
                            drawSaveLoadPanel(bufferGraphics, panelImage, 36, 70);
                            // The save panel closes on key 8192 only while atTopLevel and listFocused
                            // are both set.
                            if (atTopLevel && listFocused) {
                                if (GameCanvas.isKeyPressed(8192)) {
                                    menuOpen = false;
                                    pointerSprite.setVisible(false);
                                    markerSprite.setVisible(false);
                                }
                            }
                        } else if (titleMenuIndex == 2) {
                            updateSoundOption();
                            drawSoundDialog(bufferGraphics, panelImage, 36, 70);
                            if (GameCanvas.isKeyPressed(8192)) {
                                menuOpen = false;
                                pointerSprite.setVisible(false);
                                markerSprite.setVisible(false);
                            }
                        } else if (titleMenuIndex == 3) {
                            drawControlsHelp(bufferGraphics, panelImage, 36, 70);
                            if (GameCanvas.isKeyPressed(8192)) {
                                menuOpen = false;
                            }
                        } else if (titleMenuIndex == 4) {
                            drawAboutScreen(bufferGraphics, panelImage, 36, 70);
                            if (GameCanvas.isKeyPressed(8192)) {
                                menuOpen = false;
                            }
                        } else if (titleMenuIndex == 5) {
                            // Exit has two screens. On the confirmation (listFocused), key 4096
                            // returns to the menu and key 8192 loads last.png and moves on. On the
                            // second screen, key 4096 opens the link and exits, and key 8192
                            // exits.
                            if (listFocused) {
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
                                bufferGraphics.drawImage(exitScreenImage, GameConfig.screenWidth >> 1, 160, 3);
                                bufferGraphics.setFont(TextRenderer.font);
                                bufferGraphics.setColor(0xffffff);
                                bufferGraphics.drawString("更多精彩游戏", GameConfig.screenWidth >> 1, 160 - TextRenderer.lineHeight() - 1, 17);
                                bufferGraphics.drawString("尽在游戏频道", GameConfig.screenWidth >> 1, 160, 17);
                                bufferGraphics.drawString("wap.portal.example", GameConfig.screenWidth >> 1, 160 + TextRenderer.lineHeight() + 1, 17);
                                bufferGraphics.drawString("确定", 0, 320 - TextRenderer.lineHeight(), 0x14);
                                bufferGraphics.drawString("退出", GameConfig.screenWidth - TextRenderer.textWidth("退出"), 320 - TextRenderer.lineHeight(), 0x14);
                            }
                            if (listFocused) {
                                if (GameCanvas.isKeyPressed(4096)) {
                                    menuOpen = false;
                                    listFocused = false;
                                }
                                if (GameCanvas.isKeyPressed(8192)) {
                                    listFocused = false;
                                    try {
                                        exitScreenImage = Image.createImage("/photo/last.png");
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
                    if (wipeActive) {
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

        // Screen shake. On the fifth screenShaking frame the back-buffer origin moves by -2, then by +4
        // and -4 in turn, so it swings between (2,2) and (-2,-2). Translations add up on
        // bufferGraphics and carry into the following frames.
        if (screenShaking) {
            shakeFrame++;
            if (shakeFrame == 5) // init shake
            {
                bufferGraphics.translate(-2, -2);
            } else if (shakeFrame > 5) //shake between (2,2) and (-2,-2)
            {
                if (shakeFrame % 2 == 0) {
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
            soundPromptImage = Image.createImage("/photo/soundAsk.png");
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
     * Runs one frame. Input toggles are handled before movement. The map is painted before actors,
     * menus, dialogs and the exit confirm, so each later layer covers the earlier ones. An NPC
     * catch returns early and skips everything after it for that frame.
     */
    private void processFrame() {
        // 8192 opens or closes the pause menu, but only from the chapter strip (onPauseStrip true). It
        // is ignored during a battle, guard dialog, chest opening, transition, shop or blocking
        // dialog. Opening always starts on chapter 1 with the hero selected.
        if (!scriptRunning && onPauseStrip && !guardTalking && !chestOpening && !wipeActive && !shopOpen && !flightRefused && isKeyPressed(8192)) {
            if (!menuOpen) {
                shownMember = hero;
                menuOpen = true;
                pausePage = 1;
                pauseStripSprite.playAction(0, false);
            } else {
                menuOpen = false;
                memberFaceSprite.setVisible(false);
            }
        }
        if (isKeyPressed(1024)) {
            // 1024 flips the minimap on and off.
            if (minimapShown) minimapShown = false; else minimapShown = true;
        }
        // 2048 toggles flight; grounded false means flying, and the NPC catch and chase checks
        // below are skipped while it is false. Taking off is refused when GameConfig.flightEnabled
        // is false or currentMapId is above 50. A refusal sets flightRefused, which freezes hero
        // movement until 16384 clears it.
        if (!wipeActive && isKeyPressed(2048)) {
            if (!grounded) {
                grounded = true;
                setWalkAnimation(heroFacing, false);
            } else if (GameConfig.flightEnabled) {
                if (currentMapId > 50) {
                    messageBox = new MessageBox(true, "\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u98de\u884c\uff01");
                    flightRefused = true;
                } else {
                    grounded = false;
                    setWalkAnimation(heroFacing, false);
                }
            } else {
                messageBox = new MessageBox(true, "\u98de\u884c\u672a\u5f00\u542f\uff0c\u8bf7\u5546\u57ce\u8d2d\u4e70\uff01");
                flightRefused = true;
            }
        }
        if (flightRefused && isKeyPressed(16384)) {
            messageBox = null;
            flightRefused = false;
        }
        // Labelled block so the battle message branch can leave early with break and still reach
        // the drawing code below.
        input: {
            if (!scriptRunning && !menuOpen && !guardTalking && !chestOpening && !wipeActive && !shopOpen && !flightRefused) {
                // Direction codes used throughout: 1 up, 2 down, 3 left, 4 right. Only the first
                // flag in that order counts in a frame, so up wins over down, left and right.
                if (isKeyPressed(1)) {
                    // setFacing runs only on a change of direction; setWalkAnimation runs on every
                    // frame the key is seen.
                    if (heroFacing != 1) setFacing(1);
                    walkPose = true;
                    setWalkAnimation(1, walkPose);
                } else if (isKeyPressed(2)) {
                    if (heroFacing != 2) setFacing(2);
                    walkPose = true;
                    setWalkAnimation(2, walkPose);
                } else if (isKeyPressed(4)) {
                    if (heroFacing != 3) setFacing(3);
                    walkPose = true;
                    setWalkAnimation(3, walkPose);
                } else if (isKeyPressed(8)) {
                    if (heroFacing != 4) setFacing(4);
                    walkPose = true;
                    setWalkAnimation(4, walkPose);
                }
                if (walkPose) {
                    // snapSteps 0 means no forced steps are queued. While a key is held the hero
                    // keeps walking; once it is released, the code works out how many steps remain
                    // to the next grid position.
                    if (snapSteps == 0) {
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
                            tileOffset = heroMapX % 16;
                            // Vertical stops are at multiples of 16. Moving up from remainder 12
                            // needs 3 more steps and moving down from 12 needs 1; for example,
                            // heroMapY 44 going up queues 3.
                            tileColumn = heroMapY % 16;
                            if (heroFacing == 1) {
                                if (tileColumn == 0) {
                                    walkPose = false;
                                    setWalkAnimation(1, walkPose);
                                } else if (tileColumn == 4) {
                                    snapSteps = 1;
                                } else if (tileColumn == 8) {
                                    snapSteps = 2;
                                } else if (tileColumn == 12) {
                                    snapSteps = 3;
                                }
                            } else if (heroFacing == 2) {
                                if (tileColumn == 0) {
                                    walkPose = false;
                                    setWalkAnimation(2, walkPose);
                                } else if (tileColumn == 4) {
                                    snapSteps = 3;
                                } else if (tileColumn == 8) {
                                    snapSteps = 2;
                                } else if (tileColumn == 12) {
                                    snapSteps = 1;
                                }
                            } else if (heroFacing == 3) {
                                // Horizontal stops are at heroMapX % 16 == 8, not 0. Moving left
                                // queues 2 steps from remainder 0, 3 from 4 and 1 from 12. Moving
                                // right mirrors that: heroMapX 36 (remainder 4) going right queues
                                // 1.
                                if (tileOffset == 0) {
                                    snapSteps = 2;
                                } else if (tileOffset == 4) {
                                    snapSteps = 3;
                                } else if (tileOffset == 8) {
                                    walkPose = false;
                                    setWalkAnimation(3, walkPose);
                                } else if (tileOffset == 12) {
                                    snapSteps = 1;
                                }
                            } else if (heroFacing == 4) {
                                if (tileOffset == 0) {
                                    snapSteps = 2;
                                } else if (tileOffset == 4) {
                                    snapSteps = 1;
                                } else if (tileOffset == 8) {
                                    walkPose = false;
                                    setWalkAnimation(4, walkPose);
                                } else if (tileOffset == 12) {
                                    snapSteps = 3;
                                }
                            }
                        }
                    } else if (heroFacing == 1) {
                        if (snapSteps == 0) {
                            walkPose = false;
                        } else if (canMove(1, heroMapX, heroMapY)) {
                            snapSteps--;
                            stepUp();
                        }
                    } else if (heroFacing == 2) {
                        if (snapSteps == 0) {
                            walkPose = false;
                        } else if (canMove(2, heroMapX, heroMapY)) {
                            snapSteps--;
                            stepDown();
                        }
                    } else if (heroFacing == 3) {
                        if (snapSteps == 0) {
                            walkPose = false;
                        } else if (canMove(3, heroMapX, heroMapY)) {
                            snapSteps--;
                            stepLeft();
                        }
                    } else if (heroFacing == 4) {
                        if (snapSteps == 0) {
                            walkPose = false;
                        } else if (canMove(4, heroMapX, heroMapY)) {
                            snapSteps--;
                            stepRight();
                        }
                    }
                }
            } else if (scriptRunning && waitKey && isKeyPressed(16384)) {
                if (noticeVisible) {
                    dialogLinesShown += 2;
                    noticeText = noticeText.substring(dialogCharsShown);
                    if (dialogLinesShown < dialogLineCount) {
                        break input;
                    }
                    noticeVisible = false;
                }
                scriptLine++;
                popupText = null;
                noticeText = null;
                commandStarting = true;
                dialogBoxShown = false;
            }
        }
        // Levels 33, 34 and 35 draw one image offset by the scroll position. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT (16 + 4).
        if (currentMapId != 33 && currentMapId != 34 && currentMapId != 35) {
            mapView.draw(bufferGraphics, 0, 0);
        } else {
            bufferGraphics.drawImage(backgroundImage, -cameraX, -cameraY, 20);
        }
        drawSortedSprites(bufferGraphics);
        if (loopEffectShown) {
            loopEffectSprite.draw(bufferGraphics);
            loopEffectSprite.nextFrame();
        }
        // Actors are hidden while a transition runs.
        if (!wipeActive) {
            checkObjectCollisions();
        }
        // NPCs act only on the open map: not in battle, transition, the pause menu or while a
        // chest is opening.
        if (mapNpcCount > 0 && !scriptRunning && !wipeActive && !menuOpen && !chestOpening) {
            for (int npc = mapSpriteCount; npc < firstChestSprite; npc++) {
                int slot = npc - mapSpriteCount;
                if (npcMotion[slot][0] != 0) {
                    // wander inside the npc's bounds
                    if (mapSprites[npc].getX() - npcBounds[slot][2] > 0) {
                        // Bounce inside the wander box: past the maximum x the NPC turns left,
                        // before the minimum x it turns right. The vertical check below reuses the
                        // same state, so after a vertical bounce the NPC moves vertically only.
                        npcMotion[slot][0] = 3;
                    } else if (mapSprites[npc].getX() - npcBounds[slot][0] < 0) {
                        npcMotion[slot][0] = 4;
                    }
                    if (npcMotion[slot][0] == 3) {
                        mapSprites[npc].move(-moveSpeed / 2, 0);
                    } else if (npcMotion[slot][0] == 4) {
                        mapSprites[npc].move(moveSpeed / 2, 0);
                    }
                    if (mapSprites[npc].getY() - npcBounds[slot][3] > 0) {
                        npcMotion[slot][0] = 1;
                    } else if (mapSprites[npc].getY() - npcBounds[slot][1] < 0) {
                        npcMotion[slot][0] = 2;
                    }
                    if (npcMotion[slot][0] == 1) {
                        mapSprites[npc].move(0, -moveSpeed / 2);
                    } else if (npcMotion[slot][0] == 2) {
                        mapSprites[npc].move(0, moveSpeed / 2);
                    }
                } else {
                    // chase the hero
                    if (mapSprites[npc].getX() > hero.getX()) {
                        mapSprites[npc].move(-moveSpeed / 2, 0);
                    } else if (mapSprites[npc].getX() < hero.getX()) {
                        mapSprites[npc].move(moveSpeed / 2, 0);
                    }
                    if (mapSprites[npc].getY() > hero.getY()) {
                        mapSprites[npc].move(0, -moveSpeed / 2);
                    } else if (mapSprites[npc].getY() < hero.getY()) {
                        mapSprites[npc].move(0, moveSpeed / 2);
                    }
                    // Catch happens when the hero's anchor point lies inside the 32 by 32 box
                    // around the NPC, and only on the ground.
                    if (grounded && rectsOverlap(mapSprites[npc].getX() - 16, mapSprites[npc].getY() - 16, 32, 32, hero.getX(), hero.getY(), 0, 0)) {
                        // the npc caught the hero: drop it from the map and start the battle
                        for (int other = mapSpriteCount; other < firstChestSprite; other++) {
                            int otherSlot;
                            if ((otherSlot = other - mapSpriteCount) != slot) {
                                npcMotion[otherSlot][1] = mapSprites[other].getX();
                                npcMotion[otherSlot][2] = mapSprites[other].getY();
                            }
                        }
                        // Rebuild npcBounds and npcMotion without the caught slot, keeping the
                        // order of the others. The loop guard makes mapNpcCount at least 1
                        // here, so the new arrays have length 0 or more. Row widths are taken from
                        // row 0.
                        int boundsWidth = npcBounds[0].length;
                        int facingWidth = npcMotion[0].length;
                        int kept = 0;
                        int[][] newBounds = new int[mapNpcCount - 1][boundsWidth];
                        int[][] newFacing = new int[mapNpcCount - 1][facingWidth];
                        for (int i = 0; i < mapNpcCount; i++) {
                            if (i != slot) {
                                for (int j = 0; j < boundsWidth; j++) {
                                    newBounds[kept][j] = npcBounds[i][j];
                                }
                                for (int j = 0; j < facingWidth; j++) {
                                    newFacing[kept][j] = npcMotion[i][j];
                                }
                                kept++;
                            }
                        }
                        npcBounds = newBounds;
                        npcMotion = newFacing;
                        mapNpcCount--;
                        // Hero position and facing are kept in entryX, entryY and entryFacing across
                        // the transition.
                        entryX = heroMapX;
                        entryY = heroMapY;
                        entryFacing = heroFacing;
                        applyTargetFacing();
                        // loadTarget 5 together with wipeActive hands the following frames to updateWipe.
                        // The return leaves this frame with no chest, shop or overlay work.
                        loadTarget = 5;
                        wipeActive = true;
                        return;
                    }
                    // When the hero's 16 by 16 box leaves the 80 by 80 box around the NPC (40
                    // pixels each way), the NPC stops chasing and wanders upward again.
                    if (!rectsOverlap(mapSprites[npc].getX() - 40, mapSprites[npc].getY() - 40, 80, 80, hero.getX() - 8, hero.getY() - 8, 16, 16)) {
                        npcMotion[slot][0] = 1;
                    }
                }
                // Any NPC within 40 pixels of the hero's box switches to chasing, only on the
                // ground. The switch runs after this frame's movement, so the chase starts next
                // frame.
                if (grounded && rectsOverlap(mapSprites[npc].getX() - 40, mapSprites[npc].getY() - 40, 80, 80, heroMapX - 8, heroMapY - 16, 16, 16)) {
                    npcMotion[npc - mapSpriteCount][0] = 0;
                }
            }
        }
        if (chestTotal > 0 && !wipeActive) {
            if (!menuOpen && isKeyPressed(16384)) {
                for (int i = 0; i < chestTotal; i++) {
                    // Opening needs the hero's 16 by 16 box to overlap a 32 by 64 box around the
                    // chest. If several chests overlap, each one is marked opened and openingChest
                    // ends on the last.
                    if (chestOpened[chestTable[i][0]] == 0 && rectsOverlap(chestTable[i][2] - 16, chestTable[i][3] - 32, 32, 64, heroMapX - 8, heroMapY - 16, 16, 16)) {
                        // Chest row i maps to sprite firstChestSprite + i.
                        openingChest = i + firstChestSprite;
                        // Opening animations 3, 4 and 5 match chest types 1, 2 and 3. Once an
                        // animation is done, the sprite rests on frame 6, 7 or 8.
                        if (chestTable[i][1] == 1) {
                            mapSprites[openingChest].playAction(3, false);
                        } else if (chestTable[i][1] == 2) {
                            mapSprites[openingChest].playAction(4, false);
                        } else if (chestTable[i][1] == 3) {
                            mapSprites[openingChest].playAction(5, false);
                        }
                        chestOpening = true;
                        chestOpened[chestTable[i][0]] = 1;
                    }
                }
            }
            // This runs on every frame after the animation finishes, so the open frame is set
            // repeatedly while the item list is shown.
            if (chestOpening && mapSprites[openingChest].finished) {
                if (chestTable[openingChest - mapSpriteCount - mapNpcCount][1] == 1) {
                    mapSprites[openingChest].setAction(6);
                } else if (chestTable[openingChest - mapSpriteCount - mapNpcCount][1] == 2) {
                    mapSprites[openingChest].setAction(7);
                } else if (chestTable[openingChest - mapSpriteCount - mapNpcCount][1] == 3) {
                    mapSprites[openingChest].setAction(8);
                }
                chestMessageShown = true;
            }
        }
        if (chestMessageShown) {
            // the chest text is a comma separated list of item indexes
            String[] itemIds = TextRenderer.split(chestItemLists[openingChest - firstChestSprite], 44);
            int length = itemIds.length;
            String[] lines = new String[length];
            for (int i = 0; i < length; i++) {
                // Each id goes through Integer.parseInt, which throws NumberFormatException on
                // text that is not a number. The parsed value indexes itemCatalogue directly.
                lines[i] = new StringBuffer("\u83b7\u5f97 ").append(((Item) itemCatalogue.elementAt(Integer.parseInt(itemIds[i]))).getName())
                        .append(" X1").toString();
            }
            drawMessageBox(bufferGraphics, textBoxImage, lines);
            // Items are added only on the confirming press, not on each frame the list is drawn,
            // so every chest pays out once.
            if (isKeyPressed(16384)) {
                for (int i = 0; i < length; i++) {
                    addItem(Item.copy((Item) itemCatalogue.elementAt(Integer.parseInt(itemIds[i]))));
                }
                chestOpening = false;
                chestMessageShown = false;
            }
        }
        if (shopNpcCount > 0 && !scriptRunning && !menuOpen) {
            if (shopOpen) {
                // shopPage states: 0 greeting, 1 buy or sell choice, 2 buy list, 3 sell list, 4
                // exchange list.
                switch (shopPage) {
                    case 0:
                        {
                            drawBottomBar(bufferGraphics, textBoxImage, 0, 264);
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
                        // Build a fresh trade list. Buying copies itemCatalogue entries 0 to 16 (17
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
                                        Item copy = Item.copy((Item) itemCatalogue.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                    shopPage = 2;
                                } else if (shopType == 2) {
                                    for (int i = 41; i < 92; i++) {
                                        Item copy = Item.copy((Item) itemCatalogue.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                    shopPage = 2;
                                }
                            } else if (shopType == 1) {
                                // Selling kind 1 copies each owned item and records the owned
                                // count in the maxCount field.
                                for (int i = 0; i < usableItems.size(); i++) {
                                    Item owned = (Item) usableItems.elementAt(i);
                                    Item copy = Item.copy(owned);
                                    copy.setMaxCount(owned.getCount());
                                    copy.setCount(0);
                                    shopList.addElement(copy);
                                }
                                shopPage = 3;
                            } else if (shopType == 2) {
                                // Selling kind 2 puts the equipmentItems items themselves in the list
                                // and changes their maxCount and count in place. The back handler
                                // later sets count 1 and maxCount 0 on them again.
                                for (int i = 0; i < equipmentItems.size(); i++) {
                                    Item owned = (Item) equipmentItems.elementAt(i);
                                    owned.setMaxCount(1);
                                    owned.setCount(0);
                                    shopList.addElement(owned);
                                }
                                shopPage = 3;
                            } else {
                                // Kinds 3 to 9 leave the shop from the choice menu; break skips
                                // the list cursor setup below.
                                if (shopType == 3) {
                                    shopOpen = false;
                                    scrollStep = 0;
                                    pointerSprite.setVisible(false);
                                    markerSprite.setVisible(false);
                                    break;
                                }
                                if (shopType == 4 || shopType == 5 || shopType == 6 || shopType == 7 || shopType == 8 || shopType == 9) {
                                    shopOpen = false;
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
                            shopOpen = false;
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
                        // atTopLevel true means the player is browsing the list. False shows the yes
                        // or no prompt, where scrollY 0 is yes and 1 is no.
                        if (atTopLevel) {
                            if (messageBox == null) {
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
                                                messageBox = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u8d2d\u4e70\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (total > silver) {
                                                messageBox = new MessageBox(true, "\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3\uff01");
                                            } else {
                                                atTopLevel = false;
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
                                                messageBox = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u5356\u51fa\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (silver + total > 999999) {
                                                messageBox = new MessageBox(true,
                                                        "\u60a8\u65e0\u6cd5\u518d\u62e5\u6709\u66f4\u591a\u7684\u94f6\u4e24\uff01");
                                            } else {
                                                atTopLevel = false;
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
                                                messageBox = new MessageBox(true,
                                                        "\u60a8\u6ca1\u6709\u5151\u6362\u4efb\u4f55\u7269\u54c1\uff01");
                                            } else if (total > soulEssence) {
                                                messageBox = new MessageBox(true, "\u60a8\u7684\u9b42\u4e4b\u7cbe\u4e0d\u8db3\uff01");
                                            } else {
                                                atTopLevel = false;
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
                                        Item item = (Item) shopList.elementAt(listCursor);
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
                                        Item item = (Item) shopList.elementAt(listCursor);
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
                                        if (listCursor <= 2) {
                                            listCursor--;
                                            pointerSprite.move(0, -20);
                                            markerSprite.move(0, -20);
                                            if (listCursor < 0) {
                                                listCursor = 0;
                                                pointerSprite.move(0, 20);
                                                markerSprite.move(0, 20);
                                            }
                                        } else if (listCursor > 2 && listCursor < shopList.size() - 2) {
                                            listCursor--;
                                        } else if (listCursor >= shopList.size() - 2) {
                                            listCursor--;
                                            pointerSprite.move(0, -20);
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                    if (isKeyPressed(2)) {
                                        TextRenderer.scrollOffset = 0;
                                        if (listCursor < 2) {
                                            listCursor++;
                                            pointerSprite.move(0, 20);
                                            markerSprite.move(0, 20);
                                        } else if (listCursor >= 2 && listCursor < shopList.size() - 3) {
                                            listCursor++;
                                        } else if (listCursor >= shopList.size() - 3) {
                                            listCursor++;
                                            pointerSprite.move(0, 20);
                                            markerSprite.move(0, 20);
                                            if (listCursor > shopList.size() - 1) {
                                                listCursor = shopList.size() - 1;
                                                pointerSprite.move(0, -20);
                                                markerSprite.move(0, -20);
                                            }
                                        }
                                    }
                                }
                                // Leaving the list returns to the choice menu. For kind 2 sales
                                // the equipmentItems items were edited in place, so their count and
                                // maxCount are set back to 1 and 0 first.
                                if (isKeyPressed(8192)) {
                                    if (shopPage == 3 && shopType == 2) {
                                        for (int i = 0; i < equipmentItems.size(); i++) {
                                            Item owned = (Item) equipmentItems.elementAt(i);
                                            owned.setCount(1);
                                            owned.setMaxCount(0);
                                        }
                                    }
                                    shopPage = 1;
                                    listCursor = 0;
                                    pointerSprite.setAction(17);
                                    pointerSprite.setPosition(65, 106);
                                    markerSprite.setVisible(false);
                                }
                                break;
                            }
                            // While a message box is up, 20480 only closes it.
                            if (isKeyPressed(20480)) {
                                messageBox = null;
                            }
                            break;
                        }
                        // Prompt branch, reached with atTopLevel false and no message showing.
                        if (messageBox == null) {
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
                                        silver -= total;
                                        messageBox = new MessageBox(true, "\u8d2d\u4e70\u6210\u529f\uff01");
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
                                        silver += total;
                                        messageBox = new MessageBox(true, "\u5356\u51fa\u6210\u529f\uff01");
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
                                        soulEssence -= total;
                                        messageBox = new MessageBox(true, "\u5151\u6362\u6210\u529f\uff01");
                                        pointerSprite.setVisible(false);
                                    }
                                } else {
                                    scrollY = 0;
                                    atTopLevel = true;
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
                                atTopLevel = true;
                                pointerSprite.setAction(9);
                                pointerSprite.setPosition(42, markerSprite.getY() - 7);
                                markerSprite.setVisible(true);
                            }
                            break;
                        }
                        // Closing the result message (atTopLevel still false, messageBox set) rebuilds
                        // the list from the current inventory so counts reflect the trade. It then
                        // returns to browsing at the top. Exchange stock is itemCatalogue entries 82 to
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
                                        Item copy = Item.copy((Item) itemCatalogue.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                } else if (shopType == 2) {
                                    for (int i = 41; i < 92; i++) {
                                        Item copy = Item.copy((Item) itemCatalogue.elementAt(i));
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                }
                            } else if (shopPage == 3) {
                                if (shopType == 1) {
                                    for (int i = 0; i < usableItems.size(); i++) {
                                        Item owned = (Item) usableItems.elementAt(i);
                                        Item copy = Item.copy(owned);
                                        copy.setMaxCount(owned.getCount());
                                        copy.setCount(0);
                                        shopList.addElement(copy);
                                    }
                                } else if (shopType == 2) {
                                    for (int i = 0; i < equipmentItems.size(); i++) {
                                        Item owned = (Item) equipmentItems.elementAt(i);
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
                                    Item copy = Item.copy((Item) itemCatalogue.elementAt(i));
                                    copy.setCount(0);
                                    shopList.addElement(copy);
                                }
                            }
                            messageBox = null;
                            scrollStep = 0;
                            pointerSprite.setAction(9);
                            pointerSprite.setPosition(42, 65);
                            markerSprite.setAction(20);
                            markerSprite.setPosition(139, 72);
                            listCursor = 0;
                            atTopLevel = true;
                        }
                        break;
                    default:
                        break;
                }
            } else if (isKeyPressed(16384)) {
                for (int i = 0; i < shopNpcCount; i++) {
                    // The hero's anchor point must lie in the 32 by 32 box around a shop NPC whose
                    // kind is not 0.
                    if (rectsOverlap(shopNpcData[i][2] - 16, shopNpcData[i][3] - 16, 32, 32, heroMapX, heroMapY, 0, 0) && shopNpcData[i][4] != 0) {
                        shopOpen = true;
                        shopPage = 0;
                        if (shopNpcData[i][4] == 1) {
                            shopType = 1;
                        } else if (shopNpcData[i][4] == 2) {
                            shopType = 2;
                        } else if (shopNpcData[i][4] == 3) {
                            shopType = 3;
                        } else if (shopNpcData[i][4] == 4) {
                            shopType = 4;
                        } else if (shopNpcData[i][4] == 5) {
                            shopType = 5;
                        } else if (shopNpcData[i][4] == 6) {
                            shopType = 6;
                        } else if (shopNpcData[i][4] == 7) {
                            shopType = 7;
                        } else if (shopNpcData[i][4] == 8) {
                            shopType = 8;
                        } else if (shopNpcData[i][4] == 9) {
                            shopType = 9;
                        }
                    }
                }
            }
        }
        if (guardCount > 0 && !scriptRunning && !menuOpen) {
            // Guard i uses sprite base + i.
            int base = firstShopNpcSprite + shopNpcCount;
            if (isKeyPressed(16384)) {
                for (int i = 0; i < guardCount; i++) {
                    // 16384 toggles the talk state of a guard that overlaps the hero and has a
                    // line ([7] nonzero). Selecting shifts the sprite back one frame and
                    // deselecting shifts it forward one. The shift happens only when the guard's
                    // right and left frames differ.
                    if (guardData[i][7] != 0 && rectsOverlap(mapSprites[i + base].getX() - 16, mapSprites[i + base].getY() - 16, 32, 32, heroMapX, heroMapY, 16, 16)) {
                        if (!guardTalking) {
                            guardTalking = true;
                            if (guardData[i][1] != guardData[i][4]) {
                                mapSprites[i + base].setAction(mapSprites[i + base].getAction() - 1);
                            }
                            talkingGuard = i;
                        } else {
                            guardTalking = false;
                            if (guardData[i][1] != guardData[i][4]) {
                                mapSprites[i + base].setAction(mapSprites[i + base].getAction() + 1);
                            }
                            talkingGuard = 100;
                        }
                    }
                }
            }
            // The selected guard stands still while the rest patrol their boxes, changing frame
            // whenever they turn.
            for (int i = 0; i < guardCount; i++) {
                if (i != talkingGuard) {
                    if (mapSprites[i + base].getX() - guardData[i][5] > 0) {
                        guardFacing[i] = 3;
                        mapSprites[i + base].setAction(guardData[i][4]);
                    } else if (mapSprites[i + base].getX() - guardData[i][2] < 0) {
                        guardFacing[i] = 4;
                        mapSprites[i + base].setAction(guardData[i][1]);
                    }
                    if (guardFacing[i] == 3) {
                        mapSprites[i + base].move(-moveSpeed / 2, 0);
                    } else if (guardFacing[i] == 4) {
                        mapSprites[i + base].move(moveSpeed / 2, 0);
                    }
                    if (mapSprites[i + base].getY() - guardData[i][6] > 0) {
                        guardFacing[i] = 1;
                        mapSprites[i + base].setAction(guardData[i][4]);
                    } else if (mapSprites[i + base].getY() - guardData[i][3] < 0) {
                        guardFacing[i] = 2;
                        mapSprites[i + base].setAction(guardData[i][1]);
                    }
                    if (guardFacing[i] == 1) {
                        mapSprites[i + base].move(0, -moveSpeed / 2);
                    } else if (guardFacing[i] == 2) {
                        mapSprites[i + base].move(0, moveSpeed / 2);
                    }
                }
            }
            if (guardTalking) {
                drawBottomBar(bufferGraphics, textBoxImage, 0, 264);
                String text = guardLines[guardData[talkingGuard][7]];
                bufferGraphics.setFont(TextRenderer.font);
                TextRenderer.drawText(bufferGraphics, text, 15, 271, 204, GameConfig.textColor, 0, 2);
            }
        }
        // onPauseStrip true shows the chapter strip; false means a chapter is open and takes the input.
        if (menuOpen) {
            if (onPauseStrip) {
                if (pauseStripSprite.finished) {
                    // Once the strip animation finishes, the marker rests on frame pausePage
                    // + 12.
                    pauseStripSprite.setAction(pausePage + 12);
                }
                pauseStripSprite.draw(bufferGraphics);
                pauseStripSprite.nextFrame();
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.setFont(TextRenderer.font);
                drawTileGrid(bufferGraphics, panelImage, 16, 18);
                drawButtons(bufferGraphics, panelImage, 26, 280);
                drawTopRow(bufferGraphics, panelImage, 31, 36);
                // Chapter 1 pages through party members. Tab 2 is ally2 when ally1Absent is set
                // and ally1 otherwise; tab 3 is always ally2. memberFaceSprite frames 0, 1 and 2
                // follow the member shown.
                if (pausePage == 1) {
                    if (!onPauseStrip) {
                        if (isKeyPressed(4)) {
                            if (--pageRow <= 0) {
                                pageRow = partySize;
                            }
                            if (pageRow == 1) {
                                shownMember = hero;
                                memberFaceSprite.setAction(0);
                            } else if (pageRow == 2) {
                                if (ally1Absent) {
                                    shownMember = ally2;
                                    memberFaceSprite.setAction(2);
                                } else {
                                    shownMember = ally1;
                                    memberFaceSprite.setAction(1);
                                }
                            } else if (pageRow == 3) {
                                shownMember = ally2;
                                memberFaceSprite.setAction(2);
                            }
                        }
                        if (isKeyPressed(8)) {
                            if (++pageRow > partySize) {
                                pageRow = 1;
                            }
                            if (pageRow == 1) {
                                shownMember = hero;
                                memberFaceSprite.setAction(0);
                            } else if (pageRow == 2) {
                                if (ally1Absent) {
                                    shownMember = ally2;
                                    memberFaceSprite.setAction(2);
                                } else {
                                    shownMember = ally1;
                                    memberFaceSprite.setAction(1);
                                }
                            } else if (pageRow == 3) {
                                shownMember = ally2;
                                memberFaceSprite.setAction(2);
                            }
                        }
                        // 8192 returns to the strip and resets the selection to the hero.
                        if (isKeyPressed(8192)) {
                            onPauseStrip = true;
                            pageRow = 1;
                            shownMember = hero;
                            memberFaceSprite.setVisible(false);
                            pointerSprite.setVisible(false);
                        }
                    }
                    drawStatusPanel(bufferGraphics, panelImage, 34, 58);
                } else if (pausePage == 2) {
                    if (!onPauseStrip) {
                        if (atTopLevel) {
                            // Chapter 2 tabs are 1 usableItems, 2 equipmentItems and 3 miscItems,
                            // in rows 31 pixels apart. Wrapping moves 93, three rows.
                            if (isKeyPressed(1)) {
                                pageRow--;
                                pointerSprite.move(0, -31);
                                if (pageRow <= 0) {
                                    pageRow = 3;
                                    pointerSprite.move(0, 93);
                                }
                            }
                            if (isKeyPressed(2)) {
                                pageRow++;
                                pointerSprite.move(0, 31);
                                if (pageRow > 3) {
                                    pageRow = 1;
                                    pointerSprite.move(0, -93);
                                }
                            }
                            // A tab opens only when its list is not empty, so the code below can
                            // index element listCursor.
                            if (isKeyPressed(20480)
                                    && (pageRow == 1 && usableItems.size() > 0 || pageRow == 2 && equipmentItems.size() > 0 || pageRow == 3 && miscItems.size() > 0)) {
                                atTopLevel = false;
                                listFocused = true;
                                pointerSprite.setAction(pointerSprite.getAction() + 1);
                                markerSprite.setAction(2);
                                markerSprite.setPosition(80, 62);
                            }
                            if (isKeyPressed(8192)) {
                                pageRow = 1;
                                onPauseStrip = true;
                                shownMember = hero;
                                pointerSprite.setVisible(false);
                            }
                        } else if (listFocused) {
                            if (isKeyPressed(1)) {
                                TextRenderer.scrollOffset = 0;
                                if (pageRow == 1) {
                                    // Lists of five or fewer never scroll, so the cursor just
                                    // moves and clamps at the ends. Longer lists follow the same
                                    // five row window rule as the shop list.
                                    if (usableItems.size() <= 5) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                        if (listCursor < 0) {
                                            listCursor = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (listCursor <= 2) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                        if (listCursor < 0) {
                                            listCursor = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (listCursor > 2 && listCursor < usableItems.size() - 2) {
                                        listCursor--;
                                    } else if (listCursor >= usableItems.size() - 2) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                    }
                                } else if (pageRow == 2) {
                                    if (equipmentItems.size() <= 5) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                        if (listCursor < 0) {
                                            listCursor = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (listCursor <= 2) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                        if (listCursor < 0) {
                                            listCursor = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (listCursor > 2 && listCursor < equipmentItems.size() - 2) {
                                        listCursor--;
                                    } else if (listCursor >= equipmentItems.size() - 2) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                    }
                                } else if (pageRow == 3) {
                                    if (miscItems.size() <= 5) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                        if (listCursor < 0) {
                                            listCursor = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (listCursor <= 2) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                        if (listCursor < 0) {
                                            listCursor = 0;
                                            markerSprite.move(0, 20);
                                        }
                                    } else if (listCursor > 2 && listCursor < miscItems.size() - 2) {
                                        listCursor--;
                                    } else if (listCursor >= miscItems.size() - 2) {
                                        listCursor--;
                                        markerSprite.move(0, -20);
                                    }
                                }
                            }
                            if (isKeyPressed(2)) {
                                TextRenderer.scrollOffset = 0;
                                if (pageRow == 1) {
                                    if (usableItems.size() <= 5) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                        if (listCursor > usableItems.size() - 1) {
                                            listCursor = usableItems.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    } else if (listCursor < 2) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                    } else if (listCursor >= 2 && listCursor < usableItems.size() - 3) {
                                        listCursor++;
                                    } else if (listCursor >= usableItems.size() - 3) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                        if (listCursor > usableItems.size() - 1) {
                                            listCursor = usableItems.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                } else if (pageRow == 2) {
                                    if (equipmentItems.size() <= 5) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                        if (listCursor > equipmentItems.size() - 1) {
                                            listCursor = equipmentItems.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    } else if (listCursor < 2) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                    } else if (listCursor >= 2 && listCursor < equipmentItems.size() - 3) {
                                        listCursor++;
                                    } else if (listCursor >= equipmentItems.size() - 3) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                        if (listCursor > equipmentItems.size() - 1) {
                                            listCursor = equipmentItems.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                } else if (pageRow == 3) {
                                    if (miscItems.size() <= 5) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                        if (listCursor > miscItems.size() - 1) {
                                            listCursor = miscItems.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    } else if (listCursor < 2) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                    } else if (listCursor >= 2 && listCursor < miscItems.size() - 3) {
                                        listCursor++;
                                    } else if (listCursor >= miscItems.size() - 3) {
                                        listCursor++;
                                        markerSprite.move(0, 20);
                                        if (listCursor > miscItems.size() - 1) {
                                            listCursor = miscItems.size() - 1;
                                            markerSprite.move(0, -20);
                                        }
                                    }
                                }
                            }
                            // Opening the action menu for the chosen entry also requires a
                            // non-empty list.
                            if (isKeyPressed(20480)
                                    && (pageRow == 1 && usableItems.size() > 0 || pageRow == 2 && equipmentItems.size() > 0 || pageRow == 3 && miscItems.size() > 0)) {
                                listFocused = false;
                                actionMenuOpen = true;
                                pointerSprite.setAction(4);
                                markerSprite.setAction(markerSprite.getAction() + 1);
                                if (pageRow == 1) {
                                    pointerSprite.setPosition(112, 100);
                                } else if (pageRow == 2) {
                                    pointerSprite.setPosition(112, 84);
                                } else if (pageRow == 3) {
                                    pointerSprite.setPosition(112, 100);
                                }
                            }
                            if (isKeyPressed(8192)) {
                                TextRenderer.scrollOffset = 0;
                                atTopLevel = true;
                                listFocused = false;
                                pointerSprite.setAction(pointerSprite.getAction() - 1);
                                markerSprite.setVisible(false);
                                listCursor = 0;
                            }
                        } else if (actionMenuOpen) {
                            if (isKeyPressed(1)) {
                                // Action rows are 27 pixels apart: two for tab 1 (wrap 54), three
                                // for tab 2 (wrap 81) and one for tab 3.
                                scrollY--;
                                pointerSprite.move(0, -27);
                                if (pageRow == 1) {
                                    if (scrollY < 0) {
                                        scrollY = 1;
                                        pointerSprite.move(0, 54);
                                    }
                                } else if (pageRow == 2) {
                                    if (scrollY < 0) {
                                        scrollY = 2;
                                        pointerSprite.move(0, 81);
                                    }
                                } else if (pageRow == 3 && scrollY < 0) {
                                    scrollY = 0;
                                    pointerSprite.move(0, 27);
                                }
                            }
                            if (isKeyPressed(2)) {
                                scrollY++;
                                pointerSprite.move(0, 27);
                                if (pageRow == 1) {
                                    if (scrollY > 1) {
                                        scrollY = 0;
                                        pointerSprite.move(0, -54);
                                    }
                                } else if (pageRow == 2) {
                                    if (scrollY > 2) {
                                        scrollY = 0;
                                        pointerSprite.move(0, -81);
                                    }
                                } else if (pageRow == 3 && scrollY > 0) {
                                    scrollY = 0;
                                    pointerSprite.move(0, -27);
                                }
                            }
                            if (isKeyPressed(20480)) {
                                actionMenuOpen = false;
                                targetMenuOpen = true;
                                if (pageRow == 1) {
                                    if (scrollY == 0) {
                                        pointerSprite.setPosition(112, 84);
                                    } else {
                                        pointerSprite.setPosition(112, 100);
                                    }
                                } else if (pageRow == 2) {
                                    if (scrollY == 0) {
                                        pointerSprite.setPosition(112, 84);
                                    } else if (scrollY == 1) {
                                        // Tab 2 option 1 starts enhancement. enhanceMaterials collects
                                        // the accessories whose slot is 0 as materials, and
                                        // enhancing marks this mode.
                                        enhancing = true;
                                        pointerSprite.setAction(2);
                                        pointerSprite.setPosition(80, 62);
                                        markerSprite.setVisible(false);
                                        enhanceMaterials = new Vector();
                                        for (int i = 0; i < miscItems.size(); i++) {
                                            Item item;
                                            if ((item = (Item) miscItems.elementAt(i)).getSlot() == 0) {
                                                enhanceMaterials.addElement(item);
                                            }
                                        }
                                    } else if (scrollY == 2) {
                                        pointerSprite.setPosition(112, 100);
                                    }
                                } else if (pageRow == 3 && scrollY == 0) {
                                    pointerSprite.setPosition(112, 100);
                                }
                            }
                            if (isKeyPressed(8192)) {
                                listFocused = true;
                                actionMenuOpen = false;
                                scrollY = 0;
                                // Back to the list at y = 35 + pageRow * 31; tab 1 gives 66,
                                // the same place the chapter first opens.
                                pointerSprite.setPosition(36, 35 + pageRow * 31);
                                pointerSprite.setAction(1);
                                markerSprite.setAction(markerSprite.getAction() - 1);
                            }
                        } else if (targetMenuOpen) {
                            // targetMenuOpen picks a target. With scrollY 0 there is one row per
                            // party member, 27 pixels apart, so wrapping moves 27 * partySize,
                            // which is 81 for three members.
                            if (isKeyPressed(1)) {
                                if (pageRow == 1) {
                                    scrollStep--;
                                    pointerSprite.move(0, -27);
                                    if (scrollY == 0) {
                                        if (scrollStep < 0) {
                                            scrollStep = partySize - 1;
                                            pointerSprite.move(0, 27 * partySize);
                                        }
                                    } else if (scrollStep < 0) {
                                        scrollStep = 1;
                                        pointerSprite.move(0, 54);
                                    }
                                } else if (pageRow == 2) {
                                    if (scrollY == 0) {
                                        scrollStep--;
                                        pointerSprite.move(0, -27);
                                        if (scrollStep < 0) {
                                            scrollStep = partySize - 1;
                                            pointerSprite.move(0, 27 * partySize);
                                        }
                                    } else if (scrollY == 1) {
                                        // The enhancement material list scrolls with the five row
                                        // window rule, 20 pixels per row.
                                        TextRenderer.scrollOffset = 0;
                                        if (enhanceMaterials.size() <= 5) {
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
                                        } else if (scrollStep > 2 && scrollStep < enhanceMaterials.size() - 2) {
                                            scrollStep--;
                                        } else if (scrollStep >= enhanceMaterials.size() - 2) {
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
                                } else if (pageRow == 3) {
                                    scrollStep--;
                                    pointerSprite.move(0, -27);
                                    if (scrollStep < 0) {
                                        scrollStep = 1;
                                        pointerSprite.move(0, 54);
                                    }
                                }
                            }
                            if (isKeyPressed(2)) {
                                if (pageRow == 1) {
                                    scrollStep++;
                                    pointerSprite.move(0, 27);
                                    if (scrollY == 0) {
                                        if (scrollStep > partySize - 1) {
                                            scrollStep = 0;
                                            pointerSprite.move(0, -27 * partySize);
                                        }
                                    } else if (scrollStep > 1) {
                                        scrollStep = 0;
                                        pointerSprite.move(0, -54);
                                    }
                                } else if (pageRow == 2) {
                                    if (scrollY == 0) {
                                        scrollStep++;
                                        pointerSprite.move(0, 27);
                                        if (scrollStep > partySize - 1) {
                                            scrollStep = 0;
                                            pointerSprite.move(0, -27 * partySize);
                                        }
                                    } else if (scrollY == 1) {
                                        TextRenderer.scrollOffset = 0;
                                        if (enhanceMaterials.size() <= 5) {
                                            scrollStep++;
                                            pointerSprite.move(0, 20);
                                            if (scrollStep > enhanceMaterials.size() - 1) {
                                                scrollStep = enhanceMaterials.size() - 1;
                                                pointerSprite.move(0, -20);
                                            }
                                        } else if (scrollStep < 2) {
                                            scrollStep++;
                                            pointerSprite.move(0, 20);
                                        } else if (scrollStep >= 2 && scrollStep < enhanceMaterials.size() - 3) {
                                            scrollStep++;
                                        } else if (scrollStep >= enhanceMaterials.size() - 3) {
                                            scrollStep++;
                                            pointerSprite.move(0, 20);
                                            if (scrollStep > enhanceMaterials.size() - 1) {
                                                scrollStep = enhanceMaterials.size() - 1;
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
                                } else if (pageRow == 3) {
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
                                // ally2 when ally1Absent is set, as in chapters 1 and 3.
                                if (scrollY == 0) {
                                    if (pageRow == 1) {
                                        if (scrollStep == 0) {
                                            shownMember = hero;
                                        } else if (scrollStep == 1) {
                                            shownMember = ally1Absent ? ally2 : ally1;
                                        } else if (scrollStep == 2) {
                                            shownMember = ally2;
                                        }
                                        if (usableItems.size() != 0) {
                                            messageBox = useItem((Item) usableItems.elementAt(listCursor));
                                        }
                                        // The list may have shrunk, so the selection steps back to
                                        // keep the five row window filled and is then clamped to
                                        // the new last index. An emptied list leaves listCursor
                                        // 0.
                                        if (messageBox.entryRemoved && usableItems.size() >= 5 && listCursor != usableItems.size() && listCursor > 2) {
                                            listCursor--;
                                        }
                                        if (listCursor >= usableItems.size()) {
                                            if (usableItems.size() < 5) {
                                                markerSprite.move(0, -20);
                                            }
                                            if (--listCursor < 0) {
                                                listCursor = 0;
                                                markerSprite.move(0, 20);
                                            }
                                        }
                                    } else if (pageRow == 2) {
                                        if (equipmentItems.size() != 0) {
                                            if (scrollStep == 0) {
                                                messageBox = hero.equip((Item) equipmentItems.elementAt(listCursor));
                                            } else if (scrollStep == 1) {
                                                messageBox = (ally1Absent ? ally2 : ally1).equip((Item) equipmentItems.elementAt(listCursor));
                                            } else if (scrollStep == 2) {
                                                messageBox = ally2.equip((Item) equipmentItems.elementAt(listCursor));
                                            }
                                        }
                                        if (messageBox.entryRemoved && equipmentItems.size() >= 5 && listCursor != equipmentItems.size() && listCursor > 2) {
                                            listCursor--;
                                        }
                                        if (listCursor >= equipmentItems.size()) {
                                            if (equipmentItems.size() < 5) {
                                                markerSprite.move(0, -20);
                                            }
                                            if (--listCursor < 0) {
                                                listCursor = 0;
                                                markerSprite.move(0, 20);
                                            }
                                        }
                                    } else if (pageRow == 3) {
                                        if (scrollStep == 0) {
                                            // Tab 3 option 0 passes the entry to removeItem, then
                                            // re-clamps the selection the same way.
                                            removeItem((Item) miscItems.elementAt(listCursor));
                                            if (miscItems.size() >= 5 && listCursor != miscItems.size() && listCursor > 2) {
                                                listCursor--;
                                            }
                                            if (listCursor >= miscItems.size()) {
                                                if (miscItems.size() < 5) {
                                                    markerSprite.move(0, -20);
                                                }
                                                if (--listCursor < 0) {
                                                    listCursor = 0;
                                                    markerSprite.move(0, 20);
                                                }
                                            }
                                            messageBox = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                        } else if (scrollStep == 1) {
                                            actionMenuOpen = true;
                                            targetMenuOpen = false;
                                            pointerSprite.setPosition(112, 100);
                                            scrollY = 0;
                                            scrollStep = 0;
                                        }
                                    }
                                    // Unless actionMenuOpen was set just above, this leaves only the
                                    // branch that waits for 20480 to close the message and return
                                    // to the list.
                                    targetMenuOpen = false;
                                } else if (scrollY == 1) {
                                    if (pageRow == 1) {
                                        if (scrollStep == 0) {
                                            removeItem((Item) usableItems.elementAt(listCursor));
                                            if (usableItems.size() >= 5 && listCursor != usableItems.size() && listCursor > 2) {
                                                listCursor--;
                                            }
                                            if (listCursor >= usableItems.size()) {
                                                if (usableItems.size() < 5) {
                                                    markerSprite.move(0, -20);
                                                }
                                                if (--listCursor < 0) {
                                                    listCursor = 0;
                                                    markerSprite.move(0, 20);
                                                }
                                            }
                                            messageBox = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                        } else if (scrollStep == 1) {
                                            actionMenuOpen = true;
                                            targetMenuOpen = false;
                                            pointerSprite.setPosition(112, 100);
                                            scrollY = 0;
                                            scrollStep = 0;
                                        }
                                        targetMenuOpen = false;
                                    } else if (pageRow == 2 && enhanceMaterials.size() != 0) {
                                        pointerSprite.setVisible(false);
                                        targetMenuOpen = false;
                                        enhanceConfirmOpen = true;
                                    }
                                } else if (scrollY == 2 && pageRow == 2) {
                                    if (scrollStep == 0) {
                                        removeItem((Item) equipmentItems.elementAt(listCursor));
                                        if (equipmentItems.size() >= 5 && listCursor != equipmentItems.size() && listCursor > 2) {
                                            listCursor--;
                                        }
                                        if (listCursor >= equipmentItems.size()) {
                                            if (equipmentItems.size() < 5) {
                                                markerSprite.move(0, -20);
                                            }
                                            if (--listCursor < 0) {
                                                listCursor = 0;
                                                markerSprite.move(0, 20);
                                            }
                                        }
                                        targetMenuOpen = false;
                                        messageBox = new MessageBox(true, "\u4e22\u5f03\u6210\u529f!");
                                    } else if (scrollStep == 1) {
                                        actionMenuOpen = true;
                                        targetMenuOpen = false;
                                        pointerSprite.setPosition(112, 86);
                                        scrollY = 0;
                                        scrollStep = 0;
                                    }
                                }
                            }
                            if (isKeyPressed(8192)) {
                                actionMenuOpen = true;
                                targetMenuOpen = false;
                                scrollY = 0;
                                scrollStep = 0;
                                if (pageRow == 1) {
                                    pointerSprite.setPosition(112, 100);
                                } else if (pageRow == 2) {
                                    pointerSprite.setAction(4);
                                    pointerSprite.setPosition(112, 86);
                                    enhancing = false;
                                    enhanceMaterials = null;
                                    markerSprite.setVisible(true);
                                } else if (pageRow == 3) {
                                    pointerSprite.setPosition(112, 100);
                                }
                            }
                        } else if (!enhancing) {
                            if (isKeyPressed(20480)) {
                                messageBox = null;
                                listFocused = true;
                                actionMenuOpen = false;
                                scrollY = 0;
                                scrollStep = 0;
                                pointerSprite.setPosition(36, 35 + pageRow * 31);
                                pointerSprite.setAction(1);
                                markerSprite.setAction(markerSprite.getAction() - 1);
                                targetMenuOpen = false;
                            }
                        } else if (messageBox == null) {
                            if (isKeyPressed(20480)) {
                                enhanceConfirmOpen = false;
                                Item material = (Item) enhanceMaterials.elementAt(scrollStep);
                                Item equipment;
                                int failChance;
                                // the failure chance grows with the upgrade level
                                if ((failChance = (equipment = (Item) equipmentItems.elementAt(listCursor)).getGemCount()) == 0) {
                                    failChance = 0;
                                } else if (failChance == 1) {
                                    failChance = 20;
                                } else if (failChance == 2) {
                                    failChance = 40;
                                }
                                // Level 3 is not mapped above, so failChance keeps the value 3 and
                                // the attempt is refused as already at the top level.
                                if (failChance == 3) {
                                    messageBox = new MessageBox(true,
                                            "\u8be5\u88c5\u5907\u5df2\u5f3a\u5316\u5230\u6700\u9ad8\u7ea7\u522b\uff01");
                                } else {
                                    int goldLeft;
                                    // every attempt costs 300 gold
                                    if ((goldLeft = silver - 300) < 0) {
                                        messageBox = new MessageBox(true, "\u94f6\u4e24\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5f3a\u5316\uff01");
                                    } else {
                                        // Success needs the roll to exceed failChance, so a roll
                                        // equal to it fails; at level 1, rolls up to 20 fail.
                                        if (TextRenderer.random(100) > failChance) {
                                            equipment.addGem(Item.copy(material));
                                            messageBox = new MessageBox(true, "\u5f3a\u5316\u6210\u529f!");
                                        } else {
                                            messageBox = new MessageBox(true, "\u5f3a\u5316\u5931\u8d25!");
                                        }
                                        // Gold and one unit of the material are spent whether the
                                        // attempt succeeds or fails.
                                        silver = goldLeft;
                                        consumeMiscItem(material);
                                    }
                                }
                            }
                            // 8192 leaves the confirm and returns to material selection.
                            if (isKeyPressed(8192)) {
                                pointerSprite.setVisible(true);
                                targetMenuOpen = true;
                                enhanceConfirmOpen = false;
                            }
                        } else if (isKeyPressed(20480)) {
                            messageBox = null;
                            listFocused = true;
                            actionMenuOpen = false;
                            scrollY = 0;
                            scrollStep = 0;
                            pointerSprite.setPosition(36, 35 + pageRow * 31);
                            pointerSprite.setAction(1);
                            markerSprite.setAction(markerSprite.getAction() - 1);
                            targetMenuOpen = false;
                            enhancing = false;
                            enhanceConfirmOpen = false;
                            enhanceMaterials = null;
                        }
                    }
                    drawBag(bufferGraphics, panelImage, 36, 70);
                } else if (pausePage == 3) {
                    if (!onPauseStrip) {
                        if (atTopLevel) {
                            // Chapter 3 accepts all four directions for switching member.
                            if (isKeyPressed(4) || isKeyPressed(1)) {
                                if (--pageRow <= 0) {
                                    pageRow = partySize;
                                }
                                if (pageRow == 1) {
                                    shownMember = hero;
                                } else if (pageRow == 2) {
                                    if (ally1Absent) {
                                        shownMember = ally2;
                                    } else {
                                        shownMember = ally1;
                                    }
                                } else if (pageRow == 3) {
                                    shownMember = ally2;
                                }
                            }
                            if (isKeyPressed(8) || isKeyPressed(2)) {
                                if (++pageRow > partySize) {
                                    pageRow = 1;
                                }
                                if (pageRow == 1) {
                                    shownMember = hero;
                                } else if (pageRow == 2) {
                                    if (ally1Absent) {
                                        shownMember = ally2;
                                    } else {
                                        shownMember = ally1;
                                    }
                                } else if (pageRow == 3) {
                                    shownMember = ally2;
                                }
                            }
                            if (isKeyPressed(20480)) {
                                pointerSprite.setAction(pointerSprite.getAction() + 1);
                                markerSprite.setAction(9);
                                markerSprite.setPosition(103, 63);
                                atTopLevel = false;
                                listFocused = true;
                                // Command rows run 1 to 5, 20 pixels apart; wrapping moves 100,
                                // five rows.
                                listCursor = 1;
                            }
                            if (isKeyPressed(8192)) {
                                onPauseStrip = true;
                                pageRow = 1;
                                shownMember = hero;
                                pointerSprite.setVisible(false);
                            }
                        } else if (listFocused) {
                            if (isKeyPressed(1)) {
                                TextRenderer.scrollOffset = 0;
                                listCursor--;
                                markerSprite.move(0, -20);
                                if (listCursor <= 0) {
                                    listCursor = 5;
                                    markerSprite.move(0, 100);
                                }
                            }
                            if (isKeyPressed(2)) {
                                TextRenderer.scrollOffset = 0;
                                listCursor++;
                                markerSprite.move(0, 20);
                                if (listCursor > 5) {
                                    listCursor = 1;
                                    markerSprite.move(0, -100);
                                }
                            }
                            if (isKeyPressed(20480)) {
                                listFocused = false;
                                actionMenuOpen = true;
                                markerSprite.setPosition(103, 63);
                                TextRenderer.scrollOffset = 0;
                                // The state entered here browses shopList with scrollY, using
                                // the five row window rule.
                                filterItemsByType(listCursor);
                            }
                            if (isKeyPressed(8192)) {
                                atTopLevel = true;
                                pointerSprite.setAction(5);
                                pointerSprite.setPosition(34, 68);
                                markerSprite.setVisible(false);
                                listCursor = 0;
                            }
                        } else if (actionMenuOpen) {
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
                                actionMenuOpen = false;
                                targetMenuOpen = true;
                                markerSprite.setVisible(false);
                            }
                            if (isKeyPressed(8192)) {
                                listFocused = true;
                                actionMenuOpen = false;
                                // Restores the command cursor at y = 63 + (listCursor - 1) *
                                // 20; command 3 gives 103.
                                int listY = 63 + (listCursor - 1) * 20;
                                markerSprite.setY(listY);
                                scrollY = 0;
                            }
                        } else if (targetMenuOpen) {
                            if (isKeyPressed(20480)) {
                                Item item = (Item) shopList.elementAt(scrollY);
                                messageBox = shownMember.equip(item);
                                targetMenuOpen = false;
                            }
                            if (isKeyPressed(8192)) {
                                actionMenuOpen = true;
                                targetMenuOpen = false;
                                markerSprite.setVisible(true);
                            }
                        } else if (isKeyPressed(20480)) {
                            messageBox = null;
                            listFocused = true;
                            actionMenuOpen = false;
                            int listY = 63 + (listCursor - 1) * 20;
                            markerSprite.setY(listY);
                            markerSprite.setVisible(true);
                            scrollY = 0;
                        }
                    }
                    drawEquipPage(bufferGraphics, panelImage, 36, 70);
                } else if (pausePage == 4) {
                    if (!onPauseStrip) {
                        if (atTopLevel) {
                            if (isKeyPressed(4)) {
                                if (--pageRow <= 0) {
                                    pageRow = partySize;
                                }
                                if (pageRow == 1) {
                                    shownMember = hero;
                                } else if (pageRow == 2) {
                                    if (ally1Absent) {
                                        shownMember = ally2;
                                    } else {
                                        shownMember = ally1;
                                    }
                                } else if (pageRow == 3) {
                                    shownMember = ally2;
                                }
                            }
                            if (isKeyPressed(8)) {
                                if (++pageRow > partySize) {
                                    pageRow = 1;
                                }
                                if (pageRow == 1) {
                                    shownMember = hero;
                                } else if (pageRow == 2) {
                                    if (ally1Absent) {
                                        shownMember = ally2;
                                    } else {
                                        shownMember = ally1;
                                    }
                                } else if (pageRow == 3) {
                                    shownMember = ally2;
                                }
                            }
                            // Chapter 4 opens only when the member shown has items.
                            if (isKeyPressed(20480) && shownMember.getSkills().size() != 0) {
                                pointerSprite.setAction(pointerSprite.getAction() + 1);
                                markerSprite.setAction(9);
                                markerSprite.setPosition(108, 56);
                                atTopLevel = false;
                            }
                            if (isKeyPressed(8192)) {
                                onPauseStrip = true;
                                pageRow = 1;
                                shownMember = hero;
                                pointerSprite.setVisible(false);
                            }
                        } else {
                            if (isKeyPressed(1)) {
                                TextRenderer.scrollOffset = 0;
                                listCursor--;
                                // Rows are 23 pixels apart and the list wraps both ways; with 4
                                // items, wrapping moves 92.
                                markerSprite.move(0, -23);
                                int size = shownMember.getSkills().size();
                                if (listCursor < 0) {
                                    listCursor = size - 1;
                                    markerSprite.move(0, size * 23);
                                }
                            }
                            if (isKeyPressed(2)) {
                                TextRenderer.scrollOffset = 0;
                                listCursor++;
                                markerSprite.move(0, 23);
                                int size = shownMember.getSkills().size();
                                if (listCursor > size - 1) {
                                    listCursor = 0;
                                    markerSprite.move(0, -size * 23);
                                }
                            }
                            if (isKeyPressed(8192)) {
                                listCursor = 0;
                                pointerSprite.setAction(11);
                                markerSprite.setVisible(false);
                                atTopLevel = true;
                            }
                        }
                    }
                    drawSkillPage(bufferGraphics, panelImage, 36, 70);
                } else if (pausePage == 5) {
                    // Chapter 5 only listens for 8192.
                    if (isKeyPressed(8192)) {
                        onPauseStrip = true;
                        pageRow = 1;
                        shownMember = hero;
                        pointerSprite.setVisible(false);
                    }
                    drawQuestHint(bufferGraphics, panelImage, 36, 70);
                } else if (pausePage == 6) {
                    if (!onPauseStrip) {
                        if (atTopLevel) {
                            // Six options 28 pixels apart; wrapping moves 168.
                            if (isKeyPressed(1)) {
                                pageRow--;
                                pointerSprite.move(0, -28);
                                if (pageRow <= 0) {
                                    pageRow = 6;
                                    pointerSprite.move(0, 168);
                                }
                            }
                            if (isKeyPressed(2)) {
                                pageRow++;
                                pointerSprite.move(0, 28);
                                if (pageRow > 6) {
                                    pageRow = 1;
                                    pointerSprite.move(0, -168);
                                }
                            }
                            if (isKeyPressed(20480)) {
                                if (pageRow == 1) {
                                    atTopLevel = false;
                                    listFocused = true;
                                    pointerSprite.setAction(9);
                                    pointerSprite.setPosition(68, 64);
                                } else if (pageRow == 2) {
                                    atTopLevel = false;
                                    pointerSprite.setVisible(false);
                                } else if (pageRow == 3) {
                                    atTopLevel = false;
                                    listFocused = true;
                                    pointerSprite.setAction(18);
                                    pointerSprite.setPosition(43, 78);
                                } else if (pageRow == 4) {
                                    atTopLevel = false;
                                    pointerSprite.setAction(4);
                                    pointerSprite.setPosition(47, 164);
                                } else if (pageRow == 5) {
                                    atTopLevel = false;
                                    pointerSprite.setVisible(false);
                                } else if (pageRow == 6) {
                                    atTopLevel = false;
                                    exitPromptShown = true;
                                }
                            }
                            if (isKeyPressed(8192)) {
                                pageRow = 1;
                                onPauseStrip = true;
                                pointerSprite.setVisible(false);
                            }
                        } else if (pageRow == 1) {
                            updateCraftMenu();
                        } else if (pageRow == 2) {
                            if (isKeyPressed(8192)) {
                                atTopLevel = true;
                                pointerSprite.setVisible(true);
                            }
                        } else if (pageRow == 3) {
                            updateSaveMenu();
                        } else if (pageRow == 4) {
                            updateSoundOption();
                        } else if (pageRow == 5) {
                            if (isKeyPressed(8192)) {
                                atTopLevel = true;
                                pointerSprite.setVisible(true);
                            }
                        } else if (pageRow == 6) {
                            // 4096 confirms the exit. The pause menu closes, loadTarget 3 starts a
                            // transition through wipeActive, and textOffset starts at the screen width.
                            // 20480 is 16384 + 4096, so it shares the bit tested here.
                            if (isKeyPressed(4096)) {
                                pausePage = 1;
                                pageRow = 1;
                                menuOpen = false;
                                onPauseStrip = true;
                                pointerSprite.setVisible(false);
                                loadTarget = 3;
                                wipeActive = true;
                                showLogo = true;
                                textOffset = GameConfig.screenWidth;
                                exitPromptShown = false;
                            }
                            if (isKeyPressed(8192)) {
                                atTopLevel = true;
                                exitPromptShown = false;
                            }
                        }
                    }
                    // Once the transition starts, the panel is no longer drawn.
                    if (!wipeActive) {
                        drawSystemMenu(bufferGraphics, panelImage, 36, 70);
                    }
                }
            }
            if (onPauseStrip && menuOpen) {
                // Strip navigation cycles chapters 1 to 6. Up plays animation pausePage + 6
                // and down plays pausePage, both after the index has changed.
                if (isKeyPressed(1)) {
                    if (--pausePage <= 0) {
                        pausePage = 6;
                    }
                    pauseStripSprite.playAction(pausePage + 6, false);
                }
                if (isKeyPressed(2)) {
                    if (++pausePage > 6) {
                        pausePage = 1;
                    }
                    pauseStripSprite.playAction(pausePage, false);
                }
                // Opening a chapter places the cursor for it; chapter 5 leaves the cursor where it
                // is.
                if (isKeyPressed(20480)) {
                    onPauseStrip = false;
                    if (pausePage == 1) {
                        memberFaceSprite.setAction(0);
                        pointerSprite.setAction(11);
                        pointerSprite.setPosition(123, 112);
                    } else if (pausePage == 2) {
                        pointerSprite.setAction(0);
                        pointerSprite.setPosition(36, 66);
                    } else if (pausePage == 3) {
                        pointerSprite.setAction(5);
                        pointerSprite.setPosition(34, 68);
                    } else if (pausePage == 4) {
                        pointerSprite.setAction(11);
                        pointerSprite.setPosition(28, 144);
                    } else if (pausePage == 6) {
                        pointerSprite.setAction(17);
                        pointerSprite.setPosition(65, 67);
                    }
                }
            }
        }
        if (letterboxShown) {
            drawFixedLetterbox(bufferGraphics, 32);
        }
        // eventArmed arms a trigger at the spawn point. When the hero's anchor point enters the 16
        // by 16 box above it, the hero lands, stops mid-step and scriptRunning starts.
        if (eventArmed && rectsOverlap(eventX - 8, eventY - 16, 16, 16, heroMapX, heroMapY, 0, 0)) {
            if (!grounded) {
                grounded = true;
            }
            if (heroFacing == 1) {
                setWalkAnimation(1, false);
            } else if (heroFacing == 2) {
                setWalkAnimation(2, false);
            } else if (heroFacing == 3) {
                setWalkAnimation(3, false);
            } else if (heroFacing == 4) {
                setWalkAnimation(4, false);
            }
            if (!heroShown) {
                hero.setVisible(false);
            }
            snapSteps = 0;
            walkPose = false;
            scriptRunning = true;
            mapSprites[objectSpriteCount - 1].setVisible(false);
        }
        if (scriptRunning) {
            // Clearing eventArmed on every battle frame makes the trigger fire once.
            eventArmed = false;
            stepScript();
        }
        if (dialogBoxShown) {
            drawBottomBar(bufferGraphics, textBoxImage, 0, 264);
            bufferGraphics.setFont(TextRenderer.font);
            // The count drawText returns is kept as dialogCharsShown for paging on the next press.
            dialogCharsShown = TextRenderer.drawText(bufferGraphics, noticeText, 15, 271, 204, GameConfig.textColor, 0, 2);
        }
        // Menu sprites are drawn after the map and panels so they stay on top; the message box is
        // drawn after them.
        pointerSprite.draw(bufferGraphics);
        pointerSprite.nextFrame();
        markerSprite.draw(bufferGraphics);
        markerSprite.nextFrame();
        memberFaceSprite.draw(bufferGraphics);
        memberFaceSprite.nextFrame();
        if (blockedExitNotice) {
            drawMessageBox("\u524d\u65b9\u5730\u56fe\u4e0d\u80fd\u524d\u8fdb\u8bf7\u67e5\u770b\u4efb\u52a1\uff01");
            if (isKeyPressed(20480)) {
                blockedExitNotice = false;
                blockedExitTimer = 39;
            }
        }
        if (messageBox != null) {
            drawMessageBox(bufferGraphics, panelImage, messageBox.message);
        }
        if (!scriptRunning && !menuOpen && !shopOpen) {
            // outlined text
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.drawString(placeName, 8, 9, 20);
            bufferGraphics.drawString(placeName, 10, 9, 20);
            bufferGraphics.drawString(placeName, 9, 8, 20);
            bufferGraphics.drawString(placeName, 9, 10, 20);
            bufferGraphics.setColor(255, 255, 255);
            bufferGraphics.drawString(placeName, 9, 9, 20);
        }
        if (minimapShown && !scriptRunning && !menuOpen && !shopOpen && currentMapId < 33) {
            // minimap in the top right corner, one pixel per 16 pixel tile
            int mapLeft = GameConfig.screenWidth - minimapImage.getWidth();
            int height = minimapImage.getHeight();
            bufferGraphics.setClip(mapLeft, 0, minimapImage.getWidth(), height);
            bufferGraphics.drawImage(minimapImage, GameConfig.screenWidth, 0, 24);
            // One minimap pixel stands for 16 world pixels, so heroMapX 320 puts the hero marker 20
            // pixels right of mapLeft.
            int heroX = mapLeft + heroMapX / 16;
            int heroY = heroMapY / 16;
            bufferGraphics.setColor(255, 0, 0);
            bufferGraphics.fillRect(heroX, heroY, 2, 2);
            for (int i = 0; i < exitCount; i++) {
                int markerX = mapLeft + exitData[i][1] / 16;
                int markerY = exitData[i][2] / 16;
                bufferGraphics.setColor(0, 255, 255);
                bufferGraphics.fillRect(markerX, markerY, 2, 2);
            }
        }
        // While wipeActive is set, updateWipe takes over at the end of each frame.
        if (wipeActive) {
            if (storyEventId == 1) {
                wipeMode = 7;
            }
            updateWipe();
        }
        if (exitPromptShown) {
            // Drawn last so the exit confirm covers everything else.
            drawReturnToMenuPrompt(bufferGraphics);
        }
    }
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
            // Labels in arrowImage are 11 pixels tall, so shifting the sheet up by stat * 11 shows
            // row stat. Strength uses source y 0 and luck uses source y 44.
            graphics.drawImage(this.arrowImage, 50, rowY + 2 - stat * 11, 20);
            if (stat == 0) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.getAttack(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 1) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.getDefense(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 2) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.getAgility(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 3) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.getCritical(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
            }
            else if (stat == 4) {
                graphics.setClip(83, rowY + 4, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.getDodge(), 83, rowY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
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
                final int hpLength = 55 * this.shownMember.hp / this.shownMember.getMaxHp();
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
                final int valueEnd = drawDigitString(graphics, this.smallDigitsImage, this.shownMember.hp, 133, 63, digitWidths, 8, digitOffsets, barDigitRow, 1);
                graphics.setClip(valueEnd, 63, 6, 8);
                // The 6-pixel separator is taken from x 76 of smallDigitsImage, which is clip x minus draw
                // x. It sits right after the last table entry, which ends at 68 + 8 = 76.
                graphics.drawImage(this.smallDigitsImage, valueEnd - 76, 63, 20);
                graphics.setClip(valueEnd + 7, 63, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.getMaxHp(), valueEnd + 7, 63, digitWidths, 8, digitOffsets, barDigitRow, 1);
            }
            else if (bar == 1) {
                // Same 0 to 55 scaling and piece split as the hp bar. A maxMp of 0 throws
                // ArithmeticException.
                final int mpLength = 55 * this.shownMember.mp / this.shownMember.getMaxMp();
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
                final int valueEnd = drawDigitString(graphics, this.smallDigitsImage, this.shownMember.mp, 133, 78, digitWidths, 8, digitOffsets, barDigitRow, 1);
                graphics.setClip(valueEnd, 78, 6, 8);
                graphics.drawImage(this.smallDigitsImage, valueEnd - 76, 78, 20);
                graphics.setClip(valueEnd + 7, 78, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.getMaxMp(), valueEnd + 7, 78, digitWidths, 8, digitOffsets, barDigitRow, 1);
            }
            else {
                // Same 0 to 55 scaling as the hp bar. A nextExp of 0 throws ArithmeticException.
                final int expLength = 55 * this.shownMember.exp / this.shownMember.nextExp;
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
                final int valueEnd = drawDigitString(graphics, this.smallDigitsImage, this.shownMember.exp, 133, 93, digitWidths, 8, digitOffsets, barDigitRow, 1);
                graphics.setClip(valueEnd, 93, 6, 8);
                graphics.drawImage(this.smallDigitsImage, valueEnd - 76, 93, 20);
                graphics.setClip(valueEnd + 7, 93, 30, 8);
                drawDigitString(graphics, this.smallDigitsImage, this.shownMember.nextExp, valueEnd + 7, 93, digitWidths, 8, digitOffsets, barDigitRow, 1);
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
        if (GameCanvas.pageRow == 1) {
            graphics.setClip(131, 120, 13, 13);
            graphics.drawImage(this.arrowImage, 85, 55, 20);
            graphics.setClip(185, 120, 13, 13);
            graphics.drawImage(this.arrowImage, 125, 55, 20);
        }
        else if (GameCanvas.pageRow == 2) {
            if (GameCanvas.ally1Absent) {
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
        else if (GameCanvas.pageRow == 3) {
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
        drawDigitString(graphics, this.smallDigitsImage, this.shownMember.level, 166, boxY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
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
        drawDigitString(graphics, this.smallDigitsImage, GameCanvas.silver, 155, boxY + 4, digitWidths, 8, digitOffsets, digitRow, 1);
        // The portrait follows the same tab and flipped choice as the icons above, with tab 3
        // matching tab 2 with flipped set. Any other tab draws no portrait.
        if (GameCanvas.pageRow == 1) {
            graphics.setClip(43, 60, 76, 81);
            graphics.drawImage(this.portraitImage, 29, 60, 20);
        }
        else if (GameCanvas.pageRow == 2) {
            if (GameCanvas.ally1Absent) {
                graphics.setClip(43, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 31, -180, 20);
            }
            else {
                graphics.setClip(43, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 33, -68, 20);
            }
        }
        else if (GameCanvas.pageRow == 3) {
            graphics.setClip(43, 60, 76, 81);
            graphics.drawImage(this.portraitImage, 31, -180, 20);
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    }

   /**
    * Draws the bag screen: the category tabs, a five-row list window, the detail box and any open
    * popup. Every piece is cut from a sprite sheet by clipping to the cell and drawing the sheet
    * at (cellX - source x, cellY - source y). The x and y arguments are not read.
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
      if (!enhancing) {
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
      if (pageRow == 1) {
         // show at most five rows, keeping the selection near the middle
         if (usableItems.size() > 5) {
            if (listCursor <= 2) {
               first = 0;
               last = 5;
            } else if (listCursor > 2 && listCursor < usableItems.size() - 2) {
               first = listCursor - 2;
               last = listCursor + 3;
            } else if (listCursor >= usableItems.size() - 2) {
               first = usableItems.size() - 5;
               last = usableItems.size();
            }
         } else {
            first = 0;
            last = usableItems.size();
         }

         for(int index = first; index < last; ++index) {
            item = (Item)usableItems.elementAt(index);
            graphics.setClip(85, textY, 200, 21);
            graphics.drawString(item.getName(), 85, textY, 20);
            // The quantity is drawn in the digit strip one pixel after the name's pixel width, 8
            // px lower so it sits near the text baseline.
            drawDigitString(graphics, smallDigitsImage, item.getCount(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
            textY += 20;
         }

         if (!atTopLevel && usableItems.size() != 0) {
            item = (Item)usableItems.elementAt(listCursor);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrapped(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
         }
      } else if (pageRow == 2) {
         if (!enhancing) {
            if (equipmentItems.size() > 5) {
               if (listCursor <= 2) {
                  first = 0;
                  last = 5;
               } else if (listCursor > 2 && listCursor < equipmentItems.size() - 2) {
                  first = listCursor - 2;
                  last = listCursor + 3;
               } else if (listCursor >= equipmentItems.size() - 2) {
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
                  graphics.drawImage(smallDigitsImage, 85 + graphics.getFont().stringWidth(item.getName()) + 1 - 82, textY + 8, 20);
                  drawDigitString(graphics, smallDigitsImage, gems, 85 + graphics.getFont().stringWidth(item.getName()) + 1 + 8, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
               }

               textY += 20;
            }

            if (!atTopLevel && equipmentItems.size() != 0) {
               item = (Item)equipmentItems.elementAt(listCursor);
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
            if (enhanceMaterials.size() > 5) {
               if (scrollStep <= 2) {
                  first = 0;
                  last = 5;
               } else if (scrollStep > 2 && scrollStep < enhanceMaterials.size() - 2) {
                  first = scrollStep - 2;
                  last = scrollStep + 3;
               } else if (scrollStep >= enhanceMaterials.size() - 2) {
                  first = enhanceMaterials.size() - 5;
                  last = enhanceMaterials.size();
               }
            } else {
               first = 0;
               last = enhanceMaterials.size();
            }

            for(int index = first; index < last; ++index) {
               item = (Item)enhanceMaterials.elementAt(index);
               graphics.setClip(85, textY, 200, 21);
               graphics.drawString(item.getName(), 85, textY, 20);
               drawDigitString(graphics, smallDigitsImage, item.getCount(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
               textY += 20;
            }

            if (!atTopLevel && enhanceMaterials.size() != 0) {
               item = (Item)enhanceMaterials.elementAt(scrollStep);
               graphics.setClip(47, 180, 145, 61);
               TextRenderer.drawWrapped(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
            }
         }
      } else if (pageRow == 3) {
         if (miscItems.size() > 5) {
            if (listCursor <= 2) {
               first = 0;
               last = 5;
            } else if (listCursor > 2 && listCursor < miscItems.size() - 2) {
               first = listCursor - 2;
               last = listCursor + 3;
            } else if (listCursor >= miscItems.size() - 2) {
               first = miscItems.size() - 5;
               last = miscItems.size();
            }
         } else {
            first = 0;
            last = miscItems.size();
         }

         for(int index = first; index < last; ++index) {
            item = (Item)miscItems.elementAt(index);
            graphics.setClip(85, textY, 200, 21);
            graphics.drawString(item.getName(), 85, textY, 20);
            drawDigitString(graphics, smallDigitsImage, item.getCount(), 85 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, digitWidths, 8, digitOffsets, 0, 0);
            textY += 20;
         }

         if (!atTopLevel && miscItems.size() != 0) {
            item = (Item)miscItems.elementAt(listCursor);
            graphics.setClip(47, 180, 145, 61);
            TextRenderer.drawWrapped(graphics, item.getDescription(), 47, 225, 145, 0, 0, 8, 5);
         }
      }

      if (actionMenuOpen) {
         // Stays {0, 0} when category is outside 1..3. In that case rows is 0 and nothing is drawn
         // into the frame.
         int[] frame = new int[2];
         int rows = 0;
         if (pageRow == 1) {
            frame = drawFrame(bufferGraphics, panelImage, 100, 96, 3, 2);
            rows = 2;
         } else if (pageRow == 2) {
            frame = drawFrame(bufferGraphics, panelImage, 100, 80, 3, 4);
            rows = 3;
         } else if (pageRow == 3) {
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

         // Labels are 23x11 cuts from arrowImage, placed 12 px down in each option row. Their
         // vertical order must match the option order used by the input handling.
         int labelX = frame[0] + 28;
         int labelY = frame[1] + 12;
         if (pageRow == 1) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 55, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 66, 20);
         } else if (pageRow == 2) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 87, labelY - 48, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 135, labelY - 13, 20);
            labelY += 27;
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 66, 20);
         } else if (pageRow == 3) {
            graphics.setClip(labelX, labelY, 23, 11);
            graphics.drawImage(arrowImage, labelX - 23, labelY - 66, 20);
         }
      } else if (!atTopLevel && !listFocused && !actionMenuOpen) {
         if (pageRow == 1) {
            if (scrollY == 0) {
               drawEquipMenu(bufferGraphics, panelImage, 100, 80);
            } else {
               drawItemMenu(bufferGraphics, panelImage, 100, 96);
            }
         } else if (pageRow == 2) {
            if (scrollY == 0) {
               drawEquipMenu(bufferGraphics, panelImage, 100, 80);
            } else if (scrollY == 1) {
               ;
            } else if (scrollY == 2) {
               drawItemMenu(bufferGraphics, panelImage, 100, 96);
            }
         } else if (pageRow == 3) {
            drawItemMenu(bufferGraphics, panelImage, 100, 96);
         }
      }

      // The confirmation names the entry at listCursor in the equipment list, so listCursor must be
      // valid there while this dialog is open.
      if (enhanceConfirmOpen) {
         int[] dialog = drawMenuFrame(graphics, panelImage, 6, 2);
         // Anchor 17 is TOP | HCENTER, so both lines are centred on half the screen width. The
         // second line sits one line height plus 2 px below the first.
         graphics.drawString(((Item)equipmentItems.elementAt(listCursor)).getName(), GameConfig.screenWidth >> 1, dialog[1] + 7, 17);
         graphics.drawString("确定强化？", GameConfig.screenWidth >> 1, dialog[1] + 7 + TextRenderer.lineHeight() + 2, 17);
      }

      // The clip is reset to the full width and a height of 320, so drawing after this call is not
      // confined to the last cell clipped above.
      graphics.setClip(0, 0, GameConfig.screenWidth, 320);
   }

   /**
    * Draws the equipment option popup with partySize rows. The x and y arguments are not read;
    * the frame is always requested at 100, 80.
    */
   private void drawEquipMenu(Graphics graphics, Image image, int x, int y) {
      int[] frame;
      int rowTop = (frame = drawFrame(graphics, image, 100, 80, 3, 4))[1] + 6;

      for(int row = 0; row < partySize; ++row) {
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
      if (!ally1Absent) {
         labelY += 27;
         graphics.setClip(labelX, labelY, 40, 13);
         graphics.drawImage(arrowImage, labelX - 46, labelY - 91, 20);
      }

      if (!ally2Absent) {
         labelY += 27;
         graphics.setClip(labelX, labelY, 41, 13);
         graphics.drawImage(arrowImage, labelX - 46, labelY - 78, 20);
      }

   }

   /**
    * Two-option popup used for medicine, materials and the last equipment entry. Its labels are
    * 11x11 cuts from arrowImage at sheet (73, 0) and (73, 11).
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
        if (pageRow == 1) {
            // Icons are 13 pixels square and sit 6 pixels into the 25-pixel tiles at y 70, 98 and
            // 126, which gives y 76, 104 and 132. Tab 1 fills only the first and third tiles.
            graphics.setClip(62 - 20, 76, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 62, 11, 20);
            graphics.setClip(62 - 20, 132, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 76, 67, 20);
        } else if (pageRow == 2) {
            if (ally1Absent) {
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
        } else if (pageRow == 3) {
            graphics.setClip(62 - 20, 76, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 62, -2, 20);
            graphics.setClip(62 - 20, 104, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 76, 26, 20);
            graphics.setClip(62 - 20, 132, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 90, 54, 20);
        }
        int rowTop = 68;
        // This condition chooses between the equipment list (shopList, scrollY) and the
        // member's slot lines (shownMember, listCursor). The same test at the bottom picks which
        // item is described, so the two must stay in step.
        if (this.actionMenuOpen || this.targetMenuOpen) {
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
            // The icon sheet holds 11-pixel rows, so the sheet row shown is 11 * (listCursor -
            // 1). For example, listCursor 3 puts sheet y 22 inside the 11-pixel clip at y 70.
            // listCursor 0 would shift to the row above the sheet's top.
            graphics.drawImage(this.arrowImage, 94 - 42, 70 - 11 * (listCursor - 1), 20);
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
            // With more than five entries the window is centred on scrollY and clamped at both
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
                    // comes from x 82 of smallDigitsImage, and the digits start 8 pixels further right.
                    graphics.setClip(114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1, textY + 8, 8, 8);
                    graphics.drawImage(this.smallDigitsImage, 114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1 - 82, textY + 8, 20);
                    drawDigitString(graphics, this.smallDigitsImage, gemCount, 114 - 5 + graphics.getFont().stringWidth(item.getName()) + 1 + 8, textY + 8, widths, 8, offsets, 0, 0);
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
                while (invIdx < this.shownMember.getEquipment().size()) {
                    Item invItem = (Item)this.shownMember.getEquipment().elementAt(invIdx);
                    if (invItem.getSlot() == lineIndex + 1) {
                        // The clip is widened to the whole screen so the name is not cut to the
                        // 16-pixel cell left by the frame drawing. The height of 320 is fixed here
                        // and at the end of both methods.
                        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
                        graphics.drawString(invItem.getName(), nameX, rowTop + 2, 20);
                        int gemCount = invItem.getGemCount();
                        if (gemCount != 0) {
                            graphics.setClip(nameX + graphics.getFont().stringWidth(invItem.getName()) + 1, rowTop + 8, 8, 8);
                            graphics.drawImage(this.smallDigitsImage, nameX + graphics.getFont().stringWidth(invItem.getName()) + 1 - 82, rowTop + 8, 20);
                            drawDigitString(graphics, this.smallDigitsImage, gemCount, nameX + graphics.getFont().stringWidth(invItem.getName()) + 1 + 8, rowTop + 8, widths, 8, offsets, 0, 0);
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
        if (this.actionMenuOpen || this.targetMenuOpen) {
            Item item;
            // elementAt requires 0 <= scrollY < size. The size check only rules out the empty
            // list, so scrollY must be kept inside the list by whoever changes it.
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
                // getGemCount() is used as the number of sub-items, so getGems() must hold at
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
            if (this.shownMember.getEquipment().size() != 0 && (item = this.shownMember.getItem(listCursor)) != null) {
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
        if (this.targetMenuOpen) {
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
        if (pageRow == 1) {
            graphics.setClip(36, rowY + 6, 13, 13);
            graphics.drawImage(this.arrowImage, 58 - 68, rowY - 59, 20);
            graphics.setClip(90, rowY + 6, 13, 13);
            graphics.drawImage(this.arrowImage, 118 - 88, rowY - 59, 20);
        } else if (pageRow == 2) {
            if (ally1Absent) {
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
        } else if (pageRow == 3) {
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
        int size = this.shownMember.skills.size();
        while (optionIndex < size) {
            Option option = (Option)this.shownMember.skills.elementAt(optionIndex);
            graphics.setClip(114, nameY, 100, 21);
            graphics.drawString(option.getName(), 114, nameY, 20);
            nameY += 23;
            ++optionIndex;
        }
        if (pageRow == 1) {
            graphics.setClip(33, 60, 76, 81);
            graphics.drawImage(this.portraitImage, 33 - 14, 60, 20);
        } else if (pageRow == 2) {
            if (ally1Absent) {
                graphics.setClip(33, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 33 - 12, 60 - 240, 20);
            } else {
                graphics.setClip(33, 60, 76, 81);
                graphics.drawImage(this.portraitImage, 33 - 10, 60 - 128, 20);
            }
        } else if (pageRow == 3) {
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
        // The description is shown only when atTopLevel is false. listCursor must be a valid index
        // into skills, because only emptiness is checked.
        if (!this.atTopLevel && this.shownMember.skills.size() != 0) {
            Option option = (Option)this.shownMember.skills.elementAt(listCursor);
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
        TextRenderer.drawWrapped(graphics, questHint, 47, 225, 145, 0, 0, 8, 5);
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
        // When atTopLevel is set, only the six-entry top menu is drawn. Otherwise pageRow picks
        // which sub-panel to draw.
        if (atTopLevel) {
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
        } else if (pageRow == 1) {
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
            // listFocused selects the scrolling item list. When it is clear, the recipe detail for
            // currentRecipe is shown instead.
            if (listFocused) {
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
                // listCursor is relative to firstRecipe. With firstRecipe=0 and lastRecipe=9,
                // selections 0..2 show entries 0..4, 3..7 show selected-2..selected+2, and 8 or
                // more show 5..9. elementAt throws if itemCatalogue holds fewer entries than the window
                // reaches.
                if (listCursor <= 2) {
                    from = firstRecipe;
                    to = firstRecipe + 5;
                } else if (listCursor > 2 && listCursor < lastRecipe - firstRecipe + 1 - 2) {
                    from = listCursor - 2 + firstRecipe;
                    to = listCursor + 3 + firstRecipe;
                } else if (listCursor >= lastRecipe - firstRecipe + 1 - 2) {
                    from = lastRecipe - 4;
                    to = lastRecipe + 1;
                }
                int textX = x1 + 38;
                int textY = y1 - 2;
                for (int index = from; index < to; index++) {
                    Item listed = (Item) itemCatalogue.elementAt(index);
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
                // This null test only catches null entries. An index past the end of itemCatalogue
                // throws instead.
                if ((item = (Item) itemCatalogue.elementAt(listCursor + (firstRecipe))) != null) {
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
                // Row 0 of currentRecipe names the product by its itemCatalogue index. Each later
                // row is {itemCatalogue index, required count}.
                Item product = (Item) itemCatalogue.elementAt(currentRecipe[0][0]);
                graphics.setColor(0);
                graphics.drawString(product.getName(), textX, textY, 20);
                textY += 28;
                for (int row = 1; row < currentRecipe.length; row++) {
                    int nameX = x1 - 2;
                    Item material = (Item) itemCatalogue.elementAt(currentRecipe[row][0]);
                    graphics.setColor(0);
                    graphics.drawString(material.getName(), nameX, textY, 20);
                    // Counts start in a fixed column six glyph-widths right of the name's start,
                    // so every row lines up whatever the name length.
                    int countX = nameX + TextRenderer.textWidth("\u662f") * 6;
                    int owned = 0;
                    // For equipment, the first bag entry in equipmentItems with a matching id gives
                    // the owned count. Later duplicates are ignored.
                    if (material.getType() == Item.TYPE_EQUIPMENT) {
                        for (int i = 0; i < equipmentItems.size(); i++) {
                            Item stored;
                            if ((stored = (Item) equipmentItems.elementAt(i)).getId() == material.getId()) {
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
                            // ally1Absent is clear. A hero holding a different item in that
                            // slot stops the search.
                            if ((equipped = hero.getItem(material.getSlot())) == null && !ally1Absent) {
                                equipped = ally1.getItem(material.getSlot());
                            }
                            if (equipped == null && !ally2Absent) {
                                equipped = ally2.getItem(material.getSlot());
                            }
                            if (equipped != null && equipped.getId() == material.getId()) {
                                owned = equipped.getCount();
                            }
                        }
                    } else if (material.getType() == Item.TYPE_MISC) {
                        for (int i = 0; i < miscItems.size(); i++) {
                            Item stored;
                            if ((stored = (Item) miscItems.elementAt(i)).getId() == material.getId()) {
                                owned = stored.getCount();
                                break;
                            }
                        }
                    }
                    // The owned count turns red when it is below the requirement and yellow
                    // otherwise. The required count is always yellow.
                    if (owned >= currentRecipe[row][1]) {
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
                    graphics.drawString(String.valueOf(currentRecipe[row][1]), neededX, textY, 20);
                    textY += 25;
                }
                // The confirm dialog's frame is drawn through the panel's own graphics. Index 0
                // and 1 of its returned array are used as the frame origin for the label and icons.
                if (targetMenuOpen) {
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
        } else if (pageRow == 2) {
            drawControlsHelp(graphics, image, 36, 70);
        } else if (pageRow == 3) {
            drawSaveLoadPanel(graphics, image, 36, 70);
        } else if (pageRow == 4) {
            drawSoundDialog(graphics, image, 36, 70);
        } else if (pageRow == 5) {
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

        // The title graphic depends on shopPage: 2, 3 or 4. Any other value leaves the title area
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
            // With 10 items and listCursor 6 the rows are 4..8. With listCursor 8 or 9 they
            // are pinned to 5..9.
            if (shopList.size() < 5)
            {
                beginIndex = 0;
                endIndex = shopList.size();
            }
            else if (listCursor <= 2)
            {
                beginIndex = 0;
                endIndex = 5;
            }
            else if (listCursor > 2 && listCursor < shopList.size() - 2)
            {
                beginIndex = listCursor - 2;
                endIndex = listCursor + 3;
            }
            else if (listCursor >= shopList.size() - 2)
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
            // listCursor must be below shopList.size(), or elementAt throws.
            Item item = (Item) shopList.elementAt(listCursor);
            g.setClip(47, 180, 145, 51);

            if (shopPage == 2 || shopPage == 3)
            {
                // shopType 1 shows only the title. 2 adds summed bonuses and the level limit.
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
                    int hpBonus = item.getHp();
                    int mpBonus = item.getMp();
                    int atkBonus = item.getAttack();
                    int defBonus = item.getDefense();
                    int agiBonus = item.getAgility();
                    int critBonus = item.getCritical();
                    int dodgeBonus = item.getDodge();
                    for (int i = 0; i < gemCount; i++)
                    {
                        Item gem = (Item) item.getGems().elementAt(i);
                        hpBonus += gem.getHp();
                        mpBonus += gem.getMp();
                        atkBonus += gem.getAttack();
                        defBonus += gem.getDefense();
                        agiBonus += gem.getAgility();
                        critBonus += gem.getCritical();
                        dodgeBonus += gem.getDodge();
                    }
                    StringBuffer detail = new StringBuffer(item.getDescription());
                    if (hpBonus != 0) detail.append(" HP+").append(hpBonus);
                    if (mpBonus != 0) detail.append(" MP+").append(mpBonus);
                    if (atkBonus != 0) detail.append(" 攻击+").append(atkBonus);
                    if (defBonus != 0) detail.append(" 防御+").append(defBonus);
                    if (agiBonus != 0) detail.append(" 敏捷+").append(agiBonus);
                    if (critBonus != 0) detail.append(" 暴击+").append(critBonus).append("%");
                    if (dodgeBonus != 0) detail.append(" 闪避+").append(dodgeBonus).append("%");

                    // A getOwner() of 1 to 3 appends that character's name before the level. Any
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

        // Pixel widths of the digit glyphs 0..9 in smallDigitsImage.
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
            // Shops (kinds 2 and 3) show silver. Kind 4 shows soulEssence at a wider offset,
            // because its label graphic is 35 px rather than 23.
            drawDigitString(g, smallDigitsImage, silver, 137, startY2 + 4, digitWidths, 8, digitOffsets, 0, 1);
        }
        else if (shopPage == 4)
        {
            g.setClip(107, startY2 + 2, 35, 11);
            g.drawImage(arrowImage, 61, startY2 + 2 - 16 * 2 - 7, Graphics.LEFT | Graphics.TOP);
            g.setClip(149, startY2 + 4, 53, 8);
            drawDigitString(g, smallDigitsImage, soulEssence, 149, startY2 + 4, digitWidths, 8, digitOffsets, 0, 1);
        }

        // The confirmation overlay is drawn only while input is inactive and no MessageBox is up,
        // so it never stacks under a dialog.
        if (!atTopLevel && messageBox == null)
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
            // different rows of arrowImage.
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
            // The record stores are rescanned only after rescanSaves is set. The flag is cleared
            // below, so later frames reuse the cached saveSummaries and slot1Saved/slot2Saved flags. Because the
            // scan runs inside the slot loop, it still happens at most once per call.
            if (rescanSaves)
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
                            slot1Saved = true;
                        }
                        if (saved[k].equals(new StringBuffer(GameConfig.recordPrefix).append("jilu2").toString()))
                        {
                            slot2Saved = true;
                        }
                    }
                }
                else
                {
                    slot1Saved = false;
                    slot2Saved = false;
                }
                if (slot1Saved)
                {
                    // The first two header strings fill two display lines. saveSummaries needs at
                    // least four entries, 0–1 for slot one and 2–3 for slot two.
                    header = readSaveHeader(new StringBuffer(GameConfig.recordPrefix).append("jilu1").toString());
                    saveSummaries[0] = header[0];
                    saveSummaries[1] = header[1];
                }
                if (slot2Saved)
                {
                    header = readSaveHeader(new StringBuffer(GameConfig.recordPrefix).append("jilu2").toString());
                    saveSummaries[2] = header[0];
                    saveSummaries[3] = header[1];
                }
                rescanSaves = false;
            }
            g.setClip(0, 0, GameConfig.screenWidth, 320);
            if (j == 0)
            {
                if (slot1Saved)
                {//第一条记录存在
                    g.drawString(saveSummaries[0], GameConfig.screenWidth >> 1, bottomEdgeY - 32, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(saveSummaries[1], GameConfig.screenWidth >> 1, bottomEdgeY - 32 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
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
                if (slot2Saved)
                {
                    g.drawString(saveSummaries[2], GameConfig.screenWidth >> 1, bottomEdgeY - 32, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(saveSummaries[3], GameConfig.screenWidth >> 1, bottomEdgeY - 32 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    g.drawString("空记录", GameConfig.screenWidth >> 1, bottomEdgeY - 32, Graphics.TOP | Graphics.HCENTER);
                }
            }
            startY2 += 18;
        }
        // While actionMenuOpen is set, a 3×2 frame holds two stacked buttons 27 px apart, each with its own
        // label cut from arrowImage.
        if (actionMenuOpen)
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
        // The save/load prompt appears only when neither listFocused nor actionMenuOpen is set. scrollY 0
        // means save, and any other value means load.
        if (!listFocused && !actionMenuOpen)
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
            // adjacent 11 px rows of arrowImage.
            startX2 = x + 15;
            startY2 = frame[1] + 39;
            g.setClip(startX2, startY2, 11, 11);
            g.drawImage(arrowImage, startX2 - 73, startY2, Graphics.LEFT | Graphics.TOP);
            startX2 += 40;
            g.setClip(startX2, startY2, 11, 11);
            g.drawImage(arrowImage, startX2 - 73, startY2 - 11, Graphics.LEFT | Graphics.TOP);
        }
    }
    private void updateCraftMenu() {
      if (this.listFocused) {
        if (isKeyPressed(1)) {
          TextRenderer.scrollOffset = 0;
          // The cursor sprite moves only near either end of the list. In between only
          // listCursor changes, so the list scrolls under a still cursor. With 10 entries
          // (lastRecipe - firstRecipe + 1), going up from 5 to 4 leaves the cursor still, while
          // going from 8 to 7 moves it 20 px.
          if (listCursor <= 2) {
            listCursor--;
            pointerSprite.move(0, -20);
            // Undo the move at the top so the index and the cursor stay in step.
            if (listCursor < 0) {
              listCursor = 0;
              pointerSprite.move(0, 20);
            }
          } else if ((listCursor > 2) && (listCursor < lastRecipe - firstRecipe + 1 - 2)) {
            listCursor--;
          } else if (listCursor >= lastRecipe - firstRecipe + 1 - 2) {
            listCursor--;
            pointerSprite.move(0, -20);
          }
        }
        if (isKeyPressed(2)) {
          TextRenderer.scrollOffset = 0;
          // Down mirrors up but uses count - 3 as the threshold. With 10 entries, going from 7 to
          // 8 moves the cursor and going from 4 to 5 does not.
          if (listCursor < 2) {
            listCursor++;
            pointerSprite.move(0, 20);
          } else if ((listCursor >= 2) && (listCursor < lastRecipe - firstRecipe + 1 - 3)) {
            listCursor++;
          } else if (listCursor >= lastRecipe - firstRecipe + 1 - 3) {
            listCursor++;
            pointerSprite.move(0, 20);
            // Past the last entry the index is clamped to count - 1 and the 20 px move is undone.
            if (listCursor > lastRecipe - firstRecipe + 1 - 1) {
              listCursor = (lastRecipe - firstRecipe + 1 - 1);
              pointerSprite.move(0, -20);
            }
          }
        }
        if (isKeyPressed(20480)) {
          this.listFocused = false;
          this.actionMenuOpen = true;

          this.pointerSprite.setVisible(false);

          // Entry 0 is the product, the others are ingredient index/count pairs
          String[] recipeParts = TextRenderer.split(recipes[listCursor], 124);
          // Parsed only on this confirm. The check and craft states below index into it, and back
          // from the list sets it to null.
          currentRecipe = new int[recipeParts.length][2];

          for (int i = 0; i < recipeParts.length; i++) {
            currentRecipe[i] = TextRenderer.toIntArray(TextRenderer.split(recipeParts[i], 44));
          }
        }

        if (isKeyPressed(8192)) {
          this.atTopLevel = true;
          this.listFocused = false;
          this.pointerSprite.setAction(17);
          this.pointerSprite.setPosition(65, 67);
          listCursor = 0;
          currentRecipe = null;
          return;
        }

      } else if (this.actionMenuOpen) {
        if (this.messageBox == null) {
          if (isKeyPressed(20480)) {
            // missing becomes 1 at the first ingredient whose available count is below the required
            // count. Later ingredients are not checked.
            int missing = 0;
            for (int j = 1; j < currentRecipe.length; j++) {
              Item item = (Item) itemCatalogue.elementAt(currentRecipe[j][0]);
              int availableCount = 0;

              // Bag items are looked up first in equipmentItems by id. A missing or zero-count entry
              // falls back to hero, then ally unless ally1Absent, then ally2 unless ally2Absent,
              // and only the first holder found is counted.
              if (item.getType() == Item.TYPE_EQUIPMENT) {
                int k;
                for (k = 0; k < equipmentItems.size(); k++) {
                  Item owned = (Item) equipmentItems.elementAt(k);
                  if (owned.getId() == item.getId()) {
                    availableCount = owned.getCount();
                    break;
                  }
                }

                if (availableCount == 0) {
                  Item equipped = this.hero.getItem(item.getSlot());
                  if ((equipped == null) && (!ally1Absent)) {
                    equipped = ally1.getItem(item.getSlot());
                  }
                  if ((equipped == null) && (!ally2Absent)) {
                    equipped = ally2.getItem(item.getSlot());
                  }
                  // The key lookup must also match on id, otherwise the count stays 0.
                  if ((equipped != null) && (equipped.getId() == item.getId())) {
                    availableCount = equipped.getCount();
                  }
                }
              } else if (item.getType() == Item.TYPE_MISC) {
                for (int k = 0; k < this.miscItems.size(); k++) {
                  Item owned = (Item) this.miscItems.elementAt(k);
                  if (owned.getId() == item.getId()) {
                    availableCount = owned.getCount();
                    break;
                  }
                }

              }

              if (availableCount < currentRecipe[j][1]) {
                missing = 1;
                break;
              }
            }

            if (missing != 0) {
              this.messageBox = new MessageBox(false, "材料不足!");
            } else {
              this.actionMenuOpen = false;
              this.targetMenuOpen = true;
              this.markerSprite.setAction(13);
              this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 37, 165);
            }
          }

          if (isKeyPressed(8192)) {
            this.listFocused = true;
            this.actionMenuOpen = false;
            this.pointerSprite.setVisible(true);
            return;
          }
        } else if (isKeyPressed(20480)) {
          this.messageBox = null;
          return;
        }
      } else if (this.messageBox == null) {
        // Left and right wrap scrollY between 0 and 1, moving the cursor 40 px per step and 80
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
          // scrollY 0 crafts. Any other value only closes the yes/no row below.
          if (scrollY == 0) {
            for (int j = 1; j < currentRecipe.length; j++) {
              Item item = (Item) itemCatalogue.elementAt(currentRecipe[j][0]);
              int k = 0;

              Item owned = null;
              int l;
              if (item.getType() == Item.TYPE_EQUIPMENT) {
                // For a queue entry, k is count - required. Above 0 it is passed to setCount,
                // otherwise the entry is removed. k is then set to 1 to mark the ingredient as
                // taken from the queue.
                for (l = 0; l < equipmentItems.size(); l++) {
                  owned = (Item) equipmentItems.elementAt(l);
                  if (owned.getId() == item.getId()) {
                    k = owned.getCount();
                    k -= currentRecipe[j][1];
                    if (k > 0)
                      owned.setCount(k);
                    else {
                      equipmentItems.removeElementAt(l);
                    }
                    k = 1;
                    break;
                  }
                }

                // Not in the queue: removeItem is called on the first of hero, ally (unless
                // ally1Absent) or ally2 (unless ally2Absent) that holds the key, without using the
                // required count.
                if (k == 0) {
                  owned = this.hero.getItem(item.getSlot());
                  if (owned != null) {
                    this.hero.removeItem(owned);
                  }
                  if ((owned == null) && (!ally1Absent)) {
                    owned = ally1.getItem(item.getSlot());
                    if (owned != null) {
                      ally1.removeItem(owned);
                    }
                  }
                  if ((owned == null) && (!ally2Absent)) {
                    owned = ally2.getItem(item.getSlot());
                    if (owned != null) {
                      ally2.removeItem(owned);
                    }
                  }
                }
              } else if (item.getType() == Item.TYPE_MISC) {
                for (l = 0; l < this.miscItems.size(); l++) {
                  owned = (Item) this.miscItems.elementAt(l);
                  if (owned.getId() == item.getId()) {
                    k = owned.getCount();
                    k -= currentRecipe[j][1];
                    if (k > 0) {
                      owned.setCount(k);
                      break;
                    }
                    this.miscItems.removeElementAt(l);
                    break;
                  }

                }

              }

            }

            // Entry 0 of currentRecipe names the product. A clone of that itemCatalogue entry is
            // added, not the entry itself.
            Item item = (Item) itemCatalogue.elementAt(currentRecipe[0][0]);
            addItem(Item.copy(item));
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("获得");
            stringbuffer.append(item.getName());
            this.messageBox = new MessageBox(true, stringbuffer.toString());
          }

          // Both answers return to the check state, where the next confirm closes the result
          // dialog.
          this.actionMenuOpen = true;
          this.targetMenuOpen = false;
          this.markerSprite.setVisible(false);
          scrollY = 0;
        }
        if (isKeyPressed(8192)) {
          this.actionMenuOpen = true;
          this.targetMenuOpen = false;
          this.markerSprite.setVisible(false);
          scrollY = 0;
          return;
        }
      } else if (isKeyPressed(20480)) {
        this.messageBox = null;
        return;
      }
    }

    private void updateSaveMenu() {
        if (this.listFocused) {
            // The two slots are 84 px apart, and a wrap moves the cursor the full 168 px back.
            if (isKeyPressed(1)) {
                listCursor -= 1;
                this.pointerSprite.move(0, -84);

                if (listCursor < 0) {
                    listCursor = 1;
                    this.pointerSprite.move(0, 168);
                }
            }
            if (isKeyPressed(2)) {
                listCursor += 1;
                this.pointerSprite.move(0, 84);
                if (listCursor > 1) {
                    listCursor = 0;
                    this.pointerSprite.move(0, -168);
                }
            }
            if (isKeyPressed(20480)) {
                // Store names are GameConfig.recordPrefix plus "jilu1" or "jilu2". The same names are built
                // again for the save and load steps below.
                StringBuffer stringbuffer = new StringBuffer(GameConfig.recordPrefix);
                String storeName;
                if (listCursor == 0) {
                    storeName = stringbuffer.append("jilu1").toString();
                } else {
                    storeName = stringbuffer.append("jilu2").toString();
                }
                slotHasSave = recordStoreExists(storeName);
                // When dirty, confirm on an empty slot does nothing and the cursor starts on
                // scrollY 1 at y 163. Otherwise the cursor starts at y 136 and scrollY
                // keeps its value.
                if (fromTitle) {
                    if (slotHasSave) {
                        this.listFocused = false;
                        this.actionMenuOpen = true;
                        this.pointerSprite.setAction(this.pointerSprite.getAction() + 1);

                        this.markerSprite.setAction(4);
                        this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 163);
                        scrollY = 1;
                    }
                } else {
                    this.listFocused = false;
                    this.actionMenuOpen = true;
                    this.pointerSprite.setAction(this.pointerSprite.getAction() + 1);

                    this.markerSprite.setAction(4);
                    this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 28, 136);
                }
            }
            if (isKeyPressed(8192)) {
                this.atTopLevel = true;
                this.pointerSprite.setAction(17);
                this.pointerSprite.setPosition(65, 123);
                listCursor = 0;
                return;
            }
        } else if (this.actionMenuOpen) {
            // Up and down between the two choices, 27 px apart, are offered only when not dirty
            // and the slot exists.
            if ((!fromTitle) && (slotHasSave)) {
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
            // Confirm opens the yes/no row, whose answer is held in scrollStep.
            if (isKeyPressed(20480)) {
                this.actionMenuOpen = false;
                this.markerSprite.setAction(13);
                this.markerSprite.setPosition((GameConfig.screenWidth >> 1) - 37, 165);
            }
            if (isKeyPressed(8192)) {
                this.listFocused = true;
                this.actionMenuOpen = false;
                this.pointerSprite.setAction(this.pointerSprite.getAction() - 1);

                this.markerSprite.setVisible(false);
                scrollY = 0;
                return;
            }
        } else {
            StringBuffer stringbuffer;

            String storeName;
            if (isKeyPressed(20480)) {
                // scrollY 0 writes the slot and 1 loads it. scrollStep 0 means yes, while 1
                // returns to the choice step with the same cursor placement that back uses.
                if (scrollY == 0) {
                    if (scrollStep == 0) {
                        stringbuffer = new StringBuffer(GameConfig.recordPrefix);
                        if (listCursor == 0)
                            storeName = stringbuffer.append("jilu1").toString();
                        else {
                            storeName = stringbuffer.append("jilu2").toString();
                        }

                        // openRecordStore with true creates the store if it is missing. An
                        // existing store has its records 1 and 2 overwritten, and a new one gets
                        // them added.
                        if ((slotHasSave = recordStoreExists(storeName))) {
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
                        rescanSaves = true;
                        this.listFocused = true;
                        this.actionMenuOpen = false;
                        this.pointerSprite.setAction(this.pointerSprite.getAction() - 1);

                        this.markerSprite.setVisible(false);
                        scrollY = 0;
                        scrollStep = 0;
                    }else if (scrollStep == 1) {
                        this.actionMenuOpen = true;
                        this.markerSprite.setAction(4);
                        if (fromTitle) {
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
                        if (listCursor == 0)
                            storeName = stringbuffer.append("jilu1").toString();
                        else {
                            storeName = stringbuffer.append("jilu2").toString();
                        }

                        // Loading resets every menu index and hides both cursors. phase and busy3
                        // are set only after loadGame returns.
                        loadGame(storeName);
                        wipeActive = true;
                        loadTarget = 4;

                        this.onPauseStrip = true;

                        menuOpen = false;
                        this.atTopLevel = true;

                        this.listFocused = false;
                        this.actionMenuOpen = false;

                        this.pointerSprite.setVisible(false);

                        this.markerSprite.setVisible(false);
                        pageRow = 1;
                        listCursor = 0;
                        scrollY = 0;
                        scrollStep = 0;
                    } else if (scrollStep == 1) {
                        this.actionMenuOpen = true;
                        this.markerSprite.setAction(4);
                        if (fromTitle) {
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

            // scrollStep wraps between 0 and 1 in 40 px steps, like scrollY in the craft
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

            // Back returns to the choice step. When dirty only loading is offered, so scrollY
            // is forced to 1.
            if (isKeyPressed(8192)) {
                this.actionMenuOpen = true;
                this.markerSprite.setAction(4);
                if (fromTitle) {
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
     * Left and right toggle listCursor between 0 (on) and 1 (off), placing the cursor at x 47
     * or 139. Confirm applies the choice at once and stays on this screen, and only back leaves
     * it.
     */
    private void updateSoundOption() {
        if (isKeyPressed(4)) {
            listCursor -= 1;
            if (listCursor < 0)
                listCursor = 1;
            if (listCursor == 0)
                this.pointerSprite.setPosition(32 + 15, 164);
            else {
                this.pointerSprite.setPosition(32 + 15 + 92, 164);
            }
        }
        if (isKeyPressed(8)) {
            listCursor += 1;
            if (listCursor > 1) {
                listCursor = 0;
            }
            if (listCursor == 0)
                this.pointerSprite.setPosition(32 + 15, 164);
            else {
                this.pointerSprite.setPosition(32 + 15 + 92, 164);
            }

        }

        if (isKeyPressed(20480)) {
            if (listCursor == 0) {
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
            this.atTopLevel = true;
            this.pointerSprite.setAction(17);
            this.pointerSprite.setPosition(65, 151);
            listCursor = 0;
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
      // The right-hand check below also runs, and it sees heroMapX after any left step.
      if (this.heroFacing != 1) {
         this.heroFacing = 1;
         this.setWalkAnimation(1, this.walkPose);
      }

      if (this.canMove(1, this.heroMapX, this.heroMapY)) {
         this.stepUp();
         return;
      }

      if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX - 16, this.heroMapY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX - 16 + 4, this.heroMapY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX - 16 + 8, this.heroMapY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX - 16 + 12, this.heroMapY)) {
         this.stepLeft();
      }

      if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX + 16, this.heroMapY)) {
         this.stepRight();
      } else if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX + 16 - 4, this.heroMapY)) {
         this.stepRight();
      } else if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX + 16 - 8, this.heroMapY)) {
         this.stepRight();
      } else if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(1, this.heroMapX + 16 - 12, this.heroMapY)) {
         this.stepRight();
      }
   }

   /**
    * Same sidestep rules as moveUp, applied to moving down.
    */
   private void moveDown() {
      if (this.heroFacing != 2) {
         this.heroFacing = 2;
         this.setWalkAnimation(2, this.walkPose);
      }

      if (this.canMove(2, this.heroMapX, this.heroMapY)) {
         this.stepDown();
         return;
      }

      if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX - 16, this.heroMapY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX - 16 + 4, this.heroMapY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX - 16 + 8, this.heroMapY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX - 16 + 12, this.heroMapY)) {
         this.stepLeft();
      }

      if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX + 16, this.heroMapY)) {
         this.stepRight();
      } else if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX + 16 - 4, this.heroMapY)) {
         this.stepRight();
      } else if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX + 16 - 8, this.heroMapY)) {
         this.stepRight();
      } else if (this.canMove(4, this.heroMapX, this.heroMapY) && this.canMove(2, this.heroMapX + 16 - 12, this.heroMapY)) {
         this.stepRight();
      }
   }

   /**
    * Same sidestep rules, turned sideways: a blocked move left tries stepping up, then down.
    */
   private void moveLeft() {
      if (this.heroFacing != 3) {
         this.heroFacing = 3;
         this.setWalkAnimation(3, this.walkPose);
      }

      if (this.canMove(3, this.heroMapX, this.heroMapY)) {
         this.stepLeft();
         return;
      }

      if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY - 16)) {
         this.stepUp();
      } else if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY - 16 + 4)) {
         this.stepUp();
      } else if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY - 16 + 8)) {
         this.stepUp();
      } else if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY - 16 + 12)) {
         this.stepUp();
      }

      if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY + 16)) {
         this.stepDown();
      } else if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY + 16 - 4)) {
         this.stepDown();
      } else if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY + 16 - 8)) {
         this.stepDown();
      } else if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(3, this.heroMapX, this.heroMapY + 16 - 12)) {
         this.stepDown();
      }
   }

   /**
    * Same sidestep rules as moveLeft, applied to moving right.
    */
   private void moveRight() {
      if (this.heroFacing != 4) {
         this.heroFacing = 4;
         this.setWalkAnimation(4, this.walkPose);
      }

      if (this.canMove(4, this.heroMapX, this.heroMapY)) {
         this.stepRight();
         return;
      }

      if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY - 16)) {
         this.stepUp();
      } else if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY - 16 + 4)) {
         this.stepUp();
      } else if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY - 16 + 8)) {
         this.stepUp();
      } else if (this.canMove(1, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY - 16 + 12)) {
         this.stepUp();
      }

      if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY + 16)) {
         this.stepDown();
      } else if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY + 16 - 4)) {
         this.stepDown();
      } else if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY + 16 - 8)) {
         this.stepDown();
      } else if (this.canMove(2, this.heroMapX, this.heroMapY) && this.canMove(4, this.heroMapX, this.heroMapY + 16 - 12)) {
         this.stepDown();
      }
   }

   // ===== Collision helpers =====
   private void checkObjectCollisions() {
      // The player box is 16x16 and sits above the feet. The object box is 16x16, centred on
      // column 1 and starting 4 pixels below column 2.
      for(int i = 0; i < this.exitCount; ++i) {
         boolean isCollision;
         if (isCollision = rectsOverlap(this.heroMapX - 8, this.heroMapY - 16, 16, 16, this.exitData[i][1] - 8, this.exitData[i][2] + 4, 16, 16)) {
            int objectId = this.exitData[i][3];

            // An id listed in blockedExits cancels the transition. blockedExitNotice is raised only when
            // the countdown reads 40: on first contact, and then once every 41 checks while the
            // overlap lasts. This is because the countdown runs from 40 down to 0 and wraps from
            // -1 back to 40.
            for(int j = 0; j < this.blockedExits.length; ++j) {
               if (objectId == this.blockedExits[j]) {
                  isCollision = false;
                  if (!menuOpen && this.blockedExitTimer == 40) {
                     this.blockedExitNotice = true;
                  }

                  --this.blockedExitTimer;
                  if (this.blockedExitTimer < 0) {
                     this.blockedExitTimer = 40;
                  }
               }
            }

            // A hit queues a map change: state 4 is requested, using the destination stored with
            // the object. Ids above 50 switch back to the normal walking set before the new facing
            // is applied, so that facing's animation comes from that set.
            if (isCollision) {
               nextMapId = objectId;
               if (objectId > 50) {
                  grounded = true;
               }

               this.entryX = this.exitData[i][4];
               this.entryY = this.exitData[i][5];
               this.entryFacing = this.exitData[i][6];
               this.applyTargetFacing();
               wipeActive = true;
               loadTarget = 4;
            }
         }
      }

   }

   /**
    * Resets the current direction to its non-alternate animation. It then turns entryFacing from
    * a direction (1-4) into an animation index and makes that direction the new facing. A
    * entryFacing outside 1-4 leaves both fields unchanged.
    */
   private void applyTargetFacing() {
      if (this.heroFacing == 1) {
         this.setWalkAnimation(1, false);
      } else if (this.heroFacing == 2) {
         this.setWalkAnimation(2, false);
      } else if (this.heroFacing == 3) {
         this.setWalkAnimation(3, false);
      } else if (this.heroFacing == 4) {
         this.setWalkAnimation(4, false);
      }

      if (this.entryFacing == 1) {
         this.entryFacing = animationFor(1);
         this.heroFacing = 1;
      } else if (this.entryFacing == 2) {
         this.entryFacing = animationFor(2);
         this.heroFacing = 2;
      } else if (this.entryFacing == 3) {
         this.entryFacing = animationFor(3);
         this.heroFacing = 3;
      } else if (this.entryFacing == 4) {
         this.entryFacing = animationFor(4);
         this.heroFacing = 4;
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
      this.heroFacing = direction;
   }

   /**
    * In the normal set, down is 0, left 1, right 2 and up 3, and pose adds 4. The alternate set
    * (12-15) ignores pose. An unknown direction leaves the animation unchanged.
    */
   private void setWalkAnimation(int direction, boolean pose) {
      if (grounded) {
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
      if (grounded) {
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
      // stays at 0 or more. Beyond scrollLimitX up to mapPixelWidth only the sprite moves. In between, the
      // view scrolls and heroMapX still changes, so heroMapX stays a map coordinate.
      if (this.heroMapX >= 0 && this.heroMapX <= GameConfig.halfScreenWidth) {
         if (this.heroMapX - 8 - moveSpeed >= 0) {
            this.hero.move(-moveSpeed, 0);
            this.heroMapX -= moveSpeed;
         }
      } else if (this.heroMapX <= this.mapPixelWidth && this.heroMapX > this.scrollLimitX) {
         this.hero.move(-moveSpeed, 0);
         this.heroMapX -= moveSpeed;
      } else if (this.heroMapX > GameConfig.halfScreenWidth && this.heroMapX <= this.scrollLimitX) {
         // Maps 33 to 35 scroll one background image instead of mapView, redrawn at the negated
         // offset.
         if (currentMapId != 33 && currentMapId != 34 && currentMapId != 35) {
            this.mapView.scroll(-moveSpeed, 0);
         } else {
            this.cameraX -= moveSpeed;
            this.bufferGraphics.drawImage(this.backgroundImage, -this.cameraX, -this.cameraY, 20);
         }

         this.heroMapX -= moveSpeed;
         this.hero.move(-moveSpeed, 0);
         this.hero.shiftScreen(-moveSpeed, 0);
      }

   }

   private void stepRight() {
      // The zone bounds differ from stepLeft here (< halfScreenWidth and >= scrollLimitX). A player standing
      // exactly on halfScreenWidth or scrollLimitX therefore scrolls when stepping into the middle zone and
      // moves the sprite when stepping out of it.
      if (this.heroMapX >= 0 && this.heroMapX < GameConfig.halfScreenWidth) {
         this.hero.move(moveSpeed, 0);
         this.heroMapX += moveSpeed;
      } else if (this.heroMapX <= this.mapPixelWidth && this.heroMapX >= this.scrollLimitX) {
         // Stops two steps short of mapPixelWidth. With mapPixelWidth 320 and moveSpeed 4, a move needs heroMapX
         // below 312.
         if (this.heroMapX + moveSpeed < this.mapPixelWidth - moveSpeed) {
            this.hero.move(moveSpeed, 0);
            this.heroMapX += moveSpeed;
         }
      } else if (this.heroMapX >= GameConfig.halfScreenWidth && this.heroMapX < this.scrollLimitX) {
         if (currentMapId != 33 && currentMapId != 34 && currentMapId != 35) {
            this.mapView.scroll(moveSpeed, 0);
         } else {
            this.cameraX += moveSpeed;
            this.bufferGraphics.drawImage(this.backgroundImage, -this.cameraX, -this.cameraY, 20);
         }

         this.heroMapX += moveSpeed;
         this.hero.move(moveSpeed, 0);
         this.hero.shiftScreen(moveSpeed, 0);
      }

   }

   private void stepUp() {
      // 160 plays the role of GameConfig.halfScreenWidth vertically. The head (y-16) is kept at 0 or more.
      if (this.heroMapY >= 0 && this.heroMapY <= 160) {
         if (this.heroMapY - 16 - moveSpeed >= 0) {
            this.hero.move(0, -moveSpeed);
            this.heroMapY -= moveSpeed;
         }
      } else if (this.heroMapY <= this.mapPixelHeight && this.heroMapY > this.scrollLimitY) {
         this.hero.move(0, -moveSpeed);
         this.heroMapY -= moveSpeed;
      } else if (this.heroMapY > 160 && this.heroMapY <= this.scrollLimitY) {
         if (currentMapId != 33 && currentMapId != 34 && currentMapId != 35) {
            this.mapView.scroll(0, -moveSpeed);
         } else {
            this.cameraY -= moveSpeed;
            this.bufferGraphics.drawImage(this.backgroundImage, -this.cameraX, -this.cameraY, 20);
         }

         this.heroMapY -= moveSpeed;
         this.hero.move(0, -moveSpeed);
         this.hero.shiftScreen(0, -moveSpeed);
      }

   }

   private void stepDown() {
      if (this.heroMapY >= 0 && this.heroMapY < 160) {
         this.hero.move(0, moveSpeed);
         this.heroMapY += moveSpeed;
      } else if (this.heroMapY <= this.mapPixelHeight && this.heroMapY >= this.scrollLimitY) {
         // The sprite keeps moving until heroMapY reaches mapPixelHeight.
         if (this.heroMapY < this.mapPixelHeight) {
            this.hero.move(0, moveSpeed);
            this.heroMapY += moveSpeed;
         }
      } else if (this.heroMapY >= 160 && this.heroMapY < this.scrollLimitY) {
         if (currentMapId != 33 && currentMapId != 34 && currentMapId != 35) {
            this.mapView.scroll(0, moveSpeed);
         } else {
            this.cameraY += moveSpeed;
            this.bufferGraphics.drawImage(this.backgroundImage, -this.cameraX, -this.cameraY, 20);
         }

         this.heroMapY += moveSpeed;
         this.hero.move(0, moveSpeed);
         this.hero.shiftScreen(0, moveSpeed);
      }

   }

   // ===== Walkability checks =====
   // Returns false only when the tiles the player would enter are blocked; positions not
   // aligned to the tile grid are always treated as passable.
   private boolean canMove(int dir, int x, int y) {
      // The sprite is 16 pixels wide and centred on x, with its feet at y, so it covers x-8..x+8
      // and y-16..y. A cell in solidTiles with a value of 0 or less is passable. Tiles are
      // tested only when an edge sits exactly on a tile border, and every other position counts as
      // free.
      if (dir == 3) {
         this.tileOffset = x % 16;
         this.tileColumn = x / 16;
         // For left and right, the side edge is on a border when x % 16 == 8. For example, x=40
         // tests column 1 going left and column 3 going right.
         if (this.tileOffset == 8) {
            --this.tileColumn;
            // When y % 16 == 0 the sprite fills one row, and both indices name that row (y=64
            // gives row 3 twice). Otherwise it straddles tileRow and the row above it (y=68 gives
            // rows 4 and 3).
            this.tileOffset = y % 16;
            this.tileRow = y / 16;
            if (this.tileOffset == 0) {
               this.rowAbove = this.tileRow - 1;
               --this.tileRow;
            } else if (this.tileOffset > 0) {
               this.rowAbove = this.tileRow - 1;
            }

            this.clampTileIndices();
            if (this.solidTiles[this.tileRow][this.tileColumn] <= 0 && this.solidTiles[this.rowAbove][this.tileColumn] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 4) {
         this.tileOffset = x % 16;
         this.tileColumn = x / 16;
         if (this.tileOffset == 8) {
            ++this.tileColumn;
            this.tileOffset = y % 16;
            this.tileRow = y / 16;
            if (this.tileOffset == 0) {
               this.rowAbove = this.tileRow - 1;
               --this.tileRow;
            } else if (this.tileOffset > 0) {
               this.rowAbove = this.tileRow - 1;
            }

            this.clampTileIndices();
            if (this.solidTiles[this.tileRow][this.tileColumn] <= 0 && this.solidTiles[this.rowAbove][this.tileColumn] <= 0) {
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
         this.tileOffset = x % 16;
         this.tileColumn = x / 16;
         if (this.tileOffset < 8) {
            this.sideColumn = this.tileColumn - 1;
         } else if (this.tileOffset == 8) {
            this.sideColumn = this.tileColumn;
         } else {
            this.sideColumn = this.tileColumn + 1;
         }

         this.tileOffset = (y - 16) % 16;
         this.tileRow = (y - 16) / 16;
         // The row above is tested only when the head is on a row border. For example, y=64 puts
         // the head at 48 and tests row 2.
         if (this.tileOffset == 0) {
            --this.tileRow;
            this.clampTileIndices();
            if (this.solidTiles[this.tileRow][this.tileColumn] <= 0 && this.solidTiles[this.tileRow][this.sideColumn] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 2) {
         this.tileOffset = x % 16;
         this.tileColumn = x / 16;
         if (this.tileOffset < 8) {
            this.sideColumn = this.tileColumn - 1;
         } else if (this.tileOffset == 8) {
            this.sideColumn = this.tileColumn;
         } else {
            this.sideColumn = this.tileColumn + 1;
         }

         this.tileOffset = y % 16;
         this.tileRow = y / 16;
         // The row below is tested only when the feet are on a row border. For example, y=64 tests
         // row 4.
         if (this.tileOffset == 0) {
            this.clampTileIndices();
            if (this.solidTiles[this.tileRow][this.tileColumn] <= 0 && this.solidTiles[this.tileRow][this.sideColumn] <= 0) {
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
    * Keeps the indices inside the map before canMove reads solidTiles. The bounds come from
    * tileMap, so both arrays need the same dimensions. If either index of a pair is out of range,
    * both are set to the same edge index.
    */
   private void clampTileIndices() {
      if (this.tileColumn < 0 || this.sideColumn < 0) {
         this.tileColumn = 0;
         this.sideColumn = 0;
      }

      if (this.tileColumn > this.tileMap[0].length - 1 || this.sideColumn > this.tileMap[0].length - 1) {
         this.tileColumn = this.tileMap[0].length - 1;
         this.sideColumn = this.tileMap[0].length - 1;
      }

      if (this.tileRow < 0 || this.rowAbove < 0) {
         this.tileRow = 0;
         this.rowAbove = 0;
      }

      if (this.tileRow > this.tileMap.length - 1 || this.rowAbove > this.tileMap.length - 1) {
         this.tileRow = this.tileMap.length - 1;
         this.rowAbove = this.tileMap.length - 1;
      }

   }
	/**
	 * This runs once per frame as a state machine on battleState. The states are: 0 waiting, 1
	 * command menu, 2 enemy target, 3 skill menu, 11 skill target, 4 item menu, 12 item use, 5
	 * rage skill, 6 escape, 8 attack setup, 10 skill setup, 9 playing the action, and 7 choosing
	 * the next turn or showing the result. The cursor and portrait are painted last so they sit on
	 * top.
	 */
	private void updateBattle() {
		bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
		drawMarkers(bufferGraphics);
		// Fills with whatever colour is currently set. The flag is raised by the rage skill and
		// cleared when the action completes.
		if (rageFlash) {
			bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
			bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
		}
		drawUnitsByDepth();
		slot1EffectSprite.draw(bufferGraphics);
		slot1EffectSprite.nextFrame();
		slot2EffectSprite.draw(bufferGraphics);
		slot2EffectSprite.nextFrame();
		slot3EffectSprite.draw(bufferGraphics);
		slot3EffectSprite.nextFrame();
		if (battleState == 0) {
			if (isKeyPressed(16384)) {
				battleState = 1;
				commandCursor.setVisible(true);
				commandCursor.setPosition(GameConfig.screenWidth - 124, 269);
			}
			drawBottomBar(bufferGraphics);
		} else if (battleState == 1) {
			//选择战斗指令
			if (messageBox == null) {
				if (isKeyPressed(16384)) {
					if (battleCommand == 1) {
						battleState = 2;
						markSelectedEnemy();
					} else if (battleCommand == 2) {
						battleState = 3;
						pointerSprite.setAction(15);
						pointerSprite.setPosition(39, 52);
					} else if (battleCommand == 3) {
						battleState = 4;
						pointerSprite.setAction(9);
						pointerSprite.setPosition(49, 37);
					} else if (battleCommand == 4) {
						// A rage skill needs at least 10 rage.
						if (activeCharacter.getRage() < 10) {
							messageBox = new MessageBox(false, "\u6012\u6c14\u503c\u4e0d\u8db3!");
						} else {
							battleState = 5;
							hideMarkers();
						}
					} else if (battleCommand == 5) {
						battleState = 6;
					}
				} else if (!isKeyPressed(4) && !isKeyPressed(1)) {
					if (!isKeyPressed(8) && !isKeyPressed(2)) {
						if (isKeyPressed(8192)) {
							battleState = 0;
							battleCommand = 1;
							commandCursor.setVisible(false);
						}
					} else {
						// The command bar has battleCommandCount entries spaced 26 px apart. The 130 px
						// wrap equals 5 × 26, so changing battleCommandCount or the spacing requires
						// changing 130 to match.
						battleCommand++;
						commandCursor.move(26, 0);
						if (battleCommand > battleCommandCount) {
							commandCursor.move(-130, 0);
							battleCommand = 1;
						}
					}
				} else {
					battleCommand--;
					commandCursor.move(-26, 0);
					if (battleCommand <= 0) {
						commandCursor.move(130, 0);
						battleCommand = battleCommandCount;
					}
				}
			} else {
				drawTextBox(bufferGraphics, windowImage, messageBox.message);
				if (isKeyPressed(16384)) {
					messageBox = null;
				}
			}
			drawTopHud(bufferGraphics);
			drawHud(bufferGraphics);
		} else if (battleState == 2) {
			//选择攻击的怪物
			if (isKeyPressed(16384)) {
				battleState = 8;
				selectedUnit = (Unit) enemyUnits.elementAt(targetCursor);
				hideMarkers();
			} else if (isKeyPressed(8192)) {
				battleState = 1;
				battleCommand = 1;
				targetCursor = 0;
				markActiveMember();
			} else if (!isKeyPressed(8) && !isKeyPressed(2)) {
				if (isKeyPressed(4) || isKeyPressed(1)) {
					targetCursor--;
					if (targetCursor < 0) {
						targetCursor = enemyUnits.size() - 1;
					}
					markSelectedEnemy();
				}
			} else {
				targetCursor++;
				if (targetCursor > enemyUnits.size() - 1) {
					targetCursor = 0;
				}
				markSelectedEnemy();
			}
		} else if (battleState == 3) {
			//技能菜单
			drawBackdrop(bufferGraphics, windowImage, 24, 12);
			drawMemberList(bufferGraphics, windowImage, 40, 12);
			drawHud(bufferGraphics);
			if (messageBox == null) {
				if (isKeyPressed(16384)) {
					if (focusUnit.getSkills().size() != 0) {
						Option skill = (Option) focusUnit.getSkills().elementAt(battleListCursor);
						targetType = skill.getTargetType();
						effectType = skill.getEffectType();
						if (focusUnit.mp >= skill.getMpCost()) {
							if (effectType == 1) {
								if (targetType != 1 && targetType != 2) {
									if (targetType == 3) {
										battleState = 10;
										hideMarkers();
									}
								} else {
									battleState = 11;
									markTargets();
								}
								pointerSprite.setVisible(false);
								// MP is spent when the skill is chosen, before the target is
								// confirmed in state 11.
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (effectType == 2) {
								if (targetType == 1) {
									battleState = 11;
									Character partyHero = (Character) partyUnits.elementAt(0);
									targetCursor = 0;
									markMember(partyHero);
								} else if (targetType == 3) {
									battleState = 10;
									hideMarkers();
								}
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (effectType == 3) {
								battleState = 10;
								hideMarkers();
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (effectType == 4) {
								battleState = 10;
								hideMarkers();
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (effectType == 5) {
								battleState = 10;
								hideMarkers();
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							} else if (effectType == 6) {
								if (fallenParty != null && fallenParty.size() != 0) {
									battleState = 11;
									Character partyHero = (Character) fallenParty.elementAt(0);
									targetCursor = 0;
									pointerSprite.setVisible(false);
									markMember(partyHero);
									focusUnit.mp = focusUnit.mp - skill.getMpCost();
								} else {
									pointerSprite.setVisible(false);
									messageBox = new MessageBox(false, "\u961f\u4f0d\u4e2d\u65e0\u4eba\u6218\u4ea1!");
								}
							} else if (effectType == 7) {
								battleState = 11;
								targetCursor = partyUnits.indexOf(activeCharacter);
								markMember(activeCharacter);
								pointerSprite.setVisible(false);
								focusUnit.mp = focusUnit.mp - skill.getMpCost();
							}
						} else {
							pointerSprite.setVisible(false);
							messageBox = new MessageBox(false, "MP\u4e0d\u8db3!");
						}
					}
				} else if (isKeyPressed(8192)) {
					TextRenderer.scrollOffset = 0;
					battleState = 1;
					battleCommand = 2;
					battleListCursor = 0;
					pointerSprite.setVisible(false);
				}
				int skillCount;
				// The skill list wraps at both ends, with rows 28 px apart. For example, with 4
				// skills, moving up from the top jumps the cursor 112 px down to row 3. An empty
				// skill list ignores the key.
				if (isKeyPressed(1) && (skillCount = focusUnit.getSkills().size()) != 0) {
					TextRenderer.scrollOffset = 0;
					battleListCursor--;
					pointerSprite.move(0, -28);
					if (battleListCursor < 0) {
						battleListCursor = skillCount - 1;
						pointerSprite.move(0, skillCount * 28);
					}
				}
				int skillTotal;
				if (isKeyPressed(2) && (skillTotal = focusUnit.getSkills().size()) != 0) {
					TextRenderer.scrollOffset = 0;
					battleListCursor++;
					pointerSprite.move(0, 28);
					if (battleListCursor > skillTotal - 1) {
						battleListCursor = 0;
						pointerSprite.move(0, -skillTotal * 28);
					}
				}
			} else {
				drawTextBox(bufferGraphics, windowImage, messageBox.message);
				if (isKeyPressed(16384)) {
					messageBox = null;
					pointerSprite.setVisible(true);
				}
			}
		} else if (battleState == 11) {
			//技能选择目标
			if (effectType == 1) {
				if (isKeyPressed(16384)) {
					battleState = 10;
					selectedUnit = (Unit) enemyUnits.elementAt(targetCursor);
					hideMarkers();
				} else if (isKeyPressed(8192)) {
					battleState = 3;
					battleCommand = 1;
					targetCursor = 0;
					pointerSprite.setVisible(true);
					markActiveMember();
				} else if (!isKeyPressed(8) && !isKeyPressed(2)) {
					if (isKeyPressed(4) || isKeyPressed(1)) {
						targetCursor--;
						if (targetCursor < 0) {
							targetCursor = enemyUnits.size() - 1;
						}
						markTargets();
					}
				} else {
					targetCursor++;
					if (targetCursor > enemyUnits.size() - 1) {
						targetCursor = 0;
					}
					markTargets();
				}
			} else if (effectType != 2 && effectType != 7) {
				if (effectType == 6) {
					if (isKeyPressed(16384)) {
						battleState = 10;
						pointerSprite.setVisible(false);
						hideMarkers();
					} else if (isKeyPressed(8192)) {
						battleState = 3;
						targetCursor = 0;
						pointerSprite.setVisible(true);
						hideMarkers();
					}
					if (isKeyPressed(1) && fallenParty != null) {
						targetCursor--;
						if (targetCursor < 0) {
							targetCursor = fallenParty.size() - 1;
						}
						markMember((Character) fallenParty.elementAt(targetCursor));
					}
					if (isKeyPressed(2) && fallenParty != null) {
						targetCursor++;
						if (targetCursor > fallenParty.size() - 1) {
							targetCursor = 0;
						}
						markMember((Character) fallenParty.elementAt(targetCursor));
					}
				}
			} else {
				if (isKeyPressed(16384)) {
					battleState = 10;
					pointerSprite.setVisible(false);
					hideMarkers();
				} else if (isKeyPressed(8192)) {
					battleState = 3;
					targetCursor = 0;
					pointerSprite.setVisible(true);
					hideMarkers();
				}
				if (isKeyPressed(1)) {
					targetCursor--;
					if (targetCursor < 0) {
						targetCursor = partyUnits.size() - 1;
					}
					markMember((Character) partyUnits.elementAt(targetCursor));
				}
				if (isKeyPressed(2)) {
					targetCursor++;
					if (targetCursor > partyUnits.size() - 1) {
						targetCursor = 0;
					}
					markMember((Character) partyUnits.elementAt(targetCursor));
				}
			}
		} else if (battleState == 4) {
			//道具菜单
			if (isKeyPressed(16384)) {
				if (usableItems.size() != 0) {
					battleState = 12;
					markMember(activeCharacter);
					targetCursor = activeCharacter.getSlot();
					pointerSprite.setVisible(false);
				}
			} else if (isKeyPressed(8192)) {
				battleState = 1;
				battleCommand = 3;
				pointerSprite.setVisible(false);
				battleListCursor = 0;
			}
			if (isKeyPressed(1)) {
				TextRenderer.scrollOffset = 0;
				// The item list shows 5 rows, 24 px apart. With 5 or fewer items, the cursor moves
				// and is clamped at both ends without wrapping. With more items, the cursor stays
				// on the middle row while the list scrolls. For example, with 8 items the cursor
				// sits on row 2 for indices 2 to 5, and moves only for indices 0 to 2 and 6 to 7.
				if (usableItems.size() <= 5) {
					battleListCursor--;
					pointerSprite.move(0, -24);
					if (battleListCursor < 0) {
						battleListCursor = 0;
						pointerSprite.move(0, 24);
					}
				} else if (battleListCursor <= 2) {
					battleListCursor--;
					pointerSprite.move(0, -24);
					if (battleListCursor < 0) {
						battleListCursor = 0;
						pointerSprite.move(0, 24);
					}
				} else if (battleListCursor > 2 && battleListCursor < usableItems.size() - 2) {
					battleListCursor--;
				} else if (battleListCursor >= usableItems.size() - 2) {
					battleListCursor--;
					pointerSprite.move(0, -24);
				}
			}
			// This mirrors the upward branch. The cursor moves while the index is below 2 or
			// within the last three positions, and is clamped at the final item, so the cursor
			// never goes past row 4.
			if (isKeyPressed(2)) {
				TextRenderer.scrollOffset = 0;
				if (usableItems.size() <= 5) {
					battleListCursor++;
					pointerSprite.move(0, 24);
					if (battleListCursor > usableItems.size() - 1) {
						battleListCursor = usableItems.size() - 1;
						pointerSprite.move(0, -24);
					}
				} else if (battleListCursor < 2) {
					battleListCursor++;
					pointerSprite.move(0, 24);
				} else if (battleListCursor >= 2 && battleListCursor < usableItems.size() - 3) {
					battleListCursor++;
				} else if (battleListCursor >= usableItems.size() - 3) {
					battleListCursor++;
					pointerSprite.move(0, 24);
					if (battleListCursor > usableItems.size() - 1) {
						battleListCursor = usableItems.size() - 1;
						pointerSprite.move(0, -24);
					}
				}
			}
			drawBackdrop(bufferGraphics, windowImage, 24, 12);
			drawItemList(bufferGraphics, windowImage, 50, 8);
			drawHud(bufferGraphics);
		} else if (battleState == 5) {
			//怒气技能
			activeCharacter.setRage((byte) 0);
			rageFlash = true;
			returnAction = activeCharacter.getAction();
			returnX = activeCharacter.getX();
			returnY = activeCharacter.getY();
			Option skill = activeCharacter.getRageSkill();
			activeCharacter.playAction(skill.getCasterAnimation(), false);
			targetsReversed = 0;
			effectType = skill.getEffectType();
			// Rage damage scales with attack, truncated by integer division. For example, attack
			// 40 and power 150 gives 60. Rage is emptied before the action plays, and every enemy
			// slot is marked as hit.
			actionPower = activeCharacter.getAttack() * skill.getPower() / 100;
			int enemyCount = enemyUnits.size();
			for (int n = 0; n < enemyCount; n++) {
				int slot = ((Unit) enemyUnits.elementAt(n)).getSlot();
				activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
				activeSprite.move(-skill.getEffectOffset(), 0);
				activeSprite.playAction(skill.getEffectAnimation(), false);
				activeSprite.setAnimating(false);
				activeSprite.setVisible(false);
				if (slot == 0) {
					slot1Hit = true;
				} else if (slot == 1) {
					slot2Hit = true;
				} else if (slot == 2) {
					slot3Hit = true;
				}
			}
			hitFrame = skill.getHitFrame();
			int approach;
			if ((approach = skill.getApproachDistance()) != 0) {
				activeCharacter.setPosition(selectedUnit.getX() + approach, selectedUnit.getY() + 1);
			}
			battleState = 9;
		} else if (battleState == 6) {
			//逃跑
			if (escapeAllowed) {
				if (escapeTurnPending) {
					int partyCount = partyUnits.size();
					for (int n = 0; n < partyCount; n++) {
						Character partyHero = (Character) partyUnits.elementAt(n);
						if (partyHero.getSlot() == 2) {
							partyHero.setAction(2);
						} else {
							partyHero.setAction(6);
						}
					}
					escapeTurnPending = false;
				} else {
					commandFrame++;
					// The outcome is rolled on exactly frame 11; frames 12 to 19 show the result
					// and frame 20 resolves it. The chance depends on the highest enemy level
					// compared with activeCharacter's level: 50 when equal, 20 when an enemy is higher,
					// and 80 when all are lower. The escape succeeds when the roll is not above
					// the chance.
					if (commandFrame > 10 && commandFrame < 12) {
						int maxLevel = 0;
						for (int n = 0; n < enemyUnits.size(); n++) {
							Unit enemy;
							if ((enemy = (Unit) enemyUnits.elementAt(n)).getLevel() > maxLevel) {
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
							int partyCount = partyUnits.size();
							for (int n = 0; n < partyCount; n++) {
								((Character) partyUnits.elementAt(n)).setAction(((Character) partyUnits.elementAt(n)).getIdleState());
							}
							escapeSucceeded = false;
						} else {
							escapeSucceeded = true;
						}
					} else if (12 <= commandFrame && commandFrame < 20) {
						drawSmallIconRow(bufferGraphics, escapeSucceeded);
					} else if (20 <= commandFrame && commandFrame < 21) {
						if (escapeSucceeded) {
							commandFrame = 0;
							// The fled battle's experience is not carried into the next one.
							battleExp = 0;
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
							escapeTurnPending = true;
							returningFromBattle = true;
							loadTarget = 4;
							setState((byte) 2);
							battleState = 7;
							turnIndex = -1;
						} else {
							// A failed escape goes to state 7, which passes the turn to the next
							// unit.
							commandFrame = 0;
							escapeTurnPending = true;
							battleState = 7;
						}
					}
				}
			} else {
				drawTextBox(bufferGraphics, windowImage, "\u6b64\u6218\u6597\u4e0d\u5141\u8bb8\u9003\u8dd1!");
				if (isKeyPressed(16384)) {
					battleState = 1;
					battleCommand = 5;
					pointerSprite.setVisible(false);
				}
				drawTopHud(bufferGraphics);
				drawHud(bufferGraphics);
				commandCursor.draw(bufferGraphics);
				commandCursor.nextFrame();
			}
		} else if (battleState == 12) {
			//使用道具
			if (showLogo) {
				if (isKeyPressed(16384)) {
					showLogo = false;
					pointerSprite.setVisible(false);
					if (targetCursor == 0) {
						// From here on, activeCharacter holds the item's target, not the hero who
						// opened the menu.
						activeCharacter = hero;
					} else if (targetCursor == 1) {
						activeCharacter = ally1;
					} else if (targetCursor == 2) {
						activeCharacter = ally2;
					}
					hideMarkers();
				} else if (isKeyPressed(8192)) {
					battleState = 4;
					targetCursor = 0;
					pointerSprite.setVisible(true);
					hideMarkers();
				}
				if (isKeyPressed(1)) {
					if (targetCursor == 0) {
						if (!ally2Absent) {
							targetCursor = 2;
						} else if (!ally1Absent) {
							targetCursor = 1;
						}
					} else if (targetCursor == 1) {
						targetCursor = 0;
					} else if (targetCursor == 2) {
						if (ally1Absent) {
							targetCursor = 0;
						} else {
							targetCursor = 1;
						}
					}
					if (targetCursor == 0) {
						markMember(hero);
					} else if (targetCursor == 1) {
						markMember(ally1);
					} else if (targetCursor == 2) {
						markMember(ally2);
					}
				}
				if (isKeyPressed(2)) {
					if (targetCursor == 0) {
						if (!ally1Absent) {
							targetCursor = 1;
						} else if (!ally2Absent) {
							targetCursor = 2;
						}
					} else if (targetCursor == 1) {
						if (ally2Absent) {
							targetCursor = 0;
						} else {
							targetCursor = 2;
						}
					} else if (targetCursor == 2) {
						targetCursor = 0;
					}
					if (targetCursor == 0) {
						markMember(hero);
					} else if (targetCursor == 1) {
						markMember(ally1);
					} else if (targetCursor == 2) {
						markMember(ally2);
					}
				}
			} else {
				commandFrame++;
				Item item;
				int hpGain;
				// The gain is capped at the missing amount. For example, with max HP 100, HP 70
				// and a restore of 50, the gain is 30. The same rule applies to MP.
				if ((hpGain = (item = (Item) usableItems.elementAt(battleListCursor)).getHpRestore()) > activeCharacter.getMaxHp() - activeCharacter.hp) {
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
				if (commandFrame > 4) {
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
						usableItems.removeElement(item);
					}
					showLogo = true;
					battleState = 7;
					targetCursor = 0;
					commandFrame = 0;
					// slot1Timer doubles as the rise timer for the item animation, so it must be
					// zeroed before the next effect uses it.
					slot1Timer = 0;
				} else {
					slot1Timer++;
					if (item.getReviveType() == 0 && activeCharacter.getHp() > 0) {
						if (hpGain > 0 && mpGain == 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY(), slot1Timer);
						} else if (mpGain > 0 && hpGain == 0) {
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), slot1Timer);
						} else if (mpGain > 0 && hpGain > 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY() - 13, slot1Timer);
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), slot1Timer);
						} else {
							drawPopup(bufferGraphics, popupImage, activeCharacter.getX(), activeCharacter.getY(), slot1Timer, 2);
						}
					} else if (item.getReviveType() == 1 && activeCharacter.getHp() == 0) {
						if (hpGain > 0 && mpGain == 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY(), slot1Timer);
						} else if (mpGain > 0 && hpGain == 0) {
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), slot1Timer);
						} else if (mpGain > 0 && hpGain > 0) {
							drawNumber(bufferGraphics, hpGain, activeCharacter.getX(), activeCharacter.getY() - 13, slot1Timer);
							drawNumberRaised(bufferGraphics, mpGain, activeCharacter.getX(), activeCharacter.getY(), slot1Timer);
						} else {
							drawPopup(bufferGraphics, popupImage, activeCharacter.getX(), activeCharacter.getY(), slot1Timer, 2);
						}
					} else {
						drawPopup(bufferGraphics, popupImage, activeCharacter.getX(), activeCharacter.getY(), slot1Timer, 2);
					}
				}
			}
		} else if (battleState == 8) {
			//普通攻击
			returnAction = activeCharacter.getAction();
			returnX = activeCharacter.getX();
			returnY = activeCharacter.getY();
			Option skill = activeCharacter.getAttackSkill();
			activeCharacter.playAction(skill.getCasterAnimation(), false);
			targetsReversed = 0;
			effectType = skill.getEffectType();
			// A hero's normal attack scales with attack and then adds the flat attackBonus.
			// Monster attacks below use the skill power directly, plus the bonus.
			actionPower = activeCharacter.getAttack() * skill.getPower() / 100 + activeCharacter.attackBonus;
			int slot = selectedUnit.getSlot();
			activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
			activeSprite.move(-skill.getEffectOffset(), 0);
			activeSprite.playAction(skill.getEffectAnimation(), false);
			activeSprite.setAnimating(false);
			activeSprite.setVisible(false);
			if (slot == 0) {
				slot1Hit = true;
			} else if (slot == 1) {
				slot2Hit = true;
			} else if (slot == 2) {
				slot3Hit = true;
			}
			hitFrame = skill.getHitFrame();
			// Heroes step to target X plus the approach distance, while monsters subtract it, so
			// each side strikes from its own side. The saved position and state are restored in
			// state 9 once the animation ends.
			activeCharacter.setPosition(selectedUnit.getX() + skill.getApproachDistance(), selectedUnit.getY() + 1);
			battleState = 9;
			targetCursor = 0;
		} else if (battleState == 10) {
			//释放技能
			returnAction = activeCharacter.getAction();
			returnX = activeCharacter.getX();
			returnY = activeCharacter.getY();
			Option skill = (Option) activeCharacter.getSkills().elementAt(battleListCursor);
			activeCharacter.playAction(skill.getCasterAnimation(), false);
			targetsReversed = 0;
			effectType = skill.getEffectType();
			if (effectType == 1) {
				actionPower = activeCharacter.getAttack() * skill.getPower() / 100;
				if (targetType == 1) {
					int slot = selectedUnit.getSlot();
					activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						slot1Hit = true;
					} else if (slot == 1) {
						slot2Hit = true;
					} else if (slot == 2) {
						slot3Hit = true;
					}
				} else if (targetType == 2) {
					int enemyCount;
					if ((enemyCount = enemyUnits.size()) == 1) {
						int slot = ((Unit) enemyUnits.elementAt(0)).getSlot();
						activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							slot1Hit = true;
						} else if (slot == 1) {
							slot2Hit = true;
						} else if (slot == 2) {
							slot3Hit = true;
						}
					} else if (enemyCount == 2) {
						for (int n = 0; n < enemyCount; n++) {
							int slot = ((Unit) enemyUnits.elementAt(n)).getSlot();
							activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								slot1Hit = true;
							} else if (slot == 1) {
								slot2Hit = true;
							} else if (slot == 2) {
								slot3Hit = true;
							}
						}
					} else if (enemyCount == 3) {
						//三个怪物时打相邻的两个
						if (targetCursor == 0) {
							activeSprite = (Sprite) slotEffectSprites.elementAt(0);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							activeSprite = (Sprite) slotEffectSprites.elementAt(1);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							slot1Hit = true;
							slot2Hit = true;
						} else if (targetCursor == 1) {
							activeSprite = (Sprite) slotEffectSprites.elementAt(1);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							activeSprite = (Sprite) slotEffectSprites.elementAt(2);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							slot2Hit = true;
							slot3Hit = true;
						} else if (targetCursor == 2) {
							activeSprite = (Sprite) slotEffectSprites.elementAt(0);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							activeSprite = (Sprite) slotEffectSprites.elementAt(2);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							slot1Hit = true;
							slot3Hit = true;
						}
					}
				} else if (targetType == 3) {
					int enemyCount = enemyUnits.size();
					for (int n = 0; n < enemyCount; n++) {
						int slot = ((Unit) enemyUnits.elementAt(n)).getSlot();
						activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							slot1Hit = true;
						} else if (slot == 1) {
							slot2Hit = true;
						} else if (slot == 2) {
							slot3Hit = true;
						}
					}
				}
			} else if (effectType == 2) {
				actionPower = skill.getPower();
				if (targetType == 1) {
					int slot = ((Unit) partyUnits.elementAt(targetCursor)).getSlot();
					activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						slot1Hit = true;
					} else if (slot == 1) {
						slot2Hit = true;
					} else if (slot == 2) {
						slot3Hit = true;
					}
				} else if (targetType == 3) {
					int partyCount = partyUnits.size();
					for (int n = 0; n < partyCount; n++) {
						int slot = ((Character) partyUnits.elementAt(n)).getSlot();
						activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							slot1Hit = true;
						} else if (slot == 1) {
							slot2Hit = true;
						} else if (slot == 2) {
							slot3Hit = true;
						}
					}
				}
			} else if (effectType == 3) {
				actionPower = skill.getPower();
				int enemyCount = enemyUnits.size();
				for (int n = 0; n < enemyCount; n++) {
					int slot = ((Unit) enemyUnits.elementAt(n)).getSlot();
					activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						slot1Hit = true;
					} else if (slot == 1) {
						slot2Hit = true;
					} else if (slot == 2) {
						slot3Hit = true;
					}
				}
			} else if (effectType == 5) {
				int partyCount = partyUnits.size();
				for (int n = 0; n < partyCount; n++) {
					int slot = ((Character) partyUnits.elementAt(n)).getSlot();
					activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					if (slot == 0) {
						slot1Hit = true;
					} else if (slot == 1) {
						slot2Hit = true;
					} else if (slot == 2) {
						slot3Hit = true;
					}
				}
			} else if (effectType == 6) {
				actionPower = skill.getPower();
				int slot = ((Unit) fallenParty.elementAt(targetCursor)).getSlot();
				activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
				activeSprite.move(-skill.getEffectOffset(), 0);
				activeSprite.playAction(skill.getEffectAnimation(), false);
				activeSprite.setAnimating(false);
				activeSprite.setVisible(false);
				if (slot == 0) {
					slot1Hit = true;
				} else if (slot == 1) {
					slot2Hit = true;
				} else if (slot == 2) {
					slot3Hit = true;
				}
			} else if (effectType == 7) {
				actionPower = skill.getPower();
				int slot = ((Unit) partyUnits.elementAt(targetCursor)).getSlot();
				activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
				activeSprite.move(-skill.getEffectOffset(), 0);
				activeSprite.playAction(skill.getEffectAnimation(), false);
				activeSprite.setAnimating(false);
				activeSprite.setVisible(false);
				if (slot == 0) {
					slot1Hit = true;
				} else if (slot == 1) {
					slot2Hit = true;
				} else if (slot == 2) {
					slot3Hit = true;
				}
			}
			hitFrame = skill.getHitFrame();
			int approach;
			if ((approach = skill.getApproachDistance()) != 0) {
				activeCharacter.setPosition(selectedUnit.getX() + approach, selectedUnit.getY() + 1);
			}
			battleState = 9;
			targetCursor = 0;
		} else if (battleState == 9) {
			//播放攻击效果
			if (targetsReversed == 0) {
				if (slot1Hit) {
					// The slot1SpritePhase, slot2SpritePhase and slot3SpritePhase flags choose between the sprite stage and the timed
					// step stage. applyAction and updateUnitState return the step counter, and 0
					// means that slot is done. targetsReversed swaps which side is passed as source
					// and which as target.
					if (slot1SpritePhase) {
						slot1State = applyAction(slot1EffectSprite, hero, firstEnemy, slot1State, 1);
					} else {
						slot1Timer++;
						slot1State = updateUnitState(hero, firstEnemy, slot1State, slot1Timer, 1);
					}
				}
				if (slot2Hit) {
					if (slot2SpritePhase) {
						slot2State = applyAction(slot2EffectSprite, ally1, secondEnemy, slot2State, 2);
					} else {
						slot2Timer++;
						slot2State = updateUnitState(ally1, secondEnemy, slot2State, slot2Timer, 2);
					}
				}
				if (slot3Hit) {
					if (slot3SpritePhase) {
						slot3State = applyAction(slot3EffectSprite, ally2, thirdEnemy, slot3State, 3);
					} else {
						slot3Timer++;
						slot3State = updateUnitState(ally2, thirdEnemy, slot3State, slot3Timer, 3);
					}
				}
			} else {
				if (slot1Hit) {
					if (slot1SpritePhase) {
						slot1State = applyAction(slot1EffectSprite, firstEnemy, hero, slot1State, 1);
					} else {
						slot1Timer++;
						slot1State = updateUnitState(firstEnemy, hero, slot1State, slot1Timer, 1);
					}
				}
				if (slot2Hit) {
					if (slot2SpritePhase) {
						slot2State = applyAction(slot2EffectSprite, secondEnemy, ally1, slot2State, 2);
					} else {
						slot2Timer++;
						slot2State = updateUnitState(secondEnemy, ally1, slot2State, slot2Timer, 2);
					}
				}
				if (slot3Hit) {
					if (slot3SpritePhase) {
						slot3State = applyAction(slot3EffectSprite, thirdEnemy, ally2, slot3State, 3);
					} else {
						slot3Timer++;
						slot3State = updateUnitState(thirdEnemy, ally2, slot3State, slot3Timer, 3);
					}
				}
			}
			//出手动画到达击中帧时开始播放效果
			if (awaitingHitFrame && hitFrame == focusUnit.getFrame()) {
				if (slot1Hit) {
					slot1EffectSprite.setAnimating(true);
					slot1EffectSprite.setVisible(true);
					slot1EffectSprite.frameTimer = 0;
					awaitingHitFrame = false;
				}
				if (slot2Hit) {
					slot2EffectSprite.setAnimating(true);
					slot2EffectSprite.setVisible(true);
					slot2EffectSprite.frameTimer = 0;
					awaitingHitFrame = false;
				}
				if (slot3Hit) {
					slot3EffectSprite.setAnimating(true);
					slot3EffectSprite.setVisible(true);
					slot3EffectSprite.frameTimer = 0;
					awaitingHitFrame = false;
				}
			}
			// This completion check runs before actorDone and effectDone are updated
			// further down. The switch back to state 7 therefore happens on the frame after both
			// conditions become true. All per-action flags, timers and step counters are reset
			// here so the next action starts clean.
			if (slot1State == 0 && slot2State == 0 && slot3State == 0 && actorDone && effectDone) {
				battleState = 7;
				actorDone = false;
				effectDone = false;
				showLogo = true;
				slot1SpritePhase = true;
				slot2SpritePhase = true;
				slot3SpritePhase = true;
				commandFrame = 0;
				slot1Timer = 0;
				slot2Timer = 0;
				slot3Timer = 0;
				slot1PopupFrame = 0;
				slot2PopupFrame = 0;
				slot3PopupFrame = 0;
				awaitingHitFrame = true;
				slot1Hit = false;
				slot2Hit = false;
				slot3Hit = false;
				// Every action shifts these sprites with move() by the skill's effect offset.
				// These coordinates put them back, so they must match the slots' starting
				// positions or effects drift a little further each action.
				slot1EffectSprite.setPosition(184, 160);
				slot2EffectSprite.setPosition(215, 190);
				slot3EffectSprite.setPosition(184, 240);
				rageFlash = false;
			}
			if (focusUnit.finished) {
				focusUnit.setPosition(returnX, returnY);
				focusUnit.setAction(returnAction);
				actorDone = true;
			}
			// effectDone becomes true as soon as any hit slot's effect ends.
			if (!awaitingHitFrame) {
				if (slot1Hit && slot1EffectSprite.finished) {
					slot1EffectSprite.setAnimating(false);
					slot1EffectSprite.setVisible(false);
					effectDone = true;
				}
				if (slot2Hit && slot2EffectSprite.finished) {
					slot2EffectSprite.setAnimating(false);
					slot2EffectSprite.setVisible(false);
					effectDone = true;
				}
				if (slot3Hit && slot3EffectSprite.finished) {
					slot3EffectSprite.setAnimating(false);
					slot3EffectSprite.setVisible(false);
					effectDone = true;
				}
			}
		} else if (battleState == 7) {
			int enemyCount = enemyUnits.size();
			int partyCount = partyUnits.size();
			if (enemyCount == 0) {
				//战斗胜利，结算
				if (isKeyPressed(16384)) {
					if (noLevelUp) {
						resultPage++;
						if (resultPaged && resultSubPage == 1) {
							resultPage--;
						}
						if (resultPage == 2) {
							if (!resultPaged) {
								if (hasDrops) {
									int dropCount = commonDrops.length;
									for (int n = 0; n < dropCount; n++) {
										addItem(Item.copy((Item) itemCatalogue.elementAt(commonDrops[n])));
									}
									int bonusCount = rareDrops.length;
									for (int n = 0; n < bonusCount; n++) {
										addItem(Item.copy((Item) itemCatalogue.elementAt(rareDrops[n])));
									}
								}
								silver += battleGold;
								soulEssence += battleEnemyCount;
								// With the double bonus, the score gains battleEnemyCount twice and
								// battleEnemyCount is doubled for display. For example, 120 adds 240 to
								// the score and 240 is shown.
								if (GameConfig.doubleBonus) {
									soulEssence += battleEnemyCount;
									battleEnemyCount <<= 1;
								}
							} else {
								resultSubPage++;
							}
						}
						if (resultPage == 3) {
							if (resultPaged) {
								resultPaged = false;
								resultSubPage = 1;
								resultLines = null;
							}
							// Experience is split evenly among surviving members with integer
							// division. For example, 90 experience and 2 survivors gives 45 each,
							// and 100 over 3 gives 33. Page 3 is entered once per victory, so the
							// division runs once; the level-up branches below reuse the divided
							// value.
							battleExp /= partyCount;
							for (int n = 0; n < partyCount; n++) {
								Unit member;
								if ((member = (Character) partyUnits.elementAt(n)).getExp() + battleExp >= member.getNextExp()) {
									noLevelUp = false;
								}
							}
							if (noLevelUp) {
								for (int n = 0; n < partyCount; n++) {
									Unit member;
									(member = (Character) partyUnits.elementAt(n)).exp = member.getExp() + battleExp;
								}
								resultPage++;
							} else {
								boolean searching = true;
								// noLevelUp is false only if some member crosses its threshold,
								// so this loop stops at that member. Members passed over get their
								// experience added directly.
								while (searching) {
									Character partyHero;
									if ((partyHero = (Character) partyUnits.elementAt(levelUpIndex)).getExp() + battleExp >= partyHero.getNextExp()) {
										searching = false;
										memberFaceSprite.setVisible(true);
										Character leveled;
										// The portrait state is chosen by the leveled hero's name
										// (0, 1 or 2). Other names leave the previous state in
										// place.
										if ((leveled = gainExp(partyHero, battleExp)).getName().equals("\u90d1\u5b87")) {
											memberFaceSprite.setAction(0);
										} else if (leveled.getName().equals("\u6770\u514b")) {
											memberFaceSprite.setAction(1);
										} else if (leveled.getName().equals("\u60e0\u5b50")) {
											memberFaceSprite.setAction(2);
										}
										shownMember = leveled;
									} else {
										partyHero.exp = partyHero.getExp() + battleExp;
									}
									levelUpIndex++;
								}
							}
						}
					} else if (levelUpIndex < partyUnits.size()) {
						boolean searching = true;
						while (searching) {
							Character partyHero;
							if ((partyHero = (Character) partyUnits.elementAt(levelUpIndex)).getExp() + battleExp >= partyHero.getNextExp()) {
								searching = false;
								memberFaceSprite.setVisible(true);
								Character leveled;
								if ((leveled = gainExp(partyHero, battleExp)).getName().equals("\u90d1\u5b87")) {
									memberFaceSprite.setAction(0);
								} else if (leveled.getName().equals("\u6770\u514b")) {
									memberFaceSprite.setAction(1);
								} else if (leveled.getName().equals("\u60e0\u5b50")) {
									memberFaceSprite.setAction(2);
								}
								shownMember = leveled;
							} else {
								partyHero.exp = partyHero.getExp() + battleExp;
							}
							levelUpIndex++;
							// When the scan reaches the end with no further level-up, the result
							// moves on to page 4 and the portrait is hidden.
							if (searching && levelUpIndex == partyUnits.size()) {
								noLevelUp = true;
								searching = false;
								resultPage++;
								memberFaceSprite.setVisible(false);
								levelUpIndex = 0;
							}
						}
					} else {
						noLevelUp = true;
						resultPage++;
						memberFaceSprite.setVisible(false);
						levelUpIndex = 0;
					}
				}
				if (resultPage == 1) {
					drawIconRow(bufferGraphics, true);
				} else if (resultPage == 2) {
					int lineCount = 0;
					Vector gained = new Vector();
					if (hasDrops) {
						int dropCount = commonDrops.length;
						for (int n = 0; n < dropCount; n++) {
							gained = mergeItem(gained, (Item) itemCatalogue.elementAt(commonDrops[n]));
						}
						int bonusCount = rareDrops.length;
						for (int n = 0; n < bonusCount; n++) {
							gained = mergeItem(gained, (Item) itemCatalogue.elementAt(rareDrops[n]));
						}
						lineCount = gained.size();
					}
					if (battleGold != 0) {
						lineCount++;
					}
					if (battleExp != 0) {
						lineCount++;
					}
					// Layout: item lines occupy 0 to g-1, where g is the merged item count. The
					// money line is at g, and the experience line follows at g+1, or at g when no
					// money was gained.
					String[] lines = new String[lineCount];
					if (hasDrops) {
						for (int n = 0; n < gained.size(); n++) {
							Item item = (Item) gained.elementAt(n);
							StringBuffer buffer;
							(buffer = new StringBuffer("\u83b7\u5f97 ")).append(item.getName());
							buffer.append(" X");
							buffer.append(item.getCount());
							lines[n] = buffer.toString();
						}
					}
					if (battleGold != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(battleGold));
						buffer.append(" ");
						buffer.append("\u91d1\u94b1");
						lines[gained.size()] = buffer.toString();
					}
					if (battleGold != 0 && battleExp != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(battleExp));
						buffer.append(" ");
						buffer.append("\u7ecf\u9a8c");
						lines[gained.size() + 1] = buffer.toString();
					} else if (battleGold == 0 && battleExp != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(battleExp));
						buffer.append(" ");
						buffer.append("\u7ecf\u9a8c");
						lines[gained.size()] = buffer.toString();
					}
					//超过8行分两页显示
					if (lines.length > 8 && !resultPaged) {
						resultPaged = true;
					}
					if (resultPaged) {
						if (resultSubPage == 1) {
							// Paging state lives in resultPaged and resultSubPage. A confirm on
							// page one of a paged result undoes the resultPage increment and bumps
							// resultSubPage, so page 2 is shown twice before page 3. The
							// rewards above are granted only on the first arrival at page 2,
							// because resultPaged is still false then.
							resultLines = new String[lines.length];
							resultLines = lines;
							lines = new String[8];
							for (int n = 0; n < 8; n++) {
								lines[n] = resultLines[n];
							}
						} else {
							lines = new String[resultLines.length - 8];
							for (int n = 8; n < resultLines.length; n++) {
								lines[n - 8] = resultLines[n];
							}
						}
					}
					drawTextLines(bufferGraphics, windowImage, lines);
				} else if (resultPage == 3) {
					drawBackdrop(bufferGraphics, windowImage, 24, 12);
					drawStatusBar(bufferGraphics, windowImage, 40, 12);
				} else if (resultPage == 4) {
					battleExp = 0;
					turnIndex = -1;
					resultPage = 1;
					returningFromBattle = true;
					escapeAllowed = true;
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
					for (int n = 0; n < turnOrder.size(); n++) {
						Unit member;
						if ((member = (Character) turnOrder.elementAt(n)).getAttackBonus() > 0) {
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
					loadTarget = 4;
					setState((byte) 2);
				}
				drawBottomBar(bufferGraphics);
			} else if (partyCount == 0) {
				//全灭
				if (resultPage == 1) {
					if (isKeyPressed(16384)) {
						resultPage++;
					}
					drawIconRow(bufferGraphics, false);
					drawBottomBar(bufferGraphics);
				} else if (resultPage == 2) {
					bufferGraphics.setColor(0, 0, 0);
					bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
					bufferGraphics.setFont(TextRenderer.font);
					bufferGraphics.setColor(255, 255, 255);
					bufferGraphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", GameConfig.screenWidth >> 1, 160, 17);
					// Any key leaves the defeat screen and returns to the main menu, with escape
					// re-enabled.
					if (hasPendingKeys()) {
						escapeAllowed = true;
						// As after a win: the next battle starts on its first page and first turn,
						// with no experience carried over.
						resultPage = 1;
						turnIndex = -1;
						battleExp = 0;
						loadTarget = 3;
						setState((byte) 2);
						beginWipe(6);
						showLogo = true;
						textOffset = GameConfig.screenWidth;
					}
				}
			} else if (partyCount > 0 && enemyCount > 0) {
				//下一个行动者
				turnIndex++;
				if (turnIndex > turnOrder.size() - 1) {
					turnIndex = 0;
				}
				boolean searching = true;
				// Advances round-robin through turnOrder, skipping units at 0 HP. This only
				// terminates because the enclosing check guarantees at least one living unit
				// remains.
				while (searching) {
					focusUnit = (Unit) turnOrder.elementAt(turnIndex);
					if (focusUnit.getHp() == 0) {
						turnIndex++;
						if (turnIndex > turnOrder.size() - 1) {
							turnIndex = 0;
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
					activeCharacter = (Character) turnOrder.elementAt(turnIndex);
					battleState = 0;
					targetCursor = 0;
					battleListCursor = 0;
					battleCommand = 1;
					commandCursor.setPosition(GameConfig.screenWidth - 124, 269);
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
				if ((roll = TextRenderer.random(partyUnits.size() + 1)) == partyUnits.size()) {
					if (ally1Absent && ally2Absent) {
						selectedUnit = hero;
					} else if (!ally1Absent && !ally2Absent) {
						if (hero.hp != 0 && hero.hp <= ally1.hp && hero.hp <= ally2.hp) {
							selectedUnit = hero;
						} else if (ally1.hp != 0 && ally1.hp <= hero.hp && ally1.hp <= ally2.hp) {
							selectedUnit = ally1;
						} else if (ally2.hp != 0 && ally2.hp <= hero.hp && ally2.hp <= ally1.hp) {
							selectedUnit = ally2;
						} else {
							roll = TextRenderer.random(partyUnits.size());
							selectedUnit = (Unit) partyUnits.elementAt(roll);
						}
					} else if (ally1Absent && !ally2Absent) {
						if (hero.hp != 0 && hero.hp <= ally2.hp) {
							selectedUnit = hero;
						} else if (ally2.hp != 0 && ally2.hp <= hero.hp) {
							selectedUnit = ally2;
						} else {
							roll = TextRenderer.random(partyUnits.size());
							selectedUnit = (Unit) partyUnits.elementAt(roll);
						}
					} else if (!ally1Absent && ally2Absent) {
						if (hero.hp != 0 && hero.hp <= ally1.hp) {
							selectedUnit = hero;
						} else if (ally1.hp != 0 && ally1.hp <= hero.hp) {
							selectedUnit = ally1;
						} else {
							roll = TextRenderer.random(partyUnits.size());
							selectedUnit = (Unit) partyUnits.elementAt(roll);
						}
					}
				} else {
					selectedUnit = (Unit) partyUnits.elementAt(roll);
				}
				//30%的几率使用技能
				if (skillCount > 0 && TextRenderer.random(100) < 30) {
					int skillIndex = TextRenderer.random(skillCount);
					returnAction = focusUnit.getAction();
					returnX = focusUnit.getX();
					returnY = focusUnit.getY();
					Option skill = (Option) focusUnit.getSkills().elementAt(skillIndex);
					focusUnit.playAction(skill.getCasterAnimation(), false);
					targetType = skill.getTargetType();
					targetsReversed = 1;
					effectType = skill.getEffectType();
					actionPower = skill.getPower();
					if (effectType == 1) {
						if (targetType == 1) {
							int slot = selectedUnit.getSlot();
							activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								slot1Hit = true;
							} else if (slot == 1) {
								slot2Hit = true;
							} else if (slot == 2) {
								slot3Hit = true;
							}
						} else if (targetType == 2) {
							int memberCount;
							if ((memberCount = partyUnits.size()) == 1) {
								int slot = ((Unit) partyUnits.elementAt(0)).getSlot();
								activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
								activeSprite.move(-skill.getEffectOffset(), 0);
								activeSprite.playAction(skill.getEffectAnimation(), false);
								activeSprite.setAnimating(false);
								activeSprite.setVisible(false);
								if (slot == 0) {
									slot1Hit = true;
								} else if (slot == 1) {
									slot2Hit = true;
								} else if (slot == 2) {
									slot3Hit = true;
								}
							} else if (memberCount == 2) {
								for (int n = 0; n < memberCount; n++) {
									int slot = ((Unit) partyUnits.elementAt(n)).getSlot();
									activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									if (slot == 0) {
										slot1Hit = true;
									} else if (slot == 1) {
										slot2Hit = true;
									} else if (slot == 2) {
										slot3Hit = true;
									}
								}
							} else if (memberCount == 3) {
								// With three heroes, a two-target skill hits an adjacent pair
								// chosen by the earlier roll. Roll 0 hits slots 0 and 1, roll 1
								// hits slots 1 and 2, and anything else hits slots 0 and 2.
								if (roll == 0) {
									activeSprite = (Sprite) slotEffectSprites.elementAt(0);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									activeSprite = (Sprite) slotEffectSprites.elementAt(1);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									slot1Hit = true;
									slot2Hit = true;
								} else if (roll == 1) {
									activeSprite = (Sprite) slotEffectSprites.elementAt(1);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									activeSprite = (Sprite) slotEffectSprites.elementAt(2);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									slot2Hit = true;
									slot3Hit = true;
								} else {
									activeSprite = (Sprite) slotEffectSprites.elementAt(0);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									activeSprite = (Sprite) slotEffectSprites.elementAt(2);
									activeSprite.move(-skill.getEffectOffset(), 0);
									activeSprite.playAction(skill.getEffectAnimation(), false);
									activeSprite.setAnimating(false);
									activeSprite.setVisible(false);
									slot1Hit = true;
									slot3Hit = true;
								}
							}
						} else if (targetType == 3) {
							int memberCount = partyUnits.size();
							for (int n = 0; n < memberCount; n++) {
								int slot = ((Unit) partyUnits.elementAt(n)).getSlot();
								activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
								activeSprite.move(-skill.getEffectOffset(), 0);
								activeSprite.playAction(skill.getEffectAnimation(), false);
								activeSprite.setAnimating(false);
								activeSprite.setVisible(false);
								if (slot == 0) {
									slot1Hit = true;
								} else if (slot == 1) {
									slot2Hit = true;
								} else if (slot == 2) {
									slot3Hit = true;
								}
							}
						}
					} else if (effectType == 2) {
						actionPower = skill.getPower();
						if (targetType == 1) {
							int slot = ((Unit) enemyUnits.elementAt(targetCursor)).getSlot();
							activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								slot1Hit = true;
							} else if (slot == 1) {
								slot2Hit = true;
							} else if (slot == 2) {
								slot3Hit = true;
							}
						} else if (targetType == 3) {
							int count = enemyUnits.size();
							for (int n = 0; n < count; n++) {
								int slot = ((Character) enemyUnits.elementAt(n)).getSlot();
								activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
								activeSprite.move(-skill.getEffectOffset(), 0);
								activeSprite.playAction(skill.getEffectAnimation(), false);
								activeSprite.setAnimating(false);
								activeSprite.setVisible(false);
								if (slot == 0) {
									slot1Hit = true;
								} else if (slot == 1) {
									slot2Hit = true;
								} else if (slot == 2) {
									slot3Hit = true;
								}
							}
						}
					} else if (effectType == 3) {
						actionPower = skill.getPower();
						int memberCount = partyUnits.size();
						for (int n = 0; n < memberCount; n++) {
							int slot = ((Unit) partyUnits.elementAt(n)).getSlot();
							activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								slot1Hit = true;
							} else if (slot == 1) {
								slot2Hit = true;
							} else if (slot == 2) {
								slot3Hit = true;
							}
						}
					} else if (effectType == 4) {
						actionPower = skill.getPower();
						int count = enemyUnits.size();
						for (int n = 0; n < count; n++) {
							int slot = ((Unit) enemyUnits.elementAt(n)).getSlot();
							activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								slot1Hit = true;
							} else if (slot == 1) {
								slot2Hit = true;
							} else if (slot == 2) {
								slot3Hit = true;
							}
						}
					} else if (effectType == 5) {
						int count = enemyUnits.size();
						for (int n = 0; n < count; n++) {
							int slot = ((Character) enemyUnits.elementAt(n)).getSlot();
							activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
							activeSprite.move(-skill.getEffectOffset(), 0);
							activeSprite.playAction(skill.getEffectAnimation(), false);
							activeSprite.setAnimating(false);
							activeSprite.setVisible(false);
							if (slot == 0) {
								slot1Hit = true;
							} else if (slot == 1) {
								slot2Hit = true;
							} else if (slot == 2) {
								slot3Hit = true;
							}
						}
					} else if (effectType != 6 && effectType == 7) {
						actionPower = skill.getPower();
						int slot = ((Unit) partyUnits.elementAt(targetCursor)).getSlot();
						activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
						activeSprite.move(-skill.getEffectOffset(), 0);
						activeSprite.playAction(skill.getEffectAnimation(), false);
						activeSprite.setAnimating(false);
						activeSprite.setVisible(false);
						if (slot == 0) {
							slot1Hit = true;
						} else if (slot == 1) {
							slot2Hit = true;
						} else if (slot == 2) {
							slot3Hit = true;
						}
					}
					hitFrame = skill.getHitFrame();
					int approach;
					if ((approach = skill.getApproachDistance()) != 0) {
						focusUnit.setPosition(selectedUnit.getX() - approach, selectedUnit.getY() + 1);
					}
					battleState = 9;
				} else {
					//普通攻击
					returnAction = focusUnit.getAction();
					returnX = focusUnit.getX();
					returnY = focusUnit.getY();
					Option skill = focusUnit.getAttackSkill();
					focusUnit.playAction(skill.getCasterAnimation(), false);
					int slot = selectedUnit.getSlot();
					activeSprite = (Sprite) slotEffectSprites.elementAt(slot);
					activeSprite.move(-skill.getEffectOffset(), 0);
					activeSprite.playAction(skill.getEffectAnimation(), false);
					activeSprite.setAnimating(false);
					activeSprite.setVisible(false);
					targetsReversed = 1;
					effectType = skill.getEffectType();
					actionPower = skill.getPower() + focusUnit.attackBonus;
					if (slot == 0) {
						slot1Hit = true;
					} else if (slot == 1) {
						slot2Hit = true;
					} else if (slot == 2) {
						slot3Hit = true;
					}
					hitFrame = skill.getHitFrame();
					focusUnit.setPosition(selectedUnit.getX() - skill.getApproachDistance(), selectedUnit.getY() + 1);
					battleState = 9;
				}
			}
		}
		pointerSprite.draw(bufferGraphics);
		pointerSprite.nextFrame();
		// Effects may narrow the clip, so it is reset to the full 320 px-high battle area before
		// the overlays are drawn.
		bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
		if (memberFaceSprite != null && memberFaceSprite.visible) {
			memberFaceSprite.draw(bufferGraphics);
			memberFaceSprite.nextFrame();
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
     * Rows are 16 px frame rows, never fewer than 1. One is added when TextRenderer.font.getHeight()*rows is not a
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
     * Like drawTextBox but one row per given string with no wrapping. Lines step by TextRenderer.font.getHeight() +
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
     * Turns effectType into the next state code. Modes 1 and 3 act on the target. Modes 2 and 4-7
     * act on the source, and only when the sprite reaches it. The slot is disabled only when the
     * action lands. Otherwise state comes back unchanged.
     */
    private short applyAction(Sprite sprite, Unit source, Unit target, short state, int slot) {
        if (effectType == 1 || effectType == 3) {
            if (focusUnit.canReach(target) || sprite.inRange(target)) {
                disableSlot(slot);
                // When the target's dodge beats the roll, state 1 shows only a popup and deals no damage.
                if (target.getDodge() > TextRenderer.random(100)) {
                    target.move(-8, -8);
                    state = 1;
                } else {
                    if (effectType == 1) {
                        target.setAction(target.hitState);
                        target.move(-4, 0);
                        if (focusUnit.getCritical() > TextRenderer.random(100)) {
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
        } else if (effectType == 2) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 3;
            }
        } else if (effectType == 4) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 4;
            }
        } else if (effectType == 5) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 5;
            }
        } else if (effectType == 6) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 6;
            }
        } else if (effectType == 7 && sprite.inRange(source)) {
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
            slot1SpritePhase = false;
        } else if (slot == 2) {
            slot2SpritePhase = false;
        } else if (slot == 3) {
            slot3SpritePhase = false;
        }
    }

    /**
     * Per-slot frame counter used to lift popups. slot2PopupFrame and slot3PopupFrame are bytes and wrap to
     * negative past 127. Other slots return 0.
     */
    private int nextSlotCount(int slot) {
        if (slot == 1) {
            ++slot1PopupFrame;
            return slot1PopupFrame;
        }
        if (slot == 2) {
            ++slot2PopupFrame;
            return slot2PopupFrame;
        }
        if (slot == 3) {
            ++slot3PopupFrame;
            return slot3PopupFrame;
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
            // zeroed, and they move from partyUnits to the pending list so state 6 can bring them
            // back. Any other unit fades out instead.
            if (target != null && target.hp <= 0) {
                if (target.name.equals("\u90d1\u5b87")) {
                    target.setAction(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    partyUnits.removeElement(target);
                    addPending(target);
                } else if (target.name.equals("\u6770\u514b")) {
                    target.setAction(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    partyUnits.removeElement(target);
                    addPending(target);
                } else if (target.name.equals("\u60e0\u5b50")) {
                    target.setAction(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    partyUnits.removeElement(target);
                    addPending(target);
                } else {
                    target.setAction(target.hitState);
                    // The fade drops by timer*4 per call, so timer 8 takes off 32. The unit leaves
                    // enemyUnits and turnOrder only after fadeTimer falls below -48.
                    target.fadeTimer -= timer << 2;
                    if (target.fadeTimer + 48 < 0) {
                        state = 0;
                        enemyUnits.removeElement(target);
                        turnOrder.removeElement(target);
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
                drawPopup(this.bufferGraphics, popupImage, target.getX(), target.getY(), count, 1);
            }
        } else if (state == 2) {
            target.setAction(target.idleState);
            int damage;
            // Damage is power minus target level, never below 1. Power 20 against level 25 still
            // deals 1.
            if ((damage = actionPower - target.getDefense()) <= 0) {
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
                graphics.drawImage(damageDigitsImage, drawX, drawY, 20);
                cursorX += 7;
                for (int i = 0; i < digits.length(); ++i) {
                    int digit;
                    // Glyphs differ in width, so each digit has its own clip width, sheet offset
                    // and cursor advance. The advance is usually one pixel wider than the clip to
                    // leave a gap.
                    if ((digit = Integer.parseInt(digits.substring(i, i + 1))) == 1) {
                        graphics.setClip(cursorX, drawY, 6, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 7, drawY, 20);
                        cursorX += 7;
                    } else if (digit == 2) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 13, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 3) {
                        graphics.setClip(cursorX, drawY, 12, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 24, drawY, 20);
                        cursorX += 13;
                    } else if (digit == 4) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 36, drawY, 20);
                        cursorX += 13;
                    } else if (digit == 5) {
                        graphics.setClip(cursorX, drawY, 12, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 47, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 6) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 59, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 7) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 69, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 8) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 79, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 9) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 90, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 0) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(damageDigitsImage, cursorX - 100, drawY, 20);
                        cursorX += 12;
                    }
                }
            }
        } else if (state == 3) {
            int heal;
            // Heal is actionPower percent of maxHp, capped at the missing hp. maxHp 200 and power
            // 30 give 60, but at hp 180 it becomes 20. A full-hp unit heals 0 and shows the type 2
            // popup instead of a number.
            if ((heal = source.getMaxHp() * actionPower / 100) > source.getMaxHp() - source.hp) {
                heal = source.getMaxHp() - source.hp;
            }
            if (timer > 7) {
                source.hp += heal;
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                if (heal == 0) {
                    drawPopup(this.bufferGraphics, popupImage, source.getX(), source.getY(), count, 2);
                } else {
                    drawNumber(this.bufferGraphics, heal, source.getX(), source.getY(), count);
                }
            }
        } else if (state == 4) {
            // The shield is set only when none is active, so a recast cannot stack or refresh it
            // early.
            if (source.attackBonus == 0) {
                int shield = source.getAttack() * actionPower / 100;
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
            if ((heal = source.getMaxHp() * actionPower / 100) > source.getMaxHp() - source.hp) {
                heal = source.getMaxHp() - source.hp;
            }
            int mpHeal;
            if ((mpHeal = source.getMaxMp() * actionPower / 100) > source.getMaxMp() - source.mp) {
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
                    drawPopup(this.bufferGraphics, popupImage, source.getX(), source.getY(), count, 2);
                }
            }
        } else if (state == 7) {
            int bonus = source.getDefense() + source.defenseLoss;
            // The new bonus is the gap between level plus buff and the old bonus, scaled by
            // actionPower percent. Level 10, buff 5, old bonus 3 and power 50 give (15 - 3) * 50 /
            // 100 = 6.
            source.defenseBonus = (bonus - source.defenseBonus) * actionPower / 100;
            source.defenseBonusTurns = 3;
            state = 99;
        } else if (state == 8) {
            if (timer > 7) {
                target.move(4, 0);
                target.setAction(target.idleState);
                target.defenseLoss = target.defense * actionPower / 100;
                target.defenseLossTurns = 3;
                state = 99;
            } else {
                nextSlotCount(slot);
            }
        } else if (state == 9) {
            // The shift binds looser than the minus, so this is (actionPower - level) * 2. Power
            // 20 against level 12 gives 16. The result is raised to 1 in both branches below.
            int damage = actionPower - target.getDefense() << 1;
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
                graphics.drawImage(popupImage, bannerX, drawY, 20);
                int cursorX = baseX;
                drawY += 30;
                graphics.setClip(baseX, drawY, 11, 21);
                graphics.drawImage(bigDigitsImage, baseX, drawY, 20);
                cursorX += 11;
                for (int i = 0; i < digits.length(); ++i) {
                    int digit;
                    if ((digit = Integer.parseInt(digits.substring(i, i + 1))) == 1) {
                        graphics.setClip(cursorX, drawY, 9, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 11, drawY, 20);
                        cursorX += 9;
                    } else if (digit == 2) {
                        graphics.setClip(cursorX, drawY, 16, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 20, drawY, 20);
                        cursorX += 16;
                    } else if (digit == 3) {
                        graphics.setClip(cursorX, drawY, 18, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 36, drawY, 20);
                        cursorX += 18;
                    } else if (digit == 4) {
                        graphics.setClip(cursorX, drawY, 17, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 54, drawY, 20);
                        cursorX += 17;
                    } else if (digit == 5) {
                        graphics.setClip(cursorX, drawY, 18, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 71, drawY, 20);
                        cursorX += 18;
                    } else if (digit == 6) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 89, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 7) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 104, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 8) {
                        graphics.setClip(cursorX, drawY, 16, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 119, drawY, 20);
                        cursorX += 16;
                    } else if (digit == 9) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 135, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 0) {
                        graphics.setClip(cursorX, drawY, 17, 21);
                        graphics.drawImage(bigDigitsImage, cursorX - 150, drawY, 20);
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
        if (fallenParty == null) {
            fallenParty = new Vector();
        }
        fallenParty.addElement(unit);
    }

    /**
     * Moves a unit from pending back into turn order. Side 0 goes first. Side 1 goes right after a
     * leading side-0 unit, or first if there is none. Side 2 goes last. Side 1 reads element 0, so
     * partyUnits must already hold a unit.
     */
    private void scheduleUnit(Unit unit) {
        if (partyUnits == null) {
            partyUnits = new Vector();
        }
        if (fallenParty != null) {
            fallenParty.removeElement(unit);
        }
        if (unit.slot == 0) {
            partyUnits.insertElementAt(unit, 0);
        } else if (unit.slot == 1) {
            if (((Unit)partyUnits.elementAt(0)).slot == 0) {
                partyUnits.insertElementAt(unit, 1);
            } else {
                partyUnits.insertElementAt(unit, 0);
            }
        } else if (unit.slot == 2) {
            partyUnits.addElement(unit);
        }
    }
    private void drawNumber(Graphics g, int value, int originX, int originY, int row) {
        String digits = String.valueOf(value);
        int x = originX - 8;
        // Each row lifts the number 4 pixels, so row 2 gives y = originY - 40. A 7-pixel cell from
        // sheet column 0 is drawn before the digits.
        int y = originY - 32 - (row << 2);
        int px = x;
        g.setClip(x, y, 7, 14);
        // This glyph set sits at sheet row 14; drawNumberRaised reads the same cells from row 28.
        g.drawImage(damageDigitsImage, x, y - 14, 20);
        px += 7;
        for (int i = 0; i < digits.length(); ++i) {
            // Each character is parsed as one digit, so value must not be negative: a '-' would
            // make parseInt throw NumberFormatException.
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            if (digit == 1) {
                g.setClip(px, y, 6, 14);
                // The clip width is the glyph width and the advance adds spacing. For 4, the
                // 11-pixel glyph from column 36 is followed by a 13-pixel step.
                g.drawImage(damageDigitsImage, px - 7, y - 14, 20);
                px += 7;
            } else if (digit == 2) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 13, y - 14, 20);
                px += 12;
            } else if (digit == 3) {
                g.setClip(px, y, 12, 14);
                g.drawImage(damageDigitsImage, px - 24, y - 14, 20);
                px += 13;
            } else if (digit == 4) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 36, y - 14, 20);
                px += 13;
            } else if (digit == 5) {
                g.setClip(px, y, 12, 14);
                g.drawImage(damageDigitsImage, px - 47, y - 14, 20);
                px += 12;
            } else if (digit == 6) {
                g.setClip(px, y, 10, 14);
                g.drawImage(damageDigitsImage, px - 59, y - 14, 20);
                px += 11;
            } else if (digit == 7) {
                g.setClip(px, y, 10, 14);
                g.drawImage(damageDigitsImage, px - 69, y - 14, 20);
                px += 11;
            } else if (digit == 8) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 79, y - 14, 20);
                px += 12;
            } else if (digit == 9) {
                g.setClip(px, y, 10, 14);
                g.drawImage(damageDigitsImage, px - 90, y - 14, 20);
                px += 11;
            } else if (digit == 0) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 100, y - 14, 20);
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
        g.drawImage(damageDigitsImage, x, y - 28, 20);
        px += 7;
        for (int i = 0; i < digits.length(); ++i) {
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            if (digit == 1) {
                g.setClip(px, y, 6, 14);
                g.drawImage(damageDigitsImage, px - 7, y - 28, 20);
                px += 7;
            } else if (digit == 2) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 13, y - 28, 20);
                px += 12;
            } else if (digit == 3) {
                g.setClip(px, y, 12, 14);
                g.drawImage(damageDigitsImage, px - 24, y - 28, 20);
                px += 13;
            } else if (digit == 4) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 36, y - 28, 20);
                px += 13;
            } else if (digit == 5) {
                g.setClip(px, y, 12, 14);
                g.drawImage(damageDigitsImage, px - 47, y - 28, 20);
                px += 12;
            } else if (digit == 6) {
                g.setClip(px, y, 10, 14);
                g.drawImage(damageDigitsImage, px - 59, y - 28, 20);
                px += 11;
            } else if (digit == 7) {
                g.setClip(px, y, 10, 14);
                g.drawImage(damageDigitsImage, px - 69, y - 28, 20);
                px += 11;
            } else if (digit == 8) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 79, y - 28, 20);
                px += 12;
            } else if (digit == 9) {
                g.setClip(px, y, 10, 14);
                g.drawImage(damageDigitsImage, px - 90, y - 28, 20);
                px += 11;
            } else if (digit == 0) {
                g.setClip(px, y, 11, 14);
                g.drawImage(damageDigitsImage, px - 100, y - 28, 20);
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
            g.drawImage(statDigitsImage, 130, y, 20);
            int px = 148;
            px = GameCanvas.drawDigitString(bufferGraphics, statDigitsImage, current, px, y, charWidths, 10, charXOffsets, 0, 0);
            g.setClip(px, y, 5, 10);
            // The separator between current and max is a 5-pixel cell from sheet column 83,
            // followed by a 6-pixel step.
            g.drawImage(statDigitsImage, px - 83, y, 20);
            px += 6;
            GameCanvas.drawDigitString(bufferGraphics, statDigitsImage, max, px, y, charWidths, 10, charXOffsets, 0, 0);
        } else {
            g.setClip(130, y, 15, 10);
            g.drawImage(statDigitsImage, 130, y - 10, 20);
            int px = 148;
            px = GameCanvas.drawDigitString(bufferGraphics, statDigitsImage, current, px, y, charWidths, 10, charXOffsets, 10, 0);
            g.setClip(px, y, 5, 10);
            g.drawImage(statDigitsImage, px - 83, y - 10, 20);
            px += 6;
            GameCanvas.drawDigitString(bufferGraphics, statDigitsImage, max, px, y, charWidths, 10, charXOffsets, 10, 0);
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
            for (int i = 0; i < turnOrder.size(); ++i) {
                setDrawEntry(total++, i, 1, ((Unit)turnOrder.elementAt(i)).getDepth());
            }
            drawCount = total;
            // This bubble sort orders entries by rising depth and swaps only on a strictly smaller
            // depth, so units with equal depth keep their order in turnOrder. The three arrays are
            // swapped together to stay aligned.
            for (int i = 0; i < total - 1; ++i) {
                for (int j = total - 1; j > i; --j) {
                    int tmp;
                    if (drawDepths[j] - drawDepths[j - 1] >= 0) continue;
                    tmp = drawDepths[j];
                    drawDepths[j] = drawDepths[j - 1];
                    drawDepths[j - 1] = tmp;
                    tmp = drawKinds[j];
                    drawKinds[j] = drawKinds[j - 1];
                    drawKinds[j - 1] = tmp;
                    tmp = drawIndexes[j];
                    drawIndexes[j] = drawIndexes[j - 1];
                    drawIndexes[j - 1] = tmp;
                }
            }
        }
        catch (Exception e) {
            // drawCount is set before sorting, so a failure during the sort still draws the partly
            // sorted list. A failure while filling the list leaves drawCount from the previous
            // paint.
            System.out.println(new StringBuffer("ObjectDispose: ").append(e).toString());
        }
        for (int i = 0; i < drawCount; ++i) {
            switch (drawKinds[i]) {
                case 1: {
                    ((Unit)turnOrder.elementAt(drawIndexes[i])).draw(bufferGraphics);
                    ((Unit)turnOrder.elementAt(drawIndexes[i])).nextFrame();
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
        if (!ally1Absent) {
            g.setClip(104, 266, 32, 32);
            g.drawImage(windowImage, 40, 122, 20);
        }
        if (!ally2Absent) {
            g.setClip(160, 266, 32, 32);
            g.drawImage(windowImage, 96, 122, 20);
        }
        // Portraits come from hudFaceImage columns 0, 28 and 56 for hero, ally1 and ally2.
        g.setClip(50, 268, 28, 28);
        g.drawImage(hudFaceImage, 50, 268, 20);
        // drawGauge reads hp, mp and their maxima, so hero must be set. ally1 and ally2 must be
        // set only while their slot is shown.
        drawGauge(bufferGraphics, 47, 298, hero, 2, 6);
        if (!ally1Absent) {
            g.setClip(106, 268, 28, 28);
            g.drawImage(hudFaceImage, 78, 268, 20);
            drawGauge(bufferGraphics, 103, 298, ally1, 2, 6);
        }
        if (!ally2Absent) {
            g.setClip(162, 268, 28, 28);
            g.drawImage(hudFaceImage, 106, 268, 20);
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
        commandCursor.draw(bufferGraphics);
        commandCursor.nextFrame();
        g.setClip(GameConfig.screenWidth - 131, 244, 16, 17);
        // Icons come from columns 0, 16, 32, 64 and 48 in button order, so the fourth and fifth
        // are not in sheet order.
        g.drawImage(commandIconsImage, GameConfig.screenWidth - 131, 244, 20);
        g.setClip(GameConfig.screenWidth - 105, 244, 16, 17);
        g.drawImage(commandIconsImage, GameConfig.screenWidth - 121, 244, 20);
        g.setClip(GameConfig.screenWidth - 80, 244, 16, 17);
        g.drawImage(commandIconsImage, GameConfig.screenWidth - 112, 244, 20);
        g.setClip(GameConfig.screenWidth - 54, 244, 16, 17);
        g.drawImage(commandIconsImage, GameConfig.screenWidth - 118, 244, 20);
        g.setClip(GameConfig.screenWidth - 29, 244, 16, 17);
        g.drawImage(commandIconsImage, GameConfig.screenWidth - 77, 244, 20);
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
                g.drawImage(rageAlertImage, GameConfig.screenWidth - 54, 242, 20);
            } else {
                g.setClip(GameConfig.screenWidth - 56, 242, 20, 21);
                g.drawImage(rageAlertImage, GameConfig.screenWidth - 56 - 16, 242, 20);
                if (tipIndex >= 10) {
                    tipIndex = 0;
                }
            }
        }
    }
    /**
     * Each tile is drawn by clipping to the target rectangle and placing the whole sheet so the
     * wanted source region lands inside it. The source corner is (clip x - draw x, clip y - draw y).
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
            graphics.drawImage(this.portraitImage, 0, 197, 20);
        } else if(this.activeCharacter.slot == 1) {
            graphics.setClip(0, 213, 96, 112);
            graphics.drawImage(this.portraitImage, 0, 85, 20);
        } else if(this.activeCharacter.slot == 2) {
            graphics.setClip(0, 213, 96, 112);
            graphics.drawImage(this.portraitImage, 0, -27, 20);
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
        this.firstEnemyMarker.draw(graphics);
        // Painting before advancing means each call shows the current frame and leaves the next
        // one ready for the following call.
        this.firstEnemyMarker.nextFrame();
        this.secondEnemyMarker.draw(graphics);
        this.secondEnemyMarker.nextFrame();
        this.thirdEnemyMarker.draw(graphics);
        this.thirdEnemyMarker.nextFrame();
    }

    private void hideMarkers() {
        this.firstEnemyMarker.setVisible(false);
        this.secondEnemyMarker.setVisible(false);
        this.thirdEnemyMarker.setVisible(false);
    }

    private void markSelectedEnemy() {
        // Sets selectedUnit as a side effect. targetCursor must be a valid index into
        // enemyUnits, or elementAt throws. A slot outside 0-2 leaves every marker unchanged.
        this.selectedUnit = (Unit)this.enemyUnits.elementAt(this.targetCursor);
        if(this.selectedUnit.slot == 0) {
            this.firstEnemyMarker.setAction(1);
            this.firstEnemyMarker.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
            this.secondEnemyMarker.setVisible(false);
            this.thirdEnemyMarker.setVisible(false);
        } else if(this.selectedUnit.slot == 1) {
            this.secondEnemyMarker.setAction(1);
            this.secondEnemyMarker.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
            this.firstEnemyMarker.setVisible(false);
            this.thirdEnemyMarker.setVisible(false);
        } else if(this.selectedUnit.slot == 2) {
            this.thirdEnemyMarker.setAction(1);
            this.thirdEnemyMarker.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
            this.firstEnemyMarker.setVisible(false);
            this.secondEnemyMarker.setVisible(false);
        }
    }

    private void markTargets() {
        // Mode 1 marks the single selected enemy and mode 2 marks a group. Any other mode, or a
        // group of zero or more than three, leaves the markers as they were.
        if(this.targetType == 1) {
            this.markSelectedEnemy();
        } else {
            int targetCount;
            if(this.targetType == 2) {
                targetCount = this.enemyUnits.size();
                if(targetCount == 1) {
                    this.markSelectedEnemy();
                } else if(targetCount == 2) {
                    // With two enemies, each is marked by its own slot and the unused marker is
                    // not hidden. selectedUnit ends on the last enemy.
                    for(int j = 0; j < targetCount; ++j) {
                        this.selectedUnit = (Unit)this.enemyUnits.elementAt(j);
                        if(this.selectedUnit.slot == 0) {
                            this.firstEnemyMarker.setAction(1);
                            this.firstEnemyMarker.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
                        } else if(this.selectedUnit.slot == 1) {
                            this.secondEnemyMarker.setAction(1);
                            this.secondEnemyMarker.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
                        } else if(this.selectedUnit.slot == 2) {
                            this.thirdEnemyMarker.setAction(1);
                            this.thirdEnemyMarker.setPosition(this.selectedUnit.getScreenX(), this.selectedUnit.getScreenY());
                        }
                    }
                } else if(targetCount == 3) {
                    // With three enemies, the cursor picks a pair from the fixed units: 0 marks
                    // firstEnemy and secondEnemy, 1 marks secondEnemy and thirdEnemy, 2
                    // marks firstEnemy and thirdEnemy.
                    if(this.targetCursor == 0) {
                        this.firstEnemyMarker.setAction(1);
                        this.firstEnemyMarker.setPosition(this.firstEnemy.getScreenX(), this.firstEnemy.getScreenY());
                        this.secondEnemyMarker.setAction(1);
                        this.secondEnemyMarker.setPosition(this.secondEnemy.getScreenX(), this.secondEnemy.getScreenY());
                        this.thirdEnemyMarker.setVisible(false);
                    } else if(this.targetCursor == 1) {
                        this.secondEnemyMarker.setAction(1);
                        this.secondEnemyMarker.setPosition(this.secondEnemy.getScreenX(), this.secondEnemy.getScreenY());
                        this.thirdEnemyMarker.setAction(1);
                        this.thirdEnemyMarker.setPosition(this.thirdEnemy.getScreenX(), this.thirdEnemy.getScreenY());
                        this.firstEnemyMarker.setVisible(false);
                    } else if(this.targetCursor == 2) {
                        this.firstEnemyMarker.setAction(1);
                        this.firstEnemyMarker.setPosition(this.firstEnemy.getScreenX(), this.firstEnemy.getScreenY());
                        this.thirdEnemyMarker.setAction(1);
                        this.thirdEnemyMarker.setPosition(this.thirdEnemy.getScreenX(), this.thirdEnemy.getScreenY());
                        this.secondEnemyMarker.setVisible(false);
                    }
                }
            }
        }
    }

    private void markActiveMember() {
        // Same slot-to-marker rule as markMember, but with mode 0 instead of 1.
        if(this.activeCharacter.slot == 0) {
            this.firstEnemyMarker.setAction(0);
            this.firstEnemyMarker.setPosition(this.activeCharacter.getScreenX(), this.activeCharacter.getScreenY());
            this.secondEnemyMarker.setVisible(false);
            this.thirdEnemyMarker.setVisible(false);
        } else if(this.activeCharacter.slot == 1) {
            this.secondEnemyMarker.setAction(0);
            this.secondEnemyMarker.setPosition(this.activeCharacter.getScreenX(), this.activeCharacter.getScreenY());
            this.firstEnemyMarker.setVisible(false);
            this.thirdEnemyMarker.setVisible(false);
        } else if(this.activeCharacter.slot == 2) {
            this.thirdEnemyMarker.setAction(0);
            this.thirdEnemyMarker.setPosition(this.activeCharacter.getScreenX(), this.activeCharacter.getScreenY());
            this.firstEnemyMarker.setVisible(false);
            this.secondEnemyMarker.setVisible(false);
        }
    }

    private void markMember(Character member) {
        if(member.slot == 0) {
            this.firstEnemyMarker.setAction(1);
            this.firstEnemyMarker.setPosition(member.getScreenX(), member.getScreenY());
            this.secondEnemyMarker.setVisible(false);
            this.thirdEnemyMarker.setVisible(false);
        } else if(member.slot == 1) {
            this.secondEnemyMarker.setAction(1);
            this.secondEnemyMarker.setPosition(member.getScreenX(), member.getScreenY());
            this.firstEnemyMarker.setVisible(false);
            this.thirdEnemyMarker.setVisible(false);
        } else if(member.slot == 2) {
            this.thirdEnemyMarker.setAction(1);
            this.thirdEnemyMarker.setPosition(member.getScreenX(), member.getScreenY());
            this.firstEnemyMarker.setVisible(false);
            this.secondEnemyMarker.setVisible(false);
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
        // battleListCursor must be below the option count. The size check only covers the empty list.
        if(this.activeCharacter.skills.size() != 0) {
            TextRenderer.drawWrapped(graphics, ((Option)this.activeCharacter.skills.elementAt(this.battleListCursor)).getDescription(), 141, 202, 55, 0, 0, 15, 15); // draws the selected option's description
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
        if(this.usableItems.size() > 5) {
            if(this.battleListCursor <= 2) {
                qx = 0;
                endIndex = 5;
            } else if(this.battleListCursor > 2 && this.battleListCursor < this.usableItems.size() - 2) {
                qx = this.battleListCursor - 2;
                endIndex = this.battleListCursor + 3;
            } else if(this.battleListCursor >= this.usableItems.size() - 2) {
                qx = this.usableItems.size() - 5;
                endIndex = this.usableItems.size();
            }
        } else {
            qx = 0;
            endIndex = this.usableItems.size();
        }

        for(j = qx; j < endIndex; ++j) {         // draws item names and prices
            Item item = (Item)this.usableItems.elementAt(j);
            graphics.setClip(55, cy, 200, 21);
            graphics.setColor(0);
            graphics.drawString(item.getName(), 55, cy, 20);
            graphics.setColor(0);
            graphics.drawString(String.valueOf(item.getPrice()), 158, cy, 20);
            cy += 24;
        }

        // battleListCursor must be below the list size; only an empty list is guarded. The clip
        // confines the wrapped text to x 47-192, y 163-207.
        if(this.usableItems.size() != 0) {
            Item item = (Item)this.usableItems.elementAt(this.battleListCursor);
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
    // shownMember must be set before this is drawn.
    drawDigitString(g, this.smallDigitsImage, this.shownMember.level, 103, 46, charWidths, 8, charXOffsets, 0, 1);
    rowY += 20;
    g.setClip(70, 64, 23, 11);
    g.drawImage(this.arrowImage, 70, -13, 20);
    g.setClip(103, 66, 30, 8);
    drawDigitString(g, this.smallDigitsImage, this.shownMember.hp, 103, 66, charWidths, 8, charXOffsets, 0, 1);
    rowY += 20;
    g.setClip(130, 84, 60, 31);
    g.drawImage(this.popupImage, 130, -11, 20);
    g.setClip(70, 84, 23, 11);
    g.drawImage(this.arrowImage, 70, -4, 20);
    g.setClip(103, 86, 30, 8);
    drawDigitString(g, this.smallDigitsImage, this.shownMember.mp, 103, 86, charWidths, 8, charXOffsets, 0, 1);
    rowY += 20;
    for (int i = 0; i < 5; ++i) {
      g.setClip(70, rowY + 2, 23, 11);
      // The icon for row i comes from source row i*11 of arrowImage, an 11-pixel strip.
      g.drawImage(this.arrowImage, 70, rowY + 2 - i * 11, 20);
      if (i == 0) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.smallDigitsImage, this.shownMember.getAttack(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 1) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.smallDigitsImage, this.shownMember.getDefense(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 2) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.smallDigitsImage, this.shownMember.getAgility(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 3) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.smallDigitsImage, this.shownMember.getCritical(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
      }
      else if (i == 4) {
        g.setClip(103, rowY + 4, 30, 8);
        drawDigitString(g, this.smallDigitsImage, this.shownMember.getDodge(), 103, rowY + 4, charWidths, 8, charXOffsets, 0, 1);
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
      this.tileMap = new byte[height][width];
      this.solidTiles = new byte[height][width];
      for (int i = 0; i < height; ++i) {
        for (int j = 0; j < width; ++j) {
          byte stored = mapBytes[i * width + (j + 2)];
          // a negative tile value marks a flagged tile
          if (stored < 0) {
            // Stored values are one above the tile number: 5 gives tile 4 unflagged, -5 gives tile
            // 4 flagged, and 0 gives -1.
            this.tileMap[i][j] = (byte)(-stored - 1);
            this.solidTiles[i][j] = 1;
          }
          else {
            this.tileMap[i][j] = (byte)(stored - 1);
            this.solidTiles[i][j] = 0;
          }
        }
      }

      // Tiles are 16 pixels square, so a map 20 tiles wide is 320 pixels wide.
      this.mapPixelWidth = this.tileMap[0].length << 4;
      this.mapPixelHeight = this.tileMap.length << 4;
      this.scrollLimitX = this.mapPixelWidth - GameConfig.halfScreenWidth;
      // 160 is half of the 320-pixel screen height used for clipping elsewhere, so the camera
      // stops one half screen before the edge.
      this.scrollLimitY = this.mapPixelHeight - 160;
      // A focus past the map edge matches none of these branches and leaves cameraX as it was.
      if (this.entryX <= GameConfig.halfScreenWidth) {
        this.cameraX = 0;
      }
      else if (GameConfig.halfScreenWidth < this.entryX && this.entryX < this.scrollLimitX) {
        this.cameraX = this.entryX - GameConfig.halfScreenWidth;
      }
      else if (this.scrollLimitX <= this.entryX && this.entryX <= this.mapPixelWidth) {
        this.cameraX = this.scrollLimitX - GameConfig.halfScreenWidth;
      }

      // Example: mapPixelHeight 480 gives scrollLimitY 320; entryY 200 gives cameraY 40, and entryY 400
      // gives cameraY 160.
      if (this.entryY <= 160) {
        this.cameraY = 0;
      }
      else if (160 < this.entryY && this.entryY < this.scrollLimitY) {
        this.cameraY = this.entryY - 160;
      }
      else if (this.scrollLimitY <= this.entryY && this.entryY <= this.mapPixelHeight) {
        this.cameraY = this.scrollLimitY - 160;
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
      if (ally1Following) {
        // Slot 1 is correct here because only the player entry precedes it.
        this.setDrawEntry(1, 0, 3, ally1.getY());
        ally1.setOffset(hero.getOffsetX(), hero.getOffsetY());
        ++count;
      }

      if (ally2Following) {
        this.setDrawEntry(count, 0, 4, ally2.getY());
        ally2.setOffset(hero.getOffsetX(), hero.getOffsetY());
        ++count;
      }

      // Sprite ranges alternate plain, shadowed, plain, shadowed, then a trailing group drawn
      // plain and left out on map 33. The draw arrays need room for spriteTotal plus three
      // entries.
      for (int i = 0; i < spriteTotal; ++i) {
        // The map's figures are drawn through the hero's view offset, the scroll of the map.
        mapSprites[i].setOffset(hero.getOffsetX(), hero.getOffsetY());
        if (i < this.mapSpriteCount) {
          this.setDrawEntry(count, i, 1, mapSprites[i].getY());
          ++count;
        }
        else if (i < this.firstChestSprite) {
          this.setDrawEntry(count, i, 2, mapSprites[i].getY());
          ++count;
        }
        else if (i < this.firstShopNpcSprite) {
          this.setDrawEntry(count, i, 1, mapSprites[i].getY());
          ++count;
        }
        else if (i >= this.firstShopNpcSprite && i < this.objectSpriteCount - this.markerCount) {
          this.setDrawEntry(count, i, 2, mapSprites[i].getY());
          ++count;
        }
        else if (i == this.objectSpriteCount - this.markerCount) {
          if (currentMapId != 33) {
            this.setDrawEntry(count, i, 1, mapSprites[i].getY());
            ++count;
          }

        }
        else if (i > this.objectSpriteCount - this.markerCount && currentMapId != 33) {
          this.setDrawEntry(count, i, 1, mapSprites[i].getY());
          ++count;
        }
      }

      // drawCount is set only after the table is filled, so an exception above leaves the previous
      // frame's count.
      drawCount = count;
      // sort entries by depth so that lower ones are drawn last
      for (int i = 0; i < count - 1; ++i) {
        for (int j = count - 1; j > i; --j) {
          // The strict comparison keeps equal depths in insertion order, so at the same Y the
          // player comes first and later entries overlap it.
          if (drawDepths[j] - drawDepths[j - 1] < 0) {
            int tmp;
            tmp = this.drawDepths[j];

            drawDepths[j] = drawDepths[j - 1];
            drawDepths[j - 1] = tmp;

            tmp = drawKinds[j];
            drawKinds[j] = drawKinds[j - 1];
            drawKinds[j - 1] = tmp;

            tmp = drawIndexes[j];
            drawIndexes[j] = drawIndexes[j - 1];
            drawIndexes[j - 1] = tmp;
          }
        }
      }
    }
    catch (final Exception ex) {
      System.out.println(new StringBuffer("ObjectDispose: ").append(ex).toString());
    }

    for (int j = 0; j < drawCount; ++j) {
      switch (drawKinds[j]) {
      case 0: {
        if (heroShown) {
          // The shadow is clipped to a 22x12 box at the feet and centered with anchor 3; the full
          // screen clip must be restored before the character is drawn.
          graphics.setClip(hero.getScreenX() - 11, hero.getScreenY() - 12, 22, 12);
          graphics.drawImage(footShadowImage, hero.getScreenX(), hero.getScreenY() - 6, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
          hero.draw(graphics);
          hero.nextFrame();
          // A hidden player neither draws nor advances its animation frame.
          continue;
        }
        continue;
      }
      case 1: {
        mapSprites[drawIndexes[j]].draw(graphics);
        mapSprites[drawIndexes[j]].nextFrame();
        continue;
      }
      case 2: {
        // The sprite still draws and animates when invisible; only its shadow is skipped.
        if (mapSprites[drawIndexes[j]].visible) {
          graphics.setClip(mapSprites[drawIndexes[j]].getScreenX() - 11, mapSprites[drawIndexes[j]].getScreenY() - 8, 22, 12);
          graphics.drawImage(footShadowImage, mapSprites[drawIndexes[j]].getScreenX(), mapSprites[drawIndexes[j]].getScreenY() - 2, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        }

        mapSprites[drawIndexes[j]].draw(graphics);
        mapSprites[drawIndexes[j]].nextFrame();
        continue;
      }
      case 3: {
        if (ally1.visible) {
          graphics.setClip(ally1.getScreenX() - 11, ally1.getScreenY() - 12, 22, 12);
          graphics.drawImage(footShadowImage, ally1.getScreenX(), ally1.getScreenY() - 6, 3);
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
          graphics.drawImage(footShadowImage, ally2.getScreenX(), ally2.getScreenY() - 6, 3);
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
    drawKinds[entry] = type;
    drawIndexes[entry] = index;
    drawDepths[entry] = depth;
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
      scriptPath = path;
      callStack = new short[8][2];
      callDepth = 0;
      scriptIndex = 0;
      scriptLine = 0;
      // Loading with false reads the variables and allocates the block table, so this must run
      // before any gotoScript.
      loadScriptBlock(scriptIndex, false);
      commandArgs = new short[8];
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
        scriptVars = new byte[varCount = dataInputStream.readShort()];
        for (short i = 0; i < varCount; ++i) {
          scriptVars[i] = dataInputStream.readByte();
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
      // scriptPath needs a leading slash.
      final DataInputStream dataInputStream = new DataInputStream(scriptPath.getClass().getResourceAsStream(scriptPath));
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
              scriptStrings.setElementAt("", idx);
            }
          }
        }
      }

      scriptEvents[block] = null;
      scriptRunning = false;
      eventArmed = false;
      // Clearing the block lets gotoScript load it again from the resource.
      storyEventId += 1;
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
        for (int slot = 0; slot < scriptStrings.size(); ++slot) {
          final String entry;
          // Slots blanked by unloadScript are reused before the table grows.
          if ((entry = (String)scriptStrings.elementAt(slot)) != null && entry.equals("")) {
            scriptStrings.setElementAt(string, slot);
            value = (short)slot;
            line[offset++] = type;
            line[offset] = value;
            return;
          }
        }
        scriptStrings.addElement(string);
        value = (short)(scriptStrings.size() - 1);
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
        // The value is then an index into scriptVars, and the byte is sign-extended.
        left = (short)scriptVars[left];
      }

      short right = rightValue;
      if (rightType == 10) {
        right = (short)scriptVars[right];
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
            // the command is -1 no parameters are copied, and commandArgs still holds the previous
            // command's values.
            if ((cmd = scriptEvents[scriptIndex][scriptLine][0]) != -1) {
                short paramCount = scriptEvents[scriptIndex][scriptLine][1];
                int paramIndex = 3;
                // Parameters sit in every second slot starting at index 3. A count of 3 reads
                // slots 3, 5 and 7. commandArgs must be at least paramCount long.
                for (int j = 0; j < paramCount; j++) {
                    // 把数据取出放到参数数组
                    commandArgs[j] = scriptEvents[scriptIndex][scriptLine][paramIndex];
                    paramIndex += 2;
                }
            }
            // commandStarting 为 true 时表示命令首次执行，需要先初始化
            switch (cmd) {
                case -6:
                    unloadScript(commandArgs[0]);
                    break;
                case -5:
                    loadScriptBlock(commandArgs[0], true);
                    break;
                case -4:
                    resetScriptStack();
                    break;
                case -3:
                    // 跳回
                    if (callDepth > 0) {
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
                    String firstText = (String) scriptStrings.elementAt(commandArgs[0]);
                    String secondText = (String) scriptStrings.elementAt(commandArgs[1]);
                    printChoice(commandArgs[4], firstText, secondText);
                    break;
                }
                case 2:
                    // The first frame only fetches the text. Later frames draw it.
                    if (commandStarting) {
                        popupText = (String) scriptStrings.elementAt(commandArgs[0]);
                        commandStarting = false;
                        break;
                    }
                    drawMessageBox(popupText);
                    break;
                case 3: {
                    short varIndex = commandArgs[0];
                    short value = commandArgs[1];
                    // The value is narrowed to a byte, so 300 becomes 44. Slots 0–2 are also
                    // mirrored into eventMapId, buildEffectSprites and heroShown, and for slot 2 only 0 and
                    // 1 change heroShown.
                    scriptVars[varIndex] = (byte) value;
                    if (varIndex == 0) {
                        eventMapId = scriptVars[varIndex];
                    } else if (varIndex == 1) {
                        buildEffectSprites = scriptVars[varIndex];
                    } else if (varIndex == 2) {
                        byte flag;
                        if ((flag = scriptVars[varIndex]) == 0) {
                            heroShown = false;
                        } else if (flag == 1) {
                            heroShown = true;
                        }
                    }
                    scriptLine++;
                    break;
                }
                case 4:
                    // 角色移动到指定坐标
                    if (commandStarting) {
                        short who = commandArgs[0];
                        short action = commandArgs[1];
                        short dir = commandArgs[2];
                        short dest = commandArgs[3];
                        // Direction codes are 1 up (Y decreases), 2 down, 3 left and 4 right, and
                        // moveDistance is the distance in pixels along that axis. Any other code
                        // leaves moveDistance at 0, so the command ends on the next frame.
                        moveDirection = dir;
                        if (who == 1) {
                            hero.setAction(action);
                            scriptActor = 1;
                            if (moveDirection == 1) {
                                moveDistance = hero.getY() - dest;
                                setWalkAnimation(1, true);
                            } else if (moveDirection == 2) {
                                moveDistance = dest - hero.getY();
                                setWalkAnimation(2, true);
                            } else if (moveDirection == 3) {
                                moveDistance = hero.getX() - dest;
                                setWalkAnimation(3, true);
                            } else if (moveDirection == 4) {
                                moveDistance = dest - hero.getX();
                                setWalkAnimation(4, true);
                            }
                        } else if (who == 2) {
                            ally1.setAction(action);
                            scriptActor = 2;
                            if (moveDirection == 1) {
                                moveDistance = ally1.getY() - dest;
                            } else if (moveDirection == 2) {
                                moveDistance = dest - ally1.getY();
                            } else if (moveDirection == 3) {
                                moveDistance = ally1.getX() - dest;
                            } else if (moveDirection == 4) {
                                moveDistance = dest - ally1.getX();
                            }
                        } else if (who == 3) {
                            ally2.setAction(action);
                            scriptActor = 3;
                            if (moveDirection == 1) {
                                moveDistance = ally2.getY() - dest;
                            } else if (moveDirection == 2) {
                                moveDistance = dest - ally2.getY();
                            } else if (moveDirection == 3) {
                                moveDistance = ally2.getX() - dest;
                            } else if (moveDirection == 4) {
                                moveDistance = dest - ally2.getX();
                            }
                        } else if (who > 3) {
                            // actorSprites rows map a script id (column 0) to an mapSprites index
                            // (column 1). The loop does not stop at the first match, so the last
                            // matching row wins. With no match, scriptActor and moveDistance keep their
                            // earlier values.
                            for (int i = 0; i < actorCount; i++) {
                                if (actorSprites[i][0] == who) {
                                    // From here scriptActor holds a sprite index rather than the
                                    // script id, and the stepping branch below uses it as that
                                    // index.
                                    scriptActor = actorSprites[i][1];
                                    mapSprites[scriptActor].setAction(action);
                                    if (moveDirection == 1) {
                                        moveDistance = mapSprites[scriptActor].getY() - dest;
                                    } else if (moveDirection == 2) {
                                        moveDistance = dest - mapSprites[scriptActor].getY();
                                    } else if (moveDirection == 3) {
                                        moveDistance = mapSprites[scriptActor].getX() - dest;
                                    } else if (moveDirection == 4) {
                                        moveDistance = dest - mapSprites[scriptActor].getX();
                                    }
                                }
                            }
                        }
                        commandStarting = false;
                        break;
                    }
                    // The count is raised before the comparison. A distance of 40 at moveSpeed 4
                    // moves on 9 frames (moveProgress 4 to 36), and the frame where moveProgress reaches
                    // 40 ends the command. A negative distance (destination behind the mover) ends
                    // it on the first such frame without moving.
                    moveProgress += moveSpeed;
                    if (moveProgress < moveDistance) {
                        if (scriptActor == 1) {
                            if (moveDirection == 1) {
                                stepUp();
                                break;
                            }
                            if (moveDirection == 2) {
                                stepDown();
                                break;
                            }
                            if (moveDirection == 3) {
                                stepLeft();
                                break;
                            }
                            if (moveDirection == 4) {
                                stepRight();
                            }
                            break;
                        }
                        if (scriptActor == 2) {
                            if (moveDirection == 1) {
                                ally1.move(0, -moveSpeed);
                                break;
                            }
                            if (moveDirection == 2) {
                                ally1.move(0, moveSpeed);
                                break;
                            }
                            if (moveDirection == 3) {
                                ally1.move(-moveSpeed, 0);
                                break;
                            }
                            if (moveDirection == 4) {
                                ally1.move(moveSpeed, 0);
                            }
                            break;
                        }
                        if (scriptActor == 3) {
                            if (moveDirection == 1) {
                                ally2.move(0, -moveSpeed);
                                break;
                            }
                            if (moveDirection == 2) {
                                ally2.move(0, moveSpeed);
                                break;
                            }
                            if (moveDirection == 3) {
                                ally2.move(-moveSpeed, 0);
                                break;
                            }
                            if (moveDirection == 4) {
                                ally2.move(moveSpeed, 0);
                            }
                            break;
                        }
                        if (scriptActor > 3) {
                            if (moveDirection == 1) {
                                mapSprites[scriptActor].move(0, -moveSpeed);
                                break;
                            }
                            if (moveDirection == 2) {
                                mapSprites[scriptActor].move(0, moveSpeed);
                                break;
                            }
                            if (moveDirection == 3) {
                                mapSprites[scriptActor].move(-moveSpeed, 0);
                                break;
                            }
                            if (moveDirection == 4) {
                                mapSprites[scriptActor].move(moveSpeed, 0);
                            }
                        }
                        break;
                    }
                    // Reset every per-command field so the next command that moves a character
                    // starts from commandStarting = true and a zero count.
                    scriptLine++;
                    moveProgress = 0;
                    scriptActor = 0;
                    moveDirection = 0;
                    moveDistance = 0;
                    commandStarting = true;
                    break;
                case 5:
                    // 画面渐暗
                    if (!letterboxShown) {
                        // Fades 2 units per frame up to 32. drawLetterbox gets 2, 4, ... 32 over 16
                        // frames, then the 17th frame fills fully, marks the screen faded and
                        // advances.
                        moveDistance = 32;
                        moveProgress += 2;
                        if (moveProgress <= moveDistance) {
                            drawLetterbox(bufferGraphics, moveProgress);
                            break;
                        }
                        drawFixedLetterbox(bufferGraphics, 32);
                        moveProgress = 0;
                        letterboxShown = true;
                        scriptLine++;
                    }
                    break;
                case 6:
                    // 画面渐亮
                    if (letterboxShown) {
                        letterboxShown = false;
                        break;
                    }
                    moveDistance = 32;
                    moveProgress += 2;
                    if (moveDistance - moveProgress >= 0) {
                        drawLetterbox(bufferGraphics, moveDistance - moveProgress);
                        break;
                    }
                    scriptLine++;
                    moveProgress = 0;
                    break;
                case 7:
                    waitKey = true;
                    scriptLine++;
                    break;
                case 8: {
                    // 对话框：说话人、表情气泡和头像
                    if (commandStarting) {
                        popupText = (String) scriptStrings.elementAt(commandArgs[0]);
                        emoteId = commandArgs[1];
                        short who = commandArgs[2];
                        expressionId = commandArgs[3];
                        noticeText = (String) scriptStrings.elementAt(commandArgs[4]);
                        dialogLineCount = (byte) TextRenderer.countLines(noticeText, 204);
                        if (emoteId != 0) {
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
                                for (int i = 0; i < actorCount; i++) {
                                    if (actorSprites[i][0] == who) {
                                        stepCount = mapSprites[actorSprites[i][1]].getScreenX();
                                        encounterSteps = mapSprites[actorSprites[i][1]].getScreenY();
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
                        if (dialogLineCount > 2) {
                            noticeVisible = true;
                            dialogCharsShown = 0;
                            dialogLinesShown = 0;
                        } else {
                            noticeVisible = false;
                        }
                        dialogBoxShown = true;
                        commandStarting = false;
                        break;
                    }
                    int portraitX = 0;
                    int portraitY = 0;
                    // Expression overlays are 46 x 39 cells. Columns start at x 96, 142 and 188,
                    // with rows at y 0 (expressions 1–3) and y 39 (4–6). Expression 0 or an
                    // unlisted value keeps offset 0,0.
                    switch (expressionId) {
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
                        bufferGraphics.setClip(stepCount, encounterSteps, 24, 20);
                        // Bubble frames are 24 px wide in one strip, so emote n starts at x (n -
                        // 1) * 24 in emoteImage.
                        bufferGraphics.drawImage(emoteImage, stepCount - (emoteId - 1) * 24, encounterSteps - bounce, 20);
                    }
                    // The name plate is built from five clipped slices of textBoxImage, each clip
                    // drawn 64 px below the sheet origin (239 vs 175). The first slice is 22 px
                    // from sheet x 0. The next three repeat the 16 px slice at sheet x 4. The last
                    // takes sheet x 16. GameConfig.screenWidth must be at least 86 for the plate to stay on
                    // screen.
                    bufferGraphics.setClip(GameConfig.screenWidth - 86, 239, 22, 24);
                    bufferGraphics.drawImage(textBoxImage, GameConfig.screenWidth - 86, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 64, 239, 16, 24);
                    bufferGraphics.drawImage(textBoxImage, GameConfig.screenWidth - 64 - 4, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 48, 239, 16, 24);
                    bufferGraphics.drawImage(textBoxImage, GameConfig.screenWidth - 48 - 4, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 32, 239, 16, 24);
                    bufferGraphics.drawImage(textBoxImage, GameConfig.screenWidth - 32 - 4, 175, 20);
                    bufferGraphics.setClip(GameConfig.screenWidth - 16, 239, 16, 24);
                    bufferGraphics.drawImage(textBoxImage, GameConfig.screenWidth - 16 - 16, 175, 20);
                    // 16777215 is 0xFFFFFF, white. Anchor 20 throughout is Graphics.TOP |
                    // Graphics.LEFT.
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    bufferGraphics.drawString(popupText, GameConfig.screenWidth - 80, 242, 20);
                    // Each recognised speaker name selects its own region of portraitImage. Any
                    // other name draws no portrait.
                    if (popupText.equals("\u90d1\u5b87")) {
                        // The clip and the draw point coincide, so this speaker's base portrait
                        // starts at sheet y 0. The second clip copies the 16 x 32 area at sheet x
                        // 96, y 96 beside it.
                        bufferGraphics.setClip(0, 136, 96, 128);
                        bufferGraphics.drawImage(portraitImage, 0, 136, 20);
                        bufferGraphics.setClip(96, 232, 16, 32);
                        bufferGraphics.drawImage(portraitImage, 0, 136, 20);
                        if (expressionId != 0) {
                            bufferGraphics.setClip(25, 163, 46, 39);
                            bufferGraphics.drawImage(portraitImage, 25 - portraitX, 163 - portraitY, 20);
                        }
                        break;
                    }
                    if (popupText.equals("\u6770\u514b")) {
                        bufferGraphics.setClip(0, 152, 96, 112);
                        // This speaker's portrait sits 128 px down the sheet (clip y 152, draw y
                        // 24). The overlay subtracts the same 128.
                        bufferGraphics.drawImage(portraitImage, 0, 24, 20);
                        if (expressionId != 0) {
                            bufferGraphics.setClip(18, 174, 46, 39);
                            bufferGraphics.drawImage(portraitImage, 18 - portraitX, 174 - portraitY - 128, 20);
                        }
                        break;
                    }
                    if (popupText.equals("\u60e0\u5b50")) {
                        bufferGraphics.setClip(0, 152, 96, 112);
                        // This speaker's portrait sits 240 px down the sheet (clip y 152, draw y
                        // -88). The overlay subtracts the same 240.
                        bufferGraphics.drawImage(portraitImage, 0, -88, 20);
                        if (expressionId != 0) {
                            bufferGraphics.setClip(34, 176, 46, 39);
                            bufferGraphics.drawImage(portraitImage, 34 - portraitX, 176 - portraitY - 240, 20);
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
                    if (commandStarting) {
                        panTargetX = commandArgs[0];
                        panTargetY = commandArgs[1];
                        // A negative target means that axis is not scrolled. With both negative
                        // the command is skipped immediately via return.
                        if (panTargetX < 0 && panTargetY < 0) {
                            scriptLine++;
                            return;
                        }
                        // Distances are measured from the current map view. mapView.scroll and
                        // hero.shiftScreen move together so the leader keeps its place on the
                        // map while the view moves.
                        stepCount = panTargetX - mapView.getViewX();
                        encounterSteps = panTargetY - mapView.getViewY();
                        commandStarting = false;
                        break;
                    }
                    if (panTargetX < 0 && panTargetY > 0) {
                        // Movement advances in whole steps of moveSpeed and is compared only
                        // afterwards. An offset of 10 at moveSpeed 4 scrolls 4, 4, 4 before the check
                        // succeeds.
                        if (encounterSteps > 0 && panY < encounterSteps) {
                            mapView.scroll(0, moveSpeed);
                            hero.shiftScreen(0, moveSpeed);
                            panY += moveSpeed;
                            break;
                        }
                        if (encounterSteps < 0 && panY > encounterSteps) {
                            mapView.scroll(0, -moveSpeed);
                            hero.shiftScreen(0, -moveSpeed);
                            panY -= moveSpeed;
                            break;
                        }
                        if (encounterSteps > 0 && panY >= encounterSteps || encounterSteps < 0 && panY <= encounterSteps) {
                            scriptLine++;
                            stepCount = 0;
                            encounterSteps = 0;
                            panX = 0;
                            panY = 0;
                            panTargetX = 0;
                            panTargetY = 0;
                            commandStarting = true;
                        }
                        break;
                    }
                    if (panTargetX > 0 && panTargetY < 0) {
                        if (stepCount > 0 && panX < stepCount) {
                            mapView.scroll(moveSpeed, 0);
                            hero.shiftScreen(moveSpeed, 0);
                            panX += moveSpeed;
                            break;
                        }
                        if (stepCount < 0 && panX > stepCount) {
                            mapView.scroll(-moveSpeed, 0);
                            hero.shiftScreen(-moveSpeed, 0);
                            panX -= moveSpeed;
                            break;
                        }
                        if (stepCount > 0 && panX >= stepCount || stepCount < 0 && panX <= stepCount) {
                            scriptLine++;
                            stepCount = 0;
                            encounterSteps = 0;
                            panX = 0;
                            panY = 0;
                            panTargetX = 0;
                            panTargetY = 0;
                            commandStarting = true;
                        }
                        break;
                    }
                    // Both axes step in the same frame and finish independently. An axis with
                    // offset 0 counts as reached on its first frame. The command advances only
                    // when panXDone and panYDone are both set, and both are cleared for the next
                    // use.
                    if (panTargetX >= 0 && panTargetY >= 0) {
                        if (stepCount > 0 && panX < stepCount) {
                            mapView.scroll(moveSpeed, 0);
                            hero.shiftScreen(moveSpeed, 0);
                            panX += moveSpeed;
                        } else if (stepCount < 0 && panX > stepCount) {
                            mapView.scroll(-moveSpeed, 0);
                            hero.shiftScreen(-moveSpeed, 0);
                            panX -= moveSpeed;
                        } else if (stepCount >= 0 && panX >= stepCount || stepCount < 0 && panX <= stepCount) {
                            panXDone = true;
                        }
                        if (encounterSteps > 0 && panY < encounterSteps) {
                            mapView.scroll(0, moveSpeed);
                            hero.shiftScreen(0, moveSpeed);
                            panY += moveSpeed;
                        } else if (encounterSteps < 0 && panY > encounterSteps) {
                            mapView.scroll(0, -moveSpeed);
                            hero.shiftScreen(0, -moveSpeed);
                            panY -= moveSpeed;
                        } else if (encounterSteps >= 0 && panY >= encounterSteps || encounterSteps < 0 && panY <= encounterSteps) {
                            panYDone = true;
                        }
                        if (panXDone && panYDone) {
                            scriptLine++;
                            stepCount = 0;
                            encounterSteps = 0;
                            panX = 0;
                            panY = 0;
                            panTargetX = 0;
                            panTargetY = 0;
                            commandStarting = true;
                            panXDone = false;
                            panYDone = false;
                        }
                    }
                    break;
                case 11:
                    // 主角自动行走
                    if (commandStarting) {
                        short dir = commandArgs[0];
                        short dest = commandArgs[1];
                        moveDirection = dir;
                        walkPose = true;
                        if (moveDirection == 1) {
                            moveDistance = hero.getY() - dest;
                            setWalkAnimation(1, walkPose);
                        } else if (moveDirection == 2) {
                            moveDistance = dest - hero.getY();
                            setWalkAnimation(2, walkPose);
                        } else if (moveDirection == 3) {
                            moveDistance = hero.getX() - dest;
                            setWalkAnimation(3, walkPose);
                        } else if (moveDirection == 4) {
                            moveDistance = dest - hero.getX();
                            setWalkAnimation(4, walkPose);
                        }
                        commandStarting = false;
                        break;
                    }
                    moveProgress += moveSpeed;
                    if (moveProgress < moveDistance) {
                        if (moveDirection == 1) {
                            stepUp();
                            break;
                        }
                        if (moveDirection == 2) {
                            stepDown();
                            break;
                        }
                        if (moveDirection == 3) {
                            stepLeft();
                            break;
                        }
                        if (moveDirection == 4) {
                            stepRight();
                        }
                        break;
                    }
                    scriptLine++;
                    moveProgress = 0;
                    moveDistance = 0;
                    commandStarting = true;
                    walkPose = false;
                    break;
                case 12: {
                    short who = commandArgs[0];
                    short action = commandArgs[1];
                    if (who == 1) {
                        hero.setAction(action);
                    } else if (who == 2) {
                        ally1.setAction(action);
                    } else if (who == 3) {
                        ally2.setAction(action);
                    } else if (who > 3) {
                        for (int i = 0; i < actorCount; i++) {
                            if (actorSprites[i][0] == who) {
                                mapSprites[actorSprites[i][1]].setAction(action);
                            }
                        }
                    }
                    scriptLine++;
                    break;
                }
                case 13:
                    // 播放一次特效动画
                    if (commandStarting) {
                        short x = commandArgs[0];
                        short y = commandArgs[1];
                        short action = commandArgs[2];
                        oneShotEffectSprite.setPosition(x, y);
                        oneShotEffectSprite.playAction(action, false);
                        commandStarting = false;
                        break;
                    }
                    oneShotEffectSprite.draw(bufferGraphics);
                    oneShotEffectSprite.nextFrame();
                    if (oneShotEffectSprite.finished) {
                        scriptLine++;
                        commandStarting = true;
                    }
                    break;
                case 14: {
                    short who;
                    if ((who = commandArgs[0]) == 2) {
                        ally1.setPosition(heroMapX, heroMapY);
                        ally1.setVisible(false);
                        ally1.setOffset(hero.getOffsetX(), hero.getOffsetY());
                        // The follower starts hidden at the leader's map position and shares the
                        // leader's screen offset. The static flag makes the follow state visible
                        // across instances.
                        ally1Following = true;
                    } else if (who == 3) {
                        ally2.setPosition(heroMapX, heroMapY);
                        ally2.setVisible(false);
                        ally2.setOffset(hero.getOffsetX(), hero.getOffsetY());
                        ally2Following = true;
                    }
                    scriptLine++;
                    break;
                }
                case 15: {
                    short who;
                    if ((who = commandArgs[0]) == 2) {
                        ally1.setVisible(false);
                        ally1Following = false;
                        // Stopping a follower hides it and clears its screen offset.
                        ally1.setOffset(0, 0);
                    } else if (who == 3) {
                        ally2.setVisible(false);
                        ally2Following = false;
                        ally2.setOffset(0, 0);
                    }
                    scriptLine++;
                    break;
                }
                case 16:
                    // Saves the battle ids and the leader's current position and facing as the
                    // return point, then switches loadTarget to 5.
                    fixedEnemyId = commandArgs[0];
                    fixedEnemyLevel = commandArgs[1];
                    escapeAllowed = false;
                    unloadScript(scriptIndex);
                    entryX = heroMapX;
                    entryY = heroMapY;
                    entryFacing = heroFacing;
                    // Script directions 1–4 become entry directions 3, 0, 1 and 2, while
                    // heroFacing keeps the 1–4 code. Any other value leaves both unchanged.
                    // Case 18 uses the same table.
                    if (entryFacing == 1) {
                        entryFacing = 3;
                        heroFacing = 1;
                    } else if (entryFacing == 2) {
                        entryFacing = 0;
                        heroFacing = 2;
                    } else if (entryFacing == 3) {
                        entryFacing = 1;
                        heroFacing = 3;
                    } else if (entryFacing == 4) {
                        entryFacing = 2;
                        heroFacing = 4;
                    }
                    loadTarget = 5;
                    wipeActive = true;
                    break;
                case 17:
                    // 播放动作，结束后切换到指定动作
                    if (commandStarting) {
                        // scriptActor and moveDirection are reused here. moveDirection holds the
                        // action to set once the one-shot action finishes.
                        scriptActor = commandArgs[0];
                        short action = commandArgs[1];
                        moveDirection = commandArgs[2];
                        if (scriptActor == 1) {
                            hero.playAction(action, false);
                        } else if (scriptActor == 2) {
                            ally1.playAction(action, false);
                        } else if (scriptActor == 3) {
                            ally2.playAction(action, false);
                        } else if (scriptActor > 3) {
                            for (int i = 0; i < actorCount; i++) {
                                if (actorSprites[i][0] == scriptActor) {
                                    // For NPCs scriptActor is replaced by the sprite index, and the
                                    // finish check below reads mapSprites[scriptActor].
                                    scriptActor = actorSprites[i][1];
                                    mapSprites[scriptActor].playAction(action, false);
                                }
                            }
                        }
                        commandStarting = false;
                        break;
                    }
                    if (scriptActor == 1) {
                        if (hero.finished) {
                            hero.setAction(moveDirection);
                            scriptActor = 0;
                            moveDirection = 0;
                            scriptLine++;
                            commandStarting = true;
                        }
                        break;
                    }
                    if (scriptActor == 2) {
                        if (ally1.finished) {
                            ally1.setAction(moveDirection);
                            scriptActor = 0;
                            moveDirection = 0;
                            scriptLine++;
                            commandStarting = true;
                        }
                        break;
                    }
                    if (scriptActor == 3) {
                        if (ally2.finished) {
                            ally2.setAction(moveDirection);
                            scriptActor = 0;
                            moveDirection = 0;
                            scriptLine++;
                            commandStarting = true;
                        }
                        break;
                    }
                    if (scriptActor > 3 && mapSprites[scriptActor].finished) {
                        mapSprites[scriptActor].setAction(moveDirection);
                        scriptActor = 0;
                        moveDirection = 0;
                        scriptLine++;
                        commandStarting = true;
                    }
                    break;
                case 18:
                    // 切换地图
                    nextMapId = commandArgs[0];
                    entryX = commandArgs[1];
                    entryY = commandArgs[2];
                    entryFacing = commandArgs[3];
                    if (entryFacing == 1) {
                        heroFacing = 1;
                        entryFacing = 3;
                    } else if (entryFacing == 2) {
                        heroFacing = 2;
                        entryFacing = 0;
                    } else if (entryFacing == 3) {
                        heroFacing = 3;
                        entryFacing = 1;
                    } else if (entryFacing == 4) {
                        heroFacing = 4;
                        entryFacing = 2;
                    }
                    unloadScript(scriptIndex);
                    // loadTarget 4 performs the map change to nextMapId at (entryX, entryY).
                    // scriptLine is advanced first so the script resumes after this command.
                    loadTarget = 4;
                    wipeActive = true;
                    scriptLine++;
                    break;
                case 19: {
                    short who = commandArgs[0];
                    short visibleFlag;
                    boolean visible;
                    // Any nonzero flag means visible.
                    if ((visibleFlag = commandArgs[1]) == 0) {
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
                        for (int i = 0; i < actorCount; i++) {
                            if (actorSprites[i][0] == who) {
                                mapSprites[actorSprites[i][1]].setVisible(visible);
                            }
                        }
                    }
                    scriptLine++;
                    break;
                }
                case 20: {
                    popupText = (String) scriptStrings.elementAt(commandArgs[0]);
                    // 44 is ','. The text is a comma list of numbers, each of which must fit a
                    // byte (-128..127).
                    String[] parts = TextRenderer.split(popupText, 44);
                    int length = parts.length;
                    byte[] values = new byte[length];
                    for (int i = 0; i < length; i++) {
                        values[i] = Byte.parseByte(parts[i]);
                    }
                    blockedExits = values;
                    scriptLine++;
                    break;
                }
                case 21:
                    questHint = (String) scriptStrings.elementAt(commandArgs[0]);
                    scriptLine++;
                    break;
                case 22: {
                    // 任务奖励：物品、金钱和经验
                    popupText = (String) scriptStrings.elementAt(commandArgs[0]);
                    int[] itemIndexes = TextRenderer.toIntArray(TextRenderer.split(popupText, 44));
                    short gold = commandArgs[1];
                    short exp = commandArgs[2];
                    int length = itemIndexes.length;
                    // Items, money and experience are granted only on the first frame. Later
                    // frames only draw the summary box.
                    if (commandStarting) {
                        // Each grant receives the result of Item.copy, not the template held in
                        // items.
                        for (int i = 0; i < length; i++) {
                            addItem(Item.copy((Item) itemCatalogue.elementAt(itemIndexes[i])));
                        }
                        silver += gold;
                        gainPartyExp(exp);
                        commandStarting = false;
                        break;
                    }
                    Vector rewards = new Vector();
                    for (int i = 0; i < length; i++) {
                        rewards = mergeItem(rewards, (Item) itemCatalogue.elementAt(itemIndexes[i]));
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
                    drawMessageBox(bufferGraphics, textBoxImage, lines);
                    break;
                }
                case 23:
                    // Item ids and prices are parallel comma lists, so index i of one matches
                    // index i of the other.
                    commonDrops = TextRenderer.toIntArray(TextRenderer.split((String) scriptStrings.elementAt(commandArgs[0]), 44));
                    rareDrops = TextRenderer.toIntArray(TextRenderer.split((String) scriptStrings.elementAt(commandArgs[1]), 44));
                    battleGold = commandArgs[2];
                    scriptLine++;
                    break;
                case 24: {
                    // 开关画面震动
                    short shakeFlag;
                    if ((shakeFlag = commandArgs[0]) == 0) {
                        screenShaking = false;
                        // Turning shake off moves the translation back to the origin by applying
                        // the negation of the current offset.
                        int translateX = bufferGraphics.getTranslateX();
                        int translateY = bufferGraphics.getTranslateY();
                        bufferGraphics.translate(0 - translateX, 0 - translateY);
                    } else {
                        screenShaking = true;
                        // Turning shake on restarts the timing counter.
                        shakeFrame = 0;
                    }
                    scriptLine++;
                    break;
                }
                case 25: {
                    short x = commandArgs[0];
                    short y = commandArgs[1];
                    short action = commandArgs[2];
                    short show;
                    if ((show = commandArgs[3]) == 0) {
                        loopEffectSprite.setVisible(false);
                        loopEffectShown = false;
                    } else {
                        loopEffectSprite.setPosition(x, y);
                        loopEffectSprite.playAction(action, true);
                        loopEffectShown = true;
                    }
                    scriptLine++;
                    break;
                }
                case 26: {
                    short who;
                    if ((who = commandArgs[0]) == 2) {
                        ally1Absent = true;
                        // partySize is changed together with the away flag. Only ids 2 and 3 are
                        // handled, and other ids just advance the pointer.
                        partySize--;
                    } else if (who == 3) {
                        ally2Absent = true;
                        partySize--;
                    }
                    scriptLine++;
                    break;
                }
                case 27: {
                    short who;
                    if ((who = commandArgs[0]) == 2) {
                        ally1Absent = false;
                        partySize++;
                    } else if (who == 3) {
                        ally2Absent = false;
                        partySize++;
                    }
                    scriptLine++;
                    break;
                }
                case 28:
                    // 传送：在原位置播放动画，再移到新位置播放动画
                    if (commandStarting) {
                        short who;
                        if ((who = commandArgs[0]) == 2) {
                            teleportSprite.setOffsetX(hero.getOffsetX());
                            teleportSprite.setOffsetY(hero.getOffsetY());
                            teleportSprite.setPosition(ally1.getX(), ally1.getY());
                        } else if (who == 3) {
                            teleportSprite.setOffsetX(hero.getOffsetX());
                            teleportSprite.setOffsetY(hero.getOffsetY());
                            teleportSprite.setPosition(ally2.getX(), ally2.getY());
                        } else if (who > 3) {
                            for (int i = 0; i < actorCount; i++) {
                                if (actorSprites[i][0] == who) {
                                    teleportSprite.setPosition(mapSprites[actorSprites[i][1]].getX(), mapSprites[actorSprites[i][1]].getY());
                                    teleportSprite.setOffsetX(hero.getOffsetX());
                                    teleportSprite.setOffsetY(hero.getOffsetY());
                                }
                            }
                        }
                        teleportSprite.playAction(0, false);
                        commandStarting = false;
                    } else if (teleportVanishing) {
                        if (teleportSprite.finished) {
                            short who = commandArgs[0];
                            short x = commandArgs[1];
                            short y = commandArgs[2];
                            if (who == 2) {
                                ally1.setVisible(false);
                                ally1.setX(x);
                                ally1.setY(y);
                            } else if (who == 3) {
                                ally2.setVisible(false);
                                ally2.setX(x);
                                ally2.setY(y);
                            } else if (who > 3) {
                                for (int i = 0; i < actorCount; i++) {
                                    if (actorSprites[i][0] == who) {
                                        mapSprites[actorSprites[i][1]].setVisible(false);
                                        mapSprites[actorSprites[i][1]].setX(x);
                                        mapSprites[actorSprites[i][1]].setY(y);
                                    }
                                }
                            }
                            teleportSprite.setPosition(x, y);
                            teleportSprite.playAction(1, false);
                            teleportVanishing = false;
                        }
                    } else if (teleportSprite.finished) {
                        short who;
                        if ((who = commandArgs[0]) == 2) {
                            ally1.setVisible(true);
                        } else if (who == 3) {
                            ally2.setVisible(true);
                        } else if (who > 3) {
                            for (int i = 0; i < actorCount; i++) {
                                if (actorSprites[i][0] == who) {
                                    mapSprites[actorSprites[i][1]].setVisible(true);
                                }
                            }
                        }
                        commandStarting = true;
                        teleportVanishing = true;
                        scriptLine++;
                    }
                    // The teleport animation is drawn and advanced on every frame of all three
                    // phases.
                    teleportSprite.draw(bufferGraphics);
                    teleportSprite.nextFrame();
                    break;
                case 29: {
                    short mode = commandArgs[0];
                    short photoId = commandArgs[1];
                    if (mode == 0) {
                        // Mode 0 loads the image "/photo/<id>.p" and the sprite data
                        // "/photo/<id>.s". Any other mode drops the sprite.
                        StringBuffer imagePath = new StringBuffer("/photo/");
                        imagePath.append(photoId).append(".p");
                        Image image = Image.createImage(imagePath.toString());
                        StringBuffer spritePath = new StringBuffer("/photo/");
                        spritePath.append(photoId).append(".s");
                        teleportSprite = new Sprite(spritePath.toString(), image);
                    } else {
                        teleportSprite = null;
                    }
                    scriptLine++;
                    break;
                }
                case 31: {
                    // 黑底文字淡入淡出
                    String text = (String) scriptStrings.elementAt(commandArgs[0]);
                    String[] lines = TextRenderer.split(text, 44);
                    // Lines are separated by a one-pixel gap, so n lines take n line heights plus
                    // n - 1 pixels.
                    int textHeight = lines.length * TextRenderer.lineHeight() + lines.length - 1;
                    // Blue rises 5 per frame to 255 (51 frames), then falls back to 0. The command
                    // advances only when the fade-out reaches 0, which leaves fadingIn true for
                    // the next use.
                    if (fadingIn) {
                        fadeLevel += 5;
                        if (fadeLevel >= 255) {
                            fadeLevel = 255;
                            fadingIn = false;
                        }
                    } else {
                        fadeLevel -= 5;
                        if (fadeLevel <= 0) {
                            fadeLevel = 0;
                            fadingIn = true;
                            scriptLine++;
                        }
                    }
                    bufferGraphics.setColor(0, 0, 0);
                    bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
                    bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
                    bufferGraphics.setColor(0, 0, fadeLevel);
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
			// The slot at the current depth is written before the depth grows. callStack needs
			// more rows than the deepest nesting, or the write throws before any state changes.
			callStack[callDepth][0] = scriptIndex;
			callStack[callDepth][1] = scriptLine;
			callDepth++;
			scriptIndex = commandArgs[0];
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
			callDepth--;
			scriptIndex = callStack[callDepth][0];
			// Adding 1 resumes the walk at the sibling after the child that was being visited when
			// the push happened.
			scriptLine = (short) (callStack[callDepth][1] + 1);
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	private static void resetScriptStack() {
		try {
			callDepth = 0;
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
		Image image = this.textBoxImage;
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
        // Every phase finishes at 100. If a step throws, loadProgress is returned unchanged from the
        // failed step.
        try {
            // A step of 0 or below starts a fresh load for any phase. loadProgress is set to 1 so the
            // phase's first step also runs in this same call.
            if (loadProgress <= 0) {
                this.resetScene();
                this.releaseTitleImages();
                loadProgress = 1;
                this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/23.p")));
                this.loadingScreenImage = this.imageLoader.createImage(1);
                this.setInput(new DataInputStream("".getClass().getResourceAsStream("/role/42.p")));
                Image image = this.imageLoader.createImage(1);
                this.setInput(null);
                this.loadingBarSprite = new Sprite("/role/42.s", image);
                this.loadingBarSprite.setAction(0);
            }

            if (loadTarget == 4) {
                if (loadProgress < 2) {
                    this.blockedExitTimer = 40;
                    fromTitle = false;
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/shadow/")).append(sceneId);
                    buffer.append(".d");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    loadProgress = 10;
                } else if (loadProgress < 11) {
                    // These reads must match the file order. mapFileId later names the .m map file,
                    // mapImageId the .p map image, and musicId the music file.
                    this.placeName = this.readUtf();
                    this.mapFileId = readByte();
                    this.mapImageId = readByte();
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
                        this.mapSpriteData = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.mapSpriteData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                    } else {
                        // An empty block leaves the layer null, and the counts at step 50 treat
                        // null as zero sprites.
                        this.mapSpriteData = null;
                    }
                    loadProgress = 11;
                } else if (loadProgress < 12) {
                    byte[] data;
                    // This block is read without a zero-length check. The file must always carry
                    // at least its two dimension bytes, and exitData is used at step 50
                    // without a null check.
                    this.readBytes(data = new byte[readShort()]);
                    byte rows = data[0];
                    byte cols = data[1];
                    this.exitData = new int[rows][cols];
                    int offset = 2;
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            this.exitData[row][col] = this.bytesToShort(data, offset);
                            offset += 2;
                        }
                    }
                    loadProgress = 12;
                } else if (loadProgress < 13) {
                    // returningFromBattle being true means the map is being reloaded after a battle.
                    short npcSize = readShort();
                    if (!this.returningFromBattle) {
                        if (npcSize > 0) {
                            byte[] data;
                            this.readBytes(data = new byte[npcSize]);
                            byte rows = data[0];
                            byte cols = data[1];
                            this.npcBounds = new int[rows][cols];
                            // npcMotion column 0 is filled here. Columns 1 and 2 are only read at
                            // step 50 after a battle and are not filled by this method.
                            this.npcMotion = new int[rows][3];
                            int offset = 2;
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    this.npcBounds[row][col] = this.bytesToShort(data, offset);
                                    offset += 2;
                                }
                            }
                            for (int row = 0; row < rows; row++) {
                                // Facing is derived from the start point (cols 0,1) to the end
                                // point (cols 2,3), with horizontal movement taking priority.
                                // Codes are right 4, left 3, down 2, up 1, and no movement leaves
                                // 0. Example: (10,5) to (10,2) gives dy -3, so code 1.
                                int dx = this.npcBounds[row][2] - this.npcBounds[row][0];
                                int dy = this.npcBounds[row][3] - this.npcBounds[row][1];
                                if (dx > 0) {
                                    this.npcMotion[row][0] = 4;
                                } else if (dx < 0) {
                                    this.npcMotion[row][0] = 3;
                                } else if (dy > 0) {
                                    this.npcMotion[row][0] = 2;
                                } else if (dy < 0) {
                                    this.npcMotion[row][0] = 1;
                                }
                            }
                            byte[] monsterData;
                            // The monster block is one length byte followed by: count, count
                            // monster ids, then the minimum and maximum spawn level. Example:
                            // bytes 2,5,9,3,6 give monsters 5 and 9 at levels 3 to 6. The length
                            // must be at least count + 3.
                            this.readBytes(monsterData = new byte[readByte()]);
                            byte monsterCount = monsterData[0];
                            this.monsterIds = new int[monsterCount];
                            for (int row = 0; row < monsterCount; row++) {
                                this.monsterIds[row] = monsterData[row + 1];
                            }
                            this.monsterLevels = new int[2];
                            this.monsterLevels[0] = monsterData[monsterCount + 1];
                            this.monsterLevels[1] = monsterData[monsterCount + 2];
                            // Each drop list is a count byte followed by that many shorts.
                            byte countA = readByte();
                            this.commonDrops = new int[countA];
                            for (int row = 0; row < countA; row++) {
                                this.commonDrops[row] = readShort();
                            }
                            byte countB = readByte();
                            this.rareDrops = new int[countB];
                            for (int row = 0; row < countB; row++) {
                                this.rareDrops[row] = readShort();
                            }
                        } else {
                            this.npcBounds = null;
                        }
                    } else if (npcSize > 0) {
                        // When returning from a battle, the NPC block and the monster block are
                        // skipped by length, but the two drop lists are still read. This keeps the
                        // stream aligned with the normal layout and restores the drop pools that
                        // the battle overwrote. npcBounds, monsterIds and monsterLevels keep their
                        // earlier values.
                        this.skipBytes((long) npcSize);
                        this.skipBytes((long) readByte());
                        byte countA = readByte();
                        this.commonDrops = new int[countA];
                        for (int row = 0; row < countA; row++) {
                            this.commonDrops[row] = readShort();
                        }
                        byte countB = readByte();
                        this.rareDrops = new int[countB];
                        for (int row = 0; row < countB; row++) {
                            this.rareDrops[row] = readShort();
                        }
                    }

                    short chestSize;
                    if ((chestSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[chestSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.chestTable = new int[rows][cols];
                        this.chestItemLists = new String[rows];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.chestTable[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                            // The messages are not inside the chest byte block. One UTF string per
                            // row follows the block in the stream, in row order, so the block is
                            // read in full before the first message.
                            this.chestItemLists[row] = this.readUtf();
                        }
                    } else {
                        this.chestTable = null;
                    }

                    short eventSize;
                    if ((eventSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[eventSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.eventTable = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.eventTable[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                        // markerCount becomes 1 when any event row matches storyEventId, which
                        // reserves one array slot for the spawn marker. Nothing in this method
                        // sets it back to 0.
                        for (int row = 0; row < this.eventTable.length; row++) {
                            if (this.eventTable[row][0] == storyEventId) {
                                this.markerCount = 1;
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
                                // Only rows for the current storyEventId matter. Kind 2 places the
                                // ally, kind 3 places ally2, and kinds above 3 become extra
                                // sprites. Kinds 0 and 1 are ignored.
                                if (entries[row][0] == storyEventId) {
                                    if (entries[row][1] == 2) {
                                        ally1.setAction(entries[row][2]);
                                        ally1.setPosition(entries[row][3], entries[row][4]);
                                        // ally1 and ally2 are static and must already exist
                                        // before a scene with these rows loads.
                                        ally1.setOffset(0, 0);
                                        ally1Following = true;
                                    } else if (entries[row][1] == 3) {
                                        ally2.setAction(entries[row][2]);
                                        ally2.setPosition(entries[row][3], entries[row][4]);
                                        ally2.setOffset(0, 0);
                                        ally2Following = true;
                                    } else if (entries[row][1] > 3) {
                                        extraCount++;
                                    }
                                }
                            }
                            if (extraCount > 0) {
                                int target = 0;
                                this.actorData = new int[extraCount][extraCols];
                                this.actorSprites = new int[extraCount][2];
                                for (int row = 0; row < extraRows; row++) {
                                    for (int col = 0; col < extraCols; col++) {
                                        // The inner loop acts only at col 0, so each matching row
                                        // is copied exactly once. target ends equal to extraCount.
                                        if (col == 0 && entries[row][0] == storyEventId && entries[row][1] > 3) {
                                            for (int copy = 0; copy < extraCols; copy++) {
                                                this.actorData[target][copy] = entries[row][copy];
                                            }
                                            target++;
                                        }
                                    }
                                }
                            } else {
                                this.actorData = null;
                            }
                        } else {
                            this.actorData = null;
                        }
                    } else {
                        this.eventTable = null;
                    }

                    short roleSize;
                    if ((roleSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[roleSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.shopNpcData = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.shopNpcData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                    } else {
                        this.shopNpcData = null;
                    }

                    short bossSize;
                    if ((bossSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[bossSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.guardData = new int[rows][cols];
                        this.guardFacing = new int[rows];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.guardData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                        for (int row = 0; row < rows; row++) {
                            // This uses the same facing codes as the NPCs, comparing the position
                            // in cols 2,3 against cols 5,6. Each boss row must have at least 7
                            // columns.
                            int dx = this.guardData[row][2] - this.guardData[row][5];
                            int dy = this.guardData[row][3] - this.guardData[row][6];
                            if (dx > 0) {
                                this.guardFacing[row] = 4;
                            } else if (dx < 0) {
                                this.guardFacing[row] = 3;
                            } else if (dy > 0) {
                                this.guardFacing[row] = 2;
                            } else if (dy < 0) {
                                this.guardFacing[row] = 1;
                            }
                        }
                    } else {
                        this.guardData = null;
                    }

                    String dialogText;
                    // The string "0" means the scene has no dialog.
                    if ((dialogText = this.readUtf()).equals("0")) {
                        this.guardLines = null;
                    } else {
                        this.guardLines = TextRenderer.split(dialogText, 124);
                    }
                    this.setInput(null);
                    loadProgress = 20;
                } else if (loadProgress < 21) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/map/")).append(this.mapFileId);
                    buffer.append(".m");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    loadProgress = 30;
                } else if (loadProgress < 31) {
                    // loadMap reads the /map/<mapFileId>.m stream opened in the previous step. That
                    // stream is released in the next step.
                    this.loadMap();
                    loadProgress = 40;
                } else if (loadProgress < 41) {
                    this.setInput(null);
                    loadProgress = 41;
                } else if (loadProgress < 42) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/map/")).append(this.mapImageId);
                    buffer.append(".p");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    loadProgress = 42;
                } else if (loadProgress < 43) {
                    this.backgroundImage = this.imageLoader.createImage(0);
                    loadProgress = 43;
                    this.setInput(null);
                } else if (loadProgress < 44) {
                    // These steps do no work and only advance the progress value.
                    loadProgress = 45;
                } else if (loadProgress < 46) {
                    loadProgress = 50;
                } else if (loadProgress < 51) {
                    // The sprite array is laid out in this order: map sprites, NPCs, chests,
                    // roles, bosses, extras, one optional spawn marker, then effects. Example: 5
                    // map, 2 NPC, 3 chest, 1 role, 1 boss, 2 extra, marker 1 and 4 effects give
                    // firstChestSprite 7, firstShopNpcSprite 10, objectSpriteCount 15 and spriteTotal 19.
                    this.mapSpriteCount = this.mapSpriteData != null ? this.mapSpriteData.length : 0;
                    this.exitCount = this.exitData.length;
                    this.mapNpcCount = this.npcBounds != null ? this.npcBounds.length : 0;
                    this.chestTotal = this.chestTable != null ? this.chestTable.length : 0;
                    this.actorCount = this.actorData != null ? this.actorData.length : 0;
                    this.shopNpcCount = this.shopNpcData != null ? this.shopNpcData.length : 0;
                    this.guardCount = this.guardData != null ? this.guardData.length : 0;
                    this.firstChestSprite = this.mapSpriteCount + this.mapNpcCount;
                    this.firstShopNpcSprite = this.firstChestSprite + this.chestTotal;
                    this.objectSpriteCount = this.firstShopNpcSprite + this.shopNpcCount + this.guardCount + this.actorCount + this.markerCount;
                    // There are three spare draw entries beyond the sprite count.
                    mapSprites = new Sprite[spriteTotal = this.objectSpriteCount + this.exitCount];
                    this.drawKinds = new int[spriteTotal + 3];
                    this.drawIndexes = new int[spriteTotal + 3];
                    this.drawDepths = new int[spriteTotal + 3];

                    // Images already loaded for map sprites, reused by sprite id
                    Image[] loadedImages = new Image[this.mapSpriteCount];
                    int[] loadedIds = new int[this.mapSpriteCount];
                    int loadedCount = 0;
                    for (int layer = 0; layer < this.mapSpriteCount; layer++) {
                        int spriteId = this.mapSpriteData[layer][0];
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
                            for (int id = 0; id < this.plainImageSpriteIds.length; id++) {
                                if (spriteId == this.plainImageSpriteIds[id]) {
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
                        (sprite = new Sprite(buffer.toString(), layerImage)).setPosition(this.mapSpriteData[layer][1], this.mapSpriteData[layer][2]);
                        sprite.setAction(0);
                        mapSprites[layer] = sprite;
                    }

                    // index walks the array in the layout order computed above. Every loop below
                    // must advance it exactly once for each sprite it stores, or later groups land
                    // in the wrong slots.
                    int index = 0;
                    if (this.mapSpriteData != null) {
                        index = this.mapSpriteCount;
                    }

                    // The NPC image is loaded even when the scene has no NPCs.
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/100.p")));
                    Image npcImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    if (!this.returningFromBattle) {
                        for (int npc = 0; npc < this.mapNpcCount; npc++) {
                            Sprite sprite;
                            (sprite = new Sprite("/sprite/100.s", npcImage)).setPosition(this.npcBounds[npc][0], this.npcBounds[npc][1]);
                            sprite.setAction(0);
                            mapSprites[index] = sprite;
                            index++;
                        }
                    } else {
                        for (int npc = 0; npc < this.mapNpcCount; npc++) {
                            Sprite sprite;
                            (sprite = new Sprite("/sprite/100.s", npcImage)).setPosition(this.npcMotion[npc][1], this.npcMotion[npc][2]);
                            sprite.setAction(0);
                            mapSprites[index] = sprite;
                            index++;
                        }
                        this.returningFromBattle = false;
                    }

                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/101.p")));
                    Image chestImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    for (int chest = 0; chest < this.chestTotal; chest++) {
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/101.s", chestImage)).setPosition(this.chestTable[chest][2], this.chestTable[chest][3]);
                        // chestTable col 0 indexes chestOpened, which is created in phase 3 with 49
                        // entries. Phase 3 must therefore run before any map load, and chest ids
                        // must be 0..48. Types 1-3 map to actions 0-2 when closed and 6-8 when
                        // opened. Any other type leaves the action unset.
                        if (this.chestOpened[this.chestTable[chest][0]] == 0) {
                            if (this.chestTable[chest][1] == 1) {
                                sprite.setAction(0);
                            } else if (this.chestTable[chest][1] == 2) {
                                sprite.setAction(1);
                            } else if (this.chestTable[chest][1] == 3) {
                                sprite.setAction(2);
                            }
                        } else if (this.chestTable[chest][1] == 1) {
                            sprite.setAction(6);
                        } else if (this.chestTable[chest][1] == 2) {
                            sprite.setAction(7);
                        } else if (this.chestTable[chest][1] == 3) {
                            sprite.setAction(8);
                        }
                        mapSprites[index] = sprite;
                        index++;
                    }

                    // shopNpcCount is the role count. Each role loads its own image, with no sharing as
                    // there is for map sprites.
                    for (int role = 0; role < this.shopNpcCount; role++) {
                        int roleId = this.shopNpcData[role][0];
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
                        (sprite = new Sprite(spriteBuffer.toString(), roleImage)).setPosition(this.shopNpcData[role][2], this.shopNpcData[role][3]);
                        sprite.setAction(this.shopNpcData[role][1]);
                        mapSprites[index] = sprite;
                        index++;
                    }

                    // Boss ids listed in plainImageGuardIds are built directly with Image.createImage.
                    for (int boss = 0; boss < this.guardCount; boss++) {
                        int roleId = this.guardData[boss][0];
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(roleId);
                        buffer.append(".p");
                        int plainImage = 0;
                        for (int id = 0; id < this.plainImageGuardIds.length; id++) {
                            if (roleId == this.plainImageGuardIds[id]) {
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
                        (sprite = new Sprite(spriteBuffer.toString(), bossImage)).setPosition(this.guardData[boss][2], this.guardData[boss][3]);
                        sprite.setAction(this.guardData[boss][1]);
                        mapSprites[index] = sprite;
                        index++;
                    }

                    // The flag sprites are rebuilt only when an event matches and buildEffectSprites
                    // is 1, and the flag is then cleared.
                    this.oneShotEffectSprite = null;
                    // Events are applied only when currentMapId equals eventMapId. The matching row's
                    // cols 1,2 become the spawn point used by the marker at the end of the layout.
                    if (currentMapId == this.eventMapId && this.eventTable != null) {
                        for (int event = 0; event < this.eventTable.length; event++) {
                            if (storyEventId == this.eventTable[event][0]) {
                                this.eventX = this.eventTable[event][1];
                                this.eventY = this.eventTable[event][2];
                                // The string pool is emptied before each script is started.
                                scriptStrings.removeAllElements();
                                // Event ids below 29 index the first script file directly, and
                                // later ids continue in the second file. Example: storyEventId 30
                                // goes to entry 2 of the second file.
                                if (storyEventId < 29) {
                                    this.initScript("/script1.bin");
                                    this.gotoScript(storyEventId);
                                } else {
                                    this.initScript("/script2.bin");
                                    this.gotoScript(storyEventId - 28);
                                }
                                this.eventArmed = true;
                                if (this.buildEffectSprites == 1) {
                                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/104.p")));
                                    Image flagImage = this.imageLoader.createImage(1);
                                    this.setInput(null);
                                    this.oneShotEffectSprite = new Sprite("/sprite/104.s", flagImage);
                                    this.loopEffectSprite = new Sprite("/sprite/104.s", flagImage);
                                    this.buildEffectSprites = 0;
                                }
                                if (this.actorCount > 0) {
                                    for (int extra = 0; extra < this.actorCount; extra++) {
                                        int roleId = this.actorData[extra][1];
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
                                        if (this.actorData[extra][2] != 99) {
                                            sprite.setAction(this.actorData[extra][2]);
                                        } else {
                                            sprite.setVisible(false);
                                        }
                                        sprite.setPosition(this.actorData[extra][3], this.actorData[extra][4]);
                                        mapSprites[index] = sprite;
                                        // This records the slot number so the extra sprite can be
                                        // found later by role id.
                                        this.actorSprites[extra][0] = roleId;
                                        this.actorSprites[extra][1] = index;
                                        index++;
                                    }
                                    // actorData is dropped once its sprites are built. actorSprites
                                    // keeps each role id paired with its slot in mapSprites.
                                    this.actorData = null;
                                }
                            }
                        }
                        // The event table is dropped once applied, so it stays null until the next
                        // scene read.
                        this.eventTable = null;
                    }

                    // The marker uses eventX and eventY. If the event branch above did not run,
                    // these still hold the values from an earlier load.
                    if (this.markerCount != 0) {
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/98.p")));
                        Image spawnImage = this.imageLoader.createImage(1);
                        this.setInput(null);
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/98.s", spawnImage)).setPosition(this.eventX, this.eventY);
                        mapSprites[index] = sprite;
                        mapSprites[index].setAction(0);
                        index++;
                    }

                    Image layoutImage = Image.createImage("/sprite/0.p");
                    this.setInput(null);
                    for (int effect = 0; effect < this.exitCount; effect++) {
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/0.s", layoutImage)).setPosition(this.exitData[effect][1], this.exitData[effect][2]);
                        sprite.setAction(0);
                        mapSprites[index] = sprite;
                        index++;
                    }

                    // The hero starts at entryX and entryY, facing by entryFacing. heroMapX and
                    // heroMapY remember that start point.
                    this.hero.setPosition(this.entryX, this.entryY);
                    this.hero.setAction(this.entryFacing);
                    this.heroMapX = this.entryX;
                    this.heroMapY = this.entryY;
                    this.hero.setOffset(this.cameraX, this.cameraY);
                    if (!this.heroShown) {
                        this.hero.setVisible(false);
                    }
                    loadProgress = 60;
                } else if (loadProgress < 61) {
                    // currentMapId 33, 34 and 35 build no MapView. Since currentMapId starts at 34, no
                    // view is built until it changes.
                    if (currentMapId != 33 && currentMapId != 34 && currentMapId != 35) {
                        this.mapView = new MapView(GameConfig.screenWidth, 320, 16);
                        this.mapView.setTiles(this.backgroundImage, this.tileMap);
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
                    loadProgress = 70;
                } else if (loadProgress < 71) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/role/0.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.memberFaceSprite = new Sprite("/role/0.s", image);
                    this.memberFaceSprite.setVisible(false);
                    this.memberFaceSprite.setPosition(160, 202);
                    loadProgress = 80;
                } else if (loadProgress < 81) {
                    this.panelImage = Image.createImage("/photo/11.p");
                    this.emoteImage = Image.createImage("/photo/13.p");
                    loadProgress = 89;
                } else if (loadProgress < 90) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/14.p")));
                    this.textBoxImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.footShadowImage = Image.createImage("/photo/21.p");
                    loadProgress = 95;
                } else if (loadProgress < 96) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/105.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.pauseStripSprite = new Sprite("/sprite/105.s", image);
                    this.pauseStripSprite.setVisible(false);
                    this.pauseStripSprite.setPosition(5, 198);
                    // Only currentMapId values below 33 have a glow image, /shadow/<currentMapId>.p.
                    if (currentMapId < 33) {
                        this.minimapImage = Image.createImage(new StringBuffer("/shadow/").append(currentMapId).append(".p").toString());
                    }
                    loadProgress = 98;
                } else if (loadProgress < 100) {
                    // Example: musicId 7 loads 7.m. It plays only while sound is on.
                    SoundManager.load(0, new StringBuffer(String.valueOf(String.valueOf(this.musicId))).append(".m").toString(), "audio/midi", false);
                    if (GameConfig.soundEnabled) {
                        SoundManager.play(0, 0, -1, 0);
                    }
                    loadProgress = 100;
                }
            } else if (loadTarget == 5) {
                if (loadProgress < 2) {
                    menuOpen = false;
                    this.memberFaceSprite.setVisible(false);
                    this.turnOrder = new Vector();
                    this.partyUnits = new Vector();
                    this.fallenParty = null;
                    this.enemyUnits = new Vector();
                    this.slotEffectSprites = new Vector();
                    int roll;
                    // The roll is drawn only for random encounters (fixedEnemyId 0). Rolls 0-9 give
                    // one enemy, 10-39 give two and 40 or more give three. Fixed battles always
                    // have one.
                    if (this.fixedEnemyId == 0 && (roll = TextRenderer.random(100)) >= 10) {
                        if (roll < 40) {
                            this.battleEnemyCount = 2;
                        } else if (roll <= 100) {
                            this.battleEnemyCount = 3;
                        }
                    } else {
                        this.battleEnemyCount = 1;
                    }
                    this.showLogo = true;
                    // The battle needs only 10 draw entries. These replace the map-sized arrays,
                    // and the next map load rebuilds them.
                    this.drawKinds = new int[10];
                    this.drawIndexes = new int[10];
                    this.drawDepths = new int[10];
                    int battleMapId;
                    // The battle backdrop depends on currentMapId: 10, 12, 13 and 15 use map 121; the
                    // second list uses 122; every other value uses 120.
                    if (currentMapId != 10 && currentMapId != 12 && currentMapId != 13 && currentMapId != 15) {
                        if (currentMapId != 3 && currentMapId != 9 && currentMapId != 11 && currentMapId != 14 && currentMapId != 16 && currentMapId != 17 && currentMapId != 24 && currentMapId != 31
                                && currentMapId != 32) {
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
                    loadProgress = 10;
                } else if (loadProgress < 11) {
                    // Each battle creates a new ImageLoader, and the map load reuses whichever one
                    // is current.
                    this.imageLoader = new ImageLoader();
                    this.backgroundImage = this.imageLoader.createImage(0);
                    this.setInput(null);
                    loadProgress = 11;
                } else if (loadProgress < 12) {
                    this.hero.setPosition(184, 166);
                    this.hero.setOffset(0, 0);
                    this.hero.setSlot(0);
                    this.hero.setName("\u90d1\u5b87");
                    // A unit at 0 hp is still added as a battler but shown down and kept out of
                    // partyUnits. partyUnits holds only units that can act.
                    if (this.hero.hp == 0) {
                        this.hero.setAction(this.hero.getDeathState());
                    } else {
                        this.hero.setAction(this.hero.getIdleState());
                        this.partyUnits.addElement(this.hero);
                    }
                    this.insertSorted(this.hero);
                    loadProgress = 12;
                } else if (loadProgress < 13) {
                    // The ally joins in slot 1 only while ally1Absent is false. ally2
                    // likewise joins in slot 2 only while ally2Absent is false.
                    if (!ally1Absent) {
                        ally1.setPosition(215, 190);
                        ally1.setSlot(1);
                        ally1.setOffset(0, 0);
                        if (ally1.hp == 0) {
                            ally1.setAction(ally1.getDeathState());
                        } else {
                            ally1.setAction(ally1.getIdleState());
                            this.partyUnits.addElement(ally1);
                        }
                        this.insertSorted(ally1);
                    }
                    loadProgress = 20;
                } else if (loadProgress < 21) {
                    if (!ally2Absent) {
                        ally2.setPosition(184, 240);
                        ally2.setSlot(2);
                        ally2.setOffset(0, 0);
                        if (ally2.hp == 0) {
                            ally2.setAction(ally2.getDeathState());
                        } else {
                            ally2.setAction(ally2.getIdleState());
                            this.partyUnits.addElement(ally2);
                        }
                        this.insertSorted(ally2);
                    }
                    loadProgress = 30;
                } else if (loadProgress < 31) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/104.p")));
                    Image image = this.imageLoader.createImage(1);
                    // The three slot sprites share one image and sit at the party's slot
                    // positions. They are hidden until needed.
                    this.slot1EffectSprite = new Sprite("/sprite/104.s", image);
                    this.slot1EffectSprite.setPosition(184, 160);
                    this.slot1EffectSprite.playAction(16, false);
                    this.slot1EffectSprite.setVisible(false);
                    this.slot2EffectSprite = new Sprite("/sprite/104.s", image);
                    this.slot2EffectSprite.setPosition(215, 190);
                    this.slot2EffectSprite.playAction(16, false);
                    this.slot2EffectSprite.setVisible(false);
                    this.slot3EffectSprite = new Sprite("/sprite/104.s", image);
                    this.slot3EffectSprite.setPosition(184, 240);
                    this.slot3EffectSprite.playAction(16, false);
                    this.slot3EffectSprite.setVisible(false);
                    loadProgress = 40;
                } else if (loadProgress < 41) {
                    // Seven fields per monster, separated by '|'
                    String[] entries = TextRenderer.split(TextRenderer.readText("/monster.txt").trim(), 124);
                    this.slotEffectSprites.addElement(this.slot1EffectSprite);
                    this.slotEffectSprites.addElement(this.slot2EffectSprite);
                    this.slotEffectSprites.addElement(this.slot3EffectSprite);
                    if (this.battleEnemyCount == 1) {
                        if (this.fixedEnemyId == 0) {
                            int pick = TextRenderer.random(this.monsterIds.length);
                            // monster.txt has seven fields per monster, and ids are 1-based. Field
                            // base+1 is the role id used for the image path. Example: monster 3
                            // gives base 14 and reads field 15.
                            int base = (this.monsterIds[pick] - 1) * 7;
                            int level = TextRenderer.randomRange(this.monsterLevels[0], this.monsterLevels[1]);
                            StringBuffer buffer;
                            (buffer = new StringBuffer("/role/")).append(entries[base + 1]);
                            buffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            Image image = this.imageLoader.createImage(1);
                            this.setInput(null);
                            StringBuffer spriteBuffer;
                            (spriteBuffer = new StringBuffer("/role/")).append(entries[base + 1]);
                            spriteBuffer.append(".s");
                            this.secondEnemy = new Unit(spriteBuffer.toString(), image);
                            this.secondEnemy.setPosition(80, 190);
                            this.secondEnemy.setSlot(1);
                            // loadEnemy returns the unit to keep, so the field is reassigned from
                            // its result.
                            this.secondEnemy = this.loadEnemy(this.secondEnemy, level, entries, base);
                            // Gold is based on the level of the last enemy created and the enemy
                            // count.
                            this.battleGold = TextRenderer.calcGold(this.secondEnemy.getLevel(), 1);
                        } else {
                            // A non-zero fixedEnemyId names a 1-based monster row directly. Its
                            // level comes from fixedEnemyLevel rather than the spawn range.
                            this.enemyRowOffset = (this.fixedEnemyId - 1) * 7;
                            StringBuffer buffer;
                            (buffer = new StringBuffer("/role/")).append(entries[this.enemyRowOffset + 1]);
                            buffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            Image image = this.imageLoader.createImage(1);
                            this.setInput(null);
                            StringBuffer spriteBuffer;
                            (spriteBuffer = new StringBuffer("/role/")).append(entries[this.enemyRowOffset + 1]);
                            spriteBuffer.append(".s");
                            this.secondEnemy = new Unit(spriteBuffer.toString(), image);
                            this.secondEnemy.setPosition(80, 190);
                            this.secondEnemy.setSlot(1);
                            this.secondEnemy = this.loadEnemy(this.secondEnemy, this.fixedEnemyLevel, entries, this.enemyRowOffset);
                        }
                    } else if (this.battleEnemyCount == 2) {
                        Image[] images = new Image[2];
                        int[] ids = new int[2];
                        int firstPick = TextRenderer.random(this.monsterIds.length);
                        int firstBase = (this.monsterIds[firstPick] - 1) * 7;
                        int firstLevel = TextRenderer.randomRange(this.monsterLevels[0], this.monsterLevels[1]);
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
                        this.firstEnemy = new Unit(spriteBuffer.toString(), image);
                        // Enemy slots: slot 0 at (48,162), slot 1 at (80,190), slot 2 at (48,240).
                        // A single enemy takes slot 1, and two enemies take slots 0 and 2.
                        this.firstEnemy.setPosition(48, 162);
                        this.firstEnemy.setSlot(0);
                        this.firstEnemy = this.loadEnemy(this.firstEnemy, firstLevel, entries, firstBase);
                        int secondPick = TextRenderer.random(this.monsterIds.length);
                        int secondBase = (this.monsterIds[secondPick] - 1) * 7;
                        int secondLevel = TextRenderer.randomRange(this.monsterLevels[0], this.monsterLevels[1]);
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
                        this.thirdEnemy = new Unit(secondSprite.toString(), secondImage);
                        this.thirdEnemy.setPosition(48, 240);
                        this.thirdEnemy.setSlot(2);
                        this.thirdEnemy = this.loadEnemy(this.thirdEnemy, secondLevel, entries, secondBase);
                        this.battleGold = TextRenderer.calcGold(this.thirdEnemy.getLevel(), 2);
                    } else if (this.battleEnemyCount == 3) {
                        Image[] images = new Image[3];
                        int[] ids = new int[3];
                        int firstPick = TextRenderer.random(this.monsterIds.length);
                        int firstBase = (this.monsterIds[firstPick] - 1) * 7;
                        int firstLevel = TextRenderer.randomRange(this.monsterLevels[0], this.monsterLevels[1]);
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
                        this.firstEnemy = new Unit(spriteBuffer.toString(), image);
                        this.firstEnemy.setPosition(48, 162);
                        this.firstEnemy.setSlot(0);
                        this.firstEnemy = this.loadEnemy(this.firstEnemy, firstLevel, entries, firstBase);
                        int secondPick = TextRenderer.random(this.monsterIds.length);
                        int secondBase = (this.monsterIds[secondPick] - 1) * 7;
                        int secondLevel = TextRenderer.randomRange(this.monsterLevels[0], this.monsterLevels[1]);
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
                        this.secondEnemy = new Unit(secondSprite.toString(), secondImage);
                        this.secondEnemy.setPosition(80, 190);
                        this.secondEnemy.setSlot(1);
                        this.secondEnemy = this.loadEnemy(this.secondEnemy, secondLevel, entries, secondBase);
                        int thirdPick = TextRenderer.random(this.monsterIds.length);
                        int thirdBase = (this.monsterIds[thirdPick] - 1) * 7;
                        int thirdLevel = TextRenderer.randomRange(this.monsterLevels[0], this.monsterLevels[1]);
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
                        this.thirdEnemy = new Unit(thirdSprite.toString(), thirdImage);
                        this.thirdEnemy.setPosition(48, 240);
                        this.thirdEnemy.setSlot(2);
                        this.thirdEnemy = this.loadEnemy(this.thirdEnemy, thirdLevel, entries, thirdBase);
                        this.battleGold = TextRenderer.calcGold(this.thirdEnemy.getLevel(), 3);
                    }
                    this.setInput(null);
                    loadProgress = 41;
                } else if (loadProgress < 42) {
                    if (this.fixedEnemyId == 0) {
                        int rolled = 0;
                        if (TextRenderer.random(100) >= 30) {
                            this.hasDrops = true;
                            rolled = 1;
                            // Each list holds at most two entries per enemy, one base pick plus
                            // one bonus. Three enemies therefore need at most 6 slots.
                            int[] itemsA = new int[6];
                            int countA = 0;
                            int[] itemsB = new int[6];
                            int countB = 0;
                            for (int unit = 0; unit < this.battleEnemyCount; unit++) {
                                // For each enemy there is a 30 percent chance the base pick comes
                                // from pool B, otherwise from pool A. Each of the two bonus rolls
                                // then adds at 20 percent.
                                if (TextRenderer.random(100) < 30) {
                                    itemsB[countB] = this.rareDrops[TextRenderer.random(this.rareDrops.length)];
                                    countB++;
                                } else {
                                    itemsA[countA] = this.commonDrops[TextRenderer.random(this.commonDrops.length)];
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
                            this.commonDrops = trimmedA;
                            this.rareDrops = trimmedB;
                        } else {
                            this.hasDrops = false;
                        }
                        // At most one extra drop per enemy, so 3 slots cover the largest battle.
                        // This assumes enemyUnits already holds battleEnemyCount units in order.
                        int[] extraDrops = new int[3];
                        int extraCount = 0;
                        for (int unit = 0; unit < this.battleEnemyCount; unit++) {
                            int[] drops;
                            if (TextRenderer.random(100) < 50 && (drops = ((Unit) this.enemyUnits.elementAt(unit)).getDrops()) != null) {
                                extraDrops[extraCount] = drops[TextRenderer.random(drops.length)];
                                extraCount++;
                                this.hasDrops = true;
                            }
                        }
                        if (extraCount > 0) {
                            int[] merged;
                            // Extra drops are appended to list B. When no base drop was rolled,
                            // list B is replaced by the extras alone.
                            if (rolled != 0) {
                                merged = new int[extraCount + this.rareDrops.length];
                                for (int i = 0; i < this.rareDrops.length; i++) {
                                    merged[i] = this.rareDrops[i];
                                }
                                for (int i = 0; i < extraCount; i++) {
                                    merged[this.rareDrops.length + i] = extraDrops[i];
                                }
                            } else {
                                merged = new int[extraCount];
                                for (int i = 0; i < extraCount; i++) {
                                    merged[i] = extraDrops[i];
                                }
                            }
                            this.rareDrops = merged;
                        }
                    } else {
                        // A fixed battle always grants drops and resets fixedEnemyId, so the next
                        // encounter is random again.
                        this.hasDrops = true;
                        this.fixedEnemyId = 0;
                    }
                    loadProgress = 42;
                } else if (loadProgress < 43) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/5.p")));
                    this.windowImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/7.p")));
                    this.statDigitsImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    loadProgress = 43;
                } else if (loadProgress < 44) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/8.p")));
                    this.hudFaceImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.damageDigitsImage = Image.createImage("/photo/9.p");
                    this.statusImage = Image.createImage("/photo/10.p");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/17.p")));
                    this.commandIconsImage = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.popupImage = Image.createImage("/photo/18.p");
                    this.bigDigitsImage = Image.createImage("/photo/19.p");
                    this.rageAlertImage = Image.createImage("/photo/22.p");
                    loadProgress = 45;
                } else if (loadProgress < 46) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/102.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.setInput(null);
                    // firstEnemyMarker is built as a Unit, while the other two copies are plain Sprites
                    // at the same slot positions.
                    this.firstEnemyMarker = new Unit("/sprite/102.s", image);
                    this.firstEnemyMarker.setPosition(184, 160);
                    this.firstEnemyMarker.setVisible(false);
                    this.secondEnemyMarker = new Sprite("/sprite/102.s", image);
                    this.secondEnemyMarker.setPosition(215, 190);
                    this.secondEnemyMarker.setVisible(false);
                    this.thirdEnemyMarker = new Sprite("/sprite/102.s", image);
                    this.thirdEnemyMarker.setPosition(184, 240);
                    this.thirdEnemyMarker.setVisible(false);
                    loadProgress = 50;
                    this.setInput(null);
                } else if (loadProgress < 51) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/103.p")));
                    Image image = this.imageLoader.createImage(1);
                    this.setInput(null);
                    this.commandCursor = new Sprite("/sprite/103.s", image);
                    // Example: a screen width of 240 places this at x 116.
                    this.commandCursor.setPosition(GameConfig.screenWidth - 124, 269);
                    this.commandCursor.setVisible(false);
                    this.commandCursor.setAction(0);
                    loadProgress = 60;
                } else if (loadProgress < 61) {
                    loadProgress = 70;
                } else if (loadProgress < 100) {
                    this.setInput(null);
                    // Battle music is always 5.m.
                    SoundManager.load(0, "5.m", "audio/midi", false);
                    if (GameConfig.soundEnabled) {
                        SoundManager.play(0, 0, -1, 0);
                    }
                    loadProgress = 100;
                }
            } else if (loadTarget == 3) {
                if (loadProgress < 2) {
                    this.resetGame();
                    fromTitle = true;
                    // This gives one opened flag for each of 49 chest ids, all starting unopened.
                    this.chestOpened = new byte[49];
                    for (int i = 0; i < this.chestOpened.length; i++) {
                        this.chestOpened[i] = 0;
                    }
                    loadProgress = 10;
                } else if (loadProgress < 11) {
                    loadProgress = 20;
                } else if (loadProgress < 21) {
                    loadProgress = 30;
                } else if (loadProgress < 31) {
                    this.menuImage = Image.createImage("/photo/2.p");
                    loadProgress = 40;
                } else if (loadProgress < 41) {
                    this.menuSelectImage = Image.createImage("/photo/3.p");
                    loadProgress = 50;
                } else if (loadProgress < 51) {
                    loadProgress = 60;
                } else if (loadProgress < 61) {
                    this.panelImage = Image.createImage("/photo/11.p");
                    loadProgress = 70;
                } else if (loadProgress < 71) {
                    this.windowImage = Image.createImage("/photo/20.p");
                    loadProgress = 80;
                } else if (loadProgress < 81) {
                    String[] entries = TextRenderer.split(TextRenderer.readText("/role.txt").trim(), 124);
                    silver = 0;
                    this.soulEssence = 0;
                    GameConfig.cleared = false;
                    GameConfig.resumed = false;
                    this.resetLists();
                    // Items 132 through 146, fifteen in all, are granted once each. itemCatalogue must
                    // hold at least 147 entries after resetLists.
                    for (int id = 132; id < 147; id++) {
                        Item item;
                        (item = (Item) this.itemCatalogue.elementAt(id)).setCount(1);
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
                    loadProgress = 90;
                } else if (loadProgress < 91) {
                    // A new game always starts with music 1.
                    this.musicId = 1;
                    SoundManager.load(0, new StringBuffer(String.valueOf(String.valueOf(this.musicId))).append(".m").toString(), "audio/midi", false);
                    if (GameConfig.soundEnabled) {
                        SoundManager.play(0, 0, -1, 0);
                    }
                    loadProgress = 100;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadProgress;
    }

    // Keeps the units ordered by speed, fastest first; the three named party members are read as heroes.
    private void insertSorted(Unit unit) {
        final int count = turnOrder.size();
        for (int i = 0; i < count; i++) {
            Unit placed = (Unit)turnOrder.elementAt(i);
            if (!placed.name.equals("\u90d1\u5b87") && !placed.name.equals("\u6770\u514b") && !placed.name.equals("\u60e0\u5b50")) {
                // A unit goes ahead only of a strictly slower one, so units of equal speed keep
                // the order they were added in.
                if (unit.getSpeed() <= placed.getSpeed()) continue;
                turnOrder.insertElementAt(unit, i);
                return;
            }
            // Units carrying one of these names must be Characters, or this cast fails.
            Character member = (Character)turnOrder.elementAt(i);
            if (unit.getSpeed() <= member.getSpeed()) continue;
            turnOrder.insertElementAt(unit, i);
            return;
        }
        turnOrder.addElement(unit);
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
        enemyUnits.addElement(enemy);
        insertSorted(enemy);
        // Experience for the fight is summed as enemies load; with double experience each enemy
        // counts twice.
        this.battleExp += enemy.exp;
        if (GameConfig.doubleExp) {
            this.battleExp += enemy.exp;
        }
        return enemy;
    }

    private void resetScene() {
        // Drops the scene's maps, images, sprites and unit lists so they can be collected before
        // the next scene loads; mapSprites is static and cleared for all instances.
        this.mapFileId = 0;
        this.mapImageId = 0;
        this.mapSpriteData = null;
        this.exitData = null;
        this.tileMap = null;
        this.solidTiles = null;
        this.chestTable = null;
        this.shopNpcData = null;
        this.guardData = null;
        this.guardFacing = null;
        this.actorData = null;
        this.actorSprites = null;
        this.cameraX = 0;
        this.cameraY = 0;
        this.menuImage = null;
        this.menuSelectImage = null;
        spriteTotal = 0;
        this.mapSpriteCount = 0;
        this.exitCount = 0;
        this.mapNpcCount = 0;
        this.chestTotal = 0;
        this.actorCount = 0;
        this.shopNpcCount = 0;
        this.guardCount = 0;
        this.firstChestSprite = 0;
        this.firstShopNpcSprite = 0;
        this.objectSpriteCount = 0;
        this.markerCount = 0;
        mapSprites = null;
        this.mapView = null;
        this.cameraX = 0;
        this.cameraY = 0;
        this.snapSteps = 0;
        this.tileOffset = 0;
        this.tileColumn = 0;
        this.walkPose = false;
        this.eventArmed = false;
        this.scriptRunning = false;
        this.backgroundImage = null;
        this.emoteImage = null;
        this.textBoxImage = null;
        this.footShadowImage = null;
        this.firstEnemy = null;
        this.secondEnemy = null;
        this.thirdEnemy = null;
        this.slot1EffectSprite = null;
        this.slot2EffectSprite = null;
        this.slot3EffectSprite = null;
        this.commandCursor = null;
        this.activeSprite = null;
        this.selectedUnit = null;
        this.turnOrder = null;
        this.partyUnits = null;
        this.enemyUnits = null;
        this.slotEffectSprites = null;
        this.damageDigitsImage = null;
        this.bigDigitsImage = null;
        this.statDigitsImage = null;
        this.statusImage = null;
        this.commandIconsImage = null;
        this.popupImage = null;
        this.hudFaceImage = null;
        this.rageAlertImage = null;
        this.minimapImage = null;
        this.pauseStripSprite = null;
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
        enqueueKey(heldKeys |= mask);
    }

    protected final void keyReleased(final int keyCode) {
        enqueueKey(heldKeys &= ~keyToMask(keyCode));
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
                // Unknown codes give 0, so pressing or releasing them leaves heldKeys unchanged.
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
        this.wipeMode = mode;
        this.wipePosition = 0;
        // The wipe always starts at position 0 with step 1 and runs across the full screen width.
        this.wipeEnd = GameConfig.screenWidth;
        this.wipeStep = 1;
    }

    private void clearScreen() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
    }

    // Horizontal wipe: mode 5 covers the screen from the left, mode 6 uncovers it again.
    private void updateWipe() {
        bufferGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
        switch (this.wipeMode) {
            case 5: {
                // The step grows by one each frame, so the edge accelerates: after ten frames the
                // position is 1+2+...+10 = 55 pixels.
                this.wipePosition += this.wipeStep++;
                bufferGraphics.setClip ( 0, 0, this.wipePosition, 320);
                this.clearScreen();
                // The color is still 0 from clearScreen, so the three stripes ahead of the edge
                // (4, 2 and 1 pixels wide at offsets 4, 12 and 18) are drawn black.
                bufferGraphics.setClip( this.wipePosition + 4, 0, 4, 320);
                bufferGraphics.fillRect(this.wipePosition + 4, 0, 4, 320);
                bufferGraphics.setClip( this.wipePosition + 12, 0, 2, 320);
                bufferGraphics.fillRect(this.wipePosition + 12, 0, 2, 320);
                bufferGraphics.setClip( this.wipePosition + 18, 0, 1, 320);
                bufferGraphics.fillRect(this.wipePosition + 18, 0, 1, 320);
                // The clip is restored to the full screen so later drawing this frame is not cut
                // to the stripe.
                bufferGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
                // The step was already advanced by the line above, so the cover phase runs one
                // extra step past the screen width before switching to uncovering.
                if (this.wipePosition >= this.wipeEnd + this.wipeStep) {
                    this.beginWipe(6);
                    currentMapId = nextMapId;
                    setState((byte)2);
                    break;
                }
                break;
            }
            case 6: {
                if (this.wipePosition < this.wipeEnd) {
                    this.wipePosition += this.wipeStep++;
                    // The black area now shrinks from the right: only the first screenWidth minus
                    // position pixels stay covered.
                    bufferGraphics.setClip( 0, 0, GameConfig.screenWidth - this.wipePosition, 320);
                    this.clearScreen();
                    bufferGraphics.setClip( GameConfig.screenWidth - this.wipePosition + 4, 0, 4, 320);
                    bufferGraphics.fillRect(GameConfig.screenWidth - this.wipePosition + 4, 0, 4, 320);
                    bufferGraphics.setClip( GameConfig.screenWidth - this.wipePosition + 12, 0, 2, 320);
                    bufferGraphics.fillRect(GameConfig.screenWidth - this.wipePosition + 12, 0, 2, 320);
                    bufferGraphics.setClip( GameConfig.screenWidth - this.wipePosition + 18, 0, 1, 320);
                    bufferGraphics.fillRect(GameConfig.screenWidth - this.wipePosition + 18, 0, 1, 320);
                    bufferGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
                    break;
                }
                // Arms the next wipe so a new transition starts by covering again.
                this.beginWipe(5);
                GameCanvas.wipeActive = false;
                break;
            }
            case 7: {
                // Mode 7 skips the uncover animation and ends the transition at once.
                this.beginWipe(5);
                GameCanvas.wipeActive = false;
                break;
            }
        }
    }

    private void removeItem(final Item item) {
        if (item.getType() == Item.TYPE_USABLE) {
            if (item != null) {
                if (this.usableItems == null) {
                    this.usableItems = new Vector();
                }
                for (int i = 0; i < this.usableItems.size(); ++i) {
                    final Item existing;
                    // Only the first entry with a matching name is reduced, and it is dropped once
                    // its count reaches zero or below.
                    if ((existing = (Item)this.usableItems.elementAt(i)).getName().equals(item.getName())) {
                        existing.setCount(existing.getCount() - item.getCount());
                        if (existing.getCount() <= 0) {
                            this.usableItems.removeElement(existing);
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
        if (equipmentItems == null) {
            equipmentItems = new Vector();
        }
        // The count is read before the passed item is set to 1; up to that many entries are
        // removed, fewer if the list holds fewer, and the passed item keeps count 1 afterwards.
        final int count = item.getCount();
        item.setCount(1);
        for (int i = 0; i < count; ++i) {
            equipmentItems.removeElement(item);
        }
    }

    private void removeMiscItem(final Item item) {
        if (item == null) {
            return;
        }
        if (this.miscItems == null) {
            this.miscItems = new Vector();
        }
        for (int i = 0; i < this.miscItems.size(); ++i) {
            final Item existing;
            // Same rule as usable items: the first entry with a matching name loses the given
            // count and is removed at zero or below.
            if ((existing = (Item)this.miscItems.elementAt(i)).getName().equals(item.getName())) {
                existing.setCount(existing.getCount() - item.getCount());
                if (existing.getCount() <= 0) {
                    this.miscItems.removeElement(existing);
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
        if (item.getReviveType() == 0 && this.shownMember.hp > 0) {
            if (item.getHpRestore() > 0) {
                if ((hpGain = item.getHpRestore()) > this.shownMember.getMaxHp() - this.shownMember.hp) {
                    hpGain = this.shownMember.getMaxHp() - this.shownMember.hp;
                }
                this.shownMember.hp += hpGain;
                sb.append(new StringBuffer("\u6062\u590dHP").append(hpGain).append("\u70b9 ").toString());
            }
            if (item.getMpRestore() > 0) {
                if ((mpGain = item.getMpRestore()) > this.shownMember.getMaxMp() - this.shownMember.mp) {
                    mpGain = this.shownMember.getMaxMp() - this.shownMember.mp;
                }
                this.shownMember.mp += mpGain;
                sb.append(new StringBuffer("\u6062\u590dMP").append(mpGain).append("\u70b9 ").toString());
            }
        }
        // Reviving items act only on a hero at exactly 0 HP.
        if (item.getReviveType() != 0 && this.shownMember.hp == 0) {
            if (item.getHpRestore() > 0) {
                if ((hpGain = item.getHpRestore()) > this.shownMember.getMaxHp() - this.shownMember.hp) {
                    hpGain = this.shownMember.getMaxHp() - this.shownMember.hp;
                }
                this.shownMember.hp += hpGain;
                sb.append(new StringBuffer("\u6062\u590dHP").append(hpGain).append("\u70b9 ").toString());
            }
            if (item.getMpRestore() > 0) {
                if ((mpGain = item.getMpRestore()) > this.shownMember.getMaxMp() - this.shownMember.mp) {
                    mpGain = this.shownMember.getMaxMp() - this.shownMember.mp;
                }
                this.shownMember.mp += mpGain;
                sb.append(new StringBuffer("\u6062\u590dMP").append(mpGain).append("\u70b9 ").toString());
            }
        }
        item.setCount(item.getCount() - 1);
        boolean usedUp = false;
        if (item.getCount() <= 0) {
            this.usableItems.removeElement(item);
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
            this.miscItems.removeElement(item);
        }
    }

    /**
     * Lists that already exist are emptied rather than replaced; equipmentItems is static, so every
     * instance shares it.
     */
    private void resetLists() {
        if (this.usableItems == null) {
            this.usableItems = new Vector();
        }
        else {
            this.usableItems.removeAllElements();
        }
        if (equipmentItems == null) {
            equipmentItems = new Vector();
        }
        else {
            equipmentItems.removeAllElements();
        }
        if (this.miscItems == null) {
            this.miscItems = new Vector();
            return;
        }
        this.miscItems.removeAllElements();
    }

    private void addItem(final Item item) {
        if (item.getType() == Item.TYPE_USABLE) {
            // Items with a count of zero or below are not added; a matching name adds its count to
            // the existing entry.
            if (item != null && item.getCount() > 0) {
                if (this.usableItems == null) {
                    this.usableItems = new Vector();
                }
                int i = 0;
                while (true) {
                    if (i >= this.usableItems.size()) {
                        this.usableItems.addElement(item);
                        break;
                    }
                    final Item existing;
                    if ((existing = (Item)this.usableItems.elementAt(i)).getName().equals(item.getName())) {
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
            if (equipmentItems == null) {
                equipmentItems = new Vector();
            }
            equipmentItems.addElement(item);
            return;
        }
    }

   // Adds the item to the accessory list, merging its count into an entry with the same name.
   private void addAccessory(Item item) {
      // Null items and items with a count of zero or less are ignored. When an entry with the same
      // name exists, only its count grows and the passed item is not stored.
      if(item != null && item.getCount() > 0) {
         if(this.miscItems == null) {
            this.miscItems = new Vector();
         }

         for(int i = 0; i < this.miscItems.size(); ++i) {
            Item existing = (Item)this.miscItems.elementAt(i);
            if(existing.getName().equals(item.getName())) {
               // Counts add up, so an existing 3 plus an incoming 2 leaves one entry with 5.
               existing.setCount(existing.getCount() + item.getCount());
               return;
            }
         }

         this.miscItems.addElement(item);
      }
   }

   /**
    * Rebuilds shopList in place from the carried items in equipmentItems, keeping those of the given
    * type. shownMember must be set before this is called.
    */
   private void filterItemsByType(int type) {
      if(this.shopList == null) {
         this.shopList = new Vector();
      } else {
         this.shopList.removeAllElements();
      }

      for(int i = 0; i < equipmentItems.size(); ++i) {
         Item item = (Item)equipmentItems.elementAt(i);
         // An owner of 0 matches every member. Otherwise the owner holds partyIndex + 1, so owner
         // 2 matches only the member with partyIndex 1.
         if(item.getSlot() == type && (item.getOwner() == 0 || item.getOwner() == this.shownMember.partyIndex + 1)) {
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
            // The first byte is written from currentMapId but read into nextMapId, so currentMapId
            // keeps its built-in value after a load.
            nextMapId = in.readByte();
            storyEventId = in.readByte();
            this.eventMapId = in.readByte();
            grounded = in.readBoolean();
            this.heroShown = in.readBoolean();
            this.buildEffectSprites = in.readByte();
            byte idCount = in.readByte();
            byte[] ids = new byte[idCount];

            for(int i = 0; i < idCount; ++i) {
               ids[i] = in.readByte();
            }

            this.blockedExits = ids;
            this.questHint = in.readUTF();
            // The position is written from heroMapX/heroMapY and read back into entryX/entryY.
            this.entryX = in.readShort();
            this.entryY = in.readShort();
            this.heroFacing = in.readByte();
            this.entryFacing = in.readByte();
            silver = in.readInt();
            this.soulEssence = in.readInt();
            GameConfig.soundEnabled = in.readBoolean();
            GameConfig.effectsEnabled = in.readBoolean();
            GameConfig.vibrationEnabled = in.readBoolean();
            partySize = in.readByte();
            ally1Absent = in.readBoolean();
            ally2Absent = in.readBoolean();
            // Chest flags carry no length prefix. The array must have the same length when saving
            // and loading, or every later field shifts.
            int chestCount = this.chestOpened.length;

            for(int i = 0; i < chestCount; ++i) {
               this.chestOpened[i] = in.readByte();
            }

            this.resetLists();
            byte weaponCount = in.readByte();

            for(int i = 0; i < weaponCount; ++i) {
               // Ids index itemCatalogue. Weapon and accessory ids use one byte, while carried and
               // equipped item ids use a short.
               Item item = Item.copy((Item)this.itemCatalogue.elementAt(in.readByte()));
               item.setCount(in.readByte());
               this.addItem(item);
            }

            byte carriedCount = in.readByte();

            for(int i = 0; i < carriedCount; ++i) {
               Item item = Item.copy((Item)this.itemCatalogue.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.itemCatalogue.elementAt(in.readByte())));
               }

               this.addItem(item);
            }

            byte accessoryCount = in.readByte();

            for(int i = 0; i < accessoryCount; ++i) {
               Item item = Item.copy((Item)this.itemCatalogue.elementAt(in.readByte()));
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
               Item item = Item.copy((Item)this.itemCatalogue.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.itemCatalogue.elementAt(in.readByte())));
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
               Item item = Item.copy((Item)this.itemCatalogue.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.itemCatalogue.elementAt(in.readByte())));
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
               Item item = Item.copy((Item)this.itemCatalogue.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addGem(Item.copy((Item)this.itemCatalogue.elementAt(in.readByte())));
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
         (out = new DataOutputStream(byteStream)).writeUTF(this.placeName);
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
    * when usableItems, miscItems, chestOpened or blockedExits is null.
    */
   private byte[] buildSaveData() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(byteStream)).writeByte(currentMapId);
         out.writeByte(storyEventId);
         out.writeByte(this.eventMapId);
         out.writeBoolean(grounded);
         out.writeBoolean(this.heroShown);
         out.writeByte(this.buildEffectSprites);
         int idCount = this.blockedExits.length;
         // A count above 127 reads back negative. For blockedExits the array allocation then throws,
         // and for the lists the loop reads nothing, which misaligns the rest.
         out.writeByte(idCount);

         for(int i = 0; i < idCount; ++i) {
            out.writeByte(this.blockedExits[i]);
         }

         // writeUTF prefixes a two-byte length, so the encoded title must fit in 65535 bytes.
         out.writeUTF(this.questHint);
         out.writeShort(this.heroMapX);
         out.writeShort(this.heroMapY);
         // As at a map change, the facing (heroFacing) becomes the start animation (entryFacing) the
         // loaded map shows.
         this.entryFacing = this.heroFacing;
         this.applyTargetFacing();
         out.writeByte(this.heroFacing);
         out.writeByte(this.entryFacing);
         out.writeInt(silver);
         out.writeInt(this.soulEssence);
         out.writeBoolean(GameConfig.soundEnabled);
         out.writeBoolean(GameConfig.effectsEnabled);
         out.writeBoolean(GameConfig.vibrationEnabled);
         out.writeByte(partySize);
         out.writeBoolean(ally1Absent);
         out.writeBoolean(ally2Absent);
         int chestCount = this.chestOpened.length;

         for(int i = 0; i < chestCount; ++i) {
            out.writeByte(this.chestOpened[i]);
         }

         int count = this.usableItems.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.usableItems.elementAt(i);
            out.writeByte(item.getId());
            out.writeByte(item.getCount());
         }

         count = equipmentItems.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)equipmentItems.elementAt(i);
            // Carried items use a two-byte id, while their children use one byte.
            out.writeShort(item.getId());
            int childCount = item.getGemCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getGems().elementAt(c)).getId());
            }
         }

         count = this.miscItems.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.miscItems.elementAt(i);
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
