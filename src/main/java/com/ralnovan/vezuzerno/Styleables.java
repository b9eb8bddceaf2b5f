package com.ralnovan.vezuzerno;

/**
 * Attribute sets of the app's own views, taken from the generated R.
 */
public final class Styleables {

    public static final class CalendarStyle {

        // control.CalendarView attributes; index 0 is the header date format.
        public static final int[] CalendarView = R.styleable.CalendarView;
    }
}
