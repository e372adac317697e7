package com.valsalia.sql.excel;

/**
 * Names of the border sides; the index is the side number XFRecord.setBorder takes.
 */
class BorderTypes {
  protected static final String[] values = {"NONE", "ALL", "TOP", "BOTTOM", "LEFT", "RIGHT"};
}
