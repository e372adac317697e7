package com.valsalia.sql;

/**
 * What the optimizer knows of one condition: for each of its two sides, the path of the column
 * it names (null for a value), whether that column may drive an index (flag above 0) and its
 * name; and the path of the table the whole condition belongs to. Paths are read with
 * KeyUtil.tableOf.
 */
public class IndexRow {
    public int[][] keyColumns;
    public int[] keyFlags;
    public String[] keyNames;
    public int[] keyIds;

    public IndexRow(int[][] keyColumns, int[] keyFlags, String[] keyNames, int[] keyIds) {
        this.keyColumns = keyColumns;
        this.keyFlags = keyFlags;
        this.keyNames = keyNames;
        this.keyIds = keyIds;
    }

    /**
     * Swaps the two sides, as Condition.reset swaps the condition's children.
     */
    public void reset() {
        int[] columns = keyColumns[0];
        keyColumns[0] = keyColumns[1];
        keyColumns[1] = columns;
        int flag = keyFlags[0];
        keyFlags[0] = keyFlags[1];
        keyFlags[1] = flag;
        String name = keyNames[0];
        keyNames[0] = keyNames[1];
        keyNames[1] = name;
    }
}
