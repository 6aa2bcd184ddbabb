/*
 * Checks the startup download against the stub SongServer. A first run fills the song table and
 * both search indexes and sends a report. Later runs fetch only rows changed since the last sync
 * and keep favorites, and failures or a missing network leave the stored state in use. The file
 * also covers the progress dialog across recreation, ErrorReport with and without the server, and
 * the start screen shown once after an upgrade. Helpers from ScreenTest start the screen, mark
 * favorites, restart the process and switch the network.
 */
package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misaza.songbook.R;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.SongServer;

public class DownloadTest extends ScreenTest {
    /**
     * The six hymns the stub data starts with, in the form rows() gives: number, space, title.
     */
    static final List<String> ALL = List.of("1 Morning light", "2 Evening rest", "3 River of peace",
            "4 Harvest song", "5 Light of the world", "6 Song of the sea");

    /**
     * Forces showOnStart to true so the start-screen path runs without a real upgrade.
     */
    public static class UpgradedBook extends MainActivity {
        @Override
        public boolean showOnStart() {
            return true;
        }
    }

    /**
     * Appends tab-separated rows in the stub's format. For i = 7 and changed = 1000 the row is
     * "1\t1007\t7\t1000\tC\tHymn 7\t$Verse 7%\n": the third column is the number getByNumber
     * finds, and the fourth is the change time.
     */
    void addHymns(int from, int to, long changed) throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int i = from; i <= to; i++)
            rows.append("1\t").append(1000 + i).append('\t').append(i).append('\t').append(changed)
                    .append("\tC\tHymn ").append(i).append("\t$Verse ").append(i).append("%\n");
        Files.writeString(data, rows, StandardOpenOption.APPEND);
    }

    @Test
    public void firstStartDownloadsIndexesListsAllHymnsAndReports() {
        MainActivity main = start();
        assertEquals("All hymns", main.getSupportActionBar().getTitle());
        assertEquals(ALL, rows());
        assertEquals(6, MainActivity.sf.tableTest("t_song").getCount());
        assertEquals(6, MainActivity.sf.tableTest("f_song").getCount());
        // The report's last line carries the counts after the first download.
        assertTrue(SongServer.reports.poll().endsWith("\n First download \n Counts: 6/-1/-1"));
    }

    @Test
    public void laterStartFetchesOnlyChangesAndKeepsFavorites() throws Exception {
        // Hymns 7 to 1000 go in with change time 1000, the same time hymn 2 has before its edit.
        addHymns(7, 1000, 1000);
        start();
        mark(2);
        long later = System.currentTimeMillis() + 60000;
        // Hymn 2 gets a newer change time and a new title, while hymn 3's title changes with its
        // time left alone; only the first edit should reach the device.
        Files.writeString(data, Files.readString(data)
                .replace("1000\tG\tEvening rest", later + "\tG\tEvening hymn")
                .replace("River of peace", "River unchanged"));
        addHymns(1001, 1001, later);

        newProcess();
        start();
        assertEquals("Evening hymn", MainActivity.sf.getByNumber(2).getTitle());
        assertTrue(MainActivity.sf.getByNumber(2).getFavorite());
        // Hymn 3 keeps its old title because its change time did not move.
        assertEquals("River of peace", MainActivity.sf.getByNumber(3).getTitle());
        assertEquals("Hymn 1001", MainActivity.sf.getByNumber(1001).getTitle());
        // 1001 rows: the 1000 from the first start plus hymn 1001.
        assertEquals(1001, MainActivity.sf.tableTest("f_song").getCount());
    }

    @Test
    public void failedDownloadKeepsTheLastSyncTime() {
        // With the server down the sync fails, and the last-run value must stay at its initial 0.
        server.stop(0);
        start();
        assertEquals(0, Settings.getLastRun());
    }

    @Test
    public void screenRecreatedDuringTheDownloadShowsItsOwnDialog() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        // The dialog must belong to the recreated activity, not the destroyed one, and must be
        // dismissed once the background work ends.
        assertSame(main(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        runBackground();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstStartOfflineAsksForInternetAndReloads() {
        // network returns the previous state so it can be restored after the offline screen has
        // been checked.
        NetworkInfo connected = network(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView screen = (TextView) ((ViewGroup) main().findViewById(android.R.id.content)).getChildAt(0);
        // An offline first start replaces the content with a single need-internet text view.
        assertEquals(main().getString(R.string.need_internet), screen.getText());

        network(connected);
        runBackground();
        assertEquals(ALL, rows());
    }

    @Test
    public void offlineStartShowsTheStoredView() throws Exception {
        start();
        mark(5);
        // Switches to favorites; this stored view is what the offline restart must show.
        select(main().toolbar, R.id.action_toggle_view);

        newProcess();
        network(null);
        start();
        assertEquals("Favorites", main().getSupportActionBar().getTitle());
        assertEquals(List.of("5 Light of the world"), rows());
    }

    @Test
    public void errorReportReachesTheServerAndIsDroppedWithoutIt() {
        new ErrorReport().execute("report");
        runBackground();
        assertEquals("report", SongServer.reports.poll());

        // The second report has nowhere to go; the test passes as long as execute raises nothing.
        server.stop(0);
        new ErrorReport().execute("lost");
        runBackground();
    }

    @Test
    public void upgradeOpensTheStartScreenOnce() throws Exception {
        Intent intent = shadowOf(start(UpgradedBook.class)).getNextStartedActivity();
        assertEquals(Start.class.getName(), intent.getComponent().getClassName());
        assertTrue(SongServer.reports.poll().contains("\n Upgrade from 0\n"));
        Robolectric.buildActivity(Start.class, intent).setup();

        // After a restart, the start screen must not open again.
        newProcess();
        assertNull(shadowOf(start(UpgradedBook.class)).getNextStartedActivity());
    }
}
