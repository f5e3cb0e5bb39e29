package com.dorrenor.androidlib.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorrenor.androidlib.AndroidLibMain;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */

public class GcmIntentService extends IntentService {
    /**
     * A fixed ID means each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final String TAG = "DingerLib";

    /**
     * Pushed or default icon names are appended to the package name to form a resource name for
     * getIdentifier. For example, package "com.example.game" gives
     * "com.example.game:drawable/app_icon". A pushed icon therefore has to begin with ":".
     */
    String static_icon = ":drawable/app_icon";
    String static_title = "GCM Notification";
    String static_message = "GCM Notification";
    String static_sound = "";
    String static_action = "";

    /**
     * These fields are overwritten for every message and read by sendNotification. IntentService
     * handles one intent at a time on its worker thread.
     */
    String icon = "";
    String icon_path = "";
    String title = "";
    String message = "";
    String sound = "";
    String action = "";


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you
        // received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.i(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {



                String extrasIcon = extras.getString("icon");
                String extrasTitle = extras.getString("title");
                String extrasMessage = extras.getString("message");
                String extrasSound = extras.getString("sound");
                // The action comes from the "data" extra, not from an "action" extra.
                String extrasAction = extras.getString("data");

                icon_path = getPackageName();
                icon_path = icon_path + ((extrasIcon == null || extrasIcon.isEmpty()) ? static_icon : extrasIcon);
                title = (extrasTitle == null || extrasTitle.isEmpty()) ? static_title : extrasTitle;

                message = (extrasMessage == null || extrasMessage.isEmpty()) ? static_message : extrasMessage;

                sound = static_sound;
                if (extrasSound != null && !extrasSound.isEmpty()) {
                    sound = "android.resource://" + getPackageName() + "/" + extrasSound;
                }

                action = (extrasAction == null || extrasAction.isEmpty()) ? static_action : extrasAction;

                // The action is stored in preferences named after the package, under the key
                // "action". A message without data overwrites it with an empty string. commit
                // blocks, which is acceptable on this worker thread.
                SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("action", action);
                editor.commit();


                Log.i(TAG, "Received: " + extras.toString());
                Log.i(TAG, "Received icon_path: " + icon_path);
                Log.i(TAG, "Received title: " + title);
                Log.i(TAG, "Received message: " + message);
                Log.i(TAG, "Received sound: " + sound);

                sendNotification();
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }



    // Put the message into a notification and post it.
    private void sendNotification() {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens AndroidLibMain. Request code 0 and flags 0 mean every
        // notification shares the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, AndroidLibMain.class), 0);

        Log.i(TAG, "PendingIntent : " + contentIntent.toString() );

        Resources res = getResources();


        // getIdentifier returns 0 when no resource has this name.
        int icon_id = res.getIdentifier(icon_path, null, null);
        Bitmap icon_bitmap = BitmapFactory.decodeResource(res, icon_id);

        int small_icon_id;
        // The small icon must exist as drawable/small_icon in the app package.
        String small_icon_path = getPackageName()+":drawable/small_icon";
        small_icon_id = res.getIdentifier(small_icon_path, null, null);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setLargeIcon(icon_bitmap);
        mBuilder.setSmallIcon(small_icon_id);
        mBuilder.setContentTitle(title);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message));
        mBuilder.setContentText(message);

        // setDefaults replaces the flags rather than adding to them, so they are set in one call:
        // the default sound only when no sound was pushed.
        int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        if (!sound.isEmpty()) {
            mBuilder.setSound(Uri.parse(sound));
        } else {
            defaults |= Notification.DEFAULT_SOUND;
        }
        mBuilder.setDefaults(defaults);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
