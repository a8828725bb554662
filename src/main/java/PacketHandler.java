/**
 * Reads packet bodies out of buffer by advancing readOffset, so each handler must read fields in
 * wire order, including fields it ignores; skipping a read shifts every later field.
 */
public final class PacketHandler {
    /**
     * Set only when a confirm dialog is accepted: errorCode takes the request id and pendingCount
     * the second int of a formatted dialog.
     */
    public static int pendingCount = 0;
    public static int errorCode = 0;
    private short lastShort = 0;
    public long startTime = GameState.currentTime();
    private byte[] buffer = null;
    int readOffset = 0;
    private int bodyLength = 0;
    private int stringLength = 0;
    private byte subCode = 0;
    public NetworkConnection connection;

    private void handleSimpleResponse() {
        byte b;
        // Only results 0 and 2 show anything; any other byte is consumed silently.
        if ((b = (this.readByte())) == 0) {
            GameState.showMessage(GameState.getText(813), true);
            return;
        }
        if (b == 2) {
            GameState.showNotice(GameState.getText(814));
            return;
        }
    }

    private void handleDialogRequest() {
        int arg1 = this.readInt();
        byte messageLength = this.readByte();
        // When busy, only the id is answered; the message text is left unread in the buffer.
        if (GameState.isBusy()) {
            this.sendTaskQuery(arg1);
            return;
        }
        String text = this.readUtf8(0, messageLength);
        if (GameState.showConfirm(5, GameState.getLabel(177), StringUtil.replaceArg(GameState.getText(815), text),
                4, 30000L)) {
            // The request id is kept only when the player accepts.
            errorCode = arg1;
        }
    }

    private void handleFormattedDialog() {
        int arg1 = this.readInt();
        int accept = this.readInt();
        // Both strings are read before the busy check, so the body is consumed either way.
        String arg2 = this.readCompactString();
        String arg3 = this.readCompactString();
        if (GameState.isBusy()) {
            this.sendTaskQuery(arg1);
            return;
        }
        String text = StringUtil.replaceArgs(GameState.getText(816), arg2, arg3);
        if (GameState.showConfirm(4, GameState.getLabel(177), text,
                4, 30000L)) {
            errorCode = arg1;
            pendingCount = accept;
        }
    }

    private void updateEntityFlag() {
        int entityId = this.readInt();
        byte newFlags = this.readByte();
        Enemy entity;
        if ((entity = Entity.findPlayer(entityId)) != null) {
            // The level-up effect plays only on a rise; an equal or lower value is stored
            // silently.
            if (newFlags > entity.level) {
                entity.playLevelUp();
            }
            entity.level = newFlags;
        }
    }

    private void readStringTable() {
        int n = this.readInt(); // number of entries
        // Each id takes 4 bytes, so a count larger than the remaining bytes divided by 4 cannot be
        // real; it is rejected before anything is allocated and the old tables stay.
        if (n < 0 || n > (this.buffer.length - this.readOffset) / 4)
            return;
        GameState.itemIds = new int[n];
        GameState.itemNames = new String[n];
        for (int i = 0; i < n; ++i)
            GameState.itemIds[i] = this.readInt();
        for (int j = 0; j < n; ++j) {
            // Each name is length-prefixed by an int, read after all ids.
            this.stringLength = this.readInt();
            GameState.itemNames[j] = this.readUtf8(0, this.stringLength);
        }
    }

