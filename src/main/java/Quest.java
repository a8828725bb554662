import java.util.Vector;

/**
 * One quest's header, goals and rewards, plus static lists of the active and finished quests and
 * the notices waiting to be shown.
 */
public final class Quest {

    public int       hintCount         = 0;
    public int       id;                    // Unique quest id
    public int       groupId;               // Quest group id
    private byte     flags;                 // Bit 0 and bit 3 are tested by isRepeatable() and isHidden()
    public byte      type;                  // Quest type
    public byte      labelIndex;            // Index into ClassTable.names, substituted into the description
    public int       displayState;          // type, or a completion bit value when complete
    public int       mapX;                  // Map X
    public int       mapY;                  // Map Y
    public String    title;                 // Quest name
    public String    description;           // Quest description
    public int       minLevel          = 0;
    public int       maxLevel          = 0;

    public int       lastTick          = 0;
    public int       retryCount        = 0;

    public int       scrollIndex       = 0;
    public int       selectedIndex     = 0;

    // Objectives
    public Vector    goals             = new Vector(); // Vector<QuestGoal>
    public int       trigger;               // Completion mode: 1 allows completion, 2 marks the quest repeatable
    public int       timeLimitMs;           // Time limit in ms
    public boolean   repeatable;            // Set when trigger is 2

    // Rewards
    public Vector    rewards           = new Vector(); // Vector<DialogLine>

    // Hints
    public Vector    hints             = new Vector();

    // Sub-tasks
    public Vector    subtasks          = new Vector();

    // Reward values and the item lists ("name x amount@kind@id"): the first to choose from, the second given
    public int       firstReward;
    public int       secondReward;
    public int       thirdReward;
    public int       fourthReward;
    public int       fifthReward;
    public int       sixthReward;
    public int       seventhReward;
    public Vector    primaryItems      = new Vector();
    public Vector    secondaryItems    = new Vector();
    /** Set for a quest just accepted, until it is looked at. */
    public boolean   isNew;

    /** The place a quest leads to: the quest, the map and the tile. */
    public static int targetQuest;
    public static int targetMap;
    public static int targetX;
    public static int targetY;

    /** Marks the quest as just accepted, or not. */
    public final void markNew(boolean value) {
        isNew = value;
    }

    /** Sets the place quest leads to. */
    public static void setTarget(int quest, int mapId, int x, int y) {
        targetQuest = quest;
        targetMap = mapId;
        targetX = x;
        targetY = y;
    }

    public static Vector quests        = new Vector();  // Currently active quests (Vector<Quest>)
    public static Vector finishedQuests = new Vector();  // Completed/history quests (Vector<Quest>)
    public static ItemRecord questStore = new ItemRecord();

    // ------------------------------------------------------------------ //
    //  Static pending notices list
    // ------------------------------------------------------------------ //

    public static Vector pendingNotices = new Vector(); // Vector<DialogLine>

    public static Vector extraQuests = new Vector();
    public static Vector cachedQuests = null;

    /** Sorts the finishedQuests list using sort key 1. */
    public static void sortQuests() {
        // The sort range includes the last index, so an empty list passes the range 0..-1.
        StringUtil.sort(finishedQuests, 0, finishedQuests.size() - 1, 1);
    }

    /** Refresh display states: computes displayState for each quest and sorts. */
    public static void refreshDisplayStates() {
        for (int i = 0; i < quests.size(); i++) {
            Quest q = (Quest) quests.elementAt(i);
            if (q != null) {
                // A complete quest gets 1 << (7 + type) cut to a byte: type 0 gives 128, which
                // becomes -128. An unfinished quest keeps its type. Sort key 5 is applied only
                // after every state is set.
                q.displayState = q.isComplete()
                    ? (byte)(1 << (7 + q.type))
                    : (int)q.type;
            }
        }
        StringUtil.sort(quests, 0, quests.size() - 1, 5);
    }

    // ------------------------------------------------------------------ //
    //  Static lookup / registry methods
    // ------------------------------------------------------------------ //

