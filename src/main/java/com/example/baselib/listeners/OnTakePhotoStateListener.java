/*
 * Callbacks for one photo capture: its start, the save outcome, or an error message.
 */
package com.example.baselib.listeners;

public interface OnTakePhotoStateListener {

    void onStart();

    /** result 表示照片是否保存成功 */
    void onTakePhoto(boolean result);

    void onError(String error);
}
