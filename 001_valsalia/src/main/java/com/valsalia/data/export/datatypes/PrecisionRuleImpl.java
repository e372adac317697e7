/*
 * Stores the precision bounds, scale bounds, a PrecisionFlag and a list of extra rules for one
 * type; SqlType owns one instance and fills it through the protected setters. buildTypeName checks
 * a precision and scale pair against these settings and returns null or an error message, and
 * formatName turns that message into a PrecisionException. The accessors throw when the flags make
 * a bound inapplicable. getPrecisionRadix and getRadix clamp values into the bounds.
 */
package com.valsalia.data.export.datatypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Precision and scale ranges of a type, together with its flags and extra
 * rules.
 * 
 */

class PrecisionRuleImpl implements TypeCapabilities {

    private int maxScale;

    private int minPrecision;

    private int maxPrecision;

    private int minScale;

    /**
     * The default NONE makes formatName skip validation and return the template.
     */
    PrecisionFlag flags = PrecisionFlag.NONE;

    /**
     * Raw list of PrecisionRule objects; applyRules casts each element back when iterating.
     */
    private List rules = new ArrayList();

    protected PrecisionRuleImpl() {
        super();
    }

    /**
     * True when the flags carry the scale bit or the range bit. It gates the precision accessors
     * and getPrecisionRadix.
     */
    public boolean isCaseSensitive() {
        return flags.hasScale();
    }

    /**
     * Also requires the flags to equal exactly 2, 8 or 10. With flags 3, isCaseSensitive is true
     * but this method returns false.
     */
    public boolean isSearchable() {

        if (this.isCaseSensitive())
            return this.flags.allowsScale();
        return false;
    }

    /**
     * True when the flags carry the precision bit or the range bit. It gates the scale accessors
     * and getRadix.
     */
    public boolean isUnsigned() {
        return this.flags.hasPrecision();
    }

    public boolean isFixedPrecisionScale() {
        if (this.isUnsigned())
            return this.flags.allowsPrecision();
        return false;
    }

    /**
     * Returns minPrecision, the lower precision bound.
     */
    final public int getMaximumPrecision() throws PrecisionException {
        if (this.isCaseSensitive())
            return minPrecision;
        throw new PrecisionException(
                "This type doesn't change precision, please don't call getMinPrecision function");
    }

    /**
     * Returns maxPrecision, the upper precision bound; getPrecisionRadix uses it as its ceiling.
     */
    final public int getMaximumScale() throws PrecisionException {
        if (this.isCaseSensitive())
            return maxPrecision;
        throw new PrecisionException(
                "This type doesn't change precision, please don't call getMaxPrecision this function");
    }

    /**
     * Returns minScale when isUnsigned is true.
     */
    final public int getMinimumScale() throws PrecisionException {
        if (this.isUnsigned())
            return minScale;
        throw new PrecisionException(
                "This type doesn't change precision, please don't call getMinScale this function");
    }

    /**
     * Returns maxScale when isUnsigned is true; getRadix uses it as its ceiling.
     */
    final public int getNullability() throws PrecisionException {
        if (this.isUnsigned())
            return maxScale;
        throw new PrecisionException(
                "This type doesn't change precision, please don't call getMaxScale this function");
    }

