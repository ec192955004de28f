/*
 * Gives a design parameter two-way links: an ordered list of ancestors it builds on and, for each
 * design part, a container of descendants that build on it. Ancestors start as ParameterReference
 * entries added by appendAncestor(type, id). ParameterConnector later swaps each reference in
 * place for the resolved object through appendAncestorDuringInitialization, registers this
 * parameter as that ancestor's descendant, and then calls setConnected. The connected flag
 * separates the two phases: references are stored only before it is set, and getAncestors returns
 * null until it is set. appendDescendant and appendAncestor(ancestor, index) accept only
 * IPortalCssDeclarationItem, IPortalCssDeclarationParameter or IPortalCssDeclarationSequence
 * objects.
 */
package com.torberel.portal.design;

import com.torberel.portal.design.designpart.ParameterReference;
import com.torberel.portal.design.parametercontainer.ParameterContainer;
import com.torberel.portal.design.parametercontainer.ParameterIsAlreayContainedException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * PortalCSS parameter base object. Abstract base object  for parameters of type
 * "PortalCSSDecl...". Managewment of ancestors/descendants.
 */

public abstract class LinkableGenericDesignParameter extends GenericDesignParameter {    
    /**
     * ancestors of this object. Needed to bind to the GenericParameters.
     */
    private Ancestors ancestors = new Ancestors();
    /**
     * Holds one ParameterContainer per design part id, created when the first descendant is added
     * for that part.
     */
    private Descendants descendants = new Descendants();

    protected LinkableGenericDesignParameter (IBrowserDescriptor browser, String id){
        super(browser, id);
    }

    /**
     * Passing true puts the parameter straight into the connected phase: appendAncestor(type, id)
     * then stores nothing, and getAncestors works at once.
     */
    protected LinkableGenericDesignParameter(IBrowserDescriptor browser, String id, boolean connected){
        super(browser, id);
        this.ancestors.setConnected(connected);
    }

    /**
     * Returns false without storing anything when the descendant is none of the three declaration
     * types; otherwise returns the container's addParameter result.
     */
    public boolean appendDescendant(IBrowserDescriptor browserDescriptor, String designPartId, LinkableGenericDesignParameter descendant){
        return descendants.addDescendant(browserDescriptor, designPartId, descendant);
    }
    /**
     * Returns false when no descendant was ever added under this design part id.
     */
    public boolean deleteDescendant(IBrowserDescriptor browserDescriptor, String designPartId, LinkableGenericDesignParameter desc) {
        return descendants.deleteDescendant(browserDescriptor, designPartId, desc);
    }
    public GenericDesignParameter[]getDescendants(IBrowserDescriptor browserDescriptor, String designPartId){
        return descendants.getDescendants(browserDescriptor, designPartId);
    }
    /**
     * Collects descendants from every design part in the iteration order of a HashMap, so the
     * order between parts is not fixed.
     */
    public GenericDesignParameter[] getAllDescendants(){
        return descendants.getAllDescendants();
    }    
    /**
     * Has an effect only before setConnected; afterwards it stores nothing and returns false.
     * Throws ParameterIsAlreayContainedException if the id is already in this parameter's ancestor
     * index.
     */
    public boolean appendAncestor(short type, String parameterId){
        return this.ancestors.appendAncestor(type, parameterId);
    }
    /**
     * adding an ancestor at a given index position to the descendants collection.
     * @param ancestor      ancestor of this descendant.
     * @param index         index at which position the ancestor shall
     *                      be incorporated.
     * @return              true if ancestor was added sccessfully.
     */
    public boolean appendAncestor(LinkableGenericDesignParameter ancestor, int index){
        return this.ancestors.appendAncestor(ancestor, index);
    }

    
    /**
     * Method should be used while initialization and connecting of parameter.
     * It replaces the ancestor's reference to the Object itself.
     *
     * @param ancestor ancestor replacing its reference.
     * @return true if the reference was replaced.
     */
    boolean appendAncestorDuringInitialization(LinkableGenericDesignParameter ancestor){
        return this.ancestors.appendAncestorDuringInitialization(ancestor);
    }
    /**
     * Empties that design part's container but keeps the container in the map; an unknown design
     * part id does nothing.
     */
    public void deleteAllDescendants(String designpartId){
        descendants.deleteAllDescendants(designpartId);
    }
    /**
     * removes the ancestor from the ancestors collection
     * @param anchestor ancestor to be removed
     * @return          true if ancestor was removed successfully.
     */
    public boolean deleteAnchestor(LinkableGenericDesignParameter anchestor){
        return this.ancestors.deleteAnchestor(anchestor);
    }

