/*
 * A PcdName whose text form uses a configurable separator, '/' by default, and whose component
 * checks can be turned off. The separator and the validation flag are carried into every name made
 * from it by getPrefix, getSuffix and pclone. Components added through addUnchecked(int, String)
 * or addAllUnchecked are replaced by their canonical string from PlUtilities' string pool.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.util.StringUtils;

import javax.naming.InvalidNameException;
import javax.naming.Name;

public class PcdExternalName extends PcdName

{

	private static final long serialVersionUID = 121279L;
	private char seperator = '/';
	boolean doValidate = true;

    public PcdExternalName() {
    }
    

	public PcdExternalName (char seperator, boolean doValidate) 
		throws InvalidNameException
	{	this();
		this.seperator = seperator;
		this.doValidate = doValidate;
	}
	

	public PcdExternalName (String name, char seperator, boolean doValidate) 
		throws InvalidNameException
	{	this();
		this.seperator = seperator;
		this.doValidate = doValidate;
		// The separator and flag are assigned first because tokenizing adds components, and
		// checkNameComponent reads doValidate.
		StringUtils.tokenizeIntoPcdName (this, name, seperator, doValidate);
	}
	
	
	public PcdExternalName (int size, char seperator, boolean doValidate) 
	{	super (size);
		this.seperator = seperator;
		this.doValidate = doValidate;
	}
	
	
	protected void checkNameComponent (String component) 
		throws InvalidNameException
	{	
		// With validation off, any component is accepted.
		if (doValidate)
		{	checkComponent (component);
		}
	}
	
	public void checkName(Name name) 
		throws InvalidNameException 
	{
		if (doValidate)
		{	checkComponents (name);
		}
	    }
	   
	    
	
	public Name getPrefix (int posn)
	{	PcdName result = new PcdExternalName(10, seperator, doValidate);
		// Copies components 0 to posn-1: posn 2 on a/b/c gives a/b.
		for (int idx = 0; idx < posn; idx++)
		{	result.addUnchecked ((String) vElementData[idx]);
		}
		return result;
	}


	public Name getSuffix (int posn)
	{	PcdName result = new PcdExternalName(10, seperator, doValidate);
		// Copies from posn to the end: posn 1 on a/b/c gives b/c.
		for (int idx = posn; idx < vElementCount; idx++)
		{	result.addUnchecked ((String) vElementData[idx]);
		}
		return result;
	}

    public synchronized PcdName pclone()
    {
		PcdName result = new PcdExternalName(10, seperator, doValidate);
		// The new array is as long as the source's, so copying vElementCount entries always fits;
		// component strings are shared, not copied.
		result.vElementData = new Object[vElementData.length];
		System.arraycopy (vElementData, 0, result.vElementData, 0, vElementCount);
		result.vElementCount = vElementCount;  
		return result;
    }

	
	/**
	 * Appends the components joined by the separator; a name consisting only
	 * of empty components is terminated by a separator.
	 */
	public synchronized StringBuffer appendToStringBuffer (StringBuffer sb)
	{
	   boolean compsAllEmpty = true;
   
		for (int i = 0; i < vElementCount; i++) 
	   {
		  String comp = (String)vElementData[i];
		  if (i != 0)
		  {		  
		 	 sb.append(seperator);
	   	  }
		  if (comp.length() >= 1)
		  {
		 	 compsAllEmpty = false;
		  }
		  sb.append (comp);
	   }
	   
		// Components "a","b" give "a/b"; one empty component gives "/", two give "//", so such a
		// name never prints as nothing; a name with no components appends nothing.
		if (compsAllEmpty && (vElementCount >= 1))
		{
			sb.append(seperator);
	    }
		
		return sb;
   }
	
	
	/**
	 * Stores the component as its canonical pooled string.
	 */
	public synchronized PcdName addUnchecked (int posn, String comp)
	{	return super.addUnchecked(posn, PlUtilities.getInstance().getStringPool().getCanonicalString(comp));
	}
	
	
	/**
	 * Inserts all components of the other name at the given index, each as
	 * its canonical pooled string.
	 */
	public synchronized PcdName addAllUnchecked (int actIndex, Name otherName)
	{
	   // Throws before any change if the name is read-only.
	   assertNotReadOnly();
	   int index = actIndex;
	   // index may equal vElementCount, which appends at the end.
	   if (index >= 0 && index <= vElementCount) 
	   	{
		   int numNew = otherName.size();
		   vEnsureCapacityHelper (vElementCount + numNew);
		   int numMoved = vElementCount - index;
		   if (numMoved > 0)
		   {
		 	  // Shifts the tail right by numNew: inserting two names at index 1 into [a,b,c] moves
		 	  // b and c to slots 3 and 4, leaving 1 and 2 free.
		 	  System.arraycopy(vElementData, index, vElementData, index + numNew, numMoved);
	       }
		   for (int i = 0; i < numNew; i++)
		   	{
		   		// Reads otherName from 0 while index walks forward from the insertion point.
		   		vElementData[index++] = PlUtilities.getInstance().getStringPool().getCanonicalString (otherName.get(i));
		    }
		   vElementCount += numNew;
		   return this;
		} 
	   else 
		  {
		 	 throw new ArrayIndexOutOfBoundsException (index);
		  }    
	}
}
