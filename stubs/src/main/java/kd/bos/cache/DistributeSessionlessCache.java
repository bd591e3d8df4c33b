// Stand-in for the host platform's distributed cache, written from this project's calls: one
// region of an in-memory map kept with the store (standin.Store), each entry with its own timeout.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

import standin.Store;

public class DistributeSessionlessCache {

    private final String region;

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String get(String key) {
        Object[] entry = Store.get().cache().get(region + "/" + key);
        if (entry == null || System.currentTimeMillis() >= (Long) entry[1]) {
            Store.get().cache().remove(region + "/" + key);
            return null;
        }
        return (String) entry[0];
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        Store.get().cache().put(region + "/" + key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }
}
