/*
 * Shows the calendar sheet in a Robolectric activity and reads its grid, whose items are
 * dash-separated strings. With day 1 of the current month as the only listed date, only that day's
 * cell takes clicks, and clicking it hands its date to the listener. With a null list, every
 * cell's second field is "G".
 */
package com.alderex.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alderex.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The month sheet marks the days that have files; tapping one reports it and closes. */
@RunWith(RobolectricTestRunner.class)
public class CalendarBottomSheetFragmentTest {

    @Test
    public void onlyDaysWithFilesCanBePicked() throws Exception {
        // The only listed date is day 1 of the current month, so the test holds whatever month it
        // runs in.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The key uses the same yyyyMMdd pattern as the final check on the picked Date.
        String firstKey = new SimpleDateFormat("yyyyMMdd").format(first.getTime());
        ArrayList<String> dates = new ArrayList<>();
        dates.add(firstKey);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarBottomSheetFragment sheet = CalendarBottomSheetFragment.newInstance(dates);
        final Date[] picked = new Date[1];
        // A one-slot array lets the lambda record the date, because a lambda cannot assign a local
        // variable.
        sheet.mListener = date -> picked[0] = date;
        sheet.show(host.getSupportFragmentManager(), "calendar");
        // Idling the main looper lets the show transaction finish, so getView no longer returns
        // null.
        ShadowLooper.idleMainLooper();

        GridView grid = sheet.getView().findViewById(R.id.gridview);
        int firstCell = -1, secondCell = -1;
        // The test treats only positions from 7 on as day cells. Each cell splits into a day
        // number first and a one-based month third, so Calendar.MONTH needs +1. Matching the month
        // keeps day 1 or 2 of a neighbouring month from being picked.
        for (int i = 7; i < grid.getCount(); i++) {
            String[] cell = ((String) grid.getItemAtPosition(i)).split("-");
            if (Integer.parseInt(cell[2]) == first.get(Calendar.MONTH) + 1) {
                if (cell[0].equals("1")) firstCell = i;
                if (cell[0].equals("2")) secondCell = i;
            }
        }
        // A fresh view is built through the adapter. Day 2 is not listed, so it has no listener,
        // and clicking it must leave picked empty.
        View second = grid.getAdapter().getView(secondCell, null, grid);
        assertFalse(second.hasOnClickListeners());
        second.performClick();
        assertNull(picked[0]);

        View day = grid.getAdapter().getView(firstCell, null, grid);
        assertEquals("1", ((TextView) day.findViewById(R.id.txtDay)).getText().toString());
        day.performClick();
        assertEquals(firstKey, new SimpleDateFormat("yyyyMMdd").format(picked[0]));
    }

    /** With no list of dates, every day is drawn as unavailable. */
    @Test
    public void withoutAListEveryDayIsUnavailable() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarBottomSheetFragment sheet = CalendarBottomSheetFragment.newInstance(null);
        sheet.show(host.getSupportFragmentManager(), "calendar");
        ShadowLooper.idleMainLooper();
        GridView grid = sheet.getView().findViewById(R.id.gridview);
        // Field 1 of each split cell is the mark checked here.
        for (int i = 7; i < grid.getCount(); i++)
            assertEquals("G", ((String) grid.getItemAtPosition(i)).split("-")[1]);
    }
}
