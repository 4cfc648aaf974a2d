package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Reads the index resource of a dictionary file: an overview that search and the list use without
 * reading every block. Layout (big-endian): short block count, int entry count, int count of
 * visible entries (frames, the rows the list can show); per block short entry count, short number
 * of its first visible entry and that entry's key, zero-terminated; short section count and per
 * section its letter, zero-terminated, short block and short entry.
 */
public final class IndexBuilder {
    private final byte[] number = new byte[4];
    private Vector keyList = new Vector();
    private Vector recordList = new Vector();
    private int blockCount;
    private int frameCount;
    private int entryCount;
    private Slot[] slots;
    private Section[] sections;

    /**
     * Reads the whole resource, then releases the reader.
     */
    public final void read(BlockReader reader) {
        this.blockCount = this.readNumber(reader, 2);
        this.entryCount = this.readNumber(reader, 4);
        this.frameCount = this.readNumber(reader, 4);
        this.slots = new Slot[this.blockCount];
        for (int i = 0; i < this.blockCount; i++) {
            this.recordList.addElement(new Integer(this.readNumber(reader, 2)));
            int entry = this.readNumber(reader, 2);
            this.slots[i] = new Slot(this.readKey(reader), entry);
        }
        this.sections = new Section[this.readNumber(reader, 2)];
        for (int i = 0; i < this.sections.length; i++) {
            this.keyList.addElement(this.readKey(reader));
            int block = this.readNumber(reader, 2);
            this.sections[i] = new Section(block, this.readNumber(reader, 2));
        }
        reader.release();
    }

    private int readNumber(BlockReader reader, int size) {
        reader.read(this.number, 0, size);
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (this.number[i] & 255);
        }
        return value;
    }

    private byte[] readKey(BlockReader reader) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        while (reader.read(this.number, 0, 1) == 1 && this.number[0] != 0) {
            key.write(this.number[0]);
        }
        return key.toByteArray();
    }

    /**
     * The section letters (byte arrays), one per element of getSections().
     */
    public final Vector getKeyList() {
        return this.keyList;
    }

    /**
     * The entry count of each block, as Integers.
     */
    public final Vector getRecordList() {
        return this.recordList;
    }

    public final int getBlockCount() {
        return this.blockCount;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    public final Section[] getSections() {
        return this.sections;
    }

    public final int getEntryCount() {
        return this.entryCount;
    }

    /**
     * Per block its first visible key and that key's entry number.
     */
    public final Slot[] getSlots() {
        return this.slots;
    }
}
