package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.WriteProtectException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InvalidAttributesException;

/** Context object of the persistence layer
 */
public class PlContext extends PlObject
{
  ////////////////////////////////////////////////////////////////////////////////////
  // constructors and methods
  ////////////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;

  /** The id of the new object is computed as digest of its name and namespace.
   */

  PlContext (int aNamespaceIntVal, // the namespace
      byte[] aParentId, // the parent id
      PcdName aNewName, // the new name (not caonical)
      PlObjectType aObjectType, // the object type
      byte aObjectTypeSpecificBits, // valid object type specific bits in PlFactory
      String aClassName, // the class name (of java implementation)
      byte[] aSubtreeSegmentRootId, // the id of the subtree segment root object
      PlAttributes[] aUnitAttributes, // the array with the attribute arrays
      PlAttributes anObjectTypeSpecificAttributes) // the unit attributes
  {
    // The id is derived from the name and namespace, so the same name in the same namespace always
    // yields the same id.
    super (aNamespaceIntVal, PlBinaryId.getDigest(aNewName, aNamespaceIntVal), aParentId, aNewName, aObjectType, aObjectTypeSpecificBits, aClassName, aSubtreeSegmentRootId, aUnitAttributes, anObjectTypeSpecificAttributes);
  }

  /** This constructor takes an explicit id and uses the standard object type
   *
   *
   */

  PlContext (int aNamespaceIntVal, // the namespace
             byte[] aNewId, // the new id
             byte[] aParentId, // the parent id
             PcdName aNewName, // the new name (not canonical)
             byte aObjectTypeSpecificBits, // valid object type specific bits in PlFactory
             String aClassName, // the class name (of java implementation)
             byte[] aSubtreeSegmentRootId, // the id of the subtree segment root object
             PlAttributes[] aUnitAttributes, // the array with the attribute arrays
             PlAttributes anObjectTypeSpecificAttributes)  // the unit attributes
  {
    // The standard object type is always used here, so the caller supplies only the id and never
    // the type.
    super (aNamespaceIntVal, aNewId, aParentId, aNewName, PlFactory.getInstance().getObjectTypes().getStandardObjectType(), aObjectTypeSpecificBits, aClassName, aSubtreeSegmentRootId, aUnitAttributes, anObjectTypeSpecificAttributes);
  }

  /** Construct a context representation on top of this hierarchy object
   */
  PlContext (HierarchyObject aHierarchyObject) // the general object wrapper
  {
    super (aHierarchyObject);
  }

   /** looks up the child aName as a subtree node; if the child is a subtree segment root,
    *  the whole subtree segment is returned
    */
  public SubtreeNode lookupSubtreeNode(TransactionHandle aTransactionHandle, String aName) throws PlException, SQLException
  {
    PlFactory plFactory = PlFactory.getInstance();
    TransactionHandleWrapper plTxWrapper = null;

    try
    {
      if (aTransactionHandle == null)
      {
        plTxWrapper = TransactionHandleFactory.getInstance().requireNewTransactionHandle();
        aTransactionHandle = plTxWrapper.getHandle();
      }

      Connection connection = aTransactionHandle.getConnection();

      // Reads the child's id together with the root id of its subtree segment in one query, so the
      // lock target can be chosen before the object is loaded.
      HierarchyObjectsTable.IdSubtreeRootId selectBounds = plFactory.getHierarchyObjectsTable().selectIdSubtreeIdByParentIdName(connection,
          getId(), aName);

      byte[] id = selectBounds.id;
      byte[] subtreeRootId = selectBounds.subtreeRootId;

      byte[] lockId;
      // An object outside any segment is locked by its own id; one inside a segment is locked by
      // the segment root, so the whole segment shares one lock.
      if (PlBinaryId.NO_UNIT.hasBinaryValue(subtreeRootId)) // the object is not in a subtree segment
      {
        lockId = id;
      }
      else
      {
        lockId = subtreeRootId;
      }
      // The lock is taken before the object is read and is released in the finally block below,
      // even if the read fails.
      plFactory.getEnqueueProxy().lock(lockId, (byte) 0);
      try
      {
        SubtreeNode retSubTreeNode = null;
        // Only the segment root has an id equal to its subtree root id; for it the whole segment
        // is loaded instead of a single object.
        if (Arrays.equals(id, subtreeRootId))
        {
          retSubTreeNode = plFactory.getSubtreeSegment(aTransactionHandle, subtreeRootId, getName(), aName);
        }
        else
        {
          PlObject plObject = plFactory.getObject(connection, id, getName());
          retSubTreeNode = new SubtreeNode(plObject);
        }

        // A transaction opened here is committed here; a caller's transaction is left for the
        // caller to commit.
        if (plTxWrapper != null)
        {
          plTxWrapper.commit();
        }

        return retSubTreeNode;
      }
      finally
      {
        plFactory.getEnqueueProxy().unlock(lockId, (byte) 0);
      }
    }
    catch (PlException ex)
    {
      // Rethrown as is, so the NamingException branch below only wraps the other naming errors.
      throw ex;
    }
    catch (NamingException ex)
    {
      throw new PlException(ex);
    }
    finally
    {
      // Runs on both success and failure, so a transaction opened here is always left, even after
      // commit.
      if (plTxWrapper != null)
      {
        plTxWrapper.leave();
      }
    }
  }

