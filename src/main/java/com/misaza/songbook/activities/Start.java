/*
 * Displays a single padded text view holding the start text in the stored theme, built in code
 * without a layout; setTheme runs before super.onCreate so the theme takes effect.
 */
package com.misaza.songbook.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.misaza.songbook.R;

/**
 * Shown once after an upgrade, when the book's showOnStart() is true.
 */
public class Start extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Settings.getTheme());
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.start_text);
        setContentView(text);
    }
}
