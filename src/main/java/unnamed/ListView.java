/*
 * Draws a fixed number of text rows from a ListModel inside a region of a Canvas, and tracks which
 * visible row is highlighted. setBounds works out the row count from the region height and the
 * font height and passes it to the model. scroll moves the highlight within the visible rows and
 * asks the model to scroll once the highlight would leave them. selectAt lets the model place a
 * search match. The selection queries pass the visible row index to the model, which maps it to
 * text and a range.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListView {
    private Font font;
    /**
     * Number of visible rows: 4 until setBounds recomputes it, and never below 1 afterwards.
     */
    private int rowCount;
    private ListModel model;
    /**
     * Index among the visible rows, not in the whole model.
     */
    private int selected;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private Canvas canvas;

    public ListView(ListModel listModel, Canvas canvas) {
        this.canvas = canvas;
        this.model = listModel;
        this.font = Font.getDefaultFont();
        this.rowCount = 4;
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.viewX = 0;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        // Example: a 14-pixel font gives 16-pixel rows, so a height of 100 yields 6 rows. A height
        // below one row is raised to 1.
        this.rowCount = this.viewHeight / this.rowHeight();
        if (this.rowCount <= 0) {
            this.rowCount = 1;
        }
        this.model.setRowCount(this.rowCount);
    }

    private int rowHeight() {
        // Adds 2 pixels of padding to the font height for each row.
        return this.font.getHeight() + 2;
    }

    public final String getSelectedText() {
        return this.model.getText(this.selected);
    }

    /**
     * Returns the model's start value for the highlighted visible row; getSelectedOffset returns
     * its end value.
     */
    public final int getSelectedIndex() {
        return this.model.getStart(this.selected);
    }

    public final int getSelectedOffset() {
        return this.model.getEnd(this.selected);
    }

    public final void scroll(int action) {
        // At the last visible row, DOWN scrolls the model instead of moving the highlight. At row
        // 0, UP scrolls it the other way. This keeps selected within 0..rowCount-1. Other actions
        // only repaint.
        if (action == Canvas.DOWN) {
            if (this.selected + 1 == this.rowCount) {
                this.model.scrollDown();
            } else {
                ++this.selected;
            }
        } else if (action == Canvas.UP) {
            if (this.selected == 0) {
                this.model.scrollUp();
            } else {
                --this.selected;
            }
        }
        this.repaintView();
    }

    private void repaintView() {
        this.canvas.repaint(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }

    public final void selectAt(int start, int end) {
        // The model maps the match range to a visible row index, moving its rows to the match
        // when it is not on screen.
        this.selected = this.model.indexOf(start, end);
        this.repaintView();
    }

    public final void paintRows(Graphics graphics) {
        // Draws nothing before setBounds has given the view a positive size.
        if (this.viewHeight <= 0 || this.viewWidth <= 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Checks whether the clip and the view rectangle intersect; edges that only touch still
        // count, and no drawing happens outside it.
        if (!(clipX + clipWidth < this.viewX) && !(this.viewX + this.viewWidth < clipX) && !(clipY + clipHeight < this.viewY) && !(this.viewY + this.viewHeight < clipY)) {
            int rowHeight = this.rowHeight();
            int x = 0;
            for (int row = 0; row < this.rowCount; ++row) {
                String text = this.model.getText(row);
                if (text != null) {
                    // U+30FB (katakana middle dot) is drawn as U+2022 (bullet).
                    text = text.replace('\u30fb', '\u2022');
                }
                if (text == null) continue;
                // The highlighted row is light blue, and the other rows alternate grey and white
                // starting with grey at row 0.
                if (row == this.selected) {
                    graphics.setColor(206, 207, 255);
                } else if (row % 2 == 0) {
                    graphics.setColor(239, 239, 239);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                graphics.fillRect(this.viewX, this.viewY + rowHeight * row, this.viewWidth, rowHeight);
                graphics.setColor(0, 0, 0);
                Font font = graphics.getFont();
                // Centres the font vertically in the row, then converts that top position into a
                // baseline for BASELINE anchoring.
                int baseline = this.viewY + rowHeight * row + (rowHeight - font.getHeight()) / 2 + font.getBaselinePosition();
                x = this.viewX + 2;
                if (font.stringWidth(text) > this.viewWidth - 2) {
                    // shorten the text until it fits with a trailing ellipsis
                    int length = text.length();
                    String shortened;
                    int shortenedWidth;
                    do {
                        shortened = new StringBuffer(String.valueOf(text.substring(0, length))).append("...").toString();
                        shortenedWidth = font.stringWidth(shortened);
                    } while (--length > 0 && shortenedWidth > this.viewWidth - 4);
                    if (length != 0) {
                        // Anchored at the baseline computed above.
                        graphics.drawString(shortened, x, baseline, Graphics.BASELINE | Graphics.LEFT);
                        continue;
                    }
                }
                graphics.drawString(text, x, baseline, Graphics.BASELINE | Graphics.LEFT);
            }
            graphics.setColor(255, 255, 255);
            // Paints the leftover strip below the last whole row white.
            graphics.fillRect(this.viewX, this.viewY + rowHeight * this.rowCount, this.viewWidth, this.viewHeight - this.rowCount * rowHeight);
            return;
        }
    }
}
