/*
 * Exercises the family screens against the test server: FamilyListActivity with its FamilyFragment
 * list, AddMemberActivity and UpdateMemberActivity. Members are created either on the server
 * directly or through the forms. After each save or delete the list reloads from the server, so
 * the tests use waitFor to poll the adapter until the expected names appear. Further tests cover
 * the empty-name check, requests failing with the server stopped, deleting the last member, and a
 * re-created fragment view leaving exactly one receiver registered.
 */
package com.dalvonor.healthy.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.fragment.FamilyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Family members listed, added (also "add self"), updated and deleted through the server. */
public class FamilyTest extends AppTestBase {

    static ListView familyList(Activity host) {
        return (ListView) host.findViewById(R.id.listview_family);
    }

    /**
     * Every adapter item must be a Family. The names keep the adapter's order.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Family) list.getAdapter().getItem(i)).getFamName());
        }
        return names;
    }

    /** Taps a member and then a row of its popup menu; returns the screen the row starts. */
    static Intent popupChoice(Activity host, int position, int rowId) {
        // The popup must close once a row is chosen.
        shadowOf(familyList(host)).performItemClick(position);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(rowId).performClick();
        assertFalse(popup.isShowing());
        // Null when the chosen row started no activity.
        return shadowOf(host).getNextStartedActivity();
    }

    /** The family list with the server's members, as the add/update/delete refresh loads it. */
    static FamilyListActivity familyHost(int members) throws Exception {
        // Opening the list alone does not show server members. The test loads them by calling the
        // fragment's download for user "1" and waits until the count matches.
        FamilyListActivity host = Robolectric.buildActivity(FamilyListActivity.class).setup().get();
        ((FamilyFragment) host.getSupportFragmentManager().findFragmentById(R.id.framelayout_family))
                .selFamilyUserByUserId(host, "1");
        waitFor("members", () -> familyList(host).getAdapter().getCount() == members);
        return host;
    }

    static String memberOnServer(String name) throws Exception {
        // Adds a member straight on the server, bypassing the app. Returns the answer's "result"
        // field.
        return result(post("familyCtrl/addFamilyApp.do", "userId", "1", "famName", name, "famSex", "女",
                "famBirthday", "2015-06-01", "famHeight", "120", "famWeight", "25", "famBloodType", "B"));
    }

    private static void deleteFromMenu(FamilyListActivity host, int position) throws Exception {
        // A member is deleted through the update form's delete button and its confirmation.
        UpdateMemberActivity delete = Robolectric.buildActivity(UpdateMemberActivity.class,
                popupChoice(host, position, R.id.tv_update_family)).setup().get();
        delete.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form finishes only once the server has answered the delete.
        waitFor("deleted", delete::isFinishing);
    }

    private static void save(Activity form) throws Exception {
        form.findViewById(R.id.btn_save).performClick();
        // The form finishes only after the server answers the save successfully.
        waitFor("server answer", form::isFinishing);
    }

