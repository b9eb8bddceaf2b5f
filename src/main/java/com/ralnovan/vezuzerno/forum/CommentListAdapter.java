/*
 * Supplies a list of Comment objects to an Android list view, one inflated row per comment. The
 * adapter keeps the list it was given, not a copy, so comments that ForumApi.loadComments appends
 * to that list later show up on the next redraw. getView reuses recycled rows and looks up their
 * text views only once, keeping them in a holder stored in the row's tag.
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

public class CommentListAdapter extends BaseAdapter {
    private ArrayList<Comment> comments;
    private LayoutInflater inflater;

    public CommentListAdapter(Context context, ArrayList<Comment> comments) {
        this.comments = comments;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Comment getComment(int itemIndex)
    {
        return comments.get(itemIndex);
    }

    Comment getCommentAt(int itemIndex)
    {
        return getComment(itemIndex);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int itemIndex) {
        return getComment(itemIndex);
    }

    @Override
    public long getItemId(int itemIndex) {
        // Unboxes commentId, so it must be set; parseComments always sets it before it adds a
        // comment.
        return getComment(itemIndex).getCommentId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CommentViewHolder holder;
        // A null view means there is no recycled row, so one is inflated and its three text views
        // are cached in the tag; later calls then skip findViewById.
        if (view == null) {
            holder = new CommentViewHolder();
            view = inflater.inflate(R.layout.listview_comment, viewGroup, false);
            holder.commentText = (TextView) view.findViewById(R.id.comment);
            holder.authorName = (TextView) view.findViewById(R.id.namePerson);
            holder.lastAnswer = (TextView) view.findViewById(R.id.lastAnswer);
            view.setTag(holder);
        } else {
            holder = (CommentViewHolder) view.getTag();
        }
        Comment comment = getCommentAt(i);

        // An empty or null field sets an empty string, so a recycled row never keeps text from the
        // comment it showed before.
        if (!TextUtils.isEmpty(comment.message))
            holder.commentText.setText((comment.message).toString());
        else
            holder.commentText.setText("");

        if (!TextUtils.isEmpty(comment.adderName))
            holder.authorName.setText((comment.adderName).toString());
        else
            holder.authorName.setText("");

        // A comment without a creation date shows the placeholder from formatCreateDate, not an
        // empty field.
        if (!TextUtils.isEmpty(comment.formatCreateDate()))
            holder.lastAnswer.setText((comment.formatCreateDate()).toString());
        else
            holder.lastAnswer.setText("");

        return view;
    }

    private static class CommentViewHolder {
        private TextView commentText;
        private TextView authorName;
        private TextView lastAnswer;
    }
}
