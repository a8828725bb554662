/**
 * The professions: the table-0 text id of each one's name by number; 4 stands for any profession.
 */
public final class Profession {
    public static final int[] nameIds = {152, 153, 154, 155, 156};
}
