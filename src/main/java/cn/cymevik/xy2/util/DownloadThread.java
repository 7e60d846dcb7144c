/*
 * Downloads one file by HTTP GET on a background thread into the owning YzzService's files
 * directory, storing the File in service.tempFile. Results go to service.handler as what codes: 3
 * with a percentage while reading, 2 with the file on completion, and 4 with a failure text on any
 * exception. service.cancelled is checked between chunks, and a cancelled download's file is
 * deleted without a message. Progress throttling compares against service.progress, which
 * UpdateHandler resets to 0 after each finish or failure.
 */
package cn.cymevik.xy2.util;

import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadThread extends Thread {
	final YzzService service;
	private final String url;
	
	DownloadThread(final YzzService service, final String url) {
		this.service = service;
		this.url = url;
	}
	
	@Override
	public void run() {
		synchronized(this) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				HttpResponse response = httpclient.execute(request);
				HttpEntity entity = response.getEntity();
				long fileSize = entity.getContentLength();
				InputStream instream = entity.getContent();
				if (instream != null) {
					// The local name is the URL text after the last "/", so a URL ending in
					// "/app.apk" yields "app.apk"; an existing file with that name is truncated by
					// the stream opened below.
					service.tempFile = new File(service.getFilesDir(), url.substring(url.lastIndexOf("/")+1));
					if (!service.tempFile.exists()) {
						service.tempFile.createNewFile();
					}
					// With ownerOnly false, the file becomes readable by everyone, not only this
					// app's user.
					service.tempFile.setReadable(true, false);
					BufferedInputStream bis = new BufferedInputStream(instream);
					System.out.println("////////tempFile = " + service.tempFile.toString()+"////////");
					FileOutputStream out = new FileOutputStream(service.tempFile);
					BufferedOutputStream bos = new BufferedOutputStream(out);
					long totalReadLength = 0;
					byte[] buffer = new byte[1024];
					int len = 0;
					Message msg;
					try {
						// Stops at end of stream or once cancelled; the flag is read only after
						// each read, so at most one more 1 KB chunk is written after cancelling.
						while ((len = bis.read(buffer)) != -1 && !service.cancelled) {
							bos.write(buffer, 0, len);
							totalReadLength += len;
							// Computed in double to avoid integer division; 51200 bytes of 1024000
							// gives 5.
							int progress = (int) ((totalReadLength / (double) fileSize) * 100);
							// report progress in steps of at least 5%
							if (progress - service.progress >= 5) {
								// Storing the sent value means the next message needs another 5
								// points, for example 5 then 10, not one per chunk.
								service.progress = progress;
								msg = service.handler.obtainMessage(3, progress);
								service.handler.sendMessage(msg);
							}
						}
					} finally {
						// Runs even if a read or write throws, and the exception then reaches the
						// catches below and becomes a what-4 message.
						bos.flush();
						bos.close();
						out.flush();
						out.close();
						instream.close();
						bis.close();
					}
				}
				if (!service.cancelled) {
					Message msg = service.handler.obtainMessage(2, service.tempFile);
					service.handler.sendMessage(msg);
				} else {
					service.tempFile.delete();
				}	
			} catch (ClientProtocolException e) {
				// All three catches send the same failure text with what 4, so the handler cannot
				// tell the causes apart.
				Message msg = service.handler.obtainMessage(4, "下载更新文件失败");
				service.handler.sendMessage(msg);
			} catch (IOException e) {
				Message msg = service.handler.obtainMessage(4, "下载更新文件失败");
				service.handler.sendMessage(msg);
			} catch(Exception ex) {
				Message msg = service.handler.obtainMessage(4, "下载更新文件失败");
				service.handler.sendMessage(msg);
			}
		}
	}
}
