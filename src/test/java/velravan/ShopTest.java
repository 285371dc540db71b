package velravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velravan.Play.*;

import java.util.Vector;
import org.junit.Test;

/** The village's shops (map 1): medicine seller (kind 1) at (152,192), weapons (kind 2) at (312,192). */
public class ShopTest {

    /** Holds a direction until the hero's position passes the mark, then lets him stop on the grid. */
    static void walk(int key, Check mark) {
        call(canvas, "keyPressed", key);
        waitFor("hero at mark", mark, 10000);
        call(canvas, "keyReleased", key);
        frames(6);
    }

    /**
     * Plays (once) from the title into the village, walks to the shop of that kind and opens its
     * choice menu with the silver given. Silver and an empty medicine bag are preconditions the
     * game reaches by play (battles, rewards, buying, using); they are set here directly.
     */
    static void open(int kind, int silver) {
        if (canvas == null) {
            toTitle();
            tap(FIRE);
            waitFor("map 34", () -> i("gameMode") == 4, 30000);
            for (int n = 0; n < 60 && i("storyEventId") < 2; n++) {
                tap(FIRE); // the new-game event's lines
            }
            frames(10);
            walk(RIGHT, () -> i("heroMapX") >= 112);
            walk(UP, () -> i("currentMapId") == 1);
            waitFor("village", () -> i("gameMode") == 4 && !b("wipeActive"), 20000);
            walk(UP, () -> i("heroMapY") <= 204);
        }
        for (int n = 0; n < 4 && b("shopOpen"); n++) {
            tap(get("messageBox") != null ? FIRE : RSK);
        }
        int x = kind == 1 ? 152 : 312;
        if (i("heroMapX") > x) {
            walk(LEFT, () -> i("heroMapX") <= x + 12);
        } else if (i("heroMapX") < x) {
            walk(RIGHT, () -> i("heroMapX") >= x - 12);
        }
        set("silver", silver);
        ((Vector) get("usableItems")).removeAllElements();
        tap(FIRE);
        assertEquals(kind, i("shopType"));
        assertEquals("greeting", 0, i("shopPage"));
        tap(FIRE);
        assertEquals(1, i("shopPage"));
    }

    /** The message box text, or null. */
    static String msg() throws Exception {
        Object box = get("messageBox");
        return box == null ? null : (String) box.getClass().getField("message").get(box);
    }

    /** The medicine bag's entries as "namexcount". */
    static String bag() {
        StringBuilder s = new StringBuilder();
        for (Object item : (Vector) get("usableItems")) {
            s.append(call(item, "getName")).append('x').append(call(item, "getCount")).append(' ');
        }
        return s.toString().trim();
    }

    /** Pieces of that name in the equipment bag. */
    static int pieces(String name) {
        int n = 0;
        for (Object item : (Vector) get("equipmentItems")) {
            n += name.equals(call(item, "getName")) ? 1 : 0;
        }
        return n;
    }

    /** Puts count of catalogue item id into the medicine bag (in play: bought or found). */
    static void give(int id, int count) {
        Object item = call(type("Item"), "copy", ((Vector) get("itemCatalogue")).elementAt(id));
        call(item, "setCount", count);
        call(canvas, "addItem", item);
    }

    static int row(int n) {
        return (Integer) call(((Vector) get("shopList")).elementAt(n), "getCount");
    }

    @Test
    public void buyingStacksMedicineAndGivesOnePiecePerEquipment() throws Exception {
        open(1, 1000);
        tap(FIRE); // 购买药品
        tap(RIGHT);
        tap(RIGHT); // 金疮药 x2 (20)
        tap(DOWN);
        tap(RIGHT); // 清心散 x1 (30)
        tap(FIRE);
        assertFalse("yes/no prompt", b("atTopLevel"));
        tap(FIRE); // yes
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01", msg());
        assertEquals(930, i("silver"));
        assertEquals("\u91d1\u75ae\u836fx2 \u6e05\u5fc3\u6563x1", bag());

        open(2, 1000);
        int helmets = pieces("\u94a2\u76d4");
        tap(FIRE); // 购买装备
        for (int n = 0; n < 7; n++) {
            tap(DOWN); // past the five visible rows to row 7, 钢盔 (200)
        }
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01", msg());
        assertEquals(600, i("silver"));
        assertEquals(helmets + 2, pieces("\u94a2\u76d4"));
    }

    @Test
    public void sellingPaysHalfPriceAndTakesTheItemsOut() throws Exception {
        open(1, 1000);
        give(0, 3); // 金疮药 x3, price 20
        tap(DOWN);
        tap(FIRE); // 卖出药品
        assertEquals(3, i("shopPage"));
        tap(LEFT);
        assertEquals("below 0 wraps to the count owned", 3, row(0));
        tap(RIGHT);
        assertEquals("above the count owned wraps to 0", 0, row(0));
        tap(LEFT);
        tap(FIRE);
        tap(FIRE);
        assertEquals("\u5356\u51fa\u6210\u529f\uff01", msg());
        assertEquals(1030, i("silver"));
        assertEquals("", bag());

        open(2, 1000);
        int swords = pieces("\u6728\u5251");
        tap(DOWN);
        tap(FIRE); // 卖出装备: row 0 is the first piece of the bag, a 木剑 (20)
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertEquals("\u5356\u51fa\u6210\u529f\uff01", msg());
        assertEquals(1010, i("silver"));
        assertEquals(swords - 1, pieces("\u6728\u5251"));
    }

    @Test
    public void buyingNothingOrMoreThanTheSilverIsRefused() throws Exception {
        open(1, 100);
        tap(FIRE);
        tap(FIRE);
        assertEquals("\u60a8\u6ca1\u6709\u8d2d\u4e70\u4efb\u4f55\u7269\u54c1\uff01", msg());
        tap(FIRE);
        tap(LEFT); // 金疮药 x99 = 1980
        tap(FIRE);
        assertEquals("\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3\uff01", msg());
        tap(FIRE);
        assertEquals(100, i("silver"));
        assertEquals("", bag());
        assertTrue("back in the list", b("atTopLevel"));
    }

    @Test
    public void sellingNothingOrPastTheSilverCapIsRefused() throws Exception {
        open(1, 999990);
        give(0, 3);
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        assertEquals("\u60a8\u6ca1\u6709\u5356\u51fa\u4efb\u4f55\u7269\u54c1\uff01", msg());
        tap(FIRE);
        tap(RIGHT); // 1 x 10 would make 1000000
        tap(FIRE);
        assertEquals("\u60a8\u65e0\u6cd5\u518d\u62e5\u6709\u66f4\u591a\u7684\u94f6\u4e24\uff01", msg());
        tap(FIRE);
        assertEquals(999990, i("silver"));
        assertEquals("\u91d1\u75ae\u836fx3", bag());
    }
}
