/*
 * Base of table joins, holding a static name-to-relation registry that TableJoin fills and find
 * reads.
 */
package com.valsalia.data.export.relation;

import java.util.HashMap;
import java.util.List;

public abstract class JoinBase {
  static HashMap registry = new HashMap();
  abstract public List getPairs();
  abstract public Table getLeft();
  abstract public Table getRight();
  /**
   * Initialized after registry in textual order, so the relations this join creates can be stored.
   */
  public static JoinBase defaultJoin = new TableJoin(LeftTables.table(), RightTables.table());

  public static Relation find(String relname) {
    if (relname == null)
      return null;
    return (Relation) registry.get(relname);
  }

  JoinBase(TableJoin join) {
    super();
  }
}
