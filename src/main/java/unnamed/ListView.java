package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Row list painted onto a canvas. selected indexes the visible rows, and moving past either edge
 * is passed to the model as a scroll.
 */
public final class ListView {
    private Font font;
    private int rowCount;
    private ListModel model;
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

    public final void setBounds(int n, int n2, int n3, int n4) {
        this.viewX = 0;
        this.viewY = n2;
        this.viewWidth = n3;
        this.viewHeight = n4;
        ListView listView = this;
        // Whole rows that fit, at least one. 100 pixels with a 14 pixel font gives 16 pixel rows
        // and 6 rows.
        listView.rowCount = listView.viewHeight / listView.rowHeight();
        if (listView.rowCount <= 0) {
            listView.rowCount = 1;
        }
        listView.model.setRowCount(listView.rowCount);
        int n5 = listView.rowCount * listView.rowHeight();
    }

    private int rowHeight() {
        return this.font.getHeight() + 2;
    }

    public final String getSelectedText() {
        String string;
        string = this.model.getText(this.selected);
        return string;
    }

    public final int getSelectedIndex() {
        return this.model.getStart(this.selected);
    }

    public final int getSelectedOffset() {
        return this.model.getEnd(this.selected);
    }

    public final void scroll(int n) {
        // 6 and 1 are the Canvas.DOWN and Canvas.UP game actions.
        if (n == 6) {
            // On the last row the model scrolls and the highlight stays at the bottom; the top row
            // works the same way.
            if (this.selected + 1 == this.rowCount) {
                ListView listView = this;
                listView.model.scrollDown();
            } else {
                ++this.selected;
            }
        } else if (n == 1) {
            if (this.selected == 0) {
                ListView listView = this;
                listView.model.scrollUp();
            } else {
                --this.selected;
            }
        }
        this.repaintView();
    }

    private void repaintView() {
        this.canvas.repaint(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }

    public final void selectAt(int n, int n2) {
        // The model maps the match range to a visible row index, moving its rows to the match
        // when it is not on screen.
        this.selected = this.model.indexOf(n, n2);
        this.repaintView();
    }

    public final void paintRows(Graphics graphics) {
        if (this.viewHeight <= 0 || this.viewWidth <= 0) {
            return;
        }
        int n = graphics.getClipX();
        int n2 = graphics.getClipY();
        int n3 = graphics.getClipWidth();
        int n4 = graphics.getClipHeight();
        // Nothing is drawn when the clip lies fully outside the view.
        if (!(n + n3 < this.viewX) && !(this.viewX + this.viewWidth < n) && !(n2 + n4 < this.viewY) && !(this.viewY + this.viewHeight < n2)) {
            int n5;
            int n6 = this.rowHeight();
            int n7 = 0;
            for (n5 = 0; n5 < this.rowCount; ++n5) {
                int n8 = n5;
                ListView listView = this;
                String string = listView.model.getText(n8);
                if (string != null) {
                    // Katakana middle dot U+30FB is drawn as bullet U+2022.
                    string = string.replace('\u30fb', '\u2022');
                }
                String string2 = string;
                if (string == null) continue;
                if (n5 == this.selected) {
                    graphics.setColor(206, 207, 255);
                } else if (n5 % 2 == 0) {
                    graphics.setColor(239, 239, 239);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                graphics.fillRect(this.viewX, this.viewY + n6 * n5, this.viewWidth, n6);
                graphics.setColor(0, 0, 0);
                Font font = graphics.getFont();
                // Centres the font in the row. 16 pixel rows with a 14 pixel font place the text 1
                // pixel down plus the baseline offset.
                int n9 = this.viewY + n6 * n5 + (n6 - font.getHeight()) / 2 + font.getBaselinePosition();
                n7 = this.viewX + 2;
                if (font.stringWidth(string2) > this.viewWidth - 2) {
                    // shorten the text until it fits with a trailing ellipsis
                    int n10 = string2.length();
                    String string3;
                    int n11;
                    // Drops one character per pass until text plus "..." fits within width minus
                    // 4. If the count reaches zero, the untruncated string is drawn.
                    do {
                        string3 = new StringBuffer(String.valueOf(string2.substring(0, n10))).append("...").toString();
                        n11 = font.stringWidth(string3);
                    } while (--n10 > 0 && n11 > this.viewWidth - 4);
                    if (n10 != 0) {
                        // 68 is BASELINE|LEFT, matching the baseline computed above.
                        graphics.drawString(string3, n7, n9, 68);
                        continue;
                    }
                }
                graphics.drawString(string2, n7, n9, 68);
            }
            graphics.setColor(255, 255, 255);
            // Clears the strip below the last whole row.
            graphics.fillRect(this.viewX, this.viewY + n6 * (n5 = this.rowCount), this.viewWidth, this.viewHeight - this.rowCount * n6);
            return;
        }
    }
}
