/*
 * Holds one optional string that toString returns, null without one.
 */
package com.torberel.portal.prt.util;

public class Stringable {
	private String m_string;
	
	public Stringable()
	{		
	}

	public Stringable(String string)
	{		
		m_string = string;
	}

	public String toString()
	{
		return m_string;	
	}
	
	
}
