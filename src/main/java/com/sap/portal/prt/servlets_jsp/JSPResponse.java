/*
 * Adapts a parent portal component response for JSP output. Text goes to a JspWriter that is set
 * after construction, while content type, cookies, resources and the request are forwarded to the
 * parent. include picks its handling from the resource type string. setJspWriter must run before
 * getWriter, write, or any include that writes, because the writer starts as null.
 */
package com.sap.portal.prt.servlets_jsp;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.PortalComponentContentType;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.resource.IResourceInformation;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.util.html.HtmlApplet;
import com.torberel.portal.prt.util.html.HtmlImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspWriter;

public class JSPResponse implements IPortalComponentResponse
{
	protected JspWriter m_jspWriter = null;

	/**
	 * addCookie, setContentType, addResource and getRequest need this to be non-null; only the
	 * script and css branches of include test for null.
	 */
	private IPortalComponentResponse m_parentResponse = null;

	public JSPResponse(IPortalComponentResponse parentResponse)
	{
		this.m_parentResponse = parentResponse;
	}

	public PortalComponentContentType getContentType()
	{
		return m_parentResponse.getContentType();
	}

	public Writer getWriter()
	{
		return m_jspWriter;
	}

	public void setJspWriter(JspWriter jspWriter)
	{
		this.m_jspWriter = jspWriter;
	}

	/**
	 * Includes a resource: scripts and styles go to the parent response, JSPs
	 * are dispatched, applets and images are written as HTML tags and pages
	 * are copied into the output.
	 */
	public void include(IPortalComponentRequest aRequest, IResource resource)
	{
		IResourceInformation ri = resource.getResourceInformation();
		// The type is compared with equals against six fixed names. A type that matches none of
		// them falls through, and nothing is written or forwarded.
		String resType = ri.getType();
		if (resType.equals("script"))
		{
			if (m_parentResponse != null)
			{
				m_parentResponse.include(aRequest, resource);
			}
		}
		else if (resType.equals("jsp"))
		{
			// Passes this object, not the parent, as the response for the dispatched JSP.
			aRequest.dispatchRequest(resource, this);
		}
		else if (resType.equals("applet"))
		{
			HtmlApplet applet = new HtmlApplet();
			// The URL is built from getRequest, which is the parent's request, not aRequest.
			applet.setClass(ri.getURL(getRequest()));
			applet.output(this.getWriter());

		}
		else if (resType.equals("image"))
		{

			HtmlImage image = new HtmlImage();
			image.setSrc(ri.getURL(getRequest()));

			image.output(this.getWriter());
		}
		else if (resType.equals("css"))
		{
			if (m_parentResponse != null)
			{
				m_parentResponse.include(aRequest, resource);
			}
		}
		else if (resType.equals("page"))
		{
			// Only an existing file is read; a missing source is skipped without any message.
			File file = new File(ri.getSource());
			if (file.exists())
			{

				try
				{
					FileInputStream fl = new FileInputStream(file);
					BufferedInputStream bl = new BufferedInputStream(fl);
					ByteArrayOutputStream bc = new ByteArrayOutputStream();
					// Reads the file into memory in 1024-byte chunks until read returns -1 at end
					// of stream, then writes the whole text in one call.
					byte b[] = new byte[1024];
					int bInt = 0;
					while ((bInt = bl.read(b)) > 0)
					{
						bc.write(b, 0, bInt);
					}
					fl.close();
					// ByteArrayOutputStream.toString() decodes the bytes with the platform default
					// charset.
					write(bc.toString());
				} catch (IOException e)
				{
					// A read failure is logged as a warning only when the debug logger is active.
					// In that case nothing from the file is written.
					ILogger logger = PortalRuntime.getLogger("debug_logger");
					if (logger.isActive())
					{
						logger.warning(this, e, "[addResource(IResource resource)] : ");
					}

				}
			}

		}

	}

	public void include(IPortalComponentRequest aRequest, INode node)
	{
		aRequest.dispatchRequest(node, this);
	}

	public void addCookie(Cookie cookie)
	{
		m_parentResponse.addCookie(cookie);
	}

	public void write(String aString)
	{
		try
		{
			m_jspWriter.write(aString);
		} catch (IOException ex)
		{
			// write declares no checked exception, so PortalComponentException must be unchecked.
			// Callers therefore see writer failures as a runtime exception.
			throw new PortalComponentException(ex);
		}
	}

	public void setContentType(PortalComponentContentType contentType)
	{
		m_parentResponse.setContentType(contentType);
	}

	public void addResource(IResource resource)
	{
		m_parentResponse.addResource(resource);
	}

	public IPortalComponentResponse getParentResponse()
	{
		return m_parentResponse;
	}

	/**
	 * The status is kept only in this object; setStatus never reaches the parent response.
	 */
	protected int mm_status = 0;
	
	public void setStatus(int status)
	{
		mm_status = status;
	}

	public int getStatus()
	{
		return mm_status;
	}

	public IPortalComponentRequest getRequest()
	{
		return m_parentResponse.getRequest();
	}

}
