/*
 * Background service that loads, saves and expands playlists one request at a time on the
 * IntentService worker thread, reporting outcomes through local broadcasts. Cancel requests are
 * caught in onStartCommand on the main thread, before queueing, so they can flag the job already
 * running through the shared volatile fields. Every status change goes both into a field and into
 * private SharedPreferences, which the static getStatus helpers read from other components. The
 * playlist last loaded or expanded is kept in a static field, and expand and save requests take it
 * as their input.
 */
package com.galbenia.song.kpop.icecream;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.galbenia.song.kpop.icecream.Audioplayer_1598655198_76cd97ecca.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String BROADCAST_PREFIX = "com.galbenia.song.kpop.icecream.Audioplayer_1598655198_76cd97ecca.PlaylistManager.broadcast.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.galbenia.song.kpop.icecream.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String PREFS_NAME = "com.galbenia.song.kpop.icecream.Audioplayer_1598655198_76cd97ecca.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Latest status of this instance; setStatus also persists it, and the broadcasts copy its name
     * into EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the main thread by ACTION_CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * File and builder of the running job, shared with onStartCommand and onDestroy so they can
     * cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Input for expand and save requests. It is set by the loaded and expanded broadcasts and by
     * callers through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl) {
        PlaylistManager.currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {

        // Marks an unfinished file load or write cancelled, unless the service status is SAVING;
        // in that case a save still under way is not marked.
        if (status != LoadStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.LOADING
                        || playlistFile.state == Playlist.PlaylistFile.State.SAVING))
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

        // A builder still expanding or saving is cancelled through the builder itself.
        if (playlistBuilder != null && (playlistBuilder.state == Playlist.PlaylistBuilder.State.EXPANDING
                || playlistBuilder.state == Playlist.PlaylistBuilder.State.SAVING))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent, which would reach it only after the
            // current job finishes. The intent still goes to super below and arrives at
            // onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) when absent; zero or less turns the age
                // check off.
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxage);

                    // Cancellation is tested before the result, so a load cut short reports
                    // CANCELLED_LOADING as an error rather than sending a not-loaded broadcast.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null)
                        broadcastPlaylistNotLoaded(filename);
                    else
                        broadcastPlaylistLoaded(pl, filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.playlistId;
                    Playlist playlist = null;

                    // Each id defaults to 0 when absent, which names no resource, so callers pass
                    // all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name other than the empty string. A missing name
                    // passes this test, and savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (sourcePlaylist != null) {
                            Resources r = getResources();

                            if (r != null) {
                                // Kept in the field so a cancel request or onDestroy can reach the
                                // running builder.
                                playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.source);

                                if (playlistBuilder != null) {

                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] types = r.getStringArray(typesResId);

                                    Playlist.PlaylistBuilder builder = playlistBuilder;
                                    builder.artworkOnline = sourcePlaylist.artworkOnline;
                                    builder.artworkOnlineLarge = sourcePlaylist.artworkOnlineLarge;
                                    builder.artworkOnlineMax = sourcePlaylist.artworkOnlineMax;
                                    builder.artworkOnlineMid = sourcePlaylist.artworkOnlineMid;

                                    // createFiles takes the four arrays in this order and returns
                                    // the builder, so assemble can be chained.
                                    playlist = builder
                                            .createFiles(files, titles, descriptions, types)
                                            .assemble();
                                }
                            }
                        }
                    }

                    // Checked first, so a builder cancelled during expansion reports
                    // CANCELLED_EXPANDING whatever playlist holds.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        // AudioService is told about the source playlist. The broadcast below
                        // carries the expanded one and stores it as current, and the optional save
                        // then writes it.
                        AudioService.notifyPlaylistExpanded(sourcePlaylist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist was last loaded or expanded; a null current playlist or
                // name ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a Playlist only for a successful, uncancelled load that isn't stale; otherwise it
     * returns null. The status is then STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when
     * the file load failed or was cancelled. Example: with a max age of one day and a file created
     * two days before now, age is 172,800,000 ms, above 86,400,000, so the status becomes STALE
     * and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        playlistFile = new Playlist.PlaylistFile();

        Playlist pl = null;
        long now;

        if (playlistFile != null) {

            try {
                // Taken before the read, so age is measured from when loading began.
                now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    long age = now - playlistFile.created;

                    // A creation time later than now (negative age) also counts as stale.
                    if (maxage > 0 && (age < 0 || age > maxage)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        pl = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);

                        AudioService.notifyPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);

            // Replaces the earlier file in the shared field, so a cancel now targets this write.
            playlistFile = new Playlist.PlaylistFile(pl);

            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field and the preference together, so this instance and the static getStatus
     * helpers see the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String pref, LoadStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes before returning; every caller of setStatus runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so other components can see the service's last step. Returns
     * UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS))
            status = LoadStatus.valueOf(settings.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Max age 0 turns the staleness check off, so the stored playlist is loaded whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The loaded playlist becomes current before receivers are told, so they can read it
            // through getCurrentPlaylist.
            setCurrentPlaylist(playlist);

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status so receivers can tell STALE from NOT_FOUND and other causes.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Error report shared by all three actions. The status name tells which step failed, and the
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }
}
