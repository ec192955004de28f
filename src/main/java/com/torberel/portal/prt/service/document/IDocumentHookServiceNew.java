/*
 * Combines the IService and IDocumentHook contracts into one interface that adds no methods, only
 * a string constant.
 */
package com.torberel.portal.prt.service.document;

import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.hook.IDocumentHook;

public abstract interface IDocumentHookServiceNew extends IService, IDocumentHook
{
   /**
    * Implementing classes inherit this constant, so they can refer to it as KEY without
    * qualification.
    */
   public static final String KEY = "com.sap.portal.runtime.application.document.new";
}
