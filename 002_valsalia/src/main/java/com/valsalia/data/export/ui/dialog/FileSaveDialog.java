package com.valsalia.data.export.ui.dialog;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Asks for a file to save, of one of the given extensions.
 */
public class FileSaveDialog {

    private final String[] extensions;
    private final String description;
    private final boolean overwriteSilently;

    /**
     * @param extensions the extensions with their dot, such as ".properties"; the first is added
     *            to a name that has none of them
     * @param overwriteSilently false to ask before an existing file is replaced
     */
    public FileSaveDialog(String[] extensions, String description, boolean overwriteSilently) {
        this.extensions = extensions;
        this.description = description;
        this.overwriteSilently = overwriteSilently;
    }

    /** @return the chosen file, or null when the dialog was cancelled */
    public File chooseFile(Component parent) {
        JFileChooser chooser = new JFileChooser();
        String[] names = new String[extensions.length];
        for (int i = 0; i < names.length; i++)
            names[i] = extensions[i].substring(1);
        chooser.setFileFilter(new FileNameExtensionFilter(description, names));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        File file = chooser.getSelectedFile();
        boolean known = false;
        for (String extension : extensions)
            known |= file.getName().toLowerCase().endsWith(extension);
        if (!known)
            file = new File(file.getPath() + extensions[0]);
        if (file.exists() && !overwriteSilently && JOptionPane.showConfirmDialog(parent, file + " exists. Replace it?",
                "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return null;
        return file;
    }
}
