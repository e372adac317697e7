/*
 * Keeps, per source type, an ordered list of candidate target types and an optional size, filled
 * by subclasses through putTypes and putSize. The first listed type is the primary one. An
 * unmapped type gives UNKNOWN, a one-element UNKNOWN list, or size -1.
 */
package com.valsalia.data.export.converter;

import com.valsalia.data.export.datatypes.TypeSpec;

import java.util.HashMap;

abstract class ConverterBase implements Converter
{
  private HashMap typeMap = new HashMap();
  private HashMap sizeMap = new HashMap();
  private TypeSpec[] defaultTypes = new TypeSpec[]{TypeSpec.UNKNOWN};

  public TypeSpec getPrimaryType(TypeSpec sourceType)
  {
    TypeSpec[] types = (TypeSpec[])typeMap.get(sourceType);
    if (types==null)
    {
      return TypeSpec.UNKNOWN;
    }
    return types[0];
  }

  public int getSize(TypeSpec sourceType)
  {
    Object sized = sizeMap.get(sourceType);
    if (sized==null)
    {
      return -1;
    }
    return ((Integer)sized).intValue();
  }

  /**
   * Every unmapped type gets the same shared defaultTypes array.
   */
  public TypeSpec[] getTypes(TypeSpec sourceType)
  {
    TypeSpec[] types = (TypeSpec[])typeMap.get(sourceType);
    if (types==null)
    {
      return defaultTypes;
    }
    return types;
  }

  /**
   * Keys are Object while lookups pass a TypeSpec, so a match needs keys equal by equals and
   * hashCode; a second put for one key replaces the first.
   */
  protected void putTypes(Object sourceType, TypeSpec[] types)
  {
    typeMap.put(sourceType, types);
  }

  protected void putSize(Object sourceType, int size)
  {
    sizeMap.put(sourceType, new Integer(size));
  }
}
