/*
 * Sets up a hymn screen: it applies the stored theme before inflating the layout, wires the
 * toolbar and options menu, and builds the font-size and brightness controls in a settings panel
 * that can be shown or hidden. Font size, brightness, theme and chorus repetition are read and
 * written through Settings. Changes to the theme or to chorus repetition take effect by recreating
 * the activity. Several handlers cast this to Hymn to reach its favorite state and sf, so the
 * running instance must be a Hymn. The menu must exist before updateFav is called, since updateFav
 * reads favItem.
 */
package com.misaza.songbook.activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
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

public class SongBookActivityHymn extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Style resource id applied in onCreate; themeChanger compares it against BlackTheme to pick
     * the other style.
     */
    int theme;
    /**
     * Fourth item of the inflated menu, captured in onCreateOptionsMenu; it is null until the menu
     * has been created.
     */
    MenuItem favItem;

    /**
     * Reads an int from the app's default shared preferences, returning defaultValue when the key
     * is absent.
     */
    public int getIntSettings(String key, int defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        return settings.getInt(key, defaultValue);
    }

    public void setIntSettings(String key, int value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // commit writes synchronously before returning; its boolean result is not checked.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views take its attributes.
        theme = Settings.getTheme();
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hymn);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs after setContentView because settings() looks up the seek bars in the inflated
        // layout.
        settings();
    }

    @Override
    public void onBackPressed() {
        // Requires this instance to be a Hymn; its sf is closed before the default back handling
        // finishes the activity.
        Hymn hymnActivity = (Hymn) this;
        hymnActivity.sf.close();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Index 3 is the fourth item in the order of R.menu.main, so reordering that menu changes
        // which item gets the favorite icon and title.
        favItem = menu.getItem(3);
        updateFav();
        return true;
    }

    public void updateFav() {
        checkFav(favItem);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);
            // The same item both opens and closes the settings panel.
            if (settingLL.getVisibility() == View.VISIBLE) {
                settingLL.setVisibility(View.GONE);
            } else {
                settingLL.setVisibility(View.VISIBLE);
            }

        } else if (id == R.id.action_light_dark) {
            themeChanger();
        } else if (id == R.id.action_toggle_favorite) {
            Hymn hymnActivity = (Hymn) this;
            // Flips the stored favorite flag, then refreshes the tapped item's icon and title to
            // match the new state.
            hymnActivity.setFavorite(!hymnActivity.isFavorite());
            checkFav(item);
        } else if (id == R.id.action_toggle_chorus_repeat) {
            // Any value other than 0 counts as on, so a toggle always stores 0 or 1; the activity
            // is then recreated.
            if (Settings.getRepeatChorus() == 0) {
                Settings.setRepeatChorus(1);
            } else {
                Settings.setRepeatChorus(0);
            }
            reloadView();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    void checkFav(MenuItem item) {
        Hymn hymnActivity = (Hymn) this;
        if (hymnActivity.isFavorite()) {
            // From Lollipop on, the drawables are used unchanged; older versions get a yellow
            // SRC_IN color filter, which paints the icon's opaque pixels yellow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                item.setIcon(R.drawable.ic_menu_favorite);
            } else {
                Drawable mIcon = ContextCompat.getDrawable(this, R.drawable.ic_menu_favorite);
                mIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorYellow), PorterDuff.Mode.SRC_IN);
                item.setIcon(mIcon);
            }
            // The title names the action that the next tap performs.
            item.setTitle(R.string.action_remove_from_favorite);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                item.setIcon(R.drawable.ic_menu_not_favorite);
            } else {
                Drawable mIcon = ContextCompat.getDrawable(this, R.drawable.ic_menu_not_favorite);
                mIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorYellow), PorterDuff.Mode.SRC_IN);
                item.setIcon(mIcon);
            }
            item.setTitle(R.string.action_add_to_favorite);
        }
    }

    public void resizeFont() {

    }

    public void settings() {
        final SeekBar seekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
        // The bar starts at the stored size; each later change, whether from the user or from
        // setProgress in onKeyDown, stores the new value and calls resizeFont.
        seekBar.setProgress(Settings.getFontSize());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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

        // Unless the stored flag equals 1, the window gets its own brightness and the brightness
        // controls are shown; otherwise both controls are hidden and the window's brightness is
        // left untouched.
        if (Settings.getSystemBrightness() != 1) {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Maps progress to a fraction plus 0.01: 0 gives 0.01 and 50 gives 0.51, so the value
            // stays above zero.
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
                    // Same mapping as above; setAttributes must be called again for the window to
                    // apply the changed lp.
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

    public void themeChanger() {
        // Toggles between the two styles, stores the choice and recreates the activity so onCreate
        // applies it.
        if (theme == R.style.BlackTheme) {
            theme = R.style.AppTheme;
            Settings.setTheme(theme);
            reloadView();
        } else {
            theme = R.style.BlackTheme;
            Settings.setTheme(theme);
            reloadView();
        }

    }

    public void reloadView() {
        // recreate exists from API 11; on earlier versions the activity is finished and relaunched
        // with its own intent, which rebuilds it under the new settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys step the font size by one and keep the seek bar in step; returning true
        // consumes the key so the system does not handle it.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Settings.setFontSize(Settings.getFontSize() + 1);
            SeekBar seekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
            // setProgress clamps to the bar's range and, if the value changed, fires the listener,
            // which stores the size again and calls resizeFont a second time.
            seekBar.setProgress(Settings.getFontSize());
            resizeFont();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Settings.setFontSize(Settings.getFontSize() - 1);
            SeekBar seekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
            seekBar.setProgress(Settings.getFontSize());
            resizeFont();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open settings panel; only when the panel is already hidden does
            // the default handling run.
            LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);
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
