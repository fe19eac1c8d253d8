/*
 * Runs the app's main screen: a pager holding a temperature page and a personal page, driven by a
 * row of bottom tabs whose text colors and icons are repainted by changeBottomButtonState.
 * onCreate sets up logging, crash reporting, the database, location permissions and the BLE
 * manager, then starts the reconnect service. When there is a network and a stored user id, it
 * also requests user info, family members and app settings from the server. Settings are parsed
 * inside their callback, while family and user results are posted through MyHandler (what 2 and 4)
 * to be saved. lastPageIndex links the page listener, onResume and onBackPressed.
 */
package com.dalvonor.healthy.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.AutoReConnectService;
import com.dalvonor.healthy.Service.TraceServiceImpl;
import com.dalvonor.healthy.adapter.MyFragmentPagerAdapter;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.entity.AppSetting;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.entity.UserInfo;
import com.dalvonor.healthy.fragment.DoctorFragment;
import com.dalvonor.healthy.fragment.InsuranceFragment;
import com.dalvonor.healthy.fragment.MineFragment;
import com.dalvonor.healthy.fragment.NewTempFragment;
import com.dalvonor.healthy.fragment.TemperatureFragment;
import com.dalvonor.healthy.fragment.WeatherFragment;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.LocationUtils;
import com.dalvonor.healthy.utils.LogToFile;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MyViewPager;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块 ：Activity <br>
 * 功能 ：主菜单 <br>
 */
