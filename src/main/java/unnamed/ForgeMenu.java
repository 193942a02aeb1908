/*
 * Runs a stack of in-game menu screens: a hub, a stats page, equipment slots, an inventory list
 * for using and selling, weapon upgrading, skill learning, a quest log and a shop. Each frame,
 * update() reads input for the screen in currentScreen, and paint() draws the screen at
 * screenStack[stackTop]; pushScreen keeps the two equal and reloads a screen's data each time it
 * is shown. update and paint share all state through static fields, so flags set by input, such as
 * open dialogs and cursors, are what the next paint shows. Item lists are rebuilt from the hero's
 * inventory and consumables into String rows that share one column layout, and the list, slot and
 * shop screens index those columns by number.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so the menu keeps one set of state across visits. Values
 * survive between opens unless pushScreen resets them for the screen being shown.
 */
public final class ForgeMenu
{
  /**
   * The screen id that update() dispatches on. pushScreen always sets it to screenStack[stackTop],
   * which is the id paint() reads.
   */
  private static int currentScreen;
  /**
   * Screen history with room for 15 ids. Revisiting an id truncates back to it, so the depth never
   * exceeds the number of distinct ids pushed.
   */
  private static int[] screenStack = new int[15];
  /**
   * Index of the top entry, or -1 while nothing has been pushed.
   */
  private static int stackTop = -1;
  public static Player hero;
  /**
   * One sprite created lazily by showIconAt and reused for every icon drawn by every screen.
   */
  public static PositionedSprite iconSprite;
  /**
   * One row per listed inventory item, in the shared column layout. Tab 1 of the list screen shows
   * it.
   */
  private static String[][] allItemRows;
  /**
   * Equipment rows bucketed by getSlot(). The slot screen reads bucket i for slot i.
   */
  private static String[][][] categoryRows = new String[5][][];
  /**
   * Consumable rows bucketed by getSlot(). The list tabs read groups 0, 4 and 1.
   */
  private static String[][][] consumableRows = new String[5][][];
  /**
   * Hub selection from 0 to 6, wrapping at both ends. Confirming opens screen cursor+1, so one of
   * screens 1 to 7.
   */
  private static int cursor = 0;

  /**
   * Per running quest, [0] holds the name with a status suffix and [1] holds the detail text.
   */
  private static String[][] quests;

  /**
   * Quest log scroll and selection. The absolute quest index is selectedRow + scrollOffset, with
   * selectedRow inside a four-row window.
   */
  private static int scrollOffset;
  private static int selectedRow;
  /**
   * Item ids equipped in the three slots, read from hero stats 20, 21 and 24 by loadSlots. A
   * negative id means the slot is empty.
   */
  private static int[] slotItemIds = new int[3];

  /**
   * Slot labels, looked up by slot index. drawItemDetail reads only the first three because the
   * slot view is bounded by slotItemIds.length.
   */
  private static final String[] tabNames = { "V\u0169 kh\u00ed", "H\u1ed9 gi\u00e1p", "Trang s\u1ee9c", "Nh\u1eabn ", "Trang s\u1ee9c" };

  /**
   * Per slot, seven strings: icon, name, description, note, slot group, attributes[3] and price.
   * An empty slot fills only entries 1 to 3.
   */
  private static String[][] slotInfo = new String[3][];

  /**
   * True while a replacement item is being picked for one slot. False in the three-slot view.
   */
  private static boolean browsingItems = false;
  /**
   * Set when browsing starts, from whether the chosen slot held an item.
   */
  private static boolean slotEquipped = true;
  private static int selectedCategory = 0;
  /**
   * The item currently in the slot being browsed, or -1 if none. It is the old side of
   * computeStatDelta.
   */
  private static int selectedItemId = -1;
  /**
   * The candidate under the browse cursor, or -1 on row 0, the back row.
   */
  private static int previewItemId = -1;
  /**
   * Stat change shown on the slot screen. drawItemDetail reads entries 1, 3, 4 and 5, and every
   * reset allocates 41 zeros.
   */
  private static short[] statDelta = new short[41];
  /**
   * Rows in the slot list: 3 in the slot view, and category length plus 1 while browsing, because
   * row 0 is the back row.
   */
  private static int slotCount = slotItemIds.length;
  /**
   * Cursor in the slot list. It is scrolled by slotScroll within a three-row window.
   */
  private static int slotCursor = 0;

  private static int slotScroll = 0;

  /**
   * Set when equipItem refuses the candidate. It shows lowLevelText and swallows input until any
   * key is pressed.
   */
  private static boolean showWarning;

  private static String lowLevelText = "C\u1ea5p b\u1eadc kh\u00f4ng \u0111\u1ee7, kh\u00f4ng trang b\u1ecb \u0111\u01b0\u1ee3c";
  private static String previewText = " ";
  /**
   * Weapons returned by listWeapons, or null, which disables the upgrade screen's content and
   * input.
   */
  private static Item[] ownedItems;
  /**
   * Index into ownedItems. Left and right wrap it around the array.
   */
  private static int ownedIndex;
  /**
   * itemTitle, upgradeInfo and upgradeStats are rebuilt by updateUpgradeInfo whenever the weapon
   * or its level changes.
   */
  private static String itemTitle;
  private static String upgradeInfo;
  private static String upgradeStats;
  /**
   * Both flags are computed by updateUpgradeInfo and checked before an upgrade roll. Either one
   * opens its dialog instead of rolling.
   */
  private static boolean maxLevel;
  private static boolean lacksStones;
  /**
   * Dialog flags for the upgrade screen. update handles the first one set, in the order success,
   * no stones, max level, failure, and returns.
   */
  private static boolean showSuccess;
  private static String successText = "Ch\u00fac m\u1eebng, ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng!";
  private static boolean showMaxText;
  private static String maxText = "V\u0169 kh\u00ed \u0111\u00e3 \u0111\u1ea1t \u0111\u1eb3ng c\u1ea5p cao nh\u1ea5t!";
  private static boolean showNoStoneText;
  private static String noStoneText = "B\u1ea3o th\u1ea1ch ch\u01b0a \u0111\u1ee7!";
  private static boolean showFailConfirm;
  private static String failText = "Ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i, ng\u00e0i \u0111\u00edch v\u0169 kh\u00ed s\u1ebd h\u00e0ng tr\u1edf v\u1ec1 c\u1ea5p 1. B\u1ea1n c\u1ea7n nh\u1eafn 1 tin nh\u1eafn \u0111\u1ec3 gi\u1eef c\u1ea5p hi\u1ec7n t\u1ea1i";
  /**
   * List screen state: currentRows is the table of the active tab and rowCount is its length. The
   * cursor and scroll move in a four-row window.
   */
  private static int rowCount = 0;
  private static String[][] currentRows;
  private static int rowCursor = 0;
  private static int rowScroll = 0;
  /**
   * List tab from 0 to 3, wrapping with left and right. selectTab maps it to a row table.
   */
  private static int tabIndex = 0;
  /**
   * Two-choice popup for tab 0 rows. actionIndex 0 uses the item and 1 opens the sell quantity
   * dialog.
   */
  private static boolean showActionMenu = false;
  private static int actionIndex = 0;
  /**
   * Sell quantity dialog. quantity stays between 1 and the row's count, wrapping at either end.
   */
  private static boolean showQuantity = false;
  private static int quantity = 1;
  private static boolean showCannotSell;
  private static String cannotSellText = "Kh\u00f4ng b\u00e1n \u0111\u01b0\u1ee3c";
  /**
   * Skill list cursor and scroll in a three-row window. skills and skillLabels are parallel by
   * index.
   */
  private static int skillCursor = 0;
  private static int skillScroll = 0; private static Item[] skills; private static String[] skillLabels;
  /**
   * Skill dialogs: confirmLearn asks before paying 1000, showNoMoney is shown when stats[14] is
   * below 1000, and showLearned follows a purchase.
   */
  private static boolean confirmLearn;
  private static String learnCostText = "T\u1ed1n 1000 kim ti\u1ec1n \u0111\u1ec3 h\u1ecdc k\u1ef9 n\u0103ng";
  private static boolean showNoMoney;
  private static String notEnoughMoneyText = "Ch\u01b0a \u0111\u1ee7 kim ti\u1ec1n!"; private static boolean showLearned; private static String learnedText = "K\u1ef9 n\u0103ng \u0111\u00e3 h\u1ecdc";
  /**
   * Rows visible at once in the shop list. It also sizes the shop scroll window and gauge.
   */
  private static int visibleRows = 5;

