package utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter that turns every inserted or replacing text into upper case. It holds no state,
 * so one instance can serve several fields.
 */
public class UppercaseDocumentFilter extends DocumentFilter {

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        // toUpperCase follows the default locale and may lengthen the text: "ß" becomes "SS". The
        // inserted text can therefore be longer than the typed one.
        fb.insertString(offset, text.toUpperCase(), attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // replace is also called with null text when a selection is only removed
        fb.replace(offset, length, text == null ? null : text.toUpperCase(), attrs);
    }
}
