/*
 * Lists the Oracle column types as SqlType objects, each with a JDBC type code and, for sized
 * types, precision and scale ranges. Unlike the generic set, the constructor calls registerTypes
 * itself, so the single instance from getInstance is already filled when returned. Several Oracle
 * names share one JDBC code: NUMBER uses DECIMAL, and both FLOAT and DOUBLE PRECISION use
 * Types.FLOAT, so the names are what distinguish them. A "?" in a name marks where a precision is
 * written, as TypeInfo.getTypeName describes.
 */
package com.valsalia.data.export.datatype;

import java.sql.Types;

/**
 * <p>定义Oracle支持的各种类型</p>
 */
public class OracleTypes
    extends DialectTypes {

  /**
   * Single shared instance; stays null until the first getInstance call.
   */
  private static DialectTypes instance = null;

  private static String productName = "ORACLE";

  private OracleTypes() {
    super();
    this.registerTypes();
  }

  /**
   * Returns the same instance on every call after the first. Because the constructor registers the
   * types, callers never receive an empty registry.
   */
  protected static final DialectTypes getInstance() {
    if (instance != null) {
      return instance;
    }
    else {
      instance = new OracleTypes();
    }
    return instance;
  }

  public void registerTypes() {
    // The empty check means a later explicit call adds nothing to the types the constructor
    // already registered.
    if (byName.size() == 0) {
      register(varchar2CharType);
      register(varchar2Type);
      register(urowidType);
      register(timestampLtzType);
      register(timestampTzType);
      register(timestampType);
      register(rowidType);
      register(realType);
      register(rawType);
      register(nvarchar2Type);
      register(numberType);
      register(ncloblType);
      register(ncharType);
      register(mlslabelType);
      register(longRawType);
      register(longType);
      register(intervalYearMonthType);
      register(intervalDaySecondType);
      register(integerType);
      register(floatType);
      register(doublePrecisionType);
      register(dateType);
      register(clobType);
      register(charSemanticType);
      register(charSemanticType);
      register(charType);
      register(blobType);
      register(bfileType);
    }
  }

  public static SqlType bfileType;

  static {
    // Oracle driver specific type code for BFILE
    bfileType = new SqlType("BFILE", -13);
    bfileType.setCaseSensitive(false);
    // fixedLength is assigned directly on the field. BFILE is the only type here marked both fixed
    // length and case-insensitive.
    bfileType.fixedLength=true;
  }

  public static SqlType blobType;

  static {
    blobType = new SqlType("BLOB", Types.BLOB);
  }

  public static SqlType charType;

  static {
    // "CHAR(?)" and "CHAR(? CHAR)" share Types.CHAR and the 1 to 2000 range. Only the name
    // differs: the second carries the CHAR keyword after the placeholder.
    charType = new SqlType("CHAR(?)", Types.CHAR);
    charType.setPrecisionRange(1, 2000);
    charType.clampPrecision(2);
  }

  public static SqlType charSemanticType;

  static {
    charSemanticType = new SqlType("CHAR(? CHAR)", Types.CHAR);
    charSemanticType.setPrecisionRange(1, 2000);
    charSemanticType.clampPrecision(2);
  }

  public static SqlType clobType;

  static {
    clobType = new SqlType("CLOB", Types.CLOB);
  }

  public static SqlType dateType;

  static {
    dateType = new SqlType("DATE", Types.DATE);
  }

  public static SqlType doublePrecisionType;

  static {
    doublePrecisionType = new SqlType("DOUBLE PRECISION", Types.FLOAT);
    doublePrecisionType.setPrecisionRange(1, 126);
    doublePrecisionType.clampPrecision(1);
  }

  public static SqlType floatType;

  static {
    floatType = new SqlType("FLOAT", Types.FLOAT);
    floatType.setPrecisionRange(1, 126);
    floatType.clampPrecision(3);
  }

  public static SqlType integerType;

  static {
    integerType = new SqlType("INTEGER", Types.INTEGER);
  }

  public static SqlType intervalDaySecondType;

  static {
    // This name has two placeholders, and both a precision range and a scale range of 0 to 9 are
    // set for it.
    intervalDaySecondType =
        new SqlType("INTERVAL DAY(?)  TO SECOND (?)", -104);
    intervalDaySecondType.setPrecisionRange(0, 9);
    intervalDaySecondType.setScaleRange(0, 9);
    intervalDaySecondType.clampPrecision(15);
  }

  public static SqlType intervalYearMonthType;

  static {
    intervalYearMonthType = new SqlType("INTERVAL  YEAR(?) TO MONTH",
                                        -103);
    // Only a precision range is set, matching the single placeholder after YEAR.
    intervalYearMonthType.setPrecisionRange(0, 9);
    intervalYearMonthType.clampPrecision(3);
  }

  public static SqlType longType;

  static {
    longType = new SqlType("LONG", Types.LONGVARCHAR);
  }

  public static SqlType longRawType;

  static {
    longRawType = new SqlType("LONG RAW", Types.LONGVARBINARY);
  }

  public static SqlType mlslabelType;

  static {
    // MLSLABEL gets a precision range of 2 to 5 but no clampPrecision call; REAL below is the same
    // with 1 to 63.
    mlslabelType = new SqlType("MLSLABEL", Types.VARBINARY);
    mlslabelType.setPrecisionRange(2, 5);
  }

  public static SqlType ncharType;

  static {
    ncharType = new SqlType("NCHAR", Types.CHAR);
    ncharType.setPrecisionRange(1, 1000);
    ncharType.clampPrecision(2);
  }

  public static SqlType ncloblType;

  static {
    ncloblType = new SqlType("NCLOB", Types.CLOB);
  }

  public static SqlType numberType;

  static {
    numberType = new SqlType("NUMBER", Types.DECIMAL);
    numberType.setPrecisionRange(1, 38);
    // The scale range reaches below zero: a NUMBER with scale -2 passes the range check, as does
    // scale 127, while anything under -84 or over 127 falls outside.
    numberType.setScaleRange( -84, 127);
    numberType.clampPrecision(11);
  }

  public static SqlType nvarchar2Type;

  static {
    nvarchar2Type = new SqlType("NVARCHAR2", Types.VARCHAR);
    nvarchar2Type.setPrecisionRange(1, 2000);
    nvarchar2Type.clampPrecision(2);
  }

  public static SqlType rawType;

  static {
    rawType = new SqlType("RAW", Types.BINARY);
    rawType.setPrecisionRange(1, 2000);
    rawType.clampPrecision(2);
  }

  public static SqlType realType;

  static {
    realType = new SqlType("REAL", Types.REAL);
    realType.setPrecisionRange(1, 63);
  }

  public static SqlType rowidType;

  static {
    // ROWID uses Types.ROWID, while UROWID below uses Types.OTHER with a length range of 1 to
    // 4000.
    rowidType = new SqlType("ROWID", Types.ROWID);
  }

  public static SqlType timestampType;

  static {
    timestampType = new SqlType("TIMESTAMP", Types.TIMESTAMP);
    // TIMESTAMP and both time zone variants accept a precision of 0 to 9. The variants report
    // negative codes instead of Types.TIMESTAMP.
    timestampType.setPrecisionRange(0, 9);
    timestampType.clampPrecision(3);
  }

  public static SqlType timestampTzType;

  static {
    timestampTzType = new SqlType("TIMESTAMP (?) WITH TIME ZONE", -101);
    timestampTzType.setPrecisionRange(0, 9);
    timestampTzType.clampPrecision(2);
  }

  public static SqlType timestampLtzType;

  static {
    timestampLtzType = new SqlType("TIMESTAMP (?) WITH LOCAL TIME ZONE",
                                   -102);
    timestampLtzType.setPrecisionRange(0, 9);
    timestampLtzType.clampPrecision(2);
  }

  public static SqlType urowidType;

  static {
    urowidType = new SqlType("UROWID", Types.OTHER);
    urowidType.setPrecisionRange(1, 4000);
    urowidType.clampPrecision(2);
  }

  public static SqlType varchar2Type;

  static {
    // VARCHAR2 and its CHAR form allow lengths of 1 to 4000, while CHAR, NVARCHAR2 and RAW stop at
    // 2000 and NCHAR at 1000.
    varchar2Type = new SqlType("VARCHAR2(?)", Types.VARCHAR);
    varchar2Type.setPrecisionRange(1, 4000);
    varchar2Type.clampPrecision(2);
  }

  public static SqlType varchar2CharType;

  static {
    varchar2CharType = new SqlType("VARCHAR2(? CHAR)", Types.VARCHAR);
    varchar2CharType.setPrecisionRange(1, 4000);
    varchar2CharType.clampPrecision(2);
  }

}
