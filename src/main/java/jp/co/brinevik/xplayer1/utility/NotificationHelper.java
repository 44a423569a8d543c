/*
 * Posts and cancels a single app notification that opens the given Intent when tapped. Both
 * methods use the same fixed id, so a new notification replaces the previous one and
 * cancelNotification removes whichever one is showing.
 */
package jp.co.brinevik.xplayer1.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.co.brinevik.xplayer1.R;

public final class NotificationHelper {

	private static int NOTIFICATION_ID = 1;
	
	
	public static void cancelNotification(final Context context) {
        NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(NOTIFICATION_ID);
	}

	public static void showNotification(final Context context, final Intent intent, final String tickerText) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
		// extras from the newest Intent.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nMgr =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon);
        builder.setTicker(tickerText);
        builder.setContentIntent(contentIntent);
        
        Notification notification = builder.getNotification();
        // Assigning rather than OR-ing replaces any flags the builder set, leaving only
        // auto-cancel so that a tap dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nMgr.notify(NOTIFICATION_ID, notification);
		
	}
}