    /**
     * Useful when initializing the parameter.
     *
     * @return the ancestors which are still held as references
     */
    ParameterReference[] getAncestorsReferences(){
        return this.ancestors.getAncestorsReferences();
    }

    /**
     * Returns null until setConnected has been called.
     */
    public LinkableGenericDesignParameter[] getAncestors(){
        return this.ancestors.getAncestors();
    }
    
    /**
     * Returns null both for unknown ids and for ids that are still held only as references.
     */
    public LinkableGenericDesignParameter getAncestor(String ancestorId) {
      return this.ancestors.getAncestor(ancestorId);
    }
    
    /** Signify that all ancestors have been replaced by the actual
     * objects they refer to.
     */
    public void setConnected(){
        // One-way: no shown method sets the flag back to false.
        this.ancestors.setConnected(true);
    }
    
    /**
     * Read-only lookups call getParameterContainer with create set to false, so reading never adds
     * empty containers to the map.
     */
    private class Descendants {
        final Map pContainers = new HashMap(32);

        /**
         * When create is true and no container exists, a new one is stored and then fetched again
         * by a recursive call with create set to false, which returns the container just stored.
         */
        private ParameterContainer getParameterContainer(String designPartId, boolean create) {
            ParameterContainer result = (ParameterContainer) pContainers.get(designPartId);
            if ((null == result) && create) {
                // The label only names the container; it is built from this parameter's id and the
                // design part id.
                pContainers.put(designPartId, new ParameterContainer(
                    new StringBuffer(128).append("DESCENDENDS OF PARAMETER ")
                        .append(LinkableGenericDesignParameter.this.getId())
                        .append(" FOR DESIGNPART ").append(designPartId).toString()));
                result = getParameterContainer(designPartId, false);
            }
            return result;
        }

        /**
         * The three instanceof checks act as an OR. A parameter that implements none of the
         * interfaces is rejected with false, and no container is created for it.
         */
        boolean addDescendant(IBrowserDescriptor browserDescriptor, String designPartId, LinkableGenericDesignParameter descendant) {
            boolean insert = false;
            if (descendant instanceof IPortalCssDeclarationItem){
                insert = true;
            }
            if (descendant instanceof IPortalCssDeclarationParameter){
                insert = true;
            }
            if (descendant instanceof IPortalCssDeclarationSequence){
                insert = true;
            }
            if (insert){
                return getParameterContainer(designPartId, true).addParameter(descendant);
            }
            return false;
        }
        boolean deleteDescendant(IBrowserDescriptor browserDescriptor, String designPartId, LinkableGenericDesignParameter descendant) {
            ParameterContainer parameterContainer = getParameterContainer(designPartId, false);
            // A missing container means nothing was ever added for that part, which is reported as
            // false.
            return null == parameterContainer ? false : parameterContainer.deleteParameter(descendant);
        }
        
        GenericDesignParameter[] getDescendants(IBrowserDescriptor browserDescriptor, String designPartId){
            ParameterContainer pContainer = this.getParameterContainer(designPartId, false);
            // An unknown design part yields an empty array, never null.
            if (pContainer==null)
                return new GenericDesignParameter[]{}; // no binding is needed to the specified referer.
            return pContainer.getParameters(browserDescriptor, false);
        }
     
        public void deleteAllDescendants(String designpartId){
            ParameterContainer pContainer = this.getParameterContainer(designpartId, false);
            if (pContainer != null) {
                pContainer.clear();
            }
        }

        /**
         * Copies each container's getAllParameters result into one Vector, then into an array of
         * exactly the right size.
         */
        public GenericDesignParameter[] getAllDescendants(){
            Vector allParameters = new Vector(128);
            Iterator it = pContainers.values().iterator();
            GenericDesignParameter[] params;
            ParameterContainer parameterContainer;
            for (;it.hasNext(); ) {
                parameterContainer = (ParameterContainer) it.next();
                params = parameterContainer.getAllParameters();
                for (int i = 0; i < params.length; i++) {
                    allParameters.add(params[i]);
                }
            }
            allParameters.trimToSize();
            GenericDesignParameter[] result = new GenericDesignParameter[allParameters.size()];
            allParameters.toArray(result);
            return result;
        }
    }            

