package com.ralnovan.vezuzerno.drawer;

import android.content.Context;
import android.os.Build;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static helpers for dates, phones and spinners shared by the screens.
 */
public final class DateValidator {

    /**
     * Index 0 is Sunday, so DAY_OF_WEEK - 1 indexes this array directly.
     */
    private static final String[] dayNames = {"Воскресенье", "Понедельник", "Вторник", "Среда",
            "Четверг", "Пятница", "Суббота"};

    private DateValidator() {
    }

    /**
     * Shows a stored phone such as "79123456789" as "+7 (912) 345-67-89". A number of another
     * shape comes back unchanged, and null gives "".
     */
    public static String formatPhone(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = normalizePhone(phone);
        if (digits.length() == 11 && (digits.startsWith("7") || digits.startsWith("8"))) {
            // The leading 7 or 8 becomes the "+7 (" prefix of the mask.
            return new MaskFormatter("+7 (###) ###-##-##").format("+7 (" + digits.substring(1));
        }
        return phone;
    }

    /**
     * Weekday name of the date, for example "Понедельник".
     */
    public static String formatDay(Calendar c) {
        return dayNames[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String normalizePhone(String phone) {
        return ApiUtils.normalizePhone(phone);
    }

    /**
     * Selects the Option with this id. A null id or an id not in the adapter changes nothing.
     */
    public static void setSelectionById(Spinner spinner, Integer id) {
        if (id == null) {
            return;
        }
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof Option && id.equals(((Option) o).getId())) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * True for a real date in the form dd.MM.yyyy, so "31.02.2017" fails.
     */
    public static boolean isValid(String date) {
        if (date == null || !date.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        sdf.setLenient(false);
        try {
            sdf.parse(date);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Colours the spinner's selected text: the hint colour while the placeholder is chosen, black
     * otherwise. The selected view can be absent before layout, and any failure here is ignored.
     */
    public static void highlightSpinner(Spinner spinner, boolean hasError, Context context) {
        try {
            int c = R.color.textColorHint;
            if (!hasError)
                c = R.color.black;
            // getColor with a theme exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ((TextView) spinner.getChildAt(0)).setTextColor(context.getResources().getColor(c, context.getTheme()));
            else
                ((TextView) spinner.getChildAt(0)).setTextColor(context.getResources().getColor(c));
        } catch (Exception e) {

        }
    }

    /**
     * Position of the Option with this id, or 0 (the placeholder entry) when there is none.
     */
    public static int indexOfId(int id, ArrayList<Option> options) {
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }
}
