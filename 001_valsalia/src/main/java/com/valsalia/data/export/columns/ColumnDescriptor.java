/*
 * Holds one column's name, type, nullability, precision, scale and ordinal position, and answers
 * the ColumnMetadata reads from them. getPrecision and getScale return the stored values only when
 * the type's precision rule allows them, and UNSET_LENGTH otherwise. The text getters turn
 * UNSET_LENGTH into an empty string. describe uses the raw fields, setRange replaces type,
 * precision and scale together, and compare orders columns by position.
 */
package com.valsalia.data.export.columns;

import com.valsalia.data.export.datatypes.PrecisionException;
import com.valsalia.data.export.datatypes.TypeSpec;

class ColumnDescriptor extends NamedElement implements TargetColumn
{
  protected boolean nullable = true;
  /**
   * -1234567 equals ColumnMetadata.UNSET_INT and thus UNSET_LENGTH; the constructor overwrites it
   * with the value passed in.
   */
  protected int precision = -1234567;
  protected int scale = -1234567;
  protected TypeSpec dataType;
  protected int position = -1;
  protected boolean enabled = true;

  ColumnDescriptor(String name, TypeSpec dataType, boolean nullable,
                   int precision, int scale, int position )
  {
    super(name);
    this.dataType = dataType;
    this.nullable = nullable;
    this.precision = precision;
    this.scale = scale;
    this.position=position;
  }

  public boolean isNullable()
  {
    return nullable;
  }

  public int getPrecision()
  {
    // Precision is exposed only when the rule reports isCaseSensitive; for any other type callers
    // get UNSET_LENGTH even if a value was stored.
    if ( dataType.getPrecisionRule().isCaseSensitive() ) {
      return precision;
    } else {
      return ColumnMetadata.UNSET_LENGTH;
    }
  }

  /**
   * Returns the String representation of getPrecision()
   */ 
  public String getPrecisionText()
  {
    int p = getPrecision();
    if ( p == ColumnMetadata.UNSET_LENGTH) {
      return "";
    }
    return String.valueOf(p);
  }

  public int getScale()
  {
    // Scale is gated the same way, here on isUnsigned.
    if ( dataType.getPrecisionRule().isUnsigned() ) {
      return scale;
    } else {
      return ColumnMetadata.UNSET_LENGTH;
    }
  }

  /**
   * Returns the String representation of getScale()
   */ 
  public String getScaleText() {
    int s = getScale();
    if ( s == ColumnMetadata.UNSET_LENGTH) {
      return "";
    }
    return String.valueOf(s);
  }

  public com.valsalia.data.export.datatypes.TypeSpec getDataType()
  {
    return dataType;
  }

  public String getName()
  {
    return name;
  }

  public String describe() throws PrecisionException {
    // Passes the raw precision and scale fields, not the gated getters, so formatName receives
    // them even when getPrecision would report UNSET_LENGTH.
    return new StringBuffer().append(this.getName())
                             .append("  ")
                             .append(dataType.formatName(precision, scale))
                             .toString();
  }

  public int getPosition()
  {
    return position;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setRange(TypeSpec type, int precision, int scale)
  {
    this.dataType = type;
    this.precision = precision;
    this.scale = scale;
  }

  public int compare(Object a, Object b)
  {
    ColumnDescriptor aColumn = (ColumnDescriptor) a;
    int position2 = ((ColumnDescriptor) b).getPosition();
    // Ascending by position: positions 3 and 5 give -2, so the first column sorts before the
    // second.
    return aColumn.getPosition() - position2;

  }
}
