/*
 * Builds 32-character lowercase hexadecimal ids from two longs. The first long is a random 64-bit
 * value. The second ORs a random int shifted left by 40 bits with the current time in
 * milliseconds. One shared Random is locked so both values are drawn together. An instance
 * computes its id once in the constructor, and getHexUniqueId produces an id the same way without
 * an instance.
 */
package com.torberel.portal.pcd.gl.util;

import java.util.Random;

public class PcdUniqueId {

	private final static char[] DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	private long                part1;
	private long                part2;
	private String              mm_UniqueId;
	private static Random s_Randomizer = new Random();
	
	public PcdUniqueId() {

		synchronized(s_Randomizer) {
			part1 = s_Randomizer.nextLong();
			// The time fills the low bits, the shifted int starts at bit 40, and the OR merges
			// them where they meet.
			part2 = (((long)s_Randomizer.nextInt()) << 40) | System.currentTimeMillis();
		}
		
		mm_UniqueId = toHexString(part1, part2);
	}
	
	public String getUniqueId() {
		return mm_UniqueId;
	}
	
	public String toString() {
		return getUniqueId();
	}
	
	/**
	 * @return    Hexadecimal representation of the unique id
	 */
	private static String toHexString(long aPart1, long aPart2) {

		char[] buf = new char[32];

		copyHexStringIntoBuffer (buf, 0, aPart1);
		copyHexStringIntoBuffer (buf, 16, aPart2);

		return new String(buf);
	}
	
	private static void copyHexStringIntoBuffer (char[] buf, int offset, long l)
	{
		// Fills 16 characters from right to left, low nibble last. For example, l = 0x1F gives
		// fourteen '0's followed by "1f".
		int charPos = offset+16;
		for (int i = 0; i < 16; i++) {
			buf[--charPos] = DIGITS[(int)l & 0xF];
			// The unsigned shift keeps sign bits from spreading, so negative values still give
			// exactly 16 digits.
			l >>>= 4;
		}
	}
	
	public static String getHexUniqueId() {

		long lPart1, lPart2;
		
		synchronized (s_Randomizer) {
			lPart1 = s_Randomizer.nextLong();
			lPart2 = (((long)s_Randomizer.nextInt()) << 40) | System.currentTimeMillis();
		}
		
		return toHexString(lPart1, lPart2);
	}	
}
