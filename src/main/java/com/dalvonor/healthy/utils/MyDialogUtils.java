/*
 * Builds dialogs from one shared layout that has a title, a message and a single button; callers
 * show them. The two temperature warnings differ only in their message, and both send an empty
 * message with what = 0 to the given Handler, either when the button is pressed or when the dialog
 * is cancelled with the back key. The shutdown reminder only dismisses and sends nothing.
 */
package com.dalvonor.healthy.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvonor.healthy.R;

/**
 * 体温报警、关机提醒的对话框（只创建，由调用者show）
 */
public class MyDialogUtils {

    /**
     * 高温报警对话框：关闭（或返回键取消）时给soundHandler发送what=0停止报警音
     */
    public static Dialog showWarnHeightTempDialog(Context context, String title, Handler soundHandler) {
        return createWarnDialog(context, title, context.getString(R.string.core_warn_height_temp), soundHandler);
    }

    /**
     * 低温报警对话框：关闭（或返回键取消）时给soundHandler发送what=0停止报警音
     */
    public static Dialog showWarnLowTempDialog(Context context, String title, Handler soundHandler) {
        return createWarnDialog(context, title, context.getString(R.string.core_warn_low_temp), soundHandler);
    }

    /**
     * 提醒设备即将自动关机的对话框
     */
    public static Dialog showRemindShutdownDialog(Context context) {
        // Outside touches still cancel this dialog, because only the warning dialogs disable that.
        final Dialog dialog = createDialog(context, context.getString(R.string.core_remind_shutdown_title),
                context.getString(R.string.core_remind_shutdown_message), context.getString(R.string.core_dialog_know));
        dialog.findViewById(R.id.btn_core_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * soundHandler must be non-null, because both close paths send to it.
     */
    private static Dialog createWarnDialog(Context context, String title, String message, final Handler soundHandler) {
        final Dialog dialog = createDialog(context, title, message, context.getString(R.string.core_dialog_close));
        // Outside touches are disabled, so the warning can be closed only by the button or the
        // back key, and both paths stop the sound.
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.btn_core_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() does not call the cancel listener, so pressing the button sends what =
                // 0 once, here.
                soundHandler.sendEmptyMessage(0);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Covers the back key, which cancels the dialog without pressing the button.
                soundHandler.sendEmptyMessage(0);
            }
        });
        return dialog;
    }

    /**
     * The button id is shared by all dialogs built here, so callers attach their own click
     * handling to that id.
     */
    private static Dialog createDialog(Context context, String title, String message, String buttonText) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, which has to be called before content is set, and
        // before the findViewById calls below.
        dialog.setContentView(R.layout.dialog_warn_temp);
        ((TextView) dialog.findViewById(R.id.tv_core_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_core_dialog_message)).setText(message);
        ((Button) dialog.findViewById(R.id.btn_core_dialog_close)).setText(buttonText);
        return dialog;
    }
}
