/*
 * Stand-in written for this project. It replaces the ruler widget library "com.zkk.view.rulerview"
 * (not served by any reachable registry); only the members DeviceSettingActivity uses are here.
 * A horizontal ruler between min and max in the given steps; the value under the centre mark is the current
 * value. Dragging moves it step by step and reports each new value to the OnValueChangeListener.
 */
package com.zkk.view.rulerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RulerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private static final int STEPS_PER_MAJOR = 10; // 每 10 小格一个长刻度并标数字

    private float minValue = 0f;
    private float maxValue = 100f;
    private float stepValue = 1f;
    private float value = 0f;
    private OnValueChangeListener listener;

    private float lastX;
    private float dragOffset; // 拖动中未满一格的像素
    private final float stepWidth; // 每一小格的像素宽
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        stepWidth = dp(10);
        tickPaint.setColor(0xFF999999);
        tickPaint.setStrokeWidth(dp(1));
        textPaint.setColor(0xFF666666);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint.setColor(0xFF29ABE2);
        indicatorPaint.setStrokeWidth(dp(3));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 设置刻度尺
     * @param current 当前值
     * @param min     最小值
     * @param max     最大值
     * @param step    每小格的步进值
     */
    public void setValue(float current, float min, float max, float step) {
        this.minValue = min;
        this.maxValue = max;
        this.stepValue = step > 0 ? step : 1f;
        this.dragOffset = 0;
        changeValue(stepIndex(current));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    private int stepCount() {
        return Math.round((maxValue - minValue) / stepValue);
    }

    private int stepIndex(float v) {
        int index = Math.round((v - minValue) / stepValue);
        return Math.max(0, Math.min(stepCount(), index));
    }

    private float valueAt(int index) {
        // 去掉浮点误差，例如 36.499996 -> 36.5
        return Math.round((minValue + index * stepValue) * 1000f) / 1000f;
    }

    private void changeValue(int index) {
        value = valueAt(index);
        if (listener != null) {
            listener.onValueChange(value);
        }
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                dragOffset = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // 手指左移，刻度向左走，数值变大
                dragOffset += lastX - event.getX();
                lastX = event.getX();
                int steps = (int) (dragOffset / stepWidth);
                if (steps != 0) {
                    dragOffset -= steps * stepWidth;
                    int index = stepIndex(value);
                    int newIndex = Math.max(0, Math.min(stepCount(), index + steps));
                    if (newIndex != index) {
                        changeValue(newIndex);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float bottom = getHeight() - getPaddingBottom();
        float top = getPaddingTop();
        float longTick = (bottom - top) * 0.5f;
        float shortTick = longTick * 0.5f;
        int current = stepIndex(value);
        int half = (int) (centerX / stepWidth) + 1;
        int count = stepCount();
        canvas.drawLine(0, bottom, getWidth(), bottom, tickPaint);
        for (int i = Math.max(0, current - half); i <= Math.min(count, current + half); i++) {
            float x = centerX + (i - current) * stepWidth - dragOffset;
            boolean major = i % STEPS_PER_MAJOR == 0;
            canvas.drawLine(x, bottom, x, bottom - (major ? longTick : shortTick), tickPaint);
            if (major) {
                canvas.drawText(format(valueAt(i)), x, bottom - longTick - dp(4), textPaint);
            }
        }
        canvas.drawLine(centerX, bottom, centerX, top, indicatorPaint);
    }

    private String format(float v) {
        if (v == Math.round(v)) {
            return String.valueOf(Math.round(v));
        }
        return String.valueOf(Math.round(v * 10f) / 10f);
    }
}
