package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;
import com.valsalia.sql.ColumnContainer;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.sql.TypedColumn;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A column of an Access table as a statement reads it, and the column types of an Access file:
 * the type codes it stores and the column records of a table definition. Codes 1112 (currency),
 * 1114 (OLE) and 1117 (replication id) are this driver's own.
 */
class ColumnType extends TypedColumn {
    /** The table column this accessor reads. */
    AccessColumn metadata;

    ColumnType(ColumnContainer source, int index, ColumnContainer owner, AccessColumn column, String charset) {
        super(source, index, owner, column.columnId, column.getDefaultValue(), column, charset);
        metadata = column;
    }

    private static final int[] SQL_TYPES = {Types.OTHER, Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER,
            1112, Types.REAL, Types.DOUBLE, Types.TIMESTAMP, Types.VARBINARY, Types.VARCHAR, 1114,
            Types.LONGVARCHAR, Types.OTHER, Types.OTHER, 1117, Types.NUMERIC};

    /** The SQL type of a stored type code. */
    protected static int toSqlType(byte accessType) {
        return accessType > 0 && accessType < SQL_TYPES.length ? SQL_TYPES[accessType] : Types.OTHER;
    }

    /** The stored type code of an SQL type. */
    protected static byte toAccessType(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN:
                return 1;
            case 1116:
                return 2;
            case Types.FLOAT:
                return 7;
            case Types.DATE:
            case Types.TIME:
                return 8;
            case Types.BINARY:
                return 9;
            case Types.CHAR:
                return 10;
            case Types.LONGVARBINARY:
                return 11;
            case Types.DECIMAL:
                return 16;
            default:
                for (byte i = 1; i < SQL_TYPES.length; i++) {
                    if (SQL_TYPES[i] == sqlType) {
                        return i;
                    }
                }
                return 10;
        }
    }

    /** Byte size of the fixed-length values by stored type code; 0 for the variable-length types. */
    private static final int[] FIXED_SIZES = {0, 0, 1, 2, 4, 8, 4, 8, 8, 0, 0, 0, 0, 0, 0, 16, 17};

    /**
     * Fills a column of a new table, or one added to a table, from its SQL definition, as
     * readColumn would read it back (hidden marks a fixed-length column, fixedLength a memo or OLE
     * one); text and binary columns hold up to 255 characters or bytes, a text char two bytes in
     * format 1.
     */
    protected static void describeColumn(int formatVersion, AccessColumn column, ColumnSpec spec, String charset)
            throws SQLException {
        byte code = toAccessType(spec.getType());
        column.scale = code;
        column.setName((Object) spec.getName());
        column.setType(toSqlType(code));
        column.setNullable(spec.getNullable());
        column.setAutoIncrement(spec.isAutoIncrement());
        column.setValue(spec.getDefaultValue());
        column.fixedLength = code == 11 || code == 12;
        column.hidden = !column.fixedLength && code != 9 && code != 10;
        column.unicodeCompression = formatVersion == 1 && (code == 10 || code == 12);
        int length = Math.min(spec.getSize() > 0 ? spec.getSize() : 255, 255);
        column.setSize(column.hidden || column.fixedLength ? FIXED_SIZES[code] : code == 10 && formatVersion == 1 ? length * 2 : length);
        if (code == 16) {
            column.setPrecision(spec.getSize() > 0 ? spec.getSize() : 18);
            column.setScale(spec.getScale());
        } else {
            column.setPrecision(code == 10 ? length : column.getSize());
        }
    }

    /**
     * Reads a column record of a table definition: 18 bytes in format 0 and 25 in format 1, laid
     * out as AccessDatabase.buildColumnDef writes them.
     */
    protected static void readColumn(int formatVersion, AccessColumn column, byte[] data, int ofs) {
        int extra = formatVersion == 0 ? 0 : 4;
        column.scale = data[ofs];
        int type = toSqlType(data[ofs]);
        column.setType(type);
        column.index = ByteCodec.readInt(data, ofs + 1 + extra, 2);
        column.length = ByteCodec.readInt(data, ofs + 3 + extra, 2);
        column.tableIndex = ByteCodec.readInt(data, ofs + 5 + extra, 2);
        int misc = formatVersion == 0 ? ofs + 9 : ofs + 11;
        int flags = data[formatVersion == 0 ? ofs + 13 : ofs + 15];
        column.hidden = (flags & 0x01) != 0;
        column.setAutoIncrement((flags & 0x04) != 0);
        column.fixedLength = type == Types.LONGVARCHAR || type == 1114;
        if (formatVersion == 1) {
            column.unicodeCompression = (data[ofs + 16] & 0x01) != 0;
        }
        column.id = ByteCodec.readInt(data, formatVersion == 0 ? ofs + 14 : ofs + 21, 2);
        int size = ByteCodec.readInt(data, formatVersion == 0 ? ofs + 16 : ofs + 23, 2);
        column.setSize(size);
        if (type == Types.NUMERIC) {
            column.setPrecision(data[misc]);
            column.setScale(data[misc + 1]);
        } else if (type == Types.VARCHAR && formatVersion == 1) {
            column.setPrecision(size / 2);
        } else {
            column.setPrecision(size);
        }
    }
}
