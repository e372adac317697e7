package com.valsalia.data.export.columns;

import com.valsalia.data.export.datatypes.PrecisionException;
import com.valsalia.data.export.datatypes.TypeSpec;

import java.util.Comparator;

/**
 * Describes a column of a table. Columns are compared by their position.
 */
public interface ColumnMetadata extends Named, Comparator
{
  /**
   * Marker for an unset number. UNSET_LENGTH has the same value, so comparing against either
   * constant gives the same result.
   */
  public final static int UNSET_INT = -1234567;
  public final static int UNSET_LENGTH = UNSET_INT;

  /**
   * Returns true if the column can contain
   * JDBC's literal NULL value.
   */
  public boolean isNullable();

  /**
   * Returns the precision, or UNSET_LENGTH if the data type
   * does not allow one.
   */
  public int getPrecision();

  /**
   * Returns the String representation of getPrecision()
   */
  public String getPrecisionText();

  /**
   * Returns the scale, or UNSET_LENGTH if the data type
   * does not allow one.
   */
  public int getScale();

  /**
   * Returns the String representation of getScale()
   */
  public String getScaleText();

  /**
   * Returns the data type object associated with this column.
   */
  public TypeSpec getDataType();

  /**
   * The column name followed by the formatted type. It throws when type formatting fails.
   */
  public String describe() throws PrecisionException;

  public int getPosition();

}
