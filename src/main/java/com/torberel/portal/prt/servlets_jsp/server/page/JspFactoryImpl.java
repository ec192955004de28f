/*
 * Supplies JSP page contexts only for portal component requests. The servlet-based getPageContext
 * always throws, while getWPPageContext creates and initializes a fresh PageContextImpl for each
 * call. releasePageContext calls release, which also closes the JSPResponse. Engine info and
 * application context are returned as null.
 */
package com.torberel.portal.prt.servlets_jsp.server.page;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.servlets_jsp.server.jsp.response.JSPResponse;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class JspFactoryImpl extends JspFactory {
    public JspFactoryImpl() {
        super();
    }
    

    /**
     * Not supported for plain servlet responses; use getWPPageContext instead.
     */
    public PageContext getPageContext(
        Servlet servlet,
        ServletRequest request,
        ServletResponse response,
        String errorPageURL,
        boolean needsSession,
        int bufferSize,
        boolean autoflush)
    {
        // An Error rather than an Exception, so callers catching Exception do not catch it.
        throw new Error("Unable to create a Page Context for a servlet response");
    }
    

    public PageContext getWPPageContext(IPortalComponentRequest request,
                                      JSPResponse response,
                                      String errorPageURL,
                                      boolean needsSession,
                                      int bufferSize,
                                      boolean autoFlush){
        try{
              // A new context is built on every call; none is pooled or reused.
              PageContextImpl pci = new PageContextImpl();
              pci.initialize(request,response,errorPageURL,needsSession,bufferSize,autoFlush);
              return pci;
          }catch(Exception e){
              ILogger logger = PortalRuntime.getLogger("debug_logger");
              // The wrapped exception is logged only when the debug logger is active.
              if(logger.isActive()){
                  PortalRuntimeException prtExc = new PortalRuntimeException(e);
                  logger.warning(this,prtExc,"Error in getWPPageContext()");
              }
              return null;  
          }
    }

    public void releasePageContext(PageContext pc) {
        // A null context throws NullPointerException here.
        pc.release();
    }
    
	public JspEngineInfo getEngineInfo() {
      return null;
  }


    public JspApplicationContext getJspApplicationContext(ServletContext context) {
        return null;
    }

}//end class definition
