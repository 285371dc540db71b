package velravan;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated figure cut from a sheet image. The .s file lists its actions; each frame is a
 * rectangle of the sheet drawn at an offset from the sprite's position. The screen position is
 * the map position minus the view offset.
 */
public class Sprite {
    // Frame record in an action's table: x, y, w, h in the sheet, dx, dy, delay.
    private static final int REC = 7;

    private Image sheet;
    /** Per action, REC ints per frame. */
    private int[][] actions;
    private int action;
    private int frame;
    private boolean loop = true;
    private boolean animating = true;
    private int x;
    private int y;
    private int offsetX;
    private int offsetY;

    /** Calls of nextFrame spent on the current frame. */
    public int frameTimer;
    /** A one-shot action has shown its last frame. */
    public boolean finished;
    public boolean visible = true;

    /** Reads the action table from resource sPath; frames are cut from sheet. */
    public Sprite(String sPath, Image sheet) {
        this.sheet = sheet;
        actions = new int[0][];
        InputStream res = "".getClass().getResourceAsStream(sPath);
        if (res == null) {
            // no file: the sprite has no actions and draws nothing
            System.out.println("missing sprite file " + sPath);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(res);
            int count = in.readShort();
            int[][] table = new int[count][];
            for (int a = 0; a < count; a++) {
                int frames = in.readShort();
                int[] f = new int[frames * REC];
                for (int i = 0; i < frames * REC; i += REC) {
                    for (int k = 0; k < 6; k++) {
                        f[i + k] = in.readShort();
                    }
                    f[i + 6] = in.readByte();
                }
                table[a] = f;
            }
            in.close();
            actions = table;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Draws the current frame at the screen position, if visible. */
    public void draw(Graphics g) {
        int[] f = frames();
        if (!visible || sheet == null || f.length == 0) {
            return;
        }
        int i = frame * REC;
        int sx = getScreenX() + f[i + 4];
        int sy = getScreenY() + f[i + 5];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(sx, sy, f[i + 2], f[i + 3]);
        g.drawImage(sheet, sx - f[i], sy - f[i + 1], Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Advances the animation by one tick; a one-shot stops on its last frame. */
    public void nextFrame() {
        int[] f = frames();
        if (!animating || finished || f.length == 0) {
            return;
        }
        int delay = f[frame * REC + 6];
        if (++frameTimer < delay) {
            return;
        }
        frameTimer = 0;
        if (frame + 1 < f.length / REC) {
            frame++;
        } else if (loop) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    /**
     * Shows the sprite running action a in a loop. The same looping action keeps its frame, so
     * it can be set every frame.
     */
    public void setAction(int a) {
        if (a != action || !loop || finished) {
            start(a, true);
        }
        animating = true;
        visible = true;
    }

    /** Shows the sprite playing action a from its first frame, once unless loop. */
    public void playAction(int a, boolean loop) {
        start(a, loop);
        animating = true;
        visible = true;
    }

    private void start(int a, boolean loop) {
        action = a;
        this.loop = loop;
        frame = 0;
        frameTimer = 0;
        // an action the file lacks has nothing to play, so a one-shot of it is over at once
        finished = !loop && frames().length == 0;
    }

    private int[] frames() {
        return action >= 0 && action < actions.length ? actions[action] : new int[0];
    }

    /** The action last set. */
    public int getAction() {
        return action;
    }

    /** Frame index inside the running action. */
    public int getFrame() {
        return frame;
    }

    /** Freezes (false) or runs (true) the frame advance. */
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getScreenX() {
        return x - offsetX;
    }

    public int getScreenY() {
        return y - offsetY;
    }

    /** Sets the view offset (the map scroll) subtracted when drawing. */
    public void setOffset(int ox, int oy) {
        offsetX = ox;
        offsetY = oy;
    }

    public void setOffsetX(int ox) {
        offsetX = ox;
    }

    public void setOffsetY(int oy) {
        offsetY = oy;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /** Adds to the view offset while the view scrolls, so the sprite keeps its map place. */
    public void shiftScreen(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    /** This sprite (an effect) has reached unit u: positions within 16 px on both axes. */
    public boolean inRange(Unit u) {
        return Math.abs(x - u.getX()) <= 16 && Math.abs(y - u.getY()) <= 16;
    }
}
