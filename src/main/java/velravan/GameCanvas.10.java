package velravan;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. Implements the short control guide, drawing helpers, directional movement,
// camera scrolling, and walkability checks.
public final class GameCanvas extends Canvas implements Runnable {
   private Graphics screenGraphics;
   private static boolean stateFlag = false;
   private static boolean modeFlag;
   private static boolean toggleFlag = false;
   // Selects the normal walking animation set (frames 0-7) instead of the alternate one (12-15)
   private static boolean normalWalk = true;
   private static boolean noticeSuppressed = false;
   private static byte stateCode;
   private static byte nextState;
   private static boolean transitionPending = false;
   private static boolean eventFlag = false;
   private int counter;
   private boolean active = false;
   /**
    * Maps 33 to 35 scroll backgroundImage instead of mapLayer.
    */
   private static int mapId = 34;
   private static int targetMapId = mapId;
   static boolean sharedFlag = false;
   /**
    * Ids of map objects that never start a transition; overlapping one of them raises ignoredHit
    * instead.
    */
   private byte[] ignoredIds = new byte[1];
   private boolean ignoredHit = false;
   /**
    * Throttles ignoredHit; see checkObjectCollisions.
    */
   private int ignoreCountdown;
   private ActionLayer mapLayer;
   /**
    * Pixels per step. canMove only blocks at exact tile alignments, so every position must be able
    * to land on them. A step of 4 reaches every 8-pixel offset.
    */
   public static int moveStep = 4;
   private int backgroundX;
   private int backgroundY;
   private int targetX;
   private int targetY;
   /**
    * Holds a direction read from mapObjects, and an animation index after applyTargetFacing.
    */
   private int targetFacing;
   private Image titleImage;
   private Image backgroundImage;
   private PlayerSprite player;
   private boolean altPose;
   private int playerX;
   private int playerY;
   public static int frameValue;
   private int facing;
   private int objectCount;
   private byte[][] mapTiles = null;
   private int mapMaxX;
   private int scrollMaxX;
   private int mapMaxY;
   private int scrollMaxY;
   /**
    * Cells of 0 or less are walkable.
    */
   private byte[][] collisionMap = null;
   /**
    * Per object: [1] x, [2] y, [3] target map id, [4] destination x, [5] destination y, [6]
    * facing.
    */
   private int[][] mapObjects;
   /**
    * Scratch values for canMove and clampTileIndices, overwritten on each check.
    */
   private int remainder;
   private int tileCol;
   private int sideCol;
   private int tileRow;
   private int upperRow;

