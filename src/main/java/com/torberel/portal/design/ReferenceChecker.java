/*
 * Checks a linkable parameter against every pairing of the stored browsers and design part ids,
 * and fails as soon as one pairing yields descendants.
 */
package com.torberel.portal.design;

public class ReferenceChecker
{
	private String[] designpartIds;

	private IBrowserDescriptor[] browsers;

	public ReferenceChecker(String[] designpartIds, IBrowserDescriptor[] browsers)
	{
		this.designpartIds = designpartIds;
		this.browsers = browsers;
	}

	/**
	 * Returns true when no pairing yields descendants, including when either array is empty;
	 * otherwise throws for the first hit, browsers outer, design parts inner.
	 */
	public boolean checkExistingReferences(LinkableGenericDesignParameter p)
	{
		for (int i = 0; i < browsers.length; i++)
		{
			for (int j = 0; j < designpartIds.length; j++)
			{
				GenericDesignParameter[] refParams = p.getDescendants(browsers[i],
						designpartIds[j]);
				if (refParams.length > 0)
				{
					throw new ExistingReferenceException("Reference to parameter \"" + p.getId()
							+ "\" found. Parameter \"" + refParams[0].getId()
							+ "\" (Browser: " + refParams[0].getBrowserDescriptor().getId()
							+ ", Designpart: " + designpartIds[j] + ") holds a reference.");
				}
			}
		}
		return true;
	}
}
