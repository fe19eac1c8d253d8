/*
 * Shows one image in a zoomable PhotoView, either from a URL or, when the URL extra is empty, from
 * a drawable id. A long press offers to save the bitmap that Glide delivered. The select button
 * runs ImagePicker with an oval crop, shows the cropped picture and remembers its URI. The finish
 * button returns that URI to the caller under "imageUriStr" with RESULT_OK. The picker receives
 * activity results and permission results through the two overridden callbacks.
 */
package com.dalvonor.healthy.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.ImageUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.linchaolong.android.imagepicker.ImagePicker;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.linchaolong.android.imagepicker.cropper.CropImageView;

import uk.co.senab.photoview.PhotoView;

//查看图片，并可选择新的头像
public class ZoomImageActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{
    private PhotoView imageView;
    private String picUrl;
    private int localDrawableId;
    private Context context;
    private TextView tv_name,tv_finish,tv_select_img;
    private ImagePicker imagePicker;
    /**
     * Created in onCreate on the main thread; the save thread posts to it, so the file write
     * itself runs on the main thread.
     */
    private MyHandler handler;
    private final int HandDownloadSuccess=1;
    private final int HandShowErrorToask=2;
    private String picName;
    private ImageView iv_back;
    /**
     * Replaced by the URI of each finished crop; if no crop finishes, the finish button returns
     * this initial value.
     */
    private String imageUriStr="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_img);
        getSupportActionBar().hide();
        context=this;
        handler=new MyHandler();
        tv_name=(TextView) findViewById(R.id.tv_name);
        tv_finish=(TextView) findViewById(R.id.tv_finish);
        tv_select_img=(TextView) findViewById(R.id.tv_select_img);
        imageView=(PhotoView) findViewById(R.id.imageview);
        iv_back=(ImageView) findViewById(R.id.iv_back);

        //设置长按保存监听
        imageView.setOnLongClickListener(new ImageViewLongClick());
        //设置返回键监听
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SomeUtil.clickKeyBack();
            }
        });
        //选择图像按钮监听
        tv_select_img.setOnClickListener(this);
        //完成按钮监听
        tv_finish.setOnClickListener(this);
        picUrl=getIntent().getStringExtra("picUrl");
        imagePicker = new ImagePicker();
        imagePicker.setTitle(getString(R.string.set_head_portrait));
        imagePicker.setCropImage(true);    //设置开启裁剪
        //设置Glide加载监听
        SimpleTarget simpleTarget=new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                saveImgBitmap=resource;
                imageView.setImageBitmap(resource);
            }
        };
        //如果有用Glide加载网络图片
        if(picUrl!=null&&!picUrl.isEmpty()) {
            Glide.with(context).load(picUrl).asBitmap().error(R.mipmap.error).into(simpleTarget);
        }else{
            //没有用Glide加载本地图片
            localDrawableId=getIntent().getIntExtra("localDrawableId",R.mipmap.ic_launcher);
            Glide.with(context).load(localDrawableId).asBitmap().error(R.mipmap.error).into(simpleTarget);
        }
    }

    //用Gilde下载需要保存的图片
    private Bitmap saveImgBitmap=null;

    //显示询问保存对话框
    public void showAskSaveDialog(final String url){
        ListView listView = new ListView(context);
        // Both entries carry a tab prefix, and the click test below compares against the same
        // prefixed string, so the prefix must stay identical in both places.
        final String[] datas= new String[]{"\t\t"+getString(R.string.save_image),"\t\t"+getString(R.string.cancel)};
        listView.setAdapter(new ArrayAdapter<>(context,android.R.layout.simple_list_item_1,datas));
        final AlertDialog alertDialog=new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("\t"+getString(R.string.please_choose))
                .setView(listView)
                .show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Any other row, such as cancel, only closes the dialog.
                if(adapterView.getItemAtPosition(position).equals(datas[0])) {
                    //保存图片
                    saveImageAsFile(url);
                }
                alertDialog.dismiss();
            }
        });

    }

    //保存到本地图片
    public void saveImageAsFile(final String url){
        // The thread does no download or write; it only posts HandDownloadSuccess, and the handler
        // performs the save with the bitmap already in memory.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHandlerUtils.handSendStringMsg(handler,HandDownloadSuccess,"");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_finish:
                //点击了 完成按钮动作
                Intent intent=new Intent();
                intent.putExtra("imageUriStr",imageUriStr);
                setResult(RESULT_OK,intent);
                finish();
                break;
            case R.id.tv_select_img:
                //点击了 选择图像按钮动作
                chooseImgge();
                break;

        }
    }

    //选择图像
    public void chooseImgge(){
        imagePicker.startChooser(this, new ImagePicker.Callback() {
            @Override
            public void onPickImage(Uri imageUri) {
            }

            @Override
            public void onCropImage(Uri imageUri) {
                // Shows the cropped image and records its URI for the finish button; onPickImage
                // and onPermissionDenied do nothing.
                Glide.with(context).load(imageUri).into(imageView);
                imageUriStr=imageUri.toString();
            }

            // Aspect ratio 16:16 is 1:1, so the crop box is square with an oval shape, guidelines
            // hidden, and a requested output of 500 by 500 pixels.
            @Override
            public void cropConfig(CropImage.ActivityBuilder builder) {
                //设置裁剪后的操作
                builder.setMultiTouchEnabled(true)
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .setRequestedSize(500, 500)
                        .setAspectRatio(16, 16);
            }

            @Override
            public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResult) {
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are not forwarded, so the picker only sees RESULT_OK and imageUriStr
        // keeps its last value otherwise.
        if (resultCode == RESULT_OK) {
            imagePicker.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to the picker after the default handling.
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    class ImageViewLongClick implements View.OnLongClickListener{

        @Override
        public boolean onLongClick(View view) {
            showAskSaveDialog(picUrl);
            // Returning false leaves the long click unconsumed.
            return false;
        }
    }

    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                //保存图片到本地
                case HandDownloadSuccess:
                    // Without a loaded image (still loading, or its load failed) or on a failed write, nothing is saved.
                    if (ImageUtils.saveBitmapAsFile(context,saveImgBitmap,null,"") != null) {
                        MyToaskUtils.showTopToask(context,getString(R.string.save_success));
                    } else {
                        MyToaskUtils.showTopToask(context,getString(R.string.save_faile));
                    }
                    break;
                //显示错误信息
                case HandShowErrorToask:
                    // Shows the message's text as a top toast; msg.obj must be non-null.
                    MyToaskUtils.showTopToask(context,msg.obj.toString());
                    break;
            }
        }
    }
}
