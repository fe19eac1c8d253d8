/*
 * Shows the family members stored in the local FamilyDao table and keeps that table in step with
 * the server. Add, update and delete broadcasts make MyHandler fetch the user's members over HTTP
 * (message 1). The result string (message 2) replaces the local table in analyzeJson, message 7
 * reloads the ListView from the table, and failures become a centered toast (message 3). Tapping a
 * row opens a popup menu at the bottom that dims the window, and its dismiss listener restores
 * full opacity through message 5. The receiver is registered once and unregistered in onDestroy.
 */
package com.dalvonor.healthy.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.AddMemberActivity;
import com.dalvonor.healthy.activity.TemperatureRecordsHeadActivity;
import com.dalvonor.healthy.activity.UpdateMemberActivity;
import com.dalvonor.healthy.adapter.FamilyListViewAdapter;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyFragment extends Fragment implements View.OnClickListener {

    private Context mContext;
    private View view;
    private ImageView iv_add_family;
    private ListView listview_family;
    private FamilyListViewAdapter familyListViewAdapter;//adapter
    private ArrayList<Family> familyList;
    private PopupWindow popupWindow;

    private SharedPreferencesUtils preferencesUtils;


    private MyHandler myHandler;
    private MyBroadcastReceiver receiver;
    /**
     * Holds the last result field from the server; it is set in onSuccess just before being
     * forwarded as message 2.
     */
    private String getFamResult = "";

    /**
     * HandChangeBackgroudAlpha and HandFreshListView sit in MyHandler's switch beside the literal
     * codes 1, 2 and 3, so a new message code must avoid 1, 2, 3, 5 and 7.
     */
    private final int HandChangeBackgroudAlpha = 5;
    /**
     * Request code for AddMemberActivity; it is passed to the activity's startActivityForResult,
     * so the result goes to the hosting activity's onActivityResult and not to this fragment.
     */
    private final int GoToAddMemberRequestCode = 6;
    private final int HandFreshListView = 7;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        // Created here on the main thread, so its messages, including those posted from network
        // callbacks and from the dismiss thread, are handled on the UI thread.
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        view = inflater.inflate(R.layout.layout_fragment_family, container, false);
        initView();
        // onCreateView can run again after the view is torn down, but the receiver lives until
        // onDestroy, so it is registered only once.
        if (receiver == null) {
            registerReceiver();
        }

        // The initial contents come from the local table, so the list shows stored members before
        // any server fetch.
        familyList = FamilyDao.queryFamily(mContext, "");
        familyListViewAdapter = new FamilyListViewAdapter(mContext, familyList);
        listview_family.setAdapter(familyListViewAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //初始化布局
    private void initView() {
        iv_add_family = (ImageView) view.findViewById(R.id.iv_add_family);
        listview_family = (ListView) view.findViewById(R.id.listview_family);
        iv_add_family.setOnClickListener(this);
        listview_family.setOnItemClickListener(new FamilyListItemClick());
    }


    /**
     * listview中家庭成员点击监听器
     */
    class FamilyListItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // position indexes familyList directly, which is the same list the adapter was built
            // from.
            showMenuPopupWindow(familyList.get(position));
        }
    }

    /**
     * 显示菜单的popupwindow
     */
    private void showMenuPopupWindow(Family selectFamily) {
        // A second tap while a menu is showing is ignored rather than stacking popups.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        final View contentView = getLayoutInflater().inflate(
                R.layout.layout_opera_family_popupwindow,
                null);

        TextView tv_query_temperature_history = (TextView) contentView
                .findViewById(R.id.tv_query_temperature_history);
        TextView tv_update_family = (TextView) contentView.findViewById(R.id.tv_update_family);
        TextView tv_delete_family = (TextView) contentView.findViewById(R.id.tv_delete_family);
        TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        tv_query_temperature_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(mContext, TemperatureRecordsHeadActivity.class);
                // putExtra with a Family compiles only because Family is Serializable or
                // Parcelable; the started screen receives a marshalled copy of the row.
                intent.putExtra("selectFamily", selectFamily);
                startActivity(intent);
            }
        });
        tv_update_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(getContext(), UpdateMemberActivity.class);
                intent.putExtra("selectFamily", selectFamily);
                startActivity(intent);
            }
        });
        tv_delete_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // A background drawable together with setFocusable(true) lets the back key and touches
        // outside close the popup, which then fires the dismiss listener.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.Popupwindow);

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The vertical offset is the negated screen y of the fragment's root view; a root whose
        // top is 200 px down the screen gives an offset of -200.
        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 0, -location[1]);
        popupWindow.setOnDismissListener(new PopupWindownDismissListener());
        //设置屏幕透明
        backgroundAlpha(0.5f);
    }

    class PopupWindownDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            // The worker thread does not touch the window itself; it only posts message 5 with 1f,
            // and MyHandler applies the alpha on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyHandlerUtils.handSendObjectMsg(myHandler, HandChangeBackgroudAlpha, 1f);
                }
            }).start();
        }
    }

    //更改屏幕背景透明
    public void backgroundAlpha(float bgAlpha) {
        // Changes the whole activity window, not just this fragment: the alpha is 0.5f while the
        // menu is open and 1f after it closes.
        final WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getActivity().getWindow().setAttributes(lp);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onDestroy() {
        // receiver is null only if onCreateView never ran.
        if (receiver != null)
            mContext.unregisterReceiver(receiver);
        super.onDestroy();
    }

    //注册广播
    private void registerReceiver() {
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Each of the first three actions triggers a server fetch, while
        // DownloadFamilyFinishBroadcast only reloads the list from the local table.
        filter.addAction("com.dalvonor.healthy.AddFamilySuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.UpdateFamilySuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.DeleteFamilySuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
        mContext.registerReceiver(receiver, filter);
    }


    /**********************************网络请求**************************************************************/
    /**
     * 查询家庭成员信息
     */
    public void selFamilyUserByUserId(Context context, String userId) {
        String url = "familyCtrl/selFamilyUserByUserId.do";
        // Posts userId as a form field; the outcome reaches the UI only as MyHandler message 2
        // (the result string) or message 3 (toast text with the error appended).
        RequestBody requestBody = new FormBody.Builder()
                .add("userId", userId)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(context, url, requestBody, new GeneralHttpCallBack() {
            @Override
            public void onFaile(int response) {
                Log.e("main", "onFaile: " + response);
                MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_faile) + response);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without a result field throws JSONException and is reported as
                    // message 3 instead.
                    getFamResult = jsonObject.getString("result");
                    MyHandlerUtils.handSendStringMsg(myHandler, 2, getFamResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_wrong) + e.getMessage());
                }
            }

            @Override
            public void onError(String response) {
                Log.e("main", "onError: " + response);
                MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_error) + response);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    // 解析json
    public void analyzeJson(String json) {
        // "HasNoFamily" (no member left on the server) empties the local table. Parsing runs before the delete, so
        // unparsable JSON keeps the old rows.
        if (!"HasNoFamily".equals(json)) {
            try {
                ArrayList<Family> familyList = (ArrayList<Family>) SomeUtil.getObjList(json, Family.class);
                FamilyDao.deleteFamily(mContext, "");
                FamilyDao.insertAllFamily(mContext, familyList);
                // This broadcast reaches this fragment's own receiver, which queues another list
                // reload besides the one that message 2 already queues.
                BroadcastUtil.sendBrocast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
            } catch (Exception e) {
                Log.e("main", "analyzeJson: " + e.getMessage());
            }
        } else {
            FamilyDao.deleteFamily(mContext, "");
        }
    }
    /**********************************网络请求**************************************************************/


    /**
     * 点击事件
     * @param view 被点击的控件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add_family:
                Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                getActivity().startActivityForResult(intent, GoToAddMemberRequestCode);
                break;
        }
    }

    /**
     * mainHandler
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages 1 and 2 form a chain: 1 sends the request, the success callback posts 2,
            // and 2 rewrites the table and then posts 7 to redraw.
            switch (msg.what) {
                case 1:// 获取家庭信息
                    selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
                    break;
                case 2:// 解析家庭信息并刷新列表
                    analyzeJson(msg.obj.toString());
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    break;
                case 3:
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                case HandChangeBackgroudAlpha:
                    // obj must be a Float; the dismiss thread posts 1f through handSendObjectMsg.
                    backgroundAlpha((Float) msg.obj);
                    break;
                case HandFreshListView:
                    // Cleared and refilled in place rather than reassigned, so the adapter, which
                    // was constructed with this list object, sees the new rows after
                    // notifyDataSetChanged.
                    familyList.clear();
                    familyList.addAll(FamilyDao.queryFamily(mContext, ""));
                    familyListViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }


    /**
     * 业务更新广播
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All three change actions map to the same fetch message 1.
            if (action.equals("com.dalvonor.healthy.AddFamilySuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            } else if (action.equals("com.dalvonor.healthy.UpdateFamilySuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            } else if (action.equals("com.dalvonor.healthy.DeleteFamilySuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            } else if (action.equals("com.dalvonor.healthy.DownloadFamilyFinishBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            }
        }
    }
}