    /**
     * The Vector keeps ancestors in insertion order and holds ParameterReference entries until
     * they are resolved, then LinkableGenericDesignParameter entries. ancestorIndex maps the same
     * ids to those entries for lookup by id.
     */
    private class Ancestors {
        private Vector ancestors = new Vector(8);
        private Hashtable ancestorIndex = new Hashtable(8);
        /**
         * False while references may still be added; once set to true it stays true.
         */
        private boolean connected = false;

        boolean appendAncestor(short type, String parameterId) {
            if (!this.connected) {
                ParameterReference ancestorRef = new ParameterReference(type, parameterId);
                // ancestorIndex holds both references and resolved ancestors, so a duplicate id
                // throws in either case.
                if (this.ancestorIndex.get(ancestorRef.getParameterId())!=null) {
                    throw new ParameterIsAlreayContainedException(new StringBuffer()
                        .append("Parameter \"").append(ancestorRef.getParameterId())
                        .append("\" is already contained within parameter \"")
                        .append(LinkableGenericDesignParameter.this.getId())
                        .append("\".").toString());
                }
                // Both collections are locked, always ancestors first and then ancestorIndex, so
                // the list and the index change together.
                synchronized (ancestors) {
                    synchronized (ancestorIndex) {
                        ancestors.add(ancestorRef);
                        ancestorIndex.put(ancestorRef.getParameterId(), ancestorRef);
                    }
                }
            }
            // Returns true exactly when the reference was stored.
            return !connected;
        }
        
        /**
         * adding an anchestor to the traversing class.
         * 
         * @param ancestor anchestor of this descendant.
         * @param index index at which position the ancestor shall
         * be incorporated.
         * 
         * @return true if ancestor was added successfully.
         */
        boolean appendAncestor(LinkableGenericDesignParameter ancestor, int index) {
            // A rejected type returns false and leaves both collections unchanged.
            if ( !(ancestor instanceof IPortalCssDeclarationItem) 
                    && !(ancestor instanceof IPortalCssDeclarationParameter) 
                    && !(ancestor instanceof IPortalCssDeclarationSequence) ){
                return false;
            }
            // Out-of-range positions append instead of throwing. With three ancestors, an index of
            // -1 or 7 becomes 3, while 0 to 3 insert at that position.
            if (index <0 || index>this.ancestors.size()){
                index = this.ancestors.size();
            }
            synchronized (ancestors) {
                ancestors.add(index, ancestor);                        
                ancestorIndex.put(ancestor.getId(), ancestor);
            }
            return true;
        }
        /**
         * Method should be used while initialization and connecting of parameter.
         * It replaces the ancestor's reference to the Object itself.
         *
         * @param ancestor ancestor replacing its reference.
         * @return true if the reference was replaced.
         */
        boolean appendAncestorDuringInitialization(LinkableGenericDesignParameter ancestor){
            // Scans in list order and acts on the first entry whose id matches.
            int size = this.ancestors.size();
            Object currentObject;
            for (int i=0;i<size;i++){
                currentObject = this.ancestors.elementAt(i);
                if (currentObject instanceof String){
                    if (((String)currentObject).equals(ancestor.getId())){
                        // Removing and then adding at i keeps the ancestor in the position its
                        // reference held, so ancestor order survives connecting.
                        this.ancestors.remove(i);
                        this.ancestors.add(i, ancestor);
                        // Replaces the index entry for this id, which held the reference, with the
                        // resolved object, so getAncestor can now return it.
                        ancestorIndex.put(ancestor.getId(), ancestor);
                        return true;
                    }
                } else if (currentObject instanceof ParameterReference){
                    if (((ParameterReference)currentObject).getParameterId().equals(ancestor.getId())){
                        this.ancestors.remove(i);
                        this.ancestors.add(i, ancestor);
                        ancestorIndex.put(ancestor.getId(), ancestor);
                        return true;
                    }
                } else if (currentObject instanceof LinkableGenericDesignParameter){
                    if (((LinkableGenericDesignParameter)currentObject).getId().equals(ancestor.getId())){
                        // A resolved ancestor with the same id is already in the list, so
                        // connecting it a second time is refused.
                        throw new ParameterIsAlreayContainedException(new StringBuffer()
                            .append("Parameter \"").append(ancestor.getId())
                            .append("\" is already contained within parameter \"")
                            .append(LinkableGenericDesignParameter.this.getId())
                            .append("\".").toString());
                    }
                }
            }
            // Reached only when no entry carries the ancestor's id, meaning this parameter never
            // referenced it.
            throw new PortalDesignException(new StringBuffer()
                .append("Parameter \"").append(ancestor.getId())
                .append("\" could not be connected to parameter \"")
                .append(LinkableGenericDesignParameter.this.getId())
                .append(". Parameter \"").append(ancestor.getId())
                .append("\" is not expected to be referenced from \"")
                .append(LinkableGenericDesignParameter.this.getId())
                .append("\".").toString());
        }

