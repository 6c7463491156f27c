package utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for choosers that shows folders plus the image formats ImageIO reads, with the
 * extension matched ignoring case.
 */
public class ImageFilter extends FileFilter {

    private static final String[] ESTENSIONI = {"jpg", "jpeg", "png", "gif", "bmp"};

    @Override
    public boolean accept(File f) {
        // Folders must pass, or the user could not navigate into them.
        if (f.isDirectory()) {
            return true;
        }
        String ext = Utils.getFileExtension(f);
        for (String e : ESTENSIONI) {
            // This is false for a null ext, so a file with no extension is rejected.
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return "Immagini (*.jpg, *.jpeg, *.png, *.gif, *.bmp)";
    }
}
