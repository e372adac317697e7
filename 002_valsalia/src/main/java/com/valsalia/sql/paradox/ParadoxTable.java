/*
 * Ties an AbstractTable to a ParadoxTable2 file object and adds static helpers that alter, drop
 * and truncate tables on disk. Both constructors end in initialize; on failure they release the
 * handle with KeyUtil.release(this, -1) and rethrow. Instance methods pass reads, counts, index
 * lookups and reordering to the ParadoxTable2 held in tableHandle. The static helpers acquire a
 * ParadoxTable2 with mode 1 and unlock it in finally; alterTable and dropTable rename or delete
 * files only after that.
 */
package com.valsalia.sql.paradox;

import com.valsalia.expression.Condition;
import com.valsalia.global.ArrayObjectList;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.global.VectorList;
import com.valsalia.sql.AbstractTable;
import com.valsalia.sql.IndexRow;
import com.valsalia.sql.KeyUtil;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

class ParadoxTable extends AbstractTable {

    /** The memo file of the table, kept while the statement holds it. */
    private LobStore memoFile;

    protected ParadoxTable(Transaction dbc, DataSource tableFile, ColumnMeta tab, int accessMode, int paradoxCharset, OpenOptions aes, int dbcsIndex, boolean maskFieldSize)
        throws SQLException {
        // The handle is created in the super call, and the acquired ParadoxTable2 is stored in it
        // before initialize runs.
        super(ParadoxTableHandles.create(dbc, tableFile.getBaseName(), tab, accessMode, aes), tab.getTableName());
        try {
            ParadoxTable2 pt = ParadoxTable2.acquireTable(paradoxCharset, tableFile, accessMode, aes);
            tableHandle.setTable(pt);
            initialize(this, pt, dbcsIndex, accessMode, paradoxCharset, aes, maskFieldSize);
        }
        catch (SQLException ex) {
            KeyUtil.release(this, -1);
            throw ex;
        }
    }

    /**
     * This form uses the ParadoxTable2 already held in the statement's table handle instead of
     * acquiring one.
     */
    protected ParadoxTable(Statement2 dbc, String localTable, int accessMode, int paradoxCharset, OpenOptions aes, int dbcsIndex, boolean maskFieldSize)
        throws SQLException {
        super(dbc, localTable);
        try {
            initialize(this, getTableFile(), dbcsIndex, accessMode, paradoxCharset, aes, maskFieldSize);
        }
        catch (SQLException ex) {
            KeyUtil.release(this, -1);
            throw ex;
        }
    }

    /**
     * The table is initialized, then its access mode is set, then it is made writable, in that
     * order. memoFile is taken from the table only if none is set yet. columnTypes is sized to the
     * column count but not filled here.
     */
    private static final void initialize(ParadoxTable _this, ParadoxTable2 pt, int dbcsIndex, int accessMode, int paradoxCharset, OpenOptions aes, boolean maskFieldSize)
        throws SQLException {
        pt.initialize(aes);
        pt.setAccessMode(accessMode);
        pt.setWritable(maskFieldSize, aes);
        if (!(_this.memoFile != null) && pt.getMemoFile() != null)
            _this.memoFile = pt.getMemoFile();
        _this.columnTypes = new ColumnType[pt.getColumnCount()];
        _this.columns = pt.getColumns(dbcsIndex);
    }

    protected ParadoxTable2 getTableFile() throws SQLException {
        return (ParadoxTable2) tableHandle.getTable();
    }

    /**
     * ParadoxTable2.optimize over the statement's conditions and IndexRows (VectorLists); the
     * indexes name a key column by the table file's name, a dot and its number as a char, and
     * its optimize level is asked under that name.
     */
    protected void optimizeExpressions(int tableNo, ObjectVector conditions, ObjectVector phrases, int mode) throws SQLException {
        String prefix = getTableFile().getDataFile().table.getName().toUpperCase() + ".";
        for (int i = 0; i < phrases.size(); i++) {
            IndexRow phrase = (IndexRow) phrases.get(i);
            for (int j = 0; phrase.keyColumns != null && j < phrase.keyColumns.length; j++) {
                // Key columns of other tables in the same phrase are left untouched.
                if (KeyUtil.tableOf(phrase.keyColumns[j]) != tableNo) continue;
                phrase.keyNames[j] = prefix + (char) phrase.keyColumns[j][phrase.keyColumns[j].length - 1];
                // conditions and phrases are parallel lists, so phrase i's flags use condition i's
                // operator.
                phrase.keyFlags[j] = getTableFile().getOptimizeLevel(((Condition) conditions.get(i)).operator, phrase.keyNames[j], null);
            }
        }
        getTableFile().optimize(tableNo, (VectorList) conditions, (VectorList) phrases, mode);
    }

