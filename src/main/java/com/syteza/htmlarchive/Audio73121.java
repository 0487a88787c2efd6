/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. The playlist is built at once from bundled resource arrays,
 * or it is loaded or expanded by Audio73121_PlaylistManager, which reports back through local
 * broadcasts. onStart binds both services and registers the receivers, and onStop undoes that; the
 * service connection callbacks and receivers then keep the control bar, seek bar and track list in
 * step with the player. Shuffle and repeat modes live in a named preferences file and are pushed
 * to both the activity's and the service's playlist. Track info runs through progress dialog 3
 * into dialog 2, and setting a sound passes through write-settings and storage permission steps.
 */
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
 * The activity is its own click listener for the control bar, and it is the click and context-menu
 * listener that the TrackListAdapter receives in setupTrackList.
 */
public class Audio73121 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    // Preferences
    private static final String PREFS_NAME = "com.syteza.twiy6.AudioActivity"; // Name of the shuffle/repeat preferences file

    // Logging
    private static boolean logEnabled = true;


    // App info
    int accentColor = -1;

    // Config flags
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags, together with ringtoneEnabled above, decides whether
     * onCreateTrackContextMenu adds the matching entry and whether onContextItemSelected acts on
     * it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Used to track Android 6.0 permission requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this carries the chosen sound type (1, 2 or 3) and track
     * index across the settings screen and the permission prompt. onActivityResult or
     * onRequestPermissionsResult then picks the pair up again.
     */
    private int pendingTrackIndex = -1;

    // Playback state
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * This is set only in onServiceConnected and is read by nearly every playback action. Binding
     * is asynchronous, so each use checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * This is null until the cache connection completes, and onStop clears it. The download,
     * delete and reset actions fall back to startService intents, or skip the work, while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * A local broadcast manager delivers intents only inside this app's process. The three
     * receivers below are registered with it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist
    private String statusText;
    /**
     * This is the list shown in the recycler. It can be replaced by the manager's loaded or
     * expanded list, or by the service's own object when both describe the same playlist, and it
     * stays null while an expandable list is still loading.
     */
    private Playlist playlist;
    private TrackInfoTask playlistLoadTask;
    /**
     * When this is true, the playlist comes from the playlist manager rather than straight from
     * the arrays, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When this is set, setupTrackList or onServiceConnected plays track 0. onCreate clears it,
     * and no shown path sets it to true.
     */
    private boolean autoPlayPending;
    /**
     * This becomes true in onRetainCustomNonConfigurationInstance and false again in every
     * onPause.
     */
    private boolean retainingInstance;

    // Track info
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog (2). They are written to the saved
     * state so a recreated activity can show the same text at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the item whose info lookup is running or about to run. A non-null value saved in the
     * bundle makes onCreate treat track info as requested.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task is kept so that cancelling progress dialog 3 can cancel it, and so
     * onDestroy can as well.
     */
    TrackInfoTask2 infoTask;
    volatile String lastBadHtml; // Last 7.html page that could not be looked up

    // Track list
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // UI
    private int toolbarColor;
    /**
     * This is the refresh action item, kept so that its action view can be expanded as a spinner
     * while expansion runs. It is null when the menu has no refresh entry or has not been created
     * yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * This records a spinner start that came before the menu existed. onCreateOptionsMenu starts
     * the spinner once the item exists, and the value is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * This decides whether the refresh menu entry is kept. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * This is true while dialog 2 is on screen. Its OK button and its cancel both reset it, and
     * onPrepareDialog shows nothing for dialog 2 without it.
     */
    boolean showingTrackInfo;

    // Control bar items
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView blinkView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * These are the starting tints for the controls, used until applyColorScheme works out the
     * theme or swatch color. The secondary tint marks shuffle and repeat when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * A single Toast is reused, so each new message replaces the text on screen rather than
     * waiting behind earlier toasts.
     */
    private Toast toast = null;

    private PlaybackCacheTask cacheSyncTask;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * serviceBinding marks a bindService call that has not connected yet. Together they stop
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * This is the visibility flag the blink timer flips on each tick.
     */
    private boolean blinkState = false;
    /**
     * The handler is created with the activity on the main thread. Runnables posted to it from
     * lookup callbacks therefore change dialogs on the UI thread, after the current callback has
     * returned.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * This is the track index from the launching intent's "AutoPlayTrack" extra, where -1 means
     * none. It is played once, by setupTrackList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();


    // Lifecycle

    /**
     * Indicate to the caller of {@link #isDetailActivity} if this activity is a detail
     * activity.
     *
     * @return true if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Get a String uniquely identifying this activity for use in analytics.
     *
     * @return the identifying String
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Get a String describing this activity for use in analytics.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio73121_activity_title );
    }

    /**
     * Generate the string to be used when logging custom analytics events for this activity.
     *
     * @return the event name
     */
    private static String getEventName() {
        // Lowercasing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set the content view for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main);
    }

    /**
     * Indicates whether or not to apply a custom window color.
     *
     * @return true if custom window colors should be set
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Determine if the toolbar is enabled.
     *
     * @return true if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Get an array of Strings containing the class names of all parents of this activity
     * in hierarchical order.
     *
     * @return an array of Strings
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Indicates whether this activity can be reached via a parent activity.
     *
     * @return true if the parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable( this, "material" );
    }

    /**
     * Called when the app bar swatch is ready.
     *
     * @param tintColor the background color for the control bar; -1 to leave it unchanged
     * @param swatchColor the color used for the controls
     */
    @Override
    protected void onToolbarSwatchReady( int tintColor, int swatchColor ) {

        // A tint of -1 leaves the control bar color as it was, but the swatch color is applied to
        // the controls in every case; a swatch of -1 makes applyColorScheme fall back to the theme
        // text color.
        if ( tintColor != -1 ) {
            toolbarColor = tintColor;
            // The stub was inflated with NO_ID, so the inflated layout keeps its own ids. This
            // lookup finds nothing unless that layout carries this id, which is why there is a
            // null check.
            LinearLayout control_bar = (LinearLayout) findViewById( R.id.music_controls );
            if ( control_bar != null ) control_bar.setBackgroundColor( toolbarColor );
        }
        applyColorScheme( swatchColor );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The manager is fetched first because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio73121_activity_title );

        // The stub is replaced by the music_controls layout. Setting the inflated id to NO_ID
        // stops the stub's id from overriding the ids of the inflated root.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );

            if ( stub.inflate() == null ) stub.setVisibility( View.GONE );
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change. The other controls are looked up only to attach
        // the listener, and onClick dispatches on the view id.
        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) playButton.setOnClickListener( this );

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) pauseButton.setOnClickListener( this );

        ImageButton btn;

        btn = (ImageButton) findViewById( R.id.prev );
        if ( btn != null ) btn.setOnClickListener( this );

        btn = (ImageButton) findViewById( R.id.next );
        if ( btn != null ) btn.setOnClickListener( this );

        btn = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( btn != null ) btn.setOnClickListener( this );

        btn = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( btn != null ) btn.setOnClickListener( this );

        // The recycler is used without null checks in many handlers, so the audio_main layout must
        // contain it.
        recycler = (RecyclerView) findViewById( R.id.recycler );
        recycler.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recycler.setLayoutManager( layoutManager );

        // Determine accent color
        if ( accentColor == -1 ) accentColor = AppColors.getDefaultColor( this );

        // This becomes true when dialog 2 was showing or a lookup was pending at save time. It
        // forces the maximum load age below down to 0.
        boolean trackInfoRequested;
        if ( savedInstanceState != null ) {
            trackInfoRequested = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A saved pending item means a lookup was interrupted by recreation, so it counts as a
            // track info request even if dialog 2 was not yet open.
            if ( pendingItem != null ) trackInfoRequested = true;
            this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // A restored status text is put back into the title view at once, instead of waiting
            // for the service.
            if ( statusText != null ) setTrackTitle( statusText );
            // These three flags restore the refresh item's state. The spinner itself starts later,
            // in onCreateOptionsMenu, once the menu item exists.
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            trackInfoRequested = false;
        }

        // Process the intent
        final Intent intent = getIntent();
        if ( intent != null ) {
            // An absent extra gives -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist is obtained here. When it is busy, a
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the list later and playlist
        // stays null until then.
        if ( !Audio73121_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio73121_track_types, R.array.Audio73121_track_files );
            if ( playlistExpandable ) {
                // needRefreshAction keeps the refresh entry in the menu. The one-day age in the
                // next call works out to 1000 × 60 × 60 × 24 = 86,400,000 ms. When dialog 2 or a
                // lookup is being restored, 0 is passed instead, and the manager receives
                // whichever value as its maximum age.
                needRefreshAction = true;
                // Allow a playlist up to one day old unless track info is being restored
                loadPlaylist( !showingTrackInfo && !trackInfoRequested ? 1000L * 60L * 60L * 24L : 0L );
            } else {
                // Create a playlist from the bundled track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The list is built synchronously from the four parallel arrays, with shuffle and
                // repeat modes read from the preferences. The playlist is therefore ready before
                // setupTrackList runs.
                expander.path = "Audio73121/playlist_490642_529499_73121";
                expander = expander.addTracks( this, R.array.Audio73121_track_files, R.array.Audio73121_track_titles, R.array.Audio73121_track_descriptions, R.array.Audio73121_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Create the view adapter and populate the track list
                setupTrackList();
            }
        } else {
            // After recreation the expandable and refresh flags came from the bundle, so they are
            // worked out again only on a fresh start.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio73121_track_types, R.array.Audio73121_track_files );
                needRefreshAction = playlistExpandable;
            }
            // Expanding is still running, update refresh spinner
            if ( Audio73121_PlaylistManager.isExpanding( this ) ) startRefreshSpinner();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        final LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdLoader.loadAd( this, contentAdLayout );

        // Determine display rotation
        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        // The rotation is read once here and is not updated afterwards.
        if ( display != null ) displayRotation = display.getRotation();

        // Passing -1 starts the controls in the toolbar theme's text color until a swatch arrives
        // through onToolbarSwatchReady.
        applyColorScheme( -1 );

    } // end onCreate

    /**
     * Set the color scheme for all views of the activity.
     */
    private void applyColorScheme( int accentColor ) {
        // The parameter shadows the accentColor field. With -1, primaryColor becomes the toolbar
        // theme's text color; if that theme attribute is unresolved (id 0), primaryColor keeps its
        // previous value.
        if ( accentColor == -1 ) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarThemeResId != 0 ) {
                final Context themeContext = ThemeUtils.getThemedContext( this, toolbarThemeResId );
                primaryColor = ThemeUtils.getTextColor( themeContext );
            }
        } else {
            primaryColor = accentColor;
        }

        // Derive secondary color based on primary
        secondaryColor = primaryColor;
        // The secondary color is the theme's inactive variant of primary. It tints shuffle and
        // repeat when they are off and stays equal to primary when no toolbar theme resolves.
        final int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( toolbarThemeResId != 0 ) {
            Context themeContext = ThemeUtils.getThemedContext( this, toolbarThemeResId );
            secondaryColor =  ThemeUtils.getInactiveColor( themeContext, primaryColor );
        }

        ImageView btn;

        btn = (ImageView) findViewById( R.id.play );
        if ( btn != null ) btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );

        btn = (ImageView) findViewById( R.id.pause );
        if ( btn != null ) btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );

        TextView txt;

        txt = (TextView) findViewById( R.id.track_title );
        if ( txt != null ) txt.setTextColor(primaryColor);

        txt = (TextView) findViewById( R.id.time_current );
        if ( txt != null ) txt.setTextColor(primaryColor);

        btn = (ImageView) findViewById( R.id.prev );
        if ( btn != null ) btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );

        btn = (ImageView) findViewById( R.id.next );
        if ( btn != null ) btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );

        btn = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( btn != null ) btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        btn = (ImageView) findViewById( R.id.indicator_repeat );
        if ( btn != null ) btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );

        txt = (TextView) findViewById( R.id.time_total );
        if ( txt != null ) txt.setTextColor(primaryColor);
    }


    @Override
    protected Dialog onCreateDialog( int id ) {

        // Id 2 is the track info dialog and id 3 is the lookup progress dialog. Each is built once
        // and cached until removeDialog, while onPrepareDialog fills or starts it on every show.
        switch ( id ) {

            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                LayoutInflater inflater = LayoutInflater.from( this );

                // Construct our View
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                // Set up the dialog box
                return new android.support.v7.app.AlertDialog.Builder( this )
                .setView( trackInfoView )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Both the OK button and the cancel clear the flag, so dialog 2 is not
                        // saved as showing and reopened after recreation.
                        showingTrackInfo = false;
                    }
                } )
                .setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                } )
                .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog stops the lookup and forgets pendingItem, so it
                // is not restored. removeDialog makes the next show build a fresh dialog.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if ( infoTask != null ) {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                return progressDialog;

            default:
                return super.onCreateDialog( id );
        }
    }



    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        // State is read back in onCreate, so this override only lets the framework restore its
        // view state.
        super.onRestoreInstanceState( savedInstanceState );
    }


    @Override
    public void onSaveInstanceState( Bundle state ) {
        super.onSaveInstanceState( state );

        // The item is stored only while a lookup is pending. In onCreate, its presence alone turns
        // track info back on.
        if ( pendingItem != null ) state.putParcelable( "GettingTrackInfo", pendingItem );

        state.putString( "LastBad7Html", lastBadHtml );

        // Store track information
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll position is read from the live dialog view only while dialog 2 shows.
        // Otherwise the key is left out, and onCreate falls back to 0.
        if ( showingTrackInfo && (trackInfoView != null) ) {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        state.putString( "TrackInfoTitle", trackInfoTitle );
        state.putString( "TrackInfoAlbum", trackInfoAlbum );
        state.putString( "TrackInfoArtist", trackInfoArtist );
        state.putString( "TrackInfoYear", trackInfoYear );
        state.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        state.putString( "TrackInfoDescription", trackInfoDescription );
        // The key names differ from the field names: refreshSpinning is stored as
        // "StartProgressWhenActionReady", and onCreate reads it back under the same key.
        state.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        state.putBoolean( "NeedRefreshAction", needRefreshAction );
        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        state.putString( "StatusText", statusText );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is reset in onPause, so it is true only between a configuration-change retain
        // and the next pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // If not enabled, remove the menu item. Otherwise, force it to be on-screen in the main bar.
        if ( shareMenuEnabled ) {
            // The share action is pinned to the bar with the share icon. When sharing is disabled,
            // the entry is removed rather than hidden.
            MenuItem item = menu.findItem( R.id.share );

            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction ) {
            // Grab the refresh menu item and save it so the animation for it can be started/stopped later
            refreshMenuItem = menu.findItem( R.id.refresh );

            // If refresh spinner is spinning, restart it
            if ( refreshSpinning ) startRefreshSpinner();
        } else {
            // Dropping the stored item makes startRefreshSpinner defer any spin, through
            // refreshSpinning, instead of touching an item that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }


    /**
     * Sequential mode and any unknown mode reset the shuffle icon and tint it with the secondary
     * color. Shuffle only retints with the primary color and keeps the current drawable.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        final ImageButton btn = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( btn == null ) return;

        switch ( mode ) {

            case SEQUENTIAL:
                btn.setImageDrawable( getResources().
                getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                btn.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;

            case SHUFFLE:
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                break;

            default:
                btn.setImageDrawable( getResources().
                getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                btn.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
        }
    }

    /**
     * Both the activity's list and the service's list get the mode, and the preference is stored
     * last so later getShuffleMode calls see it.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode, String msg ) {

        // Save mode to playlist and service objects
        if ( playlist != null ) {
            // Turning shuffle on reorders the list at once; switching back to sequential does not
            // reorder it here.
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service list is shuffled only when its order differs from the activity's.
                // When the two share one object, the shuffle just above already reordered it, so
                // it is not shuffled twice. With no activity playlist, the service list is always
                // shuffled.
                if ( (playlist != null) ? !servicePlaylist.hasSameOrder( playlist ) : true ) servicePlaylist.shuffle();
            }
        }

        // Update UI
        updateShuffleIndicator( mode );

        // Save to preferences
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // The enum name is stored, and getShuffleMode parses it back with valueOf. commit
                // writes synchronously, so the value is readable as soon as this returns.
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the control-bar indicator passes text.
        if ( msg != null && msg.length() > 0 ) showToast( msg );
    }


    /**
     * Off shows the repeat icon in the secondary tint. One-track shows the repeat-one icon in
     * primary, and all-tracks shows the repeat icon in primary.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {

        final ImageView btn = (ImageView) findViewById( R.id.indicator_repeat );
        if ( btn == null ) return;

        switch ( repeatMode ) {

            case OFF:
                btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
                break;

            case ONE_TRACK:
                btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                break;

            case ALL_TRACKS:
                btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                btn.setColorFilter(ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN );
                break;

            default:
                btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
        }
    }

    private void setRepeatMode( final Playlist.RepeatMode mode, String msg ) {
        // The service takes repeat mode through a method, while the activity's list takes it as a
        // field. Both are set before the preference so the UI and player agree.
        if ( audioService != null ) audioService.setRepeatMode( mode );
        if ( playlist != null ) playlist.repeatMode = mode;

        updateRepeatIndicator( mode );

        // Save to preferences
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( msg != null && msg.length() > 0 ) showToast( msg );
    }



    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem menuItem;

        // Set shuffle menu item appropriately
        menuItem = menu.findItem( R.id.shuffle_mode );
        if ( menuItem != null ) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                // The submenu reflects the stored preference, so the checked entry matches the
                // indicator. Sequential checks "off" and every other mode checks "on".
                menuItem = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( menuItem != null) menuItem.setChecked( true );
            }
        }

        // Set repeat menu item appropriately
        menuItem = menu.findItem( R.id.repeat_mode );
        if ( menuItem != null ) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int itemId;
                // An off or unknown mode checks the "off" entry.
                switch ( currentRepeatMode ) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem( itemId );
                if ( menuItem != null ) menuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The shuffle entries leave handled false, so they also reach the base class. The repeat
        // entries count as handled only when a playlist exists.
        final int itemId = item.getItemId();
        boolean handled = false;

        switch ( itemId ) {

            case R.id.shuffle_mode_on:
                // Set valid shuffle mode in player
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                // Set valid shuffle mode in player
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop is sent as a service intent built from the bound service's own action and
                // class, so nothing happens before the service connects.
                if ( audioService != null ) startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                handled = true;
                break;

            case R.id.goto_current_track:
                // The list scrolls to the current track only when the index is valid; -1 or an
                // out-of-range index shows a toast instead.
                if ( playlist != null && playlist.isValidIndex( playlist.getCurrentIndex() ) ) recycler.scrollToPosition( playlist.getCurrentIndex() );
                else Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.share:
                // The share text comes from the player's now-playing text first. For example,
                // "Song A" with a shareable item gives the listening_to text for "Song A", then a
                // space and the item's uri. Without a player track, describeTrack of the
                // playlist's current item is used.
                String title = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) ) {
                        title = getString( R.string.listening_to, trackTitle );
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if ( serviceItem != null && serviceItem.isShareable() ) {
                        if ( title.length() > 0 ) title += " ";
                        title += serviceItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    title = describeTrack( playlist.getCurrentItem() );
                }
                // If nothing produced text, the share names the accent color through the same
                // listening_to template.
                if ( title.length() == 0 ) title = getString( R.string.listening_to, AppColors.getColorName( this, accentColor ) );
                final Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, title );
                startActivity( shareIntent );
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list reopens at the
                // same row. expandPlaylist also starts the spinner, which PLAYLIST_EXPANDED or
                // ERROR_EXPANDING stops.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Audio", "Refresh", "Audio73121" );
                Analytics.trackEvent( "Audio", "Refresh", null );
                handled = true;
                break;
        }

        if ( !handled ) {
            return super.onOptionsItemSelected( item );
        } else {
            return true;
        }
    }

    @Override
    public void onClick( View view ) {
        if ( view == null ) return;

        final int id = view.getId();
        // Play always hands the activity's playlist to the service and resets startIndex, then
        // asks for the playlist's current index. If there is no playlist, it asks for 0.
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                final Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                playIntent.putExtra( "com.syteza.twiy6.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                playIntent.putExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );
                startService( playIntent );
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Audio", "Play", "Audio73121" );
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        } else if ( id == R.id.prev ) {
            // When the service is playing this list, the step is delegated to it. Otherwise only
            // the local cursor moves and the list is redrawn so that the highlight follows.
            if ( isPlaylistActive() ) {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            } else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else if ( id == R.id.next ) {
            if ( isPlaylistActive() ) {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            } else if ( playlist != null ) {
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle is a two-state toggle: any mode other than sequential turns back to
            // sequential.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        } else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles off → one track → all tracks → off, and each step shows its own toast.
            switch ( getRepeatMode() ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class decides when a delayed ad may load; this override only supplies the
        // container.
        super.onDelayedAdLoad();
        AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /** Called when the activity is no longer visible to the user */
    @Override
    protected void onStop() {
        super.onStop();
        // If playlist is expandable, save it unless the playlist manager is already saving or expanding
        if ( playlistExpandable && !Audio73121_PlaylistManager.isSavingOrExpanding( this ) ) savePlaylist();

        // Cancel the background cache sync if running
        if ( cacheSyncTask != null ) {
            // Cancelling with true also interrupts the background scan. Clearing the field keeps a
            // later cancel from acting on a finished task.
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Resetting serviceBinding lets onStart bind again. audioService keeps its last value
        // until onDestroy. A bind still pending is undone as well.
        if ( serviceBound || serviceBinding ) {
            // The flags are cleared together with the unbind so that the next onStart runs
            // bindService again.
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers
        if ( audioServiceReceiver != null ) {
            // Each receiver is unregistered and nulled, so the matching null check in onStart
            // registers a fresh one.
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Dropping these views makes setTrackTitle and refreshPlaybackUi look them up again. A
        // null seekBar also ends the progressRunnable loop on its next tick.
        trackTitleView = null;
        seekBar = null;
        // The blinking stops (see startBlink); onServiceConnected starts it again when paused.
        startBlink();

        // Collapsing the spinner also clears refreshSpinning, so a still-running expansion is not
        // shown again until onRestart or onCreate checks the manager's status.
        stopRefreshSpinner();
        // The cache service is unbound on every stop, which pairs with the bindService in every
        // onStart.
        unbindService( cacheConnection );
        cacheBound = false;
        audioCacheService = null;
    }

    /** Called when the activity is destroyed */
    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled so that its callback does not post dialog changes to a
        // destroyed activity.
        if ( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start. Its connection callback then selects the
        // cache file and merges, before the download actions can call it directly.
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        // The player type is read from the podcast preferences on each start.
        playerMode = PodcastPreferences.getPlayerType( this );

        // Bind to the player service (AudioService)
        if ( !serviceBound && !serviceBinding ) {
            // serviceBinding is set before bindService, so a second onStart or a playTrack before
            // the connection arrives does not bind again.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0. onServiceConnected sets
            // serviceBound and fills audioService.
            final Intent intent = new Intent( "com.syteza.twiy6.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );
            bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
        }

        // Register to receive AudioService state and position changes
        if ( audioServiceReceiver == null ) {
            // This filter covers the five player broadcasts that AudioServiceReceiver handles.
            final IntentFilter filter = new IntentFilter( "com.syteza.twiy6.broadcast.STATE_CHANGED" );
            filter.addAction( "com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.syteza.twiy6.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.syteza.twiy6.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.syteza.twiy6.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }
        // This filter covers the results of the ringtone service.
        if ( ringtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.syteza.twiy6.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.syteza.twiy6.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }
        // This filter covers every result of the playlist manager: loaded, not loaded, saved,
        // expanded and error.
        if ( playlistReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        // This runs before the new connection completes, so it works with whatever audioService
        // still holds from before the stop. onServiceConnected refreshes again once bound.
        refreshPlaybackUi();
    } // end onStart

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded. A manager status of EXPANDED runs the expansion
        // again, SAVED loads the file if it is at most one day old, and any other status leaves
        // the list as is.
        if ( playlistExpandable ) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio73121_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) loadPlaylist( 1000L * 60L * 60L * 24L );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so setupTrackList can
        // scroll back even if the process is killed afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        switch ( requestCode ) {

            // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
            // the permission is now granted, the stored request goes on to the storage permission
            // step; otherwise it is dropped.
            case 50:
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) requestSetAudioPermission( pendingRequestCode, pendingTrackIndex );
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

        } // end switch

        // Every request code, including 50, still reaches the base class.
        super.onActivityResult( requestCode, resultCode, intent );
    } // end onActivityResult

    /**
     * Fill in the track info dialog (2) or start looking up track info for the progress dialog (3).
     *
     * @param id The type of the dialog
     * @param dialog The object representing the dialog itself
     */
    @Override
    protected void onPrepareDialog( final int id, final Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {

            // Dialog 3 starts a lookup each time it is shown. The pending item is copied into a
            // final local, so the callbacks keep it even after showTrackInfo clears the field.
            case 3:
                final AudioItem store = pendingItem;
                if ( store != null ) {
                    // Live streams are queried for stream info unless their uri is the one stored
                    // in lastBadHtml, in which case the empty info is shown at once.
                    if ( store.type.isLiveStream() ) {
                        if ( isNewBadHtml( store.uri ) ) {
                            pendingItem = store;
                            final StreamInfoTask2 task = new StreamInfoTask2( new TrackInfoTask2.Callback() {

                                @Override
                                public void onTrackInfo( boolean success, Object result ) {
                                    // Only a successful lookup with a result shows stream info.
                                    // For example, success with a null result marks the uri as bad
                                    // and shows the empty info.
                                    if ( result != null && success ) {
                                        showTrackInfo( store, ((StreamInfo) result) );
                                    } else {
                                        // A bad page is remembered, a failed connection is not
                                        if ( success ) lastBadHtml = store.uri;
                                        showTrackInfo( store, StreamInfo.empty() );
                                    }
                                }
                            } );
                            // The task is stored before it starts so that cancelling dialog 3 can
                            // reach it.
                            infoTask = task;
                            task.execute( store.uri );
                        } else {
                            // This page failed the last time, don't look it up again
                            showTrackInfo( store, StreamInfo.empty() );
                        }
                    } else {
                        pendingItem = store;
                        // For files and assets, the callback ignores the result and shows the
                        // item's own title and description with the empty stream info.
                        final TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback() {

                            @Override
                            public void onTrackInfo( boolean success, Object result ) {
                                showTrackInfo( store, StreamInfo.empty() );
                            }
                        };

                        // Bundled assets are opened as a file descriptor from the app package. Any
                        // other location is passed to the task as a uri string.
                        if ( store.isAsset() ) {
                            final AssetInfoTask task = new AssetInfoTask( listener );
                            infoTask = task;
                            try {
                                String assetFileName = store.uri;
                                // A folder "music" with location "a.mp3" opens "music/a.mp3". A
                                // null or empty folder, or no playlist yet (an expandable one still
                                // loading when dialog 3 is restored), opens the location as is.
                                final String platform = playlist != null ? playlist.folder : null;
                                if ( platform != null && !"".equals( platform ) ) assetFileName = platform + "/" + assetFileName;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened this way; the catch below handles that.
                                final AssetFileDescriptor afd = getAssets().openFd( assetFileName );
                                task.execute( afd );
                            } catch ( IOException e ) {
                                e.printStackTrace();
                                // Asset could not be opened, cleanup and forget about it
                                infoTask = null;
                                // The dialog change is posted to the handler instead of run
                                // inline, so it happens after onPrepareDialog has returned.
                                pendingItem = null;
                                if ( handler != null ) {
                                    handler.post( new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo( store, StreamInfo.empty() );
                                        }
                                    } );
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask( listener );
                            infoTask = task;
                            task.execute( store.uri );
                        }
                    }
                } else {
                    // Without an item, there is nothing to look up. The progress dialog is removed
                    // through a post, after this prepare call completes, and the case is recorded
                    // in analytics.
                    if ( handler != null ) {
                        handler.post( new Runnable() {

                            @Override
                            public void run() {
                                removeDialog( 3 );
                            }
                        } );
                    }
                    final String eventType = "Audio";
                    Analytics.trackEvent( eventType, "Show Track Info", "Error (AudioItem null)" );
                }

                break;

            case 2:
                // Dialog 2 is filled only while the flag is set and the view exists; otherwise it
                // keeps the contents it had before.
                if ( !showingTrackInfo || trackInfoView == null ) return;

                TextView tv;

                // Title text
                tv = (TextView) trackInfoView.findViewById( R.id.title_text );
                // A missing or empty title falls back to the track_has_no_title text.
                if ( tv != null ) tv.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString( R.string.track_has_no_title ) );

                // Artist text
                final View trackInfoArtistHeading = trackInfoView.findViewById( R.id.artist_heading );
                final View trackInfoArtistLine = trackInfoView.findViewById( R.id.artist_line );
                tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Each optional section (heading, separator line and text) is shown as a group
                // only when its text is non-empty, and the whole group is set to GONE otherwise.
                // The album, year, stream and description sections below follow the same pattern.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( trackInfoArtistHeading != null ) trackInfoArtistHeading.setVisibility( View.VISIBLE );
                    if ( trackInfoArtistLine != null ) trackInfoArtistLine.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoArtist );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( trackInfoArtistHeading != null ) trackInfoArtistHeading.setVisibility( View.GONE );
                    if ( trackInfoArtistLine != null ) trackInfoArtistLine.setVisibility( View.GONE );
                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                // Album text
                final View trackInfoAlbumHeading = trackInfoView.findViewById( R.id.album_heading );
                final View trackInfoAlbumLine = trackInfoView.findViewById( R.id.album_line );
                tv = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( trackInfoAlbumHeading != null ) trackInfoAlbumHeading.setVisibility( View.VISIBLE );
                    if ( trackInfoAlbumLine != null ) trackInfoAlbumLine.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoAlbum );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( trackInfoAlbumHeading != null ) trackInfoAlbumHeading.setVisibility( View.GONE );
                    if ( trackInfoAlbumLine != null ) trackInfoAlbumLine.setVisibility( View.GONE );
                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                // Year text
                final View trackInfoYearHeading = trackInfoView.findViewById( R.id.year_heading );
                final View trackInfoYearLine = trackInfoView.findViewById( R.id.year_line );
                tv = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( trackInfoYearHeading != null ) trackInfoYearHeading.setVisibility( View.VISIBLE );
                    if ( trackInfoYearLine != null ) trackInfoYearLine.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoYear );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( trackInfoYearHeading != null ) trackInfoYearHeading.setVisibility( View.GONE );
                    if ( trackInfoYearLine != null ) trackInfoYearLine.setVisibility( View.GONE );
                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                // Shoutcast text
                final View trackInfoShoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                final View trackInfoShoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( trackInfoShoutcastHeading != null ) trackInfoShoutcastHeading.setVisibility( View.VISIBLE );
                    if ( trackInfoShoutcastLine != null ) trackInfoShoutcastLine.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( trackInfoShoutcastHeading != null ) trackInfoShoutcastHeading.setVisibility( View.GONE );
                    if ( trackInfoShoutcastLine != null ) trackInfoShoutcastLine.setVisibility( View.GONE );
                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                // Description text
                final View trackInfoDescriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                final View trackInfoDescriptionLine = trackInfoView.findViewById( R.id.description_line );
                tv = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( trackInfoDescriptionHeading != null ) trackInfoDescriptionHeading.setVisibility( View.VISIBLE );
                    if ( trackInfoDescriptionLine != null ) trackInfoDescriptionLine.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoDescription );
                        tv.setVisibility( View.VISIBLE );

                        // The stored scroll position is restored only when there is a description.
                        // It is posted so that it runs after the dialog has been laid out, since
                        // scrolling before layout would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            scrollView.post( new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                } else {
                    if ( trackInfoDescriptionHeading != null ) trackInfoDescriptionHeading.setVisibility( View.GONE );
                    if ( trackInfoDescriptionLine != null ) trackInfoDescriptionLine.setVisibility( View.GONE );
                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                break;

            default:
                break;

        } // end switch

    } // end onPrepareDialog

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // Item id -1 goes straight to the base class. For every other entry, the group id picks
        // the action and the item id is the track index.
        int track;
        switch ( item.getItemId() ) {
            case -1:
                return super.onContextItemSelected( item );
        }

        // For example, choosing Share on the sixth row arrives as group 4 with id 5.
        track = item.getItemId();
        switch ( item.getGroupId() ) {
            // Track info
            case 6:
                // Get AudioItem at track position
                final AudioItem store = playlist != null ? playlist.getItem(track) : null;
                if (store != null) {
                    // Lookup track metadata
                    store.type.isLiveStream();
                    // Setting pendingItem before showDialog matters, because onPrepareDialog for
                    // dialog 3 reads it to start the lookup.
                    pendingItem = store;
                    showDialog( 3 );
                }
                return true;

            // Ringtone
            case 1:
                // When system settings are writable, the request goes on to the storage permission
                // step. Otherwise the write-settings screen is offered first, and onActivityResult
                // resumes from there. The numbers 1, 2 and 3 map to ringtone, notification and
                // alarm.
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        requestSetAudioPermission( 1, track );
                    } else {
                        requestWriteSettingsPermission( 1, track );
                    }
                }
                return true;

            // Notification sound
            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        requestSetAudioPermission( 2, track );
                    } else {
                        requestWriteSettingsPermission( 2, track );
                    }
                }
                return true;

            // Alarm sound
            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        requestSetAudioPermission( 3, track );
                    } else {
                        requestWriteSettingsPermission( 3, track );
                    }
                }
                return true;

            // Share
            case 4:
                if ( shareEnabled ) {
                    // A missing item or a missing playlist shows a toast, and no intent is sent.
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem shareItem = playlist.getItem( track );
                        if ( shareItem != null ) {
                            String title = describeTrack( shareItem );
                            if ( title.length() == 0 ) {
                                title = getString( R.string.listening_to, AppColors.getColorName( this, accentColor ) );
                            }
                            shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, title );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity( shareIntent );
                        return true;
                    }
                }
                return true;

            // Play
            case 14:
            case 15:
                playTrack( track );
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Audio", "Play", "Audio73121" );
                return true;

            // Pause
            case 16:
                if ( audioService != null && playlist != null ) {
                    // Pause acts only when the service is playing this playlist and the chosen row
                    // is its current track; any other row is ignored.
                    boolean handled = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( track );
                    if ( handled ) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                        return true;
                    }
                }
                return true;

            // Stop
            case 17:
                if ( audioService != null && playlist != null ) {
                    boolean handled = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( track );
                    if ( handled ) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                        return true;
                    }
                }
                return true;

            // Reset track progress
            case 18:
                if ( audioService != null && playlist != null ) {
                    boolean reset = false;
                    // For the playing track, the player seeks to 0 and the cached progress is
                    // cleared. For other tracks, only the cached progress is cleared, and only
                    // when the cache service is bound.
                    boolean handled = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( track );
                    if ( handled ) {
                        // Track is in the player's list - Reset progress to 0
                        audioService.startIndex = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null ) audioCacheService.setProgress2( playlist.getUri( track ), 0 );
                        reset = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setProgress2( playlist.getUri( track ), 0 );
                        reset = true;
                    }

                    // Refresh UI
                    if ( reset ) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Cancel cache
            case 13:
                // Cancelling needs the bound cache service; without it, nothing is sent.
                if ( playlist != null && audioCacheService != null ) {
                    final AudioItem audioItem = playlist.getItem( track );
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                        return true;
                    }
                }
                return true;

            // Download
            case 12:
                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem( track );
                    // Only cacheable items that are not live streams can be downloaded. When the
                    // cache service is bound it is called directly; otherwise an intent starts it
                    // with AUTOPLAY false.
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.downloadItem( audioItem.uri );
                            return true;
                        } else {
                            final Intent downloadIntent = new Intent( "com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.syteza.twiy6.extra.FROM_URI", audioItem.uri );
                            downloadIntent.putExtra( "com.syteza.twiy6.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                            return true;
                        }
                    }
                }
                return true;

            // Download and play
            case 11:
                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem( track );
                    // Download-and-play builds a play request that the cache service fires after
                    // the download finishes, with the same eligibility test as a plain download.
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                        int requestCode = RequestCodes.next();
                        final String title = audioItem.title;

                        // Intent that plays the track once the download is complete
                        final Intent intent = new Intent( "com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class );
                        intent.putExtra( "com.syteza.twiy6.extra.TRACK_INDEX", track );
                        intent.putExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );
                        // The service is handed the playlist id, the manager's action prefix and a
                        // pending load of the saved playlist file, so it can find the track in
                        // that list when the download completes.
                        if ( playlist != null ) intent.putExtra( "com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id );
                        intent.putExtra( "com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73121_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() ) intent.putExtra( "com.syteza.twiy6.extra.TITLE", title );
                        final Intent loadIntent = Audio73121_PlaylistManager.createLoadIntent( this, "Audio73121_playlist.json" );
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the load intent and the play intent are not merged into one.
                        intent.putExtra( "com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                        final PendingIntent afterIntent = PendingIntent.getService( this, requestCode, intent, 0 );
                        // When the cache service is bound, the pending play is passed directly;
                        // otherwise it travels in the DOWNLOAD intent as AUTOPLAY_INTENT with
                        // AUTOPLAY true.
                        if ( afterIntent != null ) {
                            if ( audioCacheService != null ) {
                                // Cache service is already bound, call the method directly
                                audioCacheService.download( audioItem.uri, false, true, afterIntent );
                            } else {
                                // Cache service is not bound, send intent instead
                                final Intent downloadIntent = new Intent( "com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.syteza.twiy6.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.syteza.twiy6.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.syteza.twiy6.extra.AUTOPLAY_INTENT", afterIntent );
                                startService( downloadIntent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent( "Audio", "Play", "Audio73121" );
                            return true;
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }
                    }
                }
                return true;

            // Delete cached item
            case 19:
                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem( track );
                    if ( audioItem != null ) {
                        // Deletion is called directly when the cache service is bound and sent as
                        // a DELETE intent when it is not.
                        if ( audioCacheService != null ) {
                            // Call the method directly
                            audioCacheService.deleteItem( audioItem.uri );
                            return true;
                        } else {
                            // Use an intent
                            final Intent deleteIntent = new Intent( "com.syteza.twiy6.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.syteza.twiy6.extra.FROM_URI", audioItem.uri );
                            startService( deleteIntent );
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected( item );
        }
    }

    /** Called when a playlist track is selected */
    @Override
    public void onTrackClick( int track ) {

        // A negative position, such as a row that is no longer in the adapter, is ignored.
        if ( track < 0 ) return;
        playTrack( track );
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent( "Audio", "Play", "Audio73121" );
    }

    /** Called when a context menu is invoked for an item in the list */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int selectedItem ) {
        // The group ids added here (6, 1, 2, 3 and 4) are the ones onContextItemSelected handles.
        // The item id carries the row index.
        if ( playlist != null && playlist.isValidIndex( selectedItem ) ) {
            final AudioItem item = playlist.getItem( selectedItem );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, selectedItem, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also requires a phone radio; hasTelephony is false only when the
            // device reports no phone type.
            if ( ringtoneEnabled && hasTelephony() ) {
                menu.add( 1, selectedItem, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationEnabled ) {
                menu.add( 2, selectedItem, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled ) {
                menu.add( 3, selectedItem, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled ) {
                menu.add( 4, selectedItem, 0, R.string.audio_context_menu_share );
            }
        }
    }

    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Show the retrieved track information in a dialog box.
     */
    void showTrackInfo( final AudioItem item, final StreamInfo streamInfo ) {
        // Remove the "Getting track info" dialog
        infoTask = null;
        // The lookup state is cleared at once, and the dialog work is posted to the UI thread
        // through the handler.
        pendingItem = null;

        if ( handler != null ) {
            handler.post( new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before showDialog(2). The scroll position is
                    // reset to 0 so new info starts at the top, and the flag is set before the
                    // show so that onPrepareDialog's guard for dialog 2 lets the fill run.
                    removeDialog( 3 );

                    populateTrackInfo( item, streamInfo );
                    trackInfoScrollY = 0;

                    // Set boolean flag
                    showingTrackInfo = true;

                    // Show the track information
                    showDialog( 2 );

                    final String eventType = "Audio";
                    // The analytics detail depends on whether the item's uri is the one stored in
                    // lastBadHtml.
                    final String eventDetail = isNewBadHtml( item.uri ) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent( eventType, "Show Track Info", eventDetail );
                }
            } );
        }
    }

    /**
     * Fill in the track info fields from the item and its stream information.
     */
    private void populateTrackInfo( AudioItem item, StreamInfo streamInfo ) {
        final String shoutcast;

        // This is an identity comparison, so only the exact object returned by StreamInfo.empty()
        // counts as no info. For example, an item "Station" with song "Tune" gets the title
        // "Station", two line separators, then "Tune"; with an empty song title the title is just
        // "Station".
        if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
            // Compose the metadata display
            String line_separator = System.getProperty( "line.separator" );

            // Show the title and the stream description
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ? item.title + line_separator + line_separator + streamInfo.getSongTitle() : item.title);

            // Show the Shoutcast information
            shoutcast =
            getString( streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + line_separator +
            getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) + line_separator +
            getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) + line_separator +
            getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) + line_separator +
            getString( R.string.metadata_bitrate, streamInfo.bitrate );
        } else {
            // Without stream info, the title comes from the item and the stream section is left
            // empty, which hides it in dialog 2.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // The stream section holds five lines: online or offline (a non-zero status means online),
        // current and unique listeners, peak, maximum and bitrate. Artist, album and year are
        // cleared every time, so dialog 2 hides those sections.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Determine if the stream info lookup should be attempted at {@param url}.
     *
     * @param url the stream location
     * @return true if the url is not the last one whose lookup failed
     */
    private boolean isNewBadHtml( String url ) {
        // A null url is never looked up. While lastBadHtml is null, every non-null url passes.
        return url != null && !url.equals( lastBadHtml );
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes share this one private file, and getRepeatMode and
        // getShuffleMode read it back.
        return getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }

    /**
     * Flash a short message to the user.
     *
     * @param msg the message to be flashed
     */
    private void showToast( String msg ) {
        if ( msg == null || msg.length() <= 0) return;

        // The Toast is created once with empty text and retargeted on each call.
        if ( toast == null) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        if ( toast != null ) {
            toast.setText( msg );
            toast.show();
        }
    }

    /** Carry the service's current track and state over to the given playlist and switch the player to it */
    private void setCurrentPlaylistAsDefault( final Playlist newPlaylist ) {
        // The service's list is replaced only when the service exists and a new list is given.
        if ( audioService != null && newPlaylist != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.checkConsistency();
                // When the service list does not match the activity's current one, the new list
                // must describe the same playlist, or nothing is handed over.
                if ( !servicePlaylist.matches( playlist ) ) {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) return;
                    // The current index comes from the service's list when that index points at
                    // the item actually playing. Otherwise the new list is searched, first by item
                    // and then by uri. For example, a playing item missing from the new list
                    // leaves its current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) index = newPlaylist.indexOfUri( currentItem.uri );
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) ) newPlaylist.setCurrentIndex( index );
                }
                // The player state is copied, so the list and its rows show the same state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset each time the service gets a list, as in every other place that
            // hands a list to the service.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Hand the current playlist to the playlist manager and ask it to save it.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent( "com.syteza.twiy6.Audio73121.PlaylistManager.action.SAVE", null, this, Audio73121_PlaylistManager.class );
        saveIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73121_playlist.json" );
        // The playlist object reaches the manager through its static current playlist, not through
        // intent extras; only the file name travels in the intent.
        Audio73121_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /** Load the saved playlist, accepting it only if it is not older than the given age */
    private void loadPlaylist( final long offset ) {
        // The manager answers with PLAYLIST_LOADED when the file is new enough, or with
        // PLAYLIST_NOT_LOADED, to which the receiver responds by expanding.
        final Intent loadIntent = new Intent( "com.syteza.twiy6.Audio73121.PlaylistManager.action.LOAD", null, this, Audio73121_PlaylistManager.class );
        loadIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73121_playlist.json" );
        loadIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", offset );
        startService( loadIntent );
    }

    /** Rebuilds the playlist from the track resources */
    private void expandPlaylist() {
        final Intent browseIntent = new Intent( "com.syteza.twiy6.Audio73121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73121_PlaylistManager.class );
        // The expander seeds the manager with an empty list carrying the path, the stored modes
        // and the owner class. The manager fills it from the four resource array ids in the
        // intent.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Audio73121/playlist_490642_529499_73121";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio73121_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
        browseIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73121_track_files );
        browseIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73121_track_titles );
        browseIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73121_track_descriptions );
        browseIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73121_track_types );
        browseIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73121_playlist.json" );
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        browseIntent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( browseIntent );

        startRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // The spinner is the refresh item's expanded action view. If onCreateOptionsMenu has not
        // run yet, the request is only stored.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshSpinning = false;
        } else {
            // Menu item not ready yet so defer the action
            refreshSpinning = true;
        }
    }

    /**
     * Collapsing is safe to call when no spinner runs, and it always clears the deferred flag.
     */
    private void stopRefreshSpinner() {
        if ( refreshMenuItem != null ) android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        refreshSpinning = false;
    }

    private void playTrack( int selectedTrack ) {

        if ( playlist != null ) {
            // The index is set first so the adapter shows the new current row, even when the
            // service is not yet available.
            playlist.setCurrentIndex( selectedTrack );
        }

        // Get the item at the specified index, check it's not null, then play it
        final TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        // The item is taken from the adapter to confirm the row exists. When the adapter or the
        // service is missing, only the local index changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( selectedTrack ) : null;
        if ( item != null && audioService != null ) {

            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoResume( false );

            // This play intent carries only the track index; the list itself was handed to the
            // service just above.
            final Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.syteza.twiy6.extra.TRACK_INDEX", selectedTrack );
            startService( playIntent );

            // Clearing the title view makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused to bind, and
            // onServiceConnected refreshes the UI.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Saves the list position and playback state to the activity preferences */
    private void savePlaybackState() {

        if ( layoutManager != null ) {
            // With no row fully visible, NO_POSITION becomes 0, so the list reopens at the top.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisibleIndex == RecyclerView.NO_POSITION ) firstVisibleIndex = 0;

            // getPreferences is this activity's private file. It is separate from PREFS_NAME,
            // which holds the shuffle and repeat modes.
            final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                final SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", firstVisibleIndex );

                    if ( playlist != null ) {
                        // The state is saved by enum name. The current track can be -1 when the
                        // list has no current index.
                        editor.putString( "playerState", playlist.playerState.name() );
                        final int currentTrack = playlist.getCurrentIndex();
                        editor.putInt( "currentTrack", currentTrack );
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setupTrackList() {

        // Without a recycler there is nothing to fill, so autoplay is skipped as well.
        if ( recycler == null ) return;

        // If the existing adapter can be reused, do that. Otherwise, create a new one.
        if ( recycler.getAdapter() == null ) {
            // A new adapter is created only the first time; later playlists are swapped into the
            // existing one, which keeps the list's scroll state.
            final TrackListAdapter adapter = new TrackListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio73121);
            recycler.setAdapter( adapter );
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if ( adapter != null ) adapter.setPlaylist( playlist );
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            // The list reopens at the row saved by savePlaybackState, or at 0 when nothing was
            // saved.
            if ( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
        }

        // Start autoplay at the specified track
        if ( playlist != null && audioService != null ) {
            // An intent track plays only when the player is stopped, or paused on a different
            // list. For example, AutoPlayTrack 3 while the player is paused on this same list
            // plays nothing, but the request is still used up.
            if ( autoPlayTrack >= 0 ) {
                boolean sameList = true;
                if ( playlist != null ) sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) playTrack( autoPlayTrack );
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                boolean sameList = true;
                if ( playlist != null ) sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) playTrack( 0 );
            } else {
                // With no autoplay request, the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears it. Without it, nothing in
        // the control bar is updated.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null ) return;


        // The live branch runs only when the service is playing this activity's list; otherwise
        // the bar is reset.
        if ( audioService != null && isPlaylistActive() ) {
            seekBar.setEnabled( true );
            if ( audioService.hasTrack() ) {
                // The seek bar range is the track duration as the service reports it, and its
                // position uses the same units.
                seekBar.setMax( audioService.getDuration() );

                // Update the player status
                if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) setTrackTitle( audioService.getNowPlayingText() );
                // The title is replaced only when the view has not been looked up yet, or when it
                // shows nothing or the no_track text. A title set by a broadcast therefore stays.
                String trackPosition;
                int playerPosition = audioService.getCurrentPosition();
                // A position of -1 from the service means none is known yet, so the bar and the
                // time show the start.
                if ( playerPosition != -1 ) {
                    seekBar.setProgress( playerPosition );
                    trackPosition = TimeFormatter.format( playerPosition );
                } else {
                    seekBar.setProgress( 0 );
                    trackPosition = "0:00";
                }
                setCurrentTimeText( trackPosition );

                int totalTime = audioService.getDuration();
                setTotalTimeText( totalTime != -1 ? TimeFormatter.format( totalTime ) : "0:00" );

                // The one-second progress loop starts only while playing; progressRunnable then
                // reschedules itself.
                if ( audioService.isPlaying() ) seekBar.postDelayed( progressRunnable, 1000L );
            } else {
                seekBar.setProgress( 0 );
            }
            // Only drags by the user seek, and only while this list is the active one;
            // programmatic progress updates are ignored.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                    if ( fromUser ) {
                        if ( audioService != null ) {
                            if ( isPlaylistActive() ) audioService.seekTo( progress );
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }
                }
            } );

            updatePlayPauseButtons( audioService.isPlaying() );

        } else {
            // An inactive player leaves a disabled, zeroed bar with the play button and the
            // no_track title. The list is redrawn to clear any playing marks.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );

            updatePlayPauseButtons( false );

            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            startBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if ( adapter != null ) adapter.notifyDataSetChanged();
        }
    }

    /** Reset the seek bar and the current time display */
    private void resetSeekBar() {
        // The time is reset even when no seek bar exists.
        if ( seekBar == null ) seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) seekBar.setProgress( 0 );
        setCurrentTimeText( "0:00" );
    }

    /** Check whether a cached file with the given name exists */
    private boolean cacheFileExists( String fileName ) {
        // This is false when the cache service is not bound or the name is null or empty;
        // otherwise the service's path for the name is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * Brings the cache service's record for each playlist item in line with the files on disk and
     * with the player's state, off the UI thread. It returns a Boolean that tells onPostExecute
     * whether the list must be redrawn.
     */
    final class PlaybackCacheTask extends AsyncTask {
        Audio73121 activity;

        /**
         * Match the cache status of each playlist item with its file and the player's state.
         *
         * @return true if the list needs to be refreshed
         */
        @Override
        protected final Object doInBackground( Object[] params ) {
            boolean refresh = false;
            if ( activity.playlist != null && activity.audioCacheService != null ) {
                // The network state is read once per run, and every item is judged against these
                // two values.
                final boolean wiFiTransport = NetworkState.isWifi();
                final boolean networkActive = NetworkState.isConnected();
                if ( activity.audioService != null ) {
                    // Player exists
                    final boolean sameList = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // The service's current item is used only when it plays this list; otherwise a
                    // placeholder item takes its place.
                    final AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // Cancellation is checked on every item, so a cancel from onStop ends the loop
                    // early.
                    for ( int i = 0; i < n && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null ) continue;

                        final String location = item.uri;
                        final boolean currentTrack = item.isSameAs( currentItem );

                        // Compare pinned with completely cached to catch inconsistent state
                        if ( activity.audioCacheService.hasItem( location ) ) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem( location );
                            // An item marked as cached keeps the mark only when on Wi-Fi and its
                            // file exists. An item that finished downloading gains the mark under
                            // the same test, or falls back to NONE.
                            if ( cacheItem.cached ) {
                                // Verify the file exists
                                if ( !(wiFiTransport && activity.cacheFileExists( cacheItem.fileName )) ) {
                                    activity.audioCacheService.setItemFlag( location, false );
                                    refresh = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if ( wiFiTransport && activity.cacheFileExists( cacheItem.fileName ) ) {
                                    activity.audioCacheService.setItemFlag( location, true );
                                } else {
                                    activity.audioCacheService.setItemStatus( location, CacheItem.CacheState.NONE );
                                }
                                refresh = true;
                            }

                            final CacheItem.CacheState newState = cacheItem.state;
                            // When a network is available, queued items are started here, but only
                            // cacheable items that are not live streams.
                            if ( networkActive && newState == CacheItem.CacheState.QUEUED ) {
                                // Start queued downloads
                                if ( item.isCacheable() && !item.type.isLiveStream() ) {
                                    activity.audioCacheService.downloadItem( item.uri );
                                }
                            } else if ( (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (!sameList || !currentTrack) ) {
                                // Correct state for tracks the player is not on
                                activity.audioCacheService.setItemStatus( location, CacheItem.CacheState.STOPPED );
                                refresh = true;
                            }
                        }

                        // The current track's state follows the player: streaming or playing while
                        // it plays, paused while paused. In any other player state the item is
                        // skipped without a change.
                        if ( sameList && currentTrack ) {
                            // Correct playing/paused state for current track
                            final CacheItem.CacheState playState;
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if ( !activity.audioService.isPaused() ) continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus( location, playState );
                            refresh = true;
                        }
                    }
                } else {
                    // Player is not running
                    final int n = activity.playlist.size();
                    // Without a player, only the cached mark and the files are reconciled; the
                    // playing states are left as they are.
                    for ( int i = 0; i < n && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null ) continue;

                        final String location = item.uri;

                        // Compare pinned with completely cached to catch inconsistent state
                        if ( activity.audioCacheService.hasItem( location ) ) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem( location );
                            if ( cacheItem.cached ) {
                                // Verify the file exists
                                if ( wiFiTransport && activity.cacheFileExists( cacheItem.fileName ) ) continue;
                                activity.audioCacheService.setItemFlag( location, false );
                            } else {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) continue;
                                if ( wiFiTransport && activity.cacheFileExists( cacheItem.fileName ) ) {
                                    activity.audioCacheService.setItemFlag( location, true );
                                } else {
                                    activity.audioCacheService.setItemStatus( location, CacheItem.CacheState.NONE );
                                }
                            }

                            refresh = true;
                        }
                    }
                }

            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean is boxed by hand because this untyped AsyncTask passes results as
            // Object.
            return new Boolean( refresh );
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object results ) {
            final Boolean refresh = (Boolean) results;
            // The list is redrawn only when some record changed and the task was not cancelled.
            if ( !isCancelled() && refresh && activity.recycler != null ) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if ( !"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.syteza.twiy6.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Every broadcast is ignored unless the service is playing this activity's list, so
            // another screen's playback leaves this control bar alone.
            final String action = intent.getAction();

            // Ignore intents that are unrelated to the active player
            if ( !isPlaylistActive() ) return;

            if ( "com.syteza.twiy6.broadcast.STATE_CHANGED".equals( action ) ) {
                final String stateStr = intent.getStringExtra( "com.syteza.twiy6.extra.STATE" );
                intent.getIntExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );
                // The state arrives as an enum name, and valueOf throws when the extra is missing
                // or is not a PlaybackState constant.
                switch ( AudioService.PlaybackState.valueOf( stateStr ) ) {
                    // Preparing already shows the pause button, the service's now-playing text and
                    // a zeroed position.
                    case Preparing:
                        if ( audioService != null ) setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayPauseButtons( true );
                        startBlink();

                        if ( seekBar != null ) seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;

                    // Stopped resets the position and shows play. The title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        startBlink();

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) setTrackTitle( "" );
                        break;

                    // Playing runs the full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        startBlink();
                        break;

                    // Paused starts blinking the current time; the stop in startBlink ends it
                    // again on the next state.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null ) blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();

            } else if ( "com.syteza.twiy6.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Update the seek bar and current time
                if ( seekBar != null ) {
                    // A missing position extra moves the bar to 0.
                    final int currentPosition = intent.getIntExtra( "com.syteza.twiy6.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( currentPosition );
                    setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                }
            } else if ( "com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String newTitle = intent.getStringExtra( "com.syteza.twiy6.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes no_track. While the player is stopped, a real title is kept
                // blank, which matches the Stopped handling above.
                if ( newTitle == null || newTitle.length() == 0 ) {
                    newTitle = getString( R.string.no_track );

                } else {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) newTitle = "";
                }

                setTrackTitle( newTitle );
            } else if ( !"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals( action ) && "com.syteza.twiy6.broadcast.ERROR".equals( action ) ) {
                final String errorMsg = intent.getStringExtra( "com.syteza.twiy6.extra.ERROR_MESSAGE" );
                if ( errorMsg != null ) {
                    setTrackTitle( errorMsg );
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the playlist manager service.
     * @see Audio73121_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // LOADED and EXPANDED both swap in the manager's list. NOT_LOADED starts an expansion,
            // and SAVED is not handled.
            final String action = intent.getAction();
            if ( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Only hand the new playlist to the service if it has none or is playing this list
                boolean syncService = true;
                // The sync decision is made before the swap, while playlist still holds the old
                // list. It is false when there is no service, or when the service plays a
                // different list.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) syncService = false;

                // The stored modes are read before the swap and applied to the incoming list, so
                // the user's current choice wins over the modes saved in the file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Update the current playlist
                final Playlist loadedPlaylist = Audio73121_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // The service's current track is carried over before the adapter gets the new
                    // list.
                    setCurrentPlaylistAsDefault( playlist );
                    setupTrackList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // The loaded list is written back at once.
                    savePlaylist();

                    if ( syncService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A player paused on this list starts the blink again, which the refresh above
                    // stopped.
                    if ( audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkTimer != null ) blinkTimer.start();
                    }
                }

            } else if ( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // A missing or too-old file is answered by building the list again from the
                // resource arrays.
                expandPlaylist();

            } else if ( "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Only hand the new playlist to the service if it has none or is playing this list
                boolean syncService = true;
                // This mirrors the LOADED branch, except that nothing is saved here (the manager
                // saves after expanding) and the spinner is stopped even when no list arrived.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) syncService = false;

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Update the current playlist
                final Playlist expandedPlaylist = Audio73121_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    setCurrentPlaylistAsDefault( playlist );
                    setupTrackList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if ( syncService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ( !"com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) && "com.syteza.twiy6.Audio73121.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // A missing status is ignored, and valueOf throws for a status that is not a
                // PlaylistStatus name. Only an expansion error changes the UI, by stopping the
                // spinner.
                final String status = intent.getStringExtra( "com.syteza.twiy6.PlaylistManager.extra.STATUS" );
                if ( status != null ) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch ( playlistStatus ) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            } // end if
        }
    } // end PlaylistManagerReceiver



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }


    class AudioServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            // The binder hands over the service through a reference that may no longer hold it,
            // hence the null checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed as soon as the binding exists. A player that is paused on this
            // list then starts the blink.
            refreshPlaybackUi();

            if ( audioService != null && isPlaylistActive() ) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if ( blinkTimer != null ) blinkTimer.start();
                }
            }

            // Make sure the activity is using the same playlist object as the service, if possible
            if ( playlist != null && audioService != null ) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty list takes this one. When both describe the
                // same playlist, the activity adopts the service's object, so the current index
                // and state are shared. A service playing another list is left alone.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoResume( false );
                } else if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                    playlist = servicePlaylist; // Player is playing from this list
                    audioService.startIndex = 0;
                    audioService.setAutoResume( false );

                    final TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
                }

                // Start autoplay at the specified track
                if ( autoPlayTrack >= 0 ) {
                    // Unlike setupTrackList, this plays the requested track without checking the
                    // player's state.
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // The indicators are updated from the stored preferences on every connection.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    } // end AudioServiceConnection

    private ServiceConnection serviceConnection = new AudioServiceConnection();


    class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On every connection, selectFile and then mergeAndDelete are called on the service,
            // in this order, with the two file names.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Call the select file action
            audioCacheService.selectFile("audio_cache.dat");

            // Call the merge and delete action
            audioCacheService.mergeAndDelete("Audio73121_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // This and the cacheBound flag are the only state cleared on disconnect;
            // audioCacheService keeps its reference until onStop.
            playlistLoadTask = null;
        }
    } // end AudioCacheServiceConnection

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();


    /**
     * Each tick toggles the current-time view between visible and invisible; without the view,
     * nothing toggles.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Stops the blinking (only a pause starts it) and leaves the current time visible. It needs
     * the current-time view, which setCurrentTimeText looks up.
     */
    private void startBlink() {
        if ( blinkTimer != null && blinkView != null ) {
            blinkTimer.stop();
            blinkView.setVisibility( View.VISIBLE );
        }
    }

    private void updatePlayPauseButtons( final boolean playingNotBuffering ) {
        // A playing state counts only while the service plays this list, so another list's
        // playback shows the play button. Exactly one of the two buttons is visible: for example,
        // a pause shows play and hides pause.
        final boolean playing = playingNotBuffering && isPlaylistActive();
        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            // Hide the play button if playback is active
            if (playing) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            // Show the pause button if playback is active
            if ( playing ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void setTrackTitle( final String text ) {
        // statusText is updated even when the view is missing, and it is the value saved across
        // recreation.
        statusText = text;
        if ( trackTitleView == null ) trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null ) trackTitleView.setText( text );
    }

    private void setCurrentTimeText( final String text ) {
        // The current-time view doubles as the blink target, so it must be looked up here before
        // startBlink or the blink timer can act on it.
        if ( blinkView == null ) blinkView = (TextView) findViewById( R.id.time_current );
        if ( blinkView != null ) blinkView.setText( text );
    }

    private void setTotalTimeText( final String text ) {
        if ( totalTimeView == null ) totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null ) totalTimeView.setText( text );
    }

    /**
     * Return the repeat mode saved in the preferences, falling back to the playlist's
     * or the service's mode.
     *
     * @return the current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // getSharedPreferences returns the file, so the stored value or the default OFF is what
        // comes back, and valueOf throws if the stored text is not a RepeatMode name.
        final Playlist.RepeatMode savedRepeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
        if ( savedRepeatMode == null ) {
            return playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return savedRepeatMode;
    }

    /**
     * Return the shuffle mode saved in the preferences, falling back to the playlist's
     * or the service's mode.
     *
     * @return the current shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // The same reading applies with the default SEQUENTIAL, stored under "PLAYLIST_MODE".
        final Playlist.ShuffleMode savedMode = (prefs != null) ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
        if ( savedMode == null ) {
            return playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return savedMode;
    }

    private boolean isPlaylistActive() {
        // This is false whenever either the list or the service is missing; otherwise it asks
        // whether the service's list is the same playlist.
        final boolean sameList = playlist != null && audioService != null ? playlist.isSamePlaylist( audioService.getPlaylist() ) : false;
        return (audioService != null && sameList);
    }

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // The loop ends when the service or the seek bar is gone, or when the player stops
            // playing, because only a playing player reposts it.
            if ( audioService == null ) return;

            if ( seekBar != null ) {
                int playerPosition = audioService.getCurrentPosition();
                if ( playerPosition != -1 ) {
                    seekBar.setProgress( playerPosition );
                    setCurrentTimeText( TimeFormatter.format( playerPosition ) );
                } else {
                    seekBar.setProgress( playerPosition );
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() ) seekBar.postDelayed( progressRunnable, 1000L );
            }
        }
    };

    private boolean canWriteSettings() {
        // On API 23 and above, write-settings access is a per-app toggle that
        // Settings.System.canWrite reports. On older releases it is granted at install, so the
        // result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as a phone. For example, a device reporting
        // PHONE_TYPE_NONE gets false, and the ringtone option is dropped.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound( int selectedTrack, int soundType ) {

        // Make sure external storage is mounted
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            // Storage must be mounted before anything else is checked. The sound type picks the
            // label in the message, and getSoundTypeLabel throws for any other type.
            Toast.makeText( this,
            getString( R.string.unable_to_set_no_external_storage,
            getSoundTypeLabel( soundType ) ),
            Toast.LENGTH_LONG
            )
            .show();

            return;
        }

        if ( playlist != null ) {
            AudioItem item = null;
            if ( playlist.isValidIndex( selectedTrack ) ) item = playlist.getItem( selectedTrack );
            if ( item != null ) {
                // Live streams cannot be set as a sound, and a ringtone needs a phone radio; both
                // cases only show a toast.
                if ( item.type.isLiveStream() ) {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeLabel( soundType ) ), Toast.LENGTH_LONG ).show();
                } else if ( !hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                } else {
                    // The service receives the item, the playlist folder and a RingtoneManager
                    // type. It reports back with the RINGTONE_SET or ERROR broadcasts.
                    Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
                    ringtoneIntent.putExtra( "com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item );
                    ringtoneIntent.putExtra( "com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    ringtoneIntent.putExtra( "com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", soundType );
                    startService( ringtoneIntent );
                }
            } else {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Make sure the storage permission is granted, then set the selected track as ringtone,
     * notification or alarm sound.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param selectedTrack the index of the track
     */
    private void requestSetAudioPermission( final int requestCode, final int selectedTrack ) {

        // Save data for permission callback
        pendingRequestCode = requestCode;
        // Both fields are -1 when nothing is pending.
        pendingTrackIndex = selectedTrack;

        // Check that Android 6.0 permissions are granted if required
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // Permission not granted. Check if prompt has been denied previously
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Explain to the user why the permission is needed
                showConfirmDialog(
                getString( R.string.file_save_permission_request ),
                new DialogInterface.OnClickListener() {

                    // The permission request reuses pendingRequestCode as its request code, so
                    // onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio73121.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
            } else {
                // Request permission without explanation
                ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            }
        } else {
            // When the storage permission is already granted, the sound is set at once and the
            // pending pair is cleared.
            switch ( requestCode ) {
                case 1:
                    setAsSound( selectedTrack, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setAsSound( selectedTrack, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setAsSound( selectedTrack, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case 1:
                // A denied or empty result sets nothing. In every case, including unknown codes,
                // the pending pair is cleared below.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission( final int requestCode, final int selectedTrack ) {

        // Save the request type so it can be processed in onActivityResult
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrack;

        // Accepting opens the system write-settings screen with request code 50, and
        // onActivityResult continues the same request on return.
        showConfirmDialog(
        getString( R.string.write_settings_permission_request ),
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        @SuppressLint( "InlinedApi" )
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The uri names this app's package, so the settings screen opens on its
                        // own toggle.
                        intent.setData( Uri.parse( "package:com.syteza.twiy6" ) );
                        startActivityForResult( intent, 50 );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        } );
    }

    private void showConfirmDialog( String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {

        // OK and Cancel share one listener, which tells the two apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder( this )
        .setMessage( message )
        .setPositiveButton( android.R.string.ok, listener )
        .setNegativeButton( android.R.string.cancel, listener )
        .setOnCancelListener( cancelListener )
        .create()
        .show();
    }

    private String getSoundTypeLabel( int soundType ) {

        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch ( soundType ) {
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );

            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );

            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
    }

    private String describeTrack( AudioItem item ) {
        final StringBuilder sb = new StringBuilder();
        final String title;
        if ( item != null ) {
            final String location;
            // Without a title, the uri alone is used; with neither, the text inside listening_to
            // is empty.
            if ( (title = item.title) != null && title.length() > 0 ) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // The artist, album and year that are present are joined with ", " in parentheses
                // after the title. For example, a title "T" with artist "A" and year "Y" gives "T
                // (A, Y)", and with album "B" only it gives "T (B)".
                if ( hasArtist || hasAlbum || hasYear ) {
                    sb.append( title + " (" );
                    if ( hasArtist ) {
                        sb.append( artist );
                        if ( hasAlbum ) {
                            sb.append( ", " + album );
                            if ( hasYear ) sb.append( ", " + year );
                        } else {
                            if ( hasYear ) sb.append( ", " + year );
                        }
                    } else if ( hasAlbum ) {
                        sb.append( album );
                        if ( hasYear ) sb.append( ", " + year );
                    } else {
                        if ( hasYear ) sb.append( year );
                    }
                    sb.append( ")" );
                } else {
                    sb.append( title );
                }

                // Append the item location if it may be shared
                if ( item.isShareable() ) {
                    // Shareable items get a space and their uri after the description.
                    if ( sb.length() > 0 ) sb.append( " " );
                    sb.append( item.uri );
                }
            } else if ( (location = item.uri) != null && location.length() > 0 ) {
                sb.append( item.uri );
            }
        }

        // The result is always wrapped in the listening_to template.
        return getString( R.string.listening_to, sb.toString() );
    }

} // end class
