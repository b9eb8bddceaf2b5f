/*
 * Holds four nullable counts; each getter reports a missing count as 0.
 */
package com.ralnovan.vezuzerno.drawer;

public class Stats {
    public Integer goodsCount;
    public Integer carsCount;
    public Integer carsRequestCount;
    public Integer goodsRequestCount;

    public Integer getGoodsCount() {
        // Callers can unbox the result directly, since a null field returns 0.
        return goodsCount != null ? goodsCount : 0;
    }
    public Integer getCarsCount() {
        return carsCount != null ? carsCount : 0;
    }
    public Integer getCarsRequestCount() {
        return carsRequestCount != null ? carsRequestCount : 0;
    }
    public Integer getGoodsRequestCount() {
        return goodsRequestCount != null ? goodsRequestCount : 0;
    }

}
