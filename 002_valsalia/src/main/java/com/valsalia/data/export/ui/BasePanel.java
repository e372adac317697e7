package com.valsalia.data.export.ui;

import com.valsalia.data.export.core.ExportControl;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel of the export program, working on the export's control.
 */
abstract class BasePanel extends JPanel {

    protected ExportControl control;

    BasePanel(ExportControl control) {
        this.control = control;
    }

    /** Shows the failure's message in an error dialog. */
    void showError(Exception e) {
        JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
    }
}
