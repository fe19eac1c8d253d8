/*
 * Help screen with three actions: back closes it, the text link copies a string resource to the
 * clipboard and opens the app whose package is com.tencent.mm, and the image opens
 * ZoomImageActivity on a bundled picture.
 */
package com.dalvonor.healthy.activity;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.MyToaskUtils;

public class UseHelpActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView iv_back;
    private TextView tv_to_wx;
    private Context mContext;
    private ImageView iv_gongzhonghao;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_help_layout);
        getSupportActionBar().hide();
        mContext=this;
        initView();
    }
    public void initView(){
        iv_back=(ImageView)findViewById(R.id.iv_back);
        tv_to_wx=(TextView)findViewById(R.id.tv_to_wx);
        iv_gongzhonghao=(ImageView)findViewById(R.id.iv_gongzhonghao);
        iv_back.setOnClickListener(this);
        iv_gongzhonghao.setOnClickListener(this);
        tv_to_wx.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            //复制文字到粘贴板，并跳到微信
            case R.id.tv_to_wx:
                try{
                    ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    // The text is copied before the launch, so it stays on the clipboard even if
                    // the launch below throws.
                    cmb.setText(getString(R.string.degree));
                    Intent intent=new Intent(Intent.ACTION_MAIN);
                    // An explicit component naming that package's launcher activity; if no such
                    // activity is installed, startActivity throws and the catch shows a toast
                    // instead of the success message.
                    ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The other app is started in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    startActivity(intent);
                    MyToaskUtils.showCenterToask(mContext,getString(R.string.copy_success_you_can_paste));
                }catch (Exception e){
                    Log.e("main", "onClick: 打开微信出错---"+e.getMessage() );
                    MyToaskUtils.showCenterToask(mContext,getString(R.string.none_wx_can_not_use_this));
                }
                break;
            case R.id.iv_gongzhonghao:
                Intent intent=new Intent(mContext, ZoomImageActivity.class);
                // An empty picUrl makes ZoomImageActivity load the local drawable id instead of a
                // network image.
                intent.putExtra("picUrl","");
                intent.putExtra("localDrawableId",R.mipmap.gongzhonghao);
                startActivity(intent);
                break;
        }
    }
}
