/*
 * Shows the signed-in user's account, name, birthday and head portrait, all read from
 * SharedPreferencesUtils, and lets the user edit the name and birthday and replace the portrait.
 * Both kinds of change go through send, which shows a loading dialog and posts the request with a
 * ServerAnswerCallBack. That callback reports back to MyHandler under HandSaveResult,
 * HandUploadResult or HandShowToask. Changing the portrait runs through ZoomImageActivity: a click
 * on the portrait opens it, and onActivityResult uploads the image it returns. Preferences are
 * written only after the server reports success, so a failure leaves the stored values as they
 * were.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.CustomRoundView;
import com.dalvonor.healthy.views.MySomeDialog;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 个人中心：头像、账号、姓名、生日。姓名和生日可修改保存；点击头像查看大图并可更换，新头像上传到服务器。
 */
public class PersonalCenterActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private SharedPreferencesUtils preferencesUtils;
    private CustomRoundView iv_head_portrait;
    private EditText et_name;
    private TextView tv_birthday;
    private AlertDialog loadingDialog;
    private MyHandler myHandler;
    /**
     * HandSaveResult and GoToZoomImageRequestCode are both 1 without clashing, because the first
     * is a Message.what and the second is a request code that only onActivityResult compares.
     */
    private final int HandSaveResult = 1, HandUploadResult = 2, HandShowToask = 3, GoToZoomImageRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        getSupportActionBar().hide();
        mContext = this;
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_personal_center);
        ((TextView) findViewById(R.id.tv_account)).setText(preferencesUtils.getUserCode());
        iv_head_portrait = (CustomRoundView) findViewById(R.id.iv_head_portrait);
        et_name = (EditText) findViewById(R.id.et_name);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        et_name.setText(preferencesUtils.getUserName());
        tv_birthday.setText(preferencesUtils.getUserBirthday());
        showHeadPortrait();
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        iv_head_portrait.setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
    }

    /**
     * An empty stored icon path falls back to the bundled mipmap; otherwise the stored relative
     * path is appended to GeneralHttpConnector.baseURL. This also runs after a successful upload,
     * so the new path must be stored before it is called.
     */
    private void showHeadPortrait() {
        if (preferencesUtils.getUserIcon().isEmpty()) {
            Glide.with(this).load(R.mipmap.mine_touxiang).into(iv_head_portrait);
        } else {
            Glide.with(this).load(GeneralHttpConnector.baseURL + preferencesUtils.getUserIcon()).into(iv_head_portrait);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_birthday:
                // The static helper writes the chosen date into tv_birthday, and the save request
                // later reads that text exactly as shown.
                AddMemberActivity.pickDate(mContext, tv_birthday);
                break;
            case R.id.iv_head_portrait:
                Intent intent = new Intent(mContext, ZoomImageActivity.class);
                // ZoomImageActivity receives either a local drawable id or a full URL, the same
                // choice showHeadPortrait makes, so the enlarged picture matches the one shown
                // here.
                if (preferencesUtils.getUserIcon().isEmpty()) {
                    intent.putExtra("localDrawableId", R.mipmap.mine_touxiang);
                } else {
                    intent.putExtra("picUrl", GeneralHttpConnector.baseURL + preferencesUtils.getUserIcon());
                }
                startActivityForResult(intent, GoToZoomImageRequestCode);
                break;
            case R.id.btn_save:
                // A blank or whitespace-only name stops here with a toast and sends nothing.
                if (et_name.getText().toString().trim().isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.screens_please_input_name));
                    return;
                }
                // The trimmed name and the birthday text as displayed are sent, and the reply
                // comes back under HandSaveResult.
                send("userCtrl/updUserApp.do", new FormBody.Builder()
                        .add("userId", preferencesUtils.getUserId())
                        .add("userName", et_name.getText().toString().trim())
                        .add("userBirthday", tv_birthday.getText().toString())
                        .build(), HandSaveResult);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An upload starts only when ZoomImageActivity returns RESULT_OK with a non-empty
        // "imageUriStr"; a cancel or an empty extra does nothing.
        if (requestCode == GoToZoomImageRequestCode && resultCode == RESULT_OK && data != null) {
            String imageUriStr = data.getStringExtra("imageUriStr");
            if (imageUriStr != null && !imageUriStr.isEmpty()) {
                // 裁剪后的图片是本地文件的uri
                File file = new File(Uri.parse(imageUriStr).getPath());
                send("userCtrl/uploadUserIconApp.do", new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("userId", preferencesUtils.getUserId())
                        .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                        .build(), HandUploadResult);
            }
        }
    }

    /**
     * Each call creates a fresh loading dialog and keeps it in loadingDialog for MyHandler to
     * dismiss. whatResult picks the success case, and every caller passes HandShowToask for error
     * texts.
     */
    private void send(String path, RequestBody body, int whatResult) {
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.screens_please_wait), true, false);
        loadingDialog.show();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, path, body,
                new ServerAnswerCallBack(mContext, myHandler, whatResult, HandShowToask));
    }

    /**
     * It is created in onCreate, so it is bound to the main looper and can update views and
     * preferences for replies posted from the network callback.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // msg.obj is the string ServerAnswerCallBack posted: the server's "result" field, or
            // an error text.
            String result = msg.obj.toString();
            switch (msg.what) {
                case HandSaveResult:
                    // Only the exact string "UpdateSuccess" counts as success. The preferences
                    // then take the current field values, RESULT_OK asks the caller to refresh,
                    // and the screen closes.
                    if ("UpdateSuccess".equals(result)) {
                        preferencesUtils.setUserName(et_name.getText().toString().trim());
                        preferencesUtils.setUserBirthday(tv_birthday.getText().toString());
                        MyToaskUtils.showTopToask(mContext, getString(R.string.save_success));
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.screens_save_faile) + result);
                    }
                    break;
                // An empty reply or "HasNotRegister" counts as failure and is appended to the
                // toast. Any other string is stored as the icon path, the portrait reloads and
                // RESULT_OK is set, but the screen stays open.
                case HandUploadResult:
                    // 返回头像在服务器上的相对路径
                    if (result.isEmpty() || "HasNotRegister".equals(result)) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.screens_upload_head_portrait_faile) + result);
                    } else {
                        // The path must be stored first, because showHeadPortrait reads it back
                        // from preferences.
                        preferencesUtils.setUserIcon(result);
                        showHeadPortrait();
                        setResult(RESULT_OK);
                    }
                    break;
                case HandShowToask:
                    MyToaskUtils.showTopToask(mContext, result);
                    break;
            }
        }
    }
}
