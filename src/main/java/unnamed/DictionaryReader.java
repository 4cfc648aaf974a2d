package unnamed;

/**
 * List model over a Dictionary's visible entries. The visible rows live in a RingBuffer (string =
 * headword, value = block, tag = entry), so scrolling by one row reads only one entry. A null
 * dictionary gives empty rows.
 */
final class DictionaryReader implements ListModel {
    private Dictionary dictionary;
    private RingBuffer rows;

    public DictionaryReader(Dictionary dictionary) {
        this.dictionary = dictionary;
        this.rows = new RingBuffer();
    }

    public final void setRowCount(int count) {
        // setCapacity drops the rows, so they are read again from the old first row, or from the
        // start of the dictionary the first time.
        int block = this.rows.getValueAt(0);
        int entry = this.rows.getTagAt(0);
        this.rows.setCapacity(count);
        if (this.dictionary == null) {
            return;
        }
        if (block < 0) {
            block = 0;
            entry = 0;
        }
        fill(block, entry);
    }

    /**
     * Puts the first visible entry at or after block, entry into the top row and the following
     * entries below it. Near the end of the dictionary the rows left over take the entries before
     * it, so the rows stay full and the entry moves down. Returns the entry's row.
     */
    private int fill(int block, int entry) {
        int[] position = {block, entry};
        int count = 1;
        int row = 0;
        // A search can end on a hidden entry; the rows start at the next visible one.
        this.dictionary.seekForward(position);
        this.rows.reset(this.dictionary.readEntry(position[0], position[1]), position[0], position[1]);
        while (count < this.rows.getCapacity() && this.dictionary.moveNext(position)) {
            this.rows.addLast(this.dictionary.readEntry(position[0], position[1]), position[0], position[1]);
            count++;
        }
        position[0] = this.rows.getFirstValue();
        position[1] = this.rows.getFirstTag();
        while (count < this.rows.getCapacity() && this.dictionary.movePrevious(position)) {
            this.rows.addFirst(this.dictionary.readEntry(position[0], position[1]), position[0], position[1]);
            count++;
            row++;
        }
        return row;
    }

    public final String getText(int row) {
        return this.rows.getStringAt(row);
    }

    public final int getStart(int row) {
        return this.rows.getValueAt(row);
    }

    public final int getEnd(int row) {
        return this.rows.getTagAt(row);
    }

    /**
     * Adds the entry after the last row at the bottom; the ring drops the top row. Nothing moves
     * at the last entry.
     */
    public final void scrollDown() {
        if (this.dictionary == null) {
            return;
        }
        int[] position = {this.rows.getLastValue(), this.rows.getLastTag()};
        if (this.dictionary.moveNext(position)) {
            this.rows.addLast(this.dictionary.readEntry(position[0], position[1]), position[0], position[1]);
        }
    }

    public final void scrollUp() {
        if (this.dictionary == null) {
            return;
        }
        int[] position = {this.rows.getFirstValue(), this.rows.getFirstTag()};
        if (this.dictionary.movePrevious(position)) {
            this.rows.addFirst(this.dictionary.readEntry(position[0], position[1]), position[0], position[1]);
        }
    }

    public final int indexOf(int start, int end) {
        int row = rowOf(start, end);
        if (row < 0 && this.dictionary != null) {
            // A match on a hidden entry selects the visible entry after it.
            row = fill(start, end);
        }
        return row < 0 ? 0 : row;
    }

    private int rowOf(int block, int entry) {
        for (int row = 0; row < this.rows.getCapacity(); row++) {
            if (this.rows.getValueAt(row) == block && this.rows.getTagAt(row) == entry) {
                return row;
            }
        }
        return -1;
    }
}
