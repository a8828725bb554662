import java.util.Vector;

/**
 * 封包编解码器 -- 负责解析服务器下发的数据封包
 *
 * Decodes incoming server packets into game state and builds outgoing requests.
 *
 * Encodes outgoing commands into outBuffer and decodes incoming packets one at a time from
 * connection. Each packet is read from its own buffer and dropped after dispatch, so a handler may
 * leave trailing bytes unread. Within a packet, though, every field must be read in wire order,
 * even when its value is ignored.
 *
 * Decodes server commands from buffer, reading at readOffset with bodyLength as the payload end.
 * Replies are built in outBuffer using writePos.
 *
 * Builds outgoing commands (a header with size and command id, then the payload, then flush) and
 * decodes incoming ones field by field. Each handler must read fields in exactly the order the
 * sender wrote them.
 *
 * Reads packet bodies out of buffer by advancing readOffset, so each handler must read fields in
 * wire order, including fields it ignores; skipping a read shifts every later field.
 */
public final class PacketCodec {
	/**
	 * Set only when a confirm dialog is accepted: confirmRequestId takes the request id and pendingCount
	 * the second int of a formatted dialog.
	 */
	public static int pendingCount = 0;
	public static int confirmRequestId = 0;
	private static int lastTargetId = 0;

	public long startTime = GameState.currentTime();

	/**
	 * This is true while an attack sent by sendAttack is pending and is cleared by the -1/-1
	 * cancel.
	 */
	public static boolean attackPending = false;

	private byte[] outBuffer;

	private short writePos = 0; // 当前写入位置

	/** 收到的数据 */
	private byte[] buffer = null;

	/** 读取位置 */
	int readOffset = 0;

	private boolean enabled;

	private short cmdId = 0;

	/**
	 * End of the current payload. Optional trailing fields are detected by comparing readOffset
	 * with it.
	 */
	private int bodyLength = 0;

	private int stringLength = 0;

	private byte subCode;

	public NetworkConnection connection;

	private static int bitOffset = 0;

	/**
	 * 重置位读取偏移
	 */
	public static void resetBitOffset() {
		bitOffset = 0;
	}

	/**
	 * 读取数据包中的位字段
	 */
	public static int readBits(long data, int numBits) {
		int startBit = bitOffset;
		int result = 0;
		if (startBit >= 0 && numBits >= 1) {
			result = (int) (data >> startBit & (1 << numBits) - 1);
		}
		bitOffset += numBits;
		return result;
	}

	/** 最近离开视野的对象 */
	public static Vector recentObjects = new Vector();

	/**
	 * 从最近离开视野的对象缓存中查找指定ID的对象
	 *
	 * @param id
	 *            对象ID
	 * @param cache
	 *            为 true 时从缓存中移除，为 false 时移到缓存末尾
	 * @return 找到的对象，未找到返回null
	 */
	private static BaseScreen removeCachedObject(int id, boolean cache) {
		for (int i = 0; i < recentObjects.size(); i++) {
			// 获取对象
			BaseScreen obj = (BaseScreen) recentObjects
					.elementAt(i);
			// 判断ID是否匹配
			if (obj != null && obj.id == id) {

				recentObjects.removeElementAt(i);

				if (!cache) {
					recentObjects.addElement(obj);
				}
				return obj;
			}
		}
		return null;
	}

	/**
	 * 请求某个对象的数据
	 * 先在当前可见对象中查找，找不到再到最近离开视野的对象缓存中查找；
	 * 找到则请求更新数据（2151），否则请求完整数据（2150）
	 */
	private void requestObjectData() {
		int objId = readInt(); // 读取对象id
		BaseScreen obj = BaseScreen.findVisible(objId);
		if (obj == null) {
			obj = removeCachedObject(objId, false);
		}
		if (obj == null) {
			// 找不到，请求完整数据
			requestFullData(objId);
			return;
		}

		writeHeader(8, (short) 2151);
		writeInt(objId);
		flush();
	}

