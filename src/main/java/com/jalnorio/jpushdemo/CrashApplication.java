/*
 * Sets up process-wide state at startup: a shared thread-safe HTTP client, the allow3G flag from
 * the "allowPush" preferences, a background load of face text data, the init service, the image
 * loader and the crash handler. A log file left in the app's files directory is uploaded on a
 * background thread; if the file is absent, an empty one is created. initTimer, called later with
 * a user name, builds one SendStudyTime and a Timer that uploads its files every five minutes
 * while a network is connected. The course and ims fields are plain holders that other code sets
 * and reads.
 */
package com.jalnorio.jpushdemo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.example.facedemo.FaceConversionUtil;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalnorio.data.GlobalParams;
import com.jalnorio.ims.ImsAdapter;
import com.jalnorio.ims.ImsReader;
import com.jalnorio.jpushdemo.service.InitService;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.DeviceUuidFactory;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.util.SendStudyTime;
import com.jalnorio.sendmail.MailSender;
import com.jalnorio.yun.engine.NetFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class CrashApplication extends Application {
	/**
	 * Endpoint that sendLog posts the parsed log entries to.
	 */
	private static final String LOGURL = "http://wa.learnsite.example/2.was";
	/**
	 * The log file in the app's internal files directory, read by sendLog and removed by delLog.
	 */
	private static final String fileName = "jalnorioLog.txt";
	/**
	 * Set by initTimer to the fzxx folder on external storage and handed to SendStudyTime.
	 */
	public static String path;
	private static final String TAG = "CrashApplication";
	private IWXAPI api;// 微信分享
	private SendStudyTime sendTime;

	/**
	 * Starts true, but onCreate overwrites it from preferences.
	 */
	public static boolean allow3G = true;

	public Course getCourse() {
		return course;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	private Course course;

	private ImsReader ims;

	private ImsAdapter imsAdapter;

	private HttpClient httpClient;

	public void setIms(ImsReader ims) {
		this.ims = ims;
	}

	public ImsReader getIms() {
		return ims;
	}

	public void setImsAdapter(ImsAdapter imsAdapter) {
		this.imsAdapter = imsAdapter;
	}

	public ImsAdapter getImsAdapter() {
		return imsAdapter;
	}

	/**
	 * Does nothing until initTimer has created sendTime.
	 */
	public void recordFile(int cellNum) {
		if (sendTime != null) {
			sendTime.recordFile(cellNum);
		}
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; any exception, including one from a
	 * null array, yields false.
	 */
	private boolean checkNetwork() {
		try {
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo();
			for (int i = 0; i < netinfo_arry.length; i++) {
				if (netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
		return false;
	}

	/**
	 * Connect and read both time out after 20000 ms, and the thread-safe connection manager lets
	 * this one client serve several threads.
	 */
	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setSocketBufferSize(params, 8192);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params,
				schReg);
		return new DefaultHttpClient(connMgr, params);
	}


	public void initTimer(String usr) {
		try {
			// Only the first successful call builds the uploader and timer; later calls do
			// nothing, so the first user name passed is the one kept.
			if (sendTime == null) {
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/fzxx/";
				String device = "android";// 设备名
				// The first Build field whose lower-case name contains "device" and reads without
				// error ends the loop; an empty value there leaves "android".
				Field[] fields = Build.class.getDeclaredFields();
				for (Field field : fields) {
					try {
						field.setAccessible(true);
						String name = field.getName().toLowerCase(Locale.US);
						if (name.contains("device")) {
							String tmp = field.get(null).toString();
							if (tmp != null && tmp.length() > 0) {
								device = tmp;
							}
							break;
						}
					} catch (Exception e) {
						Log.e("tag", e.toString());
					}
				}
				DeviceUuidFactory uuid = new DeviceUuidFactory(this);

				String version = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;

				String tag = "android_phone";

				sendTime = new SendStudyTime(path, device, getLocalMacAddress(),
						uuid.getDeviceUuid().toString(), "android_"
								+ Build.VERSION.SDK_INT, version,
						"UbiquitousLearningCenter", tag, 0,
						"http://www.learnsite.example/myPlugins/onlineStudyTime_terminal.action",
						getApplicationContext());
				sendTime.setUsr(usr);
				sendTime.setSite("通用学历");
				Timer timer = new Timer();
				// The first upload runs 10000 ms after this call, then every 300000 ms, which is
				// five minutes.
				timer.schedule(task, 10000, 300000);
			}
		} catch (Exception ex) {
			Log.e("tag", "start app error, " + ex.toString());
		}

	}

	// 获取mac
	private String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String tmp = info.getMacAddress();
		// A null address is passed on as an empty string.
		if (tmp == null) {
			tmp = "";
		}
		return tmp;
	}

	public IWXAPI getIwxApi() {
		return api;
	}


	/**
	 * Scheduled only after sendTime is assigned, so it is non-null here; each run is skipped while
	 * no network is connected.
	 */
	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (checkNetwork()) {
				sendTime.sendFiles();
			}
		}
	};

	private void sendMail() {
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ws/crash/";
		File f = new File(fileName);
		if (!f.exists() || !f.isDirectory()) {
			return;
		}
		File[] files = f.listFiles();
		for (File file : files) {
			try {
				long size = file.length();
				byte[] sendBytes = new byte[(int) size];
				FileInputStream fs = new FileInputStream(file);
				fs.read(sendBytes);
				fs.close();
				new MailSender(new String(sendBytes));
				file.delete();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Static so other classes can reach them; the loader's default options are the simple ones, so
	 * option applies only where a caller passes it explicitly.
	 */
	public static DisplayImageOptions option;
	public static ImageLoaderConfiguration config;
	@Override
	public void onCreate() {
		super.onCreate();
		httpClient = createHttpClient();
		SharedPreferences spf = getSharedPreferences("allowPush", Context.MODE_PRIVATE);
		// A missing preference reads as false.
		allow3G = spf.getBoolean("allow3G", false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				FaceConversionUtil.getInstace()
				.getFileText(getApplicationContext());
			}
		}).start();
		// This local path shadows the static field and points at the internal files directory that
		// holds the log file.
		String path = getApplicationContext().getFilesDir().getAbsolutePath();
		File file = new File(path + "/" + fileName);
		// An existing file holds logs from an earlier run and is sent off the main thread.
		if (file.exists()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					sendLog(getApplicationContext());
				}
			}).start();
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		init();
	}

	private void init(){
		// Starts InitService, configures the image loader, installs the crash handler, then
		// publishes this context to GlobalParams.
		initServer();
		initImageLoader();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		GlobalParams.context = this;
	}

	private void initServer(){
		Intent intent = new Intent(this, InitService.class);
		startService(intent);
	}

	private void initImageLoader(){
		// Loading, empty-URI and failed images all show the same placeholder; loading waits 1000
		// ms, and results are cached in memory and on disk.
		option = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_default_195_130)//设置图片Uri为空或是错误的时候显示的图片
				.showImageOnLoading(R.drawable.image_default_195_130)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnFail(R.drawable.image_default_195_130)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer())
				.resetViewBeforeLoading(false)
				.considerExifParams(false)
				.delayBeforeLoading(1000)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.handler(new Handler())
				.build();
		// Three loader threads just below normal priority, in FIFO order, with at most 60 disk
		// cache files named by hash code.
		config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileCount(60)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(this.getApplicationContext()))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	private void sendLog(Context context) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			InputStream in = context.openFileInput(fileName);
			String str;
			try {
				str = is2Str(in);
			} finally {
				in.close();
			}
			// Entries are separated by "@@", so "x@@{a}@@{b}" splits into three parts; the first
			// is skipped and two "info" parameters are sent. Segments that are not valid JSON are
			// dropped by the inner catch.
			String[] logs = str.split("@@");
			for (int i = 0; i < logs.length; i++) {
				try {
					if (logs.length < 1) {
						break;
					}
					// 第一段不是日志记录，跳过
					if (i == 0) {
						continue;
					}
					JSONObject obj = new JSONObject(logs[i]);
					params.add(new BasicNameValuePair("info", obj.toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A non-null reply counts as delivered and the file is deleted; on null the file stays
			// for the next start.
			String s = SendData.sendData(LOGURL, params, context, true);
			if (s != null) {
				delLog();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any earlier failure, such as a file that cannot be opened, also deletes the log, so
			// its entries are not retried.
			delLog();
		}
	}

	/**
	 * Public so other code can clear the log; nothing happens when the file is absent.
	 */
	public void delLog() {
		File file = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	public HttpClient getHttpClient(){
		return httpClient;
	}

	private void regToWx() {
		api = WXAPIFactory.createWXAPI(this, GloableParameters.WX_KEY, true);
		api.registerApp(GloableParameters.WX_KEY);
	}

	public static NetFile util;

	private String is2Str(InputStream is) {
		String all_content = null;
		try {
			// If reading fails partway, this empty string is returned instead of partial content.
			all_content = new String();
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			byte[] str_b = new byte[1024];
			int i=-1;
			// Copies 1024-byte chunks until read returns -1 or 0, then decodes the bytes with the
			// platform default charset.
			while((i=is.read(str_b))>0){
				outputstream.write(str_b, 0, i);
			}
			all_content = outputstream.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return all_content;
	}

}
