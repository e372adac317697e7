package com.valsalia.sql;

import com.valsalia.data.RowData;
import com.valsalia.data.ValueHolder;
import com.valsalia.global.Bindings;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * A temporary index: the row numbers of a source under the values of its target, a column of the
 * source. RowHandle fills it and keeps it in step with row changes.
 */
public abstract class ResultSink {
    protected Object target;

    protected ResultSink(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Binds the target to the handle's row accessor, then fills the sink with the source's rows.
     */
    public void prepare(RowHandle handle, OpenOptions options, String encoding, boolean preserve)
            throws SQLException {
        bind(handle.owner, handle.rowHandler);
        handle.populate(this, options, encoding, preserve);
    }

    /**
     * Runs the sink once it is filled; an index has nothing left to run.
     */
    public void execute(Bindings bindings, RowData skip, Object[] metadata) throws SQLException {
    }

    public abstract void insert(Object value, int row, String encoding) throws SQLException;

    public abstract void delete(Object value, int row, String encoding) throws SQLException;

    /**
     * The rows whose target equals value.
     */
    public abstract int[] getRows(Object value, String encoding) throws SQLException;

    public abstract void close();

    /**
     * Finds the target's column in the source (by name, or the Column itself) and binds a
     * ValueHolder for it to the accessor; a query's columns are read by name.
     */
    private void bind(Object source, ColumnContainer rows) throws SQLException {
        Object key = target instanceof ValueHolder ? ((ValueHolder) target).getValue() : target;
        Column column = key instanceof Column ? (Column) key : null;
        String name = column != null ? column.getName() : String.valueOf(key);
        int position = -1;
        int count = source instanceof ColumnTable ? ((ColumnTable) source).columnCount()
                : source instanceof TableOwner ? ((TableOwner) source).columnCount()
                : source instanceof BaseTable ? ((BaseTable) source).getColumnCount() : 0;
        for (int i = 0; i < count && position < 0; i++) {
            Column c = source instanceof ColumnTable ? ((ColumnTable) source).getColumn(i)
                    : source instanceof TableOwner ? ((TableOwner) source).getColumnMeta(i)
                    : ((BaseTable) source).getColumn(i);
            if (c == column || (c != null && name.equalsIgnoreCase(c.getName()))) {
                column = c;
                position = i;
            }
        }
        if (position < 0 && !(rows instanceof QueryHandler)) {
            throw SQLState.SQLException("Failed to find column " + name + " for a temporary index.", 139264);
        }
        ValueHolder holder = target instanceof ValueHolder ? (ValueHolder) target : new ValueHolder(target);
        holder.bind(rows, column, position);
        target = holder;
    }
}
