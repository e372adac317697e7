package com.valsalia.data.export.datatypes;

import java.sql.Connection;
import java.util.List;

/**
 * Gives access to the {@link TypeSpec}s known for a database.
 * 
 */
public interface TypeRegistry {

    /**
     * Instances come from TypeProviderFactory.forDialect, chosen by database type.
     */
    TypeSpec findType(String name);

    List getTypes();

    List getTypeNames();

    void loadTypes(Connection connection);
}
