/*
 * Displays one hymn from the database and lets horizontal flings step to a neighbouring hymn. The
 * current number is written back into the activity's own intent. In favorites mode the position in
 * favs is written back too. Each move therefore continues from the last one, and a recreated
 * screen shows the same hymn. show loads the song through SongFacade and fills the title, tonality
 * and text views, and format turns the stored markup into numbered verses.
 */
package com.misaza.songbook.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.misaza.songbook.R;
import com.misaza.songbook.db.Song;
import com.misaza.songbook.db.SongBookDB;
import com.misaza.songbook.db.SongFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one hymn: number "hymn" of the intent. A horizontal fling moves to the next or previous
 * hymn, 1..maxNum, or through favs from pos when fav is set.
 */
public class Hymn extends SongBookActivityHymn {
    /**
     * Opened on a writable database because setFavorite stores its change through this facade.
     */
    SongFacade sf;
    Song song;
    GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sf = new SongFacade(new SongBookDB(this).getWritableDatabase());
        show(getIntent().getIntExtra("hymn", 1));
        resizeFont();

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are more vertical than horizontal are not handled. A leftward fling
                // has negative velocity and steps forward; a rightward one steps back.
                if (Math.abs(velocityX) <= Math.abs(velocityY))
                    return false;
                move(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the detector before normal dispatch, so a fling is seen even when a
        // child view handles the touch.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * step is +1 or -1. A result out of range returns without changing anything, so flinging past
     * the first or last hymn, or past either end of favs, leaves the screen as it is and skips
     * updateFav.
     */
    void move(int step) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("fav", false)) {
            int[] favs = intent.getIntArrayExtra("favs");
            int pos = intent.getIntExtra("pos", 0) + step;
            if (pos < 0 || pos >= favs.length)
                return;
            // pos is stored back in the intent so the next fling starts from this position.
            intent.putExtra("pos", pos);
            show(favs[pos]);
        } else {
            int number = song.getNumber() + step;
            // The upper bound is maxNum from the intent. It defaults to 1, which allows only hymn
            // 1 when the extra is missing.
            if (number < 1 || number > intent.getIntExtra("maxNum", 1))
                return;
            show(number);
        }
        updateFav();
    }

    void show(int number) {
        // Saving the number first means a recreated activity, for example after a theme switch,
        // reopens this hymn.
        getIntent().putExtra("hymn", number);
        song = sf.getByNumber(number);
        ((TextView) findViewById(R.id.hymnTitle)).setText(song.getNumber() + ". " + song.getTitle());
        ((TextView) findViewById(R.id.hymnTonality)).setText(song.getTonality());
        ((TextView) findViewById(R.id.hymnText)).setText(format(song.getData(), Settings.getRepeatChorus() == 1));
    }

    /**
     * In data, $ starts a verse, # starts the chorus and % ends a line. The chorus follows the
     * first verse, or every verse when repeatChorus is set.
     */
    static String format(String data, boolean repeatChorus) {
        List<String> verses = new ArrayList<>();
        String chorus = null;
        // Splitting before each $ or # keeps the marker at the start of its part, so "$a%b#c$d"
        // gives "$a%b", "#c" and "$d". Non-empty text before the first marker also becomes a
        // verse, and with several # parts the last chorus wins.
        for (String part : data.split("(?=[$#])")) {
            String text = part.replaceFirst("^[$#]", "").replace('%', '\n').trim();
            if (part.startsWith("#"))
                chorus = text;
            else if (!text.isEmpty())
                verses.add(text);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < verses.size(); i++) {
            sb.append(i + 1).append(". ").append(verses.get(i)).append("\n\n");
            // For that data the result is "1. a\nb\n\nc\n\n2. d"; with repeatChorus the chorus
            // also follows verse 2. The final trim drops the trailing blank lines.
            if (chorus != null && (i == 0 || repeatChorus))
                sb.append(chorus).append("\n\n");
        }
        return sb.toString().trim();
    }

    @Override
    public void resizeFont() {
        ((TextView) findViewById(R.id.hymnText)).setTextSize(Settings.getFontSize());
    }

    public boolean isFavorite() {
        return song.getFavorite();
    }

    public void setFavorite(boolean favorite) {
        song.setFavorite(favorite);
        sf.edit(song, true);
    }
}
