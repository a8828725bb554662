import java.util.Vector;

// Decodes incoming server packets into game state and builds outgoing requests.
public final class PacketCodec {
    public static int pendingCount = 0;
    public static int errorCode = 0;
    private short lastResponse = 0;
    private static int instanceCount = 0;
    public long createdTime = GameState.currentTime();
    private byte[] buffer = null;
    int offset = 0;
    private short commandId = 0;
    private int bufferLength = 0;
    private int textLength = 0;
    private byte status;
    public static boolean debugEnabled;
    private static int requestCount;
    public NetworkConnection connection;

    private void readSessionInit() {
        byte kind;
        if ((kind = readByte()) == 0) {
            byte flags = readByte();
            int resetPanel = flags >> 4 == 1 ? 1 : 0;
            if (resetPanel == 1) {
                GameState.pendingPanel = null;
            }

            Inventory.flagOne = (flags & 1) == 1;
            Inventory.flagTwo = (flags & 2) == 2;
            readCompactShort();
            byte sceneIndex = readByte();
            Inventory.startIndex = readCompactShort();
            String lastName = readString();
            readString();
            Inventory.goodsList.removeAllElements();
            byte nameCount;
            Inventory.nameCount = nameCount = readByte();
            Inventory.names = new String[nameCount];
            int[] ids;
            Inventory.ids = ids = new int[nameCount];
            for (int index = 0; index < nameCount; index++) {
                String name = readString();
                Inventory.names[index] = name;
                Inventory.goodsList.addElement(null);
                ids[index] = index;
            }

            Inventory.updatedTime = readRawLong();
            Inventory.ids = ids;
            Inventory.sceneIndex = sceneIndex;
            GameState.setState(2, true);
            GameState.lastName = lastName;
            return;
        }

        if (GameState.isWaiting()) {
            GameState.stopWaiting();
        }

        if (GameState.isEnabled(47) && 2 == GameState.mode) {
            byte slot = readByte();
            byte showCount = readByte();
            Inventory existing;
            if (slot >= 0 && slot < Inventory.goodsList.size()
                    && (existing = (Inventory) Inventory.goodsList.elementAt(slot)) == null) {
                Inventory.targetSlot = slot;
                byte abilityCount = readByte();
                Inventory panel;
                if (Inventory.isSpecialMode()) {
                    (panel = new Inventory(0, abilityCount, 1)).startSelection(4, 2, 20, 62);
                } else {
                    (panel = new Inventory(0, abilityCount, 1, GameState.getText(915)))
                            .startSelection(3, 8, 34, 70);
                }

                panel.showCount = showCount == 1;

                for (int index = 0; index < abilityCount; index++) {
                    BufferSlice slice;
                    Ability ability = Ability.fromBuffer(slice = new BufferSlice(buffer, offset));
                    offset += slice.length();
                    ability.skillId = readInt();
                    short levelRequired = readRawShort();
                    ability.label = readString();
                    if (levelRequired != -1) {
                        ability.levelRequired = levelRequired;
                    }

                    ability.slot = (byte) index;
                    panel.addAbility(ability, ability.slot);
                }

                if (slot < Inventory.goodsList.size() && slot >= 0) {
                    Inventory.goodsList.setElementAt(panel, slot);
                }

                GameState.createdPanel = panel;
                if (!Inventory.isSpecialMode()) {
                    GameState.createdPanel.activeFlag = true;
                }

                if (GameState.activePanel != null) {
                    (GameState.activePanel = GameState.createdPanel).refreshCursorView();
                }
            }
        }
    }

