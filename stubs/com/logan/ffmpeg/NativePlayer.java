/*
 * Stand-in for the native FFmpeg player: Debian's ffmpeg program receives and decodes the stream
 * that the SDP file describes and writes yuv4mpegpipe, whose frames go to the listener.
 */
package com.logan.ffmpeg;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class NativePlayer {

    private static OnYuvListener yuvListener;
    private static Process process;
    private static boolean stopped;

    public static void setYuvListener(OnYuvListener listener) {
        yuvListener = listener;
    }

    /** The native player reports its state to handler; this stand-in has none to report. */
    public static synchronized void init(Handler handler) {
        stopped = false;
    }

    /** Plays until the stream ends or stopPlay is called; a null path returns at once. */
    public static void startPlay(String sdpPath) throws IOException {
        Process player;
        synchronized (NativePlayer.class) {
            if (sdpPath == null || stopped) {
                return;
            }
            player = process = new ProcessBuilder("ffmpeg", "-loglevel", "error",
                    "-protocol_whitelist", "file,udp,rtp", "-i", sdpPath,
                    "-f", "yuv4mpegpipe", "-pix_fmt", "yuv420p", "-")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(player.getInputStream()));
        try {
            // YUV4MPEG2 W<w> H<h> ...
            String[] header = readLine(in).split(" ");
            int w = Integer.parseInt(header[1].substring(1));
            int h = Integer.parseInt(header[2].substring(1));
            int chroma = ((w + 1) / 2) * ((h + 1) / 2);
            while (readLine(in).startsWith("FRAME")) {
                byte[] y = new byte[w * h], u = new byte[chroma], v = new byte[chroma];
                in.readFully(y);
                in.readFully(u);
                in.readFully(v);
                yuvListener.onYuvCallback(y, u, v, w, h);
            }
        } catch (EOFException ignored) {
        } finally {
            player.destroy();
        }
    }

    public static synchronized void stopPlay() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        return line.toString();
    }

    /** I420 to RGBA bytes, BT.601 with video range. */
    public static void i420ToRgba(byte[] yuvY, byte[] yuvU, byte[] yuvV, byte[] rgba, int w, int h) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = (row / 2) * ((w + 1) / 2) + col / 2;
                int y = 298 * ((yuvY[row * w + col] & 0xFF) - 16) + 128;
                int u = (yuvU[c] & 0xFF) - 128;
                int v = (yuvV[c] & 0xFF) - 128;
                int p = (row * w + col) * 4;
                rgba[p] = clamp((y + 409 * v) >> 8);
                rgba[p + 1] = clamp((y - 100 * u - 208 * v) >> 8);
                rgba[p + 2] = clamp((y + 516 * u) >> 8);
                rgba[p + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
