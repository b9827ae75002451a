/*
 * Drives a live camera preview from a Wi-Fi device. A background play loop writes an SDP file for
 * the phone's subnet and hands it to NativePlayer, whose YUV frame callback draws each frame,
 * resizes the view, feeds an active recording and saves a requested photo. When not in BK mode,
 * onDeviceConnected opens a UDP socket on port 20000, and a heartbeat loop then sends a fixed
 * command to the subnet's .1 host every two seconds. The volatile flags are shared between these
 * threads and the public methods. init must run before the other methods, since it sets the view,
 * context and sound player they use.
 */
package com.example.androidpcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.example.androidpcamera.exceptions.ColorFormatNotSupportException;
import com.example.androidpcamera.exceptions.ResolutionNotSupportException;
import com.example.androidpcamera.helper.RecordManager;
import com.example.androidpcamera.helper.SoundPoolPlayer;
import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.listeners.OnTakePhotoStateListener;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.udp.UdpCommander;
import com.example.baselib.utils.DDLog;
import com.example.baselib.utils.FormatUtil;
import com.logan.ffmpeg.NativePlayer;
import com.logan.ffmpeg.OnYuvListener;
import com.logan.render.opengl.JfGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 预览操作控制类
 */
public class PreviewController {

    /**
     * Volatile so the double-checked lock in getInstance never publishes a half-built instance.
     */
    private static volatile PreviewController instance;
    private Context context;

    private JfGLSurfaceView jfGLSurfaceView;
    private int previewWidth;
    private int previewHeight;

    private volatile boolean isPause = false;
    private volatile boolean isDestroy = false;
    /**
     * Set by the first frame of a playback session and cleared when startPlay returns, on
     * disconnect or on destroy; startRecord and takePhoto do nothing while it is false.
     */
    private volatile boolean isPreviewing = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so that
     * thread must have one; it is handed to NativePlayer.init for each session.
     */
    private Handler handler = new Handler();
    private OnPreviewControllerCallback previewControllerCallback;
    /**
     * One-shot request: takePhoto sets it, and the frame callback clears it after handling one
     * frame.
     */
    private volatile boolean isTakePhoto = false;
    private volatile boolean isRecord = false;
    private String videoPath;
    private String photoPath;

    private OnRecordingStateListener recordingStateListener;
    private OnTakePhotoStateListener takePhotoStateListener;
    private RecordManager recordManager;
    private SoundPoolPlayer soundPoolPlayer;


    public static PreviewController getInstance() {
        if (instance == null) {
            synchronized (PreviewController.class) {
                if (instance == null) {
                    instance = new PreviewController();
                }
            }
        }
        return instance;
    }

    WifiManager.MulticastLock wifiLock;

    private PreviewController() {
    }

    /**
     * Call once per instance: a Thread can be started only one time, so a second init would make
     * playThread.start() throw IllegalThreadStateException.
     */
    public void init(JfGLSurfaceView jfGLSurfaceView, OnPreviewControllerCallback previewControllerCallback) {
        this.jfGLSurfaceView = jfGLSurfaceView;
        this.previewControllerCallback = previewControllerCallback;
        this.context = this.jfGLSurfaceView.getContext();
        soundPoolPlayer = new SoundPoolPlayer(context);
        NativePlayer.setYuvListener(onYuvListener);
        playThread.start();
    }

