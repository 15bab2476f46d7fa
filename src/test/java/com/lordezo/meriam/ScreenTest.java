/*
 * Drives each of three audio screens through a parameterized Robolectric run, acting on it as a
 * user would through views, options menus, context menus, dialogs and permission callbacks. Before
 * each test a new AppHost is built and the screen class from the parameter is launched through it.
 * Most actions are followed by idle(), which runs the host's services until nothing is left, so
 * service starts, AsyncTask work and looper messages have settled before an assertion. reopen()
 * takes the screen down through its lifecycle before launching a new one, which lets tests check
 * what outlives a screen, such as the saved playlist file named after the parameter.
 */
package com.lordezo.meriam;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each audio screen opened from the app's start, and used through its views and menus as a user
 * would. Every screen shows the same playlist: Sunrise and Evening (bundled, tagged), River
 * (remote, untagged), Live radio (a live stream), and Rain and Wind from a remote M3U.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each row gives the name shown in the test name ({0}) and the activity class; the same name
     * also prefixes the saved playlist file that the tests read and edit.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio305374", Audio305374.class},
            {"Audio301665", Audio301665.class},
            {"Audio305372", Audio305372.class},
        });
    }

    private final String name;
    private final Class<? extends AndromoActivity> screenClass;
    /**
     * A new host is made before each test and stopped after it; controller and screen are replaced
     * whenever a test reopens or recreates the activity, so helpers always act on the current
     * screen.
     */
    private AppHost host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public ScreenTest(String name, Class<? extends AndromoActivity> screenClass) {
        this.name = name;
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // The host must exist before open(), which launches the screen through it.
        host = new AppHost();
        open();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether the test passed or failed, including tests
        // that already stopped the host.
        host.stop();
    }

    private void open() {
        controller = host.launch(screenClass);
        screen = controller.get();
    }

    private void reopen() {
        // The old screen goes through pause, stop and destroy, and the services are drained,
        // before the new launch, so whatever the teardown started or saved has finished when the
        // new screen reads it.
        controller.pause().stop().destroy();
        host.services.runUntilIdle();
        open();
    }

    private void idle() {
        host.services.runUntilIdle();
    }

    private AudioService audioService() {
        // The AudioService instance the service host created, or null if none was created.
        return host.services.service(AudioService.class);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView binds only rows that are laid out, so the list is scrolled to the row, then
     * measured and laid out at a fixed 480 by 800 before the holder is looked up; without this
     * pass findViewHolderForAdapterPosition gives null and the call fails.
     */
    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        // The click's effects reach the service only through started intents, so the services are
        // drained before the caller asserts.
        screen.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        // The shadow activity routes the click to the screen's options item handling; draining
        // afterwards lets the item's work finish.
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int index, int titleId) {
        pickContextMenu(index, titleId);
        idle();
    }

    /**
     * Builds the row's context menu as a long press would and matches entries by their shown title
     * rather than by id, handing the first match to onContextItemSelected; it does not drain, so a
     * caller can act while the picked work is still pending.
     */
    private void pickContextMenu(int index, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleId));
    }

    private String sharedText() {
        // Each call takes the next started activity, so two shares are read in the order they were
        // made.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenFromTheSavedFile() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Six rows means the M3U was expanded into its own two entries: two bundled tracks, River
        // and Live radio, then Rain and Wind, gives 2 + 1 + 1 + 2 = 6.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Sunrise", text(row(0), R.id.row_title));
        assertEquals("Wind", text(row(5), R.id.row_title));
        // Loading the playlist also saved it to the app's files directory under the parameter
        // name.
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());

        // Without the media server the M3U can't be fetched: the rows come from the saved file.
        host.stop();
        reopen();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        // Index 4 is the first M3U entry, so finding Rain there shows the expanded rows, not a
        // single M3U row, were read back.
        assertEquals("Rain", text(row(4), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        // Index 1 is Evening; the row click only records a service start, and playback begins once
        // idle delivers it.
        row(1).performClick();
        idle();
        assertTrue(audioService().isPlaying());
        assertEquals("Evening", text(screen.getWindow().getDecorView(), R.id.track_title));
        // A one-second track shows 0:01 and gives the seek bar a maximum of 1000, so the bar
        // counts milliseconds of the track.
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audioService().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService().isPlaying());
        click(R.id.next);
        assertEquals("River", audioService().getCurrentItem().title);
        // Next went from Evening to River at index 2; two steps back pass Evening and land on
        // Sunrise at index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Sunrise", audioService().getCurrentItem().title);

        // The listener is called directly with fromUser true, as a drag would do; progress 600 on
        // the 1000 maximum becomes a 600 ms position in the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        idle();
        assertEquals(600, audioService().getCurrentPosition());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        controller.pause().stop().destroy();
        idle();
        // The screen is rebuilt with the AutoPlayTrack extra set to 1, and setup() drives it
        // through to resumed, so index 1, Evening, starts on its own.
        controller = Robolectric.buildActivity(screenClass, new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        idle();
        assertEquals("Evening", audioService().getCurrentItem().title);
        menu(R.id.stop);

        // After the stop, the recreated screen must not start the track again, so the service is
        // expected to stay stopped.
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(audioService().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuSurviveANewScreen() throws Exception {
        // Each indicator tap moves its mode on and shows a toast naming the new mode: the first
        // shuffle tap turns shuffle on, and the first repeat tap repeats the current song.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu then picks repeat-all and shuffle-off; these are the modes the new screen must
        // show.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);

        reopen();
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks are set from the state the new
        // screen read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        // From the kept repeat-all, the next tap turns repeat off, so the cycle goes on from the
        // restored mode and not from a default.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesRefreshesAndStops() throws Exception {
        // Index 2 is River, a remote track, so its share text ends with its URL on the media
        // server, while the bundled Sunrise shared from the context menu gives only its title.
        row(2).performClick();
        idle();
        menu(R.id.share);
        assertEquals("Listening to River " + AppHost.MEDIA_URL + "/music/river.wav", sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Sunrise", sharedText());

        // The item is fetched before the click and the click is not drained, so the spinning
        // action view can be seen while the reload is pending and seen gone once idle lets it
        // finish.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        idle();
        assertNull(refresh.getActionView());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        menu(R.id.stop);
        assertTrue(audioService().isStopped());
        // Stopping also clears the track title to an empty string.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    /**
     * Opens the track info dialog for a row and returns the dialog's root view, so its fields can
     * be read by id.
     */
    private View trackInfo(int index) {
        // Robolectric prepares a managed dialog only when it creates it, where Android prepares it
        // on every showDialog: the details dialog is dropped so that it is built anew.
        screen.removeDialog(2);
        contextMenu(index, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void showsTrackInfoForBundledLiveAndUnreadableTracks() throws Exception {
        // Sunrise is bundled and tagged, so its title, artist and year are filled from the file's
        // tags.
        View info = trackInfo(0);
        assertEquals("Sunrise", text(info, R.id.title_text));
        assertEquals("Meriam Ensemble", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));

        // Index 3 is the live stream: its title ends with the stream's song title, the stream line
        // holds the bitrate of 128, and the artist line is hidden.
        info = trackInfo(3);
        assertTrue(text(info, R.id.title_text).endsWith("River, live"));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // River is remote and untagged: only the title is shown, and both the artist and stream
        // lines are hidden.
        info = trackInfo(2);
        assertEquals("River", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoForAMissingBundledTrackClosesTheProgressDialog() throws Exception {
        // The saved playlist names a bundled track that the app no longer holds.
        controller.pause().stop().destroy();
        idle();
        // The file is edited while no screen is open, so the next screen loads it from disk with
        // the first item pointing at missing.wav.
        File saved = screen.getFileStreamPath(name + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.getJSONArray("items").getJSONObject(0).put("uri", "missing.wav");
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        open();

        // The lookup shows a progress dialog first; failing on the missing file, it must still
        // take dialog 3 down.
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // Robolectric records a removeDialog without dismissing the dialog; the screen's managed
        // dialogs tell that the progress dialog was taken down.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Android prepares the restored progress dialog again before the recreated screen's playlist
     * has loaded; Robolectric keeps no managed dialog across a recreate, so the test shows it.
     */
    @Test
    public void aBundledTrackLookupCutShortByARecreatedScreenClosesTheProgressDialog() throws Exception {
        // pickContextMenu leaves the lookup pending, so the screen is recreated while the progress
        // dialog is still up.
        pickContextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // After the pending lookup and the new screen's load have run, no progress dialog may be
        // left on the new screen.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setsTheThreeSoundTypesThroughThePermissionSteps() throws Exception {
        // Writing system settings is refused through app ops and storage is denied, so the first
        // ringtone request must pass both permission steps in turn.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app op is allowed before the result comes back, as a user would do on that screen;
        // the result then leads the screen to ask for storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage and answering the request lets the ringtone for row 0 be set.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        // With both permissions held, the notification and alarm choices for Evening go through
        // with no further dialog.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "sunrise.wav").exists());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "evening.wav").exists());
        // All three sound types now have a default sound, and no toast was shown along the way.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        assertFalse(ShadowToast.shownToastCount() > 0);
    }
}
