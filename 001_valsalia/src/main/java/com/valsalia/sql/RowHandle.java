/*
 * Keeps a set of result sinks, mostly temporary column indexes, in step with one data source, and
 * builds those indexes on request. The private constructor picks a row handler from the source's
 * runtime type. convertValue loads a raw row into that handler and then evaluates a sink's target
 * against it. The event methods pass row inserts, deletes and changes to every attached sink, but
 * only once attach has set the active flag. populate scans the whole source into one sink, either
 * inserting keys directly or spilling encoded keys to a record file. The static ensureIndex and
 * buildIndexes create the handle on demand, pick the sink kind from row-count estimates, and
 * record each new index in the source's index table and sink list.
 */
package com.valsalia.sql;

import com.valsalia.storage.OpenOptions;
import com.valsalia.collection.KeyList;
import com.valsalia.data.RecordBuilder;
import com.valsalia.data.RowData;
import com.valsalia.data.StreamValue;
import com.valsalia.data.ValueHolder;
import com.valsalia.data.ValueUtil;
import com.valsalia.global.Bindings;
import com.valsalia.global.FileTable;
import com.valsalia.global.Layout;
import com.valsalia.global.RecordCodec;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;
import java.sql.ResultSet;
import com.valsalia.sql.common.SqlTypes;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Instances come only from the private constructor, which the static index builders call when a
 * source has no handle yet; the new handle is then stored on that source.
 */
public class RowHandle extends SqlHandleBase {

    //~ Static fields/initializers ---------------------------------------------

    private static final int TYPE_TABLE = 0;
    /**
     * Kind codes set once by the constructor. convertValue and populate act only on TYPE_TABLE and
     * TYPE_DATA, so for query and index sources no row is loaded and populate adds nothing.
     */
    private static final int TYPE_QUERY = 1;
    private static final int TYPE_INDEX = 2;
    private static final int TYPE_DATA  = 3;

    //~ Instance fields --------------------------------------------------------

    private int           kind;
    /**
     * Kept as the original object so populate can cast it back to Table or TableObject according
     * to kind.
     */
    private Object        source;
    /**
     * Shared by all sinks of this handle; convertValue locks it so that loading a row and
     * evaluating a target against that row happen as one step.
     */
    protected ColumnContainer rowHandler = null;
    /**
     * Sinks that receive row events. close sets this to null after closeSinks has cleared active,
     * so the event methods, which test active first, never walk the null list.
     */
    protected FileTable   sinks = new FileTable();
    /**
     * Set by attach and cleared by closeSinks; while it is false the event methods return without
     * touching any sink.
     */
    protected boolean     active = false;

    //~ Constructors -----------------------------------------------------------

    private RowHandle( Object source ) {
        this.source = source;

        // The first matching test decides the kind. A source that is none of Table, ResultSet or
        // BaseTable is cast to TableObject, which throws ClassCastException for any other type.
        if( source instanceof Table ) {
            kind       = TYPE_TABLE;
            rowHandler = new TableRowSource( (Table)source );
        } else if( source instanceof ResultSet ) {
            kind       = TYPE_QUERY;
            rowHandler = new QueryHandler( (ResultSet)source );
        } else if( source instanceof BaseTable ) {
            kind       = TYPE_INDEX;
            rowHandler = new IndexHandler( (BaseTable)source );
        } else {
            kind       = TYPE_DATA;
            rowHandler = new DataHandler( (TableObject)source );
        }
    }

    //~ Methods ----------------------------------------------------------------

    public synchronized void close(  ) {

        // A null list marks the handle as closed, so a second call does nothing; the first call
        // closes every sink and also drops the owner reference.
        if( sinks != null ) {
            closeSinks(  );
            sinks = null;
            owner = null;
        }
    }

    /**
     * Closes each sink but leaves them all in the list. It reads sinks directly, so it must not be
     * called after close has set that field to null.
     */
    public synchronized void closeSinks(  ) {

        for( int i = 0; i < sinks.size(  ); i++ ) {
            ( (ResultSink)sinks.get( i ) ).close(  );
        }

        active = false;
    }

    /**
     * Reports a new or updated row as an insert into each sink, building the key separately per
     * sink because each sink has its own target.
     */
    public synchronized void onUpdate( int row, Object data, int length,
                                       String encoding ) throws SQLException {

        if( active ) {

            for( int i = 0; i < sinks.size(  ); i++ ) {
                ResultSink sink = (ResultSink)sinks.get( i );
                sink.insert( convertValue( sink, row, data, length, encoding ),
                             row, encoding );
            }
        }
    }

