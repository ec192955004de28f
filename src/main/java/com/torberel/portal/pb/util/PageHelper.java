/*
 * Applies page-editor requests from two request parameters: "toogle" stores per-iView open or
 * closed tray state, and "remove" takes iViews off a page. doContent first builds two naming
 * contexts for the current user, then runs the toggle and the remove handler in that order, so one
 * request can do both. Removal decides per iView whether to drop it from the page or to reset its
 * availability, then publishes the changes. Failures are logged rather than passed on, and no
 * response body is written.
 */
package com.torberel.portal.pb.util;

import com.sap.portal.pcm.OperationFailedException;
import com.sap.portal.pcm.admin.ValidationException;
import com.sap.portal.pcm.iview.IiView;
import com.sap.portal.pcm.page.IPage;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.pcd.gl.IPcdGlService;
import com.torberel.portal.pcd.pcm.builder.IPcmObjectService;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.jndisupport.InitialContext;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.session.IUserContext;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 *
 * This is a helper class to handle some tasks of the pageeditor,
 * e.g. the handling of tray expansion changes and the removing of iViews from a page.
 *
 */
public class PageHelper extends AbstractPortalComponent {

	private static final PPLogger LOGGER = LoggerProvider.getLogger();

	public void doContent(IPortalComponentRequest request, IPortalComponentResponse response){
		Context builder=null;
	    Context noPersonalizeBuilder=null;
		try{
		   // A null result means context creation failed and was already logged, so neither
		   // parameter is handled.
		   Context[] builders=getInitialContext(request);
		   if (builders!=null){
		   	 builder=builders[0];
		   	 noPersonalizeBuilder=builders[1];
		   	 // Handle tray expansion changes
		   	 String param=request.getParameter("toogle");
		   	 // An empty or missing parameter skips its handler; any exception thrown by either
		   	 // handler lands in the catch below, so a toggle failure also prevents the removal
		   	 // step.
		   	 if (param!=null && !"".equals(param)){
				handleTrayExpansionChange(param,builder, request);
			 }
			 // Handle removable iviews
			 param=request.getParameter("remove");
			 if (param!=null && !"".equals(param)){
				handleRemoveIview(param, builder,noPersonalizeBuilder);
			 }
		   }

		}catch(Exception e){
			LOGGER.traceThrowableT(TracingConsts.ERROR, "PageHelper:doContent", e);
		}
	}

    /**
     * Parses ';'-separated 'id,flag' pairs; the character after the comma being '0' means Close,
     * any other character means Open. For 'a,0;b,1' iView 'a' gets Close and 'b' gets Open. A
     * token without a comma makes substring throw, which ends the loop and reaches doContent's
     * catch.
     */
    private boolean handleTrayExpansionChange(String param,Context builder, IPortalComponentRequest request){
    	StringTokenizer tok=new StringTokenizer(param,";");
    	while(tok.hasMoreTokens()){
    		String token=tok.nextToken();
    		int index=token.indexOf(',');
			String iviewId=token.substring(0, index);
	        String state=token.charAt(index+1)=='0'?"Close":"Open";
			// Anonymous users get no stored state, but every token is still parsed.
			IUserContext user=request.getUser();
			if (!isAnonymous(user)){
			    // Update expansion mode property for iview
	            updateIviewProperty(iviewId, "com.sap.portal.iview.ExpansionMode", state, request);
			}
    	}
    	return true;
    }

    /**
     * Checks if this is an anonymous user.
     * Returns 'false' in case of an error.
     * @param user An IUserContext for the current portal user.
     * @return 'true', if the current portal user is the "ANONYMOUS"-user.
     */
    private boolean isAnonymous(IUserContext user){
	     // Stays false unless a non-null anonymous user compares equal to the given context.
	     boolean isAnonymous;
	     isAnonymous=false;
	     
	     try{
		        //store the possible anonymous user
	    	 	IUser anonymous=UMFactory.getAnonymousUserFactory().getAnonymousUser();
		        //is this an anonymous portal user?
		        if (anonymous!=null){
			      isAnonymous= anonymous.equals(user);
		        }
		        
	     }catch (UMException e){
			LOGGER.traceThrowableT(TracingConsts.DEBUG, "PageHelper:isAnonymous", e);
	     }
	     
	     return isAnonymous;
    }

    /**
     * Removes iviews from a page. The parameter holds the page id followed by the iview ids,
     * separated by ';' or ','.
     * An iview that is part of the non-personalized page gets its availability attribute updated,
     * any other iview is removed from the page.
     */
    private boolean handleRemoveIview(String param, Context builder, Context noPersonalizeBuilder){
    	// The first ';'-token is the page id; later calls pass ';,' as delimiters, which
    	// StringTokenizer keeps for every following token, and each id is cut to the part after
    	// its last '/'. Example: 'P;a/b/c,d' gives page 'P' and iViews 'c' and 'd'. A parameter
    	// with only a page id removes nothing.
    	StringTokenizer tok=new StringTokenizer(param,";");
    	if (tok.hasMoreTokens()){
    		String pageId=tok.nextToken();
    		while(tok.hasMoreTokens()){
    			String iviewId=tok.nextToken(";,");
    			iviewId=iviewId.substring(iviewId.lastIndexOf('/')+1);
    			// A naming, validation, I/O or operation failure for one iView is logged inside
    			// the call and the loop moves on to the next.
    			removeIviewFromPage(iviewId, pageId,builder,noPersonalizeBuilder);
    		}
    	}
    	return true;
    }