   /**
    * Draws a three-piece title and a label taken from titleImage. It then draws a 9-column panel,
    * 18+7*16+18 = 148 pixels wide and 18+8*16+18 = 164 high, and the wrapped control guide.
    */
   private void drawControlsHelp(Graphics graphics, Image image, int x, int y) {
      int titleX = x + 60;
      int titleY = y - 15;
      graphics.setClip(titleX, titleY, 16, 21);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(image, titleX - 112, titleY - 22, 20);
      titleX += 16;

      // Runs exactly once and draws the middle title piece.
      for(int col = 0; col <= 0; ++col) {
         graphics.setClip(titleX, titleY, 16, 21);
         graphics.drawImage(image, titleX - 128, titleY - 22, 20);
         titleX += 16;
      }

      graphics.setClip(titleX, titleY, 16, 21);
      graphics.drawImage(image, titleX - 144, titleY - 22, 20);
      graphics.setClip(x + 70, titleY + 5, 26, 13);
      graphics.drawImage(this.titleImage, x + 70 - 112, titleY + 5, 20);
      int cellX = x + 9;
      int cellY = y + 10;
      graphics.setClip(cellX, cellY, 18, 18);
      graphics.drawImage(image, cellX - 32, cellY - 64, 20);
      cellX += 18;

      for(int col = 0; col < 7; ++col) {
         graphics.setClip(cellX, cellY, 16, 18);
         graphics.drawImage(image, cellX - 35, cellY - 64, 20);
         cellX += 16;
      }

      graphics.setClip(cellX, cellY, 18, 18);
      graphics.drawImage(image, cellX - 35, cellY - 64, 20);
      cellY += 18;

      for(int row = 0; row < 8; ++row) {
         int rowX = x + 9;
         graphics.setClip(rowX, cellY, 18, 16);
         graphics.drawImage(image, rowX - 32, cellY - 80, 20);
         rowX += 18;

         for(int n = 0; n < 7; ++n) {
            graphics.setClip(rowX, cellY, 16, 16);
            graphics.drawImage(image, rowX - 35, cellY - 80, 20);
            rowX += 16;
         }

         graphics.setClip(rowX, cellY, 18, 16);
         graphics.drawImage(image, rowX - 35, cellY - 80, 20);
         cellY += 16;
      }

      int bottomX = x + 9;
      graphics.setClip(bottomX, cellY, 18, 18);
      graphics.drawImage(image, bottomX - 32, cellY - 90, 20);
      bottomX += 18;

      for(int col = 0; col < 7; ++col) {
         graphics.setClip(bottomX, cellY, 16, 18);
         graphics.drawImage(image, bottomX - 35, cellY - 90, 20);
         bottomX += 16;
      }

      graphics.setClip(bottomX, cellY, 18, 18);
      graphics.drawImage(image, bottomX - 35, cellY - 90, 20);
      // The guide text is clipped to the inside of the panel.
      graphics.setClip(x + 14, y + 20, 140, 150);
      graphics.setColor(0);
      TextUtil.drawWrapped(graphics, "控制菜单指令或角色移动、方向键（上下左右）或数字键（2468）,确定/对话/开启宝箱、方向键（中）或数字键（5）键,左软件：确定,右软件：返回,#键：避怪,*键：小地图", x + 11, 225, 145, 0, 0, 13, 11);
   }

   /**
    * Same cell layout as drawMenuFrame: 6 cells (96 pixels) wide and rows+2 cells tall, placed at
    * the given corner, which is returned. Afterwards the clip is reset to the full width and 320
    * pixels of height.
    */
   private static int[] drawFrame(Graphics graphics, Image image, int startX, int startY, int width, int rows) {
      int[] coords = new int[]{startX, startY};
      int x = startX;
      int y = startY;
      graphics.setClip(startX, startY, 16, 16);
      graphics.drawImage(image, startX - 102, startY - 94, 20);
      x += 16;

      for(int col = 0; col < 3; ++col) {
         graphics.setClip(x, startY, 16, 16);
         graphics.drawImage(image, x - 104, startY - 94, 20);
         x += 16;
      }

      graphics.setClip(x, startY, 16, 16);
      graphics.drawImage(image, x - 106, startY - 94, 20);
      y += 16;

      for(int row = 0; row < rows; ++row) {
         int ix = startX;
         graphics.setClip(startX, y, 16, 16);
         graphics.drawImage(image, startX - 102, y - 96, 20);
         ix += 16;

         for(int col = 0; col < 3; ++col) {
            graphics.setClip(ix, y, 16, 16);
            graphics.drawImage(image, ix - 104, y - 96, 20);
            ix += 16;
         }

         graphics.setClip(ix, y, 16, 16);
         graphics.drawImage(image, ix - 106, y - 96, 20);
         y += 16;
      }

      int bottomX = startX;
      graphics.setClip(startX, y, 16, 16);
      graphics.drawImage(image, startX - 102, y - 98, 20);
      bottomX += 16;

      for(int col = 0; col < 3; ++col) {
         graphics.setClip(bottomX, y, 16, 16);
         graphics.drawImage(image, bottomX - 104, y - 98, 20);
         bottomX += 16;
      }

      graphics.setClip(bottomX, y, 16, 16);
      graphics.drawImage(image, bottomX - 106, y - 98, 20);
      graphics.setClip(0, 0, Config.screenWidth, 320);
      return coords;
   }

