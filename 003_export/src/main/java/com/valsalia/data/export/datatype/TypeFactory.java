/*
 * Maps a database kind to a type registry: the shared JDBC set for GENERIC, a new Sybase provider
 * for SYBASE, and null for any other kind.
 */
package com.valsalia.data.export.datatype;

import com.valsalia.data.export.db.core.DbKind;

/**
 * <p>工厂生产一组目标类型，该类型用数据导入工具转换支持。</p>
 */
public final class TypeFactory {
    protected TypeFactory() {
    }

    public static final TypeRegistry forKind(DbKind dbkind){
        if (dbkind == DbKind.GENERIC) {
            return JdbcTypes.getInstance();
        }
        if (dbkind == DbKind.SYBASE) {
            return SybaseTypes.create();
        }
        return null;
    }
}
