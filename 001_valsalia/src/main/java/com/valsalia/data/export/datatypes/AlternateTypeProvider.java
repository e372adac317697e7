/*
 * Defines one shared SqlType per supported JDBC type as a static field and sets precision, scale
 * and flags for some of them in static blocks. load registers twenty of these types into the
 * inherited list and name map. Static initialization completes before any instance exists, so
 * every type is configured by the time load runs. Instances come from getInstance, which creates
 * one provider on first use and returns that same object afterwards; it does not call load itself.
 */
package com.valsalia.data.export.datatypes;

import java.sql.Types;

public class AlternateTypeProvider extends AbstractTypeLoader {

	/**
	 * One instance for this class, held apart from DefaultTypeProvider's own instance field.
	 */
	private static AbstractTypeProvider instance = null;

	public static SqlType charType = new SqlType("CHAR", Types.CHAR);
	static {
		charType.setPrecisionRange(1, 254);
		charType.setFlags(2);
	}

	public static SqlType varcharType = new SqlType("VARCHAR", Types.VARCHAR);
	static {
		varcharType.setPrecisionRange(1, 254);
		varcharType.setFlags(2);
	}

	public static SqlType longvarcharType = new SqlType("LONGVARCHAR",
			Types.LONGVARCHAR);
	static {
		longvarcharType.setPrecisionRange(1, 65534);
		longvarcharType.setFlags(2);
	}

	public static SqlType numericType = new SqlType("NUMERIC", Types.NUMERIC);
	static {
		numericType.setPrecisionRange(1, 38);
		numericType.setScaleRange(0, 15);
		numericType.setFlags(11);
	}

	public static SqlType decimalType = new SqlType("DECIMAL", Types.DECIMAL);
	static {
		decimalType.setPrecisionRange(1, 38);
		decimalType.setScaleRange(0, 15);
		decimalType.setFlags(11);
	}

	public static SqlType bitType = new SqlType("BIT", Types.BIT);

	public static SqlType integerType = new SqlType("INTEGER", Types.INTEGER);

	public static SqlType floatType = new SqlType("FLOAT", Types.FLOAT);
	static {
		floatType.setFlags(3);
	}

	public static SqlType doubleType = new SqlType("DOUBLE", Types.DOUBLE);

	public static SqlType binaryType = new SqlType("BINARY", Types.BINARY);
	static {
		binaryType.setPrecisionRange(1, Integer.MAX_VALUE);
		binaryType.setFlags(2);
	}

	public static SqlType varbinaryType = new SqlType("VARBINARY",
			Types.VARBINARY);
	static {
		varbinaryType.setPrecisionRange(1, 255);
		varbinaryType.setFlags(2);
	}

	public static SqlType longvarbinaryType = new SqlType("LONGVARBINARY",
			Types.LONGVARBINARY);
	static {
		longvarbinaryType.setPrecisionRange(1, Integer.MAX_VALUE);
		longvarbinaryType.setFlags(2);
	}

	/**
	 * DATE is given Types.TIMESTAMP as its JDBC code here, the same code as TIMESTAMP.
	 */
	public static SqlType dateType = new SqlType("DATE", Types.TIMESTAMP);

	public static SqlType timestampType = new SqlType("TIMESTAMP",
			Types.TIMESTAMP);

	public static SqlType booleanType = new SqlType("BOOLEAN", Types.BOOLEAN);

	public static SqlType blobType = new SqlType("BLOB", Types.BLOB);
	public static SqlType clobType = new SqlType("CLOB", Types.CLOB);

	/**
	 * Registered under the normalized form of this name, yet findType("CURRENCY") returns
	 * DefaultTypeProvider.currencyType, not this field.
	 */
	public static SqlType currencyType = new SqlType("OTHER (Currency)",
			Types.OTHER);
	public static SqlType graphicsType = new SqlType("OTHER (GRAPHICS)",
			Types.OTHER);
	public static SqlType javaObjectType = new SqlType("JAVA_OBJECT",
			Types.JAVA_OBJECT);

	private AlternateTypeProvider() {
		super();
	}

	protected final static AbstractTypeProvider getInstance() {
		if (instance != null)
			return instance;

		instance = new AlternateTypeProvider();
		return instance;
	}

	public void load() {
		// Registration runs only while the name map is empty, so repeated calls add no duplicates
		// to the list or the map.
		if (typesByName.size() == 0) {

			registerType(charType);
			registerType(varcharType);
			registerType(longvarcharType);
			registerType(numericType);
			registerType(decimalType);
			registerType(bitType);
			registerType(integerType);
			registerType(floatType);
			registerType(doubleType);
			registerType(binaryType);
			registerType(varbinaryType);
			registerType(longvarbinaryType);
			registerType(dateType);
			registerType(timestampType);
			registerType(booleanType);
			registerType(blobType);
			registerType(clobType);
			registerType(currencyType);
			registerType(graphicsType);
			registerType(javaObjectType);
		}
	}

}
