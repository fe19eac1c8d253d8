/*
 * Stand-in written for this project: replaces the XPopup library's popup options holder
 * (com.lxj.xpopup.core.PopupInfo); it carries the XPopup.Builder settings to the popup.
 */
package com.lxj.xpopup.core;

import com.lxj.xpopup.interfaces.SimpleCallback;

public class PopupInfo {
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    public boolean autoDismiss = true;
    public boolean autoOpenSoftInput = false;
    public SimpleCallback callback;
}
