/*
 * Stand-in written for this project: replaces the XPopup library's listener
 * com.lxj.xpopup.interfaces.OnSelectListener (a row picked in a list popup).
 */
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
