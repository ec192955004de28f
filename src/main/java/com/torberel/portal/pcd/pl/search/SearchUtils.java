package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidSearchFilterException;

/**
 * Class that handles some search specific problems 
 * like converting IExpressions into SQL code,
 * testing wether an IExpression is a cross split search etc.
 *
 */
public class SearchUtils {

    public static final String WILDCARD = "%";

    static final char SQL_ESCAPE = '\\';

    private static final char OPEN = '(';

    private static final char CLOSE = ')';

    /**
	 * An expression matching any attributes.
	 * This expression is used to represent expressions 
	 * that may not be evaluated.
	 */
    static class Undeterminable implements IExpression {

        /**
         * Evaluates to true for any entry, so treating it as a filter never excludes a match.
         */
        public boolean evaluate(String atomicName, String objectClass, String deltalinkTarget, PlAttributes origAttributes, PlAttributes unitAttributes) {
            return true;
        }

        public void toString(StringBuffer sb) {
            sb.append("UNDETERMINABLE_EXPRESSION");
        }

        public String getStringBuffered() {
            return "UNDETERMINABLE_EXPRESSION";
        }

        public void addAttributeIds(Collection<Object> attributeIds) {
        }
    }

    private static final IExpression UNDETERMINABLE = new Undeterminable();

    static int CASE_SENSTIVE_COLLATOR_STRENGTH = 3;

    /**
	 * Returns the expression that represents the into the sql part of the
	 * search.
	 * All parts expression that are performed on the in memory were given as
	 * result. The others on the data were used to construct the sql where part.
	 */
    public static IExpression getDbExpression(IExpression expression) {
        // Units and case-sensitive hierarchy attributes are accepted. Deltalink targets are
        // excluded because they have no column in this SQL.
        return getReducedExpression(expression, true, false, Boolean.FALSE);
    }

    /**
	 * Returns an expression that combines the given expression with the matchingAttributes 
	 * expression.
	 * @param matchingAttributes The matching attributes. If null or empty, the
	 * expression is returned unchanged.
	 * @param expression The optional expression.
	 * @return The merged expression.
	 * @throws NamingException Thrown when the attributes cannot be converted into 
	 * an expression.
	 */
    public static IExpression getMergedExpression(PlAttributes matchingAttributes, IExpression expression, Locale locale) throws NamingException {
        // Each value of each matching attribute becomes its own Equal term. An existing top-level
        // And is flattened into the new one instead of being nested.
        if (matchingAttributes == null || matchingAttributes.size() == 0) {
            return expression;
        }
        List<Expression> andOperators = new ArrayList<Expression>();
        Enumeration attributeEnum = matchingAttributes.getAll();
        while (attributeEnum.hasMoreElements()) {
            Attribute attr = (Attribute) attributeEnum.nextElement();
            addMatchExpressions(attr, andOperators, locale);
        }
        if (expression instanceof And) {
            // The operands of the given And are taken directly from its operand list, so the
            // merged And shares those elements.
            andOperators.addAll(((And) expression).operands);
        } else if (expression != null) {
            andOperators.add((Expression) expression);
        }
        return new And(andOperators);
    }

    private static void addMatchExpressions(Attribute attr, List<Expression> andOperators, Locale locale) throws NamingException {
        String id = attr.getID();
        Enumeration attributeEnum = attr.getAll();
        while (attributeEnum.hasMoreElements()) {
            String value = attributeEnum.nextElement().toString();
            andOperators.add(new Equal(id, value, locale));
        }
    }

