/*
 * Keeps one workbook file in memory as an XlsCompoundFile and runs table-level DDL on its sheets.
 * openDatabase acquires instances from a static ObjectPool, and each constructor loads the file
 * through initialize while initState tracks loading and closing. createTable, dropTable and
 * alterTable change sheets and then only mark the store modified. saveState and closeDatabase
 * write it back through accessInfo.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.LevelLock;
import com.valsalia.storage.ObjectPool;
import com.valsalia.storage.OpenOptions;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 *store tables of the same database with a compound file
 */
class Database extends LevelLock
{
    protected  String getTypeName (){return "database";}

    private int openFlags;
    /**
     * Shared by every Database. DatabaseFactory supplies its entries and releaseCache clears all
     * of them.
     */
    private static transient ObjectPool cache=new ObjectPool(new DatabaseFactory());
    protected  DataSource accessInfo = null;
    protected XlsCompoundFile tableStore;
    /**
     * Values used here: 1 before loading and after closing, 2 while loading, 3 once loaded, and 4
     * while closing.
     */
    private   int initState = 1;


    /**
     * initialize runs before the inherited initializing flag is cleared, so that flag turns false
     * only after the workbook has been loaded.
     */
    protected Database(String fileName,DataSource accessInfo,int driverType,int openFlags,OpenOptions opt)throws SQLException
    {
        super(fileName,accessInfo.getLocation(),driverType,opt.timeout,opt.lockMode);
        this.openFlags=openFlags;
        this.accessInfo = accessInfo;
        initialize(opt);
        super.initializing=false;
    }


    protected ObjectPool getOwner(){ return cache; }
    protected final static void releaseCache(){cache.clear();}
    /**
     * The key appends bytes as a single char, so one path opened with bytes 1 and then 2 gives two
     * separate entries, path+(char)1 and path+(char)2. A null from acquire is reported as a
     * timeout with code 721152.
     */
    protected final static Database openDatabase(int bytes,DataSource accessInfo, int openFlags, OpenOptions opt )throws SQLException
    {
        String key = accessInfo.getPath() + (char)bytes;
        Object e = cache.acquire( key, bytes, accessInfo, openFlags, opt );
        if( e==null )
            throw  SQLState.SQLException( "Timeout Interrupted Exception: beyond "+opt.timeout+" msecs to open a database of "+accessInfo.getLocation()+".", 721152 );
        return (Database)e;
    }
    public void closeDatabase() throws SQLException {closeConnection();   }
    /**
     * initState is 4 for the duration and returns to 1 at the end. The store is closed even if
     * save throws, and an SQLException from either call is only logged through DriverManager.
     * accessInfo and tableStore are cleared in both outcomes, so a second call finds tableStore
     * null and only sets the states.
     */
    private synchronized void closeConnection()throws SQLException
    {
        try
        {
            initState = 4;
            if (tableStore!=null)
            {
                try
                {
                    try
                    {
                        tableStore.save(accessInfo);
                    }
                    finally
                    {
                        tableStore.close();
                    }
                }
                catch (SQLException e)
                {
                    DriverManager.println(e.getMessage());
                }
                finally
                {
                    accessInfo = null;
                    tableStore= null;
                }
            }
        }
        finally
        {
            initState = 1;
        }
    }
    /**
     * Only flags the store as modified. The save call itself happens in saveState and
     * closeConnection.
     */
    protected synchronized void flushBuffers () throws SQLException
    {
        if (tableStore!=null)
            tableStore.markModified();
    }
    protected synchronized void saveState () throws SQLException
    {
        if (tableStore!=null)
            tableStore.save(accessInfo);
    }