   /**
    * Draws an 8x4-cell frame (128x64 pixels) centred horizontally at y 96. On a 240-pixel screen
    * it starts at x 56. Returns its top-left corner. Each cell shows the source image at x 102,
    * 104 or 106 (left, middle, right) and y 94, 96 or 98 (top, middle, bottom), so all middle
    * cells repeat one piece.
    */
   private static int[] drawMenuFrame(Graphics graphics, Image image, int dummyX, int width) {
      int startX = (Config.screenWidth >> 1) - 16 - 48;
      int[] coords = new int[]{startX, 96};
      int x = startX;
      int y = 96;
      graphics.setClip(startX, 96, 16, 16);
      graphics.drawImage(image, startX - 102, 2, 20);
      x += 16;

      for(int col = 0; col < 6; ++col) {
         graphics.setClip(x, 96, 16, 16);
         graphics.drawImage(image, x - 104, 2, 20);
         x += 16;
      }

      graphics.setClip(x, 96, 16, 16);
      graphics.drawImage(image, x - 106, 2, 20);
      y += 16;

      for(int row = 0; row < 2; ++row) {
         int ix = startX;
         graphics.setClip(startX, y, 16, 16);
         graphics.drawImage(image, startX - 102, y - 96, 20);
         ix += 16;

         for(int col = 0; col < 6; ++col) {
            graphics.setClip(ix, y, 16, 16);
            graphics.drawImage(image, ix - 104, y - 96, 20);
            ix += 16;
         }

         graphics.setClip(ix, y, 16, 16);
         graphics.drawImage(image, ix - 106, y - 96, 20);
         y += 16;
      }

      int bottomX = startX;
      graphics.setClip(startX, y, 16, 16);
      graphics.drawImage(image, startX - 102, y - 98, 20);
      bottomX += 16;

      for(int col = 0; col < 6; ++col) {
         graphics.setClip(bottomX, y, 16, 16);
         graphics.drawImage(image, bottomX - 104, y - 98, 20);
         bottomX += 16;
      }

      graphics.setClip(bottomX, y, 16, 16);
      graphics.drawImage(image, bottomX - 106, y - 98, 20);
      graphics.setClip(0, 0, Config.screenWidth, 320);
      return coords;
   }

   // ===== Movement handlers =====
   // Directions: 1 up, 2 down, 3 left, 4 right. When blocked, the player slides sideways
   // if a nearby offset is free.
   private void moveUp() {
      // If the way up is blocked, the player sidesteps one step left whenever moving up would be
      // free from 16, 12, 8 or 4 pixels to the left. This lets the player slide around corners.
      // The right-hand check below also runs, and it sees playerX after any left step.
      if (this.facing != 1) {
         this.facing = 1;
         this.setWalkAnimation(1, this.altPose);
      }

      if (this.canMove(1, this.playerX, this.playerY)) {
         this.stepUp();
         return;
      }

      if (this.canMove(3, this.playerX, this.playerY) && this.canMove(1, this.playerX - 16, this.playerY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.playerX, this.playerY) && this.canMove(1, this.playerX - 16 + 4, this.playerY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.playerX, this.playerY) && this.canMove(1, this.playerX - 16 + 8, this.playerY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.playerX, this.playerY) && this.canMove(1, this.playerX - 16 + 12, this.playerY)) {
         this.stepLeft();
      }

      if (this.canMove(4, this.playerX, this.playerY) && this.canMove(1, this.playerX + 16, this.playerY)) {
         this.stepRight();
      } else if (this.canMove(4, this.playerX, this.playerY) && this.canMove(1, this.playerX + 16 - 4, this.playerY)) {
         this.stepRight();
      } else if (this.canMove(4, this.playerX, this.playerY) && this.canMove(1, this.playerX + 16 - 8, this.playerY)) {
         this.stepRight();
      } else if (this.canMove(4, this.playerX, this.playerY) && this.canMove(1, this.playerX + 16 - 12, this.playerY)) {
         this.stepRight();
      }
   }

