/*
 * Settings screen: the back row closes it, and the tv_private and tv_agreement rows open
 * PdfActivity with toWhat set to 1 and 0 respectively.
 */
package com.example.androidpcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.baselib.base.BaseActivity;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tv_private).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toPdfActivity(1);
            }
        });

        findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toPdfActivity(0);
            }
        });
    }

    /**
     * The value goes out under the toWhat key; this screen only ever sends 0 or 1.
     */
    private void toPdfActivity(int what){
        Intent intent = new Intent(this, PdfActivity.class);
        intent.putExtra("toWhat", what);
        startActivity(intent);
    }
}
