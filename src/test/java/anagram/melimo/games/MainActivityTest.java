/*
 * Robolectric tests of the main screen. Each test starts from Launch.launch and covers one of
 * these: the loader start and first URL, the offline exit, the pause notification, the file
 * chooser round trip, the camera and microphone grant, or back navigation. The tests call the
 * chrome client's callbacks directly and feed activity results back with receiveResult. They then
 * check what the page callback or the shadows recorded.
 */
package anagram.melimo.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void launch_shows_the_loader_and_loads_the_game_with_the_bridge() throws Exception {
		MainActivity main = Launch.launch().get();
		assertEquals(FrontpageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// With nothing saved, the URL carries empty pseudo and pass fields and zeros for autolog
		// and saveid.
		assertEquals("https://localhost/?android=1&version=1.0&lang=en&pseudo=&pass=&autolog=0&saveid=0",
				shadowOf(Launch.webView(main)).getLastLoadedUrl());
		assertNotNull(Launch.bridge(main));
	}

	@Test
	public void launch_without_network_shows_a_toast_and_closes() throws Exception {
		// The mobile network is reported as disconnected before launch, so startup sees no
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		MainActivity main = Launch.launch().get();
		assertEquals("Vous devez être connectés à Internet pour utiliser l'application", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void pause_posts_the_still_connected_notification_and_resume_cancels_it() throws Exception {
		ActivityController<MainActivity> main = Launch.launch();
		main.pause();
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.alert_conn), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.alert_deco), notification.actions[0].title);
		// The first action's pending intent wraps the "StopActivity" action, while tapping the
		// notification itself targets MainActivity.
		assertEquals("StopActivity", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		main.resume();
		assertNull(shadowOf(notifications).getNotification(0));
	}

	/**
	 * Minimal FileChooserParams: open mode, no capture and a single accept type, which is the only
	 * value that varies between tests.
	 */
	private static WebChromeClient.FileChooserParams accepting(final String type) {
		return new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[]{type}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		};
	}

	@Test
	public void file_chooser_hands_the_picked_or_captured_file_to_the_page() throws Exception {
		MainActivity main = Launch.launch().get();
		WebView webView = Launch.webView(main);
		// A one-slot array lets the lambda record what the page received, since a lambda captures
		// only effectively final locals.
		final Uri[][] handed = new Uri[1][];
		ValueCallback<Uri[]> page = uris -> handed[0] = uris;

		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, accepting("image/*"));
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		// The first extra initial intent of the chooser must be an image capture writing to a
		// prepared file in the app's temporary Pictures folder. An OK result with no data intent
		// then hands back that prepared URI.
		Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(photo.getPath().contains("/Pictures/AndroidTmpFolder/IMG_"));
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[]{photo}, handed[0]);

		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, accepting("video/*"));
		chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		// For a video accept type, the content intent filters on video and the capture offered is
		// a video capture. A result that carries data hands that URI on instead.
		assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
		Uri video = Uri.parse("content://media/external/video/media/7");
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(video));
		assertArrayEquals(new Uri[]{video}, handed[0]);
	}

	@Test
	public void file_chooser_answers_the_page_on_cancel_or_an_empty_result() throws Exception {
		MainActivity main = Launch.launch().get();
		WebView webView = Launch.webView(main);
		// The slot starts as an empty array, not null, so the later assertNull proves the page was
		// answered with null rather than left unanswered.
		final Uri[][] handed = {new Uri[0]};
		ValueCallback<Uri[]> page = uris -> handed[0] = uris;

		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, accepting(""));
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(handed[0]);

		// The slot is reset before this case, or the null left by the cancel would satisfy the
		// assertion. An OK result whose data holds no URI must also answer null.
		handed[0] = new Uri[0];
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, accepting("image/*"));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertNull(handed[0]);
	}

	/**
	 * The flag stays false unless grant runs before onPermissionRequest returns, so a deferred
	 * grant would read as a denial.
	 */
	private static boolean granted(WebView webView, String origin) {
		final boolean[] granted = new boolean[1];
		shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse(origin); }
			public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
			public void grant(String[] resources) { granted[0] = true; }
			public void deny() { granted[0] = false; }
		});
		return granted[0];
	}

	@Test
	public void camera_and_microphone_only_for_the_app_origin() throws Exception {
		WebView webView = Launch.webView(Launch.launch().get());
		assertTrue(granted(webView, "https://localhost/"));
		assertFalse(granted(webView, "https://example.org/"));
	}

	@Test
	public void back_goes_back_in_the_webview_history() throws Exception {
		MainActivity main = Launch.launch().get();
		WebView webView = Launch.webView(main);
		String home = webView.getUrl();
		// Two entries are pushed: the launch URL, then a second page. One back press should return
		// to the launch URL.
		shadowOf(webView).pushEntryToHistory(home);
		shadowOf(webView).pushEntryToHistory("https://localhost/partie");
		main.onBackPressed();
		assertEquals(home, webView.getUrl());
	}
}
