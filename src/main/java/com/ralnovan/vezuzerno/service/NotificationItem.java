/*
 * One notification to post, holding its text and id; it is Serializable so lists can travel as
 * intent extras.
 */
package com.ralnovan.vezuzerno.service;

import java.io.Serializable;

public class NotificationItem implements Serializable{
    public long itemId;
    public String text;

    public NotificationItem(String text, long itemId) {
        this.itemId = itemId;
        this.text = text;
    }
}
