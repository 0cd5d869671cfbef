// Stand-in for NeoForge's net.neoforged.fml.ModList (host type): only what OmniControl calls.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The ids of the loaded mods: the game and NeoForge, plus every ModContainer the launcher creates. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Host: called by ModContainer. */
    void add(String modId) { loaded.add(modId); }
}
