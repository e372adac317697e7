/*
 * Swing panel that collects export options, runs the export on a background thread and shows its
 * log. The constructor reads the exporter's current settings into the check boxes, and
 * executeExport writes the chosen options back to that same Exporter before calling
 * control.runExport. saveConfig asks control to write its settings into a chosen properties file.
 * The bfile check box gates the Set button, and the continue-on-error box gates the
 * continue-record box.
 */
package com.valsalia.data.export.ui;

import com.valsalia.data.export.core.ExportControl;
import com.valsalia.data.export.core.ExportLogListener;
import com.valsalia.data.export.core.Exporter;
import com.valsalia.data.export.ui.dialog.FileSaveDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * <p>This panel is the export panel</p>
 *
 * <p>这个面板是导出面板</p>
 */
class ExportPanel extends BasePanel {
    /**
     * Read by the export thread after runExport returns; the Execute button is re-enabled only
     * while this is true.
     */
    boolean busy = true;

    /**
     * Taken once from control in the constructor; executeExport sets its options on this same
     * object before each run.
     */
    private Exporter exporter = null;

    private javax.swing.JButton setBfileButton;

    private javax.swing.JTextField bfileDirField;

    private javax.swing.JCheckBox bfileCheckBox;

    private javax.swing.JButton executeButton;

    private javax.swing.JButton saveConfigButton;

    private javax.swing.JCheckBox continueOnErrorCheckBox;

    private javax.swing.JCheckBox continueRecordCheckBox;
    private javax.swing.JScrollPane logScrollPane;
    private javax.swing.JTextArea logArea;

    /**
     * Hides and then reshows the three bfile controls, leaving them visible, and enables the check
     * box only when the control's parameters report bfile support. While the box is disabled, both
     * toggle handlers keep the Set button disabled, since each requires isEnabled.
     */
    private void refreshBfileControls() {
        bfileCheckBox.setVisible(false);
        bfileDirField.setVisible(false);
        setBfileButton.setVisible(false);
        bfileCheckBox.setVisible(true);
        bfileDirField.setVisible(true);
        setBfileButton.setVisible(true);
        bfileCheckBox.setEnabled(control.getParameters().isBfileSupported());
    }

    /**
     * Creates the export panel
     *
     * @param control the control that supplies the exporter<p>
     */
    public ExportPanel(ExportControl control) {
        // Order matters here: components must exist before refreshBfileControls and the
        // setSelected calls touch them, and the bfile box must have its enabled state before the
        // check below reads isEnabled.
        super(control);
        exporter = control.getExporter();
        initComponents();
        refreshBfileControls();
        // The options start as the control's settings give them.
        continueOnErrorCheckBox.setSelected(exporter.isContinueTable());
        continueRecordCheckBox.setSelected(exporter.isContinueRecord());
        // setSelected fires no action event, so the handler is called directly to enable or
        // disable the record box to match the loaded continue-table setting.
        onContinueOnErrorToggled(null);
        // A saved directory is restored only when bfile is supported; selecting the box fires a
        // change event, and onBfileStateChanged then enables the Set button.
        if (exporter.getBfileDirectory() != null && bfileCheckBox.isEnabled()) {
            bfileCheckBox.setSelected(true);
            bfileDirField.setText(exporter.getBfileDirectory());
        }
    }