    /**
     * Mirrors onUpdate but removes the row's entry from each sink; nothing happens before attach
     * or after closeSinks.
     */
    public synchronized void onDelete( int row, Object data, int length,
                                       String encoding ) throws SQLException {

        if( active ) {

            for( int i = 0; i < sinks.size(  ); i++ ) {
                ResultSink sink = (ResultSink)sinks.get( i );
                sink.delete( convertValue( sink, row, data, length, encoding ),
                             row, encoding );
            }
        }
    }

    /**
     * Passes this handle's own sink list to onChangeAll, which does the work under the handle's
     * lock.
     */
    public void onChange( int row, Object oldValue, int oldLength,
                          Object newValue, int newLength,
                          String encoding ) throws SQLException {
        onChangeAll( sinks, row, oldValue, oldLength, newValue, newLength,
                     encoding );
    }

    /**
     * Each sink first loses the entry built from the old value and then gains the one built from
     * the new value, both under the same row number, so it sees a change as a delete followed by
     * an insert. The list passed in can be any set of sinks, not only this handle's.
     */
    public synchronized void onChangeAll( FileTable newSinks, int row,
                                          Object oldValue,
                                          int oldLength, Object newValue,
                                          int newLength,
                                          String encoding ) throws SQLException {

        if( active ) {

            for( int i = 0; i < newSinks.size(  ); i++ ) {
                ResultSink sink = (ResultSink)newSinks.get( i );
                sink.delete( convertValue( sink, row, oldValue, oldLength,
                                           encoding ), row, encoding );
                sink.insert( convertValue( sink, row, newValue, newLength,
                                           encoding ), row, encoding );
            }
        }
    }

    /**
     * The handle's lock is held throughout, so event calls from other threads wait until the sink
     * has been prepared and executed; active then stays set for all attached sinks until
     * closeSinks.
     */
    public synchronized void attach( ResultSink sink, Bindings bindings,
                                     RowData skip, Object[] metadata,
                                     OpenOptions options, String encoding,
                                     boolean preserve )
                              throws SQLException {
        sink.prepare( this, options, encoding, preserve );
        active = true;
        sink.execute( bindings, skip, metadata );
    }

    /**
     * For table sources the row is loaded as a byte array with its length, and for data sources as
     * an Object array; the sink's target is then evaluated by ValueUtil.convert. For query and
     * index sources no row is loaded, so the target sees whatever the handler already holds. An
     * array of the wrong type for the kind throws ClassCastException.
     */
    private Object convertValue( ResultSink sink, int row, Object data,
                                 int length, String encoding )
                          throws SQLException {
        Object value;

        // setRow overwrites the handler's single current row, so without this lock two sinks
        // converting different rows at once could each evaluate against the other's row.
        synchronized( rowHandler ) {

            switch( kind ) {

            case TYPE_TABLE:
                ( (TableRowSource)rowHandler ).setRow( row, (byte[])data, length );

                break;

            case TYPE_DATA:
                ( (DataHandler)rowHandler ).setRow( row, (Object[])data );

                break;

            default:
            }

            // The sink's own target is used, so one raw row yields a different key for each sink.
            value = ValueUtil.convert( sink.getTarget(  ), 0, encoding );
        }

        return value;
    }

