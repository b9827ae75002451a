/*
 * Exercises video recording three ways: through MainActivity's record button with a camera process
 * running, through RecordManager's surface-support check as the encoder's colour formats change,
 * and through RecordManager written to directly. CountedCodec, installed by @Config, replaces
 * MediaCodec's native setup and release so the tests can assert that every encoder made was
 * released.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.widget.Button;

import com.example.androidpcamera.helper.RecordManager;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.CountedCodec.class)
public class VideoTest {

    private static final int YUV420 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

    @Test
    public void recordingFillsTheVideoUntilStopped() throws Exception {
        Process camera = Phone.startCamera(80, 48, 0x00ff00, 0xff00ff);
        try {
            Phone.setEncoder(1920, YUV420);
            MainActivity main = Phone.startMain().get();
            Button record = main.findViewById(R.id.btn_record);
            Phone.setWifiConnected(true);
            Phone.waitForPreview();

            record.performClick();
            // Waiting until the button reads 2s lets recording run before the file is inspected.
            Phone.waitFor(10, () -> record.getText().toString().equals("2s"));
            File video = new File(LocalFileManager.getInstance().getVideoDir()).listFiles()[0];
            // Five I420 frames at 80 by 48 take 5 × 80 × 48 × 3 / 2 = 28800 bytes, so this waits
            // until at least that much has reached the file.
            Phone.waitFor(5, () -> video.length() >= 5 * 80 * 48 * 3 / 2);
            record.performClick();
            Phone.waitFor(5, () -> record.getText().toString().equals("录像"));
            // The length is read again a second later; any growth would mean frames were still
            // written after the stop.
            long length = video.length();
            Thread.sleep(1000);
            assertEquals(length, video.length());
            assertEquals(0, CountedCodec.open.get());

            // a frame larger than the encoder takes
            Phone.setEncoder(64, YUV420);
            // With a limit of 64, the 80-wide camera frame exceeds what the encoder takes, so
            // starting must fail with this toast and leave recording off.
            record.performClick();
            Phone.waitFor(5, () -> "您的手机不支持该分辨率的录制".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(PreviewController.getInstance().isRecord());

            // a layout with no encoder colour format: no recording, and no error for the user
            Phone.setEncoder(1920, YUV420);
            GlobalState.supportFormat = GlobalState.YUV_FORMAT.NV21;
            record.performClick();
            assertFalse(PreviewController.getInstance().isRecord());
            // The count stays at one, the toast from the size case, and no second video file
            // appears.
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(1, new File(LocalFileManager.getInstance().getVideoDir()).list().length);
        } finally {
            camera.destroy();
        }
    }

    @Test
    public void surfaceRecordFollowsTheEncoderColourFormats() {
        Phone.setEncoder(1920, YUV420, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        assertTrue(new RecordManager().isSupportSurfaceRecord());
        Phone.setEncoder(1920, YUV420);
        assertFalse(new RecordManager().isSupportSurfaceRecord());
    }

    @Test
    public void endingRightAfterTheStartKeepsEveryFrameAndReleasesTheEncoder() throws Exception {
        Phone.setEncoder(1920, YUV420);
        // The first test leaves the format at NV21, so this test sets YUV420 itself rather than
        // depend on which test ran before.
        GlobalState.supportFormat = GlobalState.YUV_FORMAT.YUV420;
        File video = File.createTempFile("video", ".mp4");
        RecordManager recordManager = new RecordManager();
        recordManager.startRecord(video.getPath(), 16, 16);
        for (int i = 0; i < 3; i++) {
            recordManager.addYuvData(new byte[256], new byte[64], new byte[64], 16, 16);
        }
        recordManager.endRecord();
        // Each 16 by 16 I420 frame is 256 + 64 + 64 = 384 bytes, so ending right after the last
        // add must still leave 3 × 384 = 1152 bytes.
        assertEquals(3 * 384, video.length());
        assertEquals(0, CountedCodec.open.get());
    }

    /** Counts the codecs made and not yet released. */
    @Implements(MediaCodec.class)
    public static class CountedCodec extends ShadowMediaCodec {
        /**
         * Static and never reset, so it carries over between tests; a test asserting zero also
         * relies on earlier tests having released their codecs.
         */
        static final AtomicInteger open = new AtomicInteger();

        @Implementation
        protected void native_setup(String name, boolean nameIsType, boolean encoder, int pid, int uid) {
            open.incrementAndGet();
        }

        @Implementation
        protected void native_release() {
            open.decrementAndGet();
        }
    }
}
