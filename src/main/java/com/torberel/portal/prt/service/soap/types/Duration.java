/*
 * Parses a duration written as an optional minus, then P, then number-designator pairs (Y, M, D,
 * then T with H, M, S), keeping each number as a string field, and rebuilds that text with
 * getRepresentation. The constructor finds each designator with indexOf and cuts the text between
 * the previous position and it. It throws IllegalArgumentException for a missing P, a misplaced
 * minus, an empty field or a misplaced T. Setters change single fields afterwards and
 * getRepresentation reflects them.
 */
package com.torberel.portal.prt.service.soap.types;

public class Duration{

    private String mm_year = null;
    private String mm_month = null;
    private String mm_day = null;
    private String mm_hour = null;
    private String mm_minute = null;
    private String mm_second = null;

    /**
     * Set only when the input has a valid T; getRepresentation writes T from this flag, not from
     * the time fields.
     */
    private boolean hasTimeField = false;

    private boolean negative = false;

    public Duration(String exp){
        String errorYear_field = "Lexical Representation Error: Year field must be PnY";
        String errorMonth_field = "Lexical Representation Error: Month field must be PnYnM";
        String errorDay_field = "Lexical Representation Error: Day field must be PnYnMnD";
        String errorTimePosition_field = "Lexical Representation Error: T position must be after date field and before time field";
        String errorHour_field = "Lexical Representation Error: Hour field must be PnYnMnDTnH";
        String errorMinute_field = "Lexical Representation Error: Minute field must be PnYnMnDTnHnM";
        String errorSecond_field = "Lexical Representation Error: Seconds field must be PnYnMnDTnHnMnS";

        // l counts the characters consumed by P and the date fields, so it ends equal to the index
        // where T must sit; pos is where the next field's text starts.
        int l = 0, pos = 1;

        // The sign is stripped before all other checks, so every index below is relative to the
        // text after it.
        if (exp.startsWith("-")){
            negative = true;
            exp = exp.substring(1);
        }

        if (!exp.startsWith("P")){
            throw new IllegalArgumentException("Lexical Representation Error: representation must starts with P");
        }
        else if (exp.indexOf('-') != -1){
            throw new IllegalArgumentException("Lexical Representation Error: minus sign must be first char");
        }

        l++;
        int yPos = exp.indexOf('Y');

        if (yPos != -1){
            try{
                mm_year = exp.substring(1, yPos);
                // Adds the digits plus the Y itself.
                l += mm_year.length() + 1;
                pos = yPos + 1;
            }
            catch (IndexOutOfBoundsException iobe){
                throw new IllegalArgumentException(errorYear_field);
            }
            if (mm_year.length() < 1){
                throw new IllegalArgumentException(errorYear_field);
            }
        }

        // an 'M' before 'T' (or without any 'T') is the month, otherwise the minute
        int k = exp.indexOf('M'), moPos;
        if (exp.indexOf('T') != -1){
            if (k < exp.indexOf('T'))
                moPos = k;
            else{
                moPos = -1;
            }
        }
        else{
            moPos = k;
        }

        // If the month M lies before the current pos, for example in P1M2Y, substring throws and
        // the month error is reported.
        if (moPos != -1){
            try{
                mm_month = exp.substring(pos, moPos);
                l += mm_month.length() + 1;
                pos = moPos + 1;
            }
            catch (IndexOutOfBoundsException iobe){
                throw new IllegalArgumentException(errorMonth_field);
            }

            if (mm_month.length() < 1){
                throw new IllegalArgumentException(errorMonth_field);
            }
        }

        int dPos = exp.indexOf('D');
        if (dPos != -1){
            try{
                mm_day = exp.substring(pos, dPos);
                l += mm_day.length() + 1;
                // Skips the D and the character after it; when a T follows, pos is reassigned from
                // the T position below.
                pos = dPos + 2;
            }
            catch (IndexOutOfBoundsException iobe){
                throw new IllegalArgumentException(errorDay_field);
            }
            if (mm_day.length() < 1){
                throw new IllegalArgumentException(errorDay_field);
            }
        }

        // Time fields are read only when a T is present; without it any H or S text is ignored.
        if (exp.indexOf('T') != -1){
            // T must sit exactly at l and must not be last; e.g. P1Y25DT10H10S gives l = 1 + 2 + 3
            // = 6, the index of T, while PT or P1YT fails.
            if (exp.indexOf('T') != -1 && (exp.indexOf('T') != l
                    || exp.indexOf('T') == exp.length() - 1)){
                throw new IllegalArgumentException(errorTimePosition_field);
            }
            else{
                hasTimeField = true;
            }
            // time fields start right after 'T'
            pos = exp.indexOf('T') + 1;

            int hPos = exp.indexOf('H');

            if (hPos != -1){
                try{
                    mm_hour = exp.substring(pos, hPos);
                    pos = hPos + 1;
                }
                catch (IndexOutOfBoundsException iobe){
                    throw new IllegalArgumentException(errorHour_field);
                }
                if (mm_hour.length() < 1){
                    throw new IllegalArgumentException(errorHour_field);
                }
            }

            // lastIndexOf is used because an earlier M may be the month; only an M after T counts
            // as minutes.
            int miPos = exp.lastIndexOf('M');

            if (miPos != -1 && miPos > exp.indexOf('T')){
                try{
                    mm_minute = exp.substring(pos, miPos);
                    pos = miPos + 1;
                }
                catch (IndexOutOfBoundsException iobe){
                    throw new IllegalArgumentException(errorMinute_field);
                }
                if (mm_minute.length() < 1){
                    throw new IllegalArgumentException(errorMinute_field);
                }
            }

            // Seconds text is cut as is, so a fraction such as 10.5 stays in the string; only
            // emptiness is checked, not digits.
            int sPos = exp.indexOf('S');
            if (sPos != -1){
                try{
                    mm_second = exp.substring(pos, sPos);
                    pos = sPos + 1;
		}
                catch (IndexOutOfBoundsException iobe){
                    throw new IllegalArgumentException(errorSecond_field);
                }
                if (mm_second.length() < 1){
                    throw new IllegalArgumentException(errorSecond_field);
                }
            }
        }
    }

