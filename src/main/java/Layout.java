/**
 * Where the cells of the fixed views are: the top-left corner x, y of each 18 by 18 cell.
 */
final class Layout {
    /** The equipment slots by display index: five down each side of the figure, five under it. */
    static int[][] equipSlots = {{40, 50}, {40, 74}, {40, 98}, {40, 122}, {40, 146}, {182, 50}, {182, 74},
        {182, 98}, {182, 122}, {182, 146}, {62, 172}, {87, 172}, {112, 172}, {137, 172}, {162, 172}};
    /** The pet's five item slots beside its picture. */
    static int[][] shopSlots = {{104, 54}, {134, 54}, {164, 54}, {104, 80}, {134, 80}};
}
