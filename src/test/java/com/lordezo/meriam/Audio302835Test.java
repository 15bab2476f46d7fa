/*
 * Tests one screen through the user's actions. Each test builds a fresh AppHost, which starts the
 * media server and the service host, and launches the screen as the launcher does. The row helper
 * lays out the list so its rows exist, and trackInfo goes through a row's context menu to the
 * dialog it shows. Stopping the host shuts the media server, so later fetches and lookups fail.
 */
package com.lordezo.meriam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Audio302835 opened from the app's start: its playlist, a tapped row, and the track info of its
 * row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio302835Test {

    private AppHost host;
    private ActivityController<Audio302835> controller;
    private Audio302835 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = host.launch(Audio302835.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric creates no rows until the list is measured and laid out; 1600 px gives room
        // for all six rows, so row 5 has a holder and the null check below is not needed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Null for a row that is not laid out, so .itemView would throw.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row, picks Track info and returns the dialog that shows last. */
    private Dialog trackInfo(int index) {
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        // Checks that menu item 0 is Track info before it is selected.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        screen.onContextItemSelected(menu.getItem(0));
        // Lets the service work behind the lookup finish before the latest dialog is read.
        host.services.runUntilIdle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensItsPlaylistExpandedAndSavedThenFromTheSavedFile() throws Exception {
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath("Audio302835_playlist.json").exists());

        // Without the media server the M3U can't be fetched: the rows come from the saved file.
        host.stop();
        // The first screen is torn down and its pending service work drained, so the new screen
        // can only get its rows from the saved file.
        controller.pause().stop().destroy();
        host.services.runUntilIdle();
        screen = host.launch(Audio302835.class).get();
        assertEquals("Wind", text(row(5), R.id.row_title));
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        row(1).performClick();
        // The tap passes adapter position 1 to the click listener; draining lets AudioService
        // start playing.
        host.services.runUntilIdle();
        AudioService service = host.services.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getCurrentItem().title);
        // row() lays the list out again, which rebinds the row's activated state from the
        // playlist's current index.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void showsTheTagsOfABundledTrack() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Sunrise", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Meriam Ensemble", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2024", text(info.getWindow().getDecorView(), R.id.year_text));
    }

    @Test
    public void showsTheStatisticsOfALiveStream() throws Exception {
        // Row 3 is read from the media server, whose song title AppHost sets to "River, live".
        Dialog info = trackInfo(3);
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).endsWith("River, live"));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void reportsALookupThatFails() throws Exception {
        host.stop();
        // No details dialog follows the progress dialog.
        assertTrue(trackInfo(3) instanceof ProgressDialog);
        // The failure is reported as a toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
