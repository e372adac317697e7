package com.valsalia.sql.excel;

import com.valsalia.global.ObjectVector;

/**
 * A cell value together with name and value pairs (String[2]) that style its cell: borderType,
 * borderLineStyle, borderColour, rotationAngle, rowHeight, rowCollapsed.
 */
class ValueWithProperties {
  protected Object value;
  protected ObjectVector properties;
}
