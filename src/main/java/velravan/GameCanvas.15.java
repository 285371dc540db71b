package velravan;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private int counter;
  private boolean mapInitialized = false;
  private boolean mapSwitching = false;
  private boolean loadingNotice = false;
  private boolean scriptFinished = false;
  private static byte sceneIndex = 1;
  private static byte subSceneIndex = 1;
  private static int pendingTarget = 0;
  private static int mapId = 34;
  private static int scriptUnloadCount = 1;
  private boolean playerVisible = true;
  static boolean firstCompanionShown = false;
  static boolean secondCompanionShown = false;
  private static DataInputStream mapStream;
  private int cameraX;
  private int cameraY;
  private int focusX;
  private int focusY;
  private Image statusIcons;
  private Image digitImage;
  private Image shadowImage;
  private Image statusBadge;
  private Character player;
  public static Character firstCompanion;
  public static Character secondCompanion;
  private Character selectedCharacter;
  public static int spriteCount;
  public static Sprite[] sprites;
  private int[] drawTypes;
  private int[] drawIndices;
  private int[] drawDepths;
  private static int drawCount;
  private int menuIndex = 0;
  private int plainSpriteEnd;
  private int shadowedSpriteEnd;
  private int secondPlainSpriteEnd;
  private int trailingSpriteCount;
  private int totalSpriteCount;
  private byte[][] tileMap = null;
  private int mapWidth;
  private int scrollLimitX;
  private int mapHeight;
  private int scrollLimitY;
  private byte[][] tileFlags = null;
  private boolean scriptWaiting = false;
  private boolean scriptPaused = false;
  private static byte[] scriptVariables;
  private static Vector scriptStrings = new Vector();
  private static short[][][] scriptBlocks;
  private static short[] callStack;
  private static short[][] returnStack;
  private static byte stackDepth;
  private static short currentBlock;
  private static short currentLine;
  private static String scriptPath;
  public static Vector eventQueue = new Vector();

  private void drawStatusBar(final Graphics g, final Image img, final int n, final int n2) {
    final int[] array2;
    // Digit widths in the digit strip; array4 holds each digit's x offset in that strip, the
    // running sum of the widths before it (7, 7+6=13, 13+7=20).
    final int[] array = new int[] { 7, 6, 7, 8, 8, 8, 8, 8, 8, 8 };
    (array2 = new int[10])[1] = 7;
    final int[] array3;
    (array3 = array2)[2] = 13;
    array3[3] = 20;
    array3[4] = 28;
    array3[5] = 36;
    array3[6] = 44;
    array3[7] = 52;
    array3[8] = 60;
    array3[9] = 68;
    final int[] array4 = array2;

    // frame: top row, eight middle rows and bottom row, each a left piece, six middle tiles and a right piece
    int n4 = 39;
    // The frame spans 17+6*16+13 = 126 pixels from x 57 and 19+8*16+19 = 166 pixels from y 39;
    // each piece is clipped and the sheet shifted so its source sits under the clip.
    g.setClip(57, 39, 17, 19);
    g.drawImage(img, 57, -127, 20);
    int n5 = 57 + 17;
    for (int j = 0; j < 6; ++j) {
      g.setClip(n5, 39, 16, 19);
      g.drawImage(img, n5 - 3, -127, 20);
      n5 += 16;
    }

    g.setClip(n5, 39, 13, 19);
    g.drawImage(img, n5 - 9, -127, 20);
    n4 += 19;
    for (int k = 0; k < 8; ++k) {
      final int n6 = 57;
      g.setClip(57, n4, 17, 16);
      g.drawImage(img, 57, n4 - 169, 20);
      int n7 = n6 + 17;
      for (int l = 0; l < 6; ++l) {
        g.setClip(n7, n4, 16, 16);
        g.drawImage(img, n7 - 3, n4 - 169, 20);
        n7 += 16;
      }

      g.setClip(n7, n4, 13, 16);
      g.drawImage(img, n7 - 9, n4 - 169, 20);
      n4 += 16;
    }

    final int n8 = 57;
    g.setClip(57, n4, 17, 19);
    g.drawImage(img, 57, n4 - 169, 20);
    int n9 = n8 + 17;
    for (int n10 = 0; n10 < 6; ++n10) {
      g.setClip(n9, n4, 16, 19);
      g.drawImage(img, n9 - 3, n4 - 169, 20);
      n9 += 16;
    }

    g.setClip(n9, n4, 13, 19);
    g.drawImage(img, n9 - 9, n4 - 169, 20);
    g.setClip(n9, n4, 13, 19);
    g.drawImage(this.statusIcons, n9 - 9, n4 - 169, 20);
    // Stat rows are 20 pixels apart: level at 44, HP at 64, MP at 84, then five rows from 104.
    int n11 = 42;
    g.setClip(70, 44, 23, 11);
    g.drawImage(this.statusIcons, 70, -11, 20);
    g.setClip(103, 46, 30, 8);
    // selectedCharacter must be set before this is drawn.
    drawNumber(g, this.digitImage, this.selectedCharacter.level, 103, 46, array, 8, array4, 0, 1);
    n11 += 20;
    g.setClip(70, 64, 23, 11);
    g.drawImage(this.statusIcons, 70, -13, 20);
    g.setClip(103, 66, 30, 8);
    drawNumber(g, this.digitImage, this.selectedCharacter.hp, 103, 66, array, 8, array4, 0, 1);
    n11 += 20;
    g.setClip(130, 84, 60, 31);
    g.drawImage(this.statusBadge, 130, -11, 20);
    g.setClip(70, 84, 23, 11);
    g.drawImage(this.statusIcons, 70, -4, 20);
    g.setClip(103, 86, 30, 8);
    drawNumber(g, this.digitImage, this.selectedCharacter.mp, 103, 86, array, 8, array4, 0, 1);
    n11 += 20;
    for (int n12 = 0; n12 < 5; ++n12) {
      g.setClip(70, n11 + 2, 23, 11);
      // The icon for row n12 comes from source row n12*11 of statusIcons, an 11-pixel strip.
      g.drawImage(this.statusIcons, 70, n11 + 2 - n12 * 11, 20);
      if (n12 == 0) {
        g.setClip(103, n11 + 4, 30, 8);
        drawNumber(g, this.digitImage, this.selectedCharacter.getAttack(), 103, n11 + 4, array, 8, array4, 0, 1);
      }
      else if (n12 == 1) {
        g.setClip(103, n11 + 4, 30, 8);
        drawNumber(g, this.digitImage, this.selectedCharacter.getDefense(), 103, n11 + 4, array, 8, array4, 0, 1);
      }
      else if (n12 == 2) {
        g.setClip(103, n11 + 4, 30, 8);
        drawNumber(g, this.digitImage, this.selectedCharacter.getAgility(), 103, n11 + 4, array, 8, array4, 0, 1);
      }
      else if (n12 == 3) {
        g.setClip(103, n11 + 4, 30, 8);
        drawNumber(g, this.digitImage, this.selectedCharacter.getLuck(), 103, n11 + 4, array, 8, array4, 0, 1);
      }
      else if (n12 == 4) {
        g.setClip(103, n11 + 4, 30, 8);
        drawNumber(g, this.digitImage, this.selectedCharacter.getMagic(), 103, n11 + 4, array, 8, array4, 0, 1);
      }

      n11 += 20;
    }
  }

  private void loadMap() {
    try {
      // The map record is a short length followed by width, height and width*height tile bytes in
      // row order.
      final byte[] array = new byte[mapStream.readShort()];
      readBytes(array);
      final byte b = array[0];
      final byte b2 = array[1];
      // Width and height are signed bytes, so a map is at most 127 tiles on a side.
      this.tileMap = new byte[b2][b];
      this.tileFlags = new byte[b2][b];
      for (int i = 0; i < b2; ++i) {
        for (int j = 0; j < b; ++j) {
          byte b3 = array[i * b + (j + 2)];
          // a negative tile value marks a flagged tile
          if (b3 < 0) {
            // Stored values are one above the tile number: 5 gives tile 4 unflagged, -5 gives tile
            // 4 flagged, and 0 gives -1.
            this.tileMap[i][j] = (byte)(-b3 - 1);
            this.tileFlags[i][j] = 1;
          }
          else {
            this.tileMap[i][j] = (byte)(b3 - 1);
            this.tileFlags[i][j] = 0;
          }
        }
      }

      // Tiles are 16 pixels square, so a map 20 tiles wide is 320 pixels wide.
      this.mapWidth = this.tileMap[0].length << 4;
      this.mapHeight = this.tileMap.length << 4;
      this.scrollLimitX = this.mapWidth - GameConfig.halfScreenWidth;
      // 160 is half of the 320-pixel screen height used for clipping elsewhere, so the camera
      // stops one half screen before the edge.
      this.scrollLimitY = this.mapHeight - 160;
      // A focus past the map edge matches none of these branches and leaves cameraX as it was.
      if (this.focusX <= GameConfig.halfScreenWidth) {
        this.cameraX = 0;
      }
      else if (GameConfig.halfScreenWidth < this.focusX && this.focusX < this.scrollLimitX) {
        this.cameraX = this.focusX - GameConfig.halfScreenWidth;
      }
      else if (this.scrollLimitX <= this.focusX && this.focusX <= this.mapWidth) {
        this.cameraX = this.scrollLimitX - GameConfig.halfScreenWidth;
      }

      // Example: mapHeight 480 gives scrollLimitY 320; focusY 200 gives cameraY 40, and focusY 400
      // gives cameraY 160.
      if (this.focusY <= 160) {
        this.cameraY = 0;
      }
      else if (160 < this.focusY && this.focusY < this.scrollLimitY) {
        this.cameraY = this.focusY - 160;
      }
      else if (this.scrollLimitY <= this.focusY && this.focusY <= this.mapHeight) {
        this.cameraY = this.scrollLimitY - 160;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private final void drawSortedSprites(final Graphics graphics) {
    int tiles;
    try {
      tiles = 0;
      // Entry types: 0 player, 1 sprite without shadow, 2 sprite with shadow, 3 and 4 the
      // companions; depth is the Y position.
      this.setDrawEntry(0, 0, 0, player.getY());
      ++tiles;
      if (firstCompanionShown) {
        // Slot 1 is correct here because only the player entry precedes it.
        this.setDrawEntry(1, 0, 3, firstCompanion.getY());
        ++tiles;
      }

      if (secondCompanionShown) {
        this.setDrawEntry(tiles, 0, 4, secondCompanion.getY());
        ++tiles;
      }

      // Sprite ranges alternate plain, shadowed, plain, shadowed, then a trailing group drawn
      // plain and left out on map 33. The draw arrays need room for spriteCount plus three
      // entries.
      for (int i = 0; i < spriteCount; ++i) {
        if (i < this.plainSpriteEnd) {
          this.setDrawEntry(tiles, i, 1, sprites[i].getY());
          ++tiles;
        }
        else if (i < this.shadowedSpriteEnd) {
          this.setDrawEntry(tiles, i, 2, sprites[i].getY());
          ++tiles;
        }
        else if (i < this.secondPlainSpriteEnd) {
          this.setDrawEntry(tiles, i, 1, sprites[i].getY());
          ++tiles;
        }
        else if (i >= this.secondPlainSpriteEnd && i < this.totalSpriteCount - this.trailingSpriteCount) {
          this.setDrawEntry(tiles, i, 2, sprites[i].getY());
          ++tiles;
        }
        else if (i == this.totalSpriteCount - this.trailingSpriteCount) {
          if (mapId != 33) {
            this.setDrawEntry(tiles, i, 1, sprites[i].getY());
            ++tiles;
          }

        }
        else if (i > this.totalSpriteCount - this.trailingSpriteCount && mapId != 33) {
          this.setDrawEntry(tiles, i, 1, sprites[i].getY());
          ++tiles;
        }
      }

      // drawCount is set only after the table is filled, so an exception above leaves the previous
      // frame's count.
      drawCount = tiles;
      // sort entries by depth so that lower ones are drawn last
      for (int i = 0; i < tiles - 1; ++i) {
        for (int j = tiles - 1; j > i; --j) {
          // The strict comparison keeps equal depths in insertion order, so at the same Y the
          // player comes first and later entries overlap it.
          if (drawDepths[j] - drawDepths[j - 1] < 0) {
            int tmp;
            tmp = this.drawDepths[j];

            drawDepths[j] = drawDepths[j - 1];
            drawDepths[j - 1] = tmp;

            tmp = drawTypes[j];
            drawTypes[j] = drawTypes[j - 1];
            drawTypes[j - 1] = tmp;

            tmp = drawIndices[j];
            drawIndices[j] = drawIndices[j - 1];
            drawIndices[j - 1] = tmp;
          }
        }
      }
    }
    catch (final Exception ex) {
      System.out.println(new StringBuffer("ObjectDispose: ").append(ex).toString());
    }

    for (int j = 0; j < drawCount; ++j) {
      switch (drawTypes[j]) {
      case 0: {
        if (playerVisible) {
          // The shadow is clipped to a 22x12 box at the feet and centered with anchor 3; the full
          // screen clip must be restored before the character is drawn.
          graphics.setClip(player.getX() - 11, player.getY() - 12, 22, 12);
          graphics.drawImage(shadowImage, player.getX(), player.getY() - 6, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
          player.draw(graphics);
          player.nextFrame();
          // A hidden player neither draws nor advances its animation frame.
          continue;
        }
        continue;
      }
      case 1: {
        sprites[drawIndices[j]].draw(graphics);
        sprites[drawIndices[j]].nextFrame();
        continue;
      }
      case 2: {
        // The sprite still draws and animates when invisible; only its shadow is skipped.
        if (sprites[drawIndices[j]].visible) {
          graphics.setClip(sprites[drawIndices[j]].getX() - 11, sprites[drawIndices[j]].getY() - 8, 22, 12);
          graphics.drawImage(shadowImage, sprites[drawIndices[j]].getX(), sprites[drawIndices[j]].getY() - 2, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        }

        sprites[drawIndices[j]].draw(graphics);
        sprites[drawIndices[j]].nextFrame();
        continue;
      }
      case 3: {
        if (firstCompanion.visible) {
          graphics.setClip(firstCompanion.getX() - 11, firstCompanion.getY() - 12, 22, 12);
          graphics.drawImage(shadowImage, firstCompanion.getX(), firstCompanion.getY() - 6, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
          firstCompanion.draw(graphics);
          firstCompanion.nextFrame();
          continue;
        }
        continue;
      }
      case 4: {
        if (secondCompanion.visible) {
          graphics.setClip(secondCompanion.getX() - 11, secondCompanion.getY() - 12, 22, 12);
          graphics.drawImage(shadowImage, secondCompanion.getX(), secondCompanion.getY() - 6, 3);
          graphics.setClip(0, 0, GameConfig.screenWidth, 320);
          secondCompanion.draw(graphics);
          secondCompanion.nextFrame();
          continue;
        }
        continue;
      }
      }
    }
  }

  private final void setDrawEntry(final int n, final int n2, final int n3, final int n4) {
    drawTypes[n] = n3;
    drawIndices[n] = n2;
    drawDepths[n] = n4;
  }

  private static void drawReturnToMenuPrompt(final Graphics graphics) {
    graphics.setColor(0);
    graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    graphics.fillRect(0, 0, GameConfig.screenWidth, 320);
    graphics.setClip(0, 0, GameConfig.screenWidth, 320);
    graphics.setFont(TextRenderer.font);
    graphics.setColor(16777215);
    // Anchor 17 centers the prompt horizontally; the two choices sit at the bottom left and,
    // offset by their own width, the bottom right.
    graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", GameConfig.screenWidth >> 1, 160, 17);
    graphics.drawString("\u662f", 0, 320 - TextRenderer.getFontHeight(), 20);
    graphics.drawString("\u5426", GameConfig.screenWidth - TextRenderer.stringWidth("\u5426"), 320 - TextRenderer.getFontHeight(), 20);
  }

  private void initScript(final String path) {
    try {
      scriptPath = path;
      returnStack = new short[8][2];
      stackDepth = 0;
      currentBlock = 0;
      currentLine = 0;
      // Loading with false reads the variables and allocates the block table, so this must run
      // before any gotoScript.
      loadScriptBlock(currentBlock, false);
      callStack = new short[8];
    }
    catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void readScriptHeader(final DataInputStream dataInputStream, final boolean b) {
    try {
      final short short1;
      if (b) {
        short1 = dataInputStream.readShort();
        // A reload skips the variable bytes plus the two-byte block count, keeping the current
        // variables and block table; 4 variables skip 6 bytes.
        dataInputStream.skip(short1 + 2);
      }
      else {
        scriptVariables = new byte[short1 = dataInputStream.readShort()];
        for (short short2 = 0; short2 < short1; ++short2) {
          scriptVariables[short2] = dataInputStream.readByte();
        }

        scriptBlocks = new short[dataInputStream.readShort()][][];
      }
    }
    catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Lines with header -1 are conditions: (operand, operator, operand) groups followed by a jump offset.
   * Other lines hold operands only.
   */
  private void loadScriptBlock(final int n, final boolean b) {
    try {
      if (b && scriptBlocks[n] != null) {
        return;
      }
      // getResourceAsStream on String.class resolves relative names against java/lang, so
      // scriptPath needs a leading slash.
      final DataInputStream dataInputStream = new DataInputStream(scriptPath.getClass().getResourceAsStream(scriptPath));
      readScriptHeader(dataInputStream, b);
      // Skips n two-byte entries of the offset table; the entry read next is measured from just
      // after itself.
      dataInputStream.skip(n << 1);
      dataInputStream.skip(dataInputStream.readShort());
      final short short1 = dataInputStream.readShort();
      scriptBlocks[n] = new short[short1][];
      for (short n2 = 0; n2 < short1; ++n2) {
        short n3 = 0;
        final short short2 = dataInputStream.readShort();
        final byte byte1 = dataInputStream.readByte();
        if (short2 == -1) {
          // A condition line holds 2 header shorts, 5 per condition and 1 jump offset: two
          // conditions take 13 shorts. Other lines take 2 plus 2 per operand.
          scriptBlocks[n][n2] = new short[byte1 * 5 + 2 + 1];
        }
        else {
          scriptBlocks[n][n2] = new short[(byte1 << 1) + 2];
        }

        scriptBlocks[n][n2][n3++] = short2;
        scriptBlocks[n][n2][n3++] = byte1;
        for (short short3 = 0; short3 < byte1; ++short3) {
          if (short2 == -1) {
            readScriptOperand(dataInputStream, scriptBlocks[n][n2], n3);
            n3 += 2;
            // The operator byte sits between the two operands of a condition.
            scriptBlocks[n][n2][n3++] = dataInputStream.readByte();
          }

          readScriptOperand(dataInputStream, scriptBlocks[n][n2], n3);
          n3 += 2;
        }

        if (short2 == -1) {
          // The jump offset fills the last slot, where evalScriptCondition reads it.
          scriptBlocks[n][n2][n3] = dataInputStream.readShort();
        }
      }

      dataInputStream.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void unloadScript(final int n) {
    try {
      if (scriptBlocks[n] == null) {
        return;
      }
      for (short i = 0; i < scriptBlocks[n].length; ++i) {
        final short short1;
        // Only operand-only lines have the two-short pair layout read below; condition lines use
        // five-short groups.
        if ((short1 = scriptBlocks[n][i][0]) >= 0) {

          for (short nArgPairs = scriptBlocks[n][i][1], short2 = 0; short2 < nArgPairs; ++short2) {
            final short opcode;
            if ((opcode = scriptBlocks[n][i][2 + (short2 << 1)]) == 13 || opcode == 14) {
              // free the string table slot used by this operand
              final short idx = scriptBlocks[n][i][3 + (short2 << 1)];
              scriptStrings.setElementAt("", idx);
            }
          }
        }
      }

      scriptBlocks[n] = null;
      scriptPaused = false;
      scriptWaiting = false;
      // Clearing the block lets gotoScript load it again from the resource.
      scriptUnloadCount += 1;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads one typed operand and stores its type and value at the given offset.
   * String operands (types 13 and 14) are put into the string table and store their index.
   */
  private static void readScriptOperand(final DataInputStream dataInputStream, final short[] array, int n) {
    try {
      short short1;
      final byte byte1 = dataInputStream.readByte();
      // Types 10, 11, 12 and 17 carry a short, 13 and 14 a char string, 15 and 16 a byte; any
      // other type reads nothing more and stores 0.
      switch (byte1) {
      case 10:
      case 11:
      case 12:
      case 17:
        short1 = dataInputStream.readShort();
        break;
      case 13:
      case 14: {
        String string = "";
        for (short short2 = dataInputStream.readShort(), n2 = 0; n2 < short2; ++n2) {
          string = new StringBuffer(String.valueOf(string)).append(dataInputStream.readChar()).toString();
        }

        // reuse a freed slot of the string table if there is one
        for (int n3 = 0; n3 < scriptStrings.size(); ++n3) {
          final String s2;
          // Slots blanked by unloadScript are reused before the table grows.
          if ((s2 = (String)scriptStrings.elementAt(n3)) != null && s2.equals("")) {
            scriptStrings.setElementAt(string, n3);
            short1 = (short)n3;
            array[n++] = byte1;
            array[n] = short1;
            return;
          }
        }
        scriptStrings.addElement(string);
        short1 = (short)(scriptStrings.size() - 1);
        break;
      }
      case 15:
      case 16:
        short1 = (short)dataInputStream.readByte();
        break;
      default:
        short1 = 0;
        break;
      }
      array[n++] = byte1;
      array[n] = short1;
    }
    catch (final Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Checks the conditions of the current line; at the first false one jumps by the offset stored at the line's end.
   */
  private void evalScriptCondition() {
    final short n = scriptBlocks[currentBlock][currentLine][1];
    for (int i = 0; i < n; ++i) {
      // Each group is left type, left value, operator, right type, right value.
      final short n2 = scriptBlocks[currentBlock][currentLine][2 + i * 5];
      final short n3 = scriptBlocks[currentBlock][currentLine][2 + i * 5 + 1];
      final short n4 = scriptBlocks[currentBlock][currentLine][2 + i * 5 + 2];
      final short n5 = scriptBlocks[currentBlock][currentLine][2 + i * 5 + 3];
      final short n6 = scriptBlocks[currentBlock][currentLine][2 + i * 5 + 4];
      final short n7 = n5;
      final short n8 = n4;
      final short n9 = n3;

      // operand type 10 refers to a script variable
      short n10 = n9;
      if (n2 == 10) {
        // The value is then an index into scriptVariables, and the byte is sign-extended.
        n10 = (short)scriptVariables[n10];
      }

      short n12 = n6;
      if (n7 == 10) {
        n12 = (short)scriptVariables[n12];
      }

      boolean b3 = false;
      // Operators: 10 equal, 11 not equal, 12 less, 13 greater, 14 at most, 15 at least; any other
      // code counts as false.
      switch (n8) {
      case 10: {
        b3 = (n10 == n12);
        break;
      }
      case 12: {
        b3 = (n10 < n12);
        break;
      }
      case 11: {
        b3 = (n10 != n12);
        break;
      }
      case 13: {
        b3 = (n10 > n12);
        break;
      }
      case 14: {
        b3 = (n10 <= n12);
        break;
      }
      case 15: {
        b3 = (n10 >= n12);
        break;
      }
      }

      // Conditions are joined with and; when all hold, currentLine is left unchanged.
      if (!b3) {
        final short n11 = scriptBlocks[currentBlock][currentLine][scriptBlocks[currentBlock][currentLine].length - 1];
        currentLine += n11;
        return;
      }
    }
  }

  private void gotoScript(final int n) {
    currentBlock = (short)n;
    currentLine = 0;
    // An already loaded block is kept, so revisiting it does not reread the resource.
    loadScriptBlock(currentBlock, true);
  }

  private void redraw() {
    try {
      // Exceptions from a command are printed and not passed to the caller.
      executeCommand();
    }
    catch (final Exception ex) {
      ex.printStackTrace();
    }
  }
}
