/*
 * Gives access to both columns and tables of a relation, the join that created it, and its
 * converter.
 */
package com.valsalia.data.export.relation;

import com.valsalia.data.export.convert.Converter;

/**
 * <p>两个表中定义的关系。</p>
 */
public interface Relation {
  /** @return 拥有该关系的数据源。 */
  TableJoin getJoin();

  Field getLeftColumn();

  Field getRightColumn();

  Table getLeftDef();

  Table getRightDef();

  String getLeftName();

  String getRightName();

  Converter getConverter();
}
