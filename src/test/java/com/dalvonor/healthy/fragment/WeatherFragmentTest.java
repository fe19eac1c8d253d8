/*
 * Hosts WeatherFragment in a plain activity and feeds it places. A GPS fix goes through
 * LocationUtils' AMap client, whose Geocoder is preset to answer with a given province and city.
 * The first test checks the stored city, current temperature, cold-index text, five forecasts and
 * a ticking clock, then the city picked in the dialog, then a city the weather service has no data
 * for. The second shows that a location attempt without permission keeps the stored city and sends
 * no success broadcast.
 */
package com.dalvonor.healthy.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.LocationUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A location fix stores the city and the hosted weather page follows it; the city picker; an unknown city. */
public class WeatherFragmentTest extends AppTestBase {

    /**
     * Set by each test before the helpers below read views from it.
     */
    private AppCompatActivity host;

    private TextView text(int id) {
        return host.findViewById(id);
    }

    /**
     * Number of forecast rows, read from the prediction list's adapter.
     */
    private int forecasts() {
        return ((ListView) host.findViewById(R.id.listview_prediction)).getAdapter().getCount();
    }

    /** A GPS fix at the given place, through LocationUtils' client; the Geocoder answers with the city. */
    private void locate(double lat, double lon, String province, String city) throws Exception {
        // The client's Geocoder is a private field, so reflection reaches it to preset the single
        // address it returns; the client is started before the fix is simulated on the location
        // manager.
        AMapLocationClient client = LocationUtils.getLocationClient(host);
        Field field = AMapLocationClient.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(province);
        address.setLocality(city);
        address.setAddressLine(0, province + city);
        shadowOf((Geocoder) field.get(client)).setFromLocation(Collections.singletonList(address));
        client.startLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    @Test
    public void locationFixPickerAndUnknownCity() throws Exception {
        // Fine location is granted before hosting, so the fix path runs instead of the error path
        // checked in the second test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views exist for the helpers.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WeatherFragment()).commitNow();

        locate(23.13, 113.26, "广东省", "广州市");
        // Waits for both the located city and all five forecasts, as the weather arrives after the
        // city.
        waitFor("weather of the located city", () -> "广州市".equals(text(R.id.tv_city).getText().toString()) && forecasts() == 5);
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(host);
        assertEquals("广州市", prefs.getCity());
        assertEquals("27℃", text(R.id.tv_current_temperature).getText().toString());
        assertTrue(text(R.id.tv_ganmao).getText().toString().startsWith(host.getString(R.string.cold_index) + "各项气象条件适宜"));
        String clock = text(R.id.tv_today).getText().toString();
        // The clock reads yyyy-MM-dd HH:mm:ss and must change while waiting, so it ticks.
        assertTrue(clock, clock.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        waitFor("clock ticking", () -> !clock.equals(text(R.id.tv_today).getText().toString()));

        // city picker: 浙江 / 杭州, OK
        host.findViewById(R.id.linlayout_city).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_province)).setSelection(1);
        shadowOf(host.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.spinner_city)).setSelection(0);
        shadowOf(host.getMainLooper()).idle();
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("weather of the picked city", () -> "杭州".equals(text(R.id.tv_city).getText().toString())
                && "18℃".equals(text(R.id.tv_current_temperature).getText().toString()));
        assertEquals(5, forecasts());

        // a fix in a city the weather service does not know
        locate(35.68, 139.69, "东京都", "新宿区");
        // Unknown city: the no-data text fills the cold-index field, the located district still
        // shows and the forecast list empties.
        waitFor("no weather data", () -> host.getString(R.string.no_obtain_weather_data).equals(text(R.id.tv_ganmao).getText().toString()));
        assertEquals("新宿区", text(R.id.tv_city).getText().toString());
        assertEquals(0, forecasts());
    }

    @Test
    public void aFailedLocationKeepsTheStoredPlace() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(host);
        // savetCity is the stored place the failed attempt must leave alone.
        prefs.savetCity("广州市");
        // no location permission: the client answers with an error result, not a fix
        LocationUtils.getLocationClient(host).startLocation();
        shadowOf(host.getMainLooper()).idle();
        assertEquals("广州市", prefs.getCity());
        // No broadcast carries the location-success action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(intent -> BroadcastUtil.GetLocationSuccessBrocast.equals(intent.getAction())));
    }
}
