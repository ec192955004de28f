/*
 * Runs the data manager's upgrade, generate and save steps on a design in that order, logging each
 * outcome to the "upgradeLogger" user logger.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.UserSpecificLogger;

public class DesignImporterBaseFunctionality
{
   protected final UserSpecificLogger logger = new UserSpecificLogger("upgradeLogger");
   final IPortalDesignDataManager dataManager;
   
   DesignImporterBaseFunctionality (IPortalDesignDataManager dataManager)
   {      
      this.dataManager = dataManager;
   }

   
   /**
    * Nested try blocks make each step run only after the previous one returned normally; e.g. a
    * failing generate means save is never called. Every exception is logged and swallowed, so
    * callers get no indication of failure. The method is final, so subclasses cannot change this
    * sequence.
    */
   public final void upgradeGenerateSave(IPortalDesignInfo design)
   {
      try
      {
	 dataManager.upgrade(design);
	 if (logger.doLog(LogLevel.IMPORTANT_INFO)) logger.importantInfo("Upgrade has been performed.");
         try
         {
            dataManager.generate(design);   
            if (logger.doLog(LogLevel.IMPORTANT_INFO)) logger.importantInfo(new StringBuffer().append("Design \"").append(design.getId()).append("\" has been generated.").toString());
            try
            {
               dataManager.saveDesign(design);
               if (logger.doLog(LogLevel.IMPORTANT_INFO)) logger.importantInfo(new StringBuffer().append("Design \"").append(design.getId()).append("\" has been saved.").toString());
            }
            catch(Exception ex) // Exception caught while saving.
            {
               // A save failure is logged without checking the ERROR level, unlike the other two
               // steps.
               logger.error(new StringBuffer().append("Exception caught while saving design: ").append(ex.getMessage()).toString(), ex);
            }
         }
         catch(Exception ex) // Exception caught while generating.
         {
            if (logger.doLog(LogLevel.ERROR)) logger.error(new StringBuffer().append("Exception caught wile generating design: ").append(ex.getMessage()).toString(), ex);
         }
      }
      catch(Exception ex)
      {
	 if (logger.doLog(LogLevel.ERROR)) logger.error(new StringBuffer().append("Exception caught while upgrading: ").append(ex.getMessage()).toString(), ex);
      }
   }
}
