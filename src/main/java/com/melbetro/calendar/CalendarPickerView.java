package com.melbetro.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * The app's own date picker (missing from the first commit; PeriodActivity inflates it as
 * {@code calendar_view}). It wraps the platform {@link CalendarView}.
 *
 * {@code init(minDate, maxDate)} sets the range: a day can be picked from minDate's day up to the day
 * before maxDate's (maxDate is exclusive, as in TimesSquare's picker). So with maxDate = tomorrow,
 * today is the last day. {@code withSelectedDate(date)} picks a day of that range.
 * {@link #getSelectedDate()} gives the picked day at midnight, or null before any day is picked.
 */
public class CalendarPickerView extends FrameLayout {
    private final CalendarView calendar;
    private Date selected;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        calendar = new CalendarView(context);
        addView(calendar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(year, month, dayOfMonth);
                selected = day.getTime();
            }
        });
    }

    /** Sets the range of days that can be picked and clears the picked day. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        long min = midnight(minDate.getTime());
        long max = midnight(maxDate.getTime());
        selected = null;
        // CalendarView refuses a minimum after its maximum (and the reverse), so widen first.
        if (min > calendar.getMaxDate()) {
            calendar.setMaxDate(max - 1);
            calendar.setMinDate(min);
        } else {
            calendar.setMinDate(min);
            calendar.setMaxDate(max - 1);
        }
        return new FluentInitializer();
    }

    /** The picked day at midnight (default time zone), or null. */
    public Date getSelectedDate() {
        return selected == null ? null : new Date(selected.getTime());
    }

    private static long midnight(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** Continues {@link #init(Date, Date)}. */
    public final class FluentInitializer {
        private FluentInitializer() {
        }

        /** Picks the day of {@code date}, which must lie in the range given to init. */
        public FluentInitializer withSelectedDate(Date date) {
            selected = new Date(midnight(date.getTime()));
            calendar.setDate(date.getTime(), false, true);
            return this;
        }
    }
}
