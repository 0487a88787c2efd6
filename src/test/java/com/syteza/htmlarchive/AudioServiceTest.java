/*
 * Tests AudioService by calling its onStartCommand with the screens' intents and then draining the
 * main looper, so that posted work and local broadcasts land before each assertion. A receiver
 * registered in setUp records every matching broadcast, in order, into one shared list. states()
 * and last() read that list back. finishTrack moves the shadow clock past the registered track
 * duration, which lets the player's completion drive the advance. The same receiver also records
 * the results of SetRingtoneService, so the ringtone and error paths are checked against the same
 * list.
 */
package com.syteza.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService with the intents the audio screens send (bound through ServiceBinder, the
 * playlist handed over first) and listens to its local broadcasts as the screens do. MediaPlayer
 * is Robolectric's shadow: every track's data source is registered with a duration. Asset
 * descriptors and MediaStore streams need surefire's argLine to hold
 * --add-opens java.base/java.io=ALL-UNNAMED (Robolectric moves FileDescriptor fields on JDK 17).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Serves as the playlist id and also as the asset folder: the first test opens ID +
	 * "/track2.wav" and the download test saves and reloads a playlist under this id.
	 */
	private static final String ID = "Audio73096/playlist_490642_529499_73096";
	/**
	 * The class that the notification's content intent must target; fileList and the first test
	 * set it as the playlist's ownerClassName.
	 */
	private static final String OWNER = "com.syteza.htmlarchive.Audio73096";
	/**
	 * Milliseconds registered for every data source, so getDuration returns it and finishTrack
	 * waits 10 ms longer to reach the end.
	 */
	private static final int DURATION = 3000;

	private Application app;
	/**
	 * Holds each received broadcast in arrival order; it empties only where a test clears it
	 * before the step it checks.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	/**
	 * Taken from the binder's serviceReference, as the screens take it, and then called directly
	 * by the helpers.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// The five player broadcast actions share one prefix; last() rebuilds the full action from
		// the suffix alone.
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.syteza.twiy6.broadcast." + action);
		}
		// The ringtone service's two outcomes go to the same list, so the ringtone test can read
		// the action of the last entry.
		filter.addAction("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it, while
		// broadcasts without categories still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Bound as the screens bind it: the START action, then the binder's service reference.
		Intent start = new Intent("com.syteza.twiy6.audio.action.START", null, app, AudioService.class).putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
		// create() runs only onCreate; the START intent is used next by onBind.
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
		// Drains whatever the creation and the bind posted, so each test starts with an empty main
		// queue.
		idle();
	}

	/** The screen's list of asset tracks plays a chosen track: Preparing, then Playing, in the foreground. */
	@Test
	public void playsTheChosenAssetTrack() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = ID;
		expander.ownerClassName = OWNER;
		// path and ownerClassName must be set before addTracks, which reads the four parallel
		// resource arrays into items.
		Playlist playlist = expander.addTracks(app, R.array.Audio73096_track_files, R.array.Audio73096_track_titles,
				R.array.Audio73096_track_descriptions, R.array.Audio73096_track_types).build();
		// The asset's descriptor becomes the data source the service opens:
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The descriptor is opened only for its start offset; the transform set above turns the
		// service's own descriptor into "asset@<offset>", so the key registered here is the one
		// the shadow player looks up.
		AssetFileDescriptor asset = app.getAssets().openFd(ID + "/track2.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		asset.close();

		// Index 1 is the second entry, track2.wav, whose title is "Tone 2".
		play(playlist, 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Tone 2", service.getNowPlayingText());
		assertEquals("Tone 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT"));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(service.hasTrack() && !service.isStreaming());
		assertEquals(DURATION, service.getDuration());
		assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(1)));
		// Advancing 1100 ms while playing lets the periodic position update run, so the last
		// reported position is at least 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(last("POSITION_CHANGED").getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", -1) >= 1000);

		// Recorded when the service went to the foreground; its content intent must reopen the
		// owner screen and carry the fromNotification flag.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OWNER, reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausesResumesAndStops() {
		Playlist playlist = fileList("list/a", 2);
		play(playlist, 0);
		send("com.syteza.twiy6.audio.action.PAUSE");
		assertTrue(service.isPaused());
		// PLAY without a track index resumes:
		send("com.syteza.twiy6.audio.action.PLAY");
		assertTrue(service.isPlaying());
		// The stop action string comes from the service itself, as for next and previous below.
		send(service.getStopAction());
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		// After a stop the service reports -1 as the current position, not 0.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Next, previous and the advance at the end of a track under each repeat and shuffle mode. */
	@Test
	public void nextPreviousAndAdvanceFollowTheModes() {
		// Three tracks give a first, a middle and a last track for the wrap and stop cases.
		Playlist playlist = fileList("list/b", 3);
		// Repeat OFF: next and previous move; the end of the last track stops.
		play(playlist, 0);
		send(service.getNextAction());
		assertPlaying(playlist, 1);
		send(service.getPreviousAction());
		assertPlaying(playlist, 0);
		// Under OFF, the end of track 0 advances to track 1.
		finishTrack();
		assertPlaying(playlist, 1);
		play(playlist, 2);
		finishTrack();
		assertTrue(service.isStopped());
		// Stopping at the end leaves the current index on the last track.
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK repeats at the end; a manual next still moves.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(playlist, 1);
		// Cleared so that states() shows only the replay, which must be exactly Preparing then
		// Playing.
		broadcasts.clear();
		finishTrack();
		assertPlaying(playlist, 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		send(service.getNextAction());
		assertPlaying(playlist, 2);

		// ALL_TRACKS wraps both ways.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The service writes the mode through to the playlist object the test holds, so both sides
		// share one state.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// The manual next left track 2 playing; its end wraps to 0, and previous from 0 wraps back
		// to 2.
		finishTrack();
		assertPlaying(playlist, 0);
		send(service.getPreviousAction());
		assertPlaying(playlist, 2);

		// SHUFFLE: the screen reorders the shared list; the service plays each track once in that order.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle reorders the shared list in place, so getUri(i) afterwards gives the shuffled
		// order the service must follow.
		playlist.shuffle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		play(playlist, 0);
		List<String> played = new ArrayList<>();
		// With repeat OFF, playback stops after the last track, which ends the loop; one iteration
		// per track means three entries.
		while (service.isPlaying()) {
			played.add(service.getCurrentItem().uri);
			finishTrack();
		}
		assertEquals(Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)), played);
		assertEquals(3, new HashSet<>(played).size());
	}

	/** The PLAY a finished download fires, for a playlist the service does not hold: the manager loads it first. */
	@Test
	public void playAfterDownloadLoadsThePlaylistFirst() throws Exception {
		// The service first holds a different playlist, so a PLAY naming ID has to load it through
		// the manager.
		play(fileList("list/other", 1), 0);
		Playlist downloaded = fileList(ID, 3);
		// Saved under the same file name the load intent below names, so the manager reads this
		// list.
		new Playlist.PlaylistLoader(downloaded).save(app, "Audio73096_playlist.json");
		Intent play = new Intent("com.syteza.twiy6.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", 2);
		play.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
		play.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", ID);
		play.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73096_PlaylistManager.getActionPrefix());
		play.putExtra("com.syteza.twiy6.extra.TITLE", "Track 3");
		play.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
				Audio73096_PlaylistManager.createLoadIntent(app, "Audio73096_playlist.json"), 0));
		broadcasts.clear();
		service.onStartCommand(play, 0, 9);
		idle();
		// Until the manager answers, the service stays in Preparing and shows the TITLE extra as
		// its now-playing text.
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals("Track 3", service.getNowPlayingText());

		// The manager runs the LOAD the service sent:
		Intent load = shadowOf(app).getNextStartedService();
		// Other started services are skipped until the one addressed to the playlist manager is
		// found.
		while (!Audio73096_PlaylistManager.class.getName().equals(load.getComponent().getClassName())) {
			load = shadowOf(app).getNextStartedService();
		}
		// onHandleIntent is called directly, so the load runs synchronously before the idle that
		// delivers its result.
		Robolectric.buildService(Audio73096_PlaylistManager.class).create().get().onHandleIntent(load);
		idle();
		assertEquals(ID, service.getPlaylist().id);
		assertPlaying(service.getPlaylist(), 2);
		// The first Preparing comes from the request itself; the second comes when the loaded
		// track 2 is prepared.
		assertEquals(Arrays.asList("Preparing", "Preparing", "Playing"), states());
	}

	@Test
	public void setsRingtoneNotificationAndAlarm() throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander(ID, "Tones").expand(new String[] { "track1.wav" },
				new String[] { "Tone 1" }, new String[] { "" }, new String[] { "asset" }).build();
		// The three arrays are indexed together: entry i holds the ringtone type, its storage
		// folder and its MediaStore flag column.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			Intent intent = new Intent(app, SetRingtoneService.class);
			intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
			intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", types[i]);
			Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
			idle();
			// The newest broadcast must be RINGTONE_SET; an ERROR in its place fails here.
			assertEquals("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertNotNull(sound);
			try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals("track1.wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
				assertEquals(folders[i] + "/", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
				for (String flag : flags) {
					// Only the flag for the current type is 1. For i = 1, IS_NOTIFICATION is 1
					// while IS_RINGTONE and IS_ALARM are 0; the flag name is the failure message.
					assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndex(flag)));
				}
			}
			try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
				byte[] buffer = new byte[4096];
				int size = 0;
				// Counts the bytes of the stored copy in 4096-byte reads; the total must equal the
				// expected length of track1.wav.
				for (int n; (n = copy.read(buffer)) != -1;) {
					size += n;
				}
				assertEquals(2444, size);
			}
		}
	}

	/** A track that cannot be opened (a missing asset) ends in Stopped and an ERROR broadcast. */
	@Test
	public void reportsAnErrorForATrackThatCannotBeOpened() {
		// missing.wav is absent from the asset folder, so opening it fails.
		Playlist playlist = new Playlist.PlaylistExpander(ID, "Tones").expand(new String[] { "missing.wav" },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build();
		play(playlist, 0);
		assertTrue(service.isStopped());
		// The message is "Unable to play " followed by the track's title.
		assertEquals("Unable to play Missing", last("ERROR").getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE"));
	}

	/** A list of "audio" tracks whose files' data sources are registered with the shadow player. */
	private Playlist fileList(String id, int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			// Builds a path in the cache dir from the id with slashes replaced: "list/a" and i = 0
			// give "list_a_1.mp3". No file is written; only the path is registered with the shadow
			// player.
			files[i] = new File(app.getCacheDir(), id.replace('/', '_') + "_" + (i + 1) + ".mp3").getAbsolutePath();
			titles[i] = "Track " + (i + 1);
			types[i] = "audio";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test list");
		expander.ownerClassName = OWNER;
		// The descriptions are left as an array of nulls.
		return expander.expand(files, titles, new String[count], types).build();
	}

	/** The screen's playTrack(i): select, hand over, then PLAY with the index. */
	private void play(Playlist playlist, int index) {
		// Sets the index, hands the playlist over, resets startIndex and turns off auto-resume,
		// then sends PLAY with TRACK_INDEX, as a screen would.
		playlist.setCurrentIndex(index);
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoResume(false);
		Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
		intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private void send(String action) {
		service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
		idle();
	}

	private void finishTrack() {
		// Waiting 10 ms past DURATION makes the shadow player reach the end and fire completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
	}

	private void assertPlaying(Playlist playlist, int index) {
		assertEquals(index, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// While playing, the now-playing text is the track's title.
		assertEquals(playlist.getItem(index).title, service.getNowPlayingText());
	}

	/**
	 * Keeps the STATE extras in arrival order, repeats included, so tests can compare whole
	 * sequences.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.syteza.twiy6.extra.STATE"));
			}
		}
		return states;
	}

	private Intent last(String name) {
		// Scans backwards so that the most recent broadcast of that action is returned.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (("com.syteza.twiy6.broadcast." + name).equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		// Raising AssertionError fails the calling test when no such broadcast was received.
		throw new AssertionError("no " + name + " broadcast");
	}

	private static void idle() {
		// Runs the main-looper tasks that are due now, without moving the clock; only finishTrack
		// and the idleFor calls move time forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
