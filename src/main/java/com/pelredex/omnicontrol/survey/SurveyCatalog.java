/*
 * Keeps a saved set of discovered block ids for the whole server, always stored in the overworld's
 * data storage whatever level is passed in. add rejects the air variants, barriers, structure
 * voids and any block in the catalog_excluded tag. Lookups check the registry and that tag again,
 * so a block that later becomes unregistered or excluded is hidden but stays in the set. The set
 * keeps insertion order, and list and available sort their output. load also merges entries from
 * an "owners" list and marks the data dirty so the next save writes only the flat list.
 */
package com.pelredex.omnicontrol.survey;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

public final class SurveyCatalog extends SavedData {
    public static final TagKey<Block> EXCLUDED = TagKey.create(Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("omnicontrol", "catalog_excluded"));
    public record Entry(ResourceLocation id, String name, String source) {}
    /**
     * Ids are stored as strings, and the set removes duplicates.
     */
    private final LinkedHashSet<String> blocks = new LinkedHashSet<>();
    /**
     * computeIfAbsent creates an empty catalog when no saved data exists and loads it otherwise.
     */
    public static SurveyCatalog get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new Factory<>(SurveyCatalog::new, SurveyCatalog::load, null), "omniessentials_survey_catalog");
    }
    /**
     * Returns true only when the block was newly added, and only then marks the data dirty, so
     * adding a duplicate does not trigger a save.
     */
    public boolean add(Block block) {
        if (block.defaultBlockState().is(EXCLUDED) || block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR
            || block == Blocks.BARRIER || block == Blocks.STRUCTURE_VOID) return false;
        var id = BuiltInRegistries.BLOCK.getKey(block);
        // The id must resolve back to a registered block before it is stored.
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return false;
        var added = blocks.add(id.toString());
        if (added) setDirty();
        return added;
    }
    /**
     * The string must parse and name a registered block, and it then goes through the same filters
     * as add(Block).
     */
    public boolean add(UUID ignored, String value) {
        var id = ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) && add(BuiltInRegistries.BLOCK.get(id));
    }
    /**
     * The last check compares the raw string, so the value must be written exactly as stored, with
     * its namespace, to match.
     */
    public boolean contains(UUID ignored, String value) {
        var id = ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.BLOCK.containsKey(id)
            && !BuiltInRegistries.BLOCK.get(id).defaultBlockState().is(EXCLUDED) && blocks.contains(value);
    }
    /**
     * Results are sorted by id string, and entries that fail contains are left out.
     */
    public List<String> list(UUID ignored) { return blocks.stream().filter(value -> contains(null, value)).sorted().toList(); }
    /**
     * Entries are sorted by display name, with the id string breaking ties; source is the id's
     * namespace.
     */
    public List<Entry> available() {
        return blocks.stream().map(ResourceLocation::tryParse).filter(Objects::nonNull)
            .filter(BuiltInRegistries.BLOCK::containsKey).filter(id -> !BuiltInRegistries.BLOCK.get(id).defaultBlockState().is(EXCLUDED))
            .map(id -> new Entry(id, BuiltInRegistries.BLOCK.get(id).getName().getString(), id.getNamespace()))
            .sorted(Comparator.comparing(Entry::name).thenComparing(entry -> entry.id().toString())).toList();
    }
    private static SurveyCatalog load(CompoundTag tag, HolderLookup.Provider ignored) {
        var catalog = new SurveyCatalog();
        // Strings that don't parse as a resource location are dropped while loading.
        for (Tag value : tag.getList("blocks", Tag.TAG_STRING)) if (ResourceLocation.tryParse(value.getAsString()) != null) catalog.blocks.add(value.getAsString());
        // Merge legacy per-owner storage into the shared set; it is dropped on the next save.
        for (Tag value : tag.getList("owners", Tag.TAG_COMPOUND)) {
            var compound = (CompoundTag) value;
            for (Tag block : compound.getList("blocks", Tag.TAG_STRING)) if (ResourceLocation.tryParse(block.getAsString()) != null) catalog.blocks.add(block.getAsString());
        }
        // Marking dirty forces a save, which writes only the flat "blocks" list.
        if (tag.contains("owners")) catalog.setDirty();
        return catalog;
    }
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignored) {
        // Ids are written in insertion order, which load keeps.
        var blocksTag = new ListTag(); blocks.forEach(id -> blocksTag.add(StringTag.valueOf(id)));
        tag.put("blocks", blocksTag);
        return tag;
    }
}
