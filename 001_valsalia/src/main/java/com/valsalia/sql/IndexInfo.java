package com.valsalia.sql;

import com.valsalia.expression.Condition;
import com.valsalia.global.ObjectVector;

/**
 * The conditions the optimizer hands to one index, by table column: whether a column has one, its
 * operator and its value. Subclasses map key positions to table columns.
 */
public abstract class IndexInfo {
    public boolean[] matched;
    /**
     * The operator of each column's condition.
     */
    public int[] columnIndexes;
    public Object[] values;

    protected IndexInfo(int columnCount) {
        matched = new boolean[columnCount];
        columnIndexes = new int[columnCount];
        values = new Object[columnCount];
    }

    /**
     * Takes the condition the optimizer matched at key position i: its operator and its value
     * (the right child, once the indexed column is on the left).
     */
    public void addEntry(int i, Object condition, IndexRow row) {
        Condition c = (Condition) condition;
        int column = getOffset(i);
        matched[column] = true;
        columnIndexes[column] = c.operator;
        values[column] = c.rightChild;
    }

    /**
     * Puts the index search back among the table's conditions, as one condition of operator 2
     * whose operands are the filter, with a row that no later optimizer pass takes up and that
     * names the index.
     */
    public void applyFilter(Filter filter, int tableNo, ObjectVector conditions, ObjectVector rows, int mode) {
        conditions.add(new Condition(2, filter));
        rows.add(new IndexRow(null, null, new String[] {getName()}, new int[] {tableNo}));
    }

    /**
     * The table column at key position i.
     */
    protected abstract int getOffset(int i);

    protected abstract String getName();

    /**
     * The size of the index key.
     */
    protected abstract int getSize();
}
