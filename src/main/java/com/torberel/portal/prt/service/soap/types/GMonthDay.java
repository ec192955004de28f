/*
 * Parses a month-day value written --MM-DD, optionally followed by Z or a signed hh:mm zone. It
 * checks the length and the fixed dashes, cuts month and day at fixed positions and passes any
 * zone text to DateUtilFormat.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.DateUtilFormat;

public class GMonthDay{

    private String mm_content = null;
    private String mm_month = null;
    private String mm_day = null;
    private String mm_timeZone = null;

    public GMonthDay(String exp){
        mm_content = exp;
        // Only three lengths are accepted: 7 for --MM-DD, 8 for a one-character zone and 13 for a
        // six-character zone.
        if (exp.length() != 7 && exp.length() != 8 && exp.length() != 13){
            throw new IllegalArgumentException("Lexical Representation Error: month-day field must have _ 7 digits --MM-DD +\n"
                    + "_ 8 digits --MM-DDZ or \n_ 13 digits --MM-DD(+|-)hh:mm.");
        }

        exp.substring(0, 7);
        // Dashes must sit at indexes 0, 1 and 4.
        if (exp.charAt(0) != '-' || exp.charAt(1) != '-' || exp.charAt(4) != '-'){
            throw new IllegalArgumentException("Lexical Representation Error: representation for date is --MM-DD (bad index of first '-' sign) ");
        }
        // Month and day are cut at fixed positions; for --21-01+02:12 they are 21 and 01 and the
        // zone +02:12.
        mm_month = exp.substring(2, 4);
        isDigit(mm_month, "MM");
        mm_day = exp.substring(5, 7);
        isDigit(mm_day, "DD");

        // Everything from index 7 on is the zone, so --21-01-03:42 gives -03:42.
        if (exp.length() == 8 || exp.length() == 13){
            mm_timeZone = exp.substring(7);
            DateUtilFormat.isCorrectTimeZone(mm_timeZone);
        }
    }

    /**
     * Rebuilds from fields, so values replaced through the setters appear here.
     */
    public String getRepresentation(){
        String res = "--";
        if (mm_month != null){
            res += mm_month;
        }
        if (mm_day != null){
            res += "-" + mm_day;
        }
        if (mm_timeZone != null){
            res += mm_timeZone;
        }
        return res;
    }

    public String getMm_day(){
        return mm_day;
    }

    public String getMm_month(){
        return mm_month;
    }

    public String getMm_timeZone(){
        return mm_timeZone;
    }

    public void setMm_day(String value){
        mm_day = value;
    }

    public void setMm_month(String value){
        mm_month = value;
    }

    public void setMm_timeZone(String value){
        mm_timeZone = value;
    }

    /**
     * Checks characters only, not ranges, so month 21 passes; Character.isDigit also accepts
     * non-ASCII digits, and an empty value passes.
     */
    public static void isDigit(String value, String type){

        for (int i = 0; i < value.length(); i++){
            if (!Character.isDigit(value.charAt(i))){
                throw new IllegalArgumentException("Lexical Representation Error: " + type + " field must be digits ");
            }
        }
    }

    public static void main(String args[]){
        try{
            GMonthDay md1 = new GMonthDay("--21-10");
            System.out.println("md1" + md1.getRepresentation());
            GMonthDay md2 = new GMonthDay("--21-01Z");
            System.out.println("md2" + md2.getRepresentation());
            GMonthDay md3 = new GMonthDay("--21-01+02:12");
            System.out.println("md3" + md3.getRepresentation());
            GMonthDay md4 = new GMonthDay("--21-01-03:42");
            System.out.println("md4" + md4.getRepresentation());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
