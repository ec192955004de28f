package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.util.AbstractLeanHashSet;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.EventSummary;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.XfsFilteredNotificationEngine;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.ISoftCacheObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;

/**
 * Cached header of one unit that records which units it links to and which units link to it, so
 * that a change can be passed on to every dependent unit.
 */
public class XfsUnitHeader implements ISoftCacheObject, Cloneable{
    
    // this is the name (not full, just atomic name) of this unit
    private String atomicName;
    // the parent of this unit
    private PcdName parentName;

    // the set of unit header objects that this unit depends on
    // it have to do with the links which refers to other units which are obviously 
    // other unit headers
    private Set<XfsUnitHeader> iDependOn;
    
    // the set of unit names (note that the types of the objects are different from at the iDependOn collection)
    // the this collection contains the names of all units which refer to this one (via link probably)
    // therefore when this one will be changed we need to clear the cached unit header of the other 
    // units (which have them) because we dont know which parts of them are dependent on this unit...
    private Set<PcdName> dependOnMe;
	
	// this is for cycle detection in buildDependenciesGraph method, we are going to check if this instance
	// is in the set before we call the buildDepenedncies on in. In addition to this, we will put this instance
	// in the set before we call the buildDepenedncies on its children. After the call we will remove the instance from the set.
	// because we are entering and exiting the same node again and again from different threads we need a thread safe collection (:-))
	// for the responsiblities that described above. without it we will have a deadlock or into other trouble...
	// Note: make it as smaller as possible, because this set will consume memory as well proportional to its size!
	private static final int INSTANCES_BUILDING_GRAPH_SET_INITIAL_SIZE = 32;
	/**
	 * Shared by all threads, so a header being built by one thread is also skipped by any other
	 * thread reaching it at the same time.
	 */
	private static Set<XfsUnitHeader> instancesWithBuildDependenciesGraphIsRunning;
    
    // trace and configuration objects for logging purpose
    protected static ITrace trace = Pcd.getInstance().getTrace();
	protected static XfsConfiguration config = XfsConfiguration.getInstance();
	protected static ILocation loc = config.getXfsNotifLocation();
    
    static {
        // create a thread safe collection to hold instances of xfs unit headers that 
        // the buildDependencies methods is running on them
        instancesWithBuildDependenciesGraphIsRunning = Collections.synchronizedSet(new HashSet<XfsUnitHeader>(INSTANCES_BUILDING_GRAPH_SET_INITIAL_SIZE));
    }

    /**
     * Initial size of the hash table of outgoing links initializing obj is saving space
     */
    private static final int IDEPEND_ON_INITIAL_SIZE = 4;
    /**
     * Initial size of the hash table of inbound links (links pointing to that unit)
     */
    private static final int DEPEND_ON_ME_INITIAL_SIZE = 4;
    
    /**
     * ctor
     * @param nameInNamespace
     */
    XfsUnitHeader(PcdName nameInNamespace) {
        // An empty name throws, so atomicName and parentName are never null after construction,
        // which hashCode and equals rely on.
        int size = nameInNamespace.size();
        if(size > 0){
            // the name of this unit
            this.atomicName = nameInNamespace.get(size-1); // this is the name of the unit
            // the parent name of this unit
            PcdName parentName = (PcdName) nameInNamespace.getPrefix(size-1); // this is the parent name of then unit
            // Set read-only because the parent name is handed out by getParentName and used in
            // equals and hashCode.
            parentName.setReadOnly();
            this.parentName = parentName;
        }else{
            throw new PcdRuntimeException(new NamingException("Name of unit cannot be empty"));
        }
    }

    /**
     * Adds the dependency of this unit to this target unit
     * @param unitHeaderOfDLTarget is the dl's target unit header
     * @throws NamingException
     */
    public void addDependency(XfsUnitHeader unitHeaderOfDLTarget) throws NamingException {

        // we don't want to add a dependency of this unit header to itself
        if (this.equals(unitHeaderOfDLTarget)) return;

        // Both directions are recorded: this header keeps the target object, while the target
        // keeps only this unit's full name and looks the header up in the cache when it notifies.
        addToIDependOn(unitHeaderOfDLTarget);
        // if dependent obj (this obj) want to notify me, he needs my name and this
        PcdName thisUnitName = parentName.pclone().appendUrl(atomicName,true);
        unitHeaderOfDLTarget.addToDependOnMe(thisUnitName);
    }

