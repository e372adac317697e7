/*
 * Plain holder of two byte arrays with an offset and length.
 */
package com.valsalia.sql.paradox;

class ValueBuffer{
  byte[] values=null ;
  byte[] nulls=null;
  int offset;
  int length;
}
