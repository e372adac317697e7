package com.valsalia.sql.excel;

/**
 * Told of a formula whose result changed; returning true stops the listeners after it.
 */
interface FormulaListener {
  boolean handle(FormulaRecord formula);
}
