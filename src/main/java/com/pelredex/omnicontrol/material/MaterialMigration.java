/*
 * Rewrites item ids from the omnifabrication namespace to the omnicontrol namespace wherever pixel
 * dust is stored, and holds one dust yield fixed for the open world. Chunk-load events queue chunk
 * positions per level. Each server level tick then rewrites the block entities of those chunks
 * that are loaded, and every 20 game ticks it swaps old-namespace stacks in player inventories.
 * Item entities are converted as they join a level. At server start the yield is pinned through
 * MaterialYieldLock and kept in a static field. The tick and config-reload handlers use that field
 * to put the config back, and server stop clears it. A legacy global yield is only available to
 * the start handler if captureLegacyYield has run before it.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.api.material.MaterialConversions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Converts saved, inventory-resident and dropped material items from the old
 * namespace. The dust yield is pinned per world when the server starts; a
 * legacy yield is imported only into a world without a marker, and live
 * changes are reverted to the pinned value.
 */
@EventBusSubscriber(modid = "omnicontrol")
public final class MaterialMigration {
    /**
     * Chunk positions packed by ChunkPos.toLong, queued per level until the chunk is loaded enough
     * to scan; weak keys let a level that is no longer referenced drop out of the map.
     */
    private static final Map<ServerLevel, Set<Long>> PENDING = new WeakHashMap<>();
    /**
     * Set only by captureLegacyYield, read by the start handler when the world has neither marker
     * file, and cleared once a start succeeds.
     */
    private static Integer legacyGlobalYield;
    /** Yield sealed by the currently open world; null outside an open world. */
    private static volatile Integer pinnedWorldYield;
    /** Test-run yield pin; active only under NeoForge's enabled GameTest run. */
    private static volatile Integer gameTestYield;

    /**
     * Reads the old global config only when the new omnicontrol-server.toml is absent and the old
     * file exists. Any failure, including an unparsable number, is logged and leaves
     * legacyGlobalYield unchanged.
     */
    public static void captureLegacyYield() {
        try {
            Path config = FMLPaths.CONFIGDIR.get();
            Path legacy = config.resolve("omnifabrication-server.toml");
            if (Files.exists(config.resolve("omnicontrol-server.toml")) || !Files.exists(legacy)) {
                return;
            }
            legacyGlobalYield = readYield(legacy);
        } catch (Exception exception) {
            LoggerFactory.getLogger(MaterialMigration.class)
                    .warn("Legacy material config capture: {}", exception.toString());
        }
    }

    /**
     * Takes the first line that assigns digits to pixelDustYieldPerMaterialUnit and clamps the
     * value to 1..128, so 500 becomes 128 and 0 becomes 1. It returns null when no such line
     * matches.
     */
    private static Integer readYield(Path file) throws IOException {
        var matcher = Pattern.compile("(?m)^\\s*pixelDustYieldPerMaterialUnit\\s*=\\s*(\\d+)")
                .matcher(Files.readString(file));
        return matcher.find() ? Math.clamp(Integer.parseInt(matcher.group(1)), 1, 128) : null;
    }

    /**
     * Walks the compound and every compound inside it or inside its lists, returning true if any
     * level was renamed.
     */
    public static boolean rewrite(CompoundTag tag) {
        boolean changed = false;
        // An id is renamed only when its compound also carries count or Count, so only compounds
        // shaped like item stacks are touched.
        if (tag.getString("id").equals("omnifabrication:pixel_dust") && (tag.contains("count") || tag.contains("Count"))) {
            tag.putString("id", "omnicontrol:pixel_dust"); changed = true;
        }
        // Loops over a copy of the key set because the rename writes into the same compound.
        for (String key : List.copyOf(tag.getAllKeys())) {
            var nested = tag.get(key);
            if (nested instanceof CompoundTag compound) changed |= rewrite(compound);
            else if (nested instanceof ListTag list) for (var entry : list)
                if (entry instanceof CompoundTag compound) changed |= rewrite(compound);
        }
        return changed;
    }

