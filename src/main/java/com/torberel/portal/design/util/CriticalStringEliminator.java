/*
 * Rewrites a character stream in memory. The whole input is decoded with a detected encoding, and
 * each span that starts with a three-dollar prefix and ends with a fixed suffix is replaced by the
 * new default string. The text is then re-encoded in the same encoding as a fresh stream. The
 * replacement works on a raw char array with hand-written forward and backward searches, shifting
 * the tail of the text left over each removed span. I/O and encoding failures are wrapped in
 * MarshallerException.
 */
package com.torberel.portal.design.util;

import com.torberel.portal.design.marshaller.MarshallerException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;

public class CriticalStringEliminator {

	private static final String CSS_OLD_DEFAULT_STRING = "TempXYZ";
	private static final String CSS_DEFAULT_STRING = "$default$";
	
	public static String getOldDefaultString() {
		return CSS_OLD_DEFAULT_STRING;	
	}	
	
	public static String getNewDefaultString() {
		return CSS_DEFAULT_STRING;	
	}	
	
	
	public static InputStream process(InputStream is) {
		// -------------------- read the whole document in its detected encoding --------------------
		PushbackInputStream pb = null;
		InputStreamReader isr = null;
		BufferedReader bisr = null;
		StringBuffer xmlDoc = new StringBuffer();
		String encoding = null;
		ByteArrayInputStream bis = null;
		BufferedInputStream bbis = null;
		try {
			// Encoding detection reads from this pushback wrapper with its 512-byte buffer, and
			// the reader decodes from the same wrapper, so anything the detection pushes back is
			// read again.
			pb = new PushbackInputStream(is,512);
			encoding = PrivateCharacterEncodingUtil.getEncoding(pb);
			isr = new InputStreamReader(pb,encoding);
			bisr = new BufferedReader(isr);		
			// Reads one char at a time until end of stream, holding the whole document in memory.
			for (int textChar = bisr.read(); textChar != -1;) {
			    xmlDoc.append((char)textChar);
			    textChar = bisr.read();
			}
			String result = replaceAllOldDefaultStrings(xmlDoc);
			// Re-encoding with the detected encoding keeps the output bytes in the input's
			// charset.
			bis = new ByteArrayInputStream(result.getBytes(encoding));
			bbis = new BufferedInputStream(bis);
			return bbis; 
		} catch (UnsupportedEncodingException ex) {
			throw new MarshallerException(ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new MarshallerException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Replaces matches from left to right. The result is trimmed only when at least one
	 * replacement happened; the early returns give the buffer's text unchanged.
	 */
	private final static String replaceAllOldDefaultStrings(StringBuffer xmlDoc) {
	// -------------------- replace every old default string with the new default string --------------------
		int cntXmlDocChars = xmlDoc.length();
		char[] xmlDocChars = new char[cntXmlDocChars];
		xmlDoc.getChars(0, cntXmlDocChars, xmlDocChars, 0);
		final char[] oldPrefixChars = new char[]{'$','$','$'};
		final char[] oldSuffixChars = new char[]{'1','3','2','.','/','a','b','c','$','$','$'};		
		final char[] cssDefaultStringChars = getNewDefaultString().toCharArray();
		final int cntOldPrefixChars = oldPrefixChars.length;
		final int cntOldSuffixChars = oldSuffixChars.length;
		final int cntCssDefaultStringChars = cssDefaultStringChars.length;
		int startIndex = 0;
		int endIndex = 0;
		endIndex = indexOf(xmlDocChars,cntXmlDocChars,0, oldSuffixChars,cntOldSuffixChars);
		if (endIndex == -1) {
			return xmlDoc.toString();
		} else {
			// search the prefix backwards, leaving at least four characters between prefix and suffix
			startIndex = lastIndexOf(xmlDocChars,cntXmlDocChars,endIndex - 4 - cntOldPrefixChars, oldPrefixChars,cntOldPrefixChars);
			if (startIndex == -1) {
				return xmlDoc.toString();
			} else {
				// endIndex now points just past the suffix, so startIndex..endIndex covers prefix,
				// gap and suffix.
				endIndex += cntOldSuffixChars;
				while (0 <= startIndex) {
					// Length after swapping the span for the 9-char replacement; for the span 10
					// to 31 (21 chars) it is count - 12.
					final int newCount = cntXmlDocChars + cntCssDefaultStringChars - (endIndex - startIndex);
					if (xmlDocChars.length < newCount) {
						xmlDocChars = expandCapacity(xmlDocChars,cntXmlDocChars,newCount);
					}
					// The tail is moved first and the replacement copied in after; arraycopy
					// handles the overlapping move within one array.
					System.arraycopy(xmlDocChars, endIndex,xmlDocChars, startIndex + cntCssDefaultStringChars, cntXmlDocChars - endIndex);
					System.arraycopy(cssDefaultStringChars, 0, xmlDocChars, startIndex, cntCssDefaultStringChars);
					cntXmlDocChars = newCount;
					// Searching resumes right after the inserted text, so the inserted string is
					// never rescanned.
					endIndex = indexOf(xmlDocChars,cntXmlDocChars,startIndex + cntCssDefaultStringChars, oldSuffixChars,cntOldSuffixChars);
					// A suffix with no prefix before it sets startIndex to -1 and ends the loop,
					// so later matches stay unchanged. Adding the suffix length to an endIndex of
					// -1 has no effect, because the loop exits.
					startIndex = (endIndex < 0)? -1 : lastIndexOf(xmlDocChars,cntXmlDocChars,endIndex - 4 - cntOldPrefixChars, oldPrefixChars,cntOldPrefixChars);
					endIndex += cntOldSuffixChars;
				}
			}
		}		
		return new String(xmlDocChars,0,cntXmlDocChars).trim();
	}

	/**
	 * Forward search for the first match at or after the offset within the first cnt chars. An
	 * offset past the end is clamped, an empty pattern matches at the offset, and -1 means no
	 * match.
	 */
	private final static int indexOf(char[] arrayOfChars, int cntArrayOfChars, int offArrayOfChars, char[] subArrayOfChars, int cntSubArrayOfChars) {
		if (arrayOfChars == null) {
			throw new IllegalArgumentException("The first parameter is null !");
		}
		if (cntArrayOfChars < 0) {
			throw new IllegalArgumentException("The second parameter is negative !");
		}
		if (offArrayOfChars < 0) {
			throw new IllegalArgumentException("The third parameter is negative !");
		}		
		if (subArrayOfChars == null) {
			throw new IllegalArgumentException("The fourth parameter is null !");
		}
		if (cntSubArrayOfChars < 0) {
			throw new IllegalArgumentException("The fifth parameter is negative !");
		}		

		if (offArrayOfChars > cntArrayOfChars) {
			offArrayOfChars = cntArrayOfChars;
		}
		if (cntSubArrayOfChars == 0) {
            return offArrayOfChars;
        } else {
			// Stopping when ii plus the pattern length exceeds the count keeps every compared
			// index inside the used part of the array.
			for (int ii= offArrayOfChars;(ii + cntSubArrayOfChars) <= cntArrayOfChars; ii ++) {
				int jj = 0;
				while ((jj != cntSubArrayOfChars) && (arrayOfChars[ii+jj] == subArrayOfChars[jj])) {
					++jj;
				}
				if (jj == cntSubArrayOfChars) {
					return ii;
				}
			}
		}
		return - 1;

	}
	
	/**
	 * Backward search for the last match starting at or before the offset. A negative offset gives
	 * -1, and the offset is clamped to count minus pattern length, so a match never runs past the
	 * used chars.
	 */
	private final static int lastIndexOf(char[] arrayOfChars, int cntArrayOfChars, int offArrayOfChars, char[] subArrayOfChars, int cntSubArrayOfChars) {

		if (arrayOfChars == null) {
			throw new IllegalArgumentException("The first parameter is null !");
		}
		if (cntArrayOfChars < 0) {
			throw new IllegalArgumentException("The second parameter is negative !");
		}
		if (subArrayOfChars == null) {
			throw new IllegalArgumentException("The fourth parameter is null !");
		}
		if (cntSubArrayOfChars < 0) {
			throw new IllegalArgumentException("The fifth parameter is negative !");
		}		
		if (offArrayOfChars < 0) {
			return -1;
		} 
		final int rightIndex = cntArrayOfChars - cntSubArrayOfChars;
		if (offArrayOfChars > rightIndex) {
			offArrayOfChars = rightIndex;
		}
		if (cntSubArrayOfChars == 0) {
			return offArrayOfChars;
		} else {
			for (int ii = offArrayOfChars;ii >= 0;ii --) {
				int jj = 0;
				while ((jj != cntSubArrayOfChars) && (arrayOfChars[ii + jj] == subArrayOfChars[jj])) {
					++jj;
				}
				if (jj == cntSubArrayOfChars) {
					return ii;
				}
			}
			return -1;
		}		
	}
	
	/**
	 * Returns a new array of at least minimumCapacity holding the first count chars. It grows to
	 * twice the old length plus two, and an int overflow of that figure falls back to
	 * Integer.MAX_VALUE.
	 */
	private final static char[] expandCapacity(char[] value, int count, int minimumCapacity) {
		int newCapacity = (value.length + 1) * 2;
		if (newCapacity < 0) {
		    newCapacity = Integer.MAX_VALUE;
		} else if (minimumCapacity > newCapacity) {
		    newCapacity = minimumCapacity;
		}
		char[] newValue = new char[newCapacity];
		System.arraycopy(value, 0, newValue, 0, count);
		return newValue;
    }
}
