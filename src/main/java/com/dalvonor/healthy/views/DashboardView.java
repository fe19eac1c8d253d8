/*
 * Gauge view whose scale depends on the temperature unit stored through SharedPreferencesUtils.
 * initView picks the range and tick layout and resets the pointer, and rotatePointer animates
 * currentValue toward a new reading. On each frame, the current value is broadcast as one-decimal
 * text only when that text differs from lastSent, and the view redraws; onDraw uses currentValue
 * for the filled arc and the pointer. A new rotatePointer cancels the running animation, which
 * then sends nothing more, and starts from wherever the pointer stopped.
 */
package com.dalvonor.healthy.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 温度仪表盘：圆弧、刻度和指针。
 * rotatePointer() 让指针从当前值转到新值，转动过程中把显示的数值（一位小数）用广播
 * "com.dalvonor.healthy.changeTemperatureNumber" 发出去（带 deviceMacTag 和 temperature），
 * 温度页的大号数字只靠这个广播更新；最后的数值一定会发出。
 */
public class DashboardView extends View {

    /**
     * Canvas angles run clockwise from three o'clock, so 135 is lower left and the 270-degree
     * sweep ends at 45 (lower right), leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135f; // 圆弧起点（左下）
    private static final float SWEEP_ANGLE = 270f; // 圆弧跨度

    /**
     * Put into every broadcast as deviceMacTag, so it should be set before rotatePointer.
     */
    private String deviceMacTag = "";
    private String unit = "\u2103";
    private float minValue;
    private float maxValue;
    private float majorStep; // 长刻度（带数字）的间隔
    private int minorCount;  // 两个长刻度之间的小格数
    private float currentValue; // 指针当前所指的值
    private ValueAnimator animator;
    /**
     * Reset to null by initView, so the first value after a reset is always sent.
     */
    private String lastSent;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFFE0E0E0);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(0xFF29ABE2);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(0xFF999999);
        textPaint.setColor(0xFF666666);
        textPaint.setTextAlign(Paint.Align.CENTER);
        pointerPaint.setColor(0xFFE53935);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        // Called from the constructor, so the scale matches the stored unit before the first draw.
        initView();
    }

    public void setDeviceMacTag(String deviceMacTag) {
        this.deviceMacTag = deviceMacTag;
    }

    /**
     * 重新读取温度单位，重设表盘范围（℃ 32~43，℉ 90~110），指针回到起点
     */
    public void initView() {
        // Cancelling first stops a running animation from moving the pointer after the reset; its
        // end handler then sends nothing.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        unit = new SharedPreferencesUtils(getContext()).getTemperatureUnit();
        // Any unit other than the ℉ string, null included, gets the ℃ scale: 11 steps of 1 with 5
        // minor ticks each, against 10 steps of 2 with 4 for ℉.
        if ("\u2109".equals(unit)) {
            minValue = 90f;
            maxValue = 110f;
            majorStep = 2f;
            minorCount = 4;
        } else {
            minValue = 32f;
            maxValue = 43f;
            majorStep = 1f;
            minorCount = 5;
        }
        currentValue = minValue;
        lastSent = null;
        invalidate();
    }

    /**
     * 指针转到 value（与当前单位一致的温度值）
     */
    public void rotatePointer(float value) {
        if (animator != null) {
            animator.cancel();
        }
        final float target = value;
        // Starting from currentValue rather than the previous target lets an interrupted rotation
        // continue from where the pointer actually is.
        final ValueAnimator anim = ValueAnimator.ofFloat(currentValue, target);
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values are not clamped here. A reading outside the range is broadcast as it is,
                // while angleOf pins the pointer to the nearest end.
                currentValue = (Float) animation.getAnimatedValue();
                String text = oneDecimal(currentValue);
                // 中间值只在变化时发送
                if (!text.equals(lastSent)) {
                    sendTemperature(text);
                }
                invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // A cancelled ValueAnimator still calls onAnimationEnd after onAnimationCancel, and
            // this flag lets the end handler tell the two cases apart.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 被新的转动取代时不发送旧目标值
                if (canceled) {
                    return;
                }
                // Setting the exact target and sending unconditionally ensures the final value
                // goes out even when the last frame already sent the same text, and even for a
                // zero-length move.
                currentValue = target;
                sendTemperature(oneDecimal(target));
                invalidate();
                // The field is cleared only while it still refers to this animation, so a newer
                // one stored meanwhile is not lost.
                if (animator == anim) {
                    animator = null;
                }
            }
        });
        animator = anim;
        anim.start();
    }

    private void sendTemperature(String text) {
        // lastSent is recorded so that update frames can skip sending repeated text.
        lastSent = text;
        BroadcastUtil.sendBrocastPutValue(getContext(), BroadcastUtil.ChangeTemperatureNumberBroadcast,
                "deviceMacTag", deviceMacTag, "temperature", text);
    }

    private static String oneDecimal(float v) {
        // Going through Float.toString rounds the decimal digits that are printed rather than the
        // float's binary expansion; for example, 36.25f becomes "36.3" with HALF_UP.
        return new BigDecimal(Float.toString(v)).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float angleOf(float v) {
        // For example, on the ℃ scale 37.5 gives 135 + 5.5/11*270 = 270 degrees, which points
        // straight up.
        float clamped = Math.max(minValue, Math.min(maxValue, v));
        return START_ANGLE + (clamped - minValue) / (maxValue - minValue) * SWEEP_ANGLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 220dp square unless the parent constrains it.
        int size = (int) dp(220);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        float stroke = dp(8);
        // Subtracting the whole stroke keeps the thick arc inside the view. If the view is too
        // small for any radius, nothing is drawn.
        float radius = Math.min(w, h) / 2 - stroke;
        if (radius <= 0) {
            return;
        }
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // The coloured arc sweeps from the start angle to the pointer's angle.
        canvas.drawArc(arcRect, START_ANGLE, angleOf(currentValue) - START_ANGLE, false, progressPaint);

        // 刻度和数字
        textPaint.setTextSize(radius / 9);
        // Math.round absorbs float error in the division. The ℃ scale gives 11 majors and 55
        // ticks; ℉ gives 10 majors and 40 ticks.
        int majors = Math.round((maxValue - minValue) / majorStep);
        int ticks = majors * minorCount;
        float outer = radius - stroke;
        for (int i = 0; i <= ticks; i++) {
            boolean major = i % minorCount == 0;
            // Ticks are spaced evenly over the sweep, and the float SWEEP_ANGLE keeps the division
            // from being an integer one.
            double rad = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / ticks);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            float inner = outer - (major ? dp(12) : dp(6));
            tickPaint.setStrokeWidth(major ? dp(2) : dp(1));
            canvas.drawLine(cx + outer * cos, cy + outer * sin, cx + inner * cos, cy + inner * sin, tickPaint);
            if (major) {
                float tr = inner - textPaint.getTextSize();
                // i / minorCount is integer division, exact here because major ticks fall on
                // multiples of minorCount. For example, ℉ tick 8 gives 90 + 2*2 = 94.
                int label = Math.round(minValue + i / minorCount * majorStep);
                // Lowering the baseline by a third of the text size roughly centres each label
                // vertically on its point.
                canvas.drawText(String.valueOf(label), cx + tr * cos, cy + tr * sin + textPaint.getTextSize() / 3, textPaint);
            }
        }
        canvas.drawText(unit, cx, cy + radius / 2, textPaint);

        // 指针
        double rad = Math.toRadians(angleOf(currentValue));
        float len = radius * 0.65f;
        pointerPaint.setStrokeWidth(dp(4));
        canvas.drawLine(cx, cy, cx + len * (float) Math.cos(rad), cy + len * (float) Math.sin(rad), pointerPaint);
        canvas.drawCircle(cx, cy, dp(8), pointerPaint);
    }
}
