/*
 * A single-stack tool item whose behaviour depends on a mode stored on the stack and read through
 * ToolMode. Shift-right-clicking cycles the mode, and block clicks dispatch in useOn to configure,
 * wrench, catalog or survey handling. Server-side inventory ticks make sure locator data is
 * present on the stack. protectToolClick is a static event handler that denies the clicked block's
 * own use while the tool is held. rotateTarget is the rotation step shared with the wrench branch,
 * and the tooltip reports the mode plus survey energy and problems.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.api.nodeworks.OmniWrenchTarget;
import com.pelredex.omnicontrol.network.Net;
import com.pelredex.omnicontrol.network.ToolMode;
import com.pelredex.omnicontrol.security.SecurityService;
import com.pelredex.omnicontrol.survey.LocatorItem;
import com.pelredex.omnicontrol.survey.LocatorState;
import com.pelredex.omnicontrol.survey.SurveyCatalog;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Contextual OmniControl appliance with security-aware configuration, wrenching and surveying. */
public final class OmniToolItem extends Item {
    /**
     * stacksTo(1) is applied on top of whatever properties the caller passes, so the tool never
     * stacks.
     */
    public OmniToolItem(Properties properties) { super(properties.stacksTo(1)); }

    @Override public void inventoryTick(ItemStack stack, Level level,
                                        Entity entity, int slot, boolean selected) {
        // Runs only on the server, and only while the custom data has no "omniLocator" key.
        // Reading the locator state and writing it straight back seeds the stack's data; once that
        // key exists, the check skips the rewrite on later ticks.
        if (!level.isClientSide && !stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("omniLocator")) {
            LocatorState.read(stack).write(stack);
        }
    }

    /**
     * Setting useBlock to FALSE stops the clicked block's own right-click action, so the item's
     * useOn logic decides the outcome. Holding the tool in either hand is enough, so an off-hand
     * tool also suppresses block GUIs.
     */
    public static void protectToolClick(PlayerInteractEvent.RightClickBlock event) {
        var player = event.getEntity();
        if (player.getMainHandItem().getItem() instanceof OmniToolItem ||
            player.getOffhandItem().getItem() instanceof OmniToolItem) {
            event.setUseBlock(TriState.FALSE);
        }
    }
    /**
     * Forwards to useOn so mode handling runs before the block is offered the click; useOn takes
     * the stack from the context, so the stack argument is not needed.
     */
    @Override public InteractionResult onItemUseFirst(ItemStack stack, net.minecraft.world.item.context.UseOnContext context) { return useOn(context); }