    /**
     * 播放设备分配的SDP文件
     */
    private Thread playThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // Every 500 ms, if playback is allowed, starts a new session. Clearing isPreviewing
            // after startPlay returns makes the next session's first frame fire onPreviewing
            // again. Exceptions are ignored and the loop keeps running.
            while (!isDestroy) {
                try {
                    if (!isPause && !GlobalState.isBK && GlobalState.isWifiDeviceConnected && jfGLSurfaceView != null) {
                        DDLog.w("播放");
                        NativePlayer.init(handler);
                        NativePlayer.startPlay(getPlayPath());
                        isPreviewing = false;
                    }
                    Thread.sleep(500);
                } catch (Exception e) {

                }
            }
        }
    });

    // 客户端命令的相关信息
    private int targetPort = 20000;
    private DatagramSocket udpSocket = null;
    /**
     * Sent unchanged, all seven bytes, in every heartbeat packet.
     */
    private byte[] heartbeatCommand = {0x4a, 0x48, 0x43, 0x4d, 0x44, (byte) 0xd0, 0x01};
    private InetAddress targetAddress;

    /**
     * 发送udp心跳
     */
    private Thread heartbeatThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // Sends only while udpSocket exists, so nothing goes out before onDeviceConnected
            // opens it or after a disconnect closes it; a failed send is logged and tried again on
            // the next two-second pass.
            while (!isDestroy) {
                try {
                    if (udpSocket != null) {
                        DDLog.w("开始发送socket1");
                        DatagramPacket packet = new DatagramPacket(heartbeatCommand, heartbeatCommand.length, targetAddress, targetPort);
                        udpSocket.send(packet);
                        DDLog.e("udp socket 发送完成");
                    }
                    Thread.sleep(2000);
                } catch (Exception e) {
                    DDLog.w("udp socket 发送失败 " + e.getMessage());
                }
            }
        }
    });

    private OnYuvListener onYuvListener = new OnYuvListener() {

        @Override
        public void onScaledYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int w, int h) {

        }

        @Override
        public void onYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int w, int h) {
            // Compares against the previous frame's size before storing the new one, so the view
            // is resized only when the stream's resolution changes.
            if (w != previewWidth || h != previewHeight) {
                resetGlSurfaceViewSize(w, h);
            }
            previewWidth = w;
            previewHeight = h;
            if (!isPreviewing) { // 表明正在预览后的数据回调
                isPreviewing = true;
                if (previewControllerCallback != null) {
                    previewControllerCallback.onPreviewing();
                }
            }
            if (jfGLSurfaceView != null) {
                jfGLSurfaceView.setYUVData(w, h, yuvY, yuvU, yuvV);
            }

            // Frames reach the recorder only between a successful startRecord and stopRecord.
            if (isRecord && recordManager != null) {
                recordManager.addYuvData(yuvY, yuvU, yuvV, w, h);
            }
            if (isTakePhoto) {
                try {
                    // I420 becomes 4 bytes per pixel, matching ARGB_8888; a 1280x720 frame needs
                    // 1280*720*4 = 3,686,400 bytes.
                    byte[] rgbaData = new byte[w * h * 4];
                    NativePlayer.i420ToRgba(yuvY, yuvU, yuvV, rgbaData, w, h);
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    ByteBuffer buf = ByteBuffer.allocate(rgbaData.length);
                    buf.put(rgbaData);
                    // put leaves the position at the end; rewinding lets copyPixelsFromBuffer read
                    // from the first byte.
                    buf.rewind();
                    bmp.copyPixelsFromBuffer(buf);
                    photoPath = LocalFileManager.getInstance().getPhotoDir() + File.separator + FormatUtil.formatCurTime() + ".jpg";
                    boolean result = LocalFileManager.getInstance().saveBmpToGallery(context, bmp, photoPath);
                    takePhotoStateListener.onTakePhoto(result);
                } catch (Exception e) {
                    takePhotoStateListener.onError(e.getMessage());
                }
                // Cleared whether saving succeeded or threw, so each takePhoto call yields at most
                // one photo.
                isTakePhoto = false;
            }
        }
    };

    private String playPath;

    /**
     * 写入SDP文件并返回播放路径
     */
    private String getPlayPath() {
        byte[] data = getIp();
        if (data != null) {
            String sdp = "c=IN IP4 " + (0x00FF & data[0]) + "." + (0x00FF & data[1]) + "." + (0x00FF & data[2]) + ".1/127\na=recvonly\nm=video 10900 RTP/AVP 26";
            DDLog.w("sdp:" + sdp);
            playPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "RTP.sdp";
            writeToFile(sdp, playPath);
            return playPath;
        } else {
            // With no Wi-Fi address the play loop passes null to startPlay.
            return null;
        }
    }

    private byte[] getIp() {
        WifiManager wifiManager = (WifiManager) GlobalState.applicationContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            int wifiIp = wifiManager.getConnectionInfo().getIpAddress();
            return wifiIp != 0 ? BigInteger.valueOf((ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(wifiIp) : wifiIp)).toByteArray() : null;
        } else {
            return null;
        }
    }

    private void writeToFile(String sdp, String playPath) {
        try {
            File file = new File(playPath);
            // createNewFile does nothing if the file exists, and the stream then truncates it, so
            // each session rewrites the SDP. I/O errors are swallowed, leaving whatever file was
            // there before.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sdp);
            writer.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    private void resetGlSurfaceViewSize(int w, int h) {
        // Example: screen width 1080 and a 1280x720 frame give 1080*720/1280 = 607 after integer
        // division.
        final int glHeight = GlobalState.screenWidth * h / w; // 按屏幕宽度等比例缩放得到的高度
        // Layout params must be changed on the main thread, so the change is posted to its looper;
        // the view's parent must accept RelativeLayout params.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, glHeight);
                jfGLSurfaceView.setLayoutParams(layoutParams);
            }
        });
    }

    public void startRecord(OnRecordingStateListener listener) {
        // Requires a frame to have arrived, so previewWidth and previewHeight hold the stream size
        // passed to the recorder.
        if (!isPreviewing) {
            return;
        }
        this.recordingStateListener = listener;
        try {
            DDLog.w("开始录像");
            videoPath = LocalFileManager.getInstance().getVideoDir() + File.separator + FormatUtil.formatCurTime() + ".mp4";
            if (recordManager == null) {
                recordManager = new RecordManager();
            }
            recordManager.setRecordListener(listener);
            recordManager.startRecord(videoPath, previewWidth, previewHeight);
            // Set only after startRecord succeeds, so a failed start never feeds frames to the
            // recorder.
            isRecord = true;
            soundPoolPlayer.playRecordSound();

        } catch (Exception e) {
            DDLog.e("录像初始化失败:" + e.getMessage());
            // ColorFormatNotSupportException is only logged; the listener gets no error for it.
            if (e instanceof ResolutionNotSupportException) {
                listener.onError("您的手机不支持该分辨率的录制");
            } else if (e instanceof ColorFormatNotSupportException) {
            } else {
                listener.onError(e.getMessage());
            }
        }
    }

    public void stopRecord() {
        if (!isRecord || recordManager == null) {
            return;
        }
        // Cleared before endRecord so the frame callback stops adding new frames to the recorder
        // being closed.
        isRecord = false;
        recordManager.endRecord();
        LocalFileManager.getInstance().saveVideoToGallery(context, videoPath);
        soundPoolPlayer.playRecordSound();
    }

    public void takePhoto(OnTakePhotoStateListener listener) {
        if (!isPreviewing) {
            return;
        }
        // The listener is stored before the flag is raised, so the frame callback finds it set.
        takePhotoStateListener = listener;
        takePhotoStateListener.onStart();
        isTakePhoto = true;
        soundPoolPlayer.playCaptureSound();
    }

    public void onDeviceDisconnect() {
        if (isPreviewing) {
            NativePlayer.stopPlay();
        }
        // Socket work runs on a new thread, off the caller's thread. Closing and nulling udpSocket
        // makes the heartbeat loop stop sending.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GlobalState.isBK) {
                        UdpCommander.getInstance().disconnect();
                    } else {
                        if (udpSocket != null) {
                            DDLog.e("断开连接");
                            udpSocket.close();
                            udpSocket = null;
                        }
                    }
                } catch (Exception ignored) {
                }
                // Cleared even if closing failed, so the first frame after reconnecting fires
                // onPreviewing.
                isPreviewing = false;
            }
        }).start();
    }

    public void onDeviceConnected() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GlobalState.isBK) {
                        UdpCommander.getInstance().connect();
                    } else {
                        byte[] data = getIp();
                        if (data != null) {
                            String deviceIp = (0x00FF & data[0]) + "." + (0x00FF & data[1]) + "."
                                    + (0x00FF & data[2]) + "." + 1;// 用户IP地址的前三位，最后一位为1
                            targetAddress = InetAddress.getByName(deviceIp);
                            // 如果udp尚未初始化，去初始化
                            if (udpSocket == null) {
                                // 开启WIFI广播链接
                                WifiManager manager = (WifiManager) GlobalState.applicationContext.getSystemService(Context.WIFI_SERVICE);
                                // Any earlier multicast lock is released before a fresh one is
                                // acquired, so at most one is held.
                                if (wifiLock != null) {
                                    wifiLock.release(); // 释放wifi广播
                                    wifiLock = null;
                                }
                                if (wifiLock == null) {
                                    wifiLock = manager.createMulticastLock("localWifi");
                                    wifiLock.acquire();
                                }

                                DDLog.w("开始连接socket");
                                // Created unbound so address reuse can be enabled before binding
                                // to local port 20000, the same port the heartbeat targets.
                                udpSocket = new DatagramSocket(null);
                                DDLog.w("开始连接socket1");
                                udpSocket.setReuseAddress(true);
                                DDLog.w("开始连接socket2");
                                udpSocket.bind(new InetSocketAddress(targetPort));
                                DDLog.w("开始连接socket3");

                                // The heartbeat thread starts only on the pass that created the
                                // socket.
                                heartbeatThread.start();// 开始发udp心跳
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DDLog.w("开启udp 出错:" + e.getMessage());
                }
            }
        }).start();
    }

    public void onPause() {
        // Only stops the play loop from starting new sessions; a running session is not stopped
        // here.
        isPause = true;
    }

    public void onResume() {
        isPause = false;
    }

    public void onDestroy() {
        // Ends the heartbeat loop on its next pass and the play loop once playback stops.
        isDestroy = true;
        isPreviewing = false;
        NativePlayer.stopPlay();
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
        }

        // Releases the multicast lock and socket off the calling thread, then exits the app.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (wifiLock != null) {
                    wifiLock.release(); // 释放wifi广播
                    wifiLock = null;
                }
                if (udpSocket != null) {
                    DDLog.e("断开连接");
                    udpSocket.close();
                    udpSocket = null;
                }
                ActivityHelper.getInstance().exitApp();
            }
        }).start();

    }

    public boolean isTakePhoto() {
        return isTakePhoto;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setPreview(boolean previewing) {
        // Lets callers clear the flag so the next frame fires onPreviewing again, or set it so
        // recording and photos are allowed.
        isPreviewing = previewing;
    }


    /**
     * Invoked by the frame callback on the first frame of each playback session.
     */
    public interface OnPreviewControllerCallback {
        void onPreviewing();
    }

}
