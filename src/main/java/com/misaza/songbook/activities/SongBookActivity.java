/*
 * Shared behaviour of the main screen. It applies the stored theme and inflates the main layout
 * and toolbar. It also handles the menu's settings panel, the light/dark switch and the
 * all/favorites toggle. Subclasses supply loadView, loadView(Boolean) and clearSearch, and may
 * override resizeFont, which the font seek bar and the volume keys call after storing a new size.
 * settings wires the panel's seek bars to Settings and to the window, and must run after the
 * layout is set because it looks up the panel's views.
 */
package com.misaza.songbook.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.misaza.songbook.R;

/**
 * The main screen's base, the sibling of SongBookActivityHymn. While bypassOnKeyDown is set (the
 * need-internet screen, which has none of the list's views), keys and menu leave them alone.
 */
public abstract class SongBookActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * The theme applied in onCreate. themeChanger flips it, so it must match what the activity is
     * showing.
     */
    int theme;
    boolean bypassOnKeyDown = false;

    public abstract void loadView();

    public abstract void loadView(Boolean fav);

    public abstract void clearSearch();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme comes before super.onCreate and setContentView so that the views are inflated
        // with the stored theme.
        theme = Settings.getTheme();
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning false keeps the menu hidden while bypassOnKeyDown is set, since its actions
        // use views that screen lacks.
        return !bypassOnKeyDown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);
            if (settingLL.getVisibility() == View.VISIBLE) {
                settingLL.setVisibility(View.GONE);
            } else {
                settingLL.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.action_light_dark) {
            themeChanger();
        } else if (id == R.id.action_toggle_view) {
            clearSearch();
            // When lastView is 1 the full list is loaded, otherwise the favorites. The search is
            // cleared first so the old query does not carry over to the other list.
            if (Settings.getLastView() == 1) {
                loadView();
            } else {
                loadView(true);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Empty by default; screens with resizable text override it.
     */
    public void resizeFont() {

    }

    public void settings() {
        final SeekBar seekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
        seekBar.setProgress(Settings.getFontSize());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This also fires for programmatic setProgress, so the setProgress in onKeyDown stores
            // the same size again and resizes once more.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                Settings.setFontSize(progress);
                resizeFont();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Manual window brightness is applied only when the system mode is not 1 (automatic).
        // Otherwise the controls are hidden and the window keeps the system brightness.
        if (Settings.getSystemBrightness() != 1) {
            // lp is final because the listener below edits and reapplies this same object.
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // A stored 80 gives 0.81, and 0 gives 0.01, so the window never gets brightness 0.
            lp.screenBrightness = Settings.getBrightness() / 100f + 0.01f;
            getWindow().setAttributes(lp);

            SeekBar seekBar1 = (SeekBar) findViewById(R.id.brightnessSeekBar);
            seekBar1.setVisibility(View.VISIBLE);
            View v = findViewById(R.id.brightnessText);
            v.setVisibility(View.VISIBLE);
            seekBar1.setProgress(Settings.getBrightness());
            seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    Settings.setBrightness(progress);
                    lp.screenBrightness = progress / 100f + 0.01f;
                    getWindow().setAttributes(lp);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            View v = findViewById(R.id.brightnessSeekBar);
            v.setVisibility(View.GONE);
            v = findViewById(R.id.brightnessText);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Only BlackTheme switches to AppTheme; any other value switches to BlackTheme. recreate
     * rebuilds the activity, and its onCreate reads the new theme back from Settings.
     */
    public void themeChanger() {
        if (theme == R.style.BlackTheme) {
            theme = R.style.AppTheme;
        } else {
            theme = R.style.BlackTheme;
        }
        Settings.setTheme(theme);
        reloadView();
    }

    public void reloadView() {
        recreate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While bypassed, every key, including back, takes the default path, because the panel and
        // seek bar are not there.
        if (bypassOnKeyDown) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys change the font size by one and are consumed by returning true, so the
            // system volume is left alone.
            Settings.setFontSize(Settings.getFontSize() + 1);
            SeekBar seekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
            // Setting the progress keeps the seek bar in step with the stored size.
            seekBar.setProgress(Settings.getFontSize());
            resizeFont();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Settings.setFontSize(Settings.getFontSize() - 1);
            SeekBar seekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
            seekBar.setProgress(Settings.getFontSize());
            resizeFont();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);
            // Back first closes an open settings panel; the usual back handling runs only when the
            // panel is already closed.
            if (settingLL.getVisibility() == View.VISIBLE) {
                settingLL.setVisibility(View.GONE);
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
