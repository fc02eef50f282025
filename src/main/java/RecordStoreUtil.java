import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps text records in a named record store. Errors reach the callers.
 */
public class RecordStoreUtil {

    /**
     * Null until openStore; every other instance method needs the store opened first.
     */
    private RecordStore store = null;

    public static void deleteStore(String name) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    // Creates the store when it does not exist.
    public void openStore(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    public void addRecord(String value) throws RecordStoreException {
        // Encoded with the platform's default charset, the same one readRecords decodes with.
        byte[] data = value.getBytes();
        store.addRecord(data, 0, data.length);
    }

    /**
     * Every record as a String, in the order the records were added. Record IDs rise with each
     * add, and no record is ever deleted on its own, so the IDs are read in turn.
     */
    public Vector readRecords() throws RecordStoreException {
        Vector records = new Vector();
        // IDs start at 1 and end just below getNextRecordID; an empty store gives an empty Vector.
        for (int id = 1; id < store.getNextRecordID(); id++) {
            records.addElement(new String(store.getRecord(id)));
        }
        return records;
    }

    public void closeStore() throws RecordStoreException {
        store.closeRecordStore();
    }
}
