package com.torberel.portal.pb.iviewdef;

import com.torberel.portal.prt.util.Stringable;

/**
 * How an iView's width is set.
 */
public class IviewWidthType extends Stringable
{
	/**
	 * Only this class can create instances. It declares none and has no lookup table.
	 */
	private IviewWidthType(String value)
	{
		super(value);
	}
}
