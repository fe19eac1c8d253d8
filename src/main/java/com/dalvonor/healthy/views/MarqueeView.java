/*
 * Shows a list of text lines one at a time. setData builds one single-line TextView for each line,
 * and each view scrolls sideways in a marquee when its text is too wide. When there are two or
 * more lines, the ViewFlipper fades from one to the next every three seconds. Text size and colour
 * are read once in the constructor from the layout's android:textSize and android:textColor, and
 * setData applies them to every view it builds.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * 滚动消息条：每条消息一行，过长时横向跑马灯滚动；多条消息时一条接一条轮流显示
 */
public class MarqueeView extends ViewFlipper {

    /**
     * How long each line stays on screen before the next one fades in, in milliseconds.
     */
    private static final int FLIP_INTERVAL = 3000;
    // 读取布局里的 android:textSize 和 android:textColor（属性 id 按升序）
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

    /**
     * Held in pixels. The default is 14sp converted with the display density, so setData must pass
     * this value with COMPLEX_UNIT_PX or it would be scaled a second time.
     */
    private float textSize;
    /**
     * Opaque dark grey in ARGB, kept when the layout gives no textColor.
     */
    private int textColor = 0xFF333333;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            // Index 0 and 1 follow the order of ATTRS. getDimension already returns pixels, which
            // matches the unit of the default.
            textSize = a.getDimension(0, textSize);
            textColor = a.getColor(1, textColor);
            a.recycle();
        }
        setFlipInterval(FLIP_INTERVAL);
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
    }

    /**
     * 设置要显示的消息
     */
    public void setData(List<String> data) {
        // Stopping and clearing first makes each call replace the shown lines rather than add to
        // them. Null data leaves the view empty and not flipping.
        stopFlipping();
        removeAllViews();
        if (data == null) {
            return;
        }
        for (String line : data) {
            TextView tv = new TextView(getContext());
            tv.setText(line);
            tv.setTextColor(textColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 keeps a long line scrolling for as long as it is shown.
            tv.setMarqueeRepeatLimit(-1);
            tv.setSelected(true); // 选中后才会跑马灯
            addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // A single line is never flipped; only two or more lines start the timer.
        if (data.size() > 1) {
            startFlipping();
        }
    }
}
