package com.valsalia.sql;

/**
 * One logged row change: the statement that made it, the operation, the row id, the row before
 * and after (as record bytes, or as column values for the Excel driver), the lock timeout and
 * the charset. Excel and Paradox log operations 69 insert, 71 update, 72 delete; Access 61
 * insert, 63 update, 64 delete.
 */
public class ChangeRecord {
    public TransRecord statement;
    public int operation;
    public byte[] rowId;
    public byte[] oldRow;
    public byte[] newRow;
    public Object[] oldValues;
    public Object[] newValues;
    /**
     * The session (Excel) or the value conversion mode (Paradox).
     */
    public Object tag;
    public int timeout;
    public String charset;

    public ChangeRecord(TransRecord statement, int operation, byte[] rowId, Object[] oldValues,
            Object[] newValues, Object tag, int timeout, String charset) {
        this(statement, operation, rowId, timeout, charset);
        this.oldValues = oldValues;
        this.newValues = newValues;
        this.tag = tag;
    }

    public ChangeRecord(TransRecord statement, int operation, byte[] rowId, byte[] oldRow, byte[] newRow,
            int conversionMode, int timeout, String charset) {
        this(statement, operation, rowId, oldRow, newRow, timeout, charset);
        this.tag = conversionMode;
    }

    public ChangeRecord(TransRecord statement, int operation, byte[] rowId, byte[] oldRow, byte[] newRow,
            int timeout, String charset) {
        this(statement, operation, rowId, timeout, charset);
        this.oldRow = oldRow;
        this.newRow = newRow;
    }

    private ChangeRecord(TransRecord statement, int operation, byte[] rowId, int timeout, String charset) {
        this.statement = statement;
        this.operation = operation;
        this.rowId = rowId;
        this.timeout = timeout;
        this.charset = charset;
    }
}
