/*
 * Keeps the local table of five names and scores, plus two more strings, in record 1 of the
 * "BaseJumping" RecordStore. The constructor reads savedRecord, pendingEntry and then five
 * name/score pairs, and saveScores writes them back in that order, so the two must change
 * together. Exceptions are printed and swallowed, so a missing or unreadable store leaves zero
 * scores and null names.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The five best local scores and the remembered player, kept in one record of a RecordStore.
final class HighScores
{
    String savedRecord;
    String pendingEntry;
    int[] scores;
    String[] names;
    
    HighScores() {
        this.scores = new int[5];
        this.names = new String[5];
        try {
            final RecordStore store = RecordStore.openRecordStore("BaseJumping", true);
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                final String record = in.readUTF();
                // An empty string read back stays null here, so savedRecord is null until
                // something non-empty has been stored.
                if (record.length() > 0) {
                    this.savedRecord = record;
                }
                // Unlike savedRecord, an empty pendingEntry is kept, so a null saved earlier reads
                // back as "" and not null.
                this.pendingEntry = in.readUTF();
                for (int i = 0; i < this.scores.length; ++i) {
                    this.names[i] = in.readUTF();
                    this.scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    final void addEntry() {
        this.saveScores();
    }
    
    final void saveScores() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF throws on null, so missing strings are stored as "" and come back as "" on
            // the next load.
            out.writeUTF(this.savedRecord == null ? "" : this.savedRecord);
            out.writeUTF(this.pendingEntry == null ? "" : this.pendingEntry);
            for (int i = 0; i < this.scores.length; ++i) {
                out.writeUTF(this.names[i] == null ? "" : this.names[i]);
                out.writeInt(this.scores[i]);
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("BaseJumping", true);
            try {
                // In an empty store the first addRecord gets ID 1, the record the constructor
                // reads; later saves overwrite it in place.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                }
                else {
                    store.addRecord(data, 0, data.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
