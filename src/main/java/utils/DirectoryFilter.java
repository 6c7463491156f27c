package utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for choosers that shows folders only.
 */
public class DirectoryFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        // Every plain file is rejected, whatever its name.
        return f.isDirectory();
    }

    @Override
    public String getDescription() {
        return "Cartelle";
    }
}
