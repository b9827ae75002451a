/*
 * Stand-in for the native recorder's scaler: nearest-neighbour scaling of an I420 frame.
 */
package com.logan.ffmpeg;

import com.example.baselib.state.GlobalState;
import com.logan.yuv.YuvTransformer;

public class NativeRecorder {

    /** type: 0 I420, 1 NV21, 2 NV12, 3 YV12, the order of GlobalState.YUV_FORMAT. */
    public static void yuvScale(byte[] src, int srcW, int srcH, byte[] dst, int dstW, int dstH, int type) {
        int srcChroma = ((srcW + 1) / 2) * ((srcH + 1) / 2);
        byte[] y = scale(src, 0, srcW, srcH, dstW, dstH);
        byte[] u = scale(src, srcW * srcH, (srcW + 1) / 2, (srcH + 1) / 2, dstW / 2, dstH / 2);
        byte[] v = scale(src, srcW * srcH + srcChroma, (srcW + 1) / 2, (srcH + 1) / 2, dstW / 2, dstH / 2);
        byte[] frame = YuvTransformer.yuv420To(y, u, v, dstW, dstH, GlobalState.YUV_FORMAT.values()[type]);
        System.arraycopy(frame, 0, dst, 0, Math.min(frame.length, dst.length));
    }

    private static byte[] scale(byte[] src, int offset, int srcW, int srcH, int dstW, int dstH) {
        byte[] plane = new byte[dstW * dstH];
        for (int row = 0; row < dstH; row++) {
            for (int col = 0; col < dstW; col++) {
                plane[row * dstW + col] = src[offset + (row * srcH / dstH) * srcW + col * srcW / dstW];
            }
        }
        return plane;
    }
}
