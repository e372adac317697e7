package com.valsalia.sql.access;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.CacheEntry;
import com.valsalia.global.Constants;
import com.valsalia.global.SQLState;
import com.valsalia.storage.DataStore;
import com.valsalia.global.ByteCodec;

import java.sql.SQLException;

/**
 * Represents an Access database page.
 */
abstract class Page extends CacheEntry {
    /**
     * First byte of a page. PAGE_TYPE_INDEX is -1, so it matches a stored 0xFF read as a signed
     * byte.
     */
    static final byte PAGE_TYPE_INDEX = -1;            // Index page
    static final byte PAGE_TYPE_ZERO = 0;            // Zero page
    static final byte PAGE_TYPE_DATA = 1;            // Data page (row data)
    static final byte PAGE_TYPE_TABLE_DEF = 2;        // Table definition page
    static final byte PAGE_TYPE_INDEX_NODE = 3;        // Index node page
    static final byte PAGE_TYPE_LEAF_NODE = 4;        // Leaf node page
    static final byte PAGE_TYPE_USAGE_MAP = 5;        // Usage map
    /**
     * Access object type.
     */
    static final int OBJ_TYPE_FORM = 0;
    static final int OBJ_TYPE_TABLE = 1;
    static final int OBJ_TYPE_MACRO = 2;
    static final int OBJ_TYPE_RESERVED_NAME = 3;
    static final int OBJ_TYPE_REPORT = 4;
    static final int OBJ_TYPE_VIEW = 5;
    static final int OBJ_TYPE_LINKED_TABLE = 6;
    static final int OBJ_TYPE_MODULE = 7;
    static final int OBJ_TYPE_RELATIONSHIP = 8;
    static final int OBJ_TYPE_UNKNOWN_9 = 9;
    static final int OBJ_TYPE_UNKNOWN_10 = 10;
    static final int OBJ_TYPE_DATABASE = 11;
    static final int OBJ_TYPE_UNKNOWN_12 = 12;
    static final int UNKNOWN_TYPE = -1;
    /**
     * Object type names.
     */
    private static final String[] OBJECT_TYPE_NAMES =
            new String[]{"Form", "TABLE", "Macro", "RESERVED NAME", "Report", "VIEW", "LINKED TABLE", "Module",
                         "Relationship", "Unknown 9", "Unknown 10", "Database"};
    /**
     * Usage map holding its bitmap inline.
     */
    static final int MODE_NONE = 0;
    /**
     * Usage map referencing separate map pages.
     */
    static final int MODE_ONE = 1;
    /**
     * getBytes() uses the platform default charset. The text is plain ASCII, so it gives the same
     * bytes on ASCII-compatible defaults.
     */
    static final byte[] JET_SIGNATURE = "Standard Jet DB".getBytes();
    static final byte BYTE_CHAR_N = (byte) 'N';
    static final byte BYTE_CHAR_S = (byte) 'S';
    /**
     * Page header size ({@value}).
     */
    protected static final int HEADER_SIZE = 0x000C;
    /**
     * The page number.
     */
    int pageNumber;
    /**
     * The page type.
     */
    byte pageType;
    /**
     * The database format version.
     */
    int formatVersion;
    /**
     * The database page size.
     */
    int pageSize;
    /**
     * Inner page data.
     */
    byte[] pageData;
    /**
     * Maximum nesting depth when a page is loaded from a parent page.
     */
    protected static final int MAX_RECURSION_DEPTH = 0xFF;
    /**
     * 0 for a page not loaded from a parent; initFromParent sets it to the parent depth plus one.
     */
    protected int recursionDepth = 0;
    /**
     * Buffer of 2K.
     */
    protected static final int BUFFER_SIZE_2K = 2 * 1024;
    /**
     * Buffer of 4K.
     */
    protected static final int BUFFER_SIZE_4K = 4 * 1024;

