/*
 * Starts the game through GameLauncher and checks that the registry lists hold one entry of each
 * kind the mod adds: blocks, block entities, items, menus, payload types and node types. It then
 * places a controller on the server level. One tick later it checks that the client level has the
 * same block and a ControllerEntity there.
 */
package com.pelredex.omnicontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.GameLauncher;
import org.junit.jupiter.api.Test;

/** Boots the mod through the host's launcher, as the game would, and checks what it registered. */
class LauncherBootTest {
    @Test
    void bootsTheModAndKeepsTheClientLevelInStep() {
        GameLauncher.start();
        Map<String, List<String>> registered = GameLauncher.registered();
        assertTrue(registered.get("blocks").contains("omnicontrol:controller"));
        assertTrue(registered.get("block entities").contains("omnicontrol:controller"));
        assertTrue(registered.get("items").contains("omnicontrol:labeler"));
        assertTrue(registered.get("menus").contains("omnicontrol:material_processor"));
        assertTrue(registered.get("payload types").contains("omnicontrol:state"));
        // Node types are only required to be non-empty; no particular one is named.
        assertFalse(registered.get("node types").isEmpty());

        BlockPos pos = new BlockPos(5, 100, 5);
        GameLauncher.level().setBlockAndUpdate(pos, OmniControl.CONTROLLER.get().defaultBlockState());
        GameLauncher.tick(1);
        // The expected block is looked up by its id, so the registered name is checked as well as
        // the placement.
        assertEquals(BuiltInRegistries.BLOCK.get(ResourceLocation.parse("omnicontrol:controller")),
                GameLauncher.client().level.getBlockState(pos).getBlock());
        assertInstanceOf(ControllerEntity.class, GameLauncher.client().level.getBlockEntity(pos));
    }
}
