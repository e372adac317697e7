package com.valsalia.data.export.config.properties;

import com.valsalia.data.export.meta.database.DataType;

import java.util.Properties;

/**
 * Gives the PropertyInfo of each kind of database.
 */
public final class PropertyInfoFactory {

    private static final String[] JDBC_PROPERTIES = { "user", "password" };

    /**
     * The Excel driver's connection properties. "version" (index 15) names the file format, BIFF7
     * or BIFF8.
     */
    private static final String[] EXCEL_PROPERTIES = { "user", "password", "charset",
            "encoding", "timeout", "lockMode", "tempDir", "batchSize", "maxBytes", "cacheSize",
            "readOnly", "firstRowHasNames", "nameCase", "conversionMode", "maxFileSize",
            "version", "accessMode", "poolPolicy" };

    private PropertyInfoFactory() {
    }

    public static PropertyInfo forType(DataType type) {
        if (type == DataType.EXCEL)
            return new FixedPropertyInfo("Excel workbook (.xls)", EXCEL_PROPERTIES);
        return new FixedPropertyInfo(type + " database", JDBC_PROPERTIES);
    }

    /** The same format and names whatever the connection properties. */
    private static final class FixedPropertyInfo implements PropertyInfo {
        private final String format;
        private final String[] names;

        FixedPropertyInfo(String format, String[] names) {
            this.format = format;
            this.names = names;
        }

        public String getFormat(Properties info) {
            return format;
        }

        public String[] getPropNames(Properties info) {
            return names.clone();
        }
    }
}
