/*
 * Holds the precision and scale rules of one target type: a PrecisionKind saying which of the two
 * the type takes, the allowed minimum and maximum of each, and a list of extra constraints. The
 * getters and clamp methods consult kind first. checkPrecisionScale tests a requested precision
 * and scale against the ranges, then runs the constraints in the order they were added. The ranges
 * are private and set through the protected setters.
 */
package com.valsalia.data.export.datatype;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 目标类型的实现接口定义的所有信息。</p>
 */
class TypeSpec
    implements NumericInfo {

    /**
     * 定义该类型的种类
     */
    PrecisionKind kind = PrecisionKind.NONE;
    /**
     * 最小精度数字
     */
    private int minPrecision;
    /**
     * 最大精度数字
     */
    private int maxPrecision;
    /**
     * 最小标尺数字
     */
    private int minScale;
    /**
     * 最大标尺数字
     */
    private int maxScale;

    /**
     * Extra checks added by addConstraint; firstViolation runs them in insertion order.
     */
    private List constraints = new ArrayList();

    protected TypeSpec() {
        super();
    }

    public boolean hasPrecision() {
        return kind.hasPrecision();
    }

    /**
     * Returns false whenever the kind has no precision at all, without asking the kind whether it
     * is adjustable.
     */
    public boolean allowsPrecisionRange() {
        if (hasPrecision()) {
            return kind.precisionAdjustable();
        } else {
            return false;
        }
    }

    public boolean hasScale() {
        return kind.hasScale();
    }

    public boolean allowsScaleRange() {
        if (hasScale()) {
            return kind.scaleAdjustable();
        } else {
            return false;
        }
    }

    /**
     * The four range getters throw PrecisionException when the kind lacks that part, so callers
     * should test hasPrecision or hasScale first, as the clamp methods do.
     */
    public final int getMinPrecision() throws PrecisionException {
        if (hasPrecision()) {
            return minPrecision;
        } else {
            throw new PrecisionException(
                    "This type doesn\'t change precision, please don\'t call getMinPrecision function");
        }
    }

    public final int getMaxPrecision() throws PrecisionException {
        if (hasPrecision()) {
            return maxPrecision;
        } else {
            throw new PrecisionException(
                    "This type doesn\'t change precision, please don\'t call getMaxPrecision this function");
        }
    }

    public final int getMinScale() throws PrecisionException {
        if (hasScale()) {
            return minScale;
        } else {
            throw new PrecisionException(
                    "This type doesn\'t change precision, please don\'t call getMinScale this function");
        }
    }

    public final int getMaxScale() throws PrecisionException {
        if (hasScale()) {
            return maxScale;
        } else {
            throw new PrecisionException(
                    "This type doesn\'t change precision, please don\'t call getMaxScale this function");
        }
    }

    /**
     * Returns null when the values are accepted; otherwise returns a message, either the range
     * message built below or the first failing constraint's message.
     */
    public final String checkPrecisionScale(int m, int d) {

        String errstr = "";
        // Ranges never set read as 0, not UNSPECIFIED, so they still appear in the message, for
        // example as "Size(0~0),".
        if (this.minPrecision != TypeInfo.UNSPECIFIED && this.maxPrecision != TypeInfo.UNSPECIFIED) {
            errstr += "Size(" + this.minPrecision + "~" + this.maxPrecision + "),";
        }
        if (this.minScale != TypeInfo.UNSPECIFIED && this.maxScale != TypeInfo.UNSPECIFIED) {
            errstr += "Scale(" + this.minScale + "~" + this.maxScale + ")";
        }

        errstr = "precision or scale is invalid,it,this type have followed request: " +
                 errstr;

        // Values in range for the kind, or any values for kind NONE, go on to the constraints.
        // Example: kind BOTH with precision 1 to 38 and scale 0 to 15 accepts m 10 and d 2, then
        // returns whatever the constraints report.
        if (this.kind == PrecisionKind.NONE || (this.kind == PrecisionKind.PRECISION &&
                                   (m >= this.minPrecision) && (m <= this.maxPrecision))
            ||
            (this.kind == PrecisionKind.SCALE && (d >= this.minScale) && (d <= this.maxScale)) ||
            (this.kind == PrecisionKind.BOTH) && (d >= this.minScale) &&
            (d <= this.maxScale) && (m >= this.minPrecision) && (m <= this.maxPrecision)) {
            return firstViolation(m, d);
        }

        // Out-of-range or missing values reach these branches. Example: with precision 1 to 38, m
        // 40 fails the test above and hits the first precision branch, which returns the message
        // containing "Size(1~38),". An UNSPECIFIED m for a kind with precision also returns the
        // message, unless the kind accepts unspecified values and d is UNSPECIFIED too.
        if (kind.acceptsUnspecified() &&
            (m == TypeInfo.UNSPECIFIED && d == TypeInfo.UNSPECIFIED)) {
            return firstViolation(m, d);
        } else if ( (m != TypeInfo.UNSPECIFIED) && kind.hasPrecision() && (m < this.minPrecision || m > this.maxPrecision)) {
            return errstr;
        } else if ( (m == TypeInfo.UNSPECIFIED) && kind.hasPrecision()) {
            return errstr;
        } else if ( (d != TypeInfo.UNSPECIFIED) && hasScale() && (d < this.minScale || d > this.maxScale)) {
            return errstr;
        } else if ( (d == TypeInfo.UNSPECIFIED) && kind.hasScale()) {
            return errstr;
        } else {
            return firstViolation(m, d);
        }
    }

    /**
     * Pulls a precision into the range, or returns UNSPECIFIED when the type takes none. Example:
     * with range 1 to 255, 300 becomes 255, 0 becomes 1 and 40 stays 40.
     */
    public int clampPrecision(int pre) {
        if (!hasPrecision()) {
            return TypeInfo.UNSPECIFIED;
        }
        if (pre > getMaxPrecision()) {
            return getMaxPrecision();
        }
        if (pre < getMinPrecision()) {
            return getMinPrecision();
        }
        return pre;
    }

    /**
     * Applies the same clamping to the scale range, returning UNSPECIFIED when the type has no
     * scale.
     */
    public int clampScale(int pre) {
        if (!hasScale()) {
            return TypeInfo.UNSPECIFIED;
        }
        if (pre > getMaxScale()) {
            return getMaxScale();
        }
        if (pre < getMinScale()) {
            return getMinScale();
        }
        return pre;
    }

    protected void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    /**
     * Returns the first non-null message from the constraints, or null when every constraint
     * passes or none was added.
     */
    private String firstViolation(int m, int d) {
        for (java.util.Iterator iter = constraints.iterator(); iter.hasNext(); ) {
            Constraint check = (Constraint) iter.next();
            String violated = check.check(m, d);
            if (violated == null) {
                continue;
            }
            return violated;
        }
        return null;
    }

    /**
     * 设置该类型的<code>PrecisionKind</code>描述
     * @param kind precision kind (of what precision/scale of this type need)
     */
    protected void setKind(PrecisionKind kind) {
        this.kind = kind;
    }

    /**
     * 使用最小/最大的数字添加添加限制类型
     * @param miniprecision int
     * @param maxiprecision int
     */
    protected void setPrecisionRange(int miniprecision, int maxiprecision) {
        // The pair is stored as given, without checking that the minimum is at most the maximum.
        this.minPrecision = miniprecision;
        this.maxPrecision = maxiprecision;
    }

    /**
     * 使用最小/最大的刻度线
     * @param mindigit int
     * @param maxdigit int
     */
    protected void setScaleRange(int mindigit, int maxdigit) {
        this.minScale = mindigit;
        this.maxScale = maxdigit;
    }
}
