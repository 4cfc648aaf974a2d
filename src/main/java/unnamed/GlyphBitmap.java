/*
 * Holds a 1-bit glyph image and draws it pixel by pixel, using single-point drawLine calls in the
 * Graphics' current colour. Each row is padded to whole bytes, with the most significant bit as
 * the leftmost pixel. The glyph is placed relative to a baseline y, shifted right by offsetX and
 * raised by the baseline field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class GlyphBitmap {
  protected int originX = 0;
  protected int originY = 0;
  protected int bitWidth = 0;
  protected int bitHeight = 0;
  protected int baseline;
  protected int offsetX = 0;
  protected byte[] bitmap;
  protected int bitmapSize;

  public GlyphBitmap() {
      baseline = 0;
      bitmap = null;
      bitmapSize = 0;
  }

  public final void drawBitmap(Graphics g, int x, int baselineY) {
      // Nothing is drawn when bitmapSize is zero or no bitmap is set.
      if ((bitmapSize == 0) || (bitmap == null)) {
          return;
      }

      int rows, columns;
      // Row width is rounded up to a whole byte: bitWidth 10 gives 16 bits, so bytesPerRow is 2
      // and the last 6 bits of each row are padding.
      int bits = bitWidth;
      if ((bitWidth % 8) != 0) {
          bits += 8 - (bitWidth % 8);
      }
      int xx = x + this.offsetX;
      // Top row of the glyph; the last row lands one pixel above baselineY minus this.baseline.
      int yy = baselineY - this.baseline - bitHeight;
      int bytesPerRow = bits / 8;
      for (rows = 0; rows < bitHeight; ++rows) {
          for (columns = 0; columns < bytesPerRow; ++columns) {
              // Rows above the top edge are skipped byte by byte, but yy still advances, so a
              // glyph cut off at the top draws only its lower rows.
              if (yy < 0) {
                  continue;
              }
              // Bit 0x80 is the byte's leftmost pixel and 0x01 its eighth, while columns << 3 is
              // the byte's x offset within the row.
              if ((bitmap[rows * bytesPerRow + columns] & 0x80) != 0) {
                  g.drawLine(xx + (columns << 3), yy,
                          xx + (columns << 3), yy);
              }
              if ((bitmap[rows * bytesPerRow + columns] & 0x40) != 0) {
                  g.drawLine(xx + (columns << 3) + 1, yy,
                          xx + (columns << 3) + 1, yy);
              }
              if ((bitmap[rows * bytesPerRow + columns] & 0x20) != 0) {
                  g.drawLine(xx + (columns << 3) + 2, yy,
                          xx + (columns << 3) + 2, yy);
              }
              if ((bitmap[rows * bytesPerRow + columns] & 0x10) != 0) {
                  g.drawLine(xx + (columns << 3) + 3, yy,
                          xx + (columns << 3) + 3, yy);
              }
              if ((bitmap[rows * bytesPerRow + columns] & 0x08) != 0) {
                  g.drawLine(xx + (columns << 3) + 4, yy,
                          xx + (columns << 3) + 4, yy);
              }
              if ((bitmap[rows * bytesPerRow + columns] & 0x04) != 0) {
                  g.drawLine(xx + (columns << 3) + 5, yy,
                          xx + (columns << 3) + 5, yy);
              }
              if ((bitmap[rows * bytesPerRow + columns] & 0x02) != 0) {
                  g.drawLine(xx + (columns << 3) + 6, yy,
                          xx + (columns << 3) + 6, yy);
              }
              if ((bitmap[rows * bytesPerRow + columns] & 0x01) != 0) {
                  g.drawLine(xx + (columns << 3) + 7, yy,
                          xx + (columns << 3) + 7, yy);
              }
          }
          ++yy;
      }
  }
}
