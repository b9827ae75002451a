/*
 * Runs the main camera screen. It connects the preview view and the photo, record and settings
 * buttons to the PreviewController singleton, and reports results as toasts and as the record
 * button's text. A Wi-Fi state receiver writes GlobalState.isWifiDeviceConnected and then calls
 * onDeviceConnected or onDeviceDisconnect on the controller, and onResume, onPause and onDestroy
 * are passed to the same controller. On a start where the "pcamera" preferences lack "agreed", an
 * AgreementDialog is shown; agreeing stores the flag and cancelling finishes every registered
 * activity.
 */
package com.example.androidpcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.androidpcamera.dialogs.AgreementDialog;
import com.example.baselib.base.BaseActivity;
import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.listeners.OnTakePhotoStateListener;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;

public class MainActivity extends BaseActivity {

    /**
     * Its label also serves as the recording timer, showing seconds while recording and the record
     * caption when recording ends.
     */
    private Button btnRecord;

    /**
     * WiFi连上设备时开始连接，断开时停止
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which counts as disconnected.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The flag is written before the controller is notified, so code that reads it during
            // those calls sees the new state.
            GlobalState.isWifiDeviceConnected = info != null && info.isConnected();
            if (GlobalState.isWifiDeviceConnected) {
                PreviewController.getInstance().onDeviceConnected();
            } else {
                PreviewController.getInstance().onDeviceDisconnect();
            }
        }
    };

    /**
     * Only the save outcome and errors are shown, each as a toast.
     */
    private OnTakePhotoStateListener takePhotoStateListener = new OnTakePhotoStateListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onTakePhoto(boolean result) {
            showToast(result ? "照片已保存" : "照片保存失败");
        }

        @Override
        public void onError(String error) {
            showToast("拍照失败:" + error);
        }
    };

    private OnRecordingStateListener recordingStateListener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
        }

        @Override
        public void OnRecordProgress(int time) {
            // For example, a progress of 5 turns the label into "5s".
            btnRecord.setText(time + "s");
        }

        @Override
        public void OnRecordEnd() {
            btnRecord.setText("录像");
        }

        @Override
        public void onRecordResolutionChanged() {
        }

        @Override
        public void onError(String error) {
            showToast(error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnRecord = findViewById(R.id.btn_record);

        // The message logged in onPreviewing is what Phone.waitForPreview waits for, so the tests
        // depend on that exact text.
        PreviewController.getInstance().init(findViewById(R.id.gl_view), new PreviewController.OnPreviewControllerCallback() {
            @Override
            public void onPreviewing() {
                DDLog.i("开始预览");
            }
        });
        // The receiver is registered after init, so any Wi-Fi broadcast, including the sticky one
        // delivered on registering, finds the controller already prepared.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviewController.getInstance().takePhoto(takePhotoStateListener);
            }
        });

        // 录像中再按一次停止
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller's isRecord decides the toggle, so the button's text plays no part
                // in it.
                if (PreviewController.getInstance().isRecord()) {
                    PreviewController.getInstance().stopRecord();
                } else {
                    PreviewController.getInstance().startRecord(recordingStateListener);
                }
            }
        });

        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        // 用户同意过一次协议后不再显示
        final SharedPreferences preferences = getSharedPreferences("pcamera", MODE_PRIVATE);
        // A missing key reads as false, so a fresh install shows the dialog.
        if (!preferences.getBoolean("agreed", false)) {
            new AgreementDialog(this, new AgreementDialog.OnResultListener() {
                @Override
                public void onAgree() {
                    preferences.edit().putBoolean("agreed", true).apply();
                }

                @Override
                public void onCancel() {
                    // Cancel finishes every registered activity, this one included, but the dialog
                    // stays showing.
                    ActivityHelper.getInstance().exitApp();
                }
            }).show();
        }
    }

    /**
     * 监听器可能在解码线程回调，提示放到UI线程显示
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller follows this activity's visible lifetime through onResume and onPause.
        PreviewController.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreviewController.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first, so no Wi-Fi change reaches the controller after its onDestroy.
        unregisterReceiver(wifiReceiver);
        PreviewController.getInstance().onDestroy();
        super.onDestroy();
    }
}
