/*
 * Shows three insurance web pages as swipeable ViewPager pages with a three-dot indicator. The
 * page view and its WebViews are built once and cached in fields, so later onCreateView calls
 * return the same view after detaching it from any old parent. MyOnPagerChange keeps the dots and
 * webViewSelected in step with the visible page, and doBackWebView and isFragmentBack act on that
 * selected page's history.
 */
package com.dalvonor.healthy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.adapter.MyViewPagerAdpter;

import java.util.ArrayList;

/**
 * 保险
 */
public class InsuranceFragment extends Fragment {

    private Context mContext;
    private View view;
    private ViewPager viewPagerInsurance;
    /**
     * List order is page order: position 0 is webView1, which matches v_point0.
     */
    private ArrayList<View> list;

    private View v_point0;
    private View v_point1;
    private View v_point2;

    private WebView webView1;
    private WebView webView2;
    private WebView webView3;
    private WebView webViewSelected;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext=getActivity();
        // Built only on the first call; the fragment keeps this view across view-destroy cycles.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_fragment_insurance, container, false);
            Log.e("jdoe", "InsuranceFragment--->");
            v_point0=view.findViewById(R.id.v_point0);
            v_point1 = view.findViewById(R.id.v_point1);
            v_point2= view.findViewById(R.id.v_point2);
            viewPagerInsurance=view.findViewById(R.id.viewPagerInsurance);
            //初始化webview
            webView1 = initWebView(mContext,"https://www.heiniubao.com/activity/chongtymjj1");
            webView2 = initWebView(mContext,"https://www.heiniubao.com/activity/chongtympa1");
            webView3 = initWebView(mContext,"https://www.heiniubao.com/activity/chongtymzj2");

            list=new ArrayList<>();
            list.add(webView1);
            list.add(webView2);
            list.add(webView3);
            MyViewPagerAdpter adpter = new MyViewPagerAdpter(list);
            viewPagerInsurance.setAdapter(adpter);
            viewPagerInsurance.addOnPageChangeListener(new MyOnPagerChange());
            // Page 0 is selected explicitly, so the pager starts on webView1.
            viewPagerInsurance.setCurrentItem(0);
            // 首页不会触发onPageSelected，需手动指定当前webview
            webViewSelected = webView1;
        }

        // A cached view may still be attached to the container from an earlier call, and a View
        // can have only one parent, so it is removed before being returned again.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    private View getContentView() {
        return view;
    }

    @Override
    public void onDestroy() {
        // All three WebViews are created in the same block, so checking webView1 alone is enough
        // before destroying them.
        if (webView1 != null) {
            webView1.destroy();
            webView2.destroy();
            webView3.destroy();
        }
        super.onDestroy();
    }

    /**
     * viewpager滑动监听器
     */
    class MyOnPagerChange implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The dots and the selected WebView are updated together here, so back navigation
            // follows the page the user swiped to.
            changeSelectPoint(position);
            webViewSelected=(WebView) list.get(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * 改变选择点
     *
     * @param selectCurrent 当前选中的页
     */
    private void changeSelectPoint(int selectCurrent) {
        // Only positions 0 to 2 exist; any other value leaves the dots unchanged.
        switch (selectCurrent) {
            case 0:
                v_point0.setBackgroundResource(R.drawable.dot_focused_red);
                v_point1.setBackgroundResource(R.drawable.dot_normal);
                v_point2.setBackgroundResource(R.drawable.dot_normal);
                break;
            case 1:
                v_point0.setBackgroundResource(R.drawable.dot_normal);
                v_point1.setBackgroundResource(R.drawable.dot_focused_red);
                v_point2.setBackgroundResource(R.drawable.dot_normal);
                break;
            case 2:
                v_point0.setBackgroundResource(R.drawable.dot_normal);
                v_point1.setBackgroundResource(R.drawable.dot_normal);
                v_point2.setBackgroundResource(R.drawable.dot_focused_red);
                break;
        }
    }

    /**
     * 初始化webview
     */

    private WebView initWebView(Context context, String url) {
        WebView webView = new WebView(context);

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {

            // Loads each requested URL in this same WebView and returns true, which keeps
            // navigation inside the page.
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

        // Cached copies are used even when expired; the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//优先使用缓存:

        return webView;
    }

    /**
     * Requires onCreateView to have run first, because webViewSelected is first set there.
     */
    public void doBackWebView() {
        if (webViewSelected.canGoBack())
            webViewSelected.goBack();
    }

    public boolean isFragmentBack() {
        return webViewSelected.canGoBack();
    }
}
