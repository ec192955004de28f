/*
 * An id plus untyped key-value entries, read by get and written by put.
 */
package com.torberel.portal.prt.service;

public interface IServiceConfiguration 
{
    public String getId();
    public Object get(Object o);
    public void put(Object key, Object value);
}
