/*
 * Shows an agree/decline prompt whose message text has two tappable titles, each opening
 * UseTermsActivity; the privacy title passes a title and body as extras, the other passes none.
 * Pressing either button closes the dialog and sends the caller's Handler an empty message,
 * DIALOG_ARGEE or DIALOG_NONUSE, so the owner decides what happens next. The views and the styled
 * text are set up in onCreate, which runs when the dialog is first created.
 */
package com.dalvonor.healthy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.UseTermsActivity;

public class ArgeementDialog extends Dialog implements View.OnClickListener {

    /**
     * Message codes delivered as the what of an empty message, so whoever owns the Handler must
     * switch on these same values.
     */
    public final static int DIALOG_ARGEE = 1;
    public final static int DIALOG_NONUSE = 2;

    private TextView mArgeeTv;
    private TextView mNonuseTv;
    private TextView mMsgTv;
    private Context mContext;
    /**
     * Supplied by the caller and not owned here; it must be non-null by the time a button is
     * pressed, because onClick sends to it without a check.
     */
    private Handler mHandler;

    public ArgeementDialog(Context context, int themeResId, Handler handler) {
        super(context, themeResId);
        mContext = context;
        this.mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agre);
        initView();
    }

    private void initView() {
        mArgeeTv = (TextView) findViewById(R.id.dialog_argee);
        mNonuseTv = (TextView) findViewById(R.id.dialog_nonuse);
        mMsgTv = (TextView) findViewById(R.id.dialog_msg);
        mArgeeTv.setOnClickListener(this);
        mNonuseTv.setOnClickListener(this);
        setTextStyle();
    }

    private void setTextStyle() {
        // 创建一个 SpannableStringBuilder对象
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The string resource must contain both bracketed titles searched for below, because each
        // span range starts at the indexOf result and ends at that result plus the title length.
        String msg = mContext.getString(R.string.dialog_privacy_msg);
        builder.append(msg);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 处理点击事件
                Intent intent = new Intent(mContext, UseTermsActivity.class);
                // Starts the terms screen with no extras, unlike the privacy link below, which
                // supplies title and msg.
                mContext.startActivity(intent);
            }

        };

        ClickableSpan clickableSpan_privacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 处理点击事件
                Intent intent = new Intent(mContext, UseTermsActivity.class);
                intent.putExtra("title", mContext.getString(R.string.use_privacy));
                intent.putExtra("msg", mContext.getString(R.string.use_privacy_msg));
                mContext.startActivity(intent);
            }

        };

        //括号里为需要点击的文字
        builder.setSpan(clickableSpan, msg.indexOf("《服务协议》"), msg.indexOf("《服务协议》") + "《服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(clickableSpan_privacy, msg.indexOf("《隐私政策》"), msg.indexOf("《隐私政策》") + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mMsgTv.setText(builder);

        // Each link range ends up with three spans: the click handler, this span that sets the
        // paint to the link color with no underline, and a fixed-color span.
        NoUnderlineSpan protocolSpan = new NoUnderlineSpan();
        NoUnderlineSpan privacySpan = new NoUnderlineSpan();
        //括号里为需要点击的文字
        builder.setSpan(protocolSpan, msg.indexOf("《服务协议》"), msg.indexOf("《服务协议》") + "《服务协议》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(privacySpan, msg.indexOf("《隐私政策》"), msg.indexOf("《隐私政策》") + "《隐私政策》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#007FE2"));
        ForegroundColorSpan colorSpanPrivacy = new ForegroundColorSpan(Color.parseColor("#007FE2"));
        builder.setSpan(colorSpan, msg.indexOf("《服务协议》"), msg.indexOf("《服务协议》") + "《服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(colorSpanPrivacy, msg.indexOf("《隐私政策》"), msg.indexOf("《隐私政策》") + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //下面两个缺一不可
        mMsgTv.setMovementMethod(LinkMovementMethod.getInstance());
        mMsgTv.setText(builder);
    }

    @Override
    public void onClick(View view) {
        // Dismisses before notifying, so the dialog is already closing when the Handler's owner
        // acts on the choice.
        dismiss();
        switch (view.getId()) {
            case R.id.dialog_argee:
                mHandler.sendEmptyMessage(DIALOG_ARGEE);
                break;
            case R.id.dialog_nonuse:
                mHandler.sendEmptyMessage(DIALOG_NONUSE);
                break;
        }
    }

    /**
     * Inner, non-static class, so each instance holds the dialog; it overrides UnderlineSpan's
     * drawing to use the link color and turn the underline off.
     */
    class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
