package com.valsalia.sql.common;

import com.valsalia.sql.AbstractResultSet;

import java.sql.Statement;
import java.util.List;

/**
 * A result of rows a table builds itself, such as the generated keys of an insert: one Object[]
 * a row, labelled by its columns' names.
 */
public class ResultMeta extends AbstractResultSet {
    public ResultMeta(Column[] columns, List<?> rows, Statement statement) {
        super(columns, rows, statement);
    }
}
