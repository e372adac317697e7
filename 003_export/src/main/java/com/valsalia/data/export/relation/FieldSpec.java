/*
 * Describes one column of a table: its name, codec, property names and flags. Its type registry is
 * looked up from the owning table's dialect.
 */
package com.valsalia.data.export.relation;

import com.valsalia.data.export.datatype.TypeFactory;
import com.valsalia.data.export.db.datatype.TypeRegistry;
import com.valsalia.data.export.format.codec.Codec;
import com.valsalia.data.export.util.Preconditions;

/**
 * <p>
 * 数据库中字段的定义。</p>
 */

class FieldSpec
    implements Field {
  private String name;
  private String[] propNames;
  private Codec codec;
  private boolean nullable;
  private boolean readOnly;
  private Table owner;

  FieldSpec(Table owner, String name,
            Codec codec, String[] propNames,
            boolean nullable, boolean readOnly) {
    this.owner = owner;
    this.name = name;
    this.codec = codec;
    this.propNames = propNames;
    this.nullable = nullable;
    this.readOnly = readOnly;
  }

  public String getName() {
    return name;
  }

  public String getValueText() {
    return this.codec.valueText(null);
  }

  public String[] getResolvedPropNames() {
    String[] names = this.codec.propNames(null);
    // When property names were given, the codec must return the same number of names; when none
    // were given, any length is accepted.
    Preconditions.check(propNames == null || names.length == propNames.length, "Error when get propName");
    return names;
  }

  public String[] getPropNames() {
    return propNames;
  }

  public boolean isNullable() {
    return nullable;
  }

  public boolean isKey() {
    // Reports the readOnly flag, which AbstractTable.addColumn fills from its autoinc argument.
    return readOnly;
  }

  public TypeRegistry getType() {
    // Returns whatever TypeFactory gives for the owner's dialect, which is null for kinds other
    // than GENERIC and SYBASE.
    return TypeFactory.forKind(owner.getDefinition());
  }
}
