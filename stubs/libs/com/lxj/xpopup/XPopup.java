/*
 * Stand-in written for this project: replaces the XPopup library's entry class (com.lxj.xpopup.XPopup),
 * which no reachable registry serves. Only the builder options and popup kinds the app calls are here;
 * the popups are plain android.app.Dialog windows.
 */
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.PopupInfo;
import com.lxj.xpopup.impl.CenterListPopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

public class XPopup {

    public static class Builder {
        private final Context context;
        private final PopupInfo info = new PopupInfo();

        public Builder(Context context) {
            this.context = context;
        }

        /** false: the back key does not close the popup. */
        public Builder dismissOnBackPressed(boolean dismiss) {
            info.dismissOnBackPressed = dismiss;
            return this;
        }

        /** true: a touch outside the popup closes it. */
        public Builder dismissOnTouchOutside(boolean dismiss) {
            info.dismissOnTouchOutside = dismiss;
            return this;
        }

        /** false: the popup stays open after confirm/select; the caller dismisses it. */
        public Builder autoDismiss(boolean autoDismiss) {
            info.autoDismiss = autoDismiss;
            return this;
        }

        /** true: the input field takes the focus and the soft keyboard opens with the popup. */
        public Builder autoOpenSoftInput(boolean open) {
            info.autoOpenSoftInput = open;
            return this;
        }

        public Builder setPopupCallback(SimpleCallback callback) {
            info.callback = callback;
            return this;
        }

        public InputConfirmPopupView asInputConfirm(String title, String content, String inputContent, String hint,
                                                    OnInputConfirmListener confirmListener, OnCancelListener cancelListener) {
            return new InputConfirmPopupView(context, info, title, content, inputContent, hint, confirmListener, cancelListener);
        }

        public CenterListPopupView asCenterList(String title, String[] data, int[] iconIds, int checkedPosition,
                                                OnSelectListener selectListener) {
            return new CenterListPopupView(context, info, title, data, iconIds, checkedPosition, selectListener);
        }
    }
}