  /** returns an object specified by aName as a PlObject
   */
  public Object lookup (TransactionHandle aTransactionHandle, String aName) throws PlException, SQLException
  {
    Connection connection = null;
    PlUtilities utilities = null;
    PlFactory plFactory = PlFactory.getInstance();

    // Without a handle, a non-JTA connection is opened here and closed in the finally block; a
    // handle's connection is never closed.
    if (aTransactionHandle != null)
    {
      connection = aTransactionHandle.getConnection();

    }
    else
    {
      connection =  plFactory.getNonJtaConnection();
      utilities = plFactory.getUtilities();
    }

    try
    {
      byte[] id = plFactory.getHierarchyObjectsTable().selectIdByParentIdName(connection, this.getId(), aName);



      PlObject plObject;

      // The lock covers only the read of the object; the original locale is read after the lock is
      // released.
      plFactory.getEnqueueProxy().lock(id, (byte) 0);
      try
      {
        plObject = plFactory.getObject(connection, id, this.getName());
      }
      finally
      {
        plFactory.getEnqueueProxy().unlock(id, (byte) 0);
      }

      // Inside a subtree segment only the segment root reads the original locale; outside a
      // segment every object reads it.
      if (this.isInSubtreeSegment())
      {
        if (plObject.isSubtreeSegmentRoot())
        {
          // aTransactionHandle may be null here, in the case where the connection above was opened
          // without a handle.
          plObject.readOriginalLocaleAttrValue(aTransactionHandle);
        }
      }
      else
      {
        plObject.readOriginalLocaleAttrValue(aTransactionHandle);
      }
      plObject.setNameReadOnly();
      return plObject;
    }
    finally
    {
      if (utilities != null)
      {
        utilities.closeConnection(connection);
      }
    }
  }

  /** returns an object specified by the compound name aName,
   *  resolving it one atomic name after the other
   */
  public Object lookup (TransactionHandle aTransactionHandle, Name aName) throws PlException, SQLException
  {
    Object currentObject = this;

	// Resolves one atomic name per step; every part except the last must resolve to a PlContext or
	// the cast fails. An empty name returns this context itself.
	Enumeration<String> nameEnum = aName.getAll();
    while (nameEnum.hasMoreElements())
    {
        PlContext currentParentContext = (PlContext) currentObject;
        String atomicName = nameEnum.nextElement();
        currentObject = currentParentContext.lookup(aTransactionHandle, atomicName);
    }
    return currentObject;
  }

  /** returns all subobjects
   */
  public PlObject[] getAllSubobjects (TransactionHandle aTransactionHandle) throws SQLException
  {
    PlFactory plFactory = PlFactory.getInstance();
    // aTransactionHandle must not be null; no fallback connection is opened here.
    Connection connection = aTransactionHandle.getConnection();

    try
    {
      List<HierarchyObject> children = plFactory.getHierarchyObjectsTable().selectByParentId(connection, getId(), getName());

      int size = children.size();

      PlObject[] returnObjects = new PlObject[size];

      for (int i = 0; i < size; i++)
      {
        PlObject actObject = plFactory.getObject(connection, children.get(i));
        actObject.setReadOnly(true);
        returnObjects[i] = actObject;
      }

      return returnObjects;
    }
    catch (PlException ae)
    {
      // The PlException is rethrown unchecked, so callers only see SQLException in the signature.
      throw new PlRuntimeException("the object type specific attributes could not be found", ae);
    }
  }

