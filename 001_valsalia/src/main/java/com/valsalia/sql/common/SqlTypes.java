package com.valsalia.sql.common;

import com.valsalia.data.ValueUtil;

/**
 * The java.sql.Types code of a value an index is keyed on (see ValueUtil.typeOf).
 */
public final class SqlTypes {
    private SqlTypes() {
    }

    public static int typeOf(Object value) {
        return ValueUtil.typeOf(value);
    }
}
