/*
 * Compound month-calendar widget. On construction it inflates its layout, reads the date format
 * attribute, wires the buttons and grid, then draws the month held in the shared calendar field.
 * Each draw builds a fresh 42-day list starting on the Monday on or before the 1st, hands it to
 * DayAdapter with optional event days, and sets the header text and season color. The arrow
 * buttons shift the calendar by a month and redraw, while taps and long taps on cells reach the
 * EventHandler as Dates.
 */
package com.ralnovan.vezuzerno.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class CalendarView extends LinearLayout
{
    // internal components
    private LinearLayout header;
    private ImageView nextButton;
    private ImageView prevButton;
    private TextView dateDisplay;
    private GridView grid;
    /**
     * Month currently shown; the arrow buttons change it and populate reads it, so every redraw
     * depends on it.
     */
    private Calendar calendar = Calendar.getInstance();


    // customization attributes
    private String dateFormat;
    private EventHandler eventHandler = null;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    /**
     * Order matters: dateFormat must be read before refresh formats with it, and views must be
     * found before listeners are attached or populate touches the grid and header.
     */
    private void initView(Context context, AttributeSet attrs) {
        // load inner layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_calendar, this);

        readAttributes(attrs);

        // find components
        findViews();

        setListeners();
        refresh(); // update with current date
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalendarView);
        try {
            // date format attribute
            dateFormat = a.getString(R.styleable.CalendarView_dateFormat);
            if (dateFormat == null)
                dateFormat = "MMM yyyy"; // default format
        } finally {
            // Recycling in finally releases the TypedArray even if reading the attribute throws.
            a.recycle();
        }
    }

    private void findViews() {
        header = (LinearLayout) findViewById(R.id.calendar_header);
        prevButton = (ImageView) findViewById(R.id.calendar_prev_button);
        nextButton = (ImageView) findViewById(R.id.calendar_next_button);
        dateDisplay = (TextView) findViewById(R.id.calendar_date_display);
        grid = (GridView) findViewById(R.id.calendar_grid);
    }

    private void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calendar.add carries into the year, so December plus one month gives January of
                // the next year.
                calendar.add(Calendar.MONTH, 1);
                refresh();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.add(Calendar.MONTH, -1);
                refresh();
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed when no handler is set.
                if (eventHandler == null)
                    return false;

                eventHandler.onDateLongClick((Date) parent.getItemAtPosition(position));
                return true;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // clear the previously selected cell
                if (selectedView != null)
                    selectedView.setBackgroundColor(getResources().getColor(R.color.white));

                // The tapped cell is remembered so the next tap can reset it to white.
                selectedView = view;
                if (eventHandler != null)
                    eventHandler.onDateClick((Date) parent.getItemAtPosition(position));
                view.setBackgroundResource(R.drawable.selected_calendar);
            }
        });
    }

    /**
     * Last tapped cell, held only so its background can be cleared on the next tap.
     */
    View selectedView;
    /**
     * Redraws with no event days, so marked days disappear until populate is called again with a
     * set.
     */
    public void refresh() {
        populate(null);
    }

    /**
     * eventDays may be null, in which case DayAdapter marks no day.
     */
    public void populate(HashSet<Date> eventDays) {
        // fill header (month name)
        Locale locale = new Locale("ru");
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
        // The twelve short month names replace the locale's, so a "MMM" pattern prints them; a
        // March month shows as "Мар" followed by the year.
        symbols.setShortMonths(monthNames);
        SimpleDateFormat monthFormat = new SimpleDateFormat(dateFormat, locale);
        monthFormat.setDateFormatSymbols(symbols);

        // update grid
        ArrayList<Date> dates = new ArrayList<Date>();

        // determine the cell for current month's beginning (weeks start on Monday)
        Calendar monthCalendar = (Calendar) calendar.clone();
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (dow+5)%7 is the number of days back to
        // Monday: a Wednesday 1st gives (4+5)%7=2, a Monday gives 0, a Sunday gives 6.
        monthCalendar.add(Calendar.DATE, -((monthCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));

        // fill cells
        while (dates.size() < 6 * 7) {
            dates.add(monthCalendar.getTime());
            monthCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // update grid
        grid.setAdapter(new DayAdapter(getContext(), dates, eventDays, calendar));

        dateDisplay.setText(monthFormat.format(calendar.getTime()));

        int month = calendar.get(Calendar.MONTH);
        // Zero-based month to season index: January (0) maps to 2, the winter color, and June (5)
        // maps to 0, the summer color.
        int season = monthSeasons[month];
        int background = seasonColors[season];
        header.setBackgroundColor(getResources().getColor(background));
    }

    /**
     * Indexed by the values in monthSeasons, so the order 0 summer, 1 fall, 2 winter, 3 spring
     * must stay aligned with that table.
     */
    int[] seasonColors = {
            R.color.summer,
            R.color.fall,
            R.color.winter,
            R.color.spring
    };

    int[] monthSeasons = new int[]{
            2, 2, 3,
            3, 3, 0,
            0, 0, 1,
            1, 1, 2};

    /**
     * Twelve entries indexed by zero-based month, the order setShortMonths expects.
     */
    String[] monthNames = new String[]{"Янв", "Фев", "Мар", "Апр", "Май", "Июн",
            "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек"};

    /**
     * Renders each date as a TextView cell: day number, grey if outside the displayed month, bold
     * today color for today, and a marker background for event days.
     */
    private class DayAdapter extends ArrayAdapter<Date> {
        private LayoutInflater inflater;
        private HashSet<Date> selectedDates;
        private Calendar calendar;
        int month;


        public DayAdapter(Context context, ArrayList<Date> days, HashSet<Date> dates, Calendar calendar) {
            super(context, R.layout.control_calendar_day, days);
            this.calendar = calendar;
            this.selectedDates = dates;
            // The month is captured once; since populate makes a new adapter per redraw, it
            // matches the header.
            this.month = calendar.get(Calendar.MONTH);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // day in question
            Date date = getItem(position);
            // The Date getters give the day, a zero-based month and the year minus 1900; the
            // comparisons below only need both sides read the same way.
            int day = date.getDate();
            int dateMonth = date.getMonth();
            int year = date.getYear();

            // today
            Date today = new Date();

            if (view == null)
                view = inflater.inflate(R.layout.control_calendar_day, parent,false);
            // A recycled cell may still carry an earlier marker, so its background is cleared
            // before deciding again.
            view.setBackgroundResource(0);

            if (selectedDates != null) {
                // Matches on day, month and year only, so the time of day inside an event Date
                // does not matter.
                for (Date eventDay : selectedDates) {
                    if (eventDay.getDate() == day &&
                            eventDay.getMonth() == dateMonth &&
                            eventDay.getYear() == year) {

                        view.setBackgroundResource(R.drawable.selected_calendar2);
                        break;
                    }
                }
            }

            // The cast relies on control_calendar_day having a TextView as its root.
            TextView text = (TextView) view;
            // Typeface and color are reset for the same recycling reason.
            text.setTypeface(null, Typeface.NORMAL);
            text.setTextColor(Color.BLACK);
            // The out-of-month check comes first, so today appearing in a neighboring month's row
            // stays grey.
            if (month != date.getMonth())
                text.setTextColor(getResources().getColor(R.color.greyed_out));
            else if (day == today.getDate() && dateMonth == today.getMonth() && year == today.getYear()) {
                text.setTypeface(null, Typeface.BOLD);
                text.setTextColor(getResources().getColor(R.color.today));
            }
            text.setText(String.valueOf(date.getDate()));

            return view;
        }
    }

    /**
     * Assign event handler to be passed needed events
     */
    public void setEventHandler(EventHandler eventHandler) {
       this.eventHandler = eventHandler;
    }

    /**
     * This interface defines what events to be reported to
     * the outside world
     */
    public interface EventHandler {

        /**
         * @param date The long-clicked date
         */
        void onDateLongClick(Date date);
        /**
         * Called on a single tap, after the tapped cell is remembered and before it is
         * highlighted.
         */
        void onDateClick(Date date);
    }
}