   /**
    * Same sidestep rules as moveUp, applied to moving down.
    */
   private void moveDown() {
      if (this.facing != 2) {
         this.facing = 2;
         this.setWalkAnimation(2, this.altPose);
      }

      if (this.canMove(2, this.playerX, this.playerY)) {
         this.stepDown();
         return;
      }

      if (this.canMove(3, this.playerX, this.playerY) && this.canMove(2, this.playerX - 16, this.playerY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.playerX, this.playerY) && this.canMove(2, this.playerX - 16 + 4, this.playerY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.playerX, this.playerY) && this.canMove(2, this.playerX - 16 + 8, this.playerY)) {
         this.stepLeft();
      } else if (this.canMove(3, this.playerX, this.playerY) && this.canMove(2, this.playerX - 16 + 12, this.playerY)) {
         this.stepLeft();
      }

      if (this.canMove(4, this.playerX, this.playerY) && this.canMove(2, this.playerX + 16, this.playerY)) {
         this.stepRight();
      } else if (this.canMove(4, this.playerX, this.playerY) && this.canMove(2, this.playerX + 16 - 4, this.playerY)) {
         this.stepRight();
      } else if (this.canMove(4, this.playerX, this.playerY) && this.canMove(2, this.playerX + 16 - 8, this.playerY)) {
         this.stepRight();
      } else if (this.canMove(4, this.playerX, this.playerY) && this.canMove(2, this.playerX + 16 - 12, this.playerY)) {
         this.stepRight();
      }
   }

   /**
    * Same sidestep rules, turned sideways: a blocked move left tries stepping up, then down.
    */
   private void moveLeft() {
      if (this.facing != 3) {
         this.facing = 3;
         this.setWalkAnimation(3, this.altPose);
      }

      if (this.canMove(3, this.playerX, this.playerY)) {
         this.stepLeft();
         return;
      }

      if (this.canMove(1, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY - 16)) {
         this.stepUp();
      } else if (this.canMove(1, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY - 16 + 4)) {
         this.stepUp();
      } else if (this.canMove(1, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY - 16 + 8)) {
         this.stepUp();
      } else if (this.canMove(1, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY - 16 + 12)) {
         this.stepUp();
      }

      if (this.canMove(2, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY + 16)) {
         this.stepDown();
      } else if (this.canMove(2, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY + 16 - 4)) {
         this.stepDown();
      } else if (this.canMove(2, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY + 16 - 8)) {
         this.stepDown();
      } else if (this.canMove(2, this.playerX, this.playerY) && this.canMove(3, this.playerX, this.playerY + 16 - 12)) {
         this.stepDown();
      }
   }

   /**
    * Same sidestep rules as moveLeft, applied to moving right.
    */
   private void moveRight() {
      if (this.facing != 4) {
         this.facing = 4;
         this.setWalkAnimation(4, this.altPose);
      }

      if (this.canMove(4, this.playerX, this.playerY)) {
         this.stepRight();
         return;
      }

      if (this.canMove(1, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY - 16)) {
         this.stepUp();
      } else if (this.canMove(1, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY - 16 + 4)) {
         this.stepUp();
      } else if (this.canMove(1, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY - 16 + 8)) {
         this.stepUp();
      } else if (this.canMove(1, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY - 16 + 12)) {
         this.stepUp();
      }

      if (this.canMove(2, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY + 16)) {
         this.stepDown();
      } else if (this.canMove(2, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY + 16 - 4)) {
         this.stepDown();
      } else if (this.canMove(2, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY + 16 - 8)) {
         this.stepDown();
      } else if (this.canMove(2, this.playerX, this.playerY) && this.canMove(4, this.playerX, this.playerY + 16 - 12)) {
         this.stepDown();
      }
   }

