package com.torberel.portal.design.versionsupport;

/**
 * Base exception of the upgrade of designs and of upgrade documents. Unchecked, like the
 * design service's other exceptions; the cause is kept.
 */
public class UpgradeException extends RuntimeException {

   public UpgradeException()
   {
   }

   public UpgradeException(String message)
   {
      super(message);
   }

   /**
    * The cause is passed on to RuntimeException, so it shows in the stack trace.
    */
   public UpgradeException(String message, Exception ex)
   {
      super(message, ex);
   }
}
