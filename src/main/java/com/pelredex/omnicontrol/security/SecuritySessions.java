/*
 * Tracks in memory which connections have unlocked which devices, and how long each player must
 * wait after entering wrong codes for a device. A grant stores the policy revision it was made
 * for, so granted fails once the policy's revision differs. failed and retry share the failures
 * table, and success clears a player's entry for a device. Neither table is saved.
 */
package com.pelredex.omnicontrol.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** Session-only successful unlocks and bounded failed-code rate limiting. */
public final class SecuritySessions {
    private record Attempt(UUID player, SecurityPolicies.Key device) {
    }

    private record Limit(int failures, long until) {
    }

    /**
     * Weak keys let a connection's grants disappear once the connection object is no longer
     * referenced elsewhere.
     */
    private final Map<Object, Map<SecurityPolicies.Key, Long>> grants = new WeakHashMap<>();
    private final LinkedHashMap<Attempt, Limit> failures = new LinkedHashMap<>();

    public boolean granted(Object connection, SecurityPolicies.Policy policy) {
        // A grant counts only for the exact revision stored; a policy with any other revision
        // needs a new unlock.
        return grants.getOrDefault(connection, Map.of()).getOrDefault(policy.device(), Long.MIN_VALUE)
                == policy.revision();
    }

    public void grant(Object connection, SecurityPolicies.Policy policy) {
        var devices = grants.computeIfAbsent(connection, ignored -> new LinkedHashMap<>());
        // Re-granting a device already present updates its revision but keeps its original place
        // in the eviction order.
        devices.put(policy.device(), policy.revision());
        // Keep at most 256 grants per connection, dropping the oldest first.
        while (devices.size() > 256) {
            devices.remove(devices.keySet().iterator().next());
        }
    }

    public void logout(Object connection) {
        grants.remove(connection);
    }

    public void revoke(SecurityPolicies.Key key) {
        for (var devices : grants.values()) {
            devices.remove(key);
        }
    }

    public int retry(UUID player, SecurityPolicies.Key key, long now) {
        var limit = failures.get(new Attempt(player, key));
        // Remaining wait in the same units as now, never negative and capped at Integer.MAX_VALUE.
        return limit == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0, limit.until - now));
    }

    public void failed(UUID player, SecurityPolicies.Key key, long now) {
        var attempt = new Attempt(player, key);
        var old = failures.get(attempt);
        // The failure count stops at 10, and the wait is 20 doubled per failure up to 1200: 20,
        // 40, 80, 160, 320, 640, then 1200 from the seventh failure on.
        int count = old == null ? 1 : Math.min(10, old.failures + 1);
        failures.put(attempt, new Limit(count, now + Math.min(1200L, 20L << (count - 1))));
        // At most 4096 entries are kept, evicting the earliest inserted; repeated failures on an
        // existing entry keep its place.
        while (failures.size() > 4096) {
            failures.remove(failures.keySet().iterator().next());
        }
    }

    public void success(UUID player, SecurityPolicies.Key key) {
        failures.remove(new Attempt(player, key));
    }
}
