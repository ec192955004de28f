package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.ILocaleTextPair;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.xfs.IXfsVisitor;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Visitor to collect text data from an object tree.
 * When an object tree has been passed, the collected text data can be obtained from
 * the text data container attribute.
 */
public class TextDataCollector extends PcdGlTransportVisitorBase implements IXfsVisitor {

	private PcdTransportTextData textData;
	private String unitName;
	/**
	 * Null means every locale is accepted.
	 */
	private Set localesSet;


	/**
	 * Standard constructor. All locales are acepted.
	 */
	public TextDataCollector(TransactionHandle transactionHandle, IBasicUnit aUnit) throws NamingException {
		this(transactionHandle, aUnit, null);
	}

	/**
	 * Constructor for a selected set of locales.
	 * @param theLocales the accepted locales, or <code>null</code> to accept all available locales
	 */
	public TextDataCollector(TransactionHandle transactionHandle, IBasicUnit aUnit, Locale[] theLocales) throws NamingException {
		textData = new PcdTransportTextData(transactionHandle, aUnit);
        unitName = aUnit.getPcdNameInNamespace(transactionHandle).toString();
		if (theLocales != null) {
			localesSet = new HashSet();
			for (int i = 0; i < theLocales.length; i++)
				localesSet.add(theLocales[i]);
		}
		else
			localesSet = null; 
	}

	/**
	 * Collect the non-empty texts of all text attributes of the object, including its
	 * delta link attributes, for the accepted locales.
	 */
	public int evaluate(XfsObject xfsObject, int scope) {
		try {
			IPcdAttributes plAttrs = null;
			IPcdAttribute plAttribute = null;
			String textResourceName = null;
			String textResourceKey = null;
			String textType = null;
            // Indexes 0 to 2 are the attribute sets passed to getAttributesDL; the same index is
            // the delta link type, which generateTextResourceName accepts only as 0, 1 or 2.
            for (int i = 0; i < 3; i++)
            {
            	plAttrs = xfsObject.getAttributesDL(i);
                if (plAttrs != null && plAttrs.size() > 0)
                {
					for (NamingEnumeration attrsEnum = plAttrs.getAll(); attrsEnum.hasMore(); ) {
                        plAttribute = (IPcdAttribute) attrsEnum.next();
                        if  (PcdAttributeValueType.TEXT.equals(plAttribute.getType())) {
                            textResourceName = PcdTransportTextData.generateTextResourceName(unitName, xfsObject, plAttribute, i);
                            textResourceKey = PcdTransportTextData.generateTextResourceKey(textResourceName);
                            textType = plAttribute.getTextType(); 
                            for (NamingEnumeration valuesEnum = plAttribute.getAll(); valuesEnum.hasMore(); ) {
                                ILocaleTextPair nextValue = (ILocaleTextPair) valuesEnum.next(); 
                                String text = nextValue.getText();
                                Locale locale = nextValue.getLocale();
                                // Empty or null texts are dropped here, so they are never
                                // exported; the locale filter applies per value.
                                if (text != null && text.length() > 0 && (localesSet == null || localesSet.contains(locale)))
                                    textData.putText(locale, textResourceKey, textResourceName, text, textType, i);
                            }
                        }
                    }
                }
            }

			// The base visitor decides how traversal continues after the texts of this object are
			// collected.
			return super.evaluate(xfsObject, scope);
		} catch (NamingException ne) {
			// Evaluate cannot throw checked exceptions, so NamingException is wrapped into a
			// runtime exception.
			throw new PcdRuntimeException("PcdTransportDependenciesDescriptor.evaluate(): catched NamingException", ne);
		}

	}

	/**
	 * Return text data container holding all texts.
	 * Use this getter after passing an object tree to the visitor.
	 */
	public PcdTransportTextData getTextData() {
		return textData;
	}

}
