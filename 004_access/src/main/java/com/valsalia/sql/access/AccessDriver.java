package com.valsalia.sql.access;

import com.valsalia.sql.DriverBase;

/**
 * Implement an Access database driver: jdbc:access:&lt;path&gt;, driver kind 13.
 */
public class AccessDriver extends DriverBase {
    static {
        // Registering in the static initializer makes the driver available as soon as the class
        // is loaded.
        DriverBase.register(new AccessDriver());
    }

    public AccessDriver() {
        super(13);
    }

    /**
     * Call this method to release all file handles kept by the Access driver.
     */
    public static final void releaseAll() {
        AccessTable2.clearOpeners();
        AccessDatabase.clearPool();
        System.runFinalization();
        System.gc();
    }

    protected static String getVersionString() {
        return "Version 4.2 For Evaluation Purpose";
    }

    private static final String getBanner() {
        return "Access JDBC3.0 Driver (Version 4.2) For Evaluation Purpose";
    }

    public static void main(String[] args) {
        System.out.println(getBanner());
    }
}
