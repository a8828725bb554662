/**
 * The names of the stats by number (0 to 36), the same numbers items and roles keep their stats
 * under. They are the row labels of the role-info page (text table 2); a stat without a row there
 * has an empty name.
 */
public final class StatText {
    /** The text-table-2 id of each stat's row label, 0 for none (as Inventory.loadEnemyTab lays the rows out). */
    private static final int[] LABEL_IDS = {1335, 1336, 1337, 1338, 1339, 1340, 1341, 1342, 1343, 1344,
            1345, 1346, 1347, 1348, 1326, 1327, 0, 1352, 1353, 1350, 1349, 1351, 0, 1354, 1355, 1356,
            1331, 1332, 1333, 1334, 1329, 1330, 0, 1359, 1358, 1357, 1360};

    public static String[] names = new String[LABEL_IDS.length];

    static {
        for (int i = 0; i < names.length; i++) {
            names[i] = LABEL_IDS[i] == 0 ? "" : GameState.getText(2, LABEL_IDS[i]);
        }
    }
}
