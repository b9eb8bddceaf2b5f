/*
 * Feeds a list view with notification rows, each showing a text preview, name, formatted date and
 * an unread marker. Rows are inflated once and reused, with their four text views cached in a
 * holder stored as the view's tag.
 */
package com.ralnovan.vezuzerno.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    private ArrayList<Notification> notifications;
    private LayoutInflater inflater;

    /**
     * The list is kept by reference, so the caller's later changes to it are what the adapter
     * shows.
     */
    public NotificationAdapter(Context context, ArrayList<Notification> notifications) {
        this.notifications = notifications;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Notification getNotification(int position)
    {
        return notifications.get(position);
    }

    Notification notificationAt(int position) {
        return getNotification(position);
    }

    @Override
    public int getCount() {

        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return getNotification(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the server id as the row id; a notification without an id fails when the value is
        // unboxed.
        return getNotification(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A fresh row is inflated and its views looked up only when no recycled view is offered; a
        // recycled view already carries its holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_notification, parent, false);
            holder.dateView = (TextView) convertView.findViewById(R.id.dateAdd);
            holder.newView = (TextView) convertView.findViewById(R.id.isnew);
            holder.nameView = (TextView) convertView.findViewById(R.id.notification_name);
            holder.textView = (TextView) convertView.findViewById(R.id.notification_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Notification notification = notificationAt(position);
        holder.textView.setText(notification.getPreview());
        holder.nameView.setText(notification.getName());
        holder.dateView.setText(notification.getFormattedDate());

        // Reset first because a recycled row may still show the marker from an earlier unread
        // item.
        holder.newView.setVisibility(View.GONE);
        // An item without a shown flag counts as unread.
        if (!Boolean.TRUE.equals(notification.isShown())) {
            holder.newView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView dateView;
        private TextView newView;
        private TextView nameView;
        private TextView textView;
    }
}
