/*
 * Turns a multi-valued attribute list into a form-encoded string, with one URL-encoded key=value
 * pair for each value of each key.
 */
package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.event.IPortalRequestEventData;
import com.torberel.portal.prt.util.DeprecatedStringUtils;
import com.torberel.portal.prt.util.MultiValueAttributeList;

import java.util.Enumeration;
import java.util.Iterator;

public class PortalRequestEventData extends MultiValueAttributeList implements IPortalRequestEventData {
	public String toFormEncodedString(){
		StringBuffer lbResult = new StringBuffer();
		
		Enumeration loAtts = this.getAttributesEnumeration();
		while(loAtts.hasMoreElements()){
			String lsKey = (String) loAtts.nextElement();
			Iterator liVals = this.getAttributeValuesIterator(lsKey);
			if(liVals != null){
				while(liVals.hasNext()){
					// The separator is added whenever something is already written, so key a with
					// values 1 and 2 gives a=1&a=2.
					if(lbResult.length() > 0)
						lbResult.append("&");

					String lsVal = (String) liVals.next();
					if(lsVal != null)
						lbResult.append(DeprecatedStringUtils.urlEncode(lsKey) + "=" + DeprecatedStringUtils.urlEncode(lsVal));					
				}
			}
		}
		
		return lbResult.toString();
	}
	
}
