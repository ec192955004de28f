package com.torberel.portal.prt.service.soap;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

/**
 * 
 * Description: This class represents a factory for Elements in the SOAP Message
 * 
 */

public class PRTSOAPElementFactory
{

	//Instance associated to the class
	private static PRTSOAPElementFactory mm_instance = null;
	
	//Instance associated to the SOAP Element Factory
	private SOAPFactory mm_elementFactory = null;	
	
	
	
	/**
	 * @param factory The SOAP Element Factory object for creating SOAP elements
	 */
	private PRTSOAPElementFactory(SOAPFactory factory)
	{
		mm_elementFactory = factory;	
	}
	
	/**
	 * @return An instance of the class PRTSOAPElementFactory
	 */
	public static PRTSOAPElementFactory getInstance()
	{
		// Lazily creates an instance with no SOAP factory when initialize was never called; every
		// createSOAPElement on that instance returns null, so initialize must run first.
		if(mm_instance==null)
			mm_instance = new PRTSOAPElementFactory(null);
		return mm_instance;
	}
	
	/**
	 * Initializes the SOAP Element Factory
	 * @param elementFactory The element factory managed by the Soap factory assigned to the Message factory
	 */
	public static void initialize(SOAPFactory elementFactory)
	{
		// Replaces any existing instance, so callers holding the previous one keep using the old
		// factory.
		mm_instance = new PRTSOAPElementFactory(elementFactory);
	}
	
	/**
	 * Creates an instance of a SOAP Element with the following name
	 * @param name The name of the element to create
	 * @return An instance of SOAP Element with the following name
	 */
	public SOAPElement createSOAPElement(Name name)
	{
		if(name==null)
			return null;
		// Null instead of an exception while no SOAP factory is set.
		if(mm_elementFactory==null) return null;
		SOAPElement result = null;
		try
		{
			result = mm_elementFactory.createElement(name);
			
		}
		catch(SOAPException e)
		{
			// A SOAPException is swallowed and reported as null, so callers cannot tell a failed
			// creation from a missing name or factory.
			return null;
		}
		return result;
	}
	
	/**
	 * Creates an instance of a SOAP Element with the following name
	 * @param name The name of the element to create
	 * @return An instance of SOAP Element with the following name
	 */
	public SOAPElement createSOAPElement(String name)
	{
		if(name==null)
			return null;
		if(mm_elementFactory==null) return null;
		SOAPElement result = null;
		try
		{
			result = mm_elementFactory.createElement(name);
			
		}
		catch(SOAPException e)
		{
			// As above, a creation failure yields null rather than an exception.
			return null;
		}
		return result;
	}
	
	/**
	 * Creates an instance of a SOAP Element with the following name
	 * @param name The name of the element to create
	 * @param prefix The prefix associated to this element
	 * @param uri The uri associated to this element
	 * @return An instance of SOAP Element with the following name
	 */
	public SOAPElement createSOAPElement(String name,String prefix,String uri)
	{
		if(name==null)
			return null;
		if(mm_elementFactory==null) return null;
		SOAPElement result = null;
		try
		{
			// Prefix and uri are passed to the factory as given; only name is checked for null.
			result = mm_elementFactory.createElement(name,prefix,uri);
			
		}
		catch(SOAPException e)
		{
			return null;
		}
		return result;
	}
	
	public static void main(String[] args)
	{
	}

	/**
	 * Must get called  to release every resources associated to the current instance
	 */
	public static void destroy()
	{
		// After this, the next getInstance builds a factory-less instance until initialize is
		// called again.
		mm_instance = null;
	}
}
