/*
 * Serves as the base for the app's activities. Each one registers with ActivityHelper on create
 * and unregisters on destroy, so exitApp can finish them all, and every onCreate refreshes the
 * shared application context and screen size in GlobalState.
 */
package com.example.baselib.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.state.GlobalState;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.getInstance().addActivity(this);
        // Each new creation overwrites these values, so a recreated or newly started activity
        // keeps them current.
        GlobalState.applicationContext = getApplicationContext();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        GlobalState.screenWidth = dm.widthPixels;
        GlobalState.screenHeight = dm.heightPixels;
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
