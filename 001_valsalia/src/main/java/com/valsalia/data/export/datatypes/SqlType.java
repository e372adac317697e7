package com.valsalia.data.export.datatypes;

import com.valsalia.data.export.util.TextUtil;

/**
 * A SQL type with its name template and its precision and scale rules.
 * 
 */
public class SqlType extends TypeBase {

    boolean parameterized = false;

    /**
     * Counts created instances; each instance's number is its hash code.
     */
    private static int instanceCount = 0;

    /**
     * Creation order number and hash code. The counter increments without locking.
     */
    private int ordinal;

    private PrecisionRuleImpl precisionRule = new PrecisionRuleImpl();

    /**
     * Creates a new SqlType object.
     * 
     * @param s
     *            type name template
     */
    public SqlType(String s) {
        super();
        initNames(s);
        ordinal = instanceCount;
        instanceCount++;
    }

    /**
     * Creates a new SqlType object.
     * 
     * @param s
     *            type name template
     * @param i
     *            JDBC type code
     */
    public SqlType(String s, int i) {
        this(s);
        jdbcType = i;
        // TypeSpec.UNKNOWN uses this name, so it is marked unsigned and fixed length, as is any
        // type given the same name.
        if (s.equals("Unknown")) {
            this.setSigned(false);
            this.setVariableLength(false);
        }
    }

    /**
     * equals is not overridden, so instances compare by identity.
     */
    public int hashCode() {
        return ordinal;
    }

    public void addRule(PrecisionRule rule) {
        if (this.precisionRule != null) {
            this.precisionRule.addRule(rule);
        }
    }

    /**
     * Builds the type name for the given precision and scale.
     * 
     * @param p
     *            precision, or UNSET_VALUE
     * @param s
     *            scale, or UNSET_VALUE
     * @return type name
     * @throws PrecisionException
     *             if a rule rejects the values
     */
    public final String formatName(int p, int s) throws PrecisionException {
        // With neither bit set (flags NONE), the template is returned unchanged and no range or
        // rule is checked: BFILE gives "BFILE" for any arguments.
        if (!this.precisionRule.isUnsigned()
                && !this.precisionRule.isCaseSensitive()) {
            return this.template;
        }
        // A non-null result is an error message, carried by the exception.
        String r = precisionRule.buildTypeName(p, s);
        if (r != null)
            throw new PrecisionException(r);

        // UNSET_VALUE becomes null, meaning that placeholder gets no value.
        return this.fillPlaceholders((p == TypeSpec.UNSET_VALUE) ? null : String
                .valueOf(p), (s == TypeSpec.UNSET_VALUE) ? null : String.valueOf(s));
    }

    private String fillPlaceholders(String p, String s) {
        String r = this.template;
        int i = r.indexOf("?");
        if (i >= 0) {
            if (p != null && s != null) {
                r = TextUtil.replaceFirst(TextUtil.replaceFirst(r, "?", p), "?",
                        s);
            } else {
                if (p != null) {
                    r = TextUtil.replaceFirst(r, "?", p);
                } else {
                    if (s != null) {
                        // When only the scale is given and there are two placeholders, the first
                        // is blanked so the scale lands in the second: "X(?) Y(?)" with scale 3
                        // becomes "X() Y(3)" before the cleanup below. With one placeholder, the
                        // scale fills it.
                        int i2 = r.indexOf("?", i + 1);
                        if (i2 >= 0) {
                            r = TextUtil.replaceFirst(r, "?", "");
                        }
                        r = TextUtil.replaceFirst(r, "?", s);
                    }

                }
            }
            /* remove unused placeholders and empty brackets */
            r = TextUtil.replaceAll(TextUtil.replaceAll(r, "?", ""), "()", "");
        } else {
            // no placeholder in the template: append the values in brackets
            if (p != null) {
                r += "(";
                r += p;
            }
            // The scale is added only after a precision and only with the PRECISION or RANGE bit;
            // a scale without a precision is dropped.
            if (p != null && s != null && precisionRule.isUnsigned()) {
                r += ",";
                r += s;
            }
            if (p != null)
                r += ")";
        }
        return r;
    }

    public TypeCapabilities getPrecisionRule() {
        return this.precisionRule;
    }

    /**
     * Implements {@link TypeSpec#getTypeName()}.
     * 
     * @return type name
     */
    public String getTypeName() {
        return this.typeName;
    }

    public void setPrecisionRange(int _min, int _max) {
        precisionRule.setPrecisionRange(_min, _max);
    }

    public void setScaleRange(int _min, int _max) {
        precisionRule.setScaleRange(_min, _max);
    }

    public void setFlags(int _i) {
        // Combined values get a fresh flag object; see PrecisionFlag.fromFlags.
        PrecisionFlag f = PrecisionFlag.fromFlags(_i);
        this.precisionRule.setFlags(f);
    }

    public boolean isParameterized() {
        return parameterized;
    }

    public boolean isLongType() {
        // Identity comparison with the two Oracle constants, so no other type counts as long.
        if(this == OracleTypes.LONG || this == OracleTypes.LONG_RAW) {
            return true;
        }else{
            return false;
        }
    }
}
