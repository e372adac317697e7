/*
 * Implements one selectable side of a database. It keeps the side's name, its property info, an
 * optional list of expected property names, and whether the side accepts precision and scale.
 * ConversionGraph reads those two switches to decide which pairs to build.
 */
package com.valsalia.data.export.driver;

import com.valsalia.data.export.config.properties.PropertyInfo;
import com.valsalia.data.export.datatypes.TypeProviderFactory;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.util.Assertions;

class DbSideImpl implements DbSide {
    private String name;
    private PropertyInfo propertyInfo;
    private String[] expectedPropNames;
    private boolean precisionAllowed;
    private boolean scaleAllowed;
    private DatabaseInfo database;

    DbSideImpl(DatabaseInfo database, String name, PropertyInfo propertyInfo,
            String[] expectedPropNames, boolean precisionAllowed,
            boolean scaleAllowed) {
        this.database = database;
        this.name = name;
        this.propertyInfo = propertyInfo;
        this.expectedPropNames = expectedPropNames;
        this.precisionAllowed = precisionAllowed;
        this.scaleAllowed = scaleAllowed;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return propertyInfo.getFormat(null);
    }

    public String[] getPropNames() {
        final String[] names = propertyInfo.getPropNames(null);
        // When expected names were given at registration, the number of names returned must match
        // their count. For example, Excel sides that get the 18-entry code arrays need 18 names.
        Assertions.check(
                expectedPropNames == null
                        || names.length == expectedPropNames.length,
                "Error when get propName");
        return names;
    }

    public String[] getExpectedPropNames() {
        return expectedPropNames;
    }

    public boolean acceptsPrecision() {
        return precisionAllowed;
    }

    public boolean acceptsScale() {
        return scaleAllowed;
    }

    public TypeRegistry getTypeRegistry() {
        // Looks up the registry anew on each call, using the owning database's type.
        return TypeProviderFactory.forDialect(database.getDatabaseType());
    }
}
