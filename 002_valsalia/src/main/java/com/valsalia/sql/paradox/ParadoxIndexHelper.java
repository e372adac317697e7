/*
 * Builds, finds and removes the primary (PX) and secondary (X/Y pair) index files of a Paradox
 * table, and turns open indexes into metadata rows. createIndex resolves the requested columns
 * into a primary list and per-index secondary lists; createIndexFiles then writes a PX file and
 * X/Y pairs, and the table rebuilds its indexes from the new file groups. collectSecondaryFiles
 * scans the fixed suffix table for existing pairs, which loadSecondaryIndexes opens and dropIndex
 * deletes. The table header's primaryKeyFieldCount and fileType are shared state: creation may
 * switch fileType from 2 to 0, and dropping the PX file switches it back to 2.
 */
package com.valsalia.sql.paradox;

import com.valsalia.expression.ColumnExpression;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.sql.IndexDefinition;
import com.valsalia.sql.common.ColumnResolver;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * A helper class to build Paradox index file.
 */

public class ParadoxIndexHelper
{

    /**
     * Holds 47 file-name suffixes: slots 0 to 14 are the 01 to 0F range, and slots 15 to 46 are
     * the G and H ranges. A slot's position decides which range createSecondaryFiles searches and
     * which type codes setIndexFileType assigns.
     */
    private static final String[] secondaryFileSuffixes = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F", "G0", "G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9", "GA", "GB", "GC", "GD", "GE", "GF", "H0", "H1", "H2", "H3", "H4", "H5", "H6", "H7", "H8", "H9", "HA", "HB", "HC", "HD", "HE", "HF" };

    /**
     * Collects metadata rows for the primary index first and then for each secondary index in
     * array order; either input may be null, which yields an empty list rather than an error.
     */
    protected static ObjectArrayList getIndexInfo(
            ParadoxIndex index,
            ParadoxIndex[] secondaryIndexes,
            int scope,
            boolean primaryOnly,
            String javaEncoding) throws SQLException
    {
        ObjectArrayList v = new ObjectArrayList();
        if ( index != null )
            fillIndexInfo(v, index, scope, primaryOnly, javaEncoding);
        if ( secondaryIndexes != null )
        {
            for ( int i = 0; i < secondaryIndexes.length; i++)
                fillIndexInfo(v, secondaryIndexes[i], scope, primaryOnly, javaEncoding);
        }
        return v;
    }

