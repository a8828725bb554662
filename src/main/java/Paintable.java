/**
 * Marks what can be drawn on the map (options, status panels, every map object).
 */
public interface Paintable {
}
