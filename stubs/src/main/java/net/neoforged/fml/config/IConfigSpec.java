// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec (host type): only what OmniControl calls.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Host: reads the file (writing it with defaults when missing or correcting bad values) and keeps it for later saves. */
    void load(Path file);
}
