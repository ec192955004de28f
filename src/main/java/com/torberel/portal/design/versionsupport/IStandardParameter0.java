/*
 * Adds a DOM Element accessor to the id and browser id of a standard parameter.
 */
package com.torberel.portal.design.versionsupport;

import org.w3c.dom.Element;

interface IStandardParameter0 extends IStandardParameter {
    
    Element getStandardParameterElement();
}
