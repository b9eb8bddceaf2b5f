/*
 * Holds one forum theme, filled from server replies by ForumApi and shown by ThemeListAdapter;
 * callers set apiKey for postTheme, and no parser fills it.
 */
package com.ralnovan.vezuzerno.forum;

import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.Date;

public class Theme {
    public Long themeId;
    public String adderName;
    public Long authorId;
    public String messageCount;
    public String viewCount;
    public String name;
    public String content;
    public Date lastMessageDate;
    public Date createDate;
    public String apiKey;

    public Long getThemeId() {
        return themeId;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * A null lastMessageDate yields a fixed placeholder text.
     */
    public String formatLastMessageDate() {
        if (lastMessageDate != null) {
            return ReferenceData.dateTimeFormat.format(lastMessageDate);
        } else
            return "Ответов нет";
    }
}
