package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;

/**
 * Fixed-size ring buffer of permission-check results; when the configured maximum length is 0 or
 * less, cache stays null and caching is off.
 */
public class AclCache
{

  private AclCacheEntry[] cache;
  private int lastElementIndex = 0;

  private int firstElementIndex = 0;

  private int numberOfElements = 0;

  public AclCache()
  {
    if (GlConfiguration.getInstance().getAclCacheMaxLength()>0)
      this.cache = new AclCacheEntry[GlConfiguration.getInstance().getAclCacheMaxLength()];
  }
  
  /**
   * Returns an Acl cache entry,<br>
   * entries found to be NOT VALID any more during the search are removed from the cache.
   * @param user
   * @return cache entry if the user and permission were found; else null
   */
  public synchronized AclCacheEntry get( Object user, String permission )
  {
  	
    AclCacheEntry entry = null;
    
    if (this.cache != null)
    {

      int i = this.firstElementIndex;
      int j = 0;
      // The scan stops at the first empty slot or after one full pass, so it relies on the live
      // entries being contiguous starting at firstElementIndex.
      while ( (j < this.cache.length) && (this.cache[i] != null)) // search cache entry
      {
        AclCacheEntry nextEntry = this.cache[i];
        if (nextEntry == null ) // search failed if entry is null
        {
          break;
        }
        
        if (nextEntry.isValid())
        {
          if (nextEntry.equals(user, permission) ) // search success if entry match
          {
            entry = nextEntry;
            break;
          }
        }
        else // remove no more valid user
        {
          // Expired entries are dropped during the scan; first only advances while entries remain,
          // so an emptied cache keeps its index for the next add.
          this.cache[i] = null;
          this.numberOfElements -= 1;
          if ( this.numberOfElements > 0)
          { // move first pointer
            this.firstElementIndex = (this.firstElementIndex+1) % this.cache.length;
          }
        }
        i = (i + 1) % this.cache.length;
        j++;
      }
    }
    return entry;
  }
  
  public synchronized void add(Object user, String permission, boolean result)
  {
    if (this.cache != null)
    {
      // When the buffer is full, the oldest slot at first is overwritten, and first and last both
      // move forward one step.
      if (this.numberOfElements == this.cache.length)
      {
        // skip the oldest cache entry; increment first and last Element Index
        this.cache[this.firstElementIndex] = new AclCacheEntry(user, permission, result, GlConfiguration.getInstance().getAclCacheValidity());
        this.lastElementIndex = (this.lastElementIndex+1) % this.cache.length;
        this.firstElementIndex = (this.firstElementIndex+1) % this.cache.length;
      }
      else
      {
        // For the very first entry, last is left where it is, so first and last point at the same
        // slot.
        if (this.numberOfElements > 0)
        { // increment last cache pointer if at least one entry exist
          this.lastElementIndex = (this.lastElementIndex+1) % this.cache.length;
        }
        this.cache[this.lastElementIndex] = new AclCacheEntry(user, permission, result, GlConfiguration.getInstance().getAclCacheValidity());
        this.numberOfElements += 1;
      }
    }
  }

}