    /**
     * Loads once when initState is 1. In any other state it polls every 20 ms, counting an
     * interrupted sleep as a full 20 ms, until the state is 3 or the count exceeds opt.timeout.
     * With timeout 100, the sixth sleep brings the count to 120 and the timeout exception with
     * code 721152 is thrown.
     */
    protected synchronized void initialize( OpenOptions opt ) throws SQLException
    {
        checkOpen();
        int limit=0;
        while (initState != 3)
        {
            if (initState == 1)
            {

                initState=2 ;
                loadDatabase( opt ); //load database to memory
                initState=3;
                break;
            }
            else
            {
                try
                {
                    Thread.sleep(20);
                    limit+=20;
                }
                catch(InterruptedException ex)
                {
                }

                if (limit > opt.timeout   )
                    throw SQLState.SQLException( "Timeout Interrupted Exception: beyond "+opt.timeout+" msecs to initialize a database of "+getDescription()+".", 721152 );
            }
        }
    }

    /**
     * Returns true only when the held accessMode is 4, 5 or 6 and the given mode is 0 to 3. For
     * example, held 5 and given 2 gives true, while a held 2 gives false for any input.
     */
    public boolean canSwitchAccessMode( int currentMode ) throws  SQLException
    {
        if(accessMode==currentMode)return false;

        switch(accessMode)
        {
            case 4:
            case 5:
            case 6: break;
            default: return false;
        }

        switch ( currentMode)
        {
            case 0:
            case 1:
            case 2:
            case 3:return true;
        }
        return false;
    }
    /**
     * The mode changes only when tableStore.isAvailable agrees. A false answer leaves it unchanged
     * without error. An SQLException is rethrown wrapped with code 393216, with the cause chained
     * as the next exception.
     */
    public synchronized void setAccessMode(int accessMode) throws SQLException
    {
        checkOpen();

        try
        {
            if ( this.accessMode != accessMode )
            {
                if(tableStore.isAvailable( accessMode ))
                    this.accessMode = accessMode;
            }
        }
        catch (SQLException ex)
        {
            SQLException e= SQLState.SQLException( "Failed to upgrade the access mode of " + getDescription() + " table from \"r\" to \"rw\"", 393216 );
            e.setNextException(ex);
            throw e;
        }
    }

    /**
     * Otherwise the file is opened through DataStoreFactory.openBuffered with the current
     * accessMode, the openFlags and 4096 as the last argument, and parsed by load. An SQLException
     * from either path is rethrown wrapped with code 393216.
     */
    private void loadDatabase( OpenOptions opt ) throws SQLException
    {
        try
        {
            if (!accessInfo.exists())    //a workbook that is not there yet starts empty; save writes it new
            {
                tableStore = new XlsCompoundFile();
                tableStore.createNew(0, opt.charset);
                return;
            }
            DataStore file;
            file = DataStoreFactory.openBuffered(accessInfo,this.accessMode,openFlags,opt,4096);
            tableStore = new XlsCompoundFile();
            tableStore.load(file, opt.charset);
        }
        catch(SQLException ex)
        {
            SQLException e= SQLState.SQLException( "Failed to load database "+ getDescription()+"! For more information, please use SQLException.getNextException().", 393216);
            e.setNextException(ex);
            throw e;
        }
    }
    protected BiffWorkbook getTables()
    {            
        return tableStore.getWorkbook();
    }
    
    /**
     * Throws with code 212992 rather than returning null when no sheet matches.
     */
    protected final SheetBuffer getTable( String tabName, String tabOwner )throws SQLException
    {
        SheetBuffer sheetData = tableStore.getWorkbook().findSheet(tabName,tabOwner);
        if (sheetData == null)
            throw SQLState.SQLException( "Failed to find table " + tabName + " in database " + getDescription(), 212992 );
        return sheetData;
    }

    /**
     * A missing sheet returns 0 for a temporary table and throws with code 212992 otherwise. The
     * table is unlocked and closed before removeSheet runs, and the return of 1 counts the one
     * dropped table.
     */
    protected int dropTable( boolean isTemporaryTable,  ColumnMeta tabRef,int bytes, OpenOptions option,ExcelDatabaseMetaData md) throws SQLException
    {
        SheetBuffer sheetData = tableStore.getWorkbook().findSheet(tabRef.getTableName(),option.charset);
        if (sheetData == null)
            if (isTemporaryTable)return 0;
            else
                throw SQLState.SQLException( "Failed to drop table " + tabRef+" because it doesn't exists.", 212992);
        ExcelTable t= ExcelTable.openTable(bytes, accessInfo, tabRef.getTableName(),md,1,option);
        if(t!=null)t.unlock(1,-1);
        if(t!=null)t.close();    //the pooled table of the sheet goes too, so a new sheet of that name gets its own
        t=null;
        //remove the table sheet  from this database
        tableStore.getWorkbook().removeSheet(sheetData);
        flushBuffers();    //flush to tableStore
        return 1;
    }

