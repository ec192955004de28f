package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdGlSearchResult;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.SearchUtils;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.SearchControls;

/**
 * Xfs search visitor.
 * 
 */
public class XfsSearchVisitor implements IXfsSearchVisitor
{
   protected TransactionHandle transactionHandle;
   protected PlAttributes matchAttrs;
   protected IExpression expression;
   protected IExpression reducedExpression;
   protected PlAttributes reducedMatchAttrs;
   protected IExpression skipExpression;
   protected long count = 0;
   protected long countLimit;
   /**
    * Holds an absolute end time in milliseconds, e.g. a limit of 5000 set at 1000 gives 6000.
    */
   protected long timeLimit; // internally this is the system time the search should end at, whereas the given search control "time limit" is the interval it should run (cf. SearchControls)
   protected Vector<PcdGlSearchResult> result;
   protected boolean preCheckMeaningful;
   protected boolean detailedCheckNecessary;
   protected boolean isAnAttributeFreeTreeSearch;
   protected boolean returningAttributesNeedRealAttributes;
   protected int precheckCnt = 0;
   protected int folderEvaluateCnt = 0;
   protected int objectEvaluateCnt = 0;
   protected ILocation loc;
   protected ITrace trace;
   protected NamingException limitExceededEx = null;
   protected PcdSearchControls controls;
   
   


   // Constructors
   /**
    * Creates a new search visitor.
    *
    * @param transactionHandle the transaction the search runs in.
    * @param theMatchingAttributes the attributes the objects found must match.
    * @param theReducedMatchAttrs the reduced attributes used for the pre-check.
    * @param theExpression the expression used to evaluate the search.
    * @param theReducedExpression the reduced expression (i.e. without expression on attributes) used to evaluate the search
    * @param isAReducedSearch flag, whether this search is a reduced search. In this case every found object is immediately added to the result.
    * @param cons the parameter controling the search
    *
    * @throws NamingException if an exception occurs which the server cannot resolve
    *                         without an alternate exception being thrown.
    */
   public XfsSearchVisitor(TransactionHandle transactionHandle, PlAttributes theMatchingAttributes, PlAttributes theReducedMatchAttrs, IExpression theExpression, IExpression theReducedExpression, boolean isAReducedSearch, SearchControls cons) throws NamingException
   {
      result = new Vector<PcdGlSearchResult>();
      loc = XfsConfiguration.getInstance().getXfsSearchLocation();
      trace = Pcd.getInstance().getTrace();


      this.transactionHandle = transactionHandle;
      matchAttrs = theMatchingAttributes;
      expression = theExpression;

      if(cons instanceof PcdSearchControls)
      {
         // The controls are copied, so setPhysicalTreeTraversal changes only this visitor's copy
         // and not the caller's object.
         controls = new PcdSearchControls((PcdSearchControls)cons);
         skipExpression = PlFactory.getInstance().getExpression(controls.getSkipCondition(), controls.getLocale());
      }
      else
      {
         controls = new PcdSearchControls(cons);
         skipExpression = null;
      }


      String[] attributesToReturn = cons.getReturningAttributes();
      if (attributesToReturn != null)
      {
         // returning attributes are set => check if they need real attributes
         returningAttributesNeedRealAttributes = false;
         for (int i = 0; i < attributesToReturn.length; i++)
         {
            // Only the two deltalink attributes can be computed without reading stored attributes;
            // asking for any other name forces a read.
            if (!"com.sap.portal.pcd.gl.xfs.dl.IsDeltalink".equals(attributesToReturn[i]) && !"com.sap.portal.pcd.gl.xfs.dl.TargetUrl".equals(attributesToReturn[i]))
            {
               returningAttributesNeedRealAttributes = true;
               break;
            }
         }
      }
      else
      {
         // all real attributes are requested
         returningAttributesNeedRealAttributes = true;
      }
      
      // An attribute-free search is recognised only for physical traversal; getOrigAttributes then
      // skips reading attributes.
      if(controls.getDoPhysicalTreeTraversal())
         isAnAttributeFreeTreeSearch = SearchUtils.isAnAttributeFreeTreeSearch(matchAttrs, expression);
      else
         isAnAttributeFreeTreeSearch = false;
         

      if (cons.getTimeLimit() > 0)
      {
         // A time limit of zero or less means no limit.
         timeLimit = System.currentTimeMillis() + cons.getTimeLimit();
      }
      else
      {
         timeLimit = Long.MAX_VALUE;
      }

      // A count limit of zero or less means no limit, so addToResult never stops the search.
      if (cons.getCountLimit() > 0)
      {
         // count limit read from the search controls
         countLimit = cons.getCountLimit();
      }
      else
      {
         countLimit = Long.MAX_VALUE;
      }

      int scope = cons.getSearchScope();
      // The pre-check is used only for scopes 1, 3, 4 and 5; for any other scope every object is
      // checked in full.
      preCheckMeaningful = (scope == 4 || scope == 3 || scope == 5 || scope == 1);
      if (preCheckMeaningful)
      {
         reducedExpression = theReducedExpression;
         reducedMatchAttrs = theReducedMatchAttrs;
         // For a reduced search the pre-check match is final, so objects are added right away
         // without a detailed check.
         detailedCheckNecessary = !  isAReducedSearch;
      }
      else
      {
         reducedExpression = null;
         reducedMatchAttrs = null;
         detailedCheckNecessary = true;

      }
   }
   
