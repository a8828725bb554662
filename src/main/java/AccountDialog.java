import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

/**
 * The phone's own entry screens of the account: a form of text fields for an action of
 * ActionSender, and the lists the account service sends.
 */
public final class AccountDialog implements CommandListener {

    /** The values of the form confirmed last: the account name first, then its other fields. */
    public static String[] loginInfo;
    private static final AccountDialog listener = new AccountDialog();
    private static int action;
    private static TextField[] fields;
    private static String[] choices;
    /** The form shown last, its choice of items (null: none), and the item chosen once it is confirmed. */
    private static Form form;
    private static ChoiceGroup choiceGroup;
    public static int choice;

    /** Shows a form for an action: a field for each label holding its value; the fields of the bits of hidden hide what is typed. */
    static void open(int action, String title, String[] labels, String[] values, int hidden) {
        AccountDialog.action = action;
        choiceGroup = null;
        form = new Form(title);
        fields = new TextField[labels.length];
        for (int i = 0; i < labels.length; ++i) {
            fields[i] = new TextField(labels[i], values[i], 64, (hidden >> i & 1) != 0 ? TextField.PASSWORD : TextField.ANY);
            form.append(fields[i]);
        }
        show(form);
    }

    /** Adds a choice of items under the fields of the form just opened. */
    static void addChoice(String label, String[] items) {
        choiceGroup = new ChoiceGroup(label, Choice.EXCLUSIVE, items, null);
        form.append(choiceGroup);
    }

    private static void show(Screen screen) {
        screen.addCommand(new Command(GameState.getText(0, 252), Command.OK, 1));
        screen.addCommand(new Command(GameState.getText(0, 254), Command.BACK, 2));
        screen.setCommandListener(listener);
        Display.getDisplay(GameState.midlet).setCurrent(screen);
        GameState.activeScreen = listener;
    }

    /** Closes the entry screen shown: the game's canvas shows again. */
    void dispose() {
        Display.getDisplay(GameState.midlet).setCurrent(GameState.instance);
    }

    /** The account service's answer about an account (2152): shown; on success (0) its name goes into the name field. */
    public static void notify(byte result, String name, String detail) {
        if (result == 0 && name.length() > 0) {
            AccountData.userName = name;
        }
        GameState.showMessage(new StringBuffer().append(name).append(' ').append(detail).toString());
    }

    /** A list of accounts the service sends (2154), to pick the one for the name field from; the pick is sent back (2154). */
    public static void notifyList(byte kind, int selected, String title, String text, String[] items) {
        choices = items;
        List list = new List(title, List.IMPLICIT, items, null);
        list.setSelectedIndex(selected, true);
        show(list);
    }

    /** Back to the game's canvas; a confirmed form's values go to ActionSender. */
    public void commandAction(Command c, Displayable d) {
        dispose();
        GameState.activeScreen = null;
        if (c.getCommandType() == Command.BACK) {
            return;
        }
        if (d instanceof List) {
            AccountData.userName = choices[((List) d).getSelectedIndex()];
            if (GameState.canSend()) {
                GameState.net.sendStringArray(new String[] {AccountData.userName});
            }
            return;
        }
        loginInfo = new String[fields.length];
        for (int i = 0; i < fields.length; ++i) {
            loginInfo[i] = fields[i].getString();
        }
        choice = choiceGroup == null ? 0 : choiceGroup.getSelectedIndex();
        ActionSender.confirmed(action);
    }
}
