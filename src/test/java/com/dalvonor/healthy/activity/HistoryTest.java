/*
 * Checks the temperature history screens against the test server. Records are seeded through the
 * server's add endpoints, the history is opened from the family list's popup, and paging is driven
 * by real touch drags on the ListView. The first answer shows ten heads, newest first, with a
 * loading footer. A drag past the bottom asks for the next page, and when a page comes back short
 * or empty the footer goes away, so a further drag only toasts "no more". A failed page shows an
 * error toast and is asked for again on the next drag. Tapping a head opens its readings.
 */
package com.dalvonor.healthy.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.TempRecordHead;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A member's record heads 10 a page, more at the bottom, "no more" at the end; a record's readings. */
public class HistoryTest extends AppTestBase {

    /** A member on the server with n measurements, the i-th started at 08:0i; returns its famId. */
    private static String memberWithRecords(String name, int n) throws Exception {
        String famId = FamilyTest.memberOnServer(name);
        // The minute is i in both times, so heads sort by i; with n = 15 the newest start is
        // 08:15:00 and the oldest 08:01:00.
        for (int i = 1; i <= n; i++) {
            String start = String.format("2024-05-01 08:%02d:00", i);
            // The update time is 50 seconds after the start, e.g. 08:05:00 becomes 08:05:50; i
            // starts at 1, so ":00" never occurs in the minute.
            post("tempCtrl/addTempApp.do", "devId", "1", "userId", "1", "famId", famId, "tempTimeTodegree", "60",
                    "tempCreateTime", start, "tempUpdateTime", start.replace(":00", ":50"));
        }
        return famId;
    }

    private static TemperatureRecordsHeadActivity openHistory(FamilyListActivity host, int member) {
        return Robolectric.buildActivity(TemperatureRecordsHeadActivity.class,
                FamilyTest.popupChoice(host, member, R.id.tv_query_temperature_history)).setup().get();
    }

    private static int rows(ListView list) {
        // Once footers exist, ListView wraps its adapter and the count includes them, so they are
        // subtracted to count data rows only; there are zero rows until the first answer sets an
        // adapter.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The user drags the list far up and lets go without a fling. */
    private static void dragUp(ListView list) {
        // Runs pending layout and posted work first, so the list has a size and a stable state
        // before the drag starts.
        shadowOf(getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The drag starts near the bottom, horizontally centred, so every move stays inside the
        // view.
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            // Thirty moves of 100 px every 20 ms scroll far past the end of any page.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 100, 0));
        }
        // The finger lifts where the last move was, 1960 ms later, so the release velocity is
        // about zero and no fling follows.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - 3000, 0));
        // Lets the scroll callbacks run, which may post the next page request.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void recordHeadsPageByPageAndAReadingsList() throws Exception {
        loginSeedUser();
        String famId = memberWithRecords("李四", 15);
        for (String[] reading : new String[][]{{"08:15:10", "36.6"}, {"08:15:20", "37.9"}}) {
            // Both readings go to the newest head, which is the first row shown.
            post("tempCtrl/addTempDetailApp.do", "tempId", "15" /* the newest */, "famId", famId,
                    "detectionTime", "2024-05-01 " + reading[0], "temperatureValue", reading[1]);
        }
        TemperatureRecordsHeadActivity heads = openHistory(FamilyTest.familyHost(1), 0);
        assertEquals("李四", ((TextView) heads.findViewById(R.id.tv_name)).getText().toString());
        ListView list = (ListView) heads.findViewById(R.id.listview_temp_record);
        waitFor("first page", () -> rows(list) == 10);
        // Row 0 is the newest head, confirming the newest-first order.
        assertEquals("2024-05-01 08:15:00", ((TempRecordHead) list.getItemAtPosition(0)).getTempCreateTime());
        assertEquals(1, list.getFooterViewsCount());

        dragUp(list);
        waitFor("second page", () -> rows(list) == 15);
        // After the second page of five rows, position 14 is the oldest head.
        assertEquals("2024-05-01 08:01:00", ((TempRecordHead) list.getItemAtPosition(14)).getTempCreateTime());
        waitFor("footer removed", () -> list.getFooterViewsCount() == 0);
        dragUp(list);
        // The end was already reached, so this drag only toasts and adds no rows.
        assertEquals(heads.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(0);
        Intent record = shadowOf(heads).getNextStartedActivity();
        Map<?, ?> first = firstReading(record);
        assertEquals("2024-05-01 08:15:10", first.get("time"));
        assertEquals("36.6℃", first.get("value"));
        // readings are stored in ℃ and shown in the user's unit
        new SharedPreferencesUtils(heads).setTemperatureUnit("℉");
        // 36.6 ℃ × 9/5 + 32 = 97.88, shown with one decimal as 97.9 ℉.
        assertEquals("97.9℉", firstReading(record).get("value"));
    }

    /** Opens the record's readings (two of them); returns the first. */
    private static Map<?, ?> firstReading(Intent record) throws Exception {
        TemperatureRecordDetailsActivity details = Robolectric.buildActivity(TemperatureRecordDetailsActivity.class,
                record).setup().get();
        ListView readings = (ListView) details.findViewById(R.id.listview_temp_detail);
        waitFor("readings", () -> readings.getAdapter() != null);
        assertEquals(2, readings.getAdapter().getCount());
        return (Map<?, ?>) readings.getAdapter().getItem(0);
    }

    @Test
    public void noRecordsAndExactlyOneFullPage() throws Exception {
        loginSeedUser();
        memberWithRecords("空", 0);
        memberWithRecords("十", 10);
        FamilyListActivity host = FamilyTest.familyHost(2);

        TemperatureRecordsHeadActivity none = openHistory(host, 0);
        ListView empty = (ListView) none.findViewById(R.id.listview_temp_record);
        // An empty first answer still sets an adapter and drops the footer, which is how the test
        // knows the answer arrived.
        waitFor("empty answer", () -> empty.getAdapter() != null && empty.getFooterViewsCount() == 0);
        assertEquals(View.VISIBLE, none.findViewById(R.id.emptyview).getVisibility());

        // the second page is empty ("HasNoTemp"): that is the end, too
        TemperatureRecordsHeadActivity ten = openHistory(host, 1);
        ListView list = (ListView) ten.findViewById(R.id.listview_temp_record);
        waitFor("first page", () -> rows(list) == 10);
        dragUp(list);
        waitFor("footer removed", () -> list.getFooterViewsCount() == 0);
        // The empty second page adds no rows; only the footer goes.
        assertEquals(10, rows(list));
        dragUp(list);
        assertEquals(ten.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLaterPageThatFailedIsAskedForAgain() throws Exception {
        loginSeedUser();
        memberWithRecords("李四", 15);
        TemperatureRecordsHeadActivity heads = openHistory(FamilyTest.familyHost(1), 0);
        ListView list = (ListView) heads.findViewById(R.id.listview_temp_record);
        waitFor("first page", () -> rows(list) == 10);
        // The base URL is static shared state; pointing it at local port 1 makes the next page
        // request fail to connect.
        GeneralHttpConnector.baseURL = "http://127.0.0.1:1/";
        dragUp(list);
        // String.valueOf covers the null returned before any toast; startsWith allows for text
        // after the message.
        waitFor("network error", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(heads.getString(R.string.obtain_temp_detail_error)));
        // Restores the server address so that the retry, and later tests, reach the test server.
        GeneralHttpConnector.baseURL = server.baseUrl();
        dragUp(list);
        // The retry loads the five remaining heads, so the failed request did not count as a
        // loaded page.
        waitFor("second page", () -> rows(list) == 15);
    }
}