    /**
	 * Tests wether the given attribute ID identifies a 
	 * core attribute. A core attribute is one that is stored in the hierarchy 
	 * database, not associated with a unit.
	 */
    private static boolean isCoreAttributeId(String id, int collatorStrength, boolean acceptUnitAttributes, boolean acceptDeltalinkTarget, Boolean caseInSensitiveHierarchyAttrs) {
        // The hierarchy ids AtomicName and ObjectClass qualify when no case mode is requested
        // (null). With TRUE they qualify only at a collator strength other than 3, and with FALSE
        // only at strength 3. Unit attribute ids qualify only at strength 3 and only when unit
        // attributes are accepted. The deltalink TargetUrl id qualifies only when it is accepted.
        return isHierarchyAttributeId(id) && (caseInSensitiveHierarchyAttrs == null || (collatorStrength == CASE_SENSTIVE_COLLATOR_STRENGTH && !caseInSensitiveHierarchyAttrs.booleanValue()) || (collatorStrength != CASE_SENSTIVE_COLLATOR_STRENGTH && caseInSensitiveHierarchyAttrs.booleanValue())) || (collatorStrength == 3 && acceptUnitAttributes && id.startsWith("com.sap.portal.pcd.unit.")) || (acceptDeltalinkTarget && "com.sap.portal.pcd.gl.xfs.dl.TargetUrl".equals(id));
    }

    private static boolean isHierarchyAttributeId(String id) {
        return "com.sap.portal.pcd.gl.AtomicName".equals(id) || "com.sap.portal.pcd.gl.ObjectClass".equals(id);
    }

    /**
	 * Tests wether the given parameters would execute a fast
	 * search in the hierarchy, bypassing attribute based indices. 
	 * @param matchingAttributes The matching attributes to used for the search.
	 * Is allowed to be null.
	 * @param expression The filter expression to be used. Is allowed to be null.
	 * @return True if the given expression and matching attributes contain no
	 * unit attributes or other non core attribute parts, false otherwise.
	 */
    public static boolean isAnAttributeFreeTreeSearch(PlAttributes matchingAttributes, IExpression expression) {
        // Deltalink targets are accepted here but unit attributes are not. Hierarchy attributes
        // must be case-insensitive, that is, not at strength 3.
        return isAReducedExpression(expression, false, true, Boolean.TRUE) && isAReducedMatchingAttributes(matchingAttributes, false, true, Boolean.TRUE);
    }

    /**
	 * Tests wether the given parameters can be completely executed
	 * as a database search.
	 * @param matchingAttributes The matching attributes to used for the search.
	 * Is allowed to be null.
	 * @param expression The filter expression to be used. Is allowed to be null.
	 * @return True if the given expression and matching attributes contain only
	 * hierarchy attributes or unit attributes, false otherwise.
	 */
    public static boolean isADbSearch(PlAttributes matchingAttributes, IExpression expression) {
        return isAReducedExpression(expression, true, false, null) && isAReducedMatchingAttributes(matchingAttributes, true, false, null);
    }

    /**
	 * Tests wether the given parameters would execute a complete
	 * query with no portions in the in memory parts at all. 
	 * @param matchingAttributes The matching attributes to used for the search.
	 * Is allowed to be null.
	 * @param expression The filter expression to be used. Is allowed to be null.
	 * @return True if the given expression and matching attributes contain only
	 * hierarchy attributes, false otherwise.
	 */
    public static boolean isAFullyReducedSearch(PlAttributes matchingAttributes, IExpression expression) {
        return isAReducedExpression(expression, false, false, null) && isAReducedMatchingAttributes(matchingAttributes, false, false, null);
    }

    private static boolean isAReducedMatchingAttributes(PlAttributes matchingAttributes, boolean acceptUnitAttributes, boolean acceptDeltalinkTarget, Boolean caseInSensitiveHierarchyAttrs) {
        if (matchingAttributes == null) return true;
        Enumeration attributeEnum = matchingAttributes.getIDs();
        while (attributeEnum.hasMoreElements()) {
            String id = (String) attributeEnum.nextElement();
            // Matching attributes carry no collator, so they are always checked as case sensitive
            // (strength 3).
            if (!isCoreAttributeId(id, CASE_SENSTIVE_COLLATOR_STRENGTH, acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs)) return false;
        }
        return true;
    }