    private void readTableEntries() {
        int pageCount = readInt();
        int page = readInt();
        byte count = readByte();
        if (page == 0) {
            SlotScreen.resetState();
        }

        if (SlotScreen.saveGrid == null) {
            SlotScreen.saveGrid = new SaveRecord[pageCount > 0 ? pageCount : 0][];
        }

        if (page < 0 || page >= SlotScreen.saveGrid.length || count < 0) {
            GameState.stopWaiting();
            return;
        }

        if (SlotScreen.saveGrid[page] == null) {
            SlotScreen.saveGrid[page] = new SaveRecord[count];
        }

        SlotScreen.pageCount = pageCount;

        for (int index = 0; index < count; index++) {
            int recordIndex = readInt();
            String text = readCompactString();
            int valueA = readByte() & 0xff;
            int valueB = readByte() & 0xff;
            int valueC = readByte() & 0xff;
            if (index >= SlotScreen.saveGrid[page].length) {
                continue;
            }

            SlotScreen.saveGrid[page][index] = new SaveRecord();
            SlotScreen.saveGrid[page][index].index = recordIndex;
            SlotScreen.saveGrid[page][index].text = text;
            SlotScreen.saveGrid[page][index].valueA = valueA;
            SlotScreen.saveGrid[page][index].valueB = valueB;
            SlotScreen.saveGrid[page][index].valueC = valueC;
        }

        GameState.totalPages = pageCount;
        if (GameState.currentScreen > page) {
            GameState.pageIndex = count - 1;
        }

        GameState.pageIndex = 0;
        GameState.currentScreen = page;
        GameState.stopWaiting();
    }

    private void readItemList() {
        Enemy.resetMarks();
        int group = SlotScreen.optionRowX;
        byte count = readByte();

        for (int index = 0; index < count; index++) {
            int id = readInt();
            String name = readString();
            byte level = readByte();
            int packed;
            int job = (packed = readCompactByte()) & 0x7f;
            int gender = packed >> 7;
            byte rank = readByte();
            byte mood = readByte();
            int power = readInt();
            Enemy enemy;
            if ((enemy = BaseScreen.findInList(GameState.enemies, id)) == null) {
                enemy = new Enemy();
                GameState.enemies.addElement(enemy);
            }

            enemy.init(name, id, (byte) job, (byte) 0);
            enemy.gender = (byte) gender;
            enemy.rank = (byte) rank;
            enemy.mood = mood;
            enemy.level = level;
            enemy.power = power;
            if (enemy.id == GameState.player.id) {
                GameState.player.level = level;
            }

            Enemy.updateEntry(id, group, level);
        }

        BaseScreen selected;
        if ((selected = BaseScreen.findInList(GameState.enemies, SlotScreen.optionRowY)) != null) {
            SlotScreen.labelText2 = selected.name;
        }

    }

    private void readStatUpdates() {
        byte count = readByte();

        for (int index = 0; index < count; index++) {
            int itemId = readCompactShort();
            int value = readCompactByte();
            ItemDef item;
            if ((item = ItemDef.findItem(itemId)) != null) {
                item.value = value;
            }
        }

    }

    private void readServerInfo() {
        byte flag;
        if ((flag = readByte()) == 0) {
            GameState.debugFlag = false;
        } else if (flag != 0) {
            GameState.debugFlag = true;
        }

        GameState.valueArray[0] = readInt();
        GameState.valueArray[1] = readInt();
        GameState.labelArray = new String[] { GameState.getText(1444), GameState.getText(1445) };
        GameState.labelArray[0] = GameState.labelArray[0] + GameState.valueArray[0];
        GameState.labelArray[1] = GameState.labelArray[1] + GameState.valueArray[1];
    }

    public final void sendEmpty() {
        writeHeader(0, (short) 990);
        flush();
    }

    public final void sendTwoValues(int id, int value) {
        writeHeader(0, (short) 2205);
        writeInt(id);
        writeInt(value);
        flush();
    }

    public final void sendWithStats(int x) {
        writeHeader(0, (short) 3005);
        writeInt(GameState.profileId);
        writeInt(GameState.profileGroupId);
        writeInt(GameState.profileThirdValue);
        writeInt(x);
        writeByte(GameState.profileType);
        flush();
    }

