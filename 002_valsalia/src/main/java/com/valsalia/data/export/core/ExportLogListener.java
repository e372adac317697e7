package com.valsalia.data.export.core;

/**
 * Receives the text of each export step: the tables started and finished, their row counts and
 * the failures.
 */
public interface ExportLogListener {

    /** One line of the export log, ending with a line break. */
    void log(String text);
}
