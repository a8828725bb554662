import java.util.Vector;

/**
 * Decodes server commands from buffer, reading at readOffset with bodyLength as the payload end.
 * Replies are built in outBuffer using writePos.
 */
public final class PacketCodec {
   public static int pendingCount = 0;
   public static int errorCode = 0;
   private byte[] outBuffer;
   private short writePos = 0;
   private static int bitOffset = 0;
   public long startTime = GameState.now();
   private byte[] buffer = null;
   int readOffset = 0;
   private short cmdId = 0;
   /**
    * End of the current payload. Optional trailing fields are detected by comparing readOffset
    * with it.
    */
   private int bodyLength = 0;
   private int stringLength = 0;
   private byte subCode;
   public static boolean debugEnabled;
   private static int cycleCounter;
   public NetworkConnection connection;
   private boolean enabled;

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
         break;
      // The last message is stored for every kind. Kinds 9 and 18 open the dialog with option 0
      // and kind 20 with option 44. Any other kind shows an alert only when promptEnabled is set.
      case 265: {
         byte kind = this.readByte();
         String text = this.readCompactString();
         AccountData.lastMessage = this.readCompactString();
         if(kind != 9 && kind != 18) {
            if(kind == 20) {
               GameState.openDialog(28, GameState.getText(1271), text, 44);
            } else if(GameState.promptEnabled) {
               GameState.showAlert(GameState.getText(1270));
            }
         } else {
            GameState.openDialog(28, GameState.getText(1271), text, 0);
         }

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
         this.updateEntityFlag();
         break;
      case 641:
         GameState.showMessage(GameState.getText(801), true);
         GameState.requestState = 3;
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
         this.readIntArray();
         break;
      case 649: {
         long value = this.readRawInt();
         String text = this.readCompactString();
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
         int id2;
         // A nonzero second id takes its position from the matching screen, and nothing happens if
         // none is found. Only a zero id is followed by two shorts with the position.
         if((id2 = this.readInt()) != 0) {
            BaseScreen screen;
            if((screen = BaseScreen.findById(id2)) != null) {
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
         byte kind3 = this.readByte();
         String text2 = this.readUtf8(0, this.readInt());
         if(kind3 == 1) {
            GameState.showMessage(text2 + GameState.getTableText(0, 98), true);
         } else if(kind3 == 2) {
            GameState.showMessage(GameState.getText(877) + text2, true);
         } else if(kind3 == 5) {
            GameState.showMessage(text2 + GameState.getText(878), true);
         } else if(kind3 == 6) {
            GameState.showMessage(GameState.getText(879), true);
         }
         break;
      }
      case 778:
         this.handleSimpleResponse();
         break;
      case 835:
         SlotScreen.labelText4 = this.readUtf8(0, this.readInt());
         GameState.requestState = 1;
         break;
      case 838: {
         byte kind4;
         switch(kind4 = this.readByte()) {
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
         byte kind5 = this.readByte();
         int id3 = this.readInt();
         String text3 = this.readCompactString();
         int packed;
         // The low 7 bits hold the profession and the bits above hold the gender. A packed value
         // of 131 gives profession 3 and gender 1.
         int i1 = (packed = this.readCompactByte()) & 127;
         int i2 = packed >> 7;
         byte flag2 = this.readByte();
         int value2 = this.readInt();
         byte flag3 = this.readByte();
         int value3 = this.readInt();
         byte flag4 = this.readByte();
         Enemy enemy;
         // Every field is read before the switch, so the payload has the same layout whichever
         // kind is sent.
         switch(kind5) {
         case 1:
            // A new member is appended to the list. An existing one is reused in place and the
            // toast is shown, so the list never holds two entries with the same id.
            if((enemy = BaseScreen.findIn(GameState.memberList, id3)) == null) {
               enemy = new Enemy();
               GameState.memberList.addElement(enemy);
            } else {
               GameState.showToast(GameState.getText(866));
            }

            enemy.id = id3;
            enemy.groupRank = flag3;
            enemy.status = flag2;
            enemy.onlineState = flag4;
            enemy.profession = (byte)i1;
            enemy.gender = (byte)i2;
            // Keeps the player's own rank in step when the updated member is the player.
            if(enemy.id == GameState.player.id) {
               GameState.player.groupRank = flag3;
            }

            enemy.name = text3;
            enemy.score = value3;
            enemy.setMode(4);
            Enemy.registerMember(id3, value2, flag3);
            GameState.showMessage(enemy.name + GameState.getText(867), true);
            break;
         case 2:
            Enemy.removeMember(id3);
            GameState.requestState = 3;
            break;
         case 3:
            Enemy.updateRank(id3, flag3);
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
         int errCode = this.readInt();
         String text3 = this.readCompactString();
         // While busy, the request is dropped through removeCachedObject. Otherwise errorCode is
         // stored only if the timed dialog actually opened.
         if(GameState.isBusy()) {
            this.removeCachedObject(errCode);
         } else if(GameState.openTimedDialog(6, GameState.getLabel(177), StringUtil.format(GameState.getText(865), text3), 4, 30000L)) {
            errorCode = errCode;
         }
         break;
      }
      case 853:
         GameState.player.groupId = 0;
         GameState.player.groupRank = 0;
         GameState.showMessage(GameState.getText(805), true);
         Enemy.clearMembers();
         GameState.requestState = 3;
         break;
      case 854: {
         int id = this.readInt();
         byte kind = this.readByte();
         this.stringLength = this.readInt();
         String text = this.readUtf8(0, this.stringLength);

         // Every entry with the matching id is updated, not just the first.
         for(int i1 = 0; i1 < GameState.memberList.size(); ++i1) {
            if(((Enemy)GameState.memberList.elementAt(i1)).id == id) {
               ((Enemy)GameState.memberList.elementAt(i1)).onlineState = kind;
               ((Enemy)GameState.memberList.elementAt(i1)).name = text;
            }
         }
         break;
      }
      case 882: {
         Inventory.openInventory();
         byte kind6;
         switch(kind6 = this.readByte()) {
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
         this.onCmd901();
         break;
      case 905:
         this.onCmd905();
         break;
      case 908:
         this.onCmd908();
         break;
      case 909:
         GameState.showMessage(GameState.getText(785), true);
         break;
      case 910:
         this.readInt();
         GameState.accountText = this.readString();
         GameState.refresh();
         GameState.resetPanels();
         GameState.resetMenus();
         GameState.setScreen(5, true);
         GameState.requestState = 3;
         break;
      case 912:
         GameState.hideLoading();
         Inventory.openInventory();
         Inventory.refresh(true);
         GameState.refresh();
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
         Inventory.openInventory();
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
         this.onCmd950();
         break;
      case 951:
         this.onCmd951();
         break;
      case 954: {
         byte kind = this.readByte();
         Inventory inventory = Inventory.get(kind, false, 0);
         int id2 = this.readCompactShort();
         byte flag2 = this.readByte();
         Ability ability;
         if((ability = inventory.itemAt((int)flag2)) == null) {
            StringUtil.log("UpdateOneItem Null " + id2);
         } else if(id2 == ability.itemId) {
            BufferSlice slot;
            Ability.update(slot = new BufferSlice(this.buffer, this.readOffset), ability);
            new StringBuffer().append("UpdateOneItem P=").append(flag2).append(" D=").append(id2).toString();
            GameState.requestState = 3;
         } else {
            StringUtil.log("UpdateOneItem Id Error" + id2);
         }
         break;
      }
      case 955: {
         byte kind = this.readByte();
         BufferSlice slot2;
         // The ability is parsed from a slice that starts at the current offset. Adding the slice
         // length afterwards lets any later reads continue past the item.
         Ability ability2 = Ability.read(slot2 = new BufferSlice(this.buffer, this.readOffset));
         this.readOffset += slot2.length();
         Inventory inventory2;
         (inventory2 = Inventory.get(kind, false, 0)).put(ability2, ability2.slot);
         GameState.onBagChanged(kind);
         // The tip appears only when the bag has a positive capacity and 3 or fewer free slots.
         // Its time is stored in tipTimes[2].
         if(GameState.bag.freeSlots() <= 3 && GameState.bag.capacity > 0) {
            GameState.showGuide(21);
            TipPopup.show(215, 67, 180, 2, 5000, GameState.getLabel(398));
            GameState.tipTimes[2] = GameState.now();
         }

         Inventory.openInventory();
         break;
      }
      case 966: {
         int id = this.readCompactShort();
         String text = this.readString();
         GameState.setItemName(id, text);
         // The selected item is renamed only when both its itemId and selectedId match the renamed
         // id.
         if(Inventory.selected != null && Inventory.selected.itemId == id && Inventory.selectedId == id) {
            Inventory.selected.name = text;
            Inventory.enterMode(false, null, null);
         }

         GameState.hideLoading();
         break;
      }
      case 973:
         GameState.showMessage(GameState.getText(798), true);
         GameState.hideLoading();
         GameState.requestState = 3;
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
         this.checkTradeHint(this.readCompactShort(), this.readCompactByte());
         break;
      case 988:
         this.updateInventoryCount();
         break;
      case 989:
         this.readSpellList(true);
         break;
      case 1001:
         this.readItemList();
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
      case 1053: {
         this.readInt();
         this.readInt();
         int len = this.readInt();
         this.skipBlock(len);
         len = this.readInt();
         this.skipBlock(len);
         break;
      }
      case 1072:
         GameState.showToast("强化条件不满足!");
         GameState.requestState = 3;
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
         GameState.requestState = 3;
         break;
      case 1127:
         GameState.hideLoading();
         GameState.showToast(GameState.getText(803));
         break;
      case 1128:
         this.handleResultCode();
         break;
      case 1129:
         this.readStringTable();
         break;
      case 1202:
         this.handleServerInfo();
         break;
      case 1220: {
         BufferSlice _slot;
         ItemDef.load(_slot = new BufferSlice(this.buffer, this.readOffset));
         this.readOffset = _slot.position;
         break;
      }
      case 1221: {
         GameState.hideLoading();
         ItemDef item = ItemDef.parse(new BufferSlice(this.buffer, this.readOffset), null, false);
         // Rows are replaced at the same index, so the list keeps its order. The cells hold
         // quantity, price and stock as text.
         if(GameState.currentScreen() == 56 && ListDialog.mode == 0 && ListDialog.rows != null) {
            for(int i1 = 0; i1 < ListDialog.rows.size(); ++i1) {
               ListRow row = (ListRow)ListDialog.rows.elementAt(i1);
               if(item.id == ItemDef.find(row.id).id) {
                  ListDialog.rows.removeElementAt(i1);
                  ListRow newRow = new ListRow();
                  String[] parts;
                  (parts = new String[3])[0] = "" + item.quantity;
                  parts[1] = "" + item.price;
                  parts[2] = "" + item.stock;
                  newRow.cells = parts;
                  newRow.id = item.id;
                  newRow.icon = item.icon;
                  ListDialog.rows.insertElementAt(newRow, i1);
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
         long value = this.readRawInt();
         BaseScreen screen2;
         // Removed units are skipped. Only units other than the player get the 500 highlight.
         if((screen2 = GameState.findUnit(id)) != null && !screen2.isRemoved()) {
            int i1 = 0;
            screen2.updateValue(value);
            if(screen2 != GameState.player) {
               screen2.highlightTime = 500;
            }
         }
         break;
      }
      case 1227: {
         int skillId = this.readCompactShort();
         byte kind = this.readByte();
         int id = this.readInt();
         Enemy.setCooldown(skillId, id);
         new StringBuffer().append("SkillError skillId=").append(skillId).append(" err=").append(kind).append("   Lcd ").append(id).toString();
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
            int count = this.readCompactByte();

            for(int i1 = 0; i1 < count; ++i1) {
               BufferSlice slot = new BufferSlice(this.buffer, this.readOffset);
               Buff effect;
               (effect = new Buff()).read(slot);
               screen.addBuff(effect);
               this.readOffset += slot.length();
            }
         }
         break;
      }
      case 1241: {
         int id = this.readInt();
         BaseScreen screen1;
         if((screen1 = GameState.findUnit(id)) != null) {
            BufferSlice slot = new BufferSlice(this.buffer, this.readOffset);
            Buff effect;
            (effect = new Buff()).read(slot);
            screen1.addBuff(effect);
         }
         break;
      }
      case 1242: {
         int id = this.readInt();
         BaseScreen screen1 = GameState.findUnit(id);
         // The count is read before the unit check. When the unit is missing, the entries that
         // follow are not consumed.
         int count = this.readCompactByte();
         if(screen1 != null) {
            for(int i2 = 0; i2 < count; ++i2) {
               // The mask makes the effect type unsigned, in the range 0 to 255.
               int effectType = this.readByte() & 255;
               boolean hasEffect = false;
               new StringBuffer().append("add effect: ").append(effectType).append(" to unit: ").append(id).toString();
               hasEffect = screen1.addEffect(effectType);
               byte kind7;
               // The two shorts are read whenever the marker is 1, even if the effect was not
               // added. This keeps later entries aligned, but they are stored only when addEffect
               // succeeded.
               if((kind7 = this.readByte()) == 1) {
                  short[] parts;
                  (parts = new short[2])[0] = this.readShort();
                  parts[1] = this.readShort();
                  if(hasEffect) {
                     screen1.effectParams.put(new Integer(effectType), parts);
                  }
               }
            }
         }
         break;
      }
      case 1243: {
         int id = this.readInt();
         short s1 = this.readShort();
         BaseScreen screen3;
         if((screen3 = GameState.findUnit(id)) != null) {
            screen3.removeBuff(screen3.lookupBuff(s1));
         }
         break;
      }
      case 1245: {
         int skillId_ = this.readCompactShort();
         long t = (long)this.readInt();
         Buff effect_;
         // The extra time is added only when the player has a matching buff. Otherwise it is
         // dropped.
         if(GameState.player != null && (effect_ = GameState.player.findBuff(skillId_)) != null) {
            effect_.remaining += t;
         }
         break;
      }
      case 1246: {
         byte id = this.readByte();
         short s1 = this.readShort();
         short s2 = this.readShort();
         short s3 = this.readShort();
         short s4 = this.readShort();
         short s5 = this.readShort();
         byte btemp = this.readByte();
         ScreenEffect.play(id == 1, s1, s2, s3, s4, s5, btemp);
         break;
      }
      case 1247: {
         int id = this.readInt();
         int s1 = this.readInt();
         short s2 = this.readShort();
         Enemy enemy;
         if((enemy = BaseScreen.findEnemy(id)) != null) {
            enemy.partnerId = s1;
            enemy.partnerLevel = s2;
         }
         break;
      }
      case 1261:
         this.handleOrderPacket();
         break;
      case 1262:
         GameState.showToast(GameState.getText(804));
         GameState.requestState = 3;
         break;
      case 1263:
         GameState.showToast(GameState.getText(809));
         break;
      case 1264: {
         int id = this.readInt();
         Enemy enemy = BaseScreen.findEnemy(id);
         byte kind_ = this.readByte();
         short s1 = this.readShort();
         if(enemy != null) {
            enemy.setAttribute(kind_, s1);
         }
         break;
      }
      case 1268: {
         int id = this.readInt();
         Enemy enemy2 = BaseScreen.findEnemy(id);
         // The title fields are optional. They are present only if bytes remain before bodyLength,
         // and without them the title is hidden.
         if(this.readOffset < this.bodyLength) {
            int s1 = this.readCompactByte();
            short s2 = this.readShort();
            int s3 = this.readInt();
            if(enemy2 != null) {
               enemy2.showTitle(s1, s2, s3);
            }
         } else {
            if(enemy2 != null) {
               enemy2.setTitleShown(false);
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
         this.onCmd1281();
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
         int tmp;
         // Only the low 7 bits form the slot id. A packed value of 133 gives id 5.
         byte id_ = (byte)((tmp = this.readCompactByte()) & 127);
         int i1 = 0;
         int tm = this.readInt();
         int value_ = this.readInt();
         int expire = this.readInt();
         new StringBuffer().append(GameState.getText(791)).append(tmp).toString();

         ConfigBase _info;
         Options info;
         for(int i2 = 0; i2 < GameState.shortcutList.size() && ((_info = (ConfigBase)GameState.shortcutList.elementAt(i2)) == null || _info.type != 4 || (info = (Options)_info).slotId != id_ || info.kind != 2); ++i2) {
            ;
         }

         GameState.addShortcut(id_, value_, expire, tm, null, null, (byte)2, false);
         break;
      }
      case 1293: {
         int packed;
         byte id_ = (byte)((packed = this.readCompactByte()) & 127);
         // A clear high bit means enabled. A packed value of 133 gives slot 5, disabled, and 5
         // gives slot 5, enabled.
         boolean enabled = packed >> 7 == 0;
         byte action = this.readByte();
         new StringBuffer().append(GameState.getText(792)).append(packed).toString();

         for(int i1 = 0; i1 < GameState.shortcutList.size(); ++i1) {
            ConfigBase entry;
            Options option;
            if((entry = (ConfigBase)GameState.shortcutList.elementAt(i1)) != null && entry.type == 4 && (option = (Options)entry).slotId == id_) {
               option.enabled = enabled;
               if(option.enabled) {
                  // Action 1 also sets a quest target before pathing. Action 2 does no pathing,
                  // and any other value paths with a different label. Every enabled option is then
                  // used.
                  if(action == 1) {
                     new Quest();
                     Quest.setTarget(0, option.mapId, option.tileX, option.tileY);
                     GameState.startAutoPath(GameState.getText(793), GameState.currentMap, GameState.player.sceneId, (short)option.tileX, (short)option.tileY, 0, option.mapId);
                  } else if(action != 2) {
                     GameState.startAutoPath(GameState.getText(794), GameState.currentMap, GameState.player.sceneId, (short)option.tileX, (short)option.tileY, 0, option.mapId);
                  }

                  GameState.useShortcut(option);
               }
            }
         }
         break;
      }
      case 1294:
         this.onCmd1294();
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
         GameState.matchEndTime = GameState.now();
         GameState.showMessage(GameState.getText(807), true);
         GameState.matchEnded = true;
         break;
      case 1299:
         this.readInt();
         this.readInt();
         GameState.showMessage(GameState.getText(808), true);
         break;
      case 1401:
         GameState.optionEnabled = this.readCompactByte() != 0;
         break;
      case 1402:
         GameState.hideLoading();
         GameState.showAlert(GameState.getText(806));
         break;
      case 1421:
         this.onCmd1421();
         break;
      case 1423:
         this.onCmd1423();
         break;
      case 1425:
         this.onCmd1425();
         break;
      case 1431:
         this.onCmd1431();
         GameState.refresh();
         break;
      case 1433:
         this.onCmd1433();
         GameState.refresh();
         break;
      case 1435:
         this.onCmd1435();
         break;
      case 1439:
         this.onCmd1439();
         break;
      case 1443:
         this.onCmd1443();
         break;
      case 1444:
         this.onCmd1444();
         break;
      case 1445:
         this.onCmd1445();
         break;
      case 1446:
         this.onCmd1446();
         break;
      case 1447:
         this.onCmd1447();
         break;
      case 1448:
         this.onCmd1448();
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
            long combatPower = (long)this.readInt();
            String serverName = this.readString();
            ServerSelectScreen.open((byte)15);
         } else {
            GameState.showTimedMessage(GameState.getText(810), 0, 3000);
         }
         break;
      case 1505: {
         int skillCount = this.readCompactByte();
         int isLock = this.readCompactByte();

         for(int i1 = 0; i1 < skillCount; ++i1) {
            int skillId_ = this.readInt();
            int step = this.readInt();
            // With the lock flag set to 1, cooldowns go to Enemy. Otherwise they go to the bag.
            if(isLock == 1) {
               Enemy.setCooldown(skillId_, step);
               new StringBuffer().append("SkillId=").append(skillId_).append(" Remain=").append(step).toString();
            } else {
               GameState.bag.setCooldown(skillId_, step);
            }
         }

         GameState.cooldownState = 3;
         break;
      }
      case 1506: {
         int id_ = this.readCompactShort();
         int tim_ = this.readInt();
         GameState.bag.setCooldown(id_, tim_);
         GameState.showToast(GameState.getText(811));
         break;
      }
      case 1507:
         Enemy.setCooldown(this.readCompactShort(), this.readInt());
         break;
      case 1508:
         this.readTeamInfo();
         break;
      case 1952: {
         byte restype = this.readByte();
         byte flag2 = this.readByte();
         byte heroflag = this.readByte();
         byte heroset;
         // The hero count is a signed byte. Zero or a negative value leaves the previous hero
         // arrays in place.
         if((heroset = this.readByte()) > 0) {
            Assets.heroIds = new int[heroset];
            Assets.heroNames = new String[heroset];

            for(int i1 = 0; i1 < heroset; ++i1) {
               Assets.heroIds[i1] = this.readInt();
               // Names get a 1-based index prefix, so the first hero is shown as "1." followed by
               // its name.
               Assets.heroNames[i1] = (i1 + 1) + "." + this.readCompactString();
            }
         }

         byte npcset = this.readByte();
         GameState.pickIndex = 0;
         GameState.pickFlag = flag2;
         GameState.pickHeroFlag = heroflag;
         Assets.npcList = new Vector();

         // A negative NPC count runs no iterations, but npcList has already been reset to empty.
         for(int i1 = 0; i1 < npcset; ++i1) {
            int npcId = this.readInt();
            String npcName = this.readCompactString();
            byte npcIsHero = this.readByte();
            byte npcIsLock = this.readByte();
            int packed;
            int i2 = (packed = this.readCompactByte()) & 127;
            int i3 = packed >> 7;

            Enemy ene;
            (ene = new Enemy()).id = npcId;
            ene.setup(npcName, npcId, (byte)i2, (byte)0);
            ene.gender = (byte)i3;
            ene.status = npcIsLock;
            ene.heroType = npcIsHero;
            ene.onlineState = 1;
            // A hero type of 3 or higher is marked offline, and anything lower is marked online.
            if(npcIsHero >= 3) {
               ene.onlineState = 0;
            } else {
               ene.onlineState = 1;
            }

            // The note field exists only when restype is 101. It must be read for every entry,
            // including those with id 0, so the entries stay aligned.
            if(restype == 101) {
               ene.note = this.readCompactString();
            }

            // Entries with id 0 are fully consumed but never added to the list.
            if(npcId != 0) {
               Assets.npcList.addElement(ene);
            }
         }

         // The restype selects the window and the show mode. Types 3 and 2 push their windows,
         // while the others open theirs. An unknown restype opens nothing, but the state is still
         // set and loading hidden.
         if(restype == 0) {
            if(!GameState.isWindowOpen(62)) {
               GameState.openWindow(62);
            }

            Assets.show((byte)8);
         } else if(restype == 101) {
            if(!GameState.isWindowOpen(81)) {
               GameState.openWindow(81);
            }

            Assets.show((byte)15);
         } else if(restype == 4) {
            if(!GameState.isWindowOpen(62)) {
               GameState.openWindow(62);
            }

            Assets.show((byte)2);
         } else if(restype == 100) {
            if(!GameState.isWindowOpen(62)) {
               GameState.openWindow(62);
            }

            Assets.show((byte)10);
         } else if(restype == 1) {
            if(!GameState.isWindowOpen(62)) {
               GameState.openWindow(62);
            }

            Assets.show((byte)9);
         } else if(restype == 3) {
            if(!GameState.isWindowOpen(55)) {
               GameState.pushWindow(55);
            }

            Assets.show((byte)1);
         } else if(restype == 2) {
            if(!GameState.isWindowOpen(53)) {
               GameState.pushWindow(53);
            }

            Assets.show((byte)0);
         }

         GameState.requestState = 3;
         GameState.hideLoading();
         break;
      }
      case 2100:
         this.onCmd2100();
         break;
      case 2101:
         this.onCmd2101();
         break;
      case 2102:
         this.onCmd2102();
         break;
      case 2103:
         this.onCmd2103();
         break;
      case 2104:
         this.onCmd2104();
         break;
      case 2105:
         this.onCmd2105();
         break;
      case 2107:
         this.onCmd2107();
         break;
      case 2108:
         this.onCmd2108();
         break;
      case 2109:
         this.onCmd2109();
         break;
      case 2110:
         this.onCmd2110();
         break;
      case 2112:
         this.onCmd2112();
         break;
      case 2113:
         this.onCmd2113(true);
         break;
      case 2114:
         this.onCmd2114();
         break;
      case 2601:
         this.onCmd2601();
         break;
      case 2605:
         this.onCmd2605();
         break;
      case 2609:
         this.onCmd2609();
         break;
      case 2611:
         this.onCmd2611();
         break;
      case 2700: {
         byte count = this.readByte();
         // The character set is replaced only when the count equals the existing array length.
         // Otherwise its bytes are left unread.
         if(count != MenuScreen.charSet.length) {
            new StringBuffer().append("CHAR Set Len ERROR").append(count).toString();
         } else {
            for(int i1 = 0; i1 < count; ++i1) {
               MenuScreen.charSet[i1] = this.readByte();
            }
         }
         break;
      }
      case 2705:
         BaseScreen.load(new BufferSlice(this.buffer, this.readOffset));
         break;
      case 2707:
         this.onCmd2707();
         break;
      case 2709: {
         ItemDef item;
         if((item = ItemDef.find(this.readCompactShort())) != null) {
            item.remove(false);
         }
         break;
      }
      case 2710:
         ItemDef.serverTotal = this.readInt();
         break;
      case 2711:
         // This loop runs exactly once and fills only counters[0].
         for(int i1 = 0; i1 <= 0; ++i1) {
            GameState.counters[0] = this.readInt();
         }
         break;
      case 2712:
         MenuScreen.showDetails(BaseScreen.findEnemy(this.readInt()));
         break;
      case 3007:
         this.onCmd3007();
         break;
      case 3050:
         this.onCmd3050();
         break;
      case 3100:
         GameState.hideLoading();
         GameState.showNotice(this.readCompactString());
         break;
      case 3110:
         this.onCmd3110();
         break;
      case 3200:
         this.onCmd3200();
         break;
      case 3201:
         this.onCmd3201();
         break;
      case 3301:
         this.onCmd3301();
         break;
      case 4050:
         GameState.extraEnabled = this.readByte() == 1;
         break;
      case 4101:
         this.onCmd4101();
         break;
      case 4300:
         GameState.noticeQueue.addElement(this.readCompactString());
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
            short s5 = this.writePos;
            this.outBuffer[0] = (byte)(s5 >> 8);
            this.outBuffer[1] = (byte)s5;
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
         new StringBuffer().append("WapProxyConn Fail:").append(code).toString();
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

}
