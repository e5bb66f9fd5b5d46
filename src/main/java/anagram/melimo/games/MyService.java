/*
 * Keeps a background connection open for the stored session and turns incoming "defi" messages
 * into system notifications through sendNotification. onCreate registers two app-wide broadcast
 * receivers: "showToast" displays its "toast" extra and "stopService" stops the service.
 * onStartCommand rereads the "session" preference and rebuilds the ClientNode connection.
 * onDestroy unregisters both receivers and disconnects. The preferences file is named after the
 * app_name string, the same file WebAppInterface.setSession writes before starting this service.
 * The last handled message is also kept there, so duplicate detection survives a restart.
 */
package anagram.melimo.games;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyService  extends Service {

    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    public double latitude; // latitude
    public double longitude; // longitude
    protected LocationManager locationManager;
    Location location;
    String provider;
    long lastLocation;
    String MY_PREFS;
    /**
     * Empty until onStartCommand reads the preference; while it is empty, initSocket shows a toast
     * and opens no connection.
     */
    String id_session="";
    /**
     * Stays null until initSocket creates a client, and is replaced on each later start command.
     */
    ClientNode monsocket=null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind to this service; it only runs through
        // startService.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onStartCommand, which uses it as the preferences file name.
        this.MY_PREFS=getResources().getString(R.string.app_name);
        // Both receivers are unregistered in onDestroy, so every registration here has a matching
        // removal.
        registerReceiver(showToast, new IntentFilter("showToast"));
        registerReceiver(stopService, new IntentFilter("stopService"));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences =getApplicationContext().getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // The session is read on every start command, so a session newly saved by setSession takes
        // effect when it starts the service again.
        id_session=preferences.getString("session", "");
        initSocket();
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is never read, so a null redelivery does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(showToast);
        unregisterReceiver(stopService);
        // The null check covers the cases where initSocket never built a client: an empty session
        // or an exception.
        if(monsocket!=null) monsocket.disconnect();
    }

    private BroadcastReceiver showToast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg=intent.getStringExtra("toast");
            Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
        }
    };
    private BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stopSelf leads to onDestroy, which removes the receivers and the connection.
            stopSelf();
        }
    };
    private void initSocket(){
        try{
            if(id_session.length()>0) {
                String url="https://"+getResources().getString(R.string.app_url)+":8333";
                // Disconnecting the old client first stops repeated start commands from leaving
                // two live connections.
                if(monsocket!=null) monsocket.disconnect();
                monsocket = new ClientNode();
                monsocket.ClientNodeInit(id_session, url);
                monsocket.setClientCallback(new ClientNode.ClientCallback() {
                    @Override
                    public void onConnect() {

                    }
                    @Override
                    public void onMessage(String message) {
                        try {
                            SharedPreferences prefs=getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
                            // The payload must be a JSON array whose first object has pseudo,
                            // action, to and ladate; a missing key throws, and the catch below
                            // reports it.
                            JSONArray jsonArray = new JSONArray(message);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String pseudo = jsonObject.getString("pseudo");
                            String action= jsonObject.getString("action");
                            String avatar = jsonObject.getString("to");
                            String date = jsonObject.getString("ladate");
                            String old_pseudo=prefs.getString("pseudo","");
                            String old_date=prefs.getString("ladate","");
                            String old_action=prefs.getString("action","");

                            // skip a message identical to the last one handled
                            if(pseudo.equals(old_pseudo)&& action.equals(old_action) && date.equals(old_date))
                            {
                                return;
                            }
                            // The triple is saved before the switch, so unknown actions also count
                            // as the last message; a second identical message then returns at the
                            // check above.
                            prefs.edit().putString("action",action).apply();
                            prefs.edit().putString("ladate",date).apply();
                            prefs.edit().putString("pseudo",pseudo).apply();
                            // Only "defi" produces output; other actions are recorded and
                            // otherwise ignored.
                            switch(action)
                            {
                                case "defi":

                                    String titre=getResources().getString(R.string.app_name);
                                    String notif= pseudo+getResources().getString(R.string.notif_defi);
                                    String url="https://photos."+getResources().getString(R.string.app_url)+"/pseudo/96,96/"+avatar+"/"+pseudo+".jpg";

                                    // The drawable id goes in as text because the task takes only
                                    // strings; sendNotification parses it back to an int.
                                    new sendNotification(getApplicationContext()).execute(titre,notif,url, String.valueOf(R.drawable.ic_visibility_black_24dp));
                                    break;
                            }



                        }catch(Exception e)
                        {
                            // The error goes out as a "showToast" broadcast, which this service's
                            // own receiver displays.
                            Intent intent = new Intent("showToast");
                            intent.putExtra("toast", "error message : "+e.getMessage());
                            sendBroadcast(intent);
                        }

                    }

                    @Override
                    public void onConnectError(String message) {

                    }

                    @Override
                    public void onDisconnect(String reason) {

                    }
                    @Override
                    public void onPing() {
                        // Every ping from the server is answered with a pong on the same client.
                        monsocket.pong();
                    }
                });
                monsocket.connect();



            }
            else
            {
                Toast.makeText(getApplicationContext(), "id_session inconnu",Toast.LENGTH_LONG).show();
            }
        }catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Error creation socket",Toast.LENGTH_LONG).show();
        }
    }
}
