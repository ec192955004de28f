/*
 * Loads and saves the browser descriptor set as XML through a browser persistency manager. Loading
 * calls parse with BrowserContentHandler registered. That handler fills the set from getBrowsers
 * with one descriptor per "b" element and resolves fallbacks at document end. The result is then
 * marked initialized, so later edits set its modified flag. Saving happens only when that flag is
 * set: BrowserSerializer builds a new DOM document sorted by id, serializes it into memory and
 * hands the bytes to the persistency manager. Both public methods are synchronized on the
 * marshaller, which owns the single content handler and serializer they share.
 */
package com.torberel.portal.design.browser;

import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.marshaller.MarshallerException;
import com.torberel.portal.design.marshaller.XmlMarshaller;
import com.torberel.portal.design.persistency.IBrowserPersistencyManager;
import com.torberel.portal.design.persistency.IPersistencyManager;
import com.torberel.portal.design.util.XMLSerializerWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public class BrowserXmlMarshaller extends XmlMarshaller {
	private static final String                     CONFIG_FILE           = "/META-INF/services/BrowserDataXmlMarshallerConfiguration.properties";
	private BrowserContentHandler                   browserContentHandler = new BrowserContentHandler(); 
	private BrowserSerializer                       serializer;
	/**
	 * Element names; BROWSER_SECTION is the per-browser element that the parser matches and the
	 * serializer writes.
	 */
	interface IBrowserTagNames {
		String BROWSERS        = "browsers";
		String BROWSER_SECTION = "b";
	}

	/**
	 * Attribute names shared by reading in processBrowserSection and writing in accept, so a
	 * change here affects both directions.
	 */
	interface IBrowserAttNames {
		String BROWSER_ID               = "id";
		String BROWSER_NAME             = "name";
		String BROWSER_FALLBACK         = "fallback";
		String BROWSER_SECTION_ABSTRACT = "abstract";
		String BROWSER_FILE_EXTENTION   = "e";
		String BROWSER_FAMILY           = "f";
	}

	public BrowserXmlMarshaller(final IPersistencyManager persistencyManager) throws MarshallerException {
		this(persistencyManager, CONFIG_FILE);
	}

	public BrowserXmlMarshaller(final IPersistencyManager persistencyManager, String configFile) throws MarshallerException {
		super(persistencyManager, new BrowserDescriptorHandler(), configFile);
		// The content handler must be registered before any parse call so that
		// getBrowserDescriptorHandler receives its events.
		this.setContentHandler(browserContentHandler);
		serializer = new BrowserSerializer();		
	}
	
	public synchronized IBrowserDescriptorHandler getBrowserDescriptorHandler() throws MarshallerException {
		// The persistency manager is cast to IBrowserPersistencyManager; its browser data is
		// parsed, which fills browserContentHandler.
		this.parse(((IBrowserPersistencyManager)this.getPersistencyManager()).getBrowserDescriptorHandler());
		IBrowserDescriptorHandler browserDescriptorHandler = browserContentHandler.getBrowserDescriptorHandler();
		// Called only after parsing, so the setter calls made while reading did not mark the
		// handler modified.
		browserDescriptorHandler.setInitialized();
		return browserDescriptorHandler;
	}
	
	public synchronized void putBrowserDescriptorHandler(IBrowserDescriptorHandler browsers, boolean preview) 
	throws	MarshallerException, 
			CannotPersistItemException 
	{
		// Unmodified sets are not written. A preview write keeps the flag set, so a later
		// non-preview call still persists the changes.
		if(browsers.getModified()){
		    ((IBrowserPersistencyManager) this.getPersistencyManager()).updateBrowserDescriptorHandler(serializer.accept(browsers), preview);
		    if(!preview){
                browsers.resetModified();
            }
        }
	}
			
	interface IBrowserDescriptorHandlerSource{
		IBrowserDescriptorHandler getBrowserDescriptorHandler();
	}
	private class BrowserContentHandler implements ContentHandler, IBrowserDescriptorHandlerSource {
		private IBrowserDescriptorHandler browsers;
		public void characters(char[] ch, int start, int length) {} 
		
		public void skippedEntity(String name) {}
		
		public void ignorableWhitespace(char[] ch, int start, int length) {} 
		
		public void processingInstruction(String target, String data) {}
		
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}
		
		public void startDocument() {
			// getBrowsers supplies the handler that receives the parsed descriptors.
			browsers = getBrowsers();
		}
		public void endDocument() {
			// Resolving here, rather than per element, lets an entry name a fallback that appears
			// later in the document, such as id "a" with fallback "b" placed before "b" itself.
			browsers.setupFallbackStructure();
		}
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			if(qName.equals(IBrowserTagNames.BROWSER_SECTION)){
				processBrowserSection(atts);
			}
		}
		public void endElement(String uri, String localName, String qName) {
		}
		
		//No functionality betwween start/endPrefixMapping so far.
		public void startPrefixMapping(String prefix, String uri) {
		}
		public void endPrefixMapping(String prefix) {
		}

		private Locator locator = null;		
		
		private void processBrowserSection(Attributes atts){
			// A missing id attribute gives null, which makes createBrowserDescriptor throw
			// IllegalArgumentException; a repeated id throws RuntimeException and stops the parse.
			BrowserDescriptor browser = browsers.createBrowserDescriptor(atts.getValue(IBrowserAttNames.BROWSER_ID));
			browser.setBrowserName(atts.getValue(IBrowserAttNames.BROWSER_NAME));
			// Boolean.valueOf yields true only for "true" in any letter case; a missing attribute
			// gives false.
			browser.setAbstract(Boolean.valueOf(atts.getValue(IBrowserAttNames.BROWSER_SECTION_ABSTRACT)).booleanValue());
			browser.setBrowserCssFileExtension(atts.getValue(IBrowserAttNames.BROWSER_FILE_EXTENTION));
			// Only the id is stored here; endDocument later swaps it for the matching descriptor.
			browser.setFallbackBrowser(atts.getValue(IBrowserAttNames.BROWSER_FALLBACK));
			browser.setBrowserFamily(atts.getValue(IBrowserAttNames.BROWSER_FAMILY));
		}

		public IBrowserDescriptorHandler getBrowserDescriptorHandler(){
			return browsers;
		}
	
	}	
	private class BrowserSerializer{
		private Document doc;
        BrowserSerializer() throws MarshallerException {
		}

		InputStream accept(IBrowserDescriptorHandler browserDescriptorHandler) throws MarshallerException {
			// Creates a new document on each call, so earlier output never carries over.
			prepare();
			Element dppNode = doc.createElement(IBrowserTagNames.BROWSERS);
			doc.appendChild(dppNode);
			BrowserDescriptor[] browsers = browserDescriptorHandler.getBrowserDescriptors();
			// Entries are ordered by id as strings, so "10" comes before "2". A comparison result
			// of 0 means equal ids: it is logged, and the TreeSet keeps only the first of them.
			SortedSet sortedBrowsers = new TreeSet(new Comparator(){
				public int compare(Object o1, Object o2) {
					int result = ((BrowserDescriptor)o1).getId().compareTo(((BrowserDescriptor)o2).getId());
					if(result == 0){
						ILogger logger = LogManager.getLogger();
						if(logger.doLog(LogLevel.ERROR)){
							logger.error(new StringBuffer(128).append("BrowserId \"").append(((BrowserDescriptor)o1).getId()).append("\" occurs more than one times."));
						}
					}
					return result;
				}
			});
			for(int i = 0 ; i < browsers.length ; i++){
				sortedBrowsers.add(browsers[i]);
			}
			Iterator iter = sortedBrowsers.iterator();
			while(iter.hasNext()){
				this.accept(dppNode, (BrowserDescriptor)iter.next());
			}
            BufferedOutputStream os = null;
            ByteArrayOutputStream bos = null; 
            ByteArrayInputStream bis = null;
			try{
                bos = new ByteArrayOutputStream();
				os = new BufferedOutputStream(bos);
				XMLSerializerWrapper.serialize(doc, os);
                // Flushing the buffered stream before toByteArray puts all serialized bytes into
                // the byte array.
                os.flush();
                bis = new ByteArrayInputStream(bos.toByteArray());
			}
			catch(IOException ex){
				throw new MarshallerException("IOException caught during serialization of the DesignParameterPool: " + ex.getMessage());
			}
			finally{
				try{
					if(os != null){
						os.close();
					}
				}
				catch(IOException ex){
					throw new MarshallerException("IOException caught during serialization of the DesignParameterPool. Unable to close output stream: " + ex.getMessage());
				}
			}
			// The caller gets an in-memory stream over the whole serialized document.
			return bis;
		}
		
		private void accept(Element parent, BrowserDescriptor browser){
			Element browserElement = doc.createElement(IBrowserTagNames.BROWSER_SECTION);
			browserElement.setAttribute(IBrowserAttNames.BROWSER_ID, browser.getId());
			browserElement.setAttribute(IBrowserAttNames.BROWSER_NAME, browser.getBrowserName());
			// The fallback is written as an id whether it is still pending or already resolved.
			browserElement.setAttribute(IBrowserAttNames.BROWSER_FALLBACK, browser.getFallbackBrowserDescriptorId());
			browserElement.setAttribute(IBrowserAttNames.BROWSER_SECTION_ABSTRACT, String.valueOf(browser.isAbstract()));
			browserElement.setAttribute(IBrowserAttNames.BROWSER_FILE_EXTENTION, browser.getBrowserCssFileExtension());
			browserElement.setAttribute(IBrowserAttNames.BROWSER_FAMILY, browser.getBrowserFamily());
			parent.appendChild(browserElement);
		}
		private void prepare(){
			doc = getNewDocument();
		}
		
	}

}
