/*
 * Tests a calendar view, a wheel scroller and the login screen's phone mask under Robolectric. The
 * calendar test builds the view with a date format attribute, checks its header against the MONTHS
 * table, moves between months with the arrow buttons and finds a day with positionOf before
 * clicking it. The wheel test feeds synthetic touch events through touch() and records every
 * listener callback in a list. It runs queued work with the main looper and moves the shadow clock
 * forward. The phone test edits the field one keystroke at a time through type and backspace, at
 * the cursor.
 */
package com.ralnovan.vezuzerno.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.TestSupport;
import com.ralnovan.vezuzerno.activity.LoginActivity;
import com.ralnovan.vezuzerno.pickerview.wheel.WheelScroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// The calendar control (its date picker is used in the goods form's test), the wheel
// scroller, the input masks (the date mask in the goods form's test)
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Indexed by Calendar.MONTH, which counts from 0 for January, so the header assertions hold
     * only while the view's "MMM" output matches these strings.
     */
    private static final String[] MONTHS = {"Янв", "Фев", "Мар", "Апр", "Май", "Июн",
            "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек"};

    /**
     * Scans every adapter item and matches on year and day-of-year, so the time of day is ignored.
     * It throws rather than returning -1, which fails the test at once.
     */
    private static int positionOf(GridView grid, Calendar day) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) grid.getAdapter().getItem(i));
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return i;
            }
        }
        throw new AssertionError("day not in the grid");
    }

    // The month header in the layout's format, arrows move a month, a tapped day goes to the handler
    @Test
    public void calendarShowsMonthMovesAndReportsTappedDay() {
        // A bare Activity only supplies a context, and the CalendarView is built directly from an
        // attribute set rather than from a layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarView calendar = new CalendarView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dateFormat, "MMM, yyyy").build());
        TextView header = (TextView) calendar.findViewById(R.id.calendar_date_display);
        GridView grid = (GridView) calendar.findViewById(R.id.calendar_grid);
        Calendar month = Calendar.getInstance();
        // For month index 2, for example, the expected text is "Мар, " followed by the four-digit
        // year.
        assertEquals(MONTHS[month.get(Calendar.MONTH)] + ", " + month.get(Calendar.YEAR), header.getText().toString());

        calendar.findViewById(R.id.calendar_next_button).performClick();
        // Mirrors the click so the expectation follows the view; add rolls the year over after
        // December.
        month.add(Calendar.MONTH, 1);
        assertEquals(MONTHS[month.get(Calendar.MONTH)] + ", " + month.get(Calendar.YEAR), header.getText().toString());
        // 42 cells make six rows of seven days, and the first cell must be a Monday.
        assertEquals(42, grid.getAdapter().getCount());
        Calendar first = Calendar.getInstance();
        first.setTime((Date) grid.getAdapter().getItem(0));
        assertEquals(Calendar.MONDAY, first.get(Calendar.DAY_OF_WEEK));

        calendar.findViewById(R.id.calendar_prev_button).performClick();
        calendar.findViewById(R.id.calendar_prev_button).performClick();
        // The two back clicks undo the earlier forward click and go one month further back.
        month.add(Calendar.MONTH, -2);
        assertEquals(MONTHS[month.get(Calendar.MONTH)] + ", " + month.get(Calendar.YEAR), header.getText().toString());

        List<Date> clicked = new ArrayList<>();
        calendar.setEventHandler(new CalendarView.EventHandler() {
            @Override
            public void onDateLongClick(Date date) {
            }

            @Override
            public void onDateClick(Date date) {
                clicked.add(date);
            }
        });
        // Day 15 exists in every month, so positionOf always finds it in the grid.
        month.set(Calendar.DAY_OF_MONTH, 15);
        int day = positionOf(grid, month);
        // performItemClick needs a child view, so a fresh one is taken from the adapter; the
        // position is also passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(day, null, grid), day, day);
        // Only day, month and year are compared, so time fields on the reported Date don't matter.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(month.getTime()),
                new SimpleDateFormat("dd.MM.yyyy").format(clicked.get(0)));
    }

    /**
     * Each callback appends a token, with scroll distances as numbers, so assertions compare one
     * ordered event log.
     */
    private static WheelScroller scroller(List<String> heard) {
        return new WheelScroller(TestSupport.context(), new WheelScroller.ScrollingListener() {
            @Override
            public void onEnd() {
                heard.add("end");
            }

            @Override
            public void onJustify() {
                heard.add("justify");
            }

            @Override
            public void onScroll(int distance) {
                heard.add("" + distance);
            }

            @Override
            public void onStart() {
                heard.add("start");
            }
        });
    }

    private static void touch(WheelScroller scroller, long down, long at, int action, int y) {
        // The arguments are down time, event time, action, x = 0, y and no meta state; only y
        // changes between events.
        scroller.handleTouch(MotionEvent.obtain(down, at, action, 0, y, 0));
    }

    // A slow drag reports each move, then justifies and ends when the finger lifts; a fast
    // swipe flings on after the finger lifts; scroll(d, 0) runs 400 ms the other way
    @Test
    public void wheelDragFlingAndTimedScroll() {
        List<String> heard = new ArrayList<>();
        WheelScroller wheel = scroller(heard);
        long t = SystemClock.uptimeMillis();
        touch(wheel, t, t, MotionEvent.ACTION_DOWN, 300);
        // Each move reports the new y minus the previous one: 290 - 300 gives -10, then 275 - 290
        // gives -15.
        touch(wheel, t, t + 500, MotionEvent.ACTION_MOVE, 290);
        touch(wheel, t, t + 1000, MotionEvent.ACTION_MOVE, 275);
        touch(wheel, t, t + 2000, MotionEvent.ACTION_UP, 275);
        assertEquals(Arrays.asList("start", "-10", "-15", "justify"), heard);
        // "end" arrives only once the looper runs the work queued on lift.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start", "-10", "-15", "justify", "end"), heard);

        heard.clear();
        t += 3000;
        touch(wheel, t, t, MotionEvent.ACTION_DOWN, 300);
        // 50 px every 10 ms is fast enough to fling. The lift at 150 adds no scroll entry of its
        // own.
        touch(wheel, t, t + 10, MotionEvent.ACTION_MOVE, 250);
        touch(wheel, t, t + 20, MotionEvent.ACTION_MOVE, 200);
        touch(wheel, t, t + 30, MotionEvent.ACTION_UP, 150);
        assertEquals(Arrays.asList("start", "-50", "-50"), heard);

        // the engine re-posts its step at once, so the clock is moved past the motion before the loop runs
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        shadowOf(Looper.getMainLooper()).idle();
        // The six entries are start, -50, -50, one fling step beyond -100, justify and end.
        assertEquals(6, heard.size());
        assertTrue(Integer.parseInt(heard.get(3)) < -100);
        assertEquals(Arrays.asList("justify", "end"), heard.subList(4, 6));

        heard.clear();
        wheel.scroll(100, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        shadowOf(Looper.getMainLooper()).idle();
        // A positive distance is reported with its sign reversed.
        assertEquals(Arrays.asList("start", "-100", "justify", "end"), heard);
    }

    private static void type(EditText field, String keys) {
        for (char c : keys.toCharArray()) {
            // Inserting one character at a time at the cursor lets the mask react to each
            // keystroke, which is how the letter 'a' gets dropped.
            field.getText().insert(field.getSelectionEnd(), "" + c);
        }
    }

    private static void backspace(EditText field) {
        int cursor = field.getSelectionEnd();
        // Removes the character before the cursor, so the cursor must be above 0.
        field.getText().delete(cursor - 1, cursor);
    }

    // The login screen's phone field keeps "+7 (###) ###-##-##" while typing and deleting
    @Test
    public void phoneFieldKeepsMaskWhileTypingAndDeleting() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(TestSupport.context(), LoginActivity.class)).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.login);
        assertEquals("+7 (", phone.getText().toString());

        type(phone, "91a");
        assertEquals("+7 (91", phone.getText().toString());
        type(phone, "234567890");
        // Eleven digits were typed but the mask holds ten, so the final 0 is dropped.
        assertEquals("+7 (912) 345-67-89", phone.getText().toString());

        backspace(phone);
        assertEquals("+7 (912) 345-67-8", phone.getText().toString());
        // Position 7 sits just after "912". Deleting the 2 shifts the later digits left to
        // 91345678, and the cursor stays after "91" at 6.
        phone.setSelection(7);
        backspace(phone);
        assertEquals("+7 (913) 456-78", phone.getText().toString());
        assertEquals(6, phone.getSelectionEnd());
        // Position 9 follows the space after ')'. Deleting that fixed character leaves the text
        // unchanged and moves the cursor back to 7, after "913".
        phone.setSelection(9);
        backspace(phone);
        assertEquals("+7 (913) 456-78", phone.getText().toString());
        assertEquals(7, phone.getSelectionEnd());
    }
}
