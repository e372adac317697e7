package com.valsalia.data.export.ui;

import com.valsalia.data.export.core.ExportControl;
import com.valsalia.data.export.core.ExportLogListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Starts the export program with a saved settings file: it opens the export panel in a window, or
 * with -run runs the export at once and prints the log.
 */
public class ExportMain {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ExportMain <settings.properties> [-run]");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        ExportControl control = new ExportControl(settings);
        if (args.length > 1 && args[1].equals("-run")) {
            control.prepareExport();
            control.runExport(new ExportLogListener() {
                public void log(String text) {
                    System.out.print(text);
                }
            });
            return;
        }
        JFrame frame = new JFrame("Export " + control.getParameters().getPair());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(new ExportPanel(control));
        frame.pack();
        frame.setVisible(true);
    }
}
