/*
 * Declares a config spec with one integer, the pixel dust yield per material unit. It defaults to
 * 8 and must lie in 1..128. SPEC is built in the static initializer after that value is defined.
 */
package com.pelredex.omnicontrol.material;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MaterialConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue PIXEL_DUST_YIELD;
    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        PIXEL_DUST_YIELD = b.comment("Pixel Dust per canonical material unit. Choose before first world launch; existing worlds pin their original yield. Later edits are rejected until a verified offline migration.")
                .defineInRange("pixelDustYieldPerMaterialUnit", 8, 1, 128);
        SPEC = b.build();
    }
}
