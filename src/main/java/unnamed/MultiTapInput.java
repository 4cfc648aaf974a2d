/*
 * Turns numeric keypad presses into characters in multi-tap fashion and passes them to a
 * SearchField. Each digit key selects a row of the current key set; the first press appends the
 * row's first character as pending, and further presses of the same key pass the next character of
 * the row to appendChar. A different digit, a non-digit key, or a pause of 1200 ms commits the
 * pending character. The pause is timed by a CommitTask on a Timer thread that calls commit, and
 * onKey and commit are synchronized so they do not interleave.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;

final class MultiTapInput {
    /**
     * Indexed as keyTable[set][digit], giving the character row for that digit key in the active
     * set.
     */
    private char[][][] keyTable;
    /**
     * Default table with a single set, so hasMultipleSets returns false for it; rows are indexed
     * by digit 0 to 9.
     */
    private static final char[][][] KEY_TABLE = {
        {
            {' ', '0'},
            {'.', ',', '?', '1', '@', '!', '\'', '-', '_', '(', ')', ':', ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '\u00a3', '\u00a7', '\u00a5', '\u00a4', '\u00a1', '\u00be'},
            {'a', 'b', 'c', '2', '\u00e4', '\u00e6', '\u00e5', '\u00e0', '\u00e1', '\u00e2', '\u00e3', '\u00e7'},
            {'d', 'e', 'f', '3', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '\u00f0'},
            {'g', 'h', 'i', '4', '\u00ec', '\u00ed', '\u00ee', '\u00f0'},
            {'j', 'k', 'l', '5', '\u00a3'},
            {'m', 'n', 'o', '6', '\u00f6', '\u00f8', '\u00f2', '\u00f3', '\u00f4', '\u00f5', '\u00f1'},
            {'p', 'q', 'r', 's', '7', '\u00df', '$'},
            {'t', 'u', 'v', '8', '\u00f9', '\u00fa', '\u00fb', '\u00fc'},
            {'w', 'x', 'y', 'z', '9', '\u00fd', '\u00fe'}
        }
    };
    private Timer timer;
    private CommitTask commitTask;
    /**
     * Key code of the pending character; 0 when there is none.
     */
    private int lastKey;
    private int tableIndex;
    /**
     * Position within the row of the character last passed to the listener.
     */
    private int cycleIndex;
    private SearchField listener;
    /**
     * True while a character has been appended but not yet committed.
     */
    private boolean pending;

    // reset state without triggering callbacks
    public final void reset() {
        // The pending flag and any scheduled commit are left unchanged.
        this.cycleIndex = 0;
        this.lastKey = 0;
    }

    public MultiTapInput(SearchField searchField) {
        this.listener = searchField;
        this.cycleIndex = 0;
        this.lastKey = 0;
        this.pending = false;
        this.timer = new Timer();
        this.commitTask = null;
        this.tableIndex = 0;
        this.keyTable = KEY_TABLE;
    }

    public final void setKeyTable(char[][][] table) {
        // The set index returns to 0 in both cases, so it is in range for the new table.
        this.tableIndex = 0;
        if (table == null) {
            this.keyTable = KEY_TABLE;
            return;
        }
        this.keyTable = table;
    }

    private void scheduleCommit() {
        // At most one task is scheduled at a time; onKey cancels first, so the 1200 ms delay
        // restarts with every key press.
        if (this.commitTask != null) {
            return;
        }
        this.commitTask = new CommitTask(this);
        this.timer.schedule(this.commitTask, 1200L);
    }

    private void cancelCommit() {
        if (this.commitTask == null) {
            return;
        }
        this.commitTask.cancel();
        // A cancelled TimerTask cannot be scheduled again, so the next schedule creates a new
        // CommitTask.
        this.commitTask = null;
    }

    public final synchronized void onKey(int keyCode) {
        this.cancelCommit();
        String characters = null;
        // Only KEY_NUM0 to KEY_NUM9 give a row; any other key leaves characters null.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                characters = new String(this.keyTable[this.tableIndex][0]);
                break;
            case Canvas.KEY_NUM1:
                characters = new String(this.keyTable[this.tableIndex][1]);
                break;
            case Canvas.KEY_NUM2:
                characters = new String(this.keyTable[this.tableIndex][2]);
                break;
            case Canvas.KEY_NUM3:
                characters = new String(this.keyTable[this.tableIndex][3]);
                break;
            case Canvas.KEY_NUM4:
                characters = new String(this.keyTable[this.tableIndex][4]);
                break;
            case Canvas.KEY_NUM5:
                characters = new String(this.keyTable[this.tableIndex][5]);
                break;
            case Canvas.KEY_NUM6:
                characters = new String(this.keyTable[this.tableIndex][6]);
                break;
            case Canvas.KEY_NUM7:
                characters = new String(this.keyTable[this.tableIndex][7]);
                break;
            case Canvas.KEY_NUM8:
                characters = new String(this.keyTable[this.tableIndex][8]);
                break;
            case Canvas.KEY_NUM9:
                characters = new String(this.keyTable[this.tableIndex][9]);
        }
        if (characters == null) {
            // A non-digit key commits a pending character and ends the session without appending
            // anything or scheduling a commit.
            if (this.pending) {
                this.listener.commitPending();
            }
            this.cycleIndex = 0;
            this.pending = false;
            return;
        }
        if (this.pending) {
            // A different digit commits the pending character first, then starts a new one from
            // the first entry of that key's row.
            if (this.lastKey != keyCode) {
                this.listener.commitPending();
                this.cycleIndex = 0;
                this.listener.appendChar(characters.charAt(this.cycleIndex));
                this.lastKey = keyCode;
            } else {
                int count = characters.length();
                // Wraps to the first entry after the last. Example: key 2 in the default table has
                // 12 entries, so presses give a, b, c, 2 and so on, and the 13th press gives a
                // again.
                if (this.cycleIndex >= count - 1) {
                    this.cycleIndex = 0;
                } else {
                    ++this.cycleIndex;
                }
                this.listener.appendChar(characters.charAt(this.cycleIndex));
            }
            this.scheduleCommit();
            return;
        }
        this.pending = true;
        this.cycleIndex = 0;
        this.lastKey = keyCode;
        this.listener.appendChar(characters.charAt(this.cycleIndex));
        this.scheduleCommit();
    }

    public final boolean hasMultipleSets() {
        return this.keyTable.length > 1;
    }

    public final void nextSet() {
        // Wraps to set 0 after the last set, and stays 0 with a single set; the listener is told
        // of every change.
        this.tableIndex = (this.tableIndex + 1) % this.keyTable.length;
        this.listener.onTableChanged(this.tableIndex);
    }

    /**
     * Runs on the Timer thread when CommitTask fires, as well as directly; the lock keeps it from
     * interleaving with onKey. commitPending is called even when nothing is pending.
     */
    public final synchronized void commit() {
        this.cancelCommit();
        this.listener.commitPending();
        this.pending = false;
        // Clearing lastKey and cycleIndex makes the next digit start a new character.
        this.lastKey = 0;
        this.cycleIndex = 0;
    }
}
