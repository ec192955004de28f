/*
 * Holds a set of navigation settings as independent fields, each read and written through a plain
 * getter and setter with no validation, so callers own any consistency between them. Every string
 * field starts as an empty string and both int fields at zero, so a fresh instance returns no null
 * until a setter is handed null.
 */
package com.torberel.portal.navigation;

public class NavigationSettings
{
    
public NavigationSettings() 
{
	super();
}

/**
 * Starts false; its accessor pair is isPostForAll and setPostForAll rather than a get prefix.
 */
private boolean isPostForAll = false;

private String windowName = "";
private String targetTitle = "";
private int mode = 0;
private String windowFeatures = "";

private String context = "";
private int history = 0;
private String javaScript = "";

public boolean isPostForAll() 
{
	return isPostForAll;	
}

public void setPostForAll( boolean isPostForAll ) 
{
	this.isPostForAll = isPostForAll;
}

public int getMode()
{
	return mode;
}

public void setMode( int mode ) 
{
	this.mode = mode;
}

public String getTargetTitle() 
{
	return targetTitle;
}

public void setTargetTitle( String targetTitle ) 
{
	this.targetTitle = targetTitle;
}

public String getWindowFeatures()
{
	return windowFeatures;
}

public void setWindowFeatures( String windowFeatures ) 
{
	this.windowFeatures = windowFeatures;
}

public String getWindowName() 
{
	return windowName;
}

public void setWindowName( String windowName ) 
{
	this.windowName = windowName;
}

public String getContext() 
{
	return context;
}

public void setContext( String context ) 
{
	this.context = context;
}

public int getHistory()
{
	return history;
}

public void setHistory( int history )  
{
	this.history = history;
}

public String getJavaScript() 
{
	return javaScript;
}

public void setJavaScript( String javaScript ) 
{
	this.javaScript = javaScript;
}

}
