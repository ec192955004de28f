package com.torberel.portal.pb.iviewdef;

import com.torberel.portal.prt.util.Stringable;

/**
 * The unit of an iView's fixed height.
 */
public class IviewHeightScaleType extends Stringable
{
	/**
	 * Only this class can create instances. It declares none and has no lookup table.
	 */
	private IviewHeightScaleType(String value)
	{
		super(value);
	}
}