    private static boolean isAReducedExpression(IExpression expression, boolean acceptUnitAttributes, boolean acceptDeltalinkTarget, Boolean caseInSensitiveHierarchyAttrs) {
        if (expression == null) return true;
        if (expression instanceof MultinaryExpression) {
            Iterator<Expression> it = ((MultinaryExpression) expression).getOperands();
            while (it.hasNext()) {
                Expression next = it.next();
                if (!isAReducedExpression(next, acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs)) return false;
            }
            return true;
        } else if (expression instanceof Not) {
            return isAReducedExpression(((Not) expression).getOperand(), acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs);
        } else if (expression instanceof LeafExpression) {
            String id = ((LeafExpression) expression).getId();
            int collatorStrength = ((LeafExpression) expression).getCollatorStrength();
            return isCoreAttributeId(id, collatorStrength, acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs);
        }
        // Only multinary, Not and leaf expressions are supported, and any other type fails fast.
        throw new RuntimeException("Unexpected expression type found: " + expression.getClass());
    }

    /**
	 * Returns a reduced version of the given expression that contains 
	 * only the hierarchy attribute parts of the expression.
	 * The reduced expression matches a superset of matching entries of
	 * the given expression. If the retured result of this method is null,
	 * there is no reduced part in the expression.
	 */
    public static IExpression getFullyReducedExpression(IExpression in) {
        return getReducedExpression(in, false, false, null);
    }

    /**
	 * Returns a reduced version of the given expression that contains 
	 * only the hierarchy attribute parts of the expression, restricted to
	 * case insensitive hierarchy attributes.
	 * If the retured result of this method is null,
	 * there is no reduced part in the expression.
	 */
    public static IExpression getFullyReducedCaseInsensitiveExpression(IExpression in) {
        return getReducedExpression(in, false, false, Boolean.TRUE);
    }

    private static IExpression getReducedExpression(IExpression in, boolean acceptUnitAttributes, boolean acceptDeltalinkTarget, Boolean caseInSensitiveHierarchyAttrs) {
        if (in == null) return null;
        IExpression result = intGetReducedExpression(in, acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs);
        // The internal UNDETERMINABLE marker never leaves this class. Callers receive null
        // instead, meaning that no part can be reduced.
        if (result == UNDETERMINABLE) {
            return null;
        }
        return result;
    }

    private static IExpression intGetReducedExpression(IExpression in, boolean acceptUnitAttributes, boolean acceptDeltalinkTarget, Boolean caseInSensitiveHierarchyAttrs) {
        if (in instanceof And) {
            List<Expression> list = new ArrayList<Expression>();
            Iterator<Expression> it = ((And) in).getOperands();
            while (it.hasNext()) {
                Expression element = it.next();
                IExpression result = intGetReducedExpression(element, acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs);
                // Undeterminable AND operands can simply be dropped. Removing a conjunct only
                // widens the match, so the superset property holds.
                if (result != UNDETERMINABLE) list.add((Expression) result);
            }
            switch(list.size()) {
                case 0:
                    // With no reducible operand the AND itself becomes undeterminable. With one
                    // operand, that operand is returned without an AND wrapper.
                    return UNDETERMINABLE;
                case 1:
                    return (IExpression) list.get(0);
                default:
                    return new And(list);
            }
        } else if (in instanceof Or) {
            List<Expression> list = new ArrayList<Expression>();
            Iterator<Expression> it = ((Or) in).getOperands();
            while (it.hasNext()) {
                Expression element = it.next();
                IExpression result = intGetReducedExpression(element, acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs);
                // A single undeterminable branch makes the whole OR undeterminable. Dropping it
                // would narrow the result, so the reduced expression would no longer match a
                // superset of the entries.
                if (result == UNDETERMINABLE) return UNDETERMINABLE;
                list.add((Expression) result);
            }
            return new Or(list);
        } else if (in instanceof Not) {
            // Negation is reduced only when the whole operand survives reduction. This method
            // makes any other Not undeterminable.
            IExpression operand = intGetReducedExpression(((Not) in).getOperand(), acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs);
            if (operand == UNDETERMINABLE || !isAReducedExpression(((Not) in).getOperand(), acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs)) return UNDETERMINABLE;
            return new Not(operand);
        } else if (in instanceof LeafExpression) {
            String id = ((LeafExpression) in).getId();
            int collatorStrength = ((LeafExpression) in).getCollatorStrength();
            if (isCoreAttributeId(id, collatorStrength, acceptUnitAttributes, acceptDeltalinkTarget, caseInSensitiveHierarchyAttrs)) return in;
            return UNDETERMINABLE;
        }
        throw new RuntimeException("Unexpected expression found: " + in.getClass());
    }