    private void readCharacterInfo() {
        GameState.profileId = readInt();
        GameState.profileName = readString();
        GameState.profileTitle = readString();
        GameState.profileGroupId = readInt();
        GameState.profileLevel = readRawShort();
        GameState.profileRank = readByte();
        GameState.profileNote = readString();
        GameState.profileType = readByte();
        GameState.profileFirstValue = readRawShort();
        GameState.profileSecondValue = readRawShort();
        GameState.profileThirdValue = readRawShort();
        byte count;
        GameState.profileIds = new int[count = readByte()];
        GameState.profileEntries = new String[count];

        for (int index = 0; index < count; index++) {
            int entryId = readInt();
            GameState.profileIds[index] = entryId;
            if (entryId >= 472) {
                GameState.profileEntries[index] = (index + 1) + "." + readString();
            } else {
                GameState.profileEntries[index] = (index + 1) + "." + GameState.formatText(0, entryId);
            }
        }

        GameState.profileLoaded = true;
    }

    private void readMessageBox() {
        byte type = readByte();
        String name = readUtf8(0, readInt());
        if (type == 1) {
            GameState.showMessage(name + GameState.formatText(0, 97), true);
        } else if (type == 2) {
            GameState.showMessage(GameState.getText(894) + name, true);
        } else if (type == 5) {
            GameState.showMessage(name + GameState.getText(895), true);
        } else {
            if (type == 6) {
                GameState.showMessage(GameState.getText(896), true);
            }

        }
    }

    private void skipPayload() {
        readInt();
        readByte();
    }

    private void updateNpcState() {
        int id = readInt();
        byte state = readByte();
        Enemy enemy;
        if ((enemy = BaseScreen.findByKey(id)) != null) {
            enemy.state = state;
        }

        Enemy listed;
        if ((listed = BaseScreen.findInList(GameState.enemyList, id)) != null) {
            listed.state = state;
            GameState.phase = 3;
        }

    }

    private void skipThreeValues() {
        readInt();
        readInt();
        readInt();
    }

    private void readDialogRequest() {
        int id = readInt();
        textLength = readInt();
        String name = readUtf8(0, textLength);
        GameState.selectedId = id;
        if (GameState.player.isDead()) {
            GameState.actionQueue.enqueue(id, (byte) 3);
        } else {
            if (MenuScreen.savedIndices[3] == 0) {
                GameState.actionQueue.enqueue(id, (byte) 1);
            } else if (MenuScreen.savedIndices[3] == 1) {
                GameState.showHint(GameState.getText(897));
                GameState.actionQueue.enqueue(id, (byte) 0);
            } else if (MenuScreen.savedIndices[3] == 2) {
                if (GameState.canAccept()) {
                    sendTaskQuery(id);
                } else {
                    GameState.showConfirm(2, GameState.getLabel(177),
                            "^b" + name + "^b" + GameState.getLabel(167), 4, 30000L);
                }
            }

        }
    }

    private void addBaseItem() {
        int leaderId = readInt();
        int id = readInt();
        int packed;
        int job = (packed = readCompactByte()) & 0x7f;
        int gender = packed >> 7;
        int level = readCompactByte();
        int rank = readCompactByte();
        int hp = readCompactByte();
        int mp = readCompactByte();
        String name = readString();
        GameState.showMessage(name.trim() + GameState.formatText(0, 166), true);
        Enemy.leaderId = leaderId;
        Enemy member;
        if ((member = BaseScreen.findInList(GameState.enemyList, id)) == null) {
            member = new Enemy();
            GameState.enemyList.addElement(member);
        }

        member.gender = (byte) gender;
        member.init(name, id, (byte) job, (byte) level);
        member.stats[14] = 100;
        member.stats[15] = 100;
        member.hp = (byte) hp;
        member.mp = (byte) mp;
        member.rank = (byte) rank;
        member.mood = 1;
        member.refresh(2);
        Enemy.markSeen(id);
        if (id == Enemy.ownId) {
            member.state = 2;
        } else {
            member.state = 1;
        }

        GameState.updateTeamPanel();
        // Log text, built but not shown.
        new StringBuffer().append(GameState.getText(898)).append(name).toString();
    }

    private void removeItem() {
        int id;
        if ((id = readInt()) == GameState.player.id) {
            Enemy.resetAll();
            GameState.showMessage(GameState.getText(899) + GameState.formatText(0, 171), true);
        } else {
            for (int index = 0; index < GameState.enemyList.size(); index++) {
                BaseScreen member;
                if ((member = (Enemy) GameState.enemyList.elementAt(index)) != null
                        && member.id == id) {
                    Enemy.removeEnemy(id, 2);
                    GameState.enemyList.removeElementAt(index);
                    GameState.showMessage(member.name + GameState.formatText(0, 171), true);
                }
            }
        }

    }

