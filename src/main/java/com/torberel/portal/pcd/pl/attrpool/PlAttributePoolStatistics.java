/*
 * Immutable snapshot of three pool counts, with derived figures: hits found, their share of all
 * requests, and pooled requests per entry.
 */
package com.torberel.portal.pcd.pl.attrpool;

public class PlAttributePoolStatistics {
    private final long totalAttributeCount;
    private final long pooledAttributeCount;
    private final long poolSize;


    public PlAttributePoolStatistics(long totalAttributeCount, long pooledAttributeCount, long poolSize) {
        this.totalAttributeCount = totalAttributeCount;
        this.pooledAttributeCount = pooledAttributeCount;
        this.poolSize = poolSize;
    }

    public long getTotalAttributeCount() {
        return totalAttributeCount;
    }

    public long getPooledAttributeCount() {
        return pooledAttributeCount;
    }

    public long getPoolSize() {
        return poolSize;
    }

    /**
     * Pooled counts both hits and inserts, and each insert added one entry, so subtracting the
     * pool size leaves the hits as long as size still equals the inserts made; for example pooled
     * 7 with size 3 gives 4.
     */
    public long getFoundAttributeCount() {
        return pooledAttributeCount - poolSize;
    }

    public int getFoundAttributePercentage() {
        int result = 0;
        if (totalAttributeCount > 0) {
            // Integer percentage truncated toward zero: 4 of 10 gives 40, and 1 of 3 gives 33. A
            // zero total yields 0 instead of dividing by zero.
            result = (int) (getFoundAttributeCount() * 100 / totalAttributeCount);
        }
        return result;
    }

    public long getPoolRatio() {
        long result = 0;
        if (poolSize > 0) {
            // Long division, so 7 pooled over a size of 3 gives 2. A zero size yields 0.
            result = pooledAttributeCount / poolSize;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer(200);
        buff.append("\nPlAttributePoolStatistics");
        buff.append("\n=========================");
        buff.append("\nTotal Attribute # :").append(getTotalAttributeCount());
        buff.append("\nPooled Attribute #:").append(getPooledAttributeCount());
        buff.append("\nPool Size         :").append(getPoolSize());
        buff.append("\nFound Attribute # :").append(getFoundAttributeCount()).append(" (").append(getFoundAttributePercentage()).append("%)");
        buff.append("\nPool Ratio        :").append(getPoolRatio());
        return buff.toString();
    }
}
