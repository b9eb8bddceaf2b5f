/*
 * Receives a fresh FilterCriteria each time the filter view commits or drops.
 */
package com.ralnovan.vezuzerno.filter;

public interface FilterListener
{   
    public void onFilterChanged(FilterCriteria newFilter);    
}
