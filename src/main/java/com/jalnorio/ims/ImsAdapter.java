/*
 * Shows a course outline of ImsItem nodes as a tree and turns a tap on a lesson into the launch of
 * a matching player activity. updateView draws each row's title, indentation, learned time and
 * status. handleItemClick expands parent rows and sends leaf rows to handleOpenItem, which records
 * the chosen item and calls openCourse. openCourse picks the first playable page, builds a
 * local-server URL and registers or checks the torrent; check() then starts a worker thread that
 * probes coursetype.xml, type.xml, media.xml or video.mp4 through the local server. toHandler
 * packs the findings into a Bundle and posts a coded Message to MyHandler, which starts an
 * activity for result or reports a timeout, using fields such as openItem, url, torName, download,
 * rootcourse, isSingle and part that were set earlier on both threads.
 */
package com.jalnorio.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lorrivik.com.PageDetail;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.engine.CourseInfoParser;
import com.jalnorio.ims.engine.CourseTypeParser;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.ims.item.VideoInfo;
import com.jalnorio.ims.utils.RemoteFileUtil;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.CourseDao;
import com.jalnorio.jpushdemo.enums.CourseType;
import com.jalnorio.jpushdemo.exception.NoCourseTypeException;
import com.jalnorio.jpushdemo.util.Course;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.MySAXHandler;
import com.jalnorio.jpushdemo.util.SendData;
import com.jalnorio.tree.treeview.AbstractTreeViewAdapter;
import com.jalnorio.tree.treeview.TreeNodeInfo;
import com.jalnorio.tree.treeview.TreeStateManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Tree adapter that lists the course items and opens the selected one.
 */
public class ImsAdapter extends AbstractTreeViewAdapter<ImsItem> {
	private final static String TAG = "ImsAdapter";

	/**
	 * Flag passed to the player as single; readScormConfig sets it from the scormconfig.xml type
	 * and keeps the previous value when that type is empty.
	 */
	private boolean isSingle = true;
	/**
	 * Passed to the player as part; readScormConfig overwrites it on every read with
	 * ScormConfig.getPart(), even when parsing failed.
	 */
	private double part = 0.7;

	/**
	 * Stops openCourse from starting another check() while one is in flight; init() and timeOut()
	 * clear it when the outcome arrives.
	 */
	private boolean isOpening = false;

	/**
	 * Seconds summed by addTime across the top-level items; reachToMaxTime zeroes it before each
	 * sum.
	 */
	private float totalTime = 0;
	
	/**
	 * First item, from the tapped node onward, whose href contains .html or .swf; the URLs and
	 * bundle keys are built from its href and sid.
	 */
	private ImsItem openItem;
	/**
	 * Player launch URL built in openCourse; for web courses toHandler can put another URL in its
	 * place in the bundle.
	 */
	private String url;
	private ScormConfig sConfig;

	/**
	 * True only when the torrent exists, is not fully downloaded and reports activity 4; false for
	 * local courses.
	 */
	private boolean download;
	/**
	 * The href's first segment plus .wat for split courses, else filename plus .wat; jumpActivity
	 * starts this torrent after launching.
	 */
	private String torName;

	private Context context;
	/**
	 * Wats root from RemoteFileUtil and the item's course root from CourseInfoParser; both are set
	 * on the worker thread in check() before any probe reads them.
	 */
	private String rootWats;
	private String rootcourse;
	private TreeNodeInfo<ImsItem> courseInfo;
	private boolean isPad;

	private Course course;
	/**
	 * Public statics set by handleOpenItem on every open so other classes can read the opened
	 * group and item; each new adapter also replaces manager.
	 */
	public static ImsItem parent;
	public static ImsItem child;
	private ImsItem group;

	public static TreeStateManager<ImsItem> manager;
	public static final String CHECK_TAG = "checkType";

	private RotateAnimation anim1 = null;
	private RotateAnimation anim2 = null;

	private CourseInfoParser infoParser;
	private CourseTypeParser typeParser;
	private DefaultHttpClient httpclient;
	/**
	 * Milliseconds applied to each new client in check(); the individual GET requests override
	 * both with 2000.
	 */
	public int SO_TIMEOUT = 1000;
	public int CONNECTION_TIMEOUT = 1000;
	private boolean needOpen = true;

	private boolean isNode = true;
	private boolean autoNext;

	/**
	 * Bound to the Looper of the thread that constructs the adapter; worker-thread results reach
	 * the UI through it.
	 */
	private Handler handler = new MyHandler(this);

	/**
	 * context must be an Activity whose Application is a CrashApplication; the course is read once
	 * here and reused for every open.
	 */
	public ImsAdapter(Context context, TreeStateManager<ImsItem> treeStateManager, int numberOfLevels, boolean isPad) {
		super((Activity) context, treeStateManager, numberOfLevels);
		this.context = context;
		this.isPad = isPad;
		manager = getManager();
		course = ((CrashApplication) ((Activity) context).getApplication()).getCourse();
	}

	@Override
	public int getViewTypeCount() {
		// Every row inflates the same layout, so any row view may be recycled for any level;
		// updateView therefore resets visibility, height and margins on each call.
		return 1;
	}

	@Override
	public int getItemViewType(int level) {
		return 0;
	}

	@Override
	public View getNewChildView(TreeNodeInfo<ImsItem> treeNodeInfo) {
		RelativeLayout viewLayout;

		viewLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.menuitem, null);

