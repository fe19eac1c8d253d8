/*
 * Builds the app's small dialogs. The loading dialog shows a message, and the two tip dialogs
 * share createTipDialog: a message and one button that starts another activity. None of these
 * methods calls show(), so callers must show the returned dialog and later dismiss it.
 */
package com.dalvonor.healthy.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.PersonalCenterActivity;
import com.dalvonor.healthy.activity.SettingUnitActivity;

/**
 * 常用的对话框
 */
public class MySomeDialog {

    /**
     * 加载中的对话框：转圈和提示文字（创建后由调用者 show）
     * @param cancelable             能否按返回键取消
     * @param canceledOnTouchOutside 点外面能否取消
     */
    public static AlertDialog createLoadingDialog(Context context, String msg, boolean cancelable, boolean canceledOnTouchOutside) {
        // The layout is inflated without a parent because the dialog supplies the window it goes
        // into.
        View layout = LayoutInflater.from(context).inflate(R.layout.view_loading_dialog, null);
        TextView tv_msg = (TextView) layout.findViewById(R.id.view_tv_loading_msg);
        tv_msg.setText(msg);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setCancelable(cancelable)
                .create();
        // Touching outside is set on the built dialog, separately from the back-key cancelable
        // flag set on the builder.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    /**
     * 提示设置单位编号的对话框，按钮打开单位设置页。
     * 设置好单位后 SettingUnitActivity 发广播 "CloseUnitDialog"，由调用者关闭，所以不能自己取消。
     */
    public static Dialog showUnitDialog(final Activity activity) {
        // Passing false means the button does not close the dialog and the back key cannot cancel
        // it. It stays up until the caller dismisses it.
        return createTipDialog(activity, activity.getString(R.string.views_unit_dialog_msg),
                activity.getString(R.string.views_unit_dialog_btn), false, new Intent(activity, SettingUnitActivity.class));
    }

    /**
     * 提示完善个人资料的对话框，按钮打开个人中心
     */
    public static Dialog showFinishInfoDialog(final Activity activity) {
        return createTipDialog(activity, activity.getString(R.string.views_finish_info_dialog_msg),
                activity.getString(R.string.views_finish_info_dialog_btn), true, new Intent(activity, PersonalCenterActivity.class));
    }

    /**
     * dismissOnClick decides two things: whether tapping the button closes the dialog, and whether
     * the back key may cancel it. Touches outside never cancel it.
     */
    private static Dialog createTipDialog(final Activity activity, String msg, String btnText, final boolean dismissOnClick,
                                          final Intent intent) {
        final Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(activity).inflate(R.layout.view_tip_dialog, null);
        TextView tv_msg = (TextView) layout.findViewById(R.id.view_tv_tip_msg);
        TextView tv_btn = (TextView) layout.findViewById(R.id.view_tv_tip_btn);
        tv_msg.setText(msg);
        tv_btn.setText(btnText);
        tv_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this is false, the dialog stays open behind the activity the button starts.
                if (dismissOnClick) {
                    dialog.dismiss();
                }
                // The same Intent object is started again on every tap.
                activity.startActivity(intent);
            }
        });
        dialog.setContentView(layout);
        dialog.setCancelable(dismissOnClick);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
