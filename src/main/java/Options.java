public final class Options extends ConfigBase implements Paintable {
    public String name;
    public String description;
    public int priority;
    public boolean locked;
    public byte rank;
    public byte kind;
    public boolean active = true;

    /**
     * type is inherited from ConfigBase, and this class always sets it to 4.
     */
    public Options() {
        this.type = 4;
    }
}
