package com.torberel.portal.prt.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle that chains a repository bundle and an archive bundle.
 * When retrieving a resource value the repository bundle is used first;
 * if this fails, the archive bundle is used. If both fail, the key itself is returned.
 */
public class PortalResourceBundle extends ResourceBundle {
    /**
     * Fallback bundle; consulted only when the repository bundle yields nothing.
     */
    protected ResourceBundle mm_bundleFromArchive;
    /**
     * Preferred bundle; either of the two may be null.
     */
    protected ResourceBundle mm_bundleFromRepository;

    
    /**
     * Construct a new chain for two resource bundles.
     * When retrieving the resource property, the archive bundle is used only if the repository bundle fails.
     * @param bundleFromArchive
     * @param bundleFromRepository
     */
    public PortalResourceBundle(ResourceBundle bundleFromArchive, ResourceBundle bundleFromRepository) {
       super();
       mm_bundleFromArchive = bundleFromArchive;
       mm_bundleFromRepository = bundleFromRepository;
    }

    
    @Override
    public java.util.Enumeration getKeys() {
       // With both bundles null there are no keys, yet lookups still return the key itself.
       if( mm_bundleFromArchive == null && mm_bundleFromRepository == null ) return Collections.enumeration(Collections.EMPTY_LIST);
       if( mm_bundleFromArchive == null ) return mm_bundleFromRepository.getKeys();
       if( mm_bundleFromRepository == null ) return mm_bundleFromArchive.getKeys();
       
       Enumeration archiveKeys = mm_bundleFromArchive.getKeys();
       Enumeration repositoryKeys = mm_bundleFromRepository.getKeys();
       
       ArrayList keys = new ArrayList();
       // Repository keys come first, then archive keys not already listed, so each key appears
       // once.
       while(repositoryKeys.hasMoreElements()){  // put keys to be "generated"
         keys.add(repositoryKeys.nextElement());
      }
       
       while(archiveKeys.hasMoreElements()){  // add keys hard written and not existing in repository
         String key = (String)archiveKeys.nextElement();
         // contains is a linear scan, so merging costs quadratic time in the number of keys.
         if(!keys.contains(key))keys.add(key);
      }
       
       return Collections.enumeration(keys);
    }

    @Override
    protected Object handleGetObject(String key)throws MissingResourceException {
    	Object result = null;
    	if( mm_bundleFromRepository != null ) {
    		try {
    			// A missing key in the repository is swallowed so the archive can still supply it.
    			result = mm_bundleFromRepository.getObject(key);
    		} catch (MissingResourceException e) {
    			// resource is not available in repository bundle
    		}
    	}
        
    	if( result == null && mm_bundleFromArchive != null ) {
    		try {
    			result = mm_bundleFromArchive.getObject(key);
    		} catch (MissingResourceException e) {
    			// resource is not available in archive bundle
    		}
    	}        
        // Never reports a key as missing; an unknown key "title" comes back as "title".
        if( result == null ) return key;
        return result;
    }
    
    @Override
    public java.util.Locale getLocale() {
    	Locale aLocale = null;
    	
    	// The repository locale wins; with neither bundle giving one, the empty root locale is
    	// returned.
    	if( mm_bundleFromRepository != null ) aLocale = mm_bundleFromRepository.getLocale();
    	if( aLocale == null && mm_bundleFromArchive != null ) aLocale = mm_bundleFromArchive.getLocale(); 
    	if( aLocale == null ) aLocale = new Locale("","");
       
    	return aLocale;
    }
 }
