/*
 * Loads every item's name, text, numeric record and stat bonuses for three item types from a
 * bundled binary resource into static tables when the class is first used. Each instance is only a
 * handle: attributes[0] picks the type and attributes[1] the row, and most getters read the shared
 * tables at that pair. Equipment instances also carry their own copy of the bonus row, which
 * upgrade() changes in place while counting the upgrade level in attributes[4] up to the cap in
 * attributes[5]. Any index outside the loaded tables throws when a getter reads it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Item {

	// Item tables from /bin/item.bin, indexed [type][index] for types 0 (equipment), 1 (consumable)
	// and 2 (skill): name, description, note, the record (types 0 and 1: icon, price, required
	// level, slot or group; type 2: icon, group, required level, 0, 0, 0, price) and the 12 stat
	// bonuses. shopLists[forgeType] holds the item indices sold per type; shopRates[0] is the price
	// rate in percent.
	public static String[][] names = new String[3][];
	public static String[][] descriptions = new String[3][];
	public static String[][] notes = new String[3][];
	public static short[][][] records = new short[3][][];
	public static short[][][] bonusTables = new short[3][][];
	public static short[][] shopLists = new short[3][];
	public static short[] shopRates;

	// Layout: 3 x (u1 n, n x (UTF name, UTF description, UTF note, record, bonuses)), then
	// 3 x shop list, then the rates; record, bonuses, lists and rates are each u1 n, n x s2.
	static {
		// Any exception, including a missing resource or a short file, is only printed; tables not
		// reached by then stay null, and later lookups into them fail.
		try {
			DataInputStream in = new DataInputStream(Item.class.getResourceAsStream("/bin/item.bin"));
			for (int type = 0; type < 3; type++) {
				// The count is one unsigned byte, so each type holds at most 255 items.
				int count = in.readUnsignedByte();
				names[type] = new String[count];
				descriptions[type] = new String[count];
				notes[type] = new String[count];
				records[type] = new short[count][];
				bonusTables[type] = new short[count][];
				for (int i = 0; i < count; i++) {
					names[type][i] = in.readUTF();
					descriptions[type][i] = in.readUTF();
					notes[type][i] = in.readUTF();
					records[type][i] = readShorts(in);
					bonusTables[type][i] = readShorts(in);
				}
			}
			// The stream is read strictly in order, so the shop lists and rates can only be read
			// after all three item blocks.
			for (int type = 0; type < 3; type++)
				shopLists[type] = readShorts(in);
			shopRates = readShorts(in);
			in.close();
		} catch (Exception e) {
			System.out.println("item.bin: " + e);
		}
	}

	/**
	 * Reads a one-byte count, then that many big-endian signed 16-bit values; a count of 0 gives
	 * an empty array.
	 */
	private static short[] readShorts(DataInputStream in) throws IOException {
		short[] values = new short[in.readUnsignedByte()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readShort();
		return values;
	}

	/**
	 * Positions used here: 0 type, 1 row index, 3 packed id, 4 upgrade level, 5 maximum level.
	 */
	public short[] attributes;
	public short[] bonuses;

	public Item() {
		attributes = new short[6];
		bonuses = new short[12];
	}

	public final String getName() {
		switch (attributes[0]) {
			case 0 :
			case 1 :
			case 2 :
				return names[attributes[0]][attributes[1]];

			default :
				return "Không có tên";
		}
	}

	public final String getDescription() {
		switch (attributes[0]) {
			case 0 :
				// Slot 0 equipment builds its text from this instance's current bonuses, so
				// upgrades show up. With bonuses 4 = 30, 7 = 20, 9 = 0, 11 = 20, the numbers
				// printed are 30 and 40.
				if (getSlot() == 0)
					return new StringBuffer(" Công kích + ")
							.append(bonuses[4])
							.append("&Đặc hiệu công kích ")
							.append(bonuses[7] + bonuses[11] + bonuses[9])
							.append("&Đặc hiệu tỷ lệ ")
							.append(bonuses[6] + bonuses[10] + bonuses[8])
							.toString();
				else
					return descriptions[0][attributes[1]];

			case 1 :
			case 2 :
				return descriptions[attributes[0]][attributes[1]];

			default :
				return "Không có mô tả";
		}
	}

	public final String getNote() {
		switch (attributes[0]) {
			case 0 :
			case 1 :
			case 2 :
				return notes[attributes[0]][attributes[1]];

			default :
				return "Không có mô tả";
		}
	}

	public final short getPrice() {
		switch (attributes[0]) {
			case 0 :
			case 1 :
				// The price; other types return -1.
				return records[attributes[0]][attributes[1]][1];

			// Skill records keep the price at position 6, as in the table layout.
			case 2 :
				return records[2][attributes[1]][6];
		}
		return -1;
	}

	public final short getSlot() {
		switch (attributes[0]) {
			case 0 :
			case 1 :
				return records[attributes[0]][attributes[1]][3];

			case 2 :
				// For skills the group at record position 1 stands in for the slot.
				return records[2][attributes[1]][1];
		}
		return -1;
	}

	public final short getIcon() {
		switch (attributes[0]) {
			case 0 :
			case 1 :
			case 2 :
				return records[attributes[0]][attributes[1]][0];

			case 3 :
				return 0;
		}
		return -1;
	}

	/**
	 * Two items are equal when they are the same object or their names match, even if their types
	 * or upgrade state differ.
	 */
	public final boolean equals(Object obj) {
		if (!(obj instanceof Item))
			return false;
		if (this != obj)
			if (!getName().equals(((Item) obj).getName()))
				return false;
		return true;
	}

	public final String toString() {
		String s;
		switch (attributes[0]) {
			case 0 :
				s = "Trang bị";
				break;

			case 1 :
				s = "Vật phẩm";
				break;

			case 2 :
				s = "Kỹ năng";
				break;

			default :
				s = "Không biết loại hình";
				break;
		}
		StringBuffer buffer = new StringBuffer("Type=").append(s).append(", dataID=");
		return buffer.append(attributes[1]).append(", name=").append(getName()).append(", desc=").append(getDescription()).toString();
	}

	public final short getStatValue(int i) {
		switch (attributes[0]) {
			case 0 :
			case 1 :
			case 2 :
				// Position 2 is the required level in both record layouts.
				return records[attributes[0]][attributes[1]][2];
		}
		return -1;
	}

	/**
	 * Equipment returns this instance's own mutable array, so writes to it change the item;
	 * consumables return the shared table row; every other type gets null.
	 */
	public final short[] getBonusTable() {
		switch (attributes[0]) {
			case 0 :
				return bonuses;

			case 1 :
				return bonusTables[1][attributes[1]];
		}
		return null;
	}

	public static final Item create(short type, short index) {
		Item item = new Item();
		item.attributes[0] = type;
		item.attributes[1] = index;
		// Packs the type above the low 12 bits: type 1, index 5 gives 4096 + 5 = 4101. Indices
		// above 4095 run into the type bits.
		item.attributes[3] = (short) (type << 12 | index);
		if (item.attributes[0] == 0) {
			System.arraycopy(bonusTables[0][index], 0, item.bonuses, 0, item.bonuses.length);
			item.attributes[4] = 1;
			item.attributes[5] = 10;
		}
		// The string is discarded, but building it reads the name and description, so an index
		// outside the tables throws here, at creation.
		item.toString();
		return item;
	}

	public static final boolean sameName(Item first, Item second) {
		return first.getName().equals(second.getName());
	}

	/**
	 * Returns null once the level reaches the cap; otherwise raises the level and grows bonuses
	 * chosen by the row index. Row 1 at level 1 goes to level 2 and returns +16 at 4, +20 at 7,
	 * +50 at 6, zeros elsewhere. Rows other than 0 to 2 only gain a level and return all zeros.
	 */
	public final short[] upgrade() {
		if (attributes[4] >= attributes[5])
			return null;
		attributes[4]++;
		short[] origin = new short[12];
		// Snapshot taken before any change, so the loop below can turn it into the difference.
		System.arraycopy(bonuses, 0, origin, 0, bonuses.length);
		if (attributes[1] == 0) {
			bonuses[4] += 12;
			if (attributes[4] > 10) {
				bonuses[11] += 20;
				bonuses[10] += 50;
			}
		} else
			if (attributes[1] == 1) {
				bonuses[4] += 16;
				bonuses[7] += 20;
				bonuses[6] += 50;
			} else
				if (attributes[1] == 2) {
					bonuses[4] += 15;
					bonuses[8] += 50;
				}
		// Return the per-stat increase caused by this upgrade.
		for (int i = 0; i < origin.length; i++)
			origin[i] = (short) (bonuses[i] - origin[i]);

		return origin;
	}

	/**
	 * Maps row 0 to 0, 1 to 2, 2 to 1, and any other row to 0.
	 */
	public final int getCategoryIndex() {
		int index = 0;
		if (attributes[1] == 0)
			index = 0;
		else
			if (attributes[1] == 1)
				index = 2;
			else
				if (attributes[1] == 2)
					index = 1;
		return index;
	}

	/**
	 * Example values: level 3 gives 1000, level 4 gives 900, level 10 gives 300, level 11 gives
	 * 90, level 20 gives 0, and higher levels go negative.
	 */
	public static final int getUpgradeRate(int level) {
		// Two linear pieces: 100 less per level from 4 to 10, then 10 less per level from 11.
		// Level 12 gives 100 − 20 = 80; every level up to 3, including negatives, gives 1000.
		return level > 3
			? level > 10 ? 100 - (level - 10) * 10 : 1000 - (level - 3) * 100
			: 1000;
	}
}
