package com.syteza.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The four screens written from their siblings (Audio73095, 73098, 73109, 73117), each started as
 * the dashboard starts it, with AudioService and AudioCacheService bound as on a device and every
 * service start delivered (as in AudioScreenTest). Each sees a podcast row among its track types,
 * so it takes its list from its own PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingAudioScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;
	private ServiceController<AudioCacheService> cache;

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		DataSource.reset();
	}

	@Test
	public void eachOpensFromTheDashboardGetsItsListFromItsManagerAndPlaysATrack() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		open(new Audio73095() { @Override public Resources getResources() { return podcastRow(super.getResources(), R.array.Audio73095_track_types); } }, 3);
		open(new Audio73098() { @Override public Resources getResources() { return podcastRow(super.getResources(), R.array.Audio73098_track_types); } }, 2);
		open(new Audio73109() { @Override public Resources getResources() { return podcastRow(super.getResources(), R.array.Audio73109_track_types); } }, 3);
		open(new Audio73117() { @Override public Resources getResources() { return podcastRow(super.getResources(), R.array.Audio73117_track_types); } }, 3);
	}

	private void open(Activity screen, int tracks) throws Exception {
		Class<?> cls = screen.getClass().getSuperclass();
		String id = cls.getSimpleName();
		String folder = id + "/playlist_490642_529499_" + id.substring(5);
		bindServices(folder, cls);
		addTracks(folder, tracks);
		String p = "com.syteza.twiy6." + id + ".PlaylistManager.broadcast.";
		AudioCacheServiceTest.Recorder manager = new AudioCacheServiceTest.Recorder(app, p + "PLAYLIST_LOADED", p + "PLAYLIST_NOT_LOADED", p + "PLAYLIST_EXPANDED", p + "PLAYLIST_SAVED");

		Intent intent = DashboardActivityTest.openFromDashboard(cls.getName());
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		try (ActivityController<Activity> controller = ActivityController.of(screen, intent).setup()) {
			AudioScreenTest.runServices(app, audio, cache);
			// no saved file yet: LOAD is answered NOT_LOADED, and the manager expands and saves the list
			assertEquals(id, Arrays.asList(p + "PLAYLIST_NOT_LOADED", p + "PLAYLIST_EXPANDED", p + "PLAYLIST_SAVED"), manager.actions());
			assertTrue(app.getFileStreamPath(id + "_playlist.json").isFile());
			RecyclerView list = screen.findViewById(R.id.recycler);
			assertEquals(id, tracks, list.getAdapter().getItemCount());
			assertEquals("Tone 1", ((TextView) DashboardActivityTest.rowAt(list, 0).itemView.findViewById(R.id.title)).getText().toString());

			DashboardActivityTest.rowAt(list, 1).itemView.performClick();
			AudioScreenTest.runServices(app, audio, cache);
			assertTrue(id, audio.isPlaying());
			assertEquals("Tone 2", audio.getNowPlayingText());
			assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
			// the controls bar has the background that the screen tints title and buttons against
			int contrast = ThemeUtils.getContrastColor(((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
			assertEquals(id, contrast, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
			assertEquals(id, contrast, ((PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.next)).getColorFilter()).getColor());
		}
		// the services and receivers outlive a test in the static LocalBroadcastManager: end them
		LocalBroadcastManager.getInstance(app).unregisterReceiver(manager);
		cache.destroy();
		audio.onDestroy();
	}

	@Test
	public void aScreenStoppedBeforeItsPlayerConnectsUnbindsIt() {
		bindServices("Audio73117/playlist_490642_529499_73117", Audio73117.class);
		List<ServiceConnection> before = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
		ActivityController<Audio73117> screen = Robolectric.buildActivity(Audio73117.class,
				DashboardActivityTest.openFromDashboard(Audio73117.class.getName())).create().start();
		// the player's connection is still posted on the paused main looper
		screen.stop();
		assertEquals(before, shadowOf(app).getBoundServiceConnections());
		screen.destroy();
		cache.destroy();
		audio.onDestroy();
	}

	@Test
	public void theTimeBlinksOnlyWhilePausedAndStopsWithTheScreen() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		bindServices("Audio73109/playlist_490642_529499_73109", Audio73109.class);
		addTracks("Audio73109/playlist_490642_529499_73109", 1);
		try (ActivityController<Audio73109> screen = Robolectric.buildActivity(Audio73109.class,
				DashboardActivityTest.openFromDashboard(Audio73109.class.getName())).setup()) {
			AudioScreenTest.runServices(app, audio, cache);
			View time = screen.get().findViewById(R.id.time_current);
			DashboardActivityTest.rowAt((RecyclerView) screen.get().findViewById(R.id.recycler), 0).itemView.performClick();
			AudioScreenTest.runServices(app, audio, cache);
			assertTrue(audio.isPlaying());
			assertFalse("playing", blinks(time));
			assertEquals(View.VISIBLE, time.getVisibility());
			screen.get().findViewById(R.id.pause).performClick();
			AudioScreenTest.runServices(app, audio, cache);
			assertTrue(audio.isPaused());
			assertTrue("paused", blinks(time));
			screen.stop();
			assertFalse("stopped", blinks(time));
			assertEquals(View.VISIBLE, time.getVisibility());
			// the next start binds the player again, which finds it paused
			screen.start();
			AudioScreenTest.runServices(app, audio, cache);
			assertTrue("paused again", blinks(time));
		}
		cache.destroy();
		audio.onDestroy();
	}

	/** Each asset track of the folder is a 3 s data source of the MediaPlayer shadow. */
	private void addTracks(String folder, int tracks) throws Exception {
		for (int i = 1; i <= tracks; i++) {
			AssetFileDescriptor asset = app.getAssets().openFd(folder + "/track" + i + ".wav");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
	}

	/** Whether the view shows or hides from one 500 ms blink period to the next. */
	private static boolean blinks(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int first = view.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return view.getVisibility() != first;
	}

	/**
	 * A fresh player and cache service, bound as the screen binds them. The player already holds a
	 * playlist of the screen (its id), in state Stopped.
	 */
	private void bindServices(String folder, Class<?> cls) {
		audio = Robolectric.buildService(AudioService.class).create().get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = folder;
		expander.ownerClassName = cls.getName();
		Playlist held = expander.build();
		audio.setPlaylist(held);
		cache = Robolectric.buildService(AudioCacheService.class).create();
		bindServices(app, audio, cache);
	}

	/** Hands the screens' bindings of the player and the cache these services. */
	static void bindServices(Application app, AudioService audio, ServiceController<AudioCacheService> cache) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.syteza.twiy6.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** The screen's resources with the last row of its track types read as a podcast feed. */
	static Resources podcastRow(final Resources real, final int typesId) {
		return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				String[] array = real.getStringArray(id);
				if (id == typesId) {
					array[array.length - 1] = "podcast";
				}
				return array;
			}
		};
	}

}
