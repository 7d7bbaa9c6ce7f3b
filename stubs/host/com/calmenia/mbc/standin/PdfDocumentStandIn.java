// Stand-in for the PDF renderer under PdfDocument (Robolectric has none): writes a valid PDF with one blank page per finished page.
package com.calmenia.mbc.standin;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages keep the size of their PageInfo; what is drawn on their canvas is not rendered.
 * Registered for every run in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    @RealObject
    private PdfDocument document;

    /**
     * A fixed handle in place of a native document.
     */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /**
     * Page size and content rectangle are ignored; they reach the PDF only through PageInfo in
     * nativeWriteTo.
     */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return new Canvas().getNativeCanvasWrapper(); // a canvas the host knows, which the page releases
    }

    @Implementation
    protected void nativeWriteTo(long handle, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> pages = document.getPages();
        List<String> objects = new ArrayList<>(List.of("<</Type/Catalog/Pages 2 0 R>>", ""));
        StringBuilder kids = new StringBuilder();
        for (PdfDocument.PageInfo page : pages) {
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<</Type/Page/Parent 2 0 R/Resources<<>>/MediaBox[0 0 " + page.getPageWidth() + " " + page.getPageHeight() + "]>>");
        }
        objects.set(1, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length())); // the text is ASCII: one byte a character
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size ").append(objects.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
