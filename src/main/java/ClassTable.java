/**
 * The character classes: the role types a character can be created with, and their names.
 */
public final class ClassTable {
    /** The role types, one per profession: the login reads a flag for each. */
    public static final byte[] types = {0, 1, 2, 3};
    /** The class names by profession number (0 to 4), shown in quest texts and before the area name. */
    public static final String[] names = new String[Profession.nameIds.length];

    static {
        for (int i = 0; i < names.length; i++) {
            names[i] = GameState.getText(0, Profession.nameIds[i]);
        }
    }
}
