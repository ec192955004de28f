/*
 * Renders a throwable as HTML text. The stack trace is printed into a memory buffer, read back
 * line by line and joined with line-break tags after the message.
 */
package com.torberel.portal.design.testutils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class StackTraceToHtmlConverter {

	private static final String HTML_LINE_FEED = "<br />";

	private StackTraceToHtmlConverter() {
	}

	public static String getHtmlStackTrace(Throwable thr) {
		//		 -------------------- first generate a string out of the stack trace --------------------
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(new BufferedOutputStream(bos));
		thr.printStackTrace(ps);
		// The flush is required because the buffered stream would otherwise keep part of the trace
		// out of the byte buffer.
		ps.flush();

		//		 -------------------- enhance with <br/> for line breaks --------------------
		StringBuffer result = new StringBuffer(2048);
		// Bytes are written and read back with the platform default charset, so the decoding
		// matches the encoding.
		BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()))));
		// A null message appears as the text "null", followed by an empty line.
		result.append(thr.getMessage()).append(HTML_LINE_FEED).append(HTML_LINE_FEED);
		try {
			String line = null;
			int lineCount = 0;
			// The post-increment lets counts 0 through 1000 pass, so at most 1001 trace lines are
			// added and the rest are dropped.
			while ( ( (line = br.readLine()) != null) && (lineCount++ <= 1000)) {
				result.append(line).append(HTML_LINE_FEED);
			}
		} catch (Exception ex) {
			// A read failure discards the partial output and returns only a short error note.
			result = new StringBuffer();
			result.append("Exception caught during html rendering of exception: ").append(ex.getMessage());
		}

		return result.toString();
	}

}
