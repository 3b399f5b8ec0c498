/*
 * Turns incoming push messages into a system notification and keeps the device token up to date in
 * the app preferences. onMessageReceived fills a PushMessage from either the notification payload
 * or the data map, falling back to a JSON string under the "notification" key for fields the map
 * leaves empty. showNotification then splits the body into lines and posts a high-priority
 * notification that opens the hospital main screen for the first configured hospital. onNewToken
 * stores new tokens the same way the instance-ID service does.
 */
package tw.org.fennefen.phonereg.M21.Push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import tw.org.fennefen.phonereg.M01_I03_Hospital_Main;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.util.callback.AppPreferences;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(PushMessage message, int msgType) {
        Intent intent = new Intent(this, M01_I03_Hospital_Main.class);
        // CLEAR_TOP brings back an existing copy of the main screen instead of stacking a new one
        // on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The main screen reads the hospital's id and name: the first hospital's.
        intent.putExtra("hospital", getResources().getStringArray(R.array.hospital_id)[0]);
        intent.putExtra("hospitalName", getResources().getStringArray(R.array.hospital_name_title)[0]);
        // The pending intent can be used only once and cannot be changed by whoever receives it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String msg = "";
        // Both message types show only the body; title and ticker are not used here.
        switch (msgType) {
            case 0:
                msg = (message == null ? "" : message.body);
                break;
            case 1:
                msg = (message == null ? "" : message.body);
                break;
        }

        // 處理換行
        String [] textLines = new String[0];
        if (msg != null) {
            // Each line becomes its own inbox line, e.g. "A\nB" adds two lines; a null body adds
            // none.
            textLines = msg.split("\n");
        }

        NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();
        bigStyle.setBigContentTitle(getString(R.string.Push_Title));
        bigStyle.setSummaryText("more");
        for (String line : textLines) {
            bigStyle.addLine(line);
        }

        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // The builder and the channel must use the same channel id for the notification to appear
        // on API 26 and later.
        String id = "0";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, id)
                        .setContentTitle(getString(R.string.Push_Title))
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setSmallIcon(getNotificationIcon())
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setStyle(bigStyle);


        //查看 SDK 版本是否支援8.0或以上的版本，因為從8.0開始才有 NotificationChannel
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel=
                    new NotificationChannel(id,
                            getString(R.string.NOTIFICATION_CHANNEL_HOSPITAL),
                            NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed notification id 0 means each new push replaces the previous notification.
        notificationManager.notify(0, notificationBuilder.build());

    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher : R.drawable.ic_launcher;
    }

    // <editor-fold defaultstate="collapsed" desc="private methods">
    private void saveRegistration(String token) {
        Log.v("Tag", "setRegistration");
        if (token != null && !token.equals("")) {
            AppPreferences.getInstance(this).saveDeviceToken(token);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="@Override">
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Calls with a null message produce no notification.
        if (remoteMessage == null) {
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        PushMessage message = new PushMessage();
        int msgType = 0;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            try {
                // Type 1 marks a notification payload; data-only messages keep type 0.
                msgType = 1;
                message.title = "";
                message.body = remoteMessage.getNotification().getBody();
                Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
                message.ticker = "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                Map<String, String> data = remoteMessage.getData();
                if (data != null) {
                    // The data map keys "contentTitle", "message" and "tickerText" are read first.
                    message.title = data.get("contentTitle");
                    message.body = data.get("message");
                    message.ticker = data.get("tickerText");
                    String notification = data.get("notification");
                    if (notification != null) {
                        JSONObject values = new JSONObject(notification);
                        // The nested JSON fills only fields the map left null or empty. A missing
                        // key makes getString throw; the catch below keeps whatever was already
                        // set.
                        if (message.title == null || message.title.equals("")) {
                            message.title = values.getString("contentTitle");
                        }
                        if (message.body == null || message.body.equals("")) {
                            message.body = values.getString("message");
                        }
                        if (message.ticker == null || message.ticker.equals("")) {
                            message.ticker = values.getString("tickerText");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs even if parsing failed, so a notification with an empty or null body can be shown.
        showNotification(message, msgType);
    }

    /**
     * Called when a new token is generated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Stores the new token so the settings screen can send it with the next save.
        saveRegistration(token);
    }
    // </editor-fold>



}
