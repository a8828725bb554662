import java.util.Vector;

public final class PacketCodec {
	public static int pendingCount = 0;
	public static int errorCode = 0;
	private static int cycleCounter = 0;

	public long startTime = GameState.currentTime();

	public static boolean debugEnabled = false;

	private byte[] outBuffer;

	private short writePos = 0; // 当前写入位置

	/** 收到的数据 */
	private byte[] buffer = null;

	/** 读取位置 */
	int readOffset = 0;

	private boolean enabled;

	private short cmdId = 0;

	private int bodyLength = 0;

	private int stringLength = 0;

	private byte packetFlag;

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
			new StringBuffer().append("request full data of object  id")
			.append(objId).toString();
			return;
		}

		writeHeader(8, (short) 2151);
		writeInt(objId);
		flush();

		new StringBuffer().append("request  object updating data id  ")
		.append(objId).toString();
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
		ConfigBase ConfigBase = BaseScreen
				.findVisible(objId);

		if (ConfigBase == null) {
			return;
		}
		if (ConfigBase.isPersistent()) {
			return;
		}

		new StringBuffer().append("leave view id ").append(objId).toString();

		// 离开视野的是当前目标，清除目标
		if (ConfigBase == Enemy.target) {
			Enemy.target = null;
		}

		// 从视野列表移除
		BaseScreen.removeVisible(objId);

		if (ConfigBase.isPlayer()) {
			((Enemy) ConfigBase).setVisible(false);
		}

		// 缓存最多保留 20 个对象
		if (recentObjects.size() >= 20) {
			recentObjects.removeElementAt(0);
		}
		recentObjects.addElement(ConfigBase);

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
		int objId = 0;

		// 对象id
		objId = readInt();
		// 区域ID
		int classId = 0;

		classId = readInt();
		// X
		int x = 0;

		x = readCompactShort();
		// y
		int y = 0;

		y = readCompactShort();

		long signBits = readRawInt();
		bitOffset = 0;

		int sex = 0;
		sex = readBits(signBits, 3);

		readBits(signBits, 4);

		int level = 0;
		level = readBits(signBits, 8);

		int changeNa = 0;
		changeNa = readBits(signBits, 1);

		// 队伍标志
		int teamFlag = 0;
		teamFlag = readBits(signBits, 1);

		// 名称标志位
		int jb_flag = 0;
		jb_flag = readBits(signBits, 1);

		int jey_sex = 0;
		jey_sex = readBits(signBits, 1);

		int anime_id = 0;
		anime_id = readBits(signBits, 3);

		int rankId = 0;
		rankId = readBits(signBits, 3);

		readBits(signBits, 1);

		readBits(signBits, 1);

		// 坐骑标志
		int petFlag = 0;
		petFlag = readBits(signBits, 1);

		int appearanceMainId = 0;
		appearanceMainId = readBits(signBits, 4);

		long statusFlag2 = readCompactByte();
		bitOffset = 0;
		statusFlag2 = readBits(statusFlag2, 2);

		// HP百分比
		int hpPct = 0;
		hpPct = readCompactByte();

		// MP百分比
		int mpPct = 0;
		mpPct = readCompactByte();

		byte pkMode = 0;
		pkMode = readByte();

		int currentExp = 0;
		currentExp = readInt();

		// 玩家姓名
		String playerName = "";
		playerName = readString();

		int teamMemberCount = 0;
		int teamLeaderHp = 0;
		int teamLeaderMp = 0;
		// 队伍标志
		if (teamFlag == 1) {
			teamMemberCount = readCompactByte();
			teamLeaderHp = readInt();
			teamLeaderMp = readCompactShort();

		}

		int rage = 0;
		rage = readCompactShort();

		// 名称标志位
		short textColorFlag = -1;
		String displayMode = "";
		byte textColor1 = 0;
		byte textColor2 = 0;
		byte textColor3 = 0;
		if (jb_flag == 1) {
			textColorFlag = (short) readRawShort();

			displayMode = readUtf8(0, readByte());

			textColor1 = readByte();

			textColor2 = readByte();

			textColor3 = readByte();

		}

		// 对象id
		int objid = objId;

		// 对象
		Enemy lbp = null;

		boolean AN = false;

		if (GameState.player != null && objid == GameState.player.id) {
			lbp = GameState.player;
		} else {
			lbp = BaseScreen.findPlayer(objid);
		}

		// 找不到对象且在同一区域时创建新玩家
		if (null == lbp
				&& classId == GameState.zoneId) {

			lbp = new Enemy();

			AN = true;
		}

		if (lbp == null) {

			return;
		}

		lbp.dead = ((short) changeNa == 1);

		lbp.extraFlag = (byte) jey_sex;

		lbp.setInfo(playerName, objId, (byte) rankId,
				(byte) anime_id);
		lbp.animFlag = (byte) statusFlag2;

		// 有坐骑
		if (petFlag == 1) {
			lbp.mountName = readUtf8(0, readByte());
			lbp.mountLevel = readInt();
			lbp.mountExp = readInt();

		}

		short fakeServerTime = (short) readRawShort();
		lbp.statusValue = fakeServerTime;

		applyStats(lbp, false);

		lbp.place(classId, x, y, sex);

		// 设置名字颜色标志
		lbp.setTitle(textColorFlag, displayMode, textColor1, textColor2,
				textColor3);
		lbp.setTeam(teamMemberCount, teamLeaderMp, teamLeaderHp);
		lbp.level = (byte) level;
		lbp.hpPercent = (byte) hpPct;
		lbp.mpPercent = (byte) mpPct;

		lbp.appearance = (byte) appearanceMainId;

		lbp.pkMode = pkMode;

		lbp.exp = currentExp;

		lbp.setStat(16, rage);
		Enemy.refresh(lbp);

		if (AN) {
			BaseScreen.players.addElement(lbp);
		} else {
			GameState.refreshPlayers();
			if (BaseScreen.players.contains(lbp) == false) {
				BaseScreen.players.addElement(lbp);
			}
		}

		new StringBuffer().append((byte) appearanceMainId).append("data of player id=")
				.append(objId).append(" X=").append(x).append(" y=").append(y)
				.append(" Name=").append(lbp.name).toString();

	}

	/**
	 * 视野中玩家的数据更新
	 */
	private void handlePlayerUpdate() {

		// 对象id
		int objId = 0;

		objId = readInt();

		ConfigBase ConfigBase = BaseScreen.findPlayer(objId);

		boolean before = false;

		if (ConfigBase == null) {
			ConfigBase = removeCachedObject(objId, true);

			before = ConfigBase != null;
		}

		if (ConfigBase != null && ConfigBase.isPlayer()) {

			// 转换对象
			final Enemy lbp = (Enemy) ConfigBase;
			// 区域ID
			int ClassId = 0;

			ClassId = readInt();

			// 玩家当前X坐标
			int x = 0;

			x = readCompactShort();

			// 玩家当前Y坐标
			int y = 0;

			y = readCompactShort();

			long signBits = readRawInt();
			bitOffset = 0;

			int dir = 0;

			dir = readBits(signBits, 3);

			readBits(signBits, 4);

			int level = 0;

			level = readBits(signBits, 8);

			readBits(signBits, 1);

			// 队伍标志
			int teamflag = 0;

			teamflag = readBits(signBits, 1);

			// 名称标志位
			int jb_flag = 0;

			jb_flag = readBits(signBits, 1);

			readBits(signBits, 1);

			// 坐骑标志
			int mountFlag = 0;

			mountFlag = readBits(signBits, 1);

			int petid = 0;

			petid = readBits(signBits, 4);

			byte lifeSum = 0;
			lifeSum = (byte) readBits(signBits, 2);

			// 玩家 HP 百分比
			int lifesum = 0;
			lifesum = readCompactByte();

			// 玩家 MP 百分比
			int magicsum = 0;

			magicsum = readCompactByte();

			byte pkstate = 0;

			pkstate = readByte();

			// 经验值
			int exp = 0;

			exp = readInt();

			int teamMemberCount = 0;
			int teamLeaderHp = 0;
			int teamLeaderMp = 0;

			if (teamflag == 1) {
				teamMemberCount = readCompactByte();
				teamLeaderHp = readInt();
				teamLeaderMp = readCompactShort();
			}

			int rage = 0;
			rage = readCompactShort();

			// 名称标志位
			short textColorFlag = -1;
			String displayMode = "";
			byte textColor1 = 0;
			byte textColor2 = 0;
			byte textColor3 = 0;

			if (jb_flag == 1) {

				textColorFlag = (short) readRawShort();

				displayMode = readUtf8(0, readByte());

				textColor1 = readByte();

				textColor2 = readByte();

				textColor3 = readByte();

			}

			if (mountFlag == 1) {
				lbp.mountName = readUtf8(0, readByte());

				lbp.mountLevel = readInt();

				lbp.mountExp = readInt();
			}

			lbp.statusValue = (short) readRawShort();

			applyStats(lbp, false);

			lbp.infoValue = readInt();

			short Aura = (short) readRawShort();

			lbp.infoCode = Aura;

			lbp.animFlag = lifeSum;

			lbp.zoneId = ClassId;

			lbp.place(ClassId, x, y, dir);

			lbp.setTitle(textColorFlag, displayMode, textColor1, textColor2,
					textColor3);

			lbp.setTeam(teamMemberCount, teamLeaderMp, teamLeaderHp);

			lbp.level = (byte) level;

			lbp.hpPercent = (byte) lifesum;

			lbp.mpPercent = (byte) magicsum;

			lbp.appearance = (byte) petid;

			lbp.pkMode = pkstate;

			lbp.exp = exp;

			lbp.setStat(16, rage);

			Enemy.refresh(lbp);

			if (before) {

				BaseScreen.players.addElement(lbp);
			} else {
				GameState.refreshPlayers();
				if (BaseScreen.players.contains(lbp) == false) {
					BaseScreen.players.addElement(lbp);
				}
			}

			if (lbp.hpPercent != 0) {

				lbp.resetPose(0);
			}

			new StringBuffer().append((byte) petid).append("player update data id")
					.append(objId).append(" X=").append(x).append(" y=")
					.append(y).append(" Name=").append(lbp.name).toString();
		} else {
			new StringBuffer()
					.append("receive updating data of player,but here has no data id")
					.append(objId).toString();
		}
	}

	/**
	 * 怪物进入视野
	 */
	private void handleMonsterEnter() {

		// 对象id
		int objId = 0;

		objId = readInt();
		// 区域ID
		int ClassId = 0;

		ClassId = readInt();
		// 怪物当前X坐标
		int MonsterX = 0;

		MonsterX = readCompactShort();
		// 怪物当前Y坐标
		int MonsterY = 0;

		MonsterY = readCompactShort();

		long signBits = readRawInt();
		bitOffset = 0;

		int dir = 0;

		dir = readBits(signBits, 3);

		int appearanceMainId = 0;
		appearanceMainId = readBits(signBits, 8);

		// 外观ID
		int appearanceId = 0;

		appearanceId = (short) readRawShort();

		int lv = 0;

		lv = readBits(signBits, 8);

		int legion = 0;

		legion = readBits(signBits, 1);

		// 死亡标志
		int jb_flag = 0;

		jb_flag = readBits(signBits, 1);

		// 移动标志
		int playjob = 0;

		playjob = readBits(signBits, 1);

		int ziti = 0;

		ziti = readBits(signBits, 1);

		int spirites = 0;

		spirites = readBits(signBits, 1);

		int lifesum = 0;

		lifesum = readCompactByte();

		int magicsum = 0;

		magicsum = readCompactByte();

		int monsterInfo = 0;

		monsterInfo = readCompactByte();

		int petlv = 0;

		petlv = readCompactByte();

		// 怪物名字
		String MonsterName = "";

		MonsterName = readString();

		// 移动目标，默认为当前位置
		int ridingPetName = MonsterX;

		int ridingPetLv = MonsterY;

		int ridingHp = 0;

		if (playjob == 1) {
			ridingPetName = readCompactShort();

			ridingPetLv = readCompactShort();

			ridingHp = (short) readRawShort();

		}

		int sprite = 0;

		if (ziti > 0) {
			sprite = readInt();

		}

		StatusPanel lau = BaseScreen.findMonster(objId);
		boolean before = false;
		if (lau == null && ClassId == GameState.zoneId) {
			lau = new StatusPanel();
			before = true;
		}

		if (lau == null) {

			return;
		}

		// 设置怪物属性
		lau.appearanceId = (short) appearanceId;
		lau.image = ImageCache.get(GameState.resourceId(lau.appearanceId));
		lau.setInfo(MonsterName, objId, appearanceMainId);

		lau.reset();

		lau.campFlag = (byte) legion;

		lau.animBase = lifesum;
		lau.hpPercent = (byte) monsterInfo;
		lau.mpPercent = (byte) 0;
		lau.level = (byte) lv;
		lau.skinIndex = magicsum;

		lau.place(ClassId, MonsterX, MonsterY, dir);

		lau.linkedId = sprite;

		lau.variant = petlv;

		lau.markFlag = (byte) spirites;

		// 载入怪物资源
		int resourceIndex = ((short) appearanceId) - 85;
		if (resourceIndex >= 0
				&& resourceIndex < GameState.monsterResources.length
				&& magicsum >= 0
				&& magicsum < GameState.monsterResources[resourceIndex].length) {
			ImageCache.get(GameState.resourceId(((short) appearanceId))).load(
					magicsum,
					GameState.monsterResources[resourceIndex][magicsum]);
		}

		if (jb_flag == 1) {
			lau.dead = true;

			lau.setAction(4, lau.animBase + 3);

		} else {
			lau.dead = false;

			if (MonsterX == ridingPetName && MonsterY == ridingPetLv) {
				lau.setAction(0, 0);
			} else {
				lau.setAction(1, 1);
				lau.moveTo(ridingPetName, ridingPetLv,
						(short) ridingHp);
			}

		}

		if(before)
		{
			BaseScreen.monsters.addElement(lau);
		}

		new StringBuffer().append(sprite).append("怪物数据 Id=").append(objId)
				.append(" X=").append(MonsterX).append(" y=").append(MonsterY)
				.append(" Name=").append(MonsterName).toString();

	}

	/**
	 * 怪物数据位置更新
	 */
	private void handleMonsterUpdate() {

		// 对象id
		int objId = 0;

		objId = readInt();
		// X
		int x = 0;

		x = readCompactShort();
		// y
		int y = 0;

		y = readCompactShort();

		// 目标X
		int ToOfsetX = 0;

		ToOfsetX = readCompactShort();
		// 目标Y
		int ToOfsetY = 0;

		ToOfsetY = readCompactShort();

		short serverTick = (short) readRawShort();

		long signBits = readCompactByte();
		bitOffset = 0;

		// 死亡标志
		int dir = 0;
		dir = readBits(signBits, 1);

		// HP 百分比
		int pause = 0;

		pause = readBits(signBits, 7);

		boolean before = false;

		ConfigBase ConfigBase = BaseScreen.findMonster(objId);

		if (ConfigBase == null) {
			if (ConfigBase == null) {
				ConfigBase = removeCachedObject(objId, true);
				before = ConfigBase != null;
			}
		}

		if (ConfigBase != null && ConfigBase.isMonster()) {

			StatusPanel mon = (StatusPanel) ConfigBase;

			mon.hpPercent = (byte) pause;

			mon.posX = x;
			mon.posY = y;

			if (dir == 1) {
				mon.setAction(6, 3);

			} else {
				mon.dead = false;

				if (x == ToOfsetX && y == ToOfsetY) {
					mon.setAction(0, 0);
					mon.clearPath();

				} else {
					mon.setAction(1, 1);
					mon.moveTo(ToOfsetX, ToOfsetY,
							serverTick);
				}
			}

			if(before)
			{
				BaseScreen.monsters.addElement(mon);
			}

			new StringBuffer().append("monster update data id").append(objId)
					.append(" X=").append(x).append(" Y=")
					.append(y).append(" Name=").append(mon.name)
					.toString();
		} else {
			new StringBuffer()
					.append("receive updating data of monster ,but here has no data id")
					.append(objId).toString();
		}
	}

	/**
	 * 坐骑信息更新
	 */
	private void handleMountInfo() {

		// 对象id
		int objId = 0;

		objId = readInt();

		FriendEntry ly = BaseScreen.findEntry(objId);

		if (ly == null) {
			return;
		}

		if (ly.player != null) {
			int renatorLen = readByte();

			ly.player.mountName = readUtf8(0, renatorLen);

			ly.player.mountExp = readInt();

			ly.player.mountLevel = readInt();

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
		int Minid = 0;

		Minid = readInt();
		// 目标 ID
		int Aids = 0;

		Aids = readInt();

		// 攻击动画
		int aniTime = 0;

		aniTime = readCompactShort();

		// x
		int x = 0;
		// y
		int y = 0;

		// 报文长度为 18 时带有位置
		if (bodyLength == 18) {
			x = readCompactShort();

			y = readCompactShort();
		}

		BaseScreen ConfigBase1 = GameState.findObject(Minid);

		if (ConfigBase1 != null) {
			if (ConfigBase1.isIgnored()) {
				return;
			}
			ConfigBase1.interruptAction();

			if (!(x == 0 && y == 0)) {
				if (!ConfigBase1.isSelf) {
					ConfigBase1.posX = x;
					ConfigBase1.posY = y;
				} else if (BaseScreen.isBlocked(x, y)) {
					new StringBuffer()
							.append("attacking move to physical place").append(x)
							.append(" ").append(y).toString();
				}
			}

			BaseScreen ConfigBase2 = GameState.findObject(Aids);
			if (ConfigBase2 != null) {
				ConfigBase1.faceTo(ConfigBase2.posX, ConfigBase2.posY);
				if (ConfigBase2.isSelf) {
					if (ConfigBase1.isPlayer()) {
						MenuScreen.addToHistory((Enemy) ConfigBase1);
					}
					if (BaseScreen.isAttackable(ConfigBase1)) {
						if (GameState.autoTarget == true && GameState.player.actionState == 0) {
							Enemy.target = ConfigBase1;
							GameState.player.execute(Command.attack());
						}
					}
				}

			}

			if (ConfigBase1.isPlayer() && !ConfigBase1.isSelf) {
				((Enemy) ConfigBase1).setAction(
						4,
						((Enemy) ConfigBase1)
								.attackAnim(aniTime));
			} else if (ConfigBase1.isMonster()) {
				ConfigBase1.actionState = 2;
				ConfigBase1.playAttack(aniTime);
			}

			new StringBuffer().append("attack id").append(Minid)
					.append(" Target=").append(Aids).append(" Anim=")
					.append(aniTime).append(" Name=")
					.append(ConfigBase1.name).toString();
		}
	}

	/**
	 * 对象死亡
	 */
	private void handleDeath() {

		// objid
		int objId = 0;

		objId = readInt();

		BaseScreen ConfigBase = GameState.findObject(objId);

		if (ConfigBase != null) {

			ConfigBase.die();

			new StringBuffer().append("dead id").append(objId).append(" Name=")
					.append(ConfigBase.name).toString();
		}
	}

	/**
	 * 对象复活
	 */
	private void handleRespawn() {

		// 对象id
		int objId = 0;

		objId = readInt();
		// X
		int x = 0;

		x = readCompactShort();
		// y
		int y = 0;

		y = readCompactShort();

		BaseScreen ConfigBase;

		ConfigBase = GameState.findObject(objId);

		if (ConfigBase == null) {
			return;
		}

		ConfigBase.posX = x;
		ConfigBase.posY = y;

		if (!ConfigBase.isSelf) {
			ConfigBase.hpPercent = (byte) readCompactByte();

			if (ConfigBase.isMonster()) {

				ConfigBase.setAction(0, 0);
				ConfigBase.reset();
				ConfigBase.dead = false;
			} else if (ConfigBase.isPlayer()) {
				((Enemy) ConfigBase).resetPose(0);
			}

			new StringBuffer().append("reborn Id=").append(objId)
					.append(" Name=").append(ConfigBase.name).toString();

			return;
		}
		// 玩家自己复活

		GameState.closeDialog();

		GameState.player.clearPath();

		// HP
		int spirit = 0;

		spirit = readInt();

		int lifesum = 0;

		lifesum = readInt();

		int magicsum = 0;

		magicsum = readCompactShort();

		int money = 0;

		money = readCompactShort();

		GameState.player.setHp(spirit);
		GameState.player.stats[14] = lifesum;
		GameState.player.setMp(magicsum);
		GameState.player.stats[15] = money;

		GameState.player.resetPose(0);

		GameState.refreshUi();

		new StringBuffer().append("self reborn   HP=").append(spirit)
				.append(" x=").append(x).append(" Y=").append(y).toString();

		Enemy.resetView();

	}

	/**
	 * 切换地图
	 */
	private void handleEnterMap() {

		// 区域ID
		int Bid = 0;

		Bid = readInt();
		// X
		int x = 0;

		x = readCompactShort();
		// y
		int y = 0;

		y = readCompactShort();

		GameState.player.clearPath();

		GameState.player.zoneId = Bid;

		GameState.player.posX = x;
		GameState.player.posY = y;

		GameState.zoneId = Bid;

		LoginState.inMap = true;

		Enemy.resetView();

		GameState.onMapChanged();

		// 排除角色第一次进入

		boolean changetCityId = false;

		if (!LoginState.entered && !(Bid == 0)) {
			changetCityId = true;
		}

		if (changetCityId) {
			startDelay(10000);
		}

		LoginState.entered = true;

		new StringBuffer().append("enter map ZoneId=").append(Bid)
				.append(" X=").append(x).append(" Y=").append(y).toString();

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
		String gNam = readString();

		String text = readString();

		// 选项总数
		byte s2Count = readByte();
		if (s2Count < 0) {
			s2Count = 0;
		}

		int[] s2 = new int[s2Count];

		String[] mlGNam_2 = new String[s2Count];

		byte[] b2 = new byte[s2Count];
		for (int i = 0; i < s2Count; i++) {

			// 选项内容
			String gNam_3 = readString();

			// 选项ID
			int gNam_2 = (((int) readShort()));

			byte isvip = readByte();

			mlGNam_2[i] = gNam_3;

			s2[i] = gNam_2;

			b2[i] = isvip;

		}

		// 按选项ID替换选项文字
		for (int i = 0; i < s2Count; i++) {
			if (b2[i] != 0) {
				mlGNam_2[i] = GameState.optionText(s2[i]);
			}
		}

		int BtCount = 0;

		GameState.dialogItems = null;
		BtCount = readByte();

		if (BtCount > 0) {
			GameState.dialogItems = new int[BtCount];

			for (int i = 0; i < BtCount; i++) {
				int Zw = readInt();

				GameState.dialogItems[i] = Zw;

			}
		}

		long validItemQuestDlgBtnInfo = readRawInt();

		byte Abilitys = readByte();

		Ability ability2 = null;

		if (Abilitys > 0) {

			BufferSlice slice = new BufferSlice(buffer, readOffset);

			ability2 = Ability.read(slice);

			readOffset += slice.consumed();

		}

		GameState.showDialog(dialogOwner, gNam, text, mlGNam_2, s2,
				b2, validItemQuestDlgBtnInfo, ability2, dialogType);

		return;
	}

	/**
	 * 脚本对话框
	 */
	private void handleScriptDialog() {
		if (GameState.isDialogOpen()) {
			GameState.closeDialog();
		}

		GameState.refreshUi();

		int crc = readInt();

		GameState.scriptTitle = readString();

		// Type
		byte Type = readByte();
		byte s2Count = readByte();

		GameState.scriptCost = readShort();

		if (Type == 2) {
			GameState.shopStyle = s2Count == 0 ? 6 : s2Count;

			GameState.listScroll = 0;
		}

		GameState.dialogText = readString();

		// 选项个数
		int s2length = readCompactByte();
		GameState.initMenu(s2length + 1);

		if (s2length != 0) {
			for (int i = 0; i < s2length; i++) {

				GameState.addMenuItem(readString(),
						(20009), readInt(), i);

			}
		}

		String Xxx = "";

		Xxx = GameState.getText(0, 5);

		if (GameState.scriptCost != 0) {

			Xxx = GameState.getText(0, 43);
		}

		GameState.addMenuItem(Xxx, 20009, 0, s2length);

		int jnlength = 0;

		jnlength = readShort();

		if (jnlength > 0) {

			GameState.scriptButtons = new int[jnlength];
			for (int i = 0; i < jnlength; i++) {
				int w2 = readInt();

				GameState.scriptButtons[i] = w2;

			}

			if (Type == 100) {

				GameState.scriptButtons[jnlength - 1] = (7);
			}

		} else {
			GameState.scriptButtons = null;
		}

		GameState.scriptId = crc;
		GameState.dialogTitle = GameState.scriptTitle;

		switch (Type) {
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
		new StringBuffer().append("receive script dialog call back id")
				.append(crc).toString();

	}

	/**
	 * 触发脚本-发送
	 */
	public final void sendScriptAction(int crc, int ScriptIdId) {
		int BtCount = 0; // 按钮个数
		if (GameState.scriptButtons != null && GameState.scriptButtons.length > 0) {
			BtCount = GameState.scriptButtons.length;
		}

		writeHeader(10 + 4 + BtCount * 4, (short) 2250);

		writeInt(crc);

		writeInt(ScriptIdId);

		// Button count
		writeShort((short) BtCount);
		for (int i = 0; i < BtCount; i++) {
			writeInt(GameState.scriptButtons[i]);
		}

		flush();

	}

	/**
	 * 发送命令 3003，附带 ID 列表
	 */
	public final void sendIdRequest(int kind, int pane, int GM_3, int[] namesSum) {

		int BtCount = 0; // ID 个数
		if (namesSum != null) {
			BtCount = namesSum.length;
		}

		writeHeader(13 + 4 + BtCount * 4, (short) 3003);

		writeInt(kind);

		writeInt(pane);

		writeInt(GM_3);

		writeByte((byte) BtCount);

		for (int i = 0; i < BtCount; i++) {
			writeInt(namesSum[i]);
		}

		flush();
	}

	/**
	 * 消息框
	 */
	private void handleMessageBox() {

		GameState.closeDialog();

		GameState.messageType = readCompactShort();

		GameState.scriptId = readInt();

		GameState.dialogTitle = readCompactString();

		GameState.dialogText = readCompactString();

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

		for (int i = 0; i < buttonNum; i++) {
			GameState.messageButtons[i] = readCompactString();

		}

		GameState.openScreen(77);

	}

	/**
	 * 按钮菜单
	 */
	private void handleMenu() {

		GameState.closeDialog();

		GameState.messageMode = readByte();

		int buttonSum = 0;

		buttonSum = readCompactByte();

		GameState.initMenu(buttonSum + 1);

		GameState.listSelection = 0;
		GameState.listScroll = 0;

		if (buttonSum != 0) {
			for (int i = 0; i < buttonSum; i++) {
				GameState.addMenuItem(readString(),
						(20009), readInt(), i);

			}
		}

		// 取消按钮
		GameState.addMenuItem(GameState.getText(0, 5),
				20009, 0, buttonSum);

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
	private int readCompactByte() {
		int value = (int) readByte();
		if (value < 0) {
			value = -(value - 1 ^ 255);
		}
		return value;
	}

	/**
	 * 读取两个字节，负值转换为 0-65535
	 */
	private int readCompactShort() {
		int i = ((int) readRawShort());

		if (i < 0) {
			i = -(i - 1 ^ 65535);
		}

		return i;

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
		long first = ((long) readRawInt() & 0xFFFFFFFFL);
		long second = ((long) readRawInt() & 0xFFFFFFFFL) << 32;
		return second | first;
	}

	/**
	 * 读取无符号 4 字节整数
	 */
	private long readRawInt() {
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
		}
		return s;
	}

	/**
	 * 读取以一个字节为长度的 UTF-8 字符串
	 */
	private String readCompactString() {

		String s = "";

		int val = readCompactByte();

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

		int cc = 0;

		cc = readCompactShort();
		if (cc >= 1) {
			byte[] data = new byte[cc];
			System.arraycopy(buffer, readOffset, data, 0, cc);
			readOffset += cc;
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
		int c = 0;
		int offset2 = readOffset;
		int realnamelen = 33;
		for (i = 0; i < realnamelen; i++) {
			if (buffer[readOffset + i] != 0) {
				c++;
			} else {

				break;
			}
		}
		String s = readUtf8(0, c);
		readOffset = offset2 + realnamelen;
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

}
