package unnamed;

/**
 * The index blocks of a dictionary, read on first use and kept. Block i is the resource pair
 * start + 2i (keys) and start + 2i + 1 (locations).
 */
public final class BlockIndex {
    private final Dictionary dictionary;
    private final Block[] blocks;
    private int startResource;
    // First resource of the extra index, which this program does not read.
    private int extraStartResource;

    public BlockIndex(Dictionary dictionary, int blockCount) {
        this.dictionary = dictionary;
        this.blocks = new Block[blockCount];
    }

    public final void setStartResource(int resourceId) {
        this.startResource = resourceId;
    }

    public final void setExtraStartResource(int resourceId) {
        this.extraStartResource = resourceId;
    }

    public final int getBlockCount() {
        return this.blocks.length;
    }

    public final Block getBlock(int i) {
        try {
            if (this.blocks[i] == null) {
                this.blocks[i] = new Block(this.dictionary, i, this.startResource + 2 * i);
            }
            return this.blocks[i];
        } catch (Throwable thrown) {
            throw Dictionary.sneakyThrow(thrown);
        }
    }

    /**
     * 0 past the last block, where moveNext looks.
     */
    public final int getEntryCount(int i) {
        return i < this.blocks.length ? this.getBlock(i).getEntryCount() : 0;
    }
}