		return updateView(viewLayout, treeNodeInfo);
	}

	/**
	 * Converts "h:m:s" with fractional seconds into seconds, e.g. "01:02:03.5" gives 3600 + 120 +
	 * 3.5 = 3723.5. A parse failure returns what was summed so far: "01:02" gives 3720 because the
	 * third field is missing. A null argument throws from trim, outside the try.
	 */
	private float getSecond(String data) {
		String s = data.trim();
		float v = 0;
		try {
			String[] tmp = s.split(":");
			int vv = Integer.parseInt(tmp[0]);
			v += vv * 3600;
			v += Integer.parseInt(tmp[1]) * 60;
			float f = Float.parseFloat(tmp[2]);
			v += f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	@Override
	public RelativeLayout updateView(View view, TreeNodeInfo<ImsItem> treeNodeInfo) {

		RelativeLayout viewLayout;

		viewLayout = (RelativeLayout) view;

		TextView descriptionView = (TextView) viewLayout.findViewById(R.id.name);

		ImsItem record = (ImsItem) treeNodeInfo.getId();
		
		descriptionView.setText(record.title);

		TextView tv_learn_time = (TextView) viewLayout.findViewById(R.id.time);
		TextView tv_learn_status = (TextView) viewLayout.findViewById(R.id.status);
		LinearLayout ll_record = (LinearLayout) viewLayout.findViewById(R.id.ll_record);
		ImageView divider = (ImageView) viewLayout.findViewById(R.id.divider);
		ImageView iv_status = (ImageView) viewLayout.findViewById(R.id.iv_status);
		ImageView iv_arr = (ImageView) viewLayout.findViewById(R.id.iv_arr);

		RelativeLayout.LayoutParams wparams = (RelativeLayout.LayoutParams) ll_record.getLayoutParams();
		// Indents by (level + 1) * 10 dip, e.g. 10 dip at level 0 and 30 dip at level 2, for both
		// the text block and the divider.
		wparams.setMargins(DensityUtil.dip2px(context, (treeNodeInfo.getLevel() + 1) * 10), 0, 0, 0);
		ll_record.setLayoutParams(wparams);

		RelativeLayout.LayoutParams wparams2 = (RelativeLayout.LayoutParams) divider.getLayoutParams();
		wparams2.setMargins(DensityUtil.dip2px(context, (treeNodeInfo.getLevel() + 1) * 10), 0, 0, 0);
		divider.setLayoutParams(wparams2);

		// Parents show a status icon and no time; leaves show text only and get the clickable
		// background.
		if (treeNodeInfo.isWithChildren()) {
			tv_learn_status.setVisibility(View.VISIBLE);
			tv_learn_time.setVisibility(View.GONE);
			iv_status.setVisibility(View.VISIBLE);
			viewLayout.setMinimumHeight(DensityUtil.dip2px(context, 58));

			iv_arr.setVisibility(View.GONE);
		} else {
			tv_learn_status.setVisibility(View.VISIBLE);
			tv_learn_time.setVisibility(View.VISIBLE);
			// attempted:未开始 incomplete：进行中 completed：已完成
			iv_status.setVisibility(View.GONE);
			viewLayout.setMinimumHeight(DensityUtil.dip2px(context, 64));
			viewLayout.setBackgroundResource(R.drawable.message_list_click);
			iv_arr.setVisibility(View.GONE);
		}

		// Level-0 parent: status holds either a progress fraction or a state word, shown as a
		// percentage.
		if (treeNodeInfo.isWithChildren() && treeNodeInfo.getLevel() == 0) {
			MyLog.d("treeNode", "treeNode type = 1: " + treeNodeInfo.toString());

			viewLayout.setMinimumHeight(DensityUtil.dip2px(context, 58));

			if (treeNodeInfo.isExpanded()) {
				viewLayout.setBackgroundResource(R.color.record_background_color);
			} else {
				viewLayout.setBackgroundResource(R.color.bg_color);
			}

			// The mapping is written back into record.status, so a later redraw of the same item
			// parses "0" or "1" directly instead of the word.
			record.status = record.status.toLowerCase();
			if (StringUtils.isNotBlank(record.status)) {
				if (record.status.contains("attempted")) {
					record.status = "0";
				} else if ("completed".equals(record.status)) {
					record.status = "1";
				} else if (record.status.contains("incomplete"))
				{
					record.status = "0";
				}
			} else {
				iv_status.setVisibility(View.GONE);
			}

			// An unparsable status, including a blank one, becomes "0" and leaves tmp at 0, so the
			// not-started icon is used.
			float tmp = 0;
			try {
				tmp = Float.parseFloat(record.status);
			} catch (Exception e) {
				MyLog.e(TAG, record.title + " wrong state " + record.status);
				record.status = "0";
			}
			// Above 1 is clamped to "1" so the percentage tops out at 100.0; exactly 1 gets the
			// completed icon, between 0 and 1 the in-progress icon, otherwise the not-started
			// icon, each in an expanded or collapsed form.
			if (tmp > 1) {
				record.status = "1";
			} else if (tmp == 1) {
				if (treeNodeInfo.isExpanded()) {
					iv_status.setImageResource(R.drawable.course_selectdownico2_48_48);
				} else {
					iv_status.setImageResource(R.drawable.course_selectico2_40_28);
				}
			} else if (tmp > 0) {
				if (treeNodeInfo.isExpanded()) {
					iv_status.setImageResource(R.drawable.course_selectdownico1_48_48);
				} else {
					iv_status.setImageResource(R.drawable.course_selectico1_40_28);
				}
			} else {
				if (treeNodeInfo.isExpanded()) {
					iv_status.setImageResource(R.drawable.course_selectdownico3_48_48);
				} else {
					iv_status.setImageResource(R.drawable.course_selectico3_40_28);
				}
			}

			// Turns the fraction into a percent with one decimal and at least two integer digits:
			// "0.456" gives "45.6", "0.05" gives "05.0", "1" gives "100.0".
			BigDecimal temp = new BigDecimal(record.status);
			temp = temp.multiply(new BigDecimal(100));
			DecimalFormat df = new DecimalFormat("00.0");// 格式化小数，不足的补0
			String temp2 = df.format(temp);

			tv_learn_time.setText("已学习：" + record.total);
			tv_learn_status.setText(temp2 + "%");
			tv_learn_status.setTextColor(Color.BLACK);
			tv_learn_status.setBackgroundColor(Color.TRANSPARENT);
		} else if (!treeNodeInfo.isWithChildren() && treeNodeInfo.getLevel() == 0) {
			MyLog.d("treeNode", "treeNode type = 2: " + treeNodeInfo.toString());
			String state = record.status;
			state = state.toLowerCase();
			if (StringUtils.isNotBlank(state)) {
				if (state.equals("completed")) {
					state = "已完成";
					tv_learn_status.setTextColor(context.getResources().getColor(R.color.finish_color));

					if (iv_status.getVisibility() == View.VISIBLE) {
						if (treeNodeInfo.isExpanded()) {
							iv_status.setImageResource(R.drawable.course_selectdownico2_48_48);
						} else {
							iv_status.setImageResource(R.drawable.course_selectico2_40_28);
						}
					}
				} else if (state.equals("incomplete")) {
					state = "进行中";
					tv_learn_status.setTextColor(context.getResources().getColor(R.color.yellow_color));

					if (iv_status.getVisibility() == View.VISIBLE) {
						if (treeNodeInfo.isExpanded()) {
							iv_status.setImageResource(R.drawable.course_selectdownico1_48_48);
						} else {
							iv_status.setImageResource(R.drawable.course_selectico1_40_28);
						}
					}
				} else {
					state = "未开始";
					tv_learn_status.setTextColor(context.getResources().getColor(R.color.beizhu_color));

					if (iv_status.getVisibility() == View.VISIBLE) {
						if (treeNodeInfo.isExpanded()) {
							iv_status.setImageResource(R.drawable.course_selectdownico3_48_48);
						} else {
							iv_status.setImageResource(R.drawable.course_selectico3_40_28);
						}
					}
				}
			} else {
				iv_status.setVisibility(View.GONE);
			}
			// A literal "null" string means no time recorded. Fractional seconds are dropped and
			// the item keeps the shortened value, e.g. "00:12:34.56" becomes "00:12:34";
			// reachToMaxTime later sums these stored totals.
			if ("null".equals(record.total)) {
				record.total = "00:00:00";
			}

			if (record.total.contains(".")) {
				record.total = record.total.substring(0, record.total.indexOf(".", 0));
			}
			tv_learn_time.setText("已学习：" + record.total);
			tv_learn_status.setText(state);
		} else {
			MyLog.d("treeNode", "treeNode type = 3: " + treeNodeInfo.toString());

			String state = record.status;
			state = state.toLowerCase();
			if (StringUtils.isNotBlank(state)) {
				if (state.equals("completed")) {
					state = "已完成";
					tv_learn_status.setTextColor(context.getResources().getColor(R.color.finish_color));

					if (iv_status.getVisibility() == View.VISIBLE) {
						if (treeNodeInfo.isExpanded()) {
							iv_status.setImageResource(R.drawable.course_selectdownico2_48_48);
						} else {
							iv_status.setImageResource(R.drawable.course_selectico2_40_28);
						}
					}
				} else if (state.equals("incomplete")) {
					state = "进行中";
					tv_learn_status.setTextColor(context.getResources().getColor(R.color.yellow_color));

					if (iv_status.getVisibility() == View.VISIBLE) {
						if (treeNodeInfo.isExpanded()) {
							iv_status.setImageResource(R.drawable.course_selectdownico1_48_48);
						} else {
							iv_status.setImageResource(R.drawable.course_selectico1_40_28);
						}
					}
				} else if (state.contains("attempted")) {
					state = "未开始";
					tv_learn_status.setTextColor(context.getResources().getColor(R.color.beizhu_color));

					if (iv_status.getVisibility() == View.VISIBLE) {
						if (treeNodeInfo.isExpanded()) {
							iv_status.setImageResource(R.drawable.course_selectdownico3_48_48);
						} else {
							iv_status.setImageResource(R.drawable.course_selectico3_40_28);
						}
					}
				}
			} else {
				iv_status.setVisibility(View.GONE);
			}
			if ("null".equals(record.total)) {
				record.total = "00:00:00";
			}

			if (record.total.contains(".")) {
				record.total = record.total.substring(0, record.total.indexOf(".", 0));
			}
			tv_learn_time.setText("已学习：" + record.total);
			tv_learn_status.setText(state);
		}

		return viewLayout;
	}

	@Override
	public void handleItemClick(View view, Object id) {
		ImsItem longId = (ImsItem) id;
		TreeNodeInfo<ImsItem> info = getManager().getNodeInfo(longId);
		if (info.isWithChildren()) {
			if (info.getLevel() == 0) {
				group = (ImsItem) longId;
			}
			super.handleItemClick(view, id);
		} else {
			handleOpenItem(info, false, true);
			getManager().refresh();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean checkOver() {
		return false;
	}

	private void setOver(String name) {
	}

	/**
	 * True when the current time is at or before the given "HH:mm:ss", with the clock taken from
	 * GloableParameters.time when set, else the device. E.g. now 14:05:00 against "14:30:00" is
	 * true, against "13:00:00" false, and equal times are true. A time string that fails to parse
	 * also yields true; GloableParameters.time is parsed outside the try, so a bad value there
	 * throws.
	 */
	private boolean compareTime(String time) {
		boolean result = false;
		int hour;
		int min;
		int sec;

		if (GloableParameters.time == null) {
			Calendar c = Calendar.getInstance();
			hour = c.get(Calendar.HOUR_OF_DAY);
			min = c.get(Calendar.MINUTE);
			sec = c.get(Calendar.SECOND);
		} else {
			hour = Integer.parseInt(GloableParameters.time[0]);
			min = Integer.parseInt(GloableParameters.time[1]);
			sec = Integer.parseInt(GloableParameters.time[2]);
		}

		try {
			String[] tmp = time.split(":");

			int value = Integer.parseInt(tmp[0]);
			if (hour < value) {
				result = true;
			} else if (hour == value) {
				value = Integer.parseInt(tmp[1]);
				if (min < value) {
					result = true;
				} else if (min == value) {
					if (sec <= Integer.parseInt(tmp[2])) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			result = true;
		}

		return result;
	}

	/**
	 * @category 判断课程是否在有效期
	 * @return 在有效期内时为 true
	 */
	private boolean checkEndData() {
		return true;
	}

	/**
	 * Catches a failure from getSecond, such as a null total, so one bad item does not stop the
	 * sum.
	 */
	private void addTime(String data) {
		try {
			totalTime += getSecond(data);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}

	private void setMaxTime(String id, String time) {
	}

	private boolean checkMaxtime() {
		boolean back = false;

		return back;
	}

	/**
	 * Formats a second count as hours, minutes and seconds, with hours not wrapping at 24. For
	 * example, 3725 gives "01:02:05". The result is stored both on course and in the
	 * database row for course.onlineid.
	 */
	private void updateStudyTime(int time) {
		// Hours are plain division, so 90000 seconds gives "25:00:00". The database is opened and
		// closed with the same class-name tag around the single update.
		long ms = 1000 * time;
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		course.totalTime = String.format(Locale.CHINA, "%02d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60);
		CourseDao db = CourseDao.getIntence(context);
		db.open(getClass().getName());
		db.updateCourseStudyTime(course.onlineid, course.totalTime);
		db.close(getClass().getName());
	}

	private boolean reachMax = false;

	/**
	 * @category 课程学习时间是否超限
	 * @param treeNodeInfo
	 * @return 超限状态
	 */
	private boolean reachToMaxTime(TreeNodeInfo<ImsItem> treeNodeInfo) {
		// Climbs to the top-level ancestor of the node, then adds its total and the total of every
		// sibling before and after it, so the sum covers all top-level items. E.g. totals
		// "00:10:00" and "00:50:00.5" sum to 3600.5 seconds, stored as "01:00:00". Returns true
		// only when maxTime is nonzero and the sum exceeds it; maxTime 0 means no limit. Once
		// reachMax is set it returns true without summing.
		boolean back = true;

		if (!reachMax) {
			if (!checkMaxtime()) {
				// totalTime is a field, so it must be cleared here or the previous call's sum
				// would be added again.
				totalTime = 0;

				ImsItem record = (ImsItem) treeNodeInfo.getId();
				ImsItem tmp = (ImsItem) getManager().getParent(record);
				while (tmp != null) {
					record = tmp;
					tmp = (ImsItem) getManager().getParent(record);
				}

				tmp = (ImsItem) getManager().getPreviousSibling(record);
				while (tmp != null) {
					addTime(tmp.total);
					tmp = (ImsItem) getManager().getPreviousSibling(tmp);
				}

				tmp = (ImsItem) getManager().getNextSibling(record);
				while (tmp != null) {
					addTime(tmp.total);
					tmp = (ImsItem) getManager().getNextSibling(tmp);
				}

				addTime(record.total);

				updateStudyTime((int) totalTime);

				
				Log.e("tag", totalTime + ", " + course.maxTime);
				if (course.maxTime == 0) {
					back = false;
				} else if (totalTime > course.maxTime) {
					setMaxTime(course.onlineid, totalTime + "");
				} else {
					back = false;
				}
			} else {
				reachMax = true;
			}
		}

		return back;
	}

	/**
	 * Opens only when the course has a .wat URL and no learning-record refresh is pending for its
	 * onlineid; otherwise a toast explains why. The item at tree position 0 records the chosen sid
	 * as its location.
	 */
	public void handleOpenItem(TreeNodeInfo<ImsItem> treeNodeInfo, boolean autoNext, boolean isNode) {
		this.isNode = isNode;
		if (course != null) {
			if (!StringUtils.isBlank(course.url) && course.url.endsWith(".wat")) {
				if (checkEndData()) {
					if (GloableParameters.myController.freshMap.contains(course.onlineid)) {
						Toast.makeText(context, "正在获取学习记录，请稍等", Toast.LENGTH_SHORT).show();
					} else {
						TreeNodeInfo<ImsItem> info = (TreeNodeInfo<ImsItem>) treeNodeInfo;
						((ImsItem) getTreeId(0)).location = info.getId().sid;
						// A level-0 row selects itself as parent and its first child, or itself
						// when it has none; a deeper row selects its direct parent and itself.
						if(info.getLevel() == 0) {
							parent = info.getId();
							List<ImsItem> list = getManager().getChildren(parent);
							if(list.isEmpty()) {
								child = parent;
							} else {
								child = list.get(0);
							}
						} else {
							parent = (ImsItem) getManager().getParent(info.getId());
							child = info.getId();
						}
						
						openCourse(info, autoNext);
					}
				} else {
					Toast.makeText(context, "该课程已过期，不能观看", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, "无课件，不能观看", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private String childName;

	/**
	 * Builds the directory URL of the opened item under the local server. With a _wats filename
	 * the first two href segments are used: href "x/y/a.html" gives ".../wats/x/y/". Otherwise the
	 * filename plus the first segment: filename "c" and href "x/a.html" give ".../wats/c/x/". An
	 * href without a slash is used whole, giving ".../wats/c/a.html/". openCourse must have set
	 * openItem first.
	 */
	private String getWtxUrl(String filename, boolean local) {
		StringBuffer sb = new StringBuffer();
		if (course.torname != null && course.torname.equals("local")) {
			sb.append("http://127.0.0.1:" + WebServerManager.getNginxPort() + "/jalnorioData/wats/");
		} else {
			sb.append("http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/");
		}
		if (openItem.href.contains("/")) {
			String[] split = openItem.href.split("/");
			if (filename.contains("_wats")) {
				sb.append(split[0] + "/" + split[1] + "/");
			} else {
				sb.append(filename + "/" + split[0] + "/");
			}
		} else {
			sb.append(filename + "/" + openItem.href + "/");
		}
		String url = sb.toString();
		return url;
	}

	private void addTorrentUrl(String child, String parent, String url) {
		// Registers url + ".torrent" with a storage directory under SPATH built from this course's
		// absurl and the given child name.
		String path = GlobalUrl.SPATH + "html/jalnorioData/wats/" + course.absurl + "/" + child;
		WebServerManager.addurl(url + ".torrent", path);
	}

	private void openCourse(TreeNodeInfo<ImsItem> treeNodeInfo, boolean autoNext) {
		courseInfo = treeNodeInfo;
		Toast.makeText(context, "正在进入课程", Toast.LENGTH_LONG).show();
		openItem = treeNodeInfo.getId();

		// 获取第一个可以打开的页面（.html 或 .swf）
		while (!openItem.href.contains(".html") && !openItem.href.contains(".swf")) {
			openItem = (ImsItem) getManager().getNextSibling(openItem);
			if(openItem == null) {
				return;
			}
		}

		// Split course: the torrent is named after the href's first path segment, so the href must
		// contain a slash here or substring throws.
		if (course.filename.contains("_wats")) {
			childName = openItem.href.substring(0, openItem.href.indexOf("/"));
			torName = childName + ".wat";

			if (course.torname != null && course.torname.equals("local")) {
				url = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/jalnorioData/wats/" + openItem.href
						+ "?courseid=" + course.courseid + "&scoid=" + openItem.sid + "&imspath=/jalnorioData/wats/"
						+ course.filename + "/&courseNameOfPlatform=" + course.coursename + "&href=";
			} else {
				url = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/" + openItem.href
						+ "?courseid=" + course.courseid + "&scoid=" + openItem.sid
						+ "&imspath=/WHATYP2PDATA/wats/" + course.filename + "/&courseNameOfPlatform=" + course.coursename
						+ "&href=";
			}
		} else {
			childName = null;
			torName = course.filename + ".wat";
			if (course.torname != null && course.torname.equals("local")) {
				url = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/jalnorioData/wats/" + course.filename
						+ "/" + openItem.href + "?courseid=" + course.courseid + "&scoid=" + openItem.sid
						+ "&imspath=/jalnorioData/wats/" + course.filename + "/&courseNameOfPlatform=" + course.coursename
						+ "&href=";
			} else {
				url = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/" + course.filename + "/"
						+ openItem.href + "?courseid=" + course.courseid + "&scoid=" + openItem.sid
						+ "&imspath=/WHATYP2PDATA/wats/" + course.filename + "/&courseNameOfPlatform="
						+ course.coursename + "&href=";
			}
		}

		if (course.torname != null && course.torname.equals("local")) {
			download = false;
		} else {
			// Remote course: a torrent with no status yet is registered here before the probe
			// starts.
			TorStat torStat = (TorStat) WebServerManager.gettorstat(torName);

			course.isDownload = true;
			if (torStat == null) {
				Log.i("tag", "tor " + torName);

				// Network type 2 is the case blocked unless allow3G is set; the probe below still
				// runs either way.
				if (!CrashApplication.allow3G && 2 == SendData.getNNetType(context)) {
					Toast.makeText(context, "3G网络不允许下载,可在设置中开启!", Toast.LENGTH_SHORT).show();
				} else {
					GloableParameters.myController.addCourse(course, "");

					if (childName != null) {
						String temp = course.url.replace(course.torname, torName);
						addTorrentUrl(childName, course.absurl, temp);

						// A split course also needs its model torrent: childName "ch01_wats" gives
						// "ch01_model.wat", with its URL made by swapping torname for that name in
						// course.url.
						String prex = childName.split("_")[0] + "_model.wat";
						temp = course.url.replace(course.torname, prex);
						addTorrentUrl(prex, course.absurl, temp);
					} else {
						addTorrentUrl(course.filename, course.absurl, course.url);
					}
				}
				// This path calls check() directly, without the isOpening test used below.
				check();
				return;
			} else {
				boolean d = false;
				if (torStat.percentDone < 1 && torStat.activity == 4) {
					d = true;
				}
				download = d;
			}
		}

		// isOpening stays true until MyHandler's outcome runs init() or timeOut(), so taps in
		// between do not start another probe.
		if (!isOpening) {
			isOpening = true;
			check();
		}
	}

	/**
	 * Each call builds new parsers and a new HTTP client, so a probe never shares a client with an
	 * earlier one. The worker thread first resolves rootWats and rootcourse, then tries
	 * coursetype.xml; any failure there, including one raised while toHandler builds the message,
	 * falls back to readWebType.
	 */
	private void check() {
		MyLog.v(CHECK_TAG, "方法开始执行了");
		infoParser = new CourseInfoParser();
		typeParser = new CourseTypeParser();
		// timeout
		httpclient = new DefaultHttpClient();
		httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, SO_TIMEOUT);
		httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					rootWats = RemoteFileUtil.getWatsRoot(course.torname);
					rootcourse = infoParser.getCourseRootPath(openItem.href, course.filename, rootWats);
					readCourseType();
				} catch (NoCourseTypeException e) {
					// 若发现老 文件结构
					MyLog.v(CHECK_TAG, "is old courseType");
					readWebType();
				}
			}
		}).start();
	}

	/**
	 * Path by layout: new courses read <base>_navigate/scormconfig.xml, old split courses
	 * <base>_model/navigate/scormconfig.xml and other old courses
	 * <filename>/navigate/scormconfig.xml, where base is the filename before _wats. E.g.
	 * "math_wats" gives math_navigate or math_model/navigate. Parse errors are only logged, and a
	 * fresh ScormConfig is read either way.
	 */
	private void readScormConfig(boolean isNewCourse) {
		String temName = course.filename;
		String rootWatsPath;
		if (course.torname != null && course.torname.equals("local")) {
			rootWatsPath = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/jalnorioData/wats/";
		} else {
			rootWatsPath = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/";
		}
		String path;
		if (isNewCourse) {
			if (temName.contains("_wats")) {
				temName = temName.substring(0, temName.indexOf("_wats"));
				path = rootWatsPath + temName + "_navigate/" + "scormconfig.xml";
			}else{
				path = rootWatsPath + temName + "_navigate/" + "scormconfig.xml";
			}
		} else {
			if (temName.contains("_wats")) {
				temName = temName.substring(0, temName.indexOf("_wats"));
				path = rootWatsPath + temName + "_model/navigate/" + "scormconfig.xml";
			} else {
				path = rootWatsPath + temName + "/navigate/" + "scormconfig.xml";
			}
		}
		String data = NetUtil.getHtml_data(path);
		sConfig = new ScormConfig();
		try {
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			SAXParser parser;
			parser = saxFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 禁止解析外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// 解析器不支持这些特性
			}
			MySAXHandler mhandler = new MySAXHandler(sConfig);
			reader.setContentHandler(mhandler);
			reader.parse(new InputSource(new ByteArrayInputStream(data.getBytes())));
			mhandler.getResult();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty type keeps isSingle from the previous read; any non-empty value other than
		// single clears it.
		if (!TextUtils.isEmpty(sConfig.getType())) {
			if (sConfig.getType().equals("single")) {
				isSingle = true;
			}
			else{
			    isSingle = false;	
			}
		}
		part = sConfig.getPart();
		if (isNewCourse) {
			MyLog.e(CHECK_TAG, System.currentTimeMillis() + "---> scormconfig.xml -end " + isNewCourse);
		} else {
			MyLog.d(CHECK_TAG, System.currentTimeMillis() + "---> scormconfig.xml -end " + isNewCourse);
		}
	}

	/**
	 * Runs on the worker thread. A 200 response parsed as anything but OTHER continues as a
	 * new-format course, while OTHER posts code 2, which ends the open as a timeout. Every other
	 * outcome reaches the caller as NoCourseTypeException, since the catch also wraps the one
	 * thrown for a non-200 status.
	 */
	private void readCourseType() throws NoCourseTypeException {
		CourseType courseType = null;
		try {
			MyLog.v(CHECK_TAG, "开始读取coursetype.xml文件");
			HttpGet getCoursetype = new HttpGet(rootWats + course.filename + "/" + "coursetype.xml");
			getCoursetype.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 2000);
			getCoursetype.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 2000);
			HttpResponse response = httpclient.execute(getCoursetype);

			if (response.getStatusLine().getStatusCode() == 200) {
				courseType = typeParser.parserCourseTypeXml(EntityUtils.toString(response.getEntity()));
				if (courseType != CourseType.OTHER) {
					MyLog.v(CHECK_TAG,"结束读取coursetype.xml文件coursetype.xml -end --->data: " + courseType.toString());
					toHandler(courseType,true);
				} else {
					handler.sendEmptyMessage(2);
				}
			} else {
				// 没读的回答占着这个 client 唯一的连接，读完才能再发请求
				EntityUtils.consume(response.getEntity());
				throw new NoCourseTypeException();
			}
		} catch (Exception e) {
			throw new NoCourseTypeException();
		}
	}

	/**
	 * Checks type.xml in the course root: state 1 opens it as a direct web course with the root
	 * URL as the launch URL, state 0 goes on to media.xml, state 2 posts code 2, and any other
	 * state posts nothing.
	 */
	private void readWebType() {
		MyLog.v(CHECK_TAG, "read type start");
		// 网页
		String courseRootPath = rootWats + course.filename + "/";
		int fileState = RemoteFileUtil.getFileState(courseRootPath+ "type.xml");
		MyLog.v(CHECK_TAG, "read type end " + fileState);
		Message msg = Message.obtain();
		switch (fileState) {
		case 1:
			try {
				toHandler(CourseType.WEBDIRECT, false, courseRootPath);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
			break;
		case 0:
			readMediaType();
			break;
		case 2:
			// 若文件读取错误
			msg.what = 2;
			handler.sendMessage(msg);
			break;
		}
	}

	private void readMediaType() {
		MyLog.d(CHECK_TAG, "check media");
		HttpGet getPresentation = new HttpGet(rootcourse + "/" + "media.xml");
		getPresentation.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 2000);
		getPresentation.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 2000);
		HttpResponse response = null;
		boolean isSuccess = false;
		// Up to 25 attempts 200 ms apart, about 5 s of sleeping if all fail. A non-200 answer or
		// an exception, including one from toHandler after a 200, falls back to checkSingVideo
		// each round; success on either path stops the loop.
		for (int num = 0; num < 25; num++) {
			MyLog.d(CHECK_TAG, "check media num: " + num);
			try {
				response = httpclient.execute(getPresentation);
				if (response.getStatusLine().getStatusCode() == 200) {
					CourseType courseType = typeParser.parserMediaXml(EntityUtils.toString(response.getEntity()));
					toHandler(courseType,false);
					MyLog.d(CHECK_TAG, "check media is successs: num: " + num);
					isSuccess =true;
					break;
				} else {
					EntityUtils.consume(response.getEntity());
					try {
						if (checkSingVideo(rootcourse)) {
							toHandler(CourseType.SINGLEVIDEO,false);
							MyLog.d(CHECK_TAG, "check media is a big: num: " + num);
							isSuccess =true;
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception e) {
				// 大视频课件解析
				try {
					if (checkSingVideo(rootcourse)) {
						toHandler(CourseType.SINGLEVIDEO,false);
						MyLog.d(CHECK_TAG, "check is a big video: num: " + num);
						isSuccess =true;
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			SystemClock.sleep(200);
		}
		// Every attempt failed, so code 2 makes MyHandler call timeOut.
		if (!isSuccess) {
			handler.sendEmptyMessage(2);
		}
	}
	/**
	 * New courses first poll Data/jalnorioPresentation.xml with the same 25 x 200 ms retry. The
	 * message codes set below are the ones MyHandler dispatches on. For web types, strs[0], when
	 * given, replaces the url entry.
	 */
	private void toHandler(CourseType type, boolean isNewCouse, String... strs)throws ClientProtocolException, IOException, NoCourseTypeException {
		VideoInfo videoInfo = null;
		if (isNewCouse) {
			MyLog.v(CHECK_TAG, "read PRESENTATION");
			HttpGet getPresentation = new HttpGet(rootcourse + "/" + "Data/jalnorioPresentation.xml");
			getPresentation.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 2000);
			getPresentation.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 2000);
			HttpResponse response = null;
			int num = 0;
			while (num < 25) {
				MyLog.v(CHECK_TAG, "read PRESENTATION start: num: " + num);
				try {
					response = httpclient.execute(getPresentation);
					if (response.getStatusLine().getStatusCode() == 200) {
						videoInfo = infoParser.getVideoInfo(response.getEntity().getContent(), "");
						// The item's directory from getWtxUrl, passed on as path to the screen and
						// single-video players.
						videoInfo.rootURL = getWtxUrl(course.filename, false);
						MyLog.v(CHECK_TAG, "read PRESENTATION starting: num: " + num);
						break;
					} else {
						EntityUtils.consume(response.getEntity());
					}
				} catch (Exception e) {
					MyLog.v(CHECK_TAG, "read PRESENTATION not find: num: " + num);
				}
				SystemClock.sleep(200);
				num ++;
				MyLog.v(CHECK_TAG, "read PRESENTATION end: num: " + num);
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				handler.sendEmptyMessage(2);
				return ;
			}

			MyLog.e("test-time",System.currentTimeMillis()+ "---> jalnorioPresentation.xml -end--->data: "+ videoInfo.toString());
			readScormConfig(true);
		} else {
			MyLog.v(CHECK_TAG, "isOldType");
			videoInfo = infoParser.getVideoInfoOld(openItem.href, course.filename, rootWats);
			readScormConfig(false);
		}
		MyLog.v(CHECK_TAG, "handler is send");
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putDouble("part",part);
		bundle.putBoolean("isNode",isNode);
		bundle.putString("torName", torName);
		bundle.putBoolean("single", isSingle);
		if (isNewCouse) {
			bundle.putString("mediaPath", rootcourse + "/" + "Data/jalnorioPresentation.xml");
			bundle.putString("screenPath", rootcourse + videoInfo.screenUrl);
			bundle.putString("videoPath", rootcourse + videoInfo.videoUrl);
		}

		// Codes: PPT 0, SINGLEVIDEO 1, WTX 3, WEBDIRECT or WEBWITHMODEL 7, SCREEN 8, OTHER 2; each
		// code picks one activity in MyHandler, and 2 picks timeOut.
		if (CourseType.PPT.equals(type)) {
			msg.what = 0;
			bundle.putBoolean("download", download);
			bundle.putString("video", videoInfo.videoUrl);
			bundle.putString("slide", videoInfo.slideUrl);
			bundle.putString("media", videoInfo.mediaUrl);
			bundle.putString("pic", videoInfo.picUrl);
			// isSWF is true only when the type's value is 2.
			bundle.putBoolean("isSWF", type.getValue() == 2);

		} else if (CourseType.SCREEN.equals(type)) {
			msg.what = 8;
			bundle.putBoolean("isNewCouse", true);
			bundle.putBoolean("isNewCouse", isNewCouse);
			bundle.putString("path", videoInfo.rootURL);
		} else if (CourseType.WTX.equals(type)) {
			msg.what = 3;
			String basewtx = getWtxUrl(course.filename, course.local);
			bundle.putString("path", basewtx);
		} else if (CourseType.SINGLEVIDEO.equals(type)) {
			msg.what = 1;
			bundle.putString("onlineId", course.onlineid);
			bundle.putString("url", url);
			bundle.putBoolean("isPad", isPad);
			bundle.putBoolean("download", download);
			bundle.putString("path", videoInfo.rootURL);
		} else if (CourseType.WEBDIRECT.equals(type)
				|| CourseType.WEBWITHMODEL.equals(type)) {
			msg.what = 7;
			bundle.putString("onlineId", course.onlineid);
			bundle.putString("url", url);
			bundle.putBoolean("download", true);
			bundle.putBoolean("isPad", isPad);
			// readWebType passes the course root here, so it replaces the item URL built in
			// openCourse.
			if (strs.length > 0) {
				bundle.putString("url", strs[0]);
			}
			bundle.putString("sid", openItem.sid);
			bundle.putString("href", openItem.href);
		} else if (CourseType.OTHER.equals(type)) {
			msg.what = 2;
			bundle.putBoolean("auto", autoNext);
		}
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static class MyHandler extends Handler {

		/**
		 * Held weakly so a pending message does not keep the adapter, and through its context the
		 * activity, from being collected; messages arriving after that are dropped.
		 */
		private final WeakReference<ImsAdapter> mActivity;

		MyHandler(ImsAdapter activity) {// 接收外部当前类的对象，并使用WeakReference包裹
			mActivity = new WeakReference<ImsAdapter>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ImsAdapter service = mActivity.get();
			MyLog.d(TAG, "handler.what = " + msg.what);
			if (service != null) {
				super.handleMessage(msg);
				// Request codes: 0 for PPT, 1 for big video, 2 for WTX and screen, 4321 for web;
				// the activity receiving results tells them apart by these.
				if (msg.what == 0) {
					service.jumpActivity(PPTActivity2.class, msg.getData(), 0);
				} else if (msg.what == 1) {
					service.jumpActivity(PageBigVideo.class, msg.getData(), 1);
				} else if (msg.what == 3) {
					service.jumpActivity(WtxActivity.class, msg.getData(), 2);
				} else if (msg.what == 7) {
					service.jumpActivity(NewWebActivity.class, msg.getData(),
							4321);
				} else if (msg.what == 8) {
					service.jumpActivity(ScreenActivity.class, msg.getData(), 2);
				} else if (msg.what == 2) {
					service.timeOut();
				}
			}
		}
	}

	/**
	 * Clears isOpening and tells PageDetail the open finished before launching, then starts the
	 * torrent named in the bundle. context must be an Activity for startActivityForResult.
	 */
	private void jumpActivity(Class clazz, Bundle bundle, int request) {
		init();
		Intent intent = new Intent(context, clazz);
		intent.putExtras(bundle);
		((Activity) context).startActivityForResult(intent, request);
		WebServerManager.starttor(bundle.getString("torName"));
	}

	private void init() {
		isOpening = false;
		// Code 17 with arg1 and arg2 at 0 marks a successful open; timeOut sends the same code
		// with 404 in both.
		if (PageDetail.handler != null) {
			PageDetail.handler.sendEmptyMessage(17);
		}
	}

	/**
	 * Ends a failed open: clears isOpening so another tap can retry, and sets needOpen false.
	 */
	private void timeOut() {
		isOpening = false;
		needOpen = false;
		if (PageDetail.handler != null) {
			PageDetail.handler.obtainMessage(17, 404, 404).sendToTarget();
		}
	}

	/**
	 * Counts as a single big video when video.mp4 reports state 1 and media.xml reports any other
	 * state; each call makes two remote checks.
	 */
	private boolean checkSingVideo(String rootPath){
		int videoCode = RemoteFileUtil.getFileState(rootPath + "/" + "video.mp4");
		int mediaCode = RemoteFileUtil.getFileState(rootPath + "/" + "media.xml");
		return videoCode == 1 && mediaCode != 1;
	}
    /**
     * Posts code 2 with Boolean.TRUE as obj, which MyHandler routes to timeOut.
     */
    private void sendOutMsg(){
    	Message msg = Message.obtain();
    	msg.what = 2;
		Bundle bundle = msg.getData();
		bundle.putBoolean("auto", autoNext);
		handler.obtainMessage(2, true).sendToTarget();
	
    }

	
	private void showToast(String str){
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}

}
