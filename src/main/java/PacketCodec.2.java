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
	public long startTime = GameEngine.currentTime();
    int readOffset;
    private byte[] buffer;
    private byte[] outBuffer;
    private short writePos;
    private short cmdId;
    private int bodyLength;
    private int stringLength;
    private boolean enabled;
    private byte subCode;
    public Connection connection;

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
        if ((temp = TextUtil.encode(s, "UTF-8")) == null) {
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
        if ((temp = TextUtil.encode(s, "UTF-8")) == null) {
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
	    // throw wait for the next call. Setting GameEngine.codec to null in a handler does not
	    // stop this loop, because it tests connection.
	    while (this.connection != null) {
	        this.buffer = this.connection.receive();
	        if (this.buffer == null) return false;
	        this.readOffset = 0;
	        this.bodyLength = (short)Connection.readLength(this.buffer);
	        this.cmdId = (short)Connection.readCommand(this.buffer);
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
                    long now = GameEngine.currentTime();
                    GameEngine.latency = (int)(now - sentTime) >= 0 ? (int)(now - sentTime) : 0;
                    break;
                }
                case -17: {
                    int gameTime = i.readInt();
                    GameEngine.clearMessages();
                    GameEngine.showMessage(String.valueOf(GameEngine.text(893)) + gameTime);
                    String ctime = String.valueOf(GameEngine.text(893)) + gameTime;
                    break;
                }
                case -1: {
					int sentTime = i.readInt();
					long now = GameEngine.currentTime();
					GameEngine.latency = (int)(now - sentTime) >= 0 ? (int)(now - sentTime) : 0;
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
                            GameEngine.showDialog(GameEngine.buildText(0, 9), 2);
                        }
                    } else if (1004 == i.subCode) {
                        GameEngine.showMessage(GameEngine.text(958));
                    } else if (1005 == i.subCode) {
                        GameEngine.showMessage(GameEngine.text(963));
                    } else {
                        GameEngine.showMessage("^x" + msg + "^t");
                    }
                    GameEngine.refreshView();
                    break;
                }

                case 0x3:
                    Account.loginFlag = true;
                    GameEngine.refreshView();
                    break;

                case 0x101: {
                    i.subCode = i.readByte();
                    String status = GameEngine.text(949) + i.subCode;
                    Account.setLoginState(2);
                    if (1 == i.subCode)
                        GameEngine.showMessage(GameEngine.text(950));
                    else
                    if (0 == i.subCode)
                        GameEngine.showMessage(GameEngine.text(951));
                    else
                    if (5 == i.subCode)
                        GameEngine.showMessage(GameEngine.text(952));
                    else
                        GameEngine.showMessage(GameEngine.text(953));
                    GameEngine.refreshView();
                    break;
                }

                case 0x102:
                    i.readLoginResult();
                    break;

                case 0x104:
                    i.subCode = i.readByte();
                    if (1 == i.subCode)
                        GameEngine.showMessage(GameEngine.text(954));
                    else
                    if (0 == i.subCode)
                    {
					    Account.accountName = AccountDialog.loginInfo[0];
					    Account.accountPass = AccountDialog.loginInfo[2];
						SavedData.setStatus(true, 1);
						GameEngine.showDialog(GameEngine.text(955), 3);
                    } else
                    {
                        GameEngine.showMessage(GameEngine.text(956));
                    }
                    GameEngine.refreshView();
                    break;

                case 0x105: {
                    GameEngine.serverValue = i.readCompactShort();
                    String info = GameEngine.text(948) + GameEngine.serverValue;
                    break;
                }

                case 0x191:
                // 0x205 is 517. Only it carries the hero record and counts as success. 0x191
                // carries a status byte, and only 3 counts as success.
                case 0x205: {
                    GameEngine.dataReady = true;
					int code = 0;
					if (i.cmdId == 517) {
						GameEngine.reconnectFlag = false;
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
						if (GameEngine.hero == null) {
							Player objectData = new Player();
							objectData.kind = (byte)kind;
							objectData.visible = true;
							objectData.initBasic(playerName, playerX, (byte)playerY, (byte)playerGuild);
							objectData.initPos(playerName, playerX, 0);
							i.applyStats(objectData, true);
							objectData.faction = (byte)playerGuild;
							objectData.level = (byte)playerLevel;
							objectData.sex = (byte)gender;
							objectData.face = (byte)faceId;
							GameEngine.hero = objectData;
							Actor.actors.addElement(GameEngine.hero);
						}
					} else {
						code = i.readByte();
					}
					if (code == 3) {
						GameEngine.refreshView();
						Bag.openInventory();
						Bag.resetSelection();
						Bag.resetPages();
						Player.clearTargets();
						Player.lastCommand = -1;
						// On a 0x191 success GameEngine.hero must already exist, or this
						// dereference throws.
						GameEngine.hero.moveTarget = 0;
						GameEngine.hero.moveState = 0;
						Player.clearEffects();
						GameEngine.hero.refreshState();
						if (GameEngine.connectStage == 2) {
							GameEngine.waitingReply = true;
							for (int slot = 0; slot < 4; slot++) {
								GameEngine.slotBlocked[slot] = false;
							}
							GameEngine.pendingRetry = false;
						}
						GameEngine.canRetry();
					} else {
						new StringBuffer().append("ReConnect fail ").append(code).toString();
						GameEngine.clearMessages();
					}
                    break;
                }

                case 0x201:
                    i.subCode = i.readByte();
                    if (i.subCode == 0) {
                        LoginFlow.retrying = false;
                        if (GameEngine.reconnectFlag) {
                            GameEngine.gotoScreen(7);
                            GameEngine.codec.sendPing(0);
                            // Leaves the switch early, so the reconnect reset and refreshView
                            // below are skipped on this path.
                            break;
                        } else {
                            GameEngine.returnToLogin();
                            LoginFlow.setState(4);
                        }
                    } else
					if (i.subCode == 7) {
						GameEngine.showMessage(GameEngine.text(295));
						// Every nonzero result drops the global codec. This instance keeps
						// draining its queue.
						GameEngine.codec = null;
					} else
					if (i.subCode == 9) {
						GameEngine.showMessage(GameEngine.text(931));
						GameEngine.codec = null;
					} else
					if (i.subCode == 18) {
						GameEngine.showMessage(GameEngine.text(932));
						GameEngine.codec = null;
					} else {
						GameEngine.showDialog(GameEngine.text(291), 6);
						GameEngine.codec = null;
					}
                    if (GameEngine.reconnectFlag)
                    {
                        LoginFlow.reset();
                    }
                    GameEngine.refreshView();
                    break;

                case 0x202:
                    i.readCharacterList();
                    break;

                case 0x203:
                    i.subCode = i.readByte();
                    GameEngine.refreshView();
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
							quest.description = TextUtil.escapeDollar(i.readUtf8(0, textLength), "$");
						} else {
							String msg2 = i.readUtf8(0, textLength);
							msg2 = TextUtil.format(msg2, GameEngine.text(711), ClassTable.classNames[quest.labelIndex]);
							quest.description = TextUtil.escapeDollar(msg2, "$");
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
							quest.description = TextUtil.format(msg2, GameEngine.text(711), ClassTable.classNames[quest.labelIndex]);
						}
					}
					GameEngine.refreshView();
					GameEngine.openScreen(57);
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
                        GameEngine.hero.curHp = i.readInt();
                        GameEngine.hero.curExp = i.readInt();
                    } else
                    {
                        GameEngine.hero.curHp = i.readInt();
                        GameEngine.hero.nextExp = i.readInt();
                        GameEngine.hero.curExp = i.readInt();
                        byte newLevel;
                        // levelUp runs before the level is stored, so it still sees the old level.
                        // It runs only when the level rises.
                        if ((newLevel = i.readByte()) > GameEngine.hero.level)
                        {
                            GameEngine.hero.levelUp();
                        }
                        GameEngine.hero.level = newLevel;
                    }
                    GameEngine.statsDirty = true;
                    break;
                }

                case 0x26d:
                    i.readStateReset();
                    break;

                // Full hero snapshot in fixed wire order. GameEngine.hero must exist, and the
                // quest lists are cleared as part of the reload.
                case 0x26e:
                    GameEngine.hero.level = i.readByte();
                    GameEngine.hero.curExp = i.readInt();
                    GameEngine.hero.setHp(i.readInt());
                    GameEngine.hero.setMp(i.readCompactShort());
                    GameEngine.combatEnabled = i.readCompactByte() != 0;
                    Player.pointsPrimary = i.readInt();
                    Player.pointsSecondary = i.readInt();
                    GameEngine.hero.bonusH = i.readInt();
                    // Read and dropped to keep later fields aligned, as are the later unnamed int
                    // and string reads.
                    i.readInt();
                    GameEngine.hero.gold = i.readInt();
                    Player.titleIndex = i.readCompactByte();
                    GameEngine.hero.idle = i.readCompactByte() == 0;
                    GameEngine.heroCamp = (byte)i.readCompactByte();
                    GameEngine.hero.str = i.readShort();
                    GameEngine.hero.agi = i.readShort();
                    GameEngine.hero.mp = i.readInt();
                    GameEngine.hero.rank = (byte)i.readByte();
                    Player.honorPoints = i.readInt();
                    GameEngine.hero.bonusA = i.readInt();
                    GameEngine.hero.bonusB = i.readShort();
                    GameEngine.hero.nextExp = i.readInt();
                    GameEngine.hero.bonusC = i.readInt();
                    i.readInt();
                    GameEngine.hero.nameA = i.readCompactString();
                    i.readCompactString();
                    GameEngine.hero.nameB = i.readCompactString();
                    GameEngine.hero.nameC = i.readCompactString();
                    GameEngine.hero.bonusE = i.readInt();
                    GameEngine.hero.bonusF = i.readInt();
                    GameEngine.hero.bonusD = i.readInt();
                    Quest.quests.removeAllElements();
                    GameEngine.heroLoaded = true;
                    GameEngine.dataReady = true;
                    GameEngine.panelPage = 0;
                    Quest.sharedList.removeAllElements();
                    break;

                case 0x26f:
                    i.readStats();
                    break;

                case 0x270: {
                    Player hero = GameEngine.hero;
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
                            if (propValue > 0 && GameEngine.hero.mode == 6)
                                GameEngine.hero.setMode(0);
                            GameEngine.hero.setHp(propValue);
                            break;
                        case 6:
                            GameEngine.hero.setMp(propValue);
                            break;
                        case 8:
                            hero.idle = propValue == 0;
                            break;
                        case 17:
                            hero.gold = propValue;
                            break;
						case 18:
							GameEngine.statBar.setValue(propValue);
							break;
						case 19:
							GameEngine.expBar.setValue(propValue);
							break;
                        case 12:
                            GameEngine.combatEnabled = propValue != 0;
                            break;
                        case 15:
                            hero.moveTarget = propValue;
                            break;
                        case 16:
                            Player.lastCommand = propValue;
                            break;
                        case 13:
                            Player.applyBonus(propValue, false);
                            break;
                        case 72:
                            Player.applyBonus(propValue, true);
                            break;
                        case 20:
                            Player.titleIndex = propValue;
                            break;
                        case 36:
                            GameEngine.heroCamp = (byte)propValue;
                            break;
                        case 42:
                            GameEngine.hero.str = propValue;
                            break;
                        case 44:
                            GameEngine.hero.agi = propValue;
                            break;
                        case 53:
                            GameEngine.hero.bonusH = propValue;
                            break;
                        case 93:
                            hero.bonusC = propValue;
                            break;
                        case 94:
                            Player.honorPoints = propValue;
                            break;
                        case 103:
                            GameEngine.hero.mp = propValue;
                            break;
                        case 104:
                            GameEngine.hero.rank = (byte)propValue;
                            break;
                        case 109:
                            hero.bonusE = propValue;
                            break;
                        case 110:
                            hero.bonusG = propValue;
                            break;
                        case 146:
                            Player.charmPoints = propValue;
                            break;
                        case 80:
                            hero.bonusF = propValue;
                            break;
                        case 147:
                            GameEngine.hero.bonusD = propValue;
                            break;
                    }
                    // Set even for property types this switch ignores.
                    GameEngine.actionState = 3;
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
                    Actor actor;
                    // Values for an unknown actor are consumed and ignored. Only type 8 is
                    // applied.
                    if ((actor = Actor.findById(objId)) != null)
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
                        GameEngine.questsChanged = true;
                        GameEngine.questListDirty = true;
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
                    if (GameEngine.hero != null)
                    {
                        Player.pendingSkill = value13;
                        if (Player.isOverLimit())
                        {
                            GameEngine.showMessage(GameEngine.text(926));
                        } else if (Player.isNearLimit())
                        {
                            GameEngine.showMessage(GameEngine.text(927));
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
                    Player.firstStat = i.readInt();
                    Player.secondStat = i.readInt();
                    Player.thirdStat = i.readInt();
                    Player.fourthStat = i.readInt();
                    Player.fifthStat = i.readInt();
                    Player.sixthStat = i.readInt();
                    Player.seventhStat = i.readInt();
                    Player.eighthStat = i.readInt();
                    Player.ninthStat = i.readInt();
                    Player.tenthStat = i.readInt();
                    Player.eleventhStat = i.readInt();
                    Player.twelfthStat = i.readInt();
                    Player.thirteenthStat = i.readInt();
                    Player.fourteenthStat = i.readInt();
                    Player.fifteenthStat = i.readInt();
                    GameEngine.refreshView();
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
                    GameEngine.refreshView();
                    String raw;
                    String text = TextUtil.escapeDollar(raw = i.readString(), "$");
                    // 1501 and 2508 go to chat, the others to the message line. Only 2507 and 2508
                    // are also logged.
                    if ((i.cmdId == 1501) || (i.cmdId == 2508))
                    {
                        GameEngine.showChat(text, true);
                        if (i.cmdId == 2508)
                        {
                            ChatLog.addLine(0, 6, "", text, 0L);
                        }
                    } else
                    {
                        GameEngine.showMessage(text);
                        if (i.cmdId == 2507)
                        {
                            ChatLog.addLine(0, 6, "", text, 0L);
                        }
                    }
                    break;
                }

                case 2152: {
                    GameEngine.dialogId = i.readInt();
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
                    GameEngine.dialogId = i.readInt();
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
                            GameEngine.refreshView();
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
                    GameEngine.noticeId = i.readInt();
                    GameEngine.noticeType = i.readByte();
                    GameEngine.noticeValue = i.readInt();
                    if ((GameEngine.noticeText = i.readCompactString()) == null || GameEngine.noticeText.length() == 0)
                    {
                        GameEngine.noticeText = "Parameter error !";
                    }
                    if ((GameEngine.noticeMode = i.readByte()) == 1)
                    {
                        GameEngine.noticeActionId = i.readInt();
                        GameEngine.noticeActionText = i.readCompactString();
                    } else
                    {
                        GameEngine.noticeActionText = "Parameter error !";
                    }
                    GameEngine.noticeVisible = true;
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
                    GameEngine.pageStart = pageStart;
                    GameEngine.pageTotal = pageTotal;
                    GameEngine.entryIds = new int[count];
                    GameEngine.entryNames = new String[count];
                    for (int idx = 0; idx < count; idx++)
                    {
                        GameEngine.entryIds[idx] = i.readInt();
                        GameEngine.entryNames[idx] = i.readString();
                    }
                    GameEngine.refreshView();
                    GameEngine.refreshLayout();
                    break;
                }

                case 0x8eb:
                    // Entry ids and names are present only when the count is positive. The table
                    // section always follows.
                    if ((n = i.readByte()) > 0)
                    {
                        GameEngine.listScroll = 0;
                        int pageStart = i.readInt();
                        int pageTotal = i.readInt();
                        GameEngine.pageStart = pageStart;
                        GameEngine.pageTotal = pageTotal;
                        GameEngine.entryIds = new int[n];
                        GameEngine.entryNames = new String[n];
                        for (int idx = 0; idx < n; idx++)
                        {
                            GameEngine.entryIds[idx] = i.readInt();
                            GameEngine.entryNames[idx] = i.readString();
                        }

                    }
                    GameEngine.tableType = i.readCompactByte();
                    GameEngine.tableTitle = i.readString();
                    GameEngine.tableHeaders = new String[i.readByte()];
                    for (int j = 0; j < GameEngine.tableHeaders.length; j++)
                    {
                        GameEngine.tableHeaders[j] = i.readString();
                    }

                    GameEngine.rowCount = i.readByte();
                    // Type 255 rows hold id, item and time. All other types hold icon, name, time
                    // and an optional expiry.
                    if (GameEngine.tableType == 255)
                    {
                        GameEngine.skinIds = new long[GameEngine.rowCount];
                        GameEngine.skinItems = new short[GameEngine.rowCount];
                        GameEngine.skinTimes = new int[GameEngine.rowCount];
                        for (int j = 0; j < GameEngine.rowCount; j++)
                        {
                            GameEngine.skinIds[j] = i.readRawInt();
                            GameEngine.skinItems[j] = i.readShort();
                            GameEngine.skinTimes[j] = i.readInt();
                        }

                    } else
                    {
                        GameEngine.rowNames = new String[GameEngine.rowCount];
                        GameEngine.rowIcons = new int[GameEngine.rowCount];
                        GameEngine.rowTimes = new int[GameEngine.rowCount];
                        GameEngine.rowExpiry = new int[GameEngine.rowCount];
                        for (int row = 0; row < GameEngine.rowCount; row++)
                        {
                            GameEngine.rowIcons[row] = i.readInt();
                            GameEngine.rowNames[row] = i.readString();
                            GameEngine.rowTimes[row] = i.readInt();
                            // An expiry column is sent only with four headers. Otherwise -1 marks
                            // it as absent.
                            if (GameEngine.tableHeaders.length == 4)
                            {
                                GameEngine.rowExpiry[row] = i.readInt();
                            } else
                            {
                                GameEngine.rowExpiry[row] = -1;
                            }
                        }

                    }
                    GameEngine.refreshSlots();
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
                    Bag bag = Bag.getInventory((byte)0, false, 0);
                    Bag tempBag;
                    (tempBag = new Bag(0, bag.capacity, 0)).setMargins(3, 8, 34, 188);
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
                    Bag.rebuilding = true;
                    for (int slot = 0; slot < count; slot++)
                    {
                        bag.putGoods(tempBag.getGoodsAt(slot), slot);
                    }

                    Bag.openInventory();
                    Bag.rebuilding = false;
                    GameEngine.showChat(GameEngine.text(892), true);
                    break;
                }

                case 2351: {
                    byte count = i.readByte();
                    Bag bag = Bag.getInventory((byte)2, false, 0);
                    Bag tempBag = new Bag(0, bag.capacity, 7);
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
                    Bag.rebuilding = true;
                    for (int slot = 0; slot < count; slot++)
                    {
                        bag.putGoods(tempBag.getGoodsAt(slot), slot);
                    }

                    Bag.openInventory();
                    Bag.rebuilding = false;
                    GameEngine.showChat(GameEngine.text(891), true);
                    break;
                }

                case 2401: {
                    String msg6 = "";
                    switch (i.readByte())
                    {
                    case 0:
                        msg6 = GameEngine.text(887);
                        Market.clearAll();
                        ChatLog.clear();
                        GameEngine.clearWorld();
                        break;

                    case 1:
                        msg6 = GameEngine.text(888);
                        break;

                    case 2:
                        msg6 = GameEngine.text(889);
                        break;

					case 3:
						msg6 = GameEngine.text(890);
						break;
                    }
                    GameEngine.showMessage(msg6);
                    GameEngine.refreshView();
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
                    TextUtil.sortRange(Market.list, 0, Market.list.size() - 1, 4);
                    if (i.cmdId == 2404) {
                        GameEngine.openScreen(64);
                    } else if (i.cmdId == 2414) {
                        GameEngine.openScreen(79);
                    }
                    GameEngine.refreshView();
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
                        Market.extraData = Ability.parse(new DataCursor(i.buffer, i.readOffset));
                    }

                    PacketCodec codec = GameEngine.codec;
                    int listingId = Market.listingId;

                    // Sends the view request as soon as the listing arrives. It uses
                    // GameEngine.codec rather than this instance, so that codec's outBuffer is
                    // restarted by the header.
                    codec.writeCommand((short)2412);
					codec.writeInt(listingId);
					codec.flush();

                    GameEngine.closeScreen(64);
                    Market.stage = 2;
                    GameEngine.refreshView();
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
						String fields[] = TextUtil.split((String) Market.list.elementAt(Market.selectedRow), "^", 5);
						Byte.parseByte(fields[4]);
						fields[4] = String.valueOf(0);
						Market.list.setElementAt(TextUtil.join(fields), Market.selectedRow);
						Market.price = 0;
						Market.amount = 0;
						Market.extraData = null;
						Market.extraCount = 0;
						GameEngine.showMessage(GameEngine.text(884));
						break;

					case 1:
						GameEngine.showMessage(GameEngine.text(885));
						break;
                    }
                    GameEngine.refreshView();
                    break;

                case 2409:
                    if (GameEngine.hasFlag(65))
                    {
                        GameEngine.clearWorld();
                    }
                    Market.sourceList.removeElementAt(Market.currentIndex());
                    Market.list.removeElementAt(Market.currentIndex());
                    Market.removeSelected();
                    GameEngine.showMessage(GameEngine.text(883));
                    Market.stage = 0;
                    GameEngine.refreshView();
                    break;

                case 2411:
                    Market.list.removeAllElements();
                    Market.sourceList.removeAllElements();
                    GameEngine.showMessage(GameEngine.text(882));
                    GameEngine.refreshView();
                    break;

                case 2501: {
                    Ability ability1;
                    Bag.selected = ability1 = Ability.parse(new DataCursor(i.buffer, i.readOffset));
					if (ability1.text == null) {
						Bag.lastId = ability1.id;
						ability1.text = "";
						GameEngine.codec.setTarget(ability1.id);
					}
					Bag.enterMode(false, null, null);
					GameEngine.refreshView();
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
                        ListDialog.labels[menuCount] = GameEngine.text(648);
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
							GameEngine.openScreen(56);
							ListDialog.show();
							break;

						case 6:
							GameEngine.openScreen(56);
							ListDialog.show();
							break;

						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
							GameEngine.menuState = (byte)1;
							GameEngine.refreshView();
							break;

						case 20:
							GameEngine.tabIndex = 0;
							GameEngine.lastTabIndex = 0;
							GameEngine.openScreen(83);
							GameEngine.refreshView();
							break;

						case 21:
							GameEngine.tabIndex = 2;
							GameEngine.lastTabIndex = 2;
							GameEngine.openScreen(83);
							GameEngine.refreshView();
							break;

						case 22:
							GameEngine.tabIndex = 3;
							GameEngine.lastTabIndex = 3;
							GameEngine.openScreen(83);
							GameEngine.refreshView();
							break;
                }
                break;
                }

            case 2505: {
                ItemDef ibase;
                ListRow lr;
                // && binds tighter than ||, so the item path needs flag 59, or flag 43 together
                // with menuType 1. With neither flag set, no id is read.
                if (GameEngine.hasFlag(56))
				{
					if ((lr = ListDialog.findRow(i.readInt())) != null)
					{
						lr.text = i.readText();
					}
				} else
				if ((GameEngine.hasFlag(59) || GameEngine.hasFlag(43) && (StoryData.menuType == 1)) && ((ibase = ItemDef.findByIndex(i.readInt())) != null))
				{
					ibase.label = i.readText();
				}
                break;
            }

			case 2506:
				if (GameEngine.hasFlag(56))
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
                    StoryData.storeValue(story, value);
                }

                SavedData.setStatus(true, 3);
                break;
            }

            case 0xa92:
                // The length is a signed byte, so a count above 127 arrives negative and the
                // allocation throws.
                StoryData.scratch = new byte[n = i.readByte()];
                for (int idx = 0; idx < n; idx++)
                {
                    StoryData.scratch[idx] = i.readByte();
                }

                SavedData.setStatus(true, 4);
                break;

            case 0xaf0:
                i.readInt();
                GameEngine.hero.nameA = i.readCompactString();
                i.readCompactString();
                GameEngine.refreshView();
                break;

            case 0xaf1:
                GameEngine.hero.nameC = i.readCompactString();
                break;

            case 2903: {
                Ability ability;
                Bag.selected = ability = Ability.parse(new DataCursor(i.buffer, i.readOffset));
				Bag.enterMode(false, null, null);
				if (ability.text == null) {
					ability.text = "";
					GameEngine.codec.setTarget(ability.id);
				}
				GameEngine.refreshView();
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
                GameEngine.refreshView();
                break;

            case 0x11fa:
                EventInfo.text1 = i.readString();
                GameEngine.refreshView();
                break;

            case 0x11fb:
                EventInfo.text2 = i.readString();
                GameEngine.refreshView();
                break;

            case 0x4e22:
                GameEngine.statLines[0] = new StringBuffer().append("").append(i.readInt()).toString();
                GameEngine.statLines[1] = new StringBuffer().append("").append(i.readInt()).toString();
				// The second value is still read to advance the offset, but its text is replaced.
				GameEngine.statLines[1] = GameEngine.text(619);
                GameEngine.statLines[2] = new StringBuffer().append("").append(i.readInt()).toString();
                GameEngine.statLines[3] = new StringBuffer().append("").append(i.readInt()).toString();
                GameEngine.statLines[4] = new StringBuffer().append("").append(i.readInt()).toString();
                GameEngine.statLines[5] = new StringBuffer().append("").append(i.readInt()).toString();
                GameEngine.statLines[6] = new StringBuffer().append("").append(i.readInt()).toString();
                // Seconds become milliseconds in an int. Above 2147483 seconds the product wraps
                // negative and the line shows "0:00". For example, 3725 s gives the parts 1, 2 and
                // 5.
                if ((GameEngine.timeLeftMs = i.readInt() * 1000) > 0)
                {
                    GameEngine.statLines[7] = new StringBuffer().append(GameEngine.timeLeftMs / 1000 / 3600).append("\u65F6").append(GameEngine.timeLeftMs / 1000 / 60 % 60).append("\u5206").append(GameEngine.timeLeftMs / 1000 % 60).append("\u79D2").toString();
                } else
                {
                    GameEngine.statLines[7] = "0:00";
                }
                GameEngine.statLines[8] = i.readString();
                GameEngine.statLines[9] = i.readString();
                GameEngine.tabIndex = (byte)1;
                GameEngine.refreshView();
				break;

            case 0x4e23: {
                // The three blocks share one cursor and must be loaded in this order.
                DataCursor cursor = new DataCursor(i.buffer, i.readOffset);
                GameEngine.loadFirstBlock(cursor);
                GameEngine.loadSecondBlock(cursor);
                GameEngine.loadThirdBlock(cursor);
                GameEngine.refreshTimers();
                break;
            }

            case 0x4e24:
                GameEngine.timeLines[0] = new StringBuffer().append("").append(i.readInt()).toString();
                // Minutes and seconds are not zero-padded. For example, 65 s is shown as "1:5".
                GameEngine.timeMs = i.readInt() * 1000;
                GameEngine.timeLines[1] = new StringBuffer().append("").append(GameEngine.timeMs / 1000 / 60).append(":").append(GameEngine.timeMs / 1000 % 60).toString();
                GameEngine.timeLines[2] = new StringBuffer().append("").append(i.readInt()).toString();
                GameEngine.timeLines[3] = new StringBuffer().append("").append(i.readInt()).toString();
                break;

            case 0x4e25:
                i.readServerInfo2();
                break;

            case 0x4e27: {
                GameEngine.shopData = new ShopData();
                byte categoryCount = i.readByte();
                GameEngine.shopData.ids = new int[categoryCount];
                GameEngine.shopData.names = new String[categoryCount];
                for (int idx = 0; idx < categoryCount; idx++)
                {
                    GameEngine.shopData.ids[idx] = i.readByte();
                    GameEngine.shopData.names[idx] = i.readCompactString();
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
                    GameEngine.shopData.entries.addElement(entry);
                }

                // ShopData.items refers to the same Vector as the new shop's entries.
                ShopData.items = GameEngine.shopData.entries;
				GameEngine.openScreen(84);
                GameEngine.showCounter(ShopData.items.size(), 6);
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
