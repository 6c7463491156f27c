/*
 * Stand-in for the class of the same name of the gnujpdf PDF library, which no registry serves:
 * written from this program's callers, it holds only what they call.
 */
package gnu.jpdf;

/**
 * The document information of a PDF: title, author and creator.
 */
public class PDFInfo {

    String title;
    String author;
    String creator;

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
