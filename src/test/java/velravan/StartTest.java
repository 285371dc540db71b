package velravan;

import static org.junit.Assert.*;
import static velravan.Play.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** Start-up, the title menu and its panels, exit, more games and interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final int STARTED = 400; // javax.microedition.media.Player.STARTED

    /** The emulator as the MIDlet sees it: records link requests and the end; can refuse a link. */
    static class Platform implements MicroEmulator {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final Vector<String> links = new Vector<>();
        boolean refuse;
        boolean ended;

        public RecordStoreManager getRecordStoreManager() {
            return real.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return real.getLauncher();
        }

        public String getAppProperty(String key) {
            return real.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return real.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext c) {
            ended = true;
            real.notifyDestroyed(c);
        }

        public void destroyMIDletContext(MIDletContext c) {
            real.destroyMIDletContext(c);
        }

        public int checkPermission(String p) {
            return real.checkPermission(p);
        }

        public boolean platformRequest(String url) {
            links.add(url);
            if (refuse) {
                Platform.<RuntimeException>sneaky(new ConnectionNotFoundException(url));
            }
            return real.platformRequest(url);
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> void sneaky(Throwable t) throws T {
            throw (T) t;
        }
    }

    static Object stat(String type, String name) {
        try {
            Field f = type(type).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** State of music channel 0 (400 = started); 0 when nothing is loaded. */
    static int music() {
        Object p = ((Object[]) stat("SoundManager", "players"))[0];
        return p == null ? 0 : ((Integer) call(p, "getState")).intValue();
    }

    static boolean soundOn() {
        return ((Boolean) stat("GameConfig", "soundEnabled")).booleanValue();
    }

    static int rgb(Object image, int x, int y) {
        int[] px = new int[1];
        call(image, "getRGB", px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    /** The back buffer as last painted, read on the event thread between two paints. */
    static int[] shot() {
        int[] px = new int[240 * 320];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay((MIDlet) midlet).callSerially(() -> {
            call(get("bufferImage"), "getRGB", px, 0, 240, 0, 0, 240, 320);
            done.countDown();
        });
        try {
            assertTrue(done.await(2, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return px;
    }

    static int screen(int x, int y) {
        return shot()[y * 240 + x];
    }

    /** Number of dark (text) pixels shown in the rectangle. */
    static int ink(int x, int y, int w, int h) {
        int[] px = shot();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int k = x; k < x + w; k++) {
                n += (px[j * 240 + k] & 0xffffff) < 0x404040 ? 1 : 0;
            }
        }
        return n;
    }

    /** Game loops running (threads inside GameCanvas.run). */
    static int loops() {
        int n = 0;
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                n += e.getClassName().equals("velravan.GameCanvas") && e.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    static void title() {
        if (canvas == null) {
            toTitle();
        }
    }

    /** Moves right on the title menu up to entry k (at most one round). */
    static void item(int k) {
        for (int n = 0; n < 7 && i("titleMenuIndex") != k; n++) {
            tap(RIGHT);
        }
        assertEquals(k, i("titleMenuIndex"));
    }

    /** A fresh launch up to the title, with the recording platform in place. */
    static Platform relaunch() {
        canvas = null;
        toTitle();
        Platform p = new Platform();
        MIDletBridge.setMicroEmulator(p);
        return p;
    }

    @Test
    public void a_startUp() {
        start();
        assertEquals(1, loops());
        // frames 20-39: the logo alone
        waitFor("logo", () -> i("introFrame") > 22, 10000);
        Object logo = get("logoImage");
        int w = (Integer) call(logo, "getWidth"), h = (Integer) call(logo, "getHeight");
        assertEquals(rgb(logo, w / 2, h / 2), screen(120, 160));
        // Keys before the prompt do nothing.
        tap(LSK);
        assertFalse(b("playingLogo"));
        waitFor("sound prompt", () -> i("introFrame") > 42, 10000);
        Object ask = get("soundPromptImage");
        h = (Integer) call(ask, "getHeight");
        assertEquals(rgb(ask, 120, h - 2), screen(120, 318));
        tap(UP);
        assertFalse(b("playingLogo"));
        // Right soft key: music off, the intro starts.
        tap(RSK);
        assertTrue(b("playingLogo"));
        assertFalse(soundOn());
        assertNotEquals(STARTED, music());
        // The prompt still answers while the intro runs (its first row lasts 500 ms): left soft key
        // turns music on, 7.m plays.
        tap(LSK);
        waitFor("music on", () -> soundOn(), 2000);
        assertEquals(STARTED, music());
        Object logoMusic = ((Object[]) stat("SoundManager", "players"))[0];
        waitFor("intro", () -> i("logoFrame") == 33, 10000);
        assertEquals(1, i("gameMode"));
        waitFor("title menu", () -> i("gameMode") == 3, 10000);
        // 1.m replaced 7.m and plays.
        frames(3);
        assertNotSame(logoMusic, ((Object[]) stat("SoundManager", "players"))[0]);
        assertEquals(STARTED, music());
        assertEquals(1, loops());
    }

    @Test
    public void b_titleMenu() {
        title();
        item(0);
        Object labels = get("menuSelectImage");
        int[] order = {0, 1, 6, 2, 3, 4, 5, 0};
        for (int n = 0; n < order.length; n++) {
            int k = order[n];
            if (n > 0) {
                tap(RIGHT);
            }
            assertEquals(k, i("titleMenuIndex"));
            // Entry k's label: row 17k of /photo/3.p, shown at y 287 (x 85, or 102 for the short ones).
            assertEquals(rgb(labels, k >= 2 && k <= 4 ? 2 : 19, 8 + 17 * k), screen(104, 295));
        }
        for (int n = order.length - 2; n >= 0; n--) {
            tap(LEFT);
            assertEquals(order[n], i("titleMenuIndex"));
        }
        tap(UP);
        tap(DOWN);
        assertEquals(0, i("titleMenuIndex"));
        // Only fire opens an entry.
        item(3);
        tap(LSK);
        assertFalse(b("menuOpen"));
        tap(FIRE);
        assertTrue(b("menuOpen"));
        tap(RSK);
        assertFalse(b("menuOpen"));
    }

    @Test
    public void c_music() {
        title();
        item(2);
        tap(FIRE);
        assertTrue(b("menuOpen"));
        boolean on = soundOn();
        int state = music();
        // Moving the cursor changes nothing until OK.
        tap(RIGHT);
        assertEquals(on, soundOn());
        assertEquals(state, music());
        tap(FIRE);
        assertFalse(soundOn());
        assertNotEquals(STARTED, music());
        tap(LEFT);
        tap(LSK);
        assertTrue(soundOn());
        assertEquals(STARTED, music());
        tap(RSK);
        assertFalse(b("menuOpen"));
        assertEquals(STARTED, music());
    }

    @Test
    public void d_helpAndAbout() {
        title();
        int page = screen(120, 150);
        for (int k = 3; k <= 4; k++) {
            item(k);
            tap(FIRE);
            assertTrue(b("menuOpen"));
            // The framed page covers the menu, and the panel's text is drawn on it.
            assertNotEquals(page, screen(120, 150));
            assertTrue(ink(40, 90, 160, 150) > 200);
            tap(RSK);
            assertFalse(b("menuOpen"));
            assertEquals(page, screen(120, 150));
        }
    }

    @Test
    public void e_interruption() throws Exception {
        title();
        item(2);
        tap(FIRE);
        tap(LSK);
        tap(RSK);
        assertEquals(STARTED, music());
        // A call: another screen hides the canvas, then the canvas is shown again.
        Display display = Display.getDisplay((MIDlet) midlet);
        display.setCurrent(new Form("call"));
        waitFor("loop to stop", () -> loops() == 0, 2000);
        assertNotEquals(STARTED, music());
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        waitFor("loop to run", () -> loops() == 1, 2000);
        frames(2);
        assertTrue(b("resumePromptShown"));
        assertEquals(0xff000000, screen(120, 150));
        tap(FIRE);
        tap(LEFT);
        assertTrue(b("resumePromptShown"));
        assertNotEquals(STARTED, music());
        tap(RSK);
        assertFalse(b("resumePromptShown"));
        assertEquals(STARTED, music());
        assertEquals(3, i("gameMode"));
        assertEquals(2, i("titleMenuIndex"));
        assertNotEquals(0xff000000, screen(120, 150));
        // The emulator window minimised and restored: pauseApp, then startApp.
        MIDletAccess app = MIDletBridge.getMIDletAccess((MIDlet) midlet);
        app.pauseApp();
        waitFor("loop to stop", () -> loops() == 0, 2000);
        assertNotEquals(STARTED, music());
        app.startApp();
        frames(5);
        assertEquals(1, loops());
        assertTrue(b("resumePromptShown"));
        tap(RSK);
        assertFalse(b("resumePromptShown"));
        assertEquals(STARTED, music());
        // A show without an earlier hide starts no second loop.
        call(canvas, "showNotify");
        frames(3);
        assertEquals(1, loops());
        assertFalse(b("resumePromptShown"));
        // Hidden and shown again at once, while the loop sleeps between frames: one loop goes on.
        call(canvas, "hideNotify");
        call(canvas, "showNotify");
        frames(3);
        assertEquals(1, loops());
        tap(RSK);
        assertFalse(b("resumePromptShown"));
    }

    static final String LINK = "http://portal.example/games";

    @Test
    public void f_exit() {
        title();
        Platform p = new Platform();
        MIDletBridge.setMicroEmulator(p);
        item(5);
        tap(FIRE);
        assertTrue(b("listFocused"));
        // "是否退出游戏": left soft key (否) goes back to the menu.
        tap(LSK);
        assertFalse(b("menuOpen"));
        tap(FIRE);
        tap(RSK);
        assertTrue(b("menuOpen"));
        assertFalse(b("listFocused"));
        assertNotNull(get("exitScreenImage"));
        // Second screen: right soft key ends the MIDlet.
        tap(RSK);
        waitFor("end", () -> p.ended && loops() == 0, 2000);
        assertTrue(p.links.isEmpty());
        // Left soft key opens the link, then ends.
        Platform q = relaunch();
        item(5);
        tap(FIRE);
        tap(RSK);
        tap(LSK);
        waitFor("end", () -> q.ended && loops() == 0, 2000);
        assertEquals(LINK, q.links.get(0));
    }

    @Test
    public void g_moreGames() {
        // The phone refuses the link: the request is caught and the MIDlet ends all the same.
        Platform p = relaunch();
        p.refuse = true;
        item(6);
        tap(FIRE);
        waitFor("end", () -> p.ended && loops() == 0, 2000);
        assertEquals(LINK, p.links.get(0));
    }
}
