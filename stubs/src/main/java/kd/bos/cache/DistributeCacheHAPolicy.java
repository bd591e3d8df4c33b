// Stand-in for the host platform's distributed-cache policy, written from this project's calls
// (the in-memory cache has no replicas, so the policy changes nothing).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean local, boolean remote) {
    }
}
