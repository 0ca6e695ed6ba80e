/*
 * Shows one course's detail page: cover, teacher, study progress, a menu of course functions, and
 * buttons to start studying or cache the course offline. onCreate reads the Course from the
 * launching intent, builds the views, computes the progress bar and hands the static handler to
 * the shared download controller. It then adds flag-driven local menu items, fetches server menu
 * items, looks for a local manifest and may pre-download. Background threads never touch views
 * directly: they post numbered messages to MyHandler, which runs the follow-up work on the UI
 * thread. The flags getRecord and isDownloaded, together with the lists menus and courseChildList,
 * carry state between clicks, threads and handler cases.
 */
package lorrivik.com;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalParams;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.DetailBaseActivity;
import com.jalnorio.ims.ImsAdapter;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.ims.utils.RemoteFileUtil;
import com.jalnorio.jpushdemo.ActivityGetQuestion;
import com.jalnorio.jpushdemo.AnswerListActivity;
import com.jalnorio.jpushdemo.CourseworkActivity;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.ScoreActivity;
import com.jalnorio.jpushdemo.StudyItemsActivity;
import com.jalnorio.jpushdemo.adapter.ChapterAdapter;
import com.jalnorio.jpushdemo.db.ChildCourseDao;
import com.jalnorio.jpushdemo.db.CourseDao;
import com.jalnorio.jpushdemo.db.MenuDao;
import com.jalnorio.jpushdemo.domain.CourseChild;
import com.jalnorio.jpushdemo.domain.Menu;
import com.jalnorio.jpushdemo.util.AsyncBitmapLoader;
import com.jalnorio.jpushdemo.util.ChildSAXHandler;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.Market;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.NginxUtil;
import com.jalnorio.jpushdemo.util.PromptManager;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.jpushdemo.view.ListDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 课程介绍界面
 */
