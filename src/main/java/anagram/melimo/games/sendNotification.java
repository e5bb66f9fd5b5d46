/*
 * Downloads an image on a background thread, then posts one system notification that shows it as
 * the large icon. execute takes four strings: title, text, image URL and a drawable id as decimal
 * text. doInBackground stores the title, text and icon in fields, and onPostExecute reads them on
 * the UI thread. When the download fails, doInBackground returns null and the notification is
 * built with that null bitmap. On Android O and later, channel "CHANNEL_1" is created before each
 * build. Every notification uses id 0, so each one replaces the one before.
 */
package anagram.melimo.games;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class sendNotification extends AsyncTask<String, Void, Bitmap> {
    private URL url;
    private String  titre;
    private String  message;
    /**
     * Used as the small icon only below Android O; the O branch uses ic_stat_name instead.
     */
    private Integer idIcon;
    Context ctx;

    public sendNotification(Context c) {
        this.ctx = c;

    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // The parameter order is fixed: 0 is the title, 1 the text, 2 the image URL and 3 the
            // icon id.
            titre = params[0];
            message = params[1];
            idIcon= Integer.parseInt( params[3]);
            url = new URL(params[2]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // decodeStream yields null when the response can't be decoded as an image, and that
            // null is returned like a failed download.
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            return myBitmap;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This is reached after a malformed URL or an I/O error, so the notification is built with
        // a null bitmap.
        return null;
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    void makeNotificationChannel(String id, String name, int importance)
    {
        // Creating a channel whose id already exists does not add a second channel, so calling
        // this on every notification is allowed.
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setShowBadge(true); // set false to disable badges, Oreo exclusive

        NotificationManager notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

    }
    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        try {

            String NOTIFICATION_CHANNEL_ID = "CHANNEL_1";
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the current time in milliseconds cast to int, so each call
            // passes a different code.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0);

            // There are three builds: O and later use the channel, Lollipop and later add the
            // accent color and sound, and older versions have sound but no color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                makeNotificationChannel(NOTIFICATION_CHANNEL_ID, "canal", NotificationManager.IMPORTANCE_DEFAULT);
                // On O and later, sound comes from the channel's importance, so setSound is not
                // called in this branch.
                notification =new Notification.Builder(ctx,NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(titre)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(result)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification = new Notification.Builder(ctx)
                        .setContentTitle(titre)
                        .setContentText(message)
                        .setSmallIcon(idIcon)
                        .setLargeIcon(result)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setColor(ctx.getResources().getColor(R.color.colorAccent))
                        .setContentIntent(pendingIntent)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .build();
            }
            else{
                notification = new Notification.Builder(ctx)
                        .setContentTitle(titre)
                        .setContentText(message)
                        .setSmallIcon(idIcon)
                        .setLargeIcon(result)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .build();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0 /*ID of notification*/, notification);
        }
        catch (Exception e){
            e.printStackTrace();
            // The failure is sent as a "showToast" broadcast; it appears only if a receiver such
            // as MyService's is registered at the time.
            Intent intent = new Intent("showToast");
            intent.putExtra("toast", "Exception : "+url+e.getMessage());
            ctx.sendBroadcast(intent);
        }

    }
}
