/*
 * Callbacks through which recording reports its start, progress in seconds, end, a resolution
 * change, and errors.
 */
package com.example.baselib.listeners;

public interface OnRecordingStateListener {

    void OnRecordStart();

    /** 已录制的秒数 */
    void OnRecordProgress(int time);

    void OnRecordEnd();

    void onRecordResolutionChanged();

    void onError(String error);
}
