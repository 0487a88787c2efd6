/*
 * Tests the playlist manager services by handing intents straight to onHandleIntent through
 * handle(), which creates Audio73096_PlaylistManager on first use and idles the main looper so its
 * local broadcasts reach the receiver from setUp, which stores them in order in broadcasts. The
 * current playlist is static on the manager class, so setUp clears it and each test sets the
 * playlist the manager should save or expand. Outcomes are checked both on the newest broadcast
 * and through readStatus(app). expandingManager makes the manager read remote rows under the
 * shipped array ids, and the last test checks that destroying other managers cancels their pending
 * loader and expander.
 */
package com.syteza.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives Audio73096_PlaylistManager with the intents its screen sends (LOAD, EXPAND, SAVE,
 * CANCEL) and listens to its local broadcasts as the screen does. Remote rows are served from
 * loopback by MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P prefixes this manager's actions and broadcasts, while X prefixes the extra keys every
	 * manager shares.
	 */
	private static final String P = "com.syteza.twiy6.Audio73096.PlaylistManager.";
	private static final String X = "com.syteza.twiy6.PlaylistManager.extra.";
	/**
	 * The saved playlist lives in the app's files folder under this name, reached with
	 * getFileStreamPath.
	 */
	private static final String FILE = "Audio73096_playlist.json";
	/**
	 * Used as expander path and expected as both playlist id and folder after a load.
	 */
	private static final String ID = "Audio73096/playlist_490642_529499_73096";
	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000; as MAX_AGE it keeps a file saved
	 * moments ago fresh.
	 */
	private static final long DAY = 86400000L;

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();
	private MockWebServer server;
	/**
	 * Stays null until a test sets it or handle() builds the default manager.
	 */
	private Audio73096_PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clearing the static playlist keeps one test's playlist from reaching the next.
		Audio73096_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter(P + "broadcast.PLAYLIST_LOADED");
		for (String action : new String[] { "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		server = new MockWebServer();
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void loadAnswersFreshStaleOrNotFound() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = ID;
		// The four shipped Audio73096 arrays give the tracks, which the load below expects to be
		// two with an asset first.
		Playlist.PlaylistExpander tracks = expander.addTracks(app, R.array.Audio73096_track_files,
				R.array.Audio73096_track_titles, R.array.Audio73096_track_descriptions, R.array.Audio73096_track_types);
		tracks.source = Playlist.PlaylistSource.AUTOMATIC;
		tracks.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		tracks.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		tracks.ownerClassName = "com.syteza.htmlarchive.Audio73096";
		Playlist saved = tracks.build();
		// Index 1 is set so the load can be checked to restore the current item, not just the
		// order.
		saved.setCurrentIndex(1);
		Audio73096_PlaylistManager.setCurrentPlaylist(saved);
		handle(save(FILE));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertTrue(app.getFileStreamPath(FILE).isFile());

		Audio73096_PlaylistManager.setCurrentPlaylist(null);
		// The file is only moments old, well under a day, so LOAD answers LOADED with status
		// FRESH.
		handle(load(FILE, DAY));
		assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertEquals(ID, last().getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio73096_PlaylistManager.readStatus(app));
		Playlist loaded = Audio73096_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, loaded.id);
		assertEquals(ID, loaded.folder);
		assertEquals("com.syteza.htmlarchive.Audio73096", loaded.ownerClassName);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(saved.getCurrentItem().uri, loaded.getCurrentItem().uri);
		assertEquals(2, loaded.size());
		assertTrue(loaded.getItem(0).isAsset());

		// Sleeping 20 ms makes the file older than the 1 ms max age below, so it is STALE and not
		// loaded.
		Thread.sleep(20);
		handle(load(FILE, 1L));
		assertNotLoaded(PlaylistStatus.STALE);

		// With the file gone the same LOAD reports NOT_FOUND.
		assertTrue(app.getFileStreamPath(FILE).delete());
		handle(load(FILE, DAY));
		assertNotLoaded(PlaylistStatus.NOT_FOUND);
	}

	@Test
	public void expandFetchesFeedAndRemotePlaylistsThenSaves() throws Exception {
		final String base = server.url("/").toString();
		// Each remote row's path gets one canned body; any other path, /live included, gets 404.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.equals("/feed.xml")) {
					// Two items, but only the audio/mpeg enclosure is expected in the result, so
					// the video/mp4 item is dropped.
					return text("application/rss+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
							+ "<title>Loopback Cast</title><itunes:author>Tester</itunes:author>"
							+ "<item><title>Episode 1</title><description>First</description>"
							+ "<enclosure url=\"" + base + "ep1.mp3\" type=\"audio/mpeg\" length=\"10\"/></item>"
							+ "<item><title>Clip</title><enclosure url=\"" + base + "clip.mp4\" type=\"video/mp4\" length=\"10\"/></item>"
							+ "</channel></rss>");
				}
				if (path.equals("/list.m3u")) {
					// The relative entry one.mp3 is expected back as base + one.mp3, resolved
					// against the list's URL, and the -1 duration entry is still kept.
					return text("audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Remote One\none.mp3\n\n#EXTINF:-1,Remote Two\n" + base + "two.ogg\n");
				}
				if (path.equals("/radio.pls")) {
					return text("audio/x-scpls", "[playlist]\nFile1=" + base + "a.mp3\nTitle1=Pls A\nNumberOfEntries=1\nVersion=2\n");
				}
				return new MockResponse().setResponseCode(404);
			}
		});
		// Five rows of four kinds: asset, podcast feed, two remote playlists and a stream.
		manager = expandingManager(new String[] { "track1.wav", base + "feed.xml", base + "list.m3u", base + "radio.pls", base + "live" },
				new String[] { "Tone 1", "Feed", "M3U", "PLS", "Live" },
				new String[] { "Asset", "", "From m3u", "From pls", "On air" },
				new String[] { "asset", "podcast", "playlist", "playlist", "stream" });
		// EXPAND works on the current playlist, so the empty template must be set first.
		Audio73096_PlaylistManager.setCurrentPlaylist(template());
		handle(expand(true));

		// With saveAfterExpanding true, EXPANDED comes second to last and SAVED last.
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
		assertEquals(ID, broadcasts.get(broadcasts.size() - 2).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertEquals(PlaylistStatus.SAVED, Audio73096_PlaylistManager.readStatus(app));
		Playlist expanded = Audio73096_PlaylistManager.getCurrentPlaylist();
		// Six items: one asset, one feed episode, two m3u entries, one pls entry and the stream,
		// in row order.
		String[] uris = { "track1.wav", base + "ep1.mp3", base + "one.mp3", base + "two.ogg", base + "a.mp3", base + "live" };
		String[] titles = { "Tone 1", "Episode 1", "Remote One", "Remote Two", "Pls A", "Live" };
		assertEquals(uris.length, expanded.size());
		for (int i = 0; i < uris.length; i++) {
			assertEquals(uris[i], expanded.getUri(i));
			assertEquals(titles[i], expanded.getItem(i).title);
		}
		// The artist comes from the feed's itunes:author.
		assertEquals("Tester", expanded.getItem(1).artist);
		assertTrue(expanded.getItem(2).isCacheable());
		assertTrue(expanded.getItem(5).type.isLiveStream());
		assertEquals(ID, expanded.folder);
		assertEquals("com.syteza.htmlarchive.Audio73096", expanded.ownerClassName);
		assertTrue(app.getFileStreamPath(FILE).isFile());
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		final Intent cancel = new Intent(P + "action.CANCEL", null, app, Audio73096_PlaylistManager.class);
		// One response is queued, so any second request would find nothing waiting.
		server.enqueue(text("application/rss+xml", "<rss><channel><item><enclosure url=\"x.mp3\"/></item></channel></rss>"));
		manager = expandingManager(new String[] { "track1.wav", server.url("/feed.xml").toString(), "track2.wav" },
				new String[] { "a", "b", "c" }, new String[] { "", "", "" }, new String[] { "asset", "podcast", "asset" });
		Playlist template = template();
		Audio73096_PlaylistManager.setCurrentPlaylist(template);
		// CANCEL arrives as the fetch logs the feed's response headers: HttpURLConnection then goes on
		// with the connection cancel() has just disconnected and throws a NullPointerException.
		Logger http = Logger.getLogger("sun.net.www.protocol.http.HttpURLConnection");
		// FINE lets HttpURLConnection emit its header records; the filter sees them on the
		// fetching thread, sends CANCEL with startId 2 on the 200 status line, and returns false
		// so nothing is printed.
		http.setLevel(Level.FINE);
		http.setFilter(record -> {
			if (record.getMessage().contains(" 200 OK")) {
				manager.onStartCommand(cancel, 0, 2);
			}
			return false;
		});
		try {
			handle(expand(false));
		} finally {
			// The filter and level are reset even when handle throws, so later tests log as
			// before.
			http.setFilter(null);
			http.setLevel(null);
		}
		// Only the feed was requested before the cancel took effect.
		assertEquals(1, server.getRequestCount());
		assertError(PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(ID, last().getStringExtra(X + "PLAYLIST_ID"));
		// The same template object is still current, so a cancelled expand leaves the playlist
		// untouched.
		assertTrue(template == Audio73096_PlaylistManager.getCurrentPlaylist());

		// The cancelled manager answers the next LOAD with CANCELLED_LOADING instead of reading
		// the file.
		handle(load(FILE, DAY));
		assertError(PlaylistStatus.CANCELLED_LOADING);
		// the cancelled manager has stopped; the next one loads
		manager = null;
		// A fresh manager finds no saved file and reports NOT_FOUND.
		handle(load(FILE, DAY));
		assertNotLoaded(PlaylistStatus.NOT_FOUND);
	}

	@Test
	public void expandQueuedAfterCancelReportsOnlyTheCancel() throws Exception {
		manager = Robolectric.buildService(Audio73096_PlaylistManager.class).create().get();
		// The CANCEL is delivered first, through onStartCommand with startId 1.
		manager.onStartCommand(new Intent(P + "action.CANCEL", null, app, Audio73096_PlaylistManager.class), 0, 1);
		Audio73096_PlaylistManager.setCurrentPlaylist(template());
		handle(expand(false));
		// Exactly one broadcast, the cancel error; the queued EXPAND adds none of its own.
		assertEquals(1, broadcasts.size());
		assertError(PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(ID, last().getStringExtra(X + "PLAYLIST_ID"));
	}

	@Test
	public void errorsAreReportedForLoadExpandAndSave() throws Exception {
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		// A truncated JSON array makes the saved file unreadable, which LOAD reports as NOT_LOADED
		// with ERROR_LOADING.
		out.write("{\"items\": [".getBytes("UTF-8"));
		out.close();
		handle(load(FILE, DAY));
		assertNotLoaded(PlaylistStatus.ERROR_LOADING);
		// An empty file name is reported as an ERROR broadcast instead of NOT_LOADED.
		handle(load("", DAY));
		assertError(PlaylistStatus.ERROR_LOADING);

		// No current playlist has been set in this test since setUp cleared it.
		handle(expand(false));
		assertError(PlaylistStatus.ERROR_EXPANDING);

		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.equals("/page.xml")) {
					return text("text/html", "<html><body>not a feed</body></html>");
				}
				if (path.equals("/broken.xml")) {
					return text("application/rss+xml", "<rss><channel><item><title>cut");
				}
				if (path.equals("/empty.xml")) {
					return text("application/rss+xml", "<rss><channel><item><title>No audio</title></item></channel></rss>");
				}
				if (path.equals("/page.m3u")) {
					return text("text/html", "<html><body>one.mp3</body></html>");
				}
				if (path.equals("/empty.pls")) {
					return text("audio/x-scpls", "[playlist]\nNumberOfEntries=0\n");
				}
				return new MockResponse().setResponseCode(404);
			}
		});
		// Six rows, each failing a different way: 404, an HTML page as feed, a cut-off feed, a
		// feed with no audio, an HTML page as m3u, and a pls with no entries.
		String[] rows = { "missing.xml", "page.xml", "broken.xml", "empty.xml", "page.m3u", "empty.pls" };
		String[] files = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			files[i] = server.url("/" + rows[i]).toString();
		}
		manager = expandingManager(files, new String[0], new String[0],
				new String[] { "podcast", "podcast", "podcast", "podcast", "playlist", "playlist" });
		Playlist template = template();
		Audio73096_PlaylistManager.setCurrentPlaylist(template);
		handle(expand(true));
		assertError(PlaylistStatus.ERROR_EXPANDING);
		assertEquals(ID, last().getStringExtra(X + "PLAYLIST_ID"));
		// All six URLs were requested, so expanding goes on past a failing row and reports the
		// error at the end.
		assertEquals(rows.length, server.getRequestCount());

		// SAVE without a file name fails with ERROR_SAVING.
		handle(save(null));
		assertError(PlaylistStatus.ERROR_SAVING);
		File directory = app.getFileStreamPath("taken.json");
		// A folder at the target path makes writing the file fail, and the failure still echoes
		// the file name.
		assertTrue(directory.mkdirs());
		handle(save("taken.json"));
		assertError(PlaylistStatus.ERROR_SAVING);
		assertEquals("taken.json", last().getStringExtra(X + "FILENAME"));
	}

	@Test
	public void stoppingAManagerCancelsItsPendingWorkToo() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "title");
		Audio73108_PlaylistManager stopped = Robolectric.buildService(Audio73108_PlaylistManager.class).create().get();
		// The private fields are set by reflection so onDestroy has pending work to cancel.
		setField(stopped, "loader", loader);
		setField(stopped, "expander", expander);
		stopped.onDestroy();
		assertTrue(loader.isCancelled());
		assertTrue(expander.isCancelled());

		loader = new Playlist.PlaylistLoader();
		// This manager is checked for its loader only.
		Audio73095_PlaylistManager other = Robolectric.buildService(Audio73095_PlaylistManager.class).create().get();
		setField(other, "loader", loader);
		other.onDestroy();
		assertTrue(loader.isCancelled());
	}

	private static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField looks only at the exact runtime class, so the field must be declared
		// there, not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	private Intent load(String fileName, long maxAge) {
		Intent intent = new Intent(P + "action.LOAD", null, app, Audio73096_PlaylistManager.class);
		// MAX_AGE_MILLISECS decides between FRESH and STALE for an existing file.
		intent.putExtra(X + "FILENAME", fileName);
		intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent save(String fileName) {
		Intent intent = new Intent(P + "action.SAVE", null, app, Audio73096_PlaylistManager.class);
		intent.putExtra(X + "FILENAME", fileName);
		return intent;
	}

	/** The EXPAND intent of the screen's expandPlaylist(). */
	private Intent expand(boolean saveAfterExpanding) {
		Intent intent = new Intent(P + "action.EXPAND", null, app, Audio73096_PlaylistManager.class);
		// Only array ids are sent, so the manager reads the rows through its own getResources,
		// which expandingManager overrides.
		intent.putExtra(X + "FILES_RES_ID", R.array.Audio73096_track_files);
		intent.putExtra(X + "TITLES_RES_ID", R.array.Audio73096_track_titles);
		intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio73096_track_descriptions);
		intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio73096_track_types);
		intent.putExtra(X + "FILENAME", FILE);
		intent.putExtra(X + "SAVE_AFTER_EXPANDING", saveAfterExpanding);
		return intent;
	}

	/** The empty template playlist the screen stores before EXPAND. */
	private Playlist template() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.syteza.htmlarchive.Audio73096";
		return expander.build();
	}

	private void handle(Intent intent) {
		if (null == manager) {
			manager = Robolectric.buildService(Audio73096_PlaylistManager.class).create().get();
		}
		// The intent runs on the test thread; the looper idle after it delivers the broadcasts it
		// posted.
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The manager reads the four track arrays from its resources. Shipped arrays hold asset rows
	 * only, so this one sees remote rows (loopback URLs) under the same array ids.
	 */
	private Audio73096_PlaylistManager expandingManager(final String[] files, final String[] titles,
			final String[] descriptions, final String[] types) {
		Audio73096_PlaylistManager service = new Audio73096_PlaylistManager() {
			private Resources resources;

			@Override
			public Resources getResources() {
				// The wrapper is built once and cached, so every call sees the same arrays.
				if (null == resources) {
					Resources real = super.getResources();
					resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
						@Override
						public String[] getStringArray(int id) {
							if (id == R.array.Audio73096_track_files) {
								return files;
							}
							if (id == R.array.Audio73096_track_titles) {
								return titles;
							}
							// Any other id, not just the track types array, gets the types array.
							return (id == R.array.Audio73096_track_descriptions) ? descriptions : types;
						}
					};
				}
				return resources;
			}
		};
		// ServiceController attaches a context to the service and runs onCreate, as the system
		// would.
		return ServiceController.of(service, null).create().get();
	}

	private static MockResponse text(String contentType, String body) {
		return new MockResponse().setHeader("Content-Type", contentType).setBody(body);
	}

	private Intent last() {
		// Failing here means the manager sent no broadcast at all.
		assertFalse(broadcasts.isEmpty());
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void assertNotLoaded(PlaylistStatus status) {
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		// NOT_LOADED carries the status name and echoes FILE as the file name.
		assertEquals(status.name(), last().getStringExtra(X + "STATUS"));
		assertEquals(FILE, last().getStringExtra(X + "FILENAME"));
	}

	private void assertError(PlaylistStatus status) {
		assertEquals(P + "broadcast.ERROR", last().getAction());
		assertEquals(status.name(), last().getStringExtra(X + "STATUS"));
		// The stored status must agree with the one in the broadcast.
		assertEquals(status, Audio73096_PlaylistManager.readStatus(app));
	}
}
