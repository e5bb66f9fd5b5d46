/*
 * Hosts the web game in a full-screen WebView. The page URL carries the saved login settings, and
 * a JavaScript bridge is exposed as "Android". A "running" flag in SharedPreferences named after
 * the app is true only between onResume and the next pause, finish or destroy. onPause posts
 * notification 0, whose action broadcasts "StopActivity" to the receiver below, which tears the
 * activity and MyService down. The "showLoader" and "showToast" broadcasts let other components
 * drive the screen. For file uploads, the WebChromeClient stores the page's callback and
 * openImageChooser launches a gallery-or-camera chooser. onActivityResult then hands the chosen
 * URIs back through handleUploadMessage or handleUploadMessages.
 */
package anagram.melimo.games;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

@SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
public class MainActivity extends AppCompatActivity {

	// Request code for the upload chooser, matched in onActivityResult.
	private static final int FILECHOOSER_RESULTCODE = 1;
	private static final int REQUEST_CALL = 112;
	// Request code whose result starts MyService, whatever the resultCode.
	public static final int GPS_ENABLE = 0x1D;
	// Preferences file name, equal to the app_name string, assigned only in onCreate's online
	// branch.
	String MY_PREFS;
	private WebView myWebView;
	// File URI given to the camera as its output. It becomes the upload result when the chooser
	// returns without a data Intent.
	private Uri mCapturedImageURI = null;
	// Pending callback from the single-URI openFileChooser path. The array form below serves
	// onShowFileChooser, and each is cleared once a result has been delivered.
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadMessages;

