/*
 * Encodes camera YUV frames to H.264 and writes them into an MP4 file. startRecord configures a
 * MediaCodec encoder and a MediaMuxer, then starts one worker thread. addYuvData feeds a small
 * queue that the worker polls: each frame is converted to the encoder's color format, scaled when
 * its size differs from the recording size, stamped with elapsed wall time, and the encoded output
 * is drained into the muxer. endRecord blocks while the worker writes the remaining frames and
 * sends end of stream, then stops and releases the codec and muxer. The queues, the volatile flags
 * and the size fields are shared between caller threads and the worker.
 */
package com.example.androidpcamera.helper;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.example.androidpcamera.exceptions.ColorFormatNotSupportException;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;
import com.logan.ffmpeg.NativeRecorder;
import com.logan.yuv.YuvTransformer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class YuvToMp4Muxer implements IRecorder {

        private final String TAG = "ddlog";
        private final String FORMAT = "video/avc";

        /**
         * Set by finish on the caller's thread and read by the worker, which then stops waiting
         * for new frames and sends end of stream once the queue is empty.
         */
        private volatile boolean isEnd = false;
        /**
         * Planes {Y, U, V} of the frame the worker is handling now; only the worker touches it.
         */
        private byte[][] tempYuv;

        /**
         * Passed only as the format's frame rate; actual timestamps come from the wall-clock time
         * between frames.
         */
        private final int FPS = 25;
        /**
         * Input-buffer wait in microseconds, that is 1.5 ms.
         */
        final int TIMEOUT_USEC = 1500;

        /**
         * The YUV size is kept once, not per frame; addYuvData overwrites it and the worker reads
         * it when converting.
         */
        private int recordWidth, recordHeight, yuvWidth, yuvHeight;
        private MediaCodec mediaCodec;
        private MediaMuxer mediaMuxer;
        private int mTrackIndex;
        /**
         * Becomes true once the encoder's output format has been added as a track; no sample may
         * be written before that.
         */
        private boolean mMuxerStarted;
        private volatile Queue<Bitmap> frames = new LinkedBlockingQueue<Bitmap>();
        /**
         * Thread-safe queues: callers add and the worker polls.
         */
        private volatile Queue<byte[][]> yuvFrames = new LinkedBlockingQueue<byte[][]>();

        /**
         * Logs the settings and evens the size, then creates the encoder; a color format of -1
         * releases it and throws before the muxer opens any file.
         */
        private void init(String path, int recordWidth, int recordHeight) throws Exception {
            DDLog.i("录像分辨率:" + recordWidth + "x" + recordHeight);
            DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());
            int width = recordWidth;
            int height = recordHeight;
            // Encoders need even sizes; 641x481 becomes 640x480, and frames are scaled to it.
            if ((width & 1)==1) {
                width--;
            }
            if ((height & 1)==1) {
                height--;
            }
            this.recordWidth = width;
            this.recordHeight = height;
            mediaCodec = MediaCodec.createEncoderByType(FORMAT);
            int colorFormat = GlobalState.supportFormat.getFormat();
            if (colorFormat == -1) {
                mediaCodec.release();
                throw new ColorFormatNotSupportException("");
            }

            // Creating the muxer opens the output file at path.
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // Bit rate scales with area: 640x480 gives 1,536,000 bits per second.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            // One key frame per second of video.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,1);
            // No surface is given, so the encoder takes raw bytes through its input buffers.
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
        }

        @Override
        public void startRecord(String path, int recordWidth, int recordHeight) throws Exception {
            // If init throws, no worker is started and the exception reaches the caller.
            init(path, recordWidth, recordHeight);
            encode();
        }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        try {
            // At most five bitmaps wait; extra ones are dropped.
            if (frames.size() < 5) {
                frames.add(bitmap);
            }
        } catch (Exception e) {
            DDLog.e("添加图片错误；" + e.getMessage());
        }
    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int yuvWidth, int yuvHeight) {
            try {
                // At most five frames wait, and while the queue is full new frames are dropped.
                // The arrays are stored by reference, so callers must not refill them before the
                // worker has converted them.
                if (yuvFrames.size() < 5) {
                    this.yuvWidth = yuvWidth;
                    this.yuvHeight = yuvHeight;
                    yuvFrames.add(new byte[][]{yuvY, yuvU, yuvV});
                }
            } catch (Exception ignored) {}
    }

    /**
     * Loop condition of the worker; the worker clears it after queuing end of stream, and finish
     * checks it.
     */
    private volatile boolean isRunning = false;
    private Thread encodeThread;
        @Override
        public void endRecord() {
            finish();
        }

        public void encode(){
            // Set before the worker starts, so a finish right after start still ends it.
            isRunning = true;
            encodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        ByteBuffer[] inputBuffers = null;
                        // Up to API 21 the codec's input buffers come from the array fetched once
                        // here; later versions ask for each buffer by index.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                            inputBuffers = mediaCodec.getInputBuffers();
                        }
                        // Timestamps start at 0 and grow by the wall time between queued inputs,
                        // so a frame queued 40 ms after the previous one gets 40,000 µs more.
                        // lastTime is set before the loop, so the first frame's stamp is the time
                        // since the worker started.
                        long lastTime = System.currentTimeMillis(), presentationTimeUs = 0;
                        while (isRunning) {
                            // Busy-waits with no sleep while the queue is empty; once finish asks
                            // for the end, the frames left go in first, then the end of stream.
                            if (yuvFrames.size() <= 0 && !isEnd) {
                                continue;
                            }
                            // Only the worker polls, so past the busy-wait this is null only when
                            // the queue is empty and the end was asked for.
                            tempYuv = yuvFrames.poll();
                            byte[] tempRecordYuv = null;
                            if (tempYuv != null) {
                                // At the same size the frame is converted straight into the
                                // encoder's color format. Otherwise it goes to YUV420 first and is
                                // scaled natively into a buffer of width*height*3/2 bytes, 460,800
                                // for 640x480.
                                if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                                    tempRecordYuv = YuvTransformer.yuv420To(
                                            tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight,
                                            GlobalState.supportFormat);
                                } else {
                                    // 先转成YUV420再缩放到录像分辨率
                                    byte[] to420 = YuvTransformer.yuv420To(
                                            tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight,
                                            GlobalState.YUV_FORMAT.YUV420);
                                    tempRecordYuv = new byte[recordWidth * recordHeight * 3 / 2];
                                    NativeRecorder.yuvScale(to420, yuvWidth, yuvHeight, tempRecordYuv, recordWidth, recordHeight, getYuvType());
                                }
                            }

                                if (tempRecordYuv != null || isEnd) {
                                    //参数表示超时时间，单位μs
                                    int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                                    // When no input buffer frees up in time, the frame already
                                    // polled is dropped and the loop goes on.
                                    if (inputBufferIndex >= 0) {
                                        long current = System.currentTimeMillis();
                                        long cost = (current - lastTime);
                                        presentationTimeUs += cost * 1000;
                                        // No frame left after finish: end the stream and drain the
                                        // encoder up to it.
                                        if (tempRecordYuv == null) {
                                            mediaCodec.queueInputBuffer(inputBufferIndex, 0,
                                                    0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                            // Clearing the flag ends the loop after the final
                                            // drain, which lets finish's join return.
                                            isRunning = false;
                                            drainEncoder(true, bufferInfo);
                                        } else {
                                            // clear resets the position to 0 before the put, so
                                            // each frame starts at the beginning of the buffer.
                                            ByteBuffer inputBuffer = null;
                                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                                inputBuffer = inputBuffers[inputBufferIndex];
                                            } else {
                                                inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                            }
                                            ((Buffer) inputBuffer).clear();
                                            inputBuffer.put(tempRecordYuv);

                                            mediaCodec.queueInputBuffer(inputBufferIndex, 0,
                                                    tempRecordYuv.length, presentationTimeUs, 0);
                                            // Non-blocking drain: it takes whatever output is
                                            // ready and returns as soon as the codec has none.
                                            drainEncoder(false, bufferInfo);
                                        }

                                        // lastTime moves only when a buffer was queued, so the
                                        // wait of a dropped frame counts toward the next stamp.
                                        lastTime = current;
                                    } else {
                                        DDLog.e("input buffer not available");
                                    }

                                }
                            }

                    } catch (Exception e) {
                        // Any exception ends the worker thread, after which finish's join returns
                        // at once.
                        DDLog.w("编码错误:"+e.getMessage());
                    }
                }
            });
            encodeThread.start();
        }

        /**
         * Asks the encoder thread to end the stream and waits for it, then stops and releases the
         * codec and the muxer.
         */
        public void finish() {
            // Does nothing unless the worker is marked running, so a second call after a normal
            // end is a no-op.
            if (isRunning) {
                isEnd = true;
                try {
                    // Waiting here keeps the codec from being stopped while the worker still
                    // queues or drains buffers.
                    encodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mediaCodec != null){
                    mediaCodec.stop();
                    mediaCodec.release();
                }
                if (mediaMuxer != null) {
                    try {
                        // The muxer is stopped only if a track was added, and released either way.
                        if (mMuxerStarted) {
                            mediaMuxer.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mediaMuxer.release();

                }
                Log.e(TAG, "startRecord finish");
            }
        }

     /**
      * Moves all ready encoded output to the muxer; with endOfStream, after the end-of-stream input
      * buffer was queued, it keeps looping until the EOS buffer arrives.
      */
     private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        //results from encoder.dequeueOutputBuffer() encoderStatus
        // 返回一个输出缓冲区的索引，状态，或一个负数的状态代码
        try {
            // Up to API 21 output buffers are taken from this array; later versions fetch each one
            // by index.
            ByteBuffer[] encoderOutputBuffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }

            while (true) {
                //参数表示超时多久  例如 超过了10000μs则不处理后面的工作
                int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //等待10000μs 如果还没编码数据出来则直接直接返回
                    if (!endOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    //应该只发生一次在编码开始后，媒体格式改变
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    // The first format change gives the track format; adding it and starting the
                    // muxer must come before any writeSampleData.
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    mTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encodedData = null;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        encodedData = encoderOutputBuffers[encoderStatus];
                    } else {
                        encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                    }


                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Codec-config data is not written as a sample; zeroing its size skips the
                    // write below, but the buffer is still released.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }

                    // Only non-empty output is written, after position and limit are set to the
                    // range the codec reported.
                    if (bufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        ((Buffer) encodedData).position(bufferInfo.offset);
                        ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            //将编码的数据写进mp4    第一个参数track 通道轨道
                            mediaMuxer.writeSampleData(mTrackIndex, encodedData, bufferInfo);
                        } catch (Exception e) {
                            Log.e(TAG, "Too many frames");
                        }
                    }
                    // Every dequeued output buffer is returned to the codec, whether it was
                    // written or not.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                    // The end-of-stream buffer ends the drain in both modes.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                            break;      // out of while
                        } else {
                            Log.e(TAG, "end of stream reached");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * 获取yuv类型
     */
    private int getYuvType() {
        // Maps the encoder's color format to the integer code that NativeRecorder.yuvScale takes;
        // any other format gives 0.
        switch (GlobalState.supportFormat) {
            case YUV420:
                return 0;
            case NV21:
                return 1;
            case NV12:
                return 2;
            case YV12:
                return 3;
            default:
                return 0;
        }
    }
}
