/*
 * Tests of the JavaScript bridge calls as the page makes them. Login and language values are saved
 * through one launched activity and read back from the URL a fresh launch loads, so the stored
 * values must persist across launches. Other tests check a toast, the quit path after a pause and
 * a page-requested notification.
 */
package anagram.melimo.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private static String nextLaunchUrl() throws Exception {
		// Launches a new MainActivity and returns the first URL its WebView loaded.
		return shadowOf(Launch.webView(Launch.launch().get())).getLastLoadedUrl();
	}

	@Test
	public void saved_login_and_language_go_into_the_next_launch() throws Exception {
		WebAppInterface bridge = Launch.bridge(Launch.launch().get());
		bridge.saveUID("alice", "secret", "1", "1");
		bridge.setLanguage("de");
		assertTrue(nextLaunchUrl().endsWith("&lang=de&pseudo=alice&pass=secret&autolog=1&saveid=1"));
		bridge.saveUID("al & co", "p+q#1", "1", "1");
		// Values are percent-encoded, so a space becomes %20, & becomes %26, + becomes %2B and #
		// becomes %23, and none of them can split or end the query.
		assertTrue(nextLaunchUrl().endsWith("&pseudo=al%20%26%20co&pass=p%2Bq%231&autolog=1&saveid=1"));
	}

	@Test
	public void pass_is_not_sent_when_saveid_is_0() throws Exception {
		Launch.bridge(Launch.launch().get()).saveUID("alice", "secret", "1", "0");
		// With saveid "0", pass is sent empty while pseudo and autolog still appear.
		assertTrue(nextLaunchUrl().endsWith("&pseudo=alice&pass=&autolog=1&saveid=0"));
	}

	@Test
	public void toast_from_the_page() throws Exception {
		Launch.bridge(Launch.launch().get()).showToast("Bonjour");
		assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quit_cancels_the_notification_stops_the_service_and_finishes() throws Exception {
		ActivityController<MainActivity> main = Launch.launch();
		// Pausing first posts the notification, so quitApp has one to cancel.
		main.pause();
		Launch.bridge(main.get()).quitApp();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notifications).getNotification(0));
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void notification_from_the_page() throws Exception {
		Launch.bridge(Launch.launch().get()).setNotif("Titre", "Texte", "https://photos.localhost/pseudo/96,96/12/bob.jpg", "0");
		// The notification appears asynchronously, so the test polls for it.
		MyServiceTest.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Titre", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Texte", notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
