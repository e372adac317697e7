package com.valsalia.data.export.datatypes;

public final class TypeProviderFactory
{
	protected TypeProviderFactory()
	{
	}

	/**
	 * Returns the type registry for the given dialect, or null if there is
	 * none for it.
	 */
	public static final TypeRegistry forDialect(
			com.valsalia.data.export.meta.database.DataType dialect)
	{
		// Only GENERIC, ORACLE and SYBASE are mapped. Any other dialect, null included, gives null,
		// so callers must check the result.
		if (dialect == com.valsalia.data.export.meta.database.DataType.GENERIC)
		{
			return DefaultTypeProvider.getInstance();
		} else if (dialect == com.valsalia.data.export.meta.database.DataType.ORACLE)
		{
			return OracleTypes.getInstance();
		} else if (dialect == com.valsalia.data.export.meta.database.DataType.SYBASE)
		{
			return com.valsalia.data.export.datatype.SybaseTypes.create();
		}
		return null;
	}
}
