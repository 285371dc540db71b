package velravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velravan.Play.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, loading, walking, exits, flight and minimap, played with keys from the title. The
 * tests run in name order as one playthrough: map 34 (the start), its exit to the scrolling map 1,
 * the blocked way back, and map 1's exit to the picture map 35.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void title() {
        toTitle();
    }

    @Test
    public void a_newGameWipesLoadsAndStartsTheFirstEvent() {
        tap(FIRE);
        assertTrue("wipe over the title", b("wipeActive") && i("gameMode") == 3);
        waitFor("loading", () -> i("gameMode") == 2, 5000);
        loadingBarRuns();
        waitFor("map", () -> i("gameMode") == 4, 5000);
        assertEquals(34, i("currentMapId"));
        assertAt(92, 304);
        assertEquals(0, action());                    // standing, facing down
        assertEquals(2, i("musicId"));                // map 34's music
        assertEquals("\u90d1\u5bb6\u5c0f\u9662", get("placeName"));
        waitFor("event at the start", () -> b("scriptRunning"), 3000);
        for (int n = 0; n < 30 && b("scriptRunning"); n++) {
            tap(FIRE);
        }
        assertFalse(b("scriptRunning"));
        assertTrue("map title drawn", shows(8, 8, 60, 14, 0xFFFFFF, 10, 6));
        assertFalse("no minimap on a map from 33 on", shows(180, 0, 60, 30, 0xFF0000, 1, 4));
    }

    /** Walking up from the start: 4 px steps, the walking set, a slide round the house's corner. */
    @Test
    public void b_walkingSlidesRoundACorner() {
        List<Integer> path = new ArrayList<>();
        call(canvas, "keyPressed", UP);
        long end = System.currentTimeMillis() + 8000;
        while (i("heroMapY") > 116 && System.currentTimeMillis() < end) {
            int at = i("heroMapX") << 16 | i("heroMapY");
            if (path.isEmpty() || path.get(path.size() - 1) != at) {
                path.add(at);
            }
            if (i("heroMapY") < 300) {
                assertEquals(1, i("heroFacing"));
                assertEquals(7, action());            // walking up
            }
            sleep(5);
        }
        call(canvas, "keyReleased", UP);
        settle();
        for (int k = 1; k < path.size(); k++) {
            int a = path.get(k - 1), b = path.get(k);
            assertEquals("one 4 px step a frame", 4, Math.abs((a >> 16) - (b >> 16)) + Math.abs((a & 0xFFFF) - (b & 0xFFFF)));
        }
        // blocked above the house at (92,144), the hero slid right to the free column x 104
        assertTrue(path.contains(92 << 16 | 144) && path.contains(104 << 16 | 144));
        assertEquals(104, i("heroMapX"));
        assertEquals(3, action());                    // standing, facing up
    }

    @Test
    public void c_wallStopsTheHero() {
        int y = i("heroMapY");
        hold(LEFT, 8);                                 // the house's wall, with no way round
        assertAt(104, y);
        assertEquals(3, i("heroFacing"));
    }

    @Test
    public void d_releaseSettlesOnTheGrid() {
        int y = i("heroMapY");
        call(canvas, "keyPressed", RIGHT);
        until(() -> i("heroMapX") >= 108);
        call(canvas, "keyReleased", RIGHT);
        settle();
        assertAt(120, y);                             // the next stop, x % 16 == 8
        assertEquals(2, action());                    // standing, facing right
    }

    /** The exit at the top of map 34 leads to map 1, whose tiles and figures scroll with the hero. */
    @Test
    public void e_exitToTheScrollingMap() {
        call(canvas, "keyPressed", UP);
        waitFor("exit", () -> b("wipeActive"), 5000);
        call(canvas, "keyReleased", UP);
        waitFor("loading", () -> i("gameMode") == 2, 5000);
        loadingBarRuns();
        waitFor("map 1", () -> i("gameMode") == 4 && !b("wipeActive"), 8000);
        assertEquals(1, i("currentMapId"));
        assertAt(232, 320);
        assertEquals(3, action());                    // the exit's facing: up
        assertCamera(112, 64);
        walk(UP, () -> i("heroMapY") <= 132);      // the view scrolls up to the map's top
        walk(LEFT, () -> i("heroMapX") <= 140);
        assertAt(136, 128);
        assertCamera(16, 0);
    }

    @Test
    public void f_flightIsBoughtInTheStore() throws Exception {
        Field flight = type("GameConfig").getField("flightEnabled");
        assertFalse("as shipped", flight.getBoolean(null));
        int y = i("heroMapY");
        tap(POUND);
        assertEquals("\u98de\u884c\u672a\u5f00\u542f\uff0c\u8bf7\u5546\u57ce\u8d2d\u4e70\uff01", notice());
        assertTrue(shows(17, 140, 200, 16, 0, 20, 10));   // its text is drawn
        hold(UP, 3);
        assertAt(136, y);                             // walking waits for the notice
        tap(LSK);
        assertTrue("only fire closes it", b("flightRefused"));
        tap(FIRE);
        assertFalse(b("flightRefused"));
        assertTrue("still on foot", b("grounded"));
        try {
            flight.setBoolean(null, true);            // as if bought
            tap(POUND);
            assertFalse("flying", b("grounded"));
            call(canvas, "keyPressed", UP);
            until(() -> i("heroMapY") < y);
            assertEquals(15, action());               // the flying set
            call(canvas, "keyReleased", UP);
            settle();
            tap(POUND);
            assertTrue("landed", b("grounded"));
            set("currentMapId", 51);                      // no map above 50 in the data: the exits reach them
            tap(POUND);
            assertEquals("\u5f53\u524d\u5730\u56fe\u4e0d\u80fd\u98de\u884c\uff01", notice());
            assertTrue(b("grounded"));
            tap(FIRE);
            assertFalse(b("flightRefused"));
        } finally {
            set("currentMapId", 1);
            flight.setBoolean(null, false);
        }
    }

    @Test
    public void g_minimapToggles() {
        // red hero dot and cyan exit dots, top right
        assertTrue(shows(180, 0, 60, 30, 0xFF0000, 4, 10) && shows(180, 0, 60, 30, 0x00FFFF, 4, 10));
        tap(STAR);
        assertFalse(shows(180, 0, 60, 30, 0xFF0000, 1, 4));
        tap(STAR);
        assertTrue(shows(180, 0, 60, 30, 0xFF0000, 4, 10));
    }

    /** Event 1 blocked the way back to map 34: the exit shows the notice and leads nowhere. */
    @Test
    public void h_blockedExitShowsTheNotice() {
        walk(RIGHT, () -> i("heroMapX") >= 228);
        call(canvas, "keyPressed", DOWN);
        waitFor("notice", () -> b("blockedExitNotice"), 8000);
        call(canvas, "keyReleased", DOWN);
        assertTrue(shows(17, 140, 200, 16, 0, 20, 10));   // "前方地图不能前进请查看任务！"
        assertFalse(b("wipeActive"));
        assertEquals(1, i("currentMapId"));
        tap(LSK);
        assertFalse(b("blockedExitNotice"));
    }

    /** Map 35 is one picture larger than the screen: the camera moves the picture and the figures. */
    @Test
    public void i_pictureMapScrolls() {
        walk(UP, () -> i("heroMapY") <= 212);
        call(canvas, "keyPressed", LEFT);
        waitFor("exit", () -> b("wipeActive"), 8000);
        call(canvas, "keyReleased", LEFT);
        waitFor("loading", () -> i("gameMode") == 2, 5000);
        loadingBarRuns();
        waitFor("map 35", () -> i("gameMode") == 4 && !b("wipeActive"), 8000);
        assertEquals(35, i("currentMapId"));
        assertAt(72, 352);
        assertCamera(0, 64);
        walk(RIGHT, () -> i("heroMapX") >= 196);
        walk(UP, () -> i("heroMapY") <= 212);
        assertAt(200, 208);
        assertCamera(80, 48);
        assertFalse("no minimap", shows(180, 0, 60, 30, 0xFF0000, 1, 4));
    }

    // ----- helpers -----

    static int action() {
        return (Integer) call(get("hero"), "getAction");
    }

    static void assertAt(int x, int y) {
        assertEquals(x + "," + y, i("heroMapX") + "," + i("heroMapY"));
        assertEquals(x + "," + y, call(get("hero"), "getX") + "," + call(get("hero"), "getY"));
    }

    /** The view (tiles or picture) and every figure's drawn place follow the camera. */
    static void assertCamera(int x, int y) {
        Object view = i("currentMapId") == 35 ? null : get("mapView");
        assertEquals(x + "," + y, view == null ? i("cameraX") + "," + i("cameraY")
                : call(view, "getViewX") + "," + call(view, "getViewY"));
        Object hero = get("hero");
        assertEquals(x + "," + y, call(hero, "getOffsetX") + "," + call(hero, "getOffsetY"));
        Object[] figures = (Object[]) get("mapSprites");
        Object marker = figures[figures.length - 1];        // the last exit marker
        assertEquals((Integer) call(marker, "getX") - x, call(marker, "getScreenX"));
        assertEquals((Integer) call(marker, "getY") - y, call(marker, "getScreenY"));
    }

    /** The loading bar moves right along y 300, whatever the camera of the map it loads. */
    static void loadingBarRuns() {
        int last = -1, moves = 0;
        while (i("gameMode") == 2) {
            Object bar = get("loadingBarSprite");
            if (bar != null && (Integer) call(bar, "getY") != 0) { // placed on its first frame
                int x = (Integer) call(bar, "getScreenX");
                assertEquals(300, call(bar, "getScreenY"));
                assertTrue(x >= last);
                moves += x > last ? 1 : 0;
                last = x;
            }
            sleep(10);
        }
        assertTrue("bar moved", moves >= 3);
    }

    /** The text of the notice that stops the walk. */
    static String notice() throws Exception {
        assertTrue(b("flightRefused"));
        Object box = get("messageBox");
        return (String) box.getClass().getField("message").get(box);
    }

    /** Holds key until the check holds, then lets go and waits for the hero to stop on the grid. */
    static void walk(int key, Check check) {
        call(canvas, "keyPressed", key);
        until(check);
        call(canvas, "keyReleased", key);
        settle();
    }

    static void settle() {
        waitFor("settled", () -> !b("walkPose"), 3000);
    }

    /** Polls more often than the frames, so a walk stops on the step asked for. */
    static void until(Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Whether one of about n frames shows at least min pixels of colour rgb in the rectangle;
     * rgb 0 counts every dark pixel and 0xFFFFFF every light one (smoothed text).
     */
    static boolean shows(int x, int y, int w, int h, int rgb, int min, int n) {
        int[] px = new int[w * h];
        for (int f = 0; f < n; f++) {
            call(get("bufferImage"), "getRGB", px, 0, w, x, y, w, h);
            int count = 0;
            for (int p : px) {
                p &= 0xFFFFFF;
                int low = Math.min(p >> 16, Math.min(p >> 8 & 255, p & 255)), high = Math.max(p >> 16, Math.max(p >> 8 & 255, p & 255));
                if (rgb == 0 ? high < 0x30 : rgb == 0xFFFFFF ? low >= 0xC0 : p == rgb) {
                    count++;
                }
            }
            // a read between the frame's clearing to black and its drawing is all dark
            if (count >= min && (rgb != 0 || count < w * h / 2)) {
                return true;
            }
            frames(1);
        }
        return false;
    }
}
