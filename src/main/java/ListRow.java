/**
 * One row of a list dialog: its cells, the id it stands for, an icon and a text.
 */
public final class ListRow {
    public String[] cells;
    public int id;
    public int icon;
    public String text;
}
