/*
 * Plain holder for one forum message, filled field by field by ForumApi.parseComments and shown as
 * a row by CommentListAdapter.
 */
package com.ralnovan.vezuzerno.forum;

import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.Date;

public class Comment {
    public Long commentId;
    public String adderName;
    public Long authorId;
    public Long themeId;
    public String themeName;
    public String message;
    public Date createDate;

    public Long getCommentId() {
        return commentId;
    }

    /**
     * A null createDate yields a fixed placeholder text instead of a formatted date.
     */
    public String formatCreateDate() {
        if (createDate != null) {
            return ReferenceData.dateTimeFormat.format(createDate);
        } else
            return "Ответов нет";
    }
}
