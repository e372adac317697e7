/*
 * Stores a left and a right column with their tables and the join that created them. The converter
 * is built on the first request and reused afterwards.
 */
package com.valsalia.data.export.relation;

import com.valsalia.data.export.convert.Converter;
import com.valsalia.data.export.convert.ConverterFactory;

/**
 * <p>两个表中定义的关系。</p>
 */

class RelationImpl
    implements Relation {
  private Field leftColumn;
  private Field rightColumn;
  private Table leftDef;
  private Table rightDef;
  private TableJoin join;
  private Converter converter = null;
  /**
   * 创建表之间的关系
   *
   * @param leftColumn 左边表格的属性
   * @param rightColumn 右边表格的属性
   */
  public RelationImpl(TableJoin join,
                   Table leftDef,
                   Table rightDef,
                   Field leftColumn,
                   Field rightColumn) {
    super();
    this.join=join;
    this.leftDef = leftDef;
    this.rightDef = rightDef;
    this.leftColumn = leftColumn;
    this.rightColumn = rightColumn;
  }

  public TableJoin getJoin(){
    return join;
  }

  /** @return 左边部分的定义 */
  public Field getLeftColumn() {
    return this.leftColumn;
  }

  /** @return 右边部分的定义 */
  public Field getRightColumn() {
    return this.rightColumn;
  }

  /** @return 左边部分的定义 */
  public Table getLeftDef() {
    return this.leftDef;
  }

  /** @return 右边部分的定义 */
  public Table getRightDef() {
    return this.rightDef;
  }

  public String toString(){
    // TableJoin registers the relation under this "left to right" text, so two relations with the
    // same column names share one key.
    return this.leftColumn.getName()+" to "+this.rightColumn.getName();
  }

  public String getLeftName() {
    // The name comes from the table's getTableName, not from the column.
    return this.leftDef.getTableName();
  }

  public String getRightName() {
    return this.rightDef.getTableName();
  }

   public Converter getConverter(){
     // Created on the first call and cached; ConverterFactory receives this relation.
     if(converter == null)
      converter = ConverterFactory.create(this);
     return converter;
   }
}
