/*
 * Picks a Converter from the database types of a ConversionPair's source and target; the only pair
 * supported is DataType.ORACLE to DataType.DEFAULT, served by the shared DefaultConverter
 * instance.
 */
package com.valsalia.data.export.converter;

import com.valsalia.data.export.driver.ConversionPair;
import com.valsalia.data.export.driver.DatabaseInfo;
import com.valsalia.data.export.meta.database.DataType;

/**
 * Create a suited Converter according to the source and target
 * database type.
 */
public class ConverterFactory
{
  private ConverterFactory()
  {
  }

  public static Converter create(ConversionPair pair)
  {
    DatabaseInfo sourceInfo = pair.getSource();
    DatabaseInfo targetInfo = pair.getTarget();

    DataType source = sourceInfo.getDatabaseType();
    DataType target = targetInfo.getDatabaseType();

    // Any other pair, including the reversed one, throws UnsupportedOperationException.
    if (source == DataType.ORACLE && target == DataType.DEFAULT)
    {
      return DefaultConverter.getInstance();
    }
    else
    {
      throw new UnsupportedOperationException("Unknown source database and target database");
    }
  }
}
