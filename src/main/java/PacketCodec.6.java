import java.util.Vector;

public final class PacketCodec {
    public static int pendingCount = 0;
    public static int errorCode = 0;
    private byte[] outBuffer;
    private short writePos = 0;
    public long startTime = GameState.now();
    private byte[] buffer = null;
    int readOffset = 0;
    private int bodyLength = 0;
    public static boolean debugEnabled = false;
    private static int cycleCounter;
    public NetworkConnection connection;

    private void handleSessionInit() {
        String text = this.readString();
        byte sessionType = this.readByte();
        Inventory.sessionType = sessionType;
        if (GameState.hasFlag(47)) {
            Inventory.openDialogSimple(text, 22);
        }
        GameState.invalidate();
    }

    private void handleConfigLoad() {
        byte kind = this.readByte();
        byte rank = this.readByte();
        Inventory.ownerRank = rank;
        if (kind == 0) {
            byte ownerId = this.readByte();
            Inventory.ownerId = ownerId;
            GameState.playerName = this.readString();
            Inventory.ownerTitle = this.readString();
            Inventory.ownerInfo = new StringBuffer().append(GameState.textOf(968)).append(this.readString()).toString();
            GameState.inventory = new Inventory(2, 10, 0);
            GameState.inventory.clearAll();
        }
        byte slotCount = this.readByte();
        for (int i = 0; i < 10; i++) {
            Inventory.slotItemIds[i] = -1;
            Inventory.slotCounts[i] = -1;
            Inventory.slotFlags[i] = -1;
        }
        for (int i = 0; i < slotCount; i++) {
            byte slot = this.readByte();
            int itemId = this.readInt();
            int count = this.readInt();
            short flags = this.readRawShort();
            short hasGoods = this.readRawShort();
            boolean slotInRange = slot >= 0 && slot < Inventory.slotItemIds.length
                    && slot < Inventory.slotCounts.length && slot < Inventory.slotFlags.length;
            if (slotInRange) {
                Inventory.slotItemIds[slot] = itemId;
                Inventory.slotCounts[slot] = count;
                Inventory.slotFlags[slot] = flags;
            }
            if (hasGoods > 0) {
                BufferSlice slice = new BufferSlice(this.buffer, this.readOffset);
                Ability ability = Ability.fromBuffer(slice);
                this.readOffset += slice.size();
                byte amount = this.readByte();
                if (!slotInRange) {
                    continue;
                }
                if (GameState.inventory.getGoodsAt((int) slot) != null) {
                    Inventory.transferGoods(false, GameState.inventory, GameState.inventory.getGoodsAt((int) slot), GameState.inventory.getGoodsAt((int) slot).count);
                }
                Inventory.transferGoodsFull(true, GameState.inventory, ability, amount, true, slot);
            }
        }
        byte mode = this.readByte();
        Inventory.mode = mode;
        byte extraCount = this.readByte();
        Inventory.extraIds = new int[extraCount];
        for (int i = 0; i < extraCount; i++) {
            int extraId = this.readInt();
            Inventory.extraIds[i] = extraId;
        }
        if (kind == 0) {
            GameState.setScreen(3, true);
        }
        GameState.invalidate();
    }

    private void handleBattleStart() {
        byte kind = this.readByte();
        this.readByte();
        byte first = this.readByte();
        byte second = this.readByte();
        byte third = this.readByte();
        GameState.menu.close();
        GameState.taskList.reset();
        switch (kind) {
            case 0:
                Inventory.sellMode = true;
                // falls through
            case 1:
                Inventory.refreshSlot(first, third, second);
                break;
            default:
                break;
        }
        GameState.state = 3;
        GameState.invalidate();
    }

    private void handleFlagUpdate() {
        byte kind = this.readByte();
        if (kind == 1) {
            byte bossFlag = this.readByte();
            this.readByte();
            GameState.bossFlag = bossFlag;
            boolean bossActive = this.readByte() == 1;
            GameState.bossActive = bossActive;
            GameState.setMode(0);
        } else {
            boolean ready = this.readByte() == 1;
            Inventory.ready = ready;
            if (!Inventory.ready) {
                GameState.showAlert(GameState.textOf(969), true);
            }
        }
    }

