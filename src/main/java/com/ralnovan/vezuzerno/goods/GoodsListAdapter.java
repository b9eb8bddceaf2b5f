/*
 * Binds a list of Goods to ListView rows. It inflates listview_goods only when the ListView has no
 * row to recycle, and keeps the row's child views in a GoodsViewHolder stored as the row's tag.
 * getView resets each visibility and text colour it may change before applying the current item,
 * because a recycled row still shows whatever the previous item set. Every item lookup goes
 * through getGoodsAt, which reads the caller's list directly. A position therefore always means an
 * index into that list as it is at the moment of the call.
 */
package com.ralnovan.vezuzerno.goods;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

import java.util.ArrayList;

/**
 * An adapter to populate the goods ListView.
 */
public class GoodsListAdapter extends BaseAdapter {


    /**
     * Obtained once in the constructor from the context's layout inflater service and reused for
     * every new row.
     */
    private LayoutInflater inflater;
    /**
     * Held by reference exactly as passed in and never copied or modified here. getCount and every
     * lookup therefore follow whatever the caller's list currently contains.
     */
    private ArrayList<Goods> goodsList;

    /**
     * The context is used only to fetch the inflater and is not kept.
     */
    public GoodsListAdapter(Context context, ArrayList<Goods> goodsList) {
        this.goodsList = goodsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Plain ArrayList access, so a position outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public Goods getGoodsAt(int position) {
        return goodsList.get(position);
    }

    /**
     * Package-private alias that getView uses to fetch the row's item.
     */
    Goods getGoodsItem(int position) {
        return getGoodsAt(position);
    }

    @Override
    public int getCount() {
        return goodsList.size();
    }

    @Override
    public Object getItem(int position) {
        return getGoodsAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the goods id rather than from the position, so an item keeps the same
        // id when its index changes.
        return getGoodsAt(position).getGoodsId();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View root;

        GoodsViewHolder viewHolder;
        // No recycled row is available, so one is inflated and its views are looked up once.
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // the attaching to the ListView.
        if (convertView == null) {
            viewHolder = new GoodsViewHolder();
            root = inflater.inflate(R.layout.listview_goods, parent, false);

            viewHolder.number = (TextView) root.findViewById(R.id.number);
            viewHolder.startPosition = (TextView) root.findViewById(R.id.startPosition);
            viewHolder.startPositionCity = (TextView) root.findViewById(R.id.startPositionCity);
            viewHolder.endPosition = (TextView) root.findViewById(R.id.endPosition);
            viewHolder.endPositionCity = (TextView) root.findViewById(R.id.endPositionCity);
            viewHolder.length = (TextView) root.findViewById(R.id.length);
            viewHolder.lengthByKm = (TextView) root.findViewById(R.id.lengthByKm);
            viewHolder.typeGoods = (TextView) root.findViewById(R.id.typeGoods);
            viewHolder.price = (TextView) root.findViewById(R.id.price);
            viewHolder.priceType = (TextView) root.findViewById(R.id.priceType);
            viewHolder.moderation = (TextView) root.findViewById(R.id.moderation);
            viewHolder.isShowedLabel = (TextView) root.findViewById(R.id.isshowed);
            viewHolder.dateAdd = (TextView) root.findViewById(R.id.dateAdd);
            viewHolder.addRequestLayout = (LinearLayout) root.findViewById(R.id.ll_isAddRequest);


            viewHolder.countShow = (TextView) root.findViewById(R.id.countShow);
            viewHolder.countRequest = (TextView) root.findViewById(R.id.countRequest);

            viewHolder.myItemLayout = (LinearLayout) root.findViewById(R.id.isMyItem);

            // Recycled rows read their views back from this tag instead of calling findViewById
            // for each view again.
            root.setTag(viewHolder);
        } else {
            root = convertView;
            // Assumes every convertView was created by the branch above, since the ListView only
            // hands back rows this adapter produced.
            viewHolder = (GoodsViewHolder) root.getTag();
        }

        Goods item = getGoodsItem(position);

        // This row is visible only when hasLots() and isMyItem() are both true.
        viewHolder.myItemLayout.setVisibility(View.GONE);
        if (item.hasLots() && item.isMyItem()) {
            viewHolder.myItemLayout.setVisibility(View.VISIBLE);
        }

        viewHolder.moderation.setVisibility(View.GONE);
        viewHolder.isShowedLabel.setVisibility(View.GONE);

        // The goods id is shown as the row's number.
        viewHolder.number.setText(item.getGoodsId().toString());

        viewHolder.dateAdd.setText(item.getFormattedDate());

        viewHolder.startPosition.setText(item.getStartRegion());
        viewHolder.startPositionCity.setText(item.getStartCity());

        // TextUtils.isEmpty also treats null as empty, so a null start city gets the placeholder too.
        if (TextUtils.isEmpty(item.getStartCity()))
            viewHolder.startPositionCity.setText("- - Не указано - -");


        // An empty or null end region hides the field, and a non-empty one shows it again. Both
        // branches are needed because a recycled row may carry either state.
        if (TextUtils.isEmpty(item.getEndRegion()))
            viewHolder.endPosition.setVisibility(View.GONE);
        else {
            viewHolder.endPosition.setVisibility(View.VISIBLE);
        }
        // Text is set even when the view is hidden, so the row stays consistent if it becomes
        // visible later.
        viewHolder.endPosition.setText(item.getEndRegion());
        viewHolder.endPositionCity.setText(item.getEndCity());


        // Same placeholder rule as the start city, using TextUtils.isEmpty so that null also
        // counts as empty.
        if (TextUtils.isEmpty(item.getEndCity()))
            viewHolder.endPositionCity.setText("- - Не указано - -");

        viewHolder.length.setText(item.getDistanceText());
        // The price per km text is wrapped in parentheses, e.g. "12" shows as "(12)". When it is
        // empty, the field is cleared.
        viewHolder.lengthByKm.setText(!TextUtils.isEmpty(item.getPricePerKmText()) ? "(" + item.getPricePerKmText() + ")" : "");
        viewHolder.typeGoods.setText(item.getName());

        // Price text is taken as already formatted; only the payment form below is conditional.
        viewHolder.price.setText(item.getPriceText());

        // Hidden first so that a recycled row whose previous item had a payment form does not keep
        // showing it. The field is read directly rather than through a getter.
        viewHolder.priceType.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(item.paymentForm)) {
            viewHolder.priceType.setVisibility(View.VISIBLE);
            viewHolder.priceType.setText(item.paymentForm);
        }


        // Traced cases: hasPromo false and hasLots false shows the under-moderation text; hasPromo
        // false and hasLots true shows the withdrawn text; hasPromo true leaves the label hidden
        // unless isRefused is true.
        viewHolder.moderation.setVisibility(View.GONE);
        // Order matters: isRefused is checked last, so its text wins over the hasPromo/hasLots
        // cases.
        if (!item.hasPromo() && !item.hasLots()) {
            viewHolder.moderation.setVisibility(View.VISIBLE);
            viewHolder.moderation.setText("На модерации");
        }

        if (!item.hasPromo() && item.hasLots()) {
            viewHolder.moderation.setVisibility(View.VISIBLE);
            viewHolder.moderation.setText("Снято с публикации");
        }

        if (item.isRefused()) {
            viewHolder.moderation.setVisibility(View.VISIBLE);
            viewHolder.moderation.setText("Отказано в публикации");
        }


        viewHolder.isShowedLabel.setVisibility(View.GONE);
        // From API 23 the theme-aware getColor(id, theme) is used; older versions fall back to the
        // single-argument getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            viewHolder.typeGoods.setTextColor(root.getContext().getResources().getColor(R.color.nameitem,
                    root.getContext().getTheme()));
            viewHolder.price.setTextColor(root.getContext().getResources().getColor(R.color.textPrice, root.getContext().getTheme()));
            viewHolder.priceType.setTextColor(root.getContext().getResources().getColor(R.color.baseColor8, root.getContext().getTheme()));
            viewHolder.length.setTextColor(root.getContext().getResources().getColor(R.color.black, root.getContext().getTheme()));
            viewHolder.lengthByKm.setTextColor(root.getContext().getResources().getColor(R.color.textPrice, root.getContext().getTheme()));
        } else {
            viewHolder.typeGoods.setTextColor(root.getContext().getResources().getColor(R.color.nameitem));
            viewHolder.price.setTextColor(root.getContext().getResources().getColor(R.color.textPrice));
            viewHolder.priceType.setTextColor(root.getContext().getResources().getColor(R.color.baseColor8));
            viewHolder.length.setTextColor(root.getContext().getResources().getColor(R.color.black));
            viewHolder.lengthByKm.setTextColor(root.getContext().getResources().getColor(R.color.textPrice));
        }

        // Shown items overwrite the base colours set just above, so this block must stay after
        // them.
        if (item.isShowed()) {
            viewHolder.isShowedLabel.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.typeGoods.setTextColor(root.getContext().getResources().getColor(R.color.isShowed,
                        root.getContext().getTheme()));
                viewHolder.price.setTextColor(root.getContext().getResources().getColor(R.color.isShowed, root.getContext().getTheme()));
                viewHolder.priceType.setTextColor(root.getContext().getResources().getColor(R.color.isShowed, root.getContext().getTheme()));
                viewHolder.length.setTextColor(root.getContext().getResources().getColor(R.color.isShowed, root.getContext().getTheme()));
                viewHolder.lengthByKm.setTextColor(root.getContext().getResources().getColor(R.color.isShowed, root.getContext().getTheme()));
            } else {
                viewHolder.typeGoods.setTextColor(root.getContext().getResources().getColor(R.color.isShowed));
                viewHolder.price.setTextColor(root.getContext().getResources().getColor(R.color.isShowed));
                viewHolder.priceType.setTextColor(root.getContext().getResources().getColor(R.color.isShowed));
                viewHolder.length.setTextColor(root.getContext().getResources().getColor(R.color.isShowed));
                viewHolder.lengthByKm.setTextColor(root.getContext().getResources().getColor(R.color.isShowed));
            }
        }

        // The request indicator is visible only for items that have orders; it is reset each time
        // because rows are recycled.
        viewHolder.addRequestLayout.setVisibility(View.GONE);
        if (item.hasOrders()) {
            viewHolder.addRequestLayout.setVisibility(View.VISIBLE);
        }

        // Both counters are always shown, and their texts come preformatted from the item.
        viewHolder.countRequest.setVisibility(View.VISIBLE);
        viewHolder.countRequest.setText(item.getCountText());

        viewHolder.countShow.setVisibility(View.VISIBLE);
        viewHolder.countShow.setText(item.getShowCountText());

        return root;
    }

    /**
     * Caches one reference per child view looked up at inflation. It is static, so it holds no
     * reference to the adapter.
     */
    private static class GoodsViewHolder {
        private TextView countShow;
        private TextView countRequest;
        private TextView moderation;
        private TextView number;
        private TextView dateAdd;
        private TextView startPosition;
        private TextView startPositionCity;
        private TextView endPosition;
        private TextView endPositionCity;
        private TextView length;
        private TextView lengthByKm;
        private TextView typeGoods;
        private TextView price;
        private TextView priceType;
        private TextView isShowedLabel;
        private LinearLayout addRequestLayout;
        private LinearLayout myItemLayout;

    }
}
