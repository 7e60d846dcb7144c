/*
 * Robolectric tests that run YzzService, PushService and PushActivity against a JDK HttpServer on
 * a free loopback port. The server offers a fast APK, a deliberately stalled APK, an XML push feed
 * with its logo, and a 404 feed. Latches let tests wait for what the server has sent or been
 * asked. waitFor polls while idling the main looper, so work posted there runs. cleanUp destroys
 * the push service, restores the time zone and frees any stalled handler before stopping the
 * server.
 */
package cn.cymevik.xy2.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cymevik.xy2.R;
import cn.cymevik.xy2.news.PushActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Body served as the APK. With 20000 bytes, the slow endpoint's 4096-byte first chunk is about
	 * 20% of the file.
	 */
	private static final byte[] APK = new byte[20000];
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's notification manager, used to check what was or was not posted.
	 */
	private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	/**
	 * slowSent opens once the first slow.apk chunk is flushed, slowGo releases the rest, and
	 * noneAsked opens when the 404 feed is requested.
	 */
	private final CountDownLatch slowSent = new CountDownLatch(1), slowGo = new CountDownLatch(1), noneAsked = new CountDownLatch(1);
	/**
	 * Saved so cleanUp can restore it, because pushAtFullHour replaces the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ServiceController<PushService> push;
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is then read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/xy2.apk", ex -> send(ex, 200, APK));
		server.createContext("/slow.apk", ex -> {
			// Declares the full length but writes only 4096 bytes, then holds the connection until
			// slowGo opens or 10 s pass. This leaves a partial file on the client.
			ex.sendResponseHeaders(200, APK.length);
			ex.getResponseBody().write(APK, 0, 4096);
			ex.getResponseBody().flush();
			slowSent.countDown();
			try {
				slowGo.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.getResponseBody().write(APK, 4096, APK.length - 4096);
			ex.close();
		});
		// Contexts match by path prefix, so every channel's .xml under /push/ gets this feed. Its
		// image and url point back at this server.
		server.createContext("/push/", ex -> send(ex, 200, ("<push><title>新服开启</title><image>" + base + "/logo.png</image><url>" + base + "/1.html</url></push>").getBytes("UTF-8")));
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		server.createContext("/logo.png", ex -> send(ex, 200, Files.readAllBytes(new File("src/main/res/drawable/applogo.png").toPath())));
		server.createContext("/none/", ex -> {
			noneAsked.countDown();
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
	}

	@After
	public void cleanUp() {
		// Destroying the service clears its running flag, so no live push service carries over
		// into the next test.
		if (push != null) {
			push.destroy();
		}
		TimeZone.setDefault(zone);
		// Frees a stalled slow.apk handler so its exchange can finish.
		slowGo.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		// The body length is declared exactly.
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so
		// messages posted from worker threads are handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private ServiceController<YzzService> download(String url) {
		// create() and then startCommand(0, 1) mirror a real start, with the URL passed as the
		// "url" extra.
		return Robolectric.buildService(YzzService.class, new Intent().putExtra("url", url)).create().startCommand(0, 1);
	}

	@Test
	public void downloadSavesFileShowsProgressAndAsksToInstall() throws Exception {
		// Expects the file in filesDir, named after the URL's last segment, and an install Intent
		// for it. Progress must show in the layout while nothing is posted through the manager.
		YzzService service = download(base + "/xy2.apk").get();
		File saved = new File(app.getFilesDir(), "xy2.apk");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + saved, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
		View shown = service.notification.contentView.apply(app, new FrameLayout(app));
		int progress = ((ProgressBar) shown.findViewById(R.id.update_pb_download)).getProgress();
		// Only a lower bound is checked, but the label must agree with the bar's own value.
		assertTrue(progress >= 5);
		assertEquals("已下载" + progress + "%", ((TextView) shown.findViewById(R.id.update_tv_process)).getText().toString());
		assertTrue(notes.getAllNotifications().isEmpty());
	}

	@Test
	public void failedDownloadToastsAndInstallsNothing() throws Exception {
		// Binding a socket and then closing it gives a port that refuses connections, so the
		// download fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		download("http://127.0.0.1:" + closed.getLocalPort() + "/xy2.apk");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载更新文件失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(notes.getAllNotifications().isEmpty());
	}

	@Test
	public void stoppingTheServiceDeletesThePartialFile() throws Exception {
		ServiceController<YzzService> controller = download(base + "/slow.apk");
		File partial = new File(app.getFilesDir(), "slow.apk");
		// Destroy must happen mid-download, after the first chunk is flushed and the partial file
		// exists.
		assertTrue(slowSent.await(10, TimeUnit.SECONDS));
		waitFor(partial::exists);
		// Destroying before releasing the server means cancellation comes before the rest of the
		// body. The partial file must then be removed, with no install and no toast.
		controller.destroy();
		slowGo.countDown();
		waitFor(() -> !partial.exists());
		// Runs any late main-looper posts before checking that none of them installed or toasted.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Starts PushService with the local clock two seconds before a full hour. */
	private void pushAtFullHour(String pushUrl) {
		// toHour is how many ms past a UTC hour it will be two seconds from now. An offset of
		// 3600000 - toHour makes that moment a local full hour. E.g. at 10:49:58 UTC toHour is
		// 3000000 (50 min), the zone becomes +10 min, and 10:50:00 UTC reads as 11:00:00 local.
		long toHour = (System.currentTimeMillis() + 2000) % 3600000;
		TimeZone.setDefault(new SimpleTimeZone((int) (3600000 - toHour), "test"));
		// Set before create() starts the loop, since the service reads the static base URL.
		AppConfig.pushUrl = pushUrl;
		push = Robolectric.buildService(PushService.class).create();
	}

	@Test
	public void hourlyPushPostsTheMessage() throws Exception {
		pushAtFullHour(base + "/push/");
		waitFor(() -> notes.getNotification(0) != null);
		Notification pushed = notes.getNotification(0);
		View shown = pushed.contentView.apply(app, new FrameLayout(app));
		assertEquals("新服开启", ((TextView) shown.findViewById(R.id.push_content)).getText().toString());
		assertTrue(((TextView) shown.findViewById(R.id.push_time)).getText().toString().endsWith(":00:00"));
		assertNotNull(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.push_logo)).getDrawable()).getBitmap());
		Intent tap = shadowOf(pushed.contentIntent).getSavedIntent();
		assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(base + "/1.html", tap.getStringExtra("url"));
	}

	@Test
	public void hourlyPushWithoutMessagePostsNothing() throws Exception {
		pushAtFullHour(base + "/none/");
		assertTrue(noneAsked.await(10, TimeUnit.SECONDS));
		// Once the 404 request arrives, a half-second pause gives the service time to post
		// anything before checking that nothing was posted.
		Thread.sleep(500);
		assertNull(notes.getNotification(0));
	}

	@Test
	public void pushActivityLoadsTheUrl() {
		// setup() runs the activity through create, start and resume, and the WebView is the
		// content frame's only child.
		PushActivity activity = Robolectric.buildActivity(PushActivity.class, new Intent().putExtra("url", base + "/1.html")).setup().get();
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(base + "/1.html", shadowOf(page).getLastLoadedUrl());
	}
}
