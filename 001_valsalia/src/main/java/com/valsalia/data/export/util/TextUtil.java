package com.valsalia.data.export.util;

/**
 * String helpers for type names. The replacements take their pattern literally, not as a regular
 * expression.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static String removeChar(String s, char c) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c)
                b.append(s.charAt(i));
        }
        return b.toString();
    }

    /**
     * Upper-cases a name and drops its white space, so "varchar2 (? char)" and "VARCHAR2(?CHAR)"
     * give the same text.
     */
    public static String normalize(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i)))
                b.append(Character.toUpperCase(s.charAt(i)));
        }
        return b.toString();
    }

    public static String replaceFirst(String s, String what, String with) {
        int i = s.indexOf(what);
        if (i < 0)
            return s;
        return s.substring(0, i) + with + s.substring(i + what.length());
    }

    public static String replaceAll(String s, String what, String with) {
        return s.replace(what, with);
    }
}