    /**
     * Appends one row per key column of a single index to v. Scope 3 gives 13-slot index-info rows
     * for non-primary indexes, and scope 4 gives 6-slot primary-key rows. Slots not written stay
     * null.
     */
    private final static void fillIndexInfo(ObjectArrayList v, ParadoxIndex index, int scope, boolean primaryOnly, String javaEncoding) throws SQLException
    {
        // With primaryOnly set, only key types 2 and 3 pass. Because scope 3 also skips type 3,
        // scope 3 plus primaryOnly reports only type-2 indexes.
        if ( primaryOnly && index.keyType != 2 && index.keyType != 3 )
            return;
        switch (scope)
        {
            case 3: // index information, primary key indexes excluded
                // Key type 3 is the primary key, so NON_UNIQUE below can only be FALSE for key
                // type 2 here.
                if ( index.keyType != 3 )
                {
                    Object[] oo = new Object[13];

                    Object indexKeyInfoRow[] = oo ;

                    // NON_UNIQUE
                    indexKeyInfoRow[3] =
                        ( index.keyType == 2 || index.keyType == 3
                            ? Boolean.FALSE : Boolean.TRUE);
                    // INDEX_QUALIFIER
                    indexKeyInfoRow[4] = index.table.toString();
                    // INDEX_NAME
                    if ( index.header.tertiaryNameBytes == null )
                    {
                        // A name is used only when the header carries tertiaryNameBytes; otherwise
                        // every unnamed secondary index reports the same fixed name.
                        indexKeyInfoRow[5] = "SECONDARYKEY";
                    }
                    else
                    {
                        indexKeyInfoRow[5] = StringCodec.decode(
                            index.header.tertiaryNameBytes,
                            javaEncoding);
                    }
                    // TYPE
                    indexKeyInfoRow[6] = new Short((short) 3);
                    // ORDINAL_POSITION
                    indexKeyInfoRow[7] = new Short((short) 1);
                    // COLUMN_NAME
                    String[] columnNames = index.getKeyNames(javaEncoding);
                    // ASC_OR_DESC
                    indexKeyInfoRow[9] = (index.header.hasFlag10 ? "D" : "A");

                    // FILTER_CONDITION is null!
                    indexKeyInfoRow[12] = null;

                    // Only slot 8 changes between columns. Before the next column is written, the
                    // row is swapped for ByteUtil.copy of it, so the array already added isn't
                    // overwritten; the last column skips this because nothing follows.
                    for ( int i = 0; i < columnNames.length; i++)
                    {
                        indexKeyInfoRow[8] = columnNames[i];
                        v.add((Object)indexKeyInfoRow);
                        if (i < columnNames.length - 1)
                        {
                            indexKeyInfoRow = ByteUtil.copy(indexKeyInfoRow);
                        }
                    }
                }
                break;
            case 4: //this method only accepts primary key's information.
                // Only the primary key (key type 3) produces rows in this scope; other indexes add
                // nothing.
                if ( index.keyType == 3 )
                {
                    Object[] oo = new Object[6];

                    Object[] primaryKeyRow = oo ;
                    String[] columnNames = index.getKeyNames(javaEncoding);
                    // PK_NAME
                    if ( index.header.tertiaryNameBytes == null )
                    {
                        primaryKeyRow[5] = "PRIMARYKEY";
                    }
                    else
                    {
                        primaryKeyRow[5] = StringCodec.decode(
                            index.header.tertiaryNameBytes,
                            javaEncoding);
                    }
                    // KEY_SEQ is one-based. For a two-column key on A then B with no stored name,
                    // this adds (A, 1, PRIMARYKEY) and (B, 2, PRIMARYKEY).
                    for ( int i = 0; i < columnNames.length; i++)
                    {
                        // COLUMN_NAME and KEY_SEQ
                        primaryKeyRow[3] = columnNames[i];
                        primaryKeyRow[4] = new Short((short) (i + 1));
                        v.add((Object)primaryKeyRow);
                        if ( i < columnNames.length - 1 )
                        {
                            primaryKeyRow = ByteUtil.copy(primaryKeyRow);
                        }
                    }
                }
                break;
            default:
                // Any scope other than 3 or 4 is rejected rather than returning an empty list.
                throw SQLState.SQLException("Internal Error in getIndexInfo: " + scope, 393216);
        }
    }

    /**
     * Loads the secondary indexes of a table.
     */
    protected static final ParadoxIndex[] loadSecondaryIndexes(ParadoxIndex primaryIndex, int mode, int schemaVersion, OpenOptions openOptions) throws SQLException
    {
        ObjectList v = new ObjectArrayList(3);
        // With collectFile false, the PX file is skipped, and with align false each found index
        // arrives as one DataSource array of X then Y.
        collectSecondaryFiles(v, primaryIndex, false, false, schemaVersion, openOptions);
        // Returns null, not an empty array, when no X/Y pair exists, so callers must handle null.
        if ( v.size() == 0 )
            return null;
        DataSource[][] indexFiles = new DataSource[v.size()][];
        v.copyInto(indexFiles);
        ParadoxIndex indexes[] = new ParadoxIndex[indexFiles.length];
        for ( int i = 0; i < indexes.length; i++)
        {
            indexes[i] = buildIndexFromFiles(
                indexFiles[i],
                primaryIndex,
                mode,
                schemaVersion,
                openOptions);
        }
        return indexes;
    }

    /**
     * Expects at least two sources: slot 0 is the X index file, opened under the primary index,
     * and slot 1 is the Y keys file, opened with the new index as its parent. Only the X index is
     * returned.
     */
    protected static ParadoxIndex buildIndexFromFiles(DataSource[] indexFiles, ParadoxIndex primaryIndex, int mode, int schemaVersion, OpenOptions openOptions) throws SQLException
    {
        ParadoxIndex index = new ParadoxIndex(indexFiles[0]);
        index.open(primaryIndex, mode, schemaVersion, openOptions);
        ParadoxIndex keyIndex = new ParadoxIndex(indexFiles[1]);
        keyIndex.open(index, mode, schemaVersion, openOptions);
        return index;
    }

