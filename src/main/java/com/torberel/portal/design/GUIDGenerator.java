package com.torberel.portal.design;

import com.torberel.portal.design.log.LogManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * This class generates a guid (globaly unique identifier).<br>
 * It has a length of 32 characters:<br><br>
 * - the first 12 characters are the IP address of the host where this method is executed on,
 * every part padded with leading zeros to 3 digits. If the IP address can't be determined,
 * this part is left out.<br>
 * - then the milliseconds of the current time follow<br>
 * - the rest of the GUID is filled up with random digits
 */
class GUIDGenerator {

    private static final String POINT = ".";
    private static final String IP_ADDRESS_SEPARATOR = POINT;
    private static final String ZERO = "0";

    private static final int MAX_IP_ADDRESS_TOKEN_LENGTH = 3;
    private static final int MAX_GUID_LENGTH = 32;

    /**
     * returns a String which will contain GUID.<br>
     * This operation is synchronized, because the algorithm depends on the time.
     * @return guid for the current system and moment of time with a maximum length of 32
     * characters
     */
    static synchronized String generateGUID() {
        // The buffer is sized to the maximum length of 32.
        StringBuffer guidString = new StringBuffer( MAX_GUID_LENGTH );

        try {
            guidString.append( processIPAddress() );
        } catch ( UnknownHostException ex ) {
            LogManager.getLogger("com.torberel.portal.design")
            .info( "Nothing todo. The GUID is generated without IPAddress: " + ex.getMessage(), ex );
        }

        // The milliseconds currently take 13 digits, so about 7 random digits remain after a 12
        // digit address.
        guidString.append( processCurrentTimeMillis() );

        // The loop repeats because a single random string can supply fewer digits than requested.
        do {
            guidString.append( processRandomString( MAX_GUID_LENGTH - guidString.length() ) );
        } while ( guidString.length() < MAX_GUID_LENGTH );

        // A prefix longer than 32 characters makes the GUID fail instead of being cut.
        if ( guidString.length() > MAX_GUID_LENGTH ) {
            throw new IllegalStateException( "Guid \"" + (guidString) + "\" is to long (" + guidString.length() +
                " character, maximum is " + MAX_GUID_LENGTH );
        }

        return guidString.toString();
    }

    /**
     * this method creates a String with random digits and a certain length (at most <code>length</code>
     * digits, taken from the right of the random number)
     *
     * @param length    length of the returning random string
     * @return random String with a certain length
     */
    private static String processRandomString( int length ) {

        // the format of the randoms might be "0.[a lot of digits]"
        String randomString = String.valueOf( Math.random() );

        if ( randomString.indexOf( POINT ) > -1 ) {
            // Only the digits after the point are kept. An exponent form such as "1.0E-5" would
            // keep "0E-5", so non-digits can occur.
            randomString = randomString.substring( randomString.indexOf( POINT ) + POINT.length() );
        }

        int index = randomString.length() - length;

        // Too few digits returns all of them, and the caller loops for more.
        if ( index < 0 ) {  // the random digits are fewer than requested
            index = 0;
        } else if ( index > randomString.length() ) { // check boundaries
            index = randomString.length();
        }

        // The digits are taken from the right end of the random string.
        return randomString.substring( index );       //cut off the first digits
    }

    /**
     * returns a String with all numbers of the milliseconds of the current time
     * @return milliseconds of current time
     */
    private static String processCurrentTimeMillis() {
        return (String.valueOf( System.currentTimeMillis() ));
    }

    /**
     * This method find out the IP address and inserts leading zeros so that
     * every part of the address has 3 digits.
     * Leading zeros lead to a better sort behaviour of the
     * GUID. Because numbers 10 and 100 and 90 shold not be sorted like
     * 10, 100, 90 but the behaviour should be 010, 090, 100
     *
     * @return IP address with attached zeros
     * @throws UnknownHostException        if it was not possible to find out the IP
     *                                     address of the localhost
     */
    private static String processIPAddress() throws UnknownHostException {
        InetAddress localHost = InetAddress.getLocalHost();
        if ( !( localHost instanceof Inet4Address ) ) {
            throw new UnknownHostException( "Local host address is not IPv4: " + localHost.getHostAddress() );
        }
        String idAddress = localHost.getHostAddress();

        StringBuffer sb = new StringBuffer();
        // delimiters not included
        StringTokenizer tokenizer = new StringTokenizer( idAddress, IP_ADDRESS_SEPARATOR );
        while ( tokenizer.hasMoreElements() ) {
            String token = tokenizer.nextToken();

            // A token longer than 3 characters gets no padding, because the count goes negative
            // and the loop does not run.
            int i = MAX_IP_ADDRESS_TOKEN_LENGTH - token.length();

            // generate that zeros before the token
            while ( --i >= 0 ) {
                sb.append( ZERO );
            }
            sb.append( token );
        }
        return sb.toString();
    }
}
