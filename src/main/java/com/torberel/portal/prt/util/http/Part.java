package com.torberel.portal.prt.util.http;

/**
 * One named part of a multipart request.
 */
public abstract class Part {

    protected String m_name;

    /**
     * The name is stored as given; null is not rejected here.
     */
    public Part(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
