package unnamed;

/**
 * Rows behind a ListView. Row indexes count from the top visible row; start and end are the
 * dictionary position (block, entry) of a row.
 */
public interface ListModel {
    void setRowCount(int count);

    String getText(int row);

    int getStart(int row);

    int getEnd(int row);

    void scrollUp();

    void scrollDown();

    /**
     * Returns the visible row holding start, end, first moving the rows there when it is not
     * visible.
     */
    int indexOf(int start, int end);
}