   public void setPhysicalTreeTraversal(boolean physicalTreeTraversal)
   {
      controls.setDoPhysicalTreeTraversal(physicalTreeTraversal);
   }

   public boolean isPhysical()
   {
      return controls.getDoPhysicalTreeTraversal();
   }

   // Access to result
   /**
    * Returns the enumeration of the search results collected so far.
    */
   public XfsEnumeration getResult()
   {
      // The enumeration carries any limit exception so the caller can tell the result is
      // incomplete.
      XfsEnumeration resultEnum = new XfsEnumeration(result, 2);
      resultEnum.setException(limitExceededEx);
      return resultEnum;
   }


   // Evaluation
   /**
    * For the given object the filter is applied and a matching object is
    * added to the result.
    *
    * @param xfsObject the named object to be inspected.
    * @param scope the search scope to be applied.
    * @return the return value indicating what to do next: 2 to finish processing,
    *         1 to skip the subtree, 0 to continue.
    */
   public int evaluate(XfsObject xfsObject, int scope)
   {
      if (trace.levelIsActive(4, loc))
      {
         trace.message(4, loc, "[XfsSearchVisitor] evaluating ", xfsObject.getName());
      }

      // The time limit is checked first, so an expired search stops before any attributes are
      // read.
      if (checkTimeLimit())
      {
         return 2;
      }

      // Scope 5 skips the subtrees of objects that belong to a unit.
      if (scope == 5 && xfsObject.isPartOfUnit())
      {
         return 1;
      }

      // Scope 4 evaluates only roots of units: inner unit parts skip their subtree, other objects
      // continue without a match.
      if (scope == 4)
      {
         if (xfsObject.isInnerPartOfUnit())
         {
            return 1;
         }
         if (!xfsObject.isRootOfUnit())
         {
            return 0;
         }
      }

      // Now we know that we want to evaluate: Get attributes
      PlAttributes origAttributes = getOrigAttributes(xfsObject);
      PlAttributes unitAttributes = getUnitAttributes(xfsObject);
      String atomicName = xfsObject.getAtomicName();
      String objectClass = xfsObject.getObjectClass();

      String deltalinkTarget = getDeltaLinkTarget(xfsObject);

      // Objects with an empty class are counted as folders.
      if ("com.sap.portal.pcd.gl.GlContext".equals(objectClass) || objectClass.length() == 0)
      {


         folderEvaluateCnt++;
      }
      else
      {
         objectEvaluateCnt++;
      }

      // test if we found a match.
      if (SearchUtils.matches(atomicName, objectClass, deltalinkTarget, origAttributes, unitAttributes, matchAttrs, expression, controls.getLocale()) && addToResult(xfsObject.getName().toString(), xfsObject, objectClass, deltalinkTarget, null))
      {
         // A match only ends the search when addToResult reports the count limit was reached.
         return 2;
      }

      // The skip expression is tried only when there was no match, or the match did not hit the
      // limit.
      if (skipExpression != null)
      {
         if(skipExpression.evaluate(atomicName, objectClass, deltalinkTarget, origAttributes, unitAttributes))
               return 1;
      }

      // default: continue processing
      return 0;
   }

