/*
 * Holds one SqlType for each generic JDBC type, built in static blocks with a name, a
 * java.sql.Types code and, for sized types, a precision range. getInstance hands out one shared
 * instance, and registerTypes copies the static types into the inherited byName registry. The
 * constructor registers nothing, so byName stays empty until registerTypes is called. After that,
 * the size check makes further calls add nothing.
 */
package com.valsalia.data.export.datatype;

import java.sql.Types;

/**
 * <p>定义JDBC支持的各种类型</p>
 */
public class JdbcTypes
    extends BaseTypes {
  /**
   * Shared instance; null until the first getInstance call.
   */
  private static DialectTypes instance = null;

  private JdbcTypes() {
    super();
  }

  /**
   * Creates the instance lazily on the first call and returns that same object on every later
   * call.
   */
  protected static final DialectTypes getInstance() {
    if (instance != null) {
      return instance;
    }
    else {
      instance = new JdbcTypes();
    }
    return instance;
  }

  public void registerTypes() {
    // The empty check lets registration run only once per instance: a second call finds byName
    // filled and adds nothing, so no type is registered twice.
    if (byName.size() == 0) {
      register(charType);
      register(varcharType);
      register(binaryType);
      register(varbinaryType);
      register(numericType);
      register(decimalType);
      register(integerType);
      register(floatType);
      register(realType);
      register(doubleType);
      register(bitType);
      register(booleanType);
      register(dateType);
      register(timeType);
      register(timestampType);
      register(longvarcharType);
      register(longvarbinaryType);
      register(javaObjectType);
      register(clobType);
      register(blobType);

      // These three entries share Types.OTHER, so only their names tell them apart; look them up
      // by name, not by type code.
      register(otherCurrencyType);
      register(otherOleType);
      register(otherGraphicsType);
    }
  }


  /**
   * Static fields and blocks run in textual order during class initialization, before the
   * constructor can run, so registerTypes always sees every type already built.
   */
  public static SqlType charType = new SqlType("CHAR", Types.CHAR);

  static {
    // CHAR and VARCHAR are bounded to lengths of 1 to 255, while the binary, long and object types
    // below accept up to Integer.MAX_VALUE.
    charType.setPrecisionRange(1, 255);
    charType.clampPrecision(2);
  }

  public static SqlType varcharType;

  static {
    varcharType = new SqlType("VARCHAR", Types.VARCHAR);
    varcharType.setPrecisionRange(1, 255);
    varcharType.clampPrecision(2);
  }


  public static SqlType binaryType;

  static {
    binaryType = new SqlType("BINARY", Types.BINARY);
    binaryType.setPrecisionRange(1, Integer.MAX_VALUE);
    binaryType.clampPrecision(2);
  }

  public static SqlType varbinaryType;

  static {
    varbinaryType = new SqlType("VARBINARY", Types.VARBINARY);
    varbinaryType.setPrecisionRange(1, Integer.MAX_VALUE);
    varbinaryType.clampPrecision(2);
  }

  public static SqlType numericType;

  static {
    numericType = new SqlType("NUMERIC", Types.NUMERIC);
    // NUMERIC and DECIMAL accept precision 1 to 38 and scale 0 to 15, so DECIMAL(12,4) fits both
    // ranges while DECIMAL(40,2) falls outside the precision range.
    numericType.setPrecisionRange(1, 38);
    numericType.setScaleRange(0, 15);
    numericType.clampPrecision(10);
  }

  public static SqlType decimalType;

  static {
    decimalType = new SqlType("DECIMAL", Types.DECIMAL);
    decimalType.setPrecisionRange(1, 38);
    decimalType.setScaleRange(0, 15);
    decimalType.clampPrecision(10);
  }

  public static SqlType integerType;

  static {
    // Types given no range, such as INTEGER here and the date and time types below, carry only a
    // name and a type code.
    integerType = new SqlType("INTEGER", Types.INTEGER);
  }

  public static SqlType floatType;

  static {
    // FLOAT reports Types.DOUBLE.
    floatType = new SqlType("FLOAT", Types.DOUBLE);
    // Unlike DOUBLE, which sets no range, FLOAT takes a precision from 1 to 126, and that range is
    // what separates the two entries apart from their names.
    floatType.setPrecisionRange(1, 126);
    floatType.clampPrecision(11);
  }


  public static SqlType realType;

  static {
    realType = new SqlType("REAL", Types.REAL);
  }

  public static SqlType doubleType;

  static {
    doubleType = new SqlType("DOUBLE", Types.DOUBLE);
  }

  public static SqlType bitType;

  static {
    bitType = new SqlType("BIT", Types.BIT);
  }

  public static SqlType booleanType;

  static {
    booleanType = new SqlType("BOOLEAN", Types.BOOLEAN);
  }

  public static SqlType dateType;

  static {
    dateType = new SqlType("DATE", Types.DATE);
  }

  public static SqlType timeType;

  static {
    timeType = new SqlType("TIME", Types.TIME);
  }

  public static SqlType timestampType;

  static {
    timestampType = new SqlType("TIMESTAMP", Types.TIMESTAMP);
  }

  public static SqlType longvarcharType;

  static {
    longvarcharType = new SqlType("LONGVARCHAR", Types.LONGVARCHAR);
    longvarcharType.setPrecisionRange(1, Integer.MAX_VALUE);
    longvarcharType.clampPrecision(3);
  }

  public static SqlType longvarbinaryType;

  static {
    longvarbinaryType = new SqlType("LONGVARBINARY", Types.LONGVARBINARY);
    longvarbinaryType.setPrecisionRange(1, Integer.MAX_VALUE);
    longvarbinaryType.clampPrecision(3);
  }

  public static SqlType javaObjectType;

  static {
    javaObjectType = new SqlType("JAVA OBJECT", Types.JAVA_OBJECT);
    javaObjectType.setPrecisionRange(1, Integer.MAX_VALUE);
    javaObjectType.clampPrecision(3);
  }

  public static SqlType clobType;

  static {
    clobType = new SqlType("CLOB", Types.CLOB);
  }

  public static SqlType blobType;

  static {
    blobType = new SqlType("BLOB", Types.BLOB);
  }

  public static SqlType otherCurrencyType;

  static {
    otherCurrencyType = new SqlType("OTHER (Currency)", Types.OTHER);
  }

  public static SqlType otherOleType;

  static {
    otherOleType = new SqlType("OTHER (OLE)", Types.OTHER);
    otherOleType.setPrecisionRange(1, Integer.MAX_VALUE);
    otherOleType.clampPrecision(2);
  }

  public static SqlType otherGraphicsType;

  static {
    otherGraphicsType = new SqlType("OTHER (Graphics)", Types.OTHER);
    otherGraphicsType.setPrecisionRange(1, Integer.MAX_VALUE);
    otherGraphicsType.clampPrecision(2);
  }

}
