package com.valsalia.data.export.config.properties;

import java.util.Properties;

/**
 * The connection properties that a database's JDBC driver takes, and the format it stores.
 */
public interface PropertyInfo {

    /**
     * @param info connection properties, or null for the defaults
     * @return a description of the format
     */
    String getFormat(Properties info);

    /**
     * @param info connection properties, or null for the defaults
     * @return the names of the driver's connection properties
     */
    String[] getPropNames(Properties info);
}
