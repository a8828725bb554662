public final class Options extends ConfigBase implements Paintable {
    public String name;
    public String description;
    public int priority;
    public boolean locked;
    public byte rank;
    public byte kind;
    public boolean active = true;
    /** The shortcut slot this option sits in (the low 7 bits of the server's slot byte). */
    public byte slotId;

    /**
     * type is inherited from ConfigBase, and this class always sets it to 4.
     */
    public Options() {
        this.type = 4;
    }
}
