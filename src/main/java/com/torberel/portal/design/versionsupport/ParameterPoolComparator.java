/*
 * Command-line tool that compares the design parameter pools of two design data roots, browser by
 * browser, and writes the result as an upgrade section into an upgrade document. main builds a
 * DataManager for each root and wraps the old root's upgrade document manager in a comparator. It
 * then calls compare with the new root first. compare requires both sides to have the same browser
 * ids. For each browser, checkParameters sorts every parameter id found in either pool into a
 * result slot, and compare gathers the DOM nodes under one upgrade element and saves the document.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameterPool;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * Compares two parameter pools and prepares the corresponding upgrade configuration
 * according to a new set of design and browser data.
 * </p>
 */
class ParameterPoolComparator
{   
   /**
    * Creates every node added here and owns the document that compare appends to and saves; main
    * passes in the old root's manager.
    */
   private UpgradeDocument60Manager upgradeDocumentManager;
   
   private ParameterPoolComparator(UpgradeDocument60Manager upgradeDocumentManager)
   {
      this.upgradeDocumentManager = upgradeDocumentManager;
   }
   
   /**
    * <p>
    * Compare the two given parameter sets.
    * </p>
    */
   private void compare(IPortalDesignDataManager dataManagerOne, IPortalDesignDataManager dataManagerTwo)
   {
      // One list per result slot of checkParameters (errors, two kinds of new-element nodes,
      // exists advice); the index order must match that array, because results are merged by
      // index.
      List[] newUpgradeDocumentElements = new List[4];
      newUpgradeDocumentElements[0] = new ArrayList(8);
      newUpgradeDocumentElements[1] = new ArrayList(128);
      newUpgradeDocumentElements[2] = new ArrayList(128);
      newUpgradeDocumentElements[3] = new ArrayList(512);
      
      if(dataManagerOne == null)
      {
         throw new IllegalArgumentException("dataManagerOne must not be null.");
      }
      
      if(dataManagerTwo == null)
      {
         throw new IllegalArgumentException("dataManagerTwo must not be null.");
      }
      
      IPortalCssDeclarationParameterPool parameterPoolOne = dataManagerOne.getDesignParameterPool();
      IPortalCssDeclarationParameterPool parameterPoolTwo = dataManagerTwo.getDesignParameterPool();
      IBrowserDescriptor[] browsersOne = sortBrowsers(dataManagerOne.getBrowsers());
      IBrowserDescriptor[] browsersTwo = sortBrowsers(dataManagerTwo.getBrowsers());
      
      // Throws unless both sides hold the same browser ids in the same sorted order, which lets
      // the loop below pair browsersOne[i] with browsersTwo[i].
      compareBrowsers(browsersOne, browsersTwo);
      
      int i = browsersOne.length;
      
      while(--i >= 0)
      {
         Collection[] result = checkParameters(parameterPoolOne, parameterPoolTwo, browsersOne[i], browsersTwo[i]);
         
         int j = result.length;
         
         while(--j >= 0)
         {
            newUpgradeDocumentElements[j].addAll(result[j]);
         }
      }
      
      int k = newUpgradeDocumentElements.length;
      
      // Appends slots 3, 2 and 1 to slot 0 in that order, so the section lists errors first, then
      // exists advice, then the slot 2 nodes and then the slot 1 nodes.
      while(--k >= 1)
      {
         newUpgradeDocumentElements[0].addAll(newUpgradeDocumentElements[k]);
      }
      
      Node[] parameterElements = (Node [])newUpgradeDocumentElements[0].toArray(new Node[newUpgradeDocumentElements[0].size()]);
      
      Element upgradeSection = upgradeDocumentManager.createUpgradeElement();
      
      for(int n = 0; n < parameterElements.length; n++)
      {
         upgradeSection.appendChild(parameterElements[n]);
      }
      
      // The section reaches the document only here and is written out by saveUpgradeDocument;
      // without that call the nodes stay in memory.
      upgradeDocumentManager.getUpgradeDocument().getDocumentElement().appendChild(upgradeSection);
      upgradeDocumentManager.saveUpgradeDocument();
   }
   
