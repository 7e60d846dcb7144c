/*
 * Turns DownloadThread messages, delivered on the given looper, into user-visible effects. Code 3
 * redraws the service's progress notification, 2 cancels it and installs the file, 4 cancels it
 * and shows the error text, and 0 shows a plain toast. Codes 2 and 4 also clear the static
 * downloading flag and reset service.progress to 0, which restarts the 5% throttling for the next
 * download.
 */
package cn.cymevik.xy2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.cymevik.xy2.R;

import java.io.File;

class UpdateHandler extends Handler {
	final YzzService service;
	public UpdateHandler(final YzzService service, Looper looper, Context context) {
		super(looper);
		this.service = service;
		this.context = context;
	}
	/**
	 * Used for toasts and for the install call.
	 */
	private Context context;
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg != null) {
			switch (msg.what) {
			// 0: plain text message
			case 0:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// 3: download progress
			case 3:
				YzzService.downloading = true;
				// Reads service.progress rather than msg.obj; both hold the same value because
				// DownloadThread assigns the field before sending.
				service.remoteViews.setTextViewText(R.id.update_tv_process, "已下载"+service.progress+"%");
				service.remoteViews.setProgressBar(R.id.update_pb_download, 100, service.progress, false);
				service.notification.contentView = service.remoteViews;
				service.notificationManager.notify(service.notificationId, service.notification);
				break;
			// 2: download finished, install the file
			case 2:
				YzzService.downloading = false;
				service.progress = 0;
				service.notificationManager.cancel(service.notificationId);
				// msg.obj must be a File, as sent with code 2.
				AppUtils.installApk((File) msg.obj, context);
				break;
			// 4: download failed
			case 4:
				YzzService.downloading = false;
				service.progress = 0;
				service.notificationManager.cancel(service.notificationId);
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
