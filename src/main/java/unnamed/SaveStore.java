package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The game save, one RMS record (the caller names the store and record, "lianyu_GAME" and 1).
 * Record layout, all big-endian DataOutputStream values:
 *   int level
 *   int hero posX, int hero posY (8.8 fixed point)
 *   short n, n x short          hero stats
 *   int n, n x (UTF key, item)  hero inventory (keys as Player.addItem writes them)
 *   int n, n x (UTF key, item)  hero consumables
 *   int n, n x (bool, [item])   hero equipped skills (false = empty slot)
 *   int n, n x int              ItemTable.flags
 *   int n, n x int              ItemTable.counters
 *   int n, n x (UTF key, short m, m x short)   GameCanvas.savedStates
 * where item = short n, n x short attributes, short m, m x short bonuses.
 * load sets GameCanvas.level, ItemTable.flags/counters and GameCanvas.savedStates, and puts the
 * hero part in data, a Player that GameCanvas copies into the hero once the world is rebuilt.
 */
final class SaveStore {

   // Store used by hasSave, which takes no name.
   private static final String DEFAULT_STORE = "lianyu_GAME";
   /**
    * Holds the hero read by the last successful load, for GameCanvas to copy from. It stays null
    * until a load succeeds.
    */
   static Player data;

   static boolean hasSave() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(DEFAULT_STORE, false);
         // Any record makes this true; its content is not read.
         return store.getNumRecords() > 0;
      } catch (Exception e) {
         return false;
      } finally {
         close(store);
      }
   }

   static void save(String name, int recordId) {
      Player hero = GameCanvas.heroActor;
      // With no hero nothing is written, and any existing save stays as it was.
      if(hero == null) {
         return;
      }

      RecordStore store = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The write order must match load field for field. Changing one side means changing the
         // other.
         out.writeInt(GameCanvas.level);
         out.writeInt(hero.posX);
         out.writeInt(hero.posY);
         writeShorts(out, hero.stats);
         writeItems(out, hero.inventory);
         writeItems(out, hero.consumables);
         // A null equipped array is saved as zero slots.
         Item[] equipped = hero.equipped == null ? new Item[0] : hero.equipped;
         out.writeInt(equipped.length);
         for(int index = 0; index < equipped.length; index++) {
            out.writeBoolean(equipped[index] != null);
            if(equipped[index] != null) {
               writeItem(out, equipped[index]);
            }
         }

         out.writeInt(ItemTable.flags.length);
         for(int index = 0; index < ItemTable.flags.length; index++) {
            out.writeInt(ItemTable.flags[index]);
         }

         out.writeInt(ItemTable.counters.length);
         for(int index = 0; index < ItemTable.counters.length; index++) {
            out.writeInt(ItemTable.counters[index]);
         }

         Hashtable states = GameCanvas.savedStates;
         // Hashtable order is unspecified, and load does not depend on it.
         out.writeInt(states.size());
         for(Enumeration keys = states.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            out.writeUTF(key);
            writeShorts(out, (short[])states.get(key));
         }

         out.flush();
         byte[] record = bytes.toByteArray();
         store = RecordStore.openRecordStore(name, true);
         // An id below getNextRecordID already exists unless it was deleted, so its record is
         // replaced in place.
         if(store.getNextRecordID() > recordId) {
            store.setRecord(recordId, record, 0, record.length);
         } else {
            // add records until the wanted id exists; the first add of a new store gets id 1
            while(store.addRecord(record, 0, record.length) < recordId) {
            }
         }
      } catch (Exception e) {
         // A failure is only printed, and the game goes on without a save.
         e.printStackTrace();
      } finally {
         close(store);
      }
   }

   /**
    * Reads the save. Nothing is changed unless the whole record reads; false means no save (or
    * an unreadable one).
    */
   static boolean load(String name, int recordId) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         // A missing store or record throws here, so load returns false.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
         // Everything is read into locals first. A short or corrupt record throws before any game
         // state changes.
         int savedLevel = in.readInt();
         Player hero = new Player();
         hero.posX = in.readInt();
         hero.posY = in.readInt();
         short[] stats = readShorts(in);
         // Extra saved stats are dropped, and stats missing from the record keep the Player
         // defaults.
         System.arraycopy(stats, 0, hero.stats, 0, Math.min(stats.length, hero.stats.length));
         readItems(in, hero.inventory);
         readItems(in, hero.consumables);
         int count = in.readInt();
         // The array is never shorter than the Player's own slot count, even when the record holds
         // fewer slots.
         hero.equipped = new Item[Math.max(count, hero.equipped.length)];
         for(int index = 0; index < count; index++) {
            if(in.readBoolean()) {
               hero.equipped[index] = readItem(in);
            }
         }

         int[] flags = new int[in.readInt()];
         for(int index = 0; index < flags.length; index++) {
            flags[index] = in.readInt();
         }

         int[] counters = new int[in.readInt()];
         for(int index = 0; index < counters.length; index++) {
            counters[index] = in.readInt();
         }

         Hashtable states = new Hashtable();
         for(count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            states.put(key, readShorts(in));
         }

         // all read: apply
         GameCanvas.level = savedLevel;
         // Only the overlap is copied. Table lengths stay as they are, and entries past the record
         // keep their current values.
         for(int index = 0; index < ItemTable.flags.length && index < flags.length; index++) {
            ItemTable.flags[index] = flags[index];
         }

         for(int index = 0; index < ItemTable.counters.length && index < counters.length; index++) {
            ItemTable.counters[index] = counters[index];
         }

         // The map is filled in place, not replaced, so anyone holding the GameCanvas.savedStates
         // reference sees the loaded states.
         GameCanvas.savedStates.clear();
         for(Enumeration keys = states.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            GameCanvas.savedStates.put(key, states.get(key));
         }

         data = hero;
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         close(store);
      }
   }

   private static void close(RecordStore store) {
      if(store != null) {
         try {
            // Each successful open is matched by this close. Errors on closing are ignored.
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
      // The count is written as a short, so an array must hold at most 32767 values to read back.
      out.writeShort(values.length);
      for(int index = 0; index < values.length; index++) {
         out.writeShort(values[index]);
      }
   }

   private static short[] readShorts(DataInputStream in) throws IOException {
      short[] values = new short[in.readShort()];
      for(int index = 0; index < values.length; index++) {
         values[index] = in.readShort();
      }
      return values;
   }

   private static void writeItem(DataOutputStream out, Item item) throws IOException {
      writeShorts(out, item.attributes);
      writeShorts(out, item.bonuses);
   }

   private static Item readItem(DataInputStream in) throws IOException {
      Item item = new Item();
      item.attributes = readShorts(in);
      item.bonuses = readShorts(in);
      return item;
   }

   private static void writeItems(DataOutputStream out, Hashtable items) throws IOException {
      out.writeInt(items.size());
      for(Enumeration keys = items.keys(); keys.hasMoreElements();) {
         // Keys must be Strings, or the cast throws and the save is skipped.
         String key = (String)keys.nextElement();
         out.writeUTF(key);
         writeItem(out, (Item)items.get(key));
      }
   }

   private static void readItems(DataInputStream in, Hashtable items) throws IOException {
      // Entries are added to the given table without clearing it. A key already present is
      // replaced.
      for(int count = in.readInt(); count > 0; count--) {
         String key = in.readUTF();
         items.put(key, readItem(in));
      }
   }
}
