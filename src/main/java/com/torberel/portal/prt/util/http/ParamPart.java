package com.torberel.portal.prt.util.http;

/**
 * A plain name=value part of a multipart request; the value is kept as raw bytes.
 */
public class ParamPart extends Part {

    private byte[] m_value;

    public ParamPart(String name) {
        super(name);
    }

    /**
     * The caller's array is stored as given, with no copy, so later changes to it show through.
     */
    public void setValue(byte[] value) {
        m_value = value;
    }
}
