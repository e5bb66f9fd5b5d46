/*
 * Integration tests of the background service against a local socket.io game server on port 8333,
 * started before each test and stopped after it. connect sets a session through the page bridge,
 * then builds MyService from the start intent that call produced. Tests then poll the server's
 * received log and the notification manager.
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
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * The challenge payload, sent straight to session abc; its pseudo must prefix the notification
	 * text.
	 */
	private static final String DEFI = "[{\"pseudo\":\"bob\",\"action\":\"defi\",\"to\":\"12\",\"ladate\":\"2026-12-18 10:00\"}]";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(8333);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 600 times at 50 ms each, about 30 seconds, idling the main looper every
		// round so posted work runs. The final assert fails if the condition never held.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	// the notification tasks still queued have run and posted
	static void drainNotifications() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so when this task counts
		// down, every task queued before it has run. Idling afterwards runs what those tasks
		// posted.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ServiceController<MyService> connect(String session) throws Exception {
		Launch.bridge(Launch.launch().get()).setSession(session);
		return Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	// the server's challenge reaches the app's notification
	private void challenge() throws Exception {
		connect("abc");
		waitFor(() -> server.received.contains("id_session:abc"));
		server.send("abc", "message", DEFI);
		waitFor(() -> shadowOf(notifications).getNotification(0) != null);
	}

	@Test
	public void challenge_from_the_server_posts_a_notification_and_alive_is_answered() throws Exception {
		challenge();
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("bob" + app.getString(R.string.notif_defi), notification.extras.getString(Notification.EXTRA_TEXT));
		server.send("abc", "alive", "ping");
		waitFor(() -> server.received.contains("alive:alive"));
	}

	@Test
	public void the_same_challenge_twice_posts_once() throws Exception {
		challenge();
		notifications.cancelAll();
		server.send("abc", "message", DEFI);
		// The ping follows the duplicate challenge, so its reply shows the service has already
		// read that challenge.
		server.send("abc", "alive", "ping");
		waitFor(() -> server.received.contains("alive:alive"));
		drainNotifications();
		assertNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void stopped_service_closes_its_link() throws Exception {
		ServiceController<MyService> service = connect("abc");
		waitFor(() -> server.received.contains("id_session:abc"));
		service.destroy();
		waitFor(() -> server.received.contains("disconnect"));
	}

	@Test
	public void empty_session_connects_nothing() throws Exception {
		connect("");
		assertEquals("id_session inconnu", ShadowToast.getTextOfLatestToast());
		// No event marks "nothing connected", so a fixed half-second pause gives a wrong
		// connection time to reach the server log.
		Thread.sleep(500);
		assertTrue(server.received.isEmpty());
	}
}
