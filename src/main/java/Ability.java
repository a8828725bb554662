import javax.microedition.lcdui.Graphics;

/**
 * An item: its record as the server sends it (read whole, or updated in place), what the bag and
 * the trade or panel lists keep with it, and how it is named, described and drawn.
 *
 * Record, little-endian: u16 id, i8 slot, then the body: i16 count, i16 maxStack, name (u8 length
 * + UTF-8), i16 typeId, i8 quality, i32 type, i8 category, i16 uses, i16 subType, i32 price, i32
 * sellPrice, i8 currency, i16 levelReq, i16 minLevel, i8 profession, i8 equipPos, i8 enhance, i32
 * score, i16 durability, i16 maxDurability, i8 bound, i32 record, i32 cooldown (ms), u8 n and n
 * stats (u8 group << 6 | number, i32 value), u8 m and m extended attributes (i32 each).
 */
public final class Ability {
    /** Stat numbers an attribute group holds (0 to 36). */
    static final int STATS = 37;

    /** The text of the info popup: the selected item's (lineCount), or the stat changes show adds. */
    public static String infoText = "";
    /** Name and frame colours by quality: those of the text marks ^0 to ^9. */
    public static int[] colors = TextDraw.QUALITY_COLORS;

    /** The definition id. */
    public int id;
    /** The position in its list. */
    public byte slot;
    public short count;
    public short maxStack;
    /** Units set aside in a trade offer or the item panel; they cannot be sold or offered again. */
    public int locked;
    /** Where the units of a trade or panel entry came from: bag slot << 8 | count, 0 unused. */
    public int[] positions;
    public String name;
    /** The description; null until it is asked for, "" while asked. */
    public String description;
    /** A short text given with the item: a shop entry's note or a slot bonus. */
    public String label;
    /** The icon: a frame of the item sheet (ImageCache 23). */
    public short typeId;
    /** A number given with a slot bonus entry. */
    public int value;
    /** The quality, also the ^ colour mark of its name. */
    public int quality;
    /** The kind bits (hasFlag): 0x4000 pet item, 0x200/0x400 potions, 0x20000000 shows attrs, 0x40000000 reputation goods. */
    public int type;
    /** 0 ordinary, 1 equipment, 3 only shown. */
    public int category;
    /** The use bits (hasUse); bit 1 marks an item not used from the bag. */
    public short uses;
    /** The sub-type the bag filters by (hasSubType). */
    public int subType;
    public int price;
    public int sellPrice;
    /** The currency its price is in (an index of Widgets.currencyNames). */
    public int currency;
    public int levelReq;
    /** The least level of the set it belongs to. */
    public int minLevel;
    /** The profession that may wear it; 4 any. */
    public int profession;
    /** The equipment position it is worn at. */
    public byte equipPos;
    public int enhance;
    public int score;
    public int durability;
    public int maxDurability;
    /** 1 bound to its owner, 0 not. */
    public int bound;
    /** The server's record number of this item. */
    public int record;
    /** The milliseconds between two uses. */
    public long cooldown;
    /** The time the server gave the cooldown (Inventory.setExpire). */
    public long expireTime;
    /** The time of the last use. */
    public long lastUseTime;
    /** The time a levelled use runs its cooldown from. */
    public long useTime;
    /** A number the server gives with the item: a shop page's entry id; use and unequip send it before the slot. */
    public int skillId;
    /** The stats by group (4 groups of STATS numbers), null when none. */
    public int[][] attributes;
    /** The extended attributes. */
    public int[] attrs = new int[0];

    /** Reads one item record from the slice; the slice ends past it. */
    public static Ability read(BufferSlice in) {
        Ability a = new Ability();
        a.id = in.readUnsignedShort();
        a.slot = in.readByte();
        readBody(in, a);
        return a;
    }

    /** Updates an item in place from the record body that follows its id and slot. */
    public static void update(BufferSlice in, Ability a) {
        readBody(in, a);
    }

