package velravan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the visible part of a tile map. Tile t is the t-th square of the tileset, row by row.
 */
public class MapView {
    private int viewWidth;
    private int viewHeight;
    private int tileSize;
    private Image tileset;
    /** Tile index per [row][col]; -1 = nothing. */
    private byte[][] tiles;
    private int viewX;
    private int viewY;

    public MapView(int viewWidth, int viewHeight, int tileSize) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.tileSize = tileSize;
    }

    public void setTiles(Image tileset, byte[][] tiles) {
        this.tileset = tileset;
        this.tiles = tiles;
    }

    /** Moves the view origin by pixels. */
    public void scroll(int dx, int dy) {
        viewX += dx;
        viewY += dy;
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return viewY;
    }

    /** Draws the tiles under the view with its top-left corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        if (tileset == null || tiles == null) {
            return;
        }
        int cols = tileset.getWidth() / tileSize;
        if (cols <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int firstRow = Math.max(0, viewY / tileSize);
        int lastRow = Math.min(tiles.length - 1, (viewY + viewHeight - 1) / tileSize);
        int firstCol = Math.max(0, viewX / tileSize);
        for (int r = firstRow; r <= lastRow; r++) {
            int lastCol = Math.min(tiles[r].length - 1, (viewX + viewWidth - 1) / tileSize);
            for (int c = firstCol; c <= lastCol; c++) {
                int t = tiles[r][c];
                if (t < 0) {
                    continue;
                }
                int sx = x + c * tileSize - viewX;
                int sy = y + r * tileSize - viewY;
                g.setClip(cx, cy, cw, ch);
                g.clipRect(x, y, viewWidth, viewHeight);
                g.clipRect(sx, sy, tileSize, tileSize);
                g.drawImage(tileset, sx - (t % cols) * tileSize, sy - (t / cols) * tileSize, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
