package unnamed;

/**
 * Bitmap font metrics made on demand for a font size other than the three standard ones
 * (RichTextLayout.createMetrics); the standard sizes share the layout's three cached BitmapFonts.
 */
final class SizedBitmapFont extends BitmapFont {
}
