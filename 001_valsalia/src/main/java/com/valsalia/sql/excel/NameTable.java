package com.valsalia.sql.excel;

import com.valsalia.global.ObjectVector;

/**
 * The names defined in a workbook, matched without regard to case; those added since loading are
 * pending.
 */
class NameTable {
  private ObjectVector names = new ObjectVector();
  private int loaded;

  protected String lookup(String name) {
    for (int i = 0; i < names.size(); i++) {
      if (((String) names.get(i)).equalsIgnoreCase(name)) return (String) names.get(i);
    }
    return null;
  }

  protected boolean hasPending() {
    return names.size() > loaded;
  }

  protected void add(String name) {
    if (lookup(name) == null) names.add(name);
  }
}
