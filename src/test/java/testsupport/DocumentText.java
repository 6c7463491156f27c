/*
 * Reads exported files back as plain text or a page count so the tests can check what was written;
 * each call opens the file afresh and closes it before returning.
 */
package testsupport;

import java.io.File;
import java.io.FileInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/** Reads the text of an exported document back: PDF with PDFBox, DOCX with POI. */
public final class DocumentText {

    private DocumentText() {
    }

    public static String pdf(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    public static int pages(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    public static String docx(File docx) throws Exception {
        // Both the input stream and the extractor are resources here, so each is closed even when
        // reading fails.
        try (FileInputStream in = new FileInputStream(docx); XWPFWordExtractor x = new XWPFWordExtractor(new XWPFDocument(in))) {
            return x.getText();
        }
    }
}
