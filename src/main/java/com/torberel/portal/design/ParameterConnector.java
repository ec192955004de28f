/*
 * Links every parameter of a design part to its ancestors. connect walks each browser section and
 * each of its parameters and resolves every remaining ParameterReference, either inside the same
 * browser section or through the parameter pool kernel. It then links both directions: the
 * ancestor records the parameter as a descendant for this design part, and the parameter swaps its
 * reference for the ancestor object. Failures while linking are logged and the walk continues. An
 * unresolvable reference, or a parameter that is not a LinkableGenericDesignParameter, aborts the
 * run with PortalDesignpartException. Each parameter is marked connected at the end of its turn.
 */
package com.torberel.portal.design;

import com.torberel.portal.design.designpart.DesignPart;
import com.torberel.portal.design.designpart.ParameterReference;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.parametercontainer.BrowserSection;
import com.torberel.portal.design.parametercontainer.ParameterIsAlreayContainedException;

public class ParameterConnector {
    /**
     * Receives every error report below except unresolved pool references, which go to the
     * "migrationLog" logger.
     */
    private ILogger initializationLogger = LogManager.getLogger("initializationLogger");
    
    public boolean connect(CssDeclarationParameterPoolKernel cssDeclParamPoolKernel, DesignPart tp) {
        // Never set to false, so connect returns true whenever it returns normally; problems
        // surface as exceptions or log entries.
        boolean success = true;
        // A local class that holds the pool kernel and the design part id, so each lookup passes
        // only the reference and the browser section.
        class AncestorResolver {
            CssDeclarationParameterPoolKernel cssDeclParamPoolKernel;
            String            designPartId;

            AncestorResolver(CssDeclarationParameterPoolKernel cssDeclParamPoolKernel, String designPartId) {
                this.cssDeclParamPoolKernel = cssDeclParamPoolKernel;
                this.designPartId = designPartId;
            }

            LinkableGenericDesignParameter getAncestor(LinkableGenericDesignParameter currentParameter, ParameterReference ancestorReference, BrowserSection bs) {
                LinkableGenericDesignParameter ancestor = null;
                // type 2: reference within the design part, type 1: reference into the parameter pool
                if (ancestorReference.getType() == ParameterReference.DESIGN_PART) {
                    // Searches only the current browser section, so a design-part reference cannot
                    // reach a parameter of another browser section.
                    ancestor = (LinkableGenericDesignParameter) bs.getParameterById(ancestorReference.getParameterId(), true);
                    if (ancestor == null) {
                        initializationLogger.error(new StringBuffer().append("DesignPart reference to parameter \"")
                                                   .append(ancestorReference.getParameterId()).append("\" could not resolved.").toString());
                    }
                } else if (ancestorReference.getType() == ParameterReference.DESIGN) {
                    // The pool lookup uses the current section's browser descriptor, so the
                    // ancestor comes from that browser's entries in the pool.
                    ancestor = cssDeclParamPoolKernel.getParameter(bs.getBrowserDescriptor(), ancestorReference.getParameterId(), true);
                    if (ancestor == null) {
                        LogManager.getLogger("migrationLog").error(new StringBuffer().append("Parameter pool reference to parameter \"")
                                                                   .append(ancestorReference.getParameterId()).append("\" could not resolved.").toString());
                    }
                } else {
                    // Any other reference type is logged and yields null, which makes connect
                    // throw.
                    initializationLogger.error(new StringBuffer().append("Parameter reference of type UNSPECIFIED detected (DesignPart: ").append(
                                                  designPartId).append(", BrowserSection: ").append(bs.getBrowserDescriptor().getId()).append(", Parameter: ").append(ancestorReference.
                                                  getParameterId()).append(").").toString());
                }
                // Returns null in every failure case; the caller turns null into a
                // PortalDesignpartException.
                return ancestor;
            }
        }
        AncestorResolver ancestorResolver = new AncestorResolver(cssDeclParamPoolKernel, tp.getId());

        // walk through each parameter and connect it to the design part
        LinkableGenericDesignParameter currentParameter;
        LinkableGenericDesignParameter ancestor;
        GenericDesignParameter[] parameters;
        ParameterReference[] ancestorReferences;
        ParameterReference[] aRefs;
        BrowserSection[] browserSections = tp.getBrowserSections();
        for (int k = 0; k < browserSections.length; k++) {
            parameters = browserSections[k].getParameters(true);
            for (int i = 0; i < parameters.length; i++) {
                try {
                    // A parameter of any other class throws ClassCastException here; it is caught
                    // at the end of the loop and rethrown as PortalDesignpartException, which ends
                    // the whole connect call.
                    currentParameter = (LinkableGenericDesignParameter) parameters[i];
                    // Only references that are still unresolved are fetched, so ancestors that are
                    // already connected are not linked again.
                    ancestorReferences = currentParameter.getAncestorsReferences();
                    for (int j = 0; j < ancestorReferences.length; j++) {
                        ancestor = ancestorResolver.getAncestor(currentParameter, ancestorReferences[j], browserSections[k]);
                        if (ancestor == null) {
                            // Thrown outside the inner try blocks, so it stops the whole run
                            // instead of being logged and skipped.
                            throw new PortalDesignpartException(new StringBuffer().append("Unable to connect parameter: \"").append(parameters[
                                                                                        i].getId()).append("\", browserSection: ").append(browserSections[k].getBrowserDescriptor().getId())
                                                                .append(" parameterId: ").append(ancestorReferences[j].getParameterId()).append(". Designpart was : \"").append(
                                                                tp.getId()).append("\". Ancestor not found.").toString());
                        }
                        try {
                            try {
                                // The descendant side is linked first so that, if the ancestor
                                // side fails next, this link can be undone with deleteDescendant.
                                ancestor.appendDescendant(browserSections[k].getBrowserDescriptor(), tp.getId(), (LinkableGenericDesignParameter) parameters[i]);

                            } catch (PortalDesignException ex) {
                                initializationLogger.error(new StringBuffer().append("Ancestor \"").append(ancestor.getId()).append(
                                        "\" doesn't accept descendant \"").append(parameters[i].getId()).append("\": ").append(ex.getMessage()).
                                                           toString());
                                // Rethrown to the outer handler, which logs again and moves on to
                                // the next reference.
                                throw ex;
                            }
                            
                            try {
                                ((LinkableGenericDesignParameter)parameters[i]).appendAncestorDuringInitialization(ancestor);
                            } catch (ParameterIsAlreayContainedException ex) {
                                // An ancestor that is already resolved is only logged; the
                                // descendant link made just above is kept.
                                initializationLogger.error(new StringBuffer()
                                                           .append("Descendant \"").append(parameters[i].getId()).append(
                                        "\" doesn't accept ancestor \"").append(ancestor.getId()).append(": ").append(ex.
                                                           getMessage())
                                                           .toString());
                            } catch (PortalDesignException ex) {
                                initializationLogger.error(new StringBuffer()
                                                           .append("Descendant \"").append(parameters[i].getId()).append(
                                        "\" doesn't accept ancestor \"").append(ancestor.getId()).append(": ").append(ex.
                                                           getMessage())
                                                           .toString());
                                // Rolls back the descendant link made above. If the rollback
                                // fails, a new exception reports that failure in place of the
                                // original one.
                                if (!ancestor.deleteDescendant(browserSections[k].getBrowserDescriptor(), tp.getId(), (LinkableGenericDesignParameter) parameters[i])) {
                                    throw new PortalDesignException(new StringBuffer()
                                                                    .append("Unable to delete descendant \"").append(parameters[i].getId())
                                        .append("\" from ancestor \"").append(ancestor.getId()).append("\".").toString());
                                }
                                // Every exception from this branch ends in the handler below,
                                // which logs it, so the loop continues with the next reference.
                                throw ex;
                            }
                        } catch (PortalDesignException ex) {
                            // Each linking failure is logged and swallowed here, so one bad link
                            // does not stop the remaining references or parameters.
                            initializationLogger.error(new StringBuffer()
                                                       .append("PortalDesignException caught during connecting parameters: ").append(
                                    ex.getMessage()).toString());
                        }
                    }
                    // A second check after the loop: references that failed to link above are
                    // still present and are logged with their ids.
                    aRefs = currentParameter.getAncestorsReferences();
                    if (aRefs.length > 0) {
                        StringBuffer sb = new StringBuffer(256);
                        sb.append("LinkableGenericDesignParameter \"");
                        sb.append(currentParameter.getId());
                        sb.append(
                            new StringBuffer().append(
                                    "\" contains ParameterReferences after connecting this parameter. BrowserSection is \"")
                                    .append(browserSections[k].getBrowserDescriptor().getId()).append("\". Designpart is \"").append(
                                    tp.getId()).append("\". [ParameterReferences are: ").toString());
                        for (int j = 0; j < aRefs.length; j++) {
                            sb.append(aRefs[j].getParameterId());
                        }
                        sb.append("]");
                        this.initializationLogger.error(sb.toString());
                    }
                    // Called even when references remain, so a later getAncestors on this
                    // parameter fails with a PortalDesignException listing those entries.
                    currentParameter.setConnected();
                } catch (ClassCastException ex) {
                    // Converts the error to PortalDesignpartException, abandoning the remaining
                    // sections and parameters.
                    throw new PortalDesignpartException(new StringBuffer()
                                                        .append("ClassCastException caught during connection parameters:").append(
                            ex.getMessage()).toString());
                }
            }

        }
        return success;
    }
}
