// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource (host type): only what OmniControl calls.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource BUILT_IN = create("built_in");

    static PackSource create(String name) {
        return new PackSource() {
            @Override public String toString() { return name; }
        };
    }
}
