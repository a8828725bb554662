/**
 * The guide: short help pages, each a text of the guide table (/guide.txt, lines "id=text"),
 * shown as a message when an item or an action points to one.
 */
public final class Guide {
    /** Shows guide page id. */
    public static void open(byte id) {
        GameState.showMessage(GameState.tableText("/guide.txt", id));
    }
}
