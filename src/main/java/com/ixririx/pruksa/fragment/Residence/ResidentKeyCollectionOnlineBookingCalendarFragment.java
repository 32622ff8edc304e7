/*
 * Shows a booking calendar whose earliest selectable day depends on an advance-booking count
 * passed in as a string argument, and loads a time-slot list for whichever day is tapped.
 * onCreateView reads the count first, then initViews sets the calendar's minimum date and
 * minBookableDate, and setListeners wires taps. When the count is positive,
 * applyAdvanceBookingLimit counts only weekdays forward from today. onDateSelected refuses the
 * last day of that window and otherwise hands a "d-M-yyyy" string to a child fragment.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.leeboonkong.materialcalendarview.view.CalendarView;
import com.ixririx.pruksa.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ResidentKeyCollectionOnlineBookingCalendarFragment extends Fragment {

    /**
     * Number of weekdays, today included, that stay blocked. It stays 0 when no arguments arrive,
     * which leaves today onward open; a negative value only logs an error.
     */
    private int advanceBookingDay = 0;
    private ImageButton backButton;
    private CalendarView calendarView;
    /**
     * Last blocked day, set to 23:59 of that day; onDateSelected compares only its day, month and
     * year.
     */
    private Date minBookableDate = new Date();



    private void onDateSelected(Date selectedDate)
    {
        Log.e("comparison", Boolean.toString(minBookableDate.equals(selectedDate)));
        // Rejects a tap on exactly the minBookableDate day, using its day, month and year and
        // ignoring the time. With a count of 0 this check is skipped, so yesterday's 23:59 marker
        // never blocks anything here.
        if(advanceBookingDay > 0 && minBookableDate.getDate() == selectedDate.getDate() && minBookableDate.getMonth() == selectedDate.getMonth() && minBookableDate.getYear() == selectedDate.getYear()){
            Toast.makeText(getContext(), "Not allowed due to advanced booking date", Toast.LENGTH_SHORT).show();
        } else{
            Calendar cal = Calendar.getInstance();
            cal.setTime(selectedDate);

            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1; nothing is zero-padded, so day 5 of
            // month index 2 gives "5-3-" followed by the year.
            String date = Integer.toString(day) + "-" + Integer.toString(month + 1) + "-" + Integer.toString(year);

            FragmentManager manager;
            FragmentTransaction transaction;

            // Each tap builds a fresh slot list and replaces whatever the child container held, so
            // only the latest selected day's list is shown.
            Fragment f = new ResidentKeyCollectionTimeSlotListFragment();
            manager = getChildFragmentManager();
            Bundle b = new Bundle();
            b.putString("date", date);
            f.setArguments(b);
            transaction = manager.beginTransaction();
            transaction.replace(R.id.time_slot_list_fragment_container, f);
            transaction.commit();
        }
    }

    private void initViews(View v)
    {
        calendarView = (CalendarView) v.findViewById(R.id.calendar_view);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);

        // Negative counts fall through to the log, leaving the calendar's minimum date and
        // minBookableDate untouched.
        if (advanceBookingDay > 0)
            applyAdvanceBookingLimit();
        else if (advanceBookingDay == 0)
        {
            // Minimum set to yesterday at 23:59 so that every time of today is after it and today
            // stays selectable.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -1);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            calendarView.setMinDate(cal.getTime());
            minBookableDate = cal.getTime();
            // Refreshes the calendar so the new minimum date is drawn.
            calendarView.update(Calendar.getInstance(Locale.getDefault()));
        } else
            Log.e("Error!", "Make sure advance booking day is a positive number, 0 or more!");
    }

    /**
     * Walks forward from today at 23:59, moving the minimum to each weekday it counts and passing
     * over Saturdays and Sundays. For a count of 2 starting on a Friday, Friday counts first, the
     * weekend is skipped, and Monday counts second, so Monday becomes minBookableDate.
     */
    private void applyAdvanceBookingLimit()
    {
        int day = advanceBookingDay;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        // Weekends are skipped when counting the advance booking days
        while (day > 0)
        {
            Log.e("DayOfWeek", Integer.toString(cal.get(Calendar.DAY_OF_WEEK)));
            calendarView.setCurrentDayTextColor(R.color.grey_dark);
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            {
                cal.add(Calendar.DATE, 1);
            } else
            {
                calendarView.setMinDate(cal.getTime());
                minBookableDate = cal.getTime();
                Log.d("Disabled Date", Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
                day--;
                cal.add(Calendar.DATE, 1);
            }
        }

        // Redraw happens once after the loop, after every setMinDate call.
        calendarView.update(Calendar.getInstance(Locale.getDefault()));
    }

    private void setListeners()
    {
        calendarView.setOnDateClickListener(new CalendarView.OnDateClickListener() {
            @Override
            public void onDateClick(Date date) {
                onDateSelected(date);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_resident_key_collection_online_booking_calendar, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The argument must be a decimal integer string; Integer.parseInt throws
            // NumberFormatException on a missing or non-numeric value.
            advanceBookingDay = Integer.parseInt(bundle.getString("advanceBookingDay"));
        }

        // initViews must run after the count is read and before setListeners, which dereferences
        // the views it finds.
        initViews(v);
        setListeners();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
