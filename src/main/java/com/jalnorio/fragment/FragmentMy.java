/*
 * Builds the signed-in user's "my" page: avatar, nickname, major, points, check-in button and
 * entries that open other screens, all read from static fields on GloableParameters. Slow work
 * (check-in status, points, avatar upload) runs on plain threads through SignUtil and
 * UserInfoUtil, which are given the static MyHandler; handleMessage then updates the views
 * according to msg.what. Changing the avatar runs a chain of activity results: the dialog opens
 * the camera (request 2) or the gallery (request 1), then a crop (request 3), whose bitmap is
 * saved to photoPath and uploaded. A broadcast receiver registered with the inflated view and
 * removed in onDestroy reloads the avatar from a "uri" extra. The settings page is added on top as
 * a separate fragment, and current records whether it is showing so dealBack can remove it.
 */
package com.jalnorio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.jpushdemo.ActivityMyQuestion;
import com.jalnorio.jpushdemo.DownloadManagerActivityNew;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.HomePageActivity;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.PersonInfoActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.calendar.CalendarActivity;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.SignUtil;
import com.jalnorio.jpushdemo.util.UserInfoUtil;
import com.jalnorio.jpushdemo.view.PhotoDialog;
import com.jalnorio.jpushdemo.view.SettingView;
import com.jalnorio.weblog.JalnorioLog;
import com.jalnorio.yun.activity.JalnorioYunActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class FragmentMy extends Fragment implements OnClickListener {

    private static final String TAG = "FragmentMy";

    /**
     * Static so background helpers and other code can post to it; a new one is made on every
     * onCreateView and only weakly references the fragment.
     */
    public static MyHandler handler;

    private String STORE_NAME = "Settings";

    private ImageView photoView;

    private TextView tv_nick;// 昵称

    private TextView tv_desc;// 专业

    private ProgressBar bar;

    private ImageView ivNew;

    /**
     * Created on the first accepted settings click and reused afterwards, so the same back
     * listener stays attached.
     */
    private SettingFragment setFrag;

    /**
     * 1 while the settings fragment is added over this page, 0 otherwise; dealBack only removes
     * the overlay when it is 1.
     */
    private int current = 0;

    private TextView tvQd;//签到

    private TextView tvJifen;//积分

    /**
     * Filled by sign.parseSign in message 20 and checked with contains against today's date as
     * "yyyy-MM-dd", so only entries in that exact form count as a check-in for today.
     */
    private ArrayList<String> signDates = new ArrayList<String>();

    /**
     * Mirrors the button state set by refreshQdStatus; the tv_qd click opens the calendar only
     * while this is false.
     */
    private boolean isQd = false;

    /**
     * Time of the last accepted settings click, used for the 2000 ms debounce in
     * OnSettingClickListener.
     */
    private long touchTime = 0L;

    private UserInfoUtil userUtil;

    private PhotoDialog dialog;

    /**
     * Camera output file; it must still hold the same path when request 2 returns, because that
     * result carries no image uri.
     */
    private String takePath;

    private String photoPath;// 图片的完整路径和文件名称

    private SignUtil sign;

    private View view;

    private DisplayImageOptions headerOption; // DisplayImageOptions是用于设置图片显示的类

    private BroadcastReceiver headReceiver;

    @Override
    public void onResume() {
        super.onResume();
        // Page-start analytics here are paired with the page-end calls in onPause, so each visit
        // is counted once.
        MobclickAgent.onPageStart("FragmentMy"); // 统计页面
        JalnorioLog.LoadAnalyze(getActivity(), "FragmentMy");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FragmentMy");
        JalnorioLog.EndAnalyze(getActivity(), "FragmentMy");
    }

    @Override
    public void onDestroy() {
        // Only unregisters while a receiver is registered and the fragment is attached; nulling
        // the field keeps a second onDestroy from unregistering twice.
        if (headReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(headReceiver);
            headReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The new handler points at this fragment; older handlers still point at it too through
        // their weak references.
        handler = new MyHandler(this);

        // The inflated view is cached, so only the first call sets up widgets, starts the fetches
        // and registers the receiver.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my, container, false);
            if (headerOption == null) {
                headerOption = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.image1)
                        .showImageOnLoading(R.drawable.image1)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .showImageOnFail(R.drawable.image1)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new SimpleBitmapDisplayer())
                        .resetViewBeforeLoading(false)
                        .considerExifParams(false)
                        .delayBeforeLoading(1000)
                        .cacheInMemory(true).cacheOnDisk(true)
                        .handler(new android.os.Handler())
                        .build();
            }
            initView();
            // The "new" marker is shown while isNew is false; updateSet applies the same rule when
            // message 11 arrives.
            if (!GloableParameters.isNew) {
                ivNew.setVisibility(View.VISIBLE);
            } else {
                ivNew.setVisibility(View.INVISIBLE);
            }
            // The avatar is loaded only for a non-blank URL, so the layout's default image stays
            // otherwise.
            if (GloableParameters.login != null && StringUtils.isNotBlank(GloableParameters.login.headphotoURL)) {
                ImageLoader.getInstance().displayImage(GloableParameters.login.headphotoURL, photoView);
            }
            photoView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPhotoDialog();
                }
            });
            if (GloableParameters.login != null) {
                if (GloableParameters.login.nick != null && !GloableParameters.login.nick.isEmpty()) {
                    tv_nick.setText(GloableParameters.login.nick);
                }
            }
            if (GloableParameters.login != null) {
                tv_desc.setText("我的专业："+GloableParameters.login.mName);
            }
            // Replaces the listener that initView set on iv_set, so taps go to the debounced
            // settings opener rather than onClick.
            view.findViewById(R.id.iv_set).setOnClickListener(new OnSettingClickListener());
            tvQd = (TextView) view.findViewById(R.id.tv_qd);
            tvQd.setOnClickListener(this);
            sign = new SignUtil(getActivity(), handler);
            // A negative score means it is not known yet: a placeholder is shown and the check-in
            // button hidden until message 20, 23 or 88 makes it visible.
            if (GloableParameters.jifen >= 0) {
                tvJifen.setText("我的积分：" + GloableParameters.jifen+"分");
                tvQd.setVisibility(View.VISIBLE);
                refreshQdStatus(GloableParameters.isQd);
            } else {
                tvJifen.setText("我的积分：正在获取...");
                tvQd.setVisibility(View.GONE);
            }

            getSign();
            getScore();
            regiestBroadcast();
        } else { // 复用已有view时先从父布局中移除
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        }
        return view;
    }

    /**
     * Runs the check-in lookup off the main thread; handleMessage case 20 expects the sign info as
     * a String in msg.obj.
     */
    private void getSign() {
        new Thread(){
            public void run() {
                sign.getSign();
            };
        }.start();
        
    }

    /**
     * Must run right after inflation, because ivNew, tvJifen and the other fields used later in
     * onCreateView are assigned here.
     */
    private void initView() {
        photoView = (ImageView) view.findViewById(R.id.iv_head);
        tv_nick = (TextView) view.findViewById(R.id.tv_nick);
        tv_desc = (TextView) view.findViewById(R.id.tv_desc);
        bar = (ProgressBar) view.findViewById(R.id.bar);
        ImageView iv_set = (ImageView) view.findViewById(R.id.iv_set);
        iv_set.setOnClickListener(this);
        SettingView myData = (SettingView) view.findViewById(R.id.my_data);
        myData.setOnClickListener(this);
        SettingView myYun = (SettingView) view.findViewById(R.id.my_yun);
        myYun.setOnClickListener(this);
        // The cloud entry is hidden unless needYp is set, and the question entry shown only when
        // needDy is set.
        if(!GloableParameters.needYp){
            myYun.setVisibility(View.GONE);
        }
        SettingView my_dynamic = (SettingView) view.findViewById(R.id.my_dynamic);
        my_dynamic.setOnClickListener(this);
        SettingView my_question = (SettingView) view.findViewById(R.id.my_question);
        if(GloableParameters.needDy){
            my_question.setVisibility(View.VISIBLE);
        }else{
            my_question.setVisibility(View.GONE);
        }
        my_question.setOnClickListener(this);
        SettingView my_download = (SettingView) view.findViewById(R.id.my_download);
        my_download.setOnClickListener(this);
        ivNew = (ImageView) view.findViewById(R.id.iv_new);
        view.findViewById(R.id.my_jifen).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getScore();
            }
        });
        tvJifen = (TextView) view.findViewById(R.id.tv_jifen);

    }
    
    /**
     * Called from the points row, from message 7 and from message 88; the null check covers calls
     * made before sign is created in onCreateView.
     */
    private void getScore() {
       new Thread(){
           public void run() {
               if(sign!=null){
                   sign.getAwardScore();
                }
            };
        }.start();
    }

    /**
     * A new dialog is made on each tap and dismissed before either choice starts its activity.
     */
    private void showPhotoDialog() {

        dialog = new PhotoDialog(getActivity(), R.style.dialog);
        dialog.setOnBtClickListener(new PhotoDialog.OnBtClickListner() {

            @Override
			public void onClick1() {
				// 拍照
				FragmentMy.this.dialog.dismiss();
				
				takePath = FileUtils.getTakePhotoPath();
				File file = new File(takePath);
				// Creates the parent folder if it is missing so the camera app has somewhere to
				// write the photo.
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdir();
				}
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT set, the full image goes to takePath, which is why request 2
				// rebuilds the uri from takePath.
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePath)));
				startActivityForResult(i, 2);
			}

            @Override
            public void onClick2() {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, null);

                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(intent, 1);
            }
        });
        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the gallery pick, 2 the camera shot, 3 the crop; -1 is
        // Activity.RESULT_OK, so cancelled results are ignored.
        switch (requestCode) {
            case 1:
                getActivity();
                if (resultCode == -1) {
                    startPhotoZoom(data.getData());
                }
                break;
            case 2:// 拍照后回调
                getActivity();
                if (resultCode == -1) {
                    File file = new File(takePath);
                    startPhotoZoom(Uri.fromFile(file));
                }
                break;
            case 3:
                getActivity();
                if (resultCode == -1) {
                    if (data != null) {
                        try {
                            // Saves the cropped bitmap to photoPath before the upload thread reads
                            // that path.
                            setPicToView(data);
                            bar.setVisibility(View.VISIBLE);
                            setUsrInfo();// 上传用户头像
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 上传用户头像
     */
    private void setUsrInfo() {
        // Created lazily and reused; the handler given to it is the one current at its first use.
        if (userUtil == null) {
            userUtil = new UserInfoUtil(getActivity(), handler);
        }
        // The progress bar stays up until a message reaches handleMessage, which hides it for
        // every message code.
        bar.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                userUtil.updateHeadPho(GloableParameters.login.id, photoPath);
            }
        }.start();
    }

    // 裁剪图片

    public void startPhotoZoom(Uri uri) {
        // The crop asks for a square (aspect 1:1) of 150 by 150 pixels and, with return-data set,
        // returns the bitmap in the result extras under "data", which setPicToView reads; its
        // result arrives as request 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例，这里设置正方形
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    private void setPicToView(Intent picdata) throws FileNotFoundException,
            IOException {
        // When the result has no extras, photoPath keeps its previous value.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            photoPath = FileUtils.saveImage(photo);
        }
    }

    private void updateSet() {
        if (!GloableParameters.isNew) {
            ivNew.setVisibility(View.VISIBLE);
        } else {
            ivNew.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Sets isQd and the button's background and text together so the click rule in onClick matches
     * what the user sees.
     */
    private void refreshQdStatus(boolean qd) {
        if(!qd){
            isQd = false;
            tvQd.setBackgroundResource(R.drawable.button1_06);
            tvQd.setText("去签到");
        }else{
            isQd = true;
            tvQd.setBackgroundResource(R.drawable.button1_02_06);
            tvQd.setText("已签到");
        }
    }
    /**
     * fragmentActivity返回
     */
    public boolean dealBack() {
        // Message 8 is sent to the activity's handler on every call, whether or not an overlay is
        // removed.
        MainFragmentActivity.handler.sendEmptyMessage(8);
        boolean flag = false;
        // Returns true only when the settings overlay was showing and has been removed, so the
        // caller can tell whether the back press was used here; commitAllowingStateLoss lets the
        // removal go through even after state has been saved.
        if (current == 1) {
            if (current == 1) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(setFrag).commitAllowingStateLoss();
            }
            current--;
            flag = true;
        }
        return flag;
    }

    /**
     * Static with a weak reference so queued messages do not keep the fragment alive; messages are
     * dropped once the fragment is collected.
     */
    public static class MyHandler extends Handler {

        private WeakReference<FragmentMy> mActivity;

        MyHandler(FragmentMy activity) {
            mActivity = new WeakReference<FragmentMy>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            FragmentMy service = mActivity.get();
            if (service != null) {
                super.handleMessage(msg);
                // The progress bar is hidden for every message, including codes the switch
                // ignores.
                service.bar.setVisibility(View.GONE);
                try {
                    switch (msg.what) {
                        case 1:
                            service.bar.setVisibility(View.GONE);
                            // Duration 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(service.getActivity(), "修改成功", 0).show();
                            break;
                        case 2:
                            service.bar.setVisibility(View.GONE);
                            ImageLoader.getInstance().displayImage("file://" + service.photoPath, service.photoView);
                            Toast.makeText(service.getActivity(), "修改成功", 0).show();
                            break;
                        case 4:
                            service.bar.setVisibility(View.GONE);
                            Toast.makeText(service.getActivity(), "修改失败", 0).show();
                            break;
                        case 6:
                            /**更换头像*/
                            String ph = (String) msg.obj;
                            MyLog.i(TAG, "用户头像改变:" + ph);
                            // The path from msg.obj is only logged; the image shown is the local
                            // photoPath.
                            ImageLoader.getInstance().displayImage("file://" + service.photoPath, service.photoView);
                            break;
                        case 7:
                            /**签到后获取积分*/
                            service.getScore();
                            break;
                        case 20:
                            //获取签到状态
                            String signinfo = (String) msg.obj;
                            service.sign.parseSign(signinfo,service.signDates);
                            // Today's date is formatted the same way as the stored check-in dates
                            // so contains can match them.
                            String d = DateUtil.format(new Date(), "yyyy-MM-dd");
                            service.tvQd.setVisibility(View.VISIBLE);
                            service.refreshQdStatus(service.signDates.contains(d));
                            break;
                        case 88:
                            service.tvQd.setVisibility(View.VISIBLE);
                            service.refreshQdStatus(true);
                            // Shows ten points above the cached score at once, then getScore
                            // replaces it: with jifen 120 the text reads 130 until message 23
                            // arrives with the server value.
                            service.tvJifen.setText("我的积分：" + (GloableParameters.jifen + 10)+"分");
                            service.getScore();//签到之后刷新积分
                            break;
                        case 23:
                            //获取积分回调
                            String score = (String) msg.obj;
                            // Expects JSON with a boolean "success" and, on success, a "score"
                            // that is shown and then parsed into GloableParameters.jifen.
                            JSONObject jo = new JSONObject(score);
                            boolean b = jo.getBoolean("success");
                            if(b){
                                service.tvQd.setVisibility(View.VISIBLE);
                                String string = jo.getString("score");
                                service.tvJifen.setText("我的积分：" + string + "分");
                                // If "score" is not an integer, parseInt throws after the text was
                                // set, and the catch below overwrites it with the failure text.
                                GloableParameters.jifen = Integer.parseInt(string);
                            }else{
                                Toast.makeText(service.getActivity(), "获取积分失败", 0).show();
                                service.tvJifen.setText("我的积分：获取失败");
                            }
                            break;
                        case 11:
                            service.updateSet();
                            break;
                        
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // JSON errors, bad casts of msg.obj and similar failures land here; only
                    // message 23 also updates the visible text.
                    Log.e("tag", e.toString());
                    if (msg.what == 23) {
                        service.tvJifen.setText("我的积分：获取失败");
                    }
                }
            }
        }

    }

    /**
     * Accepts a tap only if 2000 ms have passed since the last accepted one: with touchTime 10000,
     * a tap at 11500 is ignored and one at 12000 opens settings.
     */
    class OnSettingClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - touchTime >= 2000) {
                touchTime = currentTime;
                current = 1;
                if (setFrag == null) {
                    setFrag = new SettingFragment();
                    setFrag.setOnBackListener(new SettingFragment.OnSettingBackListener() {
                        
                        @Override
                        public void back() {
                            dealBack();
                        }
                    });
                }
                // The settings fragment is added into R.id.content on top of the current content,
                // and its back listener goes through dealBack, which removes it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.content, setFrag).commitAllowingStateLoss();
            }
            
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; iv_set no longer reaches here because onCreateView gave it
        // OnSettingClickListener.
        if (v.getId() == R.id.my_data) {
            Bundle ext = new Bundle();
            ext.putString("userId", GloableParameters.login.id);
            ext.putBoolean("isSelf", true);
            jumpActivity(PersonInfoActivity.class, ext);
        }else if(v.getId() == R.id.my_dynamic){
            Bundle extras = new Bundle();
            extras.putString("userId", GloableParameters.login.id);
            extras.putString("nick", GloableParameters.login.nick);
            extras.putString("pic", GloableParameters.login.headphotoURL);
            jumpActivity(HomePageActivity.class, extras);
        } else if (v.getId() == R.id.my_question) {
            jumpActivity(ActivityMyQuestion.class, null);
        } else if (v.getId() == R.id.my_download) {
            jumpActivity(DownloadManagerActivityNew.class, null);
        } else if (v.getId() == R.id.my_yun) {
            Bundle extras = new Bundle();
            extras.putString("usr", GloableParameters.usrName);
            extras.putString("pas", GloableParameters.pass);
            jumpActivity(JalnorioYunActivity.class, extras);
        } else if (v.getId() == R.id.tv_qd) {
            // Only while not checked in does a tap open the calendar, passing the check-in dates
            // gathered so far.
            if(!isQd){
                Bundle ext = new Bundle();
                ext.putStringArrayList("dates", signDates);
                jumpActivity(CalendarActivity.class, ext);
            }
        }
    }

    /**
     * Every started activity gets a Bundle, an empty one when extras is null.
     */
    private void jumpActivity(Class clazz, Bundle extras) {
        Intent intent = new Intent(getActivity(), clazz);
        if (extras == null) {
            extras = new Bundle();
        }
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Registered once per inflated view and kept in headReceiver so onDestroy can unregister it;
     * each broadcast reloads the avatar from its "uri" extra.
     */
    private void regiestBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalnorio.headphoto");
        getActivity().registerReceiver(headReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
               ImageLoader.getInstance().displayImage(intent.getStringExtra("uri"), photoView);
            }
        }, intentFilter);
    }
}
