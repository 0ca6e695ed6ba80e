/*
 * Shows a course page in a WebView served from a local web server and tracks download progress
 * around it. onCreate takes the course from the application object and starts a thread that
 * fetches and SAX-parses config.xml. From it, the thread builds a local course URL. It also starts
 * a timer that polls getTorrentState. Both background paths post to MyHandler, which updates the
 * progress views, loads the course URL or shows an error on the main thread. Back navigation loads
 * about:blank after a delay, and its onPageFinished calls exit. exit records the viewing time,
 * notifies the controller's handler and finishes.
 */
package com.jalnorio.ims;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.item.ConfigItem;
import com.jalnorio.ims.item.ConfigSAXHandler;
import com.jalnorio.ims.view.VideoEnabledWebChromeClient;
import com.jalnorio.ims.view.VideoEnabledWebView;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.Course;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NewWebActivity extends Activity {

    private String url;
    private String torName;
    private Handler handler;
    private Timer timer = new Timer();
    private VideoEnabledWebView webView;
    private ProgressBar bar;
    private View bar2;
    private TextView percent;
    private TextView speed;
    private Course course;
    private LinearLayout linear;
    /**
     * When false, both onPause and exit call WebServerManager.stoptor for torName.
     */
    private boolean download;
    private String sid;
    private String href;
    /**
     * True whenever the timer is not running on this activity's behalf. It is cleared once polling
     * is scheduled and set again by MyHandler at 100%, so exit only cancels a timer that is still
     * live.
     */
    private boolean cancel = true;
    /**
     * Set during the back delay so repeated presses queue only one message 11; MyHandler clears it
     * when that message arrives.
     */
    private boolean doBack = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle icicle1) {
        super.onCreate(icicle1);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playvideo);
        Bundle extras = getIntent().getExtras();
        course = ((CrashApplication) getApplication()).getCourse();
        // Without a course, the activity finishes before the handler, views or timer are set up.
        // The field-initialised timer has nothing scheduled, so onDestroy's cancel is harmless.
        if (course == null) {
            finish();
            return;
        }
        // The handler keeps only a weak reference to the activity, so messages still queued do not
        // hold a finished activity in memory.
        handler = new MyHandler(this);

        webView = (VideoEnabledWebView) findViewById(R.id.webView);

        View nonVideoLayout = findViewById(R.id.downlayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videolayout);
        View loadingView = new ProgressBar(this);

        // Page progress callbacks are ignored; loading is shown through bar2 in the WebViewClient
        // below.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout,
                videoLayout, loadingView, webView)
        {

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        webChromeClient
                .setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                    @Override
                    public void toggledFullscreen(boolean fullscreen) {
                    }
                });

        webView.setWebChromeClient(webChromeClient);

        // bar2 is assigned further down in onCreate. These callbacks only fire after a load
        // starts, by which time it is set.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                bar2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                bar2.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                bar2.setVisibility(View.GONE);
                // the blank page is loaded on back to close the activity
                if (url.equals("about:blank")) {
                    exit();
                }

            }
        });
        bar = (ProgressBar) findViewById(R.id.arrange_ProgressBar);
        bar.setMax(100);
        bar2 = findViewById(R.id.progress);
        linear = (LinearLayout) findViewById(R.id.progress_inner);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Making the progress container at least one screen tall lets the overlay cover the whole
        // display.
        linear.setMinimumHeight(dm.heightPixels);

        percent = (TextView) findViewById(R.id.downloadpercent);
        percent.setTextColor(Color.WHITE);
        speed = (TextView) findViewById(R.id.speed);
        speed.setTextColor(Color.WHITE);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(2);

        torName = course.torname;
        download = extras.getBoolean("download");

        String url = extras.getString("url") + "config.xml";
        sid = extras.getString("sid");
        href = extras.getString("href");

        // The network fetch and parse run off the main thread; init reports back only through
        // handler messages.
        new Thread() {
            @Override
            public void run() {
                init(url);
            }
        }.start();

        cancel = false;
        // The first poll runs after 1 s, and later polls follow every 2 s; each one posts a
        // message 0.
        timer.schedule(task, 1000, 2000);

    }

    private VideoEnabledWebChromeClient webChromeClient;

    private void onBack() {

        // The chrome client consumes back first, for example to leave fullscreen video. Otherwise
        // loading about:blank triggers exit from onPageFinished.
        if (!webChromeClient.onBackPressed()) {
            bar2.setVisibility(View.VISIBLE);
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void onBackPressed() {

        // The first press shows the overlay and schedules message 11. Presses during the delay do
        // nothing until the handler resets doBack.
        if (!doBack) {
            doBack = true;
            bar2.setVisibility(View.VISIBLE);
            bar2.bringToFront();

            if (!webChromeClient.isVideoFullscreen()) {

            }

            // wait until the zoom controls are gone before leaving the page
            final long delayTime = ViewConfiguration.getZoomControlsTimeout();
            handler.sendEmptyMessageDelayed(11, delayTime + 500);
        }
    }

    private List<ConfigItem> list = new ArrayList<ConfigItem>();

    private void init(String path) {
        String html = NetUtil.getHtml_data(path);
        // A zero-length result covers both a failed fetch and an empty file; either way message 7
        // reports it.
        if (html.length() != 0) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp;
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // External entity resolution is switched off where supported. A parser that
                // rejects these features throws SAXException, which is ignored so parsing still
                // proceeds.
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // parser does not know these features
                }
                ConfigSAXHandler mhandler = new ConfigSAXHandler(list);
                xr.setContentHandler(mhandler);
                xr.parse(new InputSource(new ByteArrayInputStream(html
                        .getBytes())));
                mhandler.getResult();
                // Only the first parsed item is used. An empty list throws here and is reported by
                // the catch below as a parse failure.
                ConfigItem config = list.get(0);

                String realPath = "/WHATYP2PDATA/wats/" + course.filename + "/";

                String url = "http://127.0.0.1:"
                        + WebServerManager.getNginxPort()
                        + "/lua/course.htm?coursename=" + course.filename
                        + "&courseID=" + course.courseid + "&coursemode="
                        + config.mode + "&coursepath=" + realPath + "&scoid="
                        + sid + "&href=" + href + "&imspath=" + realPath
                        + "&courseNameOfPlatform=" + config.name;

                Message message = new Message();
                message.what = 8;
                message.obj = url;
                handler.sendMessage(message);
                Log.i("tag", "course url " + url);

            } catch (Exception e) {
                Message message = new Message();
                message.what = 7;
                message.obj = "config文件解析失败";
                handler.sendMessage(message);
            }
        } else {
            Message message = new Message();
            message.what = 7;
            message.obj = "config文件为空";
            handler.sendMessage(message);
        }
    }

    /**
     * Runs on the Timer's thread, so results go through the handler instead of touching views
     * directly. A null state is shown as 0% at 0 speed.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            TorStat torStat = GloableParameters.myController.getTorrentState(torName);
            if (torStat == null) {
                Message message = new Message();
                message.what = 0;
                message.arg1 = 0;
                message.arg2 = 0;
                handler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = 0;
                // percentDone is scaled to a whole percentage, e.g. 0.456 becomes 45 after the
                // cast truncates; speed is truncated the same way.
                message.arg1 = (int) (torStat.percentDone * 100);
                message.arg2 = (int) torStat.speed;
                handler.sendMessage(message);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, not only when leaving, so a non-download session stops as soon as
        // the activity goes to the background.
        if (!download) {
            WebServerManager.stoptor(torName);
        }
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    private static class MyHandler extends Handler {
        private final WeakReference<NewWebActivity> mActivity;

        MyHandler(NewWebActivity activity) {
            mActivity = new WeakReference<NewWebActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewWebActivity service = mActivity.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (service != null) {
                super.handleMessage(msg);
                try {
                    if (msg.what == 0) {
                        service.bar.setProgress(msg.arg1);
                        service.percent.setText(msg.arg1 + "%");
                        DecimalFormat df_two = new DecimalFormat("######0.0");
                        String s;
                        // arg2 is shown as KBps up to 1000 and as MBps above, with one decimal
                        // place: 2500 gives "2.5 MBps", 800 gives "800.0 KBps" and 1000 stays
                        // "1000.0 KBps".
                        if (msg.arg2 > 1000) {
                            double arg2 = msg.arg2 / 1000.0;
                            s = df_two.format(arg2) + " MBps";
                        } else
                            s = df_two.format(msg.arg2) + " KBps";
                        service.speed.setText(s);
                        // At 100% polling stops for good. Setting cancel keeps exit from
                        // cancelling the timer a second time.
                        if (msg.arg1 >= 100) {
                            service.speed.setText("0.00KBps");
                            service.cancel = true;
                            service.timer.cancel();
                        }
                    } else if (msg.what == 1) {
                        service.webView.loadUrl("about:blank");
                    } else if (msg.what == 7) {
                        // Message 7 carries the reason text from init in obj, which is shown after
                        // a fixed prefix.
                        Toast.makeText(service, "\ufffd\ufffd\ufffd\ufffdconfig.xml\ufffd\ufffd\ufffd\ufffd\n" + msg.obj, Toast.LENGTH_LONG).show();
                    } else if (msg.what == 8) {
                        service.url = msg.obj.toString();
                        service.webView.loadUrl(service.url);
                        // The start time of the course page, used by exit to compute whole seconds
                        // spent.
                        service.stayTime = System.currentTimeMillis();
                    } else if (msg.what == 10) {
                        service.exit();
                    } else if (msg.what == 11) {
                        // Clearing doBack lets a later back press start a new delay.
                        service.doBack = false;
                        service.bar2.setVisibility(View.GONE);
                        service.onBack();
                    }
                } catch (Exception e) {
                    Log.e("tag", e.toString());
                }
            }
        }
    }

    private long stayTime = 0;

    /**
     * Reached when about:blank finishes loading after a back press, or through message 10.
     */
    private void exit() {
        if (!cancel)
            timer.cancel();
        if (stayTime > 0) {
            // Elapsed time is counted in whole seconds, e.g. 90 500 ms gives 90. Under one second
            // nothing is recorded, and a stayTime of 0 means the course page was never loaded.
            int tmp = (int) ((System.currentTimeMillis() - stayTime) / 1000);
            if (tmp > 0)
                ((CrashApplication) getApplication()).recordFile(tmp);
        }
        course.getRecord = false;

        // The controller is told with message 315, but only if it currently has a handler.
        Handler h = GloableParameters.myController.getHandler();
        if (h != null) {
            h.sendEmptyMessage(315);
        }

        if (!download) {
            WebServerManager.stoptor(torName);
        }
        NewWebActivity.this.finish();
    }
}
