// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig (host type): only what OmniControl calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.loading.FMLPaths;

/** A registered config: its type, spec and file (in FMLPaths.CONFIGDIR). */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }

    /** Host: where the file lives. */
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }

    /** Host: (re)reads the file into the spec's values; the caller posts ModConfigEvent.Loading or Reloading. */
    public void load() { spec.load(getFullPath()); }

    public enum Type {
        SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
