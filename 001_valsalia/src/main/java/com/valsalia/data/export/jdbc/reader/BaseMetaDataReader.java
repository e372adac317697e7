/*
 * Holds the connection, its lazily fetched DatabaseMetaData and the type registry that metadata
 * readers share. checkOpen guards each metadata access against a closed connection.
 */
package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.datatypes.TypeRegistry;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

abstract class BaseMetaDataReader  implements MetaReader { 
	protected Connection connection = null;
	protected DatabaseMetaData metaData = null;
	TypeRegistry typeMapper = null;
 
	BaseMetaDataReader(Connection connection, TypeRegistry typeMapper) {
		this.connection = connection;
		this.typeMapper = typeMapper;
	}
	
	/**
	 * If getMetaData fails, the trace is printed and metaData stays null, so a later call tries
	 * again.
	 */
	protected void initMetaData() {
		checkOpen();
		if (this.metaData == null) {
			try {
				this.metaData = this.connection.getMetaData();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Throws the same exception when the connection is closed and when isClosed itself fails.
	 */
	protected void checkOpen() {
		try {
			if (connection.isClosed())
				throw new UnsupportedOperationException("Connection have closed");
		} catch (SQLException e) {
			e.printStackTrace();
			throw new UnsupportedOperationException("Connection have closed");
		}
	}

}
