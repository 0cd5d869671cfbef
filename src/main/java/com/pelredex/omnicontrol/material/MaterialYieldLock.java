/*
 * Pins a world's material yield in a per-world lock file the first time the world is opened, and
 * afterwards returns the number stored there. pin looks in a fixed order: an existing lock, then
 * an old migration marker's yield line, then the legacy config files, then the configured value.
 * The chosen number is written with CREATE_NEW. Every number read from a file passes through
 * checked, which limits it to 1..128.
 */
package com.pelredex.omnicontrol.material;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MaterialYieldLock {
    public static final String FILE = "omni-core-material-yield-v1.txt";
    /**
     * The pattern is multiline-anchored, so a line such as "yield=16" anywhere in the lock
     * matches. Up to three digits parse here, and checked then enforces the range.
     */
    private static final Pattern YIELD = Pattern.compile("(?m)^yield=(\\d{1,3})$");
    private static final Pattern OLD_YIELD = Pattern.compile("Canonical material yield: (\\d{1,3})");
    private static final Pattern CONFIG_YIELD = Pattern.compile("(?m)^\\s*pixelDustYieldPerMaterialUnit\\s*=\\s*(\\d{1,3})\\s*$");

    private MaterialYieldLock() {
    }

    /**
     * An existing lock beats every other source, so changing the configured value never alters a
     * pinned world. Example: configured 9 and a marker containing "Canonical material yield: 4"
     * writes yield=4 and returns 4.
     */
    public static int pin(Path worldConfig, int configured, List<Path> legacyConfigs) throws IOException {
        // The argument is validated even when a lock already exists and the argument is not used.
        if (configured < 1 || configured > 128) throw new IllegalArgumentException("Invalid material yield");
        Path lock = worldConfig.resolve(FILE);
        if (Files.exists(lock)) return strict(lock, YIELD);

        Path migration = worldConfig.resolve("omni-core-material-migration-v1.txt");
        Integer prior = null;
        if (Files.exists(migration)) {
            String text = Files.readString(migration);
            Matcher old = OLD_YIELD.matcher(text);
            if (old.find()) {
                prior = checked(Integer.parseInt(old.group(1)));
            } else {
                // Legacy configs are read only when the marker lacks the old yield line. Missing
                // paths yield null and are skipped, two files both saying 8 give 8, and 8 against
                // 6 throws.
                for (Path candidate : legacyConfigs) {
                    Integer found = readConfig(candidate);
                    if (found == null) continue;
                    if (prior != null && !prior.equals(found)) {
                        throw new IOException("Conflicting legacy material yields. Verify the world's original yield and create "
                                + lock + " containing yield=N before opening it.");
                    }
                    prior = found;
                }
                // A marker whose yield cannot be recovered stops loading rather than silently
                // pinning the configured value.
                if (prior == null) throw new IOException("This world has an old material migration marker without a yield. "
                        + "Verify its original yield and create " + lock
                        + " containing yield=N (1..128) before opening it; no inventory or Vault data was changed.");
            }
        }

        // With no marker file at all, prior stays null and the configured value is pinned.
        int pinned = prior == null ? configured : prior;
        Files.createDirectories(worldConfig);
        // CREATE_NEW throws if the file appeared after the exists check, so a lock written in
        // between is not overwritten.
        Files.writeString(lock, "yield=" + pinned + "\n", java.nio.file.StandardOpenOption.CREATE_NEW);
        return pinned;
    }

    /**
     * Only the first match counts, and a lock with no valid line fails the load instead of falling
     * back.
     */
    private static int strict(Path path, Pattern pattern) throws IOException {
        String text = Files.readString(path);
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) throw new IOException("Invalid material yield lock " + path
                + ". Expected yield=N (1..128); world material was not loaded.");
        return checked(Integer.parseInt(matcher.group(1)));
    }

    /**
     * A value like 999 parses because of the three-digit patterns but is rejected here, as is 0.
     */
    private static int checked(int value) throws IOException {
        if (value < 1 || value > 128) throw new IOException("Material yield outside 1..128");
        return value;
    }

    /**
     * Returns null for a null path, a missing or non-regular file, or a file without the key line.
     * A present but out-of-range value throws instead.
     */
    public static Integer readConfig(Path path) throws IOException {
        if (path == null || !Files.isRegularFile(path)) return null;
        Matcher matcher = CONFIG_YIELD.matcher(Files.readString(path));
        return matcher.find() ? checked(Integer.parseInt(matcher.group(1))) : null;
    }
}
