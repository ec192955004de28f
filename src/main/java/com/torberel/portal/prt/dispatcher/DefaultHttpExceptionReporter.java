/*
 * Writes an exception raised while serving a request as an HTML error page. report first logs the
 * exception, then reads 'portal.runtime.security.mode' from a properties resource looked up
 * through a JNDI context built on a registry factory. Only a present value other than "production"
 * enables detail output: the escaped exception text and stack trace go into hidden pre blocks.
 * Otherwise the page shows a generic message. Header and footer strings set beforehand are
 * inserted raw around the message in a bordered table.
 */
package com.torberel.portal.prt.dispatcher;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.resource.IPropertiesResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Implementation of IExceptionReporter - reports exceptions raised
 * in servlet requests as an HTML page.
 *
 */
public class DefaultHttpExceptionReporter implements IExceptionReporter {

	/**
	 * Raw HTML that is not escaped; a null value writes nothing.
	 */
	private String mm_header = null;
	private String mm_footer = null;

	public void setHeader(String header) {
		mm_header = header;
	}
	
	public void setFooter(String footer) {
		mm_footer = footer;
	}
	
	public void report(
		HttpServletRequest request,
		HttpServletResponse response,
		Exception e)
	{
		// Logging happens before any response work, so the exception is recorded even if writing
		// the page fails.
		Location loc = Location.getLocation( DefaultHttpExceptionReporter.class.getPackage().getName());
		loc.traceThrowableT(Severity.WARNING, "Error in PRTC dispatcher" , e );
		
		// Starts as production, so a NamingException or a missing property keeps details off the
		// page.
		boolean productionMode= true;
		try {
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY,"com.torberel.portal.prt.registry.PortalRegistryFactory");
			InitialContext context = new InitialContext(env);
	
			IPropertiesResource propertiesResource = null;
			propertiesResource = (IPropertiesResource)context.lookup("WP");
		
			String securityMode = propertiesResource.getAttributeValue("portal.runtime.security.mode");
			
			// The comparison ignores case, so "PRODUCTION" keeps production mode, while
			// "development" or an empty string turns details on.
			if (securityMode != null && !securityMode.equalsIgnoreCase("production")) {
				productionMode = false;
		    }
   		} catch(NamingException ex) {
			// ignore
			productionMode = true;
		}	
		response.setContentType("text/html");
		try {
			PrintWriter out = response.getWriter();
			out.println("<html><body><table style='border: 1px solid black;' ><tr><td>");
			out.print( (mm_header!=null?mm_header:"") + "</td></tr>" +
			"<tr><td><h3>An exception occured while processing your request. </h3>");
			if (!productionMode){
				// display:none hides the exception text and stack trace in the browser, leaving
				// them only in the page source.
				out.println("<pre style='display:none;'>"+escapeToHTML(e.toString())+"</pre></td></tr>");
		
				// The trace goes to standard error as well, and is then captured a second time
				// into a byte buffer for the page.
				e.printStackTrace();
		
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream printstream = new PrintStream( baos , true );
				e.printStackTrace( printstream );
		
				// Closing flushes the stream before the buffer is read; toString decodes the bytes
				// with the platform default charset.
				printstream.close();
				String stacktrace = baos.toString();
		
				out.println("<pre style='display:none;'>"+escapeToHTML(stacktrace)+"</pre>");
			}
			else {
				out.println("");
			}
			out.println((mm_footer!=null?mm_footer:"")+"</table></body></html>");
		} catch (IllegalStateException ise) {
			System.err.println("Exception in DefaultHttpExceptionReporter, method report():"+e);
			ise.printStackTrace();
		}		
		catch (Exception ex) {
			System.err.println("Exception in DefaultHttpExceptionReporter, method report():"+e);
			ex.printStackTrace();	
		}
	}

	private static final int UNDEFINED_INPUT_LENGTH = -1;

	private static final String LT = "&lt;", GT = "&gt;", AMP = "&amp;", DQM = "&quot;",
	SQM="&#39;", ENTITY_START="&#", ENTITY_END=";";

	/**
	 * Parallel to ESCAPEWITH_HTML: the character at index i is replaced by the string at index i,
	 * so both arrays must keep the same order and length.
	 */
	private static final char[] TOESCAPE_HTML = { '<', '>', '&', '\'', '\"' };

	private static final String[] ESCAPEWITH_HTML = { LT, GT, AMP, SQM, DQM };

	/**
	 * For example, "a<b é" becomes "a&lt;b &#233;". A null input gives null.
	 */
	public static String escapeToHTML(String input) {
		return doEscape(input, TOESCAPE_HTML, ESCAPEWITH_HTML, true);
	}

	private static String doEscape(String input, char[] toEscape, String[] escapeWith, boolean handleEntities) {
		if (input == null || toEscape == null || escapeWith == null)	{
			return null;
		}
		StringBuffer buffy = new StringBuffer(input.length() << 1); // double buffer size
		for (int i = 0, l = input.length(); i < l; i++) {
			char chr = input.charAt(i);
			// With handleEntities, every char from 127 up becomes a numeric entity, e.g. 'é' (233)
			// becomes "&#233;". Chars below 127 change only if listed.
			if (!handleEntities || chr < 127) { // below 127 only the listed characters are escaped
				int j = 0;
				for (; j < toEscape.length; j++) {
					if (chr == toEscape[j]) {
						buffy.append(escapeWith[j]);
						break;
					}
				}
				// j equals toEscape.length only when the loop found no match, so the character is
				// copied unchanged.
				if (j >= toEscape.length) {
					buffy.append(chr);
				}
			}
			else {
				buffy.append(encodeToEntity(chr));
			}
		}
		return buffy.toString();
	}

	/**
	 * Writes the UTF-16 code unit in decimal, so a character outside the Basic Multilingual Plane
	 * becomes two entities, one per surrogate; for example, the surrogate D83D yields "&#55357;".
	 */
	private static String encodeToEntity(char chr) {
		StringBuffer result = new StringBuffer(7);
		result.append(ENTITY_START); // '&#'
		result.append((int)chr);
		result.append(ENTITY_END); // ";"
		return result.toString();
	}
}
