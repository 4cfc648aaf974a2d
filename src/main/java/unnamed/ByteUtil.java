package unnamed;

/**
 * Helpers for dictionary keys as byte strings. A key ends at its first zero byte or at the end of
 * its array. Case and accent mapping on raw bytes follows ISO-8859-1; compareWithFlag instead
 * decodes both keys with the dictionary's charset and compares the text.
 */
public final class ByteUtil {
    // Base letter of each character from U+00C0 to U+00FF; the signs and thorns keep themselves.
    private static final String BASE_LETTERS =
            "AAAAAAACEEEEIIIIDNOOOOO\u00d7OUUUUY\u00desaaaaaaaceeeeiiiidnooooo\u00f7ouuuuy\u00fey";

    private ByteUtil() {
    }

    /**
     * Returns -1 when the array holds no zero.
     */
    public static int indexOfZero(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int length(byte[] bytes) {
        int zero = indexOfZero(bytes);
        return zero < 0 ? bytes.length : zero;
    }

    public static byte upperCaseChar(byte b) {
        int c = b & 255;
        if ((c >= 'a' && c <= 'z') || (c >= 0xE0 && c <= 0xFE && c != 0xF7)) {
            return (byte) (c - 32);
        }
        return b;
    }

    public static byte lowerCaseChar(byte b) {
        int c = b & 255;
        if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7)) {
            return (byte) (c + 32);
        }
        return b;
    }

    /**
     * In place, up to the terminating zero.
     */
    public static void toUpperCase(byte[] bytes) {
        for (int i = 0; i < bytes.length && bytes[i] != 0; i++) {
            bytes[i] = upperCaseChar(bytes[i]);
        }
    }

    /**
     * Replaces accented letters by their base letters, in place, up to the terminating zero.
     */
    public static void normalize(byte[] bytes) {
        for (int i = 0; i < bytes.length && bytes[i] != 0; i++) {
            int c = bytes[i] & 255;
            if (c >= 0xC0) {
                bytes[i] = (byte) BASE_LETTERS.charAt(c - 0xC0);
            }
        }
    }

    /**
     * A key that starts with a bracketed part, like "(sich) freuen", sorts by the text after it:
     * dst receives that text upper-cased and zero-terminated. Any other key leaves dst[0] zero, and
     * the caller builds the sort key itself.
     */
    public static void extractSortKey(byte[] src, byte[] dst) {
        int n = length(src);
        dst[0] = 0;
        if (n == 0 || src[0] != '(') {
            return;
        }
        int i = 0;
        while (i < n && src[i] != ')') {
            i++;
        }
        i++;
        while (i < n && src[i] == ' ') {
            i++;
        }
        int j = 0;
        while (i < n && j < dst.length - 1) {
            dst[j++] = src[i++];
        }
        dst[j] = 0;
        toUpperCase(dst);
    }

    /**
     * Copies src into dst, zero-terminated and cut to fit, leaving out every occurrence of the
     * table's sequences. Each sequence ends at its own zero byte or array end.
     */
    public static void stripChars(byte[] src, byte[] dst, byte[][] table) {
        int n = length(src);
        int i = 0;
        int j = 0;
        while (i < n && j < dst.length - 1) {
            int skip = 0;
            for (int t = 0; t < table.length && skip == 0; t++) {
                skip = matchAt(src, n, i, table[t]);
            }
            if (skip > 0) {
                i += skip;
            } else {
                dst[j++] = src[i++];
            }
        }
        dst[j] = 0;
    }

    // The length of seq when it occurs in the first n bytes of src at i, else 0.
    private static int matchAt(byte[] src, int n, int i, byte[] seq) {
        int len = length(seq);
        if (len == 0 || i + len > n) {
            return 0;
        }
        for (int k = 0; k < len; k++) {
            if (src[i + k] != seq[k]) {
                return 0;
            }
        }
        return len;
    }

    /**
     * Byte order, bytes unsigned; a key that is a prefix of the other sorts first.
     */
    public static int compare(byte[] a, byte[] b) {
        int na = length(a);
        int nb = length(b);
        for (int i = 0; i < na && i < nb; i++) {
            int d = (a[i] & 255) - (b[i] & 255);
            if (d != 0) {
                return d;
            }
        }
        return na - nb;
    }

    /**
     * Compares two keys as text in the dictionary's charset. Letters compare without case and
     * accents, and a no-break space as a space, so the search field (exact false) finds "Äpfel"
     * by "apfel". A link lookup (exact true) also tells such keys apart by their exact characters,
     * so it lands on the very headword the link names. Dictionary files list their keys in the
     * exact order, which the inexact one agrees with, so search can bisect either way.
     */
    public static int compareWithFlag(byte[] a, byte[] b, boolean exact, Dictionary dictionary) {
        return compareText(text(a, dictionary), text(b, dictionary), exact);
    }

    private static String text(byte[] key, Dictionary dictionary) {
        byte[] bytes = new byte[length(key)];
        System.arraycopy(key, 0, bytes, 0, bytes.length);
        return dictionary.decode(bytes);
    }

    // Package-private so that the test builder sorts headwords by the very same rule.
    static int compareText(String a, String b, boolean exact) {
        int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            int d = fold(a.charAt(i)) - fold(b.charAt(i));
            if (d != 0) {
                return d;
            }
        }
        if (a.length() != b.length()) {
            return a.length() - b.length();
        }
        return exact ? a.compareTo(b) : 0;
    }

    private static char fold(char c) {
        if (c == '\u00a0') {
            return ' ';
        }
        if (c >= '\u00c0' && c <= '\u00ff') {
            c = BASE_LETTERS.charAt(c - 0xC0);
        }
        // Cyrillic capitals are mapped here, since CLDC's Character need only know ISO-8859-1.
        if (c >= '\u0400' && c <= '\u040f') {
            return (char) (c + 0x50);
        }
        if (c >= '\u0410' && c <= '\u042f') {
            return (char) (c + 0x20);
        }
        return Character.toLowerCase(c);
    }
}
