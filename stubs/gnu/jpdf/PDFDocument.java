/*
 * Stand-in for the class of the same name of the gnujpdf PDF library, which no registry serves:
 * written from this program's callers, it holds only what they call.
 */
package gnu.jpdf;

/**
 * The document a PDFJob writes; it gives access to the document information.
 */
public class PDFDocument {

    private final PDFInfo info = new PDFInfo();

    public PDFInfo getPDFInfo() {
        return info;
    }
}
