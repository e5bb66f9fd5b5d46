/*
 * Test helpers that start the app the way the home screen would. launch reads the package's
 * launcher intent, and start builds whichever activity an intent names and runs it through setup.
 * webView and bridge then reach the first view of an activity's content and the JavaScript
 * interface registered under "Android". launch_app prints which screen ends up in front and the
 * URL the WebView loaded.
 */
package anagram.melimo.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: does the host's part, launching the app as its launcher icon would (mvn -B test -Dtest=Launch). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		// The class is resolved by name from the intent's component, so an intent without an
		// explicit component throws a NullPointerException here.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		return (ActivityController<MainActivity>) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	static WebAppInterface bridge(Activity activity) {
		return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
	}

	static WebView webView(Activity activity) {
		// Expects the WebView to be child 0 of the content frame; with any other first child the
		// cast throws.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launch_app() throws Exception {
		MainActivity main = launch().get();
		Activity front = start(shadowOf(main).getNextStartedActivity()).get();
		System.out.println("Screen in front: " + front.getClass().getSimpleName() + (front.isFinishing() ? " (finishing)" : ""));
		System.out.println("WebView loads: " + shadowOf(webView(main)).getLastLoadedUrl());
	}
}
