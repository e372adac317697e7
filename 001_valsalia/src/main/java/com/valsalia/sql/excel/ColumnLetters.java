package com.valsalia.sql.excel;

import com.valsalia.global.NameMap;

/**
 * Column names by letter, as a sheet shows them: A to Z, then AA, AB and so on.
 */
class ColumnLetters {
  protected static String nameOf(int column) {
    String name = "";
    for (int c = column + 1; c > 0; c = (c - 1) / 26) {
      name = (char) ('A' + (c - 1) % 26) + name;
    }
    return name;
  }

  /** the letter names of the 256 columns of a sheet, matched without regard to case */
  protected static NameMap nameIndex() {
    NameMap names = new NameMap(256, true);
    for (int i = 0; i < 256; i++) names.put(nameOf(i), i);
    return names;
  }
}
