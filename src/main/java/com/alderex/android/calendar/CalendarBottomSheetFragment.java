/*
 * Shows a month grid in a bottom sheet, highlights dates passed in as yyyyMMdd strings, and
 * reports a tapped highlighted date to a listener before closing. newInstance stores the date list
 * in the fragment arguments, and onCreate reads it back into avaiDates. onCreateView builds
 * GridCellAdapter, whose printMonth fills a flat list with the weekday headers followed by encoded
 * "day-status-month-year" cells. The previous and next buttons move the adapter's calendar by one
 * month and refresh the title. getView decodes each cell string and styles it; for status W it
 * wires a click that parses the date, calls mListener and dismisses the sheet.
 */
package com.alderex.android.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alderex.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarBottomSheetFragment  extends BottomSheetDialogFragment {
    /**
     * Bundle key shared by newInstance and onCreate, so the date list written into the arguments
     * is read back under the same name.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Dates to highlight, matched as strings such as "20240305" (year, two-digit month, two-digit
     * day). It stays null when no arguments were set, and then every day is drawn plain.
     */
    private ArrayList<String> avaiDates;

    ImageButton btnPrevMonth;
    ImageButton btnNextMonth;
    public GridCellAdapter adapter;

    /**
     * Receives the chosen date from a highlighted cell's click. The click calls it without a null
     * check, so the host has to assign it before a highlighted day can be tapped.
     */
    public OnFragmentInteractionListener mListener;


    public CalendarBottomSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the list in the arguments bundle instead of a field, so the framework can restore it
     * when it re-creates the fragment through the empty constructor.
     */
    public static CalendarBottomSheetFragment newInstance(ArrayList<String> param) {
        CalendarBottomSheetFragment fragment = new CalendarBottomSheetFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PARAM1, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getStringArrayList returns null if the key is absent, and printMonth treats null as
            // having no dates to highlight.
            avaiDates = getArguments().getStringArrayList(ARG_PARAM1);

            Log.e("Calendar", "dates " + avaiDates);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_bottom_sheet_fragment,
                container, false);

        GridView calendarView = (GridView) view.findViewById(R.id.gridview);

        // Get the current time
        Date entryTime = new Date();

        // Show the UI elements and register buttons. They are found first, so the adapter's first
        // printMonth can hide the next button.
        btnPrevMonth = (ImageButton) view.findViewById(R.id.btnPrevMonth);

        btnNextMonth = (ImageButton) view.findViewById(R.id.btnNextMonth);

        // Initialise an adapter with current month
        adapter = new GridCellAdapter(getContext(), entryTime);
        // The adapter's constructor has already run printMonth, so the grid shows a full month as
        // soon as it is attached.
        calendarView.setAdapter(adapter);

        // Display current month and year
        TextView txtMonthYear= (TextView) view.findViewById(R.id.txt_month_year);
        txtMonthYear.setText(adapter.monthYear());

        // Register button events
        btnPrevMonth.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // prevMonth rebuilds the list and notifies the grid, so only the title
                        // needs updating here. The next button's visibility is recomputed inside
                        // printMonth.
                        adapter.prevMonth();
                        txtMonthYear.setText(adapter.monthYear());
                    }
                });

        btnNextMonth.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.nextMonth();
                        txtMonthYear.setText(adapter.monthYear());
                    }
                });
        return view;
    }

    /**
     * Only redraws cells from the adapter's current list without rebuilding it. It needs
     * onCreateView to have run first, because adapter is assigned there.
     */
    public void refreshCalendar()
    {
        adapter.notifyDataSetChanged();
    }


    /**
     * Calendar Adapter GridViewAdapter
     *
     */
    private class GridCellAdapter extends BaseAdapter {
        Context mContext;
        /**
         * Always held on day 1 of the displayed month, so DAY_OF_WEEK on it gives the column where
         * the month starts.
         */
        GregorianCalendar cal;

        /**
         * Grid contents: the weekday names first, then one "day-status-month-year" string per
         * cell. For example, "5-W-3-2024" is a highlighted 5 March 2024.
         */
        ArrayList<String> list = new ArrayList<String>();

        int currentDayOfMonth;

        // Days in Current Month
        private final int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        /**
         * Filled by printMonth from the non-leap table above, with February raised to 29 in leap
         * years.
         */
        int daysInMonth;
        public GridCellAdapter(Context context, Date keydate) {
            mContext = context;

            // Set current date to first day of month and get start day of week.
            cal = new GregorianCalendar(TimeZone.getDefault());
            // Only the day field is moved to 1, which is all the month and weekday lookups need.
            cal.setTime(keydate);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            printMonth();
        }
        /**
         * Rolls December into January of the next year by hand, then sets day 1 so printMonth
         * reads the new month's first weekday.
         */
        public void nextMonth() {
            int nextMonth = cal.get(Calendar.MONTH);
            int nextYear = cal.get(Calendar.YEAR);
            if (nextMonth == Calendar.DECEMBER) {
                nextMonth = Calendar.JANUARY;
                nextYear++;
            } else {
                nextMonth++;
            }

            cal.set(nextYear, nextMonth, 1);
            printMonth();
            notifyDataSetChanged();
        }

        /**
         * Mirror of nextMonth: January steps back to December of the previous year, so January
         * 2024 becomes December 2023.
         */
        public void prevMonth()
        {
            int prevMonth = cal.get(Calendar.MONTH);
            int prevYear = cal.get(Calendar.YEAR);
            if (prevMonth == Calendar.JANUARY) {
                prevMonth = Calendar.DECEMBER;
                prevYear--;
            } else {
                prevMonth--;
            }

            cal.set(prevYear, prevMonth, 1);
            printMonth();
            notifyDataSetChanged();
        }

        public String monthYear()
        {
            // The text follows the default locale; with English month names it reads like "Mar
            // 2024".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
            return sdf.format(cal.getTime());
        }

        private void printMonth()
        {
            // Cleared first so that stepping months replaces the cells instead of appending a
            // second month.
            list.clear();
            String[] weeks = getResources().getStringArray(R.array.days_week);
            for (String week: weeks) {
                list.add(week);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            Date currentMonth = new Date();
            // "MM" gives a 1-based month such as "03", hence the minus one below to compare it
            // with Calendar's 0-based MONTH, where March is 2.
            String curMonth = sdf.format(currentMonth);

            // lay gia tri thang nam hien thi
            int currentMonth_ = cal.get(Calendar.MONTH);
            // btnNextMonth is null only while no view has been made.
            int currentYear_ = cal.get(Calendar.YEAR);
            // Neu cung thang nam voi thoi diem hien tai => khong hien thi nut thang sau
            if(null != btnNextMonth){
                // The next button is hidden only while today's month and year are shown, so it
                // cannot step beyond the current month; the previous button is never hidden.
                if(currentMonth_ == Integer.parseInt(curMonth) - 1
                        && currentYear_ == Calendar.getInstance().get(Calendar.YEAR)){
                    btnNextMonth.setVisibility(View.GONE);
                }else{
                    btnNextMonth.setVisibility(View.VISIBLE);
                }
            }
            // Find Number of Days in months according to index
            daysInMonth = daysOfMonth[currentMonth_];

            // Tim so ngay cua thang truoc

            int prevYear = 0, prevMonth = 0, nextYear = 0, nextMonth = 0, prevDays =0;

            // The branches pick the neighbouring months and wrap the year. For example, December
            // 2024 gives November 2024 before it and January 2025 after it.
            if(currentMonth_ == 11){
                prevMonth = 10;
                prevDays = daysOfMonth[prevMonth];
                prevYear = currentYear_;
                nextMonth = 0;
                nextYear = currentYear_ + 1;

            } else if ( currentMonth_ == 0) {

                prevMonth = 11;
                prevYear = currentYear_ - 1;
                prevDays = daysOfMonth[prevMonth];
                nextMonth = 1;
                nextYear = currentYear_;

            } else {
                prevMonth = currentMonth_ - 1;
                prevYear = currentYear_;
                prevDays = daysOfMonth[prevMonth];
                nextMonth = currentMonth_ + 1;
                nextYear = currentYear_;
            }

            // Xac dinh ngay dau tien cua thang
            int currentWeekDay = this.cal.get(Calendar.DAY_OF_WEEK) - 2; // chu nhat ~0 => thu hai ~0
            // Gives a Monday-first column: Monday (2) becomes 0, Saturday (7) becomes 5, and
            // Sunday (1) gives -1, which is moved to 6.
            if(currentWeekDay < 0){
                currentWeekDay += 7; // chu nhat ~ 6
            }

            // Only February (index 1) gains the leap day, so February 2024 gets 29 cells.
            if (cal.isLeapYear(this.cal.get(Calendar.YEAR)))
                if (currentMonth_ == 1)
                    ++daysInMonth;
            // So does a leap February before March's first day.
            if (prevMonth == 1 && cal.isLeapYear(prevYear))
                ++prevDays;

            // hien ngay cuoi cua thang truoc
            for(int i=0; i < currentWeekDay; i++){
                // Counts back from the last day of the previous month. A month starting on
                // Wednesday has currentWeekDay 2, so with a 30-day previous month the cells are 29
                // and 30.
                int day = prevDays - currentWeekDay + 1 + i;
                // Padding cells always get status G, so they are never clickable.
                list.add(String.valueOf(day) + "-G-" + (prevMonth+1) + "-" + prevYear);
                currentDayOfMonth++;
            }

            // Xac dinh ngay cua thang hien tai
            for (int i = 0; i < daysInMonth; i++) {

                // Stays plain unless the date's yyyyMMdd key is found in avaiDates.
                String status = "G";
                if(avaiDates != null){
                    // The ternaries pad month and day to two digits, so 5 March 2024 is looked up
                    // as "20240305".
                    if(avaiDates.contains("" + currentYear_
                            + (1 + currentMonth_<10?"0" + (1 + currentMonth_):(1 + currentMonth_)) + (i + 1<10?"0" + (i + 1):(i + 1))


                    )){
                        status = "W";
                    }else {
                        status = "G";
                    }
                }

                list.add(String.valueOf(i + 1) + "-" + status + "-" + (currentMonth_ + 1) + "-" + currentYear_);
            }


            // hien ngay cua thang sau
            // list.size() grows inside the loop, so it stops once the last week is full
            for(int i=0; i < list.size() % 7; i++){
                // Trailing days restart at 1 of the next month. If the list holds 31 entries, 31 %
                // 7 is 3, and four cells numbered 1 to 4 complete the row.
                list.add(String.valueOf(i + 1) + "-G-" + (nextMonth+1) + "-" + nextYear);
            }

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item shares id 0; the grid identifies cells only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Tao mot layout moi
            row = inflater.inflate(R.layout.layout_calendar_grid_cell, parent, false);


            // Gan gia trij cho ngay

            String[] day_color = ((String)getItem(position)).split("-");
            // Splitting a day cell gives [day, status, month, year]. A weekday name gives a single
            // piece unless it contains a hyphen, and the length check below relies on that.
            TextView gridcell = (TextView) row.findViewById(R.id.txtDay);
            gridcell.setText( day_color[0]);

            // The first seven positions are the weekday header row.
            if (position < 7) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    gridcell.setTextAppearance(getContext(), R.style.CalendarDayStyle);
                }else{
                    gridcell.setTextAppearance( R.style.CalendarDayStyle);
                }
            }

            if (day_color.length > 1) {
                if (day_color[1].equals("W") ) {

                    // Rebuilds the same zero-padded yyyyMMdd key used in printMonth, so the click
                    // can parse it back into a Date.
                    final String day = day_color[0].length() == 1?"0" + day_color[0]:day_color[0];
                    final String month = day_color[2].length() == 1?"0" + day_color[2]:day_color[2];
                    final String dateStr = day_color[3] + month + day;

                    gridcell.setBackgroundResource(R.drawable.background_calendar_selected_item);
                    gridcell.setTextColor(Color.WHITE);

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        // Parsing uses the default time zone, so the Date is local midnight of
                        // that day.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                        Date date = null;
                            try {
                                date = format.parse(dateStr);
                                mListener.onSelectOneDay(date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            // Runs whether or not parsing succeeded, so the sheet closes on every
                            // tap of a highlighted cell.
                            dismiss();
                        }
                    });

                }
                else if(position >= 7) {

                    // Every non-highlighted day cell, including the padding from neighbouring
                    // months, gets this same white style.
                    gridcell.setBackgroundColor(Color.WHITE);
                    gridcell.setTextColor(ContextCompat.getColor(mContext, R.color.SettingSummaryText));
                }

            }


            return row;
        }

    }
    /**
     * Implemented by the host to receive the date picked from a highlighted cell.
     */
    public interface OnFragmentInteractionListener {
        void onSelectOneDay(Date data);
    }

}
