package com.torberel.portal.navigation;

/**
 * This class is an abstract implementation of <code> INavigationRedirector </code>
 * It is an empty implementation, and it is responsible to the developer to know the implementation and extend this class.
 */
public abstract class AbstractNavigationRedirector implements INavigationRedirector {

	/** 
	 * Default constructor 
	 */
	public AbstractNavigationRedirector() {
		// The class adds no behaviour; every INavigationRedirector method is left to subclasses.
		super();
	}

}
