/*
 * Runs XTAD against a loopback HttpServer that serves files from stubs/adserver and points the
 * lists' urls at its own port. Each test drives the main looper until XTAD's callback fires. It
 * then checks the static app lists, the stored JSON, the disk and memory image caches, or the
 * Dialog_Enter pop-up. Per-path hit counts show whether an image was fetched again. listStatus and
 * imageDelay let a test make list loads fail or keep an image download pending.
 */
package com.LordeVan.ActionGame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.LordeVan.ActionGame.R;
import com.LordeVan.ActionGame.game.bean.App;
import com.LordeVan.ActionGame.game.util.DataStore;
import com.LordeVan.ActionGame.game.util.DisplayCache;
import com.LordeVan.ActionGame.game.util.MemoryCache;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs XTAD as a host app does, against stubs/adserver served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class XTADTest {
	/**
	 * Requests per URL path; merge is atomic, which matters because the server answers on its own
	 * thread.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	/**
	 * Volatile because the server thread reads it; tests set 500 to make both list requests fail.
	 */
	private volatile int listStatus = 200;
	/**
	 * Milliseconds slept before answering any .png, so a test can call stop while an image is
	 * still downloading.
	 */
	private volatile int imageDelay;
	private HttpServer server;
	private String base;
	private Context context;
	/**
	 * Number of times the result callback set in xtad() has run.
	 */
	private int loaded;

	@Before
	public void setUp() throws Exception {
		// With storage mounted the disk cache uses external storage;
		// diskCacheFallsBackToTheFilesFolder unmounts it to reach the other path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which base then records.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = Files.readAllBytes(Paths.get("stubs/adserver" + path));
			int status = 200;
			if (path.endsWith(".png")) {
				sleep(imageDelay);
			}
			if (path.endsWith(".json")) {
				body = new String(body, "UTF-8").replace("http://127.0.0.1:8765", base).getBytes("UTF-8");
				// Only list responses take listStatus, so images keep loading while lists fail.
				status = listStatus;
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private XTAD xtad() {
		XTAD xtad = new XTAD(context, base + "/new.json", base + "/all.json");
		xtad.setResultForDown(() -> loaded++);
		return xtad;
	}

	private XTAD load() {
		XTAD xtad = xtad();
		// Snapshot taken so that a second load() waits for a new callback, not the one already
		// counted.
		int before = loaded;
		xtad.start();
		idleUntil(() -> loaded > before && XTAD.apps_all.size() > 0);
		return xtad;
	}

	/**
	 * Up to 200 rounds of running queued main-looper tasks and sleeping 20 ms, about 4 s. It
	 * returns quietly on timeout, so the asserts that follow report the failure. With () -> false
	 * it simply waits the whole time for late responses.
	 */
	private static void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keeps the text after the last '=' of each url: a url ending "=com.example.puzzle" gives
	 * "com.example.puzzle", space-joined.
	 */
	private static String packages(List<App> apps) {
		StringBuilder s = new StringBuilder();
		for (App app : apps) {
			s.append(app.getUrl().substring(app.getUrl().lastIndexOf('=') + 1)).append(' ');
		}
		return s.toString().trim();
	}

	private static int logs(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XTAD")) {
			n += item.msg.contains(text) ? 1 : 0;
		}
		return n;
	}

	/**
	 * showDialog must start Dialog_Enter; the shadow application records that intent, and setup()
	 * runs onCreate with it.
	 */
	private Dialog_Enter popUp(XTAD xtad) {
		xtad.showDialog();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Dialog_Enter.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Dialog_Enter.class, intent).setup().get();
	}

	/**
	 * The image's click handler starts an ACTION_VIEW intent and finishes the pop-up; the returned
	 * string is that intent's url.
	 */
	private static String tap(Dialog_Enter dialog) {
		dialog.findViewById(R.id.image).performClick();
		assertTrue(dialog.isFinishing());
		Intent view = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void startLoadsBothListsWithoutInstalledOrExcludedApps() {
		load();
		assertEquals("com.example.puzzle com.example.racer", packages(XTAD.apps_new));
		assertEquals("com.example.chess", packages(XTAD.apps_all));
		// The stored raw JSON still names apps absent from the parsed lists, so the filtering
		// applies only after storing.
		assertTrue(DataStore.getNewJsonString(context).contains("com.do.Captain"));
		assertTrue(DataStore.getAllJsonString(context).contains("a.x.c"));
	}

	@Test
	public void listErrorKeepsTheListAndCallsNoCallback() {
		XTAD xtad = load();
		listStatus = 500;
		xtad.start();
		// One error is logged for each of the two list urls.
		idleUntil(() -> logs("getJsonString--error") == 2);
		assertEquals(2, logs("getJsonString--error"));
		assertEquals("com.example.puzzle com.example.racer", packages(XTAD.apps_new));
		assertEquals("com.example.chess", packages(XTAD.apps_all));
		// Still 1 from the first load: a failed list load leaves the lists as they were and runs
		// no callback.
		assertEquals(1, loaded);
	}

	@Test
	public void prefetchStoresTheFirstImageOnceAndReportsIt() {
		load();
		String img = XTAD.apps_new.get(0).getImg();
		assertTrue(new DisplayCache().checkFileExist(img));
		assertEquals(1, (int) hits.get("/puzzle.png"));

		load();
		assertEquals(2, loaded);
		// The second load finds puzzle.png already on disk and does not download it again, yet
		// still runs the callback.
		assertEquals(1, (int) hits.get("/puzzle.png"));
	}

	@Test
	public void prefetchOfTheAllListWhenSet() {
		XTAD xtad = xtad();
		xtad.setDownAllAtStart(true);
		xtad.start();
		// With setDownAllAtStart the callback runs twice, and the first app of the all list is
		// prefetched as well.
		idleUntil(() -> loaded == 2);
		assertEquals(2, loaded);
		assertTrue(new DisplayCache().checkFileExist(XTAD.apps_all.get(0).getImg()));
	}

	@Test
	public void stopCancelsRequestsInFlight() {
		XTAD xtad = xtad();
		xtad.start();
		// Stopped at once, so after the full wait no list, stored JSON or callback has arrived.
		xtad.stop();
		idleUntil(() -> false);
		assertEquals(0, loaded);
		assertNull(XTAD.apps_new);
		assertEquals("", DataStore.getNewJsonString(context));
		assertEquals("", DataStore.getAllJsonString(context));

		// A 500 ms image delay lets the lists arrive while the prefetch is still pending when stop
		// is called.
		imageDelay = 500;
		XTAD loading = xtad();
		loading.start();
		idleUntil(() -> XTAD.apps_new.size() > 0);
		loading.stop();
		idleUntil(() -> false);
		assertEquals(0, loaded);
	}

	@Test
	public void popUpShowsTheCachedImageOpensTheAppAndRotates() {
		XTAD xtad = load();
		Dialog_Enter dialog = popUp(xtad);
		ImageView image = dialog.findViewById(R.id.image);
		// 120 px is puzzle.png's width; the hit count staying at 1 shows the pop-up used the
		// prefetched file.
		assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(1, (int) hits.get("/puzzle.png"));
		assertTrue(tap(dialog).endsWith("=com.example.puzzle"));

		// Each pop-up stores position + 1, so with two new apps the positions 1 and then 2 % 2 = 0
		// give racer and then puzzle again.
		assertTrue(tap(popUp(xtad)).endsWith("=com.example.racer"));
		assertTrue(tap(popUp(xtad)).endsWith("=com.example.puzzle"));
	}

	@Test
	public void popUpAfterRestartUsesTheStoredLists() {
		load();
		// With the server down, the lists seen after showDialog can only come from the JSON stored
		// by the first load.
		server.stop(0);
		XTAD restarted = xtad();
		Dialog_Enter dialog = popUp(restarted);
		assertEquals("com.example.puzzle com.example.racer", packages(XTAD.apps_new));
		assertEquals("com.example.chess", packages(XTAD.apps_all));
		assertTrue(tap(dialog).endsWith("=com.example.puzzle"));
	}

	@Test
	public void popUpShowsTheAllListWhenTheNewOneIsEmpty() {
		load();
		// Built without an intent; with the new list empty, onCreate falls back to the all list,
		// which holds only chess.
		XTAD.apps_new.clear();
		assertTrue(tap(Robolectric.buildActivity(Dialog_Enter.class).setup().get()).endsWith("=com.example.chess"));
	}

	@Test
	public void popUpWithNoAppsClosesAtOnce() {
		XTAD xtad = xtad();
		// Nothing was loaded, so the pop-up's onCreate finishes at once.
		xtad.stop();
		assertTrue(popUp(xtad).isFinishing());
	}

	@Test
	public void closeButtonClosesThePopUp() {
		Dialog_Enter dialog = popUp(load());
		dialog.findViewById(R.id.close).performClick();
		assertTrue(dialog.isFinishing());
		// Closing must not start any activity.
		assertNull(shadowOf(dialog).getNextStartedActivity());
	}

	@Test
	public void imageCacheTakesMemoryThenDiskAndClears() {
		XTAD xtad = load();
		// With memory caching on, the second get is answered from memory: one success log and
		// still one network hit.
		xtad.setCacheMemory(true);
		String img = XTAD.apps_new.get(0).getImg();
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(new ImageView(context), 0, 0);
		XTAD_AB.imageLoader.get(img, listener);
		XTAD_AB.imageLoader.get(img, listener);
		assertEquals(1, logs("getFromCacheMemory--success"));
		assertEquals(1, (int) hits.get("/puzzle.png"));

		DisplayCache displayCache = new DisplayCache();
		// Counts open file descriptors; 20 disk reads leaving fewer than 10 new ones shows the
		// reads close their files.
		int files = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			displayCache.getBitmapFromDisk(img);
		}
		assertTrue(new File("/proc/self/fd").list().length < files + 10);
		displayCache.clearDisplayCache();
		assertFalse(displayCache.checkFileExist(img));

		MemoryCache memoryCache = new MemoryCache();
		memoryCache.clearCache();
		assertNull(memoryCache.getBitmapFromMemory(img));
	}

	@Test
	public void diskCacheFallsBackToTheFilesFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		new DisplayCache().cacheBitmapToDisk(context, "http://host/a.png",
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// The url's separators become '+' in the file name, here http+host+a+png under
		// getFilesDir().
		assertTrue(new File(context.getFilesDir(), "http+host+a+png").exists());
	}
}
