/*
 * Fans each portal hook call out to the hook services named in configuration and in the portal
 * registry, then merges their answers into one status or value. The constructor reads the hook.*
 * properties of the service profile once and, through findHooks, turns each into a fixed array of
 * hook names; a lone "*" pulls every child name under that hook type's registry path instead. At
 * call time __getServiceName maps a hook name to a service name through the static m_hookPaths
 * table and the registry, and that service is fetched from the runtime resources and invoked.
 * Event hooks differ: their per-type names are read from the registry on each call, and the
 * configured default event hooks run after them.
 */
package com.torberel.portal.prt.connection;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.jndisupport.util.MemoryHierarchicalContext;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.IServiceProfile;
import com.torberel.portal.prt.service.hook.HookException;
import com.torberel.portal.prt.service.hook.HookStatus;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.ICacheResourceValidatorHook;
import com.torberel.portal.prt.service.hook.IComponentHook;
import com.torberel.portal.prt.service.hook.IDocumentHook;
import com.torberel.portal.prt.service.hook.IEventHook;
import com.torberel.portal.prt.service.hook.INodeHook;
import com.torberel.portal.prt.service.hook.IParameterMappingHook;
import com.torberel.portal.prt.service.hook.IResponseHook;
import com.torberel.portal.prt.service.logger.SAPLogger;
import com.torberel.portal.prt.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This implementation of the hook interfaces is used to discover
 * hook implementations dynamically --- and execute them
 */
public class PortalHook implements INodeHook, IEventHook, IResponseHook, IComponentHook, IDocumentHook, ICacheResourceValidatorHook, IParameterMappingHook {
  /**
   * Hook type keys; each is also the last segment of the registry path built for it in the static
   * block below.
   */
  private static String EVENT_HOOK     = "event";
  private static String NODE_HOOK      = "node";
  private static String COMPONENT_HOOK = "component";
  private static String RESPONSE_HOOK  = "response";
  private static String DOCUMENT_HOOK  = "document";

  /**
   * The cache and parameter types follow the same rule of key equals path segment; the profile
   * properties that feed them are hook.cache and hook.parameter.
   */
  private static String CACHE_RESOURCE_VALIDATOR_HOOK   = "cache";
  private static String PARAMETER_MAPPING_HOOK = "parameter";



  /**
   * Static trace location used only to record caught throwables; per-call progress messages go to
   * the debug_logger fetched inside each method.
   */
  private static Location mm_logger = SAPLogger.LOC_CONNECTION;

  /**
   * Maps a hook type key to its absolute registry path; shared by all instances and changed at run
   * time, since doEventHook adds an entry for each new event type it meets.
   */
  protected static Hashtable m_hookPaths = new Hashtable();
  static
  {
    // Build hashtable of hookTypes vs. path to them in PortalRegistry
    m_hookPaths.put(EVENT_HOOK,EVENT_HOOK);
    // The default event hooks get their own key so __getServiceName resolves the configured
    // hook.event names under /runtime/hooks/event/default rather than under a per-type path.
    m_hookPaths.put(EVENT_HOOK+"/default",EVENT_HOOK+"/default");
    m_hookPaths.put(NODE_HOOK,NODE_HOOK);
    m_hookPaths.put(COMPONENT_HOOK,COMPONENT_HOOK);
    m_hookPaths.put(RESPONSE_HOOK,RESPONSE_HOOK);
    m_hookPaths.put(DOCUMENT_HOOK,DOCUMENT_HOOK);
    m_hookPaths.put(CACHE_RESOURCE_VALIDATOR_HOOK,CACHE_RESOURCE_VALIDATOR_HOOK);
    m_hookPaths.put(PARAMETER_MAPPING_HOOK,PARAMETER_MAPPING_HOOK);
    // Second pass rewrites each value to the absolute path, e.g. key node gets
    // /runtime/hooks/node; only values of keys already present are replaced, so the key set does
    // not change while it is enumerated.
    for (Enumeration hookName = m_hookPaths.keys(); hookName.hasMoreElements(); )
    {
      String strHookName =(String) hookName.nextElement();
      String strHookPath = "/runtime/hooks/" + m_hookPaths.get(strHookName);
      m_hookPaths.put(strHookName, strHookPath);
    }
  }
  private Hashtable mm_eventHook = new Hashtable();
  /**
   * Hook names per type, fixed at construction from the profile properties; an unset property
   * yields an empty array, so the matching dispatch loop calls nothing.
   */
  private String[]  mm_responseHook;
  private String[]  mm_componentHook;
  private String[]  mm_nodeHook;
  private String[]  mm_documentHook;
  private String[]  mm_cacheHook;
  private String[]  mm_defaultEventHook;
  private String[]  mm_parameterHook;
  private IServiceProfile mm_serviceProfile;

