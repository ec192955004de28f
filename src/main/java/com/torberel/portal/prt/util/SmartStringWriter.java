/*
 * Collects written characters in a buffer borrowed from the shared string buffer pool, so the
 * output can be read back with toString or getSharedString. Each write checks m_closed first and
 * throws IOException once close has run. close hands the buffer back to the pool and drops the
 * reference, after which both readers return null. finalize returns a buffer that was never
 * closed.
 */
package com.torberel.portal.prt.util;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.Writer;

public class SmartStringWriter extends Writer {

	protected RecyclableStringBuffer	m_buf;

	protected boolean m_closed;

	protected String m_poolName;

	public SmartStringWriter() {
		// Unlike the sized constructor, a pool failure here, such as the pool factory not yet
		// being initialized, propagates without being wrapped in PortalRuntimeException.
		initBuffer(4096);
	}

	public SmartStringWriter(int initialSize) {
		try {
			initBuffer(initialSize);
			this.m_closed = false;
		}
		catch (Exception e) {
			throw new PortalRuntimeException(e);
		}
	}

	protected void initBuffer(int initialSize)
	{
		m_buf = getStringBufferPool().get(initialSize);
	}
	
	protected StringBufferPool getStringBufferPool() {
		return StringBufferPool.getInstance();
	}

	public void write(int c) throws IOException {
		if (m_closed) {
			throw new IOException("[SmartStringWriter] writer closed");
		}
		m_buf.getBuffer().append((char) c);
	}

	public void write(char cbuf[], int off, int len) throws IOException {
		if (m_closed) {
			throw new IOException("[SmartStringWriter] writer closed");
		}
		if (len==0)
			return ;
		
		m_buf.getBuffer().append(cbuf, off, len);
	}

	public void write(char cbuf[]) throws IOException {
		if (m_closed) {
			throw new IOException("[SmartStringWriter] writer closed");
		}
		m_buf.getBuffer().append(cbuf);
	}

	public void write(String str, int off, int len) throws IOException {
		if (str != null) {
			// A whole-string range goes straight to write(String). Any other range is copied to a
			// char array first, and a null string writes nothing.
			if ((off == 0) && (str.length() == len)) {
				this.write(str);
			}
			else {
				char[] buf = str.toCharArray();
				this.write(buf, off, len);
			}
		}
	}

	public void write(String str) throws IOException {
		if (m_closed) {
			throw new IOException("[SmartStringWriter] writer closed");
		}
		m_buf.getBuffer().append(str);
	}

	public void flush() throws IOException {
	}

	public void close() throws IOException {
		if (m_closed) {
			throw new IOException("[SmartStringWriter] writer already closed");
		}
		// Releasing before nulling the field keeps finalize from handing the same buffer back to
		// the pool a second time.
		this.getStringBufferPool().release(m_buf);
		m_buf = null;
		m_closed = true;
	}

	public String toString() {
		if (m_buf != null) {
			return m_buf.getBuffer().toString();
		}
		else {
			return null;
		}
	}

 	public SharedString getSharedString() {
        if (m_buf != null) {
            return m_buf.getSharedString();
        }
        else {
            return null;
        }
	}
 
	/**
	 * Perform any cleanup operations.
	 */
	protected void finalize() throws Throwable {
	    try {
	        if (m_buf!=null) {
    	        this.getStringBufferPool().release(m_buf);
	        }
	    } finally {
			super.finalize();
	    }
	}

	public void realloc(int size)
	{
		m_buf.realloc(size);
	}	
}
