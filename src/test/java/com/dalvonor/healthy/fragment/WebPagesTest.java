/*
 * Hosts InsuranceFragment and DoctorFragment in plain activities and checks their WebViews. The
 * insurance pager holds three pages whose dots follow the current item. Both fragments report a
 * back step only after a link was followed inside a page, and going back moves only that page's
 * WebView. A followed link is simulated by pushing history entries on the shadow WebView and
 * asking its WebViewClient to handle the URL.
 */
package com.dalvonor.healthy.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.os.Looper;
import android.webkit.WebView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The insurance and doctor pages, hosted. Back is asked the way MainActivity.onBackPressed asks:
 * isFragmentBack() then doBackWebView().
 */
public class WebPagesTest extends AppTestBase {

    /**
     * commitNow makes the fragment's view exist by the time the host is returned.
     */
    private static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /**
     * The drawable resource the dot's background was created from, which tells focused from
     * normal.
     */
    private static int dot(AppCompatActivity host, int id) {
        return shadowOf(host.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The pager's WebView showing the given page. */
    private static WebView page(ViewPager pager, String name) {
        // Pages are found by their last loaded URL rather than by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = (WebView) pager.getChildAt(i);
            if (("https://www.heiniubao.com/activity/" + name).equals(shadowOf(web).getLastLoadedUrl())) {
                return web;
            }
        }
        throw new AssertionError("no page " + name + " among " + pager.getChildCount());
    }

    /** A link followed inside the page: loaded in the same WebView, and the page history grows. */
    private static void follow(WebView web, String link) {
        ShadowWebView shadow = shadowOf(web);
        // The current page is pushed first so history has an entry to go back to; the client must
        // take over the link and load it in this same WebView, then the link becomes the newest
        // entry.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(link);
    }

    @Test
    public void insurancePagesDotsAndBack() {
        InsuranceFragment fragment = new InsuranceFragment();
        AppCompatActivity host = host(fragment);
        ViewPager pager = host.findViewById(R.id.viewPagerInsurance);
        assertEquals(3, pager.getAdapter().getCount());
        // No smooth scroll, so the dots switch at once: dot 2 focused, dot 0 normal.
        pager.setCurrentItem(2, false);
        assertEquals(R.drawable.dot_focused_red, dot(host, R.id.v_point2));
        assertEquals(R.drawable.dot_normal, dot(host, R.id.v_point0));
        pager.setCurrentItem(1, false);
        // The looper runs so the pages around item 1 are in place before the three WebViews are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView[] webs = {page(pager, "chongtymjj1"), page(pager, "chongtympa1"), page(pager, "chongtymzj2")};
        assertEquals(R.drawable.dot_focused_red, dot(host, R.id.v_point1));
        assertEquals(R.drawable.dot_normal, dot(host, R.id.v_point2));

        assertFalse(fragment.isFragmentBack());
        follow(webs[1], "https://www.heiniubao.com/activity/next");
        assertTrue(fragment.isFragmentBack());
        // Back goes to the current page only: one goBack on webs[1], none on webs[0], and its URL
        // returns to chongtympa1, leaving no further back step.
        fragment.doBackWebView();
        assertEquals(1, shadowOf(webs[1]).getGoBackInvocations());
        assertEquals(0, shadowOf(webs[0]).getGoBackInvocations());
        assertEquals("https://www.heiniubao.com/activity/chongtympa1", webs[1].getUrl());
        assertFalse(fragment.isFragmentBack());
    }

    @Test
    public void doctorPageLoadsInPlaceAndGoesBack() {
        DoctorFragment fragment = new DoctorFragment();
        host(fragment);
        WebView web = (WebView) fragment.getView();
        // The doctor fragment's view is the WebView itself, opened on the partner home page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.chunyuyisheng.com/cooperation/partner_volunteer/home/"));
        assertFalse(fragment.isFragmentBack());
        follow(web, "https://www.chunyuyisheng.com/doctor/1");
        assertTrue(fragment.isFragmentBack());
        fragment.doBackWebView();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(fragment.isFragmentBack());
    }
}