  /**
   * All hook arrays are resolved here once, so later changes to the hook.* properties, or to the
   * registry children picked up by the "*" form, are not seen by an existing instance.
   */
  public PortalHook(IServiceContext serviceContext) {
    mm_serviceProfile   = serviceContext.getServiceProfile();
    mm_responseHook     = findHooks(RESPONSE_HOOK, mm_serviceProfile.getProperty("hook.response"));
    mm_componentHook    = findHooks(COMPONENT_HOOK, mm_serviceProfile.getProperty("hook.component"));
    mm_nodeHook         = findHooks(NODE_HOOK, mm_serviceProfile.getProperty("hook.node"));
    mm_documentHook     = findHooks(DOCUMENT_HOOK, mm_serviceProfile.getProperty("hook.document"));
    mm_cacheHook        = findHooks(CACHE_RESOURCE_VALIDATOR_HOOK, mm_serviceProfile.getProperty("hook.cache"));
    // hook.event names the default event hooks, which doEventHook runs after the type-specific
    // ones for every event regardless of its type.
    mm_defaultEventHook = findHooks(EVENT_HOOK+"/default", mm_serviceProfile.getProperty("hook.event"));
    mm_parameterHook    = findHooks(PARAMETER_MAPPING_HOOK, mm_serviceProfile.getProperty("hook.parameter"));
  }

