package com.torberel.portal.pcd.gl;

/**
 * An exception that carries further exceptions of the same operation.
 */
public interface IExceptionSequence {

  /**
   * Chains another exception of the same operation. getNextException walks that chain.
   */
  public void addException(IExceptionSequence exception);

  public IExceptionSequence getNextException();
}
