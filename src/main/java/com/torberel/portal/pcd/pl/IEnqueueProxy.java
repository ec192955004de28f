/*
 * Contract for taking and releasing shared or exclusive locks on ids, one at a time, per table
 * with a timeout, or for a list at once.
 */
package com.torberel.portal.pcd.pl;

import java.util.List;

public interface IEnqueueProxy {

	byte MODE_SHARED = 0;
	byte MODE_EXCLUSIVE = 1;
	int TIMEOUT = 5000;


	public abstract void lock(byte[] id, byte mode);
	public abstract void lock(String tableName, byte[] id, byte mode, int timeout);
	public abstract void massLock(List<byte[]> ids, byte mode);
	
	public abstract void unlock(byte[] id, byte mode);
	public abstract void unlock(String tableName, byte[] id, byte mode);
	public abstract void massUnlock(List<byte[]> ids, byte mode);
	
}
