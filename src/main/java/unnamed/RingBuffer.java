/*
 * Fixed-capacity circular buffer of (string, value, tag) triples, held in three parallel arrays
 * indexed by head and tail, which both point at occupied slots. reset starts a one-item run, and
 * addLast and addFirst grow it at either end. When the buffer is full, each add overwrites the
 * item at the opposite end. Index 0 in the getters is the head item.
 */
package unnamed;

public final class RingBuffer { 
    private int capacity = 0;
    private int head, tail;
    private boolean empty;
    private String[] strings;
    private int[] values;
    private int[] tags;

    public RingBuffer() {
        empty = true;
        head = 0;
        tail = 0;
    }

    public final int getCapacity() {
        return capacity;
    }

    /**
     * Must be called before reset or the add methods, since the arrays are null until then; a
     * capacity of zero or less becomes 1, and every call empties the buffer.
     */
    public final void setCapacity(int capacity) {
        if (capacity <= 0) {
            capacity = 1;
        }
        this.capacity = capacity;
        empty = true;
        head = 0;
        tail = 0;
        strings = new String[this.capacity];
        values = new int[this.capacity];
        tags = new int[this.capacity];
    }

    /**
     * Replaces all contents with a single item in slot 0 and marks the buffer non-empty; the add
     * methods never touch the empty flag.
     */
    final void reset(String string, int sequence, int clientData) {
        head = 0;
        tail = 0;
        strings[this.head] = string;
        values[this.head] = sequence;
        tags[this.head] = clientData;
        empty = false;
    }

    final void addLast(String string, int sequence, int clientData) {
        // Example with capacity 3 after reset: two addLast calls fill slots 1 and 2, and a third
        // moves tail to 0, meeting head, so head moves to 1 and the oldest item is lost.
        tail = (capacity + tail + 1) % capacity;
        if (head == tail) {
            head = (capacity + tail + 1) % capacity;
        }
        strings[tail] = string;
        values[tail] = sequence;
        tags[tail] = clientData;
    }

    final void addFirst(String string, int sequence, int clientData) {
        // When head wraps onto tail, tail steps back one, so the last item is dropped instead.
        head = (capacity + head - 1) % capacity;
        if (head == tail) {
            tail = (capacity + tail - 1) % capacity;
        }
        strings[head] = string;
        values[head] = sequence;
        tags[head] = clientData;
    }

    private int indexAt(int index) {
        return (head + index) % capacity;
    }

    public final String getStringAt(int index) {
        if (empty) {
            return null;
        }
        // (capacity + tail - head) % capacity is the highest valid index, the count minus one: a
        // full buffer of 3 gives 2, and larger indexes return null.
        if (index > (capacity + tail - head) % capacity) {
            return null;
        }
        return strings[indexAt(index)];
    }

    public final int getValueAt(int index) {
        if (empty) {
            return -1;
        }
        if (index > (capacity + tail - head) % capacity) {
            return -1;
        }
        return values[indexAt(index)];
    }

    public final int getTagAt(int index) {
        if (empty) {
            return -1;
        }
        if (index > (capacity + tail - head) % capacity) {
            return -1;
        }
        return tags[indexAt(index)];
    }

    /**
     * The end getters do not check the empty flag and return whatever the slot holds.
     */
    public final int getLastValue() {
        return values[tail];
    }

    public final int getLastTag() {
        return tags[tail];
    }

    public final int getFirstValue() {
        return values[head];
    }

    public final int getFirstTag() {
        return tags[head];
    }
}