    private void setItemHidden() {
        int id = readInt();
        // Log text, built but not shown.
        new StringBuffer().append(GameState.getText(900)).append(id).toString();
        Enemy enemy;
        if ((enemy = BaseScreen.findByKey(id)) != null) {
            enemy.state = 2;
        }

        Enemy listed;
        if ((listed = BaseScreen.findInList(GameState.enemyList, id)) != null) {
            listed.state = 2;
            new StringBuffer().append(GameState.getText(901)).append(listed.name).toString();
        }

    }

    private void readTeamResult() {
        int result;
        if ((result = readCompactByte()) == 5
                || result == 6 || result == 13) {
            Enemy.resetAll();
            if (GameState.player != null) {
                Enemy.leaderId = -1;
            }
        }

        switch (result) {
        case 1:
            GameState.showMessage(GameState.getText(902), true);
            break;
        case 2:
            GameState.showMessage(GameState.getText(785), true);
            break;
        case 3:
            GameState.showMessage(GameState.getText(903), true);
            break;
        case 4:
            GameState.showMessage(GameState.getText(904), true);
            break;
        case 5:
            GameState.showMessage(GameState.getText(905), true);
            break;
        case 6:
            GameState.showMessage(GameState.getText(906), true);
            break;
        case 7:
            GameState.showTimedMessage(GameState.getText(907), 0, 1500);
            GameState.closeDialogs();
            GameState.resetView();
            break;
        case 8:
            GameState.showHint(GameState.getText(782) + GameState.getLabel(284));
            break;
        case 9:
            GameState.showHint(GameState.getText(908));
            break;
        case 10:
            GameState.showHint(GameState.getText(784));
            break;
        case 11:
            GameState.showHint(GameState.getText(909));
            break;
        case 12:
            GameState.showHint(GameState.getText(910));
            break;
        case 13:
            GameState.showAlert(GameState.getText(911));
            break;
        default:
            break;
        }

        new StringBuffer().append("CMD_CS_TEAM_FAIL:").append(result).toString();
    }

    private void readChatLine() {
        byte channel = readByte();
        ChatPanel.addMessage(readInt(), channel, readString(), readShortString(), readLong());
        ChatPanel.setActive(ChatPanel.activeChannel, false);
        if (channel == 10) {
            channel = 6;
        }

        if (channel == ChatPanel.activeChannel) {
            ++ChatPanel.scrollIndex;
            if (ChatPanel.lines == null) {
                ChatPanel.scrollIndex = 0;
            } else if (ChatPanel.scrollIndex >= ChatPanel.lines.length) {
                ChatPanel.scrollIndex = (byte) (ChatPanel.lines.length - 1);
            }
        }

    }

    private void readPositionUpdate() {
        int id = readInt();
        short fromX = readRawShort();
        short fromY = readRawShort();
        short toX = readRawShort();
        short toY = readRawShort();
        BaseScreen screen;
        if ((screen = BaseScreen.findScreen(id)) != null) {
            if (screen.isMonster() || screen.isFriend()) {
                short duration = readRawShort();
                int speed = 1;
                BaseScreen mover;
                if (screen.isMonster()) {
                    mover = (MonsterList) screen;
                } else {
                    speed = ((FriendEntry) screen).speed;
                    mover = (FriendEntry) screen;
                }

                mover.posX = fromX;
                mover.posY = fromY;
                mover.setPos(toX, toY);
                if (fromX == toX && fromY == toY) {
                    mover.stop();
                } else {
                    mover.applyMove(1, speed);
                    mover.moveTo(toX, toY, duration);
                }
            } else if (!screen.dead && screen.isAlive()) {
                Enemy enemy;
                (enemy = (Enemy) screen).stop();
                enemy.posX = fromX;
                enemy.posY = fromY;
                enemy.moveTo(toX, toY, enemy.calcMove(fromX, fromY, toX, toY));
                enemy.setMode(2);
            }

        }
    }

