/*
 * Draws a battery icon from one state field, power, which setPower clamps to 0..100 before
 * requesting a redraw. onMeasure asks for 30x14 dp unless the parent imposes a size. On each draw,
 * onDraw lays out the frame, the cap and the level fill inside the padding.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 横向的电池图标：外框加电池头，里面按电量（0~100）填充，电量低时用红色
 */
public class BatteryView extends View {

    /**
     * Defaults to 100, so a view never given a level draws a full bar.
     */
    private int power = 100;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFF666666);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 设置电量
     * @param power 0~100
     */
    public void setPower(int power) {
        this.power = Math.max(0, Math.min(100, power));
        invalidate();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the wanted size unless the spec is EXACTLY, or AT_MOST with a smaller
        // limit.
        setMeasuredDimension(resolveSize((int) dp(30), widthMeasureSpec), resolveSize((int) dp(14), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = dp(1.5f);
        // Edges are inset by half the stroke width because a stroke is centred on its path;
        // without the inset, the frame would be clipped at the view's edges.
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        float bottom = getHeight() - getPaddingBottom() - stroke / 2;
        float right = getWidth() - getPaddingRight() - stroke / 2;
        // The cap is one twelfth of the frame width but at least 2dp; for example, 120px across
        // gives a 10px cap.
        float capWidth = Math.max(dp(2), (right - left) / 12);
        float bodyRight = right - capWidth;
        // When padding leaves no room for the body, nothing is drawn.
        if (bodyRight <= left || bottom <= top) {
            return;
        }
        framePaint.setStrokeWidth(stroke);
        // 外框
        rect.set(left, top, bodyRight, bottom);
        canvas.drawRoundRect(rect, dp(2), dp(2), framePaint);
        // 电池头
        float capTop = top + (bottom - top) / 4;
        float capBottom = bottom - (bottom - top) / 4;
        fillPaint.setColor(0xFF666666);
        canvas.drawRect(bodyRight, capTop, right, capBottom, fillPaint);
        // 电量
        float gap = stroke + dp(1);
        float innerWidth = bodyRight - left - 2 * gap;
        // Power of 20 or less switches to the low colour. For example, power 50 with innerWidth
        // 80px fills 40px from the left edge.
        fillPaint.setColor(power <= 20 ? 0xFFE53935 : 0xFF4CAF50);
        if (power > 0 && innerWidth > 0) {
            canvas.drawRect(left + gap, top + gap, left + gap + innerWidth * power / 100f, bottom - gap, fillPaint);
        }
    }
}
