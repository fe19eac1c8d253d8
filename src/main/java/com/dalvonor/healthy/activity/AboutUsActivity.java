/*
 * Shows a title, the app's version name after a fixed label, and a back arrow that closes the
 * screen.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.SomeUtil;

/**
 * 关于我们：应用名称与版本号
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // The layout supplies its own title and back arrow, so the action bar is hidden.
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_about_us);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.screens_version_name) + SomeUtil.getSoftVerName(this));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
