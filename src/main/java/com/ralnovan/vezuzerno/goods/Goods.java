/*
 * Holds one goods listing as public fields and turns them into short display strings for price,
 * distance, volume, weight, dates, addresses and category. Most text builders treat null, empty
 * and the literal "0" as absent and return "" rather than a unit alone, so callers can put the
 * results straight into views. Dates go through the shared format in ReferenceData, and the
 * category name is looked up in its machine-type list. The flag and count checks treat null as
 * false or "0", so callers need no null checks of their own.
 */
package com.ralnovan.vezuzerno.goods;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.Date;

/**
 * A goods entry with helpers that build its display texts.
 */
public class Goods {

    public Long goodsId;
    /**
     * Kept as text; getCategoryName parses it to an integer and treats "0" as no category.
     */
    public String categoryId;
    public String code;
    /**
     * Kept as text; getPriceText and getPricePerKmText treat empty or "0" as no price, and
     * getPricePerKmText also parses it as a number.
     */
    public String price;
    public String unit;
    public String refusalReason;
    public String apiKey;
    /**
     * Text in kilometres; empty or "0" hides it in getDistanceText and getPricePerKmText.
     */
    public String distanceKm;

    public String text;
    public String volume;
    /**
     * This flag and the Long flags and counts below count as set only when non-null and above
     * zero.
     */
    public Long myItemFlag;
    public Long orderCount;
    public Long refusalFlag;

    public Integer requestCount;
    public Long promoCount;
    public Long showFlag;

    public Long lotCount;

    public Date fromDate;
    public Date toDate;
    /**
     * Raw end region; getEndRegion cleans it before display.
     */
    public String endRegion;

    public Integer sortOrder;
    public Integer startRegionId;
    public Integer endRegionId;
    public Integer showCount;
    public Boolean active;
    public LatLng location;
    public double latitude;
    public double longitude;
    public String note;
    public Date date;

    public String weight;
    public String name;
    public String phone;
    public String paymentForm;
    public String orgName;

    public String startCity;
    public String startRegion;
    public String endCity;

    public Date createdDate;

    public Boolean isActive() {
        return active;
    }