	/**
	 * @param unitName is the name of the unit which depends on <br>this<br> unit header.<br>
	 * We are going to add this unit name to the set of all unit names which depend on <br>this</br> unit header<br>
	 */
	private synchronized void addToDependOnMe(PcdName unitName){
		// The set is created only on first use so that units without links cost no set.
		if (dependOnMe == null) {
			dependOnMe = new AbstractLeanHashSet<PcdName>(DEPEND_ON_ME_INITIAL_SIZE);
		}
		dependOnMe.add(unitName);
	}
	
	/**
	 * methods that implements the interface ISoftCacheObject
	 * @param message is the cross server message
	 */
	public void notify(String message) {
        try {
            // remove the unit from the  cache of this server
            XfsFactory.getInstance().removeAndNotifyCache(1, parentName, atomicName, message);
            EventSummary eventSummary = EventSummary.createFromCrossServerMessage(message, parentName, atomicName);
            handleEvent(eventSummary);
        } catch (NamingException e) {
            // Failures are only traced, because a cross-server message has no caller to report
            // them to.
            if (trace.levelIsActive(1, loc)) {
                trace.message(1,loc,"[XfsUnitHeader.notify] failed",e);
            }
        }
	 }
    
    public void handleEvent(EventSummary eventSummary) throws NamingException{

        if (eventSummary.needToTriggerNotifications()) {
            // On a structural change the links may be different, so outgoing dependencies are
            // dropped here and are built again by a later graph build.
            if (eventSummary.isStructuralChange()) {
                this.clearIDependOnCollection();
            }
            this.notifyDependentUnitHeaders(eventSummary,null);
            // A deleted unit also takes its header out of the cache and unlinks it from both sides
            // of the graph, after the dependents have been notified.
            if(eventSummary.getEventType().equals(EventSummary.EventType.UNIT_DELETED)) {
                XfsUnitHeader removedUnitHeader = XfsFactory.getInstance().removeXfsUnitHeaderFromCache(parentName, atomicName);
                if (removedUnitHeader != null) {
                    removedUnitHeader.disconnectFromGraph();
                }
            }
        }
    }
    
    /**
     * This method builds the dependencies graph between units while driven by xfs object dependencies 
     * @param oneLevelOnly - do we want the built graph to be only one level depth or infinite
     * @throws NamingException
     */
    public void buildDependenciesGraph(boolean oneLevelOnly) throws NamingException {
    	
    	// check if we build already the dependencies graph of the node under this unit header  
    	// if this is one, then we are suspect to cycle!
    	if (instancesWithBuildDependenciesGraphIsRunning.contains(this)) {
    		if (trace.levelIsActive(4, loc)) {
    			trace.message(4,loc,"[XfsUnitHeader.buildDependenciesGraph] cycle! at ", getParentName()+"\\"+getAtomicName());
    		}
    		return;
    	}
    	
    	// The header is removed from the running set in finally, so an exception does not leave it
    	// marked and make later builds skip it for good.
    	try {
    		// put ourselves. this is a flag that indicates the if we came to recursion to the same object
    		// or not. (we came to this method also at the end which sets instancesWithBuildDependenciesGraphIsRunning.remove(this)
    		// so we must sure that a drastic event as exception does not cause unremoved object from it.
    		instancesWithBuildDependenciesGraphIsRunning.add(this);
    		XfsObject xfsObj = XfsFactory.getInstance().getXfsObjectCached(parentName, atomicName, 1);
    		if (xfsObj == null) {
    			if (trace.levelIsActive(4, loc)) {
    				trace.message(4,loc,"[XfsUnitHeader.buildDependenciesGraph] failed. Cannot find in PCD xfs unit: ",parentName,'/',atomicName);
    			}
    			// This is caught by the catch below and thrown again with the header name added.
    			throw new NamingException("Cannot find xfs object. Unit name: "+parentName+'/'+atomicName);
    		}
    		// here we call the xfs object to build the dependency of this unit header
    		// on the all the units which it point to through the links which appear under the object.
    		xfsObj.buildDependenciesGraph(); // this will add dependencies to this unit header by adding to the iDependOn collection more unit headers.
    		// With oneLevelOnly only this unit's own links are added; otherwise every unit it
    		// depends on is built recursively, with cycles stopped by the running set.
    		if (!oneLevelOnly) {
    			// in this place we want only to call all the children units to build their 
    			// dependencies graph and we dont really want to build it on ourself.
    			// if we would build on ourself (fully) we would run into infinite region of code
    			Iterator<XfsUnitHeader> itr = getIdependOnIterator();
    			if (itr != null) {
    				while (itr.hasNext()) {
    					XfsUnitHeader curUnitHeader = itr.next();
    					curUnitHeader.buildDependenciesGraph(false);
    				}
    			}
    		}
    	} catch (Exception e) {
            if (trace.levelIsActive(4, loc)) {
                trace.message(4,loc,"[XfsUnitHeader.buildDependenciesGraph] failed",e);
            }
            throw new NamingException("Failed to build dependencies graph of: "+this + " message: "+e.getMessage());
		} finally {
			instancesWithBuildDependenciesGraphIsRunning.remove(this);
		}
    }
    
