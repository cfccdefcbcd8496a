package com.eldano.hospice.dao.hibernate.type;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jasypt.hibernate4.type.AbstractEncryptedAsStringType;

/**
 * Stores a date encrypted as its epoch-millisecond string and reads it back as a Date at the start
 * of its hour-zero day.
 */
public final class EncryptedBirthDateAsStringType extends AbstractEncryptedAsStringType {
	
	private static final String format = "MM-dd-yyyy";

	public static   String getFormat()
	{
	    return format;
	}
    
    protected Object convertToObject(final String text) {
    	
    	Calendar calendar = Calendar.getInstance();
    	// The text must parse as a long. With a +2h raw offset, a Date saved at local midnight
    	// reads back at 22:00 the day before, and the check below moves it forward. At −5h it
    	// reads 05:00 and stays on the same day.
    	calendar.setTimeInMillis( -TimeZone.getDefault().getRawOffset() + Long.valueOf(text));
    	
    	// If DST is applied to timezone - the presence of daylight savings time causes the
    	// setTimeInMillis method to project an hour on to the date on the interval on DST
    	// adjustment date.  To mitigate - we will round up to the next day and set HOUR, MINUTES and SECONDS
    	// to zero
    	if( calendar.get(Calendar.HOUR_OF_DAY) > 12 ){
    		calendar.add(Calendar.DATE, 1);
    	}
    	
    	calendar.set(Calendar.HOUR_OF_DAY,0);
    	calendar.set(Calendar.MINUTE,	  0);
    	calendar.set(Calendar.SECOND,	  0);
    	calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    protected String convertToString(final Object value) {
        // The value must be a java.util.Date; the epoch itself is stored as "0".
        final long timeMillis = ((Date)value).getTime();
        return String.valueOf(timeMillis);
    }

    public Class returnedClass() {
        return Date.class;
    }

 
}
