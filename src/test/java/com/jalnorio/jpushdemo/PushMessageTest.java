/*
 * Simulates push messages by broadcasting the same intent the JPush service delivers. It checks
 * that the app's receiver stores the message in MessageDao, raises the unread count and the tab
 * badge, and posts a notification. It also checks that tapping that notification opens the screen
 * for the message type. The static helpers are shared with MessagesTabTest. saveReads resets the
 * notification counter and snapshots the site's reads table, which @After puts back. logIn waits
 * until three type "0" notices are stored and closes the calendar prompt if it opened.
 */
package com.jalnorio.jpushdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jalnorio.fragment.DynamicFragment;
import com.jalnorio.fragment.MessageListFragment;
import com.jalnorio.fragment.SysMsgFragment;
import com.jalnorio.jpushdemo.calendar.CalendarActivity;
import com.jalnorio.jpushdemo.db.MessageDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.AppStart;
import site.SiteServer;

/** Push messages (job 14): MyReceiver stores, counts and notifies; a tap opens the screen of the type. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	AppStart app = new AppStart();
	SiteServer site;
	MainFragmentActivity main;
	MessageDao dao;
	List<Map<String, String>> reads;

	@Before
	public void saveReads() throws Exception {
		site = AppStart.site();
		reads = saveReads(site);
	}

	@After
	public void restoreReads() {
		site.restore("reads", reads);
	}

	void logIn(String user, String password) throws Exception {
		main = logIn(app, user, password);
		// The DAO is built per user, with the user name that login sets in GloableParameters.
		dao = new MessageDao(main, GloableParameters.usrName);
	}

	/** The push tests' set-up (here and in MessagesTabTest): no notification counted yet; answers the site's reads, to put back after the test. */
	public static List<Map<String, String>> saveReads(SiteServer site) {
		GloableParameters.setNotiNull();
		return site.all("reads");
	}

	/** Logs in and leaves the main screen on top (the sign-in prompt closed) once it has stored the site's three notices. */
	public static MainFragmentActivity logIn(AppStart app, String user, String password) throws Exception {
		app.logIn(user, password);
		MainFragmentActivity main = (MainFragmentActivity) app.top();
		MessageDao dao = new MessageDao(main, GloableParameters.usrName);
		// The three notices arrive asynchronously after login. Waiting for them means later unread
		// counts start from a settled value.
		app.until("the notices stored", () -> dao.getAllMessageByType("0").size() == 3, 10000);
		app.follow(1000);
		// The sign-in prompt does not always open, so it is closed only if it is on top. It is
		// removed from app.screens as well so that app.top() returns main.
		if (app.top() instanceof CalendarActivity) {
			app.top().finish();
			app.screens.remove(app.top());
		}
		return main;
	}

	/** Sends what the push service sends the app for a message of the site: JPush's broadcast, to the app's package. */
	public static void push(Context context, String type, String id, String author, String title, String message) throws Exception {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// Both the category and the package are set to the app's package so the broadcast reaches
		// the app's own receiver.
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_TITLE, title);
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		// The extras JSON is built by concatenation without escaping. Callers therefore pass
		// values without quotes or backslashes. The date is fixed.
		intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"msgTypeId\":\"" + type + "\",\"msgPush\":\"" + id
				+ "\",\"msgAuthor\":\"" + author + "\",\"msgDate\":\"2025-03-16 10:00:00\"}");
		context.sendBroadcast(intent);
		AppStart.settle(300);
	}

	Notification notification() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app posts every message notification under the single id GloableParameters.nId, so
		// the latest one replaces earlier ones.
		return shadowOf(nm).getNotification(GloableParameters.nId);
	}

	/** Taps the notification: the main screen on top gets the intent as a new intent, any other screen starts. */
	void tap() throws Exception {
		// getSavedIntent exposes the Intent wrapped in the notification's PendingIntent.
		Intent target = shadowOf(notification().contentIntent).getSavedIntent();
		// This mirrors Android delivery: a single-top MainFragmentActivity already on top receives
		// the intent through onNewIntent. Any other target is started by sending the
		// PendingIntent.
		if (app.top() == main && target.getComponent().getClassName().equals(MainFragmentActivity.class.getName())
				&& (target.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
			new Instrumentation().callActivityOnNewIntent(main, target);
		else
			notification().contentIntent.send();
		app.follow(0);
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	String title(Fragment f) {
		return f.getView() == null ? "" : ((TextView) f.getView().findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void systemPushIsStoredCountedNotifiedAndOpensSystemMessages() throws Exception {
		logIn("student3", "abc123");
		int unread = dao.getUnReadNum();
		push(main, "1", "s1", "系统管理员", "系统维护通知", "系统维护通知");
		// For a system message, the DAO stores "notify" as the content rather than the pushed
		// text.
		assertEquals("notify", dao.getMsgContent("s1"));
		assertEquals(unread + 1, dao.getUnReadNum());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tag3).findViewById(R.id.textNewsNum).getVisibility());
		View shown = notification().contentView.apply(main, null);
		assertEquals("系统维护通知", ((TextView) shown.findViewById(R.id.text)).getText().toString());
		// The notification's custom view shows the title and the count of unread pushes, here 1.
		assertEquals("您有1条未读消息", ((TextView) shown.findViewById(R.id.tv_count)).getText().toString());

		tap();
		app.until("the system messages", () -> content() instanceof SysMsgFragment && "系统消息".equals(title(content())), 10000);
		app.until("the fetched detail", () -> AppStart.texts(content().getView(), new ArrayList<String>())
				.contains("平台将于本周六22:00至24:00进行系统维护，届时暂停服务。"), 10000);
		// Opening the notification's screen resets the notification counter to zero.
		assertEquals(0, GloableParameters.notiCount);
	}

	@Test
	public void eachPushTypeOpensItsScreen() throws Exception {
		logIn("student1", "123456");
		push(main, "4", "q1", "陈老师", "你的提问有了新回答", "你的提问有了新回答");
		tap();
		app.until("the message list", () -> content() instanceof MessageListFragment, 10000);

		push(main, "2", "l1", "陈老师", "《大学计算机基础》作业提醒", "第一次作业将于3月25日截止，请按时提交。");
		tap();
		app.until("the course messages", () -> content() instanceof SysMsgFragment && "课程消息".equals(title(content()))
				&& AppStart.texts(content().getView(), new ArrayList<String>()).toString().contains("第一次作业将于3月25日截止"), 10000);

		push(main, "3", "d2", "10003", "芳芳评论了你的动态", "芳芳评论了你的动态");
		tap();
		app.until("the dynamic messages", () -> content() instanceof DynamicFragment && "动态消息".equals(title(content())), 10000);
		assertEquals(1, dao.getAllMessageByType("3").size());

		push(main, "1", "s2", "系统管理员", "账号安全提醒", "账号安全提醒");
		push(main, "3", "d1", "10003", "芳芳赞了你的动态", "芳芳赞了你的动态");
		// Two pushes of different types count as 2. Their shared notification then leads to the
		// message list rather than to a single type's screen.
		assertEquals(2, GloableParameters.notiCount);
		tap();
		app.until("the message list", () -> content() instanceof MessageListFragment, 10000);

		push(main, "0", "n2", "考务中心", "课程考试报名开始", "课程考试报名开始");
		tap();
		app.until("the notice", () -> app.top() instanceof MessageActivity
				&& "课程考试报名开始".equals(((TextView) app.top().findViewById(R.id.title)).getText().toString()), 10000);
		// Opening notice n2 marks it read on the site for user 10001, which is the row
		// restoreReads later removes.
		app.until("n2 read on the site", () -> site.all("reads").stream()
				.anyMatch(r -> r.get("userID").equals("10001") && r.get("msgId").equals("n2")), 10000);
	}
}
