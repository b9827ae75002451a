/*
 * Stand-in for the native FFmpeg player's frame callback: each decoded frame as I420 planes.
 */
package com.logan.ffmpeg;

public interface OnYuvListener {

    void onYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int w, int h);

    void onScaledYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int w, int h);
}
