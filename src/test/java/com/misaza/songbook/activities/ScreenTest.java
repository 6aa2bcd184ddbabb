/*
 * Sets up Robolectric screen tests of MainActivity. Before each test it copies the song data into
 * a temporary file, starts SongServer on it, clears the received error reports, routes every
 * AsyncTask into the background queue and resets MainActivity's statics. Tests then start the
 * activity, drive it with select, type and mark, and read the list through rows and row. Each step
 * that drives the activity ends in runBackground, so queued tasks and main-looper messages have
 * settled before a test asserts anything.
 */
package com.misaza.songbook.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.misaza.songbook.R;
import com.misaza.songbook.db.Song;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SongServer;

/**
 * Starts MainActivity under Robolectric against the song server stand-in, serving a copy of
 * stubs/songs.tsv. Background tasks wait in a queue until runBackground runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds the work that AsyncTask was given, in FIFO order, so that it runs on the test thread
     * only when runBackground polls it.
     */
    final Queue<Runnable> background = new ArrayDeque<>();
    /**
     * A fresh copy for each test, so a test may rewrite it to change the server's next answer
     * without touching stubs/songs.tsv.
     */
    Path data;
    HttpServer server;
    /**
     * Set by start, so main() throws NullPointerException if it is called before any start.
     */
    ActivityController<? extends MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        data = folder.newFile().toPath();
        // newFile has already created the empty file, so without REPLACE_EXISTING Files.copy
        // throws FileAlreadyExistsException.
        Files.copy(Path.of("stubs/songs.tsv"), data, StandardCopyOption.REPLACE_EXISTING);
        server = SongServer.start(data);
        // reports is static and outlives each server, so it is cleared to hold only this test's
        // reports.
        SongServer.reports.clear();
        // Installed before any activity starts, so every task the activity executes is queued
        // rather than run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        newProcess();
    }

    @After
    public void stopServer() {
        // Frees port 8880 so that the next test's start can bind it again.
        server.stop(0);
    }

    /** MainActivity's statics as in a new process. */
    static void newProcess() throws ReflectiveOperationException {
        MainActivity.inited = false;
        MainActivity.songs = null;
        MainActivity.favSongs = null;
        MainActivity.songsF = false;
        MainActivity.favSongsF = false;
        MainActivity.FTSTaskState = 0;
        MainActivity.fts = false;
        MainActivity.reset = true;
        MainActivity.updateRan = 0;
        MainActivity.pd = null;
        // The field is private, so it is set by reflection; if it is renamed, getDeclaredField
        // throws and every test fails in setup.
        Field filter = MainActivity.class.getDeclaredField("filter");
        filter.setAccessible(true);
        filter.set(null, "");
    }

    /** Sets the active network, null for none, and returns the one before. */
    static NetworkInfo network(NetworkInfo network) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returned so that a test can put the earlier network back when it is done; null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(network);
        return before;
    }

    MainActivity start() {
        return start(MainActivity.class);
    }

    <T extends MainActivity> T start(Class<T> activity) {
        // setup() runs create, start, resume and visible, and tasks begun there only queue, so
        // runBackground runs them next.
        controller = Robolectric.buildActivity(activity).setup();
        runBackground();
        return activity.cast(controller.get());
    }

    MainActivity main() {
        return controller.get();
    }

    void runBackground() {
        // Each pass idles the main looper, then polls one task and runs it. Idling first lets the
        // messages posted by the last task run, and any tasks they start join the queue. The loop
        // returns only when the looper is idle and the queue is empty.
        for (Runnable task; ; task.run()) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((task = background.poll()) == null)
                return;
        }
    }

    void select(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
        runBackground();
    }

    void type(String text) {
        ((EditText) main().findViewById(R.id.filter)).setText(text);
        runBackground();
    }

    /** The rows as the list shows them: number, a space, the title. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) main().findViewById(R.id.list)).getCount(); i++) {
            View row = row(i);
            // trim drops the joining space when one text is empty, e.g. "" and "Rest" give "Rest".
            rows.add((((TextView) row.findViewById(R.id.textView1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textView2)).getText()).trim());
        }
        return rows;
    }

    /** Row i as the list's adapter makes it. */
    View row(int i) {
        ListView list = main().findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row, so rows the list has not laid
        // out can be read as well.
        return list.getAdapter().getView(i, null, list);
    }

    void mark(int number) {
        // Looks the song up by hymn number, not by id.
        Song song = MainActivity.sf.getByNumber(number);
        song.setFavorite(true);
        MainActivity.sf.edit(song, true);
    }
}
