/*
 * Shows the lessons as a list and, on a tap, runs the tapped lesson through open. open finds a
 * class in this package by the lesson's name, creates it with its no-argument constructor, and
 * calls its runIntent(Context) method by reflection. The list entries are the class names
 * themselves, so each entry must match a class in this package.
 */
package com.qualevel.hebreo.biblico.para.principiantes;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: lists one entry per lesson; a tap opens that lesson's PDF.
 */
public class MainActivity extends ListActivity {

    /**
     * Holds the class names in list order, so a tapped position indexes straight into this list.
     * The adapter shows this same list.
     */
    private final List<String> lessons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lessons are Pdf53415 to Pdf53451 and Pdf53464 to Pdf53518.
        for (int number = 53415; number <= 53518; number++) {
            // Skips 53452 to 53463. That leaves 37 entries from 53415 to 53451 and 55 from 53464
            // to 53518, so 92 in all.
            if (number <= 53451 || number >= 53464) {
                lessons.add("Pdf" + number);
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lessons));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Position 0 is Pdf53415, so a tap at position 1 opens Pdf53416.
        open(this, lessons.get(position));
    }

    /** Runs the named lesson class's runIntent with the given context. */
    static void open(Context context, String lesson) {
        try {
            // newInstance needs an accessible no-argument constructor. The method lookup needs a
            // public runIntent that takes exactly one Context.
            Object pdf = Class.forName(MainActivity.class.getPackage().getName() + "." + lesson).newInstance();
            pdf.getClass().getMethod("runIntent", Context.class).invoke(pdf, context);
        } catch (ReflectiveOperationException e) {
            // Every reflective failure is rethrown unchecked, with the lesson name as its message.
            // This covers a missing class, a missing method and an exception thrown inside
            // runIntent.
            throw new IllegalStateException(lesson, e);
        }
    }
}
