/*
 * Shows one goods item from a map marker as a dialog with no title, reading every value from the
 * argument Bundle that GoodsMapActivity fills. onCreateView binds the views and their texts. The
 * send button asks the hosting GoodsMapActivity to open the item's details, and both that button
 * and the close button dismiss the dialog. The host must be a GoodsMapActivity, because onClick
 * casts getActivity() to that type.
 */
package com.ralnovan.vezuzerno.goods;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

public class GoodsPreviewDialog extends DialogFragment implements View.OnClickListener {


    protected TextView nameGoods;
    protected TextView typeLoad;
    protected TextView typeDate;
    protected TextView startPosition;
    protected TextView startPositionCity;
    protected TextView endPosition;
    protected TextView endPositionCity;
    protected TextView length;
    protected TextView price;
    protected TextView priceType;
    /**
     * Read from idItem in onCreateView and passed to openDetails when the send button is pressed.
     */
    protected long itemId;
    private TextView number;
    private TextView dateAdd;
    private TextView countRequest;
    private TextView countShow;
    private TextView isShowed;


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {

        // Any click other than the send button, such as btnClose, only dismisses the dialog.
        if (v.getId() == R.id.btnSendRequest)
            ((GoodsMapActivity) getActivity()).openDetails(itemId);

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme of 0 lets DialogFragment choose a default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the dialog window decides the size instead of any parent
        // layout params.
        View v = inflater.inflate(R.layout.activity_preview_goods_on_map, null);

        v.findViewById(R.id.btnClose).setOnClickListener(this);
        v.findViewById(R.id.btnSendRequest).setOnClickListener(this);

        countShow = (TextView) v.findViewById(R.id.countShow);
        countRequest = (TextView) v.findViewById(R.id.countRequest);
        isShowed = (TextView) v.findViewById(R.id.isshowed);

        startPosition = (TextView) v.findViewById(R.id.startPosition);
        startPositionCity = (TextView) v.findViewById(R.id.startPositionCity);
        endPosition = (TextView) v.findViewById(R.id.endPosition);
        endPositionCity = (TextView) v.findViewById(R.id.endPositionCity);
        length = (TextView) v.findViewById(R.id.length);
        price = (TextView) v.findViewById(R.id.price);
        priceType = (TextView) v.findViewById(R.id.priceType);


        // Stays hidden unless the isShowed argument is true further down.
        isShowed.setVisibility(View.GONE);

        startPosition.setText(getArguments().getString("Startposition"));
        startPositionCity.setText(getArguments().getString("StartPositionCity"));


        // Unlike the list adapter, only an empty string gets the placeholder. A missing key
        // returns null, which would throw NullPointerException here.
        if (getArguments().getString("StartPositionCity").isEmpty())
            startPositionCity.setText("- - Не указано - -");


        endPosition.setText(getArguments().getString("Endposition"));
        endPositionCity.setText(getArguments().getString("EndPositionCity"));

        if (getArguments().getString("EndPositionCity").isEmpty())
            endPositionCity.setText("- - Не указано - -");

        length.setText(getArguments().getString("Length"));
        price.setText(getArguments().getString("price"));
        priceType.setText(getArguments().getString("priceType"));

        nameGoods = (TextView) v.findViewById(R.id.nameGoods);
        typeLoad = (TextView) v.findViewById(R.id.typeLoad);
        typeDate = (TextView) v.findViewById(R.id.typeDate);


        nameGoods.setText(getArguments().getString("nameGoods"));
        typeLoad.setText(getArguments().getString("typeLoad"));
        typeDate.setText(getArguments().getString("typeDate"));

        // An empty price hides both the price and the payment form.
        if (getArguments().getString("price").isEmpty()){
            price.setVisibility(View.GONE);
            priceType.setVisibility(View.GONE);
        }


        itemId = getArguments().getLong("idItem");

        number = (TextView) v.findViewById(R.id.number);
        dateAdd = (TextView) v.findViewById(R.id.dateAdd);


        number.setText(getArguments().getString("number"));
        dateAdd.setText(getArguments().getString("DateAdd"));

        if (getArguments().getBoolean("isShowed")){
            isShowed.setVisibility(View.VISIBLE);
        }

        // Both counters are always visible, with text preformatted by the caller.
        countRequest.setVisibility(View.VISIBLE);
        countRequest.setText(getArguments().getString("CountRequest"));

        countShow.setVisibility(View.VISIBLE);
        countShow.setText(getArguments().getString("CountShow"));


        return v;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