  /**
   * Which shop list is shown. Left or right toggles it between 0 and 1, and buildShopRows reads
   * the matching Item.shopLists entry.
   */
  private static byte forgeType = 0;
  private static int shopCursor = 0;
  private static int shopScroll = 0;
  private static int shopCount = 0;
  private static String[][] shopRows;
  /**
   * Price multiplier in percent, applied to the row price when buying.
   */
  private static int priceRate = 100;
  /**
   * purchasing opens the buy quantity dialog. buyCount is its count, and totalPrice is the cost
   * recomputed each frame while it is open.
   */
  private static boolean purchasing = false;
  private static int buyCount = 0;
  private static int totalPrice = 0;
  /**
   * Items created for the shown shop list, parallel by index to shopRows, so shopCursor picks both
   * the row and the item to add.
   */
  private static Item[] forgeItems;
  /**
   * Index 0 is shown after a purchase, and index 1 when gold is short.
   */
  private static String[] purchaseMessages = { "Mua th\u00e0nh c\u00f4ng", "Ch\u01b0a \u0111\u1ee7 kim ti\u1ec1n" };

  private static boolean showBoughtMsg = false;
  private static boolean showNoGoldMsg = false;

  // Draws the scrollbar thumb inside the given widget's bounds.
  private static void drawGauge(Graphics g, int widgetId, int itemId, int itemCount, int visibleCount, int position, int barColor) {
    // bounds holds x, y, width and height of the track widget.
    short[] bounds = WidgetRenderer.getBounds(widgetId, itemId);
    short x = bounds[0]; short y = bounds[1]; short w = bounds[2]; short h = bounds[3];
    int barY; int barHeight;
    // When everything fits, the thumb fills the whole track.
    if (itemCount <= visibleCount) {
      barHeight = h;
      barY = y;
    } else {
      // The thumb is scaled to the visible fraction and slides over the remaining height. Example:
      // h=40, 10 items, 4 visible gives barHeight 16. Position 0 puts it at y, and position 9
      // gives y + 9*24/9 = y+24, flush with the bottom. Reaching this branch means itemCount >
      // visibleCount, which is at least 3 at every call, so itemCount-1 is never zero.
      barHeight = visibleCount * h / itemCount;
      barY = y + position * (h - barHeight) / (itemCount - 1);
    }
    g.setColor(barColor);
    g.fillRect(x, barY, w, barHeight);
  }

  /**
   * Builds the per-stat change from swapping oldItemId for newItemId. A negative newItemId yields
   * all zeros, and a negative oldItemId counts as nothing equipped, so the new item's bonuses are
   * the whole delta.
   */
  private static short[] computeStatDelta(int oldItemId, int newItemId) {
    // A delta of all zeros makes the preview show unchanged stats.
    if (newItemId < 0) {
      return new short[41];
    }
    // newItemId must be a key in hero.inventory, looked up as its decimal string.
    short[] newStats = ((Item)hero.inventory.get(String.valueOf(newItemId))).getBonusTable();
    // The zero table stands for an empty slot, so the delta equals the new item's full bonuses.
    short[] oldStats = new short[newStats.length];
    if (oldItemId >= 0) {
      oldStats = ((Item)hero.inventory.get(String.valueOf(oldItemId))).getBonusTable();
    }
    short[] delta = new short[newStats.length];
    // The loop runs over the new table's length. Example: new value 12, old value 8 gives +4, and
    // an old 15 gives -3.
    for (int i = 0; i < newStats.length; i++) {
      delta[i] = (short)(newStats[i] - oldStats[i]);
    }
    return delta;
  }

  /**
   * Centres the shared iconSprite on a widget cell and sets its frame. A frame of -1 means no
   * icon and leaves the sprite untouched. All callers reuse this one sprite, so each call must be
   * followed by its draw before the next call moves it.
   */
  private static void showIconAt(int widgetId, int itemId, int frame) {
    if (frame == -1) return;
    short[] bounds = WidgetRenderer.getBounds(widgetId, itemId);
    // Centre of the cell. Example: x=10, w=20, y=30, h=16 gives (20, 38).
    int cx = bounds[0] + bounds[2] / 2;
    int cy = bounds[1] + bounds[3] / 2;
    // The sprite is built only once. Animation.modules is set here too, so the first frame draws
    // from SpriteTypes.modules.
    if (iconSprite == null) {
      iconSprite = new PositionedSprite(SpriteTypes.animations[SpriteTypes.publicAnimId], cx, cy, frame);
      Animation.modules = SpriteTypes.modules;
    }
    // Position and frame are overwritten on every call, which is why the caller must draw before
    // the next call.
    iconSprite.posX = cx;
    iconSprite.posY = cy;
    iconSprite.setAnimation(frame);
  }

  /**
   * Rebuilds every inventory and consumable row table from the hero's two item maps. Rows follow
   * whatever order keys() yields. Callers run it after any change to owned or equipped items, and
   * it ends by refreshing previewText against the new tables.
   */
  private static final void loadItemTables()
  {
    Vector allRows = new Vector();

    Vector weapons = new Vector();
    Vector armors = new Vector();
    Vector necklaces = new Vector();
    Vector rings = new Vector();
    Vector accessories = new Vector();
    Enumeration keys = hero.inventory.keys();
    while (keys.hasMoreElements()) {
      String itemId = (String)keys.nextElement();
      Item item = (Item)hero.inventory.get(itemId);
      // count starts as the stack size. For an id matching any of stats 20 to 24, the condition
      // below decrements it, and the row is kept only if some remain. Because of short-circuiting,
      // the decrement runs only for equipped ids. Example: a stack of 3 with one equipped lists as
      // 2, and a single equipped item is left out entirely.
      int count = item.attributes[2];
      // equipped items are listed with one less in the stack
      if ((Integer.parseInt(itemId) != hero.stats[20]) && (Integer.parseInt(itemId) != hero.stats[21]) && (Integer.parseInt(itemId) != hero.stats[22]) && (Integer.parseInt(itemId) != hero.stats[23]) && (Integer.parseInt(itemId) != hero.stats[24]) || --count != 0)
      {
        // Column layout shared by every row table: 0 name, 1 description, 2 note, 3 shown count, 4
        // price, 5 icon frame, 6 map key (item id), 7 attributes[0], 8 slot group, 9
        // getStatValue(2), 10 raw stack size.
        Vector row = new Vector();
        row.addElement(item.getName());
        row.addElement(item.getDescription());
        row.addElement(item.getNote());
        row.addElement(String.valueOf(count));
        row.addElement(String.valueOf(item.getPrice()));
        row.addElement(String.valueOf(item.getIcon()));
        row.addElement(itemId);
        row.addElement(String.valueOf(item.attributes[0]));
        row.addElement(String.valueOf(item.getSlot()));
        row.addElement(String.valueOf(item.getStatValue(2)));
        // Column 10 keeps the unreduced stack size, even when column 3 was lowered for an equipped
        // item.
        row.addElement(String.valueOf(item.attributes[2]));
        // Rows are bucketed by getSlot(). Both group 2 and group 4 go to the rings list, so the
        // accessories list stays empty.
        switch (item.getSlot()) { case 0:
          weapons.addElement(row);
          break;
        case 1:
          armors.addElement(row);
          break;
        case 2:
          rings.addElement(row);
          break;
        case 3:
          necklaces.addElement(row);
          break;
        case 4:
          rings.addElement(row); }

        allRows.addElement(row);
      }
    }
    // categoryRows indices match the slot screen's slot indices, so slot 2 browses the combined
    // group 2 and group 4 list.
    categoryRows[0] = vectorToRows(weapons);
    categoryRows[1] = vectorToRows(armors);
    categoryRows[2] = vectorToRows(rings);
    categoryRows[3] = vectorToRows(necklaces);
    categoryRows[4] = vectorToRows(accessories);
    // allItemRows gathers every listed inventory row, whatever its slot group.
    allItemRows = vectorToRows(allRows);

    // Consumables get no equipped adjustment, so columns 3 and 10 both hold the stack size.
    Vector allConsumables = new Vector(); 

    Vector group0 = new Vector();
    Vector group1 = new Vector();
    Vector group2 = new Vector();
    Vector group3 = new Vector();
    Vector group4 = new Vector();
    Enumeration consumableKeys = hero.consumables.keys();
    while (consumableKeys.hasMoreElements()) {
      String itemId = (String)consumableKeys.nextElement();
      Item item = (Item)hero.consumables.get(itemId);
      Vector row = new Vector();
      row.addElement(item.getName());
      row.addElement(item.getDescription());
      row.addElement(item.getNote());
      row.addElement(String.valueOf(item.attributes[2]));
      row.addElement(String.valueOf(item.getPrice()));
      row.addElement(String.valueOf(item.getIcon()));
      row.addElement(itemId);
      row.addElement(String.valueOf(item.attributes[0]));
      row.addElement(String.valueOf(item.getSlot()));
      row.addElement(String.valueOf(item.getStatValue(2)));
      row.addElement(String.valueOf(item.attributes[2]));
      switch (item.getSlot()) { case 0:
        group0.addElement(row);
        break;
      case 1:
        group1.addElement(row);
        break;
      case 2:
        group2.addElement(row);
        break;
      case 3:
        group3.addElement(row);
        break;
      case 4:
        group4.addElement(row); }

      allConsumables.addElement(row);
    }
    // Groups are indexed by getSlot(). A value outside 0 to 4 only lands in the combined list.
    consumableRows[0] = vectorToRows(group0);
    consumableRows[1] = vectorToRows(group1);
    consumableRows[2] = vectorToRows(group2);
    consumableRows[3] = vectorToRows(group3);
    consumableRows[4] = vectorToRows(group4);
    vectorToRows(allConsumables);
    // updatePreview reads the freshly built tables, so it must come after them.
    updatePreview();
  }