    /**
     * Fails with code 212992 if the path is missing or is a directory. A negative result from
     * alter drops the table and returns the number of files deleted. Otherwise, if option 78 is
     * present, the table, memo and secondary files are collected while the table is open. After it
     * is closed, they are renamed, and the count of renamed files is returned.
     */
    protected static int alterTable(DataSource tableFile, SlotMap alootab,
                                    int paradoxCharset, int dbcsIndex,
                                    OpenOptions aes) throws SQLException {
        if (!tableFile.exists())
            throw SQLState.
                SQLException(("Failed to alter table " + tableFile +
                              " because it doesn't exist."), 212992);

        if (!tableFile.isFile())
            throw SQLState.
                SQLException(("Failed to alter table " + tableFile +
                              " because it is a directory, not a file."), 212992);

        ParadoxTable2 t = null;
        ObjectList files = null;
        int r;
        try {
            t = ParadoxTable2.acquireTable(dbcsIndex, tableFile,
                                        1, aes);
            t.initialize(aes);
            r = t.alter(alootab, paradoxCharset, dbcsIndex, aes);
            if (alootab.get(78) != null && r >= 0) {
                files = new ArrayObjectList(5);
                files.add(tableFile);
                collectBlobFiles(files, t, dbcsIndex, aes);
            }
        }
        finally {
            if (t != null) {
                t.unlock(1, -1);
                t.close();
                t = null;
            }
        }
        if (r < 0) {
            return dropTable(false, tableFile, dbcsIndex, aes);
        }
        if (files != null) {
            // option 78 holds a list of names whose last entry is the new base name
            ObjectList tnames = (ObjectList) alootab.get(78);
            String newBaseName = (String) tnames.get(tnames.size() - 1);
            r = 0;
            for (int i = 0; i < files.size(); i++) {
                DataSource file = (DataSource) files.get(i);
                // Only files sharing the table's base name, ignoring case, are renamed, and each
                // keeps its extension. For example, ORDERS.MB with new base name SALES becomes
                // SALES.MB in the same directory.
                if (file.getBaseName().equalsIgnoreCase(tableFile.getBaseName())) {
                    String p = newBaseName;
                    if (file.getExtension() != null)
                        p += "." + file.getExtension();
                    file.renameTo(file.resolveSibling(p));
                    r++;
                }
            }
        }
        return r;
    }

    protected static final int updateRecords(ParadoxTable tab, ObjectList paras,
                                             int offset, int max,
                                             OpenOptions aes, String tmpdir) throws SQLException {
        // The update runs over the table's current selection.
        return tab.getTableFile().updateRecords(
            tab.getSelection(), paras, offset, max, aes, tmpdir);
    }

    /**
     * Returns the number of files deleted, counting the table file itself, or 0 when ifexists is
     * set and the file is missing. Deletion happens only after the table is unlocked and closed.
     */
    protected static final int dropTable(boolean ifexists, DataSource tableFile,
                                         int dbcsIndex, OpenOptions aes)
        throws SQLException {
        if (!tableFile.exists()) {
            if (ifexists) return 0;
            throw SQLState.SQLException(
                ("Failed to drop table " + tableFile + " because it doesn't exist."),
                212992);
        }
        if (!tableFile.isFile()) {
            throw SQLState.
                SQLException(("Failed to drop table " + tableFile +
                              " because it is a directory, not a file."), 212992);
        }
        ParadoxTable2 t = null;
        ObjectList files = new ArrayObjectList(5);
        try {
            t = ParadoxTable2.acquireTable(dbcsIndex, tableFile, 1, aes);
            t.initialize(aes);
            files.add(tableFile);
            collectBlobFiles(files, t, dbcsIndex, aes);
        }
        finally {
            if (t != null) {
                t.unlock(1, -1);
                t.close();
                t = null;
            }
        }

        for (int i = 0; i < files.size(); i++)
            ((DataSource) files.get(i)).delete();
        return files.size();
    }

    protected static final int truncateTable(boolean ifexists, DataSource tableFile, int paradoxCharset,
                                             OpenOptions aes) throws SQLException {
        if (!tableFile.exists()) {
            if (ifexists) return 0;
            throw SQLState.SQLException(
                ("Failed to truncate table " + tableFile + " because it doesn't exist."),
                212992);
        }
        if (!tableFile.isFile()) {
            throw SQLState.
                SQLException(("Failed to truncate table " + tableFile +
                              " because it is a directory, not a file."), 212992);
        }

        ParadoxTable2 t = null;
        try {
            t = ParadoxTable2.acquireTable(paradoxCharset, tableFile, 1, aes);
            t.initialize(aes);

            // The table must be made writable before truncate, whose result is returned.
            t.setWritable(true, aes);
            return t.truncate();
        }
        finally {
            if (t != null) {
                t.unlock(1, -1);
                t = null;
            }
        }
    }

    /**
     * Adds the .MB sibling only when the table has memo fields, then adds the secondary files
     * found by ParadoxIndexHelper.
     */
    private static void collectBlobFiles(ObjectList files, ParadoxTable2 pt,
                                         int dbcsIndex, OpenOptions aes) throws SQLException {
        if (pt.getTableInfo().hasMemoFields())
            files.add(pt.getDataFile().table.
                          withExtension("MB"));

        ParadoxIndexHelper.collectSecondaryFiles(files, pt.getDataFile(), true, true, dbcsIndex, aes);
    }

    protected ArrayObjectList getIndices(int fid, boolean accurate, String key) throws SQLException {
        return getTableFile().getIndexRows(fid, accurate, key);
    }

    protected void relocateRecords(int fid, ArrayObjectList rowIds, ArrayObjectList sortIds, int length, boolean allowSameKey) throws SQLException {
        getTableFile().reorderRecords(fid, rowIds, sortIds, length);
    }

    protected int getRecordCount() throws SQLException {
        return getTableFile().getRecordCount();
    }

    protected byte[] readField(byte[] record, int fid) throws SQLException {
        return getTableFile().readField(record, fid);
    }

    protected boolean processRecord(byte[] rec, boolean writeBack) throws SQLException {
        // The copy is taken before the super call, so it holds the record as it was passed in.
        byte[] orec = ByteUtil.copy(rec);
        boolean ret = super.processRecord(rec, writeBack);
        // keep the copy in place of the buffer that has just been replaced
        if (ret && columns.records[columns.position] == rec)
            columns.records[columns.position] = orec;

        return ret;
    }

    protected Object getValue(String obj) throws SQLException {
        // Returns the auto-increment value that the table file gives for the name obj.
        return getTableFile().getAutoIncrementValue(obj);
    }
}