    // the first argument is a time in milliseconds
    private static void showTimer(int minutes, int seconds) {
        // A zero time clears the timer, a nonzero second argument starts or refreshes it, and zero
        // in the second argument stops it.
        if (minutes < 0 || seconds < 0)
            return;
        if (minutes == 0) {
            if (GameState.forgeActive) {
                GameState.forgeActive = false;
            }
            GameState.showMessage(GameState.getText(817), true);
            return;
        }
        if (seconds != 0) {
            GameState.forgeActive = true;
            // Example: 125000 ms gives 125 s, shown as 2 minutes and 5 seconds.
            int s = minutes / 1000 / 60;
            int ms = minutes / 1000 % 60;
            int i;
            GameState.showMessage(StringUtil.replaceArgs(GameState.getText(818), String.valueOf(s), String.valueOf(ms)), true);
            int sz = GameState.player.buffs.size(); // a buff of type 100000 shows the countdown
            boolean flag = false;
            // Only the first countdown buff is refreshed, so at most one is kept up to date.
            for (i = 0; i < sz; ++i) {
                Buff tb;
                if ((tb = (Buff) GameState.player.buffs.elementAt(i)) != null &&
                        tb.type == 100000) {
                    flag = true;
                    tb.endTime = GameState.currentTime() + minutes;
                    break;
                }
            }
            // With no countdown buff present, a new one is added to carry the end time.
            if (!flag) {
                Buff b2;
                (b2 = new Buff()).endTime = GameState.currentTime() + minutes;
                b2.type = 100000;
                b2.icon = 336;
                b2.stack = 1;
                b2.text = GameState.getText(819);
                GameState.player.buffs.addElement(b2);
            }
        } else {
            GameState.forgeActive = false;
            GameState.showNotice(GameState.getText(820));
            int sz2 = GameState.player.buffs.size();
            for (int m = 0; m < sz2; ++m) {
                Buff tb2;
                if ((tb2 = (Buff) GameState.player.buffs.elementAt(m)) != null) {
                    if (tb2.type == 100000) {
                        // Returning right after the removal means the shifted indices are never
                        // used.
                        GameState.player.buffs.removeElementAt(m);
                        return;
                    }
                }
            }
        }
    }

    private void updateAttributes() {
        byte count = this.readByte();
        // The cursor and changed flag are reset even when count is not positive; then the previous
        // values are kept.
        GameState.attributeCursor = 0;
        GameState.attributesChanged = true;
        if (count > 0) {
            GameState.attributeValues = new int[count];
            for (int i = 0; i < count; ++i)
                GameState.attributeValues[i] = this.readCompactByte();
        }
    }

    private void updateInventoryCount() {
        int entityId = this.readInt();
        Enemy entity;
        if ((entity = Entity.findPlayer(entityId)) != null) {
            int i, localEntityId = this.readCompactByte();
            // Every slot/count pair is read even when the slot is out of range, keeping the stream
            // aligned; when no player matches, the pair list is left unread.
            for (i = 0; i < localEntityId; ++i) {
                int slot = this.readCompactByte();
                int count = this.readCompactShort();
                // Slots are limited to 0..36, the 37 stats kept per character.
                if (slot >= 0 && slot < 37)
                    entity.setStat(slot, count);
            }
        }
    }

    private static void showSystemMessage(int type, int id) {
        if (type < 0 || id < 0)
            return;
        // Id 0 gives a fixed message with category 0; any other id is appended to the text with
        // category 5 for type 0 or 6 otherwise.
        if (type == 0) {
            if (id == 0) {
                Inventory.addSystemMessage(GameState.getText(821), 0);
                return;
            }
            Inventory.addSystemMessage(GameState.getText(822) + id, 5);
        } else {
            if (id == 0) {
                Inventory.addSystemMessage(GameState.getText(823), 0);
                return;
            }
            Inventory.addSystemMessage(GameState.getText(824) + id, 6);
        }
    }

