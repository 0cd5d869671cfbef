// Stand-in for Minecraft's net.minecraft.locale.Language (host type): the loaded language Component.translatable resolves from.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** en_us: every assets/<namespace>/lang/en_us.json on the classpath, loaded once as the game's language manager loads them. */
public final class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    /** The key's text, or the key itself when no language file names it. */
    public String getOrDefault(String key) { return texts.getOrDefault(key, key); }

    private static Language load() {
        Language language = new Language();
        try {
            for (URL assets : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (assets.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) assets.openConnection()).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) language.read(jar.getInputStream(entry));
                    }
                } else {
                    List<Path> files;
                    try (Stream<Path> namespaces = Files.list(Path.of(assets.toURI()))) {
                        files = namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList();
                    }
                    for (Path file : files) language.read(Files.newInputStream(file));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return language;
    }

    private void read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> texts.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }
}
