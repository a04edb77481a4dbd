/*
 * Runs an audio playlist screen: it builds the playlist from resource arrays or asks a playlist
 * manager service to load, expand or save it as a JSON file, shows it in a RecyclerView, and
 * drives playback through a bound audio service. onCreate creates or requests the playlist,
 * onStart binds the audio and cache services and registers three local broadcast receivers, the
 * connection callbacks hand the playlist to the service and start any requested track, and onStop
 * saves the playlist, unbinds and unregisters. The playlist, audioService and audioCacheService
 * fields are shared by UI callbacks, receivers and the background CacheSyncTask, and the service
 * fields stay null until the asynchronous binds complete. Per-track context menu actions set
 * device sounds after permission round trips, share text, download, delete and open a track info
 * dialog whose metadata is loaded by background tasks.
 */
package com.ralneria.takteriong.insurance.xxmix;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Activity that shows an audio playlist and controls playback through the
 * audio service.
 */
public class Audio459875 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.OnItemClickListener,
               AudioListAdapter.OnItemContextMenuListener {

  /**
   * The IDs of the dialogs managed by this activity.
   */
  static final int          SHOW_TRACK_INFO_DIALOG          = 2;
  /**
   * Requesting this dialog is what starts a track info load: onPrepareDialog picks a loader task
   * for pendingItem, and showTrackInfo later removes this dialog and shows SHOW_TRACK_INFO_DIALOG
   * with the result.
   */
  static final int          GET_TRACK_INFO_PROGRESS_DIALOG  = 3;

  private static boolean    enabled = true;

  /**
   * The buttons that start and pause playback.
   */
  private ImageButton       playButton;
  /**
   * Cached lazily with findViewById; updatePlayButtons shows exactly one of the two, pause only
   * while the service is playing this activity's playlist.
   */
  private ImageButton       pauseButton;

  /**
   * The seek bar that shows how much of the selected track was played.
   */
  private SeekBar           seekBar;

  /**
   * The views for the current time, the total time and the track title.
   */
  private TextView          currentTimeView;
  /**
   * Looked up on first use by setTotalTime and then kept for the life of the activity.
   */
  private TextView          totalTimeView;
  /**
   * Set to null by playTrack and onStop; bindPlaybackControls treats a null reference as a sign
   * that the title must be refreshed from the service, and setTrackTitle looks the view up again.
   */
  private TextView          trackTitleView;

  /**
   * The request code and the list position of the pending request to set a
   * sound, if any.
   */
  private int               pendingRequestCode = -1;
  /**
   * Both hold -1 when no request is pending and are reset together whenever a request finishes, is
   * refused or is dismissed; onActivityResult resumes a request only when neither is -1.
   */
  private int               pendingRequestPosition = -1;

  /**
   * The background color of the music controls.
   */
  private int               toolbarColor;

  /**
   * The color of the playback controls and the tint of the shuffle and
   * repeat indicators.
   */
  private int               accentColor        = -536870913;
  /**
   * Both start from the same constant until applyToolbarColors overwrites them; the indicators use
   * tintColor for an inactive mode and accentColor for an active one.
   */
  private int               tintColor          = -536870913;

  /**
   * The player type, as returned by {@link PodcastPreferences#getPlayerType}.
   */
  private PlayerType        playerType = PlayerType.STREAM;

  /**
   * A toast that we keep here so that we can re-use the same toast instance
   * instead of requesting a new one from the toast manager every time.
   */
  private Toast             toast = null;

  /**
   * Helping variables for flashing the current time on and off.
   */
  private boolean             flashVisible = false;
  /**
   * Created while the activity is constructed, so it posts to the main thread's looper;
   * showTrackInfo and the asset load error path post through it so that dialog calls run on the UI
   * thread even when they are reached from a loader callback.
   */
  private final Handler       handler = new Handler();
  /**
   * Each run of the task toggles the current time view between visible and invisible; startFlash
   * schedules it on the controller's handler after the controller's interval, and cancelFlash
   * removes it and forces the view visible so a cancelled flash does not leave the time hidden.
   */
  private FlashController     flashController = new FlashController(new Runnable() {
      @Override
      public final void run() {
          // The view is looked up lazily and may not exist yet, in which case the run changes
          // nothing, not even the flag.
          if (currentTimeView != null) {
              currentTimeView.setVisibility(flashVisible ? View.VISIBLE : View.INVISIBLE);
              flashVisible = !flashVisible;
          }
      }
  });

  /**
   * Which context menu and share actions are enabled.
   */
  private boolean           ringtoneAllowed   = true;
  /**
   * onCreateItemContextMenu adds the matching menu entry only when its flag is set, and
   * onContextItemSelected checks the same flag again before acting; the ringtone entry also needs
   * phone service.
   */
  private boolean           notificationAllowed = true;
  private boolean           alarmAllowed      = true;
  private boolean           shareAllowed      = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
   * or removed from the menu.
   */
  private boolean           shareMenuEnabled  = true;

  /**
   * The display rotation when the activity was created.
   */
  private int                 displayRotation = -1;

  /**
   * Helper for navigating to the parent activity.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Returns the name of the event for this activity.
   */
  private static String getEventName() {
      // Lowercasing the literal yields "audio_event".
      return "Audio".toLowerCase() + "_event";
  }

  /**
   * The menu item, if any, through which we can start a refresh of this
   * activity.
   */
  private MenuItem                refreshMenuItem;

  /**
   * Whether to start progress when refresh action is ready, and whether to
   * show a Refresh menu action.
   */
  private boolean                 startProgress;
  /**
   * needRefresh keeps the refresh item in the options menu; startProgress records that refresh
   * progress was requested before the menu existed, and onCreateOptionsMenu replays it. Both are
   * saved across recreation.
   */
  private boolean                 needRefresh;

  /**
   * Whether we are currently showing the track info dialog.
   */
  boolean                     showingTrackInfo;

  /**
   * Whether a non-configuration instance is being retained.
   */
  private boolean                 retainedState;

  /**
   * The broadcast manager and the receivers we register with it.
   */
  private LocalBroadcastManager     broadcastManager;
  /**
   * Each receiver is created and registered with broadcastManager in onStart, then unregistered
   * and set to null in onStop, so a non-null field means it is registered.
   */
  private AudioServiceReceiver      audioServiceReceiver;
  private SetRingtoneReceiver       setRingtoneReceiver;
  private PlaylistManagerReceiver   playlistManagerReceiver;

  /**
   * The interface to the audio service.
   */
  private AudioService              audioService;

  private CacheListener             serviceHolder;

  /**
   * Task to synchronize the cache on the service with the UI.
   */
  private CacheSyncTask             cacheSyncTask;

  /**
   * The interface to the audio cache service.
   */
  private AudioCacheService         audioCacheService;

  /**
   * The RecyclerView that is showing this activity's audio list.
   */
  protected RecyclerView recyclerView;
  /**
   * refreshPlaylistView scrolls it to the stored list index, and savePlaybackPosition reads the
   * first fully visible row from it.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Whether we are connected to the service, and whether a bind was requested.
   */
  private boolean                   serviceBound = false;
  /**
   * Set before bindService is called, so a second onStart while the connection is still pending
   * does not bind twice; onStop unbinds when either this or serviceBound is set.
   */
  private boolean                   bindRequested = false;

  /**
   * The playlist that is being shown in the list view.
   */
  private Playlist                  playlist;

  /**
   * The view that shows the track information.
   */
  private View                      trackInfoView;

  /**
   * Fields that hold the track information we show in the dialog.
   */
  int                          trackInfoScrollY;
  /**
   * The track info fields are filled by fillTrackInfo, written to and read back from the instance
   * state bundle, and shown by onPrepareDialog, where an empty field hides its heading and divider
   * line.
   */
  String                       trackInfoTitle;
  String                       trackInfoAlbum;
  String                       trackInfoArtist;
  String                       trackInfoYear;
  String                       trackInfoShoutcast;
  String                       trackInfoDescription;

  /**
   * The item we're currently getting track info for, the task doing so,
   * and the last bad HTML URL.
   */
  AudioItem                    pendingItem;
  /**
   * Cancelled when the progress dialog is cancelled or the activity is destroyed, and cleared by
   * showTrackInfo once a result arrives so a late cancel does not reach a finished task.
   */
  TrackInfoTask                pendingTask;
  /**
   * Compared by isNewHtml against a stream URL and kept across recreation under the key
   * "LastBad7Html"; volatile makes a write from any thread visible to the UI thread that reads it.
   */
  volatile String              lastHtml;

  /**
   * Advances the SeekBar with the currently playing audio.
   */
  private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
          // seekBar is set to null in onStop, so this check also ends the polling loop once the
          // activity is stopped.
          if (audioService != null && seekBar != null) {
              int seekProgress = audioService.getCurrentPosition();
              // A position of -1 means the service has none; the progress is still set to -1,
              // which the SeekBar clamps to its minimum, and the label shows 0:00.
              if (seekProgress != -1) {
                  seekBar.setProgress(seekProgress);
                  setCurrentTime(TimeFormatter.format(seekProgress));
              } else {
                  seekBar.setProgress(seekProgress);
                  setCurrentTime("0:00");
              }
              // The runnable reposts itself one second later only while the service plays, so
              // pausing ends the loop and bindPlaybackControls starts it again when playback
              // resumes.
              if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
              }
          }
      }
  };

  /**
   * Updates text fields, progress bar, and play/pause buttons.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
          // The binder exposes the service through serviceReference; if get() returns null, the
          // steps below that need the service are skipped by their null checks.
          audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
          serviceBound = true;
          bindPlaybackControls();
          // A service already paused on this activity's playlist gets the flashing time display
          // right away, as if a Paused broadcast had arrived.
          if (audioService != null && isServiceTrackActive()) {
              if (audioService.getState() == AudioService.State.Paused) {
                  // Service was paused, flash the current time.
                  startFlash();
              }
          }
          // Three cases: a service without a playlist takes this one; a service already on the
          // same playlist is kept and this activity adopts the service's object, so both work on
          // one instance; a service on a different, non-empty playlist is not given this one here,
          // so playback started elsewhere keeps running.
          if (playlist != null && audioService != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (servicePlaylist == null || servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.skipCount = 0;
                  audioService.setAutoResume(false);
              } else if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.skipCount = 0;
                  audioService.setAutoResume(false);
                  // The adapter is switched to the service's object as well, keeping it on the
                  // same instance as the playlist field.
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.setPlaylist(servicePlaylist);
                  }
              }
              // An explicit track from the intent wins over autoPlayPending; both are cleared
              // after use so a later reconnect does not start playback again. Example:
              // AutoPlayTrack 3 in the intent leads to playTrack(3) and autoPlayTrack back to -1.
              if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
              } else if (autoPlayPending){
                  playTrack(0);
                  autoPlayPending = false;
              }
          }
          // The indicators are redrawn from the modes stored in preferences.
          updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
          // bindRequested stays set, so onStart does not bind again while the system may
          // reconnect, but onStop still unbinds.
          serviceBound = false;
      }
  };

  /**
   * The track we should auto-play, and whether we need to auto-play the
   * first track in our playlist.
   */
  private int     autoPlayTrack = -1;
  private boolean autoPlayPending;

  /**
   * Whether the playlist has to be expanded.
   */
  private boolean playlistExpandable;

  /**
   * Connection to the audio cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
          audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
          cacheBound = true;
          AudioCacheService service = audioCacheService;
          String filename = "audio_cache.dat";
          if (filename.length() > 0) {
              // The file is switched only when it differs from the service's current one;
              // selectFile receives true only when the service has a map but no current file name,
              // and false in the other two cases.
              if (service.cacheMap != null) {
                  if (!filename.equals(service.currentFile)) {
                      if (service.currentFile == null || service.currentFile.length() <= 0) {
                          // Select the new file.
                          service.selectFile(filename, true);
                      } else {
                          // Register and save the map of the old file, then select the new file.
                          AudioCacheService.registerMap(service.currentFile, service.cacheMap);
                          service.saveFile(service.currentFile);
                          service.selectFile(filename, false);
                      }
                  }
              } else {
                  service.selectFile(filename, false);
              }
          }
          // Merge the activity specific cache file into the cache and delete it.
          filename = "Audio459875_cache.dat";
          // The per-activity file is handed to AudioCacheLoader with MERGE_AND_DELETE only when
          // the service reports it found and it is not already the current file; the merge runs in
          // that service, not here.
          if (filename.length() > 0 && !AudioCacheService.isNotFound(service, filename)) {
              if (!filename.equals(service.currentFile)) {
                  Intent loaderIntent = new Intent(service, AudioCacheLoader.class);
                  loaderIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FILENAME", filename);
                  loaderIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.MERGE_AND_DELETE", true);
                  service.startService(loaderIntent);
              }
          }
          // owner must be set before execute because doInBackground reads the playlist and both
          // services through it; onStop cancels the task.
          cacheSyncTask = new CacheSyncTask();
          cacheSyncTask.owner = Audio459875.this;
          cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
          // cacheBindRequested stays set, so onStop still unbinds this connection.
          cacheBound = false;
          serviceHolder = null;
      }
  };
  /**
   * Same pairing as serviceBound and bindRequested, for the cache connection.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;

  /**
   * Index passed to {@link ThemeColors#getAppName}.
   */
  int themeIndex = -1;

  /**
   * Builds the share text for an item as its title, then album, artist and year in parentheses,
   * then the URL for web items, and formats it with listening_to. Example: title "Song", no album,
   * artist "Band", year "1999", not a web URL gives "Song (Band, 1999)". A null item gives
   * listening_to with an empty name.
   */
  private String describeTrack(final AudioItem item) {
      String name = "";
      if (item != null) {
          name = item.title;
          // Without a title, the URL alone is used and album, artist and year are ignored.
          if (name == null || name.length() <= 0) {
              name = "";
              if (item.url != null && item.url.length() > 0) {
                  name = item.url;
              }
          } else {
              String album = item.album;
              String artist = item.artist;
              String year = item.year;
              boolean hasAlbum = (album != null && album.length() > 0);
              boolean hasArtist = (artist != null && artist.length() > 0);
              boolean hasYear = (year != null && year.length() > 0);
              // The parentheses appear only when at least one part is present, and commas go only
              // between present parts: album "A" with year "Y" and no artist gives " (A, Y)".
              if (hasAlbum || hasArtist || hasYear) {
                  name = name + " (";
                  if (hasAlbum) {
                      name = name + album;
                      if (hasArtist) {
                          name = name + ", " + artist;
                      }
                      if (hasYear) {
                          name = name + ", " + year;
                      }
                  } else {
                      if (hasArtist) {
                          name = name + artist;
                          if (hasYear) {
                              name = name + ", " + year;
                          }
                      } else {
                          if (hasYear) {
                              name = name + year;
                          }
                      }
                  }
                  name = name + ")";
              }
              // Web URLs are appended after a space, so the shared text carries the link as well
              // as the names.
              if (item.isWebUrl()) {
                  if (name.length() > 0) {
                      name += " ";
                  }
                  name = name + item.url;
              }
          }
      }
      return getString(R.string.listening_to, name);
  }

  /**
   * Sets the selected track as a device sound, asking for the
   * WRITE_EXTERNAL_STORAGE permission first if it wasn't granted yet.
   */
  private void requestSoundPermission(final int requestCode, final int position) {
      // The request code (1 ringtone, 2 notification, 3 alarm) and the list position are kept in
      // fields. The permission result and the WRITE_SETTINGS round trip only return the request
      // code, so setAsSound later reads the position from pendingRequestPosition.
      pendingRequestCode = requestCode;
      pendingRequestPosition = position;
      // Without storage permission the method returns early; the answer arrives in
      // onRequestPermissionsResult under the same request code, which then calls setAsSound with
      // pendingRequestPosition.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          // When a rationale is due, a confirm dialog comes first; OK requests the permission with
          // pendingRequestCode, while Cancel, back or any other button clears the pending request.
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              Audio459875.this.showConfirmDialog(
                  Audio459875.this.getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                          switch (id) {
                          case DialogInterface.BUTTON_POSITIVE:
                              // Request the permission.
                              ActivityCompat.requestPermissions(Audio459875.this,
                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  pendingRequestCode);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingRequestCode = -1;
                              pendingRequestPosition = -1;
                              break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener () {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingRequestPosition = -1;
                      }
                  });
          } else {
              // No explanation needed, we can request the permission.
              ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
          }
          return;
      }
      // With permission already granted, the request code is mapped to the RingtoneManager type;
      // codes other than 1, 2 and 3 set nothing.
      switch (requestCode) {
          case 1:
              setAsSound(position, RingtoneManager.TYPE_RINGTONE);
              break;
          case 2:
              setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
              break;
          case 3:
              setAsSound(position, RingtoneManager.TYPE_ALARM);
              break;
      }
      // The pending request ends here whether or not a sound was set.
      pendingRequestCode = -1;
      pendingRequestPosition = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   */
  private void loadPlaylist(long maxAge) {
      // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
      // PlaylistManagerReceiver; the callers pass 86400000 ms, which is 24 hours, or 0 as the
      // maximum age.
      Intent loadPlaylistIntent =
              new Intent("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.action.LOAD",
                  null, this, Audio459875_PlaylistManager.class);
      loadPlaylistIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.FILENAME",
              "Audio459875_playlist.json");
      loadPlaylistIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.MAX_AGE_MILLISECS",
              maxAge);
      startService(loadPlaylistIntent);
  }

  /**
   * Fills the track info fields from the item and its metadata.
   */
  private void fillTrackInfo(AudioItem item, MetadataInfo info) {
      // Title and metadata come from the item and info; artist, album and year are always cleared,
      // so onPrepareDialog hides those rows for any track shown through this path.
      String metadata = "";
      // With no metadata, the title alone is shown and the metadata text stays empty, which hides
      // that section of the dialog.
      if (info == null || info == MetadataInfo.empty()) {
          trackInfoTitle = item.title;
      } else {
          String lineSep = System.getProperty("line.separator");
          // A non-empty stream title is placed below the item title after a blank line, for
          // example "Station", an empty line, then "Now Song".
          if (info.getStreamTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + info.getStreamTitle();
          } else {
              trackInfoTitle = item.title;
          }
          // The metadata text has five lines: online or offline by whether status is non-zero,
          // then current and unique listeners, peak, maximum and bitrate, each line but the last
          // ended by the platform line separator.
          metadata = getString(info.status != 0 ?
                  R.string.metadata_status_online
                  : R.string.metadata_status_offline) + lineSep;
          metadata = metadata + getString(
                  R.string.metadata_current_listeners,
                  info.currentListeners, info.uniqueListeners) + lineSep;
          metadata = metadata + getString(
                  R.string.metadata_peak_listeners,
                  info.peakListeners) + lineSep;
          metadata = metadata + getString(
                  R.string.metadata_max_listeners,
                  info.maxListeners) + lineSep;
          metadata = metadata + getString(
                  R.string.metadata_bitrate,
                  info.bitrate);
      }
      trackInfoShoutcast = metadata;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
  }

  /**
   * Shows the supplied metadata info in a track info dialog.
   */
  private void showTrackInfo(final AudioItem item, final MetadataInfo info) {
      // The pending item and task are cleared first, so the progress dialog's cancel listener
      // finds no task to cancel once a result exists.
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
          // The dialog work is posted to the main handler because this method can be reached from
          // loader callbacks and from inside onPrepareDialog; the post runs after the current call
          // returns.
          handler.post(new Runnable() {
              @Override
              public final void run() {
                  // removeDialog drops the managed dialog, so a later showDialog for it creates a
                  // fresh one through onCreateDialog.
                  removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                  fillTrackInfo(item, info);
                  trackInfoScrollY = 0;
                  // showingTrackInfo gates the filling of the view in onPrepareDialog and is saved
                  // across recreation; the dialog's OK button and cancel clear it.
                  showingTrackInfo = true;

                  // Show the dialog.
                  showDialog(SHOW_TRACK_INFO_DIALOG);
                  isNewHtml(item.url);
              }
          });
      }
  }

  /**
   * Shows the metadata loaded for a live stream.
   */
  void processStreamMetadataLoaded(AudioItem item, MetadataInfo info) {
      // Live streams take the same display path as other tracks once their metadata is known.
      showTrackInfo(item, info);
  }

  /**
   * Resets the track-info fields.
   */
  void clearTrackInfo() {
      // Resets the text to null and the scroll position to 0, which onPrepareDialog shows as the
      // no-title placeholder with every optional row hidden.
      trackInfoTitle = null;
      trackInfoArtist = null;
      trackInfoAlbum = null;
      trackInfoYear = null;
      trackInfoShoutcast = null;
      trackInfoDescription = null;
      trackInfoScrollY = 0;
  }

  /**
   * Puts the track-info fields into the track-info view.
   */
  void initializeTrackInfoText() {
      // The view must contain all six text ids, since each findViewById result is used directly.
      if (trackInfoView != null) {
          ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
          ((TextView)trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
          ((TextView)trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
          ((TextView)trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
          ((TextView)trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
          ((TextView)trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
      }
  }

  /**
   * Lets the track-info view's scroll view keep its scroll position in trackInfoScrollY.
   */
  void initializeTrackInfoListeners() {
      // Each scroll change stores the position, so onSaveInstanceState and onPrepareDialog can
      // restore it.
      if (trackInfoView != null) {
          final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
          scrollView.getViewTreeObserver().addOnScrollChangedListener(
                  new android.view.ViewTreeObserver.OnScrollChangedListener() {
                      @Override
                      public void onScrollChanged() {
                          trackInfoScrollY = scrollView.getScrollY();
                      }
                  });
      }
  }

  /**
   * Updates the shuffle indicator.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      // Shuffle on keeps the current drawable and only applies the accent tint; sequential and any
      // other mode reset the drawable and use the plain tint.
      ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
          switch (shuffleMode) {
          case SEQUENTIAL:
              shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
              shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
              break;
          case SHUFFLE:
              shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
              break;
          default:
              shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
              shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
              break;
          }
      }
  }

  /**
   * Sets the shuffle mode and shows a toast if a message was set.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      if (playlist != null) {
          // The local playlist is shuffled first, so its shuffleOrder is ready to be copied to the
          // service's playlist below.
          playlist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
              playlist.shuffle();
          }
      }
      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist != null) {
          servicePlaylist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
              boolean validShuffledList = false;
              // The service reuses the local order when the sizes match or when it has no items,
              // so both playlists advance in the same order. Example: a local order of 5 entries
              // and 5 service items copies it, while 6 service items, or no local playlist, makes
              // the service shuffle on its own.
              if (playlist != null && playlist.shuffleOrder != null
                      && (servicePlaylist.items == null
                      || servicePlaylist.items.size() == 0
                      || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                  servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                  validShuffledList = true;
              }
              if (!validShuffledList) {
                  servicePlaylist.shuffle();
              }
          }
      }
      // The mode is stored under PLAYLIST_MODE with a synchronous commit; getShuffleMode reads it
      // back for the indicators, the menu and newly built playlists.
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString("PLAYLIST_MODE", shuffleMode.name());
              editor.commit();
          }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
          showToast(toastMessage);
      }
  }

  /**
   * Updates the repeat indicator.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up accent
      // tinted, while OFF and any other mode use the plain tint.
      ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
          switch (repeatMode) {
          case OFF:
              repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
              repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
              break;
          case ONE_TRACK:
              repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
              repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
              break;
          case ALL_TRACKS:
              repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
              repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
              repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
              break;
          default:
              repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
              repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
              break;
          }
      }
  }

  /**
   * Sets the repeat mode and shows a toast if a message was set.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      // The service, the local playlist and the REPEAT_MODE preference are updated in that order;
      // getRepeatMode reads the preference, so it is the value the repeat button cycles from next
      // time.
      if (audioService != null) {
          audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
          playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString("REPEAT_MODE", repeatMode.name());
              editor.commit();
          }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
          showToast(toastMessage);
      }
  }

  /**
   * Shows a confirmation dialog with the given click and cancel listeners.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons and tells them apart by the button id; dismissing the
      // dialog by back or an outside touch goes to cancelListener instead.
      new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
  }

  /**
   * Updates the play and pause buttons based on whether the state is playing.
   */
  private void updatePlayButtons(boolean isPlaying) {
      // Pause is shown only when playing is reported and the service is on this activity's
      // playlist; otherwise play is shown. Example: the service plays another activity's playlist,
      // so play stays visible here.
      boolean isServiceTrackActive = isPlaying? isServiceTrackActive() : false;
      if (playButton == null) {
          playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
          if (isServiceTrackActive) {
              playButton.setVisibility(View.GONE);
          } else {
              playButton.setVisibility(View.VISIBLE);
          }
      }
      if (pauseButton == null) {
          pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
          if (isServiceTrackActive) {
              pauseButton.setVisibility(View.VISIBLE);
          } else {
              pauseButton.setVisibility(View.GONE);
          }
      }
  }

  /**
   * Returns true if the incoming URL is different from the last bad one.
   */
  private boolean isNewHtml(String newMetadataUrl) {
      // A null URL counts as not new, and a null lastHtml makes any non-null URL new.
      return newMetadataUrl != null && !newMetadataUrl.equals(lastHtml);
  }

  /**
   * Requests the WRITE_SETTINGS permission.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
      // The system screen for this package's WRITE_SETTINGS grant is opened with request code 50;
      // onActivityResult checks the grant and then continues with requestSoundPermission using the
      // stored code and position.
      pendingRequestCode = requestCode;
      pendingRequestPosition = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            goToSettings.setData(Uri.parse("package:" + "com.ralneria.takteriong.insurance.xxmix"));
                            startActivityForResult(goToSettings, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestPosition = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                });
  }

  /**
   * Shows the toast with the specified text.
   */
  private void showToast(String text) {
      // One toast instance is reused, so a new message replaces the text of the one on screen
      // instead of queueing another toast.
      if (text != null && text.length() > 0) {
          if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (toast != null) {
            toast.setText(text);
            toast.show();
          }
      }
  }

  /**
   * Applies the accent and tint colors to the music controls.
   */
  private void applyToolbarColors(int accentColorToApply) {
      // -1 asks for the accent of the toolbar theme; when there is no toolbar theme attribute,
      // accentColor keeps its previous value. The tint is derived from the toolbar theme and the
      // accent, or equals the accent when there is no toolbar theme.
      if (accentColorToApply == -1) {
          int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
          if (toolbarTheme != 0) {
              accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
          }
      } else {
          accentColor = accentColorToApply;
      }
      tintColor = accentColor;
      int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
          tintColor = ThemeAttrs.getAccentTintColor(ThemeAttrs.wrapTheme(this, toolbarTheme), accentColor);
      }
      ImageView image;

      // The transport buttons, the title and both times use the accent, while the shuffle and
      // repeat indicators get the tint.
      image = findViewById(R.id.play);
      if (image != null) {
          image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = findViewById(R.id.pause);
      if (image != null) {
          image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView view = findViewById(R.id.track_title);
      if (view != null) {
          view.setTextColor(accentColor);
      }
      view = findViewById(R.id.time_current);
      if (view != null) {
          view.setTextColor(accentColor);
      }
      image = findViewById(R.id.prev);
      if (image != null) {
          image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = findViewById(R.id.next);
      if (image != null) {
          image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = findViewById(R.id.indicator_shuffle);
      if (image != null) {
          image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      image = findViewById(R.id.indicator_repeat);
      if (image != null) {
          image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      view = findViewById(R.id.time_total);
      if (view != null) {
          view.setTextColor(accentColor);
      }
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
   * live stream, and phone service for ringtones; each failure shows a long toast. On success
   * SetRingtoneService writes the sound and reports through the broadcasts SetRingtoneReceiver is
   * registered for.
   */
  private void setAsSound(int index, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          AudioItem item = null;
          if (playlist != null) {
              if (playlist.isValidIndex(index)) {
                  item = playlist.getItem(index);
              }
              if (item != null) {
                  if (item.type.isLiveStream()) {
                        Toast.makeText(Audio459875.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                  } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                      Toast.makeText(Audio459875.this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                  } else {
                      // Start the service that writes the sound file.
                      Intent soundIntent = new Intent(Audio459875.this, SetRingtoneService.class);
                      soundIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.AUDIO_ITEM", item);
                      soundIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      soundIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.RINGTONE_TYPE", type);
                      startService(soundIntent);
                  }
              } else {
                  Toast.makeText(Audio459875.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
          } else {
              Toast.makeText(Audio459875.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else {
          Toast.makeText(Audio459875.this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
      }
  }

  private void setTotalTime(String time) {
      if (totalTimeView == null) {
          totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
          totalTimeView.setText(time);
      }
  }

  /**
   * Starts playing a track.
   */
  private void playTrack(int trackIndex) {
      // The local index moves first and stays moved even if playback cannot start below.
      if (playlist != null) {
          playlist.setCurrentIndex(trackIndex);
      }

      // Get the AudioItem based on the track index.
      AudioItem listItem = null;
      // The item is read from the adapter's playlist, which refreshPlaylistView and the connection
      // callback keep in step with the playlist field; recyclerView must already be set by
      // onCreate.
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null && adapter.playlist != null) {
          listItem = adapter.playlist.getItem(trackIndex);
      }

      // Start the audio playback.
      if (listItem != null && audioService != null) {
          // The service receives this playlist and the PLAY action with the index through
          // startService, so playback outlives the binding that onStop drops.
          audioService.setPlaylist(playlist);
          audioService.skipCount = 0;
          audioService.setAutoResume(false);
          Intent playIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          playIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TRACK_INDEX",
                                 trackIndex);
          startService(playIntent);

          // Nulling the title view makes bindPlaybackControls take the service's now-playing text;
          // a bind is requested here when no connection exists yet.
          trackTitleView = null;
          if (!serviceBound) {
              bindRequested = true;
              bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
          } else {
              bindPlaybackControls();
          }
      }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws, so callers pass only
   * the three sound types.
   */
  private String getSoundTypeName(int type) {
      String typeName = null;
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
          typeName = getString(R.string.ringtone);
          break;
      case RingtoneManager.TYPE_NOTIFICATION:
          typeName = getString(R.string.notification_sound);
          break;
      case RingtoneManager.TYPE_ALARM:
          typeName = getString(R.string.alarm_sound);
          break;
     default:
          throw new IllegalArgumentException("Invalid type: " + type);
     }
     return typeName;
  }

  private void setCurrentTime(String time) {
      if (currentTimeView == null) {
          currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
          currentTimeView.setText(time);
      }
  }

  /**
   * The last title text set, held apart from the view because the view reference is dropped and
   * looked up again.
   */
  private String statusText;

  /**
   * statusText keeps the text even when the view is missing; it is saved across recreation and
   * compared with the no_track string by bindPlaybackControls and the service receiver.
   */
  private void setTrackTitle(String title) {
      this.statusText = title;
      if (trackTitleView == null) {
          trackTitleView = findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
          trackTitleView.setText(title);
      }
  }

  /**
   * Asks the playlist manager to expand the playlist from the resources.
   */
  private void expandPlaylist() {
      // The manager's current playlist is set to one built with only this activity's name, source,
      // stored modes and id before EXPAND is sent with the four resource array ids; the manager
      // saves the result and answers with PLAYLIST_EXPANDED or ERROR, which end the refresh
      // progress started at the bottom.
      Intent intent =
              new Intent("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.action.EXPAND",
                  null, getApplicationContext(), Audio459875_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio459875/playlist_887157_714959_459875";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio459875_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio459875_track_files);
      intent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio459875_track_titles);
      intent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio459875_track_descriptions);
      intent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio459875_track_types);
      intent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.FILENAME",
              "Audio459875_playlist.json");
      intent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              true);
      startService(intent);
      updateRefreshItem();
  }

  /**
   * Creates the adapter on the first call and otherwise hands it the current playlist, then
   * scrolls to the stored list index and, if the service is connected, starts any requested track.
   */
  private void refreshPlaylistView() {
      if (recyclerView == null) {
          // Not visible yet.
          return;
      }
      if (recyclerView.getAdapter() == null) {
          AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                  playlist);
          recyclerView.setAdapter(adapter);
      } else {
          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
              adapter.setPlaylist(playlist);
          }
      }
      int listIndex = 0;
      // The list index lives in the activity's own preferences from getPreferences, separate from
      // the shared file that getPrefs returns for the modes.
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
          listIndex = prefs.getInt("listIndex", 0);
          if (layoutManager != null) {
              layoutManager.scrollToPosition(listIndex);
          }
      }
      // Start the requested track unless the service is paused on this playlist.
      if (playlist != null && audioService != null) {
          if (autoPlayTrack >= 0) {
              boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              // A service that is playing, on any playlist, is left alone as well; the request is
              // dropped rather than retried later.
              if (audioService.isStopped()
                      || (audioService.isPaused() && !isSamePlaylist)) {
                  playTrack(autoPlayTrack);
              }
              autoPlayTrack = -1;
          } else {
              if (!autoPlayPending) {
                  // With neither request set, nothing is started and the method ends here.
                  return;
              }
              boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (audioService.isStopped()
                      || (audioService.isPaused() && !isSamePlaylist)) {
                  playTrack(0);
              }
          }
          autoPlayPending = false;
      }
  }

  /**
   * Returns the SharedPreferences object we use for storing the playback
   * modes.
   */
  private SharedPreferences getPrefs() {
      // Mode preferences live in a shared file named after the audio activity, apart from the
      // per-activity preferences used for the list index.
      return getSharedPreferences("com.ralneria.takteriong.insurance.xxmix.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns the repeat mode from preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
      // The stored name must match a RepeatMode constant, since valueOf throws otherwise; the
      // fallbacks to the playlist, the service and OFF apply only when getPrefs gives null.
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          String repeatMode = prefs.getString("REPEAT_MODE",
                  Playlist.RepeatMode.OFF.name());
          mode = Playlist.RepeatMode.valueOf(repeatMode);
      }
      if (mode == null) {
          if (playlist != null) {
              return playlist.repeatMode;
          }
          if (audioService != null) {
              return audioService.getRepeatMode();
          }
          mode = Playlist.RepeatMode.OFF;
      }
      return mode;
  }

  /**
   * Returns the shuffle mode from preferences.
   */
  private Playlist.ShuffleMode getShuffleMode() {
      // Same scheme as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
          shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
      }
      if (shuffleMode == null) {
          if (playlist != null) {
              return playlist.shuffleMode;
          }
          if (audioService != null) {
              return audioService.getShuffleMode();
          }
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
  }

  /**
   * Saves the list position and playback state so that we can restore it
   * the next time we are launched.
   */
  private void savePlaybackPosition() {
      // Called from onPause and before a refresh; NO_POSITION, as with an empty list, is stored as
      // 0. The player state and current index are stored too when a playlist exists.
      if (layoutManager == null) {
          return;
      }
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
          listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putInt("listIndex", listIndex);
              if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
              }
              editor.commit();
          }
      }
  }

  /**
   * Returns true if the service is playing from this activity's playlist.
   */
  private boolean isServiceTrackActive() {
      // False when either side is missing; isSamePlaylist decides whether two playlist objects
      // count as the same playlist.
      return (audioService != null
              && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Returns true if WRITE_SETTINGS permission has been granted, or if we
   * are on a version older than Marshmallow and don't need to request it.
   */
  private boolean canWriteSettings() {
      // Settings.System.canWrite exists from API 23; earlier versions return true here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return Settings.System.canWrite(this);
      }
      return true;
  }

  // Did the phone provide actual phone service (allow ringtones)
  private boolean isPhoneAvailable() {
      // A missing TelephonyManager is treated as phone service being present; only PHONE_TYPE_NONE
      // counts as no phone.
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null)
              || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows the refresh progress, or remembers to do so once the menu item exists.
   */
  private void updateRefreshItem() {
      // When the menu is not inflated yet, startProgress remembers the request and
      // onCreateOptionsMenu calls this again once the item exists.
      if (refreshMenuItem != null) {
          android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
          startProgress = false;
      } else {
          startProgress = true;
      }
  }

  /**
   * Collapses the refresh action view if it exists and drops any remembered progress request.
   */
  private void hideRefreshing() {
      if (refreshMenuItem != null) {
          android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgress = false;
  }

  /**
   * Only user drags act: they seek the service when it plays this playlist and update the time
   * label either way; setProgress calls from polling and broadcasts are filtered out by the
   * fromUser flag.
   */
  private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean self) {
          if (self && audioService != null) {
              if (isServiceTrackActive()) {
                  audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
          }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
  };

  /**
   * Binds the controls to the audio service and the current playlist.
   */
  private void bindPlaybackControls() {
      // The seek bar is looked up on every call because onStop drops the reference. With the
      // service on this playlist it is enabled and set from the service's duration and position,
      // polling starts if playing, and the buttons follow; otherwise the controls fall back to a
      // disabled zero state with the no_track title and the list is redrawn.
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) {
          if (audioService != null && isServiceTrackActive()) {
              seekBar.setEnabled(true);
              if (audioService.hasCurrentTrack()) {
                  seekBar.setMax(audioService.getDuration());
                  // The title is taken from the service only when the view has not been cached, no
                  // text exists or the placeholder is shown, so a newer text from a
                  // NOW_PLAYING_TEXT broadcast is kept.
                  if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                      setTrackTitle(audioService.getNowPlayingText());
                  }
                  int seekProgress = audioService.getCurrentPosition();
                  if (seekProgress != -1) {
                      seekBar.setProgress(seekProgress);
                      setCurrentTime(TimeFormatter.format(seekProgress));
                  } else {
                      seekBar.setProgress(0);
                      setCurrentTime("0:00");
                  }
                  int duration = audioService.getDuration();
                  // A duration of -1 shows 0:00 as the total time.
                  setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressRunnable, 1000L);
                  }
              } else {
                  seekBar.setProgress(0);
              }
              seekBar.setOnSeekBarChangeListener(seekBarListener);
              updatePlayButtons(audioService.isPlaying());
          } else {
              seekBar.setEnabled(false);

              // Give the seek bar a default state.
              seekBar.setProgress(0);
              updatePlayButtons(false);
              setCurrentTime("0:00");
              setTotalTime("0:00");

              setTrackTitle(getString(R.string.no_track));

              cancelFlash();

              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          }
      }
  }

  /**
   * The manager saves whatever playlist it holds as current, so this one is installed there before
   * SAVE is sent.
   */
  private void savePlaylist() {
      // Ask the playlist manager to save the playlist file.
      final Intent savePlaylistIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.action.SAVE",
              null, this, Audio459875_PlaylistManager.class);
      savePlaylistIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.FILENAME", "Audio459875_playlist.json");
      Audio459875_PlaylistManager.setCurrentPlaylist(playlist);
      startService(savePlaylistIntent);
  }

  /**
   * The running flag keeps a second call from scheduling the task again while one is pending.
   */
  private void startFlash() {
      if (flashController != null) {
          FlashController controller = flashController;
          if (!controller.running) {
              controller.handler.postDelayed(controller.task, controller.interval);
              controller.running = true;
          }
      }
  }

  /**
   * Works only once the time view exists; clearing the flag lets startFlash schedule the task
   * again.
   */
  private void cancelFlash() {
      if (flashController != null && currentTimeView != null) {
          FlashController controller = flashController;
          controller.handler.removeCallbacks(controller.task);
          controller.running = false;
          currentTimeView.setVisibility(View.VISIBLE);
      }
  }

  private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Returns true if the given cache file exists.
   */
  private boolean cacheFileExists(String localFilename) {
      // False when the cache service is unbound or the name is empty; otherwise checks the file at
      // the service's cache path. CacheSyncTask also calls it from its background thread.
      return audioCacheService != null && localFilename != null && localFilename.length() > 0
              && new File(audioCacheService.getCachePath(localFilename)).exists();
  }

  /**
   * Hands the new playlist to the service, keeping the index of the track
   * the service is currently playing.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
      // Gives the service newPlaylist while keeping it on the track it is playing. If the playlist
      // field differs from the service's playlist by identity and by the compared fields, the new
      // list must still count as the service's playlist, otherwise the method returns and the
      // service keeps what it has; the service's index is then remapped onto the new list.
      if (audioService != null && newPlaylist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
              Playlist.checkState();
              // The field-by-field comparison below runs only for a non-null playlist field, since
              // instanceof is false for null, so a null field counts as different.
              boolean samePlaylist = playlist == servicePlaylist;
              if (!samePlaylist) {

                  // Sometimes the playlist is another object, but with
                  // the same values, so see if it really differs.
                  if (playlist instanceof Playlist) {
                      Playlist otherPlaylist = playlist;
                      samePlaylist = ObjectUtils.equal(servicePlaylist.name,
                              otherPlaylist.name)
                          && ObjectUtils.equal(servicePlaylist.id,
                                  otherPlaylist.id)
                          && ObjectUtils.equal(servicePlaylist.source,
                                  otherPlaylist.source)
                          && ObjectUtils.equal(servicePlaylist.folder,
                                  otherPlaylist.folder)
                          && ObjectUtils.equal(servicePlaylist.shuffleMode,
                                  otherPlaylist.shuffleMode)
                          && ObjectUtils.equal(servicePlaylist.createdTime,
                                  otherPlaylist.createdTime)
                          && ObjectUtils.equal(servicePlaylist.repeatMode,
                                  otherPlaylist.repeatMode)
                          && ObjectUtils.equal(servicePlaylist.loadState,
                                  otherPlaylist.loadState)
                          && ObjectUtils.equal(servicePlaylist.items,
                                  otherPlaylist.items)
                          && ObjectUtils.equal(servicePlaylist.shuffleOrder,
                                  otherPlaylist.shuffleOrder);
                  }
              }
              if (!samePlaylist) {
                  if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                      return;
                  }
                  // The service's current index is trusted only while it points at the item the
                  // service is actually playing in the new list too. Otherwise the item is looked
                  // up in the new list.
                  int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                  // Example: the service is at index 2 and the new list has an item inserted in
                  // front; index 2 now holds another item, the searches below find the playing
                  // item at 3, and the new playlist's index is set to 3.
                  if (serviceTrackIndex == -1
                          || !AudioItem.isSame(
                                  newPlaylist.getItem(serviceTrackIndex),
                                  audioService.getCurrentItem())) {

                      // Find the service track in the new playlist, first by
                      // item and then by URL.
                      AudioItem servicePlaylistItem = audioService.getCurrentItem();
                      serviceTrackIndex = -1;
                      if (servicePlaylistItem != null) {
                          if (newPlaylist.items != null) {
                              for (int i = 0, size = newPlaylist.items.size(); i < size; ++i) {
                                  // Matching goes by AudioItem.equals first, then by URL ignoring
                                  // case; if neither matches, the index stays -1 and the new
                                  // playlist keeps its own index.
                                  if (servicePlaylistItem.equals(newPlaylist.items.get(i))) {
                                      serviceTrackIndex = i;
                                      break;
                                  }
                              }
                          }
                          if (serviceTrackIndex == -1) {
                              String serviceTrackUrl = servicePlaylistItem.url;
                              if (newPlaylist.items != null && serviceTrackUrl != null) {
                                  for (int i = 0, size = newPlaylist.items.size(); i < size; ++i) {
                                      if (serviceTrackUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                          serviceTrackIndex = i;
                                          break;
                                      }
                                  }
                              }
                          }
                      }
                  }
                  if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                      newPlaylist.setCurrentIndex(serviceTrackIndex);
                  }
              }
              // The new playlist takes over the service's player state whenever the service had a
              // playlist, whether or not the index was remapped.
              newPlaylist.playerState = audioService.getState();
          }
          // A service without a playlist receives newPlaylist directly, with no index mapping.
          audioService.setPlaylist(newPlaylist);
          audioService.skipCount = 0;
      }
  }

  @Override
  public void onItemClick(int listItem) {
      // Negative positions are ignored.
      if (listItem < 0) {
          return;
      }
      playTrack(listItem);
      getEventName();
      getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int listItem) {
      // The group id names the action and the item id carries the list position;
      // onContextItemSelected decodes both. Example: Share for row 4 is group 4 with item id 4.
      if (playlist == null || !playlist.isValidIndex(listItem)) {
          return;
      }
      AudioItem audioItem = playlist.getItem(listItem);
      if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          // Track info is offered only when the row has an item.
          menu.add(6, listItem, 0, R.string.audio_context_menu_track_info);
      } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs phone service, matching the check setAsSound makes.
      if (ringtoneAllowed && isPhoneAvailable()) {
          menu.add(1, listItem, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
          menu.add(2, listItem, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
          menu.add(3, listItem, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
          menu.add(4, listItem, 0, R.string.audio_context_menu_share);
      }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio459875_activity_title);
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
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected boolean isParentReachable() {
      return activityHelper.canReachParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission; a
      // granted setting resumes the sound request, which may still ask for storage permission, and
      // a refusal drops it.
      if (requestCode == 50) {
          if (canWriteSettings()) {
              // Write settings permission has been confirmed, retry the request.
              if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
                requestSoundPermission(pendingRequestCode, pendingRequestPosition);
              }
          } else {
              pendingRequestCode = -1;
              pendingRequestPosition = -1;
          }
      }
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
      if (v == null) {
          return;
      }
      // Play hands the service this playlist and starts its current index, or 0 without a
      // playlist.
      int id = v.getId();
      if (id == R.id.play) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.skipCount = 0;
              Intent playIntent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
              playIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TRACK_INDEX",
                      playlist != null ? playlist.getCurrentIndex() : 0);
              playIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.PLAYER_TYPE", 0);
              startService(playIntent);
              getEventName();
              getActivityTitleForAnalytics();
          }
      } else if (id == R.id.pause) {
          if (audioService != null) {
              Intent pauseIntent =
                  new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
              startService(pauseIntent);
          }
      } else if (id == R.id.stop) {
          if (audioService != null) {
              Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
              startService(stopIntent);
          }
      } else if (id == R.id.prev) {
          // Prev and next go to the service only when it plays this playlist; otherwise the local
          // index moves and the list is redrawn without starting playback.
          if (isServiceTrackActive()) {
              Intent prevIntent =
                  new Intent(audioService.getPreviousAction(),
                      null, this, audioService.getClass());
              startService(prevIntent);
          } else if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else {
              Toast.makeText(Audio459875.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else if (id == R.id.next) {
          if (isServiceTrackActive()) {
              Intent nextIntent =
                  new Intent(audioService.getNextAction(),
                      null, this, audioService.getClass());
              startService(nextIntent);
          } else if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else {
              Toast.makeText(Audio459875.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

      } else if (id == R.id.indicator_shuffle) {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
          } else {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
          }
      } else if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
          // toast.
          switch (repeatMode) {
          case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
              break;
          case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
              break;
          case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
              break;
          }
      }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
      // The item id is the list position and the group id the action, as set by
      // onCreateItemContextMenu; an id of -1 goes to the base class.
      int listItem = item.getItemId();
      if (listItem == -1) {
          return super.onContextItemSelected(item);
      }
      int group = item.getGroupId();
      AudioItem selectedItem = null;
      switch (group) {
      case 1: // Ringtone
          if (ringtoneAllowed) {
              // Sound groups 1 to 3 use their group id as request code; without WRITE_SETTINGS the
              // settings screen comes first, and onActivityResult continues with the storage
              // permission step.
              if (canWriteSettings()) {
                  requestSoundPermission(1, listItem);
              } else {
                  requestWriteSettingsPermission(1, listItem);
              }
              return true;
          }
          break;
      case 2: // Notification sound
          if (notificationAllowed) {
              if (canWriteSettings()) {
                  requestSoundPermission(2, listItem);
              } else {
                  requestWriteSettingsPermission(2, listItem);
              }
              return true;
          }
          break;
      case 3: // Alarm sound
          if (alarmAllowed) {
              if (canWriteSettings()) {
                  requestSoundPermission(3, listItem);
              } else {
                  requestWriteSettingsPermission(3, listItem);
              }
              return true;
          }
          break;
      case 4: // Share
          if (shareAllowed) {
              Intent shareIntent = null;
              if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(listItem);
                  if (audioItem != null) {
                      String itemString = describeTrack(audioItem);
                      // An empty description falls back to listening_to with the app name.
                      if (itemString.length() == 0) {
                          itemString = getString(R.string.listening_to, ThemeColors.getAppName(
                                  Audio459875.this, themeIndex));
                      }
                      shareIntent = new Intent(Intent.ACTION_SEND);
                      shareIntent.setType("text/plain");
                      shareIntent.putExtra(Intent.EXTRA_TEXT, itemString);
                  } else {
                      Toast.makeText(Audio459875.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
              } else {
                  Toast.makeText(Audio459875.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                  startActivity(shareIntent);
                  return true;
              }
          }
          break;
      // Download and play: a PendingIntent for the PLAY action carries the index, playlist id,
      // manager prefix, title and a nested PendingIntent that reloads the playlist file, so the
      // audio service can start the track after the download without this activity.
      case 11: { // Download and play.
          if (playlist == null) {
              return true;
          }
          selectedItem = playlist.getItem(listItem);
          if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
              return true;
          }

          // Build the intent that plays the track once it has been downloaded.
          int runIntentRequestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = selectedItem.title;
          Intent resultIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.audio.action.PLAY",
              null, this, AudioService.class);
          resultIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TRACK_INDEX", listItem);
          resultIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
              resultIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          resultIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.PLAYLIST_MANAGER_PREFIX",
              Audio459875_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
              resultIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TITLE", title);
          }
          Intent loadPlaylistIntent = Audio459875_PlaylistManager.createLoadIntent(this,
                  "Audio459875_playlist.json");
          resultIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
          // Each PendingIntent gets a fresh request code from IdGenerator, because for matching
          // action, component and request code the system hands back the existing PendingIntent
          // with its old extras.
          PendingIntent pendingIntent = PendingIntent.getService(this, runIntentRequestCode, resultIntent, 0);
          if (pendingIntent == null) {
              Toast.makeText(Audio459875.this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
          }
          // A bound cache service downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY
          // true carries the PendingIntent to the cache service.
          if (audioCacheService != null) {
              audioCacheService.download(selectedItem.url, false, true, pendingIntent);
          } else {
              // Download using an intent.
              Intent cacheIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", selectedItem.url);
              cacheIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
          }
      // Plain download, with no autoplay; non-downloadable items and live streams are ignored.
      case 12: // Download.
          if (playlist == null) {
              return true;
          }
          selectedItem = playlist.getItem(listItem);
          if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
              break;
          }
          if (audioCacheService != null) {
              audioCacheService.downloadDefault(selectedItem.url);
          } else {
              // Download using an intent.
              Intent cacheIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", selectedItem.url);
              cacheIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.AUTOPLAY", false);
              startService(cacheIntent);
          }
          break;
      // Cancelling needs the bound service's cache map and applies only to QUEUED or DOWNLOADING
      // items; the FileDownloader cancel carries a timestamp and the current cache file name.
      case 13: // Stop download.
          if (playlist == null) {
              return true;
          }
          if (audioCacheService != null) {
              selectedItem = playlist.getItem(listItem);
              if (selectedItem == null) {
                  break;
              }
              AudioCacheService audioCacheService = this.audioCacheService;
              String fromUri = selectedItem.url;
              if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                  CacheItem.CacheState cacheState = audioCacheService.cacheMap.getState(fromUri);
                  if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                      Intent cancelIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.FileDownloader.action.CANCEL",
                              null, audioCacheService.getApplicationContext(), FileDownloader.class);
                      cancelIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", fromUri);
                      cancelIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.TIMESTAMP", System.currentTimeMillis());
                      cancelIntent.putExtra(
                              "com.ralneria.takteriong.insurance.xxmix.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                      audioCacheService.startService(cancelIntent);
                  }
              }
          }
          break;
      // Resume and Play both start the row through playTrack.
      case 14: // Resume
      case 15: // Play track
          playTrack(listItem);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
      // Pause and stop act only when the service plays this playlist and the row is its current
      // track.
      case 16: // Pause track
          if (audioService == null || playlist == null
                  || !playlist.isSamePlaylist(audioService.getPlaylist())
                  || !playlist.isCurrentIndex(listItem)) {
              return true;
          }
          audioService.skipCount = 0;
          audioService.setAutoResume(false);
          Intent pauseTrackIntent =
              new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
          startService(pauseTrackIntent);
          break;
      case 17: // Stop track
          if (audioService == null || playlist == null
                  || !playlist.isSamePlaylist(audioService.getPlaylist())
                  || !playlist.isCurrentIndex(listItem)) {
              return true;
          }
          audioService.skipCount = 0;
          audioService.setAutoResume(false);
          Intent stopTrackIntent =
              new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(stopTrackIntent);
          break;
      // For the playing row the service seeks to 0 and the stored progress is reset; for any other
      // row only the cache service's stored progress is reset, and without a cache service nothing
      // changes.
      case 18: { // Reset playback position
          if (audioService == null || playlist == null) {
              return true;
          }
          boolean update = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(listItem)) {
              audioService.skipCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(listItem), 0);
              }
              update = true;
          } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(listItem), 0);
              update = true;
          }
          if (update) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          }
          } break;
      // Delete goes through the bound cache service or, when unbound, through a DELETE intent.
      case 19: // Delete.
          if (playlist == null) {
              return true;
          }
          selectedItem = playlist.getItem(listItem);
          if (selectedItem == null) {
              break;
          }

          if (audioCacheService != null) {
              audioCacheService.delete(selectedItem.url);
          } else {
              // Delete using an intent.
              Intent cacheIntent = new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.FROM_URI", selectedItem.url);
              startService(cacheIntent);
          }
          break;
      // Track info: the item is stored in pendingItem and the progress dialog shown;
      // onPrepareDialog for that dialog starts the loader.
      case 6: // Show track metadata.
          if (playlist != null) {
              selectedItem = playlist.getItem(listItem);
              if (selectedItem != null) {
                  selectedItem.type.isLiveStream();
                  pendingItem = selectedItem;
                  showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
              }
          }
          break;
      default:
          return super.onContextItemSelected(item);
      }
      return true;
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      // Order matters: the controls stub is inflated before its buttons are looked up, the
      // RecyclerView is set up before refreshPlaylistView, and saved state and the intent are read
      // before the playlist decision uses showingTrackInfo and autoPlayTrack.
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio459875_activity_title);

      ViewStub controlsStub = findViewById(R.id.music_controls);
      if (controlsStub != null) {
          controlsStub.setLayoutResource(R.layout.music_controls);
          // View.NO_ID leaves the inflated root with the id from its own layout instead of the
          // stub's id.
          controlsStub.setInflatedId(View.NO_ID);

          View inflatedView = controlsStub.inflate();
          if (inflatedView == null) {
              controlsStub.setVisibility(View.GONE);
          }
      }

      if (playButton == null) {
          playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
          playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
          pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
          pauseButton.setOnClickListener(this);
      }

      ImageButton backButton = findViewById(R.id.prev);
      if (backButton != null) {
          backButton.setOnClickListener(this);
      }
      ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
          nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
          shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
          repeatButton.setOnClickListener(this);
      }

      // Get the list view.
      recyclerView = findViewById(R.id.recycler);
      // The RecyclerView must exist in the layout; it is used directly here and in later
      // callbacks.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeIndex == -1) {
          themeIndex = ThemeColors.getThemeIndex(this);
      }

      // Restore the saved state.
      boolean trackInfoPending = false;
      if (savedInstanceState != null) {
          // A showing dialog and a pending info load both count as trackInfoPending, which makes
          // loadPlaylist below ask for a maximum age of 0.
          trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = trackInfoPending;
          lastHtml =
                    savedInstanceState.getString("LastBad7Html");
          // The keys read here mirror those written in onSaveInstanceState; a restored pendingItem
          // means a track info load was in progress.
          pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
          if (pendingItem != null) {
              trackInfoPending = true;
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

          startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // If we were called with a track index, remember this so that we can start
      // playing the selected track when the playlist has been created.
      final Intent intent = getIntent();
      if (intent != null) {
          // -1 when the intent has no AutoPlayTrack; onServiceConnected or refreshPlaylistView
          // consumes it once a playlist and the service both exist.
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // Create the playlist for this activity.
      if (!Audio459875_PlaylistManager.isLoading(this)) {

          // An expandable playlist comes from the playlist manager asynchronously; otherwise it is
          // built here synchronously from four resource arrays.
          playlistExpandable = Playlist.isExpandable(this);

          if (playlistExpandable) {
              needRefresh = true;
              loadPlaylist(!showingTrackInfo && !trackInfoPending
                      ? 86400000L : 0L);
          } else {

              // Build the playlist from the file names, titles, descriptions
              // and types stored in the resource arrays.
              Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
              builder.name = "Audio459875/playlist_887157_714959_459875";
              builder.state = Playlist.PlaylistBuilder.BuildState.RUNNING;
              Resources res = getResources();
              String[] list = res.getStringArray(R.array.Audio459875_track_files);
              String[] titles = res.getStringArray(R.array.Audio459875_track_titles);
              String[] descriptions = res.getStringArray(R.array.Audio459875_track_descriptions);
              String[] types = res.getStringArray(R.array.Audio459875_track_types);
              builder.items = null;
              builder.state = Playlist.PlaylistBuilder.BuildState.RUNNING;
              boolean cancelled = false;
              // The four arrays must have equal lengths; otherwise builder.items stays null and
              // the playlist is built with no items. Example: 3 files, 3 titles, 2 descriptions
              // and 3 types give no items. Each type string must name an AudioItemType, since
              // valueOf throws on anything else.
              if (list != null && titles != null && descriptions != null && types != null
                  && list.length == titles.length
                  && list.length == descriptions.length
                  && list.length == types.length) {
                  builder.items = new ArrayList<>(list.length);
                  for (int i = 0, inputListSize = list.length; i < inputListSize; ++i) {
                      if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                          cancelled = true;
                          break;
                      }
                      String url = list[i];
                      AudioItem.AudioItemType audioType = AudioItem.AudioItemType.valueOf(types[i]);
                      AudioItem.AudioItemBuilder audioItemBuilder = new AudioItem.AudioItemBuilder();
                      audioItemBuilder.url = url;
                      audioItemBuilder.title = titles[i];
                      audioItemBuilder.description = descriptions[i];
                      audioItemBuilder.type = audioType;
                      AudioItem audioItem = audioItemBuilder.build();
                      builder.items.add(audioItem);
                  }
              }
              // The timestamp and the DONE state are set only when the loop was not cancelled.
              if (!cancelled) {
                  builder.timestamp = System.currentTimeMillis();
                  builder.state = Playlist.PlaylistBuilder.BuildState.DONE;
              }
              builder.source = Playlist.PlaylistSource.AUTOMATIC;
              builder.shuffleMode = getShuffleMode();
              builder.repeatMode = getRepeatMode();
              builder.id = getClass().getName();
              playlist = builder.build();
              // The service may not be connected yet; then the autoplay request waits for
              // onServiceConnected.
              refreshPlaylistView();
          }
      } else {

          // The playlist manager is busy with the playlist.
          if (savedInstanceState == null) {
              // Only a fresh start recomputes these; after recreation the values from the bundle
              // are kept.
              needRefresh = playlistExpandable = Playlist.isExpandable(this);
          }
          if (Audio459875_PlaylistManager.isExpanding(this)) {
              updateRefreshItem();
          }
      }

      // Hardware volume keys control the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Set up the banner ad layout.
      AdLoader.loadBannerAd(
          this,
          (LinearLayout)findViewById(R.id.contentAdLayout));

      // Remember the current display rotation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
          displayRotation = display.getRotation();
      }
      // -1 asks applyToolbarColors for the toolbar theme's accent; onToolbarSwatchReady may
      // recolor the controls later.
      applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
      // trackInfoView is inflated each time the info dialog is created and kept so onPrepareDialog
      // and the helpers can fill it; OK and cancel both clear showingTrackInfo. Cancelling the
      // progress dialog cancels the running loader with interruption and removes the dialog.
      Dialog dialog = null;
      switch (id) {
      case SHOW_TRACK_INFO_DIALOG:
          LayoutInflater factory = LayoutInflater.from(this);
          trackInfoView = factory.inflate(R.layout.audio_track_info, null);
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
          builder.setTitle(R.string.track_info_dialog_title);
          dialog = builder.setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                      showingTrackInfo = false;
                  }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                      showingTrackInfo = false;
                  }
              })
              .create();
          break;
      case GET_TRACK_INFO_PROGRESS_DIALOG:
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  // With no task running, cancelling only dismisses the dialog and leaves
                  // pendingItem as it is.
                  if (pendingTask != null) {
                      pendingTask.cancel(true);
                      pendingTask = null;
                      pendingItem = null;
                      removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                  }
              }
          });
          dialog = progressDialog;
          break;
      }
      return dialog != null ? dialog : super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu optionsMenu) {
      MenuInflater inflater = getMenuInflater();
      // The share item is pinned or removed by shareMenuEnabled, and the refresh item is kept only
      // when needRefresh is set.
      inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

      if (shareMenuEnabled) {
          MenuItem share = optionsMenu.findItem(R.id.share);
          if (share != null) {
              share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              share.setIcon(R.drawable.ic_share_black_24dp);
          }
      } else {
          optionsMenu.removeItem(R.id.share);
      }

      // Show the Refresh menu if this is allowed.
      if (needRefresh) {
          // The item is stored so updateRefreshItem can expand its action view as the progress
          // indicator; a request made before the menu existed is replayed now.
          refreshMenuItem = optionsMenu.findItem(R.id.refresh);
          if (startProgress) {
              updateRefreshItem();
          }
      } else {
          refreshMenuItem = null;
          optionsMenu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, optionsMenu, false);
  }

  @Override
  public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadBannerAd(
          this,
          (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Perform any final cleanup before an activity is destroyed.
   */
  @Override
  protected void onDestroy() {
      // Cancel any pending async task and clear other references.
      if (pendingTask != null) {
          // A running loader is cancelled so its callback does not post dialogs for a destroyed
          // activity; the service connections were already released in onStop.
          pendingTask.cancel(true);
          pendingTask = null;
      }
      pendingItem = null;
      // Only the reference is dropped; a service that was started keeps running.
      audioService = null;

      super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Return true if the item was handled here, otherwise let the base
    // class handle it.
    boolean result = true;
    String  text = "";
    Intent  shareIntent = null;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          break;
      case R.id.repeat_mode_off:
          // The repeat items need a playlist; without one they fall through to the base class.
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode.OFF, null);
          } else {
              result = false;
          }
          break;
      case R.id.repeat_mode_all:
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          } else {
              result = false;
          }
          break;
      case R.id.repeat_mode_single:
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          } else {
              result = false;
          }
          break;
      case R.id.shuffle_mode_off:
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          // Shuffle items are applied here and still passed on to the base class, because result
          // is set to false.
          result = false;
          break;
      case R.id.shuffle_mode_on:
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          result = false;
          break;
      case R.id.stop:
          if (audioService != null) {
              Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
              startService(stopIntent);
          }
          break;
      case R.id.refresh:
          // The list position is saved first, so refreshPlaylistView scrolls back to it after
          // PLAYLIST_EXPANDED arrives.
          savePlaybackPosition();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          break;
      case R.id.share:
          // The share text comes from the service's now-playing text plus a web URL when the
          // service has a current track, whatever playlist it is on; otherwise from the local
          // current item; and last from the app name.
          text = "";
          if (audioService != null && audioService.hasCurrentTrack()) {
              String nowPlaying = audioService.getNowPlayingText();
              if (nowPlaying != null
                  && nowPlaying.length() > 0
                  && !nowPlaying.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, nowPlaying);
              }
              AudioItem audioItem = audioService.getCurrentItem();
              if (audioItem != null && audioItem.isWebUrl()) {
                  if (text.length() > 0) {
                      text += " ";
                  }
                  text = text + audioItem.url;
              }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
              text = describeTrack(playlist.getCurrentItem());
          }
          if (text.length() == 0) {
              text = getString(R.string.listening_to, ThemeColors.getAppName(
                  Audio459875.this, themeIndex));
          }
          shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(shareIntent);
          break;
      default:
          result = false;
          break;
    }

    // Let the base class handle what we didn't handle.
    if (!result) {
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void onPause() {
      // Saving on each pause keeps the stored list index current even if the process is killed
      // afterwards.
      super.onPause();

      // Save the list position in preferences so that we can show the
      // list at that position when we redisplay the activity.
      savePlaybackPosition();

      retainedState = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      // For the info dialog, the title falls back to track_has_no_title and each of the five
      // optional sections shows its heading, line and text only when the text is non-empty. For
      // the progress dialog, a loader is chosen for pendingItem: stream HTML for live streams, the
      // asset file for assets, and the URL metadata loader otherwise.
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case SHOW_TRACK_INFO_DIALOG:
          if (showingTrackInfo) {
              if (trackInfoView != null) {
                  TextView titleInfo = this.trackInfoView.findViewById(R.id.title_text);
                  if (titleInfo != null) {
                      titleInfo.setText(
                              trackInfoTitle != null && trackInfoTitle.length() > 0
                              ? trackInfoTitle
                              : getString(R.string.track_has_no_title));
                  }
                  View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                  View line = this.trackInfoView.findViewById(R.id.artist_line);
                  TextView artistInfo = this.trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (artistInfo != null) {
                          artistInfo.setText(trackInfoArtist);
                          artistInfo.setVisibility(View.VISIBLE);
                      }
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (artistInfo != null) {
                          artistInfo.setVisibility(View.GONE);
                      }
                  }
                  heading = this.trackInfoView.findViewById(R.id.album_heading);
                  line = this.trackInfoView.findViewById(R.id.album_line);
                  TextView albumInfo = this.trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (albumInfo != null) {
                          albumInfo.setText(trackInfoAlbum);
                          albumInfo.setVisibility(View.VISIBLE);
                      }
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (albumInfo != null) {
                          albumInfo.setVisibility(View.GONE);
                      }
                  }
                  heading = this.trackInfoView.findViewById(R.id.year_heading);
                  line = this.trackInfoView.findViewById(R.id.year_line);
                  TextView yearInfo = this.trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (yearInfo != null) {
                          yearInfo.setText(trackInfoYear);
                          yearInfo.setVisibility(View.VISIBLE);
                      }
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (yearInfo != null) {
                          yearInfo.setVisibility(View.GONE);
                      }
                  }
                  heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                  line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                  TextView shoutcastInfo = this.trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (shoutcastInfo != null) {
                          shoutcastInfo.setText(trackInfoShoutcast);
                          shoutcastInfo.setVisibility(View.VISIBLE);
                      }
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (shoutcastInfo != null) {
                          shoutcastInfo.setVisibility(View.GONE);
                      }
                  }
                  heading = this.trackInfoView.findViewById(R.id.description_heading);
                  line = this.trackInfoView.findViewById(R.id.description_line);
                  TextView descriptionInfo = this.trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (descriptionInfo != null) {
                          descriptionInfo.setText(trackInfoDescription);
                          descriptionInfo.setVisibility(View.VISIBLE);
                          // The stored scroll position is applied in a post so it runs after
                          // layout; it is restored only when a description is shown.
                          final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                          if (scrollView != null) {
                              scrollView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      scrollView.scrollTo(0, trackInfoScrollY);
                                  }
                              });
                          }
                      }
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (descriptionInfo != null) {
                          descriptionInfo.setVisibility(View.GONE);
                      }
                  }
              }
          }
          break;
      case GET_TRACK_INFO_PROGRESS_DIALOG: {
          final AudioItem item = pendingItem;
          if (item != null) {
              if (item.type.isLiveStream()) {

                  // Track is an Internet radio stream.
                  if (isNewHtml(item.url)) {
                      pendingItem = item;
                      HtmlLoadTask htmlTask = new HtmlLoadTask(new Audio459875_StreamInfoCallback(this, item));
                      pendingTask = htmlTask;
                      htmlTask.execute(new String[]{item.url});
                      break;
                  }
                  // When the URL equals lastHtml, no HTML load runs and the dialog opens with
                  // empty metadata.
                  showTrackInfo(item, MetadataInfo.empty());
                  break;
              }
              pendingItem = item;
              TrackInfoListener listener = new TrackInfoListener() {
                  @Override
                  public void onTrackInfoLoaded(MetadataInfo info) {
                      showTrackInfo(item, info);
                  }
              };
              // Asset items are opened through the AssetManager. The playlist folder, if set, is
              // prepended: folder "f" and url "a.mp3" give "f/a.mp3". While the playlist is still
              // being loaded, as after recreation, the app's asset folder is used.
              if (item.isAsset()) {
                  AssetFileLoadTask assetTask = new AssetFileLoadTask(listener);
                  pendingTask = assetTask;
                  try {
                      String fileName = item.url;
                      String subDirectory = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                      String assetPath;
                      if (subDirectory != null && !"".equals(subDirectory)) {
                          assetPath = subDirectory + "/" + fileName;
                      } else {
                          assetPath = fileName;
                      }
                      // openFd can throw IOException, for example for a compressed asset; then the
                      // dialog shows empty metadata.
                      assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                  } catch (IOException e) {
                      e.printStackTrace();
                      pendingTask = null;
                      pendingItem = null;
                      if (handler != null) {
                          // The error result is posted so showTrackInfo runs after onPrepareDialog
                          // returns.
                          handler.post(new Runnable() {
                              @Override
                              public void run() {
                                  showTrackInfo(item, MetadataInfo.empty());
                              }
                          });
                      }
                  }
                  break;
              }
              MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
              pendingTask = metadataTask;
              metadataTask.execute(new String[]{item.url});
          } else {
              if (handler != null) {
                  // With no item to load, the progress dialog is removed in a post, after the
                  // current show completes.
                  handler.post(new Runnable() {
                      @Override
                      public void run() {
                          removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                      }
                  });
              }
          }
          }
          break;
      }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu is about to show; a repeat mode outside the three cases falls back to the off item.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                    R.id.shuffle_mode_off :
                                                    R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemToSelect = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    itemToSelect = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemToSelect = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemToSelect = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(itemToSelect);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
      return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
      // Sound request codes 1 to 3 are handled here; any other code goes to the base class.
      switch (requestCode) {
      case 1:
      case 2:
      case 3: {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              // Write permission was granted, try setting the sound again.
              switch (requestCode) {
              // An empty grantResults means the request was cancelled; nothing is set then. The
              // list position comes from pendingRequestPosition, which must still hold the value
              // stored when the request was made.
              case 1:
                  setAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                  break;
              case 2:
                  setAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                  break;
              case 3:
                  setAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                  break;
              }
          }
          }
          break;
      default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
      }
      // The pending request is cleared after every result, including denied, cancelled and
      // unrelated ones.
      pendingRequestCode = -1;
      pendingRequestPosition = -1;
  }

  @Override
  protected void onRestart() {
      super.onRestart();

      // If we have to expand the list, do that now.
      if (playlistExpandable) {
          AdLoader.reset();

          // Get the status and react to it.
          PlaylistStatus status = Audio459875_PlaylistManager.readStatus(this);
          // EXPANDED runs the expansion from resources again, SAVED reloads the file with a
          // 24-hour maximum age, and any other status leaves the playlist as it is.
          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          } else if (status == PlaylistStatus.SAVED) {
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
  public Object onRetainCustomNonConfigurationInstance() {
      // Only marks that a retained instance was requested; onPause clears the mark again.
      retainedState = true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outputBundle) {
      super.onSaveInstanceState(outputBundle);

      // The keys here must match those read in onCreate. The scroll position is written only while
      // the info dialog shows and its view exists; otherwise onCreate falls back to 0.
      if (pendingItem != null) {
          outputBundle.putParcelable("GettingTrackInfo", pendingItem);
      }

      outputBundle.putString("LastBad7Html", lastHtml);
      outputBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo) {
          if (trackInfoView != null) {
              View scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                  trackInfoScrollY = scrollView.getScrollY();
                  outputBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
              }
          }
      }
      outputBundle.putString("TrackInfoTitle", trackInfoTitle);
      outputBundle.putString("TrackInfoAlbum", trackInfoAlbum);
      outputBundle.putString("TrackInfoArtist", trackInfoArtist);
      outputBundle.putString("TrackInfoYear", trackInfoYear);
      outputBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outputBundle.putString("TrackInfoDescription", trackInfoDescription);

      outputBundle.putBoolean("StartProgressWhenActionReady", startProgress);
      outputBundle.putBoolean("NeedRefreshAction", needRefresh);
      outputBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outputBundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
      // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the service if
      // needed, but after onStop unbinds it keeps running only if something started it.
      super.onStart();

      // Set up the player type.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the service, and register for broadcasts.
      if (!serviceBound && !bindRequested) {
          bindRequested = true;
          Intent startIntent =
              new Intent("com.ralneria.takteriong.insurance.xxmix.audio.action.START",
                  null, this, AudioService.class);
          startIntent.putExtra("com.ralneria.takteriong.insurance.xxmix.extra.PLAYER_TYPE", 0);
          bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound && !cacheBindRequested) {
          cacheBindRequested = true;
          bindService(new Intent("com.ralneria.takteriong.insurance.xxmix.AudioCache.action.START",
                  null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // The receivers are registered with LocalBroadcastManager, so they only see broadcasts sent
      // inside this process.
      if (audioServiceReceiver == null) {
          IntentFilter audioServiceFilter = new IntentFilter("com.ralneria.takteriong.insurance.xxmix.broadcast.STATE_CHANGED");
          audioServiceFilter.addAction("com.ralneria.takteriong.insurance.xxmix.broadcast.NOW_PLAYING_TEXT_CHANGED");
          audioServiceFilter.addAction("com.ralneria.takteriong.insurance.xxmix.broadcast.POSITION_CHANGED");
          audioServiceFilter.addAction("com.ralneria.takteriong.insurance.xxmix.broadcast.TRACK_CHANGED");
          audioServiceFilter.addAction("com.ralneria.takteriong.insurance.xxmix.broadcast.ERROR");
          audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null) {
              broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
          }
      }
      if (setRingtoneReceiver == null) {
          IntentFilter setRingtoneServiceFilter = new IntentFilter("com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.RINGTONE_SET");
          setRingtoneServiceFilter.addAction("com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.ERROR");
          setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) {
              broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
          }
      }
      if (playlistManagerReceiver == null) {
          final IntentFilter playlistManagerFilter = new IntentFilter("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistManagerFilter.addAction("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistManagerFilter.addAction("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistManagerFilter.addAction("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistManagerFilter.addAction("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.ERROR");
          playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) {
              broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
          }
      }

      // The controls are set from whatever service reference exists now; onServiceConnected sets
      // them again when the connection arrives.
      bindPlaybackControls();
  }

  @Override
  protected void onStop() {
      super.onStop();

      // An expandable playlist is saved on each stop unless the manager is already saving.
      if (playlistExpandable && !Audio459875_PlaylistManager.isSaving(this)) {
          savePlaylist();
      }

      // The sync task is cancelled so it stops working against the cache service once the
      // connection is released.
      if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }

      // Unbind and unregister for broadcasts.  Leave the service started.
      if (serviceBound || bindRequested) {
          // Only the playback connection is unbound, also while its connection is pending or
          // lost; a service started with startService keeps running. bindRequested is reset so
          // onStart binds again.
          unbindService(playbackConnection);
          serviceBound = false;
          bindRequested = false;
      }
      // The cache connection is released the same way as the playback connection.
      if (cacheBound || cacheBindRequested) {
          unbindService(cacheConnection);
          cacheBound = false;
          cacheBindRequested = false;
      }
      if (audioServiceReceiver != null) {
          broadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
          broadcastManager.unregisterReceiver(setRingtoneReceiver);
          setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
          broadcastManager.unregisterReceiver(playlistManagerReceiver);
          playlistManagerReceiver = null;
      }

      // Clear the text and seek bar references, as we'll re-read them
      // when we display again.
        trackTitleView = null;
        // Dropping the seek bar also ends the polling in progressRunnable at its next run.
        seekBar = null;

      // Stop the refresh progress if running.
      hideRefreshing();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
      // vibrantColor -1 means no swatch color, leaving the controls background as it is; the
      // accent is applied in either case, where -1 again means the toolbar theme's accent.
      if (vibrantColor != -1) {
          toolbarColor = vibrantColor;

          // Set the background color of the music controls.
          LinearLayout controlsLayout = findViewById(R.id.music_controls);
          if (controlsLayout != null) {
              controlsLayout.setBackgroundColor(toolbarColor);
          }
      }
      applyToolbarColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Task that synchronizes the cache states with the files on the device
   * and the state of the audio service.
   */
  final class CacheSyncTask extends AsyncTask {

      /**
       * Owner context.
       */
      Audio459875 owner;

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on a background thread and reads the owner's fields and the cache service directly.
       * It reconciles each playlist item's cache record with the files on external storage and,
       * when the audio service is bound, with what the service is playing; the returned flag says
       * whether any record changed.
       */
      @Override
      protected final Object doInBackground(Object[] arguments) {
          boolean update = false;
          if (owner.playlist != null && owner.audioCacheService != null) {

              // Get the state of the external storage.
              boolean isExternalAvailable = false;
              // Read-only mounted storage still counts as available, since only the existence of
              // files is checked.
              String storageState = Environment.getExternalStorageState();
              if (Environment.MEDIA_MOUNTED.equals(storageState)
                      || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                  isExternalAvailable = true;
              }

              boolean isOnline = NetworkChecker.isOnline();

              if (owner.audioService != null) {
                  boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                  AudioItem serviceTrack;
                  if (isServicePlaylist) {
                      serviceTrack = owner.audioService.getCurrentItem();
                  } else {
                      serviceTrack = AudioItem.empty();
                  }
                  int playlistCount = owner.playlist.size();
                  update = false;
                  for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                      AudioItem item = owner.playlist.getItem(i);
                      if (item != null) {
                          String fromUri = item.url;
                          boolean isServiceTrack = false;
                          // The service track is matched by comparing the file names of both URLs
                          // ignoring case, so the same file reached through two different URLs
                          // still matches.
                          if (serviceTrack != null && item.url != null && serviceTrack.url != null) {
                              isServiceTrack = AudioItem.getFileName(item.url)
                                      .equalsIgnoreCase(AudioItem.getFileName(serviceTrack.url));
                          }
                          if (owner.audioCacheService.isCached(fromUri)) {
                              CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                              // A permanent record stays cached only while storage is available
                              // and its file exists; otherwise it is marked not cached.
                              if (cacheItem.permanent) {
                                  if (!(isExternalAvailable && owner.cacheFileExists(cacheItem.localFilename))) {
                                      owner.audioCacheService.setCached(fromUri, false);
                                      update = true;
                                  }
                              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                  // A downloaded, non-permanent record becomes cached when its
                                  // file exists, or returns to NONE when it does not; either way
                                  // the list is redrawn.
                                  if (isExternalAvailable && owner.cacheFileExists(cacheItem.localFilename)) {
                                      owner.audioCacheService.setCached(fromUri, true);
                                  } else {
                                      owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                  }
                                  update = true;
                              }

                              // Restart queued downloads when online, and stop
                              // tracks that are no longer playing.
                              CacheItem.CacheState cacheState = cacheItem.state;
                              // Queued downloads restart only when online and only for
                              // downloadable non-stream items; PLAYING or STREAMING records of
                              // tracks the service is not playing become STOPPED.
                              if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                                      owner.audioCacheService.downloadDefault(item.url);
                                  }
                              } else if ((cacheState == CacheItem.CacheState.PLAYING
                                          || cacheState == CacheItem.CacheState.STREAMING)
                                      && (!isServicePlaylist || !isServiceTrack)) {
                                  owner.audioCacheService.setStatus(fromUri,
                                          CacheItem.CacheState.STOPPED);
                                  update = true;
                              }
                          }
                          // The service's own track gets STREAMING, PLAYING or PAUSED from the
                          // service; a stopped service leaves its record unchanged through
                          // continue.
                          if (isServicePlaylist && isServiceTrack) {
                              CacheItem.CacheState newState;
                              if (owner.audioService.isPlaying()) {
                                  if (owner.audioService.isStreaming()) {
                                      newState = CacheItem.CacheState.STREAMING;
                                  } else {
                                      newState = CacheItem.CacheState.PLAYING;
                                  }
                              } else {
                                  if (!owner.audioService.isPaused()) {
                                      continue;
                                  }
                                  newState = CacheItem.CacheState.PAUSED;
                              }
                              owner.audioCacheService.setStatus(fromUri, newState);
                              update = true;
                          }
                      }
                  }
              } else {
                  // Without the audio service only the file checks run; play states are not
                  // touched.
                  int playlistCount = owner.playlist.size();
                  update = false;
                  for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                      AudioItem item = owner.playlist.getItem(i);
                      if (item != null) {
                          String fromUri = item.url;
                          if (owner.audioCacheService.isCached(fromUri)) {
                              CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                              if (cacheItem.permanent) {
                                  if (isExternalAvailable && owner.cacheFileExists(cacheItem.localFilename)) {
                                      continue;
                                  }
                                  owner.audioCacheService.setCached(fromUri, false);
                              } else {
                                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                      continue;
                                  }
                                  if (isExternalAvailable && owner.cacheFileExists(cacheItem.localFilename)) {
                                      owner.audioCacheService.setCached(fromUri, true);
                                  } else {
                                      owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                  }
                              }
                              update = true;
                          }
                      }
                  }
              }
          }

          return update;
      }

      @Override
      protected final void onPostExecute(Object result) {
          // Runs on the UI thread; a true result redraws the list so rows show the new cache
          // states.
          Boolean update = (Boolean)result;
          if (!isCancelled() && update) {
              if (owner.recyclerView != null) {
                  RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              }
          }
      }
  }

  /**
   * Receives the results of the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (!"com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.RINGTONE_SET".equals(action)) {
              "com.ralneria.takteriong.insurance.xxmix.SetRingtoneService.ERROR".equals(action);
          }
      }
  }

  /**
   * Receives the broadcasts of the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

              boolean isPlayerUpToDate = true;
              // && binds tighter than ||, so the service counts as out of date when it is null or
              // holds a different non-null playlist. A service with no playlist counts as up to
              // date, and up to date implies audioService is not null when setPlaylist is called
              // below.
              if (audioService == null
                      || audioService.getPlaylist() != null
                      && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                  isPlayerUpToDate = false;
              }

              // The stored modes override whatever modes the loaded playlist carried.
              Playlist.RepeatMode repeatMode = getRepeatMode();
              Playlist.ShuffleMode shuffleMode = getShuffleMode();
              Playlist newPlaylist = Audio459875_PlaylistManager.getCurrentPlaylist();
              if (newPlaylist != null) {
                  playlist = newPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  // updateServicePlaylist remaps the service's index onto the loaded list;
                  // refreshPlaylistView then redraws and may start a requested track, and the
                  // loaded playlist is saved back through the manager.
                  updateServicePlaylist(playlist);
                  refreshPlaylistView();
                  updateModeIndicators();
                  savePlaylist();
                  if (isPlayerUpToDate) {
                      audioService.setPlaylist(playlist);
                      audioService.skipCount = 0;
                  }
                  bindPlaybackControls();

                  // Flash the current time when the audio is paused.
                  if (audioService != null && isServiceTrackActive()
                          && audioService.getState() == AudioService.State.Paused) {
                      startFlash();
                  }
              }
          } else if ("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
              // A playlist that could not be loaded is expanded from resources instead.
              expandPlaylist();
          } else if ("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

              // Same handling as PLAYLIST_LOADED, except that nothing is saved here, since the
              // expand request asked the manager to save, and the refresh progress ends.
              boolean isPlayerUpToDate = true;
              if (audioService == null
                      || audioService.getPlaylist() != null
                      && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                  isPlayerUpToDate = false;
              }

              Playlist.RepeatMode repeatMode = getRepeatMode();
              Playlist.ShuffleMode shuffleMode = getShuffleMode();
              Playlist newPlaylist = Audio459875_PlaylistManager.getCurrentPlaylist();
              if (newPlaylist != null) {
                  playlist = newPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  updateServicePlaylist(playlist);
                  refreshPlaylistView();
                  updateModeIndicators();
                  if (isPlayerUpToDate) {
                      audioService.setPlaylist(playlist);
                      audioService.skipCount = 0;
                  }
              }

              hideRefreshing();
          } else if ("com.ralneria.takteriong.insurance.xxmix.Audio459875.PlaylistManager.broadcast.ERROR".equals(action)) {
              String s = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.PlaylistManager.extra.STATUS");
              if (s != null) {
                  // STATUS must name a PlaylistStatus constant; valueOf throws otherwise. Only
                  // ERROR_EXPANDING changes the UI.
                  PlaylistStatus status = PlaylistStatus.valueOf(s);
                  switch (status) {
                      case ERROR_EXPANDING:

                          // Stop the refresh progress.
                          hideRefreshing();
                          break;
                      case ERROR_LOADING:
                      case ERROR_SAVING:
                      default:
                          break;
                  }
              }
          }
      }
  }

  /**
   * Receives notifications from the audio cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
  }

  /**
   * Receives state changes from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Mirrors the service's broadcasts into the controls: state changes switch buttons, flashing
       * and seek bar, position changes move the seek bar, text changes set the title, and errors
       * replace the title with the message.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (!isServiceTrackActive()) {
              // Do nothing, the service playlist isn't one we set.
              return;
          }
          if ("com.ralneria.takteriong.insurance.xxmix.broadcast.STATE_CHANGED".equals(action)) {
              String stateValue = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.STATE");
              intent.getIntExtra("com.ralneria.takteriong.insurance.xxmix.extra.PLAYER_TYPE", 0);
              // The STATE extra must name an AudioService.State constant; valueOf throws for
              // anything else, including a missing extra.
              switch (AudioService.State.valueOf(stateValue)) {
                  case Preparing:
                      if (audioService != null) {
                          setTrackTitle(audioService.getNowPlayingText());
                      }
                      updatePlayButtons(true);
                      cancelFlash();
                      if (seekBar != null) {
                          seekBar.setProgress(0);
                      }
                      setCurrentTime("0:00");
                      break;
                  // Playing rebinds the controls, which also restarts position polling.
                  case Playing:
                      bindPlaybackControls();
                      updatePlayButtons(true);
                      cancelFlash();
                      break;
                  case Paused:
                      updatePlayButtons(false);
                      startFlash();
                      break;
                  // Stopped resets the time and seek bar and blanks the title unless the no_track
                  // placeholder is shown.
                  case Stopped:
                      if (seekBar == null) {
                          seekBar = Audio459875.this.findViewById(R.id.seekbar);
                      }
                      if (seekBar != null) {
                          seekBar.setProgress(0);
                      }
                      setCurrentTime("0:00");
                      updatePlayButtons(false);
                      cancelFlash();
                      if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                          setTrackTitle("");
                      }
                      break;
              }

              // The list is redrawn after every state change so the rows can show the new state.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          } else if ("com.ralneria.takteriong.insurance.xxmix.broadcast.POSITION_CHANGED".equals(action)) {
              if (seekBar != null) {
                  int pos = intent.getIntExtra("com.ralneria.takteriong.insurance.xxmix.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
              }
          } else if ("com.ralneria.takteriong.insurance.xxmix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              String nowPlaying = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.NOW_PLAYING_TEXT");
              // Empty text shows the no_track placeholder; a new text while the service is stopped
              // and a real title is shown blanks the title instead.
              if (nowPlaying == null || nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.no_track);
              } else if (audioService != null
                      && audioService.getState() == AudioService.State.Stopped
                      && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
              }
              setTrackTitle(nowPlaying);
          } else if ("com.ralneria.takteriong.insurance.xxmix.broadcast.TRACK_CHANGED".equals(action)) {
          } else if ("com.ralneria.takteriong.insurance.xxmix.broadcast.ERROR".equals(action)) {
              String errorMessage = intent.getStringExtra("com.ralneria.takteriong.insurance.xxmix.extra.ERROR_MESSAGE");
              if (errorMessage != null) {
                  setTrackTitle(errorMessage);
              }
          }
      }
  }

}