    private void readPositionAssign() {
        int id = readInt();
        short newX = readRawShort();
        short newY = readRawShort();
        BaseScreen screen;
        if ((screen = BaseScreen.findScreen(id)) != null) {
            if (BaseScreen.isSamePos(newX, newY)) {
                new StringBuffer().append(screen.name).append(GameState.getText(912)).append(newX).append(" ")
                        .append(newY).toString();
            } else {
                screen.posX = newX;
                screen.posY = newY;
            }

            if (screen == GameState.player) {
                GameState.player.stop();
                Enemy.refreshEnemies();
            }
        }

    }

    private void readRefreshList() {
        byte count = readByte();

        for (int index = 0; index < count; index++) {
            readPlayerData(false);
        }

    }

    private void readStateReset() {
        Enemy.updateState(readInt(), readByte() == 1);
        Inventory.refreshPanels();
    }

    private void readStats() {
        for (int index = 0; index < 37; index++) {
            if (index == 14) {
                GameState.player.setStat(index, readInt());
            } else {
                int value = readCompactShort();
                GameState.player.setStat(index, value);
            }
        }

    }

    private void readPropertyChanges() {
        boolean showChanges = readByte() == 1;
        Enemy player = GameState.player;
        if (showChanges) {
            Ability.lastText = "";
        }

        int changedCount = 0;
        int count = readCompactByte();

        for (int index = 0; index < count; index++) {
            int property = readCompactByte();
            int value;
            if (property == 14) {
                value = readInt();
            } else {
                value = readCompactShort();
            }

            if (property < 0 || property >= player.stats.length || property >= StatText.names.length) {
                continue;
            }

            int delta;
            if ((delta = value - player.stats[property]) != 0) {
                ++changedCount;
                int arrow = delta > 0 ? 8593 : 8595;
                String prefix = "";
                String label;
                String amount;
                if (property != 17 && property != 19 && property != 20 && property != 21 && property != 23
                        && property != 24 && property != 25) {
                    label = StatText.names[property] + ":";
                    amount = "" + Math.abs(delta);
                } else {
                    label = StatText.names[property] + GameState.getText(913);
                    // Hundredths are padded to two digits.
                    amount = prefix + Math.abs(delta) / 100 + "." + (Math.abs(delta) % 100 < 10 ? "0" : "")
                            + Math.abs(delta) % 100 + "%";
                }

                if (showChanges) {
                    if (delta > 0) {
                        Ability.show("^g" + label + (char) arrow + amount + "^g");
                    } else {
                        Ability.show("^r" + label + (char) arrow + amount + "^r");
                    }
                }
            }

            player.stats[property] = value;
        }

        Inventory.refreshPanels();
        if (changedCount > 0 && showChanges && GameState.isEnabled(47)) {
            Inventory.showPanel(true, true);
        }

        new StringBuffer().append("CMD_SC_PROPERTIES_UPDATE propertyCount=").append(count).toString();
    }

    private void readNpcStates() {
        byte count;
        int[] ids = new int[count = readByte()];
        int[] states = new int[count];

        for (int index = 0; index < count; index++) {
            int id = readInt();
            byte state = readByte();
            ids[index] = id;
            states[index] = state;
            FriendEntry npc;
            if ((npc = BaseScreen.findMonster(id)) != null) {
                if (npc.npcState != 0 && state == 0) {
                    GameState.npcChanged = true;
                    GameState.listChanged = true;
                    if (GameState.sceneMode != 0) {
                        GameState.panelChanged = true;
                    }
                }

                npc.npcState = state;
                new StringBuffer().append("Npc ").append(npc.name).append(" state=").append(npc.npcState).toString();
            }
        }

        for (int index = 0; index < BaseScreen.monsters.size(); index++) {
            FriendEntry npc;
            if ((npc = (FriendEntry) BaseScreen.monsters.elementAt(index)) != null) {
                boolean found = false;

                for (int idIndex = 0; idIndex < ids.length; idIndex++) {
                    if (npc.id == ids[idIndex]) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    npc.npcState = 5;
                }

                int size = Quest.activeList.size();

                for (int questIndex = 0; questIndex < size; questIndex++) {
                    Quest quest;
                    DialogLine line;
                    if ((quest = (Quest) Quest.activeList.elementAt(questIndex)) != null
                            && quest.groupId == npc.triggerId && quest.rewards.size() > 0
                            && (line = (DialogLine) quest.rewards.elementAt(0)) != null) {
                        line.valueC = npc.sceneId;
                        line.valueE = npc.posX;
                        line.valueF = npc.posY;
                    }
                }
            }
        }

    }

