/*
 * Decides whether a block state counts as a redstone receiver for OmniControl endpoints. A state
 * qualifies if any of the following applies: it is in the omnicontrol:redstone_receivers block
 * tag, so data packs can add blocks; it has a POWERED or TRIGGERED property; or its block is an
 * instance of one of the listed vanilla classes, including subclasses.
 */
package com.pelredex.omnicontrol;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CommandBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Shared, data-extensible definition of OmniControl redstone endpoints. */
public final class RedstoneEndpoints {
    private RedstoneEndpoints() {}

    public static final TagKey<Block> RECEIVERS = TagKey.create(Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("omnicontrol", "redstone_receivers"));

    public static boolean accepts(BlockState state) {
        var block = state.getBlock();
        // Checks are OR-ed, so one match suffices; for example, a door qualifies through its
        // POWERED property without being listed.
        return state.is(RECEIVERS)
            || state.hasProperty(BlockStateProperties.POWERED)
            || state.hasProperty(BlockStateProperties.TRIGGERED)
            || block instanceof RedstoneLampBlock
            || block instanceof PistonBaseBlock
            || block instanceof HopperBlock
            || block instanceof TntBlock
            || block instanceof CommandBlock
            || block instanceof BigDripleafBlock
            || block instanceof BaseRailBlock;
    }
}
