package unnamed;

import java.io.IOException;

/**
 * Reads the last resource of a dictionary file: figures and texts for the about-dictionary screen.
 * Layout (big-endian): short headword count, short count of markup codes the entries use, short
 * index block count, int bytes of entry data, short title length, the title, and the description
 * filling the rest. Texts are in the dictionary's charset, which load() has set before.
 */
public final class HeaderParser {
    private int keywordCount;
    private int styleCount;
    private int indexCount;
    private int sizeCount;
    private String title;
    private String description;

    public final void parse(ResourceReader reader, long size, Dictionary dictionary) throws IOException {
        this.keywordCount = reader.readUnsignedShort();
        this.styleCount = reader.readUnsignedShort();
        this.indexCount = reader.readUnsignedShort();
        this.sizeCount = reader.readInt();
        int titleLength = reader.readUnsignedShort();
        this.title = reader.readStringDecoded(titleLength, dictionary);
        this.description = reader.readStringDecoded((int) size - 12 - titleLength, dictionary);
    }

    public final int getKeywordCount() {
        return this.keywordCount;
    }

    public final int getStyleCount() {
        return this.styleCount;
    }

    public final int getIndexCount() {
        return this.indexCount;
    }

    public final int getSizeCount() {
        return this.sizeCount;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDescription() {
        return this.description;
    }
}
