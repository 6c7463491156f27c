/*
 * For each chooser entry it asks the platform file-system view for the icon; other details stay
 * with the look and feel.
 */
package utils;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * Mostra per ogni file l'icona di sistema.
 */
public class MyFileView extends FileView {

    private static final FileSystemView fsv = FileSystemView.getFileSystemView();

    @Override
    public Icon getIcon(File f) {
        return fsv.getSystemIcon(f);
    }
}
