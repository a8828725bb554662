/*
 * Keeps one item container per Inventory object, a Hashtable from Integer position to Ability, and
 * drives the item screens built on such containers: bag, equipment, depot, pet slots, trade rows,
 * combine panel and shop stock. Instance methods store, count, lock, paint and navigate items
 * according to kind and shape, while static methods read keys for each GameState.screenMode and
 * hand the keys between containers through the exit codes that handleKey returns. Confirming an
 * item builds a menu from actionTable; runAction either acts at once or opens the amount or
 * confirm dialog, which records dialogKind so that handleAmountKey or handleConfirmKey can later
 * call execute, where most requests go out through GameState.net. Much state is static and shared
 * by all instances, such as selectedGoods, actionList, actionIndex, amount and the combine slot
 * arrays, so refresh must run on the focused container before a key handler reads selectedGoods.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Inventory {
    /**
     * Holds only filled positions, so size() counts items rather than capacity. For kind 1 the
     * keys are storage positions, reached from display indexes through indexRemap in get and
     * remove, while putGoods stores under whatever position it is handed without remapping.
     */
    private Hashtable goodsMap = new Hashtable();  // 存储物品的哈希表，key是物品的存放位置，value是物品的实例
    
    /**
     * Null means a display index is the position itself. applyFilter rebuilds it as a compact
     * 0,1,2... numbering; only slotAt reads it, so get, findById, countById and the other position
     * scans ignore any filter.
     */
    public Hashtable slotIndexMap = null;  // 筛选后的显示下标到存放位置的映射
    
    /**
     * Draw and edge style: 1 and 4 mark a priced list (isPricedView) whose counts follow
     * showCount, 5 and 6 add the side exit codes in handleGridKey and suppress the scroll bar, and
     * in screenMode 2 a shape 0 list (the bag) gets the selling menu instead of the buying one.
     */
    private int shape;
    
    /**
     * Number of positions every scan walks, 0 to capacity-1. For the bag and depot it may sit
     * below capacityA or capacityB; the cells in between are painted as locked and the cursor can
     * still reach them so they can offer expansion.
     */
    public int capacity;
    
    private int originX;  // 贴图左角x坐标
    private int originY;  // 贴图左角y坐标
    public int columns;  // 列数
    private int rows;  // 行数
    /**
     * First grid row drawn. scrollUp and scrollDown keep the cursor's row inside
     * scrollRow..scrollRow+rows-1, and refresh subtracts scrollRow*columns before placing the
     * pointer.
     */
    private int scrollRow = 0;  // 滚动的行数
    /**
     * Display index of the selected cell. It goes through slotAt, so under a filter it indexes
     * slotIndexMap; for kind 1 it is remapped in get, and for kinds 2 and 3 it is the row used in
     * combineNav and shopNav.
     */
    public int cursor = 0; // 选择的物品下标
    private boolean visible = true;  // 是否可视
    public boolean showCount = false; // 是否显示物品个数
    public boolean selected;
    /**
     * When set, grid counts are painted as count minus locked, the quality colour needs unlocked
     * units, and a confirm on an item whose units are all locked is ignored. clearLocks clears it
     * and pickFromBag sets it on the bag.
     */
    public boolean sellMode = false;
    public int kind;
    /**
     * Chooses the currency checks: 0 compares price with Enemy.boundMoney, 5 and 6 with coins, 2
     * with Enemy.money. Types 0, 5 and 6 also switch to the wide buy layout, 12 to the repute
     * view, 9 sets the last flag of the page request, and the value offsets the currency frame
     * drawn beside prices.
     */
    public static int shopType = 2; // 当前商店类型
    /**
     * Spent on stacked purchases: action 200 and handleAmountKey cap the count at gold divided by
     * the price.
     */
    public static int gold;  //当前主角所有金额
   
    /** Whether the shop buys from the bag (bit 0 of the shop header, 950). */
    public static boolean shopBuys = false;
    /**
     * In screenMode 2 a confirm on a list whose shape is not 0 then offers only actionTable[0]
     * instead of the buying entries.
     */
    public static boolean busy = false;
    
    /** The coins of the purse (0x26e, prop 17). */
    public static int coins = 0;
    
    public static Vector pendingList = new Vector();
    
    public static int shopId = 0;  //商店ID
    
    public static boolean dirty = false;
    public static long lastTime;
    
    /**
     * When exit code 2 leaves the shop list, focus is dropped to null instead of moving down to
     * the secondary list.
     */
    public static boolean keepOpen;
    
    /** Whether the shop's list shows its names and prices (bit 1 of the shop header, 950). */
    public static boolean showNames;
    
    /**
     * Only its length is read here: it seeds the level limit drawn under the equipment view, and
     * null gives a limit of 0 so nothing is drawn.
     */
    public static byte[] counterBytes;
    
    /**
     * Inventory expansion: costBaseA is the slot count pricing starts from, costStepA the flat price per
     * slot, costRateA the per-index surcharge, and capacityA the most slots shown. The B set does
     * the same for the depot.
     */
    public static int costBaseA = 30;
    public static int capacityA = 60;
    public static int costStepA = 50;
    public static int costRateA = 20;
    public static int costBaseB = 20;
    public static int capacityB = 60;
    public static int costStepB = 20;
    public static int costRateB = 15;
    /**
     * 0 matches filterTypes with hasFlag; any other value matches with hasSubType.
     */
    public static byte matchMode;
    public static RoleView shopView;
    
    /**指示面板上物品移动方向的表, 0-上 1-下 2-左 3-右*/
    private static int[][] equipNav = {{0, 2, 0, 1}, {1, 14, 0, 3}, {0, 5, 2, 4}, {3, 4, 1, 7}, {3, 12, 2, 9},
            {2, -1, -1, 14}, {9, -1, 12, 11}, {7, 9, 3, 8}, {8, 10, 7, 8}, {7, 6, 4, 10}, {8, 11, 9, 10},
            {10, -1, 6, -1}, {4, -1, 14, 6}, {0, 6, 4, 14}, {1, -1, 5, 12}};
    /**
     * Maps an equipment display index to its storage position; get and remove apply it when
     * storagePos is false. Example: display 2 reads storage 0 and display 0 reads storage 7.
     * Displays 13 and 14 map to themselves; paint skips storage 13 and draws 14 as a plain frame.
     */
    private static int indexRemap[] = {7, 3, 0, 1, 9, 2, 12, 4, 5, 10, 11, 8, 6, 13, 14};
    // 遍历方向表 0-上 1-下 2-左 3-右
    private static int shopNav[][] = {{2, 1, 0, 3}, {0, -1, 1, 4}, {2, 0, 0, 3}, {2, 4, 0, 3}, {3, -1, 1, 4}};
    
    //该物品栏内选择的物品
    public static Ability selectedGoods;
    /**
     * Item whose use opened the filtered list (the 30108 branch of action 67); action 66 sends it
     * together with the slot chosen afterwards.
     */
    private static Ability pendingGoods;
    public static Enemy enemy;
    public static String titleText;
    public static String detailText;
    /**
     * Returned by equippedFor when the matching slot, or the whole equipment container, is empty,
     * so the stat comparison still runs against a blank Ability instead of being skipped.
     */
    private static Ability emptyGoods = new Ability();
    /**
     * Line count of the info popup text. With visibleRows (at most 8) it bounds scrollOffset to
     * 0..totalRows-visibleRows in scrollInfo.
     */
    public static int totalRows;
    public static int visibleRows;
    private static int scrollOffset;
    private static boolean enemyMode;
    /**
     * Index of the enemy info tab, 0 to subMenuIds.length-1; left and right wrap it and reload the
     * labels.
     */
    public static byte subMenu;
    private static int[] subMenuIds = {504, 1310, 1311};
    /**
     * Text ids of the row captions for the current enemy tab, paired by index with subMenuLabels.
     */
    private static int[] subMenuLabelIds;
    private static String[] subMenuLabels;
    /**
     * First row shown in the enemy info list; handleEnemyKey moves it a page (rowsVisible) at a
     * time, clamped to the label count minus rowsVisible.
     */
    public static int listTop = 0;
    private static int panelX = 0;
    private static int panelY = 0;
    private static int panelW = 0;
    private static int panelH = 0;
    /**
     * Rows shown in the enemy info list; paintEnemyInfo sets 6 when shop stock is on screen and 10
     * otherwise, and handleEnemyKey pages by whatever was last painted.
     */
    private static int rowsVisible = 10;
    public static String[] stepLabels;
    /**
     * Index into stepLabels for the trade banner. handleActionKey moves it from 0 to 1 when it
     * sends the offer and asks for the final confirm at 2; execute kind 9 sets 3.
     */
    public static int dealStep;
    public static int offerMoney;
    public static int partnerMoney;
    /**
     * In trade and depot it marks the money row as having the keys: set when a list returns an
     * exit code and the pointer is hidden, cleared when up or down gives a list the keys, and
     * passed to drawAmount for highlighting.
     */
    public static boolean confirmed;
    public static int depotMoney;
    public static String[] tabTexts;
    public static int[] tabIds;
    public static int tabIndex;
    public static int tabCount;
    
    private static int[][] equipCells;
    
    public static int[] filterTypes;
    
    //-------以下用于记录作战面板上物品下标-----------
    public static int[] slotKeys = new int[10];
    /**
     * Per slot, a flag that keeps an item out of that slot when the item carries it; 0 disables
     * the check. Only putInPanel reads it.
     */
    public static int[] slotExcludeFlags = new int[10];
    /**
     * Per slot stack limit of the combine panel; transferTo uses it as a new stack's maxStack and
     * putInPanel sums it to judge room.
     */
    public static short[] slotLimits = new short[10];
    /**
     * x,y pairs (slot i at 2i and 2i+1) of the ten sub-frames of frame 100, filled by the kind 2
     * constructor and shifted by 70,29 when drawn.
     */
    private static int[] slotPos = new int[20];
    
    public static byte autoRefresh;
    
    /**
     * -1 for none. writeAll sends 1 in the flag byte of this position, action 226 toggles it to
     * the panel cursor, and handleActionKey resets it before a panel request.
     */
    public static int highlightIndex = -1;
    public static String itemName;
    public static String statText;
    public static boolean needsRefresh;
    public static int panelKind;
    
    public static boolean starred;
    /**
     * Dialog kind handed to execute once the amount or confirm dialog is accepted; 0 is a plain
     * notice that execute ignores, and 27, 28 and 29 also choose the cost line drawn in the amount
     * dialog.
     */
    private static int dialogKind;
    /**
     * Upper bound of the amount dialog before the shop-specific cap that handleAmountKey applies.
     */
    private static int maxCount;
    public static int amount;
    private static String dialogPrompt;
    /**
     * Digit mode edits each decimal place on its own wheel (digits, digitCount) with actionIndex
     * as the wheel; otherwise left and right step amount and actionIndex picks yes or no.
     */
    private static boolean digitMode;
    private static byte[] digits;
    private static int digitCount;
    /**
     * When set, the amount dialog shows price times amount; otherwise it shows sellPrice times
     * amount if sellPrice is not zero.
     */
    private static boolean showTotal = false;
    public static String dialogText;
    /**
     * Task id used by confirm kind 21.
     */
    private static int dialogTarget;
    public static String noMoneyText = GameState.getText(1040);
    
    public static String[] slotNames = new String[10];
    /**
     * Combine panel navigation over its ten cells in the same layout as equipNav; a -1 entry
     * resets the cursor to 0 and returns 2.
     */
    private static int[][] combineNav = { 
        {8, 3, 1, 5}, {9, 2, -1, 0}, {1, 3, 1, 4},
        {0, -1, 2, 4}, {5, 3, 2, 5}, {6, 4, 0, -1}, 
        {7, 5, 9, 5}, {-1, 6, 8, 6}, {-1, 9, 9, 7},
        {8, 1, 1, 6} };
    /**
     * Each row is a menu: its entries are text ids shown by paintActions and also the codes
     * switched on in runAction. Every non-empty row ends with 44, which closes the menu; rows 27
     * and 28 are empty. handleKey picks the row from screenMode, kind, shape and item flags; for
     * example a bag item in screenMode 0 outside uiMode 5, of category other than 1, without use 1
     * and without flags 67108864 and 32768 gets row 7: 67, 225, 227, 63, 44.
     */
    private static int[][] actionTable = {{225, 44}, {265, 225, 44}, {200, 225, 44}, {65, 225, 44}, {67, 225, 44},
            {67, 225, 63, 44}, {62, 225, 291, 227, 63, 44}, {67, 225, 227, 63, 44}, {225, 227, 63, 44},
            {238, 239, 225, 44}, {314, 225, 44}, {193, 225, 44}, {194, 225, 44}, {195, 228, 225, 44}, {198, 199, 44},
            {196, 225, 44}, {197, 225, 44}, {200, 203, 204, 225, 44}, {66, 44}, {438, 225, 44}, {200, 225, 44},
            {294, 293, 44}, {226, 225, 44}, {225, 44}, {225, 439, 63, 227, 44}, {196, 225, 291, 44},
            {197, 225, 291, 44}, new int[0], new int[0], {67, 225, 227, 63, 439, 44}, {225, 227, 63, 439, 44}};

    /**
     * Menu currently open, null when none; handleActionMenu and paintActions do nothing while it
     * is null.
     */
    public static int[] actionList;

    /**
     * Shared pointer: the entry in the action menu, the yes/no option in dialogs, and the current
     * wheel in digit mode. Each opener resets it.
     */
    public static int actionIndex;

    /**
     * Id of the item whose info panel was last drawn; cleared when handleInfoKey closes the panel.
     */
    public static int activeId;

    public static Ability lastGoods;

    /** The shop's pages, one list per tab (null until that page arrives); tabIndex is the one shown. */
    public static Vector goodsList = new Vector();
    /** The id shop requests go to: the shop's, or the chosen target's. */
    public static int ownerId;
    /** The shop list's stamp from its header, sent back with a purchase or a sale. */
    public static long serial;
    /** The goods category sent with a purchase. */
    public static int category;
    /** The panel set-up's rank and extra ids. */
    public static int ownerRank;
    public static int[] extraIds = new int[0];
    /** The value the server gives with the status of a panel of a kind above 2. */
    public static int statusValue;
    /** The shop header's start index. */
    public static int startIndex;
    /** Whether the panel may be used; the server clears it with an alert. */
    public static boolean ready;
    /** Set while the bag or the depot is filled again in its sorted order. */
    public static boolean rebuilding;
    /** The flags of the setting groups. */
    public static byte[] settingFlags;
    /** The id of the depot's owner. */
    public static int storageOwnerId;

    /** Shows a system text and keeps it in chat channel channel (0, 5 or 6). */
    public static void addSystemMessage(String text, int channel) {
        // Shows the text as a message and also appends it to the chat log under the given channel
        // with an empty sender and the current time.
        GameState.showMessage(text);
        ChatLog.addLine(0, channel, "", text, GameState.currentTime());
    }

    /** Drops the selected item, the pending and last ones, the action menu and the highlight. */
    public static void resetSelection() {
        selectedGoods = null;
        pendingGoods = null;
        lastGoods = null;
        actionList = null;
        actionIndex = 0;
        highlightIndex = -1;
    }

    /** Drops the shop's pages; the first tab is shown next. */
    public static void resetPages() {
        goodsList.removeAllElements();
        tabIndex = 0;
    }

    /** Starts a new deal or shop: both trade lists, the money and the steps are emptied and the shop's pages dropped. */
    public static void reset() {
        // Both branches of clearTrade empty the two lists and zero both money amounts; nothing
        // happens until both trade lists exist.
        clearTrade(false);
        dealStep = 0;
        confirmed = false;
        resetPages();
    }

    /** reset, and the selection with it. */
    public static void resetAll() {
        reset();
        resetSelection();
    }

    /**
     * A deal opens or closes. Opening it gives it its two lists, a row of four cells each, empty at
     * step 0 with the captions of the steps; closing it gives the bag back the units the deal had
     * locked.
     */
    public static void setOpen(boolean open) {
        if (open) {
            // The offer row uses shape 5 and the partner row shape 6, so right off the partner
            // row's last column returns 4, which handleTradeKey turns into a move to the offer
            // row. The 1 row by 4 column layouts at y 100 and 40 match the rows drawn by
            // paintTrade.
            GameState.tradeOffer = new Inventory(0, 4, 5);
            GameState.tradeOffer.setLayout(1, 4, 80, 100);
            GameState.tradeOther = new Inventory(0, 4, 6);
            GameState.tradeOther.setLayout(1, 4, 80, 40);
            // Runs after both lists exist, so clearTrade inside reset empties these new lists and
            // zeroes the amounts.
            reset();
            stepLabels = new String[] {GameState.getText(1043), GameState.getText(1044), GameState.getText(1045),
                GameState.getText(1046)};
            // No list has the keys at first; up or down in handleTradeKey moves into the offer row
            // or the bag.
            GameState.focused = null;
        } else if (GameState.bag != null) {
            // On close the units the deal locked become free again and the bag leaves sellMode;
            // without a bag nothing is done.
            GameState.bag.clearLocks();
        }
    }

    public Inventory(int kind, int maxCapacity, int shape) {
        this(kind, maxCapacity, shape, null);
    }

    /**
     * The first argument is kind (0 grid, 1 equipment, 2 combine panel, 3 five-slot layout) and the
     * third is shape (draw and edge style). new Inventory(0, n, 2) is therefore a plain grid with
     * shape 2.
     */
    public Inventory(int kind, int maxCapacity, int shape, String name) {
        this.shape = shape;
        this.kind = kind;
        
        capacity = maxCapacity;
        // Kind 2 reads the bounds of the ten sub-frames of frame 100 once and keeps their x,y in
        // the static slotPos, so refresh and paintCombine can place cells without asking again.
        if (kind == 2){
            for (int i = 0; i < 10; i++) {
                int bounds[] = new int[4];
                GameState.sprites.getFrameBounds(100, i, bounds, 0);
                slotPos[i << 1] = bounds[0];
                slotPos[(i << 1) + 1] = bounds[1];
            }
        }else if (kind == 1){
            // equipCells is static and indexed by display index: the top-left corner of each
            // equipment cell.
            equipCells = Layout.equipSlots;
        }
    }
    
    /*
     * 初始化物品栏的行数，列数，左上角坐标
     */
    public final void setLayout(int rows, int columns, int originX, int originY) {
        this.columns = columns;
        this.rows = rows;
        this.originX = originX;
        this.originY = originY;
    }

    /**
     * 加载指定的道具.
     * 
     * @param equip
     *            实例道具
     * @param pos
     *            存放位置
     * @return 是否成功
     */
    public final boolean putGoods(Ability equip, int pos) {
        // While screen 47 is open, repaintCount is set to 3 as the other visible changes here do.
        if (GameState.isScreenOpen(47)) {
            GameState.repaintCount = 3;
        }

        // 表N道具的存放位置
        Integer index = new Integer(pos);

        if (goodsMap.containsKey(index)) {
            
            goodsMap.remove(index);
        }

        // 加载道具实例到哈希表goodsmap.
        goodsMap.put(index, equip);
        // Only the bag updates cooldowns, the shortcut bar total for this id and the filtered pet
        // gear view; other containers store silently, which lets refreshFiltered fill filteredBag
        // through putGoods without recursing.
        if (this == GameState.bag) {
            Cooldowns.refresh(equip.id);
            ShortcutBar.setCount(equip.id, GameState.bag.countById(equip.id));
            refreshFiltered();
        }
        // Always true; an existing entry at pos is replaced.
        return true;
    }
    /**
     * Only kind 2 has closed slots: a combine slot whose static key is -1 takes nothing, so
     * freeSlots and findSlot skip it.
     */
    private boolean isSlotOpen(int pos){
        if(kind==2&&slotKeys[pos]==-1){
            return false; 
        }
        return true;
    }
    /**
     * Counts open positions under capacity that hold no item. paintShopSide shows capacity minus
     * this as the used count; for example capacity 40 with 33 items gives 7 free and shows 33/40.
     */
    public final int freeSlots() {
        int count = 0;
        for (int i = 0; i < capacity; i++) {
           if(!isSlotOpen(i)) continue; 
           if (get(i, false) == null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first position, in position order, that either holds the same id below its
     * maxStack or is empty and open (for kind 2 the item must also carry that slot's key flag); -1
     * if none. Because both cases share one scan, an empty position 2 wins over a partial stack at
     * 5, which is why transferTo fills partial stacks on its own before calling this.
     */
    private int findSlot(Ability item) {
        for (int i = 0; i < capacity; i++) {
            if(!isSlotOpen(i)) continue; 
         Ability goods = get(i, false);
         if (goods != null) {
             if (item.id == goods.id) {
                 if (goods.maxStack > goods.count) {
                     return i;
                 }
             }
         } else {
             if(kind==2){//过滤取出合成槽中不需要的物品
                 if(item.hasFlag(slotKeys[i])){
                     return i;
                 }
             }else{
                 return i;                 
             }
     }
        }
        return -1;
	}

    /**
     * Calls update with the same count on every stack of this id, so several stacks of one id all
     * receive it.
     */
    public final void updateById(int id, int count) {
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null) {
                if (a.id == id) {
                    a.update(count);
                }
            }
        }
    }

    /**
     * Two passes so the count byte can go first: then each entry with a positive locked count is
     * written as id int, slot byte and locked int.
     */
    public final void writeLocked() {
        int count = 0;
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null && a.locked > 0)
                count++;
        }
        GameState.net.writeByte((byte) count);
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null && a.locked > 0) {
                GameState.net.writeInt(a.id);
                GameState.net.writeByte(a.slot);
                GameState.net.writeInt(a.locked);
            }
        }
    }

    /**
     * Writes cmd, the number of filled positions as a byte, then each item's id. An item with
     * positions adds their count and, for each non-zero position value, its high and low bytes,
     * the container index i and 1 if i is highlightIndex; zero values are skipped. Items without
     * positions write only the id. Always returns true.
     */
    public final boolean writeAll(byte cmd) {
        int count = 0;
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null) {
                count++;
            }
        }
        GameState.net.writeByte(cmd);
        GameState.net.writeByte((byte) count);
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null) {
                GameState.net.writeInt(a.id);
                int n = a.positionCount();
                if (n > 0) {
                    GameState.net.writeByte((byte) n);
                    for (int j = 0; j < a.positions.length; j++) {
                        if(a.positions[j] == 0) continue;
                        GameState.net.writeByte((byte) (a.positions[j] >> 8));
                        GameState.net.writeByte((byte)(a.positions[j]));
                        GameState.net.writeByte((byte) i);
                        GameState.net.writeByte((byte) (i == highlightIndex ? 1:0));
                    }
                }
            }
        }
        return true;
    }
    /**
     * Zeroes locked on every item and leaves sellMode, so counts are shown in full again.
     */
    public final void clearLocks() {
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null && a.locked > 0) {
                a.locked = 0;
            }
        }
        sellMode = false;
    }

    /**
     * 卸载指定的道具.
     * 
     * @param pos
     *            道具的存放位置
     * @return 是否成功
     */
    public final boolean remove(int pos, boolean storagePos) {
        // Display indexes of the equipment view are turned into storage positions here, the same
        // way get does it.
        if(kind==1&&!storagePos)
        pos=indexRemap[pos];
        //表N道具的存放位置
        Integer index = new Integer(pos);

        // Removal on the bag refreshes cooldown, shortcut total and filtered view like putGoods. A
        // missing position changes nothing, and the method returns true either way.
        if (goodsMap.containsKey(index)) {
            Ability goods = (Ability)goodsMap.get(index);
            goodsMap.remove(index);
            if (this == GameState.bag) {
                Cooldowns.refresh(goods.id);
                ShortcutBar.setCount(goods.id, GameState.bag.countById(goods.id));
                refreshFiltered();
            }
            new StringBuffer().append("to delete goods is successful").append(GameState.getText(965)).append(pos).toString();
        } else {
            new StringBuffer()
                    .append("to delete goods fail")
                    .append(GameState.getText(965)).append(pos).toString();
        }
        return true;
    }
    /**
     * Takes count units from the stack at display index pos: a count at least the stack's removes
     * the whole entry through remove, which does the bag refreshes itself; otherwise the count
     * drops, e.g. 5 minus 2 leaves 3, and the bag's cooldown and shortcut total are refreshed
     * here. The bag's filtered view is refreshed in both branches. An empty position does nothing.
     */
    public final boolean removeCount(int pos, int count, boolean remove) {
        Ability goods=get(pos,false);
        if(goods!=null){
            if (goods.count <= count) {
                remove(pos, false);
           } else {
                goods.count -= count;
               if (this == GameState.bag) 
                {                      
                    Cooldowns.refresh(goods.id);
                    ShortcutBar.setCount(goods.id, GameState.bag.countById(goods.id));
                }
           }
           if (this == GameState.bag) {
               refreshFiltered();
           }
        }
        return true;
    }
    /**
     * 获得包含的道具个数.
     * @return 道具的个数
     */
    public final int size() {
        return goodsMap.size();
    }

    /**
     * 清空.
     */
    public final void clear() {
        // A kind 2 clear also closes all ten combine slots; since slotKeys is static, this affects
        // every kind 2 container at once.
        goodsMap.clear();
        if(kind==2){
            for(int i=0;i<10;i++){
                slotKeys[i]=-1;
            }
        }
    }

    /**
     * 设置指定道具的描述.
     * @param id 要找的道具id
     * @param description 要设置的描述
     */
    public final void setDescription(int id, String description) {
        // Sets the description on every stack of this id.
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null) {
                if (a.id == id) {
                    a.description=description;
                }
            }
        }
    }
    /**
     * 刷新筛选后的临时物品栏
     */
    public static void refreshFiltered(){
        // Runs only while the pet gear's filtered view is the secondary inventory. It rebuilds that
        // view from the bag, placing matching items with count > 0 at positions 0, 1, 2 and so on.
        if(GameState.screenMode == 8 && GameState.secondary == GameState.filteredBag){
            int capacity=GameState.bag.capacity;
        if(GameState.filteredBag==null){
            GameState.filteredBag=new Inventory(0,capacity,2);
            GameState.filteredBag.setLayout(3, 8, 34, 188);
        }else{
            GameState.filteredBag.clear();
            GameState.filteredBag.goodsMap.clear();
        }
        int next=0;
        for(int i=0;i<capacity;i++){
            Ability goods=GameState.bag.get(i,false);
            if(goods!=null){
                if((goods.type & 0x4000) == 16384||goods.isPetGear()){                    
                    if(goods.count>0){
                        // The same Ability objects are stored in both inventories, so changes
                        // through one show in the other. putGoods on filteredBag does not call
                        // back here, because that side effect is only for GameState.bag.
                        GameState.filteredBag.putGoods(goods,next);
                        next++;
                    }
                }
            }
        }
        Inventory filtered = GameState.filteredBag;
        GameState.secondary=filtered;
        GameState.focused=filtered;
        filtered.refresh();
        }        
    }
    /**
     * Resolves a display index: directly without a filter, through slotIndexMap with one, and null
     * when the index has no entry. Example: map {0->4, 1->9} makes index 1 read position 9 and
     * index 2 read nothing.
     */
    private Ability slotAt(int i){
        int index = -1;
        if(slotIndexMap == null){
            index = i;
        }else if(slotIndexMap.get(new Integer(i)) != null){
            index = ((Integer)slotIndexMap.get(new Integer(i))).intValue();
        }
        
        if(index == -1){
            return null;
        }else{
            return get(index,false);
        }
    }
    /**
     * 获得指定存放位置的道具.
     * @param pos 表N道具的存放位置.
     * @return 道具实例.
     */
    public final Ability get(int pos,boolean storagePos) {
        // storagePos false means pos is a display index and is translated for kind 1; true means
        // pos is already a storage position, as used by equippedFor and equipped with equipPos.
        // For other kinds the flag has no effect.
        if(kind==1&&!storagePos){
            pos=indexRemap[pos];
        }
        Integer index = new Integer(pos);

        // 查找哈希表中是否有存道具.
        if (goodsMap.containsKey(index)) {
            return (Ability)goodsMap.get(index);
        }
        return null;
    }
    public final Ability getSlot(int index) {
        return get(index,false);
    }
    /**
     * First stack of this id in position order, or null.
     */
    public final Ability findById(int itemId) {
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null) {
                if (a.id == itemId) {
                    return a;
                }
            }
        }
        return null;
    }
    /**
     * Sums counts over all stacks of the id, e.g. stacks of 20 and 7 give 27; a non-positive id
     * gives 0. putGoods, remove and removeCount use it for the shortcut bar total after each bag
     * change.
     */
    public final int countById(int itemId) {
        int count = 0;
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null && a.id == itemId && itemId > 0) {
                count += a.count;
            }
        }
        return count;
    }
    /**
     * 设置指定道具的时间
     * @param id   物品的ID
     * @param time 新的时间值
     */
    public final void setExpire(int id, long time) {
        // Sets the expiry on every stack of the id and skips non-positive ids; paintCells hands
        // expireTime to the cooldown overlay.
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null) {
                if (a.id == id && id > 0) {
                    a.expireTime = time;
                }
            }
        }
    }

    /**
     * Sums the counts of all items carrying the flag, across stacks.
     */
    public final int countByFlag(int propId) {
        int quantity = 0;
        for (int i = 0; i < capacity; i++) {
            Ability equip = get(i, false);
            if (equip != null && equip.hasFlag(propId)) {
                quantity += equip.count;
            }
        }
        return quantity;
    }

    /**
     * Besides moving to the first cell and the top row, it sets GameState.screenMode back to 0.
     */
    public final void resetCursor() {
        cursor = 0;
        scrollRow = 0;
        GameState.screenMode = 0;
    }
    /**
     * Gives this list the input: its frame shows, and the selected item and the pointer are
     * refreshed.
     */
    public final void activate() {
        selected = true;
        refresh();
        GameState.repaintCount = 3;
    }
    public static int extraValue;
    /**
     * 刷新道具信息.
     */
    public final void refresh() {
        Widgets.cursorStyle = 13;
        titleText = "";
        detailText = "";
        // selectedGoods is static, so refreshing any container replaces the one item every painter
        // and key handler acts on; handlers rely on the focused container having been refreshed
        // first.
        selectedGoods = slotAt(cursor);

        // An item whose units are all locked is treated like an empty cell: no detail text and the
        // left soft key is cleared.
        if (selectedGoods != null && selectedGoods.count - selectedGoods.locked > 0) {
            // The empty string marks the request as sent, so the description is asked for only
            // once per item.
            if (selectedGoods.description == null) {
                selectedGoods.description = "";
                GameState.net.sendNumber(selectedGoods.id);
            }
            detailText = selectedGoods.prefix(true) + "^"
                    + selectedGoods.quality + selectedGoods.name + "^"
                    + selectedGoods.quality;

            buildDetail();
            // For this type, attrs[0..3] are appended as two value/value pairs, the second value
            // of each pair in the colour codes ^g and ^r.
            if (selectedGoods.type == 536870912) {
                detailText += " " + selectedGoods.attrs[0] + "/" + "^g"
                        + selectedGoods.attrs[1] + "^g" + " "
                        + selectedGoods.attrs[2] + "/" + "^r"
                        + selectedGoods.attrs[3] + "^r";
            }
            GameState.setSoftKeys(4, 5);
        } else {
            GameState.setSoftKeys(-1, 5);
        }
        if(kind==1){
            // Display index 13 gets no pointer move, matching paint, which skips storage position
            // 13.
            if(cursor!=13){
            GameState.setCursor(equipCells[cursor][0]-1,equipCells[cursor][1]-1);
            }
        }else if(kind==2){//合成界面焦点设置
            if(cursor<0){
                cursor=0;
            }
            // 70,29 is where paintCombine draws frame 100, so slot offsets become screen
            // coordinates; the -1 matches the equipment pointer offset.
            GameState.setCursor(slotPos[cursor << 1]+70-1,
                   slotPos[(cursor << 1) + 1]+29-1);
        }else if(kind==3){
            if(cursor<0){
                cursor=0;
            }
            GameState.setCursor(Layout.petSlots[cursor][0],Layout.petSlots[cursor][1]);
        }else{
        // Grid pointer: the cell relative to the first visible row, split into row and column and
        // stepped by cell size plus gap. Example: 8 columns, cursor 19 and scrollRow 1 give cell
        // 11, row 1, column 3, so x is originX+60 and y originY+20 with the default 18/2 metrics.
        // The buy view steps by 88 and 48 and adds 10.
        int cell = cursor - scrollRow * columns;
        int y = cell / columns;
        int x = cell % columns;
        int[] values = cellMetrics();
        int finalX = originX + x * (values[0] + values[2]);
        int finalY = originY + y * (values[1] + values[3]);
        if (isShopBuyView()) {
            finalX += 10;
            finalY += 10;
        }
        GameState.setCursor(finalX, finalY);
        }
    }

    /**
     * 设置容量
     */
    public final void setCapacity(int capacity) {
        this.capacity = capacity;
    }
    /**
     * 渲染控制.
     * 
     * @param g
     *            Graphics对象.
     */
    public final void paint(Graphics g) {

        if (!visible) {
            return;
        }
        // Equipment view: index is the display index used for the layout and names, and pos the
        // storage position used for the rules.
        if(kind==1){
            // scoredFull stays 1 only when every scored position holds an item; levelLimit starts
            // at counterBytes' length and drops to the smallest minLevel among scored items. The
            // limit is drawn only when both hold, e.g. length 10 with minLevels 7 and 12 draws
            // (7), and minLevels 12 and 15 draw (10).
            int scoredFull=1;
            int levelLimit=0;
            byte[] limitData=counterBytes;
            if(limitData != null){
                levelLimit=limitData.length;
            }
            // The player's figure is left out in screenMode 1.
            if(GameState.screenMode != 1){
                GameState.player.drawFigure(g, 75, 50, false);
            }
            ImageCache.get(23);
            for(int index=0;index<capacity;index++){
                int pos=indexRemap[index];
                // Storage position 13 is neither drawn nor framed; position 14 is drawn as frame
                // 89 of image 23 whether filled or not, and gets no cell border.
                if(pos==13){
                    continue;
                }
                Ability a = get(index,false);
                int color=5658709;
                if(a!=null){
                    if(pos==14){
                        ImageCache.get(23).drawFrame(g, 89, equipCells[index][0],equipCells[index][1], 0);
                    }else{
                        a.draw(g, equipCells[index][0]+1,equipCells[index][1]+1,false,false);
                    }
                    if(a.quality>0){
                        color=a.qualityColor();
                    }
                    if(isScoredSlot(pos)){
                        if(a.minLevel<levelLimit){
                            levelLimit=a.minLevel;
                        }
                    }
                }else{
                    if(isScoredSlot(pos)){
                        scoredFull=0;
                    }
                    if(pos==14){
                        ImageCache.get(23).drawFrame(g, 89, equipCells[index][0], equipCells[index][1], 0);                        
                    }else{
                    TextDraw.setColors(g, 7820825, 0, -1);
                    // Empty cells show the slot name from Names.slotNames, looked up by display
                    // index.
                    TextDraw.drawString(g, Names.slotNames[index], equipCells[index][0] + 9,
                            equipCells[index][1] + 9, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if(pos!=14){
                Widgets.drawCell(g, equipCells[index][0], equipCells[index][1], 18, 18, -1, 262144, color, -1, -1, false, -1);
            }}
            if(scoredFull!=0&&levelLimit>0){
                TextDraw.setColors(g, -4426732, Widgets.OUTLINE, -1);
                TextDraw.drawString(g,"(" + levelLimit + ")", equipCells[14][0] + 9 + 4,equipCells[14][1] + 9, Graphics.LEFT | Graphics.VCENTER);
            }
            // The static enemy must be set before an equipment view is painted.
            if(enemy.state==0){
            Widgets.drawEnemy(g, enemy);
            }  
            
        }
        else if(kind==2){
            paintCombine(g);
            return;
        }else if(kind==3){
            paintShop(g);
        }else {
            paintGrid(g);
    }    
        
    }

    /**
     * Draws 13 rows of RoleView from scrollTop. Indexes below 30 are formatted by kind: 0 through
     * formatValue, 2 as text 1277 plus the value, 24 to 28 as percent, others raw; 30 and 31 are
     * plain and 32 shows values[33]/values[32]. Indexes from 33 draw nothing and do not advance,
     * so the last page may end in blank rows.
     */
    public static void paintRoleInfo(Graphics g) {
        Widgets.drawWindow(g, 23, 35, 194, 239, false, null, false,
                false, null);
        TextDraw.setColors(g, 0, -13870883, -1);
        Widgets.drawRows(g, 25, 37, 180, 234,
                13, new int[] { 1, 1 });
        int offset = RoleView.scrollTop;
        for (int i = 0; i < 13; i++) {
            TextDraw.setColors(g, Widgets.TEXT, Widgets.OUTLINE, -1);
            if (offset < 30) {
                TextDraw.drawAt(g, RoleView.labels[offset], 30, 41 + i * 18);
                if (offset == 0) {
                    TextDraw.drawString(g, RoleView.formatValue((int) RoleView.values[offset]), 120,
                            41 + i * 18, 4);
                } else if (offset >= 24 && offset < 29) {
                    TextDraw.drawString(g, StringUtil.percent((int) RoleView.values[offset]), 120,
                            41 + i * 18, 4);
                } else if (offset == 2) {
                    TextDraw.drawString(g, GameState.getText(1277+(int) RoleView.values[offset]), 120,
                            41 + i * 18, 4);
                } else {
                    TextDraw.drawString(g, "" + RoleView.values[offset], 120, 41 + i * 18,
                            Graphics.LEFT);
                }
                offset++;
            } else if(offset>=30&&offset<33){
                if(offset==32){
                    TextDraw.drawAt(g, RoleView.labels[offset], 30, 41 + i * 18);
                    TextDraw.drawString(g, ""+RoleView.values[offset+1] + "/" + RoleView.values[offset], 120,
                            41 + i * 18, Graphics.LEFT);
                } else {
                    TextDraw.drawAt(g, RoleView.labels[offset], 30, 41 + i * 18);
                    TextDraw.drawString(g, "" + RoleView.values[offset], 120,
                            41 + i * 18, Graphics.LEFT);
                } 
                offset++;
            }
        }
        Widgets.drawScrollBarFocus(g, 207, 39, 8, 234, RoleView.scrollTop,
                RoleView.labels.length - 13, RoleView.infoOpen);
    }
    /**
     * Kind 3 view: a framed portrait with RoleView.name and shopView's avatar, then the five cells
     * of Layout.petSlots with the clip restored to the full 240x320 screen first.
     */
    private void paintShop(Graphics g){
        Widgets.drawFrame(g, 40, 50, 48, 48, 220,true,942557518);
        TextDraw.setStyle((byte) 0);
        g.setColor(Widgets.TEXT);
        TextDraw.drawString(g,RoleView.name, 64, 103, Graphics.HCENTER);
        TextDraw.setStyle((byte) 1);
        if(shopView!=null){
            Avatar avatar=shopView.avatar;
            if(avatar!=null){
                shopView.drawAvatar(g,64,86);
                shopView.endDraw();
                g.setClip(0, 0, 240, 320);
            }
        }
        for(int i=0;i<5;i++){
            Ability goods=get(i,false);
            // Stored items are drawn at their own slot field, which must be 0..4. Empty cells,
            // found by loop index, get the label GameState.getText(587+i).
            if(goods!=null&&goods.slot>=0&&goods.slot<5){
               goods.draw(g, Layout.petSlots[goods.slot][0] + 3, Layout.petSlots[goods.slot][1] + 1, false, false);
            }else if(goods==null){
                TextDraw.setColors(g,7820825, 0, -1);
                TextDraw.drawString(g, GameState.getText(i+587), Layout.petSlots[i][0] + 9,
                        Layout.petSlots[i][1] + 9, Graphics.HCENTER | Graphics.VCENTER);
                }
            Widgets.drawSlotFrame(g, Layout.petSlots[i][0], Layout.petSlots[i][1]); 
        }
    }
    
    
    /**
     * True in screenMode 2 for shop types 0, 5 and 6; it switches cell metrics, pointer offset,
     * price boxes and the scroll bar to the wide buy layout.
     */
    public static boolean isShopBuyView() {
        if (GameState.screenMode == 2
                && (shopType == 0
                    || shopType == 5||shopType==6)) {
            return true;
        }
        return false;
    }
    private static boolean isShopReputeView(){
        if (GameState.screenMode == 2 && shopType == 12) {
            return true;
        }
        return false;
    }
    /**
     * Storage positions 0 to 7, 9 and 11 count toward the level line drawn under the equipment
     * view.
     */
    private static boolean isScoredSlot(int pos){
        if(pos==0||pos==1||pos==2||
           pos==3||pos==4||pos==5||
           pos==6||pos==7||pos==9||
           pos==11){
            return true;
        }
        return false;
    }
    /**
     * The buy view draws the stock with gaps 70 and 30 around 18-pixel cells, giving steps of 88
     * and 48, the same as cellMetrics' 85+3 and 34+14 that place the pointer; the bag's
     * used/capacity is shown at the foot.
     */
    public static void paintShopSide(Graphics g) {
        if (isShopBuyView()) {
            // 显示背包上限
             Widgets.drawPanel(g, 20, 62, 202, 213, false, "", false);
             GameState.shopStock.paintCells(g, 36, 78, 70, 30, 2);

            TextDraw.setColors(g, Widgets.TEXT, Widgets.TEXT, -1);
            String title = GameState.getText(916) + ":";
            int titleWidth = TextDraw.stringWidth(title);
            TextDraw.drawString(g, title, 160, 280, Graphics.TOP | Graphics.LEFT);
            TextDraw.drawString(g, (GameState.bag.capacity - GameState.bag.freeSlots()) + "/" + GameState.bag.capacity,
                    titleWidth + 160, 280, 20);
        } else {
            GameState.shopStock.paintGrid(g);
        }
    }
    //普通渲染
    private void paintGrid(Graphics g){
        paintCells(g,originX,originY,2,2,0);
    }
    /**
     * originX and originY here are the drawing origin and may differ from the fields (trade rows
     * pass their own), while the frame panel still uses the fields. Cells from scrollRow*columns
     * are drawn rows by columns, with offset added to each.
     */
    private void paintCells(Graphics g, int originX, int originY, int gapX, int gapY, int offset) {
        if (selected) {
            if (GameState.currentScreen() != 59 && GameState.currentScreen() != 51){
                Widgets.drawPanel(g, this.originX - 6, this.originY - 6, 20 * columns + 24,
                        20 * rows + 12, false, "", false);
            }else{
                Widgets.drawPanel(g, this.originX - 6, this.originY - 6, 20 * columns + 12,
                        20 * rows + 12, false, "", false);
            }
        }
        
        int index = scrollRow * columns;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {

                int itemIndex = index + i * columns + j;
                int color = 5658709;
                int x = originX + j * (gapX + 18) + offset;
                int y = originY + i * (gapY + 18) + offset;
                // Cells past capacity are drawn only for the bag below capacityA and the depot
                // below capacityB, as a lock glyph raised by one pixel; elsewhere they are
                // skipped, border included. Example: bag capacity 40 with capacityA 60 shows locks
                // on cells 40 to 59.
                if (itemIndex >= capacity) {
                    if ((this != GameState.bag || itemIndex >= capacityA) && (this != GameState.depot || itemIndex >= capacityB)) {
                        continue;
                    }
                    y--;
                    TextDraw.setColors(g, -5041, -6924519, -1);
                    TextDraw.drawString(g, "锁", x + 9, y + 9, Graphics.HCENTER | Graphics.VCENTER);
                    
                }else
                {
                    Ability goods = slotAt(itemIndex);
                    if (goods != null) {
                        // In sellMode the quality colour appears only while unlocked units remain.
                        int number = sellMode ? goods.count - goods.locked : goods.count;
                        // 道具标识方框颜色的设置
                        if (goods.quality > 0 && number > 0) {
                            color = goods.qualityColor();
                        }

                        // Shapes 1 and 4 show the stack count only with showCount, otherwise 1;
                        // other shapes draw normally, or with the unlocked count in sellMode.
                        if (shape != 1 && shape != 4) {
                            if (sellMode) {
                                goods.drawCount(g, x, y, goods.count - goods.locked,
                                                false, true);
                            } else {
                                goods.draw(g, x, y, false, true);
                            }
                        } else if (showCount) {
                            goods.drawCount(g, x, y, goods.count, false,
                                    goods.maxStack > 1);
                        } else {
                            goods.drawCount(g, x, y, 1, false, goods.maxStack > 1);
                        }
                        ItemGridScreen.drawCooldownOverlay(g, x, y, System.currentTimeMillis(),
                                goods.expireTime, goods.cooldown);
                        int textX = x + 18 + 2;
                        TextDraw.setColors(g, -597591, -10663380, 4);
                        String nameText = "^" + goods.quality + goods.name + "^" + goods.quality;
                        // Names get a box eight spaces wide; the selected item scrolls across its
                        // full width while the others stay clipped to the box.
                        int nameWidth = TextDraw.charWidth(' ') << 3;
                        int h = TextDraw.stringHeight(goods.name);
                        // Names and the line under them show only when the shop asks for names and
                        // never on the secondary list: screenMode 5 shows the stack count when
                        // above 1, other modes the currency frame 44+shopType and the price.
                        if(showNames && this != GameState.secondary){
                            if(goods==selectedGoods){
                                Widgets.drawScrollingText(g, nameText, TextDraw.stringWidth(goods.name), textX, y, nameWidth, h,true,0);
                            }
                            else{
                                Widgets.drawScrollingText(g, nameText, nameWidth, textX, y, nameWidth, h,true,0);
                            }
                            int textY = y + h;
                            if(GameState.screenMode == 5 && goods.count > 1){//捡取装备时显示堆叠个数
                                TextDraw.drawString(g, GameState.getText(1100) + goods.count, textX, textY, 0);
                            }else if(GameState.screenMode != 5) {//其它界面显示使用等级需求
                                int width = GameState.sprites.frameWidth(44);
                                GameState.sprites.drawFrame(g, 44+shopType, textX, textY, 0);
                                TextDraw.drawString(g, ""+goods.price, textX+width, textY, 0);
                            }
                        }
                    }
                    if (isShopBuyView()) {
                        Widgets.drawPriceBox(g, x - (offset << 2), y - (offset << 2), 85, 34);
                    }
                }
                // 设置各个选中项
                Widgets.drawCell(g, x, y, 18, 18, -1, 7891016, color, -1, -1, false, -1);
            }
        }
        //渲染滚动条
        if (shape != 5 && shape != 6) {
            int cellCount = capacity;
            if (this == GameState.bag) {
                cellCount = capacityA;
            } else if (this == GameState.depot) {
                cellCount = capacityB;
            }
            int cursorRow = cursor / columns;
            int rowsNeeded=cellCount/columns+(cellCount%columns==0?0:1);
            int viewHeight = 20 * rows;
            if (isShopBuyView()) {
                int h = (gapY + 18) * rows;
                Widgets.drawScrollBar(g, originX + 1 + columns * (gapX + 18) - (offset << 1), originY - (offset << 1), 9, h, cursorRow, rowsNeeded);
                return;
            }
            if (GameState.currentScreen() != 59 && GameState.currentScreen() != 51) {
                Widgets.drawScrollBar(g, originX + 20 * columns + 2, originY, 9, viewHeight, cursorRow, rowsNeeded);
                return;
            }
            Widgets.drawScrollBar(g, originX + 20 * columns, originY, 9, viewHeight, cursorRow, rowsNeeded);
        }
    }
    /**
     * Returns 0 when the key is handled here, otherwise an exit code for the caller: 1 off the top
     * or left, 2 off the bottom or at a -1 nav entry, 3 and 4 from the side edges of shapes 5 and
     * 6. A confirm (mask 196608) is handled first and always returns 0.
     */
    private int handleKey(boolean isPainter){
        if (GameState.isKeyPressed(196608)) {
            
            if (selectedGoods != null) {
                
                // Empty stacks, and in sellMode stacks whose units are all locked, ignore the
                // confirm.
                if(selectedGoods.count<=0) return 0;               
                if (sellMode
                        &&selectedGoods.count-selectedGoods.locked <= 0)
                    return 0;
                // Labelled so that screenMode 4 can leave after opening its notice without the
                // soft keys and menu being set.
                choose: {
                // Category 3 items skip the menu and open the info panel directly.
                if(selectedGoods.category == 3){
                    openInfo(false, true);  
                }else if(slotAt(cursor)!=null){
                    //选择道具
                      actionList=null;
                      // Picks the menu row. Modes and kinds not handled leave actionList null;
                      // then no menu opens, though the soft keys are still set.
                      switch(GameState.screenMode){
                      case 0:
                          if(kind==1){
                              actionList=actionTable[3];
                          } else if(kind==0){
                              if(GameState.uiMode!=5){
                                  if(selectedGoods.category==1){
                                      actionList=actionTable[6];
                                  } else if(selectedGoods.hasUse((short)1)){
                                      if(!selectedGoods.hasFlag(67108864)&&!selectedGoods.hasFlag(32768)){
                                          actionList=actionTable[8];
                                      }else{
                                          actionList=actionTable[30];
                                      }
                                  }else if(!selectedGoods.hasFlag(67108864)&&!selectedGoods.hasFlag(32768)){
                                      actionList=actionTable[7];
                                  }else{
                                      actionList=actionTable[29];
                                  }
                              }else{
                                  actionList=actionTable[18];
                              }
                          }
                          break;
                      case 1:
                          if(kind==1){
                              actionList=actionTable[0];
                          }
                          break;
                      case 2:
                          // In the shop, the bag (shape 0) gets the selling row 1 only when the
                          // shop buys and shopType is not 0; other lists get buying rows 17 or 2
                          // unless busy.
                          if(shape==0){
                              if(shopType==0){
                                  actionList=actionTable[0];
                              }else if(shopBuys){
                                  actionList=actionTable[1];
                              }else{
                                  actionList=actionTable[0];
                              }
                          }else{
                              if(busy){
                                  actionList=actionTable[0];
                              }else if(shopType==0){
                                  actionList=actionTable[17];
                              }else{
                                  actionList=actionTable[2];
                              }
                          }
                          break;
                      // Item panel mode: bag items choose by flags and panelKind, panel items by
                      // lock state and flags.
                      case 3:
                           if(GameState.focused==GameState.bag){
                               if(selectedGoods.hasFlag(67108864)){
                                   if(panelKind==9){
                                       actionList=actionTable[0];
                                   }else{
                                       actionList=actionTable[15];
                                   }
                               }else if(selectedGoods.hasFlag(134217728)){
                                   actionList=actionTable[0];
                               }else{
                                   actionList=actionTable[15];
                               }
                           }else if(GameState.focused==GameState.bag){
                                   if(selectedGoods.hasFlag(67108864)){
                                       actionList=actionTable[25];
                                   }else if(selectedGoods.hasFlag(134217728)){
                                       actionList=actionTable[0];
                                   }else{
                                       actionList=actionTable[15];
                                   }
                           }else if(panelKind==9){
                               if(get(cursor,false).isLocked()){
                                   actionList=actionTable[23];
                               }else if(selectedGoods.hasFlag(67108864)){
                                   actionList=actionTable[26];
                               }else{
                                   actionList=actionTable[16];
                               }
                           }else if(panelKind!=8&&panelKind!=7){
                               if(selectedGoods.hasFlag(67108864)){
                                   actionList=actionTable[26];
                               }else{
                                   actionList=actionTable[16];
                               }
                           }else{
                               if(get(cursor,false).isLocked()){
                                   actionList=actionTable[23];
                               }else if(selectedGoods.hasFlag(67108864)){
                                   actionList=actionTable[26];
                               }else{
                                   actionList=actionTable[16];
                               }
                           }                 
                      break;
                      // screenMode 4: category 1 gets row 9; anything else gets notice 237 and no
                      // menu.
                      case 4:
                          if(selectedGoods.category==1){
                              actionList=actionTable[9];
                              break;
                          }
                          openConfirm(GameState.getLabel(237), 0, -1);
                          break choose;
                      // At step 0 the offer row (shape 5) gets row 11, whose 193 takes units back,
                      // and other lists row 10, whose 314 offers units; later steps only show
                      // info.
                      case 5:
                          if(dealStep==0){
                              if(shape==5){
                                  actionList=actionTable[11];
                              }else{
                                  actionList=actionTable[10];
                              }
                          }else{
                              actionList=actionTable[0];
                          }
                          break;
                      // Depot: bag items get row 12 (194) and depot items row 13 (195 and 228).
                      case 6:
                          if(GameState.focused==GameState.bag){
                              actionList=actionTable[12];
                          }else{
                              actionList=actionTable[13];
                          }
                          break;
                      case 7:
                          if(kind==3){
                              actionList=actionTable[0]; 
                          } 
                          break;
                      // screenMode 8 mirrors screenMode 0 for pet views, without the flag-based
                      // rows.
                      case 8:
                          if(kind==3){
                              actionList=actionTable[3]; 
                          }else if(kind==0){
                             if(selectedGoods.category==1){
                                 actionList=actionTable[6];
                             } else if(selectedGoods.hasUse((short)1)){
                                 actionList=actionTable[8]; 
                             }else{
                                 actionList=actionTable[7];
                             }
                          }
                          break;
                      case 9:
                          if(GameState.focused==GameState.bag){
                              actionList=actionTable[19];
                          }
                          break;
                      default:
                          break;
                      }
                    actionIndex = 0;
                    GameState.setSoftKeys(4, 5);
                      if(actionList!=null){
                      GameState.uiMode = 1;
                      }
                }
                }
                GameState.repaintCount=3;     
                
            } else if (GameState.focused.kind == 1) {
                if (this.cursor == 14) {
                    GameState.showMessage(GameState.getText(997));
                }
            } else if (this == GameState.bag && GameState.bag.capacity < capacityA) {
                // 增加背包位置
                openAmountDialog(GameState.getText(1273), 27, 1,
                        capacityA - GameState.bag.capacity, false, true);
            } else if (this == GameState.depot && GameState.depot.capacity < capacityB){
                // 增加仓库位置
                openAmountDialog(GameState.getText(1274), 28, 1,
                        capacityB - GameState.depot.capacity, false, true);
            }
             return 0;
        }
        if(kind==1){
            // Equipment moves through equipNav; leaving keeps the cursor where it was, unlike
            // kinds 2 and 3, which reset it to 0.
            int toward = direction();
            if (toward == -1){
                return 0;
            }
            int nextPos = equipNav[cursor][toward];
            if (nextPos == -1) {
                return 2;
            }
            cursor = nextPos;
            refresh();
            return 0;
        }
        if(kind==2){
            int toward = direction();
            if (toward == -1){
                return 0;
            }
            int nextPos = combineNav[cursor][toward];
            if (nextPos == -1) {// 到达目标边界
                cursor = 0;
                return 2;
            }
            cursor = nextPos;
            refresh();
            return 0;
        }
        if(kind==3){
            if(cursor<=0){
                cursor=0;
            }   
            int toward=direction();
            if(toward==-1)
                return 0;
            int newPos=shopNav[cursor][toward];
            if(newPos==-1){
                cursor=0;
                return 2;
            }
            cursor=newPos;
            refresh();
            return 0;
        }
        if(kind==0){
            return handleGridKey();
        }
        return 0;
    }

    /**
     * Returns 0 to 3 as in the nav tables, or -1 with no arrow; left and right are tested after up
     * and down and win when both are pressed.
     */
    private static int direction() {
        int direction = -1;
         if (GameState.isKeyPressed(GameState.UP_KEYS)) {
            direction = 0;
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            direction = 1;
        }
         
         if (GameState.isKeyPressed(GameState.LEFT_KEYS)) {
            direction = 2;
        } else if (GameState.isKeyPressed(GameState.RIGHT_KEYS)) {
            direction = 3;
        }
         return direction;
    }

    /**
     * 当鼠标在背包中时，每次键盘移动一个格子
     */
    private void scrollUp(){
        // After a left or up move: a negative cursor resets to the top, and when the cursor's row
        // is above the view the view moves up one row.
        if (cursor < 0) {
            cursor = 0;
            scrollRow = 0;
        }
        int row = cursor / columns;
        if (row < scrollRow) {
            GameState.repaintCount=3;
            scrollRow--;
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
        refresh();
    }
    private void scrollDown(){
        // After a right or down move: a cursor past the last cell (capacityA or capacityB for bag
        // and depot) is clamped to it and the view set near the bottom, then one more row scrolls
        // if the cursor is still below. Example: 60 cells, 8 columns, 3 rows, cursor 61 becomes
        // 59, scrollRow 59/8-3 = 4, and row 7 at or past 4+3 moves it to 5.
        int cellCount = capacity;
        if (this == GameState.bag) {
            cellCount = capacityA;
        } else if (this == GameState.depot) {
            cellCount = capacityB;
        }
        if(cursor>=cellCount){
            cursor=cellCount-1;
            scrollRow = (cellCount - 1) / columns - rows;
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
        int row = cursor / columns;
        int height=cellCount/columns+(cellCount%columns==0?0:1);
        if (row >= scrollRow + rows && row<height) {
            GameState.repaintCount=3;
            scrollRow++;
            if (scrollRow > cellCount / columns)
                scrollRow = cellCount / columns;
        }
        refresh();
    }
    
    
    /**
     * 处理输入
     */
    public final int handleGridKey() {
        // Inventory and depot navigate up to capacityA or capacityB, not capacity, so the cursor can
        // reach the locked cells that offer expansion.
        int length = capacity;
        if (this == GameState.bag) {
            length = capacityA;
        } else if (this == GameState.depot) {
            length = capacityB;
            }
        if (GameState.isKeyPressed(GameState.LEFT_KEYS)) {
            if (cursor == 0) {
                // Left at index 0 leaves upward with 1; shape 5 lists leave left with 3 from other
                // first-column cells.
                return 1;
            } else if (shape == 5 && cursor % columns == 0) {
                return 3;
            }
            cursor--;
            scrollUp();
        } else if (GameState.isKeyPressed(GameState.RIGHT_KEYS)) {
            if (shape == 6 && cursor % columns == columns - 1) {
                return 4;
            }
            cursor++;
            scrollDown();
        } else if (GameState.isKeyPressed(GameState.UP_KEYS)) {
            // Up in the first row leaves with 1. Down leaves with 2 only from the very last cell;
            // otherwise scrollDown clamps an overshoot, e.g. 60 cells and cursor 55 goes to 63, is
            // clamped to 59, and the next down returns 2.
            if (cursor < columns) {
                return 1;
            }else {
                cursor -= columns;
                scrollUp();
            }
            GameState.repaintCount=3;
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            if (cursor == length - 1) {
                return 2;
            }else {
                // 处理上下键,
                cursor += columns;
                scrollDown();
            }
            GameState.repaintCount=3;
        }
        return 0;
    }

    /**
     * 工厂方法
     * 
     * @param order
     * @param autoCreate
     * @return
     */
    public static Inventory obtain(byte order, boolean autoCreate, int capacity) {
        // Returns the shared container for order 0 bag, 1 equipment (kind 1, 15 positions), 2
        // depot, 3 pet equipment (kind 3, 3 positions) or 4 filtered bag, else null. autoCreate
        // builds it or empties the existing one, and for bag, depot and filtered bag also sets
        // capacity. Without autoCreate the current field is returned, possibly null, except that a
        // missing bag is always built.
        if (order == 0) {
            if (autoCreate||GameState.bag==null) {
                if (GameState.bag == null) {
                    GameState.bag = new Inventory(0, capacity, 0, GameState.getText(916));
                    GameState.bag.setLayout(3, 8, 34, 188);
                } else {
                    GameState.bag.clear();
                    GameState.bag.capacity = capacity;
                }
                return GameState.bag;
            }else{
                return GameState.bag;
            }
        } else if (order == 1) {
            if (autoCreate) {
                if(GameState.equipment==null){
                    GameState.equipment=new Inventory(1,15,0);
                }else{
                    GameState.equipment.clear();
                }
                return GameState.equipment;
            }
            else{
                return GameState.equipment;
            }
        } else if (order == 2) {// 仓库
            if (autoCreate) {
                if (GameState.depot == null) {
                    GameState.depot = new Inventory(0, capacity, 7, GameState.getText(639));
                    GameState.depot.setLayout(3, 8, 34, 40);
                    // The item screen opens on the depot when its list comes.
                    GameState.currentInventory = GameState.depot;
                } else {
                    GameState.depot.clear();
                    GameState.depot.capacity = capacity;
                }
                return GameState.depot;
            } else {
                return GameState.depot;
            }
        } else if (order == 3) {
            if (autoCreate) {
                if (GameState.petEquipment == null) {
                    GameState.petEquipment = new Inventory(3, 3, 0);
                } else {
                    GameState.petEquipment.clear();
                }
                return GameState.petEquipment;
            }else{
                return GameState.petEquipment;
            }
        }else if(order==4){
            if(autoCreate){
                if(GameState.filteredBag==null){
                    GameState.filteredBag=new Inventory(0,capacity,0);
                    GameState.filteredBag.setLayout(3, 8, 34, 188);
                }else{
                    GameState.filteredBag.clear();
                    GameState.filteredBag.capacity=capacity;
                }
                return GameState.filteredBag;
                
            }else{
                return GameState.filteredBag;
            }
        } 
        return null;
    }

    public static void refreshFocus() {
        // Repaints and re-reads the focused item; a queued dialog is shown once screen 47 is open,
        // returning uiMode to 0.
        GameState.repaintCount = 3;
        if (GameState.focused != null) {
            GameState.focused.refresh();
        }

        if (GameState.hasQueuedDialog() && GameState.isScreenOpen(47)) {
            GameState.showQueuedDialog();
            GameState.uiMode = 0;
        }
    }

    public static boolean isPricedView() {
        // Priced lists are shapes 1 and 4; buildDetail then adds buy and sell prices.
        boolean priced = false;
        if (GameState.focused != null
                && (GameState.focused.shape == 1 || GameState.focused.shape == 4)) {
            priced = true;
        }
        return priced;
    }

    private static void buildDetail() {
        // Continues the detail line refresh started. Items of category other than 1 keep refresh's
        // name and add title, level and prices; equipment rebuilds the name with enhance, minimum
        // level, score, profession and level, and builds the title from stat differences against
        // the worn item.
        if(selectedGoods==null)
            return;
        if(selectedGoods.category!=1){
            // Category 0 with flag 32 and a single attribute uses text 999 plus that value as the
            // title instead of the description.
            if(selectedGoods.category==0&&selectedGoods.hasFlag(32)&&selectedGoods.attrs.length==1){
                titleText=GameState.getText(999)+selectedGoods.attrs[0];
            }else{
            titleText = selectedGoods.description;
            }
            if(selectedGoods.levelReq > 0){
                String level=selectedGoods.levelReq+GameState.getText(321);
                // The level turns red (^r) when above the player's level.
                if(selectedGoods.levelReq > GameState.player.level){
                    detailText = detailText+" ^r"+level+"^r";
                }else{
                    detailText = detailText+" "+level;
                }
            }
            if(isPricedView()){
                // The price turns red when the shop's currency is short: type 0 checks bound
                // money, 5 and 6 coins, 2 money; other types never colour it.
                if((shopType==0&&Enemy.boundMoney<selectedGoods.price)||
                (shopType==5&&coins<selectedGoods.price)||
                (shopType==6&&coins<selectedGoods.price)||
                (shopType==2&&Enemy.money<selectedGoods.price)){
                    detailText=detailText+"^r"+GameState.getText(1000)+selectedGoods.price+"^r";
                }else{
                    detailText=detailText+GameState.getText(1000)+selectedGoods.price; 
                }
                // The sell price is added only on the secondary list, and not for type 1073741824,
                // which the repute branch below handles.
                if(selectedGoods.sellPrice>0&&selectedGoods.type!=1073741824&&GameState.focused==GameState.secondary){
                    detailText=detailText+GameState.getText(1001)+selectedGoods.sellPrice; 
                }
                             
            }
            if(isShopReputeView()&&selectedGoods.type==1073741824&&GameState.focused==GameState.secondary){             
                
                // The repute view copies the shop's listed price into sellPrice, so a later sell
                // uses that price.
                Ability listed=GameState.shopStock.findById(selectedGoods.id);
                if(listed!=null){
                    selectedGoods.sellPrice=listed.price;
                }
                if(selectedGoods.sellPrice>0){
                    detailText=detailText+GameState.getText(1001)+selectedGoods.sellPrice;
                } 
            } 
        }else{
            detailText=selectedGoods.prefix(true)+"^"+selectedGoods.quality+selectedGoods.name+"^"+
            selectedGoods.quality;
            if(selectedGoods.enhance > 0){
                detailText = detailText+"+"+selectedGoods.enhance;
            }
            if(selectedGoods.minLevel > 0){
                detailText += " "+GameState.getText(1159)+"^r"+selectedGoods.minLevel+"^r";
            }
            detailText += " ^b"+selectedGoods.score+"^b"+GameState.getText(1161);
            String profession=GameState.getText(0,Profession.nameIds[selectedGoods.profession]);
            String  level=" "+selectedGoods.levelReq+GameState.getText(321);
            if(!selectedGoods.isPetGear()){
            // Profession 4 counts as matching any player, and pet gear shows no profession.
            if(selectedGoods.profession!=GameState.player.profession&&selectedGoods.profession!=4){
                detailText = detailText+" ^r"+profession+"^r";
            }
            else{
                detailText = detailText+" "+profession;
            }
            }
            if(selectedGoods.levelReq > GameState.player.level&&!selectedGoods.isPetGear()){
                detailText = detailText+"^r"+level+"^r";
            }
            else{
                detailText = detailText+""+level;
            }
            // Compares 36 stat indexes; only non-zero differences add text.
            Ability worn=equippedFor(selectedGoods);//已穿戴的对比物品
            if(worn!=null){
            for(int i=0;i<36;i++){
                titleText = titleText + compareStat(worn,selectedGoods,i,true);
            }
            }
            if(isPricedView()){
                if((shopType==0&&Enemy.boundMoney<selectedGoods.price)||
                (shopType==5&&coins<selectedGoods.price)||
                (shopType==6&&coins<selectedGoods.price)||
                (shopType==2&&Enemy.money<selectedGoods.price)){
                    detailText=detailText+"^r"+GameState.getText(1000)+selectedGoods.price+"^r";
                }else{
                detailText=detailText+GameState.getText(1000)+selectedGoods.price; 
               }
                if(selectedGoods.sellPrice>0&&selectedGoods.type!=1073741824&&GameState.focused==GameState.secondary){
                    detailText=detailText+GameState.getText(1001)+selectedGoods.sellPrice; 
                }
            }
            if(isShopReputeView()&&selectedGoods.type==1073741824&&GameState.focused==GameState.secondary){             
                
                Ability listed=GameState.shopStock.findById(selectedGoods.id);
                if(listed!=null){
                    selectedGoods.sellPrice=listed.price;
                }
                if(selectedGoods.sellPrice>0){
                    detailText=detailText+GameState.getText(1001)+selectedGoods.sellPrice;
                } 
            } 
        }            
    }
    
    /**
     * Draws the pointer where the list that has the keys put it, and the detail line of its
     * selected item over the title bar.
     */
    public static void paintFocus(Graphics g) {
        if (GameState.focused != null) {
            GameState.drawCursor(g, GameState.cursorX, GameState.cursorY, 18, 18);
            if (selectedGoods != null) {
                Widgets.drawLabelBox(g, 2, 2, 236, 22, detailText + " " + titleText);
            }
        }
    }

    /**
     * Example: base 10 and candidate 14 give ^g, the stat name and a colon, an up arrow and 4,
     * closed by ^g and a space; a drop of 3 gives the ^r form with a down arrow. Chars 8593 and
     * 8595 are the Unicode up and down arrows, and a null side counts as 0.
     */
    static String compareStat(Ability base,Ability candidate,int index,boolean isTitle){
        int baseValue=0;
        int candidateValue=0;
        if(base!=null){
            baseValue=base.stat(index);
        }
        if(candidate!=null){
            candidateValue=candidate.stat(index);
        }
        int diff=candidateValue-baseValue;
        if(diff==0)
            return "";
        else{
            String result="";
            String arrow;
            if(diff>0){
                arrow=""+(char)8593;
            }
            else{
                arrow=""+(char)8595;
            }
            if(isTitle){
                result=StatText.names[index]+":";
            }
            if(diff>0){
                return "^g"+result+arrow+Math.abs(diff)+"^g ";
            }else{
                return "^r"+result+arrow+Math.abs(diff)+"^r ";
            }

        }

    }
    
    /**
     * 取得与新装备对比的已穿戴装备
     * @param newGoods
     * @return
     */
    static Ability equippedFor(Ability newGoods){
        // Only category 1 items are compared, and only in the matching view: pet gear in
        // screenMode 8, other gear in screenMode 0. The view test reads selectedGoods, which
        // buildDetail passes in as newGoods.
        if(newGoods==null){
            return null;
        }else if(newGoods.category==1){
            if((selectedGoods.isPetGear()&&GameState.screenMode!=8)||(!selectedGoods.isPetGear()&&GameState.screenMode!=0)){
                return null;
            }
        }else{
            return null;
        }
        byte index=newGoods.equipPos;
        Inventory equipment = GameState.equipment;
        // Pet gear compares with the pet equipment, other gear with the player's; equipPos is read
        // as a storage position.
        if(newGoods.isPetGear()){
            equipment=GameState.petEquipment;
        }
        if(equipment==null) //第一次装备
            return emptyGoods;
        // equipPos is a storage position, so it is read with storagePos true.
        Ability cmpGoods=equipment.get(index,true);
        if(cmpGoods==null){
            return emptyGoods;
        }
       return cmpGoods;
    }

    /**
     * Stops at the first item with maxDurability above 1 at or under 10 percent (integer math,
     * e.g. 5 of 60 gives 8) and raises warning 1, with a tip below level 30; the warning is
     * cleared only when no item qualifies.
     */
    public final void checkDurability() {
        for(int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if(a != null && a.maxDurability > 1) {
                if(a.durability * 100 / a.maxDurability <= 10){
                    GameState.setWarning(1);
                    if(GameState.player.level < 30){
                        TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(393));
                    }
                    return;
                }
            }
        }
        GameState.clearWarning(1);
    }

    /**
     * Rebuilds the filter map, numbering matches 0, 1, 2 in position order: items at 2, 5 and 7
     * with 2 and 7 matching give {0->2, 1->7}. With filterTypes null the map stays empty, so
     * slotAt then finds nothing at any index.
     */
    public final void applyFilter() {
        boolean matched = false;
        slotIndexMap = new Hashtable();
        int index = 0;
        
        if(filterTypes == null)
            return;
            
        for (int i = 0; i < capacity; i++) {
            Ability a = get(i, false);
            if (a != null) {
                for(int j = 0; j < filterTypes.length; j ++){
                    if(matchMode == 0) {
                        matched = a.hasFlag(filterTypes[j]);
                    }else{
                        matched = a.hasSubType(filterTypes[j]);
                    }
                    if(matched){
                        break;
                    }
                }
                if(matched){
                    slotIndexMap.put(new Integer(index++), new Integer(i));
                }
            }
        }
    }
    /**
     * The arguments are ignored; opens the selected item's info without changing uiMode.
     */
    public static void showInfo(boolean b, Ability selectedGood, Ability toMatchGoods) {
        openInfo(false, false);
    }
    /**
     * Enemy mode counts wrapped lines of Ability.infoText at width 130; item mode takes the item's
     * lineCount and returns early without an item. update also moves to uiMode 2 so handleInfoKey
     * gets the keys.
     */
    public static void openInfo(boolean isEnemyMode, boolean update) {
        enemyMode = isEnemyMode;
        scrollOffset = 0;
        if (enemyMode) {
            int[] values = TextLayout.wrap(Ability.infoText, 130);
            totalRows = values[0];
        } else {
            if (selectedGoods == null) {
                return;
            }
            totalRows = selectedGoods.lineCount();
        }

        // 最多只可以显示 8 欄.
        visibleRows = totalRows > 8 ? 8
                : totalRows;
        if (update) {
            GameState.uiMode = 2;
            GameState.setSoftKeys(4, 5);
        }
        GameState.repaintCount = 3;
    }
    /**
     * panelHeight fits visibleRows+1 lines of 13 plus 39; top -1 centres it, e.g. 8 rows give 156
     * and top (320-156)>>1 = 82. The panel is drawn at x 50, the text shifted up 13 per
     * scrollOffset and clipped, and each arrow shows only while rows are hidden in that direction.
     */
    public static void paintInfo(Graphics g, int left, int top, int width, boolean inTouch) {
        int panelWidth = 140;
        int panelHeight = 13 * (visibleRows + 1) + 39;
        if (top == -1) {
            top = 320 - panelHeight >> 1;
        }
        if (enemyMode) {
            Widgets.drawPanel(g, 50, top, panelWidth, panelHeight,
                    true, GameState.getText(1016), true);
        } else {
            activeId = selectedGoods.id;
            Widgets.drawPanel(g, 50, top, panelWidth, panelHeight,
                    true, "", true);
            selectedGoods.drawHeader(g, 50, top + 2, panelWidth, 21);
        }

        int textTop = top + 21 + 6;
        TextDraw.setColors(g, Widgets.TEXT, 0, -1);
        g.setClip(50, textTop, panelWidth, panelHeight - 27);
        int[] layout = TextLayout.wrap(Ability.infoText, 128);
        TextLayout.draw(g, Ability.infoText, layout, 55, textTop + (0 - scrollOffset) * 13, 0, 100,
                4, false);
        g.setClip(0, 0, 240, 320);
        if (visibleRows < totalRows) {
            if (inTouch) {
                GameState.scrollArrows.tick();
                if (scrollOffset != 0) {
                    GameState.scrollArrows.draw(g, 120, top + 39 - 3, 2);
                }
                if (scrollOffset != totalRows - visibleRows) {
                    GameState.scrollArrows.draw(g, 120, top + panelHeight - 13, 0);
                }
            } else {
                int buttonWidth = GameState.sprites.frameWidth(60);
                int buttonHeight = GameState.sprites.frameHeight(60);
                if (scrollOffset != 0) {
                    GameState.upArrow.tick();
                    GameState.upArrow.draw(g, 120 + (buttonHeight >> 1), top - buttonWidth, 4);
                }
                if (scrollOffset != totalRows - visibleRows) {
                    GameState.downArrow.tick();
                    GameState.downArrow.draw(g, 120 + (buttonHeight >> 1), top + panelHeight, 4);
                    }
                }
            }
        }

    /**
     * Confirm closes the info; back also clears detailShown. scrollInfo still runs on the same
     * frame.
     */
    public static void handleInfoKey() {
        if (GameState.isKeyPressed(196608)) {
            GameState.uiMode = 0;
            activeId = 0;
        } else if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.uiMode = 0;
            activeId = 0;
            GameState.detailShown = false;
        }
        scrollInfo(false);
    }

    /**
     * Touch input uses keys 2048 and 1024, other input the arrow keys. Example: 12 rows with 8
     * visible lets scrollOffset run from 0 to 4.
     */
    public static void scrollInfo(boolean fromTouch) {
        boolean up = fromTouch ? GameState.isKeyPressed(2048)
                : GameState.isKeyPressed(GameState.UP_KEYS);
        boolean down = fromTouch ? GameState.isKeyPressed(1024)
                : GameState.isKeyPressed(GameState.DOWN_KEYS);  
        if (up) {
            if (scrollOffset > 0 && --scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (down && visibleRows < totalRows) {
            if (++scrollOffset + visibleRows > totalRows) {
                scrollOffset = totalRows - visibleRows;
            }
        } 
    }
    /**
     * Fills the labels of enemy tab 0 (14 rows, caption ids from 1312), 1 (31 rows from 1326) or 2
     * (4 rows from 1357); other tabs change only the stored enemy. Tab 0 adds a profession label
     * only for professions 0 to 3.
     */
    public static void loadEnemyTab(Enemy enemy, byte tab) {
        Inventory.enemy = enemy;
        int index = 0;
        switch (tab) {
            case 0:
                subMenuLabelIds = new int[14];
                subMenuLabels = new String[14];
                for (int i = 0; i < subMenuLabelIds.length; i++) {
                    subMenuLabelIds[i] = i + 1312;
                }
                subMenuLabels[index++] = Names.raceNames[enemy.race];
                switch (enemy.profession) {
                    case 0:
                        subMenuLabels[index++] = GameState.getText(0, 152);
                        break;
                    case 1:
                        subMenuLabels[index++] = GameState.getText(0, 153);
                        break;
                    case 2:
                        subMenuLabels[index++] = GameState.getText(0, 154);
                        break;
                    case 3:
                        subMenuLabels[index++] = GameState.getText(0, 155);
                        break;
                    default:
                        break;
                }
                subMenuLabels[index++] = enemy.name;
                subMenuLabels[index++] = enemy.level + "";
                subMenuLabels[index++] = enemy.rank + "";
                subMenuLabels[index++] = enemy.guildName;
                subMenuLabels[index++] = enemy.groupRank + "";
                subMenuLabels[index++] = enemy.honor + "";
                subMenuLabels[index++] = enemy.pkValue + "";
                subMenuLabels[index++] = enemy.kills + "";
                subMenuLabels[index++] = enemy.contribution + "";
                subMenuLabels[index++] = enemy.vipLevel + "";
                subMenuLabels[index++] = enemy.charm + "";
                subMenuLabels[index] = enemy.prestige + "";
                break;
            case 1:
                subMenuLabelIds = new int[31];
                subMenuLabels = new String[31];
                for (int i = 0; i < subMenuLabelIds.length; i++) {
                    subMenuLabelIds[i] = i + 1326;
                }
                // hp and mp are shown capped at their maxima, attributes 14 and 15.
                int hp = enemy.hp > enemy.attributes[14] ? enemy.attributes[14] : enemy.hp;
                int mp = enemy.mp > enemy.attributes[15] ? enemy.attributes[15] : enemy.mp;

                subMenuLabels[0] = hp + "/" + enemy.attributes[14];
                subMenuLabels[1] = mp + "/" + enemy.attributes[15];

                subMenuLabels[2] = enemy.energy + "/" + enemy.maxEnergy;
                subMenuLabels[3] = ""+enemy.attributes[30];
                subMenuLabels[4] = ""+enemy.attributes[31];
                subMenuLabels[5] = ""+enemy.attributes[26];
                subMenuLabels[6] = ""+enemy.attributes[27];
                subMenuLabels[7] = ""+enemy.attributes[28];
                subMenuLabels[8] = ""+enemy.attributes[29];

                subMenuLabels[9] = ""+enemy.attributes[0];
                subMenuLabels[10] = ""+enemy.attributes[1];
                subMenuLabels[11] = ""+enemy.attributes[2];
                subMenuLabels[12] = ""+enemy.attributes[3];
                subMenuLabels[13] = ""+enemy.attributes[4];
                subMenuLabels[14] = ""+enemy.attributes[5];
                subMenuLabels[15] = ""+enemy.attributes[6];
                subMenuLabels[16] = ""+enemy.attributes[7];
                subMenuLabels[17] = ""+enemy.attributes[8];
                subMenuLabels[18] = ""+enemy.attributes[9];
                subMenuLabels[19] = ""+enemy.attributes[10];
                subMenuLabels[20] = ""+enemy.attributes[11];
                subMenuLabels[21] = ""+enemy.attributes[12];
                subMenuLabels[22] = ""+enemy.attributes[13];

                // 百分比数值，以百分之一为单位
                subMenuLabels[23] = StringUtil.percent(enemy.attributes[20]);
                subMenuLabels[24] = StringUtil.percent(enemy.attributes[19]);
                subMenuLabels[25] = StringUtil.percent(enemy.attributes[21]);
                subMenuLabels[26] = StringUtil.percent(enemy.attributes[17]);
                subMenuLabels[27] = StringUtil.percent(enemy.attributes[18]);
                subMenuLabels[28] = StringUtil.percent(enemy.attributes[23]);
                subMenuLabels[29] = StringUtil.percent(enemy.attributes[24]);
                subMenuLabels[30] = StringUtil.percent(enemy.attributes[25]);
                break;
            case 2:
                subMenuLabelIds = new int[4];
                subMenuLabels = new String[4];
                for (int i = 0; i < subMenuLabelIds.length; i++) {
                    subMenuLabelIds[i] = i + 1357;
                }
                subMenuLabels[0] = ""+enemy.attributes[35];
                subMenuLabels[1] = ""+enemy.attributes[34];
                subMenuLabels[2] = ""+enemy.attributes[33];
                subMenuLabels[3] = ""+enemy.attributes[36];
                break;
            default:
                break;
        }
    }
    /**
     * The layout depends on whether shop stock is on screen: 6 rows at 17,165 or 10 rows at 12,60,
     * and rowsVisible set here is what handleEnemyKey pages by.
     */
    public static void paintEnemyInfo(Graphics g) {
        if (GameState.shopStock != null) {
            panelX = 17;
            panelY = 165;
            rowsVisible = 6;
            panelH = (6 + 2) * 20;
            panelW = 195;
        } else {
            panelX = 12;
            panelY = 60;
            rowsVisible = 10;
            panelH = (10 + 2) * 20;
            panelW = 205;
        }
        String[] tabNames = new String[subMenuIds.length];
        for (int i = 0; i < tabNames.length; i++) {
            tabNames[i] = GameState.getText(subMenuIds[i]);
        }
        if (GameState.shopStock == null) {

            Widgets.drawTabs(g, 209, panelX - 5,
                    panelY - 28,
                    18, 3,
                    subMenu, tabNames, 16,
                    false);
        } else {

            Widgets.drawTabs(g, 209, panelX - 5,
                    panelY - 28,
                    18, 3,
                    subMenu, tabNames, 16,
                    GameState.focused == null);

        }

        int tabHeight = GameState.sprites.frameHeight(209);        
        // surround the menu with border
        Widgets.drawPanel(g, panelX - 5,
                panelY - 28 + tabHeight,
                panelW + 20, panelH
                        - tabHeight, false, "", false);
        
        int[] borders = new int[2];
        borders[0] = 1;
        borders[1] = 1;

        Widgets.drawRows(g, panelX, panelY, panelW, 20 * rowsVisible, rowsVisible,
                borders);

        // i walks the labels from listTop; rows past the last label stay empty.
        for (int i = listTop, draw = 0; draw < rowsVisible; draw++) {
            if (i < subMenuLabelIds.length) {

                TextDraw.setColors(g, Widgets.TEXT, -13870883, -1);
                TextDraw.drawString(g, GameState.getText(2, subMenuLabelIds[i]), panelX + 51,
                        panelY + draw * 20 + 4,
                        Graphics.HCENTER | Graphics.TOP);
                TextDraw.drawString(g, subMenuLabels[i], panelX + 205 - 51, panelY + draw * 20 + 4,
                        Graphics.HCENTER | Graphics.TOP);

                i++;
            }
        }

        // maxIndex is negative when there are fewer labels than rows.
        int maxIndex = subMenuLabelIds.length - rowsVisible;
        if (GameState.focused == null) {

            Widgets.drawScrollBar(g, panelX + panelW + 2, panelY, 9,
                    rowsVisible * 20,
                    listTop, maxIndex);
        } else {
            Widgets.drawScrollBarFocus(g, panelX + panelW + 2, panelY, 9,
                            rowsVisible * 20,
                            listTop, maxIndex, true);
        }

    }
    /**
     * Returns true only for up at the top, so the caller can move focus. Up and down page by
     * rowsVisible with clamping: 31 labels and 10 rows give maxIndex 21 and tops 0, 10, 20, 21.
     * Left and right wrap the tab and reload it from the first row.
     */
    private static boolean handleEnemyKey() {
        if (GameState.isKeyPressed(GameState.UP_KEYS)) {
            if (listTop == 0) {
                return true;
            } else {
                if ((listTop -= rowsVisible) < 0) {
                    listTop = 0;
                }
            }
        } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
            int maxIndex = subMenuLabelIds.length - rowsVisible;
            if (listTop < maxIndex) {
                if ((listTop += rowsVisible) > maxIndex) {
                    listTop = maxIndex;
                }
            }
        } else if (GameState.isKeyPressed(GameState.LEFT_KEYS)) {
            listTop = 0;
            if (--subMenu < 0) {
                subMenu = (byte) (subMenuIds.length - 1);
            }
            loadEnemyTab(enemy, subMenu);
        } else if (GameState.isKeyPressed(GameState.RIGHT_KEYS)) {
            listTop = 0;
            if (++subMenu > subMenuIds.length - 1) {
                subMenu = 0;
            }
            loadEnemyTab(enemy, subMenu);
        }

        return false;
    }

    /**
     * Tab keys wrap tabIndex and request that page in screenMode 2. Focus codes from handleKey: 1
     * moves from the shop list to the tab row or from the secondary list to the shop list. 2 moves
     * from the shop list down to the secondary list unless keepOpen. Other codes swap the two
     * lists.
     */
    public static void handleShopKey() {
        if (2 == GameState.screenMode) {
            // Keys 2048 and 1024, and 4096 and 8192 while no list has focus, step the tab with
            // wrap and request that page; 32768 with no focus enters the stock list.
            if (GameState.isKeyPressed(2048)||(GameState.isKeyPressed(4096) && GameState.focused == null)) {
                if(--tabIndex<0){
                    tabIndex=tabCount-1;
                }
                requestPage();
                GameState.repaintCount = 3;
            }
            if (GameState.isKeyPressed(1024)||(GameState.isKeyPressed(8192) && GameState.focused == null)) {
                if(++tabIndex>=tabCount){
                    tabIndex=0;
                }
                requestPage();
                GameState.repaintCount = 3;
            }
            if (GameState.isKeyPressed(32768)&&GameState.focused==null) {
                GameState.focused=GameState.shopStock;//移动到列表上
                GameState.focused.refresh();
                return;
            }
        }
        // Back clears the item panel, closes the screen and reports panelKind to the server.
        if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            cancelPanel();
            GameState.menuState=0;
            GameState.closeScreen();
            GameState.net.sendStateReset(panelKind);
            return;
        }
        if(GameState.focused != null){
        int c = GameState.focused.handleKey(true);
        if (c > 0) {
            // In screenMode 3 any exit code swaps the keys between the item panel and the bag.
            if (GameState.screenMode == 3) {
                // The item panel and the bag take the keys in turn.
                GameState.focused = GameState.focused == GameState.panel ? GameState.bag : GameState.panel;
                GameState.focused.refresh();
                return;
            }
            if (GameState.secondary != null && GameState.shopStock != null) {
                if (c == 1) {
                    if (GameState.focused == GameState.shopStock) {
                        GameState.focused = null;
                        return;
                    }
                    GameState.focused = GameState.shopStock;
                    GameState.focused.refresh();
                    return;
                }
                if (c == 2) {
                    if (GameState.focused == GameState.shopStock) {
                        if (!keepOpen) {
                            GameState.focused = GameState.secondary;
                            GameState.focused.refresh();
                            return;
                        }
                        GameState.focused = null;
                    }
                    return;
                }
                GameState.focused = GameState.focused == GameState.shopStock ? GameState.secondary : GameState.shopStock;
                GameState.focused.refresh();
                return;
            }
            // Without both shop lists, an exit in screenMode 1 drops focus and the selection, and
            // in screenMode 7 hides the pointer and the role info.
            if (GameState.screenMode == 1) {
                selectedGoods = null;
                GameState.focused = null;
            } else if (GameState.screenMode == 7) {
                GameState.setCursor(-100, -100);
                GameState.focused = null; // 退出当前模式
                RoleView.infoOpen = false;
            }
            }
        }else if (GameState.screenMode == 7) {
            // Role info with no focus pages by 13 rows, clamped to the label count minus 13.
            if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                if ((RoleView.scrollTop = RoleView.scrollTop - 13) < 0) {
                    RoleView.scrollTop = 0;
                }
            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                int maxIndex = RoleView.labels.length - 13;
                if (RoleView.scrollTop < maxIndex) {
                    if ((RoleView.scrollTop = RoleView.scrollTop + 13) > maxIndex) {
                        RoleView.scrollTop = maxIndex;
                    }
                }
            }

        }
        // In screenMode 1 the enemy info takes the keys whenever the stock list is not focused,
        // and its up-at-top result hands focus to the stock.
        if (GameState.screenMode == 1) {
            if (GameState.shopStock == null) {
                handleEnemyKey();
                return;
            }
            if (GameState.focused != GameState.shopStock) {
                if(handleEnemyKey()){
                    GameState.focused=GameState.shopStock;
                    GameState.focused.refresh();
                }
            }
        }

    } 
    public static void handleActionKey() {
        if (GameState.screenMode == 5 && GameState.isKeyPressed(1024)) {
            // Key 1024 in trade sends the offer at step 0 and asks the final confirm (kind 9) at
            // step 2.
            if (dealStep == 0) {
                dealStep = 1;
                GameState.net.sendTradeOffer904(offerMoney, GameState.tradeOffer);
            } else if (dealStep == 2) {
                openConfirm(GameState.getText(1052), 9, -1);
            }
        }
        if (GameState.screenMode == 3) {
            Ability goods = GameState.panel.get(0,false);
            // Key 1 starts the panel: position 0 must hold an item except for panelKinds 4, 6 and
            // 11, and an empty panel gives text 642. highlightIndex ends as the panel cursor for
            // panelKind 9 when the cursor is above 0, else -1, before the toggle request, screen 6
            // and the effect.
            if (GameState.isKeyPressed(1)) {
                if (goods == null && (panelKind!=4&&panelKind!=6
                        &&panelKind!=11)) {
                    GameState.showTip(GameState.getText(641));
                    return;
                }

                if (GameState.panel.goodsMap.size() > 0) {
                    highlightIndex = -1;
                    if(panelKind==9&&GameState.panel.cursor>0){
                        highlightIndex = highlightIndex ==GameState.panel.cursor? -1:GameState.panel.cursor;
                    }
                    GameState.net.sendToggle(panelKind);
                    GameState.setScreen(6);
                    GameState.effect.start();
                } else {
                    GameState.showTip(GameState.getText(642));
                }
                return;
            } else if(GameState.isKeyPressed(1024)) {
            	openConfirm(itemName, 0, -1);
                return;
            } else if (panelKind==1 &&GameState.isKeyPressed(2048)) {
                if (goods == null
                        && panelKind != 4) {
                    GameState.showTip(GameState.getText(643));
                    return;
                }
                GameState.net.sendStateChange(panelKind, goods.id, goods.serial(),
                        (short) goods.stackId());
                return;
            }
        } else if(GameState.isKeyPressed(1)){
            // Outside screenMode 3, key 1 opens the info of the focused list's selected item.
            if(selectedGoods!=null&&GameState.focused!=null){
                openInfo(false,true);
            }
        } else if (GameState.screenMode == 0 && GameState.focused == GameState.bag && GameState.isKeyPressed(2048)) {
            // # tidies the bag; the answer (2350) lays it out again.
            GameState.net.sendEmpty2350();
        }
    }
    /**
     * Partner row at y 40 and offer at 100, both drawn with 16-pixel column gaps matching
     * cellMetrics' trade gap. Steps 0 and 1 cover the partner row with the busy overlay.
     */
    public static void paintTrade(Graphics g) {
        if (confirmed) {
            GameState.setSoftKeys(4, 5);
        }
        Widgets.drawLabel(g, GameState.partnerName, 45, 45,
                15794032, 0);
        Widgets.drawLabel(g, GameState.getText(1049), 45, 105,
                15794032, 0);

        Widgets.drawAmount(g, partnerMoney, 2, 80, 64, 100, true,
                false);
        Widgets.drawAmount(g, offerMoney, 2, 80, 124, 100, true,
                confirmed);

        GameState.tradeOther.paintCells(g, 80, 40, 16, 2, 0);
        GameState.tradeOffer.paintCells(g, 80, 100, 16, 2, 0);

        Widgets.drawFrame(g, 10, 35, 220, 50, 200,
                false, -1);
        Widgets.drawFrame(g, 10, 95, 220, 50, 200,
                false, -1);
        if (dealStep == 0 || dealStep == 1) {
            Overlay.drawBusy(g, 78, 38, 130, 44);
        }

        TextDraw.setColors(g, -4426732, Widgets.OUTLINE, 4);
        // The step caption shows only while no menu or dialog is open (uiMode 0).
        if (GameState.uiMode == 0) {
            TextDraw.drawString(g, stepLabels[dealStep], 120, 320
                    - GameState.sprites.frameHeight(201)
                    + 2 + 2, Graphics.HCENTER);
        }
    }

    public static void handleTradeKey() {
        // Back asks confirm kind 10. Exit codes: offer down goes to the money row, offer up or
        // left to the partner row at step 2; partner down goes to the bag and 4 to the offer; bag
        // up goes to the money row. With no focus, confirm at step 0 edits the offered money
        // (digit dialog kind 4, max Enemy.money) and up or down enters the offer or the bag.
        if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            openConfirm(GameState.getText(1050), 10, -1);
            return;
        }
        if (GameState.focused != null) {
            int c = GameState.focused.handleKey(true);
            if (c > 0) {
                if (GameState.focused == GameState.tradeOffer) {
                    if (c == 2) {
                        confirmed = true;
                        GameState.focused = null;
                        GameState.setCursor(-100, -100);
                    } else if (c == 3 || c== 1) {
                        if (dealStep == 2) {
                            GameState.focused = GameState.tradeOther;
                        }
                    }
                } else if (GameState.focused == GameState.tradeOther) {
                    if (c == 2) {
                        GameState.focused = GameState.bag;
                    } else if(c==4){
                        GameState.focused = GameState.tradeOffer;
                    }

                } else if (GameState.focused == GameState.bag) {
                    if (c == 1) {
                        confirmed = true;
                        GameState.focused = null;
                        GameState.setCursor(-100, -100);
                    } 
                }
                if (GameState.focused != null) {
                    GameState.focused.refresh();
                }
            }
        } else {
            if (GameState.isKeyPressed(196608)&&dealStep==0) {  //确定key
                openAmountDialog(GameState.getText(1051), 4,
                        offerMoney,Enemy.money, true,false);
            } else if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                GameState.focused = GameState.tradeOffer;
                GameState.focused.refresh();
                confirmed = false;
            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                GameState.focused = GameState.bag;
                GameState.focused.refresh();
                confirmed = false;
            }
        }
    }

    public static void clearTrade(boolean confirmed) {
        // Acts only when both trade lists exist; it empties them and zeroes both amounts whatever
        // the argument.
        if (GameState.tradeOffer != null && GameState.tradeOther != null) {
            if (!confirmed) {
                for (int i = 0; i < GameState.tradeOffer.capacity; i++) {
                    GameState.tradeOffer.get(i, false);
                }
                GameState.tradeOffer.clear();
                GameState.tradeOther.clear();
                offerMoney = 0;
                partnerMoney = 0;
            } else {
                GameState.tradeOffer.clear();
                GameState.tradeOther.clear();
                offerMoney = 0;
                partnerMoney = 0;
            }

        }
    }

    public static void cancelTrade() {
        // Only while screen 47 is open in trade mode: tells the server with the player id, unlocks
        // the bag, closes the dialog and returns to the game.
        if (GameState.isScreenOpen(47)
                && GameState.screenMode == 5) {
            GameState.net.sendValue906(GameState.player.id);
            setOpen(false);
            GameState.closeDialog();
            GameState.returnToGame();
        }
    }

    public static void paintDepot(Graphics g) {
        // The depot grid and its money amount, highlighted while the money row has the keys.
        if (GameState.depot != null) {
            GameState.depot.paintGrid(g);
        }
        Widgets.drawAmount(g, depotMoney, 2, 60, 120, 100, true, confirmed);
    }

    public static void handleDepotKey() {
        // Back leaves; key 2048 asks to tidy the focused list. Depot down or bag up leave to the
        // money row, where confirm opens row 14: 198 asks a digit amount up to Enemy.money (kind
        // 13) and 199 up to depotMoney (kind 14).
        if (GameState.isKeyPressed(GameState.BACK_KEY)) {
            GameState.returnToGame();
            return;
        }
        // # tidies the list that has the keys: the depot (2351, its keeper named) or the bag (2350).
        if (GameState.isKeyPressed(2048) && GameState.focused != null) {
            if (GameState.focused == GameState.depot) {
                GameState.net.sendCurrent2351();
            } else {
                GameState.net.sendEmpty2350();
            }
            return;
        }
        if (GameState.focused != null) {
            int c = GameState.focused.handleKey(true);

            if (c > 0) {
                if (GameState.focused == GameState.depot) {
                    if (c == 2) {
                        confirmed = true;
                        GameState.focused = null;
                        GameState.setCursor(-100, -100);
                    }
                } else if (GameState.focused == GameState.bag) {
                    if (c == 1) {
                        confirmed = true;
                        GameState.focused = null;
                        GameState.setCursor(-100, -100);
                    }
                }
                if (GameState.focused != null) {
                    GameState.focused.refresh();
                }
            }
        } else {
            if (GameState.isKeyPressed(196608)) {
                actionIndex = 0;
                GameState.setSoftKeys(4, 5);
                actionList = actionTable[14];
                GameState.uiMode = 1;

            } else if (GameState.isKeyPressed(GameState.UP_KEYS)) {
                GameState.focused = GameState.depot;
                GameState.focused.refresh();
                confirmed = false;
            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) {
                GameState.focused = GameState.bag;
                GameState.focused.refresh();
                confirmed = false;
            }
        }
    }

    public static Ability equipped(Inventory inv,int pos){
        // Reads storage positions 0 to 12 directly, without indexRemap; any other value gives
        // null.
        switch (pos){
            case 0: return inv.get(0,true);
            case 1: return inv.get(1,true);
            case 2: return inv.get(2,true);
            case 3: return inv.get(3,true);
            case 4: return inv.get(4,true);
            case 5: return inv.get(5,true);
            case 6: return inv.get(6,true);
            case 7: return inv.get(7,true);
            case 8: return inv.get(8,true);
            case 9: return inv.get(9,true);
            case 10: return inv.get(10,true);
            case 11: return inv.get(11,true);
            case 12: return inv.get(12,true);
            default: return null;
        }
    }
    public static void paintShopTabs(Graphics g){
       // Tabs start one tab height plus 6 above y 70 and rise one height per tab past six; 8 tabs
       // of height 20 start at 44-40 = 4.
       int count=tabTexts.length;
       int height=GameState.sprites.frameHeight(210);
       int start=70-height-6;
       int maxRows=6;
       if(count>maxRows){
           start-=(count-maxRows)*height;
       }
        Widgets.drawTabs(g, 209, 25, start, maxRows, 3, tabIndex, tabTexts, 16, GameState.focused == null);
    }
    private static void requestPage(){
        // Only in screenMode 2; the last flag is true for shopType 9.
        if(GameState.screenMode==2){
            GameState.net.sendSelectGoods(shopId,tabIds[tabIndex],false,shopType==9);
        }
    }
    /**
     * initial is the starting amount and max the maximum. In digit mode the maximum's width fixes
     * the number of digit wheels, and the current amount is right-aligned with leading zeros.
     */
    public static void openAmountDialog(String prompt, int kind, int initial, int max,
            boolean digital, boolean useTotal) {
        digitMode = digital;
        dialogPrompt = prompt;
        amount = initial;
        maxCount = max;
        showTotal = useTotal;
        
        if (digitMode) {
            String maxText = Integer.toString(maxCount);
            String amountText = Integer.toString(amount);
            int maxDigits = maxText.length();
            int amountDigits = amountText.length();
            digits = new byte[maxDigits];
            // Example: max 1500 and initial 42 give four wheels [0,0,4,2] with the wheel pointer
            // on the last one.
            for (int i = maxDigits - amountDigits; i < maxDigits; i++) {
                char c = amountText.charAt(i - (maxDigits - amountDigits));
                digits[i] = (byte)Character.digit(c, 10);
            }
            digitCount = maxDigits;
            actionIndex = digitCount - 1; // 指向尾数(0~9)
        } else {

            actionIndex = 0;
        }

        dialogKind = kind;
        // uiMode 3 sends keys to handleAmountKey and drawing to paintAmountDialog.
        GameState.uiMode = 3;
    }

    public static void paintAmountDialog(Graphics g) {
        // Digit wheels are 12 pixels apart and centred: 4 wheels start at (240-48)>>1 = 96, with
        // arrows above and below the current one. Otherwise a yes/no dialog shows the item and a
        // total, or the expansion or feature cost when no item is selected, and the amount between
        // side arrows.
        if (digitMode) {
            Widgets.drawPanel(g, 57, 120, 126, 80, true, dialogPrompt,  true);
            int x = 240 - digitCount * 12 >> 1;
            for (int i = 0; i < digitCount; i++) {
                TextDraw.setColors(g, Widgets.TEXT, 0, -1);
                TextDraw.drawAt(g, "" + digits[i], x + i * 12, 160);
            }

            GameState.scrollArrows.tick();

            GameState.scrollArrows.draw(g, x + actionIndex * 12,
                    174, 0);
            GameState.scrollArrows.draw(g, x + actionIndex * 12,
                    154, 2);

        } else {
            Widgets.drawChoiceDialog(g, "", GameState.yesNoOptions, actionIndex, 142,
                    true, dialogPrompt,  true);

            g.setColor(0);
            g.drawRect(71, 129, 17, 17);

            if (selectedGoods != null) {
                selectedGoods.draw(g, 72, 130, true, false);
                String goodsName = selectedGoods.name;

                TextDraw.setColors(g, Widgets.TEXT, 0, -1);
                Widgets.drawClippedText(g, goodsName, TextDraw.stringWidth(goodsName), 100, 125, 70, 14,
                        false);
                if (showTotal) {
                    TextDraw.drawAt(g, GameState.getText(451) + ":" + selectedGoods.price
                            * amount, 100, 140);
                } else if (selectedGoods.sellPrice != 0) {
                    TextDraw.drawAt(g, GameState.getText(451) + ":" + selectedGoods.sellPrice
                            * amount, 100, 140);
                }
            } else {
                TextDraw.setColors(g, Widgets.TEXT, 0, -1);
                if (dialogKind == 27) {
                    TextDraw.drawAt(g, GameState.getText(1276), 100, 125);
                    TextDraw.drawAt(g, GameState.getText(495)
                            + ":" + expandCost(GameState.bag, costBaseA, costStepA, costRateA, amount),
                            100, 140);
                } else if (dialogKind == 28) {
                    TextDraw.drawAt(g, GameState.getText(1276), 100, 125);
                    TextDraw.drawAt(g, GameState.getText(495)
                            + ":" + expandCost(GameState.depot, costBaseB, costStepB, costRateB, amount),
                            100, 140);
                } else if(dialogKind == 29) {
                    TextDraw.drawAt(g, GameState.getText(1276), 100, 125);
                    TextDraw.drawAt(g, GameState.getText(495)
                            + ":" + RoleView.costOf(amount),
                            100, 140);
                }
            }

            Widgets.drawCell(g, 129, 157, 22, 13,
                    219, -1, 262144, 8351853, 262144, false, -1743778807);

            g.setColor(2066687);
            TextDraw.drawAt(g, amount + "", 134, 156);

            TextDraw.setColors(g, Widgets.TEXT, 0, -1);
            TextDraw.drawAt(g, GameState.getText(0, 69), 74, 155);
            GameState.sideArrows.tick();
            GameState.sideArrows.draw(g, 120, 157, 0);
            GameState.sideArrows.draw(g, 161, 157, 1);
        }
    }

    public static void handleAmountKey() {
        if(GameState.isKeyPressed(GameState.BACK_KEY)){
            GameState.uiMode = 0;
            return;
        }
        int actualMax = 0;
        // The cap for stock items: screenMode 5 uses Enemy.money, 6 maxCount, others what gold
        // buys at the price; it is then limited to maxCount and floored at 0. Example: gold 250,
        // price 30, maxCount 20 give 8. Other lists use maxCount.
        if(GameState.focused == GameState.shopStock && selectedGoods != null){
            if(GameState.screenMode == 5){
                actualMax = Enemy.money;
            }else if(GameState.screenMode == 6){
                actualMax = maxCount;
            }else if(selectedGoods.price > 0){
                actualMax = gold / selectedGoods.price;
            }
            if(actualMax <= maxCount){
                if(actualMax < 0){
                    actualMax = 0;
                }
            }else {
                actualMax = maxCount;
            }
        }else {
            actualMax = maxCount;
        }
        if (digitMode) {
            // Up and down roll the current wheel with wrap from 9 to 0 and 0 to 9; keys 8256 and
            // 4112 move between wheels without wrap.
            if (GameState.isKeyPressed(GameState.UP_KEYS)) { // 增加尾数

                digits[actionIndex]++;
                if (digits[actionIndex] > 9) {
                    digits[actionIndex] = 0;
                }

            } else if (GameState.isKeyPressed(GameState.DOWN_KEYS)) { // 递减尾数

                digits[actionIndex]--;
                if (digits[actionIndex] < 0) {
                    digits[actionIndex] = 9;
                }

            } else if (GameState.isKeyRepeated(8256)) { // 指向后一个数位
                actionIndex++;
                if (actionIndex >= digitCount) {
                    actionIndex = digitCount - 1;
                }

            } else if (GameState.isKeyRepeated(4112)) { // 指向前一个数位
                actionIndex--;
                if (actionIndex < 0) {
                    actionIndex = 0;
                }
            } else if (GameState.isKeyPressed(196608)) { // 完成确认
                // Rebuilds the number from the wheels with place values 10^(length-i-1): [0,0,4,2]
                // gives 42. Above the cap, notice 1038 opens instead of execute, and amount keeps
                // the typed value.
                int value = 0;
                for (int i = 0; i < digits.length; i++) {
                    int place = 1;
                    for (int j = 0; j < digits.length - i - 1; j++) {
                        place *= 10;
                    }
                    value += place * digits[i];
                }
                amount = value;

                if (value > actualMax) {
                    openConfirm(GameState.getText(1038), 0,
                            -1);
                    return;
                }
                execute(dialogKind);
            }
        } else {
            
            // Left below 1 wraps to the cap; right past the cap wraps to 1 when the item splits or
            // there is no item, else stays at the cap. Confirm executes only on the first option
            // and then closes; kind 29 also reports to RoleView.
            int optionCount = GameState.yesNoOptions.length;
            moveActionIndex(optionCount);
            if (GameState.isKeyRepeated(4112)) {
                if (--amount <= 0) {
                    amount = actualMax;
                }
            } else if (GameState.isKeyRepeated(8256)) {
                if (++amount > actualMax) {
                    if (selectedGoods != null) {
                        if (selectedGoods.isSplittable()) {
                            amount = 1;
                        } else {
                            amount = actualMax;
                        }
                    } else {
                        amount = 1;
                    }
                }
            } else if (GameState.isKeyPressed(196608)) {
                if (actionIndex == 0) {
                    execute(dialogKind);
                }
                GameState.uiMode = 0;
                if(dialogKind == 29){
                    RoleView.onConfirm(1);
                }
            }
        }
    }
    public static void openConfirm(String text, int kind, int target) {
        // uiMode 4 sends keys to handleConfirmKey; amount is reset to 1 for the kinds that send
        // it.
        dialogTarget = target;
        dialogKind = kind;
        amount = 1;
        dialogText = text;
        GameState.uiMode = 4;
        GameState.repaintCount = 3;
        GameState.setSoftKeys(4, 5);
        actionIndex = 0;
    }

    public static void openNotice(String text, int kind) {
        openConfirm(text, kind, -1);
    }

    public static void paintConfirm(Graphics g) {
        // Kind 0 is a notice without choices; other kinds are yes/no.
        if(dialogText == null) return;
        if (dialogKind == 0) {
            GameState.drawNotice(g, GameState.getLabel(177), dialogText);
        } else {
            Widgets.drawChoiceDialog(g, dialogText, GameState.yesNoOptions, actionIndex,
                    142, true, GameState.getLabel(177),  true);
        }
    }

    public static void handleConfirmKey() {
        // Confirm on a notice, or on the first option, runs execute before dialogText is cleared;
        // back or the second option only closes.
        if(dialogText == null) return;
        int actCount = 0;
        if (dialogKind != 0) {
            actCount = GameState.yesNoOptions.length;
            moveActionIndex(actCount);
        }
        if(GameState.isKeyPressed(196608)){  
            if(dialogKind == 0){
                GameState.uiMode = 0;
                GameState.repaintCount = 3;
                execute(dialogKind);
                dialogText = null;
                return;
            }
            if(actionIndex==0){
               GameState.uiMode = 0;
               execute(dialogKind);
               dialogText = null;
               return;
            }else{
                dialogText = null;
                GameState.uiMode = 0;
                GameState.repaintCount = 3;
                return;
            }
        }else if(GameState.isKeyPressed(GameState.BACK_KEY)){
            dialogText = null;
            GameState.uiMode = 0;
            GameState.repaintCount = 3;
            return;
        }
    }
    private static void execute(int kind){
        // Carries out the accepted dialog. Cases that break end at screen 3 with uiMode 0; cases
        // that return leave the screen as it is, and kinds not listed, such as 17, 25 and 26, also
        // reach the end. Sends that cast amount to a byte carry values up to 127 unchanged.
        if(kind==0){
            return;
        }
        switch(kind){
        case 1:
            // Purchases check the shop's currency first (bound money for type 0, coins for 5 and
            // 6) and then send id, amount and tab index.
            if(shopType==0&&Enemy.boundMoney<selectedGoods.price){
                GameState.showMessage(noMoneyText);
                return;
            }
            if(shopType==5&&coins<selectedGoods.price){
                GameState.showMessage(GameState.getText(1041));
                return;
            }
            if(shopType==6&&coins<selectedGoods.price){
                GameState.showMessage(GameState.getText(1042));
                return;
            }
            GameState.net.sendSlotAction880(
                    selectedGoods.id,
                    (byte) amount,
                    (byte) tabIndex);
            break;
        case 2:
            GameState.net.sendSlotAction883(selectedGoods.id, (byte) amount,
                    selectedGoods.slot);
            break;
        case 3:
            GameState.net.sendIdBytes956(selectedGoods.id, (byte) amount,
                    selectedGoods.slot);
            break;
        case 4:
            // Money offered in trade is only stored here; it goes out with the offer in
            // handleActionKey.
            offerMoney = amount;
            GameState.uiMode = 0;
            return;
        case 5:
            if(GameState.focused==GameState.equipment){
            GameState.net.sendAbilityFlag984(selectedGoods, false, (byte)1);
            }else{
            GameState.net.sendAbilityFlag984(selectedGoods, false, (byte)0);
            }
            break;
        case 6:
            GameState.net.sendAbilityFlag984(null, true, (byte)0);
            break;
        case 7:
            // Kinds 7 and 8 move units into or out of the trade offer locally; 15 and 16 do the
            // same for the item panel.
            transfer(true, GameState.tradeOffer, selectedGoods,
                    amount);
            return;
         
        case 8:
            transfer(false, GameState.tradeOffer, selectedGoods,
                    amount);
    
            return;
        case 9:
            GameState.net.sendValue911(GameState.player.id);
            dealStep = 3;
            break;
        case 10:
            cancelTrade();
            GameState.setScreen(4);
            return;
        case 11:
            GameState.net.sendCurrentBytes968((byte)1, selectedGoods.id, selectedGoods.slot, (byte) amount);
            break;
        case 12:
            GameState.net.sendCurrentBytes968((byte)0, selectedGoods.id, selectedGoods.slot, (byte) amount);
            break;
        case 13:
            GameState.net.sendCurrentValue969((byte)1,amount);
            GameState.uiMode = 0;
            return;
        case 14:
            GameState.net.sendCurrentValue969((byte)0,amount);
            GameState.uiMode = 0;
            return;
        case 15:
            transfer(true, GameState.panel,
                    selectedGoods, amount);
            return;
        case 16:
            transfer(false, GameState.panel,
                    selectedGoods, amount);
    
            return;
        case 18:
            if(shopType==0&&Enemy.boundMoney<selectedGoods.price){
                GameState.showMessage(noMoneyText);
                return;
            }
            // Kinds 18 and 19 set Assets mode 2 or 1, send a request with Assets.ids[0] and wait
            // for the answer; 18 first checks bound money in shop type 0.
            Assets.setMode(2);
            GameState.prepareRequest();
            GameState.net.sendByteInts1952((byte)2,0,Assets.ids[0]);
            GameState.waitForResponse();
            return;
        case 19:
            Assets.setMode(1);
            GameState.prepareRequest();
            GameState.net.sendByteInts1952((byte)2,0,Assets.ids[0]);
            GameState.waitForResponse();
            return;
        case 20:
            GameState.net.sendToggleFlag(panelKind, false, (byte) 1);
            return;
        case 21:
            // Accepts task dialogTarget unless it is done, then closes the dialog; an unknown id
            // does nothing.
            Task task=Task.find(dialogTarget);
            if (task!=null){
                if(!task.isDone()){
                    GameState.player.acceptTask(task);
                }else{
                    GameState.showTip(GameState.getText(214));
                }
                GameState.closeDialog();
            }
            return;
        case 22:
            GameState.net.sendIdValue1075(selectedGoods.id, selectedGoods.slot,extraValue);
        return;
        
        case 23:
            GameState.net.sendSetting((byte) 1);
            break;
        case 24:
            GameState.net.sendSetting((byte) 0);
            break;
        case 27:
            // Kinds 27 and 28 send the bag (0) or depot (2) expansion count; 29 buys the feature
            // amount.
            GameState.net.sendPair900(0,amount);
            return;
        case 28:
            GameState.net.sendPair900(2,amount);
            return;
        case 29: 
            GameState.net.buyFeature(amount);
            return;
        default:
            break;
        }
        GameState.setScreen(3);
        GameState.uiMode = 0;
        GameState.repaintCount=3;
    }

    public static boolean transfer(boolean placeToDeposit, Inventory inv,
            Ability item, int numberToMove) {
        // Any position and no clearing of the source slot.
        return transferTo(placeToDeposit, inv, item, numberToMove, false, -1);
    }
    
    /**
     * Deposit branch: places exchangeNumber units of item into inv, which is the receiving
     * inventory. It returns true whether or not everything fit. Withdraw branch:
     * asks item.takeFrom on the bag and removes the returned position from inv; a negative
     * position changes nothing and returns false. target -1 means any position; otherwise only
     * that position is tried.
     */
    public static boolean transferTo(boolean placeToDeposit, Inventory inv, Ability item,
            int exchangeNumber, boolean clearSlot, int target) {
        boolean ret = false;
        if (placeToDeposit) {
            if(clearSlot){
                item.slot = -1;
            }
            // All units are locked up front and those that find no room are unlocked at the end,
            // so item.locked rises by exactly what was placed.
            item.locked += exchangeNumber;
            if (GameState.isScreenOpen(47)) {
                GameState.repaintCount = 3;
            }
            // The count is cut to a byte, so only values up to 127 keep their value.
            int toPlace = (byte) exchangeNumber;
            int left;
            while (true) {
                // 本轮放置后剩余的数量，-1表示无处可放
                int remainder;
                // Each pass places part of what is left and sets remainder to the rest: 0
                // means done, -1 means no room anywhere. Filling existing partial stacks comes
                // before opening a new position.
                place: {
                    if (target == -1) {
                        // 先叠加到未满的同类物品上
                        for (int i = 0; i < inv.capacity; i++) {
                            Ability dst = inv.get(i, false);
                            short max;
                            if (dst != null && dst.id == item.id
                                    && (max = dst.maxStack) > dst.count) {
                                // Example: a stack of 8 with maxStack 10 and 5 to place fills to
                                // 10, records 2 units from item.slot, and leaves 3 for the next
                                // pass.
                                int total = dst.count + toPlace;
                                if (total > max) {
                                    dst.addPosition(item.slot, max - dst.count);
                                    dst.count = max;
                                    remainder = total - dst.maxStack;
                                    break place;
                                }
                                dst.addPosition(item.slot, toPlace);
                                dst.count = (short) total;
                                remainder = 0;
                                break place;
                            }
                        }
                    }

                    int dest;
                    if (target == -1) {
                        dest = inv.findSlot(item);
                    } else {
                        // With a target set only that position is tried, and for kind 2 only if
                        // the item carries the slot's key flag.
                        dest = inv.kind == 2 && !item.hasFlag(slotKeys[target]) ? -1 : target;
                    }
                    if (dest == -1) {
                        remainder = -1;
                    } else if (inv.get(dest, false) != null) {
                        remainder = -1;
                    } else {
                        short cap;
                        // Combine slots cap the new stack at their own limit, other kinds at the
                        // item's maxStack. The copy gets a fresh position list so it records only
                        // the units moved into it.
                        if (inv.kind == 2) {
                            cap = slotLimits[dest];
                        } else {
                            cap = item.maxStack;
                        }
                        Ability dst = new Ability();
                        dst.copyFrom(item);
                        dst.maxStack = cap;
                        dst.resetPositions();
                        dst.slot = (byte) dest;
                        // Example: 25 to place with cap 20 puts 20 here and leaves 5 for another
                        // position.
                        if (toPlace <= cap) {
                            dst.count = (short) toPlace;
                            inv.putGoods(dst, dst.slot);
                            dst.addPosition(item.slot, toPlace);
                            remainder = 0;
                        } else {
                            dst.count = cap;
                            inv.putGoods(dst, dst.slot);
                            dst.addPosition(item.slot, cap);
                            remainder = toPlace - cap;
                        }
                    }
                }
                if (remainder == -1) {
                    left = toPlace;
                    break;
                }
                if (remainder == 0) {
                    left = 0;
                    break;
                }
                toPlace = remainder;
            }
            // Nothing placed at all brings up notice 1036; the deposit branch returns true in
            // every case.
            if (left == exchangeNumber) {
                openConfirm(GameState.getText(1036), 0, -1);
            }
            if (left > 0) {
                 item.locked -= left;
            }
            ret = true;
        } else {
            // Withdrawing always draws back against GameState.bag, whatever inv is.
            int pos = item.takeFrom(GameState.bag, exchangeNumber);
            if (pos >= 0) {
                // The position from takeFrom is removed from inv as a display index, whole entry.
                inv.remove(pos,false);
                ret =  true;
            }
        }
         // After either branch the dialog mode ends and the focused list is refreshed, re-reading
         // selectedGoods.
         GameState.uiMode = 0;
        if (GameState.focused != null) {
            GameState.focused.refresh();
        }
        return ret;
    }
    private void paintCombine(Graphics g) {
        // Draws frame 100 as the panel, each closed slot as frame 213 and each open one with its
        // name and item; frame 100 is drawn again last, over the slots. In uiMode 0 a caption bar
        // follows, otherwise frame 103 with transform 1, and the effect plays while needsRefresh.
        GameState.sprites.drawFrame(g, 100, 70, 29, 0);
        GameState.sprites.drawFrame(g, 201,240 - GameState.sprites.frameWidth(201)>>1 , 131, 0);
        TextDraw.setColors(g, -4426732, Widgets.OUTLINE, 4);
        TextDraw.drawString(g,GameState.getText(1012), 120, 135, Graphics.HCENTER);
        for (int i = 0; i < 10; i++) {
            
            int bounds[]=new int[4];
            GameState.sprites.getFrameBounds(100, i, bounds, 0);
            int x=70+slotPos[i<<1];
            int y=29+slotPos[(i<<1)+1];
            if(slotKeys[i]==-1){                
                GameState.sprites.drawFrame(g, 213, x, y, 0);
            } else {
                TextDraw.setColors(g, 7820825, 0, -1);
                TextDraw.drawString(g, slotNames[i], x+ (bounds[2] >> 1), y + (bounds[3] >> 1),
                        Graphics.HCENTER | Graphics.VCENTER);
                Ability goods=get(i,false);
                if(goods!=null){
                    goods.draw(g,x,y,false,true);
                }
           }
        }

        if (GameState.uiMode == 0) {
            if (panelKind == 1) {
                GameState.sprites.drawFrame(g, 201, 53, 320
                        - GameState.sprites.frameHeight(201) - 2, 0);
                GameState.sprites.drawFrame(g, 201, 128, 320
                        - GameState.sprites.frameHeight(201) - 2, 0);
            } else {
                GameState.sprites.drawFrame(g, 201, 120- (GameState.sprites.frameWidth(201) >> 1), 320
                        - GameState.sprites.frameHeight(201) - 2, 0);
            }
            TextDraw.setColors(g, -4426732, Widgets.OUTLINE, 4);
            switch (panelKind) {
            case 1:
                statText = GameState.getText(1013)+ "^g0^g";
                break;
            default:
                break;
            }
            if (panelKind == 1) {
                TextDraw.drawString(g, statText, 83,
                        320
                                - GameState.sprites.frameHeight(201)
                                + 2 + 2, Graphics.HCENTER);   
                //特殊仙蛋以*标记
                   String  qualityDesc = null;
                // The quality part is marked with * when starred.
                if(starred){
                   qualityDesc =   GameState.getText(1014)+"*";
                }else{
                    qualityDesc = GameState.getText(1015);
                }
                TextDraw.drawString(g, qualityDesc,
                        158,
                        320
                                - GameState.sprites.frameHeight(201)
                                + 2 + 2,
                        Graphics.HCENTER);
            } else {
                TextDraw.drawString(g, statText, 120,
                        320
                                - GameState.sprites.frameHeight(201)
                                + 2 + 2,
                        Graphics.HCENTER);
            }
        } else {
            GameState.sprites.setTransform(1);
            GameState.sprites.drawFrame(g, 103, 0, 0, 0);
            GameState.sprites.setTransform(0);
        }
        GameState.sprites.drawFrame(g, 100, 70, 29, 0);

        if (needsRefresh) {
            GameState.effect.tick();
            GameState.effect.draw(g, 0, 0, 0);
            if (GameState.effect.isFinished()) {
                needsRefresh = false;
            }
        }
    }
    public static void pickFromBag(int slot, int target, int count){
        // Rebuilds the panel around one bag item: the panel is emptied and all bag locks cleared
        // first, so earlier choices are undone; the item goes in only in screenMode 3 on screen
        // 47.
        Ability goods = GameState.bag.get(slot,false);
        GameState.panel.goodsMap.clear();
        GameState.bag.clearLocks();
        if (GameState.isScreenOpen(47)
                && 3 == GameState.screenMode) {
            GameState.bag.sellMode = true;
            if(goods != null){
                putInPanel(goods, target, count);
            }
        }
    }
    public static void  cancelPanel(){
        // The same reset as pickFromBag without a new item, then back to the game.
        if (GameState.isScreenOpen(47)
                && 3 == GameState.screenMode) {
            GameState.panel.goodsMap.clear();
            GameState.bag.clearLocks();
             GameState.returnToGame();
        }
    }
    public static void paintActions(Graphics g){
        // Entries are numbered 1., 2. and so on, with the last one (44, close) shown as 0.
        if(actionList!=null){
            int len=actionList.length;
            String[] actions=new String[len];
            for(int i=0;i<len;i++){
                actions[i]=GameState.getText(0,actionList[i]);
                actions[i]=i==len-1?"0."+actions[i]:(i+1)+"."+actions[i];
            }
            Widgets.drawMenu(g, actions, 135, actionIndex,true, true);
        }
    }
    public static void handleActionMenu(){
        // A number key from 1 to the menu length runs that entry directly; otherwise up and down
        // move and confirm runs. Back from the filtered-list menu (row 18) returns to uiMode 5
        // instead of 0.
        if(actionList==null){
            return;
        }
        int length=actionList.length;
        int pos=GameState.numberKey()-1;
        if(pos>=0&&pos<length){
            actionIndex=pos;
            runAction();
            return;
        }
        moveActionIndex(length);
        if(GameState.isKeyPressed(196608)){
            runAction();
            return;
        }else if(GameState.isKeyPressed(GameState.BACK_KEY)){
            if(actionList==actionTable[18]){
                GameState.uiMode = 5;
             }else{
            GameState.uiMode =0;
             }
            GameState.repaintCount=3;
        }
    }
    public static void moveActionIndex(int length){
        // Wraps: up from the first entry goes to the last and down from the last to the first.
        int maxIndex = length-1;
        if (GameState.isKeyPressed(16384)) {//上
            actionIndex = actionIndex - 1 < 0 ? maxIndex : actionIndex - 1;
        } else if (GameState.isKeyPressed(32768)) {//下
            actionIndex = actionIndex + 1 > maxIndex ? 0 : actionIndex + 1;
        }
    }
    private static void runAction() {
        // Refreshing the focused list first re-reads selectedGoods at the cursor, so the action
        // uses the current item.
        if(actionIndex>actionList.length-1){
            return ;
        }
        GameState.repaintCount=3;
        if(GameState.focused!=null){
            GameState.focused.refresh();
        }
        switch(actionList[actionIndex]){
        case 44:
            if(actionList==actionTable[18]){
                GameState.uiMode = 5;
                return;
             }
            GameState.uiMode =0;
            return;
        case 62:
            // Outside screenMode 8, player gear is checked with canEquip and level (notices 966
            // and 967) before it is sent and screen 3 shown, and pet gear opens RoleView page 2.
            // In screenMode 8 pet gear goes to RoleView.targetId.
            if (GameState.screenMode != 8) {
                GameState.uiMode = 0;
                if (!selectedGoods.isPetGear()) {
                    int canWear;
                    if (!selectedGoods.canEquip()) {
                        openConfirm(GameState.getText(966), 0, -1);
                        canWear = 0;
                    } else if (selectedGoods.levelReq > GameState.player.level) {
                        openConfirm(GameState.getText(967), 0, -1);
                        canWear = 0;
                    } else {
                        canWear = 1;
                    }
                    if (canWear != 0) {
                        if (GameState.tutorialStep == 4 && !GameState.tutorialDone) {
                            GameState.net.sendStatusFlag((byte) 4);
                        }
                        GameState.net.sendIdByte960(selectedGoods.id, selectedGoods.slot);
                        GameState.setScreen(3);
                    }
                } else {
                    GameState.net.sendEmpty();
                    RoleView.open(2);
                }
                GameState.repaintCount = 3;
                return;
            }
            if (selectedGoods.isPetGear()) {
                GameState.net.putOnTo(RoleView.targetId, selectedGoods.id, selectedGoods.slot);
            }
            GameState.uiMode = 0;
            GameState.repaintCount = 3;
            return;
        case 63:
            // Stacks ask how many (kind 3, up to the count); a single item asks a confirm of the
            // same kind.
            if (selectedGoods.count > 1) {
                openAmountDialog(GameState.getText(1023), 3, 1, selectedGoods.count, false, false);
                return;
            }
            openConfirm(GameState.getText(1024), 3, -1);
            return;
        case 65:
            // Outside screenMode 8 this sends the slot and goes to screen 3; in screenMode 8 it
            // takes the item off RoleView.targetId.
            if (GameState.screenMode != 8) {
                GameState.net.sendIdByte965(selectedGoods.id, selectedGoods.slot);
                GameState.uiMode = 0;
                GameState.setScreen(3);
                return;
            }
            GameState.net.takeOffFrom(RoleView.targetId, selectedGoods.id, selectedGoods.slot);
            return;
        case 66:
            // Completes the 30108 flow: pendingGoods is applied to the chosen slot and the bag
            // takes back the secondary place and the keys.
            if (pendingGoods != null && selectedGoods != null) {
                GameState.net.sendAbilityUseLevel(pendingGoods, selectedGoods.slot);
                if (GameState.secondary == GameState.filteredBag) {
                    GameState.focused = GameState.secondary = GameState.bag;
                    GameState.uiMode = 0;
                }
                GameState.repaintCount = 3;
                return;
            }
            break;
        case 67:
            if (selectedGoods == null) {
                return;
            }
            // Items with bit 0x4000 go to RoleView.targetId in screenMode 8 (30029 opens guide 13
            // instead) and otherwise open RoleView page 1.
            if ((selectedGoods.type & 0x4000) == 16384) {
                if (GameState.screenMode == 8) {
                    if (selectedGoods.id == 30029) {
                        Guide.open((byte) 13);
                        return;
                    }
                    GameState.net.sendAbilityUseAlt(selectedGoods, RoleView.targetId);
                    GameState.uiMode = 0;
                    return;
                }
                GameState.net.sendEmpty();
                RoleView.open(1);
                return;
            }
            // 30108 enters uiMode 5 with row 18 and lists the bag's combinable items with bound 1
            // and count above 0 in filteredBag, sharing the same Ability objects.
            if (selectedGoods.id == 30108) {
                GameState.uiMode = 5;
                GameState.secondary = GameState.filteredBag;
                actionList = actionTable[18];
                pendingGoods = selectedGoods;
                if (GameState.secondary == GameState.filteredBag) {
                    // 列出可被该物品作用的背包物品
                    int capacity = GameState.bag.capacity;
                    if (GameState.filteredBag == null) {
                        GameState.filteredBag = new Inventory(0, capacity, 2);
                        GameState.filteredBag.setLayout(3, 8, 34, 188);
                    } else {
                        GameState.filteredBag.clear();
                        GameState.filteredBag.goodsMap.clear();
                    }
                    int next = 0;
                    for (int i = 0; i < capacity; i++) {
                        Ability goods = GameState.bag.get(i, false);
                        if (goods != null && goods.isCombinable() && goods.bound == 1 && goods.count > 0) {
                            GameState.filteredBag.putGoods(goods, next);
                            next++;
                        }
                    }
                    Inventory filtered = GameState.filteredBag;
                    GameState.secondary = filtered;
                    GameState.focused = filtered;
                    filtered.refresh();
                }
                return;
            }
            GameState.net.sendAbilityUseAlt(selectedGoods, GameState.targetId);
            GameState.uiMode = 0;
            return;
        case 193:
            // Unbound stacks ask how many to take back from the offer (kind 8); otherwise one unit
            // is withdrawn.
            if (selectedGoods.count > 1 && selectedGoods.bound == 0) {
                openAmountDialog(GameState.getText(1028), 8, 1, selectedGoods.count, false, false);
                return;
            }
            transfer(false, GameState.tradeOffer, selectedGoods, 1);
            return;
        case 194:
            // 194 and 195 send with flag 1 and 0, asking an amount for stacks (kinds 11 and 12)
            // and otherwise sending 1.
            if (selectedGoods.count > 1) {
                openAmountDialog(GameState.getText(1029), 11, 1,
                        selectedGoods.count, false, false);
                return;
            }

            GameState.net.sendCurrentBytes968((byte) 1, selectedGoods.id, selectedGoods.slot, 1);
            GameState.uiMode = 0;
            GameState.setScreen(3);
            return;
            
        case 195:
            if (selectedGoods.count > 1) {
                openAmountDialog(GameState.getText(1030), 12, 1,
                        selectedGoods.count, false, false);
                return;
            }
            GameState.net.sendCurrentBytes968((byte) 0, selectedGoods.id, selectedGoods.slot, 1);
            GameState.uiMode = 0;
            GameState.setScreen(3);
            return;
        case 196:
            putInPanel(selectedGoods, -1, -1);
            return;
        case 197:
            takeFromPanel(selectedGoods);
            return;
        case 198:
            // Both money dialogs are digit dialogs starting at 0.
            openAmountDialog(GameState.getText(1031),
                    13, 0, Enemy.money,
                    true, false);
        return;
        
        case 199:
            openAmountDialog(GameState.getText(1032), 14,
                    0, depotMoney, true, false);
        return;
        case 200: {
            // Non-stacking items are bought singly through a confirm. Stacking items default to
            // the most that gold buys, capped by the count on offer, or 1 if not splittable.
            // Example: gold 250 at price 30 gives 8.
            if (selectedGoods.maxStack <= 1) {
                String content = StringUtil.format(GameState.getText(1017),
                        String.valueOf(selectedGoods.price),
                        selectedGoods.name);
                openConfirm(content, 1, -1);
                return;
            }
            // 可叠加物品的批量购买
            if (gold < selectedGoods.price) {
                GameState.showMessage("大侠!你的"+Widgets.currencyNames[shopType]+"不够哦！");
                GameState.uiMode=0;
                return;
            }
            // A stack of 5 on offer lowers the default to 5; the dialog's own maximum is the stack
            // count, and handleAmountKey caps by gold again while the stock list has focus.
            int maxVal = 0;
            if (selectedGoods.price > 0)
                maxVal = gold / selectedGoods.price;
            if (maxVal > selectedGoods.count)
                maxVal = selectedGoods.count;
            else if (maxVal <= 0)
                maxVal = 0;
            int defVal = selectedGoods.isSplittable() ? maxVal : 1;
            String content = GameState.getText(1018)+selectedGoods.price;
            openAmountDialog(content, 1, defVal,
                        selectedGoods.count, false, true);
            return;
        }
        case 201:
            GameState.net.sendSetting((byte) 0);
            GameState.waitForResponse();
            GameState.uiMode = 0;
            GameState.repaintCount=3;
            return;
        case 202:
            GameState.net.sendSetting((byte) 1);
            GameState.waitForResponse();
            GameState.uiMode = 0;
            GameState.repaintCount=3;
            return;
        case 203: {
            // 203 and 204 ask equipment for a yes/no confirm (kinds 18 and 19) and other items for
            // an amount up to the count.
            if(selectedGoods.category == 1){
                String content = StringUtil.format(GameState.getText(1021),
                        String.valueOf(selectedGoods.price),
                        selectedGoods.name);
                openConfirm(content, 18, -1);
                    return;
            }
            String content = GameState.getText(1018)+selectedGoods.price;
            openAmountDialog(content, 18, 1,
                        selectedGoods.count, false, true);
        }
        return;
        case 204: {
            if(selectedGoods.category == 1){
                String content = StringUtil.format(GameState.getText(1022),
                        String.valueOf(selectedGoods.price),
                        selectedGoods.name);
                openConfirm(content, 19, -1);
                    return;
            }
            String content = GameState.getText(1018)+selectedGoods.price;
            openAmountDialog(content, 19, 1,
                        selectedGoods.count, false, true);
        }
        return;
        case 225:
            openInfo(false, true);
            return;
        case 226:
            // Picking the same cursor again clears the highlight. It breaks rather than returns,
            // which also ends the method.
            highlightIndex = highlightIndex == GameState.panel.cursor ? -1 : GameState.panel.cursor;
            GameState.uiMode = 0;
            System.out.println("s_ItemBeChoose = " + highlightIndex);
            break;
        case 227:
            GameState.net.sendCurrent886();
            GameState.uiMode = 0;
            GameState.repaintCount = 3;
            return;
        case 228:
            GameState.net.sendCurrent887();
            GameState.uiMode = 0;
            GameState.repaintCount = 3;
            return;
        case 238:
            if (GameState.focused == GameState.equipment) {
                GameState.net.sendAbilityFlag962(selectedGoods, false, (byte) 1);
                return;
            }
            GameState.net.sendAbilityFlag962(selectedGoods, false, (byte) 0);
            return;
        case 239:
            GameState.net.sendAbilityFlag962(null, true, (byte) 0);
            return;
        case 265: {
            Ability listed;
            // In the repute shop sellPrice is taken from the shop's listing before the zero check.
            if (isShopReputeView() && selectedGoods.type == 1073741824
                    && (listed = GameState.shopStock.findById(selectedGoods.id)) != null) {
                selectedGoods.sellPrice = listed.price;
            }
            // A zero sell price refuses the sale; stacks ask how many (kind 2), single items
            // confirm with price, currency name and item name.
            if (selectedGoods.sellPrice == 0) {
                GameState.showMessage("出售价格为0，该物品不能出售。");
                GameState.uiMode = 0;
                return;
            }
            if (selectedGoods.count > 1) {
                openAmountDialog(GameState.getText(1019) + selectedGoods.sellPrice, 2, 1, selectedGoods.count, false, false);
                return;
            }
            String content = StringUtil.formatWithUnit(GameState.getText(1020), String.valueOf(selectedGoods.sellPrice),
                    Widgets.currencyNames[selectedGoods.currency], selectedGoods.name);
            openConfirm(content, 2, -1);
            return;
        }
        case 287:
            // 287, 288, 293 and 294 send codes 2, 1, 4 and 3 and keep the item in lastGoods.
            GameState.net.sendValue978(2);
            lastGoods = selectedGoods;
            return;
        case 288:
            GameState.net.sendValue978(1);
            lastGoods = selectedGoods;
            return;
        case 291:
            Assets.owner = GameState.player;
            GameState.net.sendAssetsStatus(291);
            GameState.uiMode = 0;
            return;
        case 293:
            if (selectedGoods != null) {
                GameState.net.sendValue978(4);
                lastGoods=selectedGoods;
                return;
            }
            break;
        case 294:
            if (selectedGoods != null) {
                GameState.net.sendValue978(3);
                lastGoods=selectedGoods;
                return;
            }
            break;
        case 314: {
            // Bound items cannot be offered (notice 1025). More than one unlocked unit asks how
            // many (kind 7); a single unit is offered only if the offer row has room.
            if(selectedGoods.bound == 1){
                openConfirm(GameState.getText(1025),0,-1);
                return;
            }
            int count = selectedGoods.count - selectedGoods.locked;
            if(count > 1){
                openAmountDialog(GameState.getText(1026),7,1,count,false,false);
                return;
            }
            if (GameState.tradeOffer.findSlot(selectedGoods) == -1) {
                openConfirm(GameState.getText(1027),0,-1);//交易栏无空间
                return;
            }
            transfer(true, GameState.tradeOffer, selectedGoods, 1);
            return;
        }
        case 438:
            // Bound items get text 800, others open guide 53.
            if(selectedGoods.bound == 1){
                GameState.showMessage(GameState.getText(800));
            }else{
                Guide.open((byte) 53);
            }               
            GameState.uiMode = 0;
            return;
        case 439:
            // Flag 67108864 sends 1 and flag 32768 sends 2; with neither flag nothing is sent.
            if(selectedGoods.hasFlag(67108864)) {
                GameState.net.sendByte20001((byte) 1);
                return;
            }
            if(selectedGoods.hasFlag(32768)){
                GameState.net.sendByte20001((byte) 2);
                return;
            }
            break;
        default:
            break;
        }
    }
   /**
    * 格子尺寸与间距: 宽, 高, 横向间距, 纵向间距.
    * @return
    */
    public static int[] cellMetrics(){
        int[] vals = new int[4];
        vals[0] = 18;
        vals[1] = vals[0];
        vals[2] = 2;
        vals[3] = 2;
        // The buy view's 85x34 cells with gaps 3 and 14 give steps of 88 and 48, matching the gaps
        // paintShopSide draws with; trade lists other than the secondary use horizontal gap 16,
        // like paintTrade.
        if (isShopBuyView()) {
            vals[0] = 85;
            vals[1] = 34;
            vals[2] = 3;
            vals[3] = 14;
        } else if (GameState.screenMode == 5 && GameState.focused != GameState.secondary) {
            vals[2] = 16;
        }
        return vals;
    }
    /**
     * target is the position (-1 for any) and count the number to move (-1 means ask, or 1).
     * Outside panelKind 4 only one item with flag 8192 may sit in the panel, so a previous one is
     * taken out first.
     */
    public static void putInPanel(Ability itemGoods,int target,int count){
        if(panelKind!=4&&itemGoods.hasFlag(8192)){
            Inventory panel=GameState.panel;
            Ability flagged=null;
            for(int i=0;i<panel.capacity;i++){
                Ability goods=panel.get(i,false);
                if(goods!=null&&goods.hasFlag(8192)){
                    flagged=goods;
                    break;
                }
            }
            if(flagged!=null){
                // takeFromPanel opens an amount dialog when the flagged item is a stack, in which
                // case it is not removed before the new item is tried.
                takeFromPanel(flagged);
            }
        }
        Inventory panel=GameState.panel;
        int[] usage=new int[2];//已放入数量和可放入上限
        if(itemGoods!=null){
            for(int i=0;i<panel.capacity;i++){
               // Totals, over the slots this item may enter, what is already placed and the summed
               // limits. A slot is skipped when closed, when its key flag is missing, or when the
               // item carries its nonzero slotExcludeFlags flag. Example: two slots of limit 5, one
               // holding 4, give [4,10], so there is room.
               if(slotKeys[i]<0||!itemGoods.hasFlag(slotKeys[i])||
                 (slotExcludeFlags[i]!=0&&itemGoods.hasFlag(slotExcludeFlags[i]))) continue;
               Ability goods=panel.get(i,false);
               if(goods!=null) usage[0]+=goods.count;
               usage[1]+=slotLimits[i];
            }
        }
        // No slot accepts the item: notice 1033. All accepting slots full: notice 1034.
        if(usage[1]==0){
            openConfirm(GameState.getText(1033),0,-1);
            return;
        }else if(usage[0]>=usage[1]){
            openConfirm(GameState.getText(1034),0,-1);
            return;
        }
        // room comes from the first open slot whose key covers every bit of the item's type, as
        // its limit minus what it holds, and is then capped by the unlocked units. Example: limit
        // 5 holding 2 with 10 unlocked gives 3.
        int type=itemGoods.type;
        int room=0;
        for(int i=0;i<panel.capacity;i++){
            if(slotKeys[i]<0||(slotKeys[i]&type)!=type) continue;
            Ability goods=panel.get(i,false);
            int held=0;
            if(goods!=null){
                held=goods.count;
            }
            room=slotLimits[i]-held;
            break;
        }
        int available=itemGoods.count-itemGoods.locked;//可拾取的数量
        if(room>available) room=available;
        // With room for more than one and no count given, kind 15 asks how many, and execute then
        // moves the chosen amount.
        if(room>1&&count==-1){
            openAmountDialog(GameState.getText(1035),15,1,room,false,false);
            return ;
        }
        int moveCount=count==-1?1:count;
        // Room is checked with findSlot before any units are locked.
        int finalPos=GameState.panel.findSlot(itemGoods);
        if(finalPos==-1){
            openConfirm(GameState.getText(1036),0,-1);
            return;
        }
        // autoRefresh 1 asks the server for a refreshed panel after each successful move.
        if(transferTo(true,GameState.panel,itemGoods,moveCount,false,target)&&autoRefresh==1){
            GameState.waitForResponse();
            GameState.net.sendToggleFlag(panelKind,false,(byte)0);
        }
    }
    public static void takeFromPanel(Ability itemGoods){
        // Stacks ask how many (kind 16) first.
        if(itemGoods.count>1){
            openAmountDialog(GameState.getText(1037),16,1,itemGoods.count,false,false);
            return;
        }
        if(transfer(false,GameState.panel,itemGoods,1)){
            // For panelKinds 7, 8 and 9, taking out an item with a positive score empties the
            // whole panel.
            if((panelKind==7||panelKind==8||panelKind==9)&&itemGoods.score>0){
                for(int i=0;i<GameState.panel.capacity;i++){
                    Ability good=GameState.panel.get(i,false);
                    if(good!=null){
                        transfer(false,GameState.panel,good,good.count);
                    }
                }
            }
            if(autoRefresh==1){
                GameState.waitForResponse();
                GameState.net.sendToggleFlag(panelKind,false,(byte)0);
            }
        }
    }
    /**
     * Price of adding count slots on top of the current capacity. Slots are counted from base.
     * The added slot with index k, for k from capacity-base up to capacity+count-base-1,
     * costs step + rate*k. Callers pass costBaseA/costStepA/costRateA for the bag and
     * the B set for the depot.
     */
    private static int expandCost(Inventory inventory,int base,int step,int rate,final int count){
        int end=inventory.capacity+count-base;
        int start=inventory.capacity-base;
        int flatCost=(end-start)*step;
        // This is rate times the sum of k over the added slots, in closed form. Both e*e-e
        // and s*s-s are even, so the halving is exact. Example with bag values (base 30,
        // step 50, rate 20), capacity 40 and count 5: end 15, start 10, flatCost 250,
        // rateCost 120*20/2 = 1200, total 1450. That equals 250+270+290+310+330.
        int rateCost=(end*end-end-start*start+start)*rate/2;
        return flatCost+rateCost;
    }
}
