/*
 * Stand-in written for this project: replaces the XPopup library's popup callback
 * (com.lxj.xpopup.interfaces.SimpleCallback). onCreated() runs once the popup's views exist,
 * before the popup is first shown.
 */
package com.lxj.xpopup.interfaces;

public class SimpleCallback {
    public void onCreated() {
    }
}
