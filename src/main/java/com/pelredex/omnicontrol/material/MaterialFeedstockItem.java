/*
 * An item for one feedstock form. Its display name is built from the material stored on the stack
 * plus this item's fixed form name, and its tooltip lines come from OmniSearch.
 */
package com.pelredex.omnicontrol.material;

import com.pelredex.omnicontrol.api.material.FeedstockKey;
import com.pelredex.omnicontrol.api.nodeworks.OmniSearch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class MaterialFeedstockItem extends Item {
    private final String formName;
    public MaterialFeedstockItem(String formName, Properties properties) {
        super(properties);
        this.formName = formName;
    }

    @Override
    public Component getName(ItemStack stack) {
        FeedstockKey key = FeedstockItems.key(stack);
        // A stack without a readable material key keeps the item's normal name.
        if (key == null) return super.getName(stack);
        // Only the material path is used. It is split on underscores, empty parts are dropped and
        // each part is capitalized, so "raw__iron" becomes "Raw Iron", followed by a space and
        // formName.
        String name = Arrays.stream(key.material().getPath().split("_"))
                .filter(part -> !part.isEmpty())
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
                .collect(Collectors.joining(" "));
        return Component.literal(name + " " + formName);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // Tooltip lines are the same for every stack, because the stack is not passed on.
        OmniSearch.append(lines);
    }
}
