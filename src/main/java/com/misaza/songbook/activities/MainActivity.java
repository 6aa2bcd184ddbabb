/*
 * Runs the main screen of a hymn book: it lists songs from a local SQLite store through
 * SongFacade, syncs them from a server with JsonTask, and filters the list as the user types.
 * onCreate opens the database once per process, guarded by the static inited flag. It then runs
 * test() to count the rows in song, t_song and f_song, and either downloads, shows a need-internet
 * screen or loads the stored list. Typed text goes through the TextWatcher into the static filter,
 * and createMy/createMy2 then rebuild the shared items list that MyAdapter renders. When the index
 * tables are usable (newAPI), search goes to sf.findSongs; otherwise it scans in memory while
 * FTSTask loads full song data in the background. The fields are static so that the loaded lists,
 * filter and dialog state carry over when the activity is recreated.
 */
package com.misaza.songbook.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misaza.songbook.R;
import com.misaza.songbook.db.Song;
import com.misaza.songbook.db.SongBookDB;
import com.misaza.songbook.db.SongFacade;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * The defaults in getSongBookId, showOnStart, getVersion and getSongCount are the only
 * book-specific inputs; the rest of the class reads them instead of constants.
 */
public class MainActivity extends SongBookActivity {
    public ListView mainListView;

    /**
     * This is the same list object MyAdapter wraps, so clearing and refilling it and then calling
     * updateListView changes what is shown without a new adapter.
     */
    static List<Song> items;
    /**
     * 0 means no sync has started, 1 means a JsonTask is running so onResume shows its dialog
     * again, and 2 means the sync has finished.
     */
    public static int updateRan = 0;
    /**
     * Holds the last search text after the watcher collapses spaces and trims it; the in-memory
     * search also lower-cases it in place.
     */
    private static String filter = "";
    /**
     * Full song list, loaded once by loadData and later replaced by FTSTask with the
     * sf.getAll(true) result.
     */
    static List<Song> songs;
    static List<Song> favSongs;
    static SongFacade sf;
    static ProgressDialog pd;
    /**
     * Set by FTSTask once songs holds the getAll(true) result; only then does the in-memory search
     * look into item.getData().
     */
    static boolean songsF = false;
    static boolean favSongsF = false;
    /**
     * A filter longer than this (8 characters or more) switches to body-text search on its own.
     */
    static int minLengthForFTS = 7;
    /**
     * The watcher sets this when the filter shrinks, and each in-memory scan clears it so the next
     * keystroke narrows the current results.
     */
    static boolean reset = true;//whether search should start with full list, or previous
    /**
     * Body-text search flag: turned on by filter length or by tapping the placeholder row, and
     * turned off by every text change.
     */
    static boolean fts = false;
    /**
     * createMy2 clears this on each call, and MyAdapter reads it to choose between the display
     * title and the plain title.
     */
    static boolean textSearch = false;//if show full versions vs first titles
    /**
     * True only on Lollipop or later while Settings.getRunOld() is not 1, meaning t_song and
     * f_song can answer searches.
     */
    static boolean newAPI = false;
    /**
     * Progress of FTSTask: 0 not started, 1 started, 2 favorites loaded, 3 songs loaded, 4
     * rerunning search, 5 done. loadView starts a new task only at 0, or at 0 or 5 for favorites.
     */
    static int FTSTaskState = 0;
    /**
     * Set at the end of onCreate; later creations in the same process skip opening the database,
     * creating items and syncing.
     */
    static boolean inited = false;
    /**
     * Requested orientation saved by blockRotation and put back by releaseRotation.
     */
    int systemOrientation;
    boolean allSongs = false;
    boolean allIndexed = false;
    /**
     * Row counts of song, t_song and f_song from test(); -1 means not measured, and reports print
     * them as s/t/f.
     */
    int s_count = -1;
    int t_s_count = -1;
    int f_s_count = -1;

    /**
     * set what book this is
     */
    public int getSongBookId() {
        // Sent as hymnalId in the sync request.
        return 1;//Default
    }

