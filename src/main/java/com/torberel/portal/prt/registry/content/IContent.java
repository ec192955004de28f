package com.torberel.portal.prt.registry.content;

/**
 * This is the root of all the Content interfaces.<br>
 * E.g.<br>
 * For streams the base IBinaryContent<br>
 * For properties the base IPropertyContent
 */
public interface IContent
{
}
