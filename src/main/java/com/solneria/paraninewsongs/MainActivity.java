/*
 * Shows the launcher list: one title per class name in R.array.activity_000_classes, and starts
 * the screen whose class name sits at the tapped position.
 */
package com.solneria.paraninewsongs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their titles and opens
 * the one picked.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Same order as the titles in the list, so a list position is also an index here.
     */
    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are looked up by index, keeping title i paired with classNames[i].
            titles[i] = AppUtils.getActivityName(this, i);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes classNames directly because the adapter holds the titles in the
        // same order.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
