/*
 * Links one source column to one target column and the converter used between them. When the
 * mapping table is not direct, the target is built from the source through the converter, and only
 * such mappings may be changed through setEnabled and setRange. A direct table supplies its target
 * ready-made and rejects those changes. checkCompatibility judges a finished pair first by type,
 * then by precision and scale.
 */
package com.valsalia.data.export.mapping;

import com.valsalia.data.export.columns.ColumnMetadata;
import com.valsalia.data.export.columns.MetadataObjectFactory;
import com.valsalia.data.export.columns.TargetColumn;
import com.valsalia.data.export.converter.Converter;
import com.valsalia.data.export.datatypes.TypeCapabilities;
import com.valsalia.data.export.datatypes.TypeSpec;
import com.valsalia.data.export.util.Assertions;

class ColumnMapping implements Mapping {
    private ColumnMetadata source = null;
    private TargetColumn target = null;
    /**
     * Supplies the candidate target types for a source type; this field is package-private.
     */
    Converter converter;
    private MappingTable table;

    /**
     * <br>创建一个新的例子字段映射<br>
     *
     * @param table MappingTable
     * @param source ColumnMetadata
     * @param converter Converter
     */
    static ColumnMapping create(MappingTable table, ColumnMetadata source,
                                Converter converter) {
        // Fails unless the table is not direct; the target is then derived from the source.
        Assertions.check(!isDirect(table), "Illegal state");
        return new ColumnMapping(table, source, converter);
    }

    /**
     * <br>创建一个新的映射实例一个具体的表和目标表<br>
     *
     * @param table MappingTable
     * @param source ColumnMetadata
     * @param target ColumnMetadata
     * @param converter Converter
     */
    static ColumnMapping createWithTarget(MappingTable table, ColumnMetadata source,
                                          ColumnMetadata target,
                                          Converter converter) {
        // Opposite check: only a direct table may supply its own target.
        Assertions.check(isDirect(table), "Illegal state");
        return new ColumnMapping(table, source, target, converter);
    }

    private static boolean isDirect(MappingEndpoint node) {
        return node.side().isDirect();
    }

    /**
     * <br>创建一个字段映射实例的一对一表和具体的表<br>
     *
     * @param table MappingTable
     * @param source ColumnMetadata
     */
    private ColumnMapping(MappingTable table, ColumnMetadata source) {
        super();
        this.table = table;
        this.source = source;
    }

    /**
     * <br>创建一个字段映射实例的异构数据源表和目标表<br>
     *
     * @param table MappingTable
     * @param source ColumnMetadata
     * @param converter Converter
     */
    private ColumnMapping(MappingTable table, ColumnMetadata source,
                          Converter converter) {
        this(table, source);
        this.converter = converter;
        // converter must be assigned before this call, because buildTarget asks it for the target
        // type.
        target = this.buildTarget();
    }

    /**
     * <br>创建一个映射的实例的异构数据源表和目标表<br>
     *
     * @param table MappingTable
     * @param source ColumnMetadata
     * @param target ColumnMetadata
     * @param converter Converter
     */
    private ColumnMapping(MappingTable table, ColumnMetadata source,
                          ColumnMetadata target, Converter converter) {
        this(table, source);
        this.converter = converter;
        // The cast throws ClassCastException unless the given ColumnMetadata is a TargetColumn.
        this.target = (TargetColumn) target;
    }

    public ColumnMetadata getSource() {
        return this.source;
    }

    public ColumnMetadata getTarget() {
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
        // The target name appears only for a direct table; otherwise the text ends with the arrow,
        // for example "ID\t--->\t".
        if (this.table.side().isDirect() && this.target != null) {
            brief += this.target.getName();
        }
        return brief;
    }

    public void setEnabled(boolean isEnabled)
        throws IllegalArgumentException, UnsupportedOperationException {
        // Throws UnsupportedOperationException for a direct table before the target is touched.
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
     * Returns MISSING if either side is null, and UNSUPPORTED_TYPE if the target's type is not
     * among the converter's types for the source type. Otherwise it compares precision and scale.
     */
    public Compatibility checkCompatibility() {
        if (this.isSourceMissing() || this.isTargetMissing()) {
            return Compatibility.MISSING;
        }

        // check type
        TypeSpec[] types = this.converter.getTypes(this.source.getDataType());
        boolean typeMateched = false;
        for (int i = 0; i < types.length; i++) {
            // Types are compared by identity, so an equal but distinct TypeSpec object does not
            // match.
            if (types[i] == this.target.getDataType()) {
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
            // Both values must be at least the source's. A 10,2 source with a 12,2 target is
            // compatible, while an 8,2 or 12,1 target reports PRECISION_LOSS.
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
        Assertions.check(!this.table.side().isDirect(),
                            "Illegal parameter");
        String sourcename = this.source.getName();
        TypeSpec sourcetype = this.source.getDataType();
        // The converter's primary type for the source type becomes the target type.
        TypeSpec targettype = this.converter.getPrimaryType(sourcetype);
        boolean nullable = this.source.isNullable();
        int m = this.source.getPrecision();
        int d = this.source.getScale();
        int sample = this.source.getPosition();

        TypeCapabilities numtype = targettype.getPrecisionRule();
        // Precision and scale are converted through the target type's rule only when that rule can
        // build a type name from them; otherwise the source values pass through unchanged.
        if (numtype.buildTypeName(m, d) != null) {
            m = numtype.getPrecisionRadix(m);
            d = numtype.getRadix(d);
        }

        // The source position is passed to the new column as its last argument.
        return MetadataObjectFactory.createColumn(sourcename, targettype,
                                    nullable, m, d, sample);
    }

    /**
     * <br>更改数据映射目标列范围<br>
     *
     * @param newType TypeSpec
     * @param newPrecision int
     * @param newScale int
     */
    public void setRange(TypeSpec newType, int newPrecision, int newScale) {
    	this.checkSupported();
        this.target.setRange(newType, newPrecision, newScale);
        // Flags the owning table after each change; a direct table never reaches this line because
        // checkSupported throws first.
        this.table.markDirty();
    }

}
