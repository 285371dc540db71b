package velravan;

/**
 * A popup message: its text and whether the list entry it refers to is gone (the caller then
 * re-clamps its cursor).
 */
public class MessageBox {
    public boolean closable;
    public String message;

    public MessageBox(boolean closable, String message) {
        this.closable = closable;
        this.message = message;
    }

    /**
     * Result of using an item. The amount restored is already spelled out in the text, so only the
     * text and the flag are kept.
     */
    public MessageBox(boolean closable, String message, int amount) {
        this(closable, message);
    }
}