  /** returns names and classes of all subobjects as a NamingEnumeration
   */
  public NamingEnumeration<PlNameClassPair> list (TransactionHandle aTransactionHandle) throws PlException
  {
    PlFactory plFactory = PlFactory.getInstance();
    PlUtilities plUtilities = plFactory.getUtilities();

    Connection connection = null;
    // With a null handle the connection is opened here and closed in finally; a caller's
    // connection is left open.
    if (aTransactionHandle == null)
    {
      connection = plFactory.getNonJtaConnection();
    }
    else
    {
      connection = aTransactionHandle.getConnection();
    }
    try
    {
      // All children are read eagerly, so the returned enumeration no longer depends on the
      // connection.
      List<HierarchyObject> children = plFactory.getHierarchyObjectsTable().selectByParentId(connection, getId(), getName());
      Vector<PlNameClassPair> nameClassPairs = new Vector<PlNameClassPair>(children.size());


      for(Iterator<HierarchyObject> it = children.iterator(); it.hasNext();)
      {
        HierarchyObject hierarchyObject = it.next();

		   String relativeName = hierarchyObject.getAtomicName();
		   String theClassName = hierarchyObject.getObjectClass();
		   PlNameClassPair currentPair = new PlNameClassPair(relativeName, theClassName);
		   nameClassPairs.add(currentPair);
        }

	    return new PlNamingEnumeration(nameClassPairs.elements());
    }
    catch (SQLException anExc)
    {
      // On a SQL error the connection is rolled back even when it belongs to the caller's handle.
      plUtilities.rollbackConnection(connection);
      plUtilities.handleUnexpectedSQLError(anExc);

      throw new PlException("unexpected SQLException during list", anExc);
    }
    finally
    {
      if (aTransactionHandle == null)
      {
        plUtilities.closeConnection(connection);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // methods for destroying
  ////////////////////////////////////////////////////////////////////////////////////

  /** destroys the object tree including root
  */
  public void destroyTree (TransactionHandle aTransactionHandle, PlObject aContextToBeDestroyed) throws WriteProtectException
  {
    PlFactory plFactory = PlFactory.getInstance();

    // A subtree segment root is deleted as a whole unit, without walking its children.
    if (this.isSubtreeSegmentRoot())
    {
      this.destroyUnit(aTransactionHandle);
    }
    else
    {
      // This object is destroyed before its children are listed; the children are still found
      // afterwards, within the same transaction.
      this.destroy(aTransactionHandle, aContextToBeDestroyed);

      try
      {
        NamingEnumeration<PlNameClassPair> subObjectsEnum = list(aTransactionHandle);
		while (subObjectsEnum.hasMoreElements())
        {
          PlNameClassPair nameClassPair = subObjectsEnum.nextElement();
          PlObject subObject = null;
          try
          {
            subObject = (PlObject) lookup(aTransactionHandle, nameClassPair.getAtomicName());
          }
          catch (PlException e1)
          {
            // A child that can no longer be looked up is traced and skipped, so the rest of the
            // tree is still deleted.
            plFactory.getTrace().message (2, plFactory.getTraceLocationWrite(),
                                     "Try to delete object which does not exist", e1);
          }
          if (subObject != null)
          {
            ((PlContext)subObject).destroyTree(aTransactionHandle, aContextToBeDestroyed); // the type has only the types PlRelation or PlContext
          }
        }
      }
      catch (java.sql.SQLException e)
      {
        // Errors are not rethrown; the transaction is marked rollback-only so no partial deletion
        // is committed.
        plFactory.getPlTxManager ().setRollbackOnly();

        plFactory.getTrace().message (2, plFactory.getTraceLocationWrite(),
                                 "unexpected SQLException when deleting object tree", e);
      }
      catch (PlException e)
      {
        plFactory.getPlTxManager ().setRollbackOnly();
        plFactory.getTrace().message (2, plFactory.getTraceLocationWrite(),
                                 "unexpected PlException when deleting object tree", e);
      }
    }
  }

  /** sets the original locale attribute from a set of unit attributes, if this set of attributes contains an objecttypespecificattribute for the original locale
   *
   *
   */
  private void setOriginalLocale(PlObject aPlObj, PlAttributes aUnitAttrs) throws NamingException
  {
    if (aUnitAttrs != null)
    {
      Object origLocaleAttrObj = aUnitAttrs.get("com.sap.portal.pcd.unit.OriginalLocale");
      if (origLocaleAttrObj != null)
      {
        IPcdAttribute origLocaleAttr = (IPcdAttribute)origLocaleAttrObj;
        // The original locale must carry exactly one value; zero or several values are rejected.
        if (origLocaleAttr.size() != 1)
        {
          throw new InvalidAttributesException("try to store unit attribute with not exactly one value, id = " + origLocaleAttr.getID() + ", + size = " + origLocaleAttr.size());
        }
        Locale originalLocale = (Locale)origLocaleAttr.get(0);
        aPlObj.setOriginalLocale(originalLocale, true);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // methods for creation
  ////////////////////////////////////////////////////////////////////////////////////

  /** creates a new context with name aName as a child of this context
  * with attributes aAttrs
  */
  public PlContext createSubcontext (TransactionHandle aTransactionHandle, // the transaction handle
                                     String aName, // the new name (not canonical)
                                     byte aObjectTypeSpecificBits, // valid object type specific bits
                                     String aClassName, // the class name (of java implementation)
                                     PlAttributes[] aAttributesArray, // the array with the attribute arrays
                                     PlAttributes aUnitAttributes, // the attributes of the first version of the first satellite for this object
                                     boolean aGenerateNewSubtreeSegment, // flag whether generate new subtree segment
                                     PlObject aSubtreeSegmentRoot) // the subtree segment root object
                                     throws NamingException
  {
    PlFactory plFactory = PlFactory.getInstance();

    /*
    * Object creation is not possible if write protection is activated.
    */
    plFactory.assertWriteProtectNotActivated(this);

    // Subtree segments cannot be nested: a new segment is refused inside an existing one.
    if (isInSubtreeSegment())
    {
      if (aGenerateNewSubtreeSegment)
      {
        throw new PlRuntimeException("PlContext, createSubcontext: It is not allowed to nest subtree segments");
      }
    }

    // determine new subtree root
    byte[] subtreeSegmentRootID = this.getSubtreeSegmentRootId(); // determine subtree root id

    PlContext subContext = new PlContext(this.getNamespaceIntVal(),                                                                    // the namespace of this object
                                         this.getId(),
                                         PlUtilities.getInstance().composePcdName(this.getName(), aName),                               // create the name for the new object
                                         plFactory.getObjectTypes().getStandardObjectType(),                                            // standard object type
                                         aObjectTypeSpecificBits,                                                                      // valid object type specific bits
                                         aClassName,                                                                                   // the class name
                                         subtreeSegmentRootID,                                                                          // the subtree id of the parent
                                         aAttributesArray,                                                                             // the array with the attribute arrays
                                         new PlAttributes());                                                                          // need unit attributes for this context


    if (aGenerateNewSubtreeSegment)
    {
      // A new segment's root points to itself, which lookupSubtreeNode uses to recognise a segment
      // root.
      subContext.setSubtreeSegmentRootId(subContext.getId());
    }

    // Inside a segment the child copies the parent's original locale, and any locale in
    // aUnitAttributes is ignored.
    if (this.isInSubtreeSegment())
    {
      subContext.setOriginalLocale(this.getOriginalLocale(), true);
    }
    else
    {
      setOriginalLocale(subContext, aUnitAttributes);
    }

    subContext.setReadOnly(true);

    // The creation entry is registered before the unit attributes are modified, so that
    // modification refers to an object already known to the transaction.
    aTransactionHandle.setModifEntryCreateObject(subContext, aSubtreeSegmentRoot);

    // Null or empty unit attributes skip the modification entirely.
    if (aUnitAttributes != null)
    {
      if (aUnitAttributes.size() > 0)
      {
        subContext.modifyUnitAttributes(aTransactionHandle, 2, aUnitAttributes, aSubtreeSegmentRoot);
      }
    }

    return subContext;
  }

  /** creates a new relation with name aName as a child of this context
   */
  public PlRelation createRelation (TransactionHandle aTransactionHandle,   // the transaction handle
                                    String aName,                           // the new name (not canonical)
                                    byte anObjectTypeSpecificBits,          // valid object type specific bits
                                    String anObjectClass,                   // the class name (of java implementation)
                                    PlAttributes[] anAttributesArray,       // the array with the attribute arrays
                                    PlAttributes aUnitAttributes,           // the attributes of the first version of the first satellite for this object
                                    boolean aGenerateNewSubtreeSegment,     // flag whether generate new subtree segment
                                    PlObject aSubtreeSegmentRoot)            // the subtree segment root object
                                    throws NamingException
  {
    PlFactory plFactory = PlFactory.getInstance();

    /*
    * Object creation is not possible if write protection is activated.
    */
    plFactory.assertWriteProtectNotActivated(this);

    if (isInSubtreeSegment())
    {
      if (aGenerateNewSubtreeSegment)
      {
        throw new PlRuntimeException("PlContext, createSubcontext: It is not allowed to nest subtree segments");
      }
    }

    // determine new subtree root
    byte[] subtreeSegmentRootId = this.getSubtreeSegmentRootId();// determine subtree root id
    PlRelation plRelation = new PlRelation(this.getNamespaceIntVal(), // the namespace of the creation is that one of the parent object
                                         this.getId(),
                                         plFactory.getUtilities().composePcdName(getName(),aName),// create the name for the new object aName,
                                         anObjectTypeSpecificBits,                                             // valid object type specific bits
                                         anObjectClass,
                                         subtreeSegmentRootId,                                                 // the subtree id of the parent
                                         anAttributesArray,                                                    // the array with the attribute arrays
                                         new PlAttributes());                                                  // need unit attributes for this relation

    if (aGenerateNewSubtreeSegment)
    {
      plRelation.setSubtreeSegmentRootId(plRelation.getId());
    }

    // Unlike createSubcontext, the creation entry is registered here before the original locale is
    // set.
    aTransactionHandle.setModifEntryCreateObject(plRelation, aSubtreeSegmentRoot);

    if (this.isInSubtreeSegment())
    {
      plRelation.setOriginalLocale(this.getOriginalLocale(), true);
    }
    else
    {
      setOriginalLocale(plRelation, aUnitAttributes);
    }

    plRelation.setReadOnly(true);

    if (aUnitAttributes != null)
    {
      if (aUnitAttributes.size() > 0)
      {
        // Passes 1 where createSubcontext passes 2 for the same argument.
        plRelation.modifyUnitAttributes(aTransactionHandle, 1, aUnitAttributes, aSubtreeSegmentRoot);
      }
    }

    return plRelation;
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // Trace methods
  ////////////////////////////////////////////////////////////////////////////////////

  /** Outputs this object
   */
   @Override
   public void print()
   {
     super.print();
   }

  /** Outputs the names of all nested elements of the object
   */
  public void printAll (TransactionHandle aTransactionHandle) throws PlException, SQLException
  {
    this.print();
    NamingEnumeration<PlNameClassPair> listEnum = list(aTransactionHandle);
	while (listEnum.hasMoreElements())
    {
      PlNameClassPair nameClassPair = listEnum.nextElement();
      messageOut("Object Name = " + nameClassPair.getAtomicName());
      messageOut("Object Class = " + nameClassPair.getObjectClass());
      // Each child is looked up by name again, so a child removed after listing makes this lookup
      // fail.
      PlObject obj = (PlObject) lookup(aTransactionHandle, nameClassPair.getAtomicName());
      if (obj instanceof PlContext)
      {
        PlContext ctx = (PlContext) obj;
        ctx.printAll(aTransactionHandle);
      }
      else
      {
        obj.print();
      }
    }
  }
}
