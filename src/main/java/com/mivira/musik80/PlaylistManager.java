package com.mivira.musik80;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are acted on in onStartCommand on the main thread, so they can reach a job that is
 * already running. Results go out as local broadcasts. The status is also written to
 * SharedPreferences so other components can poll it with the static is* methods.
 */
public class PlaylistManager extends IntentService {

    /**
     * Action to load a playlist file. This happens asynchronously and the result
     * is in the {@link #EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID} string extra.
     * Errors are broadcast with {@link #ACTION_ERROR ACTION_ERROR}.
     */
    static final String ACTION_LOAD = "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current {@link Playlist}. This happens asynchronously
     * and the result is in the {@link #EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID} string extra.
     * Errors are broadcast with {@link #ACTION_ERROR ACTION_ERROR}.
     */
    static final String ACTION_EXPAND = "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.action.EXPAND";

    /**
     * Action to save the current playlist file. This happens asynchronously and the
     * result is on a new playlist file if successful.
     * Errors are broadcast with {@link #ACTION_ERROR ACTION_ERROR}.
     */
    static final String ACTION_SAVE = "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.action.SAVE";

    /**
     * Action to cancel any ongoing load, expand, or store operations.
     */
    static final String ACTION_CANCEL = "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.action.CANCEL";

    /**
     * Prefix of the action literals above. It is returned by
     * <code>{@link #getActionPrefix()}</code>.
     */
    private static final String INTENT_ACTION_PREFIX = "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.";

    /**
     * The playlist filename used with {@link #ACTION_LOAD ACTION_LOAD}.
     * Actions other than load use the current Playlist when executing,
     * and use the <code>EXTRA_FILENAME</code> for the filename.
     */
    static final String EXTRA_FILENAME =
            "com.mivira.musik80.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of a file when loading one before it is treated as stale.
     * A value of zero or less disables the check. The default when not set is 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivira.musik80.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The resource id to use for providing the playlist info file names array
     * when expanding a playlist using the command:
     * getResources().getStringArray(<resource_id>)
     */
    static final String EXTRA_FILES_RES_ID =
            "com.mivira.musik80.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource id to use for providing the playlist info titles array
     * when expanding a playlist using the command:
     * getResources().getStringArray(<resource_id>)
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.mivira.musik80.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource id to use for providing the playlist info descriptions array
     * when expanding a playlist using the command:
     * getResources().getStringArray(<resource_id>)
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivira.musik80.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource id to use for providing the playlist info track_types array
     * when expanding a playlist using the command:
     * getResources().getStringArray(<resource_id>)
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivira.musik80.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean indicating the current playlist should be saved after
     * it is expanded. When using this, the {@link #EXTRA_FILENAME EXTRA_FILENAME}
     * extra must be provided.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivira.musik80.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The <b>String</b> id of the playlist held by the service.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.mivira.musik80.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The service status
     */
    static final String EXTRA_STATUS =
            "com.mivira.musik80.PlaylistManager.extra.STATUS";

    /**
     * A broadcast when the playlist file is loaded.
     */
    static final String ACTION_PLAYLIST_LOADED =
            "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast when the playlist file is not loaded.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast when the playlist is expanded.
     */
    static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast when the playlist file is saved.
     */
    static final String ACTION_PLAYLIST_SAVED =
            "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast when an error occurs storing, expanding or loading the playlist.
     */
    static final String ACTION_ERROR =
            "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.broadcast.ERROR";

    /**
     * The volatile fields are written on the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Current loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * The object used for loading or saving a playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The object used for expanding a Playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set while executing if a request is made to cancel any load, expand,
     * or store operations in progress.
     */
    private volatile boolean cancelRequested;

    /**
     * Used to broadcast a result
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name is passed to IntentService, which uses it for the worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Create an intent that loads the given playlist file without an age limit.
     *
     * @param context the context to start the service from
     * @param filename the playlist file to load
     * @return the load intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so this loads the file however old it is. Leaving the extra
        // out would apply the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This handles loading, expanding, and storing file action requests.
     * An intent is created with the load, expand, or store action and
     * related options for the action. Results are broadcast.
     *
     * @param intent the intent to launch the manager with
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Load the playlist file.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long agetime = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist tracksPlaylist;
                if (filename != null && !"".equals(filename)) {
                    tracksPlaylist = loadPlaylist(filename, agetime);
                    // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                    // through ACTION_ERROR rather than PLAYLIST_NOT_LOADED. The expander is
                    // included because a cancel intent cancels it too.
                    if ( cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Playlist was loaded successfully.
                    if (tracksPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the loaded playlist
                        setCurrentPlaylist(tracksPlaylist);

                        // Return the filename loaded
                        broadcastIntent.putExtra(EXTRA_FILENAME,filename);

                        // Tell caller the playlist id.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,tracksPlaylist.id);
                        // The playlist is stored before this broadcast, so receivers can fetch
                        // it with getCurrentPlaylist.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // Reached when loadPlaylist returned null without a cancel. Status is then
                    // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader ended in
                    // FAILED.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Return the service information back to the caller
                    broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // The filename may be null here; broadcastError then omits it.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist.
                Playlist tracksPlaylist = getCurrentPlaylist();
                if (tracksPlaylist != null) {
                    // Kept so error broadcasts carry the id of the playlist that was being
                    // expanded.
                    String originalId = tracksPlaylist.id;
                    // Zero is the default when an id extra is missing. All four arrays are read
                    // from resources, so callers supply all four ids.
                    final int tracks_filenames_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int tracks_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int tracks_descr_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracks_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String base_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True when the extra is set and the filename is not empty. A missing filename
                    // still passes here and is then reported by savePlaylist as ERROR_SAVING.
                    final boolean save_after = !"".equals(base_filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded_playlist = null;

                    // A cancel that arrived before this point skips expansion and ends the job.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tracksPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Held in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(tracksPlaylist.id, tracksPlaylist.name);
                            final String[] files = res.getStringArray(tracks_filenames_res_id);
                            final String[] titles = res.getStringArray(tracks_titles_res_id);
                            final String[] descr = res.getStringArray(tracks_descr_res_id);
                            final String[] types = res.getStringArray(tracks_type_res_id);
                            // Copies the display metadata over, since the expander is
                            // built from only the id and name.
                            expander.title = tracksPlaylist.title;
                            expander.description = tracksPlaylist.description;
                            expander.subtitle = tracksPlaylist.subtitle;
                            expander.coverImage = tracksPlaylist.coverImage;
                            expanded_playlist = expander.addTracks(files,titles,descr,types).build();
                        }
                    }
                    // Checked after build so a cancel that arrives during addTracks wins over a
                    // finished result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalId);
                        return;
                    }
                    if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded_playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,originalId);
                        return;
                    }

                    if (expanded_playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the expanded playlist
                        setCurrentPlaylist(expanded_playlist);

                        // Send back the expanded playlist id
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expanded_playlist.id);
                        // The expanded playlist is already stored, so receivers can fetch it with
                        // getCurrentPlaylist.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If save_after_expanding was specified and
                    // expansion was successful, then store the playlist.
                    if (save_after) {
                        // Only reached after a successful expansion, because every failure path
                        // above returns first.
                        savePlaylist(expanded_playlist,base_filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The current playlist is saved as is. A null playlist or filename is reported by
                // savePlaylist as ERROR_SAVING.
                final String savefilename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist savePlaylist = getCurrentPlaylist();
                savePlaylist(savePlaylist,savefilename);
                return;
            }
            // The intent still arrives here because onStartCommand passes it on to super.
            if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * When this service is asked to cancel, mark any operations in progress
     * as cancelled and stop the service.
     *
     * @param intent the intent telling the playlist manager service to stop
     * @param flags start flags
     * @param startId start id
     * @return the start mode of the service
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so it can flag a job that onHandleIntent is running on the
        // worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            // Mark the loader as cancelled.
            if (loader != null) {
                loader.state =  Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service runs onDestroy, which also cancels pending or running work.
            stopSelf();
        }
        // super queues the intent for onHandleIntent, including the cancel itself, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Get the prefix used by the playlist manager actions.
     *
     * @return the intent action prefix constant <code>INTENT_ACTION_PREFIX</code>
     */
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Step through the process for loading a PlaylistInfo file and
     * return the playlist it contains. The outcome is kept in the
     * service status.
     *
     * @param tracks_filename the file holding the playlist info
     * @param max_age_millisecs maximum age of the file
     * @return the tracks held in the playlist info file
     */
    private Playlist loadPlaylist(final String tracks_filename, long max_age_millisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the file age is measured from when loading started.
                final long then = System.currentTimeMillis();
                loader.load(this, tracks_filename);
                if (loader.isCancelled() ||
                        loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    return result;
                }
                // Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms before
                // then, diff is 90,000,000 and the file is stale. A timestamp later than then
                // gives a negative diff, which is also stale. A max age of zero or less skips this
                // check.
                final long diff = then - loader.timestamp;
                if (max_age_millisecs > 0 &&
                        (diff < 0 || diff > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // Only a fresh, uncancelled, non-failed load produces a playlist.
                result = new Playlist(loader,this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // Only the status is set; the caller sees null and broadcasts PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Get the status of the Playlist Manager
     *
     * @param cwrapper a context wrapper
     * @return the status
     */
    static PlaylistStatus getStatus(final ContextWrapper cwrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preference file and key as saveStatus, so the status is visible across components
        // and service runs.
        final SharedPreferences ps = cwrapper.getSharedPreferences(
                "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager",
                MODE_PRIVATE);
        if (ps != null && ps.contains("STATUS")) {
            // The stored value is a PlaylistStatus name written by saveStatus; valueOf throws on
            // any other string.
            result = PlaylistStatus.valueOf(ps.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Static, so the playlist is shared by every instance and outlives a stopped service while the
     * process lives. EXPAND and SAVE act on whatever an earlier LOAD or EXPAND stored here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a new filename.
     *
     * @param result the playlist (with additions) being saved
     * @param savefilename the new filename for the playlist
     */
    private void savePlaylist(final Playlist result, final String savefilename) {
        if (result == null || savefilename == null || "".equals(savefilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savefilename, null);
            return;
        }
        // Now store the new playlist file.
        setStatus(PlaylistStatus.SAVING);
        // This reuses the loader field, which is why onDestroy checks for SAVING before cancelling
        // the loader.
        loader = new Playlist.PlaylistLoader(result);
        boolean save_success = true;

        try {
            loader.save(this,savefilename);
            // SAVED is set before the broadcast so receivers reading the status see it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(savefilename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            save_success = false;
        }
        if (!save_success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savefilename, null);
        }
    }
    /**
     * Set the status of the service and save it to SharedPreferences.
     *
     * @param thestatus the status to set the service to
     */
    private void setStatus(final PlaylistStatus thestatus) {
        // The field feeds broadcasts; the persisted copy feeds getStatus.
        this.status = thestatus;
        saveStatus("STATUS",thestatus);
    }

    /**
     * Broadcast the notification that the playlist was saved
     * to all listening objects.
     *
     * @param filename the filename for the save
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent i  = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME,filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Save the status to SharedPreferences.
     *
     * @param pkey preference key
     * @param status status to save
     */
    private void saveStatus(final String pkey, final PlaylistStatus status) {

        final SharedPreferences sp = getSharedPreferences(
                "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager",MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(pkey,status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                spEditor.commit();
            }
        }
    }

    /**
     * Broadcast the notification when an error happened
     * to all listening objects.
     * @param filename the filename for the load or save
     * @param id current Playlist id
     */
    private void broadcastError(String filename, String id) {
        final Intent i  = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status is current, so setStatus must be called before this.
        i.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Get the playlist the manager is holding.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if the manager is expanding a playlist
     *
     * @param cwrapper a context wrapper
     * @return if the manager is expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper cwrapper) {
        final PlaylistStatus result = getStatus(cwrapper);
        return result == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the manager is loading a playlist
     *
     * @param cwrapper a context wrapper
     * @return if the manager is loading a playlist
     */
    static boolean isLoading(final ContextWrapper cwrapper) {
        final PlaylistStatus result = getStatus(cwrapper);
        // EXPANDING also counts as loading.
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the manager is saving a playlist
     *
     * @param cwrapper a context wrapper
     * @return if the manager is saving a playlist
     */
    static boolean isSaving(final ContextWrapper cwrapper) {
        final PlaylistStatus result = getStatus(cwrapper);
        // EXPANDING also counts as saving.
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this, and onHandleIntent only runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any load or expand operation still in progress when the
     * service is destroyed.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one writing the file, so it is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                        loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
