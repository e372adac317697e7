package com.valsalia.data;

/**
 * A row a result sink is told to leave out when it runs (ResultSink.execute); temporary indexes
 * leave none out.
 */
public class RowData {
}
