package velravan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes one image of the .p container from GameCanvas's current input stream:
 * an int length, then that many bytes of PNG.
 */
public class ImageLoader {

    /**
     * Mode 1: sprites and pictures, kept as decoded (with their transparency).
     * Mode 0: map backgrounds, copied into an opaque image.
     */
    public Image createImage(int mode) {
        int length = GameCanvas.readInt();
        byte[] data = new byte[length];
        GameCanvas.readBytes(data);
        Image image = Image.createImage(data, 0, length);
        if (mode != 0) {
            return image;
        }
        Image opaque = Image.createImage(image.getWidth(), image.getHeight());
        opaque.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        return opaque;
    }
}
