package com.torberel.portal.prt.service.soap.webserviceconfig.description;

import java.util.Enumeration;

/**
 * A Portal Web Service Method object consist of the description of a method
 * exposed by the portal. It contains parameters that are represented by the
 * IPortalWebServiceParameter Interface.
 */
public interface IPortalWebServiceMethod {

    // The following static field values are used to set a styleencoding type for the method
    // element
    public final static int RPC_STYLE = 0;
    /**
     * Values for setStyleEnconding; the text forms are in DescriptionConstants.
     */
    public final static int DOCUMENT_STYLE = 1;
    public final static int UNKNOWN_STYLE = 2;

    /**
     * Marks the method as requiring authentication.
     */
    public void setAuthenticated(boolean authenticated);

    /**
     * True when the method may only be called by an authenticated user.
     */
    public boolean getAuthenticated();

    /**
     * Java method signature
     */

    public void setJavaSignature(String signature);

    public String getJavaSignature();

    /**
     * Set the method name
     */
    public void setName(String methodName);

    public String getName();

    /**
     * Each web service method have several input parameters, query about the
     * number of them and get it
     */
    public IPortalWebServiceParameter createPortalWebServiceParameter(int ID,
                                                                      String name);

    /**
     * The return value is described as a parameter, kept apart from the numbered input parameters.
     */
    public IPortalWebServiceParameter createReturnPortalWebServiceParameter(String name);

    /**
     * Counts input parameters only; the return parameter is not included.
     */
    public int getNumberOfParameters();

    /**
     * Input parameters are addressed by the ID given at creation.
     */
    public IPortalWebServiceParameter getPortalWebServiceParameter(int ID);

    /**
     * Query about the input parameter
     */
    public boolean isPresent(String parameterName, java.lang.Class parameterClass);

    /**
     * Enumeration of the input parameters, each an IPortalWebServiceParameter.
     */
    public Enumeration getPortalWebServiceParameters();

    /**
     * Null when no return parameter was created.
     */
    public IPortalWebServiceParameter getReturnPortalWebServiceParameter();

    /**
     * Style of the method: RPC_STYLE, DOCUMENT_STYLE or UNKNOWN_STYLE.
     */
    public void setStyleEnconding(int styleEnconding);

    /**
     * One of RPC_STYLE, DOCUMENT_STYLE or UNKNOWN_STYLE.
     */
    public int getStyleEnconding();

    /**
     * Query about soapAction in the body.
     */
    public void setSOAPAction(String soapAction);

    /**
     * SOAP action that selects this method, see
     * IPortalWebService.getPortalWebServiceMethodBySOAPAction.
     */
    public String getSOAPAction();

    /**
     * Query for a specific parameter by its name
     */

    public IPortalWebServiceParameter foundParameter(String name);

}
