/*
 * Parses a day-of-month value written ---DD with an optional time zone from index 5. The zone
 * start is found from a Z, a late minus or a plus; lengths are then checked and the day and zone
 * text handed to DateUtilFormat.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.DateUtilFormat;

public class GDay{

    public static int TIME_ZONE_INDEX = 5;
    private String mm_content = null;
    private String mm_day = null;
    private String mm_timeZone = null;
    private int timeZone_index;

    /**
     * exp must not be null, since its length is read first.
     */
    public GDay(String exp){
        mm_content = exp;
        int exp_length = mm_content.length();
        timeZone_index = mm_content.indexOf('Z');
        // The three leading minus signs sit below index 5, so a minus counts as a zone sign only
        // at index 5 or later; ---21-05:00 yields index 5.
        if (timeZone_index == -1){
            timeZone_index = mm_content.lastIndexOf('-');
            if (timeZone_index < TIME_ZONE_INDEX){
                timeZone_index = -1;
            }
        }
        if (timeZone_index == -1){
            timeZone_index = mm_content.indexOf('+');
        }
        // The zone must start exactly at TIME_ZONE_INDEX; without a zone the whole text must be
        // five characters, as in ---21.
        if (timeZone_index != -1 && timeZone_index != TIME_ZONE_INDEX){
            throw new IllegalArgumentException("Lexical Representation Error: (with time zone)day field must have exactly five digits ---DD");
        }
        else if (timeZone_index == -1 && exp_length != TIME_ZONE_INDEX){
            throw new IllegalArgumentException("Lexical Representation Error: (without time zone) year field must have excatly five digits ---DD");
        }

        // Characters 3 and 4 hold the day; for ---21+20:45 the day is 21 and the zone +20:45.
        mm_day = exp.substring(3, 5);
        DateUtilFormat.isDateDigit(mm_day, "DD");
        if (timeZone_index != -1){
            mm_timeZone = exp.substring(TIME_ZONE_INDEX);
            DateUtilFormat.isCorrectTimeZone(mm_timeZone);
        }
    }

    /**
     * Rebuilds the text from fields, so values set later through setDay or setTimeZone appear
     * here.
     */
    public String getRepresentation(){
        String res = "---";
        if (mm_day != null){
            res += mm_day;
        }
        if (mm_timeZone != null){
            res += mm_timeZone;
        }
        return res;
    }

    public String getContent(){
        return mm_content;
    }

    public String getDay(){
        return mm_day;
    }

    public String geTimeZone(){
        return mm_timeZone;
    }

    public int getTimeZone_index(){
        return timeZone_index;
    }

    public void setDay(String value){
        mm_day = value;
    }

    public void setTimeZone(String value){
        mm_timeZone = value;
    }

    public void setTimeZone_index(int index){
        timeZone_index = index;
    }

    public static void main(String args[]){
        try{
            GDay md1 = new GDay("---21");
            System.out.println("md1 " + md1.getRepresentation());
            GDay md2 = new GDay("---21Z");
            System.out.println("md2 " + md2.getRepresentation());
            GDay md3 = new GDay("---21+20:45");
            System.out.println("md3 " + md3.getRepresentation());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
