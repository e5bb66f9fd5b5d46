/*
 * Keeps all navigation inside the WebView. It broadcasts "finish_activity" after each page
 * finishes loading. On a load error it shows a toast and broadcasts "StopActivity", which
 * MainActivity handles by finishing.
 */
package anagram.melimo.games;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MyAppWebViewClient extends WebViewClient {

	private Context mContext;


	MyAppWebViewClient(Context context) {
		mContext = context;

	}


	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView itself load every URL.
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mContext.sendBroadcast(new Intent("finish_activity"));
	}

	@Override
	public void onLoadResource (WebView view, String url) {
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Toast.makeText(mContext, "Erreur de connexion : " + description, Toast.LENGTH_LONG).show();
		mContext.sendBroadcast(new Intent("StopActivity"));
	}
}
