/*
 * Runs the sign-in screen: it restores the remember-password and auto-login flags and the last
 * saved account, sends the trimmed username and an MD5 hex of the password to Login, and reacts to
 * whatever is posted back through the static handler. A result with code 0 stores the LoginInfo;
 * if it lists more than one site a picker is shown, whose choice comes back as code 3. Either way
 * login() saves preferences and the account, then opens the welcome, message or main screen chosen
 * by the launch extras. The version check runs on a worker thread, its SoftWareInfo is handled as
 * code 1100, and quick repeated taps on the hidden label open a test-mode dialog.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.LoginInfo;
import com.jalnorio.jpushdemo.adapter.JGAdapter;
import com.jalnorio.jpushdemo.db.AccountDao;
import com.jalnorio.jpushdemo.domain.Account;
import com.jalnorio.jpushdemo.domain.SoftWareInfo;
import com.jalnorio.jpushdemo.util.ActivityManager;
import com.jalnorio.jpushdemo.util.CheckVersion;
import com.jalnorio.jpushdemo.util.HelperNetwork;
import com.jalnorio.jpushdemo.util.Login;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.ShowDialog;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private Button btn_offline;
    private EditText name, pass;
    private ImageView iv_img;
    /**
     * Static so Login, CheckVersion and the site list can post to it; each onCreate replaces it
     * with a MyHandler bound to the newest instance.
     */
    public static Handler handler;
    private CheckVersion cv;
    private LoginInfo info;
    private CheckBox cb_autologin, cb_rempwd;
    private SharedPreferences sp;
    private AccountDao dao;
    private Login util;
    private boolean isRemPwd;// 记住密码
    private boolean isAutoLogin;// 自动登录
    private boolean isFirst;// 是否第一次登录
    private Dialog dialog;
    private ProgressBar bar;
    private LinearLayout ll_login;
    /**
     * Routing flags read from launch extras; when several are true, login() honours them in the
     * order message, notice, sys, lesson, dynamic.
     */
    private boolean need2Message = false;
    private String msgPush; // 传递过来的消息
    private String msgType;// 消息类型
    private boolean need2sys = false;
    private boolean need2lesson = false;
    private boolean need2notice = false;
    private boolean need2dynamic = false;
    private boolean fromSet = false;
    private TextView tvyc;
    private Dialog dialog2;
    /**
     * Set from the test screen's result and shown by updateCs() as the colour of the hidden label.
     */
    private boolean isCeshi;
    /**
     * Both metrics are filled by getDpi() during onCreate, before any view is bound.
     */
    private int densityDpi;
    private int heightPixels;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LoginActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * @功能描述 : 获取当前手机的像素密度
     */
    private void getDpi() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        densityDpi = dm.densityDpi;
        heightPixels = dm.heightPixels;
        MyLog.i(TAG, "屏幕高度:" + heightPixels);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // 获取屏幕参数
        getDpi();
        dao = new AccountDao(this);

        // With nothing saved yet both checkboxes default to off and isFirst to true, which sends
        // the first successful login to WelcomeActivity.
        sp = getSharedPreferences("usrinfo", MODE_PRIVATE);
        isRemPwd = sp.getBoolean("isRemPwd", false);
        isAutoLogin = sp.getBoolean("isAutoLogin", false);
        isFirst = sp.getBoolean("isFirst", true);
        tvyc = (TextView) findViewById(R.id.tvyc);
        // Created before any listener is registered, because the test button, the login button and
        // getNetVersion all pass this handler on.
        handler = new MyHandler(this);

        Button btCeshi = (Button) this.findViewById(R.id.login_ceshi);

        // The test button only appears when the running package name equals this exact one.
        if (this.getPackageName().equals("com.jalnorio.jpushdemo")) {
            btCeshi.setVisibility(View.VISIBLE);
        } else {
            btCeshi.setVisibility(View.GONE);
        }

        btCeshi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String usr = "1000000000";
                // The field receives the plain text, and login() later hashes that same field
                // again, so GloableParameters.pass equals the pwd sent here.
                String pwd = LoginActivity.this.MD5("TEST_PASSWORD");
                name.setText(usr);
                pass.setText("TEST_PASSWORD");
                // pwd can only be empty when MD5 could not obtain a digest and returned an empty
                // string.
                if (usr.isEmpty() || pwd.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
                } else {
                    // A visible bar marks a request in flight; the login button ignores taps while
                    // it shows, and every handler message hides it again.
                    bar.setVisibility(View.VISIBLE);
                    if (util == null) {
                        util = new Login(LoginActivity.this, handler);
                    }
                    util.login(usr, pwd);
                }

            }
        });

        Intent intent = this.getIntent();
        // Absent keys read as false or null, so a plain launch takes the normal login route.
        if (intent != null && intent.getExtras() != null) {
            need2Message = intent.getExtras().getBoolean("message");
            msgPush = intent.getExtras().getString("msgPush");
            msgType = intent.getExtras().getString("msgType");
            need2sys = intent.getExtras().getBoolean("need2sys");
            need2lesson = intent.getExtras().getBoolean("need2lesson");
            need2notice = intent.getExtras().getBoolean("need2notice");
            need2dynamic = intent.getExtras().getBoolean("need2dynamic");
            fromSet = intent.getExtras().getBoolean("fromSet");
        }

        // These are bound after the test listener that uses them was registered; that works
        // because clicks only arrive after onCreate returns.
        name = (EditText) findViewById(R.id.usr);
        pass = (EditText) findViewById(R.id.pwd);
        bar = (ProgressBar) findViewById(R.id.bar);
        ll_login = (LinearLayout) findViewById(R.id.ll_login);

        // The offline entry appears only when some account was saved before and no network is
        // available.
        if (new AccountDao(this).queryLastUsr() != null) {
            if (!HelperNetwork.checkNetwork(this.getBaseContext())) {
                btn_offline = (Button) this.findViewById(R.id.login_offline);
                btn_offline.setVisibility(View.VISIBLE);
                btn_offline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LoginActivity.this, OffLineActivity.class);
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.finish();
                    }
                });
            }
        }

        cb_autologin = (CheckBox) findViewById(R.id.cb_autologin);
        cb_autologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        cb_rempwd = (CheckBox) findViewById(R.id.cb_rempwd);
        // Unchecking remember-password also clears auto-login.
        cb_rempwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    cb_autologin.setChecked(false);
                }
            }
        });
        cb_autologin.setChecked(isAutoLogin);
        cb_rempwd.setChecked(isRemPwd);

        iv_img = (ImageView) findViewById(R.id.iv_img);
        Button btn_toweb = (Button) findViewById(R.id.toWeb);
        btn_toweb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(LoginActivity.this, LeftAndRightActivity.class);
                startActivity(intent);
                // Registering this activity with ActivityManager lets a later killAll finish it
                // along with the others.
                ActivityManager.getInstance().addActivity(LoginActivity.this);
            }
        });

        Button btn_login = (Button) findViewById(R.id.login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Repeated taps while a request is running are only logged.
                if (bar.getVisibility() == View.VISIBLE) {
                    // 用户疯狂点击
                    Log.e(TAG, "用户疯狂点击 !");
                } else {
                    String usr = name.getText().toString().trim();
                    String pwd = MD5(pass.getText().toString().trim());
                    // The raw field is checked separately because the MD5 of empty text is a full
                    // 32-character hex string, not an empty one.
                    if (usr.isEmpty() || pass.getText().toString().trim().isEmpty() || pwd.isEmpty()) {
                        Toast.makeText(LoginActivity.this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
                    } else {
                        bar.setVisibility(View.VISIBLE);
                        if (util == null) {
                            util = new Login(LoginActivity.this, handler);
                        }
                        util.login(usr, pwd);
                    }
                }
            }
        });
        // The stored password is the plain text that login() saved, so it can be put straight back
        // into the field and hashed on the next login.
        if (isRemPwd) {
            Account account = dao.queryLastUsr();
            if (name != null & pass != null & account != null) {
                name.setText(account.getName());
                pass.setText(account.getPassword());
            }
        } else {
            Account account = dao.queryLastUsr();
            // Without remember-password only the last username is restored.
            if (name != null & account != null) {
                name.setText(account.getName());
            }
        }

        tvyc.setOnClickListener(this);

        // 检查新版本
        if (!GloableParameters.isNew) {
            MyLog.d(TAG, "检查新版本,Form LoginActivity!");
            getNetVersion();
        }

    }

    /**
     * The web server state is saved and the server stopped before the process is killed, since
     * killProcess ends everything that would follow.
     */
    private void myFinish() {
        WebServerManager.saveall();
        WebServerManager.stopServer();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, so holding the key does not repeat the shutdown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            SharedPreferences sps = getSharedPreferences("Settings", MODE_PRIVATE);
            boolean isFinish = sps.getBoolean("isFinish", false);
            myFinish();
            GloableParameters.setAllNull();
            ActivityManager.getInstance().killAll();
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * MD5 加密
     */
    private String MD5(final String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // Each char is cast to a byte, keeping only its low 8 bits: 'A' (0x41) becomes 0x41, so
        // ASCII text hashes as usual, but characters above 0xFF lose their high bits.
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++)
            byteArray[i] = (byte) charArray[i];

        byte[] md5Bytes = md5.digest(byteArray);

        StringBuffer hexValue = new StringBuffer();

        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking with 0xff maps negative bytes into 0..255; values below 16 get a leading
            // zero, so 0x0A becomes "0a" and the result is 32 lowercase hex characters.
            int val = ((int) md5Bytes[i]) & 0xff;
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    /**
     * Called once a single site is known; it publishes the session into GloableParameters, starts
     * the app timer for the trimmed username, then persists state and navigates.
     */
    private void login() {
        GloableParameters.isLogin = true;
        GloableParameters.login = info;
        GloableParameters.pass = MD5(pass.getText().toString().trim());
        GloableParameters.usrName = name.getText().toString().trim();
        CrashApplication app = (CrashApplication) getApplication();
        app.initTimer(GloableParameters.usrName);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("isRemPwd", cb_rempwd.isChecked());
        edit.putBoolean("isAutoLogin", cb_autologin.isChecked());
        // The flags are committed synchronously and read back, so the fields match what was just
        // stored.
        edit.commit();
        isRemPwd = sp.getBoolean("isRemPwd", false);
        isAutoLogin = sp.getBoolean("isAutoLogin", false);

        // Existence and the stored row are keyed by the untrimmed username text, while the stored
        // password is the trimmed plain text.
        boolean isContain = dao.isUsrExist(name.getText().toString());
        if (isContain) {
            dao.update(name.getText().toString(), pass.getText().toString().trim(), info);
        } else {
            dao.insert(name.getText().toString(), pass.getText().toString().trim(), info);
        }


        // First login goes to WelcomeActivity and ignores every notification flag.
        if (isFirst) {
            Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Only the message route passes msgPush and msgType; the others reach
            // MainFragmentActivity through goMessage.
            if (need2Message) {// 通知消息
                Intent intent_msg = new Intent(LoginActivity.this, MessageActivity.class);
                intent_msg.putExtra("loginType", info.type);
                intent_msg.putExtra("msgPush", msgPush);
                intent_msg.putExtra("msgType", msgType);
                intent_msg.putExtra("fromLogin", true);
                startActivity(intent_msg);
                finish();
            } else if (need2notice) {
                goMessage("notice");
            } else if (need2sys) {// 系统消息
                goMessage("系统消息");
            } else if (need2lesson) {// 课程消息
                goMessage("课程消息");
            } else if (need2dynamic) { // 动态消息
                goMessage("dynamic");
            } else { // 正常登录
                Intent intent = new Intent(LoginActivity.this, MainFragmentActivity.class);
                intent.putExtra("type", info.type);
                intent.putExtra("id", info.id);
                intent.putExtra("pass", pass.getText().toString().trim());
                intent.putExtra("token", info.token);
                startActivity(intent);
                finish();
            }
        }

    }

    /**
     * Sends the same extras as a normal login plus fromNoti and the given title, then finishes
     * this screen.
     */
    private void goMessage(String title) {
        Intent intent = new Intent(LoginActivity.this, MainFragmentActivity.class);
        intent.putExtra("type", info.type);
        intent.putExtra("id", info.id);
        intent.putExtra("pass", pass.getText().toString().trim());
        intent.putExtra("token", info.token);
        intent.putExtra("fromNoti", true);
        intent.putExtra("title", title);
        startActivity(intent);
        finish();
    }

    private void deal() {
        // More than one site needs the user's choice first; otherwise login() runs at once.
        if (info.site.length > 1) {
            chooseJGDialog();
        } else {
            login();
        }
    }

    // 只保留选中的机构
    private void setCode(LoginInfo.Site code) {
        // The array is cut down to the chosen site, so info then carries exactly one.
        info.site = new LoginInfo.Site[1];
        info.site[0] = code;
        login();
    }

    private void chooseJGDialog() {
        // The dialog is built once and re-shown on later calls.
        if (dialog != null) {
            dialog.show();
        } else {
            AlertDialog.Builder chooseJG = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.choosejg, null);
            ListView lv = (ListView) view.findViewById(R.id.list);

            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.setBackgroundColor(Color.BLACK);
            lv.setDivider(new ColorDrawable(Color.WHITE));
            lv.setDividerHeight(1);

            JGAdapter adapter = new JGAdapter(this, info.site);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The choice is posted as code 3 instead of calling setCode directly, so it
                    // goes through the handler, which hides the bar first.
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = info.site[arg2];
                    LoginActivity.handler.sendMessage(msg);
                    dialog.dismiss();
                }
            });
            chooseJG.setTitle("选择登录机构");
            chooseJG.setView(view);
            // Not cancelable, so the only way out is picking a site.
            chooseJG.setCancelable(false);
            dialog = chooseJG.show();
        }
    }


    /**
     * 检查版本更新
     */
    private void getNetVersion() {
        if (cv == null) {
            cv = new CheckVersion(this, handler);
        }
        try {
            // checkUpdate runs off the main thread, so its work does not block the UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cv.checkUpdate(GlobalUrl.DOWNURL, true);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished screen alive; messages
     * arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity service) {
            mActivity = new WeakReference<LoginActivity>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity service = mActivity.get();
            if (service != null) {
                super.handleMessage(msg);
                try {
                    // The bar is hidden for every message, including version and config messages.
                    service.bar.setVisibility(View.GONE);
                    switch (msg.what) {
                        // Code 0 carries the LoginInfo; deal() then picks between the site dialog
                        // and login().
                        case 0:
                            service.info = (LoginInfo) msg.obj;
                            service.deal();
                            break;
                        case 2:
                            Toast.makeText(service, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            service.setCode((LoginInfo.Site) msg.obj);
                            break;
                        case 4:
                            Toast.makeText(service, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                        case 22:
                            // Codes 22 and 23 carry configuration text, turned into a stream using
                            // the platform default charset before GloableParameters parses it.
                            String detailConfig_str = (String) msg.obj;
                            ByteArrayInputStream bais = new ByteArrayInputStream(detailConfig_str.getBytes());
                            GloableParameters.initDetailSetting(bais);
                            break;
                        case 23:
                            String menuConfig_str = (String) msg.obj;
                            ByteArrayInputStream bis = new ByteArrayInputStream(menuConfig_str.getBytes());
                            GloableParameters.initMenuConfigSetting(bis);
                            break;
                        case 1100:
                            SoftWareInfo info = (SoftWareInfo) msg.obj;
                            // An important release sets needUpdate and shows the update dialog;
                            // otherwise isNew is cleared and MainFragmentActivity, if it has a
                            // handler, is sent message 11.
                            if (info.isImportant) {
                                GloableParameters.needUpdate = true;
                                ShowDialog dialog = new ShowDialog(service, this);
                                dialog.showUpDialog("发现新版本！", info, info.enforeUpdate, info.isImportant, true);
                            } else {
                                Log.d("TAG", "不重要红点标记");
                                GloableParameters.isNew = false;
                                if (MainFragmentActivity.handler != null) {
                                    MainFragmentActivity.handler.sendEmptyMessage(11);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvyc:
                long currentTime = System.currentTimeMillis();
                // A gap of waitTime or more resets the count. Trace: the first tap resets
                // clickTime to 0, the next six taps raise it to 6, and the eighth tap, each within
                // 2000 ms of the one before, finds it above 5 and opens the dialog.
                if (currentTime - touchTime >= waitTime) {
                    clickTime = 0;
                    touchTime = currentTime;
                } else {
                    if (clickTime > 5) {
                        // 弹出菜单进入测试模式
                        Toast.makeText(this, "进入测试模式", Toast.LENGTH_SHORT).show();
                        showCsDialog();
                        clickTime = 0;
                    } else {
                        touchTime = currentTime;
                        clickTime++;
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 matches the startActivityForResult call in showCsDialog.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            isCeshi = data.getBooleanExtra("isCeshi", false);
            updateCs();
        }
    }

    private void updateCs() {
        if (isCeshi) {
            // Test mode shows opaque red with white text; otherwise the same colours have zero
            // alpha, so the label is invisible but still takes taps.
            tvyc.setBackgroundColor(0xFFD80001);
            tvyc.setTextColor(0XFFFFFFFF);
        } else {
            tvyc.setBackgroundColor(0x00D80001);
            tvyc.setTextColor(0X00FFFFFF);
        }
    }

    private void showCsDialog() {
        // The dialog is reused, but its content is inflated anew each time, so the entry field
        // starts empty.
        if (dialog2 == null) {
            dialog2 = new Dialog(LoginActivity.this, R.style.dialog);
        }
        View view = View.inflate(this, R.layout.dialog_ceshi, null);
        dialog2.setContentView(view);
        final EditText et = (EditText) view.findViewById(R.id.et);
        Button btcs = (Button) view.findViewById(R.id.btcs);
        btcs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed input must equal this fixed string before CeshiActivity opens with
                // request code 10.
                if ("TEST_MODE_PASSWORD".equals(et.getText().toString().trim())) {
                    Intent intent = new Intent(LoginActivity.this, CeshiActivity.class);
                    startActivityForResult(intent, 10);
                    dialog2.dismiss();
                } else {
                    Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Window win = dialog2.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm); // 获取手机的尺寸和高度

        // The dialog takes 80% of the screen width; on a 1080-pixel-wide display that is 864
        // pixels.
        lp.width = (int) (dm.widthPixels * 0.8);
        lp.alpha = 1.0f;
        win.setAttributes(lp);
        dialog2.show();
    }

    /**
     * Tap window and counters for the hidden test-mode gesture in onClick.
     */
    private long waitTime = 2000;
    private long touchTime = 0;
    private int clickTime = 0;

}
