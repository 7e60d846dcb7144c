/*
 * A service that cannot be bound. On creation it starts a PushLoop on its own thread and hands it
 * this service. onDestroy stops nothing directly; it only clears the running flag. loadImage
 * fetches a bitmap over HTTP and blocks its caller.
 */
package cn.cymevik.xy2.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushService extends Service {
	/**
	 * Volatile, so a value written on the main thread is seen by other threads.
	 */
	volatile boolean running;
	NotificationManager notificationManager;
	Notification notification;
	RemoteViews remoteViews;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		new Thread(new PushLoop(this)).start();
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	/**
	 * Returns null on any network or I/O failure. The stream is closed even if decoding throws,
	 * and decodeStream itself returns null for data it cannot decode.
	 */
	Bitmap loadImage(String url) {
		try {
			InputStream instream = new DefaultHttpClient().execute(new HttpGet(url)).getEntity().getContent();
			try {
				return BitmapFactory.decodeStream(instream);
			} finally {
				instream.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
