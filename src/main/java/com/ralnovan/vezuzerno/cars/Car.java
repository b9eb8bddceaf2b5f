/*
 * Holds one car listing as public fields and turns them into display strings for the list rows and
 * the map preview. Numeric flags become booleans: a flag counts as set only when it is positive,
 * and null, zero or negative all mean false. Text getters drop empty or "0" values and return an
 * empty string, so callers can hide a view when a getter returns "". Route, date range and price
 * text join their parts with a separator only when both sides are present. Dates are formatted
 * with the shared ReferenceData.dateFormat, and transport type names are looked up in
 * ReferenceData.getMachineTypes().
 */
package com.ralnovan.vezuzerno.cars;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.Date;

public class Car {

    public Long id;

    public String otherInfo ;
    /**
     * Kept as text. getLoadSummary treats both empty and "0" as not given, while getCountText
     * rejects only empty, so "0" shows there as "0 ед.".
     */
    public String carCount;

    // дата публикации
    public Date createdDate;
    public Integer rating;
    /**
     * The flag fields are Long so they can be null, and each is read through a getter that is true
     * only for a positive value.
     */
    public Long showFlag;
    public Long requestFlag;
    public Integer showCount;
    public Integer requestCount;

    /**
     * Boxed and returned unchanged by both getPermission and hasPermission, so either can return
     * null when the field is unset.
     */
    public Boolean permission;
    public String apiKey;
    public String endRegionName;
    public String endPosition;
    public Long myItemFlag;
    public Long activeFlag;
    public Long checkedFlag;

    /**
     * Returned by getStartDate and used as the first part of getDateRange.
     */
    public Date loadDate;
    public Date endDate;
    public Date userRegDate;

    public String startPosition;
    public String startCity;
    public String endCity;

    public Integer endRegionId;
    /**
     * Stored as text; getHeightText treats both empty and "0" as no height.
     */
    public String height;

    /**
     * A value of 0 or below means unknown, and getLoadSummary and getWeightText leave it out.
     */
    public double weight;
    public double volume;

    public double latitude;
    public double longitude;

    /**
     * A numeric id stored as text, which getTransportTypeName parses before looking up a name.
     */
    public String transportTypeId;
    public String transportName;

    public String price;
    public String priceUnit;
    public Integer startRegionId;
    public String paymentForm;

    public String loadType;
    public String orgName;

    public Long refusalFlag;
    public String comment;

    public String distance;
    /**
     * Set through setLocation or by direct assignment; this class never derives it from latitude
     * and longitude.
     */
    public LatLng location;
    public String phone;

    public Boolean getPermission() {
        return permission;
    }

    public Boolean hasPermission() {
        return permission;
    }

    public Boolean isActive() {
        return (activeFlag != null && activeFlag > 0);
    }

    public Boolean isChecked() {
        return (checkedFlag != null && checkedFlag > 0);
    }

    /**
     * Returns "" instead of null when createdDate is unset, so the result can go straight into
     * setText.
     */
    public String getFormattedDate() {
        if (getCreatedDate() != null) {
            return ReferenceData.dateFormat.format(getCreatedDate());
        }

        return "";
    }

    /**
     * Example: carCount "2" and weight 1.5 give "Кол-во авто:2. Масса:1.5т"; weight 1.5 alone
     * gives "Масса:1.5" with no unit; carCount "0" or empty is skipped.
     */
    public String getLoadSummary() {
        String strLoadSummary = "";
        if (!android.text.TextUtils.isEmpty(this.carCount) && !this.carCount.equals("0")) {
            if (!TextUtils.isEmpty(strLoadSummary)) {
                strLoadSummary += ". Кол-во авто:" + this.carCount;
            } else {
                strLoadSummary = "Кол-во авто:" + this.carCount;
            }
        }

        if (this.weight > 0) {
            if (!TextUtils.isEmpty(strLoadSummary)) {
                strLoadSummary += ". Масса:" + this.weight + "т";
            } else {
                strLoadSummary = "Масса:" + this.weight;
            }
        }

        return strLoadSummary;
    }

