import java.util.Vector;

/**
 * Encodes outgoing commands into outBuffer and decodes incoming packets one at a time from
 * connection. Each packet is read from its own buffer and dropped after dispatch, so a handler may
 * leave trailing bytes unread. Within a packet, though, every field must be read in wire order,
 * even when its value is ignored.
 */
public final class PacketCodec {
	public static int pendingCount = 0;
    public static int errorCode = 0;
    private static int cycleCounter;
    private static int bitOffset = 0;
    public static boolean debugEnabled;
	public long startTime = GameState.currentTime();
    int readOffset;
    private byte[] buffer;
    private byte[] outBuffer;
    private short writePos;
    private short cmdId;
    private int bodyLength;
    private int stringLength;
    private boolean enabled;
    private byte subCode;
    public NetworkConnection connection;

    // Little-endian, low byte first.
    private void writeInt(int value) {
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
        if ((temp = StringUtil.encode(s, "UTF-8")) == null) {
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
        if ((temp = StringUtil.encode(s, "UTF-8")) == null) {
            this.writeInt(0);
            return;
        }
        this.writeShort((short)temp.length);
        this.writeBytes(temp);
    }
    
    // Restarts the output buffer with a two-short header.
    private void writeHeader(final int n, final short n2) {
        // Moving writePos back to 0 overwrites anything built but not yet flushed, so each command
        // must be flushed before the next header is written.
        this.writePos = 0;
        this.writeShort((short)n);
        this.writeShort(n2);
    }
    
    /**
     * A command is a header with 0 in the first short and the id in the second. The body is
     * appended after it.
     */
    private void writeCommand(final short n) {
        this.writeHeader(0, n);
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
	            PacketCodec i = this;
            switch (this.cmdId) {
                // A negative round-trip time, from a send stamp later than now, is stored as 0
                // latency. For example, now 1000 and sent 1200 gives 0.
                case -257: {
                    int sentTime = i.readInt();
                    long now = GameState.currentTime();
                    GameState.latency = (int)(now - sentTime) >= 0 ? (int)(now - sentTime) : 0;
                    break;
                }
                case -17: {
                    int gameTime = i.readInt();
                    GameState.clearMessages();
                    GameState.showMessage(String.valueOf(GameState.text(893)) + gameTime);
                    String ctime = String.valueOf(GameState.text(893)) + gameTime;
                    break;
                }
                case -1: {
					int sentTime = i.readInt();
					long now = GameState.currentTime();
					GameState.latency = (int)(now - sentTime) >= 0 ? (int)(now - sentTime) : 0;
					break;
                }
                case 1: {
                    i.subCode = i.readByte();
					String msg = i.readCompactString();
                    if (0 == i.subCode) {
                        if (AccountDialog.loginInfo != null) {
                            Account.accountName = AccountDialog.loginInfo[0];
                            Account.accountPass = AccountDialog.loginInfo[2];
                            SavedData.setStatus(true, 1);
                            GameState.showDialog(GameState.buildText(0, 9), 2);
                        }
                    } else if (1004 == i.subCode) {
                        GameState.showMessage(GameState.text(958));
                    } else if (1005 == i.subCode) {
                        GameState.showMessage(GameState.text(963));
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
                    i.subCode = i.readByte();
                    String status = GameState.text(949) + i.subCode;
                    Account.setLoginState(2);
                    if (1 == i.subCode)
                        GameState.showMessage(GameState.text(950));
                    else
                    if (0 == i.subCode)
                        GameState.showMessage(GameState.text(951));
                    else
                    if (5 == i.subCode)
                        GameState.showMessage(GameState.text(952));
                    else
                        GameState.showMessage(GameState.text(953));
                    GameState.refreshView();
                    break;
                }

                case 0x102:
                    i.readLoginResult();
                    break;

                case 0x104:
                    i.subCode = i.readByte();
                    if (1 == i.subCode)
                        GameState.showMessage(GameState.text(954));
                    else
                    if (0 == i.subCode)
                    {
					    Account.accountName = AccountDialog.loginInfo[0];
					    Account.accountPass = AccountDialog.loginInfo[2];
						SavedData.setStatus(true, 1);
						GameState.showDialog(GameState.text(955), 3);
                    } else
                    {
                        GameState.showMessage(GameState.text(956));
                    }
                    GameState.refreshView();
                    break;

                case 0x105: {
                    GameState.serverValue = i.readCompactShort();
                    String info = GameState.text(948) + GameState.serverValue;
                    break;
                }

                case 0x191:
                // 0x205 is 517. Only it carries the hero record and counts as success. 0x191
                // carries a status byte, and only 3 counts as success.
                case 0x205: {
                    GameState.dataReady = true;
					int code = 0;
					if (i.cmdId == 517) {
						GameState.reconnectFlag = false;
						code = 3;
						byte faceId = i.readByte();
						String playerName = i.readFixedName(0, 33);
						byte kind = i.readByte();
						// One padding byte sits between kind and the position ints.
						i.skipByte(1);
						int playerX = i.readInt();
						int playerY = i.readInt();
						int playerLevel = i.readInt();
						int playerGuild = i.readInt();
						int gender = i.readInt();
						// All hero fields are read even when a hero exists, which keeps the offset
						// aligned. The existing hero is kept and not added to actors a second
						// time.
						if (GameState.hero == null) {
							Enemy objectData = new Enemy();
							objectData.kind = (byte)kind;
							objectData.visible = true;
							objectData.initBasic(playerName, playerX, (byte)playerY, (byte)playerGuild);
							objectData.initPos(playerName, playerX, 0);
							i.applyStats(objectData, true);
							objectData.faction = (byte)playerGuild;
							objectData.level = (byte)playerLevel;
							objectData.sex = (byte)gender;
							objectData.face = (byte)faceId;
							GameState.hero = objectData;
							BaseScreen.actors.addElement(GameState.hero);
						}
					} else {
						code = i.readByte();
					}
					if (code == 3) {
						GameState.refreshView();
						Inventory.openInventory();
						Inventory.resetSelection();
						Inventory.resetPages();
						Enemy.clearTargets();
						Enemy.lastCommand = -1;
						// On a 0x191 success GameState.hero must already exist, or this
						// dereference throws.
						GameState.hero.moveTarget = 0;
						GameState.hero.moveState = 0;
						Enemy.clearEffects();
						GameState.hero.refreshState();
						if (GameState.connectStage == 2) {
							GameState.waitingReply = true;
							for (int slot = 0; slot < 4; slot++) {
								GameState.slotBlocked[slot] = false;
							}
							GameState.pendingRetry = false;
						}
						GameState.canRetry();
					} else {
						new StringBuffer().append("ReConnect fail ").append(code).toString();
						GameState.clearMessages();
					}
                    break;
                }

                case 0x201:
                    i.subCode = i.readByte();
                    if (i.subCode == 0) {
                        LoginFlow.retrying = false;
                        if (GameState.reconnectFlag) {
                            GameState.gotoScreen(7);
                            GameState.net.sendPing(0);
                            // Leaves the switch early, so the reconnect reset and refreshView
                            // below are skipped on this path.
                            break;
                        } else {
                            GameState.returnToLogin();
                            LoginFlow.setState(4);
                        }
                    } else
					if (i.subCode == 7) {
						GameState.showMessage(GameState.text(295));
						// Every nonzero result drops the global codec. This instance keeps
						// draining its queue.
						GameState.net = null;
					} else
					if (i.subCode == 9) {
						GameState.showMessage(GameState.text(931));
						GameState.net = null;
					} else
					if (i.subCode == 18) {
						GameState.showMessage(GameState.text(932));
						GameState.net = null;
					} else {
						GameState.showDialog(GameState.text(291), 6);
						GameState.net = null;
					}
                    if (GameState.reconnectFlag)
                    {
                        LoginFlow.reset();
                    }
                    GameState.refreshView();
                    break;

                case 0x202:
                    i.readCharacterList();
                    break;

                case 0x203:
                    i.subCode = i.readByte();
                    GameState.refreshView();
                    if (i.subCode == 0) {
                        LoginFlow.setState(4);
                        LoginFlow.retrying = false;
                    }
                    break;

                case 0x206:
                    i.readCreateDeleteChar();
                    break;

                case 0x207:
                    i.readLoginInit();
                    break;

                case 0x209:
                    i.readChangeMap();
                    break;

                case 0x20b:
                    i.subCode = i.readByte();
                    if (1 == i.subCode)
                    {
                        LoginFlow.setState(11);
                    }
                    break;

                case 0x210:
                    i.readMapRefresh();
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
                    i.readPositionUpdate();
                    break;

                case 0x25d:
                    i.readPositionAssign();
                    break;

                case 0x25f:
                    i.readNpcDialog();
                    break;

				case 0x260: {
					// QuestPanel.current must be non-null before this packet arrives.
					QuestPanel.current.displayState = i.readByte();
					Quest quest = QuestPanel.current;

					byte state = (byte) QuestPanel.current.displayState;
					// States 0, 1 and 4 carry the longer form with mode, position and player info.
					// States 2, 3 and 8 carry only the label, id and text. Any other state reads
					// nothing more but still opens the panel.
					if ((state == 1) || (state == 4) || (state == 0)) {
						if (state == 1) {
							QuestPanel.pendingMode = i.readByte();
							if (QuestPanel.pendingMode == 0) {
								QuestPanel.lastSelected = i.readInt();
							}
						} else {
							QuestPanel.pendingMode = 1;
							QuestPanel.lastSelected = -1;
						}
						quest.labelIndex = ((byte) i.readCompactByte());
						quest.id = i.readCompactShort();
						int textLength = i.readCompactShort();
						// Only label indices 0 to 4 insert a class name. Any other value keeps the
						// raw text, apart from $ escaping.
						if ((quest.labelIndex >= 5) || (quest.labelIndex < 0)) {
							quest.description = StringUtil.escapeDollar(i.readUtf8(0, textLength), "$");
						} else {
							String msg2 = i.readUtf8(0, textLength);
							msg2 = StringUtil.format(msg2, GameState.text(711), ClassTable.classNames[quest.labelIndex]);
							quest.description = StringUtil.escapeDollar(msg2, "$");
						}
						quest.mapX = i.readCompactShort();
						quest.mapY = i.readCompactShort();
						i.readPlayerInfo(quest);
					} else if ((state == 2) || (state == 3) || (state == 8)) {
						quest.labelIndex = ((byte) i.readCompactByte());
						quest.id = i.readCompactShort();
						int textLength = i.readCompactShort();
						if ((quest.labelIndex >= ClassTable.classNames.length) || (quest.labelIndex < 0)) {
							quest.description = i.readUtf8(0, textLength);
						} else {
							String msg2 = i.readUtf8(0, textLength);
							quest.description = StringUtil.format(msg2, GameState.text(711), ClassTable.classNames[quest.labelIndex]);
						}
					}
					GameState.refreshView();
					GameState.openScreen(57);
					QuestPanel.setState(12);
					Widgets.reset();
					break;
				}

                case 0x263:
                    i.readNpcStates();
                    break;

                case 0x265:
                    i.readRemovePlayer();
                    break;

                case 0x267:
                case 0x268:
                    i.readNewPlayerEntry();
                    break;

                case 0x26a:
                    i.readBagUpdate();
                    break;

                case 0x26b: {
                    byte mode;
                    // Mode 0 is the short form with HP and exp. Any other mode adds next-level exp
                    // and the new level.
                    if ((mode = i.readByte()) == 0)
                    {
                        GameState.hero.curHp = i.readInt();
                        GameState.hero.curExp = i.readInt();
                    } else
                    {
                        GameState.hero.curHp = i.readInt();
                        GameState.hero.nextExp = i.readInt();
                        GameState.hero.curExp = i.readInt();
                        byte newLevel;
                        // levelUp runs before the level is stored, so it still sees the old level.
                        // It runs only when the level rises.
                        if ((newLevel = i.readByte()) > GameState.hero.level)
                        {
                            GameState.hero.levelUp();
                        }
                        GameState.hero.level = newLevel;
                    }
                    GameState.statsDirty = true;
                    break;
                }

                case 0x26d:
                    i.readStateReset();
                    break;

                // Full hero snapshot in fixed wire order. GameState.hero must exist, and the
                // quest lists are cleared as part of the reload.
                case 0x26e:
                    GameState.hero.level = i.readByte();
                    GameState.hero.curExp = i.readInt();
                    GameState.hero.setHp(i.readInt());
                    GameState.hero.setMp(i.readCompactShort());
                    GameState.combatEnabled = i.readCompactByte() != 0;
                    Enemy.pointsPrimary = i.readInt();
                    Enemy.pointsSecondary = i.readInt();
                    GameState.hero.bonusH = i.readInt();
                    // Read and dropped to keep later fields aligned, as are the later unnamed int
                    // and string reads.
                    i.readInt();
                    GameState.hero.gold = i.readInt();
                    Enemy.titleIndex = i.readCompactByte();
                    GameState.hero.idle = i.readCompactByte() == 0;
                    GameState.heroCamp = (byte)i.readCompactByte();
                    GameState.hero.str = i.readShort();
                    GameState.hero.agi = i.readShort();
                    GameState.hero.mp = i.readInt();
                    GameState.hero.rank = (byte)i.readByte();
                    Enemy.honorPoints = i.readInt();
                    GameState.hero.bonusA = i.readInt();
                    GameState.hero.bonusB = i.readShort();
                    GameState.hero.nextExp = i.readInt();
                    GameState.hero.bonusC = i.readInt();
                    i.readInt();
                    GameState.hero.nameA = i.readCompactString();
                    i.readCompactString();
                    GameState.hero.nameB = i.readCompactString();
                    GameState.hero.nameC = i.readCompactString();
                    GameState.hero.bonusE = i.readInt();
                    GameState.hero.bonusF = i.readInt();
                    GameState.hero.bonusD = i.readInt();
                    Quest.quests.removeAllElements();
                    GameState.heroLoaded = true;
                    GameState.dataReady = true;
                    GameState.panelPage = 0;
                    Quest.sharedList.removeAllElements();
                    break;

                case 0x26f:
                    i.readStats();
                    break;

                case 0x270: {
                    Enemy hero = GameState.hero;
                    int propType = i.readCompactByte();
                    int propValue = i.readInt();
                    switch (propType) {
                        case 3:
                            // As in the stats packet, levelUp runs before the new level is stored.
                            if (propValue > hero.level)
                            {
                                hero.levelUp();
                            }
                            hero.level = (byte)propValue;
                            new StringBuffer().append("CMD_SC_BASEPROPERTY_UPDATE Level=").append(propValue).toString();
                            break;
                        case 5:
                            // A positive HP value moves the hero out of mode 6 before HP is set.
                            if (propValue > 0 && GameState.hero.mode == 6)
                                GameState.hero.setMode(0);
                            GameState.hero.setHp(propValue);
                            break;
                        case 6:
                            GameState.hero.setMp(propValue);
                            break;
                        case 8:
                            hero.idle = propValue == 0;
                            break;
                        case 17:
                            hero.gold = propValue;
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
                            Enemy.applyBonus(propValue, false);
                            break;
                        case 72:
                            Enemy.applyBonus(propValue, true);
                            break;
                        case 20:
                            Enemy.titleIndex = propValue;
                            break;
                        case 36:
                            GameState.heroCamp = (byte)propValue;
                            break;
                        case 42:
                            GameState.hero.str = propValue;
                            break;
                        case 44:
                            GameState.hero.agi = propValue;
                            break;
                        case 53:
                            GameState.hero.bonusH = propValue;
                            break;
                        case 93:
                            hero.bonusC = propValue;
                            break;
                        case 94:
                            Enemy.honorPoints = propValue;
                            break;
                        case 103:
                            GameState.hero.mp = propValue;
                            break;
                        case 104:
                            GameState.hero.rank = (byte)propValue;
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
                            GameState.hero.bonusD = propValue;
                            break;
                    }
                    // Set even for property types this switch ignores.
                    GameState.actionState = 3;
                    new StringBuffer().append("CMD_SC_BASEPROPERTY_UPDATE ").append(propType).append("=").append(propValue).toString();
                    break;
                }

                case 0x273:
                    i.readPropertyChanges();
                    break;

                case 0x274: {
                    int propType0 = i.readCompactByte();
                    int objId = i.readInt();
                    int propValue0 = i.readInt();
                    BaseScreen actor;
                    // Values for an unknown actor are consumed and ignored. Only type 8 is
                    // applied.
                    if ((actor = BaseScreen.findById(objId)) != null)
                    {
                        switch (propType0) {
                            case 8:
                                actor.idle = propValue0 == 0;
                                break;
                        }
                    }
                    break;
                }

                // Both the 0x276 and 0x277 bodies are read and discarded.
                case 0x276: {
                    int propType1 = i.readCompactByte();
                    int propValue1 = i.readInt();
                    break;
                }

                case 0x277: {
                    int propType2 = i.readByte();
                    int objId11 = i.readInt();
                    int propValue11 = i.readInt();
                    break;
                }

                case 0x278: {
                    short questId;
                    Quest mis;
                    // When the quest is unknown, the rest of the packet is left unread.
                    if ((mis = Quest.findById(questId = i.readShort())) == null)
                    {
                        new StringBuffer().append("CMD_SC_PERMISS_DATA_UPDATE mis==null id=").append(questId).toString();
                        break;
                    }
                    byte result;
                    // Result 0 carries progress, 1 carries a trigger, and 2 carries nothing. Other
                    // results change nothing.
                    if ((result = i.readByte()) == 0)
                    {
                        mis.repeatable = false;
                        mis.updateGoalProgress((byte)0, i.readCompactShort(), i.readCompactByte(), true);
                        Quest.registerQuest(mis);
                        GameState.questsChanged = true;
                        GameState.questListDirty = true;
                        break;
                    }
                    if (result == 1)
                    {
                        mis.repeatable = false;
                        mis.trigger = i.readCompactShort();
						mis.notifyCompletion();
                        break;
                    }
                    if (result == 2)
                    {
                        mis.repeatable = true;
                        break;
                    }
                    break;
                }

                case 0x279:
                    i.readRefreshList();
                    break;

                case 0x27a:
                    i.handleReadUpdate();
                    break;

                case 0x280: {
                    int value13 = i.readInt();
                    if (GameState.hero != null)
                    {
                        Enemy.pendingSkill = value13;
                        if (Enemy.isOverLimit())
                        {
                            GameState.showMessage(GameState.text(926));
                        } else if (Enemy.isNearLimit())
                        {
                            GameState.showMessage(GameState.text(927));
                        }
                    }
                    break;
                }

                case 0x301:
                    i.readChatLine();
                    break;

                case 0x306:
                    i.readMessageBox();
                    break;

                case 0x321:
                    i.readDialogRequest();
                    break;

                case 0x323:
                    i.skipThreeValues();
                    break;

                case 0x324:
                    i.removeItem();
                    break;

                case 0x325:
                    i.setItemHidden();
                    break;

                case 0x326:
                    i.readTeamResult();
                    break;

                case 807:
                    i.addBaseItem();
                    break;

                case 0x32c:
                    i.skipPayload();
                    break;

                case 0x32e:
                    i.updateNpcState();
                    break;

                case 0x3df:
                    Enemy.firstStat = i.readInt();
                    Enemy.secondStat = i.readInt();
                    Enemy.thirdStat = i.readInt();
                    Enemy.fourthStat = i.readInt();
                    Enemy.fifthStat = i.readInt();
                    Enemy.sixthStat = i.readInt();
                    Enemy.seventhStat = i.readInt();
                    Enemy.eighthStat = i.readInt();
                    Enemy.ninthStat = i.readInt();
                    Enemy.tenthStat = i.readInt();
                    Enemy.eleventhStat = i.readInt();
                    Enemy.twelfthStat = i.readInt();
                    Enemy.thirteenthStat = i.readInt();
                    Enemy.fourteenthStat = i.readInt();
                    Enemy.fifteenthStat = i.readInt();
                    GameState.refreshView();
                    break;

                case 0x431:
                    i.readSystemMessage();
                    break;

                case 0x433:
                    i.handleSessionInit();
                    break;

                case 1081:
                    i.handleFlagUpdate();
                    break;

                case 0x445:
                    i.readPlayerStat();
                    break;

                case 1096:
                    showErrorNotice();
                    break;

                case 0x5dd:
                case 0x9c6:
                case 0x9cb:
                case 0x9cc: {
                    GameState.refreshView();
                    String raw;
                    String text = StringUtil.escapeDollar(raw = i.readString(), "$");
                    // 1501 and 2508 go to chat, the others to the message line. Only 2507 and 2508
                    // are also logged.
                    if ((i.cmdId == 1501) || (i.cmdId == 2508))
                    {
                        GameState.showChat(text, true);
                        if (i.cmdId == 2508)
                        {
                            ChatLog.addLine(0, 6, "", text, 0L);
                        }
                    } else
                    {
                        GameState.showMessage(text);
                        if (i.cmdId == 2507)
                        {
                            ChatLog.addLine(0, 6, "", text, 0L);
                        }
                    }
                    break;
                }

                case 2152: {
                    GameState.dialogId = i.readInt();
                    byte result = i.readByte();
                    String logName = "";
                    String macAddr = "";
                    // The two strings are optional. They stay empty when the body ends before
                    // them.
                    if (i.readOffset < i.bodyLength)
					{
						logName = i.readCompactString();
						macAddr = i.readCompactString();
					}
					AccountDialog.notify(result, logName, macAddr);
                    break;
                }

                case 0x86a: {
                    GameState.dialogId = i.readInt();
                    String title = i.readCompactString();
                    int typeNum = i.readCompactByte();
                    if (typeNum > 0)
                    {
                        String lists[] = new String[typeNum];
                        for (int index = 0; index < typeNum; index++)
                        {
                            lists[index] = i.readCompactString();
                        }

                        if (lists.length > 0)
                        {
                            GameState.refreshView();
							AccountDialog.notifyList((byte)51, 0, title, "", lists);
                        }
                    }
                    break;
                }

                case 0x898:
                    i.readScriptDialog();
                    break;

                case 0x89a:
                    i.readMapInfo();
                    break;

                case 0x89b:
                    i.readChatList();
                    break;

                case 0x89c:
                    GameState.noticeId = i.readInt();
                    GameState.noticeType = i.readByte();
                    GameState.noticeValue = i.readInt();
                    if ((GameState.noticeText = i.readCompactString()) == null || GameState.noticeText.length() == 0)
                    {
                        GameState.noticeText = "Parameter error !";
                    }
                    if ((GameState.noticeMode = i.readByte()) == 1)
                    {
                        GameState.noticeActionId = i.readInt();
                        GameState.noticeActionText = i.readCompactString();
                    } else
                    {
                        GameState.noticeActionText = "Parameter error !";
                    }
                    GameState.noticeVisible = true;
                    break;

                case 0x89e:
                    i.handleCommandLine();
                    break;

                case 2251:
                    i.handleSessionInit2();
                    break;

                case 2252:
                    i.handleBattleStart();
                    break;

                case 2254:
                    i.handleErrorCode2();
                    break;

                case 0x8e9: {
                    int pageStart = i.readInt();
                    int pageTotal = i.readInt();
                    // A signed count above 127 arrives negative. The array allocation then throws,
                    // and dispatch ends with true.
                    byte count = i.readByte();
                    GameState.pageStart = pageStart;
                    GameState.pageTotal = pageTotal;
                    GameState.entryIds = new int[count];
                    GameState.entryNames = new String[count];
                    for (int idx = 0; idx < count; idx++)
                    {
                        GameState.entryIds[idx] = i.readInt();
                        GameState.entryNames[idx] = i.readString();
                    }
                    GameState.refreshView();
                    GameState.refreshLayout();
                    break;
                }

                case 0x8eb:
                    // Entry ids and names are present only when the count is positive. The table
                    // section always follows.
                    if ((n = i.readByte()) > 0)
                    {
                        GameState.listScroll = 0;
                        int pageStart = i.readInt();
                        int pageTotal = i.readInt();
                        GameState.pageStart = pageStart;
                        GameState.pageTotal = pageTotal;
                        GameState.entryIds = new int[n];
                        GameState.entryNames = new String[n];
                        for (int idx = 0; idx < n; idx++)
                        {
                            GameState.entryIds[idx] = i.readInt();
                            GameState.entryNames[idx] = i.readString();
                        }

                    }
                    GameState.tableType = i.readCompactByte();
                    GameState.tableTitle = i.readString();
                    GameState.tableHeaders = new String[i.readByte()];
                    for (int j = 0; j < GameState.tableHeaders.length; j++)
                    {
                        GameState.tableHeaders[j] = i.readString();
                    }

                    GameState.rowCount = i.readByte();
                    // Type 255 rows hold id, item and time. All other types hold icon, name, time
                    // and an optional expiry.
                    if (GameState.tableType == 255)
                    {
                        GameState.skinIds = new long[GameState.rowCount];
                        GameState.skinItems = new short[GameState.rowCount];
                        GameState.skinTimes = new int[GameState.rowCount];
                        for (int j = 0; j < GameState.rowCount; j++)
                        {
                            GameState.skinIds[j] = i.readRawInt();
                            GameState.skinItems[j] = i.readShort();
                            GameState.skinTimes[j] = i.readInt();
                        }

                    } else
                    {
                        GameState.rowNames = new String[GameState.rowCount];
                        GameState.rowIcons = new int[GameState.rowCount];
                        GameState.rowTimes = new int[GameState.rowCount];
                        GameState.rowExpiry = new int[GameState.rowCount];
                        for (int row = 0; row < GameState.rowCount; row++)
                        {
                            GameState.rowIcons[row] = i.readInt();
                            GameState.rowNames[row] = i.readString();
                            GameState.rowTimes[row] = i.readInt();
                            // An expiry column is sent only with four headers. Otherwise -1 marks
                            // it as absent.
                            if (GameState.tableHeaders.length == 4)
                            {
                                GameState.rowExpiry[row] = i.readInt();
                            } else
                            {
                                GameState.rowExpiry[row] = -1;
                            }
                        }

                    }
                    GameState.refreshSlots();
                    break;

                case 0x8ec:
                    i.readTableEntries();
                    break;

                case 0x8fe:
                    i.readStatUpdates();
                    break;

                case 0x900:
                    i.readItemList();
                    break;

                case 0x901:
                    i.readServerInfo();
                    break;

                case 0x902:
                    i.readSettings();
                    break;

                case 2308:
                    i.readGridData();
                    break;

                case 2350: {
                    byte count = i.readByte();
                    Inventory bag = Inventory.getInventory((byte)0, false, 0);
                    Inventory tempBag;
                    (tempBag = new Inventory(0, bag.capacity, 0)).setMargins(3, 8, 34, 188);
                    for (int slot = 0; slot < count; slot++)
                    {
                        int sourceIndex = i.readByte();
                        int quantity = i.readByte();
                        // Each sourceIndex must name an occupied slot in the old layout. A null
                        // there throws, and the packet counts as a parse failure.
                        Ability goods = bag.getGoodsAt(sourceIndex);
                        goods.slotIndex = (byte)slot;
                        goods.quantity = (short)quantity;
                        tempBag.putGoods(goods, slot);
                    }
                    // The old layout is cleared only after every entry has been read and staged.
                    bag.clearAll();
                    Inventory.rebuilding = true;
                    for (int slot = 0; slot < count; slot++)
                    {
                        bag.putGoods(tempBag.getGoodsAt(slot), slot);
                    }

                    Inventory.openInventory();
                    Inventory.rebuilding = false;
                    GameState.showChat(GameState.text(892), true);
                    break;
                }

                case 2351: {
                    byte count = i.readByte();
                    Inventory bag = Inventory.getInventory((byte)2, false, 0);
                    Inventory tempBag = new Inventory(0, bag.capacity, 7);
                    for (int slot = 0; slot < count; slot++)
                    {
                        int sourceIndex = i.readByte();
                        int quantity = i.readByte();
                        Ability goods = bag.getGoodsAt(sourceIndex);
                        goods.slotIndex = (byte)slot;
                        goods.quantity = (short)quantity;
                        tempBag.putGoods(goods, slot);
                    }
                    bag.clearAll();
                    Inventory.rebuilding = true;
                    for (int slot = 0; slot < count; slot++)
                    {
                        bag.putGoods(tempBag.getGoodsAt(slot), slot);
                    }

                    Inventory.openInventory();
                    Inventory.rebuilding = false;
                    GameState.showChat(GameState.text(891), true);
                    break;
                }

                case 2401: {
                    String msg6 = "";
                    switch (i.readByte())
                    {
                    case 0:
                        msg6 = GameState.text(887);
                        Market.clearAll();
                        ChatLog.clear();
                        GameState.clearWorld();
                        break;

                    case 1:
                        msg6 = GameState.text(888);
                        break;

                    case 2:
                        msg6 = GameState.text(889);
                        break;

					case 3:
						msg6 = GameState.text(890);
						break;
                    }
                    GameState.showMessage(msg6);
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
                    if (i.cmdId != 2414) {
                        Market.active = false;
                    }
                    Market.list = new Vector<String>();
                    Market.sourceList = new Vector<String>();
                    byte count = i.readByte();
                    String entry = null;
                    for (int idx = 0; idx < count; idx++) {
                        int itemId = i.readInt();
                        // Example entry: item 7, tp 2, names Foo and Bar, level 10 gives
                        // "7^2^Foo^Bar^10". Index 4 is the level.
                        entry = String.valueOf("") + itemId;
                        int tp = i.readInt();
                        entry = String.valueOf(entry) + '^' + tp;
                        String nameC2 = i.readCompactString();
                        String nameA = i.readCompactString();
                        byte level = i.readByte();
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
                    StringUtil.sortRange(Market.list, 0, Market.list.size() - 1, 4);
                    if (i.cmdId == 2404) {
                        GameState.openScreen(64);
                    } else if (i.cmdId == 2414) {
                        GameState.openScreen(79);
                    }
                    GameState.refreshView();
                    break;
                }

                case 2405: {
                    Market.reset();
                    Market.listingId = i.readInt();
                    Market.ownerId = i.readInt();
                    Market.title = i.readCompactString();
					Market.message = "^x" + i.readString() + "^t";
                    Market.price = i.readInt();
                    Market.amount = i.readInt();
                    Market.expireTime = i.readLong();
                    Market.extraCount = i.readByte();
                    if (Market.extraCount > 0)
                    {
                        // Ability.parse reads through its own cursor and readOffset is not
                        // advanced, so no field of this packet may be read after it.
                        Market.extraData = Ability.parse(new BufferSlice(i.buffer, i.readOffset));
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
                    switch (i.readByte())
                    {
					case 0:
						n = 0;
						// Rewrites the selected entry with its level field set to 0. parseByte
						// throws on a non-numeric field, which turns the packet into a parse
						// failure.
						String fields[] = StringUtil.split((String) Market.list.elementAt(Market.selectedRow), "^", 5);
						Byte.parseByte(fields[4]);
						fields[4] = String.valueOf(0);
						Market.list.setElementAt(StringUtil.join(fields), Market.selectedRow);
						Market.price = 0;
						Market.amount = 0;
						Market.extraData = null;
						Market.extraCount = 0;
						GameState.showMessage(GameState.text(884));
						break;

					case 1:
						GameState.showMessage(GameState.text(885));
						break;
                    }
                    GameState.refreshView();
                    break;

                case 2409:
                    if (GameState.hasFlag(65))
                    {
                        GameState.clearWorld();
                    }
                    Market.sourceList.removeElementAt(Market.currentIndex());
                    Market.list.removeElementAt(Market.currentIndex());
                    Market.removeSelected();
                    GameState.showMessage(GameState.text(883));
                    Market.stage = 0;
                    GameState.refreshView();
                    break;

                case 2411:
                    Market.list.removeAllElements();
                    Market.sourceList.removeAllElements();
                    GameState.showMessage(GameState.text(882));
                    GameState.refreshView();
                    break;

                case 2501: {
                    Ability ability1;
                    Inventory.selected = ability1 = Ability.parse(new BufferSlice(i.buffer, i.readOffset));
					if (ability1.text == null) {
						Inventory.lastId = ability1.id;
						ability1.text = "";
						GameState.net.setTarget(ability1.id);
					}
					Inventory.enterMode(false, null, null);
					GameState.refreshView();
                    ChatLog.mode = (byte)3;
                    break;
                }

                case 0x9c7: {
				    ListDialog.reset();
                    ListDialog.caption = i.readCompactString();
                    String s = i.readCompactString();
                    ListDialog.mode = i.readInt();
                    int columnValue = i.readInt();
                    byte columnCount = i.readByte();
                    String columns[] = new String[columnCount];
                    int columnTypes[] = new int[columnCount];
                    for (int col = 0; col < columnCount; col++)
                    {
                        columns[col] = i.readCompactString();
                        columnTypes[col] = i.readByte();
                    }

                    byte menuCount = i.readByte();
                    if (menuCount > 0)
                    {
                        // One extra slot is reserved for the closing entry appended after the
                        // received items.
                        ListDialog.ids = new int[menuCount + 1];
                        ListDialog.labels = new String[menuCount + 1];
                        for (int idx = 0; idx < menuCount; idx++)
                        {
                            ListDialog.labels[idx] = i.readCompactString();
                            ListDialog.ids[idx] = i.readInt();
                        }

                        // The appended entry always has id 0.
                        ListDialog.labels[menuCount] = GameState.text(648);
                        ListDialog.ids[menuCount] = 0;
                    }
                    byte rowCount = i.readByte();
                    ListDialog.setItems(columns, columnTypes, columnValue);
                    for (int row = 0; row < rowCount; row++)
                    {
                        int rowId = i.readInt();
                        String cells[] = new String[columnCount];
                        for (int col = 0; col < columnCount; col++)
                        {
                            cells[col] = i.readCompactString();
                        }

                        ListDialog.addRow(cells, rowId);
                    }

                    ListDialog.selected = i.readInt();
                    ListDialog.layout();
                    if (menuCount == 0)
                    {
                        new StringBuffer().append("LISTBOX_DIALOG MENU IS NULL").append(ListDialog.selected).toString();
                    }
                    // Modes not listed here only lay out the dialog and open no screen.
                    switch (ListDialog.mode)
					{
						case 1:
						case 2:
						case 3:
						case 4:
							GameState.openScreen(56);
							ListDialog.show();
							break;

						case 6:
							GameState.openScreen(56);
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
							GameState.openScreen(83);
							GameState.refreshView();
							break;

						case 21:
							GameState.tabIndex = 2;
							GameState.lastTabIndex = 2;
							GameState.openScreen(83);
							GameState.refreshView();
							break;

						case 22:
							GameState.tabIndex = 3;
							GameState.lastTabIndex = 3;
							GameState.openScreen(83);
							GameState.refreshView();
							break;
                }
                break;
                }

            case 2505: {
                ItemDef ibase;
                ListRow lr;
                // && binds tighter than ||, so the item path needs flag 59, or flag 43 together
                // with menuType 1. With neither flag set, no id is read.
                if (GameState.hasFlag(56))
				{
					if ((lr = ListDialog.findRow(i.readInt())) != null)
					{
						lr.text = i.readText();
					}
				} else
				if ((GameState.hasFlag(59) || GameState.hasFlag(43) && (MenuScreen.menuType == 1)) && ((ibase = ItemDef.findByIndex(i.readInt())) != null))
				{
					ibase.label = i.readText();
				}
                break;
            }

			case 2506:
				if (GameState.hasFlag(56))
				{
					ListRow lr;
					if ((lr = ListDialog.findRow(i.readInt())) != null)
					{
						// The number of cells read comes from ListDialog.rowCount, not from the
						// packet, so it must match the open dialog.
						for (int col = 0; col < ListDialog.rowCount; col++)
						{
							lr.cells[col] = i.readCompactString();
						}
					}
					boolean haveImage = i.readByte() == 1;
					String image = null;
					if (haveImage)
					{
						image = i.readCompactString();
					}
				}
                
                break;

			case 2509:
				i.handleEffect();
                break;

            case 0xa8e: {
                byte count = i.readByte();
                for (int idx = 0; idx < count; idx++)
                {
                    short packed = i.readShort();
                    // The high byte is the story and the low byte is the value. For example,
                    // 0x0305 gives story 3 and value 5. The masks keep both parts in 0..255 even
                    // when the short is negative.
                    int story = packed >> 8 & 0xff;
                    int value = packed & 0xff;
                    MenuScreen.storeValue(story, value);
                }

                SavedData.setStatus(true, 3);
                break;
            }

            case 0xa92:
                // The length is a signed byte, so a count above 127 arrives negative and the
                // allocation throws.
                MenuScreen.scratch = new byte[n = i.readByte()];
                for (int idx = 0; idx < n; idx++)
                {
                    MenuScreen.scratch[idx] = i.readByte();
                }

                SavedData.setStatus(true, 4);
                break;

            case 0xaf0:
                i.readInt();
                GameState.hero.nameA = i.readCompactString();
                i.readCompactString();
                GameState.refreshView();
                break;

            case 0xaf1:
                GameState.hero.nameC = i.readCompactString();
                break;

            case 2903: {
                Ability ability;
                Inventory.selected = ability = Ability.parse(new BufferSlice(i.buffer, i.readOffset));
				Inventory.enterMode(false, null, null);
				if (ability.text == null) {
					ability.text = "";
					GameState.net.setTarget(ability.id);
				}
				GameState.refreshView();
                EventInfo.stage = (byte)4;
                break;
            }

            case 0xb58:
                i.readConfigTable();
                break;

            case 0xbba:
                i.readDialogOptions();
                break;

            case 0xbbc:
                i.readStringTable();
                break;

            case 0x1195:
            case 0x1197:
                i.handleRemoteData();
                break;

            case 0x11f8:
                EventInfo.flag = i.readByte() == 1;
                EventInfo.title = i.readCompactString();
                EventInfo.value = i.readInt();
                GameState.refreshView();
                break;

            case 0x11fa:
                EventInfo.text1 = i.readString();
                GameState.refreshView();
                break;

            case 0x11fb:
                EventInfo.text2 = i.readString();
                GameState.refreshView();
                break;

            case 0x4e22:
                GameState.statLines[0] = new StringBuffer().append("").append(i.readInt()).toString();
                GameState.statLines[1] = new StringBuffer().append("").append(i.readInt()).toString();
				// The second value is still read to advance the offset, but its text is replaced.
				GameState.statLines[1] = GameState.text(619);
                GameState.statLines[2] = new StringBuffer().append("").append(i.readInt()).toString();
                GameState.statLines[3] = new StringBuffer().append("").append(i.readInt()).toString();
                GameState.statLines[4] = new StringBuffer().append("").append(i.readInt()).toString();
                GameState.statLines[5] = new StringBuffer().append("").append(i.readInt()).toString();
                GameState.statLines[6] = new StringBuffer().append("").append(i.readInt()).toString();
                // Seconds become milliseconds in an int. Above 2147483 seconds the product wraps
                // negative and the line shows "0:00". For example, 3725 s gives the parts 1, 2 and
                // 5.
                if ((GameState.timeLeftMs = i.readInt() * 1000) > 0)
                {
                    GameState.statLines[7] = new StringBuffer().append(GameState.timeLeftMs / 1000 / 3600).append("\u65F6").append(GameState.timeLeftMs / 1000 / 60 % 60).append("\u5206").append(GameState.timeLeftMs / 1000 % 60).append("\u79D2").toString();
                } else
                {
                    GameState.statLines[7] = "0:00";
                }
                GameState.statLines[8] = i.readString();
                GameState.statLines[9] = i.readString();
                GameState.tabIndex = (byte)1;
                GameState.refreshView();
				break;

            case 0x4e23: {
                // The three blocks share one cursor and must be loaded in this order.
                BufferSlice cursor = new BufferSlice(i.buffer, i.readOffset);
                GameState.loadFirstBlock(cursor);
                GameState.loadSecondBlock(cursor);
                GameState.loadThirdBlock(cursor);
                GameState.refreshTimers();
                break;
            }

            case 0x4e24:
                GameState.timeLines[0] = new StringBuffer().append("").append(i.readInt()).toString();
                // Minutes and seconds are not zero-padded. For example, 65 s is shown as "1:5".
                GameState.timeMs = i.readInt() * 1000;
                GameState.timeLines[1] = new StringBuffer().append("").append(GameState.timeMs / 1000 / 60).append(":").append(GameState.timeMs / 1000 % 60).toString();
                GameState.timeLines[2] = new StringBuffer().append("").append(i.readInt()).toString();
                GameState.timeLines[3] = new StringBuffer().append("").append(i.readInt()).toString();
                break;

            case 0x4e25:
                i.readServerInfo2();
                break;

            case 0x4e27: {
                GameState.shopData = new ShopData();
                byte categoryCount = i.readByte();
                GameState.shopData.ids = new int[categoryCount];
                GameState.shopData.names = new String[categoryCount];
                for (int idx = 0; idx < categoryCount; idx++)
                {
                    GameState.shopData.ids[idx] = i.readByte();
                    GameState.shopData.names[idx] = i.readCompactString();
                }

                short itemCount = i.readShort();
                for (int idx = 0; idx < itemCount; idx++)
                {
                    ShopEntry entry = new ShopEntry();
                    entry.itemId = i.readShort();
                    entry.kind = i.readByte();
                    entry.name = i.readCompactString();
                    entry.desc = i.readCompactString();
                    entry.extra = i.readCompactString();
                    GameState.shopData.entries.addElement(entry);
                }

                // ShopData.items refers to the same Vector as the new shop's entries.
                ShopData.items = GameState.shopData.entries;
				GameState.openScreen(84);
                GameState.showCounter(ShopData.items.size(), 6);
				break;
            }

            default:
                fired = false;
                break;
            }
                // Ids the switch does not list fall through to handleGridEvent. Only ids unknown
                // to both are left unhandled.
                boolean handled = fired;
                if (!fired)
                {
                    handled = handleGridEvent();
                }
                if (!handled)
                {
                    new StringBuffer().append("ill-cmd: ").append(this.cmdId).toString();
                }
                // Reached only when no exception was thrown. The packet is dropped whether or not
                // any handler claimed it.
                this.buffer = null;
                this.readOffset = 0;
	        } catch (Exception e) {
	            new StringBuffer().append("ParseData error!").append(this.cmdId).toString();
	            e.printStackTrace();
	            new StringBuffer().append("PasDatErr!").append(this.cmdId).append("").append(e.toString()).toString();
	            // Only readOffset is reset here. buffer keeps the failed packet until the next
	            // receive replaces it.
	            this.readOffset = 0;
	            return true;
	        }
	    }
	    return false;
	}
}
