/*
 * Border line-style codes 0 to 13, and their names in borderStyleNames. Each code is the index of
 * its own name, so both lists must keep the same order and count.
 */
package com.valsalia.sql.excel;

class BorderStyle {
  final static int borderNone = 0;
  final static int borderThin = 1;
  final static int borderMedium = 2;
  final static int borderDashed = 3;
  final static int borderDotted = 4;
  final static int borderThick = 5;
  final static int borderDouble = 6;
  final static int borderHair = 7;
  final static int borderMediumDashed = 8;
  final static int borderDashDot = 9;
  final static int borderMediumDashDot = 10;
  final static int borderDashDotDot = 11;
  final static int borderMediumDashDotDot = 12;
  final static int borderSlantedDashDot = 13;

  /** border names */
  protected static final String borderStyleNames[] = {
    "NONE", "THIN", "MEDIUM", "DASHED", "DOTTED", "THICK",
    "DOUBLE", "HAIR", "MEDIUM_DASHED", "DASH_DOT",
    "MEDIUM_DASH_DOT", "DASH_DOT_DOT", "MEDIUM_DASH_DOT_DOT",
    "SLANTED_DASH_DOT"};

}
