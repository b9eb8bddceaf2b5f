/*
 * Holds filter values; a zero id or a false flag means that criterion is off.
 */
package com.ralnovan.vezuzerno.filter;

public class FilterCriteria
{
   public int regionStartId;
   public int regionEndId;
   public boolean myRequestOnly;
      
   public boolean isActive(){
		return (regionStartId > 0 || regionEndId > 0 || myRequestOnly);
	}
}
