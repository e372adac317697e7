package com.valsalia.sql.access;

import com.valsalia.storage.DataSource;
import com.valsalia.storage.StoreObjectFactory;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/** Factory creating Access database instances. */
class ObjectFactory implements StoreObjectFactory {
    public Object create(final String localName, final int param, final Object obj, final int
            paramAsInt, final OpenOptions options, final Object param1) throws SQLException {
        // obj must be a DataSource. paramAsInt and param are passed in the opposite order from
        // this signature.
        return new AccessDatabase(localName, (DataSource) obj, paramAsInt, param, options);
    }
}
