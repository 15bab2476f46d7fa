package com.lordezo.meriam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen that lists the tracks of one playlist: a tapped row plays in AudioService, and the row
 * menu shows a track's info. The playlist comes from Audio302835_PlaylistManager, loaded from its
 * saved file or else expanded from the resources and saved. The service is bound and the
 * manager's receiver registered in onStart, and both are released in onStop.
 */
public class Audio302835 extends AndromoActivity implements TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackMenuListener {

    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private RecyclerView recyclerView;
    private Playlist playlist;

    private View trackInfoView;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * Set once a lookup has filled the info fields. A details dialog that Android restores after
     * the screen is recreated finds it false, and onPrepareDialog leaves that dialog as it is.
     */
    boolean trackInfoReady;

    /**
     * The running lookup, kept so that cancelling the progress dialog and onDestroy can stop it.
     */
    private MetadataTask metadataTask;
    /**
     * The live stream whose statistics could not be read (StreamStatsListener records it); it is
     * not asked again.
     */
    String lastBadHtml;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The screen keeps the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int materialSwatch, int vibrantSwatch) {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302835_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * The rows mark the track that this screen last played; this screen has no control bar.
     */
    void updatePlayerUi() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The track is played from this playlist, which the service takes first.
     */
    private void playTrack(int index) {
        if (playlist != null && audioService != null) {
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lordezo.meriam.extra.TRACK_INDEX", index);
            startService(intent);
            updatePlayerUi();
        }
    }

    /**
     * The saved playlist is read if it is less than a day old; otherwise the manager answers
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.lordezo.meriam.Audio302835.PlaylistManager.action.LOAD", null, this, Audio302835_PlaylistManager.class);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio302835_playlist.json");
        startService(intent);
    }

    /**
     * The expander's empty playlist goes to the manager through its static slot, and the manager
     * fills it from the four resource arrays and saves it to the JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lordezo.meriam.Audio302835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302835_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio302835/playlist_4";
        expander.className = getClass().getName();
        Audio302835_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302835_track_files);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302835_track_titles);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302835_track_descriptions);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302835_track_types);
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.FILENAME", "Audio302835_playlist.json");
        intent.putExtra("com.lordezo.meriam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Receives results from Audio302835_PlaylistManager. The new playlist comes through the
     * manager's static slot, not the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.meriam.Audio302835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if (Audio302835_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = Audio302835_PlaylistManager.getCurrentPlaylist();
                ((TrackAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    // TrackAdapter.OnTrackClickListener
    @Override
    public final void onRowClick(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    // TrackAdapter.OnTrackMenuListener
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        // The item carries the track index as its item id.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CONTEXT_MENU_GROUP_TRACK_INFO && playlist != null && playlist.isValidIndex(item.getItemId())) {
            lookUpTrackInfo(playlist.getItem(item.getItemId()));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows the progress dialog and starts the lookup: a live stream's server statistics through
     * StreamStatsListener, a track's tags through TrackTagsListener. A bundled track that can't be
     * opened shows its title and URL alone (TitleAndUrlInfo), and a stream whose statistics could
     * not be read before is reported at once (LookupFailedToast).
     */
    private void lookUpTrackInfo(AudioItem item) {
        showDialog(DIALOG_TRACK_INFO_PROGRESS);
        if (item.type.isLiveStream()) {
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new LookupFailedToast(this));
            }
            else {
                Downloader downloader = new Downloader(new StreamStatsListener(this, item));
                metadataTask = downloader;
                downloader.execute(item.uri);
            }
        }
        else if (item.isAsset()) {
            try {
                AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                AssetMetadataTask assetTask = new AssetMetadataTask(new TrackTagsListener(this, item));
                metadataTask = assetTask;
                assetTask.execute(afd);
            }
            catch (IOException e) {
                handler.post(new TitleAndUrlInfo(this, item));
            }
        }
        else {
            StreamMetadataTask streamTask = new StreamMetadataTask(new TrackTagsListener(this, item));
            metadataTask = streamTask;
            streamTask.execute(item.uri);
        }
    }

    /**
     * Shows a live stream's statistics; a failed lookup records the stream.
     */
    static final class StreamStatsListener implements Downloader.DownloadListener {
        final Audio302835 owner;
        final AudioItem item;

        StreamStatsListener(Audio302835 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result) {
            owner.showTrackInfo(item, result);
        }

        /**
         * Only error codes NOT_STATISTICS_PAGE and FETCH_FAILED record the failed stream. Any
         * other code is ignored here.
         */
        @Override
        public final void onStatus(String url, int errorCode) {
            if (errorCode == Downloader.NOT_STATISTICS_PAGE || errorCode == Downloader.FETCH_FAILED)
                owner.lastBadHtml = url;
        }
    }

    /**
     * Shows a track's tags.
     */
    static final class TrackTagsListener implements MediaMetadataListener {
        final Audio302835 owner;
        final AudioItem item;

        TrackTagsListener(Audio302835 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataReceived(AudioItem metadata) {
            owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            owner.hideProgress();

            owner.infoTitle = item.title;

            // Without track info, artist, album and year are blanked so the dialog shows no values
            // from the previous track.
            if (metadata != null) {
                owner.infoArtist = metadata.artist;
                owner.infoAlbum = metadata.album;
                owner.infoYear = metadata.year;
            }
            else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }

            owner.infoComment = "";
            owner.infoUrl = item.uri;

            owner.showTrackInfoDescription();

            // The ready flag is set before showDialog so the dialog sees complete info.
            owner.trackInfoReady = true;
            owner.updatePlayerUi();
            owner.showDialog(2);
        }
    }

    static final class TitleAndUrlInfo implements Runnable {
        final Audio302835 owner;
        final AudioItem item;

        TitleAndUrlInfo(Audio302835 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Fallback path: fills only the title and URL, clearing the other fields so stale values
         * are not shown.
         */
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            owner.hideProgress();
            owner.updatePlayerUi();

            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoUrl = item.uri;

            owner.showTrackInfoDescription();

            // The flag is set before showDialog so the dialog sees filled fields.
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    static final class LookupFailedToast implements Runnable {
        final Audio302835 owner;

        LookupFailedToast(Audio302835 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a live stream's statistics. DownloadResult.empty() means that the lookup failed.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        hideProgress();
        if (result == DownloadResult.empty()) {
            handler.post(new LookupFailedToast(this));
            return;
        }
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        String newLine = System.getProperty("line.separator");
        infoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, result.bitrate);
        infoUrl = item.uri;
        showTrackInfoDescription();
        trackInfoReady = true;
        showDialog(2);
    }

    /**
     * Ends the pending track-info lookup.
     */
    void hideProgress() {
        metadataTask = null;
    }

    /**
     * The details dialog shows its text from the top.
     */
    void showTrackInfoDescription() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Dialog 3 is the progress dialog; cancelling it stops the lookup. Dialog 2 inflates
     * trackInfoView, which onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            hideProgress();
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 shows the info fields: the comment under the stream heading and the URL under the
     * description heading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && trackInfoReady) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
            showInfo(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfo(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfo(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showInfo(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showInfo(R.id.description_heading, R.id.description_line, R.id.description_text, infoUrl);
        }
    }

    /**
     * A section, with its heading and divider, is hidden when its text is empty.
     */
    private void showInfo(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Cancels the lookup so its callback no longer updates this activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent("com.lordezo.meriam.audio.action.START", null, this, AudioService.class),
                audioServiceConnection, Context.BIND_AUTO_CREATE);
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.meriam.Audio302835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lordezo.meriam.Audio302835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lordezo.meriam.Audio302835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(audioServiceConnection);
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * The list starts empty; the manager's answer to loadPlaylist fills it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio302835_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new TrackAdapter(this, this, this, null, R.layout.audio_list_row_audio302835));
        loadPlaylist();
    }

}