   // ===== Collision helpers =====
   private void checkObjectCollisions() {
      // The player box is 16x16 and sits above the feet. The object box is 16x16, centred on
      // column 1 and starting 4 pixels below column 2.
      for(int i = 0; i < this.objectCount; ++i) {
         boolean isCollision;
         if (isCollision = rectsOverlap(this.playerX - 8, this.playerY - 16, 16, 16, this.mapObjects[i][1] - 8, this.mapObjects[i][2] + 4, 16, 16)) {
            int objectId = this.mapObjects[i][3];

            // An id listed in ignoredIds cancels the transition. ignoredHit is raised only when
            // the countdown reads 40: on first contact, and then once every 41 checks while the
            // overlap lasts. This is because the countdown runs from 40 down to 0 and wraps from
            // -1 back to 40.
            for(int j = 0; j < this.ignoredIds.length; ++j) {
               if (objectId == this.ignoredIds[j]) {
                  isCollision = false;
                  if (!noticeSuppressed && this.ignoreCountdown == 40) {
                     this.ignoredHit = true;
                  }

                  --this.ignoreCountdown;
                  if (this.ignoreCountdown < 0) {
                     this.ignoreCountdown = 40;
                  }
               }
            }

            // A hit queues a map change: state 4 is requested, using the destination stored with
            // the object. Ids above 50 switch back to the normal walking set before the new facing
            // is applied, so that facing's animation comes from that set.
            if (isCollision) {
               targetMapId = objectId;
               if (objectId > 50) {
                  normalWalk = true;
               }

               this.targetX = this.mapObjects[i][4];
               this.targetY = this.mapObjects[i][5];
               this.targetFacing = this.mapObjects[i][6];
               this.applyTargetFacing();
               transitionPending = true;
               nextState = 4;
            }
         }
      }

   }

   /**
    * Resets the current direction to its non-alternate animation. It then turns targetFacing from
    * a direction (1-4) into an animation index and makes that direction the new facing. A
    * targetFacing outside 1-4 leaves both fields unchanged.
    */
   private void applyTargetFacing() {
      if (this.facing == 1) {
         this.setWalkAnimation(1, false);
      } else if (this.facing == 2) {
         this.setWalkAnimation(2, false);
      } else if (this.facing == 3) {
         this.setWalkAnimation(3, false);
      } else if (this.facing == 4) {
         this.setWalkAnimation(4, false);
      }

      if (this.targetFacing == 1) {
         this.targetFacing = animationFor(1);
         this.facing = 1;
      } else if (this.targetFacing == 2) {
         this.targetFacing = animationFor(2);
         this.facing = 2;
      } else if (this.targetFacing == 3) {
         this.targetFacing = animationFor(3);
         this.facing = 3;
      } else if (this.targetFacing == 4) {
         this.targetFacing = animationFor(4);
         this.facing = 4;
      }

   }

   /**
    * Reports overlap when a corner of either box lies inside the other. Edges are inclusive, so
    * boxes that only touch also count. With both boxes 16x16, as passed here, any overlap puts a
    * corner inside the other box.
    */
   private static boolean rectsOverlap(int colX, int colY, int colWidth, int colHeight, int objX, int objY, int objWidth, int objHeight) {
      if (colX >= objX && colX <= objX + objWidth && colY >= objY && colY <= objY + objHeight) {
         return true;
      } else if (colX + colWidth >= objX && colX + colWidth <= objX + objWidth && colY >= objY && colY <= objY + objHeight) {
         return true;
      } else if (colX >= objX && colX <= objX + objWidth && colY + colHeight >= objY && colY + colHeight <= objY + objHeight) {
         return true;
      } else if (colX + colWidth >= objX && colX + colWidth <= objX + objWidth && colY + colHeight >= objY && colY + colHeight <= objY + objHeight) {
         return true;
      } else if (objX >= colX && objX <= colX + colWidth && objY >= colY && objY <= colY + colHeight) {
         return true;
      } else if (objX + objWidth >= colX && objX + objWidth <= colX + colWidth && objY >= colY && objY <= colY + colHeight) {
         return true;
      } else if (objX >= colX && objX <= colX + colWidth && objY + objHeight >= colY && objY + objHeight <= colY + colHeight) {
         return true;
      } else {
         return objX + objWidth >= colX && objX + objWidth <= colX + colWidth && objY + objHeight >= colY && objY + objHeight <= colY + colHeight;
      }
   }

