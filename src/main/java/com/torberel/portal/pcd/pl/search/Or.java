/*
 * Disjunction over the operand list: evaluation stops at the first true operand, and printing
 * writes the operands in prefix form.
 */
package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.pl.PlAttributes;

import java.util.Iterator;
import java.util.List;

/**
 * OR expression tests, if any operand is true.
 * 
 */
public final class Or extends MultinaryExpression
{
    public Or(List<Expression> anExpressionList)
    {
        super(anExpressionList);
    }

    public boolean evaluate(String atomicName, String objectClass, String deltalinkTarget, PlAttributes origAttributes, PlAttributes unitAttributes)
    {
        // Operands are tried in list order and later ones are skipped once one is true; an empty
        // list gives false.
        Iterator<Expression> it = operands.iterator();

        while (it.hasNext())
        {
            if (it.next().evaluate(atomicName, objectClass, deltalinkTarget, origAttributes, unitAttributes))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Output is the operator followed by each operand with no separator, for example
     * (|(a=*)(b<=3)).
     */
    public void toString(StringBuffer sb)
    {
        sb.append('(');
        sb.append('|');

        for (Iterator<Expression> it = getOperands(); it.hasNext();)
        {
            it.next().toString(sb);
        }

        sb.append(')');
    }
}
