package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.datatypes.TypeRegistry;

import java.sql.Connection;

public class MetadataFactory
{
	private MetadataFactory()
	{
	}

	/**
	 * Returns null whenever disableIndexes is set, for any dialect. Otherwise it returns an Oracle
	 * reader for ORACLE, a DB2 reader for DB2, a Sybase/SQL Server reader for SYBASE and a
	 * case-insensitive reader for GENERIC.
	 */
	public static MetaReader create(Connection conn,
											  com.valsalia.data.export.meta.database.DataType dialect,
											  TypeRegistry typeProvider,
											  boolean disableIndexes,
											  boolean usePartialMetadata)
	{
		MetaReader mr = null;

		// Types are loaded before any column description is read
		typeProvider.loadTypes(conn);

		if (dialect != com.valsalia.data.export.meta.database.DataType.GENERIC )
		{
			if (disableIndexes)
				return null;

			if (dialect==com.valsalia.data.export.meta.database.DataType.ORACLE)
				mr = new com.valsalia.data.export.jdbc.reader.OracleMetaReader(conn, typeProvider, usePartialMetadata);
			else if (dialect == com.valsalia.data.export.meta.database.DataType.DB2)
				mr = new Db2MetadataReader(conn, typeProvider);
			else if (dialect == com.valsalia.data.export.meta.database.DataType.SYBASE)
				// the flag picks the query that keeps users without tables, as it does for ORACLE
				mr = new SqlServerColumnLoader(conn, typeProvider, !usePartialMetadata);

			if (mr != null )
				return mr;
			// Any other non-generic dialect fails this check.
			com.valsalia.data.export.util.Assertions.check(false, "Unsupport database " );
			return null;
			
		} else
		{

			if (disableIndexes)
				return null;
			else
				return new CaseInsensitiveMetaReader(conn, typeProvider);
		}
	}
}
