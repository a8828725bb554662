/**
 * Where the cells of the fixed views are: the top-left corner x, y of each 18 by 18 cell.
 */
final class Layout {
    /**
     * The equipment slots by display index: three rows of five right of the figure, placed as the
     * equipment's moves between them go (row 1's second cell is 13, never drawn), above the other
     * player's tab row and the bag.
     */
    static int[][] equipSlots = {{104, 30}, {131, 30}, {104, 56}, {158, 30}, {158, 56}, {104, 82}, {185, 82},
        {185, 30}, {212, 30}, {185, 56}, {212, 56}, {212, 82}, {158, 82}, {131, 56}, {131, 82}};
    /** The pet's five item slots beside its picture. */
    static int[][] petSlots = {{104, 54}, {134, 54}, {164, 54}, {104, 80}, {134, 80}};
}
