/*
 * Checks how the WebView client and the page bridge drive the loader screen and the error exit.
 * The loader started at launch must stay up until onPageFinished, and showLoader must start it
 * again. A load error must show a toast and finish the main activity.
 */
package anagram.melimo.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppWebViewClientTest {

	@Test
	public void loader_shows_until_the_page_has_loaded_and_again_on_showLoader() throws Exception {
		MainActivity main = Launch.launch().get();
		Activity loader = Launch.start(shadowOf(main).getNextStartedActivity()).get();
		WebView webView = Launch.webView(main);
		assertFalse(loader.isFinishing());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
		// Closing the loader and finishing the main activity happen through work posted to the
		// main looper, so the looper is idled before each isFinishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loader.isFinishing());
		Launch.bridge(main).showLoader("");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FrontpageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void load_error_shows_a_toast_and_quits() throws Exception {
		MainActivity main = Launch.launch().get();
		WebView webView = Launch.webView(main);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", webView.getUrl());
		assertEquals("Erreur de connexion : net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
