/*
 * Declares the Oracle column types as shared SqlType constants, each pairing a name template with
 * a code from JdbcTypes. A "?" in a template marks where SqlType.formatName puts a precision or
 * scale. The static block then gives each constant its precision and scale bounds and a
 * PrecisionFlag bit set, and these decide which arguments formatName accepts. Constants that get
 * no flags keep PrecisionFlag.NONE, so formatName returns their template unchanged. getInstance
 * lazily builds one provider, and its constructor registers every constant.
 */
package com.valsalia.data.export.datatypes;

public class OracleTypes extends AbstractTypeProvider {
    /**
     * Declared before the constants. Static fields start in text order, so this null is in place
     * before any type is built.
     */
    private static AbstractTypeProvider INSTANCE = null;

    private static String DATABASE_NAME = "ORACLE";

    public static SqlType BFILE = new SqlType("BFILE", JdbcTypes.BFILE);

    public static SqlType BLOB = new SqlType("BLOB", JdbcTypes.BLOB);

    public static SqlType CHAR = new SqlType("CHAR(?)", JdbcTypes.CHAR);

    public static SqlType CHAR_CHAR_UNITS = new SqlType("CHAR(? CHAR)",
            JdbcTypes.CHAR);

    public static SqlType CLOB = new SqlType("CLOB", JdbcTypes.CLOB);

    public static SqlType DATE = new SqlType("DATE", JdbcTypes.DATE);

    public static SqlType DOUBLE_PRECISION = new SqlType("DOUBLE PRECISION",
            JdbcTypes.FLOAT);

    public static SqlType FLOAT = new SqlType("FLOAT", JdbcTypes.FLOAT);

    public static SqlType INTEGER = new SqlType("INTEGER", JdbcTypes.INTEGER);

    public static SqlType INTERVAL_DAY_TO_SECOND = new SqlType(
            "INTERVAL DAY(?)  TO SECOND (?)", JdbcTypes.INTERVAL_DAY_TO_SECOND);

    public static SqlType INTERVAL_YEAR_TO_MONTH = new SqlType(
            "INTERVAL  YEAR(?) TO MONTH", JdbcTypes.INTERVAL_YEAR_TO_MONTH);

    public static SqlType LONG = new SqlType("LONG", JdbcTypes.LONGVARCHAR);

    public static SqlType LONG_RAW = new SqlType("LONG RAW", JdbcTypes.LONGVARBINARY);

    public static SqlType MLSLABEL = new SqlType("MLSLABEL", JdbcTypes.VARBINARY);

    public static SqlType NCHAR = new SqlType("NCHAR", JdbcTypes.CHAR);

    public static SqlType NCLOB = new SqlType("NCLOB", JdbcTypes.CLOB);

    public static SqlType NUMBER = new SqlType("NUMBER", JdbcTypes.DECIMAL);

    public static SqlType NVARCHAR2 = new SqlType("NVARCHAR2", JdbcTypes.VARCHAR);

    public static SqlType RAW = new SqlType("RAW", JdbcTypes.BINARY);

    public static SqlType REAL = new SqlType("REAL", JdbcTypes.REAL);

    public static SqlType ROWID = new SqlType("ROWID", JdbcTypes.ROWID);

    public static SqlType TIMESTAMP = new SqlType("TIMESTAMP", JdbcTypes.TIMESTAMP);

    public static SqlType TIMESTAMP_WITH_TIME_ZONE = new SqlType(
            "TIMESTAMP (?) WITH TIME ZONE",
            JdbcTypes.TIMESTAMP_WITH_TIME_ZONE_CODE);

    public static SqlType TIMESTAMP_WITH_LOCAL_TIME_ZONE = new SqlType(
            "TIMESTAMP (?) WITH LOCAL TIME ZONE",
            JdbcTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE_CODE);

    public static SqlType UROWID = new SqlType("UROWID", JdbcTypes.OTHER);

    public static SqlType VARCHAR2 = new SqlType("VARCHAR2(?)", JdbcTypes.VARCHAR);

    public static SqlType VARCHAR2_CHAR = new SqlType("VARCHAR2(? CHAR)",
            JdbcTypes.VARCHAR);

