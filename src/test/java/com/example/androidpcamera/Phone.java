package com.example.androidpcamera;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The phone that Robolectric plays: Wi-Fi on a loopback address (the device is then 127.0.0.1),
 * an AVC encoder, and stubs/camera streaming a picture.
 */
final class Phone {

    /** Streams a w x h picture, its left half in colour left and its right half in right. */
    static Process startCamera(int w, int h, int left, int right) throws IOException {
        // Splits at w / 2. For w = 80, columns 0-39 get left and 40-79 get right.
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                picture.setRGB(x, y, x < w / 2 ? left : right);
            }
        }
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(picture, "png", file);
        // inheritIO puts the stub's output in the test log. The caller must destroy the process.
        return new ProcessBuilder("stubs/camera", file.getPath()).inheritIO().start();
    }

    /** Replaces the phone's encoders by one AVC encoder of frames up to maxSize, copying input to output. */
    static void setEncoder(int maxSize, int... colorFormats) {
        // maxSize bounds both width and height.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", maxSize, maxSize);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        // Reset first, so the app sees only this encoder and none of Robolectric's defaults.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(colorFormats).build()).build());
        // 1 MiB input and output buffers. The codec copies its input unchanged, so the output
        // holds the raw frames.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
    }

    /** Starts the app as a user who agreed before: no agreement is shown. */
    static ActivityController<MainActivity> startMain() {
        // commit writes synchronously, so the flag is stored before MainActivity reads it.
        app().getSharedPreferences("pcamera", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A previously agreed user must see no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        return main;
    }

    static void setWifiConnected(boolean connected) throws IOException {
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(wifiManager).setConnectionInfo(info);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Idling delivers the broadcast to MainActivity's receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock in step with the real one, until condition holds or seconds pass. */
    static void waitFor(int seconds, BooleanSupplier condition) {
        // The long literal keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + seconds + " s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Advances the looper's clock by the same 50 ms slept, so delayed posts keep pace with
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits for MainActivity's word that the first frame came. */
    static void waitForPreview() {
        // MainActivity logs "开始预览" from onPreviewing. This waits up to 30 s for it.
        waitFor(30, () -> ShadowLog.getLogsForTag("ddlog").stream().anyMatch(log -> log.msg.equals("开始预览")));
    }

    /** Whether the player's ffmpeg (the one writing yuv4mpegpipe) runs. */
    static boolean isPlaying() {
        // Looks only at this JVM's child processes. When the system hides a process's arguments,
        // it counts as not playing.
        return ProcessHandle.current().children().anyMatch(p -> String.join(" ",
                p.info().arguments().orElse(new String[0])).contains("yuv4mpegpipe"));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
