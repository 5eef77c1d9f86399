/*
 * Counts the days from one "year-month-day" string to another, counting both end days. It splits
 * each string on hyphens, rebuilds it as day, month, year, parses both as midnights in UTC, and
 * divides the millisecond gap by one day. It returns -1 when either string cannot be parsed. Each
 * input needs at least three hyphen-separated parts.
 */
package com.galnevia.applock.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalculateDayUtil {
    public static int calculateDayDifference(String lastYMD,String nowYMD){
        // Stays -1 only when a parse fails, because the catch below leaves it untouched.
        int total=-1;
        try {
            String[] lastDateArray=lastYMD.split("-");
            String lastYStr=lastDateArray[0];
            String lastMStr=lastDateArray[1];
            String lastDStr=lastDateArray[2];
            String[] nowDateArray=nowYMD.split("-");
            String nowYStr=nowDateArray[0];
            String nowMStr=nowDateArray[1];
            String nowDStr=nowDateArray[2];

            Calendar cal1 = new GregorianCalendar();
            Calendar cal2 = new GregorianCalendar();
            SimpleDateFormat dates = new SimpleDateFormat("ddMMyyyy");
            // Midnights in UTC are whole days apart, with no daylight-saving hour between them.
            dates.setTimeZone(TimeZone.getTimeZone("UTC"));
            String lastDate=lastDStr+lastMStr+lastYStr;
            Date d1 = dates.parse(lastDate);
            cal1.setTime(d1);
            String nowDate=nowDStr+nowMStr+nowYStr;
            Date d2 = dates.parse(nowDate);
            cal2.setTime(d2);
            long diff = cal2.getTime().getTime() - cal1.getTime().getTime();
            // The "+1" counts both ends. For the 1st and 3rd of one month, diff is 172800000 ms,
            // which divided by 86400000 gives 2, then 3. Equal dates give 1, and a now-date
            // earlier than the last-date gives zero or less.
            total=(int)(diff/ (24 * 60 * 60 * 1000))+1;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return  total;
    }
}