    protected int createTable( boolean  isTemporaryTable, ColumnMeta tabRef,  ObjectList columnDefinitions,int indexed[][],OpenOptions option,ExcelDatabaseMetaData md) throws SQLException
    {
        if (tableStore.getWorkbook().findSheet(tabRef.getTableName(),option.charset) != null)
        {
            if(isTemporaryTable) return 0;
            else
                throw SQLState.SQLException( "Failed to create table " + tabRef +" because it exists.", 786710);
        }

        SheetBuffer sheetData = tableStore.getWorkbook().addSheet( 0x10000 ,tabRef.getTableName());
        // Each definition becomes a new ColumnValue, copied from a ColumnValue or built from a
        // ColumnSpec with the metadata's type options. Setting index below therefore touches only
        // the new object.
        ColumnValue columnDefs[] = new ColumnValue[columnDefinitions.size()];
        for (int i = 0; i < columnDefinitions.size(); i++)
        {
            Object column = columnDefinitions.get(i);
            ColumnValue columnDef = null;
            if (column instanceof ColumnValue) {

                columnDef = new ColumnValue ((ColumnValue)column);
            }
            else
            {
                columnDef = new ColumnValue ((ColumnSpec)column,md.getTypeOptions());
            }
            columnDef.index=i; //set field/column index
            columnDefs[i] = columnDef; //set the field definition in an array

            switch (columnDef.getType() )
            {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                {
                    // Text and date-time columns get a sheet width equal to their size, capped at
                    // 64. VARCHAR(200) gets 64, VARCHAR(20) gets 20, and a size of 0 or less
                    // leaves the width unset.
                    int columnWidth = columnDef.getSize();
                    if (columnWidth > 64)columnWidth = 64;
                    if (columnWidth > 0)sheetData.setColumnWidth( i, columnWidth );
                    break;
                }
            }
            // firstRowHasNames is 1-based: a value of 1 writes each column name into row 0, and 0
            // writes no header row.
            if(md.firstRowHasNames>0)
            {
                sheetData.setCellValue(md.firstRowHasNames-1,i,(Object)columnDef.decodeString( option.charset ));
            }
        }
        flushBuffers();  //the column definitions are in the sheet now

        ObjectList primaryKeys = null;
        // Each entry of indexed[0] and indexed[1] is a position in columnDefinitions, and the name
        // at that position goes into primaryKeys or uniqueKeys.
        if(indexed!=null && indexed[0]!=null)
        {
            primaryKeys= new ObjectList(indexed[0].length);
            for(int i=0;i<indexed[0].length;i++)
                primaryKeys.add((Object)((ColumnSpec)columnDefinitions.get(indexed[0][i])).getName());
        }
        ObjectList uniqueKeys = null;
        if(indexed!=null && indexed[1]!=null)
        {
            uniqueKeys= new ObjectList(indexed[1].length);
            for(int i=0;i<indexed[1].length;i++)
                uniqueKeys.add((Object)((ColumnSpec)columnDefinitions.get(indexed[1][i])).getName());
        }

        int affectedRows=1;
        // affectedRows starts at 1 for the created sheet, and the update count of one CREATE INDEX
        // statement for all keys is added. With primary key a,b, unique key c, table T, schema s
        // and catalog k, the statement reads CREATE INDEX "a_b","c" of "T" ON "k/s"."T" ("a"+"b"
        // PRIMARY KEY,"c" UNIQUE );
        if(primaryKeys!=null || uniqueKeys!=null)
        {
            ObjectList allKeys=new ObjectList();
            ObjectList indexedSQLstr=new ObjectList();
            if(primaryKeys!=null)
            {
                String primaryColNames="";
                String indexedSQLstr1="";
                for(int i=0;i<primaryKeys.size();i++)
                {
                    if(i>0)
                    {
                        primaryColNames+="_";
                        indexedSQLstr1+="+";
                    }
                    primaryColNames+=primaryKeys.get(i);
                    indexedSQLstr1+="\""+primaryKeys.get(i)+"\"";
                }
                allKeys.add((Object)("\""+primaryColNames+"\""));
                indexedSQLstr.add((Object)(indexedSQLstr1+" PRIMARY KEY"));
            }
            if(uniqueKeys!=null)
            {

                for(int i=0;i<uniqueKeys.size();i++)
                {
                    allKeys.add((Object)("\""+uniqueKeys.get(i)+"\""));
                    indexedSQLstr.add((Object)("\""+uniqueKeys.get(i)+"\""+" UNIQUE"));
                }
            }
            if( indexedSQLstr.size()>0)
            {

                StringBuffer buf=new StringBuffer();
                buf.append("CREATE INDEX ");
                for(int i=0; i<allKeys.size(); i++)
                {
                    if( i> 0 )
                        buf.append(',');
                    buf.append((String)allKeys.get(i));
                }
                buf.append(" of \""+tabRef.getTableName()+"\"");
                buf.append(" ON ");
                String tabName= "\""+tabRef.getTableName()+"\"";
                String tabQualifier=tabRef.getSchemaName();
                // The qualifier is the catalog alone, the schema alone, or catalog/schema when
                // both are set.
                if(tabRef.getCatalogName()!=null)
                {
                    if(tabQualifier==null)tabQualifier=tabRef.getCatalogName();
                    else
                        tabQualifier=tabRef.getCatalogName()+'/'+tabQualifier;
                }
                if(tabQualifier!=null)tabName="\""+tabQualifier+"\"."+tabName;
                buf.append(tabName);
                buf.append(" (");
                for( int i = 0 ; i < indexedSQLstr.size(); i++ )
                {
                    if( i > 0 )
                        buf.append(',');
                    buf.append((String)indexedSQLstr.get(i));
                }
                buf.append(" );");
                Statement stmt=md.createStatement();
                try
                {
                    affectedRows += stmt.executeUpdate(buf.toString());
                }
                finally
                {
                    stmt.close();
                }
            }
        }
        return affectedRows;

    }

