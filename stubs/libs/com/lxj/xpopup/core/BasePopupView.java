/*
 * Stand-in written for this project: replaces the XPopup library's popup base class
 * (com.lxj.xpopup.core.BasePopupView). A popup here is an android.app.Dialog whose content view the
 * subclass builds in code; the Builder options map to the dialog's back key and outside-touch handling.
 */
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public abstract class BasePopupView {
    protected final Context context;
    protected final PopupInfo popupInfo;
    protected Dialog dialog;

    protected BasePopupView(Context context, PopupInfo popupInfo) {
        this.context = context;
        this.popupInfo = popupInfo;
    }

    /** Builds the popup's content; called once, on the first show(). */
    protected abstract View onCreateContent();

    public BasePopupView show() {
        if (dialog == null) {
            dialog = new Dialog(context) {
                @Override
                public void onBackPressed() {
                    if (popupInfo.dismissOnBackPressed) {
                        super.onBackPressed();
                    }
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(onCreateContent());
            dialog.setCanceledOnTouchOutside(popupInfo.dismissOnTouchOutside);
            // 视图已创建
            if (popupInfo.callback != null) {
                popupInfo.callback.onCreated();
            }
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
