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
import android.support.v4.content.ContextCompat;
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

public class Audio73101 extends AndromoActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener, View.OnClickListener
{
	private static boolean sDefaultOn = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when Playlist.isExpandable says the track arrays need the playlist manager; it gates
	 * the save in onStop and the reload in onRestart, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; while true, refreshList or onServiceConnected plays index 0 once and
	 * then clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true when the framework asks for the non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The refresh menu item whose action view shows progress; null until onCreateOptionsMenu runs,
	 * and null when the refresh entry has been removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request for refresh progress made before refreshItem existed, so
	 * onCreateOptionsMenu can start the progress once the item is there; it is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; set only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment the track info dialog is shown until its OK button or cancel; saved so
	 * a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last value reported through the stream-info callback's onBadHtml; isNewBadHtml compares a
	 * track uri against it to decide whether live-stream info is fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text; restored from the saved state, applied in
	 * onPrepareDialog and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null only while a request is pending, and saved under
	 * "GettingTrackInfo" so onCreate can tell that a request was in flight.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask2 trackInfoTask2;

	/**
	 * Marks that an instance is being retained for a configuration change and passes the
	 * superclass value through unchanged.
	 */
	@Override
	@SuppressWarnings({ "unchecked" }) public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * -1 means not resolved yet; onCreate fills it from AppColors, and the share actions use its
	 * colour name as fallback text.
	 */
	int defaultColor = -1;
	/**
	 * pendingRequestCode (1, 2 or 3 for ringtone, notification or alarm) and pendingIndex (track
	 * position) carry a sound request across permission dialogs and activity results; -1 means
	 * nothing pending, and each end of that flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;

	private boolean cacheBound;
	private Playlist playlist;
	private TrackInfoTask trackInfoTask;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * refreshList or onServiceConnected and then set back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of creating another toast.
	 */
	private Toast toast = null;
	/**
	 * Tints for enabled and disabled controls; these defaults hold until applyToolbarColors
	 * replaces them from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private int toolbarColor;

	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Feature switches for the context menu entries and the share action; each is checked both
	 * when the menu is built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flips on every blink tick to alternate the current-time view between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that constructed the
	 * activity; track info results are posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;

	/**
	 * A swatchPrimaryTextColor of -1 means no swatch colour: the active colour then comes from the
	 * toolbar theme attribute when it resolves, otherwise the current activeColor stays. The
	 * inactive colour is derived from the same themed context and the active colour, or equals the
	 * active colour without a toolbar theme. Every control is looked up and skipped when absent
	 * from the layout.
	 */
	private void applyToolbarColors(int swatchPrimaryTextColor)
	{
		if (swatchPrimaryTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = swatchPrimaryTextColor;
		}

		// Starts equal to the active colour so it is defined even when no toolbar theme resolves.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView)Audio73101.this.findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)Audio73101.this.findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)Audio73101.this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)Audio73101.this.findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)Audio73101.this.findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)Audio73101.this.findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
		// updateRepeatIcon switch them to the active tint according to the current mode.
		imageView = (ImageView)Audio73101.this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)Audio73101.this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)Audio73101.this.findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Dispatches the control bar buttons by view id; every play, pause and stop goes to the
	 * service as a started-service intent carrying the service's own action strings.
	 */
	@Override public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this screen's playlist before playing, so play always
				// switches playback to this list; TRACK_INDEX is the list's current index, or 0
				// when there is no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio73101");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this list it moves the track itself; otherwise only the
			// list's cursor moves and the rows redraw, without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					t.show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					t.show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes; anything other than SEQUENTIAL counts as shuffle on,
			// so the tap turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a tap while
			// repeating the current song switches to repeating all songs and shows that toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				} break;
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				} break;
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				} break;
			}
		}
	}

	/**
	 * Returns "audio_event", the lower-cased type with a suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each tick toggles the current-time view, giving a blinking time while playback is paused; it
	 * is started on the Paused state and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer
	(
		new Runnable()
		{
			@Override public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					// Only flips after a view exists, so the first visible tick after a stop shows
					// the view rather than hiding it.
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Copies the service position into the seek bar and time label, then reposts itself on the
	 * seek bar one second later only while the service is playing, so the loop ends on its own
	 * after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the label then shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Binds the audio service at most once until onStop clears the flags, binds the cache service
	 * on every start, registers each receiver only if it is not already registered, then syncs the
	 * controls with whatever the service holds.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent playIntent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
			
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start without a guard, matching onStop, which unbinds it without a guard;
		// the two calls have to stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The null checks stop a second registration; onStop unregisters each receiver and nulls
		// the field so the next start registers it again.
		if (audioReceiver == null)
		{
  			IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
      		intentFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
  			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

 			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// localBroadcast is assigned in onCreate, which always runs before onStart.
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
  			IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
  			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

 			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

 			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise leaves
	 * startProgressWhenReady set so onCreateOptionsMenu starts the progress later.
	 */
	private void startRefreshProgress()
	{
		startProgressWhenReady = true;
		if (refreshItem != null)
		{
			startProgressWhenReady = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapses the refresh action view if present and drops any pending start, so a later menu
	 * creation does not show progress again.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears the cached reference. With the
	 * service on this playlist it enables the bar, sets the range from the track duration, fills
	 * position and times, starts the progress loop when playing and attaches the seek listener;
	 * otherwise it disables the bar, zeroes both times, shows the no-track title and redraws the
	 * rows.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is only replaced when no view is cached yet, no text is set, or it
					// shows the no-track text, so an error message from the ERROR broadcast stays
					// visible.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the one-second progress loop, which keeps running for as long as the
					// service reports playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// setProgress calls from the progress loop also reach this callback
							// with fromUser false; ignoring them keeps the display updates from
							// seeking the player.
							if (!fromUser || audioService == null)
							{
								return;
							}

							// When another playlist is playing, a drag only changes the shown time
							// and leaves that playback alone.
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}

						@Override public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				
				setPlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				// The service holds no track of this list, so the bar is reset and cannot be
				// dragged.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when no view is found, so onSaveInstanceState and the
	 * overwrite checks still see it; the view is looked up lazily and cached.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Caches the current-time view on first use; stopBlinking depends on this reference being set.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Shows exactly one of play or pause: pause only when the caller says playing and the service
	 * holds this playlist, play in every other case.
	 */
	private void setPlayPauseVisibility(boolean playing)
	{
		boolean playingCurrent = (playing && isPlayingCurrentPlaylist()) ? true : false;
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playingCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingCurrent)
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
	 * True only when the service is bound, this screen has a playlist and the service's playlist
	 * is the same one; most UI updates and broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Stores the scroll position and track state in the activity preferences before the screen may
	 * be stopped.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For expandable playlists, returns to the manager's last result: an EXPANDED status runs the
	 * expansion again, a SAVED status reloads the saved file subject to the age limit.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();

			// Status as persisted by the playlist manager.
			PlaylistStatus status = Audio73101_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// reload if the saved playlist is older than one day
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Releases what onStart acquired: saves the playlist, cancels any cache sync, unbinds both
	 * services, unregisters the receivers and stops the blink and refresh progress.
	 */
	@Override protected void onStop()
	{
		super.onStop();
		
		// Not saved while the manager reports a save or expand in progress; an expand started by
		// expandPlaylist already asks the manager to save afterwards.
		if (playlistExpandable && !Audio73101_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Covers both a finished bind and one still waiting for onServiceConnected.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		stopBlinking();
		// Cached views are dropped so updatePlaybackUi and setTrackTitle look them up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels any running info task and drops the item and service references before the
	 * superclass tears the activity down.
	 */
	@Override protected void onDestroy()
	{
		if (trackInfoTask2 != null)
		{
			trackInfoTask2.cancel(true);
			trackInfoTask2 = null;
		}
		trackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings({ "unchecked", "deprecation" }) @Override protected void onResume()
	{
		super.onResume();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Overridden with an empty body, so the superclass version of this hook is not run.
	 */
	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager service to save this playlist under the fixed file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.syteza.twiy6.Audio73101.PlaylistManager.action.SAVE", null, this, Audio73101_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73101_playlist.json");
		// The playlist reaches the manager through its static current-playlist slot rather than
		// the intent, so it is set before the service is started.
		Audio73101_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reacts to playback broadcasts from the audio service; every broadcast is ignored unless the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
				intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				// Preparing shows the new title and pause button with a zeroed position; Playing
				// refreshes the whole bar; Paused shows play and starts blinking; Stopped zeroes
				// the bar and blanks the title.
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						setPlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					} break;

					case Playing:
					{
						updatePlaybackUi();
						setPlayPauseVisibility(true);
						stopBlinking();
					} break;

					// Blinking the time is the only paused indication besides the play button.
					case Paused:
					{
						setPlayPauseVisibility(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					} break;
					
					case Stopped:
					{
						resetProgressDisplay();
						setPlayPauseVisibility(false);
						stopBlinking();
						// A stopped player blanks the title, except that the no-track text is
						// kept.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

					} break;
				}

				// Rows redraw after any state change so per-row playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves the bar and label to the position the service reports, in the same units
				// as getCurrentPosition.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
        		String text = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track text; a non-empty text while the
				// service is stopped becomes blank unless no-track is already showing.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.syteza.twiy6.broadcast.ERROR".equals(action))
			{
				// Shows the service's error message in the title slot; because statusText then
				// differs from no-track, updatePlaybackUi leaves it there.
				String msg = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ring-tone service's success and error broadcasts; neither
	 * action changes anything in this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles results of the playlist manager service: a loaded or expanded list replaces this
	 * screen's playlist, a missing saved list triggers expansion, and errors may stop the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service is updated only when it has no
				// list or still holds the list this screen showed so far, so playback of another
				// list is not taken over.
				boolean updateAudioService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				// Modes are read from the preferences first so the incoming list takes the user's
				// current choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio73101_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track into the new list and gives the list to
					// the service when it holds this same playlist.
					mergeExpandedPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Starts a save of the merged list, with the current modes applied, under the
					// playlist file name.
					savePlaylist();
					
					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null)
					{
						if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without a save, because expandPlaylist asks the manager to
				// save after expanding.
				boolean updateAudioService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio73101_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeExpandedPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the refresh progress even when the manager delivered no list.
				stopRefreshProgress();
			}
			else if ("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.syteza.twiy6.Audio73101.PlaylistManager.broadcast.ERROR".equals(action))
			{			
				// Status name from the manager; only an expand error ends the refresh progress,
				// load and save errors leave the screen as it is.
				String statusName = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						stopRefreshProgress();
					}
					else if ((status == PlaylistStatus.ERROR_LOADING) || (status == PlaylistStatus.ERROR_SAVING))
					{
					}
				}
			}
		}
	}

	/**
	 * On connection the controls sync first, then the two sides agree on one playlist, then any
	 * pending auto-play runs, and finally the mode icons refresh.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder's reference can yield null, which is why the steps below check
			// audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null)
			{
				if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist svcList = audioService.getPlaylist();
				if ((svcList != null) && (svcList.size() != 0))
				{
					// When the service already holds this playlist, the activity adopts the
					// service's instance so both share one current index and mode state.
					if (playlist.isSamePlaylist(svcList))
					{
						playlist = svcList;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcList);
						}
					}
				}
				else
				{
					// A service with no list or an empty one receives this screen's list; a
					// non-empty different list is left playing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play runs here only when a playlist already exists; otherwise refreshList
				// performs it once the list arrives.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connects the cache service and prepares its file before any download or sync uses it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Selects the shared cache file first, then calls mergeAndDelete with this screen's
			// own file name; the calls run in this order.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio73101_cache.dat");
		}

		// Clears the bound flag and the old info task reference.
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	/**
	 * Applies the repeat mode to the service and to this list, updates the icon, stores the mode
	 * name under REPEAT_MODE and shows the toast only for a non-empty message; the menu handlers
	 * pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value right away.
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on this list and reshuffles it when turning shuffle on, then applies the same
	 * mode to the service's list and persists it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist svcList = null;
		if (audioService != null)
		{
			svcList = audioService.getPlaylist();
		}
		
		if (svcList != null)
		{
			svcList.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// When the service holds the very instance adopted in onServiceConnected, its
					// order already matches after the shuffle above, so a second shuffle is
					// skipped.
					if (!svcList.hasSameOrder(playlist))
					{
						svcList.shuffle();
					}
				}
				else
				{
					svcList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resourceId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
			} break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
			} break;
			
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
			} break;
			
			default : throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio; each failure shows a toast and stops, and only a passing item
	 * is sent to SetRingtoneService with its folder and type.
	 */
	private void setRingtone(int index, int type)
	{
		String storage = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storage))
		{
			Toast t = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
			t.show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast t = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
					t.show();
					return;
				}

				// Only the ringtone type needs telephony; notification and alarm sounds go ahead
				// without it.
				if (!hasTelephony())
				{
					if (type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						t.show();
						return;
					}
				}

				Intent i = new Intent(this, SetRingtoneService.class);
				i.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
				i.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				i.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
				startService(i);
			}
			else
			{
				Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				t.show();
			}
		}
		else
		{
			Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			t.show();
		}
	}

	/**
	 * Stores the request, then without storage permission either shows the rationale dialog or
	 * requests the permission directly and returns; the result comes back through
	 * onRequestPermissionsResult with the same code. With permission granted it sets the sound at
	 * once and clears the pending state.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the stored request code, which is the requestCode
									// passed into this method.
									ActivityCompat.requestPermissions(Audio73101.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								} break;

								// showConfirmDialog wires this listener to both buttons, so Cancel
								// lands here and drops the pending request.
								default:
								{
									pendingRequestCode = -1;
									pendingIndex = -1;
								} break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						// Dismissing the dialog without a button also drops the pending request.
						@Override public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingIndex = -1;
						}
					}
				);
				return;
			}

			// The request code doubles as the sound type (1, 2 or 3) when the result arrives.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// context menu groups 1, 2 and 3 map to ringtone, notification and alarm sound
		switch (requestCode)
		{
			case 1:
			{
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			} break;

			case 2:
			{
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			} break;

			case 3:
			{
				setRingtone(index, RingtoneManager.TYPE_ALARM);
			} break;

			default: break;
		}

		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks before sending the user to the system screen for modifying system settings; the outcome
	 * returns through onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The package: URI tells the settings screen which app's permission to
							// show.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.syteza.twiy6"));
							startActivityForResult(intent, 50);
						} break;

						default:
						{
							pendingRequestCode = -1;
							pendingIndex = -1;
						} break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	/**
	 * For request code 50 the write-settings permission is checked again: when now allowed and a
	 * request is pending, the flow continues with the storage check, otherwise the pending request
	 * is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must still be set, since a cancelled dialog may already have cleared
				// them.
				if (pendingRequestCode != -1 && pendingIndex != -1)
				{
					checkStoragePermissionAndSet(pendingRequestCode, pendingIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1, 2 and 3 are the sound types: with the first permission granted the stored track
	 * becomes the ringtone, notification or alarm sound, for example code 2 granted sets
	 * TYPE_NOTIFICATION. An empty result array counts as denied.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}

		// Runs for every code, including ones handed to the superclass.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Negative positions are ignored; any other position starts playback and logs a play event.
	 */
	@Override public void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio73101");
	}

	/**
	 * Moves the list cursor even without a service, then, when both the adapter item and the
	 * service exist, hands the list to the service and starts playback at that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		// The adapter's item is only a presence check; the service receives the index, not the
		// item.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
			startService(intent);
			
			// A null title view makes the check in updatePlaybackUi fetch the new track's title.
			trackTitleView = null;

			// If the service is not bound yet the same play intent is used to bind, and
			// onServiceConnected refreshes the UI.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg == null)
		{
			return;
		}

		if (msg.length() > 0)
		{
	    	if (toast == null)
	    	{
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}

			if (toast != null)
			{
		    	toast.setText(msg);
		    	toast.show();
	      	}
	    }
    }

	/**
	 * Builds the text inside the listening_to string: the title with present album, artist and
	 * year in brackets, for example title "Song", artist "Band", year "1999" and no album gives
	 * "Song (Band, 1999)". A shareable item adds a space and its uri; an item without a title
	 * falls back to its uri alone.
	 */
	private String getListeningText(AudioItem item)
	{
		String msg = "";

		if (item != null && item.title != null && item.title.length() > 0)
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			// Without any of the three parts the title stands alone, with no brackets.
			if (haveAlbum || haveArtist || haveYear)
			{
				msg = item.title + " (";

				if (haveAlbum)
				{
					msg += album;
					if (haveArtist)
					{
						msg += ", " + artist;
					}
					
					if (haveYear)
					{
						msg += ", " + year;
					}
				}
				else
				{
					if (haveArtist)
					{
						msg += artist;
						if (haveYear)
						{
							msg += ", " + year;
						}
					}
					else if (haveYear)
					{
						msg += year;
					}
				}

				msg += ")";
			}
			else
			{
				msg = item.title;
			}

			if (item.isShareable())
			{
				if (msg.length() > 0)
				{
					msg += " ";
				}

				msg += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			// Used only when the item has no title.
			msg = item.uri;
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Item ids carry the track position and group ids the action: 6 for info, 1 and 2 for ringtone
	 * and notification sound, 3 for alarm sound and 4 for share.
	 */
	@Override public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		
		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The info entry is only offered when the position resolves to an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Groups 1 and 2 come from RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, which have
		// those values; alarm uses the literal 3 because TYPE_ALARM is 4, which here means share.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(RingtoneManager.TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(RingtoneManager.TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Routes a context item by group id, using the item id as track position: info, sound setting
	 * and share first, then groups 11 to 19 for cached playback, downloads and progress, and
	 * anything else to the superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		// An item without a position is not from the track menus.
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					item.type.isLiveStream();
					trackInfoItem = item;
					// showDialog creates the progress dialog and then runs onPrepareDialog for id
					// 3, which starts the info fetch for trackInfoItem.
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					// Without the write-settings permission the user is asked for it first; the
					// storage check then runs from onActivityResult.
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
			} break;

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
			} break;

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
			} break;

			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String msg = getListeningText(item);
							// Fallback share text built from the default colour's name.
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							t.show();
						}
					}
					else
					{
						Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						t.show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
			} break;

			default:
			{
				boolean logPlay = false;
				switch (groupId)
				{
					// 11 downloads and then plays, 12 only downloads, 13 cancels a download, 14
					// and 15 play, 16 pauses, 17 stops, 18 resets progress, 19 deletes the cached
					// copy.
					case 11:
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null && item.isCacheable() && !item.type.isLiveStream())
							{
								// Each PendingIntent gets its own request code from RequestCodes.
								// Otherwise an earlier pending intent with an equal Intent would
								// be reused and carry the old track extras.
								int requestCode = RequestCodes.next();
								Playlist currentList = playlist;
								String title = item.title;
								Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
								if (currentList != null)
								{
									// The playlist id and the manager's action prefix let the
									// service identify and restore this list when the intent fires
									// later.
									playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", currentList.id);
								}
								playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73101_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
								}

								Intent loadIntent = Audio73101_PlaylistManager.createLoadIntent(this, "Audio73101_playlist.json");
								// A second PendingIntent, for loading the saved playlist file,
								// rides along with its own request code.
								playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
								// Without a pending intent nothing could start playback after the
								// download, so the action is abandoned with a toast.
								if (pendingPlay == null)
								{
									Toast t = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									t.show();
									return true;
								}

								// A bound cache service is called directly; otherwise the same
								// download is requested through a start intent.
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri, false, true, pendingPlay);
								}
								else
								{
									Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.syteza.twiy6.extra.FROM_URI", item.uri);
									intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
									intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(intent);
								}

								logPlay = true;
							}
						}
					} break;

					case 12:
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null && item.isCacheable() && !item.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadItem(item.uri);
									// Returning here skips the play event logging below.
									return true;
								}

								Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syteza.twiy6.extra.FROM_URI", item.uri);
								intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					} break;

					case 13:
					{
						if (playlist != null && audioCacheService != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								audioCacheService.cancelDownload(item.uri);
								return true;
							}
						}
					} break;

					case 14:
					case 15:
					{
						playTrack(itemId);
						logPlay = true;
					} break;

					// Pause and stop act only when the service holds this list and the chosen row
					// is its current track.
					case 16:
					{
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
					} break;

					case 17:
					{
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
					} break;

					// For the track the service is playing it seeks to 0 and clears the stored
					// progress; for other tracks it only clears the stored progress, which needs
					// the cache service. Rows redraw only after a change.
					case 18:
					{
						if (audioService != null && playlist != null)
						{
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
							{
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setProgress2(playlist.getUri(itemId), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(itemId), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					} break;

					// Deletes the cached copy directly when bound, otherwise through a DELETE
					// start intent.
					case 19:
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteItem(item.uri);
									return true;
								}

								Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syteza.twiy6.extra.FROM_URI", item.uri);
								startService(intent);
								return true;
							}
						}
					} break;

					// Groups not listed here belong to the superclass.
					default:
					{
						return super.onContextItemSelected(menuItem);
					}
				}

				// Only the download-and-play and the play cases set logPlay.
				if (logPlay)
				{
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio73101");
				}
			} break;
		}

		return true;
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Names of the classes that count as parents of this screen, read from a resource array.
	 */
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Runs in order: local broadcast manager (needed by onStart), control bar inflation and button
	 * wiring, list setup, restore of saved state, auto-play extra, then either a load or expansion
	 * by the manager or an immediate list built from resources, and finally volume stream, ad,
	 * rotation and colours.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio73101_activity_title);

		View view = (ViewStub)findViewById(R.id.music_controls);
		if (view != null)
		{
			((ViewStub)view).setLayoutResource(R.layout.music_controls);
			((ViewStub)view).setInflatedId(View.NO_ID);
			// The control bar view is hidden if inflation yields no view.
			if (((ViewStub)view).inflate() == null)
			{
				view.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, so it can skip relayout of itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = AppColors.getDefaultColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means an info request was still pending when the state was saved.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is shown straight away, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launch intent carries no track to play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new work is started here.
		if (!Audio73101_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73101_track_types, R.array.Audio73101_track_files);
			// Expandable lists load from the saved file; refresh progress and the refresh entry
			// become available.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// load the saved playlist unless it is older than one day
				startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			}
			else
			{		
				// Non-expandable lists are built synchronously from the resource arrays and shown
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio73101/playlist_490642_529499_73101";
				expander = expander.addTracks(this, R.array.Audio73101_track_files, R.array.Audio73101_track_titles, R.array.Audio73101_track_descriptions, R.array.Audio73101_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Flags are derived only on a fresh start; after recreation they came from the saved
			// state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio73101_track_types, R.array.Audio73101_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh progress until its broadcast stops it.
			if (Audio73101_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		@SuppressWarnings("deprecation")
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 applies theme colours until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * A delayed ad load fills the same layout as the initial one.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the track info state, the refresh flags, the expandable flag and the title so onCreate
	 * can restore them.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing and its view exists;
		// otherwise the last stored value is written with the other fields below.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A bgColor of -1 leaves the control bar background unchanged; the text colour is always
	 * passed on, -1 meaning theme colours.
	 */
	@Override protected void onToolbarSwatchReady(int bgColor, int primaryTextColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryTextColor);
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio73101_activity_title);
	}

	/**
	 * Seeds the manager's current playlist with an expander carrying the path, modes and owner,
	 * then asks the manager to expand the resource arrays into it and save the result; the refresh
	 * progress shows until the EXPANDED broadcast or an expand error stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.syteza.twiy6.Audio73101.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio73101_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio73101/playlist_490642_529499_73101";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager takes this seeded list from its static slot, so it is set before the service
		// starts.
		Audio73101_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73101_track_files);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73101_track_titles);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73101_track_descriptions);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73101_track_types);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73101_playlist.json");
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
	 * saved first row, then handles any pending auto-play once.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73101);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is written by saveListPosition; 0 when never saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different list; for
				// example a service paused on this same list is not restarted, while one paused on
				// another list switches here.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			
			// Cleared whenever a list and service are both present, even when no playback started.
			autoPlayFirst = false;
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track: when the
	 * service list is the same playlist but does not match, the new list's cursor is moved to the
	 * track the service is on. A service holding an unrelated list is left untouched.
	 */
	private void mergeExpandedPlaylist(Playlist expandedList)
	{
		if (audioService == null || expandedList == null)
		{
			return;
		}

		// With no list in the service, the new list is simply handed over below.
		Playlist svcList = audioService.getPlaylist();
		if (svcList != null)
		{
			Playlist.checkConsistency();

			// The new list has already been stored in playlist by the receiver, so this compares
			// the service list with it.
			if (!svcList.matches(playlist))
			{
				if (!svcList.isSamePlaylist(expandedList))
				{
					return;
				}

				int trackIndex = svcList.getCurrentIndex();
				// The service list's own cursor is trusted only when its item is the one the
				// service is playing; otherwise the playing item is searched in the new list,
				// first as an item and then by uri, for example a uri that moved from row 3 to row
				// 5 gives index 5.
				if ((trackIndex == -1) || (!AudioItem.areSame(svcList.getItem(trackIndex), audioService.getCurrentItem())))
				{
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null)
					{
						trackIndex = expandedList.indexOf(curItem);
						if (trackIndex == -1)
						{
							trackIndex = expandedList.indexOfUri(curItem.uri);
						}
					}
					else
					{
						trackIndex = -1;
					}
				}

				// A search that found nothing leaves the new list's cursor as it was.
				if (expandedList.isValidIndex(trackIndex))
				{
					expandedList.setCurrentIndex(trackIndex);
				} 
			}

			// The new list takes over the service's playback state so rows draw the right markers.
			expandedList.playerState = audioService.getState();
		}

		audioService.setPlaylist(expandedList);
		audioService.startIndex = 0;
	}

	/**
	 * True when the uri is non-null and differs from the last value reported by onBadHtml.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name; it then checks that the file exists at the
	 * service's path.
	 */
	private boolean isCacheFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * For id 2 fills the info dialog from the trackInfo fields, hiding a section's heading, line
	 * and text when its value is empty; for id 3 starts the fetch of info for trackInfoItem, which
	 * ends in showTrackInfo.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// Falls back to a no-title string for an empty title.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new description has been
								// laid out and the restored offset can be reached.
								scrollView.post(
									new Runnable()
									{
										@Override public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);	
										}
									}
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			} break;

			case 3:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream whose uri equals the last bad value is not fetched again;
						// empty info is shown at once.
						if (isNewBadHtml(item.uri))
						{
  							trackInfoItem = item;
							TrackInfoTask2.Callback callback =
								new TrackInfoTask2.Callback()
								{
									@Override public void onTrackInfo(StreamInfo metadata)
									{
										showTrackInfo(item, metadata);
									}

									@Override public void onBadHtml(String html)
									{
										lastBadHtml = html;
									}
								};

							// The task result reaches showTrackInfo through the callback, and
							// onBadHtml records the value reported by the task.
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							trackInfoTask2 = task;
							task.execute(item.uri);

							return;
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						// Non-live tracks use a callback without onBadHtml.
						trackInfoItem = item;

						TrackInfoTask2.Callback callback =
							new TrackInfoTask2.Callback()
							{
								@Override public void onTrackInfo(StreamInfo metadata)
								{
									showTrackInfo(item, metadata);
			    				}
			    			};

						// Asset tracks are read from the APK assets, all others by uri.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask2 = task;

							try
							{
								String fileSrc = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// The playlist folder prefixes the file name, for example folder
								// "music" and uri "a.mp3" give "music/a.mp3".
								if ((folder != null) && (!"".equals(folder)))
								{
									fileSrc = folder + "/" + fileSrc;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileSrc);
								task.execute(afd);
							}
			    			catch (IOException ex)
			    			{
			    				// On failure the pending state is cleared and empty info is
			    				// posted, so the progress dialog still closes and the title is
			    				// shown.
			    				ex.printStackTrace();
								trackInfoTask2 = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post
									(
										new Runnable()
										{
											@Override public void run()
											{
												showTrackInfo(item, StreamInfo.empty());
											}
										}
									);
								}
							}

							return;
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask2 = task;
							task.execute(item.uri);
							return;
						}
					}
				}
				else
				{
					// The removal is posted so it runs after this preparation of the same dialog
					// returns.
					if (handler != null)
					{
						handler.post
						(
							new Runnable()
							{
								@Override public void run()
								{
									removeDialog(3);
								}
							}
						);
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
					return;
				}
			} break;
		}
	}

	/**
	 * Clears the pending request, then on the handler closes the progress dialog, fills the
	 * fields, resets the scroll, marks the dialog as showing and opens it.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo metadata)
	{
		trackInfoTask2 = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override public void run()
					{
						removeDialog(3);
						updateTrackInfo(item, metadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// onPrepareDialog for id 2 copies the fields set just before into the
						// view.
						showDialog(2);
						Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
					}
				}
			);
		}
	}

	/** Clears the pending track info request; the track info callbacks call it first. */
	void resetTrackInfo()
	{
		trackInfoTask2 = null;
		trackInfoItem = null;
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
	 * Fills the trackInfo fields shown by dialog 2; artist, album and year are always blank here,
	 * so those sections are hidden.
	 */
	private void updateTrackInfo(AudioItem item, StreamInfo metadata)
	{
		// Compared by reference with StreamInfo.empty(), the value passed when no info could be
		// fetched.
		if ((metadata == null) || (metadata == StreamInfo.empty()))
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			final String newline = System.getProperty("line.separator");
			String trackTitle = metadata.getSongTitle();
			// A non-empty song title goes under the item title after a blank line, for example
			// "Station", newline, newline, "Song".
			trackInfoTitle = (trackTitle.length() > 0) ? (item.title + newline + newline + trackTitle) : item.title;

			// Non-zero status picks the online text; listeners, peak, maximum and bitrate follow
			// on separate lines.
			String shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
			shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;

			shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
			shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
			shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
			trackInfoShoutcast = shoutcastInfo;
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same click listener serves OK and Cancel; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing ageMillis as the maximum age it
	 * accepts.
	 */
	private void startPlaylistLoad(long ageMillis)
	{
		Intent intent = new Intent("com.syteza.twiy6.Audio73101.PlaylistManager.action.LOAD", null, this, Audio73101_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73101_playlist.json");
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);

		startService(intent);
	}

	/**
	 * Before Android 6.0 there is no runtime grant for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.syteza.twiy6.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; every other mode restores the plain
	 * shuffle icon with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;

				case SHUFFLE:
				{
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;
			}
		}
	}

	/**
	 * Picks the repeat or repeat-one drawable and the tint for the mode; only OFF and unknown
	 * modes use the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The following setColorFilter call replaces this filter, so the icon ends
					// tinted with activeColor.
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;
			}
		}
	}

	/**
	 * Reads the stored mode name, SEQUENTIAL when none is stored; only without a preferences
	 * object does it fall back to the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name is not a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, and with a playlist its player state and current index,
	 * in the activity preferences; refreshList scrolls back to listIndex.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example an empty list, is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null ||  telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Zeroes the seek bar and current time, looking the bar up if onStop cleared it.
	 */
	private void resetProgressDisplay()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Acts only once the current-time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			// Forced visible so blinking never stops on the hidden phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows share as an always-visible action or removes it, keeps the refresh entry only for
	 * expandable lists and starts refresh progress requested earlier, then passes to the base
	 * class's three-argument overload.
	 */
	@SuppressWarnings("unchecked") @Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is captured here so startRefreshProgress can expand it.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Checks the submenu entries that match the stored modes, for example ONE_TRACK checks
	 * repeat_mode_single and unknown repeat modes check repeat_mode_off.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				modeItem = submenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
					} break;
					
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
					} break;
					
					default: break;
				}
				
				modeItem = submenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, refresh, go to current track, stop and the mode choices; items left unhandled
	 * go to the superclass and its result is returned.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String msg = "";
				// With a track in the service the share text uses its now-playing text, unless
				// that is the no-track text, plus the uri of a shareable item.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable())
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}

						msg += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the list's current item supplies the text.
					msg = getListeningText(playlist.getCurrentItem());
				}

				// Falls back to the default colour's name when no text was built.
				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
			} break;

			// Saves the scroll position first, then rebuilds the list from the resources through
			// the manager.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio73101");
				Analytics.trackEvent("Audio", "Refresh", null);
			} break;

			case R.id.goto_current_track:
			{
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					t.show();
				}
			} break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} break;

			// handled stays false so the base class still receives the item after the mode change.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			} break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			} break;

			// Repeat entries need a playlist; without one the base class gets the item.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
			} break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
			} break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
			} break;

			default:
			{
				handled = false;
			} break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Id 3 is the cancellable progress dialog shown while info is fetched; id 2 is the info dialog
	 * whose view onPrepareDialog fills.
	 */
	@SuppressLint("InflateParams") @Override protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task, drops the pending item and removes the
				// dialog, so a later request builds it again.
				progressDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
    						if (trackInfoTask2 != null)
    						{
    							trackInfoTask2.cancel(true);
    							trackInfoTask2 = null;
								trackInfoItem = null;
								removeDialog(3);
    						}
						}
					}
				);
				
				return progressDialog;
			}

			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is stored so onPrepareDialog and onSaveInstanceState reach its
				// fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok, new DialogInterface.OnClickListener()
	                	{
	              			// OK and cancel both mark the dialog as closed, so a recreated
	              			// activity does not reopen it.
	              			public void onClick(DialogInterface dialog, int which)
	              			{
	              				showingTrackInfo = false;
	              			}
	              		}
	              	)
		  			.setOnCancelListener
		  			(
		  				new DialogInterface.OnCancelListener()
		  				{
	           				@Override public void onCancel(DialogInterface dialog)
	           				{
	           					showingTrackInfo = false;
	           				}
	           			}
	           		)
					.create();
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every track with the files on disk and with the
	 * service's playback, in the background; the result tells onPostExecute whether rows must
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Must be assigned before execute, since doInBackground reads it without a check.
		 */
		Audio73101 activity;

		@Override protected Boolean doInBackground(Object[] params)
		{
			boolean UITouched = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With Wi-Fi off, cacheEnabled is false, so every cached item counts as missing
				// its file and loses its cached flag.
				boolean cacheEnabled = NetworkState.isWifi();
				boolean downloadEnabled = NetworkState.isConnected();
				AudioItem curItem;

				if (activity.audioService != null)
				{
					// When another list is playing, curItem is an empty item, so no track here
					// matches it.
					boolean isThisPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isThisPlaying)
					{
						curItem = activity.audioService.getCurrentItem();
					}
					else
					{
						curItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean isThisItem = item.isSameAs(curItem);
						// A cached item without its file is unflagged; a downloaded but unflagged
						// item is flagged when its file exists, otherwise reset to NONE.
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								boolean cacheFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
								if (!cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									UITouched |= true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
								if (cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								UITouched |= true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading when a connection exists, if
							// cacheable and not live.
							if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable())
								{
  	                        		if (!item.type.isLiveStream())
  	                        		{
  	                        			activity.audioCacheService.downloadItem(item.uri);
  	                        		}
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								// A playing or streaming record that is not the service's current
								// track is marked STOPPED.
								if (!isThisPlaying || !isThisItem)
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									UITouched |= true;
								}
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// service state.
						if (isThisPlaying && isThisItem)
						{
							CacheItem.CacheState newCacheState;
							if (activity.audioService.isPlaying())
							{
								newCacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								newCacheState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								// A stopped service leaves the current track's record as it is.
								continue;
							}

							activity.audioCacheService.setItemStatus(uri, newCacheState);
							UITouched |= true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								boolean cacheFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
								if (!cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									UITouched |= true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheFileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
								if (cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								UITouched |= true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			// True when any record changed.
			return new Boolean(UITouched);
		}
		
		/**
		 * Redraws the rows only when the task ran to completion and changed a record.
		 */
		@Override protected void onPostExecute(Boolean UITouched)
		{
			if (isCancelled())
			{
				return;
			}
			
			if (!UITouched || activity.recyclerView == null)
			{
				return;
			}

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

		@Override protected void onCancelled()
		{
		}
	}
}