    public Long getId() {
        return this.id;
    }

    public String getHeightText() {
        if (!TextUtils.isEmpty(height) && !height.equals("0")) {
            return "Высота кузова: " + height;
        }

        return "";
    }

    /**
     * Joins position and city with ", ". Example: "A" and "B" give "A, B"; a missing part is left
     * out, so "A" alone gives "A".
     */
    public String getStartRoute() {
        String str = TextUtils.isEmpty(getStartPosition()) ? "" : getStartPosition();
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(getStartPositionCity())) {
            str += ", ";
        }

        str += TextUtils.isEmpty(getStartPositionCity()) ? "" : this.getStartPositionCity();

        return str;
    }

    /**
     * getEndPosition never returns null, so the concatenation always starts from a string. A null
     * or empty endCity leaves just the position, and an empty position with city "C" gives "C".
     */
    public String getEndRoute() {
        String str = getEndPosition();
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(getEndPositionCity())) {
            str += ", ";
        }

        str += TextUtils.isEmpty(getEndPositionCity()) ? "" : this.getEndPositionCity();

        return str;
    }

    /**
     * Only an empty carCount is rejected, so "0" gives "0 ед.".
     */
    public String getCountText() {
        if (!TextUtils.isEmpty(carCount)) {
            return this.carCount + " ед.";
        }
        return "";
    }

    /**
     * Example: price "500" with no unit gives "500 руб"; price "500" with unit "руб/т" gives "500
     * руб/т"; an empty or "0" price with unit "руб/т" gives " руб/т" with a leading space; no
     * price and no unit gives "".
     */
    public String getPriceText() {
        String strPriceText = "";
        Boolean hasPrice = false;
        if (!TextUtils.isEmpty(this.price) && !this.price.equals("0")) {
            strPriceText += this.price;
            hasPrice = true;
        }

        if (!TextUtils.isEmpty(this.getPriceUnit()) && !this.getPriceUnit().equals("0")) {
            strPriceText += " " + this.getPriceUnit();
        } else if (hasPrice){
            strPriceText += " руб";
        }

        return strPriceText;
    }

    /**
     * Example: "120" gives "120 км", while an empty value or "0" gives "".
     */
    public String getDistanceText() {
        String strDistanceText = "";

        if (!TextUtils.isEmpty(this.distance) && !this.distance.equals("0")) {
            strDistanceText = this.distance + " км";
        }

        return strDistanceText;
    }

    /**
     * With only a start date the result is the start alone; with both dates it is "start - end".
     * An end date without a start date gives "", because the end is appended only after the start.
     */
    public String getDateRange() {
        String strDateRange = "";
        if (this.getStartDate() != null) {
            strDateRange = ReferenceData.dateFormat.format(this.getStartDate());
        }

        if (this.getEndDate() != null && !TextUtils.isEmpty(strDateRange)) {
            if (!TextUtils.isEmpty(strDateRange)) {
                strDateRange += " - ";
            }

            strDateRange += ReferenceData.dateFormat.format(this.getEndDate());
        }

        return strDateRange;
    }

    /**
     * getStartRoute never returns null. Example: start "A, B" and end "C" give "A, B - C"; an
     * empty start gives just "C", and an empty end gives just the start.
     */
    public String getRouteText() {
        String strRouteText = "";
        if (this.getStartRoute() != null) {
            strRouteText += this.getStartRoute();
        }

        if (!android.text.TextUtils.isEmpty(this.getEndRoute())) {
            if (!TextUtils.isEmpty(strRouteText)) {
                strRouteText += " - ";
            }

            strRouteText += this.getEndRoute();
        }

        return strRouteText;
    }

    /**
     * Parses the id and scans the machine types in order, returning the first match's toString. A
     * non-numeric id throws inside the try and is caught, giving "", and no match also gives "".
     */
    public String getTransportTypeName() {
        if (!TextUtils.isEmpty(this.getTransportTypeId()) && !this.getTransportTypeId().equals("0")) {
            try {
                Integer iTransportId = Integer.parseInt(this.getTransportTypeId());
                for (int i=0; i<ReferenceData.getMachineTypes().size(); i++) {
                    if (ReferenceData.getMachineTypes().get(i).getId() == iTransportId) {
                        return ReferenceData.getMachineTypes().get(i).toString();
                    }
                }
            } catch (Exception e) {
                return "";
            }
        }

        return "";
    }

    public String getTransportInfo() {
        String strTransportInfo = "";

        if (!TextUtils.isEmpty(this.getTransportTypeName())) {
            if (!TextUtils.isEmpty(strTransportInfo)) {
                strTransportInfo += ". Тип транспорта:" + this.getTransportTypeName();
            } else {
                strTransportInfo = "Тип транспорта: " + this.getTransportTypeName();
            }
        }

        return transportName;
    }

    /**
     * Tests requestFlag, the same field as hasRequestFlag, so the two always agree.
     */
    public Boolean hasMarker() {
        // by default is false
        return (requestFlag != null && requestFlag > 0);
    }

    public Boolean isShowed() {
        // by default is false
        return (showFlag != null && showFlag > 0);
    }

    public Boolean hasRequestFlag() {
        // by default is false
        return (requestFlag != null && requestFlag > 0);
    }

    /**
     * A null, zero or negative count gives "0", so the counter view always shows a number.
     */
    public String getShowCountText() {
        if (showCount != null && showCount > 0) {
            return showCount.toString();
        }

        return "0";
    }

    public String getRequestCountText() {
        if (requestCount != null && requestCount > 0) {
            return requestCount.toString();
        }

        return "0";
    }

    public Boolean isMyItem() {
        return (myItemFlag != null && myItemFlag > 0);
    }

    /**
     * Example: id 42 gives "# 42"; a null id throws NullPointerException.
     */
    public String getTitle() {
        return "# " + id.toString();
    }

    /**
     * Any positive refusalFlag counts as rejected.
     */
    public Boolean isModerationRejected() {
        return (refusalFlag != null && refusalFlag > 0);
    }

    public String getComment() {
        return comment;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getEndPositionRegion() {
        return endRegionName;
    }

    public void setLocation(LatLng inLocation) {
        location = inLocation;
    }

    public LatLng getLocation() {
        return location;
    }

    public Integer getStartRegionId() {
        return startRegionId;
    }
    public Integer getEndRegionId() {
        return endRegionId;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public double getVolume() {
        return volume;
    }

    /**
     * Uses double concatenation, so 10 gives "10.0 м3" and 12.5 gives "12.5 м3".
     */
    public String getVolumeText() {
        if (getVolume() > 0) {
            return getVolume() + " м3";
        }

        return "";
    }

    public String getDistance() {
        return distance;
    }

    public String getTransportTypeId() {
        return transportTypeId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getStartDate() {
        return loadDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public String getStartPositionCity() {
        return startCity;
    }

    /**
     * Null, empty and "NULL" in any letter case (for example "null") all give "", so callers never
     * receive null.
     */
    public String getEndPosition() {
        if (!android.text.TextUtils.isEmpty(endPosition)) {
            if (endPosition.toUpperCase().equals("NULL")) {
                return "";
            }

            return endPosition;
        }

        return "";
    }

    public String getEndPositionCity() {
        return endCity;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * Uses double concatenation, so 20 gives "20.0 т"; 0 or below gives "".
     */
    public String getWeightText() {
        if (getWeight() > 0) {
            return getWeight() + " т";
        }

        return "";
    }

    /**
     * Adds the "Форма оплаты: " label; an empty or null paymentForm gives "".
     */
    public String getPaymentText() {
        if (!TextUtils.isEmpty(paymentForm)) {
            String strPaymentText = "Форма оплаты: " + paymentForm;

            return strPaymentText;
        }

        return "";
    }

    public String getPrice() {
        return price;
    }

    public String getPhone() {
        return phone;
    }

    public String getPaymentForm() {
        return paymentForm;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public String getLoadType() {
        return loadType;
    }

    public String getOrgName() {
        return orgName;
    }
}
