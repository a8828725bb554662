/*
 * Saves game state to, and restores it from, RecordStore stores named "save" plus the record
 * number, each holding a single record. update opens or creates the store. On write, it packs the
 * chosen fields into bytes with DataOutputStream, in an order that the read branch must mirror
 * exactly. On read, it unpacks that record back into the same static fields. Errors are only
 * logged, and the store is closed whenever it was opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * What the game keeps on the phone, one record each in the RecordStore: 1 the account (name,
 * password, remember-me), 3 the settings, 4 the byte block the server sends, 5 the last server
 * and role.
 */
public final class MessageBuffer {

    /** Writes record n from the game's state (write) or reads it back into it; a record never written reads nothing. */
    public static void update(boolean write, int n) {
        RecordStore store = null;
        try {
            // The true flag creates a missing store, so a first read finds zero records and
            // changes nothing.
            store = RecordStore.openRecordStore("save" + n, true);
            if (write) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                switch (n) {
                    case 1:
                        out.writeUTF(Account.accountName);
                        out.writeUTF(Account.accountPass);
                        out.writeBoolean(AccountData.rememberLogin);
                        break;
                    case 3:
                        // Writes one int per Defaults.values entry; the read side loops over the
                        // same count, so the two counts must match.
                        for (int key = 0; key < Defaults.values.length; ++key) {
                            out.writeInt(MenuScreen.lookupValue(key));
                        }
                        break;
                    case 4:
                        // The length prefix lets the read side size the array before readFully
                        // fills it.
                        out.writeInt(MenuScreen.scratch.length);
                        out.write(MenuScreen.scratch);
                        break;
                    case 5:
                        out.writeInt(ConnectionState.serverId);
                        out.writeInt(AccountData.lastGame[1]);
                        break;
                }
                byte[] data = bytes.toByteArray();
                // A fresh store gets its first record added, taking id 1; later writes overwrite
                // record 1, so each store keeps one record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                switch (n) {
                    case 1:
                        Account.accountName = in.readUTF();
                        Account.accountPass = in.readUTF();
                        AccountData.rememberLogin = in.readBoolean();
                        break;
                    case 3:
                        for (int key = 0; key < Defaults.values.length; ++key) {
                            // If a saved record holds fewer ints, readInt throws EOFException
                            // here, and keys already read keep their new values.
                            MenuScreen.storeValue(key, in.readInt());
                        }
                        break;
                    case 4:
                        MenuScreen.scratch = new byte[in.readInt()];
                        in.readFully(MenuScreen.scratch);
                        break;
                    case 5:
                        ConnectionState.serverId = in.readInt();
                        // Mirrors the server id into lastGame[0], pairing it with the role id read
                        // next.
                        AccountData.lastGame[0] = ConnectionState.serverId;
                        AccountData.lastGame[1] = in.readInt();
                        break;
                }
            }
        } catch (Exception e) {
            StringUtil.log("record " + n + ": " + e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
