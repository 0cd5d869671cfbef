/*
 * Holds in-game guide chapters, each keyed by a mod ID and made of topics that carry paragraph
 * translation keys and recipe IDs. Chapters go into one shared static list through register, which
 * rejects a second chapter for the same mod ID. The first call to installed adds the built-in
 * chapters once, then returns only the chapters whose mod is loaded, in registration order. All
 * access goes through static synchronized methods, so the list and the defaults flag share the
 * class monitor.
 */
package com.pelredex.omnicontrol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Registry of in-game guide chapters, one per mod. Each topic lists its paragraph translation keys
 * and the recipe IDs it shows.
 */
public final class GuideContent {
    private GuideContent() {}

    public record Topic(String id, List<String> paragraphs, List<ResourceLocation> recipes) {
        /**
         * List.copyOf makes the topic immutable, and a null list or a null element throws
         * NullPointerException at construction.
         */
        public Topic { paragraphs = List.copyOf(paragraphs); recipes = List.copyOf(recipes); }
    }

    public record Chapter(String modId, List<Topic> topics) {
        /**
         * Later changes to the list passed in do not reach the chapter.
         */
        public Chapter { topics = List.copyOf(topics); }
    }

    /**
     * Changed only inside synchronized methods; insertion order is the order that installed
     * returns.
     */
    private static final List<Chapter> CHAPTERS = new ArrayList<>();
    /**
     * Set once the built-in chapters are added, so repeated installed calls do not register them
     * again and trip the duplicate check.
     */
    private static boolean defaults;

    /** Adds a chapter; each modId may be registered only once. */
    public static synchronized void register(Chapter chapter) {
        // A duplicate throws before anything is added, so the list stays unchanged.
        if (CHAPTERS.stream().anyMatch(c -> c.modId().equals(chapter.modId())))
            throw new IllegalArgumentException("Duplicate guide chapter: " + chapter.modId());
        CHAPTERS.add(chapter);
    }

    public static synchronized List<Chapter> installed() {
        defaults();
        // Checks ModList on every call; Stream.toList returns an unmodifiable snapshot, so callers
        // cannot change the registry through it.
        return CHAPTERS.stream().filter(c -> ModList.get().isLoaded(c.modId())).toList();
    }

    /**
     * Builds keys guide.<mod>.<id>.1 through .<paragraphs>; e.g. topic("omnicontrol", "power", 3,
     * "omnicontrol:coal_generator") gives guide.omnicontrol.power.1 to .3 and one recipe ID. A
     * count of zero gives no paragraphs, and a malformed recipe string makes
     * ResourceLocation.parse throw.
     */
    private static Topic topic(String mod, String id, int paragraphs, String... recipes) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= paragraphs; i++) lines.add("guide." + mod + "." + id + "." + i);
        List<ResourceLocation> ids = new ArrayList<>();
        for (String recipe : recipes) ids.add(ResourceLocation.parse(recipe));
        return new Topic(id, lines, ids);
    }

    private static synchronized void defaults() {
        if (defaults) return;
        // The flag is set before registering, so the defaults are tried at most once even if a
        // registration throws. A chapter registered earlier under one of these mod IDs makes that
        // registration throw.
        defaults = true;
        // Chapters are added for every listed mod whether or not it is loaded; installed does the
        // filtering.
        register(new Chapter("omnicontrol", List.of(
            topic("omnicontrol", "start", 3),
            topic("omnicontrol", "network", 3),
            topic("omnicontrol", "materials", 3, "omnicontrol:material_processor",
                "omnicontrol:machine_block", "omnicontrol:blank_pcb",
                "omnicontrol:unfired_omni_bar_smelting"),
            topic("omnicontrol", "power", 3, "omnicontrol:coal_generator"),
            topic("omnicontrol", "recipes", 2, "omnicontrol:controller",
                "omnicontrol:cable", "omnicontrol:cable_blue_wool",
                "omnicontrol:cable_blue_recolor",
                "omnicontrol:coal_generator",
                "omnicontrol:module_array",
                "omnicontrol:omni_tool",
                "omnicontrol:survey_station"))));
        register(new Chapter("omnifabrication", List.of(
            topic("omnifabrication", "start", 3),
            topic("omnifabrication", "processing", 3),
            topic("omnifabrication", "design", 3),
            topic("omnifabrication", "recipes", 2))));
        register(new Chapter("omnigearfabrication", List.of(
            topic("omnigearfabrication", "start", 3),
            topic("omnigearfabrication", "weapon", 3),
            topic("omnigearfabrication", "recipes", 2))));
        register(new Chapter("omnidisplay", List.of(
            topic("omnidisplay", "start", 3),
            topic("omnidisplay", "image", 3),
            topic("omnidisplay", "recipes", 2, "omnidisplay:rgb_led_panel"))));
        register(new Chapter("omnistorage", List.of(
            topic("omnistorage", "start", 3),
            topic("omnistorage", "crafting", 3),
            topic("omnistorage", "recipes", 2, "omnistorage:storage_array", "omnistorage:storage_drive_1k", "omnistorage:terminal", "omnistorage:crafting_module", "omnistorage:pattern_module"))));
        register(new Chapter("omnidimensionmatrix", List.of(
            topic("omnidimensionmatrix", "start", 3),
            topic("omnidimensionmatrix", "portal", 3),
            topic("omnidimensionmatrix", "recipes", 2))));
        register(new Chapter("omnilights", List.of(
            topic("omnilights", "start", 3),
            topic("omnilights", "control", 3),
            topic("omnilights", "recipes", 2, "omnilights:light_block", "omnilights:light_panel", "omnilights:edge_light"))));
        // This chapter's only recipe uses a vanilla minecraft ID.
        register(new Chapter("omniindustrial", List.of(
            topic("omniindustrial", "start", 3),
            topic("omniindustrial", "power", 3),
            topic("omniindustrial", "recipes", 2, "minecraft:iron_ingot_from_smelting_iron_ore"))));
        register(new Chapter("omniessentials", List.of(
            topic("omniessentials", "backpack", 3),
            topic("omniessentials", "chamber", 3),
            topic("omniessentials", "recipes", 2, "omniessentials:omni_backpack", "omniessentials:backpack_battery", "omniessentials:backpack_tank", "omniessentials:backpack_jet", "omniessentials:backpack_link"))));
    }
}
