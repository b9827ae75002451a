/*
 * Fronts a YuvToMp4Muxer and reports recording state to an OnRecordingStateListener. startRecord
 * checks the requested size against the default AVC encoder, starts the muxer and begins a roughly
 * once-a-second progress tick. Frames are forwarded to the muxer while one is active, and
 * endRecord closes it and stops the tick. Listener callbacks run through a Handler bound to the
 * Looper of the thread that constructs this object, so that thread needs a Looper.
 */
package com.example.androidpcamera.helper;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Message;

import com.example.androidpcamera.exceptions.ResolutionNotSupportException;
import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.utils.DDLog;

public class RecordManager implements IRecorder {

    /**
     * Tick counter, reset to 0 on start and end and increased by one after each progress message.
     */
    private int recordTime = 0;
    private int[] recordSize;
    private IRecorder recorder;

    private OnRecordingStateListener recordListener;
    private final int MSG_RECORD_START = 0;
    private final int MSG_RECORD_PROGRESS = 1;
    private final int MSG_RECORD_END = 2;
    private final int MSG_RECORD_ERROR = 3;

    public RecordManager() {}

    public void setRecordListener(OnRecordingStateListener listener) {
        this.recordListener = listener;
    }

    @Override
    public void startRecord(String path, int recordWidth, int recordHeight) throws Exception {
        // getSupportSize gives back the requested size or null, and null ends the call here before
        // any muxer exists.
        recordTime = 0;
        int[] size = getSupportSize(recordWidth, recordHeight);
        recordSize = size;
        if (size == null) {
            throw new ResolutionNotSupportException("not support");
        }

        if (recordListener != null && (size[0] != recordWidth || size[1] != recordHeight)) {
            recordListener.onRecordResolutionChanged();
        }
        recorder = new YuvToMp4Muxer();
        // The muxer's startRecord sets up the encoder and starts its worker thread; if it throws,
        // neither the progress tick nor the start message is posted.
        recorder.startRecord(path, size[0], size[1]);
        // The first tick runs as soon as the handler's looper gets to it, reporting 0; later ones
        // follow about every 998 ms.
        handler.post(recordProgress);
        handler.sendEmptyMessage(MSG_RECORD_START);
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        recorder.addBitmap(bitmap);
    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int yuvWidth, int yuvHeight) {
        // Frames that arrive before start or after end are dropped.
        if (recorder == null) {
            return;
        }
        recorder.addYuvData(yuvY, yuvU, yuvV, yuvWidth, yuvHeight);
    }

    @Override
    public void endRecord() {
        // Repeated calls are no-ops because recorder is cleared below.
        if (recorder == null) {
            return;
        }
        // Blocks until the muxer's worker has written the remaining frames and closed the file.
        recorder.endRecord();
        recorder = null;
        handler.sendEmptyMessage(MSG_RECORD_END);
        // Removing the runnable stops the tick chain, so no further ticks are scheduled after the
        // end message.
        handler.removeCallbacks(recordProgress);
        recordTime = 0;
    }

    /**
     * Asks the default AVC encoder only, and releases it; creating it can throw, which
     * getSupportSize treats as unsupported.
     */
    private boolean isSizeSupport(int width, int height) throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        try {
            MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
            return mediaCodecInfo.getCapabilitiesForType("video/avc").getVideoCapabilities().isSizeSupported(width, height);
        } finally {
            codec.release();
        }
    }

    private int[]  getSupportSize(int width, int height) {
        boolean isSupport = false;
        try {
            // Any failure, such as the AVC encoder not being created, counts as unsupported.
            isSupport = isSizeSupport(width, height);
        } catch (Exception e) {
        }
        if (isSupport) {
            return new int[]{width, height};
        }
        return null;
    }

    public boolean isSupportSurfaceRecord() {
        // Scans the color formats of the first encoder in MediaCodecList order that lists
        // video/avc, and answers whether it accepts Surface input.
        int[] colorFormats = getAvcColorFormats();
        for (int l:
                colorFormats) {
            if (l == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }

    private int[] getAvcColorFormats() {
        MediaCodecInfo codecInfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        // The loop stops at the first encoder whose supported types include video/avc; decoders
        // are skipped.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean isFound = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !isFound; j++) {
                if (types[j].equals("video/avc")) {
                    isFound = true;
                }
            }
            if (!isFound) {
                continue;
            }

            codecInfo = info;
        }

        DDLog.d("found " + codecInfo.getName() + " support video/avc");

        MediaCodecInfo.CodecCapabilities capabilities =
                codecInfo.getCapabilitiesForType("video/avc");
        return capabilities.colorFormats;
    }

    public int getRecordTime() {
        return recordTime;
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the handler's looper; with no listener set, each message is dropped.
            if (recordListener != null) {
                switch (msg.what) {
                    case MSG_RECORD_START:
                        recordListener.OnRecordStart();
                        break;
                    case MSG_RECORD_PROGRESS:
                        // arg1 carries the tick count at the time the message was built, starting
                        // from 0.
                        recordListener.OnRecordProgress(msg.arg1);
                        break;
                    case MSG_RECORD_END:
                        recordListener.OnRecordEnd();
                        break;
                    case MSG_RECORD_ERROR:
                        recordListener.onError((String) msg.obj);
                        break;
                }
            }
            return false;
        }
    });

    /**
     * Progress goes out once per tick, through a message.
     */
    private Runnable recordProgress = new Runnable() {
        @Override
        public void run() {
            try {
                // If the listener is null at a tick, nothing is reposted and the tick chain stops
                // until the next startRecord.
                if (recordListener != null) {
                    Message msg = handler.obtainMessage(MSG_RECORD_PROGRESS,recordTime,0);
                    handler.sendMessage(msg);
                    recordTime ++;
                    handler.postDelayed(this, 998);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
