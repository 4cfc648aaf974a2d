package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The installed dictionaries as the application picks them: opens one by index and keeps the
 * selected index in a record store, so the next start opens the same dictionary.
 */
public final class ProductCatalog {
    private static final String STORE_NAME = "selection";
    private DictionaryStore store;

    public ProductCatalog(DictionaryStore store) {
        this.store = store;
    }

    public final int size() {
        return this.store.getCount();
    }

    public final Dictionary open(int index) throws IOException {
        return this.store.getProduct(index);
    }

    /**
     * A missing or unreadable record, or an index past the installed dictionaries, selects the
     * first dictionary.
     */
    public final int getSelected() {
        byte[] record = readRecord(STORE_NAME);
        int selected = record == null || record.length < 2 ? 0 : ((record[0] & 255) << 8) | (record[1] & 255);
        if (selected >= this.size()) {
            selected = 0;
        }
        return selected;
    }

    /**
     * Failures to write are ignored: the selection then lasts only until the MIDlet ends.
     */
    public final void setSelected(int index) {
        writeRecord(STORE_NAME, new byte[] {(byte) (index >> 8), (byte) index});
    }

    /**
     * Record 1 of record store name, or null when it is missing or cannot be read.
     */
    static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes record 1 of record store name; a failure leaves the store as it was.
     */
    static void writeRecord(String name, byte[] record) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, record, 0, record.length);
                } else {
                    rs.addRecord(record, 0, record.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
