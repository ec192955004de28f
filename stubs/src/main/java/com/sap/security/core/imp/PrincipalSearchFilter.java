/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * Search conditions on principal attributes; '*' in a LIKE value matches any text.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserSearchFilter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class PrincipalSearchFilter implements IUserSearchFilter, IGroupSearchFilter, IRoleSearchFilter,
        IUserAccountSearchFilter {
    private final List<ISearchAttribute> elements = new ArrayList<ISearchAttribute>();
    private int searchMethod = SEARCHMETHOD_AND;

    public void setSearchAttribute(final String namespace, final String name, final String value, final int operator,
            final boolean caseSensitive) {
        elements.add(new ISearchAttribute() {
            public String getAttributeNameSpace() { return namespace; }
            public String getAttributeName() { return name; }
            public String getAttributeValue() { return value; }
            public int getOperator() { return operator; }
            public boolean isCaseSensitive() { return caseSensitive; }
        });
    }

    public String[] getSearchAttributes(String namespace, String name) {
        List<String> result = new ArrayList<String>();
        for (ISearchAttribute element : elements) {
            if (element.getAttributeNameSpace().equals(namespace) && element.getAttributeName().equals(name)) {
                result.add(element.getAttributeValue());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public String[] getSearchAttributeNames(String namespace) {
        Set<String> result = new LinkedHashSet<String>();
        for (ISearchAttribute element : elements) {
            if (element.getAttributeNameSpace().equals(namespace)) {
                result.add(element.getAttributeName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public String[] getSearchNamespaces() {
        Set<String> result = new LinkedHashSet<String>();
        for (ISearchAttribute element : elements) {
            result.add(element.getAttributeNameSpace());
        }
        return result.toArray(new String[result.size()]);
    }

    public void setSearchMethod(int method) {
        searchMethod = method;
    }

    public int getSearchMethod() {
        return searchMethod;
    }

    public int getElementSize() {
        return elements.size();
    }

    public ISearchAttribute getSearchElementAt(int index) {
        return elements.get(index);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clear() {
        elements.clear();
    }

    private String get(String name) {
        String[] found = getSearchAttributes(AbstractWrapper.NAMESPACE, name);
        return found.length == 0 ? null : found[0];
    }

    public void setUniqueName(String value, int operator, boolean caseSensitive) {
        setSearchAttribute(AbstractWrapper.NAMESPACE, "uniquename", value, operator, caseSensitive);
    }

    public String getUniqueName() {
        return get("uniquename");
    }

    public void setDisplayName(String value, int operator, boolean caseSensitive) {
        setSearchAttribute(AbstractWrapper.NAMESPACE, "displayname", value, operator, caseSensitive);
    }

    public String getDisplayName() {
        return get("displayname");
    }

    public void setLogonUid(String value, int operator, boolean caseSensitive) {
        setUniqueName(value, operator, caseSensitive);
    }

    public String getLogonUid() {
        return getUniqueName();
    }

    boolean matches(AbstractWrapper principal) {
        if (elements.isEmpty()) {
            return true;
        }
        boolean or = searchMethod == SEARCHMETHOD_OR;
        for (ISearchAttribute element : elements) {
            boolean match = matches(principal, element);
            if (match == or) {
                return or;
            }
        }
        return !or;
    }

    private static boolean matches(AbstractWrapper principal, ISearchAttribute element) {
        String[] values = "displayname".equals(element.getAttributeName())
            ? new String[] {principal.getDisplayName()}
            : principal.getAttribute(element.getAttributeNameSpace(), element.getAttributeName());
        if (values == null) {
            return false;
        }
        String wanted = element.getAttributeValue();
        int flags = element.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
        Pattern pattern = element.getOperator() == ISearchAttribute.LIKE_OPERATOR
            ? Pattern.compile(Pattern.quote(wanted).replace("*", "\\E.*\\Q"), flags)
            : Pattern.compile(Pattern.quote(wanted), flags);
        for (String value : values) {
            if (value != null && pattern.matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }
}
