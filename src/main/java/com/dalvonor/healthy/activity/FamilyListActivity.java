/*
 * Hosts FamilyFragment under a title bar whose back arrow closes the screen.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.fragment.FamilyFragment;

/**
 * 家庭成员列表（FamilyFragment）。添加、修改、删除成员后，FamilyFragment收到对应广播会重新下载列表，
 * 所以这里不再处理添加成员界面的返回结果。
 */
public class FamilyListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_list);
        // The layout carries its own title and back arrow, so the action bar is hidden.
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_family_members);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.framelayout_family, new FamilyFragment()).commit();
        }
    }
}
