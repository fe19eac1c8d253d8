/*
 * Shows the static search help layout with the action bar hidden; the back image closes it and
 * returns to the screen that opened it.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonor.healthy.R;

public class SearchHelpActivity extends AppCompatActivity {

    private TextView tv_search_help;
    private ImageView iv_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_help);
        getSupportActionBar().hide();

        iv_back = findViewById(R.id.iv_back);
        tv_search_help = findViewById(R.id.tv_search_help);

        // finish() pops this screen off the back stack.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
