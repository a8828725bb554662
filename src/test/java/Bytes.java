import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Little-endian bytes as the server writes them, for the frames and records of the tests.
 */
final class Bytes {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** The low n bytes of v, the lowest first. */
    Bytes le(long v, int n) {
        for (int i = 0; i < n; i++) {
            out.write((int) (v >> 8 * i));
        }
        return this;
    }

    Bytes i8(int v) {
        return le(v, 1);
    }

    Bytes i16(int v) {
        return le(v, 2);
    }

    Bytes i32(int v) {
        return le(v, 4);
    }

    /** These bytes as they are. */
    Bytes raw(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }

    /** A text in UTF-8 after its length, in lengthBytes bytes. */
    Bytes text(String s, int lengthBytes) {
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        return le(b.length, lengthBytes).raw(b);
    }

    /** A text after its one-byte length. */
    Bytes str(String s) {
        return text(s, 1);
    }

    /** An item record in Ability.read's layout: no stats, full durability. */
    Bytes item(int id, int slot, int count, int category, int profession, int levelReq) {
        i16(id).i8(slot).i16(count).i16(20).i8(1).i8('x').i16(1).i8(0).i32(0).i8(category).i16(0).i16(0)
            .i32(10).i32(5).i8(0).i16(levelReq).i16(0).i8(profession).i8(0).i8(0).i32(0)
            .i16(50).i16(50).i8(0).i32(0).i32(0);
        return i8(0).i8(0);
    }

    /** A record body (Ability.read's after the id and slot): count, durability and the stat 2 of group 1 as given. */
    Bytes body(int count, int durability, int stat2) {
        i16(count).i16(20).str("Sword").i16(7).i8(3).i32(0x4000).i8(1).i16(1).i16(5)
            .i32(120).i32(60).i8(2).i16(30).i16(25).i8(4).i8(6).i8(2).i32(900)
            .i16(durability).i16(80).i8(1).i32(77).i32(1500);
        // Two stats: number 11 of group 0, number 2 of group 1; then two extended attributes.
        i8(2).i8(11).i32(11).i8(1 << 6 | 2).i32(stat2);
        return i8(2).i32(4).i32(-3);
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    BufferSlice slice() {
        return new BufferSlice(bytes());
    }
}