    /**
     * whether to report the start state, and show the start screen on a new version
     * @return true if show
     */
    public boolean showOnStart() {
        // While false, onCreate skips the version check, the Start screen and the
        // incomplete-download report.
        return false;
    }

    /**
     * Shows version to refer to, used for informing new version information
     * @return int version
     */
    public int getVersion() {
        // Compared with Settings.getFirstStart(); a difference opens the Start screen once and
        // stores this value.
        return 1;//Default
    }

    /**
     * Returns number of songs that the song book we
     * are downloading should have
     * @return int
     */
    public int getSongCount() {
        // test() treats a song table with fewer rows than this as incomplete, and
        // createAFullReport uses the same test to decide between a full resync and a fallback.
        return 1000;//Default
    }

    /**
     * Creates the shared dialog lazily; JsonTask, FTSTask and the search all reuse this one
     * instance until onDestroy clears it.
     */
    public ProgressDialog getPd() {
        if(pd == null) {
            pd = new ProgressDialog(this);
        }
        return pd;
    }

    /**
     * Sets allSongs when the song table has at least getSongCount() rows. On Lollipop or later it
     * also requires both index tables to reach that count, otherwise it forces the in-memory
     * search through runOld. Example with 1000 expected: song 1000, t_song 950 gives allSongs
     * true, allIndexed false and runOld 1.
     */
    void test(){
        try {
            TableTestInfo t1 = sf.tableTest("song");
            s_count = t1.getCount();

            if (t1.getCount() < this.getSongCount()) {
                allSongs = false;
                allIndexed = false;
            } else {
                allSongs = true;
                //check indexes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TableTestInfo t2 = sf.tableTest("t_song");
                    TableTestInfo t3 = sf.tableTest("f_song");
                    t_s_count = t2.getCount();
                    f_s_count = t3.getCount();

                    if (t2.getCount() < this.getSongCount() || t3.getCount() < this.getSongCount()) {
                        allIndexed = false;
                        Settings.setRunOld(1);
                        newAPI = false;
                    } else {
                        allIndexed = true;
                    }
                }
            }
        } catch (Exception e){
            // The failure is reported in the background and not rethrown, so onCreate carries on
            // with whatever flags were already set.
            new ErrorReport().execute(Settings.getUuid() + "\n" +
                    "error in test()\n" + e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before every other Settings call in this class.
        Settings.init(this);
        Settings.getUuid();//just initialize so when error there is an uuid
        // The database helper and facade are built only on the first creation; sf is static, so
        // later instances reuse the open facade.
        if(!inited){
            SongBookDB dbHelper = new SongBookDB(this);//optimize
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            sf = new SongFacade(db);
        }

        // Must run before newAPI is computed below, because it can set runOld, and its allSongs
        // result chooses between a full and an incremental sync.
        test();//call before real stuff starts

        //if new version, or never downloaded all
        if(showOnStart()) {
            // The new version is stored before the Start screen opens, so that screen appears only
            // once per version.
            if (Settings.getFirstStart() != this.getVersion()) {
                new ErrorReport().execute(Settings.getUuid() + "\n Upgrade from " + Settings.getFirstStart()+  //Report to server what version was upgraded
                        "\n Counts: " + s_count + "/" + t_s_count + "/" + f_s_count);

                Settings.setFirstStart(this.getVersion());

                Intent intent = new Intent(this, Start.class);
                this.startActivity(intent);
            } else if (allSongs == false) {
                new ErrorReport().execute(Settings.getUuid() + "\n Not downloaded all\n Counts: " + s_count + "/" + t_s_count + "/" + f_s_count + "\n Network " + this.isNetworkAvailable());

            }
        }

        // Recomputed on every creation, after test(), so a runOld value set there overrides the
        // API level.
        newAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if(Settings.getRunOld()==1)
            newAPI = false;

        super.onCreate(savedInstanceState);

        // Keeps the screen awake while the list or a hymn is being read.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Later instances reuse the static list, so the adapter below shows what was already
        // loaded.
        if(!inited)
            items = new ArrayList<Song>();

        mainListView = (ListView) findViewById(R.id.list);
        mainListView.setAdapter(new MyAdapter(this, android.R.layout.simple_expandable_list_item_1, R.id.textView2, items));

        listClickListener();

        // Only the first creation in a process decides between syncing, the offline list and the
        // need-internet screen.
        if(!inited) {
            bypassOnKeyDown = false;
            if (isNetworkAvailable()) {
                // With all songs present it asks only for changes since the last sync; otherwise
                // JsonTask(true) downloads everything from time 0.
                if (allSongs)
                    new JsonTask().execute();
                else
                    new JsonTask(true).execute();
            } else {
                // A lastRun of 0 means nothing was ever synced, so there is nothing to list; the
                // wait task calls reloadView after 5 seconds. The early return leaves inited
                // false, so the next creation tries again.
                if (Settings.getLastRun() == 0) {
                    setContentView(R.layout.activity_need_internet);
                    bypassOnKeyDown = true;
                    WaitTask wt = new WaitTask(5000);
                    wt.execute("reload");
                    return;
                } else {
                    // Offline but synced before: the last chosen view is shown from the local
                    // data.
                    if (Settings.getLastView() == 1)
                        loadView(true);
                    else
                        loadView();
                }
            }
        }

        setupSettingClickOff();
        setupFilterListener();

        inited = true;
    }

    /**
     * When settingLayout is visible, a tap on the list only hides it. Returning true consumes that
     * up event, so the same tap does not also count as an item click.
     */
    public void setupSettingClickOff(){
        View myView = findViewById(R.id.list);
        myView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                boolean returner = false;
                switch (action) {
                    case (MotionEvent.ACTION_UP) :
                        LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);
                        if(settingLL.getVisibility() == View.VISIBLE) {
                            settingLL.setVisibility(View.GONE);
                            returner = true;
                        }
                        break;
                    case (MotionEvent.ACTION_DOWN) :
                    case (MotionEvent.ACTION_MOVE) :
                    case (MotionEvent.ACTION_CANCEL):
                    case (MotionEvent.ACTION_OUTSIDE):
                    default :
                        break;
                }
                return returner;
            }
        });
    }

    public void loadView() {
        loadView(false);
    }

    /**
     * Stores the chosen view in Settings (1 favorites, 0 all), loads its list, sets the title and
     * rebuilds the rows. With newAPI, favorites are reread every time. The in-memory path loads
     * only when no FTSTask is running, and then starts one to load the full data.
     */
    public void loadView(Boolean fav) {
        if(fav) {
            Settings.setLastView(1);

            if (newAPI) {
                favSongs = sf.getAllFavorite();
            } else {
                if (FTSTaskState == 0 || FTSTaskState == 5) {
                    //if I turn to favorite, load one of these
                    favSongs = sf.getAllFavorite();
                    FTSTask ftst = new FTSTask();
                    ftst.execute();
                }
            }
        } else {
            Settings.setLastView(0);
            if (newAPI) {
                loadData();
            } else {
                // State 0 only, so the full list and its background load happen once per process.
                if (FTSTaskState == 0) {
                    loadData();
                    FTSTask ftst = new FTSTask();
                    ftst.execute();
                }
            }
        }

        // The title follows the lastView value stored just above.
        getSupportActionBar().setTitle(Settings.getLastView() == 1 ? getResources().getString(R.string.favorites) : getResources().getString(R.string.all_hymns));

        mainListView = (ListView) findViewById(R.id.list);
        createMy();
    }

    /**
     * Loads all songs only when none are loaded, so it never replaces the full-data list that
     * FTSTask put in place.
     */
    public void loadData() {
        if(songs == null)
            songs = sf.getAll();
    }

    @Override
    public void resizeFont() {
        createMy();
    }

    /**
     * Any failure while building the list is reported. Online, it starts a resync: a full one when
     * the song table is short, and always with the indexes rebuilt. Offline, it shows a
     * dismissable message.
     */
    public void createMy() {
        try {
            createMy2();
        } catch (Exception e) {
            boolean allDownloaded = this.createAFullReport(e);

            if(isNetworkAvailable()) {
                new JsonTask(!allDownloaded, true).execute();
            } else{
                pd = getPd();
                pd.setMessage("There was an error on your device. " +
                        "Please contact developer@songbook.example and let us know.");
                pd.setCancelable(true);
                pd.show();
            }
        }
    }

    /**
     * Sends three reports (table details, settings values, stack trace). Returns true when the
     * song table already holds getSongCount() rows, meaning the songs are present and the failure
     * lies elsewhere.
     */
    boolean createAFullReport(Exception e) {
        boolean returner = false;
        TableTestInfo t1 = sf.tableTest("song");
        TableTestInfo t2 = sf.tableTest("t_song");
        TableTestInfo t3 = sf.tableTest("f_song");

        new ErrorReport().execute(Settings.getUuid() + "\n " + t1.getString() + t2.getString() + t3.getString());
        new ErrorReport().execute(Settings.getUuid() + "\n version-" + Settings.getFirstStart() + " view-" + Settings.getLastView() + " lastRun-" + Settings.getLastRun() + " runOld-" + Settings.getRunOld());

        StringBuilder sb = new StringBuilder("");
        // One stack frame per line, so the report reads top to bottom.
        for(int i = 0; i < e.getStackTrace().length ; i++) sb.append(" \n " + e.getStackTrace()[i].toString());

        new ErrorReport().execute(Settings.getUuid() + "\n " + e.toString() + "  " + "---\n---  " + sb.toString());

        if (t1.getCount() >= this.getSongCount())
            returner = true;

        return returner;
    }

    /**
     * Rebuilds items from filter in one of three ways: an empty filter shows the whole current
     * list, a positive number matches song numbers by prefix, and anything else runs a text
     * search.
     */
    public void createMy2() throws Exception {
        textSearch = false;

        if(!filter.equals("")) {
            Boolean b = true;

            int x = 0;
            try {
                x = Integer.parseInt(filter);
            } catch (NumberFormatException e) {
                b = false;
            }

            // Prefix match on the number: "12" keeps 12, 120 to 129 and so on. "0" or "-5" parse
            // but fail x > 0, so they fall through to the text search.
            if (b && x > 0) {
                items.clear();
                for (Song item : (Settings.getLastView() == 1) ? favSongs : songs) {
                    if (("" + item.getNumber()).startsWith(x + ""))
                        items.add(item);
                }
                updateListView();
            } else {
                // The first time the length threshold is crossed, reset makes the body search
                // start from the full list and not from the title-only matches now in items.
                if(filter.length() > minLengthForFTS) {//if number letters more than...
                    if(fts == false)
                        reset = true;//its first time fts fired, reset so search from beginning
                    fts = true;//used for first line search and for Sql
                }
                textSearch = true;

                if(newAPI) {
                    items.clear();

                    try {
                        // The index tables answer both favorites and all-songs searches; fts
                        // selects the body-text variant.
                        items.addAll(sf.findSongs(filter, Settings.getLastView() == 1, fts));
                    } catch (Exception e){
                        // When songs are missing, the throw reaches createMy, which starts a full
                        // resync. Otherwise the in-memory path becomes permanent through runOld
                        // and the search is rerun with it.
                        boolean allDownloaded = this.createAFullReport(e);
                        if(!allDownloaded)
                            throw new Exception("failed to download all songs");
                        else{
                            newAPI = false;
                            Settings.setRunOld(1);
                            this.createMy();
                            return;
                        }
                    }

                    // Until body search is on, a placeholder row with number 0 is appended;
                    // tapping it turns body search on, and the adapter shows no number for it.
                    if(!fts) {
                        Song s = new Song();
                        s.setTitle("<h3>" + getResources().getString(R.string.show_its) + "</h3>");
                        s.setNumber(0);
                        items.add(s);
                    }
                    updateListView();
                }else{
                    // Matches are ranked into three groups: title starts with the filter, a later
                    // title word starts with it, or the body text contains it.
                    List<Song> items1 = new ArrayList<Song>();
                    List<Song> items2 = new ArrayList<Song>();
                    List<Song> items3 = new ArrayList<Song>();

                    long start = System.nanoTime();
                    // Lower-cased to match the lower-cased titles and data; the stored filter
                    // changes too, so later comparisons see this form.
                    filter = filter.toLowerCase().trim();

                    // With reset, the base list is searched; otherwise the previous results, which
                    // works because a longer filter can only match a subset. Rows numbered 0 (the
                    // placeholder) are skipped.
                    for (Song item : reset ? ((Settings.getLastView() == 1) ? favSongs : songs) : items) {
                        if (item.getNumber() != 0) {
                            // The leading space finds word starts: for title "Amazing Grace", "
                            // amazing grace".indexOf(" gr") is 8, so it goes to the second group,
                            // and " am" gives 0, so the first.
                            int index = (" " + item.getTitle().toLowerCase()).indexOf(" " + filter);//check which weight
                            if (index == 0) {
                                // Bolds the first case-insensitive match and keeps its original
                                // letters through $1; Pattern.quote makes the filter's characters
                                // literal.
                                item.setDiplayTitle(item.getTitle().replaceFirst("(?i)(" + Pattern.quote(filter) + ")", "<b>$1</b>"));//optimize by filling when its created and put it in a different variable

                                items1.add(item);
                            } else if (index > 0) {
                                // The space inside the pattern puts the bold on the word start
                                // found above and not on an earlier mid-word match.
                                item.setDiplayTitle(item.getTitle().replaceFirst("(?i) (" + Pattern.quote(filter) + ")", " <b>$1</b>"));
                                items2.add(item);
                            }
                            else if (songsF && fts) {
                                int i = item.getData().toLowerCase().indexOf(" " + filter);
                                // The snippet spans 60 characters either side of the match,
                                // clamped to the data: a match at 100 with an 8-letter filter
                                // gives substring(40, 168). A hit is kept only when i is positive.
                                int from = i - 60;
                                if (from < 0) from = 0;
                                int to = filter.length() + i + 60;
                                if (to > item.getData().length()) to = item.getData().length();

                                if (i > 0) {
                                    // quoteReplacement stops a $ or backslash in the filter from
                                    // being read as a group reference.
                                    item.setDiplayTitle(item.getTitle() + "<br/><small>..." + item.getData().substring(from, to).replaceFirst("(?i) " + Pattern.quote(filter), Matcher.quoteReplacement(" <b>" + filter + "</b>")) + "...</small>");
                                    items3.add(item);
                                }
                            }
                        }
                    }
                    reset = false;

                    // Body search was asked for before the full data loaded. reset stays true so
                    // the rerun scans the full list; the blocking dialog stays until FTSTask
                    // finishes, reruns the search and dismisses it.
                    if(fts && !songsF) {
                        reset = true;
                        pd = getPd();
                        pd.setMessage(getResources().getString(R.string.searching_please_wait));
                        pd.setCancelable(false);
                        pd.show();

                        // A new load starts only if none has run; otherwise the running task is
                        // relied on to rerun the search.
                        if (FTSTaskState == 0) {
                            this.loadData();
                            FTSTask ftst = new FTSTask();
                            ftst.execute();
                        }
                    }

                    long end = System.nanoTime();
                    System.out.println(end - start);

                    // items is refilled in rank order: title starts, then word starts, then body
                    // matches.
                    items.clear();
                    items.addAll(items1);
                    items.addAll(items2);
                    items.addAll(items3);

                    if(!fts) {
                        Song s = new Song();
                        s.setTitle("<h3>" + getResources().getString(R.string.show_its) + "</h3>");
                        s.setNumber(0);
                        items.add(s);
                    }

                    updateListView();
                }
            }
        } else { //empty filter
            // Nothing is shown until the chosen list has been loaded.
            if (((Settings.getLastView() == 1) ? favSongs : songs) != null) {
                items.clear();
                items.addAll((Settings.getLastView() == 1) ? favSongs : songs);

                updateListView();
            }
        }
    }

    private void listClickListener() {
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // on click of the item, that we need to show more hymn numbers

                final Intent intent = new Intent(MainActivity.this, Hymn.class);
                final Song song = (Song) parent.getItemAtPosition(position);
                // Placeholder row: body search from the full list. With the index tables or loaded
                // data, it searches at once; otherwise the dialog waits for FTSTask, which reruns
                // the search.
                if(song.getNumber() == 0){
                    fts = true;
                    reset = true;

                    if (newAPI){
                        createMy();
                    }else{
                        if(songsF) {
                            createMy();
                        }else {
                            pd = getPd();
                            pd.setMessage(getResources().getString(R.string.searching_please_wait));
                            pd.setCancelable(false);
                            pd.show();

                            if (FTSTaskState == 0) {
                                loadData();
                                FTSTask ftst = new FTSTask();
                                ftst.execute();
                            }
                        }
                    }

                }else {
                    // A real song opens the Hymn screen with its number.
                    intent.putExtra("hymn", song.getNumber());

                    if (Settings.getLastView() == 1) {
                        // Hands Hymn the favorites' numbers in list order and the tapped one's
                        // position: favorites 5, 12, 40 with 12 tapped give favs [5, 12, 40] and
                        // pos 1.
                        int numbers[] = new int[favSongs.size()];

                        int i = 0;
                        for (Song s : favSongs) {
                            if (song.getNumber().intValue() == s.getNumber().intValue())//catch which position is this
                                intent.putExtra("pos", i);
                            numbers[i++] = s.getNumber();
                        }
                        intent.putExtra("favs", numbers);
                        intent.putExtra("fav", true);
                    } else {
                        intent.putExtra("fav", false);
                        // maxNum is the total number of loaded songs.
                        intent.putExtra("maxNum", songs.size());
                    }

                    MainActivity.this.startActivityForResult(intent, 2010);
                }
            }
        });
    }

    /**
     * Shows the sync dialog again if a sync is running, since onPause dismissed it. It applies a
     * theme change, runs settings unless the need-internet screen is up, and reloads favorites so
     * their flags match the database.
     */
    @Override
    protected void onResume() {
        if (updateRan == 1) getPd().show();

        if(Settings.getTheme() != this.theme){
            this.themeChanger();
        }

        if(!bypassOnKeyDown){
            this.settings();
        }

        if (Settings.getLastView() == 1)
            loadView(true);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismissed before the window goes away; onResume shows it again while updateRan is 1.
        if (pd != null && pd.isShowing()) pd.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        pd = null;//the dialog belongs to this screen, a new one makes its own
        super.onDestroy();
    }

    /**
     * Downloads songs changed since the last sync, inserts or updates them, rebuilds the search
     * indexes and records the sync time. forceResync asks from time 0; forceReIndex rebuilds the
     * indexes even when nothing changed.
     */
    private class JsonTask extends AsyncTask<String, String, String> {
        boolean forceResync = false;
        boolean forceReIndex = false;
        /**
         * Seconds since the epoch when the download started; onPostExecute stores it as lastRun,
         * so the next sync asks from this point.
         */
        int runTime = 0;

        public JsonTask() {
        }

        public JsonTask(boolean forceResync) {
            this.forceResync = forceResync;
        }

        public JsonTask(boolean forceResync, boolean forceReIndex) {
            this.forceResync = forceResync;
            this.forceReIndex = forceReIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locking rotation keeps the activity from being recreated mid-task; onPostExecute
            // releases it.
            blockRotation();

            pd = getPd();
            pd.setMessage(getResources().getString(R.string.downloading_hymns));
            pd.setCancelable(false);
            pd.show();
            // Tells onResume that a sync is in progress.
            updateRan = 1;
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            try {
                int time = Settings.getLastRun();

                // Time 0 asks the server for every song.
                if(forceResync) time = 0;

                // Taken before the request, so changes made during the download are fetched by the
                // next sync.
                runTime = (int) (new Date().getTime()/1000);

                // lastRun is kept in seconds and the query takes milliseconds; multiplying by
                // 1000L as a long avoids int overflow, since 1,500,000,000 × 1000 exceeds the int
                // range.
                URL url = new URL("http://app.songbook.example:8880/api/appSong/v2?hymnalId=" + getSongBookId() + "&time=" + time*1000L);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                connection.connect();

                InputStream stream = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                // The whole response is read into memory and then parsed as one JSON array with
                // one song string per element.
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }


                JSONArray jArray = new JSONArray(buffer.toString());
                int count = jArray.length();
                for (int i=0; i < count; i++) {
                    // A song found by id is updated with its stored favorite flag kept; otherwise
                    // it is inserted.
                    Song song = SongFacade.stringToSong(jArray.getString(i));
                    Song s = sf.get(song.getId());
                    if(s == null) { // if song is not in DB, insert
                        sf.create(song);
                    } else { // if song is in DB, update it, but keep isFavorite data
                        song.setFavorite(s.getFavorite());
                        sf.edit(song);
                    }

                    // Sent from the background thread; onProgressUpdate shows it on the UI thread.
                    publishProgress(i + " " + getResources().getString(R.string.of) + " " + count + " " + getResources().getString(R.string.updates_done));
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    try {
                        // Indexes are rebuilt when forced, when any song changed, or when the last
                        // run fell back to the in-memory search; success turns the index search
                        // back on.
                        if(forceReIndex || count > 0 || Settings.getRunOld() == 1) {
                            publishProgress(getResources().getString(R.string.creating_index));

                            sf.createTVT();
                            sf.createFVT();
                            Settings.setRunOld(0);
                            newAPI = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Settings.setRunOld(1);
                        newAPI = false;
                        //check if all songs are there
                        createAFullReport(e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                runTime = Settings.getLastRun();//a failed download keeps the last sync time
                createAFullReport(e);
                return null;
            } finally {
                // Runs on success and on failure, so the connection is always released.
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... params) {
            super.onProgressUpdate(params);
            // pd may be null here if onDestroy has already cleared it.
            if(pd != null)
                pd.setMessage(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Recounts the tables after the sync. The report is best effort, and its errors
                // are swallowed so the rest of the method still runs.
                test();
                // lastRun is read before it is overwritten below, so "First" can still be told
                // apart.
                if (Settings.getLastRun() == 0 || forceResync)//if first run or forced resync, create a report of the counts
                    new ErrorReport().execute(Settings.getUuid() + "\n " + ((Settings.getLastRun() == 0) ? "First" : "Force Resync") + " download " +
                            "\n Counts: " + s_count + "/" + t_s_count + "/" + f_s_count);
            }catch (Exception e){}

            Settings.setLastRun(runTime);

            if (pd != null && pd.isShowing()) pd.dismiss();
            // Tells onResume the sync is over, so it no longer shows the dialog.
            updateRan = 2;

            // Rebuilds the current view from the new data.
            if (Settings.getLastView() == 1)
                loadView(true);
            else
                loadView();

            releaseRotation();//just to be sure
        }
    }

    /**
     * Loads the full song data for the in-memory body search. The background step reloads
     * favorites when they are shown and all songs once, setting the loaded flags. On completion it
     * reruns the search if body search is wanted, then dismisses any waiting dialog; FTSTaskState
     * follows each step.
     */
    private class FTSTask extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FTSTaskState = 1;

            blockRotation();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            // With the index search on, nothing is loaded, but onPostExecute still runs.
            if(!newAPI)
            try {
                if (Settings.getLastView() == 1) {
                    favSongs = sf.getAllFavorite(true);
                    FTSTaskState = 2;
                    favSongsF = true;
                }

                if(songsF == false) {
                    songs = sf.getAll(true);
                    FTSTaskState = 3;
                    songsF = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            FTSTaskState = 4;
            // The search is rerun only when body search is on or the filter is long enough to turn
            // it on.
            if(fts || filter.length() > minLengthForFTS)//when fts has really started give results
                createMy();
            if(pd != null && pd.isShowing()) pd.dismiss();

            FTSTaskState = 5;

            releaseRotation();
        }
    }

    /**
     * Builds each row from list_item: a number column 2 points smaller than the title, and a title
     * rendered as HTML.
     */
    private class MyAdapter extends ArrayAdapter<Song> {

        public MyAdapter(Context context, int resource, int textViewResourceId, List<Song> objects) {
            super(context, resource, textViewResourceId, objects);
            // Points items at the list this adapter wraps, so changes to items show up on
            // notifyDataSetChanged.
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View row = inflater.inflate(R.layout.list_item, parent, false);
            TextView tv = (TextView) row.findViewById(R.id.textView1);
            tv.setTextSize(Settings.getListFontSize() - 2);

            Song s = getItem(position);
            // The placeholder row (number 0) shows an empty number column.
            if(s.getNumber() == 0)
                tv.setText("");//this is first line
            else
                tv.setText("" + s.getNumber());

            TextView tv1 = (TextView) row.findViewById(R.id.textView2);
            tv1.setTextSize(Settings.getListFontSize());
            // Search results show the display title with bold and snippet; otherwise the plain
            // title. Both go through Html.fromHtml, so the placeholder's h3 shows as a heading.
            tv1.setText(Html.fromHtml(textSearch ? s.getDiplayTitle() : s.getTitle()));

            return row;
        }
    }

    private void updateListView() {
        ((MyAdapter) mainListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Clearing the field fires the watcher with an empty filter, which brings back the whole list.
     */
    public void clearSearch() {
        ((EditText) findViewById(R.id.filter)).getText().clear();
    }

    /**
     * Locks the screen to its current physical rotation: 90 maps to landscape, 180 to reverse
     * portrait, 270 to reverse landscape, anything else to portrait. The previous request is saved
     * first.
     */
    void blockRotation(){

        final int rotation = getWindowManager().getDefaultDisplay().getRotation();

        systemOrientation = this.getRequestedOrientation();

        switch (rotation) {

            case Surface.ROTATION_90:

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                break;

            case Surface.ROTATION_180:

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                break;

            case Surface.ROTATION_270:

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                break;

            default:

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                break;

        }
    }

    void releaseRotation(){
        this.setRequestedOrientation(systemOrientation);
    }

    /**
     * True when an active network reports connected; the server itself is not contacted.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void setupFilterListener(){
        final EditText filterIn = (EditText) findViewById(R.id.filter);
        filterIn.clearFocus();

        // Restored before the listener is attached below, so putting the saved text back does not
        // start a search.
        if(!filter.isEmpty())
            filterIn.setText(filter);

        filterIn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                // Collapses runs of spaces and trims, so "  amazing   grace " becomes "amazing
                // grace"; an edit that leaves the normalized text unchanged does nothing.
                String newFilter = etd.toString().replaceAll("[ ]+", " ").trim();
                if(!filter.equals(newFilter)) {
                    // reset only if filter shrinks
                    if(filter.length() > newFilter.length())
                        reset = true;
                    // Each edit returns to title search until the length threshold or the
                    // placeholder turns body search on again.
                    fts = false;
                    filter = newFilter;

                    // Searching waits until the all-songs list has been loaded.
                    if(songs != null) {
                        createMy();
                    }
                    mainListView.scrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Sleeps for the given milliseconds in the background, then acts on the string passed to
     * execute; "reload" calls reloadView. Rotation stays locked during the wait.
     */
    private class WaitTask extends AsyncTask<String, String, String> {
        int ms = 1;

        public WaitTask(int ms){
            this.ms = ms;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blockRotation();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Hands the requested action to onPostExecute.
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            releaseRotation();
            switch (result) {
                case "reload": reloadView(); break;
                default:break;
            }
        }
    }
}
