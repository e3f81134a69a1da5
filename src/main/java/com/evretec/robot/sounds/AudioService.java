/*
 * Runs as a started and bound service. Intents whose action begins with getActionPrefix drive
 * play, pause, stop and track changes, and every change goes out as local broadcasts such as
 * TRACK_CHANGED, STATE_CHANGED and ERROR. When asked for a playlist it does not hold, it fires a
 * PendingIntent and waits for onPlaylistLoaded to deliver it. Each track gets a fresh MediaPlayer
 * that is prepared asynchronously; onPrepared starts it and onCompletion applies the repeat mode.
 */
package com.evretec.robot.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the items of a playlist with MediaPlayer: assets from the app's assets (under the
 * playlist's folder), other items from the download cache when it holds them, else streamed from
 * their URL. Reports its state as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * isPlaying counts PREPARING as playing, and isIdle counts both IDLE and STOPPED as idle.
     */
    enum State {IDLE, PREPARING, PLAYING, PAUSED, STOPPED}

    private static final String EXTRA_PREFIX = "com.evretec.robot.sounds.extra.";
    private static final String BROADCAST_PREFIX = "com.evretec.robot.sounds.broadcast.";
    /**
     * The cache shared by all screens; a URL item it holds is played from its file.
     */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * Every live instance, so that the static onPlaylistLoaded can reach them all; the
     * copy-on-write list can be iterated while services add or remove themselves.
     */
    private static final List<AudioService> running = new CopyOnWriteArrayList<>();

    /**
     * The player type the screens ask for (1: sound board); sent back with STATE_CHANGED.
     */
    int playbackMode;

    private State state = State.IDLE;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * The index to start once pendingPlaylistId arrives; it is -1 when the request named no track.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so playlist handovers from onPlaylistLoaded run on the main thread
     * whatever thread calls it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every command action is this prefix followed by the command name, such as PLAY;
     * onStartCommand strips the prefix to choose the case.
     */
    String getActionPrefix() {
        return "com.evretec.robot.sounds.audio.action.";
    }

    String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    /**
     * A playlist the manager has loaded: running services that hold it, or wait for it, take it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        for (final AudioService service : running) {
            // Posting instead of calling directly keeps playlist changes on the main thread, where
            // onStartCommand also runs.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePlaylist(Playlist loaded) {
        if ((loaded == null) || (loaded.id == null)) {
            return;
        }
        // A playlist that was being waited for is installed and its pending track started.
        // Otherwise a playlist that matches the held one replaces it and takes over its current
        // and playing indexes, so the position in the list survives the swap.
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            startTrack(pendingTrackIndex);
        } else if (loaded.matches(playlist)) {
            loaded.setCurrentIndex(playlist.getCurrentIndex());
            loaded.playingIndex = playlist.playingIndex;
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        String prefix = getActionPrefix();
        // No intent, or an action without the prefix, leaves an empty command that falls through
        // to default.
        String command = ((action != null) && action.startsWith(prefix)) ? action.substring(prefix.length()) : "";
        // PLAYER_TYPE is taken only when present, so commands without it keep the last mode.
        if (intent != null && intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
            playbackMode = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playbackMode);
        }
        switch (command) {
            case "PLAY":
                play(intent);
                break;
            case "PAUSE":
            // pause acts only in PLAYING, so both commands do the same.
            case "PAUSE_IF_PLAYING":
                pause();
                break;
            case "PLAY_IF_PAUSED":
                AudioItem item = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_ITEM");
                // Resumes only a paused player holding the same track by normalized URL; anything
                // else is ignored.
                if (isPaused() && AudioItem.isSameTrack(item, currentItem)) {
                    resume();
                }
                break;
            case "STOP":
                stop();
                break;
            case "NEXT":
                // When advance returns false, playback is left as it is.
                if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
                break;
            case "PREVIOUS":
                if (playlist != null) {
                    // The previous item always starts from the beginning in a fresh player.
                    playlist.previous();
                    startTrack(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (-1: the current item). A PLAYLIST_ID this service does not hold is loaded
     * first through PLAYLIST_LOAD_INTENT, and the track plays once onPlaylistLoaded hands it over.
     * The paused track resumes where it was.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // Without a load intent the request is dropped. A cancelled PendingIntent clears the
            // pending id, so a later playlist is not mistaken for it.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A current index of -1 becomes 0, so the first item plays.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Playing the index that is paused resumes from the paused position instead of restarting.
        if (isPaused() && (index == playlist.playingIndex)) {
            resume();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before the indexes move.
        releasePlayer();
        playlist.setCurrentIndex(index);
        playlist.playingIndex = index;
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For folder "board" and url "horn.mp3" the asset path is "board/horn.mp3"; a null
                // or empty folder uses the url alone.
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    fd.close();
                }
                streaming = false;
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
                // Only the shared cache is checked. An item plays from its cached file only if the
                // map counts it as downloaded and the file still exists; otherwise it streams from
                // its URL.
                String cachedPath = ((cache != null) && cache.isDownloaded(item.url)) ? cache.getFilePath(item.url) : null;
                streaming = (cachedPath == null) || !new File(cachedPath).exists();
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            // Preparation ends in onPrepared, which starts playback; until then the state is
            // PREPARING.
            player.prepareAsync();
            state = State.PREPARING;
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            state = State.STOPPED;
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        broadcast("TRACK_CHANGED");
        broadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcastState();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        state = State.PLAYING;
        broadcastState();
    }

    /**
     * OFF stops, ONE_TRACK plays the same sound again, ALL_TRACKS goes on to the next, after the
     * last to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        if ((mode == Playlist.RepeatMode.ONE_TRACK) && (playlist != null)) {
            startTrack(playlist.playingIndex);
        } else if ((mode == Playlist.RepeatMode.ALL_TRACKS) && (playlist != null)
                && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        state = State.STOPPED;
        broadcastError("Unable to play " + ((currentItem != null) ? currentItem.title : "") + " (" + what + ", " + extra + ")");
        broadcastState();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    private void pause() {
        // Does nothing while PREPARING or already paused. Besides STATE_CHANGED, a PAUSED
        // broadcast carries the paused item.
        if (state == State.PLAYING) {
            player.pause();
            state = State.PAUSED;
            broadcastState();
            Intent intent = new Intent(BROADCAST_PREFIX + "PAUSED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "AUDIO_ITEM", currentItem);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void resume() {
        // Called only when isPaused holds, so player is set.
        player.start();
        state = State.PLAYING;
        broadcastState();
    }

    private void stop() {
        releasePlayer();
        if (playlist != null) {
            // Setting playingIndex to -1 means nothing is marked as playing, so getPlaylistIndex
            // reports -1 after a stop.
            playlist.playingIndex = -1;
        }
        state = State.STOPPED;
        broadcastState();
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is cleared after release, so later calls see no player.
            player.release();
            player = null;
        }
    }

    /**
     * Puts the current sound back to its start.
     */
    void resetPlayback() {
        if (isPlaying() || isPaused()) {
            // Seeks only while a player exists in PLAYING, PREPARING or PAUSED; POSITION_CHANGED
            // with 0 is sent in every case.
            player.seekTo(0);
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playbackMode);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autostart on, an idle service starts the new playlist's current item.
     */
    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // With autostart off, or while playing or paused, the new playlist is only stored and the
        // current player keeps running.
        if (autoStart && isIdle() && (playlist != null)) {
            startTrack(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // getRepeatMode reads the playlist's mode whenever a playlist is held, and uses this field
        // only when none is.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : shuffleMode;
    }

    boolean isPlaying() {
        return (state == State.PLAYING) || (state == State.PREPARING);
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    boolean isIdle() {
        return (state == State.IDLE) || (state == State.STOPPED);
    }

    boolean isStreaming() {
        // True only for a URL source that is playing or preparing, not while it is paused.
        return streaming && isPlaying();
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Milliseconds into the current sound, -1 when none is playing or paused.
     */
    int getCurrentPosition() {
        return ((state == State.PLAYING) || (state == State.PAUSED)) ? player.getCurrentPosition() : -1;
    }

    int getPlaylistIndex() {
        // Uses playingIndex, not the current index, so the result is -1 after a stop.
        return (playlist != null) ? playlist.playingIndex : -1;
    }
}
