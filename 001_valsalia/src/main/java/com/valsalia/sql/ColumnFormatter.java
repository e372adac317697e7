package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Gives a date, time or timestamp column its value format.
 */
public final class ColumnFormatter {
    private ColumnFormatter() {
    }

    /**
     * Sets the column's format to the given one, or, when that is null, to the context's pattern
     * for the type (none without a context).
     */
    public static void applyDefaultFormat(Column column, int type, Object format, FormatContext context) {
        if (format == null && context != null) {
            format = context.formatFor(type);
        }
        column.setColumnFormat(format);
    }
}