    /** Finds an active quest by its ID. Returns null if not found. */
    public static Quest findById(int id) {
        // Null entries are skipped and the first match wins. An empty list gives null.
        int size = quests.size();
        Quest result = null;
        for (int i = 0; i < size; i++) {
            Quest q = (Quest) quests.elementAt(i);
            if (q != null && q.id == id) {
                result = q;
                break;
            }
        }
        return result;
    }

    /** Removes the first active quest with the given ID. */
    public static void removeById(int id) {
        // The size is read once, so the loop must stop after the first removal. Going on would run
        // past the end of the shrunk vector.
        int size = quests.size();
        for (int i = 0; i < size; i++) {
            Quest q = (Quest) quests.elementAt(i);
            if (q != null && q.id == id) {
                quests.removeElementAt(i);
                break;
            }
        }
    }

    /** Clears both quests and finishedQuests. */
    public static void clearAll() {
        quests.removeAllElements();
        finishedQuests.removeAllElements();
    }

    /**
     * Adds a pending quest notice (DialogLine) to pendingNotices if not already present.
     * Parameters: code (map id), text (name), x, y.
     */
    public static void addPendingNotice(int code, String text, int x, int y) {
        // The map id is not part of the check.
        boolean found = false;
        for (int i = 0; i < pendingNotices.size(); i++) {
            DialogLine dl = (DialogLine) pendingNotices.elementAt(i);
            if (dl != null && text.equals(dl.name) && dl.x == x && dl.y == y) {
                found = true;
                break;
            }
        }
        if (!found) {
            DialogLine nd = new DialogLine();
            nd.name = text;
            nd.x = x;
            nd.y = y;
            nd.mapId = code;
            pendingNotices.addElement(nd);
        }
    }

    /**
     * Deserializes a Quest from a BufferSlice, then hands the reader position
     * to the PacketCodec, which reads the rest.
     *
     * Layout:
     *  id, groupId, flags, type, mapX, mapY, title, description,
     *  goals (each: targetId, name, current, required),
     *  optionalGoals (each: targetId, name, required),
     *  bonusGoals (each: name, current, required),
     *  trigger, timeLimitMs (stored *1000), labelIndex,
     *  rewards (each: name, kind, mode, mapId, x, y)
     */
    public final void readFrom(BufferSlice reader, PacketCodec codec) {
        // Only goals and rewards are cleared here. Hints, subtasks and repeatable keep what an
        // earlier read left in them.
        Quest q = this;
        q.id          = -1;
        q.flags       = 0;
        q.displayState = 0;
        q.title       = "";
        q.description = "";
        q.goals.removeAllElements();
        q.rewards.removeAllElements();

        // These reads must stay in the exact order of the layout above. Every field after a
        // misread one would be shifted.
        q.id        = reader.readUnsignedShort();
        q.groupId  = reader.readUnsignedShort();
        q.flags     = reader.readByte();
        q.type      = reader.readByte();
        q.mapX      = reader.readInt();
        q.mapY      = reader.readInt();
        // Java evaluates arguments before the call, so the length byte is read before the string
        // bytes.
        q.title     = reader.readString(0, reader.readByte());
        q.description = StringUtil.escapeDollar(
            reader.readString(0, reader.readUnsignedShort()), "$");

        // Goals
        int goalCount = reader.readByte();
        // The goal vector fills in wire order: type 0 goals, then type 1, then type 2. A zero
        // count reads nothing.
        for (int g = 0; g < goalCount; g++) {
            QuestGoal goal = new QuestGoal(q, (byte) 0);
            goal.targetId  = reader.readInt();
            goal.name  = reader.readString(0, reader.readByte());
            goal.current  = reader.readShort();
            goal.required    = reader.readShort();
            q.goals.addElement(goal);
        }

        // Optional goals
        int optGoalCount = reader.readByte();
        if (optGoalCount > 0) {
            for (int g = 0; g < optGoalCount; g++) {
                QuestGoal goal = new QuestGoal(q, (byte) 1);
                goal.targetId  = reader.readInt();
                goal.name  = reader.readString(0, reader.readByte());
                // The wire holds no current count for these goals. isComplete and refreshItemGoals
                // take it from the bag instead.
                goal.current  = 0;
                goal.required    = reader.readShort();
                q.goals.addElement(goal);
            }
        }

        // Bonus goals
        int bonusGoalCount = reader.readByte();
        for (int g = 0; g < bonusGoalCount; g++) {
            QuestGoal goal = new QuestGoal(q, (byte) 2);
            // Bonus goal names use readUtf, not a length byte plus string, so their wire encoding
            // differs.
            goal.name  = reader.readUtf();
            goal.current  = reader.readShort();
            goal.required    = reader.readShort();
            q.goals.addElement(goal);
        }

        // Trigger / timer / label
        q.trigger     = reader.readByte();
        // repeatable is only ever set here, never cleared, so a reused Quest keeps true from an
        // earlier read.
        if (q.trigger == 2) {
            q.repeatable = true;
        }
        // The cast applies to readLong() before the multiply, in int arithmetic: 90 gives 90000.
        // Values of 2147484 or more wrap.
        q.timeLimitMs   = (int) reader.readLong() * 1000;
        q.labelIndex    = reader.readByte();
        // The bounds check guards the ClassTable.names lookup. Out of range, the string-711 text
        // stays in the description.
        if (q.labelIndex < ClassTable.names.length && q.labelIndex >= 0) {
            q.description = StringUtil.replace(
                q.description, GameState.getText(711), ClassTable.names[q.labelIndex]);
        }

        // Rewards
        int rewardCount = reader.readByte();
        // Only counts 1 to 5 are read. Any other count consumes no reward bytes, and the codec
        // then resumes right after the count byte.
        if (rewardCount < 6 && rewardCount > 0) {
            for (int r = 0; r < rewardCount; r++) {
                DialogLine reward = new DialogLine();
                reward.name  = reader.readString(0, reader.readByte());
                reward.kind   = reader.readByte();
                reward.mode  = reader.readByte();
                reward.mapId  = reader.readUnsignedShort();
                reward.x   = reader.readUnsignedShort();
                reward.y   = reader.readUnsignedShort();
                q.rewards.addElement(reward);
            }
        }

        // Sync reader offset back to codec, then let it read the remaining data
        codec.readOffset = reader.pos;
        codec.readQuestRewards(this);
    }
    // ------------------------------------------------------------------ //
    //  Objective progress updaters
    // ------------------------------------------------------------------ //

