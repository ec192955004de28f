package com.torberel.portal.pcd.gl.ucd;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.PcdGlObjectFactory;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Creates the root context of the Unified Consumer Directory.
 */
public class UcdRootInitialContextFactory implements InitialContextFactory {

         /**
          * Create the ucd root context 
          * @param environment passed on to the created context
          * @return the Unified consumer directory root context
          * @throws NamingException
          */
         public Context getInitialContext(Hashtable environment) throws NamingException {

    	Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getUcdLocation(),
			"Ucd root context requested");

                 //Get ucd directly through the BasicFactory
                 IBasicContext basicCtx = BasicFactory.getInstance().getUcdRoot();
                                  
                 //Create a PcdPersContext - act as root of transaction
                 IPortalPrincipal principal = Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(null);
                 // Unlike the per-user factory, no principal is required and a transaction handle
                 // is passed to the pers context. The environment is only handed on.
                 TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
                 // The UCD root basic context is both the transaction root and the original root.
                 // Type 4 matches the value UcdRootPersContext assigns to persObjectType.
                 PcdPersContext ucdPersContext = PcdPersObjectFactory.getInstance().createPcdPersContext(transactionHandle,
                															 basicCtx,
																			 basicCtx,
																			 principal,
																			 new PcdName(),
																			 null,
																			 4);
                 
                 // The result is a UcdRootContext, so its URLs use the UCD root schema prefix.
                 return PcdGlObjectFactory.getInstance().getNewUcdRootContext(ucdPersContext, environment);
         }
                                                                                                   
         
}
