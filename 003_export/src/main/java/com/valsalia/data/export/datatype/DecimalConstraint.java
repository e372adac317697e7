package com.valsalia.data.export.datatype;

import com.valsalia.data.export.datatypes.PrecisionRule;
import com.valsalia.data.export.datatypes.TypeSpec;

/**
 * Rejects a decimal scale larger than the precision.
 */
class DecimalConstraint implements PrecisionRule {

    public String validate(int precision, int scale) {
        if (precision != TypeSpec.UNSET_VALUE && scale != TypeSpec.UNSET_VALUE && scale > precision)
            return "the scale " + scale + " is larger than the precision " + precision;
        return null;
    }
}