    @Override public InteractionResult useOn(UseOnContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        var player = context.getPlayer();
        // Every branch needs a player for permission checks or messages, so a use without one
        // passes.
        if (player == null) return InteractionResult.PASS;
        switch (ToolMode.read(context.getItemInHand())) {
            case CONFIGURE -> {
                if (level.getBlockState(pos).is(OmniControl.CONTROLLER.get())) {
                    if (!level.isClientSide && player instanceof ServerPlayer sp) Net.openControllerTool(sp, pos);
                } else if (level.getBlockEntity(pos) instanceof OmniConnectorEntity) {
                    // A connector is only converted if the server player may modify all six
                    // neighbouring positions; any locked neighbour ends the click with CONSUME and
                    // no message.
                    if (player instanceof ServerPlayer sp) {
                        for (var side : Direction.values())
                            if (!SecurityService.canModify(sp, pos.relative(side))) return InteractionResult.CONSUME;
                    }
                    // Conversion additionally needs build rights and interaction permission at the
                    // position; ConnectorMigration's returned text is shown on the action bar.
                    if (player instanceof ServerPlayer sp && sp.mayBuild() && level.mayInteract(player, pos)) {
                        player.displayClientMessage(Component.literal(ConnectorMigration.convert(sp.serverLevel(), pos)), true);
                    }
                } else if (!level.isClientSide && player instanceof ServerPlayer sp) {
                    // On other blocks the server first asks Net whether the position is
                    // configurable; if not, it shows a hint and consumes the click instead of
                    // opening the endpoint screen.
                    if (!Net.configurable(sp.serverLevel(), pos)) {
                        player.displayClientMessage(Component.literal("Configure the connected device; cables route its selected networks automatically."), true);
                        return InteractionResult.CONSUME;
                    }
                    Net.openEndpoint(sp, pos, context.getClickedFace());
                }
                if (level.isClientSide && level.getBlockEntity(pos) == null) return InteractionResult.SUCCESS;
            }
            case WRENCH -> {
                // The security check comes before cover removal and rotation, so a locked device
                // keeps both its cover and its facing.
                if (player instanceof ServerPlayer sp && !SecurityService.canModify(sp, pos)) {
                    Net.securityState(sp, pos, "Device locked");
                    return InteractionResult.CONSUME;
                }
                // Cover removal is tried first; if it consumed the action, the click ends there,
                // so a covered block needs a second click to rotate.
                var coverResult = CableCoverItem.remove(context);
                if (coverResult.consumesAction()) return coverResult;
                var state = level.getBlockState(pos);
                // Blocks with their own wrench behaviour skip the facing check; the message
                // appears only when rotateTarget reports a change.
                if (state.getBlock() instanceof OmniWrenchTarget) {
                    if (player instanceof ServerPlayer sp && sp.mayBuild() && level.mayInteract(player, pos)) {
                        if (rotateTarget(sp.serverLevel(), pos)) player.displayClientMessage(Component.literal("Fixture position updated"), true);
                    }
                    return InteractionResult.sidedSuccess(level.isClientSide);
                }
                if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    if (!level.isClientSide) player.displayClientMessage(
                        Component.literal("This block cannot be rotated. Put away the OmniTool to open its GUI."), true);
                    return InteractionResult.sidedSuccess(level.isClientSide);
                }
                // Rotation happens only on the server with build and interaction rights. The
                // message re-reads the state after setBlock, so a block facing NORTH reports
                // "Facing EAST".
                if (!level.isClientSide && player instanceof ServerPlayer sp && sp.mayBuild() && level.mayInteract(player, pos) && rotateTarget(sp.serverLevel(), pos)) {
                    player.displayClientMessage(Component.literal("Facing " + level.getBlockState(pos)
                        .getValue(BlockStateProperties.HORIZONTAL_FACING).getName().toUpperCase(Locale.ROOT)), true);
                }
            }
            case CATALOG -> {
                if (player instanceof ServerPlayer sp) {
                    Block block = level.getBlockState(pos).getBlock();
                    SurveyCatalog catalog = SurveyCatalog.get(sp.serverLevel());
                    // add returning false covers both an already-cataloged block and one the
                    // catalog refuses; both get the same message.
                    if (catalog.add(block)) {
                        player.displayClientMessage(Component.literal(block.getName().getString() + " · Added to Omni Catalog"), true);
                    } else {
                        player.displayClientMessage(Component.literal(block.getName().getString() + " · Already Cataloged or unavailable"), true);
                    }
                }
            }
            // Survey clicks return whatever LocatorItem.sample decides, bypassing the common
            // result at the end.
            case SURVEY -> { return LocatorItem.sample(context); }
            default -> { return InteractionResult.PASS; }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Performs no permission checks of its own; callers must check first. Horizontal facings turn
     * clockwise (NORTH → EAST → SOUTH → WEST → NORTH), and the return value is setBlock's result.
     * UPDATE_ALL notifies neighbours and clients.
     */
    public static boolean rotateTarget(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof OmniWrenchTarget target) return target.wrench(level, pos);
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return false;
        return level.setBlock(pos, state.setValue(BlockStateProperties.HORIZONTAL_FACING,
            state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise()), Block.UPDATE_ALL);
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneaking cycles the mode stored on the stack and shows the returned mode's name; this
        // path does no scanning.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide) player.displayClientMessage(Component.literal("OmniTool: " + ToolMode.cycle(stack).name()), true);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Outside survey mode a plain use does nothing beyond returning success.
        if (ToolMode.read(stack) == ToolMode.SURVEY && player instanceof ServerPlayer sp) LocatorItem.scan(sp, stack);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Mode: " + ToolMode.read(stack).name() + " | Shift-right-click air to cycle").withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal("Configure · Wrench · Catalog · Survey").withStyle(ChatFormatting.GRAY));
        if (ToolMode.read(stack) == ToolMode.SURVEY) {
            LocatorState survey = LocatorState.read(stack);
            // The 100000 shown is a fixed figure in the tooltip text, not read from the stack.
            lines.add(Component.literal("Survey FE " + survey.fe() + " / 100000").withStyle(ChatFormatting.AQUA));
            if (!survey.problem().isEmpty()) lines.add(Component.literal(survey.problem()).withStyle(ChatFormatting.RED));
        }
    }
}
