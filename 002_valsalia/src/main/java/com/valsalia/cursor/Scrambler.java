package com.valsalia.cursor;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Key scrambling of the character fields of enciphered tables. Key 0 (a table without a password)
 * leaves the bytes as they are; enciphered tables are refused.
 */
public class Scrambler {
    public static void encrypt(int key, byte[] b, int off, int len) throws SQLException {
        refuse(key);
    }

    public static void decrypt(int key, byte[] b, int off, int len) throws SQLException {
        refuse(key);
    }

    private static void refuse(int key) throws SQLException {
        if (key != 0) {
            throw SQLState.SQLException("Enciphered tables are not supported.", 40960);
        }
    }
}
