/*
 * Singleton that supplies the photo and video folders under PCamera on the external storage root,
 * creating them on demand, and writes bitmaps there as JPEG. Each saved file is handed to the
 * media scanner so that gallery apps can list it.
 */
package com.example.baselib.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.example.baselib.utils.DDLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 照片和录像的本地文件管理
 */
public class LocalFileManager {

    private static final LocalFileManager instance = new LocalFileManager();

    public static LocalFileManager getInstance() {
        return instance;
    }

    public String getPhotoDir() {
        return getDir("Photo");
    }

    public String getVideoDir() {
        return getDir("Video");
    }

    private String getDir(String name) {
        // For example, getPhotoDir yields the external storage root followed by PCamera/Photo.
        File dir = new File(Environment.getExternalStorageDirectory(), "PCamera" + File.separator + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * 把图片保存为JPEG并通知相册，返回是否保存成功
     */
    public boolean saveBmpToGallery(Context context, Bitmap bmp, String path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            // Quality 100 is the highest JPEG setting; compress returns false if encoding fails.
            boolean result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // The scan is requested even when compress returned false, and the returned value
            // still reports that failure.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            return result;
        } catch (Exception e) {
            // I/O errors, such as an unwritable path, are logged and reported as false.
            DDLog.e("保存图片失败:" + e.getMessage());
            return false;
        }
    }

    public void saveVideoToGallery(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
