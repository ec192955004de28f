/*
 * Forwards UME user, group and role factory callbacks to portal observers. Building the singleton
 * registers it as a listener on all three factories, and stop unregisters it. Observers subscribe
 * with an (event name, observer, namespace) triple kept in a synchronized Vector. Each callback
 * wraps the change in an EventItem. notifyObservers then calls update on every entry whose event
 * name matches, passing the namespace of the entry and the principal ID.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.GroupListener;
import com.sap.security.api.RoleListener;
import com.sap.security.api.UMException;
import com.sap.security.api.UserListener;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

public class EventHandler implements IUMEventHandler,
                                     UserListener, GroupListener, RoleListener
{
  public static final String VERSIONSTRING
		= "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/EventHandler.java#3 $ from $DateTime: 2008/08/06 11:18:09 $ ($Change: 23723 $)";
	/**
	 * Created lazily by getInstance and not cleared by stop, so a later getInstance returns the
	 * same, now unregistered, object.
	 */
	private static EventHandler _instance = null;
  /**
   * Holds ObserverItem entries, with no duplicate triple added by registerForEvent; every read and
   * write happens while holding this instance's lock.
   */
  private Vector eventListener  = new Vector();
  private static IUMTrace mTrace =  InternalUMFactory.getTrace(VERSIONSTRING);
  private static int stopThreads = 0;

  public static synchronized IUMEventHandler getInstance(){
	if(_instance == null){
      // The method already holds the class lock, and this inner block also locks the Class object,
      // which is looked up once and cached in eventHandlerClass; the second null check keeps the
      // instance single.
      synchronized(eventHandlerClass == null
              ? eventHandlerClass = classForName(
              "com.torberel.portal.security.usermanagement.EventHandler") : eventHandlerClass){
		if (_instance == null)
		{	_instance = new EventHandler();
		}
      }
	}
	return _instance;
  }


  /**
   * Construction alone starts the callbacks, because the instance is registered with each factory
   * here; the numeric arguments are passed to the factories unchanged.
   */
  private EventHandler(){
	com.sap.security.api.UMFactory.getUserFactory().registerListener(this, 3); // TODO insert bits
	com.sap.security.api.UMFactory.getGroupFactory().registerListener(this, 63); // TODO insert bits
	com.sap.security.api.UMFactory.getRoleFactory().registerListener(this, 63); // TODO insert bits
  }


  /**
   * Removes the listener from all three factories, so callbacks stop while registered observers
   * stay in the list.
   */
  public synchronized void stop(){
	com.sap.security.api.UMFactory.getRoleFactory().unregisterListener(this);
 	com.sap.security.api.UMFactory.getGroupFactory().unregisterListener(this);
 	com.sap.security.api.UMFactory.getUserFactory().unregisterListener(this);
  }  


   //methods from IUMEventHandler
   //register for a event
   public synchronized void registerForEvent(String namespace, String eventname, IUMObserver observer)
   {
     // Only these eight names are accepted; any other, such as "didUpdateUser", is ignored without
     // error.
     boolean registerAdded = false;


     if ("didCreateUser".equals(eventname) == true) registerAdded = true;
     if ("didDeleteUser".equals(eventname) == true) registerAdded = true;
     if ("didCreateGroup".equals(eventname) == true) registerAdded = true;
     if ("didDeleteGroup".equals(eventname) == true) registerAdded = true;
     if ("didUpdateGroup".equals(eventname) == true) registerAdded = true;
     if ("didCreateRole".equals(eventname) == true) registerAdded = true;
     if ("didDeleteRole".equals(eventname) == true) registerAdded = true;
     if ("didUpdateRole".equals(eventname) == true) registerAdded = true;


     // A null event name never reaches this point, because the equals checks above are all false
     // for null; a null observer is rejected here.
     if ((registerAdded == true) && (eventname != null) && (observer != null))
     {
       ObserverItem item = new ObserverItem(eventname, observer, namespace);

       // A triple that is already present is not added again, so repeated registration leaves one
       // entry.
       if (itemAlreadyExits(item) == false)  //the observer is not registered for this event
       {
         eventListener.add(item);
       }
     }
   }


 /**
  * Removes at most one entry, the first with the same event name, observer and namespace; with no
  * match the list is unchanged.
  */
 public synchronized void unRegisterForEvent(String namespace, String eventname, IUMObserver observer)
  {
    if ((eventname != null) && (observer != null) )
    {
      ObserverItem item = new ObserverItem(eventname, observer, namespace);
      int place = getItemPlace(item);

      if (place != -1)
      {
         eventListener.remove(place);
      }
    }
  }


  /**
   * Linear scan in which an entry matches only when event name, observer (by equals) and namespace
   * are all equal.
   */
  private boolean itemAlreadyExits(ObserverItem item)
  {
    if (eventListener.size() == 0)
    {
      return false;
    }
    else
    {
      for(int i = 0; i < eventListener.size(); i++){
        ObserverItem checkItem = (ObserverItem)eventListener.get(i);
        if ( (!checkItem.getEventName().equals(item.getEventName()))
             || (!checkItem.getListener().equals(item.getListener()))
             || (!checkItem.getNameSpace().equals(item.getNameSpace())))
        {
           continue;
        }
        else
        {
           return true;
        }
      }

      return false;
    }
  }


  /**
   * Uses the same three-field match as itemAlreadyExits but returns the index, or -1 when nothing
   * matches.
   */
  private int getItemPlace(ObserverItem item)
  {
    if (eventListener.size() == 0)
    {
      return -1;
    }
    else
    {
      for(int i = 0; i < eventListener.size(); i++){
        ObserverItem checkItem = (ObserverItem)eventListener.get(i);
        if ( (!checkItem.getEventName().equals(item.getEventName()))
             || (!checkItem.getListener().equals(item.getListener()))
             || (!checkItem.getNameSpace().equals(item.getNameSpace())))
        {
           continue;
        }
        else
        {
           return i;
        }
      }

      return -1;
    }
  }




	/**
	 * notify all observers that have subscribed to the event name of the given item
	 */
	private void notifyObservers(EventItem eItem)
	{
    	IUMObserver  observer;
    	ObserverItem obItem;

		String eventName = eItem.getEventName();
		String pid       = eItem.getPrincipalID();
		String assignedID       = eItem.getAssignedID();

        	// Observers run while this lock is held, so registration or removal from other threads
        	// waits until every update call has returned.
        	synchronized (this){
				for(int i = 0; i < eventListener.size(); i++){
					obItem = (ObserverItem)eventListener.get(i);

					if (obItem.getEventName().equals(eventName))
					{
						observer = obItem.getListener();
						// The observer receives the namespace it registered with and the principal
						// ID; the EventItem's assigned ID is not forwarded.
						observer.update(obItem.getNameSpace(), eventName, pid);
					}
				}
        }
	}


  /**
   * A created user is reported as didCreateUser with the user ID as the principal; the other add
   * and remove callbacks follow the same pattern.
   */
  public void userAdded(String user) throws UMException
  {
    /*
    Notify Observers begin
    */
    EventItem eItem = new EventItem("didCreateUser", user);
    notifyObservers(eItem);
  }

  public void userRemoved(String deletedUser) throws UMException
  {
    /*
    Notify Observers begin
    */
    EventItem eItem = new EventItem("didDeleteUser", deletedUser);
    notifyObservers(eItem);
  }

  public void groupAdded(String groupID) throws UMException
  {
    /*
    Notify Observers begin
    */
    EventItem eItem = new EventItem("didCreateGroup", groupID);
    notifyObservers(eItem);
  }

  public void groupRemoved(String groupID) throws UMException
  {
    /*
    Notify Observers begin
    */
    EventItem eItem = new EventItem("didDeleteGroup", groupID);
    notifyObservers(eItem);
  }

  public void roleAdded(String roleID) throws UMException
  {
    /*
    Notify Observers begin
    */
    EventItem eItem = new EventItem("didCreateRole", roleID);
    notifyObservers(eItem);
  }

  public void roleRemoved(String roleID) throws UMException
  {
    /*
    Notify Observers begin
    */
    EventItem eItem = new EventItem("didDeleteRole", roleID);
    notifyObservers(eItem);
  }

  /**
   * The event depends on the prefix of principalID. For example, "GRUP.x" gives didUpdateGroup and
   * "ROLE.y" gives didUpdateRole; any other prefix sends no notification.
   */
  public void userAssigned(String principalID, String userID) throws UMException
  {
    String event = null;

    if(principalID.startsWith("GRUP"))
    {
      event = "didUpdateGroup";
    }
    else if(principalID.startsWith("ROLE"))
    {
      event = "didUpdateRole";
    }
    if ( event != null)
    {
        /*
        Notify Observers begin
        */
        EventItem eItem = new EventItem(event, principalID, userID);
        notifyObservers(eItem);
    }
  }

  public void userUnAssigned(String principalID, String userID) throws UMException
  {
    String event = null;

    if(principalID.startsWith("GRUP"))
    {
      event = "didUpdateGroup";
    }
    else if(principalID.startsWith("ROLE"))
    {
      event = "didUpdateRole";
    }
    if ( event != null )
    {
        /*
        Notify Observers begin
        */
        EventItem eItem = new EventItem(event, principalID, userID);
        notifyObservers(eItem);
    }
  }

  /**
   * Chooses the event by prefix like userAssigned, but always calls notifyObservers; with neither
   * prefix the event name is null, no entry's name equals null, and no observer is called.
   */
  public void groupAssigned(String principalID, String assignedGroupID) throws UMException
  {
    String event = null;

    if(principalID.startsWith("GRUP"))
    {
      event = "didUpdateGroup";
    }
    else if(principalID.startsWith("ROLE"))
    {
      event = "didUpdateRole";
    }
        /*
        Notify Observers begin
        */
        EventItem eItem = new EventItem(event, principalID, assignedGroupID);
        notifyObservers(eItem);
  }

  public void groupUnAssigned(String principalID, String unassignedGroupID) throws UMException
  {
    String event = null;

    if(principalID.startsWith("GRUP"))
    {
      event = "didUpdateGroup";
    }
    else if(principalID.startsWith("ROLE"))
    {
      event = "didUpdateRole";
    }
        /*
        Notify Observers begin
        */
        EventItem eItem = new EventItem(event, principalID, unassignedGroupID);
        notifyObservers(eItem);
  }

  /**
   * Carries one change: the event name, the principal it happened to, and for assignments the ID
   * that was assigned or unassigned.
   */
  private class EventItem
  {
    private String _principalID;
    private String _assignedID;
    private String _eventName;

    EventItem(String eventName, String principalID)
    {
      this(eventName, principalID, null);
    }

    EventItem(String eventName, String principalID, String assignedID)
    {
      this._eventName  = eventName;
      this._assignedID = assignedID;
      this._principalID = principalID;
    }

    private String getEventName()
    {
      return _eventName;
    }

    private String getPrincipalID()
    {
        return _principalID; //return where user was added/deleted
    }

    private String getAssignedID()
    {
        return _assignedID;
    }

  }

  /**
   * One subscription. It has no equals of its own, so the lookup helpers compare its three fields
   * one by one.
   */
  private class ObserverItem
  {
    private String _ename;
    private IUMObserver _obs;
    private String _namespace;

    ObserverItem(String eventname, IUMObserver observer, String nSpace)
    {
      _ename = eventname;
      _obs   = observer;
      _namespace = nSpace;
    }

    IUMObserver getListener()
    {
      return _obs;
    }

    String getEventName()
    {
      return _ename;
    }

    String getNameSpace()
   	{
      return _namespace;
	}
  }


  /**
   * Set on the first call to getInstance and then reused as the lock object.
   */
  static Class eventHandlerClass;




  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so getInstance
   * needs no throws clause.
   */
  static Class classForName(String className)
  {
  	try
  	{
  		return Class.forName(className);
	}
  	catch(ClassNotFoundException e)
  	{
  		throw new NoClassDefFoundError(e.getMessage());
	}
  }

}
