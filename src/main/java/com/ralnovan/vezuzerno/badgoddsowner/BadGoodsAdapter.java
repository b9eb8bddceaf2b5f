package com.ralnovan.vezuzerno.badgoddsowner;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

import java.util.ArrayList;

public class BadGoodsAdapter extends BaseAdapter {

    private ArrayList<BadGood> goods;

    private LayoutInflater inflater;

    public BadGoodsAdapter(Context context, ArrayList<BadGood> goods) {
        this.goods = goods;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BadGood getGood(int position) {
        return goods.get(position);
    }

    BadGood getGoodAt(int position) {
        return getGood(position);
    }

    @Override
    public int getCount() {
        return goods.size();
    }

    @Override
    public Object getItem(int position) {
        return getGood(position);
    }

    @Override
    public long getItemId(int position) {
        return getGood(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder = null;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_bad_goods, parent, false);

            // Creates a ViewHolder and store references to the three children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.messageView = (TextView) convertView.findViewById(R.id.message);
            holder.personView = (TextView) convertView.findViewById(R.id.namePerson);
            holder.dateView = (TextView) convertView.findViewById(R.id.dateWrite);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        BadGood item = getGoodAt(position);
        holder.messageView.setText(!TextUtils.isEmpty(item.message) ?
                item.message.toString() : "");
        holder.personView.setText(!TextUtils.isEmpty(item.personName) ?
                item.personName.toString() : "");
        if(!TextUtils.isEmpty(item.getDateText()))
            holder.dateView.setText(item.getDateText().toString());
        else
            holder.dateView.setText("");
        return convertView;
    }

    private static class ViewHolder {
        private TextView messageView;
        private TextView personView;
        private TextView dateView;
    }
}
