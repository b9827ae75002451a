/*
 * Runs MainActivity with a streaming camera process and with a UDP socket bound where the app
 * sends. The test expects a fixed command when Wi-Fi connects, repeats about every two seconds,
 * silence after a disconnect and a resumed stream after reconnecting. When the activity is
 * destroyed, both the stream and the player must stop.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * The exact bytes expected as the first datagram after Wi-Fi connects.
     */
    private static final byte[] COMMAND = {0x4a, 0x48, 0x43, 0x4d, 0x44, (byte) 0xd0, 0x01};

    @Test
    public void heartbeatRunsWhileConnectedAndEndsWithTheApp() throws Exception {
        DatagramSocket device = new DatagramSocket(null);
        device.setReuseAddress(true);
        device.bind(new InetSocketAddress("127.0.0.1", 20000));
        Process camera = Phone.startCamera(80, 48, 0x00ff00, 0xff00ff);
        try {
            ActivityController<MainActivity> main = Phone.startMain();
            Phone.setWifiConnected(true);
            // Five seconds covers one interval with margin; a missing datagram fails the test with
            // SocketTimeoutException.
            device.setSoTimeout(5000);
            assertArrayEquals(COMMAND, receive(device));
            long first = System.currentTimeMillis();
            receive(device);
            // This is the time between the first and second datagram. For example, 2000 ms passes,
            // while 1400 ms or 2600 ms fails.
            long interval = System.currentTimeMillis() - first;
            assertTrue("every " + interval + " ms", interval > 1500 && interval < 2500);

            Phone.setWifiConnected(false);
            // The heartbeat must stop while the link is down.
            assertSilent(device);
            Phone.setWifiConnected(true);
            device.setSoTimeout(5000);
            receive(device);
            // After reconnecting, the player's ffmpeg child process must be running within ten
            // seconds.
            Phone.waitFor(10, Phone::isPlaying);

            // Opens the settings screen with the intent the button really sends, so a second
            // activity is alive when main is destroyed.
            main.get().findViewById(R.id.btn_setting).performClick();
            Intent setting = shadowOf(main.get()).getNextStartedActivity();
            SettingActivity settingActivity = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
            // Destroying main must stop the player, silence the device link and finish the
            // settings screen as well.
            main.pause().stop().destroy();
            Phone.waitFor(5, () -> !Phone.isPlaying());
            assertSilent(device);
            assertTrue(settingActivity.isFinishing());
        } finally {
            camera.destroy();
            device.close();
        }
    }

    private static byte[] receive(DatagramSocket device) throws Exception {
        // Datagrams longer than 64 bytes are cut to 64, and only the received length is returned.
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        device.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** No heartbeat comes for longer than its interval (what was on its way is drained first). */
    private static void assertSilent(DatagramSocket device) throws Exception {
        // The pause lets datagrams already sent arrive, and the 1 ms timeout then drains them
        // until none is queued.
        Thread.sleep(500);
        device.setSoTimeout(1);
        try {
            while (true) {
                receive(device);
            }
        } catch (SocketTimeoutException drained) {
        }
        // Three seconds exceeds the 1.5 to 2.5 second interval checked above, so a heartbeat that
        // is still running shows up here.
        device.setSoTimeout(3000);
        try {
            receive(device);
            fail("heartbeat still sent");
        } catch (SocketTimeoutException expected) {
        }
    }
}