    /**
     * Emits fields in fixed order and only those not null; e.g. year 1, day 25, hour 10 and second
     * 10 with the T flag give P1Y25DT10H10S.
     */
    public String getRepresentation(){
        String res = negative ? "-P" : "P";
        if (mm_year != null)
            res += mm_year + "Y";
        if (mm_month != null)
            res += mm_month + "M";
        if (mm_day != null)
            res += mm_day + "D";
        if (hasTimeField)
            res += 'T';
        if (mm_hour != null)
            res += mm_hour + "H";
        if (mm_minute != null)
            res += mm_minute + "M";
        if (mm_second != null)
            res += mm_second + "S";
        return res;
    }

    public String getHour(){
        return mm_hour;
    }

    public String getMinute(){
        return mm_minute;
    }

    public String getMonth(){
        return mm_month;
    }

    public String getSecond(){
        return mm_second;
    }

    public String getYear(){
        return mm_year;
    }

    public void setHour(String value){
        mm_hour = value;
    }

    public void setMinute(String value){
        mm_minute = value;
    }

    public void setMonth(String value){
        mm_month = value;
    }

    public void setSecond(String value){
        mm_second = value;
    }

    public void setYear(String value){
        mm_year = value;
    }

    public String getDay(){
        return mm_day;
    }

    public void setDay(String value){
        mm_day = value;
    }

    /**
     * Sample run printing each parsed field of P1Y25DT10H10S; month and minute print null.
     */
    public static void main(String args[]){
        try{
            Duration md1 = new Duration("P1Y25DT10H10S");
            System.out.println("y :" + md1.getYear());
            System.out.println("mo :" + md1.getMonth());
            System.out.println("d :" + md1.getDay());
            System.out.println("h :" + md1.getHour());
            System.out.println("mi :" + md1.getMinute());
            System.out.println("s :" + md1.getSecond());
            System.out.println("rep :" + md1.getRepresentation());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
