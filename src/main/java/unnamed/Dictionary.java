/*
 * Reads a dictionary archive through a DictFile and answers lookups on it. load() walks the
 * archive's resources by consecutive numeric ids (main header, text blocks of KeyEntry records,
 * the block index, a key table of byte replacement pairs, then an optional trio of encoding, index
 * and header-parser resources) and keeps what it reads in fields the other methods share. search
 * places a query among the entries of the BlockIndex blocks: it uses an indexed path with
 * compareKeysWithFlag when the optional resources loaded, and a bisection with compareKeys
 * otherwise. moveNext, movePrevious and seekForward step over hidden entries, while
 * readEntryBytes, readEntry and decode turn stored bytes into text by the charset chosen in load.
 * setSource must come before load, and load before the lookup and reading methods; close clears
 * the loaded header, so load must run again.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Dictionary {
    private int reserved = 0;
    /**
     * Starts empty and is replaced by the list IndexBuilder returns once load reaches the index
     * step; otherwise it stays empty.
     */
    private Vector m_keyList = new Vector();
    private Slot[] m_slots;
    private int m_blockCount;
    private int m_frameCount;
    private Section[] m_sections;
    private int m_iRecordCount;
    private Vector m_recordList;
    /**
     * Charset name used with String.getBytes and new String; load sets it from the encoding
     * resource.
     */
    private String m_charSet = "ISO-8859-1";
    /**
     * Set only at the end of a complete load() and cleared by close(); while it is true, load()
     * returns at once, even after setSource switches to another file.
     */
    private boolean m_initialized = false;
    private int m_keywordCount;
    private int m_styleCount;
    private int m_indexCount;
    private int m_sizeCount;
    /**
     * Code from the archive's info, read in load(); compareKeys, compareKeysWithFlag and
     * isSpecialKey choose their comparison rules from it.
     */
    String m_dictCode;
    private TextBlock[] m_tbBlocks;
    private BlockIndex m_biBLockIndex;
    /**
     * Id of the first data resource, right after the key table; load() counts the later resource
     * ids from it.
     */
    private int m_firstDataResource;
    DictFile m_rfResFile;
    /**
     * True only when the encoding, index and header-parser resources all load; search takes its
     * indexed path only then.
     */
    private boolean m_indexLoaded = false;
    /**
     * Buffer of 64000 bytes allocated in load() and handed to every BlockReader that
     * readEntryBytes creates.
     */
    private StreamBuffer m_sbStreamBuffer;
    Header m_hHeader;
    private String m_description = "";
    /**
     * readEntryBytes sets this to null after each read, so each call builds a fresh BlockReader.
     */
    private BlockReader m_brCurrentBlock;
    /**
     * Pattern and replacement pairs kept in key-table order; readEntryBytes applies them in that
     * order and handles only patterns of one or two bytes.
     */
    private KeyTable m_ktKeyTable;
    /**
     * Stays 0 unless the encoding resource gives 1 or 4. Value 1 selects the hand-written byte
     * mapping in search and decodeRange. Value 4 makes readEntry replace the no-break character
     * after decoding instead of the byte before it.
     */
    private int m_encoding = 0;
    private String m_title = "";
    /**
     * Filled on first use in load()'s catch block and reused by later loads.
     */
    private static Class classNotFoundExceptionClass;

    // Character tables used when building comparison keys
    private static final byte[][] g_accentAllowedSymbols;
    /**
     * g_accentAllowedSymbols serves the "MDoi" comparisons, g_normalTableExtended and then
     * g_accentTableExtended the codes accepted by isSpecialKey, and g_invalidChars the other
     * codes; all four are passed to ByteUtil.stripChars.
     */
    private static final byte[][] g_normalTableExtended;
    private static final byte[][] g_accentTableExtended;
    private static final byte[][] g_invalidChars;

    /**
     * Creates an unloaded dictionary with empty key and record lists; setSource and load must
     * follow before any lookup.
     */
    public Dictionary() {
        super();
        this.m_recordList = new Vector();
        new DictionaryState();
        new Hashtable();
    }

    public final String getTitle() {
        return this.m_title;
    }

    public final String getDescription() {
        return this.m_description;
    }

    /**
     * The four counts, the title and the description come from HeaderParser in load(); they stay 0
     * or empty when the optional resources do not load.
     */
    public final int getKeywordCount() {
        return this.m_keywordCount;
    }

    public final int getStyleCount() {
        return this.m_styleCount;
    }

    public final int getIndexCount() {
        return this.m_indexCount;
    }

    public final int getSizeCount() {
        return this.m_sizeCount;
    }

    /**
     * Entry, block and frame counts, sections and slots come from IndexBuilder; until the index
     * loads, the counts are 0 and the arrays null.
     */
    public final int getEntryCount() {
        return this.m_iRecordCount;
    }

    public final int getBlockCount() {
        return this.m_blockCount;
    }

    public final int getFrameCount() {
        return this.m_frameCount;
    }

    /**
     * The stored array itself is returned, so changes made by a caller are seen here too.
     */
    public final Section[] getSections() {
        return this.m_sections;
    }

    public final Vector getKeyList() {
        return this.m_keyList;
    }

    /**
     * Backed by m_recordList, which load() fills from IndexBuilder.getRecordList().
     */
    public final Vector getRecordList() {
        return this.m_recordList;
    }

    public final Slot[] getSlots() {
        return this.m_slots;
    }

    /**
     * Closes any earlier source first and ignores whatever its close throws. m_initialized is not
     * cleared here, so a dictionary that has already loaded must be closed before load() will read
     * the new source.
     */
    public final void setSource(DictFile archiveFile) {
        if (this.m_rfResFile != null) {
            try {
                this.m_rfResFile.close();
            } catch (Exception ex) {
            }
        }
        this.m_rfResFile = archiveFile;
    }

    public final DictFile getSource() {
        return this.m_rfResFile;
    }

    /**
     * Used only by search's indexed path: the bytes of block i are compared with the query to pick
     * the block.
     */
    public abstract byte[] readBlock(int i);

    /**
     * In search's indexed path, this gives the entry index when the query compared equal to a
     * block's bytes, and the entry in the next block when a query sorts after a block's last
     * visible entry.
     */
    public abstract int readBlockLength(int i);

    public final void load() {
        try {
            if (this.m_initialized) return;

            // open() is called on every load, including a load after close().
            this.m_rfResFile.open();
            this.m_dictCode = this.m_rfResFile.getInfo().getCode();

            // Load main header resource
            int resourceId = 0;
            // resourceId names the next resource to read; the main header is resource 0, and each
            // step below advances the counter by the number of resources it uses.
            this.m_hHeader = new Header();
            ResourceReader headerReader = this.m_rfResFile.openResource(resourceId++);

            // Read header fields
            this.m_hHeader.textBlockCount = headerReader.readChar();
            this.m_hHeader.blockCount = headerReader.readChar();
            this.m_hHeader.dataResourceCount = headerReader.readChar();
            this.m_hHeader.typeCode = headerReader.readUByte();
            // Bytes read without being stored keep the reader in step with the header's fixed
            // layout; dropping any of these reads shifts every later field.
            headerReader.readByte();
            this.m_hHeader.maxEntrySize = headerReader.readChar();
            this.m_hHeader.extraIndexCount = headerReader.readChar();
            headerReader.readChar();
            headerReader.readUByte();
            headerReader.readByte();
            headerReader.readChar();
            headerReader.readUInt32();
            headerReader.readUInt32();
            headerReader.readUInt32();
            headerReader.readUInt32();
            headerReader.readChar();
            headerReader.close();

            // Load text blocks
            this.m_tbBlocks = new TextBlock[this.m_hHeader.textBlockCount];
            // Each text block is its own resource, with ids 1 through textBlockCount.
            for (int blockIndex = 0; blockIndex < this.m_tbBlocks.length; blockIndex++) {
                this.m_tbBlocks[blockIndex] = new TextBlock();
                ResourceReader blockReader = this.m_rfResFile.openResource(resourceId++);
                TextBlock textBlock = this.m_tbBlocks[blockIndex];
                // A 20-byte string and seven 32-bit values come before the entry count and are
                // read only to be skipped.
                blockReader.readString(20);
                blockReader.readUInt32();
                blockReader.readUInt32();
                blockReader.readUInt32();
                blockReader.readUInt32();
                blockReader.readUInt32();
                blockReader.readUInt32();
                blockReader.readUInt32();
                textBlock.count = blockReader.readChar();
                textBlock.items = new KeyEntry[textBlock.count];

                // Read key entries
                for (int entryIndex = 0; entryIndex < textBlock.count; entryIndex++) {
                    // Each KeyEntry is built with its owning TextBlock; every entry has the same
                    // fixed layout, so the skipped reads below must stay in place.
                    textBlock.items[entryIndex] = new KeyEntry(textBlock);
                    KeyEntry keyEntry = textBlock.items[entryIndex];
                    // Flags are stored as one byte each, and any nonzero value reads as true.
                    keyEntry.ky_Initial = blockReader.readByte() != 0;
                    keyEntry.keyCode = blockReader.readUByte();
                    blockReader.readString(20);
                    keyEntry.altKeyCode = blockReader.readUByte();
                    keyEntry.ky_Secondary = blockReader.readByte() != 0;
                    keyEntry.ky_Normal = blockReader.readByte() != 0;
                    blockReader.readByte();
                    keyEntry.x = blockReader.readChar();
                    keyEntry.xOffset = blockReader.readShort();
                    keyEntry.y = blockReader.readChar();
                    keyEntry.yOffset = blockReader.readShort();
                    keyEntry.width = blockReader.readChar();
                    keyEntry.widthOffset = blockReader.readShort();
                    keyEntry.height = blockReader.readShort();
                    blockReader.readChar();
                    blockReader.readUInt32();
                    blockReader.readChar();
                    blockReader.readUInt32();
                    keyEntry.backgroundColor = blockReader.readChar();
                    keyEntry.pressedColor = blockReader.readChar();
                    keyEntry.textColor = blockReader.readChar();
                    keyEntry.borderColor = blockReader.readChar();
                    blockReader.readChar();
                    blockReader.readChar();
                    blockReader.readChar();
                    blockReader.readChar();
                    blockReader.readUInt32();
                    keyEntry.fontSize = blockReader.readChar();
                    keyEntry.action = blockReader.readUInt32();
                    blockReader.readChar();
                    blockReader.readUInt32();
                    blockReader.readChar();
                }
                blockReader.close();
            }

            // Load block index
            int blockCount = this.m_hHeader.blockCount;
            // The block index begins at the current id; BlockIndex gets this dictionary so it can
            // read its blocks later.
            this.m_biBLockIndex = new BlockIndex(this, blockCount);
            this.m_biBLockIndex.setStartResource(resourceId);

            // Two resources per block: with 2 text blocks the index starts at 3, and a blockCount
            // of 5 puts the key table at 13.
            resourceId += (blockCount * 2);

            // Load key table
            this.m_ktKeyTable = new KeyTable();
            DataInputStream keyTableStream = this.m_rfResFile.openResource(resourceId);
            // The whole key table is read into memory; its size is cast to int, so it must fit in
            // an int.
            long keyTableSize = this.m_rfResFile.getResourceSize(resourceId);
            int keyTableSizeInt = (int) keyTableSize;
            byte[] keyTableData = new byte[keyTableSizeInt];
            keyTableStream.readFully(keyTableData, 0, keyTableSizeInt);

            // Parse key table entries
            int dataPosition = 0;
            // The table is a run of pairs: a zero-ended pattern, then a zero-ended replacement,
            // with any number of zero bytes between them. The bytes "ab\0xy\0\0c\0d" give the
            // pairs (ab, xy) and (c, d). An empty table, or one that starts with a zero byte, adds
            // no pairs.
            while (true) {
                int startPos = dataPosition;

                // Find null terminator
                while (dataPosition < keyTableData.length && keyTableData[dataPosition] != 0) {
                    dataPosition++;
                }

                // End of keys?
                if (dataPosition != startPos) {
                    ByteTuple keyTuple = new ByteTuple();
                    keyTuple.pattern = new byte[dataPosition - startPos];
                    System.arraycopy(keyTableData, startPos, keyTuple.pattern, 0, keyTuple.pattern.length);

                    // Skip zero bytes
                    while (dataPosition < keyTableData.length && keyTableData[dataPosition] == 0) {
                        dataPosition++;
                    }
                    startPos = dataPosition;

                    // Find value terminator
                    while (dataPosition < keyTableData.length && keyTableData[dataPosition] != 0) {
                        dataPosition++;
                    }

                    // A pattern at the very end of the data gets an empty replacement.
                    keyTuple.replacement = new byte[dataPosition - startPos];
                    System.arraycopy(keyTableData, startPos, keyTuple.replacement, 0, keyTuple.replacement.length);
                    this.m_ktKeyTable.addElement(keyTuple);

                    // Skip zero bytes
                    while (dataPosition < keyTableData.length && keyTableData[dataPosition] == 0) {
                        dataPosition++;
                    }
                } else {
                    break;
                }

                // End of data?
                if (dataPosition >= keyTableData.length) {
                    break;
                }
            }

            keyTableStream.close();
            // Moves past the key table to the first data resource.
            resourceId += 1;

            // Data resources start after the key table
            this.m_firstDataResource = resourceId;
            // m_firstDataResource is the first data resource and resourceId now points at the last
            // one: with m_firstDataResource 10 and dataResourceCount 4, resourceId becomes 13. A
            // dataResourceCount of 0 leaves resourceId one below m_firstDataResource.
            resourceId = this.m_firstDataResource + (this.m_hHeader.dataResourceCount - 1);

            // The extra index resources start right after the last data resource. resourceId then
            // skips one resource for each block the BlockIndex reports, plus one more. With
            // resourceId 13 and 5 blocks, the extra index starts at 14 and resourceId becomes 20,
            // so the encoding resource read below is 21; without the extra index it is 14.
            if (this.m_hHeader.extraIndexCount > 0) {
                resourceId += 1;
                this.m_biBLockIndex.setExtraStartResource(resourceId);
                resourceId += this.m_biBLockIndex.getBlockCount();
                resourceId += 1;
            }

            // Initialize stream buffer
            this.m_sbStreamBuffer = new StreamBuffer();
            // Created before the optional part, so readEntryBytes has its buffer even when that
            // part fails.
            this.m_sbStreamBuffer.allocate(64000);
            // Cleared first, so search uses its fallback path if the optional resources fail.
            this.m_indexLoaded = false;

            // The encoding, index and header-parser resources occupy three consecutive ids. Fields
            // assigned before a tolerated failure keep their new values, while m_indexLoaded stays
            // false.
            try {
                resourceId += 1;
                EncodingInfo encodingInfo = new EncodingInfo();
                ResourceReader encodingReader = this.m_rfResFile.openResource(resourceId);
                encodingInfo.read(encodingReader);
                encodingReader.close();

                // Determine encoding (charset)
                switch (encodingInfo.getEncoding()) {
                    // Encoding 1 selects the hand-coded single-byte mapping in search and
                    // decodeRange (m_encoding 1). In that mode neither of them uses m_charSet.
                    case 1:
                        this.m_charSet = "ISO-8859-5";
                        this.m_encoding = 1;
                        break;
                    case 4:
                        this.m_charSet = "UTF-8";
                        this.m_encoding = 4;
                        break;
                    // Any other code keeps ISO-8859-1 and leaves m_encoding unchanged.
                    default:
                        this.m_charSet = "ISO-8859-1";
                        break;
                }

                resourceId += 1;
                IndexBuilder indexBuilder = new IndexBuilder();
                StreamBuffer indexBuffer = new StreamBuffer();
                // The index gets its own buffer, sized to the whole resource, instead of the
                // shared 64000-byte one.
                indexBuffer.allocate((int) this.m_rfResFile.getResourceSize(resourceId));
                BlockReader indexBlockReader = new BlockReader(this.m_rfResFile, resourceId, indexBuffer);
                indexBuilder.read(indexBlockReader);

                // These replace the constructor's defaults only after the index has been read in
                // full.
                this.m_keyList = indexBuilder.getKeyList();
                this.m_recordList = indexBuilder.getRecordList();
                this.m_blockCount = indexBuilder.getBlockCount();
                this.m_frameCount = indexBuilder.getFrameCount();
                this.m_sections = indexBuilder.getSections();
                this.m_iRecordCount = indexBuilder.getEntryCount();
                this.m_slots = indexBuilder.getSlots();

                resourceId += 1;
                HeaderParser headerParser = new HeaderParser();
                ResourceReader headerParserReader = this.m_rfResFile.openResource(resourceId);
                // The parser receives the resource size and this dictionary.
                headerParser.parse(headerParserReader, this.m_rfResFile.getResourceSize(resourceId), this);
                headerParserReader.close();

                this.m_keywordCount = headerParser.getKeywordCount();
                this.m_styleCount = headerParser.getStyleCount();
                this.m_indexCount = headerParser.getIndexCount();
                this.m_sizeCount = headerParser.getSizeCount();
                this.m_title = headerParser.getTitle();
                this.m_description = headerParser.getDescription();
                // Set last, so it is true only if all three resources were read.
                this.m_indexLoaded = true;

            } catch (Exception e) {
                // Only an exception whose class is exactly ClassNotFoundException is swallowed,
                // leaving m_indexLoaded false. Subclasses and every other exception propagate, and
                // m_initialized stays false.
                Class exClass = e.getClass();

                // Only a ClassNotFoundException is tolerated here
                Class toleratedClass = classNotFoundExceptionClass;
                // The Class object is looked up by name once and cached in the static field.
                if (toleratedClass == null) {
                    try {
                        toleratedClass = Class.forName("java.lang.ClassNotFoundException");
                    } catch (ClassNotFoundException cnfe) {
                        throw new NoClassDefFoundError(cnfe.getMessage());
                    }
                    classNotFoundExceptionClass = toleratedClass;
                }

                if (exClass != toleratedClass) {
                    throw e;
                }
            }

            // Reached only when everything above succeeded, so a failed load can be retried from
            // resource 0.
            this.m_initialized = true;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unchanged, checked ones included, even
            // though load declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the stored bytes at location, keeps those before the first zero byte and applies the
     * key-table replacements to them in table order. With maxEntrySize 100, 100 readable bytes and
     * the first zero at index 9, articleStartPos works out to 10 and dataLength to 9, so the
     * result is those 9 bytes after replacement. It needs load() first, since the header, the
     * buffer and the key table come from there.
     */
    public final byte[] readEntryBytes(Location location) {
        // Allocate buffer (at most the maximum entry size from the header)
        int bufferSize = this.m_hHeader.maxEntrySize;
        // Never reads past the end of the resource: near that end, the buffer is shorter than
        // maxEntrySize.
        long availableInBlock = this.m_rfResFile.getResourceSize(location.resourceId) - location.offset;
        int maxLength = (int) Math.min(bufferSize, availableInBlock);
        byte[] readBuffer = new byte[maxLength];

        // Recreate BlockReader if needed
        if (this.m_brCurrentBlock == null || this.m_brCurrentBlock.resourceId != location.resourceId) {
            this.m_brCurrentBlock = new BlockReader(this.m_rfResFile, location.resourceId, this.m_sbStreamBuffer);
        }

        // Read from block with cleanup guarantee
        try {
            this.m_brCurrentBlock.seek(location.offset);
            this.m_brCurrentBlock.read(readBuffer, 0, readBuffer.length);
        } finally {
            this.m_brCurrentBlock.release();
            this.m_brCurrentBlock = null;
        }

        // Parse headword (null-terminated)
        int nullPos = ByteUtil.indexOfZero(readBuffer);
        int headwordLength = nullPos + 1; // Include null terminator
        int articleDataSize = bufferSize - headwordLength;

        // Find end of usable data
        int reverseOffset = articleDataSize;
        // readBuffer.length never exceeds maxEntrySize, so this value is at most headwordLength
        // and the max below yields headwordLength. With length 100, maxEntrySize 100 and
        // headwordLength 10 it is 100 - 90 = 10; with length 60 it is -30, which is raised to 10.
        int articleStartPos = readBuffer.length - reverseOffset;
        articleStartPos = Math.max(articleStartPos, headwordLength);

        // Assemble final data buffer
        bufferSize = this.m_hHeader.maxEntrySize;
        byte[] finalBuffer = new byte[bufferSize];
        // Copies the tail from finalPos onward to the front of finalBuffer; in the example above,
        // finalPos is 90 and 10 bytes are copied, which the headword copy below then overwrites.
        int finalPos = Math.min(reverseOffset, readBuffer.length - 1);

        // Copy article data
        int remainingBufferSpace = finalBuffer.length;
        remainingBufferSpace = Math.min(remainingBufferSpace, readBuffer.length - finalPos);
        System.arraycopy(readBuffer, finalPos, finalBuffer, 0, remainingBufferSpace);

        // Copy headword
        int copyLength = Math.min(headwordLength, finalBuffer.length);
        // The headword and its zero go to the front of finalBuffer.
        System.arraycopy(readBuffer, 0, finalBuffer, 0, copyLength);

        // Apply the key table replacements
        int dataLength = articleStartPos - 1;
        byte[] data = finalBuffer;

        // Allocate work buffer
        byte[] workBuffer = new byte[this.m_hHeader.maxEntrySize];
        boolean dataProcessed = false;
        int tupleIndex = 0;

        // Each pair works on the output of the pairs before it, so a later pattern can match bytes
        // that an earlier replacement inserted.
        while (tupleIndex < this.m_ktKeyTable.size()) {
            ByteTuple byteTuple = (ByteTuple) this.m_ktKeyTable.elementAt(tupleIndex);
            int patternLength = byteTuple.pattern.length;
            int replacementLength = byteTuple.replacement.length;
            // outputPos is the running growth (replacementLength minus patternLength per match),
            // and dataPos is the start of the unmatched run still to copy.
            int outputPos = 0;
            int dataPos = 0;

            // 1-byte pattern
            if (patternLength == 1) {
                byte marker = byteTuple.pattern[0];
                for (int localDataPos = 0; localDataPos < dataLength; ) {
                    if (data[localDataPos] == marker) {
                        dataProcessed = true;
                        // The unmatched run from dataPos, then the replacement, are written at
                        // their input positions shifted by outputPos.
                        System.arraycopy(data, dataPos, workBuffer, dataPos + outputPos, localDataPos - dataPos);
                        System.arraycopy(byteTuple.replacement, 0, workBuffer, localDataPos + outputPos, replacementLength);
                        localDataPos += patternLength;
                        outputPos += replacementLength - patternLength;
                        dataPos = localDataPos;
                    } else {
                        localDataPos++;
                    }
                }

                // Copy remaining bytes
                if (dataProcessed) {
                    System.arraycopy(data, dataPos, workBuffer, dataPos + outputPos, dataLength - dataPos);
                    dataProcessed = false;
                    dataLength += outputPos;
                    System.arraycopy(workBuffer, 0, data, 0, dataLength);
                }
            }
            // 2-byte pattern
            else if (patternLength == 2) {
                byte markerByte1 = byteTuple.pattern[0];
                byte markerByte2 = byteTuple.pattern[1];

                int pos = 0;
                // Stops one byte early so both pattern bytes are in range; after a match the scan
                // jumps past both bytes, so matches never overlap.
                while (pos < dataLength - 1) {
                    if (data[pos] == markerByte1 && data[pos + 1] == markerByte2) {
                        dataProcessed = true;
                        System.arraycopy(data, dataPos, workBuffer, dataPos + outputPos, pos - dataPos);
                        System.arraycopy(byteTuple.replacement, 0, workBuffer, pos + outputPos, replacementLength);
                        pos += patternLength;
                        outputPos += replacementLength - patternLength;
                        dataPos = pos;
                    } else {
                        pos++;
                    }
                }

                // Copy remaining bytes
                if (dataProcessed) {
                    System.arraycopy(data, dataPos, workBuffer, dataPos + outputPos, dataLength - dataPos);
                    dataProcessed = false;
                    dataLength += outputPos;
                    System.arraycopy(workBuffer, 0, data, 0, dataLength);
                }
            } else {
                // Unsupported pattern length: fails deliberately
                workBuffer[100000] = 0;
            }

            tupleIndex++;
        }

        // Exactly dataLength bytes are returned.
        byte[] output = new byte[dataLength];
        System.arraycopy(data, 0, output, 0, dataLength);
        return output;
    }

    /**
     * Clears the header, text blocks and block index and resets m_initialized, so load must run
     * again before readEntryBytes, readEntry, search or getLetterEntry. The key table, the buffers
     * and the lists read earlier are kept.
     */
    public final void close() {
        this.m_rfResFile.close();
        this.m_initialized = false;
        this.m_biBLockIndex = null;
        this.m_tbBlocks = null;
        this.m_hHeader = null;
    }

    /**
     * Returns the key at the given block and entry as text, cut at its first zero byte. Any
     * exception is printed and yields null.
     */
    public final String readEntry(int block, int entry) {
        // stripMarkup rewrites the array that getKey returned before it is decoded.
        try {
            byte[] array = this.m_biBLockIndex.getBlock(block).getKey(entry);
            stripMarkup(array);
            // With encoding 4, the bytes are decoded first and the no-break character U+00A0
            // becomes a space afterwards.
            if (this.m_encoding == 4) {
                for (int j = 0; j < array.length; j++) {
                    if (array[j] == 0) {
                        return decodeRange(array, 0, j).replace('\240', ' ');
                    }
                }
                String s = new String(array, this.m_charSet);
                return s.replace('\240', ' ');
            } else {
                // Otherwise byte -96 becomes a space before decoding; this changes only bytes
                // ahead of the first zero.
                for (int k = 0; k < array.length; k++) {
                    switch (array[k]) {
                        case 0: // '\0'
                            return decodeRange(array, 0, k);

                        case -96:
                            array[k] = 32;
                            break;
                    }
                }

            }
            // Reached only without encoding 4, when the array holds no zero byte; the whole array
            // is decoded.
            return decode(array);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each listed letter to a base byte plus iOffset and returns any other byte unchanged.
     * Callers pass iOffset from the low three bits of an accent byte, so it lies between 0 and 7.
     * Example: 'a' (97) with offset 2 gives '\340' + 2, the byte 0xE2.
     */
    private static byte accentChar(byte b_char, int iOffset) {
        switch (b_char) {
            default:
                break;

            case 65: // 'A'
                return (byte) ('\300' + iOffset);

            case 69: // 'E'
                return (byte) ('\310' + iOffset); // È

            case 73: // 'I'
                return (byte) ('\314' + iOffset); // Ì

            case 79: // 'O'
                return (byte) ('\322' + iOffset); // Ò

            case 85: // 'U'
                return (byte) ('\331' + iOffset); // Ù

            case 89: // 'Y'
                return (byte) ('\335' + iOffset); // Ý

            case 67: // 'C'
                return (byte) ('\307' + iOffset); // Ç

            case 78: // 'N'
                return (byte) ('\321' + iOffset); // Ñ

            case 97: // 'a'
                return (byte) ('\340' + iOffset); // à

            case 101: // 'e'
                return (byte) ('\350' + iOffset); // è

            case 105: // 'i'
                return (byte) ('\354' + iOffset); // ì

            case 111: // 'o'
                return (byte) ('\362' + iOffset); // ò

            case 117: // 'u'
                return (byte) ('\371' + iOffset); // ù

            case 121: // 'y'
                return (byte) ('\375' + iOffset); // ý

            case 99: // 'c'
                return (byte) ('\347' + iOffset); // ç

            case 110: // 'n'
                return (byte) ('\361' + iOffset); // ñ

            case 115: // 's'
                return (byte) ('\337' + iOffset); // ß
		}
        return b_char;
    }

    /**
     * Cuts the key at its first byte from 0 to 30 and applies the markup that follows it, in
     * place, to the text before it. Markup codes run until a zero byte or the end of the array,
     * and codes other than 1, 2, 3, 4 and 6 are passed over. A zero is then written where the text
     * ended. Example: with text of three bytes, then code 2, then a zero, byte 0 goes through
     * ByteUtil.upperCaseChar and byte 3 becomes zero. A second call meets that zero at once and
     * leaves the array unchanged.
     */
    private void stripMarkup(byte[] pAb_text) {
        int iActivePos = 0;
        // Negative bytes count as text too, so only 0 through 30 end the text.
        for (; iActivePos < pAb_text.length && (pAb_text[iActivePos] < 0 || pAb_text[iActivePos] > 30); iActivePos++) {
        }
        int iTextLength = iActivePos;
        do {
            if (iActivePos >= pAb_text.length || pAb_text[iActivePos] == 0) {
                break;
            }
            // Codes 1 and 3 pass the whole array, markup included, to ByteUtil.toUpperCase; code 3
            // then puts the last text byte through lowerCaseChar.
            switch (pAb_text[iActivePos]) {
                case 1: // '\001'
                    ByteUtil.toUpperCase(pAb_text);
                    break;

                case 2: // '\002'
                    pAb_text[0] = ByteUtil.upperCaseChar(pAb_text[0]);
                    break;

                case 3: // '\003'
                    ByteUtil.toUpperCase(pAb_text);
                    if (iTextLength > 0) {
                        pAb_text[iTextLength - 1] = ByteUtil.lowerCaseChar(pAb_text[iTextLength - 1]);
                    }
                    break;

                // Bytes after code 4 are 1-based positions to uppercase, so a byte of 3 targets
                // index 2, and positions outside the array are ignored. A byte 46 right after a
                // position starts accent bytes, which are handled as for code 6.
                case 4: // '\004'
                    int iPos = iActivePos + 1;
                    for (; iPos < pAb_text.length && pAb_text[iPos] != 0; iActivePos++) {
                        int iTarget = pAb_text[iPos] - 1;
                        if (iTarget >= 0 && iTarget < pAb_text.length) {
                            pAb_text[iTarget] = ByteUtil.upperCaseChar(pAb_text[iTarget]);
                        }
                        iPos++;
                        if (iPos < pAb_text.length && pAb_text[iPos] == 46) {
                            pAb_text[iActivePos] = 0;
                            iActivePos = iPos;

                            int iPos2 = iPos + 1;
                            for (; iPos2 < pAb_text.length && pAb_text[iPos2] != 0; iActivePos++) {
                                int iValue = pAb_text[iPos2] & 255;
                                int iOffset = iValue & 7;
                                int iAccentPos = (iValue & 248) >> 3;
                                if (iAccentPos >= 1 && iAccentPos <= pAb_text.length) {
                                    pAb_text[iAccentPos - 1] = accentChar(
                                            pAb_text[iAccentPos - 1], iOffset);
                                }
                                iPos2++;
                            }

                            break;
                        }
                    }

                    break;

                // Each following byte up to a zero holds a 1-based position in its top five bits
                // and an accentChar offset in its low three. Byte 26 gives position 3 and offset
                // 2, so index 2 goes through accentChar with 2. Positions past the array are
                // ignored.
                case 6: // '\006'
                    int jPos = iActivePos + 1;
                    for (; jPos < pAb_text.length && pAb_text[jPos] != 0; iActivePos++) {
                        int iValue = pAb_text[jPos] & 255;
                        int iOffset = iValue & 7;
                        int iAccentPos = (iValue & 248) >> 3;
                        if (iAccentPos >= 1 && iAccentPos <= pAb_text.length) {
                            pAb_text[iAccentPos - 1] = accentChar(pAb_text[iAccentPos - 1],
                                    iOffset);
                        }
                        jPos++;
                    }

                    break;
            }
            // The cases above advance iActivePos past the bytes they consume, so this step lands
            // on the zero that ends their list and the loop stops.
            iActivePos++;
        } while (true);
        // readEntry stops decoding at this zero; when the text fills the whole array, no zero is
        // written.
        if (iTextLength < pAb_text.length)
            pAb_text[iTextLength] = 0;
    }

    /**
     * Takes the same block and entry pair that search and the move methods use.
     */
    public final Location locate(int iBlockNumber, int iEntryNum) {
        return this.m_biBLockIndex.getBlock(iBlockNumber).getLocation(iEntryNum);
    }

    /**
     * Finds the first visible entry whose key equals query, or the place where it would
     * sort. start receives the block index, end the entry within that block, and found whether the
     * key matched. The query bytes and the block data are changed in place by stripMarkup during
     * comparison.
     */
    public final MatchResult search(String query, boolean exact) {
        try {
            if (this.m_indexLoaded) {
                byte[] keyBytes;
                // Must stay in step with decodeRange: U+0430 becomes 0x430 - 0x400 + 160 = 208,
                // the byte -48, which decodeRange maps back to U+0430. Characters with no mapping
                // become 63.
                if (this.m_encoding == 1) {
                    int length = query.length();
                    keyBytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        char c = query.charAt(i);
                        if ((c >= ' ') && (c <= '~')) {
                            keyBytes[i] = ((byte)c);
                        } else if (c == '\u00a0') {
                            keyBytes[i] = -96;
                        } else if (c == '\u00ad') {
                            keyBytes[i] = -83;
                        } else if (c == '\u2116') {
                            keyBytes[i] = -16;
                        } else if (c == '\u00a7') {
                            keyBytes[i] = -3;
                        } else if (((c >= '\u0401') && (c <= '\u040c')) || ((c >= '\u040e') && (c <= '\u044f')) || ((c >= '\u0451') && (c <= '\u045c')) || ((c >= '\u045e') && (c <= '\u045f'))) {
                            keyBytes[i] = ((byte)(c - '\u0400' + 160));
                        } else {
                            keyBytes[i] = 63;
                        }
                    }
                } else {
                    // String.getBytes throws UnsupportedEncodingException for an unknown charset,
                    // and sneakyThrow passes it on.
                    keyBytes = query.getBytes(this.m_charSet);
                }
                int blockStartEntry = 0;
                int cmpResult = -1;
                MatchResult mMatch = new MatchResult();

                mMatch.found = false;
                mMatch.start = 0;
                mMatch.end = 0;
                int blockNum;
                // Blocks are tried in order until readBlock's bytes sort after the query; an equal
                // result does not stop the scan, and cmpResult keeps the last result.
                for (blockNum = 0; blockNum < this.m_biBLockIndex.getBlockCount(); blockNum++)
                {
                    byte[] blockData = readBlock(blockNum);
                    blockStartEntry = readBlockLength(blockNum);

                    cmpResult = compareKeysWithFlag(blockData, keyBytes, exact);

                    if (cmpResult > 0) {
                        break;
                    }
                }
                // The first block already sorts after the query, so the result is (0, 0), not
                // found.
                if (blockNum == 0)
                {
                    mMatch.start = 0;
                    mMatch.end = 0;
                    mMatch.found = false;

                    return mMatch;
                }
                // The loop ends either on a greater block or past the last one, so this steps back
                // to the last block tried before that.
                if ((cmpResult > 0) || (blockNum == this.m_biBLockIndex.getBlockCount())) {
                    blockNum--;
                }
                Block b = this.m_biBLockIndex.getBlock(blockNum);
                int bMax;
                // A nonzero result means the block's entries are bisected. Zero happens only when
                // the last block compared equal, and then readBlockLength gives the entry.
                if (cmpResult != 0)
                {
                    // bMax and bMin start at the last and first visible entries; each loop stops
                    // at a visible entry.
                    bMax = b.getEntryCount() - 1;

                    Location loc = b.getLocation(bMax);
                    while (loc.isHidden())
                    {
                        loc = this.m_biBLockIndex.getBlock(blockNum).getLocation(--bMax);
                    }
                    int bMin = 0;
                    loc = b.getLocation(bMin);
                    while (loc.isHidden())
                    {
                        loc = b.getLocation(++bMin);
                    }
                    int cmp;
                    do
                    {
                        // bCurr first moves back towards bMin, then forward up to bMax - 1, to
                        // land on a visible entry.
                        int bCurr = (bMin + bMax) / 2;
                        loc = b.getLocation(bCurr);
                        while ((loc.isHidden()) && (bCurr > bMin))
                        {
                            loc = b.getLocation(--bCurr);
                        }
                        loc = b.getLocation(bCurr);
                        while ((loc.isHidden()) && (bCurr < bMax - 1))
                        {
                            loc = b.getLocation(++bCurr);
                        }
                        // No visible entry was found in range, so the next visible entry after
                        // bCurr is the insertion point, reported as not found.
                        if (loc.isHidden())
                        {
                            do
                            {
                                loc = b.getLocation(++bCurr);
                            } while (loc.isHidden());
                            mMatch.start = b.getIndex();
                            mMatch.end = bCurr;
                            mMatch.found = false;

                            return mMatch;
                        }
                        // Equal ends the bisection at bCurr. Greater moves bMin past bCurr and
                        // over hidden entries, comparing again when bMin meets bMax. Less makes
                        // bCurr the new upper bound.
                        cmp = compareKeysWithFlag(keyBytes, b.getKey(bCurr), exact);
                        if (cmp == 0)
                        {
                            bMax = bCurr;
                            break;
                        }
                        if (cmp > 0)
                        {
                            bMin = bCurr + 1;
                            loc = b.getLocation(bMin);
                            while (loc.isHidden())
                            {
                                loc = b.getLocation(++bMin);
                            }
                            if (bMin == bMax)
                            {
                                cmp = compareKeysWithFlag(keyBytes, b.getKey(bMin), exact);
                            }
                        }
                        else
                        {
                            bMax = bCurr;
                        }
                    } while (bMin < bMax);
                    // bMax is now the first entry in this block that does not sort before the
                    // query.
                    mMatch.start = b.getIndex();
                    mMatch.end = bMax;
                    if (cmp != 0)
                    {
                        // A query after the block's last visible entry sorts before the next
                        // block's first visible one, as inside a block; readBlockLength gives it.
                        if ((cmp > 0) && (blockNum + 1 < this.m_biBLockIndex.getBlockCount()))
                        {
                            mMatch.start = blockNum + 1;
                            mMatch.end = readBlockLength(blockNum + 1);
                        }
                        mMatch.found = false;

                        return mMatch;
                    }
                }
                else
                {
                    bMax = blockStartEntry;
                }
                // Walk back over preceding visible entries with an equal key
                int blockIdx = b.getIndex();
                int entryIdx = bMax;
                while (true)
                {
                    mMatch.start = blockIdx;
                    mMatch.end = entryIdx;
                    while (true)
                    {
                        if (blockIdx != 0 || entryIdx != 0) {
                            if (entryIdx == 0) {
                                blockIdx--;
                                b = this.m_biBLockIndex.getBlock(blockIdx);
                                entryIdx = b.getEntryCount() - 1;
                            }
                            else
                            {
                                entryIdx--;
                            }
                            byte[] elemB = b.getKey(entryIdx);
                            if (b.getLocation(entryIdx).isHidden()) {
                                continue;
                            }
                            if (compareKeysWithFlag(elemB, keyBytes, exact) == 0) {
                                break;
                            }
                        }
                        mMatch.found = true;
                        return mMatch;
                    }
                }
            }
            // Fallback used when the optional resources did not load: compareKeys does the
            // comparing, and the query is encoded with the dictionary's charset.
            SearchContext context = new SearchContext(this, null);
            byte[] bytes = query.getBytes(this.m_charSet);
            // For codes accepted by isSpecialKey, each space byte 32 in the query becomes -96
            // before comparing.
            if (context.dictionary.isSpecialKey(context.dictionary.m_dictCode))
            {
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] == 32) {
                        bytes[i] = -96;
                    }
                }
            }
            MatchResult mMatch = new MatchResult();
            int firstEntry = 0;
            mMatch.found = false;
            mMatch.start = 0;
            mMatch.end = 0;
            int blockNum;
            // Each block's first visible key is compared with the query; the scan stops at the
            // first block whose first visible key sorts after it.
            for (blockNum = 0; blockNum < this.m_biBLockIndex.getBlockCount(); blockNum++) {
                firstEntry = 0;
                Location loc = this.m_biBLockIndex.getBlock(blockNum).getLocation(0);
                while (loc.isHidden()) {
                    loc = this.m_biBLockIndex.getBlock(blockNum).getLocation(++firstEntry);
                }
                if (compareKeys(this.m_biBLockIndex.getBlock(blockNum).getKey(firstEntry), bytes) > 0) {
                    break;
                }
            }
            // A query that sorts before the first block's first visible key is reported found at
            // that entry.
            if (blockNum == 0) {
                Location loc = this.m_biBLockIndex.getBlock(blockNum).getLocation(mMatch.end);
                while (loc.isHidden()) {
                    loc = this.m_biBLockIndex.getBlock(blockNum).getLocation(++mMatch.end);
                }
                mMatch.found = true;
                return mMatch;
            }
            Block block = this.m_biBLockIndex.getBlock(blockNum - 1);

            // firstEntry belongs to the block the loop stopped at; the bisection starts at the
            // first visible entry of the block before it.
            int bMin = 0;
            while (block.getLocation(bMin).isHidden()) {
                bMin++;
            }
            int bMax = block.getEntryCount() - 1;
            // Same bisection as the indexed path, except that an equal key sets found and goes
            // straight to the checks below, and a greater result stops skipping hidden entries at
            // bMax.
            while (true)
            {
                int bCurr = (bMin + bMax) / 2;
                Location loc = block.getLocation(bCurr);
                while ((loc.isHidden()) && (bCurr > bMin)) {
                    loc = block.getLocation(--bCurr);
                }
                loc = block.getLocation(bCurr);
                while ((loc.isHidden()) && (bCurr < bMax - 1)) {
                    loc = block.getLocation(++bCurr);
                }
                if (loc.isHidden())
                {
                    do
                    {
                        loc = block.getLocation(++bCurr);
                    } while (loc.isHidden());
                    mMatch.start = block.getIndex();
                    mMatch.end = bCurr;
                    mMatch.found = false;
                    break;
                }
                int cmpResult = compareKeys(bytes, block.getKey(bCurr));
                if (cmpResult == 0)
                {
                    bMax = bCurr;
                    mMatch.found = true;
                }
                else
                {
                    if (cmpResult > 0) {
                        bMin = bCurr + 1;
                        loc = block.getLocation(bMin);
                        while ((loc.isHidden()) && (bMin < bMax)) {
                            loc = block.getLocation(++bMin);
                        }
                    }
                    else
                    {
                        bMax = bCurr;
                    }
                    if (bMin < bMax) {
                        continue;
                    }
                }
                // getKey(bMax) is called before getLastKey and getLastKeyText are read, both here
                // and after each bMax - 1 read in the loop. The loop steps bMax back while
                // getLastKey compares equal to key bMax - 1.
                block.getKey(bMax);
                while (bMax > 0)
                {
                    byte[] elemB = block.getLastKey();
                    byte[] previous = block.getKey(bMax - 1);
                    block.getKey(bMax);
                    if (compareKeys(elemB, previous) != 0) {
                        break;
                    }
                    bMax--;
                }
                // bMax then moves forward to the next visible entry.
                loc = block.getLocation(bMax);
                while (loc.isHidden()) {
                    loc = block.getLocation(++bMax);
                }
                int queryLength = bytes.length;
                // A key text with "(1)" right after the query's length also counts as found: a
                // query of length 4 and key text "abcd(1)" give substring(4, 7) equal to "(1)".
                // queryLength counts bytes, while substring counts characters.
                if (block.getLastKeyText().length() >= queryLength + 3 && "(1)".equals(block.getLastKeyText().substring(queryLength, queryLength + 3))) {
                    mMatch.found = true;
                }
                // Otherwise, found depends on an exact compareKeys match with getLastKey, and the
                // result is (block, bMax).
                if (!mMatch.found)
                {
                    mMatch.found = (compareKeys(bytes, block.getLastKey()) == 0);
                    mMatch.start = block.getIndex();
                    mMatch.end = bMax;
                    break;
                }
                // Walks back while the previous entry's key equals the query; the result keeps the
                // last equal position, or (0, 0). Unlike the indexed path, hidden entries are not
                // skipped here.
                int blockIdx = block.getIndex();
                int entryIdx = bMax;
                do
                {
                    mMatch.start = blockIdx;
                    mMatch.end = entryIdx;
                    if (blockIdx == 0 && entryIdx == 0) {
                        break;
                    }
                    if (entryIdx == 0) {
                        blockIdx--;
                        block = this.m_biBLockIndex.getBlock(blockIdx);
                        entryIdx = block.getEntryCount() - 1;
                    } else {
                        entryIdx--;
                    }
                } while (compareKeys(block.getKey(entryIdx), bytes) == 0);
                break;
            }
            return mMatch;
        } catch (Throwable thrown) {
            // Checked exceptions, such as one for an unknown charset, leave undeclared through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public final String getDictionaryName() {
        // Name, product id and site id are read from the source's info on each call, so a source
        // must be set.
        return this.m_rfResFile.getInfo().getName();
    }

    public final int getProductId() {
        return this.m_rfResFile.getInfo().getProductId();
    }

    public final int getSiteId() {
        return this.m_rfResFile.getInfo().getSiteId();
    }

    /**
     * Returns the first KeyEntry of the first text block whose keyCode equals c, or null; it needs
     * load() and at least one text block.
     */
    public final KeyEntry getLetterEntry(char c) {
        for (int j = 0; j < this.m_tbBlocks[0].items.length; j++) {
            if (this.m_tbBlocks[0].items[j].keyCode == c) {
                return this.m_tbBlocks[0].items[j];
            }
        }
        return null;
    }

    /**
     * True for exactly three bytes before the terminating zero whose first and last bytes are
     * equal with byte 44 between them. Also true for exactly four bytes with equal first and last
     * bytes, 44 second, and 32 or -96 third.
     */
    private static boolean isSeparatorEntry(byte[] b_elements) {
        int length = ByteUtil.indexOfZero(b_elements);
        if ((length == 3) && (b_elements[0] == b_elements[2]) &&
             (b_elements[1] == 44)) {
             return true;
        }
        if ((length != 4) || (b_elements[0] != b_elements[3]) ||
             (b_elements[1] != 44) ||
             ((b_elements[2] != 32) && (b_elements[2] != -96))) {
            return false;
        }
        return true;
    }

    /**
     * Both arrays go through stripMarkup in place, so the query array that search passes is
     * changed too. flag is search's exact argument and reaches only ByteUtil.compareWithFlag.
     */
    private int compareKeysWithFlag(byte[] keyBytes1, byte[] keyBytes2, boolean flag) {

        byte[][] skipTable = g_accentAllowedSymbols;
        stripMarkup(keyBytes1);
        stripMarkup(keyBytes2);
        // For "MDoi", both keys are normalized and their sort keys extracted into 128-byte
        // buffers; an empty sort key is replaced by the key stripped with g_accentAllowedSymbols
        // and uppercased. Ties are broken by comparing the stripped keys without uppercasing.
        if ("MDoi".equals(this.m_dictCode))
        {
            ByteUtil.normalize(keyBytes1);
            ByteUtil.normalize(keyBytes2);
            byte[] resultBytes1 = new byte[128];
            byte[] resultBytes2 = new byte[128];
            ByteUtil.extractSortKey(keyBytes1, resultBytes1);
            ByteUtil.extractSortKey(keyBytes2, resultBytes2);
            if (resultBytes1[0] == 0)
            {
                ByteUtil.stripChars(keyBytes1, resultBytes1, skipTable);
                ByteUtil.toUpperCase(resultBytes1);
            }
            if (resultBytes2[0] == 0)
            {
                ByteUtil.stripChars(keyBytes2, resultBytes2, skipTable);
                ByteUtil.toUpperCase(resultBytes2);
            }
            int cmp = ByteUtil.compare(resultBytes1, resultBytes2);
            if (cmp != 0) {
                return cmp;
            }
            ByteUtil.stripChars(keyBytes1, resultBytes1, skipTable);
            ByteUtil.stripChars(keyBytes2, resultBytes2, skipTable);
            return ByteUtil.compare(resultBytes1, resultBytes2);
        }
        return ByteUtil.compareWithFlag(keyBytes1, keyBytes2, flag, this);
    }

    /**
     * Matches compareKeysWithFlag for "MDoi", minus the flag. For every other code, stripMarkup is
     * not applied. Codes outside isSpecialKey are compared after stripping with g_invalidChars
     * into 64-byte buffers. The rest are compared after stripping with g_normalTableExtended,
     * under a separator rule, with ties broken by g_accentTableExtended. "MDoi" is tested first
     * although isSpecialKey also accepts it.
     */
    private int compareKeys(byte[] p_Ab_Key1, byte[] p_Ab_Key2) {
        byte[][] g;
        if ("MDoi".equals(m_dictCode)) {
            g = g_accentAllowedSymbols;
            stripMarkup(p_Ab_Key1);
            stripMarkup(p_Ab_Key2);
            ByteUtil.normalize(p_Ab_Key1);
            ByteUtil.normalize(p_Ab_Key2);
            byte[] g_key1 = new byte[128];
            byte[] g_key2 = new byte[128];
            ByteUtil.extractSortKey(p_Ab_Key1, g_key1);
            ByteUtil.extractSortKey(p_Ab_Key2, g_key2);
            if (g_key1[0] == 0) {
                ByteUtil.stripChars(p_Ab_Key1, g_key1, g);
                ByteUtil.toUpperCase(g_key1);
            }

            if (g_key2[0] == 0) {
                ByteUtil.stripChars(p_Ab_Key2, g_key2, g);
                ByteUtil.toUpperCase(g_key2);
            }

            int iRes = ByteUtil.compare(g_key1, g_key2);
            if (iRes != 0) {
                return iRes;
            }

            ByteUtil.stripChars(p_Ab_Key1, g_key1, g);
            ByteUtil.stripChars(p_Ab_Key2, g_key2, g);
            return ByteUtil.compare(g_key1, g_key2);
        }

        if (!isSpecialKey(m_dictCode)) {
            g = g_invalidChars;
            byte[] g_key1 = new byte[64];
            byte[] g_key2 = new byte[64];
            ByteUtil.stripChars(p_Ab_Key1, g_key1, g);
            ByteUtil.stripChars(p_Ab_Key2, g_key2, g);
            return ByteUtil.compare(g_key1, g_key2);
        }
        g = g_normalTableExtended;
        byte[] g_key1 = new byte[64];
        byte[] g_key2 = new byte[64];
        ByteUtil.stripChars(p_Ab_Key1, g_key1, g);
        ByteUtil.stripChars(p_Ab_Key2, g_key2, g);
        // When the first bytes match and key 1 is a separator entry, it equals a one-byte key 2
        // and sorts before any longer one: stripped keys {7, 44, 7} and {7} give 0, while {7, 44,
        // 7} and {7, 9} give -1. The next test mirrors this for key 2.
        if ((g_key1[0] == g_key2[0]) && (isSeparatorEntry(g_key1))) {
            if ((g_key2.length < 2) || (g_key2[1] == 0)) {
                return 0;
            }
            return -1;
        }

        if ((g_key1[0] == g_key2[0]) && (isSeparatorEntry(g_key2))) {
            if ((g_key1.length < 2) || (g_key1[1] == 0)) {
                return 0;
            }
            return 1;
        }

        int iRes = ByteUtil.compare(g_key1, g_key2);
        if (iRes != 0) {
            return iRes;
        }
        // Second pass, only on a tie: the keys are stripped again with the accent table into the
        // same buffers.
        g = g_accentTableExtended;
        ByteUtil.stripChars(p_Ab_Key1, g_key1, g);
        ByteUtil.stripChars(p_Ab_Key2, g_key2, g);
        return ByteUtil.compare(g_key1, g_key2);
    }

    /**
     * The ranges use String.compareTo, so longer codes such as "XE0B7" fall inside "XE0A".."XE0M"
     * just as four-character codes do; a null code throws NullPointerException from compareTo.
     */
    public final boolean isSpecialKey(String dictCode) {
        if ((("XE0A".compareTo(dictCode) <= 0) && ("XE0M".compareTo(dictCode) >= 0)) ||
                ("MDXa".equals(dictCode)) ||
                (("XL02".compareTo(dictCode) <= 0) && ("XL09".compareTo(dictCode) >= 0)) ||
                (("XL10".compareTo(dictCode) <= 0) && ("XL16".compareTo(dictCode) >= 0)) ||
                ("MDop".equals(dictCode)) ||
                ("MDom".equals(dictCode)) ||
                ("MDob".equals(dictCode)) ||
                ("MDoi".equals(dictCode)) ||
                ("MDom".equals(dictCode)) ||
                ("MDIe".equals(dictCode)) ||
                ("MDEi".equals(dictCode)) ||
                ("MDSe".equals(dictCode)) ||
                ("MDEs".equals(dictCode))) {
            return true;
        }

        if (("MDGe".equals(dictCode)) ||
                ("MDEg".equals(dictCode)) ||
                ("MDFe".equals(dictCode)) ||
                ("MDEf".equals(dictCode)) ||
                ("MDce".equals(dictCode)) ||
                ("MCse".equals(dictCode)) ||
                ("MCes".equals(dictCode)) ||
                ("MCge".equals(dictCode)) ||
                ("MCeg".equals(dictCode)) ||
                ("MCfe".equals(dictCode)) ||
                ("MCef".equals(dictCode))) {
            return true;
        }
        return false;
    }

    /**
     * positionArr holds a block and an entry. On success both are set to the previous visible
     * entry, possibly in an earlier block, and true is returned. At (0, 0), or when nothing
     * visible lies before, it returns false and leaves the array unchanged. Example: {2, 0} moves
     * to the last entry of block 1 if that entry is visible.
     */
    public final boolean movePrevious(int[] positionArr) {
        int iBlock = positionArr[0];
        int iEntry = positionArr[1];
        if (iEntry == 0) {
            if (iBlock == 0)
                return false;
            iBlock--;
            iEntry = this.m_biBLockIndex.getEntryCount(iBlock) - 1;
        } else {
            iEntry--;
        }
        do {
            // A block with no entries gives iEntry -1 here and ends the walk with false.
            if (iBlock < 0 || iEntry < 0)
                return false;
            Location loc = this.m_biBLockIndex.getBlock(iBlock).getLocation(iEntry);
            if (!loc.isHidden()) {
                positionArr[0] = iBlock;
                positionArr[1] = iEntry;
                return true;
            }
            if (iEntry == 0) {
                if (iBlock == 0)
                    return false;
                iBlock--;
                iEntry = this.m_biBLockIndex.getEntryCount(iBlock) - 1;
            } else {
                iEntry--;
            }
        } while (true);
    }

    /**
     * Works like movePrevious but forward: it starts one past the given entry, wraps to entry 0 of
     * the next block and returns false past the last block. An empty block reached on the way also
     * ends it with false, since 0 is not below its count.
     */
    public final boolean moveNext(int[] position) {
        int blockIndex = position[0];
        int entryInBlock = position[1] + 1;
        int iTotalBlocks = this.m_biBLockIndex.getBlockCount();
        int entriesInBlock = this.m_biBLockIndex.getEntryCount(blockIndex);
        if (entryInBlock == entriesInBlock) {
            blockIndex++;
            entryInBlock = 0;
            entriesInBlock = this.m_biBLockIndex.getEntryCount(blockIndex);
        }
        do {
            if (blockIndex >= iTotalBlocks || entryInBlock >= entriesInBlock)
                return false;
            Location loc = this.m_biBLockIndex.getBlock(blockIndex).getLocation(entryInBlock);
            if (!loc.isHidden()) {
                position[0] = blockIndex;
                position[1] = entryInBlock;
                return true;
            }
            entryInBlock++;
            if (entryInBlock == entriesInBlock) {
                blockIndex++;
                entryInBlock = 0;
                entriesInBlock = this.m_biBLockIndex.getEntryCount(blockIndex);
            }
        } while (true);
    }

    /**
     * Unlike moveNext, this tests the given position first, so a visible entry leaves the array as
     * it was and returns true.
     */
    public final boolean seekForward(int[] position) {
        int blockIndex = position[0];
        int entryInBlock = position[1];
        int iTotalBlocks = this.m_biBLockIndex.getBlockCount();
        int iMaxEntriesInBlock = this.m_biBLockIndex.getEntryCount(blockIndex);
        do {
            if (blockIndex >= iTotalBlocks || entryInBlock >= iMaxEntriesInBlock)
                return false;
            Location loc = this.m_biBLockIndex.getBlock(blockIndex).getLocation(entryInBlock);
            if (!loc.isHidden()) {
                position[0] = blockIndex;
                position[1] = entryInBlock;
                return true;
            }
            entryInBlock++;
            if (entryInBlock == iMaxEntriesInBlock) {
                blockIndex++;
                entryInBlock = 0;
                iMaxEntriesInBlock = this.m_biBLockIndex.getEntryCount(blockIndex);
            }
        } while (true);
    }

    /**
     * Decodes every byte of the array, zeros included.
     */
    public final String decode(byte[] decodeB) {
        return decodeRange(decodeB, 0, decodeB.length);
    }

    /**
     * For m_encoding 1, bytes 0..127 map to themselves, four high bytes map to fixed characters,
     * and every other byte maps into the U+0400 block. Keep this in step with the encoding in
     * search.
     */
    private String decodeRange(byte[] decodeB, int offset, int length) {
        try {
            if (this.m_encoding == 1) {
                // Example: byte -48 gives 208 + 0x400 - 160 = 0x430. Bytes -96, -83, -16 and -3
                // map to the fixed characters that search produces them from.
                char[] toCharAr = new char[length];
                for (int k = 0; k < length; k++) {
                    int charInt = decodeB[k];
                    if (charInt >= 0) {
                        toCharAr[k] = (char) charInt;
                    } else if (charInt == -96) {
                        toCharAr[k] = '\240';
                    } else if (charInt == -83) {
                        toCharAr[k] = '\255';
                    } else if (charInt == -16) {
                        toCharAr[k] = '\u2116';
                    } else if (charInt == -3) {
                        toCharAr[k] = '\u00a7';
                    } else {
                        int l = charInt & 255;
                        toCharAr[k] = (char) l;
                        toCharAr[k] += '\u0400';
                        toCharAr[k] -= 160;
                    }
                }

                return new String(toCharAr);
            }
            // Other encodings decode with m_charSet; an unknown charset name throws, and
            // sneakyThrow passes that on.
            return new String(decodeB, 0, length, this.m_charSet);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable leaves unchanged; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    static {
        // Each row is a byte sequence for ByteUtil.stripChars; single-byte rows are allocated two
        // bytes long, so a zero follows their byte.
        byte[][] allowedSymbols = new byte[8][];
        byte[] entry = new byte[2];
        entry[0] = 45;
        allowedSymbols[0] = entry;
        entry = new byte[2];
        entry[0] = 39;
        allowedSymbols[1] = entry;
        entry = new byte[2];
        entry[0] = 43;
        allowedSymbols[2] = entry;
        entry = new byte[2];
        entry[0] = 46;
        allowedSymbols[3] = entry;
        entry = new byte[2];
        entry[0] = 32;
        allowedSymbols[4] = entry;
        entry = new byte[2];
        entry[0] = 95;
        allowedSymbols[5] = entry;
        entry = new byte[2];
        entry[0] = 47;
        allowedSymbols[6] = entry;
        entry = new byte[2];
        entry[0] = -96 ;
        allowedSymbols[7] = entry;

        g_accentAllowedSymbols = allowedSymbols;

        String[][] g_treeHeaders = new String[][]{{String.valueOf(32) ,""},
                                        {String.valueOf(160) ,""},
                                        {String.valueOf(46) ,""},
                                        {String.valueOf(124) ,""},
                                        {String.valueOf(39) ,""},
                                        {String.valueOf(45) ,""}};

        // Twenty-two rows: the first eight hold the same bytes as g_accentAllowedSymbols, followed
        // by ten single-byte rows and four multi-byte rows.
        byte[][] gch_table = new byte[22][];
        entry = new byte[2];
        entry[0] = 45 ;
        gch_table[0] = entry;
        entry = new byte[2];
        entry[0] = 39;
        gch_table[1] = entry;
        entry = new byte[2];
        entry[0] = 43 ;
        gch_table[2] = entry;
        entry = new byte[2];
        entry[0] = 46 ;
        gch_table[3] = entry;
        entry = new byte[2];
        entry[0] = 32 ;
        gch_table[4] = entry;
        entry = new byte[2];
        entry[0] = 95;
        gch_table[5] = entry;
        entry = new byte[2];
        entry[0] = 47 ;
        gch_table[6] = entry;
        entry = new byte[2];
        entry[0] =-96 ;
        gch_table[7] = entry;
        entry = new byte[2];
        entry[0] = 49;
        gch_table[8] = entry;
        entry = new byte[2];
        entry[0] = 50 ;
        gch_table[9] = entry;
        entry = new byte[2];
        entry[0] = 51;
        gch_table[10] = entry;
        entry = new byte[2];
        entry[0] = 52  ;
        gch_table[11] = entry;
        entry = new byte[2];
        entry[0] = 53;
        gch_table[12] = entry;
        entry = new byte[2];
        entry[0] = 54;
        gch_table[13] = entry;
        entry = new byte[2];
        entry[0] = 55;
        gch_table[14] = entry;
        entry = new byte[2];
        entry[0] = 56;
        gch_table[15] = entry;
        entry = new byte[2];
        entry[0] = 57;
        gch_table[16] = entry;
        entry = new byte[2];
        entry[0] = 48;
        gch_table[17] = entry;

        entry = new byte[4];
        entry[0] = 38 ;
        entry[1] = 97 ;
        entry[2] = 110;
        entry[3] = 100;
        gch_table[18] = entry;
        entry = new byte[3];
        entry[0] = ((byte)156);
        entry[1] = 111;
        entry[2] = 101;
        gch_table[19] = entry;
        entry = new byte[3];
        entry[0] =  ((byte)163);
        entry[1] = 108;
        entry[2] =58 ;
        gch_table[20] = entry;
        entry = new byte[2];
        entry[0] =((byte) 223 );
        entry[1] = 115 ;
        gch_table[21] = entry;
        g_normalTableExtended = gch_table;

         // Six rows, used only for the tie-breaking pass of compareKeys.
         byte[][] accentTable = new byte[6][];
         entry = new byte[2];
         entry[0] = 95 ;
         accentTable[0] = entry;
         entry = new byte[2];
         entry[0] = 39 ;
         accentTable[1] = entry;
         entry = new byte[2];
         entry[0] =  32 ;
         accentTable[2] = entry;
         entry = new byte[2];
         entry[0] =  ((byte) 160);
         accentTable[3] = entry;
         entry = new byte[4];
         entry[0] = 38;
         entry[1] = 97 ;
         entry[2] = 110 ;
         entry[3] = 100 ;
         accentTable[4] = entry;
         entry = new byte[2];
         entry[0] = ( (byte) 223 );
         entry[1] = 115 ;
         accentTable[5] = entry;

        g_accentTableExtended = accentTable;

        // One two-byte row with both bytes set, used for codes that isSpecialKey rejects.
        byte[][] invalidChars = new byte[1][];
        entry = new byte[2];
        entry[0] = -96 ;
        entry[1] = 32 ;
        invalidChars[0] = entry;
        g_invalidChars = invalidChars;

    }
}
