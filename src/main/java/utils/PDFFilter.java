package utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for choosers that shows folders plus .pdf files, with the extension matched ignoring
 * case.
 */
public class PDFFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        // Folders pass first so the chooser can navigate. The case-blind match also shows
        // report.PDF.
        return f.isDirectory() || Utils.getFileExtension(f).equalsIgnoreCase("pdf");
    }

    @Override
    public String getDescription() {
        return "Documenti PDF (*.pdf)";
    }
}
