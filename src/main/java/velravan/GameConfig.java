package velravan;

/**
 * Screen size, store purchases and saved settings shared by the whole game.
 */
public final class GameConfig {
    /** Width of the back buffer; the height is fixed at 320 everywhere. */
    public static final int screenWidth = 240;
    /** Half the width: the map starts scrolling when the hero passes it. */
    public static final int halfScreenWidth = screenWidth / 2;
    /** Colour of the dialogue text in the bottom bar. */
    public static int textColor = 0xFFFFFF;

    // Bought in the store: flying ('#' key), double experience, double battle score.
    public static boolean flightEnabled = false;
    public static boolean doubleExp = false;
    public static boolean doubleBonus = false;

    /** Prefix of every record store name (saves are recordPrefix + "jilu1"/"jilu2"). */
    public static final String recordPrefix = "velravan_";

    // Saved settings: music on, sound effects on, vibration on.
    public static boolean soundEnabled = false;
    public static boolean effectsEnabled = true;
    public static boolean vibrationEnabled = true;

    // Reset to false when a new game starts.
    public static boolean cleared = false;
    public static boolean resumed = false;

    private GameConfig() {
    }
}