    /**
     * Fills a freshly prepared sink with every current row of the source. The loops count the rows
     * again whenever they reach the last known one, so rows added during the scan are still
     * visited.
     */
    protected void populate( ResultSink sink, OpenOptions options,
                             String encoding, boolean preserve )
                      throws SQLException {

        // The preserve request survives only for a DirectSink whose target gives 1 from
        // ValueUtil.toInt(target, 1). In that case the insert overload that also receives the
        // current row count is used.
        if( preserve ) {
            preserve = ( sink instanceof DirectSink )
                       && ( ValueUtil.toInt( sink.getTarget(  ), 1 ) == 1 );
        }

        switch( kind ) {

        case TYPE_TABLE: {

            Table      table      = (Table)source;
            // tableState.values receives each fetched row and is passed to convertValue, which
            // casts it to byte[] for this kind.
            CursorState tableState = new CursorState( 1, table.columnCount(  ),
                                                      table.getEnd(  ) );
            int        rows       = table.countRows( true, options.batchSize );
            Object     tableData;

            if( sink instanceof DirectSink ) {
                DirectSink tableSink = (DirectSink)sink;

                for( int row = 1; row <= rows; row++ ) {

                    // Example: with rows at 3, reaching row 3 satisfies row + 1 > rows and
                    // triggers a recount. If the table now has 5 rows the loop goes on to 5; if
                    // the count has not changed the loop ends after row 3.
                    if( row + 1 > rows ) {
                        rows = table.countRows( true, options.batchSize );
                    }

                    // A fetch returning 0 or less skips just that row number and the scan goes on,
                    // unlike the data-source scan below, which stops at the first failed advance.
                    if( table.fetchRow( null, row, 1, tableState, 0 ) > 0 ) {
                        tableData = convertValue( sink, row, tableState.values, 0,
                                                  encoding );

                        if( preserve ) {
                            tableSink.insert( tableData, row, encoding, rows );
                        } else {
                            sink.insert( tableData, row, encoding );
                        }
                    }
                }
            } else {
                // Any sink that is not a DirectSink is taken to be a SpillSink; a sink of another
                // type throws ClassCastException here.
                SpillSink spillSink = (SpillSink)sink;
                RecordFile tableFile = spillSink.file;
                int[]       keys         = Layout.offsets;
                // Each record holds the encoded key followed by a 4-byte row number, so the buffer
                // is the file's record length plus 4. Example: with a record length of 12 and a
                // 12-byte key, the key fills bytes 0 to 11 and the row number fills bytes 12 to
                // 15.
                int         colLen = tableFile.recordLength + 4;
                byte[]      tableBuffer  = new byte[ colLen ];

                // The first argument is chosen by whether the file's format is 1. The builder is
                // created before the try, so a failure in this constructor leaves nothing to
                // release.
                RecordBuilder filerecord = new RecordBuilder( tableFile.format == 1 ? 84
                                                                                    : 92,
                                                              colLen,
                                                              tableFile.recordLength,
                                                              4, keys, null,
                                                              options );
                byte[]        keyBytes;

                try {
                for( int row = 1; row <= rows; row++ ) {

                    if( row + 1 > rows ) {
                        rows = table.countRows( true, options.batchSize );
                    }

                    if( table.fetchRow( null, row, 1, tableState, 0 ) > 0 ) {
                        tableData = convertValue( sink, row, tableState.values, 0,
                                                  encoding );
                        keyBytes  = tableFile.encode( tableData, encoding );
                        // One buffer is reused for every row, so only the bytes written for the
                        // current row are refreshed; keyBytes.length plus 4 must fit within
                        // colLen.
                        System.arraycopy( keyBytes, 0, tableBuffer, 0,
                                          keyBytes.length );

                        // The row number follows the key bytes.
                        RecordCodec.putInt( row, tableBuffer, keyBytes.length,
                                         4 );
                        filerecord.append( tableBuffer, 1, encoding );
                    }
                }

                // Flushing after the loop pushes any records the builder still holds. When it
                // holds none, the file is neither reset nor written and the sink is not committed,
                // so an empty scan leaves the spill file as it was.
                filerecord.flush( 1, encoding );

                if( filerecord.count(  ) > 0 ) {
                    // The file is reset before the builder's records are written, and the sink
                    // commits only after that write returns, so a failed write skips commit and
                    // goes straight to release.
                    tableFile.reset(  );
                    tableFile.writer(  ).write( filerecord );
                    spillSink.commit( encoding );
                }
                } finally {
                // Runs whether or not anything above threw.
                filerecord.release(  );
                }
            }

            break;
        }

        // Data sources are read column by column through TableObject.readValue, not from a raw
        // byte buffer.
        case TYPE_DATA: {

            TableObject indexSrc  = (TableObject)source;
            Column[]    indexCols = new Column[ indexSrc.columnCount(  ) ];
            Object[]    iterState = new Object[ indexCols.length ];
            Object      tableData;

            for( int col = 0; col < indexCols.length; col++ ) {
                indexCols[ col ] = indexSrc.getColumn( col );
            }

            Column indexCol   = null;

            // When the sink's target is a ValueHolder wrapping a Column, that one column is read
            // straight from the source as the key. Otherwise every column is read into iterState
            // and the target is evaluated through convertValue.
            if( ( sink.getTarget(  ) instanceof ValueHolder )
                    && ( ( (ValueHolder)sink.getTarget(  ) ).getValue(  ) instanceof Column ) ) {
                indexCol = (Column)( (ValueHolder)sink.getTarget(  ) ).getValue(  );
            }

            // Rewinding after counting makes the first advance(1) land on the first row. The row
            // numbers given to the sink are loop positions starting at 1.
            int rows = indexSrc.countRows( true );
            indexSrc.rewind(  );

            if( sink instanceof DirectSink ) {
                DirectSink directSink = (DirectSink)sink;

                for( int row = 1; row <= rows; row++ ) {

                    if( row + 1 > rows ) {
                        rows = indexSrc.countRows( true );
                    }

                    // A failed advance ends the scan at once, even if rows still says more remain.
                    if( indexSrc.advance( 1 ) ) {

                        if( indexCol == null ) {

                            // iterState is reused for every row and reaches DataHandler.setRow
                            // through convertValue, so the handler sees the array refilled for the
                            // current row.
                            for( int col = 0; col < iterState.length; col++ ) {
                                iterState[ col ] = indexSrc.readValue( indexCols[ col ],
                                                                       0,
                                                                       encoding );
                            }

                            tableData = convertValue( sink, row, iterState, 0,
                                                      encoding );
                        } else {
                            tableData = indexSrc.readValue( indexCol, 0, encoding );
                        }

                        if( preserve ) {
                            directSink.insert( tableData, row, encoding, rows );
                        } else {
                            sink.insert( tableData, row, encoding );
                        }
                    } else {
                        break;
                    }
                }
            } else {

                // Uses the same spill layout as the table branch: key bytes, then a 4-byte row
                // number, appended through a builder that the finally block releases.
                SpillSink ssink  = (SpillSink)sink;
                RecordFile        file         = ssink.file;
                int[]             keys         = Layout.offsets;
                int               colLen = file.recordLength + 4;
                byte[]            buffer       = new byte[ colLen ];
                RecordBuilder     filerecord   = new RecordBuilder( file.format == 1
                                                                    ? 84
                                                                    : 92,
                                                                    colLen,
                                                                    file.recordLength,
                                                                    4,
                                                                    keys,
                                                                    null,
                                                                    options );
                byte[]            keyBytes;

                try {
                for( int row = 1; row <= rows; row++ ) {

                    if( row + 1 > rows ) {
                        rows = indexSrc.countRows( true );
                    }

                    if( indexSrc.advance( 1 ) ) {

                        if( indexCol == null ) {

                            for( int col = 0; col < iterState.length; col++ ) {
                                iterState[ col ] = indexSrc.readValue( indexCols[ col ],
                                                                    0,
                                                                    encoding );
                            }

                            tableData = convertValue( sink, row, iterState, 0,
                                                   encoding );
                        } else {
                            tableData = indexSrc.readValue( indexCol, 0, encoding );
                        }

                        // Keys read directly from indexCol are encoded the same way as converted
                        // values, so both paths write records with the same layout.
                        keyBytes = file.encode( tableData, encoding );
                        System.arraycopy( keyBytes, 0, buffer, 0, keyBytes.length );
                        RecordCodec.putInt( row, buffer, keyBytes.length, 4 );
                        filerecord.append( buffer, 1, encoding );
                    } else {
                        break;
                    }
                }

                // As in the table branch, an empty builder leaves the file untouched and the sink
                // uncommitted.
                filerecord.flush( 1, encoding );

                if( filerecord.count(  ) > 0 ) {
                    file.reset(  );
                    file.writer(  ).write( filerecord );
                    ssink.commit( encoding );
                }
                } finally {
                filerecord.release(  );
                }
            }

            break;
        }

        default:
        }
    }

