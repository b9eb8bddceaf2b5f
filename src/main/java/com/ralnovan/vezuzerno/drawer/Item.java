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
    public String personName;
    public Integer regionId;
    public Integer accountType;
    public Integer carCount;
    public String companyName;
    public String city;
    public Integer carTypeId;
    public String statusLabel;
    public String accountId;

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

    public String getCompanyName() {
        return companyName;
    }

    public String getCity(){
        return city;
    }

    /**
     * Starts with the name of the option from ReferenceData.getRegions() whose id equals regionId;
     * if several match, the last one wins. Then it appends city after a comma, so "X" and "Y"
     * give "X,Y". A null regionId gives "", and the text "null" counts as no label. Any exception
     * returns what was built so far.
     */
    public String getAddress() {
        String langS = "";
        try {
            if (!(regionId == null)) {
                for (Option o : ReferenceData.getRegions()) {
                    if (regionId.equals(o.getId())) {
                        langS = o.toString();
                    }
                }

                if ((!(getCity() == null))
                        && (!"null".equals(getCity())) &&
                        !TextUtils.isEmpty(getCity())) {

                    if (!TextUtils.isEmpty(langS))
                        langS = langS + "," + getCity();
                    else  langS = langS + getCity();
                }

            }
        } catch (Exception e) {
        }
        return langS;
    }
}