    /**
     * Picks the storage type code from the suffix slot and the file role. Slot 3 (04) gives 5 for
     * an X file and 4 for a Y file, while slot 20 (G5) gives 8 and 7.
     */
    private static void setIndexFileType(DataSource dataSource, int secondaryIndexFileNameNumber, boolean isKeysFile)
    {
        int type;
        if ( isKeysFile )
        {
            if ( secondaryIndexFileNameNumber < 15 )
                type = 4;
            else
                type = 7;

        }
        else
        {
            if ( secondaryIndexFileNameNumber < 15 )
                type = 5;
            else
                type = 8;
        }
        dataSource.setFileType(type);
    }

    /**
     * Picks a free suffix for a new X/Y pair. ixType is the number of index columns, so one column
     * searches slots 0 to 14 and two or more search slots 15 to 46. A suffix is taken only when
     * neither file exists.
     */
    protected final static DataSource[] createSecondaryFiles(int ixType, DataSource table, int mode) throws SQLException
    {
        int start = 0, end = 15;
        if ( ixType > 1 )
        {
            start = 15;
            end = secondaryFileSuffixes.length;
        }
        // use the first suffix whose X and Y files don't exist yet
        for ( int i = start; i < end; i++ )
        {
            DataSource id = table.withExtension('X' + secondaryFileSuffixes[i]);
            if ( !id.exists() )
            {
                DataSource keyfile = table.withExtension('Y' + secondaryFileSuffixes[i]);
                if ( !keyfile.exists() )
                {
                    boolean isKeysFile = false;
                    setIndexFileType(id, i, isKeysFile);
                    isKeysFile = true;
                    setIndexFileType(keyfile, i, isKeysFile);
                    return new DataSource[]{ id, keyfile };
                }
            }
        }
        // Reached when every suffix in the searched range already has an X or a Y file.
        throw SQLState.SQLException(
            "Failed to create secondary file for " + table + " because failed to assign a secondary file name.",
            213252);
    }

    /**
     * Returns the table's PX source, creating the file first when it is missing and the table
     * looks new. Returns null, and marks the header as type 2, when there is no primary key or the
     * file cannot be rebuilt.
     */
    protected final static DataSource getPrimaryKeyFile(ParadoxIndex primaryIndex, int mode, OpenOptions openOptions) throws SQLException
    {

        // A table without primary key fields has no PX file, so the header type is set to 2
        // instead.
        if ( primaryIndex.header.primaryKeyFieldCount == 0 )
        {
            primaryIndex.header.fileType = 2;
            return null;
        }

        DataSource indexFile = primaryIndex.table.withExtension("PX");
        indexFile.setFileType(1);
        if ( !indexFile.isAvailable() )
        {
            // A nonzero modifiedTime is treated as an existing table whose PX file is gone; it is
            // then marked type 2 and not recreated.
            if ( primaryIndex.header.modifiedTime != 0 )
            {
                primaryIndex.header.fileType = 2;
                return null;
            }
            // The key columns are the first primaryKeyFieldCount header fields, since primary key
            // columns lead the table.
            ObjectArrayList v = new ObjectArrayList(primaryIndex.header.primaryKeyFieldCount);
            v.insertAll(0, primaryIndex.header.fields, 0, primaryIndex.header.primaryKeyFieldCount);
            createPrimaryKeyFile(
                false,
                indexFile,
                v,
                primaryIndex.header,
                0,
                mode,
                openOptions);
        }
        return indexFile;
    }