    private void readNewPlayerEntry() {
        GameState.listChanged = true;
        GameState.panelChanged = true;
        BufferSlice slice = new BufferSlice(buffer, offset);
        Quest quest;
        (quest = new Quest()).readFrom(slice, this);
        quest.markNew(commandId == 615);
        Quest.activeList.addElement(quest);
        if (quest.timeLimitMs != 0) {
            for (int index = 0; index < Quest.trackedList.size(); index++) {
                Quest tracked;
                if ((tracked = (Quest) Quest.trackedList.elementAt(index)) != null && tracked.id == quest.id) {
                    Quest.trackedList.removeElementAt(index);
                }
            }

            Quest.trackedList.addElement(quest);
        }

        if (commandId == 615) {
            GameState.questDesc = quest.description;
            GameState.openScreen(68);
            if (Enemy.focusEnemy != null && Enemy.focusEnemy.isFriend()) {
                FriendEntry focus;
                if ((focus = (FriendEntry) Enemy.focusEnemy) != null) {
                    if (GameState.partySize > 1) {
                        GameState.hintTotal = quest.rewards.size();
                        GameState.hintsVisible = true;
                        if (quest.rewards.size() > 1) {
                            GameState.hintTotal--;
                        }
                    } else {
                        GameState.hintTotal = 0;
                        GameState.hintsVisible = false;
                    }
                }
            } else {
                GameState.hintTotal = 0;
                GameState.hintsVisible = false;
            }
        }

        if (quest.isRepeatable()) {
            GameState.resetScene();
            if ((GameState.sceneMode = quest.id) == 2) {
                GameState.resetFlag = true;

                for (int index = 0; index < 4; index++) {
                    GameState.slotFlags[index] = false;
                }

                GameState.slotCursor = 0;
                GameState.resetDone = false;
            }
        }

    }

    private void readRemovePlayer() {
        GameState.listChanged = true;
        GameState.panelChanged = true;
        short id;
        Quest.removeById(id = readRawShort());
        int size = Quest.activeList.size();
        if (GameMenu.entryCursor >= size) {
            GameMenu.entryCursor = size - 1;
        }

        if (Quest.trackedList.size() > 0) {
            for (int index = 0; index < Quest.trackedList.size(); index++) {
                Quest tracked;
                if ((tracked = (Quest) Quest.trackedList.elementAt(index)).id == id) {
                    Quest.trackedList.removeElementAt(index);
                }
            }
        }

    }

    public final void readPlayerInfo(Quest quest) {
        quest.firstReward = readInt();
        quest.secondReward = readInt();
        quest.thirdReward = readInt();
        quest.fourthReward = readInt();
        quest.fifthReward = readInt();
        quest.sixthReward = readInt();
        quest.seventhReward = readInt();
        readVectorEntries(quest.primaryItems, quest);
        readVectorEntries(quest.secondaryItems, quest);
    }

    private void readVectorEntries(Vector entries, Quest quest) {
        entries.removeAllElements();
        byte count = readByte();
        if (entries == quest.primaryItems) {
            GameMenu.shortValues = new short[count];
        }

        for (int index = 0; index < count; index++) {
            byte kind = readByte();
            int itemId = readCompactShort();
            String tag = "@" + kind + "@" + itemId;
            String name = readUtf8(0, readByte());
            short amount = readRawShort();
            entries.addElement(name + " x " + amount + tag);
            if (entries == quest.primaryItems) {
                GameMenu.shortValues[index] = readRawShort();
            }
        }

    }

}
