/*
 * Runs forever in the background, sleeping for the cleanup interval (10000 ms by default) and then
 * asking the owning pool to delete every idle connection that was last closed no later than the
 * keeping period ago (30000 ms by default).
 */
package com.torberel.portal.pcd.pl.pooling;

class CleanupThread extends Thread
{
   private final PlConnectionPool mm_pool;
   private int mm_cleanupInterval = 10000;
   private int mm_minConnectionKeepingPeriod = 30000;

   CleanupThread(PlConnectionPool pool)
   {
      this.mm_pool = pool;
   }

   void setCleanupInterval(int interval)
   {
      this.mm_cleanupInterval = interval;
   }

   int getCleanupInterval()
   {
      return this.mm_cleanupInterval;
   }

   void setMinConnectionKeepingPeriod(int period)
   {
      this.mm_minConnectionKeepingPeriod = period;
   }

   int getMinConnectionKeepingPeriod()
   {
      return this.mm_minConnectionKeepingPeriod;
   }

   public void run()
   {
      while (true)
      {
         try
         {
            Thread.sleep(this.mm_cleanupInterval);
         }
         catch (InterruptedException e)
         {
         }
         long currentTime = System.currentTimeMillis();
         // With the defaults, at time 100000 the limit is 70000, so a connection last closed at
         // 70000 or earlier is removed.
         long timeLimit = currentTime - this.mm_minConnectionKeepingPeriod;
         this.mm_pool.removeOldConnections(timeLimit);
      }
   }
}
