package com.torberel.portal.design.valuepool;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.CssDeclarationParameterPoolKernel;
import com.torberel.portal.design.CssValueParameterPoolKernel;
import com.torberel.portal.design.marshaller.MarshallerException;

/**
 * Contracts the capabilities an object which translates between XML markup and java.io.InputStream implementations.
 */
public interface IDesignValuePoolXmlMarshaller {

	/**
	 * Returns a kernel instance representing  the design value pool. For details, see {@link com.torberel.portal.design.CssValueParameterPoolKernel}.
	 *
	 * @param cssDeclarationParameterPoolKernel the kernel of declaration parameters on which this particular value pool shall have
	 * 		  dependent parameters, so that pointers/references between those declaration and value parameters can be established.
	 * @throws MarshallerException when the kernel can't be created due to XML-specific problems
	 */
	public CssValueParameterPoolKernel getDesignValuePoolKernel(CssDeclarationParameterPoolKernel cssDeclarationParameterPoolKernel) throws MarshallerException;

	/**
	 * Saves the design value pool. The specific way it's saved is well-hidden from the interface's user.
	 *
	 * @param designValuePool design value pool to be saved
	 * @param preview whether the repository for session or the one for design time shall be used
	 * @throws MarshallerException
	 * @throws CannotPersistItemException if the design value pool can't be persisted
	 */
	public void putDesignValuePool(CssValueParameterPool designValuePool, boolean preview) throws MarshallerException, CannotPersistItemException;
}
