// The start: runs the site stand-in and the app's launcher under Robolectric, the app's host here,
// follows the screens the app opens and prints what each one shows.
package site;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnorio.jpushdemo.LoginActivity;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.SplashActivity;
import com.jalnorio.jpushdemo.WelcomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private static SiteServer shared;

	/** The site stand-in that tests share: started once per JVM, stopped when it ends. */
	public static synchronized SiteServer site() throws Exception {
		if (shared == null) {
			shared = SiteServer.start();
			Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
		}
		return shared;
	}

	/** The device the app runs on: on wifi, with free storage (Robolectric's own are a mobile network and a full disk). */
	public static void device() {
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The activities started so far, oldest first; the last one is on top. */
	public final List<Activity> screens = new ArrayList<>();

	/** Starts the launcher and follows the screens it opens. Log in with -Dstart.user=... -Dstart.password=... */
	@Test
	public void start() throws Exception {
		site();
		device();
		launch(SplashActivity.class, null);
		follow(20000);
		String user = System.getProperty("start.user");
		if (user != null) {
			Activity login = top();
			((EditText) login.findViewById(R.id.usr)).setText(user);
			((EditText) login.findViewById(R.id.pwd)).setText(System.getProperty("start.password", ""));
			login.findViewById(R.id.login).performClick();
			follow(20000);
		}
	}

	/** From a new start through the login and welcome screens to the main screen. */
	public void logIn(String user, String password) throws Exception {
		logIn(user, password, true);
	}

	/** The same; welcome false for a later log-in of the run, where the welcome screen (shown once) no longer comes. */
	public void logIn(String user, String password, boolean welcome) throws Exception {
		toLogin();
		((EditText) top().findViewById(R.id.usr)).setText(user);
		((EditText) top().findViewById(R.id.pwd)).setText(password);
		top().findViewById(R.id.login).performClick();
		if (welcome) {
			until("the welcome screen", () -> top() instanceof WelcomeActivity, 20000);
			top().findViewById(R.id.bt_enter).performClick();
		}
		until("the main screen", () -> top() instanceof MainFragmentActivity, 20000);
	}

	/** From a new start to the login screen it opens. */
	public void toLogin() throws Exception {
		site();
		int before = screens.size();
		launch(SplashActivity.class, null);
		until("the login screen", () -> screens.size() > before + 1 && top() instanceof LoginActivity, 30000);
	}

	public Activity top() {
		return screens.get(screens.size() - 1);
	}

	public Activity launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> c = intent == null ? Robolectric.buildActivity(type)
				: Robolectric.buildActivity(type, intent);
		Activity a = c.setup().get();
		screens.add(a);
		print(a);
		return a;
	}

	/** Runs the main looper (and the app's own threads, in real time) until no new screen opens for a while. */
	public void follow(long quietMillis) throws Exception {
		long last = System.currentTimeMillis();
		do {
			settle(200);
			Intent next = shadowOf(top()).getNextStartedActivity();
			if (next == null)
				next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				last = System.currentTimeMillis();
			}
		} while (System.currentTimeMillis() - last < quietMillis);
	}

	/** Follows the screens the app opens until the condition holds; fails after the timeout. */
	public void until(String what, java.util.function.BooleanSupplier done, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + top().getClass().getSimpleName()
						+ " " + texts(top().getWindow().getDecorView(), new ArrayList<String>()));
			follow(0);
		}
	}

	/** Lets the app's threads run for the given real time while the main looper handles what they post. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	public static void print(Activity a) {
		System.out.println("== screen: " + a.getClass().getSimpleName());
		for (String t : texts(a.getWindow().getDecorView(), new ArrayList<String>()))
			System.out.println("   " + t);
	}

	/** The texts of the shown views, in layout order. */
	public static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				out.add((v instanceof Button ? "[" + t + "]" : v instanceof EditText ? "<" + t + ">" : t.toString()).trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}
}