    static {

        // BFILE is the only constant here marked parameterized, so isParameterized returns true
        // for it alone.
        BFILE.setSigned(false);
        BFILE.parameterized = true;

        CHAR.setPrecisionRange(1, 2000);
        // Flags 2 is the single scale bit, which fromFlags maps to the shared SCALE instance. A
        // precision is then required: CHAR with p=10 passes the 1..2000 check, while p=UNSET_VALUE
        // returns the error message from buildTypeName.
        CHAR.setFlags(2);

        CHAR_CHAR_UNITS.setPrecisionRange(1, 2000);
        CHAR_CHAR_UNITS.setFlags(2);

        DOUBLE_PRECISION.setPrecisionRange(1, 126);
        // Flags 1 sets neither the scale bit nor the precision bit. formatName therefore returns
        // "DOUBLE PRECISION" unchanged, whatever the arguments.
        DOUBLE_PRECISION.setFlags(1);

        FLOAT.setPrecisionRange(1, 126);
        // Flags 3 (1+2) is no single bit, so a new PrecisionFlag is made. The none bit lets
        // precision be omitted: FLOAT with both values unset is accepted, p=10 is accepted, and
        // p=200 falls outside 1..126 and is rejected.
        FLOAT.setFlags(3);

        INTERVAL_DAY_TO_SECOND.setPrecisionRange(0, 9);
        INTERVAL_DAY_TO_SECOND.setScaleRange(0, 9);
        // Flags 15 sets all four bits, so both values are checked against 0..9 and must be given
        // together. p=2 with s=6 passes, no values at all passes, and p=2 alone is rejected
        // because the scale is unset while the precision bits are on.
        INTERVAL_DAY_TO_SECOND.setFlags(15);

        INTERVAL_YEAR_TO_MONTH.setPrecisionRange(0, 9);
        INTERVAL_YEAR_TO_MONTH.setFlags(3);

        MLSLABEL.setPrecisionRange(2, 5);

        NCHAR.setPrecisionRange(1, 1000);
        NCHAR.setFlags(2);

        NUMBER.setPrecisionRange(1, 38);
        NUMBER.setScaleRange(-84, 127);
        // Flags 11 (8+2+1): precision 1..38 and scale -84..127 are checked, and both must be given
        // or both left out. p=10 with s=2 passes, while p=10 alone is rejected.
        NUMBER.setFlags(11);

        NVARCHAR2.setPrecisionRange(1, 2000);
        NVARCHAR2.setFlags(2);

        RAW.setPrecisionRange(1, 2000);
        RAW.setFlags(2);

        REAL.setPrecisionRange(1, 63);

        TIMESTAMP.setPrecisionRange(0, 9);
        // The template holds no "?", so an accepted precision is appended in brackets by SqlType.
        // p=6 gives "TIMESTAMP(6)", and with flags 3 the precision may be omitted.
        TIMESTAMP.setFlags(3);

        TIMESTAMP_WITH_TIME_ZONE.setPrecisionRange(0, 9);
        // Flags 2 makes the precision mandatory here, unlike plain TIMESTAMP.
        TIMESTAMP_WITH_TIME_ZONE.setFlags(2);

        TIMESTAMP_WITH_LOCAL_TIME_ZONE.setPrecisionRange(0, 9);
        TIMESTAMP_WITH_LOCAL_TIME_ZONE.setFlags(2);

        UROWID.setPrecisionRange(1, 4000);
        UROWID.setFlags(2);

        VARCHAR2.setPrecisionRange(1, 4000);
        VARCHAR2.setFlags(2);

        VARCHAR2_CHAR.setPrecisionRange(1, 4000);
        VARCHAR2_CHAR.setFlags(2);

    }

    /**
     * Private, so instances come only from getInstance.
     */
    private OracleTypes() {
        super();
        registerTypes();
    }

    /**
     * Builds the provider on the first call and returns that same object on later calls.
     */
    protected final static AbstractTypeProvider getInstance() {
        if (INSTANCE != null)
            return INSTANCE;
        INSTANCE = new OracleTypes();
        return INSTANCE;
    }

    public void registerTypes() {
        // The guard skips registration once typesByName holds any entry, so a second call adds
        // nothing.
        if (typesByName.size() != 0)
            return;/* already registered */

        registerType(VARCHAR2_CHAR);
        registerType(VARCHAR2);

        registerType(UROWID);

        registerType(TIMESTAMP_WITH_LOCAL_TIME_ZONE);
        registerType(TIMESTAMP_WITH_TIME_ZONE);
        registerType(TIMESTAMP);

        registerType(ROWID);
        registerType(REAL);
        registerType(RAW);
        registerType(NVARCHAR2);
        registerType(NUMBER);
        registerType(NCLOB);
        registerType(NCHAR);

        registerType(MLSLABEL);

        registerType(LONG_RAW);
        registerType(LONG);

        registerType(INTERVAL_YEAR_TO_MONTH);
        registerType(INTERVAL_DAY_TO_SECOND);

        registerType(INTEGER);

        registerType(FLOAT);
        registerType(DOUBLE_PRECISION);

        registerType(DATE);
        registerType(CLOB);

        registerType(CHAR_CHAR_UNITS);
        registerType(CHAR_CHAR_UNITS);
        registerType(CHAR);

        registerType(BLOB);
        registerType(BFILE);
    }

}
