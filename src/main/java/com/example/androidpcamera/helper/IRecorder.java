/*
 * Recorder contract: startRecord opens an output at a size, frames arrive as bitmaps or YUV
 * planes, and endRecord closes it.
 */
package com.example.androidpcamera.helper;

import android.graphics.Bitmap;

public interface IRecorder {

    /** 开始录像*/
    void startRecord(String path, int width, int height) throws Exception;

    void addBitmap(Bitmap bitmap);

    void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int yuvWidth, int yuvHeight);

    void endRecord();
}
