// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (host type): only what OmniControl calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.fml.config.IConfigSpec;

/**
 * A config built from defined values. Values hold their defaults until loaded; load reads "key = value" lines
 * (a flat TOML file), resets missing or out-of-range values to their default and writes the file back;
 * save writes the current values.
 */
public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override public synchronized void load(Path file) {
        this.file = file;
        Map<String, String> read = new HashMap<>();
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    String trimmed = line.strip();
                    // This stub reads only flat "key = value" lines and skips [section] headers,
                    // unlike NeoForge, which parses the whole file as TOML through NightConfig.
                    if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) continue;
                    int eq = trimmed.indexOf('=');
                    if (eq > 0) read.put(trimmed.substring(0, eq).strip(), trimmed.substring(eq + 1).strip());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        boolean corrected = !Files.exists(file);
        for (ConfigValue<?> value : values) corrected |= !value.read(read.get(value.path));
        if (corrected) save();
    }

    /** Writes the values to the loaded file; does nothing before the config was loaded. */
    public synchronized void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            for (String comment : value.comments) out.append("# ").append(comment).append('\n');
            out.append(value.path).append(" = ").append(value.current).append("\n\n");
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public abstract static class ConfigValue<T> {
        final String path;
        final List<String> comments;
        final T defaultValue;
        volatile T current;

        ConfigValue(String path, List<String> comments, T defaultValue) {
            this.path = path;
            this.comments = List.copyOf(comments);
            this.defaultValue = defaultValue;
            this.current = defaultValue;
        }

        /**
         * In this stub get returns the default before the config is loaded, unlike NeoForge, which
         * throws when no config is loaded yet.
         */
        public T get() { return current; }

        /** Changes the value in memory; SPEC.save() writes it. */
        public void set(T value) {
            if (!valid(value)) throw new IllegalArgumentException("Invalid value " + value + " for " + path);
            current = value;
        }

        boolean valid(T value) { return value != null; }

        /** Takes the text read from the file; false when it was missing or invalid (the default is used). */
        abstract boolean read(String text);
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, List<String> comments, int defaultValue, int min, int max) {
            super(path, comments, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override boolean valid(Integer value) { return value != null && value >= min && value <= max; }

        @Override boolean read(String text) {
            current = defaultValue;
            if (text == null) return false;
            try {
                int parsed = Integer.parseInt(text);
                if (!valid(parsed)) return false;
                current = parsed;
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> pendingComments = new ArrayList<>();

        public Builder comment(String... comment) {
            pendingComments.addAll(List.of(comment));
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default out of range for " + path);
            List<String> comments = new ArrayList<>(pendingComments);
            comments.add("Range: " + min + " ~ " + max);
            pendingComments.clear();
            IntValue value = new IntValue(path, comments, defaultValue, min, max);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }
}
