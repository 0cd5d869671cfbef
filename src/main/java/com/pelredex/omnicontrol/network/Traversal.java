/*
 * Only nodes passing the conductor test are expanded, while non-conductors reached from them are
 * collected as the boundary, both in discovery order.
 */
package com.pelredex.omnicontrol.network;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** Breadth-first discovery of conducting members and the non-conducting nodes bordering them. */
public final class Traversal {
    public record Result<T>(Set<T> members, Set<T> boundary, boolean truncated) {}

    public static <T> Result<T> discover(
        T root,
        Function<T, List<T>> neighbors,
        Predicate<T> conductor,
        int limit
    ) {
        var members = new LinkedHashSet<T>();
        var boundary = new LinkedHashSet<T>();
        var queue = new ArrayDeque<T>();
        // The root counts as a member and is expanded without being tested as a conductor.
        members.add(root);
        queue.add(root);
        boolean truncated = false;
        while (!queue.isEmpty()) {
            for (var next : neighbors.apply(queue.removeFirst())) {
                // Non-conductors are recorded even after the limit is hit and are never queued, so
                // the search does not pass through them.
                if (!conductor.test(next)) {
                    boundary.add(next);
                } else if (!members.contains(next)) {
                    // limit includes the root, so a limit of 1 or less yields only the root. Once
                    // it is reached, new conductors are dropped and truncated is set, while
                    // members already queued are still expanded.
                    if (members.size() >= limit) {
                        truncated = true;
                        continue;
                    }
                    members.add(next);
                    queue.add(next);
                }
            }
        }
        return new Result<>(members, boundary, truncated);
    }
}
