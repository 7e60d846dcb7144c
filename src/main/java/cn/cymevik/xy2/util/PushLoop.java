/*
 * Loops on a thread for as long as PushService.running is true, waking about once per second. At
 * the top of each hour it asks AppUtils.getPushMessage for an item and, if one comes back, posts a
 * notification with a custom layout whose tap opens PushActivity with the item's URL. The
 * notification, its manager and its views are kept in fields of the service.
 */
package cn.cymevik.xy2.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.cymevik.xy2.R;
import cn.cymevik.xy2.news.PushActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

class PushLoop implements Runnable {
	final PushService service;
	
	PushLoop(final PushService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		while (service.running) {
			Date d = new Date();
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
			final String timeStr = format.format(d);
			GregorianCalendar today = new GregorianCalendar();
			today.setTime(d);
			// push once per hour, on the full hour
			if (today.get(Calendar.SECOND) == 0 && today.get(Calendar.MINUTE) == 0) {
				// Reached only on a tick that falls in second 0 of minute 0, which the aligned
				// sleep below makes happen once per hour.
				service.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
				service.notification = new Notification();
				service.notification.icon = R.drawable.applogo;
				service.notification.flags = Notification.FLAG_AUTO_CANCEL;
				service.notification.tickerText = "新大话西游2游戏通新闻...";
				service.notification.when = System.currentTimeMillis();
				service.notification.defaults = Notification.DEFAULT_SOUND;
				// The map is read for "title", "image" and "url"; null means nothing is posted
				// this hour.
				Map<String, String> pushData = AppUtils.getPushMessage("新大话西游2游戏通新闻");
				if (pushData != null) {
					service.remoteViews = new RemoteViews(service.getPackageName(), R.layout.push_noti);
					service.remoteViews.setTextViewText(R.id.push_content, pushData.get("title"));
					// Shows the time the check began, so it always has the form hh:00:00.
					service.remoteViews.setTextViewText(R.id.push_time, timeStr);
					service.remoteViews.setImageViewBitmap(R.id.push_logo, service.loadImage(pushData.get("image")));
					service.notification.contentView = service.remoteViews;
					Intent intent = new Intent(service.getApplicationContext(), PushActivity.class);
					// NEW_TASK is required to start an activity from a service context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("url", pushData.get("url"));
					// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending
					// intent, so a tap carries the newest URL extra.
					PendingIntent contentIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					service.notification.contentIntent = contentIntent;
					// Id 0 makes each push replace the previous one instead of stacking.
					service.notificationManager.notify(0, service.notification);
				}
			}
			try {
				// Sleeps to 1 ms past the next second boundary; at 400 ms into a second it sleeps
				// 601 ms, so no second is skipped or checked twice.
				Thread.sleep(1001 - System.currentTimeMillis() % 1000);
			} catch (InterruptedException e) {
				// An interrupt does not end the loop; only clearing running does.
				e.printStackTrace();
			}
		}
	}
}
