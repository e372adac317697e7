/*
 * Shared base for the database descriptions. It stores the database type, the URL prefix and the
 * property info resolved from that type. Subclass constructors add options, each a DbSideImpl tied
 * back to this object, and assign driverClassNames.
 */
package com.valsalia.data.export.driver;

import com.valsalia.data.export.config.properties.PropertyInfo;
import com.valsalia.data.export.config.properties.PropertyInfoFactory;
import com.valsalia.data.export.meta.database.DataType;
import java.util.ArrayList;
import java.util.List;

abstract class AbstractDatabaseInfo implements DatabaseInfo {
    private String urlPrefix = null;
    private DataType databaseType;
    List options = new ArrayList();
    PropertyInfo propertyType = null;
    String[] driverClassNames = null;

    AbstractDatabaseInfo(DataType type, String prefix) {
        databaseType = type;
        propertyType = PropertyInfoFactory.forType(getDatabaseType());
        urlPrefix = prefix;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String toString() {
        return databaseType.toString();
    }

    public final DataType getDatabaseType() {
        return databaseType;
    }

    /**
     * Returns the live list, not a copy; ConversionGraph iterates it directly.
     */
    public final List getOptions() {
        return options;
    }

    public void addOption(String name, PropertyInfo property, String[] driverSupport,
            boolean originDump, boolean largeDump) {
        // Subclasses call this in their constructors after super has set propertyType.
        options.add(new DbSideImpl(this, name, property, driverSupport,
                originDump, largeDump));
    }

    public List getDriverClassNames() {
        List list = new ArrayList();
        // Copies the array into a fresh list on each call, so callers cannot alter the stored
        // names. The array must already have been assigned by a subclass constructor.
        for (int i = 0, n = driverClassNames.length; i < n; i++) {
            list.add(driverClassNames[i]);
        }
        return list;
    }

}