    /**
     * This method clears the iDependOn collection (and removes this unit from the dependOnMe collection
     * at the dependent nodes (all unitheaders which are referenced by this one)
     * after this opretaion the set will be constructed again and will hold the correct data
     * (through the recursive search that went on when the event came)
     * @throws NamingException
     */
    private void clearIDependOnCollection() throws NamingException {
        // Each target loses this unit's name before this unit drops the target, so no target keeps
        // a reference from a link that may no longer exist.
        Iterator<XfsUnitHeader> itr = getIdependOnIterator();
        if (itr != null) {
            // we clear the set because links may be removed or changed
            PcdName thisUnitName = parentName.pclone().appendUrl(atomicName,true);
            while (itr.hasNext()) {
                XfsUnitHeader unitHdr = itr.next();
                unitHdr.removeFromDependOnMe(thisUnitName);
            }
            nullifyIdependOn();
        }
    }


    /**
     * Notifies all units dependent on this unit
     * @param eventSummary
     */
    private void notifyDependentUnitHeaders(EventSummary eventSummary, Set<XfsUnitHeader> alreadyVisited) throws NamingException {
    	
    	// Starts a new visited set for each top-level notification; the set is passed down the
    	// recursion.
    	if (alreadyVisited == null) {
    		alreadyVisited = new HashSet<XfsUnitHeader>();
    	}
    	
        // we reached to an object which we already visited!
    	if (alreadyVisited.contains(this)) {
    		if (trace.levelIsActive(4, loc)) {
    			trace.message(4,loc,"[XfsUnitHeader.notifyDependentUnitHeaders] cycle! at ", this);
    		}
    		return;
    	}
    	
    	try {
    		// put ourselves in the visited object after we check that we didnt visit already in this search
    		alreadyVisited.add(this);
    	
    		// inform my owner regarding this event
    		// this is the "main" flow and the lookup for unitheaders flow is here just in order to
    		// keep that if we have a headers of units that doesnt exist anymore to remove it
    		XfsFilteredNotificationEngine.getInstance().informExternalObservers(this, eventSummary);

    		// inform all the units which are dependent on me
    		Iterator<PcdName> dependOnMeItr = getDependOnMeIterator();
    		if (dependOnMeItr != null) {
    			PcdName curUnitName = null;
    			while (dependOnMeItr.hasNext()) {
    				XfsUnitHeader curUnitHeader = null;
    				curUnitName = dependOnMeItr.next();
    				int size = curUnitName.size();
    				// Each dependent is stored only by its full name, so its header is fetched
    				// again from the cache, and a header no longer cached is skipped with a trace.
    				String atomicChildName = curUnitName.get(size-1); // this is the name of the unit
    				PcdName parentName = (PcdName) curUnitName.getPrefix(size-1);
    				curUnitHeader = XfsFactory.getInstance().getXfsUnitHeaderFromCache(parentName, atomicChildName);
    				// maybe the header is removed after the object, beacuse of hard drop.
    				if (curUnitHeader != null) {
    					curUnitHeader.notifyDependentUnitHeaders(eventSummary, alreadyVisited);
    				} else {
    					trace.message(4, loc, "[XfsUnitHeader.notifyDependentUnitHeaders] did not find ",
    									parentName+"\\"+atomicChildName," in headers cache. Dependencies graph is not updated.");
    				}
    			}
    		}

    	} finally {
    		// Removing in finally lets a later path reach this header again even after an
    		// exception.
    		if (alreadyVisited != null) {
    			alreadyVisited.remove(this);
    		}
    	}
    }
    
