/*
 * Lists every temperature reading of one measurement session. onCreate shows a loading dialog and
 * requests the details by the "tempId" extra, and ServerAnswerCallBack posts the reply to
 * MyHandler. analyzeJson then turns that reply into time/value rows for a two-line SimpleAdapter.
 * The "selectFamily" extra only supplies the name in the header and may be absent. Values arrive
 * in Celsius, are converted when the stored unit preference calls for it, and always get the unit
 * appended.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次测温的全部体温（extras "selectFamily"、"tempId"），温度按当前单位显示
 */
public class TemperatureRecordDetailsActivity extends AppCompatActivity {
    private Context mContext;
    private ListView listview_temp_detail;
    private AlertDialog loadingDialog;
    private MyHandler myHandler;
    private final int HandDetailResult = 1, HandShowToask = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_record_details);
        getSupportActionBar().hide();
        mContext = this;
        myHandler = new MyHandler();
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_temperature_record_details);
        Family selectFamily = (Family) getIntent().getSerializableExtra("selectFamily");
        if (selectFamily != null) {
            ((TextView) findViewById(R.id.tv_name)).setText(selectFamily.getFamName());
        }
        listview_temp_detail = (ListView) findViewById(R.id.listview_temp_detail);
        // The empty view shows while no adapter is set and again when the parsed list has no rows.
        listview_temp_detail.setEmptyView(findViewById(R.id.emptyview));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.screens_please_wait), true, false);
        loadingDialog.show();
        // The extra is read with get and String.valueOf, so a tempId put as a number or as a
        // string both work.
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "tempCtrl/selTempDetailByTempId.do",
                new FormBody.Builder().add("tempId", String.valueOf(getIntent().getExtras().get("tempId"))).build(),
                new ServerAnswerCallBack(mContext, myHandler, HandDetailResult, HandShowToask));
    }

    /**
     * 解析[{detectionTime, temperatureValue(℃)}]，"HasNoTemp"为空列表
     */
    private ArrayList<Map<String, String>> analyzeJson(String result) throws JSONException {
        // Each element becomes a map whose "time" and "value" keys match the adapter's from array.
        // The unit preference is read once per call.
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        // This marker reply means there are no readings: the empty list is returned, so the empty
        // view appears instead of a parse error.
        if ("HasNoTemp".equals(result)) {
            return rows;
        }
        String unit = new SharedPreferencesUtils(mContext).getTemperatureUnit();
        JSONArray array = new JSONArray(result);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String value = object.getString("temperatureValue");
            // Only when the saved unit equals this escaped symbol is the text parsed and
            // converted; otherwise the server's text is shown unchanged. Non-numeric text throws
            // NumberFormatException, which the handler catches.
            if ("\u2109".equals(unit)) {
                value = MyTextUtils.centigradeToFahrenheit(Double.parseDouble(value));
            }
            Map<String, String> row = new HashMap<>();
            row.put("time", object.getString("detectionTime"));
            // The unit is appended with no separator, so a value of 36.5 shows as 36.5 followed
            // directly by the unit symbol.
            row.put("value", value + unit);
            rows.add(row);
        }
        return rows;
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is dismissed for both message types, success and error alike.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case HandDetailResult:
                    try {
                        // A reply that is neither the marker nor a JSON array of objects with both
                        // keys lands in the catch below, and the list keeps its previous state or
                        // the empty view.
                        listview_temp_detail.setAdapter(new SimpleAdapter(mContext, analyzeJson(msg.obj.toString()),
                                android.R.layout.simple_list_item_2, new String[]{"time", "value"},
                                new int[]{android.R.id.text1, android.R.id.text2}));
                    } catch (JSONException | NumberFormatException e) {
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.screens_request_wrong) + e.getMessage());
                    }
                    break;
                case HandShowToask:
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
            }
        }
    }
}