public class PageDetail extends DetailBaseActivity implements View.OnClickListener,DetailBaseActivity.onGetImsListener{
	private ImageButton back;				//后退按钮
	private TextView titleTv;				//课程标题
	private SmartImageView cover;				//课程封面
	private TextView author;				//课程老师
	private TextView tv_study;				//开始学习
	private TextView tvdown;				//下载课程
	private TextView tv_percent;			//完成度
	private ProgressBar bar;				//完成度进度条
	/**
	 * Busy indicator: many handler cases set it to GONE when their work ends, and introLearn
	 * treats its being VISIBLE as "a request is already running".
	 */
	private ProgressBar bar2;
	/**
	 * Set true only by setData once progress is known; handler cases 8 (empty record) and 15 reset
	 * it. The study button opens the course only while it is true.
	 */
	private boolean getRecord = false;		//是否获取完学习记录
	private Drawable drawable;				//进度条背景资源
	private Drawable drawable2;				//进度条背景资源
	private Market market;					//添加下载次数的接口类
	private static final String TAG = "PageDetail";
	/**
	 * True when the controller already holds this course or after startDownload has run; both
	 * click paths use it so that a second download is not started.
	 */
	private boolean isDownloaded = false;
	private ListView lv_menus;
	private MenuDao dao;
	/**
	 * Backs the menu ListView: setMenu adds the local items first, then handler case 6 (server
	 * reply) or case 4 (cached copy) appends more. Positions here are the list's click positions.
	 */
	private ArrayList<Menu> menus = new ArrayList<Menu>();
	private MenuAdapter menuAdapter;
	private String STORE_NAME = "Settings";
	private ListDialog dialog;
	/**
	 * Chapters read from paths.xml, in file order. It includes new chapters of every kind but
	 * leaves out a "model" chapter already stored in the database; showChapterDialog and
	 * pauseOtherAll walk it.
	 */
	private LinkedList<CourseChild> courseChildList = new LinkedList<CourseChild>();
	/**
	 * Names of chapter torrents that the controller reported no state for in pauseOtherAll;
	 * stopWaiting polls these names.
	 */
	private HashSet<String> yeild = new HashSet<String>();
	private ChildCourseDao childDao;
	/**
	 * Filled by ChildSAXHandler; each map carries the chapter's Course under the key "course".
	 */
	private ArrayList<LinkedHashMap<String, Object>> childList = new ArrayList<LinkedHashMap<String, Object>>();
	/**
	 * The chapter whose torrent name contains "model"; doChapterDownload starts it before the
	 * ordinary chapters.
	 */
	private CourseChild modelCourse;
	/**
	 * Static and reassigned on each onCreate, so threads, the controller and MyHandler case 1
	 * always post to the most recently created page.
	 */
	public static Handler handler;
	/**
	 * Storage path from the "path" preference; empty when unset, in which case remainSpace
	 * measures external storage instead.
	 */
	private String path;
	/**
	 * Tries the local file at myCourse.pic first; if it can't be decoded, shows the default image
	 * and, only when both pic and url are non-empty, starts an AsyncBitmapLoader that reports back
	 * through handler.
	 */
	private void setCorver()
	{
		Bitmap bm = BitmapFactory.decodeFile(myCourse.pic);
		if(bm!=null)
		{
			cover.setImageBitmap(bm);
		}else
		{
			cover.setImageResource(R.drawable.image_default_195_130);
			if(myCourse.pic != null && myCourse.pic.length() >0 && myCourse.url!= null && ! myCourse.url.isEmpty())
			{
				AsyncBitmapLoader bl = new AsyncBitmapLoader(handler, 0, true);
				bl.loadBitmap(myCourse.url);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PageDetail");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PageDetail");
		MobclickAgent.onPause(this);
	}
	/**
	 * Adds up to four fixed items, in the order learn, question, newtk, kcpj, each only when its
	 * global flag is set; they stay ahead of server items because case 6 appends after them.
	 */
	public void setMenu()
	{
		if(GloableParameters.kcxx)
		{
			Menu menu = new Menu();
			menu.menuName="章节选学";
			menu.menuIoc = "learn";
			menus.add(menu);
		}
		if(GloableParameters.needDy)
		{
			Menu menu = new Menu();
			menu.menuName="课程答疑";
			menu.menuIoc = "question";
			menus.add(menu);
		}
		if(GloableParameters.kczy)
		{
			Menu menu = new Menu();
			menu.menuName="课程作业";
			menu.menuIoc = "newtk";
			menus.add(menu);
		}
		if(GloableParameters.kcpj)
		{
			Menu menu = new Menu();
			menu.menuName="课程评价";
			menu.menuIoc = "kcpj";
			menus.add(menu);
		}
		setMenuAdapter();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The course and the ims listener are set before super.onCreate, so they are already in
		// place while the base class creates itself.
		myCourse = (Course) getIntent()
				.getSerializableExtra("course");
		((CrashApplication) getApplication()).setCourse(myCourse);
		setOnGetImsListener(this);
		super.onCreate(savedInstanceState);
		path = getPreference("path");
		// With no download controller the page closes at once and builds no UI.
		if (GloableParameters.myController == null) {
			finish();
		}else
		{
		GloableParameters.currentCourseId= myCourse.onlineid;
		setContentView(R.layout.activity_course_phone);
		if(!StringUtils.isBlank(GloableParameters.usrName))
		{
			// A MenuDao is kept only for a non-blank user name; with no user dao stays null, and
			// handler cases 4 and 6 then skip the menu cache.
			if(dao == null || !GloableParameters.usrName.equals(dao.getName()))
			{
				dao = new MenuDao(this, GloableParameters.usrName);
			}
		}
		// MyHandler keeps only a weak reference to this page; it is also the handler given to the
		// controller and to every background thread below.
		handler = new MyHandler(this);
		NginxUtil util = new NginxUtil(this,new Handler());
		// Starts the nginx check only when no other check is already running.
		if(!GlobalParams.ISCHECKINGNGINX)
			util.check();
		else
			MyLog.d(TAG, "is checking server,from DetailPage!");
			back = (ImageButton) findViewById(R.id.back);
			back.setOnClickListener(this);
			cover = (SmartImageView) findViewById(R.id.corver);
			if(StringUtils.isNotBlank(myCourse.netPic))
				cover.setImageUrl(myCourse.netPic);
			author = (TextView) findViewById(R.id.teacher);
			tv_study = (TextView) findViewById(R.id.tv_study);
			tvdown = (TextView) findViewById(R.id.tvdown);
			lv_menus = (ListView) findViewById(R.id.lv_menus);

			if(StringUtils.isNotBlank(myCourse.credit))
				author.setText(myCourse.credit);
			else
				author.setText("暂无");
			titleTv = (AlwaysMarqueeTextView) findViewById(R.id.course);
			titleTv.setText(myCourse.coursename);

			findViewById(R.id.study);

			// A course that the controller already holds is shown as caching, and isDownloaded
			// blocks a second start.
			if (GloableParameters.myController.CoursesGetCopy().containsKey(
					myCourse.onlineid)) {
				tv_study.setText("开始学习");
				isDownloaded = true;
				tvdown.setText("正在缓存中");
				tvdown.setBackgroundColor(Color.parseColor("#66ff0000"));
			} else {
				tv_study.setText("开始学习");
				tvdown.setText("离线缓存");
			}
			// Only a url ending in ".wat" counts as courseware; otherwise both buttons get the
			// semi-transparent red background and the study button reads "no courseware".
			if (StringUtils.isBlank(myCourse.url)
					|| !myCourse.url.endsWith(".wat")) {
				tv_study.setBackgroundColor(Color.parseColor("#66ff0000"));
				tv_study.setText("无课件");
				tvdown.setBackgroundColor(Color.parseColor("#66ff0000"));
			}
			tv_study.setOnClickListener(this);
			tvdown.setOnClickListener(this);
			findViewById(R.id.introbtn).setOnClickListener(this);
			findViewById(R.id.ask).setOnClickListener(this);
			findViewById(R.id.recordbtn).setOnClickListener(this);
			findViewById(R.id.noticebtn).setOnClickListener(this);
			findViewById(R.id.ebook).setOnClickListener(this);
			tv_percent = (TextView) findViewById(R.id.tv_percent);
			bar = (ProgressBar) findViewById(R.id.progressBar1);
			bar2 = (ProgressBar) findViewById(R.id.bar);
			bar2.setVisibility(View.GONE);

			String certificateLearnPercent = myCourse.certificateLearnPercent;
			String percent = myCourse.readpercent;

			// Shows the larger of the two percentages, truncated to int for the bar. Example:
			// readpercent "42.5" and certificate blank give bar 42, text "42.5%"; "30" and "75"
			// give bar 75, text "75%". With equal int parts the text uses readpercent. Any parse
			// error lands in the catch and resets to 0%.
			try {
				int per = 0;
				if (StringUtils.isBlank(certificateLearnPercent)
						&& StringUtils.isNotBlank(percent)) {
					per = (int) Float.parseFloat(percent);
					tv_percent.setText(myCourse.readpercent + "%");
				} else if (StringUtils.isBlank(percent)
						&& StringUtils.isNotBlank(certificateLearnPercent)) {
					per = (int) Float.parseFloat(certificateLearnPercent);
					tv_percent.setText(myCourse.certificateLearnPercent + "%");
				} else if (StringUtils.isBlank(percent)
						&& StringUtils.isBlank(certificateLearnPercent)) {
					per = 0;
					tv_percent.setText("0%");
				}

				else {
					/* 取最大学习进度 最大学习进度为多少就显示多少完成率 */
					if ((int) Float.parseFloat(percent) > (int) Float
							.parseFloat(certificateLearnPercent)) {
						per = (int) Float.parseFloat(percent);
					} else {
						per = (int) Float.parseFloat(certificateLearnPercent);
					}
					// 显示学习进度
					if ((int) Float.parseFloat(certificateLearnPercent) > (int) Float
							.parseFloat(percent)) {
						tv_percent
								.setText(myCourse.certificateLearnPercent + "%");
					} else {
						tv_percent.setText(myCourse.readpercent + "%");
					}
				}

				// Green drawable marks a finished course (per >= 100); the bounds are copied from
				// the current drawable so the swapped one keeps the same size.
				drawable = getResources().getDrawable(
						R.drawable.seek_drawable_green);
				drawable.setBounds(bar.getProgressDrawable().getBounds());
				drawable2 = getResources().getDrawable(
						R.drawable.seek_drawable);
				drawable2.setBounds(bar.getProgressDrawable().getBounds());

				if (per >= 100) {
					bar.setProgressDrawable(drawable);
				} else {
					bar.setProgressDrawable(drawable2);
				}
				bar.setProgress(per);
			} catch (Exception e) {
				MyLog.e("PageDetail", e.toString());
				e.printStackTrace();
				bar.setProgress(0);
				tv_percent.setText("0%");
			}

			GloableParameters.myController.setHandler(handler);
			// Dispatches on menuIoc; "learn" needs a .wat url and "question" is also gated by
			// needDy. Any id not matched here, server menu items included, opens
			// StudyItemsActivity with that item's menuId and name.
			lv_menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Menu menu = menus.get(position);
					String ico = menu.menuIoc;
					if ("learn".equals(ico)) {
						if (!checkHasWat()) {
							showToast("该课程尚无移动课件,敬请期待!");
						} else {
							introLearn();
						}
					} else if ("question".equals(ico)) {
						if (GloableParameters.needDy) {
							Intent intent = new Intent(PageDetail.this,
									ActivityGetQuestion.class);
							intent.putExtra("courseId", myCourse.onlineid);
							startActivity(intent);
						}

					} else if ("newtk".equals(ico)) {
						Intent intent = new Intent(PageDetail.this,
								CourseworkActivity.class);
						intent.putExtra("courseId", myCourse.onlineid);
						startActivity(intent);

					} else if ("kcpj".equals(ico)) {
						Intent intent = new Intent(PageDetail.this,
								ScoreActivity.class);
						startActivity(intent);

					} else if ("kczc".equals(ico)) {
						Intent intent = new Intent(PageDetail.this,
								AnswerListActivity.class);
						intent.putExtra("opencourseId", myCourse.onlineid);
						startActivity(intent);
					} else {
						Intent intent = new Intent(PageDetail.this,
								StudyItemsActivity.class);
						intent.putExtra("menuId", menu.menuId);
						intent.putExtra("menuName", menu.menuName);
						startActivity(intent);
					}
				}
			});