    /**
     * Returns the argument itself when nothing needs converting, which lets callers test for a
     * change with !=. The input stack is not modified: the item swap builds a new stack with the
     * same count and component patch, and the custom-data rewrite copies the stack first if it is
     * still the original.
     */
    public static ItemStack canonical(ItemStack stack) {
        ItemStack result = stack;
        if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("omnifabrication:pixel_dust"))
            result = new ItemStack(OmniControl.PIXEL_DUST.get().builtInRegistryHolder(), stack.getCount(), stack.getComponentsPatch());
        var custom = result.get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            // Rewrites a copy of the tag and stores it only if rewrite reports a change.
            var tag = custom.copyTag();
            if (rewrite(tag)) { if (result == stack) result = stack.copy();
                result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); }
        }
        return result;
    }

    @SubscribeEvent public static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level)
            PENDING.computeIfAbsent(level, ignored -> new HashSet<>()).add(event.getChunk().getPos().toLong());
    }

    /**
     * Runs after each level tick on the server side only, and re-applies the pinned yield on every
     * tick.
     */
    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        enforcePinnedYield();
        var chunks = PENDING.get(level);
        if (chunks != null) for (long key : List.copyOf(chunks)) {
            var position = new ChunkPos(key);
            // getChunkNow returns null for a chunk that is not fully loaded yet; its key then
            // stays queued and is retried on a later tick.
            var chunk = level.getChunkSource().getChunkNow(position.x, position.z);
            if (chunk != null) { chunks.remove(key);
                for (var entity : List.copyOf(chunk.getBlockEntities().values())) {
                    // Each block entity is saved, rewritten, loaded back from the rewritten data,
                    // and marked changed so the new ids are persisted.
                    var data = entity.saveWithoutMetadata(level.registryAccess());
                    if (rewrite(data)) { entity.loadWithComponents(data, level.registryAccess());
                        entity.setChanged(); }
                }
            }
        }
        // Every 20 game ticks, each inventory slot of each player in this level is checked and
        // replaced only when canonical returned a new stack.
        if (level.getGameTime() % 20L == 0L) for (var player : level.players())
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack old = player.getInventory().getItem(slot), now = canonical(old);
                if (now != old) player.getInventory().setItem(slot, now);
            }
    }

    /**
     * Converts item entities as they join a server-side level, for example a dropped stack.
     */
    @SubscribeEvent public static void spawned(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof ItemEntity item) {
            ItemStack old = item.getItem(), now = canonical(old);
            if (now != old) item.setItem(now);
        }
    }

    /**
     * Rediscovers material conversions each time tags are reloaded.
     */
    @SubscribeEvent public static void tags(TagsUpdatedEvent event) { MaterialConversions.discover(); }

    /**
     * Any failure clears the pin and throws, so server start is aborted rather than the world
     * opening with an unsettled yield.
     */
    @SubscribeEvent public static void starting(ServerStartingEvent event) {
        try {
            Path world = event.getServer().getWorldPath(LevelResource.ROOT).resolve("serverconfig");
            Path global = FMLPaths.CONFIGDIR.get();
            Path marker = world.resolve("omni-core-material-migration-v1.txt");
            int requested = MaterialConfig.PIXEL_DUST_YIELD.get();
            // The old per-world config, and failing that the captured global one, overrides the
            // configured yield only when neither marker file exists. A world that already has the
            // marker keeps the config value as its request.
            if (!Files.exists(marker) && !Files.exists(world.resolve("omni-core-material-yield-v1.txt"))) {
                Integer fromWorldConfig = MaterialYieldLock.readConfig(world.resolve("omnifabrication-server.toml"));
                if (fromWorldConfig == null) fromWorldConfig = legacyGlobalYield;
                if (fromWorldConfig != null) requested = fromWorldConfig;
            }
            // MaterialYieldLock decides the final yield from the request and the listed legacy
            // files. This handler then takes its result as authoritative.
            int yield = MaterialYieldLock.pin(world, requested, List.of(
                    world.resolve("omnifabrication-server.toml"),
                    global.resolve("omnifabrication-server.toml"),
                    global.resolve("omnifabrication-server-1.toml.bak"),
                    global.resolve("omnifabrication-server-2.toml.bak")));
            pinnedWorldYield = yield;
            int configured = MaterialConfig.PIXEL_DUST_YIELD.get();
            // If the active config disagrees with the pinned yield, for example config 8 and
            // pinned 4, the config is set back to 4 and saved.
            if (configured != yield) {
                MaterialConfig.PIXEL_DUST_YIELD.set(yield);
                MaterialConfig.SPEC.save();
                LoggerFactory.getLogger(MaterialMigration.class).warn(
                        "Rejected dust yield change {} -> {} for this world. Saved dust, items and Vault counts retain their original scale. Use a verified offline migration before changing it.",
                        yield, configured);
            }
            // CREATE_NEW writes the marker only once; later starts see it and skip the legacy
            // import.
            if (!Files.exists(marker)) Files.writeString(marker,
                    "Canonical material yield: " + yield + "; active config: omnicontrol-server.toml\n",
                    StandardOpenOption.CREATE_NEW);
            // Cleared so a captured legacy value is not imported into another world started in the
            // same process.
            legacyGlobalYield = null;
        } catch (Exception exception) {
            pinnedWorldYield = null;
            throw new IllegalStateException("Cannot safely establish this world's material yield; opening it could reinterpret saved dust. " + exception.getMessage(), exception);
        }
    }

    /** Yield in effect: the GameTest override, else the world-pinned yield, else the configured one. */
    public static int pinnedWorldYield() {
        return gameTestYield != null ? gameTestYield
                : pinnedWorldYield == null ? MaterialConfig.PIXEL_DUST_YIELD.get() : pinnedWorldYield;
    }

    /** Overrides the yield during GameTests; closing the scope restores the prior value. */
    public static YieldOverride gameTestYield(int yield) {
        // Allowed only when the GameTest namespaces property is set and the yield is within
        // 1..128.
        if (System.getProperty("neoforge.enabledGameTestNamespaces") == null || yield < 1 || yield > 128)
            throw new IllegalStateException("Material scale override is restricted to GameTests");
        Integer prior = gameTestYield;
        gameTestYield = yield;
        // Closing restores the value that was active before, so nested overrides unwind in order.
        // For example, with an outer override of 4 and an inner one of 8, closing the inner one
        // returns the yield to 4.
        return () -> gameTestYield = prior;
    }
    /**
     * Narrows close() so it throws no checked exception, and try-with-resources needs no catch.
     */
    public interface YieldOverride extends AutoCloseable { @Override void close(); }

    /**
     * Clears the pin, the GameTest override and the chunk queue, so a later world starts without
     * this world's state.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        pinnedWorldYield = null;
        gameTestYield = null;
        PENDING.clear();
    }

    /**
     * Reacts only to reloads of the material config spec.
     */
    public static void configReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == MaterialConfig.SPEC) enforcePinnedYield();
    }

    /**
     * Does nothing while no world is open. Otherwise it overwrites and saves any config value that
     * differs from the pinned yield, and logs the rejected value.
     */
    private static void enforcePinnedYield() {
        if (pinnedWorldYield == null) return;
        int configured = MaterialConfig.PIXEL_DUST_YIELD.get();
        if (configured != pinnedWorldYield) {
            MaterialConfig.PIXEL_DUST_YIELD.set(pinnedWorldYield);
            MaterialConfig.SPEC.save();
            LoggerFactory.getLogger(MaterialMigration.class).warn(
                    "Rejected live dust yield change {} -> {}. World dust and Vault contents remain at yield {}.",
                    pinnedWorldYield, configured, pinnedWorldYield);
        }
    }
    private MaterialMigration() {}
}