    private void handleErrorCode2() {
        byte code = this.readByte();
        switch (code) {
            case 1:
                GameState.showMessage(GameState.textOf(970));
                break;
            case 2:
                GameState.showMessage(GameState.textOf(970));
                break;
            case 3:
                GameState.showMessage(GameState.textOf(970));
                break;
            case 4:
                GameState.showMessage(GameState.textOf(970));
                break;
            case 5:
                GameState.showMessage(GameState.textOf(970));
                break;
            case 6:
                GameState.showMessage(GameState.textOf(970));
                break;
            case 7:
            default:
                break;
            case 8:
                GameState.showMessage(GameState.textOf(971));
                break;
            case 9:
                GameState.showMessage(GameState.textOf(972));
                break;
            case 10:
                GameState.showMessage(GameState.textOf(973));
                break;
            case 11:
                GameState.showMessage(GameState.textOf(974));
                break;
            case 12:
                GameState.showMessage(GameState.textOf(975));
                break;
            case 13:
                GameState.showMessage(GameState.textOf(976));
                break;
        }
    }

    private void handlePlayerStats() {
        short hpMax = this.readRawShort();
        Enemy.hpMax = hpMax;
        int mpMax = this.readInt();
        Enemy.mpMax = mpMax;
    }

    private void handleSkillResult() {
        byte kind = this.readByte();
        int target = this.readInt();
        GameState.setTarget(target);
        GameState.cityReady = true;
        switch (kind) {
            case 1:
            case 2:
                GameState.slotA = 0;
                GameState.slotB = 0;
                break;
            default:
                break;
        }
    }

    private void handleWindowData() {
        GameState.cityLoaded = true;
        this.readByte();
        byte cityId = this.readByte();
        GameState.cityId = cityId;
        String cityName = this.readCompactString();
        GameState.cityName = cityName;
        int stat0 = this.readInt();
        GameState.cityStats[0] = stat0;
        int stat1 = this.readInt();
        GameState.cityStats[1] = stat1;
        int stat2 = this.readInt();
        GameState.cityStats[2] = stat2;
        int extra0 = this.readInt();
        GameState.cityExtra[0] = extra0;
        int extra1 = this.readInt();
        GameState.cityExtra[1] = extra1;
        byte count = this.readByte();
        GameState.cityNames = new String[count];
        GameState.cityValues = new int[count];
        for (int i = 0; i < count; i++) {
            String name = this.readCompactString();
            GameState.cityNames[i] = name;
            int value = this.readInt();
            GameState.cityValues[i] = value;
        }
        GameState.refreshView();
        GameState.openPanel(29);
        GameState.cityPage = 0;
    }

    private void handleVisibility() {
        byte rank = this.readByte();
        boolean confirmed = GameState.confirmDialog(21, GameState.titleText(177), GameState.textOf(978), 4);
        if (confirmed) {
            GameState.cityRank = rank;
        }
    }

    private void handleBagUpdate() {
        int side = 1;
        byte count = this.readByte();
        while (side <= count) {
            if (side == GameState.self.teamIndex) {
                byte value = this.readByte();
                GameState.slotA = value;
            } else {
                byte value = this.readByte();
                GameState.slotB = value;
            }
            side++;
        }
    }

