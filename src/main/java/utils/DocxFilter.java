/*
 * File chooser filter accepting folders and docx files.
 */
package utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DocxFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        String ext = Utils.getFileExtension(f);
        // Folders pass so users can still browse into them; matching ignores case.
        return f.isDirectory() || ext.equalsIgnoreCase("docx");
    }

    @Override
    public String getDescription() {
        return "Microsoft Word files (*.docx)";
    }
}
