/*
 * Estimates the storage size of a PCD context tree and feeds the figures into the shared Counter.
 * Constructing a PlContextSizer already counts the context's object class and sizes its attributes
 * of three kinds. countChildren then lists the children through the transaction handle, looks each
 * one up and builds a sizer for it. This counts the whole subtree below the start context
 * depth-first.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;
import com.torberel.portal.pcd.pl.PlNameClassPair;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.io.IOException;
import java.io.InputStream;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

class PlContextSizer {
	final PlContext plCtx;
	final TransactionHandle txHandle;
	final TestLoggerConsole logger;
	
	public PlContextSizer(TransactionHandle txHandle, PlContext ctx, TestLoggerConsole logger) {
		this.plCtx = ctx;
		this.txHandle = txHandle;
		this.logger = logger;
		
		// 1) Increase object count
		Counter.getInstance().count(ctx.getObjectClass());
	
		// size all attributes (type=1: newest values)
		calculateAttributeSizes(this.plCtx, 1); 
		// size all deltaLinks
		calculateAttributeSizes(this.plCtx, 2); 
		// size all backlinks
		calculateAttributeSizes(this.plCtx, 0); 
	}
	
	private void calculateAttributeSizes(PlContext ctx, int deltaLinkType) {
		try {
			PlAttributes atts = ctx.getAttributes(deltaLinkType);
			if (atts == null) {
				return;
			}
			
			NamingEnumeration<Attribute> neAdd = atts.getAll();
			while (neAdd.hasMore()) {
				PlAttribute att = (PlAttribute) neAdd.next();
				// 1) Count attribute key:
				// Let's say we have an UTF-8 mapping in which characters may have 2 bytes (hopefully not more).
				// Thus the length of the string is multiplied by 2
				String attrKey = att.getID();
				// Each key counts two bytes per character, e.g. a key of 5 characters adds 10
				// bytes.
				Counter.getInstance().countAttributeSize(attrKey.length()*2);
				
				// 2) Now let's see which value counts for the type and estimates the value
				if (att.getAttributeValueType() == PcdAttributeValueType.TEXT) {
					// Each locale/text pair counts two bytes per character for both parts, e.g.
					// locale en with text Hello adds 4 + 10 = 14 bytes.
					NamingEnumeration<? extends Object> neAllVal = att.getAll();
					while (neAllVal.hasMore()) {
						PlLocaleTextPair actPlLocPair = (PlLocaleTextPair)neAllVal.next();
						int lenLocale = actPlLocPair.getLocale().toString().length()*2;
						int lenString = actPlLocPair.getText().length()*2;
						Counter.getInstance().countAttributeSize(lenLocale+lenString);
					}
				}
				else if (att.getAttributeValueType() == PcdAttributeValueType.STRING) {
					String val = (String)att.get();
					// mm_instance is already set here because the constructor called
					// Counter.getInstance before sizing any attribute.
					Counter.mm_instance.countAttributeSize(val.length()*2);
				}
				else if (att.getAttributeValueType() == PcdAttributeValueType.BINARY_STREAM) {
					// The stream is read byte by byte to its end, so the size is the exact byte
					// count.
					InputStream is = att.getBinaryStream(0);
					try {
						int cntLen=0;
						while(is.read() > -1) {
							cntLen++;
						}
						Counter.getInstance().countAttributeSize(cntLen);
					} catch (IOException e) {
						logger.severe("Exception while calculating attribute size", e);
					}
				}
				else if (att.getAttributeValueType() == PcdAttributeValueType.BOOLEAN) {
					// Fixed sizes per type: one byte for BOOLEAN and BYTE, four for INTEGER, eight
					// for LONG and DATE; any other type adds nothing beyond its key.
					Counter.getInstance().countAttributeSize(1);
				}
				else if (att.getAttributeValueType() == PcdAttributeValueType.LONG) {
					Counter.getInstance().countAttributeSize(8);
				}
				else if (att.getAttributeValueType() == PcdAttributeValueType.INTEGER) {
					Counter.getInstance().countAttributeSize(4);
				}
				else if (att.getAttributeValueType() == PcdAttributeValueType.BYTE) {
					Counter.getInstance().countAttributeSize(1);
				}
				else if (att.getAttributeValueType() == PcdAttributeValueType.DATE) {
					Counter.getInstance().countAttributeSize(8);
				}
			}
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}

	
	
	public void countChildren() {
		try {
			NamingEnumeration<PlNameClassPair> ne = plCtx.list(txHandle);
			while (ne.hasMore()){
				PlNameClassPair plNcp = ne.next();
				String childAtomicName = plNcp.getAtomicName();
				PlContext child = (PlContext) plCtx.lookup(txHandle, new PcdName(childAtomicName));			
				PlContextSizer childSizeCalculator = new PlContextSizer(txHandle, child, this.logger);
				childSizeCalculator.countChildren();
			}
		}
		catch (Exception e) {
			logger.severe("Exception while calculating size", e);
		}
	}
}
