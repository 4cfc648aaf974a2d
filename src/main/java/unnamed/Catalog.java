package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Search settings of one catalog id: the multi-tap key sets with their names and the search icons.
 * The key sets come from /catalogN.txt (UTF-8): per set one line with its name, then ten lines
 * with the characters of keys 0 to 9. Without that file the built-in key table is used.
 */
public final class Catalog {
    private int id;
    private char[][][] searchKeys = null;
    private String[] resultScripts = null;

    public Catalog(int id) {
        this.id = id;
        InputStream is = this.getClass().getResourceAsStream("/catalog" + id + ".txt");
        if (is == null) {
            return;
        }
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) >= 0) {
                raw.write(b);
            }
            is.close();
            String text = new String(raw.toByteArray(), "UTF-8");
            // Lines end with '\n'; a set takes eleven lines.
            int setCount = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    setCount++;
                }
            }
            setCount /= 11;
            this.searchKeys = new char[setCount][10][];
            this.resultScripts = new String[setCount];
            int start = 0;
            for (int set = 0; set < setCount; set++) {
                for (int row = -1; row < 10; row++) {
                    int end = text.indexOf('\n', start);
                    String line = text.substring(start, end);
                    start = end + 1;
                    if (row < 0) {
                        this.resultScripts[set] = line;
                    } else {
                        this.searchKeys[set][row] = line.toCharArray();
                    }
                }
            }
        } catch (Exception e) {
            this.searchKeys = null;
            this.resultScripts = null;
        }
    }

    public final char[][][] getSearchKeys() {
        return this.searchKeys;
    }

    public final String[] getResultScripts() {
        return this.resultScripts;
    }

    public final Image getSmallIcon() {
        return this.icon("s");
    }

    public final Image getMediumIcon() {
        return this.icon("m");
    }

    public final Image getLargeIcon() {
        return this.icon("l");
    }

    /**
     * The catalog's own icon, /catalogN_s.png and so on; null when it has none.
     */
    private Image icon(String size) {
        try {
            return Image.createImage("/catalog" + this.id + "_" + size + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
