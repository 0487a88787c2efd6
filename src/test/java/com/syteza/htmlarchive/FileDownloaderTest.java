/*
 * Tests FileDownloader as an IntentService, driven with the same extras AudioCacheService sends
 * and observed through the local broadcasts a Recorder collects. setUp starts a loopback server,
 * registers the recorder for five broadcast actions, creates the service and a fresh downloads
 * folder, and tearDown undoes each in turn. Calling onHandleIntent runs a download on the test
 * thread, while onStartCommand queues it on the service's worker, which lets a CANCEL arrive
 * mid-download. Broadcasts are awaited with AudioCacheServiceTest.idleUntil before counts are
 * checked.
 */
package com.syteza.htmlarchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** FileDownloader on its own, with the extras AudioCacheService sends, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * The extra key prefix is shared with AudioCacheServiceTest, so both tests send keys the
	 * service reads the same way.
	 */
	private static final String X = AudioCacheServiceTest.X;
	/**
	 * FD prefixes both the actions the service takes and the broadcasts it sends.
	 */
	private static final String FD = "com.syteza.twiy6.FileDownloader.";

	private Application app;
	private MockWebServer server;
	private AudioCacheServiceTest.Recorder recorder;
	private IntentServiceController<FileDownloader> controller;
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = AudioCacheServiceTest.startServer();
		recorder = new AudioCacheServiceTest.Recorder(app, FD + "broadcast.DOWNLOADING", FD + "broadcast.PROGRESS",
				FD + "broadcast.DOWNLOADED", FD + "broadcast.CANCELLED", FD + "broadcast.ERROR");
		// Only create() is run, so no intent reaches the service until a test hands one over.
		controller = Robolectric.buildIntentService(FileDownloader.class, null).create();
		dir = new File(app.getFilesDir(), "downloads");
		// mkdirs returns false when the folder is already there, so this also asserts each test
		// starts without it.
		assertTrue(dir.mkdirs());
	}

	@After
	public void tearDown() throws Exception {
		controller.destroy();
		// Unregistering keeps this recorder from counting broadcasts of later tests.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.shutdown();
	}

	@Test
	public void downloadsToAFileAndToAFolderWithProgress() throws Exception {
		File file = new File(dir, "big.bin");
		String url = server.url("/big.mp3").toString();
		// Called directly, the download runs to completion on the test thread before the next
		// line.
		controller.get().onHandleIntent(request(url, file.getPath()));
		AudioCacheServiceTest.idleUntil(() -> recorder.count(FD + "broadcast.DOWNLOADED") == 1);
		assertArrayEquals(AudioCacheServiceTest.BIG, Files.readAllBytes(file.toPath()));
		Intent progress = recorder.all(FD + "broadcast.PROGRESS").get(0);
		// TOTAL_BYTES carries the full length of BIG, so the size is known before the body ends.
		assertEquals(AudioCacheServiceTest.BIG.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
		// The first PROGRESS report comes only after at least 2 * 1024 * 1024 = 2,097,152 bytes
		// have been written.
		assertTrue(progress.getLongExtra(X + "PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
		assertEquals(file.getPath(), recorder.last(FD + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));

		// a folder target takes the name from the URL; the redirect is followed
		controller.get().onHandleIntent(request(server.url("/redirect.mp3").toString(), dir.getPath()));
		// The count is now 2 because the first download's DOWNLOADED broadcast is still held by
		// the recorder.
		AudioCacheServiceTest.idleUntil(() -> recorder.count(FD + "broadcast.DOWNLOADED") == 2);
		// The folder target plus the last URL segment gives dir/redirect.mp3, which must hold
		// SMALL, the body the redirect leads to.
		File named = new File(dir, "redirect.mp3");
		assertEquals(named.getPath(), recorder.last(FD + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertArrayEquals(AudioCacheServiceTest.SMALL, Files.readAllBytes(named.toPath()));
	}

	@Test
	public void overwriteFalseKeepsAnExistingFile() throws Exception {
		File file = new File(dir, "track.mp3");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		String url = server.url("/track.mp3").toString();
		// With OVERWRITE false and the file present, the server gets no request and the three
		// bytes stay.
		controller.get().onHandleIntent(request(url, file.getPath()).putExtra(X + "OVERWRITE", false));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertEquals(0, server.getRequestCount());

		// Without the OVERWRITE extra the same request replaces the file.
		controller.get().onHandleIntent(request(url, file.getPath()));
		assertArrayEquals(AudioCacheServiceTest.SMALL, Files.readAllBytes(file.toPath()));
		// Two DOWNLOADED broadcasts are awaited, so the kept file is reported as downloaded too.
		AudioCacheServiceTest.idleUntil(() -> recorder.count(FD + "broadcast.DOWNLOADED") == 2);
	}

	@Test
	public void cancelForTheRunningUrlStopsIt() throws Exception {
		File file = new File(dir, "slow.mp3");
		String url = server.url("/slow.mp3").toString();
		// startId 1; this download is still running when the cancel below arrives.
		controller.get().onStartCommand(request(url, file.getPath()), 0, 1);  // runs on the service's worker thread
		AudioCacheServiceTest.idleUntil(() -> recorder.count(FD + "broadcast.DOWNLOADING") == 1);

		// The CANCEL names the running URL in FROM_URI and gets startId 2.
		controller.get().onStartCommand(new Intent(FD + "action.CANCEL", null, app, FileDownloader.class)
				.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
		AudioCacheServiceTest.idleUntil(() -> recorder.count(FD + "broadcast.CANCELLED") == 1);
		controller.destroy();  // the system's answer to stopSelf(startId) once the queue is empty

		// The partly written file is removed and the folder left empty.
		assertFalse(file.exists());
		assertEquals(0, dir.list().length);
		// A cancelled download reports neither success nor failure.
		assertEquals(0, recorder.count(FD + "broadcast.DOWNLOADED") + recorder.count(FD + "broadcast.ERROR"));
	}

	@Test
	public void cancelForTheRunningUrlKeepsTheQueuedDownloads() throws Exception {
		String url = server.url("/slow.mp3").toString();
		String next = server.url("/track.mp3").toString();
		// Two downloads queue with startIds 1 and 2; only the first is running once DOWNLOADING
		// has been seen.
		controller.get().onStartCommand(request(url, new File(dir, "slow.mp3").getPath()), 0, 1);
		controller.get().onStartCommand(request(next, new File(dir, "track.mp3").getPath()), 0, 2);
		AudioCacheServiceTest.idleUntil(() -> recorder.count(FD + "broadcast.DOWNLOADING") == 1);

		controller.get().onStartCommand(cancel(next), 0, 3);  // not the running one
		controller.get().onStartCommand(cancel(url), 0, 4);
		// Right after the cancels the service has not stopped itself, since the second download is
		// still queued.
		assertFalse("stopped with a download queued", shadowOf(controller.get()).isStoppedBySelf());
		// The service stops itself with the last startId, 4, only after the queued download has
		// run.
		AudioCacheServiceTest.idleUntil(() -> shadowOf(controller.get()).getStopSelfId() == 4);

		// The cancel for the queued URL had no effect: it still downloads, and only the running
		// URL reports CANCELLED, once.
		assertEquals(next, recorder.last(FD + "broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
		assertEquals(url, recorder.last(FD + "broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
		assertEquals(1, recorder.count(FD + "broadcast.CANCELLED"));
		assertEquals(0, recorder.count(FD + "broadcast.ERROR"));
	}

	private Intent cancel(String url) {
		// A CANCEL for the given URL, stamped with the current time.
		return new Intent(FD + "action.CANCEL", null, app, FileDownloader.class).putExtra(X + "FROM_URI", url)
				.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
	}

	private Intent request(String url, String toPath) {
		// A download of url to toPath as AudioCacheService sends it, asking for audio content and
		// stamped with the current time.
		return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", toPath)
				.putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "TIMESTAMP", System.currentTimeMillis());
	}
}
