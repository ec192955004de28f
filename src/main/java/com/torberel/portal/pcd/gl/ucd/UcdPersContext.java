package com.torberel.portal.pcd.gl.ucd;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.PcdGlObjectFactory;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
* UcdPersContext: Personalisation context for the UCD Access
* 	The UcdContext points to the corresponding UcdPersContext
*/
public class UcdPersContext extends PcdPersContext{
	
	/**
	 * 
	 * @param transactionHandle
	 * @param transactionRoot
	 * @param originalRoot
	 * @param principal
	 * @param path
	 * @param parent
	 * @throws NamingException
	 */
	public UcdPersContext(
		TransactionHandle transactionHandle,
		IBasicContext transactionRoot,
		IBasicContext originalRoot,
		IPortalPrincipal principal,
		PcdName path,
		PcdPersContext parent)
				throws NamingException {
		super(transactionHandle,
			  transactionRoot,
			  originalRoot,
			  principal,
			  path,
			  parent);
			  // This is set after super, so it replaces whatever the base constructor set.
			  // UcdRootPersContext overwrites it again with 4.
			  persObjectType = 3;
			  
			  // As in UcdContext, the exception is only handed to the trace to record the creating
			  // call stack.
			  Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getUcdLocation(),
				"UcdPersContext created!", new Exception("************* UcdPersContext created! NOT EXCEPTION! *********"));
	}
	
    // no permission checks are performed on UCD contexts
    public boolean hasPermission(String permission, Object principalObject, boolean optimistic) throws NamingException {     
        // Every permission, principal and optimistic flag yields true, so this context never
        // refuses a request.
        return true;
    }	

	
	protected Object createGlObject(Hashtable environment){
		// GL objects produced from this pers context are plain UCD contexts.
		return PcdGlObjectFactory.getInstance().getNewUcdContext(this,environment); 
	}
 
}
