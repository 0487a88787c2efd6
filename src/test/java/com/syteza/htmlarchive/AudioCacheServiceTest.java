/*
 * Drives AudioCacheService through its start intents and checks the outcome in three places: the
 * service object reached through bound(), the local broadcasts kept by a Recorder, and the files
 * on disk. Each test sends intents with start() and then calls runStartedServices(), which stands
 * in for the system by delivering every queued service start in order. Starts of AudioCacheService
 * go back to the same controller, FileDownloader and the cache loader, saver and updater run
 * onHandleIntent on the test thread, and any other start is kept in otherStarts. setUp clears the
 * static cache maps so no test sees another's entries, and it reports a Wi-Fi network.
 */
package com.syteza.htmlarchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService driven by the DOWNLOAD / DELETE / LOAD_CACHE / SAVE_CACHE intents, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every intent extra key read or written here, such as X + "FROM_URI" or X +
	 * "TO_PATH".
	 */
	static final String X = "com.syteza.twiy6.extra.";
	/**
	 * Prefix of the cache service's action and broadcast names; CACHE + "action.DOWNLOAD" is the
	 * download request.
	 */
	static final String CACHE = "com.syteza.twiy6.AudioCache.";
	/**
	 * 40 * 1024 = 40960 bytes, the body served for track.mp3 and compared byte for byte with the
	 * cached file.
	 */
	static final byte[] SMALL = bytes(40 * 1024);
	/**
	 * 2 * 1024 * 1024 + 256 * 1024 = 2359296 bytes; served throttled as slow.mp3 it takes about
	 * 1.8 s, which gives the cancel test time to act mid-transfer.
	 */
	static final byte[] BIG = bytes(2 * 1024 * 1024 + 256 * 1024);

	private Application app;
	private MockWebServer server;
	private Recorder recorder;
	private ServiceController<AudioCacheService> controller;
	/**
	 * Starts that runStartedServices does not deliver, kept in order; the autoplay PLAY intent
	 * ends up here.
	 */
	private final List<Intent> otherStarts = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// the cache maps are static: drop those that earlier tests' screens registered
		for (String name : new String[] {"audio_cache.dat", "Audio73096_cache.dat", "Audio73097_cache.dat"})
			AudioCacheService.setCacheMap(name, null);
		server = startServer();
		// Downloads are refused off Wi-Fi, so every test starts on Wi-Fi and only the rejection
		// test switches to mobile.
		setNetwork(app, ConnectivityManager.TYPE_WIFI);
		// AsyncTask work runs inline on whatever thread executes it, so no background executor is
		// left pending when assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registered before any intent is sent, so the list holds every broadcast of the test in
		// arrival order; the two FileDownloader actions cover cancel and error.
		recorder = new Recorder(app, CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.ERROR",
				"com.syteza.twiy6.FileDownloader.broadcast.CANCELLED", "com.syteza.twiy6.FileDownloader.broadcast.ERROR");
		controller = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() throws IOException {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.shutdown();
	}

	@Test
	public void downloadCachesTheTrackBroadcastsAndAutoplays() throws Exception {
		String url = server.url("/track.mp3").toString();
		PendingIntent play = PendingIntent.getService(app, 0,
				new Intent("com.syteza.twiy6.action.PLAY").setClassName(app, "com.syteza.htmlarchive.AudioService"), 0);
		// The extra carries a PendingIntent for AudioService's PLAY action; once the file is
		// cached the service fires it, and runStartedServices files that start under otherStarts.
		start(download(url, true).putExtra(X + "AUTOPLAY_INTENT", play));
		runStartedServices();

		assertEquals("audio/*", server.takeRequest().getHeader("Accept"));
		AudioCacheService service = bound();
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		String path = service.getFilePath(url);
		assertArrayEquals(SMALL, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, recorder.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertTrue(recorder.actions().indexOf(CACHE + "broadcast.DOWNLOADING") < recorder.actions().indexOf(CACHE + "broadcast.DOWNLOADED"));
		assertEquals("com.syteza.twiy6.action.PLAY", otherStarts.get(0).getAction());

		// A second request for the same URL, now without autoplay, is answered from the cache:
		// ALREADY_IN_CACHE carries the same path and the server still counts one request.
		start(download(url, false));
		runStartedServices();
		assertEquals(path, recorder.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void rejectedDownloadsEndAsErrorWithoutFile() throws Exception {
		String page = server.url("/page.mp3").toString();
		String missing = server.url("/missing.mp3").toString();
		// On a mobile network no downloader is started at all, so nothing waits to be delivered.
		setNetwork(app, ConnectivityManager.TYPE_MOBILE);
		start(download(page, false));
		assertNull("no downloader off Wi-Fi", shadowOf(app).peekNextStartedService());

		setNetwork(app, ConnectivityManager.TYPE_WIFI);
		// Back on Wi-Fi both downloads start and fail: page.mp3 answers text/html and missing.mp3
		// answers 404.
		start(download(page, false));
		start(download(missing, false));
		runStartedServices();

		AudioCacheService service = bound();
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
		List<String> messages = new ArrayList<>();
		for (Intent error : recorder.all("com.syteza.twiy6.FileDownloader.broadcast.ERROR"))
			messages.add(error.getStringExtra(X + "ERROR_MESSAGE"));
		// Downloader errors arrive in start order, first the content type complaint, then the 404.
		assertTrue(messages.toString(), messages.get(0).contains("text/html") && messages.get(1).contains("404"));
		// Each failed download gives one ERROR from the cache service; the last one names
		// missing.mp3 and repeats the downloader's message.
		assertEquals(2, recorder.count(CACHE + "broadcast.ERROR"));
		Intent error = recorder.last(CACHE + "broadcast.ERROR");
		assertEquals(missing, error.getStringExtra(X + "FILE"));
		assertEquals(messages.get(1), error.getStringExtra(X + "ERROR_MESSAGE"));
		assertEquals(0, cacheFiles().length);
	}

	@Test
	public void cancelStopsTheDownloadAndDeletesThePartialFile() throws Exception {
		String url = server.url("/slow.mp3").toString();
		start(download(url, false));
		// The downloader is built here and fed through onStartCommand, not through
		// runStartedServices, so the throttled body streams on its worker thread while the test
		// thread keeps idling and can cancel.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, null).create();
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);  // runs on the downloader's worker thread
		AudioCacheService service = bound();
		// Waits, idling the main looper, until the item reaches DOWNLOADING.
		idleUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

		service.cancelDownload(url);  // as the screens' "cancel" menu item does
		// The next queued start, made by the cancel call, goes to the same downloader as its
		// second start, with startId 2.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		idleUntil(() -> recorder.count("com.syteza.twiy6.FileDownloader.broadcast.CANCELLED") == 1);
		downloader.destroy();  // the system's answer to the downloader's stopSelf(startId) once its queue is empty

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
		assertFalse(service.isCached(url));
		assertEquals(0, cacheFiles().length);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = server.url("/track.mp3").toString();
		start(download(url, false));
		runStartedServices();
		String path = bound().getFilePath(url);
		assertTrue(new File(path).exists());

		start(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
		runStartedServices();

		assertFalse(new File(path).exists());
		assertFalse(bound().isCached(url));
		// The entry stays in the map, back in state READY, rather than being dropped.
		assertEquals(CacheItem.CacheState.READY, bound().getItem(url).state);
		assertEquals(path, recorder.last(CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void cacheFileRoundTripsThroughSaverAndLoaderAndUpdater() throws Exception {
		String url = server.url("/track.mp3").toString();
		String otherUrl = url + "?for=Audio73097";
		// Port 1 is never contacted; this URL lives only as an entry in the legacy map.
		String legacyUrl = "http://127.0.0.1:1/legacy.mp3";
		// A separate map file, Audio73096_cache.dat, holding one QUEUED entry, to be merged into
		// audio_cache.dat.
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setStatus(legacyUrl, CacheItem.CacheState.QUEUED);
		AudioCacheSaver.writeMap(app, "Audio73096_cache.dat", legacy);

		// as the screens' cache connection does once bound
		AudioCacheService service = bound();
		// selectFile picks the map the screens share; mergeAndDelete then folds in the other file.
		service.selectFile("audio_cache.dat");
		service.mergeAndDelete("Audio73096_cache.dat");
		runStartedServices();
		// After the merge the other file is gone and a notfound_ flag for its name is set in the
		// AudioCacheService preferences.
		assertFalse(app.getFileStreamPath("Audio73096_cache.dat").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio73096_cache.dat", false));
		service.setItemFlag(url, true);
		service.setItemStatus(url, CacheItem.CacheState.PAUSED);
		service.setProgress2(url, 1234);
		start(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "audio_cache.dat"));
		runStartedServices();
		assertEquals("audio_cache.dat", recorder.last(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

		// a new process: LOAD_CACHE reads the file, selectFile adopts the loaded map
		controller.destroy();
		// The maps are static, so clearing this one stands in for a new process; only the file on
		// disk remains.
		AudioCacheService.setCacheMap("audio_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		start(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "audio_cache.dat"));
		runStartedServices();
		service = bound();
		service.selectFile("audio_cache.dat");
		CacheItem item = service.getItem(url);
		// The flag, PAUSED and 1234 come back from the file, and the merged legacy entry is still
		// QUEUED.
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(1234, item.progress);
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(legacyUrl).state);

		// a download that was started for another screen's cache file is recorded there by the updater
		File target = new File(app.getCacheDir(), "other.mp3");
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, null).create();
		// Called directly with AUDIO_CACHE_FILENAME naming another screen's file; the updater that
		// runStartedServices then runs writes the result into that file.
		downloader.get().onHandleIntent(new Intent().putExtra(X + "FROM_URI", otherUrl).putExtra(X + "TO_PATH", target.getPath())
				.putExtra(X + "AUDIO_CACHE_FILENAME", "Audio73097_cache.dat"));
		downloader.destroy();
		runStartedServices();
		AudioCacheMap other;
		try (FileInputStream in = new FileInputStream(app.getFileStreamPath("Audio73097_cache.dat"))) {
			other = AudioCacheMap.read(in);
		}
		assertTrue(other.isCached(otherUrl));
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(otherUrl));
		assertEquals("other.mp3", other.getItem(otherUrl).fileName);
		// The download is recorded only in that file, not in the map this service has selected.
		assertFalse(service.hasItem(otherUrl));
		assertEquals(target.getPath(), recorder.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
	}

	/**
	 * A DOWNLOAD request for url; autoplay sets the AUTOPLAY flag only, and the caller adds
	 * AUTOPLAY_INTENT itself.
	 */
	private Intent download(String url, boolean autoplay) {
		return new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", autoplay);
	}

	private void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** The service object as the screens get it from the binder. */
	private AudioCacheService bound() {
		// Goes through onBind and the ServiceBinder's serviceReference, the way the screens reach
		// the service.
		return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
	}

	private File[] cacheFiles() {
		// getFilePath("x") is used only for its parent folder; a missing folder makes listFiles
		// return null, which becomes an empty array, so it reads as zero files.
		File[] files = new File(bound().getFilePath("x")).getParentFile().listFiles();
		return files != null ? files : new File[0];
	}

	/** Plays the system: runs every service the code started (the helper services on this thread) until none is left. */
	private void runStartedServices() {
		// Idling first lets work posted by the last start, such as broadcasts, run before the
		// queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// After each delivered start the main looper idles again, so starts made during that step
		// join the queue, and the loop ends only when it is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			// Starts of the service under test go back to the same controller, so its state
			// carries across starts.
			if (name.equals(AudioCacheService.class.getName()))
				controller.withIntent(intent).startCommand(0, 1);
			else if (name.equals(FileDownloader.class.getName()))
				handle(Robolectric.buildIntentService(FileDownloader.class, intent), intent);
			else if (name.equals(AudioCacheLoader.class.getName()))
				handle(Robolectric.buildIntentService(AudioCacheLoader.class, intent), intent);
			else if (name.equals(AudioCacheSaver.class.getName()))
				handle(Robolectric.buildIntentService(AudioCacheSaver.class, intent), intent);
			else if (name.equals(AudioCacheUpdater.class.getName()))
				handle(Robolectric.buildIntentService(AudioCacheUpdater.class, intent), intent);
			else
				otherStarts.add(intent);
		}
	}

	private static void handle(IntentServiceController<? extends android.app.IntentService> service, Intent intent) {
		try {
			// onHandleIntent is looked up on the concrete class, so each helper service must
			// declare it itself; it runs on the test thread, not on a worker.
			service.create().get().getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(service.get(), intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Each delivered start gets a fresh service instance, destroyed once its intent is
		// handled.
		service.destroy();
	}

	static void setNetwork(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported connected with the given type, which decides whether a
		// download may start.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Idles the main looper (where local broadcasts are delivered) until the condition holds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 20000 ms; a downloader thread advances on its own, so the
		// condition can turn true between passes.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("timed out");
	}

	/**
	 * track.mp3: small audio; big.mp3: audio over 2 MiB; slow.mp3: the same, throttled; page.mp3: text/html;
	 * missing.mp3: 404; redirect.mp3: 302 to track.mp3.
	 */
	static MockWebServer startServer() throws IOException {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Routing is by the encoded path alone; a query such as ?for=Audio73097 is
				// ignored, so otherUrl still gets track.mp3.
				String path = request.getRequestUrl().encodedPath();
				if (path.equals("/track.mp3"))
					return audio(SMALL);
				if (path.equals("/big.mp3"))
					return audio(BIG);
				if (path.equals("/slow.mp3"))
					return audio(BIG).throttleBody(128 * 1024, 100, TimeUnit.MILLISECONDS);
				if (path.equals("/page.mp3"))
					return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>Not audio</body></html>");
				if (path.equals("/redirect.mp3"))
					return new MockResponse().setResponseCode(302).setHeader("Location", "/track.mp3");
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start();
		return server;
	}

	private static MockResponse audio(byte[] body) {
		return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(body));
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Each byte is i * 31 cut to 8 bits, e.g. i = 9 gives 279, stored as 23, so the content
		// varies along its length and a misplaced chunk changes the bytes.
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31);
		return b;
	}

	/** Records local broadcasts of the given actions (category DEFAULT, as the services send them). */
	static final class Recorder extends BroadcastReceiver {
		private final List<Intent> received = new ArrayList<>();

		Recorder(Context context, String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions)
				filter.addAction(action);
			// The services' broadcasts carry category DEFAULT, and an intent matches a filter only
			// if the filter lists every one of its categories.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		}

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			received.add(intent);
		}

		synchronized List<String> actions() {
			List<String> actions = new ArrayList<>();
			for (Intent intent : received)
				actions.add(intent.getAction());
			return actions;
		}

		synchronized List<Intent> all(String action) {
			List<Intent> all = new ArrayList<>();
			for (Intent intent : received)
				if (action.equals(intent.getAction()))
					all.add(intent);
			return all;
		}

		Intent last(String action) {
			List<Intent> all = all(action);
			// When the action never came, this fails with the list of actions received instead of
			// an index error.
			assertNotNull(action + " in " + actions(), all.isEmpty() ? null : all.get(all.size() - 1));
			return all.get(all.size() - 1);
		}

		int count(String action) {
			return all(action).size();
		}
	}
}
