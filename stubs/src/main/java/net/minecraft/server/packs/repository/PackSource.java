// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource (host type): only what OmniControl calls.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public interface PackSource {
    PackSource DEFAULT = create("default", true);
    PackSource BUILT_IN = create("built_in", true);
    PackSource SERVER = create("server", true);

    Component decorate(Component name);

    boolean shouldAddAutomatically();

    static PackSource create(String name, boolean addAutomatically) {
        return new PackSource() {
            @Override public Component decorate(Component packName) { return packName; }
            @Override public boolean shouldAddAutomatically() { return addAutomatically; }
            @Override public String toString() { return name; }
        };
    }
}