    private static void addStmtParameter(List stmtParameters, Object parameterObject) {
        // A null parameter would leave a placeholder without a bound value, so it is rejected at
        // once.
        if (parameterObject == null) {
            throw new PlRuntimeException("cannot add null as statement parameter");
        }
        stmtParameters.add(parameterObject);
    }

    public static PlAttributes getFullyReducedMatchingAttributes(PlAttributes matchAttrs) {
        return getReducedMatchingAttributes(matchAttrs, false, false, true);
    }

    private static PlAttributes getReducedMatchingAttributes(PlAttributes matchAttrs, boolean acceptUnitAttributes, boolean acceptDeltalinkTarget, boolean acceptCaseInSensitiveHierarchyAttrs) {
        if (matchAttrs != null) {
            // The clone is modified, so the caller's attributes stay unchanged. Null is returned
            // when nothing remains, never an empty set.
            PlAttributes result = (PlAttributes) matchAttrs.clone();
            Enumeration attributeEnum = matchAttrs.getIDs();
            while (attributeEnum.hasMoreElements()) {
                String id = (String) attributeEnum.nextElement();
                // Here TRUE requests case-insensitive mode, which keeps hierarchy ids only at a
                // strength other than 3. Because the strength passed is always 3, the hierarchy
                // ids are removed too when the flag is true.
                if (!isCoreAttributeId(id, CASE_SENSTIVE_COLLATOR_STRENGTH, acceptUnitAttributes, acceptDeltalinkTarget, Boolean.valueOf(acceptCaseInSensitiveHierarchyAttrs))) {
                    result.remove(id);
                }
            }
            if (result.size() > 0) {
                return result;
            }
        }
        return null;
    }

    /**
	 * Tests whether an entry matches the given matching attributes
	 * and the given expression.
	 */
    public static boolean matches(String atomicName, String objectClass, String deltalinkTarget, 
									PlAttributes theOrigAttributes, PlAttributes theUnitAttributes, 
									PlAttributes theMatchingAttributes, IExpression theExpression, 
									Locale theLocale) {
		// Both filters must pass, and a null filter is skipped. Matching attributes are checked
		// first.
		if (theMatchingAttributes != null 
					&& !matchesAttributes(theOrigAttributes, theUnitAttributes, atomicName,
                                          objectClass, theLocale,theMatchingAttributes)) {
					return false;
		}

		if (theExpression != null 
					&& !theExpression.evaluate(atomicName, objectClass, 
									deltalinkTarget, theOrigAttributes, theUnitAttributes)) {
					return false;
		}

        return true;
    }