   private void setFacing(int direction) {
      this.facing = direction;
   }

   /**
    * In the normal set, down is 0, left 1, right 2 and up 3, and pose adds 4. The alternate set
    * (12-15) ignores pose. An unknown direction leaves the animation unchanged.
    */
   private void setWalkAnimation(int direction, boolean pose) {
      if (normalWalk) {
         switch(direction) {
         case 1:
            if (pose) {
               this.player.setAnimation(7);
            } else {
               this.player.setAnimation(3);
            }
            break;
         case 2:
            if (pose) {
               this.player.setAnimation(4);
            } else {
               this.player.setAnimation(0);
            }
            break;
         case 3:
            if (pose) {
               this.player.setAnimation(5);
            } else {
               this.player.setAnimation(1);
            }
            break;
         case 4:
            if (pose) {
               this.player.setAnimation(6);
            } else {
               this.player.setAnimation(2);
            }
         }

      } else {
         switch(direction) {
         case 1:
            this.player.setAnimation(15);
            break;
         case 2:
            this.player.setAnimation(12);
            break;
         case 3:
            this.player.setAnimation(13);
            break;
         case 4:
            this.player.setAnimation(14);
         }

      }
   }

   /**
    * Same mapping as setWalkAnimation without the pose; any other direction gives 0.
    */
   private static int animationFor(int direction) {
      int animType = 0;
      if (normalWalk) {
         switch(direction) {
         case 1:
            animType = 3;
            break;
         case 2:
            animType = 0;
            break;
         case 3:
            animType = 1;
            break;
         case 4:
            animType = 2;
         }
      } else {
         switch(direction) {
         case 1:
            animType = 15;
            break;
         case 2:
            animType = 12;
            break;
         case 3:
            animType = 13;
            break;
         case 4:
            animType = 14;
         }
      }

      return animType;
   }

   // ===== Player movement =====
   // Moves the sprite near the map edges and scrolls the map (or the background image on
   // maps 33-35) while the player is in the middle area.
   private void stepLeft() {
      // There are three zones. Up to Config.midX only the sprite moves, and its left edge (x-8)
      // stays at 0 or more. Beyond scrollMaxX up to mapMaxX only the sprite moves. In between, the
      // view scrolls and playerX still changes, so playerX stays a map coordinate.
      if (this.playerX >= 0 && this.playerX <= Config.midX) {
         if (this.playerX - 8 - moveStep >= 0) {
            this.player.move(-moveStep, 0);
            this.playerX -= moveStep;
         }
      } else if (this.playerX <= this.mapMaxX && this.playerX > this.scrollMaxX) {
         this.player.move(-moveStep, 0);
         this.playerX -= moveStep;
      } else if (this.playerX > Config.midX && this.playerX <= this.scrollMaxX) {
         // Maps 33 to 35 scroll one background image instead of mapLayer, redrawn at the negated
         // offset.
         if (mapId != 33 && mapId != 34 && mapId != 35) {
            this.mapLayer.scroll(-moveStep, 0);
         } else {
            this.backgroundX -= moveStep;
            this.screenGraphics.drawImage(this.backgroundImage, -this.backgroundX, -this.backgroundY, 20);
         }

         this.playerX -= moveStep;
         this.player.move(-moveStep, 0);
         this.player.shiftView(-moveStep, 0);
      }

   }

