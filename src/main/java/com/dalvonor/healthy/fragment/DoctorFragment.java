/*
 * Hosts a single WebView that is created on the first onCreateView, returned again on later calls,
 * keeps navigation inside itself, and is destroyed with the fragment. doBackWebView and
 * isFragmentBack expose its history and need onCreateView to have run first, because both use
 * webView without a null check.
 */
package com.dalvonor.healthy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 医生
 */
public class DoctorFragment extends Fragment {

    private Context mContext;

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        if (webView == null) {
            webView = initWebView(mContext, "https://www.chunyuyisheng.com/cooperation/partner_volunteer/home/?partner=YOUR_PARTNER_ID&dalvonor=1");
        }
        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * 初始化webview
     */

    private WebView initWebView(Context context, String url) {
        WebView webView = new WebView(context);

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {

            // Loads every requested URL in this same WebView and returns true so the system does
            // not hand the URL to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //设置即将跳转的url在本webview内加载
                webView.loadUrl(url);
                //return true是拦截url
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }
        });

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);//设置是否加载JS

        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to the
        // network only when no copy exists.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//优先使用缓存:

        return webView;
    }

    /**
     * Steps back one page only when history exists, so a call on the first page has no effect.
     */
    public void doBackWebView() {
        if (webView.canGoBack())
            webView.goBack();
    }

    public boolean isFragmentBack() {
        return webView.canGoBack();
    }

}
