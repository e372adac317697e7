/*
 * Column metadata that also carries a value, which is either a String or a byte array. The spec
 * constructor copies a ColumnSpec, keeps the column name as its value, and sets the size from the
 * SQL type. applyTypeInfo can later retype an existing column. The string constructor builds a
 * nullable JAVA_OBJECT column of size 4.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.ColumnFormatter;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.sql.FormatContext;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.SqlTypeNames;

import java.sql.SQLException;
import java.sql.Types;

class ColumnValue extends Column {
  private Object value = null;
  int length;
  int index;
  Object extra;

  public String getStringValue() {
    return decodeString((String) null);
  }

  /**
   * A String value is returned as is; any other value is treated as a byte array and decoded with
   * the given encoding, or with a null encoding when called through getStringValue.
   */
  public String decodeString(String encoding) {
    if (value instanceof String) {
      return (String) value;
    } else {
      return StringCodec.decode((byte[]) value, encoding);
    }
  }

  protected ColumnValue(String source, int length) {
    setType(Types.JAVA_OBJECT);
    setNullable(1);
    setSize(4);
    this.value = source;
    this.length = length;
  }

  protected ColumnValue(ColumnValue source) {
    copyFrom(source);
    this.value = source.value;
    this.length = source.length;
    this.extra = source.extra; //这个对象可能与source共享
  }

  protected ColumnValue(ColumnSpec columnInfo, FormatContext param) throws SQLException {
    if ( (columnInfo.getType() == Types.NUMERIC ||
          columnInfo.getType() == Types.DECIMAL) &&
        columnInfo.getPrecision() <= 0) { // numeric columns without a precision default to 8
        columnInfo.setPrecision(8);
    }
    // The copy is taken after the precision default, so it sees 8; the ColumnSpec passed in keeps
    // that change too.
    copyFrom(columnInfo);

    value = columnInfo.getName();
    switch (getType()) {
      case Types.BIT:
      case Types.BOOLEAN:
        setSize(1);
        break;
      case Types.BIGINT:
        setSize(8);
        break;
      case Types.LONGVARBINARY:
      case Types.LONGVARCHAR:
      case Types.JAVA_OBJECT:
      case Types.BLOB:
      case Types.CLOB:
        setSize(255);
        break;
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.CHAR:
      case Types.VARCHAR:
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // Example: precision 8 with scale 0 gives size 9. Precision 5 with scale 7 has its scale
        // cut to 5 and gets size 7.
        if (getScale() <= 0) {
          setScale(0);
          setSize(getPrecision() + 1);
        } else {
          if (getScale() > getPrecision()){
            setScale(getPrecision());
          }
          setSize(getPrecision() + 2);
        }
        break;
      case Types.INTEGER:
        setSize(4);
        break;
      case Types.FLOAT:
        // float is kept as double
        setType(Types.DOUBLE);
      case Types.DOUBLE:
        setSize(8);
        break;
      case Types.REAL:
        setSize(4);
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        ColumnFormatter.applyDefaultFormat(this, getType(), columnInfo.getColumnFormat(), param);
        break;
      default:
        // Any type not listed above ends construction with an SQLException that names the column
        // and its type.
        throw SQLState.SQLException(
            value + " has an unsupported SQL type:" +
            SqlTypeNames.getName(getType(), false), 139264);
    }
  }

  /**
   * Only BIGINT, INTEGER, DOUBLE and the date and time types change the column: INTEGER gets size
   * 4, and BIGINT and DOUBLE get size 8. Date and time types get the default format with no
   * explicit format. Any other type leaves the column unchanged.
   */
  protected final static void applyTypeInfo(ColumnValue value, int t, FormatContext context) throws SQLException{
      switch(t){
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.DOUBLE:
          value.setType(t);
          value.setSize(t==Types.INTEGER? 4 : 8);
          break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
          value.setType(t);
          ColumnFormatter.applyDefaultFormat(value, t, null, context);
          break;
      default:
          break;
      }
  }
}
