/*
 * Creates a high-importance notification channel on Android 8.0 and above, and posts expanded-text
 * notifications on it that open AllNoticeActivity when tapped. The constructor registers the
 * channel that showNotification's builder names by channelId, so construct the helper before
 * posting.
 */
package plus.sbs.DeshExpressPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationHelper extends ContextWrapper {

    /**
     * Instance initializers run after super(base) returns, so getResources() already has a base
     * context here. appName serves as the channel name and also forms part of its description.
     */
    private String appName = getResources().getString(R.string.app_name);
    private  String channelId = "plus.sbs.DeshExpressPro";
    private String channelDescription =  appName +"  Channel.";

    public NotificationHelper(Context base) {

        super(base);



        // Channels exist only from API 26. Earlier versions take their urgency from the builder
        // priority that showNotification sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);

            channel.enableVibration(true);

            channel.setLightColor(Color.GREEN);

            channel.setDescription(channelDescription);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        }

    }


    public void showNotification(int id, int number, String title,String text, String userKey){

        Intent intent = new Intent(this, AllNoticeActivity.class);

        intent.putExtra("KEY_userKey", userKey);


        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so a repeated id carries the
        // newest userKey.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);



        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);


         // Auto-cancel removes the notification once the user taps it.
         builder.setAutoCancel(true);


         builder.setSound(defaultSound);

         builder.setSmallIcon(R.drawable.ic_notification);

         builder.setColor(Color.WHITE);

         builder.setPriority(NotificationCompat.PRIORITY_HIGH);



        NotificationCompat.BigTextStyle style =  new NotificationCompat.BigTextStyle();

        style.setSummaryText("summary");
        style.setBigContentTitle(title);
        style.bigText(text);

         builder.setStyle(style);

         builder.setContentTitle(title);


         builder.setContentText(text);

         // number is attached as the notification's count, which some launchers show as a badge.
         builder.setNumber(number);

         builder.setContentIntent(pendingIntent);


        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        // Posting with an id that is already on screen replaces that notification instead of
        // adding a second one.
        managerCompat.notify(id,builder.build());
    }
}
