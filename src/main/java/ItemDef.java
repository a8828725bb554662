import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An item definition: what the item bar and the shop rows know of an item by its id (name, icon,
 * how many are held, price, stock, cooldown, bar slot). The known ones are kept in all.
 *
 * Record, little-endian: i32 id, name (u8 length + UTF-8), i16 iconIndex, i32 quantity, i32 price,
 * i32 stock, i32 cooldown (ms), i32 flags. A list is an i16 count and that many records.
 */
public final class ItemDef {
    /** The known definitions, in the server's order. */
    public static Vector all = new Vector();
    /** The cooldown of the items that have none of their own. */
    public static long sharedCooldown;
    /** The total the server reports (cmd 2710). */
    public static int serverTotal;
    /** The attack requests sent, cancels included. */
    public static int attackCount;

    public int id;
    public String name;
    /** The description; null until the server sends it (cmd 2505). */
    public String description;
    /** The icon: a frame of the item icon sheet (ImageCache 25). */
    public int iconIndex;
    /** How many are held, or a shop row's quantity. */
    public int quantity;
    public int price;
    public int stock;
    /** A value the server updates (cmd 2302). */
    public int value;
    /** The seconds between two uses (as the shortcut bar and Cooldowns count them); 0 uses sharedCooldown. */
    public long cooldown;
    /** The time of the last use. */
    public long lastUsed;
    /** Bit 128: kept off the bar; bits 0 to 6: its bar slot, 1-based, 0 none. */
    public int flags;
    /** Whether it changed since the server last had it. */
    public boolean modified;

    /** The item a new shortcut grid offers: the first definition, 0 when none is known. */
    public static int defaultId() {
        return all.size() == 0 ? 0 : ((ItemDef) all.elementAt(0)).id;
    }

    /** The definition of that id, or null. */
    public static ItemDef findById(int id) {
        for (int i = 0; i < all.size(); i++) {
            ItemDef d = (ItemDef) all.elementAt(i);
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    /** Reads the whole list (cmd 1220), replacing the known one; the slice ends past it. */
    public static void load(BufferSlice in) {
        all.removeAllElements();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            parse(in, null, true);
        }
    }

    /**
     * Reads one record into into, or into a new definition when null. With add it takes the
     * place of the known one of the same id (keeping its description and last use), or joins the
     * list.
     */
    public static ItemDef parse(BufferSlice in, ItemDef into, boolean add) {
        ItemDef d = into == null ? new ItemDef() : into;
        d.id = in.readInt();
        d.name = in.readString(0, in.readByte() & 255);
        d.iconIndex = in.readShort();
        d.quantity = in.readInt();
        d.price = in.readInt();
        d.stock = in.readInt();
        d.cooldown = in.readInt();
        d.flags = in.readInt();
        if (add) {
            ItemDef old = findById(d.id);
            if (old == null) {
                all.addElement(d);
            } else if (old != d) {
                d.description = old.description;
                d.lastUsed = old.lastUsed;
                all.setElementAt(d, all.indexOf(old));
            }
        }
        return d;
    }

    public static void clearAll() {
        all.removeAllElements();
    }

    public static void removeById(int id) {
        ItemDef d = findById(id);
        if (d != null) {
            all.removeElement(d);
        }
    }

    /**
     * Gives every definition the bar slot the edited item bar (ItemGridScreen.slotItems) has it
     * in, or none; those that change are marked modified.
     */
    public static void refreshBar() {
        int[] bar = ItemGridScreen.slotItems;
        for (int i = 0; i < all.size(); i++) {
            ItemDef d = (ItemDef) all.elementAt(i);
            int slot = 0;
            for (int j = 0; bar != null && j < bar.length; j++) {
                if ((bar[j] & -2147483648) != 0 && (bar[j] & 268435455) == d.id) {
                    slot = j + 1;
                }
            }
            int f = d.flags & 128 | slot;
            if (f != d.flags) {
                d.flags = f;
                d.modified = true;
            }
        }
    }

    /** The item bar was stored: no definition is marked modified any more. */
    public static void reset() {
        for (int i = 0; i < all.size(); i++) {
            ((ItemDef) all.elementAt(i)).modified = false;
        }
    }

    /** Whether it is kept off the item bar. */
    public final boolean isRestricted() {
        return (flags & 128) != 0;
    }

    public final boolean isOnBar() {
        return barSlot() > 0;
    }

    /** Its bar slot, 1-based; 0 when it is not on the bar. */
    public final int barSlot() {
        return flags & 127;
    }

    public final boolean hasOwnCooldown() {
        return cooldown > 0;
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Takes it out of the list; clearSlots also empties the bar and shortcut slots holding it. */
    public final void remove(boolean clearSlots) {
        all.removeElement(this);
        if (!clearSlots) {
            return;
        }
        int tagged = -2147483648 | id;
        int[] bar = ItemGridScreen.slotItems;
        for (int j = 0; bar != null && j < bar.length; j++) {
            if (bar[j] == tagged) {
                bar[j] = 0;
            }
        }
        int[][] grid = ItemGridScreen.slotGrid;
        for (int r = 0; r < grid.length; r++) {
            for (int j = 0; j < grid[r].length; j++) {
                if (grid[r][j] == tagged) {
                    grid[r][j] = -1;
                }
            }
        }
    }

    /** Draws its icon at x, y; withCount writes how many are held in the lower right corner. */
    public final void draw(Graphics g, int x, int y, boolean withCount) {
        ImageCache.get(25).drawFrame(g, iconIndex, x, y, 0);
        if (withCount && quantity > 1) {
            TextDraw.setColors(g, 16777215, 0, 4);
            TextDraw.drawString(g, String.valueOf(quantity), x + 17, y + 17, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
