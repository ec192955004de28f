package com.torberel.portal.design.designpart;

/**
 * This class holds a reference to a parameter, which is stored either within the design or the
 * designpart. The type tells where the parameter is to be found; <code>UNSPECIFIED</code> leaves
 * this open.
 */

public class ParameterReference {

	public final static short UNSPECIFIED = 0;
	public final static short DESIGN = 1;
	public final static short DESIGN_PART = 2;
    private String parameterId;
	/**
	 * Defaults to UNSPECIFIED (0); the constructor overwrites it with whatever value it is given,
	 * without checking it against the three constants.
	 */
	private short type = 0;

	/**
	 * Creates a ParameterReference. The type must be one of <code>UNSPECIFIED, DESIGN, DESIGN_PART</code>.
	 * @param type
	 */
	public ParameterReference(short type, String parameterId) {
		// The type is stored unchecked, so a value outside 0 to 2 passes through unchanged.
		this.type = type;
        this.parameterId = parameterId;
	}

	public short getType() {
		return type;
	}


    public String getParameterId() {
        return parameterId;
    }

    /**
     * Only the parameter id is printed; the type does not show in the text.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(64);
        sb.append("Parameter reference to parameter \"").append(getParameterId()).append("\".");
        return sb.toString();
    }
}
