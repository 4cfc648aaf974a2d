package unnamed;

/**
 * One key of an on-screen keyboard layout (a TextBlock): its codes, place, size, colours, font
 * size and action, as Dictionary.load reads them.
 */
public final class KeyEntry {
    // The layout this key belongs to.
    final TextBlock block;
    boolean ky_Initial;
    int keyCode;
    int altKeyCode;
    boolean ky_Secondary;
    boolean ky_Normal;
    int x;
    int xOffset;
    int y;
    int yOffset;
    int width;
    int widthOffset;
    int height;
    int backgroundColor;
    int pressedColor;
    int textColor;
    int borderColor;
    int fontSize;
    long action;

    KeyEntry(TextBlock block) {
        this.block = block;
    }
}
