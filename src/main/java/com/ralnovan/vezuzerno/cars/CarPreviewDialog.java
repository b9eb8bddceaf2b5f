/*
 * Shows a preview dialog without a title for one car on the map screen, filled entirely from its
 * arguments Bundle. onCreateView reads string keys such as "nameCars", "startposition",
 * "startpositionCity", "hkuzov", "number", "DateAdd", "CountShow" and "CountRequest", plus the
 * long "idItem" and the boolean "isShowed", so the caller must put these keys in before showing
 * it. Both buttons close the dialog. The send-request button first asks the host CarsMapActivity
 * to open the detail screen for the stored itemId.
 */
package com.ralnovan.vezuzerno.cars;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

public class CarPreviewDialog extends DialogFragment implements View.OnClickListener {

    protected TextView nameView;
    /**
     * Read from "idItem" in onCreateView and used by onClick; a missing key gives 0, because
     * Bundle.getLong defaults to 0.
     */
    protected long itemId;
    private LinearLayout startPositionCityLayout;
    private LinearLayout heightLayout;
    private TextView heightCarView;
    private TextView startPositionView;
    private TextView startPositionCityView;
    private TextView numberView;
    private TextView dateAddView;

    private TextView countShowView;
    private TextView countRequestView;
    private TextView isShowedView;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

    }

    @Override
    public void onClick(View v) {
        // The cast requires the dialog to be hosted by CarsMapActivity, and any other host throws
        // ClassCastException. Both btnClose and btnSendRequest reach the dismiss call below.
        if (v.getId() == R.id.btnSendRequest) {
            ((CarsMapActivity)getActivity()).openShowActivity(this.itemId);
        }
        // закрываем диалог
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called in onCreate so the style is set before the dialog is built, which is when the
        // style takes effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout's parameters are not resolved against a
        // container.
        View v = inflater.inflate(R.layout.activity_preview_cars_on_map, null);

        v.findViewById(R.id.btnClose).setOnClickListener(this);
        v.findViewById(R.id.btnSendRequest).setOnClickListener(this);

        nameView = (TextView) v.findViewById(R.id.nameCars);
        nameView.setText(getArguments().getString("nameCars"));

        this.itemId = getArguments().getLong("idItem");

        startPositionCityLayout = (LinearLayout) v.findViewById(R.id.ll_startPositionCity);
        heightLayout = (LinearLayout)v.findViewById(R.id.ll_heightCar);
        heightCarView = (TextView)v.findViewById(R.id.heightCar);
        startPositionView = (TextView) v.findViewById(R.id.startPosition);
        startPositionCityView = (TextView) v.findViewById(R.id.startPositionCity);

        countShowView = (TextView)v.findViewById(R.id.countShow);
        countRequestView = (TextView)v.findViewById(R.id.countRequest);
        isShowedView = (TextView)v.findViewById(R.id.isshowed);
        // Hidden by default and shown only when "isShowed" is true; a missing key reads as false.
        isShowedView.setVisibility(View.GONE);

        startPositionCityView.setText(getArguments().getString("startpositionCity"));
        // A missing or empty city is replaced by a placeholder instead of being left blank.
        if (TextUtils.isEmpty(getArguments().getString("startpositionCity"))) {
            startPositionCityView.setText("- - Не указано - -");
        }

        // A missing or empty "hkuzov" hides the whole height row, not just its value.
        if (TextUtils.isEmpty(getArguments().getString("hkuzov"))) {
            // скрываем, если не указана высота
            heightLayout.setVisibility(View.GONE);
        }
        startPositionView.setText(getArguments().getString("startposition"));
        heightCarView.setText(getArguments().getString("hkuzov"));

        numberView = (TextView)v.findViewById(R.id.number);
        dateAddView = (TextView)v.findViewById(R.id.dateAdd);
        numberView.setText(getArguments().getString("number"));
        dateAddView.setText(getArguments().getString("DateAdd"));

        if (getArguments().getBoolean("isShowed")) {
            isShowedView.setVisibility(View.VISIBLE);
        }

        // Both counters are forced visible and show the caller's strings exactly as given, with no
        // fallback value; a missing key leaves the view blank.
        countRequestView.setVisibility(View.VISIBLE);
        countRequestView.setText(getArguments().getString("CountRequest"));

        countShowView.setVisibility(View.VISIBLE);
        countShowView.setText(getArguments().getString("CountShow"));

        return v;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