    /**
     * Checks precision and scale against the ranges and the rules.
     * 
     * @return error message, or null if the values are accepted
     */
    final public String buildTypeName(int p, int s) {
        // Builds the message up front, but it is returned only from the failure branches below.
        String _r = "";
        if (minPrecision != TypeSpec.UNSET_VALUE && maxPrecision != TypeSpec.UNSET_VALUE)
            _r = "Size(" + minPrecision + "~" + maxPrecision + "),";

        if (minScale != TypeSpec.UNSET_VALUE && maxScale != TypeSpec.UNSET_VALUE)
            _r += "Scale(" + minScale + "~" + maxScale + ")";

        _r = "precision or scale is invalid,it,this type have followed request: "
                + _r;
        // These fast paths match by identity, so only the shared single-bit instances reach them.
        // For example, SCALE with p=10 and bounds 1..2000 goes straight to the rules.
        if (flags == PrecisionFlag.NONE)
            return applyRules(p, s);
        else if (flags == PrecisionFlag.SCALE && p >= minPrecision
                && p <= maxPrecision)
            return applyRules(p, s);
        else if (flags == PrecisionFlag.PRECISION && s >= minScale
                && s <= maxScale)
            return applyRules(p, s);
        else if (flags == PrecisionFlag.RANGE && s >= minScale
                && s <= maxScale && p >= minPrecision && p <= maxPrecision)
            return applyRules(p, s);

        // check each value on its own
        if (flags.isNone() && p == TypeSpec.UNSET_VALUE
                && s == TypeSpec.UNSET_VALUE) {
            // With the none bit set, leaving out both values is always acceptable.
            return applyRules(p, s);
        }
        // When the scale or range bit is set, the precision must be present and within bounds. A
        // missing precision returns the message at 489.
        if (p != TypeSpec.UNSET_VALUE && flags.hasScale()
                && (p < minPrecision || p > maxPrecision)) {
            return _r;
        } else if (p == TypeSpec.UNSET_VALUE && flags.hasScale()) {
            return _r;
        } else if (s != TypeSpec.UNSET_VALUE && isUnsigned()
                && (s < minScale || s > maxScale)) {
            // When the precision or range bit is set, the scale must be present and within bounds.
            return _r;
        } else if (s == TypeSpec.UNSET_VALUE && flags.hasPrecision()) {
            return _r;
        }
        // Every check passed, so the outcome is left to the extra rules.
        return applyRules(p, s);
    }

    /**
     * Clamps a precision to the allowed range.
     * 
     * @param arg0
     *            precision
     * @return clamped precision, or UNSET_VALUE
     */
    public int getPrecisionRadix(int arg0) {
        // Clamps the value into minPrecision..maxPrecision; with 1..126, an input of 200 gives
        // 126, 0 gives 1 and 50 stays 50.
        if (!this.isCaseSensitive())
            return TypeSpec.UNSET_VALUE;
        else if (arg0 > getMaximumScale())
            return getMaximumScale(); /* enforce limit */
        else if (arg0 < getMaximumPrecision())
            return getMaximumPrecision(); /* enforce limit */
        else
            return arg0; /* fine */
    }

    /**
     * Clamps a scale to the allowed range.
     * 
     * @param arg0
     *            scale
     * @return clamped scale, or UNSET_VALUE
     */
    public int getRadix(int arg0) {
        // Clamps the value into minScale..maxScale; with NUMBER's -84..127, an input of 200 gives
        // 127 and -100 gives -84.
        if (!this.isUnsigned())
            return TypeSpec.UNSET_VALUE;
        else if (arg0 > getNullability())
            return getNullability(); /* enforce limit */
        else if (arg0 < getMinimumScale())
            return getMinimumScale(); /* enforce limit */
        else
            return arg0; /* fine */
    }

    protected void setFlags(PrecisionFlag _i) {
        this.flags = _i;
    }

    /**
     * Rules run in the order they were added.
     */
    protected void addRule(PrecisionRule _rule) {
        this.rules.add(_rule);
    }

    /**
     * Passes the values to all rules.
     * 
     * @return first error message, or null
     */
    private String applyRules(int p, int s) {
        // The first non-null message wins and the later rules are not consulted. An empty list
        // yields null, meaning the values are accepted.
        for (Iterator i = this.rules.iterator(); i.hasNext();) {
            PrecisionRule r = (PrecisionRule) i.next();
            String z = r.validate(p, s);
            if (z != null)
                return z;
        }
        return null;
    }

    /**
     * Stores the bounds as given, with no check that the minimum is at most the maximum.
     */
    protected void setPrecisionRange(int streamAnimations, int streamInstability) {
        minPrecision = streamAnimations;
        maxPrecision = streamInstability;
    }

    protected void setScaleRange(int streamContamination, int streamExperiment) {
        minScale = streamContamination;
        maxScale = streamExperiment;
    }
}
