/*
 * Checks that MessageBuffer.update(true, n) stores login state and update(false, n) or
 * loadCredentials reads it back. Slot 1 holds the account. Slot 5 holds the server and the role.
 * Phone.start runs once first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SavedAccountTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void theKeptAccountComesBackIntoTheHomeScreensFields() {
        Account.accountName = "pilot";
        Account.accountPass = "s3cret";
        AccountData.rememberLogin = true;
        // The account is saved to slot 1, then every field is blanked. That way only
        // loadCredentials can bring the values back.
        MessageBuffer.update(true, 1);
        Account.accountName = "";
        Account.accountPass = "";
        AccountData.rememberLogin = false;
        AccountData.userName = "";
        AccountData.password = "";
        assertTrue(AccountData.loadCredentials());
        assertEquals("pilot", AccountData.userName);
        assertEquals("s3cret", AccountData.password);
        assertTrue(AccountData.rememberLogin);
    }

    @Test
    public void anAccountKeptWithoutAPasswordIsNoQuickLogin() {
        Account.accountName = "pilot";
        Account.accountPass = "";
        // With an empty password stored, loadCredentials returns false.
        MessageBuffer.update(true, 1);
        assertFalse(AccountData.loadCredentials());
    }

    @Test
    public void theLastServerAndRoleAreKept() {
        ConnectionState.serverId = 7;
        AccountData.lastGame[1] = 1001;
        // Server 7 and role 1001 are saved to slot 5. Both are set to -1 before the read. The read
        // restores both and also copies the server id into lastGame[0].
        MessageBuffer.update(true, 5);
        ConnectionState.serverId = -1;
        AccountData.lastGame[1] = -1;
        MessageBuffer.update(false, 5);
        assertEquals(7, ConnectionState.serverId);
        assertEquals(7, AccountData.lastGame[0]);
        assertEquals(1001, AccountData.lastGame[1]);
    }
}
