package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes dictionary files in the format DictFile and Dictionary.load read (see DictFile, Block,
 * IndexBuilder, HeaderParser). main regenerates the shipped /dict0.dat and /dict1.dat:
 * java -cp target/classes:target/test-classes unnamed.DictionaryBuilder [src/main/resources]
 * Entry bodies use a shorthand for the markup bytes listed in DataLoader: "^" followed by one of
 * CODES stands for byte 1 to 22, "|" for the argument end 0x1F.
 */
final class DictionaryBuilder {
    static final String CODES = "BbIiUuSsPNLlTt[]QqARFC";

    private static final class Entry {
        String word;
        byte[] key;
        String body;
        String target;
        int resource;
        int offset;
    }

    private final String code;
    private final String name;
    private final int id;
    private final int productId;
    private final int siteId;
    private final int encoding;
    private final List<Entry> entries = new ArrayList<>();
    private final List<byte[]> keyTable = new ArrayList<>();
    private String title = "";
    private String description = "";
    int perBlock = 8;
    int dataLimit = 1024;

    DictionaryBuilder(String code, String name, int id, int productId, int siteId, int encoding) {
        this.code = code;
        this.name = name;
        this.id = id;
        this.productId = productId;
        this.siteId = siteId;
        this.encoding = encoding;
    }

    DictionaryBuilder about(String title, String description) {
        this.title = title;
        this.description = description;
        return this;
    }

    /** Key-table pairs: pattern (free code bytes), replacement text; applied in this order. */
    DictionaryBuilder keys(String... pairs) {
        for (String s : pairs) {
            keyTable.add(encode(s));
        }
        return this;
    }

    DictionaryBuilder add(String word, String body) {
        return add(word, word, body);
    }

    /** key: the stored key, text then markup codes that restore the word (Dictionary.stripMarkup). */
    DictionaryBuilder add(String word, String key, String body) {
        Entry e = new Entry();
        e.word = word;
        e.key = encode(key);
        e.body = body;
        entries.add(e);
        return this;
    }

    /** A hidden entry: indexed, never listed, pointing at target's article. */
    DictionaryBuilder hidden(String word, String target) {
        add(word, null);
        entries.get(entries.size() - 1).target = target;
        return this;
    }

