/*
 * Keeps registered SQL types both in registration order and in a map keyed by a normalized name,
 * and resolves names through that map. A name is normalized by TextUtil.normalize and then
 * stripped of '(', ')' and '?', so registration and lookup meet only through normalizeName.
 */
package com.valsalia.data.export.datatypes;

import com.valsalia.data.export.util.TextUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Keeps the registered types in a list and by their normalized names.
 */
public abstract class AbstractTypeProvider implements TypeRegistry { 
  protected HashMap typesByName = new HashMap();
  protected List typeList = new ArrayList();
  private static HashMap typeCache = new HashMap();

  /** Normalizes a type name and strips parentheses and question marks  */
  protected String normalizeName( String aName )
  {
  	return TextUtil.removeChar(
  		TextUtil.removeChar(
  			TextUtil.removeChar(
  				TextUtil.normalize(aName),
  				'('),
  			')'),
  		'?');
  }

  protected void registerType( SqlType type )
  {
  	typeList.add(type);
  	String normalizedName = normalizeName(type.getTypeName());
  	// A later type with the same normalized name replaces the map entry, but both stay in
  	// typeList.
  	typesByName.put(normalizedName, type);
  }

  /*  Implementation of Type Registry interface */

  public TypeSpec findType( String name )
  {
  	SqlType type;
		String normalizedName = normalizeName(name);
  	// OLE and CURRENCY always resolve to DefaultTypeProvider's types, whichever subclass is asked;
  	// unmatched names give TypeSpec.UNKNOWN rather than null.
  	if (normalizedName.equals("OLE")) {
  		type = DefaultTypeProvider.oleType;
  	} else if (normalizedName.equals("CURRENCY")) {
  		type = DefaultTypeProvider.currencyType;
  	} else {
  		type = (SqlType)typesByName.get(normalizedName);
  		if ( type == null ) {
  			return TypeSpec.UNKNOWN;
  		}
  	}

  	return type;
  }

  public List getTypes()
  {
  	return typeList;
  }

  public List getTypeNames() {
  	List l = new java.util.ArrayList(typeList);

    for( int i = 0; i < l.size(); i++) {
      TypeEntry typeTemp = (TypeEntry)(l.get(i)); 
  	  if ( !typeTemp.isListed() )
  	  	l.remove(i--);
  	}
  	return l;
  }

  public void loadTypes(Connection conn) {
  } 

}
