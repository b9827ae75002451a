package com.example.androidpcamera;

import android.media.MediaCodecInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as README says: MainActivity on Robolectric's phone, whose Wi-Fi reaches
 * stubs/camera, for -Drun.seconds (60 by default), with the log on standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The encoder takes planar YUV420 frames up to 1920 on each side.
        Phone.setEncoder(1920, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        ActivityController<MainActivity> main = Phone.startMain();
        Phone.setWifiConnected(true);
        // Long.getLong reads the system property and falls back to 60 when it is absent.
        long seconds = Long.getLong("run.seconds", 60);
        long end = System.currentTimeMillis() + seconds * 1000;
        // One extra second lets the deadline pass before waitFor's own limit fails the run.
        Phone.waitFor((int) seconds + 1, () -> System.currentTimeMillis() > end);
        // Ending the lifecycle closes the device link and the player.
        main.pause().stop().destroy();
    }
}
