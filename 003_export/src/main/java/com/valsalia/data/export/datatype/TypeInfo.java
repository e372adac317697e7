package com.valsalia.data.export.datatype;

import java.sql.Types;

/**
 * <p>
 * 转换数据到指定数据类型。</p>
 */
public interface TypeInfo {

    /**
     * 表示未指定的精度或标度。
     */
  static final int UNSPECIFIED = -1234567;

    /**
     * 未知的数据类型
     */
  static final SqlType UNKNOWN_TYPE = new SqlType("Unknown", Types.OTHER);

  /**
   *
   * @return 如果是真，<code>LIKE</code> 子在<code>WHERE</code>只能用在这个字段
   *
   * @see #UNSPECIFIED
   * @see #isAutoIncrement()
   * @see #isCaseSensitive()
   * @see #isUnsigned()
   * @see #getNumericInfo()
   */
  boolean isSearchable();

  /**
   * @return 如果是真，数据列为无符号
   *
   * @see #UNSPECIFIED
   * @see #isAutoIncrement()
   * @see #isCaseSensitive()
   * @see #getNumericInfo()
   */
  boolean isUnsigned();

  /**
   * 如果是真，该引擎数据库区分大小写.
   *
   * @return 如果是真，区分大小写
   *
   * @see #UNSPECIFIED
   * @see #isAutoIncrement()
   * @see #isUnsigned()
   */
  boolean isCaseSensitive();

  /**
   * 如果是真，这是一个自动增量类型的区域
   *
   * @return 如果是真，这是自动增量
   *
   * @see #UNSPECIFIED
   * @see #isCaseSensitive()
   * @see #isUnsigned()
   */
  boolean isAutoIncrement();

  /**
   * 获取当前属性数字信息
   *
   * @return  <code>NumericInfo</code> 目标类型的识别适用的方法
   * @see NumericInfo
   */
  NumericInfo getNumericInfo();

  /**
   * 获取目标类型的名字.
   * 如果该类型需要一个固定的精确度,那么目标类型的字符串
   * <code>"?"</code> 的位里是精确度
   * 例如: 一个目标类型 <code>“VARCHAR(?)”</code>将被用于创建目的地的语句
   * 在创建IN字段 <code>Table1.columnA</code>, 源的精度是12
   * <code>"create table Table1 (columnA VARCHAR(12))"</code>
   * @see NumericInfo#getMinPrecision()
   * @see NumericInfo#getMaxPrecision()
   * @see NumericInfo#getMinScale()
   * @see NumericInfo#getMaxScale()
   *
   * @return the database dependent type name
   */
  String getTypeName();

  /**
   * Takes precision m and scale d in the same order as checkPrecisionScale. The name pattern holds
   * "?" where a precision is written, as in "VARCHAR(?)".
   */
  String formatLiteral(int m, int d) throws PrecisionException;

  /**
   * Oracle's BFILE type sets this flag directly through its fixedLength field.
   */
  boolean isFixedLength();
}
