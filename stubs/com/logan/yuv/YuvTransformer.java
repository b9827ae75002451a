/*
 * Stand-in for the native YUV library: lays I420 planes out as one frame in the given format.
 */
package com.logan.yuv;

import com.example.baselib.state.GlobalState;

public class YuvTransformer {

    public static byte[] yuv420To(byte[] yuvY, byte[] yuvU, byte[] yuvV, int w, int h, GlobalState.YUV_FORMAT format) {
        byte[] frame = new byte[yuvY.length + yuvU.length + yuvV.length];
        System.arraycopy(yuvY, 0, frame, 0, yuvY.length);
        // NV12 and YUV420 put U first, NV21 and YV12 V first; the NV formats interleave them.
        byte[] first = format == GlobalState.YUV_FORMAT.NV21 || format == GlobalState.YUV_FORMAT.YV12 ? yuvV : yuvU;
        byte[] second = first == yuvU ? yuvV : yuvU;
        if (format == GlobalState.YUV_FORMAT.NV12 || format == GlobalState.YUV_FORMAT.NV21) {
            for (int i = 0; i < first.length; i++) {
                frame[yuvY.length + 2 * i] = first[i];
                frame[yuvY.length + 2 * i + 1] = second[i];
            }
        } else {
            System.arraycopy(first, 0, frame, yuvY.length, first.length);
            System.arraycopy(second, 0, frame, yuvY.length + first.length, second.length);
        }
        return frame;
    }
}
