/*
 * Receives Firebase Cloud Messaging data messages and sends each one either to an in-app listener
 * or to a system notification. The message's data pairs are copied into a HashMap. If DataStore
 * holds a message interface, the map goes to it and no notification is shown. Otherwise a
 * high-priority notification is built from the title and alert entries, and tapping it starts the
 * splash screen as a launcher entry. Any exception on this path is swallowed, so a failure simply
 * drops the message.
 */
package com.norretix.colourdesign.package_fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_activities.activity_splash_screen;
import com.norretix.colourdesign.package_data.DataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class fcm_message_handler extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.e("MESSAGE RECEIVED","YEAH");

        try {
            Map<String, String> data = remoteMessage.getData();
            Iterator<String> keys = data.keySet().iterator();
            // A HashMap of Object values matches the type that
            // fcm_message_interface.messageReceived takes.
            HashMap<String, Object> map = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, data.get(key));
            }

            // A registered listener suppresses the system notification entirely.
            if (DataStore.get().getMessageInterface() != null)
                DataStore.get().getMessageInterface().messageReceived(map);
            else {
                int sdkVersion = Build.VERSION.SDK_INT;

                // create intent
                Intent notificationIntent = new Intent(getApplicationContext(), activity_splash_screen.class);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 1 with FLAG_UPDATE_CURRENT makes each notification reuse and update
                // the same PendingIntent.
                PendingIntent notification = PendingIntent.getActivity(getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // setup notification
                NotificationCompat.Builder notBuild = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.images_chip_0)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentIntent(notification).setAutoCancel(true)
                        .setContentTitle(""+data.get("title"))
                        .setContentText(""+data.get("alert"))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVibrate(new long[0]);
                // The title and alert texts above are built by string concatenation, so a missing
                // key shows as the word null instead of throwing.
                NotificationManager not = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // fire notification
                Notification notobj = notBuild.build();
                // Auto-cancel is set both on the builder and on the built flags, and either one
                // removes the notification once it is tapped.
                notobj.flags |= Notification.FLAG_AUTO_CANCEL;

                // With the fixed id 1, each new notification replaces the previous one instead of
                // stacking.
                not.notify(1, notobj);
            }
        }catch(Exception ignored){}
    }

    @Override
    public void onNewToken(String token) {
        // Only logs the refreshed token; this method stores it nowhere.
        Log.e("[ FCM MESSAGE SERVICE ]","Refreshed token: " + token);
    }
}
