/**
 * The home menu's actions: the name and password entry, the account requests and the switch of
 * account. An entry or a request goes through a form of AccountDialog; what a confirmed form holds
 * is taken or sent with its request.
 */
public final class ActionSender {

    /**
     * Opens the entry of an action: 0 the name, 1 the password, 18 the slot screen's name and
     * password, 2 a new account, 4 a new role (its name and class), 60 a new password, 61, 62 and
     * 63 the account service's other requests (four, three and one text). 6 switches the account:
     * the kept one is forgotten.
     */
    public static void perform(byte action) {
        String name = GameState.getText(0, AccountData.labelIds[0]);
        String pass = GameState.getText(0, AccountData.labelIds[1]);
        switch (action) {
            case 0:
                AccountDialog.open(action, name, new String[] {name}, new String[] {AccountData.userName}, 0);
                break;
            case 1:
                AccountDialog.open(action, pass, new String[] {pass}, new String[] {AccountData.password}, 1);
                break;
            case 18:
                AccountDialog.open(action, GameState.getText(0, 85), new String[] {name, pass}, new String[] {SlotScreen.userName, SlotScreen.password}, 2);
                break;
            case 2:
                AccountDialog.open(action, GameState.getText(0, 16), new String[] {name, pass, pass}, new String[] {AccountData.userName, "", ""}, 6);
                break;
            case 4:
                AccountDialog.open(action, GameState.getText(0, 85), new String[] {GameState.getText(2, 1314)}, new String[] {""}, 0);
                String[] classes = new String[ClassTable.types.length];
                for (int i = 0; i < classes.length; ++i) {
                    classes[i] = ClassTable.names[ClassTable.types[i]];
                }
                AccountDialog.addChoice(GameState.getText(2, 1313), classes);
                break;
            case 6:
                AccountData.userName = "";
                AccountData.password = "";
                AccountData.rememberLogin = false;
                Account.accountName = "";
                Account.accountPass = "";
                MessageBuffer.update(true, 1);
                break;
            case 60:
                AccountDialog.open(action, GameState.getText(0, 18), new String[] {name, pass, pass}, new String[] {AccountData.userName, "", ""}, 6);
                break;
            case 61:
                AccountDialog.open(action, GameState.getText(0, 19), new String[] {name, "", "", ""}, new String[] {AccountData.userName, "", "", ""}, 0);
                break;
            case 62:
                AccountDialog.open(action, GameState.getText(0, 22), new String[] {name, "", ""}, new String[] {AccountData.userName, "", ""}, 0);
                break;
            case 63:
                AccountDialog.open(action, GameState.getText(0, 23), new String[] {name}, new String[] {AccountData.userName}, 0);
                break;
        }
    }

    /** Asks for one text the server wants (kind 3: the activation code of the account being logged in). */
    public static void showPrompt(byte kind, String title, String text) {
        AccountDialog.open(kind, title, new String[] {text}, new String[] {""}, 0);
    }

    /** Sends what the form of an action holds (AccountDialog.loginInfo). */
    static void confirmed(int action) {
        String[] v = AccountDialog.loginInfo;
        switch (action) {
            case 0:
                AccountData.userName = v[0];
                break;
            case 1:
                AccountData.password = v[0];
                break;
            case 18:
                SlotScreen.userName = v[0];
                SlotScreen.password = v[1];
                SlotScreen.setScreen(1);
                break;
            case 4:
                // The new role: its slot, sex, class and look, then its name (518).
                GameState.net.sendItemMove(ConnectionState.roleCursor, 0, ClassTable.types[AccountDialog.choice], 0, v[0]);
                GameState.waitForResponse();
                break;
            case 2:
                signIn().sendRegister(v[0], v[1]);
                break;
            case 3:
                signIn().sendActivate(AccountData.userName, AccountData.password, v[0]);
                break;
            case 60:
                ConnectionState.open(ServerConfig.loginServerUrl).sendChangePassword(v[0], v[1], v[2]);
                break;
            case 61:
                ConnectionState.open(ServerConfig.loginServerUrl).sendTextQuad(v[0], v[1], v[2], v[3]);
                break;
            case 62:
                ConnectionState.open(ServerConfig.loginServerUrl).sendTextTriple(v[0], v[1], v[2]);
                break;
            case 63:
                ConnectionState.open(ServerConfig.loginServerUrl).sendName274(v[0]);
                break;
            case 7:
                ChatPanel.say(v[0]);
                break;
            case 8:
                GameState.net.sendStringInt1442(StallGoods.currentId, v[0]);
                break;
        }
    }

    /** The codec the sign-in service's answers go to. */
    private static PacketCodec signIn() {
        if (GameState.net == null) {
            GameState.net = new PacketCodec();
        }
        return GameState.net;
    }
}
