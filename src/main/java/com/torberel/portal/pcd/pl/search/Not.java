/*
 * Negates one operand for both evaluation and printing, and passes attribute-id collection
 * straight through to it.
 */
package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.pl.PlAttributes;

import java.util.Collection;

/**
 * NOT expression negates its operand.
 * 
 */
public final class Not extends Expression
{
    private IExpression operand;

    public Not(IExpression anExpression)
    {
        operand = anExpression;
    }

    public boolean evaluate(String atomicName, String objectClass, String deltalinkTarget, PlAttributes origAttributes, PlAttributes unitAttributes)
    {
        // A leaf whose attribute is missing evaluates false, so negating it yields true for
        // objects that lack the attribute.
        return !operand.evaluate(atomicName, objectClass, deltalinkTarget, origAttributes, unitAttributes);
    }

    /**
     * Prints in prefix form, for example (!(id<=5)).
     */
    public void toString(StringBuffer sb)
    {
        sb.append('(');
        sb.append('!');
        operand.toString(sb);
        sb.append(')');
    }

    public IExpression getOperand()
    {
        return operand;
    }

    public void addAttributeIds(Collection<Object> attributeIds)
    {
        operand.addAttributeIds(attributeIds);
    }
}