    /**
     * Joins start region and start city with ", " only when both are non-empty. With no start city
     * it returns the start region as it is, which may be null.
     */
    public String getStartAddress(){
        String address = getStartRegion();
        if (!TextUtils.isEmpty(getStartCity())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", ";
            } else {
                address = "";
            }
            address = address + getStartCity();
        }
        return address;
    }

    /**
     * getEndRegion never returns null and maps "NULL" to "", so the comma is added only when a real
     * region and an end city exist; a missing end city adds nothing.
     */
    public String getEndAddress(){
        String address = getEndRegion();
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(getEndCity())) {
            address = address + ", ";
        }
        address = address + (getEndCity() != null ? getEndCity() : "");
        return address;
    }

    /**
     * Returns "" rather than null when no date is set.
     */
    public String getFormattedDate() {
        return (getDate() != null) ? ReferenceData.dateFormat.format(getDate()) : "";
    }

    /**
     * Builds the price with its unit: "500" with unit "т" gives "500 т", and "500" with an empty
     * or "0" unit gives "500 руб". An empty or "0" price drops the number, so "руб" is never
     * added, but a real unit is still appended.
     */
    public String getPriceText() {

        String priceText = "";

        Boolean hasPrice = false;

        if (!TextUtils.isEmpty(this.price)) {
            if (!this.price.equals("0")) {
                priceText = priceText + this.price;
                hasPrice = true;
            }
        }

        if (!TextUtils.isEmpty(getUnit())) {
            if (!this.getUnit().equals("0")) {
                priceText = priceText + " " + this.getUnit();
            } else {
                if (hasPrice) {
                    priceText = priceText + " руб";
                }
            }
        } else {
            if (hasPrice) {
                priceText = priceText + " руб";
            }
        }
        return priceText;
    }

    /**
     * Appends " км" to the distance, e.g. "350" gives "350 км"; empty or "0" gives "".
     */
    public String getDistanceText() {
        String distance = "";

        if (!TextUtils.isEmpty(this.distanceKm)) {
            if (!this.distanceKm.equals("0")) {
                distance = distance + this.distanceKm + " км";
            }
        }
        return distance;
    }

    /**
     * Gives "from - to" in the shared date format. The to date is added only after a from date, so
     * only a to date returns "", and only a from date returns just that date.
     */
    public String getDateRangeText() {
        String dateRangeText = "";

        //if date is set
        if (this.getFromDate()!=null) {
            dateRangeText = ReferenceData.dateFormat.format(this.getFromDate());
        }

        if ((this.getToDate()!=null)&&!TextUtils.isEmpty(dateRangeText)) {
            if (!TextUtils.isEmpty(dateRangeText)) {
                dateRangeText = dateRangeText + " - ";
            }

            dateRangeText = dateRangeText + ReferenceData.dateFormat.format(this.getToDate());
        }
        return dateRangeText;
    }

    /**
     * Parses the category id and returns the toString of the machine type whose id matches. An
     * empty or "0" id, no match, or text that is not a number (the parse throws and is caught) all
     * give "".
     */
    public String getCategoryName() {
        if (!TextUtils.isEmpty(this.getCategoryId())) {
            if (!this.getCategoryId().equals("0")) {
                try {
                    Integer catId = Integer.parseInt(this.getCategoryId());
                    for (int i = 0; i < ReferenceData.getMachineTypes().size(); i++) {
                        if (ReferenceData.getMachineTypes().get(i).getId() == catId) {
                            return ReferenceData.getMachineTypes().get(i).toString();
                        }
                    }
                }catch (Exception e) {
                    return "";
                }
            }
        }
        return "";
    }

    public String getNote() {

        getDate();

        return note;
    }

    /**
     * A null flag counts as not shown; the same rule holds for the other flag checks below.
     */
    public Boolean isShowed() {
        return (this.showFlag!=null) && (this.showFlag > 0);
    }

    public Boolean hasPromo() {
        return (this.promoCount!=null) && (this.promoCount > 0);
    }

    public Boolean hasLots() {
        return (this.lotCount!=null) && (this.lotCount > 0);
    }

    public Boolean hasOrders() {
        return (this.orderCount!=null) && (this.orderCount > 0);
    }

    /**
     * Null, zero or negative counts all show as "0".
     */
    public String getCountText() {
        return (requestCount!=null)&&(requestCount > 0) ? requestCount.toString() : "0";
    }

    public String getShowCountText() {
        // Same rule as getCountText: only a positive show count is printed.
        return (showCount!=null)&&(showCount > 0) ? showCount.toString() : "0";
    }

    public Boolean isMyItem() {
        return (this.myItemFlag!=null) && (this.myItemFlag > 0);
    }

    /**
     * Divides price by distance: price "15000" over "120" km gives 125.0 and "125 р/км", while
     * "1000" over "3" gives 333.33 and "333 р/км". Any empty or "0" input, or text that does not
     * parse as a number, returns "".
     */
    public String getPricePerKmText() {

        if (TextUtils.isEmpty(this.getPrice()))
            return "";
        if (this.getPrice().equals("0"))
            return "";
        if (TextUtils.isEmpty(this.getDistanceKm()))
            return "";
        if (this.getDistanceKm().equals("0"))
            return "";
        try {
            Double price = Double.parseDouble(this.getPrice());
            Double distance = Double.parseDouble(this.getDistanceKm());
            Double consumption = price/distance;
            // intValue drops the fraction instead of rounding.
            Integer cons = consumption.intValue();

            return cons.toString() + " р/км";
        }catch (Exception e) {
        }

        return "";
    }

    public String getIdText() {
        return "# "+ this.goodsId.toString();
    }

    public Boolean isRefused() {
        return (this.refusalFlag!=null) && (this.refusalFlag > 0);
    }

    public String getRefusalReason() {
        return refusalReason;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setLocation(LatLng location) {
        this.location = location;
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

    public String getText() {
        return text;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * Reads the volume field. The unit is appended with no space, e.g. "12" gives
     * "12м3".
     */
    public String getVolumeText() {
        if (TextUtils.isEmpty(this.getVolume())) {
            return "";
        } else {
            if (this.getVolume().equals("0")) {
                return "";
            }
        }
        return this.getVolume() + "м3";
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public String getDistanceKm() {
        return distanceKm;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public Date getDate() {
        return date;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public String getStartRegion() {
        return startRegion;
    }

    public String getStartCity() {
        return startCity;
    }

    public String getEndRegion() {
        // Upper-casing makes "null" and "Null" count as missing too.
        if (TextUtils.isEmpty(endRegion) || endRegion.toUpperCase().equals("NULL")) {
            return "";
        }
        return endRegion;
    }

    public String getEndCity() {
        return endCity;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * Appends tonnes, e.g. "20" gives "20 т"; empty or "0" gives "".
     */
    public String getWeightText() {

        if (TextUtils.isEmpty(this.getWeight()))
            return "";
        if (this.getWeight().equals("0"))
            return "";

        return this.getWeight() + " т";
    }

    public String getName() {
        return name;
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

    public String getUnit() {
        return unit;
    }

    public String getCode() {
        return code;
    }

    public String getOrgName() {
        return orgName;
    }
}