  /**
   * Pass the request and header resources to the cache resource validator hooks.
   * Stops at the first hook returning HS_ERROR.
   */
  public HookStatus doCacheResourceValidatorHook(IPortalComponentRequest request, Vector componentHeaderResources) {

    ILogger logger = PortalRuntime.getLogger("debug_logger");
    // Checked once per call so the enter, per-hook and leave messages are written or skipped
    // together.
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"doCacheResourceValidatorHook (request, componentHeaderResources) - enter");
    }

    try {
      String         hookType     = CACHE_RESOURCE_VALIDATOR_HOOK;
      String[]       hooks        = mm_cacheHook;
      // Runs hooks in configured order; any status other than HS_ERROR lets the loop continue, so
      // a later hook can still fail the check.
      for (int i = 0; i < hooks.length; i++) {
        String               serviceName  = __getServiceName(hookType, hooks[i]);
        // A null service name means the registry holds no entry for this hook name under
        // /runtime/hooks/cache, and the hook is passed over without a message.
        if (serviceName != null) {
          // Unlike the component, node, document and response dispatchers, a failed service lookup
          // here is not caught and propagates to the caller.
          ICacheResourceValidatorHook validatorHook        = (ICacheResourceValidatorHook) PortalRuntime.getRuntimeResources().getService(serviceName);
          if (isLoginfoEnabled) {
            logger.info(this,"doCacheResourceValidatorHook (request, componentHeaderResources) - hook="+hooks[i]+" service="+serviceName);
          }
          HookStatus     status = validatorHook.doCacheResourceValidatorHook(request, componentHeaderResources);          
          if (status == HookStatus.HS_ERROR) {
            if (isLoginfoEnabled) {
              logger.info(this,"doCacheResourceValidatorHook (request, componentHeaderResources) - hook="+hooks[i]+" service="+serviceName+" - returned HS_ERROR");
            }
            // Short-circuits: hooks after the failing one are not called, though the finally block
            // still logs leave.
            return HookStatus.HS_ERROR;
          }
        }
      }
      if (isLoginfoEnabled) {
        logger.info(this,"doCacheResourceValidatorHook (request, componentHeaderResources) - HS_OK");
      }      
      return HookStatus.HS_OK;
    } finally {
      if (isLoginfoEnabled) {
        logger.info(this,"doCacheResourceValidatorHook (request, componentHeaderResources) - leave");
      }
    }
  }
  /**
   * pass the event to the event hook.
   * @param request the request to be processed.
   * @param event the event to dispatch.
   */
  public HookStatus doEventHook(IPortalComponentRequest request, IEvent event) {

    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"doEventHook(request,event) - enter");
    }
    try {

      // Set by any hook that returns HS_SKIP; the loop keeps going, so every event hook still sees
      // the event after one has asked to skip.
      boolean          skipInitialComponent = false;

      // Per-type key, e.g. an event of type click gives event/click and the registry path
      // /runtime/hooks/event/click.
      String           hookType      = EVENT_HOOK+"/"+event.getType();
      String           defaultHookType = EVENT_HOOK+"/default";

      //Generate and add to m_hookPaths - path for each new event type

      String hookPath = "/runtime/hooks/" +  hookType;
      // Must happen before __getServiceName below, which looks the path up by this key in the
      // shared table; two callers racing here both put the same value.
      if (!m_hookPaths.containsKey(hookType)) {
        m_hookPaths.put(hookType, hookPath);
      }

      PortalRegistry     registry     = (PortalRegistry) PortalRegistry.getInstance();
      // A null shortcut is taken to mean the per-type context does not exist yet in the registry.
      MemoryHierarchicalContext    shortcut     = registry.getShortcut(hookPath);

      String[]         hooks         = null;
      
      if(shortcut==null)
      {
        // Creates the context so later calls for this event type find it; a NamingException is
        // only traced at INFO, and either way this call proceeds with no type-specific hooks.
        try { registry.createSubcontext(hookPath);
        }
        catch(NamingException ne) {
          mm_logger.traceThrowableT(Severity.INFO,"failed to create subcontext "+hookPath+" in PortalRegistry",ne);
        }
        hooks=new String[0];
      }
      else
      {
         // Per-type names are re-read from the registry on every event, so hooks registered at run
         // time take effect without rebuilding this object.
         hooks = registry.getChildNames(hookPath);
      }

      // One index walks two arrays: with 2 type hooks and 3 defaults, i=0..1 picks hooks[0..1]
      // under event/click and i=2..4 picks mm_defaultEventHook[0..2] under event/default, so
      // type-specific hooks run first.
      for (int i = 0; i < mm_defaultEventHook.length+hooks.length; i++) {
        String serviceName = null;
        String currentHookType = null;
        String currentHookName = null;
        if (i < hooks.length) {
          currentHookType = hookType;
          currentHookName = hooks[i];
          serviceName = __getServiceName(hookType, currentHookName);
        }
        else {
          currentHookType = defaultHookType;
          currentHookName = mm_defaultEventHook[i-hooks.length];
          serviceName = __getServiceName(defaultHookType, currentHookName);
        }
        if (serviceName != null) {
          // No try/catch here: a lookup failure or an exception from a hook aborts the remaining
          // event hooks and reaches the caller.
          IEventHook           eventHook    = (IEventHook) PortalRuntime.getRuntimeResources().getService(serviceName);
          if (isLoginfoEnabled) {
            logger.info(this,"doEventHook(request,event) - hook= "+currentHookName+" service="+serviceName);
          }
          HookStatus           status       = eventHook.doEventHook(request, event);
          if (status == HookStatus.HS_SKIP) {
            if (isLoginfoEnabled) {
              logger.info(this,"doEventHook(request,event) - hook= "+currentHookName+" service="+serviceName+" - returned HS_SKIP");
            }
            skipInitialComponent = true;
          }
        }
      }
      if (skipInitialComponent) {
        if (isLoginfoEnabled) {
          logger.info(this,"doEventHook(request,event) - HS_SKIP");
        }
        return HookStatus.HS_SKIP;
      }
      if (isLoginfoEnabled) {
        logger.info(this,"doEventHook(request,event) - HS_OK");
      }
      return HookStatus.HS_OK;
    } finally {
      if (isLoginfoEnabled) {
        logger.info(this,"doEventHook(request,event) - leave");
      }
    }
  }

  /**
   * Pass the request and response to the component hook.
   * @param request the request to be processed by the component.
   * @param response the response generated by the component.
   */
  public HookStatus doComponentHook(IPortalComponentRequest request, IPortalComponentResponse response) {

    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"doComponentHook (request, response) - enter");
    }
    try
    {        
        // Collects a skip request without stopping, so all component hooks still run; the combined
        // result is HS_SKIP if at least one of them asked for it.
        boolean          skipInitialComponent = false;
        String           hookType     = COMPONENT_HOOK;
        String[]         hooks        = mm_componentHook;
        for (int i = 0; i < hooks.length; i++)
        {                
          String         serviceName  = __getServiceName(hookType, hooks[i]);                
          if (serviceName != null)
            {                    
              IComponentHook componentHook = null;
              // Only the service lookup is guarded: a failure is traced as a warning and this hook
              // is skipped, while an exception thrown by the hook's own doComponentHook still
              // propagates.
              try
              {
                componentHook = (IComponentHook) PortalRuntime.getRuntimeResources().getService(serviceName);
              }
              catch (Exception ex)
              {
                mm_logger.traceThrowableT(Severity.WARNING,"Exception caught during component hook retrieval. service name was " + serviceName,ex);                        
              }
              if (componentHook != null)                    
              {
                if (isLoginfoEnabled) {
                  logger.info(this,"doComponentHook (request, response) - hook="+hooks[i]+" service="+serviceName);
                }
                HookStatus status = componentHook.doComponentHook(request, response);    
                if (status == HookStatus.HS_SKIP) 
                {
                  if (isLoginfoEnabled) {
                    logger.info(this,"doComponentHook (request, response) - hook="+hooks[i]+" service="+serviceName+" - returned HS_SKIP");
                  }
                  skipInitialComponent = true;
                }                        
              }
            }
        }
        if (skipInitialComponent) 
        {
          if (isLoginfoEnabled) {
            logger.info(this,"doComponentHook (request, response) - HS_SKIP");
          }
          return HookStatus.HS_SKIP;
        }
        if (isLoginfoEnabled) {
          logger.info(this,"doComponentHook (request, response) - HS_OK");
        }
        return HookStatus.HS_OK;
    } 
    finally {
      if (isLoginfoEnabled) {
        logger.info(this,"doComponentHook (request, response) - leave");
      }
    }
  }

  /**
   * Pass the request and node to the node hook.
   * @param request the request to be processed by the node.
   * @param node the node retrieved.
   */
  public HookStatus doNodeHook(IPortalComponentRequest request, IComponentNode node) throws HookException {

    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"doNodeHook(request, node) - enter");
    }
    try
    {
        boolean          skipInitialComponent = false;
        String           hookType     = NODE_HOOK;
        String[]         hooks        = mm_nodeHook;
        // Same pattern as doComponentHook: each configured node hook is called in order, lookup
        // failures are traced and skipped, and any HS_SKIP turns the final result into HS_SKIP.
        for (int i = 0; i < hooks.length; i++) {
          String         serviceName  = __getServiceName(hookType, hooks[i]);
          if (serviceName != null)
          {
            INodeHook nodeHook = null;
            try
            {
              nodeHook = (INodeHook) PortalRuntime.getRuntimeResources().getService(serviceName);
            }
            catch (Exception ex)
            {
              mm_logger.traceThrowableT(Severity.WARNING,"Exception caught during node hook retrieval. service name was " + serviceName,ex);                                                                                                                       
            }
            if (nodeHook != null)
            {
              if (isLoginfoEnabled) {
                logger.info(this,"doNodeHook (request, node) - hook="+hooks[i]+" service="+serviceName);
              }
              // A HookException from a node hook is not caught here; it leaves through the throws
              // clause and ends the loop early.
              HookStatus status = nodeHook.doNodeHook(request, node);
              if (status == HookStatus.HS_SKIP) 
              {
                if (isLoginfoEnabled) {
                  logger.info(this,"doNodeHook (request, node) - hook="+hooks[i]+" service="+serviceName+" - returned HS_SKIP");
                }
                skipInitialComponent = true;
              }
            }
          }
        }
        if (skipInitialComponent) {
          if (isLoginfoEnabled) {
            logger.info(this,"doNodeHook (request, node) - HS_SKIP");
          }
          return HookStatus.HS_SKIP;
        }
        if (isLoginfoEnabled) {
          logger.info(this,"doNodeHook (request, node) - HS_OK");
        }
        return HookStatus.HS_OK;
    } 
    finally {
      if (isLoginfoEnabled) {
        logger.info(this,"doNodeHook(request, node) - leave");
      }
    }
  }

  /**
   * Pass the service context to the hook to perform additional operations.
   * @param request the request currently being processed.
   * @param context the context to be manipulated.
   */
  public HookStatus doNodeHook(IPortalComponentRequest request, IPortalComponentContext context) throws HookException {

    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"doNodeHook(request, context) - enter");
    }
    try
    {
        boolean          skipInitialComponent = false;

        // This overload shares the hook.node names and registry path with the overload above; only
        // the argument handed to each hook differs.
        String           hookType     = NODE_HOOK;
        String[]         hooks        = mm_nodeHook;
        for (int i = 0; i < hooks.length; i++)
        {
          String         serviceName  = __getServiceName(hookType, hooks[i]);
          if (serviceName != null)
          {                
            INodeHook nodeHook = null;
            try
            {
              nodeHook = (INodeHook) PortalRuntime.getRuntimeResources().getService(serviceName);
            }
            catch (Exception ex)
            {
              mm_logger.traceThrowableT(Severity.WARNING,"Exception caught during node hook retrieval. service name was " + serviceName,ex);                                                                                                                       
            }
            if (nodeHook != null) 
            {
              if (isLoginfoEnabled) {
                logger.info(this,"doNodeHook(request, context) - hook="+hooks[i]+" service="+serviceName);
              }
              // Every hook receives the same context reference, so a change one hook makes to it
              // is visible to the hooks called after it.
              HookStatus status = nodeHook.doNodeHook(request, context);
              if (status == HookStatus.HS_SKIP) {
                if (isLoginfoEnabled) {
                  logger.info(this,"doNodeHook(request, context) - hook="+hooks[i]+" service="+serviceName+" - returned HS_SKIP");
                }
                skipInitialComponent = true;
              }
            }
          }
        }
        if (skipInitialComponent) {
          if (isLoginfoEnabled) {
            logger.info(this,"doNodeHook(request, context) - HS_SKIP");
          }
          return HookStatus.HS_SKIP;
        }
        if (isLoginfoEnabled) {
          logger.info(this,"doNodeHook(request, context) - HS_OK");
        }
        return HookStatus.HS_OK;
    } 
    finally {
      if (isLoginfoEnabled) {
        logger.info(this,"doNodeHook(request, context) - leave");
      }
    }
  }

  /**
   * Pass the request/response to the response hook.
   * @param request the request being processed.
   * @param response the current response.
   * @return the first alternate response returned by a hook, otherwise the given response.
   */
  public IPortalComponentResponse getResponseHook(IPortalComponentRequest request, IPortalComponentResponse response) {

    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"getResponseHook(request,response) - enter");
    }
    try {
      String         hookType     = RESPONSE_HOOK;
      String[]       hooks        = mm_responseHook;
      // The first hook that hands back a different response wins, and the remaining hooks are not
      // consulted.
      for (int i = 0; i < hooks.length; i++) {
        String         serviceName  = __getServiceName(hookType, hooks[i]);                          
        if (serviceName != null)
        {
          IResponseHook          hook         = null;
          try
          {
              hook         = (IResponseHook) PortalRuntime.getRuntimeResources().getService(serviceName);
          }
          catch (Exception e)
          {
            mm_logger.traceThrowableT(Severity.WARNING,"Exception caught during node hook retrieval. service name was " + serviceName, e);                                                         
          }
          if (hook != null)
          {
            if (isLoginfoEnabled) {
              logger.info(this,"getResponseHook(request, response) - hook="+hooks[i]+" service="+serviceName);
            }
            IPortalComponentResponse altResponse = hook.getResponseHook(request, response);
            // Compares by reference: a hook returning null or the very response it was given
            // counts as no replacement, e.g. with A returning response and B returning R2, the
            // method returns R2 and never calls C.
            if (altResponse != null && (altResponse!=response)) 
            {
              if (isLoginfoEnabled) {
                logger.info(this,"getResponseHook(request, response) - hook="+hooks[i]+" service="+serviceName+" - returned alternate response : "+altResponse);
              }
              return altResponse;
            }
          }
        }
      }
      // Reached when no hook replaced the response, including when no response hooks are
      // configured.
      return response;
    } 
    finally {
      if (isLoginfoEnabled) {
        logger.info(this,"getResponseHook(request,response) - leave");
      }
    }
  }

  /**
   * Notify all response hooks that the response is done.
   * @param request the request being processed.
   * @param response the current response.
   */
  public void responseHookDone(IPortalComponentRequest request, IPortalComponentResponse response) 
  {
    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"responseHookDone(request,response) - enter");
    }
    try 
    {
        String         hookType     = RESPONSE_HOOK;
        String[]       hooks        = mm_responseHook;
        for (int i = 0; i < hooks.length; i++) {
          String   serviceName  = __getServiceName(hookType, hooks[i]);
          if (serviceName != null) 
          {
            // This outer catch wraps the hook call itself, so a failing hook is traced and the
            // remaining hooks are still notified; unlike getResponseHook, the loop never stops
            // early.
            try
            {
              IResponseHook responseHook = null;
              try
              {
                  responseHook = (IResponseHook) PortalRuntime.getRuntimeResources().getService(serviceName);
              }
              catch (Exception e)
              {
                mm_logger.traceThrowableT(Severity.WARNING,"Exception caught during response hook retrieval. service name was " + serviceName, e);                                                         
              }
              if (responseHook!=null)
              {
                if (isLoginfoEnabled) {
                  logger.info(this,"responseHookDone(request, response) - hook="+hooks[i]+" service="+serviceName);
                }
                // Called on each configured response hook, whichever one, if any, supplied the
                // response in getResponseHook.
                responseHook.responseHookDone(request, response);
              }
            }
            catch (Exception ex)
            {
              mm_logger.traceThrowableT(Severity.WARNING,"Exception caught method responseHookDone." + serviceName, ex);                                                         
            }
          }
        }
    } 
    finally {
      if (isLoginfoEnabled) {
        logger.info(this,"responseHookDone(request,response) - leave");
      }
    }
  }

  /**
   * Pass the request/response to all the document hooks.
   *
   * @param documentPosition the position of the document being built
   * @param request the request being processed.
   * @param response the current response.
   * @return HookStatus.HS_SKIP if any document hook returned HS_SKIP, otherwise HookStatus.HS_OK.
   */
  public HookStatus doDocumentHook(int documentPosition, IPortalComponentRequest request, IPortalComponentResponse response) {
    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"doDocumentHook( documentPosition, request,response) - enter");
    }
    try {
      // Same skip-collecting rule as the component hooks; documentPosition is passed unchanged to
      // each hook and appears in the trace lines.
      boolean skipInitialComponent = false;
      String hookType = DOCUMENT_HOOK;
      String[] hooks = mm_documentHook;
      for (int i = 0; i < hooks.length; i++) {
        String serviceName = __getServiceName(hookType, hooks[i]);
        if (serviceName != null) {
          IDocumentHook documentHook = null;
          try {
            documentHook = (IDocumentHook) PortalRuntime.getRuntimeResources().getService(serviceName);
          }
          catch (Exception e) {
            mm_logger
                .traceThrowableT(Severity.WARNING, "Exception caught during document hook retrieval. service name was " +
                ""+serviceName,e);
          }
          if (documentHook != null) {
            if (isLoginfoEnabled) {
              logger.info(this,"doDocumentHook(documentPosition, request, response) - "+documentPosition+"/"+serviceName);
            }
            HookStatus status = documentHook.doDocumentHook(documentPosition, request, response);
            if (status == HookStatus.HS_SKIP) {
              if (isLoginfoEnabled) {
                logger.info(this,"doDocumentHook(documentPosition, request, response) - "+documentPosition+"/"+serviceName+" - returned HS_SKIP");
              }
              skipInitialComponent = true;
            }
          }
        }
      }
      if (skipInitialComponent) {
        if (isLoginfoEnabled) {
          logger.info(this,"doDocumentHook(documentPosition, request, response) - HS_SKIP");
        }
        return HookStatus.HS_SKIP;
      }
      if (isLoginfoEnabled) {
        logger.info(this,"doDocumentHook(documentPosition, request, response) - HS_OK");
      }
      return HookStatus.HS_OK;
    } finally {
      if (isLoginfoEnabled) {
        logger.info(this,"doDocumentHook(documentPosition, request, response) - leave");
      }
    }
  }

  /**
   * Split the comma separated hook string into an array. A single "*"
   * selects all hooks of the type registered in the PortalRegistry.
   * @param hookType the type of hook.
   * @param hookString the hook string to be transformed.
   * @return a String[] with the hooks.
   */
  private String[] findHooks(String hookType, String hookString) {
    // Stays empty when the property is unset, so a missing hook.* entry disables that hook type.
    String[] allHooks = new String[0];
    if (hookString != null) {
      // Split on commas, so hook.node=a,b gives the names a and b; each is later resolved to a
      // service by __getServiceName.
      allHooks = StringUtils.tokenize(hookString, ',');
      // Only a lone * is expanded; a list such as a,* has two tokens and keeps * as a literal hook
      // name.
      if (allHooks.length==1 && allHooks[0].equalsIgnoreCase("*"))
        allHooks=findRegistryHooks(hookType);
    }
    return allHooks;
  }
  /**
   * All hooks from PortalRegistry.
   * @param hookType the hook being executed.
   * @return a String[] with hooks from PortalRegistry
   */
  private String[] findRegistryHooks(String hookType) {

    {
      PortalRegistry     registry     = (PortalRegistry) PortalRegistry.getInstance();      
      // Lists the child names under runtime/hooks/ plus the type; called only from findHooks, so
      // for event/default this yields the names found at construction time.
      return registry.getChildNames("runtime/hooks/" +  hookType);
    }

  }
  /**
   * Not implemented.
   * @return type
   */
  public HookType getType() {
    throw new UnsupportedOperationException("Method getType() not yet implemented.");
  }
  /**
   * Retrieve the hook service name from the PortalRegistry.
   * @param hookType the type of hook to use.
   * @param hookName the name of the actual hook.
   * @return the service name to use.
   */
  private String __getServiceName(String hookType, String hookName) {

    // Find the registry path for this hook type
    String hookPath = (String) m_hookPaths.get(hookType);   
    // hookType must already be a key of m_hookPaths; doEventHook adds new event types before
    // resolving them here.
    PortalRegistry   registry =  (PortalRegistry)PortalRegistry.getInstance();
    // The registry object stored under the hook name at that path is the service name as a String;
    // a null return tells every caller to skip the hook.
    return  (String)registry.getObject(hookPath,hookName);
  }

  public boolean isMappingNeeded(String key, IPortalComponentRequest request) {
    // The dispatcher answers getParameter itself by asking each hook in turn, so callers must not
    // ask it whether mapping is needed; this always throws.
    throw new IllegalStateException("isMappingNeeded should not be called directly on PortalHook");
  }

  /**
   * Returns the value from the first parameter mapping hook that claims the key, or the request's
   * own parameter when none does.
   */
  public String getParameter(String key, IPortalComponentRequest request) {


    ILogger logger = PortalRuntime.getLogger("debug_logger");
    boolean isLoginfoEnabled   = LogUtils.isAllowLevelInfo(logger);

    if (isLoginfoEnabled) {
      logger.info(this,"getParameter (key, request) - enter");
    }

    try
    {
      String         hookType = PARAMETER_MAPPING_HOOK;
      String[]       hooks        = mm_parameterHook;

      // each parameter mapping can check if it wants to intercept this request

      for (int i = 0; i < hooks.length; i++)
      {

        String         serviceName  = __getServiceName(hookType, hooks[i]);
        if (serviceName != null)
        {
            // A failed lookup is not caught here and propagates to the caller, unlike the guarded
            // lookups of the component and node hooks.
            IParameterMappingHook  parameterHook = (IParameterMappingHook) PortalRuntime.getRuntimeResources().getService(serviceName);
            if (isLoginfoEnabled) {
              logger.info(this,"getParameter (key, request) - hook="+hooks[i]+" service="+serviceName);
            }
            // The first hook to claim the key decides: its result is returned even if null, and
            // later hooks are not asked.
            if (parameterHook.isMappingNeeded(key, request))
            {
              String result    = parameterHook.getParameter(key, request);
                if (isLoginfoEnabled) {
                logger.info(this,"getParameter (key, request) - hook="+hooks[i]+" service="+serviceName+" - returned "+result);
                }
                return result;
            }
        }
      }
      if (isLoginfoEnabled) {
        logger.info(this,"getParameter (key, request) - returned null");
      }
      // Fallback when no hook claims the key, including when no parameter hooks are configured.
      return request.getParameter(key);
    }
    finally {
      if (isLoginfoEnabled) {
        logger.info(this,"getParameter (key, request) - leave");
      }
    }
  }
}
