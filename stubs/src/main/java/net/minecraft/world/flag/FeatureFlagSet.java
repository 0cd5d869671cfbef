// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet (host type): only what OmniControl calls.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    private final Set<String> flags;

    public FeatureFlagSet(Set<String> flags) { this.flags = Set.copyOf(flags); }

    @Override public String toString() { return "FeatureFlagSet" + flags; }
}
