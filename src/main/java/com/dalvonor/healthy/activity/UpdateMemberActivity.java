/*
 * Reuses the AddMemberActivity form to edit an existing member. onCreate fills the inherited
 * fields from the Family passed as "selectFamily" and reveals the delete button. Saving and
 * deleting both go through the inherited request call with the member's famId added.
 * dealwithResult then broadcasts the matching success event and closes the screen, or shows the
 * failure text.
 */
package com.dalvonor.healthy.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyToaskUtils;

import java.util.Arrays;

import okhttp3.FormBody;

/**
 * 编辑家庭成员（extra "selectFamily"）：保存成功发送UpdateFamilySuccessBroadcast，
 * 确认删除成功发送DeleteFamilySuccessBroadcast，之后关闭界面。
 */
public class UpdateMemberActivity extends AddMemberActivity {
    private Family selectFamily;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectFamily = (Family) getIntent().getSerializableExtra("selectFamily");
        tv_title.setText(R.string.screens_update_member);
        et_name.setText(selectFamily.getFamName());
        // Any sex text other than the localized female string, null included, selects male.
        radiogroup_sex.check(getString(R.string.screens_female).equals(selectFamily.getFamSex()) ? R.id.rbtn_female : R.id.rbtn_male);
        tv_birthday.setText(selectFamily.getFamBirthday());
        et_height.setText(selectFamily.getFamHeight());
        et_weight.setText(selectFamily.getFamWeight());
        // The blood type is matched by exact text against the resource array. If it is not there,
        // indexOf returns -1 and the spinner keeps its default selection.
        int bloodTypePosition = Arrays.asList(getResources().getStringArray(R.array.screens_blood_types)).indexOf(selectFamily.getFamBloodType());
        if (bloodTypePosition >= 0) {
            spinner_blood_type.setSelection(bloodTypePosition);
        }
        btn_delete.setVisibility(View.VISIBLE);
        // Clicks on delete are handled by this class's onClick; every other view is passed on to
        // the parent's handler.
        btn_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_delete) {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.reminder)
                    .setMessage(R.string.screens_confirm_delete_member)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Deletion runs only after the positive button is pressed, and famId
                            // is the only field sent.
                            request("familyCtrl/delFamilyApp.do", new FormBody.Builder().add("famId", selectFamily.getFamId()));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void save(FormBody.Builder form) {
        // Adding famId to the form the parent built turns the add request into an update of this
        // member.
        request("familyCtrl/updFamilyApp.do", form.add("famId", selectFamily.getFamId()));
    }

    @Override
    protected void dealwithResult(String result) {
        // Either success string broadcasts its event and closes the screen. Any other reply,
        // including a failed delete, is shown after the update-failure text.
        if ("UpdateSuccess".equals(result)) {
            BroadcastUtil.sendBrocast(mContext, BroadcastUtil.UpdateFamilySuccessBroadcast);
            finish();
        } else if ("DeleteSuccess".equals(result)) {
            BroadcastUtil.sendBrocast(mContext, BroadcastUtil.DeleteFamilySuccessBroadcast);
            finish();
        } else {
            MyToaskUtils.showTopToask(mContext, getString(R.string.screens_update_member_faile) + result);
        }
    }
}
