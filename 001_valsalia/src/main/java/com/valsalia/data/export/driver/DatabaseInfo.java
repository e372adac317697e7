package com.valsalia.data.export.driver;

import com.valsalia.data.export.meta.database.DataType;
import java.util.List;

/**
 * <P>Provides information about a database and its drivers.</P>
 * <P>Implementations are singletons.</P>
 * 
 */
public interface DatabaseInfo {

    DataType getDatabaseType();

    /**
     * Elements are DbSide objects; ConversionGraph casts each one.
     */
    List getOptions();

    /**
     * Gets the JDBC URL prefix of this database.
     * 
     * @return the prefix
     */
    public abstract String getUrlPrefix();

    /**
     * Gets the class names of the driver implementations.
     * 
     * @return class names of the driver implementations.
     */
    public abstract List getDriverClassNames();

    /**
     * Word for the database's namespace, such as "Schema" or "Catalog".
     */
    public String getNamespaceTerm();

}
