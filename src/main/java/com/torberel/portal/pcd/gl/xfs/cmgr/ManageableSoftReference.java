/*
 * A soft reference to a cached object that can also pin the object through a strong field. It
 * carries the CacheWeight and priority flag that CacheManager uses to decide which entries to pin.
 * keepStrongReference and keepSoftReferenceOnly switch between the two states and count each
 * switch in shared static counters, which CacheManager.traverse reports and resets. They also
 * trace the switch when the current cache manager's info flag is set.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.softcache.RemovableSoftReference;

import java.lang.ref.ReferenceQueue;
import java.text.DateFormat;

public class ManageableSoftReference extends RemovableSoftReference {
    private static final char SEP = ',';
    private final static DateFormat df =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    private CacheWeight weight;
    private boolean hasPriority;

    private int cnt;
    private long createdAt;
    private long timestamp;
    /**
     * While non-null, this field keeps the referent strongly reachable, so the soft reference
     * cannot be cleared.
     */
    private Object strongref = null;
    
    /**
     * Counters shared by all instances; CacheManager.traverse reports and zeroes them.
     */
    protected static int softToHard =0;
    protected static int hardToSoft=0;
    
    public ManageableSoftReference(Object referent, ReferenceQueue aReferenceQueue, Object aCacheId, Object aObjectId) {
        super(referent, aReferenceQueue, aCacheId, aObjectId);
        this.createdAt = this.timestamp = System.currentTimeMillis();
        this.cnt = 0;
    }
    
    public ManageableSoftReference(Object referent, ReferenceQueue aReferenceQueue, Object aCacheId, Object aObjectId, boolean keepStrongReference) {
        this(referent, aReferenceQueue, aCacheId, aObjectId);
        if(keepStrongReference) {
            this.strongref = referent;
        }
    }

    public long lastAccessedAt() {
        return this.timestamp;
    }
    public long createdAt() {
        return this.createdAt;
    }
    public int getAccessCount() {
        return this.cnt;
    }
    
    /**
     * Counts and traces only a switch from soft to hard, not a repeated call. The strong field is
     * re-read from the soft reference each time, so after the referent has been cleared it becomes
     * null and null is returned. The trace message casts the referent to XfsContext.
     */
    public Object keepStrongReference() {
        if ( this.strongref == null ) {
            ManageableSoftReference.softToHard++;
            AbstractCacheManager cm = XfsFactory.getInstance().getCacheManager();
            if ( cm.isInfoTraceActive() ) {
                if (super.get() != null)
                    cm.getTrace().message(3, cm.getLocation(), "[CacheManager.keepStrongReference()] set HARD_REF: ", ((XfsContext) super.get()).getName());
            }
        }
        this.strongref = super.get();
        return this.strongref; 
    }
    
    /**
     * Releasing an entry that is already soft changes nothing and is not counted.
     */
    public void keepSoftReferenceOnly() {
        if ( strongref != null ) {
            ManageableSoftReference.hardToSoft++;
            AbstractCacheManager cm = XfsFactory.getInstance().getCacheManager();
            if ( cm.isInfoTraceActive() ) {
                cm.getTrace().message(3, cm.getLocation(), "[CacheManager.keepSoftReferenceOnly()] set SOFT_REF: ", ((XfsContext) super.get()).getName());
            }
        }
        this.strongref = null;
    }

    public void setWeight(CacheWeight weight) {
        this.weight = weight;
    }

    public CacheWeight getWeight() {
        return this.weight;
    }

    public boolean getPriority() {
        return this.hasPriority;
    }

    public void hasPriority() {
        this.hasPriority = true;
    }

    public void hasNoPriority() {
        this.hasPriority = false;
    }

    /**
     * Comma-separated fields: generation, weight, priority, whether pinned, access count, then
     * creation time and last access time in medium date-time style. Requires a weight to be set.
     */
    public String toString() {
        return ((new StringBuffer(100))
            .append(this.weight.getGeneration())
            .append(SEP)
            .append(this.weight.getWeight())
            .append(SEP)
            .append(this.hasPriority)
            .append(SEP)
            .append(this.strongref != null)
            .append(SEP)
            .append(this.cnt)
            .append(SEP)
            .append(df.format(new Long(this.createdAt)))
            .append(SEP)
            .append(df.format(new Long(this.timestamp)))
            .toString());
    }
}
