package com.valsalia.sql.common;

import java.sql.JDBCType;

/**
 * Names of the java.sql.Types codes and of the drivers' own codes (1112 currency, 1113 graphics,
 * 1114 OLE object).
 */
public final class SqlTypeNames {
    private SqlTypeNames() {
    }

    public static String getName(int type, boolean lowerCase) {
        String name;
        switch (type) {
            case 1112:
                name = "CURRENCY";
                break;
            case 1113:
                name = "GRAPHICS";
                break;
            case 1114:
                name = "OLE";
                break;
            default:
                try {
                    name = JDBCType.valueOf(type).getName();
                } catch (IllegalArgumentException e) {
                    name = "TYPE " + type;
                }
        }
        return lowerCase ? name.toLowerCase() : name;
    }
}