	/**
	 * Checks that all matching attribute values equals the original attribute 
	 * values. The given matching attributes may be a subset of the
	 * original attributes. The search is case sensitive only.
	 */
	private static boolean matchesAttributes(PlAttributes theOrigAttributes, PlAttributes theUnitAttributes,
				String theAtomicName, String theObjectClass, Locale theLocale,
		PlAttributes theMatchingAttributes) {
		try {
			Enumeration attributeEnum = theMatchingAttributes.getAll();
			while (attributeEnum.hasMoreElements()) {
				IPcdAttribute theMatchingAttribute = (IPcdAttribute) attributeEnum.nextElement();
				String matchId = theMatchingAttribute.getID();
	
				// handle virtual hierarchy specific properties
				if (matchId.equals("com.sap.portal.pcd.gl.AtomicName")) {
					// Only the first value of the AtomicName or ObjectClass matching attribute is
					// compared. The comparison is an exact, case-sensitive string equality.
					if (!theAtomicName.equals(theMatchingAttribute.get(0))) {
						return false;
					}
				} 
				else if (matchId.equals("com.sap.portal.pcd.gl.ObjectClass")) {
					if (!theObjectClass.equals(theMatchingAttribute.get(0))) {
						return false;
					}
				} 

                // handle unit attributes
                else if (matchId.startsWith("com.sap.portal.pcd.unit.")){
                    // Unit attributes are looked up in theUnitAttributes, not in the original
                    // attributes. The value types must be equal, and every matching value must be
                    // contained.
                    IPcdAttribute origAttribute = (IPcdAttribute)theUnitAttributes.get(matchId);                   
                    PcdAttributeValueType valueType = theMatchingAttribute.getType();
                    if (origAttribute == null || !origAttribute.getType().equals(valueType)) {
                        return false;
                    }
                    NamingEnumeration values = theMatchingAttribute.getAll();
                    while (values.hasMoreElements()) {
                        if (!origAttribute.contains(values.nextElement())) {
                            return false;
                        }
                    }
                }
	
				// compare values
				else { 
					IPcdAttribute origAttribute = (IPcdAttribute) theOrigAttributes.get(matchId);
					PcdAttributeValueType valueType = theMatchingAttribute.getType();
					if (origAttribute == null || !origAttribute.getType().equals(valueType)) {
						return false;
					}
	
					// For non-text value types, check each of the values of the matching 
					// attribute against the values of the original attribute.
					if (!valueType.equals(PcdAttributeValueType.TEXT)) {
						// For the binary type, compare each elements directly using the Arrays.equals method
						if (valueType.equals(PcdAttributeValueType.BINARY_STREAM)) {
							// Obtain the binary values of matched original attributes
							int origAttrSize = origAttribute.size();
							// Stream values are read into byte arrays once, so each matching value
							// can be compared by content. Reading uses available(), which for a
							// ByteArrayInputStream is the number of unread bytes.
							Object[] origAttrBinaries = new Object[origAttrSize];
							for (int k = 0; k < origAttrSize; k++) {
								ByteArrayInputStream is = (ByteArrayInputStream) origAttribute.get(k);
								origAttrBinaries[k] = new byte[is.available()];
								is.read((byte[])origAttrBinaries[k]);
								is.close();
							}

                            // compare original attributes with search attributes
							for (int j = 0; j < theMatchingAttribute.size(); j++) {
								ByteArrayInputStream is = (ByteArrayInputStream) theMatchingAttribute.get(j);
								byte[] matchingValue = new byte[is.available()];
								is.read(matchingValue);
								is.close();

								// Every matching binary must equal at least one original binary.
								// Duplicates and ordering are not checked.
								boolean found = false;
								for (int k = 0; k < origAttrSize; k++) {
									if (Arrays.equals((byte[])origAttrBinaries[k], matchingValue)) {
										found = true;
										break;
									}
								}

								if (!found) {
									return false;
								}
							}
						}
                        // other types, each matching value must be contained in the original attribute
						else {
							NamingEnumeration values = theMatchingAttribute.getAll();
							while (values.hasMoreElements()) {
								if (!origAttribute.contains(values.nextElement())) {
									return false;
								}
							}
						}
					}
					// compare text values for the given locale, or the empty locale if none is given
					else {
						// A text attribute with no values matches anything. Otherwise only the
						// value for the given locale, or EMPTY_LOCALE when no locale is given, is
						// compared exactly. A missing matching value counts as a mismatch.
						if (theMatchingAttribute.size() > 0) {
							if (theLocale != null) {
								String matchingValue = theMatchingAttribute.get(theLocale);
								if (matchingValue == null || !matchingValue.equals(origAttribute.get(theLocale))) {		
									return false;
								}
							} else {
								String matchingValue = theMatchingAttribute.get(IPcdAttribute.EMPTY_LOCALE);
								
								if (matchingValue == null || !matchingValue.equals(origAttribute.get(IPcdAttribute.EMPTY_LOCALE))) {		
									return false;
								}
							}
						}
					}
				}
			}
	
			return true;
		} catch (NamingException e) {
			ITrace trace = PlFactory.getInstance().getTrace();
			ILocation location = PlFactory.getInstance().getTraceLocationRead();
			trace.severe(location, "SearchUtils.matches: unexpected exception", e);
			return false;
			
		} catch (IOException e) {
			ITrace trace = PlFactory.getInstance().getTrace();
			ILocation location = PlFactory.getInstance().getTraceLocationRead();
			trace.severe(location, "SearchUtils.matches: unexpected exception", e);
			return false;
		}
	}

