import java.util.Vector;

/**
 * A node of a request tree, as the sign-in service's requests and the JSON texts the server sends
 * are made of: a base node holds child nodes (named in an object, in order in a list), a tag node a
 * text.
 */
public final class LoginRequest {
    public static final int TYPE_BASE = 0;
    public static final int TYPE_TAG = 1;

    public final int type;
    /** The node's name in the object that holds it; null in a list. */
    public String name;
    /** A tag's text. */
    public String text;
    /** A base node's children. */
    public final Vector children = new Vector();

    public LoginRequest(int type) {
        this.type = type;
    }

    public LoginRequest(int type, String text) {
        this.type = type;
        this.text = text;
    }

    /** Adds a child to a base node. */
    public void add(LoginRequest child) {
        children.addElement(child);
    }

    /** The node a path leads to: names and [index] steps, as "a.b[2]" or "[0]"; null when there is none. */
    public LoginRequest find(String path) {
        LoginRequest node = this;
        int i = 0;
        while (node != null && i < path.length()) {
            char c = path.charAt(i);
            if (c == '.') {
                ++i;
            } else if (c == '[') {
                int end = path.indexOf(']', i);
                int index = Integer.parseInt(path.substring(i + 1, end));
                node = index >= 0 && index < node.children.size() ? (LoginRequest) node.children.elementAt(index) : null;
                i = end + 1;
            } else {
                int end = i;
                while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
                    ++end;
                }
                String key = path.substring(i, end);
                LoginRequest found = null;
                for (int k = 0; k < node.children.size() && found == null; k++) {
                    LoginRequest child = (LoginRequest) node.children.elementAt(k);
                    if (key.equals(child.name)) {
                        found = child;
                    }
                }
                node = found;
                i = end;
            }
        }
        return node;
    }
}
