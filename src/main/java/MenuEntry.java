/**
 * One row of a menu or of the quest log: its label, the action (or quest id) it stands for, its
 * style and its state.
 */
public final class MenuEntry {
    public int action;
    /** A menu row: group in the high byte, 255 minus the label style in the low byte; a log row: the quest's sort value. */
    public int style;
    public byte state;
    public String label;
}
