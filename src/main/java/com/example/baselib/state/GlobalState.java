/*
 * Holds mutable static fields shared across the app without synchronization: the Wi-Fi link flag,
 * the application context and screen size written by BaseActivity, and the YUV layout chosen for
 * the recording encoder.
 */
package com.example.baselib.state;

import android.content.Context;
import android.media.MediaCodecInfo;

/**
 * 全局状态
 */
public class GlobalState {

    public static boolean isBK = false;
    public static boolean isWifiDeviceConnected = false;
    public static Context applicationContext;
    public static int screenWidth;
    public static int screenHeight;
    /** 录像编码器输入的yuv格式 */
    public static YUV_FORMAT supportFormat = YUV_FORMAT.YUV420;

    /**
     * Maps each YUV layout to its MediaCodec colour constant. NV21 and YV12 have no constant and
     * carry -1, so a caller has to treat -1 as having no encoder format.
     */
    public enum YUV_FORMAT {
        YUV420(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar),
        NV21(-1),
        NV12(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
        YV12(-1);

        private final int format;

        YUV_FORMAT(int format) {
            this.format = format;
        }

        /**
         * 编码器对应的颜色格式，没有对应格式时返回-1
         */
        public int getFormat() {
            return format;
        }
    }
}
