package com.valsalia.data.export.mapping;

import com.valsalia.data.export.convert.Converter;
import com.valsalia.data.export.db.column.ColumnDef;
import com.valsalia.data.export.db.column.ColumnFactory;
import com.valsalia.data.export.db.column.TargetColumn;
import com.valsalia.data.export.db.datatype.NumericInfo;
import com.valsalia.data.export.datatype.TypeInfo;
import com.valsalia.data.export.util.Preconditions;

/**
 * Links one source column to one target column inside a table mapping. Which constructor runs
 * depends on whether the table's side is direct.
 */
class ColumnMapping implements Mapping {
    private ColumnDef source = null;
    private TargetColumn target = null;
    Converter converter;
    private MappingTable table;

    /**
     * <br>创建一个新的例子字段映射<br>
     *
     * @param table MappingTable
     * @param source ColumnDef
     * @param converter Converter
     */
    static ColumnMapping create(MappingTable table, ColumnDef source,
                                Converter converter) {
        // Only non-direct tables build their own target column from the source. Direct tables must
        // go through createWithTarget.
        Preconditions.check(!isDirect(table), "Illegal state");
        return new ColumnMapping(table, source, converter);
    }

    /**
     * <br>创建一个新的映射实例一个具体的表和目标表<br>
     *
     * @param table MappingTable
     * @param source ColumnDef
     * @param target ColumnDef
     * @param converter Converter
     */
    static ColumnMapping createWithTarget(MappingTable table, ColumnDef source,
                                          ColumnDef target,
                                          Converter converter) {
        // Direct tables take a target column from the caller. Non-direct tables must go through
        // create.
        Preconditions.check(isDirect(table), "Illegal state");
        return new ColumnMapping(table, source, target, converter);
    }

    private static boolean isDirect(MappingEndpoint node) {
        return node.side().isDirect();
    }

    /**
     * <br>创建一个字段映射实例的一对一表和具体的表<br>
     *
     * @param table MappingTable
     * @param source ColumnDef
     */
    private ColumnMapping(MappingTable table, ColumnDef source) {
        super();
        this.table = table;
        this.source = source;
    }

    /**
     * <br>创建一个字段映射实例的异构数据源表和目标表<br>
     *
     * @param table MappingTable
     * @param source ColumnDef
     * @param converter Converter
     */
    private ColumnMapping(MappingTable table, ColumnDef source,
                          Converter converter) {
        this(table, source);
        this.converter = converter;
        // Has to run after converter is assigned, because buildTarget resolves the target type
        // through the converter.
        target = this.buildTarget();
    }

    /**
     * <br>创建一个映射的实例的异构数据源表和目标表<br>
     *
     * @param table MappingTable
     * @param source ColumnDef
     * @param target ColumnDef
     * @param converter Converter
     */
    private ColumnMapping(MappingTable table, ColumnDef source,
                          ColumnDef target, Converter converter) {
        this(table, source);
        this.converter = converter;
        // The cast throws ClassCastException unless the given ColumnDef is a TargetColumn.
        this.target = (TargetColumn) target;
    }

    public ColumnDef getSource() {
        return this.source;
    }

    public ColumnDef getTarget() {
        return this.target;
    }

    /**
     * <br>返回表示映射<br>
     *
     * @return String
     */
    public String toString() {
        String brief = "";
        if (this.source != null) {
            brief += this.source.getName();
        }
        brief += "\t--->\t";
        // The target name appears only for direct tables. Otherwise the text ends at the arrow,
        // for example "id\t--->\t".
        if (this.table.side().isDirect() && this.target != null) {
            brief += this.target.getName();
        }
        return brief;
    }

    public void setEnabled(boolean isEnabled)
        throws IllegalArgumentException, UnsupportedOperationException {
        // Throws UnsupportedOperationException for direct tables before the target is touched.
        this.checkSupported();
        this.target.setEnabled(isEnabled);
    }

    public boolean isSourceMissing() {
        return this.source == null;
    }

    public boolean isTargetMissing() {
        return this.target == null;
    }

    /**
     * Checks run in this order: MISSING if either end is null, then UNSUPPORTED_TYPE, then
     * precision and scale.
     */
    public Compatibility checkCompatibility() {
        if (this.isSourceMissing() || this.isTargetMissing()) {
            return Compatibility.MISSING;
        }

        // check type
        TypeInfo[] types = this.converter.compatibleTypes(this.source.getType());
        boolean typeMateched = false;
        for (int i = 0; i < types.length; i++) {
            // Compares by identity, so the target type must be the same instance the converter
            // lists.
            if (types[i] == this.target.getType()) {
                typeMateched = true;
                break;
            }
        }
        if (!typeMateched) {
            return Compatibility.UNSUPPORTED_TYPE;
        }

        // check precision
        if (this.target.getPrecision() >= this.source.getPrecision()
            && this.target.getScale() >= this.source.getScale()) {
            return Compatibility.COMPATIBLE;
        } else {
            return Compatibility.PRECISION_LOSS;
        }
    }

    private void checkSupported() {
        if (isDirect(this.table)) {
            throw new UnsupportedOperationException("Dont support");
        }
    }

    private TargetColumn buildTarget() {
        Preconditions.check(!this.table.side().isDirect(),
                            "Illegal parameter");
        String sourcename = this.source.getName();
        TypeInfo sourcetype = this.source.getType();
        TypeInfo targettype = this.converter.resolveType(sourcetype);
        boolean nullable = this.source.isNullable();
        int m = this.source.getPrecision();
        int d = this.source.getScale();
        int sample = this.source.getIndex();

        NumericInfo numtype = targettype.getNumericInfo();
        // A non-null message means the source precision or scale breaks the target type's rules,
        // so both are clamped into its ranges. For example, precision 300 against a 1~255 range
        // becomes 255.
        if (numtype.checkPrecisionScale(m, d) != null) {
            m = numtype.clampPrecision(m);
            d = numtype.clampScale(d);
        }

        return ColumnFactory.create(sourcename, targettype,
                                    nullable, m, d, sample);
    }

    /**
     * <br>更改数据映射目标列范围<br>
     *
     * @param newType TypeInfo
     * @param newPrecision int
     * @param newScale int
     */
    public void setRange(TypeInfo newType, int newPrecision, int newScale) {
    	this.checkSupported();
        this.target.setRange(newType, newPrecision, newScale);
        // Every range change also marks the owning table dirty.
        this.table.markDirty();
    }

}