    @Test
    public void listAddUpdateAndDeleteThroughTheServer() throws Exception {
        loginSeedUser().setUserBirthday("1990-01-01");
        // This member exists only on the server, so the freshly opened list still counts 0.
        memberOnServer("李四");
        FamilyListActivity host = Robolectric.buildActivity(FamilyListActivity.class).setup().get();
        ListView list = familyList(host);
        assertEquals(0, list.getAdapter().getCount());

        // add: the "+" opens the form; birthday from the date picker
        host.findViewById(R.id.iv_add_family).performClick();
        AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.et_name)).setText("王五");
        add.findViewById(R.id.rbtn_female).performClick();
        add.findViewById(R.id.tv_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 is March and the field shows 2018-03-09.
        picker.updateDate(2018, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted date callback before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2018-03-09", ((TextView) add.findViewById(R.id.tv_birthday)).getText().toString());
        save(add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // the refresh downloads the server's list, so the member added elsewhere shows as well
        waitFor("list refreshed", () -> names(list).equals(Arrays.asList("李四", "王五")));

        // add self: the form comes filled with the user's name and birthday
        AddMemberActivity self = Robolectric.buildActivity(AddMemberActivity.class,
                new Intent(host, AddMemberActivity.class).putExtra("aim", "addSelf")).setup().get();
        assertEquals("张三", ((EditText) self.findViewById(R.id.et_name)).getText().toString());
        assertEquals("1990-01-01", ((TextView) self.findViewById(R.id.tv_birthday)).getText().toString());
        save(self);
        waitFor("self listed", () -> names(list).equals(Arrays.asList("李四", "王五", "张三")));
        // The local table holds the downloaded list in the same order, so index 1 is 王五.
        Family wang = FamilyDao.queryFamily(host, "").get(1);
        assertEquals("女", wang.getFamSex());
        assertEquals("2018-03-09", wang.getFamBirthday());

        // update from the member's menu: the form shows the member, the new name reaches server and list
        UpdateMemberActivity update = Robolectric.buildActivity(UpdateMemberActivity.class,
                popupChoice(host, 1, R.id.tv_update_family)).setup().get();
        EditText name = (EditText) update.findViewById(R.id.et_name);
        assertEquals("王五", name.getText().toString());
        assertTrue(((RadioButton) update.findViewById(R.id.rbtn_female)).isChecked());
        name.setText("王小五");
        save(update);
        waitFor("name updated", () -> names(list).equals(Arrays.asList("李四", "王小五", "张三")));
        // Renaming leaves the birthday as it was.
        assertEquals("2018-03-09", FamilyDao.queryFamily(host, "").get(1).getFamBirthday());

        // Position 0 is 李四, the member added on the server.
        deleteFromMenu(host, 0);
        waitFor("list without 李四", () -> names(list).equals(Arrays.asList("王小五", "张三")));
    }

    @Test
    public void formRefusesEmptyNameAndReportsServerFailure() throws Exception {
        loginSeedUser();
        AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class).setup().get();
        // An empty name is refused with a toast before any request is made.
        add.findViewById(R.id.btn_save).performClick();
        assertEquals(add.getString(R.string.screens_please_input_name), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_name)).setText("王五");
        // With the server stopped, the next save must fail.
        server.stop();
        add.findViewById(R.id.btn_save).performClick();
        // String.valueOf turns a missing toast into "null" rather than throwing.
        waitFor("error shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(add.getString(R.string.screens_request_error)));
        // A failed save keeps the form open and closes the waiting dialog.
        assertFalse(add.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletingTheLastMemberEmptiesTheList() throws Exception {
        loginSeedUser();
        memberOnServer("李四");
        FamilyListActivity host = familyHost(1);
        deleteFromMenu(host, 0);
        waitFor("list empty", () -> familyList(host).getAdapter().getCount() == 0);
    }

    @Test
    public void listTellsAFailedDownload() throws Exception {
        loginSeedUser();
        FamilyListActivity host = Robolectric.buildActivity(FamilyListActivity.class).setup().get();
        server.stop();
        ((FamilyFragment) host.getSupportFragmentManager().findFragmentById(R.id.framelayout_family)).selFamilyUserByUserId(host, "1");
        waitFor("error shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(host.getString(R.string.obtain_family_infos_error)));
    }

    @Test
    public void listKeepsOneReceiverWhenItsViewIsMadeAgain() throws Exception {
        FamilyListActivity host = Robolectric.buildActivity(FamilyListActivity.class).setup().get();
        FamilyFragment family = (FamilyFragment) host.getSupportFragmentManager().findFragmentById(R.id.framelayout_family);
        // Detaching and attaching destroys and re-creates the fragment's view. commitNow applies
        // each change at once.
        host.getSupportFragmentManager().beginTransaction().detach(family).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(family).commitNow();
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Matching on the class-name prefix also counts receivers declared inside
            // FamilyFragment, such as FamilyFragment$1.
            if (receiver.getBroadcastReceiver().getClass().getName().startsWith(FamilyFragment.class.getName())) {
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }
}
