package velravan;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music channels, one javax.microedition.media.Player each. Every media error is caught here:
 * without a working device the game simply stays silent.
 */
public final class SoundManager {
    private static Player[] players = new Player[0];
    /** Loop count given to play (-1 = endless). */
    private static int[] loops = new int[0];
    /** The channel should be playing (set by play, cleared by stop). */
    private static boolean[] playing = new boolean[0];
    /** The channel was playing when stopAll stopped it. */
    private static boolean[] suspended = new boolean[0];

    private SoundManager() {
    }

    /** Creates n empty channels. */
    public static void init(int n) {
        stopAll();
        players = new Player[n];
        loops = new int[n];
        playing = new boolean[n];
        suspended = new boolean[n];
    }

    /**
     * Loads resource "/" + name into channel ch, replacing what it held. With prefetch the
     * player also acquires its device now instead of on the first play.
     */
    public static void load(int ch, String name, String mime, boolean prefetch) {
        if (ch < 0 || ch >= players.length) {
            return;
        }
        close(ch);
        try {
            InputStream in = "".getClass().getResourceAsStream("/" + name);
            if (in == null) {
                return;
            }
            Player p = Manager.createPlayer(in, mime);
            p.realize();
            if (prefetch) {
                p.prefetch();
            }
            players[ch] = p;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Starts channel ch from startMs milliseconds; loop is the play count (-1 = endless, 0 is
     * taken as once). The last argument is always 0 at the call sites and is not used.
     */
    public static void play(int ch, int startMs, int loop, int unused) {
        if (ch < 0 || ch >= players.length || players[ch] == null) {
            return;
        }
        Player p = players[ch];
        loops[ch] = loop == 0 ? 1 : loop;
        suspended[ch] = false;
        try {
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setLoopCount(loops[ch]);
            p.setMediaTime(startMs * 1000L);
            p.start();
            playing[ch] = true;
        } catch (Throwable t) {
            playing[ch] = false;
            t.printStackTrace();
        }
    }

    /** Stops channel ch; it stays loaded. */
    public static void stop(int ch) {
        if (ch < 0 || ch >= players.length) {
            return;
        }
        playing[ch] = false;
        suspended[ch] = false;
        halt(ch);
    }

    /** Stops every channel (game paused); resume starts the ones that were playing. */
    public static void stopAll() {
        for (int ch = 0; ch < players.length; ch++) {
            if (playing[ch]) {
                suspended[ch] = true;
                playing[ch] = false;
            }
            halt(ch);
        }
    }

    /** Restarts what stopAll stopped, if music is on. */
    public static void resume() {
        for (int ch = 0; ch < players.length; ch++) {
            if (suspended[ch]) {
                suspended[ch] = false;
                if (GameConfig.soundEnabled) {
                    restart(ch);
                }
            }
        }
    }

    /**
     * Called every frame: a channel that is no longer running is marked finished, except an
     * endless one, which the device stopped on its own (a call, another application taking the
     * audio) and which is started again.
     */
    public static void tick() {
        for (int ch = 0; ch < players.length; ch++) {
            if (playing[ch] && players[ch] != null && players[ch].getState() != Player.STARTED) {
                if (loops[ch] == -1 && players[ch].getState() != Player.CLOSED) {
                    restart(ch);
                } else {
                    playing[ch] = false;
                }
            }
        }
    }

    // Starts the channel where it stopped, keeping its loop count.
    private static void restart(int ch) {
        if (players[ch] == null) {
            return;
        }
        try {
            players[ch].start();
            playing[ch] = true;
        } catch (Throwable t) {
            playing[ch] = false;
            t.printStackTrace();
        }
    }

    private static void halt(int ch) {
        if (players[ch] == null) {
            return;
        }
        try {
            if (players[ch].getState() == Player.STARTED) {
                players[ch].stop();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void close(int ch) {
        if (players[ch] != null) {
            halt(ch);
            players[ch].close();
            players[ch] = null;
        }
        playing[ch] = false;
        suspended[ch] = false;
    }
}
