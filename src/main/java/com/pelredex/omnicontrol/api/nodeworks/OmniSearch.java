/*
 * Supplies a dark-gray "Omni" tooltip line, along with Item and BlockItem subclasses that add that
 * line to their hover text.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** Adds the "Omni" keyword line to item and block item tooltips. */
public final class OmniSearch {
    private OmniSearch() {}

    /**
     * Appends after whatever lines the caller has already collected, so its position depends on
     * when it is called.
     */
    public static void append(List<Component> lines) {
        lines.add(Component.literal("Omni").withStyle(ChatFormatting.DARK_GRAY));
    }

    public static final class KeywordItem extends Item {
        public KeywordItem(Properties properties) { super(properties); }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> lines, TooltipFlag flag) {
            // super is not called, so the keyword line is the only text this override adds.
            OmniSearch.append(lines);
        }
    }

    public static final class KeywordBlockItem extends BlockItem {
        public KeywordBlockItem(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> lines, TooltipFlag flag) {
            // Same as KeywordItem: super is not called, so the keyword line is all this override
            // adds.
            OmniSearch.append(lines);
        }
    }
}
