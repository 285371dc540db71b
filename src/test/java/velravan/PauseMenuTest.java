/*
 * Drives the pause menu through key taps on the live game canvas, reading and changing its fields
 * by reflection through Play's helpers. A one-time setup starts a new game from the title and taps
 * fire until the opening story event has run. Each test begins with strip, which backs out of any
 * open screen and reopens the menu on its strip at chapter 1, then walks the menu with key
 * sequences whose meaning depends on where each cursor stands. All tests share one running game,
 * so a test that changes party flags restores them in a finally block, and tests that need a
 * certain bag reshape usableItems or miscItems first.
 */
package velravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static velravan.Play.*;

import java.util.Random;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu, played with keys on map 34 after the first story
 * event (杰克 has joined, 1000 silver, 玄铁石/狼牙/狼皮 in the bag). Items, silver, lost HP and the
 * enhancement roll are set by reflection where the game reaches them elsewhere (shops, battles).
 */
public class PauseMenuTest {
    @BeforeClass
    public static void newGame() {
        toTitle();
        tap(FIRE);
        waitFor("map", () -> i("gameMode") == 4, 30000);
        // At most 40 taps: a script that never ends leaves the loop, and the check below then
        // fails instead of hanging.
        for (int n = 0; n < 40 && (b("scriptRunning") || b("eventArmed")); n++) {
            tap(FIRE);
        }
        // A story event id of 2 shows the first event has finished, which every test's bag and
        // party rely on.
        assertEquals(2, i("storyEventId"));
    }

    /**
     * Each tap holds for two frames and waits two more, so a key sequence reaches the game about
     * 280 ms per key.
     */
    static void keys(int... ks) {
        for (int k : ks) {
            tap(k);
        }
    }

    static void down(int n) {
        for (int k = 0; k < n; k++) {
            tap(DOWN);
        }
    }

    /** Backs out of whatever is open, then closes and reopens the menu: the strip on chapter 1. */
    static void strip() {
        // Fire dismisses a message box, and RSK steps back one level otherwise; up to 12 taps
        // leave the menu closed.
        for (int n = 0; n < 12 && b("menuOpen"); n++) {
            tap(get("messageBox") != null ? FIRE : RSK);
        }
        // With the menu closed, RSK opens it on the strip at chapter 1.
        tap(RSK);
        assertTrue(b("menuOpen") && b("onPauseStrip") && i("pausePage") == 1);
    }

