// Stand-in for Minecraft's net.minecraft.locale.Language (host type): the loaded language Component.translatable resolves from.
package net.minecraft.locale;

import java.util.Map;

/** en_us: the texts of the language files the launcher loads at start, by key. */
public final class Language {
    private static final Language INSTANCE = new Language();
    private static Map<String, String> texts = Map.of();

    public static Language getInstance() { return INSTANCE; }

    /** Host: the loaded language's texts replace those before. */
    public static void inject(Map<String, String> loaded) { texts = Map.copyOf(loaded); }

    /** The key's text, or the key itself when no language file names it. */
    public String getOrDefault(String key) { return texts.getOrDefault(key, key); }
}