   /**
    * Checks whether the time limit is exceeded and fills in an exception accordingly.
    *
    * @return <code>true</code>, if the time limit is exceeded, <code>false</code> otherwise.
    */
   protected boolean checkTimeLimit()
   {
      if (timeLimit < System.currentTimeMillis())
      {
         // The exception is kept and not thrown, so results found so far are still returned.
         limitExceededEx = new TimeLimitExceededException("Search result is not complete due to given time limit: " + timeLimit);
         return true;
      }
      return false;
   }

   /**
    * Returns the deltalink target from the object according to the "real" type of the object.
    *
    * @param xfsObject the object to get the deltalink target from.
    *
    * @return the deltalink target, if the object is a deltalink, <code>null</code> otherwise.
    */
   protected String getDeltaLinkTarget(XfsObject xfsObject)
   {
      // try to get the details for deltalinks: is it a deltalink and if so: what is the target
      String deltalinkTarget = null;
      // Type 3 marks a deltalink here; the cast below relies on it.
      if (xfsObject.getXfsType() == 3)
      {
         XfsDeltaLink dl = (XfsDeltaLink)xfsObject;
         try
         {
            RelationAnchor targetAnchor = dl.dlGetTargetAnchor();
            if (targetAnchor != null)
            {
               deltalinkTarget = targetAnchor.getNodeName();
            }
         }
         catch (NamingException e)
         { /* deltalink is broken => deltalink attributes are not set */ }
      }
      return deltalinkTarget;
   }

   /**
    * Returns the unit attributes for the given object.
    *
    * @param xfsObject the object the unit attributes should be returned for.
    *
    * @return the unit attributes for the given object, or <code>null</code>, if the given object cannot have unit attributes or they cannot be read
    */
   private PlAttributes getUnitAttributes(XfsObject xfsObject)
   {
      // get the unit attributes
      PlAttributes unitAttributes;
      try
      {
         if (xfsObject.isRootOfUnit())
         {
            // Unit roots read the attributes of the unit root node; plain folders outside units
            // read their own.
            unitAttributes = xfsObject.getUnitRootNode().getUnitAttributes(transactionHandle, true);
         }
         else if (! xfsObject.isPartOfUnit() && "com.sap.portal.pcd.gl.GlContext".equals(xfsObject.getObjectClass()))
         {
            unitAttributes = xfsObject.getUnitAttributes(transactionHandle, true);
         }
         else
         {
            unitAttributes = null;
         }
      }
      catch (Exception e)
      {
         ILocation adminLoc = Pcd.getInstance().getAdminLocation();
         // Errors are only logged; the object is then matched as if it had no unit attributes.
         Pcd.getInstance().getTrace().severe(adminLoc, "[XfsSearchVisitor.getUnitAttributes] Unexpected exception occured: Please report this to SAP", e);
         unitAttributes = null;
      }
      return unitAttributes;
   }

   /**
    * If necessary, returns the original attributes for the given object, otherwise an empty PlAttributes object is returned.
    *
    * @param xfsObject the object the original attributes should be returned for.
    *
    * @return the original attributes for the given object, or an empty PlAttributes object, if no original attributes are needed
    */
   protected PlAttributes getOrigAttributes(XfsObject xfsObject)
   {
      // In an attribute-free physical search, attribute values cannot change the outcome, so none
      // are read.
      if (isPhysical() && isAnAttributeFreeTreeSearch)
      {
         return new PlAttributes();
      }
      
      try
      {
         // When the broken-deltalink attribute is used, buffered attributes are bypassed so the
         // deltalink state is read fresh.
         if ((matchAttrs != null && matchAttrs.get("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink") != null) || (expression != null && expression.getStringBuffered().indexOf("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink") >= 0))
         {
            // we have to take care of deltalinks => do not use any buffered attributes
            return xfsObject.getAttributes(transactionHandle, false);
         }
         else
         {
            // we need not take care of the value of deltalinks => use buffered attributes
            return xfsObject.getAttributes(transactionHandle, true);
         }
      }
      catch (Exception e)
      {
         ILocation adminLoc = Pcd.getInstance().getAdminLocation();
         Pcd.getInstance().getTrace().severe(adminLoc, "[XfsSearchVisitor.getOrigAttributes] Unexpected exception occured: Please report this to SAP", e);
         // On error an empty set is returned, so the object is matched as if it had no attributes.
         return new PlAttributes();
      }
   }

