/*
 * Backs a ListView of cars from an ArrayList passed in by the caller. The adapter keeps a
 * reference to that same list, so later changes to it show up once the list view is refreshed.
 * getView inflates R.layout.listview_cars only when there is no row to recycle, caches the row's
 * child views in a ViewHolder stored as the row's tag, and then sets texts, visibilities, icons
 * and colours from the Car's display getters. A recycled row still carries the previous car's
 * state, so each of these properties is first reset to a default and then changed only if a
 * condition holds. Item ids are the cars' own ids.
 */
package com.ralnovan.vezuzerno.cars;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

import java.util.ArrayList;

public class CarsAdapter extends BaseAdapter {

    /**
     * The same list object given to the constructor, not a copy.
     */
    private ArrayList<Car> cars;
    private LayoutInflater inflater;

    /**
     * A position outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public Car getCar(int number) {
        return cars.get(number);
    }

    public CarsAdapter(Context context, ArrayList<Car> cars) {
        this.cars = cars;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    Car findCar(int position) {
        return getCar(position);
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public Object getItem(int position) {
        return getCar(position);
    }

    @Override
    public long getItemId(int position) {
        // Unboxes the car's Long id, so a null id throws NullPointerException.
        return getCar(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle. Inflating with the parent and
        // attachToRoot false gives the row layout parameters from the list, while leaving the list
        // to attach the row itself.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_cars, parent, false);
            holder.numberView = (TextView) convertView.findViewById(R.id.number);
            holder.startPositionView = (TextView) convertView.findViewById(R.id.startPosition);
            holder.startPositionCityView =  (TextView) convertView.findViewById(R.id.startPositionCity);
            holder.typeCarsView =  (TextView) convertView.findViewById(R.id.typeCars);
            holder.truckIconView = (ImageView) convertView.findViewById(R.id.trucIcon);
            holder.priceTypeView =  (TextView) convertView.findViewById(R.id.priceType);
            holder.moderationView = (TextView) convertView.findViewById(R.id.moderation);
            holder.dateAddView = (TextView) convertView.findViewById(R.id.dateAdd);
            holder.priceView = (TextView) convertView.findViewById(R.id.price);
            holder.startPositionCityLayout = (LinearLayout) convertView.findViewById(R.id.ll_startPositionCity);
            holder.distanceLayout = (LinearLayout) convertView.findViewById(R.id.ll_distance);
            holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
            holder.heightCarLayout = (LinearLayout) convertView.findViewById(R.id.ll_heightCar);
            holder.heightCarView = (TextView) convertView.findViewById(R.id.heightCar);
            holder.countCarView = (TextView) convertView.findViewById(R.id.countCar);
            holder.countCarLabelView = (TextView) convertView.findViewById(R.id.l_countCar);
            holder.addRequestLayout = (LinearLayout) convertView.findViewById(R.id.ll_isAddRequest);

            holder.countShowView = (TextView) convertView.findViewById(R.id.countShow);
            holder.countRequestView = (TextView) convertView.findViewById(R.id.countRequest);
            holder.isShowedView = (TextView) convertView.findViewById(R.id.isshowed);
            holder.myItemLayout = (LinearLayout) convertView.findViewById(R.id.isMyItem);
            convertView.setTag(holder);
        } else {
            /* повтоное использование уже созданного объекта(используем данные, которые определились в предыдущаяя позиция) */
            holder = (ViewHolder) convertView.getTag();
        }

        Car car = findCar(position);
        // по умолчанию
        holder.moderationView.setVisibility(View.GONE);

        // A null id throws NullPointerException here as well.
        holder.numberView.setText(car.getId().toString());
        holder.dateAddView.setText(car.getFormattedDate());
        holder.typeCarsView.setText(car.getLoadSummary());
        holder.countCarView.setText(car.getCountText());
        holder.priceView.setText(car.getPriceText());
        holder.priceView.setVisibility(View.VISIBLE);
        // The price row is hidden when getPriceText is empty, for example when the price is "0"
        // and there is no unit.
        if (TextUtils.isEmpty(car.getPriceText())) {
            holder.priceView.setVisibility(View.GONE);
        }

        // The default icon is set on every call, so a recycled row that showed ic_car does not
        // keep it; it is swapped again below when the car is shown.
        holder.truckIconView.setImageDrawable(convertView.getContext().getResources().getDrawable(R.drawable.ic_car_select));
        holder.startPositionView.setText(car.getStartPosition());
        holder.startPositionCityView.setText(car.getStartPositionCity());
        // Uses the same placeholder as the preview dialog for a missing city.
        if (TextUtils.isEmpty(car.getStartPositionCity())) {
            holder.startPositionCityView.setText("- - Не указано - -");
        }

        holder.heightCarView.setText(car.getHeightText());
        holder.heightCarLayout.setVisibility(View.VISIBLE);
        if(TextUtils.isEmpty(car.getHeightText())) {
            // скрываем, если не указана высота
            holder.heightCarLayout.setVisibility(View.GONE);
        }
        // The distance row is hidden unless getDistanceText has text, and it is shown again only
        // for cars with a distance.
        holder.distanceLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(car.getDistanceText())) {
            holder.distanceLayout.setVisibility(View.VISIBLE);
            holder.distanceView.setText(car.getDistanceText());
        }
        holder.isShowedView.setVisibility(View.GONE);
        holder.priceTypeView.setVisibility(View.GONE);
        // Reads paymentForm directly and shows the raw value, without the "Форма оплаты: " label
        // that getPaymentText adds.
        if (!TextUtils.isEmpty(car.paymentForm)) {
            holder.priceTypeView.setVisibility(View.VISIBLE);
            holder.priceTypeView.setText(car.paymentForm);
        }

        car.hasMarker();
        if (car.hasRequestFlag()) {
            // add request
            holder.addRequestLayout.setVisibility(View.VISIBLE);
        }
        holder.myItemLayout.setVisibility(View.GONE);
        // The my-item badge needs both a positive activeFlag and a positive myItemFlag.
        if (car.isActive() && car.isMyItem()) {
            holder.myItemLayout.setVisibility(View.VISIBLE);
        }

        // Moderation label precedence: "На модерации" when the car is not checked; the "removed"
        // text when it is checked but not active; the rejected text is checked last, so it wins
        // over both.
        holder.moderationView.setVisibility(View.GONE);
        // Example: a null checkedFlag with activeFlag 1 and a null refusalFlag shows "На
        // модерации"; checkedFlag 1, activeFlag 1 and refusalFlag 0 leave the label hidden.
        if (!car.isChecked()) {
            holder.moderationView.setVisibility(View.VISIBLE);
            holder.moderationView.setText("На модерации");
        }
        // снят с публикации
        if (!car.isActive() && car.isChecked()) {
            holder.moderationView.setVisibility(View.VISIBLE);

            holder.moderationView.setText("Снято с публикации");
        }

        if (car.isModerationRejected()) {
            holder.moderationView.setVisibility(View.VISIBLE);
            holder.moderationView.setText("Отказано в публикации");
        }

        // Both marks are reset before their conditional checks below, so a recycled row does not
        // keep the previous car's marks.
        holder.isShowedView.setVisibility(View.GONE);
        holder.addRequestLayout.setVisibility(View.GONE);
        // Resources.getColor with a Theme exists only from API 23 (M), so older devices use the
        // one-argument form. Either branch applies the default textPrice colour to the count, the
        // payment form and the count label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.countCarView.setTextColor(convertView.getContext().getResources().getColor(R.color.textPrice, convertView.getContext().getTheme()));
            holder.priceTypeView.setTextColor(convertView.getContext().getResources().getColor(R.color.textPrice, convertView.getContext().getTheme()));
            holder.countCarLabelView.setTextColor(convertView.getContext().getResources().getColor(R.color.textPrice, convertView.getContext().getTheme()));
        } else {
            holder.countCarView.setTextColor(convertView.getContext().getResources().getColor(R.color.textPrice));
            holder.priceTypeView.setTextColor(convertView.getContext().getResources().getColor(R.color.textPrice));
            holder.countCarLabelView.setTextColor(convertView.getContext().getResources().getColor(R.color.textPrice));
        }
        // A shown car gets the ic_car icon, the "isshowed" mark and the isShowed colour on the
        // same three views that were reset just above.
        if (car.isShowed()) {
            holder.truckIconView.setImageDrawable(convertView.getContext().getResources().getDrawable(R.drawable.ic_car));

            // add is view
            holder.isShowedView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.countCarView.setTextColor(convertView.getContext().getResources().getColor(R.color.isShowed, convertView.getContext().getTheme()));
                holder.priceTypeView.setTextColor(convertView.getContext().getResources().getColor(R.color.isShowed, convertView.getContext().getTheme()));
                holder.countCarLabelView.setTextColor(convertView.getContext().getResources().getColor(R.color.isShowed, convertView.getContext().getTheme()));
            } else {
                holder.countCarView.setTextColor(convertView.getContext().getResources().getColor(R.color.isShowed));
                holder.priceTypeView.setTextColor(convertView.getContext().getResources().getColor(R.color.isShowed));
                holder.countCarLabelView.setTextColor(convertView.getContext().getResources().getColor(R.color.isShowed));
            }
        }
        // The request mark is shown only when requestFlag is positive, after the reset above.
        if (car.hasRequestFlag()) {
            // add request
            holder.addRequestLayout.setVisibility(View.VISIBLE);
        }

        // Both counters are always visible; the getters give "0" for a null, zero or negative
        // count.
        holder.countRequestView.setVisibility(View.VISIBLE);
        holder.countRequestView.setText(car.getRequestCountText());

        holder.countShowView.setVisibility(View.VISIBLE);
        holder.countShowView.setText(car.getShowCountText());

        return convertView;
    }

    /**
     * Holds one row's child views, stored as the row's tag, so findViewById runs only when a row
     * is first inflated.
     */
    private static class ViewHolder {
        private TextView numberView;
        private TextView typeCarsView;
        private TextView startPositionView;
        private TextView startPositionCityView;
        private LinearLayout startPositionCityLayout;
        private LinearLayout distanceLayout;
        private LinearLayout heightCarLayout;
        private TextView distanceView;
        private TextView heightCarView;
        private TextView priceTypeView;
        // текущая дата публикации
        private TextView dateAddView;
        private TextView priceView;
        private TextView countCarView;
        private TextView countCarLabelView;

        private LinearLayout addRequestLayout;
        private ImageView truckIconView;
        private TextView moderationView;

        private TextView isShowedView;
        private TextView countShowView;
        private TextView countRequestView;
        private LinearLayout myItemLayout;
    }
}
