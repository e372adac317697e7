package com.valsalia.sql.access;

import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

class CatalogName {

    /** Either a String or the raw name bytes. */
    private Object name;
    int flags;
    int kind;
    int flagBits;
    String schema;
    String owner;
    String table;
    int ordinal;
    byte[] rawName;
    TableDefinition2 database;

    /**
     * Gets the entry name with a given character set.
     *
     * @param charsetName, the character set name for decoding raw name bytes.
     */
    public String getName(final String charsetName) {
        // Raw bytes are decoded on every call; for a String, charsetName is ignored.
        return (name instanceof String) ? (String) name : StringCodec.decode((byte[]) name, charsetName);
    }

    /**
     * Sets the entry name from a String, a byte array or a char array.
     */
    public void setName(final Object nameValue) throws SQLException {
        if (nameValue instanceof String || nameValue instanceof byte[]) {
            name = nameValue;
        } else if (nameValue instanceof char[]) {
            // char arrays are converted. Any other type, null included, is rejected.
            name = new String((char[]) nameValue);
        } else {
            throw SQLState.SQLException(new StringBuffer().append("Inner error: unexpected catalog name object type ")
                                                       .append(ValueConverter.toText(nameValue, null)).toString(), 139264);
        }
    }

    protected String getTypeName() {
        // kind 1 is OBJ_TYPE_TABLE. A table with either bit of mask 0x80000002 set is reported as
        // a system table.
        if (kind == 1 && (flagBits & 0x80000002) != 0) {
            return "SYSTEM TABLE";
        }
        return Page.objectTypeName(kind);
    }
}
