package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.pl.PlAttributes;

import java.util.Iterator;
import java.util.List;

/**
 * A logical AND expression.
 * A sub-class of the abstract MultinaryExpression class.
 */
public final class And extends MultinaryExpression
{
  /**
   * Constructs an And object that contains the passed Expression object.
   * @param anExpressionList       the operands evaluated by this
   *                               logical combination
   */
  public And (List<Expression> anExpressionList)
  {
    // The operand list is handed on to MultinaryExpression; this class never copies it.
    super (anExpressionList);
  } 

  /**
   * This method evaluates the attribute values of the passed entries
   * based on the logical AND-combination of operands.
   * This And expression evaluates to TRUE only if all the
   * operands rate to TRUE.
   * @param atomicName      the atomic name of the entry to be compared
   * @param objectClass     the object class of the entry to be compared
   * @param deltalinkTarget if the entry is a deltalink, this parameter
   *                        has the atomic name of the delta target
   *                        of the entry to be compared.
   * @param origAttributes  the principal attributes of the entry to be compared
   * @param unitAttributes  the variable attributes of the entry to be compared
   * @return true, if this Expression node evaluates to true, false otherwise
   */
  public boolean evaluate(
      String atomicName, String objectClass, String deltalinkTarget,
      PlAttributes origAttributes, PlAttributes unitAttributes)
  {
    // Evaluate the operands of the conjunction
    // to see if they all are true.
    Iterator<Expression> operands = this.operands.iterator();
    // Stops at the first false operand, so later operands are not evaluated. An empty list yields
    // true.
    while (operands.hasNext())
    {
      Expression currentOperand = operands.next();
      if (!currentOperand.evaluate(atomicName,objectClass,deltalinkTarget,
          origAttributes,unitAttributes))
      {
        // If any operand rates to false, this is false.
        return false;
      }
    }

    // All operands evaluate to true.
    // Then, report that this And expression node is true.
    return true;
  }

  /**
   * Gets this expression's LDAP assertion as string.
   * @param sb the buffer containing an LDAP filter string
   */
  public void toString (StringBuffer sb)
  {
    // Output has the form (&(a=1)(b=2)): each operand writes its own parentheses.
    sb.append (OPENING_PARENTHESES);
    sb.append (AND);
    Iterator<Expression> operands = getOperands ();
    while (operands.hasNext())
    {
      operands.next().toString (sb);
    }
    sb.append (CLOSING_PARENTHESES);
  }

}
