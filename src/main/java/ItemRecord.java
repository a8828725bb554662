/**
 * The details of one quest as the quest detail page shows them (Quest.questStore): its id and
 * target, texts, the NPCs that give and end it, what it asks for and what it gives.
 */
public final class ItemRecord {
    public short questId;
    public int targetId;
    public byte kind;
    public String title;
    public String description;
    public String goal;
    public byte status;
    public short acceptNpc;
    public short finishNpc;
    /** The item it gives. */
    public short rewardItem;
    /** The stats, experience, intelligence and level it asks for. */
    public int needRt;
    public int needSt;
    public int needEx;
    public int needIq;
    public int needLevel;
    /** The money and honour it gives. */
    public int money;
    public int honour;
}
