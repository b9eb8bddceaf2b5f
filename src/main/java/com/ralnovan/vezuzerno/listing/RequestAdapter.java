/*
 * Binds a list of RequestItem to rows of listview_requests. Rows are recycled through a ViewHolder
 * kept in each row's tag, so child lookups run only when a row is first inflated. Each bind writes
 * the date, name, formatted phone, a day label and an optional comment. The list is kept by
 * reference, so later caller changes reach getCount and getView directly.
 */
package com.ralnovan.vezuzerno.listing;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DateValidator;
import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.ArrayList;
import java.util.Calendar;

public class RequestAdapter extends BaseAdapter {

    public RequestAdapter(Context context, ArrayList<RequestItem> requests) {
        this.requests = requests;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private LayoutInflater inflater;
    private ArrayList<RequestItem> requests;

    public RequestItem getRequest(int i) {
        return requests.get(i);
    }

    RequestItem requestAt(int i) {
        return getRequest(i);
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(int i) {
        return getRequest(i);
    }

    @Override
    public long getItemId(int i) {
        // The Long id is unboxed here, so each item needs a non-null id.
        return getRequest(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row looks up its children; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_requests, parent, false);

            holder.dateView = (TextView)convertView.findViewById(R.id.date);
            holder.phoneView = (TextView)convertView.findViewById(R.id.phone);
            holder.nameView = (TextView)convertView.findViewById(R.id.name);
            holder.dayView = (TextView)convertView.findViewById(R.id.dateDay);
            holder.commentView = (TextView)convertView.findViewById(R.id.comment);
            holder.commentLayout = (LinearLayout)convertView.findViewById(R.id.commentLL);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RequestItem r = requestAt(position);

        holder.dateView.setText(ReferenceData.dateFormat.format(r.getDate()));
        holder.nameView.setText(r.getName());
        holder.phoneView.setText(DateValidator.formatPhone(r.getPhone()));

        // Both branches set visibility because a recycled row may arrive with the comment block
        // shown or hidden; null and empty comments both hide it.
        if (!TextUtils.isEmpty(r.getComment())){
            holder.commentLayout.setVisibility(View.VISIBLE);
            holder.commentView.setText(r.getComment());
        } else {
            holder.commentLayout.setVisibility(View.GONE);
        }

        // The request date goes into a Calendar so DateValidator.formatDay can derive the day
        // label.
        Calendar c = Calendar.getInstance();
        c.setTime(r.getDate());
        String day = DateValidator.formatDay(c);
        holder.dayView.setText(day);

        return convertView;
    }

    /**
     * Caches one row's child views, stored as that row's tag.
     */
    private static class ViewHolder {
        private TextView dateView;
        private TextView phoneView;
        private TextView nameView;
        private TextView dayView;
        private TextView commentView;
        private LinearLayout commentLayout;
    }
}
