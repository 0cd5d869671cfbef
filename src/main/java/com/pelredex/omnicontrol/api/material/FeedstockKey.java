package com.pelredex.omnicontrol.api.material;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Canonical material feedstock identity. Item component patches are intentionally excluded. */
public record FeedstockKey(ResourceLocation material, ResourceLocation form) {
    public FeedstockKey { Objects.requireNonNull(material); Objects.requireNonNull(form);
        // Dust forms under the omnifabrication namespace are rewritten, so both spellings make
        // equal keys.
        if (form.toString().equals("omnifabrication:dust")) form = ResourceLocation.parse("omnicontrol:dust"); }
}
