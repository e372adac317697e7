/*
 * Constructs a ParadoxTable2 for each store request; trueDirectory must be a DataSource, timeout,
 * cache size and lock mode come from the OpenOptions, and extra is ignored.
 */
package com.valsalia.sql.paradox;

import com.valsalia.storage.StoreObjectFactory;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

//Creates ParadoxTable2 objects.
final class ParadoxObjectFactory implements StoreObjectFactory{
  public Object create( String pdxFileName, 
                   int mode, 
                   Object trueDirectory,
                   int lockMode,
                   OpenOptions ti,
                   Object extra) throws SQLException{
    return new ParadoxTable2(pdxFileName,(DataSource)trueDirectory, 
      lockMode, mode,
      ti.timeout,ti.cacheSize,ti.lockMode);
  }
  protected ParadoxObjectFactory(){}
}
