// Stand-in for the host platform's cache factory, written from this project's calls: the
// distributed cache is an in-memory map that lives with the stand-in's store.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(region);
    }
}
