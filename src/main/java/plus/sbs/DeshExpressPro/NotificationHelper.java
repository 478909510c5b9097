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

public class NotificationHelper extends ContextWrapper {

    private String appName = getResources().getString(R.string.app_name);
    private  String channelId = "plus.sbs.DeshExpressPro";
    private String channelDescription =  appName +"  Channel.";

    public NotificationHelper(Context base) {

        super(base);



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


    public void showNotification(int id, int number, String title,String text, String userId){

        Intent intent = new Intent(this, AllNoticeActivity.class);

        intent.putExtra("KEY_userKey", userId);


        PendingIntent pendingIntent = PendingIntent.getActivity(this, id,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);



        a.b.e.a.b0.c_2 builder = new a.b.e.a.b0.c_2(this,channelId);


         builder.a(true);


         builder.a(defaultSound);

         builder.d(R.drawable.ic_notification);

         builder.a(Color.WHITE);

         builder.c(1);



        a.b.e.a.b0.b_2 style =  new a.b.e.a.b0.b_2();

        style.c("summary");
        style.b(title);
        style.a(text);

         builder.a(style);

         builder.b(title);


         builder.a((CharSequence) text);

         builder.b(number);

         builder.a(pendingIntent);


        a.b.e.a.j0 managerCompat = a.b.e.a.j0.a(this);
        managerCompat.a(id,builder.a());
    }
}
