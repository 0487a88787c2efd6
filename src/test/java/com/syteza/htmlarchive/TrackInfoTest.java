package com.syteza.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 3 of the audio screens: the context menu's "track info" of a row, started from the
 * dashboard. The tasks run on the calling thread; a live stream's Shoutcast 7.html comes from a
 * loopback MockWebServer, an asset's tags from Robolectric's MediaMetadataRetriever shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Application app;
	private final MockWebServer server = new MockWebServer();
	private AudioService audio;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		if (cache != null) {
			cache.destroy();
			audio.onDestroy();
		}
		ShadowPausedAsyncTask.reset();
		DataSource.reset();
		server.shutdown();
	}

	@Test
	public void trackInfoShowsFileTagsAndShoutcastStatus() throws Exception {
		server.enqueue(new MockResponse().setBody("<html><body>12,1,40,100,9,128,Some Artist - Some Song</body></html>"));
		// every asset descriptor the screen opens is one data source with these tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		try (ActivityController<Audio73118> screen = startWithStreamRow(Audio73118.class, "Audio73118")) {
			RecyclerView list = screen.get().findViewById(R.id.recycler);

			Dialog info = showTrackInfo(screen.get(), list, 0);
			assertEquals("Tone 1", text(info, R.id.title_text));
			assertEquals("Tag Artist", text(info, R.id.artist_text));
			assertEquals("Tag Album", text(info, R.id.album_text));
			assertEquals("1999", text(info, R.id.year_text));
			assertEquals("A short test tone (220 Hz)", text(info, R.id.description_text));
			info.dismiss();
			// Robolectric prepares a managed dialog only when it creates it
			screen.get().removeDialog(2);

			info = showTrackInfo(screen.get(), list, 2);
			assertEquals("/7.html", server.takeRequest().getPath());
			assertTrue(text(info, R.id.title_text).endsWith("Some Artist - Some Song"));
			String status = text(info, R.id.shoutcast_text);
			assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
			assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
			assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
			assertEquals("Live radio", text(info, R.id.description_text));
		}
	}

	@Test
	public void unreachableStreamShowsItsToast() throws Exception {
		try (ActivityController<Audio73116> screen = startWithStreamRow(Audio73116.class, "Audio73116")) {
			server.shutdown();
			Dialog info = showTrackInfo(screen.get(), (RecyclerView) screen.get().findViewById(R.id.recycler), 2);
			// the connection error's message is the toast
			String toast = ShadowToast.getTextOfLatestToast();
			assertNotNull(toast);
			assertTrue(toast.length() > 0);
			// the dialog still opens, with what the row itself knows
			assertEquals("Live radio", text(info, R.id.title_text));
		}
	}

	@Test
	public void unreachableStreamClosesTheProgressOfAResultOnlyCopy() throws Exception {
		try (ActivityController<Audio73103> screen = startWithStreamRow(Audio73103.class, "Audio73103")) {
			server.shutdown();
			Dialog info = showTrackInfo(screen.get(), (RecyclerView) screen.get().findViewById(R.id.recycler), 2);
			// it has only a result method: the failure is no info, so dialog 3 goes and the
			// dialog shows what the row itself knows
			assertNull(shadowOf(screen.get()).getDialogById(3));
			assertEquals("Live radio", text(info, R.id.title_text));
		}
	}

	@Test
	public void badStatusPagesReportTheirStatus() throws Exception {
		server.enqueue(new MockResponse().setBody("<html><body>no status here</body></html>"));
		server.enqueue(new MockResponse().setResponseCode(404));
		server.enqueue(new MockResponse().setBody("<html><body>1,1,x,100,9,128,Song</body></html>"));
		String url = server.url("/;stream.mp3").toString();
		List<Integer> statuses = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			new StreamInfoTask2(new StreamInfoTask2.Listener() {
				@Override
				public void onStreamInfo(StreamInfo info) {
					statuses.add(0);
				}

				@Override
				public void onError(String html, int status) {
					assertEquals(url, html);
					statuses.add(status);
				}
			}).execute(url);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(java.util.Arrays.asList(-1, -3, -1), statuses);
	}

	@Test
	public void trackInfoRestoredWhileAnExpandableListStillLoadsShowsTheRowItself() throws Exception {
		bindServices();
		Intent intent = DashboardActivityTest.openFromDashboard(Audio73116.class.getName());
		Bundle state = new Bundle();
		try (ActivityController<Audio73116> screen = ActivityController.of(expandable(), intent).setup()) {
			AudioScreenTest.runServices(app, audio, cache);
			// the asset's lookup stays pending, so the progress dialog is up when the screen is recreated
			ShadowPausedAsyncTask.overrideExecutor(task -> { });
			showTrackInfo(screen.get(), (RecyclerView) screen.get().findViewById(R.id.recycler), 0);
			screen.saveInstanceState(state).pause().stop();
		}
		// the recreated screen has asked its manager for the list, which is not there yet; Robolectric
		// saves no managed dialogs, so dialog 3 comes back as the framework restores it
		try (ActivityController<Audio73116> screen = ActivityController.of(expandable(), intent).setup(state)) {
			screen.get().showDialog(3);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Tone 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		}
	}

	/**
	 * An Audio73116 that reads its last row as a podcast feed when it is created, so its playlist
	 * comes from its manager (the dialogs need the real resources).
	 */
	private static Audio73116 expandable() {
		return new Audio73116() {
			private boolean created;

			@Override
			public void onCreate(Bundle state) {
				super.onCreate(state);
				created = true;
			}

			@Override
			public Resources getResources() {
				return created ? super.getResources() : MissingAudioScreensTest.podcastRow(super.getResources(), R.array.Audio73116_track_types);
			}
		};
	}

	/**
	 * Starts the screen as the dashboard does, with AudioService and AudioCacheService bound. The
	 * service holds the screen's playlist plus a live stream row at the loopback server, so the
	 * screen adopts it when it connects.
	 */
	private <T extends Activity> ActivityController<T> startWithStreamRow(Class<T> type, String id) {
		Intent intent = DashboardActivityTest.openFromDashboard(type.getName());
		bindServices();

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = id + "/playlist_490642_529499_" + id.substring(5);
		expander.ownerClassName = type.getName();
		Playlist playlist = expander.expand(
				new String[] { "track1.wav", "track2.wav", server.url("/;stream.mp3").toString() },
				new String[] { "Tone 1", "Tone 2", "Live radio" },
				new String[] { "A short test tone (220 Hz)", "A short test tone (440 Hz)", "Live radio" },
				new String[] { "asset", "asset", "stream" }).build();
		audio.setPlaylist(playlist);

		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** A fresh AudioService and AudioCacheService, bound as the screens bind them. */
	private void bindServices() {
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		MissingAudioScreensTest.bindServices(app, audio, cache);
	}

	/** Long-presses the row, picks "track info" from its context menu and returns the dialog. */
	private static Dialog showTrackInfo(Activity screen, RecyclerView list, int position) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		DashboardActivityTest.rowAt(list, position).itemView.createContextMenu(menu);
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				trackInfo = menu.getItem(i);
			}
		}
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
		screen.onContextItemSelected(trackInfo);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
