/*
 * Shows a start button that opens the login screen and closes this one.
 */
package com.dalvonor.healthy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalvonor.healthy.R;

/**
 * 首次使用（还没有账号）时的引导页，点击按钮进入登录界面
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        getSupportActionBar().hide();
        findViewById(R.id.btn_start_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideActivity.this, IndexActivity.class));
                // Finishing here means pressing back on the login screen does not return to the
                // guide.
                finish();
            }
        });
    }
}
