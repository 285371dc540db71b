package velravan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velravan.Play.*;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Event scripts, guards and chests, played from a new game with the shipped data;
 * then the script rules the events rest on. The first tests run in name order as one play-through
 * (one game per JVM): the new game's event on map 34, its chest, map 1's guards, then map 1's
 * events (blocked exit, fixed battle, the event after it and its map change back to map 34).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static int rgb(int x, int y) {
        int[] p = new int[1];
        call(get("bufferImage"), "getRGB", p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** Count of the named item in a bag list (0 if absent). */
    static int count(String list, String name) {
        Vector<?> v = (Vector<?>) get(list);
        for (int k = 0; v != null && k < v.size(); k++) {
            if (call(v.elementAt(k), "getName").equals(name)) {
                return (Integer) call(v.elementAt(k), "getCount");
            }
        }
        return 0;
    }

    /** Holds a direction until the hero is within a step of target, then lets it snap there. */
    static void walk(int key, String field, int target) {
        call(canvas, "keyPressed", key);
        try {
            waitFor("walk to " + target, () -> Math.abs(i(field) - target) < 12, 10000);
        } finally {
            call(canvas, "keyReleased", key);
        }
        waitFor("stop at " + target, () -> i(field) == target, 2000);
    }

    static void holdUntil(int key, String what, Check check) {
        call(canvas, "keyPressed", key);
        try {
            waitFor(what, check, 15000);
        } finally {
            call(canvas, "keyReleased", key);
        }
    }

    static void onMap(int map) {
        waitFor("map " + map, () -> i("gameMode") == 4 && i("currentMapId") == map && !b("wipeActive"), 20000);
    }

    static Object sprite(int index) {
        return ((Object[]) get("mapSprites"))[index];
    }

    @Test
    public void a_newGameEventTalksRewardsAndEnds() {
        toTitle();
        tap(FIRE);
        waitFor("the new game's event", () -> i("gameMode") == 4 && b("waitKey") && b("dialogBoxShown"), 20000);
        assertEquals(34, i("currentMapId"));
        assertEquals(1, i("storyEventId"));
        assertEquals("郑宇", get("popupText"));
        // top letterbox bar (black), 郑宇's portrait (his colour) with expression 1 (lighter) and
        // his emote bubble (white)
        waitFor("bars, portrait, bubble", () -> rgb(120, 8) == 0 && rgb(10, 250) == 0x3060C0 && rgb(48, 180) == 0x80B0FF
                && rgb(100, 246) == 0xFFFFFF, 2000);
        tap(FIRE);
        waitFor("杰克's line", () -> "杰克".equals(get("popupText")) && b("dialogBoxShown"), 2000);
        assertEquals(0x40A040, rgb(10, 250));
        tap(FIRE);
        waitFor("惠子's line", () -> "惠子".equals(get("popupText")) && b("dialogBoxShown"), 2000);
        assertEquals(2, i("partySize")); // 杰克 joined: party of two
        assertFalse(b("ally1Absent"));
        // three lines page two by two: the first FIRE shows the third line, the second goes on
        assertTrue(b("noticeVisible"));
        int line = i("scriptLine");
        tap(FIRE);
        frames(2);
        assertEquals(line, i("scriptLine"));
        tap(FIRE);
        waitFor("reward", () -> i("silver") == 1000, 2000);
        assertEquals("去北山村看看，找到山贼。", get("questHint"));
        assertEquals(1, count("miscItems", "玄铁石"));
        assertEquals(10, ((Number) call(get("hero"), "getExp")).intValue());
        tap(FIRE);
        waitFor("end of the event", () -> !b("scriptRunning"), 3000);
        assertEquals(2, i("storyEventId"));
        assertArrayEquals(new byte[] {0, 34}, (byte[]) get("blockedExits"));
        waitFor("bars gone", () -> rgb(120, 8) != 0, 2000);
        walk(RIGHT, "heroMapX", 104); // control is back
    }

    @Test
    public void b_chestGivesItsItemsOnce() {
        walk(RIGHT, "heroMapX", 168); // beside the chest at (184,288)
        int teeth = count("miscItems", "狼牙");
        tap(FIRE);
        waitFor("chest list", () -> b("chestMessageShown"), 3000);
        Object chest = sprite(i("openingChest"));
        assertEquals(6, call(chest, "getAction")); // open
        tap(FIRE);
        waitFor("items taken", () -> !b("chestMessageShown"), 2000);
        assertEquals(1, count("usableItems", "金疮药"));
        assertEquals(teeth + 1, count("miscItems", "狼牙"));
        assertEquals(1, count("miscItems", "山贼令牌"));
        tap(FIRE);
        frames(6);
        assertFalse(b("chestOpening") || b("chestMessageShown"));
        assertEquals(1, count("usableItems", "金疮药"));
        // save in slot 1 (pause menu, system, save), quit to the title, load it from there
        tap(RSK);
        for (int k = 0; k < 5; k++) {
            tap(DOWN);
        }
        frames(6);
        tap(FIRE);
        tap(DOWN);
        tap(DOWN);
        for (int k = 0; k < 4; k++) {
            tap(FIRE); // save, slot 1, save record, yes
        }
        frames(3);
        tap(RSK);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE); // quit
        tap(LSK); // yes
        waitFor("title", () -> i("gameMode") == 3 && !b("wipeActive"), 20000);
        assertEquals(0, ((byte[]) get("chestOpened"))[0]); // quitting cleared the chest flags
        tap(RIGHT);
        for (int k = 0; k < 4; k++) {
            tap(FIRE); // load, slot 1, load record, yes
        }
        onMap(34);
        assertEquals(1, ((byte[]) get("chestOpened"))[0]);
        assertEquals(6, call(sprite(i("firstChestSprite")), "getAction"));
        assertEquals(168, i("heroMapX"));
        tap(FIRE);
        frames(6);
        assertFalse(b("chestOpening") || b("chestMessageShown"));
        assertEquals(1, count("usableItems", "金疮药"));
    }

    @Test
    public void c_guardTalksAndMuteGuardDoesNot() {
        walk(LEFT, "heroMapX", 120);
        holdUntil(UP, "map 1", () -> i("currentMapId") == 1);
        onMap(1);
        int base = i("firstShopNpcSprite") + i("shopNpcCount");
        tap(FIRE); // beside the mute guard
        frames(3);
        assertFalse(b("guardTalking"));
        walk(UP, "heroMapY", 288);
        walk(RIGHT, "heroMapX", 280);
        Object guard = sprite(base);
        waitFor("guard near", () -> {
            int x = (Integer) call(guard, "getX");
            return x >= 272 && x <= 300;
        }, 5000);
        int action = (Integer) call(guard, "getAction");
        tap(FIRE);
        waitFor("guard's line", () -> b("guardTalking"), 1000);
        int x = (Integer) call(guard, "getX");
        assertEquals(action - 1, call(guard, "getAction")); // turned
        int[][] rows = (int[][]) get("guardData");
        assertEquals("守卫：北边大堂前常有山贼出没，千万小心！", ((String[]) get("guardLines"))[rows[i("talkingGuard")][7]]);
        hold(LEFT, 3);
        assertEquals(280, i("heroMapX")); // the hero waits
        assertEquals(x, call(guard, "getX")); // the guard stands
        tap(FIRE);
        waitFor("closed", () -> !b("guardTalking"), 1000);
        waitFor("guard walks on", () -> !call(guard, "getX").equals(x), 2000);
    }

    @Test
    public void d_mapOneEventsBlockedExitBattleAndMapChange() throws Exception {
        walk(LEFT, "heroMapX", 232);
        holdUntil(DOWN, "blocked exit message", () -> b("blockedExitNotice"));
        assertEquals(1, i("currentMapId"));
        tap(FIRE);
        waitFor("message closed", () -> !b("blockedExitNotice"), 1000);
        holdUntil(UP, "event 2", () -> b("scriptRunning"));
        waitFor("event 2's line", () -> b("dialogBoxShown"), 2000);
        tap(FIRE);
        waitFor("fixed battle", () -> i("gameMode") == 5, 10000);
        assertEquals(3, i("storyEventId"));
        for (int k = 0; k < 200 && i("gameMode") == 5; k++) {
            tap(FIRE); // win the battle
        }
        // event 3 starts while the map's uncover wipe still runs; op 18 started before that wipe
        // ends is lost (see the report), so wait as a reader of the line would
        waitFor("event 3", () -> b("scriptRunning") && "惠子".equals(get("popupText")) && !b("wipeActive"), 20000);
        int silver = i("silver");
        tap(FIRE);
        waitFor("reward", () -> i("silver") == silver + 200, 2000);
        assertEquals(3, i("partySize")); // 惠子 joined
        assertFalse(b("ally2Absent"));
        // the hidden guard (actor 22) is shown, walks left from 296, plays its salute once and
        // stands facing left; it speaks with an emote
        Object guard = sprite(((int[][]) get("actorSprites"))[0][1]);
        assertFalse(guard.getClass().getField("visible").getBoolean(guard));
        tap(FIRE);
        waitFor("guard walks", () -> (Integer) call(guard, "getX") < 296, 3000);
        assertTrue(guard.getClass().getField("visible").getBoolean(guard));
        waitFor("the guard's line", () -> "守卫".equals(get("popupText")) && b("dialogBoxShown"), 5000);
        assertEquals(268, call(guard, "getX"));
        assertEquals(2, call(guard, "getAction"));
        tap(FIRE);
        waitFor("杰克's line", () -> "杰克".equals(get("popupText")) && b("dialogBoxShown"), 2000);
        tap(FIRE);
        // 杰克 leaves the party; the camera pans west along the road (view x 112 to 8), then back
        waitFor("pan west", () -> (Integer) call(get("mapView"), "getViewX") < 40, 3000);
        assertEquals(2, i("partySize"));
        assertTrue(b("ally1Absent"));
        // then the hero turns (action 3), 惠子 follows at his place (shown), and the screen shakes under a black
        // screen with a fading text until the shake is turned off
        waitFor("shaking fade text", () -> b("screenShaking") && i("fadeLevel") > 100
                && (Integer) call(get("bufferGraphics"), "getTranslateX") != 0, 5000);
        assertEquals(3, call(get("hero"), "getAction"));
        assertTrue(b("ally2Following"));
        Object huizi = get("ally2");
        assertTrue(huizi.getClass().getField("visible").getBoolean(huizi));
        assertEquals(i("heroMapX"), call(huizi, "getX"));
        assertEquals(112, call(get("mapView"), "getViewX"));
        assertEquals(120, call(get("hero"), "getScreenX"));
        assertEquals(0, rgb(120, 20));
        onMap(34);
        assertFalse(b("screenShaking"));
        assertEquals(0, call(get("bufferGraphics"), "getTranslateX"));
        assertEquals(120, i("heroMapX"));
        assertEquals(80, i("heroMapY"));
        assertEquals(4, i("storyEventId"));
        assertEquals("回家休息一下吧。", get("questHint"));
        assertArrayEquals(new byte[] {0}, (byte[]) get("blockedExits"));
        assertFalse(b("scriptRunning"));
    }

    // ---- script rules, on blocks put straight into the interpreter's table (no event running) ----

    /** Fresh script state with the given blocks at 2 and 3, and 8 zero variables. */
    static void blocks(short[][] two, short[][] three) {
        call(canvas, "initScript", "/script1.bin");
        short[][][] table = (short[][][]) get("scriptEvents");
        table[2] = two;
        table[3] = three;
        set("scriptVars", new byte[8]);
        call(canvas, "gotoScript", 2);
    }

    static void step(int n) {
        for (int k = 0; k < n; k++) {
            call(canvas, "doAction");
        }
    }

    static byte var(int n) {
        return ((byte[]) get("scriptVars"))[n];
    }

    static short[] one(int var) { // op 3: var = 1
        return new short[] {3, 2, 11, (short) var, 11, 1};
    }

    @Test
    public void e_failingConditionSkipsItsLines() {
        start();
        // if var5 == 1 (else skip 1 line): var6 = 1; var7 = 1
        short[][] block = {{-1, 1, 10, 5, 10, 11, 1, 1}, one(6), one(7)};
        blocks(block, null);
        step(2);
        assertEquals(0, var(6));
        assertEquals(1, var(7));
        blocks(block, null);
        ((byte[]) get("scriptVars"))[5] = 1;
        step(2);
        assertEquals(1, var(6));
    }

    @Test
    public void f_callRunsTheBlockAndReturnsPastTheFiller() {
        start();
        // block 2: call 3; filler; var6 = 1. block 3: var7 = 1; return
        blocks(new short[][] {{-2, 1, 11, 3}, {-1, 0, 0}, one(6)}, new short[][] {one(7), {-3, 0}});
        step(1);
        assertEquals(3, i("scriptIndex"));
        assertEquals(1, i("callDepth"));
        step(2);
        assertEquals(1, var(7));
        assertEquals(2, i("scriptIndex"));
        assertEquals(0, i("callDepth"));
        step(1);
        assertEquals(1, var(6));
    }

    @Test
    public void g_endNamingAnUnloadedBlockIsANoOp() {
        start();
        int story = i("storyEventId");
        // end block 1 (not loaded), then end block 2 (this one)
        blocks(new short[][] {{-6, 1, 11, 1}, {-6, 1, 11, 2}}, null);
        step(1);
        assertEquals(story, i("storyEventId"));
        assertEquals(1, i("scriptLine"));
        step(1);
        assertEquals(story + 1, i("storyEventId"));
        assertNull(((short[][][]) get("scriptEvents"))[2]);
        set("storyEventId", story);
    }
}
