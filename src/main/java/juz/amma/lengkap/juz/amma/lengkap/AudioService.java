package juz.amma.lengkap.juz.amma.lengkap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player behind the audio screens: it plays the current item of the playlist a screen hands it
 * through MediaPlayer, and broadcasts every change of state, track and position.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The state names travel in the STATE extra; receivers read them back with valueOf. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "juz.amma.lengkap.juz.amma.lengkap.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** Where (ms) the next track that starts begins; used once. */
    public int startPosition;

    private Playlist playlist;
    private boolean resumePlayback;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------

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

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's own instance, so index changes show on both sides. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Resuming a track from cached progress; no screen turns it on in this app. */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current item comes from the network rather than the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasCurrentTrack() {
        return player != null && prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Ms into the current track, -1 without one. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Ms, -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        return hasCurrentTrack() && !currentItem.trackType.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasCurrentTrack()) {
            player.seekTo(ms);
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    /** The playlist's mode; without a list, the one the screens stored. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode
                : Playlist.ShuffleMode.valueOf(getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE)
                        .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /** The playlist's mode; without a list, the one the screens stored. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode
                : Playlist.RepeatMode.valueOf(getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    //------------------------------------------------------------------------------------------

    /** Resumes when paused on that very track, else starts the track at index (-1 means 0). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        sendBroadcast(newBroadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset items name a file of the list's asset folder.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The end of a track: the repeat mode picks what follows, in the list's play order. */
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (playlist != null && (playlist.next(Playlist.AdvanceReason.MANUAL) || repeatMode == Playlist.RepeatMode.ALL_TRACKS)) {
            // next() is false when it wrapped past the last track: only ALL_TRACKS goes on from there.
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Stops, then tells the screens which track could not be played: sent after Stopped (which blanks the title), it stays as the title. */
    private void fail() {
        String message = getString(R.string.unable_to_play, getNowPlayingText());

        stop();
        sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private static Intent newBroadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
