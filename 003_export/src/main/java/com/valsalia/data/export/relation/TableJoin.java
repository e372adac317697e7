/*
 * Builds a relation for each pairing of a nullable left column with a key right column. Each
 * relation is recorded both in this join's list and in the shared registry.
 */
package com.valsalia.data.export.relation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TableJoin extends JoinBase {
  private Table left = null;
  private Table right = null;
  private List pairs = new ArrayList();

  TableJoin(Table left, Table right) {
    super(null);
    this.left = left;
    this.right = right;

    List leftColumns = left.getColumns();
    List rightColumns = right.getColumns();

    // Example: two nullable left columns and three key right columns give six relations.
    for (Iterator iter = leftColumns.iterator(); iter.hasNext(); ) {
      Field column = (Field) iter.next();
      if(!column.isNullable())
        continue;

      for (Iterator iter2 = rightColumns.iterator(); iter2.hasNext(); ) {
        Field column2 = (Field) iter2.next();
        if(!column2.isKey())
          continue;

        RelationImpl relation = new RelationImpl(this, left, right, column, column2);
        // A relation with the same "left to right" text replaces an earlier one in the registry,
        // but stays in this join's pairs.
        JoinBase.registry.put(relation.toString(), relation);
        pairs.add(relation);
      }
    }
  }

  public List getPairs() {
    return this.pairs;
  }

  public Table getLeft() {
    return left;
  }

  public Table getRight() {
    return right;
  }

  public String toString() {
    return left.toString() + "-Example Co-" + right.toString();
  }

  /**
   * Derived from toString, so joins whose tables print alike get the same hash.
   */
  public int hashCode() {
    return this.toString().hashCode();
  }
}