@TargetApi(23)
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Pager driven by the bottom tabs; initView starts it at TemperatureIndex and passes false to
	 * setCanSlide.
	 */
	private MyViewPager viewPagerMain;
	/**
	 * Tab containers. relayout_shop is bound to R.id.relayout_family, and initView hides the shop,
	 * weather, insurance and doctor containers.
	 */
	private RelativeLayout relayout_temperature, relayout_electrocardio,
			relayout_weather, relayout_shop, relayout_mine,relayout_insurance,relayout_doctor;// 底部按钮
	/**
	 * Tab labels; changeBottomButtonState colors the selected one green and the rest gray.
	 */
	private TextView tv_temperature, tv_electrocardio, tv_weather, tv_family,
			tv_mine,tv_insurance,tv_doctor;
	/**
	 * Tab icons; changeBottomButtonState swaps each between its selected and gray image.
	 */
	private ImageView iv_temperature, iv_electrocardio, iv_weather, iv_family,
			iv_mine,iv_insurance,iv_doctor;
	/**
	 * initView creates all six fragments. Only newTempFragment and mineFragment go into the pager,
	 * and onBackPressed queries insuranceFragment and doctorFragment.
	 */
	private TemperatureFragment temperatureFragment;
	private NewTempFragment newTempFragment;
	private InsuranceFragment insuranceFragment;
	private WeatherFragment weatherFragment;
	private MineFragment mineFragment;
	private DoctorFragment doctorFragment;
	private ArrayList<Fragment> fragmentList;
	private FragmentManager manager;
	private MyFragmentPagerAdapter fragmentPagerAdapter;
	private Context mContext;
	private MyHandler myHandler;
	private SharedPreferencesUtils preferencesUtils;
	/**
	 * MyHandler message 1 dismisses this dialog, but only when it is non-null and showing.
	 */
	private AlertDialog loadingDialog;
	/**
	 * Holds the raw "result" strings from the family and user-info requests before they are posted
	 * to myHandler.
	 */
	private String getFamResult = "",getUserInfoResult;
	
	/**
	 * Tab keys used by BottomButtonClick and changeBottomButtonState. Only TemperatureIndex (0)
	 * and MineIndex (1) match positions in fragmentList. ShopIndex and DoctorIndex are kept at 10
	 * and 11 so they never clash with a page position.
	 */
	private final int TemperatureIndex = 0, WeatherIndex = 2,InsuranceIndex=3,
			MineIndex = 1, ShopIndex = 10,DoctorIndex = 11;
	
	/**
	 * Index of the last page the pager reported as selected. onResume repaints the tabs from it
	 * and onBackPressed checks it. The doctor tab never changes the page, so it never updates this
	 * value.
	 */
	private int lastPageIndex = 0;
	
	/**
	 * Request codes checked in onActivityResult, which acts on them only when resultCode is
	 * RESULT_OK.
	 */
	private final int GoToPorsonalRequestCode = 2;
	private final int GoToSettingRequestCode = 5;
	
	private final int GoToAddMemberRequestCode = 6;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because initView looks up every view with
		// findViewById.
		setContentView(R.layout.activity_main);
		mContext = this;
		// Logging to file is initialized first, so later setup steps can already use it.
		LogToFile.init(getApplicationContext());

		preferencesUtils = new SharedPreferencesUtils(mContext);
		// Created on the UI thread in onCreate, so the handler is bound to the main looper.
		// Network callbacks post results to it, which is why it must exist before the requests
		// below are sent.
		myHandler = new MyHandler();
		
		// Crash reporting is set up with the application context, so it is not tied to this
		// activity's lifetime.
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		// Hides the action bar; the screen uses its own bottom tab row instead.
		getSupportActionBar().hide();
		
		initView();

		// The database is prepared before selFamilyUserByUserId can lead to analyzeJson writing
		// family rows.
		SqliteDataHelper.getHelper(mContext).initDatabase();
		
		// Asks for location permissions at startup through the helper, which is given this
		// activity's context.
		LocationUtils.accessPermissionsGetLocations(mContext);
		
		// The BLE manager must be initialized with the Application before it is configured below
		// and before AutoReConnectService starts.
		BleManager.getInstance().init(getApplication());
		
		BluetoothUtils.setScanRule(5000);
		
		// Turns on BLE logging, sets one reconnect attempt 3000 ms apart, and sets a 10000 ms
		// timeout on each operation.
		BleManager.getInstance()
				.enableLog(true)
				.setReConnectCount(1, 3000)
				.setOperateTimeout(10000);
		
		// Server data is fetched only with a network connection and a non-empty stored user id.
		// Otherwise nothing is requested and the locally saved preferences and family rows stay as
		// they are.
		if (NetManagerUtils.isNetworkAvalible(mContext)) {

			if (!preferencesUtils.getUserId().isEmpty()) {
				// User info is reloaded only when the launching intent's "from" extra equals
				// "StartPagerActivity". Family and settings are fetched on every qualifying start.
				if (getIntent().getStringExtra("from")!=null&&"StartPagerActivity".equals(getIntent().getStringExtra("from"))) {
					getUserByUserId(mContext, preferencesUtils.getUserId());
				}
				// 获取家庭成员并保存
				selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
				// 获取设置
				selSettingApp(mContext, preferencesUtils.getUserId());
			}

		}

		// The reconnect service is started whether or not the user is logged in or online.
		ServiceUtil.startService(this, new Intent(mContext, AutoReConnectService.class));
		
		// Turns off analytics debug output and registers lifecycle tracking on the Application, so
		// later activities are covered too.
		StatConfig.setDebugEnable(false);
		StatService.registerActivityLifecycleCallbacks(getApplication());
	}
	
	/**
	 * With sliding turned off, page selections come from setCurrentItem calls made by the tab
	 * clicks.
	 */
	class MyOnPagerChange implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int selectedIndex) {
			// 根据滑动第几页改变底部按钮状态
			changeBottomButtonState(selectedIndex);
			// Recorded after repainting, so onResume and onBackPressed see the page that is
			// actually shown.
			lastPageIndex = selectedIndex;
		}

	}

	/**
	 * Each tab gets its own listener that carries a fixed index from the constants above.
	 */
	class BottomButtonClick implements View.OnClickListener {
		int index;

		public BottomButtonClick(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View view) {
			// The highlight is painted before navigating, so even the doctor tab, which opens a
			// browser instead of a page, shows as selected.
			changeBottomButtonState(index);

			// Non-doctor tabs switch page with no animation. When the page actually changes,
			// onPageSelected repaints the tabs again and updates lastPageIndex.
			if(index!=DoctorIndex)
			{
				viewPagerMain.setCurrentItem(index, false);
			}
			else
			{
				// Doctor tab opens an ACTION_VIEW intent on a fixed web address and leaves
				// lastPageIndex unchanged. For example, on tab 0, tapping doctor highlights doctor
				// and opens the browser; on return, onResume calls changeBottomButtonState(0) and
				// temperature is highlighted again.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("https://www.chunyuyisheng.com/cooperation/partner_volunteer/home/?partner=xiantemingtwo&dalvonor=1");
				intent.setData(content_url);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repaints the tab state when the user comes back, for example after the browser. Any
		// exception is only logged, so resuming is not interrupted.
		try {
			changeBottomButtonState(lastPageIndex);
		} catch (Exception e) {
			Log.e("main", "mainactivity---onResume: 出错"+e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.e("mainlog", "MainActivity-->onDestroy()");
		// The trace service is stopped and every BLE device is disconnected before
		// super.onDestroy. The disconnect sits in its own try, so a failure there still reaches
		// the super call.
		TraceServiceImpl.stopService();
		try {
			BleManager.getInstance().disconnectAllDevice();
		} catch (Exception e) {
			Log.e("main", "onDestroy: "+e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for every request code.
		if(resultCode==RESULT_OK)
		{
			switch (requestCode) {
				// After a member is added, the family list is downloaded again, which rewrites the
				// local family table through analyzeJson.
				case GoToAddMemberRequestCode:
					// 获取家庭成员并保存
					selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
					break;
				case GoToSettingRequestCode:
					// After settings return OK, IndexActivity is started and this activity is
					// finished, so the main screen is rebuilt from scratch.
					Intent it=new Intent(mContext,IndexActivity.class);
					startActivity(it);
					finish();
					break;
				case GoToPorsonalRequestCode:
					// Forwards the result to mineFragment, because it was delivered to the
					// activity rather than to the fragment.
					mineFragment.onActivityResult(requestCode,resultCode,data);
					break;
			}
		}
	}

	/**
	 * 获取设置
	 */
	private void selSettingApp(Context context, final String userId) {
		// Returns without any request when userId is null or empty.
		if (userId == null || userId.isEmpty()) {
			return;
		}
		GeneralHttpConnector.sendGeneralRequestBody(context,
				"settingCtrl/selSettingApp.do", new FormBody.Builder()
						.add("userId", userId).build(),
				new GeneralHttpCallBack() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject object = new JSONObject(response);
							// Reads the "result" field of the JSON reply and hands it over for
							// parsing. A malformed reply is only printed, and the stored settings
							// are left unchanged.
							analyzeAppSettingJson(object.getString("result"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String exectionMess) {
						Log.e("main", "onError: exectionMess==" + exectionMess);
					}

					@Override
					public void onFaile(int code) {
						Log.e("main", "selSettingApp---onFaile: code==" + code);
					}

					@Override
					public void onComplete() {
					}
				});
	}

    /**
     * 解析应用设置并保存
     */
    private void analyzeAppSettingJson(String result) {
        try {
			// Parsing and every write share one try block. If getObj gives null, the first getter
			// throws and nothing is saved. If a later setter fails, the values written before it
			// stay saved.
			AppSetting setting = SomeUtil.getObj(result,
							AppSetting.class);
            preferencesUtils.setTemperatureUnit(setting.getSetTempmode());
			preferencesUtils.setHeightWarnTemp(setting.getSetHighTempAlarm());
			preferencesUtils.setLowWarnTemp(setting.getSetLowTempAlarm());
			preferencesUtils.setAlarmPromptTone(setting.getSetAlarmPromptTone());
			preferencesUtils.setAlarmVibrationPrompt(setting.getSetAlarmVibrationPrompt());
			preferencesUtils.setEndPromptTone(setting.getSetEndPromptTone());
			preferencesUtils.setEndVibrationPrompt(setting.getSetEndVibrationPrompt());
			preferencesUtils.setAutoShutdownTemp(setting.getSetAutoShutLowest());
        } catch (Exception e) {
			Log.e("main", "analyzeJson: e==" + e.getMessage());
        }
    }

	/**
	 * 获取家庭成员
	 */
	public void selFamilyUserByUserId(final Context context, String userId) {
		// Unlike selSettingApp, this method does not check userId, so callers pass the stored id
		// directly.
		GeneralHttpConnector.sendGeneralRequestBody(context,
				"familyCtrl/selFamilyUserByUserId.do",
				new FormBody.Builder().add("userId", userId).build(),
				new GeneralHttpCallBack() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject object = new JSONObject(response);
							// The result is saved to getFamResult and sent to myHandler as what 2,
							// so analyzeJson runs on the main looper.
							getFamResult = object.getString("result");
							MyHandlerUtils.handSendStringMsg(myHandler, 2,
									getFamResult);

						} catch (JSONException e) {
							e.printStackTrace();
							// Each failure path also sends a remote log entry with the user code
							// and the current time.
							GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserCode(), "selFamilyUserByUserId出错：" + e.getMessage(), MyDateUtils.getDateTimeNow(""));
						}
					}

					@Override
					public void onError(String exectionMess) {
						Log.e("main", "selFamilyUserByUserId--onError: "+exectionMess);
						GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserCode(), "selFamilyUserByUserId错误：" + exectionMess, MyDateUtils.getDateTimeNow(""));
					}

					@Override
					public void onFaile(int code) {
						Log.e("main", "selFamilyUserByUserId---onFaile: "+code);
						GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserCode(), "selFamilyUserByUserId--onFaile==" + code, MyDateUtils.getDateTimeNow(""));
					}

					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * 获取个人信息
	 */
	public void getUserByUserId(final Context context, String userId) {
		GeneralHttpConnector.sendGeneralRequestBody(context,
				"userCtrl/getUserByUserId.do",
				new FormBody.Builder().add("userId", userId).build(),
				new GeneralHttpCallBack() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject object = new JSONObject(response);
							// Sent as what 4. MyHandler first checks it against the login error
							// codes and otherwise stores it as user info.
							getUserInfoResult = object.getString("result");
							MyHandlerUtils.handSendStringMsg(myHandler,
									4, getUserInfoResult);
						} catch (JSONException e) {
							// A JSON error is reported only to the remote log, and the stored user
							// info stays as it was.
							GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserCode(), "getUserByUserId出错：" + e.getMessage(), MyDateUtils.getDateTimeNow(""));
						}
					}

					@Override
					public void onError(String exectionMess) {
						Log.e("main", "getUserByUserId---onError: "+exectionMess);
						GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserCode(), "getUserByUserId错误：" + exectionMess, MyDateUtils.getDateTimeNow(""));
					}

					@Override
					public void onFaile(int code) {
						Log.e("main", "getUserByUserId---onFaile: "+code);
						GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserCode(), "getUserByUserId--onFaile==" + code, MyDateUtils.getDateTimeNow(""));
					}

					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * 解析并处理登录结果
	 * 
	 * @param result
	 */
	public void dealwithLoginReslut(String result) {
		// If the result cannot be parsed into a UserInfo (null), no preference is changed.
		UserInfo info = SomeUtil.getObj(result,
				UserInfo.class);
		if (info != null) {
			// The last login time is set to now, and the numeric user id is stored as a string
			// with String.valueOf.
			preferencesUtils.setLastLoginTime(MyDateUtils.getDateTimeNow(null));
			preferencesUtils.setUserPhone(info.getPhone());
			preferencesUtils.setPassword(info.getUserPassword());
			preferencesUtils.setUserId(String.valueOf(info.getUserId()));
			preferencesUtils.setUserName(info.getUserName());
			preferencesUtils.setUserBirthday(info.getUserBirthday());
			preferencesUtils.setUserEmail(info.getUserEmail());
			preferencesUtils.setUserIcon(info.getUserIcon());
			preferencesUtils.setUserPhoneModel(info.getUserPhoneModel());
			preferencesUtils.setUserCreateTime(info.getUserCreateTime());
		}
	}

	/**
	 * 解析家庭成员json并保存
	 */
	public void analyzeJson(String result) {
		// "HasNoFamily" means the user has no family members, so the local table is just cleared.
		// Otherwise the list is parsed before anything is deleted, so a parse failure leaves the
		// old rows in place.
		if (!"HasNoFamily".equals(result)) {
			try {
				ArrayList<Family> familyArrayList = (ArrayList<Family>) SomeUtil
						.getObjList(result, Family.class);
				// Deletes the old rows before inserting the new list, so removed members do not
				// linger. The broadcast is sent after the insert, so receivers read the new rows.
				FamilyDao.deleteFamily(mContext,"");
				FamilyDao.insertAllFamily(mContext, familyArrayList);
				BroadcastUtil.sendBrocast(mContext,"com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
			} catch (Exception e) {
				Log.e("main", "analyzeJson: "+e.getMessage());
			}
		} else {
			FamilyDao.deleteFamily(mContext,"");
		}
	}

	/**
	 * Must run after setContentView; it binds the views, wires the tabs and builds the pager.
	 */
	public void initView() {
		viewPagerMain = (MyViewPager) findViewById(R.id.viewPagerMain);
		
		relayout_temperature = (RelativeLayout) findViewById(R.id.relayout_temperature);
		relayout_electrocardio = (RelativeLayout) findViewById(R.id.relayout_electrocardio);
		relayout_weather = (RelativeLayout) findViewById(R.id.relayout_weather);
		// The shop tab uses the family container id, and changeBottomButtonState paints tv_family
		// and iv_family for ShopIndex.
		relayout_shop = (RelativeLayout) findViewById(R.id.relayout_family);
		relayout_doctor = (RelativeLayout)findViewById(R.id.relayout_doctor);
		relayout_mine = (RelativeLayout) findViewById(R.id.relayout_mine);
		relayout_insurance = (RelativeLayout) findViewById(R.id.relayout_insurance);

		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_electrocardio = (TextView) findViewById(R.id.tv_electrocardio);
		tv_weather = (TextView) findViewById(R.id.tv_weather);
		tv_family = (TextView) findViewById(R.id.tv_family);
		tv_doctor = (TextView)findViewById(R.id.tv_doctor);
		tv_mine = (TextView) findViewById(R.id.tv_mine);
		tv_insurance = (TextView)findViewById(R.id.tv_insurance);

		iv_doctor = (ImageView)findViewById(R.id.iv_doctor);
		iv_temperature = (ImageView) findViewById(R.id.iv_temperature);
		iv_electrocardio = (ImageView) findViewById(R.id.iv_electrocardio);
		iv_weather = (ImageView) findViewById(R.id.iv_weather);
		iv_family = (ImageView) findViewById(R.id.iv_family);
		iv_mine = (ImageView) findViewById(R.id.iv_mine);
		iv_insurance = (ImageView)findViewById(R.id.iv_insurance);
		


		// Every listener gets its constant index, so a click and a page change paint through the
		// same switch.
		relayout_temperature.setOnClickListener(new BottomButtonClick(TemperatureIndex));
		relayout_weather.setOnClickListener(new BottomButtonClick(WeatherIndex));
		relayout_mine.setOnClickListener(new BottomButtonClick(MineIndex));
		relayout_insurance.setOnClickListener(new BottomButtonClick(InsuranceIndex));

		viewPagerMain.addOnPageChangeListener(new MyOnPagerChange());

		relayout_shop.setOnClickListener(new BottomButtonClick(ShopIndex));

		relayout_doctor.setOnClickListener(new BottomButtonClick(DoctorIndex));

		temperatureFragment = new TemperatureFragment();
		mineFragment = new MineFragment();
		weatherFragment = new WeatherFragment();
		newTempFragment = new NewTempFragment();
		insuranceFragment = new InsuranceFragment();
		doctorFragment = new DoctorFragment();
		manager = getSupportFragmentManager();
		fragmentList = new ArrayList<Fragment>();
		// Insertion order sets the page positions: newTempFragment is 0 (TemperatureIndex) and
		// mineFragment is 1 (MineIndex).
		fragmentList.add(newTempFragment);
		fragmentList.add(mineFragment);

		// The adapter uses the support fragment manager, so the fragments belong to this activity.
		fragmentPagerAdapter = new MyFragmentPagerAdapter(manager, fragmentList);
		viewPagerMain.setAdapter(fragmentPagerAdapter);
		viewPagerMain.setOffscreenPageLimit(0);
		// Opens on the temperature page with no animation.
		viewPagerMain.setCurrentItem(TemperatureIndex, false);
		viewPagerMain.setCanSlide(false);

		// Hidden tabs are GONE, so they cannot receive clicks even though listeners are attached.
		relayout_shop.setVisibility(View.GONE);
		relayout_weather.setVisibility(View.GONE);

		relayout_insurance.setVisibility(View.GONE);
		relayout_doctor.setVisibility(View.GONE);
	}

	/**
	 * 切换底部按钮选中状态
	 */
	public void changeBottomButtonState(int index) {
		// Each case colors one label green and the other five gray, and sets each icon to its
		// selected or gray image. An index with no case changes nothing. For example, index 1
		// turns tv_mine green and shows menu_icon_wode2, while iv_temperature gets the gray
		// mennu_icon_wenduhui.
		switch (index) {
		case TemperatureIndex:// 体温
			tv_temperature.setTextColor(ContextCompat.getColor(mContext,
					R.color.green));
			tv_weather.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_mine.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_family.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_doctor.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));

			tv_insurance.setTextColor(ContextCompat.getColor(mContext,R.color.gray_text));

			// In the temperature case, mennu_icon_wendu is the selected image. The family and
			// doctor icons share the same gray image, mennu_icon_shophui.
			iv_temperature.setImageResource(R.mipmap.mennu_icon_wendu);
			iv_mine.setImageResource(R.mipmap.menu_icon_wode);
			iv_weather.setImageResource(R.mipmap.weather_nor);
			iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
			iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);

			iv_insurance.setImageResource(R.mipmap.insurance_hui);
			break;
		case MineIndex:// 我的
			tv_temperature.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_mine.setTextColor(ContextCompat.getColor(mContext,
					R.color.green));
			tv_doctor.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_family.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_weather.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));

			tv_insurance.setTextColor(ContextCompat.getColor(mContext,R.color.gray_text));

			iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
			iv_mine.setImageResource(R.mipmap.menu_icon_wode2);
			iv_weather.setImageResource(R.mipmap.weather_nor);
			iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
			iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);

			iv_insurance.setImageResource(R.mipmap.insurance_hui);
			break;
		case WeatherIndex:// 天气
			tv_temperature.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_mine.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_doctor.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_family.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_weather.setTextColor(ContextCompat.getColor(mContext,
					R.color.green));

			tv_insurance.setTextColor(ContextCompat.getColor(mContext,R.color.gray_text));

			iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
			iv_mine.setImageResource(R.mipmap.menu_icon_wode);
			iv_weather.setImageResource(R.mipmap.weather_click);
			iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
			iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);

			iv_insurance.setImageResource(R.mipmap.insurance_hui);
			break;
		case InsuranceIndex:// 保险
			tv_temperature.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_mine.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_family.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_doctor.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_weather.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));

			tv_insurance.setTextColor(ContextCompat.getColor(mContext,R.color.green));

			iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
			iv_mine.setImageResource(R.mipmap.menu_icon_wode);
			iv_weather.setImageResource(R.mipmap.weather_nor);
			iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
			iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);

			iv_insurance.setImageResource(R.mipmap.insurance_lv);
			break;
		// Shop and doctor both use mennu_icon_shop as their selected icon and mennu_icon_shophui
		// as their gray icon.
		case ShopIndex:// 家庭
			tv_temperature.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_family.setTextColor(ContextCompat.getColor(mContext,
					R.color.green));
			tv_mine.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_doctor.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_weather.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));

			tv_insurance.setTextColor(ContextCompat.getColor(mContext,R.color.gray_text));

			iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
			iv_family.setImageResource(R.mipmap.mennu_icon_shop);
			iv_mine.setImageResource(R.mipmap.menu_icon_wode);
			iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);
			iv_weather.setImageResource(R.mipmap.weather_nor);
			iv_insurance.setImageResource(R.mipmap.insurance_hui);
			break;

		case DoctorIndex:// 医生
			tv_temperature.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_family.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_doctor.setTextColor(ContextCompat.getColor(mContext,
					R.color.green));
			tv_mine.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));
			tv_weather.setTextColor(ContextCompat.getColor(mContext,
					R.color.gray_text));

			tv_insurance.setTextColor(ContextCompat.getColor(mContext,R.color.gray_text));

			iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
			iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
			iv_doctor.setImageResource(R.mipmap.mennu_icon_shop);
			iv_mine.setImageResource(R.mipmap.menu_icon_wode);
			iv_weather.setImageResource(R.mipmap.weather_nor);

			iv_insurance.setImageResource(R.mipmap.insurance_hui);
			break;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only results for REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS are checked. Any other code goes
		// to the superclass handling.
		if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
			// The four permissions are first entered as GRANTED, so any that were not part of this
			// request count as granted. Then the real results overwrite them.
			Map<String, Integer> perms = new HashMap<>();
			perms.put(
					Manifest.permission.ACCESS_FINE_LOCATION,// Gps_Position
																// Permission
					PackageManager.PERMISSION_GRANTED);
			perms.put(
					Manifest.permission.WRITE_EXTERNAL_STORAGE,// Sd_Card_Write,Read
																// Permission
					PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.CAMERA, // Scan QrCode
					PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.READ_PHONE_STATE,// get version info
															// Permission
					PackageManager.PERMISSION_GRANTED);

			// Indexes permissions and grantResults in step; the platform gives both arrays the
			// same length.
			for (int i = 0; i < permissions.length; i++) {
				perms.put(permissions[i], grantResults[i]);
			}

			// One toast is shown if any of the four is denied. For example, if location and
			// storage were requested and location came back as PERMISSION_DENIED, the map holds
			// that value for location and the toast appears.
			if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(
						MainActivity.this,
						MainActivity.this.getString(R.string.some_permission_denied),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * The same code is passed to requestPermissions and checked in onRequestPermissionsResult, so
	 * both must keep using it.
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

	@SuppressWarnings("unused")
	private void insertDummyContactWrapper() {
		// permissionsList collects every permission that is not yet granted. permissionsNeeded
		// collects readable labels only for those where addPermission returned false.
		List<String> permissionsNeeded = new ArrayList<>();
		final List<String> permissionsList = new ArrayList<>();
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add("GPS");
		if (!addPermission(permissionsList,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add(getString(R.string.read_and_write));
		// Nothing happens if both permissions are already granted.
		if (permissionsList.size() > 0) {
			// If any labels were collected, a dialog lists them and its OK button sends the
			// request. Otherwise the request is sent directly. For example, if location is missing
			// and no rationale is needed, "GPS" is listed in the dialog.
			if (permissionsNeeded.size() > 0) {
				// Need Rationale
				String message = getString(R.string.you_need_to_allow_the_following_permissions)
						+ permissionsNeeded.get(0);
				for (int i = 1; i < permissionsNeeded.size(); i++)
					message = message + ", " + permissionsNeeded.get(i);
				showMessageOKCancel(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								requestPermissions(
										permissionsList
												.toArray(new String[permissionsList
														.size()]),
										REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
							}
						});
				return;
			}
			requestPermissions(
					permissionsList.toArray(new String[permissionsList.size()]),
					REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			return;
		}
	}

	private boolean addPermission(List<String> permissionsList,
			String permission) {
		// Adds the permission to the list when it is not granted. Returns false only when it is
		// missing and no rationale should be shown; a granted permission or one with a rationale
		// returns true.
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}

	private void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		// Cancel has a null listener, so it only closes the dialog and nothing is requested.
		new AlertDialog.Builder(mContext)
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), null).create()
				.show();
	}
	
	/**
	 * Message codes: 1 closes the loading dialog, 2 saves the family list, 3 shows msg.obj as a
	 * centered toast, and 4 handles user info or a login error. Every case reads msg.obj, except
	 * case 1.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case 2:
				analyzeJson(msg.obj.toString());
				break;
			case 3:
				MyToaskUtils.showCenterToask(mContext,
						msg.obj.toString());
				break;
			case 4:
				// The known error codes are matched exactly, each with its own toast. Any other
				// text is trimmed and parsed as user info.
				if("PassError".equals(msg.obj.toString()))
				{
					MyToaskUtils.showTopToask(mContext,getString(R.string.password_error));
				}else if("HasNotRegister".equals(msg.obj.toString()))
				{
					MyToaskUtils.showTopToask(mContext,getString(R.string.the_account_is_not_registered_please_register_first));
				}else if("CodeError".equals(msg.obj.toString()))
				{
					MyToaskUtils.showTopToask(mContext,getString(R.string.check_code_error));
				}else if("CodeTimeOut".equals(msg.obj.toString()))
				{
					MyToaskUtils.showTopToask(mContext,getString(R.string.check_code_is_out_of_date_please_get_it_again));
				}else 
				{
				//解析登录结果
				dealwithLoginReslut(msg.obj.toString().trim());
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// On the insurance or doctor page, back first moves back inside the fragment's web view if
		// it has history. Only when it has none does the code fall through to the exit logic.
		if(lastPageIndex == InsuranceIndex)
		{
			//有页面的回退则返回回退结果true，并执行回退操作，没有页面的回退则返回false，执行默认操作
			if(insuranceFragment.isFragmentBack())
			{
				insuranceFragment.doBackWebView();
				return;
			}
		}
		else if(lastPageIndex == DoctorIndex){
			if(doctorFragment.isFragmentBack())
			{
				doctorFragment.doBackWebView();
				return;
			}
		}
		
		//如果用户存在，则询问是否退出，否则直接退出
		if(preferencesUtils.getUserId()==null||preferencesUtils.getUserId().isEmpty())
		{
			finish();
		}
		else
		{
			showAskSignOutDialog(mContext);
		}
	}
	
	/**
	 * 弹出确认退出程序对话框
	 *
	 * @param context
	 */
	public void showAskSignOutDialog(Context context) {
		// 设置对话框的消息
		String message = getString(R.string.do_you_want_to_quit_the_application);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A custom TextView serves as the title: padding is set in pixels, and setTextSize(22) is
		// in scaled pixels.
		TextView title = new TextView(context);
		//设置标题的一些属性
		title.setPadding(10, 40, 10, 30);
		title.setGravity(Gravity.CENTER);
		title.setText(getString(R.string.reminder));
		title.setTextColor(Color.parseColor("#33B5E5"));
		title.setTextSize(22);
		builder.setCustomTitle(title);
		builder.setMessage(message);
		// 设置一个PositiveButton
		builder.setPositiveButton(getString(R.string.confirm),
		new DialogInterface.OnClickListener() {
		// Confirm closes the dialog and finishes this activity; Cancel has a null listener and
		// only closes the dialog.
		public void onClick(DialogInterface dialog, int which) {
		// 关闭对话框
		dialog.dismiss();
		finish();
		}
	}).setNegativeButton(getString(R.string.cancel), null);
		// 创建显示对话框
		builder.create().show();
	}
}