   /**
    * Adds the given object to the result.
    *
    * @param nameInNamespace the name of the object in the name space, the search started.
    * @param xfsObject the found object. If this parameter is <code>null</code>, the attributes parameter must be given.
    * @param objectClass the object class of the object.
    * @param deltalinkTarget the target field of the deltalink, if it is a deltalink, <code>null</code> otherwise.
    * @param attributes the attributes of the object. If this parameter is <code>null</code>, they are retrieved from the given object.
    *
    * @return <code>true</code>, if no more objects shall be added to the result, <code>false</code> otherwise.
    */
   protected boolean addToResult(String nameInNamespace, XfsObject xfsObject, String objectClass, String deltalinkTarget, PlAttributes attributes)
   {
      PcdGlSearchResult sr = new PcdGlSearchResult(nameInNamespace, objectClass, null, null, false);
      String[] attributesToReturn = controls.getReturningAttributes();
      if (attributesToReturn != null)
      {
         // An empty array returns no attributes; a null array leaves the result to carry all
         // attributes.
         if (attributesToReturn.length == 0)
         {
            // no attributes should be returned
            sr.setAttributes(null, true);
         }
         else
         {
            PlAttributes origAttrs;
            if (returningAttributesNeedRealAttributes)
            {
               if (attributes != null)
               {
                  origAttrs = attributes;
               }
               else if (xfsObject != null)
               {
                  // get the original attributes
                  try
                  {
                     origAttrs = xfsObject.getAttributes(transactionHandle, true);
                  }
                  catch(NamingException e)
                  {
                     ILocation adminLoc = Pcd.getInstance().getAdminLocation();
                     Pcd.getInstance().getTrace().severe(adminLoc, "[XfsSearchVisitor.addToResult] Unexpected exception occured: Please report this to SAP", e);
                     origAttrs = new PlAttributes();
                  }
               }
               else
               {
                  // Both inputs null is a caller error and throws only when real attributes are
                  // needed.
                  throw new IllegalArgumentException("[XfsSearchVisitor.addToResult] Either xfsObject or attributes must be specified.");
               }
            }
            else
            {
               // the object's attributes are not taken from persistence
               origAttrs = new PlAttributes();
            }

            // construct the attributes with the returning attributes
            PlAttributes returnAttrs = new PlAttributes();
            for (int i = 0; i < attributesToReturn.length; i++)
            {
               // A stored attribute wins over the computed deltalink attributes of the same name.
               if (origAttrs.get(attributesToReturn[i]) != null)
               {
                  returnAttrs.put(origAttrs.get(attributesToReturn[i]));
               }
               else if ("com.sap.portal.pcd.gl.xfs.dl.IsDeltalink".equals(attributesToReturn[i]) && deltalinkTarget != null)
               {
                  returnAttrs.put("com.sap.portal.pcd.gl.xfs.dl.IsDeltalink", Boolean.TRUE);
               }
               else if ("com.sap.portal.pcd.gl.xfs.dl.TargetUrl".equals(attributesToReturn[i]) && deltalinkTarget != null)
               {
                  returnAttrs.put("com.sap.portal.pcd.gl.xfs.dl.TargetUrl", deltalinkTarget);
               }
            }
            sr.setAttributes(returnAttrs, true);
         }
      } // else: all real attributes are requested => nothing to do

      // The count limit is checked here, after the result entry is complete.
      return addToResult(sr);
   }

   /**
    * Adds the given search result to the result and checks the size limit.
    *
    * @param sr the search result to be added
    *
    * @return <code>true</code>, if no more objects shall be added to the result, <code>false</code> otherwise.
    */
   protected boolean addToResult(PcdGlSearchResult sr)
   {
      result.add(sr);

      // The entry that reaches the limit is still kept, e.g. with a limit of 3 the third result is
      // added and then the search stops.
      if (++count >= countLimit)
      {
         limitExceededEx = new SizeLimitExceededException("Search result is not complete due to given size limit: " + countLimit);
         return true;
      }

      return false;
   }

