/*
 * Stand-in for the class of the same name of the gnujpdf PDF library, which no registry serves:
 * written from this program's callers, it holds only what they call. It writes real PDF 1.4
 * files: A4 pages, the standard Type 1 fonts in WinAnsiEncoding and RGB images.
 */
package gnu.jpdf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF being drawn: every call of getGraphics starts a new page, dispose on that Graphics ends
 * it, end writes the whole file to the stream given to the constructor, which the caller closes.
 */
public class PDFJob {

    static final int WIDTH = 595;
    static final int HEIGHT = 842;
    static final String[] FONTS = {"Helvetica", "Helvetica-Bold", "Courier", "Courier-Bold"};

    private final OutputStream out;
    private final PDFDocument document = new PDFDocument();
    private final List<byte[]> pages = new ArrayList<>();
    /** Each image is its dictionary followed by its deflated data, then its soft mask or null. */
    final List<Object[]> images = new ArrayList<>();
    private PDFGraphics current;

    public PDFJob(OutputStream out, String title) {
        this.out = out;
        document.getPDFInfo().title = title;
    }

    public PDFDocument getPDFDocument() {
        return document;
    }

    public Dimension getPageDimension() {
        return new Dimension(WIDTH, HEIGHT);
    }

    public Graphics getGraphics() {
        if (current != null) {
            current.dispose();
        }
        current = new PDFGraphics(this);
        return current;
    }

    void endPage(PDFGraphics g, byte[] content) {
        pages.add(content);
        if (current == g) {
            current = null;
        }
    }

    public void end() throws IOException {
        if (current != null) {
            current.dispose();
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int firstImage = 4 + FONTS.length;
        int n = firstImage;
        StringBuilder resources = new StringBuilder("<< /ProcSet [/PDF /Text /ImageC] /Font <<");
        for (int i = 0; i < FONTS.length; i++) {
            resources.append(" /F").append(i + 1).append(' ').append(4 + i).append(" 0 R");
        }
        resources.append(" >> /XObject <<");
        int[] imageObjects = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageObjects[i] = n;
            resources.append(" /Im").append(i + 1).append(' ').append(n).append(" 0 R");
            n += images.get(i)[2] == null ? 1 : 2;
        }
        resources.append(" >> >>");
        int firstPage = n;
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(firstPage + 2 * i).append(" 0 R ");
        }
        PDFInfo info = document.getPDFInfo();
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        object(pdf, offsets, "<< /Title " + text(info.title) + " /Author " + text(info.author)
                + " /Creator " + text(info.creator) + " /Producer (gnu.jpdf stand-in) >>", null);
        for (String font : FONTS) {
            object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /" + font + " /Encoding /WinAnsiEncoding >>", null);
        }
        for (int i = 0; i < images.size(); i++) {
            Object[] image = images.get(i);
            String dict = (String) image[0];
            if (image[2] != null) {
                object(pdf, offsets, dict.replace("/DeviceRGB", "/DeviceRGB /SMask " + (imageObjects[i] + 1) + " 0 R"), (byte[]) image[1]);
                object(pdf, offsets, dict.replace("/DeviceRGB", "/DeviceGray"), (byte[]) image[2]);
            }
            else {
                object(pdf, offsets, dict, (byte[]) image[1]);
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + WIDTH + " " + HEIGHT + "] /Resources "
                    + resources + " /Contents " + (firstPage + 2 * i + 1) + " 0 R >>", null);
            object(pdf, offsets, "<< >>", pages.get(i));
        }
        int xref = pdf.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R /Info 3 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, sb.toString());
        pdf.writeTo(out);
        out.flush();
    }

    private static String text(String s) {
        return s == null ? "()" : PDFStringHelper.makePDFString(s.replace("\\", "\\\\"));
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        int number = offsets.size();
        if (stream == null) {
            write(pdf, number + " 0 obj\n" + dict + "\nendobj\n");
            return;
        }
        write(pdf, number + " 0 obj\n" + dict.substring(0, dict.length() - 2) + "/Length " + stream.length + " >>\nstream\n");
        pdf.write(stream);
        write(pdf, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
