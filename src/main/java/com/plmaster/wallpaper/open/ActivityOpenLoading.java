/*
 * Takes the ArrayList of strings passed under the "l1" extra and makes a ListView showing it the
 * whole content view, one row per entry.
 */
package com.plmaster.wallpaper.open;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Shows the local wallpapers of the "l1" list it is opened with, one per row.
 */
public class ActivityOpenLoading extends Activity {

    @Override
    @SuppressWarnings({"deprecation", "unchecked"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> localList = (ArrayList<String>) getIntent().getSerializableExtra("l1");
        ListView listView = new ListView(this);
        // simple_list_item_1 rows are single TextViews, so each row shows the entry's string as
        // is, e.g. "winter3.mp4".
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, localList));
        setContentView(listView);
    }
}
