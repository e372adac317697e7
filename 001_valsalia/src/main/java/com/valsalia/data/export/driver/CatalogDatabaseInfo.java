package com.valsalia.data.export.driver;

import com.valsalia.data.export.meta.database.DataType;

/**
 * <P>Base for databases whose namespace is called a catalog.</P>
 * 
 */
abstract class CatalogDatabaseInfo extends AbstractDatabaseInfo {

    CatalogDatabaseInfo(DataType type, String prefix) {
        super(type, prefix);
    }

    /**
     * Becomes the source or target name of conversion pairs that involve this database.
     */
    public String getNamespaceTerm() {
        return "Catalog";
    }

}
