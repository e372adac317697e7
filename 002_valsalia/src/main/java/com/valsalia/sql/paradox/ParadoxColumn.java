/*
 * Holds one Paradox field definition on top of the common Column: its type, length, flags,
 * nullability, offset within the record, the header's field number and a raw default value. The
 * default is kept as bytes and decoded with a charset on request; getDefaultString passes a null
 * charset.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.StringCodec;

class ParadoxColumn extends com.valsalia.sql.common.Column {

    public String getDefaultString() {
        return decodeDefault(null);
    }

    public String decodeDefault(String dbcharset) {
        return StringCodec.decode(defaultValue, dbcharset);
    }

    byte[] defaultValue = null;
    int length;
    int type;
    byte flags;
    boolean nullable;
    int offset;
    // the field number that the header stores after the names
    int fieldNumber;
    boolean changed;

    protected ParadoxColumn(int cTypes, int p_length) {
        type = cTypes;
        length = p_length;
    }

    protected ParadoxColumn(ParadoxColumn data) {
        assign(data);
    }

    /**
     * Base fields are copied through copyFrom, then each field here. defaultValue is the same
     * array reference, so both columns share its bytes.
     */
    public void assign(ParadoxColumn data) {
        super.copyFrom(data);
        defaultValue = data.defaultValue;
        length = data.length;
        type = data.type;
        flags = data.flags;
        nullable = data.nullable;
        offset = data.offset;
        fieldNumber = data.fieldNumber;
        changed = data.changed;
    }
}
