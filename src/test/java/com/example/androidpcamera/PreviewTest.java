/*
 * Checks that, once preview starts, the preview view's height makes it keep the 80:48 frame shape
 * at the full screen width.
 */
package com.example.androidpcamera;

import android.view.View;

import com.example.baselib.state.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Test
    public void previewStartsAndFitsTheViewToTheFrame() throws Exception {
        Process camera = Phone.startCamera(80, 48, 0x00ff00, 0xff00ff);
        try {
            View view = Phone.startMain().get().findViewById(R.id.gl_view);
            Phone.setWifiConnected(true);
            Phone.waitForPreview();
            // Multiplying before dividing keeps integer precision; a 320-pixel-wide screen expects
            // 320 * 48 / 80 = 192.
            Phone.waitFor(5, () -> view.getLayoutParams().height == GlobalState.screenWidth * 48 / 80);
        } finally {
            camera.destroy();
        }
    }
}
