/*
 * Stand-in written for this project: replaces the XPopup library's listener
 * com.lxj.xpopup.interfaces.OnCancelListener (the cancel button of a confirm popup).
 */
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
