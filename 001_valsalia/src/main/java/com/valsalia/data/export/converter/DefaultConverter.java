/*
 * Fills the ConverterBase tables once with mappings from OracleTypes source types to
 * DefaultTypeProvider target types and hands out one shared instance. Each list is ordered by
 * preference, so getPrimaryType returns its first element and getTypes the whole list; for example
 * NUMBER maps to numeric first, with decimal as fallback. Only the interval, MLSLABEL, ROWID and
 * UROWID types get a size; other registered types report -1, and source types not listed here map
 * to UNKNOWN.
 */
package com.valsalia.data.export.converter;

import com.valsalia.data.export.datatypes.DefaultTypeProvider;
import com.valsalia.data.export.datatypes.OracleTypes;
import com.valsalia.data.export.datatypes.TypeSpec;

class DefaultConverter extends ConverterBase
{
  /**
   * Created lazily by getInstance and kept for the life of the class.
   */
  private static ConverterBase instance = null;

  /**
   * The constructor is private, so the only instance comes from getInstance.
   */
  private DefaultConverter()
  {
    // BFILE has blob as its only candidate, so getTypes returns one element for it.
    putTypes(OracleTypes.BFILE, new TypeSpec[]
             {DefaultTypeProvider.blobType});
             putTypes(OracleTypes.BLOB, new TypeSpec[]
             {DefaultTypeProvider.blobType, DefaultTypeProvider.longvarbinaryType});
             putTypes(OracleTypes.CHAR, new TypeSpec[]
             {DefaultTypeProvider.charType, DefaultTypeProvider.varcharType});
             putTypes(OracleTypes.CHAR_CHAR_UNITS, new TypeSpec[]
             {DefaultTypeProvider.charType, DefaultTypeProvider.varcharType});
             putTypes(OracleTypes.CLOB, new TypeSpec[]
             {DefaultTypeProvider.clobType, DefaultTypeProvider.longvarcharType});
             // DATE prefers date and falls back to timestamp, while the TIMESTAMP types prefer
             // timestamp and fall back to date.
             putTypes(OracleTypes.DATE, new TypeSpec[]
             {DefaultTypeProvider.dateType, DefaultTypeProvider.timestampType});
             putTypes(OracleTypes.DOUBLE_PRECISION, new TypeSpec[]
             {DefaultTypeProvider.doubleType});
             // FLOAT has the longest fallback chain: float first, then double, decimal and
             // numeric.
             putTypes(OracleTypes.FLOAT, new TypeSpec[]
             {DefaultTypeProvider.floatType, DefaultTypeProvider.doubleType, DefaultTypeProvider.decimalType, DefaultTypeProvider.numericType});
             putTypes(OracleTypes.INTEGER, new TypeSpec[]
             {DefaultTypeProvider.integerType});
             putTypes(OracleTypes.INTERVAL_DAY_TO_SECOND, new TypeSpec[]
             {DefaultTypeProvider.varcharType});
             putTypes(OracleTypes.INTERVAL_YEAR_TO_MONTH, new TypeSpec[]
             {DefaultTypeProvider.varcharType});
             // Interval values map to varchar, and the size of 30 set here is what getSize returns
             // for both interval kinds.
             putSize(OracleTypes.INTERVAL_DAY_TO_SECOND, 30);
             putSize(OracleTypes.INTERVAL_YEAR_TO_MONTH, 30);
             putTypes(OracleTypes.LONG, new TypeSpec[]
             {DefaultTypeProvider.clobType, DefaultTypeProvider.longvarcharType});
             putTypes(OracleTypes.LONG_RAW, new TypeSpec[]
             {DefaultTypeProvider.blobType, DefaultTypeProvider.longvarbinaryType});
             putTypes(OracleTypes.MLSLABEL, new TypeSpec[]
             {DefaultTypeProvider.charType});
             // MLSLABEL maps to char with size 20.
             putSize(OracleTypes.MLSLABEL, 20);
             putTypes(OracleTypes.NCHAR, new TypeSpec[]
             {DefaultTypeProvider.charType});
             putTypes(OracleTypes.NCLOB, new TypeSpec[]
             {DefaultTypeProvider.clobType, DefaultTypeProvider.longvarcharType});
             putTypes(OracleTypes.NUMBER, new TypeSpec[]
             {DefaultTypeProvider.numericType, DefaultTypeProvider.decimalType});
             putTypes(OracleTypes.NVARCHAR2, new TypeSpec[]
             {DefaultTypeProvider.varcharType, DefaultTypeProvider.longvarcharType});
             putTypes(OracleTypes.REAL, new TypeSpec[]
             {DefaultTypeProvider.realType, DefaultTypeProvider.floatType, DefaultTypeProvider.doubleType});
             putTypes(OracleTypes.RAW, new TypeSpec[]
             {DefaultTypeProvider.blobType, DefaultTypeProvider.longvarbinaryType});
             putTypes(OracleTypes.ROWID, new TypeSpec[]
             {DefaultTypeProvider.varcharType, DefaultTypeProvider.charType});
             // ROWID and UROWID both map to varchar, then char, and both report size 20.
             putSize(OracleTypes.ROWID, 20);
             putTypes(OracleTypes.TIMESTAMP, new TypeSpec[]
             {DefaultTypeProvider.timestampType, DefaultTypeProvider.dateType});
             putTypes(OracleTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE, new TypeSpec[]
             {DefaultTypeProvider.timestampType, DefaultTypeProvider.dateType});
             putTypes(OracleTypes.TIMESTAMP_WITH_TIME_ZONE, new TypeSpec[]
             {DefaultTypeProvider.timestampType, DefaultTypeProvider.dateType});
             putTypes(OracleTypes.UROWID, new TypeSpec[]
             {DefaultTypeProvider.varcharType, DefaultTypeProvider.charType});
             putSize(OracleTypes.UROWID, 20);
             putTypes(OracleTypes.VARCHAR2, new TypeSpec[]
             {DefaultTypeProvider.varcharType, DefaultTypeProvider.longvarcharType});
             putTypes(OracleTypes.VARCHAR2_CHAR, new TypeSpec[]
             {DefaultTypeProvider.varcharType, DefaultTypeProvider.longvarcharType});
  }

  protected static ConverterBase getInstance()
  {
    // The first call builds the instance; later calls return the same object.
    if (instance == null)
    {
      instance = new DefaultConverter();
    }
    return instance;
  }
}
