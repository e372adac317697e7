package com.valsalia.global;

import java.sql.SQLException;

/**
 * Builds the SQLExceptions that the drivers throw. The int is the driver's own error code,
 * handed on as the vendor code of the exception.
 */
public final class SQLState {

    /** Feature version of the running VM, e.g. 17. */
    public static final int currentVMVersion = Runtime.version().feature();

    private SQLState() {
    }

    public static SQLException SQLException(String message, int code) {
        return new SQLException(message, null, code);
    }

    /** With no message, the cause's text is the message. */
    public static SQLException SQLException(String message, Throwable cause, int code) {
        if (message == null && cause != null) {
            message = cause.toString();
        }
        return new SQLException(message, null, code, cause);
    }
}
