/*
 * Stand-in for the Graphics of the gnujpdf PDF library, which no registry serves: written from
 * this program's callers, it draws what they call (text, lines, filled rectangles, images) into a
 * PDF page; the other methods of java.awt.Graphics, which nothing calls, do nothing.
 */
package gnu.jpdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.AttributedCharacterIterator;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * One page of a PDFJob. Coordinates are in points, with the origin at the top left and y going
 * downwards as in Java; they are turned into PDF coordinates as they are written.
 */
class PDFGraphics extends Graphics {

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private final PDFJob job;
    private final StringBuilder content = new StringBuilder();
    private Color color = Color.BLACK;
    private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private boolean disposed;

    PDFGraphics(PDFJob job) {
        this.job = job;
    }

    private static String n(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static double y(double y) {
        return PDFJob.HEIGHT - y;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        color = c;
        String rgb = n(c.getRed() / 255.0) + " " + n(c.getGreen() / 255.0) + " " + n(c.getBlue() / 255.0);
        content.append(rgb).append(" rg ").append(rgb).append(" RG\n");
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont(Font f) {
        font = f;
    }

    @Override
    public void drawString(String str, int x, int y) {
        int f = (Font.MONOSPACED.equals(font.getFamily()) ? 3 : 1) + (font.isBold() ? 1 : 0);
        content.append("BT /F").append(f).append(' ').append(font.getSize()).append(" Tf ")
                .append(n(x)).append(' ').append(n(y(y))).append(" Td ")
                .append(PDFStringHelper.makePDFString(str.replace("\\", "\\\\"))).append(" Tj ET\n");
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        content.append(n(x1)).append(' ').append(n(y(y1))).append(" m ")
                .append(n(x2)).append(' ').append(n(y(y2))).append(" l S\n");
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        content.append(n(x)).append(' ').append(n(y(y + height))).append(' ')
                .append(n(width)).append(' ').append(n(height)).append(" re f\n");
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        if (w <= 0 || h <= 0) {
            return false;
        }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        bi.createGraphics().drawImage(img, 0, 0, null);
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        boolean translucent = false;
        try (DeflaterOutputStream rgbOut = new DeflaterOutputStream(rgb);
                DeflaterOutputStream alphaOut = new DeflaterOutputStream(alpha)) {
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int argb = bi.getRGB(col, row);
                    rgbOut.write(argb >> 16);
                    rgbOut.write(argb >> 8);
                    rgbOut.write(argb);
                    alphaOut.write(argb >>> 24);
                    translucent |= (argb >>> 24) != 255;
                }
            }
        }
        catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        String dict = "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode >>";
        job.images.add(new Object[] {dict, rgb.toByteArray(), translucent ? alpha.toByteArray() : null});
        content.append("q ").append(n(width)).append(" 0 0 ").append(n(height)).append(' ')
                .append(n(x)).append(' ').append(n(y(y + height))).append(" cm /Im").append(job.images.size()).append(" Do Q\n");
        return true;
    }

    @Override
    public void dispose() {
        if (!disposed) {
            disposed = true;
            job.endPage(this, content.toString().getBytes(WIN_ANSI));
        }
    }

    /**
     * Returns this same object rather than a new copy, as the Graphics contract describes. So
     * colour or font set on the result changes this page too, and disposing the result ends the
     * page.
     */
    @Override
    public Graphics create() {
        return this;
    }

    /**
     * Ignored in this stub, unlike the Graphics contract, which moves the origin. Later
     * coordinates stay relative to the page's top left.
     */
    @Override
    public void translate(int x, int y) {
    }

    @Override
    public void setPaintMode() {
    }

    @Override
    public void setXORMode(Color c1) {
    }

    /**
     * Returns null in this stub, where the Graphics contract gives the metrics of the font, so
     * text cannot be measured through this object.
     */
    @Override
    public FontMetrics getFontMetrics(Font f) {
        return null;
    }

    @Override
    public Rectangle getClipBounds() {
        return null;
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
    }

    @Override
    public Shape getClip() {
        return null;
    }

    @Override
    public void setClip(Shape clip) {
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return false;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return false;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return false;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return false;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        return false;
    }
}
