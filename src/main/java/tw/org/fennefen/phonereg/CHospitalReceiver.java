/*
 * Turns a broadcast carrying "pid" and "msg" extras into a high-priority notification that reopens
 * FENNEFENActivity with the same extras. onReceive drops the broadcast when the extras or msg are
 * missing. It builds a big-text notification titled from R.string.NotiItem, with newlines
 * flattened to " , " in the collapsed text. On Android O and later it registers a channel whose id
 * is the package name before posting. The notification id is pid as an integer, so a later
 * broadcast with the same pid replaces the earlier notification.
 */
package tw.org.fennefen.phonereg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class CHospitalReceiver extends BroadcastReceiver {
	
	/**
	 * 取得通知item的Icon圖示<br>
	 * 
	 * @return 傳回notification圖示的資源id
	 */
	private int getNotificationIcon() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		}
		return R.drawable.ic_launcher;
	}

	/**
	 * 接收訊息，並產生通知，通知的id是pid<br>
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		Bundle bundle = intent.getExtras();
		if (bundle != null && extras != null) {
			String pid = bundle.getString("pid");
			String msg = bundle.getString("msg");
			// Without a message there is nothing to show, so no notification is posted.
			if (msg == null) return;

			long when = System.currentTimeMillis();

			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (notificationManager == null) return;

			Intent notificationIntent = new Intent(context, FENNEFENActivity.class);
			notificationIntent.putExtras(extras);
			// Every notification uses request code 1 and the same target activity.
			// FLAG_CANCEL_CURRENT therefore cancels the pending intent held by any earlier
			// notification, and only the newest one opens with live extras.
			PendingIntent contentIntent =
					PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			String contentTitle = context.getResources().getString(R.string.NotiItem);
			String[] contentStr = {};
			if (msg != null && !msg.equals("")) {
				contentStr = msg.split("\n");
			}

			int notiId = 0;
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(contentTitle);
			inboxStyle.setSummaryText(context.getResources().getString(R.string.NotiItemMore));
			for (String notiStr : contentStr) {
				inboxStyle.addLine(notiStr);
			}

			NotificationCompat.BigTextStyle bigTextStuleNoti = new NotificationCompat.BigTextStyle();

			bigTextStuleNoti.setBigContentTitle(contentTitle).bigText(msg);

			// The package name serves as the channel id for both the builder and the channel
			// created below; the two must match for the notification to appear on Android O and
			// later.
			String notificationId = context.getPackageName();

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context, notificationId).setContentTitle(contentTitle).setContentText(msg.replace("\n", " , "))
							.setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(getNotificationIcon()).setWhen(when)
							.setAutoCancel(true).setPriority(Notification.PRIORITY_MAX).setStyle(bigTextStuleNoti);

			// An absent or empty pid leaves the id at 0, so all such messages share one
			// notification slot. A pid of "12" gives id 12. A non-numeric pid throws
			// NumberFormatException out of onReceive before anything is posted.
			if (pid != null && !pid.equals("")) {
				notiId = Integer.valueOf(pid);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// 實作NotificationChannel類別
				NotificationChannel channel =
						new NotificationChannel(notificationId, context
								.getString(R.string.NOTIFICATION_CHANNEL_REG),
								NotificationManager.IMPORTANCE_HIGH);
				// 通知設定
				notificationManager.createNotificationChannel(channel);
			}

			notificationManager.notify(notiId, builder.build());
		}

	}
}
