package com.valsalia.sql;

/**
 * Base of the handles that tie engine work to the object that owns it.
 */
public abstract class SqlHandleBase {

    /**
     * The object the handle works for (the indexed source of a RowHandle); null once closed.
     */
    protected Object owner;
}
