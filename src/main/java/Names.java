/**
 * The names of the equipment slots and of the races.
 */
final class Names {
    /** Equipment slots by display index. */
    static String[] slotNames = {"头盔", "项链", "护肩", "衣服", "护腕", "腰带", "手套", "戒指", "裤子", "鞋子",
        "武器", "副手", "披风", "时装", "坐骑"};
    /** Races by race number. */
    static String[] raceNames = {"人族", "仙族", "魔族", "妖族"};
}
