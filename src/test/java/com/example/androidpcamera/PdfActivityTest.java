/*
 * Opens PdfActivity for each toWhat value. It checks that the screen shows exactly one rendered
 * page containing text, that the page equals a fresh rendering of the matching asset, and that the
 * back control finishes the screen.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode provides real pixel data, which the dark-pixel count and the sameAs
 * comparison need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfActivityTest {

    @Test
    public void showsEachDocumentAndGoesBack() throws Exception {
        assertShows(0, "agreement.pdf");
        assertShows(1, "privacy.pdf");
    }

    /** PdfActivity shows the document's one page, text drawn, and has a way back. */
    private static void assertShows(int toWhat, String document) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class,
                new Intent(context, PdfActivity.class).putExtra("toWhat", toWhat)).setup().get();
        LinearLayout pages = pdf.findViewById(R.id.ll_pages);
        // Each bundled document is expected to have exactly one page.
        assertEquals(1, pages.getChildCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        int dark = 0;
        // Counts the pixels in the top eighth of the page whose red channel is below 128. A blank
        // white page gives zero, so more than 100 means text was drawn there.
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight() / 8; y++) {
                dark += Color.red(page.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue("text drawn", dark > 100);
        // Rendering the asset again independently must give a bitmap equal to the shown one, pixel
        // for pixel.
        assertTrue(new PDFRenderer(PDDocument.load(context.getAssets().open(document))).renderImage(0).sameAs(page));
        pdf.findViewById(R.id.tv_back).performClick();
        assertTrue(pdf.isFinishing());
    }
}
