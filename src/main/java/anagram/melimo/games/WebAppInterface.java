/*
 * Exposes methods that JavaScript in a WebView can call through @JavascriptInterface. Each call
 * shows a toast, sends a named broadcast ("showLoader", "finish_activity", "StopActivity") for
 * other components to handle, starts a sendNotification task, or writes strings to the preferences
 * file named after app_name. setSession stores the session and then starts MyService, which reads
 * it in onStartCommand.
 */
package anagram.melimo.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    private Context mContext;
    private String MY_PREFS;
    WebAppInterface(Context c) {
        mContext = c;
        MY_PREFS=this.mContext.getResources().getString(R.string.app_name);
    }
    @JavascriptInterface
    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
    @JavascriptInterface
    public void showLoader(String msg) {
        Intent i = new Intent("showLoader");
        mContext.sendBroadcast(i);
    }

    @JavascriptInterface
    public void hideLoader(String msg) {
        // Hiding the loader is signalled with the "finish_activity" broadcast, not a
        // loader-specific action.
        Intent i = new Intent("finish_activity");
        mContext.sendBroadcast(i);
    }
    @JavascriptInterface
    public void setNotif(String titre,String notif,String url,String icon) {
        // The icon must be the decimal text of a drawable id, because sendNotification parses it
        // with Integer.parseInt.
        new sendNotification(mContext).execute(titre, notif, url, icon);
    }

    @JavascriptInterface
    public void saveUID(String login, String pass, String autolog, String saveid) {
        SharedPreferences preferences =mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), mContext.MODE_PRIVATE);
        preferences.edit().putString("login", login).apply();
        preferences.edit().putString("pass", pass).apply();
        preferences.edit().putString("autolog", autolog).apply();
        preferences.edit().putString("saveid", saveid).apply();
        // Saving credentials also resets the stored "url" entry to an empty string.
        preferences.edit().putString("url","").apply();
    }
    @JavascriptInterface
    public void quitApp() {
        Intent i = new Intent("StopActivity");
        mContext.sendBroadcast(i);
    }
    @JavascriptInterface
    public void setLanguage(String lang) {
        SharedPreferences preferences =mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), mContext.MODE_PRIVATE);
        preferences.edit().putString("language", lang).apply();

    }
    @JavascriptInterface
    public void setSession(String session) {
        SharedPreferences preferences =mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), mContext.MODE_PRIVATE);
        preferences.edit().putString("session", session).apply();
        // apply() updates the in-memory preferences at once, so the service's getString sees the
        // new session even before the write reaches disk.
        mContext.startService(new Intent(mContext, MyService.class));
    }
}
