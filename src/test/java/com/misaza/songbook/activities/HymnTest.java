/*
 * Drives the hymn screen from the main list. It checks opening a row, the title, tonality and text
 * views, and flings through all hymns and through favorites. It also checks the favorite star,
 * chorus repeat, volume-key text size and the light/dark switch. open follows the intent the main
 * screen starts, so each hymn is reached the way a tap would reach it.
 */
package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.misaza.songbook.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HymnTest extends ScreenTest {
    /**
     * Hymn 1's stored text formatted with the default settings: verse 1, the chorus once, then
     * verse 2 without it.
     */
    static final String MORNING_LIGHT = "1. The morning light is on the hill,\nthe fields are waking, calm and still.\n\n"
            + "Sing, all the earth, a song of praise,\nfor every morning of our days.\n\n"
            + "2. The birds begin their early tune,\nthe dew will vanish well by noon.";
    ActivityController<Hymn> hymnController;

    Hymn open(int row) {
        shadowOf((ListView) main().findViewById(R.id.list)).performItemClick(row);
        // The Hymn is built from the intent the list click started, so it carries the extras the
        // main screen sets.
        hymnController = Robolectric.buildActivity(Hymn.class, shadowOf(main()).getNextStartedActivity()).setup();
        runBackground();
        return hymn();
    }

    Hymn hymn() {
        return hymnController.get();
    }

    String shown(int id) {
        return ((TextView) hymn().findViewById(id)).getText().toString();
    }

    void fling(float dx) {
        // Down, a halfway move and up over 20 ms along y = 300. A dx of -200 is a fast leftward
        // fling (next hymn), and +200 a rightward one (previous hymn).
        long t = SystemClock.uptimeMillis();
        hymn().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        hymn().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300, 0));
        hymn().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
    }

    @Test
    public void openedHymnShowsNumberTitleTonalityAndTextWithTheChorus() {
        start();
        open(0);
        assertEquals("1. Morning light", shown(R.id.hymnTitle));
        assertEquals("C", shown(R.id.hymnTonality));
        assertEquals(MORNING_LIGHT, shown(R.id.hymnText));
    }

    @Test
    public void flingMovesThroughAllHymnsOrThroughFavorites() {
        start();
        open(0);
        fling(-200);
        assertEquals("2. Evening rest", shown(R.id.hymnTitle));
        fling(200);
        // Two backward flings from hymn 2: the first reaches hymn 1, and the second is out of
        // range and leaves it there.
        fling(200);
        assertEquals("1. Morning light", shown(R.id.hymnTitle));

        mark(2);
        mark(5);
        select(main().toolbar, R.id.action_toggle_view);
        // Row 0 of the favorites list is hymn 2. The next favorite is hymn 5, and flinging past
        // the last favorite changes nothing.
        open(0);
        fling(-200);
        assertEquals("5. Light of the world", shown(R.id.hymnTitle));
        fling(-200);
        assertEquals("5. Light of the world", shown(R.id.hymnTitle));
    }

    @Test
    public void starStoresTheMarkAndTheFavoritesViewListsIt() {
        start();
        open(4);
        select(hymn().toolbar, R.id.action_toggle_favorite);
        // The star's title flips once the mark is stored.
        assertEquals("Remove from favorites", hymn().favItem.getTitle());
        hymn().onBackPressed();

        select(main().toolbar, R.id.action_toggle_view);
        assertEquals(List.of("5 Light of the world"), rows());
    }

    @Test
    public void chorusRepeatShowsTheChorusAfterEveryVerse() {
        start();
        open(0);
        select(hymn().toolbar, R.id.action_toggle_chorus_repeat);
        // With repeat on, the chorus also follows verse 2.
        assertEquals(MORNING_LIGHT + "\n\nSing, all the earth, a song of praise,\nfor every morning of our days.",
                shown(R.id.hymnText));
    }

    @Test
    public void volumeKeysResizeTheText() {
        start();
        open(0);
        hymn().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The default size of 20 minus one step.
        assertEquals(19f, ((TextView) hymn().findViewById(R.id.hymnText)).getTextSize(), 0);
    }

    @Test
    public void lightDarkKeepsTheHymnAndTheMainScreenFollows() {
        start();
        open(0);
        fling(-200);
        Hymn light = hymn();
        select(hymn().toolbar, R.id.action_light_dark);
        // The switch recreates the activity, so hymn() is a new instance. The number kept in the
        // intent brings back hymn 2, not the hymn the intent first asked for.
        assertNotSame(light, hymn());
        assertEquals(R.style.BlackTheme, hymn().theme);
        assertEquals("2. Evening rest", shown(R.id.hymnTitle));

        // Pausing and resuming brings the main screen back to the front, where it must show the
        // theme chosen on the hymn screen.
        controller.pause().resume();
        runBackground();
        assertEquals(R.style.BlackTheme, main().theme);
    }
}
