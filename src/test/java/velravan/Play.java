package velravan;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as a player does, in headless MicroEmulator inside the test's JVM, and plays it
 * through the canvas's own key handlers while its loop paints the frames. MicroEmulator loads the
 * MIDlet from target/classes with its own class loader (that is what makes the game's
 * "".getClass().getResourceAsStream work), so the game's classes are reached by reflection.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static final int STAR = 42, POUND = 35;
    static Object midlet;
    static Object canvas;

    private Play() {
    }

    /** Starts MyMidlet once per JVM (each test class runs in its own JVM). */
    static Object start() {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes",
                    "--resizableDevice", "240", "320", "velravan.MyMidlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            for (int n = 0; canvas == null && n < 300; n++) {
                frames(1);
                canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        return canvas;
    }

    /** The game's own class of that name (loaded by MicroEmulator). */
    static Class<?> type(String name) {
        try {
            return canvas.getClass().getClassLoader().loadClass("velravan." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game, found by name and argument count, on target or its class. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Start-up with music off, up to the title menu. */
    static Object toTitle() {
        start();
        waitFor("sound prompt", () -> i("introFrame") > 42, 20000);
        tap(RSK);
        waitFor("title menu", () -> i("gameMode") == 3, 30000);
        frames(3);
        return canvas;
    }

    static Field field(String name) {
        try {
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits about n frames of the game's own loop (62 ms each). */
    static void frames(int n) {
        try {
            Thread.sleep(70L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void tap(int key) {
        hold(key, 2);
    }

    static void hold(int key, int n) {
        call(canvas, "keyPressed", key);
        frames(n);
        call(canvas, "keyReleased", key);
        frames(2);
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frames(1);
        }
    }
}
