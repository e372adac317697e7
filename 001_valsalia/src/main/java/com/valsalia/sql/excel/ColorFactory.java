package com.valsalia.sql.excel;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the colours of the standard palette, by colour index.
 */
class ColorFactory {
  protected static final List<String> PALETTE = Arrays.asList("BLACK", "WHITE", "RED", "BRIGHT_GREEN",
      "BLUE", "YELLOW", "PINK", "TURQUOISE", "BLACK1", "WHITE1", "RED1", "BRIGHT_GREEN1", "BLUE1",
      "YELLOW1", "PINK1", "TURQUOISE1", "DARK_RED", "GREEN", "DARK_BLUE", "DARK_YELLOW", "VIOLET",
      "TEAL", "GREY_25_PERCENT", "GREY_50_PERCENT");
}
