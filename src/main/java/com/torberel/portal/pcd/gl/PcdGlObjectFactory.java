/*
 * Creates the JNDI-facing objects for personalization-layer contexts, with one method for each
 * kind: plain context, relation, delta link, schema context and the two UCD contexts. Every call
 * builds a new instance that wraps the given object and environment, and nothing is cached. The
 * single instance has no state, so it can be shared freely.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.ucd.UcdContext;
import com.torberel.portal.pcd.gl.ucd.UcdPersContext;
import com.torberel.portal.pcd.gl.ucd.UcdRootContext;

import java.util.Hashtable;

/**
 * Creates the GL objects (the JNDI objects that callers get) for the objects of the
 * personalization layer.
 */
public final class PcdGlObjectFactory {

  private static final PcdGlObjectFactory INSTANCE = new PcdGlObjectFactory();

  private PcdGlObjectFactory() {
  }

  public static PcdGlObjectFactory getInstance() {
    return INSTANCE;
  }

  public PcdGlContext getNewGlContext(PcdPersContext persContext, Hashtable environment) {
    return new PcdGlContext(persContext, environment);
  }

  public PcdGlRelation getNewGlRelation(PcdPersRelation persRelation, Hashtable environment) {
    return new PcdGlRelation(persRelation, environment);
  }

  public PcdGlDeltaLink getNewGlDeltaLink(PcdPersDeltaLink persDeltaLink, Hashtable environment) {
    return new PcdGlDeltaLink(persDeltaLink, environment);
  }

  public PcdGlSchemaContext getNewGlSchemaContext(PcdPersContext persContext, Hashtable environment) {
    return new PcdGlSchemaContext(persContext, environment);
  }

  /**
   * The context is cast to UcdPersContext, so passing any other PcdPersContext fails with a
   * ClassCastException. getNewUcdRootContext casts the same way.
   */
  public UcdContext getNewUcdContext(PcdPersContext persContext, Hashtable environment) {
    return new UcdContext((UcdPersContext) persContext, environment);
  }

  public UcdRootContext getNewUcdRootContext(PcdPersContext persContext, Hashtable environment) {
    return new UcdRootContext((UcdPersContext) persContext, environment);
  }
}
