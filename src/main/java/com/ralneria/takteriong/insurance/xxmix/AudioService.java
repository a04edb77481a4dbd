/*
 * Plays one playlist at a time in the background. onStartCommand turns action intents into play,
 * pause, stop, previous and next. A PLAY for a playlist the service does not hold waits in
 * pendingPlaylistId while a PendingIntent has it loaded, and handOver later moves the loaded
 * playlist to the main thread and plays it. Each track goes through startCurrentTrack: a new
 * MediaPlayer is prepared asynchronously, onPrepared takes audio focus and starts it, and
 * completion or an error advances the playlist. Every change goes out as a local broadcast, and
 * the state is mirrored into playlist.playerState.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Started with the PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT actions, bound (START) by the audio screen, which reads its state directly. Each change
 * is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ralneria.takteriong.insurance.xxmix.";
    /**
     * Receivers must match these exact strings. broadcast adds CATEGORY_DEFAULT to every intent it
     * sends.
     */
    static final String ACTION_START = PREFIX + "audio.action.START",
            ACTION_PLAY = PREFIX + "audio.action.PLAY",
            ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP",
            ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS",
            ACTION_NEXT = PREFIX + "audio.action.NEXT",
            BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = PREFIX + "broadcast.ERROR",
            EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT",
            EXTRA_TITLE = PREFIX + "extra.TITLE",
            EXTRA_STATE = PREFIX + "extra.STATE",
            EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION",
            EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, for the playlist manager's hooks. */
    private static volatile AudioService instance;

    /** Tracks skipped in a row because they could not be played. */
    int skipCount;

    /**
     * handOver posts here, so playlistArrived runs on the main thread like onStartCommand and the
     * MediaPlayer callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * Kept from the last PLAY that carried the extra, and sent with every state broadcast.
     */
    private int playerType;
    /**
     * Set when a brief focus loss pauses playback. resume and stop clear it.
     */
    private boolean autoResume;
    /** A PLAY waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * Only read while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // instance is set only once the broadcaster and audio manager exist, so the static hooks
        // never reach a half-built service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder holds this service, so the bound screen calls its public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // When the extra is missing, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A missing index gives -1, which play treats as invalid.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A PLAY with no playlist id, or with the id already held, plays at once. With "a"
            // held, a PLAY for "b" waits.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded, and play once a hook hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent is only logged, and the PLAY stays pending until a
                        // playlist with that id arrives through a hook.
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The current track always restarts, even when previous leaves the index where it was.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startCurrentTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, for example at the end of a list that does not repeat, the
            // current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startCurrentTrack();
            }
        }
        // After killing the service, the system does not restart it with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays track index of the playlist; an invalid index plays the current track, or the first.
     * The paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, an index of -1 with current index 3 plays track 3. If the current index is
        // also invalid, the playlist is advanced and its new current track is played.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
        }
        // Playback resumes only when the same item is still at that index. If the playlist changed
        // under it, the track restarts from the beginning.
        if (state == State.Paused && player != null && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrentTrack();
    }

    private void startCurrentTrack() {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // Without a title, the url's file name is shown. String.valueOf turns a null url into
        // "null", so getFileName never gets null.
        setNowPlayingText(item.title != null && item.title.length() > 0
                ? item.title : AudioItem.getFileName(String.valueOf(item.url)));
        // This is sent before preparing, so listeners learn of the new track even if it then
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks sit in the playlist's folder, as the screen opens them.
                String path = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, and
                // playback does not depend on it.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is set before prepareAsync, whose onPrepared callback later sets Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any setup failure counts as a failed track, and playback moves on.
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends the run of failures, so the skip limit counts only failures
        // in a row.
        skipCount = 0;
        if (audioManager != null) {
            // The focus result is not checked, and the track starts either way.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat mode. When next returns false, the service
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Reports the current track as unplayable and skips to the next; stops once every track has
     * failed in a row, or at the end of the list.
     */
    private void trackFailed() {
        ++skipCount;
        Intent error = new Intent(BROADCAST_ERROR);
        // nowPlayingText still holds the failed track's title at this point.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText));
        broadcast(error);
        // With three tracks that all fail, skipCount reaches 1 and 2 and moves on each time. At 3
        // it is no longer below the size of 3, so the service stops instead of looping forever.
        if (skipCount < playlist.size() && playlist.next(Playlist.AdvanceReason.ERROR)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    private void pause() {
        // Pausing works only from Playing. A track that is still preparing cannot be paused, and a
        // second pause does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // A manual resume clears autoResume, so a later focus gain does not act on an old pause.
        autoResume = false;
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        // Afterwards the position and duration report -1 until a new track plays.
        releasePlayer();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        autoResume = false;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Pauses while another app holds the audio focus for a while, and resumes after it if
     * setAutoResume has not turned that off; stops when the focus is lost for good.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // stop also abandons the focus.
            stop();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (state == State.Playing) {
                pause();
                // autoResume is set only when the track was playing, so a track the user paused is
                // not started by a focus gain.
                autoResume = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Nothing restarts if playback was stopped or restarted during the loss.
            if (autoResume && state == State.Paused) {
                resume();
            }
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    private void setState(State newState) {
        state = newState;
        // State holders of the playlist see the player state without binding to the service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Hands the service a loaded playlist; a PLAY waiting for it is played now. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands the service the playlist being expanded; a PLAY waiting for it is played now. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Both hooks go through here and may be called from any thread. When no service is running, or
     * the playlist is null, the playlist is dropped and any PLAY stays pending.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // The playlist manager calls from its worker thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    private void playlistArrived(Playlist arrived) {
        // Only the playlist the waiting PLAY asked for, with that index valid in it, is taken. A
        // pending "b" at index 5 is ignored if "b" has only three tracks.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)
                && arrived.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            // skipCount is reset so failures from the old playlist do not shorten the run allowed
            // for the new one.
            skipCount = 0;
            play(pendingTrackIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // This does not stop playback, so currentItem may no longer belong to the new playlist.
        // The state is mirrored into it only at the next setState.
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return state == State.Playing && currentItem != null && currentItem.isWebUrl();
    }

    public boolean hasCurrentTrack() {
        return state != State.Stopped && currentItem != null;
    }

    /** The track playing (or last played), which may no longer be in the playlist. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms, -1 when unknown. */
    public int getCurrentPosition() {
        // Only in Playing and Paused is the player prepared, so every other state answers -1
        // without asking the player.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        // A seek is ignored before preparation and after stop, and only an accepted seek is
        // broadcast.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist this does nothing, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
