package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.MyCalendarFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grid for the user's calendar: whole weeks starting on Sunday, padded with neighbouring
 * days, with today, event dates and Sundays highlighted.
 */
public class MyCalendarAdapter extends BaseAdapter {

    private TextView dayText;
    int lastDayOfPrevMonth, gridStartDay, cellCount, weekCount, firstWeekday;
    public GregorianCalendar gridStart, previousMonth;
    String cellDate, todayString;
    DateFormat dateFormat;

    /**
     * Static, so each new adapter replaces the lists that every other instance and outside reader
     * sees.
     */
    public static List<String> dates;
    public static List<String> sundays;

    private Context context;
    private ArrayList<String> unusedDates;
    private Calendar calendar;
    private GregorianCalendar todayCalendar;

    private String selectedDate;
    private View selectedView;

    public MyCalendarAdapter(Context context, Calendar calendar) {
        dates = new ArrayList<String>();
        sundays = new ArrayList<String>();
        this.calendar = calendar;
        // Cloned before day 1 is set below, so todayString keeps the real day while the calendar
        // moves to the first of its month.
        this.todayCalendar = (GregorianCalendar) calendar.clone();
        this.context = context;
        // This also changes the caller's calendar; the grid is built from day 1 of the month.
        this.calendar.set(Calendar.DAY_OF_MONTH, 1);
        this.unusedDates = new ArrayList<String>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        todayString = dateFormat.format(todayCalendar.getTime());
        buildCalendar();
    }

    // return the number of days in the previous month
    private int getPreviousMonthDays() {
        if (calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {
            // January: step back to December of the previous year.
            previousMonth.set((calendar.get(Calendar.YEAR) - 1), calendar.getActualMaximum(Calendar.MONTH), 1);
        } else {
            // The calendar sits on day 1, so going back one month never spills over; e.g. March
            // 2024 gives February with 29 days.
            previousMonth.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
        }
        return previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * @param view - A reference to the Calendar cell we want to highlight
     * @param date - The date of the Calendar cell being set
     *             <p/>
     *             This function will highlight todays date, as well as event dates.
     */
    private void highlightDate(View view, String date) {
        if (date.equals(todayString) || MyCalendarFragment.eventDates.contains(date)) {
            if (date.equals(todayString)) {
                dayText.setTextColor(Color.WHITE);
                view.setBackgroundResource(R.drawable.calendar_today_background);
            }
            if (MyCalendarFragment.eventDates.contains(date)) {
                // An event background replaces the today background when both apply.
                view.setBackgroundResource(R.drawable.calendar_event_background);
            }
        } else {
            view.setBackgroundResource(R.drawable.calendar_normal_background);
        }
        // Checked last, so Sunday red overrides the white text of today.
        if (sundays.contains(date)) {
            dayText.setTextColor(Color.RED);
        }
    }

    /**
     * @param view - A reference to the Calendar cell we want to select
     * @param date - The date of the Calendar cell being set
     *             <p/>
     *             This function is used to set the date we're currently focused on!
     *             It also takes care of focusing and de-focusing cells
     */
    public View setSelectedView(View view, String date) {
        if (selectedView != null) {
            // reset previous selected view
            dayText = (TextView) selectedView.findViewById(R.id.date);
            highlightDate(selectedView, selectedDate);
        }
        selectedView = view;
        selectedDate = date;

        // set selected view
        view.setBackgroundResource(R.drawable.calendar_selected_background);

        return view;
    }

    /**
     * @notes - This function will determine and build the Array of Calendar dates before passing it
     * back to another function (getView) to actually populate the dates in the grid.
     */
    public void buildCalendar() {
        unusedDates.clear();
        dates.clear();
        sundays.clear();

        previousMonth = (GregorianCalendar) calendar.clone();

        // determine the cell for current Month's beginning
        firstWeekday = calendar.get(GregorianCalendar.DAY_OF_WEEK);

        // return number of weeks in current month
        weekCount = calendar.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);

        // allocate a table cell for each day
        cellCount = weekCount * 7;

        // how many days to show of the previous month to fill the calendar
        lastDayOfPrevMonth = getPreviousMonthDays();
        // Example: March 2024 starts on Friday (6) after a 29-day February: 29 - (6 - 1) = 24, so
        // the grid starts on 25 February, and six weeks give 42 cells. A month starting on Sunday
        // gives last day + 1, which the lenient calendar rolls into day 1 of this month.
        gridStartDay = lastDayOfPrevMonth - (firstWeekday - 1);

        // move calendar backwards to the starting date
        gridStart = (GregorianCalendar) previousMonth.clone();
        gridStart.set(GregorianCalendar.DAY_OF_MONTH, gridStartDay + 1);

        // populate cells of current month and previous month calendar date
        for (int i = 0; i < cellCount; ++i) {
            cellDate = dateFormat.format(gridStart.getTime());

            // 1 is Calendar.SUNDAY.
            if (gridStart.get(Calendar.DAY_OF_WEEK) == 1) {
                sundays.add(cellDate);
            }

            gridStart.add(GregorianCalendar.DATE, 1);
            dates.add(cellDate);
        }
    }

    public boolean areAllItemsEnabled() {
        // Returning false makes the grid ask isEnabled for each cell.
        return false;
    }


    public int getCount() {
        return dates.size();
    }

    public String getItem(int position) {
        return dates.get(position);
    }


    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View cellView = view;

        if (cellView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cellView = mInflater.inflate(R.layout.calendar_item, null);
        }

        String date = getItem(position);

        dayText = (TextView) cellView.findViewById(R.id.date);
        String[] dates = date.split("-");
        // Leading zeros are stripped for display and parsing, e.g. "2024-03-05" shows "5" with
        // month "3".
        String day = dates[2].replaceFirst("^0*", "");
        String month = dates[1].replaceFirst("^0*", "");

        // Calendar months are 0-based, hence the +1; cells from neighbouring months are blanked
        // and made inert.
        if ((calendar.get(Calendar.MONTH) + 1) != Integer.parseInt(month)) {
            dayText.setTextColor(Color.TRANSPARENT);
            cellView.setBackgroundColor(Color.TRANSPARENT);
            dayText.setClickable(false);
            dayText.setFocusable(false);
            dayText.setEnabled(false);
        } else {
            dayText.setTextColor(Color.BLACK);
            highlightDate(cellView, date);
        }

        dayText.setText(day);

        if (date.length() == 1) {
            date = "0" + date;
        }

        String monthString = "" + (calendar.get(Calendar.MONTH) + 1);

        if (monthString.length() == 1) {
            monthString = "0" + monthString;
        }

        return cellView;
    }


    @Override
    public boolean isEnabled(int position) {
        String date = getItem(position);

        String[] dates = date.split("-");
        String month = dates[1].replaceFirst("^0*", "");

        // Same month rule as getView, so padding cells cannot be picked.
        if ((calendar.get(Calendar.MONTH) + 1) != Integer.parseInt(month)) {
            return false;
        }
        return true;
    }

}
