/*
 * Shows a titled text page whose title and body come from the "title" and "msg" intent extras, so
 * one screen can show different texts; back closes it.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonor.healthy.R;

public class UseTermsActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView iv_back;
    private TextView tv_title,tv_use_terms;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_terms_layout);
        getSupportActionBar().hide();
        initView();
    }
    public void initView(){
        iv_back=(ImageView)findViewById(R.id.iv_back);
        tv_title=(TextView)findViewById(R.id.tv_title);
        tv_use_terms=(TextView)findViewById(R.id.tv_use_terms);
        iv_back.setOnClickListener(this);
        String title=getIntent().getStringExtra("title");
        String msg=getIntent().getStringExtra("msg");
        // A missing or empty extra leaves the text set in the layout unchanged.
        if(!TextUtils.isEmpty(title)){
            tv_title.setText(title);
        }
        if(!TextUtils.isEmpty(msg)){
            tv_use_terms.setText(msg);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
