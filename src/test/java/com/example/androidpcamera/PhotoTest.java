/*
 * Checks that pressing the photo button before preview starts saves nothing. It also checks that a
 * press while previewing saves a JPEG of the camera's 80 by 48 two-colour picture, with the right
 * colour in each half.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.baselib.managers.LocalFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
// Robolectric's native bitmaps keep ARGB_8888 as BGRA where Android keeps RGBA, so the picture's
// colours are ones that read the same either way.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    @Test
    public void photoSavesTheNextFrameOnlyWhilePreviewing() throws Exception {
        // The picture is 80 by 48 pixels, green on the left half and magenta on the right half.
        Process camera = Phone.startCamera(80, 48, 0x00ff00, 0xff00ff);
        try {
            MainActivity main = Phone.startMain().get();
            File photos = new File(LocalFileManager.getInstance().getPhotoDir());
            // This press comes before Wi-Fi connects, so no preview is running yet.
            main.findViewById(R.id.btn_photo).performClick();
            Phone.setWifiConnected(true);
            Phone.waitForPreview();
            // The extra second after preview starts would let a remembered early press produce a
            // file; the folder must stay empty.
            Thread.sleep(1000);
            assertEquals(0, photos.list().length);

            main.findViewById(R.id.btn_photo).performClick();
            // The toast is posted to the UI thread through showToast, so waitFor has to keep the
            // main looper running.
            Phone.waitFor(5, () -> "照片已保存".equals(ShadowToast.getTextOfLatestToast()));
            BufferedImage photo = ImageIO.read(photos.listFiles()[0]);
            assertEquals(80, photo.getWidth());
            // The points (20, 24) and (60, 24) are the middles of the left and right halves.
            assertColour(0x00ff00, photo.getRGB(20, 24));
            assertColour(0xff00ff, photo.getRGB(60, 24));
        } finally {
            camera.destroy();
        }
    }

    private static void assertColour(int expected, int actual) {
        // Blue, green and red are compared separately, and JPEG loss of up to 39 per channel
        // passes. For example, 0xf008f0 read for 0xff00ff differs by 15, 8 and 15.
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(String.format("%06x is not %06x", actual & 0xffffff, expected), difference < 40);
        }
    }
}
