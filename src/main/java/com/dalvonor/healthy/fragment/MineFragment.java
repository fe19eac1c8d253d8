/*
 * Shows the account page: the layout is inflated, the avatar and each row are wired to one click
 * handler, and the header is refilled from stored preferences every time the fragment resumes.
 * onClick sends each tap to an activity, and the rows tied to the user's own data first pass
 * through isUserLogin, which reads the stored user id. Results come back through onActivityResult,
 * where a successful password reset replaces the host activity with the index screen. onCreateView
 * sets mContext and preferencesUtils before initView and onResume read them.
 */
package com.dalvonor.healthy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.AddMemberActivity;
import com.dalvonor.healthy.activity.DeviceSettingActivity;
import com.dalvonor.healthy.activity.FamilyListActivity;
import com.dalvonor.healthy.activity.IndexActivity;
import com.dalvonor.healthy.activity.PersonalCenterActivity;
import com.dalvonor.healthy.activity.ReSetPwdActivity;
import com.dalvonor.healthy.activity.SetTemperActivity;
import com.dalvonor.healthy.activity.SettingActivity;
import com.dalvonor.healthy.activity.SettingUnitActivity;
import com.dalvonor.healthy.activity.UseHelpActivity;
import com.dalvonor.healthy.activity.UseTermsActivity;
import com.dalvonor.healthy.dfu.DfuActivity;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.CustomRoundView;

public class MineFragment extends Fragment implements View.OnClickListener {

