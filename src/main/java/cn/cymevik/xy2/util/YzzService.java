/*
 * Downloads the file named by the "url" extra on a DownloadThread. It also builds an UpdateHandler
 * on the main looper and a notification whose content is the update_noti layout. onDestroy stops
 * nothing directly; it only sets the volatile cancelled flag.
 */
package cn.cymevik.xy2.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import cn.cymevik.xy2.R;

import java.io.File;

public class YzzService extends Service {
	public static boolean downloading = false;
	File tempFile;
	volatile boolean cancelled;
	int progress;
	UpdateHandler handler;
	RemoteViews remoteViews;
	Notification notification;
	NotificationManager notificationManager;
	int notificationId = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.applogo;
		notification.tickerText = "正在下载更新...";
		notification.when = System.currentTimeMillis();
		remoteViews = new RemoteViews(getPackageName(), R.layout.update_noti);
		notification.contentView = remoteViews;
		handler = new UpdateHandler(this, getMainLooper(), this);
		new DownloadThread(this, intent.getStringExtra("url")).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
