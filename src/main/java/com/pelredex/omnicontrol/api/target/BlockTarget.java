package com.pelredex.omnicontrol.api.target;

import net.minecraft.resources.ResourceLocation;

/** Block Target value: the registry id of the block a survey or catalog node points at. */
public record BlockTarget(ResourceLocation blockId) {}