    private static void readBody(BufferSlice in, Ability a) {
        a.count = in.readShort();
        a.maxStack = in.readShort();
        a.name = in.readString(0, in.readByte() & 255);
        a.typeId = in.readShort();
        a.quality = in.readByte();
        a.type = in.readInt();
        a.category = in.readByte();
        a.uses = in.readShort();
        a.subType = in.readShort();
        a.price = in.readInt();
        a.sellPrice = in.readInt();
        a.currency = in.readByte();
        a.levelReq = in.readShort();
        a.minLevel = in.readShort();
        a.profession = in.readByte();
        a.equipPos = in.readByte();
        a.enhance = in.readByte();
        a.score = in.readInt();
        a.durability = in.readShort();
        a.maxDurability = in.readShort();
        a.bound = in.readByte();
        a.record = in.readInt();
        a.cooldown = in.readInt();
        int n = in.readByte() & 255;
        a.attributes = null;
        for (int i = 0; i < n; i++) {
            int key = in.readByte() & 255;
            a.setStat(key >> 6, key & 63, in.readInt());
        }
        a.attrs = new int[in.readByte() & 255];
        for (int i = 0; i < a.attrs.length; i++) {
            a.attrs[i] = in.readInt();
        }
    }

    /** Sets stat number of a group; numbers past the table are left out. */
    private void setStat(int group, int number, int v) {
        if (number >= STATS) {
            return;
        }
        if (attributes == null) {
            attributes = new int[4][];
        }
        if (attributes[group] == null) {
            attributes[group] = new int[STATS];
        }
        attributes[group][number] = v;
    }

    /** The stat of that number, all groups added. */
    public final int stat(int number) {
        int sum = 0;
        if (attributes != null && number >= 0) {
            for (int g = 0; g < attributes.length; g++) {
                if (attributes[g] != null && number < attributes[g].length) {
                    sum += attributes[g][number];
                }
            }
        }
        return sum;
    }

    /**
     * Whether the item is equipment that can go on now and is worth it: the player may wear it,
     * and the position it goes to in the worn list is empty or holds a lower score.
     */
    public static boolean canUse(Ability item, Inventory worn) {
        if (item == null || item.category != 1 || item.isPetGear() || !item.canEquip()
                || item.levelReq > GameState.player.level) {
            return false;
        }
        Ability on = worn == null ? null : worn.get(item.equipPos, true);
        return on == null || item.score > on.score;
    }

    /** Adds a line to the info text (a stat change, with its colour marks). */
    public static void show(String line) {
        infoText = infoText == null || infoText.length() == 0 ? line : infoText + "\n" + line;
    }

    /** Whether the kind bits hold any of the bits of f. */
    public final boolean hasFlag(int f) {
        return (type & f) != 0;
    }

    public final boolean hasSubType(int t) {
        return subType == t;
    }

    /** Whether the use bits hold any of the bits of u. */
    public final boolean hasUse(short u) {
        return (uses & u) != 0;
    }

    /** Whether some units are set aside. */
    public final boolean isLocked() {
        return locked > 0;
    }

    /** Pet equipment: equipment with the pet bit. */
    public final boolean isPetGear() {
        return category == 1 && (type & 0x4000) != 0;
    }

    /** Whether units can be taken one by one: it stacks. */
    public final boolean isSplittable() {
        return maxStack > 1;
    }

    /** Whether the player's profession may wear it. */
    public final boolean canEquip() {
        return profession == 4 || profession == GameState.player.profession;
    }

    /** Whether a combining item (30108) can act on it: equipment. */
    public final boolean isCombinable() {
        return category == 1;
    }

    /** Whether the cooldown since the last use still runs. */
    public final boolean isCoolingDown() {
        return cooldown > 0 && GameState.currentTime() - lastUseTime < cooldown;
    }

    /** The colour of its quality. */
    public final int qualityColor() {
        return colors[quality < 0 ? 0 : quality >= colors.length ? colors.length - 1 : quality];
    }

    /** What goes before the name in the detail line: the label, when asked for and set. */
    public final String prefix(boolean withLabel) {
        return withLabel && label != null && label.length() > 0 ? label + " " : "";
    }

    /** Sets the count (an update from the server). */
    public final void update(int n) {
        count = (short) n;
    }

    /** Its place in its list, as a pickup request names the entry. */
    public final byte serial() {
        return slot;
    }

    /** The bag slot its first recorded units came from, or its own slot. */
    public final int stackId() {
        if (positions != null) {
            for (int j = 0; j < positions.length; j++) {
                if (positions[j] != 0) {
                    return (byte) (positions[j] >> 8);
                }
            }
        }
        return slot;
    }

