package com.valsalia.data;

/**
 * A value an index is keyed on: a column (by name or as a Column) or a constant. Once bound, it
 * reads the column from the row accessor it is bound to.
 */
public class ValueHolder {
    private final Object value;
    private Object accessor;
    private Object column;
    private int position = -1;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Binds the holder to a row accessor and the column (and its position) it reads there.
     */
    public void bind(Object accessor, Object column, int position) {
        this.accessor = accessor;
        this.column = column;
        this.position = position;
    }

    public Object getAccessor() {
        return accessor;
    }

    public Object getColumn() {
        return column != null ? column : value;
    }

    public int getPosition() {
        return position;
    }
}
