package com.valsalia.sql;

import com.valsalia.storage.OpenOptions;

import java.util.Properties;

/**
 * Fills connection options from a driver URL and the connection properties.
 */
public final class UrlParser {
    private UrlParser() {
    }

    /**
     * The path is what follows the driver kind's URL prefix (jdbc:excel:, jdbc:paradox:,
     * jdbc:access:); the user and password properties name the user and the expected password.
     */
    public static OpenOptions parse(int kind, String url, Properties info) {
        OpenOptions o = new OpenOptions(url, info.getProperty("user"), info, null);
        String prefix = DriverBase.prefixOf(kind);
        o.path = prefix != null && url.regionMatches(true, 0, prefix, 0, prefix.length()) ? url.substring(prefix.length()) : url;
        o.expectedPassword = info.getProperty("password");
        return o;
    }
}
