/*
 * Supplies a list of Theme objects to an Android list view, showing each theme's name, message
 * count, view count and last-answer time in one row. It keeps the caller's list itself, not a
 * copy, so themes that ForumApi.loadThemes appends later show up on the next redraw. Rows are
 * recycled through a holder kept in each row's tag.
 */
package com.ralnovan.vezuzerno.forum;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;

import java.util.ArrayList;

public class ThemeListAdapter extends BaseAdapter {
    private ArrayList<Theme> themes;
    private LayoutInflater inflater;

    public ThemeListAdapter(Context context, ArrayList<Theme> themes) {
        this.themes = themes;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Theme getTheme(int itemIndex)
    {
        return themes.get(itemIndex);
    }

    Theme getThemeAt(int itemIndex)
    {
        return getTheme(itemIndex);
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public Object getItem(int itemIndex) {
        return getTheme(itemIndex);
    }

    @Override
    public long getItemId(int itemIndex) {
        // Unboxes themeId, so it must be set; parseThemes always sets it before it adds a theme.
        return getTheme(itemIndex).getThemeId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ThemeViewHolder holder;
        // A fresh row is inflated only when no recycled view comes in; its four text views are
        // looked up once and cached in the tag.
        if (view == null) {
            holder = new ThemeViewHolder();
            view = inflater.inflate(R.layout.listview_forum, viewGroup, false);
            holder.commentCount = (TextView) view.findViewById(R.id.countComment);
            holder.viewCount = (TextView) view.findViewById(R.id.countShow);
            holder.lastAnswer = (TextView) view.findViewById(R.id.lastAnswer);
            holder.themeName = (TextView) view.findViewById(R.id.nameTheme);
            view.setTag(holder);
        } else {
            holder = (ThemeViewHolder) view.getTag();
        }
        Theme theme = getThemeAt(i);

        // Every field is set on each call, empty or not, so a reused row never keeps a value from
        // the theme it showed before.
        if (!TextUtils.isEmpty(theme.messageCount))
            holder.commentCount.setText((theme.messageCount).toString());
        else
            holder.commentCount.setText("");

        if (!TextUtils.isEmpty(theme.viewCount))
            holder.viewCount.setText((theme.viewCount).toString());
        else
            holder.viewCount.setText("");

        // A theme without a last message date shows the placeholder from formatLastMessageDate.
        if (!TextUtils.isEmpty(theme.formatLastMessageDate()))
            holder.lastAnswer.setText((theme.formatLastMessageDate()).toString());
        else
            holder.lastAnswer.setText("");

        if (!TextUtils.isEmpty(theme.name))
            holder.themeName.setText((theme.name).toString());
        else
            holder.themeName.setText("");
        return view;
    }

    private static class ThemeViewHolder {
        private TextView commentCount;
        private TextView viewCount;
        private TextView lastAnswer;
        private TextView themeName;
    }
}
