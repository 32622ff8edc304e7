// Stand-in for LeeBoonKong's Material-CalendarView (com.github.LeeBoonKong:Material-CalendarView is
// served only by JitPack, not Maven Central): a month grid with arrows to the previous and next
// month. A day whose midnight lies before the minimum date is greyed and can't be clicked; clicking
// another day hands its date (at midnight) to the OnDateClickListener.
package com.leeboonkong.materialcalendarview.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarView extends LinearLayout {
    public interface OnDateClickListener {
        void onDateClick(Date date);
    }

    private static final int DISABLED_TEXT_COLOR = Color.rgb(189, 189, 189);

    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final LinearLayout grid;
    private Date minDate;
    private int currentDayTextColor = Color.BLUE;
    private OnDateClickListener onDateClickListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.addView(arrow("<", -1));
        title = cell("");
        header.addView(title);
        header.addView(arrow(">", 1));
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        update(month);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        update(month);
    }

    public void setCurrentDayTextColor(int color) {
        currentDayTextColor = color;
        update(month);
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        onDateClickListener = listener;
    }

    /** Shows the month of the given calendar. */
    public void update(Calendar calendar) {
        month.setTimeInMillis(calendar.getTimeInMillis());
        month.set(Calendar.DAY_OF_MONTH, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        grid.removeAllViews();
        Calendar day = (Calendar) month.clone();
        clearTime(day);
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
        Calendar today = Calendar.getInstance();
        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                row.addView(dayCell((Calendar) day.clone(), today));
                day.add(Calendar.DATE, 1);
            }
            grid.addView(row);
        }
    }

    private View dayCell(final Calendar day, Calendar today) {
        TextView view = cell("");
        if (day.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
            return view;
        }
        view.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        if (minDate != null && day.getTime().before(minDate)) {
            view.setTextColor(DISABLED_TEXT_COLOR);
            return view;
        }
        if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            view.setTextColor(currentDayTextColor);
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDateClickListener != null) {
                    onDateClickListener.onDateClick(day.getTime());
                }
            }
        });
        return view;
    }

    private TextView arrow(String text, final int months) {
        TextView view = cell(text);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, months);
                update(month);
            }
        });
        return view;
    }

    private TextView cell(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setPadding(0, 16, 0, 16);
        view.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
