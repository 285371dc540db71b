package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable{
	private Graphics g;
	private boolean running = false;
	private static int skillPositionX = 0;
	private static int skillPositionY = 0;
	private static boolean dragfinished = false;
	static boolean is_die = false;
	private Image highlightImage;
	private Image dialogImage;
	public static int frameid;
	private byte menuType;
	// 菜单树：每个节点的子节点列表
	private static short[][][] menuTree;
	private static short[] menuRoot;
	// 遍历菜单树用的栈：{节点, 子节点索引}
	private static short[][] menuStack;
	private static byte menuDepth;
	private static short menuNode;
	private static short menuChild;
	private int stepCount;
	public static Vector itemList = new Vector<>();

	private void advanceStep(int direction) {
		try {
			if (direction < 0) {
				// Only a negative direction also moves to the next child. stepCount grows for
				// every call.
				menuChild++;
			}
			stepCount++;
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	// 保存当前位置并回到根节点
	private static void pushMenuNode() {
		try {
			// The slot at the current depth is written before the depth grows. menuStack needs
			// more rows than the deepest nesting, or the write throws before any state changes.
			menuStack[menuDepth][0] = menuNode;
			menuStack[menuDepth][1] = menuChild;
			menuDepth++;
			menuNode = menuRoot[0];
			menuChild = 0;
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	// 恢复上一层位置，并移到下一个子节点
	private static void popMenuNode() {
		try {
			// Depth is decremented before the read, so this must follow a matching pushMenuNode;
			// at depth 0 the read index is -1 and the exception is caught here.
			menuDepth--;
			menuNode = menuStack[menuDepth][0];
			// Adding 1 resumes the walk at the sibling after the child that was being visited when
			// the push happened.
			menuChild = (short) (menuStack[menuDepth][1] + 1);
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	private static void resetMenuStack() {
		try {
			menuDepth = 0;
			// Setting the child index to the child count marks the current node as having no
			// children left to visit.
			menuChild = (short) menuTree[menuNode].length;
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	// 绘制商店/副本等两项选择菜单
	private void drawShopMenu(Graphics graphics, Image image, int x, int y) {
		int offset = 0;
		graphics.setClip(96, 25, 16, 21);
		graphics.drawImage(image, -16, 3, 20);
		for (int i = 0; i <= 0; i++) {
			graphics.setClip(112, 25, 16, 21);
			graphics.drawImage(image, -16, 3, 20);
		}
		graphics.setClip(128, 25, 16, 21);
		graphics.drawImage(image, -16, 3, 20);
		if (menuType != 1 && menuType != 2 && menuType != 3) {
			graphics.setClip(106, 30, 27, 13);
			graphics.drawImage(highlightImage, -29, 6, 20);
		} else {
			graphics.setClip(106, 30, 27, 13);
			graphics.drawImage(highlightImage, 21, 30, 20);
		}
		int rowY = 110;
		String[] medicineLabels = {"\u8d2d\u4e70\u836f\u54c1", "\u5356\u51fa\u836f\u54c1"};
		String[] equipLabels = {"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
		String[] guardLabels = {"\u5151\u6362\u5b88\u62a4", "\u9000\u51fa"};
		String[] dungeonLabels = {"\u8fdb\u5165\u526f\u672c", "\u9000\u51fa"};
		String[] challengeLabels = {"\u5f00\u59cb\u6311\u6218", "\u9000\u51fa"};
		// Each row is a 26-pixel left piece, four 16-pixel middles and an 18-pixel right piece
		// starting at x 65. The rows are 28 pixels apart from y 110.
		for (int row = 0; row < 2; row++) {
			int cellX = 65;
			graphics.setClip(65, rowY, 26, 26);
			graphics.drawImage(image, -55, rowY - 45, 20);
			cellX += 26;
			for (int col = 0; col < 4; col++) {
				graphics.setClip(cellX, rowY, 16, 26);
				graphics.drawImage(image, cellX - 128, rowY - 45, 20);
				cellX += 16;
			}
			graphics.setClip(cellX, rowY, 18, 26);
			graphics.drawImage(image, cellX - 138, rowY - 45, 20);
			graphics.setColor(0);
			graphics.setClip(0, 0, Screen.width, 320);
			if (menuType == 1) {
				// Anchor 17 is TOP|HCENTER, so the label is centred on the screen. A menuType
				// outside 1..9 draws the row with no label.
				graphics.drawString(medicineLabels[row], Screen.width >> 1, rowY + 5, 17);
			} else if (menuType == 2) {
				graphics.drawString(equipLabels[row], Screen.width >> 1, rowY + 5, 17);
			} else if (menuType == 3) {
				graphics.drawString(guardLabels[row], Screen.width >> 1, rowY + 5, 17);
			} else if (menuType == 4) {
				graphics.drawString(dungeonLabels[row], Screen.width >> 1, rowY + 5, 17);
			} else if (menuType == 5 || menuType == 6 || menuType == 7 || menuType == 8 || menuType == 9) {
				graphics.drawString(challengeLabels[row], Screen.width >> 1, rowY + 5, 17);
			}
			rowY += 28;
		}
	}

	private void drawMessageBox(Graphics graphics, Image image, String text) {
		int lineCount;
		if ((lineCount = TextRenderer.countLines(text, 208)) <= 0) {
			lineCount = 1;
		}
		int rows = TextRenderer.font.getHeight() * lineCount / 16;
		if (TextRenderer.font.getHeight() * rows % 16 != 0) {
			rows++;
		}
		int boxX = (Screen.width - 208 - 18) / 2;
		int boxY = 160 - (rows << 3) - 18;
		int x = boxX;
		int y = boxY;
		// 上边框
		graphics.setClip(boxX, boxY, 18, 8);
		graphics.drawImage(image, boxX - 102, boxY - 94, 20);
		x += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(x, boxY, 16, 8);
			graphics.drawImage(image, x - 104, boxY - 94, 20);
			x += 16;
		}
		graphics.setClip(x, boxY, 18, 8);
		graphics.drawImage(image, x - 104, boxY - 94, 20);
		y += 8;
		// 中间各行
		for (int i = 0; i < rows; i++) {
			int rowX = boxX;
			graphics.setClip(boxX, y, 18, 16);
			graphics.drawImage(image, boxX - 102, y - 96, 20);
			rowX += 18;
			for (int j = 0; j < 12; j++) {
				graphics.setClip(rowX, y, 16, 16);
				graphics.drawImage(image, rowX - 104, y - 96, 20);
				rowX += 16;
			}
			graphics.setClip(rowX, y, 18, 16);
			graphics.drawImage(image, rowX - 104, y - 96, 20);
			y += 16;
		}
		// 下边框
		int bottomX = boxX;
		graphics.setClip(boxX, y, 18, 8);
		graphics.drawImage(image, boxX - 102, y - 106, 20);
		bottomX += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(bottomX, y, 16, 8);
			graphics.drawImage(image, bottomX - 104, y - 106, 20);
			bottomX += 16;
		}
		graphics.setClip(bottomX, y, 18, 8);
		graphics.drawImage(image, bottomX - 104, y - 106, 20);
		graphics.setClip(0, 0, Screen.width, 320);
		TextRenderer.drawText(graphics, text, boxX + 10, boxY + 6, 208, 0, 0, rows);
	}

	private void drawMessageBox(String text) {
		Graphics graphics = this.g;
		Image image = this.dialogImage;
		int lineCount;
		if ((lineCount = TextRenderer.countLines(text, 208)) <= 0) {
			lineCount = 1;
		}
		// Rows are counted in 16-pixel units. For example, font height 18 with 3 lines gives 54/16
		// = 3, and 18*3 % 16 = 6 is not 0, so rows becomes 4.
		int rows = TextRenderer.font.getHeight() * lineCount / 16;
		if (TextRenderer.font.getHeight() * rows % 16 != 0) {
			rows++;
		}
		// The frame is 18 + 12*16 + 18 = 228 pixels wide.
		int boxX = (Screen.width - 208 - 18) / 2;
		// The frame is 16*rows + 16 pixels tall, so this places it around y = 160 on the 320-pixel
		// screen. For example, rows 4 gives boxY 110.
		int boxY = 160 - (rows << 3) - 18;
		drawDialogFrame(graphics, boxX, boxY, image, rows);
		// The full clip is restored before drawing text, or the text would be cut to the last
		// tile's clip.
		graphics.setClip(0, 0, Screen.width, 320);
		TextRenderer.drawText(graphics, text, boxX + 10, boxY + 6, 208, 0, 0, rows);
	}

	private void drawMessageBox(Graphics graphics, Image image, String[] lines) {
		int length = lines.length;
		int rows;
		if ((rows = TextRenderer.font.getHeight() * length / 16) <= 0) {
			rows = 1;
		}
		if (TextRenderer.font.getHeight() * rows % 16 != 0) {
			rows++;
		}
		int boxX = (Screen.width - 208 - 18) / 2;
		int boxY = 160 - (rows << 3) - 18;
		drawDialogFrame(graphics, boxX, boxY, image, rows);
		graphics.setClip(0, 0, Screen.width, 320);
		graphics.setFont(TextRenderer.font);
		graphics.setColor(0);
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], boxX + 15, boxY + 6, 20);
			// Lines are spaced by the font height plus 2 pixels, not by the 16-pixel frame rows.
			boxY = boxY + TextRenderer.font.getHeight() + 2;
		}
	}

	// 用九宫格图片拼出对话框边框，rows为中间16像素行的数量
	private static void drawDialogFrame(Graphics graphics, int boxX, int boxY, Image image, int rows) {
		int x = boxX;
		int y = boxY;
		graphics.setClip(boxX, boxY, 18, 8);
		// Each clip-then-offset draw shows one tile of the sheet. Corners come from sheet x 0 and
		// x 14, edges from x 4. The top comes from y 64, the middle rows from y 68 and the bottom
		// from y 80.
		graphics.drawImage(image, boxX, boxY - 64, 20);
		x += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(x, boxY, 16, 8);
			graphics.drawImage(image, x - 4, boxY - 64, 20);
			x += 16;
		}
		graphics.setClip(x, boxY, 18, 8);
		graphics.drawImage(image, x - 14, boxY - 64, 20);
		y += 8;
		for (int i = 0; i < rows; i++) {
			int rowX = boxX;
			graphics.setClip(boxX, y, 18, 16);
			graphics.drawImage(image, boxX, y - 68, 20);
			rowX += 18;
			for (int j = 0; j < 12; j++) {
				graphics.setClip(rowX, y, 16, 16);
				graphics.drawImage(image, rowX - 4, y - 68, 20);
				rowX += 16;
			}
			graphics.setClip(rowX, y, 18, 16);
			graphics.drawImage(image, rowX - 14, y - 68, 20);
			y += 16;
		}
		int bottomX = boxX;
		graphics.setClip(boxX, y, 18, 8);
		graphics.drawImage(image, boxX, y - 80, 20);
		bottomX += 18;
		for (int i = 0; i < 12; i++) {
			graphics.setClip(bottomX, y, 16, 8);
			graphics.drawImage(image, bottomX - 4, y - 80, 20);
			bottomX += 16;
		}
		graphics.setClip(bottomX, y, 18, 8);
		graphics.drawImage(image, bottomX - 14, y - 80, 20);
	}

	private static void printChoice(int choice, String first, String second) {
		if (choice == 1) {
			System.out.println(first);
			return;
		}
		if (choice == 2) {
			System.out.println(second);
		}
	}

	// 屏幕上下的黑边
	private static void drawLetterbox(Graphics graphics, int height) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen.width, height);
		graphics.fillRect(0, 320 - height, Screen.width, height);
	}

	private static void drawFixedLetterbox(Graphics graphics, int height) {
		graphics.setColor(0);
		// The bars are always 32 pixels at the top and bottom, whatever height is passed.
		graphics.fillRect(0, 0, Screen.width, 32);
		graphics.fillRect(0, 288, Screen.width, 32);
	}

	// 同名物品叠加数量，否则加入副本
	private static Vector mergeItem(Vector vector, Item item) {
		for (int i = 0; i < vector.size(); i++) {
			Item existing;
			if ((existing = (Item) vector.elementAt(i)).getName().equals(item.getName())) {
				// Only the first item with the same name is merged, and the element already in the
				// vector is changed in place.
				existing.setCount(existing.getCount() + item.getCount());
				return vector;
			}
		}
		// The vector stores the result of Item.copy, not the argument itself.
		vector.addElement(Item.copy(item));
		return vector;
	}
}
