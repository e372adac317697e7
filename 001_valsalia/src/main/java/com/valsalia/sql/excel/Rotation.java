package com.valsalia.sql.excel;

/**
 * Text rotation of a style from its text form.
 */
class Rotation {
  /**
   * @return 0 to 90 for text turned up by that many degrees, 91 to 180 for text turned down by
   *         1 to 90 degrees, 255 for "vertical" (stacked letters), or -1 when the text is none of
   *         these
   */
  protected static int parse(String s) {
    if (s.trim().equalsIgnoreCase("vertical")) return 255;
    try {
      int d = Integer.parseInt(s.trim());
      return d >= 0 && d <= 90 ? d : d < 0 && d >= -90 ? 90 - d : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
