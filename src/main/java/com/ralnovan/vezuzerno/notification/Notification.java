/*
 * Holds one notification as loaded from the server: ids, name, body text, type, read and sent
 * flags, and three dates. Text and date getters prepare values for display, and the string setters
 * turn server flag values into booleans.
 */
package com.ralnovan.vezuzerno.notification;

import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.Date;

public class Notification {
    private Long id;
    private Long notificationId;
    private Long aid;
    private String name;
    private String text;

    private Integer type;

    private Boolean shown; //  прочитанно ли
    private Boolean sent;   // отправлено ли

    private Date createdDate;
    private Date sendDate;
    private Date showDate;


    public Long getId() {
        return id;
    }

    public void setShown(Boolean shown) {
        this.shown = shown;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Accepts "1" or any casing of "true" as true and every other value as false; a null argument
     * throws NullPointerException at equals.
     */
    public void setShown(String shown) {
        if (shown.equals("1")) {
            this.shown = true;
        } else {
            this.shown = Boolean.parseBoolean(shown);
        }
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public void setShowDate(Date showDate) {
        this.showDate = showDate;
    }

    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }

    public void setSent(String sent) {
        if (sent.equals("1")) {
            this.sent = true;
        } else {
            this.sent = Boolean.parseBoolean(sent);
        }
    }

    public Long getAid() {
        return aid;
    }

    public void setAid(Long aid) {
        this.aid = aid;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Boolean isShown() {
        return shown;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Rewrites the stored text itself, turning each carriage return into a newline, so "a\r\nb"
     * becomes "a\n\nb"; text must be set before this is called.
     */
    public String getText() {
        this.text = this.text.replace("\r", "\n");
        return this.text;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Normalises line breaks the same way as getText, then returns texts shorter than 100
     * characters whole; longer ones become their first 99 characters plus "...", so a
     * 100-character text yields 102 characters.
     */
    public String getPreview() {
        int preserveCount = 100;

        text = this.text.replace("\r", "\n");
        if (this.text.length() < preserveCount) {
            return this.text;
        }

        String result = this.text.substring(0, preserveCount - 1);
        return result + "...";
    }

    public Date getCreatedDate() {
        return this.createdDate;
    }

    /**
     * Gives an empty string instead of null when no creation date is set, so the result can go
     * straight into a view.
     */
    public String getFormattedDate() {
        if (getCreatedDate() != null) {
            return ReferenceData.dateTimeFormat.format(getCreatedDate());
        }

        return "";
    }
}
