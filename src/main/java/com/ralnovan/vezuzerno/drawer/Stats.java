package com.ralnovan.vezuzerno.drawer;

public class Stats {
    public Integer likes;
    public Integer comments;
    public Integer shares;
    public Integer views;

    /**
     * Each getter maps an unset count to 0, so callers can unbox the result without checking for
     * null.
     */
    public Integer getLikes() {
        return likes != null ? likes : 0;
    }
    public Integer getComments() {
        return comments != null ? comments : 0;
    }
    public Integer getShares() {
        return shares != null ? shares : 0;
    }
    public Integer getViews() {
        return views != null ? views : 0;
    }

}
