package com.valsalia.sql;

import com.valsalia.global.Bindings;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * Builds indexes over a source's rows.
 */
public class IndexBuilder {

    /**
     * Builds the temporary index sink on source through handle: the handle is tied to the source,
     * then attaches the sink, which fills it from the rows that accessor reads.
     */
    public static void build(ColumnContainer rows, Object source, String name, RowHandle handle,
            ResultSink sink, Object target, Object bindings) throws SQLException {
        OpenOptions options = sink instanceof SpillSink ? ((SpillSink) sink).options : new OpenOptions();
        handle.owner = source;
        handle.attach(sink, (Bindings) bindings, null, new Object[] {name, target}, options,
                options.encoding, true);
    }
}
