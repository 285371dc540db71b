package velravan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text and number helpers: the game font, wrapped and scrolling text, splitting of the text
 * resources, random numbers and the level tables of heroes and enemies.
 */
public final class TextRenderer {
    /** The one font of the game. */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Frames the scrolling text has run; callers set it to 0 to restart the text from the bottom. */
    public static int scrollOffset;

    private static final Random rng = new Random();

    private TextRenderer() {
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    /** Number of lines s takes when wrapped at width w. */
    public static int countLines(String s, int w) {
        return wrap(s, w).size();
    }

    /**
     * Draws s wrapped at width w from (x, y), at most maxLines lines, lines gap pixels apart.
     * Returns the number of characters shown, so the caller can page on with substring.
     */
    public static int drawText(Graphics g, String s, int x, int y, int w, int color, int gap, int maxLines) {
        if (s == null) {
            return 0;
        }
        g.setFont(font);
        g.setColor(color);
        int start = 0;
        for (int line = 0; line < maxLines && start < s.length(); line++) {
            int end = lineEnd(s, start, w);
            g.drawString(s.substring(start, end), x, y + line * (font.getHeight() + gap), Graphics.TOP | Graphics.LEFT);
            start = end;
            if (start < s.length() && s.charAt(start) == '\n') {
                start++;
            }
        }
        return start;
    }

    /**
     * Draws s wrapped at width w as a text that rises from (x, y) through the current clip, rise
     * pixels every period frames, and starts again from y once it has left the clip at the top.
     * Each call is one frame.
     */
    public static void drawWrapped(Graphics g, String s, int x, int y, int w, int color, int gap, int rise, int period) {
        if (s == null) {
            return;
        }
        Vector lines = wrap(s, w);
        int step = font.getHeight() + gap;
        int top = y - scrollOffset * rise / (period > 0 ? period : 1);
        if (top + lines.size() * step < g.getClipY()) {
            scrollOffset = 0;
            top = y;
        }
        scrollOffset++;
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, top + i * step, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Lines of s wrapped at width w; '\n' also breaks a line.
    private static Vector wrap(String s, int w) {
        Vector lines = new Vector();
        if (s == null) {
            return lines;
        }
        int start = 0;
        while (start < s.length()) {
            int end = lineEnd(s, start, w);
            lines.addElement(s.substring(start, end));
            start = end;
            if (start < s.length() && s.charAt(start) == '\n') {
                start++;
            }
        }
        return lines;
    }

    // End (exclusive) of the line starting at start: breaks before the character that would
    // pass width w (one character at least) or at '\n'.
    private static int lineEnd(String s, int start, int w) {
        int width = 0;
        int i = start;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\n') {
                break;
            }
            width += font.charWidth(c);
            if (width > w && i > start) {
                break;
            }
            i++;
        }
        return i;
    }

    /** Splits s at every sep character, keeping empty fields. */
    public static String[] split(String s, int sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int[] toIntArray(String[] parts) {
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /** The whole resource at path as UTF-8 text (a leading byte-order mark is dropped). */
    public static String readText(String path) {
        try {
            InputStream in = "".getClass().getResourceAsStream(path);
            if (in == null) {
                throw new RuntimeException("missing resource " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } catch (java.io.IOException e) {
            throw new RuntimeException("cannot read " + path + ": " + e);
        }
    }

    // Level tables; a level below 1 counts as 1.
    private static int lv(int level) {
        return level < 1 ? 1 : level;
    }

    public static int heroHp(int level) {
        return 24 + 10 * lv(level);
    }

    public static int heroMp(int level) {
        return 10 + 4 * lv(level);
    }

    public static int heroAttack(int level) {
        return 8 + 3 * lv(level);
    }

    public static int heroDefense(int level) {
        return 3 + 2 * lv(level);
    }

    /** Dodge percent. */
    public static int heroDodge(int level) {
        return 3 + lv(level) / 5;
    }

    public static int heroNextExp(int level) {
        int l = lv(level);
        return 20 * l + 5 * l * l;
    }

    public static int heroAgility(int level) {
        return 5 + lv(level);
    }

    /** Critical percent. */
    public static int heroCritical(int level) {
        return 5 + lv(level) / 4;
    }

    /** Dodge percent. */
    public static int enemyDodge(int level) {
        return 2 + lv(level) / 5;
    }

    public static int enemyHp(int level) {
        return 20 + 12 * lv(level);
    }

    public static int enemyMp(int level) {
        return 10 + 3 * lv(level);
    }

    /** Experience the enemy gives. */
    public static int enemyExp(int level) {
        return 5 + 4 * lv(level);
    }

    public static int enemyAttack(int level) {
        return 10 + 4 * lv(level);
    }

    public static int enemyDefense(int level) {
        return 2 + 2 * lv(level);
    }

    public static int enemyAgility(int level) {
        return 4 + lv(level);
    }

    /** Critical percent. */
    public static int enemyCritical(int level) {
        return 3 + lv(level) / 5;
    }

    /** Gold for winning against count enemies of this level. */
    public static int calcGold(int level, int count) {
        return count * (10 + 5 * lv(level));
    }

    /** 0 .. n-1 (0 when n is not positive). */
    public static int random(int n) {
        return n > 0 ? rng.nextInt(n) : 0;
    }

    /** lo .. hi inclusive. */
    public static int randomRange(int lo, int hi) {
        return hi > lo ? lo + rng.nextInt(hi - lo + 1) : lo;
    }

    /** Current date and time as "yyyy-MM-dd HH:mm" for the save-slot header. */
    public static String timeText() {
        Calendar c = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        append2(sb, c.get(Calendar.MONTH) + 1).append('-');
        append2(sb, c.get(Calendar.DAY_OF_MONTH)).append(' ');
        append2(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        append2(sb, c.get(Calendar.MINUTE));
        return sb.toString();
    }

    private static StringBuffer append2(StringBuffer sb, int v) {
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }
}
