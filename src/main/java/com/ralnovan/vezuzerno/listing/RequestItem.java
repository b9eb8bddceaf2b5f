package com.ralnovan.vezuzerno.listing;

import java.util.Date;

/**
 * Row data for the request list. Fields are public and boxed, so any may be null.
 */
public class RequestItem {

    public Long id;
    public String phone;
    public String name;
    public Date date;
    public String comment;
    public Boolean processed;
    public Long userId;
    public Long carId;

    public Long getId() {return id;}

    public String getPhone() {
        return phone;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public Boolean getProcessed() {
        return processed;
    }

    public String getComment() {
        return comment;
    }
}
