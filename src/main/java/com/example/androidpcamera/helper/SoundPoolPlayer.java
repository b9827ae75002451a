/*
 * Loads two short clips into a SoundPool and plays them on demand. The stream type is read from
 * the platform's hidden AudioSystem field when reflection can reach it.
 */
package com.example.androidpcamera.helper;

import android.content.Context;
import android.media.SoundPool;

import com.example.androidpcamera.R;

import java.lang.reflect.Field;

public class SoundPoolPlayer {

    private SoundPool mSoundPool;
    private int captureSoundId;
    private int recordSoundId;


    public SoundPoolPlayer(Context context) {
        init(context);
    }

    public void init(Context context) {
        // Fallback stream type, used when the reflective lookup below fails.
        int streamType = 1;
        try{
            Field field = Class.forName("android.media.AudioSystem").getDeclaredField("STREAM_SYSTEM_ENFORCED");
            streamType = field.getInt(null);
        }catch (Exception e){
        }

        //音频池的初始化，这里放了两个音频文件
        if (mSoundPool != null) {
            try{mSoundPool.release();}catch (Exception e){}
            // Releasing the old pool first lets init be called again without leaving a second pool
            // loaded.
            mSoundPool = null;
        }
        mSoundPool = new SoundPool(2,streamType,0);
        // SoundPool.load is asynchronous, so a play call right after init may find the clip not
        // ready yet.
        captureSoundId = mSoundPool.load(context, R.raw.capture_tips, 1);
        recordSoundId = mSoundPool.load(context, R.raw.camera_click, 1);
    }

    public void playCaptureSound() {
        // Full volume on both channels, priority 0, no loop and normal rate.
        mSoundPool.play(captureSoundId,1,1,0,0,1);
    }

    public void playRecordSound() {
        mSoundPool.play(recordSoundId,1,1,0,0,1);
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
