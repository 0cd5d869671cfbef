// Stand-in for NeoForge's net.neoforged.fml.ModContainer (host type): only what OmniControl calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** One loaded mod: its id, its mod bus and the configs it registered. */
public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    /** Host: the launcher makes one per @Mod class. */
    public ModContainer(String modId) {
        this.modId = modId;
        ModList.get().add(modId);
    }

    public String getModId() { return modId; }

    /** File name as the game chooses it: "<modid>-<type>.toml" in FMLPaths.CONFIGDIR. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId + "-" + type.extension() + ".toml"));
    }

    /** Host: the configs registered so far (the launcher loads them and posts ModConfigEvent.Loading). */
    public List<ModConfig> getConfigs() { return List.copyOf(configs); }
}
