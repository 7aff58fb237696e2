package com.fennotix.messenger;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver. Every path must end in
 * completeWakefulIntent so the receiver's wake lock is released.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1234;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Only regular messages are handled; any other message type is ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                /**
                 * check if the response is from the new Install to return the
                 * status of the `friends`
                 */
                String msg=extras.getString("msg");
                // This text is a control message, not chat. It marks the sender as an app user and
                // posts no notification.
                if(msg.equals("have installed this app.")){
                    String senderId=extras.getString("callerId") ;
                    String senderName=retrieveSenderName(senderId);
                    // if senderName  and senderId are same then the sender is not already in the friends list else yes
                    if (!senderId.equals(senderName)){
                        updateTinyContactFlag(senderId,senderName);
                    }
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    // Returning here keeps the release at the end from running a second time.
                    return;
                }

                //magic code to turn on the screen if phone is off
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if(powerManager.isScreenOn()==false){
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE), "MyLock");
                    // The timeout releases the lock after 10000 ms. ON_AFTER_RELEASE keeps the
                    // screen on briefly after that.
                    wakeLock.acquire(10000);
                }
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    /**
     * sendNotification to display the message
     *
     * @param bundle the received message extras
     */
    // Put the message into a notification and post it.

    private void sendNotification(Bundle bundle) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, PopulateMyContact.class);
        // NEW_TASK with CLEAR_TASK opens PopulateMyContact in a fresh task, replacing any existing
        // activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.free.videocalling.live.callerId",bundle.getString("callerId"));
        intent.putExtra("com.free.videocalling.live.callerName",bundle.getString("callerName"));
        intent.putExtra("com.free.videocalling.live.isCaller",bundle.getString("msg"));

        // Request code 0 with FLAG_UPDATE_CURRENT overwrites the extras of the previous pending
        // intent. With the fixed NOTIFICATION_ID, only the latest message stays visible.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String senderName=retrieveSenderName(bundle.getString("callerId"));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(senderName + " sent message")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Says " + "\"" + bundle.getString("msg") + "\""))
                .setContentText("Says " + "\"" + bundle.getString("msg") + "\"")
                .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void updateTinyContactFlag(String senderId,String senderName){
        DatabaseActivity dbUtility=new DatabaseActivity(getApplicationContext());
        dbUtility.updateContactFlag(senderId,"1");
        dbUtility.close();
    }
    private String retrieveSenderName(String sendernumber){
        DatabaseActivity dbUtility=new DatabaseActivity(getApplicationContext());
        String senderName=dbUtility.getName(sendernumber);
        dbUtility.close();
        return  senderName;
    }
}
