package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    private Graphics gameCanvasGraphics;
    private static boolean sysPause = false;
    private static boolean bPassed;
    private static byte nInput;
    private boolean isSkill = false;
    private boolean isActived = true;
    private boolean isIn = false;
    private boolean animating = false;
    private static int selectedIndex = 0;//商店选择索引
    private static int detailIndex = 0;//0为保存记录，其他为读取记录
    static boolean quit = false;
    private Image picIcons;
    private Image bankIcons;
    private Image valueIcons;
    private MessageBox dialog;//提示框
    public static Player player;
    public static int frameCount;
    private static int buyCount = 0;
    private int bufferIndex = 0;
    private byte goodItemSize;
    private byte goodsKind;
    private Vector equipList;
    private boolean recordSaved;
    private String[] recordNames;
    private boolean hasRecord1;
    private boolean hasRecord2;

    private void shopBorder(Graphics g, Image icons, int screenWidth, int screenHeight)
    {
        int startX = 96;
        int startY = 100 - 75;
        //绘制头部边框
        g.setClip(startX, startY, 16, 21);
        // Tiles are cut from a sprite sheet by clipping to one tile and drawing the whole sheet
        // shifted left and up. Here startX is 96, so the sheet is drawn at x = -16 and its column
        // at x = 112 shows inside the clip.
        g.drawImage(icons, startX - 16 * 7, startY - 22, Graphics.LEFT | Graphics.TOP);
        startX += 16;
        // Runs exactly once, so the header border is left cap, one middle tile, right cap, 48 px
        // wide in all.
        for (int i = 0; i <= 0; i++)
        {
            g.setClip(startX, startY, 16, 21);
            g.drawImage(icons, startX - 16 * 8, startY - 22, Graphics.LEFT | Graphics.TOP);
            startX += 16;
        }
        g.setClip(startX, startY, 16, 21);
        g.drawImage(icons, startX - 16 * 9, startY - 22, Graphics.LEFT | Graphics.TOP);

        //绘制商店标题
        g.setClip(106, 30, 27, 13);

        // The title graphic depends on goodsKind: 2, 3 or 4. Any other value leaves the title area
        // blank.
        if (goodsKind == 2) {
            g.drawImage(bankIcons, -4, -44, Graphics.LEFT | Graphics.TOP);
        } else if (goodsKind == 3) {
            g.drawImage(bankIcons, -4, -57, Graphics.LEFT | Graphics.TOP);
        } else if (goodsKind == 4) {
            g.drawImage(bankIcons, -32, 30, Graphics.LEFT | Graphics.TOP);
        }
        //绘制右侧信息框
        int startX2 = 56;
        int startY2 = 50;

        // The right info box is an 8 px left cap, four 16 px middles and a 6 px right cap, ending
        // at x = 134 where the next clip starts.
        g.setClip(56, 50, 8, 16);
        g.drawImage(icons, -54, -24, Graphics.LEFT | Graphics.TOP);
        startX2 += 8;
        for (int i = 0; i < 4; i++)
        {
            g.setClip((startX2), 50, 16, 16);
            g.drawImage(icons, (startX2) - 117, -24, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(128, 50, 6, 16);
        g.drawImage(icons, -4, -24, Graphics.LEFT | Graphics.TOP);
        g.setClip(67, 52, 23, 11);
        g.drawImage(bankIcons, -20, 15, Graphics.LEFT | Graphics.TOP);
        g.setClip(91, 52, 23, 11);
        g.drawImage(bankIcons, 68, -36, Graphics.LEFT | Graphics.TOP);

        startX2 += 18;
        g.setClip(146, 50, 8, 16);
        g.drawImage(icons, 36, -24, Graphics.LEFT | Graphics.TOP);
        startX2 += 8;
        for (int i = 0; i < 2; i++)
        {
            g.setClip((startX2), 50, 16, 16);
            g.drawImage(icons, (startX2) - 117, -24, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(186, 50, 6, 16);
        g.drawImage(icons, 54, -24, Graphics.LEFT | Graphics.TOP);

        g.setClip(157, 52, 23, 11);
        g.drawImage(bankIcons, 134, -25, Graphics.LEFT | Graphics.TOP);
        //绘制左侧信息框
        startY2 = 50 + 20;
        // Each row first moves up 3 and then down 23, a net step of 20 px. The first row starts at
        // y = 67, which matches the list text starting at lineY 69, 2 px lower, and stepping 20
        // per item.
        for (int j = 0; j < 5; j++)
        {

            startX2 = 46;
            startY2 -= 3;
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 112, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
            for (int i = 0; i < 4; i++)
            {
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(icons, startX2 - 16 * 8, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 16 * 9, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 20;
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 16 * 7, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
            for (int i = 0; i <= 0; i++)
            {
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(icons, startX2 - 16 * 8, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(icons, startX2 - 16 * 9, startY2 - 22, Graphics.LEFT | Graphics.TOP);

            startY2 += 23;
        }


        int lineY = 69;
        // An empty list draws no rows. The detail box below is also skipped for the same reason.
        if (equipList.size() != 0)
        {
            //最多显示5项，选中项尽量居中
            int beginIndex, endIndex;
            // At most five rows are shown, with the selection kept in the middle where possible.
            // With 10 items and selectedIndex 6 the rows are 4..8. With selectedIndex 8 or 9 they
            // are pinned to 5..9.
            if (equipList.size() < 5)
            {
                beginIndex = 0;
                endIndex = equipList.size();
            }
            else if (selectedIndex <= 2)
            {
                beginIndex = 0;
                endIndex = 5;
            }
            else if (selectedIndex > 2 && selectedIndex < equipList.size() - 2)
            {
                beginIndex = selectedIndex - 2;
                endIndex = selectedIndex + 3;
            }
            else if (selectedIndex >= equipList.size() - 2)
            {
                beginIndex = equipList.size() - 5;
                endIndex = equipList.size();
            }
            else
            {
                beginIndex = 0;
                endIndex = 0;
            }

            for (int i = beginIndex; i < endIndex; i++)
            {
                Item e = (Item) equipList.elementAt(i);
                g.setColor(0x0);
                // The clip is reset before text, because the last setClip still restricts drawing
                // to a single border tile.
                g.setClip(0, 0, GameConfig.screenWidth, 320);
                g.drawString(e.getName(), 48, lineY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, GameConfig.screenWidth, 320);
                g.drawString(String.valueOf(e.getQuantity()), 45 + 114, lineY, Graphics.LEFT | Graphics.TOP);
                lineY += 20;
            }
        }
        //绘制状态框
        startX2 = 45;
        startY2 = 170;
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 32, startY2 - 64, Graphics.LEFT | Graphics.TOP);
        startX2 += 18;
        for (int i = 0; i < 7; i++)
        {
            g.setClip(startX2, startY2, 16, 18);
            g.drawImage(icons, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);

        startY2 += 18;
        for (int j = 0; j < 2; j++)
        {
            startX2 = 45;
            g.setClip(startX2, startY2, 18, 16);
            g.drawImage(icons, startX2 - 32, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
            startX2 += 18;
            for (int i = 0; i < 7; i++)
            {
                g.setClip(startX2, startY2, 16, 16);
                g.drawImage(icons, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 18, 16);
            g.drawImage(icons, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
            startY2 += 16;
        }
        startX2 = 45;
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 32, startY2 - 90, Graphics.LEFT | Graphics.TOP);

        startX2 += 18;
        for (int i = 0; i < 7; i++)
        {
            g.setClip(startX2, startY2, 16, 18);
            g.drawImage(icons, startX2 - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 18, 18);
        g.drawImage(icons, startX2 - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);

        //绘制物品详命框
        if (equipList.size() != 0)
        {
            // selectedIndex must be below equipList.size(), or elementAt throws.
            Item tmp = (Item) equipList.elementAt(selectedIndex);
            g.setClip(47, 180, 145, 51);

            if (goodsKind == 2 || goodsKind == 3)
            {
                // goodItemSize 1 shows only the title. 2 adds summed bonuses and the level limit.
                // Other values draw no detail.
                if (goodItemSize == 1)
                {
                    TextRenderer.drawWrapped(g,
                            tmp.getTitle(),
                        47, 180 + 35, 145, 0, 0, 8, 5);
                }
                else if (goodItemSize == 2)
                {
                    // Shown bonuses are the item's own values plus those of every sub-item. Only
                    // non-zero totals are appended.
                    int aggregateSize = tmp.getSubCount();
                    int itemhpBonus = tmp.getHpBonus();
                    int itemmpBonus = tmp.getMpBonus();
                    int itematkBonus = tmp.getAtkBonus();
                    int itemdefBonus = tmp.getDefBonus();
                    int itemagiBonus = tmp.getAgiBonus();
                    int itemcritBonus = tmp.getCritBonus();
                    int itemdodgeBonus = tmp.getDodgeBonus();
                    for (int i = 0; i < aggregateSize; i++)
                    {
                        Item tmp1 = (Item) tmp.getSubItems().elementAt(i);
                        itemhpBonus += tmp1.getHpBonus();
                        itemmpBonus += tmp1.getMpBonus();
                        itematkBonus += tmp1.getAtkBonus();
                        itemdefBonus += tmp1.getDefBonus();
                        itemagiBonus += tmp1.getAgiBonus();
                        itemcritBonus += tmp1.getCritBonus();
                        itemdodgeBonus += tmp1.getDodgeBonus();
                    }
                    StringBuffer title = new StringBuffer(tmp.getTitle());
                    if (itemhpBonus != 0) title.append(" HP+").append(itemhpBonus);
                    if (itemmpBonus != 0) title.append(" MP+").append(itemmpBonus);
                    if (itematkBonus != 0) title.append(" 攻击+").append(itematkBonus);
                    if (itemdefBonus != 0) title.append(" 防御+").append(itemdefBonus);
                    if (itemagiBonus != 0) title.append(" 敏捷+").append(itemagiBonus);
                    if (itemcritBonus != 0) title.append(" 暴击+").append(itemcritBonus).append("%");
                    if (itemdodgeBonus != 0) title.append(" 闪避+").append(itemdodgeBonus).append("%");

                    // A limitType of 1 to 3 appends that character's name before the level. Any
                    // other non-zero value appends no name, but still appends the level.
                    if (tmp.getLimitType() != 0)
                    {
                        title.append(" 限");
                        if (tmp.getLimitType() == 1)
                        {
                            title.append("郑宇");
                        }
                        else if (tmp.getLimitType() == 2)
                        {
                            title.append("杰克");
                        }
                        else if (tmp.getLimitType() == 3)
                        {
                            title.append("惠子");
                        }
                        title.append(tmp.getLevel());
                        title.append("级使用");
                    }
                    else
                    {
                        title.append(tmp.getLevel());
                        title.append("级使用");
                    }
                    TextRenderer.drawWrapped(g,
                            title.toString(),
                        47, 180 + 35, 145, 0, 0, 8, 8);
                }
            }
        }

        // Pixel widths of the digit glyphs 0..9 in valueIcons.
        int[] strFormatTextList
            = new int[]
        {
            7, 6, 7, 8, 8, 8, 8, 8, 8, 8
        };//各数字图块宽度
        //各数字图块起始位置
        int[] nStartText = new int[strFormatTextList.length];
        // nStartText[i] is the running sum of the earlier widths, giving each glyph's x in the
        // strip: 0, 7, 13, 20, 28, 36, 44, 52, 60, 68. nStartText[0] relies on Java's default 0.
        nStartText[1] = nStartText[0] + strFormatTextList[0];
        nStartText[2] = nStartText[1] + strFormatTextList[1];
        nStartText[3] = nStartText[2] + strFormatTextList[2];
        nStartText[4] = nStartText[3] + strFormatTextList[3];
        nStartText[5] = nStartText[4] + strFormatTextList[4];
        nStartText[6] = nStartText[5] + strFormatTextList[5];
        nStartText[7] = nStartText[6] + strFormatTextList[6];
        nStartText[8] = nStartText[7] + strFormatTextList[7];
        nStartText[9] = nStartText[8] + strFormatTextList[8];
        startX2 = 96;
        // startY2 here is 170 + 18 + 2×16 = 220 from the status box, so the gold box sits at y =
        // 241.
        startY2 += 21;
        //绘制黄金框
        g.setClip(startX2, startY2, 8, 16);
        g.drawImage(icons, startX2 - 110, startY2 - 64 - 10, Graphics.LEFT | Graphics.TOP);
        startX2 += 8;
        for (int i = 0; i < 5; i++)
        {
            g.setClip(startX2, startY2, 16, 16);
            g.drawImage(icons, startX2 - 117, startY2 - 64 - 10, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 6, 16);
        g.drawImage(icons, startX2 - 132, startY2 - 64 - 10, Graphics.LEFT | Graphics.TOP);

        if (goodsKind == 2 || goodsKind == 3)
        {
            g.setClip(107, startY2 + 2, 23, 11);
            g.drawImage(bankIcons, 107, startY2 - 64, Graphics.LEFT | Graphics.TOP);
            g.setClip(137, startY2 + 4, 53, 8);
            // Shops (kinds 2 and 3) show buyCount. Kind 4 shows bufferIndex at a wider offset,
            // because its label graphic is 35 px rather than 23.
            drawDigitString(g, valueIcons, buyCount, 137, startY2 + 4, strFormatTextList, 8, nStartText, 0, 1);
        }
        else if (goodsKind == 4)
        {
            g.setClip(107, startY2 + 2, 35, 11);
            g.drawImage(bankIcons, 61, startY2 + 2 - 16 * 2 - 7, Graphics.LEFT | Graphics.TOP);
            g.setClip(149, startY2 + 4, 53, 8);
            drawDigitString(g, valueIcons, bufferIndex, 149, startY2 + 4, strFormatTextList, 8, nStartText, 0, 1);
        }

        // The confirmation overlay is drawn only while input is inactive and no MessageBox is up,
        // so it never stacks under a dialog.
        if (!isActived && dialog == null)
        {
            int[] xy = drawTopFrame(g, picIcons, 6, 2);
            int y = xy[1];
            int sum = 0;
            for (int i = 0; i < equipList.size(); i++)
            {
                Item tmp = (Item) equipList.elementAt(i);
                if (goodsKind == 2)
                {
                    // The total covers every listed item by its quantity, not just the selection.
                    sum += tmp.getQuantity() * tmp.getPrice();
                }
                else if (goodsKind == 3)
                {
                    // Selling pays half price, rounded down by the shift. Price 15 with quantity 3
                    // gives 7 × 3 = 21.
                    sum += tmp.getQuantity() * (tmp.getPrice() >> 1);
                }
                else if (goodsKind == 4)
                {
                    sum += tmp.getQuantity() * tmp.getPrice();
                }
            }
            StringBuffer str = new StringBuffer("共计：");
            if (goodsKind == 2 || goodsKind == 3)
            {
                str.append(sum).append(" ").append("两");
            }
            else if (goodsKind == 4)
            {
                str.append(sum).append(" ").append("魂之精");
            }
            g.drawString(str.toString(), GameConfig.screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
            if (goodsKind == 2)
            {
                g.drawString("确定购买？", GameConfig.screenWidth >> 1, y + 2 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
            else if (goodsKind == 3)
            {
                g.drawString("确定卖出？", GameConfig.screenWidth >> 1, y + 2 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
            else if (goodsKind == 4)
            {
                g.drawString("确定兑换？", GameConfig.screenWidth >> 1, y + 2 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
            // Two 11 px button icons sit 30 px either side of the screen centre, cut from
            // different rows of bankIcons.
            g.setClip((GameConfig.screenWidth >> 1) - 30 - 11, 140, 11, 11);
            g.drawImage(bankIcons, (GameConfig.screenWidth >> 1) - 30 - 11 - 73, 140, Graphics.LEFT | Graphics.TOP);
            g.setClip((GameConfig.screenWidth >> 1) + 30, 140, 11, 11);
            g.drawImage(bankIcons, (GameConfig.screenWidth >> 1) + 30 - 73, 129, Graphics.LEFT | Graphics.TOP);
        }
        // The full-screen clip is restored so callers drawing after this method are not confined
        // to the last tile.
        g.setClip(0, 0, GameConfig.screenWidth, 320);
    }

    /**
     * All positions are offsets from the screenWidth and screenHeight arguments, so the caller
     * chooses where the panel lands.
     */
    private void drawSaveLoadPanel(Graphics g, Image panelImage1, int screenWidth, int screenHeight)
    {
        int startY2 = screenHeight - 15;
        int startX2 = screenWidth + 60;
        g.setClip(startX2, startY2, 16, 21);
        g.drawImage(panelImage1, startX2 - 112, startY2 - 22, Graphics.LEFT | Graphics.TOP);
        startX2 += 16;
        for (int i = 0; i <= 0; i++)
        {
            g.setClip(startX2, startY2, 16, 21);
            g.drawImage(panelImage1, startX2 - 128, startY2 - 22, Graphics.LEFT | Graphics.TOP);
            startX2 += 16;
        }
        g.setClip(startX2, startY2, 16, 21);
        g.drawImage(panelImage1, startX2 - 144, startY2 - 22, Graphics.LEFT | Graphics.TOP);
        g.setClip(screenWidth + 70, startY2 + 5, 27, 13);
        g.drawImage(bankIcons, screenWidth + 70 - 46, startY2 + 5 - 13, Graphics.LEFT | Graphics.TOP);
        //绘制记录详细面板
        startY2 = screenHeight + 10;
        // Two stacked record panels, one per save slot. j == 0 is slot one, j == 1 is slot two.
        for (int j = 0; j < 2; j++)
        {
            startX2 = screenWidth + 9;
            g.setClip(startX2, startY2, 18, 18);
            g.drawImage(panelImage1, startX2 - 32, startY2 - 64, Graphics.LEFT | Graphics.TOP);
            startX2 += 18;
            for (int i = 0; i < 7; i++)
            {
                g.setClip(startX2, startY2, 16, 18);
                g.drawImage(panelImage1, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
            }
            g.setClip(startX2, startY2, 18, 18);
            g.drawImage(panelImage1, startX2 - 35, startY2 - 64, Graphics.LEFT | Graphics.TOP);

            startY2 += 18;
            for (int i = 0; i < 3; i++)
            {
                startX2 = screenWidth + 9;
                g.setClip(startX2, startY2, 18, 16);
                g.drawImage(panelImage1, startX2 - 32, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                startX2 += 18;
                for (int k = 0; k < 7; k++)
                {
                    g.setClip(startX2, startY2, 16, 16);
                    g.drawImage(panelImage1, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                    startX2 += 16;
                }
                g.setClip(startX2, startY2, 18, 16);
                g.drawImage(panelImage1, startX2 - 35, startY2 - 16 * 5, Graphics.LEFT | Graphics.TOP);
                startY2 += 16;
            }

            int startX = screenWidth + 9;
            g.setClip(startX, startY2, 18, 18);
            // Remembers the bottom edge's y so the slot text can be placed 32 px above it, inside
            // the panel.
            int startYTmp = startY2;
            g.drawImage(panelImage1, startX - 32, startY2 - 90, Graphics.LEFT | Graphics.TOP);
            startX += 18;
            for (int k = 0; k < 7; k++)
            {
                g.setClip(startX, startY2, 16, 18);
                g.drawImage(panelImage1, startX - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);
                startX += 16;
            }
            g.setClip(startX, startY2, 18, 18);
            g.drawImage(panelImage1, startX - 35, startY2 - 90, Graphics.LEFT | Graphics.TOP);
            String[] rs1 = null;
            // The record stores are rescanned only after recordSaved is set. The flag is cleared
            // below, so later frames reuse the cached recordNames and hasRecord flags. Because the
            // scan runs inside the slot loop, it still happens at most once per call.
            if (recordSaved)
            {
                // MIDP returns null when this MIDlet owns no record stores, which is treated as
                // both slots empty.
                String[] saved = RecordStore.listRecordStores();
                if (saved != null)
                {
                    for (int k = 0; k < saved.length; k++)
                    {
                        // Store names are GameConfig.recordPrefix plus a slot suffix. Saving must
                        // use the same names for slots to be found.
                        if (saved[k].equals(new StringBuffer(GameConfig.recordPrefix).append("jilu1").toString()))
                        {
                            hasRecord1 = true;
                        }
                        if (saved[k].equals(new StringBuffer(GameConfig.recordPrefix).append("jilu2").toString()))
                        {
                            hasRecord2 = true;
                        }
                    }
                }
                else
                {
                    hasRecord1 = false;
                    hasRecord2 = false;
                }
                if (hasRecord1)
                {
                    // The first two header strings fill two display lines. recordNames needs at
                    // least four entries, 0–1 for slot one and 2–3 for slot two.
                    rs1 = readSaveHeader(new StringBuffer(GameConfig.recordPrefix).append("jilu1").toString());
                    recordNames[0] = rs1[0];
                    recordNames[1] = rs1[1];
                }
                if (hasRecord2)
                {
                    rs1 = readSaveHeader(new StringBuffer(GameConfig.recordPrefix).append("jilu2").toString());
                    recordNames[2] = rs1[0];
                    recordNames[3] = rs1[1];
                }
                recordSaved = false;
            }
            g.setClip(0, 0, GameConfig.screenWidth, 320);
            if (j == 0)
            {
                if (hasRecord1)
                {//第一条记录存在
                    g.drawString(recordNames[0], GameConfig.screenWidth >> 1, startYTmp - 32, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(recordNames[1], GameConfig.screenWidth >> 1, startYTmp - 32 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    // A slot without a store shows a single empty-record line instead of two
                    // header lines.
                    g.drawString("空记录", GameConfig.screenWidth >> 1, startYTmp - 32, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else if (j == 1)
            {
                if (hasRecord2)
                {
                    g.drawString(recordNames[2], GameConfig.screenWidth >> 1, startYTmp - 32, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(recordNames[3], GameConfig.screenWidth >> 1, startYTmp - 32 + TextRenderer.lineHeight() + 2, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    g.drawString("空记录", GameConfig.screenWidth >> 1, startYTmp - 32, Graphics.TOP | Graphics.HCENTER);
                }
            }
            startY2 += 18;
        }
        // While animating, a 3×2 frame holds two stacked buttons 27 px apart, each with its own
        // label cut from bankIcons.
        if (animating)
        {
            int[] xy = drawTileFrame(g, picIcons, (GameConfig.screenWidth >> 1) - 40, 132, 3, 2);
            int x = xy[0], y = xy[1] + 6;
            for (int j = 0; j < 2; j++)
            {
                startX2 = x + 16;
                startY2 = y;
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(panelImage1, startX2 - 112, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                startX2 += 16;
                for (int i = 0; i <= 0; i++)
                {
                    g.setClip(startX2, startY2, 16, 21);
                    g.drawImage(panelImage1, startX2 - 128, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                    startX2 += 16;
                }
                g.setClip(startX2, startY2, 16, 21);
                g.drawImage(panelImage1, startX2 - 144, startY2 - 22, Graphics.LEFT | Graphics.TOP);
                y += 27;
            }
            startX2 = x + 28;
            startY2 = xy[1] + 12;
            g.setClip(startX2, startY2, 23, 11);
            g.drawImage(bankIcons, startX2 - 112, startY2 - 13, Graphics.LEFT | Graphics.TOP);
            startY2 += 32 - 5;
            g.setClip(startX2, startY2, 23, 11);
            g.drawImage(bankIcons, startX2 - 112, startY2 - 22 - 2, Graphics.LEFT | Graphics.TOP);
        }
        // The save/load prompt appears only when neither isIn nor animating is set. detailIndex 0
        // means save, and any other value means load.
        if (!isIn && !animating)
        {
            int[] xy = drawTileFrame(gameCanvasGraphics, picIcons, (GameConfig.screenWidth >> 1) - 40, 132, 3, 2);
            int x = xy[0], y = xy[1] + 6;

            g.setClip(0, 0, GameConfig.screenWidth, 320);
            if (detailIndex == 0)
            {
                g.drawString("保存记录", GameConfig.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.drawString("读取记录", GameConfig.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }

            // The two 11 px button icons are 40 px apart and 39 px below the frame top, taken from
            // adjacent 11 px rows of bankIcons.
            startX2 = x + 15;
            startY2 = xy[1] + 39;
            g.setClip(startX2, startY2, 11, 11);
            g.drawImage(bankIcons, startX2 - 73, startY2, Graphics.LEFT | Graphics.TOP);
            startX2 += 40;
            g.setClip(startX2, startY2, 11, 11);
            g.drawImage(bankIcons, startX2 - 73, startY2 - 11, Graphics.LEFT | Graphics.TOP);
        }
    }

 }
