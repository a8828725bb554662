/**
 * Takes the sign-in service's answer to a login on to the login server: accepted, the codec that
 * asked connects to it (unless it already has) and enters (265) with the account's name; its answer
 * is the server list (258). Refused, the service's message is shown.
 */
public final class LoginListener {

    private final PacketCodec codec;

    public LoginListener(PacketCodec codec) {
        this.codec = codec;
    }

    /** The answer: result 0 with the account's name, or another result with a message. */
    public final void answer(int result, String account, String message) {
        ByteUtil.busy = false;
        if (result != 0) {
            GameState.hideLoading();
            GameState.showMessage("^x" + message + "^t");
            return;
        }
        AccountData.loggedIn = true;
        GameState.accountName = account;
        ConnectionState.active = true;
        if (codec.connection == null) {
            codec.startConnection(ServerConfig.loginServerUrl, GameState.useWap, null);
        }
        codec.sendEnter();
    }
}