	// Cancels notification 0, stops MyService, broadcasts "stopService" and then finishes the
	// activity.
	private BroadcastReceiver StopActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nManager != null) {nManager.cancel(0);}
			stopService(new Intent(MainActivity.this, MyService.class));
			Intent broadcastIntent = new Intent("stopService");
			sendBroadcast(broadcastIntent);
			MainActivity.this.finish();
		}
	};

	// Shows FrontpageActivity again, with a fade, on request from another component.
	private BroadcastReceiver showLoader = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startActivity(new Intent(getApplicationContext(), FrontpageActivity.class));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	// Displays the "toast" extra of the broadcast as a long toast.
	private BroadcastReceiver showToast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String toast = intent.getStringExtra("toast");
			Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// FrontpageActivity is opened before anything else, so it covers this screen while the
			// page loads. MyAppWebViewClient broadcasts "finish_activity" when a page finishes.
			startActivity(new Intent(getApplicationContext(), FrontpageActivity.class));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			// With no network the activity finishes before the receivers and the WebView are set
			// up, which is why onDestroy checks myWebView.
			if (!internetStatus()) {
				Toast.makeText(getApplicationContext(), "Vous devez être connectés à Internet pour utiliser l'application", Toast.LENGTH_LONG).show();
				this.finish();
			} else {
				MY_PREFS = getResources().getString(R.string.app_name);
				SharedPreferences prefs = getSharedPreferences(MY_PREFS, 0);
				// Defaults when nothing is stored: empty login and password, "0" for autolog and
				// saveid, and the device language.
				String login = prefs.getString("login", "");
				String pass = prefs.getString("pass", "");
				String autolog = prefs.getString("autolog", "0");
				String saveid = prefs.getString("saveid", "0");
				String language = prefs.getString("language", Locale.getDefault().getLanguage());
				// The flag stays false until onResume sets it.
				prefs.edit().putBoolean("running", false).apply();

				String version = "";
				try {
					PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
					// If the lookup fails, version stays empty and is still appended to the URL.
					version = packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {/*do nothing*/ }

				this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// Registered only here and unregistered in onDestroy under the same myWebView !=
				// null condition, which keeps registration and unregistration paired.
				this.registerReceiver(StopActivity, new IntentFilter("StopActivity"));
				this.registerReceiver(showLoader, new IntentFilter("showLoader"));
				this.registerReceiver(showToast, new IntentFilter("showToast"));

				myWebView = new WebView(this);
				setContentView(myWebView);
				myWebView.resumeTimers();
				myWebView.setWebViewClient(new MyAppWebViewClient(this));
				myWebView.setWebChromeClient(getChromeClient());

				// Hardware layer from KitKat on, software layer below it.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} else {
					myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				myWebView.setBackgroundColor(getResources().getColor(R.color.colorTheme));
				myWebView.getSettings().setJavaScriptEnabled(true);
				myWebView.getSettings().setAllowFileAccess(true);
				myWebView.getSettings().setAllowContentAccess(true);
				myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
				// Appends ";android melimo" to the default user agent so page requests identify
				// this app.
				myWebView.getSettings().setUserAgentString(myWebView.getSettings().getUserAgentString() + ";android melimo");
				// Exposes WebAppInterface to page scripts under the name "Android".
				myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
				// The stored password is sent only when saveid is not "0". For example, with
				// saveid "0" the URL carries "pass=" with an empty value.
				String passToSend = ("0".equals(saveid)) ? "" : pass;
				// Only login and password are URI-encoded, so a login "a b" becomes "a%20b".
				// version, language, autolog and saveid are inserted as they are.
				String url = "https://" + getResources().getString(R.string.app_url) + "/?android=1&version=" + version + "&lang=" + language + "&pseudo=" + Uri.encode(login) + "&pass=" + Uri.encode(passToSend) + "&autolog=" + autolog + "&saveid=" + saveid;
				myWebView.loadUrl(url);
			}
		} catch (Exception e) {
			// Any setup failure only shows a short toast, and the activity stays open.
			Toast.makeText(this, "onCreate Exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app as in the foreground and removes the notification 0 that onPause posted.
		getSharedPreferences(getResources().getString(R.string.app_name), 0).edit().putBoolean("running", true).apply();
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nManager != null) {nManager.cancel(0);}
	}

	// Creates a silent channel that shows a badge. It needs API 26, so only the Oreo branch of
	// onPause calls it.
	@RequiresApi(api = Build.VERSION_CODES.O)
	void makeNotificationChannel(String id, String name, int importance)
	{
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		channel.setSound(null, null);
		channel.setShowBadge(true);
		NotificationManager notifManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		notifManager.createNotificationChannel(channel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Everything below is inside a try whose exceptions are ignored, so a notification failure
		// never interrupts the pause.
		try {
			getSharedPreferences(MY_PREFS, 0).edit().putBoolean("running", false).apply();

			// The notification's disconnect action broadcasts "StopActivity", which reaches the
			// StopActivity receiver.
			Intent intent = new Intent("StopActivity");
			PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

			Intent returnIntent = new Intent(getApplicationContext(), MainActivity.class);
			// SINGLE_TOP reuses the existing instance when it is on top. The request code is the
			// current time cast to int, so each pause creates a distinct PendingIntent.
			returnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			//stack a pendingIntent so the user can click into it from notification.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), returnIntent, 0);

			Notification notification;

			// Three builders: Oreo and later use channel CHANNEL_0, Lollipop and later add the
			// accent color, and older versions have no color. All three auto-cancel when tapped.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				String channelID = "CHANNEL_0";
				String channelName = "canal";

				makeNotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

				notification = new Notification.Builder(getApplicationContext(), channelID)
						.setContentTitle(MY_PREFS)
						.setContentText(getResources().getString(R.string.alert_conn))
						.setSmallIcon(R.drawable.ic_stat_name)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
						.setTicker(getResources().getString(R.string.alert_conn_ticker))
						.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
						.addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pIntent)
						.setContentIntent(contentIntent)
						.setAutoCancel(true)
						.build();
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				notification = new Notification.Builder(getApplicationContext())
						.setContentTitle(MY_PREFS)
						.setContentText(getResources().getString(R.string.alert_conn))
						.setSmallIcon(R.drawable.ic_stat_name)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
						.setTicker(getResources().getString(R.string.alert_conn_ticker))
						.setColor(getResources().getColor(R.color.colorAccent))
						.addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pIntent)
						.setContentIntent(contentIntent)
						.setAutoCancel(true)
						.build();
			} else {
				notification = new Notification.Builder(getApplicationContext())
						.setContentTitle(MY_PREFS)
						.setContentText(getResources().getString(R.string.alert_conn))
						.setSmallIcon(R.drawable.ic_stat_name)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
						.setTicker(getResources().getString(R.string.alert_conn_ticker))
						.addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pIntent)
						.setContentIntent(contentIntent)
						.setAutoCancel(true)
						.build();
			}

			// Looks up the framework view id "right_icon". getIdentifier returns 0 when it is
			// absent, and the icon is hidden in both layouts only when contentView is non-null.
			int smallIconViewId = this.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
			if (smallIconViewId != 0) {
				if (notification.contentView != null) {
					notification.contentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
					notification.bigContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
				}
			}

			NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 0 is the same id that onResume, onDestroy and the StopActivity receiver cancel.
			if (nManager != null) {nManager.notify(0, notification);}

		} catch (Exception e) {
		}
	}

	@Override
	public void finish() {
		// On Lollipop and later the task is also removed from the recent apps list.
		getSharedPreferences(getResources().getString(R.string.app_name), 0).edit().putBoolean("running", false).apply();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			super.finishAndRemoveTask();
		} else {
			super.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getSharedPreferences(getResources().getString(R.string.app_name), 0).edit().putBoolean("running", false).apply();
		// Sends the same "finish_activity" broadcast that MyAppWebViewClient sends when a page
		// finishes.
		sendBroadcast(new Intent("finish_activity"));
		// myWebView is non-null only when onCreate reached its setup, so receivers are
		// unregistered only if they were registered.
		if (myWebView != null) {
			this.unregisterReceiver(StopActivity);
			this.unregisterReceiver(showLoader);
			this.unregisterReceiver(showToast);
			// Clears and blanks the page and pauses its timers before destroy, and then drops the
			// reference.
			myWebView.removeAllViews();
			myWebView.clearHistory();
			myWebView.clearCache(true);
			myWebView.loadUrl("about:blank");
			myWebView.onPause();
			myWebView.removeAllViews();
			myWebView.destroyDrawingCache();
			myWebView.freeMemory();
			myWebView.pauseTimers();
			myWebView.destroy();
			myWebView = null;
		}
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nManager != null) {nManager.cancel(0);}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the WebView history. With no history nothing happens, because super
		// is not called and the activity stays open.
		if (myWebView.canGoBack()) {
			myWebView.goBack();
		}
	}

	// Returns true when Wi-Fi or mobile data is connected, and false when no ConnectivityManager
	// is available.
	public boolean internetStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// a device may lack one of the two network types
		return ((wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) || (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED));
	}

	private WebChromeClient getChromeClient() {
		return new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Uri origin = request.getOrigin();
					String appAuthority = Uri.parse("https://" + getResources().getString(R.string.app_url) + "/").getAuthority();
					if (origin != null && "https".equalsIgnoreCase(origin.getScheme())
							&& appAuthority != null && appAuthority.equalsIgnoreCase(origin.getAuthority())) {
						request.grant(request.getResources());
					} else {
						request.deny();
					}
				}
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				mUploadMessages = filePathCallback;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					openImageChooser(fileChooserParams.getAcceptTypes()[0]);
				} else {
					openImageChooser("*/*");
				}
				return true;
			}

			// Each openFileChooser overload stores the single-URI callback and ends in
			// openImageChooser. The one-argument form uses any type, and the capture argument is
			// ignored.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				String mimeType = "*/*";
				openFileChooser(uploadMsg, mimeType);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String mimeType, String capture) {
				mUploadMessage = uploadMsg;
				openFileChooser(uploadMsg, mimeType);
			}

			private void openFileChooser(ValueCallback<Uri> uploadMsg, String mimeType) {
				mUploadMessage = uploadMsg;
				openImageChooser(mimeType);
			}
		};
	}

	// Creates Pictures/AndroidTmpFolder if it is missing. If mkdirs fails, only a toast appears
	// and no chooser is launched.
	private void openImageChooser(String mimeType) {
		try {
			File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidTmpFolder");
			Boolean repertoire_creer = true;
			if (!imageStorageDir.exists()) {
				repertoire_creer = imageStorageDir.mkdirs();
			}
			if (repertoire_creer) {
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
				// An empty MIME type is widened to any type for the gallery intent.
				galleryIntent.setType(mimeType.isEmpty() ? "*/*" : mimeType);

				Intent chooserIntent;
				if (mimeType.equals("video/*")) {
					Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					chooserIntent = Intent.createChooser(galleryIntent, "Sélectionner une vidéo");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

				} else {
					String fileName = "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					File file = new File(imageStorageDir + File.separator + fileName);
					mCapturedImageURI = Uri.fromFile(file);
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					chooserIntent = Intent.createChooser(galleryIntent, "Sélectionner une image");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
				}
				startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
			} else {
				Toast.makeText(getApplicationContext(), "Répertoire inaccessible", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// The GPS result starts MyService whatever the resultCode is.
			if (requestCode == GPS_ENABLE) {
				startService(new Intent(this, MyService.class));
			} else {
				if (requestCode == FILECHOOSER_RESULTCODE) {
					// With no pending callback the result is ignored. The single-URI callback
					// takes precedence over the array one.
					if (null == mUploadMessage && null == mUploadMessages) return;
					if (null != mUploadMessage) {
						handleUploadMessage(requestCode, resultCode, data);
					} else {
						handleUploadMessages(requestCode, resultCode, data);
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error onActivityResult " + requestCode + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// RESULT_OK without a data Intent means the camera wrote to mCapturedImageURI. Any other
	// result code delivers null, and the callback is then cleared.
	private void handleUploadMessage(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			Uri result = null;
			try {
				if (resultCode == RESULT_OK) {
					if (data == null) {
						result = mCapturedImageURI;
					} else {
						result = data.getData();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void handleUploadMessages(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (resultCode == RESULT_OK) {
				Uri[] results = null;
				try {
					Toast.makeText(getApplicationContext(), "handleUploadMessages OK : " + (data != null ? data.getData() : null), Toast.LENGTH_LONG).show();
					// Check that the response is a good one
					if (data != null) {
						String dataString = data.getDataString();
						ClipData clipData = data.getClipData();
						if (clipData != null) {
							Toast.makeText(getApplicationContext(), "clipData : " + clipData.toString(), Toast.LENGTH_LONG).show();
							results = new Uri[clipData.getItemCount()];
							for (int i = 0; i < clipData.getItemCount(); i++) {
								ClipData.Item item = clipData.getItemAt(i);
								results[i] = item.getUri();
							}
						}
						if (dataString != null)
							results = new Uri[]{Uri.parse(dataString)};
						Toast.makeText(getApplicationContext(), "results : " + results[0], Toast.LENGTH_LONG).show();
					} else {
						results = new Uri[]{mCapturedImageURI};
					}
					// Reads the size of the file at the first result's path and shows it as a
					// toast.
					long dataSize = new File(results[0].getPath()).length();
					Toast.makeText(getApplicationContext(), String.valueOf(dataSize), Toast.LENGTH_LONG).show();
					mUploadMessages.onReceiveValue(results);
				} catch (Exception e) {
					e.printStackTrace();
					mUploadMessages.onReceiveValue(null);
				}
			} else {
				mUploadMessages.onReceiveValue(null);
			}
			mUploadMessages = null;
		}
	}
}