        /**
         * removes the ancestor from the ancestors collection
         * @param anchestor ancestor to be removed.
         * @return          true if ancestor was removed successfully.
         */
        boolean deleteAnchestor(LinkableGenericDesignParameter anchestor) {
            synchronized (ancestors) {
                // Vector.remove(Object) compares entries with equals and drops only the first
                // match.
                if (ancestors.remove(anchestor)) {
                    ancestorIndex.remove(anchestor.getId());
                    return true;
                }
                return false;
            }
        }
        /**
         * Useful when initializing the parameter.
         *
         * @return the ancestors which are still held as references
         */
        ParameterReference[] getAncestorsReferences(){
            // Any ParameterReference still present after connecting is an ancestor that was never
            // resolved; ParameterConnector uses this to detect leftovers.
            Vector ancestorReferences = new Vector();
            int size = ancestors.size();
            for (int i=0;i<size;i++){
                if (ancestors.elementAt(i) instanceof ParameterReference){
                    ancestorReferences.add(ancestors.elementAt(i));
                }
            }
            ParameterReference[] result = new ParameterReference[ancestorReferences.size()];
            ancestorReferences.toArray(result);
            return result;
        }
        LinkableGenericDesignParameter[] getAncestors(){
            if (this.connected){
                LinkableGenericDesignParameter[] result = new LinkableGenericDesignParameter[this.ancestors.size()];
                try{ 
                    // Copying into a LinkableGenericDesignParameter array throws
                    // ArrayStoreException if any entry is still a reference, for example an
                    // ancestor that could not be resolved before setConnected was called.
                    ancestors.toArray(result);
                    return result;
                }catch (ArrayStoreException ex){
                    String lineSeparator = System.getProperty("line.separator");
                    StringBuffer sb = new StringBuffer(512);
                    sb.append("ArrayStoreException caught: ");
                    sb.append(ex.getMessage());
                    sb.append(lineSeparator);
                    sb.append("Id of the LinkableGenericDesignParameter is:");
                    sb.append(LinkableGenericDesignParameter.this.getId());
                    sb.append(lineSeparator);
                    sb.append("Browser is: ");
                    sb.append(LinkableGenericDesignParameter.this.getBrowserDescriptor().getId());
                    sb.append(lineSeparator);
                    // Lists every position whose entry is not a resolved parameter, then rethrows
                    // the failure as PortalDesignException.
                    for (int i=0;i<this.ancestors.size();i++){
                        if (!(this.ancestors.elementAt(i) instanceof LinkableGenericDesignParameter)) {
                            sb.append("Element at position");
                            sb.append(i);
                            sb.append(" is no LinkableGenericDesignParameter. toString() of this Object returns: \"");
                            sb.append(this.ancestors.elementAt(i).toString());
                            sb.append("\".");
                            sb.append(lineSeparator);
                        }
                    }
                    throw new PortalDesignException(sb.toString());
                }
            } 
            else
                return null;
        }
        LinkableGenericDesignParameter getAncestor(String ancestorId) {
          // The instanceof test filters out ParameterReference entries in the index, so only
          // resolved ancestors are returned; instanceof is also false for null, which covers
          // unknown ids.
          return this.ancestorIndex.get(ancestorId) instanceof LinkableGenericDesignParameter
                 ? (LinkableGenericDesignParameter) this.ancestorIndex.get(ancestorId) : null;
        }
        /** Signify that all ancestors have been replaced by the actual
         * objects they refer to.
         */
        void setConnected(boolean connected) {
            // Once the flag is true it stays true; a later call with false is ignored.
            if (!this.connected) {
                this.connected = connected;
            }
        }
    }        
}