   private void stepRight() {
      // The zone bounds differ from stepLeft here (< midX and >= scrollMaxX). A player standing
      // exactly on midX or scrollMaxX therefore scrolls when stepping into the middle zone and
      // moves the sprite when stepping out of it.
      if (this.playerX >= 0 && this.playerX < Config.midX) {
         this.player.move(moveStep, 0);
         this.playerX += moveStep;
      } else if (this.playerX <= this.mapMaxX && this.playerX >= this.scrollMaxX) {
         // Stops two steps short of mapMaxX. With mapMaxX 320 and moveStep 4, a move needs playerX
         // below 312.
         if (this.playerX + moveStep < this.mapMaxX - moveStep) {
            this.player.move(moveStep, 0);
            this.playerX += moveStep;
         }
      } else if (this.playerX >= Config.midX && this.playerX < this.scrollMaxX) {
         if (mapId != 33 && mapId != 34 && mapId != 35) {
            this.mapLayer.scroll(moveStep, 0);
         } else {
            this.backgroundX += moveStep;
            this.screenGraphics.drawImage(this.backgroundImage, -this.backgroundX, -this.backgroundY, 20);
         }

         this.playerX += moveStep;
         this.player.move(moveStep, 0);
         this.player.shiftView(moveStep, 0);
      }

   }

   private void stepUp() {
      // 160 plays the role of Config.midX vertically. The head (y-16) is kept at 0 or more.
      if (this.playerY >= 0 && this.playerY <= 160) {
         if (this.playerY - 16 - moveStep >= 0) {
            this.player.move(0, -moveStep);
            this.playerY -= moveStep;
         }
      } else if (this.playerY <= this.mapMaxY && this.playerY > this.scrollMaxY) {
         this.player.move(0, -moveStep);
         this.playerY -= moveStep;
      } else if (this.playerY > 160 && this.playerY <= this.scrollMaxY) {
         if (mapId != 33 && mapId != 34 && mapId != 35) {
            this.mapLayer.scroll(0, -moveStep);
         } else {
            this.backgroundY -= moveStep;
            this.screenGraphics.drawImage(this.backgroundImage, -this.backgroundX, -this.backgroundY, 20);
         }

         this.playerY -= moveStep;
         this.player.move(0, -moveStep);
         this.player.shiftView(0, -moveStep);
      }

   }

   private void stepDown() {
      if (this.playerY >= 0 && this.playerY < 160) {
         this.player.move(0, moveStep);
         this.playerY += moveStep;
      } else if (this.playerY <= this.mapMaxY && this.playerY >= this.scrollMaxY) {
         // The sprite keeps moving until playerY reaches mapMaxY.
         if (this.playerY < this.mapMaxY) {
            this.player.move(0, moveStep);
            this.playerY += moveStep;
         }
      } else if (this.playerY >= 160 && this.playerY < this.scrollMaxY) {
         if (mapId != 33 && mapId != 34 && mapId != 35) {
            this.mapLayer.scroll(0, moveStep);
         } else {
            this.backgroundY += moveStep;
            this.screenGraphics.drawImage(this.backgroundImage, -this.backgroundX, -this.backgroundY, 20);
         }

         this.playerY += moveStep;
         this.player.move(0, moveStep);
         this.player.shiftView(0, moveStep);
      }

   }

