package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.List;

/**
 * Handles pushed GCM messages: stores the payload in Config, refreshes the matching module's data
 * on a background thread, and posts a notification for ordinary messages.
 */
public class GcmIntentService extends IntentService {
    private Config cfg = Config.getConfig();
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Config.prBundle(extras);

        // Only non-empty extras are acted on; an empty bundle still reaches completeWakefulIntent
        // below, so the wake lock is released on every path.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            String pushType = extras.getString("pushType");
            // The bundle is kept in Config so that a module activity opened later can tell it
            // arrived from a push; HwkAty clears it in onCreate.
            cfg.setPushMsgBundle(extras);

            // The refresh runs on its own thread and is not joined, so the notification may be
            // posted before the new items have been fetched.
            MsgRunnable r = new MsgRunnable();
            r.setPushType(pushType);
            Thread popThread = new Thread(r);
            popThread.start();

            // The refresh above starts for every message type, including send errors and
            // deletions; only MESSAGE_TYPE_MESSAGE posts a notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(this.toString(), "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(this.toString(), "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                /**
                 * Post a notification to be shown in the bar.
                 **/
                sendNotification(extras);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    @SuppressLint("NewApi")
    private void sendNotification(Bundle extras) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GcmIntentService.this);
        // The preference reads default to true, so a fresh install receives notifications with
        // sound and vibration.
        if (sp.getBoolean("notification_receive", Boolean.TRUE) == true) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i;
            Boolean isRunning = false;
            String CHANNEL_ID = "888";
            
            // prepare intent which is triggered if the notification is selected

        	/* -- detect instance is running or not
        	 * -- if running , go to the module's list
        	 * -- if not running, go to main menu.
        	 * */

            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // This list holds only the app's processes that are currently running; the chosen
            // screen depends on whether a process with exactly this name is among them.
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).processName.equals("dreamak.schoolapp")) {
                    Log.i(this.toString(), "isRunning is true");
                    isRunning = true;
                    break;
                }
            }
            if (isRunning) {
                // A message with no pushType opens the messages.
                if ("2".equals(extras.getString("pushType")))
                    i = new Intent(this, NtcAty.class);
                else if ("3".equals(extras.getString("pushType")))
                    i = new Intent(this, HwkAty.class);
                else if ("4".equals(extras.getString("pushType")))
                    i = new Intent(this, LveAty.class);
                else if ("6".equals(extras.getString("pushType")))
                    i = new Intent(this, AttAty.class);
                else
                    i = new Intent(this, MsgAty.class);
            } else
                i = new Intent(this, MainActivity.class);

            // The flag and the copied extras let the opened activity recognise a push launch and
            // read the message fields.
            i.putExtra("pushNotification", true);
            i.putExtras(extras);
            // Request code 0 together with FLAG_ONE_SHOT means each notification's tap can be used
            // only once; FLAG_UPDATE_CURRENT puts this push's extras into one not yet tapped.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Notification builder
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification2)
                    .setContentTitle("SchoolApp")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(extras.getString("pushMsg", "New message arrived")))
                    .setContentText(extras.getString("pushMsg", "New message arrived"));
            mBuilder.setContentIntent(contentIntent);
            Notification notification = mBuilder.build();

            if (sp.getBoolean("notification_sound", Boolean.TRUE)) {
                Log.i(this.toString(), "notification_pref sound is true");
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (sp.getBoolean("notification_vibrate", Boolean.TRUE)) {
                Log.i(this.toString(), "notification_pref vibrate is true");
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // From Android O onward a notification on a channel that does not exist is not shown;
            // creating a channel with an existing id does nothing, so this is safe to repeat.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            	int importance = NotificationManager.IMPORTANCE_DEFAULT;
        		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "SchoolApp", importance);
        		mNotificationManager.createNotificationChannel(mChannel);
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The fixed id means each new push replaces the previous notification instead of
            // stacking.
            mNotificationManager.notify(Config.GCM_NOTIFICATION_ID, notification);
        } else {
            Log.i(this.toString(), "notification_receive is false");
        }
    }

    /**
     * Fetches new items for the pushed module; cnt is stored but never read. Types "2", "3" and
     * "4" map to notices, homework and leave; everything else, including "6", refreshes messages.
     */
    class MsgRunnable implements Runnable {
        int cnt = 0;
        String pushType;

        public void setPushType(String t) {
            pushType = t;
        }

        public void run() {
            // A null pushType, as in a send error or deletion message, refreshes messages.
            if ("2".equals(pushType)) {
                cnt = cfg.getNtcMgr().getNew();
            } else if ("3".equals(pushType)) {
                cnt = cfg.getHwkMgr().getNew();
            } else if ("4".equals(pushType)) {
                cnt = cfg.getLveMgr().getNew();
            } else {
                cnt = cfg.getMsgMgr().getNew();
            }
        }
    }
}
