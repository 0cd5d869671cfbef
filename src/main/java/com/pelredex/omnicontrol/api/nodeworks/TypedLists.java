/*
 * Parses a list of at most 512 characters by splitting on commas, trimming and lowercasing each
 * part, and skipping blank parts. Unknown values are rejected, and first-seen order is kept
 * without duplicates, so " A, b,,a " with {a, b} allowed gives [a, b].
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Strict parser for bounded comma-separated lowercase values. */
public final class TypedLists {
    private TypedLists() {}
    public static List<String> parse(String value, Set<String> allowed) {
        if (value.length() > 512) throw new IllegalArgumentException("List exceeds 512 characters");
        LinkedHashSet<String> parsed = new LinkedHashSet<>();
        for (String part : value.split(",")) {
            String entry = part.trim().toLowerCase(Locale.ROOT);
            if (entry.isBlank()) continue;
            if (!allowed.contains(entry)) throw new IllegalArgumentException("Unknown list value: " + entry);
            parsed.add(entry);
        }
        // The limit is checked after duplicates are merged, so repeated entries count once.
        if (parsed.size() > 32) throw new IllegalArgumentException("List exceeds 32 entries");
        return List.copyOf(parsed);
    }
}
