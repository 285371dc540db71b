/*
 * Drives the game's pause-menu system chapter and the title screen by tapping keys on one shared
 * canvas, then checks game fields, record stores and rendered pixels. The tests run in name order
 * on a single running game, so each starts through atTitle, onMap or newGame, which reuse the
 * current state when it already fits. game() flattens everything a save should restore into one
 * string, so a save/load round trip is checked with a single equality. Slot 1 is written by
 * several tests, and slot 2 must stay empty for c and d.
 */
package velravan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velravan.Play.*;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 6 of the pause menu (craft, help, save/load, settings, about, exit) and the title's Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one game played through; d starts a new one if needed
public class SystemMenuTest {
    /**
     * Record store names for the two save slots, matched against RecordStore.listRecordStores by
     * exists().
     */
    static final String SLOT1 = "velravan_jilu1", SLOT2 = "velravan_jilu2";

    /**
     * Uses getField, so only public fields, inherited ones included, can be read; any reflection
     * failure becomes an AssertionError and fails the test.
     */
    static Object f(Object o, String name) {
        try {
            return o.getClass().getField(name).get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean music() {
        try {
            // getBoolean(null) reads soundEnabled as a static field of GameConfig, so no instance
            // is needed.
            return type("GameConfig").getField("soundEnabled").getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes each item as id, 'x', count, then its gems rendered the same way; for example, an
     * item with id 5, count 1 and no gems gives "[5x1[]]".
     */
    static String items(Vector<?> list) {
        StringBuilder s = new StringBuilder("[");
        for (Object it : list) {
            s.append(call(it, "getId")).append('x').append(call(it, "getCount")).append(items((Vector<?>) call(it, "getGems")));
        }
        return s.append(']').toString();
    }

    /** Everything a save must give back. */
    static String game() {
        // Any field that a load fails to restore changes this string, and assertEquals then shows
        // the difference.
        StringBuilder s = new StringBuilder("map " + i("currentMapId") + " at " + i("heroMapX") + "," + i("heroMapY") + " facing " + i("heroFacing")
                + " silver " + i("silver") + " points " + i("soulEssence") + " step " + i("storyEventId")
                + " quest " + get("questHint") + " party " + i("partySize") + b("ally1Absent") + b("ally2Absent")
                + " chests " + Arrays.toString((byte[]) get("chestOpened")) + " exits " + Arrays.toString((byte[]) get("blockedExits"))
                + " music " + music());
        for (String list : new String[] {"usableItems", "equipmentItems", "miscItems"}) {
            s.append(' ').append(items((Vector<?>) get(list)));
        }
        // Levels from gainPartyExp and an equipped, gem-enhanced sword both show up here, through
        // level, attack and the equipment list.
        for (String m : new String[] {"hero", "ally1", "ally2"}) {
            Object c = get(m);
            s.append(' ').append(m).append(" lv ").append(call(c, "getLevel")).append(" hp ").append(f(c, "hp")).append('/')
                    .append(call(c, "getMaxHp")).append(" mp ").append(f(c, "mp")).append(" exp ").append(f(c, "exp")).append('/')
                    .append(f(c, "nextExp")).append(" atk ").append(call(c, "getAttack")).append(" skills ")
                    .append(((Vector<?>) call(c, "getSkills")).size()).append(items((Vector<?>) call(c, "getEquipment")));
        }
        return s.toString();
    }

    /**
     * Returns the count of the first entry with that id, or 0 when none exists, so crafting is
     * measured as a before/after difference.
     */
    static int count(String list, int id) {
        for (Object it : (Vector<?>) get(list)) {
            if (((Integer) call(it, "getId")) == id) {
                return (Integer) call(it, "getCount");
            }
        }
        return 0;
    }

    static String message() {
        Object box = get("messageBox");
        // Null when no message box is up, which lets a test check that a message was dismissed.
        return box == null ? null : (String) f(box, "message");
    }

    static boolean exists(String store) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check.
        return names != null && Arrays.asList(names).contains(store);
    }

    /** Holds a direction until the check holds. */
    static void walk(int key, Check until) {
        // The key stays pressed while waitFor polls; the finally block releases it even after a
        // timeout, so a failed walk does not leave the key held for the next test.
        call(canvas, "keyPressed", key);
        try {
            waitFor("walk", until, 10000);
        } finally {
            call(canvas, "keyReleased", key);
            frames(3);
        }
    }

    /** Taps key (at most 8 times) until the check holds. */
    static void until(int key, Check check) {
        // The check runs before each tap, so nothing is tapped when it already holds; after 8 taps
        // without success, the assertion fails.
        for (int n = 0; n < 8 && !check.holds(); n++) {
            tap(key);
        }
        assertTrue(check.holds());
    }

    static void atTitle() {
        // With no canvas yet, no game has been started.
        if (canvas == null) {
            toTitle();
        } else if (i("gameMode") != 3) {
            // Entry 6 is exit; FIRE and then LSK confirm it, and the wait also requires the wipe
            // to finish so the title accepts input.
            systemMenu(6);
            tap(FIRE);
            tap(LSK);
            waitFor("title", () -> i("gameMode") == 3 && !b("wipeActive"), 20000);
            frames(3);
        }
    }

    /** A new game played through its first event: 杰克 joins, 1000 silver, 狼牙 and 狼皮 in the bag. */
    static void newGame() {
        atTitle();
        // Title entry 0 starts a new game.
        until(LEFT, () -> i("titleMenuIndex") == 0);
        tap(FIRE);
        waitFor("map", () -> i("gameMode") == 4 && !b("wipeActive"), 20000);
        // Tapping inside the check advances the opening event by one press per poll, until
        // storyEventId reaches 2.
        waitFor("first event", () -> {
            tap(FIRE);
            return i("storyEventId") == 2;
        }, 20000);
        // The pause menu opens only once the event has handed control back, so its opening marks
        // the event's end.
        waitFor("pause menu", () -> {
            tap(RSK);
            return b("menuOpen");
        }, 5000);
        closeMenus();
    }

    static void onMap() {
        // An existing game on the map is kept, so state built by earlier tests carries over.
        if (canvas == null || i("gameMode") != 4) {
            newGame();
        }
    }

    static void closeMenus() {
        // Each RSK backs out one menu level; 8 taps cover the deepest nesting these tests reach.
        for (int n = 0; n < 8 && b("menuOpen"); n++) {
            tap(RSK);
        }
        assertFalse(b("menuOpen"));
    }

    /** Pause menu, chapter 6, the option'th entry opened. */
    static void systemMenu(int option) {
        tap(RSK);
        until(UP, () -> i("pausePage") == 6);
        tap(FIRE);
        // Entries above 3 are approached upward and the others downward, and until() gives up
        // after 8 taps.
        until(option > 3 ? UP : DOWN, () -> i("pageRow") == option);
        tap(FIRE);
    }

    /** Saves to slot 1 and closes the menus. */
    static void save() {
        systemMenu(3);
        tap(FIRE);
        // scrollY 0 means the cursor rests on the save action, which the next two taps choose and
        // confirm.
        assertEquals(0, i("scrollY"));
        tap(FIRE);
        tap(FIRE);
        closeMenus();
    }

    /** The inside of the menu panel on screen, above the help text's scrolling lines. */
    static int[] panel() {
        // 192 by 170 pixels from (24,30), stopping above the help text's scrolling lines so both
        // help captures match.
        return pixels(24, 30, 192, 170);
    }

    static int[] pixels(int x, int y, int w, int h) {
        // The frames run first so the buffer shows the result of the last tap; getRGB uses a scan
        // length of w, filling px row by row.
        frames(3);
        int[] px = new int[w * h];
        ((Image) get("bufferImage")).getRGB(px, 0, w, x, y, w, h);
        return px;
    }

    @Test
    public void a_helpAndAboutShowTheTitlesPanels() {
        atTitle();
        // Title entry 3 opens help and entry 4, one step RIGHT, opens about; both panels are
        // captured for pixel comparison with the in-game pages.
        until(RIGHT, () -> i("titleMenuIndex") == 3);
        tap(FIRE);
        int[] help = panel();
        tap(RSK);
        tap(RIGHT);
        tap(FIRE);
        int[] about = panel();
        tap(RSK);
        // Called after atTitle left the game at the title, so the pause-menu pages can then be
        // opened.
        newGame();
        systemMenu(2);
        assertArrayEquals(help, panel());
        tap(RSK);
        // Moves from help, row 2, to about, row 5.
        until(DOWN, () -> i("pageRow") == 5);
        tap(FIRE);
        assertArrayEquals(about, panel());
        closeMenus();
    }

    @Test
    public void b_craftingUsesTheMaterialsAndRefusesWhenShort() {
        onMap();
        // Id 17 is the crafted product and id 92 the consumed material, as the asserts below show.
        int gems = count("miscItems", 17);
        systemMenu(1);
        tap(FIRE); // recipe 0: 玄铁石 from one 狼牙
        tap(FIRE);
        assertTrue(b("targetMenuOpen"));
        tap(FIRE); // yes
        assertEquals("获得玄铁石", message());
        assertEquals(0, count("miscItems", 92));
        assertEquals(gems + 1, count("miscItems", 17));
        // Dismisses the message before the second attempt.
        tap(FIRE);
        tap(FIRE); // again: no 狼牙 left
        assertEquals("材料不足!", message());
        // When materials are short, the yes/no prompt never opens and the product count stays
        // unchanged.
        assertFalse(b("targetMenuOpen"));
        assertEquals(gems + 1, count("miscItems", 17));
        tap(FIRE);
        assertEquals(null, message());
        closeMenus();
    }

    @Test
    public void b_recipeListEndsOnTheLastRecipe() {
        onMap();
        systemMenu(1);
        // After 21 steps down, the captured rows show the list's final window; two further steps
        // must change neither the window nor the last entry.
        for (int n = 0; n < 21; n++) {
            tap(DOWN);
        }
        int[] rows = pixels(74, 68, 126, 20); // the top row of entries 19..23 (the cursor's bar is lower down)
        tap(DOWN);
        tap(DOWN);
        // listCursor indexes the catalogue from entry 17, so this checks that the cursor rests on
        // the last recipe.
        assertEquals("星辰砂", call(((Vector<?>) get("itemCatalogue")).elementAt(17 + i("listCursor")), "getName"));
        assertArrayEquals("the list stays on 19..23", rows, pixels(74, 68, 126, 20));
        closeMenus();
    }

    @Test
    public void c_anEmptySlotOffersOnlySavingAndNoWritesNothing() {
        onMap();
        systemMenu(3);
        tap(DOWN);
        tap(FIRE);
        // For an empty slot, DOWN leaves scrollY at 0 because saving is the only action offered.
        tap(DOWN);
        assertEquals(0, i("scrollY"));
        tap(FIRE);
        tap(RIGHT);
        // RIGHT moves to "no"; declining leaves the action menu open and must not create the
        // slot's store.
        tap(FIRE); // no
        assertTrue(b("actionMenuOpen"));
        assertFalse(exists(SLOT2));
        closeMenus();
    }

    @Test
    public void d_saveExitAndContinueGiveBackTheSameGame() {
        // Needs a game where the hero still stands at x 92 and the first chest is unopened;
        // otherwise a fresh game is started.
        if (canvas == null || i("heroMapX") != 92 || ((byte[]) get("chestOpened"))[0] != 0) {
            newGame();
        }
        walk(RIGHT, () -> i("heroMapX") >= 176);
        tap(FIRE); // the chest
        waitFor("chest opened", () -> b("chestMessageShown"), 5000);
        tap(FIRE);
        walk(LEFT, () -> i("heroMapX") <= 120);
        walk(UP, () -> i("currentMapId") == 1);
        waitFor("map 1", () -> i("gameMode") == 4 && !b("wipeActive"), 20000);
        systemMenu(4);
        until(LEFT, () -> i("listCursor") == 0);
        // listCursor 0 in settings turns music on, so the save must also carry GameConfig's sound
        // flag.
        tap(FIRE); // music on
        closeMenus();
        // Levels from battles, and an equipped sword enhanced with a gem (as ch2/ch3 do it).
        call(canvas, "gainPartyExp", 300);
        Object sword = ((Vector<?>) get("equipmentItems")).elementAt(0);
        call(sword, "addGem", call(type("Item"), "copy", ((Vector<?>) get("itemCatalogue")).elementAt(17)));
        call(get("hero"), "equip", sword);
        String before = game();
        // Guards that the walk, the chest and the music switch all took effect before saving.
        assertTrue(before, before.startsWith("map 1 ") && before.contains("chests [1,") && before.contains("music true"));

        save();
        assertTrue(exists(SLOT1));
        assertEquals("北山村", ((String[]) get("saveSummaries"))[0]);

        systemMenu(6);
        // RSK declines the exit prompt and leaves the game on the map with the menu open.
        tap(RSK); // stays
        assertTrue(b("menuOpen") && i("gameMode") == 4);
        tap(FIRE);
        tap(LSK);
        waitFor("title", () -> i("gameMode") == 3 && !b("wipeActive"), 20000);
        // Returning to the title resets the game, so each value below must come back from the save
        // rather than survive in memory.
        assertEquals(0, i("silver"));
        assertEquals(1, i("storyEventId"));
        assertEquals(1, i("partySize"));
        assertEquals(15, ((Vector<?>) get("equipmentItems")).size());
        assertEquals(1, call(get("hero"), "getLevel"));
        assertEquals(0, call(((Vector<?>) get("equipmentItems")).elementAt(0), "getGemCount"));

        until(RIGHT, () -> i("titleMenuIndex") == 1);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE); // slot 2 is empty: nothing
        // Firing on the empty slot 2 at the title opens nothing and keeps focus on the list.
        assertTrue(b("listFocused") && !b("actionMenuOpen"));
        tap(UP);
        tap(FIRE);
        // At the title, slot 1 offers only loading, so the cursor starts at scrollY 1.
        assertEquals(1, i("scrollY")); // load only
        tap(FIRE);
        tap(FIRE);
        // loadProgress back at 0 marks the end of the load, after which state can be compared.
        waitFor("saved map", () -> i("gameMode") == 4 && !b("wipeActive") && i("loadProgress") == 0, 20000);
        assertEquals(before, game());
    }

    @Test
    public void e_loadInGameGoesBackToTheSavedGame() {
        onMap();
        save();
        String before = game();
        int x = i("heroMapX");
        walk(RIGHT, () -> i("heroMapX") >= x + 8);
        boolean music = music();
        systemMenu(4);
        // Moves to the entry that flips the current music setting: 1 turns it off, 0 turns it on.
        until(RIGHT, () -> i("listCursor") == (music ? 1 : 0));
        tap(FIRE);
        assertEquals(!music, music());
        closeMenus();
        systemMenu(3);
        tap(FIRE);
        // DOWN selects load in the slot's action menu; the two taps that follow confirm it.
        tap(DOWN); // load
        tap(FIRE);
        tap(FIRE);
        waitFor("saved map", () -> i("gameMode") == 4 && !b("wipeActive") && i("loadProgress") == 0, 20000);
        // Both the walked steps and the flipped music must be undone by the load.
        assertEquals(before, game());
    }

    @Test
    public void f_theSaveLayoutReadsBackWhatItWrote() throws Exception {
        onMap();
        save();
        RecordStore store = RecordStore.openRecordStore(SLOT1, false);
        // Record ids start at 1, so this is the second of the store's two records.
        byte[] record = store.getRecord(2);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        assertArrayEquals(record, (byte[]) call(canvas, "loadGame", SLOT1));
        // Nothing changed since the save, so rebuilding the data from the current state must give
        // the same bytes as the stored record.
        assertArrayEquals(record, (byte[]) call(canvas, "buildSaveData"));
        String[] header = (String[]) call(canvas, "readSaveHeader", SLOT1);
        assertEquals(get("placeName"), header[0]);
        // The second header field must be a timestamp shaped like yyyy-MM-dd HH:mm.
        assertTrue(header[1], header[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }
}