    /** The number of recorded source positions. */
    public final int positionCount() {
        int n = 0;
        if (positions != null) {
            for (int j = 0; j < positions.length; j++) {
                if (positions[j] != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Records n more units taken from bag slot from. */
    public final void addPosition(byte from, int n) {
        if (positions == null) {
            positions = new int[0];
        }
        for (int j = 0; j < positions.length; j++) {
            if (positions[j] != 0 && (byte) (positions[j] >> 8) == from) {
                positions[j] += n;
                return;
            }
        }
        int p = from << 8 | n & 255;
        for (int j = 0; j < positions.length; j++) {
            if (positions[j] == 0) {
                positions[j] = p;
                return;
            }
        }
        int[] grown = new int[positions.length + 1];
        System.arraycopy(positions, 0, grown, 0, positions.length);
        grown[positions.length] = p;
        positions = grown;
    }

    public final void resetPositions() {
        positions = null;
    }

    /** Copies another item's record and texts; its set-aside units stay its own. */
    public final void copyFrom(Ability o) {
        id = o.id;
        slot = o.slot;
        count = o.count;
        maxStack = o.maxStack;
        positions = o.positions == null ? null : (int[]) o.positions.clone();
        name = o.name;
        description = o.description;
        label = o.label;
        typeId = o.typeId;
        value = o.value;
        quality = o.quality;
        type = o.type;
        category = o.category;
        uses = o.uses;
        subType = o.subType;
        price = o.price;
        sellPrice = o.sellPrice;
        currency = o.currency;
        levelReq = o.levelReq;
        minLevel = o.minLevel;
        profession = o.profession;
        equipPos = o.equipPos;
        enhance = o.enhance;
        score = o.score;
        durability = o.durability;
        maxDurability = o.maxDurability;
        bound = o.bound;
        record = o.record;
        cooldown = o.cooldown;
        expireTime = o.expireTime;
        lastUseTime = o.lastUseTime;
        useTime = o.useTime;
        skillId = o.skillId;
        attributes = o.attributes;
        attrs = o.attrs;
    }

    /**
     * Gives n units of this trade or panel entry back: the bag slots they came from release them.
     * Returns the entry's position once it holds none, so the list drops it; -1 while units stay.
     */
    public final int takeFrom(Inventory bag, int n) {
        if (positions != null) {
            for (int j = positions.length - 1; j >= 0 && n > 0; j--) {
                int p = positions[j];
                if (p == 0) {
                    continue;
                }
                int k = p & 255;
                if (k > n) {
                    k = n;
                }
                Ability from = bag.get((byte) (p >> 8), false);
                if (from != null) {
                    from.locked = from.locked > k ? from.locked - k : 0;
                }
                positions[j] = (p & 255) == k ? 0 : p - k;
                count -= k;
                n -= k;
            }
        }
        if (n > 0) {
            count -= n > count ? count : n;
        }
        return count <= 0 ? slot : -1;
    }

    /** Draws the icon at x, y with its count; alone fills a dark square behind it (outside a cell). */
    public final void draw(Graphics g, int x, int y, boolean alone, boolean withCount) {
        drawCount(g, x, y, count, alone, withCount);
    }

    /** Draws the icon at x, y; withCount writes n in its lower right corner when above 1. */
    public final void drawCount(Graphics g, int x, int y, int n, boolean alone, boolean withCount) {
        if (alone) {
            g.setColor(0);
            g.fillRect(x, y, 16, 16);
        }
        ImageCache.get(23).drawFrame(g, typeId, x, y, 0);
        if (withCount && n > 1) {
            TextDraw.setColors(g, 16777215, 0, 4);
            TextDraw.drawString(g, String.valueOf(n), x + 17, y + 17, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** The info popup's header, w by h at x, y: the icon and the name in its quality colour. */
    public final void drawHeader(Graphics g, int x, int y, int w, int h) {
        draw(g, x + 4, y + (h - 16 >> 1), true, false);
        TextDraw.setColors(g, qualityColor(), 0, -1);
        String title = enhance > 0 ? name + " +" + enhance : name;
        TextDraw.drawString(g, title, x + 24, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Makes the info text this item's (label, description, then its stats) and gives its number
     * of lines in the popup's 128 pixels.
     */
    public final int lineCount() {
        StringBuffer text = new StringBuffer();
        if (label != null && label.length() > 0) {
            text.append(label).append('\n');
        }
        if (description != null) {
            text.append(description);
        }
        for (int i = 0; i < StatText.names.length && i < STATS; i++) {
            int v = stat(i);
            if (v != 0) {
                text.append('\n').append(StatText.names[i]).append(':').append(v > 0 ? "+" : "").append(v);
            }
        }
        infoText = text.toString();
        return TextLayout.wrap(infoText, 128)[0];
    }
}
