package com.valsalia.data.export.datatypes;

import java.sql.DatabaseMetaData;

/** A placeholder type provider that can never be constructed. */
class UnusableTypeProvider extends AbstractTypeProvider
{
	/**
	 * Subclasses cannot be instantiated either, since their constructors must run this one.
	 */
	protected UnusableTypeProvider(DatabaseMetaData md )
	{
	  super();
		// !!This exception is always thrown.
		throw new PrecisionException("You shouldn't never use this class," +
			"if you use,it is a error");
	}
}
