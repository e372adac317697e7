package com.valsalia.sql.paradox;

import com.valsalia.global.TextCodec;

/**
 * The Paradox field description. assign copies every field, and the default value array is shared
 * rather than copied.
 */
class ParadoxColumn extends com.valsalia.sql.common.Column {

    public String getDefaultString() {
        return decodeDefault(null);
    }

    /**
     * The default is kept as raw bytes and decoded only when asked for. getDefaultString passes a
     * null charset.
     */
    public String decodeDefault(String dbcharset) {
        return TextCodec.decode(defaultValue, dbcharset);
    }

    byte[] defaultValue = null;
    int length;
    int type;
    byte flags;
    boolean nullable;
    int offset;

    protected ParadoxColumn(int cTypes, int p_length) {
        type = cTypes;
        length = p_length;
    }

    protected ParadoxColumn(ParadoxColumn data) {
        assign(data);
    }

    public void assign(ParadoxColumn data) {
        super.copyFrom(data);
        defaultValue = data.defaultValue;
        length = data.length;
        type = data.type;
        flags = data.flags;
        nullable = data.nullable;
        offset = data.offset;
    }
}