    private void handleRoleInfo() {
        byte kind = this.readByte();
        if (kind == 1) {
            int rowX = this.readInt();
            SlotScreen.optionRowX = rowX;
            int rowY = this.readInt();
            SlotScreen.optionRowY = rowY;
            int height = this.readInt();
            SlotScreen.optionHeight = height;
            int labelX = this.readInt();
            SlotScreen.labelX = labelX;
            String text1 = this.readCompactString();
            SlotScreen.labelText1 = text1;
            String text4 = this.readCompactString();
            SlotScreen.labelText4 = text4;
            String text3 = this.readCompactString();
            SlotScreen.labelText3 = text3;
            int menuLeft = this.readCompactShort();
            SlotScreen.menuLeft = menuLeft;
            int menuBottom = this.readCompactShort();
            SlotScreen.menuBottom = menuBottom;
            this.readCompactShort();
            this.readCompactShort();
            byte menuRight = this.readByte();
            SlotScreen.menuRight = menuRight;
            byte menuTop = this.readByte();
            SlotScreen.menuTop = menuTop;
            this.readByte();
            BaseScreen screen = BaseScreen.find(GameState.baseScreens, SlotScreen.optionRowY);
            if (screen != null) {
                SlotScreen.labelText1 = screen.caption;
            }
            GameState.self.name = SlotScreen.labelText1;
            GameState.self.slotX = SlotScreen.optionRowX;
        } else if (kind == 0) {
            byte field = this.readByte();
            switch (field) {
                case 0:
                    int rowX = this.readInt();
                    SlotScreen.optionRowX = rowX;
                    break;
                case 1:
                    int rowY = this.readInt();
                    SlotScreen.optionRowY = rowY;
                    BaseScreen screen = BaseScreen.find(GameState.baseScreens, SlotScreen.optionRowY);
                    if (screen != null) {
                        SlotScreen.labelText1 = screen.caption;
                        GameState.self.name = SlotScreen.labelText1;
                    }
                    break;
                case 2:
                    int height = this.readInt();
                    SlotScreen.optionHeight = height;
                    break;
                case 3:
                    int labelX = this.readInt();
                    SlotScreen.labelX = labelX;
                    break;
                case 4:
                    String text1 = this.readCompactString();
                    SlotScreen.labelText1 = text1;
                    GameState.self.name = SlotScreen.labelText1;
                    break;
                case 5:
                    String text4 = this.readCompactString();
                    SlotScreen.labelText4 = text4;
                    break;
                case 6:
                    String text3 = this.readCompactString();
                    SlotScreen.labelText3 = text3;
                    break;
                case 7:
                    int menuLeft = this.readCompactShort();
                    SlotScreen.menuLeft = menuLeft;
                    break;
                case 8:
                    int menuBottom = this.readCompactShort();
                    SlotScreen.menuBottom = menuBottom;
                    break;
                case 9:
                    this.readCompactShort();
                    break;
                case 10:
                    this.readCompactShort();
                    break;
                case 11:
                    byte menuRight = this.readByte();
                    SlotScreen.menuRight = menuRight;
                    break;
                case 12:
                    byte menuTop = this.readByte();
                    SlotScreen.menuTop = menuTop;
                    break;
                case 13:
                    this.readByte();
                    break;
                default:
                    break;
            }
        } else if (kind == 2) {
            int id = this.readInt();
            int hp = this.readInt();
            Enemy enemy = BaseScreen.find(GameState.baseScreens, id);
            if (enemy != null) {
                enemy.hp = hp;
            }
            if (GameState.self.id == id) {
                GameState.self.hp = hp;
            }
        }
    }

    private void handleEffect() {
        short index = this.readRawShort();
        short value = this.readRawShort();
        byte kind = this.readByte();
        short extra = this.readRawShort();
        String raw = this.readUtf8(0, this.readByte());
        String text = StringUtil.strip(raw, "$");
        int x = 0;
        int y = 0;
        if (index >= 0 && index < HintTable.entries.length) {
            x = HintTable.entries[index][0];
            y = HintTable.entries[index][1];
        }
        HintTable.show(x, y, value, kind, extra, text);
    }

