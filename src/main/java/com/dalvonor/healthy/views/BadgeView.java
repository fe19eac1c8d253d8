/*
 * A small TextView badge that show() attaches beside its target the first time it is called and
 * makes visible on every call. The corner comes from badgePosition, which must be set before the
 * first show() to take effect. Later calls only change visibility, since the badge already has a
 * parent.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 角标：叠在目标控件一角的红底白字小标签。
 * 目标在 RelativeLayout 里时，角标直接加到这个 RelativeLayout 并与目标的边对齐；
 * 否则用一个 FrameLayout 替换目标的位置，把目标和角标都放进去。
 */
public class BadgeView extends TextView {

    /**
     * Any value other than these falls back to top-right, because show() treats it as neither
     * bottom nor left.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private final View target;
    private int badgePosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        // With a 16dp minimum size and an 8dp corner radius, a badge whose text fits in 16dp is
        // drawn as a circle; wider text stretches it into a rounded pill.
        int pad = dp(5);
        setPadding(pad, 0, pad, 0);
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(16));
        setMinHeight(dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE53935);
        bg.setCornerRadius(dp(8));
        setBackground(bg);
    }

    public void setBadgePosition(int position) {
        this.badgePosition = position;
    }

    public void show() {
        // Attaching happens only while the badge has no parent and the target sits in a ViewGroup.
        // In any other case, such as a repeated call, only visibility is set.
        if (getParent() == null && target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            boolean top = badgePosition != POSITION_BOTTOM_LEFT && badgePosition != POSITION_BOTTOM_RIGHT;
            boolean left = badgePosition == POSITION_TOP_LEFT || badgePosition == POSITION_BOTTOM_LEFT;
            if (parent instanceof RelativeLayout) {
                // Relative rules refer to the target by id, so a target without one is given a
                // generated id first.
                if (target.getId() == View.NO_ID) {
                    target.setId(View.generateViewId());
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(top ? RelativeLayout.ALIGN_TOP : RelativeLayout.ALIGN_BOTTOM, target.getId());
                lp.addRule(left ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT, target.getId());
                parent.addView(this, lp);
            } else {
                // The target's index and LayoutParams are read before removal, so the wrapping
                // FrameLayout takes the target's slot and size in the parent while the target
                // fills the container.
                int index = parent.indexOfChild(target);
                ViewGroup.LayoutParams targetParams = target.getLayoutParams();
                parent.removeView(target);
                FrameLayout container = new FrameLayout(getContext());
                container.addView(target, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        (top ? Gravity.TOP : Gravity.BOTTOM) | (left ? Gravity.LEFT : Gravity.RIGHT));
                container.addView(this, lp);
                parent.addView(container, index, targetParams);
            }
        }
        setVisibility(VISIBLE);
    }

    private int dp(float v) {
        // Converts dp to pixels and truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