    /**
     * Fixed-width types take their width from keyLengthOfType; types that map to 0 take it from
     * ValueUtil.toInt(data, 1) instead. Example: an INTEGER value gives 4, while a VARCHAR value
     * gives whatever toInt returns for it.
     */
    private static final int keyLengthFor( Object data )
                                    throws SQLException {
        int oraType = SqlTypes.typeOf( data );
        int length  = keyLengthOfType( oraType );

        if( length == 0 ) {
            length = ValueUtil.toInt( data, 1 );
        }

        return length;
    }

    /**
     * Returns a key width per type code: 1 for BIT and BOOLEAN; 4 for TINYINT, SMALLINT, INTEGER
     * and 1116; 8 for BIGINT, 1112 and the numeric, floating and date-time types; and 0 for
     * character and binary types, whose width must come from the value. Any other type code throws
     * an SQLException with code 139264.
     */
    private static final int keyLengthOfType( int oraType )
                                       throws SQLException {

        switch( oraType ) {

        case Types.BIT :

        case Types.BOOLEAN :
            return 1;

        case Types.TINYINT :

        case 1116 :

        case Types.INTEGER :

        case Types.SMALLINT :
            return 4;

        case Types.BIGINT :

        case 1112 :
            return 8;

        case Types.LONGVARBINARY :

        case Types.VARBINARY :

        case Types.BINARY :

        case Types.LONGVARCHAR :

        case Types.CHAR :

        case Types.VARCHAR :
            return 0;

        case Types.NUMERIC :

        case Types.DECIMAL :

        case Types.FLOAT :

        case Types.REAL :

        case Types.DOUBLE :

        case Types.DATE :

        case Types.TIME :

        case Types.TIMESTAMP :
            return 8;

        default:
            throw SQLState.SQLException( "Failed to get key length for data type: "
                                         + oraType + ".",
                                         139264 );
        }
    }

