/*
 * Shows a full-screen progress spinner on the theme colour as a loader screen, and closes itself
 * when a "finish_activity" broadcast arrives. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it only listens while the activity exists.
 */
package anagram.melimo.games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

// the loader screen: in front of the WebView until the page has loaded
public class FrontpageActivity extends AppCompatActivity {

	private BroadcastReceiver finishActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProgressBar loader = new ProgressBar(this);
		loader.setBackgroundColor(getResources().getColor(R.color.colorTheme));
		setContentView(loader);
		registerReceiver(finishActivity, new IntentFilter("finish_activity"));
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy pairs with the registration in onCreate, so the
		// receiver does not outlive the activity.
		unregisterReceiver(finishActivity);
		super.onDestroy();
	}
}