    /**
     * The string representation of a page type.
     *
     * @param pageType the page type.
     * @return a string representation.
     */
    protected static String pageTypeName(final byte pageType) {
        // Any unlisted type, including PAGE_TYPE_ZERO, yields the generic "page".
        switch (pageType) {
            case PAGE_TYPE_INDEX:
                return "index page";
            case PAGE_TYPE_DATA:
                return "data page";
            case PAGE_TYPE_TABLE_DEF:
                return "table definition page";
            case PAGE_TYPE_INDEX_NODE:
                return "index node page";
            case PAGE_TYPE_LEAF_NODE:
                return "leaf node page";
            case PAGE_TYPE_USAGE_MAP:
                return "usage map page";
            default:
                return "page";
        }
    }

    /**
     * The string description of an object type.
     *
     * @param objectType the object type. OBJ_TYPE_XXX.
     * @return a string representation.
     */
    protected static String objectTypeName(int objectType) {
        try {
            // Any value outside 0..11, including UNKNOWN_TYPE and OBJ_TYPE_UNKNOWN_12, falls back
            // to the text built in the catch.
            return OBJECT_TYPE_NAMES[objectType];
        } catch (ArrayIndexOutOfBoundsException e) {
            return new StringBuffer().append("Unkown ").append(objectType).toString();
        }
    }

    // Checks recursive pages.