    byte[] encode(String s) {
        if (encoding == 4) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; encoding == 1 && i < b.length; i++) {
            char c = s.charAt(i);
            if (c >= 0x401 && c <= 0x45F && c != 0x40D && c != 0x450 && c != 0x45D) {
                b[i] = (byte) (c - 0x400 + 160);
            } else if (c >= 0x80 && c != 0xA0 && c != 0xAD) {
                throw new IllegalArgumentException("not in encoding 1: " + s);
            }
        }
        return b;
    }

    static String markup(String body) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            sb.append(c == '^' ? (char) (CODES.indexOf(body.charAt(++i)) + 1) : c == '|' ? '\u001f' : c);
        }
        return sb.toString();
    }

    /** The article bytes as readEntryBytes returns them: headword, then the body's markup. */
    byte[] article(String word, String body) {
        return encode(word + markup(body));
    }

    private byte[] compress(byte[] data) {
        for (int p = keyTable.size() - 2; p >= 0; p -= 2) {
            data = replace(data, keyTable.get(p + 1), keyTable.get(p));
        }
        return data;
    }

    private static byte[] replace(byte[] data, byte[] from, byte[] to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; ) {
            if (i + from.length <= data.length && Arrays.equals(Arrays.copyOfRange(data, i, i + from.length), from)) {
                out.write(to, 0, to.length);
                i += from.length;
            } else {
                out.write(data[i++]);
            }
        }
        return out.toByteArray();
    }

    byte[] build() throws IOException {
        entries.sort((a, b) -> ByteUtil.compareText(a.word, b.word, true));
        int blocks = (entries.size() + perBlock - 1) / perBlock;
        int firstData = 2 + 2 * blocks + 1;
        // Articles, packed into data resources of at most dataLimit bytes.
        List<ByteArrayOutputStream> data = new ArrayList<>();
        int maxEntry = 0;
        int visible = 0;
        boolean[] used = new boolean[32];
        for (Entry e : entries) {
            if (e.target != null) {
                continue;
            }
            visible++;
            byte[] plain = article(e.word, e.body);
            for (byte b : plain) {
                used[b > 0 && b < 23 ? b : 0] = true;
            }
            maxEntry = Math.max(maxEntry, plain.length + 1);
            byte[] packed = compress(plain);
            if (data.isEmpty() || data.get(data.size() - 1).size() + packed.length + 1 > dataLimit) {
                data.add(new ByteArrayOutputStream());
            }
            ByteArrayOutputStream d = data.get(data.size() - 1);
            e.resource = firstData + data.size() - 1;
            e.offset = d.size();
            d.write(packed);
            d.write(0);
        }
        for (Entry e : entries) {
            for (Entry t : entries) {
                if (e.target != null && t.target == null && t.word.equals(e.target)) {
                    e.resource = t.resource;
                    e.offset = t.offset;
                }
            }
        }
        List<byte[]> res = new ArrayList<>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // 0: header
        out.writeShort(1);
        out.writeShort(blocks);
        out.writeShort(data.size());
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(maxEntry);
        out.writeShort(0);
        out.write(new byte[24]);
        res.add(take(buf));
        // 1: one text block, a keyboard layout of two keys (86 bytes each)
        out.write(Arrays.copyOf("Tastatur".getBytes(StandardCharsets.ISO_8859_1), 20));
        out.write(new byte[28]);
        out.writeShort(2);
        for (char k : new char[] {'*', '#'}) {
            out.writeByte(1);
            out.writeByte(k);
            out.write(new byte[24]);
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 0, 0, 0, 20});
            out.write(new byte[46]);
        }
        res.add(take(buf));
        // 2 per block: keys, locations; and the index resource
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ix = new DataOutputStream(index);
        ix.writeShort(blocks);
        ix.writeInt(entries.size());
        ix.writeInt(visible);
        List<byte[]> letters = new ArrayList<>();
        List<int[]> sections = new ArrayList<>();
        String letter = null;
        for (int b = 0; b < blocks; b++) {
            List<Entry> block = entries.subList(b * perBlock, Math.min(entries.size(), (b + 1) * perBlock));
            out.writeShort(block.size());
            for (Entry e : block) {
                out.write(e.key);
                out.write(0);
            }
            res.add(take(buf));
            int first = -1;
            for (int i = 0; i < block.size(); i++) {
                Entry e = block.get(i);
                out.writeByte(e.target != null ? 1 : 0);
                out.writeShort(e.resource);
                out.writeInt(e.offset);
                if (e.target == null && first < 0) {
                    first = i;
                }
                String l = e.word.substring(0, 1);
                if (e.target == null && (letter == null || ByteUtil.compareText(l, letter, false) != 0)) {
                    letter = l;
                    letters.add(encode(l.toUpperCase()));
                    sections.add(new int[] {b, i});
                }
            }
            res.add(take(buf));
            // Dictionary.search bisects a block past its last visible entry when that is its only one.
            if (block.stream().filter(e -> e.target == null).count() < 2) {
                throw new IllegalStateException("block " + b + " needs two visible entries");
            }
            ix.writeShort(block.size());
            ix.writeShort(first);
            ix.write(block.get(first).key);
            ix.write(0);
        }
        ix.writeShort(letters.size());
        for (int i = 0; i < letters.size(); i++) {
            ix.write(letters.get(i));
            ix.write(0);
            ix.writeShort(sections.get(i)[0]);
            ix.writeShort(sections.get(i)[1]);
        }
        // key table
        for (byte[] b : keyTable) {
            out.write(b);
            out.write(0);
        }
        res.add(take(buf));
        int size = 0;
        for (ByteArrayOutputStream d : data) {
            res.add(d.toByteArray());
            size += d.size();
        }
        // encoding, index, about texts
        res.add(new byte[] {(byte) encoding});
        res.add(index.toByteArray());
        int styles = 0;
        for (int i = 1; i < used.length; i++) {
            styles += used[i] ? 1 : 0;
        }
        out.writeShort(visible);
        out.writeShort(styles);
        out.writeShort(blocks);
        out.writeInt(size);
        out.writeShort(encode(title).length);
        out.write(encode(title));
        out.write(encode(description));
        res.add(take(buf));
        // container
        out.writeBytes("MDIC");
        out.writeUTF(code);
        out.writeUTF(name);
        out.writeInt(id);
        out.writeInt(productId);
        out.writeInt(siteId);
        out.writeShort(res.size());
        int offset = buf.size() + 8 * res.size();
        for (byte[] r : res) {
            out.writeInt(offset);
            out.writeInt(r.length);
            offset += r.length;
        }
        for (byte[] r : res) {
            out.write(r);
        }
        return buf.toByteArray();
    }

    private static byte[] take(ByteArrayOutputStream buf) {
        byte[] b = buf.toByteArray();
        buf.reset();
        return b;
    }

    void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(build());
        }
    }

    static DictionaryBuilder german() {
        return new DictionaryBuilder("MDGe", "Deutsch-Englisch", 1, 4711, 17, 0)
                .about("Deutsch-Englisch Beispielwörterbuch",
                        "Ein kleines Wörterbuch mit eigenen Beispielwörtern: Suche, Links und Formatierungen.")
                .keys("\u0018", "en", "\u0019", "er", "\u001a", "der ", "\u001b", "die ", "\u001c", "das ",
                        "\u001d", "sch", "\u001e", "ein", "\u007f1", "ung")
                .add("Abend", "^Ider; -e^i^Pevening^NGuten Abend! - ^BGood evening!^b")
                .add("aber", "^Ikonj^i^Pbut")
                .add("acht", "^INum^i^Peight^N^LUhr|0|acht Uhr^l")
                .add("Adresse", "^Idie; -n^i^Paddress^t^C255|^F8|mail^C0|")
                .add("alt", "^Iadj^i^Pold^N^Igegen^i ^Ljung|0|jung^l")
                .add("Apfel", "apfel\u0002", "^Ider; Äpfel^i^P^Uapple^u^QDer Apfel fällt nicht weit vom Stamm.^q"
                        + "^N^Isiehe^i ^LBirne|0|Birne^l, ^LObst|0|Obst^l")
                .hidden("Äpfel", "Apfel")
                .add("April", "^Ider^i^PApril^N^A2|^F16|April, April!^F0|^A1|")
                .add("Arbeit", "^Idie; -en^i^Pwork, job^N^L|0|arbeiten^l")
                .add("arbeiten", "^Iv^i^Pto work^N^Isiehe^i ^LArbeit|0|Arbeit^l")
                .add("Ärger", "arger\u0002\u0006\f", "^Ider^i^Ptrouble, anger")
                .add("Arzt", "^Ider; Ärzte^i^Pdoctor")
                .add("Auge", "^Idas; -n^i^Peye")
                .add("August", "^Ider^i^PAugust")
                .add("Auto", "^Idas; -s^i^Pcar^N^Isiehe^i ^LPKW|0|PKW^l")
                .add("Bahn", "^Idie; -en^i^Prailway, train^N^LBahnCard|0|BahnCard^l")
                .add("BahnCard", "bahncard\u0004\u0001\u0005", "^Idie^i^Prailcard")
                .add("Bank", "^Idie; Bänke^i^Pbench^N^[Parkbank^]^[Sitzbank^]")
                .add("Bank", "^Idie; -en^i^Pbank^N^[Sparkasse^]")
                .add("Baum", "^Ider; Bäume^i^Ptree^N^LApfel|0|Apfelbaum^l")
                .hidden("Bäume", "Baum")
                .add("Berg", "^Ider; -e^i^Pmountain")
                .add("Birne", "^Idie; -n^i^Ppear^Nbulb^N^Isiehe^i ^LApfel|0|Apfel^l")
                .add("Blume", "^Idie; -n^i^Pflower")
                .add("Brot", "^Idas; -e^i^Pbread^N^LMilch|0|Milch^l und Brot")
                .add("Buch", "^Idas; Bücher^i^Pbook^N^R8|0|4|^F256|Ein Buch lesen.^F0|")
                .add("Café", "cafe\u0004\u0001.!", "^Idas; -s^i^Pcafé^N^Isiehe^i ^LKaffee|0|Kaffee^l")
                .add("Dach", "^Idas; Dächer^i^Proof")
                .add("Dorf", "^Idas; Dörfer^i^Pvillage")
                .add("Ei", "^Idas; -er^i^Pegg")
                .add("eins", "^INum^i^Pone")
                .add("Essen", "^Idas^i^Pfood, meal^N^Lessen|0|essen^l")
                .add("essen", "^Iv^i^Pto eat^N^LEssen|0|Essen^l")
                .add("Fenster", "^Idas^i^Pwindow")
                .add("Fisch", "^Ider; -e^i^Pfish")
                .add("Fluss", "^Ider; Flüsse^i^Priver^N^I^Sfluß^s^i")
                .hidden("Fluß", "Fluss")
                .add("Freund", "^Ider; -e^i^Pfriend")
                .add("Garten", "^Ider; Gärten^i^Pgarden")
                .add("Geld", "^Idas^i^Pmoney^N^LBank|0|Bank^l")
                .add("groß", "^Iadj^i^Pbig, large, tall")
                .add("Haus", "^Idas; Häuser^i^Phouse^N^Qzu Hause - at home^q")
                .hidden("Häuser", "Haus")
                .add("Herz", "^Idas; -en^i^Pheart^N^C16711680|rot^C0|")
                .add("Hund", "^Ider; -e^i^Pdog^N^LKatze|0|Katze^l")
                .add("Insel", "^Idie; -n^i^Pisland")
                .add("Jahr", "^Idas; -e^i^Pyear")
                .add("jung", "^Iadj^i^Pyoung^N^Igegen^i ^Lalt|0|alt^l")
                .add("Kaffee", "^Ider^i^Pcoffee^N^L|0|Tee^TTee|^l")
                .add("Katze", "^Idie; -n^i^Pcat^N^LHund|0|Hund^l")
                .add("Kind", "^Idas; -er^i^Pchild")
                .hidden("Kinder", "Kind")
                .add("Kopf", "^Ider; Köpfe^i^Phead")
                .add("Milch", "^Idie^i^Pmilk")
                .add("Mond", "^Ider; -e^i^Pmoon^N^LSonne|0|Sonne^l")
                .add("Nacht", "^Idie; Nächte^i^Pnight^N^LTag|0|Tag^l")
                .add("Obst", "^Idas^i^Pfruit^N^[^LApfel|0|Apfel^l^]^[^LBirne|0|Birne^l^]")
                .add("Ohr", "^Idas; -en^i^Pear")
                .add("Öl", "^Idas; -e^i^Poil")
                .add("PKW", "pkw\u0001", "^Ider; -s^i^Pcar^N^LAuto|0|Auto^l")
                .add("PKWs", "pkws\u0003", "^IPlural von^i ^LPKW|0|PKW^l")
                .add("Schule", "^Idie; -n^i^Pschool")
                .add("Sonne", "^Idie; -n^i^Psun^N^LMond|0|Mond^l")
                .add("Stadt", "^Idie; Städte^i^Ptown, city")
                .add("Stern", "^Ider; -e^i^Pstar")
                .add("Straße", "^Idie; -n^i^Pstreet, road")
                .add("Tag", "^Ider; -e^i^Pday^N^LNacht|0|Nacht^l")
                .add("Tee", "^Ider^i^Ptea^N^LKaffee|0|Kaffee^l")
                .add("Tisch", "^Ider; -e^i^Ptable")
                .add("Übung", "^Idie; -en^i^Pexercise, practice")
                .add("Uhr", "^Idie; -en^i^Pclock, watch^N^Izwei Uhr^i^t2 o'clock")
                .add("Vater", "^Ider; Väter^i^Pfather")
                .add("Wasser", "^Idas^i^Pwater")
                .add("Zeit", "^Idie; -en^i^Ptime")
                .add("Zug", "^Ider; Züge^i^Ptrain^N^LBahn|0|Bahn^l");
    }

    static DictionaryBuilder russian() {
        return new DictionaryBuilder("MDRg", "Russisch-Deutsch", 2, 4712, 17, 1)
                .about("Русско-немецкий словарь", "Kleines Beispielwoerterbuch Russisch-Deutsch mit eigenen Woertern.")
                .keys("\u0018", "ая", "\u0019", "ой", "\u001a", "ст", "\u001b", "der ", "\u001c", "die ",
                        "\u001d", "das ", "\u007f2", "sch")
                .add("август", "^Iм^i^Pder August")
                .add("автобус", "^Iм^i^Pder Bus^N^Iсм.^i ^Lулица|0|улица^l")
                .add("адрес", "^Iм^i^Pdie Adresse")
                .add("ангел", "^Iм^i^Pder Engel")
                .add("апрель", "^Iм^i^Pder April")
                .add("аптека", "^Iж^i^Pdie Apotheke")
                .add("арбуз", "^Iм^i^Pdie Wassermelone")
                .add("белый", "^Iприл^i^Pweiss")
                .add("большой", "^Iприл^i^Pgross")
                .add("брат", "^Iм^i^Pder Bruder^N^Iсм.^i ^Lсестра|0|сестра^l")
                .add("бумага", "^Iж^i^Pdas Papier")
                .add("вечер", "^Iм^i^Pder Abend^N^Bдобрый вечер^b - guten Abend")
                .add("вода", "^Iж^i^Pdas Wasser")
                .add("время", "^Iс^i^Pdie Zeit")
                .add("глаз", "^Iм^i^Pdas Auge")
                .add("год", "^Iм^i^Pdas Jahr")
                .add("голова", "^Iж^i^Pder Kopf")
                .add("город", "^Iм^i^Pdie Stadt^N^Lулица|0|улица^l")
                .add("день", "^Iм^i^Pder Tag^N^Lночь|0|ночь^l")
                .add("дом", "^Iм^i^Pdas Haus^N^Qдома - zu Hause^q")
                .hidden("дома", "дом")
                .add("друг", "^Iм^i^Pder Freund")
                .add("жизнь", "^Iж^i^Pdas Leben")
                .add("звезда", "^Iж^i^Pder Stern")
                .add("игра", "^Iж^i^Pdas Spiel")
                .add("книга", "^Iж^i^Pdas Buch^N^F8|книги^F0|")
                .hidden("книги", "книга")
                .add("кофе", "^Iм^i^Pder Kaffee^N^Lчай|0|чай^l")
                .add("кошка", "^Iж^i^Pdie Katze")
                .add("луна", "^Iж^i^Pder Mond^N^Lсолнце|0|солнце^l")
                .add("мама", "^Iж^i^Pdie Mutter^N^Lотец|0|отец^l")
                .add("молоко", "^Iс^i^Pdie Milch")
                .add("море", "^Iс^i^Pdas Meer")
                .add("мясо", "^Iс^i^Pdas Fleisch")
                .add("небо", "^Iс^i^Pder Himmel")
                .add("ночь", "^Iж^i^Pdie Nacht^N^Lдень|0|день^l")
                .add("окно", "^Iс^i^Pdas Fenster")
                .add("отец", "^Iм^i^Pder Vater^N^Lмама|0|мама^l")
                .add("река", "^Iж^i^Pder Fluss")
                .add("рука", "^Iж^i^Pdie Hand, der Arm")
                .add("рыба", "^Iж^i^Pder Fisch")
                .add("сестра", "^Iж^i^Pdie Schwester^N^Lбрат|0|брат^l")
                .add("солнце", "^Iс^i^Pdie Sonne^N^C16711680|^Lлуна|0|луна^l^C0|")
                .add("стол", "^Iм^i^Pder Tisch")
                .add("сыр", "^Iм^i^Pder Kaese")
                .add("улица", "^Iж^i^Pdie Strasse^N^Lгород|0|город^l")
                .add("утро", "^Iс^i^Pder Morgen^N^Uдоброе утро^u - guten Morgen")
                .add("хлеб", "^Iм^i^Pdas Brot")
                .add("чай", "^Iм^i^Pder Tee^N^L|0|кофе^l")
                .add("школа", "^Iж^i^Pdie Schule")
                .add("яблоко", "^Iс^i^Pder Apfel^t^Iмн.^i яблоки")
                .hidden("яблоки", "яблоко")
                .add("ёлка", "^Iж^i^Pder Tannenbaum");
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        german().write(new File(dir, "dict0.dat"));
        russian().write(new File(dir, "dict1.dat"));
    }
}
