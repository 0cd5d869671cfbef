// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths (host type): only what OmniControl calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Game folders. GAMEDIR defaults to ./run (or the system property "omnicontrol.gameDir"); the launcher may move it with setGameDir. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of(System.getProperty("omnicontrol.gameDir", "run")).toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The folder, created when missing. */
    public Path get() {
        Path path = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