    private Context[] getInitialContext(IPortalComponentRequest request){
		 // The two contexts differ only in the personalization-principal entry: index 0 lacks it,
		 // index 1 sets it to the current user, and doContent takes them as builder and
		 // noPersonalizeBuilder in that order. Any exception returns null, never a half-filled
		 // array.
		 Context[] contexts=new InitialContext[2];
		 try{
		    // Get a builder initial context
	        IPcmObjectService srv=(IPcmObjectService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.pcmbuilderservice.pcmbuilder");
	        Hashtable env=new Hashtable();
	        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
	        env.put(Context.SECURITY_PRINCIPAL,request.getUser());
	        env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcm.Semantics");
	        contexts[0]=new InitialContext(env);

	        env=new Hashtable();
	        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
	        env.put(Context.SECURITY_PRINCIPAL,request.getUser());
	        env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcm.Semantics");
	        env.put("com.torberel.portal.pcd.gl.personalization_principal", request.getUser());
	        contexts[1]=new InitialContext(env);

		 }catch(Exception e){
	     	LOGGER.traceThrowableT(TracingConsts.ERROR, "PageHelper:getInitialContext", e);
	     	return null;
		 }

		 return contexts;
    }

    /**
     * Opens a fresh context with the same settings as index 1 of getInitialContext, sets one
     * attribute on the looked-up iView and saves it. Any exception, including a failed cast or a
     * null lookup result, is logged at error level and gives false.
     */
    private boolean updateIviewProperty(String iViewId, String attrName, String attrVal, IPortalComponentRequest request){
        Hashtable env=new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        env.put(Context.SECURITY_PRINCIPAL,request.getUser());
        env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcm.Semantics");
        env.put("com.torberel.portal.pcd.gl.personalization_principal", request.getUser());

        Context iCtx=null;
        IiView iview=null;

        try{
             iCtx=new InitialContext(env);
             iview=(IiView)iCtx.lookup(iViewId);
             iview.putAttribute(attrName, attrVal);
             iview.save();

        }catch(Exception e){
        	LOGGER.traceThrowableT(TracingConsts.ERROR, "PageHelper:updateIviewProperty", e);
        	return false;
        }

        return true;
    }


     /**
      * Scans the bindings of the page found through noPersonalizeBuilder for a name equal to
      * iViewId. With no match the iView is removed from the page found through builder; with a
      * match, the iView at 'pageId/iViewId' in noPersonalizeBuilder gets availability 'AVAILABLE',
      * e.g. page 'P' and binding 'd' give path 'P/d'.
      */
     private boolean removeIviewFromPage(String iViewId,String pageId, Context builder, Context noPersonalizeBuilder)
     {
        boolean isPersonalize=true;
        IPage noPersonailzePage=null;
        try{
            noPersonailzePage= (IPage)noPersonalizeBuilder.lookup(pageId);
            NamingEnumeration iviewList=noPersonailzePage.getiViews();
            while(iviewList.hasMoreElements())
            {
            	Binding binding=(Binding)iviewList.next();
                String name=binding.getName();
                if(name.equals(iViewId))
                {
                	isPersonalize=false;
                	break;
                }
            }
            if(isPersonalize==true)//remove physical page-iview
            {
                IPage page=null;
                page=(IPage)builder.lookup(pageId);
                page.removeiView(iViewId);
                page.save();
            }
            else //update availability of the iview in the non-personalized page
            {
              	iViewId=pageId+"/"+iViewId;
                IiView iView=null;
                iView=(IiView)noPersonalizeBuilder.lookup(iViewId);
                iView.putAttribute("com.sap.portal.iview.Availability","AVAILABLE");
                iView.save();
            }
            // Publishing runs only after the save in either branch succeeded.
            IPcdGlService glService = (IPcdGlService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.pcd.glservice.generic_layer");
            glService.getPcdObjectFactory().publishChanges();
        } catch(NamingException e){
			LOGGER.traceThrowableT(TracingConsts.DEBUG, "PageHelper:removeIviewFromPage", e);
        	return false;
        } catch (ValidationException e) {
			LOGGER.traceThrowableT(TracingConsts.DEBUG, "PageHelper:removeIviewFromPage", e);
			return false;
		} catch (IOException e) {
			LOGGER.traceThrowableT(TracingConsts.DEBUG, "PageHelper:removeIviewFromPage", e);
			return false;
		} catch (OperationFailedException e) {
			LOGGER.traceThrowableT(TracingConsts.DEBUG, "PageHelper:removeIviewFromPage", e);
			return false;
		} 
        return true;
    }
}
