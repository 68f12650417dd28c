package no.fenlazo.tts.android.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import no.fenlazo.tts.android.MainActivity;
import no.fenlazo.tts.android.R;
import no.fenlazo.tts.android.util.TTSBroadcastIntents;

/**
 * Service to receive GCM push notifications
 * 
 * Push notifications are expected to send a map containing:
 * - title: String for title of notification
 * - body: String for  body defining notification message
 * - ttsurl: Optional http url string for FTS speech
 * - sound: Optional "default" if default notification sound should be used   
 *
 * If push notification message originate from the Google Notifications console, these arguments will be mapped to:
 * - title
 * - body
 * - gcm.notification.sound (If sound is set to "default", the default sound will be used)
 * 
 * 
 */
public class TTSGcmListenerService extends FirebaseMessagingService {

    
    /**
     * Notifications are built on this channel; on API 26+ they only appear once
     * createNotificationChannelsForApp has registered it.
     */
    private static final String TTS_NOTIFICATION_ANDROID_CHANNEL_ID = "mainchannel";
    
    
    /**
     * Every push reuses this single id, so a new notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 123;

    /**
     * Sets up main notification channel needed for Oreo push notifications  
     * @param context {@link Context}
     */
    public static final void createNotificationChannelsForApp(Context context) {
        // NotificationChannel exists only from Oreo; older versions take no channel and skip this.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = TTS_NOTIFICATION_ANDROID_CHANNEL_ID;
            CharSequence channelName = context.getString(R.string.app_name);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel that already exists does not reset its settings, so calling this
            // on every start is harmless but changing importance here has no effect for existing
            // installs.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {

        //Get the notification variant
        RemoteMessage.Notification notification = msg.getNotification();

        //Get the data part
        Map<String,String> data = msg.getData();

        // Each field is taken from the notification payload first, then the data key, then the
        // console-style key; an empty string counts as missing and falls through.
        String title = null;
        if(notification != null) {title = notification.getTitle();}
        if(title == null || title.length() < 1) {title = data.get("title");}
        if(title == null || title.length() < 1) {title = data.get("gcm.notification.title");}

        String body = null; 
        if(notification != null) {body = notification.getBody();}
        if(body == null || body.length() < 1) {body = data.get("body");}
        if(body == null || body.length() < 1) {body = data.get("gcm.notification.body");}

        // Only read from the data map, so a console-sent message never carries a TTS url.
        String ttsUrl = data.get("ttsurl");

        String sound = null;
        if(notification != null) {sound = notification.getSound();}
        if(sound == null || sound.length() < 1) {sound = data.get("sound");}
        if(sound == null || sound.length() < 1) {sound = data.get("gcm.notification.sound");}

        // A missing title falls back to "Torghatten"; body may still be null and is shown as-is.
        sendNotification(title != null && title.length() > 0?title:"Torghatten", body, ttsUrl, sound);
    }


    /**
     * Sets up and sends notification so user may open MainActivity either through the system tray or click through the heads up mode notification 
     * @param title Title to display
     * @param message Message to display
     * @param ttsUrl Optional TTS url passed along in {@link Intent} to MainActivity
     * @param sound If set to any non-empty value, the default notification sound will be used
     */
    protected void sendNotification(String title, String message, String ttsUrl, String sound) {
        // CLEAR_TOP finishes a running MainActivity (standard launch mode) and starts it anew, so
        // its onCreate reads the url.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(ttsUrl != null && ttsUrl.length() > 0) {
            intent.putExtra(TTSBroadcastIntents.MAINACTIVITY_EXTRA_TTSURL, ttsUrl);
        }

        // Request code 0 for every push; CANCEL_CURRENT drops the previous intent so its stale url
        // extra cannot be delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, TTS_NOTIFICATION_ANDROID_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Any non-empty value enables the default sound, not only "default".
        if(sound != null && sound.length() > 0) {
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);
        }
        
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
