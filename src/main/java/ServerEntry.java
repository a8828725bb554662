/**
 * One game server of the login server's list.
 */
public final class ServerEntry {

    public int id;
    public String name;
    public String host;
    public int port;
    public String info;
    /** The number of players on it. */
    public int load;
    /** 0 open; a negative status marks it closed. */
    public byte status;

    public final boolean isClosed() {
        return status < 0;
    }
}
