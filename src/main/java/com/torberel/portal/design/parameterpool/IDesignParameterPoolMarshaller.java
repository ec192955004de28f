/*
 * Declares loading a pool kernel and saving a pool; in the shown implementation the preview flag
 * goes to the persistency update and keeps the pool marked modified.
 */
package com.torberel.portal.design.parameterpool;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.CssDeclarationParameterPool;
import com.torberel.portal.design.CssDeclarationParameterPoolKernel;
import com.torberel.portal.design.marshaller.MarshallerException;

public interface IDesignParameterPoolMarshaller {

	public CssDeclarationParameterPoolKernel getDesignParameterPoolKernel() throws MarshallerException;

	public void putDesignParameterPool(CssDeclarationParameterPool pool,boolean preview) throws MarshallerException,CannotPersistItemException;
}
