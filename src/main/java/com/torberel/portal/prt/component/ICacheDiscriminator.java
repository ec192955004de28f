package com.torberel.portal.prt.component;

/**
 * This interface enables the caching discriminator capability for
 * components. It allows to define multiple (discrimantors).
 */
public interface ICacheDiscriminator extends ICachablePortalComponent {
  /**
   * Implementers must also supply hasExpired and getCachingLevel from the parent interface.
   */
  public String getCacheDiscriminator(IPortalComponentRequest request);

}
