package com.torberel.portal.pcd.gl.event;

/**
 * Interface for classes that listen to PCD events. 
 *
 */
public interface PcdListener {
}