    private static void showMilestone(int milestoneId) {
        // Only milestone 1 shows hint 5 and records its time in hintTimes[0]; every other id hides
        // it.
        if (milestoneId == 1) {
            GameState.showHint(5);
            TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(397));
            GameState.hintTimes[0] = GameState.currentTime();
        } else {
            GameState.hideHint(5);
        }
    }

    private static void checkTradeHint(int itemId, int refId) {
        // The hint needs a real position and a player of level 5 or more.
        if (refId == -1 || GameState.player.level < 5)
            return;
        if (GameState.spellInventory == null || GameState.equipmentInventory == null)
            return;
        Ability trade;
        if ((trade = GameState.equipmentInventory.getItem(refId)) == null || trade.itemId != itemId) {
            StringUtil.log(GameState.getText(825) + itemId + " pos " + refId);
        }
        boolean ok;
        // The hint and hintTimes[1] are set only when the item passes Ability.canUse against the
        // spell inventory.
        if (ok = Ability.canUse(trade, GameState.spellInventory)) {
            GameState.showHint(4);
            TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(396));
            GameState.hintTimes[1] = GameState.currentTime();
        }
    }

    private void updateStatusSlot() {
        // All three shorts are read before any check so the stream stays aligned when the update
        // is dropped.
        short group = this.readRawShort(); // inventory index
        short index = this.readRawShort(); // slot within that inventory
        short temp = this.readRawShort(); // new count
        Inventory inv;
        Ability ability;
        if (group < Inventory.instances.size() && group >= 0) {
            inv = (Inventory) Inventory.instances.elementAt(group);
            // A count of zero or below leaves the slot as it was.
            if (inv != null && (ability = inv.getItem(index)) != null && temp > 0)
                ability.count = temp;
        }
    }

    private void handleResultCode() {
        GameState.clearWaiting();
        int code = this.readInt();
        int val = this.readInt();
        // Only code 100004 shows a message; other codes just end the wait.
        switch (code) {
            case 100004:
                GameState.showMessage(StringUtil.replaceArg(GameState.getText(826), String.valueOf(val)), true);
                break;
            default:
                break;
        }
    }

    private void handleRoomEntry() {
        int roomId = this.readInt();
        byte result;
        // A zero result returns before span and map are read.
        if ((result = this.readByte()) == 0) {
            GameState.showMessage(GameState.getText(827), true);
            return;
        }
        int span = this.readInt();
        int map = this.readInt();
        // A span of 10000 or more is refused with a message and no reply is sent.
        if (span < 10000) {
            GameState.player.mapId = span;
            // answer with packet 1119: own id, room id, map
            int t52 = GameState.player.id;
            int t51 = map;
            int t50 = roomId;
            int t49 = t52;
            PacketHandler temp = this;
            // Reply body order is own id, room id, map.
            temp.writeHeader(16, (short) 1119);
            temp.writeInt(t49);
            temp.writeInt(t50);
            temp.writeInt(t51);
            temp.flush();
            GameState.startWaiting();
        } else {
            GameState.showMessage(GameState.getText(828), true);
        }
        GameState.clearWaiting();
    }

    private void handleResultNotice() {
        int notice;
        switch (notice = this.readInt()) {
            case 0:
                GameState.showMessage(GameState.getText(829), true);
                break;
            case 1:
                GameState.showNotice(GameState.getText(830));
                break;
            case 2:
                GameState.showNotice(GameState.getText(831));
                break;
            default:
                break;
        }
        GameState.clearWaiting();
    }

    private void handleChatResult() {
        this.subCode = this.readByte();
        this.stringLength = this.readInt();
        // The text is read for every subCode, so the stream stays aligned even when it is not
        // shown.
        String text = this.readUtf8(0, this.stringLength);
        if (0 == this.subCode) {
            GameState.showMessage(GameState.getText(832) + text, true);
        } else if (1 == this.subCode) {
            GameState.showMessage(GameState.getText(798), true);
        }
        GameState.clearWaiting();
    }

    private void handleChatFailure() {
        this.subCode = this.readByte();
        this.stringLength = this.readInt();
        String text = this.readUtf8(0, this.stringLength);
        if (0 == this.subCode) {
            GameState.showMessage(GameState.getText(832) + text, true);
        } else if (1 == this.subCode) {
            GameState.showMessage(GameState.getText(833), true);
        }
        GameState.clearWaiting();
    }

    private void handleCoordinateReport() {
        this.subCode = this.readByte();
        // Both coordinates are read for every subCode, but only subCode 0 shows them.
        int x = this.readInt();
        int y = this.readInt();
        if (0 == this.subCode) {
            GameState.showMessage(StringUtil.replaceArgs(GameState.getText(834), String.valueOf(x), String.valueOf(y)), true);
        }
        GameState.clearWaiting();
    }

    private void handleToggleReply() {
        this.subCode = this.readByte();
        if (1 == this.subCode) {
            GameState.showNotice(GameState.getText(835));
        } else if (0 == this.subCode) {
            GameState.showNotice(GameState.getText(836));
        }
        GameState.clearWaiting();
    }

    private static void handleTimeout() {
        GameState.showMessage(GameState.getText(837), true);
        GameState.clearWaiting();
    }

    private void handleErrorCode() {
        int code;
        switch (code = this.readInt()) {
            case 0:
                GameState.showNotice(GameState.getText(835));
                break;
            case 1:
                GameState.showMessage(GameState.getText(838), true);
                break;
            case 2:
                GameState.showMessage(GameState.getText(839), true);
                break;
            case 3:
                GameState.showMessage(GameState.getText(840), true);
                break;
            case 4:
                GameState.showNotice(GameState.getText(841));
                break;
            // Codes 4 and 5 show the same notice.
            case 5:
                GameState.showNotice(GameState.getText(841));
                break;
            case 6:
                GameState.showNotice(GameState.getText(842));
                break;
            case 7:
                GameState.showMessage(GameState.getText(843), true);
                break;
            default:
                break;
        }
        GameState.clearWaiting();
    }

    private void handleRenameResult() {
        subCode = this.readByte();
        stringLength = this.readInt();
        // The player's name takes the received string before the result code is checked, whatever
        // the result.
        GameState.player.name = this.readUtf8(0, stringLength);
        if (0 == subCode) {
            GameState.showTimedMessage(GameState.getText(844), 5);
        } else if (127 == subCode) {
            GameState.showError(GameState.getText(845));
        } else if (127 == subCode) {
            GameState.showError(GameState.getText(846));
        }
        GameState.clearWaiting();
    }

    private void handleStatTable() {
        int stat0 = this.readInt();
        int stat1 = this.readInt();
        int stat2 = this.readInt();
        int stat3 = this.readInt();
        int stat4 = this.readInt();
        // Example: 1, 2, 3, 4 and 9 give a fifth row of 10 and a sixth row of 9.
        int sum = stat0 + stat1 + stat2 + stat3; // total of the first four values
        StatScreen.values[0][1] = stat0 + "";
        StatScreen.values[1][1] = stat1 + "";
        StatScreen.values[2][1] = stat2 + "";
        StatScreen.values[3][1] = stat3 + "";
        StatScreen.values[4][1] = sum + "";
        StatScreen.values[5][1] = stat4 + "";
        GameState.refreshScreen();
        GameState.openPopup(28);
        GameState.popupPhase = 6;
        GameState.ui.clearRects();
        GameState.ui.showBox(10);
    }

    private void readItemTable() {
        GameState.itemTableName = this.readString();
        GameState.itemTableVersion = this.readString();
        // The count comes from a signed byte, so at most 127 entries.
        GameState.itemTableIds = new int[GameState.itemTableCount = this.readByte()];
        GameState.itemTableTypes = new short[GameState.itemTableCount];
        GameState.itemTableCodes = new short[GameState.itemTableCount];
        GameState.itemTableNames = new String[GameState.itemTableCount];
        for (int i = 0; i < GameState.itemTableCount; ++i) {
            GameState.itemTableIds[i] = this.readInt();
            // On the wire the code short comes before the type short, the reverse of the array
            // declarations.
            GameState.itemTableCodes[i] = this.readRawShort();
            GameState.itemTableTypes[i] = this.readRawShort();
            GameState.itemTableNames[i] = this.readString();
        }
        GameState.applyItemTable();
    }

    private void updateUnitStatus() {
        int pkt1327EntityId = this.readInt();
        int pkt1327HpPercent = this.readCompactByte();
        int pkt1327MpPercent = this.readCompactByte();
        int pkt1327Flags = this.readCompactByte();
        // the own character is not updated here
        if (pkt1327EntityId == GameState.player.id)
            return;
        // The loop does not stop at a match, so every party entry with this id is updated.
        int i = 0;
        for (i = 0; i < GameState.partyMembers.size(); ++i) {
            Enemy e;
            if ((e = (Enemy) GameState.partyMembers.elementAt(i)).id == pkt1327EntityId) {
                e.hpPercent = (byte) pkt1327HpPercent;
                // Max hp and mp are fixed at 100, matching the percent values stored beside them.
                e.stats[14] = 100;
                e.stats[15] = 100;
                e.mpPercent = (byte) pkt1327MpPercent;
                e.level = (byte) pkt1327Flags;
            }
        }
    }

    // flag bits: 1 hp, 2 max hp, 4 mp, 8 max mp, 0x40 an extra change value follows
    private void readCharacterUpdate(boolean update) {
        // For the own player the id is not on the wire; for others it comes first.
        int entityId;
        if (update) {
            entityId = GameState.player.id;
        } else {
            entityId = this.readInt();
        }
        byte flags = this.readByte();
        boolean type = update;
        PacketHandler this1 = this;
        Entity e;
        // When no entity matches, nothing after the flag byte is read.
        if ((e = Entity.findEntity(entityId)) != null) {
            if (type) {
                Enemy person = GameState.player;
                if ((flags & 1) != 0) {
                    // Own hp comes as a full int, followed by a change int only when bit 0x40 is
                    // set.
                    int hp = this1.readInt();
                    if ((flags & 64) != 0) person.showHpChange(this1.readInt());
                    // The death check runs before setHp, while hp still holds the previous value;
                    // only a change from above zero to zero or below triggers it.
                    if (GameState.player.hp > 0 && hp <= 0) { // the player has just died
                        GameState.forgeActive = false;
                        person.setAction(5);
                    }
                    GameState.player.setHp(hp);
                }
                if ((flags & 2) != 0) {
                    int hpMax = this1.readInt();
                    person.stats[14] = hpMax;
                }
                if ((flags & 4) != 0) {
                    // Own mp is a compact short, its optional change a raw short.
                    int mp = this1.readCompactShort();
                    if ((flags & 64) != 0) person.showMpChange(this1.readRawShort());
                    GameState.player.setMp(mp);
                }
                if ((flags & 8) != 0) {
                    int mpMax = this1.readCompactShort();
                    person.stats[15] = mpMax;
                }
            } else {
                // Other entities send a single percent byte; hp bits take precedence, so with both
                // hp and mp bits set only the hp percent is read.
                if ((flags & 1) != 0 || (flags & 2) != 0) {
                    int hpPct = this1.readCompactByte();
                    e.hpPercent = (byte) hpPct;
                    if (hpPct <= 0) {
                        e.onDeath();
                    }
                } else if ((flags & 4) != 0 || (flags & 8) != 0) {
                    byte mpPct = (byte) this1.readCompactByte();
                    e.mpPercent = mpPct;
                }
            }
        }
        return;
    }

    private void skipPacket() {
        // Discards fifteen ints, 60 bytes of body.
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
        this.readInt();
    }

    private void handleCharacterLoad() {
        GameState.clearWaiting();
        int targetEntityId = this.readInt();
        Enemy charInfo;
        if ((charInfo = Entity.findPlayer(targetEntityId)) == null) {
            // With no known player, a fresh Enemy is filled so the body is still read in order.
            charInfo = new Enemy();
        }
        String name = this.readString();
        charInfo.name = name;
        for (int field = 0; field <= 6; ++field) {
            switch (field) {
                case 0:
                    charInfo.spec = this.readByte();
                    break;
                case 1:
                    charInfo.rebirth = this.readByte();
                    break;
                case 2:
                    charInfo.rank = this.readByte();
                    break;
                case 3:
                    charInfo.level = this.readByte();
                    break;
                case 4:
                    charInfo.guildId = this.readInt();
                    break;
                case 5:
                    charInfo.hp = this.readInt();
                    break;
                case 6:
                    charInfo.mp = this.readInt();
                    break;
                default:
                    break;
            }
        }
        // This int comes before the stats on the wire and is stored as exp only after
        // refreshCharacter.
        int arrLen = this.readInt();
        for (int field = 0; field < 37; ++field) {
            if (field == 14) { // max hp comes as a full int
                charInfo.stats[field] = this.readInt();
            } else {
                charInfo.stats[field] = this.readCompactShort();
            }
        }
        int numEquip = this.readCompactByte();
        int partyId = -1;
        // A party id follows only when this value is 1 to 4; a negative party id means no group is
        // set.
        if (numEquip > 0 && numEquip <= 4) {
            partyId = this.readInt();
        }
        // The viewed equipment is reused and emptied rather than reallocated when it already
        // exists.
        if (GameState.viewedEquipment == null) {
            GameState.viewedEquipment = new Inventory(1, 15, 2);
        } else {
            GameState.viewedEquipment.clear();
        }
        byte equipCount = this.readByte();
        int i;
        for (i = 0; i < equipCount; ++i) {
            BufferSlice slice;
            Ability eq = Ability.read(slice = new BufferSlice(this.buffer, this.readOffset));
            // Ability.read does not advance readOffset, so the slice size is added to continue
            // after the item.
            this.readOffset += slice.size();
            GameState.viewedEquipment.put(eq, eq.slot);
        }
        if (charInfo.avatar == null) {
            charInfo.initAvatar(charInfo.name, charInfo.id, charInfo.spec, charInfo.rebirth);
        }
        this.refreshCharacter(charInfo, false);
        charInfo.exp = arrLen;
        charInfo.title = this.readCompactString();
        String guildName = this.readCompactString();
        charInfo.deadTitle = this.readCompactString();
        charInfo.localeText = this.readCompactString();
        charInfo.attack = this.readInt();
        charInfo.defense = this.readInt();
        charInfo.magicAttack = this.readInt();
        charInfo.magicDefense = this.readInt();
        charInfo.critical = this.readInt();
        charInfo.dodge = this.readInt();
        charInfo.balance = this.readRawShort();
        charInfo.questBalance = this.readRawShort();
        charInfo.accuracy = this.readInt();
        String knowledge = this.readCompactString();
        // Reads into the viewed equipment, so it must follow the clear and fill above.
        this.readSpellList(false);
        if (partyId >= 0) {
            charInfo.setGroup(numEquip, 0, partyId);
        }
        GameState.viewedName = name;
        GameState.viewedDetail = null;
        (GameState.shownInventory = GameState.viewedEquipment).resetView(0, 0, 0, 0);
        Inventory.selectedIndex = 0;
        Inventory.showStats(charInfo, Inventory.selectedIndex);
        GameState.setScreen(1, false);
    }

    // self: the own spell inventory, otherwise the viewed character's equipment
    private void readSpellList(boolean self) {
        Inventory spellInven;
        // With no target inventory, nothing is read and the rest of the body stays unread.
        if ((spellInven = self ? GameState.spellInventory : GameState.viewedEquipment) == null) {
            return;
        }
        // Always two entries; for the own inventory a flag byte of 1 says an entry follows, while
        // for a viewed character the entry is read whatever the flag.
        for (int i = 0; i != 2; ++i) {
            boolean found = this.readByte() == 1;
            if (!self || found) {
                Ability ability;
                ability = new Ability();
                // The wire slot is offset by 13, giving slots 13 and 14.
                ability.slot = (byte) ((this.readByte()) + 13);
                byte variationType;
                // A variation of 0 marks the slot empty and ends that entry.
                if ((variationType = (this.readByte())) == 0) {
                    spellInven.setEmpty(ability.slot, true);
                } else {
                    if (ability.slot == 13) {
                        // Variations 1 to 5 map to types 84 to 88; for example 3 gives 86.
                        ability.typeId = (short) (variationType + 84 - 1);
                        ability.value = this.readByte();
                        switch (ability.typeId) {
                            case 84:
                                ability.label = GameState.getText(847) + ability.value;
                                break;
                            case 85:
                                ability.label = GameState.getText(848) + ability.value;
                                break;
                            case 86:
                                ability.label = GameState.getText(849) + ability.value;
                                break;
                            case 87:
                                ability.label = GameState.getText(850) + ability.value;
                                break;
                            case 88:
                                ability.label = GameState.getText(851) + ability.value;
                                break;
                            default:
                                break;
                        }
                    } else if (ability.slot == 14) {
                        ability.typeId = 89;
                        ability.value = variationType;
                        ability.label = GameState.getText(852) + variationType;
                    }
                    ability.category = 3;
                    ability.count = 1;
                    // The effect count is a byte followed by that many raw shorts.
                    int effectLen = this.readByte();
                    ability.effects = new int[1][effectLen];
                    for (int k = 0; k < effectLen; ability.effects[0][k++] = this.readRawShort())
                        ;
                    spellInven.put(ability, ability.slot);
                }
            }
        }
    }

    private void handlePlayerStatus() {
        GameState.clearWaiting();
        Inventory.reset();
        byte var = this.readByte();
        switch (var) {
            case 0:
                GameState.showMessage(GameState.getText(853), true);
                break;
            case 1:
                GameState.showMessage(GameState.getText(855), true);
                break;
            case 2:
                GameState.showMessage(GameState.getText(854), true);
                break;
            case 3:
                GameState.showMessage(GameState.getText(856), true);
                break;
            case 4:
                GameState.showMessage(GameState.getText(857), true);
                break;
            default:
                break;
        }
        Inventory.setOpen(false);
        GameState.refreshInventory();
        Inventory.selectedItem = null;
        GameState.refreshScreen();
    }

    private void handleShopOpen() {
        GameState.clearWaiting();
        Inventory.reset();
        Inventory.mode = 2;
        Inventory.shopId = this.readInt();
        byte cnt;
        // The count is a signed byte, so at most 127 items.
        cnt = (this.readByte());
        for (int i = 0; i < cnt; i++) {
            BufferSlice slice;
            Ability item = Ability.read(slice = new BufferSlice(this.buffer, this.readOffset));
            this.readOffset += slice.size();
            // The slot read from the wire is replaced by the item's position in the list.
            item.slot = (byte) i;
            // Items are read even when there is no shop inventory, keeping the offset right.
            if (GameState.shopInventory != null) {
                GameState.shopInventory.put(item, item.slot);
            }
        }
    }

    private void handlePartyInvite() {
        int inviterId = this.readInt();
        int inviterSeed = this.readInt();
        this.stringLength = this.readInt();
        String inviterName = this.readUtf8(0, this.stringLength);
        // The name is read before the checks so the body is consumed in every branch.
        if (GameState.player.hp > 0) {
            if (GameState.isBusy()) {
                // A busy player is answered with the seed, not the inviter id.
                this.sendTaskQuery(inviterSeed);
                return;
            }
            GameState.inviterName = inviterName;
            GameState.inviterId = inviterId;
            GameState.inviterSeed = inviterSeed;
            GameState.showConfirm(1, GameState.getLabel(177), "^b" + inviterName + "^b" + GameState.getLabel(240), 4, 30000L);
        } else {
            // a dead player declines the invite
            sendInviteReply(inviterId, inviterSeed, 3);
        }
    }

    private void readSettings() {
        // The first byte, int and byte are read only to skip them.
        this.readByte();
        this.readInt();
        this.readByte();
        ServerConfig.value = this.readInt();
        byte grpCnt = this.readByte();
        Inventory.settingFlags = new byte[grpCnt];
        for (int i = 0; i < grpCnt; ++i) {
            Inventory.settingFlags[i] = this.readByte();
        }
        byte grpCnt2 = this.readByte();
        // The color arrays only grow; entries past this packet's count keep their older values.
        if (ColorTable.colors == null || ColorTable.colors.length < grpCnt2) {
            // Math.max keeps a negative count from the signed byte out of the array size.
            ColorTable.colors = new int[Math.max(grpCnt2, 0)];
        }
        for (int i = 0; i < grpCnt2; ++i) {
            ColorTable.colors[i] = this.readByte();
        }
        byte grpCnt3 = this.readByte();
        if (ColorTable.reverseColors == null || ColorTable.reverseColors.length < grpCnt3) {
            ColorTable.reverseColors = new int[Math.max(grpCnt3, 0)];
        }
        for (int i = 0; i < grpCnt3; ++i) {
            ColorTable.reverseColors[i] = this.readByte();
        }
        ChatPanel.flags[0] = this.readByte();
        ChatPanel.flags[1] = this.readByte();
        ChatPanel.flags[2] = this.readByte();
    }

    private void readGridData() {
        // The grid dimensions fix how many ints are read, so they must match the sender.
        for (int var = 0; var < ItemGridScreen.slotGrid.length; ++var) {
            for (int gz = 0; gz < ItemGridScreen.slotGrid[var].length; ++gz) {
                ItemGridScreen.slotGrid[var][gz] = this.readInt();
            }
        }
    }

    private void handleWorldUpdate() {
        byte invType;
        if ((invType = this.readByte()) == 2) {
            // The storage owner id is on the wire only for type 2.
            Inventory.storageOwnerId = this.readInt();
        }
        byte scope = this.readByte();

        // The four values are always read; they are kept only for storage (2) or bag (0).
        int b1 = this.readCompactByte();
        int b2 = this.readCompactByte();
        int b3 = this.readCompactByte();
        int b4 = this.readCompactByte();
        if (invType == 2) {
            Inventory.storageSize = b1;
            Inventory.storageUsed = b2;
            Inventory.storagePage = b3;
            Inventory.storagePageCount = b4;
        } else if (invType == 0) {
            Inventory.bagSize = b1;
            Inventory.bagUsed = b2;
            Inventory.bagPage = b3;
            Inventory.bagPageCount = b4;
        }
        Inventory groupName = Inventory.getInventory(invType, true, scope);
        int lnt = this.readByte();
        for (int idx = 0; idx < lnt; ++idx) {
            BufferSlice slice;
            Ability item = Ability.read(slice = new BufferSlice(this.buffer, this.readOffset));
            this.readOffset += slice.size();
            // Items are consumed even when no inventory matches, keeping the offset right.
            if (groupName != null) {
                groupName.put(item, item.slot);
            }
        }
        if (invType == 1) {
            GameState.spellInventory.checkIcons();
        }
        if (invType == 0) {
            int minSlot = GameState.equipmentInventory.countType(512);
            int minSlot2 = GameState.equipmentInventory.countType(1024);
            // The hint needs 3 or fewer of either type and a player above level 5.
            if ((minSlot <= 3 || minSlot2 <= 3) && GameState.player.level > 5) {
                GameState.showHint(2);
                TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(394));
            }
            // A zero capacity skips the hint so an unset inventory does not count as full.
            if (GameState.equipmentInventory.freeSlotCount() <= 3 && GameState.equipmentInventory.capacity > 0) {
                GameState.showHint(21);
                TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(398));
                GameState.hintTimes[2] = GameState.currentTime();
            }
        }
        GameState.onInventoryLoaded(invType);
        // The screen switch and end of the wait happen only when the loaded inventory is the one
        // being shown.
        if (groupName == GameState.currentInventory) {
            GameState.setScreen(6, true);
            if (GameState.isWaiting()) {
                GameState.clearWaiting();
            }
        }
    }
}
