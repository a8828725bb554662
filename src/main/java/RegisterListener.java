/**
 * Takes the sign-in service's answer to a new account to the game, as the server's answer to one
 * (1) is taken: made, the account of the form is kept and a dialog says so; refused, the
 * service's message is shown.
 */
public final class RegisterListener {

    /** For the codec that asked; the answer is taken on without it. */
    public RegisterListener(PacketCodec codec) {
    }

    /** The answer: result 0 when the account was made, another with a message. */
    public final void answer(int result, String message) {
        if (result == 0) {
            if (AccountDialog.loginInfo != null) {
                Account.accountName = AccountDialog.loginInfo[0];
                Account.accountPass = AccountDialog.loginInfo[2];
                AccountData.userName = Account.accountName;
                AccountData.password = Account.accountPass;
                MessageBuffer.update(true, 1);
                GameState.showDialog(GameState.getText(0, 9), 2);
            }
        } else {
            GameState.showMessage("^x" + message + "^t");
        }
        GameState.refreshView();
    }
}
