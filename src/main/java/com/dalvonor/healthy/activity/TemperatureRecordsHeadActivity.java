/*
 * Lists a family member's temperature record headers page by page, fetched from the server and
 * shown in a ListView that has a loading footer. onCreate requests the first page. Each network
 * callback turns its outcome into a message for MyHandler. The handler parses the result, fills or
 * extends the shared list and adapter, and decides whether more pages exist. The scroll listener
 * tracks the scroll position and, once scrolling stops at the bottom, requests the next page;
 * tapping a record opens its details for the same family.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.adapter.TempRecordHeadListViewAdapter;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.entity.TempRecordHead;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.CustomRoundView;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureRecordsHeadActivity extends AppCompatActivity implements View.OnClickListener{

    private ListView listview_temp_record;
    private Context mContext;
    private ArrayList<TempRecordHead> list;
    private ArrayList<TempRecordHead> tempList;
    private AlertDialog loadingDialog;
    private TempRecordHeadListViewAdapter tempAdapter;
    /**
     * Created in onCreate, so it handles messages on the main thread; network callbacks post to it
     * so that all list, adapter and dialog changes happen there.
     */
    private MyHandler myHandler;
    private final int HandFreshListView=5;
    private Family selectFamily;
    private View listview_footer_view;
    private final int HandRemovieListViewFooter=6;
    private View emptyView;
    private ImageView iv_back;
    /**
     * Together with totalIndex, this is written by onScroll and read by onScrollStateChanged: the
     * position just past the last visible row, and the row count including the footer.
     */
    private int lastCanSeeIndex;
    private int totalIndex;
    private CustomRoundView iv_head_portrait;
    private TextView tv_name;
    /**
     * The page last requested; 1 is the first page, which replaces the list, while any higher page
     * is appended to it.
     */
    private int pageNumber=1;
    /**
     * Cleared once a page comes back empty or with fewer than 10 records; while it is false,
     * reaching the bottom only shows a no-more-data toast.
     */
    private boolean isContinueObtainData=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_temperature_records_head);
        getSupportActionBar().hide();
        mContext=this;
        myHandler=new MyHandler();
        // The caller must pass a Family under "selectFamily": its id keys every page request and
        // the whole object is forwarded to the detail screen.
        selectFamily=(Family) getIntent().getSerializableExtra("selectFamily");
        initView();
        //联网查询所有温度信息头
        doSelTempHeadByFamId(mContext,selectFamily.getFamId(),String.valueOf(pageNumber));
    }

    public void initView(){
        iv_back=(ImageView)findViewById(R.id.iv_back);
        listview_temp_record=(ListView)findViewById(R.id.listview_temp_record);
        listview_footer_view=LayoutInflater.from(mContext).inflate(R.layout.layout_temp_record_head_listview_footer,null);
        listview_footer_view.setVisibility(View.VISIBLE);
        emptyView=findViewById(R.id.emptyview);
        iv_head_portrait=(CustomRoundView)findViewById(R.id.iv_head_portrait);
        tv_name=(TextView)findViewById(R.id.tv_name);
        if(selectFamily!=null) {
            // The icon value is treated as a path on the server and joined to the connector's base
            // URL before Glide loads it.
            Glide.with(mContext).load(GeneralHttpConnector.baseURL + selectFamily.getFamIcon()).into(iv_head_portrait);
            tv_name.setText(selectFamily.getFamName());
        }
        listview_temp_record.addFooterView(listview_footer_view);
        listview_temp_record.setEmptyView(emptyView);
        //设置监听
        iv_back.setOnClickListener(this);
        listview_temp_record.setOnItemClickListener(new RecordHeadListViewItemClick());
        listview_temp_record.setOnScrollListener(new RecordHeadListViewOnScrollListener());
    }

    //查询首页
    private void doSelTempHeadByFamId(Context context,String familyId,String pageNumber){
        // Only the first page shows this dialog; later pages call selTempHeadByFamId directly from
        // the scroll listener, and message 1 dismisses the dialog only if it is still showing.
        loadingDialog=MySomeDialog.createLoadingDialog(context,getString(R.string.getting_temp_head),true,false);
        loadingDialog.show();
        selTempHeadByFamId(context,familyId,pageNumber);
    }


    //联网查询所有温度信息头
    public void selTempHeadByFamId(Context context,String familyId,String pageNumber){
        // Posts famId and the page number as form fields; the response JSON must carry its payload
        // under "result", otherwise message 3 is sent instead.
        String mothed="tempCtrl/selTempHeadByFamIdPage.do";
        RequestBody body= new FormBody.Builder()
                .add("famId",familyId)
                .add("num",pageNumber)
                .build();
        // Every outcome becomes a handler message rather than being handled here; onComplete does
        // nothing.
        GeneralHttpConnector.sendGeneralRequestBody(context,mothed, body, new GeneralHttpCallBack() {
            @Override
            public void onFaile(int responseCode) {
                Log.e("main", "温度信息头onFaile: "+responseCode );
                MyHandlerUtils.handSendStringMsg(myHandler,3,getString(R.string.obtain_temp_detail_faile)+responseCode+"");
            }

            @Override
            public void onError(String errorMsg) {
                Log.e("main", "温度信息头onError: "+errorMsg );
                MyHandlerUtils.handSendStringMsg(myHandler,3,getString(R.string.obtain_temp_detail_error)+errorMsg);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject=new JSONObject(content);
                    MyHandlerUtils.handSendStringMsg(myHandler,2,jsonObject.getString("result"));
                }catch (JSONException e){
                    e.printStackTrace();
                    MyHandlerUtils.handSendStringMsg(myHandler,3,getString(R.string.obtain_temp_detail_wrong)+e.getMessage());
                }
            }
            @Override
            public void onComplete() {

            }
        });
    }

    //解析头列表Json
    public ArrayList<TempRecordHead> analyzeJson(String json){
        // Never returns null: the "HasNoTemp" marker and any parse failure both yield an empty
        // list, which callers treat as a page with no records.
        ArrayList<TempRecordHead> list=new ArrayList<>();
        if(!"HasNoTemp".equals(json)){
            try {
                list=(ArrayList<TempRecordHead>)SomeUtil.getObjList(json,TempRecordHead.class);
            }catch (Exception e){
                Log.e("main","analyzeJson: "+e.getMessage());
            }
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }

    //ListView_Item点击监听器
    class RecordHeadListViewItemClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            //点击底部加载视图时不跳转
            if(position>=list.size()){
                return;
            }
            Intent intent=new Intent(mContext,TemperatureRecordDetailsActivity.class);
            intent.putExtra("selectFamily",selectFamily);
            intent.putExtra("tempId",list.get(position).getTempId());
            startActivity(intent);
        }
    }

    //滚动listview的监听器
    class RecordHeadListViewOnScrollListener implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // The bottom is reached when first plus visible equals the total, for example rows 5
            // to 10 of 11 visible gives 5 + 6 = 11, footer included; a request is made only when
            // scrolling stops.
            if(lastCanSeeIndex==totalIndex&&scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                if(isContinueObtainData) {
                    pageNumber = pageNumber + 1;
                    selTempHeadByFamId(mContext, selectFamily.getFamId(), String.valueOf(pageNumber));
                }else{
                    MyToaskUtils.showCenterToask(mContext,getString(R.string.no_more_data));
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalCount) {
            lastCanSeeIndex=firstVisibleItem+visibleItemCount;
            totalIndex=totalCount;
            // When every row, footer included, already fits on screen there is nothing to scroll
            // to, so the footer is removed; a zero visible count is skipped.
            if(visibleItemCount!=0&&visibleItemCount==totalCount) {
                MyHandlerUtils.handSendStringMsg(myHandler,HandRemovieListViewFooter,"");
            }
        }
    }

    /**
     * Codes 1 to 3 are literals: 1 dismisses the loading dialog, 2 carries the server's "result"
     * string and 3 carries an error text to show; 5 and 6 refresh the adapter and drop the footer.
     */
    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2:
                    MyHandlerUtils.handSendStringMsg(myHandler,1,"");
                    tempList=analyzeJson(msg.obj.toString());
                    // Page 1 replaces the list and builds a new adapter around it; later pages add
                    // to that same list object, so the adapter shows them after
                    // notifyDataSetChanged.
                    if(pageNumber<2){
                        list=tempList;
                        tempAdapter=new TempRecordHeadListViewAdapter(mContext,list);
                        listview_temp_record.setAdapter(tempAdapter);
                        // An empty first page stops paging at once; a short but non-empty first
                        // page leaves paging on, so the next bottom scroll asks for page 2.
                        if(tempList.size()==0){
                            isContinueObtainData=false;
                            MyHandlerUtils.handSendStringMsg(myHandler,HandRemovieListViewFooter,"");
                        }
                    }else{
                        try {
                            // An empty later page ("HasNoTemp") ends the paging as a short one does.
                            if(tempList!=null) {
                                list.addAll(tempList);
                                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                                // A full page of 10 means more may follow; a page of 7 records,
                                // for example, ends paging and removes the footer.
                                if (tempList.size()==10) {
                                    isContinueObtainData = true;
                                } else {
                                    isContinueObtainData = false;
                                    MyHandlerUtils.handSendStringMsg(myHandler,HandRemovieListViewFooter,"");
                                }
                            }
                        }catch (Exception e){
                            Log.e("main","handleMessage:list.addAll出错=="+e.getMessage());
                        }
                    }
                    break;
                //获取温度信息头数据失败
                case 3:
                    MyHandlerUtils.handSendStringMsg(myHandler,1,"");
                    MyToaskUtils.showCenterToask(mContext,msg.obj.toString());
                    // A later page that failed is asked for again at the next scroll to the bottom.
                    if(pageNumber>1){
                        pageNumber=pageNumber-1;
                    }
                    break;
                case HandFreshListView:
                    tempAdapter.notifyDataSetChanged();
                    break;
                case HandRemovieListViewFooter:
                    listview_temp_record.removeFooterView(listview_footer_view);
                    break;
            }
        }
    }

}