   /**
    * <p>
    * Compare the ruling parameters of both pools for one browser and return
    * the resulting upgrade nodes: errors, new parameters, new image parameters
    * and existing parameters.
    * </p>
    */
   private Collection[] checkParameters(IPortalCssDeclarationParameterPool parameterPoolOne, IPortalCssDeclarationParameterPool parameterPoolTwo, IBrowserDescriptor browserOne, IBrowserDescriptor browserTwo)
   {
      if(!browserOne.getId().equals(browserTwo.getId()))
      {
         throw new IllegalArgumentException("browser mismatch.");
      }
      
      List newParameterNodes = new ArrayList(128);
      List newImageParameterNodes = new ArrayList(64);
      List errorNodes = new ArrayList(64);
      List existingNodes = new ArrayList(512);
      
      // Ordering by id turns the set into a union of ids: when both pools hold a parameter with
      // the same id, addAll keeps pool one's instance and drops pool two's.
      SortedSet parameters = new TreeSet(new Comparator() 
      {
         public int compare(Object o1, Object o2) 
         {
            return ((IPortalCssDeclarationParameter)o1).getId().compareTo(((IPortalCssDeclarationParameter)o2).getId());
         }});
      
      parameters.addAll(Arrays.asList(parameterPoolOne.getRulingParameters(browserOne, false)));
      parameters.addAll(Arrays.asList(parameterPoolTwo.getRulingParameters(browserTwo, false)));
      
      IPortalCssDeclarationParameter p1;
      IPortalCssDeclarationParameter p2;
      
      Iterator it = parameters.iterator();
      
      while(it.hasNext())
      {
         IPortalCssDeclarationParameter p = (IPortalCssDeclarationParameter)it.next();
         
         p1 = parameterPoolOne.getRulingParameter(browserOne, p.getId(), false);
         p2 = parameterPoolTwo.getRulingParameter(browserTwo, p.getId(), false);
         
         // Example: pool one rules a and b, pool two rules b and c. b is in both and yields exists
         // advice, c is missing from pool one and yields an element node, and a is missing from
         // pool two and yields error advice.
         if((p1 != null) && (p2 != null))
         {
            existingNodes.add(upgradeDocumentManager.createParameterExistsAdvice(p1.getId(), p1.getBrowserDescriptor().getId()));
            continue;
         }
         
         // Every id in the set came from one of the pools, so this fires only if the single-id
         // lookup disagrees with getRulingParameters.
         if((p1 == null) && (p2 == null))
         {
            throw new IllegalStateException("p1 and p2 cannot be null at the same time.");
         }
         
         // Here p came from pool two; image parameters become image elements stored in slot 1, and
         // other parameters become parameter elements stored in slot 2.
         if(p1 == null)
         {
            if(p instanceof IPortalCssDeclarationImageParameter)
            {
               newParameterNodes.add(upgradeDocumentManager.createImageElement(p.getId(), browserOne.getId()));
            }
            else
            {
               newImageParameterNodes.add(upgradeDocumentManager.createParameterElement(p.getId(), browserOne.getId()));
            }
         }
            
         if(p2 == null)
         {
            errorNodes.add(upgradeDocumentManager.createErrorAdvice(p.getId(), browserOne.getId()));
         }
      }
            
      Collection[] result = new Collection[4];
      
      result[0] = errorNodes;
      result[1] = newParameterNodes;
      result[2] = newImageParameterNodes;
      result[3] = existingNodes;
      
      return result;
   }
   
   private IBrowserDescriptor[] sortBrowsers(IBrowserDescriptor[] browsers)
   {
      // Browsers with equal ids collapse into one entry in this set.
      SortedSet ss = new TreeSet(new Comparator() 
      {
         public int compare(Object o1, Object o2) 
         {
            return ((IBrowserDescriptor)o1).getId().compareTo(((IBrowserDescriptor)o2).getId());
         }});
      
      ss.addAll(Arrays.asList(browsers));
      
      // toArray writes into the given array when the set fits, so the caller's array is sorted in
      // place and returned.
      return (IBrowserDescriptor[])ss.toArray(browsers);
   }
   
   /**
    * Returns true or throws; it never returns false.
    */
   private boolean compareBrowsers(IBrowserDescriptor[] browsersOne, IBrowserDescriptor[] browsersTwo)
   {
      if(browsersOne.length != browsersTwo.length)
      {
         throw new IllegalStateException("Number of browsers is different.");
      }
      else
      {
         int i = browsersOne.length;
      
         while(--i >= 0)
         {
            if(!browsersOne[i].getId().equals(browsersTwo[i].getId()))
            {
               throw new IllegalStateException("Not matching browsers found (" + browsersOne[i] + "/" + browsersTwo[i] + ")");
            }  
         }
      }
      
      return true;
   }
   
   
   
   public static final void main(String[] args)
   {
      ILogger logger = LogManager.getLogger("com.torberel.portal.design.versionsupport");
      
      try
      {
         if(args.length < 2)
         {
            logger.error("usage: dataRootOld dataRootNew");
            
            return;
         }
         
         // args[1] is the new root and is passed to compare first, so parameters found only in the
         // new data get error advice and those found only in the old data get element nodes; the
         // upgrade document comes from the old root.
         DataManager leedingDataManager = getDataManager(new File(args[1]));
         DataManager dependentDataManager = getDataManager(new File(args[0]));
         
         ParameterPoolComparator comparator = new ParameterPoolComparator(dependentDataManager.getUpgradeDocument60Manager());
         comparator.compare(leedingDataManager, dependentDataManager);
      }
      catch(Exception ex)
      {
         // Any failure, including the argument checks in getDataManager, ends up here; it is
         // logged, its stack trace is printed, and main returns normally.
         logger.error(ex.getMessage());
         ex.printStackTrace();
      }
   }
   
   private static DataManager getDataManager(File rootDirectory)
   {
      // Rejects a null, missing or non-directory root with IllegalArgumentException before any
      // DataManager is built.
      if(rootDirectory == null)
      {
         throw new IllegalArgumentException("root directory must not be null.");
      }
      
      if(!rootDirectory.exists())
      {
         throw new IllegalArgumentException("root directory does not exist.");
      }
      
      if(rootDirectory.isFile())
      {
         throw new IllegalArgumentException("root direcory is a file.");
      }
      
      Properties config = new Properties();
      // The base directory property is the only configuration handed to the DataManager.
      config.setProperty("com.torberel.portal.design.designdata.baseDirectory", rootDirectory.getPath());
      
      return new DataManager(config);
   }
}