  /**
   * Turns a Vector of row Vectors into String[][], casting each cell, so every cell must be a
   * String. An empty Vector gives a zero-length array rather than null.
   */
  private static String[][] vectorToRows(Vector v)
  {
    String[][] rows = new String[v.size()][];
    for (int i = 0; i < rows.length; i++) {
      Vector vRow = (Vector)v.elementAt(i);
      String[] row = new String[vRow.size()];
      for (int j = 0; j < row.length; j++) {
        row[j] = ((String)vRow.elementAt(j));
      }
      rows[i] = row;
    }
    // The source Vector is emptied once its contents are copied.
    v.removeAllElements();
    return rows;
  }

  /**
   * Per-frame input handler. Dialog branches return right after handling a key, so the same press
   * does not also act on the screen underneath.
   */
  public static final void update() {
    switch (currentScreen) {
    case 0:
      if (Input.isPressed(5)) { // up or left
        // The hub has seven entries, 0 to 6, and the cursor wraps.
        if (cursor > 0) cursor--; else cursor = 6; 
      }
      if (Input.isPressed(10)) { // down or right
        if (cursor < 6) cursor++; else cursor = 0;
      }
      if (Input.isPressed(20480)) {
        pushScreen(cursor + 1);
      }
      if (Input.isPressed(40960)) {
        // Leaves the menu by handing control back to GameCanvas state 4.
        GameCanvas.setState(4);
      }

      break;
    case 1:
      // pushScreen(0) finds the hub at the stack bottom and truncates back to it.
      if (Input.isPressed(40960)) pushScreen(0);
      break;
    case 2:
      // While the warning is up, any key only closes it.
      if (showWarning) {
        if (Input.anyKeyPressed()) showWarning = false;
        return;
      }
      if (Input.isPressed(1) && slotCursor > 0) {
        // Moving above the window's top row scrolls it up by one.
        if (--slotCursor < slotScroll) slotScroll--;
        updatePreview();
      }
      if (Input.isPressed(2) && slotCursor < slotCount - 1) {
        // Example: with slotScroll 0, moving to row 3 gives 3-0 == 3, so slotScroll becomes 1 and
        // rows 1 to 3 are visible.
        if (++slotCursor - slotScroll == 3) slotScroll++;
        updatePreview();
      }
      // While browsing, the candidate and statDelta are recomputed every frame, so the drawn stats
      // follow the cursor. Row n maps to category row n-1, whose column 6 is the item key, and row
      // 0 is the back row.
      if (browsingItems) {
        if (slotEquipped) {
          if (slotCursor > 0) {
            previewItemId = Integer.parseInt(categoryRows[selectedCategory][slotCursor - 1][6]);
          } else {
            previewItemId = -1;
          }
          statDelta = computeStatDelta(selectedItemId, previewItemId);
        } else {
          if (slotCount > 0 && slotCursor > 0) {
            previewItemId = Integer.parseInt(categoryRows[selectedCategory][slotCursor - 1][6]);
          } else {
            previewItemId = -1;
          }
          statDelta = computeStatDelta(selectedItemId, previewItemId);
        }
        // Back clears the preview and loadSlots returns to the three-slot view, because it sets
        // browsingItems false.
        if (Input.isPressed(40960)) {
          statDelta = new short[41];
          loadSlots();
        }
        // Row 0 works like back. Otherwise equipItem decides; a refusal opens the warning and
        // returns before any selection changes.
        if (Input.isPressed(20480)) {
          if (slotCursor == 0) {
            statDelta = new short[41];
            loadSlots();
          } else {
            if (!hero.equipItem(previewItemId)) {
              showWarning = true;
              return;
            }
            selectedItemId = previewItemId;
          }
          // After a change the tables are rebuilt, because equipped items are listed with reduced
          // counts, and then the slot view is reloaded.
          browsingItems = false;
          loadItemTables();
          statDelta = new short[41];
          loadSlots();
        }
        // Key 2048 opens the shop from the browse list and from the slot view alike.
        if (Input.isPressed(2048)) {
          pushScreen(11);
        }
        return;
      }
      // Back returns to GameCanvas state 16 when the previous state was 15, 16 or 18, and to the
      // hub otherwise. The upgrade, skill and shop screens use the same rule.
      if (Input.isPressed(40960)) {
        if ((GameCanvas.previousState == 15) || (GameCanvas.previousState == 16) || (GameCanvas.previousState == 18))
          GameCanvas.setState(16);
        else
          pushScreen(0);
      }
      if (Input.isPressed(20480)) {
        // Browsing starts on the slot under the cursor, which becomes the category index. Both
        // branches size the list as category length plus the back row.
        browsingItems = true;
        selectedCategory = slotCursor;
        if (slotItemIds[slotCursor] < 0) {
          slotEquipped = false;
          slotCount = categoryRows[slotCursor].length + 1;
          selectedItemId = -1;
        } else {
          slotEquipped = true;
          slotCount = categoryRows[slotCursor].length + 1;
          // Column 5 of slotInfo holds the equipped item's attributes[3], used as the old item id
          // for the stat delta.
          selectedItemId = Integer.parseInt(slotInfo[selectedCategory][5]);
        }
        // The browse list opens at its top, on the back row.
        slotScroll = 0;
        slotCursor = 0;
      }
      if (Input.isPressed(2048)) {
        pushScreen(11);
      }
      break;
    case 3:
      updateListScreen();
      break;
    case 4:
      // Closing the success dialog refreshes the texts, because the weapon's level has changed.
      if (showSuccess) {
        if (Input.anyKeyPressed()) {
          updateUpgradeInfo();
          showSuccess = false;
        }
        return;
      }
      if (showNoStoneText) {
        if (Input.anyKeyPressed()) showNoStoneText = false;
        return;
      }
      if (showMaxText) {
        if (Input.anyKeyPressed()) showMaxText = false;
        return;
      }
      if (showFailConfirm) {
        // Key 20480 closes the dialog and leaves the weapon as it is, and key 40960 applies the
        // reset below.
        if (Input.isPressed(20480)) {
          showFailConfirm = false;
          updateUpgradeInfo();
        } else if (Input.isPressed(40960)) {
          // failed upgrade: the weapon drops back to level 1
          ownedItems[ownedIndex].attributes[4] = 1;
          // oldStats first saves the first 12 bonuses. The weapon then takes the base bonus table
          // for its type index, and each slot becomes base minus old. Example: a bonus of 30 with
          // base 10 gives -20.
          Item weapon = ownedItems[ownedIndex];
          short[] oldStats = new short[12];
          System.arraycopy(weapon.bonuses, 0, oldStats, 0, oldStats.length);
          System.arraycopy(Item.bonusTables[0][weapon.attributes[1]], 0, weapon.bonuses, 0, weapon.bonuses.length);
          for (int i = 0; i < oldStats.length; i++) {
            oldStats[i] = (short)(weapon.bonuses[i] - oldStats[i]);
          }
          short[] statDelta = oldStats;
          // The hero's stats carry the weapon's bonuses only when it is the item in stats[20], so
          // the difference is applied only then, to stats 0 to 11.
          if (weapon.attributes[3] == GameCanvas.heroActor.stats[20]) {
            for (int i = 0; i < statDelta.length; i++)
              GameCanvas.heroActor.stats[i] += statDelta[i];
          }
          showFailConfirm = false;
          updateUpgradeInfo();
        }
        return;
      }
      if (Input.isPressed(40960)) {
        if ((GameCanvas.previousState == 15) || (GameCanvas.previousState == 16) || (GameCanvas.previousState == 18))
          GameCanvas.setState(16);
        else
          pushScreen(0); 
      }
      if (ownedItems != null) {
        // Confirm is blocked by the flags from updateUpgradeInfo before any roll or cost.
        if (Input.isPressed(20480)) {
          if (maxLevel) {
            showMaxText = true;
            return;
          }
          if (lacksStones) {
            showNoStoneText = true;
            return;
          }
          // The rate is per mille. Example: with a rate of 600, a roll at or below 600 succeeds.
          int roll = Collision.random(1, 1000);
          int newLevel = ownedItems[ownedIndex].attributes[4] + 1;
          if (roll <= Item.getUpgradeRate(newLevel)) {
            // upgrade() returns the bonus change, which is added to the hero only when this weapon
            // is the one in stats[20].
            short[] bonusDelta = ownedItems[ownedIndex].upgrade();
            if (ownedItems[ownedIndex].attributes[3] == GameCanvas.heroActor.stats[20])
              for (int i = 0; i < bonusDelta.length; i++) {
                GameCanvas.heroActor.stats[i] += bonusDelta[i];
              }
            // Stones are taken on both outcomes: 1 + 2*(newLevel-1), since the shift binds after
            // the subtraction. Level 2 costs 3 and level 3 costs 5.
            GameCanvas.heroActor.removeConsumable(0x1000 | ownedItems[ownedIndex].getCategoryIndex(), 1 + (newLevel - 1 << 1));
            showSuccess = true;
          }
          else {
            GameCanvas.heroActor.removeConsumable(0x1000 | ownedItems[ownedIndex].getCategoryIndex(), 1 + (newLevel - 1 << 1));
            showFailConfirm = true;
          }
          return;
        }
        // With one weapon there is nothing to cycle. Left and right wrap the index around the
        // weapon array.
        if (ownedItems.length < 2) return;
        if (Input.isPressed(4)) {
          ownedIndex -= 1;
          if (ownedIndex < 0) ownedIndex = (ownedItems.length - 1);
          updateUpgradeInfo();
        } else if (Input.isPressed(8)) {
          ownedIndex += 1;
          if (ownedIndex >= ownedItems.length) ownedIndex = 0;
          updateUpgradeInfo();
        }
      }

      break;
    case 5:
      if (showNoMoney) {
        if (Input.anyKeyPressed()) showNoMoney = false;
        return;
      }
      if (showLearned) {
        if (Input.anyKeyPressed()) showLearned = false;
        return;
      }
      if (confirmLearn) {
        if (Input.isPressed(20480)) {
          // attributes[4] set to 1 marks the skill as learned, and the labels are rebuilt to show
          // it.
          skills[skillCursor].attributes[4] = 1;
          confirmLearn = false;
          showLearned = true;
          GameCanvas.heroActor.addCoins(-1000);
          refreshSkillLabels();
        } else if (Input.isPressed(40960)) {
          confirmLearn = false;
        }
        return;
      }
      // The skill list moves in a three-row window, and the marquee follows the absolute cursor.
      if (Input.isPressed(1)) {
        if (skillCursor > 0) {
          skillCursor -= 1;
          if (skillCursor < skillScroll) skillScroll--;
          WidgetRenderer.setMarqueeKey(skillCursor);
        }
      }
      if (Input.isPressed(2)) {
        if (skillCursor < skills.length - 1) {
          skillCursor += 1;
          if (skillCursor - skillScroll == 3) skillScroll++;
          WidgetRenderer.setMarqueeKey(skillCursor);
        }
      }
      if (Input.isPressed(40960)) {
        if ((GameCanvas.previousState == 15) || (GameCanvas.previousState == 16) || (GameCanvas.previousState == 18))
          GameCanvas.setState(16);
        else
          pushScreen(0); 
      }
      if (Input.isPressed(20480)) {
        // A learned skill ignores confirm. The coin check happens here, and the charge only
        // happens on the confirm dialog.
        if (skills[skillCursor].attributes[4] != 0) return;
        if (GameCanvas.heroActor.stats[14] < 1000)
          showNoMoney = true;
        else
          confirmLearn = true; 
      }
      break;
    case 6:
      if (Input.isPressed(40960)) {
        pushScreen(0);
      } else if (Input.isPressed(1)) {
        // Up moves inside the window first and scrolls only once selectedRow is 0.
        if (selectedRow > 0) selectedRow--; else if (scrollOffset > 0) scrollOffset--;
        WidgetRenderer.setMarqueeKey(selectedRow + scrollOffset);
      } else if (Input.isPressed(2)) {
        // The quest list shows at most four rows. selectedRow moves inside that window, and
        // scrollOffset takes over at its edges, capped at length-4.
        int visibleCount = Math.min(4, quests.length);
        if (selectedRow < visibleCount - 1) selectedRow++; else if (scrollOffset < quests.length - 4) scrollOffset++;
        WidgetRenderer.setMarqueeKey(selectedRow + scrollOffset);
      }
      break;
    case 7:
      if (Input.isPressed(40960))
        pushScreen(0);
      break;
    // Screen 11 falls through into the empty cases 8 to 10, which do nothing.
    case 11:
      updateBuyScreen();
    case 8:
    case 9:
    case 10:
    }
  }

