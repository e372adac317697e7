package com.valsalia.sql;

import com.valsalia.data.ValueHolder;

/**
 * Makes the values an index is keyed on from their text.
 */
public class ValueFactory {

    /**
     * Kind 1: a reference to the column or expression named text.
     */
    public static Object create(int kind, String text, String encoding, String tempDir) {
        return kind == 1 ? new ValueHolder(text) : text;
    }
}
