package velravan;

/**
 * A popup message: its text and whether the list entry it refers to is gone (the caller then
 * re-clamps its cursor).
 */
public class MessageBox {
    public boolean entryRemoved;
    public String message;

    public MessageBox(boolean entryRemoved, String message) {
        this.entryRemoved = entryRemoved;
        this.message = message;
    }

    /**
     * Result of using an item. The amount restored is already spelled out in the text, so only the
     * text and the flag are kept.
     */
    public MessageBox(boolean entryRemoved, String message, int amount) {
        this(entryRemoved, message);
    }
}
