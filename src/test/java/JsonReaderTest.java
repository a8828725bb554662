/*
 * Checks that JsonReader turns JSON text into a tree of LoginRequest nodes that find reaches by
 * key and index paths. It also checks that each malformed text in a list makes parse throw
 * IllegalArgumentException.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class JsonReaderTest {

    @Test
    public void objectsAndListsBecomeNodesFoundByTheirPaths() {
        JsonReader reader = new JsonReader();
        // The escapes are decoded, so a[1] holds "x", a newline and the letter A. Numbers,
        // booleans and null all come back as their source text.
        reader.parse(" {\"a\": [1, \"x\\n\\u0041\", {\"b\": true}], \"c\": null, \"d\": {}} ");
        LoginRequest root = reader.root;
        assertEquals(LoginRequest.TYPE_BASE, root.type);
        assertEquals("1", root.find("a[0]").text);
        assertEquals("x\nA", root.find("a[1]").text);
        assertEquals("true", root.find("a[2].b").text);
        assertEquals("null", root.find("c").text);
        assertEquals(0, root.find("d").children.size());
        // A missing key and an index past the list's end both give null, not an exception.
        assertNull(root.find("e"));
        assertNull(root.find("a[5]"));
        // Parsing again on the same reader replaces root. find can be chained, one step at a time.
        reader.parse("[[\"LOGIN_R\", 0]]");
        assertEquals("LOGIN_R", reader.root.find("[0]").find("[0]").text);
    }

    @Test
    public void aTextThatIsNotJsonIsRefused() {
        String[] bad = {"{\"a\":}", "[1,2", "\"open", "{\"a\" 1}", "[1] 2", ""};
        for (int i = 0; i < bad.length; i++) {
            try {
                new JsonReader().parse(bad[i]);
                // This is reached only if parse accepted the text, and the failure names that
                // text.
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