			// For non-"_wats" courses held by the controller, the button reads "cached locally"
			// when the course is local or percentDone has reached 1, and "caching" otherwise.
			TorStat torstat = getTorrentState(myCourse.torname);
			if (torstat != null) {
				if (myCourse.filename.contains("_wats")) {
					String downPercent = myCourse.percent;
					MyLog.i(TAG, "下载进度:" + downPercent);
					if (StringUtils.isNotBlank(downPercent))
						Float.parseFloat(downPercent);
				} else {
					if (GloableParameters.myController != null
							&& GloableParameters.myController
									.CoursesContains(myCourse.onlineid)) {
						if (myCourse.local || torstat.percentDone >= 1)
							tvdown.setText("已缓存到本地");
						else {
							tvdown.setText("正在缓存中");
						}
						tvdown.setBackgroundColor(Color.parseColor("#66ff0000"));
					}
				}
			}
			// setMenu fills the local items before getMenus starts the thread whose reply is
			// appended after them.
			setMenu();
			getMenus();
			refreshExsitRecord1();
			preDownload(myCourse);
		}
	}

	/**
	 * 初始化包课程
	 */
	private boolean initChildCourse(Course course,
			ArrayList<LinkedHashMap<String, Object>> childList) {
		String path = "";

		if (course.local) {
			path = "http://127.0.0.1:" + WebServerManager.getNginxPort()
					+ "/wats/jalnorioWats/" + course.filename
					+ "/paths.xml";
		} else {
			path = "http://127.0.0.1:" + WebServerManager.getNginxPort()
					+ "/WHATYP2PDATA/wats/" + course.filename
					+ "/paths.xml";
		}

		String html = NetUtil.getHtml_data(path);
		if (html.length() > 0) {
			try {
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser parser = saxFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// 不解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				ChildSAXHandler mhandler = new ChildSAXHandler(childList, course);
				reader.setContentHandler(mhandler);
				reader.parse(new InputSource(new ByteArrayInputStream(html
						.getBytes())));
				mhandler.getResult();
				if (childDao == null)
					childDao = new ChildCourseDao(PageDetail.this,
							GloableParameters.usrName);

				if (childList != null && childList.size() > 0) {
					for (int i = 0; i < childList.size(); i++) {
						Course c1 = (Course) childList.get(i).get("course");

						CourseChild childExist = childDao.isChildExist(
								myCourse.onlineid, c1.torname);
						if (childExist == null) {
							CourseChild child = new CourseChild();
							child.courseChapterIndex = i;
							child.courseChapterTorname = c1.torname;
							child.courseName = c1.coursename;
							child.isDownload = false;
							// Inserts at index i, so list order follows chapter order in
							// paths.xml.
							courseChildList.add(i, child);
							if (child.courseChapterTorname.contains("model")) {
								// 当是model包时 将其赋值到model包
								modelCourse = child;
							} else {
								// 将其子课程信息存入数据库
								childDao.insert(myCourse, child);
							}

						} else {
							if (childExist.courseChapterTorname
									.contains("model")) {
								modelCourse = childExist;
							} else {
								courseChildList.add(i, childExist);
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
		return StringUtils.isNotBlank(html);
	}

	/**
	 * Retries every 500 ms until paths.xml can be read. Each attempt first posts 34, so
	 * startDownload runs on the UI thread once per attempt; success posts 33, which hides the
	 * spinner and opens the chapter dialog.
	 */
	private void doInitChild() {
		bar2.setVisibility(View.VISIBLE);
		Thread download = new Thread() {
			@Override
			public void run() {
				boolean success = false;
				while (true) {
					handler.sendEmptyMessage(34);
					success = initChildCourse(myCourse, childList);
					if (success) {
						handler.sendEmptyMessage(33);
						return;
					}
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
			}
		};
		download.start();
	}

	private TorStat getTorrentState(String torname) {
		TorStat t = null;
		if (GloableParameters.myController != null) {
			t = GloableParameters.myController.getTorrentState(torname);
		}
		return t;
	}

	// 返回存储卡剩余空间（单位：M）
	private double remainSpace() {
		double fileSize = 0;
		try {
			DecimalFormat df = new DecimalFormat("######0.00");
			File file = null;

			if (path.isEmpty()) {
				file = Environment.getExternalStorageDirectory();
			} else {
				file = new File(path);
			}
			StatFs statFs = new StatFs(file.getPath());
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			fileSize = (blocks * blockSize) / 1048576D;
		} catch (Exception e) {

		}
		return fileSize;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Handles only the first back press (repeat count 0): it detaches this page from the
		// controller and clears the base class's manager before finishing. Every other key returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			GloableParameters.myController.setHandler(null);
			manager.clear();
			finish();
			return true;
		}

		return false;
	}

	private String getPreference(String key) {
		// Reads from the "Settings" store in mode 0; a missing key gives the empty string.
		String value = getSharedPreferences(STORE_NAME, 0).getString(key, "");
		return value;
	}

	// 菜单列表的适配器
	private class MenuAdapter extends BaseAdapter {
		private Context context;

		public MenuAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return menus.size();
		}

		@Override
		public Object getItem(int position) {
			return menus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(context, R.layout.item_study_menu,
						null);
			Menu menu = menus.get(position);
			TextView tv_menuItem = (TextView) convertView.findViewById(R.id.tv_menuItem);
			ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			String menuIoc = menu.menuIoc;
			if ("cms".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kcjjico_36_36);
			} else if ("tk".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kczyico_36_36);
			} else if ("newtk".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kczyico_36_36);
			} else if ("tp".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kctpico_36_36);
			} else if ("bbs".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kcltico_36_36);
			} else if ("tldy".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kcdyico_36_36);
			} else if ("learn".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_zjxxico_36_36);
			}else if ("kcpj".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kcpjico_36_36);
			}else if ("question".equals(menuIoc)) {
				iv_icon.setBackgroundResource(R.drawable.coursedetail_kcdyico_36_36);
			}

			tv_menuItem.setText(menu.menuName);
			return convertView;
		}
	}

	/**
	 * checkNet, checkURL and checkDisk only show toasts. The condition below is what actually
	 * stops the download: no network (type 0), type 2 while allow3G is off, or 50 MB or less free.
	 * The download is then registered and started in the controller, and the download-count report
	 * runs on its own thread.
	 */
	private void startDownload() {
		// 检查网络以及网络不符合设置的情况
		checkNet();

		// 检测wat
		checkURL();

		// 检测磁盘
		checkDisk();
		if (SendData.getNNetType(this) == 0
				|| (!CrashApplication.allow3G && 2 == SendData.getNNetType(this))
				|| !isSpaceZg())
			return;

		myCourse.downloadedTime++;
		myCourse.isDownload = true;

		// The absolute url is built from the first site's JGID and the course online id, e.g.
		// "J1/123".
		myCourse.absurl = GloableParameters.login.site[0].JGID + "/"
				+ myCourse.onlineid;
		isDownloaded = true;
		GloableParameters.myController.addCourse(myCourse,"");
		GloableParameters.myController.startDownloading(myCourse,"",true);

		handler.sendEmptyMessage(0);
		if (market == null) {
			market = new Market(this, handler);
		}
		Thread t = new Thread() {
			public void run() {
				market.changeDownloadCount(myCourse.onlineid);
			};
		};
		t.start();
		tv_study.setText("开始学习");
		tvdown.setText("正在缓存中");
		tvdown.setBackgroundColor(Color.parseColor("#66ff0000"));
	}


	@Override
	public void onBackPressed() {
		// Clears the current course id, as myfinish does, before the default back handling.
		GloableParameters.currentCourseId="";
		super.onBackPressed();
	}

	/**
	 * 判断剩余空间是否够用
	 */
	private boolean isSpaceZg()
	{
		if(remainSpace()>50)
			return true;
		else
			return false;
	}
	/**
	 * The manifest probe is an HTTP fetch, so it runs off the UI thread; the record is refreshed
	 * only when the manifest text is non-blank.
	 */
	private void refreshExsitRecord1() {
		Thread t = new Thread() {
			public void run() {
				try {
					if (exsitManifest(myCourse)) {
						MyLog.d(TAG, "manifest is has!");
						refreshExistRecord();
					} else {
						MyLog.d(TAG, "manifest is NOT Find!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		};
		t.start();
	}

	/**
	 * Uses the same local-server layout as initChildCourse but fetches imsmanifest.xml; a blank
	 * reply means "not present".
	 */
	private boolean exsitManifest(Course course) throws Exception
	{
		String Filename= course.filename;
		String uri = "";
		if (course.local) {
			uri = "http://127.0.0.1:" + WebServerManager.getNginxPort()
					+ "/wats/jalnorioWats/" + Filename
					+ "/imsmanifest.xml";
		} else {
			uri = "http://127.0.0.1:" + WebServerManager.getNginxPort()
					+ "/WHATYP2PDATA/wats/" + Filename
					+ "/imsmanifest.xml";
		}

		String imsManifest = NetUtil.getHtml_data(uri);
		if (StringUtils.isNotBlank(imsManifest)) {
			return true;
		}else
			return false;

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back)
			myfinish();
		else if(v.getId() == R.id.tvdown)
		{
			// A tap on the cache button starts the download only once; later taps do nothing while
			// isDownloaded is true.
			if (!checkHasWat()) {
				showToast("该课程尚无移动课件,敬请期待!");
			} else {
				if (!isDownloaded) {
					startDownload();
				}
			}
		}
		else if(v.getId() == R.id.tv_study)
		{


			MyLog.d("test-time", System.currentTimeMillis()+" --用户点击了");
			if (!checkHasWat()) {
				showToast("该课程尚无移动课件,敬请期待!");
			} else {
				// First tap on a course not yet downloaded starts the download. If the record is
				// not loaded and checkMRecord is true, it shows a loading dialog and posts 18
				// after 10 s, which stops reading the record from the courseware. It returns
				// without opening the course.
				if (!isDownloaded) {
					startDownload();

					if (!getRecord) {
						bar2.setVisibility(View.VISIBLE);
						if (checkMRecord()) {
							PromptManager.showProgressDialog(this, "正在加载课件,请稍候...");
							if (handler != null) {
								handler.sendEmptyMessageDelayed(
										18, 10000);
							}
						}
						return;
					}
				} else {
					bar2.setVisibility(View.VISIBLE);
					// For a downloaded course the page waits for the record; it shows the base
					// class's result text while checkMRecord is true.
					if (!getRecord) {
						if (checkMRecord())
							showToast(result + ",请稍等");
						return;
					}
				}
				// Reached only when getRecord is already true.
				openCourse();
			}
		}
	}

	/**
	 * Click flow that caches "_wats" courses chapter by chapter: it shows the chapter dialog if
	 * chapters are known, otherwise it starts the retry thread and also tries once on the UI
	 * thread. When that try fails it falls back to a whole-course download.
	 */
	public void onClick1(View v) {
		switch (v.getId()) {
		case R.id.back:
			myfinish();
			break;
		case R.id.tvdown:
			if (!isDownloaded) {
				if (StringUtils.isBlank(myCourse.url)
						|| !myCourse.url.endsWith(".wat")) {
					Toast.makeText(this, "下载地址为空，不能下载", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (myCourse.filename.contains("_wats")) {
					if (childList != null && childList.size() > 0) {
						showChapterDialog();
					} else {
						doInitChild();
						boolean result = initChildCourse(myCourse, childList);
						if (result) {
							showChapterDialog();
						}else
						{
							startDownload();
						}
					}
				} else {
					if (!isDownloaded)
						startDownload();
				}
			}
			break;
		case R.id.tv_study:
			GloableParameters.logTime("Onclick");
			if (!isDownloaded) {
				if (isSpaceZg()) {
					if (StringUtils.isBlank(myCourse.url)
							|| !myCourse.url.endsWith(".wat")) {
						return;
					}
					startDownload();
					// The course opens immediately only when the network allows it and the record
					// is already loaded. Otherwise the dialog waits up to 15 s before case 18
					// stops the wait.
					if (CrashApplication.allow3G
							|| 2 != SendData.getNNetType(this)) {

						if (SendData.getNNetType(this) != 0 && !getRecord) {
							bar2.setVisibility(View.VISIBLE);
							if (checkMRecord()) {
								PromptManager.showProgressDialog(this, "正在加载课件,请稍候...");
									if (handler != null) {
										handler.sendEmptyMessageDelayed(
												18,
												15000);
									}
							}
						}
						else if(StringUtils.isNotBlank(myCourse.url)){
							GloableParameters.logTime("openCourse");
							openCourse();
							GloableParameters.logTime("openCourse2");
						}
					}
					return;
				} else {
					Toast.makeText(this, "剩余空间不足...", Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				bar2.setVisibility(View.VISIBLE);
				if (!getRecord) {
					if (checkMRecord())
						Toast.makeText(this, result + ",请稍等", Toast.LENGTH_SHORT)
								.show();
					return;
				}
			}
			GloableParameters.logTime("openCourse");
			openCourse();
			GloableParameters.logTime("openCourse2");
			break;
		case R.id.introbtn:
			introLearn();
			break;
		case R.id.ask:
			Intent dd = new Intent(this, ActivityGetQuestion.class);
			dd.putExtra("courseId", myCourse.onlineid);
			startActivity(dd);
			break;
		default:
			break;
		}
	}

	/**
	 * 磁盘检测
	 */
	private void checkDisk()
	{
		if (remainSpace() <= 50)
		{
			showToast("暂时无法下载,剩余空间不足!");
		}
	}
	/**
	 * 网络情况检测
	 */
	private void checkNet()
	{
		if(SendData.getNNetType(this)==0)
			showToast("暂时无法下载,请检查网络连接!");
		else if(!CrashApplication.allow3G && 2 == SendData.getNNetType(PageDetail.this))
			showToast("3G网络不允许下载，可在设置中开启!");
	}
	/**
	 * 地址检测
	 */
	private void checkURL()
	{
		if (StringUtils.isBlank(myCourse.url)
				|| !myCourse.url.endsWith(".wat")) {
			showToast("暂时无法下载,下载地址不正确");
		}
	}
	private void myfinish() {
		GloableParameters.currentCourseId="";
		finish();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 弹出模态框显示当前课程的所有章节
	 */
	private void showChapterDialog() {
		dialog = new ListDialog(PageDetail.this, R.style.dialog);
		dialog.setTitle("离线缓存");
		dialog.setMessage("请选择要缓存的章节");
		dialog.setDivider(getResources().getDrawable(R.color.white));// 去掉分割线
		dialog.setDividerHeight(DensityUtil.dip2px(PageDetail.this, 20));//分割线的高度
		dialog.setOnItemClickListener(new ListDialog.OnItemClickListner() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CourseChild courseChild = courseChildList.get(position);
				if (!courseChild.isDownload) {
					courseChild.isDownload = !courseChild.isDownload;
					dialog.notifyDataSetChanged();
					if (childDao == null) {
						childDao = new ChildCourseDao(PageDetail.this,
								GloableParameters.usrName);
					}
					childDao.updateDownStatus(myCourse, courseChild);
					doChapterDownload();
				}
			}

		});
		ChapterAdapter cAdapter = new ChapterAdapter(PageDetail.this,
				courseChildList);
		dialog.setAdapter(cAdapter);
		dialog.show();
	}

	/**
	 * 开始下载当前课程的所有章节，并暂停未选中章节的下载任务
	 */
	private void doChapterDownload() {
		bar2.setVisibility(View.VISIBLE);
		if (modelCourse != null) {
			GloableParameters.myController
					.startTorrent(modelCourse.courseChapterTorname);
		}
		for (CourseChild child : courseChildList) {
			GloableParameters.myController
					.startTorrent(child.courseChapterTorname);
		}
		Thread task = new Thread() {
			public void run() {
				boolean success = false;
				while (true) {
					success = pauseOtherAll();
					if (success) {
						handler.sendEmptyMessage(22);
						return;
					}
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		};
		task.start();
	}

	/**
	 * 暂停种子需要时间，所以循环等待其停止
	 */
	private void stopWaiting() {
		boolean breakTag = true;
		do {
			breakTag = true;
			Iterator<String> itr = yeild.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				TorStat torstate = GloableParameters.myController
						.getTorrentState(key);
				if (torstate != null) {
					if (torstate.activity != 0) {
						breakTag = false;
						WebServerManager.stoptor(key);
					}
				} else {
					breakTag = false;
				}
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		} while (breakTag == false);
	}

	/**
	 * 暂停非下载章节的下载任务
	 * 
	 * @return 为true表示其它的种子要么已经停止下载，要么不存在
	 */
	private boolean pauseOtherAll() {
		boolean done = true;

		for (int i = 0, len = courseChildList.size(); i < len; i++) {
			CourseChild courseChild = courseChildList.get(i);
			TorStat torstate = GloableParameters.myController
					.getTorrentState(courseChild.courseChapterTorname);
			if (torstate == null) {
				yeild.add(courseChild.courseChapterTorname);
			}
			if (torstate != null) {
				if (torstate.activity != 0
						&& !courseChild.isDownload) {
					done = false;
					GloableParameters.myController
							.stopTorrent(courseChild.courseChapterTorname);
				}
			}
		}

		return done;
	}
	private void introLearn()
	{
		// The visible spinner marks a request already running, so repeated taps are ignored.
		if(bar2.getVisibility()==View.VISIBLE)
			return;
		bar2.setVisibility(View.VISIBLE);
		if(isDownloaded)
		{
			// Without a record, a downloaded course refreshes it locally and an online-only course
			// fetches it over the network; with a record, both open PageRecordNew under request
			// code 2.
			if(!getRecord)
			{	syncFromSync();
				refreshMeRecord();
			}
			else
			{
				bar2.setVisibility(View.GONE);
				Intent in = new Intent();
				in.putExtra("courseName", myCourse.coursename);
				in.putExtra("percent", myCourse.readpercent);
				in.setClass(PageDetail.this, PageRecordNew.class);
				startActivityForResult(in, 2);
			}
		}else{
			if(!getRecord)
			{
				syncFromSync();
				getNNetRecord(true);
			}
			else
			{
				bar2.setVisibility(View.GONE);
				Intent in = new Intent();
				in.putExtra("courseName", myCourse.coursename);
				in.putExtra("percent", myCourse.readpercent);
				in.setClass(PageDetail.this, PageRecordNew.class);
				startActivityForResult(in, 2);
			}
		}
	}
	/**
	 * Posts 6 with the server reply, or 4 with an error text on timeout or failure; case 4 then
	 * rebuilds the menu from the cached copy.
	 */
	private void getMenus()
	{
		bar2.setVisibility(View.VISIBLE);
		Thread thread = new Thread()
		{
			public void run()
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		 		params.add(new BasicNameValuePair("courseId",myCourse.onlineid));
		 		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
		 		try {
					String response = SendData.sendData(
							GlobalUrl.STUDY_GETIMENUS_URL, params, PageDetail.this,true);
					MyLog.i(TAG, "getItems:" + response);
					Message msg = new Message();
					msg.what = 6;
					msg.obj = response;
					handler.sendMessage(msg);
		 		} catch (ConnectTimeoutException e) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "请求超时，请稍后重试";
					handler.sendMessage(msg);
		 		}catch (SocketTimeoutException e) {
		 			Message msg = new Message();
		 			msg.what = 4;
		 			msg.obj = "请求超时，请稍后重试";
		 			handler.sendMessage(msg);
		 		} catch (Exception e) {
		 			e.printStackTrace();
		 			Message msg = new Message();
		 			msg.what = 4;
		 			msg.obj = e.toString();
		 			handler.sendMessage(msg);
		 		}
			}
		};
		thread.start();
	}
	/**
	 * A complete record is posted as message 8, with arg1 = 1 when need2Record is true. Otherwise
	 * Message.obtain leaves arg1 at 0, so case 8 calls refreshRecord with false. An incomplete
	 * record triggers a local refresh and a 6 s wait, after which the record page opens or a
	 * timeout toast appears depending on getRecord.
	 */
	private void getNNetRecord(final boolean need2Record)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				String record =null;
				try {
					if(GloableParameters.login==null)
						GloableParameters.initLogin(PageDetail.this);
					record = getNetRecord(GloableParameters.login.id, myCourse.courseid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(checkRecordIsComplete(record))
				{
					Message msg = Message.obtain();
					msg.what = 8;
					msg.obj = record;
					if(need2Record)
						msg.arg1=1;
					else
						msg.arg2=0;
					handler.sendMessage(msg);
				}else
				{
					refreshExsitRecord1();
					SystemClock.sleep(6000);
					if(getRecord)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bar2.setVisibility(View.GONE);
							}
						});
						Intent in = new Intent();
						in.putExtra("courseName", myCourse.coursename);
						in.putExtra("percent", myCourse.readpercent);
						in.setClass(PageDetail.this, PageRecordNew.class);
						startActivityForResult(in, 2);

					}else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bar2.setVisibility(View.GONE);
								Toast.makeText(PageDetail.this, "获取章节信息超时了,请您稍后重试!", 0).show();
							}
						});

					}

				}
		 	}


		};
		t.start();
	}
	/**
	 * Sends studentid, courseid and loginType to the record url, reloading the login first when it
	 * is null.
	 */
	private String getNetRecord(String studentId,String courseId) throws Exception
	{
		String response;
		 if(GloableParameters.login==null)
	        	GloableParameters.initLogin(this);
	        	List<NameValuePair> params = new ArrayList<NameValuePair>();
	 	 		params.add(new BasicNameValuePair("studentid", studentId));
	 	 		params.add(new BasicNameValuePair("courseid", courseId));
	 	 		params.add(new BasicNameValuePair("loginType", GloableParameters.login.type));
			     response = SendData.sendData(
			    		 GlobalUrl.GET_RECORD, params, PageDetail.this,true);
		return response;
	}
	/**
	 * True when at least one activity resolves the intent.
	 */
	private boolean isIntentAvailable(Context ctx, Intent intent) {
		PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		return list.size() > 0;
	}
	/**
	 * Targets an explicit activity in another package; when nothing resolves the intent, a dialog
	 * says the app is not installed instead of starting it.
	 */
	@SuppressWarnings("unused")
	private void jumpToAnswer() {
		Intent mIntent = new Intent();
		ComponentName comp = new ComponentName("com.jalnorio.phoneinteract",
				"com.jalnorio.phoneinteract.AppInterfaceActivity");
		mIntent.setComponent(comp);
		mIntent.setAction("android.intent.action.View");
		mIntent.putExtra("name", GloableParameters.login.nick);
		mIntent.putExtra("pass", "");
		mIntent.putExtra("roomid", myCourse.roomid);
		mIntent.putExtra("roomname", "");
		if (!isIntentAvailable(this, mIntent)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提示");
			dialog.setMessage("您的手机中未安装\"交互系统\"，不能打开。");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			});
			dialog.create().show();
		} else {
			startActivity(mIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the record page (request 2) returning with result code 0 triggers a refresh. The
		// handler is re-registered with the controller afterwards.
		if (requestCode == 2 && resultCode == 0) {
			setData();
			GloableParameters.myController.setHandler(handler);
		}
	}

	/**
	 * ims gives a fraction, e.g. 0.456 becomes 45. When this differs from the certificate percent,
	 * the larger one is used and broadcast: 45 against "60" gives 60. The value is then shown,
	 * kept in myCourse and saved to the course table, and getRecord becomes true.
	 */
	private void setData() {
		try {
			int tmp = (int) (ims.getPercent() * 100);
			if (drawable == null)
				drawable = getResources().getDrawable(R.drawable.seek_drawable_green);
			if (drawable2 == null)
				drawable2 = getResources().getDrawable(R.drawable.seek_drawable);
			drawable.setBounds(bar.getProgressDrawable().getBounds());
			drawable2.setBounds(bar.getProgressDrawable().getBounds());
			String certificateLearnPercent = myCourse.certificateLearnPercent;
			int cerPercent = 0;
			if (StringUtils.isNotBlank(certificateLearnPercent)) {
				cerPercent = (int) Float.parseFloat(certificateLearnPercent);
			}
			if (tmp != cerPercent) {
				tmp = tmp > cerPercent ? tmp : cerPercent;

				// 如果完成度 改变 给首页发送广播 通知它的完成度 更改
				Intent intent = new Intent("com.jalnorio.course");
				intent.putExtra("id", myCourse.onlineid);
				intent.putExtra("percent", tmp);
				sendBroadcast(intent);
			}
			if (tmp >= 100) {
				bar.setProgressDrawable(drawable);
			} else {
				bar.setProgressDrawable(drawable2);
			}
			bar.setProgress(tmp);
			tv_percent.setText(tmp + "%");
			getRecord = true;

			myCourse.readpercent = String.valueOf(tmp);
			CourseDao db = CourseDao.getIntence(this);
			db.open(this.getClass().getName());
			db.updateCourseReadpercent(myCourse.onlineid, String.valueOf(tmp));
			db.close(this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGetIms() {
		setData();
	}
	/**
	 * ims.refresh runs off the UI thread; message 310 then redraws the progress through setData.
	 */
	private void refreshLocal()
	{
		new Thread(){

			@Override
			public void run() {
				if(ims!=null){
				ims.refresh();
				handler.sendEmptyMessage(310);
				}
			}}.start();
	}


	private void refreshLocalLua()
	{
		try {
			ims.getRecord();
			setData();
		} catch (Exception e) {
		}
	}
	/**
	 * Creates and attaches the adapter on first call and only notifies it afterwards, so it is
	 * safe to call again after each change to menus.
	 */
	public void setMenuAdapter()
	{
		if(menuAdapter==null)
		{
			menuAdapter = new MenuAdapter(PageDetail.this);
			lv_menus.setAdapter(menuAdapter);
		}else
		{
			menuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 获取图片路径
	 */
	private String getImgUrl(String url) {
		// Adds showImg=1 and the login id as query parameters only while a login exists.
		if (GloableParameters.login != null) {
			return url + "?showImg=1&loginId=" + GloableParameters.login.id;
		}
		return url;
	}

	private boolean checkHasWat() {
		Log.d("PageDetail", "URL: " + myCourse.url);
		return (!StringUtils.isBlank(myCourse.url) && myCourse.url
				.endsWith(".wat"));
	}
	/**
	 * Pre-downloads only "_wats" courses with a .wat url, and only when the manifest's file state
	 * is not 1 and the network type is 1.
	 */
	private void preDownload(Course course)
	{
		if(checkHasWat())
		{
			if(course.torname.contains("_wats"))
			{
				String filename = course.filename;
				String path = RemoteFileUtil.getWatsRoot(course.filename)
						+ "/imsmanifest.xml";
				int state = RemoteFileUtil.getFileState(path);
				if(state!=1&&1==SendData.getNNetType(this))
				{
					GloableParameters.myController.startDownloading(course, "", true);
				}
			}
		}
	}
	/**
	 * True only for a reply of the form {"success":"true","rows":[{"items":[...]}]} with at least
	 * one item; a null reply, bad JSON, missing keys or empty rows all return false.
	 */
	private boolean checkRecordIsComplete(String recordFormOnline)
	{
		MyLog.d(PageDetail.class.getSimpleName(), "RECORD ONLINE:"+recordFormOnline);
		try {
			JSONObject re = new JSONObject(recordFormOnline);
			if(re.getString("success").equals("true"))
			{
				JSONArray ja = re.getJSONArray("rows");
				JSONObject o = ja.getJSONObject(0);
				JSONArray items = o.getJSONArray("items");
				if(items!=null&&items.length()>0)
					return true;
				else
					return false;
			}else
			{
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Holds the page weakly, so messages arriving after the page is collected are dropped. Any
	 * exception inside a case is logged and the menu adapter is refreshed.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<PageDetail> mActivity;
		MyHandler(PageDetail activity) {
			mActivity = new WeakReference<PageDetail>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PageDetail service = mActivity.get();
			if (service != null) {
				super.handleMessage(msg);
				try {
					switch (msg.what) {

					case 8:
						service.bar2.setVisibility(View.GONE);
						String record = (String) msg.obj;
						if (StringUtils.isNotBlank(record) && !"[]".equals(record)) {
							// arg1 1 and 0 pick which refreshRecord mode is used; any other arg1
							// does nothing.
							if (msg.arg1 == 1) {
								service.refreshRecord(record, true);
							}else if(msg.arg1 == 0)
							{
								service.refreshRecord(record, false);
							}
						} else {
							Toast.makeText(service,
									"获取学习记录失败...", Toast.LENGTH_SHORT).show();
							service.getRecord = false;
						}
						break;
					// The cache holds the same JSON array the server returned in case 6, so both
					// cases parse menuId, menuIoc and menuName the same way.
					case 4:
					{
						// 获取菜单失败时使用本地缓存的菜单
						service.bar2.setVisibility(View.GONE);
						if (service.dao != null
								&& service.dao.isMenuExist(service.myCourse.onlineid)) {
							String cachedMenus = service.dao.getMenu(service.myCourse.onlineid);
							JSONArray cachedArray = new JSONArray(cachedMenus);
							for (int i = 0, len = cachedArray.length(); i < len; i++) {
								JSONObject obj = cachedArray.getJSONObject(i);
								Menu mn = new Menu();
								mn.menuId = obj.getString("menuId");
								mn.menuIoc = obj.getString("menuIoc");
								mn.menuName = obj.getString("menuName");
								service.menus.add(mn);
							}
							service.setMenuAdapter();
						}
						break;
					}
					case 5:
						service.bar2.setVisibility(View.GONE);
						MyLog.e(TAG, msg.obj.toString());
						break;
					case 44:
						service.bar2.setVisibility(View.GONE);
						Toast.makeText(service, "暂无学习记录",
								Toast.LENGTH_SHORT).show();
						break;
					case 22:
						service.bar2.setVisibility(View.GONE);

						break;
					case 6:
						service.bar2.setVisibility(View.GONE);
						String menus = (String) msg.obj;
						// An empty object reply is treated as no menus. A non-empty reply is
						// stored first (insert or update) and then appended to the list.
						if (StringUtils.isNotBlank(menus)&&!"{}".equals(menus)) {
							if(service.dao!=null)
							{
								if(!service.dao.isMenuExist(service.myCourse.onlineid))
								{
									service.dao.insertMenu(service.myCourse.onlineid, menus);
								}else
								{
									service.dao.updateMenu(service.myCourse.onlineid, menus);
								}
							}
							JSONArray array = new JSONArray(menus);
							for (int i = 0, len = array.length(); i < len; i++) {
								JSONObject obj = array.getJSONObject(i);
								Menu mn = new Menu();
								mn.menuId = obj.getString("menuId");
								mn.menuIoc = obj.getString("menuIoc");
								mn.menuName = obj.getString("menuName");
								service.menus.add(mn);
							}
							service.setMenuAdapter();
						}
						break;
					case 9:
					{
						service.bar2.setVisibility(View.GONE);
						Intent in = new Intent();
						in.putExtra("courseName", service.myCourse.coursename);
						in.putExtra("percent", service.myCourse.readpercent);
						if (msg.arg1 == 1) {
							in.putExtra("fromImsStu", true);
						}
						in.setClass(service, PageRecordNew.class);
						service.startActivityForResult(in, 2);
						break;
					}
					case 17:
						PromptManager.closeProgressDialog();
						service.bar2.setVisibility(View.GONE);
						if (msg.arg1 == 404) {
							Toast.makeText(service, "请求资源超时,请您稍后重试",
									Toast.LENGTH_SHORT).show();
							service.ims.needStop = true;
						}
						break;
					// Sent with a 10 or 15 s delay from the study clicks; it closes the dialog and
					// stops ims from reading the record out of the courseware.
					case 18:
						// 学习记录等待时间过长时停止从课件获取
						PromptManager.closeProgressDialog();
						service.bar2.setVisibility(View.GONE);

						service.ims.setRecordFromWatStop(true);
						break;
					case 33:
						service.bar2.setVisibility(View.GONE);
						service.showChapterDialog();
						break;

					// Posted by doInitChild before each attempt to read paths.xml.
					case 34:
						service.startDownload();
						break;
					case 14:
						MyLog.e(TAG, "打开课程的时间14："+System.currentTimeMillis());
                         service.bar2.setVisibility(View.VISIBLE);
						service.openCourse();
						break;
					case 15:
						service.getRecord = false;
						break;
					case 11:
						MyLog.e(TAG, "打开课程的时间11："+System.currentTimeMillis());
						service.openCourse();
						service.bar2.setVisibility(View.GONE);
						break;
					// When no next node exists, 312 leads to refreshLocal and then 310, which
					// redraws the progress.
					case 1:
						if (!service.openNextNode(ImsAdapter.child)) {
							Toast.makeText(service, "已到达最后一节",
									Toast.LENGTH_SHORT).show();
							handler.sendEmptyMessage(312);
						}
						break;
					case 312:
						service.refreshLocal();
						break;
					case 310:
						service.setData();
						break;
					case 315:
						service.refreshLocalLua();
						break;
					case 4105:
						service.setCorver();
						break;
					// 10 fetches the record with need2Record true while showing the spinner; 13
					// hides it and fetches with false.
					case 10:
						service.bar2.setVisibility(View.VISIBLE);
						service.getNNetRecord(true);
						break;
					case 13:
						service.bar2.setVisibility(View.GONE);
						service.getNNetRecord(false);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					MyLog.e(TAG, e.toString());
					service.setMenuAdapter();
				}
			}
		}
	}

}
