/*
 * Parses a month value written --MM-- with an optional time zone from index 6. The zone start is
 * found from a Z, a late minus or a plus; lengths are then checked and the month and zone text
 * passed to DateUtilFormat.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.DateUtilFormat;

public class GMonth{

    public static int TIME_ZONE_INDEX = 6;
    private String mm_content = null;
    private String mm_month = null;
    private String mm_timeZone = null;
    private int timeZone_index;

    public GMonth(String exp){
        mm_content = exp;
        int exp_length = mm_content.length();
        timeZone_index = mm_content.indexOf('Z');
        // The minus signs at indexes 0, 1, 4 and 5 are below 6, so only a later minus starts a
        // zone; in --21---22:03 it is at index 6.
        if (timeZone_index == -1){
            timeZone_index = mm_content.lastIndexOf('-');
            if (timeZone_index < TIME_ZONE_INDEX){
                timeZone_index = -1;
            }
        }
        if (timeZone_index == -1){
            timeZone_index = mm_content.indexOf('+');
        }
        if (timeZone_index != -1 && timeZone_index != TIME_ZONE_INDEX){
            throw new IllegalArgumentException("Lexical Representation Error: (with time zone) month field must have exactly six digits --MM--");
        }
        else if (timeZone_index == -1 && exp_length != 6){
            throw new IllegalArgumentException("Lexical Representation Error: (without time zone) year field must have excatly six digits --MM--");
        }
        // Characters 2 and 3 hold the month; the dashes at 4 and 5 go into neither field.
        mm_month = exp.substring(2, 4);
        DateUtilFormat.isDateDigit(mm_month, "MM");
        if (timeZone_index != -1){
            mm_timeZone = exp.substring(TIME_ZONE_INDEX);
            DateUtilFormat.isCorrectTimeZone(mm_timeZone);
        }
    }

    /**
     * Puts the closing dashes back after the month, so --21---22:03 is rebuilt unchanged.
     */
    public String getRepresentation(){
        String res = "--";
        if (mm_month != null){
            res += mm_month + "--";
        }
        if (mm_timeZone != null){
            res += mm_timeZone;
        }
        return res;
    }

    public String getContent(){
        return mm_content;
    }

    public String getMonth(){
        return mm_month;
    }

    public String getTimeZone(){
        return mm_timeZone;
    }

    public int getTimeZone_index(){
        return timeZone_index;
    }

    public void setMonth(String value){
        mm_month = value;
    }

    public void setTimeZone(String value){
        mm_timeZone = value;
    }

    public void setTimeZone_index(int index){
        timeZone_index = index;
    }

    public static void main(String args[]){
        try{
            GMonth md1 = new GMonth("--21---22:03");
            GMonth md2 = new GMonth("--21--Z");
            System.out.println("md1" + md1.getRepresentation());
            System.out.println("md2" + md2.getRepresentation());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
