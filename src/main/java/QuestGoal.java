/**
 * One goal of a quest: a count to reach (type 0), items to carry, counted in the bag (type 1), or a
 * bonus count (type 2).
 */
public final class QuestGoal {
    /** The quest the goal belongs to. */
    public final Quest quest;
    /** 0 a counted goal, 1 an item goal, 2 a bonus goal. */
    public byte type;
    /** The monster, item or event the goal counts. */
    public int targetId;
    public String name;
    /** The count reached so far. */
    public int current;
    /** The count that fulfils the goal. */
    public int required;
    /** Set when the count last rose, to mark the goal as changed. */
    public boolean updated;

    public QuestGoal(Quest quest, byte type) {
        this.quest = quest;
        this.type = type;
    }
}