    /**
     * Adds index file groups to collector. When collectFile is set on a type-0 table, the PX file
     * comes first and may be created by getPrimaryKeyFile. With align the files are added one by
     * one; otherwise each group is one array.
     */
    protected final static void collectSecondaryFiles(ObjectList collector, ParadoxIndex primaryIndex, boolean collectFile, boolean align, int mode, OpenOptions openOptions) throws SQLException
    {
        if ( primaryIndex.header.fileType == 0 && collectFile )
        {
            DataSource pxF = getPrimaryKeyFile(primaryIndex, mode, openOptions);
            // With no usable PX file, the scan stops here, so the X/Y pairs are not collected at
            // all.
            if ( pxF == null )
                return;
            if ( align )
                collector.add(pxF);
            else
                collector.add((Object)new DataSource[]{ pxF });
        }

        // Walks all 47 suffixes in table order and keeps only complete pairs; a lone X or Y file
        // is ignored.
        for ( int i = 0; i < secondaryFileSuffixes.length; i++)
        {
            DataSource id = primaryIndex.table.withExtension('X' + secondaryFileSuffixes[i]);
            if ( id.exists() )
            {
                DataSource keyfile = primaryIndex.table.withExtension('Y' + secondaryFileSuffixes[i]);
                if ( keyfile.exists() )
                {
                    boolean isKeysFile = false;
                    setIndexFileType(id, i, isKeysFile);
                    isKeysFile = true;
                    setIndexFileType(keyfile, i, isKeysFile);
                    if ( align )
                    {
                        collector.add(id);
                        collector.add(keyfile);
                    }
                    else
                        collector.add((Object)new DataSource[]{ id, keyfile });

                }
            }
        }
    }

    /**
     * Turns index definitions into column lists: key type 3 columns go to one primary list, and
     * each other definition gets its own list plus an encoded name. It then writes the files,
     * syncs the header if it changed, and rebuilds the table's indexes from the new file groups.
     */
    protected final static int createIndex(boolean ignoreOldIndex,ParadoxTable2 table, String indexTableName, String indexName, boolean primaryKey,
            IndexDefinition[] indexColumns, int indexType, int mode, OpenOptions openOptions, String javaEncoding)
            throws SQLException
    {
        ObjectArrayList paradoxPrimaryColumnList = new ObjectArrayList(indexColumns.length);
        ObjectArrayList paradoxColumns2List = new ObjectArrayList(indexColumns.length);
        // the encoded name of each non-primary index
        ObjectArrayList paradoxC3List = new ObjectArrayList(indexColumns.length);
        ColumnResolver columnResolver = new ColumnResolver(table.getTableInfo().fields);
        for ( int i = 0; i < indexColumns.length; i++)
        {
            Object[] indexBreakers;
            // An array expression is a compound index whose parts are checked one by one; a single
            // expression is wrapped so both cases share the loop.
            if (indexColumns[i].expression instanceof Object[])
            {
                indexBreakers = (Object[]) indexColumns[i].expression;
            }
            else
            {
                indexBreakers = new Object[]{ indexColumns[i].expression };
            }
            for ( int j = 0; j < indexBreakers.length; j++)
            {
                // Each part must be a plain column reference; any computed expression rejects the
                // whole statement.
                if ( !( indexBreakers[j] instanceof ColumnExpression ))
                    throw SQLState.SQLException(
                        "An invalid index expression " + indexColumns[i].expression
                            + ", since Paradox doesn't support complicated expression!",
                        270337);
                ColumnExpression indexExpressionBreaker = (ColumnExpression) indexBreakers[j];
                ParadoxColumn fieldC = ParadoxTable2.findColumn(
                    indexExpressionBreaker,
                    table,
                    columnResolver);
                if ( fieldC == null )
                    throw SQLState.SQLException(
                        "An invalid index expression " + indexColumns[i].expression + ", since failed to find column " + indexExpressionBreaker.getColumnName() + " !",
                        213249);
                // LOB columns cannot be index keys.
                if ( ColumnType.isLobType(fieldC.flags) )
                    throw SQLState.SQLException("Failed to create index because " + fieldC.getDefaultString() + " is a log column.", 139264);
                if ( indexColumns[i].keyType == 3 )
                {
                    // A column repeated in the primary key is added once. The position check means
                    // the k-th distinct column must have type k: types 0 then 1 pass, but starting
                    // with type 1 fails because 0 is not 1.
                    if ( !paradoxPrimaryColumnList.contains(fieldC) )
                    {
                        // primary key columns have to be the leading columns in table order
                        if ( paradoxPrimaryColumnList.size() != fieldC.type )
                            throw SQLState.SQLException(
                                "Failed to create index because Paradox has strict limitatio for PRIMARY KEY column.",
                                139264);
                        else
                            paradoxPrimaryColumnList.add((Object)fieldC);
                    }
                }
                else
                {
                    ParadoxColumn c2 = new ParadoxColumn(fieldC);

                    // A secondary index column is marked unique when the whole statement is a
                    // primary-key request or the definition has key type 2.
                    if ( primaryKey || indexColumns[i].keyType == 2 )
                        c2.setUnique(true);
                    // A new column list and its name are started together on the first part, so
                    // paradoxColumns2List and paradoxC3List stay aligned by index.
                    if ( j == 0 ) // first expression for an index
                    {
                        paradoxColumns2List.add((Object)new ObjectArrayList(indexBreakers.length));
                        paradoxC3List.add(StringCodec.encode(
                            indexColumns[i].getName(javaEncoding),
                            javaEncoding));
                    }
                    ObjectArrayList indexColumnList = (ObjectArrayList) paradoxColumns2List.get(paradoxColumns2List.size() - 1);
                    // The field number is the column's type plus one, so a column of type 2
                    // records field 3.
                    c2.fieldNumber = c2.type + 1;
                    indexColumnList.add((Object)c2);
                }
            }
        }
        ParadoxHeader th = table.getTableInfo();
        int primaryKeyCount = th.primaryKeyFieldCount;
        // Snapshots taken before createIndexFiles show whether the header changed and needs
        // writing back.
        byte fileType = th.fileType;
        ObjectArrayList paradoxDataSourceList = createIndexFiles(
            ignoreOldIndex,
            table.getDataFile().table,
            th,
            paradoxPrimaryColumnList,
            paradoxColumns2List,
            paradoxC3List,
            indexType,
            mode,
            openOptions);
        // Only a changed key count or file type forces syncHeader, so adding secondary indexes to
        // an already type-0 table leaves the data file untouched.
        if ( primaryKeyCount != th.primaryKeyFieldCount || fileType != th.fileType )
        {
            table.getDataFile().syncHeader();
        }
        DataSource[][] dsa = new DataSource[paradoxDataSourceList.size()][];
        // Indexes are rebuilt only when some file group was created; an existing PX file skipped
        // under ignoreOldIndex adds no group.
        if ( dsa.length > 0 )
        {
            paradoxDataSourceList.copyInto(dsa);
            table.rebuildIndexes(dsa, mode, openOptions);
        }
        // Returns ByteUtil.totalLength over the created groups; it is called even when dsa is
        // empty.
        return ByteUtil.totalLength(dsa);
    }

