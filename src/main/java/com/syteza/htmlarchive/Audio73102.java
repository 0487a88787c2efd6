package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity is its own click listener for the control buttons, and it is also the track click
 * and context menu listener for the TrackListAdapter that refreshPlaylistAdapter creates.
 */
public class Audio73102 extends AndromoActivity implements View.OnClickListener,
                                                                TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{

	private static boolean defaultFlag = true;
	
	/**
	 * Static, so one checker serves every instance of this activity; it is read only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Assigned in onCreate; onStart and onStop register and unregister all three receivers through
	 * it, so onCreate must have run before either of them.
	 */
	private LocalBroadcastManager localBroadcast;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's working copy of the playlist. onServiceConnected may swap it for the
	 * service's copy, and PlaylistManagerReceiver replaces it with whatever the manager loaded or
	 * expanded.
	 */
	private Playlist playlist;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	/**
	 * Last text given to setTrackTitle, even when the title view was missing. It is saved as
	 * StatusText, and it is compared with the no_track string to decide whether a title still has
	 * to be filled in or blanked.
	 */
	private String statusText;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; start/stopRefreshAnimation fall back
	 * to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * -1 means not yet chosen; onCreate replaces it with the app default, and the share actions
	 * use its colour name as fallback text.
	 */
	int accentColor = -1;

	/**
	 * startProgressWhenReady records a refresh animation requested before the menu existed;
	 * needRefreshAction decides whether the menu keeps its refresh item at all.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * playFromStart asks refreshPlaylistAdapter or onServiceConnected to play track 0 once;
	 * playlistExpandable decides whether the manager is used and whether onStop saves the
	 * playlist.
	 */
	private boolean playlistExpandable, playFromStart;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, or -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistAdapter acts on it first resets it to -1, so it fires
	 * once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Created with the activity on the main thread, so runnables posted by the track info
	 * callbacks run on the UI thread, where dialogs and toasts may be touched.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Name of the shared preferences file used by getPrefs for the shuffle and repeat modes; the
	 * three keys after REPEAT_MODE_PREF live instead in the activity's getPreferences file.
	 */
	private static final String PREFS = "com.syteza.twiy6.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String LIST_INDEX_PREF = "listIndex";
	/**
	 * File name handed to the playlist manager for every save, load and expand request, so all
	 * three work on the same JSON copy.
	 */
	private static final String PLAYLIST_JSON_FILE = "Audio73102_playlist.json";
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean blinkVisible = false;
	
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	/**
	 * serviceBindRequested is set as soon as bindService is called and serviceBound only once the
	 * connection arrives; onStart binds only when both are false and onStop unbinds when either is
	 * true.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Request in flight for setting a sound, kept across the settings screen and permission
	 * dialogs; pendingRequestCode is 1, 2 or 3 and pendingSoundType holds the track index that
	 * onContextItemSelected passed. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingSoundType = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int lastRotation = -1;
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoYear, trackInfoAlbum;
	String trackInfoArtist, trackInfoDescription, trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask2 pendingTrackInfoTask;
	private CacheSyncTask cacheSyncTask;
	private TrackInfoTask cachedInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * Written by onBadHtml and restored from saved state; isNewHtml treats an item whose uri
	 * equals it as having no usable info, so onPrepareDialog does not fetch it again.
	 */
	volatile String lastBadHtml;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick repeated announcements replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting colours for the controls until applyThemeColors replaces both, which onCreate does
	 * before any indicator is drawn.
	 */
	private int activeIconColor = -536870913, inactiveIconColor = -536870913;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareItem = true;
	/**
	 * Playback service connection. On connect it adopts or hands over the playlist, runs any
	 * one-time auto-play, and redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder holds a reference whose get() can return null, which is why every later
			// use checks audioService.
			Audio73102.this.audioService =
			  (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio73102.this.serviceBound = true;
			Audio73102.this.updatePlayerUi();
			
			// Restarts the blinking time display when the service was left paused on this
			// playlist, as the Paused broadcast would have done.
			if(Audio73102.this.audioService != null && Audio73102.this.isPlayingCurrentPlaylist() &&
			  Audio73102.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}
			
			// see if we need to load a new playlist
			if(Audio73102.this.playlist != null && Audio73102.this.audioService != null)
			{
				final Playlist playlist = Audio73102.this.audioService.getPlaylist();

				// An empty service receives this activity's playlist. If the service already holds
				// the same playlist, the activity adopts the service's copy instead, so the
				// current index and state shown match what is playing, and the adapter is pointed
				// at that copy.
				if(playlist == null || playlist.size() == 0)
				{
					Audio73102.this.audioService.setPlaylist(Audio73102.this.playlist);
					Audio73102.this.audioService.startIndex = 0;
					Audio73102.this.audioService.setAutoResume(false);
				}
				else if(Audio73102.this.playlist.isSamePlaylist(playlist))
				{
					// use the service's copy of this playlist
					Audio73102.this.playlist = playlist;
					Audio73102.this.audioService.startIndex = 0;
					Audio73102.this.audioService.setAutoResume(false);

					final TrackListAdapter adapter =
					  (TrackListAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}
				// autoPlayTrack wins over playFromStart; both are cleared here so a later rebind
				// does not restart playback.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFromStart = false;
				}
				else if(playFromStart)
				{
					playTrack(0);
					playFromStart = false;
				}
			}
			// Redrawn after binding because the loaders can fall back to the playlist or the
			// now-bound service.
			final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIndicator(shuffleMode);

			final Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy sets it to null.
			Audio73102.this.serviceBound = false;
		}
	};
	/**
	 * Cache service connection; on connect it selects the shared cache file and then merges this
	 * activity's own cache file into it and deletes that file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			Audio73102.this.audioCacheService =
			  (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio73102.this.cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio73102_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			Audio73102.this.cacheBound = false;
			Audio73102.this.cachedInfoTask = null;
		}
	};
	/**
	 * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when the key is missing.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		final SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if(preferences != null)
		{
			final String sModeStr = preferences
			  .getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf never returns null (it throws IllegalArgumentException on an unknown name),
			// so the fallbacks below apply only when getPrefs returns null.
			shuffleMode = Playlist.ShuffleMode.valueOf(sModeStr);
		}
		// Fallback order is the activity's playlist, then the service, then SEQUENTIAL.
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else // no more options
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Same scheme as loadShuffleMode: persisted value with OFF as default, then playlist, then
	 * service, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		final SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if(preferences != null)
		{
			final String rModeStr = preferences
			  .getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(rModeStr);
		}
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else // no more options
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Each run flips the current-time view between visible and invisible, making the time blink
	 * while paused; stopBlinking stops it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView
				  .setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Stores the first fully visible row (0 when none), the playlist's player state name and its
	 * current index in the activity's own preferences; refreshPlaylistAdapter reads the row back
	 * to restore the scroll position.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when the list is empty or no row is fully visible, and 0
			// keeps the stored value a valid position.
			if(index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				final SharedPreferences.Editor ed = preferences.edit();
				if(ed != null)
				{
					ed.putInt(LIST_INDEX_PREF, index);

					if(playlist != null)
					{
						ed.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						ed.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause or the
					// refresh action continues.
					ed.commit();
				}
			}
		}
	}

	// determine if the current playlist is the playlist the service is playing
	private boolean isPlayingCurrentPlaylist()
	{
		// False whenever either side is missing, so callers may rely on audioService being
		// non-null when this returns true.
		return(audioService != null && playlist != null &&
		  playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Selects the track, then starts the service with the play action and the TRACK_INDEX extra;
	 * if the connection is not up yet, it binds with the same intent so onServiceConnected will
	 * refresh the controls.
	 */
	private void playTrack(final int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter, so recyclerView must already exist and have an adapter;
		// otherwise only the index changes and nothing plays.
		final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// play the playlist
			final Intent i = new Intent(audioService.getPlayAction(), null, this,
			  audioService.getClass());
			i.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
			startService(i);
			// Dropping the cached title view makes updatePlayerUi call setTrackTitle
			// unconditionally, so the new track's now-playing text replaces the old title.
			titleView = null;
			// Marking the bind as requested keeps onStart from binding a second time before the
			// connection arrives.
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}
	/**
	 * Rebuilds the whole control bar from the service. It is enabled only while the service plays
	 * this playlist, and otherwise it resets everything to "0:00" and no_track, stops blinking and
	 * redraws the rows.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// Seek bar maximum and progress are in the same units as getDuration and
			// getCurrentPosition, and -1 from either is shown as "0:00".
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				String curText = "";
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// ensure that we have a title
					if(titleView != null)
					{
						// With a title view present, the text is replaced only when no title or
						// the no_track placeholder is showing, so an error message set by the
						// receiver stays.
						if(statusText == null || statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
					}
					else
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int temp = audioService.getCurrentPosition();
					if(temp != -1)
					{
						seekBar.setProgress(temp);
						curText = TimeFormatter.format(temp);
					}
					else
					{
						seekBar.setProgress(0);
						curText = "0:00";
					}
					setCurrentTimeText(curText);
					final int total = audioService.getDuration();
					curText = (total != -1 ? TimeFormatter.format(total) :
					               "0:00");
					setTotalTimeText(curText);
					if(audioService.isPlaying())
					{
						// Starts the once-a-second loop; progressUpdater keeps re-posting itself
						// while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only on this playlist; the time label follows the
				// thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seekBar,
					  final int progress, final boolean fromUser)
					{
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar)
					{
					}
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar)
					{
					}
				});
				// The listener is replaced on each call, so only the latest one is active.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled because seeking here would move a different playlist's track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				String totalText = "0:00";
				setTotalTimeText(totalText);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Lazily finds and caches the view; if the layout has no such view, the call does nothing.
	 */
	private void setCurrentTimeText(final String timeStr)
	{
		if(currentTimeView == null)
		{
			currentTimeView =
			  (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTimeText(final String timeStr)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeStr);
		}
	}
	private void setTrackTitle(final String title)
	{
		// Recorded before the view lookup, so the saved state keeps the title even while the view
		// is absent.
		statusText = title;
		if(titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(title);
		}
	}
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, persists the mode and shows the optional announcement.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode,
	                            final String announceText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service copy is handled apart from the activity's, because the two fields may or may
		// not hold the same object.
		Playlist aPlaylist = null;
		if(audioService != null)
		{
			aPlaylist = audioService.getPlaylist();
		}

		if(aPlaylist != null)
		{
			aPlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service copy is shuffled only when hasSameOrder says it differs from the
				// activity's order, which avoids a second shuffle when the activity's playlist was
				// just shuffled and the service copy already matches.
				boolean doShuffle = true;
				if(playlist != null)
				{
					doShuffle = !aPlaylist.hasSameOrder(playlist);
				}

				if(doShuffle)
				{
					aPlaylist.shuffle();
				}
			}
		}


		updateShuffleIndicator(mode);

		// Persisted so loadShuffleMode, the menu radio items and the indicator agree after a
		// restart.
		final SharedPreferences preferences = getPrefs();
		if(preferences != null)
		{
			final SharedPreferences.Editor ed = preferences.edit();
			if(ed != null)
			{
				ed.putString(PLAYLIST_MODE_PREF, mode.name());
				ed.commit();
			}
		}
		if(announceText != null && announceText.length() > 0)
		{
			showToast(announceText);
		}
	}
	/**
	 * Sets the service first, then the local playlist, then redraws and persists, mirroring
	 * setShuffleMode without any reordering.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode,
	                           final String announceText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		final SharedPreferences preferences = getPrefs();
		if(preferences != null)
		{
			final SharedPreferences.Editor ed = preferences.edit();
			if(ed != null)
			{
				ed.putString(REPEAT_MODE_PREF, mode.name());
				ed.commit();
			}
		}
		if(announceText != null && announceText.length() > 0)
		{
			showToast(announceText);
		}
	}
	/**
	 * SEQUENTIAL resets the shuffle icon and dims it, SHUFFLE keeps the current icon and tints it
	 * with the active colour, and any other value is reset and dimmed.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode)
	{
		final ImageButton shuffleView =
		  (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			boolean handled = true;
			int color;
			// SRC_IN tinting replaces the drawable's colour while keeping its shape.
			switch(playlistMode)
			{
				case SEQUENTIAL:
					color = inactiveIconColor;
					shuffleView.setImageDrawable(getResources()
					                                .getDrawable(
					                                  R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = activeIconColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources()
					                                .getDrawable(
					                                  R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					handled = false;
					break;
			}
			if(handled)
			{
				shuffleView.setColorFilter(color,
				  PorterDuff.Mode.SRC_IN);
			}
			else
			{
				shuffleView.setColorFilter(inactiveIconColor,
				  PorterDuff.Mode.SRC_IN);
			}
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat icon;
	 * ONE_TRACK and ALL_TRACKS get the active colour and OFF the inactive one.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode playlistMode)
	{
		final ImageView repeatView =
		  (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			boolean handled = true;
			int color = inactiveIconColor;
			// color starts as the inactive colour, so any case that does not set it falls back to
			// dimmed.
			switch(playlistMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources()
					                               .getDrawable(
					                                 R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources()
					                               .getDrawable(
					                                 R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources()
					                               .getDrawable(
					                                 R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				default:
					repeatView.setImageDrawable(getResources()
					                               .getDrawable(
					                                 R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveIconColor,
					  PorterDuff.Mode.SRC_IN);
					handled = false;
					break;
			}
			if(handled)
			{
				repeatView.setColorFilter(color,
				  PorterDuff.Mode.SRC_IN);
			}
		}
	}
	/**
	 * A named file, kept apart from the per-activity getPreferences file that savePlaybackState
	 * writes.
	 */
	private SharedPreferences getPrefs()
	{
		return(getSharedPreferences(PREFS, Context.MODE_PRIVATE));
	}
	// determine if writing system settings is allowed
	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
		// Before API 23 (M) the write-settings permission needs no runtime grant, so it counts as
		// allowed.
		boolean isAllowed = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			isAllowed = Settings.System.canWrite(this);
		}
		return isAllowed;
	}
	// determine if the device has telephony
	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is assumed to have telephony; otherwise
		// PHONE_TYPE_NONE means it has none, and the ringtone option is then hidden or refused.
		TelephonyManager tm =
		  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if(tm != null)
		{
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}
	/**
	 * When the menu item is not built yet, the request is remembered and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	/**
	 * Clears the deferred flag as well, so a refresh that ended before the menu was built does not
	 * start an animation afterwards.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Remembers the request, then asks the user to confirm. OK opens the system write-settings
	 * screen with request code 50, which onActivityResult picks up; Cancel, back or dismiss clears
	 * the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
	                                            final int soundType)
	{
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		final DialogInterface.OnClickListener listener =
		  new DialogInterface.OnClickListener()
		  {
			  @Override
			  public final void onClick(final DialogInterface dialog, final int which)
			  {
				  switch(which)
				  {
					  case DialogInterface.BUTTON_POSITIVE:
						  @SuppressLint("InlinedApi")
						  final Intent i =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						  // The data URI names the package whose toggle the settings screen shows.
						  i.setData(Uri.parse("package:com.syteza.twiy6"));
						  startActivityForResult(i, 50);
						  break;
					  case DialogInterface.BUTTON_NEGATIVE:
					  default:
						  pendingRequestCode = -1;
						  pendingSoundType = -1;
						  break;
				  }
			  }
		  };
		final DialogInterface.OnCancelListener cancelListener =
		  new DialogInterface.OnCancelListener()
		  {
			  @Override
			  public final void onCancel(final DialogInterface dialog)
			  {
				  pendingRequestCode = -1;
				  pendingSoundType = -1;
			  }
		  };
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		  listener, cancelListener);
	}
	private void showConfirmDialog(final String message,
	                               final DialogInterface.OnClickListener listener,
	                               final DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, and it tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
		  .setOnCancelListener(cancelListener).create()
		  .show();
	}
	/**
	 * Second stage of setting a sound: requestCode 1, 2 or 3 picks ringtone, notification or
	 * alarm, and soundType carries the track index. Without the storage permission it asks for it,
	 * after a rationale dialog when the system wants one, and resumes in
	 * onRequestPermissionsResult with the same code; with it, setAsSound runs immediately, e.g.
	 * (2, 5) gives setAsSound(5, TYPE_NOTIFICATION).
	 */
	private void setSoundWithPermission(final int requestCode, final int soundType)
	{
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		boolean removeRequestCodes = false;
		// The pending values are kept while the permission request is open, because
		// onRequestPermissionsResult reads pendingSoundType.
		if(ContextCompat.checkSelfPermission(this,
		  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		  PackageManager.PERMISSION_GRANTED)
		{
			// The rationale path waits for the dialog, and its OK button requests the permission
			// with the stored request code.
			if(ActivityCompat
			     .shouldShowRequestPermissionRationale(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// we need to wait for the dialog to close
				final DialogInterface.OnClickListener listener =
				  new DialogInterface.OnClickListener()
				  {
					  @Override
					  public final void onClick(final DialogInterface dialog, final int which)
					  {
						  switch(which)
						  {
							  case DialogInterface.BUTTON_POSITIVE:
								  ActivityCompat.requestPermissions(Audio73102.this,
									  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									  pendingRequestCode);
								  break;
							  case DialogInterface.BUTTON_NEGATIVE:
							  default:
								  pendingRequestCode = -1;
								  pendingSoundType = -1;
								  break;
						  }
					  }
				  };
				final DialogInterface.OnCancelListener cancelListener =
				  new DialogInterface.OnCancelListener()
				  {
					  @Override
					  public final void onCancel(final DialogInterface dialog)
					  {
						  pendingRequestCode = -1;
						  pendingSoundType = -1;
					  }
				  };
				showConfirmDialog(getString(R.string.file_save_permission_request),
				  listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
				  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				  requestCode);
			}
		}
		else
		{
			// Only codes 1 to 3 are produced by onContextItemSelected; any other code is dropped.
			switch(requestCode)
			{
				case 1:
					setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(soundType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					removeRequestCodes = true;
					break;
			}
			// Once the sound has been set or the code rejected, nothing is left pending.
			removeRequestCodes = true;
		}
		if(removeRequestCodes)
		{
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}
	/**
	 * Sets the track at trackIndex as the given RingtoneManager type by starting
	 * SetRingtoneService with the item, the playlist folder and the type. Each failed precondition
	 * ends in a toast instead: no mounted external storage, no playlist, a bad index, a live
	 * stream, or a ringtone on a device without telephony.
	 */
	private void setAsSound(final int trackIndex, final int soundType)
	{
		// getSoundTypeName, used in the messages, throws for anything but the three
		// RingtoneManager types, which are the only ones callers pass.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// can't set a live stream
						Toast.makeText(Audio73102.this, getString(R.string.unable_to_set_live_stream,
						  getSoundTypeName(soundType)), Toast.LENGTH_LONG)
						  .show();
					}
					else
					{
						boolean hasTelephony =
						  hasTelephony();

						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still allowed on devices without it.
						if(!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio73102.this,
							  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							  .show();
						}
						else
						{
							// The result comes back as RINGTONE_SET or ERROR to
							// SetRingtoneReceiver.
							final Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER",
							  playlist.folder);
							i.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE",
							  soundType);
							startService(i);
						}
					}
				}
				else
				{
					Toast.makeText(Audio73102.this,
					  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio73102.this, R.string.error_no_playlist,
				  Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio73102.this,
			  getString(R.string.unable_to_set_no_external_storage,
			    getSoundTypeName(soundType)), Toast.LENGTH_LONG)
			  .show();
		}
	}
	/**
	 * Receives a live stream's info, clears the pending request and, on the UI thread, drops the
	 * progress dialog and fills the info fields. For example, item title "Radio" with song title
	 * "Song" gives "Radio", two line separators, then "Song"; the status block lists online state,
	 * listeners, peak, maximum and bitrate. Dialog 2 is then shown.
	 */
	void showTrackInfo(final AudioItem item,
	                    final StreamInfo streamInfo)
	{
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;
		// Posting keeps the dialog and field work on the UI thread, whichever thread delivered the
		// callback.
		if(mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// Compared by reference with StreamInfo.empty(), which onPrepareDialog passes
					// for streams already known to have no usable info; such items show only their
					// title.
					if(streamInfo == null || streamInfo == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						final String lineSeparator = System.getProperty("line.separator");
						// Without a song title, the item title is shown alone.
						if(streamInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title +
							                   lineSeparator + lineSeparator +
							                   streamInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Any nonzero status is reported as online.
						final int onlineStatus =
						  streamInfo.status != 0 ? R.string.metadata_status_online :
						    R.string.metadata_status_offline;
						trackInfoShoutcast =
						  getString(onlineStatus) + lineSeparator +
						    getString(R.string.metadata_current_listeners,
						      streamInfo.currentListeners, streamInfo.uniqueListeners) +
						    lineSeparator + getString(R.string.metadata_peak_listeners,
						      streamInfo.peakListeners) + lineSeparator +
						    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
						    lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY =
					  0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the uri matches lastBadHtml.
					Analytics.trackEvent("Audio",
					  "Show Track Info", (isNewHtml(item.uri) ?
					                                    "Valid 7.html" :
					                                    "Invalid 7.html"));
				}
			});
		}
	}

	/** Clears the pending track info request; the track info callbacks call it first. */
	void resetTrackInfo()
	{
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Drops the old track info dialog, so that onCreateDialog builds its view again. */
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}
	/**
	 * Moves the seek bar and time label to the service's position, and re-posts itself after 1000
	 * ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentProgress = audioService.getCurrentPosition();
					String curText = "";

					if(currentProgress != -1)
					{
						seekBar.setProgress(currentProgress);
						curText = TimeFormatter.format(currentProgress);
					}
					else
					{
						seekBar.setProgress(currentProgress);
						curText = "0:00";
					}
					setCurrentTimeText(curText);

					// A null seekBar, set by onStop, also ends the loop, because the reschedule
					// sits inside that check.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * The manager reads the playlist from its static slot rather than from the intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist()
	{
		final Intent i =
		  new Intent("com.syteza.twiy6.Audio73102.PlaylistManager.action.SAVE", null,
			  this, Audio73102_PlaylistManager.class);
		i.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
		// Success arrives as PLAYLIST_SAVED, which the receiver ignores; a failure arrives as
		// ERROR with ERROR_SAVING.
		Audio73102_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	/**
	 * Asks the manager to load the JSON file; maxAge is in milliseconds, e.g. 86,400,000 for one
	 * day. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver answers with
	 * expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge)
	{
		final Intent i =
		  new Intent("com.syteza.twiy6.Audio73102.PlaylistManager.action.LOAD", null,
			this, Audio73102_PlaylistManager.class);
		i.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
		// onCreate passes 0 here when the track info dialog was showing or pending.
		i.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}
	/**
	 * Builds an empty playlist with the saved modes and hands it to the manager, which fills it
	 * from the track resource arrays and saves it after expanding. The refresh animation runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist()
	{
		final Intent expander =
		  new Intent("com.syteza.twiy6.Audio73102.PlaylistManager.action.EXPAND", null,
		    getApplicationContext(), Audio73102_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistCreator =
		  new Playlist.PlaylistExpander(this);

		playlistCreator.path = "Audio73102/playlist_490642_529499_73102";
		playlistCreator.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistCreator.shuffleMode = loadShuffleMode();
		playlistCreator.repeatMode = loadRepeatMode();
		playlistCreator.ownerClassName = this.getClass().getName();
		// The skeleton carries path, source, modes and owner, and the manager adds the tracks from
		// the resource ids in the extras.
		final Playlist playlistSkeleton = playlistCreator.build();
		Audio73102_PlaylistManager.setCurrentPlaylist(playlistSkeleton);
		expander.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
		  R.array.Audio73102_track_files);
		expander.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
		  R.array.Audio73102_track_titles);
		expander.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		  R.array.Audio73102_track_descriptions);
		expander.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		  R.array.Audio73102_track_types);
		expander.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
		// With this flag the manager writes the JSON file itself, so the EXPANDED branch of the
		// receiver does not call savePlaylist.
		expander.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expander);

		startRefreshAnimation();
	}

	private boolean isNewHtml(final String html)
	{
		// A null uri also counts as not new, so items without a uri are never fetched.
		boolean result = true;

		if(html == null || html.equals(lastBadHtml))
		{
			result = false;
		}

		return result;
	}

	// determine if the cached file for the given name exists
	private boolean isCachedFilePresent(final String fileName)
	{
		// False while the cache service is unbound or for a null or empty name; otherwise it
		// checks the file at the path the service reports for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
		  new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// hand the playlist to the service, keeping the service's current track
	private void syncServicePlaylist(final Playlist playlist)
	{
		if(audioService != null && playlist != null)
		{
			// With no service playlist yet, the new list is handed over as is.
			final Playlist serviceAudioItemList = audioService.getPlaylist();
			if(serviceAudioItemList != null)
			{
				Playlist.checkConsistency();
				// When the service copy does not match the activity's, the current track is
				// carried over instead of letting the new list's index stand.
				if(!serviceAudioItemList.matches(this.playlist))
				{
					// The service is on a different playlist, so it is left alone and nothing is
					// handed over.
					if(!serviceAudioItemList.isSamePlaylist(playlist))
					{
						return;
					}
					int serviceIndex =
					  serviceAudioItemList.getCurrentIndex();
					// The service's own index is trusted only when its item is the one the service
					// says is current. Otherwise the current item is looked up in the new list, by
					// item first and then by uri; e.g. the current track with uri U sitting at row
					// 5 of the new list gives index 5, and -1 leaves the index unchanged.
					if(serviceIndex == -1 ||
					   !AudioItem.areSame(
						serviceAudioItemList.getItem(serviceIndex),
						audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						serviceIndex = -1;
						if(serviceItem != null)
						{
							serviceIndex = playlist.indexOf(serviceItem);
							if(serviceIndex == -1)
							{
								serviceIndex = playlist.indexOfUri(serviceItem.uri);
							}
						}
					}
					if(playlist.isValidIndex(serviceIndex))
					{
						playlist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes over the service's player state, so the rows show the right
				// play or pause status.
				playlist.playerState =
				  audioService.getState();
			}
			// Reached in every case except the early return for a different playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private void refreshPlaylistAdapter()
	{
		// Safe before onCreate has found the RecyclerView; nothing is done.
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			final TrackListAdapter adapter =
			  new TrackListAdapter(this, this, this, playlist,
			    R.layout.audio_list_row_audio73102);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			final TrackListAdapter adapter =
			  (TrackListAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row stored by savePlaybackState, or row 0 when none is stored.
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			int list_index = preferences.getInt(LIST_INDEX_PREF, 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(list_index);
			}
		}

		if(playlist != null && audioService != null)
		{
			// Auto-play runs only when the service is stopped, or paused on another playlist, so a
			// track already paused on this list is not restarted.
			if(autoPlayTrack >= 0)
			{
				boolean isNewList =
				  playlist.isSamePlaylist(audioService.getPlaylist());
				// isNewList is true when the service already holds this playlist.
				if(audioService.isStopped() || (audioService.isPaused() && !isNewList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(playFromStart)
			{
				boolean isNewList =
				  playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isNewList))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing was requested, so playFromStart is left as it is.
				return;
			}
			playFromStart = false;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(final String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				// Created once with empty text; later calls just change the text and show it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Returns "audio_event": "Audio" lower-cased plus the "_event" suffix.
	 */
	private static String getEventName()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Audio");
		return sb.toString().toLowerCase()+"_event";
	}
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Pause shows only while playing this playlist; exactly one of the two buttons is visible
		// when both exist.
		final boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Runs each time the activity leaves the foreground, so the list position and state survive
	 * being killed in the background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		// Reset here because onRetainCustomNonConfigurationInstance sets it again only on a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; the retained value
	 * itself is the base class's.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Every key written here is read back in onCreate rather than in onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(final Bundle b)
	{
		super.onSaveInstanceState(b);

		if(pendingTrackInfoItem != null)
		{
			b.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		b.putString("LastBad7Html", lastBadHtml);

		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the info dialog is showing, so
		// reopening it restores the reading position.
		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView =
			  trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);
		b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		b.putBoolean("NeedRefreshAction", needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
	}
	/**
	 * Restoration happens in onCreate; this only delegates.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle b)
	{
		super.onRestoreInstanceState(b);
	}
	/**
	 * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog to fill; dialog 3
	 * is the "getting track info" progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch(id)
		{
			case 2:
				// Inflated with no parent because the dialog supplies its own container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
				  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				  {
					  @Override
					  public final void onClick(final DialogInterface dialog, final int which)
					  {
						  Audio73102.this.showingTrackInfo = false;
					  }
				  })
				  .setOnCancelListener(new DialogInterface.OnCancelListener()
				  {
					  @Override
					  public final void onCancel(final DialogInterface dialog)
					  {
						  Audio73102.this.showingTrackInfo = false;
					  }
				  })
				  .create();
			// Indeterminate because none of the info tasks report progress.
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						// Cancelling also removes the dialog, so the next showDialog(3) builds a
						// fresh one and onPrepareDialog starts a new request.
						if(Audio73102.this.pendingTrackInfoTask != null)
						{
							Audio73102.this.pendingTrackInfoTask.cancel(true);
							Audio73102.this.pendingTrackInfoTask = null;
							Audio73102.this.pendingTrackInfoItem = null;
							Audio73102.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for
	 * pendingTrackInfoItem, and its callbacks later remove dialog 3 and show dialog 2 or an error
	 * toast.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
				// Each section below is hidden together with its heading and divider when its text
				// is null or empty, and shown otherwise.
				if(showingTrackInfo && trackInfoView != null)
				{
					final TextView titleView =
					  (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleView != null)
					{
						String title = getString(R.string.track_has_no_title);
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						titleView.setText(title);
					}

					// artist
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine =
					  trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView =
					  (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if(artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}
					else
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}

					// album
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine =
					  trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if(albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}
					else
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}

					// year
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if(yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}
					else
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}

					// Shoutcast
					final View shoutcastHeading =
					  trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine =
					  trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView =
					  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView
							  .setVisibility(View.VISIBLE);
						}
					}

					// Description
					final View descHeading =
					  trackInfoView.findViewById(R.id.description_heading);
					final View descLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descView =
					  (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if(descHeading != null)
						{
							descHeading.setVisibility(View.GONE);
						}
						if(descLine != null)
						{
							descLine.setVisibility(View.GONE);
						}
						if(descView != null)
						{
							descView.setVisibility(View.GONE);
						}
					}
					else
					{
						if(descHeading != null)
						{
							descHeading.setVisibility(View.VISIBLE);
						}
						if(descLine != null)
						{
							descLine.setVisibility(View.VISIBLE);
						}
						if(descView != null)
						{
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
							  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll happens after the view has been laid out
								// with the new text.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case 3:
				// With no pending item, for example after a restore without one, the progress
				// dialog is closed with an error toast.
				if(pendingTrackInfoItem != null)
				{
					final AudioItem item = pendingTrackInfoItem;
					// Live streams go to StreamInfoTask2, and the result lands in showTrackInfo.
					if(item.type.isLiveStream())
					{
						// A stream whose uri matched lastBadHtml shows only its title and does not
						// start another request.
						if(isNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							final StreamInfoTask2.Callback streamListener =
							  new StreamInfoTask2.Callback()
							  {
								  @Override
								  public final void onStreamInfo(final StreamInfo streamInfo)
								  {
									  Audio73102.this.showTrackInfo(item, streamInfo);
								  }

								  @Override
								  public final void onCanceled()
								  {
									  Audio73102.this.removeDialog(3);
									  if(mainHandler != null)
									  {
										  mainHandler.post(new Runnable()
										  {
											  @Override
											  public final void run()
											  {
												  Toast.makeText(Audio73102.this,
												    R.string.could_not_retrieve_track_info,
												    Toast.LENGTH_LONG).show();
											  }
										  });
										  Analytics.trackEvent(getActivityTypeForAnalytics(),
										    "Show Track Info", "Error");
									  }
								  }
							  };
							final StreamInfoTask2 task =
							  new StreamInfoTask2(streamListener);
							pendingTrackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							// Passing empty() makes showTrackInfo take its title-only branch.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						// One callback object serves both the asset task and the stream task
						// below.
						final TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback()
						{
							@Override
							public final void onTrackInfo(final String title,
							                                   final String artist, final String album, final String year,
							                                   final String description)
							{
								Audio73102.this.pendingTrackInfoTask = null;
								Audio73102.this.pendingTrackInfoItem = null;
								if(mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											Audio73102.this.removeDialog(3);
											Audio73102.this.trackInfoTitle =
											  (title.length() > 0 ? title : item.title);
											Audio73102.this.trackInfoArtist = artist;
											Audio73102.this.trackInfoAlbum = album;
											Audio73102.this.trackInfoYear = year;
											Audio73102.this.trackInfoShoutcast = "";
											Audio73102.this.trackInfoDescription = description;
											Audio73102.this.trackInfoScrollY = 0;
											Audio73102.this.pendingTrackInfoItem = null;
											Audio73102.this.pendingTrackInfoTask = null;
											Audio73102.this.showingTrackInfo = true;
											showDialog(2);
											Analytics.trackEvent(getActivityTypeForAnalytics(),
											  "Show Track Info", "Valid 7.html");
										}
									});
								}
							}

							@Override
							public void onBadHtml(final String in_badHtml)
							{
								// Remembered so isNewHtml suppresses another fetch for the same
								// uri.
								lastBadHtml = in_badHtml;
								Audio73102.this.pendingTrackInfoTask = null;
								Audio73102.this.pendingTrackInfoItem = null;
								if(mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											Audio73102.this.removeDialog(3);
											Toast.makeText(Audio73102.this,
											  R.string.no_track_info_available, Toast.LENGTH_LONG)
											  .show();
											Analytics.trackEvent(getActivityTypeForAnalytics(),
											  "Show Track Info",
											  "Invalid 7.html");
										}
									});
								}
							}

							@Override
							public final void onCanceled()
							{
								Audio73102.this.pendingTrackInfoTask = null;
								Audio73102.this.pendingTrackInfoItem = null;
								if(mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											Audio73102.this.removeDialog(3);
											Toast.makeText(Audio73102.this,
											  R.string.could_not_retrieve_track_info,
											  Toast.LENGTH_LONG).show();
										}
									});
									Analytics.trackEvent(getActivityTypeForAnalytics(),
									  "Show Track Info", "Error");
								}
							}
						};
						// Asset tracks are read from the APK through a file descriptor, and all
						// other tracks are fetched by uri.
						if(item.isAsset())
						{
							final AssetInfoTask t = new AssetInfoTask(listener);
							pendingTrackInfoTask = t;
							try
							{
								String path = item.uri;
								final String playlistFolder = (playlist != null) ? playlist.folder : null;
								// A folder prefixes the asset path, e.g. folder f and uri t.mp3
								// give f/t.mp3.
								if(playlistFolder != null && !"".equals(playlistFolder))
								{
									path = playlistFolder + "/" + path;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor; the catch clears the request and posts the same
								// error as a failed fetch.
								final AssetFileDescriptor afd = getAssets().openFd(path);
								t.execute(afd);
							}
							catch(final IOException io)
							{
								io.printStackTrace();
								pendingTrackInfoTask = null;
								pendingTrackInfoItem = null;
								if(mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Audio73102.this,
											  R.string.could_not_retrieve_track_info,
											  Toast.LENGTH_LONG).show();
											Analytics.trackEvent(getActivityTypeForAnalytics(),
											  "Show Track Info", "Error");
										}
									});
								}
							}
						}
						else
						{
							// Non-asset tracks are fetched from their uri.
							final StreamInfoTask task = new StreamInfoTask(listener);
							pendingTrackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// The dialog is removed from a posted runnable, because this runs inside
					// onPrepareDialog for that same dialog.
					if(mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);

								Toast.makeText(Audio73102.this, R.string.could_not_retrieve_track_info,
								  Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.trackEvent("Audio",
					  "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio73102_activity_title);
	}
	/**
	 * Item id carries the track index and group id the action. Only groups 1, 2, 3, 4 and 6 are
	 * added by onCreateTrackContextMenu. Every listed group returns true even when its checks
	 * prevent any work, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// An id of -1 means no track, and the item goes to the base class.
		final int trackIndex = item.getItemId();
		if(trackIndex != -1)
		{
			final int type = item.getGroupId();
			switch(type)
			{
				case 1: // ringtone
					if(ringtoneMenuEnabled)
					{
						// The system write-settings permission is checked first and storage
						// second; both must pass before setAsSound runs.
						if(canWriteSettings())
						{
							setSoundWithPermission(1, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1,
							  trackIndex);
						}
					}
					break;
				case 2: // notification
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2,
							  trackIndex);
						}
					}
					break;
				case 3: // alarm
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4: // share
					if(shareMenuEnabled)
					{
						// The share text comes from describeTrack, which formats title, metadata
						// and a shareable uri.
						Intent shareIntent = null;
						if(playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null)
							{
								String mediaToShare =
								  describeTrack(audioItem);
								if(mediaToShare.length() == 0)
								{
									mediaToShare =
									  this.getString(R.string.listening_to,
									    AppColors.getColorName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, mediaToShare);
							}
							else
							{
								Toast.makeText(Audio73102.this,
								  R.string.error_could_not_get_selected_item,
								  Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio73102.this, R.string.error_no_playlist,
							  Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // track info
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							final boolean isStream =
							  audioItem.type.isLiveStream();
							// The request is started in onPrepareDialog for dialog 3, which reads
							// this item.
							pendingTrackInfoItem =
							  audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // download and play
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(trackIndex);
						// Live streams and non-cacheable items are skipped, because there is no
						// file to download.
						if(audioItem != null && audioItem.isCacheable() &&
						   !audioItem.type.isLiveStream())
						{
							// Distinct request codes keep the play PendingIntent and the load
							// PendingIntent from being merged by the system, which reuses
							// PendingIntents with equal intents and codes.
							final int playRequestCode = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;
							final Intent playIntent =
							  new Intent("com.syteza.twiy6.audio.action.PLAY", null,
							    this, AudioService.class);
							playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
							if(currentPlaylist != null)
							{
								playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID",
								  currentPlaylist.id);
							}
							playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
							  Audio73102_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
							}
							final Intent loadIntent =
							  Audio73102_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILE);
							// Lets the service reload this playlist from the JSON file when it
							// starts from the download's callback.
							playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
							  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent playbackIntent =
							  PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if(playbackIntent != null)
							{
								// A bound cache service is called directly, otherwise a DOWNLOAD
								// intent with AUTOPLAY carries the same play intent.
								if(audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playbackIntent);
								}
								else
								{
									final Intent downloadProcessingIntent =
									  new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
									    getApplicationContext(), AudioCacheService.class);
									downloadProcessingIntent
									  .putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
									downloadProcessingIntent
									  .putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
									downloadProcessingIntent
									  .putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT",
									    playbackIntent);
									startService(downloadProcessingIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio73102");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								  Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // add to cache
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isCacheable() &&
						   !audioItem.type.isLiveStream())
						{
							// Plain download with no play intent; without a binding it goes
							// through the same DOWNLOAD action with AUTOPLAY false.
							if(audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri);
							}
							else
							{
								final Intent downloadIntent =
								  new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
								    getApplicationContext(), AudioCacheService.class);
								downloadIntent
								  .putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // Offline availability
					// Needs a bound cache service; there is no intent fallback here.
					if(playlist != null && audioCacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14: // play
				case 15: // PlayPause
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio73102");
					break;
				case 16: // pause
					if(audioService != null && playlist != null &&
					   (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						// Pause the playlist
						final Intent i = new Intent(audioService.getPauseAction(), null,
						  this, audioService.getClass());
						startService(i);
					}
					break;
				case 17: // stop
					if(audioService != null && playlist != null &&
					   (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						// Stop the playlist
						final Intent i = new Intent(audioService.getStopAction(), null,
						  this, audioService.getClass());
						startService(i);
					}
					break;
				case 18: // play from start
					// The rows are redrawn only if some progress was reset.
					boolean playVisible = false;
					if(audioService != null && playlist != null)
					{
						if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						   playlist.isCurrentIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							// For the current track the player seeks to 0 and the cached resume
							// position is cleared as well.
							if(audioCacheService != null)
							{
								audioCacheService
								  .setProgress2(playlist.getUri(trackIndex), 0);
							}
							playVisible = true;
						}
						else if(audioCacheService != null)
						{
							// Any other track only loses its cached resume position.
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
							playVisible = true;
						}
						if(playVisible)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Remove from cache
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								final Intent removeIntent =
								  new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
								    getApplicationContext(), AudioCacheService.class);
								removeIntent
								  .putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
								startService(removeIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                                final Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission.
		if(requestCode == 50)
		{
			// returning from trying to get WRITE_SETTINGS permission
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingSoundType != -1)
				{
					// Continues into the storage permission step with the stored code and track
					// index.
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	// translate a sound type number (e.g. RingtoneManager.TYPE_RINGTONE) into
	// a string
	private String getSoundTypeName(final int type)
	{
		int nameResource;
		// Maps a RingtoneManager type to its display string; anything else throws
		// IllegalArgumentException.
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameResource = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameResource = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResource);
	}

	/**
	 * Builds the share text. A title with metadata becomes e.g. "T (A, B, Y)" for album A, artist
	 * B and year Y, or "T (B, Y)" without an album. A shareable item appends its uri after a
	 * space, an untitled item uses its uri alone, and the result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(final AudioItem audioItem)
	{
		String trackText = "";
		if(audioItem != null)
		{
			final String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				trackText = title;
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// Parts are joined with ", " in the order album, artist, year, and missing parts
				// are skipped.
				if(hasAlbum || hasArtist || hasYear)
				{
					String metaData = title + " (";
					if(hasAlbum)
					{
						metaData += album;
						if(hasArtist)
						{
							metaData += ", " + artist;
						}
						if(hasYear)
						{
							metaData += ", " + year;
						}
					}
					else if(hasArtist)
					{
						metaData += artist;
						if(hasYear)
						{
							metaData += ", " + year;
						}
					}
					else if(hasYear)
					{
						metaData += year;
					}
					metaData += ")";
					trackText = metaData;
				}
				// Only titled items reach this branch; untitled items already use the uri as their
				// whole text.
				if(audioItem.isShareable())
				{
					if(trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += audioItem.uri;
				}
			}
			else
			{
				// An item with neither title nor uri leaves the text empty inside listening_to.
				final String path = audioItem.uri;
				if(path != null && path.length() > 0)
				{
					trackText = audioItem.uri;
				}
			}
		}
		// Always wrapped, even when trackText is empty.
		return this.getString(R.string.listening_to, trackText);
	}
	@Override
	public final void onTrackClick(final int trackIndex)
	{
		// Negative indexes come from rows without a position and are ignored.
		if(trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio73102");
	}
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu cm, final int trackIndex)
	{
		// Menu item ids carry the track index, and onContextItemSelected reads it back.
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				cm.setHeaderTitle(item.title);
				cm.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				cm.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also depends on telephony, matching the check in setAsSound.
			if(ringtoneMenuEnabled && hasTelephony())
			{
				cm.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				cm.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				cm.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				cm.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Every listed id except the shuffle ones returns true here; the shuffle items set handled to
	 * false, so the base class also sees them after the mode is applied.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;
		int itemId = item.getItemId();
		switch(itemId)
		{
			case R.id.refresh:
				// Saving first lets refreshPlaylistAdapter scroll back to the same row after the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio73102");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				String mediaToShare = "";
				// The service's now-playing text is used unless it is the no_track placeholder,
				// and a shareable current item appends its uri.
				if(audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 &&
					   !trackTitle.equals(this.getString(R.string.no_track)))
					{
						mediaToShare = this.getString(R.string.listening_to, trackTitle);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isShareable())
					{
						if(mediaToShare.length() > 0)
						{
							mediaToShare += " ";
						}
						mediaToShare += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a current track in the service, the playlist's current item is
					// described instead.
					final AudioItem audioItem = playlist.getCurrentItem();
					mediaToShare = describeTrack(audioItem);
				}
				// The accent colour's name is the final fallback, so the share text is never
				// empty.
				if(mediaToShare.length() == 0)
				{
					mediaToShare =
					  this.getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, mediaToShare);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.repeat_mode_single:
				// Repeat modes change only with a playlist loaded; otherwise the base class
				// handles the item.
				handled = false;
				if(playlist != null)
				{
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if(playlist != null)
				{
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if(playlist != null)
				{
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The mode is applied whether or not a playlist exists.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				// Scrolls only to a valid current index; otherwise a toast is shown.
				if(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					  .show();
				}
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					// Stop the playlist
					final Intent i = new Intent(audioService.getStopAction(), null, this,
					  audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Background reconciliation of cache entries with the files on disk and the player state;
	 * returns true when any entry changed, so onPostExecute redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute, because doInBackground dereferences it at once.
		 */
		Audio73102 activity;
		
		@Override
		protected final Boolean doInBackground(Void... junk)
		{
			boolean result = false;
			// Without the cache service there is nothing to reconcile, and the result stays false.
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean isConnected = NetworkState.isWifi();
				final boolean wifiConnected = NetworkState.isConnected();
				if(activity.audioService != null)
				{
					// Playback statuses are written only for the item the service is playing from
					// this same playlist; for another playlist, AudioItem.empty() serves as the
					// current item.
					final boolean isCurrentPlaylist =
					  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentPlaylist ?
					  activity.audioService.getCurrentItem() : AudioItem.empty();
					int listCount = activity.playlist.size();
					result = false;
					// The loop checks isCancelled each pass, so onStop's cancel ends it early.
					for(int listIndex = 0; listIndex < listCount && !isCancelled(); listIndex++)
					{
						final AudioItem item = activity.playlist.getItem(listIndex);
						if(item != null)
						{
							final String uri = item.uri;
							final boolean itemIsCurrent = item.isSameAs(currentItem);
							if(activity.audioCacheService.hasItem(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached)
								{
									// isConnected holds NetworkState.isWifi(); a cached entry
									// keeps its flag only when that is true and its file exists,
									// and otherwise the flag is cleared.
									if(!(isConnected && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// does the file still exists?
									final boolean fileExists = (isConnected &&
									                              activity.isCachedFilePresent(cacheItem.fileName));
									if(fileExists)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// wifiConnected holds NetworkState.isConnected(); queued items are
								// downloaded again when it is true.
								if(wifiConnected && itemState == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadItem(item.uri);
									}
								}
								else if((itemState == CacheItem.CacheState.PLAYING ||
								         itemState == CacheItem.CacheState.STREAMING) &&
								        (!isCurrentPlaylist || !itemIsCurrent))
								{
									// A track marked as playing or streaming that is no longer the
									// current one is reset to STOPPED.
									activity.audioCacheService
									  .setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(isCurrentPlaylist && itemIsCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService
										  .setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService
										  .setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the file checks run, and no playback
					// statuses are touched.
					int listCount = activity.playlist.size();
					result = false;
					for(int listIndex = 0; listIndex < listCount && !isCancelled(); listIndex++)
					{
						final AudioItem item = activity.playlist.getItem(listIndex);
						if(item != null)
						{
							final String uri = item.uri;
							if(activity.audioCacheService.hasItem(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService
								                              .getItem(uri);
								if(cacheItem.cached)
								{
									// An entry that is still valid is skipped, so result stays
									// unchanged for it.
									if(isConnected && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// does the file still exists?
									final boolean fileExists = (isConnected &&
									                              activity.isCachedFilePresent(cacheItem.fileName));
									if(fileExists)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed to match the AsyncTask result type.
			return new Boolean(result);
		}
		/**
		 * Runs on the UI thread and redraws only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(final Boolean result)
		{
			if(!isCancelled() && result)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter activityAdapter = activity.recyclerView.getAdapter();
					if(activityAdapter != null)
					{
						activityAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}
	/**
	 * Needs the time view to have been found already; afterwards it stays visible.
	 */
	private void stopBlinking()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * -1 for bgColor means no colour, and the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor)
	{
		if(bgColor != -1)
		{
			toolbarColor = bgColor;
			final LinearLayout controls =
			  (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	/**
	 * The active colour is the accent, or the toolbar theme's text colour when accentColor is -1.
	 * The inactive colour is derived from it through the same theme, or equals it when no theme
	 * resource resolves.
	 */
	private void applyThemeColors(final int accentColor)
	{
		if(accentColor != -1)
		{
			this.activeIconColor = accentColor;
		}
		else
		{
			final int themeResId =
			  ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		// Set to the active colour first, so it still has a value when no toolbar theme resolves.
		this.inactiveIconColor = this.activeIconColor;
		final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
		{
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeIconColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(this.activeIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(this.activeIconColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator tint them for
		// the actual mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(this.activeIconColor);
		}
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Answers the playlist manager's broadcasts for this activity's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, because it compares against
				// the old one. It can only be true when audioService is non-null, which the
				// hand-over below relies on.
				boolean playlistResetNeeded = false;
				if(audioService != null)
				{
					final Playlist audioItemList = audioService.getPlaylist();
					playlistResetNeeded = (audioItemList == null ||
					                         audioItemList.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist loadedPlaylist =
				  Audio73102_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					// The manager's playlist takes the persisted modes, so the user's choice wins
					// over what was stored in the file.
					playlist = loadedPlaylist;
					playlist.repeatMode =
					  repeatMode;
					playlist.shuffleMode =
					  shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Written back so the saved file carries the modes just applied.
					savePlaylist();
					// Handed over again when the service had no playlist or the same one, so it
					// plays from the freshly loaded copy.
					if(playlistResetNeeded)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					if(audioService != null && isPlayingCurrentPlaylist() &&
					   audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing file or one older than the requested age falls back to rebuilding from
				// resources.
				expandPlaylist();
			}
			else if("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistResetNeeded = false;
				if(audioService != null)
				{
					final Playlist audioItemList = audioService.getPlaylist();
					playlistResetNeeded = (audioItemList == null ||
					                         audioItemList.isSamePlaylist(playlist));
				}

				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				final Playlist loadedPlaylist =
				  Audio73102_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode =
					  repeatMode;
					playlist.shuffleMode =
					  shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// No savePlaylist here, because the expand request asked the manager to save
					// after expanding.
					if(playlistResetNeeded)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusStr =
				  intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					// The status name is parsed with valueOf; of the three errors, only
					// ERROR_EXPANDING changes the UI, ending the refresh animation.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Binds the playback service once, binds the cache service, registers the three receivers,
	 * then redraws the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start so a preference change takes effect when the user returns.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Skipped when a bind is already pending, e.g. one started by playTrack.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// bind to the service
			final Intent serviceIntent = new Intent("com.syteza.twiy6.audio.action.START", null,
			  this, AudioService.class);
			serviceIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created only when none is registered, and onStop resets these fields,
		// so each start registers exactly once.
		if(audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			final String stateChangedAction =
			  "com.syteza.twiy6.broadcast.STATE_CHANGED";
			filter.addAction(stateChangedAction);
			filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
			filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
			filter.addAction("com.syteza.twiy6.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			String action = "com.syteza.twiy6.SetRingtoneService.RINGTONE_SET";
			filter.addAction(action);
			action = "com.syteza.twiy6.SetRingtoneService.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
				if(playlistManagerReceiver != null)
				{
					localBroadcast.registerReceiver(playlistManagerReceiver, filter);
				}
		}

		// Draws the controls with whatever service state is known; onServiceConnected draws them
		// again once the binding arrives.
		updatePlayerUi();
	}


	/**
	 * Saves the playlist unless the manager is still working on it, cancels the sync task,
	 * releases the bindings and receivers, and drops cached views so the next start finds them
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so an expansion in progress is not
		// overwritten by an older copy.
		if(playlistExpandable && !Audio73102_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while the bind is only requested is valid, because bindService has already
		// been called.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache reference is dropped along with the binding, so code checking
		// audioCacheService treats the service as gone.
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		if(audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling seekBar also stops progressUpdater at its next run.
		titleView = null;
		seekBar = null;
		stopBlinking();

		stopRefreshAnimation();
	}


	/**
	 * Sets up the views, restores saved state, reads auto-play from the intent, and picks where
	 * the playlist comes from: wait for a busy manager, load or expand through it, or build
	 * directly from resources.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers through it.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio73102_activity_title);

		// inflate the controls
		final ViewStub controlsStub =
		  (ViewStub) findViewById(R.id.music_controls);
		// The control bar is a ViewStub, inflated here before its buttons are looked up.
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own id in place, so
			// findViewById(R.id.music_controls) then finds the LinearLayout that
			// onToolbarSwatchReady colours.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if(inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// events the activity needs to wire up
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton temp = (ImageButton) findViewById(R.id.prev);
		if(temp != null)
		{
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.next);
		if(temp != null)
		{
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(temp != null)
		{
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_repeat);
		if(temp != null)
		{
			temp.setOnClickListener(this);
		}

		// set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is assumed to exist in the layout; playTrack and the receivers use it
		// without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Fills the accent colour used by the share fallback before anything can read it.
		if(accentColor == -1)
		{
			accentColor = AppColors.getDefaultColor(this);
		}
		// True when the info dialog was showing or an info request was pending, which shortens the
		// playlist load age to 0 below.
		boolean trackInfoPending = false;
		// restore the saved state
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
			  savedInstanceState.getInt("TrackInfoScrollY", 0);
			final String status = savedInstanceState.getString("StatusText");
			if(status != null)
			{
				setTrackTitle(status);
			}
			startProgressWhenReady = savedInstanceState
			  .getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// handle new intent request from notification, etc.
		final Intent startingIntent = getIntent();
		if(startingIntent != null)
		{
			// -1 when the extra is absent; consumed later by onServiceConnected or
			// refreshPlaylistAdapter.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		// Reset on each create; no code path in this activity sets it to true.
		playFromStart = false;

		// While the manager is busy, its broadcast supplies the playlist and no new request is
		// made.
		if(Audio73102_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				// Computed only on a fresh start; after recreation the restored values stand.
				playlistExpandable =
				    needRefreshAction =
				  Playlist.isExpandable(this, R.array.Audio73102_track_types,
				    R.array.Audio73102_track_files);

			}

			if(Audio73102_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Expandable playlists go through the manager, other playlists are built here
			// synchronously and shown at once.
			playlistExpandable =
			  Playlist.isExpandable(this, R.array.Audio73102_track_types,
			    R.array.Audio73102_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, passed as the maximum age of the saved
				// file.
				final long diff = (!showingTrackInfo && !trackInfoPending ? (1000 * 60 * 60 * 24) : 0); // 1 day
				loadPlaylist(diff);
			}
			else
			{
				// Tracks come straight from the four resource arrays, with the persisted modes and
				// this class as owner.
				final Playlist.PlaylistExpander playlistBuilder =
				  new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Audio73102/playlist_490642_529499_73102";
				final Playlist.PlaylistExpander playlistCreator =
				  playlistBuilder.addTracks(this, R.array.Audio73102_track_files,
				    R.array.Audio73102_track_titles, R.array.Audio73102_track_descriptions,
				    R.array.Audio73102_track_types);
				playlistCreator.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistCreator.shuffleMode = loadShuffleMode();
				playlistCreator.repeatMode = loadRepeatMode();
				playlistCreator.ownerClassName = this.getClass().getName();
				final Playlist playlistSkeleton = playlistCreator.build();
				playlist = playlistSkeleton;
				refreshPlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout =
		  (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		// The rotation at creation is stored in lastRotation.
		if(defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 means no accent yet, so the toolbar theme colours are used until onToolbarSwatchReady
		// supplies one.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task so its callbacks stop posting dialogs to this activity.
	 */
	@Override
	protected void onDestroy()
	{
		if(pendingTrackInfoTask != null)
		{
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On returning from the background, an expandable playlist is rebuilt when the manager reports
	 * EXPANDED and reloaded with a one-day age when it reports SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdLoader.refresh();
			// Only EXPANDED and SAVED trigger work; any other status leaves the playlist as it is.
			final PlaylistStatus status = Audio73102_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Asks the shared checker whether the parent is reachable for "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	/**
	 * Codes 1 to 3 are the ones setSoundWithPermission requests; pendingSoundType holds the track
	 * index stored there.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                       final int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] ==
				                                PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] ==
				                                PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] ==
				                                PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, including codes handed to the base class.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Inflates the options menu, pins the share action, and keeps the refresh item only when a
	 * refresh is possible.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.showShareItem)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Now that the item exists, a refresh animation requested earlier is started.
		if(this.needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to a base overload that also takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	/**
	 * Checks the radio items from the persisted modes each time the menu opens, so they match
	 * changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem shuffleMenuRoot = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuRoot != null)
		{
			final SubMenu shuffleMenu = shuffleMenuRoot.getSubMenu();
			if(shuffleMenu != null)
			{
				// Any mode other than SEQUENTIAL counts as shuffle on.
				boolean shuffleOn = loadShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem radioItem =
				  shuffleMenu.findItem(shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if(radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuRoot = menu.findItem(R.id.repeat_mode);
		if(repeatMenuRoot != null)
		{
			final SubMenu repeatMenu = repeatMenuRoot.getSubMenu();
			if(repeatMenu != null)
			{
				int resId = R.id.repeat_mode_off;
				final Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem radioItem = repeatMenu.findItem(resId);
				if(radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Handles the control bar buttons; previous and next move the service when it plays this
	 * playlist, and only the local selection otherwise.
	 */
	@Override
	public void onClick(final View button)
	{
		int buttonId;
		if(button != null)
		{
			buttonId = button.getId();
			if(buttonId == R.id.play)
			{
				if(audioService != null)
				{
					// Play always hands this playlist to the service first, replacing whatever it
					// held.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Play the list at the current track
					final Intent i = new Intent(audioService.getPlayAction(), null, this,
					  audioService.getClass());
					// Index 0 is used only when there is no playlist; otherwise the playlist's
					// current index is sent.
					int trackIndex = 0;
					if(playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					i.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio73102");
				}
			}
			else if(buttonId == R.id.pause)
			{
				if(audioService != null)
				{
					// Pause the playlist
					final Intent i = new Intent(audioService.getPauseAction(), null, this,
					  audioService.getClass());
					startService(i);
				}
			}
			else if(buttonId == R.id.stop)
			{
				if(audioService != null)
				{
					// Stop the playlist
					final Intent i = new Intent(audioService.getStopAction(), null, this,
					  audioService.getClass());
					startService(i);
				}
			}
			else if(buttonId == R.id.prev)
			{
				// The service's previous action is used only while it plays this list.
				if(isPlayingCurrentPlaylist())
				{
					// Skip back
					final Intent i = new Intent(audioService.getPreviousAction(), null, this,
					  audioService.getClass());
					startService(i);
				}
				else if(playlist != null)
				{
					// Without playback here, only the highlighted row moves.
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
					  this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					  .show();
				}
			}
			else if(buttonId == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					// Skip forward
					final Intent i = new Intent(audioService.getNextAction(), null, this,
					  audioService.getClass());
					startService(i);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(
					  this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					  .show();
				}
			}
			else if(buttonId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode.
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(buttonId == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						  getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}


	/**
	 * Mirrors the playback service's broadcasts into the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this list's controls are not
			// overwritten.
			if(!isPlayingCurrentPlaylist())
			{
				return;
			}
			RecyclerView.Adapter adapter = null;
			if("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action))
			{
				final String playerState = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
				intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState name, and valueOf throws if it is missing
				// or unknown.
				final AudioService.PlaybackState state =
				  AudioService.PlaybackState.valueOf(playerState);
				switch(state)
				{
					// Preparing already shows the pause button and resets the position, before
					// playback starts.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks the title unless it already shows the no_track
						// placeholder.
						if(statusText != null &&
						   !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves the bar and label to the broadcast position, with 0 when the extra is
				// missing.
				if(seekBar != null)
				{
					final int seekPosition =
					  intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status =
				  intent
				    .getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder.
				if(status == null || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if(audioService != null &&
				        audioService.getState() == AudioService.PlaybackState.Stopped &&
				        statusText != null &&
				        !statusText.equals(getString(R.string.no_track)))
				{
					// Text arriving while the service is stopped blanks the title, matching the
					// Stopped state handling.
					status = "";
				}
				setTrackTitle(status);
			}
			else if("com.syteza.twiy6.broadcast.ERROR".equals(action))
			{
				final String errorMessage =
				  intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
				// The error message replaces the title and stays there until the next state or
				// text broadcast.
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
