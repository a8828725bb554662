/*
 * StubServer: a plain stand-in for the game's login server and game server, so the client can run
 * against this machine. It is not a rebuild of those servers and holds no answer of its own: every
 * frame it sends comes from the script file that whoever runs it writes.
 *
 * Run (Java 17 single-file launcher, no build):   java stubs/server/StubServer.java <script-file>
 *
 * It listens on 127.0.0.1 only, on a login port and a game port. Frames, both ways:
 *   [u16 little-endian length, the 4-byte header included][i16 little-endian command][body]
 * Each frame received is printed (server, command, body bytes in hex), and so is each frame sent.
 *
 * Script: one statement a line. '#' starts a comment (outside quotes); a line ending in '\'
 * continues on the next line.
 *   login <port>                    login-server port (default 48000)
 *   game <port>                     game-server port (default 30001)
 *   on <server> <cmd>: <frames>     when <server> receives command <cmd>, send <frames> back
 *   connect <server>: <frames>      send <frames> on its own as soon as a client connects
 * <server> is login, game or any. <cmd> is a number (decimal or 0x hex, negative allowed) or * for
 * any command with no rule of its own. <frames> is one or more "frame <cmd> <field>...", each field
 * a type and a value; the length field is filled in here.
 *   i8 u8 i16 u16 i32 u32 i64 <n>   little-endian integers, as the codec's readByte, readUnsignedByte,
 *                                   readShort, readUnsignedShort, readInt, readUnsignedInt, readLong read them
 *   str1 "text"    u8 length + UTF-8          (readByteString; also readUtf8(0, readByte()))
 *   str2 "text"    u16 LE length + UTF-8      (readShortString)
 *   str4 "text"    i32 LE length + UTF-8      (readString; also readUtf8(0, readInt()))
 *   name33 "text"  UTF-8, zero-padded to 33 bytes (readFixedName / readPaddedUTF(0, 33))
 *   hex "0a ff"    raw bytes        zero <n>   n zero bytes        echo   the body being answered
 * Strings take the escapes \" \\ \n.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class StubServer {
    static final String[] SERVERS = {"login", "game"};
    static final int[] ports = {48000, 30001};
    /** Rules by "server cmd" key (server "any", cmd "*" allowed); each is a list of frames. */
    static final Map<String, List<Frame>> rules = new HashMap<>();
    /** One frame to send: its command and its body pieces (a null piece stands for echo). */
    record Frame(int cmd, List<byte[]> parts) {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java stubs/server/StubServer.java <script-file>");
            System.exit(2);
        }
        try {
            load(args[0]);
        } catch (IllegalArgumentException | IOException e) {
            System.err.println(args[0] + ": " + e.getMessage());
            System.exit(1);
        }
        for (int s = 0; s < 2; s++) {
            ServerSocket ss = new ServerSocket(ports[s], 50, InetAddress.getByName("127.0.0.1"));
            log(SERVERS[s] + " server listening on 127.0.0.1:" + ports[s]);
            final int server = s;
            new Thread(() -> accept(ss, server)).start();
        }
    }

    // ---------------------------------------------------------------- script

    static void load(String file) throws IOException {
        List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Path.of(file), StandardCharsets.UTF_8);
        String pending = "";
        int start = 0;
        for (int n = 0; n < lines.size(); n++) {
            String line = stripComment(lines.get(n)).trim();
            if (pending.isEmpty()) start = n + 1;
            if (line.endsWith("\\")) {
                pending += line.substring(0, line.length() - 1) + " ";
                continue;
            }
            line = (pending + line).trim();
            pending = "";
            if (line.isEmpty()) continue;
            try {
                statement(line);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("line " + start + ": " + e.getMessage());
            }
        }
        if (!pending.isEmpty()) throw new IllegalArgumentException("script ends inside a continued line");
    }

    static void statement(String line) {
        int colon = line.indexOf(':');
        List<String> head = tokens(colon < 0 ? line : line.substring(0, colon));
        String word = head.get(0);
        if ((word.equals("login") || word.equals("game")) && colon < 0 && head.size() == 2) {
            ports[word.equals("login") ? 0 : 1] = (int) number(head.get(1), 1, 65535);
            return;
        }
        String key;
        if (word.equals("on") && head.size() == 3 && colon > 0) {
            String cmd = head.get(2).equals("*") ? "*" : String.valueOf((short) number(head.get(2), -32768, 65535));
            key = server(head.get(1)) + " " + cmd;
        } else if (word.equals("connect") && head.size() == 2 && colon > 0) {
            key = server(head.get(1)) + " connect";
        } else {
            throw new IllegalArgumentException("expected 'login <port>', 'game <port>', 'on <server> <cmd>: ...' or 'connect <server>: ...'");
        }
        if (rules.containsKey(key)) throw new IllegalArgumentException("second rule for " + key);
        rules.put(key, frames(tokens(line.substring(colon + 1))));
    }

    static String server(String s) {
        if (s.equals("login") || s.equals("game") || s.equals("any")) return s;
        throw new IllegalArgumentException("server must be login, game or any: " + s);
    }

    static List<Frame> frames(List<String> t) {
        List<Frame> out = new ArrayList<>();
        int i = 0;
        while (i < t.size()) {
            if (!t.get(i).equals("frame") || i + 1 >= t.size())
                throw new IllegalArgumentException("expected 'frame <cmd>' at '" + t.get(i) + "'");
            int cmd = (int) number(t.get(i + 1), -32768, 65535);
            List<byte[]> parts = new ArrayList<>();
            i += 2;
            while (i < t.size() && !t.get(i).equals("frame")) {
                String type = t.get(i++);
                if (type.equals("echo")) {
                    parts.add(null);
                    continue;
                }
                if (i >= t.size()) throw new IllegalArgumentException(type + " needs a value");
                parts.add(field(type, t.get(i++)));
            }
            out.add(new Frame(cmd, parts));
        }
        if (out.isEmpty()) throw new IllegalArgumentException("no frame given");
        return out;
    }

    /** One typed field in wire form. */
    static byte[] field(String type, String v) {
        switch (type) {
            case "i8": return le(number(v, -128, 127), 1);
            case "u8": return le(number(v, 0, 255), 1);
            case "i16": return le(number(v, -32768, 32767), 2);
            case "u16": return le(number(v, 0, 65535), 2);
            case "i32": return le(number(v, Integer.MIN_VALUE, Integer.MAX_VALUE), 4);
            case "u32": return le(number(v, 0, 0xFFFFFFFFL), 4);
            case "i64": return le(number(v, Long.MIN_VALUE, Long.MAX_VALUE), 8);
            case "zero": return new byte[(int) number(v, 0, 65531)];
            case "str1": case "str2": case "str4": case "name33": case "hex": break;
            default: throw new IllegalArgumentException("unknown field type " + type);
        }
        if (!v.startsWith("\"")) throw new IllegalArgumentException(type + " needs a quoted value");
        String s = v.substring(1);
        if (type.equals("hex")) {
            s = s.replaceAll("\\s", "");
            if (!s.matches("([0-9a-fA-F]{2})*")) throw new IllegalArgumentException("bad hex \"" + v.substring(1) + "\"");
            byte[] b = new byte[s.length() / 2];
            for (int k = 0; k < b.length; k++) b[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
            return b;
        }
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        if (type.equals("name33")) {
            if (text.length > 33) throw new IllegalArgumentException("name33 longer than 33 bytes: " + s);
            return Arrays.copyOf(text, 33);
        }
        int width = type.equals("str1") ? 1 : type.equals("str2") ? 2 : 4;
        if (width < 4 && text.length >= 1L << (8 * width))
            throw new IllegalArgumentException(type + " too long: " + s);
        byte[] b = Arrays.copyOf(le(text.length, width), width + text.length);
        System.arraycopy(text, 0, b, width, text.length);
        return b;
    }

    static long number(String v, long min, long max) {
        long n;
        try {
            n = Long.decode(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + v);
        }
        if (n < min || n > max) throw new IllegalArgumentException(v + " out of range " + min + ".." + max);
        return n;
    }

    static byte[] le(long v, int width) {
        byte[] b = new byte[width];
        for (int k = 0; k < width; k++) b[k] = (byte) (v >>> (8 * k));
        return b;
    }

    /** Splits on blanks; a quoted string stays one token, kept with its opening quote. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder("\"");
                for (i++; ; i++) {
                    if (i >= s.length()) throw new IllegalArgumentException("unclosed string");
                    char d = s.charAt(i);
                    if (d == '"') break;
                    if (d == '\\' && i + 1 < s.length()) {
                        d = s.charAt(++i);
                        if (d == 'n') d = '\n';
                    }
                    b.append(d);
                }
                i++;
                out.add(b.toString());
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != '"') j++;
                out.add(s.substring(i, j));
                i = j;
            }
        }
        if (out.isEmpty()) throw new IllegalArgumentException("empty statement");
        return out;
    }

    static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quoted) i++;
            else if (c == '"') quoted = !quoted;
            else if (c == '#' && !quoted) return line.substring(0, i);
        }
        return line;
    }

    // ---------------------------------------------------------------- network

    static void accept(ServerSocket ss, int server) {
        while (true) {
            try {
                Socket s = ss.accept();
                new Thread(() -> serve(s, server)).start();
            } catch (IOException e) {
                log(SERVERS[server] + ": accept failed: " + e);
            }
        }
    }

    static void serve(Socket s, int server) {
        String name = SERVERS[server];
        String who = name + " " + s.getPort();
        log(who + ": connected");
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            List<Frame> hello = find(name, "connect");
            if (hello != null) send(out, who, hello, new byte[0]);
            byte[] head = new byte[4];
            while (true) {
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    break;
                }
                int length = (head[0] & 255) | (head[1] & 255) << 8;
                short cmd = (short) ((head[2] & 255) | (head[3] & 255) << 8);
                if (length < 4) {
                    log(who + ": bad frame length " + length + " (command " + cmd + "), closing");
                    break;
                }
                byte[] body = new byte[length - 4];
                in.readFully(body);
                log(who + " <- cmd " + cmd + " len " + length + " body: " + hex(body));
                List<Frame> answer = find(name, String.valueOf(cmd));
                if (answer == null) answer = find(name, "*");
                if (answer == null) log(who + ": no rule for command " + cmd);
                else send(out, who, answer, body);
            }
        } catch (IOException e) {
            log(who + ": " + e);
        }
        log(who + ": closed");
    }

    static List<Frame> find(String server, String what) {
        List<Frame> f = rules.get(server + " " + what);
        return f != null ? f : rules.get("any " + what);
    }

    static void send(OutputStream out, String who, List<Frame> frames, byte[] received) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Frame f : frames) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] p : f.parts()) body.writeBytes(p != null ? p : received);
            int length = 4 + body.size();
            if (length > 65535) {
                log(who + ": frame " + f.cmd() + " too long (" + length + " bytes), not sent");
                continue;
            }
            all.writeBytes(le(length, 2));
            all.writeBytes(le(f.cmd(), 2));
            all.writeBytes(body.toByteArray());
            log(who + " -> cmd " + (short) f.cmd() + " len " + length + " body: " + hex(body.toByteArray()));
        }
        out.write(all.toByteArray());
        out.flush();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x ", x & 255));
        return s.length() == 0 ? "(empty)" : s.toString().trim();
    }

    static synchronized void log(String line) {
        System.out.println(line);
    }
}
