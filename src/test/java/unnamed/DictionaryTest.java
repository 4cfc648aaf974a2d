package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * Dictionaries built by DictionaryBuilder, opened as DictionaryStore opens them (DictFile over a
 * classpath resource, IndexedDictionary.load), then searched, stepped and read.
 */
public class DictionaryTest {
    private static File dir() throws Exception {
        return new File(DictionaryTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static IndexedDictionary open(DictionaryBuilder builder, String name) throws Exception {
        builder.write(new File(dir(), name));
        IndexedDictionary d = new IndexedDictionary();
        d.setSource(new DictFile("/" + name));
        d.load();
        return d;
    }

    private static void assertAt(MatchResult m, boolean found, int block, int entry) {
        assertEquals(found + " " + block + "," + entry, m.found + " " + m.start + "," + m.end);
    }

    // Blocks of 3, * hidden: [Abend Apfel Äpfel*] [Ärger BahnCard Bank] [Bank Birne Café] [PKW PKWs Tee]
    // [Zahl* Zeit Zug]
    private static DictionaryBuilder small() {
        DictionaryBuilder b = new DictionaryBuilder("MDGe", "Test", 1, 7, 8, 0)
                .keys("\u0018", "en", "\u007f1", "Ap")
                .add("Abend", "^Pevening")
                .add("Apfel", "apfel\u0002", "^I^Bapple^b^i^LApfel|0|Apfelbaum^l")
                .hidden("Äpfel", "Apfel")
                .add("Ärger", "arger\u0002\u0006\f", "^Ptrouble")
                .add("BahnCard", "bahncard\u0004\u0001\u0005", "^Prailcard")
                .add("Bank", "^Pbench")
                .add("Bank", "^Pbank")
                .add("Birne", "^Ppear")
                .add("Café", "cafe\u0004\u0001.!", "^Pcafé")
                .add("PKW", "pkw\u0001", "^Pcar")
                .add("PKWs", "pkws\u0003", "^Pcars")
                .add("Tee", "^Ptea")
                .hidden("Zahl", "Zeit")
                .add("Zeit", "^Ptime")
                .add("Zug", "^Ptrain");
        b.perBlock = 3;
        b.dataLimit = 40;
        return b;
    }

    @Test
    public void searchFindsWordsAndPlacesAcrossBlocksAndHiddenEntries() throws Exception {
        IndexedDictionary d = open(small(), "small.dat");
        assertAt(d.search("birne", false), true, 2, 1);
        assertAt(d.search("Birne", true), true, 2, 1);
        assertAt(d.search("birne", true), false, 2, 2);
        assertAt(d.search("apfel", false), true, 0, 1);
        assertAt(d.search("Äpfel", true), false, 1, 0);
        assertAt(d.search("bar", false), false, 2, 1);
        assertAt(d.search("aa", false), false, 0, 0);
        assertAt(d.search("zz", false), false, 4, 2);
        // equal to the last block's first visible key, which readBlockLength places
        assertAt(d.search("zeit", false), true, 4, 1);
        // the first of two equal keys, in the block before the one bisected
        assertAt(d.search("bank", false), true, 1, 2);
        assertAt(d.search("café", false), true, 2, 2);
    }

    @Test
    public void moveStepsOverHiddenEntriesAndBlockEnds() throws Exception {
        IndexedDictionary d = open(small(), "small.dat");
        int[] pos = {0, 1};
        assertTrue(d.moveNext(pos));
        assertArrayEquals(new int[] {1, 0}, pos);
        assertTrue(d.movePrevious(pos));
        assertArrayEquals(new int[] {0, 1}, pos);
        pos = new int[] {0, 0};
        assertFalse(d.movePrevious(pos));
        pos = new int[] {4, 2};
        assertFalse(d.moveNext(pos));
        assertArrayEquals(new int[] {4, 2}, pos);
    }

    @Test
    public void readEntryRestoresKeysAndReadEntryBytesExpandsTheKeyTable() throws Exception {
        DictionaryBuilder b = small();
        IndexedDictionary d = open(b, "small.dat");
        String[] words = {"Abend", "Apfel", "Äpfel", "Ärger", "BahnCard", "Bank", "Bank", "Birne", "Café", "PKW", "PKWs", "Tee", "Zahl",
            "Zeit", "Zug"};
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], d.readEntry(i / 3, i % 3));
        }
        byte[] apfel = b.article("Apfel", "^I^Bapple^b^i^LApfel|0|Apfelbaum^l");
        assertArrayEquals(apfel, d.readEntryBytes(d.locate(0, 1)));
        assertArrayEquals(apfel, d.readEntryBytes(d.locate(0, 2)));
        assertArrayEquals(b.article("Zug", "^Ptrain"), d.readEntryBytes(d.locate(4, 2)));
    }

    @Test
    public void loadTellsTheThreeEncodingsApart() throws Exception {
        String[][] cases = {{"0", "Ärger", "Öl"}, {"1", "дом", "ёлка"}, {"4", "Öl", "Über\u00a0alles"}};
        for (String[] c : cases) {
            int encoding = Integer.parseInt(c[0]);
            DictionaryBuilder b = new DictionaryBuilder("XX0" + c[0], "E", 0, 0, 0, encoding)
                    .about(c[1], c[2]).add(c[1], "^P-").add(c[2], "^P-");
            IndexedDictionary d = open(b, "enc" + encoding + ".dat");
            String second = c[2].replace('\u00a0', ' ');
            assertEquals(c[1] + "/" + c[2], d.getTitle() + "/" + d.getDescription());
            assertEquals(c[1] + "/" + second, d.readEntry(0, 0) + "/" + d.readEntry(0, 1));
            assertAt(d.search(second.toLowerCase(), false), true, 0, 1);
            assertArrayEquals(b.article(c[2], "^P-"), d.readEntryBytes(d.locate(0, 1)));
        }
    }

    @Test
    public void readersTakeShortReadsAndTheEndOfAResource() throws Exception {
        IndexedDictionary d = open(small(), "small.dat");
        // A stream that delivers one byte a call, as a JAR stream may.
        ResourceReader reader = new ResourceReader(new FilterInputStream(new ByteArrayInputStream(
                "Tastatur\0\0\0\0Wort!".getBytes("ISO-8859-1"))) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals("Tastatur", reader.readString(12));
        assertEquals("Wort", reader.readStringDecoded(4, d));
        assertEquals('!', reader.readByte());
        // Seeks and reads past the resource's end keep every byte of it buffered.
        DictFile file = new DictFile("/small.dat");
        file.open();
        int size = (int) file.getResourceSize(0);
        StreamBuffer buffer = new StreamBuffer();
        buffer.allocate(size + 10);
        BlockReader block = new BlockReader(file, 0, buffer);
        block.seek(size + 5);
        block.seek(size + 5);
        block.seek(0);
        assertEquals(size, block.read(new byte[size + 10], 0, size + 10));
        assertEquals(0, block.read(new byte[1], 0, 1));
    }

    @Test
    public void missingOrBrokenFileFailsToLoad() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir(), "broken.dat"))) {
            out.write("MDIX not a dictionary".getBytes("ISO-8859-1"));
        }
        for (String name : new String[] {"/missing.dat", "/broken.dat"}) {
            IndexedDictionary d = new IndexedDictionary();
            d.setSource(new DictFile(name));
            try {
                d.load();
                fail(name);
            } catch (Exception e) {
                assertTrue(name, e instanceof IOException);
            }
        }
    }

    @Test
    public void shippedDictionariesAreTheBuildersAndOpen() throws Exception {
        DictionaryBuilder[] builders = {DictionaryBuilder.german(), DictionaryBuilder.russian()};
        String[] words = {"Apfel", "яблоко"};
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream shipped = new ByteArrayOutputStream();
            try (InputStream in = DictionaryTest.class.getResourceAsStream("/dict" + i + ".dat")) {
                for (int c; (c = in.read()) >= 0; ) {
                    shipped.write(c);
                }
            }
            assertArrayEquals("regenerate dict" + i + ".dat", builders[i].build(), shipped.toByteArray());
            IndexedDictionary d = new IndexedDictionary();
            d.setSource(new DictFile("/dict" + i + ".dat"));
            d.load();
            MatchResult m = d.search(words[i], false);
            assertEquals(words[i], m.found ? d.readEntry(m.start, m.end) : null);
        }
    }
}
