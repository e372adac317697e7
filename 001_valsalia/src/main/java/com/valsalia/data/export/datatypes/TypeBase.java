package com.valsalia.data.export.datatypes;

import java.sql.DatabaseMetaData;
import java.sql.Types;

/**
 * Base of SqlType: its name template, JDBC type code and sign and length flags.
 */
public abstract class TypeBase implements TypeSpec, TypeEntry {

    /** The name as written, with "?" where formatName puts the precision and the scale. */
    protected String template;

    /** The name that type registries key this type by. */
    protected String typeName;

    /** A java.sql.Types code, or a vendor code from JdbcTypes. */
    protected int jdbcType = Types.OTHER;

    /** How the type can be used in a WHERE clause, as DatabaseMetaData.getTypeInfo says it. */
    public int searchable = DatabaseMetaData.typeSearchable;

    private boolean signed = true;

    private boolean variableLength = true;

    protected void initNames(String name) {
        template = name;
        typeName = name;
    }

    public boolean isSigned() {
        return signed;
    }

    protected void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isVariableLength() {
        return variableLength;
    }

    protected void setVariableLength(boolean variableLength) {
        this.variableLength = variableLength;
    }

    public boolean isNumeric() {
        switch (jdbcType) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return true;
        default:
            return false;
        }
    }

    /** Every registered type is listed by getTypeNames. */
    public boolean isListed() {
        return true;
    }
}