    /**
     * Creates a single-column temporary index on the source when the column qualifies. metadata[0]
     * is the column description or stream value and metadata[1] is the open options; data of any
     * other kind does nothing. A column already listed in the source's index table is never
     * indexed twice.
     */
    protected static void ensureIndex( Object source, String column,
                                       Object[] metadata )
                                throws SQLException {
        Object     data = metadata[ 0 ];
        OpenOptions options    = (OpenOptions)metadata[ 1 ];

        if( ( data instanceof ValueHolder )
                && ( ( (ValueHolder)data ).getValue(  ) instanceof Column ) ) {

            //
            // Create a temporary index for the column if its type and length fit.
            //
            Column     meta   = (Column)( (ValueHolder)data ).getValue(  );
            boolean    select = false;

            // A column qualifies when its type is one of those listed and its length is under 64,
            // or when it is LONGVARCHAR with a length from 5 to 31. Example: VARCHAR of length 40
            // qualifies, length 64 does not, and LONGVARCHAR of length 4 does not.
            switch( meta.getType(  ) ) {

            case Types.BIT :

            case Types.TINYINT :

            case Types.BIGINT :

            case Types.VARBINARY :

            case Types.BINARY :

            case Types.CHAR :

            case Types.NUMERIC :

            case Types.DECIMAL :

            case Types.INTEGER :

            case Types.SMALLINT :

            case Types.FLOAT :

            case Types.REAL :

            case Types.DOUBLE :

            case Types.VARCHAR :

            case Types.BOOLEAN :

            case Types.DATE :

            case Types.TIME :

            case Types.TIMESTAMP :

            case 1112 :

            case 1116 :
                if( meta.getLength(  ) < 64 ) {
                    select = true;
                }

                break;

            case Types.LONGVARCHAR :
                if( ( meta.getLength(  ) > 4 ) && ( meta.getLength(  ) < 32 ) ) {
                    select = true;
                }

                break;

            default:
            }

            if( select ) {
                // Holding the source's monitor stops two callers that synchronize on the same
                // source from both creating a handle or both building an index for one column.
                synchronized( source ) {

                    // Any source that is not a TableObject is treated as a TableOwner. The handle
                    // is created only once and then reused by later index builds.
                    if( source instanceof TableObject ) {

                        if( ( (TableObject)source ).handle == null ) {
                            ( (TableObject)source ).handle = new RowHandle( source );
                        }
                    } else if( ( (TableOwner)source ).handle == null ) {
                        ( (TableOwner)source ).handle = new RowHandle( source );
                    }

                    //
                    // Check if the column participated in index creation before.
                    //
                    IntTable   rows = ( source instanceof TableObject ) ? ( (TableObject)source ).indexes
                                                                        : ( (TableOwner)source ).indexes;

                    // A negative find result means no index is recorded under this column name
                    // yet.
                    if( rows.find( column ) < 0 ) {
                        String indexName = meta.getName(  );
                        ValueHolder columnRef = new ValueHolder( indexName );
                        ResultSink  sink;

                        //
                        // Estimate the number of rows.
                        //
                        int  count = ( source instanceof ColumnTable )
                                     ? ( (ColumnTable)source ).countRows( true )
                                     : ( (TableOwner)source ).countRows( true, options.batchSize );

                        // If the keys of the index take more than 256K,
                        // write them to a temporary file.
                        if( count * meta.getLength(  ) > 262144 ) {
                            // The spill directory is options.tempDir for a ColumnTable and the
                            // owner's indexName otherwise. Example of the size test: 10,000 rows
                            // of length 32 give 320,000, which is above 262,144, so the keys go to
                            // a SpillSink; 5,000 such rows give 160,000 and use a DirectSink.
                            String tempDir = ( source instanceof ColumnTable )
                                             ? options.tempDir
                                             : ( (TableOwner)source ).indexName;
                            // The key width comes from keyLengthFor applied to the ValueHolder in
                            // metadata[0].
                            sink = new SpillSink( indexName, columnRef,
                                                  keyLengthFor( data ), options,
                                                  tempDir );
                        } else {
                            sink = new DirectSink( columnRef );
                        }

                        // The new list starts from the existing indexSinks and becomes their
                        // replacement array below.
                        FileTable sinks = new FileTable( 5 );

                        if( source instanceof TableObject ) {
                            // On failure the sink is closed and the exception is rethrown before
                            // anything is registered, so neither the handle's sinks nor the index
                            // table change.
                            try {
                            IndexBuilder.build( ( (TableObject)source ).handle.rowHandler,
                                                source, "temporary index",
                                                ( (TableObject)source ).handle, sink,
                                                sink.getTarget(  ), null );
                            } catch( SQLException ex ) {
                                sink.close(  );

                                throw ex;
                            }
                            ( (TableObject)source ).handle.sinks.add( sink );

                            // Example: with 2 sinks already in indexSinks, the column is mapped to
                            // 2 and the new sink is added at slot 2, so the number stored in
                            // indexes is the sink's position in the new indexSinks array.
                            if( ( (TableObject)source ).indexSinks != null ) {
                                sinks.addAll( ( (TableObject)source ).indexSinks,
                                              0 );
                            }

                            ( (TableObject)source ).indexes.add( column,
                                                               sinks.size(  ) );

                            sinks.add( sink );
                            ( (TableObject)source ).indexSinks = sinks.toArray(  );
                        } else {
                            // Same error handling and registration as the TableObject branch,
                            // applied through the TableOwner fields.
                            try {
                            IndexBuilder.build( ( (TableOwner)source ).handle.rowHandler,
                                                source, "temporary index",
                                                ( (TableOwner)source ).handle, sink,
                                                sink.getTarget(  ), null );
                            } catch( SQLException ex ) {
                                sink.close(  );

                                throw ex;
                            }
                            ( (TableOwner)source ).handle.sinks.add( sink );

                            if( ( (TableOwner)source ).indexSinks != null ) {
                                sinks.addAll( ( (TableOwner)source ).indexSinks,
                                              0 );
                            }

                            ( (TableOwner)source ).indexes.add( column,
                                                              sinks.size(  ) );

                            sinks.add( sink );
                            ( (TableOwner)source ).indexSinks = sinks.toArray(  );
                        }
                    }
                }
            }
        } else if( data instanceof StreamValue ) {
            StreamValue bytes = (StreamValue)data;
            int  maxByteLen;

            try {
                // The stream's length, read with argument 1, is the key width estimate. Above 128,
                // or if reading it fails, no index is made and no error reaches the caller.
                maxByteLen = bytes.length( 1 );

                if( maxByteLen > 128 ) {

                    // Too long to create an index.
                    return;
                }
            } catch( SQLException ex ) {

                // In case of any error, stop creation of index at once.
                return;
            }

            synchronized( source ) {

                //
                // Prepare before using any temporary index.
                //
                if( source instanceof TableObject ) {

                    if( ( (TableObject)source ).handle == null ) {
                        ( (TableObject)source ).handle = new RowHandle( source );
                    }
                } else if( ( (TableOwner)source ).handle == null ) {
                    ( (TableOwner)source ).handle = new RowHandle( source );
                }

                //
                // Check if the column participated in index creation before.
                //
                IntTable indexes = ( source instanceof TableObject )
                                   ? ( (TableObject)source ).indexes
                                   : ( (TableOwner)source ).indexes;

                if( indexes.find( column ) < 0 ) {
                    // The index is named after data.toString(), and its target is a value that
                    // ValueFactory builds with the options' encoding and the spill directory.
                    String   indexName = data.toString(  );
                    String   tempDir   = ( source instanceof ColumnTable )
                                         ? options.tempDir
                                         : ( (TableOwner)source ).indexName;
                    Object   reference = ValueFactory.create( 1, indexName,
                                                              options.encoding,
                                                              tempDir );
                    ResultSink sink;

                    //
                    // Estimate the number of rows.
                    //
                    int       count = ( source instanceof ColumnTable )
                                      ? ( (ColumnTable)source ).countRows( true )
                                      : ( (TableOwner)source ).countRows( true, options.batchSize );

                    // Large key sets go to a temporary file.
                    if( ( count * maxByteLen >= 524288 )
                            && ( ( maxByteLen != 128 ) || ( count >= 16384 ) ) ) {
                        // Example of the size test: 8,192 rows of 64 bytes give 524,288 and spill.
                        // 4,096 rows of 128 bytes also reach 524,288 but stay in a DirectSink,
                        // because keys of exactly 128 bytes spill only from 16,384 rows up.
                        sink = new SpillSink( indexName, reference,
                                              keyLengthFor( data ), options,
                                              tempDir );
                    } else {
                        sink = new DirectSink( reference );
                    }

                    //
                    // Start building index for a specified column.
                    //
                    try {

                        if( source instanceof TableObject ) {
                            IndexBuilder.build( ( (TableObject)source ).handle.rowHandler,
                                                source, "temporary index",
                                                ( (TableObject)source ).handle, sink,
                                                sink.getTarget(  ), null );
                        } else {
                            IndexBuilder.build( ( (TableOwner)source ).handle.rowHandler,
                                                source, "temporary index",
                                                ( (TableOwner)source ).handle, sink,
                                                sink.getTarget(  ), null );
                        }
                    } catch( SQLException ignored ) {
                        // Unlike the Column path, the build failure is dropped here: the sink is
                        // closed and the method returns with no index recorded.
                        sink.close(  );

                        return;
                    }

                    // Registration follows the same slot rule as the Column path: the column maps
                    // to the size of the copied indexSinks list, which is where the new sink
                    // lands.
                    FileTable sinks = new FileTable( 5 );

                    //
                    // Add ResultSink to the table so that index can be updated accordingly.
                    //
                    if( source instanceof TableObject ) {
                        ( (TableObject)source ).handle.sinks.add( sink );

                        if( ( (TableObject)source ).indexSinks != null ) {
                            sinks.addAll( ( (TableObject)source ).indexSinks, 0 );
                        }

                        ( (TableObject)source ).indexes.add( column,
                                                           sinks.size(  ) );

                        sinks.add( sink );
                        ( (TableObject)source ).indexSinks = sinks.toArray(  );
                    } else {
                        ( (TableOwner)source ).handle.sinks.add( sink );

                        if( ( (TableOwner)source ).indexSinks != null ) {
                            sinks.addAll( ( (TableOwner)source ).indexSinks, 0 );
                        }

                        ( (TableOwner)source ).indexes.add( column,
                                                          sinks.size(  ) );

                        sinks.add( sink );
                        ( (TableOwner)source ).indexSinks = sinks.toArray(  );
                    }
                }
            }
        }
    }