    /**
     * Writes the PX file for the primary list, then an X/Y pair for each non-empty secondary list.
     * Each created group is returned as a DataSource array, and the header's key count and file
     * type are updated to match.
     */
    protected final static ObjectArrayList createIndexFiles(boolean ignoreOldIndex,DataSource destDir, ParadoxHeader th, ObjectArrayList paradoxPrimaryColumnList, ObjectArrayList paradoxColumns2List,
            ObjectArrayList paradoxC3List, int indexType, int mode, OpenOptions openOptions) throws SQLException
    {
        ObjectArrayList paradoxDataSourceList = new ObjectArrayList(10);
        if ( paradoxPrimaryColumnList != null && paradoxPrimaryColumnList.size() > 0 )
        {
            DataSource primaryKeyFileSource = destDir.withExtension("PX");
            primaryKeyFileSource.setFileType(1);
            // A return of 0 means an existing PX file was kept under ignoreOldIndex, so the key
            // count stays as it was and no group is reported.
            if ( createPrimaryKeyFile(
                ignoreOldIndex,
                primaryKeyFileSource,
                paradoxPrimaryColumnList,
                th,
                indexType,
                mode,
                openOptions) > 0 )
            {
                // We have changed the primary key fields
                th.primaryKeyFieldCount = paradoxPrimaryColumnList.size();
                paradoxDataSourceList.add((Object)new DataSource[]{ primaryKeyFileSource });
            }
        }
        if ( paradoxColumns2List != null && paradoxColumns2List.size() > 0 )
        {
            byte[] secondData = null;
            for ( int i = 0; i < paradoxColumns2List.size(); i++)
            {
                ObjectArrayList c2OfIndex = (ObjectArrayList) paradoxColumns2List.get(i);
                int nc = c2OfIndex.size();
                if ( nc > 0 )
                {
                    // The check uses the primary columns given in this call, not any primary key
                    // already on the table, so a secondary index alone is rejected.
                    if ( paradoxPrimaryColumnList == null || paradoxPrimaryColumnList.size() == 0 )
                        throw SQLState.SQLException(
                            "Failed to create secondary index  because Paradox requires PRIMARY KEY column as precondition.",
                            139264);
                    // the primary key columns follow the index columns
                    for ( int j = 0; j < paradoxPrimaryColumnList.size(); j++ )
                    {
                        // Copies of the primary columns are appended after the nc index columns.
                        // With two index columns, the first primary copy gets type 2 and the next
                        // type 3, and each has field number 0. The caller's inner list is changed
                        // in place.
                        Object o = paradoxPrimaryColumnList.get(j);
                        if ( o instanceof ParadoxColumn )
                        {
                            ParadoxColumn c = new ParadoxColumn((ParadoxColumn) o);
                            c.type = nc + j;
                            c.fieldNumber = 0;
                            o = c;
                        }
                        c2OfIndex.add(o);
                    }
                    if ( paradoxC3List != null )
                    {
                        secondData = (byte[]) paradoxC3List.get(i);
                    }
                    // Each secondary column list ends with an extra column spec whose name depends
                    // on the header's file version; it is excluded from the key count.
                    ColumnSpec c3 = new ColumnSpec(
                        5,
                        2,
                        0,
                        null);
                    c3.setName(
                        th.fileVersion <= 9 ? "Hint" : "Blk Num");
                    c2OfIndex.add(c3);
                    // nc, the count of index columns before the primary copies, is passed on as
                    // ixType and decides the suffix range.
                    paradoxDataSourceList.add((Object)createSecondaryIndexFile(
                        destDir,
                        c2OfIndex,
                        nc,
                        secondData,
                        th,
                        indexType,
                        mode,
                        openOptions));
                }
            }
        }
        // Once any index file exists, a type-2 table header is switched to type 0.
        if ( paradoxDataSourceList.size() > 0 && th.fileType == 2 )
        {
            th.fileType = 0;
        }
        return paradoxDataSourceList;
    }

