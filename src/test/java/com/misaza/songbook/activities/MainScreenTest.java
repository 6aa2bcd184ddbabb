/*
 * Exercises the main list. It checks number filtering and word search over titles and then lyrics,
 * both through the search indexes and in memory. It also checks the favorites toggle, the settings
 * panel's font and brightness controls with the volume and back keys, automatic brightness, and a
 * light/dark theme that persists. assertSearches holds the search expectations so that both search
 * paths must give the same results.
 */
package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misaza.songbook.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends ScreenTest {

    /**
     * The last row of a title search is the "Search in the lyrics" entry; clicking it runs the
     * lyrics search.
     */
    void tapLastRow() {
        ListView list = main().findViewById(R.id.list);
        shadowOf(list).performItemClick(list.getCount() - 1);
        runBackground();
    }

    float rowTextSize() {
        return ((TextView) row(0).findViewById(R.id.textView2)).getTextSize();
    }

    void assertSearches() {
        type("light");
        // Title matches come first, hymn 5 before hymn 1, followed by the entry that extends the
        // search to lyrics.
        assertEquals(List.of("5 Light of the world", "1 Morning light", "Search in the lyrics"), rows());
        // The matched word is wrapped in bold tags in the display title, keeping the title's own
        // capitals.
        assertEquals("<b>Light</b> of the world", MainActivity.items.get(0).getDiplayTitle());
        tapLastRow();
        assertEquals(3, rows().size());
        // The lyrics search adds hymn 4. Its row shows the title, then a line break, "..." and a
        // text excerpt around "autumn light".
        assertTrue(rows().get(2).matches("(?s)4 Harvest song\n\\.\\.\\..*autumn light.*"));
        type("quiet valleys");
        // A phrase found only in lyrics gives hymn 3 as the only row, without the lyrics entry.
        assertTrue(rows().get(0).matches("(?s)3 River of peace\n\\.\\.\\..*quiet valleys.*"));
        assertEquals(1, rows().size());
        type("sing all the earth");
        // The commas in the stored text do not block a match for the plain words.
        assertTrue(rows().get(0).startsWith("1 Morning light\n"));
    }

    @Test
    public void digitsFilterByNumber() {
        start();
        type("5");
        assertEquals(List.of("5 Light of the world"), rows());
    }

    @Test
    public void wordsSearchTitlesThenLyricsThroughTheIndexes() {
        start();
        assertSearches();
    }

    @Test
    public void wordsSearchTitlesThenLyricsInMemoryWhenTheIndexesFail() throws Exception {
        start();
        // Restarting with runOld set and no network takes the path the test's name calls in
        // memory; the same results must come out.
        newProcess();
        Settings.setRunOld(1);
        network(null);
        start();
        assertSearches();
    }

    @Test
    public void favoritesSwitchShowsOnlyFavoritesAndSearchesThem() {
        start();
        mark(5);
        select(main().toolbar, R.id.action_toggle_view);
        assertEquals("Favorites", main().getSupportActionBar().getTitle());
        assertEquals(List.of("5 Light of the world"), rows());
        // In favorites the title search covers only marked hymns and is still followed by the
        // lyrics entry.
        type("light");
        assertEquals(List.of("5 Light of the world", "Search in the lyrics"), rows());

        select(main().toolbar, R.id.action_toggle_view);
        assertEquals("All hymns", main().getSupportActionBar().getTitle());
        assertEquals(6, rows().size());
    }

    @Test
    public void settingsPanelResizesRowsAndSetsBrightness() {
        start();
        select(main().toolbar, R.id.action_settings);
        View panel = main().findViewById(R.id.settingLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((SeekBar) main().findViewById(R.id.fontSizeSeekBar)).setProgress(30);
        // The font seek bar's listener has stored 30 and resized the rows.
        assertEquals(30f, rowTextSize(), 0);
        // Volume up adds one to the stored size, so 30 becomes 31.
        main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(31f, rowTextSize(), 0);

        ((SeekBar) main().findViewById(R.id.brightnessSeekBar)).setProgress(80);
        // Brightness 80 maps to 80 / 100 + 0.01 = 0.81.
        assertEquals(0.81f, main().getWindow().getAttributes().screenBrightness, 0.001);

        // Back with the panel open closes the panel instead of leaving the screen.
        main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void automaticSystemBrightnessHidesTheBrightnessControls() {
        // Mode 1 is automatic brightness, which hides the controls.
        android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        start();
        assertEquals(View.GONE, main().findViewById(R.id.brightnessSeekBar).getVisibility());
        assertEquals(View.GONE, main().findViewById(R.id.brightnessText).getVisibility());
    }

    @Test
    public void lightDarkRecreatesTheScreenInTheOtherThemeAndKeepsIt() throws Exception {
        MainActivity light = start();
        select(main().toolbar, R.id.action_light_dark);
        assertNotSame(light, main());
        assertEquals(R.style.BlackTheme, main().theme);

        // The theme survives a process restart because it is stored in the preferences.
        newProcess();
        start();
        assertEquals(R.style.BlackTheme, main().theme);
    }
}
