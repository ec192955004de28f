/*
 * Delta link node of the persistence layer, extending PcdPersContext with reading and writing of
 * the link target. Both target accessors use originalBasicObject when it is set and
 * principalBasicObject otherwise, cast it to IBasicDeltaLink and exchange the target as a
 * RelationAnchor. A failed cast is traced at level 1 and returns null instead of throwing.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

public class PcdPersDeltaLink extends PcdPersContext
{

	protected PcdPersDeltaLink (TransactionHandle transactionHandle,
								IBasicContext newBasicDeltaLink, 
								IBasicContext newOriginalBasicDeltaLink,
								IPortalPrincipal principal, 
								PcdName name, 
								PcdPersContext parentContext) throws javax.naming.NamingException
	{
		super (transactionHandle, newBasicDeltaLink, newOriginalBasicDeltaLink, principal,
			   name, parentContext);
	}

   /**
    * Rejects personalized links before touching the basic object, and passes keepDelta through
    * unchanged. On success it returns the same Name it was given; a NamingException from the basic
    * object propagates, while a wrong object type yields null.
    */
   public Name setTarget (TransactionHandle transactionHandle, Name to,
                        boolean keepDelta) throws NamingException {
      
		   if (isPersonalized())
			 {
				throw new NamingException ("Delta link target cannot be personalized.");
			 }
      try {
         IBasicDeltaLink modDeltaLink = null;
         if (originalBasicObject != null)
             modDeltaLink = (IBasicDeltaLink)originalBasicObject;
         else
             modDeltaLink = (IBasicDeltaLink)principalBasicObject;
         RelationAnchor target = new RelationAnchor(to.toString(),1);
         modDeltaLink.setTarget(transactionHandle, target, keepDelta);
       }
      catch (ClassCastException cce)
         {Pcd.getInstance().getTrace().message(1,
                                               GlConfiguration.getInstance().getAccessLocation(),
                                               "Cannot set delta link target.",
                                               cce);
               return null;
          }
     return to;
	}


   /**
    * The node name is parsed as a composite name, so a node name of a/b gives a Name with the two
    * components a and b. Any NamingException, including an unparsable name, returns null without a
    * trace entry.
    */
   public Name getTarget (TransactionHandle transactionHandle){
      try {
          IBasicDeltaLink deltaLinkToUse = null;
          if (originalBasicObject != null)
              deltaLinkToUse = (IBasicDeltaLink)originalBasicObject;
          else
              deltaLinkToUse = (IBasicDeltaLink)principalBasicObject;
          RelationAnchor target = deltaLinkToUse.getTarget(transactionHandle);
          return new javax.naming.CompositeName(target.getNodeName());
       }
      catch (NamingException ex)
       {return null;}
      catch (ClassCastException cce)
         {Pcd.getInstance().getTrace().message(1,
                                               GlConfiguration.getInstance().getAccessLocation(),
                                               "Cannot get delta link target.",
                                               cce);
          return null;
          }
}

    /**
     * Makes the GL wrappers of this node delta-link objects, built from this context and the given
     * environment.
     */
    @Override
    protected Object createGlObject(Hashtable environment) {
        return PcdGlObjectFactory.getInstance().getNewGlDeltaLink(this, environment);
    }

}
