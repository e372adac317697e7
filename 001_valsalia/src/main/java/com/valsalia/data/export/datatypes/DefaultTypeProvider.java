/*
 * Holds the common JDBC types plus three types registered as Types.OTHER (currency, OLE,
 * graphics), each as a shared static SqlType set up in static blocks. load registers all
 * twenty-three into the inherited list and name map once. getInstance creates a single provider on
 * first use and reuses it afterwards. AbstractTypeProvider.findType reads oleType and currencyType
 * here directly, so these two fields serve lookups in every provider subclass.
 */
package com.valsalia.data.export.datatypes;

import java.sql.Types;

/**
 * A type provider with the common JDBC type definitions and a few
 * non-standard types registered as OTHER.
 */
public class DefaultTypeProvider extends AbstractTypeLoader {

	private static AbstractTypeProvider instance = null;

	/**
	 * Protected, unlike AlternateTypeProvider's private constructor, so this class can be
	 * extended; getInstance still builds only this class.
	 */
	protected DefaultTypeProvider() {
		super();
	}

	protected final static AbstractTypeProvider getInstance() {
		if (instance != null)
			return instance;

		instance = new DefaultTypeProvider();
		return instance;
	}

	public void load() {
		// Registration order fixes the order of getTypes and getTypeNames; the empty-map check
		// keeps a second call from adding duplicates.
		if (typesByName.size() == 0) {

			registerType(charType);
			registerType(varcharType);
			registerType(binaryType);
			registerType(varbinaryType);
			registerType(numericType);
			registerType(decimalType);
			registerType(integerType);
			registerType(floatType);
			registerType(realType);
			registerType(doubleType);
			registerType(bitType);
			registerType(booleanType);
			registerType(dateType);
			registerType(timeType);
			registerType(timestampType);
			registerType(longvarcharType);
			registerType(longvarbinaryType);
			registerType(javaObjectType);
			registerType(clobType);
			registerType(blobType);
			registerType(currencyType);
			registerType(oleType);
			registerType(graphicsType);

		}
	}

	/**
	 * These fields follow load in the source, but class initialization completes before any
	 * instance can call load, so every type is configured by then.
	 */
	public static SqlType charType = new SqlType("CHAR", Types.CHAR);
	static {
		charType.setPrecisionRange(1, 255);
		charType.setFlags(2);
	}

	public static SqlType varcharType = new SqlType("VARCHAR", Types.VARCHAR);
	static {
		varcharType.setPrecisionRange(1, 255);
		varcharType.setFlags(2);
	}

	public static SqlType binaryType = new SqlType("BINARY", Types.BINARY);
	static {
		binaryType.setPrecisionRange(1, Integer.MAX_VALUE);
		binaryType.setFlags(2);
	}

	public static SqlType varbinaryType = new SqlType("VARBINARY",
			Types.VARBINARY);
	static {
		varbinaryType.setPrecisionRange(1, Integer.MAX_VALUE);
		varbinaryType.setFlags(2);
	}

	public static SqlType numericType = new SqlType("NUMERIC", Types.NUMERIC);
	static {
		numericType.setPrecisionRange(1, 38);
		numericType.setScaleRange(0, 15);
		numericType.setFlags(10);
	}

	public static SqlType decimalType = new SqlType("DECIMAL", Types.DECIMAL);
	static {
		decimalType.setPrecisionRange(1, 38);
		decimalType.setScaleRange(0, 15);
		decimalType.setFlags(10);
	}

	public static SqlType integerType = new SqlType("INTEGER", Types.INTEGER);

	/**
	 * FLOAT carries Types.DOUBLE as its JDBC code and accepts a precision of 1 to 126.
	 */
	public static SqlType floatType = new SqlType("FLOAT", Types.DOUBLE);
	static {
		floatType.setPrecisionRange(1, 126);
		floatType.setFlags(11);
	}

	public static SqlType realType = new SqlType("REAL", Types.REAL);
	public static SqlType doubleType = new SqlType("DOUBLE", Types.DOUBLE);

	public static SqlType bitType = new SqlType("BIT", Types.BIT);
	public static SqlType booleanType = new SqlType("BOOLEAN", Types.BOOLEAN);

	public static SqlType dateType = new SqlType("DATE", Types.DATE);
	public static SqlType timeType = new SqlType("TIME", Types.TIME);
	public static SqlType timestampType = new SqlType("TIMESTAMP",
			Types.TIMESTAMP);

	public static SqlType longvarcharType = new SqlType("LONGVARCHAR",
			Types.LONGVARCHAR);
	static {
		longvarcharType.setPrecisionRange(1, Integer.MAX_VALUE);
		longvarcharType.setFlags(3);
	}

	public static SqlType longvarbinaryType = new SqlType("LONGVARBINARY",
			Types.LONGVARBINARY);
	static {
		longvarbinaryType.setPrecisionRange(1, Integer.MAX_VALUE);
		longvarbinaryType.setFlags(3);
	}

	/**
	 * Named with a space, unlike the JAVA_OBJECT name in AlternateTypeProvider.
	 */
	public static SqlType javaObjectType = new SqlType("JAVA OBJECT",
			Types.JAVA_OBJECT);
	static {
		javaObjectType.setPrecisionRange(1, Integer.MAX_VALUE);
		javaObjectType.setFlags(3);
	}

	public static SqlType clobType = new SqlType("CLOB", Types.CLOB);
	public static SqlType blobType = new SqlType("BLOB", Types.BLOB);

	/** Not a standard JDBC type, registered as OTHER */
	public static SqlType currencyType = new SqlType("OTHER (Currency)",
			Types.OTHER);

	/** Not a standard JDBC type, registered as OTHER */
	public static SqlType oleType = new SqlType("OTHER (OLE)", Types.OTHER);
	static {
		// findType maps the normalized name OLE straight to this type, so OLE is found even
		// through providers that never register it.
		oleType.setPrecisionRange(1, Integer.MAX_VALUE);
		oleType.setFlags(2);
	}

	public static SqlType graphicsType = new SqlType("OTHER (Graphics)",
			Types.OTHER);
	static {
		graphicsType.setPrecisionRange(1, Integer.MAX_VALUE);
		graphicsType.setFlags(2);
	}

}
