package com.pelredex.omnicontrol;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Machine Block: the crafted casing that machine recipes are built around. */
public final class MachineBlock extends Block {
    public MachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
