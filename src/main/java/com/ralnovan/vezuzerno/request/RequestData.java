/*
 * Holds what the request form collects: a free-text comment and a time stored as a long.
 */
package com.ralnovan.vezuzerno.request;

public class RequestData {

    private String comment;
    /**
     * Stays 0 until setTime is called.
     */
    private long time;

    public String getComment() {
        return comment;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getTime() {
        return time;
    }
}
