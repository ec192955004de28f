/*
 * Serves an empty XHTML page whose only content is a script that relaxes document.domain, sent
 * with an Expires header one year ahead so clients can cache it. The page is written in the
 * node-ready event straight to the servlet response, while doContent writes nothing.
 */
package com.torberel.portal.pb.util;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IEvent;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

/**
 * Lets the portal return an empty HTML page.  
 */
public class EmptyDoc extends AbstractPortalComponent{

	private static final PPLogger LOGGER = LoggerProvider.getLogger();

	/**
	 * Writes nothing; the page comes only from doOnNodeReady.
	 */
	public void doContent(IPortalComponentRequest request,
			IPortalComponentResponse response) {
	}

	/**
	 * Renders the empty page, with an Expires header one year ahead, when the node is ready
	 * instead of in doContent.
	 */
	public void doOnNodeReady(IPortalComponentRequest request, IEvent event) {		
		HttpServletResponse res = request.getServletResponse(true);
		 // Takes the current time and moves it one calendar year forward, keeping month, day and
		 // time of day, as the expiry moment.
		 Date theDate = new Date();
		  int theYear = theDate.getYear();
		  theDate.setYear(theYear +1);      
		  String expires = null;
		  // English day and month names and the GMT zone give the HTTP header date form; the
		  // pattern has no zone field, so the literal ' GMT' is appended when the header is set.
		  DateFormat DF = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		  DF.setTimeZone(TimeZone.getTimeZone("GMT"));
		  expires = DF.format(theDate );
	
		  res.setHeader("Expires", expires + " GMT");
		  try {
		    // If getting or writing the writer fails, only a debug trace is left and the page body
		    // is not sent.
		    Writer writer =  res.getWriter();
	        writer.write(new StringBuilder()
	                .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
	                        + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">")
	                .append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"").append(request.getLocale())
	                .append("\" lang=\"").append(request.getLocale()).append("\">")
	                .append("<head><title>Empty Document</title>")
	                .append("<script type=\"text/javascript\">// <![CDATA[")
	                    // relaxes document.domain to the parent domain unless the host is an IP address
                        .append("var d=document.domain,p=d.indexOf('.');")
                        .append("if(d.search(/^\\d+\\.\\d+\\.\\d+\\.\\d+$/)<0&&p>=0)document.domain=d.substr(p+1);")
                    .append("// ]]></script>")
	                .append("</head><body></body></html>")
	                .toString());
		  } catch (IOException exp){
				LOGGER.traceThrowableT(TracingConsts.DEBUG, "EmptyDoc", exp);
		  } 
	}

}