    private View view;
    private RelativeLayout relayout_use_privacy, relayout_add_member, relayout_update_authorization, relayout_device_setting,
            relayout_message_center, relayout_temper_center, relayout_setting, relayout_use_help, relayout_use_terms,
            relayout_shop,relayout_update_pwd,relayout_history,relayout_setting_unit;
    private Context mContext;
    private CustomRoundView iv_head_portrait;
    private TextView tv_account, tv_name, tv_age;
    private SharedPreferencesUtils preferencesUtils;
    /**
     * Request codes tag which launched screen a result belongs to; 2 is shared by the avatar and
     * the authorization row, since both open PersonalCenterActivity.
     */
    private final int GoToPorsonalRequestCode = 2;
    /**
     * Used only by the settings row, which launches through the host activity, so its result never
     * reaches this fragment's switch.
     */
    private final int GoToSettingRequestCode = 5;
    private final int GoToReSetPwdRequestCode = 7;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.layout_fragment_mine, container, false);
        Log.e("healthy_debug", "MineFragment--->");
        // The host activity serves as the context for intents, toasts, preference access and the
        // age text.
        mContext = getActivity();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        initView();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled screen, is ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Returning from the personal center needs no work here, because onResume
                // refreshes the header anyway.
                case GoToPorsonalRequestCode:
                    break;
                case GoToReSetPwdRequestCode:
                    // password changed: restart from the index screen
                    startActivity(new Intent(mContext, IndexActivity.class));
                    // Finishing the host after starting IndexActivity removes it from the back
                    // stack, so Back does not return to the old session's page.
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * initView reads the inflated layout through this, so it must run after onCreateView has
     * assigned view.
     */
    private View getContentView() {
        return view;
    }

    /**
     * mContext and preferencesUtils are assigned again here with the same values as in
     * onCreateView.
     */
    protected void initView() {
        mContext = getActivity();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        // If the layout lacks any of these ids, findViewById returns null and the matching
        // setOnClickListener call below throws.
        relayout_use_privacy = (RelativeLayout) getContentView().findViewById(R.id.relayout_use_privacy);
        relayout_add_member = (RelativeLayout) getContentView().findViewById(R.id.relayout_add_member);
        relayout_update_authorization = (RelativeLayout) getContentView().findViewById(R.id.relayout_update_authorization);
        relayout_device_setting = (RelativeLayout) getContentView().findViewById(R.id.relayout_device_setting);
        relayout_message_center = (RelativeLayout) getContentView().findViewById(R.id.relayout_message_center);
        relayout_temper_center = (RelativeLayout) getContentView().findViewById(R.id.relayout_temper_center);
        relayout_setting = (RelativeLayout) getContentView().findViewById(R.id.relayout_setting);
        relayout_use_help = (RelativeLayout) getContentView().findViewById(R.id.relayout_use_help);
        relayout_use_terms = (RelativeLayout) getContentView().findViewById(R.id.relayout_use_terms);
        relayout_update_pwd = (RelativeLayout) getContentView().findViewById(R.id.relayout_update_pwd);
        relayout_shop = (RelativeLayout) getContentView().findViewById(R.id.relayout_shop);
        relayout_history=(RelativeLayout) getContentView().findViewById(R.id.relayout_history);
        relayout_setting_unit=(RelativeLayout) getContentView().findViewById(R.id.relayout_setting_unit);
        iv_head_portrait = (CustomRoundView) getContentView().findViewById(R.id.iv_head_portrait);
        tv_account = (TextView) getContentView().findViewById(R.id.tv_account);
        tv_name = (TextView) getContentView().findViewById(R.id.tv_name);
        tv_age = (TextView) getContentView().findViewById(R.id.tv_age);
        relayout_use_privacy.setOnClickListener(this);
        relayout_add_member.setOnClickListener(this);
        relayout_update_authorization.setOnClickListener(this);
        relayout_device_setting.setOnClickListener(this);
        relayout_message_center.setOnClickListener(this);
        relayout_temper_center.setOnClickListener(this);
        relayout_setting.setOnClickListener(this);
        relayout_use_help.setOnClickListener(this);
        relayout_use_terms.setOnClickListener(this);
        // The avatar shares the single listener; onClick tells it apart from the rows by view id.
        iv_head_portrait.setOnClickListener(this);
        relayout_update_pwd.setOnClickListener(this);
        relayout_shop.setOnClickListener(this);
        relayout_history.setOnClickListener(this);
        relayout_setting_unit.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("healthy_debug", "MineFragment--->onResume()1");
        // Each field is written only when its stored value is non-empty; an empty value leaves the
        // view's current text, whether the layout default or an earlier value, unchanged.
        if (!preferencesUtils.getUserCode().isEmpty()) {
            tv_account.setText(preferencesUtils.getUserCode());
        }
        if (!preferencesUtils.getUserName().isEmpty()) {
            tv_name.setText(preferencesUtils.getUserName());
        }
        if (!preferencesUtils.getUserBirthday().isEmpty()) {
            // The stored birthday string is turned into display text by MyDateUtils, which also
            // takes the context.
            tv_age.setText(MyDateUtils.getAgeByBirthday(mContext, preferencesUtils.getUserBirthday()));
        }
        // With no stored icon path the bundled drawable is shown; otherwise the stored relative
        // path is appended to GeneralHttpConnector.baseURL, so a stored "icon/a.png" loads baseURL
        // + "icon/a.png".
        if (preferencesUtils.getUserIcon().isEmpty()) {
            Glide.with(getActivity()).load(R.mipmap.mine_touxiang).into(iv_head_portrait);
        } else {
            Glide.with(getActivity()).load(GeneralHttpConnector.baseURL+preferencesUtils.getUserIcon()).into(iv_head_portrait);
        }
    }

    @Override
    public void onClick(View view) {
        // The avatar, add-member, authorization, password and history entries require isUserLogin
        // to pass, and a failed check shows its toast and starts nothing; every other row opens
        // without a check.
        switch (view.getId()) {
            case R.id.iv_head_portrait:
                if (isUserLogin()) {
                    Intent toPorsonalActivity = new Intent(mContext, PersonalCenterActivity.class);
                    // Launched for a result with code 2, but onActivityResult does nothing for it,
                    // because onResume refreshes the header on return.
                    startActivityForResult(toPorsonalActivity, GoToPorsonalRequestCode);
                }
                break;
            case R.id.relayout_add_member:
                if (isUserLogin()) {
                    Intent toChangePorfileActivity = new Intent(mContext, AddMemberActivity.class);
                    startActivity(toChangePorfileActivity);
                }
                break;
            case R.id.relayout_update_authorization:
                if (isUserLogin()) {
                    Intent toPorsonalActivity_Auth = new Intent(mContext, PersonalCenterActivity.class);
                    startActivityForResult(toPorsonalActivity_Auth, GoToPorsonalRequestCode);
                }
                break;
            case R.id.relayout_device_setting:
                Intent toDeviceSettingActivity = new Intent(mContext, DeviceSettingActivity.class);
                startActivity(toDeviceSettingActivity);
                break;
            case R.id.relayout_message_center:
                // The row with id relayout_message_center launches DfuActivity.
                Intent intent = new Intent(mContext, DfuActivity.class);
                startActivity(intent);
                break;
            case R.id.relayout_temper_center:
                startActivity(new Intent(mContext, SetTemperActivity.class));
                break;
            case R.id.relayout_setting:
                Intent setting = new Intent(mContext, SettingActivity.class);
                // Started from the host activity rather than the fragment, so the result is
                // delivered to the activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(setting, GoToSettingRequestCode);
                break;
            case R.id.relayout_use_help:
                startActivity(new Intent(getActivity(), UseHelpActivity.class));
                break;
            case R.id.relayout_use_terms:
                startActivity(new Intent(getActivity(), UseTermsActivity.class));
                break;
            // Privacy reuses UseTermsActivity and sets its "title" and "msg" extras from string
            // resources; the terms row above passes no extras.
            case R.id.relayout_use_privacy:
                Intent intent_use_privacy=new Intent(getActivity(), UseTermsActivity.class);
                intent_use_privacy.putExtra("title",getString(R.string.use_privacy));
                intent_use_privacy.putExtra("msg",getString(R.string.use_privacy_msg));
                startActivity(intent_use_privacy);
                break;
            case R.id.relayout_update_pwd:
                if (isUserLogin()) {
                    // Only this launch uses code 7, whose RESULT_OK return restarts the app at
                    // IndexActivity.
                    startActivityForResult(new Intent(getActivity(), ReSetPwdActivity.class), GoToReSetPwdRequestCode);
                }
                break;
            case R.id.relayout_history:
                if(isUserLogin()){
                    startActivity(new Intent(mContext,FamilyListActivity.class));
                }
                break;
            case R.id.relayout_setting_unit:
                startActivity(new Intent(mContext,SettingUnitActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Treats a null or empty stored user id as logged out: it shows a centered toast asking the
     * user to log in and returns false, otherwise it returns true with no toast.
     */
    public boolean isUserLogin() {
        // getUserId is read twice; the null test comes first so isEmpty is never called on null.
        if (preferencesUtils.getUserId() == null || preferencesUtils.getUserId().isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.not_logged_in_please_login_first));
            return false;
        }
        return true;
    }
}
