/*
 * Builds a member form from the views and posts it through request. request shows a loading dialog
 * and hands MyHandler and two message codes to a ServerAnswerCallBack. MyHandler closes the dialog
 * and either passes the reply to dealwithResult or shows it as a toast. The fields, save, request
 * and dealwithResult are protected, so a subclass can reuse the views, send a different path or
 * judge a different reply. pickDate is static and needs only a context and the target view.
 */
package com.dalvonor.healthy.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * 添加家庭成员（姓名、性别、生日、身高、体重、血型）。extra "aim"="addSelf"时先填入用户自己的姓名和生日。
 * 添加成功后发送AddFamilySuccessBroadcast并返回RESULT_OK。表单与提交方式也供UpdateMemberActivity使用。
 */
public class AddMemberActivity extends AppCompatActivity implements View.OnClickListener {
    protected Context mContext;
    protected SharedPreferencesUtils preferencesUtils;
    protected AlertDialog loadingDialog;
    protected TextView tv_title, tv_birthday;
    protected EditText et_name, et_height, et_weight;
    protected RadioGroup radiogroup_sex;
    protected Spinner spinner_blood_type;
    protected Button btn_delete;
    private MyHandler myHandler;
    /**
     * Codes 1 and 2 tell MyHandler whether msg.obj is the server's reply or a message to show.
     */
    private final int HandServerResult = 1, HandShowToask = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        getSupportActionBar().hide();
        mContext = this;
        // A Handler made without a looper binds to the current thread's looper, here the main
        // thread, so handleMessage may touch views.
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        initView();
        tv_title.setText(R.string.screens_add_member);
        // Only the name and birthday are prefilled; the other fields keep what the layout sets.
        if ("addSelf".equals(getIntent().getStringExtra("aim"))) {
            et_name.setText(preferencesUtils.getUserName());
            tv_birthday.setText(preferencesUtils.getUserBirthday());
        }
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        et_name = (EditText) findViewById(R.id.et_name);
        et_height = (EditText) findViewById(R.id.et_height);
        et_weight = (EditText) findViewById(R.id.et_weight);
        radiogroup_sex = (RadioGroup) findViewById(R.id.radiogroup_sex);
        spinner_blood_type = (Spinner) findViewById(R.id.spinner_blood_type);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_birthday:
                pickDate(mContext, tv_birthday);
                break;
            case R.id.btn_save:
                // A name made only of spaces counts as empty, and no request is sent.
                if (et_name.getText().toString().trim().isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.screens_please_input_name));
                    return;
                }
                save(memberForm());
                break;
        }
    }

    /**
     * 表单的成员字段；性别存为所选的文字（男/女）
     */
    private FormBody.Builder memberForm() {
        // Example: with no radio button checked, getCheckedRadioButtonId returns -1, which is not
        // rbtn_female, so the male text is sent.
        return new FormBody.Builder()
                .add("famName", et_name.getText().toString().trim())
                .add("famSex", getString(radiogroup_sex.getCheckedRadioButtonId() == R.id.rbtn_female ? R.string.screens_female : R.string.screens_male))
                .add("famBirthday", tv_birthday.getText().toString())
                .add("famHeight", et_height.getText().toString().trim())
                .add("famWeight", et_weight.getText().toString().trim())
                .add("famBloodType", spinner_blood_type.getSelectedItem().toString());
    }

    protected void save(FormBody.Builder form) {
        // The userId from the saved login is appended here, so the member is added for the
        // signed-in user.
        request("familyCtrl/addFamilyApp.do", form.add("userId", preferencesUtils.getUserId()));
    }

    protected void request(String path, FormBody.Builder form) {
        // Each request stores a new dialog, and MyHandler dismisses whichever one is current.
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.screens_please_wait), true, false);
        loadingDialog.show();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, path, form.build(),
                new ServerAnswerCallBack(mContext, myHandler, HandServerResult, HandShowToask));
    }

    /**
     * 服务器返回新成员的famId（数字）即为添加成功
     */
    protected void dealwithResult(String result) {
        // Any non-numeric reply, including an error word from the server, is shown after the
        // failure text and the screen stays open.
        if (MyTextUtils.isNumeric(result)) {
            BroadcastUtil.sendBrocast(mContext, BroadcastUtil.AddFamilySuccessBroadcast);
            setResult(RESULT_OK);
            finish();
        } else {
            MyToaskUtils.showTopToask(mContext, getString(R.string.screens_add_member_faile) + result);
        }
    }

    /**
     * 弹出日期选择框，选中的日期以yyyy-MM-dd写入target（初始为target中已有的日期）
     */
    static void pickDate(Context context, final TextView target) {
        Calendar calendar = Calendar.getInstance();
        try {
            // Parsing uses Locale.US so the yyyy-MM-dd text is read the same way in every device
            // locale.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(target.getText().toString()));
        } catch (ParseException e) {
            // 没有日期时从今天开始选
        }
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months count from 0, so month 0 is written as 01; %02d pads day 7 to
                // 07.
                target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is closed first for both message kinds.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case HandServerResult:
                    dealwithResult(msg.obj.toString());
                    break;
                case HandShowToask:
                    MyToaskUtils.showTopToask(mContext, msg.obj.toString());
                    break;
            }
        }
    }
}
