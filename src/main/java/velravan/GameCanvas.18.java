package velravan;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// MAIN CLASS: GameCanvas
// Role: Loads and shows the game's maps, battles and menus.
public final class GameCanvas extends Canvas implements Runnable {
    private static int frameRate = 62;
    private Image backBuffer = null;

    private static boolean actionPending2 = false;
    private static byte phase;
    private boolean running = true;
    private boolean busy = false;
    private static boolean dirty = true;

    private static int levelCap = 34;
    private static int cacheVersion = 1;
    private byte stateCode = 34;
    private boolean cameraFollow = true;
    private static boolean slotOneHidden = true;
    private static boolean fullScreen = true;
    static boolean active = false;
    static boolean flagB = false;
    private byte loadSpriteFlag = 0;

    // --- Event Table ---
    private int[][] eventTable;

    // --- Spawn Point ---
    private int spawnX;
    private int spawnY;

    private int blockedTimer;
    private MapView mapView;

    // --- Map scroll step ---
    public static int difficulty = 4;

    // --- Loading Steps ---
    private static int loadStep;

    // --- Sprite ids whose images load without the image loader ---
    private int[] shadowIds = { 37, 61, 63, 81, 82, 83 };

    // --- Role ids whose images load without the image loader ---
    private int[] specialRoleIds = { 28 };

    // --- Image Loader ---
    private ImageLoader imageLoader;

    private int scrollX;
    private int scrollY;
    private int cursorX;
    private int cursorY;
    private int chapter;
    private int cameraX;
    private String fpsText;
    private int cameraY;
    private byte musicId = 7;
    private Image panelImage;
    private Image background;
    private Image bottomStrip;
    private Image cursorImage2;
    private Image backgroundImage;
    private Image bannerImage;
    private Image effectImage2;
    private Image cursorImage;
    private Image bubbleImage;
    private Image frameImage;
    private Image bigDigitSheet;
    private Image critDigits;
    private Image arrowImage;
    private Image buttonIcons;
    private Image effectImage;
    private Image alertSheet;
    private Image imageGlow;
    private Image loadingImage;
    private Sprite loadingBar;
    private Character hero;
    public static Character ally;
    public static Character allyRole;
    private Sprite dialogView;
    private Sprite cursorSprite;
    private Sprite effectSpriteTwo;
    private Sprite slotSpriteOne;
    private Sprite slotSpriteTwo;
    private Sprite slotSpriteThree;
    private Sprite bossSprite;
    private Sprite bossSpriteTwo;
    private Sprite bossSpriteThree;
    private Sprite cursorSprite2;
    private Sprite marker;
    private Unit leftCharacter;
    private Unit centerCharacter;
    private Unit monsterC;
    private int anchorX;
    private int anchorY;
    public static int frameCount;
    public static Sprite[] sprites;
    private int[] drawTypes;
    private int[] drawIndexes;
    private int[] drawDepths;
    private static int buyCount = 0;
    private int bufferIndex = 0;
    private Vector itemList = new Vector();
    private int firstLayerEnd;
    private int effectSpriteCount;
    private int activeNpcCount;
    private int chestCount;
    private int extraSpriteCount;
    private int offsetY;
    private int bossSpriteCount;
    private int lastNpcIndex;
    private int guardOffset;
    private int bottomOffset;
    private int bottomLimit;
    private String[] dialogLines;
    private byte[][] mapCollision = null;
    private int[][] mapLayer;
    private int[][] effectLayout;
    private int[][] npcBounds;
    private int[] monsterIds;
    private int[] spawnArea;
    private int[] dropIndicesA;
    private int[] dropIndicesB;
    private int goldReward = 0;
    private int[][] npcFacing;
    private int[][] chestData;
    private String[] chestMessages;
    private byte[] chestOpened;
    private int[][] roleLayout;
    private int[][] bossLayout;
    private int[] bossFacing;
    private int[][] extraLayer;
    private int[][] extraIndex;
    private short battleMode = 0;
    private short battleTarget;
    private boolean cacheBusy = false;
    private boolean battleFlag = true;
    private int battleSize;
    private Vector allUnits;
    private Vector heroList;
    private Vector enemyList;
    private Vector enemyGroup;
    private Vector eventList;
    private boolean battleStarted2 = false;
    private boolean dropFlag;
    private int battleTargetIndex;
    private static Vector stringPool = new Vector();

