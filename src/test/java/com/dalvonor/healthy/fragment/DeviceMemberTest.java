/*
 * Drives the thermometer page's member flow against the server through HTTP posts. With no chosen
 * member, start opens a dialog offering to add a new member or oneself, and saving the add-self
 * form creates the first member, which becomes the checked member and owns the next measurement
 * record. A second member posted straight to the server then shows in the head-portrait popup
 * grid. Tapping that member rebinds the checked member locally, the device's bound member and the
 * server's famIsCheck flags. A long press opens the update form without rebinding, and the last
 * cell opens the add form.
 */
package com.dalvonor.healthy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.AddMemberActivity;
import com.dalvonor.healthy.activity.UpdateMemberActivity;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The member a device measures, chosen from the head of the thermometer's page. */
public class DeviceMemberTest extends BleFlow {

    /**
     * Posts a member for user 1 with fixed profile fields and returns the reply's result, which
     * the test then treats as the new member's famId.
     */
    private static String addMember(String name) throws Exception {
        return result(post("familyCtrl/addFamilyApp.do", "userId", "1", "famName", name, "famSex", "0",
                "famBirthday", "2015-06-01", "famHeight", "120", "famWeight", "25", "famBloodType", "A"));
    }

    /**
     * The popup showing before the click is kept so the wait ends only on a newly shown popup, not
     * on one left from an earlier opening; the grid is then taken from that new popup.
     */
    private GridView openMembers(TemperatureFragment page) throws Exception {
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        page.getView().findViewById(R.id.iv_head_portrait).performClick();
        waitFor("member popup", () -> shadowOf(app).getLatestPopupWindow() != before);
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gridview_add_member);
    }

    /**
     * Asks the adapter for a fresh view (no recycled one) and reads its name, so the check needs
     * no laid-out grid.
     */
    private static String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_item_member_name)).getText().toString();
    }

    @Test
    public void firstMemberAskedForThenChosenFromTheServersList() throws Exception {
        loginSeedUser().setUserUnitCode("1001");
        startMain();
        TemperatureFragment page = connect();

        // no member yet: start asks to add the first, as someone new or oneself
        page.getView().findViewById(R.id.btn_start_work).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_add_new).performClick();
        assertNull(next(AddMemberActivity.class).getStringExtra("aim"));
        page.getView().findViewById(R.id.btn_start_work).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.tv_add_self).performClick();
        assertFalse(ask.isShowing());
        Intent addSelf = next(AddMemberActivity.class);
        assertEquals("addSelf", addSelf.getStringExtra("aim"));
        // The form is built from the very intent main sent, so it carries the addSelf aim; the
        // wait on isFinishing ends once saving is done.
        AddMemberActivity form = Robolectric.buildActivity(AddMemberActivity.class, addSelf).setup().get();
        form.findViewById(R.id.btn_save).performClick();
        waitFor("self added", form::isFinishing);
        // Handing RESULT_OK back to main for the add-self intent is what leads to the checked
        // member being loaded, awaited next.
        shadowOf(main).receiveResult(addSelf, Activity.RESULT_OK, null);
        // the first member is the chosen one, so the next start makes a record under it
        waitFor("self loaded", () -> FamilyDao.findIsCheckFamily(main) != null);
        String first = FamilyDao.findIsCheckFamily(main).getFamId();
        page.getView().findViewById(R.id.btn_start_work).performClick();
        waitFor("measurement record", () -> !new SharedPreferencesUtils(app).getTempId().isEmpty());
        // Exactly one record head exists on the server for the first member, proving the start
        // after adding was made under it.
        assertEquals(1, new JSONObject(post("tempCtrl/selTempHeadByFamIdPage.do", "famId", first, "num", "1")).getJSONArray("result").length());
        // A second click ends the measurement before members are switched.
        page.getView().findViewById(R.id.btn_start_work).performClick();

        String second = addMember("王五");
        GridView grid = openMembers(page);
        // Three cells: both members in the server's order, then the add-member cell last.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("张三", cell(grid, 0));
        assertEquals("王五", cell(grid, 1));
        assertEquals(main.getString(R.string.data_add_member), cell(grid, 2));

        // Position 1 picks 王五; the rebinding is awaited after the popup is dismissed.
        grid.performItemClick(null, 1, 1);
        shadowOf(app).getLatestPopupWindow().dismiss();
        waitFor("member bound", () -> second.equals(FamilyDao.findIsCheckFamily(main).getFamId()));
        assertEquals(second, FamilyDao.findIsCheckFamily(main).getFamId());
        assertEquals(second, BluetoothDevicesDao.findDeviceByDeviceMac(main, MAC).getBindFamId());
        // Every member row on the server is checked: the chosen one has famIsCheck "1", each other
        // one "0".
        JSONArray onServer = new JSONObject(post("familyCtrl/selFamilyUserByUserId.do", "userId", "1")).getJSONArray("result");
        for (int i = 0; i < onServer.length(); i++) {
            JSONObject fam = onServer.getJSONObject(i);
            assertEquals(fam.getString("famId").equals(second) ? "1" : "0", fam.getString("famIsCheck"));
        }

        grid = openMembers(page);
        // A long press on position 0 opens the update form for the first member and closes the
        // popup; after the main looper runs, the device is still bound to the second member.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Intent update = next(UpdateMemberActivity.class);
        assertNotNull(update);
        assertEquals(first, ((Family) update.getSerializableExtra("selectFamily")).getFamId());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        shadowOf(getMainLooper()).idle();
        assertEquals(second, BluetoothDevicesDao.findDeviceByDeviceMac(main, MAC).getBindFamId());

        grid = openMembers(page);
        // Position 2 is the trailing add cell, so it opens the add form and closes the popup.
        grid.performItemClick(null, 2, 2);
        assertNotNull(next(AddMemberActivity.class));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }
}
