package utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter that turns every inserted or replacing text into lower case. It holds no state,
 * so one instance can serve several fields.
 */
public class LowercaseDocumentFilter extends DocumentFilter {

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        // toLowerCase follows the default locale, so under a Turkish locale "I" becomes a dotless
        // i.
        fb.insertString(offset, text.toLowerCase(), attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // replace is also called with null text when a selection is only removed
        fb.replace(offset, length, text == null ? null : text.toLowerCase(), attrs);
    }
}
