package com.torberel.portal.prt.service.soap.processor;

import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IService;

import java.lang.reflect.Method;

/** 
 * obbiettivo di una classe che implementa questa interfaccia è quello 
 * di permettere ad un servizio di poter costruire un risultato di un
 * metodo invocato dato un web service. La relazione con il web service
 * di riferimento è stabilita dal namespace
 * (vedi {@link #getNamespace() getNamespace()})
 * 
 */
public interface ISOAPServiceProcessor{
	
	/** 
	 * 
	 * Stabilisce il nome del processor
	 */
	public String getName();
	
	/** 
	 * 
	 * Stabilisce il namespace di riferimento
	 */
	public String getNamespace();

	/**
	 * True while the processor is handling a call; the abstract base only reads the flag, so
	 * subclasses must set and clear it themselves.
	 */
	public boolean isInProcess();
	
	/** 
	 * mi permette di invocare un metodo di un web service.
	 * Il metodo da invocare viene ricavato dall' oggetto 
	 * inMethod ed è applicato all' interno del servizio
	 * inService con i parametri inParamValue, le cui
	 * classi sono date da inClassParam.
	 * @param inCtx contesto del dispatcher
	 * @param inMethod metodo da invocare
	 * @param inService servizio su cui applicare il metodo
	 * @param inClassParam classi dei parametri passati
	 * @param inParamValue parametri passati
	 */

	public Object invokeWebServiceMethod(IDispatcherContext inCtx,IService inService,Method inMethod,Class[] inClassParam,Object[] inParamValue)
    throws PortalRuntimeException;

}
