/*
 * Holds one record with message, author name, date, phone, id, note and location; getDateText
 * formats the date with ReferenceData.dateFormat, or gives "" when unset.
 */
package com.ralnovan.vezuzerno.badgoddsowner;

import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.Date;

public class BadGood {
    public String message;//Комментарий
    public String personName;//Имя владельца
    public Date date;//Дата
    public String phone;
    public Long id;
    public String note;
    public String location;

    public Long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getDateText(){
        return date != null ? ReferenceData.dateFormat.format(date) : "";
    }
}
