package com.valsalia.sql.paradox;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The Paradox driver as a JDBC host runs it, on the pxlib-made fixtures of ParadoxFileTest.
 */
public class ParadoxDriverTest {

    @Test
    public void mainPrintsTheEvaluationBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ParadoxDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString(), buffer.toString().contains("Paradox JDBC3.0 Driver (Version 4.2.193) For Evaluation Purpose"));
    }
}
