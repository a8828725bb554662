import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Text helpers: bytes to text and back, replacing, filling placeholders, splitting, sorting
 * lists. The one instance, GameState.encoder, encodes passwords.
 */
public final class StringUtil {

    /** The placeholder a text holds for each argument of format, filled in order. */
    static final String PLACEHOLDER = "%s";

    /** The text of bytes in the given encoding (the platform's when it has no such encoding). */
    public static String decode(byte[] data, String encoding) {
        try {
            return new String(data, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** The bytes of a text in the given encoding; null for null. */
    public static byte[] getBytes(String text, String encoding) {
        if (text == null) {
            return null;
        }
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /** Replaces every from in text by to. */
    public static String replace(String text, String from, String to) {
        if (text == null || from == null || from.length() == 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = text.indexOf(from, start)) >= 0) {
            sb.append(text.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    /** Fills the first placeholder of template with a. */
    public static String format(String template, String a) {
        return fill(template, a);
    }

    /** Fills the first two placeholders of template with a and b. */
    public static String format(String template, String a, String b) {
        return fill(fill(template, a), b);
    }

    /** Fills the first three placeholders of template with an amount, its unit and a name. */
    public static String formatWithUnit(String template, String amount, String unit, String name) {
        return fill(format(template, amount, unit), name);
    }

    /** A value in hundredths of a percent, two digits after the point: 1205 as 12.05%. */
    public static String percent(int hundredths) {
        return hundredths / 100 + "." + (hundredths % 100 < 10 ? "0" : "") + hundredths % 100 + "%";
    }

    private static String fill(String template, String value) {
        int i = template.indexOf(PLACEHOLDER);
        if (i < 0) {
            return template;
        }
        return new StringBuffer(template.substring(0, i)).append(value)
                .append(template.substring(i + PLACEHOLDER.length())).toString();
    }

    /** Turns each separator (the server's "$") of a text into a line break. */
    public static String escapeDollar(String text, String separator) {
        return replace(text, separator, "\n");
    }

    /** The pieces of text between the separators. */
    public static String[] split(String text, String separator) {
        int count = 1;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + separator.length())) {
            ++count;
        }
        return split(text, separator, count);
    }

    /** The first count pieces of text between the separators; the last one holds the rest. */
    public static String[] split(String text, String separator, int count) {
        String[] parts = new String[count];
        int start = 0;
        for (int n = 0; n < count; ++n) {
            int i = n == count - 1 ? -1 : text.indexOf(separator, start);
            if (i < 0) {
                parts[n] = text.substring(start);
                for (int k = n + 1; k < count; ++k) {
                    parts[k] = "";
                }
                break;
            }
            parts[n] = text.substring(start, i);
            start = i + separator.length();
        }
        return parts;
    }

    /** The fields of a market entry joined again with '^'. */
    public static String join(String[] fields) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.length; ++i) {
            if (i > 0) {
                sb.append('^');
            }
            sb.append(fields[i]);
        }
        return sb.toString();
    }

    /**
     * Sorts the elements from to to (inclusive) in ascending order of a key: 1 a quest log entry's
     * state, 4 a market entry's level (its field 4), 5 a quest's display state, 6 a menu entry's
     * style. Equal keys keep their order.
     */
    public static void sort(Vector list, int from, int to, int key) {
        for (int i = from + 1; i <= to; ++i) {
            Object item = list.elementAt(i);
            int value = sortKey(item, key);
            int j = i - 1;
            while (j >= from && sortKey(list.elementAt(j), key) > value) {
                list.setElementAt(list.elementAt(j), j + 1);
                --j;
            }
            list.setElementAt(item, j + 1);
        }
    }

    private static int sortKey(Object item, int key) {
        switch (key) {
            case 1:
                return ((MenuEntry) item).state;
            case 4:
                return Integer.parseInt(split((String) item, "^", 5)[4]);
            case 5:
                return ((Quest) item).displayState;
            case 6:
                return ((MenuEntry) item).style;
        }
        return 0;
    }

    /** Writes a debugging line to the console. */
    public static void log(String text) {
        System.out.println(text);
    }

    /**
     * Stamps the size of a frame built in buffer (size bytes from offset) into its length field,
     * the first two bytes, little-endian, so that the header counts what was written.
     */
    public static void writeLength(byte[] buffer, int offset, int size) {
        buffer[offset] = (byte) size;
        buffer[offset + 1] = (byte) (size >> 8);
    }

    /** A password as the sign-in service takes it: its UTF-8 bytes in hexadecimal. */
    public final String encodePassword(String password) {
        byte[] bytes = encodeBytes(password);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            sb.append(Integer.toHexString((bytes[i] & 255) | 256).substring(1));
        }
        return sb.toString();
    }

    /** A password as the game's servers take it: its UTF-8 bytes. */
    public final byte[] encodeBytes(String password) {
        return getBytes(password, "UTF-8");
    }
}
