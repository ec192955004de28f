package com.torberel.portal.transport.app;

import java.util.Comparator;

/**
 * Orders the objects of a package by their transport order. An object without a transport order
 * counts as Integer.MIN_VALUE, the value the export stores for an unknown sort number; the sort is
 * stable, so objects of the same order keep the order of the package descriptor.
 */
public class SortOrderComparator implements Comparator<IImportObject>
{
    public int compare(IImportObject anObject, IImportObject anotherObject)
    {
        int order = getOrder(anObject);
        int anotherOrder = getOrder(anotherObject);
        // Compared with < and == rather than by subtraction, which overflows for
        // Integer.MIN_VALUE: MIN_VALUE minus 1 wraps to a large positive number.
        return order < anotherOrder ? -1 : (order == anotherOrder ? 0 : 1);
    }

    private static int getOrder(IImportObject anObject)
    {
        Integer order = anObject.getTransportOrder();
        return order == null ? Integer.MIN_VALUE : order.intValue();
    }
}