    private void handleMonsterList() {
        byte mode = this.readByte();
        short page = this.readRawShort();
        short lastIndex = this.readRawShort();
        if (lastIndex > 0) {
            lastIndex--;
        }
        byte count = this.readByte();
        GameState.listCursor = 0;
        GameState.listPage = page;
        if (GameState.listLastIndex > lastIndex && count > 0) {
            GameState.listCursor = count - 1;
        }
        GameState.listLastIndex = lastIndex;
        MonsterList.ids = new int[count];
        MonsterList.levels = new int[count];
        MonsterList.hps = new int[count];
        MonsterList.mps = new int[count];
        MonsterList.names = new String[count];
        MonsterList.flags = new short[count];
        MonsterList.kinds = new byte[count];
        MonsterList.extra1 = new byte[count];
        MonsterList.extra2 = new byte[count];
        MonsterList.labels = new String[count];
        MonsterList.timeouts = new long[count];
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int id = this.readInt();
                MonsterList.ids[i] = id;
                short[] flags = MonsterList.flags;
                short flag = this.readRawShort();
                flags[i] = flag;
                String name = this.readCompactString();
                MonsterList.names[i] = name;
                if (mode == 13) {
                    MonsterList.labels[i] = GameState.self.title;
                } else {
                    String label = this.readCompactString();
                    MonsterList.labels[i] = label;
                }
                int level = this.readInt();
                MonsterList.levels[i] = level;
                int mp = this.readInt();
                MonsterList.mps[i] = mp;
                int hp = this.readInt();
                MonsterList.hps[i] = hp;
                byte monsterKind = this.readByte();
                MonsterList.kinds[i] = monsterKind;
                byte firstExtra = this.readByte();
                MonsterList.extra1[i] = firstExtra;
                byte secondExtra = this.readByte();
                MonsterList.extra2[i] = secondExtra;
                long timeout = this.readLong();
                MonsterList.timeouts[i] = timeout;
            }
        }
        if (!GameState.hasFlag(62)) {
            GameState.enableFeature(62);
        }
        Assets.applyMode(mode);
        GameState.state = 3;
        GameState.invalidate();
    }

    private void handleItemUpdate() {
        int count = this.readInt();
        int i = 0;
        while (i < count) {
            short x = this.readRawShort();
            short y = this.readRawShort();
            byte kind = this.readByte();
            int value = this.readInt();
            if (kind == 0) {
                MapScreen.markers.remove(ItemSlot.of(x, y));
            } else {
                MapScreen.markers.put(ItemSlot.of(x, y), new ItemSlot(x, y, kind, value));
            }
            i++;
        }
    }

    private void handleTimer() {
        int first = this.readInt();
        int second = this.readInt();
        TimerSystem.update(first, second);
    }

    private void handleRankUpdate() {
        byte stateCode = this.readByte();
        GameState.self.stateCode = stateCode;
        GameState.messageState = 3;
        if (stateCode == 0) {
            GameState.showNotice(GameState.tableText(0, 429));
        } else {
            GameState.showMessage(GameState.tableText(0, stateCode + 429));
        }
    }

    private void handleStateChange() {
        int id = this.readInt();
        byte stateCode = this.readByte();
        Enemy enemy = BaseScreen.findEnemy(id);
        if (enemy != null) {
            enemy.stateCode = stateCode;
            if (enemy == GameState.self) {
                GameState.showMessage(GameState.tableText(0, stateCode + 429));
            }
        }
    }

    private void handleValueUpdate() {
        int id = this.readInt();
        int value = this.readInt();
        Enemy enemy = BaseScreen.findEnemy(id);
        if (enemy != null) {
            enemy.value = value;
        }
    }

    private void handleTick() {
        this.readInt();
        int tickValue = this.readInt();
        GameState.tickValue = tickValue;
        if (GameState.tickEnabled) {
            GameState.tickStamp = System.currentTimeMillis();
        }
    }

    private void handleFriendList() {
        if (Quest.cachedList == null) {
            Quest.cachedList = new Vector<>();
        }
        Quest.cachedList.removeAllElements();
        byte count = this.readByte();
        for (int i = 0; i < count; i++) {
            DialogLine line = new DialogLine();
            line.text = this.readCompactString();
            line.kind = this.readByte();
            line.flags = this.readByte();
            line.x = this.readRawShort();
            line.y = this.readRawShort();
            line.z = this.readRawShort();
            Quest.cachedList.addElement(line);
        }
    }

    private void handleLogout() {
        GameState.invalidate();
        this.readCompactString();
        RequestClient.instance();
    }

    private void flush() {
        StringUtil.clearBuffer(this.outBuffer, 0, this.writePos);
        this.sendBytes(this.outBuffer, this.writePos);
    }

    private void sendBytes(byte[] data, int size) {
        int declaredSize = NetworkConnection.declaredSize(data);
        int actualSize = NetworkConnection.actualSize(data);
        if (declaredSize != size) {
            new StringBuffer().append("len!=size ").append(declaredSize).append("/").append(actualSize).toString();
            return;
        }
        if (size >= 4) {
            new StringBuffer().append("send:").append(actualSize).append("/").append(declaredSize).toString();
            this.connection.send(data, size);
        }
    }

    public final void sendHeartbeat2() {
        if (this.connection != null && GameState.isReady()) {
            long ticks = ByteUtil.nowTicks();
            GameState.lastPingTime = ticks;
            this.writeHeader(8, (short) -1);
            this.writeInt((int) ticks);
            this.flush();
        }
    }

    public final void sendAuth(int id, String text) {
        byte[] versionBytes = StringUtil.encode("240W", "UTF-8");
        if (versionBytes == null) {
        } else {
            byte[] textBytes = StringUtil.encode(text, "UTF-8");
            this.writeHeader(16 + versionBytes.length + textBytes.length, (short) 513);
            this.writeInt(id);
            this.writeInt(textBytes.length);
            this.writeBytes(textBytes);
            this.writeInt(versionBytes.length);
            this.writeBytes(versionBytes);
            this.writeInt(GameState.clientWidth);
            this.writeInt(10300);
            this.flush();
        }
    }

    public final void sendPing(int unused) {
        this.writeHeader(8, (short) 514);
        this.writeInt(0);
        this.flush();
    }

    public final void sendKeepAlive() {
        this.writeHeader(4, (short) 519);
        this.flush();
    }

    public final void sendCommand48(int first, int second) {
        this.writeHeader(48, (short) 523);
        this.writeInt(first);
        this.writeInt(second);
        this.writeInt(0);
        this.flush();
    }

    public final void sendQuery(int id, short value) {
        try {
            int opcode = 524;
            this.writeHeader(0, (short) opcode);
            this.writeInt(id);
            this.writeShort(value);
            this.flush();
        } catch (Exception e) {
            e.toString();
        }
    }

    public final void sendSkillUse(int skillId, int level) {
        int opcode = 600;
        this.writeHeader(0, (short) opcode);
        this.writeByte((byte) level);
        this.writeInt(skillId);
        this.flush();
    }

    public final void sendRequest525() {
        this.writeHeader(4, (short) 525);
        this.flush();
    }

    public final void sendRect(short x, short y, short width, short height) {
        this.writeHeader(12, (short) 0x20F);
        this.writeShort(x);
        this.writeShort(y);
        this.writeShort(width);
        this.writeShort(height);
        this.flush();
    }

    public final void sendRegister(String account, String password) {
        if (account != null && password != null) {
            int mode = 2;
            if (ByteUtil.useAltEncoding) {
                mode = 0;
            }
            RequestClient client = RequestClient.instance();
            LoginRequest request = new LoginRequest(LoginRequest.TYPE_BASE);
            try {
                LoginRequest tag = new LoginRequest(LoginRequest.TYPE_TAG, "REG_R");
                request.add(tag);
                LoginRequest keyTag = new LoginRequest(LoginRequest.TYPE_TAG, "DKM");
                request.add(keyTag);
                RegisterListener listener = new RegisterListener(this);
                client.send(account, GameState.encoder.encodePassword(password), GameState.accountName, 10300, mode, ServerConfig.protocolVersion, null, null, listener, request);
            } catch (Exception e) {
            }
        }
    }

    public final void sendLogin(String account, String password) {
        if (account != null && password != null) {
            int mode = 2;
            if (ByteUtil.useAltEncoding) {
                mode = 0;
            }
            RequestClient client = RequestClient.instance();
            LoginRequest request = new LoginRequest(LoginRequest.TYPE_BASE);
            try {
                LoginRequest tag = new LoginRequest(LoginRequest.TYPE_TAG, "LOGIN_R");
                request.add(tag);
                tag = new LoginRequest(LoginRequest.TYPE_TAG, "DKM");
                request.add(tag);
                LoginListener listener = new LoginListener(this);
                client.login(account, GameState.encoder.encodePassword(password), GameState.accountName, 10300, mode, ServerConfig.protocolVersion, null, null, listener, request);
            } catch (Exception e) {
            }
        }
    }

    public final void sendChangePassword(String account, String oldPassword, String newPassword) {
        if (account != null && oldPassword != null && newPassword != null) {
            byte[] oldBytes = GameState.encoder.encodeBytes(oldPassword);
            byte[] newBytes = GameState.encoder.encodeBytes(newPassword);
            byte[] accountBytes = StringUtil.encode(account, "UTF-8");
            this.writeHeader(4 + accountBytes.length + 4 + oldBytes.length + 4 + newBytes.length + 4, (short) 259);
            this.writeInt(accountBytes.length);
            this.writeBytes(accountBytes);
            this.writeInt(oldBytes.length);
            this.writeBytes(oldBytes);
            this.writeInt(newBytes.length);
            this.writeBytes(newBytes);
            this.flush();
        }
    }

    public final void sendActivate(String account, String password, String code) {
        if (account != null && password != null && code != null) {
            RequestClient client = RequestClient.instance();
            LoginRequest request = new LoginRequest(LoginRequest.TYPE_BASE);
            try {
                LoginRequest tag = new LoginRequest(LoginRequest.TYPE_TAG, "ACTIVE_R");
                request.add(tag);
                LoginRequest keyTag = new LoginRequest(LoginRequest.TYPE_TAG, "DKM");
                request.add(keyTag);
                ActivateListener listener = new ActivateListener(this);
                client.activate(account, GameState.encoder.encodePassword(password), code, null, null, listener, request);
            } catch (Exception e) {
            }
        }
    }

    public final void sendTextQuad(String first, String second, String third, String fourth) {
        if (first != null && second != null && third != null && fourth != null) {
            int opcode = 270;
            this.writeHeader(0, (short) opcode);
            this.writeByteString(first);
            this.writeByteString(second);
            this.writeByteString(third);
            this.writeByteString(fourth);
            this.flush();
        }
    }

    public final void sendTextTriple(String first, String second, String third) {
        if (first != null && second != null && third != null) {
            int opcode = 272;
            this.writeHeader(0, (short) opcode);
            this.writeByteString(first);
            this.writeByteString(second);
            this.writeByteString(third);
            this.flush();
        }
    }

    public final void sendName274(String name) {
        int opcode = 274;
        this.writeHeader(0, (short) opcode);
        this.writeByteString(name);
        this.flush();
    }

    public final void sendName275(String name) {
        int opcode = 0x113;
        this.writeHeader(0, (short) opcode);
        this.writeByteString(name);
        this.flush();
    }

    public final void sendEnter() {
        int opcode = 265;
        this.writeHeader(0, (short) opcode);
        this.writeInt(10300);
        int protocolVersion = ServerConfig.protocolVersion;
        this.writeInt(protocolVersion);
        this.writeInt(2);
        this.writeByteString(GameState.accountName);
        this.flush();
    }

    public final void sendReconnect() {
        int opcode = 4100;
        this.writeHeader(0, (short) opcode);
        int protocolVersion = ServerConfig.protocolVersion;
        this.writeInt(protocolVersion);
        this.writeByteString(GameState.accountName);
        this.writeInt(10300);
        this.flush();
    }

    public final void sendItemMove(int first, int second, int third, int fourth, String text) {
        if (text == null) {
        } else {
            byte[] textBytes = StringUtil.encode(text, "UTF-8");
            int opcode = 518;
            this.writeHeader(0, (short) opcode);
            this.writeByte((byte) first);
            this.writeByte((byte) second);
            this.writeByte((byte) third);
            this.writeByte((byte) fourth);
            this.writeBytes(textBytes);
            // pad the text to 33 bytes
            for (int i = 0; i < 33 - textBytes.length; ++i) {
                this.writeByte((byte) 0);
            }

            this.flush();
        }
    }

    public final void sendValue515(int value) {
        this.writeHeader(8, (short) 515);
        this.writeInt(value);
        this.flush();
    }

    public final void sendLongValue(int first, int second, long value) {
        int opcode = 2500;
        this.writeHeader(0, (short) opcode);
        this.writeInt(first);
        this.writeInt(second);
        // little-endian, lowest byte first
        this.outBuffer[this.writePos++] = (byte) (int) (value & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (int) (value >>> 8 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (int) (value >>> 16 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (int) (value >>> 24 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (int) (value >>> 32 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (int) (value >>> 40 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (int) (value >>> 48 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (int) (value >>> 56 & 0xffL);
        this.flush();
    }

    public final void sendStatus(int value) {
        int opcode = 3006;
        this.writeHeader(0, (short) opcode);
        Assets.sessionId = ByteUtil.randomSeed();
        this.writeInt(value);
        int sessionId = Assets.sessionId;
        this.writeInt(sessionId);
        if (Assets.current == null) {
            this.writeInt(0);
        }
        else {
            int currentId = Assets.current.id;
            this.writeInt(currentId);
        }

        this.flush();
        GameState.refreshPanel(8);
    }

    private void handleNpcTalk() {
        byte mode = this.readByte();
        int target = this.readInt();
        int mapId = this.readInt();
        Assets.mapId = mapId;
        byte count = this.readByte();
        Assets.itemIds = new int[count];
        Assets.itemLabels = new String[count];
        for (int i = 0; i < count; i++) {
            int itemId = this.readInt();
            Assets.itemIds[i] = itemId;
            int textId = Assets.itemIds[i];
            if (textId >= 472) {
                String label = this.readCompactString();
                Assets.itemLabels[i] = new StringBuffer().append(i + 1).append(".").append(label).toString();
            } else {
                String label = GameState.tableText(0, textId);
                Assets.itemLabels[i] = new StringBuffer().append(i + 1).append(".").append(label).toString();
            }
        }
        byte extraCount = this.readByte();
        Assets.extras = new int[extraCount];
        for (int i = 0; i < Assets.extras.length; i++) {
            int extra = this.readInt();
            Assets.extras[i] = extra;
        }
        if (mode == 2) {
            GameState.openPanel(52);
            Assets.applyMode((byte) target);
            Assets.dirty = true;
        } else {
            Assets.applyState(target, true);
        }
        GameState.invalidate();
    }

    public final void sendSay(int target, byte kind, String text) {
        if (text.indexOf("/-1") == -1) {
            ChatPanel.reset();
        }

        if (!ChatPanel.nameSuffix.equals("")) {
            int marker = text.indexOf("/-1");
            ChatPanel.addLine(2, new StringBuffer().append(text.substring(0, marker)).append(ChatPanel.nameSuffix).append(text.substring(marker + 3)).toString());
        }
        else {
            ChatPanel.addLine(2, text);
        }

        String message = new StringBuffer().append(text).append("^").append(ChatPanel.tagA).append("^").append(ChatPanel.tagB).append("^").append(ChatPanel.tagC).append("^").append(ChatPanel.tagD).append("^").append(ChatPanel.nameSuffix).append("^").append(ChatPanel.tagE).toString();
        byte[] messageBytes = StringUtil.encode(message, "UTF-8");
        int opcode = 769;
        this.writeHeader(0, (short) opcode);
        this.writeByte(kind);
        this.writeInt(target);
        this.writeBytes(ChatPanel.channel);
        this.writeInt(messageBytes.length);
        this.writeBytes(messageBytes);
        this.flush();
        ChatPanel.reset();
    }

    public final void sendProfile() {
        int opcode = 2400;
        this.writeHeader(0, (short) opcode);
        String path = ClientVersion.clientPath;
        // keep only the text after the last ']'
        int bracket = path.lastIndexOf(93);
        if (bracket != -1) {
            path = path.substring(bracket + 1);
        }

        byte[] pathBytes = StringUtil.encode(path, "UTF-8");
        this.writeInt(pathBytes.length);
        this.writeBytes(pathBytes);
        String joined = "";
        for (int i = 0; i < ClientVersion.parts.length; i++) {
            joined = new StringBuffer().append(joined).append(ClientVersion.parts[i]).toString();
        }

        byte[] joinedBytes = StringUtil.encode(joined, "UTF-8");
        this.writeInt(joinedBytes.length);
        this.writeBytes(joinedBytes);
        this.writeInt(ClientVersion.build);
        this.writeInt(ClientVersion.flags);
        this.writeBytes(ChatPanel.channel);
        this.writeBytes(ChatPanel.channelTag);
        this.flush();
    }

    public final void sendPing2403() {
        int opcode = 0x963;
        this.writeHeader(0, (short) opcode);
        this.flush();
    }

    public final void sendString4301(String text) {
        int opcode = 4301;
        this.writeHeader(0, (short) opcode);
        this.writeByteString(text);
        this.flush();
    }

    public final void sendInt2405(int value) {
        int opcode = 0x965;
        this.writeHeader(0, (short) opcode);
        this.writeInt(value);
        this.flush();
    }

    public final void sendInt2409(int value) {
        int opcode = 0x969;
        this.writeHeader(0, (short) opcode);
        this.writeInt(value);
        this.flush();
    }

    public final void sendInt2407(int value) {
        int opcode = 0x967;
        this.writeHeader(0, (short) opcode);
        this.writeInt(value);
        this.flush();
    }

    public final void sendVoid2411() {
        int opcode = 0x96B;
        this.writeHeader(0, (short) opcode);
        this.flush();
    }

    public final void sendInt2410(int value) {
        int opcode = 0x96A;
        this.writeHeader(0, (short) opcode);
        this.writeInt(value);
        this.flush();
    }

    public final void sendItemUse(int itemId) {
        if (itemId == 1) {
            GameMenu.setState(7);
        }
        else {
            GameMenu.setState(0);
            this.writeHeader(6, (short) 612);
            this.writeShort((short) itemId);
            this.flush();
        }
    }

    public final void sendInt617(int value) {
        this.writeHeader(6, (short) 617);
        this.writeShort((short) value);
        this.flush();
    }

    public final void sendInt607(int value) {
        this.writeHeader(8, (short) 0x25F);
        this.writeInt(value);
        this.flush();
    }

    public final void sendPair608(int first, int second) {
        this.writeHeader(10, (short) 608);
        this.writeInt(first);
        this.writeShort((short) second);
        this.flush();
    }

    public final void sendTrade609(int targetId, int itemId, int mode, int option, byte amount) {
        this.writeHeader(13, (short) 0x261);
        this.writeInt(targetId);
        this.writeShort((short) itemId);
        this.writeByte((byte) mode);
        this.writeByte((byte) option);
        if (mode == 1) {
            this.writeByte(amount);
        }
        else if (mode == 0) {
            this.writeByte((byte) 1);
        }

        short choice = 0;
        if (GameMenu.selectedChoice >= 0) {
            choice = GameMenu.shortValues[GameMenu.selectedChoice];
            GameMenu.selectedChoice = -1;
        }

        this.writeShort(choice);
        GameMenu.shortValues = null;
        this.flush();
    }

    public final void sendInt638(int value) {
        this.writeHeader(8, (short) 0x27E);
        this.writeInt(value);
        this.flush();
    }
}
