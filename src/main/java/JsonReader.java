/**
 * Reads a JSON text into a tree of LoginRequest nodes: objects and lists become base nodes, strings,
 * numbers, true, false and null tags of their text.
 */
public final class JsonReader {
    /** The tree read last. */
    public LoginRequest root;
    /**
     * The text being read, set by parse and used by every helper below.
     */
    private String text;
    /**
     * The index of the next unread character; each helper moves it past what it consumes, and
     * error reports it.
     */
    private int pos;

    /** Reads text; an IllegalArgumentException tells where it is not JSON. */
    public void parse(String text) {
        this.text = text;
        pos = 0;
        root = value();
        // Only whitespace may follow the top value, so "1 2" fails at 2.
        skipSpace();
        if (pos < text.length()) {
            throw error();
        }
    }

    /**
     * Reads one value from pos and leaves pos just past it.
     */
    private LoginRequest value() {
        skipSpace();
        if (pos >= text.length()) {
            throw error();
        }
        char c = text.charAt(pos);
        if (c == '{' || c == '[') {
            // Objects and lists share one loop; close decides whether each member starts with a
            // quoted name and a colon.
            char close = c == '{' ? '}' : ']';
            LoginRequest node = new LoginRequest(LoginRequest.TYPE_BASE);
            ++pos;
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == close) {
                ++pos;
                return node;
            }
            while (true) {
                String name = null;
                if (close == '}') {
                    skipSpace();
                    name = string();
                    skipSpace();
                    expect(':');
                }
                LoginRequest child = value();
                // List items keep a null name.
                child.name = name;
                node.add(child);
                skipSpace();
                // A trailing comma fails on the next pass, because the closing bracket is not a
                // string or a token.
                if (pos < text.length() && text.charAt(pos) == ',') {
                    ++pos;
                } else {
                    expect(close);
                    return node;
                }
            }
        }
        if (c == '"') {
            return new LoginRequest(LoginRequest.TYPE_TAG, string());
        }
        // Numbers, true, false, null and any other bare word are taken unchecked as text up to the
        // next comma, closing bracket or whitespace; "[12,x]" gives tags "12" and "x".
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
            ++pos;
        }
        // An empty token, such as a stray comma where a value belongs, is an error.
        if (pos == start) {
            throw error();
        }
        return new LoginRequest(LoginRequest.TYPE_TAG, text.substring(start, pos));
    }

    /** A quoted string, its escapes undone. */
    private String string() {
        expect('"');
        StringBuffer out = new StringBuffer();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                if (e == 'n') {
                    out.append('\n');
                } else if (e == 't') {
                    out.append('\t');
                } else if (e == 'r') {
                    out.append('\r');
                } else if (e == 'b') {
                    out.append('\b');
                } else if (e == 'f') {
                    out.append('\f');
                } else if (e == 'u' && pos + 4 <= text.length()) {
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                } else {
                    // Any other escaped character, such as a quote or backslash, is kept as it is.
                    out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        // Reached when the text ends before the closing quote.
        throw error();
    }

    private void expect(char c) {
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw error();
        }
        ++pos;
    }

    private void skipSpace() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            ++pos;
        }
    }

    /**
     * It returns the exception so that callers can write throw error().
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException("JSON error at " + pos);
    }
}
