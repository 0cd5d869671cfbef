/*
 * Stores one security policy per device in a single saved-data object that is always taken from
 * the overworld, so every dimension shares it. Each Policy records the owner, the three-color
 * code, a revision, controller and node values, an enabled flag, and allow and deny player sets.
 * Policies are keyed by dimension, position and identity. load and save convert the map to and
 * from a list of compound tags, and load skips records that fail to read.
 */
package com.pelredex.omnicontrol.security;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide persistent security state keyed by position and definitive device identity. */
public final class SecurityPolicies extends SavedData {
    public record Key(String dimension, long position, UUID identity) {
    }

    public record Policy(Key device, UUID owner, int[] colors, long revision, long controller, int node,
            boolean enabled, Set<UUID> allow, Set<UUID> deny) {
        /** Creates an enabled policy. */
        public Policy(Key device, UUID owner, int[] colors, long revision, long controller, int node) {
            this(device, owner, colors, revision, controller, node, true);
        }

        /** Creates a policy with empty allow and deny lists. */
        public Policy(Key device, UUID owner, int[] colors, long revision, long controller, int node, boolean enabled) {
            this(device, owner, colors, revision, controller, node, enabled, Set.of(), Set.of());
        }

        /**
         * Clones the caller's array and takes unmodifiable copies of both sets, so later changes
         * to the arguments don't reach the record; colors are validated here, so every Policy,
         * whether loaded or new, has passed SecurityService.checkColors.
         */
        public Policy {
            colors = colors.clone();
            SecurityService.checkColors(colors);
            allow = Set.copyOf(allow);
            deny = Set.copyOf(deny);
        }
        /**
         * Returns a fresh clone on each call so callers cannot alter the stored code.
         */
        @Override public int[] colors() { return colors.clone(); }
    }

    /**
     * Insertion-ordered, so save writes policies in the order they were added.
     */
    final Map<Key, Policy> policies = new LinkedHashMap<>();

    public static SecurityPolicies get(ServerLevel level) {
        // Always resolved from the overworld's storage under one name, whatever level is passed
        // in.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(SecurityPolicies::new, SecurityPolicies::load, null), "omnicontrol_security");
    }

    static SecurityPolicies load(CompoundTag tag, HolderLookup.Provider registries) {
        var result = new SecurityPolicies();
        for (Tag raw : tag.getList("policies", Tag.TAG_COMPOUND)) {
            var item = (CompoundTag) raw;
            // A record is skipped when reading any of its fields throws a runtime exception, or
            // when the Policy constructor does, as its color check can.
            try {
                var key = new Key(item.getString("dimension"), item.getLong("position"), item.getUUID("identity"));
                var policy = new Policy(key, item.getUUID("owner"), item.getIntArray("colors"),
                        item.getLong("revision"), item.getLong("controller"), item.getInt("node"),
                        item.getBoolean("enabled"), readIds(item, "allow"), readIds(item, "deny"));
                result.policies.put(key, policy);
            } catch (RuntimeException ignored) {
                // Skip an invalid record and keep loading the rest.
            }
        }
        return result;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var policy : policies.values()) {
            var item = new CompoundTag();
            item.putString("dimension", policy.device.dimension);
            item.putLong("position", policy.device.position);
            item.putUUID("identity", policy.device.identity);
            item.putUUID("owner", policy.owner);
            item.putIntArray("colors", policy.colors);
            item.putLong("revision", policy.revision);
            item.putLong("controller", policy.controller);
            item.putInt("node", policy.node);
            item.putBoolean("enabled", policy.enabled);
            writeIds(item, "allow", policy.allow);
            writeIds(item, "deny", policy.deny);
            list.add(item);
        }
        tag.put("policies", list);
        return tag;
    }

    private static Set<UUID> readIds(CompoundTag item, String key) {
        var result = new HashSet<UUID>();
        // Entries are read as string tags; an unparsable ID is dropped on its own instead of
        // failing the whole record.
        for (Tag raw : item.getList(key, Tag.TAG_STRING)) {
            try {
                result.add(UUID.fromString(raw.getAsString()));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed ids.
            }
        }
        return result;
    }

    /**
     * IDs are written in their standard string form, which readIds parses back.
     */
    private static void writeIds(CompoundTag item, String key, Set<UUID> ids) {
        var list = new ListTag();
        for (var id : ids) {
            list.add(StringTag.valueOf(id.toString()));
        }
        item.put(key, list);
    }
}