    /**
     * Uses getField, so only public fields, inherited ones included, are reached, unlike
     * Play.field, which reads the canvas's declared fields.
     */
    static Object of(Object o, String name) {
        try {
            return o.getClass().getField(name).get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void put(Object o, String name, Object v) {
        try {
            o.getClass().getField(name).set(o, v);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Null when no message box is open.
     */
    static String msg() {
        Object m = get("messageBox");
        return m == null ? null : (String) of(m, "message");
    }

    static int num(Object o, String getter) {
        return (Integer) call(o, getter);
    }

    static Vector list(String name) {
        return (Vector) get(name);
    }

    /** The bag's equipment piece with that catalogue id (a starting item). */
    static Object owned(int id) {
        for (Object item : list("equipmentItems")) {
            if (num(item, "getId") == id) {
                return item;
            }
        }
        throw new AssertionError("no item " + id + " in the bag");
    }

    /** A new catalogue item put in the bag, as the shops, chests and battles do. */
    static Object give(int id) {
        // Uses id as an index into itemCatalogue, calls the game's static Item.copy on that entry,
        // and passes the result to the canvas's addItem, which files it under a bag tab.
        Object item = call(type("Item"), "copy", list("itemCatalogue").elementAt(id));
        call(canvas, "addItem", item);
        return item;
    }

    static int pixel(int x, int y) {
        // Masks off alpha so the result compares directly with 0xRRGGBB values.
        int[] px = new int[1];
        call(get("bufferImage"), "getRGB", px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** Some dark (text) pixel in the rectangle. */
    static boolean dark(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        call(get("bufferImage"), "getRGB", px, 0, w, x, y, w, h);
        for (int p : px) {
            // Dark means every channel is below 0x40: 0x303030 masks to 0 and counts, while
            // 0x404040 does not.
            if ((p & 0xC0C0C0) == 0) {
                return true;
            }
        }
        return false;
    }

    /** The next TextRenderer.random(100) returns roll (the game draws nothing else in the menu). */
    static void nextRoll(int roll) throws Exception {
        // Finds the first seed whose Random gives roll from nextInt(100), then reseeds the game's
        // own rng with it. This holds while random(100) draws one nextInt(100) from rng, and a
        // roll outside 0 to 99 never stops the search.
        java.lang.reflect.Field f = type("TextRenderer").getDeclaredField("rng");
        f.setAccessible(true);
        long seed = 0;
        while (new Random(seed).nextInt(100) != roll) {
            seed++;
        }
        ((Random) f.get(null)).setSeed(seed);
    }

    @Test
    public void stripCyclesChaptersAndRskStepsBackAndCloses() {
        strip();
        // Up from chapter 1 wraps to chapter 6, and two downs from 6 reach 2 through 1.
        keys(UP);
        assertEquals(6, i("pausePage"));
        keys(DOWN, DOWN);
        assertEquals(2, i("pausePage"));
        keys(FIRE);
        assertFalse(b("onPauseStrip"));
        keys(RSK);
        assertTrue(b("menuOpen") && b("onPauseStrip"));
        keys(RSK);
        assertFalse(b("menuOpen"));
        // A blocking message on the map (flight not bought): RSK does not open the menu.
        keys(POUND);
        // Pound on the map without flight bought opens a blocking notice, so RSK is tried while it
        // is open.
        assertTrue(b("flightRefused"));
        keys(RSK);
        assertFalse(b("menuOpen"));
        keys(FIRE);
        assertFalse(b("flightRefused"));
    }

    @Test
    public void statusSwitchesAmongThePartyMembers() {
        strip();
        keys(FIRE);
        // The portrait colour at (80, 100) tells the shown member apart, and it is waited for
        // because a frame must paint first.
        waitFor("郑宇's portrait", () -> pixel(80, 100) == 0x3060C0, 2000);
        keys(RIGHT);
        assertSame(get("ally1"), get("shownMember"));
        waitFor("杰克's portrait", () -> pixel(80, 100) == 0x40A040, 2000);
        keys(RIGHT);
        assertSame(get("hero"), get("shownMember"));
        keys(LEFT);
        assertSame(get("ally1"), get("shownMember"));
    }

    @Test
    public void bagUseHealsOnlyWhomTheItemCanHelp() {
        // Emptying the medicine tab first tests the rule that an empty tab stays on the top level.
        list("usableItems").removeAllElements(); // the start carries no medicine
        strip();
        keys(DOWN, FIRE, FIRE);
        assertTrue("an empty medicine tab does not open", b("atTopLevel"));
        give(0);
        give(0);
        give(0);
        give(16);
        give(16);
        Object hero = get("hero");
        Object ally = get("ally1");
        put(hero, "hp", 10);
        keys(FIRE, FIRE, FIRE, FIRE);
        // The hero was set to 10 HP, so the message reports maxHp minus 10 and HP ends at the
        // maximum.
        assertEquals("恢复HP" + (num(hero, "getMaxHp") - 10) + "点 ", msg());
        assertEquals(num(hero, "getMaxHp"), of(hero, "hp"));
        keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals("full HP", "无效果", msg());
        put(ally, "hp", 0);
        keys(FIRE, FIRE, FIRE, DOWN, FIRE);
        assertEquals("HP medicine on a fallen member", "无效果", msg());
        assertEquals(0, of(ally, "hp"));
        keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals("revive on a living member", "无效果", msg());
        keys(FIRE, FIRE, FIRE, DOWN, FIRE);
        // The revive item restores at most 50 HP, less when the ally's maximum is lower.
        assertEquals("revive", "恢复HP" + Math.min(50, num(ally, "getMaxHp")) + "点 ", msg());
        keys(FIRE, RSK, RSK, DOWN, FIRE);
        assertSame("the equipment chapter starts on 郑宇", hero, get("shownMember"));
        // Calling useItem directly with catalogue entry 41, a sword, returns a box with the
        // refusal message.
        assertEquals("不可使用", of(call(canvas, "useItem", list("itemCatalogue").elementAt(41)), "message"));
    }

    /** The bag's equipment tab: the piece, 装备, then the member popup's second row. */
    static void equipOnSecondRow(Object piece) {
        strip();
        keys(DOWN, FIRE, DOWN, FIRE);
        // indexOf gives -1 for a piece not in the bag, and down(-1) makes no taps, so the cursor
        // stays on the first piece.
        down(list("equipmentItems").indexOf(piece));
        keys(FIRE, FIRE, DOWN, FIRE);
    }

    @Test
    public void bagEquipsOnlyForTheOwnerAndDiscardsOnYes() {
        Object sword = owned(132); // 木剑, 郑宇's
        Object hero = get("hero");
        Vector bag = list("equipmentItems");
        equipOnSecondRow(sword);
        assertEquals("该角色不能装备！", msg());
        Object old = call(hero, "getItem", 1);
        // The baseline takes off the old piece's attack, so the check below credits only the new
        // sword's +3.
        int attack = num(hero, "getAttack") - (old == null ? 0 : num(old, "getAttack"));
        keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals("装备成功！", msg());
        assertSame(sword, call(hero, "getItem", 1));
        assertEquals(attack + 3, num(hero, "getAttack"));
        assertFalse(bag.contains(sword));
        assertTrue("the old piece is back in the bag", old == null || bag.contains(old));
        keys(FIRE);
        // listCursor after the equip gives the piece that the discard steps below act on.
        Object next = bag.elementAt(i("listCursor"));
        keys(FIRE, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertTrue("no keeps it", b("actionMenuOpen") && bag.contains(next));
        keys(DOWN, DOWN, FIRE, FIRE);
        assertEquals("丢弃成功!", msg());
        assertFalse(bag.contains(next));
    }

    @Test
    public void bagSecondRowIsHuiziOnceJackHasLeft() {
        // The party after the story's third event (script ops 26 and 27): 杰克 away, 惠子 in.
        boolean jackAway = b("ally1Absent"), huiziAway = b("ally2Absent");
        set("ally1Absent", true);
        set("ally2Absent", false);
        // The flags saved above are put back in finally, so the other tests see the party as it
        // was.
        try {
            Object huizi = get("ally2");
            Object staff = owned(142); // 木杖, 惠子's
            equipOnSecondRow(staff);
            assertEquals("装备成功！", msg());
            assertSame(staff, call(huizi, "getItem", 1));
            equipOnSecondRow(owned(139)); // 皮帽, 杰克's
            assertEquals("该角色不能装备！", msg());
            list("usableItems").removeAllElements();
            give(0);
            put(huizi, "hp", 10);
            strip();
            keys(DOWN, FIRE, FIRE, FIRE, FIRE, DOWN, FIRE);
            // From 10 HP the medicine brings the second member to 60, a heal of 50.
            assertEquals(60, of(huizi, "hp"));
        } finally {
            set("ally1Absent", jackAway);
            set("ally2Absent", huiziAway);
        }
    }

    /** Only the given gems (slot-0 materials) in the bag, as if the others were discarded. */
    static Object onlyGems(int count) {
        Vector materials = list("miscItems");
        // Runs backwards so that each removal shifts only entries already visited.
        for (int k = materials.size() - 1; k >= 0; k--) {
            if (num(materials.elementAt(k), "getSlot") == 0) {
                materials.removeElementAt(k);
            }
        }
        Object gem = give(17); // 玄铁石, attack +3
        call(gem, "setCount", count);
        return gem;
    }

    /** From the equipment list's first piece: 强化, the first gem, OK; the roll and the result. */
    static String enhance(int roll) throws Exception {
        keys(FIRE, DOWN, FIRE, FIRE);
        // The roll is set before the last fire, which confirms the enhancement and draws the roll.
        nextRoll(roll);
        keys(FIRE);
        // The result is read before the box is dismissed.
        String result = msg();
        // below the one material row, only the message box has text
        waitFor("the message's text in its box", () -> dark(17, 120, 200, 50), 2000);
        keys(FIRE);
        return result;
    }

    @Test
    public void enhancementCostsSilverAndAGemAndGetsHarderPerLevel() throws Exception {
        Object piece = list("equipmentItems").elementAt(0);
        Object gem = onlyGems(7);
        set("silver", 2000);
        strip();
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals("roll 0 fails at level 0", "强化失败!", enhance(0));
        // Each attempt costs 300 silver and one gem, even when it fails.
        assertEquals(1700, i("silver"));
        assertEquals(6, num(gem, "getCount"));
        assertEquals(0, num(piece, "getGemCount"));
        assertEquals("强化成功!", enhance(1));
        assertEquals(1, num(piece, "getGemCount"));
        assertEquals(1400, i("silver"));
        assertEquals(5, num(gem, "getCount"));
        // Rolls 0, 20 and 40 fail at levels 0, 1 and 2, and one more succeeds, so the odds get
        // lower each level.
        assertEquals("强化失败!", enhance(20));
        assertEquals("强化成功!", enhance(21));
        assertEquals("强化失败!", enhance(40));
        assertEquals("强化成功!", enhance(41));
        assertEquals(3, num(piece, "getGemCount"));
        assertEquals("该装备已强化到最高级别！", enhance(99));
        // Seven attempts cost only six charges, 2000 minus 1800 and 7 minus 6, so the attempt at
        // the top level (3 gems) is refused at no cost.
        assertEquals(200, i("silver"));
        assertEquals(1, num(gem, "getCount"));
    }

    @Test
    public void enhancementRefusedWithoutSilverOrGem() throws Exception {
        Vector bag = list("equipmentItems");
        int k = 0;
        // Skips pieces already at 3 gems, which another test may have left; with no such piece
        // elementAt throws.
        while (num(bag.elementAt(k), "getGemCount") == 3) {
            k++;
        }
        Object piece = bag.elementAt(k);
        Object gem = onlyGems(1);
        set("silver", 299);
        strip();
        keys(DOWN, FIRE, DOWN, FIRE);
        down(k);
        // 299 silver is one short of the 300 cost, so nothing is spent and the piece keeps level
        // 0.
        assertEquals("银两不足，无法强化！", enhance(1));
        assertEquals(299, i("silver"));
        assertEquals(1, num(gem, "getCount"));
        assertEquals(0, num(piece, "getGemCount"));
        list("miscItems").removeElement(gem);
        keys(FIRE, DOWN, FIRE, FIRE);
        assertTrue("OK on an empty gem list does nothing", b("targetMenuOpen") && !b("enhanceConfirmOpen"));
    }

    @Test
    public void equipmentChapterOffersWhatTheMemberMayWear() {
        Object iron = give(41); // 铁剑, anyone, level 1, attack +4
        Object steel = give(46); // 钢剑, anyone, level 3
        Object knife = owned(137); // 短刀, 杰克's, attack +3
        Object jack = get("ally1");
        strip();
        // Chapter 3 with RIGHT shows the second member, and its list is built in shopList.
        keys(DOWN, DOWN, FIRE, RIGHT);
        assertSame(jack, get("shownMember"));
        keys(FIRE, FIRE);
        Vector offered = list("shopList");
        assertTrue(offered.contains(iron) && offered.contains(steel) && offered.contains(knife));
        for (Object item : offered) {
            assertEquals(1, num(item, "getSlot"));
            // Every offered piece is in slot 1 and has owner 0 or 2, which the following steps
            // relate to the pieces any member or this member may wear.
            assertTrue(num(item, "getOwner") == 0 || num(item, "getOwner") == 2);
        }
        int attack = num(jack, "getAttack");
        down(offered.indexOf(iron));
        keys(FIRE);
        assertTrue("确定装备？", b("targetMenuOpen"));
        keys(FIRE);
        assertEquals("装备成功！", msg());
        assertSame(iron, call(jack, "getItem", 1));
        assertEquals(attack + 4, num(jack, "getAttack"));
        keys(FIRE, FIRE);
        down(list("shopList").indexOf(knife));
        keys(FIRE, FIRE);
        assertSame(knife, call(jack, "getItem", 1));
        assertEquals(attack + 3, num(jack, "getAttack"));
        assertTrue("the old piece is back in the bag", list("equipmentItems").contains(iron));
        keys(FIRE, FIRE);
        down(list("shopList").indexOf(steel));
        keys(FIRE, FIRE);
        // The level-3 sword is refused with a message, and the knife stays equipped.
        assertEquals("等级不足！", msg());
        assertSame(knife, call(jack, "getItem", 1));
        keys(FIRE, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(0, list("shopList").size());
        keys(FIRE);
        assertTrue("an empty list does nothing", b("actionMenuOpen") && !b("targetMenuOpen"));
    }

    @Test
    public void skillsOpenOnlyForAMemberWithSkills() {
        strip();
        keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertFalse("郑宇's skill list", b("atTopLevel"));
        keys(RSK, RIGHT);
        Vector skills = (Vector) of(get("ally1"), "skills");
        Vector learned = new Vector(skills);
        skills.removeAllElements(); // a member who has not learned a skill yet
        keys(FIRE);
        // The skills are put back before the check, so a failing check does not leave the member
        // with no skills for the other tests.
        skills.addAll(learned);
        assertTrue(b("atTopLevel"));
    }

    @Test
    public void questHintShowsTheStorysQuest() {
        strip();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(i("pausePage") == 5 && !b("onPauseStrip"));
        // The hint is the quest set by the story after the first event.
        assertEquals("去北山村看看，找到山贼。", get("questHint"));
        keys(RSK);
        assertTrue(b("onPauseStrip"));
    }
}
