package com.valsalia.data.export.columns;

import com.valsalia.data.export.datatypes.TypeSpec;

/**
 * A column of a target table, whose type and size a column mapping may change.
 */
public interface TargetColumn extends ColumnMetadata {

    /** A disabled column is left out of the target table. */
    void setEnabled(boolean enabled);

    void setRange(TypeSpec type, int precision, int scale);
}