    private void initComponents() {
        executeButton = new javax.swing.JButton();
        logScrollPane = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();
        continueOnErrorCheckBox = new javax.swing.JCheckBox();
        continueRecordCheckBox = new javax.swing.JCheckBox();
        bfileCheckBox = new javax.swing.JCheckBox();
        bfileDirField = new javax.swing.JTextField();
        setBfileButton = new javax.swing.JButton();
        saveConfigButton = new javax.swing.JButton();

        executeButton.setFont(new java.awt.Font("Arial", 1, 14));
        executeButton.setForeground(new java.awt.Color(204, 0, 102));
        executeButton.setText("Execute Export");
        executeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                executeExport(evt);
            }
        });

        logArea.setColumns(20);
        logArea.setRows(5);
        logScrollPane.setViewportView(logArea);

        continueOnErrorCheckBox.setText("Continue export other tables when error happens");
        continueOnErrorCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        continueOnErrorCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        continueOnErrorCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onContinueOnErrorToggled(evt);
            }
        });

        continueRecordCheckBox.setText("Continue export the rest records when export a record failure");
        continueRecordCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        continueRecordCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));

        bfileCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        bfileCheckBox.setLabel("ORACLE BFILE type to local disk");
        bfileCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        bfileCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBfileToggled(evt);
            }
        });
        // The change listener also sees programmatic setSelected and setEnabled calls, which the
        // action listener misses, so the Set button stays in step.
        bfileCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onBfileStateChanged(e);
            }
        });

        // The directory is entered only through the chooser, which rejects directories that cannot
        // be written.
        bfileDirField.setEditable(false);

        setBfileButton.setText("Set");
        setBfileButton.setEnabled(false);
        setBfileButton.setMargin(new java.awt.Insets(2, 8, 2, 8));
        setBfileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseBfileDirectory(evt);
            }
        });

        saveConfigButton.setToolTipText("Save export config to a property file for next usage, you can load export config from this property file to do export work in GUI or command");
        saveConfigButton.setLabel("Save export config to a property file for next usage");
        saveConfigButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        saveConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveConfig(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(logScrollPane, GroupLayout.DEFAULT_SIZE, 485, Short.MAX_VALUE)
                                        .add(continueRecordCheckBox, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE)
                                        .add(continueOnErrorCheckBox, GroupLayout.PREFERRED_SIZE, 379, GroupLayout.PREFERRED_SIZE)
                                        .add(layout.createSequentialGroup()
                                                .add(bfileCheckBox)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(bfileDirField, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
                                                .add(3, 3, 3)
                                                .add(setBfileButton))
                                        .add(layout.createSequentialGroup()
                                                .add(executeButton)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(saveConfigButton, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(continueOnErrorCheckBox)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(continueRecordCheckBox)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(bfileCheckBox)
                                        .add(bfileDirField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .add(setBfileButton, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(executeButton)
                                        .add(saveConfigButton))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(logScrollPane, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    private void saveConfig(java.awt.event.ActionEvent evt) {
        try {

            java.io.File file = new FileSaveDialog(new String[]{".properties"}, "Properties file", false).chooseFile(this);
            // A cancelled dialog returns null, and nothing is written.
            if (file == null) return;
            if (!file.exists()) {
                file.createNewFile();
            }
            // The stream is closed in the finally block even when storeConfig or store throws; the
            // exception then reaches the outer catch and is shown to the user.
            FileOutputStream out = new FileOutputStream(file);
            try {
                java.util.Properties prop = new java.util.Properties();
                // control fills the Properties object; the panel only chooses the file and writes
                // it.
                control.storeConfig(prop);
                prop.store(out, "This file is produced by SAMPLETOOL program.");
            } finally {
                out.close();
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    private void chooseBfileDirectory(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        if (chooser.showOpenDialog(ExportPanel.this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            // A rejected choice leaves the previous path in the field unchanged.
            if (!f.canWrite()) {
                JOptionPane.showMessageDialog(this, "This directory cannot create file to save the BFILE data!", "ERROR", JOptionPane.ERROR_MESSAGE);
            } else {
                bfileDirField.setText(f.getAbsolutePath());
            }
        }
    }

    private void onBfileToggled(java.awt.event.ActionEvent evt) {
        setBfileButton.setEnabled(bfileCheckBox.isEnabled() && bfileCheckBox.isSelected());
    }

    private void onBfileStateChanged(javax.swing.event.ChangeEvent evt) {
        setBfileButton.setEnabled(bfileCheckBox.isEnabled() && bfileCheckBox.isSelected());
    }

    /**
     * With table-level continuation off, the record box is disabled but keeps its selected state;
     * executeExport ignores that state, as continueRecord shows.
     */
    private void onContinueOnErrorToggled(ActionEvent evt) {
        if (continueOnErrorCheckBox.isSelected()) {
            continueRecordCheckBox.setEnabled(true);
        } else {
            continueRecordCheckBox.setEnabled(false);
        }
    }

    private void executeExport(java.awt.event.ActionEvent evt) {
        int i = JOptionPane.showConfirmDialog(this, "Are you sure you want execute this operation", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only a Yes answer proceeds (OK_OPTION shares its value); No or closing the dialog
        // returns before any state changes.
        if (i != JOptionPane.OK_OPTION) return;
        control.prepareExport();
        // Disabled for the whole run so a second export cannot start; the background thread
        // re-enables it afterwards.
        executeButton.setEnabled(false);
        // There are three cases. A selected box with a path sets that directory, and a cleared box
        // sets null. A selected box with an empty field leaves whatever directory the exporter
        // already had.
        if (bfileCheckBox.isSelected() && bfileDirField.getText().length() > 0) {
            exporter.setBfileDirectory(bfileDirField.getText());
        } else if (!bfileCheckBox.isSelected()) {
            exporter.setBfileDirectory(null);
        }
        boolean continueOnError = continueOnErrorCheckBox.isSelected();
        // Record-level continuation requires table-level continuation: tables on and records on
        // gives (true, true), but tables off gives (false, false) whatever the record box shows.
        boolean continueRecord = continueOnError && continueRecordCheckBox.isSelected();
        exporter.setContinueOptions(continueOnError, continueRecord);
        // The export runs off the event thread so the window stays responsive, and log text is
        // appended to logArea as the exporter reports it.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    control.runExport(new ExportLogListener() {
                        public void log(String text) {
                            logArea.append(text);
                        }
                    });
                } catch (SQLException e) {
                    // A SQLException goes to showError, and the code after the catch still runs,
                    // so the button is re-enabled after such a failure too.
                    showError(e);
                }
                if (busy) {
                    executeButton.setEnabled(true);
                }
            }
        });
        t.start();
    }

}
