/*
 * Describes the Sybase column types as static SqlType objects and registers them in the inherited
 * typeList and typesByName. Each create call builds and registers a new provider, but all
 * providers share the same static type objects. loadTypes then adjusts these types to the
 * connected server. The varchar length found in systypes becomes the upper precision bound of the
 * character and binary types, and date, time and sysname are dropped from the registry when
 * systypes has no row for them. Because the ranges live on static objects, one loadTypes call
 * changes them for every provider.
 */
package com.valsalia.data.export.datatype;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;

import com.valsalia.data.export.datatypes.AbstractTypeProvider;
import com.valsalia.data.export.datatypes.SqlType;
import com.valsalia.data.export.jdbc.sql.QueryRunner;

/**
 * <p>定义sybase支持的各种类型</p>
 */
public class SybaseTypes
    extends AbstractTypeProvider {

  /**
   * Starts at 255. loadTypes overwrites it with the varchar length read from systypes.
   */
  private static int varcharMaxLength = 255;

  private static AbstractTypeProvider sharedInstance = null;

  private static String productName = "SYBASE";

  private SybaseTypes() {
    super();
    this.registerTypes();
  }

  /**
   * Returns a new provider on every call rather than a shared one; its constructor has already
   * registered the types.
   */
  public static final AbstractTypeProvider create() {
    return new SybaseTypes();
  }

  /**
   * Reads systypes through the given connection. The query asks only for the four names tested
   * below, so each row matches one branch.
   */
  public void loadTypes(Connection con) {
      ResultSet rs = null;
      try {
          // The flags start false, so a name with no row in systypes counts as absent and its type
          // is removed below.
          boolean dateExists = false;
          boolean timeExists = false;
          boolean sysnameExists = false;
          // Any exception, including a failed query, ends the method quietly in the catch below.
          // Ranges already changed and types already removed stay as they are, and the result set
          // is closed in finally.
          rs = QueryRunner.executeQuery(con,
                  "select name,length from systypes where name in ('varchar','date','time','sysname')");
          String typeName;
          while (rs.next()) {
              typeName = rs.getString(1);
              if (typeName.equals("date")) {
                  dateExists = true;
              } else if (typeName.equals("time")) {
                  timeExists = true;
              } else if (typeName.equals("sysname")) {
                  sysnameExists = true;
              } else if (typeName.equals("varchar")) {
                  // Example: a server reporting a varchar length of 16384 makes each of the eight
                  // types below accept 1 to 16384, while sysname keeps its own 1 to 30.
                  this.varcharMaxLength = rs.getInt(2);
                  binaryType.setPrecisionRange(1, varcharMaxLength);
                  varbinaryType.setPrecisionRange(1, varcharMaxLength);
                  charType.setPrecisionRange(1, varcharMaxLength);
                  unicharType.setPrecisionRange(1, varcharMaxLength);
                  ncharType.setPrecisionRange(1, varcharMaxLength);
                  varcharType.setPrecisionRange(1, varcharMaxLength);
                  univarcharType.setPrecisionRange(1, varcharMaxLength);
                  nvarcharType.setPrecisionRange(1, varcharMaxLength);
              }
          }
          // Each type is removed from both typeList and typesByName, so lookups by type and by name
          // stay in step.
          if (!dateExists) {
              typeList.remove(dateType);
              typesByName.remove(normalizeName(dateType.getTypeName()));
          }
          if (!timeExists) {
              typeList.remove(timeType);
              typesByName.remove(normalizeName(timeType.getTypeName()));
          }
          if (!sysnameExists) {
              typeList.remove(sysnameType);
              typesByName.remove(normalizeName(sysnameType.getTypeName()));
          }
      } catch (Exception ex) {
      }finally{ QueryRunner.close(rs,true);}
  }



    public void registerTypes() {
        // Runs only while typesByName is empty, so a provider registers each type once.
        if (typesByName.size() == 0) {
            registerType(binaryType);
            registerType(varbinaryType);
            registerType(bitType);
            registerType(tinyintType);
            registerType(intType);
            registerType(smallintType);
            registerType(realType);
            registerType(floatType);
            registerType(doublePrecisionType);
            registerType(decimalType);
            registerType(numericType);
            registerType(datetimeType);
            registerType(smalldatetimeType);
            // date, time and sysname are registered here even though loadTypes may remove
            // them later.
            registerType(dateType);
            registerType(timestampType);
            registerType(timeType);

            registerType(charType);
            registerType(unicharType);
            registerType(ncharType);
            registerType(varcharType);
            registerType(univarcharType);
            registerType(nvarcharType);
            // sysname is registered with a fixed 1 to 30 range, which loadTypes does not widen.
            registerType(sysnameType);
            registerType(moneyType);
            registerType(smallmoneyType);
            registerType(imageType);
            registerType(textType);

        }
    }

  public static SqlType bitType;

  /**
   * Static initialization runs in textual order, so varcharMaxLength is already 255 when these
   * blocks run. Every length range therefore starts at 1 to 255 until loadTypes replaces it.
   */
  public static SqlType binaryType = new SqlType("binary(?)", Types.BINARY);

  public static SqlType varbinaryType;

  static {
    binaryType.setPrecisionRange(1, varcharMaxLength);
    binaryType.setFlags(2);

    varbinaryType = new SqlType("varbinary(?)", Types.VARBINARY);
    varbinaryType.setPrecisionRange(1, varcharMaxLength);
    varbinaryType.setFlags(2);
    bitType = new SqlType("bit", Types.BIT);
    // searchable is assigned directly on the field; bit is the only type here given a value for
    // it.
    bitType.searchable = 0;

  }

  public static SqlType tinyintType;

  static {
    tinyintType = new SqlType("tinyint", Types.TINYINT);

  }

  public static SqlType intType;

  static {
    intType = new SqlType("int", Types.INTEGER);
  }

  public static SqlType smallintType;

  static {
     smallintType = new SqlType("smallint", Types.SMALLINT);
  }

  public static SqlType realType;

  static {
    realType = new SqlType("real", Types.REAL);
  }

  public static SqlType doublePrecisionType;

  static {
    doublePrecisionType = new SqlType("double precision", Types.DOUBLE);
  }

  public static SqlType floatType;

  static {
    floatType = new SqlType("float", Types.FLOAT);
    floatType.setPrecisionRange(1, 48);
    floatType.setFlags(3);
  }

  public static SqlType decimalType;

  static {
    // decimal and numeric both report Types.DECIMAL, accept precision 1 to 38 and scale 0 to 38,
    // and each gets its own DecimalConstraint instance.
    decimalType = new SqlType("decimal", Types.DECIMAL);
    decimalType.setPrecisionRange(1, 38);
    decimalType.setScaleRange(0, 38);
    decimalType.setFlags(11);
    decimalType.addRule(new DecimalConstraint());
  }

  public static SqlType numericType;

  static {
    numericType = new SqlType("numeric", Types.DECIMAL);
    numericType.setPrecisionRange(1, 38);
    numericType.setScaleRange(0, 38);
    numericType.setFlags(11);
    numericType.addRule(new DecimalConstraint());
  }

  public static SqlType moneyType;

  static {
    // money and smallmoney take no precision range and share Types.NUMERIC, so the name alone
    // separates them.
    moneyType = new SqlType("money", Types.NUMERIC);
  }

  public static SqlType smallmoneyType;

  static {
    smallmoneyType = new SqlType("smallmoney", Types.NUMERIC);
  }

  public static SqlType charType;

  static {
    charType = new SqlType("char(?)", Types.CHAR);
    charType.setPrecisionRange(1, varcharMaxLength);
    charType.setFlags(2);
  }

  public static SqlType unicharType;

  static {
    unicharType = new SqlType("unichar(?)", Types.CHAR);
    unicharType.setPrecisionRange(1, varcharMaxLength);
    unicharType.setFlags(2);
  }

  public static SqlType ncharType;

  static {
    ncharType = new SqlType("nchar(?)", Types.CHAR);
    ncharType.setPrecisionRange(1, varcharMaxLength);
    ncharType.setFlags(2);
  }

  public static SqlType varcharType;

  static {
    varcharType = new SqlType("varchar(?)", Types.VARCHAR);
    varcharType.setPrecisionRange(1, varcharMaxLength);
    varcharType.setFlags(2);
  }

  public static SqlType sysnameType;

  static {
    sysnameType = new SqlType("sysname(?)", Types.VARCHAR);
    sysnameType.setPrecisionRange(1, 30);
    sysnameType.setFlags(2);
  }

  public static SqlType univarcharType;

  static {
    univarcharType = new SqlType("univarchar(?)", Types.VARCHAR);
    univarcharType.setPrecisionRange(1, varcharMaxLength);
    univarcharType.setFlags(2);
  }

  public static SqlType nvarcharType;

  static {
    nvarcharType = new SqlType("nvarchar(?)", Types.VARCHAR);
    nvarcharType.setPrecisionRange(1, varcharMaxLength);
    nvarcharType.setFlags(2);
  }

  public static SqlType datetimeType;

  static {
    // datetime, smalldatetime and date all report Types.DATE; of the three, only date is removed
    // by loadTypes when the server lacks it.
    datetimeType = new SqlType("datetime", Types.DATE);
  }

  public static SqlType smalldatetimeType;

  static {
    smalldatetimeType = new SqlType("smalldatetime", Types.DATE);
  }

  public static SqlType timestampType;

  static {
    timestampType = new SqlType("timestamp", Types.TIMESTAMP);
  }

  public static SqlType dateType;

  static {
    dateType = new SqlType("date", Types.DATE);
  }

  public static SqlType timeType;

  static {
    timeType = new SqlType("time", Types.TIME);
  }

  public static SqlType imageType;

  static {
    // image and text both report Types.BLOB.
    imageType = new SqlType("image", Types.BLOB);
  }

  public static SqlType textType;

  static {
    textType = new SqlType("text", Types.BLOB);
  }
}
