/*
 * Item that puts a decorative plate onto one face of a block entity that implements
 * CableCovers.Owner. The plate's look is the block state stored in the stack's MATERIAL component.
 * useOn checks permission, the target, the material and whether the face is free. On the server it
 * then asks the owner's CableCovers to add the plate and uses up one item unless the player builds
 * instantly. The static remove method reverses this on a sneak-use and gives back a one-count
 * cover stack. initializeClient supplies a CableCoverItemRenderer that is built on first request.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.client.CableCoverItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class CableCoverItem extends Item {
    public CableCoverItem(Properties properties) { super(properties); }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> acceptor) {
        acceptor.accept(new IClientItemExtensions() {
            // Cached per extension instance; built lazily inside getCustomRenderer rather than
            // when the extension is registered.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    Minecraft mc = Minecraft.getInstance();
                    renderer = new CableCoverItemRenderer(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels());
                }
                return renderer;
            }
        });
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // PASS rather than FAIL, so other handling can proceed when the player may not build here
        // or the clicked block entity carries no covers.
        if (player == null || !player.mayBuild() || !level.mayInteract(player, pos)
                || !(level.getBlockEntity(pos) instanceof CableCovers.Owner owner))
            return InteractionResult.PASS;
        // A cover stack without this component has no appearance to place and is refused below.
        BlockState material = ctx.getItemInHand().get(CableCovers.MATERIAL.get());
        if (material == null) {
            // Messages come only from the server side, and the true flag shows them in the action
            // bar rather than the chat.
            if (!level.isClientSide)
                player.displayClientMessage(Component.literal("No material — craft covers from a block first"), true);
            return InteractionResult.FAIL;
        }
        if (!CableCovers.eligible(material)) {
            if (!level.isClientSide)
                player.displayClientMessage(Component.literal("This material has no safe block-model appearance"), true);
            return InteractionResult.FAIL;
        }
        // An occupied face still reports success, so the click is consumed without placing a
        // second plate or using an item.
        if (owner.covers().at(ctx.getClickedFace()) != null) {
            if (!level.isClientSide)
                player.displayClientMessage(Component.literal("This cable face already has a cover"), true);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Only the server changes state. If add returns false (face taken or material ineligible),
        // nothing is consumed, and instant-build players keep the item either way.
        if (!level.isClientSide && owner.covers().add(ctx.getClickedFace(), material) && !player.getAbilities().instabuild)
            ctx.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        BlockState material = stack.get(CableCovers.MATERIAL.get());
        tooltip.add(material == null
                ? Component.literal("No material — craft from a block")
                : material.getBlock().getName());
        tooltip.add(Component.literal("Use on cable face · Sneak + OmniTool Wrench to remove").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Craft: 1 material block → 3 covers").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Craft material + OmniTool in either mode; tool is returned")
                .withStyle(ChatFormatting.DARK_GRAY));
        // With advanced tooltips enabled, the material block's registry id is appended.
        if (flag.isAdvanced() && material != null)
            tooltip.add(Component.literal(BuiltInRegistries.BLOCK
                    .getKey(material.getBlock()).toString()).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Requires sneaking, build rights and an existing cover on the clicked face, otherwise PASS.
     * On the server the plate becomes one cover item for the player.
     */
    public static InteractionResult remove(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        if (player == null || !player.isShiftKeyDown() || !player.mayBuild() || !level.mayInteract(player, pos)
                || !(level.getBlockEntity(pos) instanceof CableCovers.Owner owner)
                || owner.covers().at(ctx.getClickedFace()) == null)
            return InteractionResult.PASS;
        if (!level.isClientSide) {
            ItemStack returned = owner.covers().remove(ctx.getClickedFace());
            // When the inventory cannot take the stack, it is dropped at the player instead.
            if (!player.getInventory().add(returned))
                player.drop(returned, false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
