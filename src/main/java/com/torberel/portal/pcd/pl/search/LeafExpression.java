/*
 * Base for single-attribute search conditions. The constructor decodes the attribute id, strips an
 * optional collation-strength suffix and builds a locale collator for it. The public evaluate
 * method finds the value or values for an object, taking them from one of three built-in names, a
 * unit attribute or an ordinary attribute. It hands each value with its type to the subclass's
 * evaluate(type, value). Subclasses compare through getComparator, which prefers the collator and
 * otherwise falls back to a static per-type table that parses the filter string into the
 * attribute's type.
 */
package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class LeafExpression extends Expression
{
    /**
     * Shared by every instance and filled once in the static block, keyed by value type; each
     * entry takes the stored attribute value first and the filter text second. A type with no
     * entry makes getComparator return null.
     */
    private static Map<PcdAttributeValueType, Comparator<Object>> comparators = new HashMap<PcdAttributeValueType, Comparator<Object>>(10);

    /**
     * Decoded attribute id with any strength suffix already removed; getIdForPrinting adds the
     * suffix back.
     */
    private String id;

    // the locale to be used for the search. The locale is used for all
    // collations.
    private java.util.Locale locale;

    // the collator specifies how comparisons should be done. The value
    // of the collator strength determines which characters are seen as major
    // and minor differences
    private java.text.Collator collator;

    // a comparator based on the collator that fulfills the comparator
    // contract
    private Comparator<Object> collatorComparator;

    /**
     * Each comparator casts the attribute value to the type's Java class and parses the filter
     * string into the same class, so a filter "7" against an INTEGER attribute 5 gives
     * 5.compareTo(7) = -1. A filter that does not parse makes the parse method throw
     * NumberFormatException.
     */
    static
    {
        // Binary streams cannot be compared.
        comparators.put(PcdAttributeValueType.BINARY_STREAM, new Comparator<Object>()
        {
            // Ignores both values, so a binary stream always sorts before the filter value.
            public int compare(Object attrValue, Object filterValue)
            {
                return -1;
            }
        });
        
        comparators.put(PcdAttributeValueType.BOOLEAN, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // filter text compares as false.
                Boolean filterVal = Boolean.parseBoolean((String)filterValue);
                Boolean attrVal = (Boolean) attrValue;
                return attrVal.compareTo(filterVal);
            }
        });

        comparators.put(PcdAttributeValueType.BYTE, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                Byte filterVal = Byte.parseByte((String)filterValue);
                Byte attrVal = (Byte) attrValue;
                return attrVal.compareTo(filterVal);
            }
        });

        comparators.put(PcdAttributeValueType.DATE, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                // The filter for a date is its millisecond value written as a long, so "0" is the
                // epoch.
                Date filterVal = new Date(Long.parseLong((String)filterValue));
                Date attrVal = (Date) attrValue;
                return attrVal.compareTo(filterVal);
            }
        });

        comparators.put(PcdAttributeValueType.DOUBLE, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                Double filterVal = Double.parseDouble((String)filterValue);
                Double attrVal = (Double) attrValue;
                return attrVal.compareTo(filterVal);
            }
        });

        comparators.put(PcdAttributeValueType.INTEGER, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                Integer filterVal = Integer.parseInt((String)filterValue);
                Integer attrVal = (Integer) attrValue;
                return attrVal.compareTo(filterVal);
            }
        });

        comparators.put(PcdAttributeValueType.LOCALE, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                // Locales are compared by their string forms, for example en_US against de_DE.
                return attrValue.toString().compareTo(filterValue.toString());
            }
        });

        comparators.put(PcdAttributeValueType.LONG, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                Long filterVal = Long.parseLong((String)filterValue);
                Long attrVal = (Long) attrValue;
                return attrVal.compareTo(filterVal);
            }
        });

        comparators.put(PcdAttributeValueType.STRING, new Comparator<Object>()
        {
            public int compare(Object attrValue, Object filterValue)
            {
                String filterVal = (String)filterValue;
                String attrVal = (String)attrValue;
                return attrVal.compareTo(filterVal);
            }
        });

        // TEXT reuses the STRING comparator, so both use String.compareTo ordering, which is
        // case-sensitive.
        comparators.put(PcdAttributeValueType.TEXT, comparators.get(PcdAttributeValueType.STRING));
  }

    /**
     * The suffix is tested on the raw id but cut from the decoded id at its last occurrence, so
     * the suffix must come through decode unchanged. The locale is stored before the collator is
     * created because getLocale feeds Collator.getInstance. Example: the id title followed by the
     * primary suffix yields id title and a PRIMARY collator, while an id without any suffix leaves
     * collator null and so uses the per-type comparators.
     */
    public LeafExpression(String anId, Locale loc) throws ParseException
    {
        this.id = decode(anId);
        locale = loc;

        if (anId.endsWith(IPcdAttribute.SEARCH.COMPARE_STRENGTH_PRIMARY))
        {
            int idx = id.lastIndexOf(IPcdAttribute.SEARCH.COMPARE_STRENGTH_PRIMARY);
            id = id.substring(0, idx);
            collator = java.text.Collator.getInstance(getLocale());
            collator.setStrength(java.text.Collator.PRIMARY);
        
        }
        else if (anId.endsWith(IPcdAttribute.SEARCH.COMPARE_STRENGTH_SECONDARY))
        {
            int idx = id.lastIndexOf(IPcdAttribute.SEARCH.COMPARE_STRENGTH_SECONDARY);
            id = id.substring(0, idx);
            collator = java.text.Collator.getInstance(getLocale());
            collator.setStrength(java.text.Collator.SECONDARY);
        }
        else if (anId.endsWith(IPcdAttribute.SEARCH.COMPARE_STRENGTH_TERTIARY))
        {
            int idx = id.lastIndexOf(IPcdAttribute.SEARCH.COMPARE_STRENGTH_TERTIARY);
            id = id.substring(0, idx);
            collator = java.text.Collator.getInstance(getLocale());
            collator.setStrength(java.text.Collator.TERTIARY);
        }
        else
        {
            collator = null;
        }
    }

    public String getId()
    {
        return id;
    }

    abstract public String getSqlOperator();
    abstract public String getSqlValue();

    abstract protected boolean evaluate(PcdAttributeValueType type, Object attrVal);

    /**
     * Reattaches the suffix that matches the collator strength, so printed output carries the same
     * strength as the parsed input.
     */
    public String getIdForPrinting()
    {
        return id + getStrengthConst();
    }

    private String getStrengthConst()
    {
        switch(getCollatorStrength())
        {
            case java.text.Collator.PRIMARY:
                return IPcdAttribute.SEARCH.COMPARE_STRENGTH_PRIMARY;

            case java.text.Collator.SECONDARY:
                return IPcdAttribute.SEARCH.COMPARE_STRENGTH_SECONDARY;

            case java.text.Collator.TERTIARY:
                return IPcdAttribute.SEARCH.COMPARE_STRENGTH_TERTIARY;

            // Any strength other than the three listed prints no suffix.
            default:
                return "";
        }
    }

    /**
     * Without a collator this reports SearchUtils.CASE_SENSTIVE_COLLATOR_STRENGTH instead;
     * Substring uses the value to choose between plain and collated matching.
     */
    protected int getCollatorStrength()
    {
        if(collator != null)
        {
            return collator.getStrength();
        }
        else
        {
            return SearchUtils.CASE_SENSTIVE_COLLATOR_STRENGTH;
        }
    }

    public java.text.Collator getCollator()
    {
        return collator;
    }

    /**
     * Resolved lazily and cached: a null locale from the constructor is replaced by the factory
     * default on first call, which the constructor already triggers when it builds a collator.
     */
    public Locale getLocale()
    {
        if (locale == null)
        {
            locale = PlFactory.getInstance().getDefaultLocale();
        }

        return locale;
    }

    /**
     * A leaf adds exactly its own id; composite expressions call this on each operand to gather
     * every id the filter reads.
     */
    public void addAttributeIds(Collection<Object> attributeIds)
    {
        attributeIds.add(getId());
    }

    /**
     * Three reserved ids are answered from the direct string arguments rather than from attribute
     * maps. Ids under the unit prefix are read from unitAttributes and all others from
     * origAttributes. A missing attribute or a null unit map gives false before the subclass is
     * consulted. A multi-valued attribute matches if any one value matches, checked in enumeration
     * order with an early return.
     */
    public boolean evaluate(String atomicName, String objectClass, String deltalinkTarget, PlAttributes origAttributes, PlAttributes unitAttributes)
    {
        IPcdAttribute attr = null;

        if("com.sap.portal.pcd.gl.AtomicName".equals(getId()))
        {
            return evaluate(PcdAttributeValueType.STRING, atomicName);
        }
        else if("com.sap.portal.pcd.gl.ObjectClass".equals(getId()))
        {
            return evaluate(PcdAttributeValueType.STRING, objectClass);
        }
        else if("com.sap.portal.pcd.gl.xfs.dl.TargetUrl".equals(getId()))
        {
            // A null target short-circuits to false, so subclasses never see it here.
            return ((deltalinkTarget != null) && evaluate(PcdAttributeValueType.STRING, deltalinkTarget));
        }
        else if (getId().startsWith("com.sap.portal.pcd.unit."))
        {
            if (unitAttributes != null)
            {
                attr = (IPcdAttribute) unitAttributes.get(getId());
            }
        }
        else
          attr = (IPcdAttribute) origAttributes.get(getId());

        if (attr != null)
        {
            PcdAttributeValueType type = attr.getType();

            try
            {
                // TEXT and BINARY_STREAM are always treated as single-valued, other types only
                // when they hold at most one value. An empty attribute therefore reaches the
                // subclass as one null value, which Less and Substring reject and Present accepts.
                if (hasSingleValues(type, attr))
                {
                    return evaluate(type, getSingleValue(type, attr));
                }
                else
                {
                    NamingEnumeration<?> ne = attr.getAll();
                    while(ne.hasMore())
                    {
                        if(evaluate(type, ne.next()))
                        {
                            return true;
                        }
                    }
                    return false;
                }
            }
            catch(NamingException e)
            {
                // Naming failures while reading values are rethrown unchecked, so callers of
                // evaluate handle no checked exception.
                throw new PcdRuntimeException("Problem during search evaluation", e);
            }
        }
        else
        {
          return false;
        }
    }

    final private boolean hasSingleValues(PcdAttributeValueType type, IPcdAttribute attr)
    {
        return PcdAttributeValueType.TEXT.equals(type) ||
               attr.size() <= 1                        ||
               PcdAttributeValueType.BINARY_STREAM.equals(type);
    }

    /**
     * TEXT values are localized, so the value for getLocale is chosen; binary streams yield null
     * because they cannot be matched.
     */
    final private Object getSingleValue(PcdAttributeValueType type, IPcdAttribute attr)
          throws NamingException
    {
        if (PcdAttributeValueType.TEXT.equals(type))
        {
            return attr.get(getLocale());
        }
        else if (PcdAttributeValueType.BINARY_STREAM.equals(type))
        {
            return null;
        }
        else    // all other simple types
        {
            if (attr.size() > 0)
            {
                return attr.get();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * With a collator the type is ignored and both values are compared through their toString
     * forms at the collator's strength; at PRIMARY strength "Abc" and "abc" compare as 0. The
     * wrapper is created once and cached in collatorComparator. Without a collator the shared
     * static table is used.
     */
    public Comparator<Object> getComparator(PcdAttributeValueType type)
    {
        if (collator != null)
        {
            if (collatorComparator == null)
            {
                collatorComparator = new Comparator<Object>()
                {
                    public int compare(Object attrValue, Object filterValue)
                    {
                        return collator.compare(attrValue.toString(), filterValue.toString());
                    }
                };
            }

            return collatorComparator;
        }
        else
        {
            return comparators.get(type);
        }
    }
}