    /**
     * Updates the progress for a goal matching both the given goal type and target id.
     * Registers the quest when progress grows and shows notices when a goal is completed.
     *
     * @param type        QuestGoal.type to search for.
     * @param targetId    QuestGoal.targetId to search for.
     * @param newCurrent  The new current count.
     * @param markUpdated Stored in the goal's updated flag when progress grows.
     */
    public final void updateGoalProgress(byte type, int targetId, int newCurrent, boolean markUpdated) {
        Quest q = this;
        int goalIdx = -1;
        // The first goal matching both type and target id is used. No match returns before the
        // popup is touched.
        for (int i = 0; i < q.goals.size(); i++) {
            if (type == ((QuestGoal) q.goals.elementAt(i)).type
                    && targetId == ((QuestGoal)q.goals.elementAt(i)).targetId) {
                goalIdx = i;
                break;
            }
        }
        if (goalIdx < 0 || goalIdx >= q.goals.size()) {
            return;
        }
        if (GameState.isDialogOpen()) {
            GameState.closeDialog();
        }
        QuestGoal goal = (QuestGoal) q.goals.elementAt(goalIdx);
        // Only a rise in the count registers the quest and sets the dirty flags. The count itself
        // is always overwritten, even when it drops.
        if (goal.current < newCurrent) {
            goal.updated = markUpdated;
            registerQuest(q);
            GameState.questUpdated = true;
            GameState.questPanelDirty = true;
        }
        goal.current = newCurrent;
        // The completion step runs only when current equals required exactly. Overshooting the
        // required count skips it.
        if (goal.current == goal.required) {
            // Only the first unfinished goal is looked at. A notice is shown for the first reward
            // whose name or alias equals that goal's name.
            for(int j=0;j<q.goals.size();j++)
            {
                QuestGoal unfinished = (QuestGoal) q.goals.elementAt(j);
                if (unfinished.current < unfinished.required) {
                    for (int r = 0; r < q.rewards.size(); r++) {
                        DialogLine reward = (DialogLine) q.rewards.elementAt(r);
                        boolean done = reward.name.equals(unfinished.name);
                        if (!done) {
                            for (int a = 0; a < reward.aliases.size(); a++) {
                                String itemName = (String) reward.aliases.elementAt(a);
                                if (itemName.equals(unfinished.name)) {
                                    done = true;
                                    break;
                                }
                            }
                        }
                        if (done) {
                            // Notices need setting 1048576 on and at least one pending notice.
                            if (GameState.hasMapFlag(1048576) && pendingNotices.size() > 0) {
                                String prog = "";
                                // Type 0 goal names are wrapped in ^r markers and other types in
                                // ^b.
                                if (goal.type == 0) {
                                    prog += "^r" + goal.name + "^r";
                                } else {
                                    prog += "^b" + goal.name + "^b";
                                }
                                prog += (goal.type == 0) ? GameState.getText(712) : GameState.getText(713);
                                prog += GameState.getText(714);
                                if (unfinished.type == 0) {
                                    prog = prog
                                        + StringUtil.format(
                                            GameState.getText(715), unfinished.name);
                                } else {
                                    prog = prog
                                        + StringUtil.format(
                                            GameState.getText(716), unfinished.name);
                                }
                                GameState.showQuestNotice(prog,
                                    q.labelIndex, reward.mapId,
                                    (short) reward.x, (short) reward.y,
                                    reward.mode, reward.name);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // isComplete also requires trigger 1. A quest with no reward completes with no message.
            if (q.isComplete() && q.rewards.size() > 0) {
                DialogLine reward0 = (DialogLine) q.rewards.elementAt(0);
                if (reward0 != null) {
                    if (GameState.hasMapFlag(1048576) && pendingNotices.size() > 0) {
                        String msg = StringUtil.format(
                            GameState.getText(717), reward0.name);
                        // The type 8 text is used only when the quest is in the active list,
                        // because findById searches nothing else.
                        Quest q2 = findById(q.id);
                        if (q2 != null && q2.type == 8) {
                            msg = "\n    \u8ba8\u4f10\u4efb\u52a1\u5b8c\u6210!";
                        }
                        GameState.showQuestNotice(msg,
                            q.labelIndex, reward0.mapId,
                            (short) reward0.x, (short) reward0.y,
                            reward0.mode, reward0.name);
                    }
                    String fullMsg = StringUtil.format(
                        GameState.getText(718),
                        q.title, reward0.name);
                    // This message is shown whether or not the notice setting is on.
                    GameState.showMessage(fullMsg, true);
                }
            }
            return;
        }
    }

    /**
     * If the quest is complete and has a first reward, shows the completion
     * notice (when enabled) and the completion message.
     */
    public final void notifyCompletion() {
        // Same completion output as updateGoalProgress, without the type 8 text.
        DialogLine dr;
        if (this.isComplete() && this.rewards.size() > 0 && (dr = (DialogLine) this.rewards.elementAt(0)) != null) {
            if (GameState.hasMapFlag(1048576) && pendingNotices.size() > 0) {
                String msg = StringUtil.format(
                    GameState.getText(717), dr.name);
                GameState.showQuestNotice(msg,
                    this.labelIndex, dr.mapId,
                    (short) dr.x, (short) dr.y,
                    dr.mode, dr.name);
            }
            String completeMsg =
                StringUtil.format(
                    GameState.getText(718),
                    this.title, dr.name);
            GameState.showMessage(completeMsg, true);
        }
    }

    /**
     * Propagates the current bag item counts into the item goals.
     */
    public final void refreshItemGoals(boolean markUpdated) {
        // isComplete and countOf read GameState.bag unchecked, so a null bag must stop here.
        if (GameState.bag == null) {
            return;
        }
        for (int i = 0; i < this.goals.size(); i++) {
            QuestGoal g = (QuestGoal) this.goals.elementAt(i);
            if (g.type == 1) {
                updateGoalProgress((byte) 1, g.targetId,
                    GameState.bag.countById(g.targetId), markUpdated);
            }
        }
    }

    /**
     * Checks whether all goals have been fulfilled and the trigger is 1.
     */
    public final boolean isComplete() {
        // A goal type other than 0, 1 or 2 counts 0, so it blocks completion unless required is 0
        // or less. No goals plus trigger 1 means complete. Trigger 2 never completes here.
        boolean complete = true; 
        for (int i = 0; i < this.goals.size(); i++) {
            QuestGoal g = (QuestGoal) this.goals.elementAt(i);
            int counts = 0;
            switch (g.type) {
                case 0: case 2:
                    counts = g.current;
                    break;
                case 1:
                	counts=GameState.bag.countById(g.targetId);
                    break;
            }
            if (counts < g.required) {
                complete = false;
                break;
            }
        }
        if (complete && this.trigger == 1) {
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ //
    //  Inline predicates
    // ------------------------------------------------------------------ //

    /** Returns true if bit 3 of the flags is set. */
    public final boolean isHidden() {
        return (this.flags & 8) > 0;
    }

    /** Returns true if bit 0 of the flags is set. */
    public final boolean isRepeatable() {
        // This reads flag bit 0 and is independent of the repeatable field, which comes from
        // trigger.
        return (this.flags & 1) > 0;
    }

    
    // ------------------------------------------------------------------ //
    //  Static utilities
    // ------------------------------------------------------------------ //
    
    /**
     * Returns a localized label for a quest type number.
     *
     * @param categoryType  0-10; other values give the default label.
     * @param flag          Selects between the two label variants.
     * @return              Localized string from GameState.getText().
     */
    public static String getTypeLabel(int categoryType, boolean flag) {
        // Types outside 0-10 keep these default labels. Types 3 and 6 share a pair. Type 4's
        // unflagged label is string 711, the same id readFrom replaces in descriptions.
        String result = flag ? GameState.getText(719) : GameState.getText(720);
        switch (categoryType) {
            case 0:
                result = flag ? GameState.getText(721) : GameState.getText(204);
                break;
            case 1:
                result = flag ? GameState.getText(722) : GameState.getText(205);
                break;
            case 2:
                result = flag ? GameState.getText(723) : GameState.getText(206);
                break;
            case 3:
            case 6:
                result = flag ? GameState.getText(724) : GameState.getText(725);
                break;
            case 4:
                result = flag ? GameState.getText(726) : GameState.getText(711);
                break;
            case 5:
                result = flag ? GameState.getText(727) : GameState.getText(728);
                break;
            case 7:
                result = flag ? GameState.getText(731) : GameState.getText(732);
                break;
            case 8:
                result = flag ? GameState.getText(1238) : GameState.getText(1239);
                break;
            case 9:
                result = flag ? GameState.getText(1240) : GameState.getText(1241);
                break;
            case 10:
                result = flag ? GameState.getText(1242) : GameState.getText(1243);
                break;
        }
        return result;
    }

    /**
     * An id of -1 marks a quest with no data read yet, the same value readFrom sets before
     * reading.
     */
    public Quest() {
        id = -1;
    }

    // ------------------------------------------------------------------ //
    //  Global broadcast trigger
    // ------------------------------------------------------------------ //

    /**
     * Broadcasts a progress update for a target id to ALL active quests.
     * Unconditionally uses goal type 1 (item type).
     */
    public static void updateGoalsForEvent(int key, int value) {
        // No goal is updated while Inventory.busy is set. Only type 1 goals can match, and their
        // updated flag is set true.
        if (!Inventory.busy) {
            int size = quests.size();
		    for (int i = 0; i < size; i++) {
		        Quest q;
		        if ((q = (Quest) quests.elementAt(i)) != null)
		            q.updateGoalProgress((byte)1, key, value,true); 
		    }

        }
    }
        

    /**
     * Adds a quest to GameState.trackedQuests if no quest with the same id is there yet.
     */
    public static void registerQuest(Quest quest) {
        // Quests are matched by id, not by reference, so a second object with the same id is not
        // added.
        boolean isNew = true;
        for (int i = 0; i < GameState.trackedQuests.size(); i++) {
            Quest q = (Quest) GameState.trackedQuests.elementAt(i);
            if (q != null && quest.id == q.id) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            GameState.trackedQuests.addElement(quest);
        }
    }
}