    public String getAtomicName() {
        return atomicName;
    }

    public PcdName getParentName() {
        return parentName;
    }
    
    private synchronized void removeFromDependOnMe(PcdName name){
    	if (dependOnMe == null) {
    		return;	
    	}
        dependOnMe.remove(name);
    }

    private synchronized void removeFromIDependOn(XfsUnitHeader hdr) {
    	if (iDependOn == null) {
    		return;
    	}
        iDependOn.remove(hdr);
    }

    /**
     * Unlinks this header on both sides: its name is removed from the units it depends on, then it
     * is removed from the units depending on it, and both of its own sets are set to null.
     */
    private void disconnectFromGraph() {

        // remove this from dependOnMe of units which this obj depends on
    	Iterator<XfsUnitHeader> iDependOnItr = getIdependOnIterator();
        if (iDependOnItr != null) {
            PcdName thisUnitName = null;            
            try {
                thisUnitName = parentName.pclone().appendUrl(atomicName,true);
            } catch (InvalidNameException e) {
                if (trace.levelIsActive(4, loc)) {
                    trace.message(4,loc,"[XfsUnitHeader.disconnectFromGraph] failed",e);
                }
                // Ends without clearing anything, so the graph is left unchanged when this unit's
                // full name cannot be built.
                return; // should never happen
            }
            while (iDependOnItr.hasNext()) { // for all dependent units
                XfsUnitHeader curDependency = iDependOnItr.next();
                curDependency.removeFromDependOnMe(thisUnitName);
            }            
        }
        
        nullifyIdependOn();

        // remove this from iDependOn of units dependent upon me        
        
        Iterator<PcdName> dependOnMeItr = getDependOnMeIterator();
        if (dependOnMeItr != null) {
        	while (dependOnMeItr.hasNext()) {
        		PcdName curDependOnMeName = dependOnMeItr.next();
        		int size = curDependOnMeName.size();
        		String curAtomicChildName = curDependOnMeName.get(size-1);
        		PcdName curParentName = (PcdName) curDependOnMeName.getPrefix(size-1);
        		XfsUnitHeader curDependOnMe = XfsFactory.getInstance().getXfsUnitHeaderFromCache(curParentName, curAtomicChildName); 
        		// Dependents whose header has already left the cache are skipped; they hold no
        		// reference that needs clearing.
        		if (curDependOnMe != null) { 
                    // the unit header may no longer be in the cache
        			curDependOnMe.removeFromIDependOn(this);
        		}
        	}
        }
        nullifyDependOnMe();
    }
    
    @Override
    public String toString() 
    {
        return "Header of unit: "+getParentName()+'/'+getAtomicName();        
    }
    
    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so headers with the same unit name
        // are one entry in hash sets and in the running set.
        return parentName.hashCode() + atomicName.hashCode();
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof XfsUnitHeader) {
            XfsUnitHeader otherUnitHeader = (XfsUnitHeader)obj; 
            if (otherUnitHeader.getParentName().equals(parentName) && otherUnitHeader.getAtomicName().equals(atomicName)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Returns null when the set was never created or has been set to null. Only the creation of
     * the iterator is synchronized; walking it is not.
     */
    private synchronized Iterator<XfsUnitHeader> getIdependOnIterator() {
    	if (iDependOn == null) {
    		return null;
    	}
    	return iDependOn.iterator();
    }
    
    private synchronized Iterator<PcdName> getDependOnMeIterator() {
    	if (dependOnMe == null) {
    		return null;
    	}
    	return dependOnMe.iterator();
    }
    
    private synchronized void addToIDependOn(XfsUnitHeader newHeader) {
    	if (iDependOn == null) {
    		iDependOn = new AbstractLeanHashSet<XfsUnitHeader>(IDEPEND_ON_INITIAL_SIZE);
    	}
    	iDependOn.add(newHeader);
    }
    
    private synchronized void nullifyIdependOn() {
    	iDependOn = null;
    }
    
    private synchronized void nullifyDependOnMe() {
		dependOnMe = null;
    }
}
