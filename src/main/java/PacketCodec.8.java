import java.util.Vector;

/**
 * Builds outgoing commands (a header with size and command id, then the payload, then flush) and
 * decodes incoming ones field by field. Each handler must read fields in exactly the order the
 * sender wrote them.
 */
public final class PacketCodec {

	public static int pendingCount = 0;
	public static int errorCode = 0;
	private byte[] outBuffer;
	private short writePos = 0;
	private static int bitOffset = 0;
	public long startTime = GameState.currentTime();
	private byte[] buffer = null;
	int readOffset = 0;
	private short cmdId = 0;
	private int bodyLength = 0;
	public static boolean debugEnabled;
	public NetworkConnection connection;
	private boolean enabled;

	private void handleStartAction() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			GameState.showMessage(GameState.getText(980), true);
			short stallId = this.readRawShort();
			Shop2.currentId = this.readByte();
			String title = this.readUtf8(0, this.readByte());
			byte style = this.readByte();
			byte color = this.readByte();
			byte icon = this.readByte();
			GameState.player.openStall(stallId, title, style, color, icon);
		}
	}

	private void handleStopAction() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			GameState.showMessage(GameState.getText(981), true);
			GameState.player.closeStall();
			Shop2.currentId = -1;
		}
	}

	private void handlePkAction() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			int playerId = this.readInt();
			short stallId = this.readRawShort();
			String title = this.readUtf8(0, this.readByte());
			byte style = this.readByte();
			byte color = this.readByte();
			byte icon = this.readByte();
			Enemy enemy;

			if ((enemy = BaseScreen.findPlayer(playerId)) != null) {
				enemy.openStall(stallId, title, style, color, icon);
			}
		}
	}

	private void handleSetIdle() {
		byte flag;
		Enemy enemy;

		int num;
		if ((flag = this.readByte()) == 1 && (enemy = BaseScreen.findPlayer(num = this.readInt())) != null) {
			enemy.closeStall();
		}
	}

	private void handleSetState() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			short shortVal = this.readRawShort();
			byte grade = this.readByte();
			Shop2 shop = null;

			if (shortVal < Shop2.list.size()) {
				shop = (Shop2) Shop2.list.elementAt(shortVal);
			}

			if (shop != null) {
				shop.grade = grade;
			}

			GameState.showMessage(StringUtil.fillPlaceholder(GameState.getText(982), String.valueOf(grade)), true);
		}
	}

	private void handleShowMessage() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			// This byte is read only to skip it.
			this.readByte();
			int amount = this.readInt();
			Enemy enemy;

			int num;
			if ((enemy = BaseScreen.findPlayer(num = this.readInt())) != null) {
				if (enemy == GameState.player) {
					GameState.showMessage(GameState.getText(983) + amount + "！", true);
				}

				// The window closes for any known player once the amount exceeds 10, not only for
				// the local player.
				if (amount > 10) {
					GameState.closeWindow(3);
				}
			}
		}
	}

	private void handleCheckLevel() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			int num = this.readInt();
			int amount = this.readInt();
			// The element is looked up only when the index is in range, and the result is not
			// used.
			if (num < Shop2.list.size() && num >= 0) {
				Shop2.list.elementAt(num);
			}

			// Up to 10 opens the window. The hint appears only below level 30.
			if (amount <= 10) {
				GameState.openWindow(3);
				if (GameState.player.level < 30) {
					FloatingText.show(215, 67, 180, 2, 5000, GameState.getLabel(395));
				}

			}
			else if (amount > 10) {
				GameState.closeWindow(3);
			}
		}
	}

	private void handleResetScene() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			GameState.showMessage(GameState.getText(984), true);
			closeStallEditor();
		}
	}

	private void handleSetText() {
		byte flag;
		if ((flag = this.readByte()) == 1) {
			short shortVal;
			// The title is changed only when the reply names the stall being edited. A failure
			// flag resets the shop state instead.
			if ((shortVal = this.readRawShort()) != -1 && shortVal == Shop2.currentId) {
				byte length = this.readByte();
				GameState.player.stallInfo.title = this.readUtf8(0, length);
			}

			GameState.showMessage(GameState.getText(985), true);
			closeStallEditor();
		}
		else {
			GameState.showMessage(GameState.getText(986), true);
			Shop2.reset(1);
		}
	}

	private void handleUpdateText() {
		byte flag;
		int num;
		Enemy enemy;

		if ((flag = this.readByte()) == 1 && (enemy = BaseScreen.findPlayer(num = this.readInt())) != null && enemy.stallInfo != null) {
			byte length = this.readByte();
			enemy.stallInfo.title = this.readUtf8(0, length);
		}
	}

	public final void sendFlag(byte value) {
		this.writeHeader(4, (short) 2600);
		this.writeByte(value);
		this.flush();
		GameState.showWaiting();
	}

	public final void sendRequestCode(int value) {
		this.writeHeader(8, (short) 2602);
		this.writeInt(value);
		this.flush();
	}

	public final void sendRequestCodeAlt(int value) {
		this.writeHeader(8, (short) 2604);
		this.writeInt(value);
		this.flush();
	}

	private void handleReceiveList() {
		GameState.hideWaiting();
		byte flag;
		if ((flag = this.readByte()) == 1) {
			byte type;
			type = this.readByte();
			Vector entries = new Vector();
			Vector entries1 = new Vector();
			// A negative count read from the short yields no entries.
			for (int index = 0, count = this.readRawShort(); index < count; ++index) {
				// Type 2 carries pairs of strings. Every other type carries rank records.
				if (type == 2) {
					entries.addElement(this.readCompactString());
					entries1.addElement(this.readCompactString());
				}
				else {
					RankRecord entry = new RankRecord();
					entry.order = this.readCompactShort();
					entry.id = this.readInt();
					entry.value = this.readInt();
					entry.name = this.readCompactString();
					entry.level = this.readInt();
					entries.addElement(entry);
				}
			}

			if (type == 1) {
				RankRecord.secondaryEntries = entries;
			}

			// Only type 2 has a trailing total after its list.
			if (type == 2) {
				RankRecord.pairKeys = entries;
				RankRecord.pairValues = entries1;
				RankRecord.pairTotal = this.readInt();
				return;
			}

			// Only type 0 resets selection and scrolling and switches screen. A type outside 0..2
			// is parsed and then discarded.
			if (type == 0) {
				RankRecord.mainEntries = entries;
				RankRecord.selectedIndex = 0;
				RankRecord.scrollOffset = 0;
				GameState.switchScreen(70);
				RankRecord.refresh(1);
				Assets.frame = 0;
			}
		}
	}

	private void handleSetRank() {
		byte flag;
		int num;
		// Flag 4 carries a rank number and a string that is read and discarded. Any other flag
		// carries a title id, and -1 clears the title.
		if ((flag = this.readByte()) != 4) {
			if ((num = this.readInt()) != -1) {
				GameState.player.titleId = this.readInt();
				GameState.player.titleLevel = this.readInt();
				byte length = this.readByte();
				GameState.player.titleName = this.readUtf8(0, length);
			}
			else {
				GameState.player.titleName = null;
			}

			RankRecord.refresh(1);
		}
		else {
			Enemy player = GameState.player;
			player.titleRank = this.readRawShort();
			this.readCompactString();
		}
	}

	private void handleClearRank() {
		byte flag;
		if ((flag = this.readByte()) == 4) {
			GameState.player.titleRank = -1;
		}
	}

	private void handleUpdateRank() {
		byte flag;
		Enemy enemy;
		int num;
		int num1;
		// When the player is not found, the remaining fields are left unread.
		if ((flag = this.readByte()) != 4) {
			if ((enemy = BaseScreen.findPlayer(num = this.readInt())) != null) {
				if ((num1 = this.readInt()) != -1) {
					enemy.titleId = this.readInt();
					enemy.titleLevel = this.readInt();
					enemy.titleName = this.readUtf8(0, this.readByte());
				}
				else {
					enemy.titleName = null;
				}
			}
		}
		else if ((enemy = BaseScreen.findPlayer(num = this.readInt())) != null) {
			enemy.titleRank = this.readRawShort();
		}
	}

	/**
	 * The size passed to writeHeader is the payload byte count plus 4. Here the payload is
	 * 1+4+2+1+1+1 = 10 bytes plus the text, giving length + 14.
	 */
	public final void sendChatMessage(int id, int kind, String text, byte flag) {
		byte[] bytes;
		int length = (bytes = StringUtil.getBytes(text, "UTF-8")).length;
		this.writeHeader(length + 14, (short) 1204);
		// A private chat sends marker 1 and the target id. Otherwise it sends marker 0 and the
		// current channel id.
		if (GameState.chatTarget != null) {
			this.writeByte((byte) 1);
			this.writeInt(GameState.chatTarget.id);
		}
		else {
			this.writeByte((byte) 0);
			this.writeInt(ChatPanel.channelId);
		}

		this.writeShortValue((short) id);
		this.writeByte((byte) kind);
		this.writeByte(flag);
		// The text length goes out as one byte, so the UTF-8 form must stay within 255 bytes for
		// the prefix to match.
		this.writeByte((byte) length);
		this.writeBytes(bytes);
		this.flush();
	}

	public final void sendMessage(int id, int slot, String text) {
		byte[] bytes;
		int length = (bytes = StringUtil.getBytes(text, "UTF-8")).length;
		this.writeHeader(length + 10, (short) 1200);
		this.writeInt(id);
		this.writeByte((byte) slot);
		this.writeByte((byte) length);
		this.writeBytes(bytes);
		this.flush();
	}

	public final void sendText(String text) {
		byte[] bytes;
		int length = (bytes = StringUtil.getBytes(text, "UTF-8")).length;
		this.writeHeader(length + 5, (short) 1203);
		this.writeByte((byte) length);
		this.writeBytes(bytes);
		this.flush();
	}

	private void handleServerInfo() {
		GameState.inviteId = this.readRawInt();
		GameState.inviteLevel = this.readByte();
		GameState.inviteCode = this.readRawInt();
		GameState.inviterName = this.readUtf8(0, this.readByte());
		GameState.inviteDetail = this.readUtf8(0, this.readByte());
		GameState.showTimedDialog(23, GameState.getText(239), "^b" + GameState.inviterName + GameState.getText(989) + (int) GameState.inviteLevel + GameState.getText(990) + GameState.inviteDetail + "^b", 302, 30000L);
	}

	/**
	 * Rows are split on ";" and cells on ",". The column count comes from the first row only. For
	 * "a,b;c" the grid is 2x2 with cell [1][1] left null, and any extra cells in longer rows are
	 * dropped. Both counts are stored as bytes.
	 */
	private void handleReceiveMatrix() {
		String data = this.readString();
		new StringBuffer().append("TempDebug Start receive CMG_STR = ").append(data).toString();
		String[] rows;
		GameState.matrixRows = (byte) (rows = StringUtil.split(data, ";")).length;
		GameState.matrixCols = (byte) StringUtil.split(rows[0], ",").length;
		GameState.matrixCells = new String[GameState.matrixRows][GameState.matrixCols];

		for (int row = 0; row < GameState.matrixRows; ++row) {
			for (int col = 0; col < GameState.matrixCols; ++col) {
				if (col < StringUtil.split(rows[row], ",").length) {
					GameState.matrixCells[row][col] = StringUtil.split(rows[row], ",")[col];
				}
			}
		}

		GameState.hideWaiting();
	}

	private void handleReceiveStyle() {
		int uiStyle = this.readInt();
		new StringBuffer().append("receive uiStyle = ").append(uiStyle).toString();
		int coin = this.readInt();
		new StringBuffer().append("receive CMG_COIN = ").append(coin).toString();
		GameState.hideWaiting();
	}

	private void handleWindowResult() {
		byte result;
		// Result 1 advances to step 3 and result 0 shows an alert. Any other value only hides the
		// waiting indicator.
		if ((result = this.readByte()) == 1) {
			AccountData.setStep(3);
		}
		else if (result == 0) {
			GameState.showAlert(GameState.getText(991));
		}

		GameState.hideWaiting();
	}

	private void handleOpenUI() {
		byte flag1 = this.readByte();
		int windowId = this.readInt();
		String param = null;
		// The parameter string is present only when this byte is 1.
		if (this.readByte() == 1) {
			param = this.readCompactString();
		}

		// Flag 0 opens the window and flag 1 closes it. Opening window 20 also records its open
		// time in slot 3.
		if (flag1 == 0) {
			GameState.openWindow(windowId);
			FloatingText.show(215, 67, 180, 2, 5000, param);
			if (windowId == 20) {
				GameState.windowTimes[3] = GameState.currentTime();
			}

		}
		else if (flag1 == 1) {
			GameState.closeWindow(windowId);
		}
	}

	private void handleShowStat() {
		AccountData.userName = this.readCompactString();
		AccountData.password = this.readCompactString();
		GameState.clearKeys();
		GameState.showDialog(26, GameState.getText(992), StringUtil.fillPlaceholders(GameState.getText(993), AccountData.userName, AccountData.password), 0);
	}

	public final void sendSelectTarget() {
		// Nothing is sent while the player is dead or in state 8, or when the target cannot be
		// selected.
		if (Enemy.target != null && !GameState.player.isDead() && !GameState.player.hasState(8)) {
			if (Enemy.target.isSelectable()) {
				this.writeHeader(8, (short) 643);
				this.writeInt(Enemy.target.id);
				this.flush();
			}

		}
	}

	public final void sendFlagIds(byte flag, int id1, int id2) {
		this.writeHeader(13, (short) 644);
		this.writeByte((byte) 0);
		this.writeInt(id1);
		this.writeInt(0);
		this.flush();
	}

	public final void sendTarget(int targetId) {
		this.writeHeader(8, (short) 645);
		this.writeInt(targetId);
		this.flush();
	}

	public final void sendNameInput(String name) {
		if (name == null) {
			name = "";
		}

		byte[] bytes;
		int length = (bytes = StringUtil.getBytes(name, "UTF-8")).length;
		this.writeHeader(length + 12, (short) 2153);
		this.writeInt(GameState.dialogNpcId);
		this.writeInt(length);
		this.writeBytes(bytes);
		this.flush();
	}

	public final void sendStringArray(String[] values) {
		if (values == null) {
			return;
		}

		this.writeHeader(0, (short) 2154);
		this.writeInt(GameState.dialogNpcId);
		this.writeByte((byte) values.length);

		for (int index = 0; index < values.length; ++index) {
			this.writeByteString(values[index]);
		}

		this.flush();
	}

	public final void sendIdText(int id, String text) {
		if (text == null) {
			return;
		}

		byte[] bytes = StringUtil.getBytes(text, "UTF-8");
		this.writeHeader(12 + bytes.length, (short) 338);
		this.writeInt(id);
		this.writeInt(bytes.length);
		this.writeBytes(bytes);
		this.flush();
	}

	/**
	 * Each value is cut to 16 bits, so 70000 is sent as 70000 - 65536 = 4464.
	 */
	public final void sendNumbers(int id, int value1, int value2, int value3, int value4) {
		this.writeHeader(16, (short) 1125);
		this.writeInt(id);
		this.writeShort((short) value1);
		this.writeShort((short) value2);
		this.writeShort((short) value3);
		this.writeShort((short) value4);
		this.flush();
	}

	public PacketCodec() {
		this.outBuffer = new byte[1024];
		this.writePos = 0;
	}

	public final boolean openConnection(String host, boolean secure) {
		return this.startConnection(host, true, null);
	}

	public final boolean startConnection(String host, boolean secure, String[] addresses) {
		// An open connection is closed and dropped before the replacement is created.
		if (this.connection != null && this.connection.isConnected()) {
			this.connection.close();
			this.connection = null;
		}

		this.enabled = secure;
		this.connection = new NetworkConnection(host, secure, addresses);
		return false;
	}

	public final boolean isConnected() {
		return this.connection == null ? false : this.connection.isConnected();
	}

	/**
	 * The connection is closed once it stays in state 2 for more than 30000 ms after startTime. A
	 * startTime of 0, as set by disconnect, turns the check off. Incoming packets are dispatched
	 * on every call either way.
	 */
	public final void checkTimeout() {
		if (this.connection != null && this.connection.state == 2 && this.startTime > 0L) {
			long elapsed;
			if ((elapsed = GameState.currentTime() - this.startTime) > 30000L) {
				this.connection.close();
			}
		}

		this.dispatchPackets();
	}

	public final void disconnect() {
		if (this.connection != null) {
			this.connection.close();
			this.connection.release();
			this.connection.running = false;
			this.connection = null;
		}

		this.startTime = 0L;
		this.outBuffer = null;
		AccountData.loggedIn = false;
		ConnectionState.active = false;
	}

	public final void sendPair(int id1, int id2) {
		this.writeHeader(12, (short) 1222);
		this.writeInt(id1);
		this.writeInt(id2);
		this.flush();
	}

	public final void sendValue(int value1) {
		this.writeHeader(8, (short) 1229);
		this.writeInt(value1);
		this.flush();
	}

	private void handleReadUpdate() {
		this.readPlayerData(false);
	}

	/**
	 * Reads one entity record. The fields are always read in this order, even when the record is
	 * not applied. Any exception is swallowed, so a record that fails halfway can leave the entity
	 * partly updated.
	 */
	private void readPlayerData(boolean withAvatar) {
		try {
			boolean isNew = false;
			int npcId = this.readInt();
			int ownerId = this.readInt();
			FriendEntry friend;
			if ((friend = BaseScreen.findNpc(npcId)) == null) {
				friend = new FriendEntry();
				isNew = true;
			}

			byte kind = this.readByte();
			byte direction = this.readByte();
			short type = this.readRawShort();
			// The three bytes are masked to unsigned values, so each one is in 0..255 rather than
			// -128..127.
			int hp = this.readByte() & 0xff;
			int mp = this.readByte() & 0xff;
			int colorIndex = this.readByte() & 0xff;
			byte camp = this.readByte();
			int mapId = this.readInt();
			short posX = this.readRawShort();
			short posY = this.readRawShort();
			String name = this.readUtf8(0, this.readByte());
			byte subType = this.readByte();
			byte style = this.readByte();
			short extraX = 0;
			short extraY = 0;
			// Only kinds 11, 12, 21 and 22 carry the two extra coordinates and the active byte.
			// Other kinds have none of these bytes.
			if (kind == 11 || kind == 12 || kind == 21 || kind == 22) {
				extraX = this.readRawShort();
				extraY = this.readRawShort();
				friend.active = this.readByte() == 1;
				if (kind == 12) {
					friend.reset();
					friend.playAction(43);
				}
			}

			// These are reset before the avatar is read, so an avatar from an earlier record never
			// carries over.
			friend.hpPercent = 100;
			friend.avatar = null;
			// The entity is updated only for the current map. A new entity seen on another map is
			// never added to the list.
			if (mapId == GameState.currentMapId) {
				if (withAvatar) {
					if (this.readByte() == 1) {
						byte profession = this.readByte();
						byte look = this.readByte();
						friend.avatar = new Enemy();
						friend.avatar.init("", 0, look, (byte) 0);
						friend.avatar.profession = profession;
						this.applyStats(friend.avatar, false);
					}

					byte hasTitle;
					if ((hasTitle = this.readByte()) == 1) {
						byte length = this.readByte();
						friend.avatar.titleName = this.readUtf8(0, length);
						friend.avatar.titleId = this.readInt();
						friend.avatar.titleLevel = this.readInt();
					}
					else {
						friend.avatar.titleName = null;
					}
				}

				friend.type = type;
				friend.hp = hp;
				friend.mp = mp;
				int spriteId = GameState.getSpriteId(type);
				friend.sprite = friend.avatar == null ? ImageCache.get(spriteId) : friend.avatar.sprite;
				friend.setIdentity(name, npcId, ownerId);
				friend.setPosition(mapId, posX, posY, direction);
				int currentHp = friend.hp;
				friend.updateHp(0, currentHp);
				friend.category = kind;
				friend.subType = subType;
				friend.extraX = extraX;
				friend.extraY = extraY;
				friend.camp = camp;
				friend.style = style;
				friend.currentHp = (short) currentHp;
				// When the color index is nonzero, type must be at least 85, since it indexes
				// colorTables at type - 85.
				if (colorIndex > 0) {
					friend.colorIndex = colorIndex;
					ImageCache.get(GameState.getSpriteId(type)).applyColor(colorIndex, GameState.colorTables[type - 85][colorIndex]);
				}

				// A new entry is added only after all its fields are set.
				if (isNew) {
					BaseScreen.npcs.addElement(friend);
				}
			}
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * The payload is the order byte plus two ids, which is 9 bytes and explains the header size of
	 * 13. A null side falls back to the default id. The orders sent are 1 challenge, 2 accept, 3
	 * reject, 4 automatic reject and 5 cancel.
	 */
	private void writeMatchHeader(byte order, BaseScreen challenger, BaseScreen accepter) {
		this.writeByte(order);
		if (challenger != null) {
			this.writeInt(challenger.id);
		}
		else {
			this.writeInt(Enemy.defaultChallengerId);
		}

		if (accepter != null) {
			this.writeInt(accepter.id);
		}
		else {
			this.writeInt(Enemy.defaultAccepterId);
		}

		new StringBuffer().append("send order of pk ").append((int) order).append("challenger id").append(challenger != null ? challenger.name : null).append("accepter id").append(accepter != null ? accepter.name : null).toString();
	}

	final void sendChallenge(BaseScreen challenger, BaseScreen accepter) {
		this.writeHeader(13, (short) 1260);
		this.writeMatchHeader((byte) 1, challenger, accepter);
		this.flush();
	}

	final void sendAccept(BaseScreen challenger, BaseScreen accepter) {
		this.writeHeader(13, (short) 1260);
		this.writeMatchHeader((byte) 2, challenger, accepter);
		this.flush();
	}

	final void sendReject(BaseScreen challenger, BaseScreen accepter) {
		this.writeHeader(13, (short) 1260);
		this.writeMatchHeader((byte) 3, challenger, accepter);
		this.flush();
	}

	final void sendCancel(BaseScreen challenger, BaseScreen accepter) {
		this.writeHeader(13, (short) 1260);
		this.writeMatchHeader((byte) 5, challenger, accepter);
		this.flush();
	}

	private void handleOrderPacket() {
		byte order = this.readByte();
		int challengerId = this.readInt();
		int accepterId = this.readInt();
		Enemy challenger = BaseScreen.findPlayer(challengerId);
		Enemy accepter = BaseScreen.findPlayer(accepterId);
		new StringBuffer().append("receive order of pk:").append((int) order).append("challenger id").append(challengerId).append("accepter id").append(accepterId).toString();
		switch (order) {
			case 6:
				// A challenge is offered only when the local player is the accepter, both players
				// share a map and both are alive.
				if (accepter != null && accepter == GameState.player && challenger != null && challenger.mapId == accepter.mapId && !challenger.isDead() && !accepter.isDead()) {
					if (GameState.isAutoRejectPk()) {
						this.writeHeader(13, (short) 1260);
						this.writeMatchHeader((byte) 4, challenger, accepter);
						this.flush();
					}
					else {
						Enemy.setPendingChallenge(challenger, accepter);
						GameState.showTimedDialog(3, GameState.getLabel(177), "^b" + challenger.name + "^b" + GameState.getLabel(283), 4, 30000L);
					}
				}
				break;
			// A start order carries arena coordinates and a time limit after the two ids.
			case 0x09:
				int arenaX = this.readCompactShort();
				int arenaY = this.readCompactShort();
				int timeLimit = this.readInt();
				GameState.player.beginPk(challenger, accepter, challengerId, accepterId, arenaX, arenaY, timeLimit);
				GameState.onPkStart();
				break;
			case 0x0B:
				if (challenger != null && challenger == GameState.player && accepter != null) {
					GameState.showMessage(accepter.name + GameState.getText(994), true);
				}

				if (challenger != null && accepter == GameState.player && accepter != null) {
					GameState.showMessage(challenger.name + GameState.getText(994), true);
				}
				break;
			case 0x07:
				if (challenger != null && challenger == GameState.player && accepter != null) {
					GameState.showMessage(accepter.name + GameState.getLabel(284), true);
				}
				break;
			case 0x08:
				if (challenger != null && challenger == GameState.player && accepter != null) {
					GameState.showMessage(accepter.name + GameState.getLabel(285), true);
				}
				break;
			case 0x0A:
				// This byte is read before the active check, so it is consumed even when the order
				// is ignored.
				boolean enabled = this.readByte() != 0;
				if (!Enemy.isPkActive()) {
					break;
				}

				GameState.player.setPkState(enabled);
				break;
		}
	}

	final void sendLogin() {
		if (GameState.player != null) {
			this.writeHeader(0, (short) 400);
			this.writeInt(GameState.accountId);
			this.writeInt(GameState.player.id);
			this.writeInt(GameState.player.mapId);
			this.writeShort((short) GameState.player.tileX);
			this.writeShort((short) GameState.player.tileY);
			this.writeByte(GameState.clientType);
			new StringBuffer().append("LOGIN KEY = ").append(GameState.loginKey).toString();
			byte[] keyBytes = StringUtil.getBytes(GameState.loginKey, "UTF-8");
			this.writeInt(keyBytes.length);
			this.writeBytes(keyBytes);
			this.flush();
		}
	}

	private void sendTaskQuery(int map) {
		this.writeHeader(0, (short) 2253);
		this.writeInt(map);
		this.flush();
	}

	final void sendNumber(int value) {
		this.writeHeader(0, (short) 966);
		this.writeShort((short) value);
		this.flush();
	}

	final void sendStatus(byte value) {
		this.writeHeader(0, (short) 2303);
		this.writeByte(value);
		this.flush();
	}

	final void sendInventory() {
		this.writeHeader(0, (short) 2701);
		this.writeByte((byte) MenuScreen.mode);
		this.writeByte((byte) MenuScreen.data.length);
		this.writeBytes(MenuScreen.data);
		this.flush();
		// The mode is reset after sending so the next inventory send starts from 0.
		MenuScreen.mode = 0;
	}

	final void sendItemBatch(int[] items) {
		this.writeHeader(0, (short) 2707);
		byte count = 0;

		int index;
		// The count is a single byte, so this assumes at most 127 nonzero entries.
		for (index = 0; index < items.length; ++index) {
			if (items[index] != 0) {
				++count;
			}
		}

		this.writeByte(count);
		// When every entry is zero, only the count byte is sent.
		if (count == 0) {
			this.flush();
		}
		else {
			for (index = 0; index < items.length; ++index) {
				if (items[index] != 0) {
					// Slots are one-based, so index 0 is sent as slot 1. A slot must stay below
					// 128 so it does not touch the kept high bit.
					int slot = index + 1;
					ItemDef item;
					(item = ItemDef.get(items[index] & 268435455)).setModified(true);
					// keep the high flag bit, store the slot number below it
					item.flags &= 128;
					item.flags |= slot;
					// Only the low 28 bits (0x0FFFFFFF) are the item id. The top four bits are
					// masked off both for lookup and on the wire.
					this.writeInt(items[index] & 268435455);
					this.writeInt(item.flags);
				}
			}

			this.flush();
		}
	}

	final void sendAttributes() {
		// This sends once per activation. Clearing active and mode afterwards stops a second send
		// until the menu sets them again.
		if (MenuScreen.active) {
			this.writeHeader(0, (short) 2702);
			short[] selections = MenuScreen.packSelections();
			this.writeByte((byte) MenuScreen.mode);
			this.writeByte((byte) selections.length);

			for (int index = 0; index < selections.length; ++index) {
				this.writeShort(selections[index]);
			}

			this.flush();
			MenuScreen.active = false;
			MenuScreen.mode = 0;
		}
	}

	final void sendMarkers() {
		this.writeHeader(0, (short) 2706);
		this.writeByte((byte) MenuScreen.markers.length);
		this.writeBytes(MenuScreen.markers);
		this.flush();
	}

	final void sendHeartbeat() {
		this.writeHeader(0, (short) 533);
		this.flush();
	}

	final void sendSignature(String signature) {
		this.writeHeader(0, (short) 4500);
		this.writeShortString(signature);
		this.flush();
	}

	final void sendLeave() {
		this.writeHeader(0, (short) 4600);
		this.flush();
		GameState.showWaiting();
	}

	final void sendRetire() {
		this.writeHeader(0, (short) 4602);
		this.flush();
		GameState.showWaiting();
	}

	final void sendRefresh() {
		this.writeHeader(0, (short) 4603);
		this.flush();
		GameState.showWaiting();
	}

	private void handleRemoteData() {
		String data = this.readShortString();
		JsonReader reader = new JsonReader();
		// Parse or handling errors are dropped silently, and nothing is reported back.
		try {
			reader.parse(data);
			LoginRequest request = reader.root.find("[0]");
			RequestHandler handler;
			(handler = RequestHandler.getInstance()).handle(request);
		}
		catch (Exception err) {
		}
	}

	public final void sendCollectInfo() {
		String data = TimerSystem.getSendData();
		this.writeHeader(0, (short) 3051);
		System.out.println("CollectInfor.sCheckType = " + TimerSystem.checkType);
		System.out.println("CollectInfor.sFlagMask = " + TimerSystem.flagMask);
		System.out.println("CollectInfor.getSendData() = " + data);
		this.writeInt(TimerSystem.checkType);
		this.writeInt(TimerSystem.flagMask);
		this.writeShortString(data);
		System.out.println("sendDateStr.length() = " + data.length());
		this.flush();
	}

	final void sendOption(byte value) {
		this.writeHeader(0, (short) 1021);
		this.writeByte(value);
		this.flush();
	}

	/**
	 * With isCareerSwap, all 13 values come in order, followed by one int that is read and
	 * dropped. Otherwise only the fields flagged in a 16-bit mask follow.
	 */
	private void applyStats(Enemy enemy, boolean isCareerSwap) {
		if (enemy == null) {
			return;
		}
		if (isCareerSwap) {
			for (int i = 0; i < 13; i++) {
				enemy.setAttribute((byte) i, this.readRawShort());
			}
			this.readInt();
		} else {
			// a bitmask selects which of the 13 fields follow
			int mask = this.readRawShort();
			for (int i = 0; i < 13; i++) {
				// Bit i set means field i is present. Mask 0x0005 reads fields 0 and 2 and leaves
				// the rest unchanged.
				if ((mask & (1 << i)) != 0) {
					enemy.setAttribute(i, this.readRawShort());
				}
			}
		}
	}

	public final void sendSetting(byte value) {
		this.writeHeader(0, (short) 1076);
		this.writeByte(value);
		this.flush();
	}
}