    /**
     * Loads from parent's information.
     *
     * @param parent,     the parent.
     * @param myPageNum,  my page number.
     * @param dataLength, the page data.
     */
    protected void initFromParent(final Page parent, final int myPageNum, final byte[] dataLength)
            throws SQLException {
        // Depth grows by one per nesting level. A chain of pages leading back to itself fails once
        // depth passes 255, naming the parent page.
        recursionDepth = parent.recursionDepth + 1;
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw SQLState.SQLException(new StringBuffer().append("Found some recursive information at page ").append(
                    parent.pageNumber).toString(), 143360);
        }
        // Format version and page size are inherited from the parent. The given array becomes
        // pageData as is, without a copy.
        formatVersion = parent.formatVersion;
        pageSize = parent.pageSize;
        pageNumber = myPageNum;
        pageData = dataLength;
    }

    /**
     * Two Page objects are the same if their page numbers (returned by {@link #pageNumber}) are the
     * same.
     *
     * @param object, the object.
     * @return true if the object is the same as the obj argument; false otherwise.
     */
    public boolean equals(final Object object) {
        // Equality is by page number only, and a boxed Number with the same int value also
        // matches.
        if (object instanceof Page) {
            return pageNumber == ((Page) object).pageNumber;
        }
        if (object instanceof Number) {
            return pageNumber == ((Number) object).intValue();
        }
        return false;
    }

    /**
     * Returns a hash code for the page.
     *
     * @return a hash code value for the page.
     * @see #equals(java.lang.Object)
     */
    public int hashCode() {
        // Equal to Integer.hashCode of the same number, so a Page and its Integer page number hash
        // alike.
        return pageNumber;
    }

    /**
     * Decode the text content.
     *
     * @param byteData      the byte data.
     * @param cachedIndexes whether a leading 0xFF 0xFE marker selects compressed text.
     * @return the char array.
     */
    protected static char[] decodeText(final byte[] byteData, final boolean cachedIndexes) {
        // null in gives null out.
        return byteData == null ? null : decodeTextRange(byteData, 0, byteData.length, cachedIndexes);
    }

    /**
     * Decode the text content in a given range.
     *
     * @param mapData        the byte data.
     * @param encoding       the start offset.
     * @param storedLength   the length.
     * @param replaceUnicode whether a leading 0xFF 0xFE marker selects compressed text.
     * @return a decoded char array.
     */
    protected static char[] decodeTextRange(final byte[] mapData, int encoding, int storedLength, final boolean
            replaceUnicode) {
        // Compressed text is the bytes 0xFF 0xFE (signed -1, -2) followed by characters. Decoding
        // starts at one byte per char, and each zero byte switches to or from two bytes per char.
        // Example: FF FE 41 42 decodes to "AB".
        if (replaceUnicode && storedLength >= 2 && mapData[encoding] == -1 && mapData[
                encoding + 1] == -2) {
            encoding += 2;
            storedLength -= 2;
            final StringBuilder result = new StringBuilder(storedLength);
            // A zero byte toggles between one-byte and two-byte characters.
            boolean compress = true;
            for (int i = 0; i < storedLength; ++i) {
                if (mapData[encoding + i] == 0) {
                    compress = !compress;
                    continue;
                }
                if (compress) {
                    result.append((char) (mapData[encoding + i] & 0xFF));
                    continue;
                }
                // If the array ends inside a two-byte char, its one remaining byte is used and
                // decoding stops.
                try {
                    result.append((char) ByteCodec.readInt(mapData, encoding + i, 2));
                    ++i;
                } catch (ArrayIndexOutOfBoundsException ex) {
                    result.append((char) ByteCodec.readInt(mapData, encoding + i, 1));
                    break;
                }
            }
            return result.toString().toCharArray();
        }
        // Without the marker or the flag, text is two bytes per char and an odd trailing byte is
        // dropped. Example: storedLength 5 gives 2 chars.
        final int len = storedLength / 2;
        final char[] t = new char[len];
        for (int i = 0; i < len; ++i) {
            try {
                t[i] = (char) ByteCodec.readInt(mapData, encoding + (i << 1), 2);
            } catch (ArrayIndexOutOfBoundsException ex2) {
                t[i] = (char) ByteCodec.readInt(mapData, encoding + (i << 1), 1);
                break;
            }
        }
        return t;
    }

    /**
     * Whether the data starts with the 0xFF 0xFE marker.
     *
     * @param data the byte data.
     * @return true if it has the marker.
     */
    protected static boolean hasUnicodeBom(final byte[] data) {
        // Needs at least two bytes; -1 and -2 are 0xFF and 0xFE as signed bytes.
        return data.length > 1 && data[0] == -1 && data[1] == -2;
    }

    /**
     * Encode a string.
     *
     * @param str the string.
     * @return a byte array.
     */
    protected static byte[] encodeString(final String str) {
        // null gives an empty array, unlike decodeText, which returns null.
        if (str == null) {
            return Constants.EMPTY_BYTES;
        }
        // Two bytes per char, low byte first: 'A' (0x0041) becomes 41 00.
        final byte[] mapData = new byte[str.length() << 1];
        for (int i = 0; i < str.length(); ++i) {
            final char ch = str.charAt(i);
            mapData[i << 1] = (byte) ch;
            mapData[(i << 1) + 1] = (byte) (ch >>> 8);
        }
        return mapData;
    }

    /**
     * Encode the chars.
     *
     * @param chars the chars.
     * @return the encoded result byte array.
     */
    protected static byte[] encodeChars(final char[] chars) {
        // null gives an empty array.
        return chars == null ? Constants.EMPTY_BYTES : encodeCharRange(chars, 0, chars.length);
    }

    /**
     * Encode the character range.
     *
     * @param mapData the data.
     * @param start   the start index.
     * @param length  the length.
     * @return the byte data.
     */
    private static byte[] encodeCharRange(final char[] mapData, final int start, final int length) {
        final byte[] data = new byte[length << 1];
        for (int i = 0; i < length; ++i) {
            final char ch = mapData[start + i];
            data[i << 1] = (byte) ch;
            data[(i << 1) + 1] = (byte) (ch >>> 8);
        }
        return data;
    }

    /**
     * Encode the column text.
     *
     * @param chars  the chars.
     * @param column the column.
     * @return the encoded result byte array.
     */
    protected static byte[] encodeColumnText(final char[] chars, final AccessColumn column) {
        // null passes through as null.
        return chars == null ? null : encodeColumnTextRange(chars, 0, chars.length, column);
    }

    /**
     * Encode the column text in a range, compressed when that is allowed and shorter.
     *
     * @param charValues the values.
     * @param start      the start index.
     * @param length     the length.
     * @param column     the column.
     * @return the encoded byte array.
     */
    private static byte[] encodeColumnTextRange(final char[] charValues, final int start, final int length,
                                                final AccessColumn column) {
        // Compression is only tried for columns with unicodeCompression or of type -1, and never
        // for hidden columns. Type -1 also needs length under 510; other types need a column
        // length over 2.
        if (column.unicodeCompression || column.getType() == -1) {
            if (!column.hidden) {
                boolean canCompressed = false;
                switch (column.getType()) {
                    case -1:
                        if (length < 510) {
                            canCompressed = true;
                            break;
                        }
                        break;
                    default:
                        if (column.getSize() > 2) {
                            canCompressed = true;
                            break;
                        }
                        break;
                }
                if (canCompressed) {
                    // Capacity is the plain size plus the 2 marker bytes.
                    final DataBuffer arrayBuilder = new DataBuffer((length << 1) + 2);
                    boolean compress = true;
                    arrayBuilder.writeByte((byte) -1);
                    arrayBuilder.writeByte((byte) -2);
                    int i;
                    // Stops at any char whose low byte is zero, such as U+0100, because a zero
                    // byte is the mode toggle. The loop then ends with i < length, and plain
                    // encoding is used.
                    for (i = 0; i < length; ++i) {
                        final char ch = charValues[start + i];
                        if ((ch & 0xFF) == 0) {
                            break;
                        }
                        // Chars up to 0xFF take one byte, and a toggle byte is written only when
                        // the mode actually changes.
                        if ((ch & 0xFF00) == 0) {
                            if (!compress) {
                                compress = true;
                                arrayBuilder.writeByte((byte) 0);
                            }
                            arrayBuilder.writeByte((byte) (ch & 0xFF));
                        } else {
                            if (compress) {
                                compress = false;
                                arrayBuilder.writeByte((byte) 0);
                            }
                            arrayBuilder.writeByte((byte) (ch & 0xFF));
                            arrayBuilder.writeByte((byte) (ch >>> 8));
                        }
                    }
                    // The compressed form is kept only if every char was encoded and it saves at
                    // least 2 bytes. Example: "ABC" compresses to 5 bytes against 6 plain, so
                    // plain is used; "ABCD" compresses to 6 against 8, so compressed is used.
                    if (i == length && ((length << 1) - arrayBuilder.size()) >= 2) {
                        switch (column.getType()) {
                            case -1:
                                // For type -1 the compressed result must also be under 256 bytes.
                                if (arrayBuilder.size() < 256) {
                                    return arrayBuilder.toByteArray();
                                }
                                break;
                            default:
                                return arrayBuilder.toByteArray();
                        }
                    }
                }
            }
        }
        return encodeCharRange(charValues, start, length);
    }

    /**
     * Writes the current page.
     *
     * @param writer, the data writer.
     */
    protected void writePage(final DataStore writer) throws SQLException {
        // The whole page goes at byte offset pageNumber*pageSize, e.g. page 3 of 4096 bytes at
        // 12288. pageData must hold at least pageSize bytes.
        writer.writeAt(pageNumber * pageSize, pageData, 0, pageSize);
    }

    /**
     * Writes a range of the current page.
     *
     * @param writer,     the data writer.
     * @param startIndex, the start index (offset) in the current page for writing.
     * @param size,       the size to write out. Number of bytes counted up from the start index.
     */
    protected void writePageRange(final DataStore writer, final int startIndex, final int size) throws SQLException {
        // The same startIndex is applied to both the file position and pageData.
        writer.writeAt(pageNumber * pageSize + startIndex, pageData, startIndex, size);
    }
}
