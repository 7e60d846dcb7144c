/*
 * Static helpers with no state: the external storage path, a push message read from the channel's
 * XML feed, and a downloaded APK handed to the system installer. getPushMessage does blocking
 * network I/O, so Android requires it to run off the main thread.
 */
package cn.cymevik.xy2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;

public class AppUtils {

	public static String getSdPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Returns null for a non-200 status, a body that won't parse, or any missing tag, because
	 * item(0) is then null and the exception is caught. Otherwise all three keys are present.
	 */
	public static Map<String, String> getPushMessage(String channel) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// The channel is URL-encoded and added to the configured base, e.g. channel "a b"
			// gives pushUrl + "a+b.xml".
			HttpGet request = new HttpGet(AppConfig.pushUrl + URLEncoder.encode(channel, "UTF-8") + ".xml");
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			Element push = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.getEntity().getContent()).getDocumentElement();
			Map<String, String> pushData = new HashMap<String, String>();
			for (String key : new String[] {"title", "image", "url"}) {
				// Only the first element with each tag name is read, wherever it sits in the
				// document.
				pushData.put(key, push.getElementsByTagName(key).item(0).getTextContent());
			}
			return pushData;
		} catch (Exception e) {
			return null;
		}
	}

	public static void installApk(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed when the context is an Application or a Service rather than an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
