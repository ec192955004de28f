/*
 * Prints one PlContext and its whole subtree to the log file under a single transaction handle.
 * dumpActualCtx writes the context's name and object class and then three attribute groups, with
 * printAttribute formatting each value by its attribute value type. dumpDirectChildren lists the
 * direct children; for each one it creates a new dumper that prints the child and then recurses
 * into that child's children. The result is a depth-first, pre-order listing.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;
import com.torberel.portal.pcd.pl.PlNameClassPair;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

class PlCtxDumper
{
  /**
   * Both fields are fixed at construction, and child dumpers are given the same handle as their
   * parent.
   */
  private final PlContext plCtx;
  private final TransactionHandle handle;

  PlCtxDumper(PlContext aPlCtx, TransactionHandle ahandle)
  {
    this.plCtx = aPlCtx; this.handle = ahandle;
  }

  void dumpActualCtx() {
    TestLogger out = TestLogger.getInstance();
    try {
      String url = this.plCtx.getName().toString();
      String oClass = this.plCtx.getObjectClass();
      out.writelnToFileOnly("------------------------------------------------------------------------");
      out.writelnToFileOnly("PlContext: " + url + ";[" + oClass + "]");
      out.writelnToFileOnly("");
      out.writelnToFileOnly("Attributes ADD");
      out.writelnToFileOnly("");
      // The three groups are read with getAttributes(1), (0) and (2) and printed under the
      // headings ADD, REPLACE and REMOVE respectively. A null result prints only the heading.
      PlAttributes atts = this.plCtx.getAttributes(1);
      if (atts != null) {
        NamingEnumeration<Attribute> neAdd = atts.getAll();
        while (neAdd.hasMore()) {
          PlAttribute att = (PlAttribute)neAdd.next();
          PcdAttributeValueType valType = att.getAttributeValueType();
          String attrKey = att.getID();
          out.writelnToFileOnly("     AttributeKey: " + attrKey + " [" + valType.getName() + "]");
          printAttribute(att, out, valType);
        }
      }

      out.writelnToFileOnly("");
      out.writelnToFileOnly("Attributes REPLACE");
      out.writelnToFileOnly("");
      atts = this.plCtx.getAttributes(0);
      if (atts != null) {
        NamingEnumeration<Attribute> neAdd = atts.getAll();
        while (neAdd.hasMore()) {
          PlAttribute att = (PlAttribute)neAdd.next();
          PcdAttributeValueType valType = att.getAttributeValueType();

          String attrKey = att.getID();
          out.writelnToFileOnly("     AttributeKey: " + attrKey + " [" + valType.getName() + "]");
          printAttribute(att, out, valType);
        }
      }

      out.writelnToFileOnly("");
      out.writelnToFileOnly("Attributes REMOVE");
      out.writelnToFileOnly("");
      atts = this.plCtx.getAttributes(2);
      if (atts != null) {
        NamingEnumeration<Attribute> neAdd = atts.getAll();
        while (neAdd.hasMore()) {
          PlAttribute att = (PlAttribute)neAdd.next();
          PcdAttributeValueType valType = att.getAttributeValueType();

          String attrKey = att.getID();
          out.writelnToFileOnly("     AttributeKey: " + attrKey + " [" + valType.getName() + "]");
          printAttribute(att, out, valType);
        }
      }
    } catch (NamingException e) {
      out.severe("Error while dumping PlContext " + this.plCtx.getName().toString(), e);
    }
  }

  private void printAttribute(PlAttribute att, TestLogger out, PcdAttributeValueType valType)
    throws NamingException
  {
    // A multi-valued attribute prints one Value line per value, each formatted according to the
    // type of the attribute rather than the class of the value.
    NamingEnumeration<?> neAttVals = att.getAll();
    while (neAttVals.hasMore()) {
      Object val = neAttVals.next();
      if (valType == PcdAttributeValueType.TEXT) {
        PlLocaleTextPair actPlLocPair = (PlLocaleTextPair)val;
        String localeString = actPlLocPair.getLocale().toString();
        String text = actPlLocPair.getText();
        out.writelnToFileOnly("          Value: [" + localeString + "] " + text);
      } else if (valType == PcdAttributeValueType.STRING) {
        String value = (String)val;
        out.writelnToFileOnly("          Value: " + value);
        // For this attribute the value is also passed through convertShortNameToName, and the
        // result is printed in parentheses on an extra indented line.
        if (att.getID().equalsIgnoreCase("com.sap.portal.pcd.gl.pl.TargetLinkSoft"))
        {
          String longStr = PlFactory.getInstance().convertShortNameToName(value);
          out.writelnToFileOnly("                 (" + longStr + ")");
        }
      } else if (valType == PcdAttributeValueType.BOOLEAN) {
        out.writelnToFileOnly("          Value: " + val.toString());
      } else if (valType == PcdAttributeValueType.BINARY_STREAM) {
        // Binary content is never printed, only a placeholder.
        out.writelnToFileOnly("          Value: <BINARY STREAM>");
      } else if (valType == PcdAttributeValueType.DATE) {
        Date value = (Date)val;
        // A new formatter is built for each value, using the default locale and the pattern
        // day.month.year hour:minute:second.
        SimpleDateFormat fmt = new SimpleDateFormat();
        fmt.applyPattern("dd.MM.yyyy hh:mm:ss");
        String datFormatted = fmt.format(value);
        out.writelnToFileOnly("          Value: " + datFormatted);
      } else if (valType == PcdAttributeValueType.INTEGER) {
        Integer i = (Integer)val;
        out.writelnToFileOnly("          Value: " + i.toString());
      } else if (valType == PcdAttributeValueType.DOUBLE) {
        Double i = (Double)val;
        out.writelnToFileOnly("          Value: " + i.toString());
      } else if (valType == PcdAttributeValueType.LONG) {
        Long i = (Long)val;
        out.writelnToFileOnly("          Value: " + i.toString());
      } else {
        // Value types not handled above print only a placeholder line, without the value.
        out.writelnToFileOnly("          Other Value");
      }
    }
  }

  /**
   * Example: for a context A whose children are B and D, where B has a child C, the caller prints
   * A and this method then prints B, C and D in that order. A NamingException while listing ends
   * the loop over the remaining siblings at that level only.
   */
  void dumpDirectChildren() throws PlException, SQLException {
    NamingEnumeration<PlNameClassPair> ne = this.plCtx.list(this.handle);
    try {
      while (ne.hasMore()) {
        PlNameClassPair plNcp = ne.next();
        String childAtomicName = plNcp.getAtomicName();
        PlContext child = (PlContext)this.plCtx.lookup(this.handle, childAtomicName);
        // Each child gets its own dumper, so the recursion carries the child context while reusing
        // this handle.
        PlCtxDumper plCtxDmp = new PlCtxDumper(child, this.handle);
        plCtxDmp.dumpActualCtx();
        plCtxDmp.dumpDirectChildren();
      }
    }
    catch (NamingException localNamingException) {
      // a naming error ends the listing of the remaining children
    }
  }
}