    /**
     * Creates one keyed file from the given columns and writes its header. Returns 1 when written
     * and 0 when an existing file is kept. It also writes each secondary Y file, where th is the
     * new X file's header.
     */
    private final static int createPrimaryKeyFile(boolean ignoreOldIndex,DataSource pk, ObjectArrayList paradoxPrimaryColumnList, ParadoxHeader th, int indexType, int mode, OpenOptions openOptions)
            throws SQLException
    {
        // An existing plain file is an error unless ignoreOldIndex is set; an existing non-file,
        // such as a directory, is always an error.
        if ( pk.exists() )
        {
            if(pk.isFile()){
                if(!ignoreOldIndex){
                  throw SQLState.SQLException(
                    "Failed to create primary key file " + pk + " because it exists.",
                    274193);
                }
                return 0;
            }
            throw SQLState.SQLException(
                "Failed to create primary key file " + pk + " because there is a directory with the same name.",
                213252);
        }
        ParadoxHeader ph = new ParadoxHeader();
        byte fileType = (byte) pk.getFileType();
        ph.initFromColumns(
            paradoxPrimaryColumnList,
            0,
            fileType,
            th.fileVersion,
            indexType,
            ParadoxHeader.makeTypeSpecificBytes(th, fileType),
            StringCodec.encode(pk.getName(), openOptions.encoding),
            null,
            openOptions.encoding);
        // The file contents are initialised before the store is opened, and the store is released
        // in finally, so a failure in initHeader doesn't leave it held.
        DataStoreFactory.initContents(pk, null, mode, openOptions);
        DataStore indexFile = DataStoreFactory.open(pk, 1, mode, openOptions);
        try
        {
            ParadoxIndex.initHeader(indexFile, ph);
        }
        finally
        {
            indexFile.release();
        }
        ph = null;
        indexFile = null;
        return 1;
    }

