/*
 * Unchecked exception for rejected or unsupported precision and scale requests.
 */
package com.valsalia.data.export.datatypes;

public final class PrecisionException extends UnsupportedOperationException {

    PrecisionException(String _s) {
        super(_s);
    }
}