   // ===== Walkability checks =====
   // Returns false only when the tiles the player would enter are blocked; positions not
   // aligned to the tile grid are always treated as passable.
   private boolean canMove(int dir, int x, int y) {
      // The sprite is 16 pixels wide and centred on x, with its feet at y, so it covers x-8..x+8
      // and y-16..y. A cell in collisionMap with a value of 0 or less is passable. Tiles are
      // tested only when an edge sits exactly on a tile border, and every other position counts as
      // free.
      if (dir == 3) {
         this.remainder = x % 16;
         this.tileCol = x / 16;
         // For left and right, the side edge is on a border when x % 16 == 8. For example, x=40
         // tests column 1 going left and column 3 going right.
         if (this.remainder == 8) {
            --this.tileCol;
            // When y % 16 == 0 the sprite fills one row, and both indices name that row (y=64
            // gives row 3 twice). Otherwise it straddles tileRow and the row above it (y=68 gives
            // rows 4 and 3).
            this.remainder = y % 16;
            this.tileRow = y / 16;
            if (this.remainder == 0) {
               this.upperRow = this.tileRow - 1;
               --this.tileRow;
            } else if (this.remainder > 0) {
               this.upperRow = this.tileRow - 1;
            }

            this.clampTileIndices();
            if (this.collisionMap[this.tileRow][this.tileCol] <= 0 && this.collisionMap[this.upperRow][this.tileCol] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 4) {
         this.remainder = x % 16;
         this.tileCol = x / 16;
         if (this.remainder == 8) {
            ++this.tileCol;
            this.remainder = y % 16;
            this.tileRow = y / 16;
            if (this.remainder == 0) {
               this.upperRow = this.tileRow - 1;
               --this.tileRow;
            } else if (this.remainder > 0) {
               this.upperRow = this.tileRow - 1;
            }

            this.clampTileIndices();
            if (this.collisionMap[this.tileRow][this.tileCol] <= 0 && this.collisionMap[this.upperRow][this.tileCol] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 1) {
         // Up and down test the one or two columns under the sprite: x=36 covers columns 1 and 2,
         // x=40 only column 2, and x=44 columns 2 and 3.
         this.remainder = x % 16;
         this.tileCol = x / 16;
         if (this.remainder < 8) {
            this.sideCol = this.tileCol - 1;
         } else if (this.remainder == 8) {
            this.sideCol = this.tileCol;
         } else {
            this.sideCol = this.tileCol + 1;
         }

         this.remainder = (y - 16) % 16;
         this.tileRow = (y - 16) / 16;
         // The row above is tested only when the head is on a row border. For example, y=64 puts
         // the head at 48 and tests row 2.
         if (this.remainder == 0) {
            --this.tileRow;
            this.clampTileIndices();
            if (this.collisionMap[this.tileRow][this.tileCol] <= 0 && this.collisionMap[this.tileRow][this.sideCol] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else if (dir == 2) {
         this.remainder = x % 16;
         this.tileCol = x / 16;
         if (this.remainder < 8) {
            this.sideCol = this.tileCol - 1;
         } else if (this.remainder == 8) {
            this.sideCol = this.tileCol;
         } else {
            this.sideCol = this.tileCol + 1;
         }

         this.remainder = y % 16;
         this.tileRow = y / 16;
         // The row below is tested only when the feet are on a row border. For example, y=64 tests
         // row 4.
         if (this.remainder == 0) {
            this.clampTileIndices();
            if (this.collisionMap[this.tileRow][this.tileCol] <= 0 && this.collisionMap[this.tileRow][this.sideCol] <= 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Keeps the indices inside the map before canMove reads collisionMap. The bounds come from
    * mapTiles, so both arrays need the same dimensions. If either index of a pair is out of range,
    * both are set to the same edge index.
    */
   private void clampTileIndices() {
      if (this.tileCol < 0 || this.sideCol < 0) {
         this.tileCol = 0;
         this.sideCol = 0;
      }

      if (this.tileCol > this.mapTiles[0].length - 1 || this.sideCol > this.mapTiles[0].length - 1) {
         this.tileCol = this.mapTiles[0].length - 1;
         this.sideCol = this.mapTiles[0].length - 1;
      }

      if (this.tileRow < 0 || this.upperRow < 0) {
         this.tileRow = 0;
         this.upperRow = 0;
      }

      if (this.tileRow > this.mapTiles.length - 1 || this.upperRow > this.mapTiles.length - 1) {
         this.tileRow = this.mapTiles.length - 1;
         this.upperRow = this.mapTiles.length - 1;
      }

   }

}
