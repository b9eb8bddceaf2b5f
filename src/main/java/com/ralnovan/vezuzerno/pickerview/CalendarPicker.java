package com.ralnovan.vezuzerno.pickerview;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.control.CalendarView;
import com.ralnovan.vezuzerno.pickerview.config.PickerType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date picker dialog: a title over the month grid. A tapped date is written into the target field
 * in the given format and the dialog closes. Made by its Builder.
 */
public class CalendarPicker extends DialogFragment implements CalendarView.EventHandler {

    private String title;
    private int headerColor;
    private EditText target;
    private SimpleDateFormat format;
    private int textSize;
    private int textColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        // The title in the header colour, with the text size and colour given to the builder.
        TextView titleView = new TextView(getActivity());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setText(title);
        titleView.setBackgroundColor(headerColor);
        titleView.setTextSize(textSize);
        titleView.setTextColor(textColor);
        layout.addView(titleView);

        // PickerType.CALENDAR, the only type, is the project's month grid.
        CalendarView calendarView = new CalendarView(getActivity(), null);
        calendarView.setEventHandler(this);
        layout.addView(calendarView);

        return layout;
    }

    @Override
    public void onDateClick(Date date) {
        target.setText(format.format(date));
        dismiss();
    }

    @Override
    public void onDateLongClick(Date date) {
    }

    /**
     * Collects the settings and hands them to a new picker in build().
     */
    public static class Builder {
        private String title;
        private int headerColor;
        private EditText target;
        private SimpleDateFormat format;
        private int textSize;
        private int textColor;

        // CALENDAR is the only type, so there is nothing to keep.
        public Builder setType(PickerType type) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setHeaderColor(int headerColor) {
            this.headerColor = headerColor;
            return this;
        }

        public Builder setTarget(EditText target, SimpleDateFormat format) {
            this.target = target;
            this.format = format;
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public CalendarPicker build() {
            CalendarPicker picker = new CalendarPicker();
            picker.title = title;
            picker.headerColor = headerColor;
            picker.target = target;
            picker.format = format;
            picker.textSize = textSize;
            picker.textColor = textColor;
            return picker;
        }
    }
}