    /**
	 * Creates a sql statement that finds entries in the hierarchy store, that
	 * match the given expression. The resulting sql string may contain
	 * question marks, which are parameters that are filled up by the given
	 * stmtParameters list.
	 * @param reducedExpression The expression to be searched on the flat 
	 * hierarchy database.
	 * @param namespaceId The namespace id that will be searched.
	 * @param stmtParameters A list that is filled with the statement parameters.
	 */
    public static String getSQLString(IExpression reducedExpression, int namespaceId, int scope, List<Object> stmtParameters) {
        StringBuffer sb = new StringBuffer();
        // Opens two groups. The first encloses the whole WHERE clause and the second encloses the
        // namespace test. The final CLOSE pair appended after the expression balances them.
        sb.append("SELECT ").append(PlFactory.getInstance().getHierarchyObjectsTable().getColumnList()).append(" FROM ").append("EP_OBJECTS3").append(" WHERE").append(OPEN).append(OPEN).append("NAMESPACE_ID = ").append(namespaceId).append(CLOSE).append(" AND ");
        switch(scope) {
            // Scope 3 accepts subtree roots (SUBTREE_ROOT_ID equal to ID) or rows whose root id is
            // the NO_UNIT id. Scope 4 accepts subtree roots only, and scope 5 accepts NO_UNIT rows
            // only. Any other scope is rejected.
            case 3:
                sb.append(OPEN).append(OPEN).append("SUBTREE_ROOT_ID=ID").append(CLOSE).append(" OR ").append(OPEN).append("SUBTREE_ROOT_ID=?").append(CLOSE).append(CLOSE);
                addStmtParameter(stmtParameters, PlBinaryId.NO_UNIT.getBinaryValue());
                break;
            case 4:
                sb.append(OPEN).append("SUBTREE_ROOT_ID=ID").append(CLOSE);
                break;
            case 5:
                sb.append(OPEN).append("SUBTREE_ROOT_ID=?").append(CLOSE);
                addStmtParameter(stmtParameters, PlBinaryId.NO_UNIT.getBinaryValue());
                break;
            default:
                throw new PcdRuntimeException("Invalid scope in database search: " + scope);
        }
        sb.append(" AND ").append(OPEN);
        intGetSQL(reducedExpression, sb, stmtParameters);
        sb.append(CLOSE).append(CLOSE);
        return sb.toString();
    }

    public static String getSqlPrintString(String sql, List<Object> stmtParameters) {
        StringBuffer strbuf = new StringBuffer(sql);
        int size = stmtParameters.size();
        if (size > 0) {
            strbuf.append(';');
            for (int i = 0; i < size; i++) {
                Object parameter = stmtParameters.get(i);
                String parameterStr;
                if (parameter instanceof byte[]) {
                    parameterStr = PlBinaryId.byteArrayToString((byte[]) parameter);
                } else {
                    parameterStr = parameter.toString();
                }
                // Parameters are numbered from 1 in placeholder order, for example "; P1=...
                // P2=...". Byte arrays are shown as strings through PlBinaryId.
                strbuf.append(" P").append(i + 1).append('=').append(parameterStr);
            }
        }
        return strbuf.toString();
    }

    private static void intGetSQL(IExpression in, StringBuffer sb, List<Object> stmtParameters) {
        if (in instanceof MultinaryExpression) {
            intGetSQLForMultinaryExpression((MultinaryExpression) in, sb, stmtParameters);
        } else if (in instanceof Not) {
            intGetSQLForNot((Not) in, sb, stmtParameters);
        } else if (in instanceof LeafExpression) {
            intGetSQLForUnaryExpression((LeafExpression) in, sb, stmtParameters);
        } else {
            throw new RuntimeException("Unexpected expression found: " + in.getClass());
        }
    }

