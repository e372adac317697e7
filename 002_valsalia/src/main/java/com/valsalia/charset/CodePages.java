package com.valsalia.charset;

import java.nio.charset.Charset;

/**
 * Code page numbers and Java charset names.
 */
public final class CodePages {

    private CodePages() {
    }

    /**
     * @return the code page number of a charset ("Cp1252", "windows-1252" and "IBM437" give 1252,
     *         1252 and 437; GBK gives 936), 0 for null, -1 when the name holds no number
     */
    public static int getCodePage(String charset) {
        if (charset == null) {
            return 0;
        }
        String name = charset;
        try {
            name = Charset.forName(charset).name();
        } catch (IllegalArgumentException e) {
            // not known to this VM: the number in the given name is used
        }
        if (name.equalsIgnoreCase("GBK")) {
            return 936;
        }
        int i = name.length();
        while (i > 0 && Character.isDigit(name.charAt(i - 1))) {
            i--;
        }
        return i == name.length() ? -1 : Integer.parseInt(name.substring(i));
    }

    /** @return the charset name of a code page, or null when the VM has none for it */
    public static String toCharset(int codePage) {
        String name = "Cp" + codePage;
        return codePage > 0 && Charset.isSupported(name) ? name : null;
    }
}
