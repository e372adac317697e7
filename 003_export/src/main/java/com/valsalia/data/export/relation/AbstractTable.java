/*
 * Base for table definitions: stores the dialect, a name and the column list, and creates the
 * codec from the dialect at construction. addColumn wraps each column in a FieldSpec that points
 * back to this table.
 */
package com.valsalia.data.export.relation;

import java.util.ArrayList;
import java.util.List;

import com.valsalia.data.export.db.core.DbKind;
import com.valsalia.data.export.format.codec.Codec;
import com.valsalia.data.export.format.codec.CodecFactory;

/**
 * <p>
 * 数据库定义的基类。</p>
 */

abstract class AbstractTable
    implements Table {
  private DbKind definition;
  private String name = null;
  List columns = new ArrayList();
  Codec codec = null;
  String[] names = null;

  /**
   * 创建一个新的数据源定义。
   *
   * @param databaseDialect 数据库方言
   */
  AbstractTable(DbKind databaseDialect, String name) {
    super();
    this.definition = databaseDialect;
    // definition must be assigned before this line, because getDefinition supplies the dialect
    // that picks the codec.
    this.codec = CodecFactory.create(this.getDefinition());
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public String toString() {
    // Returns the dialect's text, not the table name.
    return this.definition.toString();
  }

  public final DbKind getDefinition() {
    return this.definition;
  }

  public final List getColumns() {
    return columns;
  }

  public void addColumn(String name,
                        Codec codec,
                        String[] names,
                        boolean nullable, boolean autoinc) {
    // autoinc becomes the FieldSpec's readOnly flag, which its isKey method reports.
    this.columns.add(new FieldSpec(this, name, codec, names, nullable, autoinc));
  }

  public List getNames() {
    List ret = new ArrayList();
    // names must be set before this call; while it is null this throws NullPointerException. The
    // result is a new list, so changing it does not affect the array.
    for (int i = 0, ie = names.length; i < ie; i++) {
      ret.add(names[i]);
    }
    return ret;
  }

}
