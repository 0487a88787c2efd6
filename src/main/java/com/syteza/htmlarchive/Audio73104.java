/*
 * An Android screen that lists one playlist's audio tracks and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle and repeat. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio73104_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. The service reports state, position and title changes the same way to
 * onReceive. The activity and the service hold Playlist objects, and syncServicePlaylist and the
 * connection callback decide which copy each side keeps. A per-track context menu can set a track
 * as a system sound after a permission chain, share it, manage its cached download or fetch its
 * info into dialogs; bindings and receivers are made in onStart and released in onStop.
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
 * The activity is its own listener for control-bar clicks (onClick) and for TrackListAdapter row
 * events. The adapter passes a row position, which onCreateTrackContextMenu stores as each menu
 * item's id so that onContextItemSelected can read it back as a track index.
 */
public class Audio73104 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private static boolean releaseBuild=true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it with the
	 * fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * -1 means unset; onCreate replaces it with AppColors.getDefaultColor, and the share fallbacks
	 * pass it to AppColors.getColorName.
	 */
	int accentColor = -1;
	/**
	 * The last text given to setTitleText, kept even when the title view is missing. It is saved
	 * in the instance state and compared with the "no track" string to decide whether the title
	 * may be overwritten.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType=PlayerType.STREAM;
	private Toast toast=null;
	/**
	 * Colour for active controls. applyThemeColors overwrites it, and secondaryColor, used for
	 * inactive indicators, is derived from it there.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * titleBlinker applies this value to the view first and then flips it, so the view alternates
	 * between visible and invisible on each tick.
	 */
	private boolean blinkVisible=false;
	/**
	 * Holds the R.id.time_current view, found lazily by setCurrentTimeText. titleBlinker flashes
	 * this view, and stopTitleBlink makes it visible again.
	 */
	private TextView blinkText;
	private TextView totalTimeText;
	/**
	 * Created while the activity object is built, so its posts run on the main looper.
	 * showTrackInfo and the task callbacks use it to open or remove dialogs.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" start extra, or -1 for none. refreshList or
	 * onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack=-1;
	/**
	 * playlistExpandable is true when the track list has to be loaded or expanded by the playlist
	 * manager service rather than built directly. autoPlayPending, when set, makes the same two
	 * consumers play track 0. configRetained is set in onRetainCustomNonConfigurationInstance and
	 * cleared in onPause.
	 */
	private boolean playlistExpandable,autoPlayPending,configRetained;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a spinner request made before the refresh menu item existed, so that
	 * onCreateOptionsMenu can show it later. refreshNeeded decides whether the refresh item stays
	 * in the menu. Both survive recreation through the saved state.
	 */
	private boolean progressPending, refreshNeeded;
	private TrackInfoTask cacheObserver;
	
	/**
	 * True while the track info dialog is meant to be on screen. It is saved across recreation and
	 * cleared when that dialog is confirmed or canceled.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description. onSaveInstanceState captures it, and
	 * onPrepareDialog restores it.
	 */
	int trackInfoScrollY;
	/**
	 * Texts bound to the track info dialog; a null or empty value hides that row.
	 */
	String trackInfoTitle,trackInfoArtist,trackInfoAlbum,trackInfoYear,trackInfoShoutcast,trackInfoDescription;
	/**
	 * The track whose info is being fetched. If it is present in the saved state, onCreate treats
	 * a fetch as still in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is canceled when the progress dialog is canceled and in
	 * onDestroy.
	 */
	TrackInfoTask2 pendingTask;
	
	/**
	 * Set from the onBadHtml callback. isNewTrackInfo compares a track URI with it to decide
	 * whether to query the stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType){
		String soundName;
		switch(soundType){
		case RingtoneManager.TYPE_RINGTONE:
			soundName=getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundName=getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundName=getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+soundType);
		}
		return soundName;
	}
	
	/**
	 * Each added item's id is the row position and its group picks the action in
	 * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An
	 * invalid position or a missing playlist leaves the menu empty.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu,int selectedPosition) {
		if(playlist!=null&&playlist.isValidIndex(selectedPosition)){
			final AudioItem currentItem=playlist.getItem(selectedPosition);
			if(currentItem!=null){
				menu.setHeaderTitle(currentItem.title);
				// Track info is offered only when the row resolves to an item; a null item gets
				// only the generic header.
				menu.add(6, selectedPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option needs telephony, matching setAsSound, which also refuses a
			// ringtone without it.
			if(ringtoneEnabled&&hasTelephony()){
				menu.add(1, selectedPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled){
				menu.add(2, selectedPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled){
				menu.add(3, selectedPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled){
				menu.add(4, selectedPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Builds the share sentence for one track. With a title, any non-empty album, artist and year
	 * follow in parentheses joined by ", "; for example, title "Song", no album, artist "Band",
	 * year "1999" gives "Song (Band, 1999)". Without a title, the URI alone is used. In every case
	 * the text is passed as the argument of R.string.listening_to.
	 */
	private String describeTrack(AudioItem track) {
		String trackDescription="";
		if(track!=null){
			if(track.title!=null&&track.title.length()>0){
				String albumInfo = track.album;
				String artistInfo = track.artist;
				String yearInfo = track.year;
				boolean hasAlbumInfo = albumInfo != null && albumInfo.length() > 0;
				boolean hasArtistInfo = artistInfo != null && artistInfo.length() > 0;
				boolean hasYearInfo = yearInfo != null && yearInfo.length() > 0;
				String infoString="";
				if(hasAlbumInfo||hasArtistInfo||hasYearInfo){
					infoString=track.title+" (";
					if(hasAlbumInfo){
						infoString+=albumInfo;
						if(hasArtistInfo){
							infoString+=", "+artistInfo;
						}
						if(hasYearInfo){
							infoString+=", "+yearInfo;
						}
					}else{
						if(hasArtistInfo){
							infoString+=artistInfo;
							if(hasYearInfo){
								infoString+=", "+yearInfo;
							}
						}else{
							if(hasYearInfo){
								infoString+=yearInfo;
							}
						}
					}
					infoString+=")";
				}else{
					infoString=track.title;
				}
				// A shareable track appends its URI after one space, so the example becomes "Song
				// (Band, 1999) " followed by the URI.
				if(track.isShareable()){
					if(infoString.length()>0){
						infoString+=" ";
					}
					infoString+=track.uri;
				}
				trackDescription=infoString;
			}else if(track.uri!=null&&track.uri.length()>0){
				trackDescription=track.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * These two fields carry the chosen action code (1, 2 or 3) and the track index across the
	 * confirm dialogs, the system settings screen and the permission callback; -1 means no
	 * request. Every path that ends a request resets both.
	 */
	private int pendingRequestCode=-1;
	private int pendingTrackIndex=-1;

	/**
	 * The last step before setAsSound. If WRITE_EXTERNAL_STORAGE is already granted, the sound is
	 * set at once. Otherwise the permission is requested, either after a rationale dialog or
	 * directly, and onRequestPermissionsResult finishes the work using the stored
	 * pendingTrackIndex.
	 */
	private void requestSoundPermission(int requestCode,int trackIndex){
		pendingRequestCode=requestCode;
		pendingTrackIndex=trackIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Audio73104.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck!=PackageManager.PERMISSION_GRANTED){
			// When the platform says a rationale should be shown, the request is sent only after
			// the user confirms. Cancel, any other button or dismissing the dialog drops the
			// pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio73104.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int which) {
							switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio73104.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode=-1;
								pendingTrackIndex=-1;
								break;
							default:
								pendingRequestCode=-1;
								pendingTrackIndex=-1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode=-1;
							pendingTrackIndex=-1;
						}
					}
				);
			}else{
				ActivityCompat.requestPermissions(
					Audio73104.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
				);
			}
		}else{
			// Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
			// the only types getSoundTypeName accepts.
			switch(requestCode) {
			case 1:
				setAsSound(trackIndex,RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex,RingtoneManager.TYPE_ALARM);
				break;
			}
			// On the granted path the work completes synchronously, so the pending pair is cleared
			// here.
			pendingRequestCode=-1;
			pendingTrackIndex=-1;
		}
	}
	
	/**
	 * The same click listener serves both OK and Cancel; each listener tells them apart by the
	 * which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener clickListener,DialogInterface.OnCancelListener cancelListener){
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Negative positions are ignored. Otherwise the track is played and a Play event is logged.
	 */
	@Override public final void onTrackClick(int selectedTrack) {
		if(selectedTrack>=0){
			playTrack(selectedTrack);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio73104");
		}
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Exactly one of play and pause is visible. The value is forced to false when the service
	 * holds another playlist, so this screen shows Play while a different list plays. Both buttons
	 * are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying&=isPlayingCurrentPlaylist();
		if(playButton==null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null){
			if(isPlaying){
				playButton.setVisibility(View.GONE);
			}else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null){
			if(isPlaying){
				pauseButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
	 * queuing another. Null and empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message!=null&&message.length()>0){
			if(toast==null){
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast!=null){
				toast.setText(message);
				toast.show();
			}	
		}
	}

	/**
	 * Needed from API 23 on, when changing system sounds requires Settings.System.canWrite.
	 * Confirming opens the system write-settings screen with request code 50; onActivityResult
	 * then checks again and continues with requestSoundPermission using the stored pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode,final int trackIndex) {
		pendingRequestCode=requestCode;
		pendingTrackIndex=trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface, int which) {
					switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.syteza.twiy6"));
						startActivityForResult(intent,50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode=-1;
						pendingTrackIndex=-1;
						break;
					default:
						pendingRequestCode=-1;
						pendingTrackIndex=-1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface){
					pendingRequestCode=-1;
					pendingTrackIndex=-1;
				}
			}
		);
	}

	/**
	 * Before API 23 (Build.VERSION_CODES.M) the permission is taken as granted; from 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings=true;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			canWriteSettings=Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A themeColor of -1 means derive the colour: primary becomes the contrast colour of the
	 * toolbar theme's colour. If that theme attribute does not resolve, primaryColor keeps its
	 * previous value. Primary tints the transport buttons, the title and both time texts;
	 * secondary tints the shuffle and repeat indicators, which updateShuffleIndicator and
	 * updateRepeatIndicator may recolour later.
	 */
	private void applyThemeColors(int themeColor) {
		if(themeColor==-1){
			int themeResId=ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
			if(themeResId!=0){
				themeColor=ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this,themeResId));
				primaryColor=themeColor;
			}
		}else{
			primaryColor=themeColor;
		}
		// Secondary starts equal to primary so that it still has a value when no toolbar theme
		// resolves; otherwise it becomes an inactive shade computed from the toolbar colour and
		// primary.
		secondaryColor=primaryColor;
		{
			int themeResId=ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
			if(themeResId!=0){
				secondaryColor=ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this,themeResId), primaryColor);
			}
		}
		{
			ImageView playButton=((ImageView)findViewById(R.id.play));
			if(playButton!=null){
				playButton.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView pauseButton=((ImageView)findViewById(R.id.pause));
			if(pauseButton!=null){
				pauseButton.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView titleText = (TextView) findViewById(R.id.track_title);
			if(titleText!=null){
				titleText.setTextColor(primaryColor);
			}
		}
		{
			TextView timeText = (TextView) findViewById(R.id.time_current);
			if(timeText!=null){
				timeText.setTextColor(primaryColor);
			}
		}
		{
			ImageView prevButton=((ImageView)findViewById(R.id.prev));
			if(prevButton!=null){
				prevButton.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView nextButton=((ImageView)findViewById(R.id.next));
			if(nextButton!=null){
				nextButton.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView shuffleIndicator=((ImageView)findViewById(R.id.indicator_shuffle));
			if(shuffleIndicator!=null){
				shuffleIndicator.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView repeatIndicator=((ImageView)findViewById(R.id.indicator_repeat));
			if(repeatIndicator!=null){
				repeatIndicator.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView totalTimeText = (TextView) findViewById(R.id.time_total);
			if(totalTimeText!=null){
				totalTimeText.setTextColor(primaryColor);
			}
		}
	}
	
	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony for a ringtone. Each failure shows a long toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type. soundType must be
	 * one of the three RingtoneManager types, because the error texts call getSoundTypeName.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if(playlist!=null){
				final AudioItem currentItem;
				if(playlist.isValidIndex(trackIndex)){
					currentItem=playlist.getItem(trackIndex);
				}else{
					currentItem=null;
				}
				if(currentItem!=null){
					if(currentItem.type.isLiveStream()){
						Toast.makeText(
							Audio73104.this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG
						).show();						
					}else if(!hasTelephony()&&soundType==RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(
							Audio73104.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}else{
						Intent serviceIntent=new Intent(Audio73104.this,SetRingtoneService.class);
						serviceIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM",currentItem);
						serviceIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
						serviceIntent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE",soundType);
						startService(serviceIntent);
					}
				}else{
					Toast.makeText(
						Audio73104.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			}else{
				Toast.makeText(
					Audio73104.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		}else{
			Toast.makeText(
				Audio73104.this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Writes the R.id.time_current view and caches it in blinkText, so the blinker and this method
	 * act on the same view.
	 */
	private void setCurrentTimeText(String text) {
		if(blinkText==null){
			blinkText = (TextView) findViewById(R.id.time_current);
		}
		if(blinkText!=null){
			blinkText.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * The index is marked current in the local playlist first, even when playback cannot start.
	 * Starting playback needs both an adapter row at that index and a service reference. The
	 * service gets this playlist, startIndex 0 and auto-resume off before the play intent is sent.
	 */
	private void playTrack(int trackIndex) {
		if(playlist!=null){
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter=(TrackListAdapter)recyclerView.getAdapter();
		if((adapter!=null?(AudioItem)adapter.getItem(trackIndex):null)!=null&&audioService!=null){
			audioService.setPlaylist(playlist);
			audioService.startIndex=0;
			audioService.setAutoResume(false);
			Intent serviceIntent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			serviceIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing the cached view makes refreshPlaybackUi treat the title as unset and write
			// the service's now-playing text. It also makes setTitleText look the view up again.
			titleText=null;
			// When the connection is not marked bound, the method binds with the same intent and
			// returns; onServiceConnected then refreshes the UI.
			if(!serviceBound){
				bindRequested=true;
				bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The text is stored in statusText even when no title view is found.
	 */
	private void setTitleText(String title) {
		statusText=title;
		if(titleText==null){
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if(titleText!=null){
			titleText.setText(title);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into the existing
	 * one. The list position is restored from "listIndex" in the activity's own preferences, which
	 * savePlaybackState writes.
	 */
	private void refreshList() {
		if(recyclerView==null)
			return;
		if(recyclerView.getAdapter()==null){
			recyclerView.setAdapter(new TrackListAdapter(this,this,this,playlist,R.layout.audio_list_row_audio73104));
		}else{
			TrackListAdapter adapter=(TrackListAdapter)recyclerView.getAdapter();
			if(adapter!=null){
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if(prefs!=null){
			int scrollPosition=prefs.getInt("listIndex", 0);
			if(layoutManager!=null)
				layoutManager.scrollToPosition(scrollPosition);
		}
		if(playlist!=null&&audioService!=null){
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist. For example, with the service paused on this playlist and autoPlayTrack 2,
			// nothing plays, but the request is still consumed and reset to -1.
			if(autoPlayTrack>=0){
				final Playlist currentPlaylist=audioService.getPlaylist();
				boolean isCurrentPlaylist=playlist.isSamePlaylist(currentPlaylist);
				if(audioService.isStopped()||(audioService.isPaused()&&!isCurrentPlaylist)){
					playTrack(autoPlayTrack);
				}
				autoPlayTrack=-1;
				autoPlayPending=false;
			}else if(autoPlayPending){
				final Playlist currentPlaylist=audioService.getPlaylist();
				boolean isCurrentPlaylist=playlist.isSamePlaylist(currentPlaylist);
				if(audioService.isStopped()||(audioService.isPaused()&&!isCurrentPlaylist)){
					playTrack(0);
				}
				autoPlayPending=false;
			}
		}
	}

	/**
	 * Reads the saved enum name from getPrefs, defaulting to OFF when the key is absent; an
	 * unknown name makes valueOf throw IllegalArgumentException. The playlist, then the service,
	 * then OFF are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs=getPrefs();
		Playlist.RepeatMode repeatMode=null;
		if(prefs!=null){
			repeatMode=Playlist.RepeatMode.valueOf(prefs.getString(Audio73104.REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode==null){
			if(playlist!=null){
				repeatMode=playlist.repeatMode;
			}else if(audioService!=null){
				repeatMode=audioService.getRepeatMode();
			}else{
				repeatMode=Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as both the missing-key default and the final
	 * fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs=getPrefs();
		Playlist.ShuffleMode shuffleMode=null;
		if(prefs!=null){
			shuffleMode=Playlist.ShuffleMode.valueOf(prefs.getString(Audio73104.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode==null){
			if(playlist!=null){
				shuffleMode=playlist.shuffleMode;
			}else if(audioService!=null){
				shuffleMode=audioService.getShuffleMode();
			}else{
				shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A named preferences file holding only the shuffle and repeat keys. It is separate from the
	 * activity-level getPreferences file, which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.syteza.twiy6.AudioActivity",Context.MODE_PRIVATE);
	}

	/**
	 * Does nothing before onCreate has created layoutManager. The first fully visible row is
	 * stored, with NO_POSITION (-1) stored as 0. The player state name and current index are added
	 * when a playlist exists, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		if(layoutManager!=null){
			int scrollPosition=layoutManager.findFirstCompletelyVisibleItemPosition();
			if(scrollPosition==RecyclerView.NO_POSITION)
				scrollPosition=0;
			SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
			if(prefs!=null){
				SharedPreferences.Editor editor=prefs.edit();
				if(editor!=null){
					editor.putInt("listIndex", scrollPosition);
					if(playlist!=null){
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Tests identity only: the result is true when the service holds this screen's playlist
	 * according to isSamePlaylist, whether it is playing, paused or stopped. It is false when
	 * there is no service or no playlist.
	 */
	private boolean isPlayingCurrentPlaylist(){
		boolean playing=false;
		if(audioService!=null&&playlist!=null){
			final Playlist currentPlaylist=audioService.getPlaylist();
			boolean isSameId=playlist.isSamePlaylist(currentPlaylist);
			playing=isSameId;
		}
		return playing;
	}
	
	// Makes the service's playlist the given one, carrying over the current track and player state
	private void syncServicePlaylist(Playlist newPlaylist){
		if(audioService!=null&&newPlaylist!=null){
			Playlist currentPlaylist=audioService.getPlaylist();
			if(currentPlaylist!=null){
				Playlist.checkConsistency();
				// Both callers assign newPlaylist to the field first, so a mismatch here means the
				// service holds another object. That object must still be the same playlist by
				// isSamePlaylist; otherwise the service keeps its own list untouched.
				if(!currentPlaylist.matches(playlist)){
					if(!currentPlaylist.isSamePlaylist(newPlaylist)){
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item. Otherwise the current item is searched in newPlaylist by item
					// and then by URI. For example, a stale index with the item found at position
					// 5 in newPlaylist gives setCurrentIndex(5); if the item is not found, the
					// index is -1 and newPlaylist keeps its own.
					int trackIndex=currentPlaylist.getCurrentIndex();
					if(trackIndex==-1||!AudioItem.areSame(currentPlaylist.getItem(trackIndex),audioService.getCurrentItem())){
						AudioItem currentItem=audioService.getCurrentItem();
						if(currentItem!=null){
							trackIndex=newPlaylist.indexOf(currentItem);
							if(trackIndex==-1){
								trackIndex=newPlaylist.indexOfUri(currentItem.uri);
							}
						}else{
							trackIndex=-1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)){
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service has a playlist, including when
				// it already matches.
				newPlaylist.playerState=audioService.getState();
			}
			// Also reached when the service has no playlist, in which case the new one is
			// installed directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex=0;
		}
	}
	
	/**
	 * Started when the service is paused on this playlist. Each tick flips the time_current view,
	 * and stopTitleBlink restores it to visible.
	 */
	private BlinkTimer titleBlinker=new BlinkTimer(new Runnable(){
		public void run(){
			if(blinkText!=null){
				blinkText.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
				blinkVisible=!blinkVisible;
			}
		}
	});
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
	 * bindService is called, so onStart does not bind twice; onStop unbinds when either is set and
	 * clears both.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private ServiceConnection playlistConnection=new ServiceConnection(){
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// serviceReference.get() can yield null as far as the code here goes, and each later
			// use checks audioService first.
			ServiceBinder binder=(ServiceBinder)rawBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound=true;
			refreshPlaybackUi();
			if(audioService!=null){
				if(isPlayingCurrentPlaylist()){
					if(audioService.getState()==AudioService.PlaybackState.Paused){
						startTitleBlink();
					}
				}
			}
			// If the service already holds a non-empty list with the same identity, the activity
			// adopts the service's object, so both sides share one Playlist and its current index.
			// If the service list is empty or missing, this screen's list is pushed to the
			// service. A non-empty list with a different identity is left alone.
			if(playlist!=null&&audioService!=null){
				final Playlist currentPlaylist=audioService.getPlaylist();
				if(currentPlaylist!=null&&currentPlaylist.size()!=0){
					boolean isSameIds=playlist.isSamePlaylist(currentPlaylist);
					if(isSameIds){
						playlist=currentPlaylist;
						audioService.startIndex=0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter=(TrackListAdapter)recyclerView.getAdapter();
						if(adapter!=null){
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}else{
					audioService.setPlaylist(playlist);
					audioService.startIndex=0;
					audioService.setAutoResume(false);
				}
				// Unlike refreshList, auto-play here does not check whether the service is stopped
				// or paused.
				if(autoPlayTrack>=0){
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					autoPlayPending=false;
				}else if(autoPlayPending){
					playTrack(0);
					autoPlayPending=false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		// Only the flag changes; the audioService reference is kept until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound=false;
		}		
	};
	private AudioService audioService;
	/**
	 * While the service is playing, this runnable reposts itself through the seek bar every 1000
	 * ms; it stops once playback stops or either reference is null. A position of -1 shows "0:00".
	 */
	private Runnable seekRunnable=new Runnable(){
		public void run(){
			if(audioService!=null&&seekBar!=null){
				int position=audioService.getCurrentPosition();
				if(position!=-1){
					seekBar.setProgress(position);
					String timeString=TimeFormatter.format(position);
					setCurrentTimeText(timeString);
				}else{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying()){
					seekBar.postDelayed(seekRunnable, 1000);
				}
			}
		}
	};

	private TextView titleText;
	
	/**
	 * The seek bar is looked up on every call, because onStop drops the cached one. Controls are
	 * live only when the service holds this playlist; otherwise everything resets to the "no
	 * track" state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null){
			if(audioService!=null&&isPlayingCurrentPlaylist()){
				seekBar.setEnabled(true);
				// The bar's maximum is the service duration, so progress and seek positions share
				// that unit; a duration of -1 shows "0:00" as the total.
				if(audioService.hasTrack()){
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no view is cached, no text is
					// set or "no track" is showing, so an error message or a cleared title is not
					// overwritten.
					if(titleText==null||statusText==null||statusText.equals(getString(R.string.no_track))){
						setTitleText(audioService.getNowPlayingText());
					}
					String currentTime;
					int position=audioService.getCurrentPosition();
					if(position!=-1){
						seekBar.setProgress(position);
						currentTime=TimeFormatter.format(position);
					}else{
						seekBar.setProgress(0);
						currentTime="0:00";
					}
					setCurrentTimeText(currentTime);
					String totalTime="0:00";
					int duration=audioService.getDuration();
					if(duration!=-1){
						totalTime=TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTime);
					if(audioService.isPlaying()){
						seekBar.postDelayed(seekRunnable, 1000);
					}
				}else{
					seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh. A user drag seeks only when this
				// playlist is current, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onProgressChanged(SeekBar bar, int selectedSeekPosition, boolean fromUser) {
						if(fromUser){
							if(audioService!=null){
								if(isPlayingCurrentPlaylist()){
									audioService.seekTo(selectedSeekPosition);
								}
								setCurrentTimeText(TimeFormatter.format(selectedSeekPosition));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}else{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void startTitleBlink() {
		if(titleBlinker!=null){
			titleBlinker.start();
		}
	}

	/**
	 * Does nothing while blinkText is still null.
	 */
	private void stopTitleBlink() {
		if(titleBlinker!=null&&blinkText!=null){
			titleBlinker.stop();
			blinkText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Keys in the getPrefs file for the saved shuffle mode and repeat mode names.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private SeekBar seekBar;

	private void setTotalTimeText(String totalTime) {
		if(totalTimeText==null){
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeText!=null){
			totalTimeText.setText(totalTime);
		}
	}
	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED carries a
	 * PlaybackState name that is parsed with valueOf.
	 */
	void onReceive(Context context, Intent intent){
		String action = intent.getAction();
		if(!isPlayingCurrentPlaylist()){
			return;
		}
		if("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)){
			String stateString=intent.getStringExtra("com.syteza.twiy6.extra.STATE");
			intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
			AudioService.PlaybackState playerState=AudioService.PlaybackState.valueOf(stateString);
			switch(playerState){
			// Preparing already shows the pause button and resets the position to zero before
			// playback begins.
			case Preparing:
				if(audioService!=null){
					setTitleText(audioService.getNowPlayingText());
				}
				updatePlayPauseButtons(true);
				stopTitleBlink();
				if(seekBar!=null){
					seekBar.setProgress(0);
				}
				setCurrentTimeText("0:00");
				break;
			// Stopped clears the title unless it already shows "no track".
			case Stopped:
				if(seekBar==null){
					seekBar=(SeekBar)findViewById(R.id.seekbar);
				}
				if(seekBar!=null){
					seekBar.setProgress(0);
				}
				setCurrentTimeText("0:00");
				updatePlayPauseButtons(false);
				stopTitleBlink();
				if(statusText!=null&&!statusText.equals(getString(R.string.no_track))){
					setTitleText("");
				}
				break;
			// Playing does a full refresh, which also restarts the once-per-second seek updates.
			case Playing:
				refreshPlaybackUi();
				updatePlayPauseButtons(true);
				stopTitleBlink();
				break;
			case Paused:
				updatePlayPauseButtons(false);
				startTitleBlink();
				break;
			default:
				break;
			}
			// Every state change redraws the rows.
			RecyclerView.Adapter adapter=recyclerView.getAdapter();
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}else if("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)){
			if(seekBar!=null){
				int seekPosition=intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION",0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
		}else if("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
			String title=intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
			if(title==null || title.length()==0){
				title=getString(R.string.no_track);
			}else if(audioService!=null&&audioService.getState()==AudioService.PlaybackState.Stopped&&statusText!=null&&!statusText.equals(getString(R.string.no_track))){
				title="";
			}
			setTitleText(title);
		}else if("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)){
		}else if("com.syteza.twiy6.broadcast.ERROR".equals(action)){
			String message=intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
			if(message!=null){
				setTitleText(message);
			}
		}
	}
	
	/**
	 * Registered in onStart for the five service actions and forwards each one to the outer
	 * onReceive.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			Audio73104.this.onReceive(context, intent);
		}
		
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)){
			} else if("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)){
			}
		}
		
	}

	/**
	 * Bound at every onStart and unbound unconditionally in onStop.
	 */
	private ServiceConnection cacheConnection=new ServiceConnection(){
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {
			ServiceBinder binder=(ServiceBinder)rawBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound=true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio73104_cache.dat");
		}
		// audioCacheService itself is cleared only in onStop.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound=false;
			cacheObserver=null;
		}		
	};
	
	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean cachedFileExists(String localUri){
		return audioCacheService!=null&&localUri!=null&&localUri.length()>0&&new File(audioCacheService.getFilePath(localUri)).exists();
	}
	
	/**
	 * Reconciles the cache service's per-URI records with the files on disk and with what is
	 * playing, then reports whether any row changed. The activity field must be assigned before
	 * execute, because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio73104 activity;
	    
		protected Object doInBackground(Object... params) {
			Playlist playlist=activity.playlist;
			boolean updateList=false;
			if(playlist!=null&&activity.audioCacheService!=null){
				AudioCacheService cacheService=activity.audioCacheService;
				// A cached file counts as ready only on Wi-Fi and only when it exists, so off
				// Wi-Fi every cached flag is cleared. Downloads need only a connection.
				final boolean networkReady=NetworkState.isWifi();
				final boolean downloadAllowed=NetworkState.isConnected();
				if(activity.audioService!=null){
					final Playlist currentPlaylist=activity.audioService.getPlaylist();
					boolean playing=activity.playlist.isSamePlaylist(currentPlaylist);
					// When the service holds another playlist, the comparison item is
					// AudioItem.empty(), so the tracks here are tested against that placeholder.
					AudioItem currentItem=playing?activity.audioService.getCurrentItem():AudioItem.empty();
					int trackCount=activity.playlist.size();
					for(int index=0;index<trackCount&&!isCancelled();index++){
						AudioItem track=activity.playlist.getItem(index);
						if(track!=null){
							final String fromUri=track.uri;
							boolean isPlaying = track.isSameAs(currentItem);
							if(cacheService.hasItem(fromUri)){
								CacheItem item = cacheService.getItem(fromUri);
								// A cached item loses its flag when not ready. A downloaded but
								// unflagged item gains the flag if ready, or falls back to NONE.
								if(item.cached){
									boolean isReady=networkReady&&activity.cachedFileExists(item.fileName);
									if(!isReady){
										cacheService.setItemFlag(fromUri, false);
										updateList=true;
									}
								}else if(item.state==CacheItem.CacheState.DOWNLOADED){
									boolean isReady=networkReady&&activity.cachedFileExists(item.fileName);
									if(isReady){
										cacheService.setItemFlag(fromUri, true);
									}else{
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updateList=true;
								}
								CacheItem.CacheState cacheState = item.state;
								// Queued items start downloading only when connected, cacheable
								// and not a live stream.
								if(downloadAllowed&&cacheState==CacheItem.CacheState.QUEUED){
									if(track.isCacheable()&&!track.type.isLiveStream()){
										cacheService.downloadItem(track.uri);
									}
								}else if(cacheState==CacheItem.CacheState.PLAYING||cacheState==CacheItem.CacheState.STREAMING){
									// A record still marked PLAYING or STREAMING for a track that
									// is not the one playing is reset to STOPPED.
									if(!playing||!isPlaying){
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										updateList=true;
									}
								}
							}
							// The playing track's record is set to STREAMING, PLAYING or PAUSED.
							// In any other service state, continue skips only the change flag.
							if(playing&&isPlaying){
								if(activity.audioService.isPlaying()){
									if(activity.audioService.isStreaming()){
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									}else{
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
								}else if(activity.audioService.isPaused()){
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								}else{
									continue;
								}
								updateList=true;
							}
						}
					}
				}else{
					// Without a service only the file reconciliation runs; a ready cached item is
					// skipped without marking a change.
					int trackCount=activity.playlist.size();
					for(int index=0;index<trackCount&&!isCancelled();index++){
						AudioItem track=activity.playlist.getItem(index);
						if(track!=null){
							final String fromUri=track.uri;
							if(cacheService.hasItem(fromUri)){
								CacheItem item = cacheService.getItem(fromUri);
								if(item.cached){
									boolean isReady=networkReady&&activity.cachedFileExists(item.fileName);
									if(!isReady){
										cacheService.setItemFlag(fromUri, false);
									}else{
										continue;
									}
									updateList=true;
								}else if(item.state==CacheItem.CacheState.DOWNLOADED){
									boolean isReady=networkReady&&activity.cachedFileExists(item.fileName);
									if(isReady){
										cacheService.setItemFlag(fromUri, true);
									}else{
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updateList=true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updateList);
		}
	
		/**
		 * The list is redrawn only when the task was not canceled and something changed.
		 */
		protected void onPostExecute(Object result) {
			Boolean updateList=(Boolean)result;
			if(!isCancelled()&&updateList){
				if(activity.recyclerView!=null){
					RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		protected void onCancelled(){
		}
		
	}

	/**
	 * When enabled, the share item is forced into the action bar with an icon; otherwise it is
	 * removed. The refresh item is kept only when refreshNeeded, and its reference is stored for
	 * the spinner. A spinner requested earlier is shown now. The base class's three-argument
	 * overload gives the result.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled){
			MenuItem shareItem=menu.findItem(R.id.share);
			if(shareItem!=null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem!=null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		if(refreshNeeded){
			refreshMenuItem=menu.findItem(R.id.refresh);
			if(progressPending){
				showRefreshSpinner();
			}
		}else{
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,menu,true);
	}

	/**
	 * If the menu does not exist yet, the request is remembered in progressPending, and
	 * onCreateOptionsMenu shows the spinner once the refresh item exists.
	 */
	private void showRefreshSpinner() {
		if(refreshMenuItem!=null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending=false;
		}else{
			progressPending=true;
		}
	}

	private void hideRefreshSpinner() {
		if(refreshMenuItem!=null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending=false;
	}

	/**
	 * The repeat items require a playlist. The shuffle items never set handled, so after the mode
	 * changes the item also goes to the superclass, and its answer is returned.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		int id=item.getItemId();
		if(id==R.id.repeat_mode_all){
			if(playlist!=null){
				Playlist.RepeatMode mode=Playlist.RepeatMode.ALL_TRACKS;
				handled=true;
				setRepeatMode(mode, null);
			}
		}else if(id==R.id.repeat_mode_off){
			if(playlist!=null){
				Playlist.RepeatMode mode=Playlist.RepeatMode.OFF;
				handled=true;
				setRepeatMode(mode, null);
			}
		}else if(id==R.id.repeat_mode_single){
			if(playlist!=null){
				Playlist.RepeatMode mode=Playlist.RepeatMode.ONE_TRACK;
				handled=true;
				setRepeatMode(mode, null);
			}
		}else if(id==R.id.shuffle_mode_off){
			Playlist.ShuffleMode mode=Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
		}else if(id==R.id.shuffle_mode_on){
			Playlist.ShuffleMode mode=Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
		}else if(id==R.id.stop){
			handled=true; 
			if(audioService!=null){
				Intent serviceIntent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				startService(serviceIntent);
			}
		}else if(id==R.id.share){
			handled=true;
			String shareText="";
			if(audioService!=null&&audioService.hasTrack()){
				String title=audioService.getNowPlayingText();
				if(title!=null&&title.length()>0){
					if(!title.equals(getString(R.string.no_track))){
						shareText=getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem=audioService.getCurrentItem();
				if(currentItem!=null&&currentItem.isShareable()){
					if(shareText.length()>0){
						shareText+=" ";
					}
					shareText+=currentItem.uri;
				}
			}else if(playlist!=null&&playlist.getCurrentIndex()!=-1){
				AudioItem currentItem=playlist.getCurrentItem();
				shareText=describeTrack(currentItem);
			}
			// With nothing to describe, the text falls back to the accent colour's name formatted
			// into R.string.listening_to.
			if(shareText.length()==0){
				shareText=getString(R.string.listening_to, AppColors.getColorName(this,accentColor));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
		}else if(id==R.id.refresh){
			handled=true;
			// The list position is saved before the playlist is rebuilt by expansion.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio73104");
			Analytics.trackEvent("Audio", "Refresh", null);
		}else if(id==R.id.goto_current_track){
			handled=true;
			// Scrolls only when the current index is valid; otherwise a toast says there is no
			// current track.
			if(playlist!=null&&playlist.isValidIndex(playlist.getCurrentIndex())){
				recyclerView.scrollToPosition(playlist.getCurrentIndex());
			}else{
				Toast.makeText(
					Audio73104.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
			}
		}
		if(!handled){
			if(super.onOptionsItemSelected(item))
				return true;
			return false;
		}else{
			return true;
		}
	}

	/**
	 * True when no TelephonyManager is returned or the phone type is anything but NONE, so only a
	 * device known to have no phone is refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager m=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return m==null||m.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Builds a fresh playlist carrying the saved shuffle and repeat modes and hands it to the
	 * manager through its static setter before the service starts. The intent carries the track
	 * resource ids and the JSON file name, with SAVE_AFTER_EXPANDING set.
	 */
	private void expandPlaylist(){
		Intent intent=new Intent("com.syteza.twiy6.Audio73104.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio73104_PlaylistManager.class);
		Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		expander.path="Audio73104/playlist_490642_529499_73104";
		expander.source=Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode=loadShuffleMode();
		expander.repeatMode=loadRepeatMode();
		expander.ownerClassName=getClass().getName();
		Playlist currentPlaylist=expander.build();
		Audio73104_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73104_track_files);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73104_track_titles);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73104_track_descriptions);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73104_track_types);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73104_playlist.json");
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver.
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent=new Intent("com.syteza.twiy6.Audio73104.PlaylistManager.action.LOAD",null,this,Audio73104_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73104_playlist.json");
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent=new Intent("com.syteza.twiy6.Audio73104.PlaylistManager.action.SAVE",null,this,Audio73104_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73104_playlist.json");
		// The manager takes the playlist from its static slot, so the slot is filled before the
		// intent is sent.
		Audio73104_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
	 * now allowed and a request is pending, the storage step follows; otherwise the pending pair
	 * is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 50:
			if(canWriteSettings()){
				if(pendingRequestCode!=-1&&pendingTrackIndex!=-1){
					requestSoundPermission(pendingRequestCode,pendingTrackIndex);
				}
			}else{
				pendingRequestCode=-1;
				pendingTrackIndex=-1;
			}
			break;
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this,"material");
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio73104_activity_title);
	}
	@Override protected boolean isDetailActivity() {
		return false;
	}
	@Override protected void onUserLeaveHint() {
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Saves the list position and player state every time the screen leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaybackState();
		configRetained=false;
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onClick(View clickedView) {
		if(clickedView!=null){
			int id=clickedView.getId();
			if(id==R.id.play){
				// Play pushes this playlist to the service and starts its current index, or index
				// 0 when there is no playlist.
				if(audioService!=null){
					audioService.setPlaylist(playlist);
					audioService.startIndex=0;
					Intent serviceIntent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					serviceIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", playlist!=null?playlist.getCurrentIndex():0);
					serviceIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio73104");
				}
			}else if(id==R.id.pause){
				if(audioService!=null){
					Intent serviceIntent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}
			}else if(id==R.id.stop){
				if(audioService!=null){
					Intent serviceIntent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}
			}else if(id==R.id.prev){
				// When the service holds this playlist, the step goes to the service. Otherwise
				// only the local cursor moves and the rows redraw.
				if(isPlayingCurrentPlaylist()){
					Intent serviceIntent=new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}else{
					if(playlist!=null){
						playlist.previous();
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}else if(id==R.id.next){
				if(isPlayingCurrentPlaylist()){
					Intent serviceIntent=new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(serviceIntent);
				}else{
					if(playlist!=null){
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}else if(id==R.id.indicator_shuffle){
				// The toggle starts from the saved mode, not from the playlist field.
				Playlist.ShuffleMode shuffleMode=loadShuffleMode();
				if(shuffleMode==Playlist.ShuffleMode.SEQUENTIAL){
					shuffleMode=Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,getString(R.string.audio_shuffle_is_on));
				}else{
					shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,getString(R.string.audio_shuffle_is_off));
				}
			}else if(id==R.id.indicator_repeat){
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode=loadRepeatMode();
				switch(repeatMode){
				case OFF:
					repeatMode=Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode=Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode=Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The item id is the track index, and -1 goes straight to the superclass. Groups 1 to 3 enter
	 * the permission chain, checking write settings first. Every known group that breaks out of
	 * the switch, and group 6, still returns true at the end; only unknown groups reach the
	 * superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int itemId=item.getItemId();
		if(itemId==-1){
			return super.onContextItemSelected(item);
		}
		int groupId=item.getGroupId();
		if(groupId!=6){
			switch(groupId){
			case 1:
				if(ringtoneEnabled){
					if(canWriteSettings()){
						requestSoundPermission(1,itemId);
					}else{
						requestWriteSettingsPermission(1,itemId);
					}
					return true;
				}
				break;
			case 2:
				if(notificationEnabled){
					if(canWriteSettings()){
						requestSoundPermission(2,itemId);
					}else{
						requestWriteSettingsPermission(2,itemId);
					}
					return true;
				}
				break;
			case 3:
				if(alarmEnabled){
					if(canWriteSettings()){
						requestSoundPermission(3,itemId);
					}else{
						requestWriteSettingsPermission(3,itemId);
					}
					return true;
				}
				break;
			case 4:
				if(shareEnabled){
					Intent sendIntent=null;
					if(playlist!=null){
						AudioItem selectedItem=playlist.getItem(itemId);
						if(selectedItem!=null){
							String shareText=describeTrack(selectedItem);
							if(shareText.length()==0){
								shareText=getString(R.string.listening_to, AppColors.getColorName(this,accentColor));
							}
							sendIntent=new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}else{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent!=null){
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			// Group 11 downloads a cacheable, non-live track and plays it afterwards through a
			// PendingIntent that targets AudioService at this index and playlist, with a second
			// PendingIntent that reloads the saved playlist.
			case 11:
				if(playlist!=null){
					AudioItem selectedItem=playlist.getItem(itemId);
					if(selectedItem!=null&&selectedItem.isCacheable()&&!selectedItem.type.isLiveStream()){
						int requestCode=RequestCodes.next();
						Playlist currentPlaylist=playlist;
						String title=selectedItem.title;
						Intent playIntent=new Intent("com.syteza.twiy6.audio.action.PLAY",null,this,AudioService.class);
						playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
						if(currentPlaylist!=null){
							playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73104_PlaylistManager.getActionPrefix());
						if(title!=null&&!title.isEmpty()){
							playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
						}
						// The play intent and the load intent each get their own request code from
						// RequestCodes. PendingIntent matching ignores extras, so reusing
						// a request code for the same service could return an older PendingIntent
						// that still carries another track's TRACK_INDEX and TITLE.
						Intent loadIntent=Audio73104_PlaylistManager.createLoadIntent(this,"Audio73104_playlist.json");
						playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent=PendingIntent.getService(this, requestCode, playIntent, 0);
						if(playPendingIntent!=null){
							if(audioCacheService!=null){
								audioCacheService.download(selectedItem.uri,false,true,playPendingIntent);
							}else{
								Intent downloadIntent=new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio73104");
							return true;
						}
						// Reached when no PendingIntent is returned; the item still counts as
						// handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if(playlist!=null){
					AudioItem selectedItem=playlist.getItem(itemId);
					if(selectedItem!=null&&selectedItem.isCacheable()&&!selectedItem.type.isLiveStream()){
						// Group 12 downloads without auto-play, directly if the cache service is
						// bound and by intent otherwise.
						if(audioCacheService!=null){
							audioCacheService.downloadItem(selectedItem.uri);
							return true;
						}
						Intent downloadIntent=new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
						downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling a download needs a bound cache service; otherwise nothing happens.
				if(playlist!=null&&audioCacheService!=null){
					AudioItem selectedItem=playlist.getItem(itemId);
					if(selectedItem!=null){
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			case 14:
			// Groups 14 and 15 both simply play the track.
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio73104");
				return true;
			case 16:
				// Pause and stop (group 17) act only on the track that is current in the service's
				// copy of this playlist.
				if(audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(itemId)){
					audioService.startIndex=0;
					audioService.setAutoResume(false);
					Intent serviceIntent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case 17:
				if(audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(itemId)){
					audioService.startIndex=0;
					audioService.setAutoResume(false);
					Intent serviceIntent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case 18:
				// Rewind: for the playing track, the service seeks to 0 and the saved progress is
				// zeroed. For any other track only the saved progress is zeroed, which needs the
				// cache service.
				if(audioService!=null&&playlist!=null){
					boolean reset=false;
					if(playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(itemId)){
						audioService.startIndex=0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService!=null){
							audioCacheService.setProgress2(playlist.getUri(itemId),0);
						}
						reset=true;
					}else if(audioCacheService!=null){
						audioCacheService.setProgress2(playlist.getUri(itemId),0);
						reset=true;
					}
					if(reset){
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if(adapter!=null){
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Removes the cached copy, directly or through a DELETE intent when the cache
				// service is not bound.
				if(playlist!=null){
					AudioItem selectedItem=playlist.getItem(itemId);
					if(selectedItem!=null){
						if(audioCacheService!=null){
							audioCacheService.deleteItem(selectedItem.uri);
							return true;
						}
						Intent deleteIntent=new Intent("com.syteza.twiy6.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
						deleteIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}else if(playlist!=null){
			// Group 6 stores the track and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			AudioItem selectedItem=playlist.getItem(itemId);
			if(selectedItem!=null){
				selectedItem.type.isLiveStream();
				pendingTrackItem=selectedItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
		return true;
	}
	
	/**
	 * Dialog ids used with showDialog and removeDialog.
	 */
	static final private int DIALOG_TRACK_INFO = 2;
	static final private int DIALOG_GETTING_TRACK_INFO = 3;

	@Override protected void onStart() {
		super.onStart();
		playerType=PodcastPreferences.getPlayerType(this);
		// The audio service is bound only once per start cycle; the START action and player type 0
		// ride on the bind intent.
		if(!serviceBound&&!bindRequested){
			bindRequested=true;
			Intent intent=new Intent("com.syteza.twiy6.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so a start never registers one twice.
		if(audioServiceReceiver==null){
			IntentFilter audioServiceFilter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver!=null){
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if(setRingtoneReceiver==null){
			IntentFilter setRingtoneFilter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null){
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if(playlistManagerReceiver==null){
			IntentFilter playlistManagerFilter=new IntentFilter("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver=new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null){
				broadcastManager.registerReceiver(playlistManagerReceiver,playlistManagerFilter);
			}
		}
		// Runs before the service connects, so the controls first show the reset state;
		// onServiceConnected refreshes them again.
		refreshPlaybackUi();
	}

	/**
	 * A muted colour of -1 leaves the control bar background unchanged, while the accent always
	 * goes through applyThemeColors.
	 */
	@Override protected void onToolbarSwatchReady(int oldMutedColor,int accentColor) {
		if(oldMutedColor!=-1){
			this.toolbarColor=oldMutedColor;
			LinearLayout controlsWrapper = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsWrapper!=null){
				controlsWrapper.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here, because onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio73104_activity_title);
		// The control bar is inflated from its stub before any control is looked up by id.
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsViewStub != null) {
		    controlsViewStub.setLayoutResource(R.layout.music_controls);
		    // With NO_ID as the inflated id, the inflated layout keeps its own root id.
		    controlsViewStub.setInflatedId(View.NO_ID);
		    View inflated = controlsViewStub.inflate();
		    if(inflated == null) {
		    	controlsViewStub.setVisibility(View.GONE);
		    }
		}
		if(playButton==null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton==null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton!=null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton!=null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton!=null){
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton!=null){
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor==-1){
			accentColor=AppColors.getDefaultColor(this);
		}
		boolean gettingTrackInfo;
		// Restores the track info dialog state and the menu flags. A saved pending track means a
		// fetch was interrupted, so gettingTrackInfo becomes true.
		if(savedInstanceState!=null){
			gettingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo=gettingTrackInfo;
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingTrackItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem!=null){
				gettingTrackInfo=true;
			}
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if(statusText!=null){
				setTitleText(statusText);
			}
			progressPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}else{
			gettingTrackInfo=false;
		}
		Intent startIntent=getIntent();
		if(startIntent!=null){
			autoPlayTrack=startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification",false);
		}
		autoPlayPending=false;
		// A new load is not started while the manager is already loading or expanding.
		if(!Audio73104_PlaylistManager.isLoadingOrExpanding(this)){
			playlistExpandable=Playlist.isExpandable(this,R.array.Audio73104_track_types,R.array.Audio73104_track_files);
			if(playlistExpandable){
				refreshNeeded=true;
				// 86400000 ms is 24 hours; the age limit drops to 0 while track info is shown or
				// being fetched.
				long maxAge=86400000L;
				if(showingTrackInfo||gettingTrackInfo){
					maxAge=0;
				}
				loadPlaylist(maxAge);
			}else{
				// A list that cannot be expanded is built directly from the four resource arrays
				// and displayed at once.
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);		
				expander.path="Audio73104/playlist_490642_529499_73104";
				Playlist.PlaylistExpander loadedExpander=expander.addTracks(this,R.array.Audio73104_track_files,R.array.Audio73104_track_titles,
						R.array.Audio73104_track_descriptions,R.array.Audio73104_track_types);
				loadedExpander.source=Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode=loadShuffleMode();
				loadedExpander.repeatMode=loadRepeatMode();
				loadedExpander.ownerClassName=getClass().getName();
				playlist=loadedExpander.build();
				refreshList();
			}
		}else{
			// While the manager is busy, expandability is recomputed only on a fresh start, and
			// the spinner is shown if it is expanding.
			if(savedInstanceState==null){
				playlistExpandable=Playlist.isExpandable(this,R.array.Audio73104_track_types,R.array.Audio73104_track_files);
				refreshNeeded=playlistExpandable;
			}
			if(Audio73104_PlaylistManager.isExpanding(this)){
				showRefreshSpinner();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null){
			screenRotation = display.getRotation();
		}
		// Applied last, once the control bar exists; a later toolbar swatch may apply other
		// colours.
		applyThemeColors(-1);
	}
	
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		// Each optional row (artist, album, year, stream statistics, description) shows its
		// heading, divider and text only when its value is non-empty. The title falls back to a
		// "no title" string.
		case DIALOG_TRACK_INFO:
			if(!showingTrackInfo||trackInfoView==null)
				break;
			TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(trackInfoTitleText!=null){
				String title;
				if(trackInfoTitle!=null&&trackInfoTitle.length()>0){
					title=trackInfoTitle;
				}else{
					title=getString(R.string.track_has_no_title);
				}
				trackInfoTitleText.setText(title);
			}
			View trackInfoArtistHeading=trackInfoView.findViewById(R.id.artist_heading);
			View trackInfoArtistLine=trackInfoView.findViewById(R.id.artist_line);
			TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist!=null&&trackInfoArtist.length()>0){
				if(trackInfoArtistHeading!=null){
					trackInfoArtistHeading.setVisibility(View.VISIBLE);
				}
				if(trackInfoArtistLine!=null){
					trackInfoArtistLine.setVisibility(View.VISIBLE);
				}
				if(trackInfoArtistText!=null){
					trackInfoArtistText.setText(trackInfoArtist);
					trackInfoArtistText.setVisibility(View.VISIBLE);
				}
			}else{
				if(trackInfoArtistHeading!=null){
					trackInfoArtistHeading.setVisibility(View.GONE);
				}
				if(trackInfoArtistLine!=null){
					trackInfoArtistLine.setVisibility(View.GONE);
				}
				if(trackInfoArtistText!=null){
					trackInfoArtistText.setVisibility(View.GONE);
				}
			}
			View trackInfoAlbumHeading=trackInfoView.findViewById(R.id.album_heading);
			View trackInfoAlbumLine=trackInfoView.findViewById(R.id.album_line);
			TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0){
				if(trackInfoAlbumHeading!=null){
					trackInfoAlbumHeading.setVisibility(View.VISIBLE);
				}
				if(trackInfoAlbumLine!=null){
					trackInfoAlbumLine.setVisibility(View.VISIBLE);
				}
				if(trackInfoAlbumText!=null){
					trackInfoAlbumText.setText(trackInfoAlbum);
					trackInfoAlbumText.setVisibility(View.VISIBLE);
				}
			}else{
				if(trackInfoAlbumHeading!=null){
					trackInfoAlbumHeading.setVisibility(View.GONE);
				}
				if(trackInfoAlbumLine!=null){
					trackInfoAlbumLine.setVisibility(View.GONE);
				}
				if(trackInfoAlbumText!=null){
					trackInfoAlbumText.setVisibility(View.GONE);
				}
			}
			View trackInfoYearHeading=trackInfoView.findViewById(R.id.year_heading);
			View trackInfoYearLine=trackInfoView.findViewById(R.id.year_line);
			TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear!=null&&trackInfoYear.length()>0){
				if(trackInfoYearHeading!=null){
					trackInfoYearHeading.setVisibility(View.VISIBLE);
				}
				if(trackInfoYearLine!=null){
					trackInfoYearLine.setVisibility(View.VISIBLE);
				}
				if(trackInfoYearText!=null){
					trackInfoYearText.setText(trackInfoYear);
					trackInfoYearText.setVisibility(View.VISIBLE);
				}
			}else{
				if(trackInfoYearHeading!=null){
					trackInfoYearHeading.setVisibility(View.GONE);
				}
				if(trackInfoYearLine!=null){
					trackInfoYearLine.setVisibility(View.GONE);
				}
				if(trackInfoYearText!=null){
					trackInfoYearText.setVisibility(View.GONE);
				}
			}
			View trackInfoShoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
			View trackInfoShoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
			TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0){
				if(trackInfoShoutcastHeading!=null){
					trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
				}
				if(trackInfoShoutcastLine!=null){
					trackInfoShoutcastLine.setVisibility(View.VISIBLE);
				}
				if(trackInfoShoutcastText!=null){
					trackInfoShoutcastText.setText(trackInfoShoutcast);
					trackInfoShoutcastText.setVisibility(View.VISIBLE);
				}
			}else{
				if(trackInfoShoutcastHeading!=null){
					trackInfoShoutcastHeading.setVisibility(View.GONE);
				}
				if(trackInfoShoutcastLine!=null){
					trackInfoShoutcastLine.setVisibility(View.GONE);
				}
				if(trackInfoShoutcastText!=null){
					trackInfoShoutcastText.setVisibility(View.GONE);
				}
			}
			View trackInfoDescriptionHeading=trackInfoView.findViewById(R.id.description_heading);
			View trackInfoDescriptionLine=trackInfoView.findViewById(R.id.description_line);
			TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			boolean descriptionVisible=(trackInfoDescription!=null&&trackInfoDescription.length()>0);
			if(descriptionVisible&&trackInfoDescriptionHeading!=null){
				trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
			}else{
				if(!descriptionVisible&&trackInfoDescriptionHeading!=null){
					trackInfoDescriptionHeading.setVisibility(View.GONE);
				}
			}
			if(descriptionVisible&&trackInfoDescriptionLine!=null){
				trackInfoDescriptionLine.setVisibility(View.VISIBLE);
			}else{
				if(!descriptionVisible&&trackInfoDescriptionLine!=null){
					trackInfoDescriptionLine.setVisibility(View.GONE);
				}
			}
			if(descriptionVisible&&trackInfoDescriptionText!=null){
				trackInfoDescriptionText.setText(trackInfoDescription);
				trackInfoDescriptionText.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if(scrollView!=null){
					// The scroll is posted so that it runs after the dialog has laid out its text.
					scrollView.post(new Runnable(){
						public void run() {
							scrollView.scrollTo(0,trackInfoScrollY);
						}
					});
				}
			}else{
				if(!descriptionVisible&&trackInfoDescriptionText!=null){
					trackInfoDescriptionText.setVisibility(View.GONE);
				}
			}
			break;
		// Live streams are queried with StreamInfoTask2 unless isNewTrackInfo rejects the URI, in
		// which case empty info is shown at once. Other tracks use AssetInfoTask for bundled
		// assets and StreamInfoTask for remote files.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item=pendingTrackItem;
			if(item!=null){
				if(item.type.isLiveStream()){
					final String fromUri=item.uri;
					if(isNewTrackInfo(fromUri)){
						pendingTrackItem=item;
						StreamInfoTask2.Callback callback=new StreamInfoTask2.Callback(){
							public void onStreamInfo(final StreamInfo metadata) {
								showTrackInfo(item,metadata);
							}

							public void onBadHtml(String html) {
								lastBadHtml=html;
							}
		
							public void onCanceled() {
								pendingTask=null;
								pendingTrackItem=null;
								if(handler!=null){
									handler.post(new Runnable(){
										public void run(){
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
							
						};
						final StreamInfoTask2 metaTask=new StreamInfoTask2(callback);
						pendingTask=metaTask;
						metaTask.execute(new String []{fromUri});
					}else{
						showTrackInfo(item,StreamInfo.empty());
					}
				}else{
					pendingTrackItem=item;
					TrackInfoTask2.Callback callback=new TrackInfoTask2.Callback(){
						public void onTrackInfo(final StreamInfo metadata) {
							showTrackInfo(item,metadata);
						}
	
						public void onCanceled() {
							pendingTask=null;
							pendingTrackItem=null;
							if(handler!=null){
								handler.post(new Runnable(){
									public void run(){
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
						
					};
					if(item.isAsset()){
						AssetInfoTask metaTask2=new AssetInfoTask(callback);
						pendingTask=metaTask2;
						try {
							String fromUri=item.uri;
							String folder=playlist!=null?playlist.folder:null;
							// Asset paths are prefixed with the playlist folder when there is one.
							if(folder!=null&&!"".equals(folder)){
								fromUri = folder+"/"+fromUri;
							}
							AssetFileDescriptor afd=getAssets().openFd(fromUri);
							metaTask2.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e1) {
							e1.printStackTrace();
							pendingTask=null;
							pendingTrackItem=null;
							if(handler!=null){
								handler.post(new Runnable(){
									public void run(){
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item,StreamInfo.empty());
									}
								});
							}
						}
					}else{
						StreamInfoTask metaTask=new StreamInfoTask(callback);
						pendingTask=metaTask;
						final String fromUri=item.uri;
						metaTask.execute(new String []{fromUri});
					}
				}
			}else{
				// A missing track only closes the progress dialog and logs an analytics error.
				if(handler!=null){
					handler.post(new Runnable(){
						public void run(){
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});					
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * Callbacks may arrive off the main thread, so all dialog work is posted to handler. The
	 * progress dialog is removed first and the info dialog opened last.
	 */
	void showTrackInfo(final AudioItem item,final StreamInfo metadata) {
		pendingTask=null;
		pendingTrackItem=null;
		if(handler!=null){
			handler.post(new Runnable(){
				public void run(){
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Metadata counts only when it is non-null and not the object returned by
					// StreamInfo.empty(). A song title is appended after two line separators; for
					// example, "Radio" and "Tune" give "Radio", a blank line, then "Tune".
					if(metadata!=null&&metadata!=StreamInfo.empty()){
						String eol=System.getProperty("line.separator");
						if(metadata.getSongTitle().length()>0){
							trackInfoTitle=item.title+eol+eol+metadata.getSongTitle();
						}else{
							trackInfoTitle=item.title;
						}
						// The status line reads online for any non-zero status, followed by
						// listener counts and bitrate, one per line.
						trackInfoShoutcast=getString(metadata.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+eol;
						trackInfoShoutcast+=getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners)+eol
							+getString(R.string.metadata_peak_listeners,metadata.peakListeners)+eol
							+getString(R.string.metadata_max_listeners,metadata.maxListeners)+eol
							+getString(R.string.metadata_bitrate,metadata.bitrate);
					}else{
						trackInfoTitle=item.title;
						trackInfoShoutcast="";
					}
					// Artist, album and year are always cleared here, so those rows stay hidden.
					trackInfoArtist="";
					trackInfoAlbum="";
					trackInfoYear="";
					trackInfoDescription=item.description;
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfo(item.uri)?"Valid 7.html":"Invalid 7.html");
				}
			});
		}
	}

	/** Clears the pending track info request; the track info callbacks call it first. */
	void resetTrackInfo() {
		pendingTask = null;
		pendingTrackItem = null;
	}

	/** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Drops the old track info dialog, so that onCreateDialog builds its view again. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * False for a null URI or one equal to lastBadHtml.
	 */
	private boolean isNewTrackInfo(String fromUri) {
		return fromUri!=null&&!fromUri.equals(lastBadHtml);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			final String action=intent.getAction();
			if("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// isPlaying is computed against the old playlist before the field is replaced, and
				// it is also true when the service holds no playlist.
				boolean isPlaying=false;
				if(audioService!=null){
					Playlist serviceList = audioService.getPlaylist();
					if(serviceList==null||serviceList.isSamePlaylist(playlist)){
						isPlaying=true;
					}					
				}
				Playlist.RepeatMode repeatMode=loadRepeatMode();
				Playlist.ShuffleMode shuffleMode=loadShuffleMode();
				// This local shadows the field; the field is written through Audio73104.this.
				Playlist playlist = Audio73104_PlaylistManager.getCurrentPlaylist();
				if(playlist!=null){
					Audio73104.this.playlist=playlist;
					Audio73104.this.playlist.repeatMode=repeatMode;
					Audio73104.this.playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(Audio73104.this.playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A freshly loaded list is saved again straight away.
					savePlaylist();
					if(isPlaying){
						audioService.setPlaylist(Audio73104.this.playlist);
						audioService.startIndex=0;
					}
					refreshPlaybackUi();
					if(audioService!=null){
						if(isPlayingCurrentPlaylist()){
							if(audioService.getState()==AudioService.PlaybackState.Paused){
								startTitleBlink();
							}
						}
					}
				}
			}else if("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				expandPlaylist();
			}else if("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				// Same steps as a load, without the save, because expansion was requested with
				// SAVE_AFTER_EXPANDING; the spinner is hidden even when no playlist came back.
				boolean isPlaying=false;
				if(audioService!=null){
					Playlist serviceList = audioService.getPlaylist();
					if(serviceList==null||serviceList.isSamePlaylist(playlist)){
						isPlaying=true;
					}					
				}
				Playlist.RepeatMode repeatMode=loadRepeatMode();
				Playlist.ShuffleMode shuffleMode=loadShuffleMode();
				Playlist playlist = Audio73104_PlaylistManager.getCurrentPlaylist();
				if(playlist!=null){
					Audio73104.this.playlist=playlist;
					Audio73104.this.playlist.repeatMode=repeatMode;
					Audio73104.this.playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(Audio73104.this.playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if(isPlaying){
						audioService.setPlaylist(Audio73104.this.playlist);
						audioService.startIndex=0;
					}
				}
				hideRefreshSpinner();
			}else if("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
			}else if("com.syteza.twiy6.Audio73104.PlaylistManager.broadcast.ERROR".equals(action)){
				String statusName=intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
				if(statusName!=null){
					PlaylistStatus status=PlaylistStatus.valueOf(statusName);
					switch(status){
					// Only an expansion error changes the UI, by hiding the spinner.
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary colour, and SHUFFLE keeps the current
	 * icon in the primary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator!=null){
			int indicatorColor;
			switch(shuffleMode){
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorColor=secondaryColor;
				break;
			case SHUFFLE:
				indicatorColor=primaryColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * OFF shows the plain icon in secondary, ONE_TRACK the repeat-one icon in primary, and
	 * ALL_TRACKS the plain icon in primary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator!=null){
			int indicatorColor;
			switch(repeatMode){
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorColor=secondaryColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorColor=primaryColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
				indicatorColor=primaryColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to the service and the playlist, updates the indicator and saves the name
	 * with commit. The menu items pass a null message and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService!=null){
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist!=null){
			playlist.repeatMode=repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs=getPrefs();
		if(prefs!=null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null){
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if(message!=null){
			showToast(message);
		}
	}
	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist!=null){
			playlist.shuffleMode=shuffleMode;
			if(shuffleMode==Playlist.ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService!=null){
			servicePlaylist=audioService.getPlaylist();
		}else{
			servicePlaylist=null;
		}
		if(servicePlaylist!=null){
			servicePlaylist.shuffleMode=shuffleMode;
			// The service's list is reshuffled only when its order differs from the local one, or
			// when there is no local playlist.
			if(shuffleMode==Playlist.ShuffleMode.SHUFFLE&&(playlist==null||!servicePlaylist.hasSameOrder(playlist))){
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs=getPrefs();
		if(prefs!=null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null){
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if(message!=null){
			showToast(message);
		}
	}
	/**
	 * The keys written here match those read in onCreate. The dialog scroll offset is captured
	 * only while the info dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem!=null){
			outState.putParcelable("GettingTrackInfo",pendingTrackItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if(showingTrackInfo&&trackInfoView!=null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null){
				trackInfoScrollY=scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",progressPending);
		outState.putBoolean("NeedRefreshAction",refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}
	
	@Override protected void onStop() {	
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving or expanding.
		if(playlistExpandable){
			if(!Audio73104_PlaylistManager.isSavingOrExpanding(this)){
				savePlaylist();
			}
		}
        if(cacheSyncTask!=null){
        	cacheSyncTask.cancel(true);
        	cacheSyncTask=null;
        }
		// Unbinding covers a bind that was requested but not yet connected.
		if(serviceBound||bindRequested){
			unbindService(playlistConnection);
			serviceBound=false;
			bindRequested=false;
		}
		unbindService(cacheConnection);
		cacheBound=false;
		audioCacheService=null;
		if(audioServiceReceiver!=null){
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if(setRingtoneReceiver!=null){
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if(playlistManagerReceiver!=null){
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver=null;
		}
        // Cached views are dropped so that the next start looks them up again.
        titleText=null;
        seekBar=null;
        stopTitleBlink();
        hideRefreshSpinner();
	}
	
	@Override protected void onDestroy() {
		// A running info fetch is canceled before the activity goes away.
		if(pendingTask!=null){
			pendingTask.cancel(true);
			pendingTask=null;
		}
		pendingTrackItem=null;
		audioService=null;
		super.onDestroy();
	}
	
	@Override protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(Audio73104.this);
			// The inflated view is kept for onPrepareDialog and onSaveInstanceState. Both OK and
			// cancel clear showingTrackInfo.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Audio73104.this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo=false;
				}				
			}).setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo=false;
				}				
			}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(Audio73104.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Canceling the progress dialog cancels the fetch; with no task running, the dialog is
			// only dismissed.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					if(pendingTask!=null){
						pendingTask.cancel(true);
						pendingTask=null;
						pendingTrackItem=null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}				
			});
			dialog=progressDialog;
			break;
		default:
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Codes 1 to 3 are the action codes that requestSoundPermission passes in, and the track comes
	 * from pendingTrackIndex. The pending pair is cleared for every code, including unknown ones.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
				setAsSound(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
				setAsSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED){
				setAsSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
		pendingRequestCode=-1;
		pendingTrackIndex=-1;
	}
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override protected void onRestart() {
		super.onRestart();
		// For an expandable list, the manager's last status decides: EXPANDED expands again, SAVED
		// reloads with a 24-hour age limit.
		if(playlistExpandable){
			AdLoader.refresh();
			PlaylistStatus playlistStatus=Audio73104_PlaylistManager.readStatus(this);
			if(playlistStatus==PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(playlistStatus==PlaylistStatus.SAVED){
				loadPlaylist(86400000L);
			}	
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance() {
		configRetained=true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes, with repeat
	 * defaulting to the off item.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu=menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu!=null){
			SubMenu shuffleModeMenu=shuffleMenu.getSubMenu();
			if(shuffleModeMenu!=null){
				MenuItem shuffleModeOnItem=shuffleModeMenu.findItem(loadShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffleModeOnItem!=null){
					shuffleModeOnItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem=menu.findItem(R.id.repeat_mode);
		if(repeatItem!=null){
			SubMenu repeatMenu=repeatItem.getSubMenu();
			if(repeatMenu!=null){
				MenuItem repeatModeOnItem=null;
				int repeatModeOnId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode){
				case ONE_TRACK:
					repeatModeOnId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeOnId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				repeatModeOnItem=repeatMenu.findItem(repeatModeOnId);
				if(repeatModeOnItem!=null){
					repeatModeOnItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
