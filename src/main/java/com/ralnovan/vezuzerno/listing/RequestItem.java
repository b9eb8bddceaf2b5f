/*
 * Plain data holder for one request row: id, phone and name, date, optional comment, processed
 * flag, and user and car ids. Fields are public and also have setters, while getters exist only
 * for the id, phone, date, name, processed flag and comment.
 */
package com.ralnovan.vezuzerno.listing;

import java.util.Date;

public class RequestItem {

    /**
     * Boxed types let every value be null when absent.
     */
    public Long id;
    public String phone;
    public String name;
    public Date date;
    public String comment;
    public Boolean processed;
    public Long userId;
    public Long carId;

    public Long getId() {return id;}

    public void setId(Long id) {this.id = id;}
    public void setCarId(Long carId) {this.carId = carId;}
    public void setPhone(String phone) {this.phone = phone;}
    public void setName(String name) {this.name = name;}
    public void setUserId(Long userId) {this.userId = userId;}
    public void setComment(String comment) {this.comment = comment;}
    public void setProcessed(Boolean processed) {this.processed = processed;}
    public void setDate(Date date) {this.date = date;}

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
