package com.pelredex.omnicontrol.module;

import com.pelredex.omnicontrol.OmniControl;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * The "omnifabrication:module_array" item kept for old saves. It places the legacy block, whose
 * entity migrates it to the current Module Array on its first server tick.
 */
public final class LegacyModuleArrayItem extends BlockItem {
    public LegacyModuleArrayItem(Item.Properties properties) {
        super(OmniControl.LEGACY_MODULE_ARRAY.get(), properties);
    }
}