    private final static DataSource[] createSecondaryIndexFile(DataSource table, ObjectArrayList columns2OfIndex, int ixType, byte[] hint, ParadoxHeader th, int indexType,
            int mode, OpenOptions openOptions) throws SQLException
    {
        // Reserves the X/Y names first; their type codes, already set from the suffix slot, decide
        // the file type used for the X header.
        DataSource[] sources = createSecondaryFiles(ixType, table, mode);
        // With a single index column, that column's default value is set to the bytes of "Sec Key"
        // in the platform default charset before the header is built.
        if ( ixType == 1 )
            ((ParadoxColumn)columns2OfIndex.get(0)).defaultValue = "Sec Key"
                .getBytes();
        ParadoxHeader ph = new ParadoxHeader();
        byte fileType = (byte) sources[0].getFileType();
        ph.initFromColumns(
            columns2OfIndex,
            columns2OfIndex.size() - 1, /* c2 vector includes C3, minus it */
            fileType,
            th.fileVersion,
            indexType,
            ParadoxHeader.makeTypeSpecificBytes(th, fileType),
            StringCodec.encode(sources[0].getName(), openOptions.encoding),
            hint,
            openOptions.encoding);
        DataStoreFactory.initContents(sources[0], null, mode, openOptions);
        DataStore indexFile = DataStoreFactory.open(sources[0], 1, mode, openOptions);
        try
        {
            ParadoxIndex.initHeader(indexFile, ph);
        }
        finally
        {
            indexFile.release();
        }
        indexFile = null;

        // The Y file takes every column except the trailing spec, meaning the index columns
        // followed by the primary copies, and is built from the X header rather than the table
        // header.
        ObjectArrayList oldPrimaryColumns = new ObjectArrayList(columns2OfIndex.size() - 1);
        oldPrimaryColumns.addAll(columns2OfIndex.subList(0,columns2OfIndex.size()-1));
        createPrimaryKeyFile(false,
            sources[1],
            oldPrimaryColumns,
            ph,
            indexType,
            mode,
            openOptions);

        return sources;
    }

    /**
     * Deletes index files and returns how many files were removed. With neither a name nor key
     * columns, every collected group is dropped, including the PX file. With a name, groups whose
     * first file name matches ignoring case are dropped.
     */
    protected final static int dropIndex(boolean ignoreMissing,ParadoxIndex primaryIndex, String table, String indexName, ObjectList keyColumns, int mode,
            OpenOptions openOptions) throws SQLException
    {
        int schemaVersion = openOptions.schemaVersion;
        ObjectList removedFiles = new ObjectArrayList(5);
        ObjectList allFiles = new ObjectArrayList(5);
        // Collection includes the PX file as its own group, so a name such as the PX file's name
        // can also match and drop the primary index.
        collectSecondaryFiles(allFiles, primaryIndex, true, false, mode, openOptions);

        if ( indexName == null && keyColumns == null )
        {
            // Aliasing allFiles means the drop loop below deletes every collected group.
            removedFiles = allFiles;
        }
        // Key columns are rejected even when a name is also given.
        if ( keyColumns != null )
        {
            throw SQLState.SQLException(
                "Now Quillsoft Paradox doesn't support remove one index name from a compound index file.",
                393216);
        }
        else if ( indexName != null )
        {
            for ( int i = 0; i < allFiles.size(); i++ )
            {
                DataSource[] ixFiles = (DataSource[]) allFiles.get(i);
                if ( ixFiles[0].getName().equalsIgnoreCase(indexName) )
                {
                    removedFiles.add((Object)ixFiles);
                }
            }
            if ( removedFiles.size() == 0 )
            {
                // With ignoreMissing, an unmatched name returns 0 and deletes nothing.
                if ( ignoreMissing )
                    return 0;
                else
                    throw SQLState.SQLException(
                        "Failed to drop index from " + indexName + " because it doesn't exist or isn't an index file.",
                        393216);
            }
        }
        int dropped = 0;
        for ( int i = 0; i < removedFiles.size(); i++)
        {
            DataSource[] ixFiles = (DataSource[]) removedFiles.get(i);
            for ( int j = 0; j < ixFiles.length; j++)
                ixFiles[j].delete();
            // The count is of files, not indexes, so dropping one X/Y pair adds 2 and the PX group
            // adds 1.
            dropped += ixFiles.length;
        }

        // If no PX file remains for the given table name, a type-0 header is set to 2 in memory,
        // and 2 is also written at byte offset 4 of primaryIndex.file.
        if ( !primaryIndex.table.withNameAndExtension(table, "PX").isFile()
            && primaryIndex.header.fileType == 0 )
        {
            primaryIndex.header.fileType = 2;
            primaryIndex.file.writeByteAt(4L, 2);
        }
        return dropped;
    }
}
