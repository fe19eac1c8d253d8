/*
 * Cuts the text of an EditText to at most n digits after the decimal point and moves the cursor to
 * the end.
 */
package com.dalvonor.healthy.utils;

import android.widget.EditText;

/**
 * EditText输入工具
 */
public class EditTextUtil {

    /**
     * 小数点后最多保留n位，多出的部分去掉
     */
    public static void keepTwoDecimals(EditText editText, int n) {
        String text = editText.getText().toString();
        int dot = text.indexOf('.');
        // Example with n = 2 and "3.14159": dot is 1, and 7 - 1 - 1 = 5 exceeds 2, so substring(0,
        // 4) keeps "3.14". Text with no dot is left unchanged.
        if (dot >= 0 && text.length() - dot - 1 > n) {
            String kept = text.substring(0, dot + n + 1);
            editText.setText(kept);
            editText.setSelection(kept.length());
        }
    }
}
