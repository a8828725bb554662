/**
 * One entry of a role-list page (SlotScreen.saveGrid): the record's id, its name and three small
 * numbers the server gives with it.
 */
public final class SaveRecord {
    public int id;
    public String name;
    public int valueA;
    public int valueB;
    public int valueC;
}
