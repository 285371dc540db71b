package velravan;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as the game loop's Runnable; most game state is static and shared by
 * every instance.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int baseOffset = 62;
    private Image bufferImage = null;
    private Graphics screenGraphics;
    private static boolean paused = false;
    private static boolean hasSave;
    private static boolean menuOpen = false;
    private static byte stateCode;
    private static boolean transitionActive = false;
    private static boolean firstRun = true;
    private static int levelCap = 34;
    private static int speedFactor = 1;
    private byte lastScreen = 34;
    /**
     * Takes levelCap's initial value, 34; finishing the cover wipe resets levelCap to it.
     */
    private static int defaultLevel = levelCap;
    private boolean firstPaint = true;
    private static byte difficulty = 1;
    private static boolean soundOn = true;
    static boolean started = false;
    private Dialog dialogView;
    public static int slotCount = 4;
    private static DataInputStream dataInput;
    private int cameraX;
    private int cameraY;
    private int scrollX;
    private int scrollY;
    private Image background;
    private Image leftCharacter;
    private Image rightCharacter;
    private Image bottomStrip;
    private Image bannerImage;
    private Image panelImage;
    private Image cursorImage;
    private Image bubbleImage;
    private Image critDigits;
    private Image bigDigitSheet;
    private Image arrowImage;
    private Image buttonIcons;
    private Image effectImage;
    private Image alertSheet;
    private Image imageGlow;
    public static Character player;
    private Character selectedHero;
    private Sprite slotSpriteOne;
    private Sprite slotSpriteTwo;
    private Sprite slotSpriteThree;
    private Sprite activeSprite;
    private Sprite cursorSprite;
    private Unit selectedUnit;
    private Unit attackerUnit;
    private Unit targetUnit;
    private boolean actionPending;
    public static int frameCount;
    public static Sprite[] sprites;
    private int spriteIndex = 0;
    private int firstLayerEnd;
    private int effectSpriteCount;
    private int activeNpcCount;
    private int chestCount;
    private int extraSpriteCount;
    private int bossSpriteCount;
    private int lastNpcIndex;
    private int bottomLimit;
    private int bottomOffset;
    private int effectIndex;
    private int bossIndex;
    private byte[][] mapCollision = null;
    private byte[][] blockMap = null;
    private int[][] mapLayer;
    private int[][] effectLayout;
    private int[][] chestData;
    private int[][] roleLayout;
    private int[][] bossLayout;
    private int[] bossFacing;
    private int[][] extraLayer;
    private int[][] extraIndex;
    private boolean cacheBusy = false;
    private boolean battleActive = false;
    private byte currentMood;
    private int pageIndex;
    private int pageCount;
    private Vector allUnits;
    private Vector heroList;
    private Vector enemyGroup;
    private Vector eventList;
    private Unit activeMonster;
    private Sprite focusSprite;
    private int expBonus = 0;
    private static int keyState;
    private static int pendingKeys;
    private static int heldKeys;
    /**
     * Queue of held-key masks written by the key callbacks, with queueHead and queueTail as ring
     * indexes.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;
    private int effectMode;
    private int effectTarget;
    private int effectPos;
    private int effectStep;
    private Vector usableItems;
    public static Vector equipmentList = new Vector();
    private Vector miscItems;

    // Keeps the units ordered by speed, fastest first; the three named party members are read as heroes.
    private void insertSorted(Unit u) {
        final int n = allUnits.size();
        for (int i = 0; i < n; i++) {
            Unit r = (Unit)allUnits.elementAt(i);
            if (!r.name.equals("\u90d1\u5b87") && !r.name.equals("\u6770\u514b") && !r.name.equals("\u60e0\u5b50")) {
                // A unit goes ahead only of a strictly slower one, so units of equal speed keep
                // the order they were added in.
                if (u.getSpeed() <= r.getSpeed()) continue;
                allUnits.insertElementAt(u, i);
                return;
            }
            // Units carrying one of these names must be Characters, or this cast fails.
            Character ch = (Character)allUnits.elementAt(i);
            if (u.getSpeed() <= ch.getSpeed()) continue;
            allUnits.insertElementAt(u, i);
            return;
        }
        allUnits.addElement(u);
    }

    private Character loadHero(final Character obj, final int n, final String[] array, final int n2) {
        // Record layout from index n2: name, then gridX at +2, gridY at +3, direction at +4,
        // attack fields at +5 and the skill list at +6; fields are split on character 96.
        final String[] split = TextRenderer.split(array[n2 + 5], 96);
        final Option attack = new Option();
        attack.setType(Integer.parseInt(split[0]));
        attack.setTarget(Integer.parseInt(split[1]));
        attack.setRange(Integer.parseInt(split[2]));
        attack.setAnimation(Integer.parseInt(split[3]));
        attack.setElement(Integer.parseInt(split[4]));
        attack.setHitCount(1);
        attack.setPower(100);
        // The plain attack always has one hit at power 100, the special attack one hit at power
        // 400.
        obj.normalAttack = attack;
        final Option option = new Option();
        option.setType(Integer.parseInt(split[5]));
        option.setTarget(Integer.parseInt(split[6]));
        option.setRange(Integer.parseInt(split[7]));
        option.setAnimation(Integer.parseInt(split[8]));
        option.setElement(Integer.parseInt(split[9]));
        option.setHitCount(1);
        option.setPower(400);
        option.setName(split[10]);
        obj.setSpecialAttack(option);
        final String s;
        if ((s = array[n2 + 6]) != null && !s.equals("")) {
            final String[] array2 = TextRenderer.split(s, 96);
            final int intValue = Integer.parseInt(array2[0]);
            for (int k = 0; k < intValue; ++k) {
                final Option option2 = new Option();
                // Each skill takes 12 fields after the leading count, so skill k = 1 reads fields
                // 13 to 24.
                final int n3 = k * 12;
                option2.setType(Integer.parseInt(array2[n3 + 1]));
                option2.setTarget(Integer.parseInt(array2[n3 + 2]));
                option2.setRange(Integer.parseInt(array2[n3 + 3]));
                option2.setAnimation(Integer.parseInt(array2[n3 + 4]));
                option2.setElement(Integer.parseInt(array2[n3 + 5]));
                option2.setMpCost(Integer.parseInt(array2[n3 + 6]));
                option2.setHitCount(Integer.parseInt(array2[n3 + 7]));
                option2.setPower(Integer.parseInt(array2[n3 + 8]));
                option2.setDescription(array2[n3 + 9]);
                option2.setIcon(Integer.parseInt(array2[n3 + 10]));
                option2.setLearnLevel(Integer.parseInt(array2[n3 + 11]));
                option2.setName(array2[n3 + 12]);
                obj.addPendingSkill(option2);
            }
        }
        obj.gridY = Integer.parseInt(array[n2 + 3]);
        obj.gridX = Integer.parseInt(array[n2 + 2]);
        obj.direction = Integer.parseInt(array[n2 + 4]);
        obj.name = array[n2];
        // Pending skills whose learn level is at or below the start level are learned there.
        return applyHeroLevel(obj, n);
    }

    private static Character applyHeroLevel(final Character character, final int n) {
        int n3 = 0;
        int n4 = 0;
        // Jobs other than 0, 1 and 2 get zero base HP and MP and keep whatever attack and defense
        // they had.
        if (character.job == 0) {
            n3 = TextRenderer.heroHp(n) + 10;
            n4 = TextRenderer.heroMp(n);
            character.attack = TextRenderer.heroAttack(n);
            character.defense = TextRenderer.heroDefense(n) + 2;
        }
        else if (character.job == 1) {
            n3 = TextRenderer.heroHp(n);
            n4 = TextRenderer.heroMp(n) + 10;
            character.attack = TextRenderer.heroAttack(n) + 5;
            character.defense = TextRenderer.heroDefense(n) - 1;
        }
        else if (character.job == 2) {
            n3 = TextRenderer.heroHp(n) + 5;
            n4 = TextRenderer.heroMp(n) + 6;
            character.attack = TextRenderer.heroAttack(n) + 3;
            character.defense = TextRenderer.heroDefense(n) + 1;
        }
        character.level = n;
        character.bonus = TextRenderer.heroBonus(n);
        character.baseMaxHp = n3;
        // The base maximum must be set before getMaxHp is read, so the unit starts at full HP; the
        // same order holds for MP.
        character.hp = character.getMaxHp();
        character.baseMaxMp = n4;
        character.mp = character.getMaxMp();
        character.exp = 0;
        character.nextExp = TextRenderer.heroNextExp(n);
        character.agility = TextRenderer.heroAgility(n);
        character.luck = TextRenderer.heroLuck(n);
        // Learn every pending skill whose level has been reached.
        int size = character.getPendingSkills().size();
        for (int i = 0; i < size; i++) {
            final Option option;
            if ((option = (Option)character.getPendingSkills().elementAt(i)).getLearnLevel() <= n) {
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

    private Unit loadEnemy(final Unit a, final int h, final String[] array, final int n) {
        a.setStartX(Integer.parseInt(array[n + 2]));
        a.gridY = Integer.parseInt(array[n + 3]);
        a.bonus = TextRenderer.enemyBonus(h);
        a.gridX = Integer.parseInt(array[n + 2]);
        a.name = array[n];
        a.level = h;
        final int c;
        a.hp = (c = TextRenderer.enemyHp(h));
        a.baseMaxHp = c;
        final int d;
        a.mp = (d = TextRenderer.enemyMp(h));
        a.baseMaxMp = d;
        a.exp = TextRenderer.enemyExp(h);
        a.attack = TextRenderer.enemyAttack(h);
        a.defense = TextRenderer.enemyDefense(h);
        a.agility = TextRenderer.enemyAgility(h);
        a.luck = TextRenderer.enemyLuck(h);
        final String[] split = TextRenderer.split(array[n + 4], 44);
        final Option s = new Option();
        s.setType(Integer.parseInt(split[0]));
        s.setTarget(Integer.parseInt(split[1]));
        s.setRange(Integer.parseInt(split[2]));
        s.setAnimation(Integer.parseInt(split[3]));
        s.setElement(Integer.parseInt(split[4]));
        s.setHitCount(1);
        // An enemy's plain attack uses its own attack value as power, unlike heroes, whose plain
        // attack is fixed at 100.
        s.setPower(a.attack);
        a.normalAttack = s;
        final String s2;
        if ((s2 = array[n + 5]) != null && !s2.equals("")) {
            final String[] array2 = TextRenderer.split(s2, 44);
            final int intValue = Integer.parseInt(array2[0]);
            for (int k = 0; k < intValue; ++k) {
                final Option option = new Option();
                // Each enemy skill takes 8 fields after the leading count, so skill k = 2 reads
                // fields 17 to 24.
                final int n3 = k << 3;
                option.setType(Integer.parseInt(array2[n3 + 1]));
                option.setTarget(Integer.parseInt(array2[n3 + 2]));
                option.setRange(Integer.parseInt(array2[n3 + 3]));
                option.setAnimation(Integer.parseInt(array2[n3 + 4]));
                option.setElement(Integer.parseInt(array2[n3 + 5]));
                option.setMpCost(Integer.parseInt(array2[n3 + 6]));
                option.setHitCount(Integer.parseInt(array2[n3 + 7]));
                // Skill power is a percentage of the enemy's attack with integer division: attack
                // 40 and field 150 give 60.
                option.setPower(a.attack * Integer.parseInt(array2[n3 + 8]) / 100);
                a.addSkill(option);
            }
        }
        int[] drops = null;
        // An empty drop field leaves the drop list null.
        if (!"".equals(array[n + 6])) {
            drops = TextRenderer.toIntArray(TextRenderer.split(array[n + 6], 44));
        }
        a.setDrops(drops);
        enemyGroup.addElement(a);
        insertSorted(a);
        // Experience for the fight is summed as enemies load; with double experience each enemy
        // counts twice.
        this.expBonus += a.exp;
        if (GameConfig.doubleExp) {
            this.expBonus += a.exp;
        }
        return a;
    }

    private void resetScene() {
        // Drops the scene's maps, images, sprites and unit lists so they can be collected before
        // the next scene loads; sprites is static and cleared for all instances.
        this.scrollX = 0;
        this.scrollY = 0;
        this.mapLayer = null;
        this.effectLayout = null;
        this.mapCollision = null;
        this.blockMap = null;
        this.chestData = null;
        this.roleLayout = null;
        this.bossLayout = null;
        this.bossFacing = null;
        this.extraLayer = null;
        this.extraIndex = null;
        this.cameraX = 0;
        this.cameraY = 0;
        this.leftCharacter = null;
        this.rightCharacter = null;
        frameCount = 0;
        this.firstLayerEnd = 0;
        this.effectSpriteCount = 0;
        this.activeNpcCount = 0;
        this.chestCount = 0;
        this.extraSpriteCount = 0;
        this.bossSpriteCount = 0;
        this.lastNpcIndex = 0;
        this.bottomLimit = 0;
        this.bottomOffset = 0;
        this.bossIndex = 0;
        this.effectIndex = 0;
        sprites = null;
        this.dialogView = null;
        this.cameraX = 0;
        this.cameraY = 0;
        this.currentMood = 0;
        this.pageIndex = 0;
        this.pageCount = 0;
        this.actionPending = false;
        this.cacheBusy = false;
        this.battleActive = false;
        this.background = null;
        this.bannerImage = null;
        this.bottomStrip = null;
        this.panelImage = null;
        this.selectedUnit = null;
        this.attackerUnit = null;
        this.targetUnit = null;
        this.slotSpriteOne = null;
        this.slotSpriteTwo = null;
        this.slotSpriteThree = null;
        this.activeSprite = null;
        this.focusSprite = null;
        this.activeMonster = null;
        this.allUnits = null;
        this.heroList = null;
        this.enemyGroup = null;
        this.eventList = null;
        this.critDigits = null;
        this.bigDigitSheet = null;
        this.bubbleImage = null;
        this.arrowImage = null;
        this.buttonIcons = null;
        this.effectImage = null;
        this.cursorImage = null;
        this.alertSheet = null;
        this.imageGlow = null;
        this.cursorSprite = null;
    }

    // Closes the stream in use before switching to the new one.
    private static void setInput(final DataInputStream stream) throws IOException {
        if (dataInput != null) {
            dataInput.close();
        }
        dataInput = stream;
    }

    private static void skipBytes(final long n) throws IOException {
        dataInput.skip(n);
    }

    private static byte readByte() throws IOException {
        return dataInput.readByte();
    }

    static void readBytes(final byte[] array) {
        try {
            dataInput.read(array);
        }
        catch (Throwable t) {
            // Checked exceptions are rethrown unchecked so callers need not declare IOException.
            throw rethrow(t);
        }
    }

    private static String readUtf() throws IOException {
        return dataInput.readUTF();
    }

    private static short readShort() throws IOException {
        return dataInput.readShort();
    }

    static int readInt() {
        try {
            return dataInput.readInt();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static short bytesToShort(final byte[] array, final int index) {
        // Big-endian: bytes 0x01, 0x2C give 300; masking with 0xFF stops sign extension, so 0xFF,
        // 0xFE give -2 only through the final cast.
        return (short)((array[index] & 0xFF) << 8 | (array[index + 1] & 0xFF));
    }

    protected final void keyPressed(final int n) {
        int mask = keyToMask(n);
        // The whole held-key mask is queued, not the single key, so each entry is a snapshot of
        // every key down at that moment.
        enqueueKey(heldKeys |= mask);
    }

    protected final void keyReleased(final int n) {
        enqueueKey(heldKeys &= ~keyToMask(n));
    }

    // Ring buffer of key states; the event is dropped when the buffer is full.
    private static boolean enqueueKey(final int keys) {
        // One slot always stays empty so that head equal to tail means an empty queue; six slots
        // therefore hold at most five key states.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    private static boolean isKeyHeld(final int n) {
        // Reads keyState, while isFlagSet and hasPendingKeys read pendingKeys; the two masks are
        // separate.
        if ((keyState & n) != 0x0) {
            return true;
        }
        return false;
    }

    private static boolean hasPendingKeys() {
        if (GameCanvas.pendingKeys != 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlagSet(final int n) {
        if ((GameCanvas.pendingKeys & n) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Codes 48 to 57 are the Canvas digit keys, 42 and 35 star and pound; codes 1, 6, 2 and 5
     * equal the Canvas game actions UP, DOWN, LEFT and RIGHT and share a bit with digits 2, 8, 4
     * and 6.
     */
    private static int keyToMask(final int n) {
        switch (n) {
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

    private void beginEffect(final int mode) {
        this.effectMode = mode;
        this.effectPos = 0;
        // The wipe always starts at position 0 with step 1 and runs across the full screen width.
        this.effectTarget = GameConfig.screenWidth;
        this.effectStep = 1;
    }

    private void clearScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
    }

    // Horizontal wipe: mode 5 covers the screen from the left, mode 6 uncovers it again.
    private void updateEffect() {
        screenGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
        switch (this.effectMode) {
            case 5: {
                // The step grows by one each frame, so the edge accelerates: after ten frames the
                // position is 1+2+...+10 = 55 pixels.
                this.effectPos += this.effectStep++;
                screenGraphics.setClip ( 0, 0, this.effectPos, 320);
                this.clearScreen();
                // The color is still 0 from clearScreen, so the three stripes ahead of the edge
                // (4, 2 and 1 pixels wide at offsets 4, 12 and 18) are drawn black.
                screenGraphics.setClip( this.effectPos + 4, 0, 4, 320);
                screenGraphics.fillRect(this.effectPos + 4, 0, 4, 320);
                screenGraphics.setClip( this.effectPos + 12, 0, 2, 320);
                screenGraphics.fillRect(this.effectPos + 12, 0, 2, 320);
                screenGraphics.setClip( this.effectPos + 18, 0, 1, 320);
                screenGraphics.fillRect(this.effectPos + 18, 0, 1, 320);
                // The clip is restored to the full screen so later drawing this frame is not cut
                // to the stripe.
                screenGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
                // The step was already advanced by the line above, so the cover phase runs one
                // extra step past the screen width before switching to uncovering.
                if (this.effectPos >= this.effectTarget + this.effectStep) {
                    this.beginEffect(6);
                    levelCap = defaultLevel;
                    setState((byte)2);
                    break;
                }
                break;
            }
            case 6: {
                if (this.effectPos < this.effectTarget) {
                    this.effectPos += this.effectStep++;
                    // The black area now shrinks from the right: only the first screenWidth minus
                    // position pixels stay covered.
                    screenGraphics.setClip( 0, 0, GameConfig.screenWidth - this.effectPos, 320);
                    this.clearScreen();
                    screenGraphics.setClip( GameConfig.screenWidth - this.effectPos + 4, 0, 4, 320);
                    screenGraphics.fillRect(GameConfig.screenWidth - this.effectPos + 4, 0, 4, 320);
                    screenGraphics.setClip( GameConfig.screenWidth - this.effectPos + 12, 0, 2, 320);
                    screenGraphics.fillRect(GameConfig.screenWidth - this.effectPos + 12, 0, 2, 320);
                    screenGraphics.setClip( GameConfig.screenWidth - this.effectPos + 18, 0, 1, 320);
                    screenGraphics.fillRect(GameConfig.screenWidth - this.effectPos + 18, 0, 1, 320);
                    screenGraphics.setClip ( 0, 0, GameConfig.screenWidth, 320);
                    break;
                }
                // Arms the next wipe so a new transition starts by covering again.
                this.beginEffect(5);
                GameCanvas.transitionActive = false;
                break;
            }
            case 7: {
                // Mode 7 skips the uncover animation and ends the transition at once.
                this.beginEffect(5);
                GameCanvas.transitionActive = false;
                break;
            }
        }
    }

    private void removeItem(final Item item) {
        if (item.getType() == Item.TYPE_USABLE) {
            final Item item2;
            if ((item2 = item) != null) {
                if (this.usableItems == null) {
                    this.usableItems = new Vector();
                }
                for (int i = 0; i < this.usableItems.size(); ++i) {
                    final Item item3;
                    // Only the first entry with a matching name is reduced, and it is dropped once
                    // its count reaches zero or below.
                    if ((item3 = (Item)this.usableItems.elementAt(i)).getName().equals(item2.getName())) {
                        item3.setCount(item3.getCount() - item2.getCount());
                        if (item3.getCount() <= 0) {
                            this.usableItems.removeElement(item3);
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
        if (equipmentList == null) {
            equipmentList = new Vector();
        }
        // The count is read before the passed item is set to 1; up to that many entries are
        // removed, fewer if the list holds fewer, and the passed item keeps count 1 afterwards.
        final int n = item.getCount();
        item.setCount(1);
        for (int n2 = 0; n2 < n; ++n2) {
            equipmentList.removeElement(item);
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
            final Item item2;
            // Same rule as usable items: the first entry with a matching name loses the given
            // count and is removed at zero or below.
            if ((item2 = (Item)this.miscItems.elementAt(i)).getName().equals(item.getName())) {
                item2.setCount(item2.getCount() - item.getCount());
                if (item2.getCount() <= 0) {
                    this.miscItems.removeElement(item2);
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
        int n = 0;
        int n2 = 0;
        final StringBuffer sb = new StringBuffer("");
        // A restore is clamped to what is missing: max HP 100, current 70 and a restore of 50 heal
        // 30.
        if (item.getReviveType() == 0 && this.selectedHero.hp > 0) {
            if (item.getHpRestore() > 0) {
                if ((n = item.getHpRestore()) > this.selectedHero.getMaxHp() - this.selectedHero.hp) {
                    n = this.selectedHero.getMaxHp() - this.selectedHero.hp;
                }
                this.selectedHero.hp += n;
                sb.append(new StringBuffer("\u6062\u590dHP").append(n).append("\u70b9 ").toString());
            }
            if (item.getMpRestore() > 0) {
                if ((n2 = item.getMpRestore()) > this.selectedHero.getMaxMp() - this.selectedHero.mp) {
                    n2 = this.selectedHero.getMaxMp() - this.selectedHero.mp;
                }
                this.selectedHero.mp += n2;
                sb.append(new StringBuffer("\u6062\u590dMP").append(n2).append("\u70b9 ").toString());
            }
        }
        // Reviving items act only on a hero at exactly 0 HP.
        if (item.getReviveType() != 0 && this.selectedHero.hp == 0) {
            if (item.getHpRestore() > 0) {
                if ((n = item.getHpRestore()) > this.selectedHero.getMaxHp() - this.selectedHero.hp) {
                    n = this.selectedHero.getMaxHp() - this.selectedHero.hp;
                }
                this.selectedHero.hp += n;
                sb.append(new StringBuffer("\u6062\u590dHP").append(n).append("\u70b9 ").toString());
            }
            if (item.getMpRestore() > 0) {
                if ((n2 = item.getMpRestore()) > this.selectedHero.getMaxMp() - this.selectedHero.mp) {
                    n2 = this.selectedHero.getMaxMp() - this.selectedHero.mp;
                }
                this.selectedHero.mp += n2;
                sb.append(new StringBuffer("\u6062\u590dMP").append(n2).append("\u70b9 ").toString());
            }
        }
        item.setCount(item.getCount() - 1);
        boolean b = false;
        if (item.getCount() <= 0) {
            this.usableItems.removeElement(item);
            // The flag tells the caller the stack ran out and the entry left the list.
            b = true;
        }
        // The message carries the HP amount when any was restored, otherwise the MP amount.
        if (n > 0) {
            return new MessageBox(b, sb.toString(), n);
        }
        if (n2 > 0) {
            return new MessageBox(b, sb.toString(), n2);
        }
        return new MessageBox(b, "\u65e0\u6548\u679c", 0);
    }

    private void consumeMiscItem(final Item item) {
        item.setCount(item.getCount() - 1);
        if (item.getCount() <= 0) {
            this.miscItems.removeElement(item);
        }
    }

    /**
     * Lists that already exist are emptied rather than replaced; equipmentList is static, so every
     * instance shares it.
     */
    private void resetLists() {
        if (this.usableItems == null) {
            this.usableItems = new Vector();
        }
        else {
            this.usableItems.removeAllElements();
        }
        if (equipmentList == null) {
            equipmentList = new Vector();
        }
        else {
            equipmentList.removeAllElements();
        }
        if (this.miscItems == null) {
            this.miscItems = new Vector();
            return;
        }
        this.miscItems.removeAllElements();
    }

    private void addItem(final Item item) {
        if (item.getType() == Item.TYPE_USABLE) {
            final Item item2;
            // Items with a count of zero or below are not added; a matching name adds its count to
            // the existing entry.
            if ((item2 = item) != null && item2.getCount() > 0) {
                if (this.usableItems == null) {
                    this.usableItems = new Vector();
                }
                int i = 0;
                while (true) {
                    if (i >= this.usableItems.size()) {
                        this.usableItems.addElement(item2);
                        break;
                    }
                    final Item item3;
                    if ((item3 = (Item)this.usableItems.elementAt(i)).getName().equals(item2.getName())) {
                        item3.setCount(item3.getCount() + item2.getCount());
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
            this.addMiscItem(item);
        }
    }

    public static void addEquipment(final Item item) {
        // Each piece of equipment is its own list entry and is never merged by name; null or an
        // empty count is ignored.
        if (item != null && item.getCount() > 0) {
            if (equipmentList == null) {
                equipmentList = new Vector();
            }
            equipmentList.addElement(item);
            return;
        }
    }

}
