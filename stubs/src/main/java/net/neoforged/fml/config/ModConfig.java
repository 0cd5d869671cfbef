// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig (host type): only what OmniControl calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

/** A registered config: its type, spec and file (in FMLPaths.CONFIGDIR). */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return container.getModId(); }
    public String getFileName() { return fileName; }

    /** Host: where the file lives. */
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }

    /** Host: (re)reads the file into the spec's values; the caller posts ModConfigEvent.Loading or Reloading. */
    public void load() { spec.load(getFullPath()); }

    public enum Type {
        SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