	/**
	 * 对象离开视野，并缓存最近离开视野的对象
	 */
	private void handleLeaveView() {
		int objId = readInt();

		// 没有玩家自己或离开视野的是玩家自己时忽略
		if (GameState.player == null || objId == GameState.player.id) {
			return;
		}

		// 在视野中查找该对象
		ConfigBase leaving = BaseScreen
				.findVisible(objId);

		if (leaving == null) {
			return;
		}
		if (leaving.isPersistent()) {
			return;
		}

		// 离开视野的是当前目标，清除目标
		if (leaving == Enemy.target) {
			Enemy.target = null;
		}

		// 从视野列表移除
		BaseScreen.removeVisible(objId);

		if (leaving.isPlayer()) {
			((Enemy) leaving).setVisible(false);
		}

		// 缓存最多保留 20 个对象
		if (recentObjects.size() >= 20) {
			recentObjects.removeElementAt(0);
		}
		recentObjects.addElement(leaving);

		// 清除缓存中的空项
		for (int i = 0; i < recentObjects.size(); i++) {
			BaseScreen obj = (BaseScreen) recentObjects.elementAt(i);
			if (obj == null) {
				recentObjects.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * 玩家进入视野，已有对象则更新；新玩家只在同一区域时才创建
	 */
	private void handlePlayerEnter() {
		// 对象id
		int objId = readInt();
		// 区域ID
		int zoneId = readInt();
		// X
		int x = readUnsignedShort();
		// y
		int y = readUnsignedShort();

		long signBits = readUnsignedInt();
		bitOffset = 0;

		int dir = readBits(signBits, 3);

		readBits(signBits, 4);

		int level = readBits(signBits, 8);

		int deadFlag = readBits(signBits, 1);

		// 队伍标志
		int teamFlag = readBits(signBits, 1);

		// 名称标志位
		int hasTitle = readBits(signBits, 1);

		int extraFlag = readBits(signBits, 1);

		int look = readBits(signBits, 3);

		int rankId = readBits(signBits, 3);

		readBits(signBits, 1);

		readBits(signBits, 1);

		// 坐骑标志
		int mountFlag = readBits(signBits, 1);

		int appearance = readBits(signBits, 4);

		long animFlag = readUnsignedByte();
		bitOffset = 0;
		animFlag = readBits(animFlag, 2);

		// HP百分比
		int hpPct = readUnsignedByte();

		// MP百分比
		int mpPct = readUnsignedByte();

		byte pkMode = readByte();

		int currentExp = readInt();

		// 玩家姓名
		String playerName = readString();

		int teamSize = 0;
		int teamLeader = 0;
		int teamId = 0;
		// 队伍标志
		if (teamFlag == 1) {
			teamSize = readUnsignedByte();
			teamLeader = readInt();
			teamId = readUnsignedShort();

		}

		int rage = readUnsignedShort();

		// 名称标志位
		short titleFlag = -1;
		String titleText = "";
		byte textColor1 = 0;
		byte textColor2 = 0;
		byte textColor3 = 0;
		if (hasTitle == 1) {
			titleFlag = readRawShort();

			titleText = readUtf8(0, readByte());

			textColor1 = readByte();

			textColor2 = readByte();

			textColor3 = readByte();

		}

		// 对象
		Enemy player = null;

		boolean isNew = false;

		if (GameState.player != null && objId == GameState.player.id) {
			player = GameState.player;
		} else {
			player = BaseScreen.findPlayer(objId);
		}

		// 找不到对象且在同一区域时创建新玩家
		if (null == player
				&& zoneId == GameState.zoneId) {

			player = new Enemy();

			isNew = true;
		}

		if (player == null) {

			return;
		}

		player.dead = deadFlag == 1;

		player.extraFlag = (byte) extraFlag;

		player.setInfo(playerName, objId, (byte) rankId,
				(byte) look);
		player.animFlag = (byte) animFlag;

		// 有坐骑
		if (mountFlag == 1) {
			player.mountName = readUtf8(0, readByte());
			player.mountLevel = readInt();
			player.mountExp = readInt();

		}

		short statusValue = readRawShort();
		player.statusValue = statusValue;

		applyStats(player, false);

		player.place(zoneId, x, y, dir);

		// 设置名字颜色标志
		player.setTitle(titleFlag, titleText, textColor1, textColor2,
				textColor3);
		player.setTeam(teamSize, teamId, teamLeader);
		player.level = (byte) level;
		player.hpPercent = (byte) hpPct;
		player.mpPercent = (byte) mpPct;

		player.appearance = (byte) appearance;

		player.pkMode = pkMode;

		player.exp = currentExp;

		player.setStat(16, rage);
		Enemy.refresh(player);

		if (isNew) {
			BaseScreen.players.addElement(player);
		} else {
			GameState.refreshPlayers();
			if (!BaseScreen.players.contains(player)) {
				BaseScreen.players.addElement(player);
			}
		}

	}

	/**
	 * 视野中玩家的数据更新
	 */
	private void handlePlayerUpdate() {

		// 对象id
		int objId = readInt();

		ConfigBase obj = BaseScreen.findPlayer(objId);

		boolean fromCache = false;

		if (obj == null) {
			obj = removeCachedObject(objId, true);

			fromCache = obj != null;
		}

		if (obj != null && obj.isPlayer()) {

			// 转换对象
			final Enemy player = (Enemy) obj;
			// 区域ID
			int zoneId = readInt();

			// 玩家当前X坐标
			int x = readUnsignedShort();

			// 玩家当前Y坐标
			int y = readUnsignedShort();

			long signBits = readUnsignedInt();
			bitOffset = 0;

			int dir = readBits(signBits, 3);

			readBits(signBits, 4);

			int level = readBits(signBits, 8);

			readBits(signBits, 1);

			// 队伍标志
			int teamFlag = readBits(signBits, 1);

			// 名称标志位
			int hasTitle = readBits(signBits, 1);

			readBits(signBits, 1);

			// 坐骑标志
			int mountFlag = readBits(signBits, 1);

			int appearance = readBits(signBits, 4);

			byte animFlag = (byte) readBits(signBits, 2);

			// 玩家 HP 百分比
			int hpPct = readUnsignedByte();

			// 玩家 MP 百分比
			int mpPct = readUnsignedByte();

			byte pkMode = readByte();

			// 经验值
			int exp = readInt();

			int teamSize = 0;
			int teamLeader = 0;
			int teamId = 0;

			if (teamFlag == 1) {
				teamSize = readUnsignedByte();
				teamLeader = readInt();
				teamId = readUnsignedShort();
			}

			int rage = readUnsignedShort();

			// 名称标志位
			short titleFlag = -1;
			String titleText = "";
			byte textColor1 = 0;
			byte textColor2 = 0;
			byte textColor3 = 0;

			if (hasTitle == 1) {

				titleFlag = readRawShort();

				titleText = readUtf8(0, readByte());

				textColor1 = readByte();

				textColor2 = readByte();

				textColor3 = readByte();

			}

			if (mountFlag == 1) {
				player.mountName = readUtf8(0, readByte());

				player.mountLevel = readInt();

				player.mountExp = readInt();
			}

			player.statusValue = readRawShort();

			applyStats(player, false);

			player.infoValue = readInt();

			short infoCode = readRawShort();

			player.infoCode = infoCode;

			player.animFlag = animFlag;

			player.zoneId = zoneId;

			player.place(zoneId, x, y, dir);

			player.setTitle(titleFlag, titleText, textColor1, textColor2,
					textColor3);

			player.setTeam(teamSize, teamId, teamLeader);

			player.level = (byte) level;

			player.hpPercent = (byte) hpPct;

			player.mpPercent = (byte) mpPct;

			player.appearance = (byte) appearance;

			player.pkMode = pkMode;

			player.exp = exp;

			player.setStat(16, rage);

			Enemy.refresh(player);

			if (fromCache) {

				BaseScreen.players.addElement(player);
			} else {
				GameState.refreshPlayers();
				if (!BaseScreen.players.contains(player)) {
					BaseScreen.players.addElement(player);
				}
			}

			if (player.hpPercent != 0) {

				player.resetPose(0);
			}
		}
	}

	/**
	 * 怪物进入视野
	 */
	private void handleMonsterEnter() {

		// 对象id
		int objId = readInt();
		// 区域ID
		int zoneId = readInt();
		// 怪物当前X坐标
		int x = readUnsignedShort();
		// 怪物当前Y坐标
		int y = readUnsignedShort();

		long signBits = readUnsignedInt();
		bitOffset = 0;

		int dir = readBits(signBits, 3);

		int appearance = readBits(signBits, 8);

		// 外观ID
		int appearanceId = readRawShort();

		int level = readBits(signBits, 8);

		int camp = readBits(signBits, 1);

		// 死亡标志
		int deadFlag = readBits(signBits, 1);

		// 移动标志
		int moving = readBits(signBits, 1);

		int hasLink = readBits(signBits, 1);

		int mark = readBits(signBits, 1);

		int animBase = readUnsignedByte();

		int skin = readUnsignedByte();

		int hpPct = readUnsignedByte();

		int variant = readUnsignedByte();

		// 怪物名字
		String name = readString();

		// 移动目标，默认为当前位置
		int destX = x;

		int destY = y;

		int duration = 0;

		if (moving == 1) {
			destX = readUnsignedShort();

			destY = readUnsignedShort();

			duration = readRawShort();

		}

		int linkedId = 0;

		if (hasLink > 0) {
			linkedId = readInt();

		}

		StatusPanel monster = BaseScreen.findMonster(objId);
		boolean isNew = false;
		if (monster == null && zoneId == GameState.zoneId) {
			monster = new StatusPanel();
			isNew = true;
		}

		if (monster == null) {

			return;
		}

		// 设置怪物属性
		monster.appearanceId = (short) appearanceId;
		monster.sprite = ImageCache.get(GameState.getSpriteId(monster.appearanceId));
		monster.setInfo(name, objId, appearance);

		monster.reset();

		monster.campFlag = (byte) camp;

		monster.animBase = animBase;
		monster.hpPercent = (byte) hpPct;
		monster.mpPercent = 0;
		monster.level = (byte) level;
		monster.skinIndex = skin;

		monster.place(zoneId, x, y, dir);

		monster.linkedId = linkedId;

		monster.variant = variant;

		monster.markFlag = (byte) mark;

		// 载入怪物资源
		int resourceIndex = appearanceId - 85;
		if (resourceIndex >= 0
				&& resourceIndex < GameState.monsterResources.length
				&& skin >= 0
				&& skin < GameState.monsterResources[resourceIndex].length) {
			ImageCache.get(GameState.getSpriteId((short) appearanceId)).load(
					skin,
					GameState.monsterResources[resourceIndex][skin]);
		}

		if (deadFlag == 1) {
			monster.dead = true;

			monster.setAction(4, monster.animBase + 3);

		} else {
			monster.dead = false;

			if (x == destX && y == destY) {
				monster.setAction(0, 0);
			} else {
				monster.setAction(1, 1);
				monster.moveTo(destX, destY,
						duration);
			}

		}

		if(isNew)
		{
			BaseScreen.monsters.addElement(monster);
		}

	}

	/**
	 * 怪物数据位置更新
	 */
	private void handleMonsterUpdate() {

		// 对象id
		int objId = readInt();
		// X
		int x = readUnsignedShort();
		// y
		int y = readUnsignedShort();

		// 目标X
		int destX = readUnsignedShort();
		// 目标Y
		int destY = readUnsignedShort();

		short duration = readRawShort();

		long signBits = readUnsignedByte();
		bitOffset = 0;

		// 死亡标志
		int deadFlag = readBits(signBits, 1);

		// HP 百分比
		int hpPct = readBits(signBits, 7);

		boolean fromCache = false;

		ConfigBase obj = BaseScreen.findMonster(objId);

		if (obj == null) {
			if (obj == null) {
				obj = removeCachedObject(objId, true);
				fromCache = obj != null;
			}
		}

		if (obj != null && obj.isMonster()) {

			StatusPanel mon = (StatusPanel) obj;

			mon.hpPercent = (byte) hpPct;

			mon.posX = x;
			mon.posY = y;

			if (deadFlag == 1) {
				mon.setAction(6, 3);

			} else {
				mon.dead = false;

				if (x == destX && y == destY) {
					mon.setAction(0, 0);
					mon.clearPath();

				} else {
					mon.setAction(1, 1);
					mon.moveTo(destX, destY,
							duration);
				}
			}

			if(fromCache)
			{
				BaseScreen.monsters.addElement(mon);
			}
		}
	}

	/**
	 * 坐骑信息更新
	 */
	private void handleMountInfo() {

		// 对象id
		int objId = readInt();

		FriendEntry npc = BaseScreen.findNpc(objId);

		if (npc == null) {
			return;
		}

		if (npc.avatar != null) {
			int nameLen = readByte();

			npc.avatar.mountName = readUtf8(0, nameLen);

			npc.avatar.mountExp = readInt();

			npc.avatar.mountLevel = readInt();

		}
	}

	/**
	 * 请求对象的完整数据
	 */
	private void requestFullData(int objId) {

		writeHeader(8, (short) 2150);

		writeInt(objId);

		flush();

	}

	/**
	 * 攻击
	 */
	private void handleAttack() {

		// 攻击者
		int attackerId = readInt();
		// 目标 ID
		int targetId = readInt();

		// 攻击动画
		int aniTime = readUnsignedShort();

		// x
		int x = 0;
		// y
		int y = 0;

		// 报文长度为 18 时带有位置
		if (bodyLength == 18) {
			x = readUnsignedShort();

			y = readUnsignedShort();
		}

		BaseScreen attacker = GameState.findUnit(attackerId);

		if (attacker != null) {
			if (attacker.isIgnored()) {
				return;
			}
			attacker.interruptAction();

			if (!(x == 0 && y == 0)) {
				if (!attacker.isSelf) {
					attacker.posX = x;
					attacker.posY = y;
				}
			}

			BaseScreen target = GameState.findUnit(targetId);
			if (target != null) {
				attacker.faceTo(target.posX, target.posY);
				if (target.isSelf) {
					if (attacker.isPlayer()) {
						MenuScreen.addToHistory((Enemy) attacker);
					}
					if (BaseScreen.isAttackable(attacker)) {
						if (GameState.autoTarget && GameState.player.actionState == 0) {
							Enemy.target = attacker;
							GameState.player.execute(Command.attack());
						}
					}
				}

			}

			if (attacker.isPlayer() && !attacker.isSelf) {
				((Enemy) attacker).setAction(
						4,
						((Enemy) attacker)
								.attackAnim(aniTime));
			} else if (attacker.isMonster()) {
				attacker.actionState = 2;
				attacker.playAttack(aniTime);
			}
		}
	}

	/**
	 * 对象死亡
	 */
	private void handleDeath() {

		// objid
		int objId = readInt();

		BaseScreen unit = GameState.findUnit(objId);

		if (unit != null) {

			unit.die();
		}
	}

	/**
	 * 对象复活
	 */
	private void handleRespawn() {

		// 对象id
		int objId = readInt();
		// X
		int x = readUnsignedShort();
		// y
		int y = readUnsignedShort();

		BaseScreen unit = GameState.findUnit(objId);

		if (unit == null) {
			return;
		}

		unit.posX = x;
		unit.posY = y;

		if (!unit.isSelf) {
			unit.hpPercent = (byte) readUnsignedByte();

			if (unit.isMonster()) {

				unit.setAction(0, 0);
				unit.reset();
				unit.dead = false;
			} else if (unit.isPlayer()) {
				((Enemy) unit).resetPose(0);
			}

			return;
		}
		// 玩家自己复活

		GameState.closeDialog();

		GameState.player.clearPath();

		// HP
		int hp = readInt();

		int maxHp = readInt();

		int mp = readUnsignedShort();

		int maxMp = readUnsignedShort();

		GameState.player.setHp(hp);
		GameState.player.attributes[14] = maxHp;
		GameState.player.setMp(mp);
		GameState.player.attributes[15] = maxMp;

		GameState.player.resetPose(0);

		GameState.refreshView();

		Enemy.resetView();

	}

	/**
	 * 切换地图
	 */
	private void handleEnterMap() {

		// 区域ID
		int zoneId = readInt();
		// X
		int x = readUnsignedShort();
		// y
		int y = readUnsignedShort();

		GameState.player.clearPath();

		GameState.player.zoneId = zoneId;

		GameState.player.posX = x;
		GameState.player.posY = y;

		GameState.zoneId = zoneId;

		LoginState.inMap = true;

		Enemy.resetView();

		GameState.onMapChanged();

		// 排除角色第一次进入

		boolean firstEntry = false;

		if (!LoginState.entered && zoneId != 0) {
			firstEntry = true;
		}

		if (firstEntry) {
			startDelay(10000);
		}

		LoginState.entered = true;

	}

	/** When the wait started by startDelay ends (GameState.currentTime() clock). */
	public long delayEnd = 0L;

	/**
	 * Starts a wait of ms milliseconds from now, as after entering another map: it ends at
	 * delayEnd.
	 */
	private void startDelay(int ms) {
		delayEnd = GameState.currentTime() + ms;
	}

	/**
	 * 服务端下发的对话数据包
	 */
	private void handleDialog() {

		if (GameState.isDialogOpen()) {
			GameState.closeDialog();
		}

		byte dialogType = readByte();

		// 对话框ID
		GameState.dialogId = readInt();

		int dialogOwner = readInt();

		// 标题
		String title = readString();

		String text = readString();

		// 选项总数
		byte optionCount = readByte();
		if (optionCount < 0) {
			optionCount = 0;
		}

		int[] optionIds = new int[optionCount];

		String[] optionTexts = new String[optionCount];

		byte[] vipFlags = new byte[optionCount];
		for (int i = 0; i < optionCount; i++) {

			// 选项内容
			String optionText = readString();

			// 选项ID
			int optionId = readShort();

			byte vip = readByte();

			optionTexts[i] = optionText;

			optionIds[i] = optionId;

			vipFlags[i] = vip;

		}

		// 按选项ID替换选项文字
		for (int i = 0; i < optionCount; i++) {
			if (vipFlags[i] != 0) {
				optionTexts[i] = GameState.getText(optionIds[i]);
			}
		}

		GameState.dialogItems = null;
		int itemCount = readByte();

		if (itemCount > 0) {
			GameState.dialogItems = new int[itemCount];

			for (int i = 0; i < itemCount; i++) {
				int itemId = readInt();

				GameState.dialogItems[i] = itemId;

			}
		}

		long buttons = readUnsignedInt();

		byte abilityCount = readByte();

		Ability ability = null;

		if (abilityCount > 0) {

			BufferSlice slice = new BufferSlice(buffer, readOffset);

			ability = Ability.read(slice);

			readOffset += slice.size();

		}

		GameState.showDialog(dialogOwner, title, text, optionTexts, optionIds,
				vipFlags, buttons, ability, dialogType);
	}

	/**
	 * 脚本对话框
	 */
	private void handleScriptDialog() {
		if (GameState.isDialogOpen()) {
			GameState.closeDialog();
		}

		GameState.refreshView();

		int scriptId = readInt();

		GameState.scriptTitle = readString();

		// Type
		byte type = readByte();
		byte style = readByte();

		GameState.scriptCost = readShort();

		if (type == 2) {
			GameState.shopStyle = style == 0 ? 6 : style;

			GameState.listScroll = 0;
		}

		GameState.dialogText = readString();

		// 选项个数
		int optionCount = readUnsignedByte();
		GameState.setMenuSize(optionCount + 1);

		if (optionCount != 0) {
			for (int i = 0; i < optionCount; i++) {

				GameState.addMenuItem(readString(),
						GameState.SCRIPT_ANSWER, readInt(), i);

			}
		}

		String closeLabel = GameState.getText(0, 5);

		if (GameState.scriptCost != 0) {

			closeLabel = GameState.getText(0, 43);
		}

		GameState.addMenuItem(closeLabel, GameState.SCRIPT_ANSWER, 0, optionCount);

		int buttonCount = readShort();

		if (buttonCount > 0) {

			GameState.scriptButtons = new int[buttonCount];
			for (int i = 0; i < buttonCount; i++) {
				int button = readInt();

				GameState.scriptButtons[i] = button;

			}

			if (type == 100) {

				GameState.scriptButtons[buttonCount - 1] = 7;
			}

		} else {
			GameState.scriptButtons = null;
		}

		GameState.scriptId = scriptId;
		GameState.dialogTitle = GameState.scriptTitle;

		switch (type) {
			case 1:
				GameState.openScreen(73);
				break;
			case 2:
				GameState.openScreen(74);
				break;
			default:
				GameState.setMode(1);
				break;
		}

	}

	/**
	 * 触发脚本-发送
	 */
	public final void sendScriptAction(int scriptId, int value) {
		int buttonCount = 0; // 按钮个数
		if (GameState.scriptButtons != null && GameState.scriptButtons.length > 0) {
			buttonCount = GameState.scriptButtons.length;
		}

		writeHeader(10 + 4 + buttonCount * 4, (short) 2250);

		writeInt(scriptId);

		writeInt(value);

		// Button count
		writeShort((short) buttonCount);
		for (int i = 0; i < buttonCount; i++) {
			writeInt(GameState.scriptButtons[i]);
		}

		flush();

	}

	/**
	 * 发送命令 3003，附带 ID 列表
	 */
	public final void sendIdRequest(int dialogId, int npcId, int optionId, int[] itemIds) {

		int itemCount = 0; // ID 个数
		if (itemIds != null) {
			itemCount = itemIds.length;
		}

		writeHeader(13 + 4 + itemCount * 4, (short) 3003);

		writeInt(dialogId);

		writeInt(npcId);

		writeInt(optionId);

		writeByte((byte) itemCount);

		for (int i = 0; i < itemCount; i++) {
			writeInt(itemIds[i]);
		}

		flush();
	}

	/**
	 * 消息框
	 */
	private void handleMessageBox() {

		GameState.closeDialog();

		GameState.messageType = readUnsignedShort();

		GameState.scriptId = readInt();

		GameState.dialogTitle = readByteString();

		GameState.dialogText = readByteString();

		// style
		GameState.messageStyle = readByte();
		if (GameState.messageStyle == 0) {
			GameState.messageStyle = 6;
		}
		// 按钮个数
		byte buttonNum = readByte();
		if (buttonNum < 0) {
			buttonNum = 0;
		}

		GameState.listSelection = 0;
		GameState.listScroll = 0;
		GameState.messageMode = 0;

		GameState.messageButtons = new String[buttonNum];
		GameState.scriptButtons = null;

		for (int i = 0; i < buttonNum; i++) {
			GameState.messageButtons[i] = readByteString();

		}

		GameState.openScreen(77);

	}

	/**
	 * 按钮菜单
	 */
	private void handleMenu() {

		GameState.closeDialog();

		GameState.messageMode = readByte();

		int buttonCount = readUnsignedByte();

		GameState.setMenuSize(buttonCount + 1);

		GameState.listSelection = 0;
		GameState.listScroll = 0;

		if (buttonCount != 0) {
			for (int i = 0; i < buttonCount; i++) {
				GameState.addMenuItem(readString(),
						GameState.SCRIPT_ANSWER, readInt(), i);

			}
		}

		// 取消按钮
		GameState.addMenuItem(GameState.getText(0, 5),
				GameState.SCRIPT_ANSWER, 0, buttonCount);
		GameState.setMode(GameState.messageMode);

	}

	private byte readByte() {
		return buffer[readOffset++];
	}

	private short readShort() {
		return (short) readRawShort();
	}

	/**
	 * 读取一个字节，负值转换为 0-255
	 */
	private int readUnsignedByte() {
		int value = readByte();
		if (value < 0) {
			value = -(value - 1 ^ 255);
		}
		return value;
	}

	/**
	 * 读取两个字节，负值转换为 0-65535
	 */
	private int readUnsignedShort() {
		int value = readRawShort();

		if (value < 0) {
			value = -(value - 1 ^ 65535);
		}

		return value;

	}

	/**
	 * 读取小端 short
	 */
	private short readRawShort() {
		short r = (short) ((buffer[readOffset] & 255) | ((buffer[readOffset + 1] & 255) << 8));
		readOffset += 2;
		return r;
	}

	/**
	 * 读取小端 int
	 */
	private int readInt() {
		int i = buffer[readOffset] & 255 | (buffer[readOffset + 1] & 255) << 8
				| (buffer[readOffset + 2] & 255) << 16
				| (buffer[readOffset + 3] & 255) << 24;
		readOffset += 4;
		return i;

	}

	/**
	 * 读取小端 long
	 */
	private long readLong() {
		long first = readUnsignedInt() & 0xFFFFFFFFL;
		long second = (readUnsignedInt() & 0xFFFFFFFFL) << 32;
		return second | first;
	}

	/**
	 * 读取无符号 4 字节整数
	 */
	private long readUnsignedInt() {
		long i = ((long) buffer[readOffset] & 0xFFL)
				| ((long) (buffer[readOffset + 1] & 0xFF) << 8)
				| ((long) (buffer[readOffset + 2] & 0xFF) << 16)
				| ((long) (buffer[readOffset + 3] & 0xFF) << 24);
		readOffset += 4;
		return i;
	}

	/**
	 * readBytes
	 */
	private void readBytes(byte b[], int off, int len) {
		System.arraycopy(buffer, readOffset, b, 0, len);
		readOffset += len;
	}

	/**
	 * 跳过一个字节
	 */
	private void skipByte(int size) {
		readOffset += 1;
	}

	/**
	 * 读取以 int 为长度的 UTF-8 字符串
	 */
	private String readString() {
		String s = "";
		int val = readInt();
		if (val >= 1 && val < 4096) {
			byte[] data = new byte[val];
			System.arraycopy(buffer, readOffset, data, 0, val);
			readOffset += val;
			s = StringUtil.decode(data, "UTF-8");
		} else if (val >= 4096) {
			readOffset += val;
		}
		return s;
	}

	/**
	 * 读取以一个字节为长度的 UTF-8 字符串
	 */
	private String readByteString() {

		String s = "";

		int val = readUnsignedByte();

		if (val >= 1 && val < 4096) {
			byte[] data = new byte[val];
			System.arraycopy(buffer, readOffset, data, 0, val);
			readOffset += val;
			s = StringUtil.decode(data, "UTF-8");

		}
		return s;
	}

	/**
	 * 读取以两个字节为长度的 UTF-8 字符串
	 */
	private String readShortString() {
		String value = "";

		int len = readUnsignedShort();
		if (len >= 1) {
			byte[] data = new byte[len];
			System.arraycopy(buffer, readOffset, data, 0, len);
			readOffset += len;
			value = StringUtil.decode(data, "UTF-8");
		}

		return value;
	}

	/**
	 * 读取指定长度的 UTF-8 字符串
	 */
	private String readUtf8(int offset, int len) {
		String charset = "UTF-8";
		if (len < 1 || offset < 0 || readOffset < 0
				|| len > buffer.length - readOffset) {
			return "";
		}
		byte[] data = new byte[offset + len];
		System.arraycopy(buffer, readOffset, data, offset, len);
		readOffset += len;
		return StringUtil.decode(data, charset);
	}

	/**
	 * 读取占 33 字节、以 0 结尾的名字
	 */
	private String readFixedName(int offset, int len) {
		int i = 0;
		int nameLen = 0;
		int start = readOffset;
		int fieldLen = 33;
		for (i = 0; i < fieldLen; i++) {
			if (buffer[readOffset + i] != 0) {
				nameLen++;
			} else {

				break;
			}
		}
		String s = readUtf8(0, nameLen);
		readOffset = start + fieldLen;
		return s;
	}

	final void writeByte(byte value) {
		outBuffer[writePos++] = value;
	}

	/**
	 * 写入 short
	 */
	private void writeShort(short value) {
		outBuffer[writePos++] = (byte) value;
		outBuffer[writePos++] = (byte) (value >> 8);
	}

	final void writeShortValue(int value) {
		outBuffer[writePos++] = (byte) value;
		outBuffer[writePos++] = (byte) (value >> 8);
	}

    // Little-endian, low byte first.
    final void writeInt(int value) {
        // Example: 0x12345678 is written as 78 56 34 12, and writePos advances by 4.
        this.outBuffer[this.writePos++] = (byte)value;
        this.outBuffer[this.writePos++] = (byte)(value >>> 8);
        this.outBuffer[this.writePos++] = (byte)(value >>> 16);
        this.outBuffer[this.writePos++] = (byte)(value >>> 24);
    }
    
    /**
     * A null array writes nothing and leaves writePos unchanged. Otherwise outBuffer must have
     * room for data.length bytes past writePos, or the copy throws.
     */
    private void writeBytes(final byte[] data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length; ++i) {
            this.outBuffer[this.writePos + i] = data[i];
        }
        this.writePos += (short)data.length;
    }
    
    /**
     * The one-byte prefix counts encoded UTF-8 bytes, not characters. For example, "ab" is sent as
     * 02 61 62.
     */
    private void writeByteString(final String s) {
        final byte[] temp;
        if ((temp = StringUtil.getBytes(s, "UTF-8")) == null) {
            this.writeInt(0);
            return;
        }
        this.writeByte((byte)temp.length);
        this.writeBytes(temp);
    }
    
    /**
     * Same as writeByteString but with a two-byte prefix. A two-character CJK string has a prefix
     * of 6, because each character takes 3 bytes in UTF-8.
     */
    private void writeShortString(final String s) {
        final byte[] temp;
        if ((temp = StringUtil.getBytes(s, "UTF-8")) == null) {
            this.writeInt(0);
            return;
        }
        this.writeShort((short)temp.length);
        this.writeBytes(temp);
    }
    
    // Restarts the output buffer with a two-short header.
    private void writeHeader(final int length, final short command) {
        // Moving writePos back to 0 overwrites anything built but not yet flushed, so each command
        // must be flushed before the next header is written.
        this.writePos = 0;
        this.writeShort((short)length);
        this.writeShort(command);
    }
    
    /**
     * A command is a header with 0 in the first short and the id in the second. The body is
     * appended after it.
     */
    private void writeCommand(final short command) {
        this.writeHeader(0, command);
    }

    /** Sends command n with no body (a shortcut bar action's request). */
    public final void sendCommand(int n) {
        this.writeCommand((short) n);
        this.flush();
    }

	// Handles every queued packet by command id; returns true when one fails to parse.
	private boolean dispatchPackets() {
	    // Drains the receive queue. Only a null connection or an empty queue (returns false), or
	    // the first packet that throws (returns true), ends the loop. Packets still queued after a
	    // throw wait for the next call. Setting GameState.net to null in a handler does not
	    // stop this loop, because it tests connection.
	    while (this.connection != null) {
	        this.buffer = this.connection.receive();
	        if (this.buffer == null) return false;
	        this.readOffset = 0;
	        this.bodyLength = (short)NetworkConnection.readLength(this.buffer);
	        this.cmdId = (short)NetworkConnection.readCommand(this.buffer);
	        // The first four bytes are the length and command header, so body fields start at
	        // offset 4.
	        this.readOffset = 4;
	        int n = 0;
	        // Cleared only by the default branch. Every listed id counts as handled even if it
	        // reads nothing, as with the grouped no-op ids.
	        boolean fired = true;
	        try {
            switch (this.cmdId) {
                // A negative round-trip time, from a send stamp later than now, is stored as 0
                // latency. For example, now 1000 and sent 1200 gives 0.
                case -257: {
                    int sentTime = this.readInt();
                    long now = GameState.currentTime();
                    GameState.latency = (int)(now - sentTime) >= 0 ? (int)(now - sentTime) : 0;
                    break;
                }
                case -17: {
                    int gameTime = this.readInt();
                    GameState.clearMessages();
                    GameState.showMessage(String.valueOf(GameState.getText(893)) + gameTime);
                    String ctime = String.valueOf(GameState.getText(893)) + gameTime;
                    break;
                }
                case -1: {
					int sentTime = this.readInt();
					long now = GameState.currentTime();
					GameState.latency = (int)(now - sentTime) >= 0 ? (int)(now - sentTime) : 0;
					break;
                }
                case 1: {
                    this.subCode = this.readByte();
					String msg = this.readByteString();
                    if (0 == this.subCode) {
                        if (AccountDialog.loginInfo != null) {
                            Account.accountName = AccountDialog.loginInfo[0];
                            Account.accountPass = AccountDialog.loginInfo[2];
                            MessageBuffer.update(true, 1);
                            GameState.showDialog(GameState.getText(0, 9), 2);
                        }
                    } else if (1004 == this.subCode) {
                        GameState.showMessage(GameState.getText(958));
                    } else if (1005 == this.subCode) {
                        GameState.showMessage(GameState.getText(963));
                    } else {
                        GameState.showMessage("^x" + msg + "^t");
                    }
                    GameState.refreshView();
                    break;
                }

                case 0x3:
                    Account.loginFlag = true;
                    GameState.refreshView();
                    break;

                case 0x101: {
                    this.subCode = this.readByte();
                    String status = GameState.getText(949) + this.subCode;
                    Account.setLoginState(2);
                    if (1 == this.subCode)
                        GameState.showMessage(GameState.getText(950));
                    else
                    if (0 == this.subCode)
                        GameState.showMessage(GameState.getText(951));
                    else
                    if (5 == this.subCode)
                        GameState.showMessage(GameState.getText(952));
                    else
                        GameState.showMessage(GameState.getText(953));
                    GameState.refreshView();
                    break;
                }

                case 0x102:
                    this.readLoginResult();
                    break;

                case 0x104:
                    this.subCode = this.readByte();
                    if (1 == this.subCode)
                        GameState.showMessage(GameState.getText(954));
                    else
                    if (0 == this.subCode)
                    {
					    Account.accountName = AccountDialog.loginInfo[0];
					    Account.accountPass = AccountDialog.loginInfo[2];
						MessageBuffer.update(true, 1);
						GameState.showDialog(GameState.getText(955), 3);
                    } else
                    {
                        GameState.showMessage(GameState.getText(956));
                    }
                    GameState.refreshView();
                    break;

                case 0x105: {
                    GameState.serverValue = this.readUnsignedShort();
                    String info = GameState.getText(948) + GameState.serverValue;
                    break;
                }

                case 0x191:
                // 0x205 is 517. Only it carries the hero record and counts as success. 0x191
                // carries a status byte, and only 3 counts as success.
                case 0x205: {
                    GameState.dataReady = true;
					int code = 0;
					if (this.cmdId == 517) {
						GameState.reconnectFlag = false;
						code = 3;
						byte faceId = this.readByte();
						String playerName = this.readFixedName(0, 33);
						byte kind = this.readByte();
						// One padding byte sits between kind and the position ints.
						this.skipByte(1);
						int playerX = this.readInt();
						int playerY = this.readInt();
						int playerLevel = this.readInt();
						int playerGuild = this.readInt();
						int gender = this.readInt();
						// All hero fields are read even when a hero exists, which keeps the offset
						// aligned. The existing hero is kept and not added to actors a second
						// time.
						if (GameState.player == null) {
							Enemy hero = new Enemy();
							hero.kind = kind;
							hero.visible = true;
							hero.init(playerName, playerX, (byte)playerY, (byte)playerGuild);
							hero.initPos(playerName, playerX, 0);
							this.applyStats(hero, true);
							hero.faction = (byte)playerGuild;
							hero.level = (byte)playerLevel;
							hero.sex = (byte)gender;
							hero.face = faceId;
							GameState.player = hero;
							BaseScreen.players.addElement(GameState.player);
						}
					} else {
						code = this.readByte();
					}
					if (code == 3) {
						GameState.refreshView();
						Inventory.refreshFocus();
						Inventory.resetSelection();
						Inventory.resetPages();
						Enemy.clearTargets();
						Enemy.lastCommand = -1;
						// On a 0x191 success GameState.player must already exist, or this
						// dereference throws.
						GameState.player.moveTarget = 0;
						GameState.player.moveState = 0;
						Enemy.clearEffects();
						GameState.player.refreshState();
						if (GameState.sceneMode == 2) {
							GameState.resetFlag = true;
							for (int slot = 0; slot < 4; slot++) {
								GameState.slotFlags[slot] = false;
							}
							GameState.resetDone = false;
						}
						GameState.onReconnected();
					} else {
						GameState.clearMessages();
					}
                    break;
                }

                case 0x201:
                    this.subCode = this.readByte();
                    if (this.subCode == 0) {
                        LoginFlow.retrying = false;
                        if (GameState.reconnectFlag) {
                            GameState.setScreen(7);
                            GameState.net.sendPing(0);
                            // Leaves the switch early, so the reconnect reset and refreshView
                            // below are skipped on this path.
                            break;
                        } else {
                            GameState.returnToLogin();
                            LoginFlow.setState(4);
                        }
                    } else
					if (this.subCode == 7) {
						GameState.showMessage(GameState.getText(295));
						// Every nonzero result drops the global codec. This instance keeps
						// draining its queue.
						GameState.net = null;
					} else
					if (this.subCode == 9) {
						GameState.showMessage(GameState.getText(931));
						GameState.net = null;
					} else
					if (this.subCode == 18) {
						GameState.showMessage(GameState.getText(932));
						GameState.net = null;
					} else {
						GameState.showDialog(GameState.getText(291), 6);
						GameState.net = null;
					}
                    if (GameState.reconnectFlag)
                    {
                        LoginFlow.reset();
                    }
                    GameState.refreshView();
                    break;

                case 0x202:
                    this.readCharacterList();
                    break;

                case 0x203:
                    this.subCode = this.readByte();
                    GameState.refreshView();
                    if (this.subCode == 0) {
                        LoginFlow.setState(4);
                        LoginFlow.retrying = false;
                    }
                    break;

                case 0x206:
                    this.readCreateDeleteChar();
                    break;

                case 0x207:
                    this.readLoginInit();
                    break;

                case 0x209:
                    this.readChangeMap();
                    break;

                case 0x20b:
                    this.subCode = this.readByte();
                    if (1 == this.subCode)
                    {
                        LoginFlow.setState(11);
                    }
                    break;

                case 0x210:
                    this.readMapRefresh();
                    break;

                case 0x25b:
                case 0x25e:
                case 0x261:
                case 0x262:
                case 0x275:
                case 0x27c:
                case 0x57b:
                case 0x903:
                    break;

                case 604:
                    this.readPositionUpdate();
                    break;

                case 0x25d:
                    this.readPositionAssign();
                    break;

                case 0x25f:
                    this.readFamilyResult();
                    break;

				case 0x260: {
					// QuestPanel.current must be non-null before this packet arrives.
					QuestPanel.current.displayState = this.readByte();
					Quest quest = QuestPanel.current;

					byte state = (byte) QuestPanel.current.displayState;
					// States 0, 1 and 4 carry the longer form with mode, position and player info.
					// States 2, 3 and 8 carry only the label, id and text. Any other state reads
					// nothing more but still opens the panel.
					if (state == 1 || state == 4 || state == 0) {
						if (state == 1) {
							QuestPanel.pendingMode = this.readByte();
							if (QuestPanel.pendingMode == 0) {
								QuestPanel.lastSelected = this.readInt();
							}
						} else {
							QuestPanel.pendingMode = 1;
							QuestPanel.lastSelected = -1;
						}
						quest.labelIndex = (byte) this.readUnsignedByte();
						quest.id = this.readUnsignedShort();
						int textLength = this.readUnsignedShort();
						// Only label indices 0 to 4 insert a class name. Any other value keeps the
						// raw text, apart from $ escaping.
						if (quest.labelIndex >= 5 || quest.labelIndex < 0) {
							quest.description = StringUtil.escapeDollar(this.readUtf8(0, textLength), "$");
						} else {
							String text = this.readUtf8(0, textLength);
							text = StringUtil.replace(text, GameState.getText(711), ClassTable.names[quest.labelIndex]);
							quest.description = StringUtil.escapeDollar(text, "$");
						}
						quest.mapX = this.readUnsignedShort();
						quest.mapY = this.readUnsignedShort();
						this.readQuestRewards(quest);
					} else if (state == 2 || state == 3 || state == 8) {
						quest.labelIndex = (byte) this.readUnsignedByte();
						quest.id = this.readUnsignedShort();
						int textLength = this.readUnsignedShort();
						if (quest.labelIndex >= ClassTable.names.length || quest.labelIndex < 0) {
							quest.description = this.readUtf8(0, textLength);
						} else {
							String text = this.readUtf8(0, textLength);
							quest.description = StringUtil.replace(text, GameState.getText(711), ClassTable.names[quest.labelIndex]);
						}
					}
					Quest known = Quest.findById(quest.id);
					quest.title = known == null ? null : known.title;
					GameState.refreshView();
					GameState.openScreen(57);
					QuestPanel.setState(12);
					Widgets.reset();
					break;
				}

                case 0x263:
                    this.readNpcStates();
                    break;

                case 0x265:
                    this.readQuestRemoved();
                    break;

                case 0x267:
                case 0x268:
                    this.readQuestAdded();
                    break;

                case 0x26a:
                    this.readQuestLog();
                    break;

                case 0x26b: {
                    byte mode;
                    // Mode 0 is the short form with HP and exp. Any other mode adds next-level exp
                    // and the new level.
                    if ((mode = this.readByte()) == 0)
                    {
                        GameState.player.hp = this.readInt();
                        GameState.player.exp = this.readInt();
                    } else
                    {
                        GameState.player.hp = this.readInt();
                        GameState.player.nextExp = this.readInt();
                        GameState.player.exp = this.readInt();
                        byte newLevel;
                        // levelUp runs before the level is stored, so it still sees the old level.
                        // It runs only when the level rises.
                        if ((newLevel = this.readByte()) > GameState.player.level)
                        {
                            GameState.player.levelUp();
                        }
                        GameState.player.level = newLevel;
                    }
                    GameState.statsDirty = true;
                    break;
                }

                case 0x26d:
                    this.readStateReset();
                    break;

                // Full hero snapshot in fixed wire order. GameState.player must exist, and the
                // quest lists are cleared as part of the reload.
                case 0x26e:
                    GameState.player.level = this.readByte();
                    GameState.player.exp = this.readInt();
                    GameState.player.setHp(this.readInt());
                    GameState.player.setMp(this.readUnsignedShort());
                    GameState.combatEnabled = this.readUnsignedByte() != 0;
                    Enemy.money = this.readInt();
                    Enemy.boundMoney = this.readInt();
                    GameState.player.bonusH = this.readInt();
                    // Read and dropped to keep later fields aligned, as are the later unnamed int
                    // and string reads.
                    this.readInt();
                    Inventory.coins = this.readInt();
                    Enemy.titleIndex = this.readUnsignedByte();
                    GameState.player.idle = this.readUnsignedByte() == 0;
                    GameState.heroCamp = (byte)this.readUnsignedByte();
                    GameState.player.str = this.readShort();
                    GameState.player.agi = this.readShort();
                    GameState.player.mp = this.readInt();
                    GameState.player.rank = this.readByte();
                    Enemy.honorPoints = this.readInt();
                    GameState.player.bonusA = this.readInt();
                    GameState.player.bonusB = this.readShort();
                    GameState.player.nextExp = this.readInt();
                    GameState.player.bonusC = this.readInt();
                    this.readInt();
                    GameState.player.nameA = this.readByteString();
                    this.readByteString();
                    GameState.player.nameB = this.readByteString();
                    GameState.player.nameC = this.readByteString();
                    GameState.player.bonusE = this.readInt();
                    GameState.player.bonusF = this.readInt();
                    GameState.player.bonusD = this.readInt();
                    Quest.quests.removeAllElements();
                    GameState.heroLoaded = true;
                    GameState.dataReady = true;
                    GameState.panelPage = 0;
                    Quest.finishedQuests.removeAllElements();
                    break;

                case 0x26f:
                    this.readStats();
                    break;

                case 0x270: {
                    Enemy hero = GameState.player;
                    int propType = this.readUnsignedByte();
                    int propValue = this.readInt();
                    switch (propType) {
                        case 3:
                            // As in the stats packet, levelUp runs before the new level is stored.
                            if (propValue > hero.level)
                            {
                                hero.levelUp();
                            }
                            hero.level = (byte)propValue;
                            break;
                        case 5:
                            // A positive HP value moves the hero out of mode 6 before HP is set.
                            if (propValue > 0 && GameState.player.state == 6)
                                GameState.player.setMode(0);
                            GameState.player.setHp(propValue);
                            break;
                        case 6:
                            GameState.player.setMp(propValue);
                            break;
                        case 8:
                            hero.idle = propValue == 0;
                            break;
                        case 17:
                            Inventory.coins = propValue;
                            break;
						case 18:
							GameState.statBar.setValue(propValue);
							break;
						case 19:
							GameState.expBar.setValue(propValue);
							break;
                        case 12:
                            GameState.combatEnabled = propValue != 0;
                            break;
                        case 15:
                            hero.moveTarget = propValue;
                            break;
                        case 16:
                            Enemy.lastCommand = propValue;
                            break;
                        case 13:
                            Enemy.setMoney(propValue, false);
                            break;
                        case 72:
                            Enemy.setMoney(propValue, true);
                            break;
                        case 20:
                            Enemy.titleIndex = propValue;
                            break;
                        case 36:
                            GameState.heroCamp = (byte)propValue;
                            break;
                        case 42:
                            GameState.player.str = propValue;
                            break;
                        case 44:
                            GameState.player.agi = propValue;
                            break;
                        case 53:
                            GameState.player.bonusH = propValue;
                            break;
                        case 93:
                            hero.bonusC = propValue;
                            break;
                        case 94:
                            Enemy.honorPoints = propValue;
                            break;
                        case 103:
                            GameState.player.mp = propValue;
                            break;
                        case 104:
                            GameState.player.rank = (byte)propValue;
                            break;
                        case 109:
                            hero.bonusE = propValue;
                            break;
                        case 110:
                            hero.bonusG = propValue;
                            break;
                        case 146:
                            Enemy.charmPoints = propValue;
                            break;
                        case 80:
                            hero.bonusF = propValue;
                            break;
                        case 147:
                            GameState.player.bonusD = propValue;
                            break;
                    }
                    // Set even for property types this switch ignores.
                    GameState.repaintCount = 3;
                    break;
                }

                case 0x273:
                    this.readPropertyChanges();
                    break;

                case 0x274: {
                    int propType = this.readUnsignedByte();
                    int objId = this.readInt();
                    int propValue = this.readInt();
                    BaseScreen actor;
                    // Values for an unknown actor are consumed and ignored. Only type 8 is
                    // applied.
                    if ((actor = GameState.findUnit(objId)) != null)
                    {
                        switch (propType) {
                            case 8:
                                actor.idle = propValue == 0;
                                break;
                        }
                    }
                    break;
                }

                // Both the 0x276 and 0x277 bodies are read and discarded.
                case 0x276: {
                    int propType = this.readUnsignedByte();
                    int propValue = this.readInt();
                    break;
                }

                case 0x277: {
                    int propType = this.readByte();
                    int objId = this.readInt();
                    int propValue = this.readInt();
                    break;
                }

                case 0x278: {
                    Quest quest;
                    // When the quest is unknown, the rest of the packet is left unread.
                    if ((quest = Quest.findById(this.readShort())) == null)
                    {
                        break;
                    }
                    byte result;
                    // Result 0 carries progress, 1 carries a trigger, and 2 carries nothing. Other
                    // results change nothing.
                    if ((result = this.readByte()) == 0)
                    {
                        quest.repeatable = false;
                        quest.updateGoalProgress((byte)0, this.readUnsignedShort(), this.readUnsignedByte(), true);
                        Quest.registerQuest(quest);
                        GameState.questUpdated = true;
                        GameState.questPanelDirty = true;
                        break;
                    }
                    if (result == 1)
                    {
                        quest.repeatable = false;
                        quest.trigger = this.readUnsignedShort();
						quest.notifyCompletion();
                        break;
                    }
                    if (result == 2)
                    {
                        quest.repeatable = true;
                        break;
                    }
                    break;
                }

                case 0x279:
                    this.readRefreshList();
                    break;

                case 0x27a:
                    this.handleReadUpdate();
                    break;

                case 0x280: {
                    int playMinutes = this.readInt();
                    if (GameState.player != null)
                    {
                        Enemy.playMinutes = playMinutes;
                        if (Enemy.isOverLimit())
                        {
                            GameState.showMessage(GameState.getText(926));
                        } else if (Enemy.isNearLimit())
                        {
                            GameState.showMessage(GameState.getText(927));
                        }
                    }
                    break;
                }

                case 0x301:
                    this.readChatLine();
                    break;

                case 0x306:
                    this.readMessageBox();
                    break;

                case 0x321:
                    this.readDialogRequest();
                    break;

                case 0x323:
                    this.skipThreeValues();
                    break;

                case 0x324:
                    this.readTeamMemberLeave();
                    break;

                case 0x325:
                    this.readTeamMemberAway();
                    break;

                case 0x326:
                    this.readTeamResult();
                    break;

                case 807:
                    this.readTeamMemberJoin();
                    break;

                case 0x32c:
                    this.skipPayload();
                    break;

                case 0x32e:
                    this.readTeamMemberState();
                    break;

                case 0x3df:
                    Enemy.firstStat = this.readInt();
                    Enemy.secondStat = this.readInt();
                    Enemy.thirdStat = this.readInt();
                    Enemy.fourthStat = this.readInt();
                    Enemy.fifthStat = this.readInt();
                    Enemy.sixthStat = this.readInt();
                    Enemy.seventhStat = this.readInt();
                    Enemy.eighthStat = this.readInt();
                    Enemy.ninthStat = this.readInt();
                    Enemy.tenthStat = this.readInt();
                    Enemy.eleventhStat = this.readInt();
                    Enemy.twelfthStat = this.readInt();
                    Enemy.thirteenthStat = this.readInt();
                    Enemy.fourteenthStat = this.readInt();
                    Enemy.fifteenthStat = this.readInt();
                    GameState.refreshView();
                    break;

                case 0x431:
                    this.readSystemMessage();
                    break;

                case 0x433:
                    this.handleSessionInit();
                    break;

                case 1081:
                    this.handleFlagUpdate();
                    break;

                case 0x445:
                    this.readPlayerStat();
                    break;

                case 1096:
                    showErrorNotice();
                    break;

                case 0x5dd:
                case 0x9c6:
                case 0x9cb:
                case 0x9cc: {
                    GameState.refreshView();
                    String text = StringUtil.escapeDollar(this.readString(), "$");
                    // 1501 and 2508 go to chat, the others to the message line. Only 2507 and 2508
                    // are also logged.
                    if (this.cmdId == 1501 || this.cmdId == 2508)
                    {
                        GameState.showChat(text, true);
                        if (this.cmdId == 2508)
                        {
                            ChatLog.addLine(0, 6, "", text, 0L);
                        }
                    } else
                    {
                        GameState.showMessage(text);
                        if (this.cmdId == 2507)
                        {
                            ChatLog.addLine(0, 6, "", text, 0L);
                        }
                    }
                    break;
                }

                case 2152: {
                    GameState.dialogId = this.readInt();
                    byte result = this.readByte();
                    String logName = "";
                    String macAddr = "";
                    // The two strings are optional. They stay empty when the body ends before
                    // them.
                    if (this.readOffset < this.bodyLength)
					{
						logName = this.readByteString();
						macAddr = this.readByteString();
					}
					AccountDialog.notify(result, logName, macAddr);
                    break;
                }

                case 0x86a: {
                    GameState.dialogId = this.readInt();
                    String title = this.readByteString();
                    int entryCount = this.readUnsignedByte();
                    if (entryCount > 0)
                    {
                        String entries[] = new String[entryCount];
                        for (int index = 0; index < entryCount; index++)
                        {
                            entries[index] = this.readByteString();
                        }

                        if (entries.length > 0)
                        {
                            GameState.refreshView();
							AccountDialog.notifyList((byte)51, 0, title, "", entries);
                        }
                    }
                    break;
                }

                case 0x898:
                    this.handleScriptDialog();
                    break;

                case 0x89a:
                    this.handleMessageBox();
                    break;

                case 0x89b:
                    this.handleMenu();
                    break;

                case 0x89c:
                    GameState.noticeId = this.readInt();
                    GameState.noticeType = this.readByte();
                    GameState.noticeValue = this.readInt();
                    if ((GameState.noticeText = this.readByteString()) == null || GameState.noticeText.length() == 0)
                    {
                        GameState.noticeText = "Parameter error !";
                    }
                    if ((GameState.noticeMode = this.readByte()) == 1)
                    {
                        GameState.noticeActionId = this.readInt();
                        GameState.noticeActionText = this.readByteString();
                    } else
                    {
                        GameState.noticeActionText = "Parameter error !";
                    }
                    GameState.noticeVisible = true;
                    break;

                case 0x89e:
                    this.handleOpenUI();
                    break;

                case 2251:
                    this.handleConfigLoad();
                    break;

                case 2252:
                    this.handleBattleStart();
                    break;

                case 2254:
                    this.handleErrorCode2();
                    break;

                case 0x8e9: {
                    int pageStart = this.readInt();
                    int pageTotal = this.readInt();
                    // A signed count above 127 arrives negative. The array allocation then throws,
                    // and dispatch ends with true.
                    byte count = this.readByte();
                    GameState.pageStart = pageStart;
                    GameState.pageTotal = pageTotal;
                    GameState.entryIds = new int[count];
                    GameState.entryNames = new String[count];
                    for (int idx = 0; idx < count; idx++)
                    {
                        GameState.entryIds[idx] = this.readInt();
                        GameState.entryNames[idx] = this.readString();
                    }
                    GameState.refreshView();
                    GameState.refreshLayout();
                    break;
                }

                case 0x8eb:
                    // Entry ids and names are present only when the count is positive. The table
                    // section always follows.
                    if ((n = this.readByte()) > 0)
                    {
                        GameState.listScroll = 0;
                        int pageStart = this.readInt();
                        int pageTotal = this.readInt();
                        GameState.pageStart = pageStart;
                        GameState.pageTotal = pageTotal;
                        GameState.entryIds = new int[n];
                        GameState.entryNames = new String[n];
                        for (int idx = 0; idx < n; idx++)
                        {
                            GameState.entryIds[idx] = this.readInt();
                            GameState.entryNames[idx] = this.readString();
                        }

                    }
                    GameState.tableType = this.readUnsignedByte();
                    GameState.tableTitle = this.readString();
                    GameState.tableHeaders = new String[this.readByte()];
                    for (int j = 0; j < GameState.tableHeaders.length; j++)
                    {
                        GameState.tableHeaders[j] = this.readString();
                    }

                    GameState.rowCount = this.readByte();
                    // Type 255 rows hold id, item and time. All other types hold icon, name, time
                    // and an optional expiry.
                    if (GameState.tableType == 255)
                    {
                        GameState.skinIds = new long[GameState.rowCount];
                        GameState.skinItems = new short[GameState.rowCount];
                        GameState.skinTimes = new int[GameState.rowCount];
                        for (int j = 0; j < GameState.rowCount; j++)
                        {
                            GameState.skinIds[j] = this.readUnsignedInt();
                            GameState.skinItems[j] = this.readShort();
                            GameState.skinTimes[j] = this.readInt();
                        }

                    } else
                    {
                        GameState.rowNames = new String[GameState.rowCount];
                        GameState.rowIcons = new int[GameState.rowCount];
                        GameState.rowTimes = new int[GameState.rowCount];
                        GameState.rowExpiry = new int[GameState.rowCount];
                        for (int row = 0; row < GameState.rowCount; row++)
                        {
                            GameState.rowIcons[row] = this.readInt();
                            GameState.rowNames[row] = this.readString();
                            GameState.rowTimes[row] = this.readInt();
                            // An expiry column is sent only with four headers. Otherwise -1 marks
                            // it as absent.
                            if (GameState.tableHeaders.length == 4)
                            {
                                GameState.rowExpiry[row] = this.readInt();
                            } else
                            {
                                GameState.rowExpiry[row] = -1;
                            }
                        }

                    }
                    GameState.refreshSlots();
                    break;

                case 0x8ec:
                    this.readTableEntries();
                    break;

                case 0x8fe:
                    this.readStatUpdates();
                    break;

                case 0x900:
                    this.readPlayerEntries();
                    break;

                case 0x901:
                    this.readServerInfo();
                    break;

                case 0x902:
                    this.readSettings();
                    break;

                case 2308:
                    this.readGridData();
                    break;

                case 2350: {
                    byte count = this.readByte();
                    Inventory bag = Inventory.obtain((byte)0, false, 0);
                    Inventory tempBag;
                    (tempBag = new Inventory(0, bag.capacity, 0)).setLayout(3, 8, 34, 188);
                    for (int slot = 0; slot < count; slot++)
                    {
                        int sourceIndex = this.readByte();
                        int quantity = this.readByte();
                        // Each sourceIndex must name an occupied slot in the old layout. A null
                        // there throws, and the packet counts as a parse failure.
                        Ability goods = bag.getSlot(sourceIndex);
                        goods.slot = (byte)slot;
                        goods.count = (short)quantity;
                        tempBag.putGoods(goods, slot);
                    }
                    // The old layout is cleared only after every entry has been read and staged.
                    bag.clear();
                    Inventory.rebuilding = true;
                    for (int slot = 0; slot < count; slot++)
                    {
                        bag.putGoods(tempBag.getSlot(slot), slot);
                    }

                    Inventory.refreshFocus();
                    Inventory.rebuilding = false;
                    GameState.showChat(GameState.getText(892), true);
                    break;
                }

                case 2351: {
                    byte count = this.readByte();
                    Inventory bag = Inventory.obtain((byte)2, false, 0);
                    Inventory tempBag = new Inventory(0, bag.capacity, 7);
                    for (int slot = 0; slot < count; slot++)
                    {
                        int sourceIndex = this.readByte();
                        int quantity = this.readByte();
                        Ability goods = bag.getSlot(sourceIndex);
                        goods.slot = (byte)slot;
                        goods.count = (short)quantity;
                        tempBag.putGoods(goods, slot);
                    }
                    bag.clear();
                    Inventory.rebuilding = true;
                    for (int slot = 0; slot < count; slot++)
                    {
                        bag.putGoods(tempBag.getSlot(slot), slot);
                    }

                    Inventory.refreshFocus();
                    Inventory.rebuilding = false;
                    GameState.showChat(GameState.getText(891), true);
                    break;
                }

                case 2401: {
                    String message = "";
                    switch (this.readByte())
                    {
                    case 0:
                        message = GameState.getText(887);
                        Market.clearAll();
                        ChatLog.clear();
                        GameState.returnToGame();
                        break;

                    case 1:
                        message = GameState.getText(888);
                        break;

                    case 2:
                        message = GameState.getText(889);
                        break;

					case 3:
						message = GameState.getText(890);
						break;
                    }
                    GameState.showMessage(message);
                    GameState.refreshView();
                    break;
                }

                case 2402:
                    Market.active = true;
                    break;

                case 2403:
                case 2404:
                case 2414: {
                    // 2414 refreshes the list without changing Market.active. 2403 and 2404 clear
                    // it.
                    if (this.cmdId != 2414) {
                        Market.active = false;
                    }
                    Market.list = new Vector();
                    Market.sourceList = new Vector();
                    byte count = this.readByte();
                    String entry = null;
                    for (int idx = 0; idx < count; idx++) {
                        int itemId = this.readInt();
                        // Example entry: item 7, tp 2, names Foo and Bar, level 10 gives
                        // "7^2^Foo^Bar^10". Index 4 is the level.
                        entry = String.valueOf("") + itemId;
                        int tp = this.readInt();
                        entry = String.valueOf(entry) + '^' + tp;
                        String nameC2 = this.readByteString();
                        String nameA = this.readByteString();
                        byte level = this.readByte();
                        // Fields are joined with '^' (94), so an entry whose names contain it is
                        // skipped. All five fields are still read first to keep the offset
                        // aligned.
                        if ((nameC2.indexOf(94) != -1) || (nameA.indexOf(94) != -1)) continue;
                        entry = String.valueOf(entry) + '^' + nameC2;
                        entry = String.valueOf(entry) + '^' + nameA;
                        entry = String.valueOf(entry) + '^' + level;
                        Market.list.addElement(entry);
                        Market.sourceList.addElement(entry);
                    }
                    StringUtil.sort(Market.list, 0, Market.list.size() - 1, 4);
                    if (this.cmdId == 2404) {
                        GameState.openScreen(64);
                    } else if (this.cmdId == 2414) {
                        GameState.openScreen(79);
                    }
                    GameState.refreshView();
                    break;
                }

                case 2405: {
                    Market.reset();
                    Market.listingId = this.readInt();
                    Market.ownerId = this.readInt();
                    Market.title = this.readByteString();
					Market.message = "^x" + this.readString() + "^t";
                    Market.price = this.readInt();
                    Market.amount = this.readInt();
                    Market.expireTime = this.readLong();
                    Market.extraCount = this.readByte();
                    if (Market.extraCount > 0)
                    {
                        // Ability.parse reads through its own cursor and readOffset is not
                        // advanced, so no field of this packet may be read after it.
                        Market.offeredItem = Ability.read(new BufferSlice(this.buffer, this.readOffset));
                    }

                    PacketCodec codec = GameState.net;
                    int listingId = Market.listingId;

                    // Sends the view request as soon as the listing arrives. It uses
                    // GameState.net rather than this instance, so that codec's outBuffer is
                    // restarted by the header.
                    codec.writeCommand((short)2412);
					codec.writeInt(listingId);
					codec.flush();

                    GameState.closeScreen(64);
                    Market.stage = 2;
                    GameState.refreshView();
                    break;
                }

                case 2408:
                    switch (this.readByte())
                    {
					case 0:
						// Rewrites the selected entry with its level field set to 0. parseByte
						// throws on a non-numeric field, which turns the packet into a parse
						// failure.
						String fields[] = StringUtil.split((String) Market.list.elementAt(Market.selectedRow), "^", 5);
						Byte.parseByte(fields[4]);
						fields[4] = String.valueOf(0);
						Market.list.setElementAt(StringUtil.join(fields), Market.selectedRow);
						Market.price = 0;
						Market.amount = 0;
						Market.offeredItem = null;
						Market.extraCount = 0;
						GameState.showMessage(GameState.getText(884));
						break;

					case 1:
						GameState.showMessage(GameState.getText(885));
						break;
                    }
                    GameState.refreshView();
                    break;

                case 2409:
                    if (GameState.isScreenOpen(65))
                    {
                        GameState.returnToGame();
                    }
                    Market.sourceList.removeElementAt(Market.currentIndex());
                    Market.list.removeElementAt(Market.currentIndex());
                    Market.removeSelected();
                    GameState.showMessage(GameState.getText(883));
                    Market.stage = 0;
                    GameState.refreshView();
                    break;

                case 2411:
                    Market.list.removeAllElements();
                    Market.sourceList.removeAllElements();
                    GameState.showMessage(GameState.getText(882));
                    GameState.refreshView();
                    break;

                case 2501: {
                    Ability ability;
                    Inventory.selectedGoods = ability = Ability.read(new BufferSlice(this.buffer, this.readOffset));
					if (ability.description == null) {
						Inventory.activeId = ability.id;
						ability.description = "";
						GameState.net.sendNumber(ability.id);
					}
					Inventory.showInfo(false, null, null);
					GameState.refreshView();
                    ChatLog.mode = (byte)3;
                    break;
                }

                case 0x9c7: {
				    ListDialog.reset();
                    ListDialog.caption = this.readByteString();
                    String s = this.readByteString();
                    ListDialog.mode = this.readInt();
                    int columnValue = this.readInt();
                    byte columnCount = this.readByte();
                    String columns[] = new String[columnCount];
                    int columnTypes[] = new int[columnCount];
                    for (int col = 0; col < columnCount; col++)
                    {
                        columns[col] = this.readByteString();
                        columnTypes[col] = this.readByte();
                    }

                    byte menuCount = this.readByte();
                    if (menuCount > 0)
                    {
                        // One extra slot is reserved for the closing entry appended after the
                        // received items.
                        ListDialog.ids = new int[menuCount + 1];
                        ListDialog.labels = new String[menuCount + 1];
                        for (int idx = 0; idx < menuCount; idx++)
                        {
                            ListDialog.labels[idx] = this.readByteString();
                            ListDialog.ids[idx] = this.readInt();
                        }

                        // The appended entry always has id 0.
                        ListDialog.labels[menuCount] = GameState.getText(648);
                        ListDialog.ids[menuCount] = 0;
                    }
                    byte rowCount = this.readByte();
                    ListDialog.setItems(columns, columnTypes, columnValue);
                    for (int row = 0; row < rowCount; row++)
                    {
                        int rowId = this.readInt();
                        String cells[] = new String[columnCount];
                        for (int col = 0; col < columnCount; col++)
                        {
                            cells[col] = this.readByteString();
                        }

                        ListDialog.addRow(cells, rowId);
                    }

                    ListDialog.selected = this.readInt();
                    ListDialog.layout();
                    // Modes not listed here only lay out the dialog and open no screen.
                    switch (ListDialog.mode)
					{
						case 1:
						case 2:
						case 3:
						case 4:
							if (!GameState.isScreenOpen(56)) {
								GameState.openScreen(56);
							}
							ListDialog.show();
							break;

						case 6:
							if (!GameState.isScreenOpen(56)) {
								GameState.openScreen(56);
							}
							ListDialog.show();
							break;

						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
							GameState.menuState = (byte)1;
							GameState.refreshView();
							break;

						case 20:
							GameState.tabIndex = 0;
							GameState.lastTabIndex = 0;
							if (!GameState.isScreenOpen(83)) {
								GameState.openScreen(83);
							}
							GameState.refreshView();
							break;

						case 21:
							GameState.tabIndex = 2;
							GameState.lastTabIndex = 2;
							if (!GameState.isScreenOpen(83)) {
								GameState.openScreen(83);
							}
							GameState.refreshView();
							break;

						case 22:
							GameState.tabIndex = 3;
							GameState.lastTabIndex = 3;
							if (!GameState.isScreenOpen(83)) {
								GameState.openScreen(83);
							}
							GameState.refreshView();
							break;
                }
                break;
                }

            case 2505: {
                ItemDef item;
                ListRow row;
                // && binds tighter than ||, so the item path needs flag 59, or flag 43 together
                // with menuType 1. With neither flag set, no id is read.
                if (GameState.isScreenOpen(56))
				{
					if ((row = ListDialog.findRow(this.readInt())) != null)
					{
						row.text = this.readString();
					}
				} else
				if ((GameState.isScreenOpen(59) || GameState.isScreenOpen(43) && (MenuScreen.menuType == 1)) && ((item = ItemDef.findById(this.readInt())) != null))
				{
					item.description = this.readString();
				}
                break;
            }

			case 2506:
				if (GameState.isScreenOpen(56))
				{
					ListRow row;
					if ((row = ListDialog.findRow(this.readInt())) != null)
					{
						// The number of cells read comes from ListDialog.rowCount, not from the
						// packet, so it must match the open dialog.
						for (int col = 0; col < ListDialog.rowCount; col++)
						{
							row.cells[col] = this.readByteString();
						}
					}
					boolean haveImage = this.readByte() == 1;
					String image = null;
					if (haveImage)
					{
						image = this.readByteString();
					}
				}
                
                break;

			case 2509:
				this.handleEffect();
                break;

            case 0xa8e: {
                byte count = this.readByte();
                for (int idx = 0; idx < count; idx++)
                {
                    short packed = this.readShort();
                    // The high byte is the story and the low byte is the value. For example,
                    // 0x0305 gives story 3 and value 5. The masks keep both parts in 0..255 even
                    // when the short is negative.
                    int story = packed >> 8 & 0xff;
                    int value = packed & 0xff;
                    MenuScreen.storeValue(story, value);
                }

                MessageBuffer.update(true, 3);
                break;
            }

            case 0xa92:
                // The length is a signed byte, so a count above 127 arrives negative and the
                // allocation throws.
                MenuScreen.scratch = new byte[n = this.readByte()];
                for (int idx = 0; idx < n; idx++)
                {
                    MenuScreen.scratch[idx] = this.readByte();
                }

                MessageBuffer.update(true, 4);
                break;

            case 0xaf0:
                this.readInt();
                GameState.player.nameA = this.readByteString();
                this.readByteString();
                GameState.refreshView();
                break;

            case 0xaf1:
                GameState.player.nameC = this.readByteString();
                break;

            case 2903: {
                Ability ability;
                Inventory.selectedGoods = ability = Ability.read(new BufferSlice(this.buffer, this.readOffset));
				Inventory.showInfo(false, null, null);
				if (ability.description == null) {
					ability.description = "";
					GameState.net.sendNumber(ability.id);
				}
				GameState.refreshView();
                EventInfo.stage = (byte)4;
                break;
            }

            case 0xb58:
                this.handleMonsterList();
                break;

            case 0xbba:
                this.readCharacterInfo();
                break;

            case 0xbbc:
                this.readItemNames();
                break;

            case 0x1195:
            case 0x1197:
                this.handleRemoteData();
                break;

            // The event's title (4600) and texts (4602, 4603) end the waits of their requests; the
            // last one shows the event.
            case 0x11f8:
                GameState.hideLoading();
                EventInfo.running = this.readByte() == 1;
                EventInfo.title = this.readByteString();
                EventInfo.value = this.readInt();
                GameState.refreshView();
                break;

            case 0x11fa:
                GameState.hideLoading();
                EventInfo.text1 = this.readString();
                GameState.refreshView();
                break;

            case 0x11fb:
                GameState.hideLoading();
                EventInfo.text2 = this.readString();
                GameState.refreshView();
                GameState.showEvent();
                break;

            case 0x4e22:
                GameState.statLines[0] = new StringBuffer().append("").append(this.readInt()).toString();
                GameState.statLines[1] = new StringBuffer().append("").append(this.readInt()).toString();
				// The second value is still read to advance the offset, but its text is replaced.
				GameState.statLines[1] = GameState.getText(619);
                GameState.statLines[2] = new StringBuffer().append("").append(this.readInt()).toString();
                GameState.statLines[3] = new StringBuffer().append("").append(this.readInt()).toString();
                GameState.statLines[4] = new StringBuffer().append("").append(this.readInt()).toString();
                GameState.statLines[5] = new StringBuffer().append("").append(this.readInt()).toString();
                GameState.statLines[6] = new StringBuffer().append("").append(this.readInt()).toString();
                // Seconds become milliseconds in an int. Above 2147483 seconds the product wraps
                // negative and the line shows "0:00". For example, 3725 s gives the parts 1, 2 and
                // 5.
                if ((GameState.timeLeftMs = this.readInt() * 1000) > 0)
                {
                    GameState.statLines[7] = new StringBuffer().append(GameState.timeLeftMs / 1000 / 3600).append("\u65F6").append(GameState.timeLeftMs / 1000 / 60 % 60).append("\u5206").append(GameState.timeLeftMs / 1000 % 60).append("\u79D2").toString();
                } else
                {
                    GameState.statLines[7] = "0:00";
                }
                GameState.statLines[8] = this.readString();
                GameState.statLines[9] = this.readString();
                GameState.tabIndex = (byte)1;
                GameState.refreshView();
				break;

            case 0x4e23: {
                // The three blocks share one cursor and must be loaded in this order.
                BufferSlice cursor = new BufferSlice(this.buffer, this.readOffset);
                GameState.loadFirstBlock(cursor);
                GameState.loadSecondBlock(cursor);
                GameState.loadThirdBlock(cursor);
                GameState.refreshTimers();
                break;
            }

            case 0x4e24:
                GameState.timeLines[0] = new StringBuffer().append("").append(this.readInt()).toString();
                // Minutes and seconds are not zero-padded. For example, 65 s is shown as "1:5".
                GameState.timeMs = this.readInt() * 1000;
                GameState.timeLines[1] = new StringBuffer().append("").append(GameState.timeMs / 1000 / 60).append(":").append(GameState.timeMs / 1000 % 60).toString();
                GameState.timeLines[2] = new StringBuffer().append("").append(this.readInt()).toString();
                GameState.timeLines[3] = new StringBuffer().append("").append(this.readInt()).toString();
                break;

            case 0x4e25:
                this.handleStatTable();
                break;

            case 0x4e27: {
                GameState.shopData = new ShopData();
                byte categoryCount = this.readByte();
                GameState.shopData.ids = new int[categoryCount];
                GameState.shopData.names = new String[categoryCount];
                for (int idx = 0; idx < categoryCount; idx++)
                {
                    GameState.shopData.ids[idx] = this.readByte();
                    GameState.shopData.names[idx] = this.readByteString();
                }

                short itemCount = this.readShort();
                for (int idx = 0; idx < itemCount; idx++)
                {
                    ShopEntry entry = new ShopEntry();
                    entry.itemId = this.readShort();
                    entry.kind = this.readByte();
                    entry.name = this.readByteString();
                    entry.desc = this.readByteString();
                    entry.extra = this.readByteString();
                    GameState.shopData.entries.addElement(entry);
                }

                // ShopData.items refers to the same Vector as the new shop's entries.
                ShopData.items = GameState.shopData.entries;
				GameState.openScreen(84);
                GameState.setupList(ShopData.items.size(), 6);
				break;
            }

            default:
                fired = false;
                break;
            }
                // Ids the switch does not list fall through to dispatchOpcode. Only ids unknown
                // to both are left unhandled.
                if (!fired)
                {
                    dispatchOpcode();
                }
                // Reached only when no exception was thrown. The packet is dropped whether or not
                // any handler claimed it.
                this.buffer = null;
                this.readOffset = 0;
	        } catch (Exception e) {
	            e.printStackTrace();
	            // Only readOffset is reset here. buffer keeps the failed packet until the next
	            // receive replaces it.
	            this.readOffset = 0;
	            return true;
	        }
	    }
	    return false;
	}

   /**
    * Advances readOffset past len bytes without keeping them. A negative length, or one longer
    * than what is left in the buffer, throws before any array is allocated, so a bad length from
    * the wire can never trigger a huge allocation.
    */
   private void skipBlock(int len) {
      if(len < 0 || len > this.buffer.length - this.readOffset) {
         throw new IllegalStateException("Invalid block length " + len);
      }

      this.readBytes(new byte[len], 0, len);
   }

   /**
    * Decodes the payload of cmdId starting at readOffset. It returns false only for commands with
    * no case. Every read advances readOffset, so each case must read its fields in exactly the
    * order they arrive.
    */
   private boolean dispatchOpcode() {
      boolean handled = true;
      switch(this.cmdId) {
      case 5:
         this.subCode = this.readByte();
         // A request's result: the wait for it ends.
         GameState.hideLoading();
         break;
      // The last message is stored for every kind. Kinds 9 and 18 open the dialog with option 0
      // and kind 20 with option 44. Any other kind shows an alert only when promptEnabled is set;
      // the notice the home menu asked for (stateRequested) shows in the dialog whatever its kind.
      case 265: {
         byte kind = this.readByte();
         String text = this.readByteString();
         AccountData.lastMessage = this.readByteString();
         if(kind != 9 && kind != 18 && !GameState.stateRequested) {
            if(kind == 20) {
               GameState.showConfirm(28, GameState.getText(1271), text, 44);
            } else if(GameState.promptEnabled) {
               GameState.showAlert(GameState.getText(1270));
            }
         } else {
            GameState.showConfirm(28, GameState.getText(1271), text, 0);
         }

         GameState.stateRequested = false;
         GameState.hideLoading();
         break;
      }
      case 529:
         this.handleTick();
         break;
      case 534:
         this.readSettings();
         break;
      case 620:
         this.readPlayerLevel();
         break;
      case 641:
         GameState.showMessage(GameState.getText(801), true);
         GameState.repaintCount = 3;
         break;
      case 642:
         this.readFriendState();
         break;
      case 647:
         // Java evaluates arguments left to right, so the int is read before the byte, matching
         // the wire order.
         this.showTimer(this.readInt(), this.readByte());
         break;
      case 648:
         this.readPositionTable();
         break;
      case 649: {
         long value = this.readUnsignedInt();
         String text = this.readByteString();
         GameState.setTimer(text, value);
         break;
      }
      case 650:
         this.updateAttributes();
         break;
      case 651:
         GameState.player.refresh(true);
         break;
      case 652:
         this.handleItemUpdate();
         break;
      case 655:
         // The three extra ints are present only when the mode byte is nonzero. Each one is scaled
         // by 1000, so 5 becomes 5000.
         if((GameState.timerMode = this.readByte()) != 0) {
            GameState.timerFirst = this.readInt() * 1000;
            GameState.timerSecond = this.readInt() * 1000;
            GameState.timerThird = this.readInt() * 1000;
         }
         break;
      case 656: {
         int id = this.readInt();
         byte kind = this.readByte();
         int unitId;
         // A nonzero second id takes its position from the matching screen, and nothing happens if
         // none is found. Only a zero id is followed by two shorts with the position.
         if((unitId = this.readInt()) != 0) {
            BaseScreen screen;
            if((screen = GameState.findUnit(unitId)) != null) {
               GameState.targetName = screen.name;
               GameMenu.performAction(id, kind, screen.tileX, screen.tileY, 1);
            }
         } else {
            GameMenu.performAction(id, kind, this.readShort(), this.readShort(), 0);
         }
         break;
      }
      case 657:
         this.handleFriendList();
         break;
      case 771:
         this.handleDialogRequest();
         break;
      case 777: {
         GameState.hideLoading();
         byte kind = this.readByte();
         String text = this.readUtf8(0, this.readInt());
         if(kind == 1) {
            GameState.showMessage(text + GameState.getText(0, 98), true);
         } else if(kind == 2) {
            GameState.showMessage(GameState.getText(877) + text, true);
         } else if(kind == 5) {
            GameState.showMessage(text + GameState.getText(878), true);
         } else if(kind == 6) {
            GameState.showMessage(GameState.getText(879), true);
         }
         break;
      }
      case 778:
         this.handleSimpleResponse();
         break;
      case 835:
         SlotScreen.labelText4 = this.readUtf8(0, this.readInt());
         GameState.repaintCount = 1;
         break;
      case 836:
         this.handleRoleInfo();
         break;
      case 838: {
         byte kind;
         switch(kind = this.readByte()) {
         case 1:
            GameState.showMessage(GameState.getText(868), true);
            break;
         case 2:
            GameState.showMessage(GameState.getText(785), true);
            break;
         case 3:
            GameState.showMessage(GameState.getText(869), true);
            break;
         case 4:
            GameState.showMessage(GameState.getText(870), true);
            break;
         case 5:
            GameState.showMessage(GameState.getText(871), true);
            break;
         case 6:
            GameState.showMessage(GameState.getText(805), true);
            break;
         case 7:
            GameState.showMessage(GameState.getText(872), true);
            break;
         case 8:
            GameState.showMessage(GameState.getText(873), true);
            break;
         case 9:
            GameState.showMessage(GameState.getText(874), true);
            break;
         case 10:
            GameState.showMessage(GameState.getText(875), true);
            break;
         case 11:
            GameState.showMessage(GameState.getText(876), true);
         }
         break;
      }
      case 839: {
         // Only groupId is applied, and only after all four blocks have been skipped. An invalid
         // block length throws first and leaves the player's group unchanged.
         int groupId = this.readInt();
         this.readInt();
         this.readInt();
         int len = this.readInt();
         this.skipBlock(len);
         // The second and fourth blocks may be empty. A zero length skips nothing.
         len = this.readInt();
         if(len != 0) {
            this.skipBlock(len);
         }

         len = this.readInt();
         this.skipBlock(len);
         len = this.readInt();
         if(len != 0) {
            this.skipBlock(len);
         }

         GameState.player.groupId = groupId;
         break;
      }
      case 842: {
         byte kind = this.readByte();
         int id = this.readInt();
         String name = this.readByteString();
         int packed;
         // The low 7 bits hold the profession and the bits above hold the gender. A packed value
         // of 131 gives profession 3 and gender 1.
         int profession = (packed = this.readUnsignedByte()) & 127;
         int sex = packed >> 7;
         byte status = this.readByte();
         int groupId = this.readInt();
         byte rank = this.readByte();
         int score = this.readInt();
         byte onlineState = this.readByte();
         Enemy enemy;
         // Every field is read before the switch, so the payload has the same layout whichever
         // kind is sent.
         switch(kind) {
         case 1:
            // A new member is appended to the list. An existing one is reused in place and the
            // toast is shown, so the list never holds two entries with the same id.
            if((enemy = BaseScreen.findInList(GameState.memberList, id)) == null) {
               enemy = new Enemy();
               GameState.memberList.addElement(enemy);
            } else {
               GameState.showToast(GameState.getText(866));
            }

            enemy.id = id;
            enemy.groupRank = rank;
            enemy.status = status;
            enemy.onlineState = onlineState;
            enemy.profession = (byte)profession;
            enemy.sex = (byte)sex;
            // Keeps the player's own rank in step when the updated member is the player.
            if(enemy.id == GameState.player.id) {
               GameState.player.groupRank = rank;
            }

            enemy.name = name;
            enemy.score = score;
            enemy.setMode(4);
            Enemy.registerMember(id, groupId, rank);
            GameState.showMessage(enemy.name + GameState.getText(867), true);
            break;
         case 2:
            Enemy.removeMember(id);
            GameState.repaintCount = 3;
            break;
         case 3:
            Enemy.updateRank(id, rank);
         }
         break;
      }
      case 845:
         this.readTableEntries();
         break;
      // These commands are accepted with no action. They return true without reading their
      // payload, and any bytes they carry are left unread.
      case 847:
      case 885:
      case 907:
      case 953:
      case 958:
      case 964:
      case 1000:
      case 1012:
      case 1016:
      case 1103:
      case 1112:
      case 1114:
      case 1244:
      case 1260:
      case 1283:
      case 1437:
      case 1441:
      case 2607:
      case 2608:
      case 2610:
         break;
      case 848:
         GameState.showMessage(GameState.getText(790), true);
         break;
      case 849: {
         int requestId = this.readInt();
         String name = this.readByteString();
         // While busy, the request is declined through sendTaskQuery. Otherwise the request id is
         // stored only if the timed dialog actually opened.
         if(GameState.isBusy()) {
            this.sendTaskQuery(requestId);
         } else if(GameState.showConfirm(6, GameState.getLabel(177), StringUtil.format(GameState.getText(865), name), 4, 30000L)) {
            confirmRequestId = requestId;
         }
         break;
      }
      case 853:
         GameState.player.groupId = 0;
         GameState.player.groupRank = 0;
         GameState.showMessage(GameState.getText(805), true);
         Enemy.clearMembers();
         GameState.repaintCount = 3;
         break;
      case 854: {
         int id = this.readInt();
         byte kind = this.readByte();
         this.stringLength = this.readInt();
         String text = this.readUtf8(0, this.stringLength);

         // Every entry with the matching id is updated, not just the first.
         for(int i = 0; i < GameState.memberList.size(); ++i) {
            if(((Enemy)GameState.memberList.elementAt(i)).id == id) {
               ((Enemy)GameState.memberList.elementAt(i)).onlineState = kind;
               ((Enemy)GameState.memberList.elementAt(i)).name = text;
            }
         }
         break;
      }
      case 882: {
         Inventory.refreshFocus();
         byte kind;
         switch(kind = this.readByte()) {
         case 1:
            GameState.showMessage(GameState.getText(858), true);
            break;
         case 2:
            GameState.showToast(GameState.getText(859));
            break;
         case 3:
            GameState.showMessage(GameState.getText(798), true);
            break;
         case 4:
            GameState.showToast(GameState.getText(860));
            break;
         case 5:
            GameState.showToast(GameState.getText(861));
            break;
         case 6:
            GameState.showToast(GameState.getText(862));
            break;
         case 7:
            GameState.showToast(GameState.getText(863));
            break;
         case 8:
            GameState.showToast(GameState.getText(237));
            break;
         case 9:
            GameState.showToast(GameState.getText(864));
            GameState.hideLoading();
         }
         break;
      }
      case 884:
         this.readInt();
         break;
      case 901:
         this.handleShopOpen();
         break;
      case 904:
         this.readTradeOffer();
         break;
      case 905:
         this.handlePlayerStatus();
         break;
      case 908:
         this.readInventory();
         break;
      case 909:
         GameState.showMessage(GameState.getText(785), true);
         break;
      case 910:
         this.readInt();
         GameState.partnerName = this.readString();
         GameState.refreshView();
         GameState.resetPanels();
         GameState.resetMenus();
         GameState.setScreen(5, true);
         Inventory.setOpen(true);
         GameState.repaintCount = 3;
         break;
      case 912:
         GameState.hideLoading();
         Inventory.refreshFocus();
         Inventory.clearTrade(true);
         Inventory.setOpen(false);
         GameState.refreshView();
         GameState.showMessage(GameState.getText(786), true);
         break;
      case 913:
         GameState.showMessage(GameState.getText(780), true);
         break;
      case 914:
         GameState.showMessage(GameState.getText(781), true);
         break;
      case 915:
         GameState.showMessage(GameState.getText(782) + GameState.getLabel(284), true);
         break;
      case 916:
         GameState.showMessage(GameState.getText(783), true);
         break;
      case 917:
         GameState.showMessage(GameState.getText(784), true);
         break;
      case 930:
         Inventory.refreshFocus();
         // Subcode 0 carries a new balance, 127 shows a toast and 1 shows a message with the input
         // text. Any other value reads nothing further.
         this.subCode = this.readByte();
         if(0 == this.subCode) {
            Enemy.balance = this.readInt();
         } else if(127 == this.subCode) {
            GameState.showToast(GameState.getText(788));
         } else if(1 == this.subCode) {
            GameState.showMessage(StringUtil.format(GameState.getText(789), Widgets.inputText), true);
         }
         break;
      case 931:
         GameState.hideLoading();
         GameState.showMessage(GameState.getText(787), true);
         break;
      case 932:
         // Every subcode is kept in lastResult, but a balance follows only when it is 0.
         this.subCode = this.readByte();
         GameState.lastResult = this.subCode;
         if(0 == this.subCode) {
            Enemy.balance = this.readInt();
         }
         break;
      case 950:
         this.readShopCatalog();
         break;
      case 951:
         this.updateSlotCount();
         break;
      case 954: {
         byte kind = this.readByte();
         Inventory inventory = Inventory.obtain(kind, false, 0);
         int id = this.readUnsignedShort();
         byte slot = this.readByte();
         Ability ability;
         if((ability = inventory.getSlot(slot)) == null) {
            StringUtil.log("UpdateOneItem Null " + id);
         } else if(id == ability.id) {
            Ability.update(new BufferSlice(this.buffer, this.readOffset), ability);
            GameState.repaintCount = 3;
         } else {
            StringUtil.log("UpdateOneItem Id Error" + id);
         }
         break;
      }
      case 955: {
         byte kind = this.readByte();
         BufferSlice slice;
         // The ability is parsed from a slice that starts at the current offset. Adding the slice
         // length afterwards lets any later reads continue past the item.
         Ability ability = Ability.read(slice = new BufferSlice(this.buffer, this.readOffset));
         this.readOffset += slice.size();
         Inventory.obtain(kind, false, 0).putGoods(ability, ability.slot);
         GameState.refreshInventory(kind);
         // The tip appears only when the bag has a positive capacity and 3 or fewer free slots.
         // Its time is stored in hintTimes[2].
         if(GameState.bag.freeSlots() <= 3 && GameState.bag.capacity > 0) {
            GameState.setWarning(21);
            TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(398));
            GameState.hintTimes[2] = GameState.currentTime();
         }

         Inventory.refreshFocus();
         break;
      }
      case 966: {
         int id = this.readUnsignedShort();
         String text = this.readString();
         if(GameState.focused != null) {
            GameState.focused.setDescription(id, text);
            GameState.focused.refresh();
         }
         // The open info popup of the item is laid out again only when both its itemId and
         // selectedId match the described id.
         if(Inventory.selectedGoods != null && Inventory.selectedGoods.id == id && Inventory.activeId == id) {
            Inventory.selectedGoods.description = text;
            Inventory.showInfo(false, null, null);
         }

         GameState.hideLoading();
         break;
      }
      case 973:
         GameState.showMessage(GameState.getText(798), true);
         GameState.hideLoading();
         GameState.repaintCount = 3;
         break;
      case 974:
         GameState.hideLoading();
         GameState.showMessage(GameState.getText(800), true);
         break;
      case 975:
         GameState.showMessage(GameState.getText(799), true);
         GameState.hideLoading();
         break;
      case 976:
         this.readBagItemUse();
         break;
      case 977:
         this.readItemAttribUpdate();
         break;
      case 980:
         this.readItemMove();
         break;
      case 981:
         this.readTradeState();
         break;
      case 982:
         this.readStatusValue();
         break;
      case 983:
         this.readItemExtendAttrib();
         break;
      case 985:
         this.showSystemMessage(this.readByte(), this.readInt());
         break;
      case 986:
         this.showMilestone(this.readByte());
         break;
      case 987:
         this.checkTradeHint(this.readUnsignedShort(), this.readUnsignedByte());
         break;
      case 988:
         this.readPlayerStats();
         break;
      case 989:
         this.readSpellList(true);
         break;
      case 1001:
         this.readPlayerEntries();
         break;
      case 1004:
         this.handleCharacterLoad();
         break;
      case 1009:
         this.skipPacket();
         break;
      case 1013:
         this.readInt();
         this.readInt();
         this.readInt();
         break;
      case 1015:
      case 2111:
         // Both commands share one parser, and the flag is true only for 2111.
         this.readCharacterUpdate(this.cmdId == 2111);
         break;
      case 1018:
         this.handleValueUpdate();
         break;
      case 1019:
         this.handleStateChange();
         break;
      case 1020:
         this.handleRankUpdate();
         break;
      case 1051:
         this.handleFormattedDialog();
         break;
      // An invitation, answered with the next id (1054) as 771 and 849 are.
      case 1053:
         this.handlePartyInvite();
         break;
      case 1072:
         GameState.showToast("强化条件不满足!");
         GameState.repaintCount = 3;
         break;
      case 1092:
         this.updateUnitStatus();
         break;
      case 1100:
         this.handleRenameResult();
         break;
      case 1102:
         this.handleErrorCode();
         break;
      case 1104:
         this.handleTimeout();
         break;
      case 1106:
         this.handleToggleReply();
         break;
      case 1107:
         this.handleCoordinateReport();
         break;
      case 1108:
         this.subCode = this.readByte();
         if(0 == this.subCode) {
            ;
         }
         break;
      case 1109:
         this.handleChatFailure();
         break;
      case 1110:
         this.subCode = this.readByte();
         if(0 == this.subCode) {
            GameState.showMessage(GameState.getText(795), true);
         }
         break;
      case 1113:
         this.handleChatResult();
         break;
      case 1115:
         this.handleResultNotice();
         break;
      case 1118:
         this.handleRoomEntry();
         break;
      case 1124:
         this.subCode = this.readByte();
         if(0 == this.subCode) {
            GameState.hideLoading();
            GameState.showMessage(GameState.getText(796), true);
         } else {
            GameState.showMessage(GameState.getText(797), true);
         }
         break;
      case 1126:
         // A pending action of 6 is kept as the menu state, and anything else resets it to 0.
         if(GameMenu.pendingAction == 6) {
            GameMenu.setState(GameMenu.pendingAction);
         } else {
            GameMenu.setState(0);
         }

         GameState.showMessage(GameState.getText(802), true);
         GameState.repaintCount = 3;
         break;
      case 1127:
         GameState.hideLoading();
         GameState.showToast(GameState.getText(803));
         break;
      case 1128:
         this.handleResultCode();
         break;
      case 1129:
         this.readItemNames();
         break;
      case 1202:
         this.handleInvite();
         break;
      case 1220: {
         BufferSlice slice;
         ItemDef.load(slice = new BufferSlice(this.buffer, this.readOffset));
         this.readOffset = slice.pos;
         break;
      }
      case 1221: {
         GameState.hideLoading();
         ItemDef item = ItemDef.parse(new BufferSlice(this.buffer, this.readOffset), null, false);
         // Rows are replaced at the same index, so the list keeps its order. The cells hold
         // quantity, price and stock as text.
         if(GameState.currentScreen() == 56 && ListDialog.mode == 0 && ListDialog.rows != null) {
            for(int i = 0; i < ListDialog.rows.size(); ++i) {
               ListRow row = (ListRow)ListDialog.rows.elementAt(i);
               if(item.id == ItemDef.findById(row.id).id) {
                  ListDialog.rows.removeElementAt(i);
                  ListRow newRow = new ListRow();
                  String[] parts;
                  (parts = new String[3])[0] = "" + item.quantity;
                  parts[1] = "" + item.price;
                  parts[2] = "" + item.stock;
                  newRow.cells = parts;
                  newRow.id = item.id;
                  newRow.icon = item.iconIndex;
                  ListDialog.rows.insertElementAt(newRow, i);
               }
            }
         }
         break;
      }
      case 1224:
         this.readGridData();
         break;
      case 1225: {
         int id = this.readInt();
         long value = this.readUnsignedInt();
         BaseScreen screen;
         // Removed units are skipped. Only units other than the player get the 500 highlight.
         if((screen = GameState.findUnit(id)) != null && !screen.isRemoved()) {
            screen.updateValue(value);
            if(screen != GameState.player) {
               screen.highlightTime = 500;
            }
         }
         break;
      }
      case 1227: {
         int skillId = this.readUnsignedShort();
         byte error = this.readByte();
         int time = this.readInt();
         Enemy.setCooldown(skillId, time);
         break;
      }
      case 1228: {
         byte kind = this.readByte();
         if(kind == 0) {
            GameState.onFlagCleared();
         } else {
            GameState.onFlagSet();
         }
         break;
      }
      case 1229: {
         byte kind = this.readByte();
         byte flag = this.readByte();
         // Kind 1 clears every definition and carries no id. Any other kind is followed by one id
         // to remove.
         if(kind == 1) {
            ItemDef.clearAll();
         } else {
            int id = this.readInt();
            ItemDef.removeById(id);
         }

         if(flag == 0) {
            GameState.setPanelVisible(false);
         }
         break;
      }
      case 1240: {
         int id = this.readInt();
         BaseScreen screen;
         if((screen = GameState.findUnit(id)) != null) {
            // The unit's buffs are cleared before the records are read, so the list is fully
            // replaced. If no unit is found, the count and records are left unread.
            screen.clearBuffs();
            int count = this.readUnsignedByte();

            for(int i = 0; i < count; ++i) {
               BufferSlice slice = new BufferSlice(this.buffer, this.readOffset);
               Buff buff;
               (buff = new Buff()).read(slice);
               screen.addBuff(buff);
               this.readOffset += slice.size();
            }
         }
         break;
      }
      case 1241: {
         int id = this.readInt();
         BaseScreen screen;
         if((screen = GameState.findUnit(id)) != null) {
            BufferSlice slice = new BufferSlice(this.buffer, this.readOffset);
            Buff buff;
            (buff = new Buff()).read(slice);
            screen.addBuff(buff);
         }
         break;
      }
      case 1242: {
         int id = this.readInt();
         BaseScreen screen = GameState.findUnit(id);
         // The count is read before the unit check. When the unit is missing, the entries that
         // follow are not consumed.
         int count = this.readUnsignedByte();
         if(screen != null) {
            for(int i = 0; i < count; ++i) {
               // The mask makes the effect type unsigned, in the range 0 to 255.
               int effectType = this.readByte() & 255;
               boolean hasEffect = screen.addEffect(effectType);
               byte marker;
               // The two shorts are read whenever the marker is 1, even if the effect was not
               // added. This keeps later entries aligned, but they are stored only when addEffect
               // succeeded.
               if((marker = this.readByte()) == 1) {
                  short[] params;
                  (params = new short[2])[0] = this.readShort();
                  params[1] = this.readShort();
                  if(hasEffect) {
                     screen.effectParams.put(new Integer(effectType), params);
                  }
               }
            }
         }
         break;
      }
      case 1243: {
         int id = this.readInt();
         short buffType = this.readShort();
         BaseScreen screen;
         if((screen = GameState.findUnit(id)) != null) {
            screen.removeBuff(screen.findBuff(buffType));
         }
         break;
      }
      case 1245: {
         int skillId = this.readUnsignedShort();
         long extraTime = this.readInt();
         Buff buff;
         // The extra time is added only when the player has a matching buff. Otherwise it is
         // dropped.
         if(GameState.player != null && (buff = GameState.player.findBuff(skillId)) != null) {
            buff.endTime += extraTime;
         }
         break;
      }
      case 1246: {
         byte start = this.readByte();
         short x = this.readShort();
         short y = this.readShort();
         short width = this.readShort();
         short height = this.readShort();
         short duration = this.readShort();
         byte kind = this.readByte();
         ScreenEffect.play(start == 1, x, y, width, height, duration, kind);
         break;
      }
      case 1247: {
         int id = this.readInt();
         int partnerId = this.readInt();
         short partnerLevel = this.readShort();
         Enemy enemy;
         if((enemy = BaseScreen.findPlayer(id)) != null) {
            enemy.partnerId = partnerId;
            enemy.partnerLevel = partnerLevel;
         }
         break;
      }
      case 1261:
         this.handleOrderPacket();
         break;
      case 1262:
         GameState.showToast(GameState.getText(804));
         GameState.repaintCount = 3;
         break;
      case 1263:
         GameState.showToast(GameState.getText(809));
         break;
      case 1264: {
         int id = this.readInt();
         Enemy enemy = BaseScreen.findPlayer(id);
         byte statIndex = this.readByte();
         short value = this.readShort();
         if(enemy != null) {
            enemy.setStat(statIndex, value);
         }
         break;
      }
      case 1268: {
         int id = this.readInt();
         Enemy enemy = BaseScreen.findPlayer(id);
         // The title fields are optional. They are present only if bytes remain before bodyLength,
         // and without them the title is hidden.
         if(this.readOffset < this.bodyLength) {
            int style = this.readUnsignedByte();
            short titleId = this.readShort();
            int level = this.readInt();
            if(enemy != null) {
               enemy.showTitle(style, titleId, level);
            }
         } else {
            if(enemy != null) {
               enemy.setTitleShown(false);
            }
         }
         break;
      }
      case 1269: {
         GameState.hideLoading();
         byte kind;
         if((kind = this.readByte()) == 1) {
            GameState.showMessage(GameState.getText(779), true);
         }
         break;
      }
      case 1281:
         this.handleSkillResult();
         break;
      case 1288:
         GameState.matchReady = true;
         GameState.matchPhase = 2;
         break;
      case 1289:
         GameState.matchOpen = true;
         GameState.matchPhase = 2;
         break;
      case 1290:
         GameState.matchPaused = true;
         GameState.matchPhase = 2;
         break;
      case 1291:
         GameState.matchResumed = true;
         GameState.matchPhase = 2;
         break;
      case 1292: {
         // Only the low 7 bits form the slot id. A packed value of 133 gives id 5.
         byte slotId = (byte)(this.readUnsignedByte() & 127);
         int mapId = this.readInt();
         int tileX = this.readInt();
         int tileY = this.readInt();

         ConfigBase entry;
         Options option;
         for(int i = 0; i < GameState.objects.size() && ((entry = (ConfigBase)GameState.objects.elementAt(i)) == null || entry.type != 4 || (option = (Options)entry).slotId != slotId || option.kind != 2); ++i) {
            ;
         }

         GameState.addShortcut(slotId, tileX, tileY, mapId, null, null, (byte)2, false);
         break;
      }
      case 1293: {
         int packed;
         byte slotId = (byte)((packed = this.readUnsignedByte()) & 127);
         // A clear high bit means enabled. A packed value of 133 gives slot 5, disabled, and 5
         // gives slot 5, enabled.
         boolean enabled = packed >> 7 == 0;
         byte action = this.readByte();

         for(int i = 0; i < GameState.objects.size(); ++i) {
            ConfigBase entry;
            Options option;
            if((entry = (ConfigBase)GameState.objects.elementAt(i)) != null && entry.type == 4 && (option = (Options)entry).slotId == slotId) {
               option.active = enabled;
               if(option.active) {
                  // Action 1 also sets a quest target before pathing. Action 2 does no pathing,
                  // and any other value paths with a different label. Every enabled option is then
                  // used.
                  if(action == 1) {
                     new Quest();
                     Quest.setTarget(0, option.mapId, option.tileX, option.tileY);
                     GameState.startAutoPath(GameState.getText(793), GameState.mapId, GameState.player.mapId, (short)option.tileX, (short)option.tileY, 0, option.mapId);
                  } else if(action != 2) {
                     GameState.startAutoPath(GameState.getText(794), GameState.mapId, GameState.player.mapId, (short)option.tileX, (short)option.tileY, 0, option.mapId);
                  }

                  GameState.useShortcut(option);
               }
            }
         }
         break;
      }
      case 1294:
         this.handleBagUpdate();
         break;
      case 1296:
         GameState.matchWon = true;
         GameState.matchOpen = false;
         break;
      case 1297:
         GameState.matchLost = true;
         GameState.matchOpen = false;
         break;
      case 1298:
         GameState.matchEndTime = GameState.currentTime();
         GameState.showMessage(GameState.getText(807), true);
         GameState.matchEnded = true;
         break;
      case 1299:
         this.readInt();
         this.readInt();
         GameState.showMessage(GameState.getText(808), true);
         break;
      case 1401:
         GameState.optionEnabled = this.readUnsignedByte() != 0;
         break;
      case 1402:
         GameState.hideLoading();
         GameState.showAlert(GameState.getText(806));
         break;
      case 1421:
         this.readShopList();
         break;
      case 1423:
         this.readShopGoods();
         break;
      case 1425:
         this.readTitledShopGoods();
         break;
      case 1431:
         this.handleStallOpened();
         GameState.refreshView();
         break;
      case 1433:
         this.handleStallClosed();
         GameState.refreshView();
         break;
      case 1435:
         this.handleOtherStallOpened();
         break;
      case 1439:
         this.handleOtherStallClosed();
         break;
      case 1443:
         this.handleStallTitle();
         break;
      case 1444:
         this.handleStallGrade();
         break;
      case 1445:
         this.handleShowMessage();
         break;
      case 1446:
         this.handleCheckLevel();
         break;
      case 1447:
         this.handleResetScene();
         break;
      case 1448:
         this.handleOtherStallTitle();
         break;
      case 1449:
         GameState.showAlert(GameState.getText(812));
         break;
      case 1450:
         // The int is consumed only while the player has an active task.
         if(GameState.player.activeTask != null) {
            this.readInt();
            Enemy.taskState = 16;
         }
         break;
      case 1500:
         GameState.hideLoading();
         this.subCode = this.readByte();
         if(0 == this.subCode) {
            long combatPower = this.readInt();
            String serverName = this.readString();
            ServerSelectScreen.open((byte)15);
         } else {
            GameState.showTimedMessage(GameState.getText(810), 0, 3000);
         }
         break;
      case 1505: {
         int skillCount = this.readUnsignedByte();
         int isLock = this.readUnsignedByte();

         for(int i = 0; i < skillCount; ++i) {
            int skillId = this.readInt();
            int time = this.readInt();
            // With the lock flag set to 1, cooldowns go to Enemy. Otherwise they go to the bag.
            if(isLock == 1) {
               Enemy.setCooldown(skillId, time);
            } else {
               GameState.bag.setExpire(skillId, time);
            }
         }

         GameState.cooldownState = 3;
         break;
      }
      case 1506: {
         int itemId = this.readUnsignedShort();
         int time = this.readInt();
         GameState.bag.setExpire(itemId, time);
         GameState.showToast(GameState.getText(811));
         break;
      }
      case 1507:
         Enemy.setCooldown(this.readUnsignedShort(), this.readInt());
         break;
      case 1508:
         this.readTeamInfo();
         break;
      case 1952: {
         byte resType = this.readByte();
         byte pickFlag = this.readByte();
         byte heroFlag = this.readByte();
         byte heroCount;
         // The hero count is a signed byte. Zero or a negative value leaves the previous hero
         // arrays in place.
         if((heroCount = this.readByte()) > 0) {
            Assets.heroIds = new int[heroCount];
            Assets.heroNames = new String[heroCount];

            for(int i = 0; i < heroCount; ++i) {
               Assets.heroIds[i] = this.readInt();
               // Names get a 1-based index prefix, so the first hero is shown as "1." followed by
               // its name.
               Assets.heroNames[i] = (i + 1) + "." + this.readByteString();
            }
         }

         byte npcCount = this.readByte();
         GameState.pickIndex = 0;
         GameState.pickFlag = pickFlag;
         GameState.pickHeroFlag = heroFlag;
         Assets.npcList = new Vector();

         // A negative NPC count runs no iterations, but npcList has already been reset to empty.
         for(int i = 0; i < npcCount; ++i) {
            int npcId = this.readInt();
            String npcName = this.readByteString();
            byte npcHeroType = this.readByte();
            byte npcIsLock = this.readByte();
            int packed;
            int profession = (packed = this.readUnsignedByte()) & 127;
            int sex = packed >> 7;

            Enemy npc;
            (npc = new Enemy()).id = npcId;
            npc.setup(npcName, npcId, (byte)profession, (byte)0);
            npc.sex = (byte)sex;
            npc.status = npcIsLock;
            npc.heroType = npcHeroType;
            npc.onlineState = 1;
            // A hero type of 3 or higher is marked offline, and anything lower is marked online.
            if(npcHeroType >= 3) {
               npc.onlineState = 0;
            } else {
               npc.onlineState = 1;
            }

            // The note field exists only when resType is 101. It must be read for every entry,
            // including those with id 0, so the entries stay aligned.
            if(resType == 101) {
               npc.note = this.readByteString();
            }

            // Entries with id 0 are fully consumed but never added to the list.
            if(npcId != 0) {
               Assets.npcList.addElement(npc);
            }
         }

         // The resType selects the window and the show mode. Types 3 and 2 push their windows,
         // while the others open theirs. An unknown resType opens nothing, but the state is still
         // set and loading hidden.
         if(resType == 0) {
            if(!GameState.isScreenOpen(62)) {
               GameState.openScreen(62);
            }

            Assets.show((byte)8);
         } else if(resType == 101) {
            if(!GameState.isScreenOpen(81)) {
               GameState.openScreen(81);
            }

            Assets.show((byte)15);
         } else if(resType == 4) {
            if(!GameState.isScreenOpen(62)) {
               GameState.openScreen(62);
            }

            Assets.show((byte)2);
         } else if(resType == 100) {
            if(!GameState.isScreenOpen(62)) {
               GameState.openScreen(62);
            }

            Assets.show((byte)10);
         } else if(resType == 1) {
            if(!GameState.isScreenOpen(62)) {
               GameState.openScreen(62);
            }

            Assets.show((byte)9);
         } else if(resType == 3) {
            if(!GameState.isScreenOpen(55)) {
               GameState.openScreen(55);
            }

            Assets.show((byte)1);
         } else if(resType == 2) {
            if(!GameState.isScreenOpen(53)) {
               GameState.openScreen(53);
            }

            Assets.show((byte)0);
         }

         GameState.repaintCount = 3;
         GameState.hideLoading();
         break;
      }
      case 2100:
         this.requestObjectData();
         break;
      case 2101:
         this.handleLeaveView();
         break;
      case 2102:
         this.handlePlayerEnter();
         break;
      case 2103:
         this.handlePlayerUpdate();
         break;
      case 2104:
         this.handleMonsterEnter();
         break;
      case 2105:
         this.handleMonsterUpdate();
         break;
      case 2107:
         this.handleMountInfo();
         break;
      case 2108:
         this.handleAttack();
         break;
      case 2109:
         this.handleDeath();
         break;
      case 2110:
         this.handleRespawn();
         break;
      case 2112:
         this.handleEnterMap();
         break;
      case 2113:
         this.readPlayerData(true);
         break;
      case 2114:
         this.handleDialog();
         break;
      case 2601:
         this.handleReceiveList();
         break;
      case 2605:
         this.handleSetRank();
         break;
      case 2609:
         this.handleClearRank();
         break;
      case 2611:
         this.handleUpdateRank();
         break;
      case 2700: {
         byte count = this.readByte();
         // The character set is replaced only when the count equals the existing array length.
         // Otherwise its bytes are left unread.
         if(count == MenuScreen.savedIndices.length) {
            for(int i = 0; i < count; ++i) {
               MenuScreen.savedIndices[i] = this.readByte();
            }
         }
         break;
      }
      case 2705:
         BaseScreen.load(new BufferSlice(this.buffer, this.readOffset));
         break;
      case 2707:
         this.readItemTable();
         break;
      case 2709: {
         ItemDef item;
         if((item = ItemDef.findById(this.readUnsignedShort())) != null) {
            item.remove(false);
         }
         break;
      }
      case 2710:
         ItemDef.serverTotal = this.readInt();
         break;
      case 2711:
         // This loop runs exactly once and fills only counters[0].
         for(int i = 0; i <= 0; ++i) {
            GameState.counters[0] = this.readInt();
         }
         break;
      case 2712:
         MenuScreen.addToHistory(BaseScreen.findPlayer(this.readInt()));
         break;
      case 3007:
         this.handleNpcTalk();
         break;
      case 3050:
         this.handleTimer();
         break;
      case 3100:
         GameState.hideLoading();
         GameState.showNotice(this.readByteString());
         break;
      case 3110:
         this.readCityInfo();
         break;
      case 3200:
         this.handleReceiveMatrix();
         break;
      case 3201:
         this.handleReceiveStyle();
         break;
      case 3301:
         this.handleShowStat();
         break;
      case 4050:
         GameState.extraEnabled = this.readByte() == 1;
         break;
      case 4101:
         this.handleWindowResult();
         break;
      case 4300:
         GameState.noticeQueue.addElement(this.readByteString());
         break;
      case 5500:
         this.handleLogout();
         break;
      case 10000: {
         byte code = this.readByte();
         if(code == 1) {
            ConnectionState.proxyEnabled = true;
            // Position 4 is the first payload byte. Bytes 0 to 3 are left for the length and
            // command header, which are filled in after the payload.
            this.writePos = 4;
            if(this.enabled) {
               // When enabled, marker 2 is followed by proxyAddress split big-endian, high byte
               // first. An address of 0x0A000001 goes out as 10, 0, 0, 1.
               this.outBuffer[this.writePos++] = 2;
               this.outBuffer[this.writePos++] = (byte)(ConnectionState.proxyAddress >>> 24);
               this.outBuffer[this.writePos++] = (byte)(ConnectionState.proxyAddress >>> 16);
               this.outBuffer[this.writePos++] = (byte)(ConnectionState.proxyAddress >>> 8);
               this.outBuffer[this.writePos++] = (byte)ConnectionState.proxyAddress;
            } else {
               // When not enabled, marker 1 is followed by four zero bytes, so the frame keeps the
               // same 9-byte size.
               this.outBuffer[this.writePos++] = 1;
               this.outBuffer[this.writePos++] = 0;
               this.outBuffer[this.writePos++] = 0;
               this.outBuffer[this.writePos++] = 0;
               this.outBuffer[this.writePos++] = 0;
            }

            // header: total length, then command 10001
            this.outBuffer[2] = 39;
            this.outBuffer[3] = 17;
            // The length in bytes 0 and 1 counts the whole frame, header included. The payload is
            // one marker byte plus four address bytes, so writePos ends at 9 and the bytes are 0
            // and 9.
            short frameLength = this.writePos;
            this.outBuffer[0] = (byte)(frameLength >> 8);
            this.outBuffer[1] = (byte)frameLength;
            this.sendBytes(this.outBuffer, this.writePos);
         } else {
            // Any code other than 1 turns the proxy off and marks the connection ready at once,
            // and no reply is sent.
            ConnectionState.proxyEnabled = false;
            this.connection.proxyReady = true;
         }
         break;
      }
      case 10002:
         this.connection.proxyReady = true;
         break;
      case 10003: {
         byte code = this.readByte();
         GameState.showAlert(GameState.getText(778) + code);
         // After the alert with the code, the connection is closed.
         this.connection.close();
         break;
      }
      default:
         handled = false;
         break;
      }

      return handled;
   }

    private void readShopCatalog() {
        byte kind;
        if ((kind = readByte()) == 0) {
            byte flags = readByte();
            int resetPanel = flags >> 4 == 1 ? 1 : 0;
            if (resetPanel == 1) {
                GameState.pendingPanel = null;
            }

            Inventory.shopBuys = (flags & 1) == 1;
            Inventory.showNames = (flags & 2) == 2;
            readUnsignedShort();
            byte sceneIndex = readByte();
            Inventory.startIndex = readUnsignedShort();
            String lastName = readString();
            readString();
            Inventory.goodsList.removeAllElements();
            byte nameCount;
            Inventory.tabCount = nameCount = readByte();
            Inventory.tabTexts = new String[nameCount];
            int[] ids;
            Inventory.tabIds = ids = new int[nameCount];
            for (int index = 0; index < nameCount; index++) {
                String name = readString();
                Inventory.tabTexts[index] = name;
                Inventory.goodsList.addElement(null);
                ids[index] = index;
            }

            Inventory.serial = readLong();
            Inventory.tabIds = ids;
            Inventory.shopType = sceneIndex;
            GameState.setScreen(2, true);
            GameState.lastName = lastName;
            // The shop shows an empty list beside the bag until its first page comes.
            GameState.shopStock = new Inventory(0, 0, 1);
            GameState.shopStock.setLayout(3, 8, 34, 70);
            GameState.secondary = GameState.bag;
            GameState.focused = null;
            return;
        }

        if (GameState.isLoading()) {
            GameState.hideLoading();
        }

        if (GameState.isScreenOpen(47) && 2 == GameState.screenMode) {
            byte slot = readByte();
            byte showCount = readByte();
            Inventory existing;
            if (slot >= 0 && slot < Inventory.goodsList.size()
                    && (existing = (Inventory) Inventory.goodsList.elementAt(slot)) == null) {
                Inventory.tabIndex = slot;
                byte abilityCount = readByte();
                Inventory panel;
                if (Inventory.isShopBuyView()) {
                    (panel = new Inventory(0, abilityCount, 1)).setLayout(4, 2, 20, 62);
                } else {
                    (panel = new Inventory(0, abilityCount, 1, GameState.getText(915)))
                            .setLayout(3, 8, 34, 70);
                }

                panel.showCount = showCount == 1;

                for (int index = 0; index < abilityCount; index++) {
                    BufferSlice slice;
                    Ability ability = Ability.read(slice = new BufferSlice(buffer, readOffset));
                    readOffset += slice.size();
                    ability.skillId = readInt();
                    short levelRequired = readRawShort();
                    ability.label = readString();
                    if (levelRequired != -1) {
                        ability.levelReq = levelRequired;
                    }

                    ability.slot = (byte) index;
                    panel.putGoods(ability, ability.slot);
                }

                if (slot < Inventory.goodsList.size() && slot >= 0) {
                    Inventory.goodsList.setElementAt(panel, slot);
                }

                GameState.shopStock = panel;
                if (!Inventory.isShopBuyView()) {
                    GameState.shopStock.selected = true;
                }

                if (GameState.focused != null) {
                    (GameState.focused = GameState.shopStock).refresh();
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
            GameState.hideLoading();
            return;
        }

        if (SlotScreen.saveGrid[page] == null) {
            SlotScreen.saveGrid[page] = new SaveRecord[count];
        }

        SlotScreen.pageCount = pageCount;

        for (int index = 0; index < count; index++) {
            int recordIndex = readInt();
            String text = readByteString();
            int valueA = readByte() & 0xff;
            int valueB = readByte() & 0xff;
            int valueC = readByte() & 0xff;
            if (index >= SlotScreen.saveGrid[page].length) {
                continue;
            }

            SlotScreen.saveGrid[page][index] = new SaveRecord();
            SlotScreen.saveGrid[page][index].id = recordIndex;
            SlotScreen.saveGrid[page][index].name = text;
            SlotScreen.saveGrid[page][index].valueA = valueA;
            SlotScreen.saveGrid[page][index].valueB = valueB;
            SlotScreen.saveGrid[page][index].valueC = valueC;
        }

        GameState.totalPages = pageCount;
        GameState.pageIndex = 0;
        if (GameState.currentPage > page) {
            GameState.pageIndex = count - 1;
        }

        GameState.currentPage = page;
        GameState.hideLoading();
        // The list has come: the slot screen shows it.
        SlotScreen.pendingAction = 1;
        SlotScreen.onAction();
    }

    private void readPlayerEntries() {
        Enemy.resetMarks();
        int group = SlotScreen.optionRowX;
        byte count = readByte();

        for (int index = 0; index < count; index++) {
            int id = readInt();
            String name = readString();
            byte level = readByte();
            int packed;
            int job = (packed = readUnsignedByte()) & 0x7f;
            int gender = packed >> 7;
            byte rank = readByte();
            byte mood = readByte();
            int power = readInt();
            Enemy enemy;
            if ((enemy = BaseScreen.findInList(GameState.enemies, id)) == null) {
                enemy = new Enemy();
                GameState.enemies.addElement(enemy);
            }

            enemy.setup(name, id, (byte) job, (byte) 0);
            enemy.sex = (byte) gender;
            enemy.rank = rank;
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
            int itemId = readUnsignedShort();
            int value = readUnsignedByte();
            ItemDef item;
            if ((item = ItemDef.findById(itemId)) != null) {
                item.value = value;
            }
        }

    }

    private void readServerInfo() {
        byte flag;
        if ((flag = readByte()) == 0) {
            GameState.debugFlag = false;
        } else {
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

    public final void sendProfileOption(int entryId) {
        writeHeader(0, (short) 3005);
        writeInt(GameState.profileId);
        writeInt(GameState.profileGroupId);
        writeInt(GameState.profileThirdValue);
        writeInt(entryId);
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
                GameState.profileEntries[index] = (index + 1) + "." + GameState.getText(0, entryId);
            }
        }

        GameState.profileLoaded = true;
        GameState.showProfile();
    }

    private void readMessageBox() {
        byte type = readByte();
        String name = readUtf8(0, readInt());
        if (type == 1) {
            GameState.showMessage(name + GameState.getText(0, 97), true);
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

    private void readTeamMemberState() {
        int id = readInt();
        byte state = readByte();
        Enemy enemy;
        if ((enemy = BaseScreen.findPlayer(id)) != null) {
            enemy.state = state;
        }

        Enemy listed;
        if ((listed = BaseScreen.findInList(GameState.teamMembers, id)) != null) {
            listed.state = state;
            GameState.repaintCount = 3;
        }

    }

    private void skipThreeValues() {
        readInt();
        readInt();
        readInt();
    }

    private void readDialogRequest() {
        int id = readInt();
        stringLength = readInt();
        String name = readUtf8(0, stringLength);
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
                if (GameState.isBusy()) {
                    sendTaskQuery(id);
                } else {
                    GameState.showConfirm(2, GameState.getLabel(177),
                            "^b" + name + "^b" + GameState.getLabel(167), 4, 30000L);
                }
            }

        }
    }

    private void readTeamMemberJoin() {
        int leaderId = readInt();
        int id = readInt();
        int packed;
        int job = (packed = readUnsignedByte()) & 0x7f;
        int gender = packed >> 7;
        int level = readUnsignedByte();
        int rank = readUnsignedByte();
        int hp = readUnsignedByte();
        int mp = readUnsignedByte();
        String name = readString();
        GameState.showMessage(name.trim() + GameState.getText(0, 166), true);
        Enemy.leaderId = leaderId;
        Enemy member;
        if ((member = BaseScreen.findInList(GameState.teamMembers, id)) == null) {
            member = new Enemy();
            GameState.teamMembers.addElement(member);
        }

        member.sex = (byte) gender;
        member.setup(name, id, (byte) job, (byte) level);
        member.attributes[14] = 100;
        member.attributes[15] = 100;
        member.setHp(hp);
        member.setMp(mp);
        member.rank = (byte) rank;
        member.mood = 1;
        member.refresh(2);
        Enemy.registerMember(id);
        if (id == Enemy.ownId) {
            member.state = 2;
        } else {
            member.state = 1;
        }

        GameState.updateTeamPanel();
    }

    private void readTeamMemberLeave() {
        int id;
        if ((id = readInt()) == GameState.player.id) {
            Enemy.clearTeam();
            GameState.showMessage(GameState.getText(899) + GameState.getText(0, 171), true);
        } else {
            for (int index = 0; index < GameState.teamMembers.size(); index++) {
                BaseScreen member;
                if ((member = (Enemy) GameState.teamMembers.elementAt(index)) != null
                        && member.id == id) {
                    Enemy.removeEnemy(id, 2);
                    GameState.teamMembers.removeElementAt(index);
                    GameState.showMessage(member.name + GameState.getText(0, 171), true);
                }
            }
        }

    }

    private void readTeamMemberAway() {
        int id = readInt();
        Enemy enemy;
        if ((enemy = BaseScreen.findPlayer(id)) != null) {
            enemy.state = 2;
        }

        Enemy listed;
        if ((listed = BaseScreen.findInList(GameState.teamMembers, id)) != null) {
            listed.state = 2;
        }

    }

    private void readTeamResult() {
        int result;
        if ((result = readUnsignedByte()) == 5
                || result == 6 || result == 13) {
            Enemy.clearTeam();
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
            Enemy.resetView();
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
        if ((screen = GameState.findUnit(id)) != null) {
            if (screen.isMonster() || screen.isFriend()) {
                short duration = readRawShort();
                int speed = 1;
                BaseScreen mover;
                if (screen.isMonster()) {
                    mover = (StatusPanel) screen;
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
        if ((screen = GameState.findUnit(id)) != null) {
            if (!BaseScreen.isSamePos(newX, newY)) {
                screen.posX = newX;
                screen.posY = newY;
            }

            if (screen == GameState.player) {
                GameState.player.stop();
                Enemy.resetView();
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
        Inventory.refreshFocus();
    }

    private void readStats() {
        for (int index = 0; index < 37; index++) {
            if (index == 14) {
                GameState.player.setStat(index, readInt());
            } else {
                int value = readUnsignedShort();
                GameState.player.setStat(index, value);
            }
        }

    }

    private void readPropertyChanges() {
        boolean showChanges = readByte() == 1;
        Enemy player = GameState.player;
        if (showChanges) {
            Ability.infoText = "";
        }

        int changedCount = 0;
        int count = readUnsignedByte();

        for (int index = 0; index < count; index++) {
            int property = readUnsignedByte();
            int value;
            if (property == 14) {
                value = readInt();
            } else {
                value = readUnsignedShort();
            }

            if (property < 0 || property >= player.attributes.length || property >= StatText.names.length) {
                continue;
            }

            int delta;
            if ((delta = value - player.attributes[property]) != 0) {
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
                    amount = prefix + StringUtil.percent(Math.abs(delta));
                }

                if (showChanges) {
                    if (delta > 0) {
                        Ability.show("^g" + label + (char) arrow + amount + "^g");
                    } else {
                        Ability.show("^r" + label + (char) arrow + amount + "^r");
                    }
                }
            }

            player.attributes[property] = value;
        }

        Inventory.refreshFocus();
        if (changedCount > 0 && showChanges && GameState.isScreenOpen(47)) {
            Inventory.openInfo(true, true);
        }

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
            if ((npc = BaseScreen.findNpc(id)) != null) {
                if (npc.npcState != 0 && state == 0) {
                    GameState.npcChanged = true;
                    GameState.listChanged = true;
                    if (GameState.sceneMode != 0) {
                        GameState.panelChanged = true;
                    }
                }

                npc.npcState = state;
            }
        }

        for (int index = 0; index < BaseScreen.npcs.size(); index++) {
            FriendEntry npc;
            if ((npc = (FriendEntry) BaseScreen.npcs.elementAt(index)) != null) {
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

                int size = Quest.quests.size();

                for (int questIndex = 0; questIndex < size; questIndex++) {
                    Quest quest;
                    DialogLine line;
                    if ((quest = (Quest) Quest.quests.elementAt(questIndex)) != null
                            && quest.groupId == npc.triggerId && quest.rewards.size() > 0
                            && (line = (DialogLine) quest.rewards.elementAt(0)) != null) {
                        line.mapId = npc.mapId;
                        line.x = npc.posX;
                        line.y = npc.posY;
                    }
                }
            }
        }

    }

    private void readQuestAdded() {
        GameState.listChanged = true;
        GameState.panelChanged = true;
        BufferSlice slice = new BufferSlice(buffer, readOffset);
        Quest quest;
        (quest = new Quest()).readFrom(slice, this);
        quest.markNew(cmdId == 615);
        Quest.quests.addElement(quest);
        // The wire holds no count for the item goals: the bag gives it.
        quest.refreshItemGoals(false);
        if (quest.timeLimitMs != 0) {
            for (int index = 0; index < GameState.trackedQuests.size(); index++) {
                Quest tracked;
                if ((tracked = (Quest) GameState.trackedQuests.elementAt(index)) != null && tracked.id == quest.id) {
                    GameState.trackedQuests.removeElementAt(index);
                }
            }

            GameState.trackedQuests.addElement(quest);
        }

        if (cmdId == 615) {
            GameState.questDesc = quest.description;
            GameState.openScreen(68);
            if (Enemy.target != null && Enemy.target.isFriend()) {
                FriendEntry focus;
                if ((focus = (FriendEntry) Enemy.target) != null) {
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

    private void readQuestRemoved() {
        GameState.listChanged = true;
        GameState.panelChanged = true;
        short id;
        Quest.removeById(id = readRawShort());
        int size = Quest.quests.size();
        if (GameMenu.entryCursor >= size) {
            GameMenu.entryCursor = size - 1;
        }

        if (GameState.trackedQuests.size() > 0) {
            for (int index = 0; index < GameState.trackedQuests.size(); index++) {
                Quest tracked;
                if ((tracked = (Quest) GameState.trackedQuests.elementAt(index)).id == id) {
                    GameState.trackedQuests.removeElementAt(index);
                }
            }
        }

    }

    public final void readQuestRewards(Quest quest) {
        quest.firstReward = readInt();
        quest.secondReward = readInt();
        quest.thirdReward = readInt();
        quest.fourthReward = readInt();
        quest.fifthReward = readInt();
        quest.sixthReward = readInt();
        quest.seventhReward = readInt();
        readQuestItems(quest.primaryItems, quest);
        readQuestItems(quest.secondaryItems, quest);
    }

    private void readQuestItems(Vector entries, Quest quest) {
        entries.removeAllElements();
        byte count = readByte();
        if (entries == quest.primaryItems) {
            GameMenu.rewardIds = new short[count];
        }

        for (int index = 0; index < count; index++) {
            byte kind = readByte();
            int itemId = readUnsignedShort();
            String tag = "@" + kind + "@" + itemId;
            String name = readUtf8(0, readByte());
            short amount = readRawShort();
            entries.addElement(name + " x " + amount + tag);
            if (entries == quest.primaryItems) {
                GameMenu.rewardIds[index] = readRawShort();
            }
        }

    }

    private void readFamilyResult() {
        // If no loading popup is showing, nothing in the packet is read and the menu is left as it
        // was.
        if (GameState.isLoading()) {
            GameState.hideLoading();
            GameState.closeDialog();
            if (GameState.isScreenOpen(7)) {
                // Returns with the loading popup already closed but the rest of the packet unread.
                if (GameState.menuMode != 1) {
                    return;
                }
            }
            if (Enemy.target != null) {
                GameState.menuOwner = Enemy.target.name;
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
            GameState.menuContent = StringUtil.split(this.readUtf8(0, this.readUnsignedShort()), "$");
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
                    item.label = this.readUtf8(0, size);
                }
                leftMenuItems.addElement(item);
                if (styleGroup == 1) {
                    GameState.highlightCount++;
                }

            }
            GameState.menuParam = this.readInt();
            // The command count is a signed byte, so a negative count throws when the array is
            // created.
            String[] cmdArray = new String[this.readByte()];
            int[] intParams = new int[cmdArray.length];

            for (int i = 0; i < cmdArray.length; i++) {

                byte size = this.readByte();
                if (size >= 0) {
                    cmdArray[i] = this.readUtf8(0, size);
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
                    GameState.addMenuItem(GameState.getText(0, 270), 20013, 0, startIndex);
                    GameState.addMenuItem(GameState.getText(0, 271), 20000, 0, startIndex + 1);
                    break;
                case 2:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(0, 273), 20001, 0, startIndex);
                    break;
                case 3:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(0, 272), 20002, 0, startIndex);
                    break;
                case 4:
                    GameState.setMenuSize(startIndex + 4);
                    GameState.addMenuItem(GameState.getText(0, 270), 20013, 0, startIndex);
                    GameState.addMenuItem(GameState.getText(0, 271), 20000, 0, startIndex + 1);
                    GameState.addMenuItem(GameState.getText(0, 272), 20002, 0, startIndex + 2);
                    break;
                case 6:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(917), 20005, 0, startIndex);
                    break;
                case 5:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(0, 269), 20004, 0, startIndex);
                    break;
                case 8:
                    GameState.setMenuSize(startIndex + 2);
                    GameState.addMenuItem(GameState.getText(918), 20000, 0, startIndex);
                    break;
                case 9:
                    GameState.setMenuSize(startIndex + 4);
                    GameState.addMenuItem(GameState.getText(0, 270), 20013, 0, startIndex);
                    GameState.addMenuItem(GameState.getText(0, 271), 20000, 0, startIndex + 1);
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
                MenuEntry entry;
                if ((entry = (MenuEntry) leftMenuItems.elementAt(i)) != null) {
                    byte styleGroup = (byte) (entry.style >> 8);
                    // Undoes the 255-minus encoding. With style 506, (byte) 506 is -6 and 255 -
                    // (-6) is 261, which casts back to 5.
                    byte labelStyle = (byte) (255 - (byte) entry.style);
                    GameState.addMenuEntry(entry.label, entry.action, styleGroup, labelStyle, i);
                }
            }
            for (int i = 0; i < cmdArray.length; i++) {
                GameState.addMenuItem(cmdArray[i], 20009, intParams[i], i + leftMenuCount);
            }
            GameState.showMenu(GameState.menuContent);
            return;
        }
    }

    private void readQuestLog() {
        byte flag;
        // Nothing is read unless bit 2 is set. Bit 1 then chooses between the full quest log
        // (clear) and one quest's details (set).
        if (((flag = this.readByte()) & 2) == 2) {

            if ((flag & 1) != 1) {
                byte count = this.readByte();
                Quest.finishedQuests.removeAllElements();

                for (int i = 0; i < count; i++) {

                    MenuEntry entry = new MenuEntry();
                    entry.action = this.readShort();
                    entry.style = this.readInt();
                    entry.state = this.readByte();
                    entry.label = this.readUtf8(0, this.readByte());
                    Quest.finishedQuests.addElement(entry);
                }
                // The log is sorted and its count updated only when it has entries, but state 9 is
                // entered even when it is empty.
                if (Quest.finishedQuests.size() > 0) {
                    Quest.sortQuests();
                    GameState.setupList(Quest.finishedQuests.size(), 10);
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
                quest.title = this.readUtf8(0, size);
                size = this.readByte();
                quest.description = this.readUtf8(0, size);
                size = this.readByte();
                quest.goal = this.readUtf8(0, size);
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
                GameState.hideLoading();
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
        // before the stored values are overwritten below.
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

        GameState.objects.removeAllElements();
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
        byte objectCount = this.readByte();
        for (int i = 0; i < objectCount; i++) {
            // 低 7 位为类型,最高位为 0 时表示荣誉
            int typeAndFlag = this.readUnsignedByte();
            // With 0x83 the type is 3 and honour is false. With 0x05 the type is 5 and honour is
            // true.
            byte type = (byte) (typeAndFlag & 0x7F);
            honour = (typeAndFlag >> 7) == 0;
            int mapId = this.readInt();
            int tileX = this.readInt();
            int tileY = this.readInt();
            String name = this.readString();
            String description = this.readString();//描述
            // With map id 0, the name is taken from the text between 【 and 】 in the
            // description. For 获得【铁剑】 the name becomes 铁剑.
            if (mapId == 0 && !description.equals("")) {
                int begIndex = description.indexOf("【");
                int endIndex = description.indexOf("】");
                if (begIndex >= 0 && endIndex >= 0 && endIndex > begIndex) {
                    name = description.substring(begIndex + 1, endIndex);
                }
            }
            GameState.addShortcut(type, tileX, tileY, mapId, name, description, (byte) 0, honour);
            new Quest();
            if (honour) {//荣誉
                Quest.addPendingNotice(mapId,
                        name, tileX, tileY);
            }
        }
        // The extra reward block is present only when this byte is exactly 1. It is always treated
        // as honour and queued as a notice.
        if (this.readByte() == 1) {
            int mapId = this.readInt();
            int tileX = this.readInt();
            int tileY = this.readInt();
            String name = this.readString();
            GameState.addShortcut((byte) 0, tileX, tileY, mapId, name, "", (byte) 1, true);
            new Quest();
            Quest.addPendingNotice(mapId, name, tileX, tileY);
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
        GameState.setState(11);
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
            GameState.closeDialog();
            short position = this.readShort();
            short direction = this.readShort();
            Enemy.clearTargets();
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
        GameState.roleTypeFlags = new byte[GameState.roleTypeCount = (byte) ClassTable.types.length];//人物总类型

        for (byte i = 0; i < GameState.roleTypeCount; i++) {
            GameState.roleTypeFlags[i] = (byte) this.readInt();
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
        byte reloginSlot = -1;
        //接收服务器角色数据
        for (byte i = 0; i < charCount; i++) {
            byte slot = this.readByte();//角色位置存放号
            ConnectionState.roleOrder[i] = i;
            // The name field has a fixed width of 33 bytes, followed by sex and one skipped byte.
            String roleName = this.readFixedName(0, 33);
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
            if (ConnectionState.roles[slot].name != null) {
                for (int ci = 0; ci < 3; ci++) {
                    if (ConnectionState.roles[ci].name == null) {
                        charData.slot = (byte) ci;
                    }
                }
            } else {
                charData.slot = slot;
            }
            // Remembers which slot holds the role whose id matches AccountData.lastGame[1], so a
            // relogin can pick it again.
            if (charId == AccountData.lastGame[1]) reloginSlot = charData.slot;
            ConnectionState.roles[charData.slot] = charData;
            new StringBuffer().append(GameState.getText(929)).append(charData.name).toString();
        }

        // On relogin with a match, that role is selected straight away and the role selection
        // screen is skipped. relogin is cleared on both paths.
        if (GameState.relogin && reloginSlot >= 0) {
            ConnectionState.selectRole(ConnectionState.roles[reloginSlot], -1);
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
        GameState.setState(10);//进入人物选择界面
        ConnectionState.setState(0);
        ConnectionState.roleCursor = 0;
        ConnectionState.rolesLoaded = true;
        LoginState.connecting = false;
        GameState.clearScreen();
        Enemy.resetView();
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
            byte slot = this.readByte();//角色位置存放号
            String roleName = this.readFixedName(0, 33);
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
            if (ConnectionState.roles[slot].name != null) {
                for (int ci = 0; ci < 3; ci++) {
                    if (ConnectionState.roles[ci].name == null) {
                        charData.slot = (byte) ci;
                    }
                }
            } else {
                charData.slot = slot;
            }
            ConnectionState.roles[charData.slot] = charData;
            ConnectionState.selectRole(charData, -1);
            return;
        }
        ConnectionState.setState(5);
        ConnectionState.sendLogin();
        if (0x02 == this.subCode) {
            GameState.showMessage(GameState.getExtraString(45));
        } else if (0x08 == this.subCode) {
            GameState.showMessage(GameState.getText(806));
        }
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
        switch (this.readUnsignedByte()) {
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
                GameState.showConfirm(22, GameState.getText(239), GameState.getText(934), 4);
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
                GameState.loginKey = this.readUtf8(0, this.readInt());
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
                if (BaseScreen.dialog != null) {
                    BaseScreen.dialog.dispose();
                }
                BaseScreen.dialog = null;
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
                    GameState.setState(10);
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
                    GameState.setState(10);
                    ConnectionState.setState(13);
                } else {
                    ConnectionState.showServers();
                }
                if (AccountData.keepAccount)
                    MessageBuffer.update(true, 1);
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
        byte itemPosition = this.readByte();
        byte itemNum = this.readByte();
        Inventory inventory = Inventory.obtain(kind, false, 0);
        // The item is looked up before its count is reduced, so the lookup sees the bag as it was
        // before this use.
        final Ability good = GameState.bag.findById(itemId);
        if (inventory != null) {
            inventory.removeCount(itemPosition, itemNum, true);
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
            if (GameState.bag.freeSlots() > 3) {
                GameState.clearWarning(21);
            }
        }
        Inventory.refreshFocus();
    }

    private void readItemAttribUpdate() {
        byte windowId;
        Inventory invent = Inventory.obtain(windowId = this.readByte(), false, 0);
        short definiteId = this.readShort();
        byte slotId = this.readByte();
        Ability good;
        if ((good = invent.get(slotId, true)) == null) {
            new StringBuffer().append("updating the attrib of goods has error  definition id ").append(definiteId).append(GameState.getText(965)).append(slotId).toString();
            return;
        }
        byte count = this.readByte();
        for (int i = 0; i < count; i++) {
            // 高 2 位为属性组,低 6 位为属性编号
            byte groupAndNumber = this.readByte();
            // bitOffset is a static field shared by readBits. It is reset for each byte so the
            // 2-bit and 6-bit fields start at that byte's own bits.
            bitOffset = 0;
            byte attribGroup = (byte) readBits(groupAndNumber, 2);
            byte attribNumber = (byte) readBits(groupAndNumber, 6);
            int attribValue = this.readInt();
            // Numbers 0 to 36 go into a lazily created 4 x 37 table indexed by group. Numbers 37
            // to 42 set single fields. Higher numbers still consume their int but are ignored.
            if (attribNumber < 37) {
                if (good.attributes == null) {
                    good.attributes = new int[4][];
                }
                if (good.attributes[attribGroup] == null) {
                    good.attributes[attribGroup] = new int[37];
                }
                good.attributes[attribGroup][attribNumber] = attribValue;
            } else if (attribNumber == 37) {
                good.count = (short) attribValue;
                if (invent == GameState.bag) {
                    ItemGridScreen.refreshSlot(definiteId);
                    Quest.updateGoalsForEvent(good.id, GameState.bag.countById(good.id));
                }
                GameState.refreshInventory(windowId);
            } else if (attribNumber == 38) {
                good.quality = (short) attribValue;
            } else if (attribNumber == 39) {
                good.durability = (short) attribValue;
                if (windowId == 1) {
                    GameState.equipment.checkDurability();
                }
            } else if (attribNumber == 40) {
                good.enhance = (byte) attribValue;
            } else if (attribNumber == 41) {
                good.bound = (byte) attribValue;
            } else if (attribNumber == 42) {
                good.record = attribValue;
            }
        }
        Inventory.refreshFocus();
    }

    private void readItemMove() {
        Inventory.refreshFocus();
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
                Ability equipped = GameState.equipment.get(equipSlot, true);
                Ability moved = GameState.bag.getSlot(bagSlot);
                GameState.bag.remove(bagSlot, true);
                // A positive swapFlag means the equipment slot was occupied. Its item moves to
                // returnSlot.
                if (swapFlag > 0) {
                    GameState.equipment.remove(equipSlot, true);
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
                Ability good = GameState.equipment.get(equipSlot, true);
                GameState.equipment.remove(equipSlot, true);
                good.slot = bagSlot;
                GameState.bag.putGoods(good, bagSlot);
            }
        }
        GameState.pendingAction = 0;
    }

    private void readTradeState() {
        // The leading byte is read and discarded.
        this.readByte();
        Inventory.gold = this.readInt();
        Inventory.refreshFocus();
    }

    private void readStatusValue() {
        // For panel kinds 0, 1 and 2 the int is not read.
        if (Inventory.panelKind != 0 && Inventory.panelKind != 1 && Inventory.panelKind != 2) {
            Inventory.statusValue = this.readInt();
        }
    }

    private void readItemExtendAttrib() {
        byte targetType = this.readByte();
        Inventory invent = Inventory.obtain(targetType, false, 0);
        short definiteId = this.readShort();
        byte slotId = this.readByte();
        Ability good;
        if ((good = invent.get(slotId, true)) == null) {
            new StringBuffer().append("updating goods extend attrib has error  definite id").append(definiteId).append(GameState.getText(965)).append(slotId).toString();
            return;
        }
        byte count = this.readByte();
        // Replaces the whole extended array. A count of 0 leaves it empty, and a negative count
        // throws.
        good.attrs = new int[count];
        for (int i = 0; i < count; i++)
            good.attrs[i] = this.readInt();
    }

    /*
     * 刷新好友状态
     */
    private void readFriendState() {
        long targetId = this.readLong();
        byte state = this.readByte();
        boolean found = false;
        for (int i = 0; i < BaseScreen.npcs.size(); i++) {
            BaseScreen entry;
            // State 1 means online. A friend coming online stops being the chat target.
            if ((entry = (FriendEntry) BaseScreen.npcs.elementAt(i)) != null && targetId == entry.id) {
                entry.online = state == 0x01;
                found = true;
                if (entry.online && GameState.chatTarget == entry) {
                    GameState.chatTarget = null;
                }
                break;
            }
        }
        // For an id not in the list, more data is requested. The id is truncated to an int.
        if (!found) {
            this.requestFullData((int) targetId);
        }
    }

    /*
     * 队伍信息
     */
    private void readTeamInfo() {
        Enemy.clearTeam();
        byte count = this.readByte();
        Enemy.teamId = this.readShort();
        int leaderId;
        Enemy.leaderId = leaderId = this.readInt();
        for (int i = 0; i < count; i++) {
            int id = this.readInt();
            // 低 7 位为等级,最高位为性别
            int flag = this.readUnsignedByte();
            int level = flag & 0x7F;
            int gender = flag >> 7;
            int spriteIndex = this.readUnsignedByte();
            int roleType = this.readUnsignedByte();
            int x = this.readUnsignedByte();
            int y = this.readUnsignedByte();
            String name = this.readString();
            Enemy role;
            // Members already in the list are updated in place by id. Others are appended.
            if ((role = BaseScreen.findInList(GameState.teamMembers, id)) == null) {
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
        GameState.hideLoading();
    }

    /**
     * 读取系统消息
     */
    private void readSystemMessage() {
        // The text is always read so the packet is consumed, but it is shown only when menu 0x2F
        // is open.
        String message = this.readString();
        if (GameState.isScreenOpen(0x2F)) {
            Inventory.openNotice(message, 0x14);
        }
        GameState.hideLoading();
    }

    private void handleSessionInit() {
        String text = this.readString();
        byte sessionType = this.readByte();
        Inventory.extraValue = sessionType;
        if (GameState.isScreenOpen(47)) {
            Inventory.openNotice(text, 22);
        }
        GameState.refreshView();
    }

    private void handleConfigLoad() {
        byte kind = this.readByte();
        byte rank = this.readByte();
        Inventory.ownerRank = rank;
        if (kind == 0) {
            byte ownerId = this.readByte();
            Inventory.ownerId = ownerId;
            GameState.playerName = this.readString();
            Inventory.statText = this.readString();
            Inventory.itemName = new StringBuffer().append(GameState.getText(968)).append(this.readString()).toString();
            GameState.panel = new Inventory(2, 10, 0);
            GameState.panel.clear();
        }
        byte slotCount = this.readByte();
        for (int i = 0; i < 10; i++) {
            Inventory.slotKeys[i] = -1;
            Inventory.slotLimits[i] = -1;
            Inventory.slotExcludeFlags[i] = -1;
        }
        for (int i = 0; i < slotCount; i++) {
            byte slot = this.readByte();
            int itemId = this.readInt();
            int count = this.readInt();
            short flags = this.readRawShort();
            short hasGoods = this.readRawShort();
            boolean slotInRange = slot >= 0 && slot < Inventory.slotKeys.length
                    && slot < Inventory.slotLimits.length && slot < Inventory.slotExcludeFlags.length;
            if (slotInRange) {
                Inventory.slotKeys[slot] = itemId;
                Inventory.slotLimits[slot] = (short) count;
                Inventory.slotExcludeFlags[slot] = flags;
            }
            if (hasGoods > 0) {
                BufferSlice slice = new BufferSlice(this.buffer, this.readOffset);
                Ability ability = Ability.read(slice);
                this.readOffset += slice.size();
                byte amount = this.readByte();
                if (!slotInRange) {
                    continue;
                }
                if (GameState.panel.getSlot(slot) != null) {
                    Inventory.transfer(false, GameState.panel, GameState.panel.getSlot(slot), GameState.panel.getSlot(slot).count);
                }
                Inventory.transferTo(true, GameState.panel, ability, amount, true, slot);
            }
        }
        byte mode = this.readByte();
        Inventory.panelKind = mode;
        byte extraCount = this.readByte();
        Inventory.extraIds = new int[extraCount];
        for (int i = 0; i < extraCount; i++) {
            int extraId = this.readInt();
            Inventory.extraIds[i] = extraId;
        }
        if (kind == 0) {
            GameState.setScreen(3, true);
            GameState.focused = GameState.bag;
            GameState.bag.refresh();
        }
        GameState.refreshView();
    }

    private void handleBattleStart() {
        byte kind = this.readByte();
        this.readByte();
        byte first = this.readByte();
        byte second = this.readByte();
        byte third = this.readByte();
        GameState.setMode(0);
        Inventory.resetSelection();
        switch (kind) {
            case 0:
                GameState.bag.sellMode = true;
                // falls through
            case 1:
                Inventory.pickFromBag(first, third, second);
                break;
            default:
                break;
        }
        GameState.repaintCount = 3;
        GameState.refreshView();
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
                GameState.showAlert(GameState.getText(969), true);
            }
        }
    }

    private void handleErrorCode2() {
        byte code = this.readByte();
        switch (code) {
            case 1:
                GameState.showMessage(GameState.getText(970));
                break;
            case 2:
                GameState.showMessage(GameState.getText(970));
                break;
            case 3:
                GameState.showMessage(GameState.getText(970));
                break;
            case 4:
                GameState.showMessage(GameState.getText(970));
                break;
            case 5:
                GameState.showMessage(GameState.getText(970));
                break;
            case 6:
                GameState.showMessage(GameState.getText(970));
                break;
            case 7:
            default:
                break;
            case 8:
                GameState.showMessage(GameState.getText(971));
                break;
            case 9:
                GameState.showMessage(GameState.getText(972));
                break;
            case 10:
                GameState.showMessage(GameState.getText(973));
                break;
            case 11:
                GameState.showMessage(GameState.getText(974));
                break;
            case 12:
                GameState.showMessage(GameState.getText(975));
                break;
            case 13:
                GameState.showMessage(GameState.getText(976));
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

    private void readCityInfo() {
        GameState.cityLoaded = true;
        this.readByte();
        byte cityId = this.readByte();
        GameState.cityId = cityId;
        String cityName = this.readByteString();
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
            String name = this.readByteString();
            GameState.cityNames[i] = name;
            int value = this.readInt();
            GameState.cityValues[i] = value;
        }
        GameState.refreshView();
        GameState.openScreen(29);
        GameState.cityPage = 0;
    }

    private void handleVisibility() {
        byte rank = this.readByte();
        boolean confirmed = GameState.showConfirm(21, GameState.getLabel(177), GameState.getText(978), 4);
        if (confirmed) {
            GameState.cityRank = rank;
        }
    }

    private void handleBagUpdate() {
        int side = 1;
        byte count = this.readByte();
        while (side <= count) {
            if (side == GameState.player.teamIndex) {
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
            String text1 = this.readByteString();
            SlotScreen.labelText1 = text1;
            String text4 = this.readByteString();
            SlotScreen.labelText4 = text4;
            String text3 = this.readByteString();
            SlotScreen.labelText3 = text3;
            int menuLeft = this.readUnsignedShort();
            SlotScreen.menuLeft = menuLeft;
            int menuBottom = this.readUnsignedShort();
            SlotScreen.menuBottom = menuBottom;
            this.readUnsignedShort();
            this.readUnsignedShort();
            byte menuRight = this.readByte();
            SlotScreen.menuRight = menuRight;
            byte menuTop = this.readByte();
            SlotScreen.menuTop = menuTop;
            this.readByte();
            BaseScreen screen = BaseScreen.findInList(GameState.enemies, SlotScreen.optionRowY);
            if (screen != null) {
                SlotScreen.labelText1 = screen.name;
            }
            GameState.player.name = SlotScreen.labelText1;
            GameState.player.slotX = SlotScreen.optionRowX;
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
                    BaseScreen screen = BaseScreen.findInList(GameState.enemies, SlotScreen.optionRowY);
                    if (screen != null) {
                        SlotScreen.labelText1 = screen.name;
                        GameState.player.name = SlotScreen.labelText1;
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
                    String text1 = this.readByteString();
                    SlotScreen.labelText1 = text1;
                    GameState.player.name = SlotScreen.labelText1;
                    break;
                case 5:
                    String text4 = this.readByteString();
                    SlotScreen.labelText4 = text4;
                    break;
                case 6:
                    String text3 = this.readByteString();
                    SlotScreen.labelText3 = text3;
                    break;
                case 7:
                    int menuLeft = this.readUnsignedShort();
                    SlotScreen.menuLeft = menuLeft;
                    break;
                case 8:
                    int menuBottom = this.readUnsignedShort();
                    SlotScreen.menuBottom = menuBottom;
                    break;
                case 9:
                    this.readUnsignedShort();
                    break;
                case 10:
                    this.readUnsignedShort();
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
            Enemy enemy = BaseScreen.findInList(GameState.enemies, id);
            if (enemy != null) {
                enemy.hp = hp;
            }
            if (GameState.player.id == id) {
                GameState.player.hp = hp;
            }
        }
    }

    private void handleEffect() {
        short index = this.readRawShort();
        short value = this.readRawShort();
        byte kind = this.readByte();
        short extra = this.readRawShort();
        String raw = this.readUtf8(0, this.readByte());
        String text = StringUtil.escapeDollar(raw, "$");
        int x = 0;
        int y = 0;
        if (index >= 0 && index < TipPopup.entries.length) {
            x = TipPopup.entries[index][0];
            y = TipPopup.entries[index][1];
        }
        TipPopup.show(x, y, value, kind, extra, text);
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
                String name = this.readByteString();
                MonsterList.names[i] = name;
                if (mode == 13) {
                    MonsterList.labels[i] = GameState.player.title;
                } else {
                    String label = this.readByteString();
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
        if (!GameState.isScreenOpen(62)) {
            GameState.openScreen(62);
        }
        Assets.applyMode(mode);
        GameState.repaintCount = 3;
        GameState.refreshView();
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
        // A check running is answered before the next one starts: what it counted since it began.
        if (TimerSystem.startTime != 0) {
            sendCollectInfo();
        }
        TimerSystem.update(first, second);
    }

    private void handleRankUpdate() {
        byte stateCode = this.readByte();
        GameState.player.stateCode = stateCode;
        GameState.messageState = 3;
        if (stateCode == 0) {
            GameState.showNotice(GameState.getText(0, 429));
        } else {
            GameState.showMessage(GameState.getText(0, stateCode + 429));
        }
    }

    private void handleStateChange() {
        int id = this.readInt();
        byte stateCode = this.readByte();
        Enemy enemy = BaseScreen.findPlayer(id);
        if (enemy != null) {
            enemy.stateCode = stateCode;
            if (enemy == GameState.player) {
                GameState.showMessage(GameState.getText(0, stateCode + 429));
            }
        }
    }

    private void handleValueUpdate() {
        int id = this.readInt();
        int value = this.readInt();
        Enemy enemy = BaseScreen.findPlayer(id);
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
        if (Quest.cachedQuests == null) {
            Quest.cachedQuests = new Vector();
        }
        Quest.cachedQuests.removeAllElements();
        byte count = this.readByte();
        for (int i = 0; i < count; i++) {
            DialogLine line = new DialogLine();
            line.name = this.readByteString();
            line.kind = this.readByte();
            line.mode = this.readByte();
            line.mapId = this.readRawShort();
            line.x = this.readRawShort();
            line.y = this.readRawShort();
            Quest.cachedQuests.addElement(line);
        }
    }

    private void handleLogout() {
        GameState.refreshView();
        this.readByteString();
        RequestClient.instance();
    }

    private void flush() {
        // Many senders write 0, or a wrong length, as the header's length: the real frame
        // length, header included, is written here little-endian, as writeShort does.
        this.outBuffer[0] = (byte) this.writePos;
        this.outBuffer[1] = (byte) (this.writePos >> 8);
        StringUtil.writeLength(this.outBuffer, 0, this.writePos);
        this.sendBytes(this.outBuffer, this.writePos);
    }

    private void sendBytes(byte[] data, int size) {
        int declaredSize = NetworkConnection.readLength(data);
        if (declaredSize != size) {
            return;
        }
        if (size >= 4) {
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
        byte[] versionBytes = StringUtil.getBytes("240W", "UTF-8");
        if (versionBytes != null) {
            byte[] textBytes = StringUtil.getBytes(text, "UTF-8");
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
                RequestHandler.getInstance().expect("REG_R", listener);
                client.send(account, GameState.encoder.encodePassword(password), GameState.accountName, 10300, mode, ServerConfig.protocolVersion, null, null, listener, request);
            } catch (Exception e) {
            }
        }
    }

    public final void sendAccountLogin(String account, String password) {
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
                RequestHandler.getInstance().expect("LOGIN_R", listener);
                client.login(account, GameState.encoder.encodePassword(password), GameState.accountName, 10300, mode, ServerConfig.protocolVersion, null, null, listener, request);
            } catch (Exception e) {
            }
        }
    }

    public final void sendChangePassword(String account, String oldPassword, String newPassword) {
        if (account != null && oldPassword != null && newPassword != null) {
            byte[] oldBytes = GameState.encoder.encodeBytes(oldPassword);
            byte[] newBytes = GameState.encoder.encodeBytes(newPassword);
            byte[] accountBytes = StringUtil.getBytes(account, "UTF-8");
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
                RequestHandler.getInstance().expect("ACTIVE_R", listener);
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
        if (text != null) {
            byte[] textBytes = StringUtil.getBytes(text, "UTF-8");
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
        this.outBuffer[this.writePos++] = (byte) (value & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (value >>> 8 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (value >>> 16 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (value >>> 24 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (value >>> 32 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (value >>> 40 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (value >>> 48 & 0xffL);
        this.outBuffer[this.writePos++] = (byte) (value >>> 56 & 0xffL);
        this.flush();
    }

    public final void sendAssetsStatus(int value) {
        int opcode = 3006;
        this.writeHeader(0, (short) opcode);
        Assets.sessionId = ByteUtil.randomNumber();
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
        Assets.optionIds = new int[count];
        Assets.optionLabels = new String[count];
        for (int i = 0; i < count; i++) {
            int itemId = this.readInt();
            Assets.optionIds[i] = itemId;
            int textId = Assets.optionIds[i];
            if (textId >= 472) {
                String label = this.readByteString();
                Assets.optionLabels[i] = new StringBuffer().append(i + 1).append(".").append(label).toString();
            } else {
                String label = GameState.getText(0, textId);
                Assets.optionLabels[i] = new StringBuffer().append(i + 1).append(".").append(label).toString();
            }
        }
        byte extraCount = this.readByte();
        Assets.extras = new int[extraCount];
        for (int i = 0; i < Assets.extras.length; i++) {
            int extra = this.readInt();
            Assets.extras[i] = extra;
        }
        if (mode == 2) {
            GameState.openScreen(52);
            Assets.applyMode((byte) target);
            Assets.dirty = true;
        } else {
            Assets.applyState(target, true);
        }
        GameState.refreshView();
    }

    public final void sendSay(int target, byte kind, String text) {
        if (text.indexOf("/-1") == -1) {
            ChatPanel.reset();
        }

        if (!ChatPanel.itemName.equals("")) {
            int marker = text.indexOf("/-1");
            ChatPanel.addLine(2, new StringBuffer().append(text.substring(0, marker)).append(ChatPanel.itemName).append(text.substring(marker + 3)).toString());
        }
        else {
            ChatPanel.addLine(2, text);
        }

        String message = new StringBuffer().append(text).append("^").append(ChatPanel.tagA).append("^").append(ChatPanel.tagB).append("^").append(ChatPanel.tagC).append("^").append(ChatPanel.tagD).append("^").append(ChatPanel.itemName).append("^").append(ChatPanel.tagE).toString();
        byte[] messageBytes = StringUtil.getBytes(message, "UTF-8");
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

        byte[] pathBytes = StringUtil.getBytes(path, "UTF-8");
        this.writeInt(pathBytes.length);
        this.writeBytes(pathBytes);
        String joined = "";
        for (int i = 0; i < ClientVersion.parts.length; i++) {
            joined = new StringBuffer().append(joined).append(ClientVersion.parts[i]).toString();
        }

        byte[] joinedBytes = StringUtil.getBytes(joined, "UTF-8");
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
            choice = GameMenu.rewardIds[GameMenu.selectedChoice];
            GameMenu.selectedChoice = -1;
        }

        this.writeShort(choice);
        GameMenu.rewardIds = null;
        this.flush();
    }

    public final void sendInt638(int value) {
        this.writeHeader(8, (short) 0x27E);
        this.writeInt(value);
        this.flush();
    }

    private void readPositionTable() {
        for (int i = 0; i < 16; i += 2) {
            int step = GameState.random.nextInt(150) + 2;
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

            StallGoods.freeCount = readByte();

            StallGoods.totalCount = readByte();
            StallGoods.values = new int[StallGoods.totalCount];

            for (int i = 0; i < StallGoods.freeCount; i++)
                StallGoods.values[i] = 0;

            // Only the non-free values travel on the wire. With freeCount 2 and totalCount 5,
            // three ints are read and values becomes {0, 0, v2, v3, v4}.
            for (int i = StallGoods.freeCount; i < StallGoods.totalCount; i++)
                StallGoods.values[i] = readInt();

            // Old entries and the highlight are dropped before the rebuild, and -1 means none is
            // highlighted.
            StallGoods.entries.removeAllElements();
            StallGoods.highlightIndex = -1;

            for (int i = 0; i < count; i++) {
                StallGoods goods = new StallGoods();

                goods.itemId = readRawShort();
                short raw = readRawShort();
                // The value is read only to move past this field so later reads stay aligned.
                readUnsignedByte();

                // the top bit of the price marks the highlighted entry
                goods.price = raw;
                if (((raw >> 15) & 1) > 0) {
                    // If several entries carry the flag, the last one wins.
                    StallGoods.highlightIndex = i;
                    // Adding 32768 clears the flag bit of the signed short. For example, raw
                    // -32668 (0x8064) gives price 100, and unflagged prices stay within 0..32767.
                    goods.price = raw - -32768;
                }

                goods.amount = readRawShort();
                // The name is prefixed by its byte length.
                goods.name = readUtf8(0, readByte());
                goods.quality = readByte();

                goods.load(goods.itemId);
                goods.setType(6);

                StallGoods.entries.addElement(goods);
            }

            GameState.setScreen(48);
            StallGoods.setMode(1);
            GameState.setupList(StallGoods.entries.size(), 5);

            StallGoods.selectedIndex = 0;
            StallGoods.shopId = 0;
        }
        // This runs for any version, so the wait ends even when the list is not parsed.
        GameState.hideLoading();
    }

    private void readShopGoods() {
        byte version = readByte();
        // Only version 1 is parsed. Other versions return after reading the version byte.
        if (version != 1) {
            return;
        }

        boolean openShop = readByte() == 1;

        // The shop inventory is created once with (3, 15, 2) and emptied on each later packet.
        if (GameState.shopStock == null)
            GameState.shopStock = new Inventory(3, 15, 2);
        else
            GameState.shopStock.clear();

        short shopId = readRawShort();
        int count = readByte();

        for (int i = 0; i < count; i++) {
            // Abilities have variable length. The slice starts at the current offset and
            // readOffset is advanced by what it consumed, so the next ability starts right after.
            BufferSlice slice = new BufferSlice(buffer, readOffset);
            Ability ability = Ability.read(slice);
            readOffset += slice.size();
            GameState.shopStock.putGoods(ability, ability.slot);
        }

        // readOffset is not moved past what readExtra consumes, so this block has to be the last
        // thing in the packet.
        BufferSlice buf = new BufferSlice(buffer, readOffset);
        StallGoods.readExtra(buf);

        GameState.refreshLayout();
        GameState.resetCursor();

        // The shop screen opens only when the packet asks, while panel 7 is shown either way.
        if (openShop) {
            GameState.setScreen(48);
            StallGoods.setMode(1);
        }

        GameState.showPanel(7, true);
        StallGoods.shopId = shopId;
        GameState.repaintCount = 3;
    }

    private void readTitledShopGoods() {
        byte version = readByte();
        if (version != 1) {
            return;
        }

        if (GameState.shopStock == null)
            GameState.shopStock = new Inventory(3, 15, 2);
        else
            GameState.shopStock.clear();

        short shopId = readRawShort();

        // The title comes before the goods, and this packet always opens the shop screen.
        StallGoods.title = readUtf8(0, readByte());
        StallGoods.titleStyle = readByte();

        int count = readByte();

        for (int i = 0; i < count; i++) {
            BufferSlice slice = new BufferSlice(buffer, readOffset);
            Ability ability = Ability.read(slice);
            readOffset += slice.size();
            GameState.shopStock.putGoods(ability, ability.slot);
        }

        GameState.refreshLayout();
        GameState.resetCursor();
        GameState.setScreen(48);
        StallGoods.setMode(1);
        GameState.showPanel(8, true);

        StallGoods.shopId = shopId;
        Inventory.resetAll();
        GameState.repaintCount = 3;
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
            if (!attackPending)
                return;
            attackPending = false;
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

            // This marks an attack as pending so a later -1/-1 call can cancel it.
            attackPending = true;
        }

        flush();
        // This counts both attacks and cancels.
        ItemDef.attackCount++;
    }

    public final void sendEmpty1268() {
        writeHeader(0, (short) 1268);
        flush();
    }

    public final void sendAbilityUse(Ability ability, BaseScreen target) {
        // While busy the request is dropped silently. During a cooldown the player gets message
        // 811 and nothing is sent.
        if (GameState.isBusy())
            return;

        if (ability.isCoolingDown()) {
            GameState.showMessage(GameState.getText(811));
            return;
        }

        // lastUseTime is set first so the cooldown tracker starts from the same timestamp.
        ability.lastUseTime = GameState.currentTime();
        GameState.cooldowns.start(ability.skillId, ability.lastUseTime);

        writeHeader(0, (short) 958);
        writeByte((byte) ability.skillId);
        writeByte(ability.slot);

        // Without a screen, 0 is sent in place of an id.
        if (target != null)
            writeInt(target.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendAbilityUseLevel(Ability ability, int level) {
        if (GameState.isBusy())
            return;

        if (ability.isCoolingDown()) {
            GameState.showMessage(GameState.getText(811));
            return;
        }

        // This starts the cooldown from ability.useTime and leaves lastUseTime unchanged, unlike
        // sendAbilityUse.
        GameState.cooldowns.start(ability.skillId, ability.useTime);

        writeHeader(0, (short) 958);
        writeByte((byte) ability.skillId);
        writeByte(ability.slot);
        writeInt(level);

        flush();
    }

    public final void sendAbilityUseAlt(Ability ability, int arg) {
        if (GameState.isBusy())
            return;

        if (ability.isCoolingDown()) {
            GameState.showMessage(GameState.getText(811));
            return;
        }

        // This updates lastUseTime but does not start the shared cooldown tracker.
        ability.lastUseTime = GameState.currentTime();

        writeHeader(0, (short) 958);
        writeByte((byte) ability.skillId);
        writeByte(ability.slot);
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

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendCurrent887() {
        writeHeader(4, (short) 887);

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendSlotAction880(int id, byte position, byte targetSlot) {
        writeHeader(13, (short) 880);

        // A leading byte of 1 means the next int is the target id, and 0 means it is
        // Inventory.ownerId.
        if (Enemy.target != null) {
            writeByte((byte) 1);
            writeInt(Enemy.target.id);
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

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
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
        if (!inShop && Inventory.goodsList.size() > 0) {
            Inventory inventory = (Inventory) Inventory.goodsList.elementAt(pos);
            if (inventory != null) {
                Inventory.tabIndex = pos;
                GameState.shopStock = inventory;
                // The open view is switched only if an inventory view is already open.
                if (GameState.focused != null) {
                    GameState.focused = GameState.shopStock;
                    GameState.focused.refresh();
                }
                return;
            }
        }

        Inventory.ownerId = id;

        writeHeader(0, (short) 952);

        // With an active target, the target's id replaces id as owner, and the leading byte tells
        // which one was sent.
        if (Enemy.target != null) {
            writeByte((byte) 1);
            Inventory.ownerId = Enemy.target.id;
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

    /** Puts the bag item id at slot on the role targetId (pet gear). */
    public final void putOnTo(int targetId, int id, byte slot) {
        writeHeader(0, (short) 961);
        writeInt(targetId);
        writeShortValue(id);
        writeByte(slot);
        flush();
    }

    /** Takes the item id at slot off the role targetId (pet gear). */
    public final void takeOffFrom(int targetId, int id, byte slot) {
        writeHeader(0, (short) 963);
        writeInt(targetId);
        writeShortValue(id);
        writeByte(slot);
        flush();
    }

    public final void sendIdBytes956(int id, byte a, byte b) {
        writeHeader(8, (short) 956);
        writeShortValue(id);
        writeByte(a);
        writeByte(b);
        flush();
    }

    public final void sendAbilityFlag984(Ability item, boolean equip, byte flag) {
        writeHeader(0, (short) 984);

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
        else
            writeInt(0);

        // With equip only the single byte 1 follows, so item is not read and may be null.
        if (equip) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(flag);
            writeByte((byte) item.skillId);
            writeByte(item.slot);
        }

        flush();
    }

    public final void sendAbilityFlag962(Ability item, boolean equip, byte flag) {
        writeHeader(0, (short) 962);

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
        else
            writeInt(0);

        if (equip) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(flag);
            writeByte((byte) item.skillId);
            writeByte(item.slot);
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

    public final void sendTradeOffer904(int money, Inventory offer) {
        // The inventory is released and cooldowns are refreshed before the packet is flushed.
        offer.clearLocks();

        writeHeader(0, (short) 904);
        writeInt(money);
        GameState.bag.writeLocked();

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

    /** Buys n units of what the role view's amount dialog offers. */
    public final void buyFeature(int n) {
        writeHeader(0, (short) 979);
        writeInt(n);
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

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendCurrentBytes968(byte kind, int id, byte flag, int level) {
        writeHeader(12, (short) 968);

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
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

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
        else
            writeInt(0);

        writeByte(kind);
        writeInt(level);
        flush();
    }

    public final void sendLongCommand2900(
            byte inicata, String tid, byte strl, byte mult, int secondary,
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

        int len = tid.length() + 1 + 1 + 1 + 2 + 1 + 4;

        writeHeader(len, (short) 2900);

        writeByte((byte) 11);
        writeByte(inicata);
        writeByteString(tid);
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

    public final void sendTriple2901(byte i, int inicata, int tid, int strl) {
        writeHeader(14, (short) 2901);

        writeByte(i);
        writeByte((byte) inicata);
        writeInt(tid);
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


    public final void sendToggle(int panelKind) {
        sendToggleFlag(panelKind, true, (byte) 1);
    }

    public final void sendToggleFlag(int panelKind, boolean toggle, byte set) {
        if (toggle)
            writeHeader(0, (short) 1073);
        else
            writeHeader(0, (short) 1070);

        writeByte((byte) panelKind);
        // The handler runs before flush, so its effect is applied before the packet leaves.
        GameState.panel.writeAll(set);
        flush();
    }

    public final void sendIdValue1075(int itemId, byte slot, int value) {
        writeHeader(0, (short) 1075);
        writeByte((byte) value);
        writeInt(itemId);
        writeByte(slot);
        flush();
    }

    public final void sendStateChange(int panelKind, int itemId, byte serial, short stackId) {
        sendStateFull1080(panelKind, itemId, serial, stackId, true, false, 0, 0, 0);
    }

    public final void sendStateReset(int panelKind) {
        // This sends at most once per dirty mark, and the flag is cleared before sending.
        if (Inventory.dirty) {
            Inventory.dirty = false;
            sendStateFull1080(panelKind, 0, (byte) 0, (short) 0, false, false, 0, 0, 0);
        }
    }

    public final void sendStateFull1080(
            int panelKind, int itemId, byte serial, short stackId, boolean set, boolean dor,
            int t, int start, int count) {

        writeHeader(0, (short) 1080);

        writeByte((byte) panelKind);
        writeInt(itemId);
        writeByte(serial);
        writeByte((byte) stackId);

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

        if (Enemy.target != null)
            writeInt(Enemy.target.id);
        else
            writeInt(0);

        flush();
    }

    public final void sendTargetChange(BaseScreen target) {
        // Null counts as id 0. The counter starts at 0, so a null before any other object sends
        // nothing.
        int targetId = target == null ? 0 : target.id;

        if (lastTargetId == targetId)
            return;

        // The id is stored even when no packet goes out below, so coming back to that object stays
        // silent.
        lastTargetId = targetId;

        // Only none, an NPC, a player or a monster is reported.
        if (target == null
                || target.isFriend()
                || target.isPlayer()
                || target.isMonster())
        {
            writeHeader(8, (short) 2115);
            writeInt(targetId);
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
            writeShort(StallGoods.shopId);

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

	private void handleStallOpened() {
		if (this.readByte() == 1) {
			GameState.showMessage(GameState.getText(980), true);
			short stallId = this.readRawShort();
			StallGoods.currentId = this.readByte();
			String title = this.readUtf8(0, this.readByte());
			byte style = this.readByte();
			byte color = this.readByte();
			byte icon = this.readByte();
			GameState.player.openStall(stallId, title, style, color, icon);
		}
	}

	private void handleStallClosed() {
		if (this.readByte() == 1) {
			GameState.showMessage(GameState.getText(981), true);
			GameState.player.closeStall();
			StallGoods.currentId = -1;
		}
	}

	private void handleOtherStallOpened() {
		if (this.readByte() == 1) {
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

	private void handleOtherStallClosed() {
		Enemy enemy;

		if (this.readByte() == 1 && (enemy = BaseScreen.findPlayer(this.readInt())) != null) {
			enemy.closeStall();
		}
	}

	private void handleStallGrade() {
		if (this.readByte() == 1) {
			short index = this.readRawShort();
			byte grade = this.readByte();
			StallGoods shop = null;

			if (index < StallGoods.entries.size()) {
				shop = (StallGoods) StallGoods.entries.elementAt(index);
			}

			if (shop != null) {
				shop.grade = grade;
			}

			GameState.showMessage(StringUtil.format(GameState.getText(982), String.valueOf(grade)), true);
		}
	}

	private void handleShowMessage() {
		if (this.readByte() == 1) {
			// This byte is read only to skip it.
			this.readByte();
			int amount = this.readInt();
			Enemy enemy;

			if ((enemy = BaseScreen.findPlayer(this.readInt())) != null) {
				if (enemy == GameState.player) {
					GameState.showMessage(GameState.getText(983) + amount + "！", true);
				}

				// The window closes for any known player once the amount exceeds 10, not only for
				// the local player.
				if (amount > 10) {
					GameState.clearWarning(3);
				}
			}
		}
	}

	private void handleCheckLevel() {
		if (this.readByte() == 1) {
			int index = this.readInt();
			int amount = this.readInt();
			// The element is looked up only when the index is in range, and the result is not
			// used.
			if (index < StallGoods.entries.size() && index >= 0) {
				StallGoods.entries.elementAt(index);
			}

			// Up to 10 opens the window. The hint appears only below level 30.
			if (amount <= 10) {
				GameState.setWarning(3);
				if (GameState.player.level < 30) {
					TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(395));
				}

			}
			else if (amount > 10) {
				GameState.clearWarning(3);
			}
		}
	}

	private void handleResetScene() {
		if (this.readByte() == 1) {
			GameState.showMessage(GameState.getText(984), true);
			closeStallEditor();
		}
	}

	private void handleStallTitle() {
		if (this.readByte() == 1) {
			short stallId;
			// The title is changed only when the reply names the stall being edited. A failure
			// flag resets the shop state instead.
			if ((stallId = this.readRawShort()) != -1 && stallId == StallGoods.currentId) {
				byte length = this.readByte();
				GameState.player.stallInfo.title = this.readUtf8(0, length);
			}

			GameState.showMessage(GameState.getText(985), true);
			closeStallEditor();
		}
		else {
			GameState.showMessage(GameState.getText(986), true);
			StallGoods.reset(1);
		}
	}

	private void handleOtherStallTitle() {
		Enemy enemy;

		if (this.readByte() == 1 && (enemy = BaseScreen.findPlayer(this.readInt())) != null && enemy.stallInfo != null) {
			byte length = this.readByte();
			enemy.stallInfo.title = this.readUtf8(0, length);
		}
	}

	/** Leaves the stall editor once the server has taken the change: its screen is closed. */
	private void closeStallEditor() {
		GameState.closeScreen();
	}

	public final void sendFlag(byte value) {
		this.writeHeader(4, (short) 2600);
		this.writeByte(value);
		this.flush();
		GameState.showLoading();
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
		GameState.hideLoading();
		if (this.readByte() == 1) {
			byte type = this.readByte();
			Vector entries = new Vector();
			Vector values = new Vector();
			// A negative count read from the short yields no entries.
			for (int index = 0, count = this.readRawShort(); index < count; ++index) {
				// Type 2 carries pairs of strings. Every other type carries rank records.
				if (type == 2) {
					entries.addElement(this.readByteString());
					values.addElement(this.readByteString());
				}
				else {
					RankRecord entry = new RankRecord();
					entry.order = this.readUnsignedShort();
					entry.id = this.readInt();
					entry.value = this.readInt();
					entry.name = this.readByteString();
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
				RankRecord.pairValues = values;
				RankRecord.pairTotal = this.readInt();
				return;
			}

			// Only type 0 resets selection and scrolling and switches screen. A type outside 0..2
			// is parsed and then discarded.
			if (type == 0) {
				RankRecord.mainEntries = entries;
				RankRecord.selectedIndex = 0;
				RankRecord.scrollOffset = 0;
				GameState.openScreen(70);
				RankRecord.refresh(1);
				Assets.frame = 0;
			}
		}
	}

	private void handleSetRank() {
		// Flag 4 carries a rank number and a string that is read and discarded. Any other flag
		// carries a title id, and -1 clears the title.
		if (this.readByte() != 4) {
			if (this.readInt() != -1) {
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
			GameState.player.titleRank = this.readRawShort();
			this.readByteString();
		}
	}

	private void handleClearRank() {
		if (this.readByte() == 4) {
			GameState.player.titleRank = -1;
		}
	}

	private void handleUpdateRank() {
		Enemy enemy;
		// When the player is not found, the remaining fields are left unread.
		if (this.readByte() != 4) {
			if ((enemy = BaseScreen.findPlayer(this.readInt())) != null) {
				if (this.readInt() != -1) {
					enemy.titleId = this.readInt();
					enemy.titleLevel = this.readInt();
					enemy.titleName = this.readUtf8(0, this.readByte());
				}
				else {
					enemy.titleName = null;
				}
			}
		}
		else if ((enemy = BaseScreen.findPlayer(this.readInt())) != null) {
			enemy.titleRank = this.readRawShort();
		}
	}

	/**
	 * The size passed to writeHeader is the payload byte count plus 4. Here the payload is
	 * 1+4+2+1+1+1 = 10 bytes plus the text, giving length + 14.
	 */
	public final void sendChatMessage(int id, int kind, String text, byte flag) {
		byte[] bytes = StringUtil.getBytes(text, "UTF-8");
		int length = bytes.length;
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
		byte[] bytes = StringUtil.getBytes(text, "UTF-8");
		int length = bytes.length;
		this.writeHeader(length + 10, (short) 1200);
		this.writeInt(id);
		this.writeByte((byte) slot);
		this.writeByte((byte) length);
		this.writeBytes(bytes);
		this.flush();
	}

	public final void sendText(String text) {
		byte[] bytes = StringUtil.getBytes(text, "UTF-8");
		int length = bytes.length;
		this.writeHeader(length + 5, (short) 1203);
		this.writeByte((byte) length);
		this.writeBytes(bytes);
		this.flush();
	}

	private void handleInvite() {
		GameState.inviteId = this.readUnsignedInt();
		GameState.inviteLevel = this.readByte();
		GameState.inviteCode = this.readUnsignedInt();
		GameState.inviterName = this.readUtf8(0, this.readByte());
		GameState.inviteDetail = this.readUtf8(0, this.readByte());
		GameState.showConfirm(23, GameState.getText(239), "^b" + GameState.inviterName + GameState.getText(989) + GameState.inviteLevel + GameState.getText(990) + GameState.inviteDetail + "^b", 302, 30000L);
	}

	/**
	 * Rows are split on ";" and cells on ",". The column count comes from the first row only. For
	 * "a,b;c" the grid is 2x2 with cell [1][1] left null, and any extra cells in longer rows are
	 * dropped. Both counts are stored as bytes.
	 */
	private void handleReceiveMatrix() {
		String data = this.readString();
		String[] rows = StringUtil.split(data, ";");
		GameState.matrixRows = (byte) rows.length;
		GameState.matrixCols = (byte) StringUtil.split(rows[0], ",").length;
		GameState.matrixCells = new String[GameState.matrixRows][GameState.matrixCols];

		for (int row = 0; row < GameState.matrixRows; ++row) {
			for (int col = 0; col < GameState.matrixCols; ++col) {
				if (col < StringUtil.split(rows[row], ",").length) {
					GameState.matrixCells[row][col] = StringUtil.split(rows[row], ",")[col];
				}
			}
		}

		GameState.hideLoading();
	}

	private void handleReceiveStyle() {
		int uiStyle = this.readInt();
		int coin = this.readInt();
		GameState.hideLoading();
	}

	private void handleWindowResult() {
		byte result;
		// Result 1 advances to step 3 and result 0 shows an alert. Any other value only hides the
		// waiting indicator.
		if ((result = this.readByte()) == 1) {
			AccountData.setStage(3);
		}
		else if (result == 0) {
			GameState.showAlert(GameState.getText(991));
		}

		GameState.hideLoading();
	}

	private void handleOpenUI() {
		byte action = this.readByte();
		int windowId = this.readInt();
		String param = null;
		// The parameter string is present only when this byte is 1.
		if (this.readByte() == 1) {
			param = this.readByteString();
		}

		// Flag 0 opens the window and flag 1 closes it. Opening window 20 also records its open
		// time in slot 3.
		if (action == 0) {
			GameState.setWarning(windowId);
			TipPopup.show(215, 67, 180, 2, 5000, param);
			if (windowId == 20) {
				GameState.hintTimes[3] = GameState.currentTime();
			}

		}
		else if (action == 1) {
			GameState.clearWarning(windowId);
		}
	}

	private void handleShowStat() {
		AccountData.userName = this.readByteString();
		AccountData.password = this.readByteString();
		GameState.clearKeys();
		GameState.showConfirm(26, GameState.getText(992), StringUtil.format(GameState.getText(993), AccountData.userName, AccountData.password), 0);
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
		this.writeByte(flag);
		this.writeInt(id1);
		this.writeInt(id2);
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

		byte[] bytes = StringUtil.getBytes(name, "UTF-8");
		int length = bytes.length;
		this.writeHeader(length + 12, (short) 2153);
		this.writeInt(GameState.dialogId);
		this.writeInt(length);
		this.writeBytes(bytes);
		this.flush();
	}

	public final void sendStringArray(String[] values) {
		if (values == null) {
			return;
		}

		this.writeHeader(0, (short) 2154);
		this.writeInt(GameState.dialogId);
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
		return this.startConnection(host, secure, null);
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
	 * on every call either way. A connection the server closed is then let go: past the home menu
	 * it is a drop (LoginFlow.dropped).
	 */
	public final void checkTimeout() {
		if (this.connection != null && this.connection.state == 2 && this.startTime > 0L) {
			long elapsed = GameState.currentTime() - this.startTime;
			if (elapsed > 30000L) {
				this.connection.close();
			}
		}

		this.dispatchPackets();
		if (this.connection != null && this.connection.state == 0) {
			this.disconnect();
			if (GameState.getGameState() != 0) {
				LoginFlow.dropped();
			}
		}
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
			if (mapId == GameState.mapId) {
				if (withAvatar) {
					if (this.readByte() == 1) {
						byte profession = this.readByte();
						byte look = this.readByte();
						friend.avatar = new Enemy();
						friend.avatar.init("", 0, (byte) 0, look);
						friend.avatar.profession = profession;
						this.applyStats(friend.avatar, false);
					}

					byte hasTitle;
					if ((hasTitle = this.readByte()) == 1) {
						// Without an avatar the title is read and dropped, so the record reads on.
						Enemy titled = friend.avatar != null ? friend.avatar : new Enemy();
						byte length = this.readByte();
						titled.titleName = this.readUtf8(0, length);
						titled.titleId = this.readInt();
						titled.titleLevel = this.readInt();
					}
					else if (friend.avatar != null) {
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
				friend.kind = kind;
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
						GameState.showConfirm(3, GameState.getLabel(177), "^b" + challenger.name + "^b" + GameState.getLabel(283), 4, 30000L);
					}
				}
				break;
			// A start order carries arena coordinates and a time limit after the two ids.
			case 0x09:
				int arenaX = this.readUnsignedShort();
				int arenaY = this.readUnsignedShort();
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

	final void sendGameLogin() {
		if (GameState.player != null) {
			this.writeHeader(0, (short) 400);
			this.writeInt(GameState.accountId);
			this.writeInt(GameState.player.id);
			this.writeInt(GameState.player.mapId);
			this.writeShort((short) GameState.player.tileX);
			this.writeShort((short) GameState.player.tileY);
			this.writeByte(GameState.clientType);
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

	final void sendStatusFlag(byte value) {
		this.writeHeader(0, (short) 2303);
		this.writeByte(value);
		this.flush();
	}

	final void sendInventory() {
		this.writeHeader(0, (short) 2701);
		this.writeByte((byte) MenuScreen.saveFlag);
		this.writeByte((byte) MenuScreen.savedIndices.length);
		this.writeBytes(MenuScreen.savedIndices);
		this.flush();
		// The mode is reset after sending so the next inventory send starts from 0.
		MenuScreen.saveFlag = 0;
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
					ItemDef item = ItemDef.findById(items[index] & 268435455);
					item.setModified(true);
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
			this.writeByte((byte) MenuScreen.saveFlag);
			this.writeByte((byte) selections.length);

			for (int index = 0; index < selections.length; ++index) {
				this.writeShort(selections[index]);
			}

			this.flush();
			MenuScreen.active = false;
			MenuScreen.saveFlag = 0;
		}
	}

	final void sendMarkers() {
		this.writeHeader(0, (short) 2706);
		this.writeByte((byte) MenuScreen.scratch.length);
		this.writeBytes(MenuScreen.scratch);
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
		GameState.showLoading();
	}

	final void sendRetire() {
		this.writeHeader(0, (short) 4602);
		this.flush();
		GameState.showLoading();
	}

	final void sendRefresh() {
		this.writeHeader(0, (short) 4603);
		this.flush();
		GameState.showLoading();
	}

	private void handleRemoteData() {
		String data = this.readShortString();
		JsonReader reader = new JsonReader();
		// Parse or handling errors are dropped silently, and nothing is reported back.
		try {
			reader.parse(data);
			LoginRequest request = reader.root.find("[0]");
			RequestHandler.getInstance().handle(request);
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
				enemy.setStat(i, this.readRawShort());
			}
			this.readInt();
		} else {
			// a bitmask selects which of the 13 fields follow
			int mask = this.readRawShort();
			for (int i = 0; i < 13; i++) {
				// Bit i set means field i is present. Mask 0x0005 reads fields 0 and 2 and leaves
				// the rest unchanged.
				if ((mask & (1 << i)) != 0) {
					enemy.setStat(i, this.readRawShort());
				}
			}
		}
	}

	public final void sendSetting(byte value) {
		this.writeHeader(0, (short) 1076);
		this.writeByte(value);
		this.flush();
	}

    private void handleSimpleResponse() {
        byte result;
        // Only results 0 and 2 show anything; any other byte is consumed silently.
        if ((result = this.readByte()) == 0) {
            GameState.showMessage(GameState.getText(813), true);
            return;
        }
        if (result == 2) {
            GameState.showNotice(GameState.getText(814));
            return;
        }
    }

    private void handleDialogRequest() {
        int requestId = this.readInt();
        byte messageLength = this.readByte();
        // When busy, only the id is answered; the message text is left unread in the buffer.
        if (GameState.isBusy()) {
            this.sendTaskQuery(requestId);
            return;
        }
        String text = this.readUtf8(0, messageLength);
        if (GameState.showConfirm(5, GameState.getLabel(177), StringUtil.format(GameState.getText(815), text),
                4, 30000L)) {
            // The request id is kept only when the player accepts.
            confirmRequestId = requestId;
        }
    }

    private void handleFormattedDialog() {
        int requestId = this.readInt();
        int accept = this.readInt();
        // Both strings are read before the busy check, so the body is consumed either way.
        String arg2 = this.readByteString();
        String arg3 = this.readByteString();
        if (GameState.isBusy()) {
            this.sendTaskQuery(requestId);
            return;
        }
        String text = StringUtil.format(GameState.getText(816), arg2, arg3);
        if (GameState.showConfirm(4, GameState.getLabel(177), text,
                4, 30000L)) {
            confirmRequestId = requestId;
            pendingCount = accept;
        }
    }

    private void readPlayerLevel() {
        int entityId = this.readInt();
        byte level = this.readByte();
        Enemy entity;
        if ((entity = BaseScreen.findPlayer(entityId)) != null) {
            // The level-up effect plays only on a rise; an equal or lower value is stored
            // silently.
            if (level > entity.level) {
                entity.levelUp();
            }
            entity.level = level;
        }
    }

    private void readItemNames() {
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
    private static void showTimer(int timeMs, int active) {
        // A zero time clears the timer, a nonzero second argument starts or refreshes it, and zero
        // in the second argument stops it.
        if (timeMs < 0 || active < 0)
            return;
        if (timeMs == 0) {
            if (GameState.forgeActive) {
                GameState.forgeActive = false;
            }
            GameState.showMessage(GameState.getText(817), true);
            return;
        }
        if (active != 0) {
            GameState.forgeActive = true;
            // Example: 125000 ms gives 125 s, shown as 2 minutes and 5 seconds.
            int mins = timeMs / 1000 / 60;
            int secs = timeMs / 1000 % 60;
            int i;
            GameState.showMessage(StringUtil.format(GameState.getText(818), String.valueOf(mins), String.valueOf(secs)), true);
            int sz = GameState.player.buffs.size(); // a buff of type 100000 shows the countdown
            boolean found = false;
            // Only the first countdown buff is refreshed, so at most one is kept up to date.
            for (i = 0; i < sz; ++i) {
                Buff buff;
                if ((buff = (Buff) GameState.player.buffs.elementAt(i)) != null &&
                        buff.type == 100000) {
                    found = true;
                    buff.endTime = GameState.currentTime() + timeMs;
                    break;
                }
            }
            // With no countdown buff present, a new one is added to carry the end time.
            if (!found) {
                Buff countdown;
                (countdown = new Buff()).endTime = GameState.currentTime() + timeMs;
                countdown.type = 100000;
                countdown.icon = 336;
                countdown.stack = 1;
                countdown.text = GameState.getText(819);
                GameState.player.buffs.addElement(countdown);
            }
        } else {
            GameState.forgeActive = false;
            GameState.showNotice(GameState.getText(820));
            int count = GameState.player.buffs.size();
            for (int m = 0; m < count; ++m) {
                Buff buff;
                if ((buff = (Buff) GameState.player.buffs.elementAt(m)) != null) {
                    if (buff.type == 100000) {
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
                GameState.attributeValues[i] = this.readUnsignedByte();
        }
    }

    private void readPlayerStats() {
        int entityId = this.readInt();
        Enemy entity;
        if ((entity = BaseScreen.findPlayer(entityId)) != null) {
            int i, pairCount = this.readUnsignedByte();
            // Every slot/count pair is read even when the slot is out of range, keeping the stream
            // aligned; when no player matches, the pair list is left unread.
            for (i = 0; i < pairCount; ++i) {
                int slot = this.readUnsignedByte();
                int value = this.readUnsignedShort();
                // Slots are limited to 0..36, the 37 stats kept per character.
                if (slot >= 0 && slot < 37)
                    entity.setStat(slot, value);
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
            GameState.setWarning(5);
            TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(397));
            GameState.hintTimes[0] = GameState.currentTime();
        } else {
            GameState.clearWarning(5);
        }
    }

    private static void checkTradeHint(int itemId, int position) {
        // The hint needs a real position and a player of level 5 or more.
        if (position == -1 || GameState.player.level < 5)
            return;
        if (GameState.equipment == null || GameState.bag == null)
            return;
        Ability item;
        if ((item = GameState.bag.getSlot(position)) == null || item.id != itemId) {
            StringUtil.log(GameState.getText(825) + itemId + " pos " + position);
            return;
        }
        // The hint and hintTimes[1] are set only when the item passes Ability.canUse against the
        // spell inventory.
        if (Ability.canUse(item, GameState.equipment)) {
            GameState.setWarning(4);
            TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(396));
            GameState.hintTimes[1] = GameState.currentTime();
        }
    }

    private void updateSlotCount() {
        // All three shorts are read before any check so the stream stays aligned when the update
        // is dropped.
        short group = this.readRawShort(); // inventory index
        short index = this.readRawShort(); // slot within that inventory
        short count = this.readRawShort(); // new count
        Inventory inv;
        Ability ability;
        if (group < Inventory.goodsList.size() && group >= 0) {
            inv = (Inventory) Inventory.goodsList.elementAt(group);
            // A count of zero or below leaves the slot as it was.
            if (inv != null && (ability = inv.getSlot(index)) != null && count > 0)
                ability.count = count;
        }
    }

    private void handleResultCode() {
        GameState.hideLoading();
        int code = this.readInt();
        int val = this.readInt();
        // Only code 100004 shows a message; other codes just end the wait.
        switch (code) {
            case 100004:
                GameState.showMessage(StringUtil.format(GameState.getText(826), String.valueOf(val)), true);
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
            this.writeHeader(16, (short) 1119);
            this.writeInt(GameState.player.id);
            this.writeInt(roomId);
            this.writeInt(map);
            this.flush();
            GameState.showLoading();
        } else {
            GameState.showMessage(GameState.getText(828), true);
            GameState.hideLoading();
        }
    }

    private void handleResultNotice() {
        switch (this.readInt()) {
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
        GameState.hideLoading();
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
        GameState.hideLoading();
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
        GameState.hideLoading();
    }

    private void handleCoordinateReport() {
        this.subCode = this.readByte();
        // Both coordinates are read for every subCode, but only subCode 0 shows them.
        int x = this.readInt();
        int y = this.readInt();
        if (0 == this.subCode) {
            GameState.showMessage(StringUtil.format(GameState.getText(834), String.valueOf(x), String.valueOf(y)), true);
        }
        GameState.hideLoading();
    }

    private void handleToggleReply() {
        this.subCode = this.readByte();
        if (1 == this.subCode) {
            GameState.showNotice(GameState.getText(835));
        } else if (0 == this.subCode) {
            GameState.showNotice(GameState.getText(836));
        }
        GameState.hideLoading();
    }

    private static void handleTimeout() {
        GameState.showMessage(GameState.getText(837), true);
        GameState.hideLoading();
    }

    private void handleErrorCode() {
        switch (this.readInt()) {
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
        GameState.hideLoading();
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
        GameState.hideLoading();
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
        GameState.refreshView();
        GameState.openDialog(28);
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
        int entityId = this.readInt();
        int hpPercent = this.readUnsignedByte();
        int mpPercent = this.readUnsignedByte();
        int level = this.readUnsignedByte();
        // the own character is not updated here
        if (entityId == GameState.player.id)
            return;
        // The loop does not stop at a match, so every party entry with this id is updated.
        for (int i = 0; i < GameState.teamMembers.size(); ++i) {
            Enemy e;
            if ((e = (Enemy) GameState.teamMembers.elementAt(i)).id == entityId) {
                e.hpPercent = (byte) hpPercent;
                // Max hp and mp are fixed at 100, matching the percent values stored beside them.
                e.attributes[14] = 100;
                e.attributes[15] = 100;
                e.mpPercent = (byte) mpPercent;
                e.level = (byte) level;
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
        BaseScreen e;
        // When no entity matches, nothing after the flag byte is read.
        if ((e = GameState.findUnit(entityId)) != null) {
            if (update) {
                Enemy person = GameState.player;
                if ((flags & 1) != 0) {
                    // Own hp comes as a full int, followed by a change int only when bit 0x40 is
                    // set.
                    int hp = this.readInt();
                    if ((flags & 64) != 0) person.updateValue(this.readInt());
                    // The death check runs before setHp, while hp still holds the previous value;
                    // only a change from above zero to zero or below triggers it.
                    if (GameState.player.hp > 0 && hp <= 0) { // the player has just died
                        GameState.forgeActive = false;
                        person.setMode(5);
                    }
                    GameState.player.setHp(hp);
                }
                if ((flags & 2) != 0) {
                    int hpMax = this.readInt();
                    person.attributes[14] = hpMax;
                }
                if ((flags & 4) != 0) {
                    // Own mp is a compact short, its optional change a raw short.
                    int mp = this.readUnsignedShort();
                    if ((flags & 64) != 0) person.updateValue(this.readRawShort());
                    GameState.player.setMp(mp);
                }
                if ((flags & 8) != 0) {
                    int mpMax = this.readUnsignedShort();
                    person.attributes[15] = mpMax;
                }
            } else {
                // Other entities send a single percent byte; hp bits take precedence, so with both
                // hp and mp bits set only the hp percent is read.
                if ((flags & 1) != 0 || (flags & 2) != 0) {
                    int hpPct = this.readUnsignedByte();
                    e.hpPercent = (byte) hpPct;
                    if (hpPct <= 0) {
                        e.die();
                    }
                } else if ((flags & 4) != 0 || (flags & 8) != 0) {
                    byte mpPct = (byte) this.readUnsignedByte();
                    e.mpPercent = mpPct;
                }
            }
        }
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
        GameState.hideLoading();
        int targetEntityId = this.readInt();
        Enemy charInfo;
        if ((charInfo = BaseScreen.findPlayer(targetEntityId)) == null) {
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
                    charInfo.groupId = this.readInt();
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
        int exp = this.readInt();
        for (int field = 0; field < 37; ++field) {
            if (field == 14) { // max hp comes as a full int
                charInfo.attributes[field] = this.readInt();
            } else {
                charInfo.attributes[field] = this.readUnsignedShort();
            }
        }
        int groupRank = this.readUnsignedByte();
        int partyId = -1;
        // A party id follows only when this value is 1 to 4; a negative party id means no group is
        // set.
        if (groupRank > 0 && groupRank <= 4) {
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
            GameState.viewedEquipment.putGoods(eq, eq.slot);
        }
        if (charInfo.avatar == null) {
            charInfo.initAvatar(charInfo.name, charInfo.id, charInfo.spec, charInfo.rebirth);
        }
        this.applyStats(charInfo, false);
        charInfo.exp = exp;
        charInfo.title = this.readByteString();
        charInfo.guildName = this.readByteString();
        charInfo.deadTitle = this.readByteString();
        charInfo.localeText = this.readByteString();
        charInfo.attack = this.readInt();
        charInfo.defense = this.readInt();
        charInfo.magicAttack = this.readInt();
        charInfo.magicDefense = this.readInt();
        charInfo.critical = this.readInt();
        charInfo.dodge = this.readInt();
        charInfo.balance = this.readRawShort();
        charInfo.questBalance = this.readRawShort();
        charInfo.accuracy = this.readInt();
        String knowledge = this.readByteString();
        // Reads into the viewed equipment, so it must follow the clear and fill above.
        this.readSpellList(false);
        if (partyId >= 0) {
            charInfo.setGroup(groupRank, 0, partyId);
        }
        GameState.viewedName = name;
        GameState.viewedDetail = null;
        (GameState.shopStock = GameState.viewedEquipment).setLayout(0, 0, 0, 0);
        GameState.secondary = GameState.focused = null;
        Inventory.subMenu = 0;
        Inventory.loadEnemyTab(charInfo, Inventory.subMenu);
        GameState.setScreen(1, false);
    }

    // self: the own spell inventory, otherwise the viewed character's equipment
    private void readSpellList(boolean self) {
        Inventory spellInven;
        // With no target inventory, nothing is read and the rest of the body stays unread.
        if ((spellInven = self ? GameState.equipment : GameState.viewedEquipment) == null) {
            return;
        }
        // Always two entries; for the own inventory a flag byte of 1 says an entry follows, while
        // for a viewed character the entry is read whatever the flag.
        for (int i = 0; i != 2; ++i) {
            boolean found = this.readByte() == 1;
            if (!self || found) {
                Ability ability = new Ability();
                // The wire slot is offset by 13, giving slots 13 and 14.
                ability.slot = (byte) (this.readByte() + 13);
                byte variationType;
                // A variation of 0 marks the slot empty and ends that entry.
                if ((variationType = this.readByte()) == 0) {
                    spellInven.remove(ability.slot, true);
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
                    ability.attributes = new int[1][effectLen];
                    for (int k = 0; k < effectLen; ability.attributes[0][k++] = this.readRawShort())
                        ;
                    spellInven.putGoods(ability, ability.slot);
                }
            }
        }
    }

    /** The partner's offer (904): its money, then its items; this side may confirm the deal now. */
    private void readTradeOffer() {
        Inventory.partnerMoney = this.readInt();
        GameState.tradeOther.clear();
        byte count = this.readByte();
        for (int i = 0; i < count; i++) {
            BufferSlice slice;
            Ability item = Ability.read(slice = new BufferSlice(this.buffer, this.readOffset));
            this.readOffset += slice.size();
            item.slot = (byte) i;
            GameState.tradeOther.putGoods(item, item.slot);
        }
        Inventory.dealStep = 2;
        Inventory.refreshFocus();
    }

    private void handlePlayerStatus() {
        GameState.hideLoading();
        Inventory.reset();
        byte result = this.readByte();
        switch (result) {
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
        Inventory.selectedGoods = null;
        GameState.refreshView();
    }

    private void handleShopOpen() {
        GameState.hideLoading();
        Inventory.reset();
        Inventory.panelKind = 2;
        Inventory.shopId = this.readInt();
        // The count is a signed byte, so at most 127 items.
        byte cnt = this.readByte();
        for (int i = 0; i < cnt; i++) {
            BufferSlice slice;
            Ability item = Ability.read(slice = new BufferSlice(this.buffer, this.readOffset));
            this.readOffset += slice.size();
            // The slot read from the wire is replaced by the item's position in the list.
            item.slot = (byte) i;
            // Items are read even when there is no shop inventory, keeping the offset right.
            if (GameState.shopStock != null) {
                GameState.shopStock.putGoods(item, item.slot);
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
            sendInts1054(inviterId, inviterSeed, 3);
        }
    }

    private void readSettings() {
        // The first byte, int and byte are read only to skip them.
        this.readByte();
        this.readInt();
        this.readByte();
        ServerConfig.value = this.readInt();
        byte flagCount = this.readByte();
        Inventory.settingFlags = new byte[flagCount];
        for (int i = 0; i < flagCount; ++i) {
            Inventory.settingFlags[i] = this.readByte();
        }
        byte colorCount = this.readByte();
        // The color arrays only grow; entries past this packet's count keep their older values.
        if (ColorTable.colors == null || ColorTable.colors.length < colorCount) {
            // Math.max keeps a negative count from the signed byte out of the array size.
            ColorTable.colors = new int[Math.max(colorCount, 0)];
        }
        for (int i = 0; i < colorCount; ++i) {
            ColorTable.colors[i] = this.readByte();
        }
        byte reverseCount = this.readByte();
        if (ColorTable.reverseColors == null || ColorTable.reverseColors.length < reverseCount) {
            ColorTable.reverseColors = new int[Math.max(reverseCount, 0)];
        }
        for (int i = 0; i < reverseCount; ++i) {
            ColorTable.reverseColors[i] = this.readByte();
        }
        ChatPanel.flags[0] = this.readByte();
        ChatPanel.flags[1] = this.readByte();
        ChatPanel.flags[2] = this.readByte();
    }

    private void readGridData() {
        // The grid dimensions fix how many ints are read, so they must match the sender.
        for (int row = 0; row < ItemGridScreen.slotGrid.length; ++row) {
            for (int col = 0; col < ItemGridScreen.slotGrid[row].length; ++col) {
                ItemGridScreen.slotGrid[row][col] = this.readInt();
            }
        }
    }

    private void readInventory() {
        byte invType;
        if ((invType = this.readByte()) == 2) {
            // The storage owner id is on the wire only for type 2.
            Inventory.storageOwnerId = this.readInt();
        }
        byte scope = this.readByte();

        // The four values are the expansion prices (Inventory's set A for the bag, B for the depot):
        // always read, kept only for storage (2) or bag (0).
        int costBase = this.readUnsignedByte();
        int capacity = this.readUnsignedByte();
        int costStep = this.readUnsignedByte();
        int costRate = this.readUnsignedByte();
        if (invType == 2) {
            Inventory.costBaseB = costBase;
            Inventory.capacityB = capacity;
            Inventory.costStepB = costStep;
            Inventory.costRateB = costRate;
        } else if (invType == 0) {
            Inventory.costBaseA = costBase;
            Inventory.capacityA = capacity;
            Inventory.costStepA = costStep;
            Inventory.costRateA = costRate;
        }
        Inventory inventory = Inventory.obtain(invType, true, scope);
        int itemCount = this.readByte();
        for (int idx = 0; idx < itemCount; ++idx) {
            BufferSlice slice;
            Ability item = Ability.read(slice = new BufferSlice(this.buffer, this.readOffset));
            this.readOffset += slice.size();
            // Items are consumed even when no inventory matches, keeping the offset right.
            if (inventory != null) {
                inventory.putGoods(item, item.slot);
            }
        }
        if (invType == 1) {
            GameState.equipment.checkDurability();
        }
        if (invType == 0) {
            int minSlot = GameState.bag.countByFlag(512);
            int minSlot2 = GameState.bag.countByFlag(1024);
            // The hint needs 3 or fewer of either type and a player above level 5.
            if ((minSlot <= 3 || minSlot2 <= 3) && GameState.player.level > 5) {
                GameState.setWarning(2);
                TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(394));
            }
            // A zero capacity skips the hint so an unset inventory does not count as full.
            if (GameState.bag.freeSlots() <= 3 && GameState.bag.capacity > 0) {
                GameState.setWarning(21);
                TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(398));
                GameState.hintTimes[2] = GameState.currentTime();
            }
        }
        GameState.refreshInventory(invType);
        // The screen switch and end of the wait happen only when the loaded inventory is the one
        // being shown.
        if (inventory == GameState.currentInventory) {
            GameState.setScreen(6, true);
            if (GameState.isLoading()) {
                GameState.hideLoading();
            }
        }
    }
}
