/*
 * Builds an embedded connection. The URL is parsed into OpenOptions and the path is normalized.
 * Then an ExcelDatabaseMetaData, which is also the returned Connection, is opened.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.DriverBase;
import com.valsalia.sql.UrlParser;
import com.valsalia.storage.OpenOptions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class  EmbeddedDriver extends DriverBase
{
    public EmbeddedDriver() throws SQLException{ super( 12 ); }

    public Connection connect(String url, Properties info)throws SQLException
    {
        // Returns null for a URL this driver does not accept, as JDBC expects, so DriverManager
        // can try other drivers.
        if(!acceptsURL(url))return null;                
        
        if (info == null)info = new java.util.Properties();
        OpenOptions  property = UrlParser.parse( driverKind, url, info );
        // An empty path becomes null, and one trailing slash or backslash is removed. So
        // "C:/data/" becomes "C:/data", while "a//" only becomes "a/".
        if(property.path.length()==0)
            property.path=null;
        else
        if(property.path.length()>0 && (property.path.charAt( property.path.length()-1)=='/' || property.path.charAt( property.path.length()-1)=='\\') )
            property.path = property.path.substring(0,  property.path.length()-1);
        property.embedded=true;
        
        
        ExcelDatabaseMetaData metaData;
        metaData = new ExcelDatabaseMetaData(property,info,getDriverContext() );
        try
        {
            metaData.open(200, metaData );
        }
        catch(java.lang.Throwable e)
        {
            // the connection is returned even if opening it failed
        }
        return metaData;
    }
}
