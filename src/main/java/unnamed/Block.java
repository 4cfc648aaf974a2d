package unnamed;

import java.io.IOException;

/**
 * One index block, read whole from its two resources: the keys (a count, then zero-terminated
 * keys, as stored: text, then any markup for Dictionary.stripMarkup) and the entries' locations
 * (per entry a hidden flag byte, the data resource number and the offset in it).
 */
public final class Block {
    private final Dictionary dictionary;
    private final int index;
    private final byte[][] keys;
    private final Location[] locations;
    private int lastKey;

    Block(Dictionary dictionary, int index, int resourceId) throws IOException {
        this.dictionary = dictionary;
        this.index = index;
        DictFile file = dictionary.getSource();
        ResourceReader in = file.openResource(resourceId);
        int count = in.readUnsignedShort();
        this.keys = new byte[count][];
        byte[] key = new byte[(int) file.getResourceSize(resourceId)];
        for (int i = 0; i < count; i++) {
            int length = 0;
            byte b;
            while ((b = in.readByte()) != 0) {
                key[length++] = b;
            }
            this.keys[i] = new byte[length];
            System.arraycopy(key, 0, this.keys[i], 0, length);
        }
        in.close();
        in = file.openResource(resourceId + 1);
        this.locations = new Location[count];
        for (int i = 0; i < count; i++) {
            boolean hidden = in.readByte() != 0;
            int dataResource = in.readUnsignedShort();
            this.locations[i] = new Location(dataResource, in.readInt(), hidden);
        }
        in.close();
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getEntryCount() {
        return this.keys.length;
    }

    public final Location getLocation(int entry) {
        return this.locations[entry];
    }

    /**
     * A fresh copy, because comparing a key edits it in place.
     */
    public final byte[] getKey(int entry) {
        this.lastKey = entry;
        return this.getLastKey();
    }

    public final byte[] getLastKey() {
        byte[] key = new byte[this.keys[this.lastKey].length];
        System.arraycopy(this.keys[this.lastKey], 0, key, 0, key.length);
        return key;
    }

    public final String getLastKeyText() {
        return this.dictionary.decode(this.keys[this.lastKey]);
    }
}
