package com.torberel.portal.prt.service.soap.util;

public class DateUtilFormat {


    /**
     * this method is to identify if each digit of one field (Year, Month, Day, hh, mm, ss)
     * @param s the value of a field of lexical representation, 
     * @param fieldName a string to display the field
     */
    public static void isDateDigit(String s, String fieldName){
        // An empty string passes because the loop never runs, and a null string throws
        // NullPointerException. Character.isDigit accepts Unicode digits from any script, not only
        // '0'-'9'.
        int size=s.length();
        for (int i=0;i<size;i++){
            if(!Character.isDigit((s.charAt(i))))
                throw new IllegalArgumentException ("Lexical Representation Error: "+fieldName+" field must be digits ") ;		
        }
    }
    /**
     * this method is to identify if each digit of second's lexical representation is correct: digit of integer and decimal
     * @param s the value of a field of secondlexical representation, 
     * @param fieldName a string to display the field
     */
    public static void isSecondDigit(String s, String fieldName){
        // Position 2 must be '.' and every other position a digit; the length is not checked. For
        // example, "05.123" and "05" pass, but "5.1" fails because '.' at position 1 is not a
        // digit.
        int size=s.length();
        for (int i=0;i<size;i++){
            if(i==2){
                if((s.charAt(i)!='.'))
                    throw new IllegalArgumentException ("Lexical Representation Error: "+fieldName+" field must be decimal ") ;		    
            }
            else{
                if(!Character.isDigit((s.charAt(i))))
                    throw new IllegalArgumentException ("Lexical Representation Error: "+fieldName+" field must be digits ") ;		
            }
        }
    }

    /**
     * is to check if the indication of time zone is correct
     * @param tz the time zone designator, either Z or +|-hh:mm
     */
    public static void isCorrectTimeZone(String tz){
        // A one-character designator must be exactly "Z". Any other length, including empty, goes
        // to the offset branch.
        if (tz.length() ==1){
            if(!(tz.equals("Z")))
                throw new IllegalArgumentException("Lexical Representation Error: Optionnal qualifier time zone must be Z");
        }
        else{
            // Needs at least 6 characters, otherwise charAt or substring throws
            // StringIndexOutOfBoundsException. For example, "+05:30" gives sign '+', ':' at index
            // 3, hours "05" and minutes "30". Anything after index 5 is ignored, and hours and
            // minutes are checked only for digits, not for their range.
            if(!((tz.charAt(0) == '-')||(tz.charAt(0) == '+')))
                throw new IllegalArgumentException("Lexical Representation Error: bad representation of time zone +|-hh:mm (bad index of '-' (or '+') sign) ");
            if ((tz.charAt(3) != ':'))
                throw new IllegalArgumentException("Lexical Representation Error: bad representation  of time zone +|-hh:mm (bad index of ':' sign) ");
            isDateDigit(tz.substring(1,3), "hh");
            isDateDigit(tz.substring(4,6), "mm");
        }
    }
}
