/*
 * Base for expressions over a list of operands; the list passed in is stored by reference, not
 * copied, and subclasses walk it in list order.
 */
package com.torberel.portal.pcd.pl.search;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class MultinaryExpression extends Expression
{
    protected final List<Expression> operands;

    public MultinaryExpression(List<Expression> anExpressionList)
    {
        operands = anExpressionList;
    }

    public Iterator<Expression> getOperands()
    {
        return operands.iterator();
    }

    /**
     * Collects ids by recursing into each operand, so an id read by several operands is added once
     * per occurrence unless the collection itself merges them.
     */
    public void addAttributeIds(Collection<Object> attributeIds)
    {
        Iterator<Expression> actOperations = getOperands();

        while (actOperations.hasNext())
        {
            IExpression nextOperand = actOperations.next();
            nextOperand.addAttributeIds(attributeIds);
        }
    }
}