   // Precheck
   /**
    * Given the current object and the scope of the filter, this method
    * determines the action necessary as described by the return values of this
    * method. In addition partial evaluation of the filter is performed.
    *
    * @param parentNameInNamespace parent name in the name space
    * @param atomicName The atomic name of the object.
    * @param objectClass objectclass
    * @param scope the search scope to be applied.
    * @return the return value (performance qualifier): 0 if the object is done
    *              (added or discarded), 1 if a detailed check is necessary,
    *              2 if no pre-check decision was made.
    */
   public int preCheck(String parentNameInNamespace, String atomicName, String objectClass, int scope)
   {
      int returnValue;

      // With link dereferencing on, links are not decided by the pre-check, since their name and
      // class say nothing about the target.
      if (!preCheckMeaningful || (controls.getDerefLinkFlag() && "com.sap.portal.pcd.gl.GlLinkRef".equals(objectClass)))
      {
         returnValue = 2;
      }
      else
      {
         if (trace.levelIsActive(4, loc))
         {
            trace.message(4, loc, "[XfsSearchVisitor] pre-checking ", parentNameInNamespace, "/", atomicName);
         }

         precheckCnt++;

         // check if we found a match.
         if (SearchUtils.matches(atomicName, objectClass, null, null, null, reducedMatchAttrs, reducedExpression, null))
         {
            if (objectClass.equals("com.sap.portal.pcd.gl.GlContext"))
            {
               if (scope == 0)
               {
                  if (detailedCheckNecessary)
                  {
                     // search is not a "reduced search version" => have to check deeper
                     returnValue = 1;
                  }
                  else
                  {
                     // directly add the folder to the result.
                     if (count < countLimit)
                        addToResult(new PcdGlSearchResult(parentNameInNamespace + '/' + atomicName, objectClass, null, null, false));
                     returnValue = 0;
                  }
               }
               else
               {
                  // In other scopes a matching folder is left undecided so its contents are still
                  // searched.
                  returnValue = 2;
               }
            }
            else
            {
               if (scope == 5)
               {
                  // In scope 5 a matching non-folder is dropped here, not added.
                  returnValue = 0;
               }
               else
               {
                  if (detailedCheckNecessary)
                  {
                     // search is not a "reduced search version" => have to check deeper
                     returnValue = 1;
                  }
                  else
                  {
                     // directly add the object to the result.
                     if (count < countLimit)
                        addToResult(new PcdGlSearchResult(parentNameInNamespace + '/' + atomicName, objectClass, null, null, false));
                     returnValue = 0;
                  }
               }
            }
         }
         else
         {
            // A non-matching non-folder has no subtree to visit and is dropped at once.
            if (!"com.sap.portal.pcd.gl.GlContext".equals(objectClass))
            {
               // no match => discard the object.
               returnValue = 0;
            }
            else
            {
               // A non-matching folder is dropped only in scope 0; in other scopes its children
               // may still match.
               if (scope == 0)
               {
                  returnValue = 0;
               }
               else
               {
                  returnValue = 2;
               }
            }
         }
      }

      if (trace.levelIsActive(4, loc))
      {
         trace.message(4, loc, "[XfsSearchVisitor] pre-checking ", parentNameInNamespace, "/", atomicName, " ended with return value " + returnValue);
      }

      return returnValue;
   }

   // Recursive Search: Not evaluated!

   /**
    * Checks the recursion attributes.
    *
    * @param attrs the attributes to be checked.
    * @param atomicName the atomic name of the objects owning the attributes to be checked.
    */
   public void checkAttributes(PlAttributes attrs, String atomicName)

   {
      /*
       *  not checkable for unlimited case
       */
   }

   /**
    * Returns the number of precheck calls.
    */
   public int getPrecheckCnt()
   {
      return precheckCnt;
   }

   /**
    * Returns the number of folder checks.
    */
   public int getFolderEvaluateCnt()
   {
      return folderEvaluateCnt;
   }

   /**
    * Returns the number of real objects checks.
    */
   public int getObjectEvaluateCnt()
   {
      return objectEvaluateCnt;
   }

   /**
    * Append the result to the given string buffer
    *
    * @param sb the string buffer the result shall be appended to.
    */
   public void appendResultString(StringBuffer sb)
   {
      // append all the found results to the string buffer separated by ";"
      sb.ensureCapacity(result.size() * 40);
      // Results are joined with ";" inside brackets, e.g. "[a;b]", and "[]" when there are none.
      sb.append("[");
      Iterator it = result.iterator();
      while (it.hasNext())
      {
         PcdGlSearchResult nextResult = (PcdGlSearchResult) it.next();
         sb.append(nextResult);

         if (it.hasNext())
            sb.append(";");
      }
      sb.append("]");
   }

}
