/*
 * Shows a splash image chosen by system language, then sends the user on to the next screen. If
 * the agreement flag is not yet saved, a dialog that back cannot dismiss decides what happens:
 * agreeing saves the flag and continues after one second, and refusing closes this screen. If the
 * flag is already saved, the same one-second delay leads to goFirstPager. goFirstPager opens
 * MainActivity for a stored login that has not timed out; otherwise it clears the password and
 * opens IndexActivity if a user code exists, or GuideActivity if not.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.dialog.ArgeementDialog;
import com.dalvonor.healthy.utils.PhoneUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

public class StartPagerActivity extends AppCompatActivity implements View.OnClickListener{

    private SharedPreferencesUtils preferencesUtils;
    private Context mContext;
    private ImageView iv_start_pager;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_pager);
        mContext=this;
        getSupportActionBar().hide();
        preferencesUtils = new SharedPreferencesUtils(this);
        iv_start_pager= (ImageView) findViewById(R.id.iv_start_pager);
        // The mipmap start image is used on a Chinese system and start_e otherwise.
        if (PhoneUtils.isChineseSystem(mContext)){
            iv_start_pager.setImageResource(R.mipmap.start);
        }else{
            iv_start_pager.setImageResource(R.mipmap.start_e);
        }

        if (!preferencesUtils.getArgeement()){
            showDialog();
        }else{
            // The posted Runnable still runs after the screen has been left, which is why
            // goFirstPager checks isFinishing first.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    goFirstPager();
                }
            }, 1000);
        }
    }

    private void showDialog() {
        // The dialog reports the user's choice through this handler, using its DIALOG_ARGEE and
        // DIALOG_NONUSE codes.
        ArgeementDialog dialog = new ArgeementDialog(this ,R.style.MyDialog, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case ArgeementDialog.DIALOG_ARGEE:
                        // The flag is saved before the delay, so later starts skip the dialog even
                        // if this screen is closed during the second.
                        preferencesUtils.saveArgeemet(true);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                goFirstPager();
                            }
                        }, 1000);
                       break;
                    case ArgeementDialog.DIALOG_NONUSE:
                        finish();
                        break;
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    public void goFirstPager() {
        // Left with back during the splash: the next screen is not opened after all.
        if (isFinishing()) {
            return;
        }
        Intent intent;
        SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(mContext);
        // Both conditions are needed: with a stored password but an expired login, control falls
        // to the else branch and the password is cleared.
        if (!sharedPreferencesUtils.getPassword().isEmpty()&& !sharedPreferencesUtils.isLoginTimeOut()){
            intent=new Intent(StartPagerActivity.this,MainActivity.class);
            intent.putExtra("from","StartPagerActivity");
        }else {
            // Clearing the password keeps a timed-out login from passing this check on the next
            // start as well.
            sharedPreferencesUtils.setPassword("");
            if (!sharedPreferencesUtils.getUserCode().isEmpty()){
                intent=new Intent(StartPagerActivity.this,IndexActivity.class);
            }else {
                intent=new Intent(StartPagerActivity.this,GuideActivity.class);
            }
        }
        startActivity(intent);
        // Finishing here removes the splash from the back stack, so pressing back on the next
        // screen does not return to it.
        finish();//关闭本界面
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
        }
    }
}