    private static void intGetSQLForNot(Not in, StringBuffer sb, List<Object> stmtParameters) {
        sb.append(OPEN);
        IExpression operand = in.getOperand();
        sb.append(" NOT ");
        sb.append(OPEN);
        intGetSQL(operand, sb, stmtParameters);
        sb.append(CLOSE);
        sb.append(CLOSE);
    }

    private static void intGetSQLForMultinaryExpression(MultinaryExpression in, StringBuffer sb, List<Object> stmtParameters) {
        String SQL_OP;
        if (in instanceof And) {
            SQL_OP = " AND ";
        } else {
            SQL_OP = " OR ";
        }
        // Operands are regrouped as hierarchy leaves, then unit leaves, then sub-expressions, all
        // joined by the same operator. This changes only the evaluation order, not the meaning,
        // because AND and OR are commutative.
        List<IExpression> unitAttrs = new ArrayList<IExpression>();
        List<IExpression> hierAttrs = new ArrayList<IExpression>();
        List<IExpression> subExprs = new ArrayList<IExpression>();
        Iterator<Expression> iter = in.getOperands();
        while (iter.hasNext()) {
            IExpression operand = (IExpression) iter.next();
            if (operand instanceof LeafExpression) {
                if (((LeafExpression) operand).getId().startsWith("com.sap.portal.pcd.unit.")) {
                    unitAttrs.add(operand);
                } else {
                    hierAttrs.add(operand);
                }
            } else {
                subExprs.add(operand);
            }
        }
        sb.append(OPEN);
        if (hierAttrs.size() > 0) {
            sb.append(OPEN);
            boolean firstPrint = true;
            Iterator<IExpression> iter1 = hierAttrs.iterator();
            while (iter1.hasNext()) {
                IExpression element = iter1.next();
                if (!firstPrint) {
                    sb.append(SQL_OP);
                }
                firstPrint = false;
                intGetSQLForHierarchyAttribute((LeafExpression) element, sb, stmtParameters);
            }
            sb.append(CLOSE);
        }
        if (unitAttrs.size() > 0) {
            if (hierAttrs.size() > 0) {
                sb.append(SQL_OP);
            }
            sb.append(OPEN);
            boolean firstPrint = true;
            Iterator<IExpression> iter1 = unitAttrs.iterator();
            while (iter1.hasNext()) {
                IExpression operand = iter1.next();
                if (!firstPrint) {
                    sb.append(SQL_OP);
                }
                firstPrint = false;
                intGetSQLForUnitAttribute((LeafExpression) operand, sb, stmtParameters);
            }
            sb.append(CLOSE);
        }
        if (subExprs.size() > 0) {
            if (hierAttrs.size() > 0 || unitAttrs.size() > 0) {
                sb.append(SQL_OP);
            }
            sb.append(OPEN);
            boolean firstPrint = true;
            Iterator<IExpression> iter1 = subExprs.iterator();
            while (iter1.hasNext()) {
                if (!firstPrint) {
                    sb.append(SQL_OP);
                }
                firstPrint = false;
                IExpression operand = iter1.next();
                intGetSQL(operand, sb, stmtParameters);
            }
            sb.append(CLOSE);
        }
        sb.append(")");
    }

    private static void intGetSQLForUnaryExpression(LeafExpression in, StringBuffer sb, List<Object> stmtParameters) {
        if (in.getId().startsWith("com.sap.portal.pcd.unit.")) {
            intGetSQLForUnitAttribute(in, sb, stmtParameters);
        } else {
            intGetSQLForHierarchyAttribute(in, sb, stmtParameters);
        }
    }

    private static void intGetSQLForHierarchyAttribute(LeafExpression expression, StringBuffer sb, List<Object> stmtParameters) {
        // Substring operands get an explicit ESCAPE clause so that SQL_ESCAPE in the bound value
        // escapes LIKE wildcards.
        sb.append(OPEN).append(getHierarchyAttr(expression.getId())).append(expression.getSqlOperator()).append('?');
        if (expression instanceof Substring) {
            sb.append(" ESCAPE '").append(SQL_ESCAPE).append("'");
        }
        sb.append(CLOSE);
        addStmtParameter(stmtParameters, expression.getSqlValue());
    }

