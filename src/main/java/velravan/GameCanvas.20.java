package velravan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also runs as a Runnable. This part holds the inventory helpers and the save-slot
 * format kept in RMS record stores.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static boolean soundOn = false;
   private static boolean autoScroll = true;
   private static byte lastKey;
   private boolean dragging = false;
   private boolean running = true;
   private static int levelCap = 34;
   private static int cacheVersion = 1;
   private byte stateCode = 34;
   private static int loadedLevelCap = levelCap;
   private boolean cameraFollow = true;
   private static byte menuPageCount = 1;
   private static boolean extraOption = true;
   private static boolean fullScreen = true;
   static boolean active = false;
   private byte loadSpriteFlag = 0;
   private byte[] ignoredIds = new byte[1];
   private String currentTitle = "";
   public static int difficulty = 4;
   private int cursorX;
   private int cursorY;
   private int chapter;
   private String fpsText;
   private Character hero;
   public static Character ally;
   public static Character allyRole;
   private Character activeShop;
   private int anchorX;
   private int anchorY;
   public static int frameCount;
   private int actionMode;
   public static Sprite[] sprites;
   private static int buyCount = 0;
   private int bufferIndex = 0;
   private Vector itemList = new Vector();
   private Vector equipList;
   private byte[] chestOpened;
   private Vector weaponList;
   public static Vector eventQueue = new Vector();
   private Vector accessoryList;

   // Adds the item to the accessory list, merging its count into an entry with the same name.
   private void addAccessory(Item item) {
      // Null items and items with a count of zero or less are ignored. When an entry with the same
      // name exists, only its count grows and the passed item is not stored.
      if(item != null && item.getCount() > 0) {
         if(this.accessoryList == null) {
            this.accessoryList = new Vector();
         }

         for(int i = 0; i < this.accessoryList.size(); ++i) {
            Item existing = (Item)this.accessoryList.elementAt(i);
            if(existing.getName().equals(item.getName())) {
               // Counts add up, so an existing 3 plus an incoming 2 leaves one entry with 5.
               existing.setCount(existing.getCount() + item.getCount());
               return;
            }
         }

         this.accessoryList.addElement(item);
      }
   }

   /**
    * Rebuilds equipList in place from the carried items in eventQueue, keeping those of the given
    * type. activeShop must be set before this is called.
    */
   private void filterItemsByType(int type) {
      if(this.equipList == null) {
         this.equipList = new Vector();
      } else {
         this.equipList.removeAllElements();
      }

      for(int i = 0; i < eventQueue.size(); ++i) {
         Item item = (Item)eventQueue.elementAt(i);
         // An owner of 0 matches every member. Otherwise the owner holds partyIndex + 1, so owner
         // 2 matches only the member with partyIndex 1.
         if(item.getType() == type && (item.getOwner() == 0 || item.getOwner() == this.activeShop.partyIndex + 1)) {
            this.equipList.addElement(item);
         }
      }

   }

   /**
    * Checks the store list instead of opening the store, so a missing slot is not created.
    */
   private static boolean recordStoreExists(String storeName) {
      String[] names;
      if((names = RecordStore.listRecordStores()) != null) {
         for(int i = 0; i < names.length; ++i) {
            if(names[i].equals(storeName)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   // Record 1 of a save slot holds two strings shown in the slot list.
   private static String[] readSaveHeader(String storeName) {
      // If reading fails, both entries stay null.
      String[] header = new String[2];

      try {
         RecordStore store;
         // Opening with create set to true makes an empty store for a missing slot. getRecord(1)
         // then throws, and the header comes back as nulls.
         byte[] record = (store = RecordStore.openRecordStore(storeName, true)).getRecord(1);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream in;
         String first = (in = new DataInputStream(byteStream)).readUTF();
         String second = in.readUTF();
         header[0] = first;
         header[1] = second;
         in.close();
         byteStream.close();
         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return header;
   }

   // Record 2 of a save slot holds the game state written by buildSaveData.
   private byte[] loadGame(String storeName) {
      // Returns the raw record bytes even when parsing stopped partway. Returns null only if the
      // record itself could not be read.
      byte[] data = null;

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         data = store.getRecord(2);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);

         // Fields are read in exactly the order buildSaveData writes them, with the same widths.
         // Any change must be made on both sides.
         try {
            // The first byte is written from levelCap but read into loadedLevelCap, so levelCap
            // keeps its built-in value after a load.
            loadedLevelCap = in.readByte();
            cacheVersion = in.readByte();
            this.stateCode = in.readByte();
            autoScroll = in.readBoolean();
            this.cameraFollow = in.readBoolean();
            this.loadSpriteFlag = in.readByte();
            byte idCount = in.readByte();
            byte[] ids = new byte[idCount];

            for(int i = 0; i < idCount; ++i) {
               ids[i] = in.readByte();
            }

            this.ignoredIds = ids;
            this.currentTitle = in.readUTF();
            // The position is written from anchorX/anchorY and read back into cursorX/cursorY.
            this.cursorX = in.readShort();
            this.cursorY = in.readShort();
            this.actionMode = in.readByte();
            this.chapter = in.readByte();
            buyCount = in.readInt();
            this.bufferIndex = in.readInt();
            Settings.musicEnabled = in.readBoolean();
            Settings.soundEnabled = in.readBoolean();
            Settings.vibrationEnabled = in.readBoolean();
            menuPageCount = in.readByte();
            extraOption = in.readBoolean();
            fullScreen = in.readBoolean();
            // Chest flags carry no length prefix. The array must have the same length when saving
            // and loading, or every later field shifts.
            int chestCount = this.chestOpened.length;

            for(int i = 0; i < chestCount; ++i) {
               this.chestOpened[i] = in.readByte();
            }

            this.refreshState();
            byte weaponCount = in.readByte();

            for(int i = 0; i < weaponCount; ++i) {
               // Ids index itemList. Weapon and accessory ids use one byte, while carried and
               // equipped item ids use a short.
               Item item = Item.copyOf((Item)this.itemList.elementAt(in.readByte()));
               item.setCount(in.readByte());
               this.addItem(item);
            }

            byte carriedCount = in.readByte();

            for(int i = 0; i < carriedCount; ++i) {
               Item item = Item.copyOf((Item)this.itemList.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addChild(Item.copyOf((Item)this.itemList.elementAt(in.readByte())));
               }

               this.addItem(item);
            }

            byte accessoryCount = in.readByte();

            for(int i = 0; i < accessoryCount; ++i) {
               Item item = Item.copyOf((Item)this.itemList.elementAt(in.readByte()));
               item.setCount(in.readByte());
               this.addItem(item);
            }

            String[] roles = TextRenderer.split(TextRenderer.loadText("/role.txt").trim(), 124);
            this.hero.reset();
            this.hero.roleIndex = in.readByte();
            this.loadHero(this.hero, this.hero.roleIndex, roles, 0);
            this.hero.hp = in.readShort();
            this.hero.mp = in.readShort();
            this.hero.experience = in.readInt();
            this.hero.setLevel(in.readByte());
            // Party slots are fixed as hero 0, ally 1, allyRole 2. filterItemsByType compares
            // owners against these indices.
            Unit member = this.hero;
            member.partyIndex = 0;
            byte equipCount = in.readByte();

            for(int i = 0; i < equipCount; ++i) {
               Item item = Item.copyOf((Item)this.itemList.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addChild(Item.copyOf((Item)this.itemList.elementAt(in.readByte())));
               }

               this.hero.equip(item);
            }

            ally.reset();
            ally.roleIndex = in.readByte();
            this.loadHero(ally, ally.roleIndex, roles, 7);
            ally.hp = in.readShort();
            ally.mp = in.readShort();
            ally.experience = in.readInt();
            ally.setLevel(in.readByte());
            member = ally;
            member.partyIndex = 1;
            equipCount = in.readByte();

            for(int i = 0; i < equipCount; ++i) {
               Item item = Item.copyOf((Item)this.itemList.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addChild(Item.copyOf((Item)this.itemList.elementAt(in.readByte())));
               }

               ally.equip(item);
            }

            allyRole.reset();
            allyRole.roleIndex = in.readByte();
            this.loadHero(allyRole, allyRole.roleIndex, roles, 14);
            allyRole.hp = in.readShort();
            allyRole.mp = in.readShort();
            allyRole.experience = in.readInt();
            allyRole.setLevel(in.readByte());
            member = allyRole;
            member.partyIndex = 2;
            equipCount = in.readByte();

            for(int i = 0; i < equipCount; ++i) {
               Item item = Item.copyOf((Item)this.itemList.elementAt(in.readShort()));
               byte childCount = in.readByte();

               for(int c = 0; c < childCount; ++c) {
                  item.addChild(Item.copyOf((Item)this.itemList.elementAt(in.readByte())));
               }

               allyRole.equip(item);
            }

            in.close();
            byteStream.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return data;
   }

   /**
    * Builds record 1: two UTF strings in the order readSaveHeader reads them. Returns null on
    * failure.
    */
   private byte[] buildSaveHeader() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(byteStream)).writeUTF(this.fpsText);
         out.writeUTF(TextRenderer.timeText());
         data = byteStream.toByteArray();
         out.close();
         byteStream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return data;
   }

   /**
    * Builds record 2 in the order loadGame reads it. Returns null if any step throws, for example
    * when weaponList, accessoryList, chestOpened or ignoredIds is null.
    */
   private byte[] buildSaveData() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(byteStream)).writeByte(levelCap);
         out.writeByte(cacheVersion);
         out.writeByte(this.stateCode);
         out.writeBoolean(autoScroll);
         out.writeBoolean(this.cameraFollow);
         out.writeByte(this.loadSpriteFlag);
         int idCount = this.ignoredIds.length;
         // A count above 127 reads back negative. For ignoredIds the array allocation then throws,
         // and for the lists the loop reads nothing, which misaligns the rest.
         out.writeByte(idCount);

         for(int i = 0; i < idCount; ++i) {
            out.writeByte(this.ignoredIds[i]);
         }

         // writeUTF prefixes a two-byte length, so the encoded title must fit in 65535 bytes.
         out.writeUTF(this.currentTitle);
         out.writeShort(this.anchorX);
         out.writeShort(this.anchorY);
         // This runs between the position and action-mode writes, so actionMode is written after
         // applyNextDirection has run.
         this.applyNextDirection();
         out.writeByte(this.actionMode);
         out.writeByte(this.chapter);
         out.writeInt(buyCount);
         out.writeInt(this.bufferIndex);
         out.writeBoolean(Settings.musicEnabled);
         out.writeBoolean(Settings.soundEnabled);
         out.writeBoolean(Settings.vibrationEnabled);
         out.writeByte(menuPageCount);
         out.writeBoolean(extraOption);
         out.writeBoolean(fullScreen);
         int chestCount = this.chestOpened.length;

         for(int i = 0; i < chestCount; ++i) {
            out.writeByte(this.chestOpened[i]);
         }

         int count = this.weaponList.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.weaponList.elementAt(i);
            out.writeByte(item.getId());
            out.writeByte(item.getCount());
         }

         count = eventQueue.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)eventQueue.elementAt(i);
            // Carried items use a two-byte id, while their children use one byte.
            out.writeShort(item.getId());
            int childCount = item.getChildCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getChildren().elementAt(c)).getId());
            }
         }

         count = this.accessoryList.size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.accessoryList.elementAt(i);
            out.writeByte(item.getId());
            out.writeByte(item.getCount());
         }

         out.writeByte(this.hero.roleIndex);
         // hp and mp are stored as shorts, so values above 32767 come back negative.
         out.writeShort(this.hero.hp);
         out.writeShort(this.hero.mp);
         out.writeInt(this.hero.experience);
         out.writeByte(this.hero.getLevel());
         count = this.hero.getEquipment().size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)this.hero.getEquipment().elementAt(i);
            out.writeShort(item.getId());
            int childCount = item.getChildCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getChildren().elementAt(c)).getId());
            }
         }

         out.writeByte(ally.roleIndex);
         out.writeShort(ally.hp);
         out.writeShort(ally.mp);
         out.writeInt(ally.experience);
         out.writeByte(ally.getLevel());
         count = ally.getEquipment().size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)ally.getEquipment().elementAt(i);
            out.writeShort(item.getId());
            int childCount = item.getChildCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getChildren().elementAt(c)).getId());
            }
         }

         out.writeByte(allyRole.roleIndex);
         out.writeShort(allyRole.hp);
         out.writeShort(allyRole.mp);
         out.writeInt(allyRole.experience);
         out.writeByte(allyRole.getLevel());
         count = allyRole.getEquipment().size();
         out.writeByte(count);

         for(int i = 0; i < count; ++i) {
            Item item = (Item)allyRole.getEquipment().elementAt(i);
            out.writeShort(item.getId());
            int childCount = item.getChildCount();
            out.writeByte(childCount);

            for(int c = 0; c < childCount; ++c) {
               out.writeByte(((Item)item.getChildren().elementAt(c)).getId());
            }
         }

         data = byteStream.toByteArray();
         out.close();
         byteStream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return data;
   }
}
