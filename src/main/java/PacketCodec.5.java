import java.util.Vector;

/**
 * 封包编解码器 -- 负责解析服务器下发的数据封包
 */
public final class PacketCodec {
    public static int pendingCount = 0;
    public static int errorCode = 0;
    private short packetSeq = 0;
    private static int bitOffset = 0;

    public long startTime = GameState.currentTime();
    private byte[] buffer = null;
    int readOffset = 0;
    private int bodyLength = 0;
    private int stringLength = 0;
    private byte subCode;
    public static boolean busy;
    private static int lastStatus;


    private void readFamilyResult() {
        // If no loading popup is showing, nothing in the packet is read and the menu is left as it
        // was.
        if (GameState.isLoading()) {
            GameState.hideLoading();
            GameState.closePopup();
            if (GameState.isMenuOpen(7)) {
                // Returns with the loading popup already closed but the rest of the packet unread.
                if (GameState.menuMode != 1) {
                    return;
                }
            }
            if (GameState.selectedRole != null) {
                GameState.menuOwner = GameState.selectedRole.name;
            }
            GameState.menuTitle = GameState.getText(914);
            GameState.setMenuType(1);
            byte infoPageFlag = this.readByte();
            String infoTitle = GameState.getText(915);
            // Only flag 20 carries its own title string, and it comes right after the flag. The
            // reads must follow the packet layout exactly.
            if (infoPageFlag == 20) {
                infoTitle = readString();
            }
            GameState.menuContent = StringUtil.split(this.readUTF(0, this.readUnsignedShort()), "$");
            GameState.highlightCount = 0;
            Vector leftMenuItems = new Vector();

            byte leftMenuCount = this.readByte();
            for (int i = 0; i < leftMenuCount; i++) {

                MenuEntry item = new MenuEntry();
                item.action = this.readShort();
                // 高字节为样式分组,低字节取反存放
                byte styleGroup = this.readByte();
                // The group goes in the high byte and the label byte is stored as 255 minus
                // itself. With group 1 and byte 5 the style is 256 + 250 = 506, and the loop below
                // turns it back into group 1 and byte 5. This round trip only holds for label
                // bytes from 0 to 127.
                item.style = (styleGroup << 8) + (255 - this.readByte());
                byte size = this.readByte();
                // A negative length reads no bytes and leaves the label null.
                if (size >= 0) {
                    item.label = this.readUTF(0, size);
                }
                leftMenuItems.addElement(item);
                if (styleGroup == 1) {
                    GameState.highlightCount++;
                }

            }
            GameState.menuParam = this.readInt();
            String[] cmdArray = null;
            int[] intParams = null;
            // The command count is a signed byte, so a negative count throws when the array is
            // created.
            cmdArray = new String[this.readByte()];
            intParams = new int[cmdArray.length];

            for (int i = 0; i < cmdArray.length; i++) {

                byte size = this.readByte();
                if (size >= 0) {
                    cmdArray[i] = this.readUTF(0, size);
                }
                intParams[i] = this.readShort();
            }
            // Row layout: sorted left entries take rows 0 to leftMenuCount-1, then the commands,
            // then the fixed items from startIndex. With 2 entries and 3 commands, startIndex is
            // 5, and case 1 sizes the menu to 8 with its items in rows 5 and 6.
            int startIndex = cmdArray.length + leftMenuCount;
            switch (infoPageFlag) {
                case 0:
                    // Every case sizes the menu one row larger than the fixed items it adds.
                    GameState.setMenuSize(startIndex + 1);
                    break;
                case 1:
                    GameState.setMenuSize(startIndex + 3);
                    GameState.addMenuItem(GameState.getTableText(0, 270), 20013, 0, startIndex);
                    GameState.addMenuItem(GameState.getTableText(0, 271), 20000, 0, startIndex + 1);
                    break;
                case 2:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getTableText(0, 273), 20001, 0, startIndex);
                    break;
                case 3:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getTableText(0, 272), 20002, 0, startIndex);
                    break;
                case 4:
                    GameState.setMenuSize(startIndex + 4);
                    GameState.addMenuItem(GameState.getTableText(0, 270), 20013, 0, startIndex);
                    GameState.addMenuItem(GameState.getTableText(0, 271), 20000, 0, startIndex + 1);
                    GameState.addMenuItem(GameState.getTableText(0, 272), 20002, 0, startIndex + 2);
                    break;
                case 6:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(917), 20005, 0, startIndex);
                    break;
                case 5:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getTableText(0, 269), 20004, 0, startIndex);
                    break;
                case 8:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(918), 20000, 0, startIndex);
                    break;
                case 9:
                    GameState.setMenuSize(startIndex + 4);
                    GameState.addMenuItem(GameState.getTableText(0, 270), 20013, 0, startIndex);
                    GameState.addMenuItem(GameState.getTableText(0, 271), 20000, 0, startIndex + 1);
                    GameState.addMenuItem(GameState.getText(919), 20010, 0, startIndex + 2);
                    break;
                case 10:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(920), 20000, 0, startIndex);
                    break;
                case 13:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(921), 20011, 0, startIndex);
                    break;
                case 14:
                    GameState.setMenuSize(startIndex + 8);
                    GameState.addMenuItem(GameState.getText(82), 20014, 0, startIndex);
                    GameState.addMenuItem(GameState.getText(86), 20015, 0, startIndex + 1);
                    GameState.addMenuItem(GameState.getText(87), 20016, 0, startIndex + 2);
                    GameState.addMenuItem(GameState.getText(88), 20017, 0, startIndex + 3);
                    GameState.addMenuItem(GameState.getText(85), 20018, 0, startIndex + 4);
                    GameState.addMenuItem(GameState.getText(84), 20019, 0, startIndex + 5);
                    GameState.addMenuItem(GameState.getText(83), 20020, 0, startIndex + 6);
                    break;
                case 15:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(923), 20000, 0, startIndex);
                    break;
                case 17:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(924), 20000, 0, startIndex);
                    break;
                case 20:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(infoTitle, 20000, 0, startIndex);
                    break;

                default:
                    GameState.setMenuSize(startIndex + 1);
                    break;
            }
            // Sorting happens after highlightCount is counted, so the count does not depend on
            // order. The row index passed below is the position after sorting.
            if (leftMenuItems.size() > 1) {
                StringUtil.sort(leftMenuItems, 0, leftMenuItems.size() - 1, 6);
            }
            for (int i = 0; i < leftMenuItems.size(); i++) {
                MenuEntry entry = null;
                if ((entry = (MenuEntry) leftMenuItems.elementAt(i)) != null) {
                    byte shift = (byte) (entry.style >> 8);
                    // Undoes the 255-minus encoding. With style 506, (byte) 506 is -6 and 255 -
                    // (-6) is 261, which casts back to 5.
                    byte unBoldUnLine = (byte) (255 - (byte) entry.style);
                    GameState.addMenuEntry(entry.label, entry.action, shift, unBoldUnLine, i);
                }
            }
            for (int i = 0; i < cmdArray.length; i++) {
                GameState.addMenuItem(cmdArray[i], 20009, intParams[i], i + leftMenuCount);
            }
            GameState.showMenu(GameState.menuContent);
            return;
        }
    }

    private void readBagUpdate() {
        byte flag;
        // Nothing is read unless bit 2 is set. Bit 1 then chooses between the full quest log
        // (clear) and one quest's details (set).
        if (((flag = this.readByte()) & 2) == 2) {

            if ((flag & 1) != 1) {
                byte count = this.readByte();
                Quest.questLog.removeAllElements();

                for (int i = 0; i < count; i++) {

                    MenuEntry entry = new MenuEntry();
                    entry.action = this.readShort();
                    entry.style = this.readInt();
                    entry.state = this.readByte();
                    entry.label = this.readUTF(0, this.readByte());
                    Quest.questLog.addElement(entry);
                }
                // The log is sorted and its count updated only when it has entries, but state 9 is
                // entered even when it is empty.
                if (Quest.questLog.size() > 0) {
                    Quest.sortQuests();
                    GameState.updateLogCount(Quest.questLog.size(), 10);
                }
                GameMenu.setState(9);//quest log
                GameMenu.entryCursor = 0;
                return;
            }
            if ((flag & 1) == 1) {
                // The details overwrite the single shared questStore, so only the last quest
                // received is kept.
                ItemRecord quest = Quest.questStore;
                quest.questId = this.readShort();
                quest.targetId = this.readInt();
                quest.kind = this.readByte();
                byte size = this.readByte();
                quest.title = this.readUTF(0, size);
                size = this.readByte();
                quest.description = this.readUTF(0, size);
                size = this.readByte();
                quest.goal = this.readUTF(0, size);
                quest.status = this.readByte();
                quest.acceptNpc = this.readShort();
                quest.finishNpc = this.readShort();
                quest.rewardItem = this.readShort();
                quest.needRt = this.readInt();
                quest.needSt = this.readInt();
                quest.needEx = this.readInt();
                quest.needIq = this.readInt();
                quest.needLevel = this.readInt();
                quest.money = this.readInt();
                quest.honour = this.readInt();
                GameMenu.setState(10);//quest
                return;
            }
        }
    }

    /*
     * 进入新的地图
     */
    private void readChangeMap() {

        GameState.hideLoading();
        // keepMusic starts true and is cleared if either track changes. Both comparisons must run
        // before line 264 overwrites the stored values.
        LoginState.keepMusic = true;
        GameState.mapId = this.readInt();//地图ID
        byte spriteCount;
        // At most 39 ids are read into a 40-slot table. Slots not filled stay at -1, and a
        // negative count reads none.
        if ((spriteCount = this.readByte()) >= 40) {
            StringUtil.log(new StringBuffer().append("TooManySprInzone ").append(spriteCount).toString());
            spriteCount = 39;
        }
        int[] spriteIdArray = new int[40];
        for (int i = 0; i < 40; i++) {
            spriteIdArray[i] = -1;
        }

        for (int i = 0; i < spriteCount; i++) {
            spriteIdArray[i] = this.readShort();
        }

        GameState.player.zoneId = GameState.zoneId = this.readInt();
        GameState.mapType = this.readInt();
        GameState.mapStyle = this.readInt();
        byte bgMusic = this.readByte();//背景音乐
        int battleMusic = this.readUnsignedByte();//战场音乐

        GameState.mapObjects.removeAllElements();
        if (GameState.bgMusic != bgMusic) {
            LoginState.keepMusic = false;
        }
        if (GameState.battleMusic != battleMusic) {
            LoginState.keepMusic = false;
        }

        GameState.spriteIds = spriteIdArray;
        GameState.bgMusic = bgMusic;
        GameState.battleMusic = battleMusic;
        GameState.loadMusic();//加载音乐
        GameState.mapFlags = this.readInt();
        GameState.player.canTrain = this.readByte();//能否使用修练
        GameState.mapName = this.readString();
        Quest.pendingNotices.removeAllElements();
        boolean honour = false;
        byte xCount = this.readByte();
        for (int i = 0; i < xCount; i++) {
            // 低 7 位为类型,最高位为 0 时表示荣誉
            int id = this.readUnsignedByte();
            // With 0x83 the type is 3 and honour is false. With 0x05 the type is 5 and honour is
            // true.
            byte itype = (byte) (id & 0x7F);
            honour = (id >> 7) == 0;
            int quest_Id = this.readInt();
            int itemID = this.readInt();
            int amount = this.readInt();
            String query_Name = this.readString();
            String free_Desc = this.readString();//描述
            // With no quest id, the name is taken from the text between 【 and 】 in the
            // description. For 获得【铁剑】 the name becomes 铁剑.
            if (quest_Id == 0 && !free_Desc.equals("")) {
                int begIndex = free_Desc.indexOf("【");
                int endIndex = free_Desc.indexOf("】");
                if (begIndex >= 0 && endIndex >= 0 && endIndex > begIndex) {
                    query_Name = free_Desc.substring(begIndex + 1, endIndex);
                }
            }
            GameState.addReward(itype, itemID, amount, quest_Id, query_Name, free_Desc, (byte) 0, honour);
            new Quest();
            if (honour) {//荣誉
                Quest.addPendingNotice(quest_Id,
                        query_Name, itemID, amount);
            }
        }
        // The extra reward block is present only when this byte is exactly 1. It is always treated
        // as honour and queued as a notice.
        if ((xCount = this.readByte()) == 1) {
            int quest_Id = this.readInt();
            int itemID = this.readInt();
            int amount = this.readInt();
            String query_Name = this.readString();
            GameState.addReward((byte) 0, itemID, amount, quest_Id, query_Name, "", (byte) 1, true);
            new Quest();
            Quest.addPendingNotice(quest_Id, query_Name, itemID, amount);
        }

        // Types below 10000 set up the arena. Types from 10001 to 19999 also set inArena. Exactly
        // 10000, and 20000 or more, do neither.
        if (GameState.mapType < 10000) {
            GameState.setupArena();
        } else if (GameState.mapType > 10000 && GameState.mapType < 20000) {
            GameState.setupArena();
            GameState.inArena = true;
        }
        EventQueue.post(13);
        GameState.setGameState(11);
        new StringBuffer().append(GameState.player.canTrain).append("change map z=").append(GameState.zoneId).append(" M=").append(GameState.mapType).append(" R=").append(GameState.battleMusic).toString();
    }

    /*
     * 刷新地图
     */
    private void readMapRefresh() {
        byte mode;
        if ((mode = this.readByte()) == 1) {
            GameState.clearScreen();
            // Keeps only the last four decimal digits, so 10023 becomes 23. A negative short stays
            // negative.
            int spawnPointId = this.readShort() % 10000;
            short direction = this.readShort();
            short npcDbId = this.readShort();
            byte weaponCount = this.readByte();
            GameState.setSpawn(spawnPointId, direction, npcDbId);
            for (int i = 0; i < weaponCount; i++) {
                short weaponId = this.readShort();
                GameState.floorItems.addElement(new Integer(weaponId));
            }
            GameState.floorItemsReady = true;
            GameState.loadNpcs();
            return;
        }
        // A mode other than 0 or 1 reads nothing more.
        if (mode == 0) {
            GameState.clearScreen();
            GameState.closePopup();
            short position = this.readShort();
            short direction = this.readShort();
            Enemy.clearTarget();
            GameState.enterMap(GameState.zoneId, position, direction);
        }
    }

    /**
     * 收到服务器允许登陆信号
     */
    private void readLoginInit() {
        ConnectionState.setState(18);
        // One int is read for each entry in ClassTable.types, and each is truncated to a byte. The
        // packet must send exactly that many.
        GameState.roleTypeFlags = new byte[GameState.roleTypeCount = ((byte) ClassTable.types.length)];//人物总类型

        for (byte i = 0; i < GameState.roleTypeCount; i++) {
            GameState.roleTypeFlags[i] = (byte) (this.readInt());
        }
        if (GameState.roleTypeFlags[0] == 1) {
            ConnectionState.roleFlag = 1;
        }
        ConnectionState.roleReady = 0;
        ConnectionState.setState(5);
        ConnectionState.sendLogin();
        ConnectionState.waiting = false;

        GameState.hideLoading();
    }

    /**
     * 人物列表
     */
    private void readCharacterList() {
        GameState.prepareRoleList();
        int charCount = this.readByte();//总人数
        this.readInt();
        new StringBuffer().append(GameState.getText(928)).append(charCount).toString();
        // 清空角色缓冲
        for (byte i = 0; i < 3; i++) {
            ConnectionState.roles[i].id = -1;
            ConnectionState.roles[i].name = null;
        }
        byte needThrowIndex = -1;
        //接收服务器角色数据
        for (byte i = 0; i < charCount; i++) {
            byte character_index = (byte) this.readByte();//角色位置存放号
            ConnectionState.roleOrder[i] = i;
            // The name field has a fixed width of 33 bytes, followed by sex and one skipped byte.
            String roleName = this.readPaddedUTF(0, 33);
            byte charSex = this.readByte();
            this.skipByte(1);
            int charId = this.readInt();
            int charLevel = this.readInt();
            int charType = this.readInt();
            int charSpriteIndex = this.readInt();
            int charIdentity = this.readInt();
            Enemy charData = new Enemy();
            charData.selectable = true;
            charData.init(roleName, charId, (byte) charLevel, (byte) charSpriteIndex);
            charData.roleType = (byte) charType;
            charData.identity = (byte) charIdentity;
            charData.sex = charSex;
            this.applyStats(charData, true);
            charData.title = this.readString();//称号
            // If the slot the server gave is already taken, the role goes to the highest free
            // slot, because the loop does not break.
            if (ConnectionState.roles[character_index].name != null) {
                for (int ci = 0; ci < 3; ci++) {
                    if (ConnectionState.roles[ci].name == null) {
                        charData.slot = (byte) ci;
                    }
                }
            } else {
                charData.slot = character_index;
            }
            // Remembers which slot holds the role whose id matches AccountData.account[1], so a
            // relogin can pick it again.
            if (charId == AccountData.account[1]) needThrowIndex = charData.slot;
            ConnectionState.roles[charData.slot] = charData;
            new StringBuffer().append(GameState.getText(929)).append(charData.name).toString();
        }

        // On relogin with a match, that role is selected straight away and the role selection
        // screen is skipped. relogin is cleared on both paths.
        if (GameState.relogin && needThrowIndex >= 0) {
            ConnectionState.selectRole(ConnectionState.roles[needThrowIndex], -1);
            GameState.relogin = false;
            return;
        }
        if (GameState.relogin) {
            GameState.relogin = false;
        }
        // States 22 and 11 are left and their resources released before the selection screen is
        // shown.
        if (GameState.getGameState() == 22 || GameState.getGameState() == 11) {
            GameState.leaveGame();
            GameState.releaseResources();
        }
        GameState.setGameState(10);//进入人物选择界面
        ConnectionState.setState(0);
        ConnectionState.roleCursor = 0;
        ConnectionState.rolesLoaded = true;
        LoginState.connecting = false;
        GameState.clearScreen();
        GameState.resetView();
        GameState.waitingLogin = false;
        GameState.waitingServer = false;
        GameState.hideLoading();
    }

    /**
     * 创建删除人物
     */
    private void readCreateDeleteChar() {
        this.subCode = this.readByte();
        // Subcode 0 means success and carries the same role layout as the list, without the title
        // string. Any other subcode resends the login.
        if (0 == this.subCode) {
            byte character_index = (byte) this.readByte();//角色位置存放号
            String roleName = this.readPaddedUTF(0, 33);
            byte charSex = this.readByte();
            this.skipByte(1);
            int charId = this.readInt();
            int charLevel = this.readInt();
            int charType = this.readInt();
            int charSpriteIndex = this.readInt();
            int charIdentity = this.readInt();
            Enemy charData = new Enemy();
            charData.selectable = true;
            charData.init(roleName, charId, (byte) charLevel, (byte) charSpriteIndex);
            this.applyStats(charData, true);
            charData.roleType = (byte) charType;
            charData.identity = (byte) charIdentity;
            charData.sex = charSex;
            if (ConnectionState.roles[character_index].name != null) {
                for (int ci = 0; ci < 3; ci++) {
                    if (ConnectionState.roles[ci].name == null) {
                        charData.slot = (byte) ci;
                    }
                }
            } else {
                charData.slot = character_index;
            }
            ConnectionState.roles[charData.slot] = charData;
            ConnectionState.selectRole(charData, -1);
            return;
        }
        ConnectionState.setState(5);
        ConnectionState.sendLogin();
        if (0x02 == this.subCode) {
            GameState.showMessage(GameState.getAltText(45));
        } else if (0x08 == this.subCode) {
            GameState.showMessage(GameState.getText(806));
        }
        new StringBuffer().append("del or creat char fail").append(this.subCode).toString();
        GameState.hideLoading();
    }

    /**
     * 刷新主角基本属性
     */
    private void readPlayerStat() {
        GameState.player.freePoints = this.readInt();//剩余属性点
    }

    private static void showErrorNotice() {
        GameState.showMessage(GameState.getText(930));
    }

    /*
     * @login result
     */
    private void readLoginResult() {
        // The list is cleared first, so a failed result leaves no servers from a previous login.
        GameState.serverList.removeAllElements();
        int resultType;
        switch (resultType = this.readUnsignedByte()) {
            case 1:
                GameState.showMessage(GameState.getText(935));
                break;
            case 2:
                GameState.showMessage(GameState.getText(936));
                break;
            case 5:
                String errorText = this.readString();
                // Server-supplied text is wrapped in ^x and ^t, as in case 18.
                GameState.showMessage(new StringBuffer().append("^x").append(errorText).append("^t").toString());
                break;
            case 6:
                GameState.showMessage(GameState.getText(938));
                break;
            case 14:
                GameState.showMessage(GameState.getText(939));
                break;
            case 9:
                GameState.showDialog(22, GameState.getText(239), GameState.getText(934), 4);
                break;
            case 18:
                String message;
                if ((message = this.readString()).length() > 0) {
                    GameState.showMessage(new StringBuffer().append("^x").append(message).append("^t").toString());
                    break;
                }
                GameState.showMessage(GameState.getText(940));
                break;
            case 15:
                ActionSender.showPrompt((byte) 3, GameState.getText(941), GameState.getText(941));
                break;
            case 16:
                GameState.showMessage(GameState.getText(942));
                break;
            case 17:
                GameState.showMessage(GameState.getText(943));
                break;
            case 19:
                GameState.showMessage(GameState.getText(944));
                break;
            case 0:
                /*		帐号登入成功		*/
                int accountId;
                GameState.accountId = accountId = this.readInt();
                GameState.loginServerId = this.readUnsignedByte();
                GameState.loginKey = this.readUTF(0, this.readInt());
                new StringBuffer().append("LoginServerId=").append(GameState.loginServerId).append(" LoginKey=").append(GameState.loginKey).toString();
                int serverCount;
                // An empty list returns here, skipping the hideLoading and disconnect at the end.
                if ((serverCount = this.readUnsignedByte()) == 0x00) {
                    GameState.hideLoading();
                    GameState.showMessage(GameState.getText(945));
                    return;
                }
                for (int i = 0; i < serverCount; i++) {
                    ServerEntry entry;
                    (entry = new ServerEntry()).id = this.readInt();
                    entry.name = this.readString();//Name
                    entry.host = this.readString();//ip
                    entry.port = this.readUnsignedShort();//port
                    entry.info = this.readString();
                    entry.load = this.readUnsignedShort();//人数
                    entry.status = this.readByte();

                    // The last used server is added twice: a copy with a prefixed name at index 0,
                    // and the entry in its normal place. Every index after it shifts by one.
                    if (entry.id == ConnectionState.serverId) {
                        // 用户上次登陆的线路复制一份放在列表最前
                        ServerEntry current = new ServerEntry();
                        current.id = entry.id;
                        current.name = new StringBuffer().append(GameState.getText(946)).append(entry.name).toString();
                        ConnectionState.serverName = entry.name;
                        current.host = entry.host;
                        current.port = entry.port;
                        current.info = entry.info;
                        current.load = entry.load;
                        current.status = entry.status;
                        GameState.serverList.insertElementAt(current, 0);
                    }
                    GameState.serverList.addElement(entry);
                }
                if (GameState.activeScreen != null) {
                    GameState.activeScreen.dispose();
                }
                GameState.activeScreen = null;
                (BaseScreen.dialog = new ConnectionDialog(BaseScreen.getWidth(0x25), BaseScreen.getHeight(0x25))).modal = true;
                ConnectionState.pendingServer = null;
                ConnectionState.setState(4);
                ConnectionState.accountId = accountId;
                ConnectionState.waiting = false;
                GameState.serverIndex = 0;
                // On relogin, an open last server is connected to directly. The return skips the
                // final hideLoading and disconnect.
                if (GameState.relogin) {
                    ConnectionState.serverCursor = 0;
                    ServerEntry target;
                    if ((target = ConnectionState.findServer(ConnectionState.serverId)) != null && !target.isClosed()) {
                        ConnectionState.setAutoLogin(false);
                        ConnectionState.connectTo(target);
                        return;
                    }
                    GameState.setGameState(10);
                    ConnectionState.setState(13);
                } else if (!GameState.relogin) {
                    ConnectionState.serverCursor = 0;
                    // When the last server was listed, its copy at index 0 is found first, so the
                    // cursor ends at 0.
                    for (int i = 0; i < GameState.serverList.size(); i++) {
                        ServerEntry candidate;
                        if ((candidate = (ServerEntry) GameState.serverList.elementAt(i)) != null && candidate.id == ConnectionState.serverId) {
                            ConnectionState.serverCursor = i;
                            break;
                        }
                    }
                    GameState.setGameState(10);
                    ConnectionState.setState(13);
                } else {
                    ConnectionState.showServers();
                }
                if (AccountData.messagesEnabled)
                    MessageBuffer.setActive(true, 1);
                break;
            default:
                GameState.showMessage(GameState.getText(947));
        }
        // All other results end here: the loading popup is closed and the login connection is
        // dropped.
        GameState.hideLoading();
        //断开与服务器的连接
        this.disconnect();
    }

    /*
     * 使用物品返回
     */
    private void readBagItemUse() {
        byte kind = this.readByte();//包类型
        int itemId = this.readUnsignedShort();
        byte itemPostion = this.readByte();
        byte itemNum = this.readByte();
        Inventory inventory = Inventory.getInventory(kind, false, 0);
        // The item is looked up before its count is reduced, so the lookup sees the bag as it was
        // before this use.
        final Ability good = GameState.bag.findGoodsById(itemId);
        if (inventory != null) {
            inventory.reduceGoods(itemPostion, itemNum, true);
        }
        if (GameState.isLoading()) {
            GameState.hideLoading();
            GameState.pendingAction = 0;
        }
        if (inventory == GameState.bag && good != null) {
            // Only types 0x0200 and 0x0400 refresh the equipment view.
            if (good.type == 0x0200 || good.type == 0x0400) {
                GameState.refreshEquipment(kind);
            }
            // The slot warning is cleared only once more than three bag slots are free.
            if (GameState.bag.countEmptySlots() > 3) {
                GameState.clearWarning(21);
            }
        }
        Inventory.openInventory();
    }

    private void readItemAttribUpdate() {
        byte windowId;
        Inventory invent = Inventory.getInventory(windowId = this.readByte(), false, 0);
        short definiteId = this.readShort();
        byte slotId = this.readByte();
        Ability good;
        if ((good = invent.getGoods(slotId, true)) == null) {
            new StringBuffer().append("updating the attrib of goods has error  definition id ").append(definiteId).append(GameState.getText(965)).append(slotId).toString();
            return;
        }
        byte count = (byte) this.readByte();
        for (int i = 0; i < count; i++) {
            // 高 2 位为属性组,低 6 位为属性编号
            byte cargroup = (byte) this.readByte();
            // bitOffset is a static field shared by readBits. It is reset for each byte so the
            // 2-bit and 6-bit fields start at that byte's own bits.
            bitOffset = 0;
            byte attribType = (byte) readBits((long) cargroup, 2);
            byte value = (byte) readBits((long) cargroup, 6);
            int attribValue = this.readInt();
            // Numbers 0 to 36 go into a lazily created 4 x 37 table indexed by group. Numbers 37
            // to 42 set single fields. Higher numbers still consume their int but are ignored.
            if (value < 37) {
                if (good.attributes == null) {
                    good.attributes = new int[4][];
                }
                if (good.attributes[attribType] == null) {
                    good.attributes[attribType] = new int[37];
                }
                good.attributes[attribType][value] = attribValue;
            } else if (value == 37) {
                new StringBuffer().append("update the item num to ").append(attribValue).append(" itemName : ").append(good.name).append(" itemPos : ").append(good.slot).toString();
                good.count = (short) attribValue;
                if (invent == GameState.bag) {
                    ItemGridScreen.refreshSlot(definiteId);
                    Quest.updateGoalsForEvent(good.itemId, GameState.bag.countItem(good.itemId));
                }
                GameState.refreshInventory(windowId);
            } else if (value == 38) {
                good.quality = (short) attribValue;
            } else if (value == 39) {
                good.durability = (short) attribValue;
                if (windowId == 1) {
                    GameState.equipment.updateDurability();
                }
            } else if (value == 40) {
                good.strengthen = (byte) attribValue;
                new StringBuffer().append(good.name).append("strong =").append(good.strengthen).toString();
            } else if (value == 41) {
                good.bound = (byte) attribValue;
                new StringBuffer().append(good.name).append("bind =").append(good.bound).toString();
            } else if (value == 42) {
                good.record = attribValue;
                new StringBuffer().append(good.name).append("free value of record").append(good.record).toString();
            }
        }
        Inventory.openInventory();
    }

    private void readItemMove() {
        Inventory.openInventory();
        byte inventoryType = this.readByte();
        byte errorCode = this.readByte();
        if (inventoryType == 0) {
            // Errors 1 and 2 return before pendingAction is reset at the end. Type 1 error 3 does
            // not.
            if (errorCode == 1) {
                GameState.showMessage(GameState.getText(966));
                return;
            }
            if (errorCode == 2) {
                GameState.showMessage(GameState.getText(967));
                return;
            }
            if (errorCode == 0) {
                this.readShort();
                byte bagSlot = this.readByte();
                byte equipSlot = this.readByte();
                short swapFlag = this.readShort();
                byte returnSlot = this.readByte();
                // Both items are fetched before anything is removed, so the item being replaced is
                // still reachable when it returns to the bag.
                Ability equipped = GameState.equipment.getGoods(equipSlot, true);
                Ability moved = GameState.bag.getGoodsAt((int) bagSlot);
                GameState.bag.removeGoods(bagSlot, true);
                // A positive swapFlag means the equipment slot was occupied. Its item moves to
                // returnSlot.
                if (swapFlag > 0) {
                    GameState.equipment.removeGoods(equipSlot, true);
                }
                moved.slot = equipSlot;
                GameState.equipment.putGoods(moved, equipSlot);
                // 替换下来的装备放回包裹
                if (swapFlag > 0 && equipped != null) {
                    equipped.slot = returnSlot;
                    GameState.bag.putGoods(equipped, equipped.slot);
                }
            }
        } else if (inventoryType == 1) {
            if (errorCode == 3) {
                GameState.showMessage(GameState.getText(798));
            } else if (errorCode == 0) {
                this.readShort();
                byte equipSlot = this.readByte();
                byte bagSlot = this.readByte();
                Ability good = GameState.equipment.getGoods(equipSlot, true);
                GameState.equipment.removeGoods(equipSlot, true);
                good.slot = bagSlot;
                GameState.bag.putGoods(good, bagSlot);
            }
        }
        GameState.pendingAction = 0;
    }

    private void readTradeState() {
        // The leading byte is read and discarded.
        this.readByte();
        Inventory.balance = this.readInt();
        Inventory.openInventory();
    }

    private void readStatusValue() {
        // In modes 0, 1 and 2 the int is not read.
        if (Inventory.mode != 0 && Inventory.mode != 1 && Inventory.mode != 2) {
            Inventory.statusValue = this.readInt();
        }
    }

    private void readItemExtendAttrib() {
        byte targetType = this.readByte();
        Inventory invent = Inventory.getInventory(targetType, false, 0);
        short definiteId = this.readShort();
        byte slotId = this.readByte();
        Ability good;
        if ((good = invent.getGoods(slotId, true)) == null) {
            new StringBuffer().append("updating goods extend attrib has error  definite id").append(definiteId).append(GameState.getText(965)).append(slotId).toString();
            return;
        }
        byte count = (byte) this.readByte();
        // Replaces the whole extended array. A count of 0 leaves it empty, and a negative count
        // throws.
        good.extendAttributes = new int[count];
        for (int i = 0; i < count; i++)
            good.extendAttributes[i] = this.readInt();
    }

    /*
     * 刷新好友状态
     */
    private void readFriendState() {
        long targetId = this.readLong();
        byte state;
        state = this.readByte();
        boolean found = false;
        for (int i = 0; i < BaseScreen.friendList.size(); i++) {
            BaseScreen entry = null;
            // State 1 means online. A friend coming online stops being the chat target.
            if ((entry = (FriendEntry) BaseScreen.friendList.elementAt(i)) != null && targetId == entry.id) {
                entry.online = state == 0x01;
                found = true;
                if (entry.online && Enemy.chatTarget == entry) {
                    Enemy.chatTarget = null;
                }
                break;
            }
        }
        // For an id not in the list, more data is requested. The id is truncated to an int.
        if (!found) {
            this.sendDataRequest((int) targetId);
        }
    }

    /*
     * 队伍信息
     */
    private void readTeamInfo() {
        Enemy.clearTeam();
        byte count = (byte) this.readByte();
        Enemy.teamId = this.readShort();
        int leaderId;
        Enemy.leaderId = leaderId = this.readInt();
        for (int i = 0; i < count; i++) {
            int id = this.readInt();
            // 低 7 位为等级,最高位为性别
            int flag = this.readUnsignedByte();
            int level = flag & 0x7F;
            int gender = (flag >> 7);
            int spriteIndex = this.readUnsignedByte();
            int roleType = this.readUnsignedByte();
            int x = this.readUnsignedByte();
            int y = this.readUnsignedByte();
            String name = this.readString();
            Enemy role = null;
            // Members already in the list are updated in place by id. Others are appended.
            if ((role = BaseScreen.findRole(GameState.teamMembers, id)) == null) {
                role = new Enemy();
                GameState.teamMembers.addElement(role);
            }
            role.sex = (byte) gender;
            role.init(name, id, (byte) level, (byte) spriteIndex);
            role.setMode(2);

            Enemy.registerMember(id);
            role.attributes[14] = 100;
            role.attributes[15] = 100;
            role.tileX = (byte) x;
            role.tileY = (byte) y;
            role.roleType = (byte) roleType;
            role.teamState = 1;
            // The leader is given rank 2. If the leader is the player, the player's own record
            // gets rank 2 too.
            if (id == leaderId) {
                role.teamRank = 2;
                if (leaderId == GameState.player.id) {
                    GameState.player.teamRank = 2;
                }
            }
        }
        new StringBuffer().append("The information of team : number of person").append(count).toString();
        GameState.hideLoading();
    }

    /**
     * 读取系统消息
     */
    private void readSystemMessage() {
        // The text is always read so the packet is consumed, but it is shown only when menu 0x2F
        // is open.
        String message = this.readText();
        if (GameState.isMenuOpen(0x2F)) {
            Inventory.openDialogSimple(message, 0x14);
        }
        GameState.hideLoading();
    }

}
