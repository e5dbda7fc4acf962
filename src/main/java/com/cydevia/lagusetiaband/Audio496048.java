package com.cydevia.lagusetiaband;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.ArrayList;

/**
 * The activity is passed to PlaylistAdapter in refreshList and implements the adapter's click and
 * context-menu listener interfaces, so row positions come back through onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio496048
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the string material as it stands.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and nulls the field, so each start and stop
     * pair registers each receiver once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Drives the list; restoreListScroll, saveListScroll and the go-to-current-track menu item
     * read or move its position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog, id 2, should be up. It is saved in the instance state and
     * cleared by the dialog's OK and cancel; restored as true in onCreate it makes the playlist
     * load pass a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * The background task fetching track info behind progress dialog 3. Cancelling that dialog or
     * destroying the activity cancels it, and its completion paths set it back to null.
     */
    LoaderTask pendingTask;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved in
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Assigned in onCreate; playTrackAt, updateSeekBar, onClick and the receivers dereference it
     * without a null check, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * The show*Item flags and showShareAction are set true in the constructor; each gates one
     * context-menu or options-menu entry and the handler for that entry.
     */
    private boolean showNotificationItem;
    private Toast toast;
    /**
     * Tints for the controls: the primary color for play, pause, previous, next, title and times,
     * the secondary for inactive shuffle and repeat indicators. Both start at a fixed constructor
     * value and are replaced by applyThemeColors.
     */
    private int primaryColor;
    private int secondaryColor;
    private boolean showShareAction;
    /**
     * pendingRequestCode and pendingTrackIndex hold a set-as-sound request across a permission
     * prompt, with -1 meaning none.
     */
    private int pendingRequestCode;
    /**
     * Null until the audio connection sets it and again after onDestroy; callers test this field
     * rather than serviceBound before using the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background of the music controls bar, taken from the toolbar swatch when one is given.
     */
    private int toolbarColor;
    /**
     * Compared by isNewUrl before a live stream's info is fetched; carried across recreation in
     * the saved instance state.
     */
    volatile String lastUrl;
    /**
     * True from onServiceConnected until a disconnect or onStop. Its partner bindRequested is set
     * before every bindService call, so onStart does not bind again while a connection is pending,
     * and onStop unbinds only when a bind was requested.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Flashes the elapsed-time text while our playlist is paused in the service; started from the
     * connection callback, the Paused state broadcast and a playlist load, and stopped by
     * resetBlink.
     */
    private BlinkHelper blinker;
    private boolean configChanging;
    /**
     * The toolbar refresh item, or null when the menu lacks it or has not been created; its action
     * view becomes a progress layout while the playlist expands.
     */
    private MenuItem refreshItem;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Whether the playlist comes from the playlist manager instead of being built in place; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The trackInfo strings and trackInfoScrollY hold the track info dialog's content, so
     * onPrepareDialog can fill the views and the instance state can carry them across recreation.
     */
    String trackInfoDescription;
    /**
     * The most recent cache check, cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * The text last passed to setTrackTitle, kept even when no title view exists. Several checks
     * compare it with the no_track string to tell a real title from the empty-state text.
     */
    private String statusText;
    private boolean showShareItem;
    String trackInfoShoutcast;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu applies it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the first track starts once both the playlist and the service are present; the
     * connection callback and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Null until the cache connection sets it; the download and delete actions fall back to
     * service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private TextView totalTimeView;
    String trackInfoArtist;
    /**
     * The visibility the next blink step applies: true shows the time, false hides it.
     */
    private boolean blinkVisible;
    private int lastRotation;
    /**
     * Starts at -1, meaning unset; onCreate replaces it with DefaultTitles.getDefaultTitleId, and
     * both share actions pass it to DefaultTitles.getDefaultTitle for their fallback text.
     */
    int accentColor;
    /**
     * Created in the constructor, so it is tied to the constructing thread's looper, which for an
     * activity is the main thread; dialog and toast work is posted to it.
     */
    private final Handler handler;
    String trackInfoYear;
    /**
     * The activity's playlist. The connection callback may replace it with the service's own
     * instance when both match, after which both sides hold one object.
     */
    private Playlist playlist;
    private int pendingTrackIndex;
    private ImageButton pauseButton;
    private CacheStateTask pendingCacheTask;
    /**
     * Looked up afresh by updateSeekBar and nulled in onStop; the progress runnable and position
     * broadcasts update it only while it is set.
     */
    private SeekBar seekBar;
    private ServiceConnection cacheServiceConnection;
    /**
     * Found lazily by setCurrentTimeText and kept; the blink runnable toggles this view's
     * visibility.
     */
    private TextView currentTimeView;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 meaning none; played once by
     * the connection callback or refreshList, then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    private ImageButton playButton;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoTitle;
    private boolean showAlarmItem;
    private boolean showRingtoneItem;
    /**
     * Refreshes the seek bar once a second while the service plays; its body is built in the
     * constructor.
     */
    private Runnable progressUpdater;
    /**
     * Connection to AudioService; bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection audioServiceConnection;


    /**
     * Only sets defaults and builds the callbacks; views are not touched until onCreate, and
     * services not until onStart.
     */
    public Audio496048()
    {
        accentColor = -1;
        showShareAction = true;
        showShareItem = true;
        showNotificationItem = true;
        showAlarmItem = true;
        showRingtoneItem = true;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Starting tint, replaced when applyThemeColors runs at the end of onCreate.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                // The binder is cast to LocalBinder and the service is read from its serviceRef;
                // audioService is still tested before each use below.
                audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
                serviceBound = true;
                // Refreshes seek bar, times, title and play or pause state now that the service
                // can be queried.
                updateSeekBar();
                // When the service is paused on our playlist the blinker starts at once; its
                // running flag keeps a second start from posting a duplicate task.
                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                    BlinkHelper blinkHelper = Audio496048.this.blinker;
                    if (blinkHelper != null) {
                        if (!blinkHelper.running) {
                            blinkHelper.handler.postDelayed(blinkHelper.task, blinkHelper.interval);
                            blinkHelper.running = true;
                        }
                    }
                }
                // Reconciles playlists. A service with no playlist or an empty one gets ours. A
                // service holding a playlist that isSameAs ours keeps its instance and the
                // activity and adapter adopt it, so both sides work on one object. A service
                // playing some other playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track named by the launch intent takes precedence over the generic
                    // autoplay flag; both are cleared so the start happens once per launch.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // The icons follow the saved preferences first, then the playlist, then the
                // service.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                // Same binder pattern as the audio connection; the service reference taken here is
                // then used without a null check.
                audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
                cacheBound = true;
                AudioCacheService audioCacheService = Audio496048.this.audioCacheService;
                // Makes audio_cache.dat the active cache file. If another named file is active
                // with a loaded map, that map is registered and saved before switching with false;
                // a loaded map with no file name switches with true; no map at all activates
                // audio_cache.dat with false. When audio_cache.dat is already active and loaded,
                // nothing happens.
                if ("audio_cache.dat".length() > 0 && audioCacheService.cacheMap != null && !"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                    if (audioCacheService.currentFilename != null && audioCacheService.currentFilename.length() > 0) {
                        AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cacheMap);
                        audioCacheService.saveCache(audioCacheService.currentFilename);
                        audioCacheService.activateCache("audio_cache.dat", false);
                    } else {
                        audioCacheService.activateCache("audio_cache.dat", true);
                    }
                } else if (audioCacheService.cacheMap == null) {
                    audioCacheService.activateCache("audio_cache.dat", false);
                }
                AudioCacheService audioCacheService2 = Audio496048.this.audioCacheService;
                // The per-screen file Audio496048_cache.dat is handed to AudioCacheLoader with
                // MERGE_AND_DELETE set, unless the service has it marked as not found or it is
                // already the active file.
                if ("Audio496048_cache.dat".length() > 0 && !AudioCacheService.isNotFoundMarked(audioCacheService2, "Audio496048_cache.dat") && !"Audio496048_cache.dat".equals(audioCacheService2.currentFilename)) {
                    Intent intent = new Intent(audioCacheService2, AudioCacheLoader.class);
                    intent.putExtra("com.cydevia.lagusetiaband.extra.FILENAME", "Audio496048_cache.dat");
                    intent.putExtra("com.cydevia.lagusetiaband.extra.MERGE_AND_DELETE", true);
                    audioCacheService2.startService(intent);
                }
                // The cache check runs as soon as the service is available;
                // AudioCacheServiceReceiver runs it again when a cache file finishes loading.
                runCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // pendingCacheTask is dropped together with the binding.
                pendingCacheTask = null;
            }
        };
        // Each run shows the time when blinkVisible is true and hides it otherwise, then flips the
        // flag, so successive runs alternate; the timing and reposting belong to BlinkHelper.
        blinker = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (blinkVisible) {
                        view = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Does nothing once the service or seek bar is gone. A position of -1 shows 0:00 instead
        // of a formatted time. It reposts itself after 1000 ms only while the service reports
        // playing, so pausing or stopping ends the loop until updateSeekBar starts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds share text for one item: the title, then in parentheses whichever of artist, album
     * and year are non-empty, joined by commas, then the URI for web links, all inserted into the
     * listening_to string. Title Song, artist Band and year 1999 without an album give Song (Band,
     * 1999). Without a title the URI alone is used, with no parentheses or second URI; a null item
     * gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            if (str2 != null && str2.length() > 0) {
                String str3 = audioItem.artist;
                String str4 = audioItem.album;
                String str5 = audioItem.year;
                int i = 0;
                // Each of i2, i3 and i is 1 when the artist, album or year is present; the
                // parentheses are added only when at least one of them is.
                int i2 = (str3 == null || str3.length() <= 0) ? 0 : 1;
                int i3 = (str4 == null || str4.length() <= 0) ? 0 : 1;
                if (str5 != null && str5.length() > 0) {
                    i = 1;
                }
                if (!(i2 == 0 && i3 == 0 && i == 0)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(str2);
                    sb.append(" ");
                    sb.append("(");
                    str2 = sb.toString();
                    if (i2 != 0) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(str2);
                        sb2.append(str3);
                        str2 = sb2.toString();
                        if (i3 != 0) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(str2);
                            sb3.append(", ");
                            sb3.append(str4);
                            str2 = sb3.toString();
                        }
                        if (i != 0) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(str2);
                            sb4.append(", ");
                            sb4.append(str5);
                            str2 = sb4.toString();
                        }
                    } else if (i3 != 0) {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append(str2);
                        sb5.append(str4);
                        str2 = sb5.toString();
                        if (i != 0) {
                            StringBuilder sb6 = new StringBuilder();
                            sb6.append(str2);
                            sb6.append(", ");
                            sb6.append(str5);
                            str2 = sb6.toString();
                        }
                    } else if (i != 0) {
                        StringBuilder sb7 = new StringBuilder();
                        sb7.append(str2);
                        sb7.append(str5);
                        str2 = sb7.toString();
                    }
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(str2);
                    sb8.append(")");
                    str2 = sb8.toString();
                }
                // Web links get a space and their URI after the title part, so Song (Band) becomes
                // Song (Band) followed by the link.
                if (audioItem.isWebLink()) {
                    if (str2.length() > 0) {
                        StringBuilder sb9 = new StringBuilder();
                        sb9.append(str2);
                        sb9.append(" ");
                        str2 = sb9.toString();
                    }
                    StringBuilder sb10 = new StringBuilder();
                    sb10.append(str2);
                    sb10.append(audioItem.uri);
                    str2 = sb10.toString();
                }
                str = str2;
            } else {
                String str6 = audioItem.uri;
                if (str6 != null && str6.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * requestCode is 1 ringtone, 2 notification or 3 alarm, and trackIndex is the playlist index
     * of the track. Both are parked in the pending fields because the permission prompt answers
     * later, in onRequestPermissionsResult, under the same code.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Storage permission is checked first. Without it the request is deferred, either behind
        // an explanation dialog whose OK asks for it or asked directly; the answer arrives in
        // onRequestPermissionsResult, which reads the parked index.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any outcome other than positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode, still 1, 2 or 3 here, becomes the permission
                                // request code, so onRequestPermissionsResult's switch picks the
                                // matching sound type.
                                ActivityCompat.requestPermissions(Audio496048.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no explanation needed, the system prompt is shown directly with the same
                // code; the pending fields stay set until its result arrives.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Permission already held: request code 3 maps to sound type 4, the value setAsSound and
        // getSoundTypeName use for alarm. Any other code does nothing but still clears the pending
        // fields.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON. maxAgeMillis is the maximum accepted age,
     * for example 86400000 for one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Nothing is returned here; the outcome comes through the broadcasts
        // PlaylistManagerReceiver listens for, where PLAYLIST_NOT_LOADED leads to an expansion
        // from resources.
        Intent intent = new Intent("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.action.LOAD", null, this, Audio496048_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.FILENAME", "Audio496048_playlist.json");
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows dialog 2 for a live stream item. The pending fields are cleared at once, and the
     * dialog work is posted to the handler so it runs on the main thread whatever thread calls
     * this; the progress dialog 3 is removed first.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String string = "";
                    // Only a metadata object other than the one ShoutcastMetadata.empty() returns
                    // adds the listener section. The title becomes the item title, a blank line
                    // and the stream's song title when one is given; the section lists status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastMetadata.getSongTitle().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(audioItem.title);
                            sb.append(lineSeparator);
                            sb.append(lineSeparator);
                            sb.append(shoutcastMetadata.getSongTitle());
                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb2 = new StringBuilder();
                        // A status of 0 reads as offline, any other value as online.
                        sb2.append(getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastMetadata.currentListeners), Integer.valueOf(shoutcastMetadata.uniqueListeners)}));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastMetadata.peakListeners)}));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastMetadata.maxListeners)}));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastMetadata.bitrate)}));
                        string = sb2.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are blanked for streams; the description comes from
                    // the item, and the dialog opens scrolled to the top.
                    trackInfoShoutcast = string;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary color; SEQUENTIAL and any other mode set the
     * shuffle drawable and keep the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int i = secondaryColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    i = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, which can be separate objects.
     * Turning shuffle on reshuffles ours, and the service's list copies our order when the item
     * counts agree, so both walk tracks alike; otherwise it shuffles itself. With 10 items on each
     * side and a 10-entry order the order is copied; with 12 service items it reshuffles. The
     * toast shows only for a non-empty message, which menu callers omit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                // A missing or empty item list on the service side also accepts the copied order.
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads before
                // any other source; commit writes it before returning.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the primary tint. The final SRC_IN filter replaces the
     * icon's own color with the chosen tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int i;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    i = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and our playlist, redraws the indicator and stores the name
     * under REPEAT_MODE, which getRepeatMode reads back before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so each caller's listener switches on the button;
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and our
     * playlist is in the service.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        int pauseVisibility = View.GONE;
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            ImageButton imageButton = this.pauseButton;
            if (showPause) {
                pauseVisibility = View.VISIBLE;
            }
            imageButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * True for a non-null URL that differs from lastUrl; a null URL is never new. onPrepareDialog
     * uses it to choose between fetching stream info and showing empty metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /**
     * Parks the request like setAsSoundWithPermission, then explains why the system settings
     * permission is needed. OK opens the system screen for this package with request code 50, and
     * onActivityResult resumes from there; negative, cancel or back clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cydevia.lagusetiaband"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the shown one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the primary from the toolbar theme; if the theme attribute is
     * missing, primaryColor keeps its earlier value. The secondary starts equal to the primary and
     * is replaced by the theme's secondary when the theme exists. Play, pause, previous, next,
     * title and both times take the primary; shuffle and repeat take the secondary until their own
     * update methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * soundType is 1 ringtone, 2 notification or 4 alarm. The
     * checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and for a ringtone a phone-capable device. Each failure shows a long toast and stops.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // isValidIndex keeps get from an index outside the list, such as -1; an invalid index
            // and a null item give the same toast.
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.get(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                return;
            } else if (!isPhoneCapable() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else {
                // SetRingtoneService receives the item, the playlist's folder and the sound type;
                // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.cydevia.lagusetiaband.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.cydevia.lagusetiaband.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.cydevia.lagusetiaband.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Looks the view up on first use and keeps it; a layout without time_total makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the current index, hands the whole playlist to the service and starts it with the play
     * action for that index. startService keeps playback running after the activity unbinds. If the
     * binding was lost, it is requested again and onServiceConnected refreshes the controls.
     * Otherwise the seek bar is refreshed right away.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView must already be set. The adapter's item there gates the service call, so for
        // a position the adapter does not have, only the playlist index moves.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            // The service receives our playlist object before the play request, so the index in
            // the intent refers to this list; retryCount is reset and autoplay switched off for
            // the new start.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cydevia.lagusetiaband.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updateSeekBar treat the title as outdated and
            // load the service's now-playing text again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Binding with the play intent lets onServiceConnected refresh the controls later;
                // updateSeekBar is skipped because the service cannot be queried yet.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; this is also the view the blinker toggles.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event, since lowercasing the constant Audio gives audio; the callers shown
     * discard the result.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Maps sound type 1 to the ringtone label, 2 to notification sound and 4 to alarm sound; 3 or
     * any other value throws IllegalArgumentException, so request code 3 must become 4 before
     * reaching here.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        if (soundType == 4) {
            name = getString(R.string.alarm_sound);
        } else {
            switch (soundType) {
                case 1:
                    name = getString(R.string.ringtone);
                    break;
                case 2:
                    name = getString(R.string.notification_sound);
                    break;
                default:
                    StringBuilder sb = new StringBuilder();
                    sb.append("Invalid type: ");
                    sb.append(soundType);
                    throw new IllegalArgumentException(sb.toString());
            }
        }
        return name;
    }

    /**
     * Records the text in statusText even when the title view is missing, so the saved state and
     * the no_track checks still see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A new
     * playlist description with the resource path, saved modes and this class name as id is set as
     * the manager's current playlist before the service starts, because the intent carries only
     * resource ids and the file name. The refresh spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496048_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio496048/playlist_931152_804629_496048";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio496048_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496048_track_files);
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496048_track_titles);
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496048_track_descriptions);
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496048_track_types);
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.FILENAME", "Audio496048_playlist.json");
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and updated afterwards,
     * and the saved scroll position is restored. A pending autoplay then runs only if the service
     * is stopped, or paused on a different playlist, so music playing or paused on this list is
     * not interrupted. With autoPlayTrack 3 while the service plays this list, nothing starts but
     * the request is still cleared.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped, or paused with a different playlist, because && binds tighter
                // than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither a launch track nor the generic flag set, nothing more is done.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.cydevia.lagusetiaband.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win: loadSavedRepeatMode returns OFF when nothing was saved, so the playlist and
     * service fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            mode = this.playlist.repeatMode;
        } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex stored in this activity's own preferences, 0 when none was saved;
     * refreshList calls it after every adapter update.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * preferences, together with the playlist's player state name and current index; runs on pause
     * and before a refresh.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whatever its playback state, so a
     * paused or stopped service still counts. Most controls check this before acting on the
     * service.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases this returns true without
     * asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        // phone is the TELEPHONY_SERVICE name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED, so a read-only mount fails this check.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view becomes the refresh_progress layout now;
     * otherwise startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean z;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
            z = false;
        } else {
            z = true;
        }
        this.startProgressWhenReady = z;
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service.
     * Without the service, or with another playlist in it, everything resets to 0:00 and the
     * no_track title, the time stops blinking and the list redraws. Otherwise the bar is enabled,
     * and once the player is prepared it takes the duration as maximum and the position as
     * progress, and the once-a-second updater starts if playing.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop nulls the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when the title view was
                // dropped, nothing was shown yet or the no_track text is shown, so an error text
                // set by a broadcast stays in place.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // A value of -1 from the service means the position, or below the duration, is
                // unknown; 0:00 is shown instead.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only when our playlist is in the service; the time text
            // follows the drag either way. The listener is replaced on each call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    if (z && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(i);
                        }
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not the intent,
     * so it is set before startService; PLAYLIST_SAVED is received but ignored.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(this, Audio496048_PlaylistManager.class);
        intent.setAction("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.action.SAVE");
        intent.putExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.FILENAME", "Audio496048_playlist.json");
        Audio496048_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the time visible; it does nothing until the time view has been
     * found.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, carrying over the current track when the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugCheck();
                Playlist current = this.playlist;
                boolean equal = true;
                // The same instance counts as equal. Otherwise a mismatch in any listed field,
                // including items, shuffle order and current track, counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualsUtil.areEqual(servicePlaylist.path, current.path)
                                || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtil.areEqual(servicePlaylist.updateMode, current.updateMode)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.areEqual(servicePlaylist.timestamp, current.timestamp)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.title, current.title)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.currentIndex != current.currentIndex) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    // When the service plays some other playlist it keeps it, and the new one is
                    // not handed over from here.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is tried first. It is kept only while it
                    // points, in the new list, at the item the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // A -1 index, or one whose item differs from the service's current item,
                    // starts a search: first an equal item, then an item whose URI matches
                    // ignoring case. A current URI ending in Track.MP3 matches an entry ending in
                    // track.mp3 at position 4, giving index 4.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.get(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that finds nothing leaves -1, so the new playlist keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list, whether or not the lists
                // matched, before the hand-over below.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Checks the cache service's entries against the files and the player, in the background.
     */
    private void runCacheSync() {
        // Each call starts a new task and overwrites syncTask; the task reads the activity's
        // fields from its worker thread.
        this.syncTask = new CacheSyncTask();
        this.syncTask.activity = this;
        this.syncTask.execute();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; a tap plays the row
     * through playTrackAt and logs a Play event.
     */
    @Override
    public final void onTrackClick(int i) {
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio496048");
    }

    /**
     * Builds a row's menu with the group id naming the action and the item id carrying the row
     * index: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and play, 12
     * download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart, 19 delete
     * download. onContextItemSelected decodes the same numbers. An invalid row gets no items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.get(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the set-as-sound and share entries under a generic
                // header, but no info, playback or download entries.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneItem && isPhoneCapable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            // The playback and download entries that fit the row's track as it stands.
            if (item != null) {
                // current means the row is the current track of our playlist inside the service.
                boolean current = isPlaylistPlaying() && this.playlist.isCurrentIndex(i);
                if (current && this.audioService.isPlaying()) {
                    contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                } else {
                    // Group 15 marks play on the current track that is not playing and 14 on any
                    // other row; both start the row the same way.
                    contextMenu.add(current ? 15 : 14, i, 0, R.string.audio_context_menu_play);
                }
                if (current && !this.audioService.isStopped()) {
                    contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, i, 0, R.string.audio_context_menu_restart);
                }
                // Download entries exist only for cacheable items that are not live streams:
                // delete when cached, cancel while queued or downloading, otherwise both download
                // choices. Without the cache service the status counts as NONE, so the download
                // choices appear.
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    CacheItem.Status status = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri).status : CacheItem.Status.NONE;
                    if (this.audioCacheService != null && this.audioCacheService.isItemCached(item.uri)) {
                        contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
                    } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is parked, it resumes with the storage check; if
     * not granted, the parked request is dropped. Every code then reaches the superclass.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One handler for the control buttons, chosen by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands our playlist to the service and starts its current index, or 0 with
                // no playlist, with player type 0; without the service the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent2.putExtra("com.cydevia.lagusetiaband.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent2.putExtra("com.cydevia.lagusetiaband.extra.PLAYER_TYPE", 0);
                    startService(intent2);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio496048");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds our playlist. Otherwise only
                // our playlist's index moves and the list redraws, so a later play starts from the
                // new row; with no playlist a toast explains.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes the menu built in onCreateTrackContextMenu: the group id picks the action and the
     * item id is the row index. Items with id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        Intent intent2 = null;
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 differ only in request code. A ringtone on row 5 without
            // write-settings parks 1 and 5, opens the system screen, and onActivityResult resumes
            // with setAsSoundWithPermission(1, 5), which then checks storage.
            case 1:
                if (this.showRingtoneItem) {
                    if (canWriteSettings()) {
                        // The item id is the track index, so it lands in pendingTrackIndex.
                        // Write-settings is checked here, and the storage permission is checked
                        // afterwards in setAsSoundWithPermission.
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationItem) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmItem) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.showShareItem) {
                    if (this.playlist != null) {
                        // Sharing sends a plain-text SEND intent carrying the text
                        // buildNowPlayingText makes for the row's item.
                        AudioItem item = this.playlist.get(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{DefaultTitles.getDefaultTitle(this, this.accentColor)});
                            }
                            intent2 = new Intent("android.intent.action.SEND");
                            intent2.setType("text/plain");
                            intent2.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent2 != null) {
                        startActivity(intent2);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.get(itemId);
                    if (item != null) {
                        // The item is parked in pendingTrack and dialog 3 is shown;
                        // onPrepareDialog for id 3 starts the fetch from that field.
                        this.pendingTrack = item;
                        showDialog(3);
                    }
                }
                return true;
        }
        int groupId = menuItem.getGroupId();
        // Download and play. A PLAY intent for AudioService carries the row index, playlist id,
        // manager prefix, optional title and a PendingIntent that loads the saved playlist; it is
        // wrapped in a PendingIntent passed to the cache service as the action for this download.
        // Each PendingIntent has its own IdGenerator request code, since intents differing only in
        // extras would otherwise resolve to one PendingIntent. Without the bound cache service the
        // request goes out as a DOWNLOAD intent with AUTOPLAY set.
        if (groupId == 11) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.get(itemId);
                if (!(item == null || !item.isCacheable() || item.type.isLiveStream())) {
                    int requestId = IdGenerator.next();
                    Playlist playlist2 = this.playlist;
                    String title = item.title;
                    Intent intent3 = new Intent("com.cydevia.lagusetiaband.audio.action.PLAY", null, this, AudioService.class);
                    intent3.putExtra("com.cydevia.lagusetiaband.extra.TRACK_INDEX", itemId);
                    intent3.putExtra("com.cydevia.lagusetiaband.extra.PLAYER_TYPE", 0);
                    if (playlist2 != null) {
                        intent3.putExtra("com.cydevia.lagusetiaband.extra.PLAYLIST_ID", playlist2.id);
                    }
                    intent3.putExtra("com.cydevia.lagusetiaband.extra.PLAYLIST_MANAGER_PREFIX", Audio496048_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent3.putExtra("com.cydevia.lagusetiaband.extra.TITLE", title);
                    }
                    intent3.putExtra("com.cydevia.lagusetiaband.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), Audio496048_PlaylistManager.createLoadIntent(this, "Audio496048_playlist.json"), 0));
                    PendingIntent service = PendingIntent.getService(this, requestId, intent3, 0);
                    if (service != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri, false, true, service);
                        } else {
                            Intent intent4 = new Intent("com.cydevia.lagusetiaband.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.cydevia.lagusetiaband.extra.FROM_URI", item.uri);
                            intent4.putExtra("com.cydevia.lagusetiaband.extra.AUTOPLAY", true);
                            intent4.putExtra("com.cydevia.lagusetiaband.extra.AUTOPLAY_INTENT", service);
                            startService(intent4);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio496048");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        } else if (groupId == 12) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.get(itemId);
                if (!(item == null || !item.isCacheable() || item.type.isLiveStream())) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.queueDownload(item.uri);
                    } else {
                        Intent intent5 = new Intent("com.cydevia.lagusetiaband.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("com.cydevia.lagusetiaband.extra.FROM_URI", item.uri);
                        intent5.putExtra("com.cydevia.lagusetiaband.extra.AUTOPLAY", false);
                        startService(intent5);
                    }
                }
            }
            return true;
        } else if (groupId == 13) {
            if (!(this.playlist == null || this.audioCacheService == null)) {
                AudioItem item = this.playlist.get(itemId);
                if (item != null) {
                    AudioCacheService audioCacheService2 = this.audioCacheService;
                    String uri = item.uri;
                    if (audioCacheService2.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.Status status = audioCacheService2.cacheMap.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent intent6 = new Intent("com.cydevia.lagusetiaband.FileDownloader.action.CANCEL", null, audioCacheService2.getApplicationContext(), FileDownloader.class);
                            intent6.putExtra("com.cydevia.lagusetiaband.extra.FROM_URI", uri);
                            intent6.putExtra("com.cydevia.lagusetiaband.extra.TIMESTAMP", System.currentTimeMillis());
                            intent6.putExtra("com.cydevia.lagusetiaband.extra.AUDIO_CACHE_FILENAME", audioCacheService2.currentFilename);
                            audioCacheService2.startService(intent6);
                        }
                    }
                }
            }
            return true;
        } else if (groupId == 14 || groupId == 15) {
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio496048");
            return true;
        } else {
            boolean refreshed = false;
            switch (groupId) {
                case 16:
                    // Pause and stop act only when the row is the service's current track of our
                    // playlist, so a menu opened on another row does not affect playback.
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        // On the current track, restart seeks to 0 and the list redraws. For any
                        // row it also sets the cached item size to 0 when the cache service is
                        // bound, and that alone also triggers the redraw.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }
                            refreshed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            refreshed = true;
                        }
                        if (refreshed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        // Deleting a download goes through the bound service, or a DELETE intent
                        // when the service is not bound.
                        AudioItem item = this.playlist.get(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent7 = new Intent("com.cydevia.lagusetiaband.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent7.putExtra("com.cydevia.lagusetiaband.extra.FROM_URI", item.uri);
                                startService(intent7);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads the launch
     * intent's autoplay track, then obtains a playlist in one of three ways: waiting on a manager
     * already busy, asking it to load the saved JSON, or building one from resource arrays in
     * place. Theme colors are applied last, once every view they tint exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean fetchPending;
        String path = "Audio496048/playlist_931152_804629_496048";
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio496048_activity_title);
        // The controls come from a ViewStub; an inflate that returns null hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id its layout declares.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause fields are cached here for updatePlayPauseButtons; the other buttons
        // are only wired to this activity.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // recyclerView is dereferenced at once, so the content layout must contain R.id.recycler;
        // fixed size tells RecyclerView that its own size does not depend on the adapter's
        // contents.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = DefaultTitles.getDefaultTitleId(this);
        }
        // Restores the dialog, title and menu state written by onSaveInstanceState; a restored
        // pendingTrack means a track info fetch was under way.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastUrl = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            fetchPending = this.pendingTrack != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            fetchPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a row index to start once both playlist and service are ready, -1
            // when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A manager already loading or expanding will answer by broadcast, so no new request goes
        // out; on a first creation the expandable flags are computed here, and a running expansion
        // shows the spinner.
        if (Audio496048_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio496048_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Accepts a saved playlist up to 86400000 ms, that is 24 hours, old; while the
                // info dialog is showing or being fetched after recreation, 0 is passed instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || fetchPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built in place. The four arrays are parallel, so
                // entry i of files, titles, descriptions and types becomes item i; if any array is
                // missing or the lengths differ, items stays null. Twelve entries in each array
                // give twelve items.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = path;
                playlistBuilder.state = Playlist.Builder.State.BUILDING;
                Resources resources = getResources();
                String[] stringArray = resources.getStringArray(R.array.Audio496048_track_files);
                String[] stringArray2 = resources.getStringArray(R.array.Audio496048_track_titles);
                String[] stringArray3 = resources.getStringArray(R.array.Audio496048_track_descriptions);
                String[] stringArray4 = resources.getStringArray(R.array.Audio496048_track_types);
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.Builder.State.BUILDING;
                buildItems:
                {
                    if (!(stringArray == null || stringArray2 == null || stringArray3 == null || stringArray4 == null || stringArray.length != stringArray2.length || stringArray.length != stringArray3.length || stringArray.length != stringArray4.length)) {
                        playlistBuilder.items = new ArrayList<>(stringArray.length);
                        int length = stringArray.length;
                        for (int i = 0; i < length; i++) {
                            if (playlistBuilder.state == Playlist.Builder.State.CANCELLED) {
                                break buildItems;
                            }
                            String file = stringArray[i];
                            // Each type string must be an AudioItem.Type constant name, otherwise
                            // valueOf throws.
                            AudioItem.Type type = AudioItem.Type.valueOf(stringArray4[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = stringArray2[i];
                            itemBuilder.description = stringArray3[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            playlistBuilder.items.add(item);
                        }
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.Builder.State.DONE;
                }
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                // refreshList runs now; a requested autoplay waits for the service if it is not
                // bound yet.
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        }
        // The volume keys control playback volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // window is the WINDOW_SERVICE name; the rotation is recorded in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, inflated once and refilled by
     * onPrepareDialog on each show, and 3 the indeterminate progress dialog. OK or cancel on
     * dialog 2 clears showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        if (i == 2) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (i != 3) {
            dialog = super.onCreateDialog(i);
        } else {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // show builds and prepares a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * applied now; refreshItem is assigned here, so showRefreshItem can change the item only
     * afterwards.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Go to current track scrolls the list to the playlist's current index, or toasts when there
     * is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = false;
        if (itemId == R.id.goto_current_track) {
            if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (itemId != R.id.refresh) {
            switch (itemId) {
                // Repeat entries need a playlist; the shuffle entries leave handled false, so the
                // superclass also receives them.
                case R.id.repeat_mode_all:
                    if (this.playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_off:
                    if (this.playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (this.playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                // With a prepared service the share text is its now-playing text, skipping the
                // no_track text and adding the URI for web links; otherwise it comes from the
                // playlist's current item. With nothing found, the default title fills the
                // listening_to string.
                case R.id.share:
                    String shareText = "";
                    if (this.audioService == null || !this.audioService.isPrepared()) {
                        if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                            shareText = buildNowPlayingText(this.playlist.getCurrent());
                        }
                    } else {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isWebLink()) {
                            if (shareText.length() > 0) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(shareText);
                                sb.append(" ");
                                shareText = sb.toString();
                            }
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(shareText);
                            sb2.append(currentItem.uri);
                            shareText = sb2.toString();
                        }
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, new Object[]{DefaultTitles.getDefaultTitle(this, this.accentColor)});
                    }
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
            }
        } else {
            // Refresh saves the scroll position, expands the playlist again from resources and
            // logs a Refresh event.
            saveListScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio496048");
            handled = true;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and player state on each pause so restoreListScroll can return to
     * the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        this.configChanging = false;
    }

    /**
     * Fills a dialog just before it shows. For 2 it copies the trackInfo fields into the views and
     * hides every section without text. For 3 it starts the background fetch that fits
     * pendingTrack, whose completion replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when the value is
                // non-empty and hidden with GONE otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description is laid out;
                        // it restores the offset carried across recreation, or 0 for newly loaded
                        // content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio496048.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (i == 3) {
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                // Live streams fetch stream metadata only for a URL different from lastUrl;
                // otherwise the dialog shows with empty metadata, so only the item's title and
                // description appear.
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(new StreamInfoCallback(this, audioItem));
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrack = audioItem;
                // Shared by the asset and remote loaders. It clears the pending state and removes
                // the progress dialog first, then fills artist, album and year from the loaded
                // info, using the item title when the info has none, and shows dialog 2; a null
                // result only shows a toast.
                LoadFinishedListener listener = new LoadFinishedListener() {
                    @Override
                    public void onPostExecute(AudioItem info) {
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        if (info == null) {
                            Toast.makeText(Audio496048.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            return;
                        }
                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                        trackInfoArtist = info.artist != null ? info.artist : "";
                        trackInfoAlbum = info.album != null ? info.album : "";
                        trackInfoYear = info.year != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(listener);
                    this.pendingTask = assetTask;
                    // The asset path is the playlist folder plus the URI when a folder is set, so
                    // folder music and URI a.mp3 give music/a.mp3. openFd throws IOException for a
                    // missing asset or one stored compressed; the pending state is then cleared
                    // and the progress dialog removed with a toast.
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio496048.this, R.string.warning_asset_file_not_found, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are loaded from their URI by
                // RemoteLoadTask.
                RemoteLoadTask remoteTask = new RemoteLoadTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no parked item only a toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio496048.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes, read through
     * getShuffleMode and getRepeatMode, so saved preferences decide.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted. The first argument
                // passed to setAsSound is the track index parked earlier.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after any result, granted or not, including codes handled
        // by the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. The manager's saved status decides: EXPANDED triggers a
     * fresh expansion, SAVED a load accepting a copy up to one day old, and any other status does
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus readStatus = Audio496048_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores; the dialog's scroll offset is read from the live view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action unless already bound or pending, binds the
     * cache service, registers the four local receivers and draws the controls from what is known
     * so far; the connection callbacks redraw once the services arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.cydevia.lagusetiaband.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydevia.lagusetiaband.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is requested on every start; onStop unbinds it only after its
        // connection has arrived.
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagusetiaband.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cydevia.lagusetiaband.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cydevia.lagusetiaband.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cydevia.lagusetiaband.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cydevia.lagusetiaband.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.cydevia.lagusetiaband.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.cydevia.lagusetiaband.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter5 = new IntentFilter("com.cydevia.lagusetiaband.AudioCache.broadcast.LOADED");
            intentFilter5.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter5);
        }
        // When the service is not bound yet, this shows the reset controls until
        // onServiceConnected redraws them.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds and unregisters everything, drops cached views so the next start looks
     * them up again, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio496048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // bindRequested decides instead of serviceBound, so a bind still waiting for its
        // connection is also undone.
        if (this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * i is the toolbar color, -1 when there is none, and colors the controls bar; i2 goes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cydevia.lagusetiaband.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cydevia.lagusetiaband.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into playlist changes: LOADED and EXPANDED install the
     * manager's current playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is replaced: true when the service has no playlist or
            // holds one matching our previous one. It later hands the new list over even when
            // syncServicePlaylist declined because the service's list did not match the new one.
            boolean z = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            if ("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The saved modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio496048_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the saved modes, is written back to the
                    // JSON file at once.
                    savePlaylistToFile();
                    if (z) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // As in the connection callback, a paused service on our playlist restarts the
                    // blinker.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                        BlinkHelper blinkHelper = Audio496048.this.blinker;
                        if (blinkHelper != null) {
                            if (!blinkHelper.running) {
                                blinkHelper.handler.postDelayed(blinkHelper.task, blinkHelper.interval);
                                blinkHelper.running = true;
                            }
                        }
                    }
                }
            } else if ("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist currentPlaylist2 = Audio496048_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (z) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner hides even when the manager had no playlist to give.
                hideRefreshItem();
            } else if (!"com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cydevia.lagusetiaband.Audio496048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.cydevia.lagusetiaband.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

        /**
         * The cache file is loaded: the cache check runs on what it holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (audioCacheService != null) {
                runCacheSync();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service holds our
     * playlist; broadcasts arriving while it holds another one are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int i;
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.cydevia.lagusetiaband.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.cydevia.lagusetiaband.extra.STATE");
                    intent.getIntExtra("com.cydevia.lagusetiaband.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an AudioService.State name. Preparing shows the
                    // service's title and the pause button at 0:00; Stopped resets to 0:00 and
                    // blanks a real title; Playing runs updateSeekBar, which also restarts the
                    // progress updater; Paused shows play and starts the blinker. The list then
                    // redraws so row states follow.
                    switch (AudioService.State.valueOf(stringExtra)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            BlinkHelper blinkHelper = Audio496048.this.blinker;
                            if (blinkHelper != null) {
                                if (!blinkHelper.running) {
                                    blinkHelper.handler.postDelayed(blinkHelper.task, blinkHelper.interval);
                                    blinkHelper.running = true;
                                    break;
                                }
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cydevia.lagusetiaband.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        i = intent.getIntExtra("com.cydevia.lagusetiaband.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                } else if ("com.cydevia.lagusetiaband.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.cydevia.lagusetiaband.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped and a real title is shown blanks the title instead.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    setTrackTitle(stringExtra);
                } else if ("com.cydevia.lagusetiaband.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cydevia.lagusetiaband.broadcast.ERROR".equals(action)) {
                    // The error message becomes the title; updateSeekBar leaves it there because
                    // statusText is then neither null nor the no_track text.
                    String stringExtra2 = intent.getStringExtra("com.cydevia.lagusetiaband.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and with the player's state
     * on a worker thread, then redraws the list when anything changed. activity must be set before
     * execute, as runCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496048 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Works only with both a playlist and the cache service. For each item with an active
         * cache entry: a downloaded flag without its file unpins it; a DOWNLOADED status pins it
         * when the file exists and resets it to NONE otherwise; a QUEUED item is queued again when
         * online; PLAYING or STREAMING on a row that is not current becomes STOPPED. With the
         * audio service bound, the current row is then marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            AudioItem currentItem;
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still lets existing files be found.
                boolean storageReadable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean connected = ConnectivityUtil.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        // With another playlist in the service no row here can be current, so the
                        // empty item is compared instead.
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Rows are matched by URI after AudioItem.normalizeUri, ignoring case.
                            boolean isCurrent = currentItem != null && item.uri != null && currentItem.uri != null && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            if (activity.audioCacheService.isItemActive(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // The entry must name a file and that file must exist at the
                                    // service's item path; unreadable storage counts as missing. A
                                    // track marked downloaded whose file was deleted is unpinned,
                                    // and changed becomes true.
                                    boolean fileExists = storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // A stopped service leaves the current row's status unchanged, and
                            // continue skips setting the changed flag for it.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and continue skips rows
                    // that need no change.
                    int size = activity.playlist.size();
                    for (int i2 = 0; i2 < size && !isCancelled(); i2++) {
                        AudioItem item = activity.playlist.get(i2);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemActive(uri)) {
                                CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem2.downloaded) {
                                    boolean fileExists = storageReadable && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem2.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = storageReadable && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
    }
}