  /**
   * Clears the screen, then draws the screen on top of the stack. Dialogs are drawn after their
   * screen so they sit on top.
   */
  public static final void paint(Graphics g) {
    GameCanvas.fillScreen(g, 0);
    g.setFont(Fonts.normal);
    switch (screenStack[stackTop])
    {
    case 0:
      // the hub's background, title and entry labels, then the focus on the current entry
      drawHeader(g, 0);
      WidgetRenderer.drawFocus(g, 0, 2 + cursor);
      WidgetRenderer.drawWidget(g, 0, 9);
      break;
    case 1:
      drawHeader(g, 1);
      // Screen 1 draws single stats and pairs of stats as text into fixed widget cells.
      WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[14]), 1, 18, 0, 16764023, -1, 18);
      WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[5]), 1, 19, 0, 16764023, -1, 19);
      WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[4]), 1, 20, 0, 16764023, -1, 20);
      WidgetRenderer.drawText(g, GameCanvas.heroActor.stats[2] + "/" + GameCanvas.heroActor.stats[3], 1, 21, 0, 16764023, -1, 21);
      WidgetRenderer.drawText(g, GameCanvas.heroActor.stats[0] + "/" + GameCanvas.heroActor.stats[1], 1, 22, 0, 16764023, -1, 22);
      WidgetRenderer.drawText(g, GameCanvas.heroActor.stats[35] + "/" + GameCanvas.heroActor.stats[15], 1, 23, 0, 16764023, -1, 23);
      WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[19]), 1, 24, 0, 16764023, -1, -1);
      break;
    case 2:
      drawItemDetail(g);
      break;
    case 3:
      drawListScreen(g);
      break;
    case 4:
      drawHeader(g, 4);
      // Without weapons, only the frame is drawn.
      if (ownedItems != null) {
        // The icon sprite draws from the module set chosen here.
        Animation.modules = SpriteTypes.modules;
        showIconAt(4, 14, ownedItems[ownedIndex].getIcon());
        GameCanvas.paintPortrait(g, iconSprite);
        WidgetRenderer.drawText(g, itemTitle, 4, 13, 17, 16764023, -1, 13);

        short[] infoBounds = WidgetRenderer.getBounds(4, 19);
        // The info text is wrapped into the bounds of widget 19.
        Collision.drawWrapped(g, upgradeInfo, 0, infoBounds[0], infoBounds[1], infoBounds[2], infoBounds[3], 17, 16764023, -1);

        WidgetRenderer.drawText(g, upgradeStats, 4, 15, 17, 16764023, -1, 15);
        // At most one of these flags is open at a time in update's flow. Only the failure dialog
        // has two buttons.
        if (showSuccess) Collision.drawMessageBox(g, successText, null, null, 16764023, 0); 
        if (showNoStoneText) Collision.drawMessageBox(g, noStoneText, null, null, 16764023, 0); 
        if (showMaxText) Collision.drawMessageBox(g, maxText, null, null, 16764023, 0); 
        if (showFailConfirm) Collision.drawMessageBox(g, failText, "Ok", "H\u1ee7y", 16764023, 0);
      }
      break;
    case 5:
      drawSkills(g);
      break;
    case 6:
      drawQuestLog(g);
      break;
    case 7:
      drawHeader(g, 7);
      break;
    case 8:
    case 9:
    case 10:
    default:
      break;
    case 11:
      drawBuyScreen(g);
    }
  }

  // Returns to the screen if it is already on the stack, otherwise pushes it. GameCanvas opens the
  // menu with pushScreen(0), which binds hero and must run before paint.
  public static void pushScreen(int screenId)
  {
    // The search runs from the bottom. Finding the id truncates everything above it. Example:
    // stack [0,3,11] and pushScreen(3) gives stackTop 1 and a stack of [0,3].
    boolean found = false;
    for (int i = 0; i <= stackTop; i++) {
      if (screenStack[i] == screenId) {
        found = true;
        stackTop = i;
        currentScreen = screenStack[stackTop];
        break;
      }
    }
    if (!found) {
      currentScreen = screenId;
      stackTop += 1;
      screenStack[stackTop] = currentScreen;
    }
    // The per-screen setup runs on both paths, so returning to a screen also reloads its data.
    switch (currentScreen)
    {
    case 0:
      // hero is bound here, so the other screens must be reached through screen 0
      // first.
      hero = GameCanvas.heroActor;
      break;
    case 1:
      break;
    case 2:
      loadSlots();
      break;
    case 3:
      // Screen 3 opens on tab 0 with no dialog. The tables must be built before selectTab reads
      // them.
      showQuantity = false;
      showActionMenu = false;
      rowCursor = 0;
      rowScroll = 0;
      tabIndex = 0;
      loadItemTables();
      selectTab(tabIndex);
      break;
    case 4:
      // listWeapons may return null, which the upgrade screen checks before any use.
      ownedItems = GameCanvas.heroActor.listWeapons();
      if (ownedItems != null) {
        ownedIndex = 0;
        lacksStones = false;
        maxLevel = false;
        updateUpgradeInfo();
      }
      break;
    case 5:
      skillCursor = 0;
      skillScroll = 0;
      // skills is the same array object as heroActor.equipped, so filling entries here and setting
      // learned flags later both change the hero's array.
      skills = GameCanvas.heroActor.equipped;
      // the three skills, made on first view (Item 2, i); attributes[4] marks a learned one
      for (int i = 0; i < skills.length; i++)
        if (skills[i] == null) skills[i] = Item.create((short)2, (short)i);
      refreshSkillLabels();
      break;
    case 6:
      // Each quest row pairs a name with a status suffix from questKinds (99 gets one suffix,
      // everything else the other) and a detail text. questTexts stores two strings per quest, at
      // index 2*i and 2*i+1.
      int[] runningQuests = ItemTable.runningQuests();
      // Example: running quest 3 reads questTexts[6] as its name and questTexts[7] as its detail.
      quests = new String[runningQuests.length][2];
      for (int i = 0; i < runningQuests.length; i++) {
        quests[i][0] = ItemTable.questTexts[(runningQuests[i] << 1)];
        if (ItemTable.questKinds[runningQuests[i]] == 99) {
          quests[i][0] += "(kh\u00f4ng giao)";
        } else {
          quests[i][0] += "(ch\u01b0a ho\u00e0n th\u00e0nh)";
        }
        quests[i][1] = ItemTable.questTexts[((runningQuests[i] << 1) + 1)];
      }
      scrollOffset = 0;
      selectedRow = 0;
      // Clearing scrollOwner restarts the scroll of the detail text on its next draw, and
      // setMarqueeKey(0) hands the marquee (WidgetRenderer's scrollKey) to the first row.
      WidgetRenderer.scrollOwner = -1;
      WidgetRenderer.setMarqueeKey(0);
      break;
    case 7:
      break;
    case 8:
    case 9:
    case 10:
    default:
      break;
    case 11:
      // Each visit to the shop starts on list 0 with no dialog and the cursor at the top.
      showNoGoldMsg = false;
      showBoughtMsg = false;
      totalPrice = 0;
      buyCount = 0;
      purchasing = false;
      forgeType = 0;
      shopCursor = 0;
      shopScroll = 0;
      buildShopRows();
    }
  }

  /**
   * Draws every widget of the layout in order, so later widgets overlay earlier ones.
   */
  private static void drawHeader(Graphics g, int widgetId) {
    for (int i = 0; i < WidgetRenderer.layout[widgetId].length; i++)
      WidgetRenderer.drawWidget(g, widgetId, i);
  }

  private static void drawQuestLog(Graphics g) {
    drawHeader(g, 6);

    // The focus is drawn only when there is at least one quest.
    if (quests.length > 0) {
      WidgetRenderer.drawFocus(g, 6, 14 + selectedRow);
    }
    // Each visible row is drawn as a marquee clipped to its cell, keyed by the absolute quest
    // index.
    int visibleCount = Math.min(4, quests.length);
    for (int i = 0; i < visibleCount; i++) {
      short[] rowBounds = WidgetRenderer.getBounds(6, 18 + i);
      Rect clipRect = new Rect(rowBounds[0], rowBounds[1], rowBounds[2], rowBounds[3]);
      WidgetRenderer.drawMarquee(g, quests[(scrollOffset + i)][0], clipRect, 16764023, -1, i + scrollOffset);
    }
    // A full 128x160 clip is set before the detail text.
    g.setClip(0, 0, 128, 160);
    // With no quests the index is 0, which is not below 0, so no detail is drawn.
    if (selectedRow + scrollOffset < quests.length) {
      WidgetRenderer.drawText(g, quests[(selectedRow + scrollOffset)][1], 6, 12, WidgetRenderer.getTextAlign(6, 12), 16764023, -1, selectedRow + scrollOffset);
    }
  }

  /**
   * Returns the slot screen to its three-slot view. It rebuilds the row tables and reads the
   * equipped ids into slotItemIds and slotInfo.
   */
  private static void loadSlots()
  {
    slotCount = slotItemIds.length;
    slotEquipped = true;
    browsingItems = false;
    slotScroll = 0;
    slotCursor = 0;
    loadItemTables();
    // Slot 2 reads stats[24] rather than stats[22]. updatePreview maps cursor 2 to the same stat.
    slotItemIds[0] = GameCanvas.heroActor.stats[20];
    slotItemIds[1] = GameCanvas.heroActor.stats[21];
    slotItemIds[2] = GameCanvas.heroActor.stats[24];
    for (int i = 0; i < slotItemIds.length; i++) {
      // Arrays are reallocated each time. An empty slot leaves entry 0 null, but icons are drawn
      // only for slots with an id of 0 or more.
      slotInfo[i] = new String[7];
      slotInfo[i][1] = "Ch\u01b0a trang b\u1ecb";
      slotInfo[i][3] = (slotInfo[i][2] = "");
      if (slotItemIds[i] >= 0) {
        Item equippedItem = GameCanvas.heroActor.findItemById(slotItemIds[i]);
        slotInfo[i][0] = String.valueOf(equippedItem.getIcon());
        slotInfo[i][1] = equippedItem.getName();
        slotInfo[i][2] = equippedItem.getDescription();
        slotInfo[i][3] = equippedItem.getNote();
        slotInfo[i][4] = String.valueOf(equippedItem.getSlot());
        slotInfo[i][5] = String.valueOf(equippedItem.attributes[3]);
        slotInfo[i][6] = String.valueOf(equippedItem.getPrice());
      }
    }
  }

  /**
   * Draws four stats as current value plus statDelta, each coloured by the sign of its delta, then
   * either the browse list or the three-slot view.
   */
  private static void drawItemDetail(Graphics g)
  {
    drawHeader(g, 2);
    // 65280 marks a gain, 16711680 a loss, and 16764023 is the usual text colour.
    int defenseColor;
    if (statDelta[5] > 0)
      defenseColor = 65280;
    else if (statDelta[5] < 0)
      defenseColor = 16711680;
    else
      defenseColor = 16764023;
    WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[5] + statDelta[5]), 2, 18, 0, defenseColor, -1, 18);
    int attackColor;
    if (statDelta[4] > 0)
      attackColor = 65280;
    else if (statDelta[4] < 0)
      attackColor = 16711680;
    else
      attackColor = 16764023;
    WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[4] + statDelta[4]), 2, 19, 0, attackColor, -1, 19);
    int mpColor;
    if (statDelta[3] > 0)
      mpColor = 65280;
    else if (statDelta[3] < 0)
      mpColor = 16711680;
    else
      mpColor = 16764023;
    WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[3] + statDelta[3]), 2, 20, 0, mpColor, -1, 20);
    int hpColor;
    if (statDelta[1] > 0)
      hpColor = 65280;
    else if (statDelta[1] < 0)
      hpColor = 16711680;
    else
      hpColor = 16764023;
    WidgetRenderer.drawText(g, String.valueOf(GameCanvas.heroActor.stats[1] + statDelta[1]), 2, 21, 0, hpColor, -1, 21);
    if (browsingItems) {
      // While browsing, a marker is drawn beside each changed stat, in the same colour as the
      // change.
      if (statDelta[5] > 0) WidgetRenderer.drawText(g, "T\u0103ng", 2, 39, 0, 65280, -1, 39);
      if (statDelta[5] < 0) WidgetRenderer.drawText(g, " h\u00e0ng", 2, 39, 0, 16711680, -1, 39);
      if (statDelta[4] > 0) WidgetRenderer.drawText(g, "T\u0103ng", 2, 40, 0, 65280, -1, 40);
      if (statDelta[4] < 0) WidgetRenderer.drawText(g, " h\u00e0ng", 2, 40, 0, 16711680, -1, 40);
      if (statDelta[3] > 0) WidgetRenderer.drawText(g, "T\u0103ng", 2, 41, 0, 65280, -1, 41);
      if (statDelta[3] < 0) WidgetRenderer.drawText(g, " h\u00e0ng", 2, 41, 0, 16711680, -1, 41);
      if (statDelta[1] > 0) WidgetRenderer.drawText(g, "T\u0103ng", 2, 42, 0, 65280, -1, 42);
      if (statDelta[1] < 0) { WidgetRenderer.drawText(g, " h\u00e0ng", 2, 42, 0, 16711680, -1, 42);
      }
      // An empty category offers only the back row.
      if (categoryRows[selectedCategory].length == 0) {
        WidgetRenderer.drawFocus(g, 2, 24);
        WidgetRenderer.drawText(g, "Tr\u1edf v\u1ec1", 2, 24, 0, 16764023, -1, 24);
        return;
      }
      // Three rows are drawn from slotScroll. Row index k past the category length ends the loop
      // after that row's focus is drawn. Example: 2 items and slotScroll 1 draws rows 1 and 2,
      // then stops at index 3.
      for (int i = 0; i < 3; i++) {
        if (i + slotScroll == slotCursor) {
          WidgetRenderer.drawFocus(g, 2, i + 24);
        }
        if (i + slotScroll > categoryRows[selectedCategory].length) {
          break;
        }
        if (slotEquipped) {
          if (i + slotScroll == 0) {
            WidgetRenderer.drawText(g, "Tr\u1edf v\u1ec1", 2, i + 24, 0, 16764023, -1, 24);
          } else
            WidgetRenderer.drawText(g, ("Trang b\u1ecb " + categoryRows[selectedCategory][(i + slotScroll - 1)][0]), 2, i + 24, 0, 16764023, -1, 24);
        }
        else if (i + slotScroll == 0) {
          WidgetRenderer.drawText(g, "Tr\u1edf v\u1ec1", 2, i + 24, 0, 16764023, -1, 24);
        }
        else {
          WidgetRenderer.drawText(g, ("Trang b\u1ecb " + categoryRows[selectedCategory][(i + slotScroll - 1)][0]), 2, i + 24, 0, 16764023, -1, 24);
        }
      }
      // The gauge uses the full row count, including the back row.
      drawGauge(g, 2, 36, slotCount, 3, slotCursor, 16711680);

      // previewText is the candidate's description, set by updatePreview on cursor moves.
      WidgetRenderer.drawText(g, previewText, 2, 23, 17, 16764023, -1, 24 + slotCursor);

      if (showWarning) {
        Collision.drawMessageBox(g, lowLevelText, null, null, 16764023, 0);
      }
    }
    else {
      // Each slot row has a label, a name and an icon in cells 27, 29 and 28 plus 3 per row.
      for (int i = 0; (i < 3) && (slotItemIds.length > i + slotScroll); i++) {
        if (i + slotScroll == slotCursor) {
          WidgetRenderer.drawFocus(g, 2, i + 24);
        }
        WidgetRenderer.drawText(g, slotInfo[(i + slotScroll)][1], 2, 29 + i * 3, 0, 16764023, -1, 29);
        WidgetRenderer.drawText(g, tabNames[(i + slotScroll)], 2, 27 + i * 3, 0, 16764023, -1, 27);
        if (slotItemIds[(i + slotScroll)] >= 0) {
          // The icon is drawn right after showIconAt, before the shared sprite moves.
          showIconAt(2, 28 + i * 3, Integer.parseInt(slotInfo[(i + slotScroll)][0]));
          GameCanvas.paintPortrait(g, iconSprite);
        }
      }
      WidgetRenderer.drawText(g, previewText, 2, 23, 17, 16764023, -1, 24 + slotCursor);
      drawGauge(g, 2, 36, slotCount, 3, slotCursor, 16711680);
    }
  }

  /**
   * Sets previewText to the description of the item under the slot cursor, or a single space when
   * there is none.
   */
  private static void updatePreview() {
    previewText = " ";
    if (browsingItems) {
      // Row 0 of the browse list is the back row, so it keeps the blank text.
      if (slotCursor > 0) {
        Item candidate = (Item)GameCanvas.heroActor.inventory.get(new StringBuffer().append(categoryRows[selectedCategory][(slotCursor - 1)][6]).toString());
        if (candidate != null) previewText = candidate.getDescription();
      }
    }
    else {
      // Slot cursor 2 maps to stats[24], matching loadSlots. Cursors 0 and 1 read stats[20] and
      // stats[21].
      int slotIndex = slotCursor == 2 ? 4 : slotCursor;
      Item candidate = (Item)GameCanvas.heroActor.inventory.get(new StringBuffer().append(GameCanvas.heroActor.stats[(slotIndex + 20)]).toString());
      if (candidate != null) previewText = candidate.getDescription(); 
    }
  }

  /**
   * Fills the upgrade texts and flags for ownedItems[ownedIndex]. attributes[4] is the level and
   * attributes[5] the cap.
   */
  private static void updateUpgradeInfo() {
    if (ownedItems == null) return;
    // Resetting the scroll owner restarts any scrolling text on the next draw.
    WidgetRenderer.scrollOwner = -1;
    Item item = ownedItems[ownedIndex];

    itemTitle = new StringBuffer().append(item.getName()).append(" ").append(item.attributes[4]).append(" c\u1ea5p ").toString();

    // At the cap, the cost and stats are not computed and the upgrade key shows the max dialog.
    if (item.attributes[4] == item.attributes[5]) {
      upgradeInfo = "V\u0169 kh\u00ed \u0111\u00e3 \u0111\u1ea1t \u0111\u1eb3ng c\u1ea5p cao nh\u1ea5t!";
      upgradeStats = " ";
      maxLevel = true;
      return;
    }

    int nextLevel = item.attributes[4] + 1;
    short itemTypeIdx = item.attributes[1];
    // The stone name depends on the type index: 0, 1, or any other value.
    String stoneName = itemTypeIdx == 0 ? "Ki\u1ebfm H\u1ed3n Th\u1ea1ch" : itemTypeIdx == 1 ? "Ph\u1ee7 h\u1ed3n th\u1ea1ch" : "Th\u01b0\u01a1ng H\u1ed3n Th\u1ea1ch";
    // The same cost formula as the removal in update. Example: next level 4 needs 7 stones.
    int requiredCount = 1 + (nextLevel - 1 << 1);
    int ownedCount = GameCanvas.heroActor.countConsumable(item.attributes[1]);
    if (requiredCount > ownedCount)
      lacksStones = true;
    else
      lacksStones = false;
    // The per-mille rate is truncated to whole percent. Example: 575 shows as 57.
    int dropRatePercent = Item.getUpgradeRate(nextLevel) / 10;
    upgradeInfo = new StringBuffer().append(stoneName).append(requiredCount).append("c\u00e1i (hi\u1ec7n c\u00f3 ").append(ownedCount).append(" c\u00e1i)").append("&T\u1ef7 l\u1ec7 th\u00e0nh c\u00f4ng:").append(dropRatePercent).append("%").toString();

    // upgrade a copy to show what the next level adds
    Item predicted = new Item();
    System.arraycopy(item.bonuses, 0, predicted.bonuses, 0, item.bonuses.length);
    System.arraycopy(item.attributes, 0, predicted.attributes, 0, item.attributes.length);
    predicted.upgrade();

    // attackGain is the predicted change in bonus 4.
    int attackGain = predicted.bonuses[4] - item.bonuses[4];
    // Sums of bonus pairs shown as gains. effectRateGain is also per mille and is shown divided by
    // 10.
    int effectRateGain = predicted.bonuses[6] - item.bonuses[6] + (predicted.bonuses[10] - item.bonuses[10]) + (predicted.bonuses[8] - item.bonuses[8]);
    int effectAttackGain = predicted.bonuses[7] - item.bonuses[7] + (predicted.bonuses[11] - item.bonuses[11]) + (predicted.bonuses[9] - item.bonuses[9]);
    upgradeStats = new StringBuffer(" C\u00f4ng k\u00edch + ").append(attackGain).append("&\u0110\u1eb7c hi\u1ec7u c\u00f4ng k\u00edch + ").append(effectAttackGain).append("&\u0110\u1eb7c hi\u1ec7u t\u1ef7 l\u1ec7 + ").append(effectRateGain / 10).append("%").toString();
    maxLevel = false;
  }

  /**
   * Handles input for the list screen, with the cannot-sell dialog, then the quantity dialog, then
   * the action menu, each taking all input while open.
   */
  private static void updateListScreen() {
    if (showCannotSell) {
      if (Input.anyKeyPressed()) showCannotSell = false;
      return;
    }
    // After tables shrink, the cursor is pulled back onto the last row. With no rows it becomes
    // -1, and the confirm paths check rowCount first.
    if (rowCursor > rowCount - 1) {
      rowCursor = (rowCount - 1);
    }
    if (showQuantity) {
      // Left below 1 wraps to the full count, and right above it wraps to 1. Example: with 5
      // owned, 1 and left gives 5.
      if (Input.isPressed(4)) {
        if (quantity > 1) quantity -= 1; else
          quantity = Integer.parseInt(currentRows[rowCursor][3]);
      }
      if (Input.isPressed(8)) {
        if (quantity < Integer.parseInt(currentRows[rowCursor][3])) { quantity += 1; } else {
          quantity = 1;

        }
      }
      // Tab 1 rows are removed from the inventory, and every other tab's rows from consumables.
      if (Input.isPressed(20480)) {
        switch (tabIndex) {
        case 1:
          hero.removeItem(Integer.parseInt(currentRows[rowCursor][6]), quantity);
          break;
        default:
          hero.removeConsumable(Integer.parseInt(currentRows[rowCursor][6]), quantity);
        }
        // A sale pays half the row price times the quantity, rounded down. Example: 3 at 25 pays
        // 37.
        hero.stats[14] += (quantity * Integer.parseInt(currentRows[rowCursor][4]) / 2);
        // The tables are rebuilt and the tab reselected, which also puts rowCursor back to 0.
        loadItemTables();
        selectTab(tabIndex);
        showQuantity = false;
      }
      if (Input.isPressed(40960)) {
        showQuantity = false;
      }
    }
    else if (showActionMenu) {
      // With only two choices, up and down both toggle.
      if ((Input.isPressed(1)) || (Input.isPressed(2))) {
        actionIndex = (actionIndex == 0 ? 1 : 0);
      }
      if (Input.isPressed(20480)) {
        switch (actionIndex) {
        case 0:
          // Use goes through hero.useConsumable. Only a successful use of the item with this one
          // name triggers the jump below.
          int itemId = Integer.parseInt(currentRows[rowCursor][6]);
          Item item = (Item)GameCanvas.heroActor.consumables.get(String.valueOf(itemId));
          boolean usedHoiThanhQuyen = false;
          if (hero.useConsumable(item)) {
            if (item.getName().equals("H\u1ed3i Th\u00e0nh Quy\u1ec3n")) {
              usedHoiThanhQuyen = true;
            }
          }
          loadItemTables();
          selectTab(tabIndex);
          showActionMenu = false;
          // After that item is used, the menu returns to the hub and GameCanvas enters a level
          // with fixed arguments.
          if (usedHoiThanhQuyen) {
            pushScreen(0);
            GameCanvas.enterLevel(1, 80, 704, 1, false);
          }

          break;
        case 1:
          showActionMenu = false;
          showQuantity = true;
          quantity = 1;
        }
      }
      if (Input.isPressed(40960))
        showActionMenu = false;
    }
    else
    {
      // The row list moves in a four-row window.
      if (Input.isPressed(1)) {
        if (rowCursor > 0) {
          rowCursor -= 1;
          if (rowCursor < rowScroll) rowScroll--;
        }
      }
      if (Input.isPressed(2)) {
        if (rowCursor < rowCount - 1) {
          rowCursor += 1;
          if (rowCursor - rowScroll == 4) rowScroll++;
        }
      }
      // Tabs wrap from 0 to 3. Switching restarts the list at its top.
      if (Input.isPressed(4)) {
        if (tabIndex > 0) {
          tabIndex -= 1;
        } else {
          tabIndex = 3;

        }
        selectTab(tabIndex);
        rowScroll = 0;
        rowCursor = 0;
      }
      if (Input.isPressed(8)) {
        if (tabIndex < 3) {
          tabIndex += 1;
        } else {
          tabIndex = 0;
        }
        selectTab(tabIndex);
        rowScroll = 0;
        rowCursor = 0;
      }
      if (Input.isPressed(20480)) {
        // Tab 0 opens the action menu. Tab 1 checks the inventory item's price and tabs 2 and 3
        // check the consumable's, before the quantity dialog opens.
        if (rowCount > 0)
          switch (tabIndex) {
          case 0:
            showActionMenu = true;
            actionIndex = 0;
            break;
          case 1:
            // Items with a value (getPrice()) of 0 cannot be sold and show the cannot-sell dialog
            // instead.
            if (((Item)GameCanvas.heroActor.inventory.get(currentRows[rowCursor][6])).getPrice() > 0) {
              showQuantity = true;
              quantity = 1;
            } else {
              showCannotSell = true;

              return;
            }
            break;
          case 2:
          case 3:
            if (((Item)GameCanvas.heroActor.consumables.get(currentRows[rowCursor][6])).getPrice() > 0) {
              showQuantity = true;
              quantity = 1;
            } else {
              showCannotSell = true;

              return;
            }
          }
      }
      // Back from the list always returns to the hub.
      if (Input.isPressed(40960))
        pushScreen(0);
    }
  }

  private static void drawListScreen(Graphics g) {
    // highlight the selected tab while the frame is drawn, then reset it
    WidgetRenderer.setSprite(3, 5 + tabIndex, WidgetRenderer.getSelectedSprite(3, 5 + tabIndex));
    WidgetRenderer.setSpriteAction(3, 5 + tabIndex, WidgetRenderer.getSelectedAction(3, 5 + tabIndex));

    drawHeader(g, 3);
    WidgetRenderer.setSprite(3, 5 + tabIndex, (short) -1);
    WidgetRenderer.setSpriteAction(3, 5 + tabIndex, (short) -1);

    // Each visible row draws its name, count and icon in cells 30, 31 and 29 plus 3 per row, and
    // its icon is drawn before the next row moves the shared sprite.
    for (int i = 0; (i < 4) && (rowCount > i + rowScroll); i++) {
      if (i + rowScroll == rowCursor) {
        WidgetRenderer.drawFocus(g, 3, i + 25);
      }
      WidgetRenderer.drawText(g, currentRows[(i + rowScroll)][0], 3, 30 + i * 3, 0, 16764023, -1, 30);
      WidgetRenderer.drawText(g, currentRows[(i + rowScroll)][3], 3, 31 + i * 3, 0, 16764023, -1, 31);
      showIconAt(3, 29 + i * 3, Integer.parseInt(currentRows[(i + rowScroll)][5]));
      GameCanvas.paintPortrait(g, iconSprite);
    }
    if (rowCount > 0) {
      // The selected row's description goes into cell 21.
      WidgetRenderer.drawText(g, currentRows[rowCursor][1], 3, 21, 17, 16764023, -1, rowCursor);

      drawGauge(g, 3, 42, rowCount, 4, rowCursor, 16711680); 
    }

    if (showActionMenu) {
      // The highlighted choice is swapped in only while layout 9 is drawn, then cleared, as with
      // the tabs.
      WidgetRenderer.setSprite(9, 2 + actionIndex, WidgetRenderer.getSelectedSprite(9, 2 + actionIndex));
      WidgetRenderer.setSpriteAction(9, 2 + actionIndex, WidgetRenderer.getSelectedAction(9, 2 + actionIndex));
      drawHeader(g, 9);
      WidgetRenderer.setSprite(9, 2 + actionIndex, (short) -1);
      WidgetRenderer.setSpriteAction(9, 2 + actionIndex, (short) -1);
      WidgetRenderer.drawText(g, hero.stats[0] + "/" + hero.stats[1], 9, 5, 17, 16764023, -1, 5);
      WidgetRenderer.drawText(g, hero.stats[2] + "/" + hero.stats[3], 9, 6, 17, 16764023, -1, 6);
      WidgetRenderer.drawText(g, hero.stats[35] + "/" + hero.stats[15], 9, 7, 17, 16764023, -1, 7);
    }

    if (showQuantity) {
      drawHeader(g, 12);
      WidgetRenderer.drawText(g, "B\u00e1n ra", 12, 5, 17, 8421504, -1, 5);
      WidgetRenderer.drawText(g, currentRows[rowCursor][0], 12, 7, 17, 16764023, -1, 7);
      WidgetRenderer.drawText(g, new StringBuffer().append(quantity).toString(), 12, 4, 17, 16764023, -1, 4);
      // The proceeds shown use the same half-price formula as the sale in updateListScreen.
      WidgetRenderer.drawText(g, new StringBuffer().append(quantity * Integer.parseInt(currentRows[rowCursor][4]) / 2).toString(), 12, 6, 17, 16764023, -1, 6);
    }

    if (showCannotSell) Collision.drawMessageBox(g, cannotSellText, null, null, 16764023, 0);
  }

  /**
   * Tab mapping: 0 is consumable group 0 (usable), 1 is all inventory items, 2 is consumable group
   * 4 and 3 is consumable group 1. Tab 1 is the one sold through removeItem; the others go through
   * removeConsumable.
   */
  private static void selectTab(int mode)
  {
    // rowScroll is not touched here, so callers reset it themselves.
    switch (mode) {
    case 0:
      currentRows = consumableRows[0]; break;
    case 1:
      currentRows = allItemRows; break;
    case 2:
      currentRows = consumableRows[4]; break;
    case 3:
      currentRows = consumableRows[1];
    }
    rowCount = currentRows.length;
    rowCursor = 0;
  }

  /**
   * Draws the skill list with marquee labels in cells 23 plus the row, the focus, two stat pairs
   * and any open dialog.
   */
  private static void drawSkills(Graphics g) {
    drawHeader(g, 5);

    WidgetRenderer.drawText(g, new StringBuffer().append(hero.stats[2]).append("/").append(hero.stats[3]).toString(), 5, 14, 17, 16764023, -1, 14);
    WidgetRenderer.drawText(g, new StringBuffer().append(hero.stats[0]).append("/").append(hero.stats[1]).toString(), 5, 15, 17, 16764023, -1, 15);

    for (int i = 0; i < skills.length; i++) {
      if (i + skillScroll == skillCursor) {
        WidgetRenderer.drawFocus(g, 5, 20 + i);
      }
      short[] clipBounds = WidgetRenderer.getBounds(5, 23 + i);
      Rect clipRect = new Rect(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
      WidgetRenderer.drawMarquee(g, skillLabels[i], clipRect, 16764023, -1, i);
    }
    // A full 128x160 clip is set after the clipped marquees.
    g.setClip(0, 0, 128, 160);

    if (confirmLearn) Collision.drawMessageBox(g, learnCostText, "Ok", "H\u1ee7y", 16764023, 0);
    if (showNoMoney) Collision.drawMessageBox(g, notEnoughMoneyText, "Ok", "H\u1ee7y", 16764023, 0); 
    if (showLearned) Collision.drawMessageBox(g, learnedText, null, null, 16764023, 0); 
  }

  /**
   * Rebuilds a label per skill, a name plus a suffix chosen by attributes[4], and must run after
   * any learn so the list shows it.
   */
  private static void refreshSkillLabels() {
    skillLabels = new String[skills.length];
    for (int i = 0; i < skills.length; i++)
      skillLabels[i] = new StringBuffer().append(skills[i].getName()).append(skills[i].attributes[4] == 0 ? "(ch\u01b0a h\u1ecdc)" : "(\u0111\u00e3 h\u1ecdc)").toString();
  }

  /**
   * Buy flow: the quantity dialog keeps totalPrice current every frame as value times count times
   * priceRate/100. Example: 120*3*90/100 = 324. The minimum count is 1; there is no upper limit.
   */
  private static void updateBuyScreen()
  {
    // Either confirm or back closes the message dialogs.
    if (showBoughtMsg) {
      if (Input.isPressed(20480)) {
        showBoughtMsg = false;
      }
      if (Input.isPressed(40960)) {
        showBoughtMsg = false;
      }
      return;
    }
    if (showNoGoldMsg) {
      if (Input.isPressed(20480)) {
        showNoGoldMsg = false;
      }
      if (Input.isPressed(40960)) {
        showNoGoldMsg = false;
      }
      return;
    }
    if (purchasing) {
      if (Input.isPressed(4)) {
        if (buyCount > 1) buyCount -= 1;
      }
      if (Input.isPressed(8)) buyCount += 1;
      // Integer division happens last. Example: price 120, 3 bought and rate 90 gives 324.
      totalPrice = (Integer.parseInt(shopRows[shopCursor][4]) * buyCount * priceRate / 100);
      if (Input.isPressed(20480)) {
        purchasing = false;
        // The cost is checked against stats[14] when the purchase is confirmed, and the dialog
        // closes either way.
        if (totalPrice > hero.stats[14]) {
          showNoGoldMsg = true;
        } else {
          showBoughtMsg = true;
          hero.stats[14] -= totalPrice;
          // List 0 items go to the inventory and list 1 items to consumables. The same Item object
          // is passed buyCount times.
          switch (forgeType) {
          case 0:
            for (int i = 0; i < buyCount; i++) hero.addItem(forgeItems[shopCursor]);

            break;
          case 1:
            for (int i = 0; i < buyCount; i++) hero.addConsumable(forgeItems[shopCursor]);
          }
        }
      }
      // Back cancels, clearing the count and price.
      if (Input.isPressed(40960)) {
        purchasing = false;
        buyCount = 0;
        totalPrice = 0;
      }
      return;
    }
    // Switching lists rebuilds the rows and returns to the top.
    if ((Input.isPressed(4)) || (Input.isPressed(8))) {
      forgeType = (byte)(forgeType == 0 ? 1 : 0);
      buildShopRows();
      shopCursor = (shopScroll = 0);
    }
    if (Input.isPressed(1))
      if (shopCursor > 0) {
        shopCursor -= 1;
        if (shopCursor < shopScroll) shopScroll--;
      }
    if (Input.isPressed(2)) {
      // The shop list scrolls once the cursor reaches visibleRows rows below the window top.
      if (shopCursor < shopCount - 1) {
        shopCursor += 1;
        if (shopCursor - shopScroll == visibleRows) shopScroll++;
      }
    }
    if (Input.isPressed(40960)) {
      if ((GameCanvas.previousState == 15) || (GameCanvas.previousState == 16) || (GameCanvas.previousState == 18))
        GameCanvas.setState(16);
      else
        pushScreen(0);
    }
    // Confirm opens the quantity dialog at a count of 1. The price is recomputed on the next
    // frame.
    if (!Input.isPressed(20480)) return;
    buyCount = 1;
    purchasing = true;
  }

  /**
   * Creates a fresh Item for each id in the shop list chosen by forgeType, passing that list's
   * index as the type, then builds rows parallel to forgeItems.
   */
  private static void buildShopRows()
  {
    Item[] items = null;

    int idx = 0;
    switch (forgeType) {
    case 0:
      items = new Item[Item.shopLists[0].length];
      for (int i = 0; i < Item.shopLists[0].length; i++) {
        items[(idx++)] = Item.create((short)0, Item.shopLists[0][i]);
      }
      break;
    case 1:
      items = new Item[Item.shopLists[1].length];
      for (int i = 0; i < Item.shopLists[1].length; i++) {
        items[(idx++)] = Item.create((short)1, Item.shopLists[1][i]);
      }
      break;
    case 2:
      items = new Item[Item.shopLists[2].length];
      for (int i = 0; i < Item.shopLists[2].length; i++) {
        items[(idx++)] = Item.create((short)2, Item.shopLists[2][i]);
      }
    }

    forgeItems = items;

    // The rate comes from the first entry in Item.shopRates, whichever list is shown.
    priceRate = Item.shopRates[0]; shopCount = forgeItems.length;

    // Shop rows use the same column layout as the inventory rows, except that column 6 holds
    // attributes[3]. Columns 4 (price) and 5 (icon) are read by the buy screen.
    Vector rows = new Vector();
    for (int i = 0; i < forgeItems.length; i++) {
      Item item = forgeItems[i];
      Vector row = new Vector();
      row.addElement(item.getName());
      row.addElement(item.getDescription());
      row.addElement(item.getNote());
      row.addElement(String.valueOf(item.attributes[2]));
      row.addElement(String.valueOf(item.getPrice()));
      row.addElement(String.valueOf(item.getIcon()));
      row.addElement(String.valueOf(item.attributes[3]));
      row.addElement(String.valueOf(item.attributes[0]));
      row.addElement(String.valueOf(item.getSlot()));
      row.addElement(String.valueOf(item.getStatValue(2)));
      row.addElement(String.valueOf(item.attributes[2]));
      rows.addElement(row);
    }
    // shopRows and forgeItems share indices, so the cursor selects both.
    shopRows = vectorToRows(rows);
  }

  private static void drawBuyScreen(Graphics g) {
    drawHeader(g, 11);

    // The focus marks the active list's tab, cell 10 plus forgeType.
    WidgetRenderer.drawFocus(g, 11, 10 + forgeType);

    WidgetRenderer.drawWidget(g, 11, 14);

    WidgetRenderer.drawWidget(g, 11, 16);
    // Current gold is shown from stats[14], the same value purchases are checked against.
    WidgetRenderer.drawText(g, new StringBuffer().append(hero.stats[14]).toString(), 11, 28, 17, 16764023, -1, 28);
    // Each visible row draws its name in cell 31 plus 2 per row, its icon in 30 plus 2 per row and
    // its price in 40 plus the row. The icon is drawn before the shared sprite moves.
    for (int i = 0; (i < visibleRows) && (shopCount > i + shopScroll); i++) {
      if (i + shopScroll == shopCursor) {
        WidgetRenderer.drawFocus(g, 11, 23 + i);
      }

      WidgetRenderer.drawText(g, shopRows[(i + shopScroll)][0], 11, 31 + (i << 1), 0, 16764023, -1, 37);

      showIconAt(11, 30 + (i << 1), Integer.parseInt(shopRows[(i + shopScroll)][5]));
      GameCanvas.paintPortrait(g, iconSprite);

      WidgetRenderer.drawText(g, shopRows[(i + shopScroll)][4], 11, 40 + i, 0, 16764023, -1, 40);
    }
    // The description and gauge need at least one row.
    if (shopCount > 0) {
      WidgetRenderer.drawText(g, shopRows[shopCursor][1], 11, 19, 17, 16764023, -1, shopCursor);

      drawGauge(g, 11, 29, shopCount, visibleRows, shopCursor, 16711680);
    }
    // The buy dialog reuses layout 12 from the sell dialog, with its own title text.
    if (purchasing) {
      drawHeader(g, 12);
      WidgetRenderer.drawText(g, "Mua", 12, 5, 17, 8421504, -1, 5);
      WidgetRenderer.drawText(g, shopRows[shopCursor][0], 12, 7, 17, 16764023, -1, 7);
      WidgetRenderer.drawText(g, new StringBuffer().append(buyCount).toString(), 12, 4, 17, 16764023, -1, 4);
      WidgetRenderer.drawText(g, new StringBuffer().append(totalPrice).toString(), 12, 6, 17, 16764023, -1, 6);
    }
    // Both message dialogs use layout 8 with a different text from purchaseMessages.
    if (showBoughtMsg) {
      drawHeader(g, 8);
      WidgetRenderer.drawText(g, purchaseMessages[0], 8, 2, 17, 16764023, -1, skillCursor);
    }
    if (showNoGoldMsg) {
      drawHeader(g, 8);
      WidgetRenderer.drawText(g, purchaseMessages[1], 8, 2, 17, 16764023, -1, skillCursor);
    }
  }
}
