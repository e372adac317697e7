package com.valsalia.sql.paradox;

import com.valsalia.storage.OpenOptions;
import com.valsalia.sql.DriverBase;
import com.valsalia.sql.UrlParser;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Implement a driver for the paradox file format.
 */
public class EmbeddedDriver extends DriverBase{
  /**
   * Create a new driver instance
   *
   */
  public EmbeddedDriver() throws SQLException{
    super( 8);
  }
  /**
   * Attempts to make a database connection to the given URL.
   *
   * @param url a database url
   * @param info a list of arbitrary string tag/value pairs as connection arguments.
   * @return a Connection object that represents a connection to the URL, or null
   * if the URL isn't accepted by this driver
   * @exception SQLException if the driver cannot make a connection.
   */
  public java.sql.Connection connect(String url,Properties info) throws SQLException{
    // Returning null for a URL this driver does not accept lets DriverManager try the other
    // registered drivers.
    if( !acceptsURL( url ))
      return null;

    // A null info is replaced so the parser and the connection always receive a Properties object.
    if( info==null) info=new Properties();
    OpenOptions o=UrlParser.parse(dbType,url,info);
    // An empty path is stored as null, not as an empty string.
    if( o.path.length()==0) o.path=null;
    else if( o.path.length()>0 &&
      (o.path.charAt(o.path.length()-1)=='/' || 
       o.path.charAt(o.path.length()-1)=='\\'))
      o.path=o.path.substring(0, o.path.length()-1);
    ParadoxConnection ret=new ParadoxConnection( o,info,DriverBase.sharedContext());
    try{ret.open(200,ret);}catch(Throwable thr){
      if( thr instanceof SQLException) throw (SQLException)thr;
      throw new SQLException(thr.toString(),thr);
    }
    return ret;
  }
}
