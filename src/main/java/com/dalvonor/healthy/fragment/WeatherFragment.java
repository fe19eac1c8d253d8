/*
 * Shows the weather for one city: the current date and time, the temperature, a cold-index text
 * and a forecast list. It also lets the user pick another city from a top-anchored dialog with
 * province and city spinners. onCreateView builds the view once, parses the province list from
 * province.json, starts a one-second clock and requests weather for the city saved in preferences.
 * getWeatherInfos sends the HTTP request; its callback stores the temperature and cold-index text
 * in fields and posts the forecast JSON to MyHandler, which updates the views. A location
 * broadcast and the dialog's OK button both call getWeatherInfos again, and onDestroy cancels the
 * timer and unregisters the receiver.
 */
package com.dalvonor.healthy.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.adapter.CitySpinnerAdapter;
import com.dalvonor.healthy.adapter.ProvinceSpinnerAdapter;
import com.dalvonor.healthy.adapter.WeatherListViewItemAdapter;
import com.dalvonor.healthy.entity.City;
import com.dalvonor.healthy.entity.Forecast;
import com.dalvonor.healthy.entity.Province;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.FileUtils;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends Fragment implements View.OnClickListener {

    private Context mContext;
    /**
     * Kept across onCreateView calls, so the layout is inflated and the data loaded only the first
     * time the fragment builds its view.
     */
    private View view;
    /**
     * City whose weather was last requested; it is set before the response arrives, so it holds
     * even when the request fails.
     */
    private String selectedCityName;
    private TextView tv_city, tv_today, tv_current_temperature, tv_ganmao;
    private ListView listview_prediction;
    private LinearLayout linlayout_city;
    private Spinner spinner_province;
    private Spinner spinner_city;
    private ArrayList<City> cityList;
    private ArrayList<Province> provinceList;
    private List<Forecast> forecastList;
    private WeatherListViewItemAdapter weatherAdapter;
    /**
     * Message codes for MyHandler; they only need to be distinct, and each is sent through
     * MyHandlerUtils with a string payload.
     */
    private final int HandGetWeatherInfoSuccess = 1;
    private final int HandGetWeatherInfoFail = 2;
    private final int HandChangeCurrentTime = 3;
    private final int HandGetLocationFreshView = 4;
    private MyHandler myHandler;
    private Timer changeTimeTimer;
    private ImageView iv_insurance, iv_close_insurance;
    private RelativeLayout rel_insurance;
    /**
     * When true, the next province selection puts the city spinner at selectedCityPosition instead
     * of 0. It is cleared after that first selection, so later province changes start at the first
     * city.
     */
    private  boolean isSetOtherPosition = false;
    /**
     * Indexes into provinceList and that province's city list, set by setSelectCityPosition. They
     * start at 0 and keep their old values when no city matches.
     */
    private int selectedProvincePosition;
    private int selectedCityPosition;
    /**
     * Holds the city spinner's current choice; it becomes selectedCityName only when OK is
     * pressed, so cancelling leaves the shown city unchanged.
     */
    private String selectedCityNameTemp;
    /**
     * Filled by the HTTP callback before the success message is sent and read by MyHandler; the
     * message itself carries only the forecast JSON.
     */
    private String ganmaoStr, currentTemp;
    private MyBroadcastReceiver receiver;
    private SharedPreferencesUtils preferencesUtils;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // On a second call the cached view is reused, and the weather is not fetched again here.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_fragment_weather, container, false);
            Log.e("devtag", "WeatherFragment--->");
            mContext = getActivity();
            preferencesUtils = new SharedPreferencesUtils(mContext);
            // The handler must exist before registerReceiver, because the receiver posts to it. A
            // Handler built with no Looper binds to the calling thread's Looper, which here is the
            // main thread.
            myHandler = new MyHandler();
            forecastList = new ArrayList<>();
            registerReceiver();
            // initView must run before setAdapter below, because it assigns listview_prediction.
            initView();


            provinceList = FileUtils.parseCityData(FileUtils.getProvinceJson(mContext, "province.json"));
            // The adapter wraps forecastList itself, so the handler refreshes the list by clearing
            // and refilling that same list and then calling notifyDataSetChanged.
            weatherAdapter = new WeatherListViewItemAdapter(mContext, forecastList);
            listview_prediction.setAdapter(weatherAdapter);
            changeTime();
            getWeatherInfos(preferencesUtils.getCity());
        }
        // A reused view may still sit in its old container, and Android throws when a view that
        // already has a parent is added again, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    /**
     * Matches on the first two characters only: for example, a name starting with the same two
     * characters as a list entry selects the first such entry, scanning province by province. A
     * name shorter than two characters makes substring throw; the exception is logged and the scan
     * moves on to the next province.
     */
    private void setSelectCityPosition(String selectCityName) {
        for (int i = 0; i < provinceList.size(); i++) {
            int j = 0;
            try {
                for (; j < provinceList.get(i).getCityList().size(); j++) {
                    if (selectCityName.substring(0, 2).equals(provinceList.get(i).getCityList().get(j).getName().substring(0, 2))) {
                        selectedProvincePosition = i;
                        selectedCityPosition = j;
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("main", "setSelectCityPosition: 选择城市截取出错" + e.getMessage());
            }
        }

    }

    private void showChoiceCityDialog(final Context context) {
        // The position is worked out before the spinners get their adapters, so the first
        // selection callback can use it.
        setSelectCityPosition(selectedCityName);
        isSetOtherPosition = true;
        final Dialog dialog = new Dialog(context, R.style.time_dialog);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_select_province_city, null);
        Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // If the city spinner never reported a choice, selectedCityNameTemp keeps its
                // earlier value.
                selectedCityName = selectedCityNameTemp;
                getWeatherInfos(selectedCityName);
            }
        });
        spinner_province = (Spinner) dialogView.findViewById(R.id.spinner_province);
        spinner_city = (Spinner) dialogView.findViewById(R.id.spinner_city);

        ProvinceSpinnerAdapter provincelistAdapter = new ProvinceSpinnerAdapter(mContext, provinceList);
        spinner_province.setAdapter(provincelistAdapter);
        // A Spinner reports its initial selection through onItemSelected once laid out, so this
        // triggers ProvinceSpinnerSelectedListener. That fills the city spinner and uses
        // selectedCityPosition while isSetOtherPosition is true.
        spinner_province.setSelection(selectedProvincePosition);

        spinner_province.setOnItemSelectedListener(new ProvinceSpinnerSelectedListener());

        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.TOP);
        dialogWindow.setWindowAnimations(R.style.top_updown);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // With gravity TOP and full screen width, the dialog spans the top of the screen.
        params.width = displayMetrics.widthPixels;//设置dialog的宽度为当前手机屏幕的宽度
        dialogWindow.setAttributes(params);
        dialog.show();
    }


    @Override
    public void onDestroy() {
        // Cancelling stops the self-rescheduling clock task; nulling the field lets a later
        // changeTime create a new Timer.
        if (changeTimeTimer != null) {
            changeTimeTimer.cancel();
            changeTimeTimer = null;
        }
        if (receiver != null) {
            // Registered on the same context in registerReceiver, so it is unregistered here on
            // that context.
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroy();

    }

    private void initView() {
        tv_city = (TextView) view.findViewById(R.id.tv_city);
        tv_today = (TextView) view.findViewById(R.id.tv_today);
        tv_current_temperature = (TextView) view.findViewById(R.id.tv_current_temperature);
        tv_ganmao = (TextView) view.findViewById(R.id.tv_ganmao);
        linlayout_city = (LinearLayout) view.findViewById(R.id.linlayout_city);
        rel_insurance = (RelativeLayout) view.findViewById(R.id.rel_insurance);
        iv_insurance = (ImageView) view.findViewById(R.id.iv_insurance);
        iv_insurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SomeUtil.openBrowser(mContext, "https://www.heiniubao.com/activity/chongtymbsb1");
            }
        });
        iv_close_insurance = (ImageView) view.findViewById(R.id.iv_close_insurance);
        iv_close_insurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_insurance.setVisibility(View.GONE);
            }
        });
        listview_prediction = (ListView) view.findViewById(R.id.listview_prediction);

        linlayout_city.setOnClickListener(this);
        // Sets the clock text at once; the timer refreshes it each second after that.
        tv_today.setText(MyDateUtils.getDateTimeNow(""));
    }

    /**
     * Schedules one task a second from now, and each task schedules the next, so the clock ticks
     * about once per second on the Timer's own thread.
     */
    private void changeTime() {
        if (changeTimeTimer == null) {
            changeTimeTimer = new Timer();
        }
        changeTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread must not touch views, so the update is posted to MyHandler,
                // which changes tv_today.
                MyHandlerUtils.handSendStringMsg(myHandler, HandChangeCurrentTime, "");
                changeTime();
            }
        }, 1000);
    }

    private void getWeatherInfos(String city) {
        selectedCityName = city;
        tv_city.setText(city);
        final String url = GeneralHttpConnector.weatherURL + "?city=" + city;
        GeneralHttpConnector.getRequestResult(url, new GeneralHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // Reads the data object by re-parsing its string form. A missing key or bad
                    // JSON throws JSONException, and the failure message is sent instead.
                    JSONObject dataJsonObj = new JSONObject(responseJson.get("data").toString());
                    ganmaoStr = dataJsonObj.get("ganmao").toString();
                    currentTemp = dataJsonObj.get("wendu").toString();
                    // The fields above are written before this message is sent, so the handler
                    // sees the matching temperature and cold-index text.
                    MyHandlerUtils.handSendStringMsg(myHandler, HandGetWeatherInfoSuccess, dataJsonObj.get("forecast").toString());
                } catch (JSONException e) {
                    Log.e("main", "onSuccess: getWeatherInfos--" + e.getMessage());
                    MyHandlerUtils.handSendStringMsg(myHandler, HandGetWeatherInfoFail, "");

                }
            }

            @Override
            public void onFaile(int errorCode) {
                Log.e("main", "onFaile: code==" + errorCode);
                MyHandlerUtils.handSendStringMsg(myHandler, HandGetWeatherInfoFail, "");
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(String exceptionMess) {
                Log.e("main", "onError:exectionMess==" + exceptionMess);
                MyHandlerUtils.handSendStringMsg(myHandler, HandGetWeatherInfoFail, "");

            }
        });

    }

    /**
     * Handles every view change that comes from the timer, the HTTP callbacks and the broadcast
     * receiver.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case HandChangeCurrentTime:
                    tv_today.setText(MyDateUtils.getDateTimeNow(""));
                    break;
                case HandGetWeatherInfoSuccess:
                    try {
                        // The list is replaced, not appended to, so a forecast from an earlier
                        // city does not remain.
                        forecastList.clear();
                        // trim()去除字符两端空格
                        forecastList.addAll(SomeUtil.getObjList(msg.obj.toString().trim(), Forecast.class));
                        weatherAdapter.notifyDataSetChanged();

                        tv_current_temperature.setText(currentTemp + "℃");
                        tv_ganmao.setText(getString(R.string.cold_index) + ganmaoStr);
                    } catch (Exception e) {
                        Log.e("main", "handleMessage:改变天气界面出错-----" + e.getMessage());
                    }
                    break;
                case HandGetWeatherInfoFail:
                    try {
                        // On failure the cold-index view shows a message and the forecast list is
                        // emptied, but the temperature and city text are left as they were.
                        tv_ganmao.setText(R.string.no_obtain_weather_data);
                        forecastList.clear();
                        weatherAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("main", "handleMessage:改变天气界面出错2222222-----" + e.getMessage());
                    }
                    break;
                // Sent by MyBroadcastReceiver. It refetches the weather for the city stored in
                // preferences.
                case HandGetLocationFreshView:
                    getWeatherInfos(preferencesUtils.getCity());

                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linlayout_city:
                // Without a network the dialog is not opened and a toast is shown, since choosing
                // a city would only start a request.
                if (!NetManagerUtils.isNetworkAvalible(mContext)) {
                    MyToaskUtils.showTopToask(mContext, mContext.getString(R.string.network_is_not_available));
                    return;
                }
                showChoiceCityDialog(mContext);
                break;
            default:
                break;
        }

    }

    /**
     * 省份选择监听类
     */
    private class ProvinceSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Each province selection builds a new city adapter and re-attaches the city listener,
         * which fires for the new list's initial selection and updates selectedCityNameTemp.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // 方法1 parent.getSelectedItem() 获取选中的项
            // 方法2 parent.getItemAtPosition(position) 获取指定位置项 位置参数 position
            Province choosePC = (Province) parent.getItemAtPosition(position);
            // 设置城市列表的数据
            CitySpinnerAdapter data = new CitySpinnerAdapter(
                    mContext, choosePC.getCityList());
            spinner_city.setAdapter(data);
            // True only for the call caused by the dialog's setSelection, so the city saved from
            // the current name is preselected once.
            if (isSetOtherPosition) {
                spinner_city.setSelection(selectedCityPosition);
            } else {
                spinner_city.setSelection(0);
            }
            spinner_city.setOnItemSelectedListener(new CitySpinnerSelectedListener());
            isSetOtherPosition = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * 城市选择监听类
     */
    private class CitySpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // 获取到城市的条目数据
            City objcity = (City) parent.getItemAtPosition(position);

            // Only records the choice; nothing is fetched until OK is pressed.
            selectedCityNameTemp = objcity.getName();

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Called from onCreateView; the receiver stays registered until onDestroy.
     */
    private void registerReceiver() {
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvonor.healthy.GetLocationSuccessBrocast");
        mContext.registerReceiver(receiver, filter);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so the check just guards onReceive against
            // any other action.
            if ("com.dalvonor.healthy.GetLocationSuccessBrocast".equals(intent.getAction())) {

                MyHandlerUtils.handSendStringMsg(myHandler, HandGetLocationFreshView, "");
            }

        }
    }
}