    /**
     * t stays non-null until a rename closes it. The finally block therefore unlocks it on any
     * path, exceptions included, that has not already closed it.
     */
    protected int alterTable(ColumnMeta tabRef,  SlotMap operation,OpenOptions option, ExcelDatabaseMetaData md) throws SQLException
    {
        ExcelTable t=null;
        int ret;
        try
        {
            t= ExcelTable.openTable(md.getAccessMode(), accessInfo, tabRef.getTableName() ,md,1,option);
            if(t==null)
                throw SQLState.SQLException( "Failed to alter table " + tabRef +" because it doesn't exist.", 212992);
            ret=t.alterTable( operation,md );    //alter the table content
            ObjectList newName=(ObjectList)operation.get(78);    //the last entry is the new table name of a rename
            if(newName!= null)
            {
                String toName= (String)newName.get(newName.size()-1);
                // A rename onto an existing sheet name fails with code 245760 before rowStore is
                // touched. A successful rename reports 1, whatever alterTable returned.
                if( tableStore.getWorkbook().findSheet(toName, option.charset) != null)
                    throw SQLState.SQLException("Failed to rename table "+ tabRef +" to an existent table "+toName+".", 245760  );
                t.rowStore.rename(toName);
                ret=1;
                t.unlock(1,-1);
                t.close();    //the renamed sheet leaves the pool too, as a dropped one does
                t=null;
            }
        }
        finally
        {
            if(t!=null)t.unlock(1,-1);
        }
        // Reached only when nothing was thrown, so a failed alter does not mark the store
        // modified.
        flushBuffers();
        return ret;
    }
}
