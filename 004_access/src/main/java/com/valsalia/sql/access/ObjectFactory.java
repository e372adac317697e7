package com.valsalia.sql.access;

import com.valsalia.storage.DatabaseSource;
import com.valsalia.storage.InstanceFactory;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/** Factory creating Access database instances. */
class ObjectFactory implements InstanceFactory {
    public Object create(final String localName, final int param, final Object obj, final int
            paramAsInt, final OpenOptions options, final Object param1) throws SQLException {
        // obj must be a DatabaseSource. paramAsInt and param are passed in the opposite order from
        // this signature.
        return new AccessDatabase(localName, (DatabaseSource) obj, paramAsInt, param, options);
    }
}