    // Runs one step of the loading for the current phase and returns the new step.
    private int advanceLoad(int sceneId) {
        // Each call runs exactly one step, and steps jump in tens so the caller can show progress.
        // Every phase finishes at 100. If a step throws, loadStep is returned unchanged from the
        // failed step.
        try {
            // A step of 0 or below starts a fresh load for any phase. loadStep is set to 1 so the
            // phase's first step also runs in this same call.
            if (loadStep <= 0) {
                this.resetState2();
                this.releaseImages();
                loadStep = 1;
                this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/23.p")));
                this.loadingImage = this.imageLoader.loadImage(1);
                this.setInput(new DataInputStream("".getClass().getResourceAsStream("/role/42.p")));
                Image image = this.imageLoader.loadImage(1);
                this.setInput(null);
                this.loadingBar = new Sprite("/role/42.s", image);
                this.loadingBar.setAction(0);
            }

            if (phase == 4) {
                if (loadStep < 2) {
                    this.blockedTimer = 40;
                    dirty = false;
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/shadow/")).append(sceneId);
                    buffer.append(".d");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    loadStep = 10;
                } else if (loadStep < 11) {
                    // These reads must match the file order. cameraX later names the .m map file,
                    // cameraY the .p map image, and musicId the music file.
                    this.fpsText = this.readUtf();
                    this.cameraX = readByte();
                    this.cameraY = readByte();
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
                        this.mapLayer = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.mapLayer[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                    } else {
                        // An empty block leaves the layer null, and the counts at step 50 treat
                        // null as zero sprites.
                        this.mapLayer = null;
                    }
                    loadStep = 11;
                } else if (loadStep < 12) {
                    byte[] data;
                    // This block is read without a zero-length check. The file must always carry
                    // at least its two dimension bytes, and effectLayout is used at step 50
                    // without a null check.
                    this.readBytes(data = new byte[readShort()]);
                    byte rows = data[0];
                    byte cols = data[1];
                    this.effectLayout = new int[rows][cols];
                    int offset = 2;
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            this.effectLayout[row][col] = this.bytesToShort(data, offset);
                            offset += 2;
                        }
                    }
                    loadStep = 12;
                } else if (loadStep < 13) {
                    // battleStarted2 being true means the map is being reloaded after a battle.
                    short npcSize = readShort();
                    if (!this.battleStarted2) {
                        if (npcSize > 0) {
                            byte[] data;
                            this.readBytes(data = new byte[npcSize]);
                            byte rows = data[0];
                            byte cols = data[1];
                            this.npcBounds = new int[rows][cols];
                            // npcFacing column 0 is filled here. Columns 1 and 2 are only read at
                            // step 50 after a battle and are not filled by this method.
                            this.npcFacing = new int[rows][3];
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
                                    this.npcFacing[row][0] = 4;
                                } else if (dx < 0) {
                                    this.npcFacing[row][0] = 3;
                                } else if (dy > 0) {
                                    this.npcFacing[row][0] = 2;
                                } else if (dy < 0) {
                                    this.npcFacing[row][0] = 1;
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
                            this.spawnArea = new int[2];
                            this.spawnArea[0] = monsterData[monsterCount + 1];
                            this.spawnArea[1] = monsterData[monsterCount + 2];
                            // Each drop list is a count byte followed by that many shorts.
                            byte countA = readByte();
                            this.dropIndicesA = new int[countA];
                            for (int row = 0; row < countA; row++) {
                                this.dropIndicesA[row] = readShort();
                            }
                            byte countB = readByte();
                            this.dropIndicesB = new int[countB];
                            for (int row = 0; row < countB; row++) {
                                this.dropIndicesB[row] = readShort();
                            }
                        } else {
                            this.npcBounds = null;
                        }
                    } else if (npcSize > 0) {
                        // When returning from a battle, the NPC block and the monster block are
                        // skipped by length, but the two drop lists are still read. This keeps the
                        // stream aligned with the normal layout and restores the drop pools that
                        // the battle overwrote. npcBounds, monsterIds and spawnArea keep their
                        // earlier values.
                        this.skipBytes((long) npcSize);
                        this.skipBytes((long) readByte());
                        byte countA = readByte();
                        this.dropIndicesA = new int[countA];
                        for (int row = 0; row < countA; row++) {
                            this.dropIndicesA[row] = readShort();
                        }
                        byte countB = readByte();
                        this.dropIndicesB = new int[countB];
                        for (int row = 0; row < countB; row++) {
                            this.dropIndicesB[row] = readShort();
                        }
                    }

                    short chestSize;
                    if ((chestSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[chestSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.chestData = new int[rows][cols];
                        this.chestMessages = new String[rows];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.chestData[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                            // The messages are not inside the chest byte block. One UTF string per
                            // row follows the block in the stream, in row order, so the block is
                            // read in full before the first message.
                            this.chestMessages[row] = this.readUtf();
                        }
                    } else {
                        this.chestData = null;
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
                        // bottomOffset becomes 1 when any event row matches cacheVersion, which
                        // reserves one array slot for the spawn marker. Nothing in this method
                        // sets it back to 0.
                        for (int row = 0; row < this.eventTable.length; row++) {
                            if (this.eventTable[row][0] == cacheVersion) {
                                this.bottomOffset = 1;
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
                                // Only rows for the current cacheVersion matter. Kind 2 places the
                                // ally, kind 3 places allyRole, and kinds above 3 become extra
                                // sprites. Kinds 0 and 1 are ignored.
                                if (entries[row][0] == cacheVersion) {
                                    if (entries[row][1] == 2) {
                                        ally.setAction(entries[row][2]);
                                        ally.setPosition(entries[row][3], entries[row][4]);
                                        // ally and allyRole are static and must already exist
                                        // before a scene with these rows loads.
                                        ally.setOffset(0, 0);
                                        active = true;
                                    } else if (entries[row][1] == 3) {
                                        allyRole.setAction(entries[row][2]);
                                        allyRole.setPosition(entries[row][3], entries[row][4]);
                                        allyRole.setOffset(0, 0);
                                        flagB = true;
                                    } else if (entries[row][1] > 3) {
                                        extraCount++;
                                    }
                                }
                            }
                            if (extraCount > 0) {
                                int target = 0;
                                this.extraLayer = new int[extraCount][extraCols];
                                this.extraIndex = new int[extraCount][2];
                                for (int row = 0; row < extraRows; row++) {
                                    for (int col = 0; col < extraCols; col++) {
                                        // The inner loop acts only at col 0, so each matching row
                                        // is copied exactly once. target ends equal to extraCount.
                                        if (col == 0 && entries[row][0] == cacheVersion && entries[row][1] > 3) {
                                            for (int copy = 0; copy < extraCols; copy++) {
                                                this.extraLayer[target][copy] = entries[row][copy];
                                            }
                                            target++;
                                        }
                                    }
                                }
                            } else {
                                this.extraLayer = null;
                            }
                        } else {
                            this.extraLayer = null;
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
                        this.roleLayout = new int[rows][cols];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.roleLayout[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                    } else {
                        this.roleLayout = null;
                    }

                    short bossSize;
                    if ((bossSize = readShort()) > 0) {
                        byte[] data;
                        this.readBytes(data = new byte[bossSize]);
                        byte rows = data[0];
                        byte cols = data[1];
                        this.bossLayout = new int[rows][cols];
                        this.bossFacing = new int[rows];
                        int offset = 2;
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                this.bossLayout[row][col] = this.bytesToShort(data, offset);
                                offset += 2;
                            }
                        }
                        for (int row = 0; row < rows; row++) {
                            // This uses the same facing codes as the NPCs, comparing the position
                            // in cols 2,3 against cols 5,6. Each boss row must have at least 7
                            // columns.
                            int dx = this.bossLayout[row][2] - this.bossLayout[row][5];
                            int dy = this.bossLayout[row][3] - this.bossLayout[row][6];
                            if (dx > 0) {
                                this.bossFacing[row] = 4;
                            } else if (dx < 0) {
                                this.bossFacing[row] = 3;
                            } else if (dy > 0) {
                                this.bossFacing[row] = 2;
                            } else if (dy < 0) {
                                this.bossFacing[row] = 1;
                            }
                        }
                    } else {
                        this.bossLayout = null;
                    }

                    String dialogText;
                    // The string "0" means the scene has no dialog.
                    if ((dialogText = this.readUtf()).equals("0")) {
                        this.dialogLines = null;
                    } else {
                        this.dialogLines = TextRenderer.split(dialogText, 124);
                    }
                    this.setInput(null);
                    loadStep = 20;
                } else if (loadStep < 21) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/map/")).append(this.cameraX);
                    buffer.append(".m");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    loadStep = 30;
                } else if (loadStep < 31) {
                    // loadMap reads the /map/<cameraX>.m stream opened in the previous step. That
                    // stream is released in the next step.
                    this.loadMap();
                    loadStep = 40;
                } else if (loadStep < 41) {
                    this.setInput(null);
                    loadStep = 41;
                } else if (loadStep < 42) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer("/map/")).append(this.cameraY);
                    buffer.append(".p");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                    loadStep = 42;
                } else if (loadStep < 43) {
                    this.background = this.imageLoader.loadImage(0);
                    loadStep = 43;
                    this.setInput(null);
                } else if (loadStep < 44) {
                    // These steps do no work and only advance the progress value.
                    loadStep = 45;
                } else if (loadStep < 46) {
                    loadStep = 50;
                } else if (loadStep < 51) {
                    // The sprite array is laid out in this order: map sprites, NPCs, chests,
                    // roles, bosses, extras, one optional spawn marker, then effects. Example: 5
                    // map, 2 NPC, 3 chest, 1 role, 1 boss, 2 extra, marker 1 and 4 effects give
                    // lastNpcIndex 7, guardOffset 10, bottomLimit 15 and frameCount 19.
                    this.firstLayerEnd = this.mapLayer != null ? this.mapLayer.length : 0;
                    this.effectSpriteCount = this.effectLayout.length;
                    this.activeNpcCount = this.npcBounds != null ? this.npcBounds.length : 0;
                    this.chestCount = this.chestData != null ? this.chestData.length : 0;
                    this.extraSpriteCount = this.extraLayer != null ? this.extraLayer.length : 0;
                    this.offsetY = this.roleLayout != null ? this.roleLayout.length : 0;
                    this.bossSpriteCount = this.bossLayout != null ? this.bossLayout.length : 0;
                    this.lastNpcIndex = this.firstLayerEnd + this.activeNpcCount;
                    this.guardOffset = this.lastNpcIndex + this.chestCount;
                    this.bottomLimit = this.guardOffset + this.offsetY + this.bossSpriteCount + this.extraSpriteCount + this.bottomOffset;
                    // There are three spare draw entries beyond the sprite count.
                    sprites = new Sprite[frameCount = this.bottomLimit + this.effectSpriteCount];
                    this.drawTypes = new int[frameCount + 3];
                    this.drawIndexes = new int[frameCount + 3];
                    this.drawDepths = new int[frameCount + 3];

                    // Images already loaded for map sprites, reused by sprite id
                    Image[] loadedImages = new Image[this.firstLayerEnd];
                    int[] loadedIds = new int[this.firstLayerEnd];
                    int loadedCount = 0;
                    for (int layer = 0; layer < this.firstLayerEnd; layer++) {
                        int spriteId = this.mapLayer[layer][0];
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
                            for (int id = 0; id < this.shadowIds.length; id++) {
                                if (spriteId == this.shadowIds[id]) {
                                    plainImage = 1;
                                }
                            }
                            if (plainImage != 0) {
                                layerImage = Image.createImage(buffer.toString());
                            } else {
                                this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                                layerImage = this.imageLoader.loadImage(1);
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
                        (sprite = new Sprite(buffer.toString(), layerImage)).setPosition(this.mapLayer[layer][1], this.mapLayer[layer][2]);
                        sprite.setAction(0);
                        sprites[layer] = sprite;
                    }

                    // index walks the array in the layout order computed above. Every loop below
                    // must advance it exactly once for each sprite it stores, or later groups land
                    // in the wrong slots.
                    int index = 0;
                    if (this.mapLayer != null) {
                        index = this.firstLayerEnd;
                    }

                    // The NPC image is loaded even when the scene has no NPCs.
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/100.p")));
                    Image npcImage = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    if (!this.battleStarted2) {
                        for (int npc = 0; npc < this.activeNpcCount; npc++) {
                            Sprite sprite;
                            (sprite = new Sprite("/sprite/100.s", npcImage)).setPosition(this.npcBounds[npc][0], this.npcBounds[npc][1]);
                            sprite.setAction(0);
                            sprites[index] = sprite;
                            index++;
                        }
                    } else {
                        for (int npc = 0; npc < this.activeNpcCount; npc++) {
                            Sprite sprite;
                            (sprite = new Sprite("/sprite/100.s", npcImage)).setPosition(this.npcFacing[npc][1], this.npcFacing[npc][2]);
                            sprite.setAction(0);
                            sprites[index] = sprite;
                            index++;
                        }
                        this.battleStarted2 = false;
                    }

                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/101.p")));
                    Image chestImage = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    for (int chest = 0; chest < this.chestCount; chest++) {
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/101.s", chestImage)).setPosition(this.chestData[chest][2], this.chestData[chest][3]);
                        // chestData col 0 indexes chestOpened, which is created in phase 3 with 49
                        // entries. Phase 3 must therefore run before any map load, and chest ids
                        // must be 0..48. Types 1-3 map to actions 0-2 when closed and 6-8 when
                        // opened. Any other type leaves the action unset.
                        if (this.chestOpened[this.chestData[chest][0]] == 0) {
                            if (this.chestData[chest][1] == 1) {
                                sprite.setAction(0);
                            } else if (this.chestData[chest][1] == 2) {
                                sprite.setAction(1);
                            } else if (this.chestData[chest][1] == 3) {
                                sprite.setAction(2);
                            }
                        } else if (this.chestData[chest][1] == 1) {
                            sprite.setAction(6);
                        } else if (this.chestData[chest][1] == 2) {
                            sprite.setAction(7);
                        } else if (this.chestData[chest][1] == 3) {
                            sprite.setAction(8);
                        }
                        sprites[index] = sprite;
                        index++;
                    }

                    // offsetY is the role count. Each role loads its own image, with no sharing as
                    // there is for map sprites.
                    for (int role = 0; role < this.offsetY; role++) {
                        int roleId = this.roleLayout[role][0];
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(roleId);
                        buffer.append(".p");
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                        Image roleImage = this.imageLoader.loadImage(1);
                        this.setInput(null);
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(roleId);
                        spriteBuffer.append(".s");
                        Sprite sprite;
                        (sprite = new Sprite(spriteBuffer.toString(), roleImage)).setPosition(this.roleLayout[role][2], this.roleLayout[role][3]);
                        sprite.setAction(this.roleLayout[role][1]);
                        sprites[index] = sprite;
                        index++;
                    }

                    // Boss ids listed in specialRoleIds are built directly with Image.createImage.
                    for (int boss = 0; boss < this.bossSpriteCount; boss++) {
                        int roleId = this.bossLayout[boss][0];
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(roleId);
                        buffer.append(".p");
                        int plainImage = 0;
                        for (int id = 0; id < this.specialRoleIds.length; id++) {
                            if (roleId == this.specialRoleIds[id]) {
                                plainImage = 1;
                            }
                        }
                        Image bossImage;
                        if (plainImage != 0) {
                            bossImage = Image.createImage(buffer.toString());
                        } else {
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            bossImage = this.imageLoader.loadImage(1);
                            this.setInput(null);
                        }
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(roleId);
                        spriteBuffer.append(".s");
                        Sprite sprite;
                        (sprite = new Sprite(spriteBuffer.toString(), bossImage)).setPosition(this.bossLayout[boss][2], this.bossLayout[boss][3]);
                        sprite.setAction(this.bossLayout[boss][1]);
                        sprites[index] = sprite;
                        index++;
                    }

                    // The flag sprites are rebuilt only when an event matches and loadSpriteFlag
                    // is 1, and the flag is then cleared.
                    this.cursorSprite = null;
                    // Events are applied only when levelCap equals stateCode. The matching row's
                    // cols 1,2 become the spawn point used by the marker at the end of the layout.
                    if (levelCap == this.stateCode && this.eventTable != null) {
                        for (int event = 0; event < this.eventTable.length; event++) {
                            if (cacheVersion == this.eventTable[event][0]) {
                                this.spawnX = this.eventTable[event][1];
                                this.spawnY = this.eventTable[event][2];
                                // The string pool is emptied before each script is started.
                                stringPool.removeAllElements();
                                // Event ids below 29 index the first script file directly, and
                                // later ids continue in the second file. Example: cacheVersion 30
                                // goes to entry 2 of the second file.
                                if (cacheVersion < 29) {
                                    this.initScript("/script1.bin");
                                    this.gotoScript(cacheVersion);
                                } else {
                                    this.initScript("/script2.bin");
                                    this.gotoScript(cacheVersion - 28);
                                }
                                this.cacheBusy = true;
                                if (this.loadSpriteFlag == 1) {
                                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/104.p")));
                                    Image flagImage = this.imageLoader.loadImage(1);
                                    this.setInput(null);
                                    this.cursorSprite = new Sprite("/sprite/104.s", flagImage);
                                    this.effectSpriteTwo = new Sprite("/sprite/104.s", flagImage);
                                    this.loadSpriteFlag = 0;
                                }
                                if (this.extraSpriteCount > 0) {
                                    for (int extra = 0; extra < this.extraSpriteCount; extra++) {
                                        int roleId = this.extraLayer[extra][1];
                                        StringBuffer buffer;
                                        (buffer = new StringBuffer("/role/")).append(roleId);
                                        buffer.append(".p");
                                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                                        Image extraImage = this.imageLoader.loadImage(1);
                                        this.setInput(null);
                                        StringBuffer spriteBuffer;
                                        (spriteBuffer = new StringBuffer("/role/")).append(roleId);
                                        spriteBuffer.append(".s");
                                        Sprite sprite = new Sprite(spriteBuffer.toString(), extraImage);
                                        // An action of 99 means the extra sprite starts hidden
                                        // with no action set.
                                        if (this.extraLayer[extra][2] != 99) {
                                            sprite.setAction(this.extraLayer[extra][2]);
                                        } else {
                                            sprite.setVisible(false);
                                        }
                                        sprite.setPosition(this.extraLayer[extra][3], this.extraLayer[extra][4]);
                                        sprites[index] = sprite;
                                        // This records the slot number so the extra sprite can be
                                        // found later by role id.
                                        this.extraIndex[extra][0] = roleId;
                                        this.extraIndex[extra][1] = index;
                                        index++;
                                    }
                                    // extraLayer is dropped once its sprites are built. extraIndex
                                    // keeps each role id paired with its slot in sprites.
                                    this.extraLayer = null;
                                }
                            }
                        }
                        // The event table is dropped once applied, so it stays null until the next
                        // scene read.
                        this.eventTable = null;
                    }

                    // The marker uses spawnX and spawnY. If the event branch above did not run,
                    // these still hold the values from an earlier load.
                    if (this.bottomOffset != 0) {
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/98.p")));
                        Image spawnImage = this.imageLoader.loadImage(1);
                        this.setInput(null);
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/98.s", spawnImage)).setPosition(this.spawnX, this.spawnY);
                        sprites[index] = sprite;
                        sprites[index].setAction(0);
                        index++;
                    }

                    Image layoutImage = Image.createImage("/sprite/0.p");
                    this.setInput(null);
                    for (int effect = 0; effect < this.effectSpriteCount; effect++) {
                        Sprite sprite;
                        (sprite = new Sprite("/sprite/0.s", layoutImage)).setPosition(this.effectLayout[effect][1], this.effectLayout[effect][2]);
                        sprite.setAction(0);
                        sprites[index] = sprite;
                        index++;
                    }

                    // The hero starts at cursorX and cursorY, facing by chapter. anchorX and
                    // anchorY remember that start point.
                    this.hero.setPosition(this.cursorX, this.cursorY);
                    this.hero.setAction(this.chapter);
                    this.anchorX = this.cursorX;
                    this.anchorY = this.cursorY;
                    this.hero.setOffset(this.scrollX, this.scrollY);
                    if (!this.cameraFollow) {
                        this.hero.setVisible(false);
                    }
                    loadStep = 60;
                } else if (loadStep < 61) {
                    // levelCap 33, 34 and 35 build no MapView. Since levelCap starts at 34, no
                    // view is built until it changes.
                    if (levelCap != 33 && levelCap != 34 && levelCap != 35) {
                        this.mapView = new MapView(GameConfig.screenWidth, 320, 16);
                        this.mapView.setTiles(this.background, this.mapCollision);
                        // Scrolling uses whole steps of difficulty, and the remainder is dropped.
                        // Example: scrollX 50 with difficulty 4 gives 12 steps, or 48 pixels.
                        // difficulty must be above 0, or the division throws and this step
                        // repeats.
                        int stepsX = this.scrollX / difficulty;
                        int stepsY = this.scrollY / difficulty;
                        for (int step = 0; step < stepsX; step++) {
                            this.mapView.scroll(difficulty, 0);
                        }
                        for (int step = 0; step < stepsY; step++) {
                            this.mapView.scroll(0, difficulty);
                        }
                    }
                    loadStep = 70;
                } else if (loadStep < 71) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/role/0.p")));
                    Image image = this.imageLoader.loadImage(1);
                    this.dialogView = new Sprite("/role/0.s", image);
                    this.dialogView.setVisible(false);
                    this.dialogView.setPosition(160, 202);
                    loadStep = 80;
                } else if (loadStep < 81) {
                    this.panelImage = Image.createImage("/photo/11.p");
                    this.bannerImage = Image.createImage("/photo/13.p");
                    loadStep = 89;
                } else if (loadStep < 90) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/14.p")));
                    this.backgroundImage = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    this.effectImage2 = Image.createImage("/photo/21.p");
                    loadStep = 95;
                } else if (loadStep < 96) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/105.p")));
                    Image image = this.imageLoader.loadImage(1);
                    this.marker = new Sprite("/sprite/105.s", image);
                    this.marker.setVisible(false);
                    this.marker.setPosition(5, 198);
                    // Only levelCap values below 33 have a glow image, /shadow/<levelCap>.p.
                    if (levelCap < 33) {
                        this.imageGlow = Image.createImage(new StringBuffer("/shadow/").append(levelCap).append(".p").toString());
                    }
                    loadStep = 98;
                } else if (loadStep < 100) {
                    // Example: musicId 7 loads 7.m. It plays only while sound is on.
                    GameFlow.loadSound(0, new StringBuffer(String.valueOf(String.valueOf(this.musicId))).append(".m").toString(), "audio/midi", false);
                    if (GameConfig.soundOn) {
                        GameFlow.playSound(0, 0, -1, 0);
                    }
                    loadStep = 100;
                }
            } else if (phase == 5) {
                if (loadStep < 2) {
                    actionPending2 = false;
                    this.dialogView.setVisible(false);
                    this.allUnits = new Vector();
                    this.heroList = new Vector();
                    this.enemyList = null;
                    this.enemyGroup = new Vector();
                    this.eventList = new Vector();
                    int roll;
                    // The roll is drawn only for random encounters (battleMode 0). Rolls 0-9 give
                    // one enemy, 10-39 give two and 40 or more give three. Fixed battles always
                    // have one.
                    if (this.battleMode == 0 && (roll = TextRenderer.random(100)) >= 10) {
                        if (roll < 40) {
                            this.battleSize = 2;
                        } else if (roll <= 100) {
                            this.battleSize = 3;
                        }
                    } else {
                        this.battleSize = 1;
                    }
                    this.battleFlag = true;
                    // The battle needs only 10 draw entries. These replace the map-sized arrays,
                    // and the next map load rebuilds them.
                    this.drawTypes = new int[10];
                    this.drawIndexes = new int[10];
                    this.drawDepths = new int[10];
                    int battleMapId;
                    // The battle backdrop depends on levelCap: 10, 12, 13 and 15 use map 121; the
                    // second list uses 122; every other value uses 120.
                    if (levelCap != 10 && levelCap != 12 && levelCap != 13 && levelCap != 15) {
                        if (levelCap != 3 && levelCap != 9 && levelCap != 11 && levelCap != 14 && levelCap != 16 && levelCap != 17 && levelCap != 24 && levelCap != 31
                                && levelCap != 32) {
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
                    loadStep = 10;
                } else if (loadStep < 11) {
                    // Each battle creates a new ImageLoader, and the map load reuses whichever one
                    // is current.
                    this.imageLoader = new ImageLoader();
                    this.background = this.imageLoader.loadImage(0);
                    this.setInput(null);
                    loadStep = 11;
                } else if (loadStep < 12) {
                    this.hero.setPosition(184, 166);
                    this.hero.setOffset(0, 0);
                    this.hero.setSlot(0);
                    this.hero.setName("\u90d1\u5b87");
                    // A unit at 0 hp is still added as a battler but shown down and kept out of
                    // heroList. heroList holds only units that can act.
                    if (this.hero.hp == 0) {
                        this.hero.setAction(this.hero.downAction());
                    } else {
                        this.hero.setAction(this.hero.standAction());
                        this.heroList.addElement(this.hero);
                    }
                    this.addBattler(this.hero);
                    loadStep = 12;
                } else if (loadStep < 13) {
                    // The ally joins in slot 1 only while slotOneHidden is false. allyRole
                    // likewise joins in slot 2 only while fullScreen is false.
                    if (!slotOneHidden) {
                        ally.setPosition(215, 190);
                        ally.setSlot(1);
                        ally.setOffset(0, 0);
                        if (ally.hp == 0) {
                            ally.setAction(ally.downAction());
                        } else {
                            ally.setAction(ally.standAction());
                            this.heroList.addElement(ally);
                        }
                        this.addBattler(ally);
                    }
                    loadStep = 20;
                } else if (loadStep < 21) {
                    if (!fullScreen) {
                        allyRole.setPosition(184, 240);
                        allyRole.setSlot(2);
                        allyRole.setOffset(0, 0);
                        if (allyRole.hp == 0) {
                            allyRole.setAction(allyRole.downAction());
                        } else {
                            allyRole.setAction(allyRole.standAction());
                            this.heroList.addElement(allyRole);
                        }
                        this.addBattler(allyRole);
                    }
                    loadStep = 30;
                } else if (loadStep < 31) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/104.p")));
                    Image image = this.imageLoader.loadImage(1);
                    // The three slot sprites share one image and sit at the party's slot
                    // positions. They are hidden until needed.
                    this.slotSpriteOne = new Sprite("/sprite/104.s", image);
                    this.slotSpriteOne.setPosition(184, 160);
                    this.slotSpriteOne.playAction(16, false);
                    this.slotSpriteOne.setVisible(false);
                    this.slotSpriteTwo = new Sprite("/sprite/104.s", image);
                    this.slotSpriteTwo.setPosition(215, 190);
                    this.slotSpriteTwo.playAction(16, false);
                    this.slotSpriteTwo.setVisible(false);
                    this.slotSpriteThree = new Sprite("/sprite/104.s", image);
                    this.slotSpriteThree.setPosition(184, 240);
                    this.slotSpriteThree.playAction(16, false);
                    this.slotSpriteThree.setVisible(false);
                    loadStep = 40;
                } else if (loadStep < 41) {
                    // Seven fields per monster, separated by '|'
                    String[] entries = TextRenderer.split(TextRenderer.readText("/monster.txt").trim(), 124);
                    this.eventList.addElement(this.slotSpriteOne);
                    this.eventList.addElement(this.slotSpriteTwo);
                    this.eventList.addElement(this.slotSpriteThree);
                    if (this.battleSize == 1) {
                        if (this.battleMode == 0) {
                            int pick = TextRenderer.random(this.monsterIds.length);
                            // monster.txt has seven fields per monster, and ids are 1-based. Field
                            // base+1 is the role id used for the image path. Example: monster 3
                            // gives base 14 and reads field 15.
                            int base = (this.monsterIds[pick] - 1) * 7;
                            int level = TextRenderer.randomRange(this.spawnArea[0], this.spawnArea[1]);
                            StringBuffer buffer;
                            (buffer = new StringBuffer("/role/")).append(entries[base + 1]);
                            buffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            Image image = this.imageLoader.loadImage(1);
                            this.setInput(null);
                            StringBuffer spriteBuffer;
                            (spriteBuffer = new StringBuffer("/role/")).append(entries[base + 1]);
                            spriteBuffer.append(".s");
                            this.centerCharacter = new Unit(spriteBuffer.toString(), image);
                            this.centerCharacter.setPosition(80, 190);
                            this.centerCharacter.setSlot(1);
                            // loadHero returns the unit to keep, so the field is reassigned from
                            // its result.
                            this.centerCharacter = this.loadHero(this.centerCharacter, level, entries, base);
                            // Gold is based on the level of the last enemy created and the enemy
                            // count.
                            this.goldReward = TextRenderer.calcGold(this.centerCharacter.getLevel(), 1);
                        } else {
                            // A non-zero battleMode names a 1-based monster row directly. Its
                            // level comes from battleTarget rather than the spawn range.
                            this.battleTargetIndex = (this.battleMode - 1) * 7;
                            StringBuffer buffer;
                            (buffer = new StringBuffer("/role/")).append(entries[this.battleTargetIndex + 1]);
                            buffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                            Image image = this.imageLoader.loadImage(1);
                            this.setInput(null);
                            StringBuffer spriteBuffer;
                            (spriteBuffer = new StringBuffer("/role/")).append(entries[this.battleTargetIndex + 1]);
                            spriteBuffer.append(".s");
                            this.centerCharacter = new Unit(spriteBuffer.toString(), image);
                            this.centerCharacter.setPosition(80, 190);
                            this.centerCharacter.setSlot(1);
                            this.centerCharacter = this.loadHero(this.centerCharacter, this.battleTarget, entries, this.battleTargetIndex);
                        }
                    } else if (this.battleSize == 2) {
                        Image[] images = new Image[2];
                        int[] ids = new int[2];
                        int firstPick = TextRenderer.random(this.monsterIds.length);
                        int firstBase = (this.monsterIds[firstPick] - 1) * 7;
                        int firstLevel = TextRenderer.randomRange(this.spawnArea[0], this.spawnArea[1]);
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        buffer.append(".p");
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                        Image image = this.imageLoader.loadImage(1);
                        this.setInput(null);
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        spriteBuffer.append(".s");
                        ids[0] = Integer.parseInt(entries[firstBase + 1]);
                        images[0] = image;
                        this.leftCharacter = new Unit(spriteBuffer.toString(), image);
                        // Enemy slots: slot 0 at (48,162), slot 1 at (80,190), slot 2 at (48,240).
                        // A single enemy takes slot 1, and two enemies take slots 0 and 2.
                        this.leftCharacter.setPosition(48, 162);
                        this.leftCharacter.setSlot(0);
                        this.leftCharacter = this.loadHero(this.leftCharacter, firstLevel, entries, firstBase);
                        int secondPick = TextRenderer.random(this.monsterIds.length);
                        int secondBase = (this.monsterIds[secondPick] - 1) * 7;
                        int secondLevel = TextRenderer.randomRange(this.spawnArea[0], this.spawnArea[1]);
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
                            secondImage = this.imageLoader.loadImage(1);
                            this.setInput(null);
                        }
                        StringBuffer secondSprite;
                        (secondSprite = new StringBuffer("/role/")).append(entries[secondBase + 1]);
                        secondSprite.append(".s");
                        this.monsterC = new Unit(secondSprite.toString(), secondImage);
                        this.monsterC.setPosition(48, 240);
                        this.monsterC.setSlot(2);
                        this.monsterC = this.loadHero(this.monsterC, secondLevel, entries, secondBase);
                        this.goldReward = TextRenderer.calcGold(this.monsterC.getLevel(), 2);
                    } else if (this.battleSize == 3) {
                        Image[] images = new Image[3];
                        int[] ids = new int[3];
                        int firstPick = TextRenderer.random(this.monsterIds.length);
                        int firstBase = (this.monsterIds[firstPick] - 1) * 7;
                        int firstLevel = TextRenderer.randomRange(this.spawnArea[0], this.spawnArea[1]);
                        StringBuffer buffer;
                        (buffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        buffer.append(".p");
                        this.setInput(new DataInputStream("".getClass().getResourceAsStream(buffer.toString())));
                        Image image = this.imageLoader.loadImage(1);
                        this.setInput(null);
                        StringBuffer spriteBuffer;
                        (spriteBuffer = new StringBuffer("/role/")).append(entries[firstBase + 1]);
                        spriteBuffer.append(".s");
                        ids[0] = Integer.parseInt(entries[firstBase + 1]);
                        images[0] = image;
                        this.leftCharacter = new Unit(spriteBuffer.toString(), image);
                        this.leftCharacter.setPosition(48, 162);
                        this.leftCharacter.setSlot(0);
                        this.leftCharacter = this.loadHero(this.leftCharacter, firstLevel, entries, firstBase);
                        int secondPick = TextRenderer.random(this.monsterIds.length);
                        int secondBase = (this.monsterIds[secondPick] - 1) * 7;
                        int secondLevel = TextRenderer.randomRange(this.spawnArea[0], this.spawnArea[1]);
                        Image secondImage;
                        if (ids[0] == Integer.parseInt(entries[secondBase + 1])) {
                            secondImage = images[0];
                        } else {
                            StringBuffer secondBuffer;
                            (secondBuffer = new StringBuffer("/role/")).append(entries[secondBase + 1]);
                            secondBuffer.append(".p");
                            this.setInput(new DataInputStream("".getClass().getResourceAsStream(secondBuffer.toString())));
                            secondImage = this.imageLoader.loadImage(1);
                            this.setInput(null);
                            ids[1] = Integer.parseInt(entries[secondBase + 1]);
                            images[1] = secondImage;
                        }
                        StringBuffer secondSprite;
                        (secondSprite = new StringBuffer("/role/")).append(entries[secondBase + 1]);
                        secondSprite.append(".s");
                        this.centerCharacter = new Unit(secondSprite.toString(), secondImage);
                        this.centerCharacter.setPosition(80, 190);
                        this.centerCharacter.setSlot(1);
                        this.centerCharacter = this.loadHero(this.centerCharacter, secondLevel, entries, secondBase);
                        int thirdPick = TextRenderer.random(this.monsterIds.length);
                        int thirdBase = (this.monsterIds[thirdPick] - 1) * 7;
                        int thirdLevel = TextRenderer.randomRange(this.spawnArea[0], this.spawnArea[1]);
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
                            thirdImage = this.imageLoader.loadImage(1);
                            this.setInput(null);
                        }
                        StringBuffer thirdSprite;
                        (thirdSprite = new StringBuffer("/role/")).append(entries[thirdBase + 1]);
                        thirdSprite.append(".s");
                        this.monsterC = new Unit(thirdSprite.toString(), thirdImage);
                        this.monsterC.setPosition(48, 240);
                        this.monsterC.setSlot(2);
                        this.monsterC = this.loadHero(this.monsterC, thirdLevel, entries, thirdBase);
                        this.goldReward = TextRenderer.calcGold(this.monsterC.getLevel(), 3);
                    }
                    this.setInput(null);
                    loadStep = 41;
                } else if (loadStep < 42) {
                    if (this.battleMode == 0) {
                        int rolled = 0;
                        if (TextRenderer.random(100) >= 30) {
                            this.dropFlag = true;
                            rolled = 1;
                            // Each list holds at most two entries per enemy, one base pick plus
                            // one bonus. Three enemies therefore need at most 6 slots.
                            int[] itemsA = new int[6];
                            int countA = 0;
                            int[] itemsB = new int[6];
                            int countB = 0;
                            for (int unit = 0; unit < this.battleSize; unit++) {
                                // For each enemy there is a 30 percent chance the base pick comes
                                // from pool B, otherwise from pool A. Each of the two bonus rolls
                                // then adds at 20 percent.
                                if (TextRenderer.random(100) < 30) {
                                    itemsB[countB] = this.dropIndicesB[TextRenderer.random(this.dropIndicesB.length)];
                                    countB++;
                                } else {
                                    itemsA[countA] = this.dropIndicesA[TextRenderer.random(this.dropIndicesA.length)];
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
                            for (int n = 0; n < countA; n++) {
                                trimmedA[n] = itemsA[n];
                            }
                            for (int n = 0; n < countB; n++) {
                                trimmedB[n] = itemsB[n];
                            }
                            // The drop fields serve two purposes. Before this step they hold the
                            // map's drop pools read from the scene file; here they are replaced by
                            // the items actually rolled for this battle. That is why the map load
                            // reads both drop lists again even when it returns from a battle.
                            this.dropIndicesA = trimmedA;
                            this.dropIndicesB = trimmedB;
                        } else {
                            this.dropFlag = false;
                        }
                        // At most one extra drop per enemy, so 3 slots cover the largest battle.
                        // This assumes enemyGroup already holds battleSize units in order.
                        int[] extraDrops = new int[3];
                        int extraCount = 0;
                        for (int unit = 0; unit < this.battleSize; unit++) {
                            int[] drops;
                            if (TextRenderer.random(100) < 50 && (drops = ((Unit) this.enemyGroup.elementAt(unit)).getDrops()) != null) {
                                extraDrops[extraCount] = drops[TextRenderer.random(drops.length)];
                                extraCount++;
                                this.dropFlag = true;
                            }
                        }
                        if (extraCount > 0) {
                            int[] merged;
                            // Extra drops are appended to list B. When no base drop was rolled,
                            // list B is replaced by the extras alone.
                            if (rolled != 0) {
                                merged = new int[extraCount + this.dropIndicesB.length];
                                for (int n = 0; n < this.dropIndicesB.length; n++) {
                                    merged[n] = this.dropIndicesB[n];
                                }
                                for (int n = 0; n < extraCount; n++) {
                                    merged[this.dropIndicesB.length + n] = extraDrops[n];
                                }
                            } else {
                                merged = new int[extraCount];
                                for (int n = 0; n < extraCount; n++) {
                                    merged[n] = extraDrops[n];
                                }
                            }
                            this.dropIndicesB = merged;
                        }
                    } else {
                        // A fixed battle always grants drops and resets battleMode, so the next
                        // encounter is random again.
                        this.dropFlag = true;
                        this.battleMode = 0;
                    }
                    loadStep = 42;
                } else if (loadStep < 43) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/5.p")));
                    this.frameImage = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/7.p")));
                    this.bubbleImage = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    loadStep = 43;
                } else if (loadStep < 44) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/8.p")));
                    this.cursorImage = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    this.bigDigitSheet = Image.createImage("/photo/9.p");
                    this.arrowImage = Image.createImage("/photo/10.p");
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/photo/17.p")));
                    this.buttonIcons = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    this.effectImage = Image.createImage("/photo/18.p");
                    this.critDigits = Image.createImage("/photo/19.p");
                    this.alertSheet = Image.createImage("/photo/22.p");
                    loadStep = 45;
                } else if (loadStep < 46) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/102.p")));
                    Image image = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    // bossSprite is built as a Unit, while the other two copies are plain Sprites
                    // at the same slot positions.
                    this.bossSprite = new Unit("/sprite/102.s", image);
                    this.bossSprite.setPosition(184, 160);
                    this.bossSprite.setVisible(false);
                    this.bossSpriteTwo = new Sprite("/sprite/102.s", image);
                    this.bossSpriteTwo.setPosition(215, 190);
                    this.bossSpriteTwo.setVisible(false);
                    this.bossSpriteThree = new Sprite("/sprite/102.s", image);
                    this.bossSpriteThree.setPosition(184, 240);
                    this.bossSpriteThree.setVisible(false);
                    loadStep = 50;
                    this.setInput(null);
                } else if (loadStep < 51) {
                    this.setInput(new DataInputStream("".getClass().getResourceAsStream("/sprite/103.p")));
                    Image image = this.imageLoader.loadImage(1);
                    this.setInput(null);
                    this.cursorSprite2 = new Sprite("/sprite/103.s", image);
                    // Example: a screen width of 240 places this at x 116.
                    this.cursorSprite2.setPosition(GameConfig.screenWidth - 124, 269);
                    this.cursorSprite2.setVisible(false);
                    this.cursorSprite2.setAction(0);
                    loadStep = 60;
                } else if (loadStep < 61) {
                    loadStep = 70;
                } else if (loadStep < 100) {
                    this.setInput(null);
                    // Battle music is always 5.m.
                    GameFlow.loadSound(0, "5.m", "audio/midi", false);
                    if (GameConfig.soundOn) {
                        GameFlow.playSound(0, 0, -1, 0);
                    }
                    loadStep = 100;
                }
            } else if (phase == 3) {
                if (loadStep < 2) {
                    this.resetState3();
                    dirty = true;
                    // This gives one opened flag for each of 49 chest ids, all starting unopened.
                    this.chestOpened = new byte[49];
                    for (int n = 0; n < this.chestOpened.length; n++) {
                        this.chestOpened[n] = 0;
                    }
                    loadStep = 10;
                } else if (loadStep < 11) {
                    loadStep = 20;
                } else if (loadStep < 21) {
                    loadStep = 30;
                } else if (loadStep < 31) {
                    this.bottomStrip = Image.createImage("/photo/2.p");
                    loadStep = 40;
                } else if (loadStep < 41) {
                    this.cursorImage2 = Image.createImage("/photo/3.p");
                    loadStep = 50;
                } else if (loadStep < 51) {
                    loadStep = 60;
                } else if (loadStep < 61) {
                    this.panelImage = Image.createImage("/photo/11.p");
                    loadStep = 70;
                } else if (loadStep < 71) {
                    this.frameImage = Image.createImage("/photo/20.p");
                    loadStep = 80;
                } else if (loadStep < 81) {
                    String[] entries = TextRenderer.split(TextRenderer.readText("/role.txt").trim(), 124);
                    buyCount = 0;
                    this.bufferIndex = 0;
                    GameConfig.cleared = false;
                    GameConfig.resumed = false;
                    this.resetInventory();
                    // Items 132 through 146, fifteen in all, are granted once each. itemList must
                    // hold at least 147 entries after resetInventory.
                    for (int n = 132; n < 147; n++) {
                        Item item;
                        (item = (Item) this.itemList.elementAt(n)).setCount(1);
                        this.addItem(item);
                    }
                    this.hero.resetStats();
                    ally.resetStats();
                    allyRole.resetStats();
                    // role.txt also uses seven fields per row. The hero starts at row 0 level 1,
                    // the ally at row 7 level 1, and allyRole at row 14 level 8.
                    this.loadHero(this.hero, 1, entries, 0);
                    this.loadHero(ally, 1, entries, 7);
                    this.loadHero(allyRole, 8, entries, 14);
                    loadStep = 90;
                } else if (loadStep < 91) {
                    // A new game always starts with music 1.
                    this.musicId = 1;
                    GameFlow.loadSound(0, new StringBuffer(String.valueOf(String.valueOf(this.musicId))).append(".m").toString(), "audio/midi", false);
                    if (GameConfig.soundOn) {
                        GameFlow.playSound(0, 0, -1, 0);
                    }
                    loadStep = 100;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadStep;
    }
}
