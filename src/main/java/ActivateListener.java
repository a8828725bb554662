/**
 * Takes the sign-in service's answer to an activation to the game, as the server's answer to one
 * (0x101) is taken: texts 950 (1), 951 (0), 952 (5) or 953.
 */
public final class ActivateListener {

    /** For the codec that asked; the answer is taken on without it. */
    public ActivateListener(PacketCodec codec) {
    }

    public final void answer(int result) {
        Account.setLoginState(2);
        if (result == 1) {
            GameState.showMessage(GameState.getText(950));
        } else if (result == 0) {
            GameState.showMessage(GameState.getText(951));
        } else if (result == 5) {
            GameState.showMessage(GameState.getText(952));
        } else {
            GameState.showMessage(GameState.getText(953));
        }
        GameState.refreshView();
    }
}
