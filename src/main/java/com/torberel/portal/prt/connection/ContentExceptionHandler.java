package com.torberel.portal.prt.connection;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.IPortalNode;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.runtime.PortalException;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.logger.SAPLogger;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.NamingException;

/**
 * This class is used to handle uncatched exceptions during the rendering of a content page. The handler logs the
 * exception under a generated ID and includes the system error component into the response. If the error component
 * itself fails, a plain error message is written to the response instead.
 */
public class ContentExceptionHandler implements IContentExceptionHandler
{
    /**
     * Running number shared by every handler instance and never reset; the increment in
     * createExceptionID is not synchronized, so two threads logging at once can receive the same
     * number.
     */
    private static int mm_numberLogged = 1;
    private static Location mm_logger = SAPLogger.LOC_CONNECTION;

    public void handlePortalRuntimeException(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse,
            PortalRuntimeException e)
    {
        handleException(aRequest, aResponse, e);
    }

    public void handlePortalComponentException(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse,
            PortalComponentException pce)
    {
        handleException(aRequest, aResponse, pce);
    }

    public void handleException(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse, Exception e)
    {
        try
        {
            // The ID is created before anything else so that the log entry and the error node
            // carry the same value for later matching.
            String exId = createExceptionID();
            // log exception
            mm_logger.traceThrowableT(Severity.ERROR, "Exception ID:" + exId, e);
            // Only causes of PortalRuntimeException and PortalException are unwrapped; the
            // innermost such cause is what the error component gets to display.
            Throwable roote = findRootException(e);
        
            e.getMessage();
                    
            // an error raised while rendering the error node itself is not handled again
            String reentrant = (String) aRequest.getNode().getValue("com.sap.portal.prt.system.REENTRANT_ERROR");
            // The flag is set further down on both the failing node and the error node, so a
            // failure inside the error component ends here after logging instead of including yet
            // another error node.
            if (reentrant != null && reentrant.equals("true"))
            {
                return;
            }
            else
            {
                IPortalNode pnode = aRequest.getNode().getPortalNode();
                // The node is named "error" and bound to the PRTSystem.ErrorComponent context;
                // every value it needs has to be put on it before the include below.
                INode errornode = pnode.createComponentNode("error", aRequest
                        .getComponentContext("PRTSystem.ErrorComponent"));

                // add error node
                aRequest.getNode().addChildNode(errornode);
                errornode.putValue("com.sap.portal.prt.system.EXCEPTION_ID", exId);
                // set the reentrant error flag, so that if an error in the
                // errornode is thrown it is not processed again by the handler
                aRequest.getNode().putValue("com.sap.portal.prt.system.REENTRANT_ERROR", "true");
                errornode.putValue("com.sap.portal.prt.system.REENTRANT_ERROR", "true");
                // A root exception may carry no message, in which case ERROR_MESSAGE is left unset
                // rather than stored as null.
                if (roote.getMessage() != null)
                {
                    errornode.putValue("ERROR_MESSAGE", roote.getMessage());
                }
                errornode.putValue("com.sap.portal.prt.system.ERROR_EXCEPTION", roote);
                // Context and component names are copied only when the request has a component
                // context, so the error component must cope with both keys being absent.
                if (aRequest.getComponentContext() != null)
                {
                    errornode.putValue("com.sap.portal.prt.system.ERROR_CTXT_NAME", aRequest.getComponentContext().getContextName());
                    errornode.putValue("com.sap.portal.prt.system.ERROR_COMP_NAME", aRequest.getComponentContext().getComponentName());
                }
                // include error node
                
                aResponse.include(aRequest, errornode);
            }
        }
        catch (Exception t)
        {
        	// Reached when building or including the error node throws; the failure is traced
        	// under the runtime location, and the original exception was already logged with its
        	// ID.
        	SAPLogger.LOC_RUNTIME.traceThrowableT(Severity.ERROR, "Exception", t);
            try
            {
                // Falls back to writing plain text straight to the response, with both the handler
                // failure and the original message.
                aResponse.getWriter().write(
                        "Error component failed , reason : " + t.getMessage() + "    Original Exception : "
                                + e.getMessage());
            }
            catch (IOException e1)
            {
                // Nothing more can be sent to the client at this point, so the write failure is
                // only traced.
                mm_logger.traceThrowableT(Severity.ERROR, "caugh IOException during writing error message to response", e1);
            }

        }

    }

    protected Throwable findRootException(Throwable e)
    {
        // Recurses until the cause is null or the exception is of some other type; a cause of any
        // other type is returned as it stands, without looking into its own causes.
        if (e instanceof PortalRuntimeException && ((PortalRuntimeException) e).getCause() != null)
        {
            return findRootException(((PortalRuntimeException) e).getCause());
        }
        else if (e instanceof PortalException && ((PortalException) e).getCause() != null)
        {
            return findRootException(((PortalException) e).getCause());
        }
        return e;
    }

    /**
     * This methods creates an ID for the exception.
     * The ID consisits of a timestamp and a running number; if a NodeId for the running server is available, this is
     * added, too
     */
    private String createExceptionID()
    {
        Integer currentNodeId = null;
        try
        {
            // The lookup result is cast to Integer, so any other type stored under this key throws
            // ClassCastException, which lands in the catch block of handleException.
            currentNodeId = (Integer) PortalRegistry.getInstance()
                    .lookup("/runtime/clusters/currentnodeid");
        }
        catch (NamingException e)
        {
            mm_logger.traceThrowableT(Severity.INFO, "failed to lookup "
                            + "/runtime/clusters/currentnodeid in PortalRegistry", e);
        }

        // The pattern is a 12-hour clock without an AM/PM marker, so the morning and evening of
        // the same day produce the same prefix; only the running number tells such IDs apart.
        SimpleDateFormat FORMATTER_YMD = new SimpleDateFormat("hh:mm_dd/MM/yy");
        // Pads to at least four digits, e.g. 7 becomes "0007"; from 10000 upward the number just
        // grows longer.
        DecimalFormat decFormat = new DecimalFormat("0000"); // always 4 digits
        Date currentDate = new java.util.Date(System.currentTimeMillis());
        // create report ID
        String exceptionID = FORMATTER_YMD.format(currentDate);
        String strVal = decFormat.format(mm_numberLogged++);
        exceptionID = exceptionID + "_" + strVal;

        // A node ID of -1, or a failed lookup, leaves the ID without a node suffix, e.g.
        // "03:15_21/06/09_0007" instead of "03:15_21/06/09_0007_4".
        if (currentNodeId != null && currentNodeId.intValue() != -1)
        {
            exceptionID = exceptionID + "_" + currentNodeId;
        }
        return exceptionID;
    }
}