    private static void intGetSQLForUnitAttribute(LeafExpression expression, StringBuffer sb, List<Object> stmtParameters) {
        // Matches rows through a subquery on the unit attribute table. The attribute name is bound
        // as a binary id, so the caller's name string never appears in the SQL text.
        sb.append("(ID in (SELECT ID FROM " + "EP_UNIT_ATTRS3" + " WHERE ( ");
        sb.append(OPEN).append(OPEN).append("ATTR_NAME_NUM = ").append('?').append(CLOSE).append(" AND ").append(OPEN);
        addStmtParameter(stmtParameters, getAttrBinaryId(expression.getId()));
        String value = expression.getSqlValue();
        Long intValue = null;
        try {
            // A value that parses as a long is compared against INT_VALUE as well as
            // STR_SHORT_VALUE, combined with OR. "true" and "false" in any case, surrounding
            // blanks ignored, become 1 and 0. Any other text is compared only as a string.
            intValue = Long.valueOf(value);
        } catch (NumberFormatException e) {
            if (value.trim().equalsIgnoreCase("true")) {
                intValue = Long.valueOf(1);
            } else if (value.trim().equalsIgnoreCase("false")) {
                intValue = Long.valueOf(0);
            }
        }
        // The parameter order must follow the placeholder order in the SQL text: attribute id
        // first, then the optional integer, then the string value last.
        if (intValue != null) {
            sb.append(OPEN).append("INT_VALUE ").append(expression.getSqlOperator()).append('?').append(CLOSE).append(" OR ");
            addStmtParameter(stmtParameters, intValue);
        }
        sb.append(OPEN).append("STR_SHORT_VALUE ").append(expression.getSqlOperator()).append('?');
        if (expression instanceof Substring) {
            sb.append(" ESCAPE '").append(SQL_ESCAPE).append("'");
        }
        sb.append(CLOSE).append(CLOSE).append(CLOSE);
        // Closes the value group, the WHERE group, the subquery and the outer "(ID in" group
        // opened above.
        sb.append(" )))");
        addStmtParameter(stmtParameters, value);
    }

    private static String getHierarchyAttr(String id) {
        if (id.equals("com.sap.portal.pcd.gl.AtomicName")) {
            return "NAME";
        }
        if (id.equals("com.sap.portal.pcd.gl.ObjectClass")) {
            return "CLASS_TYPE";
        }
        // Only AtomicName and ObjectClass map to columns (NAME and CLASS_TYPE). Callers must pass
        // reduced expressions only.
        throw new RuntimeException("[SearchUtils] Can't return a field name for the unknown hierarchy attribute " + id);
    }

    private static byte[] getAttrBinaryId(String id) {
        return PlFactory.getInstance().getAttribteIdFromName(id);
    }

    public static IExpression getSearchFilterExpression(String filterExpr, Object[] filterArgs, Locale locale) throws InvalidSearchFilterException, ParseException {
        if (filterArgs != null) {
            try {
                // Arguments are substituted with MessageFormat before parsing, so quotes and
                // braces in the filter follow MessageFormat rules. String arguments are escaped
                // first, so that their "*", "(", ")" and "\" stay part of the value.
                Object[] args = filterArgs.clone();
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof String) {
                        args[i] = Expression.encode((String) args[i]);
                    }
                }
                filterExpr = MessageFormat.format(filterExpr, args);
            } catch (IllegalArgumentException ex) {
                throw new InvalidSearchFilterException("Filter Arguments contain invalid elements: " + ex.getMessage());
            }
        }
        try {
            return PlFactory.getInstance().getExpression(filterExpr, locale);
        } catch (ParseException pEx) {
            // With arguments, a parse failure is rethrown as InvalidSearchFilterException. Without
            // arguments, the ParseException itself is rethrown.
            if (filterArgs != null) {
                throw new InvalidSearchFilterException("Filter expression with Filter arguments represent an invalid search filter." + pEx.getMessage());
            }
            throw pEx;
        }
    }
}
