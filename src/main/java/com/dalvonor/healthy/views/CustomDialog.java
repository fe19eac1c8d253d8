/*
 * A Dialog whose content comes from the nested Builder: its setters store the two messages, the
 * button text and the listener, and create() inflates view_custom_dialog, fills it and wires the
 * button. Each create() returns a new dialog that the caller still has to show().
 */
package com.dalvonor.healthy.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvonor.healthy.R;

/**
 * 提示框：两行提示文字和一个按钮，用 Builder 创建
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * These stay null until set. create() hides a message view whose text is null and keeps
         * the layout's own button text when btnOkText is null.
         */
        private Context context;
        private String message1;
        private String message2;
        private String btnOkText;
        private DialogInterface.OnClickListener btnOkClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage1(String message1) {
            this.message1 = message1;
            return this;
        }

        public Builder setMessage2(String message2) {
            this.message2 = message2;
            return this;
        }

        /**
         * 设置按钮文字和点击事件（监听为空时点击只关闭对话框）
         */
        public Builder setTvBtnOkClick(String text, DialogInterface.OnClickListener listener) {
            this.btnOkText = text;
            this.btnOkClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // requestWindowFeature must be called before setContentView, which is why it comes
            // first and setContentView comes last.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflating with a null root means the layout root's own layout parameters are not
            // applied at this point.
            View layout = LayoutInflater.from(context).inflate(R.layout.view_custom_dialog, null);
            TextView tv_message1 = (TextView) layout.findViewById(R.id.view_tv_message1);
            TextView tv_message2 = (TextView) layout.findViewById(R.id.view_tv_message2);
            TextView tv_btn_ok = (TextView) layout.findViewById(R.id.view_tv_btn_ok);
            tv_message1.setText(message1);
            tv_message1.setVisibility(message1 == null ? View.GONE : View.VISIBLE);
            tv_message2.setText(message2);
            tv_message2.setVisibility(message2 == null ? View.GONE : View.VISIBLE);
            if (btnOkText != null) {
                tv_btn_ok.setText(btnOkText);
            }
            tv_btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A supplied listener replaces dismissal, so the dialog stays open unless the
                    // listener dismisses it itself.
                    if (btnOkClickListener != null) {
                        btnOkClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