    /**
     * Builds in-memory temporary indexes for as many qualifying columns as the memory budget
     * allows, and appends each new sink to the caller's list. Columns qualify by the same type and
     * length rule as in ensureIndex. Build errors propagate and leave the sinks built earlier in
     * this call registered.
     */
    protected static void buildIndexes( Object source, FileTable sinks,
                                        OpenOptions options )
                                 throws SQLException {
        int  columnCount = ( source instanceof ColumnTable )
                           ? ( (ColumnTable)source ).columnCount(  )
                           : ( (TableOwner)source ).columnCount(  );

        // Indices created for these columns will be used.
        KeyList keys = new KeyList( columnCount );

        for( int i = 0; i < columnCount; i++ ) {

            Column     meta    = ( source instanceof ColumnTable )
                                 ? ( (ColumnTable)source ).getColumn( i )
                                 : ( (TableOwner)source ).getColumnMeta( i );
            boolean    select = false;

            switch( meta.getType(  ) ) {

            case Types.BIT :

            case Types.TINYINT :

            case Types.BIGINT :

            case Types.VARBINARY :

            case Types.BINARY :

            case Types.CHAR :

            case Types.NUMERIC :

            case Types.DECIMAL :

            case Types.INTEGER :

            case Types.SMALLINT :

            case Types.FLOAT :

            case Types.REAL :

            case Types.DOUBLE :

            case Types.VARCHAR :

            case Types.BOOLEAN :

            case Types.DATE :

            case Types.TIME :

            case Types.TIMESTAMP :

            case 1112 :

            case 1116 :
                if( meta.getLength(  ) < 64 ) {
                    select = true;
                }

                break;

            case Types.LONGVARCHAR :
                if( ( meta.getLength(  ) > 4 ) && ( meta.getLength(  ) < 32 ) ) {
                    select = true;
                }

                break;

            default:
            }

            if( select ) {
                keys.add( new int[] {
                              meta.getLength(  ), i
                          } );
            }
        }

        if( keys.size(  ) > 0 ) {

            //
            // Sort all columns by its length firstly and then by its sequence.
            //
            keys.sort( new int[] {
                           0, 1
                       }, new boolean[] {
                              false, false
                          } );

            //
            // Start building indexes.
            //
            int  total   = 0;

            // The maximum memory size that temporary indexes may use.
            int  limit   = options.maxBytes;
            int  records = ( source instanceof ColumnTable ) ? ( (ColumnTable)source ).countRows( false )
                                                             : ( (TableOwner)source ).countRows( false,
                                                               options.batchSize );

            // Example of the row estimate: a count of 0 becomes 100,000, 30,000 is doubled to
            // 60,000, and 250,000 is used unchanged.
            if( records == 0 ) {
                records = 100000;
            } else if( records < 100000 ) {
                records <<= 1;
            }

            // A new RowHandle is created only when the source has none yet.
            if( source instanceof TableObject ) {
                if( ( (TableObject)source ).handle == null ) {
                    ( (TableObject)source ).handle = new RowHandle( source );
                }
            } else if( ( (TableOwner)source ).handle == null ) {
                ( (TableOwner)source ).handle = new RowHandle( source );
            }

            for( int i = 0; i < keys.size(  ); i++ ) {
                int[] item      = keys.get( i );
                String columnName = ( ( source instanceof ColumnTable )
                                      ? ( (ColumnTable)source ).getName(  )
                                      : ( (TableOwner)source ).getName(  ) ).toUpperCase(  );
                String name       = new StringBuffer( columnName ).append( "." )
                                                 .append( (char)item[ 1 ] )
                                                 .toString(  );

                //
                // If the index is already available (created before), we need not create it again or update meta data.
                //
                IntTable  indexes = ( source instanceof TableObject )
                                    ? ( (TableObject)source ).indexes
                                    : ( (TableOwner)source ).indexes;

                // Columns already listed under this name are skipped without adding to total, so a
                // repeated call budgets only the new indexes.
                if( indexes.find( name ) < 0 ) {

                    // Computing size consumed by keys of current index.
                    int size = item[ 0 ] * records;

                    // Example: a 16-byte column over 200,000 estimated rows costs 3,200,000 bytes.
                    // A product past Integer.MAX_VALUE wraps to a negative number and ends the
                    // loop.
                    if( size < 0 ) { // Overflow.
                        break;
                    }

                    total += size;

                    // Both checks end the loop rather than skip one column, so every column after
                    // the first one over budget stays unindexed; total already includes the
                    // rejected size.
                    if( total > limit ) { // Too large, not allowed.
                        break;
                    }

                    //
                    // Start building index for a specified column.
                    //
                    Object       ref = ( source instanceof ColumnTable )
                               ? ( (ColumnTable)source ).getColumn( item[ 1 ] )
                               : new ValueHolder( ( (TableOwner)source ).getColumnMeta( item[ 1 ] )
                                                           .getName(  ) );
                    // Only a DirectSink is used here. Its target is the Column itself for a
                    // ColumnTable and a ValueHolder of the column's name otherwise.
                    ResultSink sink = new DirectSink( ref );

                    // indexes.add stores sinks.size() before the sink is appended after this
                    // branch, so the stored number is the new sink's position in the caller's
                    // list, which may already hold earlier entries.
                    if( source instanceof TableObject ) {
                        IndexBuilder.build( ( (TableObject)source ).handle.rowHandler,
                                            source, "temporary index",
                                            ( (TableObject)source ).handle, sink,
                                            sink.getTarget(  ), null );
                        ( (TableObject)source ).handle.sinks.add( sink );
                        ( (TableObject)source ).indexes.add( name, sinks.size(  ) );
                    } else {
                        IndexBuilder.build( ( (TableOwner)source ).handle.rowHandler,
                                            source, "temporary index",
                                            ( (TableOwner)source ).handle, sink,
                                            sink.getTarget(  ), null );
                        ( (TableOwner)source ).handle.sinks.add( sink );
                        ( (TableOwner)source ).indexes.add( name, sinks.size(  ) );
                    }

                    sinks.add( sink );
                }
            }

            // Clears a handle that has no sinks at all, counting those from earlier ensureIndex
            // and buildIndexes calls, so a source without indexes keeps no idle handle.
            if( source instanceof TableObject ) {

                if( ( (TableObject)source ).handle.sinks.size(  ) == 0 ) {
                    ( (TableObject)source ).handle = null;
                }
            } else {

                if( ( (TableOwner)source ).handle.sinks.size(  ) == 0 ) {
                    ( (TableOwner)source ).handle = null;
                }
            }
        }
    }
}
