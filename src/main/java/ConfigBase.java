/**
 * The base of every map object and option entry: what kind of thing it is.
 */
public class ConfigBase implements Paintable {
    /** The kind: 1 a monster, 4 an option entry, ... */
    public int type;
}
