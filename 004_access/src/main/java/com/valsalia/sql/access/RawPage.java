package com.valsalia.sql.access;

/**
 * A record reference kept in a table definition: the page and row of a record and, once loaded,
 * the record's bytes (a usage map or a column property block).
 */
class RawPage {
    /** Row number of the record on its page. */
    int length;
    int pageNumber;
    byte[] data;
}
