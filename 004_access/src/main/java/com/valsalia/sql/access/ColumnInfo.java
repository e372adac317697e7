/*
 * Presents one index encoder of a table definition as IndexInfo, sized by the table's field count;
 * offset, name and size are read straight from that encoder.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ByteUtil;
import com.valsalia.sql.IndexInfo;

class ColumnInfo extends IndexInfo {
    protected RowEncoder columnDef;

    protected ColumnInfo(TableDefinition2 administrationNames, int entryIndex) {
        super(administrationNames.fieldCount);
        // entryIndex must lie within the encoders array, or ArrayIndexOutOfBoundsException is
        // thrown.
        columnDef = administrationNames.indexInfo.encoders[entryIndex];
    }

    protected int getOffset(int query) {
        return columnDef.columnIndexes[query];
    }

    public int getOffsetValue(int index) {
        return ByteUtil.indexOf(columnDef.columnIndexes, index);
    }

    protected String getName() {
        return columnDef.queryKey;
    }

    protected int getSize() {
        return columnDef.count;
    }
}
