/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService. It also manages track caching through a bound AudioCacheService, and sets tracks
 * as ringtone, notification or alarm sounds through SetRingtoneService. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio73120_PlaylistManager, which
 * answers with local broadcasts that PlaylistManagerReceiver installs and hands to the service.
 * Playback state flows back through AudioServiceReceiver broadcasts and a once-a-second poller
 * into the seek bar, time labels, title and list rows. Shuffle and repeat modes are stored in
 * shared preferences and reapplied to the local playlist, the service and the icons. onStart binds
 * the services and registers the receivers, and onStop saves, unregisters and unbinds, so most
 * other methods expect to run between those two calls.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio73120 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();

	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog once
	 * and onPrepareDialog refills it on every show.
	 */
	static final private int DIALOG_TRACK_INFO = 2;
	static final private int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-as-sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * The value is a RepeatMode name() in the preferences file from getAppPreferences;
	 * getSavedRepeatMode turns it back with valueOf.
	 */
	private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Despite the key text, this key holds the ShuffleMode name written by setShuffleMode and read
	 * by getSavedShuffleMode.
	 */
	private static final String PREFERENCE_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; nearly every method checks it
	 * for null because the activity runs before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * These track-info fields are filled by fillTrackInfo, read by onPrepareDialog and carried
	 * across recreation through onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is pending; it is non-null from the context-menu request until
	 * the result or a cancel, and onCreate treats a restored value as a lookup to resume.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask2 trackInfoTask;
	/**
	 * URI of the last live stream whose lookup returned no info; isNewBadHtml compares against it
	 * so that stream is not queried again. Being volatile, a write made on another thread is
	 * visible to the others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
	 * that can be expanded.
	 */
	private boolean refreshPending;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoTask cacheJob;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds -1 until onCreate fills it from AppColors.getDefaultColor; the share paths use it to
	 * name a fallback title.
	 */
	int defaultTitleRes = -1;
	/**
	 * These two fields hold the sound type (1 to 3) and the track index across permission dialogs
	 * and the settings screen; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints only; applyThemeColors replaces both from the toolbar theme or the swatch
	 * colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * playerBound is true after connection and playerBinding after a bind request, so onStart does
	 * not bind twice and onStop unbinds even before the connection arrives.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it is tied to the main thread's looper; lookup callbacks post
	 * dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * consumed once by whichever of onServiceConnected or refreshTrackList runs first with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is read from the binder's reference, which may yield null;
			// refreshPlayerState and the later checks allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playerBound = true;

			// The UI is brought up to the service's state first, so the seek bar and title are
			// right before any auto-play starts.
			refreshPlayerState();

			// onStop stops the blinking, so a service found paused on this playlist restarts the
			// paused-time blink here.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A non-empty service playlist that is the same as ours is adopted, so both sides
			// share one instance with its current index and state. A different non-empty one is
			// left alone, and an empty or missing one is replaced by ours.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						TrackListAdapter trackListAdapter = (TrackListAdapter) recycler.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the intent wins over pendingAutoPlay, which would play
				// track 0; both are cleared so auto-play happens at most once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the last reference until onDestroy.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first, then the activity-named file is passed to
			// mergeAndDelete, so that file is merged into the selected one.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio73120_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheJob = null;
		}
	};

	// Toggles the current time view on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label's visibility and the flag, so two ticks make one blink;
			// nothing happens before the label has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position, updates the seek bar and label, and reschedules itself
	 * every 1000 ms only while the service still reports playing, so a pause or stop ends the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekPosition = audioService.getCurrentPosition();
			// A position of -1 means the service has none; the label then shows "0:00".
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				String time = formatTimeForDisplay(seekPosition);
				setCurrentTime(time);
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}
			boolean playingNow = audioService.isPlaying();
			if (playingNow) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item is forced into the toolbar with its icon; otherwise
		// it is removed so it never shows.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; its reference is stored so
		// startRefreshProgress and stopRefreshProgress can expand and collapse it, and a spinner
		// requested earlier starts now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries follow the saved modes rather than the playlist: SEQUENTIAL
		// checks "off" and any other shuffle mode checks "on".
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int shuffleMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatMenuItemId;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// ONE_TRACK and ALL_TRACKS have their own entries; OFF and any other value check
				// the "off" entry.
				switch (repeatMode) {
				case ONE_TRACK:
					repeatMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatMenuItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatMenuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatMenuItemId);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share:
			// Share text comes from the service when it has a track: the now-playing text, unless
			// empty or equal to the no-track string, plus the item URI when shareable. For title
			// "Song" and URI "u" that gives listening_to("Song") + " u". Without a service track
			// it uses the playlist's current item, and an empty result falls back to listening_to
			// with the default title.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				shareText = formatNowPlaying(audioItem);
			}
			String nowListeningTo = shareText;
			if (nowListeningTo.length() == 0) {
				String defaultTitle = AppColors.getColorName(this, defaultTitleRes);
				nowListeningTo = getString(R.string.listening_to, defaultTitle);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stopping goes through a started intent using the service's own stop action and
				// class rather than a direct call on the bound instance.
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the scroll position, then asks the playlist manager to rebuild the
			// playlist and starts the spinner; the result arrives as a PLAYLIST_EXPANDED or ERROR
			// broadcast.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio73120");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				recycler.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// Both shuffle entries leave handled false, so after the mode is set the item is also
		// offered to the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_all:
			// Repeat entries change the mode only when a playlist exists; with none they fall
			// through to the superclass unhandled.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	// Analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio73120_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		String activity = "Audio";
		return activity.toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present. For title "T", artist "A", no
	 * album and year "1999" it gives "T (A, 1999)". The URI is appended after a space when the
	 * item is shareable, and a missing title yields the URI alone. The result is always passed
	 * through the listening_to string, even when it is still empty.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			} else {
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indices, such as a row with no adapter position, are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);

			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio73120");
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands our playlist to the service and asks it to start at the playlist's current
		// index, or 0 without a playlist; the bound service's own action and class address the
		// intent.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio73120");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// While the service holds this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				// On
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Each tap advances the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// with a toast naming the new mode.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index; onContextItemSelected decodes both. The
		// ringtone entry needs a telephony device.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String shareText;
		Intent shareIntent;
		AudioItem audioItem;
		String defaultTitle;

		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// Groups 1 to 3 need write-settings access first; without it a dialog leads to the system
		// screen, and onActivityResult resumes the request with the stored type and index.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetAsSound(1, itemId);
				} else {
					startRingtoneWriteSettings(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSetAsSound(2, itemId);
				} else {
					startRingtoneWriteSettings(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSetAsSound(3, itemId);
				} else {
					startRingtoneWriteSettings(3, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				AudioItem sharedItem;
				if (playlist != null) {
					sharedItem = playlist.getItem(itemId);
					if (sharedItem != null) {
						// formatNowPlaying always wraps its text in listening_to, so this share
						// carries the item's details and shareable URI.
						shareText = formatNowPlaying(sharedItem);
						if (shareText.length() == 0) {
							defaultTitle = AppColors.getColorName(this, defaultTitleRes);
							shareText = getString(R.string.listening_to, defaultTitle);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						shareIntent = null;
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					shareIntent = null;
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Download-and-play: it builds a PendingIntent that starts AudioService PLAY for this
		// track and playlist, with a nested PendingIntent that reloads the saved playlist file. It
		// hands that to the cache service with the download, or sends it as AUTOPLAY_INTENT when
		// the service is not bound. Live streams and non-cacheable items are skipped.
		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next(),
					// because PendingIntents that differ only in extras would otherwise be matched
					// and reused by the system.
					int playRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
							Audio73120_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.syteza.twiy6.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Audio73120_PlaylistManager.createLoadIntent(this, "Audio73120_playlist.json");
					playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
					if (playPendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent serviceIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(serviceIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio73120");
				}
			}
			break;
		// Download only: the same bound-or-started split as group 11, with AUTOPLAY false and no
		// play intent.
		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadItem(audioItem.uri);
					} else {
						Intent serviceIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;
		// Cancelling a download needs the bound cache service; unbound, the request is dropped.
		case 13:
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio73120");
			break;
		// Pause and stop act only when the service plays this playlist and the chosen row is its
		// current track, so other rows cannot pause unrelated playback.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(shareIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(shareIntent);
			}
			break;
		// Restart from the beginning: the current track is seeked to 0, and any track's stored
		// cache progress is reset to 0 when the cache service is bound; rows are redrawn only when
		// one of these happened.
		case 18:
			if (audioService != null && playlist != null) {
				boolean onCurrentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (onCurrentSong) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					onCurrentSong = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						onCurrentSong = true;
					} else {
						onCurrentSong = false;
					}
				}
				if (onCurrentSong) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deleting a cached file uses the bound service when present and otherwise starts it with
		// a DELETE intent.
		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					} else {
						shareIntent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						shareIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
						startService(shareIntent);
					}
				}
			}
			break;
		// The item is stored for the lookup and the progress dialog shown; onPrepareDialog for
		// that dialog starts the actual lookup.
		case 6:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Before Android M no runtime write-settings grant exists, so this counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean writePermitted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writePermitted = Settings.System.canWrite(this);
		} else {
			writePermitted = true;
		}
		return writePermitted;
	}

	private void startRingtoneWriteSettings(int requestCode, int trackIndex) {
		// The type and index are stored before the dialog so onActivityResult can resume after the
		// settings screen. Cancel, back or any other button clears them.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.syteza.twiy6"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type (1 to 3) that requestSetAsSound passed in; a grant
		// resumes with the stored track index. Pending state is cleared whatever the result.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Second permission step after write-settings: it needs external-storage write access. Without
	 * it, it shows a rationale dialog or requests directly using the type as request code, and
	 * onRequestPermissionsResult finishes the job. With access it maps type 1, 2 or 3 to the
	 * RingtoneManager constant at once.
	 */
	private void requestSetAsSound(final int type, final int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio73120.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Refuses when external storage is not mounted, when the track is a live stream, or when a
	 * ringtone is asked for without telephony; otherwise it starts SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!externalStorageAvailable) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					String albumFolder = playlist.folder;
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", albumFolder);
					setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button id; back or outside
	 * touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Receives player broadcasts through the local broadcast manager while the activity is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback started from another playlist does not change this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
				String playStateName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
				intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playStateName);
				switch (playbackState) {
				// Preparing shows the pause button, stops blinking and resets progress, since the
				// new track has no position yet.
				case Preparing:
					if (audioService != null) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlayerState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// The seek bar is looked up again because onStop sets the field to null. A real
				// title is blanked, while the no-track text is kept.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so per-row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String time = formatTimeForDisplay(seekPosition);
					setCurrentTime(time);
				}
			} else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text that arrives while
				// the service is stopped and a real title is shown becomes blank instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playlist-manager results and installs the produced playlist into the list and the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playerChanged stays true only when a service exists and holds no playlist or one
			// that is the same as ours; it is false with no service or a different service
			// playlist.
			boolean playerChanged = true;
			if ("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playerChanged = false;
				}
				// A loaded playlist gets the saved modes, is synced and redrawn, then saved back
				// through the manager. It is handed to the service when playerChanged allows, and
				// the paused-state blink is restored.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist retrievedPlaylist = Audio73120_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null) {
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();
					if (playerChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerState();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the manager is asked to build one from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playerChanged = false;
				}
				// Same installation as a load, but no save here, because expandPlaylist already
				// asks the manager to save after expanding; the spinner stops whether or not a
				// playlist came back.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist retrievedPlaylist = Audio73120_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null) {
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (playerChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the spinner; save and load errors change nothing
				// here.
				String playlistStatusStr = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
				if (playlistStatusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusStr);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the playlist to the audio service, keeping the current track when the service already plays the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				// While the service's playlist does not match ours, the current track is carried
				// over; if the service holds an unrelated playlist, nothing is handed over at all.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the playing item;
					// otherwise the item is searched by equality, then by URI. For example,
					// service index 3 playing X, with X at index 5 in the new list, gives current
					// index 5.
					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and current index in this
	 * activity's own preferences; refreshTrackList scrolls back to the stored row.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION means no row is fully visible; it is stored as 0.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the activity
				// continues pausing or refreshing.
				editor.commit();
			}
		}
	}

	private void refreshTrackList() {
		if (recycler == null) {
			return;
		}
		// The adapter is created on the first call and afterwards only given the new playlist, so
		// the list keeps its adapter and layout manager.
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null) {
			adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73120);
			recycler.setAdapter(adapter);
		} else {
			TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		boolean playerChanged;
		if (playlist != null && audioService != null) {
			// Auto-play fires only if the service is stopped, or paused on a different playlist,
			// so playback of this playlist is not interrupted. The request is consumed either way.
			if (autoPlayTrack >= 0) {
				playerChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playerChanged)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				playerChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playerChanged)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.syteza.twiy6.Audio73120.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio73120_PlaylistManager.class);

		// The playlist built here has only its path, source, modes and owner; the manager service
		// fills the tracks from the four resource arrays, saves the result to the json file and
		// broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander tmpPlaylistExpander = new Playlist.PlaylistExpander(this);
		tmpPlaylistExpander.path = "Audio73120/playlist_490642_529499_73120";
		tmpPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		tmpPlaylistExpander.shuffleMode = getSavedShuffleMode();
		tmpPlaylistExpander.repeatMode = getSavedRepeatMode();
		String uniqueID = getClass().getName();
		tmpPlaylistExpander.ownerClassName = uniqueID;

		Playlist tempPlaylist = tmpPlaylistExpander.build();
		Audio73120_PlaylistManager.setCurrentPlaylist(tempPlaylist);
		expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73120_track_files);
		expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73120_track_titles);
		expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73120_track_descriptions);
		expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73120_track_types);
		expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73120_playlist.json");

		expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending lookup's item is saved so onCreate can see it and the re-shown progress dialog
		// can restart the lookup; the scroll offset is saved only while the info dialog is
		// showing.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The ownership test used throughout: the service must hold a playlist that isSamePlaylist
	 * accepts as ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Needs the bound cache service to resolve the file path; a null or empty name counts as
	 * missing.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private TextView getCurrentTimeView() {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		return currentTimeView;
	}

	private static String formatTimeForDisplay(int seconds) {
		return TimeFormatter.format(seconds);
	}

	private void setCurrentTime(String text) {
		TextView textView = getCurrentTimeView();
		if (textView != null) {
			textView.setText(text);
		}
	}

	private TextView getTotalTimeView() {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		return totalTimeView;
	}

	private void setTotalTime(String text) {
		TextView textView = getTotalTimeView();
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the transport is active and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean transportActive) {
		boolean thisPlaylistInTransport = transportActive && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylistInTransport) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylistInTransport) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the playlist cursor first, then reads the item through the adapter. It stops if the
	 * adapter has none or no service is bound, and otherwise hands the playlist to the service and
	 * starts PLAY for that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Dropping the cached title view makes the next getTrackTitleView look it up again.
		trackTitleView = null;
		// If the service is not bound yet, the play intent itself is used to bind;
		// onServiceConnected then refreshes the UI.
		if (!playerBound) {
			playerBinding = true;
			int flags = Context.BIND_AUTO_CREATE;
			bindService(intent, playerConnection, flags);
		} else {
			refreshPlayerState();
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon == null) {
			return;
		}
		// SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL and any
		// other mode reset the drawable with the inactive tint.
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Shuffles the local playlist. The service playlist is shuffled only when its order differs
	 * from ours, so an instance shared with the service is not shuffled twice. The mode is then
	 * saved to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusChangeMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsMatch = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!playlistsMatch) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (statusChangeMessage != null && statusChangeMessage.length() > 0) {
			showToast(statusChangeMessage);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable; ALL_TRACKS and ONE_TRACK take the active tint, and
	 * OFF or any other value the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView == null) {
			return;
		}
		switch (repeatMode) {
		case ALL_TRACKS:
			indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
			indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Updates the service, the playlist, the icon and the stored preference, in that order, so all
	 * four agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusChangeMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (statusChangeMessage != null && statusChangeMessage.length() > 0) {
			showToast(statusChangeMessage);
		}
	}

	/**
	 * A named preferences file, unlike getPreferences in saveListPosition, which is private to
	 * this activity class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.syteza.twiy6.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, so valueOf yields a mode whenever preferences exist. The
	 * playlist, the service and finally OFF serve as fallbacks when getAppPreferences returns
	 * null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeName = prefs.getString(PREFERENCE_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeName = prefs.getString(PREFERENCE_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Without the menu item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The playlist is passed to the manager service through its static current-playlist slot,
	 * which must be set before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.syteza.twiy6.Audio73120.PlaylistManager.action.SAVE", null, this, Audio73120_PlaylistManager.class);
		saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73120_playlist.json");
		Audio73120_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Does nothing until the time label has been looked up; otherwise it stops the blinker and
	 * leaves the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio73120_activity_title);

		// The controls layout is inflated into the stub; with an inflated id of NO_ID the inflated
		// view keeps the id from its own layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppColors.getDefaultColor(this);
		}

		// restoringInstance becomes true when a lookup was pending at recreation; that, like a
		// showing info dialog, makes the load below use a max age of 0.
		boolean restoringInstance = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringInstance = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// If the manager is already loading or expanding, no new request starts here; a fresh
		// start only works out whether the playlist is expandable, and a running expansion shows
		// the spinner.
		if (Audio73120_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio73120_track_types, R.array.Audio73120_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio73120_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			// Expandable playlists are loaded from the saved json with a maximum age of 86400000
			// ms, which is 24 hours. The others are built at once from the resource arrays and
			// shown directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73120_track_types, R.array.Audio73120_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				long maxAge;
				if (showingTrackInfo || restoringInstance) {
					maxAge = 0L;
				} else {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander tmpPlaylistExpander = new Playlist.PlaylistExpander(this);
				tmpPlaylistExpander.path = "Audio73120/playlist_490642_529499_73120";
				tmpPlaylistExpander = tmpPlaylistExpander.addTracks(this, R.array.Audio73120_track_files,
					R.array.Audio73120_track_titles, R.array.Audio73120_track_descriptions,
					R.array.Audio73120_track_types);
				tmpPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tmpPlaylistExpander.shuffleMode = getSavedShuffleMode();
				tmpPlaylistExpander.repeatMode = getSavedRepeatMode();
				String uniqueID = getClass().getName();
				tmpPlaylistExpander.ownerClassName = uniqueID;

				playlist = tmpPlaylistExpander.build();

				refreshTrackList();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Sets activeColor from the given colour, or from the toolbar theme's text colour when it is
	 * -1, then derives inactiveColor from it. Transport controls and labels get the active tint;
	 * the shuffle and repeat icons get the inactive tint until their update methods run.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor != -1) {
			activeColor = primaryColor;
		} else {
			int baseThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (baseThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseThemeId));
				activeColor = primaryColor;
			}
		}

		inactiveColor = activeColor;
		int baseThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (baseThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, baseThemeId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A swatch of -1 leaves the control panel background unchanged, but the title colour is
		// still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPanel != null) {
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Audio73120.DIALOG_TRACK_INFO:
			// The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
			// can reach its fields and scroll view.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case Audio73120.DIALOG_GETTING_TRACK_INFO:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and discards the dialog, so a
			// later request builds a fresh one.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return loadingDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		View header;
		View line;
		switch (id) {
		case Audio73120.DIALOG_TRACK_INFO:
			// Each section (artist, album, year, the trackInfoShoutcast details, description)
			// shows its heading, rule and text only when its value is non-empty; a missing title
			// shows the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					text.setText(title);
				}

				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll runs it after layout, so the saved offset applies
							// to measured content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case Audio73120.DIALOG_GETTING_TRACK_INFO:
			// The lookup starts here, so it also restarts when the dialog is re-shown after
			// recreation. For a live stream it queries the URI unless that URI last returned
			// nothing; then it shows empty info at once.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isLiveStream = item.type.isLiveStream();
				if (isLiveStream) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;

						TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback() {
							@Override
							public void onTrackInfo(StreamInfo result) {
								// A null result records the URI as lastBadHtml, so the next
								// request for that stream skips the query.
								if (result == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}

							@Override
							public void onCanceled() {
								trackInfoTask = null;
								trackInfoItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						};

						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback() {
						@Override
						public void onTrackInfo(StreamInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onCanceled() {
							trackInfoTask = null;
							trackInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					};

					// Bundled assets are read through a file descriptor, with the playlist folder
					// prefixed when present: folder "f" and URI "a.mp3" open "f/a.mp3". Other
					// items go to StreamInfoTask.
					boolean assetInfoTask = item.isAsset();
					if (assetInfoTask) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filePath = item.uri;
							String dataFolder = playlist != null ? playlist.folder : null;
							boolean hasDataFolder = dataFolder != null && !"".equals(dataFolder);
							if (hasDataFolder) {
								filePath = dataFolder + "/" + filePath;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException ioe) {
							ioe.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showToast(getString(R.string.error_trying_to_get_track_info));
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without an item there is nothing to look up; the dialog is removed through the
				// handler and the failure is reported to analytics.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							String message = getString(R.string.error_trying_to_get_track_info);
							showToast(message);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String details;
		// StreamInfo.empty() is compared by reference, so only that exact instance or null counts
		// as no info. With info, a song title is appended after a blank line, for example "Radio"
		// and "Tune" give "Radio", an empty line, then "Tune", and status, listener counts and
		// bitrate fill the details. Artist, album and year are always blank.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + info.getSongTitle()
				: item.title;
			details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
				+ lineSeparator
				+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Discarding the managed dialog makes the next showDialog build it again through
	 * onCreateDialog.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Pending state is cleared at once. The dialog swap runs on the main thread: the progress
	 * dialog goes, the fields are filled, the scroll is reset and the info dialog shows. The
	 * analytics label reads lastBadHtml after the callback may have set it.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					String statusName = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Audio", "Show Track Info", statusName);
				}
			});
		}
	}

	/**
	 * A null URL counts as not new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		// Saving the scroll position on every pause lets refreshTrackList restore it after
		// recreation.
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so its callback does not act after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and the
	 * service's playback; activity must be set before execute. It returns whether any record
	 * changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio73120 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean viewNeedsRefresh = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// connected holds the wifi check and network the general connectivity check; only
				// connected decides whether cached files still count.
				boolean connected = NetworkState.isWifi();
				boolean network = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.cached) {
									// A cached item stays cached only while on wifi with its file
									// present. A DOWNLOADED item without the flag is flagged when
									// the file is there on wifi, and otherwise reset to NONE.
									if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(itemUri, false);
										viewNeedsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (connected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									viewNeedsRefresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading once any network is up; an item
								// still marked PLAYING or STREAMING that is not the one now
								// playing becomes STOPPED.
								if (network && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisList || !isNowPlaying)) {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									viewNeedsRefresh = true;
								}
							}
							// The now-playing item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (playingThisList && isNowPlaying) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									newState = null;
								}
								if (newState != null) {
									activity.cacheService.setItemStatus(itemUri, newState);
									viewNeedsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file reconciliation runs, and playback
					// states are left as they are.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.cached) {
									if (connected && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (connected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								viewNeedsRefresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(viewNeedsRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean viewNeedsRefresh = (Boolean) result;
			// A cancelled task or an unchanged result leaves the list alone.
			if (!isCancelled() && viewNeedsRefresh && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void refreshPlayerState() {
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When the service holds this playlist and has a track, the bar's max is the duration and
		// the title is refreshed if none or the no-track text is showing. A duration or position
		// of -1 shows "0:00", and the poller starts if playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String displayText = audioService.getNowPlayingText();
					setTrackTitle(displayText);
				}
				int seekPosition = audioService.getCurrentPosition();
				String time;
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					time = formatTimeForDisplay(seekPosition);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? formatTimeForDisplay(duration) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on every refresh; only user drags seek the service, and the
			// time label follows the drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = formatTimeForDisplay(progress);
							setCurrentTime(time);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Not our playlist or no service: the transport is reset to an idle no-track display
			// and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			String noTrack = getString(R.string.no_track);
			setTrackTitle(noTrack);

			stopBlinking();

			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager service reads the json file and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the max age in milliseconds goes along with the request.
	 */
	private void loadPlaylist(long expirationMillis) {
		Intent loadIntent = new Intent("com.syteza.twiy6.Audio73120.PlaylistManager.action.LOAD", null,
			this, Audio73120_PlaylistManager.class);
		loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73120_playlist.json");
		loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(loadIntent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentCheck.isReachable(this, "material");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The cache bind made on each start is matched by the unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		playMode = PodcastPreferences.getPlayerType(this);

		// playerBinding blocks a second bind while one is pending; the START intent binds and may
		// create the service.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager once per start; onStop
		// unregisters them and sets the fields back to null.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.syteza.twiy6.Audio73120.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows the state known before the service connects; onServiceConnected refreshes it
		// again.
		refreshPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio73120_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding happens once a bind was requested, even if it has not connected yet.
		if (playerBound || playerBinding) {
			// Both flags are cleared so the next onStart binds afresh.
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped here and looked up again through their getters or
		// refreshPlayerState after restart.
		trackTitleView = null;
		seekBar = null;
		// The blinking stops; onServiceConnected starts it again when paused.
		stopBlinking();

		stopRefreshProgress();
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: with the grant, the stored request continues to the
		// storage-permission step; without it, the pending state is cleared.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestSetAsSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On restart an expandable playlist is refreshed by the manager's last status: EXPANDED
		// expands again and SAVED reloads the file with the one-day max age.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus expansionStatus = Audio73120_PlaylistManager.readStatus(this);
			if (expansionStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expansionStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		int sIdentifier;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			sIdentifier = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			sIdentifier = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			sIdentifier = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(sIdentifier);
	}

	/**
	 * One Toast is reused so a new message replaces the shown text instead of queueing; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText mirrors the shown title; it is saved in the instance state, and other methods
	 * compare it with the no-track string to decide whether to overwrite it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		TextView textView = getTrackTitleView();
		if (textView != null) {
			textView.setText(title);
		}
	}

	private TextView getTrackTitleView() {
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		return trackTitleView;
	}
}
