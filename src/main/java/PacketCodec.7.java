public final class PacketCodec {

    private int bodyLength = 0;

    private int stringLength = 0;

    public NetworkConnection connection;

    private void readPositionTable() {
        for (int i = 0; i < 16; i += 2) {
            int step = GameState.random.next(150) + 2;
            // Each pair gets its own random step, and x = 11 + k*step for pair k. For example,
            // pair 3 with step 10 gives 41. y is fixed at 271.
            GameState.slotPositions[i + 0] = 41 + (i >> 1) * step - 30;
            GameState.slotPositions[i + 1] = 271;
        }

        GameState.tableMode = readByte();
        GameState.entryCount = readByte();
        // Counts are single signed bytes. entries holds two ints per entry, with entry i at 2i and
        // 2i+1.
        GameState.entries = new int[GameState.entryCount * 2];

        for (int i = 0; i < GameState.entryCount; i++) {
            GameState.entries[i << 1] = readInt();
            GameState.entries[(i << 1) + 1] = readInt();
        }
        // Consumption of entries starts again from the first.
        GameState.entryIndex = 0;
    }

    private void readShopList() {
        byte version = readByte();
        // Any other version leaves the shop state untouched.
        if (version == 1) {
            int count = readByte();

            Shop2.freeCount = readByte();

            Shop2.totalCount = readByte();
            Shop2.values = new int[Shop2.totalCount];

            for (int i = 0; i < Shop2.freeCount; i++)
                Shop2.values[i] = 0;

            // Only the non-free values travel on the wire. With freeCount 2 and totalCount 5,
            // three ints are read and values becomes {0, 0, v2, v3, v4}.
            for (int i = Shop2.freeCount; i < Shop2.totalCount; i++)
                Shop2.values[i] = readInt();

            // Old entries and the highlight are dropped before the rebuild, and -1 means none is
            // highlighted.
            Shop2.entries.removeAllElements();
            Shop2.highlightIndex = -1;

            for (int i = 0; i < count; i++) {
                Shop2 s = new Shop2();

                s.itemId = readRawShort();
                short raw = readRawShort();
                // The value is read only to move past this field so later reads stay aligned.
                readCompactByte();

                // the top bit of the price marks the highlighted entry
                s.price = raw;
                if (((raw >> 15) & 1) > 0) {
                    // If several entries carry the flag, the last one wins.
                    Shop2.highlightIndex = i;
                    // Adding 32768 clears the flag bit of the signed short. For example, raw
                    // -32668 (0x8064) gives price 100, and unflagged prices stay within 0..32767.
                    s.price = raw - -32768;
                }

                s.amount = readRawShort();
                // The name is prefixed by its byte length.
                s.name = readUtf8(0, readByte());
                s.quality = readByte();

                s.load(s.itemId);
                s.setType(6);

                Shop2.entries.addElement(s);
            }

            GameState.setScreen(48);
            Shop2.setMode(1);
            GameState.setupList(Shop2.entries.size(), 5);

            Shop2.selectedIndex = 0;
            Shop2.shopId = 0;
        }
        // This runs for any version, so the wait ends even when the list is not parsed.
        GameState.stopWaiting();
    }

    private void readShopGoods() {
        byte version = readByte();
        // Only version 1 is parsed. Other versions return after reading the version byte.
        if (version != 1) {
            return;
        }

        boolean openShop = readByte() == 1;

        // The shop inventory is created once with (3, 15, 2) and emptied on each later packet.
        if (GameState.shopInventory == null)
            GameState.shopInventory = new Inventory(3, 15, 2);
        else
            GameState.shopInventory.clearAll();

        short shopId2 = readRawShort();
        int count = readByte();

        for (int i = 0; i < count; i++) {
            // Abilities have variable length. The slice starts at the current offset and
            // readOffset is advanced by what it consumed, so the next ability starts right after.
            BufferSlice slice = new BufferSlice(buffer, readOffset);
            Ability a = Ability.read(slice);
            readOffset += slice.bytesRead();
            GameState.shopInventory.add(a, a.slot);
        }

        // readOffset is not moved past what readExtra consumes, so this block has to be the last
        // thing in the packet.
        BufferSlice buf = new BufferSlice(buffer, readOffset);
        Shop2.readExtra(buf);

        GameState.refreshLayout();
        GameState.resetCursor();

        // The shop screen opens only when the packet asks, while panel 7 is shown either way.
        if (openShop) {
            GameState.setScreen(48);
            Shop2.setMode(1);
        }

        GameState.showPanel(7, true);
        Shop2.shopId = shopId2;
        GameState.inputMode = 3;
    }

    private void readTitledShopGoods() {
        byte version = readByte();
        if (version != 1) {
            return;
        }

        if (GameState.shopInventory == null)
            GameState.shopInventory = new Inventory(3, 15, 2);
        else
            GameState.shopInventory.clearAll();

        short shopId2 = readRawShort();

        // The title comes before the goods, and this packet always opens the shop screen.
        Shop2.title = readUtf8(0, readByte());
        Shop2.titleStyle = readByte();

        int count = readByte();

        for (int i = 0; i < count; i++) {
            BufferSlice slice = new BufferSlice(buffer, readOffset);
            Ability a = Ability.read(slice);
            readOffset += slice.bytesRead();
            GameState.shopInventory.add(a, a.slot);
        }

        GameState.refreshLayout();
        GameState.resetCursor();
        GameState.setScreen(48);
        Shop2.setMode(1);
        GameState.showPanel(8, true);

        Shop2.shopId = shopId2;
        Inventory.resetAll();
        GameState.inputMode = 3;
    }

    /* ============================================================= */
    /*  OUTGOING PACKET HELPERS                                       */
    /* ============================================================= */

    public final void sendShortPair(short a, short b) {
        writeHeader(14, (short) 602);
        writeShort(a);
        writeShort(b);
        flush();
    }

    final void sendEmpty1267() {
        writeHeader(4, (short) 1267);
        flush();
    }

    final void sendShortPairAlt1226(short a, short b) {
        writeHeader(8, (short) 1226);
        writeShort(a);
        writeShort(b);
        flush();
    }

    final void sendAttack(int targetId, int attackId, short tx, short ty) {
        // -1/-1 only cancels an attack that is still pending
        if (targetId == -1 && attackId == -1) {
            // A cancel goes out only while an attack is pending. Otherwise the call does nothing
            // and the counter below is not bumped.
            if (!debugEnabled)
                return;
            debugEnabled = false;
        }

        writeHeader(0, (short) 601);

        // A cancel is the bare header, and any other pair carries the attack body.
        if (targetId != -1 || attackId != -1) {
            writeInt(targetId);
            writeShort((short) attackId);
            Enemy.markAttacked(attackId);

            // Coordinates are sent only when both are non-negative. Otherwise they are left out
            // rather than sent as -1.
            if (tx >= 0 && ty >= 0) {
                writeShort(tx);
                writeShort(ty);
            }

            new StringBuffer()
                    .append("SEND ATT + ")
                    .append(attackId)
                    .append("  T ")
                    .append(GameState.currentTime())
                    .toString();

            // This marks an attack as pending so a later -1/-1 call can cancel it.
            debugEnabled = true;
        }

        flush();
        // This counts both attacks and cancels.
        ItemDef.attackCount++;
    }

    public final void sendEmpty1268() {
        writeHeader(0, (short) 1268);
        flush();
    }

    public final void sendAbilityUse(Ability c, BaseScreen cleave) {
        // While busy the request is dropped silently. During a cooldown the player gets message
        // 811 and nothing is sent.
        if (GameState.busyState.isActive())
            return;

        if (c.isCoolingDown()) {
            GameState.showMessage(GameState.getText(811));
            return;
        }

        // lastUseTime is set first so the cooldown tracker starts from the same timestamp.
        c.lastUseTime = GameState.currentTime();
        GameState.cooldowns.start(c.skillId, c.lastUseTime);

        writeHeader(0, (short) 958);
        writeByte(c.skillId);
        writeByte(c.slot);

        // Without a screen, 0 is sent in place of an id.
        if (cleave != null)
            writeInt(cleave.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendAbilityUseLevel(Ability c, int level) {
        if (GameState.busyState.isActive())
            return;

        if (c.isCoolingDown()) {
            GameState.showMessage(GameState.getText(811));
            return;
        }

        // This starts the cooldown from c.useTime and leaves lastUseTime unchanged, unlike
        // sendAbilityUse.
        GameState.cooldowns.start(c.skillId, c.useTime);

        writeHeader(0, (short) 958);
        writeByte(c.skillId);
        writeByte(c.slot);
        writeInt(level);

        flush();
    }

    public final void sendAbilityUseAlt(Ability c, int arg) {
        if (GameState.busyState.isActive())
            return;

        if (c.isCoolingDown()) {
            GameState.showMessage(GameState.getText(811));
            return;
        }

        // This updates lastUseTime but does not start the shared cooldown tracker.
        c.lastUseTime = GameState.currentTime();

        writeHeader(0, (short) 958);
        writeByte(c.skillId);
        writeByte(c.slot);
        writeInt(arg);

        flush();
    }

    public final void sendValue800(int v) {
        writeHeader(8, (short) 800);
        writeInt(v);
        flush();
    }

    public final void sendValue805(int v) {
        writeHeader(8, (short) 805);
        writeInt(v);
        flush();
    }

    public final void sendEmpty804() {
        writeHeader(4, (short) 804);
        flush();
    }

    public final void sendEmpty815() {
        writeHeader(4, (short) 815);
        flush();
    }

    public final void sendIdByte809(int id, byte boost) {
        writeHeader(9, (short) 809);
        writeInt(id);
        writeByte(boost);
        flush();
    }

    public final void sendValue813(int v) {
        writeHeader(8, (short) 813);
        writeInt(v);
        flush();
    }

    public final void sendValue770(int v) {
        writeHeader(8, (short) 770);
        writeInt(v);
        flush();
    }

    public final void sendValueByte772(int itemSlot, int invId) {
        writeHeader(9, (short) 772);
        writeInt(itemSlot);
        writeByte((byte) invId);
        flush();
    }

    public final void sendValue773(int v) {
        writeHeader(8, (short) 773);
        writeInt(v);
        flush();
    }

    public final void sendValue775(int v) {
        writeHeader(8, (short) 775);
        writeInt(v);
        flush();
    }

    public final void sendBytePair1453(int a, int b) {
        writeHeader(8, (short) 1453);
        writeByte((byte) a);
        writeByte((byte) b);
        flush();
        // waitForResponse is called after flush, so the request is already out when waiting
        // starts.
        GameState.waitForResponse();
    }

    public final void sendEmpty4601() {
        writeHeader(4, (short) 4601);
        flush();
    }

    public final void sendValue776(int v) {
        writeHeader(8, (short) 776);
        writeInt(v);
        flush();
    }

    public final void sendIdStrings830(int id, String fieldA, String fieldB) {
        // Nothing is sent when either string is null.
        if (fieldA == null || fieldB == null)
            return;

        byte[] a = StringUtil.getBytes(fieldA, "UTF-8");
        byte[] b = StringUtil.getBytes(fieldB, "UTF-8");

        // Lengths come from the encoded byte arrays, not from String.length(), since a UTF-8
        // character can take several bytes.
        int len = 4 + 8 + a.length + b.length;

        // The header length is the body plus 4. For fieldA of 3 bytes and fieldB of 5, the body is
        // 4 + 4+3 + 4+5 = 20 and the header gets 24.
        writeHeader(len + 4, (short) 830);
        writeInt(id);
        writeInt(a.length);
        writeBytes(a);
        writeInt(b.length);
        writeBytes(b);

        flush();
    }

    public final void sendValue831(int v) {
        writeHeader(8, (short) 831);
        writeInt(v);
        flush();
    }

    public final void sendValueByte850(int value, int invId) {
        writeHeader(9, (short) 850);
        writeInt(value);
        writeByte((byte) invId);
        flush();
    }

    public final void sendEmpty832() {
        writeHeader(4, (short) 832);
        flush();
    }

    public final void sendIdString834(int id, String name) {
        byte[] bytes = StringUtil.getBytes(name, "UTF-8");

        // The body is 4 + 4 + bytes.length and the header adds 4, so a 6-byte name gives 18.
        writeHeader(8 + bytes.length + 4, (short) 834);
        writeInt(id);
        writeInt(bytes.length);
        writeBytes(bytes);
        flush();
    }

    public final void sendIntsByte833(int id, int x, int y) {
        writeHeader(13, (short) 833);
        writeInt(id);
        writeInt(x);
        writeByte((byte) y);
        flush();
    }

    public final void sendValue1053(int v) {
        writeHeader(8, (short) 1053);
        writeInt(v);
        flush();
    }

    public final void sendInts1054(int a, int b, int c) {
        writeHeader(16, (short) 1054);
        writeInt(a);
        writeInt(b);
        writeInt(c);
        flush();
    }

    public final void sendEmpty852() {
        writeHeader(4, (short) 852);
        flush();
    }

    public final void sendCurrent886() {
        writeHeader(4, (short) 886);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendCurrent887() {
        writeHeader(4, (short) 887);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendSlotAction880(int id, byte position, byte targetSlot) {
        writeHeader(13, (short) 880);

        // A leading byte of 1 means the next int is the target id, and 0 means it is
        // Inventory.ownerId.
        if (GameState.activeTarget != null) {
            writeByte((byte) 1);
            writeInt(GameState.activeTarget.id);
        } else {
            writeByte((byte) 0);
            writeInt(Inventory.ownerId);
        }

        writeShortValue((short) id);
        writeByte(targetSlot);
        writeByte(position);
        writeByte((byte) Inventory.category);
        // The cast keeps only the low 32 bits of the serial.
        writeInt((int) Inventory.serial);

        flush();
    }

    public final void sendSlotAction883(int id, byte position, byte targetSlot) {
        writeHeader(8, (short) 883);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        writeShortValue(id);
        writeByte(targetSlot);
        writeByte(position);
        writeInt((int) Inventory.serial);

        flush();
    }


    public final void sendSelectGoods(int id, int pos, boolean inShop, boolean force) {
        // Outside the shop, an existing inventory at pos is selected locally and no packet is
        // sent.
        if (!inShop && Inventory.instances.size() > 0) {
            Inventory c = (Inventory) Inventory.instances.elementAt(pos);
            if (c != null) {
                Inventory.selectedIndex = pos;
                GameState.selectedInventory = c;
                // The open view is switched only if an inventory view is already open.
                if (GameState.openInventory != null) {
                    GameState.openInventory = GameState.selectedInventory;
                    GameState.openInventory.refreshCursorView();
                }
                return;
            }
        }

        Inventory.ownerId = id;

        writeHeader(0, (short) 952);

        // With an active target, the target's id replaces id as owner, and the leading byte tells
        // which one was sent.
        if (GameState.activeTarget != null) {
            writeByte((byte) 1);
            Inventory.ownerId = GameState.activeTarget.id;
        } else {
            Inventory.ownerId = id;
            writeByte((byte) 0);
        }

        writeInt(Inventory.ownerId);

        // Bit 0 marks the shop and bit 1 forcing, so inShop and force together give 3.
        byte flags = 0;
        if (inShop) flags |= 1;
        if (force) flags |= 2;

        writeByte(flags);
        writeInt(pos);

        flush();
        GameState.startLoading(3);
    }

    public final void sendSelectItem(int id, int slot, boolean check) {
        // inShop is true, so this always takes the network path with position 0.
        sendSelectGoods(id, 0, true, false);
    }

    public final void sendFlagValue526(int shopId, boolean switchTabs) {
        writeHeader(9, (short) 526);
        writeInt(shopId);

        if (switchTabs)
            writeByte((byte) 1);
        else
            writeByte((byte) 0);

        flush();
    }

    public final void sendIdByte960(int id, byte enable) {
        writeHeader(9, (short) 960);
        writeShortValue(id);
        writeByte(enable);
        flush();
    }

    public final void sendIdByte965(int id, byte enable) {
        writeHeader(9, (short) 965);
        writeShortValue(id);
        writeByte(enable);
        flush();
    }

    public final void sendIdBytes956(int id, byte a, byte b) {
        writeHeader(8, (short) 956);
        writeShortValue(id);
        writeByte(a);
        writeByte(b);
        flush();
    }

    public final void sendAbilityFlag984(Ability c, boolean equip, byte flag) {
        writeHeader(0, (short) 984);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        // With equip only the single byte 1 follows, so c is not read and may be null.
        if (equip) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(flag);
            writeByte(c.skillId);
            writeByte(c.slot);
        }

        flush();
    }

    public final void sendAbilityFlag962(Ability c, boolean equip, byte flag) {
        writeHeader(0, (short) 962);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        if (equip) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(flag);
            writeByte(c.skillId);
            writeByte(c.slot);
        }

        flush();
    }

    public final void sendPair900(int a, int b) {
        writeHeader(12, (short) 900);
        writeInt(a);
        writeInt(b);
        flush();
    }

    public final void sendInts902(int a, int b, int c) {
        writeHeader(16, (short) 902);
        writeInt(a);
        writeInt(b);
        writeInt(c);
        flush();
    }

    public final void sendValue906(int v) {
        writeHeader(8, (short) 906);
        writeInt(v);
        flush();
    }

    public final void sendValue911(int v) {
        writeHeader(8, (short) 911);
        writeInt(v);
        flush();
    }

    public final void sendItemRemove904(int slot, Inventory invId) {
        // The inventory is released and cooldowns are refreshed before the packet is flushed.
        invId.release();

        writeHeader(0, (short) 904);
        writeInt(slot);

        GameState.cooldowns.refresh();
        flush();
    }

    public final void sendEmpty932() {
        writeHeader(4, (short) 932);
        flush();
    }

    public final void sendValue978(int v) {
        writeHeader(8, (short) 978);
        writeInt(v);
        flush();
    }

    public final void sendByteInts1952(byte flag, int x, int y) {
        writeHeader(0, (short) 1952);
        writeByte(flag);
        writeByte((byte) x);
        writeByte((byte) y);
        flush();
    }

    public final void sendPair844(int itemId, int shopSlot) {
        writeHeader(0, (short) 844);
        writeInt(itemId);
        writeByte((byte) 10);
        flush();
        GameState.waitForResponse();
    }

    public final void sendValue846(int v) {
        writeHeader(8, (short) 846);
        writeInt(v);
        flush();
    }

    public final void sendCurrent967() {
        writeHeader(4, (short) 967);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendCurrentBytes968(byte kind, int id, byte flag, int level) {
        writeHeader(12, (short) 968);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        writeByte(kind);
        writeShortValue(id);
        writeByte(flag);
        writeInt(level);

        flush();
    }

    public final void sendCurrentValue969(byte kind, int level) {
        // Zero and negative amounts are refused with an alert and nothing is sent.
        if (level <= 0) {
            GameState.showAlert("请输入大于0的数字！");
            return;
        }

        writeHeader(9, (short) 969);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        writeByte(kind);
        writeInt(level);
        flush();
    }

    public final void sendLongCommand2900(
            byte inicata, String Tid, byte strl, byte mult, int secondary,
            byte type2, byte a, byte b, byte c, byte trdo, int power) {

        // Power 125, 126 and 127 override mult with 1, 2 and 3. Any other power keeps the caller's
        // mult.
        if (power == 125)
            mult = 1;
        else if (power == 126)
            mult = 2;
        else if (power == 127)
            mult = 3;

        MonsterList.mode = mult;
        // The value is sent one higher than passed, so 4 goes out as 5.
        secondary++;

        int len = Tid.length() + 1 + 1 + 1 + 2 + 1 + 4;

        writeHeader(len, (short) 2900);

        writeByte((byte) 11);
        writeByte(inicata);
        writeByteString(Tid);
        writeByte(strl);
        writeByte(mult);
        writeShort((short) secondary);
        writeByte((byte) 7);

        writeByte(a);
        writeByte(b);
        writeByte(c);
        writeByte(trdo);

        flush();
    }

    public final void sendTriple2901(byte i, int inicata, int Tid, int strl) {
        writeHeader(14, (short) 2901);

        writeByte(i);
        writeByte((byte) inicata);
        writeInt(Tid);
        writeInt(strl);

        flush();
    }

    public final void sendPair2906(int a, int b) {
        writeHeader(0, (short) 2906);
        writeInt(a);
        writeInt(b);
        flush();
    }

    public final void sendPair2905(int a, int b) {
        writeHeader(4, (short) 2905);
        writeInt(a);
        writeInt(b);
        flush();
    }

    public final void sendValue2902(int v) {
        writeHeader(4, (short) 2902);
        writeInt(v);
        flush();
    }

    public final void sendValue2909(int v) {
        writeHeader(4, (short) 2909);
        writeInt(v);
        flush();
    }

    public final void sendIdByte2907(int place, byte inventoryId) {
        // The place is sent one-based, so place 0 goes out as 1.
        place++;

        writeHeader(0, (short) 2907);
        writeByte((byte) 13);
        writeShort((short) place);
        writeByte((byte) 7);
        flush();
    }

    public final void sendIdByte2908(int place, byte inventoryId) {
        place++;

        writeHeader(0, (short) 2908);
        writeByte((byte) 14);
        writeShort((short) place);
        writeByte((byte) 7);
        flush();
    }

    public final void sendInts1008(int x, int y, int z) {
        writeHeader(16, (short) 1008);
        writeInt(x);
        writeInt(y);
        writeInt(z);
        writeInt(1);
        flush();
    }

    public final void sendGrid1223(int[][] grid) {
        // This is one mode byte plus 4 bytes per cell, plus 4, so a 2x3 grid gives 24 + 4 + 1 =
        // 29. Every row must have grid[0].length cells to match what the loop writes, and an empty
        // grid throws here.
        int bodyLen = 4 * (grid.length * grid[0].length) + 4 + 1;

        writeHeader(bodyLen, (short) 1223);

        writeByte((byte) MenuScreen.gridMode);

        for (int i = 0; i < grid.length; i++)
            for (int j = 0; j < grid[i].length; j++)
                writeInt(grid[i][j]);

        flush();

        // gridMode applies to one send only and is reset once the packet is out.
        MenuScreen.gridMode = 0;
    }

    public final void sendPair1266(int a, int b) {
        writeHeader(12, (short) 1266);
        writeInt(a);
        writeInt(b);
        flush();
    }

    public final void sendPair1270(int a, int b) {
        writeHeader(12, (short) 1270);
        writeInt(a);
        writeInt(0);
        flush();
    }

    public final void sendValue1271(int id) {
        writeHeader(8, (short) 1271);
        writeInt(id);
        flush();
    }

    public final void sendEmpty1265() {
        writeHeader(0, (short) 1265);
        flush();
    }

    public final void sendClearValue2201(int clan) {
        // This clears the pending list and sends clan with zero entries, in the same layout as
        // sendIntArray2201.
        Inventory.pendingList = null;
        writeHeader(0, (short) 2201);
        writeInt(clan);
        writeByte((byte) 0);
        flush();
    }

    public final void sendValue2510(int x) {
        writeHeader(10, (short) 2510);
        writeInt(x);
        writeShort((short) GameState.pageIndex);
        flush();
    }

    public final void sendShortValue2511(short shortValue) {
        writeHeader(10, (short) 2511);
        writeInt(GameState.selectedId);
        writeShort(shortValue);
        flush();
    }

    public final void sendIntArray2201(int cmd, int[] ints) {
        writeHeader(0, (short) 2201);
        writeInt(cmd);
        // The count goes out as one signed byte, so more than 127 entries no longer match it.
        writeByte((byte) ints.length);

        for (int i = 0; i < ints.length; i++)
            writeInt(ints[i]);

        flush();
    }

    public final void sendTargetPair(int clan) {
        int[] ints = new int[2];
        ints[0] = GameState.pendingArg;
        ints[1] = clan;
        sendIntArray2201(GameState.pendingCommand, ints);
    }


    public final void sendToggle(int c) {
        sendToggleFlag(c, true, (byte) 1);
    }

    public final void sendToggleFlag(int c, boolean toggle, byte set) {
        if (toggle)
            writeHeader(0, (short) 1073);
        else
            writeHeader(0, (short) 1070);

        writeByte((byte) c);
        // The handler runs before flush, so its effect is applied before the packet leaves.
        GameState.toggleHandler.apply(set);
        flush();
    }

    public final void sendIdValue1075(int a, byte mult, int pr) {
        writeHeader(0, (short) 1075);
        writeByte((byte) pr);
        writeInt(a);
        writeByte(mult);
        flush();
    }

    public final void sendStateChange(int c, int a, byte mult, short pr) {
        sendStateFull1080(c, a, mult, pr, true, false, 0, 0, 0);
    }

    public final void sendStateReset(int c) {
        // This sends at most once per dirty mark, and the flag is cleared before sending.
        if (Inventory.stateDirty) {
            Inventory.stateDirty = false;
            sendStateFull1080(c, 0, (byte) 0, (short) 0, false, false, 0, 0, 0);
        }
    }

    public final void sendStateFull1080(
            int c, int a, byte mult, short pr, boolean set, boolean dor,
            int t, int start, int count) {

        writeHeader(0, (short) 1080);

        writeByte((byte) c);
        writeInt(a);
        writeByte(mult);
        writeByte((byte) pr);

        // When set is true a lone 1 is sent. Otherwise 0 and the dor byte follow, and when dor is
        // true, count, 0 and start follow.
        if (set)
            writeByte((byte) 1);
        else {
            writeByte((byte) 0);
            writeByte((byte) (dor ? 1 : 0));

            if (dor) {
                writeByte((byte) count);
                writeByte((byte) 0);
                writeByte((byte) start);
            }
        }

        flush();
    }

    public final void sendEmpty2350() {
        writeHeader(0, (short) 2350);
        flush();
    }

    public final void sendCurrent2351() {
        writeHeader(0, (short) 2351);

        if (GameState.activeTarget != null)
            writeInt(GameState.activeTarget.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendScreenChange(BaseScreen cleave) {
        // Null counts as id 0. The counter starts at 0, so a null before any other screen sends
        // nothing.
        int k = (cleave == null ? 0 : cleave.id);

        if (cycleCounter == k)
            return;

        // The id is stored even when no packet goes out below, so coming back to that screen stays
        // silent.
        cycleCounter = k;
        int port = cycleCounter;

        // Only a null screen, a menu, a dialog or a popup is reported.
        if (cleave == null
                || cleave.isMenu()
                || cleave.isDialog()
                || cleave.isPopup())
        {
            writeHeader(8, (short) 2115);
            writeInt(port);
            flush();
        }
    }

    public final void sendValue1280(int v) {
        writeHeader(8, (short) 1280);
        writeInt(v);
        flush();
    }

    public final void sendValue1282(int v) {
        writeHeader(8, (short) 1282);
        writeInt(v);
        flush();
    }

    public final void sendValue1285(int v) {
        writeHeader(0, (short) 1285);
        writeInt(v);
        flush();
    }

    public final void sendEmpty1286() {
        writeHeader(4, (short) 1286);
        flush();
    }

    public final void sendEmpty1287() {
        writeHeader(4, (short) 1287);
        flush();
    }

    public final void sendEmpty1295() {
        writeHeader(4, (short) 1295);
        flush();
    }

    public final void sendFiveInts2504(int a, int b, int c, int d, int e) {
        writeHeader(0, (short) 2504);
        writeInt(a);
        writeInt(b);
        writeInt(c);
        writeInt(d);
        writeInt(e);
        flush();
    }

    public final void sendPair2505(int a, int b) {
        writeHeader(0, (short) 2505);
        writeInt(a);
        writeInt(b);

        // Only a equal to 6 appends the current shop id.
        if (a == 6)
            writeShort(Shop2.shopId);

        flush();
    }

    public final void sendValue2709(int v) {
        writeHeader(0, (short) 2709);
        writeShort((short) v);
        flush();
    }

    public final void sendEmpty2708() {
        writeHeader(0, (short) 2708);
        flush();
    }

    public final void sendEmpty1420() {
        writeHeader(4, (short) 1420);
        flush();
        GameState.waitForResponse();
    }

    public final void sendIntShort1422(int a, short b) {
        writeHeader(10, (short) 1422);
        writeInt(a);
        writeShort(b);
        flush();
    }

    public final void sendShort1424(short s) {
        writeHeader(6, (short) 1424);
        writeShort(s);
        flush();
    }

    public final void sendShortIntByte1426(short s, int type, byte triggerId) {
        writeHeader(11, (short) 1426);
        writeShort(s);
        writeInt(type);
        writeByte(triggerId);
        flush();
    }

    public final void sendShortIntByte1428(short s, int type, byte triggerId) {
        writeHeader(11, (short) 1428);
        writeShort(s);
        writeInt(type);
        writeByte(triggerId);
        flush();
    }

    public final void sendValue1430(int v) {
        writeHeader(8, (short) 1430);
        writeInt(v);
        flush();
    }

    public final void sendValue1432(int v) {
        writeHeader(8, (short) 1432);
        writeInt(v);
        flush();
    }

    public final void sendValue1434(int v) {
        writeHeader(8, (short) 1434);
        writeInt(v);
        flush();
    }

    public final void sendValue1451(int v) {
        writeHeader(8, (short) 1451);
        writeInt(v);
        flush();
    }

    public final void sendValue1452(int a) {
        writeHeader(8, (short) 1452);
        writeInt(a);
        flush();
        GameState.waitForResponse();
    }

    public final void sendValue1436(int v) {
        writeHeader(8, (short) 1436);
        writeInt(v);
        flush();
    }

    public final void sendPair1438(int a, int b) {
        writeHeader(12, (short) 1438);
        writeInt(a);
        writeInt(0);
        flush();
    }

    public final void sendStringInt1442(int a, String s) {
        byte[] b = StringUtil.getBytes(s, "UTF-8");
        int len = b.length;

        // The same rule applies: a body of 4 + 4 + len plus 4, so a 10-byte string gives 22.
        writeHeader(len + 12, (short) 1442);

        writeInt(a);
        writeInt(len);
        writeBytes(b);

        flush();
    }

    public final void sendByte20001(byte b) {
        writeHeader(0, (short) 20001);
        writeByte(b);
        flush();
    }

    public final void sendShort20008(short s) {
        writeHeader(0, (short) 20008);
        writeShort(s);
        flush();
        GameState.waitForResponse();
    }


    public long startTime = GameState.currentTime();
    private short sequence = 0;

    private byte[] buffer = null;
    int readOffset = 0;

    private static int cycleCounter;
    /**
     * This is true while an attack sent by sendAttack is pending and is cleared by the -1/-1
     * cancel.
     */
    public static boolean debugEnabled;

    public static int errorCode = 0;
    public static int statusCode = 0;
}
