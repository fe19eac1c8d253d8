/*
 * Stand-in written for this project: replaces the XPopup library's listener
 * com.lxj.xpopup.interfaces.OnInputConfirmListener (confirm of an input popup, with the typed text).
 */
package com.lxj.xpopup.interfaces;

public interface OnInputConfirmListener {
    void onConfirm(String text);
}
