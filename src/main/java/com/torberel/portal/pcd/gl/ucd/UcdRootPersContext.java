package com.torberel.portal.pcd.gl.ucd;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.PcdGlObjectFactory;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Root of Personalisation Context for Unified Consumer Directory.
 * 	RootPersContext is created by the factory with attributes pointing to the root of Personalization layer.
 *  It redefines createGlObject so that a UCD root context is created.
 */
public class UcdRootPersContext extends UcdPersContext{
	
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
	public UcdRootPersContext(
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
			  // This must follow super, because the UcdPersContext constructor sets persObjectType
			  // to 3 first.
			  persObjectType = 4;
	}
	
	/**
	 * Without this override, the inherited method would produce a plain UcdContext instead of a
	 * root context.
	 */
	protected Object createGlObject(Hashtable environment){
		return PcdGlObjectFactory.getInstance().getNewUcdRootContext(this, environment); 
	}

}
