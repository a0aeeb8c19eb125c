/*
 * Stand-in for the PDF page counter that the app's PDF analyser runs, for runs and tests.
 * Usage: PageCounter [-c] <pdf file>. Prints {"totalPages":N,"colorPages":M,"duration":D} (D in
 * seconds) and exits 0; on failure prints the reason to stderr and exits 1. A page is colour when
 * any pixel of it, rendered at low resolution, has red, green and blue noticeably apart; -c (quick)
 * renders at a lower resolution still.
 */
package stubs.pagecounter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PageCounter {

    private static final int COLOUR_DIFFERENCE = 32;

    public static void main(String[] args) {
        long start = System.nanoTime();
        boolean quick = args.length == 2 && args[0].equals("-c");
        if (args.length != (quick ? 2 : 1)) {
            System.err.println("Usage: pagecounter [-c] <pdf file>");
            System.exit(1);
        }
        try (PDDocument document = Loader.loadPDF(new File(args[args.length - 1]))) {
            PDFRenderer renderer = new PDFRenderer(document);
            int totalPages = document.getNumberOfPages();
            int colorPages = 0;
            for (int page = 0; page < totalPages; page++) {
                if (isColour(renderer.renderImageWithDPI(page, quick ? 18 : 48, ImageType.RGB))) {
                    colorPages++;
                }
            }
            double duration = (System.nanoTime() - start) / 1e9;
            System.out.println(String.format(Locale.ROOT,
                    "{\"totalPages\":%d,\"colorPages\":%d,\"duration\":%.3f}", totalPages, colorPages, duration));
        } catch (Exception e) {
            System.err.println("Cannot analyse " + args[args.length - 1] + ": " + e);
            System.exit(1);
        }
    }

    private static boolean isColour(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                if (Math.abs(r - g) > COLOUR_DIFFERENCE || Math.abs(g - b) > COLOUR_DIFFERENCE
                        || Math.abs(r - b) > COLOUR_DIFFERENCE) {
                    return true;
                }
            }
        }
        return false;
    }
}
