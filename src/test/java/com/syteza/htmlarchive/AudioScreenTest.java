/*
 * Runs the Audio73096 screen against real AudioService and AudioCacheService instances. setUp
 * creates both services and registers their binders, so the screen's bindService calls reach these
 * objects, and it maps each shipped asset track to a 3000 ms MediaPlayer shadow source. start()
 * hands the player a ready playlist before building the screen, which adopts it on connect;
 * runServices() then plays the system, skipping binding starts, sending AudioService and
 * AudioCacheService starts to those instances, and running other IntentServices inline. Tests act
 * through views, option menus and context menus, then check the player, toasts, saved files and
 * broadcasts.
 */
package com.syteza.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio player screen (Audio73096) started as the dashboard starts it, with AudioService and
 * AudioCacheService bound as on a device; every service start the screen makes is delivered to
 * its service. MediaPlayer is Robolectric's shadow, remote rows point at a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Asset folder of the screen's tracks; the ringtone request carries it as AUDIO_FOLDER.
	 */
	private static final String ID = "Audio73096/playlist_490642_529499_73096";

	private Application app;
	private final MockWebServer server = new MockWebServer();
	private AudioService audio;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server.start();
		// AsyncTask work runs inline, so nothing queued on an AsyncTask is still pending at an
		// assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the cache first: the player binds it in onCreate and plays downloaded tracks from it
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// This binder answers a bindService for AudioCacheService with no action; a start of that
		// service with no action is such a binding, and runServices skips it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		// The player is bound through its START action, which runServices likewise treats as a
		// binding and not as a command.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.syteza.twiy6.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
		// each shipped asset track is a 3 s data source of the MediaPlayer shadow
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String track : new String[] { "track1.wav", "track2.wav" }) {
			AssetFileDescriptor asset = app.getAssets().openFd(ID + "/" + track);
			// Each asset's start offset names its source, "asset@" + offset, and MediaInfo(3000,
			// 0) gives a 3000 ms track with no preparation delay, shown as 0:03.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
	}

	@After
	public void tearDown() throws Exception {
		cache.destroy();
		audio.onDestroy();
		// The AsyncTask executor and the descriptor transform are static in the shadows, so they
		// are reset for the next test.
		ShadowPausedAsyncTask.reset();
		DataSource.reset();
		server.shutdown();
	}

	@Test
	public void listsTracksPlaysTheTappedOneAndFollowsThePlayer() {
		try (ActivityController<Audio73096> controller = start(null)) {
			Audio73096 screen = controller.get();
			RecyclerView list = screen.findViewById(R.id.recycler);
			assertEquals(2, list.getAdapter().getItemCount());
			assertEquals("Tone 1", text(DashboardActivityTest.rowAt(list, 0).itemView, R.id.title));

			// Tapping row 1 starts Tone 2; the screen shows its title and 3000 ms as 0:03, swaps
			// play for pause and marks the row activated.
			DashboardActivityTest.rowAt(list, 1).itemView.performClick();
			runServices();
			assertTrue(audio.isPlaying());
			assertEquals("Tone 2", text(screen.getWindow().getDecorView(), R.id.track_title));
			assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
			assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			assertTrue(DashboardActivityTest.rowAt(list, 1).itemView.isActivated());
			// 1100 ms of looper time moves the position just past one second, shown as 0:01; the
			// seekbar's range is the 3000 ms length.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
			assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

			screen.findViewById(R.id.pause).performClick();
			runServices();
			assertTrue(audio.isPaused());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// prev from Tone 2 goes back to Tone 1 and plays it, although the player was paused.
			screen.findViewById(R.id.prev).performClick();
			runServices();
			assertTrue(audio.isPlaying());
			assertEquals("Tone 1", audio.getNowPlayingText());

			// "go to current track" scrolls the list (laid out one row high, at Tone 2) to the current
			// track, Tone 1; without a current track it only shows its toast
			LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
			MenuItem gotoCurrent = menuItem(screen, R.id.goto_current_track);
			// measure and layout are called by hand so each scroll takes effect without a frame;
			// with a height of 1 px findFirstVisibleItemPosition gives the exact row.
			list.scrollToPosition(1);
			list.measure(0, 0);
			list.layout(0, 0, 480, 1);
			assertEquals(1, rows.findFirstVisibleItemPosition());
			screen.onOptionsItemSelected(gotoCurrent);
			list.measure(0, 0);
			list.layout(0, 0, 480, 1);
			assertEquals(0, rows.findFirstVisibleItemPosition());
			// setCurrentIndex(-1) clears the player's current track.
			audio.getPlaylist().setCurrentIndex(-1);
			screen.onOptionsItemSelected(gotoCurrent);
			assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void shuffleAndRepeatSwitchShowTheirIndicatorAndPersist() {
		try (ActivityController<Audio73096> controller = start(null)) {
			Audio73096 screen = controller.get();
			// Shuffle indicator tint while shuffle is off, compared with the tint once it is on.
			int inactive = tint(screen, R.id.indicator_shuffle);
			// One tap on the repeat indicator moves to ONE_TRACK, shown with the repeat-one icon
			// and the repeating_current_song toast.
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
			screen.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			assertNotEquals(inactive, tint(screen, R.id.indicator_shuffle));
			assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
			assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		}
		// A second screen shows the modes set through the first: both menu items are checked and
		// the repeat-one icon is back.
		try (ActivityController<Audio73096> controller = start(null)) {
			Audio73096 screen = controller.get();
			assertTrue(menuItem(screen, R.id.repeat_mode_single).isChecked());
			assertTrue(menuItem(screen, R.id.shuffle_mode_on).isChecked());
			assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
			// Choosing repeat all from the options menu switches the player and the icon to
			// ALL_TRACKS.
			screen.onOptionsItemSelected(menuItem(screen, R.id.repeat_mode_all));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
			assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void shareAndSoundsHandTheTrackOverOrRefuseWithTheirToast() throws Exception {
		// Both permissions and mounted storage are set, so only the condition each case changes
		// can cause a refusal.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The third row, index 2, is a live stream at the server's /live path.
		try (ActivityController<Audio73096> controller = start(new String[] { "stream", server.url("/live").toString() })) {
			Audio73096 screen = controller.get();
			RecyclerView list = screen.findViewById(R.id.recycler);

			// Context groups as this screen uses them: 4 shares, 1 ringtone, 2 notification sound,
			// 3 alarm sound; share sends "Listening to" plus the title.
			screen.onContextItemSelected(contextItem(screen, list, 0, 4));
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

			MenuItem ringtone = contextItem(screen, list, 0, 1);
			screen.onContextItemSelected(ringtone);
			// The ringtone request goes to SetRingtoneService with the item, the asset folder and
			// TYPE_RINGTONE; runServices is not called, so the start is read off the queue here.
			Intent set = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM")).title);
			assertEquals(ID, set.getStringExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", -1));

			// A live stream cannot be set as the alarm sound.
			screen.onContextItemSelected(contextItem(screen, list, 2, 3));
			assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
			// With storage removed, the notification-sound request is refused.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			screen.onContextItemSelected(contextItem(screen, list, 0, 2));
			assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// With no phone radio the ringtone item is refused with its Wi-Fi toast.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			screen.onContextItemSelected(ringtone);
			assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
			// None of the three refusals started a service.
			assertEquals(null, shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void longPressDownloadStoresTheTrackATapPlaysItFromTheCacheAndDeleteRemovesIt() throws Exception {
		AudioCacheServiceTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
		// The one response the download gets: a 10-byte audio body.
		server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("0123456789"));
		String url = server.url("/song.mp3").toString();
		try (ActivityController<Audio73096> controller = start(new String[] { "audio", url })) {
			Audio73096 screen = controller.get();
			RecyclerView list = screen.findViewById(R.id.recycler);
			AudioCacheService service = cache.get();
			// Group 12 is the download item and group 19 the delete item of the row's context
			// menu.
			screen.onContextItemSelected(contextItem(screen, list, 2, 12));
			runServices();
			assertEquals("/song.mp3", server.takeRequest().getPath());
			assertTrue(service.isCached(url));
			File file = new File(service.getFilePath(url));
			assertTrue(file.isFile());

			// The cached file becomes a 3000 ms source, so a tap on the row can play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
			DashboardActivityTest.rowAt(list, 2).itemView.performClick();
			runServices();
			assertTrue(audio.isPlaying());
			// Not streaming: the tap plays the file from the cache, not the URL.
			assertFalse(audio.isStreaming());

			screen.onContextItemSelected(contextItem(screen, list, 2, 19));
			runServices();
			assertFalse(service.isCached(url));
			// Delete both clears the cache entry and removes the file.
			assertFalse(file.exists());
		}
	}

	@Test
	public void aRequestForACachedTrackLeavesTheNextDownloadSavedAndTheCacheOutOfTheForeground() throws Exception {
		AudioCacheServiceTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
		String first = server.url("/first.mp3").toString();
		String second = server.url("/second.mp3").toString();
		// Only two responses are queued, one per distinct URL; the repeat request for first must
		// be answered from the cache.
		server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("0123456789"));
		server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("0123456789"));
		// Download from the remote row of a screen showing first, first again (already cached), then second
		for (String url : new String[] { first, first, second }) {
			// Each pass is a new screen whose third row is the remote URL, closed before the next
			// pass.
			try (ActivityController<Audio73096> controller = start(new String[] { "audio", url })) {
				controller.get().onContextItemSelected(contextItem(controller.get(), controller.get().findViewById(R.id.recycler), 2, 12));
				runServices();
			}
		}
		assertEquals(2, server.getRequestCount());
		// Both downloads are in audio_cache.dat, although each screen closed right after its
		// request.
		try (FileInputStream in = new FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
			AudioCacheMap saved = AudioCacheMap.read(in);
			assertTrue(saved.isCached(first) && saved.isCached(second));
		}
		// The cache service ends up out of the foreground.
		assertTrue(shadowOf(cache.get()).isForegroundStopped());
	}

	@Test
	public void expandablePlaylistLoadsExpandsSavesAndRefreshesThroughItsManager() {
		// Prefix of the playlist manager's broadcasts for this screen.
		String p = "com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.";
		// Registered before the screen starts, so the answer to the first LOAD is caught.
		AudioCacheServiceTest.Recorder manager = new AudioCacheServiceTest.Recorder(app, p + "PLAYLIST_LOADED", p + "PLAYLIST_NOT_LOADED", p + "PLAYLIST_EXPANDED", p + "PLAYLIST_SAVED");
		Intent intent = DashboardActivityTest.openFromDashboard(Audio73096.class.getName());
		audio.setPlaylist(servicePlaylist(null));
		// of() takes the expandable() instance, so the screen sees a podcast track type and gets
		// its playlist through its manager.
		try (ActivityController<Audio73096> controller = ActivityController.of(expandable(), intent).setup()) {
			runServices();
			// no saved file yet: LOAD is answered NOT_LOADED, and the screen has the list expanded and saved
			assertEquals(java.util.Arrays.asList(p + "PLAYLIST_NOT_LOADED", p + "PLAYLIST_EXPANDED", p + "PLAYLIST_SAVED"), manager.actions());
			assertTrue(app.getFileStreamPath("Audio73096_playlist.json").isFile());
			RecyclerView list = controller.get().findViewById(R.id.recycler);
			assertEquals(2, list.getAdapter().getItemCount());
			// Kept to check that refresh builds a new playlist object.
			Playlist expanded = Audio73096_PlaylistManager.getCurrentPlaylist();
			// an expanded track plays, and the tap on its notification reopens this screen
			DashboardActivityTest.rowAt(list, 1).itemView.performClick();
			runServices();
			assertTrue(audio.isPlaying());
			// The notification's tap intent names the anonymous subclass, the class actually
			// running.
			PendingIntent tap = shadowOf(audio).getLastForegroundNotification().contentIntent;
			assertNotNull(tap);
			assertEquals(controller.get().getClass().getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

			// Refresh expands again: a second PLAYLIST_EXPANDED, a new current playlist, still two
			// rows.
			controller.get().onOptionsItemSelected(menuItem(controller.get(), R.id.refresh));
			runServices();
			assertEquals(p + "PLAYLIST_EXPANDED", manager.all(p + "PLAYLIST_EXPANDED").get(1).getAction());
			assertNotSame(expanded, Audio73096_PlaylistManager.getCurrentPlaylist());
			assertEquals(2, list.getAdapter().getItemCount());
		}
		// the next start loads the saved file (and saves it again with the screen's modes)
		try (ActivityController<Audio73096> controller = ActivityController.of(expandable(), intent).setup()) {
			runServices();
			// With the file now present, LOAD is answered LOADED and the two rows come from it.
			assertEquals(p + "PLAYLIST_LOADED", manager.last(p + "PLAYLIST_LOADED").getAction());
			assertEquals(PlaylistStatus.SAVED, Audio73096_PlaylistManager.readStatus(app));
			assertEquals(2, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		}
	}

	@Test
	public void stoppingAScreenUnbindsThePlayerEvenBeforeItConnected() {
		Intent intent = DashboardActivityTest.openFromDashboard(Audio73096.class.getName());
		// Bindings held before the screen exists.
		List<ServiceConnection> before = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
		// created and started: the player's connection is still pending when the screen stops
		ActivityController<Audio73096> controller = Robolectric.buildActivity(Audio73096.class, intent).create().start();
		// Stopped before resume, while the binding is still pending; stop must release it anyway,
		// so the list matches the snapshot.
		controller.stop();
		assertEquals(before, shadowOf(app).getBoundServiceConnections());
		// Destroyed only after the check, so the comparison sees what stop alone did.
		controller.destroy();
	}

	@Test
	public void thePausedTimeStopsBlinkingVisibleWhenTheScreenStopsAndBlinksAgainWhenItRestarts() {
		try (ActivityController<Audio73096> controller = start(null)) {
			Audio73096 screen = controller.get();
			DashboardActivityTest.rowAt((RecyclerView) screen.findViewById(R.id.recycler), 0).itemView.performClick();
			runServices();
			screen.findViewById(R.id.pause).performClick();
			runServices();
			// paused, the current time blinks; stopped, it stays shown; restarted, it blinks again
			View time = screen.findViewById(R.id.time_current);
			// 500 ms into the pause the blinking time is hidden.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.INVISIBLE, time.getVisibility());
			controller.pause().stop();
			assertEquals(View.VISIBLE, time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// Another 500 ms while stopped: the time is still VISIBLE, so no blink is running.
			assertEquals(View.VISIBLE, time.getVisibility());
			controller.restart().resume();
			runServices();
			// After the restart two readings 500 ms apart differ, so the blink runs again whatever
			// phase it restarted in.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			int first = time.getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertNotEquals(first, time.getVisibility());
		}
	}

	/**
	 * Shipped lists hold asset rows only: this Audio73096 sees a podcast row among its track
	 * types, so it takes its playlist from Audio73096_PlaylistManager (which expands the shipped
	 * rows).
	 */
	private static Audio73096 expandable() {
		// An anonymous Audio73096 whose only change is its resources.
		return new Audio73096() {
			@Override
			public Resources getResources() {
				final Resources real = super.getResources();
				// A new Resources over the same assets, metrics and configuration, so every lookup
				// but one behaves as before.
				return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						// Only the track types array is replaced, with "asset" and "podcast"; any
						// other id goes to the real resources.
						return id == R.array.Audio73096_track_types ? new String[] { "asset", "podcast" } : real.getStringArray(id);
					}
				};
			}
		};
	}

	/** Starts Audio73096 as the dashboard does; the player already holds the screen's playlist. */
	private ActivityController<Audio73096> start(String[] row) {
		Intent intent = DashboardActivityTest.openFromDashboard(Audio73096.class.getName());
		// The playlist is set before the screen is built, so it is there when the screen connects.
		audio.setPlaylist(servicePlaylist(row));
		ActivityController<Audio73096> controller = Robolectric.buildActivity(Audio73096.class, intent).setup();
		// Delivers the starts the screen made while being set up.
		runServices();
		return controller;
	}

	/**
	 * The screen's playlist as the player holds it after an earlier visit: the shipped tracks (with
	 * a row, one more of that type and url), in state Stopped. The screen adopts it when it connects.
	 */
	private Playlist servicePlaylist(String[] row) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = ID;
		expander.ownerClassName = Audio73096.class.getName();
		// Without a row the shipped track arrays are used; with one, the two shipped tones plus a
		// third "Remote" row of the given type and URL are expanded.
		Playlist playlist = (row == null) ? expander.addTracks(app, R.array.Audio73096_track_files, R.array.Audio73096_track_titles,
				R.array.Audio73096_track_descriptions, R.array.Audio73096_track_types).build()
				: expander.expand(new String[] { "track1.wav", "track2.wav", row[1] }, new String[] { "Tone 1", "Tone 2", "Remote" },
						new String[] { "", "", "" }, new String[] { "asset", "asset", row[0] }).build();
		return playlist;
	}

	private void runServices() {
		runServices(app, audio, cache);
	}

	/** Delivers every service start the code made (IntentServices on this thread), until none is left. */
	static void runServices(Application app, AudioService audio, ServiceController<AudioCacheService> cache) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			// && binds tighter than ||: a start is skipped when it is an AudioCacheService start
			// with no action, or any start with the player's START action.
			if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
					|| "com.syteza.twiy6.audio.action.START".equals(intent.getAction())) {
				continue; // the bindings of the screen
			} else if (name.equals(AudioService.class.getName())) {
				// Player commands run directly on the service object setUp created, with startId
				// 1.
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.withIntent(intent).startCommand(0, 1);
			} else {
				try {
					// Any other start is an IntentService: a fresh instance is created and its
					// onHandleIntent runs on this thread.
					IntentService service = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get();
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					// onHandleIntent is protected in android.app.IntentService, another package,
					// so reflection needs setAccessible; the lookup there still reaches each
					// subclass's override.
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** The toolbar's options menu as the screen prepared it. */
	private static MenuItem menuItem(Activity screen, int id) {
		// The menu is rebuilt and the looper idled, so the checks and states the screen sets while
		// preparing it are current.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Long-presses the row and returns the item of the group from its context menu. */
	private static MenuItem contextItem(Activity screen, RecyclerView list, int position, int group) throws Exception {
		// A ContextMenu built from the hidden platform class by reflection, since the interface
		// cannot be instantiated.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		// The row's view fills the menu as a long press would, through the screen's context menu
		// code.
		DashboardActivityTest.rowAt(list, position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first item whose group matches is returned.
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	private static int tint(Activity screen, int id) {
		// Reads the tint color from the view's PorterDuff color filter.
		return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
