package com.ralnovan.vezuzerno.drawer;

import android.text.TextUtils;

import java.util.Date;

/**
 * Fields are public and may be null. The getters below turn some of those nulls into display text.
 */
public class Item {
    public Date date;
    public String phone;
    public String email;
    public String comment;
    public Integer typeId;
    public Integer groupId;
    public Integer categoryId;
    public String website;
    public String typeLabel;
    public Integer statusId;
    public String statusLabel;
    public String ownerName;

    public Date getDate() {
        return date;
    }

    /**
     * Returns "" when there is no date.
     */
    public String getFormattedDate() {
        return getDate() != null ? ReferenceData.dateFormat.format(getDate()) : "";
    }

    public String getNormalizedPhone() {
        return DateValidator.normalizePhone(phone);
    }

    public String getWebsite() {
        return website;
    }

    public String getTypeLabel(){
        return typeLabel;
    }

    /**
     * Starts with the name of the option from ReferenceData.getRegions() whose id equals typeId;
     * if several match, the last one wins. Then it appends typeLabel after a comma, so "X" and "Y"
     * give "X,Y". A null typeId gives "", and the text "null" counts as no label. Any exception
     * returns what was built so far.
     */
    public String getTypesLabel() {
        String langS = "";
        try {
            if (!(typeId == null)) {
                for (Option o : ReferenceData.getRegions()) {
                    if (typeId.equals(o.getId())) {
                        langS = o.toString();
                    }
                }

                if ((!(getTypeLabel() == null))
                        && (!"null".equals(getTypeLabel())) &&
                        !TextUtils.isEmpty(getTypeLabel())) {

                    if (!TextUtils.isEmpty(langS))
                        langS = langS + "," + getTypeLabel();
                    else  langS = langS + getTypeLabel();
                }

            }
        } catch (Exception e) {
        }
        return langS;
    }
}
